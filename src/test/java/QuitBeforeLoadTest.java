import org.junit.Test;

/** A fresh VM: the player quits (the ad's Quit, or the phone's end key) before the game has loaded. */
public class QuitBeforeLoadTest {

    @Test
    public void quittingBeforeTheGameLoadsEndsWithoutAnError() throws Exception {
        new Startup().destroyApp(true);
    }
}
