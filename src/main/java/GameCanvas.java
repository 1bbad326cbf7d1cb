/*
 * Runs a game's frame loop on its own thread: each pass advances a shared tick, lets the subclass
 * poll input, then repaints and waits out the rest of frameDelay. Until loading is set, paint
 * shows a loading bar or the loading image; after that, paint calls the subclass's update and
 * render. Static helpers draw sprite-sheet cells, glyph strips, menus, curtains and wrapped text
 * inside a 176 by 204 area. Others sort paired arrays, parse packed animation data, play one sound
 * at a time, and keep scores and a five-entry ranking in record stores. Several helpers set colour
 * on the static graphics field but draw on the Graphics passed in, so they rely on paint having
 * stored that same object first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply key handling, per-frame update, drawing and input polling; the repaint loop
 * runs only after start() is called.
 */
public abstract class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Current state code, shared by all instances; setState records what it replaces, and
     * hideNotify sets it to 8 while the canvas is hidden.
     */
    public static byte state = -1;
    public boolean ready;
    public int frame;
    /**
     * The state that was current before the last setState, updated only when it differs.
     */
    public static byte previousState = -1;
    /**
     * Last state other than 8 that setState replaced, so the state in force before a pause can
     * still be found.
     */
    public byte lastState;
    /**
     * Starts at -1 because state's initializer runs first; hideNotify overwrites it with the state
     * in force when the canvas is hidden.
     */
    public static byte savedState = state;
    public static int heldKey;
    public static boolean soundEnabled;
    public static boolean inputLocked;
    private static boolean sentinel = false;
    public static Font font;
    /**
     * Width of one CJK character in font, or 16 when the font reports none; set once in the static
     * block.
     */
    public static final int cjkCharWidth;
    /**
     * Font height, or cjkCharWidth plus 2 when the font reports a height of 0 or less.
     */
    public static final int fontHeight;
    public static final int lineSpacing;
    /**
     * 1 while run should keep looping, 0 before start and after stop.
     */
    private byte runState;
    /**
     * The one loop thread; start refuses to make another while this is non-null, and run exits
     * once a newer thread replaces it.
     */
    private static Thread thread;
    public GameMidlet midlet;
    public boolean loading;
    /**
     * Target frame length in milliseconds; with 40, run sleeps so that each pass takes at least 40
     * ms.
     */
    public int frameDelay;
    public int score;
    /**
     * Counts loop passes from 0 to 50 and then starts again at 0, giving 51 values per cycle.
     */
    public static byte tick;
    public static Graphics graphics;
    public MenuState scene;
    public static Image iconSheet;
    public Script script;
    public static int[] palette;
    public Settings settings;
    private Random random;
    /**
     * Height in pixels of each black bar drawCurtain paints; at 102 the top and bottom bars meet
     * in the middle of the 204-pixel height.
     */
    private short curtainHeight;
    /**
     * 0 idle, 1 close then reopen, 2 close to half-way and hold, 3 reopen; read by drawCurtain.
     */
    private byte curtainState;
    /**
     * Pixels added to curtainHeight per drawCurtain call; negative while the bars retreat and 0
     * while they hold.
     */
    private byte curtainSpeed;
    /**
     * Checkerboard offsets, moved by 2 on each call and kept above -200.
     */
    private int scrollY;
    private int scrollX;
    public int elapsed;
    private static Image loadingImage;
    /**
     * Set once content has loaded; together with showLoading and progress, it picks which loading
     * screen paint draws.
     */
    public boolean loadDone;
    /**
     * Loading bar position counted against progressMax; drawProgressBar scales it to 176 pixels.
     */
    public int progress;
    public int progressMax;
    public boolean showLoading;
    /**
     * Single player shared by every instance; playSound closes the old one before it creates a new
     * one.
     */
    public static Player player;
    private static VolumeControl volumeControl;
    /**
     * resumeMusic plays only when this is 1, and saveScores writes it as the first record of an
     * empty store.
     */
    public int musicMode;
    /**
     * Indexed by the score methods: 0 to 2 while saving, 3 to 5 while reading.
     */
    private static String[] statusMessages;
    public String statusText;
    public int statusFrames;
    /**
     * Loop passes since the first press of a pending key; run clears the key once this reaches 4.
     */
    private byte animTick;
    /**
     * First key of a possible double press, or 0 when none is pending.
     */
    private int pendingKey;
    /**
     * Key confirmed by two equal presses, or 0 when none has been confirmed.
     */
    public int lastKey;
    /**
     * Ranking scores, highest first, kept the same length as highScoreNames; loadRanking and
     * saveRanking read and write both arrays together.
     */
    public static int[] highScores;
    public static String[] highScoreNames;
    /**
     * Letters of the name being typed into a new ranking row; drawRanking shows these for that
     * row.
     */
    public static char[] nameChars;
    public int nameCursor;
    public int newRankIndex;
    public boolean newHighScore;
    /**
     * Advanced only while the cursor letter is being drawn, so that letter is hidden one frame in
     * three.
     */
    private int blinkCounter;

    /**
     * Because lastState skips 8, a pause doesn't lose the state before it. From state 3,
     * setState(8) gives lastState 3, previousState 3 and state 8. A following setState(5) keeps
     * lastState 3, since the current state is 8, and sets previousState to 8.
     */
    public final void setState(int newState) {
        if (state != lastState) {
            if (state != 8) lastState = state;
        }
        if (state != previousState) previousState = state;
        state = (byte) newState;
    }

    public static byte getState() {
        return state;
    }

    /**
     * Swaps heldKey between 6 and 7. Any other value is left unchanged.
     */
    public static void swapSoftKeys() {
        if (heldKey == 6) heldKey = 7;
        else if (heldKey == 7) heldKey = 6;
    }

    /**
     * Runs after the static block, so statusMessages and the font are ready. Setting state to 0
     * resets the static state for every instance.
     */
    public GameCanvas(GameMidlet mainMidlet) {
        this.frameDelay = 40;
        this.score = 0;
        this.random = new Random(System.currentTimeMillis());
        this.curtainHeight = 0;
        this.curtainState = 0;
        this.curtainSpeed = 6;
        this.progress = 0;
        this.progressMax = 100;
        this.showLoading = true;
        this.musicMode = 0;
        this.statusText = statusMessages[0];
        this.newHighScore = false;
        midlet = mainMidlet;
        elapsed = 0;
        state = 0;
        // Asks for full-screen mode, which hides the platform's title and command area.
        super.setFullScreenMode(true);
        script = Script.load("script.bin");
    }

    public void commandAction(Command c, Displayable d) {
        if (c == null) {
            super.keyPressed(6);
            return;
        }
        if (c == null) {
            super.keyPressed(7);
        }
    }

    public abstract void keyPressed(int key);

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void processInput();

    /**
     * Picks one screen per call. Once loading is set, the subclass's update and then render run;
     * otherwise one of four loading screens is chosen from showLoading, loadDone and progress. The
     * single & and | here only combine plain booleans, so evaluating every operand changes
     * nothing.
     */
    public void paint(Graphics g) {
        try {
            graphics = g;
            // update runs inside paint, so the game advances once per paint rather than once per
            // loop pass.
            if (loading) {
                update();
                render(g);
            } else if (showLoading & !this.loadDone) {
                fillScreen(g, 0);
                this.progress++;
                drawProgressBar(g, 0, 203, this.progress, 176, 1, this.progressMax);
                if (this.progress > this.progressMax - 1) {
                    this.progress = 0;
                }
            } else if (!showLoading & progress < progressMax & !loadDone) {
                this.progress += 5;
                fillScreen(g, 0);
                drawProgressBar(g, 0, 203, this.progress, 176, 1, this.progressMax);
            } else if (showLoading && loadDone) {
                this.progress++;
                fillScreen(g, 0);
                g.setColor(16765589);
                g.fillRect(0, (204 - loadingImage.getHeight() >> 1) - 3, 176, 22);
                g.setColor(7340803);
                g.drawRect(0, (204 - loadingImage.getHeight() >> 1) - 3, 175, 22);
                g.drawImage(loadingImage, 176 - loadingImage.getWidth() >> 1, 204 - loadingImage.getHeight() >> 1, 0);
            } else if (!showLoading && progress < progressMax && loadDone) {
                this.progress = this.progressMax;
                fillScreen(g, 0);
                g.setColor(16765589);
                g.fillRect(0, (204 - loadingImage.getHeight() >> 1) - 3, 176, 22);
                g.setColor(7340803);
                g.drawRect(0, (204 - loadingImage.getHeight() >> 1) - 3, 175, 22);
                g.drawImage(loadingImage, 176 - loadingImage.getWidth() >> 1, 204 - loadingImage.getHeight() >> 1, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("paiErr");
        }
    }

    public void run() {
        // The loop only runs after start() has set runState to 1. stop() sets it to 0, and the
        // thread leaves after the frame in progress, as it does once start() has made a newer one.
        if (runState == 0) return;
        do {
            try {
                long now = System.currentTimeMillis();
                // tick is a byte; wrapping at 50 keeps it well below the byte limit of 127.
                if (++tick > 50) tick = 0;
                if (loading) {
                    // Post-increment makes anim count 0, 1, 2 and so on from the press, so a
                    // pending key is cleared on the fifth pass after handleKeyPress set it.
                    byte anim = animTick++;
                    if (pendingKey != 0 & anim >= 4) resetKeys();
                    processInput();
                }
                // serviceRepaints blocks until paint has returned, so the time measured below
                // includes update and render.
                super.repaint();
                super.serviceRepaints();
                long after = System.currentTimeMillis();
                // Sleeps only for the rest of the frame: a pass that took 12 ms with frameDelay 40
                // sleeps 28 ms, and a pass of 40 ms or more doesn't sleep.
                if (after - now < frameDelay) Thread.sleep(frameDelay - (after - now));
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("maniRun");
            }
        } while (runState == 1 && thread == Thread.currentThread());
    }

    /**
     * Fills the 176 by 204 area; the colour goes to the stored graphics, so g must be that object
     * for the colour to apply.
     */
    public static void fillScreen(Graphics g, int color) {
        GameCanvas.graphics.setColor(color);
        g.fillRect(0, 0, 176, 204);
    }

    /**
     * The leading slash makes the path absolute within the application's resources. On failure the
     * error is printed and null is returned, so callers must check the result. The "ok" line is
     * printed before loading is tried.
     */
    public static Image loadImage(String path) {
        Image img = null;
        try {
            System.out.println(path + " ok");
            img = Image.createImage("/" + path);
        } catch (Exception e) {
            System.out.println("*err* " + path);
            e.printStackTrace();
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Loads files named base + index + ext for index 0 to count - 1, so "walk", ".png" and 3 give
     * /walk0.png, /walk1.png and /walk2.png. A failure stops the loop and returns the array with
     * the remaining entries null; a negative count returns null.
     */
    public static Image[] loadImageSequence(String base, String ext, int count) {
        Image[] result = null;
        try {
            result = new Image[count];
            for (int i = 0; i < result.length; ++i) {
                result[i] = Image.createImage("/" + base + i + ext);
                System.out.println(base + i + ext + " ok");
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        System.gc();
        return result;
    }

    // Draws text from a horizontal glyph strip: digits, letters, '.', ':' and '/'.
    public static void drawNumber(Image img, String text, int x, int y, int anchor, int charW, int charH, int pad) {
        // A null strip draws nothing; the stack trace only records the call site.
        if (img == null) {
            Exception e = new Exception();
            e.printStackTrace();
            return;
        }
        StringBuffer s = new StringBuffer();
        s.append(text);
        // Left-pads with zeros to pad characters, so "42" with pad 5 becomes "00042"; a pad of -1,
        // as drawRanking passes, adds nothing.
        if (s.length() < pad) for (int i = s.length(); i < pad; ++i) s.insert(0, "0");
        int totalW = s.length() * charW;
        int dx = 0, dy = 0;
        // Anchor 0, and any value not listed, puts the text's top-left at (x, y). Anchor 3 shifts
        // left by half the width and down by half a glyph, and 24 shifts left by the full width.
        // Anchor 40 falls through into 36, so it shifts left and up, while 36 only shifts up.
        // Width 30 and charH 10 with anchor 40 give dx -30 and dy -10.
        switch (anchor) {
            case 0:
                break;
            case 3:
                dx = -totalW >> 1;
                dy = charH >> 1;
                break;
            case 24:
                dx = -totalW;
                break;
            default:
                switch (anchor) {
                    case 40:
                        dx = -totalW;
                    case 36:
                        dy = -charH;
                    default:
                        break;
                }
                break;
        }
        // Each glyph is drawn by clipping to one charW cell and sliding the whole strip left by
        // its index times charW, so only that cell shows. '7' with charW 8 at x 20 clips x 20 to
        // 27 and draws the strip at x -36.
        for (int j = 0; j < s.length(); ++j) {
            int ch = s.charAt(j);
            // Digits map to cells 0 to 9 from the left of the strip.
            if (ch > 47 & ch < 58) {
                ch -= 48;
                GameCanvas.graphics.setClip(x + j * charW + dx, y + dy, charW, charH);
                GameCanvas.graphics.drawImage(img, x + j * charW - charW * ch + dx, y + dy, 0);
            }
            // Letters of either case map to cells 0 to 25; drawRanking draws them from a separate
            // 26-cell sheet. After either remap, ch is below 26, so no later test in this pass
            // matches.
            if (ch > 64 & ch < 91 | ch > 96 & ch < 123) {
                if (ch > 96 & ch < 123) ch -= 97;
                else ch -= 65;
                GameCanvas.graphics.setClip(x + j * charW + dx, y + dy, charW, charH);
                GameCanvas.graphics.drawImage(img, x + j * charW - charW * ch + dx, y + dy, 0);
            }
            // '.' uses cell 36, ':' cell 10 and '/' cell 18, so the sheet passed in must be wide
            // enough to hold those cells.
            if (ch == 46) {
                ch = 36;
                GameCanvas.graphics.setClip(x + j * charW + dx, y + dy, charW, charH);
                GameCanvas.graphics.drawImage(img, x + j * charW - charW * ch + dx, y + dy, 0);
            }
            if (ch == 58) {
                ch = 10;
                GameCanvas.graphics.setClip(x + j * charW + dx, y + dy, charW, charH);
                GameCanvas.graphics.drawImage(img, x + j * charW - charW * ch + dx, y + dy, 0);
            }
            if (ch == 47) {
                GameCanvas.graphics.setClip(x + j * charW + dx, y + dy, charW, charH);
                GameCanvas.graphics.drawImage(img, x + j * charW - charW * 18 + dx, y + dy, 0);
            }
        }
        // Restores the full-area clip for later drawing.
        GameCanvas.graphics.setClip(0, 0, 176, 204);
    }

    /**
     * A frame of -1 draws nothing. Cells are numbered row by row: a 40 by 20 sheet with 10 by 10
     * cells has 4 columns and 2 rows, and frame 5 reads from (10, 10). The offset table is rebuilt
     * on every call, and a frame past the last cell throws.
     */
    public static void drawSprite(int frame, Image img, int x, int y, int anchor, Graphics g, int w, int h) {
        if (frame == -1) return;
        short cols = (short) (img.getWidth() / w);
        short rows = (short) (img.getHeight() / h);
        short[] offsets = new short[cols * rows << 1];
        for (short k = 0; k < cols * rows; ++k) {
            short ox = (short) (k % cols * w);
            short oy = (short) (k / cols * h);
            offsets[k << 1] = ox;
            offsets[(k << 1) + 1] = oy;
        }
        int dx = 0, dy = 0;
        // Same anchor shifts as drawNumber, measured on one cell.
        switch (anchor) {
            case 0:
                break;
            case 3:
                dx = -w >> 1;
                dy = h >> 1;
                break;
            case 24:
                dx = -w;
                break;
            default:
                switch (anchor) {
                    case 40:
                        dx = -w;
                    case 36:
                        dy = -h;
                    default:
                        break;
                }
                break;
        }
        g.setClip(x + dx, y + dy, w, h);
        // Anchor 20 places the sheet by its top-left corner, so the chosen cell lands inside the
        // clip.
        g.drawImage(img, x - offsets[frame << 1] + dx, y - offsets[(frame << 1) + 1] + dy, 20);
        // Resets the clip to 176 by 224, taller than the 204 that the other helpers restore.
        g.setClip(0, 0, 176, 224);
    }

    /**
     * Copies the w by h region starting at (ix, iy) in img to (screenX, screenY). With ix 32, iy 0
     * and w 16 at (10, 10), the image is drawn at (-22, 10) inside a 16-wide clip. A null image
     * draws nothing.
     */
    public static void drawImageClipped(Graphics g, int screenX, int screenY, Image img, int ix, int iy, int w, int h) {
        if (img == null) return;
        g.setClip(screenX, screenY, w, h);
        g.drawImage(img, screenX - ix, screenY - iy, 0);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Bar length is cur times 176 divided by max, so cur 50 of max 100 gives 88 pixels. max must
     * not be 0; paint's catch absorbs the ArithmeticException that would cause.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int cur, int total, int pad, int max) {
        GameCanvas.graphics.setColor(8421504);
        g.drawRect(0, 203, 176, 1);
        GameCanvas.graphics.setColor(8857);
        g.drawRect(0, 203, (cur * 176 / max) - 1, 1);
        GameCanvas.graphics.setColor(11724);
        g.fillRect(1, 204, (cur * 176 / max) - 1, 0);
        GameCanvas.graphics.setColor(3368703);
        g.fillRect(1, 205, (cur * 176 / max) - 1, -3);
    }

    /**
     * The last colour fills a rounded rectangle inset by the number of colours minus one. Each
     * earlier colour draws one outline, the first outermost and each next one pixel further in.
     * With three colours, the outlines sit at offsets 0 and 1 and the fill starts at 2. An empty
     * array draws nothing.
     */
    public static void drawRoundBorder(Graphics g, Image img, int[] colors, boolean style, int x, int y, int w, int h) {
        if (colors.length > 0) {
            int fill = colors[colors.length - 1];
            GameCanvas.graphics.setColor(fill);
            g.fillRoundRect(x + colors.length - 1, y + colors.length - 1, w - colors.length, h - colors.length, 5, 5);
        }
        for (int i = 0; i < colors.length - 1; ++i) {
            int stroke = colors[i];
            GameCanvas.graphics.setColor(stroke);
            g.drawRoundRect(x + i, y + i, w - 1 - ((i << 1) + 1), h - 1 - ((i << 1) + 1), 5, 5);
        }
    }

    /**
     * Draws a two-colour checkerboard of 20-pixel tiles starting at the scroll offsets, then moves
     * both offsets 2 pixels toward the top-left for the next call. The wrap adds 200, a multiple
     * of the 40-pixel pattern period, so the board shows no jump when it wraps.
     */
    public final void drawScrollBackground(Graphics g, int clipX, int clipY, Image img) {
        int row = 0;
        for (int y = scrollY; y < 204; y += 20, ++row) {
            int col = 0;
            for (int x = scrollX; x < 176; x += 20, ++col) {
                // Tile colour alternates with the parity of row plus column, counted from the
                // first tile drawn.
                if ((col + row & 1) == 0) g.setColor(1059015);
                else g.setColor(6716159);
                g.fillRect(x, y, 20, 20);
            }
        }
        scrollX -= 2;
        scrollY -= 2;
        if (scrollX < -200) scrollX += 200;
        if (scrollY < -200) scrollY += 200;
    }

    /**
     * Names start at 44 minus one 'A' width per name letter. Rows are 144 divided by the number of
     * entries, so 28 pixels each for five entries, starting at y 40. The score column starts half
     * of six '0' widths left of 132, which is 108 when '0' is 8 pixels wide.
     */
    public final void drawRanking(Graphics g, Image title, Image letterSheet, Image digitSheet, int rank, int cursor, int mode) {
        g.setFont(font);
        g.setColor(16711680);
        // Anchor 17 centres the title horizontally on x 88, with its top at the given y.
        if (title != null) g.drawImage(title, 88, 2, 17);
        else g.drawString("排行榜", 88, 4, 17);
        int startX = 44 - font.charWidth('A') * nameChars.length;
        int rowH = 144 / highScoreNames.length;
        int startY = 40;
        int scoreStartX = 132 - font.charWidth('0') * 6 / 2;
        for (int i = 0; i < highScoreNames.length; ++i) {
            // For the edited row, nameChars is shown instead of the stored name, while the loop
            // length comes from the stored name, so that name must not be longer than nameChars.
            if (i == rank) {
                // Row being edited: the letter under the cursor blinks.
                for (int j = 0; j < highScoreNames[i].length(); ++j) {
                    if (letterSheet != null) {
                        int cw = letterSheet.getWidth() / 26;
                        int ch = letterSheet.getHeight();
                        int cx = startX + j * cw;
                        int cy = startY + rowH * i;
                        // The || skips blinkCounter++ unless the cursor is on this letter, so the
                        // counter advances once per frame. The letter is hidden whenever the count
                        // is a multiple of 3.
                        if (cursor != j || blinkCounter++ % 3 != 0) drawNumber(letterSheet, nameChars[j] + "", cx, cy, 0, cw, ch, -1);
                    } else if (cursor != j || blinkCounter++ % 3 != 0) g.drawChar(nameChars[j], startX + (j * font.charWidth('A') << 1), startY + rowH * i, 20);
                }
            } else {
                // Without a letter sheet, letters are drawn in the font two 'A' widths apart; with
                // a sheet, they are one cell apart.
                for (byte k = 0; k < highScoreNames[i].length(); ++k) {
                    if (letterSheet != null) {
                        int cw = letterSheet.getWidth() / 26;
                        int ch = letterSheet.getHeight();
                        drawNumber(letterSheet, highScoreNames[i].charAt(k) + "", startX + cw * k, startY + rowH * i, 0, cw, ch, -1);
                    } else g.drawChar(highScoreNames[i].charAt(k), startX + (k * font.charWidth('A') << 1), startY + rowH * i, 20);
                }
            }
            // The digit sheet is split into ten equal cells.
            if (digitSheet != null) {
                int cw = digitSheet.getWidth() / 10;
                int ch = digitSheet.getHeight();
                drawNumber(digitSheet, highScores[i] + "", scoreStartX, startY + rowH * i, 0, cw, ch, -1);
            } else g.drawString(highScores[i] + "", scoreStartX, startY + rowH * i, 20);
        }
    }

    /**
     * Draws cell 0 of the five-cell iconSheet, raised by an eighth of its height (2 pixels for a
     * 16-pixel sheet); iconSheet must be non-null.
     */
    public static void drawStripe(Graphics g, int x, int y, int offset) {
        int w = iconSheet.getWidth() / 5;
        int h = iconSheet.getHeight();
        drawSprite(0, iconSheet, x, y - (h >> 3), 0, g, w, h);
    }

    /**
     * Cells 1 and 3 go to the bottom-right corner and cells 2 and 4 to the bottom-left, 1 pixel
     * from the side and 2 from the bottom. Key 0 draws cell 1, key 1 cell 2, key 3 cell 3, key 4
     * cell 4, key 5 cells 3 and 4, and any other key cells 1 and 2.
     */
    public static void drawSoftKeys(Graphics g, int key) {
        int w = iconSheet.getWidth() / 5;
        int h = iconSheet.getHeight();
        if (key == 0) drawSprite(1, iconSheet, 176 - w - 1, 204 - h - 2, 0, g, w, h);
        else if (key == 1) drawSprite(2, iconSheet, 1, 204 - h - 2, 0, g, w, h);
        else if (key == 3) drawSprite(3, iconSheet, 176 - w - 1, 204 - h - 2, 0, g, w, h);
        else if (key == 4) drawSprite(4, iconSheet, 1, 204 - h - 2, 0, g, w, h);
        else if (key == 5) {
            drawSprite(3, iconSheet, 176 - w - 1, 204 - h - 2, 0, g, w, h);
            drawSprite(4, iconSheet, 1, 204 - h - 2, 0, g, w, h);
        } else {
            drawSprite(1, iconSheet, 176 - w - 1, 204 - h - 2, 0, g, w, h);
            drawSprite(2, iconSheet, 1, 204 - h - 2, 0, g, w, h);
        }
    }

    /**
     * Draws every item twice. First comes a shadow one pixel right and down in a fixed colour,
     * then the item itself: the selected index in a second fixed colour, the others in selColor.
     * Items are placed lineH apart, starting at y.
     */
    public static void drawMenu(Graphics g, int selColor, int selIndex, String[] items, int x, int y, int lineH, int anchor) {
        int saved = g.getColor();
        GameCanvas.graphics.setColor(12105912);
        for (int i = 0; i < items.length; ++i) drawStringAt(items[i], x + 1, y + i * lineH + 1, anchor);
        GameCanvas.graphics.setColor(selColor);
        for (int i = 0; i < items.length; ++i) {
            if (i == selIndex) GameCanvas.graphics.setColor(10066320);
            else GameCanvas.graphics.setColor(selColor);
            drawStringAt(items[i], x, y + i * lineH, anchor);
        }
        GameCanvas.graphics.setColor(saved);
    }

    public static void drawColoredText(String text, int x, int y, int anchor, int color) {
        GameCanvas.graphics.setColor(color);
        drawStringAt(text, x, y, anchor);
    }

    private static void drawStringAt(String text, int x, int y, int anchor) {
        GameCanvas.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Splits the text with the shared font, breaking at each '^' and before any character that
     * would make a line wider than maxWidth.
     */
    public static String[] wrapText(String text, int maxWidth) {
        Vector lines = splitLines(text, font, maxWidth, '^');
        String[] arr = new String[lines.size()];
        lines.copyInto(arr);
        return arr;
    }

    /**
     * A CJK character, such as the one the static block measures, counts as wide; ASCII characters
     * don't.
     */
    private static boolean isWideChar(char c) {
        if ((short) c >= 255) return true;
        else return false;
    }

    // Breaks text into lines at '^' or where the line would exceed maxWidth.
    private static Vector splitLines(String text, Font font, int maxWidth, char delim) {
        // last marks where the current line ends, and start where it begins.
        int last = 0;
        int start = 0;
        Vector lines = new Vector();
        try {
            // Appending the delimiter ends the final line just as a written '^' would, so text
            // without one still yields a line, and empty text yields one empty line.
            String s = text + delim;
            for (int i = 0; i < s.length(); ++i) {
                boolean atDelim = s.charAt(i) == delim;
                char ch = s.charAt(i);
                // Any character other than a space or comma moves last to i.
                if (ch != ' ' && ch != ',' || !isWideChar(ch) && !atDelim && isWideChar(ch)) {
                    last = i;
                }
                // Measures from start through i. On overflow, the line ends before i and the next
                // one starts at i; if only three letters fit, "ABCDE" gives "ABC" and then "DE".
                boolean wrap = font.stringWidth(s.substring(start, i + 1)) > maxWidth;
                if (wrap | atDelim) {
                    if (wrap) {
                        last = i;
                    }
                    lines.addElement(s.substring(start, last));
                    // The delimiter is dropped by starting after it, so "AB^CD" gives "AB" and
                    // "CD". Errors are printed, and the lines found so far are returned.
                    if (atDelim) {
                        start = last + 1;
                    } else {
                        start = last;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Returns the text between each open and the next close, so "[ab][cd]" with '[' and ']' gives
     * {"ab", "cd"}. A close doesn't move start, so a close with no open before it takes text from
     * the string's start or from the last open.
     */
    public static String[] splitString(String s, char open, char close) {
        int start = 0;
        Vector lines = new Vector();
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == open) start = i + 1;
            else if (s.charAt(i) == close) lines.addElement(s.substring(start, i));
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); ++j) {
            result[j] = (String) lines.elementAt(j);
        }
        return result;
    }

    /**
     * Returns 0 when high is 0 or less; raw is non-negative after the unsigned shift. Mode 0 gives
     * low to high: with low 2 and high 5, raw % 4 + 2 gives 2 to 5. Mode 1 gives the negative
     * mirror, -5 to -2 here. Mode 2 gives low or -low with even odds. Mode 3 uses a signed value,
     * giving -1 to 5 or -5 to 1 here. Other modes return 181. With high equal to low - 1, the
     * modulus is by 0 and throws.
     */
    public final int randomInt(int mode, int low, int high) {
        if (high <= 0) return 0;
        int range = high + 1;
        int raw = random.nextInt() >>> 1;
        int result;
        switch (mode) {
            case 0:
                result = raw % (range - low) + low;
                break;
            case 1:
                result = -raw % (range - low) - low;
                break;
            case 2:
                result = random.nextInt() >= 0 ? 0 % (range - low) + low : 0 % (range - low) - low;
                break;
            case 3:
                result = random.nextInt() >= 0 ? random.nextInt() % (range - low) + low : random.nextInt() % (range - low) - low;
                break;
            default:
                result = 181;
        }
        return result;
    }

    /**
     * Orders primary ascending and repeats every swap on secondary, so element k of each array
     * stays paired. Primary {3, 1, 2} with secondary {30, 10, 20} ends as {1, 2, 3} and {10, 20,
     * 30}. secondary must be at least as long as primary, and an empty primary is left alone.
     */
    public final void sortPairs(int[] primary, int[] secondary) {
        if (primary.length > 0) quickSort(primary, secondary, 0, primary.length - 1);
    }

    /**
     * Partitions around the middle element, which is parked at hi during the scans. j stops at the
     * first element not below the pivot, and i at the next from the right not above it; that pair
     * is swapped. When they meet, the last swap is undone and the pivot moves to j. The left part
     * recurses, and the outer loop takes the right part.
     */
    private void quickSort(int[] primary, int[] secondary, int lo, int hi) {
        while (true) {
            int pivotIdx = (lo + hi) / 2;
            swap(primary, pivotIdx, hi);
            swap(secondary, pivotIdx, hi);
            int pivot = primary[hi];
            int i = hi;
            int j = lo - 1;
            while (true) {
                do j++; while (primary[j] < pivot);
                while (i != 0) {
                    i--;
                    if (primary[i] <= pivot) break;
                }
                swap(primary, j, i);
                swap(secondary, j, i);
                if (j >= i) {
                    swap(secondary, j, i);
                    swap(primary, j, i);
                    int split = j;
                    swap(primary, split, hi);
                    swap(secondary, split, hi);
                    if (split - lo > 1) quickSort(primary, secondary, lo, split - 1);
                    // A part of one element or none needs no sorting, so ranges shorter than two
                    // are skipped on both sides.
                    if (hi - split <= 1) return;
                    lo = split + 1;
                    break;
                }
            }
        }
    }

    private static void swap(int[] arr, int a, int b) {
        int tmp = arr[a];
        arr[a] = arr[b];
        arr[b] = tmp;
    }

    /**
     * Reads, in order: an unsigned 16-bit module count, then four unsigned bytes per module. Next
     * comes an unsigned 16-bit frame count; each frame has, in format 2 only, a 4-byte collision
     * box and a 4-byte hit box, then an unsigned byte count of 4-byte entries. Last is an unsigned
     * 16-bit animation count, each with a byte length and 2 bytes per step. Three modules give a
     * modules array of 12. Any error, including a missing resource, is printed and returns null.
     */
    public static FrameData loadData(String path, int format) {
        try {
            FrameData data = new FrameData();
            InputStream raw = data.getClass().getResourceAsStream("/" + path);
            DataInputStream in = new DataInputStream(raw);
            int rectCount = in.readUnsignedShort();
            data.modules = new short[rectCount << 2];
            for (int i = 0; i < rectCount; ++i) {
                // Masking with 255 keeps module values in 0 to 255 instead of going negative.
                data.modules[i * 4] = (short) (in.readByte() & 255);
                data.modules[i * 4 + 1] = (short) (in.readByte() & 255);
                data.modules[i * 4 + 2] = (short) (in.readByte() & 255);
                data.modules[i * 4 + 3] = (short) (in.readByte() & 255);
            }
            int frameCount = in.readUnsignedShort();
            data.frames = new byte[frameCount][];
            if (format == 2) {
                data.collisionBoxes = new byte[frameCount][];
                data.hitBoxes = new byte[frameCount][];
            }
            for (int f = 0; f < frameCount; ++f) {
                if (format == 2) {
                    data.collisionBoxes[f] = new byte[4];
                    // Box and frame bytes are stored as read, so values above 127 stay negative.
                    in.read(data.collisionBoxes[f], 0, 4);
                    data.hitBoxes[f] = new byte[4];
                    in.read(data.hitBoxes[f], 0, 4);
                }
                int sub = in.readUnsignedByte();
                data.frames[f] = new byte[sub << 2];
                in.read(data.frames[f], 0, sub << 2);
            }
            int animCount = in.readUnsignedShort();
            data.animationLengths = new byte[animCount];
            data.animations = new byte[animCount][];
            for (int a = 0; a < animCount; ++a) {
                int len = in.readUnsignedByte();
                // animationLengths holds len as a byte, so a length above 127 reads back negative
                // unless masked with 255.
                data.animationLengths[a] = (byte) len;
                data.animations[a] = new byte[len << 1];
                in.read(data.animations[a], 0, len << 1);
            }
            in.close();
            System.out.println(path + "   ok");
            return data;
        } catch (Exception e) {
            System.out.println("no " + path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True from the drawCurtain call that clamps the bars at 102, where they meet, until the next
     * call starts moving them back.
     */
    public final boolean isCurtainClosed() {
        return curtainSpeed < 0 & curtainHeight == 102;
    }

    /**
     * Starts the close-and-reopen sequence from whatever height and speed are current.
     */
    public final void startCurtain(int param) {
        curtainState = 1;
    }

    /**
     * Returns the curtain to idle with no bars.
     */
    public final void resetCurtain() {
        curtainHeight = 0;
        curtainState = 0;
        curtainSpeed = 6;
    }

    /**
     * True while the bars have height and a non-zero speed, so false when idle or held half-way in
     * state 2.
     */
    public final boolean isCurtainMoving() {
        return curtainSpeed != 0 & curtainHeight != 0;
    }

    // Black bars sliding in from the top and bottom edges.
    public final void drawCurtain(Graphics g) {
        // The height moves before the state checks, so each call advances the bars by
        // curtainSpeed.
        if (curtainState != 0) curtainHeight += curtainSpeed;
        switch (curtainState) {
            case 0:
                curtainHeight = 0;
                curtainState = 0;
                curtainSpeed = 6;
                break;
            // From 0 at speed 6, the height reaches 102 on the 17th call and passes it on the
            // 18th, which clamps it to 102 and reverses. The bars then shrink by 6 per call until
            // the height drops below 0 and the state returns to 0, which resets the fields on the
            // next call.
            case 1:
                if (curtainHeight > 102 & curtainSpeed > 0) {
                    curtainHeight = 102;
                    curtainSpeed = -6;
                } else if (curtainHeight < 0 & curtainSpeed < 0) curtainState = 0;
                break;
            // State 2 stops the bars once they reach 51 and holds them; state 3 sends them back at
            // -6 per call and ends at -6 or below.
            case 2:
            case 3:
                if (curtainHeight >= 51 & curtainSpeed > 0 & curtainState == 2) {
                    curtainSpeed = 0;
                } else if (curtainHeight != 0 & curtainState == 3) {
                    curtainSpeed = -6;
                }
                if (curtainHeight <= -6 & curtainSpeed < 0) curtainState = 0;
                break;
        }
        int bk = g.getColor();
        GameCanvas.graphics.setColor(0);
        // On the final frame the height is negative, so fillRect draws nothing; the bottom bar
        // starts at 204 minus the height.
        g.fillRect(0, 0, 176, curtainHeight);
        g.fillRect(0, 204 - curtainHeight, 176, curtainHeight);
        GameCanvas.graphics.setColor(bk);
    }

    public final void resetTimer() {
        elapsed = 0;
    }

    public static void printError(Exception e) {
        e.printStackTrace();
    }

    /**
     * A second call does nothing while a loop thread is recorded.
     */
    public final void start() {
        if (thread != null) return;
        runState = 1;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing thread lets a later start create a new loop thread.
     */
    public final void stop() {
        runState = 0;
        thread = null;
    }

    /**
     * The Dialog receives this canvas and the id in two argument positions; the new object isn't
     * kept here.
     */
    public final void openDialog(int id) {
        new Dialog(this, id, id, true);
    }

    public static void logMessage(String msg) {
    }

    /**
     * Picks the MIME type from the extension in lower or upper case; other extensions leave it
     * null. The previous player is closed first, so only one sound is held at a time. The new
     * player is realised, set to volume 99 of 100 and left unstarted for resumeMusic. Any failure
     * is ignored.
     */
    public final void playSound(String soundName) {
        try {
            InputStream raw = super.getClass().getResourceAsStream("/" + soundName);
            String mime = null;
            if (soundName.endsWith("mid") | soundName.endsWith("MID")) mime = "audio/midi";
            else if (soundName.endsWith("wav") | soundName.endsWith("WAV")) mime = "audio/x-wav";
            else if (soundName.endsWith("mp3") | soundName.endsWith("MP3")) mime = "audio/mpeg";
            if (player != null) player.close();
            player = Manager.createPlayer(raw, mime);
            player.realize();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(99);
            player.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Starts only in music mode 1 with a realised or prefetched player; a null player ends in the
     * catch and returns false.
     */
    public final boolean resumeMusic(int force) {
        try {
            // In music mode 1, playback loops without end (-1).
            if (musicMode == 1 & (player.getState() == Player.PREFETCHED | player.getState() == Player.REALIZED)) {
                player.setLoopCount(-1);
                player.start();
                return true;
            } else return false;
        } catch (Exception e) {
            System.out.println("H_class e Error");
            return false;
        }
    }

    /**
     * Returns true only when it stopped a player that was playing.
     */
    public static boolean stopMusic() {
        try {
            // deallocate drops the player back to REALIZED, which resumeMusic still accepts.
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
                player.deallocate();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * hasRecords(1) needs more than one record, so stores holding fewer than two return null
     * before reading. The record is decoded as big-endian ints, four bytes each, the layout
     * writeInt produces: bytes 0, 0, 1, 44 give 300. Trailing bytes short of four are ignored.
     */
    public final int[] loadScores(int slot) {
        RecordStore store = null;
        try {
            if (!hasRecords(1)) return null;
            statusText = statusMessages[3];
            store = RecordStore.openRecordStore("rs_name", false);
            byte[] bytes = store.getRecord(2);
            int[] scores = new int[bytes.length / 4];
            for (int i = 0; i < scores.length; ++i) {
                int idx = i << 2;
                scores[i] = (bytes[idx] & 255) << 24 | (bytes[idx + 1] & 255) << 16 | (bytes[idx + 2] & 255) << 8 | bytes[idx + 3] & 255;
            }
            store.closeRecordStore();
            statusText = statusMessages[4];
            return scores;
        } catch (Exception e) {
            statusText = statusMessages[5];
            closeStore(store);
            e.printStackTrace();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The store is created if absent. With more than one record, record 2 is overwritten;
     * otherwise the scores are added as a new record. A null array opens and closes the store
     * without writing, leaving the status at the saving text. On error, the status becomes the
     * save-failed text.
     */
    public final void saveScores(int[] scores, boolean full) {
        try {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buf);
            RecordStore store = RecordStore.openRecordStore("rs_name", true);
            statusText = statusMessages[0];
            if (scores == null) {
                out.close();
                store.closeRecordStore();
                return;
            }
            for (int i = 0; i < scores.length; ++i) out.writeInt(scores[i]);
            byte[] bytes = buf.toByteArray();
            if (store.getNumRecords() > 1) store.setRecord(2, bytes, 0, bytes.length);
            else {
                // Record 1 holds the music setting; create it first if the store is empty.
                if (store.getNumRecords() <= 0) {
                    byte[] settings = intToBytes(musicMode);
                    store.addRecord(settings, 0, settings.length);
                }
                store.addRecord(bytes, 0, bytes.length);
            }
            out.close();
            store.closeRecordStore();
            statusText = statusMessages[1];
        } catch (Exception e) {
            statusText = statusMessages[2];
            e.printStackTrace();
        }
    }

    /**
     * True when the store holds more than min records. A missing store makes openRecordStore
     * throw, which returns false, and the finally block closes any store that did open.
     */
    public static boolean hasRecords(int min) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rs_name", false);
            if (store.getNumRecords() > min) return true;
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Accepts null and ignores close errors, so catch blocks can call it whatever state the store
     * is in.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final MenuState newScene() {
        return new MenuState();
    }

    /**
     * The guard stops a second hide from overwriting savedState with 8. state is written directly,
     * so previousState and lastState keep their values.
     */
    public void hideNotify() {
        if (state == 8) return;
        savedState = state;
        if (player != null) stopMusic();
        state = 8;
    }

    public void showNotify() {
    }

    /**
     * Detects a double press: the first press stores the key and restarts the window, and the same
     * key again, with none confirmed, moves it to lastKey. Pressing 5 then 5 sets lastKey to 5.
     * Pressing 5 then 6 leaves 5 pending and drops the 6. After a confirmation, the next press
     * becomes pending, and the press after it calls resetKeys unless the pending key equals
     * lastKey.
     */
    public final void handleKeyPress(int key) {
        if (pendingKey == 0) {
            pendingKey = key;
            animTick = 0;
        } else if (lastKey == 0 & pendingKey == key) {
            pendingKey = 0;
            lastKey = key;
        } else if (lastKey != 0 & pendingKey != 0 & pendingKey != lastKey) resetKeys();
    }

    public final void resetKeys() {
        pendingKey = 0;
        animTick = 0;
        lastKey = 0;
    }

    /**
     * Reads the scores, then the names, from record 1 of "RLS", in the order saveRanking writes
     * them. A missing record or short data is ignored, and the arrays keep what they held, the
     * defaults at first.
     */
    public final void loadRanking() {
        newRankIndex = -1;
        newHighScore = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("RLS", true);
            byte[] bytes = store.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(bin);
            for (int i = 0; i < highScores.length; ++i) highScores[i] = in.readInt();
            for (int i = 0; i < highScoreNames.length; ++i) highScoreNames[i] = in.readUTF();
        } catch (Exception e) {
        }
        closeStore(store);
        // Finds the first entry that score beats; an equal score doesn't displace an entry.
        for (int i = 0; i < highScores.length; ++i) {
            if (score > highScores[i]) {
                newHighScore = true;
                newRankIndex = i;
                break;
            }
        }
        if (newHighScore) {
            nameCursor = 0;
            // Shifts the entries below the new rank down one and drops the last. Scores {5000,
            // 4000, 3000, 2000, 1000} with score 3500 give rank 2 and {5000, 4000, 3500, 3000,
            // 2000}. The name at that rank is the old last name until a new one is written.
            for (int i = highScores.length - 1; i > newRankIndex; --i) {
                int tmp = highScores[i];
                highScores[i] = highScores[i - 1];
                highScores[i - 1] = tmp;
                String tmpStr = highScoreNames[i];
                highScoreNames[i] = highScoreNames[i - 1];
                highScoreNames[i - 1] = tmpStr;
            }
            highScores[newRankIndex] = score;
        }
        // Moves to state 22 whether or not a new score was placed.
        setState(22);
    }

    /**
     * Writes the scores, then the names, the order loadRanking reads, to record 1, adding the
     * record when the store is empty. Errors are ignored.
     */
    public static void saveRanking() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            for (int i = 0; i < highScores.length; ++i) out.writeInt(highScores[i]);
            for (int i = 0; i < highScoreNames.length; ++i) out.writeUTF(highScoreNames[i]);
            if (store.getNumRecords() > 0) store.setRecord(1, buf.toByteArray(), 0, buf.toByteArray().length);
            else store.addRecord(buf.toByteArray(), 0, buf.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Big-endian: 258 gives {0, 0, 1, 2}, the byte order DataOutputStream.writeInt uses.
     */
    private static byte[] intToBytes(int val) {
        byte[] out = new byte[4];
        for (int i = out.length - 1; i >= 0; --i) {
            out[i] = (byte) (val & 255);
            val >>= 8;
        }
        return out;
    }

    static {
        // The font and the measurements below are set once when the class loads, before any
        // instance exists.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Measures one CJK character, falling back to 16 pixels when the font reports a width of
        // 0.
        cjkCharWidth = GameCanvas.font.charWidth('\u4e2d') > 0 ? GameCanvas.font.charWidth('\u4e2d') : 16;
        fontHeight = (GameCanvas.font.getHeight() <= 0 ? GameCanvas.cjkCharWidth + 2 : GameCanvas.font.getHeight());
        lineSpacing = GameCanvas.fontHeight;
        palette = new int[]{30121, 8310516, 41193, 30121, 16777215, 12512255};
        // Loaded with the class. If the file is missing, loadImage returns null, and paint's
        // loaded-screen branches throw on each frame, which paint catches and prints.
        loadingImage = loadImage("load.png");
        statusMessages = new String[]{"saving", "Saved", "Save failed", "reading", "Success", "Data Error"};
        // Five default entries, highest first, all named "ABC"; nameChars starts a new
        // three-letter name at 'A'.
        highScores = new int[]{5000, 4000, 3000, 2000, 1000};
        highScoreNames = new String[]{"ABC", "ABC", "ABC", "ABC", "ABC"};
        nameChars = new char[]{'A', 'A', 'A'};
    }
}
