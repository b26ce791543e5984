/*
 * Stand-in for the ad service's SDK (VservManager): it shows no ad. At the start it hands the
 * MIDlet over to the game, the way Startup expects, and at the end it ends the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    /** Set once the start has been handed over to the game. */
    public static boolean startMainApp;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((Startup) midlet).constructorMainApp();
        ((Startup) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
