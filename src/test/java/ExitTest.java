import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Leaving the game from the menu, in a JVM of its own: the exit ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAfterConfirmationSavesTheSoundSetting() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        Harness.call(h.midlet, "setSoundEnabled", false);
        h.press(Harness.BACK);
        h.waitForMenu(29, 1000);
        h.press(Harness.FIRE);
        assertEquals("only the confirm key exits", 29, h.menu());
        h.press(Harness.CONFIRM);
        assertEquals(null, Harness.get(h.midlet, "board"));
        Harness next = Harness.launch(false);
        assertFalse((Boolean) Harness.call(next.midlet, "isSoundEnabled"));
    }
}
