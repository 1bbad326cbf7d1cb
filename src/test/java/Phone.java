/*
 * Keeps one emulator session for all tests in a JVM: start boots it once, and every later call
 * only clears the stores. Every action goes through serially, which queues the work on the event
 * thread and then a marker that wakes the test thread, so a test resumes only after the work has
 * run. It then polls loading, so a Dialog queued by that work has also finished. Frames call
 * processInput only while loading is set, and paint on the 176 by 204 offscreen image.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless device, lets its loop run a moment, then stops the
 * loop and drives the GameScreen by hand on the event thread, as the phone does: keys through
 * keyPressed and keyReleased, frames through the loop's processInput and paint on an offscreen
 * image. Each step waits for any screen change it started to load.
 */
public final class Phone {
    /**
     * Raw key codes: the soft keys and fire are negative device codes, while STAR, POUND and ZERO
     * are the characters '*', '#' and '0'.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, STAR = 42, POUND = 35, ZERO = 48;
    public static GameScreen screen;
    // The state that the running loop had reached when it was stopped.
    public static int startState;
    // The offscreen screen that frames are painted on.
    public static Image image;
    private static Graphics g;

    public static GameScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
            // Waits up to 5 seconds, 500 times 10 ms, for GameMidlet to make its GameScreen
            // current.
            for (int i = 0; i < 500 && !(current() instanceof GameScreen); ++i) Thread.sleep(10);
            screen = (GameScreen) current();
            // The 400 ms let the loop reach its first screen; the 100 ms after stop let it halt
            // before the state is read.
            Thread.sleep(400);
            screen.stop();
            Thread.sleep(100);
            startState = state();
            image = Image.createImage(176, 204);
            g = image.getGraphics();
        }
        // Runs on every call, so each test starts with no save and no ranking.
        clearStores();
        return screen;
    }

    // Deletes the save and the ranking table, closing what the game left open first.
    private static void clearStores() {
        String[] names = {"rs_name", "RLS"};
        for (int i = 0; i < names.length; ++i) {
            try {
                RecordStore store = RecordStore.openRecordStore(names[i], false);
                while (true) store.closeRecordStore();
            } catch (Exception e) {
                // closed, or none yet
            }
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
                // none yet
            }
        }
    }

    public static Object current() {
        // The displayable of whichever MIDlet the emulator runs now.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // Opens a state as the game does.
    public static void open(final int state) throws Exception {
        serially(new Runnable() {
            public void run() {
                screen.openDialog(state);
            }
        });
    }

    // Opens stage n in play, past its mission banner, and gives its hero.
    public static Actor stage(int n) throws Exception {
        // stage is a byte field. Opening 7 shows the mission banner, and up to 40 frames play it
        // until play resumes.
        screen.stage = (byte) n;
        open(7);
        frames(1);
        framesUntil(7, 40);
        return (Actor) get("hero");
    }

    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            serially(new Runnable() {
                public void run() {
                    // Skipped while a screen change is in progress, as the loop does.
                    if (screen.loading) screen.processInput();
                    screen.paint(g);
                }
            });
        }
    }

    // Runs frames until the state is s, at most n of them.
    public static void framesUntil(int s, int n) throws Exception {
        // Stops as soon as the state matches, so n is only a bound.
        for (int i = 0; i < n && state() != s; ++i) frames(1);
    }

    public static void key(final int code) throws Exception {
        serially(new Runnable() {
            public void run() {
                screen.keyPressed(code);
                // Press and release happen in one event, so the key is not down on the next frame.
                screen.keyReleased(code);
            }
        });
    }

    // Presses a key and keeps it down.
    public static void hold(final int code) throws Exception {
        serially(new Runnable() {
            public void run() {
                // Without a release, later frames still see the key down.
                screen.keyPressed(code);
            }
        });
    }

    // Picks a title or menu entry with the arrows, then confirms it with fire.
    public static void choose(int entry) throws Exception {
        // At most 7 steps, the size of the title menu, so an entry that cannot be reached cannot
        // loop forever.
        for (int i = 0; i < 7 && screen.scene.cursor != entry; ++i) key(game(Canvas.DOWN));
        key(FIRE);
    }

    public static int game(int action) {
        // The device's key code for a game action, in the form keyPressed expects.
        return screen.getKeyCode(action);
    }

    public static int state() {
        return GameCanvas.getState();
    }

    public static Object get(String name) throws Exception {
        // Reads a private field by reflection. getDeclaredField only finds fields declared in
        // GameScreen itself.
        return field(name).get(screen);
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Runs r on the event thread and waits for it, then for a screen change it started.
    private static void serially(Runnable r) throws Exception {
        // done's lock is held before queuing, so the marker's notify cannot run before wait has
        // started.
        final Object done = new Object();
        Display display = Display.getDisplay(screen.midlet);
        synchronized (done) {
            display.callSerially(r);
            // callSerially runs in order, so the marker runs after r.
            display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // At most 3 s, so a stuck event thread does not hang the test.
            done.wait(3000);
        }
        // Then up to 10 s, 2000 times 5 ms, for loading to come back after a Dialog queued by r.
        for (int i = 0; i < 2000 && !screen.loading; ++i) Thread.sleep(5);
    }
}
