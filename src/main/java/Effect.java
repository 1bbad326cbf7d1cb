/*
 * Keeps an image, a map position and a drift code; draw subtracts the camera, so the image moves
 * against the camera, anchored top-left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image at a map position, such as the drifting formations of stages 3 and 7.
 */
public class Effect {
    public int x;
    public int y;
    // The drift that drawMap applies: 0 stays, 1 drifts left, above 1 drifts right.
    public int dir;
    protected Image image;

    public void init(Image image, int type, int x, int y) {
        this.image = image;
        // The type given to init is kept as the drift code.
        this.dir = type;
        this.x = x;
        this.y = y;
    }

    // Draws the image at its map position less the camera.
    public void draw(Graphics g, int cameraX, int cameraY) {
        g.drawImage(image, x - cameraX, y - cameraY, 20);
    }
}
