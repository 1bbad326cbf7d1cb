/*
 * Creates the GameScreen on the first startApp only, so a resumed app keeps its game; it makes the
 * screen current and starts it. destroyApp and exitGame stop it before the MIDlet ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows one GameScreen and runs its loop until the player exits.
 */
public class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) screen.stop();
    }

    // Title entry 6 and the in-game menu's Exit.
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
