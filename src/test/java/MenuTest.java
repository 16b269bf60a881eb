import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu's jobs, run in MicroEmulator through GameMidlet and GameCanvas. */
public class MenuTest {

    @Test
    public void startGoesFromLanguagePickerThroughSplashesToMainMenu() throws Exception {
        Harness h = Harness.launch(true);
        h.waitForMenu(31, 3000);
        h.press(Harness.DOWN, 2);
        assertEquals(2, Harness.num(h.board(), "cursor"));
        h.press(Harness.CONFIRM);
        // The third language row is the locale at index 2 of the order.
        assertEquals(4, Harness.call(h.midlet, "getLevel"));
        h.waitForMenu(1, 1000);
        h.waitForMenu(0, 5000);
        h.waitForMenu(2, 5000);
        h.waitForMenu(3, 5000);
        String[] items = (String[]) Harness.get(h.board(), "items");
        assertEquals("New game", items[0]);
        assertTrue(items.length == 5);
    }
}
