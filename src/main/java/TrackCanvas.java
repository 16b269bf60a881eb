/*
 * Runs one race on a full-screen Nokia canvas: it loads a track's tiles, minimap, checkpoints and
 * cars, then a background thread calls update() and repaints about every 20 ms. Callers must call
 * configure() before load(), because load() reads those settings to pick resource records and
 * place the cars. showNotify() starts the loop and hideNotify() stops it and pauses the race. The
 * state field moves from loading to a countdown, then to running and results, with pause, config
 * and help panels drawn on top and driven by the soft keys. update(), paint() and the key handlers
 * all share the camera, timers, cars and state fields, and saveState()/loadState() write and read
 * them in one fixed order.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is both the screen and the Runnable of the game thread. Paint callbacks, key callbacks
 * and the update loop all read and write the same fields, and no shown code synchronizes them.
 */
public final class TrackCanvas extends FullCanvas implements Runnable {

	/**
	 * Время старта.
	 */
	private static final byte RACE_START_TIME = 15;
	/**
	 * Время окончания гонки.
	 */
	private static final byte RACE_END_TIME = 20;
	/**
	 * Пауза между кадрами.
	 */
	private static final byte DELAY = 20;
	/**
	 * Размер тайла.
	 */
	private static final byte TILE_SIZE = 16;
	/**
	 * Количество эффектов дождя.
	 */
	private static final byte RAIN_FXS_COUNT = 25;
	/**
	 * Время жизни эффекта дождя.
	 */
	private static final byte RAIN_FXS_LIFE = 15;

	/**
	 * Покрытие: поворот (стрелка без отражения).
	 */
	private static final byte TURN_UP = 1;
	/**
	 * Покрытие: поворот (отражённая стрелка).
	 */
	private static final byte TURN_JUMP = 2;
	/**
	 * Покрытие: финишная линия.
	 */
	private static final byte TURN_FINISH = 4;

	/**
	 * Загрузка.
	 */
	private static final byte STATE_LOADING = 0;
	/**
	 * Обратный отсчёт перед стартом.
	 */
	private static final byte STATE_READY = 1;
	/**
	 * Гонка.
	 */
	private static final byte STATE_RUNNING = 2;
	/**
	 * Просмотр статистики.
	 */
	private static final byte STATE_RESULTS = 3;
	/**
	 * Пауза.
	 */
	private static final byte STATE_PAUSE = 4;
	/**
	 * Параметры.
	 */
	private static final byte STATE_CONFIG = 5;
	/**
	 * Справка.
	 */
	private static final byte STATE_HELP = 6;

	/**
	 * Предыдущее состояние.
	 */
	private byte previousState;
	/**
	 * Текущее состояние.
	 */
	private byte state;

	/**
	 * MIDLET.
	 */
	private GameMidlet midlet;

	/**
	 * Игровой поток.
	 */
	private Thread gameThread;

	/**
	 * Видимый.
	 */
	private boolean visible;
	/**
	 * Местоположение на дорожке по X (в пикселях).
	 */
	private int cameraX, cameraY;
	/**
	 * Ширина дороки в тайлах.
	 */
	private int trackWidth;
	/** 
	 * Высота дороки в тайлах.
	 */
	private int trackHeight;

	/**
	 * Таймер гонки.
	 */
	private int raceTime;

	/**
	 * Прогресс загрузки в %.
	 */
	private byte loadProgress;
	/**
	 * Стартовая позиция X.
	 */
	private int startX;
	/**
	 * Стартовая позиция Y.
	 */
	private int startY;
	/**
	 * Параметр настройки машин.
	 */
	private int seed;

	/**
	 * Таймер сообщений.
	 */
	private byte messageTimer;

	/**
	 * Уровень сложности.
	 */
	private byte difficulty;
	/**
	 * Мокрая дорога (дождь).
	 */
	private boolean wet;
	/**
	 * Противники в хард моде.
	 */
	private boolean hardMode;
	/**
	 * Режим Survival.
	 */
	private boolean survival;
	/**
	 * Результат проверки рекорда.
	 */
	private boolean finished;

	/**
	 * Игровое поле.
	 */
	private byte[] tiles;
	/**
	 * Участники.
	 */
	private Car[] opponents;
	/**
	 * Игрок.
	 */
	private Car player;
	/**
	 * Последнее игровое действие клавиши.
	 */
	public int lastKey;
	/**
	 * Чекпоинты.
	 */
	private short[][] checkpoints;
	/**
	 * Тип покрытия под игроком.
	 */
	private byte turnFlags;
	/**
	 * Тип покрытия под соперником.
	 */
	private byte turnState;
	/**
	 * Место игрока в режиме Survival.
	 */
	private byte finishedCount;
	/**
	 * Направление стрелки поворота.
	 */
	private byte turnDirection;

	/**
	 * Тайлы.
	 */
	private Image[][] tileImages;
	/**
	 * Вспомогательный класс DirectGRAPHICS.
	 */
	private DirectGraphics directGraphics;
	/**
	 * Текст сообщения.
	 */
	private String message;
	/**
	 * Мир + уровень.
	 */
	private byte worldIndex, levelIndex;
	/**
	 * Количество оппонентов.
	 */
	private byte opponentCount;
	/**
	 * Тип машины игрока.
	 */
	private byte carType;
	/**
	 * Тип машины соперников.
	 */
	private byte carColor;
	/**
	 * Количество тайлов на экране.
	 */
	private byte viewRows, viewColumns;
	/**
	 * Количество тайлов на один шаг прогресса загрузки.
	 */
	private int loadChunk;
	/**
	 * Карта изображения.
	 */
	private Image mapImage;
	/**
	 * HUD изображение.
	 */
	private Image hudImage;
	/**
	 * Стрелка изображения.
	 */
	private Image turnImage;
	/**
	 * Шрифт изображения.
	 */
	private Image fontImage;
	/**
	 * nos изображения.
	 */
	private Image nosImage;
	/**
	 * Курсор.
	 */
	private byte cursor;
	/**
	 * Число кругов до финиша.
	 */
	private byte finishRank;

	/**
	 * Машинки.
	 */
	private Image[] carImages;

	/**
	 * Инструкция.
	 */
	private String[] helpLines;

	/**
	 * Положения капель дождя.
	 */
	private short[][] particlePositions;
	/**
	 * Состояние.
	 */
	private byte[] particleStates;
	/**
	 * Ширина маппинга.
	 */
	private short mapViewWidth;
	/**
	 * Высота маппинга.
	 */
	private short mapViewHeight;
	/**
	 * Данные маппинга.
	 */
	private short[] mapData;

	/**
	 * Стартовые смещения трасс (в тайлах).
	 */
	private final short[] trackOffsets = {3, 121, 3, 4, 4, 4, 44, 63, 3};
	/**
	 * Смещения символов изображения.
	 */
	private final byte[] glyphOffsets = {0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 81, 89};

	/**
	 * Высота надписи.
	 */
	private byte lineHeight = 12;
	/**
	 * Общая ширина меню.
	 */
	private short menuWidth = 94;
	/**
	 * Положение Х-оси.
	 */
	private short panelX = (short) ((getWidth() - 108) / 2);
	/**
	 * Высота панели меню.
	 */
	private short panelHeight = (short) (45 + (lineHeight * 4));
	/**
	 * Позиция камеры в момент падения капли.
	 */
	private int[][] particleTargets;
	/**
	 * Предельная Y-позиция дождя.
	 */
	private short[] particleLimitY;

	/**
	 * TrackCanvas.
	 *
	 * @param midlet GameMidlet
	 */
	public TrackCanvas(GameMidlet midlet) {
		// Only the midlet is stored and the progress starts at zero. Nothing is loaded until
		// load() runs.
		this.midlet = midlet;
		this.state = TrackCanvas.STATE_LOADING;
		this.loadProgress = 0;
	}

	/**
	 * Настройка.
	 *
	 * @param worldIndex byte
	 * @param levelIndex byte
	 * @param carType byte
	 * @param seed int
	 * @param opponentCount byte
	 * @param carColor byte
	 * @param wet boolean
	 * @param hardMode boolean
	 * @param survival boolean
	 * @param difficulty byte
	 */
	public final void configure(byte worldIndex, byte levelIndex, byte carType, int seed, byte opponentCount, byte carColor, boolean wet, boolean hardMode, boolean survival, byte difficulty) {
		// These values are only stored here and are read later by load(), so configure must come
		// first. worldIndex and levelIndex are not checked. They later select file records and
		// index trackOffsets.
		this.wet = wet;
		this.hardMode = hardMode;
		this.difficulty = difficulty;
		this.survival = survival;
		this.worldIndex = worldIndex;
		this.levelIndex = levelIndex;
		this.opponentCount = opponentCount;
		this.carType = carType;
		this.carColor = carColor;
		this.seed = seed;

		// In Survival the player's place starts at 1, and update() adds one for each opponent that
		// crosses y < 100 first. With two opponents ahead, the player ends third.
		if (survival) {
			finishedCount = 1;
		}
	}

