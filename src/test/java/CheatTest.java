import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** With MIDlet-Cheat: ON in the descriptor every car and track is open; a JVM of its own. */
public class CheatTest {

    @Test
    public void cheatOpensEveryCarAndTrack() throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8") + "MIDlet-Cheat: ON\n";
        Files.write(Paths.get("target/cheat.jad"), jad.getBytes("UTF-8"));
        Harness h = Harness.launch(true, "target/cheat.jad");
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
        assertEquals(3, Harness.num(h.board(), "mapLevels"));
    }
}
