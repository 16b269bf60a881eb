/*
 * Boots the emulator once with a copy of the game's descriptor that carries the cheat line, then
 * checks through the menus and through a stored career that cars and tracks past the first can be
 * taken. Both tests start through launch, but Harness hands the descriptor to MicroEmulator only
 * while no MIDlet class is known yet, so only the JVM's first launch reads it.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** With MIDlet-Cheat: ON in the descriptor every car and track is open; a JVM of its own. */
public class CheatTest {

    /** Starts a game under the cheat descriptor. */
    private static Harness launch(boolean fresh) throws Exception {
        // The cheat line goes after the whole descriptor text, and the copy is written under
        // target, so game.jad itself is not changed.
        String jad = new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8") + "MIDlet-Cheat: ON\n";
        Files.write(Paths.get("target/cheat.jad"), jad.getBytes("UTF-8"));
        return Harness.launch(fresh, "target/cheat.jad");
    }

    @Test
    public void cheatOpensEveryCarAndTrack() throws Exception {
        Harness h = launch(true);
        h.toMainMenu();
        h.press(Harness.CONFIRM);
        h.press(Harness.CONFIRM);
        h.press(Harness.CONFIRM);
        h.waitForMenu(6, 1000);
        h.press(Harness.LEFT);
        Harness.waitFor("the car card slide", () -> Harness.num(h.board(), "animStep") == 0, 8000);
        h.press(Harness.CONFIRM);
        h.waitForMenu(7, 1000);
        h.press(Harness.LEFT);
        h.press(Harness.CONFIRM);
        h.waitForMenu(8, 1000);
        assertEquals(3, Harness.num(h.board(), "selectedItem"));
        assertEquals(3, Harness.num(h.board(), "mapIndex"));
    }

    @Test
    public void aCareerSavedWithOneCarGainsTheSecondUnderTheCheat() throws Exception {
        launch(true);
        // The first launch only empties the stores; the career stored here, at event 2 with one
        // car slot of value 0, is read by the second launch.
        Harness.store("1", Harness.career(100, 16, 2, 0, 0, 0));
        Harness h = launch(false);
        h.toMainMenu();
        // A win of event 2, which opens the second car.
        Harness.call(h.midlet, "endRace", 0, 0, false, true, (byte) 2, false, 0);
        h.waitForMenu(14, 2000);
        h.press(Harness.CONFIRM);
        h.waitForMenu(18, 1000);
        h.press(Harness.CONFIRM);
        h.waitForMenu(10, 1000);
        assertEquals(9360, Harness.call(h.player(), "getSlotValue", 1));
        assertEquals("the cheat's fourth car stays", 0, Harness.call(h.player(), "getSlotValue", 3));
    }
}