	/**
	 * Загрузка ресурсов.
	 */
	public final void load() {
		// The order matters. Base images must exist before loadTrack fills tiles.
		// buildRotatedTiles needs both. releaseUnusedTiles runs after rotation, so a base image
		// that the track uses only in rotated form can be freed once its copies exist.
		// loadProgress rises in loadTileImages and loadTrack, then jumps through the fixed marks
		// 93 to 100.
		this.fontImage = GameMidlet.loadImage("/font.png");
		this.nosImage = GameMidlet.loadImage("/nos.png");

		// создание тайла
		loadTileImages();

		// загрузка треков
		loadTrack(worldIndex, levelIndex);

		// создание повернутых тайлов
		buildRotatedTiles();

		// если дорожка покрыта дождем, эмулировать ее
		if (wet) {
			// The filter is drawn over every tile image that exists at this point, including the
			// rotated variants built just above.
			applyWetFilter();
		}

		// удаление неиспользуемых тайлов
		releaseUnusedTiles();

		// миникарта
		if (!survival) {
			// map background
			this.mapImage = GameMidlet.loadImage("/map_" + worldIndex + ".png");
			this.loadProgress = 93;
			// параметры карты
			this.mapData = GameMidlet.loadShortGrid(this, "/maps.dat", worldIndex * 2 + levelIndex);
			this.loadProgress = 94;
			// One minimap image holds both levels side by side. Level 0 uses its first 33 columns
			// and level 1 is 52 wide. drawHud shifts the image 33 px left for level 1.
			this.mapViewWidth = (short) (levelIndex == 0 ? 33 : 52);
			this.mapViewHeight = (short) this.mapImage.getHeight();
			this.loadProgress = 95;
			// стрелка поворота
			this.turnImage = GameMidlet.loadImage("/rightTurn.png");
			this.loadProgress = 96;
		}

		// hud картинка
		this.hudImage = GameMidlet.loadImage("/hud.png");
		this.loadProgress = 97;

		// стартовая позиция
		computeStartPosition();

		// чекпоинты для режима Survival
		if (survival) {
			// Survival reads no checkpoint file. Entry 0 is a placeholder, and entry 1 is a target
			// just right of the start at y = 100. That is the line where update() ends the race.
			checkpoints = new short[][]{{0, 0}, {(short) (startX + 16), 100}};
		}

		//AI машины
		if (this.opponents == null) {
			// Cars are built only when absent, so cars recreated by loadState keep their restored
			// positions instead of being placed on the grid.
			this.opponents = new Car[this.opponentCount];

			for (int i = 0; i < this.opponents.length; i++) {
				this.opponents[i] = new Car(midlet, this, true, getWidth(), getHeight(), (byte) i);

				// начало позиции
				if (survival) {
					// The Survival grid is one row: opponent i stands 24 px further right, and
					// every car is at startY+64. For example, with startX 50, opponent 2 is at x =
					// 50+16+48 = 114.
					this.opponents[i].init(carColor, startX + 16 + i * 24, startY + 64, Car.lookupCode(seed), (byte) i, true, false);
				} else {
					// The normal grid uses two staggered columns. Even i is at startX+24 and odd i
					// at startX+56, and each car is 48 px lower than the last. For example,
					// opponent 3 is at (startX+56, startY+208).
					this.opponents[i].init(carColor, startX + 24 + i % 2 * 32, startY + i * 48 + 64, Car.lookupCode(seed), (byte) i, false, false);
				}

				// запуск нос
				this.opponents[i].setWantsBoost(true);

				// цель
				if (checkpoints != null) {
					this.opponents[i].setTarget(checkpoints[1]);
				}
			}
		}
		this.loadProgress = 99;
		// создание машины игрока
		if (this.player == null) {
			this.player = new Car(midlet, this, false, getWidth(), getHeight(), (byte) -1);
			// начальная позиция
			if (survival) {
				// The player takes the next free grid slot after all the opponents, using the same
				// formulas with index opponents.length.
				this.player.init(carType, startX + 16 + this.opponents.length * 24, startY + 64, seed, (byte) (this.opponents.length + 1), true, false);

			} else {
				this.player.init(carType, startX + 24 + this.opponents.length % 2 * 32, startY + this.opponents.length * 48 + 64, seed, (byte) (this.opponents.length + 1), false, false);

			}

			// цель
			if (checkpoints != null) {
				this.player.setTarget(checkpoints[1]);
			}
		}

		// композитные изображения машин
		midlet.initCrcTable();

		// Two composite images are built when there is one opponent or for world 2 level 1, and
		// three otherwise. getCarImage shares these slots among all opponents.
		if ((opponentCount == 1) || ((worldIndex == 2) && (levelIndex == 1))) {
			this.carImages = new Image[2];
		} else {
			this.carImages = new Image[3];
		}

		// Slot 0 holds the player's image, and slots 1 and 2 come from opponents 0 and 1.
		for (int i = 0; i < carImages.length; i++) {
			if (i == 0) {
				carImages[i] = this.player.buildImage();
			} else {
				carImages[i] = this.opponents[i - 1].buildImage();
			}
		}

		midlet.releaseCrcTable();
		Runtime.getRuntime().gc();


		// параметры частиц дождя
		if (wet) {
			this.particlePositions = new short[RAIN_FXS_COUNT][2];
			this.particleTargets = new int[RAIN_FXS_COUNT][2];
			this.particleLimitY = new short[RAIN_FXS_COUNT];
			this.particleStates = new byte[RAIN_FXS_COUNT];

			// Each drop starts above the screen at a random height, so the rain comes in staggered
			// instead of in one row.
			for (int i = 0; i < particlePositions.length; i++) {
				resetParticle(i);
			}
		}
		this.loadProgress = 100;
		// задать положение игрока
		this.cameraX = this.player.getX() - (getWidth() >> 1);
		this.cameraY = this.player.getY() - (getHeight() >> 1);
		// STATE_READY with raceTime 0 starts the countdown. update() switches to running when
		// raceTime reaches RACE_START_TIME (15 ticks).
		this.state = TrackCanvas.STATE_READY;
		// This is the lap count that ends a normal race: update() shows results once
		// player.getLaps() reaches 2.
		this.finishRank = (byte) 2;
		this.raceTime = 0;
	}

	/**
	 * Получаем изображение машинки 
	 *
	 * @param	n	индекс машинки (-1 — игрок).
	 * @return Image
	 */
	public final Image getCarImage(int n) {
		// With three images, opponent n uses slot n%2+1, so opponents 0, 2 and 4 share slot 1 and
		// opponents 1 and 3 share slot 2. With two images every opponent uses slot 1.
		if (n == -1) {
			return this.carImages[0];
		} else if (this.carImages.length == 2) {
			return this.carImages[1];
		} else {
			return this.carImages[n % 2 + 1];
		}
	}

	/**
	 * Выгрузка ресурсов.
	 */
	public final void unload() {
		// visible is cleared first so paint and keyPressed return at once. stopThread only clears
		// gameThread, so run() leaves its loop after its current update and sleep.
		this.visible = false;
		stopThread();
		serviceRepaints();
		this.midlet = null;
		this.gameThread = null;
		this.particlePositions = null;
		this.particleTargets = null;
		this.particleLimitY = null;
		this.particleStates = null;
		this.tiles = null;
		this.tileImages = null;
		this.mapImage = null;
		this.directGraphics = null;
		this.message = null;
		this.checkpoints = null;
		this.mapImage = null;
		this.turnImage = null;
		this.mapData = null;
		this.hudImage = null;
		this.fontImage = null;
		this.nosImage = null;
		this.carImages = null;
		this.helpLines = null;

		// Each car gets release() before its reference is dropped.
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}

		if (this.opponents != null) {
			for (int i = 0; i < this.opponents.length; i++) {
				this.opponents[i].release();
			}
			this.opponents = null;
		}

