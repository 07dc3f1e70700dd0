package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameSettings;

/**
 * The MIDlet: shows the game canvas full screen and runs its loop
 */
public final class GameMidlet extends MIDlet{
	public static GameMidlet instance;
	public static Display display;
	public static GameSettings canvas;
	/** Address opened by a menu entry whose transition is -1 */
	public static String externalUrl="http://portal.example";

	protected void startApp(){
		// startApp runs again after a pause, so the canvas and its frame thread are made only
		// once.
		if(canvas==null){
			instance=this;
			display=Display.getDisplay(this);
			canvas=new GameSettings();
			display.setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp(){}

	/** Ends the frame loop, which then ends the MIDlet */
	public void destroyApp(boolean unconditional){
		GameSettings.running=false;
	}
}
