/*
 * Starts races through GameMidlet's startRace and runs them tick by tick from the test thread with
 * the race's own timer stopped. It checks the countdown, steering, gears, laps, the pause menu,
 * rain, walls, collisions and nitro, and that every track loads. Keys reach the race through the
 * canvas's keyPressed and keyReleased, so hold keeps a key down across a number of ticks. Race
 * states come from the state field: 1 counting down, 2 racing, 3 the result panel, 4 paused, and 5
 * and 6 pages of the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race's jobs, run in MicroEmulator; the race's own tick is run from the test. */
public class RaceTest {

    /**
     * The key codes of the 1 and 3 number keys, which shift down and up in a sprint.
     */
    static final int KEY_1 = 49, KEY_3 = 51;

    /** A quick race (or a sprint) from the main menu's level, through GameMidlet's own call. */
    static Harness race(int world, int variant, int opponents, boolean rain, boolean sprint) throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        // Only world, track, opponents, rain and sprint vary between the tests; the other
        // arguments are the same for every race started here.
        Harness.call(h.midlet, "startRace", (byte) world, (byte) variant, (byte) 0, 0, (byte) opponents, (byte) 0,
                rain, true, sprint, (byte) 0);
        h.waitForRaceStart();
        return h;
    }

    static Object player(Harness h) throws Exception {
        return Harness.get(h.race(), "player");
    }

    static Object[] cars(Harness h) throws Exception {
        return (Object[]) Harness.get(h.race(), "cars");
    }

    /** Where a car is and how far it has come. */
    static String describe(Object car) throws Exception {
        // The text joins position, laps, checkpoint, lap time and heading, so two cars match only
        // when all of them agree; ContinueTest compares a saved race and its restored copy this
        // way.
        return "(" + value(car, "getPosX") + "," + value(car, "getPosY") + ") lap " + value(car, "getLapsCompleted")
                + " checkpoint " + value(car, "getCheckpoint") + " time " + Harness.call(car, "getLapTimeText")
                + " heading " + value(car, "getAngleIndex") + "; ";
    }

    static int value(Object car, String method) throws Exception {
        return ((Number) Harness.call(car, method)).intValue();
    }

    /** Steers one step a tick; the driver's steering takes at most one step each 130 ms. */
    static void steer(Harness h, int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // Sleeping 140 ms, longer than the 130 ms limit, before each step lets every one-tick
            // press count as a step.
            Thread.sleep(140);
            hold(h, key, 1);
        }
    }

    static void hold(Harness h, int key, int ticks) throws Exception {
        // The key stays pressed through all the ticks and is released only after them.
        Harness.call(h.canvas, "keyPressed", key);
        h.tick(ticks);
        Harness.call(h.canvas, "keyReleased", key);
    }

    @Test
    public void raceCountsDownThenTheDriverSteersBrakesAndUsesNitro() throws Exception {
        Harness h = race(0, 0, 2, false, false);
        // tick(0) only stops the timer, so frameCount cannot change after it is read.
        h.tick(0);
        // When each tick adds one, these ticks bring frameCount to 14; the race is still counting
        // down then and is racing after one more tick.
        h.tick(14 - Harness.num(h.race(), "frameCount"));
        assertEquals("counting down", 1, h.raceState());
        h.tick(1);
        assertEquals(2, h.raceState());
        h.tick(10);
        Object p = player(h);
        // One step left from heading 0 wraps to 15, and one step right brings it back to 0.
        steer(h, Harness.LEFT, 1);
        assertEquals(15, value(p, "getAngleIndex"));
        steer(h, Harness.RIGHT, 1);
        assertEquals(0, value(p, "getAngleIndex"));
        int speed = value(p, "getDisplaySpeed");
        hold(h, Harness.DOWN, 3);
        assertTrue("brakes", value(p, "getDisplaySpeed") < speed);
        int nitro = value(p, "getBoostLeft");
        hold(h, Harness.FIRE, 5);
        // Five ticks with FIRE held use five units of nitro, one a tick.
        assertEquals("the nitro bar drains", nitro - 5, value(p, "getBoostLeft"));
        javax.microedition.lcdui.Image frame = h.frame();
        int[] pixel = new int[1];
        // The pixel at (125, 113) of a newly painted frame must have the HUD colour; the alpha
        // byte is masked off first.
        frame.getRGB(pixel, 0, 1, 125, 113, 1, 1);
        assertEquals("the HUD", 0xebc505, pixel[0] & 0xffffff);
    }

    @Test
    public void sprintShiftsByHandAndEndsAtTheFinishLine() throws Exception {
        Harness h = race(1, 2, 1, false, true);
        h.tickUntil(2, 20);
        h.tick(3);
        // Three ticks into the race is too soon to shift up, so gear 2 stays.
        h.press(KEY_3);
        assertEquals("Too early!", Harness.get(h.race(), "message"));
        assertEquals(2, value(player(h), "getGear"));
        h.press(KEY_1);
        assertEquals(1, value(player(h), "getGear"));
        for (int i = 0; i < 400 && h.raceState() == 2; i++) {
            h.tick(1);
            // Shifting up whenever the rpm reading is 5 or more must carry the car to the finish
            // within 400 ticks.
            if (((Number) Harness.call(player(h), "getRpmGear")).intValue() >= 5) {
                h.press(KEY_3);
            }
        }
        assertEquals("the result panel", 3, h.raceState());
        assertTrue(value(player(h), "getPosY") < 100);
        // After 25 more ticks the result panel has closed and the main menu is back.
        h.tick(25);
        h.waitForMenu(3, 2000);
    }

    @Test
    public void opponentsDriveRoundTheTrackTurningAtTheMarkers() throws Exception {
        Harness h = race(0, 0, 4, false, false);
        h.tick(400);
        for (Object car : cars(h)) {
            // After 400 ticks, each car must have finished a lap or passed checkpoint 1.
            assertTrue("a lap or a checkpoint passed", value(car, "getLapsCompleted") > 0 || value(car, "getCheckpoint") > 1);
        }
    }

    @Test
    public void twoLapsThroughTheCheckpointsFinishACircuitAndTheMenuComesBack() throws Exception {
        Harness h = race(0, 0, 1, false, false);
        Object p = player(h);
        boolean lapShown = false;
        for (int i = 0; i < 3000 && h.raceState() != 3; i++) {
            h.tick(1);
            // The Lap! message is checked on every tick, since another message may replace it
            // before the race ends.
            lapShown |= "Lap!".equals(Harness.get(h.race(), "message"));
        }
        assertEquals(3, h.raceState());
        assertTrue(lapShown);
        assertEquals(2, value(p, "getLapsCompleted"));
        assertTrue("a best lap", value(p, "getBestLap") > 0);
        // 21 ticks after the result, the main menu returns and gameRunning is false.
        h.tick(21);
        h.waitForMenu(3, 2000);
        assertFalse((Boolean) Harness.get(h.midlet, "gameRunning"));
    }

    @Test
    public void aCareerRaceEndsOnceWithItsNameFormAndResultScreen() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        // The career's first event is started through the player object rather than through the
        // menus.
        Harness.call(h.player(), "startEvent");
        h.waitForRaceStart();
        h.tickUntil(3, 4000);
        h.tick(21);
        // The first time on a track is a new best: its name form comes first, while the race's
        // ticks may still run.
        Object field = Harness.get(h.midlet, "nameField");
        ((javax.microedition.lcdui.TextField) field).setString("ME");
        // Three more ticks run while the form is up; a second end of the level would show up as a
        // field that no longer holds ME.
        h.tick(3);
        assertEquals("the level ended only once", "ME", ((javax.microedition.lcdui.TextField) field).getString());
        h.waitForMenu(14, 2000);
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(h.midlet);
        Harness.waitFor("the name form", () -> display.getCurrent() instanceof javax.microedition.lcdui.Form, 2000);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) display.getCurrent();
        Harness.call(h.midlet, "commandAction", Harness.get(h.midlet, "submitCommand"), form);
        Harness.waitFor("the menu back", () -> (Boolean) Harness.get(h.board(), "active"), 2000);
        h.press(Harness.CONFIRM);
        int next = h.menu();
        // The event is really raced, so either result is accepted: the reward screen after a win
        // or the career list after a loss.
        assertTrue("the reward after a win, the career list after a loss", next == 18 || next == 10);
    }

    @Test
    public void drivingAwayFromTheNextCheckpointShowsWrongWay() throws Exception {
        Harness h = race(0, 0, 1, false, false);
        h.tickUntil(2, 20);
        h.tick(5);
        // Eight steps of the sixteen headings turn the car half round, facing back along the
        // track.
        steer(h, Harness.LEFT, 8);
        h.tick(20);
        assertEquals("Wrong way!", Harness.get(h.race(), "message"));
    }

    @Test
    public void pauseMenuResumesTogglesSoundListsHelpAndQuitsAsALoss() throws Exception {
        Harness h = race(0, 0, 1, false, false);
        h.tickUntil(2, 20);
        // BACK pauses the race (state 4), and CONFIRM on the first row resumes it.
        h.press(Harness.BACK);
        assertEquals(4, h.raceState());
        h.press(Harness.CONFIRM);
        assertEquals("resume", 2, h.raceState());
        // Hiding the race pauses it as BACK does; after show, DOWN and CONFIRM still reach page 5
        // of the pause menu.
        Harness.call(h.race(), "hide");
        assertEquals("hiding pauses", 4, h.raceState());
        Harness.call(h.race(), "show");
        h.press(Harness.DOWN);
        h.press(Harness.CONFIRM);
        assertEquals(5, h.raceState());
        // CONFIRM on page 5 turns the sound off.
        h.press(Harness.CONFIRM);
        assertFalse((Boolean) Harness.call(h.midlet, "isSoundEnabled"));
        h.press(Harness.BACK);
        h.press(Harness.DOWN, 2);
        h.press(Harness.CONFIRM);
        assertEquals(6, h.raceState());
        assertEquals("Left, Right: steer", ((String[]) Harness.get(h.race(), "menuItems"))[0]);
        h.press(Harness.BACK);
        h.press(Harness.UP);
        // The quit row ends the race and returns to the main menu, with gameRunning false.
        h.press(Harness.CONFIRM);
        h.waitForMenu(3, 2000);
        assertFalse((Boolean) Harness.get(h.midlet, "gameRunning"));
    }

    @Test
    public void rainPutsPuddlesRainAndAWetFilterOnTheRoad() throws Exception {
        Harness h = race(0, 0, 1, true, false);
        boolean puddle = false;
        for (short tile : (short[]) Harness.get(h.race(), "tiles")) {
            // The low six bits of a tile give its kind; kind 31 is the puddle this test looks for.
            puddle |= (tile & 63) == 31;
        }
        assertTrue(puddle);
        javax.microedition.lcdui.Image road = ((javax.microedition.lcdui.Image[][]) Harness.get(h.race(), "tileImages"))[16][0];
        int[] pixel = new int[1];
        road.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // After the wet filter, the blue byte of the road image's first pixel must be larger than
        // its red byte.
        assertTrue("the road is tinted", (pixel[0] & 0xff) > ((pixel[0] >> 16) & 0xff));
        Object spark = ((Object[]) Harness.get(h.race(), "sparks"))[0];
        int y = Harness.num(spark, "y");
        h.tickUntil(2, 20);
        // The first spark's y must change once the race ticks, which shows the rain falling.
        assertTrue("the rain falls", Harness.num(spark, "y") != y);
    }

    @Test
    public void theDriverStartsLastOnTheGridAndTheHudPlaceSaysSo() throws Exception {
        Harness h = race(0, 0, 2, false, false);
        h.tickUntil(2, 20);
        h.tick(1);
        // With two opponents the driver starts third of three.
        assertEquals(3, value(player(h), "getPlace"));
    }

    @Test
    public void wallsPushTheCarBackOntoTheRoadAndSlowIt() throws Exception {
        Harness h = race(0, 0, 1, false, false);
        h.tickUntil(2, 20);
        h.tick(10);
        Object p = player(h);
        // Four steps left point the car at the left wall; for 30 ticks its x must never drop below
        // 40, and its speed must fall at least once.
        steer(h, Harness.LEFT, 4);
        boolean slowed = false;
        for (int i = 0; i < 30; i++) {
            int speed = value(p, "getDisplaySpeed");
            h.tick(1);
            // The left wall is the tile column left of the start column 3: x 32 to 47.
            assertTrue("x " + value(p, "getPosX"), value(p, "getPosX") >= 40);
            slowed |= value(p, "getDisplaySpeed") < speed;
        }
        assertTrue("slowed by the wall", slowed);
    }

    @Test
    public void carsThatTouchArePushedApart() throws Exception {
        Harness h = race(0, 0, 2, false, false);
        h.tick(0);
        Object a = cars(h)[0];
        Object b = cars(h)[1];
        int ax = value(a, "getPosX");
        int ay = value(a, "getPosY");
        // The box is a's position, its hit size less 6 on each axis, and its heading; passed as
        // the whole varargs array, it becomes collideWith's five arguments.
        Object[] box = {ax, ay, value(a, "getHitWidth") - 6, value(a, "getHitHeight") - 6, Harness.call(a, "getAngleIndex")};
        assertFalse("apart on the grid", (Boolean) Harness.call(b, "collideWith", box));
        // Placing b 4 to the right of a and 4 above it makes them overlap; collideWith must report
        // it and push b more than 4 away on each axis.
        Harness.call(b, "setPosX", ax + 4);
        Harness.call(b, "setPosY", ay - 4);
        assertTrue((Boolean) Harness.call(b, "collideWith", box));
        assertTrue("pushed away", Math.abs(value(b, "getPosX") - ax) > 4 && Math.abs(value(b, "getPosY") - ay) > 4);
    }

    @Test
    public void nitroRunsOutAndThenSaysSo() throws Exception {
        Harness h = race(0, 0, 1, false, false);
        h.tickUntil(2, 20);
        // 200 ticks with FIRE held empty the nitro bar; one more tick with FIRE then shows the No
        // nitro! message.
        hold(h, Harness.FIRE, 200);
        Object p = player(h);
        assertEquals(0, value(p, "getBoostLeft"));
        assertFalse((Boolean) Harness.call(p, "isBoosting"));
        hold(h, Harness.FIRE, 1);
        assertEquals("No nitro!", Harness.get(h.race(), "message"));
    }

    @Test
    public void fixedPointMultiplyKeepsProductsWithLargeFractions() throws Exception {
        // AppUtils is loaded through the MIDlet's class loader, where MicroEmulator keeps the
        // game's classes.
        Class<?> utils = Harness.launch(true).midlet.getClass().getClassLoader().loadClass("AppUtils");
        java.lang.reflect.Method multiply = utils.getMethod("fixedMultiply", int.class, int.class);
        // 11.5 times 11.5 is 132.25, in 12 fractional bits.
        assertEquals(541696, multiply.invoke(null, 47104, 47104));
        // 47104 * 47104 is 2,218,786,816, above int's maximum of 2,147,483,647, so the exact
        // results show that the product does not overflow an int and that a negative factor keeps
        // its sign.
        assertEquals(-541696, multiply.invoke(null, -47104, 47104));
    }

    @Test
    public void everyOneOfTheTwelveTracksLoadsWithItsCheckpointsAndMinimap() throws Exception {
        Harness h = Harness.launch(true);
        h.toMainMenu();
        // Four worlds with three tracks each; track 2 of every world is the sprint.
        for (int world = 0; world < 4; world++) {
            for (int variant = 0; variant < 3; variant++) {
                boolean sprint = variant == 2;
                Harness.call(h.midlet, "startRace", (byte) world, (byte) variant, (byte) world, 0, (byte) 2, (byte) 0,
                        false, true, sprint, (byte) 0);
                h.waitForRaceStart();
                h.tick(0);
                Object race = h.race();
                String track = world + "_" + variant;
                assertTrue(track, ((short[]) Harness.get(race, "tiles")).length >= 30);
                if (!sprint) {
                    assertTrue(track, ((short[][]) Harness.get(race, "checkpoints")).length >= 5);
                    short[] map = (short[]) Harness.get(race, "mapData");
                    javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) Harness.get(race, "mapImage");
                    // The last two entries of mapData hold the minimap's width and height, and
                    // these must match the image that was built.
                    assertEquals(track, image.getWidth(), map[map.length - 2]);
                    assertEquals(track, image.getHeight(), map[map.length - 1]);
                }
                // Every car starts on the road: no wall under the grid.
                for (Object car : new Object[] {player(h), cars(h)[0], cars(h)[1]}) {
                    // Tiles are 16 pixels wide and high, so a car's tile is its position divided
                    // by 16; 17 is the value every grid place must hold.
                    short tile = (Short) Harness.call(race, "getTile", value(car, "getPosX") / 16, value(car, "getPosY") / 16);
                    assertEquals(track, 17, tile);
                }
                // Each race is ended before the next one starts.
                Harness.call(h.midlet, "endRace", world, variant, true, false, (byte) 0, false, 0);
            }
        }
    }
}
