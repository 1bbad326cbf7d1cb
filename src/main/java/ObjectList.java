/*
 * Wraps a Vector and copies its length into size after every change that can alter it, so loops
 * read size as a plain field. set replaces an element and leaves size as it is.
 */
import java.util.Vector;

/**
 * A list of objects whose size is a public field, read by the loops that walk it.
 */
public final class ObjectList {
    public int size;
    private final Vector items = new Vector();

    public void add(Object o) {
        items.addElement(o);
        size = items.size();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public void set(Object o, int index) {
        items.setElementAt(o, index);
    }

    /**
     * Makes slots 0..n-1 valid, empty ones holding null, so that set can place an object at any of
     * them.
     */
    public void allocate(int n) {
        // Never shrinks: with 5 items, allocate(3) does nothing, while allocate(8) adds the null
        // slots 5..7.
        if (n > size) {
            items.setSize(n);
            size = n;
        }
    }

    public void remove(Object o) {
        items.removeElement(o);
        size = items.size();
    }

    public void removeAt(int index) {
        items.removeElementAt(index);
        size = items.size();
    }

    public void clear() {
        items.removeAllElements();
        size = 0;
    }
}
