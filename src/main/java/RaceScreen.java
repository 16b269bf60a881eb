/*
 * Runs one race as a timed state machine. setupTrack stores the chosen track and loads its minimap
 * picture. startRace then loads tile images, the track layout, checkpoints and the minimap grid,
 * raising loadProgress as it goes, places every car on the grid and enters the countdown state.
 * show starts a 150 ms Timer whose tick moves the cars, counts checkpoints and laps, resolves
 * collisions, ranks the player and follows the camera, then repaints; paint draws whatever the
 * current state needs. Key presses switch into the pause, options and scrolling-text panels, and
 * serialize and restoreState write and read the same field order so a race can be rebuilt and
 * resumed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen implements Lifecycle {

    /**
     * Highlight-bar size and vertical nudge for the pause and options panels, fixed in the
     * constructor together with the other layout offsets below.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuShiftY;
    /**
     * Start-line tile column for each trackX*3+trackY; computeStartPosition turns it into startX =
     * 2 + column*16, so entry 0 (3) gives 50 px. Its twelve entries bound levelIndex to 0..11.
     */
    private final short[] startColumns = new short[]{3, 121, 3, 4, 4, 4, 44, 63, 3, 45, 6, 6};

    /**
     * Always four opponent slots are built in the constructor, so opponentCount must stay at four
     * or below or the grid, update and draw loops run past the array.
     */
    private Car[] cars = null;
    private Spark[] sparks = null;
    private String[] menuItems = null;
    private short[][] checkpoints = null;
    /**
     * Tile ids of the whole track, row-major with trackWidth columns; the low bits pick an image
     * row and bits 0xC0 (or 0x300 on levels 9 and up) pick a variant column of tileImages.
     */
    private short[] tiles = null;
    private Image[][] tileImages = null;
    /**
     * Minimap cell grid from maps.dat, mapWidth by mapHeight, read by sampleTile and
     * computeStartPosition; it stays null in time trials, which turns both lookups off.
     */
    private short[] mapData = null;
    private Image mapImage = null;
    private GameMidlet midlet = null;
    private GameCanvas canvas = null;
    private Timer timer = null;
    private Car player = null;
    private SmallFontRenderer textPainter = null;
    private String message = null;
    private String lapText = null;
    private Image turnIcon = null;
    private Image hudImage = null;
    private Image nosImage = null;
    private Image smokeImage = null;
    /** Drawn over every tile in rain. */
    private Image wetFilter = null;
    /**
     * Written by tick each frame but not read by any timing calculation shown here.
     */
    private long lastFrameTime;
    private int trackWidth;
    private int trackHeight;
    /**
     * World pixel of the screen's top-left corner; tick recentres it on the followed car, and
     * paint may jitter it when boosting.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Counts timer ticks in states below 4; the countdown, the start signal at 15 and the finish
     * delay of 21 all read it, and it is reset when a race starts or ends.
     */
    private int frameCount;
    private int startX;
    private int startY;
    /**
     * Colour and option bits passed to the player's configure and to Car.randomColor for
     * opponents; they are saved and restored as one int.
     */
    private int carFlags;
    /**
     * Game action of the last key press, -1 for the time-trial NUM3 case and 0 after a release;
     * presumably read by Car, since nothing here consumes it except serialize.
     */
    public int lastAction;
    /**
     * trackX*3+trackY; below 9 it selects one-byte tiles, 64 image rows and the 0xC0 variant bits,
     * from 9 up two-byte tiles, 80 rows and 0x300.
     */
    public int levelIndex;
    private short mapWidth;
    private short mapHeight;
    /**
     * Index into cars of the car the camera follows, or opponentCount to follow the player;
     * startRace sets the latter.
     */
    private short cameraTarget;
    /**
     * Visible tiles rounded up, so drawMap covers a partial tile at the right and bottom edges.
     */
    private byte tilesAcross;
    private byte tilesDown;
    /**
     * 0 loading, 1 countdown, 2 racing, 3 finished, 4 pause menu, 5 sound option, 6 scrolling
     * text; paint, tick, handleKeyPress and serialize all branch on it.
     */
    private byte state;
    /**
     * Event identifier passed through unchanged to midlet.endRace.
     */
    private byte eventId;
    /**
     * Ticks since message was set; tick clears the message once this passes 15.
     */
    private byte messageTicks;
    /**
     * Laps needed to finish a circuit race; startRace fixes it at 2.
     */
    private byte requiredLaps;
    /**
     * Set by sampleTile when marking, as 15 minus a nibble of the minimap cell; getTurnIconFrame
     * reads values 1..3 to pick the turn-icon frame.
     */
    private byte tileDirection;
    /**
     * Highlighted row in the pause menu, but in state 6 the index of the first visible text line.
     */
    private byte menuSelection;
    /**
     * Racing state saved by openPauseMenu and restored when the pause menu closes; restoreState
     * loads the saved state into it.
     */
    private byte previousState;
    private byte trackX;
    private byte trackY;
    private byte opponentCount;
    private byte playerSlot;
    /**
     * Progress from 0 to 100, also the pixel width of the loader bar clip; the loaders write
     * values inside their own bands (0..30, 30..60, 60..80) before startRace sets fixed
     * milestones.
     */
    private byte loadProgress;
    private byte carModel;
    /**
     * Only used in time trials: starts at 1 and gains one per opponent that reaches the finish, so
     * it equals the player's place when the player finishes.
     */
    private byte lapCount;
    /**
     * Cell type under or next to the player (0, 1, 2 or 4) from the last tick; drawHud tests bits
     * 1 and 2 for the turn icon and tick treats 4 as the lap line.
     */
    private byte playerCollision;
    private byte opponentCollision;
    /**
     * True between show and hide; key presses are ignored while false.
     */
    private boolean running;
    private boolean raining;
    private boolean quickRace;
    private boolean isTimeTrial;
    private boolean newRecord;
    /**
     * HUD text offsets; all are fixed in the constructor and added to the positions computed in
     * drawHud and drawSoftKeys.
     */
    private int speedOffsetX;
    private int lapOffsetX;
    private int speedWideOffsetX;
    private int hudBaselineY;
    /**
     * When true the loading screen prints the percentage under the bar; the constructor turns it
     * off.
     */
    private boolean showPercent = true;
    private int menuTopOffset = 0;
    private int optionsTopOffset = 0;
    private int hudBottomPad = 0;
    private int softKeyShift = 0;

    /**
     * One rain drop: it falls 8 px per tick in screen space until it passes a random limit, then
     * shows a splash pinned to the world for about 15 ticks and respawns above the screen.
     */
    private final class Spark {

        private int x;
        private int y;
        private int targetX;
        private int targetY;
        private int limit;
        private byte phase;

        Spark() {
            // The first drops start anywhere from about a full view height above the top to half
            // the view down, so rain is already visible on the first frame instead of arriving as
            // a band.
            x = AppUtils.randomInt(getViewWidth());
            y = AppUtils.randomInt(getViewHeight() >> 1) - AppUtils.randomInt(getViewHeight());
            phase = 0;
            // Landing height lies in the lower half of the view; for a 160 px view it is 80 plus
            // 0..79.
            limit = (getViewHeight() >> 1) + AppUtils.randomInt(getViewHeight() >> 1);
        }

        /**
         * Receives the camera position each tick; on the landing tick it keeps that camera so the
         * splash can be drawn fixed in world space.
         */
        public final void update(int cx, int cy) {
            if (phase == 0 && y > limit) {
                targetX = cx;
                targetY = cy;
                phase++;
                return;
            }
            if (phase > 0) {
                // Phase counts up from 1; when it passes 15 the drop respawns, so each splash
                // lasts 15 ticks.
                phase++;
                if (phase > 15) {
                    reset();
                }
                return;
            }
            y += 8;
        }

        public final void reset() {
            x = AppUtils.randomInt(getViewWidth());
            // Respawned drops always start at or above the top edge, unlike the constructor's
            // spread.
            y = -AppUtils.randomInt(getViewHeight());
            phase = 0;
            limit = (getViewHeight() >> 1) + AppUtils.randomInt(getViewHeight() >> 1);
        }

        public final void draw(Graphics graphics, int camX, int camY) {
            if (phase == 0) {
                graphics.fillRect(x, y, 1, 4);
                return;
            }
            // targetX - camX is how far the camera has moved since landing, so the splash slides
            // with the road instead of staying fixed on screen.
            graphics.fillRect(x + targetX - camX, y + targetY - camY, 3, 3);
        }
    }

    public RaceScreen(GameMidlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        // Layout values for this screen size; they feed the menu highlight bar and HUD text
        // positions in drawHud and drawSoftKeys.
        menuWidth = 106;
        menuHeight = 11;
        menuShiftY = 1;
        hudBaselineY = -2;
        speedOffsetX = 6;
        lapOffsetX = 1;
        speedWideOffsetX = -5;
        showPercent = false;
        menuTopOffset = 12;
        optionsTopOffset = 12;

        state = 0;
        loadProgress = 0;
        // HUD and effect images are loaded once per screen; wetFilter must exist before
        // loadTileImages, which paints it over every tile when raining.
        turnIcon = AppUtils.loadImage("/rightTurn.png");
        hudImage = AppUtils.loadImage("/hud.png");
        nosImage = AppUtils.loadImage("/nos.png");
        smokeImage = AppUtils.loadImage("/smoke.png");
        wetFilter = AppUtils.loadImage("/wetFilter.png");

        sparks = new Spark[15];
        for (int sparkIndex = 0; sparkIndex < sparks.length; sparkIndex++) {
            sparks[sparkIndex] = new Spark();
        }

        cars = new Car[4];
        for (int carIndex = 0; carIndex < cars.length; carIndex++) {
            // Opponents and the player are created once with the current view size and later
            // reused by configure for every race.
            cars[carIndex] = new Car(this.midlet, this, true, getViewWidth(), getViewHeight());
        }
        player = new Car(this.midlet, this, false, getViewWidth(), getViewHeight());
    }

    /**
     * Must run before startRace: it sets levelIndex and loads mapImage, whose size startRace reads
     * for mapWidth and mapHeight.
     */
    public final void setupTrack(byte trackX, byte trackY, byte playerSlot, int carFlags, byte opponentCount, byte carModel,
            boolean raining, boolean quickRace, boolean isTimeTrial, byte eventId) {
        this.raining = raining;
        this.quickRace = quickRace;
        this.eventId = eventId;
        this.isTimeTrial = isTimeTrial;
        this.trackX = trackX;
        this.trackY = trackY;
        this.opponentCount = opponentCount;
        this.playerSlot = playerSlot;
        this.carModel = carModel;
        this.carFlags = carFlags;
        // For example trackX 2 and trackY 1 give level 7, which still uses one-byte tiles.
        levelIndex = trackX * 3 + trackY;
        state = 0;
        loadProgress = 0;
        frameCount = 0;
        messageTicks = 0;
        playerCollision = 0;
        message = null;
        // The old minimap is dropped and collected before the new one loads, so both never need to
        // be held at once.
        mapImage = null;
        Runtime.getRuntime().gc();
        mapImage = AppUtils.loadImage(new StringBuffer().append("/map").append(trackX).append("_").append(trackY).append(".png").toString());
    }

    /**
     * Loads everything for the track chosen by setupTrack or restoreState, then puts every car on
     * the grid; afterward the race waits in state 1 for the timer.
     */
    public final void startRace() {
        // Rounds up, so a 176 px wide view gives 11 columns and a 170 px view 10 plus 1.
        tilesAcross = (byte) (getViewWidth() / 16);
        if (getViewWidth() % 16 > 0) {
            ++tilesAcross;
        }

        tilesDown = (byte) (getViewHeight() / 16);
        if (getViewHeight() % 16 > 0) {
            ++tilesDown;
        }

        // Old track data is released and collected before the new arrays are allocated.
        tiles = null;
        tileImages = null;
        checkpoints = null;
        mapData = null;
        Runtime.getRuntime().gc();

        // Order matters: buildTileCache needs both the base images from loadTileImages and the
        // tile ids from loadTrackData.
        loadTileImages();
        loadProgress = 30;
        loadTrackData();
        loadProgress = 60;
        buildTileCache();
        loadProgress = 80;

        if (!isTimeTrial) {
            // The minimap grid uses the index trackX*2+trackY, not levelIndex, and its size is
            // taken from mapImage, which setupTrack must already have loaded.
            mapData = AppUtils.loadShortGrid(null, "/maps.dat", trackX * 2 + trackY);
            mapWidth = (short) mapImage.getWidth();
            mapHeight = (short) mapImage.getHeight();
        } else {
            lapCount = 1;
        }

        // Needs mapData and mapHeight from the step above; in a time trial mapData is null and the
        // start row is fixed.
        computeStartPosition();

        if (isTimeTrial) {
            // The time trial has no checkpoint file; entry 1 gives every car a single anchor at
            // world y 100, the finish height tested in tick.
            checkpoints = new short[][]{{0, 0}, {(short) (startX + 16), 100}};
        }

        loadProgress = 85;
        for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
            if (isTimeTrial) {
                cars[carIndex].configure(carModel, startX + 16 + carIndex * 24, startY + 64,
                        Car.randomColor(carFlags), (byte) carIndex, true, levelIndex, true);
            } else {
                // Circuit grid alternates two columns 32 px apart and drops 48 px per car, e.g.
                // car 0 at (startX+24, startY+64), car 1 at (startX+56, startY+112), car 2 at
                // (startX+24, startY+160).
                cars[carIndex].configure(carModel, startX + 24 + (carIndex % 2) * 32, startY + carIndex * 48 + 64,
                        Car.randomColor(carFlags), (byte) carIndex, false, levelIndex, true);
            }
            if (checkpoints != null) {
                cars[carIndex].setAnchor(checkpoints[1]);
            }
        }

        loadProgress = 95;
        if (isTimeTrial) {
            // The player takes the next slot after the opponents in the same pattern, so it always
            // starts last.
            player.configure(playerSlot, startX + 16 + opponentCount * 24, startY + 64,
                    carFlags, (byte) (opponentCount + 1), true, levelIndex, true);
        } else {
            player.configure(playerSlot, startX + 24 + (opponentCount % 2) * 32, startY + opponentCount * 48 + 64,
                    carFlags, (byte) (opponentCount + 1), false, levelIndex, true);
        }
        if (checkpoints != null) {
            player.setAnchor(checkpoints[1]);
        }

        // Equal to opponentCount, so tick centres the camera on the player.
        cameraTarget = (short) opponentCount;
        loadProgress = 100;

        cameraX = player.getPosX() - (getViewWidth() >> 1);
        cameraY = player.getPosY() - (getViewHeight() >> 1);
        state = 1;

        requiredLaps = 2;
        frameCount = 0;
        lastFrameTime = System.currentTimeMillis();
    }

    public final Image getNosImage() {
        return nosImage;
    }

    public final Image getSmokeImage() {
        return smokeImage;
    }

    /**
     * Recreates textPainter on the current Graphics each frame; drawHud and drawSoftKeys use that
     * field, so they only work when called from here.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, getViewWidth(), getViewHeight());
        textPainter = new SmallFontRenderer(graphics);
        // State 0 is the loading screen; states 1 to 6 all draw the race scene, and drawHud adds
        // the overlay for the menu states.
        switch (state) {
            case 0: {
                graphics.setColor(3561112);
                graphics.fillRect(0, 0, getViewWidth(), getViewHeight());

                graphics.setColor(15451397);
                graphics.setFont(AppUtils.plainFont);

                textPainter.drawString(AppUtils.getText(45), getViewWidth() >> 1, 5, 17);
                textPainter.drawString(AppUtils.getWorldName(trackX), getViewWidth() >> 1, 20, 17);

                String raceTypeName = AppUtils.getRaceTypeName(trackY);
                // A quick race has no duel: the duel name reads as a circuit race.
                if (quickRace && raceTypeName.equals(AppUtils.getText(56))) {
                    raceTypeName = AppUtils.getText(11);
                }

                textPainter.drawString(raceTypeName, getViewWidth() >> 1, 20 + GameBoard.itemHeight, 17);

                AppUtils.scratch[0] = AppUtils.getText(51);
                AppUtils.scratch[1] = AppUtils.getText(raining ? 14 : 13);
                textPainter.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), getViewWidth() >> 1, 20 + GameBoard.itemHeight * 2, 17);

                AppUtils.scratch[0] = AppUtils.getText(52);
                AppUtils.scratch[1] = Integer.toString(opponentCount);
                textPainter.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), getViewWidth() >> 1, 20 + GameBoard.itemHeight * 3, 17);

                if (isTimeTrial) {
                    textPainter.drawString(AppUtils.getText(58), getViewWidth() >> 1, 20 + GameBoard.itemHeight * 4, 17);
                    textPainter.drawString(AppUtils.getText(59), getViewWidth() >> 1, 20 + GameBoard.itemHeight * 4 + GameBoard.itemHeight, 17);
                } else if (!isTimeTrial && mapImage != null) {
                    graphics.drawImage(mapImage, getViewWidth() >> 1, 20 + GameBoard.itemHeight * 5, 17);
                }

                // the progress bar image is clipped to the current load percentage
                graphics.setClip((getViewWidth() - AppUtils.loaderImage.getWidth()) / 2, 40 + GameBoard.itemHeight * 6, loadProgress, 8);
                graphics.drawImage(AppUtils.loaderImage, getViewWidth() / 2, 40 + GameBoard.itemHeight * 6, 17);

                graphics.setClip(0, 0, getViewWidth(), getViewHeight());
                if (showPercent) {
                    // Both lines draw the same percentage at the same spot.
                    AppUtils.scratch[0] = Integer.toString(Math.min(100, loadProgress));
                    textPainter.drawString(new StringBuffer().append(Math.min(100, loadProgress)).append("%").toString(), getViewWidth() >> 1, 40 + GameBoard.itemHeight * 7, 17);
                    textPainter.drawString(AppUtils.formatMessage("{0}%", AppUtils.scratch), getViewWidth() >> 1, 40 + GameBoard.itemHeight * 7, 17);
                }

                graphics.setColor(0x000000);
                graphics.drawRect((getViewWidth() - AppUtils.loaderImage.getWidth()) / 2, 40 + GameBoard.itemHeight * 6, 100, 8);
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                int camX = cameraX;
                int camY = cameraY;
                // While boosting in the racing state the view jitters by 0..4 px on each axis for
                // this frame only; cameraX and cameraY stay unchanged.
                if (player.isBoosting() && state == 2) {
                    camX += AppUtils.randomInt(5);
                    camY += AppUtils.randomInt(5);
                }

                drawMap(graphics, textPainter, camX, camY);

                graphics.setColor(16777215);
                // The start line is drawn 48 px below startY; in a time trial a second line marks
                // the finish near world y 110.
                graphics.fillRect(startX - camX, startY - camY + 48, 76, 2);
                if (isTimeTrial) {
                    graphics.fillRect(startX - camX, 110 - camY, 76, 2);
                }

                // Cars are drawn after the map and before rain and HUD, so the player is painted
                // over opponents.
                for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
                    cars[carIndex].draw(graphics, textPainter, camX, camY, false, 0, 0, false);
                }
                player.draw(graphics, textPainter, camX, camY, false, 0, 0, false);

                if (raining) {
                    graphics.setColor(10020607);
                    for (byte sparkIndex = 0; sparkIndex < sparks.length; sparkIndex++) {
                        sparks[sparkIndex].draw(graphics, camX, camY);
                    }
                }

                graphics.setFont(AppUtils.plainFont);
                graphics.setColor(16777215);

                drawHud(graphics, textPainter);

                // The message box only appears in the countdown and racing states, so it never
                // covers the result or menu panels.
                if (message != null && state != 3 && state != 4 && state != 5 && state != 6) {
                    graphics.setColor(3561112);
                    graphics.fillRect((getViewWidth() - 120) / 2, 27, 120, GameBoard.itemHeight + 6);
                    graphics.setColor(15451397);
                    graphics.drawRect((getViewWidth() - 120) / 2, 27, 120, GameBoard.itemHeight + 6);
                    textPainter.drawString(message, getViewWidth() >> 1, 30, 17);
                }
                break;
            }
        }
    }

    /**
     * Draws the rev needle from a pivot near the bottom-right corner; values 0 to 7 sweep it from
     * pointing left, through straight up at 4, toward the right, and anything higher lies flat to
     * the right.
     */
    public final void drawSpeedometer(Graphics graphics) {
        int rightX = getViewWidth() - 19;
        int bottomY = getViewHeight() - 21;
        switch (player.getRpmGear()) {
            case 0:
                graphics.drawLine(rightX - 14, bottomY, rightX, bottomY);
                return;
            case 1:
                graphics.drawLine(rightX - 12, bottomY - 4, rightX, bottomY);
                return;
            case 2:
                graphics.drawLine(rightX - 9, bottomY - 10, rightX, bottomY);
                return;
            case 3:
                graphics.drawLine(rightX - 5, bottomY - 12, rightX, bottomY);
                return;
            case 4:
                graphics.drawLine(rightX, bottomY - 14, rightX, bottomY);
                return;
            case 5:
                graphics.drawLine(4 + rightX, bottomY - 12, rightX, bottomY);
                return;
            case 6:
                graphics.drawLine(rightX + 9, bottomY - 10, rightX, bottomY);
                return;
            case 7:
                graphics.drawLine(rightX + 11, bottomY - 4, rightX, bottomY);
                return;
            default:
                graphics.drawLine(rightX + 11, bottomY, rightX, bottomY);
                return;
        }
    }

    /**
     * Undoes openPauseMenu by returning to the state it saved.
     */
    public final void resumeState() {
        state = previousState;
    }

    /**
     * Positive when the player's y is greater than the other car's.
     */
    public final int getGapTo(Car other) {
        return player.getPosY() - other.getPosY();
    }

    public final byte getPlayerPlace() {
        return player.getPlace();
    }

    /**
     * Counts the cars with a smaller y than the given car, starting at 1; e.g. other at y 500,
     * player at 400 and opponents at 300, 500 (the other itself) and 600 gives 1 + 1 + 1 = 3,
     * since a car never counts itself.
     */
    public final byte getRankOf(Car other) {
        byte rank = 1;
        if (other.getPosY() > player.getPosY()) {
            rank = 2;
        }

        for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
            if (other.getPosY() > cars[carIndex].getPosY()) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Converts a world position to a minimap cell and classifies it by which nibble of its low
     * twelve bits is the only one set: 0xF00 gives 1, 0x0F0 gives 2, 0x00F gives 4, anything else
     * 0; it returns 0 with no grid.
     */
    public final byte sampleTile(int x, int y, boolean mark) {
        int tileType = 0;
        if (mapData == null) {
            return 0;
        }

        try {
            // world position scaled down to the minimap grid
            int mapX = x * 100 / (trackWidth * 16) * mapWidth / 100;
            int mapY = y * 100 / (trackHeight * 16) * mapHeight / 100;
            short cell;
            if (((cell = mapData[mapY * mapWidth + mapX]) & 0xf00) > 0 && (cell & 0xff) == 0) {
                tileType = 1;
                if (mark) {
                    // Only when marking, a type 1 or 2 cell stores 15 minus its nibble, the value
                    // getTurnIconFrame switches on.
                    tileDirection = (byte) (15 - ((cell & 0xf00) >> 8));
                }

            } else if ((cell & 0xf0) > 0 && (cell & 0xf0f) == 0) {
                tileType = 2;
                if (mark) {
                    tileDirection = (byte) (15 - ((cell & 0xf0) >> 4));
                }

            } else if ((cell & 0xf) > 0 && (cell & 0xff0) == 0) {
                tileType = 4;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
        }

        return (byte) tileType;
    }

    /**
     * Without marking it samples one point; with marking it also probes 16 px right, left, below
     * and above, in that order, and keeps the first nonzero type. This widens the player's checks
     * but not the opponents'.
     */
    public final byte sampleTileNearby(int x, int y, boolean mark) {
        byte result = sampleTile(x, y, mark);
        if (!mark) {
            return result;
        }

        if (result == 0) {
            result = sampleTile(x + 16, y, mark);
        }

        if (result == 0) {
            result = sampleTile(x - 16, y, mark);
        }

        if (result == 0) {
            result = sampleTile(x, y + 16, mark);
        }

        if (result == 0) {
            result = sampleTile(x, y - 16, mark);
        }
        return result;
    }

    /**
     * Resets the tick counter, so repeated calls keep the text up; left alone it disappears after
     * 16 ticks, about 2.4 s at 150 ms per tick.
     */
    public final void showMessage(String text) {
        message = text;
        messageTicks = 0;
    }

    /**
     * Coordinates are in tiles; anything off the track returns 0, which drawMap shows as tile 32.
     */
    public final short getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= trackWidth || y >= trackHeight) {
            return 0;
        }
        return tiles[y * trackWidth + x];
    }


    public final short getTileByIndex(int index) {
        if (index < 0 || index >= tiles.length) {
            return 0;
        }
        return tiles[index];
    }

    /**
     * With skipAction true the key is not mapped to a game action, so only raw key codes such as
     * -21, -22 and 0 take effect, and the soft-key labels are cleared after a handled soft key.
     */
    public final void handleKeyPress(int key, boolean skipAction) {
        if (!running) {
            return;
        }
        int action = 0;
        if (!skipAction) {
            try {
                action = this.canvas.getGameAction(key);
            } catch (Throwable ex) {
            }
        }
        lastAction = action;

        // When a device maps KEY_NUM3 to DOWN in time trial, lastAction is
        // cleared so the press is not read as DOWN.
        if (key == Canvas.KEY_NUM3 && lastAction == Canvas.DOWN && isTimeTrial) {
            lastAction = -1;
        }
        switch (state) {
            // During the countdown only key code -21 opens the pause menu; steering and shifting
            // wait for state 2.
            case 1: {
                if (key == -21) {
                    openPauseMenu();
                    if (skipAction) {
                        canvas.clearSoftKey(true);
                        canvas.clearSoftKey(false);
                        return;
                    }
                }
                break;
            }
            case 2: {
                if (key == -22 || key == -21 || key == 0) {
                    openPauseMenu();
                } else if (action == Canvas.LEFT) {
                    player.steerLeft(0, true);
                } else if (action == Canvas.RIGHT) {
                    player.steerRight(0, true);
                } else if (key == Canvas.KEY_NUM3 && player.hasManualGears()) {
                    // The sign of shiftUp's result picks which of three messages reports the
                    // shift, and the message timer restarts.
                    if (state == 2 && player.canShiftUp()) {
                        byte shiftTiming;
                        if ((shiftTiming = player.shiftUp()) > 0) {
                            message = AppUtils.getText(101);
                        } else if (shiftTiming < 0) {
                            message = AppUtils.getText(24);
                        } else {
                            message = AppUtils.getText(100);
                        }
                        messageTicks = 0;
                    }
                } else if (key == Canvas.KEY_NUM1 && player.hasManualGears() && player.getGear() > 1 && state == 2) {
                    player.shiftDown();
                }
                if (skipAction) {
                    canvas.clearSoftKey(true);
                    canvas.clearSoftKey(false);
                    return;
                }
                break;
            }
            // Pause menu with four rows: 0 resumes, 1 opens the sound option, 2 the scrolling
            // text, 3 ends the race as a loss with no record.
            case 4: {
                if (key == -21 || key == 0) {
                    state = previousState;
                    if (skipAction) {
                        canvas.clearSoftKey(true);
                        canvas.clearSoftKey(false);
                        return;
                    }
                    break;
                } else if (key == -22 || action == Canvas.FIRE) {
                    if (menuSelection == 3) {
                        midlet.endRace(trackX, trackY, quickRace, false, eventId, false, 0);
                    } else if (menuSelection == 1) {
                        menuSelection = 0;
                        state = 5;
                    } else if (menuSelection == 2) {
                        // Text table 3 in the current language fills the scroll list; leaving
                        // state 6 sets it back to null.
                        menuItems = AppUtils.loadStringTable(3, midlet.getLanguage());
                        menuSelection = 0;
                        state = 6;
                        canvas.clearSoftKey(true);
                        canvas.clearSoftKey(false);
                    } else {
                        state = previousState;
                        canvas.clearSoftKey(true);
                        canvas.clearSoftKey(false);
                    }

                    if (skipAction) {
                        canvas.clearSoftKey(true);
                        canvas.clearSoftKey(false);
                        return;
                    }
                } else if (action == Canvas.DOWN) {
                    // Selection wraps from the last row to the first and back.
                    menuSelection++;
                    if (menuSelection > 3) {
                        menuSelection = 0;
                        return;
                    }
                } else if (action == Canvas.UP) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = 3;
                        return;
                    }
                }
                break;
            }
            // The options panel has a single row, so up and down do nothing and fire toggles sound
            // only when row 0 is selected.
            case 5: {
                if (action == Canvas.DOWN) {
                    break;
                } else if (action == Canvas.UP) {
                    return;
                } else if (key == -22 || action == Canvas.FIRE) {
                    if (menuSelection == 0) {
                        midlet.setSoundEnabled(!midlet.isSoundEnabled());
                        return;
                    }
                } else if (key == -21 || key == 0) {
                    menuSelection = 0;
                    state = 4;
                    if (skipAction) {
                        canvas.clearSoftKey(true);
                        canvas.clearSoftKey(false);
                        return;
                    }
                }
                break;
            }
            case 6: {
                if (key == -21 || key == 0) {
                    menuSelection = 0;
                    state = 4;
                    menuItems = null;
                    if (skipAction) {
                        canvas.clearSoftKey(true);
                        canvas.clearSoftKey(false);
                        return;
                    }
                } else if (action == Canvas.DOWN) {
                    if (menuSelection + 1 < menuItems.length - 5) {
                        menuSelection++;
                        return;
                    }
                } else if (action == Canvas.UP) {
                    if (menuSelection - 1 >= 0) {
                        menuSelection--;
                    }
                }
                break;
            }
        }
    }

    /**
     * Only the countdown, racing and finished states can be paused; from loading or an open menu
     * it does nothing, so previousState is never overwritten by a menu state.
     */
    public final void openPauseMenu() {
        if (state >= 4 || state <= 0) {
            return;
        }
        previousState = (byte) state;
        state = 4;
        menuSelection = 0;
    }

    /**
     * Any release clears the held action, whichever key was let go.
     */
    public final void handleKeyRelease(int key) {
        lastAction = 0;
    }

    public final boolean isTimeTrial() {
        return isTimeTrial;
    }

    public final boolean isRaining() {
        return raining;
    }

    public final void show() {
        running = true;
        startTimer();
    }

    /**
     * Losing the screen stops the timer and opens the pause menu, so the race does not run on in
     * the background.
     */
    public final void hide() {
        running = false;
        stopTimer();
        openPauseMenu();
    }

    public final void playSound(int sound) {
        midlet.startPlayer(sound);
    }

    public final int getTrackWidth() {
        return trackWidth;
    }

    public final boolean isQuickRace() {
        return quickRace;
    }

    public final byte getTrackX() {
        return trackX;
    }

    /**
     * Writes scalars, three flags, then the player and each active opponent, in the order
     * restoreState reads them; any failure returns null.
     */
    public final byte[] serialize() {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            dataOut.writeInt(cameraX);
            dataOut.writeInt(cameraY);
            dataOut.writeInt(frameCount);
            dataOut.writeInt(carFlags);
            dataOut.writeInt(lastAction);
            // When a menu is open, the state underneath is saved, so a restore never starts inside
            // a menu.
            if (state < 4) {
                dataOut.writeByte(state);
            } else {
                dataOut.writeByte(previousState);
            }

            dataOut.writeByte(playerCollision);
            dataOut.writeByte(opponentCollision);
            dataOut.writeByte(eventId);
            dataOut.writeByte(messageTicks);
            dataOut.writeByte(tileDirection);
            dataOut.writeByte(menuSelection);
            dataOut.writeByte(trackX);
            dataOut.writeByte(trackY);
            dataOut.writeByte(opponentCount);
            dataOut.writeByte(playerSlot);
            dataOut.writeByte(carModel);
            dataOut.writeBoolean(raining);
            dataOut.writeBoolean(quickRace);
            dataOut.writeBoolean(isTimeTrial);
            player.save(dataOut);
            for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
                cars[carIndex].save(dataOut);
            }

            bytes = stream.toByteArray();
            stream.close();
        } catch (Exception ex) {
        }
        return bytes;
    }

    /**
     * Reads the fields serialize wrote, rebuilds the track through startRace, then overwrites the
     * frame counter, camera and car data with the saved values; any failure stops silently
     * part-way.
     */
    public final void restoreState(byte[] bytes) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream dataIn = new DataInputStream(stream);
            int savedCameraX = dataIn.readInt();
            int savedCameraY = dataIn.readInt();
            int savedFrameCount = dataIn.readInt();
            carFlags = dataIn.readInt();
            lastAction = dataIn.readInt();
            state = 0;
            // The saved race state goes into previousState while the screen sits in state 0.
            previousState = dataIn.readByte();
            playerCollision = dataIn.readByte();
            opponentCollision = dataIn.readByte();
            eventId = dataIn.readByte();
            messageTicks = dataIn.readByte();
            tileDirection = dataIn.readByte();
            menuSelection = dataIn.readByte();
            trackX = dataIn.readByte();
            trackY = dataIn.readByte();
            // mapImage has to be reloaded once trackY is known, because startRace reads its size.
            mapImage = null;
            Runtime.getRuntime().gc();
            mapImage = AppUtils.loadImage(new StringBuffer().append("/map").append(trackX).append("_").append(trackY).append(".png").toString());
            opponentCount = dataIn.readByte();
            playerSlot = dataIn.readByte();
            carModel = dataIn.readByte();
            // levelIndex has to be recomputed before startRace, since the tile loaders branch on
            // it.
            levelIndex = trackX * 3 + trackY;
            raining = dataIn.readBoolean();
            quickRace = dataIn.readBoolean();
            isTimeTrial = dataIn.readBoolean();
            startRace();
            // startRace leaves state 1, so the screen is set back to 0 before the saved values are
            // applied.
            state = 0;
            frameCount = savedFrameCount;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            // Cars load after startRace so their configure calls do not overwrite the restored
            // data.
            player.load(dataIn);
            for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
                cars[carIndex].load(dataIn);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    public final void requestRepaint() {
        canvas.repaint();
    }

    public final void flushRepaint() {
        canvas.serviceRepaints();
    }

    public final int getViewWidth() {
        return canvas.getWidth();
    }

    public final int getViewHeight() {
        return canvas.getHeight();
    }

    /**
     * Returns the running flag, which show sets and hide clears.
     */
    public final boolean isPaused() {
        return running;
    }

    private void loadTileImages() {
        Object placeholder = null;

        // 64 image rows for one-byte levels, 80 for two-byte levels; column 0 holds the plain tile
        // and columns 1 to 3 the variants made later.
        tileImages = new Image[levelIndex < 9 ? 64 : 80][4];
        Image baseImage;
        int baseCount;
        // The strip is cut into 16 px tiles, and the step spreads progress over about 15 points; a
        // 480 px strip has 30 tiles, step 2, so progress climbs to 14.
        int baseStep = (baseCount = (baseImage = AppUtils.loadImage("/baseTiles.png")).getWidth() / 16) / 15;
        for (int tileIndex = 0; tileIndex < baseCount; tileIndex++) {
            tileImages[tileIndex][0] = Image.createImage(16, 16);
            Graphics tileGraphics;
            (tileGraphics = tileImages[tileIndex][0].getGraphics()).drawImage(baseImage, -(tileIndex * 16), 0, 20);
            if (raining) {
                tileGraphics.drawImage(wetFilter, 0, 0, 20);
            }
            loadProgress = (byte) (tileIndex / baseStep);
        }
        Runtime.getRuntime().gc();
        Image extraImage;
        int extraCount;
        int extraStep = (extraCount = (extraImage = AppUtils.loadImage(new StringBuffer().append("/extraTiles").append(trackX).append(".png").toString())).getWidth() / 16) / 15;
        for (int extraIndex = 0; extraIndex < extraCount; extraIndex++) {
            // Tiles from the per-world strip fill rows from 32 upward, after the base tiles.
            tileImages[extraIndex + 32][0] = Image.createImage(16, 16);
            Graphics extraGraphics;
            (extraGraphics = tileImages[extraIndex + 32][0].getGraphics()).drawImage(extraImage, -(extraIndex * 16), 0, 20);
            if (raining) {
                extraGraphics.drawImage(wetFilter, 0, 0, 20);
            }
            loadProgress = (byte) (15 + extraIndex / extraStep);
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Makes variant images for tile 30 up front, then, for each track tile whose type bits call
     * for a variant, draws that tile once through drawImageRegion with the value from
     * getSurfaceGrip; existing variants are reused.
     */
    private void buildTileCache() {
        for (int variant = 1; variant < tileImages[30].length; variant++) {
            tileImages[30][variant] = Image.createImage(16, 16);
            Graphics cacheGraphics = tileImages[30][variant].getGraphics();
            SmallFontRenderer cacheRenderer;
            (cacheRenderer = new SmallFontRenderer(cacheGraphics)).drawImageRegion(tileImages[30][0], 0, 0, 20, getSurfaceGrip(variant << (levelIndex < 9 ? 6 : 8)));
        }

        int cacheStep = tiles.length / 20;

        for (int tileIndex = 0; tileIndex < tiles.length; tileIndex++) {
            int wide = levelIndex > 8 ? 1 : 0;
            short tileValue;
            int typeBits = (tileValue = tiles[tileIndex]) & (wide != 0 ? 768 : 192);
            short baseIndex;
            // The tile id minus one, masked, is the image row; drawMap indexes tileImages the same
            // way, so the two must stay in step.
            short imageIndex = (short) ((baseIndex = (short) (tileValue - 1)) & (wide != 0 ? AppUtils.highMask : AppUtils.lowMask));
            int variantIndex = typeBits >> (wide != 0 ? 8 : 6);
            int grip;
            // build a transformed copy of the tile the first time this variant is needed
            if ((grip = getSurfaceGrip(typeBits)) != 0 && tileImages[imageIndex][variantIndex] == null) {
                tileImages[imageIndex][variantIndex] = Image.createImage(16, 16);
                Graphics cacheGraphics = tileImages[imageIndex][variantIndex].getGraphics();
                SmallFontRenderer cacheRenderer;
                (cacheRenderer = new SmallFontRenderer(cacheGraphics)).drawImageRegion(tileImages[imageIndex][0], 0, 0, 20, grip);
            }

            // Progress runs from 60 toward 80 across the tile list.
            loadProgress = (byte) (60 + tileIndex / cacheStep);
        }
    }

    /**
     * Reads the layout of the current level from tracks.dat and, outside time trials, its
     * checkpoint list from checkpoints.dat; any read error is swallowed and leaves the arrays
     * partly filled.
     */
    private void loadTrackData() {
        try {
            InputStream trackStream = new Object().getClass().getResourceAsStream("/tracks.dat");
            DataInputStream trackData = new DataInputStream(trackStream);
            // skip the tracks stored before this one; later tracks use two bytes per tile
            for (int levelNo = 0; levelNo < levelIndex; levelNo++) {
                // Each record starts with width and height shorts; earlier records are skipped by
                // width times height bytes, doubled from record 9 on, e.g. level 10 skips nine
                // one-byte records and one two-byte record.
                int skip = trackData.readShort() * trackData.readShort();
                if (levelNo >= 9) {
                    skip *= 2;
                }
                AppUtils.skipFully(trackData, skip);
            }

            trackWidth = trackData.readShort();
            trackHeight = trackData.readShort();
            tiles = new short[trackWidth * trackHeight];
            int tileStep = tiles.length / 30;

            for (int tileIndex = 0; tileIndex < tiles.length; tileIndex++) {
                if (levelIndex < 9) {
                    tiles[tileIndex] = (short) trackData.readByte();
                } else {
                    tiles[tileIndex] = trackData.readShort();
                }
                short maskedTile;
                // In rain, each tile whose masked id is 19 or 17 has a one-in-ten chance to become
                // id 0x1F while keeping its variant bits, so the track differs on every load.
                if ((raining && (((maskedTile = (short) (tiles[tileIndex] & (levelIndex < 9 ? AppUtils.lowMask : AppUtils.highMask)))
                        == (short) 19 || maskedTile == (short) 17))) && AppUtils.randomInt(10) == 0) {
                    tiles[tileIndex] = (short) (0x1f | tiles[tileIndex] & (levelIndex < 9 ? 192 : 768));
                }

                loadProgress = (byte) (30 + tileIndex / tileStep);

            }
            trackStream.close();

            if (!isTimeTrial) {
                InputStream checkStream = new Object().getClass().getResourceAsStream("/checkpoints.dat");
                DataInputStream checkData = new DataInputStream(checkStream);
                // Checkpoint records use trackX*2+trackY, like maps.dat; each record is a count
                // short followed by that many pairs of shorts, hence the skip of count*4 bytes.
                int levelSlot = trackX * 2 + trackY;
                for (int slot = 0; slot < levelSlot; slot++) {
                    AppUtils.skipFully(checkData, checkData.readShort() * 4);
                }
                checkpoints = new short[checkData.readShort()][];
                for (int cpIndex = 0; cpIndex < checkpoints.length; cpIndex++) {
                    checkpoints[cpIndex] = new short[]{checkData.readShort(), checkData.readShort()};
                }
                checkStream.close();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Ticks start after 150 ms and repeat every 150 ms; tick passes the same 150 to each car's
     * update.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public final void run() {
                tick();
            }
        }, 150L, 150L);
    }

    private void stopTimer() {
        // Nulling the timer lets a later show build a new one, since a cancelled Timer cannot be
        // rescheduled.
        if (timer != null) {
            timer.cancel();
            timer = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Draws the speed and gear gauge, lap time, place, turn icon, minimap and, in states 3 to 6,
     * the centred panel with its contents. The anchors are MIDP flags: 40 bottom-right, 36
     * bottom-left, 17 top-centre and 20 top-left.
     */
    private void drawHud(Graphics g, SmallFontRenderer text) {
        g.setColor(16777215);
        g.setFont(AppUtils.plainFont);
        g.drawImage(hudImage, getViewWidth() - 2, getViewHeight() - 2, 40);

        g.setColor(0x333333);
        // The grey fill is 11*(200-boost)/200 px tall: 0 px at 200 boost left, 5 px at 100, 11 px
        // at 0.
        g.fillRect(getViewWidth() - 10, getViewHeight() - 48, 7, 11 * (200 - player.getBoostLeft()) / 200);
        g.setColor(0x000000);

        drawSpeedometer(g);

        g.setColor(16777215);
        g.setFont(AppUtils.plainFont);

        if (player.getDisplaySpeed() < 100) {
            text.drawString(Integer.toString(player.getDisplaySpeed()), getViewWidth() - 33 + speedOffsetX, getViewHeight() - 3 + hudBaselineY, 36);
        } else {
            // Three-digit speeds shift 5 px further left so they fit the same space.
            text.drawString(Integer.toString(player.getDisplaySpeed()), getViewWidth() - 33 + speedWideOffsetX + speedOffsetX, getViewHeight() - 3 + hudBaselineY, 36);
        }

        text.drawString(Integer.toString(player.getGear()), getViewWidth() - 11 + lapOffsetX, getViewHeight() - 3 + hudBaselineY, 36);

        g.setFont(AppUtils.plainFont);

        AppUtils.drawText(g, player.getLapTimeText(), 1, 2);

        AppUtils.scratch[0] = Integer.toString(player.getPlace());
        AppUtils.scratch[1] = Integer.toString(opponentCount + 1);
        // Place shown as place over field size, e.g. 2/4 with three opponents, right-aligned to
        // the screen edge.
        lapText = AppUtils.formatMessage("{0}/{1}", AppUtils.scratch);
        AppUtils.drawText(g, lapText, getViewWidth() - 1 - AppUtils.measureText(lapText), 2);

        g.setClip(0, 0, getViewWidth(), getViewHeight());
        if ((playerCollision & 1) > 0) {
            // Cell type 1 sets bit 1 and type 2 bit 2; the type 2 frame is also ORed with 1.
            text.drawImageRegion(turnIcon, getViewWidth() / 2, 10, 17, getTurnIconFrame(true));
        } else if ((playerCollision & 2) > 0) {
            text.drawImageRegion(turnIcon, getViewWidth() / 2, 10, 17, getTurnIconFrame(false) | 1);
        }

        if (!isTimeTrial) {
            g.drawImage(mapImage, 2, getViewHeight() - 2, 36);

            g.setColor(255);
            for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
                // Opponent dots are blue and the player's red, drawn last so it stays on top.
                drawMinimapDot(g, cars[carIndex].getPosX(), cars[carIndex].getPosY());
            }

            g.setColor(0xFF0000);
            drawMinimapDot(g, player.getPosX(), player.getPosY());
        }

        if (state == 4 || state == 5 || state == 6 || state == 3) {
            g.setColor(3561112);
            g.fillRect((getViewWidth() - GameBoard.paneWidth) / 2, GameBoard.paneX, GameBoard.paneWidth, GameBoard.paneHeight);
            g.setColor(15451397);
            g.drawRect((getViewWidth() - GameBoard.paneWidth) / 2, GameBoard.paneX, GameBoard.paneWidth, GameBoard.paneHeight);
            g.drawImage(AppUtils.logoImage, getViewWidth() >> 1, GameBoard.paneX - 2, 17);
        }
        int panelLeft = (getViewWidth() - GameBoard.paneWidth) / 2;
        if (state == 1) {
            // countdown before the start
            AppUtils.drawText(g, Integer.toString(3 - (frameCount / 5)), (getViewWidth() >> 1) - 4, 40);
            g.setClip(0, 0, getViewWidth(), getViewHeight());
            return;
        }
        if (state == 3) {
            g.setColor(15451397);
            g.setFont(AppUtils.plainFont);
            text.drawString(AppUtils.getText(38), getViewWidth() >> 1, GameBoard.paneY + 20, 17);
            AppUtils.scratch[0] = AppUtils.getText(39);
            AppUtils.scratch[1] = Integer.toString(player.getPlace());
            AppUtils.scratch[2] = Integer.toString(opponentCount + 1);
            text.drawString(AppUtils.formatMessage("{0} {1}/{2}", AppUtils.scratch), getViewWidth() >> 1, GameBoard.paneY + GameBoard.itemHeight + 20, 17);
            AppUtils.scratch[0] = AppUtils.getText(40);
            AppUtils.scratch[1] = player.getBestLapText();
            text.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), getViewWidth() >> 1, GameBoard.paneY + GameBoard.itemHeight * 2 + 20, 17);
            if (newRecord) {
                text.drawString(AppUtils.getText(94), getViewWidth() >> 1, GameBoard.paneY + GameBoard.itemHeight * 3 + 20, 17);
            }

        } else {
            if (state == 4) {
                g.setColor(0);
                // The highlight bar moves one item height per selected row, lined up with the four
                // labels below.
                g.fillRoundRect((getViewWidth() - menuWidth) / 2, menuShiftY + GameBoard.paneY + menuTopOffset + GameBoard.itemHeight - 2 + menuSelection * GameBoard.itemHeight, menuWidth, menuHeight, 3, 3);
                g.setColor(15451397);
                int panelTop = GameBoard.paneY;
                int firstY;
                text.drawString(AppUtils.getText(1), getViewWidth() >> 1, firstY = panelTop + (GameBoard.itemHeight + menuTopOffset), 17);
                int secondY;
                text.drawString(AppUtils.getText(4), getViewWidth() >> 1, secondY = firstY + GameBoard.itemHeight, 17);
                int thirdY;
                text.drawString(AppUtils.getText(5), getViewWidth() >> 1, thirdY = secondY + GameBoard.itemHeight, 17);
                text.drawString(AppUtils.getText(43), getViewWidth() >> 1, thirdY + GameBoard.itemHeight, 17);
                drawSoftKeys(g, true, 8, 10);

            } else if (state == 5) {
                g.setColor(0);
                g.fillRoundRect((getViewWidth() - menuWidth) / 2, optionsTopOffset + menuShiftY + GameBoard.paneY + GameBoard.itemHeight - 2, menuWidth, menuHeight, 3, 3);
                g.setColor(15451397);
                text.drawString(AppUtils.getText(85), panelLeft + 26, optionsTopOffset + GameBoard.paneY + GameBoard.itemHeight, 20);
                int boxX = getViewWidth() - panelLeft - 34;
                int boxY = optionsTopOffset + GameBoard.paneY + GameBoard.itemHeight - 4 + 8;
                g.drawRect(boxX, boxY - 4, 8, 7);

                // check mark when sound is on
                if (midlet.isSoundEnabled()) {
                    g.drawLine(boxX + 2, boxY + 2 - 4, boxX + 3, boxY + 5 - 4);
                    g.drawLine(boxX + 3, boxY + 5 - 4, boxX + 6, boxY + 2 - 4);
                }
                drawSoftKeys(g, true, 8, 10);
            } else if (state == 6) {
                g.setColor(15451397);

                // Up to six lines from menuSelection, clipped at the end of the list.
                for (int itemIndex = menuSelection; itemIndex <= Math.min(menuItems.length - 1, menuSelection + 5); itemIndex++) {
                    text.drawString(menuItems[itemIndex], panelLeft + 10, GameBoard.paneY + 20 + (itemIndex - menuSelection) * GameBoard.itemHeight, 20);
                }
                int scrollRange;
                if ((scrollRange = menuItems.length - 5) >= 1) {
                    int scrollX = 0;
                    int barX = getViewWidth() - panelLeft - 6;
                    g.drawLine(barX, 40, barX, 90);
                    // The bar spans y 40 to 90; with 10 lines scrollRange is 5, the thumb is 10 px
                    // tall and sits at y 80 when the top line is 4.
                    g.fillRect(barX - 1, 40 + menuSelection * 50 / scrollRange, 3, Math.max(1, 50 / scrollRange));
                }
                drawSoftKeys(g, true, 8, 10);
            }
        }
    }

    /**
     * With swap the two text ids change sides; the right-hand label, or the left one without swap,
     * is hidden in state 6.
     */
    private void drawSoftKeys(Graphics graphics, boolean swap, int leftKey, int rightKey) {
        if (swap) {
            int temp = leftKey;
            leftKey = rightKey;
            rightKey = temp;
        }
        graphics.setColor(3561112);
        graphics.fillRect(0, getViewHeight() - GameBoard.itemHeight - hudBottomPad, getViewWidth(), GameBoard.itemHeight);
        graphics.setFont(AppUtils.plainFont);
        graphics.setColor(0);
        graphics.setColor(15451397);
        if (!swap) {
            if (state != 6) {
                textPainter.drawString(AppUtils.getText(leftKey), 1, getViewHeight() - 1 + softKeyShift, 36);
            }
            textPainter.drawString(AppUtils.getText(rightKey), getViewWidth() - 1, getViewHeight() - 1 + softKeyShift, 40);
        } else {
            textPainter.drawString(AppUtils.getText(leftKey), 1, getViewHeight() - 1 + softKeyShift, 36);
            if (state != 6) {
                textPainter.drawString(AppUtils.getText(rightKey), getViewWidth() - 1, getViewHeight() - 1 + softKeyShift, 40);
            }
        }
    }

    /**
     * Turns the stored direction into the last argument for drawImageRegion: 1 gives 8 for left
     * and 2 for right, 3 the reverse, 2 gives 4 either way, other values 0.
     */
    private int getTurnIconFrame(boolean left) {
        switch (tileDirection & 255) {
            case 1:
                if (left) {
                    return 8;
                }
                return 2;
            case 2:
                return 4;
            case 3:
                if (left) {
                    return 2;
                }
                return 8;
            default:
                return 0;
        }
    }

    private void drawMinimapDot(Graphics g, int x, int y) {
        // Scales the same way as sampleTile, but places the dot from a fixed origin at (1, 88)
        // instead of from the drawn minimap's position.
        g.fillRect(1 + x * 100 / (trackWidth * 16) * mapWidth / 100, 88 + y * 100 / (trackHeight * 16) * mapHeight / 100, 2, 2);
    }

    /**
     * Runs on the Timer thread. It advances the state, moves and ranks the cars, and then blocks
     * on serviceRepaints until the frame is painted.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        long elapsed = 0;
        lastFrameTime = now;

        // Menus freeze frameCount, so the countdown and the finish delay stop while paused.
        if (state < 4) {
            frameCount++;
        }
        if (message != null) {
            messageTicks++;
            if (messageTicks > 15) {
                message = null;
                messageTicks = 0;
            }
        }

        // Rain moves in every state except loading and the pause menu.
        if (state > 0 && raining && sparks != null && state != 4) {
            for (int sparkIndex = sparks.length - 1; sparkIndex >= 0; sparkIndex--) {
                sparks[sparkIndex].update(cameraX, cameraY);
            }
        }

        switch (state) {
            case 1: {
                // During the countdown only the player is updated; the opponents stay still until
                // state 2.
                player.update(150);
                if (frameCount == 15) {
                    state = 2;
                    for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
                        cars[carIndex].enterRaceMode();
                    }
                    player.enterRaceMode();
                }
                break;
            }
            case 2: {
                // Marked sampling also refreshes tileDirection for the HUD turn icon.
                playerCollision = sampleTileNearby(player.getPosX(), player.getPosY(), true);

                if (isTimeTrial) {
                    // Crossing world y 100 ends a time trial straight away, after one lap.
                    if (player.getPosY() < 100) {
                        player.completeLap();
                        newRecord = midlet.isNewBest(trackX, trackY, player.getBestLap());
                        state = 3;
                        frameCount = 0;
                        message = null;
                    }
                } else if (playerCollision == 4 && player.getCheckpoint() == 0) {
                    player.completeLap();
                    message = AppUtils.getText(23);
                    if (player.getLapsCompleted() >= requiredLaps) {
                        newRecord = midlet.isNewBest(trackX, trackY, player.getBestLap());
                        state = 3;
                        frameCount = 0;
                        message = null;
                    }
                }

                // Any nonzero cell near the current anchor moves the car on to the next
                // checkpoint, wrapping past the last one to 0.
                if (!isTimeTrial && playerCollision > 0 && player.isClose()) {
                    byte checkpointCur;
                    byte nextCheckpoint;
                    if ((nextCheckpoint = (byte) ((checkpointCur = player.getCheckpoint()) + 1)) >= checkpoints.length) {
                        nextCheckpoint = 0;
                    }
                    player.setCheckpoint(nextCheckpoint);
                    player.setAnchor(checkpoints[nextCheckpoint]);
                }

                player.update(150);

                // A car that just finished is switched to idle after its final update.
                if (state == 3) {
                    player.enterIdleMode();
                }

                for (int carIndex = opponentCount - 1; carIndex >= 0; carIndex--) {
                    // Opponents are sampled without marking, so tileDirection stays the player's.
                    opponentCollision = sampleTileNearby(cars[carIndex].getPosX(), cars[carIndex].getPosY(), false);
                    if (opponentCollision == 4 && cars[carIndex].getCheckpoint() == 0) {
                        cars[carIndex].completeLap();
                    }

                    if (isTimeTrial) {
                        // In a time trial each opponent that finishes goes idle once and raises
                        // lapCount.
                        if (cars[carIndex].getPosY() < 100 && !cars[carIndex].isIdle()) {
                            cars[carIndex].completeLap();
                            cars[carIndex].enterIdleMode();
                            lapCount++;
                        }
                    } else if (opponentCollision > 0 && cars[carIndex].isClose()) {
                        byte checkpointCur;
                        byte nextCheckpoint;
                        if ((nextCheckpoint = (byte) ((checkpointCur = cars[carIndex].getCheckpoint()) + 1)) >= checkpoints.length) {
                            nextCheckpoint = 0;
                        }
                        cars[carIndex].setCheckpoint(nextCheckpoint);
                        cars[carIndex].setAnchor(checkpoints[nextCheckpoint]);
                    }
                    cars[carIndex].update(150);
                }

                // A finished time trial uses lapCount; e.g. two opponents already over the line
                // make it 3, so the player is third. Opponents finishing in this same tick count
                // as ahead.
                if (state == 3 && isTimeTrial) {
                    player.setPlace(lapCount);
                } else {
                    player.setPlace(computePosition());
                }

                for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
                    cars[carIndex].setRaceStarted(true);
                }

                for (int hitIndex = opponentCount - 1; hitIndex >= 0; --hitIndex) {
                    // Hit boxes are shrunk by 6 px each way; the first opponent hit ends the
                    // check, and that opponent is slowed only when player.isCollided reports true.
                    if (player.collideWith(cars[hitIndex].getPosX(), cars[hitIndex].getPosY(), cars[hitIndex].getHitWidth() - 6, cars[hitIndex].getHitHeight() - 6, cars[hitIndex].getAngleIndex())) {
                        if (player.isCollided()) {
                            cars[hitIndex].slowDown();
                        }
                        break;
                    }
                }

                for (int outerIndex = opponentCount - 1; outerIndex >= 0; outerIndex--) {
                    // Each opponent stops checking at its first contact.
                    for (int innerIndex = opponentCount - 1; innerIndex >= 0; innerIndex--) {
                        if (outerIndex == innerIndex) {
                            continue;
                        }
                        if (cars[outerIndex].collideWith(cars[innerIndex].getPosX(), cars[innerIndex].getPosY(), cars[innerIndex].getHitWidth() - 6, cars[innerIndex].getHitHeight() - 6, cars[innerIndex].getAngleIndex())) {
                            break;
                        }
                    }
                }
                player.checkWallCollision();
                for (int carIndex = opponentCount - 1; carIndex >= 0; carIndex--) {
                    cars[carIndex].checkWallCollision();
                }
                // Runs every tick, so the message stays up for as long as the player stands still.
                if (!player.isMoving()) {
                    showMessage(AppUtils.getText(42));
                }

                // the camera follows the player unless another car is targeted
                if (cameraTarget == opponentCount) {
                    cameraX = player.getPosX() - (getViewWidth() >> 1);
                    cameraY = player.getPosY() - (getViewHeight() >> 1);
                    break;
                }
                cameraX = cars[cameraTarget].getPosX() - (getViewWidth() >> 1);
                cameraY = cars[cameraTarget].getPosY() - (getViewHeight() >> 1);
                break;
            }
            case 3: {
                // frameCount was reset at the finish, so the result panel shows for 21 ticks,
                // about 3.15 s, before the race is handed back; a place of 1 counts as a win.
                if (frameCount == 21) {
                    midlet.endRace(trackX, trackY, quickRace, player.getPlace() == 1, eventId, newRecord, player.getBestLap());
                    return;
                }
                break;
            }
        }
        requestRepaint();
        flushRepaint();
    }

    /**
     * Starts at 1 and adds one for each opponent ranked ahead: more laps first, then a higher
     * checkpoint, then for equal checkpoints a larger getLastDist on the player's side.
     */
    private byte computePosition() {
        byte position = 1;
        for (int carIndex = 0; carIndex < opponentCount; carIndex++) {
            if (player.getLapsCompleted() < cars[carIndex].getLapsCompleted()) {
                position++;
                continue;
            }
            if (player.getLapsCompleted() != cars[carIndex].getLapsCompleted()) {
                continue;
            }
            if (player.getCheckpoint() < cars[carIndex].getCheckpoint()) {
                // Checkpoint 0 after the wrap means the last checkpoint is behind, so a player at
                // 0 does not lose to a car with a higher index, and a car at 0 beats a player with
                // a higher one.
                if (player.getCheckpoint() != 0) {
                    position++;
                }
                continue;
            }
            if (player.getCheckpoint() == cars[carIndex].getCheckpoint()) {
                if (player.getLastDist() > cars[carIndex].getLastDist()) {
                    position++;
                }
                continue;
            }
            if (cars[carIndex].getCheckpoint() == 0) {
                position++;
            }
        }
        return position;
    }

    /**
     * startX comes from startColumns, e.g. level 0 gives 2 + 3*16 = 50; startY is fixed at 1750
     * without a minimap grid, and if no start cell exists it keeps its old value.
     */
    private void computeStartPosition() {
        startX = 2 + startColumns[trackX * 3 + trackY] * 16;

        if (mapData == null) {
            startY = 1750;
            return;
        }

        // the start line is marked with value 15 on the minimap
        for (int mapIndex = 0; mapIndex < mapData.length; mapIndex++) {
            if ((mapData[mapIndex] & 0xFFF) == 15) {
                // The cell's row is scaled to world pixels: row 30 on a 60-row map of a
                // 100-tile-high track gives 30*100*1600/6000 = 800.
                startY = mapIndex / mapWidth *
                        100 * trackHeight * 16 / (mapHeight * 100);
                return;
            }
        }
    }

    /**
     * Draws one tile more than the view on every side, shifted by the camera's remainder within a
     * tile, so partial tiles at the edges are covered while scrolling.
     */
    private void drawMap(Graphics graphics, SmallFontRenderer text, int camX, int camY) {
        try {
            int offsetX = 0 - camX % 16;
            int offsetY = 0 - camY % 16;
            int firstCol = camX / 16;
            int firstRow = camY / 16;
            for (int dx = -1; dx <= tilesAcross; dx++) {
                for (int dy = -1; dy <= tilesDown; dy++) {
                    int tileId;
                    if ((tileId = getTile(firstCol + dx, firstRow + dy)) == 0) {
                        // Off-track or empty cells use id 32, so the background tile fills the
                        // space.
                        tileId = 32;
                    }
                    int typeBits = tileId & (levelIndex < 9 ? 192 : 768);
                    int imageIndex = tileId - 1;
                    int variant = typeBits >> (levelIndex < 9 ? 6 : 8);
                    int maskBits = levelIndex < 9 ? AppUtils.lowMask : AppUtils.highMask;
                    graphics.drawImage(tileImages[imageIndex & maskBits][variant], offsetX + dx * 16, offsetY + dy * 16, 20);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Maps the two variant bits to the value buildTileCache passes to drawImageRegion: 1 gives 8,
     * 2 gives 4, 3 gives 2, and 0 gives 0, which means no variant image is built.
     */
    private int getSurfaceGrip(int typeBits) {
        switch (typeBits >> (levelIndex < 9 ? 6 : 8)) {
            case 1:
                return 8;
            case 2:
                return 4;
            case 3:
                return 2;
        }
        return 0;
    }

}
