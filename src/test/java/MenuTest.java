/*
 * Drives the game's menus through key presses and direct MIDlet calls, and checks the screen
 * numbers, entries and saved state they lead to. The helpers at the top move the cursor to an
 * entry by its name and step from the main menu to the quick race's car choice or to the career.
 * Each test launches a game on emptied record stores or on a stored career. Race results come from
 * endRace calls instead of racing, and best times go through saveScore, isNewBest and loadScore,
 * which keep their one record in store 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The menu's jobs, run in MicroEmulator through GameMidlet and GameCanvas. */
public class MenuTest {

    private static String[] items(Harness h) throws Exception {
        return (String[]) Harness.get(h.board(), "items");
    }

    /** Moves the cursor to the entry and confirms it. */
    private static void choose(Harness h, String entry) throws Exception {
        String[] items = items(h);
        int row = java.util.Arrays.asList(items).indexOf(entry);
        // A missing entry fails here with the list shown, instead of indexOf's -1 turning into a
        // wrong number of presses.
        assertTrue(entry + " in " + java.util.Arrays.toString(items), row >= 0);
        // DOWN is pressed (row - cursor + length) mod length times, so the cursor only moves
        // forward and wraps: with five entries, cursor 3 and target row 1, that is (1 - 3 + 5) % 5
        // = 3 presses, 3 to 4 to 0 to 1.
        h.press(Harness.DOWN, (row - Harness.num(h.board(), "cursor") + items.length) % items.length);
        h.press(Harness.CONFIRM);
    }

