/*
 * Clears the canvas's loading flags and progress, then runs the change either queued on the
 * display's event thread or inline. run raises loadDone and loading only after initState and
 * setState have returned.
 */
import javax.microedition.lcdui.Display;

/**
 * One screen change. The canvas stops updating and drawing its states at once, and paint shows the
 * loading bar instead. After the frame or key in progress has finished, the new state is loaded
 * with initState, entered with setState, and the canvas runs again.
 */
public class Dialog implements Runnable {
    private final GameCanvas canvas;
    private final int id;
    private final int nextState;

    /**
     * openDialog passes the same number as id and nextState. With wait, the change runs after the
     * frame or key in progress; without it, at once.
     */
    public Dialog(GameCanvas canvas, int id, int nextState, boolean wait) {
        this.canvas = canvas;
        this.id = id;
        this.nextState = nextState;
        canvas.loading = false;
        canvas.loadDone = false;
        canvas.progress = 0;
        if (wait) Display.getDisplay(canvas.midlet).callSerially(this);
        else run();
    }

    /**
     * The canvas must be a GameScreen, or the cast in run throws.
     */
    public void run() {
        ((GameScreen) canvas).initState(id);
        canvas.setState(nextState);
        // Both flags go up last, so loading never reads true while the new state is half set up.
        canvas.loadDone = true;
        canvas.loading = true;
    }
}
