/*
 * Runs a menu-driven front end for a game on a MIDP canvas. A numeric state byte decides what
 * paint draws, how handleKey reacts and what tick animates. Every transition goes through
 * setState, which refreshes the command target, sets the status line, loads per-state data and
 * menu labels, and resets the selection and frame counter before it stores the new state. A
 * java.util.Timer calls tick every 100 ms to advance splash timers and slide animations and then
 * forces a repaint, and each key press also ends with a repaint. Progress, upgrades and save slots
 * live in a GameSession, while game start, sound, records and persistence go through the midlet.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements ScreenListener {

	/**
	 * Panel geometry is static, so every GameScreen shares it. paintBackground draws the framed
	 * panel from these values, and the constructor centres it horizontally through sideMargin.
	 */
	public static short panelHeight;
	public static int  panelWidth;
	public static short panelTop;
	public static int  contentY;
	public static int  lineSpacing;
	/**
	 * Width left for upgrade description words beside the 32-pixel icon: 116 - 50 - 10 = 56
	 * pixels. It is fixed once, when the static block sets panelWidth.
	 */
	public static final int textWrapWidth;

	/**
	 * Vertical nudges for the upgrade colour view: scrollOffset lifts each colour swatch by 3
	 * pixels and barOffset lifts the row highlight by 1.
	 */
	private static int scrollOffset;
	private static int barOffset;
	/**
	 * Value that slideOffset grows toward, 3 pixels per tick in state 3, so the bottom bar
	 * finishes rising after four ticks.
	 */
	private short slideTarget;
	/**
	 * When true, stop leaves sound channel 0 alone.
	 */
	private boolean exitRequested;
	/**
	 * Line pitch for most text. It is static and assigned 10 in the constructor, so every instance
	 * shares the last value written.
	 */
	public static byte lineGap;
	/**
	 * Menu metrics. paintItems uses the box width, height and offset for its highlight,
	 * paintMainMenu uses menuTop and highlightHeight, and sideMargin is the left edge of the
	 * centred panel.
	 */
	private int menuBoxWidth, menuBoxHeight, menuBoxOffset, highlightHeight, menuTop, sideMargin;
	private int textOffsetY, bottomOffset;
	/**
	 * Static timing for state 26. lastKeyTime records the last key handled there, and waitingInput
	 * blocks input and hides the rows until 5000 ms have passed since that key.
	 */
	private static long lastKeyTime;
	private static boolean waitingInput;

	/**
	 * stateLabels holds the current menu items and is null in states without a menu. wrappedText
	 * holds the words of an upgrade description, and listStrings holds the lines of the scrolling
	 * text screens.
	 */
	private String[] stateLabels, wrappedText, listStrings;
	/**
	 * Rows for state 26, each read from midlet.getRecord. Element 1 is drawn on the left and
	 * element 0 is right-aligned.
	 */
	private String[][] keyMappingRows;
	private GameMidlet midlet;
	/**
	 * Must also be a Canvas, because repaint, serviceRepaints, getGameAction and the screen size
	 * are all reached by casting it.
	 */
	private CommandTarget target;
	private GameSession session;
	private Timer timer;
	/**
	 * Shared preview for the level, board and upgrade screens. It is created with a null listener
	 * at the full screen size and set up per level by setState and tick.
	 */
	private BoardView board;
	/**
	 * Recreated from the Graphics on every paint outside state 31. paintHint and wrapText use
	 * whichever instance the most recent paint stored.
	 */
	private SmallFontRenderer smallFont;
	private String statusMessage;
	private String popupMessage;
	private Image logoImage, backgroundImage, modsImage, arrowImage, underBarImage;
	/**
	 * Current height of the panel in state 3, grown by tick from 0 to panelHeight. Menu items and
	 * soft-key labels appear only once it equals panelHeight.
	 */
	private int panelHeightCurrent;
	/**
	 * Distance the bottom underBar is raised above the screen edge. It starts at 0 and only grows,
	 * toward slideTarget.
	 */
	private int slideOffset;
	/**
	 * Current screen id. Only setState writes it, and it does so last, so the entry steps can
	 * still read the previous state.
	 */
	private byte state;
	/**
	 * Menu cursor in states with stateLabels. It is also reused as the first visible line in the
	 * list states, the variant in state 8, the map in state 26 and the upgrade slot in state 16.
	 * setState resets it to 0.
	 */
	private byte selectedIndex;
	/**
	 * Counts 100 ms ticks since the last setState or popup. As a byte it wraps after 127, and the
	 * thresholds tested (15 and 30) lie below that.
	 */
	private byte frameCounter;
	private byte levelIndex;
	/**
	 * Level carousel in states 6 and 17. animPhase 0 is idle, 1 runs the board animation, 2 slides
	 * out and 3 slides in. animDirection is +1 or -1, and animOffset is the sideways shift passed
	 * to board.draw.
	 */
	private byte animPhase, animOffset, animDirection;
	/**
	 * mapCount is read from the session on entry to state 5 and bounds which mapIndex values can
	 * be confirmed. chosenIndex is the 1-based pick from state 8.
	 */
	private byte chosenIndex, mapIndex, subIndex, targetIndex, selectedRow, mapCount;
	/**
	 * canAfford holds session.isUpgradeOwned for the current slot, so true hides and ignores the
	 * buy key. When drawSuspended is set, paint returns without drawing.
	 */
	private boolean active, returnToResult, compactMode, canAfford, hasContinue, drawSuspended;

	static {
		
		panelHeight    = 110;
		panelWidth     = 116; 
		textWrapWidth  = panelWidth - 50 - 10;
		panelTop       = 4;		
		contentY       = 25;
		lineSpacing    = 17;
		
		
		scrollOffset   = -3;
		barOffset      = -1;
	}

	/**
	 * Builds the screen in one of two ways: at the language menu (state 31, panel collapsed) or
	 * straight at the main menu (state 3, panel at full height). setState runs here before any
	 * session exists, which works because neither state reads the session on entry. A session is
	 * created only when getLanguage does not return -1; otherwise createSession creates it after a
	 * choice in state 31.
	 */
	public GameScreen(GameMidlet midlet, CommandTarget target, boolean hasContinue, boolean startOnMenu) {
		this.slideTarget = 12;
		this.exitRequested = false;
		this.textOffsetY   = 0;
		this.bottomOffset  = 0;
		this.session  = null;
		this.smallFont= null;
		this.statusMessage   = null;
		this.stateLabels     = null;
		this.listStrings     = null;
		this.keyMappingRows  = (String[][]) null;
		this.hasContinue = hasContinue;
		this.midlet      = midlet;
		this.target      = target;
		// lineGap is static, so building another screen resets it for every instance.
		lineGap = 10;
		this.menuBoxWidth   = 96;
		this.menuBoxHeight  = 11;
		this.menuBoxOffset  = 2;
		this.highlightHeight= 16;
		this.menuTop        = 2;
		this.textOffsetY    = -3;
		// Centres the panel. On a 128-pixel-wide screen, (128 - 116) / 2 = 6.
		this.sideMargin     = (this.getScreenWidth() - panelWidth) / 2;
		if (startOnMenu) {
			this.panelHeightCurrent = 0;
			this.setState((byte) 31);
		} else {
			this.panelHeightCurrent = panelHeight;
			this.setState((byte) 3);
		}
		this.logoImage      = AppUtil.loadImage("/brand.png");
		this.backgroundImage= AppUtil.loadImage("/bg.png");
		AppUtil.loadImage("/logo.png");
		this.modsImage      = AppUtil.loadImage("/mods.png");
		this.arrowImage     = AppUtil.loadImage("/rightArrow.png");
		this.underBarImage  = AppUtil.loadImage("/underBar.png");
		if (this.midlet.getLanguage() != -1) {
			this.session = new GameSession(this.midlet, this, this.midlet.getSavedProgress());
			this.session.loadData();
			this.session.refresh();
		}
		this.drawSuspended = false;
		this.board = new BoardView(this.midlet, (ScreenListener) null, false,
				this.getScreenWidth(), this.getScreenHeight());
	}

	/**
	 * Goes back to the main menu with the panel already open. hasContinue must be set before
	 * setState, because getMenuItems reads it to decide whether the continue item heads the list.
	 */
	public final void resetMenu(boolean hasContinue) {
		this.hasContinue = hasContinue;
		this.panelHeightCurrent = panelHeight;
		this.setState((byte) 3);
	}

	/**
	 * Needs an existing session, so it must follow construction with a language set, or the choice
	 * in state 31.
	 */
	public final void loadSessionData(byte[] data) {
		this.session.setData(data);
	}

	/**
	 * The fields are stored before setState(14) because that entry step passes targetIndex and
	 * returnToResult to session.prepareResult. Clearing hasContinue affects the next main menu
	 * that getMenuItems builds.
	 */
	public final void startResultScreen(byte resultIndex, boolean returnToResult) {
		this.returnToResult = returnToResult;
		this.targetIndex    = resultIndex;
		this.hasContinue    = false;
		this.setState((byte) 14);
	}

	public final Image getArrowImage() {
		return this.arrowImage;
	}

	/**
	 * Stops the timer and flushes any pending paint before nulling fields, so no tick or frame
	 * runs against released data. The session data is handed to the midlet before the session is
	 * disposed, which is why midlet is cleared only after that. gc is requested last.
	 */
	public final void release() {
		this.stopTimer();
		this.serviceRepaintsNow();
		this.active = false;
		this.timer = null;
		this.stateLabels     = null;
		this.wrappedText     = null;
		this.backgroundImage = null;
		this.logoImage       = null;
		this.underBarImage   = null;
		this.modsImage       = null;
		this.statusMessage   = null;
		this.popupMessage    = null;
		this.listStrings     = null;
		this.board           = null;
		this.smallFont       = null;
		this.statusMessage   = null;
		this.popupMessage    = null;
		this.arrowImage      = null;
		if (this.session != null) {
			this.midlet.saveSessionData(this.session.getData());
			this.session.dispose();
			this.session = null;
		}
		this.midlet = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Returns the same session.getData result that release hands to the midlet; a session must
	 * exist.
	 */
	public final byte[] saveSession() {
		return this.session.getData();
	}

	/**
	 * Draws one frame. State 31 takes its own full-screen path. Every other state draws the
	 * background and panel, the status line, the menu items at a state-specific start y, the
	 * soft-key labels, and then the content of the state on top. Any exception ends the frame
	 * silently, keeping whatever was already drawn.
	 */
	public final void paint(Graphics graphics) {
		// handleKey sets this flag around a board part change in state 16, so no frame draws the
		// board in the middle of that update.
		if (this.drawSuspended) return;
		try {
			// The clip starts fixed at 128 by 149 pixels whatever size the target reports.
			// Branches that draw the board or the progress bar set it back to the full screen
			// afterwards.
			graphics.setClip(0, 0, 128, 149);
			if (this.state == (byte) 31) {
				this.paintMainMenu(graphics);
				return;
			}
			// Kept in the field so that paintHint and later wrapText calls measure with this
			// frame's renderer.
			this.smallFont = new SmallFontRenderer(graphics);
			this.paintBackground(graphics, this.smallFont);
			graphics.setFont(AppUtil.plainFont);
			this.paintHint(graphics, 6);
			switch (this.state) {
			case 3:
				// Items are drawn only after tick has grown the panel to full height; until then
				// the frame shows just the expanding box.
				if (this.panelHeightCurrent == panelHeight) {
					this.paintItems(graphics, contentY + 15 + 6);
				}
				break;
			case 7:
				// States 7 and 11 start their items lower to leave room above for the map name or
				// the board preview. With contentY 25, the default start is 25 + 13 = 38.
				this.paintItems(graphics, contentY + 25);
				break;
			case 11:
				this.paintItems(graphics, contentY + 60);
				break;
			// No menu items are drawn in state 20; its text comes from the list case further down.
			case 20:
				break;
			default:
				this.paintItems(graphics, contentY + 13);
			}
			this.paintCommands(graphics);

			// ==== STATE SPECIFIC DRAWING ====
			switch (this.state) {
			default:
				break;
			case 6:
			case 17:
				// A level at or beyond the unlocked count gets a second line with string 102, and
				// paintCommands drops the confirm label for it.
				this.smallFont.drawString(this.board.getName(), this.getScreenWidth() >> 1, contentY + 60, 17);
				if (this.board.getIndex() >= this.session.getUnlockedCount()) {
					this.smallFont.drawString(AppUtil.getString(102),
							this.getScreenWidth() >> 1, contentY + 60 + lineGap, 17);
				}
				// animOffset shifts the preview sideways during the carousel slide. The clip is
				// set back to the full screen before the two side arrows are drawn.
				this.board.draw(graphics, this.smallFont, this.animOffset, 10, false, 0, 0, true, false);
				graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
				graphics.clipRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
				this.smallFont.drawImageRegion(this.arrowImage,
						this.sideMargin + 5, 60, 20, 1);
				this.smallFont.drawImageRegion(this.arrowImage,
						this.getScreenWidth() - this.sideMargin - 5, 60, 24, 0);
				break;
			case 7:
				this.smallFont.drawString(AppUtil.getMapName(this.mapIndex),
						this.getScreenWidth() >> 1, contentY, 17);
				// Maps at or beyond mapCount are shown but flagged with string 102; handleKey
				// refuses to confirm them.
				if (this.mapIndex >= this.mapCount) {
					this.smallFont.drawString(AppUtil.getString(102),
							this.getScreenWidth() >> 1, contentY + 0 + GameScreen.lineSpacing * 3, 17);
				}
				this.smallFont.drawImageRegion(this.arrowImage,
						this.sideMargin + 5, contentY + 5 - 3, 20, 1);
				this.smallFont.drawImageRegion(this.arrowImage,
						this.getScreenWidth() - this.sideMargin - 5, contentY + 5 - 3, 24, 0);
				break;
			case 8:
				// Shows the 1-based variant number, so selectedIndex 0 appears as 1, between left
				// and right arrows.
				this.smallFont.drawString(Integer.toString(this.selectedIndex + 1),
						this.getScreenWidth() >> 1, contentY + 10, 17);
				this.smallFont.drawImageRegion(this.arrowImage,
						this.sideMargin + 5, contentY + 10, 20, 1);
				this.smallFont.drawImageRegion(this.arrowImage,
						this.getScreenWidth() - this.sideMargin - 5, contentY + 10, 24, 0);
				break;
			case 11:
				this.board.draw(graphics, this.smallFont, 0, 5, false, 0, 0, true, false);
				graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
				graphics.clipRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
				graphics.setFont(AppUtil.boldFont);
				// argsBuffer is a shared scratch array, so each formatMessage call fills it just
				// before use.
				AppUtil.argsBuffer[0] = AppUtil.getString(44);
				this.smallFont.drawString(AppUtil.formatMessage("{0}:", AppUtil.argsBuffer),
						this.getScreenWidth() >> 1, contentY, 17);
				graphics.setFont(AppUtil.plainFont);
				this.smallFont.drawString(this.board.getName(),
						this.getScreenWidth() >> 1, contentY + lineGap, 17);
				break;
			case 12:
				this.session.paintSlots(graphics, this.smallFont, false, this.sideMargin, lineGap);
				break;
			case 13:
				this.session.paintSlotPreview(graphics, this.sideMargin);
				break;
			case 14:
				this.session.paintSlots(graphics, this.smallFont, true, this.sideMargin, lineGap);
				break;
			case 15:
				this.smallFont.drawString(AppUtil.getString(60),
						this.getScreenWidth() >> 1, contentY + lineGap, 17);
				this.smallFont.drawString(Integer.toString(this.session.getPoints()),
						this.getScreenWidth() >> 1, contentY + lineGap * 2, 17);
				this.smallFont.drawString(AppUtil.getString(61),
						this.getScreenWidth() >> 1, contentY + lineGap * 4, 17);
				// The clip width equals the completion value, which reveals that many pixels of
				// loaderImage inside a 100-pixel outline. A completion of 40 shows 40 pixels of
				// the bar, followed by the text 40%.
				graphics.setClip(
						(this.getScreenWidth() - AppUtil.loaderImage.getWidth()) / 2,
						contentY + 2 + lineGap * 5,
						this.session.getCompletion(), 8);
				graphics.drawImage(AppUtil.loaderImage, this.getScreenWidth() / 2,
						contentY + 2 + lineGap * 5, 17);
				graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
				graphics.setColor(15451397);
				graphics.drawRect(
						(this.getScreenWidth() - AppUtil.loaderImage.getWidth()) / 2,
						contentY + 2 + lineGap * 5, 100, 8);
				AppUtil.argsBuffer[0] = Integer.toString(this.session.getCompletion());
				this.smallFont.drawString(AppUtil.formatMessage("{0}%", AppUtil.argsBuffer),
						this.getScreenWidth() >> 1, contentY + lineGap * 6, 17);
				break;
			case 16:
				int padding = 0;
				// The name sits 50 pixels into the panel, to the right of the 32-pixel icon box
				// drawn below it.
				this.smallFont.drawString(this.session.getUpgradeName(this.selectedIndex).toUpperCase(),
						this.sideMargin + 50, contentY, 20);
				if (this.selectedIndex < 4) {
					// modsImage is a strip of 32-pixel cells. Shifting it left by selectedIndex *
					// 32 under a 32 by 32 clip shows one cell; slot 2 draws the image 64 pixels
					// left so that the third cell is visible.
					graphics.setClip(this.sideMargin + 10, contentY + 5, 32, 32);
					graphics.drawImage(this.modsImage,
							this.sideMargin + 10 - this.selectedIndex * 32,
							contentY + 5, 20);
					graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
					graphics.setColor(16777215);
					graphics.drawRect(this.sideMargin + 9, contentY + 4, 34, 34);
					graphics.setColor(11447993);
					graphics.drawRect(this.sideMargin + 8, contentY + 3, 36, 36);
					graphics.setColor(15451397);
					// Words flow left to right with 3-pixel gaps and wrap when the next word would
					// pass textWrapWidth (56). For widths 30 and 28, lineX is 33 after the first
					// word, and 28 + 33 = 61 > 56, so the second word moves to the next line.
					int lineIndex = 0;
					int lineX     = 0;
					int maxWidth  = textWrapWidth;
					int wordWidth;
					for (int k = 0; k < this.wrappedText.length; k++) {
						wordWidth = (byte) this.smallFont.measureWidth(
								null, this.wrappedText[k]);
						if (wordWidth + lineX > maxWidth) {
							lineIndex++;
							lineX = 0;
						}
						this.smallFont.drawString(this.wrappedText[k],
								this.sideMargin + 50 + lineX,
								contentY + lineGap + lineIndex * lineGap, 20);
						lineX += wordWidth + 3;
					}
				} else {
					// Slot 4 and above shows a colour editor instead of an icon: four rows
					// labelled by strings 79 to 82, each with a swatch of board colour 4 to 7
					// passed through expandNibbles. A black rounded bar marks selectedRow.
					graphics.setColor(0);
					graphics.fillRoundRect(this.sideMargin + 26,
							barOffset + 42 + this.selectedRow * lineGap,
							90, lineGap + 2 + padding, 3, 3);
					graphics.setColor(15451397);
					this.smallFont.drawString(AppUtil.getString(79),
							this.sideMargin + 30, 42, 20);
					graphics.setColor(AppUtil.expandNibbles(this.board.getColor((short) 4)));
					graphics.fillRect(
							this.getScreenWidth() - this.sideMargin - 25,
							47 + scrollOffset, 15, 5);
					graphics.setColor(16777215);
					graphics.drawRect(
							this.getScreenWidth() - this.sideMargin - 25,
							47 + scrollOffset, 15, 5);
					graphics.setColor(15451397);
					this.smallFont.drawString(AppUtil.getString(80),
							this.sideMargin + 30, 42 + lineGap, 20);
					graphics.setColor(AppUtil.expandNibbles(this.board.getColor((short) 5)));
					graphics.fillRect(
							this.getScreenWidth() - this.sideMargin - 25,
							42 + lineGap + 5 + scrollOffset, 15, 5);
					graphics.setColor(16777215);
					graphics.drawRect(
							this.getScreenWidth() - this.sideMargin - 25,
							42 + lineGap + 5 + scrollOffset, 15, 5);
					graphics.setColor(15451397);
					this.smallFont.drawString(AppUtil.getString(81),
							this.sideMargin + 30, 42 + lineGap * 2, 20);
					graphics.setColor(AppUtil.expandNibbles(this.board.getColor((short) 6)));
					graphics.fillRect(
							this.getScreenWidth() - this.sideMargin - 25,
							42 + lineGap * 2 + 5 + scrollOffset, 15, 5);
					graphics.setColor(16777215);
					graphics.drawRect(
							this.getScreenWidth() - this.sideMargin - 25,
							42 + lineGap * 2 + 5 + scrollOffset, 15, 5);
					graphics.setColor(15451397);
					this.smallFont.drawString(AppUtil.getString(82),
							this.sideMargin + 30, 42 + lineGap * 3, 20);
					graphics.setColor(AppUtil.expandNibbles(this.board.getColor((short) 7)));
					graphics.fillRect(
							this.getScreenWidth() - this.sideMargin - 25,
							42 + lineGap * 3 + 5 + scrollOffset, 15, 5);
					graphics.setColor(16777215);
					graphics.drawRect(
							this.getScreenWidth() - this.sideMargin - 25,
							42 + lineGap * 3 + 5 + scrollOffset, 15, 5);
					graphics.setColor(15451397);
					this.board.draw(graphics, this.smallFont,
							48, 5, false, 0, 0, true, true);
					graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
					graphics.clipRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
				}
				// The points total is always shown. The cost line appears only while the upgrade
				// is not owned for levelIndex.
				AppUtil.argsBuffer[0] = AppUtil.getString(60);
				AppUtil.argsBuffer[1] = Integer.toString(this.session.getPoints());
				this.smallFont.drawString(AppUtil.formatMessage("{0} {1}", AppUtil.argsBuffer),
						this.getScreenWidth() / 2, contentY + 60, 17);
				AppUtil.argsBuffer[0] = AppUtil.getString(67);
				AppUtil.argsBuffer[1] = Integer.toString(this.session.getUpgradeCost(this.board.getId(), this.selectedIndex));
				AppUtil.argsBuffer[2] = AppUtil.getString(69);
				if (!this.session.isUpgradeOwned(this.levelIndex, this.selectedIndex)) {
					this.smallFont.drawString(AppUtil.formatMessage("{0} {1} {2}", AppUtil.argsBuffer),
							this.getScreenWidth() >> 1, contentY + 60 + lineGap, 17);
				}
				// A pending popup covers the whole panel and skips the arrows. tick clears it when
				// frameCounter reaches 15, which is 1.5 s after the purchase attempt reset the
				// counter.
				if (this.popupMessage != null) {
					graphics.setColor(3561112);
					graphics.fillRect(this.sideMargin, panelTop, panelWidth, panelHeight);
					graphics.setColor(15451397);
					graphics.drawRect(this.sideMargin, panelTop, panelWidth, panelHeight);
					this.smallFont.drawString(this.popupMessage,
							this.getScreenWidth() >> 1, contentY + 35, 17);
					break;
				}
				// Arrows at the screen edges show that left and right change the upgrade slot.
				this.smallFont.drawImageRegion(this.arrowImage, 10, 6, 20, 1);
				this.smallFont.drawImageRegion(this.arrowImage,
						this.getScreenWidth() - 10, 6, 24, 0);
				break;
			case 18:
				this.smallFont.drawString(AppUtil.getString(70),
						this.getScreenWidth() >> 1, contentY, 17);
				// All three lines are read from the session for targetIndex. The extra line with
				// string 84 appears only when isNewRecord is true.
				AppUtil.argsBuffer[0] = Integer.toString(this.session.getRewardPoints(this.targetIndex));
				AppUtil.argsBuffer[1] = AppUtil.getString(69);
				this.smallFont.drawString(AppUtil.formatMessage("{0} {1}", AppUtil.argsBuffer),
						this.getScreenWidth() >> 1, contentY + lineGap, 17);
				AppUtil.argsBuffer[0] = Integer.toString(this.session.getBonus(this.targetIndex));
				AppUtil.argsBuffer[1] = AppUtil.getString(83);
				this.smallFont.drawString(AppUtil.formatMessage("{0} {1}", AppUtil.argsBuffer),
						this.getScreenWidth() >> 1, contentY + lineGap * 2, 17);
				if (this.session.isNewRecord(this.targetIndex)) {
					this.smallFont.drawString(AppUtil.getString(84),
							this.getScreenWidth() >> 1, contentY + lineGap * 3, 17);
				}
				break;
			case 20:
			case 21:
			case 22:
			case 23:
			case 28:
			case 29:
				for (int line = this.selectedIndex;
						line <= Math.min(this.listStrings.length - 1, this.selectedIndex + 5);
						line++) {
					this.smallFont.drawString(
							this.listStrings[line],
							this.sideMargin + 5,
							contentY + (line - this.selectedIndex) * lineGap, 20);
				}
				// A scrollbar appears only when there are more than five lines. With 15 lines,
				// totalLines is 10, the thumb is 50 / 10 = 5 pixels tall, and at selectedIndex 9
				// it sits 45 pixels down a 50-pixel track.
				int totalLines   = this.listStrings.length - 5;
				if (totalLines >= 1) {
					int scrollbarX  = this.getScreenWidth() - this.sideMargin - 4;
					graphics.drawLine(scrollbarX, panelTop + 25,
							scrollbarX, panelTop + 25 + 50);
					graphics.fillRect(scrollbarX - 1,
							panelTop + 25 + this.selectedIndex * 50 / totalLines,
							3, Math.max(1, 50 / totalLines));
				}
				break;
			case 24:
				// Checkbox beside the sound item; the two lines of the tick are drawn only while
				// the midlet reports sound as enabled.
				int keyX = this.getScreenWidth() - this.sideMargin - 24;
				graphics.drawRect(keyX, 40, 8, 7);
				if (this.midlet.isSoundEnabled()) {
					graphics.drawLine(keyX + 2, 42, keyX + 3, 45);
					graphics.drawLine(keyX + 3, 45, keyX + 6, 42);
				}
				break;
			case 26:
				// Clears the wait once 5000 ms have passed since the last key in state 26. Because
				// tick repaints every 100 ms, the rows reappear without any further key.
				if (System.currentTimeMillis() - lastKeyTime > 5000L) {
					waitingInput = false;
				}
				if (!waitingInput) {
					this.smallFont.drawImageRegion(this.arrowImage,
							this.sideMargin + 3, contentY + 3 - 3, 20, 1);
					this.smallFont.drawImageRegion(this.arrowImage,
							this.getScreenWidth() - this.sideMargin - 3, contentY + 3 - 3, 24, 0);
					this.smallFont.drawString(AppUtil.getMapName(this.selectedIndex),
							this.getScreenWidth() >> 1, contentY, 17);
					// Each row shows label string 35 + k, with the two record fields below it,
					// moved up by textOffsetY.
					for (int k = 0; k < this.keyMappingRows.length; k++) {
						this.smallFont.drawString(AppUtil.getString(35 + k),
								this.sideMargin + 5, contentY + 20 + k * GameScreen.lineSpacing, 20);
						this.smallFont.drawString(this.keyMappingRows[k][1],
								this.sideMargin + 10, this.textOffsetY + contentY + 32 + k * GameScreen.lineSpacing, 20);
						this.smallFont.drawString(this.keyMappingRows[k][0],
								this.getScreenWidth() - this.sideMargin - 5, this.textOffsetY + contentY + 32 + k * GameScreen.lineSpacing, 24);
					}
				}
				break;
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws the status line centred at y. It relies on paint having created smallFont earlier in
	 * the same frame, and draws nothing when statusMessage is null, as in state 3.
	 */
	public final void paintHint(Graphics graphics, int y) {
		if (this.statusMessage != null) {
			graphics.setColor(15451397);
			this.smallFont.drawString(this.statusMessage, this.getScreenWidth() >> 1, y, 17);
		}
	}

	/**
	 * Handles one key. When fire is false the key code is mapped to a game action, UP and DOWN
	 * move the generic menu cursor, and then the handler for the current state runs. Most states
	 * confirm on keyCode -22 or FIRE and go back on -21 or 0. Exceptions are swallowed, and the
	 * screen is repainted afterwards unless a handler returned early.
	 */
	public final void handleKey(int keyCode, boolean fire) {
		if (!this.active) return;
		try {
			int action = 0;
			// With fire set, the code is not translated, so action stays 0 and only keyCode
			// comparisons apply. A failing getGameAction also leaves action at 0.
			if (!fire) {
				try {
					action = ((Canvas) this.target).getGameAction(keyCode);
				} catch (Throwable t) { }
			}
			// Actions are the Canvas constants: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT and 8 FIRE. moveUp
			// and moveDown change selectedIndex only when stateLabels is non-null, which is why
			// the list, carousel and upgrade states step it themselves.
			if (action == 1) {
				this.moveUp();
			} else if (action == 6) {
				this.moveDown();
			} else if (fire) {
				this.target.refreshCommands(true);
				this.target.refreshCommands(false);
			}

			// ---- Per-state key handlers ----
			switch (this.state) {
			case 3:
				// Keys are ignored while the panel is still growing. The return also skips the
				// trailing repaint.
				if (this.panelHeightCurrent != panelHeight) return;
				if (keyCode == -22 || action == 8) {
					// Items are matched by label text rather than position, because the list gains
					// a leading continue item when hasContinue is set.
					if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(1))) {
						this.target.refreshCommands(true);
						this.target.refreshCommands(false);
						this.midlet.continueGame();
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(2))) {
						this.setState((byte) 4);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(3))) {
						this.setState((byte) 26);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(4))) {
						this.setState((byte) 24);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(5))) {
						this.setState((byte) 19);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(110))) {
						this.setState((byte) 28);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 29);
				}
				break;
			case 4:
				if (keyCode == -22 || action == 8) {
					if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(6))) {
						this.setState((byte) 5);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(7))) {
						this.setState((byte) 10);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 3);
				}
				break;
			case 5:
				if (keyCode == -22 || action == 8) {
					if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(5))) {
						this.setState((byte) 22);
					} else {
						// Index 1 is the item with string 12. setState(13) later derives the same
						// flag by comparing string 12 with the saved mode name.
						this.compactMode = this.selectedIndex == 1;
						this.setState((byte) 6);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 4);
				}
				break;
			case 6:
			case 17:
				if (keyCode == -22 || action == 8) {
					// A locked level cannot be confirmed. The key is dropped, and because of the
					// return no repaint follows.
					if (this.levelIndex >= this.session.getUnlockedCount()) return;
					if (this.state == 6) this.setState((byte) 7);
					else {
						this.session.setSelectedLevel(this.levelIndex);
						this.setState((byte) 11);
						this.board.setDirection((byte) 0);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					if (this.state == 6) this.setState((byte) 5);
					else {
						this.setState((byte) 11);
						this.board.setDirection((byte) 0);
					}
				} else if (action == 2) {
					// Ignored while an animation runs. The level wraps within 0 to 3, so LEFT from
					// 0 gives 3, and tick swaps the board to the new level halfway through the
					// slide.
					if (this.animPhase != 0) break;
					if (--this.levelIndex < 0) this.levelIndex = 3;
					this.animPhase = 1;
					this.animDirection = 1;
				} else if (action == 5) {
					if (this.animPhase != 0) break;
					if (++this.levelIndex >= 4) this.levelIndex = 0;
					this.animPhase = 1;
					this.animDirection = -1;
				}
				break;
			case 7:
				if (keyCode == -22 || action == 8) {
					// Compact mode always plays variant 2, whose image moveUp and moveDown never
					// load.
					if (this.compactMode) this.subIndex = 2;
					else this.subIndex = this.selectedIndex;
					// Only maps below mapCount can be confirmed; for the others the key does
					// nothing.
					if (this.mapIndex < this.mapCount) this.setState((byte) 8);
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 6);
				} else if (action == 2) {
					if (--this.mapIndex < 0) this.mapIndex = 3;
					this.subIndex = this.selectedIndex = 0;
					Runtime.getRuntime().gc();
					AppUtil.loadImage("/map" + this.mapIndex + "_" + this.subIndex + ".png");
				} else if (action == 5) {
					if (++this.mapIndex >= 4) this.mapIndex = 0;
					this.subIndex = this.selectedIndex = 0;
					Runtime.getRuntime().gc();
					AppUtil.loadImage("/map" + this.mapIndex + "_" + this.subIndex + ".png");
				}
				break;
			case 8:
				if (keyCode == -22 || action == 8) {
					// Stored 1-based, matching the number the screen showed.
					this.chosenIndex = (byte)(this.selectedIndex + 1);
					this.setState((byte) 9);
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 7);
				} else if (action == 2) {
					// Variants wrap over 0 to 1 in compact mode and 0 to 3 otherwise.
					if (--this.selectedIndex < 0) {
						if (this.compactMode) this.selectedIndex = 1;
						else this.selectedIndex = 3;
					}
				} else if (action == 5) {
					if (this.compactMode) {
						if (++this.selectedIndex >= 2) this.selectedIndex = 0;
					} else {
						if (++this.selectedIndex >= 4) this.selectedIndex = 0;
					}
				}
				break;
			case 9:
				if (keyCode == -22 || action == 8) {
					this.target.refreshCommands(true);
					this.target.refreshCommands(false);
					// The choice of string 14 in this state's two-item menu is passed on as a
					// flag. Commands are refreshed before the midlet takes over.
					this.midlet.startGame(this.mapIndex, this.subIndex,
							this.levelIndex, this.session.getLevelSetup(this.levelIndex),
							this.chosenIndex, this.levelIndex,
							this.stateLabels[this.selectedIndex].equals(AppUtil.getString(14)),
							true, this.compactMode, (byte) 0);
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 8);
				}
				break;
			case 10:
				if (keyCode == -22 || action == 8) {
					// startsWith is needed because this label is formatted as "{0} ({1})" with the
					// save count appended.
					if (this.stateLabels[this.selectedIndex].startsWith(AppUtil.getString(16))) {
						this.setState((byte) 12);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(17))) {
						this.setState((byte) 15);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(15))) {
						this.setState((byte) 11);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(5))) {
						this.setState((byte) 23);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 4);
				}
				break;
			case 11:
				if (keyCode == -22 || action == 8) {
					if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(41))) {
						this.setState((byte) 16);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(27))) {
						this.setState((byte) 17);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 10);
				}
				break;
			case 12:
				if (keyCode == -22 || action == 8) {
					this.setState((byte) 13);
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 10);
				} else if (action == 2 || action == 5) {
					// LEFT scrolls one way and RIGHT the other. The session moves its own slot
					// cursor, and selectedIndex is not used here.
					this.session.scroll(action == 2);
				}
				break;
			case 13:
				if (keyCode == -22 || action == 8) {
					this.session.loadSelected();
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 12);
				}
				break;
			case 14:
				if (keyCode == -22 || action == 8) {
					if (this.returnToResult) {
						this.setState((byte) 18);
					} else {
						this.setState((byte) 10);
					}
				}
				break;
			case 15:
				if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 10);
				}
				break;
			case 16: {
				if (this.popupMessage != null) return;
				// Buying responds only to keyCode -22, not FIRE, because FIRE on slot 4 cycles
				// colours instead.
				if (keyCode == -22) {
					if (!this.canAfford) {
						// Example: with 120 points and a cost of 50, an icon slot sets its part to
						// 1, the board configuration is stored, 70 points remain and string 78
						// pops up. With fewer points than the cost, only string 77 appears and
						// nothing changes.
						if (this.session.getPoints() >= this.session.getUpgradeCost(this.board.getId(), this.selectedIndex)) {
							if (this.selectedIndex < 4) {
								this.board.setPartValue(this.selectedIndex, 1);
							}
							this.session.storeSetup(this.board.getId(), this.board.getConfiguration());
							this.session.setPoints(this.session.getPoints() - this.session.getUpgradeCost(this.board.getId(), this.selectedIndex));
							this.popupMessage = AppUtil.getString(78);
							this.wrappedText = this.session.getUpgradeDescription(this.board.getId(), this.selectedIndex);
						} else {
							this.popupMessage = AppUtil.getString(77);
						}
						// Restarts the tick count that clears the popup at 15.
						this.frameCounter = 0;
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 11);
				} else if (action == 2) {
					// Slots wrap over 0 to 4, and changing slot reloads the description and moves
					// the colour row back to the top.
					if (--this.selectedIndex < 0) this.selectedIndex = 4;
					this.wrappedText = this.session.getUpgradeDescription(this.board.getId(), this.selectedIndex);
					this.selectedRow = 0;
				} else if (action == 5) {
					if (++this.selectedIndex >= 5) this.selectedIndex = 0;
					this.wrappedText = this.session.getUpgradeDescription(this.board.getId(), this.selectedIndex);
					this.selectedRow = 0;
				} else if (action == 1) {
					if (--this.selectedRow < 0) this.selectedRow = 3;
				} else if (action == 6) {
					if (++this.selectedRow >= 4) this.selectedRow = 0;
				} else if (action == 8 && this.selectedIndex >= 4) {
					// Rows 0 to 3 address parts 4 to 7. Each FIRE adds 1 to the value and wraps 7
					// back to 0.
					byte partValue = this.board.getPartValue(this.selectedIndex + this.selectedRow);
					if ((partValue = (byte)(partValue + 1)) > 7) partValue = 0;
					this.drawSuspended = true;
					this.board.setPartValue(this.selectedIndex + this.selectedRow, partValue);
					this.drawSuspended = false;
				}
				// Re-evaluated after every key, so a purchase immediately hides the buy label.
				this.canAfford = this.session.isUpgradeOwned(this.board.getId(), this.selectedIndex);
				break;
			}
			case 18: {
				if (keyCode == -22 || action == 8) {
					// Going to state 30 happens only when this result moves completion from below
					// 100 to exactly 100. Otherwise the flow returns to state 10.
					boolean wasIncomplete = this.session.getCompletion() < 100;
					this.session.applyResult((int) this.targetIndex);
					if (this.session.getCompletion() == 100 && wasIncomplete) {
						this.setState((byte) 30);
					} else {
						this.setState((byte) 10);
					}
				}
				break;
			}
			case 19:
				if (keyCode == -22 || action == 8) {
					if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(91))) {
						this.setState((byte) 20);
					} else {
						this.setState((byte) 21);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 3);
				}
				break;
			case 20:
			case 21:
			case 22:
			case 23:
			case 28:
				if (keyCode == -21 || keyCode == 0) {
					// Each list returns to the state that opened it. listStrings is dropped
					// afterwards, because setState re-reads it when a list opens.
					if (this.state == 20 || this.state == 21) this.setState((byte) 19);
					if (this.state == 28) this.setState((byte) 3);
					else if (this.state == 22) this.setState((byte) 5);
					else if (this.state == 23) this.setState((byte) 10);
					this.listStrings = null;
				} else if (action != 6) {
					if (action == 1 && this.selectedIndex - 1 >= 0) this.selectedIndex--;
				} else if (this.selectedIndex + 1 < this.listStrings.length - 5) {
					this.selectedIndex++;
				}
				break;
			case 24:
				if (keyCode == -22 || action == 8) {
					if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(85))) {
						// Sound channel 0 follows the toggle at once: it plays when enabled and
						// stops when disabled.
						this.midlet.setSoundEnabled(!this.midlet.isSoundEnabled());
						if (this.midlet.isSoundEnabled()) this.midlet.playSound(0);
						else this.midlet.stopSound(0);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(87))) {
						this.setState((byte) 25);
					} else if (this.stateLabels[this.selectedIndex].equals(AppUtil.getString(99))) {
						this.setState((byte) 27);
					}
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 3);
				}
				break;
			case 25:
				if (keyCode == -22 || action == 8) {
					// Replaces the session with a new one created with 0 in place of the saved
					// progress value.
					this.midlet.resetProgress();
					this.session = new GameSession(this.midlet, this, 0);
					this.setState((byte) 24);
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 24);
				}
				break;
			case 26:
				// Back is honoured even during the 5000 ms wait, before the wait check can return.
				if (keyCode == -21 || keyCode == 0) {
					waitingInput = false;
					this.keyMappingRows = (String[][]) null;
					this.setState((byte) 3);
				}
				// While waitingInput is set and less than 5000 ms have passed, other keys are
				// dropped without updating lastKeyTime or repainting.
				if (System.currentTimeMillis() - lastKeyTime < 5000L && waitingInput) return;
				if (keyCode == -21 || keyCode == 0) {
					this.keyMappingRows = (String[][]) null;
					this.setState((byte) 3);
				} else if (action == 2) {
					waitingInput = true;
					if (--this.selectedIndex < 0) this.selectedIndex = 3;
					// Switching maps reloads all three rows from the midlet records for the new
					// selectedIndex.
					this.keyMappingRows = new String[3][];
					for (int k = 0; k < this.keyMappingRows.length; k++) {
						this.keyMappingRows[k] = this.midlet.getRecord(this.selectedIndex, k);
					}
				} else if (action == 5) {
					waitingInput = true;
					if (++this.selectedIndex >= 4) this.selectedIndex = 0;
					this.keyMappingRows = new String[3][];
					for (int k = 0; k < this.keyMappingRows.length; k++) {
						this.keyMappingRows[k] = this.midlet.getRecord(this.selectedIndex, k);
					}
				}
				// Every key that reaches this point restarts the 5000 ms window.
				lastKeyTime = System.currentTimeMillis();
				break;
			case 27:
				if (keyCode == -22 || action == 8) {
					this.midlet.resetRecords();
					this.setState((byte) 24);
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 24);
				}
				break;
			case 29:
				// Only keyCode -22 exits here; FIRE is left for nothing, and UP and DOWN scroll
				// the text.
				if (keyCode == -22) {
					this.midlet.exitApp();
				} else if (keyCode == -21 || keyCode == 0) {
					this.setState((byte) 3);
				} else if (action == 6) {
					if (this.selectedIndex + 1 < this.listStrings.length - 5) this.selectedIndex++;
				} else if (action == 1 && this.selectedIndex - 1 >= 0) {
					this.selectedIndex--;
				}
				break;
			case 30:
				if (keyCode == -22 || action == 8) {
					this.setState((byte) 15);
				}
				break;
			case 31:
				if (keyCode == -22 || action == 8) {
					// The selected row indexes languageOrder. The session can be created only now
					// that a language is set, and state 1 then starts the splash chain that tick
					// drives.
					this.midlet.setLanguage(AppUtil.languageOrder[this.selectedIndex]);
					this.createSession();
					this.midlet.saveSettings();
					this.setState((byte) 1);
				} else if (keyCode == -21 || keyCode == 0) {
					this.midlet.exitApp();
				}
			}
		} catch (Exception e) {
			// swallow
		}
		this.repaintNow();
	}

	/**
	 * Enables key handling and creates a new Timer. active starts false, so keys are ignored until
	 * this runs.
	 */
	public final void start() {
		this.active = true;
		this.startTimer();
	}

	/**
	 * Cancels the timer and disables keys; start can resume later with a new Timer.
	 */
	public final void stop() {
		if (this.midlet != null && !this.exitRequested) {
			this.midlet.stopSound(0);
		}
		this.stopTimer();
		this.active = false;
	}

	public final void repaintNow() {
		((Canvas) this.target).repaint();
	}

	public final void serviceRepaintsNow() {
		((Canvas) this.target).serviceRepaints();
	}

	public final int getScreenWidth() {
		return ((Displayable) this.target).getWidth();
	}

	public final int getScreenHeight() {
		return ((Displayable) this.target).getHeight();
	}

	public final boolean isActive() {
		return this.active;
	}

	public final void ignoreKey(int keyCode) {
	}

	// ====================== PRIVATE HELPERS ======================

	private void paintMainMenu(Graphics graphics) {
		// Draws the state-31 language menu without the panel. A highlight bar sits at menuTop + 20
		// + 15 per item, so item 2 gives y 52 with a height of 16. Labels are 15 pixels apart from
		// y 21, and the selected language's own soft-key texts from localizedLabels go in the
		// bottom corners.
		SmallFontRenderer tmpFont = new SmallFontRenderer(graphics);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
		graphics.setColor(255);
		graphics.fillRect(0, this.menuTop + 20 + this.selectedIndex * 15,
				this.getScreenWidth(), this.highlightHeight);
		graphics.setFont(AppUtil.plainFont);
		for (int i = 0; i < this.stateLabels.length; i++) {
			if (i == this.selectedIndex) {
				graphics.setColor(16777215);
				// Short horizontal marks on both sides of the selected label.
				graphics.drawLine(20, this.menuTop + 25 + i * 15, 30, this.menuTop + 25 + i * 15);
				graphics.drawLine(this.getScreenWidth() - 20, this.menuTop + 25 + i * 15,
						this.getScreenWidth() - 30, this.menuTop + 25 + i * 15);
			} else {
				graphics.setColor(0);
			}
			graphics.drawString(this.stateLabels[i], this.getScreenWidth() / 2, 21 + i * 15, 17);
		}
		graphics.setColor(16711680);
		graphics.drawString(AppUtil.localizedLabels[this.selectedIndex][2], 1, this.getScreenHeight() - 1, 36);
		graphics.drawString(AppUtil.localizedLabels[this.selectedIndex][1], this.getScreenWidth() - 1, this.getScreenHeight() - 1, 40);
	}

	/**
	 * Fills the screen, then adds the background image and the top and bottom bars except in
	 * states 0 and 1. It then draws the frame for the state: a splash for 0 to 2, the growing
	 * panel for 3 and the full panel for all others.
	 */
	private void paintBackground(Graphics graphics, SmallFontRenderer tmpFont) {
		graphics.setColor(3561112);
		graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
		if (this.state != (byte) 1 && this.state != (byte) 0) {
			if (this.backgroundImage != null) {
				graphics.drawImage(this.backgroundImage,
						this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
			}
			graphics.drawImage(this.underBarImage, this.getScreenWidth() / 2, 0, 17);
			// The bottom bar is anchored at its bottom edge and raised by slideOffset, so it
			// slides up as tick increases that value.
			graphics.drawImage(this.underBarImage, this.getScreenWidth() / 2,
					this.getScreenHeight() - this.slideOffset, 33);
		}
		switch (this.state) {
		case 0:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
			graphics.setClip((this.getScreenWidth() - this.logoImage.getWidth()) / 2,
					(this.getScreenHeight() - 54) / 2, this.logoImage.getWidth(), 54);
			graphics.drawImage(this.logoImage,
					(this.getScreenWidth() - this.logoImage.getWidth()) / 2,
					(this.getScreenHeight() - 54) / 2, 20);
			graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
			return;
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
			// Clipping to a 58-pixel band while drawing the image 58 pixels higher shows rows 58
			// to 115 of logoImage; state 0 shows rows 0 to 53 instead.
			graphics.setClip((this.getScreenWidth() - this.logoImage.getWidth()) / 2,
					(this.getScreenHeight() - 58) / 2, this.logoImage.getWidth(), 58);
			graphics.drawImage(this.logoImage,
					(this.getScreenWidth() - this.logoImage.getWidth()) / 2,
					(this.getScreenHeight() - 58) / 2 - 58, 20);
			graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
			return;
		case 2:
			graphics.drawImage(AppUtil.logoImage, this.getScreenWidth() / 2, this.getScreenHeight() / 2, 3);
			return;
		case 3:
			graphics.setColor(3561112);
			graphics.fillRect(this.sideMargin, panelTop, panelWidth, this.panelHeightCurrent);
			graphics.setColor(15451397);
			graphics.drawRect(this.sideMargin, panelTop, panelWidth, this.panelHeightCurrent);
			// The logo is centred with its top at panelTop - 4, which is 0.
			graphics.drawImage(AppUtil.logoImage, this.getScreenWidth() / 2, panelTop - 4, 17);
			return;
		default:
			graphics.setColor(3561112);
			graphics.fillRect(this.sideMargin, panelTop, panelWidth, panelHeight);
			graphics.setColor(15451397);
			graphics.drawRect(this.sideMargin, panelTop, panelWidth, panelHeight);
		}
	}

	/**
	 * Draws two soft-key labels at the bottom corners, where -1 means no label. Every caller
	 * passes true, so the pair is always swapped: (8, 9) puts string 9 at the left and string 8 at
	 * the right.
	 */
	private void paintSoftKeys(Graphics graphics, boolean alternate, int leftKey, int rightKey) {
		if (alternate) {
			int tmp = leftKey;
			leftKey = rightKey;
			rightKey = tmp;
		}
		SmallFontRenderer fontRenderer = new SmallFontRenderer(graphics);
		graphics.setFont(AppUtil.plainFont);
		graphics.setColor(15451397);
		if (leftKey != -1) {
			fontRenderer.drawString(AppUtil.getString(leftKey),
					1, this.getScreenHeight() - 1 + this.bottomOffset, 36);
		}
		if (rightKey != -1) {
			fontRenderer.drawString(AppUtil.getString(rightKey),
					this.getScreenWidth() - 1, this.getScreenHeight() - 1 + this.bottomOffset, 40);
		}
	}

	private void paintCommands(Graphics g) {
		// States 0 to 2 are splash frames and get no labels.
		if (this.state <= 2) return;
		switch (this.state) {
		case 3:
			if (this.panelHeightCurrent == panelHeight) {
				this.paintSoftKeys(g, true, 8, 9);
			}
			break;
		case 6:
		case 17:
			this.target.refreshCommands(true);
			this.target.refreshCommands(false);
			// Locked levels lose their confirm label, matching handleKey, which ignores
			// confirmation for them.
			if (this.board.getIndex() >= this.session.getUnlockedCount()) {
				this.paintSoftKeys(g, true, -1, 10);
			} else {
				this.paintSoftKeys(g, true, 8, 10);
			}
			break;
		case 7:
			this.target.refreshCommands(true);
			this.target.refreshCommands(false);
			if (this.mapIndex >= this.mapCount) {
				this.paintSoftKeys(g, true, -1, 10);
			} else {
				this.paintSoftKeys(g, true, 8, 10);
			}
			break;
		case 16:
			this.target.refreshCommands(true);
			this.target.refreshCommands(false);
			if (this.popupMessage != null) return;
			// The buy label shows only while the upgrade is not owned. While a popup is pending,
			// the method returns before any label is drawn.
			if (!this.canAfford) {
				this.paintSoftKeys(g, true, 76, 10);
			} else {
				this.paintSoftKeys(g, true, -1, 10);
			}
			break;
		case 12:
			this.paintSoftKeys(g, true, 49, 10);
			break;
		case 13:
			this.paintSoftKeys(g, true, 46, 10);
			break;
		case 14:
		case 18:
		case 30:
			this.paintSoftKeys(g, true, 55, -1);
			break;
		case 15:
		case 20:
		case 21:
		case 22:
		case 23:
		case 26:
		case 28:
			this.paintSoftKeys(g, true, -1, 10);
			break;
		case 29:
			this.paintSoftKeys(g, true, 55, 10);
			break;
		default:
			this.paintSoftKeys(g, true, 8, 10);
		}
	}

	/**
	 * Draws the menu labels starting at startY, lineGap apart, with a rounded highlight behind the
	 * selected one. For startY 38 and selectedIndex 1, the box top is 2 + 38 - 2 + 10 = 48, the
	 * same y as the label.
	 */
	private void paintItems(Graphics g, int startY) {
		SmallFontRenderer fontRenderer = new SmallFontRenderer(g);
		if (this.stateLabels == null) return;
		// States 25, 27, 29 and 30 list their lines without a selection highlight.
		if (this.state != 25 && this.state != 27 && this.state != 29 && this.state != 30) {
			g.setColor(0);
			g.fillRoundRect(
					(this.getScreenWidth() - this.menuBoxWidth) / 2,
					this.menuBoxOffset + startY - 2 + this.selectedIndex * lineGap,
					this.menuBoxWidth, this.menuBoxHeight, 3, 3);
			g.setColor(15451397);
		}
		for (int i = 0; i < this.stateLabels.length; i++) {
			// Settings labels are left-aligned to leave room for the checkbox that paint draws at
			// the right.
			if (this.state == 24) {
				fontRenderer.drawString(this.stateLabels[i],
						this.sideMargin + 10, startY + i * lineGap, 20);
			} else {
				fontRenderer.drawString(this.stateLabels[i],
						this.getScreenWidth() >> 1, startY + i * lineGap, 17);
			}
		}
	}

	// ====================== LOGIC TICK ======================

	private void tick() {
		// Runs on the Timer's own thread every 100 ms. It advances timed states, swallows any
		// exception, then repaints and services repaints so the frame is drawn before the next
		// tick.
		try {
			this.frameCounter++;
			switch (this.state) {
			default: break;
			case 0:
				// Splash chain: state 1 to 0 to 2 to 3, each after 30 ticks (3 s). The last step
				// collapses the panel so that state 3 opens it again.
				if (this.frameCounter >= 30) this.setState((byte) 2);
				break;
			case 1:
				if (this.frameCounter >= 30) this.setState((byte) 0);
				break;
			case 2:
				if (this.frameCounter >= 30) {
					this.panelHeightCurrent = 0;
					this.setState((byte) 3);
				}
				break;
			case 3:
				// The panel grows 20 pixels per tick and is clamped: 20, 40, 60, 80, 100, then
				// 110, so it is full after six ticks.
				if (this.panelHeightCurrent < panelHeight) {
					if ((this.panelHeightCurrent += 20) > panelHeight)
						this.panelHeightCurrent = panelHeight;
				}
				if (this.slideOffset < this.slideTarget) {
					if ((this.slideOffset += 3) > this.slideTarget)
						this.slideOffset = this.slideTarget;
				}
				break;
			case 16:
				if (this.popupMessage != null && this.frameCounter == 15) {
					this.popupMessage = null;
				}
				break;
			case 6:
			case 17:
				// Phase 1 ends once the board animation reaches frame 4 moving one way or frame 12
				// moving the other.
				if (this.animPhase < 2) {
					this.board.animate();
					if (this.animPhase == 1) {
						if (this.animDirection == -1 && this.board.getFrame() == 4) {
							this.animPhase = 2;
						} else if (this.animDirection == 1 && this.board.getFrame() == 12) {
							this.animPhase = 2;
						}
					}
				} else if (this.animPhase == 2) {
					// Slides out 4 pixels per tick until the offset reaches 48 in the direction of
					// travel (12 ticks). The board is then set up for the new level and placed 44
					// pixels on the opposite side, and phase 3 brings it back to 0 in 11 ticks.
					if ((this.animOffset += this.animDirection * 4) == this.animDirection * 48) {
						this.board.setup(this.levelIndex,
								this.getScreenWidth() >> 1,
								this.getScreenHeight() >> 1,
								this.session.getLevelSetup(this.levelIndex),
								(byte) 0, false, 0, false);
						this.animPhase = 3;
						this.animOffset = (byte)(this.animDirection * -44);
					}
				} else if (this.animPhase == 3) {
					if ((this.animOffset += this.animDirection * 4) == 0) {
						this.animPhase = 0;
					}
				}
				break;
			}
		} catch (Exception e) {
			// swallow
		}
		this.repaintNow();
		this.serviceRepaintsNow();
	}

	/**
	 * Starts after a 100 ms delay and repeats every 100 ms. A new Timer is created each time,
	 * because a cancelled Timer cannot be rescheduled.
	 */
	private void startTimer() {
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			public final void run() {
				GameScreen.this.tick();
			}
		}, 100L, 100L);
	}

	/**
	 * Safe to call repeatedly; the null check makes a second call a no-op.
	 */
	private void stopTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Switches screens. Commands are refreshed only on a real change; the entry steps for the new
	 * state set the status line and load data; and labels, frameCounter and selectedIndex are
	 * reset before state is written last. The entry steps therefore still see the previous state.
	 */
	private void setState(byte newState) {
		if (newState != this.state) {
			this.target.refreshCommands(true);
			this.target.refreshCommands(false);
		}
		switch (newState) {
		default: break;
		case 3:
			this.statusMessage = null;
			break;
		case 4:
			this.statusMessage = AppUtil.getString(30);
			break;
		case 5:
			this.mapCount = this.session.getUnlockedMapCount();
			this.statusMessage = AppUtil.getString(31);
			break;
		case 6:
		case 17:
			this.statusMessage = AppUtil.getString(27);
			this.animOffset = 0;
			this.animPhase = 0;
			// The board is set up with level 0 only when state 6 is entered from state 5. Coming
			// back from state 7 keeps the level already shown.
			if (newState == 6 && this.state == 5) {
				this.levelIndex = 0;
				this.board.setup(this.levelIndex,
						this.getScreenWidth() >> 1, this.getScreenHeight() >> 1,
						this.session.getLevelSetup(this.levelIndex),
						(byte) 0, false, 0, true);
			}
			break;
		case 7:
			// Every entry to state 7 starts from map 0, variant 0.
			this.subIndex = this.mapIndex = 0;
			Runtime.getRuntime().gc();
			AppUtil.loadImage("/map" + this.mapIndex + "_" + this.subIndex + ".png");
			this.statusMessage = AppUtil.getString(32);
			break;
		case 8:
			this.statusMessage = AppUtil.getString(28);
			break;
		case 9:
			this.statusMessage = AppUtil.getString(29);
			break;
		case 10:
			this.statusMessage = AppUtil.getString(47);
			// The session is reloaded and refreshed each time this menu opens, so counts such as
			// the save count in its label are current.
			this.session.loadData();
			this.session.refresh();
			break;
		case 11:
			this.statusMessage = AppUtil.getString(15);
			// The board shows the level the session has selected, which state 17 sets on
			// confirmation.
			this.levelIndex = this.session.getSelectedLevel();
			this.board.setup(this.levelIndex,
					this.getScreenWidth() >> 1, this.getScreenHeight() >> 1,
					this.session.getLevelSetup(this.levelIndex),
					(byte) 0, false, 0, true);
			break;
		case 12:
			this.statusMessage = AppUtil.getString(48);
			break;
		case 13:
			this.statusMessage = AppUtil.getString(53);
			this.mapIndex = this.session.getSavedMap();
			this.subIndex = this.session.getSavedMapVariant();
			Runtime.getRuntime().gc();
			AppUtil.loadImage("/map" + this.mapIndex + "_" + this.subIndex + ".png");
			// Compact mode is restored by comparing the mode name of the saved variant with string
			// 12, the same item that sets it in state 5.
			this.compactMode = AppUtil.getString(12)
					.equals(AppUtil.getModeName(this.subIndex));
			break;
		case 14:
			this.session.prepareResult(this.targetIndex, this.returnToResult);
			this.statusMessage = AppUtil.getString(48);
			break;
		case 15:
			this.statusMessage = AppUtil.getString(17);
			break;
		case 16:
			this.statusMessage = AppUtil.getString(41);
			this.canAfford = this.session.isUpgradeOwned(this.board.getId(), this.selectedIndex);
			this.wrappedText = this.session.getUpgradeDescription(this.board.getId(), this.selectedIndex);
			break;
		case 18:
			this.statusMessage = AppUtil.getString(18);
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 28:
			// Falls through into case 19 to share the status-line choice: 28 uses string 110, 21
			// uses 92, and the others use 5.
			this.loadListItems(newState);
		case 19:
			if (newState == 28) {
				this.statusMessage = AppUtil.getString(110);
			} else if (newState == 21) {
				this.statusMessage = AppUtil.getString(92);
			} else {
				this.statusMessage = AppUtil.getString(5);
			}
			break;
		case 24:
			this.statusMessage = AppUtil.getString(4);
			break;
		case 26:
			this.statusMessage = AppUtil.getString(3);
			// The rows start on map 0, matching the reset of selectedIndex to 0 below.
			this.keyMappingRows = new String[3][];
			for (int i = 0; i < this.keyMappingRows.length; i++) {
				this.keyMappingRows[i] = this.midlet.getRecord(0, i);
			}
			break;
		case 29:
			this.statusMessage = AppUtil.getString(9);
			this.loadListItems(newState);
			break;
		case 30:
			this.statusMessage = AppUtil.getString(18);
		}
		// Returns null for states without a menu; paintItems and moveUp/moveDown check for that.
		this.stateLabels = this.getMenuItems(newState);
		this.frameCounter = 0;
		this.selectedIndex = 0;
		this.state = newState;
	}

	/**
	 * Builds the labels for a state from localized strings. Each call creates a new array, and
	 * handleKey compares selections against these same strings.
	 */
	private String[] getMenuItems(int stateId) {
		switch (stateId) {
		case 3:
			// With hasContinue, the list has six items led by string 1; without it, five.
			if (this.hasContinue) {
				return new String[] {
						AppUtil.getString(1), AppUtil.getString(2),
						AppUtil.getString(3), AppUtil.getString(4),
						AppUtil.getString(5), AppUtil.getString(110)
				};
			}
			return new String[] {
					AppUtil.getString(2), AppUtil.getString(3),
					AppUtil.getString(4), AppUtil.getString(5),
					AppUtil.getString(110)
			};
		case 4:
			return new String[] { AppUtil.getString(6), AppUtil.getString(7) };
		case 5:
			return new String[] { AppUtil.getString(11), AppUtil.getString(12), AppUtil.getString(5) };
		case 7:
			if (this.compactMode) return new String[] { AppUtil.getString(57) };
			return new String[] { AppUtil.getString(35), AppUtil.getString(36) };
		case 9:
			return new String[] { AppUtil.getString(13), AppUtil.getString(14) };
		case 10: {
			// The count is read from the session when the menu is built, so it reflects the data
			// loaded in setState(10).
			Object[] args = new Object[] {
					AppUtil.getString(16),
					Integer.toString(this.session.getSaveCount())
			};
			return new String[] {
					AppUtil.getString(15),
					AppUtil.formatMessage("{0} ({1})", args),
					AppUtil.getString(17),
					AppUtil.getString(5)
			};
		}
		case 11:
			return new String[] { AppUtil.getString(41), AppUtil.getString(27) };
		case 19:
			return new String[] { AppUtil.getString(91), AppUtil.getString(92) };
		case 24:
			return new String[] { AppUtil.getString(85), AppUtil.getString(87), AppUtil.getString(99) };
		case 25:
			return new String[] { AppUtil.getString(88), AppUtil.getString(89), AppUtil.getString(90) };
		case 27:
			return new String[] { AppUtil.getString(96), AppUtil.getString(97), AppUtil.getString(98) };
		case 30:
			return new String[] { AppUtil.getString(108), AppUtil.getString(109) };
		case 31:
			return new String[] {
					AppUtil.localizedLabels[0][0],
					AppUtil.localizedLabels[1][0],
					AppUtil.localizedLabels[2][0],
					AppUtil.localizedLabels[3][0],
					AppUtil.localizedLabels[4][0]
			};
		default:
			return null;
		}
	}

	/**
	 * Moves the cursor up with wraparound, from 0 to the last label. In state 7 the cursor also
	 * picks the variant and loads its image, except for variant 2.
	 */
	private void moveUp() {
		if (this.stateLabels != null) {
			if (--this.selectedIndex < 0) {
				this.selectedIndex = (byte)(this.stateLabels.length - 1);
			}
		}
		if (this.state == 7) {
			this.subIndex = this.selectedIndex;
			Runtime.getRuntime().gc();
			if (this.subIndex != 2) {
				AppUtil.loadImage("/map" + this.mapIndex + "_" + this.subIndex + ".png");
			}
		}
	}

	/**
	 * Moves the cursor down with wraparound, from the last label back to 0. In state 7 the cursor
	 * also picks the variant, as in moveUp.
	 */
	private void moveDown() {
		if (this.stateLabels != null) {
			if (++this.selectedIndex >= this.stateLabels.length) {
				this.selectedIndex = 0;
			}
		}
		if (this.state == 7) {
			this.subIndex = this.selectedIndex;
			Runtime.getRuntime().gc();
			if (this.subIndex != 2) {
				AppUtil.loadImage("/map" + this.mapIndex + "_" + this.subIndex + ".png");
			}
		}
	}

	/**
	 * Same sequence as the constructor: create the session from the saved progress, load its data,
	 * then refresh it.
	 */
	private void createSession() {
		this.session = new GameSession(this.midlet, this, this.midlet.getSavedProgress());
		this.session.loadData();
		this.session.refresh();
	}

	/**
	 * Fills listStrings for a text screen. Most tables are split into words and rewrapped, while
	 * table 3 for state 21 is used line by line as loaded. State 23 takes the default branch.
	 */
	private void loadListItems(int stateId) {
		switch (stateId) {
		case 20:
			this.listStrings = this.wrapText(
					AppUtil.splitWords(AppUtil.loadTextTable(2, this.midlet.getLanguage())[0]));
			break;
		case 21:
			this.listStrings = AppUtil.loadTextTable(3, this.midlet.getLanguage());
			break;
		case 22:
			this.listStrings = this.wrapText(
					AppUtil.splitWords(AppUtil.loadTextTable(0, this.midlet.getLanguage())[0]));
			break;
		case 28: {
			String[] table = AppUtil.loadTextTable(6, 0);
			String[] words = AppUtil.splitWords(table[0]);
			// The third word of table 6 is replaced by the midlet's version text before wrapping.
			// This table is always read for language 0.
			words[2] = this.midlet.getVersionText();
			this.listStrings = this.wrapText(words);
			Runtime.getRuntime().gc();
			break;
		}
		case 29:
			this.listStrings = this.wrapText(
					AppUtil.splitWords(AppUtil.getString(107)));
			break;
		default:
			this.listStrings = this.wrapText(
					AppUtil.splitWords(AppUtil.loadTextTable(1, this.midlet.getLanguage())[0]));
		}
	}

	/**
	 * Greedy word wrap to 90 pixels (panelWidth - 26). At least one word is required, because
	 * words[0] seeds the first line. A line of width 80 whose next word would bring it to 100 is
	 * closed, and that word starts the next line.
	 */
	private String[] wrapText(String[] words) {
		Vector wrappedLines = new Vector(50, 50);
		int maxWidth = panelWidth - 26;
		String currentLine = new String(words[0]);
		for (int i = 1; i < words.length; i++) {
			// The token is a backslash followed by n, not a newline character, and it forces a
			// break. Because the next line then starts empty, the append branch skips the leading
			// space.
			if (words[i].equals("\\n")) {
				wrappedLines.addElement(currentLine);
				currentLine = new String("");
			} else if (this.smallFont.measureWidth(
					AppUtil.plainFont, currentLine + " " + words[i]) > maxWidth) {
				wrappedLines.addElement(currentLine);
				currentLine = new String(words[i]);
			} else {
				if (currentLine.length() > 0) currentLine = currentLine + " ";
				currentLine = currentLine + words[i];
			}
		}
		wrappedLines.addElement(currentLine);
		String[] result = new String[wrappedLines.size()];
		wrappedLines.copyInto(result);
		return result;
	}
}