		Runtime.getRuntime().gc();
	}

	/**
	 * Возвращаем nos-изображение.
	 *
	 * @return nos-изображение
	 */
	public final Image getNosImage() {
		return nosImage;
	}

	/**
	 * Запуск.
	 */
	public final void run() {
		// The loop ends once stopThread clears gameThread or startThread replaces it. It notices
		// this after the current update and sleep.
		while (gameThread == Thread.currentThread()) {
			update();
			try {
				// The fixed 20 ms sleep plus the update time sets the tick. raceTime, messageTimer
				// and the rain life all count ticks, not real time.
				Thread.sleep(DELAY);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Восстановление состояний.
	 */
	public final void restoreState() {
		// The state is set back to previousState. That value comes from pause(), or from
		// loadState, which reads the saved state into previousState instead of state.
		this.state = previousState;
	}

	/**
	 * Получаем текущий тип покрытия трассы в заданной точке.
	 *
	 * @param x x-координаты точки
	 * @param y y-координаты точки
	 * @param shouldUpdate boolean обновлять направление стрелки
	 * @return int тип покрытия трассы
	 */
	public final byte getSurfaceType(int x, int y, boolean shouldUpdate) {
		// World pixels are scaled to minimap cells through a percentage. For example, with
		// trackWidth 20 (320 px), x = 160 and mapViewWidth 33: 160*100/320 = 50, then 50*33/100 =
		// 16, which is column 16. Integer division truncates at each step.
		int type = 0;

		// проверка маппинга
		if (mapData == null) {
			return 0;
		}

		// An index out of range of mapData is caught, and the point then reads as type 0.
		try {
			int mX = x * 100 / (trackWidth * TILE_SIZE) * mapViewWidth / 100;
			int mY = y * 100 / (trackHeight * TILE_SIZE) * mapViewHeight / 100;
			// Each cell packs three 4-bit fields: bits 8-11 for the plain arrow, bits 4-7 for the
			// mirrored arrow and bits 0-3 for the finish. A cell matches a type only when its own
			// field is non-zero and the other two are zero. Bits above 11 are ignored.
			int mTurn = mapData[mY * mapViewWidth + mX];

			if (((mTurn & 0x0F00) > 0) && ((mTurn & 0xFF) == 0)) {
				type = TURN_UP;
				if (shouldUpdate) {
					// The direction is stored inverted. A field value of 14 gives turnDirection 1,
					// 13 gives 2 and 12 gives 3. getArrowAngle maps 1 to 3 to rotations and treats
					// any other value as none.
					turnDirection = (byte) (15 - ((mTurn & 0x0F00) >> 8));
				}
			} else if (((mTurn & 0x00F0) > 0) && ((mTurn & 0x0F0F) == 0)) {
				type = TURN_JUMP;
				if (shouldUpdate) {
					turnDirection = (byte) (15 - ((mTurn & 0x00F0) >> 4));
				}
			} else if (((mTurn & 0x000F) > 0) && ((mTurn & 0x0FF0) == 0)) {
				type = TURN_FINISH;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}

		return (byte) type;
	}

	/**
	 * Получаем текущий тип покрытия трассы до точки (x, y).
	 *
	 * @param x x-координаты точки
	 * @param y y-coordinate of point
	 * @param shouldUpdate boolean
	 * @return byte
	 */
	public final byte getSurfaceTypeNear(int x, int y, boolean shouldUpdate) {
		// Only player queries (shouldUpdate true) also probe the four neighbours one tile away,
		// stopping at the first non-zero result, so markers are found up to 16 px early. Opponent
		// queries test only their own point.
		byte t = getSurfaceType(x, y, shouldUpdate);

		if (shouldUpdate) {
			if (t == 0) {
				t = getSurfaceType(x + TILE_SIZE, y, shouldUpdate);
			}
			if (t == 0) {
				t = getSurfaceType(x - TILE_SIZE, y, shouldUpdate);
			}
			if (t == 0) {
				t = getSurfaceType(x, y + TILE_SIZE, shouldUpdate);
			}
			if (t == 0) {
				t = getSurfaceType(x, y - TILE_SIZE, shouldUpdate);
			}
		}

		return t;
	}

	/**
	 * Отображение сообщений.
	 *
	 * @param value текст сообщения
	 */
	public final void showMessage(String value) {
		// Resetting the timer restarts the display time. update() clears the message after 16
		// ticks unless it is shown again.
		this.message = value;
		this.messageTimer = 0;
	}

	/**
	 * Получить тип тайла по координатам.
	 *
	 * @param mx int
	 * @param my int
	 * @return byte Тип тайла
	 */
	public final byte getTile(int mx, int my) {
		// Tiles are stored row by row, so the index is my*trackWidth+mx. Cells outside the track
		// return 0, which drawTiles replaces with tile 32.
		if ((mx >= 0) && (my >= 0) && (mx < trackWidth) && (my < trackHeight)) {
			return this.tiles[my * trackWidth + mx];
		}

		return (byte) 0;
	}

	/**
	 * Получим type тайла по его положению в массиве.
	 *
	 * @param i int Координаты тайла в массиве
	 * @return byte Тип тайла
	 */
	public final byte getTileAt(int i) {
		if ((i >= 0) && (i < this.tiles.length)) {
			return (byte) this.tiles[i];
		}

		return (byte) 0;
	}

	/**
	 * Определяем, это ли трасса обработана дождем.
	 * @return boolean
	 */
	public final boolean isWet() {
		return wet;
	}

	public final void showNotify() {
		super.showNotify();
		// A new loop thread starts each time the canvas is shown. An older thread exits because
		// gameThread no longer refers to it.
		startThread();
		this.visible = true;
	}

	public final void hideNotify() {
		super.hideNotify();
		stopThread();
		this.visible = false;

		// The loading state is left out, so hiding the canvas while load() runs does not switch to
		// pause.
		if (this.state != STATE_LOADING) {
			pause();
		}
	}

	/**
	 * Назначаем паузы.
	 */
	public final void pause() {
		// Only loading, ready, running and results are saved as previousState. Pausing again from
		// pause, config or help keeps the saved race state, so resuming still returns to the race.
		if (this.state < STATE_PAUSE) {
			this.previousState = this.state;
			this.state = STATE_PAUSE;
			this.cursor = 0;
		}
	}

	/**
	 * Получаем ширину дорожки.
	 *
	 * @return int
	 */
	public final int getTrackWidth() {
		return trackWidth;
	}

	/**
	 * Определяем, это ли трасса в сложном режиме.
	 * @return boolean
	 */
	public final boolean isHardMode() {
		return hardMode;
	}

	/**
	 * Получить позицию мира.
	 *
	 * @return byte
	 */
	public final byte getWorldIndex() {
		return worldIndex;
	}

	/**
	 * Сохранение состояния.
	 *
	 * @return byte[]
	 */
	public final byte[] saveState() {
		// The record is written in a fixed order that loadState reads back field by field, so any
		// change must be made in both. Tiles, checkpoints and images are not written. load()
		// rebuilds them from worldIndex and levelIndex. On any exception the method returns null.
		byte[] data = null;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);

			dos.writeInt(cameraX);
			dos.writeInt(cameraY);
			dos.writeInt(raceTime);
			dos.writeInt(seed);
			dos.writeInt(lastKey);
			// While paused, the state from before the pause is written, so a restore resumes play
			// instead of opening the menu.
			if (this.state < STATE_PAUSE) {
				dos.writeByte(this.state);
			} else {
				dos.writeByte(this.previousState);
			}
			dos.writeByte(turnFlags);
			dos.writeByte(turnState);
			dos.writeByte(difficulty);
			dos.writeByte(messageTimer);
			dos.writeByte(turnDirection);
			dos.writeByte(this.cursor);
			dos.writeByte(worldIndex);
			dos.writeByte(levelIndex);
			dos.writeByte(opponentCount);
			dos.writeByte(carType);
			dos.writeByte(carColor);
			dos.writeBoolean(wet);
			dos.writeBoolean(hardMode);
			dos.writeBoolean(survival);

			// The car records follow the header: the player first, then the opponents in index
			// order. On reading, their count comes from the stored opponentCount.
			this.player.writeState(dos);

			for (int i = 0; i < this.opponents.length; i++) {
				this.opponents[i].writeState(dos);
			}

			data = out.toByteArray();
			out.close();
		} catch (Exception e) {
		}

		return data;
	}

	/**
	 * Восстановление состояний.
	 *
	 * @param data byte[]
	 */
	public final void loadState(byte[] data) {
		// The saved state goes into previousState, not state, so nothing changes on screen until
		// restoreState() switches to it. The cars are recreated and filled from the stream, so a
		// later load() keeps them. An exception stops reading and leaves the fields read so far in
		// place.
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(in);

			this.cameraX = dis.readInt();
			this.cameraY = dis.readInt();
			this.raceTime = dis.readInt();
			this.seed = dis.readInt();
			this.lastKey = dis.readInt();
			this.previousState = dis.readByte();
			this.turnFlags = dis.readByte();
			this.turnState = dis.readByte();
			this.difficulty = dis.readByte();
			this.messageTimer = dis.readByte();
			this.turnDirection = dis.readByte();
			this.cursor = dis.readByte();
			this.worldIndex = dis.readByte();
			this.levelIndex = dis.readByte();
			this.opponentCount = dis.readByte();
			this.carType = dis.readByte();
			this.carColor = dis.readByte();
			this.wet = dis.readBoolean();
			this.hardMode = dis.readBoolean();
			this.survival = dis.readBoolean();

			this.player = new Car(midlet, this, false, getWidth(), getHeight(), (byte) -1);
			this.player.readState(dis);
			this.opponents = new Car[opponentCount];
			for (int i = 0; i < this.opponents.length; i++) {
				this.opponents[i] = new Car(midlet, this, true, getWidth(), getHeight(), (byte) i);
				this.opponents[i].readState(dis);
			}

			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * While loading, the screen shows the race details and a progress bar. Otherwise the layers
	 * are drawn back to front: tiles, start line, opponents, player, rain, then the HUD, panels
	 * and message box with the shake offset removed.
	 */
	protected final void paint(Graphics g) {
		try {
			if (!visible) {
				return;
			}
			String scoreFormat = "{0} {1}";

			// A DirectGraphics is taken from each frame's Graphics and passed to drawTiles, to the
			// cars and to the HUD arrow.
			this.directGraphics = DirectUtils.getDirectGraphics(g);

			switch (state) {
				case STATE_LOADING:
					g.setColor(0x2B87);
					g.fillRect(0, 0, getWidth(), getHeight());

					// информация о гонке
					g.setColor(0xEBC505);
					g.setFont(GameMidlet.smallFont);

					g.drawString(GameMidlet.getText(45), getWidth() >> 1, 5, Graphics.HCENTER | Graphics.TOP);
					g.drawString(GameMidlet.getModeName(worldIndex), getWidth() >> 1, 22, Graphics.HCENTER | Graphics.TOP);

					String mess = GameMidlet.getStatusText(levelIndex);
					if (hardMode && mess.equals(GameMidlet.getText(56))) {
						mess = GameMidlet.getText(11);
					}
					g.drawString(mess, getWidth() >> 1, 40, Graphics.HCENTER | Graphics.TOP);

					g.drawString(GameMidlet.formatMessage(scoreFormat, new Object[]{GameMidlet.getText(51), GameMidlet.getText(wet ? 14 : 13)}), getWidth() >> 1, 55, Graphics.HCENTER | Graphics.TOP);
					g.drawString(GameMidlet.formatMessage(scoreFormat, new Object[]{GameMidlet.getText(52), new Byte(opponentCount)}), getWidth() >> 1, 70, Graphics.HCENTER | Graphics.TOP);

					if (survival) {
						g.drawString(GameMidlet.getText(58), getWidth() >> 1, 87, Graphics.HCENTER | Graphics.TOP);
						g.drawString(GameMidlet.getText(59), getWidth() >> 1, 97, Graphics.HCENTER | Graphics.TOP);
					}

					GameMidlet.drawProgressBar(g, getWidth() / 2 - 50, 115, loadProgress, 0);
					break;
				case STATE_READY:
				case STATE_RUNNING:
				case STATE_RESULTS:
				case STATE_PAUSE:
				case STATE_CONFIG:
				case STATE_HELP:

					// тряска экрана
					if (player.isBoosting() && (state == STATE_RUNNING)) {
						shakeScreen(g);
					}

					// сама карта
					drawTiles(g, directGraphics, cameraX, cameraY);

					// начальная линия
					g.setColor(0xFFFFFF);
					// The start line sits 48 px below startY and is 76 px wide (four tiles plus
					// 12). In Survival a second line marks y = 100, where that race ends.
					g.fillRect((startX - cameraX), (startY - cameraY) + 48, (4 * TILE_SIZE) + 12, 2);
					if (survival) {
						g.fillRect((startX - cameraX), 100 - cameraY, (4 * TILE_SIZE) + 12, 2);
					}

					// оппоненты
					for (int i = 0; i < this.opponents.length; i++) {
						this.opponents[i].draw(g, directGraphics, cameraX, cameraY, false, 0, 0);
					}

					// автомобиль водителя
					this.player.draw(g, directGraphics, cameraX, cameraY, false, 0, 0);

					// дождь
					g.setClip(0, 0, getWidth(), getHeight());
					if (wet) {
						g.setColor(0x98E6FF);

						for (byte i = 0; i < particlePositions.length; i++) {
							drawParticle(g, i, cameraX, cameraY);
						}
					}
					// The shake offset is removed here, after the world and the rain, so the HUD
					// below is drawn unshifted.
					resetTranslate(g);

					// меню
					g.setFont(GameMidlet.smallFont);
					g.setColor(0xFFFFFF);

					// разметки  HUD
					drawHud(g, directGraphics);

					// The floating message box is hidden whenever a menu or results panel is open.
					if ((message != null) && (state != STATE_PAUSE) && (state != STATE_CONFIG) && (state != STATE_HELP) && (state != STATE_RESULTS)) {
						g.setColor(0x2B87);
						g.fillRect((getWidth() / 2) - 43, 27, 86, lineHeight + 1);
						g.setColor(0xEBC505);
						g.drawRect((getWidth() / 2) - 43, 27, 86, lineHeight + 1);
						g.drawString(message, getWidth() >> 1, 30, Graphics.HCENTER | Graphics.TOP);
					}
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * lastKey keeps the latest game action. keyReleased sets it to 0, and loadState can restore
	 * it. The two soft keys are handled in every state before the per-state handling.
	 */
	protected final void keyPressed(int code) {
		try {


			int shiftDelta;

			if (!visible) {
				return;
			}

			int key = getGameAction(code);
			lastKey = key;

			// Raw code -6 opens or confirms the selected entry and -7 goes back, whatever
			// getGameAction reports.
			if (code == -6) { // нажатие правой команды
				selectMenuItem();
				return;
			}

			if (code == -7) { // нажатие левой команды
				goBack();
				return;
			}

			switch (state) {
				case STATE_RUNNING:
					// When player.getLapSide() is non-zero, LEFT and RIGHT swap between shiftUp
					// and shiftDown.
					if (key == Canvas.LEFT) {
						if (player.getLapSide() == 0) {
							player.shiftDown(0, true);
						} else {
							player.shiftUp(0, true);
						}
						return;
					} else if (key == Canvas.RIGHT) {
						if (player.getLapSide() == 0) {
							player.shiftUp(0, true);
						} else {
							player.shiftDown(0, true);
						}
						return;
					} else if ((code == '3') && (player.isOffTrack())) {
						if (state == STATE_RUNNING) {
							player.shiftGearUp();
						}
						return;
					} else if ((code == '1') && (player.isOffTrack()) && (player.getGear() > 1)) {
						if (state == STATE_RUNNING) {
							player.shiftGearDown();
						}
						return;
					}
					break;
				case STATE_PAUSE:
					if (key == Canvas.FIRE) {
						selectMenuItem();
						return;
					}

					// UP gives delta 1, which lowers the cursor. The four entries wrap around, so
					// UP from 0 goes to 3 and DOWN from 3 goes to 0.
					if (key == Canvas.UP) {
						shiftDelta = 1;
					} else if (key == Canvas.DOWN) {
						shiftDelta = -1;
					} else {
						return;
					}

					if ((cursor - shiftDelta) < 0) {
						cursor = 3;
					} else if ((cursor - shiftDelta) > 3) {
						cursor = 0;
					} else {
						this.cursor -= shiftDelta;
					}
					break;
				case STATE_CONFIG:
					// The config panel has two rows, and either arrow key toggles the cursor
					// between 0 and 1.
					if (key == Canvas.DOWN || key == Canvas.UP) {
						if ((cursor + 1) > 1) {
							cursor = 0;
						} else {
							cursor++;
						}
					} else if (key == Canvas.FIRE) {
						selectMenuItem();
					}
					break;
				case STATE_HELP:
					// Help shows four lines starting at cursor. The cursor stays below
					// helpLines.length-3, so the last window starts at length-4 and still includes
					// the final line.
					if (key == Canvas.DOWN) {
						if (cursor + 1 < helpLines.length - 3) {
							cursor++;
						}
					} else if (key == Canvas.UP) {
						if (cursor - 1 >= 0) {
							cursor--;
						}
					}
					break;
			}

		} catch (Exception e) {
		}
	}

	protected final void keyReleased(int code) {
		lastKey = 0;
	}

	/**
	 * Сотрясение.
	 *
	 * @param g Graphics
	 */
	private void shakeScreen(Graphics g) {
		g.translate(GameMidlet.randomInt(5), GameMidlet.randomInt(5));
	}

	/**
	 * Перенести на исходную.
	 *
	 * @param g Graphics
	 */
	private void resetTranslate(Graphics g) {
		// Any net translation, such as the shake, is undone by translating back by the current
		// offset.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	/**
	 * Получаем разрыв.
	 *
	 * @param car Car
	 * @return int
	 */
	public final int getGap(Car car){
		// The result is positive when the car has a smaller y than the player.
		return player.getY() - car.getY();
	}

	/**
	 * Получить место игрока.
	 *
	 * @return byte
	 */
	public final byte getPlayerRank() {
		// The player's place is kept in its aiLevel field. Each running tick sets it from
		// computeRank or from finishedCount.
		return player.getAiLevel();
	}

	/**
	 * Получить ранг.
	 *
	 * @param car Car
	 * @return byte
	 */
	public final byte getRankOf(Car car){
		// Places are ranked by y alone: one is added if the player has a smaller y and one for
		// each opponent with a smaller y. For example, a car with the largest y of three cars gets
		// 3. A car compared with itself never adds a place.
		byte rank = 1;

		if (car.getY() > player.getY()) {
			rank = 2;
		}

		for (int i = 0; i < opponentCount; i++) {
			if (car.getY() > this.opponents[i].getY()) {
				rank++;
			}
		}

		return rank;
	}

	/**
	 * Вычисления мест.
	 *
	 * @return byte
	 */
	private byte computeRank() {
		// This counts the opponents ahead of the player. On equal laps, checkpoint index 0 counts
		// as the last stretch of a lap: a player at 0 is not behind anyone on the same lap, and an
		// opponent at 0 is ahead of a player at any higher index. Equal indices are decided by
		// getDist(), and the player is behind when its value is larger. For example, player at 3
		// and opponent at 0 on the same lap puts the opponent ahead.
		byte rank = 1;

		for (int i = 0; i < this.opponents.length; i++) {
			if (player.getLaps() < this.opponents[i].getLaps()) {
				rank++;
			} else if (player.getLaps() == this.opponents[i].getLaps()) {
				if (player.getState() < this.opponents[i].getState()) {
					if (player.getState() != 0) {
						rank++;

					}
				} else if (player.getState() == this.opponents[i].getState()) {
					if (player.getDist() > this.opponents[i].getDist()) {
						rank++;
					}
				} else if (this.opponents[i].getState() == 0) {
					rank++;
				}
			}
		}

		return rank;
	}

	/**
	 * Рисовать игры HUD.
	 *
	 * @param g Graphics
	 * @param dg DirectGraphics
	 */
	private void drawHud(Graphics g, DirectGraphics dg) {
		// The frame, boost bar, needle, speed, gear, lap time, place, turn arrow and minimap are
		// drawn every frame. Then the panel for the current state is added. The soft-key bar
		// appears only in pause, config and help.
		g.setColor(0xFFFFFF);
		g.setFont(GameMidlet.smallFont);

		// контуры HUD
		g.drawImage(hudImage, getWidth() - 3, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);

		// полоса nos
		g.setColor(0x0);
		// The black bar covers the used part of the boost strip. Its width is 1 + 23*(200 -
		// ticks)/200, so 200 ticks give 1 px and 0 ticks give 24 px.
		g.fillRect(getWidth() - 28, getHeight() - 20, 1 + (23 * (200 - player.getBoostTicks()) / 200), 2);

		// стрелка спидометра
		g.setColor(0xFFFFFF);
		drawCompass(g);

		// теекущие status
		g.setColor(0xFFFFFF);
		g.drawString(Integer.toString(player.getDisplaySpeed()), getWidth() - 34, getHeight() - 13, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xEBC505);
		g.drawString(Integer.toString(player.getGear()), getWidth() - 11, getHeight() - 13, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xFFFFFF);
		drawText(g, player.getLapTimeText(), 1, 2);

		// The place is shown as place/total and right-aligned by measuring it with the bitmap font
		// widths.
		String str = GameMidlet.formatMessage("{0}/{1}", new Object[]{new Byte(player.getAiLevel()), new Integer(this.opponents.length + 1)});
		drawText(g, str, getWidth() - 1 - getTextWidth(str), 2);

		// стрелка направления
		if ((turnFlags & TURN_UP) > 0) {
			// TURN_UP draws the arrow rotated by turnDirection. TURN_JUMP draws it mirrored, with
			// the opposite quarter turn for directions 1 and 3.
			dg.drawImage(turnImage, getWidth() >> 1, 10, Graphics.HCENTER | Graphics.TOP, getArrowAngle(true));
		} else if ((turnFlags & TURN_JUMP) > 0) {
			dg.drawImage(turnImage, getWidth() >> 1, 10, Graphics.HCENTER | Graphics.TOP, getArrowAngle(false) | DirectGraphics.FLIP_HORIZONTAL);
		}

		// карта
		if (mapImage != null) {
			// Clipping to the map view shows only the current level's part of the shared minimap
			// image.
			g.setClip(2, getHeight() - 28, mapViewWidth, mapViewHeight);
			g.drawImage(mapImage, 2 - ((levelIndex == 0) ? 0 : 33), getHeight() - 28, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());


			// противники
			g.setColor(0x00FF);
			for (int i = 0; i < this.opponents.length; i++) {
				drawMinimapDot(g, this.opponents[i].getX(), this.opponents[i].getY());
			}

			g.setColor(0xFF0000);
			drawMinimapDot(g, player.getX(), player.getY());
		}

		// система меню
		if ((state == STATE_PAUSE) || (state == STATE_CONFIG) || (state == STATE_HELP) || (state == STATE_RESULTS)) {
			g.setColor(0x2B87);
			g.fillRect((getWidth() / 2) - 54, 10, 108, this.panelHeight);
			g.setColor(0xEBC505);
			g.drawRect((getWidth() / 2) - 54, 10, 108, this.panelHeight);
			g.drawImage(GameMidlet.logoImage, getWidth() >> 1, 12, Graphics.TOP | Graphics.HCENTER);
		}

		// старт
		if (state == STATE_READY) {
			// Integer division by 5 shows 3 for ticks 0-4, 2 for 5-9 and 1 for 10-14. At tick 15
			// update() switches to running.
			drawText(g, Integer.toString(3 - raceTime / 5), (getWidth() >> 1) - 4, getHeight() / 2 - 30);
		} // окончание
		else if (state == STATE_RESULTS) {
			g.setColor(0xEBC505);
			g.setFont(GameMidlet.smallFont);
			g.drawString(GameMidlet.getText(38), getWidth() >> 1, 54, Graphics.HCENTER | Graphics.TOP);
			g.drawString(GameMidlet.formatMessage("{0} {1}/{2}", new Object[]{GameMidlet.getText(39), new Byte(player.getAiLevel()), new Integer(this.opponents.length + 1)}), getWidth() >> 1, 54 + lineHeight, Graphics.HCENTER | Graphics.TOP);
			g.drawString(GameMidlet.formatMessage("{0} {1}", new Object[]{GameMidlet.getText(40), player.getBestTimeText()}), getWidth() >> 1, 54 + lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
			if (this.finished) {
				g.drawString(GameMidlet.getText(93), getWidth() >> 1, 54 + lineHeight * 3, Graphics.HCENTER | Graphics.TOP);
			}
		} // меню паузы
		else if (state == STATE_PAUSE) {
			g.setColor(0x0);
			// The highlight bar moves down one lineHeight per cursor step from y 52, two pixels
			// above the first label at 54.
			g.fillRoundRect(((getWidth() - menuWidth) / 2), 52 + cursor * lineHeight, menuWidth, lineHeight, 3, 3);

			g.setColor(0xEBC505);
			g.drawString(GameMidlet.getText(1), getWidth() >> 1, 54, Graphics.HCENTER | Graphics.TOP);
			g.drawString(GameMidlet.getText(4), getWidth() >> 1, 54 + lineHeight, Graphics.HCENTER | Graphics.TOP);
			g.drawString(GameMidlet.getText(5), getWidth() >> 1, 54 + lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
			g.drawString(GameMidlet.getText(43), getWidth() >> 1, 54 + lineHeight * 3, Graphics.HCENTER | Graphics.TOP);

			drawSoftKeys(g);
		} else if (state == STATE_CONFIG) {
			g.setColor(0x0);
			g.fillRoundRect(((getWidth() - menuWidth) / 2), 58 + cursor * lineHeight, menuWidth, lineHeight, 3, 3);
			g.setColor(0xEBC505);
			g.drawString(GameMidlet.getText(85), this.panelX + 15, 60, Graphics.TOP | Graphics.LEFT);
			// This is the sound checkbox. A two-segment tick is drawn inside it when sound is on.
			g.drawRect(this.panelX + 85, 60, 8, 7);
			if (midlet.isSoundEnabled()) {
				g.drawLine(this.panelX + 87, 64, this.panelX + 88, 65);
				g.drawLine(this.panelX + 88, 65, this.panelX + 91, 62);
			}

			drawSoftKeys(g);
		} else if (state == STATE_HELP) {
			g.setColor(0xEBC505);
			// Up to four lines are drawn from cursor, lineHeight-1 apart. Math.min stops at the
			// last line for short texts.
			for (int i = this.cursor; i <= Math.min(helpLines.length - 1, cursor + 3); i++) {
				g.drawString(helpLines[i], this.panelX + 4, 53 + (i - this.cursor) * (lineHeight - 1), Graphics.TOP | Graphics.LEFT);
			}

			// полоса прокрутки в справке
			int s = Math.max(1, 60 / (helpLines.length - 3));
			g.drawLine((getWidth() - this.panelX) - 4, 40, (getWidth() - this.panelX) - 4, 40 + (helpLines.length - 3) * s);
			g.fillRect((getWidth() - this.panelX) - 5, 40 + this.cursor * s, 3, s);

			drawSoftKeys(g);
		}
	}

	/**
	 * Рисовать мягкие ключи.
	 *
	 * @param g Graphics
	 */
	private void drawSoftKeys(Graphics g) {
		g.setColor(0x2B87);
		g.fillRect(0, getHeight() - 11, getWidth(), 11);

		g.setFont(GameMidlet.smallFont);
		g.setColor(0x0);
		g.setColor(0xEBC505);
		// The left label is left out in help, where selectMenuItem has no case to run.
		if (state != STATE_HELP) {
			g.drawString(GameMidlet.getText(8), 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.drawString(GameMidlet.getText(10), getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Рисуем стрелку спидометра.
	 *
	 * @param g Graphics
	 */
	private void drawCompass(Graphics g) {
		// центр стрелки
		int dx = getWidth() - 23;
		int dy = getHeight() - 31;

		// Steps 0 to 5 each pick a fixed needle end that sweeps from horizontal-left up through
		// vertical to the right. Any higher step uses the last position.
		switch (player.getSpeedStep()) {
			case 0:
				g.drawLine(dx - 14, dy, dx, dy);
				break;
			case 1:
				g.drawLine(dx - 12, dy - 4, dx, dy);
				break;
			case 2:
				g.drawLine(dx - 9, dy - 10, dx, dy);
				break;
			case 3:
				g.drawLine(dx - 5, dy - 12, dx, dy);
				break;
			case 4:
				g.drawLine(dx, dy - 14, dx, dy);
				break;
			case 5:
				g.drawLine(dx + 4, dy - 12, dx, dy);
				break;
			default:
				g.drawLine(dx + 6, dy - 10, dx, dy);
		}
	}

	/**
	 * Получим угли направления движения стрелки.
	 *
	 * @param b boolean
	 * @return int
	 */
	private int getArrowAngle(boolean b) {
		// The flag picks which of the two quarter turns is used for directions 1 and 3, so the
		// mirrored arrow still points the right way. Direction 2 is ROTATE_180 either way.
		switch (turnDirection) {
			case 1:
				if (b) {
					return DirectGraphics.ROTATE_270;
				}
				return DirectGraphics.ROTATE_90;
			case 2:
				return DirectGraphics.ROTATE_180;
			case 3:
				if (b) {
					return DirectGraphics.ROTATE_90;
				}
				return DirectGraphics.ROTATE_270;
			default:
				return 0;
		}
	}

	/**
	 * Рисуем точку в минимапе.
	 *
	 * @param g Graphics
	 * @param px int
	 * @param py int
	 */
	private void drawMinimapDot(Graphics g, int px, int py) {
		// This uses the same percentage scaling as getSurfaceType. The origin is one pixel left of
		// and above the map's corner (2, getHeight()-28), so the 2x2 dot is centred on the point.
		g.fillRect(1 + (px * 100 / (trackWidth * TILE_SIZE)) * mapViewWidth / 100, (getHeight() - 29) + (py * 100 / (trackHeight * TILE_SIZE)) * mapViewHeight / 100, 2, 2);
	}

	/**
	 * Рисовать тайлы.
	 *
	 * @param g Graphics
	 * @param dg DirectGraphics
	 * @param x int
	 * @param y int
	 */
	private void drawTiles(Graphics g, DirectGraphics dg, int x, int y) {
		try {
			int sx, sy, mx, my, f, t;

			// Drawing starts one tile left of and above the camera's tile, shifted by the sub-tile
			// remainder. For example, camera x = 37 gives sx = -16-5 = -21 and mx = 1, so tile
			// column 1 lands at -21 and column 2 at -5.
			sx = -TILE_SIZE - (x % TILE_SIZE);
			sy = -TILE_SIZE - (y % TILE_SIZE);
			mx = (x / TILE_SIZE) - 1;
			my = (y / TILE_SIZE) - 1;

			g.setColor(0xB2FF);
			g.fillRect(0, 0, getWidth(), getHeight());

			for (int ix = 0; ix <= viewColumns; ix++) {
				for (int iy = 0; iy <= viewRows; iy++) {
					t = getTile(mx + ix, my + iy);
					// тайл по умолчанию за пределами трассы
					if (t == 0) {
						// Cells outside the track use tile 32, which is image index 31, the last
						// image of the extra strip.
						t = 32;
					}

					// In a tile byte, the top two bits (0xC0) pick one of four rotations and the
					// low six bits minus one pick the image. For example, 0x45 is image 4 with
					// variant 1 (ROTATE_270). The masks also work for negative bytes.
					f = getImageVariant(t & 0xC0);

					g.drawImage(tileImages[(t - 1) & 0x3F][f], sx + ix * TILE_SIZE, sy + iy * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.setClip(0, 0, getWidth(), getHeight());
		} catch (Exception e) {
		}
	}

	/**
	 * Получить информацию об изображении.
	 *
	 * @param i1 int
	 * @return int
	 */
	private final int getImageVariant(int i1) {
		// This maps the rotation bits to the tileImages column, with the same bit values that
		// getRotation turns into DirectGraphics rotations.
		switch (i1) {
			case 64:
				return 1;
			case 128:
				return 2;
			case 192:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Получите вращение.
	 *
	 * @param i1 int
	 * @return int
	 */
	private final int getRotation(int i1) {
		// Column k of tileImages holds the image rotated by this angle, so both methods must use
		// the same bit values.
		switch (i1) {
			case 64:
				return DirectGraphics.ROTATE_270;
			case 128:
				return DirectGraphics.ROTATE_180;
			case 192:
				return DirectGraphics.ROTATE_90;
			default:
				return 0;
		}
	}

	/**
	 * Получить ширину обозначенного символа.
	 *
	 * @param c char
	 * @return int
	 */
	private int getCharWidth(char c) {
		// A glyph's width is the gap between its offset and the next one. A space is a fixed 4 px.
		// Only digits, ':', '/' and space are covered by the offset table.
		int index = getGlyphIndex(c);

		if (c == ' ') {
			return 4;
		}

		return glyphOffsets[index + 1] - glyphOffsets[index];
	}

	/**
	 * Получить индекс символа в изображении.
	 *
	 * @param c char
	 * @return int
	 */
	private int getGlyphIndex(char c) {
		// Digits map to 0-9, ':' to 10 and '/' to 11. The last offset, 89, closes the '/' glyph.
		if (c == ':') {
			return this.glyphOffsets.length - 3;
		}

		if (c == '/') {
			return this.glyphOffsets.length - 2;
		}

		return c - '0';
	}

	/**
	 * Ширина текста в пикселях.
	 *
	 * @param text String
	 * @return int
	 */
	private int getTextWidth(String text) {
		// Each character adds its width plus a 1 px gap, and 1 px is added at the end. For
		// example, "1/3" gives 5+8+8, plus 3 gaps, plus 1 = 25.
		int width = 0;

		text = text.toLowerCase();
		for (int i = 0; i < text.length(); i++) {
			width += getCharWidth(text.charAt(i)) + 1;
		}
		return width + 1;
	}

	/**
	 * Вывод текста растровым шрифтом.
	 *
	 * @param g Graphics
	 * @param s String
	 * @param x int
	 * @param y int
	 */
	private void drawText(Graphics g, String s, int x, int y) {
		char c;
		// Each glyph is drawn by clipping to its cell and shifting the whole font strip left by
		// its offset. Advancing by width-1 makes neighbouring glyphs overlap by one pixel.
		for (int i = 0, dx = x; i < (s = s.toLowerCase()).length();) {
			if ((c = s.charAt(i++)) != ' ') {
				g.setClip(dx, y, getCharWidth(c), fontImage.getHeight());
				g.drawImage(fontImage, dx - glyphOffsets[getGlyphIndex(c)], y, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, getWidth(), getHeight());
			}
			dx += getCharWidth(c) - 1;
		}
	}

	/**
	 * Сброс капли дождя.
	 *
	 * @param i int
	 */
	private void resetParticle(int i) {
		// A new drop gets a random x on screen, a start up to one screen height above the top and
		// a landing line in the lower half.
		this.particlePositions[i][0] = (short) GameMidlet.randomInt(getWidth());
		this.particlePositions[i][1] = (short) -GameMidlet.randomInt(getHeight());
		this.particleStates[i] = 0;
		this.particleLimitY[i] = (short) ((getHeight() >> 1) + GameMidlet.randomInt(getHeight() >> 1));
	}

	/**
	 * Обновление капли дождя.
	 *
	 * @param i int
	 * @param cx int
	 * @param cy int
	 */
	private void updateParticle(int i, int cx, int cy) {
		// A falling drop moves 8 px per tick in screen space until it passes its landing line.
		// Then the current camera is stored and the drop becomes a splash that lasts 15 ticks
		// (RAIN_FXS_LIFE) before it resets.
		if ((this.particleStates[i] == 0) && (this.particlePositions[i][1] > this.particleLimitY[i])) {
			this.particleTargets[i][0] = cx;
			this.particleTargets[i][1] = cy;
			this.particleStates[i]++;
		} else if (this.particleStates[i] > 0) {
			if (++this.particleStates[i] > RAIN_FXS_LIFE) {
				resetParticle(i);
			}
		} else {
			this.particlePositions[i][1] += 8;
		}
	}

	/**
	 * Рисуем каплю дождя.
	 *
	 * @param g Graphics
	 * @param i int
	 * @param cx int
	 * @param cy int
	 */
	private void drawParticle(Graphics g, int i, int cx, int cy) {
		if (this.particleStates[i] == 0) {
			g.fillRect(this.particlePositions[i][0], this.particlePositions[i][1], 1, 4);
		} else {
			// A splash is drawn at its landing point shifted by the camera's movement since
			// landing, so it stays fixed on the track while the view scrolls.
			g.fillRect(this.particlePositions[i][0] + this.particleTargets[i][0] - cx, this.particlePositions[i][1] + this.particleTargets[i][1] - cy, 3, 3);
		}
	}

	/**
	 * Уход назад.
	 */
	private void goBack() {
		// Back from config or help returns to the pause menu on its first entry and frees the help
		// text. Back from pause resumes the race, and in ready or running it pauses. Loading and
		// results ignore it.
		switch (state) {
			case STATE_CONFIG:
				cursor = 0;
				state = STATE_PAUSE;
				break;

			case STATE_HELP:
				state = STATE_PAUSE;
				cursor = 0;
				helpLines = null;
				break;

			case STATE_PAUSE:
				state = previousState;
				break;

			case STATE_RUNNING:
			case STATE_READY:
				pause();
				break;
		}
	}

	/**
	 * Отбор пунктов меню.
	 */
	private void selectMenuItem() {
		// The pause entries by cursor are: 0 resume, 1 options, 2 help (loads text set 3) and 3
		// quit. Quitting calls endGame with zero world, level and best lap, and no win.
		switch (state) {
			case STATE_PAUSE:
				if (cursor == 3) { // выход
					midlet.endGame(0, 0, hardMode, false, difficulty, false, 0);
				} else if (cursor == 1) { // параметры
					cursor = 0;
					state = STATE_CONFIG;
				} else if (cursor == 2) {
					helpLines = GameMidlet.loadTexts(3);
					cursor = 0;
					state = STATE_HELP;
				} else { // продолжить
					state = previousState;
				}
				break;
			case STATE_CONFIG:
				if (cursor == 0) {
					// Only row 0 does anything: it toggles sound. Row 1 has no action.
					midlet.setSoundEnabled(!midlet.isSoundEnabled());
				}

				break;
		}
	}

	/**
	 * Создание повернутых тайлов для использования в дальнейшем.
	 */
	private void buildRotatedTiles() {
		// For each rotation the track actually uses, the rotated copy is made once by drawing the
		// unrotated image with the matching rotation. Variant 0 is never null here, so it is
		// skipped.
		for (int i = 0; i < (this.tiles).length; i++) {
			int f = getImageVariant(this.tiles[i] & 0xC0);
			int ti = (this.tiles[i] - 1) & 0x3F;

			if (tileImages[ti][f] == null) {
				tileImages[ti][f] = Image.createImage(TILE_SIZE, TILE_SIZE);
				Graphics g = tileImages[ti][f].getGraphics();
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.drawImage(tileImages[ti][0], 0, 0, Graphics.TOP | Graphics.LEFT, getRotation(this.tiles[i] & 0xC0));
			}
		}
	}

	/**
	 * Наложение фильтра мокрой дороги на тайлы.
	 */
	private void applyWetFilter() {
		// создание изображения фильтра
		Image wet = null;

		// Every tile image is made with Image.createImage(w, h) and is therefore mutable, so the
		// filter can be drawn straight onto it.
		try {
			wet = GameMidlet.loadImage("/wetFilter.png");
		} catch (Exception e) {
		}

		for (int y = 0; y < tileImages.length; y++) {
			for (int x = 0; x < tileImages[y].length; x++) {
				if (tileImages[y][x] != null) {
					Graphics g = tileImages[y][x].getGraphics();
					g.drawImage(wet, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		Runtime.getRuntime().gc();
	}

	/**
	 * Создание тайла.
	 */
	private void loadTileImages() {
		// базовое изображение, используемое для дорог
		Image base = GameMidlet.loadImage("/baseTiles.png");

		// The first half of the rows comes from baseTiles and the second half from the world's
		// extraTiles, both sliced into the same number of 16 px tiles. Column 0 holds the
		// unrotated image, and columns 1-3 are filled later. For example, a 256 px base makes 32
		// rows, with tile values 1-16 in the base strip and 17-32 in the extra strip.
		this.tileImages = new Image[(base.getWidth() / TILE_SIZE) * 2][4];

		for (int i = 0; i < (this.tileImages.length) / 2; i++) {
			this.tileImages[i][0] = Image.createImage(TILE_SIZE, TILE_SIZE);
			Graphics g = this.tileImages[i][0].getGraphics();
			g.drawImage(base, -(i * TILE_SIZE), 0, Graphics.TOP | Graphics.LEFT);
			// Progress rises once for every two tiles in each strip.
			if (i % 2 == 0) {
				this.loadProgress++;
			}
		}

		Runtime.getRuntime().gc();

		// дополнительное изображение, используемое для тайлов
		Image extra = GameMidlet.loadImage("/extraTiles" + worldIndex + ".png");
		for (int i = 0; i < (this.tileImages.length) / 2; i++) {
			this.tileImages[(this.tileImages.length) / 2 + i][0] = Image.createImage(TILE_SIZE, TILE_SIZE);
			Graphics g = this.tileImages[(this.tileImages.length) / 2 + i][0].getGraphics();
			g.drawImage(extra, -(i * TILE_SIZE), 0, Graphics.TOP | Graphics.LEFT);
			if (i % 2 == 0) {
				this.loadProgress++;
			}
		}

		Runtime.getRuntime().gc();
	}

	/**
	 * Загрузка карты.
	 *
	 * @param worldIndex byte
	 * @param levelIndex byte
	 */
	private final void loadTrack(byte worldIndex, byte levelIndex) {
		try {
			// tracks.dat is a run of records: a width short, a height short, then width*height
			// tile bytes. Record worldIndex*3+levelIndex is reached by skipping all the earlier
			// ones.
			InputStream in = ((Object) this).getClass().getResourceAsStream("/tracks.dat");
			DataInputStream dis = new DataInputStream(in);

			// переместить в ссответсвии с индексом
			for (int i = 0; i < (worldIndex * 3 + levelIndex); i++) {
				// пропуск w * h байтов
				GameMidlet.skipFully(dis, dis.readShort() * dis.readShort());
			}

			this.trackWidth = dis.readShort();
			this.trackHeight = dis.readShort();

			// полная загрузка
			this.loadChunk = (this.trackWidth * this.trackHeight) / 46;
			this.tiles = new byte[this.trackWidth * this.trackHeight];
			for (int i = 0; i < (this.tiles).length; i++) {
				if (i % this.loadChunk == 0) {
					this.loadProgress++;
				}
				tiles[i] = dis.readByte();
				// On wet tracks about one in forty tiles of type 17 or 19 becomes 31 with no
				// rotation bits. This happens before the rotated images are built.
				if (wet) {
					byte type = (byte) (tiles[i] & 0x3F);

					if ((GameMidlet.randomInt(40) == 0)
							&& ((type == 17) || (type == 19))) {
						tiles[i] = 31;
					}
				}
			}

			// закоычить файл с двоичными данными
			in.close();

			// The visible tile counts round up. For example, a 130 px height gives 8 rows plus
			// one, so 9.
			this.viewColumns = (byte) (getWidth() / TILE_SIZE);
			if (getWidth() % TILE_SIZE > 0) {
				this.viewColumns++;
			}

			this.viewRows = (byte) (getHeight() / TILE_SIZE);
			if ((getHeight() % TILE_SIZE) > 0) {
				this.viewRows++;
			}

			if (!survival) {
				// загрузка чек поинтов из файла
				in = ((Object) this).getClass().getResourceAsStream("/checkpoints.dat");
				dis = new DataInputStream(in);

				// checkpoints.dat records are a count short, then that many pairs of shorts (4
				// bytes each), indexed by worldIndex*2+levelIndex.
				for (int i = 0; i < (worldIndex * 2 + levelIndex); i++) {
					// пропустить n * 4 байтов
					GameMidlet.skipFully(dis, dis.readShort() * 4);
				}

				// загружаем чек поинты
				this.checkpoints = new short[dis.readShort()][];
				for (int i = 0; i < checkpoints.length; i++) {
					this.checkpoints[i] = new short[]{dis.readShort(), dis.readShort()};
				}

				// выйти из файла
				in.close();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Освобождение тайлов.
	 */
	private void releaseUnusedTiles() {
		// определение используемых тайлов
		boolean[][] used = new boolean[tileImages.length][4];

		// Marks each image-and-rotation pair the track uses and frees all the rest. This includes
		// unrotated images the track only uses rotated, whose copies already exist.
		for (int i = 0; i < (this.tiles).length; i++) {
			int f = getImageVariant(this.tiles[i] & 0xC0);
			int ti = (this.tiles[i] - 1) & 0x3F;

			used[ti][f] = true;
		}

		// удаление неиспользуемых тайлов
		for (int y = 0; y < used.length; y++) {
			for (int x = 0; x < used[y].length; x++) {
				if (!used[y][x]) {
					if (tileImages[y][x] != null) {
						tileImages[y][x] = null;
						Runtime.getRuntime().gc();
					}
				}
			}
		}

		// сборщик мусора (garbage collector)
		Runtime.getRuntime().gc();
	}

	/**
	 * Запуск.
	 */
	private void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Остановка.
	 */
	private void stopThread() {
		// Pending paints finish first, then gameThread is cleared so run() leaves its loop at its
		// next check. The method does not wait for the thread to end.
		serviceRepaints();
		if (gameThread != null) {
			gameThread = null;
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * Обновление данных.
	 */
	private void update() {
		// One tick advances the timers, keeps the backlight on, moves the rain, runs the logic for
		// the current state, then repaints and waits for the paint, so drawing and updating take
		// turns.
		try {
			// обновление таймера
			if (state < STATE_PAUSE) {
				// raceTime counts in every non-menu state. It is the countdown in ready and the
				// exit delay in results.
				this.raceTime++;
			}
			// обновление таймера сообщений
			if (this.message != null) {
				this.messageTimer++;
				if (this.messageTimer > 15) {
					this.message = null;
					this.messageTimer = 0;
				}
			}
			DeviceControl.setLights(0, 100);
			// обновление капель дождя
			if ((this.state > TrackCanvas.STATE_LOADING) && wet && (particlePositions != null)) {
				// Rain freezes in pause but keeps moving behind the config, help and results
				// panels.
				if (this.state != TrackCanvas.STATE_PAUSE) {
					for (byte i = 0; i < particlePositions.length; i++) {
						updateParticle(i, cameraX, cameraY);
					}
				}
			}

			switch (this.state) {
				case STATE_READY:
					this.player.update(120);
					// Equality is enough because load() sets raceTime to 0 and each tick adds
					// exactly one.
					if (this.raceTime == RACE_START_TIME) {
						this.state = STATE_RUNNING;
						for (int i = 0; i < this.opponents.length; i++) {
							this.opponents[i].setRaceMode();
						}
						player.setRaceMode();
					}
					break;

				case STATE_RUNNING:

					// turnFlags also drives the HUD turn arrow.
					turnFlags = getSurfaceTypeNear(player.getX(), player.getY(), true);

					if (survival) {
						// In Survival the race ends as soon as the player's y drops below 100, the
						// second line drawn in paint.
						if (player.getY() < 100) {
							player.finishLap();
							this.finished = midlet.isBetterScore(worldIndex, levelIndex, player.getBestLap());
							this.state = STATE_RESULTS;
							this.raceTime = 0;
							this.message = null;
						}
					} else {
						if ((turnFlags & TURN_FINISH) == TURN_FINISH) {
							// A finish marker counts as a lap only while the player's checkpoint
							// index is 0.
							if (player.getState() == 0) {
								player.finishLap();
								this.message = GameMidlet.getText(23);
								// With finishRank 2 the race ends at the second counted lap, and
								// the best lap then decides whether a record was set.
								if (player.getLaps() >= this.finishRank) {
									this.finished = midlet.isBetterScore(worldIndex, levelIndex, player.getBestLap());
									this.state = STATE_RESULTS;
									this.raceTime = 0;
									this.message = null;
								}
							}
						}
					}

					// On any marker where isNearby() holds, the target moves to the next
					// checkpoint and wraps to 0 after the last one.
					if (!survival && turnFlags > 0 && player.isNearby()) {
						byte i = (byte) (player.getState() + 1);
						if (i >= checkpoints.length) {
							i = 0;
						}

						player.setState(i);
						player.setTarget(checkpoints[i]);
					}

					// обновление позиции водителя
					this.player.update(120);

					// If this tick ended the race, the car switches to idle after its final
					// update.
					if (state == STATE_RESULTS) {
						player.setIdleMode();
					}

					// обновление позиции оппонентов
					for (int i = this.opponents.length - 1; i >= 0; i--) {
						this.turnState = getSurfaceTypeNear(this.opponents[i].getX(), this.opponents[i].getY(), false);

						if ((this.turnState & TURN_FINISH) == TURN_FINISH) {
							if (this.opponents[i].getState() == 0) {
								this.opponents[i].finishLap();
							}
						}

						if (survival) {
							// The isDriving check makes each Survival opponent finish only once.
							// finishedCount starts at 1, so it becomes the player's place when the
							// results are shown.
							if (opponents[i].getY() < 100 && opponents[i].isDriving()) {
								opponents[i].finishLap();
								opponents[i].setIdleMode();
								finishedCount++;
							}
						} else if (this.turnState > 0 && opponents[i].isNearby()) {
							byte x = (byte) (opponents[i].getState() + 1);
							if (x >= checkpoints.length) {
								x = 0;
							}

							this.opponents[i].setState(x);
							this.opponents[i].setTarget(this.checkpoints[x]);
						}
						this.opponents[i].update(120);
					}

					// At the end of a Survival race the place is the finishedCount tally.
					// Otherwise it is recomputed every tick.
					if (state == STATE_RESULTS && survival) {
						player.setAiLevel(finishedCount);
					} else {
						// выдача места
						this.player.setAiLevel(computeRank());
					}

					// проверка столкновений
					for (int i = this.opponents.length - 1; i >= 0; i--) {
						// Only the first opponent hit is handled each tick. If the player's
						// hasNearMiss() is true, that opponent brakes.
						if (this.player.collidesWith(this.opponents[i].getX(), this.opponents[i].getY(), this.opponents[i].getWidth2() - 6, this.opponents[i].getHeight2() - 6, this.opponents[i].getAngleIndex())) {
							// торможение при ближнем взоде
							if (player.hasNearMiss()) {
								this.opponents[i].brake();
							}
							break;
						}
					}
					// Each opponent is tested against the others, and the scan stops at its first
					// overlap. The result is not used further here.
					for (int i = this.opponents.length - 1; i >= 0; i--) {
						for (int j = this.opponents.length - 1; j >= 0; j--) {
							if (i != j) {
								if (this.opponents[i].collidesWith(this.opponents[j].getX(), this.opponents[j].getY(), this.opponents[j].getWidth2() - 6, this.opponents[j].getHeight2() - 6, this.opponents[j].getAngleIndex())) {
									break;
								}
							}
						}
					}

					// проверка пути
					this.player.checkPath();

					for (int i = this.opponents.length - 1; i >= 0; i--) {
						this.opponents[i].checkPath();
					}

					// While the player is not rolling, the warning is shown again each tick, which
					// keeps its timer at zero so it stays on screen.
					if (!player.isRolling()) {
						showMessage(GameMidlet.getText(42));
					}

					// задать местоположение игрока
					this.cameraX = this.player.getX() - (getWidth() >> 1);
					this.cameraY = this.player.getY() - (getHeight() >> 1);
					break;

				case STATE_RESULTS:
					// raceTime was reset to 0 at the finish, so results stay up for 21 ticks.
					// endGame then reports a win when the place is 1.
					if (this.raceTime > RACE_END_TIME) {
						midlet.endGame(worldIndex, levelIndex, hardMode, player.getAiLevel() == 1, difficulty, finished, player.getBestLap());
						return;
					}

					break;
			}
		} catch (Exception e) {
		}

		// The repaint still runs after an exception in the tick. Only the results exit above
		// returns before it.
		repaint();
		serviceRepaints();
	}

	/**
	 * Вычисляем начальное положение машинок.
	 */
	private void computeStartPosition() {
		// startX comes from trackOffsets, indexed by the tracks.dat record index, times the tile
		// size. For example, world 0 level 1 gives 2 + 121*16 = 1938.
		this.startX = 2 + this.trackOffsets[worldIndex * 3 + levelIndex] * TILE_SIZE;

		// Survival has no minimap data, so startY is fixed at 1750.
		if (this.mapData == null) {
			startY = 1750;
		} else {
			for (int i = 0; i < mapData.length; i++) {
				// The first minimap cell whose low 12 bits equal 15, a finish field of 15, marks
				// the start row, which is scaled back to world pixels. This relies on mapViewWidth
				// and mapViewHeight being set earlier in load(). For example, row 40 of a 60-row
				// map on a 120-tile track gives 40*100*1920/6000 = 1280.
				if ((this.mapData[i] & 0xFFF) == 15) {
					this.startY = i / mapViewWidth * 100 * trackHeight * TILE_SIZE / (mapViewHeight * 100);
					break;
				}
			}
		}
	}
}
