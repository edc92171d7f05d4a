/*
 * Draws and drives the dice roller's only screen on a MIDP canvas. The constructor starts a thread
 * that loads fonts, images and settings, then calls updateFrame about every 50 ms to scroll the
 * tiled background and repaint. paint draws a base picture chosen by screenState and then the
 * optional text screen and menu on top, drawing text from bitmap font sheets. Key presses and the
 * midlet's soft-key commands go through keyPressed, onLeftSoftKey and onRightSoftKey, which open
 * the dice menu, show help or roll dice into resultText; refreshSoftKeys then sends the labels for
 * the new state back to the midlet. All state lives in static fields used by both the frame thread
 * and the key handlers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class DiceCanvas extends Canvas implements Runnable {
	
  private static int tickCounter=0;
  private static int pendingAction=0;
  private static int pendingKey=0;
  private static int highlightRed=255,highlightGreen=255,highlightBlue=255;
  private static boolean soundEnabled=true;
  
  private static boolean active=true;
  
  private static Display display; 
  private static BagOfDice midlet;
  
  private static Image backBuffer;
  
  private static Random random;
  private static int randomIndex;
  
  /**
   * randomInt takes one seed per call in turn, wrapping back to the first after the last.
   */
  private static final int[] randomSeeds = 
    {5,345,24,978,450,555,375,3,45,910,43,645,342,
	  44,653,342,654,982,421,664,303,671,23,643,1,920,
	  341,897,234,82,6,8,453,653,17,444,891,3,27,
	  99,14,5,3526,999,52,55,23,14,502,234,17,
	  688,321,93,306,76,328,8201,730,200,541,5,300};  
  
  private static String message="";

  private static int frameCounter=0;
  
  private static int screenWidth,screenHeight;
  
  private static Font font;

  /**
   * Set on each key press or release and passed on to the text screen and menu handlers.
   */
  private static int gameAction;
  
  /**
   * Set at the end of initGame; paint calls paintOverlay only after that.
   */
  private static boolean introShown=false;

  /**
   * Cleared by quitGame, which ends the frame loop and stops refreshSoftKeys from changing labels.
   */
  private static boolean running=true;
  
  private static int textScroll,textLineCount;
  /**
   * Fixed pool of wrapped lines. showTextScreen resets every slot to an empty string, so slots
   * past textLineCount draw nothing.
   */
  private static String[] textLines = new String[500];
  
  private static boolean textScreenActive;
  
  private static int textRed,textGreen,textBlue,textFontIndex;
  
  /**
   * The scroll offsets stay within one tile of 0 in either direction; scrollTiledBackground does
   * the wrapping.
   */
  private static int backgroundSpeed,backgroundInitialSpeed,backgroundDx,backgroundDy,backgroundOffsetX,backgroundOffsetY,backgroundTileWidth,backgroundTileHeight;
  private static boolean backgroundActive;
  private static Image backgroundImage;
  
  /**
   * showMenu copies its items here, so a menu holds at most 100 entries.
   */
  private static String[] menuItems = new String[100];
  /**
   * menuScrollTop is the highlighted row within the visible window, not the first item shown; the
   * first item shown is menuSelection minus menuScrollTop.
   */
  private static int menuItemCount,menuVisibleRows,menuSelection,menuScrollTop,menuWidth,menuPadding,menuSpacing,
                     menuArc,menuBorderRed,menuBorderGreen,menuBorderBlue,
                     menuFillRed,menuFillGreen,menuFillBlue,menuX,menuY,
                     menuFontIndex,menuItemHeight,menuAlignment;
  private static boolean menuActive,menuDrawBorder,menuFilled;
  
  /**
   * Indexed by font number, as passed to loadFont and drawText; loadFonts fills slots 0 and 1.
   */
  private static Image[] fontImages = new Image[5];
  private static int[] fontCharWidths = new int[5],fontCharHeights = new int[5];
  private static boolean[] fontLoaded = new boolean[5];
  
  private static boolean musicOn,vibrationOn;

  /**
   * Package visible because BagOfDice.refreshCommands reads both to label its two commands. Change
   * them through setLeftSoftText and setRightSoftText so that the commands get rebuilt.
   */
  static String leftSoftText="",rightSoftText="";
  
  private static int screenState=0;  
  /*
   0 : loading screen
   1 : title screen
   2 : dice menu and roll result
   4 : help screen
   999 : quit
  */
    
  private static String[] leftSoftTexts = 
  {"-","Continue","Select","Back","Back"};  
  /**
   * refreshSoftKeys indexes both label tables by screenState, so each needs an entry for every
   * state from 0 to 4.
   */
  private static String[] rightSoftTexts = 
  {"-,","Quit","Quit","Quit","Quit"};
  
  /**
   * The order matters: applyMenuAction uses the selected index into diceCounts and diceSides, and
   * index 0 opens help instead of rolling.
   */
  private static final String[] diceNames =
 {
	  	// Help screen
	  "Help",
	  
	  "D2",
	  "2D2",
	  "3D2",
	  "4D2",
	  
	  "D4",
	  "2D4",
	  "3D4",
	  "4D4",
	  
	  "D6",
	  "2D6",
	  "3D6",
	  "4D6",
	 
	  "D8",
	  "2D8",
	  "3D8",
	  "4D8",
	  
	  "D10",
	  "2D10",
	  "3D10",
	  "4D10",
	  
	  "D12",
	  "2D12",
	  "3D12",
	  "4D12",
	  
	  "D20",
	  "2D20",
	  "3D20",
	  "4D20"
  };

  /**
   * Parallel to diceNames. Index 11 is "3D6", so diceCounts[11] is 3 and diceSides[11] is 6. The
   * -1 at index 0 belongs to the help entry, which never rolls.
   */
  private static final int[] diceCounts=
   {-1,1,2,3,4,1,2,3,4,1,2,3,4,1,2,3,4,1,2,3,4,1,2,3,4,1,2,3,4};
  private static final int[] diceSides=
   {-1,2,2,2,2,4,4,4,4,6,6,6,6,8,8,8,8,10,10,10,10,12,12,12,12,20,20,20,20};
  
  private static String resultText="BAG of DICE";
  
  Image titleImage;
  
  
  /**
   * midlet is stored before the thread starts because initGame, which runs on that thread, calls
   * setLeftSoftText, and that calls back into the midlet. Loading happens off the event thread, so
   * paint may run first with screenState 0 and show the loading text.
   */
  DiceCanvas (Display newDisplay, BagOfDice midletInstance) {
    traceCall("Constructor()");
    display   = newDisplay;
    midlet = midletInstance;
    if (!isDoubleBuffered()) {}
    (new Thread(this)).start();
  }

  public void run () {
    traceCall("run()");
    initGame();
    
    // Keep each frame at least 50ms long
    while (running) {
      long start = System.currentTimeMillis();
      updateFrame();
      // Example: a frame that took 12 ms sleeps 38 ms, and a frame of 50 ms or more does not
      // sleep.
      int delay = (int) (System.currentTimeMillis()-start);
      if (delay < 50) try { Thread.sleep(50-delay); } catch (Exception e) {;}
    }
  }
  
   /**
    * Builds a new Random on every call, seeded from the clock plus multiplier times the next table
    * seed, then reduces the result modulo multiplier. nextInt can be negative, so the remainder
    * lies between -(multiplier-1) and multiplier-1, and abs folds it into 0 to multiplier-1. For
    * multiplier 6 the result is 0 to 5. A multiplier of 0 throws ArithmeticException.
    */
   private int randomInt (int multiplier) {
    traceCall("rand()");
    random = new Random(System.currentTimeMillis() + multiplier*randomSeeds[randomIndex]);
    randomIndex++;
    if (randomIndex > randomSeeds.length-1) randomIndex=0;
    return Math.abs (random.nextInt()%multiplier);
  }
  

  
  /**
   * Returns the first int stored in record 1 of the named store and creates the store if it does
   * not exist. An empty store or any exception gives 0.
   */
  private int readRecord (String recordName) {
	  traceCall("getRecord()");
	  int record=0;
	  try {
		  // Variables
		  ByteArrayInputStream byteArrayInputStream=null;
		  DataInputStream dataInputStream=null;
		  // Open Record Store
		  RecordStore recordStore = RecordStore.openRecordStore(recordName,true);
		  // Read stored setting
		  if (recordStore.getNumRecords() > 0) {
			  // RMS record ids start at 1, so this is the first record added to the store.
			  byte[] data = recordStore.getRecord(1);
			  byteArrayInputStream = new ByteArrayInputStream(data);
			  dataInputStream = new DataInputStream(byteArrayInputStream);
			  record = dataInputStream.readInt();
			  dataInputStream.close();
			  byteArrayInputStream.close();
		  }
		  recordStore.closeRecordStore();
	  } catch (Exception e) {}
	  return record;
  }
  
  /**
   * Maps the stored value to the two flags: 0 turns both on, 1 turns vibration off, 2 turns music
   * off and 3 turns both off. A missing store reads as 0, and any value outside 0 to 3 also turns
   * both on.
   */
  private void loadSettings() {
	  traceCall("loadGenericSettings()");
	  int mode=readRecord("GENERIC_SETTINGS");
	  switch (mode) {
		  case 0:
			  // Music On
			  musicOn=true;
			  // Vibration On
			  vibrationOn=true;
			  break;
		  case 1:
			  // Music On
			  musicOn=true;
			  // Vibration Off
			  vibrationOn=false;
			  break;
		  case 2:
			  // Music Off
			  musicOn=false;  
			  // Vibration On
			  vibrationOn=true;
			  break;
		  case 3:
			  // Music Off
			  musicOn=false;  
			  // Vibration Off
			  vibrationOn=false; 
			  break;
		  default:
			  // Music On
			  musicOn=true;
			  // Vibration On
			  vibrationOn=true;
	  }
  }
  
   /**
    * Rebuilds the midlet's commands only when the label actually changes, because refreshCommands
    * removes and re-adds both commands each time.
    */
   public void setLeftSoftText(String text) {
    if (!text.equals(leftSoftText)) {
      leftSoftText = text;
      midlet.refreshCommands();
    }
  }

  public void setRightSoftText(String text) {
    if (!text.equals(rightSoftText)) {
      rightSoftText = text;
      midlet.refreshCommands();
    }
  }
   
  /**
   * Sends a synthetic press of the key mapped to FIRE through keyPressed. A soft key labelled
   * Continue or Select therefore acts like fire: it opens the dice menu from the title and picks
   * the highlighted item in the menu.
   */
  private void pressSelectKey () {
      keyPressed (getKeyCode(FIRE));
    }
  
  private void onIdle () {}

  /**
   * Clears running so the frame loop exits after its current frame, and sets state 999 before
   * asking the midlet to shut down. Because refreshSoftKeys checks running, 999 is never used as a
   * label-table index.
   */
  private void quitGame() {
	  traceCall("endProgram()");
	  
	  screenState=999;
	  running=false;
	  midlet.shutdown();
	  
	  midlet = null;
	  display = null;
	 
  }
  
  private void prepareResources() {
  }
  
  private void reportError (String errorText) {}

 private void traceCall(String path) {}
 
  private void paintOverlay (Graphics g) {}
  
 private void paintHud (Graphics g) {}

  /**
   * Shows only the width by height area of image that starts at (sourceX, sourceY), placed at
   * (destX, destY). It clips to the destination and shifts the image back by the source offset:
   * source (16, 30) at destination (10, 10) places the image at (-6, -20). The clip is then reset
   * to the whole screen.
   */
  private void drawClippedImage (Image image, int destX, int destY, int sourceX, int sourceY, int width, int height, Graphics g) {
    traceCall("drawClippedImage()");
    g.setClip(destX,destY,width,height);
    g.drawImage (image, destX-sourceX, destY-sourceY, Graphics.TOP|Graphics.LEFT);
    g.setClip(0,0,screenWidth,screenHeight);
  }

  /**
   * Word-wraps text into textLines with a usable width of screenWidth minus 5, and a <BR> token
   * forces a line break. Each word keeps its trailing space from nextWord, so that space counts
   * toward the width. A word wider than a whole line is split once: the fitting prefix gets its
   * own line and the rest starts the next line. At width 128 with 8-pixel glyphs the limit is 123,
   * so a line holds at most 15 characters.
   */
  private void showTextScreen (String text, int fontIndex, int red, int green, int blue) {
    traceCall("createTextScreen()");
    
    String word="";
    String lineText="";

    textRed=red; textGreen=green; textBlue=blue;
    textFontIndex=fontIndex;
    textScroll=0; textLineCount=0;
    for (int index=0; index < textLines.length; index++) textLines[index]="";

    while (text.length() > 0) {
      word = nextWord (text);
      // trim removes the space that nextWord keeps, and the case is ignored, so "<br> " also
      // breaks the line.
      if (word.trim().toUpperCase().equals("<BR>")) {
        textLines[textLineCount]=lineText;
        textLineCount++;
        lineText="";
      }
      else if (textWidth (lineText+word,fontIndex) > screenWidth-4-1) {
        textLines[textLineCount]=lineText;
        textLineCount++;
        if (textWidth (word,fontIndex) > screenWidth-4-1) {
          int amount = countFittingChars(word);
          textLines[textLineCount] = word.substring(0,amount);
          textLineCount++;
          lineText = word.substring(amount);
        }
        else lineText=word;
      }
      else {
        lineText += word;
      }
      text = dropNextWord (text);
    }
    // The last partial line is stored even when it is empty, so textLineCount is at least 1
    // afterwards.
    textLines[textLineCount]=lineText;
    textLineCount++;
 
    textScreenActive=true;
  }

  private void hideTextScreen () {
    traceCall("destroyTextScreen()");
    textScreenActive=false;
  }

  /**
   * textScroll is 0 or negative and shifts every line up one glyph height plus 1 pixel per step.
   * Lines pushed above the top fall outside the screen.
   */
  private void drawTextScreen (Graphics g) {
    if (textScreenActive) {
      traceCall("drawTextScreen()");
      g.setColor(textRed,textGreen,textBlue);
      for (int index=0; index < textLineCount-textScroll; index++) {
        drawText (textLines[index],3,2+(fontCharHeight(textFontIndex)+1)*(textScroll+index),3,0,textFontIndex,g);
      }
    }
  }

  /**
   * Up or 2 moves textScroll toward 0, and down or 8 lowers it. The result is clamped to the range
   * 1-textLineCount through 0. With 10 lines it stays between -9 and 0, so at most the last line
   * is scrolled to the top.
   */
  private void handleTextScreenKey (int key, int gameAction) {
    traceCall("keyPressedTextScreen()");
    if (gameAction==Canvas.UP||key==KEY_NUM2) {
      textScroll++;
    }
    if (gameAction==Canvas.DOWN||key==KEY_NUM8) {
      textScroll--;
    }
    if (textScroll < 1-textLineCount) {
      textScroll=1-textLineCount;
    }
    if (textScroll > 0) {
      textScroll=0;
    }
  }
  
  /**
   * Returns the text up to and including its first space, or all of it if there is none.
   * dropNextWord returns the rest, so together the two always rebuild the input.
   */
  private String nextWord (String text) {
    traceCall("nextWord()");
    if (text.indexOf(' ') > -1) return text.substring(0,text.indexOf(' ')+1);
    else return text;
  }

  /**
   * Returns what follows the first space, or an empty string when there is none; the empty string
   * ends the loop in showTextScreen.
   */
  private String dropNextWord (String text) {
    traceCall("dropNextWord()");
    if (text.indexOf(' ') > -1) return text.substring(text.indexOf(' ')+1);
    else return "";
  }
 
  /**
   * Counts the prefixes narrower than screenWidth minus 5 in the text screen's font. Width grows
   * with length, so this equals the length of the longest fitting prefix: with 8-pixel glyphs on a
   * 128-pixel screen it returns 15. It relies on textFontIndex, which showTextScreen sets first.
   */
  private int countFittingChars (String text) {
    traceCall("splitWord()");
    int characters = 0;
    for (int index=0; index < text.length(); index++) {
      if (textWidth(text.substring(0,index+1),textFontIndex) < screenWidth-4-1) characters++;
    }
    return characters;
  }

  /**
   * Reloads and resets the scroll only when no background is active or the name differs. The ||
   * short-circuits, so backgroundImage is read only while a background is active, and != compares
   * string references. xm and ym are the step per frame on each axis. If loading fails,
   * reportError gets the exception and the remaining fields are still set.
   */
  private void loadTiledBackground (String resourceName, int speed, int xm, int ym) {
    traceCall("createTiledBackground()");
    if (!backgroundActive || resourceName != backgroundImage.toString()) {
      try {
        backgroundImage = Image.createImage (resourceName);
        backgroundTileWidth = backgroundImage.getWidth();
        backgroundTileHeight = backgroundImage.getHeight();
      }
      catch (Exception e) {
        reportError("Image: "+e);
      }
      backgroundSpeed=speed;
      backgroundInitialSpeed=speed;
      backgroundDx=xm;
      backgroundDy=ym;
      backgroundOffsetX=0;
      backgroundOffsetY=0;
      backgroundActive=true;
    }
  }

  private void unloadTiledBackground () {
    traceCall("destroyTiledBackground()");
    backgroundImage=null;
    backgroundActive=false;
  }

  private void drawTiledBackground (Graphics g) {
    if (backgroundActive) {
      traceCall("drawTiledBackground()");
      // Drawing from tile -1 up to screen size over tile size plus 1 leaves a spare tile on each
      // side, so any offset within one tile still covers the screen. A 128-pixel screen with
      // 32-pixel tiles draws columns -1 through 5.
      for (int xIndex=-1; xIndex < screenWidth/backgroundTileWidth+2; xIndex++) {
        for (int yIndex=-1; yIndex < screenHeight/backgroundTileHeight+2; yIndex++) {
          g.drawImage (backgroundImage, xIndex*backgroundTileWidth + backgroundOffsetX, yIndex*backgroundTileHeight + backgroundOffsetY, Graphics.TOP|Graphics.LEFT);
        }
      }
    }
  }

  /**
   * While speed is positive, adds the step to each offset every frame and returns an offset to 0
   * once it reaches a whole tile in either direction. The pattern repeats every tile, so the jump
   * does not show. With 32-pixel tiles and step 1, 31 becomes 32 and is reset to 0.
   */
  private void scrollTiledBackground () {
    if (backgroundActive) {
      traceCall("tickTiledBackground()");
      if (backgroundActive) {
        if (backgroundSpeed > 0) {
          backgroundOffsetX += backgroundDx;
          backgroundOffsetY += backgroundDy;
          if (backgroundOffsetX > backgroundTileWidth-1) backgroundOffsetX=0;
          if (backgroundOffsetY > backgroundTileHeight-1) backgroundOffsetY=0;
          if (backgroundOffsetX < 1-backgroundTileWidth) backgroundOffsetX=0;
          if (backgroundOffsetY < 1-backgroundTileHeight) backgroundOffsetY=0;
        }
      }
    }
  }

  /**
   * Starts with the first item highlighted on the top row and caps the visible rows at the item
   * count. Alignment 0, 1 or 2 places text left, centre or right within the box.
   */
  private void showMenu (String[] items, int rows, int padding, int spacing, boolean drawBorder, boolean filled,
                             int arc, int borderRed, int borderGreen, int borderBlue, int fillRed, int fillGreen, int fillBlue,
                             int x, int y, int fontIndex, int alignment) {
    traceCall("createMenu()");
    menuItemCount=items.length;
    for (int index=0; index < menuItemCount; index++) {
      menuItems[index]=items[index];
    }
    menuVisibleRows=rows;
    if (menuVisibleRows > menuItemCount) {
      menuVisibleRows=menuItemCount;
    }
    menuSelection=0;
    menuScrollTop=0;
    menuPadding=padding;
    menuSpacing=spacing;
    menuDrawBorder=drawBorder;
    menuFilled=filled;
    menuArc=arc;
    menuWidth=0;
    // Any item wider than the current width sets the width to its own width plus 3 pixels on each
    // side. With 8-pixel glyphs "Help" is 32 wide and sets 38, and no four-character name exceeds
    // that, so the dice menu is 38 wide.
    for (int index=0; index < menuItemCount; index++) {
      if (textWidth (menuItems[index],fontIndex) > menuWidth) {
        menuWidth = textWidth (menuItems[index],fontIndex) + 2*3;
      }
    }
    menuBorderRed=borderRed;
    menuBorderGreen=borderGreen;
    menuBorderBlue=borderBlue;
    menuFillRed=fillRed;
    menuFillGreen=fillGreen;
    menuFillBlue=fillBlue;
    menuX=x;
    menuY=y;
    menuFontIndex=fontIndex;
    menuActive=true;
    menuAlignment=alignment;
  }

  private void hideMenu () {
    traceCall("destroyMenu()");
    menuActive=false;
  }

  /**
   * Draws one box at the highlighted row, then the visible rows as consecutive items. The up arrow
   * appears only when items are hidden above; the down arrow appears whenever the selection is not
   * the last item.
   */
  private void drawMenu (Graphics g) {
    if (menuActive) {
      traceCall("drawMenu()");
      menuItemHeight=fontCharHeight(menuFontIndex)+menuPadding*2;
      if (menuFilled) {
        g.setColor (menuFillRed, menuFillGreen, menuFillBlue);
        g.fillRoundRect (menuX, menuY+(menuItemHeight+menuSpacing)*(menuScrollTop), menuWidth, menuItemHeight, menuArc, menuArc);
      }
      if (menuDrawBorder) {
        g.setColor (menuBorderRed, menuBorderGreen, menuBorderBlue);
        g.drawRoundRect (menuX, menuY+(menuItemHeight+menuSpacing)*(menuScrollTop), menuWidth, menuItemHeight, menuArc, menuArc);
      }
      for (int index=0; index < menuVisibleRows; index++) {
        if (menuAlignment==0) drawText (menuItems[index+(menuSelection-menuScrollTop)],menuX+3+1,menuY+(menuItemHeight+menuSpacing)*(index)+menuPadding,0,3,menuFontIndex,g);
        else if (menuAlignment==1) drawText (menuItems[index+(menuSelection-menuScrollTop)],menuX+menuWidth/2+1,menuY+(menuItemHeight+menuSpacing)*(index)+menuPadding,1,3,menuFontIndex,g);
        else if (menuAlignment==2) drawText (menuItems[index+(menuSelection-menuScrollTop)],menuX+menuWidth-3,menuY+(menuItemHeight+menuSpacing)*(index)+menuPadding,2,3,menuFontIndex,g);
      }
      g.setColor (menuBorderRed, menuBorderGreen, menuBorderBlue);
      if (menuSelection > menuScrollTop) {
        g.drawLine (menuX+menuWidth/4,menuY-2,menuX+(menuWidth/4)*3,menuY-2);
        g.drawLine (menuX+(menuWidth/4)*3,menuY-2,menuX+menuWidth/2,menuY-7);
        g.drawLine (menuX+menuWidth/2,menuY-7,menuX+menuWidth/4,menuY-2);
      }
      if (menuSelection < menuItemCount-1) {
        // Places the down arrow just below the visible rows; with height 15, spacing 0, padding 0
        // and 6 rows, distance is 90.
        int distance = (menuItemHeight+menuSpacing)*(menuVisibleRows)+menuPadding*(menuVisibleRows-1);
        g.drawLine (menuX+menuWidth/4,menuY+2+distance,menuX+(menuWidth/4)*3,menuY+2+distance);
        g.drawLine (menuX+(menuWidth/4)*3,menuY+2+distance+menuPadding*(menuVisibleRows-1),menuX+menuWidth/2,menuY+7+distance);
        g.drawLine (menuX+menuWidth/2,menuY+7+distance+menuPadding*(menuVisibleRows-1),menuX+menuWidth/4,menuY+2+distance);
      }
    }
  }

  /**
   * Down moves the highlight one row until it reaches the last visible row, and after that the
   * window scrolls. Up scrolls the window while items are hidden above, and moves the highlight
   * only once the first item is at the top. With 6 rows, five downs give selection 5 on row 5, and
   * a sixth gives selection 6 on row 5 with item 1 shown first. Fire or 5 picks the item.
   */
  private void handleMenuKey (int key, int gameAction) {
    traceCall("keyPressedMenu()");
    if (gameAction==Canvas.UP||key==KEY_NUM2) {
      menuSelection--;
      if (menuSelection < menuScrollTop) menuScrollTop--;
      if (menuScrollTop < 0) menuScrollTop=0;
      if (menuSelection < 0) menuSelection=0;
    }
    if (gameAction==Canvas.DOWN||key==KEY_NUM8) {
      menuScrollTop++;
      menuSelection++;
      if (menuScrollTop > menuVisibleRows-1) menuScrollTop = menuVisibleRows-1;
      if (menuSelection > menuItemCount-1) menuSelection = menuItemCount-1;
    }
    if (gameAction==Canvas.FIRE||key==KEY_NUM5) {
      applyMenuAction (menuSelection);
    }
  }

  /**
   * Treats the sheet as 4 columns by 27 rows of equal cells, so a 32 by 405 image gives 8 by 15
   * glyphs. fontLoaded is set only when the image loads.
   */
  private void loadFont (String fontResource, int index) {
    traceCall ("createFont()");
    try {
      fontImages[index] = Image.createImage ("/fonts/"+fontResource+".png");
      fontCharWidths[index]=fontImages[index].getWidth()/4;
      fontCharHeights[index]=fontImages[index].getHeight()/27;
      fontLoaded[index]=true;
    }
    catch (Exception e) {
      reportError("Font: "+e);
    }
  }

  /**
   * Horizontal 1 centres on destX and 2 right-aligns. Vertical 1 centres on destY and 4
   * bottom-aligns. Any other value leaves the point as the top-left corner. Five characters of
   * 8-pixel cells centred at 64 start at 44.
   */
  private void drawText (String text, int destX, int destY, int horizontalAlignment, int verticalAlignment, int fontIndex, Graphics g) {
    traceCall("drawFont()");
    if (horizontalAlignment==1) destX-=textWidth (text,fontIndex)/2;
    if (horizontalAlignment==2) destX-=textWidth (text,fontIndex);
    if (verticalAlignment==1) destY-=fontCharHeight(fontIndex)/2;
    if (verticalAlignment==4) destY-=fontCharHeight(fontIndex);
    for (int index=0; index < text.length(); index++) {
      drawGlyph (text.charAt(index),destX+fontCharWidths[fontIndex]*index,destY,fontIndex,g);
    }
  }

  /**
   * The character's position in glyphSet picks its cell, with columns filled top to bottom: the
   * column is position over 27 and the row is the remainder, so 'a' at position 28 is column 1,
   * row 1. A character that is not in the set gives row -1, which places the image below the clip,
   * so the cell stays blank.
   */
  private void drawGlyph (char character, int destX, int destY, int fontIndex, Graphics g) {
    traceCall("drawFontChar()");
    String glyphSet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ~abcdefghijklmnopqrstuvwxyz-_+=!'\u00a3$%^&*()[]@#<>,./|?:; 0123456789";
    int rowIndex=glyphSet.indexOf(character);
    int columnIndex=0;
    while (rowIndex > 26 ) {
      rowIndex-=27;
      columnIndex++;
    }
    drawClippedImage (fontImages[fontIndex],destX,destY,columnIndex*fontCharWidths[fontIndex],rowIndex*fontCharHeights[fontIndex],fontCharWidths[fontIndex],fontCharHeights[fontIndex],g);
  }

  private int textWidth (String text, int fontIndex) {
    return text.length()*fontCharWidths[fontIndex];
  }

  private int fontCharHeight (int fontIndex) {
    return fontCharHeights[fontIndex];
  }
  
  /**
   * Everything is loaded before screenState leaves 0, so paint shows only the system-font loading
   * text until the fonts and title image exist. randomInt(2) picks a step of -1 or 1 on each axis,
   * so the background drifts diagonally in one of four directions.
   */
  private void initGame() {
	  traceCall("init()");
	  prepareResources();
	  
	  screenWidth = getWidth();
	  screenHeight = getHeight(); 
	  
	  loadSettings();
	  font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
          loadTitleImage();	  
	  loadFonts();
	  setLeftSoftText("Continue");
	  setRightSoftText("Quit");
	  
    int[] dispersalAmounts = {-1,1};
    loadTiledBackground ("/back.png", 1, dispersalAmounts[randomInt(2)], dispersalAmounts[randomInt(2)]);
    introShown=true;
    screenState=1;
	  
  }
  
  private void loadTitleImage() {
	  traceCall("loadImages()");
	  try {
	      titleImage = Image.createImage("/title.png");
	    }
	    catch (Exception e) {
	        reportError ("Image: "+e);
	      }
  }
  
  private void loadFonts() {
	  loadFont ("black_8x15",0);
	  loadFont ("gold_8x15",1);
  }
  
  private void updateFrame() {
    traceCall("tick()");
    keepBacklightOn();
    switch (screenState) {
    	default:
		      scrollTiledBackground();
		      repaint();
		      // serviceRepaints waits for the queued paint, so the paint is included in the frame
		      // time that run measures.
		      serviceRepaints();
		      onIdle();
		      break;
    }
  }
  
  /**
   * Clears to black and draws the background, then the picture for screenState, then the text
   * screen and menu, which overlay any state. The title and help states fill white over the
   * background. When backBuffer is set, all drawing goes there and is copied to the device at the
   * end.
   */
  public void paint (Graphics deviceGraphics) {
    traceCall("paint()");
    Graphics g;
    if (backBuffer == null) g=deviceGraphics;
    else g=backBuffer.getGraphics();
    
    g.setColor(0,0,0);
    g.fillRect(0,0,screenWidth,screenHeight);
    g.setFont(font);

    drawTiledBackground(g);

    switch (screenState) {
    case 0:
    	g.setFont(font);
    	g.drawString("Loading...",getWidth()/2,getHeight()/2,Graphics.BOTTOM|Graphics.HCENTER);
    	break;
    
    case 1: //Intro screen
    	g.setColor(255,255,255);
    	g.fillRect(0,0,screenWidth,screenHeight);
    	g.drawImage(titleImage,screenWidth/2,screenHeight/2,Graphics.VCENTER|Graphics.HCENTER);

    	g.setColor(200,200,200);
    	g.fillRoundRect(5,3,screenWidth-10,6+fontCharHeight(0),5,5);
    	g.setColor(0,0,0);
    	g.drawRoundRect(5,3,screenWidth-10,6+fontCharHeight(0),5,5);
    	drawText("BAG of DICE", screenWidth/2, 7, 1, 3, 0, g);
    	drawText("dicebag.example", screenWidth/2, screenHeight-fontCharHeight(0), 1, 4, 0, g);
    	break;
    case 2:
    	// Display result of the last dice roll
    	g.setColor(200,200,200);
    	g.fillRoundRect(5,3,screenWidth-10,6+fontCharHeight(0),5,5);
    	g.setColor(0,0,0);
    	g.drawRoundRect(5,3,screenWidth-10,6+fontCharHeight(0),5,5);
    	// Centres by computing x from the text width and passing alignment 0: on a 128-pixel
    	// screen "BAG of DICE" is 88 wide, so x is 20.
    	drawText(resultText,(screenWidth-textWidth(resultText,0))/2,7,0,3,0,g);
    	break;
    	
    case 4:
    	g.setColor(255,255,255);
    	g.fillRect(0,0,screenWidth,screenHeight);
    	break;
    }
    
    drawTextScreen(g);
    drawMenu(g);
    if (introShown) paintOverlay (g);
    
    paintHud (g);

    if (backBuffer != null) deviceGraphics.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.RIGHT);
  }

  /**
   * Soft-key codes are handled first, then an open text screen, then an open menu. Only when
   * neither is open does screenState decide, and any key on the title opens the dice menu.
   * refreshSoftKeys then reapplies the labels for the resulting state.
   */
  public void keyPressed (int key) {
    traceCall("keyPressed()");
    gameAction = getGameAction(key);
   
    // -6 and -7 are the left and right soft keys
    if (key == -6) onLeftSoftKey();
    else if (key == -7) onRightSoftKey();
    
    else if (textScreenActive) {
      handleTextScreenKey (key,gameAction);
    }
    else if (menuActive) {
      handleMenuKey (key,gameAction);
    }
    else {
      // Handle the key according to the current state
      switch (screenState) {
        case 1:
      	  showDiceMenu();
          break;
        case 2:
          hideTextScreen();
          unloadTiledBackground();
          break;  
      }
    }
    refreshSoftKeys();
  }


  /**
   * Only records the game action and reapplies the labels.
   */
  public void keyReleased (int key) {
    traceCall("keyReleased()");
    gameAction = getGameAction(key);
    
    switch (screenState) {
    }
    refreshSoftKeys();
  }

  /**
   * Acts on the label currently shown, not on the state: Continue and Select act as fire, Back
   * reopens the dice menu from help, and Menu jumps to state 2. BagOfDice.commandAction calls this
   * for its left command.
   */
  public void onLeftSoftKey () {
    traceCall("leftSoftKeyPressed()");
    String menuText = leftSoftText.toUpperCase().trim();
    if      (menuText.equals("CONTINUE")) pressSelectKey();
    else if (menuText.equals("SELECT"))   pressSelectKey();
    else if (menuText.equals("MENU"))     screenState=2;
  	else if (menuText.equals("BACK"))	 showDiceMenu();
    refreshSoftKeys();
  }

  /**
   * After Quit, the refreshSoftKeys call does nothing because quitGame has cleared running.
   */
  public void onRightSoftKey () {
    traceCall("rightSoftKeyPressed()");
    String menuText = rightSoftText.toUpperCase().trim();
    if      (menuText.equals("QUIT"))   quitGame();
    else if (menuText.equals("BACK"))   screenState=2;
    else if (menuText.equals("GIVE UP"))   screenState=2;
    refreshSoftKeys();
  }
  
  /**
   * Valid only for screenState 0 to 4; the running check keeps the quit state 999 from being used
   * as an index.
   */
  private void refreshSoftKeys () {
    traceCall("updateSoftTexts()");
    if (running) {
      setLeftSoftText(leftSoftTexts[screenState]);
      setRightSoftText(rightSoftTexts[screenState]);
    }
  }
  
  /**
   * Acts only in state 2. Item 0 opens help. Any other item rolls diceCounts[item] dice with
   * diceSides[item] sides, each from 1 to sides, and joins them with plus signs and the total. 3D6
   * rolling 4, 2 and 5 gives "4 + 2 + 5 = 11", and a single die shows only its total, such as "5".
   */
  private void applyMenuAction(int menuItem) {
	  traceCall("menuActions()");
	  switch (screenState) {
	  case 2:
		  // Help
		  if (menuItem == 0) {
			  showHelpScreen();
		  }
		  else {
			  // Roll the dice!
			  resultText = "";
			  int runningTotal=0;
			  
			  for (int index=0; index < diceCounts[menuItem]; index++) {
				  int result = randomInt(diceSides[menuItem]) + 1;
				  resultText = resultText + result;
				  if (index < diceCounts[menuItem]-1) resultText = resultText + " + ";
				  runningTotal+=result;
			  }
			  resultText = resultText + " = " + runningTotal;
			  if (diceCounts[menuItem]==1) resultText = "" + runningTotal;
		  }
		  break;  
	  }
  }
  
  /**
   * State 4 makes paint fill white behind the text and sets the labels Back and Quit. Each <BR>
   * stands as its own space-separated word, which is what showTextScreen breaks on.
   */
  private void showHelpScreen() {
	  hideMenu();
	  setLeftSoftText("Back");
	  setRightSoftText("Quit");
	  
	  showTextScreen("" +
		  "Bag of Dice v1.0 <BR> <BR> " +
		  "This is a very simple program for simulating dice rolls for use " +
		  "in roleplaying, board games, adventure gamebooks and even if " +
		  "you really feel the need, helping to make decisions for you! <BR> <BR> " +
		  "TERMINOLOGY <BR> " +
		  "'Dn' represents a dice with 'n' sides so 'D6' for example, " +
		  "represents a regular six-sided die. <BR> " +
		  "'xDn' represents 'x' instances of 'Dn', for example '3D4' is " +
		  "three four-sided dice. <BR> <BR> " +
		  "RESULTS <BR> " +
		  "The numbers at the top of the screen represent the number that " +
		  "was rolled on each dice and then the grand total. For example " +
		  "if you chose '3D12' and got '4 + 9 + 7 = 20' then the first " +
		  "dice rolled a 4, the second a 9 and the third a 7. The total " +
		  "amount rolled therefore, is 20. <BR> <BR> " +
		  
		  "dicebag.example" ,

		  0, 0, 0, 0);
	  screenState=4;
  }

  /**
   * Fits as many rows as the space under the header allows, where the header takes glyph height
   * plus 10 and each row takes glyph height plus 5. A 160-pixel screen with 15-pixel glyphs gives
   * (160-25)/20 = 6 rows. x centres a box the width of "4D20", and the selection resets to the
   * first entry.
   */
  private void showDiceMenu() {
	  hideTextScreen();
	  setLeftSoftText("Select");
	  setRightSoftText("Quit");
	  
	  int headerHeight = fontCharHeight(0)+10;
	  int menuRows = (screenHeight-headerHeight)/(fontCharHeight(0)+5);
	  if (menuRows > diceNames.length) menuRows=diceNames.length; 
	  showMenu (diceNames,menuRows,0,0, true, true, 5, 0, 0, 0, 200, 200, 200, (screenWidth-textWidth("4D20",0))/2,35, 0, 1);
	  screenState=2;
  }
  
  private void keepBacklightOn() {
    traceCall("backLight()");
  }
}
