/**
 * The cursor of the menu on screen.
 */
public class MenuState {
    public int cursor;

    /**
     * Up (1 or 2 key 50) moves the cursor back by step, down (2 or 8 key 56) forward, wrapping
     * within 0..max. Other keys leave it.
     */
    public void navigate(int key, int max, int step) {
        if (key == 1 || key == 50) cursor -= step;
        else if (key == 2 || key == 56) cursor += step;
        else return;
        if (cursor < 0) cursor = max;
        else if (cursor > max) cursor = 0;
    }

    // Fire and the 5 key (53) confirm.
    public static boolean isConfirmKey(int key) {
        return key == 5 || key == 53;
    }
}
