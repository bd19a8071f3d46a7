/*
 * MIDlet entry point that builds a ResourceStore once, shows it and starts its thread in startApp,
 * then stops that thread, closes players and clears the reference on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tomb8_2D extends MIDlet {

    private static Display display;
    public static ResourceStore game;

    public Tomb8_2D() {
        System.gc();
        game = new ResourceStore(this);
    }

    @Override
    public void startApp() {
		display = Display.getDisplay(this);
        // game is cleared by destroyApp, so startApp after that shows nothing.
        if (game != null) {
			display.setCurrent(game);
			game.startThread();
        }
    }

    @Override
    public void pauseApp() {}

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            ResourceStore.stopThread();
        }
        // Runs even when game is already null.
        ResourceStore.closePlayers();
        game = null;
    }

}
