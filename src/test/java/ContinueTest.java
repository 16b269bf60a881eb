import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leaving the game during a race and continuing it at the next start; a JVM of its own. */
public class ContinueTest {

    @Test
    public void leftRaceIsSavedAndContinueBringsItBack() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        Harness.call(h.midlet, "startRace", (byte) 0, (byte) 0, (byte) 0, 0, (byte) 2, (byte) 0, false, true, false, (byte) 0);
        h.waitForRaceStart();
        h.tick(300);
        Object player = Harness.get(h.race(), "player");
        Object rival = ((Object[]) Harness.get(h.race(), "cars"))[1];
        String saved = RaceTest.describe(player) + RaceTest.describe(rival);
        int frames = Harness.num(h.race(), "frameCount");
        // Kept as destroyApp keeps it; a MIDlet destroyed in this JVM leaves MicroEmulator unable
        // to load the next one's images, so the real exit comes last.
        Harness.store("2", (byte[]) Harness.call(h.race(), "serialize"));

        Harness next = Harness.launch(false);
        next.toMainMenu();
        assertEquals("Continue", ((String[]) Harness.get(next.board(), "items"))[0]);
        next.press(Harness.CONFIRM);
        // Held still while it is compared: its timer's first tick would come 150 ms after the start.
        Harness.call(next.race(), "stopTimer");
        Harness.waitFor("the race back", () -> next.raceState() == 2, 10000);
        Object back = Harness.get(next.race(), "player");
        Object rivalBack = ((Object[]) Harness.get(next.race(), "cars"))[1];
        assertEquals(saved, RaceTest.describe(back) + RaceTest.describe(rivalBack));
        assertEquals(frames, Harness.num(next.race(), "frameCount"));
        assertEquals("a race is continued once", 0, Harness.records("2"));
        assertTrue(Harness.num(next.race(), "opponentCount") == 2);
        next.tick(5);
        Harness.call(next.midlet, "exitGame");
        assertEquals("leaving during a race saves it", 1, Harness.records("2"));
    }
}
