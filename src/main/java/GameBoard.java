/*
 * Runs the game's menus as a state machine keyed by the byte in screen. changeState prepares each
 * state's title hint, data and selectable items. handleKey turns key presses into per-state
 * actions and transitions. tick advances timed splashes and animations every 100 ms on a Timer
 * thread, and paint draws what the current state needs. All of these read and write cursor,
 * items, ticks and the animation fields with no locking. start must run before keys are accepted,
 * and release saves the player's bytes and drops every resource.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard implements Lifecycle {

    /**
     * Pane geometry. paneX is used as the y of the pane's top edge in every pane fill and outline.
     * paneY is the base y for text inside the pane. paneHeight (96) is also the height the opening
     * strip grows to on screen 3.
     */
    public static short paneHeight = 96;
    public static int paneWidth = 120;
    public static short paneX = 4;
    public static int paneY = 15;
    public static int itemSpacing = 17;
    /**
     * Evaluated once when the class loads, from the initial paneWidth: 120 - 50 - 10 = 60 px. This
     * is the width into which screen 16 flows its description words; later changes to paneWidth
     * leave it as it is.
     */
    public static final int contentWidth = paneWidth - 50 - 10;
    /**
     * Vertical nudges for the colour swatches and for their row highlight
     * on screen 16.
     */
    private static int swatchNudgeY = -3;
    private static int highlightNudgeY = -1;
    /**
     * On screen 3, bottomBarOffset climbs by 3 each tick until it equals this value, so the bottom
     * bar rises 12 px in all.
     */
    private short bottomBarTarget = 12;
    /**
     * Row pitch for lists and text lines, set to 10 by the constructor. It is static, so the most
     * recently constructed board sets it for everyone.
     */
    public static byte itemHeight;

    private GameMidlet app;
    private GameCanvas display;
    /**
     * Created by the constructor only when app.getLanguage() is not -1; otherwise it first appears
     * through reloadState or the reset on screen 25. States 5 and 10 to 18 call into it.
     */
    private PlayerCharacter player = null;
    private Timer timer;

    /**
     * Set by start and cleared by stop and release; handleKey ignores every key while it is false.
     */
    private boolean active;
    /**
     * When true, the main list of state 3 begins with the text-1 entry, which calls
     * app.continueGame.
     */
    private boolean saveEnabled;
    /**
     * Current state code. changeState assigns it last, so code inside changeState still sees the
     * previous state.
     */
    private byte screen;
    /**
     * Selected row or option of the current state, reset to 0 by every changeState. The text
     * states reuse it as the index of the first visible line.
     */
    private byte cursor;
    /**
     * Counts 100 ms timer ticks since the last state change or purchase message.
     */
    private byte ticks;
    private int paneXOffset;
    private int paneYOffset;
    /**
     * Width of the rounded highlight behind the selected list row. paneYPrimary is its height and
     * paneYOffset its extra y shift.
     */
    private int paneWidthOffset;
    /**
     * Height of the selection bar on the track menu of state 31.
     */
    private int paneHeightOffset;
    private int paneYPrimary;
    // top of the list on the track selection screen
    private int menuTop;
    /**
     * Entries of the current selectable list, or null when buildItems has no list for the state.
     * Choices are identified by comparing the chosen string with Resources texts, not by their
     * position.
     */
    private String[] items = null;
    /**
     * Words of the tooltip for the current option on screen 16.
     */
    private String[] descLines = null;
    /**
     * Wrapped lines shown by the scrolling text states 20 to 23, 28 and 29.
     */
    private String[] msgLines = null;
    /**
     * Three score rows for the map shown on screen 26. Each row's [0] string is drawn
     * right-aligned and its [1] string left-aligned.
     */
    private String[][] statRows = null;
    /**
     * Card index 0..3 chosen on screens 6 and 17; it is also passed to startRace.
     */
    private byte selectedItem;
    /**
     * Card-slide phase on screens 6 and 17: 0 idle, 1 waiting for a Car frame, 2 sliding out,
     * 3 sliding in. LEFT and RIGHT start a new slide only at 0.
     */
    private byte animStep;
    /**
     * Vertical offset passed to garageCar.render during the slide. It moves 4 px per tick between 0
     * and ±48.
     */
    private byte topOffset;
    /**
     * 1 after a LEFT press and -1 after a RIGHT press. It sets the slide direction and which
     * Car frame ends phase 1.
     */
    private byte animDir;
    /**
     * The 1-based choice from screen 8, passed on to startRace.
     */
    private byte opponentChoice;
    /**
     * Map index 0..3 chosen on screen 7, also set from player.getWorld() on screen 13. It is the
     * first number in the map image path.
     */
    private byte mapIndex;
    /**
     * Second number in the map image path. It is the chosen row on screen 7, or 2 in time trial;
     * moveUp and moveDown load no image for row 2.
     */
    private byte mapVariant;
    /**
     * Event id given to openDialog, used by the selectCharacter, prizeFor, progressFor and
     * claimPrize calls of states 14 and 18.
     */
    private byte eventId;
    // selected row of the colour bars on the upgrade screen
    private byte barRow;
    /**
     * Copied from player.getUpgradeLevel() on entering state 5. Screen 7 lets only maps below it
     * through to state 8.
     */
    private byte unlockedMaps;
    /**
     * Whether state 14 continues to the offer of state 18 rather than straight back to state 10.
     */
    private boolean upgradeOffered;
    /**
     * Set when the second entry of state 5 is chosen. It limits screen 7 to one row and screen 8
     * to two choices.
     */
    private boolean timeTrial;
    /**
     * Result of player.hasFlag for the current option on screen 16. While it is set, key -22 buys
     * nothing and the buy label is hidden.
     */
    private boolean locked;

    /**
     * Vertical nudge for the score strings under each heading on screen 26.
     */
    private int textSlide = 0;
    /**
     * Vertical offset added to both soft key labels.
     */
    private int buttonSlideY = 0;
    /**
     * Current pane height on screen 3. The list and soft keys are drawn, and keys accepted, only
     * once it equals paneHeight.
     */
    private int stripHeight;
    private int bottomBarOffset;
    private Car garageCar = null;
    /**
     * Title line drawn at y 6 above the pane; changeState chooses it for each state.
     */
    private String hint = null;
    /**
     * Purchase result on screen 16. While it is non-null, keys there are ignored, and tick clears
     * it once ticks reaches 15, about 1.5 s later.
     */
    private String msg = null;
    // painting is skipped while set
    private boolean paintPaused;

    private Image imgTitle;
    private Image imgBg;
    private Image imgButtons;
    private Image imgArrow;
    private Image imgUnderBar;
    /**
     * Preview of the track on screen 7, loaded as mapIndex and mapVariant change.
     */
    private Image mapImage;

    /**
     * Renderer built on the Graphics of the latest paint. wrapText measures with it, so at least
     * one frame must have been painted before a text state is entered.
     */
    private SmallFontRenderer ren = null;

    /**
     * Starts on the track menu (state 31) when fadeNotFlash is set. Otherwise it starts directly
     * on the main list with the pane already fully open, skipping the strip animation.
     */
    public GameBoard(GameMidlet gameMidlet, GameCanvas gameCanvas, boolean hasSavedGame, boolean fadeNotFlash) {
        saveEnabled = hasSavedGame;
        app = gameMidlet;
        display = gameCanvas;
        itemHeight = 10;
        paneWidthOffset = 106;
        paneYPrimary = 11;
        paneYOffset = 1;
        paneHeightOffset = 15;
        menuTop = 3;
        textSlide = -3;
        // Centres the 120 px pane; for example, a 128 px wide canvas gives (128 - 120) / 2 = 4.
        paneXOffset = (getScreenWidth() - paneWidth) / 2;
        if (fadeNotFlash) {
            stripHeight = 0;
            changeState((byte) 31);
        } else {
            stripHeight = paneHeight;
            changeState((byte) 3);
        }
        imgTitle = AppUtils.loadImage("/brand.png");
        imgBg = AppUtils.loadImage("/bg.png");
        // The loaded image is discarded; the logo drawn later comes from AppUtils.logoImage.
        AppUtils.loadImage("/logo.png");
        imgButtons = AppUtils.loadImage("/mods.png");
        imgArrow = AppUtils.loadImage("/rightArrow.png");
        imgUnderBar = AppUtils.loadImage("/underBar.png");
        // A player exists only when the app reports a level other than -1; it is loaded and
        // refreshed straight away so list counts and costs read current data.
        if (app.getLanguage() != -1) {
            player = new PlayerCharacter(app, this, app.getPlayerFlags());
            player.loadCharacter();
            player.updateDescription();
        }
        paintPaused = false;
        garageCar = new Car(
                app, null, false, getScreenWidth(), getScreenHeight());
    }

    /**
     * Returns to the main list with the pane fully open and decides again whether the continue
     * entry appears.
     */
    public final void restartMenu(boolean hasSavedGame) {
        saveEnabled = hasSavedGame;
        stripHeight = GameBoard.paneHeight;
        changeState((byte) 3);
    }
    
    /**
     * Replaces the player's stats with the given bytes, so a player must already exist.
     */
    public final void loadState(byte[] savedStatsData) {
        player.deserialize(savedStatsData);
    }
    
    /**
     * Enters state 14 for the given event. State 14 passes the event and the flag to
     * player.selectCharacter. On confirm, it goes on to the offer of state 18 when active is true,
     * or otherwise back to state 10.
     */
    public final void openDialog(byte eventId, boolean active) {
        upgradeOffered = active;
        this.eventId = eventId;
        // Clearing saveEnabled drops the continue entry from the main list the next time state 3
        // builds its items.
        saveEnabled = false;
        changeState((byte) 14);
    }
    
    public final Image getArrowImage() {
        return imgArrow;
    }

    /**
     * Order matters here. The timer is cancelled and pending paints are served before fields are
     * cleared, so no further tick is scheduled. The player's bytes go to app.saveProgress before
     * app itself is dropped.
     */
    public final void release() {
        stopTimer();
        flushRepaints();
        active = false;
        timer = null;
        items = null;
        descLines = null;
        imgBg = null;
        imgTitle = null;
        imgUnderBar = null;
        imgButtons = null;
        hint = null;
        msg = null;
        msgLines = null;
        garageCar = null;
        ren = null;
        hint = null;
        msg = null;
        imgArrow = null;
        
        if (player != null) {
            app.saveProgress(player.serialize());
            player.dispose();
            player = null;
        }
        app = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Returns the player's serialized bytes; a player must exist.
     */
    public final byte[] saveState() {
        return player.serialize();
    }
    
    /**
     * Draws one frame. State 31 gets only the track menu; other states get the background, hint,
     * item list at a state-specific y, soft keys, and state-specific content. It returns at once
     * while paintPaused is set, and any exception ends the frame without being reported.
     */
    public final void paint(Graphics g) {
        if (paintPaused)
            return;
        try {
        // Each frame starts with the full canvas as its clip; the state cases below set it back
        // to the full canvas after their own clipped drawing.
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        if (screen == 31) {
            paintMenu(g);
            return;
        }
        
            // A fresh renderer is made for each frame and kept in ren, so paintHint and wrapText
            // use this Graphics.
            ren = new SmallFontRenderer(g);
        
        paintBackground(g, ren);
        g.setFont(AppUtils.plainFont);
        paintHint(g, 6);
        // The list's y depends on the state. Screen 3 draws nothing until the opening strip is
        // full, 7 leaves room for the map name and arrows, 11 puts the list under the Car, and
        // 20 has no list.
        switch (screen) {
            case 3:
                if (stripHeight == paneHeight) {
                    paintItems(g, paneY + 15 + 6);
                }
                break;
            case 20:
                break;
            case 7:
                paintItems(g, paneY + 25);
                break;
            case 11:
                paintItems(g, paneY + 60);
                break;
            default:
                paintItems(g, paneY + 13);
        }
        paintSoftKeys(g);
        switch (screen) {
            case 6:
            case 17:
                // Anchor 17 is HCENTER | TOP, so these texts are centred on half the canvas width.
                ren.drawString(garageCar.getCarName(), getScreenWidth() >> 1, paneY + 60, 17);
                // Once the unlocked count reaches the player's slot count, text 102 appears here
                // and paintSoftKeys hides label 8.
                if (garageCar.getCarType() >= player.getSlotCount()) {
                    ren.drawString(AppUtils.getText(102), getScreenWidth() >> 1, paneY + 60 + itemHeight, 17);
                }
                // topOffset shifts the Car vertically while tick runs the card slide.
                garageCar.draw(g, ren, topOffset, 10, false, 0, 0, true);
                g.setClip(0, 0, getScreenWidth(), getScreenHeight());
                g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
                //miniature right arrows
                ren.drawImageRegion(imgArrow, paneXOffset + 5, 60, 20, 1);
                ren.drawImageRegion(imgArrow, getScreenWidth() - paneXOffset - 5, 60, 24, 0);
                break;
            case 7:
                ren.drawString(AppUtils.getWorldName(mapIndex), getScreenWidth() >> 1, paneY, 17);
                // Maps at or above unlockedMaps show text 102, and handleKey won't confirm them.
                if (mapIndex >= unlockedMaps) {
                    ren.drawString(AppUtils.getText(102), getScreenWidth() >> 1, paneY + 0 + GameBoard.itemSpacing * 3, 17);
                }
                // A time trial, the sprint row, has no preview.
                if (!timeTrial && mapImage != null) {
                    g.drawImage(mapImage, getScreenWidth() >> 1, paneY + GameBoard.itemSpacing * 3 + itemHeight, 17);
                }
                //miniature right arrows
                ren.drawImageRegion(imgArrow, paneXOffset + 5, paneY + 5 + 6, 20, 1);
                ren.drawImageRegion(imgArrow, getScreenWidth() - paneXOffset - 5, paneY + 5 + 6, 24, 0);
                break;
            case 8:
                // Shows the choice 1-based, so cursor 0 reads as 1.
                ren.drawString(Integer.toString(cursor + 1), getScreenWidth() >> 1, paneY + 10, 17);
                //miniature right arrows
                ren.drawImageRegion(imgArrow, paneXOffset + 5, paneY + 10, 20, 1);
                ren.drawImageRegion(imgArrow, getScreenWidth() - paneXOffset - 5, paneY + 10, 24, 0);
                break;
            case 11:
                garageCar.draw(g, ren, 0, 5, false, 0, 0, true);
                g.setClip(0, 0, getScreenWidth(), getScreenHeight());
                g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
                g.setFont(AppUtils.boldFont);
                // AppUtils.scratch is one shared array whose old values stay in place. Every
                // use in this method fills the slots its pattern reads just before formatting.
                AppUtils.scratch[0] = AppUtils.getText(44);
                ren.drawString(AppUtils.formatMessage("{0}:", AppUtils.scratch), getScreenWidth() >> 1, paneY, 17);
                g.setFont(AppUtils.plainFont);
                ren.drawString(garageCar.getCarName(), getScreenWidth() >> 1, paneY + itemHeight, 17);
                break;
            case 12:
                player.drawCard(g, ren, false, paneXOffset, itemHeight);
                break;
            case 13:
                player.drawStats(g, paneXOffset);
                break;
            case 14:
                player.drawCard(g, ren, true, paneXOffset, itemHeight);
                break;
            case 15:
                ren.drawString(AppUtils.getText(60), getScreenWidth() >> 1, paneY + itemHeight, 17);
                ren.drawString(Integer.toString(player.getCoins()), getScreenWidth() >> 1, paneY + itemHeight * 2, 17);
                ren.drawString(AppUtils.getText(61), getScreenWidth() >> 1, paneY + itemHeight * 4, 17);
                
                // The clip is as wide as player.getProgress(), so only that many pixels of the
                // centred gauge image show. With progress 40, the left 40 px appear inside the 100
                // px outline drawn next.
                g.setClip(
                        (getScreenWidth() - AppUtils.loaderImage.getWidth()) / 2, 
                        paneY+2+ itemHeight * 5, 
                        player.getProgress(), 
                        8);
                g.drawImage(AppUtils.loaderImage, getScreenWidth() / 2, 
                    paneY+2+itemHeight * 5, 
                    Graphics.HCENTER | Graphics.TOP);
                g.setClip(0, 0, getScreenWidth(), getScreenHeight());
                
                g.setColor(0xebc505);
                g.drawRect((getScreenWidth() - AppUtils.loaderImage.getWidth()) / 2, paneY+2+ itemHeight * 5, 100, 8);
                
                AppUtils.scratch[0] = Integer.toString(player.getProgress());
                ren.drawString(AppUtils.formatMessage("{0}%", AppUtils.scratch), getScreenWidth() >> 1, paneY + itemHeight * 6, 17);
                break;
            case 16:
                int itemY = 0;
                // Anchor 20 is TOP | LEFT; the name starts 50 px into the pane, right of the 32 px
                // icon.
                ren.drawString(player.getClassName(cursor).toUpperCase(), paneXOffset + 50, paneY, 20);
                if (cursor < 4) {
                    // Options 0..3 each show one 32 x 32 frame of imgButtons. Shifting the image
                    // left by cursor * 32 inside a fixed clip picks the frame; cursor 2, for
                    // example, draws the image 64 px left of the clip.
                    g.setClip(paneXOffset + 10, paneY + 5, 32, 32);
                    g.drawImage(imgButtons, paneXOffset + 10 - cursor * 32, paneY + 5, 20);
                    g.setClip(0, 0, getScreenWidth(), getScreenHeight());                    
                    g.setColor(0xffffff);
                    g.drawRect(paneXOffset + 9, paneY + 4, 34, 34);
                    g.setColor(0xaeaeb9);
                    g.drawRect(paneXOffset + 8, paneY + 3, 36, 36);                    
                    g.setColor(0xebc505);
                    int localOffsetY = 0;
                    int itemOffsetX = 0;
                    // Flows the tooltip words left to right, starting a new row when the next word
                    // would pass contentWidth, and leaving 3 px between words. With widths 25, 30
                    // and 10: the first goes at x 0, the second at 28 (58 ≤ 60), and the third
                    // wraps because 10 + 61 > 60.
                    for (int i = 0; i < descLines.length; i++) {
                        byte wordWidth;
                        if ((wordWidth = (byte)ren.measureWidth(null, descLines[i])) + itemOffsetX > 
                                contentWidth){
                            localOffsetY++;
                            itemOffsetX = 0;
                        }
                        ren.drawString(descLines[i], paneXOffset + 50 + itemOffsetX, 
                                paneY + itemHeight + localOffsetY * itemHeight, 20);
                        itemOffsetX += wordWidth + 3;
                    }
                } else {
                    // Option 4 shows four colour rows instead of an icon, with a dark rounded
                    // highlight behind row barRow.
                    g.setColor(0);
                    g.fillRoundRect(paneXOffset + 26, 
                            highlightNudgeY + 32 + barRow * itemHeight, 
                            90, itemHeight + 2 + 0, 3, 3);
                    
                    g.setColor(0xebc505);
                    ren.drawString(AppUtils.getText(79), paneXOffset + 30, 32, 20);
                    // The swatches take their colours from garageCar.getBarLevel for bars 4, 5, 6
                    // and 7, the same indices that cursor + barRow reaches when FIRE changes a
                    // colour.
                    g.setColor(AppUtils.expandNibbles(garageCar.getColor((short) 4)));
                    g.fillRect(getScreenWidth() - paneXOffset - 25, 32 - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getScreenWidth() - paneXOffset - 25, 32 - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xebc505);
                    ren.drawString(AppUtils.getText(80), paneXOffset + 30, 32 + itemHeight, 20);
                    g.setColor(AppUtils.expandNibbles(garageCar.getColor((short) 5)));
                    g.fillRect(getScreenWidth() - paneXOffset - 25, 32 + itemHeight - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getScreenWidth() - paneXOffset - 25, 32 + itemHeight - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xebc505);
                    ren.drawString(AppUtils.getText(81), paneXOffset + 30, 32 + itemHeight * 2, 20);
                    g.setColor(AppUtils.expandNibbles(garageCar.getColor((short) 6)));
                    g.fillRect(getScreenWidth() - paneXOffset - 25, 32 + itemHeight * 2 - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getScreenWidth() - paneXOffset - 25, 32 + itemHeight * 2 - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xebc505);
                    ren.drawString(AppUtils.getText(82), paneXOffset + 30, 32 + itemHeight * 3, 20);
                    g.setColor(AppUtils.expandNibbles(garageCar.getColor((short) 7)));
                    g.fillRect(getScreenWidth() - paneXOffset - 25, 32 + itemHeight * 3 - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xffffff);
                    g.drawRect(getScreenWidth() - paneXOffset - 25, 32 + itemHeight * 3 - 5 + 10 + swatchNudgeY, 15, 5);
                    g.setColor(0xebc505);
                    garageCar.draw(g, ren, 48, 5, false, 0, 0, true);
                    g.setClip(0, 0, getScreenWidth(), getScreenHeight());                    
                    g.clipRect(0, 0, getScreenWidth(), getScreenHeight());
                }
                // The coin and cost lines are shared by all five options; the cost line is left
                // out while player.hasFlag(selectedItem, cursor) is true.
                AppUtils.scratch[0] = AppUtils.getText(60);
                AppUtils.scratch[1] = Integer.toString(player.getCoins());
                ren.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), getScreenWidth() / 2, paneY + 60, 17);
                AppUtils.scratch[0] = AppUtils.getText(67);
                AppUtils.scratch[1] = Integer.toString(player.getUpgradeCost(garageCar.getCarType(), cursor));
                AppUtils.scratch[2] = AppUtils.getText(69);
                if (!player.hasFlag(selectedItem, cursor)) {
                    ren.drawString(AppUtils.formatMessage("{0} {1} {2}", AppUtils.scratch), getScreenWidth() >> 1, paneY + 60 + itemHeight, 17);
                }
                // With no message, arrows at the top corners show that LEFT and RIGHT change the
                // option. A message instead covers the pane with a filled box and is drawn centred
                // in it.
                if (msg == null) {
                    ren.drawImageRegion(imgArrow, 10, 6, 20, 1);
                    ren.drawImageRegion(imgArrow, getScreenWidth() - 10, 6, 24, 0);
                } else {
                    g.setColor(0x365698);
                    g.fillRect(paneXOffset, paneX, paneWidth, paneHeight);
                    g.setColor(0xebc505);
                    g.drawRect(paneXOffset, paneX, paneWidth, paneHeight);
                    ren.drawString(msg,
                        (getScreenWidth()) >> 1, 
                        paneY + 20 + 15, 17);
                }
                break;
            case 18:
                ren.drawString(AppUtils.getText(70), getScreenWidth() >> 1, paneY, 17);
                // Shows the prize and progress for eventId, plus text 84 when player.unlocksSlot
                // reports that this choice opens a slot.
                AppUtils.scratch[0] = Integer.toString(player.prizeFor(eventId));
                AppUtils.scratch[1] = AppUtils.getText(69);
                ren.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), getScreenWidth() >> 1, paneY + itemHeight, 17);
                AppUtils.scratch[0] = Integer.toString(player.progressFor(eventId));
                AppUtils.scratch[1] = AppUtils.getText(83);
                ren.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), getScreenWidth() >> 1, paneY + itemHeight * 2, 17);
                if (player.unlocksSlot(eventId)) {
                    ren.drawString(AppUtils.getText(84), getScreenWidth() >> 1, paneY + itemHeight * 3, 17);
                }
                break;
            case 24:
                // Draws the sound check box to the right of the left-aligned options; while sound
                // is on, two lines form a tick mark inside it.
                g.drawRect(getScreenWidth() - paneXOffset - 24, 28, 8, 7);
                if (app.isSoundEnabled()) {
                    g.drawLine( 
                            getScreenWidth() - paneXOffset - 24 + 2, 28 + 2, 
                            getScreenWidth() - paneXOffset - 24 + 3, 28 + 5);
                    g.drawLine( 
                            getScreenWidth() - paneXOffset - 24 + 3, 28 + 5, 
                            getScreenWidth() - paneXOffset - 24 + 6, 28 + 2);
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 28:
            case 29:
                // Draws at most six lines, from cursor up to cursor + 5, each itemHeight apart.
                int itemForTime = cursor;
                while (itemForTime <= Math.min(msgLines.length - 1, cursor + 5)) {
                    ren.drawString(msgLines[itemForTime], 
                            paneXOffset + 10, 
                            paneY + (itemForTime - cursor) * itemHeight, 
                            20);
                    itemForTime++;
                }
                int diff;
                // A scroll bar appears only for texts of six lines or more. With 15 lines, diff is
                // 10, the thumb is 50 / 10 = 5 px tall, and at cursor 3 it sits 15 px down the 50
                // px track.
                if ((diff = msgLines.length - 5) >= 1) {
                    int pos = 0;
                    int offsetY = 50;
                    g.drawLine(getScreenWidth() - paneXOffset - 6, 
                            paneX + 25, 
                            getScreenWidth() - paneXOffset - 6, 
                            paneX + 25 + offsetY);
                    g.fillRect(getScreenWidth() - paneXOffset - 6 - 1, 
                            paneX + 25 + cursor * offsetY / diff, 
                            3, Math.max(1, offsetY / diff));
                }
                break;
            case 26:                                
                // Arrows beside the map name show that LEFT and RIGHT change the map whose scores
                // are listed.
                ren.drawImageRegion(imgArrow, paneXOffset + 5, paneY + 3 + 6,
                        20, 1);
                ren.drawImageRegion(imgArrow, getScreenWidth() - paneXOffset - 5, 
                        paneY + 3 + 6, 24, 0);
                ren.drawString(AppUtils.getWorldName(cursor), getScreenWidth() >> 1, paneY, 17);
                
                int vix = 0;
                // For each of the three rows, draws a heading from text 35 + row, then the row's
                // [1] string at the left and its [0] string at the right, both shifted by
                // textSlide.
                while (vix < statRows.length) {
                    ren.drawString(AppUtils.getText(35 + vix), 
                            paneXOffset + 15, 
                            paneY + 20 + vix * GameBoard.itemSpacing, 
                            20);
                    ren.drawString(statRows[vix][1], 
                            paneXOffset + 20, 
                            textSlide + paneY + 32 + vix * GameBoard.itemSpacing, 
                            20);
                    ren.drawString(statRows[vix][0], 
                            getScreenWidth() - paneXOffset - 5, 
                            textSlide + paneY + 32 + vix * GameBoard.itemSpacing, 
                            24);
                    vix++;
                }
                break;
            default:
                break;
        }
        }catch (Exception e) {
        }
    }

    /**
     * Uses ren, so it only works while a renderer from paint exists.
     */
    public final void paintHint(Graphics g, int hintY) {
        if (hint != null) {
            g.setColor(0xebc505);
            ren.drawString(hint, getScreenWidth() >> 1, hintY, 17);
        }
    }

    /**
     * Chooses the soft key texts for the state; nothing appears on the splash states 0 to 2.
     * Because paintFooter is always called with focusLeft true, the first label number ends up
     * bottom right and the second bottom left, and -1 hides a side.
     */
    private void paintSoftKeys(Graphics g) {
        if (screen <= 2) {
            return;
        }
        switch (screen) {
            case 6:
            case 17:
                if (garageCar.getCarType() < player.getSlotCount()) {
                    paintFooter(g, true, 8, 10);
                } else {
                    paintFooter(g, true, -1, 10);
                }
            break;
            case 7:
                if (mapIndex < unlockedMaps) {
                    paintFooter(g, true, 8, 10);
                } else {
                    paintFooter(g, true, -1, 10);
                }
            break;
            case 15:
                paintFooter(g, true, -1, 10);
            break;
            case 13:
                paintFooter(g, true, 46, 10);
            break;
            case 12:
                paintFooter(g, true, 49, 10);
            break;
            case 16:
                if (msg != null) {
                    break;
                }
                if (!locked) {
                    paintFooter(g, true, 76, 10);
                } else {
                    paintFooter(g, true, -1, 10);
                }
            break;
            case 14:
            case 18:
            case 30:
                paintFooter(g, true, 55, -1);
            break;
            case 29:
                paintFooter(g, true, 55, 10);
            break;
            case 3:
                if (stripHeight == paneHeight) {
                    paintFooter(g, true, 8, 9);
                }
            break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 28:
                paintFooter(g, true, -1, 10);
            break;
            default:
                paintFooter(g, true, 8, 10);
        }
    }

    /**
     * When focusLeft is set, the two labels swap sides. Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM
     * | RIGHT) pin them to the lower corners, 1 px in from the edges.
     */
    private void paintFooter(Graphics g, boolean focusLeft, int leftLabel, int rightLabel) {
        if (focusLeft) {
            int temp = leftLabel;
            leftLabel = rightLabel;
            rightLabel = temp;
        }
        SmallFontRenderer r = new SmallFontRenderer(g);
        g.setFont(AppUtils.plainFont);
        g.setColor(0xebc505);
        if (leftLabel != -1) {
            r.drawString(AppUtils.getText(leftLabel), 1, getScreenHeight() - 1 + buttonSlideY, 36);
        }
        if (rightLabel != -1) {
            r.drawString(AppUtils.getText(rightLabel), getScreenWidth() - 1, getScreenHeight() - 1 + buttonSlideY, 40);
        }
    }

    /**
     * Draws the current list from currTopY, one row per itemHeight, over a rounded highlight at
     * the cursor row. It draws nothing when the state has no items.
     */
    private void paintItems(Graphics g, int currTopY) {
        SmallFontRenderer r = new SmallFontRenderer(g);
        if (items == null) {
            return;
        }
        // States 25, 27, 29 and 30 show their entries without the highlight.
        if (screen != 25 && screen != 27 && screen != 29 && screen != 30) {
            g.setColor(0);
            // The highlight is 106 px wide, centred, and starts 1 px above its row's text. For row
            // 2 with currTopY 28, that is 1 + 28 - 2 + 20 = 47, while the text sits at 48.
            g.fillRoundRect((getScreenWidth() - paneWidthOffset) / 2, 
                    paneYOffset + currTopY - 2 + cursor * itemHeight, 
                    paneWidthOffset, paneYPrimary, 3, 3);
            g.setColor(0xebc505);
        }
        for (int idx = 0; idx < items.length; idx++) {
            // Entries on screen 24 are left-aligned so that the sound box fits to their right.
            if (screen == 24) {
                r.drawString(items[idx], paneXOffset + 10, currTopY + idx * itemHeight, 20);
            } else {
                r.drawString(items[idx], getScreenWidth() >> 1, currTopY + idx * itemHeight, Graphics.TOP|Graphics.HCENTER);
            }
        }
    }

    /**
     * Makes queued paints run now; tick and release call it so that a frame is finished before
     * going on.
     */
    public final void flushRepaints() {
        display.serviceRepaints();
    }

    public final void show() {
        active = true;
        startTimer();
    }

    /**
     * After release, app is null, so the music call is skipped then.
     */
    public final void hide() {
        if (app != null) {
            app.stopPlayer(0);
        }
        stopTimer();
        active = false;
    }

    /**
     * Calls tick every 100 ms, the first time after 100 ms, on the Timer's own thread until
     * stopTimer cancels it.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask () {
            public final void run() {
                GameBoard.this.tick();
            }

        }, 100L, 100L);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles one key for the current state. Real keys are also translated with getGameAction,
     * where 1 is UP, 6 DOWN, 2 LEFT, 5 RIGHT and 8 FIRE. Simulated keys skip that step, so only
     * their raw code (-22, -21 or 0) can match. Exceptions are swallowed, and a repaint is
     * requested except on paths that return early.
     */
    public final void handleKeyPress(int key, boolean simKey) {
        if (!active) {
            return;
        }
        try {
            int routedKey = 0;
            if (!simKey) {
                try {
                    // getGameAction throws for key codes it does not know; the catch leaves
                    // routedKey at 0 so such keys match only by their raw code.
                    routedKey = display.getGameAction(key);
                } catch (Throwable t) { }
            }
        // UP and DOWN first move the list cursor generically, and then the state switch runs as
        // well. States with no items keep their cursor and handle UP and DOWN themselves.
        if (routedKey == Canvas.UP) {
            moveUp();
        } else if (routedKey == Canvas.DOWN) {
            moveDown();
        } else  if (simKey) {
            display.clearSoftKey(true);
            display.clearSoftKey(false);
        }
        switch (screen) {
             case 18:
                 if (key != -22 && routedKey != Canvas.FIRE) {
                    break;
                }
                // Detects crossing into 100. Progress 95 rising to 100 leads to state 30, while
                // progress that was already 100 returns to state 10.
                boolean newLevel = player.getProgress() < 100;
                player.claimPrize(eventId);
                if (player.getProgress() == 100 && newLevel) {
                    changeState((byte) 30);
                    break;
                }
                changeState((byte) 10);
                break;
            case 7:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // In time trial the single row uses image row 2, which moveUp and moveDown
                    // never load.
                    if (timeTrial) {
                        mapVariant = 2;
                    } else {
                        mapVariant = cursor;
                    }
                    // Maps from unlockedMaps upward stay on this screen.
                    if (mapIndex < unlockedMaps) {
                        changeState((byte) 8);
                    }
                } else
                if (key == -21 || key == 0) {
                    changeState((byte) 6);
                } else if (routedKey == Canvas.LEFT) {
                    // LEFT and RIGHT cycle mapIndex through 0..3 with wraparound, go back to the
                    // first row, and load that map's row-0 image after requesting a garbage
                    // collection.
                    mapIndex--;
                    if (mapIndex < 0) {
                        mapIndex = 3;
                    }
                    cursor = 0;
                    mapVariant = 0;
                    Runtime.getRuntime().gc();
                    mapImage = AppUtils.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
                } else if (routedKey == Canvas.RIGHT) {
                    mapIndex++;
                    if (mapIndex >= 4) {
                        mapIndex = 0;
                    }
                    cursor = 0;
                    mapVariant = 0;
                    Runtime.getRuntime().gc();
                    mapImage = AppUtils.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
                }
            break;
            case 14:
                if (key != -22 && routedKey != Canvas.FIRE) {
                    break;
                }
                // With an offer pending, confirming leads to the offer of state 18; otherwise it
                // goes back to state 10.
                if (upgradeOffered) {
                    changeState((byte) 18);
                    break;
                }
                changeState((byte) 10);
            break;
            case 15:
                if (key == -21 || key == 0) {
                    changeState((byte) 10);
                }
            break;
            case 16:
                // While a purchase message is showing, every key is ignored, and this return also
                // skips the repaint at the end.
                if (msg != null) {
                    return;
                }
                // Buying needs the option not to be flagged and the coins to cover its cost. A
                // successful buy records the level, deducts the cost, refreshes the tooltip and
                // shows text 78; too few coins show text 77.
                if (key == -22) {
                    if (!locked) {
                        if (player.getCoins() >= player.getUpgradeCost(garageCar.getCarType(), cursor)) {
                            // Options 0..3 also set their own Car attribute to 1.
                            if (cursor < 4) {
                                garageCar.setOption(cursor, 1);
                            }
                            player.setSlotValue(garageCar.getCarType(), garageCar.getOptionFlags());
                            player.setCoins(player.getCoins() - player.getUpgradeCost(garageCar.getCarType(), cursor));
                            msg = AppUtils.getText(78);
                            descLines = player.getTooltip(garageCar.getCarType(), cursor);
                        } else {
                            msg = AppUtils.getText(77);
                        }
                        // Restarting ticks times the message, which tick clears when ticks reaches
                        // 15.
                        ticks = 0;
                    }
                } else if (key != -21 && key != 0) {
                    // LEFT and RIGHT cycle the option through 0..4, reload its tooltip and go back
                    // to the first colour row.
                    if (routedKey == Canvas.LEFT) {
                        if (--cursor < 0) {
                            cursor = 4;
                        }
                        descLines = player.getTooltip(garageCar.getCarType(), cursor);
                        barRow = 0;
                    } else if (routedKey == Canvas.RIGHT) {
                        if (++cursor >= 5) {
                            cursor = 0;
                        }
                        descLines = player.getTooltip(garageCar.getCarType(), cursor);
                        barRow = 0;
                    } else if (routedKey == Canvas.UP) {
                        if (--barRow < 0) {
                            barRow = 3;
                        }
                    } else if (routedKey == Canvas.DOWN) {
                        if (++barRow >= 4) {
                            barRow = 0;
                        }
                    } else if (routedKey == Canvas.FIRE && cursor >= 4) {
                        // cycle the colour of the selected bar through 0..7
                        byte nextColor = (byte) (garageCar.getFlagField(cursor + barRow) + 1);
                        if (nextColor > 7) {
                            nextColor = 0;
                        }
                        // While paintPaused is set, paint returns at once, so no frame is
                        // drawn while the attribute changes.
                        paintPaused = true;
                        garageCar.setOption(cursor + barRow, nextColor);
                        paintPaused = false;
                    }
                } else {
                    changeState((byte) 11);
                }
                // Recomputed after every key so that the buy label and the buy key follow the
                // option now selected.
                locked = player.hasFlag(garageCar.getCarType(), cursor);
            break;
            case 30:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    changeState((byte) 15);
                }
            break;
            case 13:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Confirming submits the score and stays on this screen.
                    player.startEvent();
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 12);
                }
            break;
            case 8:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Converts the 0-based choice into the 1-based opponentChoice; cursor 1, for
                    // example, gives 2.
                    opponentChoice = (byte) (cursor + 1);
                    changeState((byte) 9);
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 7);
                } else if (routedKey == Canvas.LEFT) {
                    // LEFT and RIGHT wrap over two choices (0..1) in time trial and four (0..3)
                    // otherwise.
                    if (--cursor < 0) {
                        if (timeTrial) {
                            cursor = 1;
                        } else {
                            cursor = 3;
                        }
                    }
                } else if (routedKey == Canvas.RIGHT) {
                    if (timeTrial) {
                        if (++cursor >= 2) {
                            cursor = 0;
                        }
                    } else
                    if (++cursor >= 4) {
                        cursor = 0;
                    }
                }
            break;
            case 12:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    changeState((byte) 13);
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 10);
                }
                else if (routedKey == Canvas.LEFT || routedKey == Canvas.RIGHT) {
                    // LEFT passes true and RIGHT passes false.
                    player.cycleCharacter(routedKey == Canvas.LEFT);
                }
            break;
            case 9:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    display.clearSoftKey(true);
                    display.clearSoftKey(false);
                    // The seventh argument is true when the chosen entry is text 14, the second of
                    // this state's two items.
                    app.startRace(
                            mapIndex, mapVariant,
                            selectedItem, player.getSlotValue(selectedItem),
                            opponentChoice, selectedItem,
                            items[cursor].equals(AppUtils.getText(14)),
                            true, timeTrial, (byte) 0);
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 8);
                }
            break;
            case 11:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Text 41 opens the shop of state 16 and text 27 the card choice of state 17;
                    // any other entry does nothing.
                    if (items[cursor].equals(AppUtils.getText(41))) {
                        changeState((byte) 16);
                    }
                    else if (items[cursor].equals(AppUtils.getText(27))) {
                        changeState((byte) 17);
                    }
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 10);
                }
            break;
            case 5:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Text 5 opens the help of state 22. Otherwise time trial is set exactly when
                    // the second row, text 12, was chosen.
                    if (items[cursor].equals(AppUtils.getText(5))) {
                        changeState((byte) 22);
                        break;
                    }
                    timeTrial = (cursor == 1);
                    changeState((byte) 6);
                    }
                else
                if (key == -21 || key == 0) {
                    changeState((byte) 4);
                }
            break;
            case 10:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Matched with startsWith because this entry carries the available count after
                    // the text-16 label, for example with (3) appended.
                    if (items[cursor].startsWith(AppUtils.getText(16))) {
                        changeState((byte) 12);
                        break;
                    }
                    if (items[cursor].equals(AppUtils.getText(17))) {
                        changeState((byte) 15);
                        break;
                    }
                    if (items[cursor].equals(AppUtils.getText(15))) {
                        changeState((byte) 11);
                        break;
                    }
                    if (items[cursor].equals(AppUtils.getText(5))) {
                        changeState((byte) 23);
                        break;
                    }
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 4);
                }
            break;
            case 17:
            case 6:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Cards at or past the player's slot count cannot be chosen, and this return
                    // skips the repaint.
                    if (selectedItem >= player.getSlotCount()) {
                        return;
                    }
                    if (screen == 6) {
                        changeState((byte) 7);
                    } else {
                        // On screen 17 the choice makes that card the player's car and returns to
                        // state 11, with the Car set back to card 0.
                        player.setSelectedSlot(selectedItem);
                        changeState((byte) 11);
                        garageCar.setAngleIndex((byte) 0);
                    }
                } else
                if (key == -21 || key == 0) {
                    if (screen == 6) {
                        changeState((byte) 5);
                    } else {
                        changeState((byte) 11);
                        garageCar.setAngleIndex((byte) 0);
                    }
                } else if (routedKey == Canvas.LEFT && animStep == 0) {
                    // LEFT steps selectedItem down and RIGHT steps it up, wrapping over 0..3; tick
                    // carries out the slide that animStep 1 starts.
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 3;
                    }
                    animStep = 1;
                    animDir = 1;
                } else if (routedKey == Canvas.RIGHT && animStep == 0) {
                    selectedItem++;
                    if (selectedItem >= 4) {
                        selectedItem = 0;
                    }
                    animStep = 1;
                    animDir = -1;
                }

            break;
            case 25:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Clears progress through the app and replaces the player with a fresh one
                    // built from player flags 0 before going back to state 24.
                    app.resetProgress();
                    player = new PlayerCharacter(app, this, 0);
                    changeState((byte) 24);
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 24);
                }
            break;
            case 27:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    app.clearScores();
                    changeState((byte) 24);
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 24);
                }
            break;
            case 24:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    if (items[cursor].equals(AppUtils.getText(85))) {
                        // Toggles sound and starts or stops player 0 to match; the list stays on
                        // this screen.
                        app.setSoundEnabled(!app.isSoundEnabled());
                        if (app.isSoundEnabled()) {
                            app.startPlayer(0);
                        } else {
                            app.stopPlayer(0);
                        }
                        break;
                    }
                    if (items[cursor].equals(AppUtils.getText(87))) {
                        changeState((byte) 25);
                        break;
                    }
                    if (items[cursor].equals(AppUtils.getText(99))) {
                        changeState((byte) 27);
                    }
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 3);
                }
            break;

            case 26:
                if (key == -21 || key == 0) {
                    // Score rows are dropped on leaving. LEFT and RIGHT cycle the map through 0..3
                    // and load all three rows for the new map.
                    statRows = null;
                    changeState((byte) 3);
                } else if (routedKey == Canvas.LEFT) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 3;
                    }
                    statRows = new String[3][];
                    for (int vix = 0; vix < statRows.length; vix++) {
                        statRows[vix] = app.loadScore(cursor, vix);
                    }
                } else if (routedKey == Canvas.RIGHT) {
                    cursor++;
                    if (cursor >= 4) {
                        cursor = 0;
                    }
                    statRows = new String[3][];
                    for (int vix = 0; vix < statRows.length; vix++) {
                        statRows[vix] = app.loadScore(cursor, vix);
                    }
                }
            break;
            case 23:
            case 22:
            case 20:
            case 21:
            case 28:
                if (key != -21 && key != 0) {
                    if (routedKey == Canvas.DOWN) {
                        if (cursor + 1 < msgLines.length - 5) {
                            cursor++;
                        }
                    } else if (routedKey == Canvas.UP && cursor - 1 >= 0) {
                        cursor--;
                    }
                    break;
                }
                // Other keys close the text. States 20 and 21 go back to 19, 28 to the main list,
                // 22 to 5 and 23 to 10, and the lines are released.
                if (screen == 20 || screen == 21) {
                    changeState((byte) 19);
                }
                if (screen == 28) {
                    changeState((byte) 3);
                } else
                if (screen == 22) {
                    changeState((byte) 5);
                } else
                if (screen == 23) {
                    changeState((byte) 10);
                }
                msgLines = null;
            break;
            case 19:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Text 91 opens state 20; any other entry opens state 21.
                    if (items[cursor].equals(AppUtils.getText(91))) {
                        changeState((byte) 20);
                        break;
                    }
                    changeState((byte) 21);
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 3);
                }
            break;
            case 4:
                if (key == -22 || routedKey == Canvas.FIRE) {
                    if (items[cursor].equals(AppUtils.getText(6))) {
                        changeState((byte) 5);
                    } else if (items[cursor].equals(AppUtils.getText(7))) {
                        changeState((byte) 10);
                    }
                    break;
                }
                if (key == -21 || key == 0) {
                    changeState((byte) 3);
                }
            break;
            case 3:
                // Until the opening strip is full, keys on the main list are ignored, and no
                // repaint is requested.
                if (stripHeight != paneHeight) {
                    return;
                }
                if (key == -22 || routedKey == Canvas.FIRE) {
                    // Each main-list entry is recognised by its text: continue, then states 4, 26,
                    // 24, 19 and 28.
                    if (items[cursor].equals(AppUtils.getText(1))) {
                        display.clearSoftKey(true);
                        display.clearSoftKey(false);
                        app.continueGame();
                    } else if (items[cursor].equals(AppUtils.getText(2))){
                        changeState((byte) 4);
                    } else if (items[cursor].equals(AppUtils.getText(3))){
                        changeState((byte) 26);
                    } else if (items[cursor].equals(AppUtils.getText(4))){
                        changeState((byte) 24);
                    } else if (items[cursor].equals(AppUtils.getText(5))) {
                        changeState((byte) 19);
                    } else if (items[cursor].equals(AppUtils.getText(110))) {
                        changeState((byte) 28);
                    }
                } else if (key == -21 || key == 0) {
                    // The other soft key opens the exit confirmation of state 29.
                    changeState((byte) 29);
                }
            break;
            case 29:
                // Only key -22 exits, not FIRE. UP and DOWN scroll the confirmation text the same
                // way as the other text states.
                if (key == -22) {
                    app.exitGame();
                    break;
                }
                if (key == -21 ||key == 0) {
                    changeState((byte) 3);
                } else if (routedKey == Canvas.DOWN) {
                    if (cursor + 1 < msgLines.length - 5) {
                        cursor++;
                    }
                } else if (routedKey == Canvas.UP && cursor - 1 >= 0) {
                    cursor--;
                }
            break;
            case 31:
                if (key == -22 || routedKey == Canvas.FIRE) {

                    // Sets the chosen language, rebuilds the player, resumes music, and starts
                    // the splash chain at state 1.
                    app.setLanguage(AppUtils.localeOrder[cursor]);
                    reloadState();
                    app.reloadProgress();
                    changeState((byte) 1);
                    break;
                }
                if (key == -21 || key == 0) {
                    app.exitGame();
                }
                break;
        }
        } catch (Exception e) {
        }
        display.repaint();

    }

    public final void repaintCanvas() {
        display.repaint();
    }

    public final int getScreenWidth() {
        return display.getWidth();
    }

    public final int getScreenHeight() {
        return display.getHeight();
    }

    public final boolean isPaused() {
        return active;
    }

    /**
     * Key releases have no effect here.
     */
    public final void handleKeyRelease(int whichKey) {
    }

    /**
     * Runs on the Timer thread every 100 ms. It advances ticks, drives the timed transitions and
     * animations of the current state, then repaints and waits for the paint to finish. Exceptions
     * are swallowed so that the timer keeps running.
     */
    private void tick() {
        try {
        ticks++;
        switch (screen) {
            // Splash chain 1 → 0 → 2 → 3, each step after 30 ticks (about 3 s); moving from 2 to 3
            // starts the strip at 0 so the pane opens.
            case 0:
                if (ticks >= 30) {
                    changeState((byte) 2);
                }
            break;
            case 1:
                if (ticks >= 30) {
                    changeState((byte) 0);
                }
            break;
            case 2:
                if (ticks >= 30) {
                    stripHeight = 0;
                    changeState((byte) 3);
                }
            break;
            case 3:
                // Grows the pane 20 px per tick, capped at paneHeight: 0, 20, 40, 60, 80, 96, so
                // the list appears on the fifth tick.
                if (stripHeight < paneHeight) {
                    stripHeight += 20;
                    if (stripHeight > paneHeight) {
                        stripHeight = paneHeight;
                    }
                }

                // The bottom bar rises 3 px per tick through 3, 6, 9 and 12.
                if (bottomBarOffset < bottomBarTarget) {
                    bottomBarOffset += 3;
                    if (bottomBarOffset > bottomBarTarget) {
                        bottomBarOffset = bottomBarTarget;
                    }
                }
            break;
            case 6:
            case 17:
                // Phases 0 and 1 advance the Car every tick. Phase 1 ends at frame 4 when
                // animDir is -1 (after RIGHT) or at frame 12 when animDir is 1 (after LEFT).
                if (animStep < 2) {
                    garageCar.stepAngle();
                    if (animStep == 1) {
                        if (animDir == -1 && garageCar.getAngleIndex() == 4) {
                            animStep = 2;
                        } else if (animDir == 1 && garageCar.getAngleIndex() == 12) {
                            animStep = 2;

                        }
                    }
                    break;
                }
                // With animDir 1, topOffset goes 0, 4, ..., 48 over 12 ticks. Then the new card is
                // shown and topOffset jumps to -44, so phase 3 slides it in from the other side, 4
                // px per tick, back to 0, where the phase returns to 0.
                if (animStep == 2) {
                    topOffset = (byte) (topOffset + animDir * 4);
                    if (topOffset == animDir * 48) {
                        garageCar.configure(selectedItem, getScreenWidth() >> 1, getScreenHeight() >> 1, player.getSlotValue(selectedItem), (byte) 0, false, 0, false);
                        animStep = 3;
                        topOffset = (byte) (animDir * (-48 + 4));
                    }
                    break;
                }
                if (animStep != 3) {
                    break;
                }
                topOffset = (byte) (topOffset + animDir * 4);
                if (topOffset == 0) {
                    animStep = 0;
                }
            break;
            case 16:
                // Clears the purchase message on the 15th tick after it was set.
                if (msg != null && ticks == 15) {
                    msg = null;
                }
            break;
        }
        } catch (Exception e) {
        }
        display.repaint();
        // Together with the repaint request, this makes each tick's frame finish before the next
        // tick.
        flushRepaints();
    }

    /**
     * Moves to state s. It sets up the hint and data that s needs, then rebuilds items and resets
     * ticks and cursor. screen is assigned last, so the setup code can still test the previous
     * state.
     */
    private void changeState(byte s) {
        // setBusy is toggled only when the state actually changes.
        if (s != screen) {
            display.clearSoftKey(true);
            display.clearSoftKey(false);
        }
        switch (s) {
            case 3:
                hint = null;
                break;
            case 4:
                hint = AppUtils.getText(30);
                break;
            case 5:
                // Captured here so that screen 7 knows how many maps may be confirmed.
                unlockedMaps = player.getUpgradeLevel();
                hint = AppUtils.getText(31);
                break;
            case 6:
            case 17:
                hint = AppUtils.getText(27);
                topOffset = 0;
                animStep = 0;
                 // Only entering 6 from 5 resets the card to 0 and shows it; coming back from 7
                 // keeps the current card.
                 if ((s == 6) && (screen == 5)) {
                    selectedItem = 0;
                    garageCar.configure(selectedItem, getScreenWidth() >> 1, getScreenHeight() >> 1, player.getSlotValue(selectedItem), (byte) 0, false, 0, true);
                }
            break;
            case 7:
                // Opening the map screen always starts at map 0, row 0, and loads that image.
                mapVariant = 0;
                mapIndex = 0;
                Runtime.getRuntime().gc();
                mapImage = AppUtils.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
                hint = AppUtils.getText(32);
                break;
            case 8:
                hint = AppUtils.getText(28);
                break;
            case 9:
                hint = AppUtils.getText(29);
                break;
            case 10:
                hint = AppUtils.getText(47);
                // Reloads and refreshes the player before buildItems reads
                // player.getAvailableCount() for this list.
                player.loadCharacter();
                player.updateDescription();
                break;
            case 11:
                hint = AppUtils.getText(15);
                // Shows the player's currently selected slot on the Car.
                selectedItem = player.getSelectedSlot();
                garageCar.configure(selectedItem, getScreenWidth() >> 1, getScreenHeight() >> 1, player.getSlotValue(selectedItem), (byte) 0, false, 0, true);
                break;
            case 12:
                hint = AppUtils.getText(48);
            break;
            case 13:
                hint = AppUtils.getText(53);
                // Loads the image for the player's world and race type, and turns time trial on when
                // the race type's map key equals text 12.
                mapIndex = player.getWorld();
                mapVariant = player.getRaceType();
                Runtime.getRuntime().gc();
                mapImage = AppUtils.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
                timeTrial = AppUtils.getText(12).equals(AppUtils.getRaceTypeName(mapVariant));
                break;
            case 14:
                // Hands the pending group and the offer flag to the player before the card is
                // shown.
                player.selectCharacter(eventId, upgradeOffered);
                hint = AppUtils.getText(48);
            break;
            case 15:
                hint = AppUtils.getText(17);
                break;
            case 16:
                hint = AppUtils.getText(41);
                locked = player.hasFlag(garageCar.getCarType(), cursor);
                descLines = player.getTooltip(garageCar.getCarType(), cursor);
            break;
            case 18:
                hint = AppUtils.getText(18);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 28:
                // Loads the lines first. The title is then text 110 for 28, text 92 for 21, and
                // text 5 for 19 and the others.
                loadListItems(s);
                // falls through to set the title
            case 19:
                if (s == 28) {
                    hint = AppUtils.getText(110);
                } else if (s == 21) {
                    hint = AppUtils.getText(92);
                } else {
                    hint = AppUtils.getText(5);
                }
            break;
            case 24:
                hint = AppUtils.getText(4);
            break;
            case 26:
                hint = AppUtils.getText(3);
                // Scores start at map 0, matching the cursor reset below.
                statRows = new String[3][];
                for (int vix = 0; vix < statRows.length; vix++) {
                    statRows[vix] = app.loadScore(0, vix);
                }
            break;
            case 29:
                hint = AppUtils.getText(9);
                // The exit confirmation scrolls like the text states, using wrapped lines from
                // text 107.
                loadListItems(s);
            break;
            case 30:
                hint = AppUtils.getText(18);
            break;
        }
        // buildItems runs after the setup above, so lists that depend on player data see the
        // updated values.
        items = buildItems(s);
        ticks = 0;
        cursor = 0;
        screen = s;
    }

    /**
     * Returns the selectable entries for a state, or null when the state has none. null makes
     * moveUp and moveDown leave cursor alone and makes paintItems draw nothing.
     */
    private String[] buildItems(int state) {
        switch (state) {
            case 11:
                return new String[]{
                        AppUtils.getText(41), AppUtils.getText(27) };
            case 9:
                return new String[]{
                        AppUtils.getText(13), AppUtils.getText(14) };
            case 7:
                // Intro mode offers a single entry, text 57, instead of the two rows.
                if (timeTrial) {
                    return new String[]{
                                AppUtils.getText(57)};
                }
                return new String[]{
                            AppUtils.getText(35), AppUtils.getText(36)};
            case 5:
                return new String[]{
                            AppUtils.getText(11),
                            AppUtils.getText(12),
                            AppUtils.getText(5)};
            case 4:
                return new String[]{
                            AppUtils.getText(6),
                            AppUtils.getText(7)
                        };
            case 30:
                return new String[]{
                            AppUtils.getText(108),
                            AppUtils.getText(109)
                        };
            case 31 : {

                    // Five language names from the first column of AppUtils.labelTable; handleKey and
                    // paintMenu use the same row index into that table.
                    return new String[]{
                                AppUtils.labelTable[0][0],
                                AppUtils.labelTable[1][0],
                                AppUtils.labelTable[2][0],
                                AppUtils.labelTable[3][0],
                                AppUtils.labelTable[4][0]
                            };

                }
            case 3: {
                            // With a saved game, the list leads with the text-1 continue entry,
                            // shifting the others down one row.
                            if (saveEnabled) {
                                return new String[]{
                                            AppUtils.getText(1),
                                            AppUtils.getText(2),
                                            AppUtils.getText(3),
                                            AppUtils.getText(4),
                                            AppUtils.getText(5),
                                            AppUtils.getText(110)
                                        };

                            }
                            return new String[]{
                                        AppUtils.getText(2),
                                        AppUtils.getText(3),
                                        AppUtils.getText(4),
                                        AppUtils.getText(5),
                                        AppUtils.getText(110)
                                    };

                    }
            case 19:
                return new String[]{
                            AppUtils.getText(91),
                            AppUtils.getText(92)
                        };
            case 24:
                return new String[]{
                            AppUtils.getText(85),
                            AppUtils.getText(87),
                            AppUtils.getText(99)
                        };
            case 25:
                return new String[]{
                            AppUtils.getText(88),
                            AppUtils.getText(89),
                            AppUtils.getText(90)
                        };

            case 27:
                return new String[]{
                            AppUtils.getText(96),
                            AppUtils.getText(97),
                            AppUtils.getText(98)
                        };

            case 10: {
                    // Builds the entry as the label followed by the count in brackets, which is
                    // why handleKey matches it with startsWith.
                    Object[] args = {AppUtils.getText(16), Integer.toString(player.getAvailableCount())};
                    return new String[]{
                                AppUtils.getText(15), AppUtils.formatMessage("{0} ({1})", args), AppUtils.getText(17), AppUtils.getText(5)
                            };

                }
        }
        return null;
    }

    /**
     * Steps up and wraps to the last entry; with two entries, cursor 0 becomes 1. On screen 7 the
     * row is also the map image row, which is loaded unless it is 2.
     */
    private void moveUp() {
        if (items != null) {
            cursor--;
            if (cursor < 0) {
                cursor = (byte) (items.length - 1);
            }
        }
        if (screen == 7) {
            mapVariant = cursor;
            Runtime.getRuntime().gc();
            if (mapVariant != 2) {
                mapImage = AppUtils.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
            }
        }
    }

    /**
     * Steps down and wraps to 0, with the same map image update on screen 7.
     */
    private void moveDown() {
        if (items != null) {
            cursor++;
            if (cursor >= items.length) {
                cursor = 0;
            }
        }
        if (screen == 7) {
            mapVariant = cursor;
            Runtime.getRuntime().gc();
            if (mapVariant != 2) {
                mapImage = AppUtils.loadImage("/map" + mapIndex + "_" + mapVariant + ".png");
            }
        }
    }

    /**
     * Replaces the player with one built from app.getPlayerFlags(), then reloads and refreshes it.
     */
    private void reloadState() {
        player = new PlayerCharacter(app, this, app.getPlayerFlags());
        player.loadCharacter();
        player.updateDescription();
    }

    /**
     * Fills msgLines for a text state. 21 uses its loaded lines as they are; 28 and 29 wrap fixed
     * texts; 20, 22 and every other state wrap the first text loaded for the current level.
     */
    private void loadListItems(int state) {
        switch (state) {
            case 20:
                msgLines = wrapText(AppUtils.splitWords(AppUtils.loadStringTable(2, app.getLanguage())[0]));
                return;
            case 21:
                msgLines = AppUtils.loadStringTable(3, app.getLanguage());
                return;
            case 22:
                msgLines = wrapText(AppUtils.splitWords(AppUtils.loadStringTable(0, app.getLanguage())[0]));
                return;
            case 28: {
                String[] texts = AppUtils.loadStringTable(6, 0);
                String[] words = AppUtils.splitWords(texts[0]);
                // The third word is replaced with the app's version text, so the source text needs
                // at least three words.
                words[2] = app.getVersionText();
                msgLines = wrapText(words);
                Runtime.getRuntime().gc();
                return;
            }
            case 29:
                msgLines = wrapText(AppUtils.splitWords(AppUtils.getText(107)));
                return;
            default:
                msgLines = wrapText(AppUtils.splitWords(AppUtils.loadStringTable(1, app.getLanguage())[0]));
                return;
        }
    }

    // joins words into lines that fit the pane; a "\n" word forces a line break
    private String[] wrapText(String[] words) {
        // Adds words while line, a space and the next word measure at most 94 px (paneWidth - 26);
        // a word that doesn't fit starts the next line, even if it is wider than 94 on its own. A
        // 90 px line plus a 10 px word exceeds 94, so that word wraps. words must hold at least
        // one entry.
        Vector lines = new Vector(50, 50);
        int maxWidth = paneWidth - 26;
        String line = new String(words[0]);
        for (int idx = 1; idx < words.length; idx++) {
            // The marker is the two characters backslash and n, not a newline character. After it,
            // the next word starts the empty line without a leading space.
            if (words[idx].equals("\\n")) {
                lines.addElement(line);
                line = new String("");
            } else if (ren.measureWidth(AppUtils.plainFont, line + " " + words[idx]) > maxWidth) {
                lines.addElement(line);
                line = new String(words[idx]);
            } else {
                if (line.length() > 0) {
                    line = line + " ";
                }
                line = line + words[idx];
            }
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Track menu of state 31 on a white background. A full-width 15 px bar in colour 0xff marks
     * the cursor row, and that row's text turns white with short lines on either side. For cursor
     * 2, the bar sits at 3 + 20 + 30 = 53 and the text at 51.
     */
    private void paintMenu(Graphics g) {
        SmallFontRenderer r = new SmallFontRenderer(g);
        r = null;        
                  
        g.setColor(0xffffff);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        g.setColor(0xff);
        g.fillRect(0, menuTop + 20 + cursor * 15, getScreenWidth(), paneHeightOffset);

        g.setFont(AppUtils.plainFont);
        for (int idx = 0; idx < items.length; idx++) {

            if (idx == cursor) {
               g.setColor(0xffffff);
               g.drawLine(20, menuTop + 25 + idx * 15, 30, menuTop + 25 + idx * 15);                             
               g.drawLine(getScreenWidth() - 20, menuTop + 25 + idx * 15, 
                       getScreenWidth() - 30, menuTop + 25 + idx * 15);                
            } else {
                g.setColor(0);
            }
            g.drawString(items[idx], getScreenWidth() / 2, 21 + idx * 15, 17);
        }
        g.setColor(0xff0000);
        // Both soft key texts come from the cursor's row of menuTable, column 2 at the left and
        // column 1 at the right.
        g.drawString(AppUtils.labelTable[cursor][2], 1, getScreenHeight() - 1, 36);
        g.drawString(AppUtils.labelTable[cursor][1], getScreenWidth() - 1, getScreenHeight() - 1, 40);
    }

    /**
     * Paints the base layer: the fill colour everywhere, then, except on splash states 0 and 1,
     * the background image and the top and bottom bars, and finally a per-state layer.
     */
    private void paintBackground(Graphics g, SmallFontRenderer rend) {
        g.setColor(0x365698);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        if (screen != 1 && screen != 0) {
            if (imgBg != null) {
                g.drawImage(imgBg, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            }
            g.drawImage(imgUnderBar, getScreenWidth() / 2, 0, Graphics.HCENTER|Graphics.TOP);
            // The bottom bar's lower edge sits bottomBarOffset above the canvas bottom, so it
            // rises as tick grows that offset.
            g.drawImage(imgUnderBar, getScreenWidth() / 2, getScreenHeight() - bottomBarOffset, Graphics.HCENTER|Graphics.BOTTOM);
        }
        switch (screen) {
            case 0:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                // State 0 shows the top 54 px band of imgTitle inside a centred clip. State 1
                // draws the same image 58 px higher inside a 58 px clip, so its second band, rows
                // 58 to 115, shows instead.
                g.setClip(
                        (getScreenWidth() - imgTitle.getWidth()) / 2, 
                        (getScreenHeight() - 54) / 2, 
                        imgTitle.getWidth(), 54);
                g.drawImage(imgTitle, 
                        (getScreenWidth() - imgTitle.getWidth()) / 2, 
                        (getScreenHeight() - 54) / 2, Graphics.TOP|Graphics.LEFT);

                g.setClip(0, 0, getScreenWidth(), getScreenHeight());
            // Returns before any pane is drawn, so state 0 shows only the white screen and the
            // title band.
            return;
            case 2:
                g.drawImage(AppUtils.logoImage, 
                        getScreenWidth() / 2, 
                        getScreenHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            break;
            case 1:
                g.setColor(0x231f20);
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                g.setClip((getScreenWidth() - imgTitle.getWidth()) / 2, 
                        (getScreenHeight() - 58 ) / 2, 
                        imgTitle.getWidth(), 58);
                g.drawImage(imgTitle, 
                        (getScreenWidth() - imgTitle.getWidth()) / 2, 
                        (getScreenHeight() - 58 ) / 2 - 58, Graphics.TOP|Graphics.LEFT);

                g.setClip(0, 0, getScreenWidth(), getScreenHeight());
                break;
            case 3:
                g.setColor(0x365698);
                // The pane's height follows stripHeight, so it opens downward as tick grows it.
                g.fillRect(paneXOffset, paneX, paneWidth, stripHeight);

                g.setColor(0xebc505);
                g.drawRect(paneXOffset, paneX, paneWidth, stripHeight);
                g.drawImage(AppUtils.logoImage, getScreenWidth() / 2, paneX - 4, Graphics.HCENTER|Graphics.TOP);
            break;
            default:
                g.setColor(0x365698);
                g.fillRect(paneXOffset, paneX, paneWidth, paneHeight);
                g.setColor(0xebc505);
                g.drawRect(paneXOffset, paneX, paneWidth, paneHeight);
        }
    }
}
