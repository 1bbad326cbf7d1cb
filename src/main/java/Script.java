/*
 * Parses the grid resource once into a table keyed by grid name, which loadGrid then looks up. A
 * later grid with the same name replaces the earlier one.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * The stage grids, read from one resource. Its layout: an unsigned short grid count, then for each
 * grid its name (UTF), an unsigned short row count, an unsigned short column count and one byte a
 * tile, row by row. A tile is a 1-based tileset cell.
 */
public class Script {
    private final Hashtable grids = new Hashtable();

    /**
     * Reads every grid of the resource at path. Any exception returns null.
     */
    public static Script load(String path) {
        try {
            Script script = new Script();
            DataInputStream in = new DataInputStream(script.getClass().getResourceAsStream("/" + path));
            for (int n = in.readUnsignedShort(); n > 0; --n) {
                String name = in.readUTF();
                // Java evaluates the array dimensions left to right, so the row count is read
                // before the column count.
                byte[][] grid = new byte[in.readUnsignedShort()][in.readUnsignedShort()];
                // readFully fills each row exactly or throws at a short resource, and load turns
                // that into null.
                for (int r = 0; r < grid.length; ++r) in.readFully(grid[r]);
                script.grids.put(name, grid);
            }
            in.close();
            return script;
        } catch (Exception e) {
            System.out.println("no " + path);
            e.printStackTrace();
            return null;
        }
    }

    // The grid stored under name, as rows of tiles, or null when there is none.
    public byte[][] loadGrid(String name) {
        return (byte[][]) grids.get(name);
    }
}