    /** A new game at the car choice of a quick race of that type. */
    private static Harness toCarChoice(String type) throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        choose(h, "New game");
        choose(h, "Quick race");
        choose(h, type);
        h.waitForMenu(6, 1000);
        return h;
    }

    private static void toCareer(Harness h) throws Exception {
        choose(h, "New game");
        choose(h, "Career");
    }

    private static void waitForSlide(Harness h) throws Exception {
        // The car cards slide over several frames; the tests go on only once animStep is back at
        // 0, for at most 8 seconds.
        Harness.waitFor("the car card slide", () -> Harness.num(h.board(), "animStep") == 0, 8000);
    }

    @Test
    public void startGoesFromLanguagePickerThroughSplashesToMainMenu() throws Exception {
        Harness h = Harness.launch(true);
        h.waitForMenu(31, 3000);
        h.press(Harness.DOWN, 2);
        assertEquals(2, Harness.num(h.board(), "cursor"));
        h.press(Harness.CONFIRM);
        // The third language row is the locale at index 2 of the order.
        assertEquals(4, Harness.call(h.midlet, "getLanguage"));
        // After the pick, splash screens 1, 0 and 2 must each be seen, in that order, before the
        // main menu, screen 3.
        h.waitForMenu(1, 1000);
        h.waitForMenu(0, 5000);
        h.waitForMenu(2, 5000);
        h.waitForMenu(3, 5000);
        assertArrayEquals(new String[] {"New game", "Best times", "Options", "Help", "About"}, items(h));
    }

    @Test
    public void savedCareerComesBackAfterTheLanguageIsPicked() throws Exception {
        // The checks run after toMainMenu has picked the language, when the stored coins and
        // progress have been read back.
        Harness h = Harness.launchWithCareer(Harness.career(777, 40, 0, 1, 0, 0));
        assertEquals(777, Harness.call(h.player(), "getCoins"));
        assertEquals(40, Harness.call(h.player(), "getProgress"));
    }

    @Test
    public void quickRaceStartsWithTheChosenCarTrackOpponentsAndWeather() throws Exception {
        Harness h = toCarChoice("Circuit");
        // The second car is still locked in a fresh game, so CONFIRM leaves the screen at 6.
        h.press(Harness.RIGHT);
        waitForSlide(h);
        h.press(Harness.CONFIRM);
        assertEquals("a locked car cannot be taken", 6, h.menu());
        h.press(Harness.LEFT);
        waitForSlide(h);
        h.press(Harness.CONFIRM);
        h.waitForMenu(7, 1000);
        // RIGHT moves to the next world, locked as well; LEFT returns to the first, whose track
        // preview is then loaded.
        h.press(Harness.RIGHT);
        h.press(Harness.CONFIRM);
        assertEquals("a locked world cannot be taken", 7, h.menu());
        h.press(Harness.LEFT);
        assertNotNull("the track preview", Harness.get(h.board(), "mapImage"));
        // DOWN picks the world's second track, which the race reports as trackY 1 with trackX 0.
        h.press(Harness.DOWN);
        h.press(Harness.CONFIRM);
        h.waitForMenu(8, 1000);
        // Two RIGHT presses on screen 8 give the count that the race reports as three opponents.
        h.press(Harness.RIGHT, 2);
        h.press(Harness.CONFIRM);
        h.waitForMenu(9, 1000);
        choose(h, "Rain");
        h.waitForRaceStart();
        Object race = h.race();
        assertEquals(0, Harness.num(race, "trackX"));
        assertEquals(1, Harness.num(race, "trackY"));
        assertEquals(3, Harness.num(race, "opponentCount"));
        assertEquals(0, Harness.num(race, "playerSlot"));
        assertTrue((Boolean) Harness.get(race, "raining"));
        assertFalse((Boolean) Harness.get(race, "isTimeTrial"));
    }

    @Test
    public void sprintOffersOneOrTwoOpponentsAndItsSingleTrack() throws Exception {
        Harness h = toCarChoice("Sprint");
        h.press(Harness.CONFIRM);
        h.waitForMenu(7, 1000);
        assertArrayEquals(new String[] {"Sprint track"}, items(h));
        h.press(Harness.CONFIRM);
        h.waitForMenu(8, 1000);
        h.press(Harness.RIGHT, 2);
        // Screen 8 offers two counts here: two RIGHT presses from row 0 come back to 0, and LEFT
        // from 0 lands on row 1, raced as two opponents.
        assertEquals("two choices wrap", 0, Harness.num(h.board(), "cursor"));
        h.press(Harness.LEFT);
        h.press(Harness.CONFIRM);
        choose(h, "Dry");
        h.waitForRaceStart();
        assertEquals(2, Harness.num(h.race(), "trackY"));
        assertEquals(2, Harness.num(h.race(), "opponentCount"));
        assertTrue((Boolean) Harness.get(h.race(), "isTimeTrial"));
    }

    @Test
    public void careerWinShowsItsTextThenPaysTheReward() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        toCareer(h);
        h.waitForMenu(10, 1000);
        // A fresh career lists its one open event as Events (1); it and the next two screens are
        // confirmed to start its race.
        choose(h, "Events (1)");
        h.waitForMenu(12, 1000);
        h.press(Harness.CONFIRM);
        h.waitForMenu(13, 1000);
        h.press(Harness.CONFIRM);
        h.waitForRaceStart();
        assertEquals(3, Harness.num(h.race(), "opponentCount"));
        // The race's result panel ends the level with a win in first place.
        Harness.call(h.midlet, "endRace", 0, 0, false, true, (byte) 0, false, 0);
        h.waitForMenu(14, 2000);
        // Screen 14 shows the win text; its first word is read from the player's description
        // lines.
        assertEquals("Well", ((String[]) Harness.get(h.player(), "m_description"))[0]);
        h.press(Harness.CONFIRM);
        h.waitForMenu(18, 1000);
        h.press(Harness.CONFIRM);
        h.waitForMenu(10, 1000);
        // A fresh career holds 100 coins, so 150 means a reward of 50; progress 8 is the first
        // event's share, and m_flags goes from 0 to 1.
        assertEquals(150, Harness.call(h.player(), "getCoins"));
        assertEquals(8, Harness.call(h.player(), "getProgress"));
        assertEquals("the next event opens", "Events (1)", items(h)[1]);
        assertEquals(1, Harness.num(h.player(), "m_flags"));
    }

    @Test
    public void careerLossShowsItsTextAndPaysNothing() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        // No race is run: endRace is called straight from the main menu with the win flag false.
        Harness.call(h.midlet, "endRace", 0, 0, false, false, (byte) 0, false, 0);
        h.waitForMenu(14, 2000);
        assertEquals("You", ((String[]) Harness.get(h.player(), "m_description"))[0]);
        h.press(Harness.CONFIRM);
        // After a loss, CONFIRM goes from the text straight to the career list, screen 10, without
        // the reward screen 18 that a win passes through.
        h.waitForMenu(10, 1000);
        assertEquals(100, Harness.call(h.player(), "getCoins"));
        assertEquals(0, Harness.call(h.player(), "getProgress"));
    }

    @Test
    public void careerCompleteScreenFollowsTheRewardThatReaches100() throws Exception {
        // The twelve events' shares add up to exactly 100; the first one adds 8.
        Harness h = Harness.launchWithCareer(Harness.career(100, 92, 0, 0, 0, 0));
        Harness.call(h.midlet, "endRace", 0, 0, false, true, (byte) 0, false, 0);
        h.waitForMenu(14, 2000);
        h.press(Harness.CONFIRM);
        // The second CONFIRM hits the reward screen without waiting for it; 92 + 8 = 100 then
        // leads to screen 30 instead of the career list.
        h.press(Harness.CONFIRM);
        h.waitForMenu(30, 1000);
        assertArrayEquals(new String[] {"Career complete!", "You are the champion"}, items(h));
        h.press(Harness.CONFIRM);
        h.waitForMenu(15, 1000);
    }

    @Test
    public void tuningShopBuysWhenTheMoneyIsThereAndPaintCycles() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        toCareer(h);
        choose(h, "Garage");
        choose(h, "Tuning shop");
        h.waitForMenu(16, 1000);
        // The shop opens on an entry that the 100 starting coins cannot pay for, so nothing is
        // bought.
        h.press(Harness.CONFIRM);
        assertEquals("the engine costs 150", "Not enough money", Harness.get(h.board(), "msg"));
        // The message clears itself within 3 seconds; the next purchase is checked only after
        // that, so the old text cannot be mistaken for the new one.
        Harness.waitFor("the message to clear", () -> Harness.get(h.board(), "msg") == null, 3000);
        h.press(Harness.RIGHT);
        // The next entry costs 50: 100 - 50 leaves the 50 coins checked below, and hasFlag(0, 1)
        // reports the part as bought.
        h.press(Harness.CONFIRM);
        assertEquals("Purchased", Harness.get(h.board(), "msg"));
        assertEquals(50, Harness.call(h.player(), "getCoins"));
        assertTrue((Boolean) Harness.call(h.player(), "hasFlag", 0, 1));
        Harness.waitFor("the message to clear", () -> Harness.get(h.board(), "msg") == null, 3000);
        // Three more RIGHT presses reach the paint entry, where FIRE adds one to body field 4 and
        // wraps after 7, so 7 becomes 0.
        h.press(Harness.RIGHT, 3);
        Object car = Harness.get(h.board(), "garageCar");
        int body = ((Number) Harness.call(car, "getFlagField", 4)).intValue();
        h.press(Harness.FIRE);
        assertEquals((body + 1) % 8, ((Number) Harness.call(car, "getFlagField", 4)).intValue());
    }

    @Test
    public void choosingACarMakesItTheCareerCar() throws Exception {
        // The stored career has two car slots, the second worth 9360, so the car RIGHT reaches on
        // screen 17 can be taken.
        Harness h = Harness.launchWithCareer(Harness.career(100, 16, 0, 0, 0, 0, 9360));
        toCareer(h);
        choose(h, "Garage");
        choose(h, "Select car");
        h.waitForMenu(17, 1000);
        h.press(Harness.RIGHT);
        waitForSlide(h);
        h.press(Harness.CONFIRM);
        h.waitForMenu(11, 1000);
        assertEquals((byte) 1, Harness.call(h.player(), "getSelectedSlot"));
        assertEquals("the progress is left alone", 16, Harness.call(h.player(), "getProgress"));
    }

    @Test
    public void progressShowsMoneyAndCompletion() throws Exception {
        Harness h = Harness.launchWithCareer(Harness.career(321, 40, 0, 0, 0, 0));
        toCareer(h);
        choose(h, "Progress");
        h.waitForMenu(15, 1000);
        // Screen 15 carries the hint Progress, while the player still reports the stored 321 coins
        // and progress 40.
        assertEquals("Progress", Harness.get(h.board(), "hint"));
        assertEquals(321, Harness.call(h.player(), "getCoins"));
        assertEquals(40, Harness.call(h.player(), "getProgress"));
    }

    @Test
    public void newBestTimeAsksForANameAndBestTimesShowsIt() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        // A time of 83450 on world 0, track 1 is the first one saved there, so the game asks for a
        // name on a Form instead of showing the canvas.
        Harness.call(h.midlet, "endRace", 0, 1, true, true, (byte) 0, true, 83450);
        Harness.waitFor("the name form", () -> Display.getDisplay(h.midlet).getCurrent() instanceof Form, 2000);
        Form form = (Form) Display.getDisplay(h.midlet).getCurrent();
        TextField name = (TextField) form.get(0);
        assertEquals(7, name.getMaxSize());
        Harness.call(h.midlet, "commandAction", Harness.get(h.midlet, "submitCommand"), form);
        // An empty name is refused and the form stays; the name ACE is accepted and brings the
        // canvas back.
        assertTrue("an empty name keeps the form", Display.getDisplay(h.midlet).getCurrent() == form);
        name.setString("ACE");
        Harness.call(h.midlet, "commandAction", Harness.get(h.midlet, "submitCommand"), form);
        Harness.waitFor("the menu back", () -> Display.getDisplay(h.midlet).getCurrent() == h.canvas, 2000);
        choose(h, "Best times");
        h.waitForMenu(26, 1000);
        String[][] rows = (String[][]) Harness.get(h.board(), "statRows");
        // 83450 ms is 1 minute 23.45 seconds, shown as 01:23:45. Row 1 is track 1 of world 0; row
        // 0, which has no time, shows dashes and an empty name.
        assertArrayEquals(new String[] {"01:23:45", "ACE"}, rows[1]);
        assertArrayEquals(new String[] {"--:--", ""}, rows[0]);
    }

    /** The best times of the first world under a name, painted: the clip the frame ends with, then the times' pixels. */
    private static int[] bestTimesUnder(Harness h, String name) throws Exception {
        // Each call saves the same time under another name, then paints Best times once into a new
        // image.
        Harness.call(h.midlet, "saveScore", 0, 1, 83450, name);
        choose(h, "Best times");
        h.waitForMenu(26, 1000);
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(h.canvas.getWidth(), h.canvas.getHeight());
        javax.microedition.lcdui.Graphics g = frame.getGraphics();
        Harness.call(h.canvas, "paint", g);
        int[] pixels = new int[1 + 64 * 30];
        // The clip is read after paint returns, so pixels[0] holds the clip that the frame left
        // behind.
        pixels[0] = g.getClipWidth();
        // The 64 by 30 block from x 64, y 60 is copied row by row into the array after the clip,
        // 64 pixels a row; 1 + 64 * 30 is exactly that size.
        frame.getRGB(pixels, 1, 64, 64, 60, 64, 30);
        h.press(Harness.BACK);
        h.waitForMenu(3, 1000);
        return pixels;
    }

    @Test
    public void bestTimesShowTheTimesWhateverLettersTheNameHas() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        int[] plain = bestTimesUnder(h, "ZOE");
        assertEquals("the frame ends with the whole canvas clip", h.canvas.getWidth(), plain[0]);
        // The names differ only in their last letter, so equal arrays show that a letter the font
        // cannot draw changes neither the times' pixels nor the final clip.
        assertArrayEquals("a last letter with no glyph", plain, bestTimesUnder(h, "ZO\u00cb"));
        assertArrayEquals("a letter past the glyph map", plain, bestTimesUnder(h, "ZO\u042f"));
    }

    @Test
    public void optionsToggleSoundAndResetAndClearAfterConfirmation() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        // The saved score puts a record in store 3 for Clear best times to remove.
        Harness.call(h.midlet, "saveScore", 0, 0, 5000, "X");
        choose(h, "Options");
        h.waitForMenu(24, 1000);
        choose(h, "Sound");
        // Sound is on in a fresh game; choosing Sound turns it off, and CONFIRM on the same row
        // turns it back on.
        assertFalse((Boolean) Harness.call(h.midlet, "isSoundEnabled"));
        h.press(Harness.CONFIRM);
        assertTrue((Boolean) Harness.call(h.midlet, "isSoundEnabled"));
        // 999 coins make a reset visible, since a reset career holds 100.
        Harness.set(h.player(), "coins", 999);
        choose(h, "Reset career");
        h.waitForMenu(25, 1000);
        // BACK on the confirmation, screen 25, returns to Options and leaves the coins untouched.
        h.press(Harness.BACK);
        h.waitForMenu(24, 1000);
        assertEquals(999, Harness.call(h.player(), "getCoins"));
        choose(h, "Reset career");
        h.press(Harness.CONFIRM);
        h.waitForMenu(24, 1000);
        assertEquals(100, Harness.call(h.player(), "getCoins"));
        choose(h, "Clear best times");
        h.waitForMenu(27, 1000);
        h.press(Harness.CONFIRM);
        h.waitForMenu(24, 1000);
        // Clearing leaves store 3 with no records at all.
        assertEquals(0, Harness.records("3"));
    }

    @Test
    public void helpPagesScrollAndAboutShowsTheVersion() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        choose(h, "Help");
        choose(h, "Controls");
        h.waitForMenu(21, 1000);
        h.press(Harness.DOWN, 2);
        assertEquals(2, Harness.num(h.board(), "cursor"));
        h.press(Harness.BACK);
        // BACK goes from the Controls page to the help list, screen 19, and a second BACK returns
        // to the main menu.
        h.waitForMenu(19, 1000);
        h.press(Harness.BACK);
        choose(h, "About");
        h.waitForMenu(28, 1000);
        String[] lines = (String[]) Harness.get(h.board(), "msgLines");
        assertTrue(lines[0], lines[0].startsWith("Racing game v1.0.0"));
    }

    @Test
    public void onlyAFasterTimeOnTheSameTrackIsANewBest() throws Exception {
        Harness h = Harness.launch(true);
        Harness.call(h.midlet, "saveScore", 0, 1, 5000, "A");
        // Only a strictly smaller time beats the saved 5000: an equal time and a slower one are
        // not new bests, but 4999 is.
        assertFalse((Boolean) Harness.call(h.midlet, "isNewBest", 0, 1, 5000));
        assertFalse((Boolean) Harness.call(h.midlet, "isNewBest", 0, 1, 6000));
        assertTrue((Boolean) Harness.call(h.midlet, "isNewBest", 0, 1, 4999));
        assertTrue("another track", (Boolean) Harness.call(h.midlet, "isNewBest", 1, 1, 9000));
        Harness.call(h.midlet, "saveScore", 0, 1, 4000, "B");
        // Saving 4000 replaces A's time and name, shown as 00:04:00, and store 3 still holds one
        // record.
        assertArrayEquals("one time a track", new String[] {"00:04:00", "B"}, (String[]) Harness.call(h.midlet, "loadScore", 0, 1));
        assertEquals(1, Harness.records("3"));
    }
}
