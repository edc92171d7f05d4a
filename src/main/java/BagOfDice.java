import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BagOfDice
  extends MIDlet
  implements CommandListener
{
  private static Command leftCommand;
  private static Command rightCommand;

  private static CommandListener commandListener;
  private static DiceCanvas canvas;
  private static Display display;

  public void startApp () {
	  display = Display.getDisplay(this);
      // startApp runs again when the host resumes the MIDlet, and the canvas then stays.
      if (canvas == null) canvas = new DiceCanvas(display,this);
      
      refreshCommands();
      canvas.setCommandListener(this);
      Display.getDisplay(this).setCurrent(canvas);
  } 
  
  public BagOfDice () {
  }
  
  public void commandAction(Command c,Displayable s) {
	  try {
	    if (c.equals(leftCommand))
	      canvas.onLeftSoftKey();
	    else if (c.equals(rightCommand))
	      canvas.onRightSoftKey();
	    // Either key may change the labels, so the commands are rebuilt after every action.
	    refreshCommands();
	  } catch (Exception e) {}
  }
	  
  /**
   * Rebuilds both commands from the canvas labels. On the first call no command exists yet, and
   * the host may not accept a null argument to removeCommand, so nothing is removed then.
   */
  public void refreshCommands() {
	    if (leftCommand != null) canvas.removeCommand(leftCommand);
	    if (rightCommand != null) canvas.removeCommand(rightCommand);
	    // The command types and priorities decide where the device places the two labels.
	    leftCommand = new Command(canvas.leftSoftText,Command.HELP,1);
	    rightCommand = new Command(canvas.rightSoftText,Command.EXIT,2);
	    canvas.addCommand(leftCommand);
	    canvas.addCommand(rightCommand);
  }
  
  public void shutdown () {
    try {
      commandListener = null;
      canvas = null;
      display = null;
      destroyApp(true);
      notifyDestroyed();
    }
    catch (Exception e) {
    	System.out.println("Error while closing program");
    }
  }
  
  public void pauseApp () {}

  public void destroyApp (boolean unconditional) {
    notifyDestroyed();
  }
}
