/*
 * Boots the dice MIDlet once in a headless emulator and tests it end to end through soft-key
 * commands, simulated key presses and off-screen paints. A one-time setup waits for the title
 * screen, then stores the host's display access and the current canvas in static fields that every
 * test shares. Helpers read the current commands, press one by its label, send repeated
 * game-action keys, reach private canvas members by reflection, and render the canvas into a pixel
 * array. Most tests begin on the screen the previous test left.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real MIDlet once in MicroEmulator, headless, and drives it as the phone does. The
 * canvas keeps its state in static fields, so the tests run in name order and Quit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagOfDiceTest {

  /**
   * The canvas that was current once Continue appeared; every helper and test acts on this one
   * instance.
   */
  private static DiceCanvas canvas;
  /**
   * Host-side display access, which press uses to deliver commands as a soft key would.
   */
  private static DisplayAccess displayAccess;

  @BeforeClass
  public static void startMidlet() throws Exception {
    // Uses an in-memory record store, and the system class loader so that the DiceCanvas loaded
    // for the MIDlet is the same class this test casts to and reflects on.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BagOfDice"});
    // Polls every 50 ms for at most 20 seconds; if Continue never shows, the loop simply ends and
    // the lines below or the first test fail.
    long end = System.currentTimeMillis() + 20000;
    while (!softKeys().contains("Continue") && System.currentTimeMillis() < end) Thread.sleep(50);
    displayAccess = MIDletBridge.getMIDletAccess().getDisplayAccess();
    canvas = (DiceCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /** The commands that the host shows on the soft keys; none before the MIDlet has started. */
  private static List<Command> commands() {
    List<Command> commands = new ArrayList<Command>();
    // Before the MIDlet starts or after it ends there is no MIDlet access, so this returns an
    // empty list instead of throwing.
    DisplayAccess access = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    if (access == null || access.getCurrentUI() == null) return commands;
    // The UI list is raw-typed; each wrapper is unwrapped to the Command the MIDlet added.
    for (Object command : access.getCurrentUI().getCommandsUI()) commands.add(((CommandUI) command).getCommand());
    return commands;
  }

  /** The soft keys' labels, sorted. */
  private static List<String> softKeys() {
    List<String> labels = new ArrayList<String>();
    for (Command command : commands()) labels.add(command.getLabel());
    // Sorting makes checks independent of the host's listing order, so Select and Quit always
    // compare as [Quit, Select].
    Collections.sort(labels);
    return labels;
  }

  /** Presses the soft key that shows label, through the host's command path. */
  private static void press(String label) {
    for (Command command : commands()) {
      if (command.getLabel().equals(label)) {
        displayAccess.commandAction(command, canvas);
        return;
      }
    }
    // The failure message lists the labels that were on offer.
    fail("no soft key " + label + " in " + softKeys());
  }

  private static void key(int gameAction, int times) {
    // Looks up this device's key code for the game action each time, so the tests do not depend on
    // the emulated keypad layout.
    for (int index = 0; index < times; index++) canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  /** Moves the menu's highlight back to its first item, Help. */
  private static void top() {
    // Relies on UP stopping at the first item, as a3 checks, and on thirty presses covering the
    // whole menu.
    key(Canvas.UP, 30);
  }

  private static Object field(String name) throws Exception {
    Field field = DiceCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    // A null target works only because the field is static.
    return field.get(null);
  }

  private static Object call(String name, Class<?>[] types, Object... arguments) throws Exception {
    Method method = DiceCanvas.class.getDeclaredMethod(name, types);
    method.setAccessible(true);
    // Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException.
    return method.invoke(canvas, arguments);
  }

  private static int[] screenshot() {
    // Paints into a mutable off-screen image, so the result can be read back as ARGB ints in row
    // order.
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
    image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
    return pixels;
  }

  /** Checks "a + b + c = total" (or the total alone for one die) with each face in 1..sides. */
  private static void assertRoll(int count, int sides) throws Exception {
    // Holds the last roll, e.g. "3 + 5 + 2 = 10" for three dice or "4" for one.
    String result = (String) field("resultText");
    String[] parts = result.split(" = ");
    // One die has no " = ", so the whole text is the only face and also the only part, which the
    // total check below then compares with itself.
    String[] faces = count == 1 ? new String[] {result} : parts[0].split(" \\+ ");
    assertEquals(result, count, faces.length);
    int total = 0;
    for (String face : faces) {
      int value = Integer.parseInt(face);
      assertTrue(result, value >= 1 && value <= sides);
      total += value;
    }
    // For "3 + 5 + 2 = 10" the faces sum to 10, which must equal the last part.
    assertEquals(result, total, Integer.parseInt(parts[parts.length - 1]));
  }

  @Test
  public void a1_startShowsTheTitleScreen() {
    assertNotNull(canvas);
    assertEquals(Arrays.asList("Continue", "Quit"), softKeys());
    // Checks only that painting the title screen does not throw.
    screenshot();
  }

  @Test
  public void a2_continueOpensTheDiceMenu() {
    press("Continue");
    assertEquals(Arrays.asList("Quit", "Select"), softKeys());
  }

  @Test
  public void a3_menuMovesAndStopsAtBothEnds() throws Exception {
    top();
    key(Canvas.UP, 1);
    key(Canvas.FIRE, 1);
    // Help is first; FIRE on it opens the help text, whose soft keys are Back and Quit.
    assertEquals("UP on Help stays on Help", Arrays.asList("Back", "Quit"), softKeys());
    press("Back");
    // Forty presses reach the last item, which rolls four twenty-sided dice.
    key(Canvas.DOWN, 40);
    key(Canvas.FIRE, 1);
    assertRoll(4, 20);
    // After the 2 key, FIRE rolls three twenty-sided dice instead of four.
    canvas.keyPressed(Canvas.KEY_NUM2);
    key(Canvas.FIRE, 1);
    assertRoll(3, 20);
  }

  @Test
  public void a4_rollShowsFacesAndTotal() throws Exception {
    top();
    for (int index = 0; index < 11; index++) canvas.keyPressed(Canvas.KEY_NUM8);
    press("Select");
    assertRoll(3, 6);
    key(Canvas.UP, 2);
    canvas.keyPressed(Canvas.KEY_NUM5);
    assertRoll(1, 6);
    // A call pauses the MIDlet and the host resumes it with startApp.
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    access.pauseApp();
    access.startApp();
    // Gives the resume time to settle before checking that the same canvas stays current.
    Thread.sleep(500);
    assertSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    assertEquals("the menu and its roll stay", Arrays.asList("Quit", "Select"), softKeys());
    assertRoll(1, 6);
  }

  @Test
  public void a5_helpScrollsWithinItsTextAndGoesBack() throws Exception {
    top();
    press("Select");
    assertEquals(Arrays.asList("Back", "Quit"), softKeys());
    String[] lines = (String[]) field("textLines");
    StringBuilder text = new StringBuilder();
    for (int index = 0; index < (Integer) field("textLineCount"); index++) {
      // At eight pixels per character, each line must fit the width less five pixels.
      assertTrue(lines[index], lines[index].length() * 8 <= canvas.getWidth() - 5);
      text.append(lines[index]);
    }
    assertTrue(text.toString(), text.toString().contains("represents a regular six-sided die."));
    // Kept for pixel comparison with later paints, so scrolling shows up as a changed image.
    int[] first = screenshot();
    key(Canvas.UP, 1);
    assertArrayEquals("UP at the top stays", first, screenshot());
    key(Canvas.DOWN, 1);
    assertFalse("DOWN scrolls", Arrays.equals(first, screenshot()));
    // A hundred presses take the view to the end of the text.
    for (int index = 0; index < 100; index++) canvas.keyPressed(Canvas.KEY_NUM8);
    int[] last = screenshot();
    key(Canvas.DOWN, 1);
    assertArrayEquals("DOWN at the end stays", last, screenshot());
    press("Back");
    assertEquals(Arrays.asList("Quit", "Select"), softKeys());
  }

  @Test
  public void b1_textScreenWrapsAtBreaksAndCutsLongWords() throws Exception {
    StringBuilder longWord = new StringBuilder();
    while (longWord.length() * 8 < canvas.getWidth() + 16) longWord.append('x');
    String text = "ab <BR> cd " + longWord;
    // Calls the private method with its four int arguments at zero; only the wrapping into
    // textLines is checked.
    call("showTextScreen", new Class<?>[] {String.class, int.class, int.class, int.class, int.class}, text, 0, 0, 0, 0);
    String[] lines = (String[]) field("textLines");
    int count = (Integer) field("textLineCount");
    // The break marker is not kept, so the first line ends at "ab ".
    assertEquals("ab ", lines[0]);
    StringBuilder joined = new StringBuilder();
    for (int index = 1; index < count; index++) {
      assertTrue(lines[index], lines[index].length() < longWord.length());
      joined.append(lines[index]);
    }
    // Cutting the long word loses no characters: the later lines rejoin to exactly the text after
    // the break.
    assertEquals("cd " + longWord, joined.toString());
    // Clears the text screen so that the shared state returns before the next test.
    call("hideTextScreen", new Class<?>[0]);
  }

  @Test
  public void b2_everyGlyphDrawsFromTheFontSheet() throws Exception {
    Class<?>[] types = {String.class, int.class, int.class, int.class, int.class, int.class, Graphics.class};
    // One character from each group the font sheet covers: capitals, lower case, digits and
    // punctuation including the pound sign.
    String glyphs = "AZ~az-_+=!'\u00a3$%^&*()[]@#<>,./|?:;09";
    for (int index = 0; index < glyphs.length(); index++) {
      // One 8 by 15 glyph cell; a new mutable image starts white, so any black pixel shows the
      // glyph was drawn.
      Image image = Image.createImage(8, 15);
      call("drawText", types, glyphs.substring(index, index + 1), 0, 0, 0, 0, 0, image.getGraphics());
      int[] pixels = new int[8 * 15];
      image.getRGB(pixels, 0, 8, 0, 0, 8, 15);
      boolean dark = false;
      // Masks off alpha so that only pure black RGB counts as ink.
      for (int pixel : pixels) dark |= (pixel & 0xffffff) == 0;
      assertTrue("glyph " + glyphs.charAt(index), dark);
    }
  }

  @Test
  public void z_quitEndsTheMidletAndItsFrameLoop() throws Exception {
    Thread frameLoop = null;
    // Finds the frame loop as the thread with DiceCanvas.run on its stack.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().equals("DiceCanvas") && frame.getMethodName().equals("run")) frameLoop = thread;
      }
    }
    assertNotNull(frameLoop);
    press("Quit");
    // Waits at most five seconds for the loop to stop; isAlive then shows whether it ended.
    frameLoop.join(5000);
    assertFalse(frameLoop.isAlive());
    assertNull("notifyDestroyed ended the MIDlet", MIDletBridge.getCurrentMIDlet());
  }
}
