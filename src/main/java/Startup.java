/*
 * MIDlet entry point that shows a start ad before the game and an end ad after it. startApp hands
 * over to startMainApp once the ad manager's startMainApp flag is set. Before that, the first call
 * builds a config table and shows the start ad, and isStartInstanceRunning stops later calls from
 * repeating it. constructorMainApp must create the GameScreen before startMainApp shows it.
 */
import java.util.Hashtable;

import engine.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {
	private GameScreen canvas;
	private  Display display;

	static Hashtable configHashTable;
	static boolean isStartInstanceRunning;

	public void startMainApp(){
		display = Display.getDisplay(this);
		// On a later start, the display is set on GameCanvas again before the existing canvas
		// resumes.
		if (canvas != null) {
			GameCanvas.setDisplay(display);
			canvas.resume();
		}
		display.setCurrent(canvas);
	}
	
	public void destroyMainApp(boolean unconditional) {
		GameScreen.enter();
	}
	
	protected void pauseMainApp(){
		GameCanvas.pause();
	}
	
	protected void pauseApp() {
		// Pausing is skipped until the manager's flag marks the main app as started.
		if (VservManager.startMainApp) {
				pauseMainApp();
		}
	}

	public void destroyApp(boolean unconditional) {
		destroyMainApp(unconditional);	
	}

	public void constructorMainApp(){
		canvas = new GameScreen(this);
	}
	protected void startApp() {
		if (VservManager.startMainApp) {
					startMainApp();
			return;
		}
		
		if(isStartInstanceRunning){
			return;
		}
		
		isStartInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_APP_ID");
		configHashTable.put("viewMandatory", "false");
		configHashTable.put("cancelLabel", "Quit");
		configHashTable.put("fetchDataMessage", "Loading");
		configHashTable.put("adTitle", "Spcl Offer");
		configHashTable.put("skipLabel", "Cancel");
		final VservManager vservManager = new VservManager(this,configHashTable);
			vservManager.showAtStart();
	}
	
	final void showEndAd(){
		// The game is shut down before the end ad is built and shown.
		destroyApp(true);
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_APP_ID");
		configHashTable.put("viewMandatory", "false");
		configHashTable.put("cancelLabel", "Quit");
		configHashTable.put("fetchDataMessage", "Loading");
		configHashTable.put("adTitle", "Spcl Offer");
		configHashTable.put("skipLabel", "Cancel");

		final VservManager vservManager = new VservManager(this,configHashTable);
		vservManager.showAtEnd();
	}		
}
