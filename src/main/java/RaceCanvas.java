/*
 * Runs one race on a top-down tile track: it loads assets and track data, moves the race forward
 * on a 100 ms timer, handles keys, and draws the scene, the HUD and the in-race menus. loadTrack
 * stores the race settings and the minimap image. prepareRace then loads tiles, cells and
 * checkpoints and places the AI cars and the player. start launches the timer, whose tick moves
 * the state from get-ready through racing to complete and then ends the round through the midlet.
 * The byte field state is shared by tick, onKey and render and picks what each one does; pause
 * keeps the interrupted state in prevState. saveState and loadState use the same field order, so a
 * race can be rebuilt from the saved bytes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas implements RaceView {
  /**
   * Start-line column per track, indexed by world*3+level in computeStart; startX becomes 2 +
   * value*16 pixels, so 121 gives 1938.
   */
  private final short[]        trackWidths      = { 3, 121, 3, 4, 4, 4, 44, 63, 3, 45, 6, 6 };
  /**
   * Values of state. pause() and saveState compare them numerically: only 1 to 3 can be paused,
   * and anything below STATE_PAUSE counts as an active state worth saving.
   */
  private static final byte    STATE_GET_READY = 1;
  private static final byte    STATE_EVENT     = 2;
  private static final byte    STATE_COMPLETE  = 3;
  private static final byte    STATE_PAUSE     = 4;
  private static final byte    STATE_CREDITS   = 6;
  private static final byte    STATE_OPTIONS   = 5;
  private static final byte    STATE_LOAD      = 0;
  /**
   * Bits tested in zoneFlag by drawHud to pick the turn arrow; tileFlagAt returns 1 or 2 for the
   * two turn zones and 4 for the lap line.
   */
  private static final byte    FLAG_TURN_LEFT  = 1;
  private static final byte    FLAG_TURN_RIGHT = 2;

  // World state
  private Image[][]            tileImages       = null;
  /**
   * Track cells in row-major order, mapCols per row. Each value holds a 1-based tile id plus two
   * rotation bits (mask 192 for tracks below 9, 768 for the rest); 0 marks an empty cell.
   */
  private short[]              tiles            = null;
  private int                  mapCols, mapRows;
  /**
   * Pairs of {x, y}; entry 0 is the lap point. In bonus mode prepareRace replaces it with a
   * two-entry list whose second point is the finish area.
   */
  private short[][]            checkpoints      = null;
  /**
   * One code per minimap pixel, mapImageWidth per row, from maps.dat; null in bonus mode, which
   * makes tileFlagAt always return 0.
   */
  private short[]              trackMap         = null;
  private short                mapImageWidth;
  private short                mapImageHeight;
  /**
   * Index into cars of the car the camera follows; a value equal to carCount means the player.
   */
  private short                cameraCarIndex;

  // Cars
  private Car[]                cars             = null;
  private Car                  player           = null;
  /**
   * World position of the start line from computeStart; the starting grid and the white line in
   * render are placed relative to it.
   */
  private int                  startX, startY;
  public int                   trackId;

  // Rendering / UI images
  private GameMidlet           midlet           = null;
  private GameCanvas           canvas           = null;
  private DirectGraphics       directGraphics   = null;
  private Timer                timer            = null;
  private String               message          = null;
  private String               lapText          = null;
  private Image                turnArrow        = null;
  private Image                hudImage         = null, nosImage = null, smokeImage = null;
  private Image                mapImage         = null;
  private SmokeParticle[]      smokeParticles   = null;
  private String[]             menuItems        = null;

  // Game metrics
  private int                  cameraX;
  private int                  cameraY;
  /**
   * Ticks spent in the current state; tick counts it only while state is below STATE_PAUSE, so
   * menus freeze the countdown and the finish delay.
   */
  private int                  stateTicks;
  private int                  carModel;

  // Input
  public int                   lastAction;

  // State flags
  private byte                 state;
  /**
   * zoneFlag is the player's tileFlagNear result for this tick; otherZone is reused as scratch for
   * each AI car.
   */
  private byte                 zoneFlag, otherZone, difficulty, messageTicks;
  /**
   * 15 minus the turn nibble found by tileFlagAt; getArrowAngle draws an arrow only for 1 to 3.
   */
  private byte                 turnDir;
  private byte                 prevState;
  /**
   * Highlighted row in the pause and options menus, and the first visible line on the text screen.
   */
  private byte                 menuIndex;
  private byte                 worldIndex, levelIndex, carCount;
  private byte                 playerStartPos;
  /**
   * Percent shown by the loading bar; render draws it as that many pixels of a 100-pixel bar.
   */
  private byte                 loadProgress;
  private byte                 aiSkill;
  /**
   * Bonus-mode finishing order; starts at 1 and grows by one for each AI car that finishes first,
   * so it becomes the player's place.
   */
  private byte                 finishedCount;

  // Flags
  private boolean              running;
  private boolean              wetRoad, specialMode, bonusMode, newBest;
  private byte                 finishPos;

  // Layout
  private byte                 tileCols, tileRows;

  // Time
  private long lastTickTime;

  // Overlay drawn on the tiles in wet weather
  private Image                wetOverlay       = null;

  // Inner particle
  private final class SmokeParticle {
    /**
     * A falling streak at (originX, offsetY) in screen space; after it lands, targetX/targetY keep
     * the camera position at landing so the 3x3 dot stays fixed in the world.
     */
    private int  originX;
    private int  offsetY;
    private int  targetX;
    private int  targetY;
    /**
     * 0 while falling; 1 to 15 while the dot is shown, then reset.
     */
    private byte phase;
    /**
     * Screen y at which the streak lands, between half and all of the screen height.
     */
    private int  limitY;

    SmokeParticle() {
      this.originX = Util.random(RaceCanvas.this.getScreenWidth());
      // Random start between about -height and +height/2, so the streaks do not all fall in step.
      this.offsetY = Util.random(RaceCanvas.this.getScreenHeight() >> 1) - Util.random(RaceCanvas.this.getScreenHeight());
      this.phase   = 0;
      this.limitY  = (RaceCanvas.this.getScreenHeight() >> 1) + Util.random(RaceCanvas.this.getScreenHeight() >> 1);
    }

    /**
     * Called each tick with the camera position. A falling streak drops 8 px a tick until it
     * passes limitY, then records the camera and counts up; past phase 15 it restarts above the
     * screen.
     */
    public final void emit(int x, int y) {
      if(this.phase == 0 && this.offsetY > this.limitY) {
        this.targetX = x;
        this.targetY = y;
        this.phase++;
      } else if(this.phase > 0) {
        // Phase runs 1..15 while shown; the 16th call resets, so a dot lasts 15 ticks, about 1.5
        // s.
        if(++this.phase > 15) this.reset();
      } else this.offsetY += 8;
    }

    public final void reset() {
      this.originX = Util.random(RaceCanvas.this.getScreenWidth());
      // Restarts up to a full screen height above the top edge, so each streak drops in again from
      // out of view.
      this.offsetY = -Util.random(RaceCanvas.this.getScreenHeight());
      this.phase   = 0;
      this.limitY  = (RaceCanvas.this.getScreenHeight() >> 1) + Util.random(RaceCanvas.this.getScreenHeight() >> 1);
    }

    public final void paint(Graphics g, int xcam, int ycam) {
      if(this.phase == 0) g.fillRect(this.originX, this.offsetY, 1, 4);
      else                g.fillRect(this.originX + this.targetX - xcam, this.offsetY + this.targetY - ycam, 3, 3);
    }
  }

  // Construction / init
  public RaceCanvas(final GameMidlet midlet, GameCanvas canvas) {
    this.midlet  = midlet;
    this.canvas  = canvas;
    this.state   = STATE_LOAD;
    this.loadProgress = 0;

    this.turnArrow   = Util.loadImage("/rightTurn.png");
    this.hudImage    = Util.loadImage("/hud.png");
    this.nosImage    = Util.loadImage("/nos.png");
    this.smokeImage  = Util.loadImage("/smoke.png");
    this.wetOverlay  = Util.loadImage("/wetFilter.png");

    // Fifteen particles are made once here and reused for every race; tick and render touch them
    // only on wet roads.
    this.smokeParticles = new SmokeParticle[15];
    for(int i = 0; i < this.smokeParticles.length; i++) this.smokeParticles[i] = new SmokeParticle();

    // Four AI car slots exist in all, so carCount in loadTrack must stay at 4 or below; the player
    // is a separate Car built with false in the same constructor slot.
    this.cars = new Car[4];
    for(int i = 0; i < this.cars.length; i++) this.cars[i] = new Car(this.midlet, this, true, this.getScreenWidth(), this.getScreenHeight());
    this.player = new Car(this.midlet, this, false, this.getScreenWidth(), this.getScreenHeight());
  }

  /**
   * Stores the settings for the next race and loads its minimap image; it does not build the
   * track. prepareRace must follow, and it reads the fields set here.
   */
  public final void loadTrack(byte world, byte level, byte playerSel, int car, byte carCnt, byte aiLevel, boolean wetRoad, boolean special, boolean bonus, byte diff) {
    this.wetRoad      = wetRoad;
    this.specialMode  = special;
    this.difficulty   = diff;
    this.bonusMode    = bonus;
    this.worldIndex   = world;
    this.levelIndex   = level;
    this.carCount     = carCnt;
    this.playerStartPos = playerSel;
    this.aiSkill      = aiLevel;
    this.carModel     = car;
    // Track index used for tile data, tile width and the trackWidths table; for example world 2,
    // level 1 gives 7. The minimap tables use world*2+level instead.
    this.trackId      = world * 3 + level;
    this.state        = STATE_LOAD;
    this.loadProgress = 0;
    this.stateTicks   = 0;
    this.messageTicks = 0;
    this.zoneFlag     = 0;
    this.message      = null;
    // Drops the old minimap image before gc and the new load, so two map images are never held at
    // once.
    this.mapImage     = null;
    System.gc();
    this.mapImage     = Util.loadImage("/map" + world + "_" + level + ".png");
  }

  /**
   * Builds the race from the fields set by loadTrack: it loads tiles, cells and checkpoints, finds
   * the start, and places every car. It sets loadProgress after each step for the loading screen
   * and ends in STATE_GET_READY.
   */
  public final void prepareRace() {
    // Number of 16-px tiles across and down, rounded up: 176 px gives 11 columns and 208 px gives
    // 13 rows.
    this.tileCols = (byte)(this.getScreenWidth() / 16);
    if(this.getScreenWidth() % 16 > 0) this.tileCols++;
    this.tileRows = (byte)(this.getScreenHeight() / 16);
    if(this.getScreenHeight() % 16 > 0) this.tileRows++;

    this.tiles       = null;
    this.tileImages  = null;
    this.checkpoints = null;
    this.trackMap    = null;
    System.gc();

    // The order matters: loadTiles needs trackId and wetRoad, buildTileVariants needs the cells
    // from loadTrackData, and computeStart needs trackMap and the map image size.
    this.loadTiles();
    this.loadProgress = 30;
    this.loadTrackData();
    this.loadProgress = 60;
    this.buildTileVariants();
    this.loadProgress = 80;

    if(!this.bonusMode) {
      this.trackMap = Util.loadShorts(null, "/maps.dat", this.worldIndex * 2 + this.levelIndex);
      // mapImage was loaded by loadTrack or loadState; its size is used to scale world positions
      // onto trackMap and the minimap.
      this.mapImageWidth  = (short)this.mapImage.getWidth();
      this.mapImageHeight = (short)this.mapImage.getHeight();
    } else {
      this.finishedCount = 1;
    }

    this.computeStart();
    // Bonus mode has no checkpoint file, so entry 1 points every car at a spot just right of the
    // start line at y 100, where the finish test in tick fires.
    if(this.bonusMode) this.checkpoints = new short[][] { { 0, 0 }, { (short)(this.startX + 16), 100 } };

    this.loadProgress = 85;
    for(int i = 0; i < this.carCount; i++) {
      // Bonus mode lines the cars up in one row 24 px apart; otherwise two columns 32 px apart,
      // one row every 48 px. For i = 3: x = startX+56, y = startY+208.
      if(this.bonusMode) this.cars[i].init(this.aiSkill, this.startX + 16 + i * 24, this.startY + 64, Car.opponentModel(this.carModel), (byte)i, true, this.trackId, true);
      else               this.cars[i].init(this.aiSkill, this.startX + 24 + i % 2 * 32, this.startY + i * 48 + 64, Car.opponentModel(this.carModel), (byte)i, false, this.trackId, true);
      if(this.checkpoints != null) this.cars[i].setTarget(this.checkpoints[1]);
    }
    this.loadProgress = 95;
    // The player takes the next grid slot after the AI cars and gets id carCount+1.
    if(this.bonusMode) this.player.init(this.playerStartPos, this.startX + 16 + this.carCount * 24, this.startY + 64, this.carModel, (byte)(this.carCount + 1), true, this.trackId, true);
    else               this.player.init(this.playerStartPos, this.startX + 24 + this.carCount % 2 * 32, this.startY + this.carCount * 48 + 64, this.carModel, (byte)(this.carCount + 1), false, this.trackId, true);

    if(this.checkpoints != null) this.player.setTarget(this.checkpoints[1]);
    // Points the camera at the player, see cameraCarIndex.
    this.cameraCarIndex = (short)this.carCount;
    this.loadProgress   = 100;
    // Centres the camera on the player: 176 px wide means camera x = player x - 88.
    this.cameraX        = this.player.getX() - (this.getScreenWidth() >> 1);
    this.cameraY        = this.player.getY() - (this.getScreenHeight() >> 1);

    this.state      = STATE_GET_READY;
    // Number of laps the player must complete; tick compares getLaps() with it.
    this.finishPos  = 2;
    this.stateTicks = 0;
    // Stored for timing; tick overwrites it on each run.
    this.lastTickTime = System.currentTimeMillis();
  }

  public final Image getNosImage() { return this.nosImage; }

  public final Image getSmokeImage() { return this.smokeImage; }

  // ---------- Rendering ----------
  public final void render(final Graphics g) {
    // Clip is reset to a fixed 176x208 area before each frame, undoing the clip left by the
    // loading bar or HUD.
    g.setClip(0, 0, 176, 208);
    this.directGraphics = DirectUtils.getDirectGraphics(g);

    switch(this.state) {
      // Loading screen: title, world and level names, weather, car count, then the minimap or the
      // bonus text, and a progress bar.
      case STATE_LOAD: {
        g.setColor(0x365698);
        g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        g.setColor(0xEBC505);
        g.setFont(Util.font);
        g.drawString(Util.getString(45), this.getScreenWidth() >> 1, 5, 17);
        g.drawString(Util.getWorldName(this.worldIndex), this.getScreenWidth() >> 1, 30, 17);

        String label = Util.getLevelName(this.levelIndex);
        // In special mode the level label that matches string 56 is shown as string 11.
        if(this.specialMode && label.equals(Util.getString(56))) label = Util.getString(11);
        g.drawString(label, this.getScreenWidth() >> 1, 50, 17);

        Util.formatArgs[0] = Util.getString(51);
        Util.formatArgs[1] = Util.getString(this.wetRoad ? 14 : 13);
        g.drawString(Util.format("{0} {1}", Util.formatArgs), this.getScreenWidth() >> 1, 70, 17);

        Util.formatArgs[0] = Util.getString(52);
        Util.formatArgs[1] = Integer.toString(this.carCount);
        g.drawString(Util.format("{0} {1}", Util.formatArgs), this.getScreenWidth() >> 1, 90, 17);

        if(this.bonusMode) {
          g.drawString(Util.getString(58), this.getScreenWidth() >> 1, 110, 17);
          g.drawString(Util.getString(59), this.getScreenWidth() >> 1, 123, 17);
        } else if(!this.bonusMode && this.mapImage != null) {
          g.drawImage(this.mapImage, this.getScreenWidth() >> 1, 115, 17);
        }

        // Clips the bar image to loadProgress pixels from its left edge, so 60 shows 60 px inside
        // the 100-px outline drawn below.
        g.setClip((this.getScreenWidth() - Util.loadingBar.getWidth()) / 2, 150, this.loadProgress, 8);
        g.drawImage(Util.loadingBar, this.getScreenWidth() / 2, 150, 17);
        g.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());

        Util.formatArgs[0] = Integer.toString(Math.min(100, this.loadProgress));
        g.drawString(Math.min(100, this.loadProgress) + "%", this.getScreenWidth() >> 1, 165, 17);
        g.drawString(Util.format("{0}%", Util.formatArgs), this.getScreenWidth() >> 1, 165, 17);
        g.setColor(0);
        g.drawRect((this.getScreenWidth() - Util.loadingBar.getWidth()) / 2, 150, 100, 8);
        break;
      }

      case STATE_GET_READY:
      case STATE_EVENT:
      case STATE_COMPLETE:
      case STATE_PAUSE:
      case STATE_OPTIONS:
      // All race states draw the track and cars; the menu states add their panel through drawHud.
      case STATE_CREDITS: {
        int drawCamX = this.cameraX;
        int drawCamY = this.cameraY;
        // While the player is shaking during racing, the view jitters by 0 to 4 px on each axis
        // for that frame only; cameraX/Y stay unchanged.
        if(this.player.isShaking() && this.state == STATE_EVENT) {
          drawCamX += Util.random(5);
          drawCamY += Util.random(5);
        }
        this.drawMap(g, this.directGraphics, drawCamX, drawCamY);

        g.setColor(0xFFFFFF);
        int startLineX = this.startX - drawCamX;
        // The start line is drawn 48 px below startY, 76 px wide.
        int startLineY = this.startY - drawCamY + 48;
        g.fillRect(startLineX, startLineY, 76, 2);

        // Bonus finish line at world y 110, just below the y 100 threshold that ends the bonus
        // race in tick.
        if(this.bonusMode) g.fillRect(this.startX - drawCamX, 110 - drawCamY, 76, 2);

        for(int i = 0; i < this.carCount; i++) this.cars[i].paint(g, this.directGraphics, drawCamX, drawCamY, false, 0, 0);
        this.player.paint(g, this.directGraphics, drawCamX, drawCamY, false, 0, 0);

        // Particles are drawn only on wet roads, matching tick, which moves them only then.
        if(this.wetRoad) {
          g.setColor(0x98E6FF);
          for(byte i = 0; i < this.smokeParticles.length; i++) this.smokeParticles[i].paint(g, drawCamX, drawCamY);
        }

        g.setFont(Util.font);
        g.setColor(0xFFFFFF);
        this.drawHud(g, this.directGraphics);

        // The message box is hidden while a menu panel or the results panel is shown, so they do
        // not overlap.
        if(this.message != null && this.state != STATE_COMPLETE && this.state != STATE_PAUSE && this.state != STATE_OPTIONS && this.state != STATE_CREDITS) {
          g.setColor(0x365698);
          g.fillRect((this.getScreenWidth() - 90) / 2, 27, 90, 15);
          g.setColor(0xEBC505);
          g.drawRect((this.getScreenWidth() - 90) / 2, 27, 90, 15);
          g.drawString(this.message, this.getScreenWidth() >> 1, 30, 17);
        }
        break;
      }
    }
  }

  /**
   * Draws the speedometer needle from a pivot near the bottom-right corner: level 0 points left, 4
   * straight up, 7 and above point right.
   */
  public final void drawSpeedGauge(Graphics g) {
    int w = this.getScreenWidth() - 19;
    int h = this.getScreenHeight() - 21;
    switch(this.player.getSpeedLevel()) {
      case 0: { g.drawLine(w - 14, h, w, h); break; }
      case 1: { g.drawLine(w - 12, h - 4, w, h); break; }
      case 2: { g.drawLine(w - 9, h - 10, w, h); break; }
      case 3: { g.drawLine(w - 5, h - 12, w, h); break; }
      case 4: { g.drawLine(w, h - 14, w, h); break; }
      case 5: { g.drawLine(w + 4, h - 12, w, h); break; }
      case 6: { g.drawLine(w + 9, h - 10, w, h); break; }
      case 7: { g.drawLine(w + 11, h - 4, w, h); break; }
      default: { g.drawLine(w + 11, h, w, h); break; }
    }
  }

  /**
   * Restores the state saved by pause() or loadState.
   */
  public final void resume() { this.state = this.prevState; }

  /**
   * Positive when the player is farther down the track (larger y) than the given car.
   */
  public final int gapTo(final Car c) { return this.player.getY() - c.getY(); }

  /**
   * Returns the player's place, not a lap count.
   */
  public final byte getPlayerLap() { return this.player.getPlace(); }

  /**
   * Ranks a car by y alone: 1 plus one for the player and for each AI car with a smaller y. A car
   * compared with itself never adds to the count.
   */
  public final byte getRankOf(final Car car) {
    byte rank = 1;
    if(car.getY() > this.player.getY()) rank = 2;
    for(int i = 0; i < this.carCount; i++) if(car.getY() > this.cars[i].getY()) rank++;
    return rank;
  }

  /**
   * Looks up the minimap code under a world point and classifies it: 1 if only bits 8-11 are set,
   * 2 if only bits 4-7, 4 if only bits 0-3, else 0. With setTurn a turn zone also stores 15 minus
   * its nibble in turnDir, so nibble 14 gives turnDir 1.
   */
  public final byte tileFlagAt(int x, int y, boolean setTurn) {
    byte flag = 0;
    if(this.trackMap == null) return 0;
    try {
      // scale world coordinates down to the track map image
      int gridX = x * 100 / (this.mapCols * 16);
      // World to map-image pixel in two percent steps: with 40 columns (640 px) and a 60-px-wide
      // map, x 320 gives 50% and then pixel 30.
      int gridY = y * 100 / (this.mapRows * 16);
      int px = gridX * this.mapImageWidth / 100;
      int py = gridY * this.mapImageHeight / 100;
      int idx = py * this.mapImageWidth + px;
      int val = this.trackMap[idx];
      if((val & 3840) > 0 && (val & 255) == 0) {
        flag = 1;
        if(setTurn) this.turnDir = (byte)(15 - ((val & 3840) >> 8));
      } else if((val & 240) > 0 && (val & 3855) == 0) {
        flag = 2;
        if(setTurn) this.turnDir = (byte)(15 - ((val & 240) >> 4));
      } else if((val & 15) > 0 && (val & 4080) == 0) {
        flag = 4;
      }
    } catch(ArrayIndexOutOfBoundsException ex) { }
    return flag;
  }

  /**
   * When setTurn is set and the point itself is in no zone, it tries 16 px right, left, down and
   * up in that order and keeps the first nonzero result. AI cars call it without setTurn, so only
   * the exact point counts for them.
   */
  public final byte tileFlagNear(int x, int y, boolean setTurn) {
    byte f = this.tileFlagAt(x, y, setTurn);
    if(setTurn) {
      if(f == 0) f = this.tileFlagAt(x + 16, y, setTurn);
      if(f == 0) f = this.tileFlagAt(x - 16, y, setTurn);
      if(f == 0) f = this.tileFlagAt(x, y + 16, setTurn);
      if(f == 0) f = this.tileFlagAt(x, y - 16, setTurn);
    }
    return f;
  }

  /**
   * Restarts the display timer; tick clears the message after 16 ticks.
   */
  public final void showMessage(String s) { this.message = s; this.messageTicks = 0; }

  /**
   * Cells outside the grid read as 0, which drawMap draws as tile 32.
   */
  public final short tileAt(int col, int row) {
    if(col < 0 || row < 0 || col >= this.mapCols || row >= this.mapRows) return 0;
    return this.tiles[row * this.mapCols + col];
  }

  public final short tileAtIndex(int idx) {
    if(idx >= 0 && idx < this.tiles.length) return this.tiles[idx];
    return 0;
  }

  // ---------- input ----------
  public final void onKey(int keyCode) {
    if(!this.running) return;
    int gameAction = ((Canvas)this.canvas).getGameAction(keyCode);
    this.lastAction = gameAction;
    // In bonus mode the '3' key, when it maps to DOWN, is stored as -1 instead.
    if(keyCode == 51 && this.lastAction == 6 && this.bonusMode) this.lastAction = -1;

    switch(this.state) {
      case STATE_GET_READY:
        if(keyCode == -7) { this.pause(); return; }
        break;
      case STATE_EVENT:
        if(keyCode == -7) { this.pause(); return; }
        if(gameAction == 2) { this.player.steerLeft(0, true); return; }
        if(gameAction == 5) { this.player.steerRight(0, true); return; }
        // The '3' key uses the power-up while racing; the sign of the result picks which of three
        // messages is shown.
        if(keyCode == 51 && this.player.isRacing()) {
          if(this.state == STATE_EVENT && this.player.hasPowerUp()) {
            byte dir = this.player.usePowerUp();
            if(dir > 0) this.message = Util.getString(101);
            else if(dir < 0) this.message = Util.getString(24);
            else             this.message = Util.getString(100);
            this.messageTicks = 0;
          }
          return;
        }
        // The '1' key fires nitro only while more than one charge is left.
        if(keyCode == 49 && this.player.isRacing() && this.player.getNitroCount() > 1 && this.state == STATE_EVENT) { this.player.useNitro(); return; }
        break;
      case STATE_PAUSE:
        if(keyCode == -7) { this.state = this.prevState; return; }
        if(keyCode == -6 || gameAction == 8) {
          // Pause menu rows: 0 resumes, 1 opens options, 2 opens the scrolling text screen, 3 ends
          // the round as not won through endRound.
          if(menuIndex == 3) { this.midlet.endRound(this.worldIndex, this.levelIndex, this.specialMode, false, this.difficulty, false, 0); }
          else if(menuIndex == 1) { this.menuIndex = 0; this.state = STATE_OPTIONS; }
          else if(menuIndex == 2) { this.menuItems = Util.getTextLines(3, this.midlet.getSelected()); this.menuIndex = 0; this.state = STATE_CREDITS; }
          else this.state = this.prevState;
          return;
        }
        // UP and DOWN wrap through the four rows 0 to 3.
        if(gameAction == 6) { if(++menuIndex > 3) this.menuIndex = 0; }
        else if(gameAction == 1) { if(--menuIndex < 0) this.menuIndex = 3; }
        break;
      case STATE_OPTIONS:
        // Options has a single row: DOWN and UP do nothing, select toggles sound only on row 0,
        // and -7 returns to the pause menu.
        if(gameAction != 6) {
          if(gameAction == 1) return;
          if(keyCode == -6 || gameAction == 8) {
            if(this.menuIndex == 0) this.midlet.setSoundOn(!this.midlet.getSoundOn());
            return;
          }
          if(keyCode == -7) { this.menuIndex = 0; this.state = STATE_PAUSE; return; }
        }
        break;
      case STATE_CREDITS:
        if(keyCode == -7) { this.menuIndex = 0; this.state = STATE_PAUSE; this.menuItems = null; return; }
        // The text screen shows seven lines from menuIndex, so scrolling stops once fewer than
        // seven lines remain below.
        if(gameAction == 6) { if(menuIndex + 1 < menuItems.length - 6) ++menuIndex; }
        else if(gameAction == 1) { if(menuIndex - 1 >= 0) --menuIndex; }
        break;
    }
  }

  /**
   * Only the active states 1 to 3 can be paused, so pausing from a menu keeps the original
   * prevState and resume() still returns to the race.
   */
  public final void pause() {
    if(this.state < STATE_PAUSE && this.state > STATE_LOAD) {
      this.prevState = this.state; this.state = STATE_PAUSE; this.menuIndex = 0;
    }
  }

  /**
   * Any key release clears the action, so holding a key is needed to keep acting on it.
   */
  public final void onKeyReleased(int keyCode) { this.lastAction = 0; }

  public final boolean isBonusMode() { return this.bonusMode; }

  public final boolean isWetRoad() { return this.wetRoad; }

  public final void start() { this.running = true; this.startTimer(); }

  /**
   * Clearing running makes onKey ignore keys; pause() then opens the menu if the race was active.
   */
  public final void stop() { this.running = false; this.stopTimer(); this.pause(); }

  public final void forwardKey(int k) { this.midlet.playSound(k); }

  public final int getMapWidth() { return this.mapCols; }

  public final boolean isSpecialMode() { return this.specialMode; }

  public final byte getWorldIndex() { return this.worldIndex; }

  // ---------- Serialization ----------
  public final byte[] saveState() {
    byte[] data = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(this.cameraX); dos.writeInt(this.cameraY); dos.writeInt(this.stateTicks); dos.writeInt(this.carModel); dos.writeInt(this.lastAction);
      // A paused or menu state is saved as the state it interrupted, so a restore goes back to the
      // race itself.
      if(this.state < STATE_PAUSE) dos.writeByte(this.state); else dos.writeByte(this.prevState);
      dos.writeByte(this.zoneFlag); dos.writeByte(this.otherZone); dos.writeByte(this.difficulty); dos.writeByte(this.messageTicks); dos.writeByte(this.turnDir); dos.writeByte(this.menuIndex); dos.writeByte(this.worldIndex); dos.writeByte(this.levelIndex); dos.writeByte(this.carCount); dos.writeByte(this.playerStartPos); dos.writeByte(this.aiSkill);
      dos.writeBoolean(this.wetRoad); dos.writeBoolean(this.specialMode); dos.writeBoolean(this.bonusMode);
      this.player.save(dos);
      for(int i = 0; i < this.carCount; i++) this.cars[i].save(dos);
      data = bos.toByteArray(); bos.close();
    } catch(Exception ex) { }
    return data;
  }

  /**
   * Reads the fields in saveState order, reloads the minimap and rebuilds the track with
   * prepareRace, then overwrites the fresh cars with the saved ones. Errors are swallowed, so a
   * short or null array leaves a partly restored race.
   */
  public final void loadState(byte[] data) {
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      // Camera values are held aside because prepareRace recentres the camera on the player; they
      // are put back after it returns.
      int tx = dis.readInt(), ty = dis.readInt();
      this.stateTicks = dis.readInt(); this.carModel = dis.readInt(); this.lastAction = dis.readInt();
      // The minimap is reloaded before prepareRace, which reads its width and height.
      this.state = 0; this.prevState = dis.readByte(); this.zoneFlag = dis.readByte(); this.otherZone = dis.readByte(); this.difficulty = dis.readByte(); this.messageTicks = dis.readByte(); this.turnDir = dis.readByte(); this.menuIndex = dis.readByte(); this.worldIndex = dis.readByte(); this.levelIndex = dis.readByte(); this.mapImage = null; System.gc(); this.mapImage = Util.loadImage("/map" + this.worldIndex + "_" + this.levelIndex + ".png");
      this.carCount = dis.readByte(); this.playerStartPos = dis.readByte(); this.aiSkill = dis.readByte(); this.trackId = this.worldIndex * 3 + this.levelIndex;
      this.wetRoad = dis.readBoolean(); this.specialMode = dis.readBoolean(); this.bonusMode = dis.readBoolean();
      // prepareRace leaves STATE_GET_READY; the state is forced back to STATE_LOAD with the saved
      // state in prevState, for resume() to restore.
      this.prepareRace(); this.state = STATE_LOAD; this.cameraX = tx; this.cameraY = ty;
      this.player.load(dis);
      for(int i = 0; i < this.carCount; i++) this.cars[i].load(dis);
      bis.close();
    } catch(Exception ex) { }
  }

  public final void repaintCanvas() { ((Canvas)this.canvas).repaint(); }

  public final void serviceRepaints2() { ((Canvas)this.canvas).serviceRepaints(); }

  public final int getScreenWidth() { return ((Displayable)this.canvas).getWidth(); }

  public final int getScreenHeight() { return ((Displayable)this.canvas).getHeight(); }

  public final boolean isRunning() { return this.running; }

  // ---------- Internal helpers ----------
  private void loadTiles() {
    // 64 tile slots for tracks below 9 and 80 for the rest, each with four rotation slots.
    this.tileImages = new Image[this.trackId < 9 ? 64 : 80][4];
    Image baseTiles = Util.loadImage("/baseTiles.png");
    int total = baseTiles.getWidth() / 16;
    int step = total / 15;
    for(int i = 0; i < total; i++) {
      this.tileImages[i][0] = Image.createImage(16, 16);
      Graphics g;
      (g = this.tileImages[i][0].getGraphics()).drawImage(baseTiles, -(i * 16), 0, 20);
      if(this.wetRoad) g.drawImage(this.wetOverlay, 0, 0, 20);
      // Progress goes from 0 up to about 15 over the base strip, since step is a fifteenth of the
      // tile count.
      this.loadProgress = (byte)(i / step);
    }
    System.gc();
    Image extra = Util.loadImage("/extraTiles" + this.worldIndex + ".png");
    int extraTotal = extra.getWidth() / 16;
    int eStep = extraTotal / 15;
    for(int i = 0; i < extraTotal; i++) {
      this.tileImages[i + 32][0] = Image.createImage(16, 16);
      Graphics g;
      (g = this.tileImages[i + 32][0].getGraphics()).drawImage(extra, -(i * 16), 0, 20);
      if(this.wetRoad) g.drawImage(this.wetOverlay, 0, 0, 20);
      this.loadProgress = (byte)(15 + i / eStep);
    }
    System.gc();
  }

  /**
   * Fills rotation slots 1 to 3 of each tile only as cells need them, rotating slot 0 by 270, 180
   * or 90 degrees; drawMap then indexes tileImages[id][rotation] directly.
   */
  private void buildTileVariants() {
    // fill every direction slot of tile 30
    Graphics g;
    DirectGraphics dg;
    // Index 30 holds tile id 31, which loadTrackData can place with any rotation on wet roads, so
    // all its turned copies are made up front.
    for(int r = 1; r < this.tileImages[30].length; r++) {
      this.tileImages[30][r] = Image.createImage(16, 16);
      (dg = DirectUtils.getDirectGraphics(g = this.tileImages[30][r].getGraphics())).drawImage(this.tileImages[30][0], 0, 0, 20, this.getRotation(r << (this.trackId < 9 ? 6 : 8)));
    }

    int step = this.tiles.length / 20;
    for(int i = 0; i < this.tiles.length; i++) {
      boolean isWide = this.trackId > 8;
      int v = this.tiles[i] & (isWide ? 768 : 192);
      // Ids are 1-based, hence the -1; the rotation bits end up removed by the mask before
      // indexing.
      short idx = (short)((this.tiles[i] - 1) & (isWide ? Util.wideTileMask : Util.tileMask));
      int dir = v >> (isWide ? 8 : 6);
      int ang = this.getRotation(v);
      // Slot 0 needs no copy, and a copy already made for an earlier cell is reused.
      if(ang != 0 && this.tileImages[idx][dir] == null) {
        this.tileImages[idx][dir] = Image.createImage(16, 16);
        (dg = DirectUtils.getDirectGraphics(g = this.tileImages[idx][dir].getGraphics())).drawImage(this.tileImages[idx][0], 0, 0, 20, ang);
      }
      this.loadProgress = (byte)(60 + i / step);
    }
  }

  /**
   * Skips earlier tracks in tracks.dat, reads this track's column and row counts and cells, then
   * reads the checkpoint list unless in bonus mode. Exceptions are swallowed, leaving any field
   * not yet read null.
   */
  private void loadTrackData() {
    try {
      InputStream is = new Object().getClass().getResourceAsStream("/tracks.dat");
      DataInputStream dis = new DataInputStream(is);
      for(int i = 0; i < this.trackId; i++) {
        // Each skipped record is cols*rows bytes, or twice that for tracks 9 and up, which store
        // two bytes per cell.
        int size = dis.readShort() * dis.readShort();
        if(i >= 9) size *= 2;
        Util.skip(dis, size);
      }
      this.mapCols = dis.readShort();
      this.mapRows = dis.readShort();
      this.tiles = new short[this.mapCols * this.mapRows];
      int step = this.tiles.length / 30;
      for(int i = 0; i < this.tiles.length; i++) {
        if(this.trackId < 9) this.tiles[i] = (short)dis.readByte(); else this.tiles[i] = dis.readShort();
        short masked = (short)(this.tiles[i] & (this.trackId < 9 ? Util.tileMask : Util.wideTileMask));
        // On wet roads about one in ten cells with tile 17 or 19 becomes tile 31, keeping the
        // cell's rotation bits.
        if(this.wetRoad && (masked == 19 || masked == 17) && Util.random(10) == 0) this.tiles[i] = (short)(31 | (this.tiles[i] & (this.trackId < 9 ? 192 : 768)));
        this.loadProgress = (byte)(30 + i / step);
      }
      is.close();
      if(!this.bonusMode) {
        InputStream cin = new Object().getClass().getResourceAsStream("/checkpoints.dat");
        DataInputStream cdin = new DataInputStream(cin);
        int mapIndex = this.worldIndex * 2 + this.levelIndex;
        // Each checkpoint record is a count followed by that many pairs of shorts, 4 bytes per
        // checkpoint; records are indexed by world*2+level.
        for(int i = 0; i < mapIndex; i++) Util.skip(cdin, cdin.readShort() * 4);
        this.checkpoints = new short[cdin.readShort()][];
        for(int i = 0; i < this.checkpoints.length; i++) this.checkpoints[i] = new short[] { cdin.readShort(), cdin.readShort() };
        cin.close();
      }
    } catch(Exception ex) { }
  }

  /**
   * Runs tick every 100 ms on a timer thread after a 100 ms delay; stopTimer cancels it.
   */
  private void startTimer() {
    this.timer = new Timer();
    this.timer.schedule(new TimerTask() {
      public final void run() { RaceCanvas.this.tick(); }
    }, 100, 100);
  }

  private void stopTimer() {
    if(this.timer != null) { this.timer.cancel(); this.timer = null; System.gc(); }
  }

  /**
   * Draws the gauges, time, place, turn arrow and minimap, then the panel for the current menu or
   * result state over the race.
   */
  private void drawHud(Graphics g, DirectGraphics dg) {
    g.setColor(0xFFFFFF);
    g.setFont(Util.font);
    g.drawImage(this.hudImage, this.getScreenWidth() - 2, this.getScreenHeight() - 2, 40);
    g.setColor(0x333333);
    // Dark bar covering the used part of the energy gauge: energy 200 gives 0 px, 100 gives 5 px,
    // 0 gives 11 px.
    g.fillRect(this.getScreenWidth() - 10, this.getScreenHeight() - 48, 7, 11 * (200 - this.player.getEnergy()) / 200);
    g.setColor(0);
    this.drawSpeedGauge(g);
    g.setColor(0xFFFFFF);
    g.drawString(Integer.toString(this.player.getSpeed()), this.getScreenWidth() - 33, this.getScreenHeight() - 3, 36);
    g.drawString(Integer.toString(this.player.getNitroCount()), this.getScreenWidth() - 11, this.getScreenHeight() - 3, 36);
    Util.drawText(g, this.player.getTimeText(), 1, 2);
    Util.formatArgs[0] = Integer.toString(this.player.getPlace());
    Util.formatArgs[1] = Integer.toString(this.carCount + 1);
    // Place over field size, such as 2/5 with four AI cars.
    this.lapText = Util.format("{0}/{1}", Util.formatArgs);
    Util.drawText(g, this.lapText, this.getScreenWidth() - 1 - Util.stringWidth(this.lapText), 2);
    g.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
    // The right-turn image is rotated for left turns; right turns add 8192, the DirectGraphics
    // horizontal flip flag.
    if((this.zoneFlag & FLAG_TURN_LEFT) > 0) dg.drawImage(this.turnArrow, this.getScreenWidth() / 2, 10, 17, this.getArrowAngle(true));
    else if((this.zoneFlag & FLAG_TURN_RIGHT) > 0) dg.drawImage(this.turnArrow, this.getScreenWidth() / 2, 10, 17, this.getArrowAngle(false) | 8192);
    if(!this.bonusMode) {
      g.drawImage(this.mapImage, 2, this.getScreenHeight() - 2, 36);
      g.setColor(0xFF);
      for(int i = 0; i < this.carCount; i++) this.drawMinimapDot(g, this.cars[i].getX(), this.cars[i].getY());
      g.setColor(0xFF0000);
      this.drawMinimapDot(g, this.player.getX(), this.player.getY());
    }
    if(this.state == STATE_PAUSE || this.state == STATE_OPTIONS || this.state == STATE_CREDITS || this.state == STATE_COMPLETE) {
      g.setColor(0x365698);
      g.fillRect((this.getScreenWidth() - 136) / 2, 20, 136, 140);
      g.setColor(0xEBC505);
      g.drawRect((this.getScreenWidth() - 136) / 2, 20, 136, 140);
      g.drawImage(Util.menuTitle, this.getScreenWidth() >> 1, 22, 17);
    }
    int frameX = (this.getScreenWidth() - 136) / 2;
    // Countdown from the state ticks: ticks 0-4 show 3, 5-9 show 2 and 10-14 show 1; tick starts
    // the race at 15.
    if(this.state == STATE_GET_READY) {
      Util.drawText(g, Integer.toString(3 - this.stateTicks / 5), (this.getScreenWidth() >> 1) - 4, 40);
      g.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
    } else if(this.state == STATE_COMPLETE) {
      g.setColor(0xEBC505);
      g.setFont(Util.font);
      g.drawString(Util.getString(38), this.getScreenWidth() >> 1, 75, 17);
      Util.formatArgs[0] = Util.getString(39);
      Util.formatArgs[1] = Integer.toString(this.player.getPlace());
      Util.formatArgs[2] = Integer.toString(this.carCount + 1);
      g.drawString(Util.format("{0} {1}/{2}", Util.formatArgs), this.getScreenWidth() >> 1, 95, 17);
      Util.formatArgs[0] = Util.getString(40);
      Util.formatArgs[1] = this.player.getRaceTimeText();
      g.drawString(Util.format("{0} {1}", Util.formatArgs), this.getScreenWidth() >> 1, 115, 17);
      if(this.newBest) g.drawString(Util.getString(94), this.getScreenWidth() >> 1, 135, 17);
    } else if(this.state == STATE_PAUSE) {
      g.setColor(0);
      // The highlight bar moves 20 px per row, under labels placed 20 px apart from y 75.
      g.fillRoundRect((this.getScreenWidth() - 96) / 2, 73 + this.menuIndex * 20, 96, 14, 3, 3);
      g.setColor(0xEBC505);
      int var = 0;
      g.drawString(Util.getString(1), this.getScreenWidth() >> 1, 75, 17);
      g.drawString(Util.getString(4), this.getScreenWidth() >> 1, 95, 17);
      g.drawString(Util.getString(5), this.getScreenWidth() >> 1, 115, 17);
      g.drawString(Util.getString(43), this.getScreenWidth() >> 1, 135, 17);
      this.drawBottomBar(g);
    } else if(this.state == STATE_OPTIONS) {
      g.setColor(0);
      g.fillRoundRect((this.getScreenWidth() - 116) / 2, 73 + this.menuIndex * 20, 116, 14, 3, 3);
      g.setColor(0xEBC505);
      g.drawString(Util.getString(85), frameX + 16, 75, 20);
      int sx = this.getScreenWidth() - frameX - 24;
      g.drawRect(sx, 76, 8, 7);
      // Draws a tick mark in the box while sound is on.
      if(this.midlet.getSoundOn()) { g.drawLine(sx + 2, 80, sx + 3, 81); g.drawLine(sx + 3, 81, sx + 6, 78); }
      this.drawBottomBar(g);
    } else if(this.state == STATE_CREDITS) {
      g.setColor(0xEBC505);
      for(int i = this.menuIndex; i <= Math.min(this.menuItems.length - 1, this.menuIndex + 6); i++) g.drawString(this.menuItems[i], frameX + 10, 60 + (i - this.menuIndex) * 14, 20);
      // Scrollbar step per scroll position, at least 1 px: 16 lines give 10 positions of 12 px
      // each.
      int spacing = Math.max(1, 120 / (this.menuItems.length - 6));
      int posX = this.getScreenWidth() - frameX - 6;
      g.drawLine(posX, 30, posX, 30 + (this.menuItems.length - 6) * spacing);
      g.fillRect(posX - 1, 30 + this.menuIndex * spacing, 3, spacing);
      this.drawBottomBar(g);
    }
  }

  /**
   * Bottom bar with the left label and the right label; the text screen shows only the right one,
   * matching onKey, where it has no select action.
   */
  private void drawBottomBar(Graphics g) {
    g.setColor(0x365698);
    g.fillRect(0, this.getScreenHeight() - 15, this.getScreenWidth(), 15);
    g.setFont(Util.font);
    g.setColor(0);
    g.setColor(0xEBC505);
    if(this.state != STATE_CREDITS) g.drawString(Util.getString(8), 1, this.getScreenHeight() - 1, 36);
    g.drawString(Util.getString(10), this.getScreenWidth() - 1, this.getScreenHeight() - 1, 40);
  }

  /**
   * Angle for turnDir 1 to 3; mirror swaps 90 and 270, and any other value gives 0.
   */
  private int getArrowAngle(boolean mirror) {
    switch(this.turnDir) {
      case 1: return mirror ? 270 : 90;
      case 2: return 180;
      case 3: return mirror ? 90 : 270;
      default: return 0;
    }
  }

  /**
   * Scales a world point onto the minimap the same way tileFlagAt does, then draws a 2x2 dot from
   * a fixed screen origin of (1, 179).
   */
  private void drawMinimapDot(Graphics g, int x, int y) {
    int px = x * 100 / (this.mapCols * 16) * this.mapImageWidth / 100;
    int py = y * 100 / (this.mapRows * 16) * this.mapImageHeight / 100;
    g.fillRect(1 + px, 179 + py, 2, 2);
  }

  // Runs on the timer every 100 ms
  private void tick() {
    // Moves the race forward one 100 ms step. The order is zone check, lap and checkpoint update,
    // player update, AI updates, place, AI steering, collisions, movement, camera and repaint.
    long now = System.currentTimeMillis();
    long delta = 0;
    this.lastTickTime = now;

    if(this.state < STATE_PAUSE) this.stateTicks++;
    // A message lasts 16 ticks, about 1.6 s, then is cleared.
    if(this.message != null && ++this.messageTicks > 15) { this.message = null; this.messageTicks = 0; }
    if(this.state > 0 && this.wetRoad && this.smokeParticles != null && this.state != STATE_PAUSE) {
      for(int i = this.smokeParticles.length - 1; i >= 0; i--) this.smokeParticles[i].emit(this.cameraX, this.cameraY);
    }

    switch(this.state) {
      case STATE_GET_READY:
        this.player.update(100);
        // After 15 ticks, about 1.5 s, every car is released at once.
        if(this.stateTicks == 15) {
          this.state = STATE_EVENT;
          for(int i = 0; i < this.carCount; i++) this.cars[i].startRace();
          this.player.startRace();
        }
        break;

      case STATE_EVENT:
        this.zoneFlag = this.tileFlagNear(this.player.getX(), this.player.getY(), true);
        if(this.bonusMode) {
          // Bonus race ends when the player passes above y 100.
          if(this.player.getY() < 100) {
            this.player.completeLap();
            this.newBest = this.midlet.isNewBest(this.worldIndex, this.levelIndex, this.player.getRaceTime());
            this.state = STATE_COMPLETE; this.stateTicks = 0; this.message = null;
          }
        } else {
          // A lap counts only when the player is on the lap line while heading for checkpoint 0,
          // so crossing it again before the other checkpoints counts nothing.
          if(this.zoneFlag == 4 && this.player.getCheckpoint() == 0) {
            this.player.completeLap();
            this.message = Util.getString(23);
            if(this.player.getLaps() >= this.finishPos) {
              this.newBest = this.midlet.isNewBest(this.worldIndex, this.levelIndex, this.player.getRaceTime());
              this.state = STATE_COMPLETE; this.stateTicks = 0; this.message = null;
            }
          }
        }
        if(!this.bonusMode && this.zoneFlag > 0 && this.player.isNearTarget()) {
          byte next = (byte)(this.player.getCheckpoint() + 1);
          // Checkpoints loop back to 0 after the last one.
          if(next >= this.checkpoints.length) next = 0;
          this.player.setCheckpoint(next);
          this.player.setTarget(this.checkpoints[next]);
        }
        this.player.update(100);
        // The player is updated before finish() is called, so the finishing tick still moves the
        // car.
        if(this.state == STATE_COMPLETE) this.player.finish();

        for(int i = this.carCount - 1; i >= 0; i--) {
          this.otherZone = this.tileFlagNear(this.cars[i].getX(), this.cars[i].getY(), false);
          if(this.otherZone == 4 && this.cars[i].getCheckpoint() == 0) this.cars[i].completeLap();
          if(!this.bonusMode) {
            if(this.otherZone > 0 && this.cars[i].isNearTarget()) {
              byte nxt = (byte)(this.cars[i].getCheckpoint() + 1);
              if(nxt >= this.checkpoints.length) nxt = 0;
              this.cars[i].setCheckpoint(nxt);
              this.cars[i].setTarget(this.checkpoints[nxt]);
            }
          } else {
            // Each AI car is counted once in bonus mode thanks to the isFinished check, so
            // finishedCount becomes the player's place.
            if(this.cars[i].getY() < 100 && !this.cars[i].isFinished()) { this.cars[i].completeLap(); this.cars[i].finish(); ++this.finishedCount; }
          }
          this.cars[i].update(100);
        }
        if(this.state == STATE_COMPLETE && this.bonusMode) this.player.setPlace(this.finishedCount);
        else this.player.setPlace(this.computePlace());

        for(int i = 0; i < this.carCount; i++) this.cars[i].drive(true);

        for(int i = this.carCount - 1; i >= 0; i--) {
          // Checks the player against each AI car using a box 6 px smaller than the car; only the
          // first hit counts, and it bumps that car while nitro is active.
          if(!this.player.collide(this.cars[i].getX(), this.cars[i].getY(), this.cars[i].getWidth() - 6, this.cars[i].getHeight() - 6, this.cars[i].getDirection())) continue;
          if(this.player.isNitroActive()) this.cars[i].bump();
          break;
        }
        for(int i = this.carCount - 1; i >= 0; i--) {
          // Each AI car is tested against the others until its first collide returns true.
          for(int j = this.carCount - 1; j >= 0; j--) {
            if(i == j || !this.cars[i].collide(this.cars[j].getX(), this.cars[j].getY(), this.cars[j].getWidth() - 6, this.cars[j].getHeight() - 6, this.cars[j].getDirection())) continue;
            break;
          }
        }

        this.player.move();
        for(int i = this.carCount - 1; i >= 0; --i) this.cars[i].move();
        // Shows the off-course message every tick while off course, which keeps its timer at zero.
        if(!this.player.isOnCourse()) this.showMessage(Util.getString(42));

        if(this.cameraCarIndex == this.carCount) {
          this.cameraX = this.player.getX() - (this.getScreenWidth() >> 1);
          this.cameraY = this.player.getY() - (this.getScreenHeight() >> 1);
        } else {
          this.cameraX = this.cars[this.cameraCarIndex].getX() - (this.getScreenWidth() >> 1);
          this.cameraY = this.cars[this.cameraCarIndex].getY() - (this.getScreenHeight() >> 1);
        }
        break;

      case STATE_COMPLETE:
        if(this.stateTicks > 20) {
          // After 21 ticks, about 2 s, on the results panel it reports the round, counting first
          // place as a win, and returns without repainting.
          this.midlet.endRound(this.worldIndex, this.levelIndex, this.specialMode, this.player.getPlace() == 1, this.difficulty, this.newBest, this.player.getRaceTime());
          return;
        }
        break;
    }

    this.repaintCanvas();
    this.serviceRepaints2();
  }

  // Place: cars with more laps, a later checkpoint, or less distance to it are ahead
  private byte computePlace() {
    byte place = 1;
    for(int i = 0; i < this.carCount; i++) {
      if(this.player.getLaps() < this.cars[i].getLaps()) ++place;
      else if(this.player.getLaps() == this.cars[i].getLaps()) {
        if(this.player.getCheckpoint() < this.cars[i].getCheckpoint()) { if(this.player.getCheckpoint() != 0) ++place; }
        else if(this.player.getCheckpoint() == this.cars[i].getCheckpoint()) { if(this.player.getDistanceToTarget() > this.cars[i].getDistanceToTarget()) ++place; }
        else if(this.cars[i].getCheckpoint() == 0) ++place;
      }
    }
    return place;
  }

  /**
   * Sets startY from the first minimap pixel whose low 12 bits equal 15, scaling its row back to
   * world y. Without trackMap it uses 1750; if no such pixel exists, startY keeps its old value.
   */
  private void computeStart() {
    this.startX = 2 + this.trackWidths[this.worldIndex * 3 + this.levelIndex] * 16;
    if(this.trackMap == null) { this.startY = 1750; return; }
    for(int i = 0; i < this.trackMap.length; i++) {
      if((this.trackMap[i] & 4095) == 15) {
        // The map row is scaled to world pixels: row 30 of a 60-px-high map on a 100-row track
        // gives 30*1600/60 = 800.
        this.startY = i / this.mapImageWidth * 100 * this.mapRows * 16 / (this.mapImageHeight * 100);
        return;
      }
    }
  }

  /**
   * Draws the visible tiles plus a one-tile border on each side so partly visible tiles at the
   * edges are filled. Rotation comes from the cell's bits, and an error stops the frame's tile
   * drawing without failing the paint.
   */
  private void drawMap(Graphics g, DirectGraphics dg, int camX, int camY) {
    try {
      // Pixel offset of the first tile; camera x 37 gives tile 2 drawn from x -5.
      int startPxX = 0 - camX % 16;
      int startPxY = 0 - camY % 16;
      int startTileX = camX / 16;
      int startTileY = camY / 16;
      for(int tx = -1; tx <= this.tileCols; tx++) {
        for(int ty = -1; ty <= this.tileRows; ty++) {
          int id = this.tileAt(startTileX + tx, startTileY + ty);
          // Empty or off-grid cells draw as tile 32.
          if(id == 0) id = 32;
          int v = id & (this.trackId < 9 ? 192 : 768);
          id--;
          int dir = v >> (this.trackId < 9 ? 6 : 8);
          int mask = this.trackId < 9 ? Util.tileMask : Util.wideTileMask;
          g.drawImage(this.tileImages[id & mask][dir], startPxX + tx * 16, startPxY + ty * 16, 20);
        }
      }
    } catch(Exception ex) { }
  }

  /**
   * Maps the two rotation bits to a DirectGraphics angle: 1 gives 270, 2 gives 180, 3 gives 90, 0
   * gives none.
   */
  private final int getRotation(int v) {
    switch(v >> (this.trackId < 9 ? 6 : 8)) {
      case 1: return 270;
      case 2: return 180;
      case 3: return 90;
      default: return 0;
    }
  }

}
