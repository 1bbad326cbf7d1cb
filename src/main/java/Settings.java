/**
 * The text box. showText fills it with wrapped lines that update reveals one a frame, as in the
 * About text and the mission banners. showDialogText fills it with a dialogue prompt whose
 * segments press steps through.
 */
public class Settings {
    // 0: a dialogue prompt, 1: a speech bubble.
    public int kind;
    // The speech bubble's animation.
    public byte selected;
    // The current segment of the prompt.
    public int index;
    // The portrait frame of each segment.
    public int[] items;
    // The lines in the box.
    public String[] lines = new String[0];
    // True from open until a key passes the last segment.
    public boolean done;
    /**
     * The speaker name of each segment, taken from its [..] piece.
     */
    private String[] speakers;
    /**
     * The portrait number of each segment, the first value of its <..> pair.
     */
    private int[] portraits;
    /**
     * The words of each segment. Their count decides when press ends the prompt.
     */
    private String[] words;
    /**
     * The prompt's position, rows, anchor and colour are kept for draw and showSegment.
     */
    private int x;
    private int y;
    private int rows;
    private int anchor;
    private int color;
    /**
     * How many lines of showText's text update draws. It grows by one each frame up to the line
     * count.
     */
    private int shown;
    /**
     * The first line of the current segment that draw shows; press moves it forward by rows.
     */
    private int line;

    /**
     * Empties the box and closes any prompt; kind and selected keep their values.
     */
    public void reset() {
        done = false;
        index = 0;
        line = 0;
        shown = 0;
        lines = new String[0];
    }

    /**
     * Wraps text to width, at '^' too, and hides all its lines until update shows them. update
     * gives the place, so x and y are not kept.
     */
    public void showText(String text, int x, int y, int rows, int width, int color) {
        lines = GameCanvas.wrapText(text, width);
        this.rows = rows;
        this.color = color;
        // Starting again from zero hides the new lines, even if the previous text was fully shown.
        shown = 0;
    }

    // Draws the lines shown so far, at most rows of them, from (x, y), then shows one more.
    public void update(int x, int y, int anchor) {
        GameCanvas.graphics.setColor(color);
        // With 2 lines, the first call draws none, the second draws one and the third draws both.
        // Lines beyond rows are never drawn.
        for (int i = 0; i < shown && i < rows; ++i) GameCanvas.graphics.drawString(lines[i], x, y + i * GameCanvas.lineSpacing, anchor);
        if (shown < lines.length) shown++;
    }

    // How many lines are still hidden.
    public int pending() {
        return lines.length - shown;
    }

    // Shows every line at once.
    public void close() {
        shown = lines.length;
    }

    /**
     * Reads a prompt of segments "[speaker]<portrait,frame>{words}", starting at segment start.
     * The words show rows lines at a time from (x, y), in color.
     */
    public void showDialogText(String text, int x, int y, int rows, int anchor, int color, int start) {
        // Segment i takes the i-th piece of each of the three splits, so the pieces pair up by
        // position.
        speakers = GameCanvas.splitString(text, '[', ']');
        words = GameCanvas.splitString(text, '{', '}');
        String[] pairs = GameCanvas.splitString(text, '<', '>');
        portraits = new int[pairs.length];
        items = new int[pairs.length];
        for (int i = 0; i < pairs.length; ++i) {
            // "6,0" gives portrait 6 and frame 0. A pair without a comma makes indexOf return -1,
            // and substring then throws.
            int comma = pairs[i].indexOf(',');
            portraits[i] = Integer.parseInt(pairs[i].substring(0, comma).trim());
            items[i] = Integer.parseInt(pairs[i].substring(comma + 1).trim());
        }
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.anchor = anchor;
        this.color = color;
        // start must be below the number of {..} pieces.
        showSegment(start);
    }

    public void open() {
        done = true;
    }

    // Any key shows the next rows of the words, else the next segment; after the last, done clears.
    public void press(int key) {
        if (line + rows < lines.length) line += rows;
        else if (index + 1 < words.length) showSegment(index + 1);
        else done = false;
    }

    // The portrait sprite of the current segment, -1 for none.
    public int selectedIndex() {
        // When there are fewer pairs than words, the later segments give -1.
        return index < portraits.length ? portraits[index] : -1;
    }

    // Draws the current speaker at (x, y) in color.
    public void drawAt(int x, int y, int color) {
        GameCanvas.graphics.setColor(color);
        // There must be a speaker piece for the current segment, because speakers is indexed
        // without a check.
        GameCanvas.graphics.drawString(speakers[index], x, y, 20);
    }

    // Draws the current rows of the words.
    public void draw() {
        GameCanvas.graphics.setColor(color);
        for (int i = line; i < line + rows && i < lines.length; ++i) GameCanvas.graphics.drawString(lines[i], x, y + (i - line) * GameCanvas.lineSpacing, anchor);
    }

    private void showSegment(int i) {
        index = i;
        line = 0;
        // Wraps to 176 less x, so at x 30 the lines are at most 146 wide.
        lines = GameCanvas.wrapText(words[i], 176 - x);
    }
}
