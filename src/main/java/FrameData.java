/**
 * One sprite's frame data as GameCanvas.loadData reads it.
 */
public class FrameData {
    // 4 values a module: x, y, width and height of a rectangle in the sprite sheet.
    public short[] modules;
    // 4 bytes a part: module index, x offset, y offset (signed, from the sprite's position), and
    // the part's Sprite transform (0 as it is, 2 mirrored).
    public byte[][] frames;
    public byte[][] collisionBoxes;
    public byte[][] hitBoxes;
    /**
     * Entries per animation. Actor.draw sets arrived once the entry index reaches this count, so a
     * row of animations needs at least twice as many bytes.
     */
    public byte[] animationLengths;
    // 2 bytes an entry: frame index and how many drawn frames it shows.
    public byte[][] animations;
}
