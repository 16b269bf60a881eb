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
    static Harness launch(boolean fresh) throws Exception {
        return launch(fresh, "game.jad");
    }

    /** The same, the first time in this JVM with the given descriptor. */
    static synchronized Harness launch(boolean fresh, String jad) throws Exception {
        if (midletClass == null) {
            org.microemu.app.Headless.main(new String[] {"--device", "handset/device.xml", "--propertiesjad", jad,
                    "GameMidlet"});
            waitFor("the first MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != null, 10000);
            MIDlet first = org.microemu.MIDletBridge.getCurrentMIDlet();
            midletClass = first.getClass();
            last = new Harness(first);
        }
        if (fresh) {
            for (int i = 0; i < 4; i++) {
                try {
                    RecordStore.deleteRecordStore(Integer.toString(i));
                } catch (Exception e) {
                }
            }
        }
        if (last != null && last.board() != null) {
            // The previous game's timers stop, as when its screens are hidden.
            call(last.board(), "hide");
            call(last.race(), "hide");
        }
        last = new Harness((MIDlet) midletClass.getDeclaredConstructor().newInstance());
        return last;
    }

    /** Starts a game whose records hold the saved career, at its main menu. */
    static Harness launchWithCareer(byte[] career) throws Exception {
        launch(true);
        store("1", career);
        Harness h = launch(false);
        h.toMainMenu();
        return h;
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

    /** A key pressed and released as a player would, then the frame the phone paints. */
    void press(int key) throws Exception {
        call(canvas, "keyPressed", key);
        call(canvas, "keyReleased", key);
        frame();
        Thread.sleep(30);
    }

    /** Paints one frame of the canvas, as the phone's screen does; headless MicroEmulator paints none. */
    javax.microedition.lcdui.Image frame() throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        call(canvas, "paint", image.getGraphics());
        return image;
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
        return get(midlet, "race");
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

    /** Waits for the race to be loaded and counting down or racing. */
    void waitForRaceStart() throws Exception {
        try {
            waitFor("the race", () -> raceState() >= 1, 10000);
        } catch (AssertionError e) {
            throw new AssertionError("race not started: state " + raceState() + ", loaded " + get(race(), "loadProgress")
                    + "%, menu " + menu() + ", shown " + Display.getDisplay(midlet).getCurrent());
        }
    }

    /** Picks the language and waits through the splash screens for the main menu. */
    void toMainMenu() throws Exception {
        waitForMenu(31, 3000);
        frame();
        press(CONFIRM);
        waitForMenu(3, 15000);
        waitFor("the menu pane open", () -> num(board(), "stripHeight") == 96, 3000);
    }

    Object player() throws Exception {
        return get(board(), "player");
    }

    /** Runs the race's own tick n times from the test thread, with its timer stopped. */
    void tick(int n) throws Exception {
        call(race(), "stopTimer");
        for (int i = 0; i < n; i++) {
            call(race(), "tick");
        }
    }

    /** Ticks the race until it reaches the state, at most n ticks. */
    void tickUntil(int state, int n) throws Exception {
        for (int i = 0; i < n && raceState() != state; i++) {
            tick(1);
        }
        if (raceState() != state) {
            throw new AssertionError("race state " + raceState() + " after " + n + " ticks, not " + state);
        }
    }

    /** Replaces the one record of a store, as the game keeps them. */
    static void store(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    static int records(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    /** A saved career: coins, progress, event id, event flags, selected car and the cars' values. */
    static byte[] career(int coins, int progress, int event, int flags, int car, int... cars) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(coins);
        out.writeShort(progress);
        out.writeByte(event);
        out.writeInt(flags);
        out.writeByte(car);
        out.writeByte(cars.length);
        for (int value : cars) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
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
