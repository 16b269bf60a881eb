import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: runs the real GameMidlet inside headless MicroEmulator, whose MIDlet class loader
 * serves the game's resources as on the phone, and presses its keys through GameCanvas. The game's
 * classes live in that loader, so the tests reach them by name.
 */
final class Harness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -21, CONFIRM = -22;

    private static Class<?> midletClass;
    private static Harness last;

    final MIDlet midlet;
    final Canvas canvas;

    private Harness(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = (Canvas) get(midlet, "canvas");
        waitFor("the canvas on screen", () -> Display.getDisplay(midlet).getCurrent() == canvas && canvas.isShown(), 5000);
    }

    /** Starts a new GameMidlet; with fresh set, every record store is emptied first. */
    static synchronized Harness launch(boolean fresh) throws Exception {
        if (midletClass == null) {
            org.microemu.app.Headless.main(new String[] {"--device", "handset/device.xml", "--propertiesjad", "game.jad",
                    "GameMidlet"});
            waitFor("the first MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != null, 10000);
            midletClass = org.microemu.MIDletBridge.getCurrentMIDlet().getClass();
        }
        if (fresh) {
            for (int i = 0; i < 4; i++) {
                try {
                    RecordStore.deleteRecordStore(Integer.toString(i));
                } catch (Exception e) {
                }
            }
        }
        if (last != null) {
            // The previous game's timers stop, as when its screens are hidden.
            call(last.board(), "hide");
            call(last.race(), "hide");
        }
        last = new Harness((MIDlet) midletClass.getDeclaredConstructor().newInstance());
        return last;
    }

    /** A game class as the MIDlet class loader holds it. */
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midletClass.getClassLoader());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A key pressed and released as a player would. */
    void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
        call(canvas, "keyReleased", key);
        Thread.sleep(30);
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    Object board() throws Exception {
        return get(midlet, "board");
    }

    Object race() throws Exception {
        return get(midlet, "logic");
    }

    int menu() throws Exception {
        return num(board(), "screen");
    }

    int raceState() throws Exception {
        return num(race(), "state");
    }

    void waitForMenu(int screen, long ms) throws Exception {
        waitFor("menu screen " + screen, () -> menu() == screen, ms);
    }

    void waitForRace(int state, long ms) throws Exception {
        waitFor("race state " + state, () -> raceState() == state, ms);
    }

    /** Picks the language and waits through the splash screens for the main menu. */
    void toMainMenu() throws Exception {
        waitForMenu(31, 3000);
        press(CONFIRM);
        waitForMenu(3, 15000);
        waitFor("the menu pane open", () -> num(board(), "stripHeight") == 96, 3000);
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = field(owner.getClass(), name);
        return f.get(owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the first method of that name that takes that many arguments. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
