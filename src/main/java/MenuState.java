/*
 * Keeps one cursor index for whichever menu is showing; callers pass that menu's highest index and
 * step on each call.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The cursor of the menu on screen.
 */
public class MenuState {
    public int cursor;

    /**
     * Up (1 or the 2 key) moves the cursor back by step, down (2 or the 8 key) forward, wrapping
     * within 0..max. Other keys leave it.
     */
    public void navigate(int key, int max, int step) {
        if (key == 1 || key == Canvas.KEY_NUM2) cursor -= step;
        else if (key == 2 || key == Canvas.KEY_NUM8) cursor += step;
        else return;
        // Wrapping jumps to the far end rather than carrying the overshoot: with max 6, up from 0
        // gives 6.
        if (cursor < 0) cursor = max;
        else if (cursor > max) cursor = 0;
    }

    // Fire and the 5 key confirm.
    public static boolean isConfirmKey(int key) {
        return key == 5 || key == Canvas.KEY_NUM5;
    }
}
