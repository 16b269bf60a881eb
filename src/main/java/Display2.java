/*
 * Runs the game's menu screens as a state machine keyed by the byte screenState. setState chooses
 * each screen's title, menu rows and setup. handleKey maps key codes and MIDP game actions onto
 * screen changes and onto calls into the midlet, the CharacterCard and the Car. paint draws the
 * background, title, rows, soft keys and a per-screen body. A java.util.Timer calls tick every 100
 * ms to run timed splash changes, the panel-opening and car-swap animations and popup expiry, then
 * forces a repaint. Keys, ticks and paint all share selectedIndex, ticks, the scroll fields and
 * popupText, and start must be called before any key is accepted.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display2 implements Lifecycle {
    // UI layout
    private byte lineSpacing;
    /**
     * Also sets the wrap width used by wrapText, which is 156 - 26 = 130 px.
     */
    private int panelWidth;
    /**
     * Size of the rounded bar behind the selected row; paintItems centres it with (width - 116) /
     * 2.
     */
    private int highlightWidth;
    private int highlightHeight;
    /**
     * paintItems adds this to yPosition - 2, so with menuTop 2 the bar's top lines up exactly with
     * the selected row's text top.
     */
    private int menuTop;
    /**
     * Used only by paintMenuList. There the bar is 18 px tall at listOffsetY + 20 + index * 17,
     * which puts it 1 px above the row text drawn at 21 + index * 17.
     */
    private int selectionHeight;
    private int listOffsetY;
    /**
     * Left edge of the centred panel, computed once in the constructor. Most screens place text
     * and arrows relative to it and mirror it on the right with getScreenWidth() - panelX.
     */
    private int panelX;

    // Menu state
    private String[] menuItems = null;
    /**
     * Words describing the current page of screen 16, which paint lays out with an 85 px wrap.
     * They are refreshed whenever the page changes or a purchase succeeds.
     */
    private String[] wrappedLines = null;
    /**
     * Pre-wrapped lines for the scrolling screens 20 to 23, 28 and 29, filled by loadListItems;
     * selectedIndex is the first visible line.
     */
    private String[] listItems = null;
    /**
     * Three rows for screen 26, each an array whose element [1] is drawn on the left and element
     * [0] is drawn right-aligned. They come from midlet.loadScoreEntry.
     */
    private String[][] statRows = null;

    //游戏状态
    private GameMidlet midlet;
    /**
     * Used for repaints, sizes and game actions; it also receives the
     * soft-key commands.
     */
    private GameCanvas canvas;
    /**
     * Created in the constructor only when midlet.getSelectedItem() is not -1, and otherwise when
     * screen 31 is confirmed. Methods that call into it expect it to exist.
     */
    private CharacterCard state = null;

    // Car entities
    private Car board = null;

    // Rendering
    private SmallFontRenderer painter = null;

    // UI strings
    private String title = null;
    /**
     * Message laid over screen 16 after a buy attempt. While it is set, that screen ignores keys
     * and sets no soft-key labels, and tick clears it 15 ticks after it was set.
     */
    private String popupText = null;

    // Images
    private Image brandImage;
    private Image backgroundImage;
    private Image logoImage;
    private Image modsImage;
    private Image arrowImage;
    private Image menuBarTopImage;
    private Image menuBarBottomImage;
    /**
     * Preview image for the current map index and variant, loaded from
     * "/map<index>_<variant>.png", so index 2 with variant 1 loads "/map2_1.png". It is nulled and
     * gc is requested before every reload, so the old image can be freed before the new one is
     * decoded.
     */
    private Image mapImage;

    // UI positioning
    private int currentPanelHeight;
    private short panelHeight = 139;
    /**
     * How far the bottom bar image is raised; tick grows it by 3 per tick up to slideLimit.
     */
    private int bottomOffset;
    private short slideLimit = 0;

    // Menu flags
    private boolean showContinue;

    // Display state
    private byte screenState;
    /**
     * Cursor shared by all screens: the menu row, the car page 0..4 on screen 16, the level on
     * screen 8, the page on screen 26, or the first visible line on the list screens. setState
     * resets it to 0.
     */
    private byte selectedIndex;

    /**
     * Timer ticks since the last setState or buy attempt; drives splash timing and popup expiry.
     */
    private byte ticks;
    /**
     * Car slot 0..3 shown on screens 6 and 17; it is also passed to resumeGame.
     */
    private byte selectedSlot;
    /**
     * Stage of the car-swap animation run by tick: 0 is idle rotation, 1 rotates until a set
     * angle, 2 slides out and 3 slides back in.
     */
    private byte scrollPhase;
    /**
     * Horizontal shift passed to board.draw during the swap; scrollDirection is 1 after LEFT and
     * -1 after RIGHT.
     */
    private byte scrollOffset;
    private byte scrollDirection;

    /**
     * Level picked on screen 8, stored 1-based as selectedIndex + 1.
     */
    private byte opponentChoice;
    /**
     * Map index 0..3 cycled on screen 7; setState(13) instead takes it from state.getGroup.
     */
    private byte mapIndex;
    /**
     * The selected row on screen 7, or 2 in special-map mode, which has no preview image; it is
     * passed to resumeGame.
     */
    private byte mapVariant;
    /**
     * Item index given to openUpgradeScreen and used on screens 14 and 18.
     */
    private byte pendingIndex;

    /**
     * Row 0..3 of the colour list on page 4 of screen 16; FIRE cycles the board field
     * selectedIndex + statCursor, so one of fields 4 to 7.
     */
    private byte statCursor;
    /**
     * Copied from state.getLevel when screen 5 opens. Map indices at or above it cannot be
     * confirmed on screen 7.
     */
    private byte maxLevel;

    // Game loop
    private Timer timer;
    /**
     * Set by start and cleared by pause and release; handleKey does nothing while it is false.
     */
    private boolean running;
    /**
     * Set by openUpgradeScreen: confirming screen 14 goes to 18 when true and to 10 when false.
     */
    private boolean isReturnable;
    /**
     * Set when the second row of screen 5 is picked. It limits screen 7 to a single row and screen
     * 8 to two levels, and hides the map preview.
     */
    private boolean timeTrial;
    /**
     * Holds state.hasFlag for the current car type and page. When true, screen 16 shows no buy
     * label and ignores the buy key.
     */
    private boolean canUpgrade;
    /**
     * Set only around board.setFlag in handleKey, so that a paint arriving in the meantime returns
     * at once instead of drawing a half-changed car.
     */
    private boolean paintLocked;

    /**
     * Sets the layout constants and picks the first screen. A first launch opens screen 31 with
     * the panel at height 0; otherwise screen 3 opens with the panel already at full height, so it
     * does not animate. The card is built only when the midlet already has a selected item, and
     * the Car gets the full canvas size.
     */
    public Display2(GameMidlet midlet, GameCanvas canvas, boolean showContinue, boolean isFirstLaunch) {
        this.showContinue = showContinue;
        this.midlet = midlet;
        this.canvas = canvas;
        lineSpacing = 17;
        panelWidth = 156;
        highlightWidth = 116;
        highlightHeight = 19;
        menuTop = 2;
        selectionHeight = 18;
        listOffsetY = 2;
        // Centres the panel; on a 176 px wide canvas this gives (176 - 156) / 2 = 10.
        this.panelX = (this.getScreenWidth() - panelWidth) / 2;
        if (isFirstLaunch) {
            this.currentPanelHeight = 0;
            this.setState((byte) 31);
        } else {
            this.currentPanelHeight = this.panelHeight;
            this.setState((byte) 3);
        }
        this.brandImage = AppUtils.loadImage("/brand.png");
        this.backgroundImage = AppUtils.loadImage("/bg.png");
        this.logoImage = AppUtils.loadImage("/logo.png");
        this.modsImage = AppUtils.loadImage("/mods.png");
        this.arrowImage = AppUtils.loadImage("/rightArrow.png");
        this.menuBarTopImage = AppUtils.loadImage("/menuBarTop.png");
        this.menuBarBottomImage = AppUtils.loadImage("/menuBarBottom.png");
        // When this is -1, no card exists until screen 31 is confirmed and reloadGameState creates
        // one.
        if (this.midlet.getLanguage() != -1) {
            this.state = new CharacterCard(this.midlet, this, this.midlet.getPlayerFlags());
            this.state.reset();
            this.state.updateLines();
        }
        this.paintLocked = false;
        this.board = new Car(this.midlet, null, false, this.getScreenWidth(), this.getScreenHeight());
    }

    /**
     * Returns to the main menu with the panel already fully open, skipping the grow animation. The
     * flag decides whether the start row is listed.
     */
    public final void showMainMenu(boolean showContinue) {
        this.showContinue = showContinue;
        this.currentPanelHeight = this.panelHeight;
        this.setState((byte) 3);
    }

    /**
     * Hands saved bytes to the card, which must already exist.
     */
    public final void loadState(byte[] stateData) {
        this.state.load(stateData);
    }

    /**
     * Stores the item and the return flag, then opens screen 14, whose setState calls
     * state.setType(pendingIndex, isReturnable). showContinue is cleared, so the next main menu
     * has no start row.
     */
    public final void openUpgradeScreen(byte selectedItem, boolean isReturnable) {
        this.isReturnable = isReturnable;
        this.pendingIndex = selectedItem;
        this.showContinue = false;
        this.setState((byte) 14);
    }

    public final Image getArrowImage() {
        return this.arrowImage;
    }

    /**
     * Stops the timer first so no tick can run, then flushes pending repaints and drops
     * references. The card's data is saved through midlet.saveScreenState before the card is
     * released, and midlet is nulled last because that save needs it; pause checks midlet for null
     * for this reason.
     */
    public final void release() {
        this.stopTimer();
        this.flushRepaints();
        this.running = false;
        this.timer = null;
        this.menuItems = null;
        this.wrappedLines = null;
        this.backgroundImage = null;
        this.brandImage = null;
        this.menuBarTopImage = null;
        this.menuBarBottomImage = null;
        this.logoImage = null;
        this.modsImage = null;
        this.title = null;
        this.popupText = null;
        this.listItems = null;
        this.board = null;
        this.painter = null;
        this.title = null;
        this.popupText = null;
        this.arrowImage = null;
        if (this.state != null) {
            this.midlet.saveProgress(this.state.save());
            this.state.release();
            this.state = null;
        }
        this.midlet = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Delegates to the card, which must exist.
     */
    public final byte[] getSaveData() {
        return this.state.save();
    }

    /**
     * Draws one frame unless paintLocked is set. Screen 31 gets its own plain list. Every other
     * screen gets background, title at y 30, menu rows at a per-screen y, soft-key labels and then
     * a screen body. Any exception ends the frame silently, leaving whatever was already drawn.
     */
    public final void paint(Graphics graphics) {
        if (this.paintLocked) {
            return;
        }
        try {
            // All drawing is held to a fixed 176 by 182 area from the top-left, whatever the
            // canvas size.
            graphics.setClip(0, 0, 176, 182);
            if (this.screenState == 31) {
                this.paintMenuList(graphics);
                return;
            }
            this.painter = new SmallFontRenderer(graphics);
            this.paintBackground(graphics, this.painter);
            graphics.setFont(AppUtils.plainFont);
            this.paintTitle(graphics, 30);
            switch (this.screenState) {
                case 3:
                    // Main menu rows stay hidden until the opening animation reaches full height.
                    if (this.currentPanelHeight == this.panelHeight) {
                        this.paintItems(graphics, 57);
                    }
                    break;
                case 7:
                    this.paintItems(graphics, 70);
                    break;
                case 11:
                    this.paintItems(graphics, 123);
                    break;
                case 20:
                    break;
                default:
                    this.paintItems(graphics, 51 + 7);
            }
            this.paintSoftKeys(graphics);
            switch (this.screenState) {
                case 6:
                case 17:
                    // Anchor 17 is Graphics.HCENTER | TOP, so these strings are centred on the
                    // screen. Text 102 shows when the car's kind is not below the card's slot
                    // count, the same case in which handleKey refuses a confirm.
                    graphics.drawString(this.board.getCarName(), this.getScreenWidth() >> 1, 88 + 47, 17);
                    if (this.board.getCarType() >= this.state.getSlotCount()) {
                        graphics.drawString(AppUtils.getText(47 + 55), this.getScreenWidth() >> 1, 88 + 30, 17);
                    }
                    // scrollOffset shifts the car during the swap animation. The clip is then
                    // reset to the full canvas so the arrows are not cut off.
                    this.board.draw(graphics, this.painter, this.scrollOffset, 10, false, 0, 0, true);
                    graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                    graphics.clipRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                    // The left arrow uses anchor 20 (LEFT | TOP) at panelX + 5, and the right
                    // arrow is mirrored with anchor 24 (RIGHT | TOP); the last argument is 1 for
                    // the left arrow and 0 for the right.
                    this.painter.drawImageRegion(this.arrowImage, this.panelX + 5, 78 + 12, 20, 1);
                    this.painter.drawImageRegion(this.arrowImage, this.getScreenWidth() - this.panelX - 5, 78 + 12, 24, 0);
                    break;
                case 7:
                    graphics.drawString(AppUtils.getWorldName(this.mapIndex), this.getScreenWidth() >> 1, 62 - 12, 17);
                    // No preview in special-map mode, where mapVariant is 2 and no image was
                    // loaded.
                    if (!this.timeTrial) {
                        graphics.drawImage(this.mapImage, this.getScreenWidth() / 2, 136 - 12, 17);
                    }
                    // Same test that blocks confirming this map in handleKey.
                    if (this.mapIndex >= this.maxLevel) {
                        graphics.drawString(AppUtils.getText(47 + 55), this.getScreenWidth() >> 1, 105, 17);
                    }
                    this.painter.drawImageRegion(this.arrowImage, this.panelX + 5, 60, 20, 1);
                    this.painter.drawImageRegion(this.arrowImage, this.getScreenWidth() - this.panelX - 5, 60, 24, 0);
                    break;
                case 8:
                    // The level is shown 1-based, so selectedIndex 0 prints "1", matching
                    // opponentChoice.
                    graphics.drawString(Integer.toString(this.selectedIndex + 1), this.getScreenWidth() >> 1, 78 + -18, 17);
                    this.painter.drawImageRegion(this.arrowImage, this.panelX + 5, 78 + -18, 20, 1);
                    this.painter.drawImageRegion(this.arrowImage, this.getScreenWidth() - this.panelX - 5, 78 + -18, 24, 0);
                    break;
                case 11:
                    this.board.draw(graphics, this.painter, 0, 5, false, 0, 0, true);
                    graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                    graphics.clipRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                    graphics.setFont(AppUtils.boldFont);
                    // formatArgs is a shared static array, so it is filled right before each
                    // formatMessage call; this produces the label followed by a colon.
                    AppUtils.scratch[0] = AppUtils.getText(43 + 1);
                    graphics.drawString(AppUtils.formatMessage("{0}:", AppUtils.scratch), this.getScreenWidth() >> 1, 49, 17);
                    graphics.setFont(AppUtils.plainFont);
                    graphics.drawString(this.board.getCarName(), this.getScreenWidth() >> 1, 65, 17);
                    break;
                case 12:
                    // Screens 12 and 14 share drawCard and differ only by its boolean argument.
                    this.state.drawCard(graphics, this.painter, false, this.panelX, 16);
                    break;
                case 13:
                    this.state.drawStats(graphics, this.panelX);
                    if (this.mapVariant != 2) {}
                    break;
                case 14:
                    this.state.drawCard(graphics, this.painter, true, this.panelX, 16);
                    break;
                case 15:
                    graphics.drawString(AppUtils.getText(59 + 1), this.getScreenWidth() >> 1, 50, 17);
                    graphics.drawString(Integer.toString(this.state.getGold()), this.getScreenWidth() >> 1, 84 - 18, 17);
                    graphics.drawString(AppUtils.getText(59 + 2), this.getScreenWidth() >> 1, 90, 17);
                    // The loader image is clipped to getFatigue() pixels of width inside a 100 px
                    // outline, so values 0..100 map one pixel each. Fatigue 40 shows the image's
                    // leftmost 40 px, with "40%" written beneath.
                    graphics.setClip((this.getScreenWidth() - AppUtils.loaderImage.getWidth()) / 2, 110, this.state.getFatigue(), 8);
                    graphics.drawImage(AppUtils.loaderImage, this.getScreenWidth() / 2, 110, 17);
                    graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                    graphics.setColor(15451397);
                    graphics.drawRect((this.getScreenWidth() - AppUtils.loaderImage.getWidth()) / 2, 110, 100, 8);
                    AppUtils.scratch[0] = Integer.toString(this.state.getFatigue());
                    graphics.drawString(AppUtils.formatMessage("{0}%", AppUtils.scratch), this.getScreenWidth() >> 1, 99 + 21, 17);
                    break;
                case 16:
                    graphics.drawString(this.state.getName(this.selectedIndex).toUpperCase(), this.panelX + 54, 50, 20);
                    // Pages 0..3 show an icon and a description; page 4 shows four colour rows and
                    // the car.
                    if (this.selectedIndex < 4) {
                        // modsImage holds 32 px icons side by side. Clipping to a 32 by 32 window
                        // and shifting the image left by selectedIndex * 32 shows just one icon:
                        // page 2 draws the image at panelX + 10 - 64, so its third icon appears.
                        graphics.setClip(this.panelX + 10, 54, 32, 32);
                        graphics.drawImage(this.modsImage, this.panelX + 10 - this.selectedIndex * 32, 54, 20);
                        graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                        graphics.setColor(16777215);
                        graphics.drawRect(this.panelX + 9, 53, 34, 34);
                        graphics.setColor(11447993);
                        graphics.drawRect(this.panelX + 8, 52, 36, 36);
                        graphics.setColor(15451397);
                        // charWidth is the x offset within the current row. Each word is measured,
                        // and if it would pass 85 px the row advances and the offset resets. Words
                        // are 3 px apart and rows 15 px apart, starting at y 67. With words 40 and
                        // 50 px wide, the second gives 50 + 43 = 93 > 85 and starts a new row.
                        int row = 0;
                        int charWidth = 0;
                        int wordWidth = 0;
                        // Lay out the words, wrapping at 85 pixels
                        for (int i = 0; i < this.wrappedLines.length; ++i) {
                            wordWidth = (byte) graphics.getFont().stringWidth(this.wrappedLines[i]);
                            if (wordWidth + charWidth > 85) {
                                ++row;
                                charWidth = 0;
                            }
                            graphics.drawString(this.wrappedLines[i], this.panelX + 54 + charWidth, 38 + 29 + row * 15, 20);
                            charWidth += wordWidth + 3;
                        }
                    } else {
                        graphics.setColor(0);
                        // The bar sits at 68 + statCursor * 16, lining up with the swatch rows at
                        // 72, 88, 104 and 120.
                        graphics.fillRoundRect(this.panelX + 36, 51 + 17 + this.statCursor * 16, 105, 16, 3, 3);
                        graphics.setColor(15451397);
                        graphics.drawString(AppUtils.getText(79), this.panelX + 40, 66, 20);
                        // Swatch colours come from board.getPalette(4) to getPalette(7) via
                        // AppUtils.loadTextSet. These are the fields that FIRE cycles on this
                        // page.
                        graphics.setColor(AppUtils.expandNibbles(this.board.getColor((short) 4)));
                        graphics.fillRect(this.getScreenWidth() - this.panelX - 35, 72, 15, 5);
                        graphics.setColor(16777215);
                        graphics.drawRect(this.getScreenWidth() - this.panelX - 35, 72, 15, 5);
                        graphics.setColor(15451397);
                        graphics.drawString(AppUtils.getText(80), 50, 82, 20);
                        graphics.setColor(AppUtils.expandNibbles(this.board.getColor((short) 5)));
                        graphics.fillRect(this.getScreenWidth() - this.panelX - 35, 88, 15, 5);
                        graphics.setColor(16777215);
                        graphics.drawRect(this.getScreenWidth() - this.panelX - 35, 88, 15, 5);
                        graphics.setColor(15451397);
                        graphics.drawString(AppUtils.getText(81), 50, 98, 20);
                        graphics.setColor(AppUtils.expandNibbles(this.board.getColor((short) 6)));
                        graphics.fillRect(this.getScreenWidth() - this.panelX - 35, 104, 15, 5);
                        graphics.setColor(16777215);
                        graphics.drawRect(this.getScreenWidth() - this.panelX - 35, 104, 15, 5);
                        graphics.setColor(15451397);
                        graphics.drawString(AppUtils.getText(82), 50, 114, 20);
                        graphics.setColor(AppUtils.expandNibbles(this.board.getColor((short) 7)));
                        graphics.fillRect(this.getScreenWidth() - this.panelX - 35, 120, 15, 5);
                        graphics.setColor(16777215);
                        graphics.drawRect(this.getScreenWidth() - this.panelX - 35, 120, 15, 5);
                        graphics.setColor(15451397);
                        this.board.draw(graphics, this.painter, 62, 5, false, 0, 0, true);
                        graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                        graphics.clipRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                    }
                    // Price line: label 67, then valueOf for this car type and page, then label
                    // 69. It is drawn only while the card's flag for selectedSlot and this page is
                    // not set.
                    AppUtils.scratch[0] = AppUtils.getText(67);
                    AppUtils.scratch[1] = Integer.toString(this.state.valueOf(this.board.getCarType(), this.selectedIndex));
                    AppUtils.scratch[2] = AppUtils.getText(59 + 10);
                    if (!this.state.hasFlag(this.selectedSlot, this.selectedIndex)) {
                        graphics.drawString(AppUtils.formatMessage("{0} {1} {2}", AppUtils.scratch), this.getScreenWidth() >> 1, 81 + 45 + 16, 17);
                    }
                    // The popup box covers the whole panel; tick removes it after 15 ticks.
                    if (this.popupText != null) {
                        graphics.setColor(3561112);
                        graphics.fillRect(this.panelX, 24, panelWidth, panelHeight);
                        graphics.setColor(15451397);
                        graphics.drawRect(this.panelX, 24, panelWidth, panelHeight);
                        graphics.drawString(this.popupText, this.getScreenWidth() >> 1, 85, 17);
                    }
                    // Page arrows sit 2 px from the screen edges rather than beside the panel.
                    this.painter.drawImageRegion(this.arrowImage, 2, 80, 20, 1);
                    this.painter.drawImageRegion(this.arrowImage, this.getScreenWidth() - 2, 80, 24, 0);
                    break;
                case 18:
                    graphics.drawString(AppUtils.getText(70), this.getScreenWidth() >> 1, 60, 17);
                    // Shows costFor and drainFor of pendingIndex, each with its label, plus one
                    // more text when canGrow allows it.
                    AppUtils.scratch[0] = Integer.toString(this.state.costFor(this.pendingIndex));
                    AppUtils.scratch[1] = AppUtils.getText(59 + 10);
                    graphics.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), this.getScreenWidth() >> 1, 66 + 14, 17);
                    AppUtils.scratch[0] = Integer.toString(this.state.drainFor(this.pendingIndex));
                    AppUtils.scratch[1] = AppUtils.getText(59 + 24);
                    graphics.drawString(AppUtils.formatMessage("{0} {1}", AppUtils.scratch), this.getScreenWidth() >> 1, 100, 17);
                    if (this.state.canGrow(this.pendingIndex)) {
                        graphics.drawString(AppUtils.getText(59 + 25), this.getScreenWidth() >> 1, 93 + 27, 17);
                    }
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 28:
                case 29:
                    for (int row = this.selectedIndex; row <= Math.min(this.listItems.length - 1, this.selectedIndex + 5); ++row) {
                        graphics.drawString(this.listItems[row], this.panelX + 10, 51 + -1 + (row - this.selectedIndex) * 16, 20);
                    }
                    int step = Math.max(1, 120 / (this.listItems.length - 5));
                    int barX = this.getScreenWidth() - this.panelX - 6;
                    graphics.drawLine(barX, 36 + -6, barX, 36 + -6 + (this.listItems.length - 5) * step);
                    graphics.fillRect(barX - 1, 36 + -6 + this.selectedIndex * step, 3, step);
                    break;
                case 24:
                    // Box 44 px left of the panel's right edge, beside the first row; its tick
                    // mark is drawn only while sound is enabled.
                    int iconX = this.getScreenWidth() - this.panelX - 6 - 38;
                    graphics.drawRect(iconX, 63, 8, 7);
                    if (this.midlet.isSoundEnabled()) {
                        graphics.drawLine(iconX + 2, 67, iconX + 3, 65);
                        graphics.drawLine(iconX + 3, 68, iconX + 5 + 1, 61);
                    }
                    break;
                case 26:
                    // Page header with arrows, then three rows 30 px apart, each a label (text 35
                    // + row) with the row's two strings on the line below.
                    this.painter.drawImageRegion(this.arrowImage, this.panelX + 5, 77 - 30, 20, 1);
                    this.painter.drawImageRegion(this.arrowImage, this.getScreenWidth() - this.panelX - 5, 77 - 30, 24, 0);
                    graphics.drawString(AppUtils.getWorldName(this.selectedIndex), this.getScreenWidth() >> 1, 38 + 9, 17);
                    for (int row = 0; row < this.statRows.length; ++row) {
                        graphics.drawString(AppUtils.getText(35 + row), this.panelX + 15, 64 + row * 30, 20);
                        graphics.drawString(this.statRows[row][1], this.panelX + 25, 80 + row * 30, 20);
                        graphics.drawString(this.statRows[row][0], this.getScreenWidth() - this.panelX - 25, 80 + row * 30, 24);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The int argument is used as the top y, and the title is centred horizontally; nothing is
     * drawn when title is null, as on the main menu.
     */
    public final void paintTitle(Graphics g, int x) {
        if (title != null) {
            g.setColor(15451397);
            g.drawString(title, getScreenWidth() >> 1, x, 17);
        }
    }

    /**
     * Ignores input until start has run. Soft keys skip translation and keep k at 0, so they are
     * recognised only by keyCode; other keys go through getGameAction (MIDP UP 1, DOWN 6, LEFT 2,
     * RIGHT 5, FIRE 8). On most screens keyCode 121 or FIRE confirms and keyCode 122 or 0 goes
     * back. Exceptions are swallowed, and a repaint is requested unless a case returns early.
     */
    public final void handleKeyPress(int keyCode, boolean isSoftKey) {
        if (!this.running) {
            return;
        }
        try {
            int k = 0;
            if (isSoftKey) {
                k = 0;
            } else {
                try {
                    // getGameAction throws IllegalArgumentException for an invalid key code; the
                    // catch leaves k at 0 so the key falls through as an unmapped one.
                    k = this.canvas.getGameAction(keyCode);
                } catch (Throwable t) {
                }
            }
            // UP and DOWN move the shared cursor before the per-screen switch. On screens whose
            // menuItems is null the cursor does not move, which leaves UP and DOWN free for the
            // cases below to scroll lists or move statCursor.
            if (k == 1) {
                this.moveSelectionUp();
            } else if (k == 6) {
                this.moveSelectionDown();
            } else if (isSoftKey) {
                this.canvas.clearSoftKey(true);
                this.canvas.clearSoftKey(false);
            }
            switch (this.screenState) {
                case 3:
                    // Returning here also skips the final repaint; the next tick redraws instead.
                    if (this.currentPanelHeight != this.panelHeight) {
                        return;
                    }
                    if (keyCode != 121 && k != 8) {
                        if (keyCode == 122 || keyCode == 0) {
                            this.setState((byte) 29);
                        }
                    } else {
                        // Rows are matched by label text rather than by index, because the start
                        // row exists only when showContinue is true and shifts every other row
                        // down by one.
                        String selectedItem = this.menuItems[this.selectedIndex];
                        if (selectedItem.equals(AppUtils.getText(1))) {
                            this.canvas.clearSoftKey(true);
                            this.canvas.clearSoftKey(false);
                            this.midlet.continueGame();
                        } else if (selectedItem.equals(AppUtils.getText(2))) {
                            this.setState((byte) 4);
                        } else if (selectedItem.equals(AppUtils.getText(3))) {
                            this.setState((byte) 26);
                        } else if (selectedItem.equals(AppUtils.getText(4))) {
                            this.setState((byte) 24);
                        } else if (selectedItem.equals(AppUtils.getText(5))) {
                            this.setState((byte) 19);
                        } else if (selectedItem.equals(AppUtils.getText(110))) {
                            this.setState((byte) 28);
                        }
                    }
                    break;
                case 4:
                    if (keyCode == 121 || k == 8) {
                        String selectedItem = this.menuItems[this.selectedIndex];
                        if (selectedItem.equals(AppUtils.getText(6))) {
                            this.setState((byte) 5);
                        } else if (selectedItem.equals(AppUtils.getText(7))) {
                            this.setState((byte) 10);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 3);
                    }
                    break;
                case 5:
                    if (keyCode == 121 || k == 8) {
                        String selectedItem = this.menuItems[this.selectedIndex];
                        if (selectedItem.equals(AppUtils.getText(5))) {
                            this.setState((byte) 22);
                        } else {
                            // Every row except the one matching getText(5) leads to car choice,
                            // and row 1 turns on special-map mode.
                            this.timeTrial = (this.selectedIndex == 1);
                            this.setState((byte) 6);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 4);
                    }
                    break;
                case 6:
                case 17:
                    if (keyCode == 121 || k == 8) {
                        // Confirm is refused for slots the card does not have. Screen 6 goes on to
                        // map choice; screen 17 commits the slot to the card and returns to 11
                        // with the car angle reset.
                        if (this.selectedSlot >= this.state.getSlotCount()) {
                            return;
                        }
                        if (this.screenState == 6) {
                            this.setState((byte) 7);
                        } else {
                            this.state.setSlot(this.selectedSlot);
                            this.setState((byte) 11);
                            this.board.setAngleIndex((byte) 0);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        if (this.screenState == 6) {
                            this.setState((byte) 5);
                        } else {
                            this.setState((byte) 11);
                            this.board.setAngleIndex((byte) 0);
                        }
                    } else if (k == 2 && this.scrollPhase == 0) {
                        if (--this.selectedSlot < 0) {
                            this.selectedSlot = 3;
                        }
                        this.scrollPhase = 1;
                        this.scrollDirection = 1;
                    } else if (k == 5 && this.scrollPhase == 0) {
                        if (++this.selectedSlot >= 4) {
                            this.selectedSlot = 0;
                        }
                        this.scrollPhase = 1;
                        this.scrollDirection = -1;
                    }
                    break;
                case 7:
                    if (keyCode == 121 || k == 8) {
                        // mapVariant is stored before the lock test, but the screen advances only
                        // for unlocked maps.
                        if (this.timeTrial) {
                            this.mapVariant = 2;
                        } else {
                            this.mapVariant = this.selectedIndex;
                        }
                        if (this.mapIndex < this.maxLevel) {
                            this.setState((byte) 8);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 6);
                    } else if (k == 2) {
                        // mapIndex wraps within 0..3, and the cursor and variant reset so the
                        // preview shows variant 0.
                        if (--this.mapIndex < 0) {
                            this.mapIndex = 3;
                        }
                        this.selectedIndex = 0;
                        this.mapVariant = 0;
                        this.mapImage = null;
                        Runtime.getRuntime().gc();
                        this.mapImage = AppUtils.loadImage("/map" + this.mapIndex + "_" + this.mapVariant + ".png");
                    } else if (k == 5) {
                        if (++this.mapIndex >= 4) {
                            this.mapIndex = 0;
                        }
                        this.selectedIndex = 0;
                        this.mapVariant = 0;
                        this.mapImage = null;
                        Runtime.getRuntime().gc();
                        this.mapImage = AppUtils.loadImage("/map" + this.mapIndex + "_" + this.mapVariant + ".png");
                    }
                    break;
                case 8:
                    if (keyCode == 121 || k == 8) {
                        this.opponentChoice = (byte) (this.selectedIndex + 1);
                        this.setState((byte) 9);
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 7);
                    } else if (k == 2) {
                        // Levels wrap over 0..3, or over 0..1 in special-map mode.
                        if (--this.selectedIndex < 0) {
                            if (this.timeTrial) {
                                this.selectedIndex = 1;
                            } else {
                                this.selectedIndex = 3;
                            }
                        }
                    } else if (k == 5) {
                        if (this.timeTrial) {
                            if (++this.selectedIndex >= 2) {
                                this.selectedIndex = 0;
                            }
                        } else if (++this.selectedIndex >= 4) {
                            this.selectedIndex = 0;
                        }
                    }
                    break;
                case 9:
                    if (keyCode == 121 || k == 8) {
                        this.canvas.clearSoftKey(true);
                        this.canvas.clearSoftKey(false);
                        // Starts play with the map, variant, slot, the card's value for that slot,
                        // the level, and whether the chosen row matches getText(14).
                        this.midlet.startRace(this.mapIndex, this.mapVariant, this.selectedSlot, this.state.getSlotValue(this.selectedSlot), this.opponentChoice, this.selectedSlot, this.menuItems[this.selectedIndex].equals(AppUtils.getText(14)), true, this.timeTrial, (byte) 0);
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 8);
                    }
                    break;
                case 10:
                    if (keyCode == 121 || k == 8) {
                        String selectedItem = this.menuItems[this.selectedIndex];
                        // startsWith is needed because this row is built as "{0} ({1})" with the
                        // frame count appended.
                        if (selectedItem.startsWith(AppUtils.getText(16))) {
                            this.setState((byte) 12);
                        } else if (selectedItem.equals(AppUtils.getText(17))) {
                            this.setState((byte) 15);
                        } else if (selectedItem.equals(AppUtils.getText(15))) {
                            this.setState((byte) 11);
                        } else if (selectedItem.equals(AppUtils.getText(5))) {
                            this.setState((byte) 23);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 4);
                    }
                    break;
                case 11:
                    if (keyCode == 121 || k == 8) {
                        String selectedItem = this.menuItems[this.selectedIndex];
                        if (selectedItem.equals(AppUtils.getText(41))) {
                            this.setState((byte) 16);
                        } else if (selectedItem.equals(AppUtils.getText(27))) {
                            this.setState((byte) 17);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 10);
                    }
                    break;
                case 12:
                    if (keyCode == 121 || k == 8) {
                        this.setState((byte) 13);
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 10);
                    } else if (k == 2 || k == 5) {
                        // LEFT passes true and RIGHT passes false.
                        this.state.cycleFrame(k == 2);
                    }
                    break;
                case 13:
                    if (keyCode == 121 || k == 8) {
                        this.canvas.clearSoftKey(true);
                        this.canvas.clearSoftKey(false);
                        this.state.startEvent();
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 12);
                    }
                    break;
                case 14:
                    if (keyCode == 121 || k == 8) {
                        if (this.isReturnable) {
                            this.setState((byte) 18);
                        } else {
                            this.setState((byte) 10);
                        }
                    }
                    break;
                case 15:
                    if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 10);
                    }
                    break;
                case 16:
                    // While the popup is up, all keys are ignored and the early return also skips
                    // the repaint.
                    if (this.popupText != null) {
                        return;
                    }
                    // Only keyCode 121 buys here; FIRE is kept for cycling colours on page 4.
                    if (keyCode == 121) {
                        if (!this.canUpgrade) {
                            // When gold covers the price, pages 0..3 set that board flag to 1, the
                            // card stores the board's flags for the car type, gold drops by the
                            // price and popup 78 shows. Otherwise popup 77 shows. Resetting ticks
                            // makes the popup last 15 ticks, about 1.5 s.
                            if (this.state.getGold() >= this.state.valueOf(this.board.getCarType(), this.selectedIndex)) {
                                if (this.selectedIndex < 4) {
                                    this.board.setOption(this.selectedIndex, 1);
                                }
                                this.state.setSlotValue(this.board.getCarType(), this.board.getOptionFlags());
                                this.state.setGold(this.state.getGold() - this.state.valueOf(this.board.getCarType(), this.selectedIndex));
                                this.popupText = AppUtils.getText(78);
                                this.wrappedLines = this.state.getLines(this.board.getCarType(), this.selectedIndex);
                            } else {
                                this.popupText = AppUtils.getText(77);
                            }
                            this.ticks = 0;
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 11);
                    } else if (k == 2) {
                        // The page wraps within 0..4; the description is refreshed and the colour
                        // cursor returns to row 0.
                        if (--this.selectedIndex < 0) {
                            this.selectedIndex = 4;
                        }
                        this.wrappedLines = this.state.getLines(this.board.getCarType(), this.selectedIndex);
                        this.statCursor = 0;
                    } else if (k == 5) {
                        if (++this.selectedIndex >= 5) {
                            this.selectedIndex = 0;
                        }
                        this.wrappedLines = this.state.getLines(this.board.getCarType(), this.selectedIndex);
                        this.statCursor = 0;
                    } else if (k == 1) {
                        // The colour-row cursor wraps within 0..3.
                        if (--this.statCursor < 0) {
                            this.statCursor = 3;
                        }
                    } else if (k == 6) {
                        if (++this.statCursor >= 4) {
                            this.statCursor = 0;
                        }
                    } else if (k == 8 && this.selectedIndex >= 4) {
                        byte flag;
                        byte newFlag = (byte) ((flag = this.board.getFlagField(this.selectedIndex + this.statCursor)) + 1);
                        if (newFlag > 7) {
                            newFlag = 0;
                        }
                        this.paintLocked = true;
                        this.board.setOption(this.selectedIndex + this.statCursor, newFlag);
                        this.paintLocked = false;
                    }
                    // Recomputed after every key so the buy label and buy check follow the current
                    // page.
                    this.canUpgrade = this.state.hasFlag(this.board.getCarType(), this.selectedIndex);
                    break;
                case 18:
                    if (keyCode == 121 || k == 8) {
                        // Records before advance whether fatigue was below 100, so screen 30
                        // appears only when this advance brings it to exactly 100. From 95 to 100
                        // it opens 30; starting at 100 it opens 10.
                        boolean needsReward = this.state.getFatigue() < 100;
                        this.state.advance(this.pendingIndex);
                        if (this.state.getFatigue() == 100 && needsReward) {
                            this.setState((byte) 30);
                        } else {
                            this.setState((byte) 10);
                        }
                    }
                    break;
                case 19:
                    if (keyCode == 121 || k == 8) {
                        if (this.menuItems[this.selectedIndex].equals(AppUtils.getText(91))) {
                            this.setState((byte) 20);
                        } else {
                            this.setState((byte) 21);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 3);
                    }
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 28:
                    if (keyCode == 122 || keyCode == 0) {
                        // setState(19) changes screenState before the tests below, so for 20 and
                        // 21 those tests fail and the screen stays at 19. Meanwhile 28 goes to 3,
                        // 22 to 5 and 23 to 10, and the list lines are dropped in every case.
                        if (this.screenState == 20 || this.screenState == 21) {
                            this.setState((byte) 19);
                        }
                        if (this.screenState == 28) {
                            this.setState((byte) 3);
                        } else if (this.screenState == 22) {
                            this.setState((byte) 5);
                        } else if (this.screenState == 23) {
                            this.setState((byte) 10);
                        }
                        this.listItems = null;
                    } else if (k == 6) {
                        // Scrolling down stops when the top line is length - 6, so the last six
                        // lines still fill the view.
                        if (this.selectedIndex + 1 < this.listItems.length - 5) {
                            ++this.selectedIndex;
                        }
                    } else if (k == 1 && this.selectedIndex - 1 >= 0) {
                        --this.selectedIndex;
                    }
                    break;
                case 24:
                    if (keyCode == 121 || k == 8) {
                        String selectedItem = this.menuItems[this.selectedIndex];
                        if (selectedItem.equals(AppUtils.getText(85))) {
                            // Flips the sound flag, then starts or stops track 0 to match it.
                            this.midlet.setSoundEnabled(!this.midlet.isSoundEnabled());
                            if (this.midlet.isSoundEnabled()) {
                                this.midlet.startPlayer(0);
                            } else {
                                this.midlet.stopPlayer(0);
                            }
                        } else if (selectedItem.equals(AppUtils.getText(87))) {
                            this.setState((byte) 25);
                        } else if (selectedItem.equals(AppUtils.getText(99))) {
                            this.setState((byte) 27);
                        }
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 3);
                    }
                    break;
                case 25:
                    if (keyCode == 121 || k == 8) {
                        // Clears the midlet's saved screen state and replaces the card with a new
                        // one built with 0.
                        this.midlet.resetProgress();
                        this.state = new CharacterCard(this.midlet, this, 0);
                        this.setState((byte) 24);
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 24);
                    }
                    break;
                case 26:
                    if (keyCode == 122 || keyCode == 0) {
                        // Leaving drops the loaded rows; re-entering through setState reloads page
                        // 0.
                        this.statRows = (String[][]) null;
                        this.setState((byte) 3);
                    } else if (k == 2) {
                        // The page wraps within 0..3, and all three rows are reloaded for the new
                        // page.
                        if (--this.selectedIndex < 0) {
                            this.selectedIndex = 3;
                        }
                        this.statRows = new String[3][];
                        for (int i = 0; i < this.statRows.length; ++i) {
                            this.statRows[i] = this.midlet.loadScore(this.selectedIndex, i);
                        }
                    } else if (k == 5) {
                        if (++this.selectedIndex >= 4) {
                            this.selectedIndex = 0;
                        }
                        this.statRows = new String[3][];
                        for (int i = 0; i < this.statRows.length; ++i) {
                            this.statRows[i] = this.midlet.loadScore(this.selectedIndex, i);
                        }
                    }
                    break;
                case 27:
                    if (keyCode == 121 || k == 8) {
                        this.midlet.clearScores();
                        this.setState((byte) 24);
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 24);
                    }
                    break;
                case 29:
                    // Only keyCode 121 quits, since FIRE is not checked on this screen; UP and
                    // DOWN scroll the same way as the other list screens.
                    if (keyCode == 121) {
                        this.midlet.exitGame();
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.setState((byte) 3);
                    } else if (k == 6) {
                        if (this.selectedIndex + 1 < this.listItems.length - 5) {
                            ++this.selectedIndex;
                        }
                    } else if (k == 1 && this.selectedIndex - 1 >= 0) {
                        --this.selectedIndex;
                    }
                    break;
                case 30:
                    if (keyCode == 121 || k == 8) {
                        this.setState((byte) 15);
                    }
                    break;
                case 31:
                    if (keyCode == 121 || k == 8) {
                        // Passes the localeOrder entry for the chosen row to the midlet, rebuilds
                        // the card and reloads the saved screen state. It then opens screen 1,
                        // from which tick walks 1, 0, 2 and then 3.
                        this.midlet.setLanguage(AppUtils.localeOrder[this.selectedIndex]);
                        this.reloadGameState();
                        this.midlet.reloadProgress();
                        this.setState((byte) 1);
                    } else if (keyCode == 122 || keyCode == 0) {
                        this.midlet.exitGame();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        this.repaintCanvas();
    }

    /**
     * Each call builds a new Timer; stopTimer cancels only the one held in timer.
     */
    public final void show() {
        this.running = true;
        this.startTimer();
    }

    /**
     * The midlet check is needed because release sets it to null.
     */
    public final void hide() {
        if (this.midlet != null) {
            this.midlet.stopPlayer(0);
        }
        this.stopTimer();
        this.running = false;
    }

    public final void repaintCanvas() {
        this.canvas.repaint();
    }

    public final void flushRepaints() {
        this.canvas.serviceRepaints();
    }

    public final int getScreenWidth() {
        return this.canvas.getWidth();
    }

    public final int getScreenHeight() {
        return this.canvas.getHeight();
    }

    public final boolean isPaused() {
        return this.running;
    }

    /**
     * Key releases have no effect here.
     */
    public final void handleKeyRelease(int keyCode) {
    }

    /**
     * Commands are ignored; all input arrives through handleKey.
     */
    public final void onCommand(int commandId) {
    }

    /**
     * Screen 31 is drawn on plain fills without the background images. The highlighted row gets
     * short white dashes 10 px long, 20 px in from each edge, at y 29 + index * 17. Soft-key
     * commands are then built from selectedIndex, so their labels follow the cursor.
     */
    private void paintMenuList(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        graphics.setColor(255);
        graphics.fillRect(0, listOffsetY + 20 + this.selectedIndex * 17, this.getScreenWidth(), selectionHeight);
        graphics.setFont(AppUtils.plainFont);
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (i == this.selectedIndex) {
                graphics.setColor(16777215);
                graphics.drawLine(20, listOffsetY + 27 + i * 17, 20 + 10, listOffsetY + 27 + i * 17);
                graphics.drawLine(this.getScreenWidth() - 20, listOffsetY + 27 + i * 17, this.getScreenWidth() - 20 - 10, listOffsetY + 27 + i * 17);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(this.menuItems[i], this.getScreenWidth() / 2, 21 + i * 17, 17);
        }
        AppUtils.addLabelledCommand(this.canvas, this.selectedIndex, 1, true);
        AppUtils.addLabelledCommand(this.canvas, this.selectedIndex, 2, false);
    }

    /**
     * Fills the base colour first. Screens other than 0 and 1 then get the background and the top
     * and bottom bars, with the bottom one anchored HCENTER | BOTTOM (33) and raised by
     * bottomOffset.
     */
    private void paintBackground(Graphics graphics, SmallFontRenderer painter) {
        graphics.setColor(3561112);
        graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        if (this.screenState != 1 && this.screenState != 0) {
            graphics.drawImage(this.backgroundImage, this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
            graphics.drawImage(this.menuBarTopImage, this.getScreenWidth() / 2, 0, 17);
            graphics.drawImage(this.menuBarBottomImage, this.getScreenWidth() / 2, this.getScreenHeight() - this.bottomOffset, 33);
        }
        switch (this.screenState) {
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                // The clip shows only the top 54 px band of brandImage, centred on a white screen.
                graphics.setClip((this.getScreenWidth() - this.brandImage.getWidth()) / 2, (this.getScreenHeight() - 54) / 2, this.brandImage.getWidth(), 54);
                graphics.drawImage(this.brandImage, (this.getScreenWidth() - this.brandImage.getWidth()) / 2, (this.getScreenHeight() - 54) / 2, 20);
                graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                break;
            }
            case 1: {
                graphics.setColor(2301728);
                graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                // The image is drawn 58 px above a 58 px tall clip, so this screen shows
                // brandImage's band from 58 to 116 instead of its top band.
                graphics.setClip((this.getScreenWidth() - this.brandImage.getWidth()) / 2, (this.getScreenHeight() - 58) / 2, this.brandImage.getWidth(), 58);
                graphics.drawImage(this.brandImage, (this.getScreenWidth() - this.brandImage.getWidth()) / 2, (this.getScreenHeight() - 58) / 2 - (0 + 58), 20);
                graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
                break;
            }
            case 2: {
                graphics.drawImage(this.logoImage, this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
                break;
            }
            case 3: {
                graphics.setColor(3561112);
                // On the main menu the panel height follows currentPanelHeight to animate the
                // opening; other screens use the full panelHeight.
                graphics.fillRect(this.panelX, 20 + 1, panelWidth, this.currentPanelHeight);
                graphics.setColor(15451397);
                graphics.drawRect(this.panelX, 20 + 1, panelWidth, this.currentPanelHeight);
                graphics.drawImage(AppUtils.logoImage, this.getScreenWidth() / 2, 20, 17);
                break;
            }
            default: {
                graphics.setColor(3561112);
                graphics.fillRect(this.panelX, 20 + 1, panelWidth, this.panelHeight);
                graphics.setColor(15451397);
                graphics.drawRect(this.panelX, 20 + 1, panelWidth, this.panelHeight);
            }
        }
    }

    /**
     * Passes the first value with true and the second with false to AppUtils.addMenuCommand.
     */
    public final void setSoftKeyLabels(int commandType, int softkeyType) {
        AppUtils.addMenuCommand(this.canvas, commandType, true);
        AppUtils.addMenuCommand(this.canvas, softkeyType, false);
    }

    /**
     * Runs every frame and chooses both soft-key values per screen. Screens 0..2 get none, and
     * unlisted screens fall to 8 and 10. Where -1 is passed, handleKey has no matching action: 15
     * and the list screens handle only back, while 14, 18 and 30 handle only confirm.
     */
    private void paintSoftKeys(Graphics graphics) {
        if (this.screenState <= 2) {
            return;
        }
        switch (this.screenState) {
            case 3: {
                if (this.currentPanelHeight == this.panelHeight) {
                    this.setSoftKeyLabels(8, 9);
                }
                return;
            }
            case 6:
            case 17: {
                if (this.board.getCarType() < this.state.getSlotCount()) {
                    this.setSoftKeyLabels(8, 10);
                } else {
                    this.setSoftKeyLabels(-1, 10);
                }
                return;
            }
            case 7: {
                if (this.mapIndex < this.maxLevel) {
                    this.setSoftKeyLabels(8, 10);
                } else {
                    this.setSoftKeyLabels(-1, 10);
                }
                return;
            }
            case 12: {
                this.setSoftKeyLabels(49, 10);
                return;
            }
            case 13: {
                this.setSoftKeyLabels(46, 10);
                return;
            }
            case 14:
            case 18:
            case 30: {
                this.setSoftKeyLabels(55, -1);
                return;
            }
            case 15:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 28: {
                this.setSoftKeyLabels(-1, 10);
                return;
            }
            // No labels while the popup shows, matching handleKey ignoring keys then.
            case 16: {
                if (this.popupText != null) {
                    return;
                }
                if (!this.canUpgrade) {
                    // The buy label 76 (59 + 9 + 8) is offered only while the page's flag is not
                    // yet set.
                    this.setSoftKeyLabels(59 + 9 + 8, 10);
                } else {
                    this.setSoftKeyLabels(-1, 10);
                }
                return;
            }
            case 29: {
                this.setSoftKeyLabels(55, 10);
                return;
            }
        }
        this.setSoftKeyLabels(8, 10);
    }

    /**
     * Rows start at yPosition and are lineSpacing apart. With yPosition 57 and selectedIndex 2,
     * the bar top is 2 + 57 - 2 + 34 = 91, the same as that row's text top.
     */
    private void paintItems(Graphics graphics, int yPosition) {
        if (this.menuItems == null) {
            return;
        }
        // Screens 25, 27, 29 and 30 show their rows as plain text with no selection bar.
        if (this.screenState != 25 && this.screenState != 27 && this.screenState != 29 && this.screenState != 30) {
            graphics.setColor(0);
            graphics.fillRoundRect((this.getScreenWidth() - highlightWidth) / 2, menuTop + yPosition - 2 + this.selectedIndex * lineSpacing, highlightWidth, highlightHeight, 3, 3);
            graphics.setColor(15451397);
        }
        for (int i = 0; i < this.menuItems.length; ++i) {
            // Settings rows are left-aligned (anchor 20) at panelX + 34, leaving room on the right
            // for the sound box drawn in paint.
            if (this.screenState == 24) {
                graphics.drawString(this.menuItems[i], this.panelX + 34, yPosition + i * lineSpacing, 20);
                continue;
            }
            graphics.drawString(this.menuItems[i], this.getScreenWidth() >> 1, yPosition + i * lineSpacing, 17);
        }
    }

    /**
     * Runs on the Timer thread every 100 ms. It advances ticks, performs the current screen's
     * timed step, then requests and services a repaint so the frame is drawn before the next tick.
     * Exceptions are caught so one failing step cannot end the Timer thread.
     */
    private void tick() {
        try {
            ++this.ticks;
            switch (this.screenState) {
                case 0: {
                    // Screens 1, 0 and 2 each last 30 ticks, about 3 s, because setState zeroes
                    // ticks. Screen 2 sets the panel height to 0 so the main menu opens with its
                    // animation.
                    if (this.ticks >= 30) {
                        this.setState((byte) 2);
                    }
                    break;
                }
                case 1: {
                    if (this.ticks >= 30) {
                        this.setState((byte) 0);
                    }
                    break;
                }
                case 2: {
                    if (this.ticks >= 30) {
                        this.currentPanelHeight = 0;
                        this.setState((byte) 3);
                    }
                    break;
                }
                case 3: {
                    // The panel grows 20 px per tick: 0, 20, ..., 120, then 140 is clamped to 139,
                    // seven ticks in all.
                    if (this.currentPanelHeight < this.panelHeight && (this.currentPanelHeight += 20) > this.panelHeight) {
                        this.currentPanelHeight = this.panelHeight;
                    }
                    // 47 + -47 cancels, so bottomOffset rises 3 per tick and is clamped at
                    // slideLimit.
                    if (this.bottomOffset < 47 + -47 + this.slideLimit && (this.bottomOffset += 3) > 47 + -47 + this.slideLimit) {
                        this.bottomOffset = 47 + -47 + this.slideLimit;
                    }
                    break;
                }
                case 6:
                case 17: {
                    // The car rotates only in phases 0 and 1. In phase 1 rotation continues until
                    // angle index 4 after RIGHT or 12 after LEFT, then the slide starts.
                    if (this.scrollPhase < 2) {
                        this.board.stepAngle();
                        if (this.scrollPhase != 1) break;
                        if (this.scrollDirection == -1 && this.board.getAngleIndex() == 4) {
                            this.scrollPhase = 2;
                            break;
                        }
                        if (this.scrollDirection != 1 || this.board.getAngleIndex() != 12) break;
                        this.scrollPhase = 2;
                        break;
                    }
                    if (this.scrollPhase == 2) {
                        // Phase 2 moves 4 px per tick until the offset reaches ±48, 12 ticks, then
                        // loads the new slot and jumps to the far side at ∓44. After RIGHT the
                        // offset runs 0, -4, ..., -48, then 44, 40, ..., 0.
                        if ((this.scrollOffset += this.scrollDirection * 4) == this.scrollDirection * 48) {
                            this.board.configure(this.selectedSlot, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, this.state.getSlotValue(this.selectedSlot), (byte) 0, false, 0, false);
                            this.scrollPhase = 3;
                            this.scrollOffset = (byte) (this.scrollDirection * -44);
                        }
                        break;
                    }
                    // Phase 3 slides back to 0 in 11 ticks and returns to idle, which re-enables
                    // LEFT and RIGHT.
                    if (this.scrollPhase != 3 || (this.scrollOffset += this.scrollDirection * 4) != 0) break;
                    this.scrollPhase = 0;
                    break;
                }
                case 16: {
                    // Clears the popup on the 15th tick after the buy attempt reset ticks.
                    if (this.popupText == null || this.ticks != 15) break;
                    this.popupText = null;
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        this.repaintCanvas();
        this.flushRepaints();
    }

    /**
     * The first tick fires after 100 ms and then every 100 ms on the Timer's own thread.
     */
    private void startTimer() {
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {

            public final void run() {
                Display2.this.tick();
            }
        }, 100L, 100L);
    }

    /**
     * Does nothing when no timer exists; otherwise cancels it and drops the reference.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Clears both soft keys only when the screen actually changes, runs that screen's setup, then
     * replaces menuItems and zeroes ticks and selectedIndex. screenState is stored last, so setups
     * that read it still see the previous screen.
     */
    private void setState(byte state) {
        if (state != this.screenState) {
            this.canvas.clearSoftKey(true);
            this.canvas.clearSoftKey(false);
        }
        switch(state) {
            case 3: {
                this.title = null;
                break;
            }
            case 4: {
                this.title = AppUtils.getText(30);
                break;
            }
            case 5: {
                this.maxLevel = this.state.getLevel();
                this.title = AppUtils.getText(31);
                break;
            }
            case 6:
            case 17: {
                this.title = AppUtils.getText(27);
                this.scrollOffset = 0;
                this.scrollPhase = 0;
                // The slot resets to 0 and the board reloads only when entering 6 from 5; coming
                // back from 7 keeps the chosen slot.
                if (state == 6 && this.screenState == 5) {
                    this.selectedSlot = 0;
                    this.board.configure(selectedSlot, getScreenWidth() >> 1, getScreenHeight() >> 1, this.state.getSlotValue(selectedSlot), (byte) 0, false, 0, true);
                }
                break;
            }
            case 7: {
                this.mapVariant = 0;
                this.mapIndex = 0;
                this.mapImage = null;
                Runtime.getRuntime().gc();
                this.mapImage = AppUtils.loadImage("/map" + this.mapIndex + "_" + this.mapVariant + ".png");
                this.title = AppUtils.getText(32);
                break;
            }
            case 8: {
                this.title = AppUtils.getText(28);
                break;
            }
            case 9: {
                this.title = AppUtils.getText(29);
                break;
            }
            case 10: {
                this.title = AppUtils.getText(45 + 2);
                // Entering 10 resets the card and refreshes its lines every time.
                this.state.reset();
                this.state.updateLines();
                break;
            }
            case 11: {
                this.title = AppUtils.getText(12 + 3);
                // The board is set to the card's current slot.
                this.selectedSlot = this.state.getSlot();
                this.board.configure(this.selectedSlot, this.getScreenWidth() >> 1, this.getScreenHeight() >> 1, this.state.getSlotValue(this.selectedSlot), (byte) 0, false, 0, true);
                break;
            }
            case 12: {
                this.title = AppUtils.getText(46 + 2);
                break;
            }
            case 13: {
                this.title = AppUtils.getText(51 + 2);
                this.mapIndex = this.state.getWorld();
                this.mapVariant = this.state.getRaceType();
                this.mapImage = null;
                Runtime.getRuntime().gc();
                this.mapImage = AppUtils.loadImage("/map" + this.mapIndex + "_" + this.mapVariant + ".png");
                // Special mode is chosen by comparing text: the hint for the card's variant
                // against getText(12).
                this.timeTrial = AppUtils.getText(12).equals(AppUtils.getRaceTypeName(this.mapVariant));
                break;
            }
            case 14: {
                this.state.setType(this.pendingIndex, this.isReturnable);
                this.title = AppUtils.getText(46 + 2);
                break;
            }
            case 15: {
                this.title = AppUtils.getText(17);
                break;
            }
            case 16: {
                this.title = AppUtils.getText(39 + 2);
                this.canUpgrade = this.state.hasFlag(this.board.getCarType(), this.selectedIndex);
                this.wrappedLines = this.state.getLines(this.board.getCarType(), this.selectedIndex);
                break;
            }
            case 18: {
                this.title = AppUtils.getText(18);
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23:
            case 28: {
                // There is no break here: after the lines load, control falls into case 19's title
                // choice. Screen 28 gets text 110, 21 gets 92, and all others, 19 included, get
                // text 5.
                this.loadListItems(state);
            }
            case 19: {
                if (state == 28) {
                    this.title = AppUtils.getText(110);
                } else if (state == 21) {
                    this.title = AppUtils.getText(91 + 1);
                } else {
                    this.title = AppUtils.getText(0 + 5);
                }
                break;
            }
            case 24: {
                this.title = AppUtils.getText(0 + 4);
                break;
            }
            case 26: {
                this.title = AppUtils.getText(0 + 3);
                this.statRows = new String[3][];
                for (int i = 0; i < this.statRows.length; ++i) {
                    this.statRows[i] = this.midlet.loadScore(0, i);
                }
                break;
            }
            case 29: {
                this.title = AppUtils.getText(0 + 9);
                // Screen 29 loads its lines itself because it sits outside the fall-through group.
                this.loadListItems(state);
                break;
            }
            case 30: {
                this.title = AppUtils.getText(17 + 1);
                break;
            }
            default:
                break;
        }
        this.menuItems = this.getMenuItems(state);
        this.ticks = 0;
        this.selectedIndex = 0;
        this.screenState = state;
    }

    /**
     * Builds a fresh row array for screens with a vertical menu and returns null for the rest.
     */
    private String[] getMenuItems(int state) {
        switch(state) {
            case 3: {
                // With showContinue every later row moves down one index, which is why handleKey
                // matches rows by text.
                if (this.showContinue) {
                    return new String[]{AppUtils.getText(1), AppUtils.getText(2), AppUtils.getText(3), AppUtils.getText(4), AppUtils.getText(5), AppUtils.getText(110)};
                }
                return new String[]{AppUtils.getText(2), AppUtils.getText(3), AppUtils.getText(4), AppUtils.getText(5), AppUtils.getText(110)};
            }
            case 4: {
                return new String[]{AppUtils.getText(4 + 2), AppUtils.getText(5 + 2)};
            }
            case 5: {
                return new String[]{AppUtils.getText(6 + 5), AppUtils.getText(6 + 6), AppUtils.getText(0 + 5)};
            }
            case 7: {
                if (this.timeTrial) {
                    return new String[]{AppUtils.getText(8 + 49)};
                }
                return new String[]{AppUtils.getText(2 + 33), AppUtils.getText(2 + 34)};
            }
            case 9: {
                return new String[]{AppUtils.getText(9 + 4), AppUtils.getText(9 + 5)};
            }
            case 10: {
                // Row 1 is "label (count)", with the count taken from the card's frameCount.
                Object[] value = new Object[]{AppUtils.getText(11 + 5), Integer.toString(this.state.frameCount())};
                return new String[]{AppUtils.getText(15), AppUtils.formatMessage("{0} ({1})", value), AppUtils.getText(13 + 4), AppUtils.getText(0 + 5)};
            }
            case 11: {
                return new String[]{AppUtils.getText(22 + 19), AppUtils.getText(27)};
            }
            case 19: {
                return new String[]{AppUtils.getText(91), AppUtils.getText(91 + 1)};
            }
            case 24: {
                return new String[]{AppUtils.getText(85), AppUtils.getText(87), AppUtils.getText(99)};
            }
            case 25: {
                return new String[]{AppUtils.getText(88), AppUtils.getText(89), AppUtils.getText(90)};
            }
            case 27: {
                return new String[]{AppUtils.getText(96), AppUtils.getText(97), AppUtils.getText(98)};
            }
            case 30: {
                return new String[]{AppUtils.getText(108), AppUtils.getText(109)};
            }
            case 31: {
                // Five rows from column 0 of labelTable; the chosen index is later looked up in
                // AppUtils.localeOrder.
                return new String[]{AppUtils.labelTable[0][0], AppUtils.labelTable[1][0], AppUtils.labelTable[2][0], AppUtils.labelTable[3][0], AppUtils.labelTable[4][0]};
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Wraps from the top row to the last. On screen 7 the row is also the map variant, so the
     * preview is reloaded, except for variant 2, which has no image.
     */
    private void moveSelectionUp() {
        if (this.menuItems != null && --this.selectedIndex < 0) {
            this.selectedIndex = (byte) (this.menuItems.length - 1);
        }
        if (this.screenState == 7) {
            this.mapVariant = this.selectedIndex;
            this.mapImage = null;
            Runtime.getRuntime().gc();
            if (this.mapVariant != 2) {
                this.mapImage = AppUtils.loadImage("/map" + this.mapIndex + "_" + this.mapVariant + ".png");
            }
        }
    }

    /**
     * Wraps from the last row to 0, with the same preview handling on screen 7 as moveSelectionUp.
     */
    private void moveSelectionDown() {
        if (this.menuItems != null && ++this.selectedIndex >= this.menuItems.length) {
            this.selectedIndex = 0;
        }
        if (this.screenState == 7) {
            this.mapVariant = this.selectedIndex;
            this.mapImage = null;
            Runtime.getRuntime().gc();
            if (this.mapVariant != 2) {
                this.mapImage = AppUtils.loadImage("/map" + this.mapIndex + "_" + this.mapVariant + ".png");
            }
        }
    }

    /**
     * Builds a new card from the midlet's step, then resets it and refreshes its lines, the same
     * way the constructor does.
     */
    private void reloadGameState() {
        this.state = new CharacterCard(this.midlet, this, this.midlet.getPlayerFlags());
        this.state.reset();
        this.state.updateLines();
    }

    /**
     * Screen 21 shows its string table unchanged. The others split the first string of a table
     * into words and wrap them. Screen 23 falls to the default, table 1, and screen 29 wraps text
     * 107.
     */
    private void loadListItems(int state) {
        switch (state) {
            case 20: {
                this.listItems = this.wrapText(AppUtils.splitWords(AppUtils.loadStringTable(2, this.midlet.getLanguage())[0]));
                break;
            }
            case 21: {
                this.listItems = AppUtils.loadStringTable(3, this.midlet.getLanguage());
                break;
            }
            case 22: {
                this.listItems = this.wrapText(AppUtils.splitWords(AppUtils.loadStringTable(0, this.midlet.getLanguage())[0]));
                break;
            }
            case 29: {
                this.listItems = this.wrapText(AppUtils.splitWords(AppUtils.getText(107)));
                break;
            }
            case 28: {
                String[] wrappedText = AppUtils.splitWords(AppUtils.loadStringTable(6, 0)[0]);
                // Replaces the third word with midlet.getVersion() before wrapping, so the table
                // text needs at least three words.
                wrappedText[2] = this.midlet.getVersionText();
                this.listItems = this.wrapText(wrappedText);
                Runtime.getRuntime().gc();
                break;
            }
            default: {
                this.listItems = this.wrapText(AppUtils.splitWords(AppUtils.loadStringTable(1, this.midlet.getLanguage())[0]));
                break;
            }
        }
    }

    /**
     * Greedy wrap to 130 px with plainFont. The token "\\n" forces a line break, and a word too
     * wide on its own still gets a line of its own. words[0] is read unconditionally, so the input
     * must not be empty. For "a", "\\n", "b" the result is "a", "b".
     */
    private String[] wrapText(String[] words) {
        Vector lines = new Vector(50, 50);
        int maxWidth = panelWidth - 26;
        String currentLine = new String(words[0]);
        for (int i = 1; i < words.length; ++i) {
            if (words[i].equals("\\n")) {
                lines.addElement(currentLine);
                // After a forced break the line is empty, and the length check below stops a
                // leading space from being added to the next word.
                currentLine = new String("");
                continue;
            }
            // The width test includes the joining space, so a word goes to a new line as soon as
            // the space and the word together would pass maxWidth.
            if (AppUtils.plainFont.stringWidth(currentLine + " " + words[i]) > maxWidth) {
                lines.addElement(currentLine);
                currentLine = new String(words[i]);
                continue;
            }
            if (currentLine.length() > 0) {
                currentLine = currentLine + " ";
            }
            currentLine = currentLine + words[i];
        }
        lines.addElement(currentLine);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
