/*
 * Keeps one sprite's animation state and draws it through its FrameData. play or setFrame choose
 * what to show, and each draw call paints the current frame and then counts one tick toward the
 * next (frame, ticks) entry, until arrived is set. drawPortrait cuts each part's module rectangle
 * from the sheet; when flip is set it mirrors the part's offset and toggles its transform. The
 * static counters are shared by every actor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite on the map: a still frame or a playing animation from its FrameData, drawn from its
 * sheet at x, y.
 */
public class Actor extends Effect {
    // The hero's energy, 0..140.
    public static int energy;
    // Actors alive in each group, which the spawn limits in updateMission read.
    public static int groupACount;
    public static int groupBCount;

    public int type;
    public byte action;
    public byte direction;
    public byte phase;
    // 4 unless createActor gives the type its own.
    public byte speed = 4;
    public byte vel;
    public byte dx;
    public byte dy;
    // Set once the playing animation has run through.
    public boolean arrived;
    // Cleared once a contact has been handled.
    public boolean triggered = true;
    public boolean hidden;
    public String speech;
    private final FrameData data;
    private int frame;
    /**
     * -1 means a still frame, which draw never advances.
     */
    private int anim = -1;
    /**
     * Index of the current (frame, ticks) pair; entryTicks counts the draws spent on it.
     */
    private int entry;
    private int entryTicks;

    public Actor(Image image, FrameData data) {
        this.image = image;
        this.data = data;
    }

    // Group A: the obstacles 3 and 4 and the pickups 6 and 7 of stages 1 and 5.
    public static boolean isGroupA(int type) {
        return type == 3 || type == 4 || type == 6 || type == 7;
    }

    // Group B: the pickups 18 and 19 of stages 3 and 7.
    public static boolean isGroupB(int type) {
        return type == 18 || type == 19;
    }

    // Shows still frame f.
    public void setFrame(int f) {
        anim = -1;
        frame = f;
    }

    /**
     * Plays animation a from its first entry. Playing the same animation again goes on where it is
     * unless restart is set.
     */
    public void play(int a, boolean restart) {
        if (a == anim && !restart) return;
        anim = a;
        entry = 0;
        entryTicks = 0;
        arrived = false;
        // The first frame shows at once, so the very next draw already paints it.
        frame = data.animations[a][0];
    }

    /**
     * The speech bubble's pick: plays animation a from the start. Its caller passes -1 for f: the
     * last frame stays once the animation has run through.
     */
    public void selectFrame(int a, int f) {
        play(a, true);
    }

    // Draws the current frame at the map position less the camera unless hidden, then advances
    // the animation.
    public void draw(Graphics g, boolean flip, int cameraX, int cameraY) {
        if (!hidden) drawPortrait(g, x - cameraX, y - cameraY, flip);
        if (anim < 0 || arrived) return;
        byte[] entries = data.animations[anim];
        // Entry e's tick count sits at byte 2e+1, and entryTicks starts at 0. With a count of 3,
        // the first and second draws return here and the third moves to the next entry.
        if (++entryTicks < entries[(entry << 1) + 1]) return;
        entryTicks = 0;
        // Past the last entry the final frame stays, and arrived stops any further ticking until
        // play restarts.
        if (++entry < data.animationLengths[anim]) frame = entries[entry << 1];
        else arrived = true;
    }

    // Draws the current frame at a screen position. Each part's 4th byte is its Sprite transform.
    public void drawPortrait(Graphics g, int px, int py, boolean flip) {
        byte[] parts = data.frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            // The module index is read unsigned and times 4 to reach its x, y, width and height in
            // modules.
            int m = (parts[i] & 255) << 2;
            int w = data.modules[m + 2];
            // Flipped, the part mirrors about px: an offset of 5 with width 10 lands at -15, so it
            // covers -15..-5 instead of 5..15.
            int ox = flip ? -parts[i + 1] - w : parts[i + 1];
            // XOR 2 toggles the mirror bit, so a part that is already mirrored is drawn unmirrored
            // when flipped. Anchor 20 is top-left.
            g.drawRegion(image, data.modules[m], data.modules[m + 1], w, data.modules[m + 3],
                    flip ? parts[i + 3] ^ 2 : parts[i + 3], px + ox, py + parts[i + 2], 20);
        }
    }
}
