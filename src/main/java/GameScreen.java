/*
 * Runs the game as a 128×160 canvas state machine. A background thread asks for a repaint every 70
 * ms, and each paint runs one frame of the state held in the base class's state field. Startup
 * goes through language choice (27), sound choice (34), a staged load (2) that does one step per
 * frame, splash images (3), and then menu screens described by rows of menuTable. Key handling on
 * those screens feeds handleMenuAction, or sets selectPressed for drawStateOverlay to act on
 * during the next frame. Choosing to play runs a level load (21), one step per frame, before
 * gameplay (5); at the top of each gameplay frame the public flags gameOverPending,
 * levelDonePending and backPending are checked. Static fields hold the world, save, text and sound
 * state that all of these share, and fixed-point, random and resource-reading helpers sit
 * alongside.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen: menus, loading sequence, gameplay rendering and sound.
 */
public final class GameScreen extends BaseCanvas implements Runnable, Constants {
	/**
	 * While nonzero, each menu frame shows the loading line and counts this up; on reaching 3 it
	 * starts the music and moves to state 7. It is set to 1 when music is switched on (action -2).
	 */
	public static byte fadeTicks;
	/**
	 * Set by hideNotify when the canvas is hidden in states 21–23; the next gameplay frame
	 * consumes it in pollKeys and opens the pause state instead of playing on.
	 */
	public static boolean resumeRequested;

	// Level data buffer
	public static byte[] levelBuffer = new byte[6000];
	private static final byte[] headerBytes = new byte[4];  // scratch buffer for resource headers

	// Size of the last block read by loadLevelBlock
	public static int dataSize;

	/**
	 * Deferred save counter. When nonzero, menu frames count it up and save on reaching 3, so the
	 * loading line is painted before the save blocks. Level-load step 3 saves at once whenever it
	 * is positive.
	 */
	private static int saveStep;
	/**
	 * Set when a new game is started under the name "MARSHALL"; after that, the horizontal keys on
	 * menus move cheatLevel and the briefing and new-game paths use cheatLevel as levelIndex.
	 */
	private static boolean cheatUnlocked = false;
	/**
	 * Kept within 0..5 by handleKeyInput, stepping over 3 in both directions in the same way
	 * levels are skipped after level 2.
	 */
	private static int cheatLevel = 0;
	/**
	 * Set when the canvas is hidden during a startup state, so the splash sequence ends on state
	 * 36 (wait for a key) instead of going straight to the menu.
	 */
	private static boolean resumeAfterHide;

	// Mission statistics
	public static short shotsFired;
	public static short walkersDestroyed;
	public static short soldiersKilled;
	public static short sitesDestroyed;
	/**
	 * Deadline in game ticks set by setFlashTimer and cleared by resetStats; it runs out only
	 * while gameplay frames advance gameTicks.
	 */
	public static long flashUntil;

	// Typewriter text effect state (tracks cursor into multi-line text)
	private static int typeCursorX;
	/**
	 * Line index that drawTypewriterText is typing; earlier lines are drawn in full. setState
	 * resets it and typeCursorX to 0, so every new screen types from its first line.
	 */
	private static int typeLine;

	public static Slot[] openNodes = new Slot[30];
	public static Slot[] closedNodes = new Slot[30];
	public static Slot[] tracedNodes = new Slot[30];

	// ─── Scene State ──────────────────────────────────────────────────────────
	public static TileMap level;
	/**
	 * Fixed pool of 40 reusable slots, filled by initWorld; findFreeParticle hands out indices
	 * into it, and updateParticles expects every slot to be non-null.
	 */
	public static final Particle[] particles = new Particle[40];
	/**
	 * Each sprite is built with its own index, and drawRadar skips slots whose state is 101.
	 */
	public static final Sprite[] entities = new Sprite[80];
	public static GameScene player;

	/**
	 * Simulated clock in milliseconds, advanced by 70 per gameplay frame only, so message, flash
	 * and hit-bar deadlines freeze while menus or pauses are shown.
	 */
	private static long gameTicks;
	/**
	 * Level number in 0..5. Advancing past 2 skips straight to 4, and the value also picks
	 * texts[49 + levelIndex] as the briefing.
	 */
	public static int levelIndex;
	public static int score;
	/**
	 * Incremented once per painted frame. Bit 0 drives the typewriter speed and cursor blink; bit
	 * 1 drives the HUD alert blink and the page arrows.
	 */
	public static int frameCount;
	private static Random random = new Random();

	/**
	 * Checked at the top of each gameplay frame and cleared there before the result transition is
	 * queued.
	 */
	public static boolean gameOverPending;
	public static boolean levelDonePending;
	public static boolean backPending;

	// Main background image
	public static Image mainMenuImage;

	// Sound choice images
	public static Image soundOnImage;
	public static Image soundOffImage;

	public static Image animsImage;

	/**
	 * hudIcons[1] is used as a small sheet: drawHud and drawSelectedEntry clip cells out of it by
	 * drawing it at negative offsets.
	 */
	public static Image[] hudIcons;

	/**
	 * 96 blank 16×16 images created 32 at a time by startup load steps 14–16.
	 */
	public static Image[] tileImages = new Image[96];

	// Tile set images
	public static Image tilesetA;
	/**
	 * tilesetB and tilesetC are set to the same image as tilesetA in load step 2, so the per-level
	 * tileset choice in runLevelLoadStep draws from one image.
	 */
	public static Image tilesetB;
	public static Image tilesetC;

	public static Image logoImage;
	public static Image firingImage;

	// ─── Flags ───────────────────────────────────────────────────────────────
	public static boolean mapOffline;
	/**
	 * Rank (0..4) of the score just inserted by checkHighScore, or -1 when none was inserted.
	 */
	private static int highlightRank;

	/**
	 * Label texts for drawOptionList; each overlay style fills as many as it draws, at most four.
	 */
	private static String[] menuLabels = new String[5];

	/**
	 * True after a new game is started (action -5), so selecting through the briefing also
	 * schedules a save; loading a saved slot clears it.
	 */
	private static boolean nameEntered = false;
	/**
	 * Wall-clock time before which playSoundTimed refuses to start another sound; stopAllSounds
	 * resets it to 0.
	 */
	private static long soundDeadline;
	private static String message;
	/**
	 * Game-tick deadline for drawMessageBox; setting it to the current tick hides the box at once.
	 */
	private static long messageUntil;
	public static long hudFlashUntil;
	/**
	 * Index into the three speaker labels in drawMessageBox, so it must be 0..2.
	 */
	private static byte messageSpeaker;

	/**
	 * Localized strings.
	 */
	public static String[] texts;
	/**
	 * Whether music should be playing; resumeFromPause restarts the title music when it is true.
	 */
	private static boolean musicOn;
	/**
	 * Page of the style-4 help text, 0..8, drawn as texts[22 + pageIndex].
	 */
	private int pageIndex;
	private static long stateStartTime;
	/**
	 * Each of the four splash images in state 3 stays up for this many milliseconds, so the whole
	 * sequence lasts four times this.
	 */
	private static long splashDelay = 1000L;
	/**
	 * State to return to after a hide or pause dialog; -1 means nothing is pending, and
	 * requestPause, requestExitDialog and hideNotify only act while it is -1.
	 */
	private volatile int pendingState;
	private static int menuY;
	private static String scratchText;
	public static boolean soundReady;
	/**
	 * Allocated at 8000 bytes only for the duration of loadTexts, then dropped again in load step
	 * 5.
	 */
	public static byte[] textBuffer;
	/**
	 * Wall-clock start of the style-1 scrolling text; 0 means the next frame starts a new scroll.
	 */
	private long creditsStart;
	/**
	 * Code drawn as the highlighted name-entry glyph: it equals cursorCode except that grid
	 * positions 59 and 60 map to 63 and 62, the append-space and delete entries.
	 */
	private static int cursorChar;
	/**
	 * Name-entry grid position in 33..60. The horizontal keys move it by 1 and the vertical keys
	 * by 8, one grid row.
	 */
	private static int cursorCode;
	/**
	 * Row of menuTable for the current state. findMenuRow leaves it unchanged when a state has no
	 * row, so such states keep reading the previous row.
	 */
	private static byte menuRowIndex;
	/**
	 * Cursor for table-driven lists; it wraps inside column 7 of the current row and indexes the
	 * action pairs in handleKeyInput.
	 */
	private static byte menuCursor;
	private static int menuPos;
	private Font2 fontBold;
	/**
	 * The four splash images are loaded as Font2 sheets with a 1×1 grid and drawn whole with
	 * drawImage.
	 */
	private static Font2 splashIntro;
	private static Font2 splashBlue;
	private static Font2 splashWhite;
	private static Font2 splashBlack;
	private Font2 fontSmall;
	private Font2 fontChip;
	/**
	 * Order matches languageIndex and the first five language codes used by loadTexts.
	 */
	private static final String[] languageNames = {
			"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"
	};
	private static final String[] selectLabels = {
			"SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC."
	};
	private static final String[] exitLabels = {
			"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"
	};
	/**
	 * Kept within 0..4 by the language screen and used to index every per-language label array and
	 * the text file name.
	 */
	public static byte languageIndex;
	/**
	 * Shared step counter for both the startup load (17 steps in state 2) and the level load (8
	 * steps in state 21); each sequence resets it to 0 before starting and again after a failure.
	 */
	private static int loadStep;
	/**
	 * Startup loading bar width, canvasWidth - 40 (88 px on this canvas), set in resetGame.
	 */
	private static int barWidth;
	private static int barHeight;
	/**
	 * Selection for lists drawn by drawStateOverlay; each style wraps or clamps it before use,
	 * since handleKeyInput changes it without bounds.
	 */
	private static int menuSelect;
	/**
	 * Set by handleKeyInput for one frame. Because runStateFrame draws before reading keys,
	 * drawStateOverlay acts on a press during the following frame; setState clears it so a press
	 * never carries into a new screen.
	 */
	private static boolean selectPressed;
	private static SaveData saveStore;

	// ─── Save Data ────────────────────────────────────────────────────────────
	public static String[] highScoreNames;
	/**
	 * Defaults that copyHighScores copies into topNames and topScores; only the first five of the
	 * six entries are used.
	 */
	public static int[] highScoreValues;

	/**
	 * Live high-score table, kept in descending order of topScores by checkHighScore; ranks 0..4
	 * are used and drawn.
	 */
	public static String[] topNames;
	public static int[] topScores;

	/**
	 * Name per save slot; slots 0..2 are used, bounded by saveCount ≤ 3.
	 */
	public static String[] playerNames;
	public static int[] savedLevels;
	/**
	 * Sound-effects switch (0 or 1). playSfx needs 1, and playSoundTimed also refuses music (id 0)
	 * while it is 0.
	 */
	public static int soundEnabled;
	/**
	 * Music setting (0 or 1), chosen on the sound screen or through action -2; 1 makes the title
	 * and transition states start the music.
	 */
	public static int soundSetting;
	/**
	 * Number of used save slots, 0..3; action -5 grows it up to 3 and the slot list draws this
	 * many names.
	 */
	public static int saveCount;
	public static int currentSlot;

	/**
	 * Target state for the transition state 23, set just before showResultScreen.
	 */
	private static int nextState;
	private static RogueTrooper app;
	/**
	 * Set by run() to its own thread; the loop keeps going only while this still equals the base
	 * class's thread field.
	 */
	private static Thread gameThread;
	public static boolean running;
	/**
	 * Checked by run() after each frame, which then calls app.quit() and ends the loop.
	 */
	private static boolean quitRequested;
	/**
	 * Set by any failed load; both load states restart from step 0 on the next frame when they see
	 * it. hideNotify and resumeGame also set it, so an interrupted load starts over.
	 */
	public static boolean loadFailed;
	/**
	 * paint does nothing until start() has set this, so no frame runs before the world and assets
	 * exist.
	 */
	private static boolean initialized;
	/**
	 * True once a letter is typed on the name grid; without it, a new game uses the name "PLR".
	 */
	private static boolean nameTyped;
	private static long frameStart;
	private static long frameEnd;
	private static long frameTime;
	/**
	 * Logical screen size, fixed at 128×160 by the constructor whatever the device size.
	 */
	private static int screenWidth;
	private static int screenHeight;
	public static int canvasWidth;
	public static int canvasHeight;

	/**
	 * One row per menu state. Column 0 is the state, 1 the title text index (0 for none), 2 the
	 * left soft-key label, 3 a fixed select action, 4 the right soft-key label, 5 the right-key
	 * action, 6 the drawStateOverlay style, 7 the entry count and 8 the list layout (0 for a
	 * centred list), followed by pairs of label index and action. Values ≥ 0 are states and
	 * negative ones go to handleMenuAction's switch. For example, row 4 has five entries and its
	 * first pair (19, -10) labels the entry with texts[19] and runs action -10.
	 */
	public static final short[][] menuTable = {
			{4, 76, 5, 0, 0, 0, 0, 5, 0, 19, -10, 11, 7, 21, 14, 12, 15, 4, 37},
			{6, 19, 5, 0, 3, -6, 0, 2, 0, 36, 17, 10, -7},
			{12, 77, 19, -5, 3, -6, 2, 0, 2},
			{7, 11, 5, 0, 3, -6, 0, 3, 0, 14, 10, 20, 16, 16, 8},
			{10, 14, 5, 0, 3, 7, 0, 2, 0, 17, -1, 18, -1},
			{11, 15, 5, 0, 3, 7, 0, 2, 0, 17, -2, 18, -2},
			{8, 0, 0, 0, 3, 7, 1, 0, 0},
			{13, 0, 36, 0, 0, 0, 14, 0, 2},
			{14, 21, 0, 0, 3, -6, 3, 0, 2},
			{15, 12, 0, 0, 3, -6, 4, 0, 2},
			{16, 20, 0, 0, 3, 7, 5, 0, 2},
			{17, 74, 5, 0, 3, 6, 6, 0, 2},
			{18, 0, 5, 0, 0, 0, 9, 0, 2},
			{19, 0, 5, 0, 3, 4, 7, 0, 2},
			{20, 0, 0, 0, 3, -6, 8, 0, 2},
			{24, 0, 5, 0, 0, 0, 10, 0, 2},
			{25, 19, 5, 0, 3, -6, 0, 1, 0, 10, -7},
			{26, 34, 5, 0, 0, 0, 17, 0, 2},
			{28, 0, 36, 0, 0, 0, 11, 0, 2},
			{29, 0, 5, 0, 0, 0, 12, 0, 2},
			{30, 0, 36, 0, 0, 0, 13, 0, 2},
			{35, 75, 5, 0, 0, 0, 19, 0, 2},
			{37, 4, 5, 0, 0, 0, 18, 0, 2},
	};

	/**
	 * Five slots: 0–3 are built from the byte arrays below and slot 4 holds the title music read
	 * from a resource.
	 */
	private static Sound[] sounds;
	private static String[] soundNames;
	private static final byte[] soundDataOne;
	private static final byte[] soundDataTwo;
	private static final byte[] soundDataThree;
	private static final byte[] soundDataFour;

	static {
		String[] loadingLabels = {"LOADING", "CHARGEMENT", "CARICAMENTO IN CORSO", "LADEVORGANG", "CARGANDO"};
		String[] pauseLabels = {"PAUSE", "PAUSE", "PAUSA", "PAUSE", "PAUSA"};
		String[] continueLabels = {"CONT.", "CONT.", "CONT.", "WEITER", "CONT."};
		String[] backLabels = {"BACK", "RETOUR", "ZURUCK", "INDIETRO", "ATRAS"};
		loadStep = 0;
		// Built-in high-score defaults, copied into the live table by copyHighScores.
		highScoreNames = new String[]{"ZENITH", "HARBOR", "VIPER", "RAVEN", "GHOST", "BLADE"};
		highScoreValues = new int[]{9500, 9000, 7000, 5000, 3000, 500};
		topNames = new String[]{"ZENITH", "HARBOR", "VIPER", "RAVEN", "GHOST", "BLADE"};
		topScores = new int[]{9500, 9000, 7000, 5000, 3000, 500};
		playerNames = new String[]{"", "", "", "", "", ""};
		savedLevels = new int[]{0, 0, 0, 0, 0, 0};
		saveCount = 0;
		currentSlot = 0;
		quitRequested = false;
		loadFailed = false;
		initialized = false;

		// Resource base names for music; the .ott extension is added in loadSounds.
		soundNames = new String[]{"music_title"};
		soundDataOne = new byte[]{2, 74, 58, 64, 4, 0, 11, 28, -94, 52, 65, -86, 0, 0};
		soundDataTwo = new byte[]{2, 74, 58, 64, 4, 0, 17, 28, -126, -76, 51, 68, -107, -95, -102, 26, -96, 0};
		soundDataThree = new byte[]{2, 74, 58, 64, 4, 0, 13, 28, 86, -118, 43, 68, 28, -96, 0};
		soundDataFour = new byte[]{2, 74, 58, 64, 4, 0, 15, 28, -125, 84, 73, -86, 32, -43, 0, 0};
	}


	/**
	 * Sets up fields only; nothing is loaded and no thread starts until start() is called.
	 */
	public GameScreen(RogueTrooper midlet) {
		// Runs two gc passes and a 500 ms sleep before anything is allocated.
		collectGarbage();
		app = midlet;
		screenWidth = 128;
		screenHeight = 160;
		System.out.println("w: " + getScreenWidth() + " | h: " + getScreenHeight());
		// The canvas and base-class sizes are copied from the fixed 128×160, so drawing assumes
		// that size everywhere.
		canvasWidth = screenWidth;
		canvasHeight = screenHeight;
		super.width = screenWidth;
		super.height = screenHeight;
		gameThread = null;
		quitRequested = false;
		initialized = false;
		// Stays false until start(), so the run loop and the resume paths see the game as stopped.
		running = false;
		// -1 means no pause dialog is waiting to return anywhere.
		pendingState = -1;
	}

	/**
	 * Clears the world first so old slots can be reclaimed, then refills every pool.
	 */
	private static void initWorld() {
		clearWorld();
		// Reset counters
		frameCount = 0;
		gameTicks = 0L;
		levelIndex = 0;
		highlightRank = -1;

		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Particle();
		}
		// Runs after the particle slots exist, since the tables belong to the particle code.
		Particle.initTables();

		// Entity slots
		for (int i = 0; i < entities.length; i++) {
			// The cast to byte holds because the array has 80 slots.
			entities[i] = new Sprite((byte) i);
		}

		// Player character
		player = new GameScene();

		resumeRequested = false;
		resumeAfterHide = false;
	}

	/**
	 * Drops references to tiles, particles, sprites and the player so they can be reclaimed before
	 * reallocation.
	 */
	private static void clearWorld() {
		for (int i = 0; i < 96; i++) {
			tileImages[i] = null;
		}
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				particles[i] = null;
			}
		}
		if (entities != null) {
			for (int i = 0; i < entities.length; i++) {
				entities[i] = null;
			}
		}
		player = null;
	}


	// ─── Frame / Time ─────────────────────────────────────────────────────────
	private static void advanceTime() {
		// Adds a fixed 70, one frame period, instead of reading the clock, so game time advances
		// by frame count and stops while gameplay is not drawn.
		gameTicks += 70L;
	}

	public static long getGameTicks() {
		return gameTicks;
	}

	/**
	 * Updates every slot, active or not, so all 40 must have been created by initWorld.
	 */
	private static void updateParticles() {
		byte n = 0;
		while (n < particles.length) {
			particles[n].update();
			n++;
		}
	}

	/**
	 * Deactivates all particles at once, used on pause, hide and level start.
	 */
	private static void resetParticles() {
		byte n = 0;
		while (n < particles.length) {
			particles[n].active = false;
			n++;
		}
	}

	// Set flash countdown to 1000 ms, or 500 ms when keepItem is false
	public static void setFlashTimer(boolean keepItem) {
		int extraTime = 1000;
		if (!keepItem) extraTime = 500;
		// Deadline in game ticks: 1000 equals about 14 gameplay frames of 70.
		flashUntil = getGameTicks() + extraTime;
	}

	// Reset score, mission stats and timers
	private static void resetStats() {
		score = 0;
		messageUntil = 0L;
		hudFlashUntil = 0L;
		flashUntil = 0L;
		shotsFired = 0;
		walkersDestroyed = 0;
		soldiersKilled = 0;
		sitesDestroyed = 0;
		// A single line holding one space, terminated by '|' as drawScrollingText needs, so a
		// message drawn before any real one shows as blank.
		message = " |";
	}

	/**
	 * Only the main_menu image is kept; it is the backdrop that drawBackground paints for most
	 * menu states.
	 */
	private static void loadMenuImages() {
		mainMenuImage = loadImage("main_menu");
		loadImage("mission");
	}

	private static void createLevel() {
		// Frees memory before the new map is allocated for levelIndex.
		System.gc();
		level = new TileMap((byte) levelIndex);
	}

	private void releaseImages() {
		// hudIcons is emptied and then dropped; fonts and splash sheets are released along with
		// the images.
		if (hudIcons != null) {
			for (int l = 0; l < Constants.hudIconNames.length; l++) {
				hudIcons[l] = null;
			}
		}
		hudIcons = null;
		mainMenuImage = null;
		soundOnImage = null;
		soundOffImage = null;
		animsImage = null;
		tilesetA = null;
		tilesetB = null;
		tilesetC = null;
		firingImage = null;
		fontBold = null;
		splashIntro = null;
		splashBlue = null;
		splashWhite = null;
		splashBlack = null;
		fontSmall = null;
		fontChip = null;
	}

	// Draw the speaker message box (if timer active)
	private void drawMessageBox(Graphics g) {
		// Draws two boxes, the speaker name strip and the message body below it, both in the chip
		// font. Each line of message must end in '|' for drawScrollingText to show it.
		if (getGameTicks() < messageUntil && message != null) {

			g.setClip(0, 0, canvasWidth, canvasHeight);
			String[] speakers = {
					"GUNNAR:|", "HELM:|", "BAGMAN:|"
			};

			g.setColor(11206570);
			g.fillRect(11, 110, 40, 10);
			g.setColor(0);

			g.drawRect(11, 110, 40, 10);
			// maxY of canvasHeight with 7 px lines allows up to 22 lines, and lines below the
			// soft-key bar are skipped.
			drawScrollingText(g, 0, 13, 111, canvasHeight, 7, speakers[messageSpeaker], false, true);

			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(16777215);
			g.fillRect(11, 120, 108, 39);
			g.setColor(0);
			g.drawRect(11, 120, 108, 39);

			g.setClip(0, 0, canvasWidth, canvasHeight);
			drawScrollingText(g, 0, 13, 122, canvasHeight, 7, message, false, true);
		}
	}

	// Show a message with speaker id for 3.5 seconds
	public static void showMessage(String print, byte speaker) {
		message = print;
		// 3500 ticks at 70 per frame keep the box up for 50 gameplay frames.
		messageUntil = getGameTicks() + 3500L;
		messageSpeaker = speaker;
	}

	// Add to score
	public static void addScore(int pts) {
		score += pts;
	}

	// ─── Main game render called each tick while state == 5 ───────────────────
	private void renderGame(Graphics g) {
		// Updates happen in a fixed order: clock, input, camera, particles, player, sprites and
		// effects, so everything is drawn in its new positions from this same frame.
		advanceTime();

		player.readInput();
		TileMap.updateCamera(false);
		updateParticles();
		player.update();
		Sprite.updateAll(TileMap.getCameraScreenX(), TileMap.getCameraScreenY());
		TileMap.spawnEffects();

		// Draw
		g.setClip(0, 0, super.width, super.height);
		// Any drawing exception is printed and swallowed, so one bad frame does not end the game
		// thread.
		try {
			// GameScene state 5 swaps the world view for the radar on a dark fill; the right soft
			// key and the in-game menu move it to and from 2.
			if (GameScene.state != 5) {
				level.drawTiles(g);
				GameScene.drawBullets(g);
				Sprite.draw(g);
				Particle.drawAll(g);
				drawEnemyHealth(g);
			} else {
				g.setColor(0, 43, 0);
				g.fillRect(0, 0, super.width, super.height);
				drawRadar(g);
			}
			GameScene.drawScanlines(g);
			drawMessageBox(g);
			drawHud(g);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error drawing");
		}
	}

	// Show health bar above the last hit target while active
	private void drawEnemyHealth(Graphics g) {
		// Shown until Sprite.hitShownUntil in game ticks, at the last hit position converted to
		// screen space by the camera.
		if (getGameTicks() < Sprite.hitShownUntil) {
			g.setClip(0, 0, super.width, super.height);
			int spriteX = Sprite.prevHitX - TileMap.getCameraScreenX();
			int spriteY = Sprite.prevHitY - TileMap.getCameraScreenY();
			final int barX = spriteX;
			final int barY = spriteY - 10;
			final int BAR_W = 32;
			// The ratio targetX/targetY in 8.8 fixed point, times 32.0 (8192), shifted back to
			// whole pixels. Example: 3/4 gives fixedDivide(768, 1024) = 192, that is 0.75;
			// fixedMultiply(192, 8192) = 6144; 6144 >> 8 = 24 px of the 32 px bar.
			int fillW = fixedMultiply(fixedDivide(Sprite.targetX << 8, Sprite.targetY << 8), 8192) >> 8;
			// Keeps a 2 px sliver visible even when the ratio rounds down to nothing.
			if (fillW < 2) {
				fillW = 2;
			}
			g.setColor(0);
			// Background + fill + outline
			g.fillRect(barX, barY, BAR_W, 3);
			g.setColor(16777028);
			g.fillRect(barX, barY, fillW, 3);
			g.setColor(16777215);
			g.drawRect(barX, barY, BAR_W, 3);
		}
	}

	/**
	 * Shows a 32×40 tile window at 4 px per tile, filling the 128×160 canvas. The world uses 16
	 * units per tile, so the player's tile comes from dividing by 16.
	 */
	private void drawRadar(Graphics g) {
		int MAP_W = 32;
		int MAP_H = 40;

		int playerTX = GameScene.playerWorldX / 16 - MAP_W / 2;
		// ty starts 20 tiles below the player and decreases as rows move up the screen, so the
		// window is centred vertically on the player.
		int playerTY = GameScene.playerWorldY / 16 + MAP_H / 2;

		int tx = playerTX;
		int ty = playerTY;

		g.setColor(60, 92, 45);
		for (int row = MAP_H; row > 0; row--) {
			tx = playerTX;
			for (int col = 0; col < MAP_W; col++) {
				if (tx > -1 && tx < TileMap.mapWidth && ty > -1 && ty < TileMap.mapHeight) {
					byte tile = TileMap.getTile(tx, ty);
					if (!TileMap.isOccupied(tile)) {
						// Only unoccupied tiles are filled, so the blocks left dark are the
						// occupied ones.
						g.fillRect(col << 2, row << 2, 4, 4);
					}
				}
				tx++;
			}
			ty--;
		}

		// Draw entity dots on minimap
		for (int i = 0; i < entities.length; i++) {
			Sprite e = entities[i];
			// Slots in state 101 are left out of the radar.
			if (e.state == 101) continue;

			// World offsets divided by 4 match the 4 px per 16-unit tile scale, and the dots are
			// then placed relative to the screen centre.
			int dx = (e.posX - GameScene.playerWorldX) >> 2;
			int dy = (e.posY - GameScene.playerWorldY) >> 2;

			int dotColor = 0;

			// Sprite types not listed keep colour 0 and are not drawn; type 7 appears only while
			// the drone is out.
			switch (e.type) {
				case 1:
					dotColor = 16777215;
					break;
				case 4:
				case 5:
				case 8:
				case 25:
				case 27:
				case 28:
				case 31:
					dotColor = 16711680;
					break;
				case 6:
				case 12:
					dotColor = 15785764;
					break;
				case 7:
					if (GameScene.droneOut) dotColor = 11184810;
					break;
			}

			if (dotColor != 0) {
				int px = dx + (super.width >> 1);

				int py = dy + (super.height >> 1);

				g.setColor(dotColor);
				g.fillRect(px, py, 4, 4);
			}
		}
	}

	// ─── HUD ──────────────────────────────────────────────────────────────────
	private void drawHud(Graphics g) {
		// The health fill is GameScene.health pixels wide inside a 40 px outline centred on the
		// screen.
		g.setClip(0, 0, super.width, super.height);
		int barX = (canvasWidth >> 1) - 20;
		int BAR_Y = 1;

		// Health bar: white top strip, blue fill, black border
		g.setColor(16777215);
		g.fillRect(0, 0, 128, 10);
		if (GameScene.health > 0) {
			g.setColor(4474111);
			g.fillRect(barX, BAR_Y, GameScene.health, 4);
		}
		g.setColor(0);
		g.drawRect(barX, BAR_Y, 40, 4);

		// Flashing alert icon in the bottom-right corner while hudFlashUntil is active
		if (getGameTicks() < hudFlashUntil && (frameCount >> 1 & 1) == 0) {
			// The 17×17 clip cuts one cell out of hudIcons[1], which is drawn shifted left by 120
			// and up by 80.
			g.setClip(screenWidth - 18, screenHeight - 20, 17, 17);
			g.drawImage(hudIcons[1], screenWidth - 18 - 120, screenHeight - 20 - 80, 20);
		}

		// Top-left score, top-right ammo
		scratchText = "sc." + score + " g." + GameScene.ammo;
		// Score at the top left, and ammo 12 px in from the right edge.
		fontChip.drawText(g, "" + score, 1, 1);
		fontChip.drawText(g, "" + GameScene.ammo, canvasWidth - 12, 1);
	}

	// ─── Find free particle slot ─────────────────────────────────────────────────
	public static int findFreeParticle() {
		// Prefers an inactive slot; otherwise it reuses the first particle in state 1. Returns -1
		// when every slot is busy, so callers must check for it.
		for (int i = 0; i < particles.length; i++) {
			if (!particles[i].active) return i;
		}
		for (int i = 0; i < particles.length; i++) {
			if (particles[i].state == 1) return i;
		}
		return -1;
	}

	public final void start() {
		// The world and assets must exist before initialized is set, because paint runs nothing
		// until then.
		initWorld();
		loadAssets();
		initialized = true;
		running = true;
		super.startThread();
	}

	private void loadAssets() {
		// Loads only what the language and sound screens need; fonts, texts and the rest wait for
		// the staged load in state 2.
		initFonts(0);

		soundOffImage = null;
		soundOffImage = loadImage("soundoff");
		soundOnImage = null;
		soundOnImage = loadImage("soundon");
		logoImage = null;
		logoImage = loadImage("logo");
		loadImage("loading_skull");
		loadImage("language_backg");
		loadImage("language_flags");
		languageIndex = 0;
		loadSounds();

		loadStep = 0;
		// The first state shown is the language choice.
		setState(27);
		stateStartTime = System.currentTimeMillis();
		setMenuPosition(16777215, 0);
		gameOverPending = false;
		resetParticles();
	}

	/**
	 * The listed states get only the flat fill; every other state also draws the main menu image.
	 */
	private void drawBackground(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(1192754);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		switch (super.state) {
			case 8:
			case 13:
			case 18:
			case 21:
			case 24:
			case 29:
			case 30:
			case 35:
				break;
			default:
				g.drawImage(mainMenuImage, 0, 0, 0);
				break;
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Runs as load step 0, resetting bar sizes, the save store, deferred save and fade counters,
	 * and the frame timers.
	 */
	private void resetGame() {
		cursorChar = 0;
		barWidth = canvasWidth - 40;
		barHeight = 6;

		saveStore = null;
		saveStore = new SaveData();
		saveStep = 0;
		fadeTicks = 0;
		frameStart = System.currentTimeMillis();
		frameTime = frameStart;
		frameEnd = frameStart;
		resetMenuState();
	}

	private void resetMenuState() {
		cursorChar = 0;
		creditsStart = 0L;
		cursorChar = 0;
		// 33 is the first grid position, so the name cursor starts on the first letter.
		cursorCode = 33;
		pageIndex = 0;
		playerName = "";
		nameTyped = false;
	}

	public static String playerName;

	/**
	 * Linear blend using an 8-bit fraction t = (now - start)·256 / duration. Example: from 160 to
	 * -350 halfway through, t = 128, (510·128) >> 8 = 255, giving 160 - 255 = -95.
	 */
	private static int interpolate(long now, long start, int duration, int startValue, int endValue) {
		long t = (now - start << 8) / duration;
		long value = (startValue - endValue) * t;
		return startValue - (int) (value >> 8);
	}

	/**
	 * The offset is added to the base-class row height and scroll fields, so repeated calls
	 * accumulate; an offset of 0 leaves them as they are.
	 */
	private final void setMenuPosition(int position, int offset) {
		menuPos = position;
		menuCursor = 0;
		menuRowIndex = 0;
		super.rowHeight += offset;
		super.scrollX += offset;
		super.scrollY += offset;
		updateMenuY();
	}

	private static int getRightPadding() {
		return 0;
	}

	private static int getBottomPadding() {
		return 0;
	}

	/**
	 * Draws two four-line arrowheads: the left one only when value > 0 and the right one only when
	 * value < limit. For help page 0 of 8, only the right arrow shows.
	 */
	private static void drawCornerMarks(Graphics g, int leftX, int rightX, int y, int color, int value, int limit) {
		int i = 0;
		g.setColor(color);

		while (i < 4) {
			if (value > 0) {
				g.drawLine(leftX - i, y + i, leftX - i, y + 6 - i);
			}
			if (value < limit) {
				g.drawLine(rightX + i, y + i, rightX + i, y + 6 - i);
			}
			i++;
		}
	}

	/**
	 * Progress is clamped to max. The fill grows by barWidth / max pixels per step, computed in
	 * integer arithmetic first; with 88 px and 17 steps that is 5 px per step.
	 */
	private void drawLoadingBar(Graphics g, int progress, int max) {
		if (progress > max) {
			progress = max;
		}
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(16777215);
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(124, 174, 156);
		drawCenteredText(g, "ROGUE TROOPER", 2, 0);
		int y = super.height / 3 * 2;
		g.fillRect(getScreenWidth() / 2 - barWidth / 2, y, barWidth / max * progress, barHeight);
		g.setColor(0);
		g.drawRect(getScreenWidth() / 2 - barWidth / 2, y, barWidth, barHeight);
	}

	/**
	 * A 64 px bar at y 139 under the loading line; with max 8 the fill grows by 8 px per step.
	 */
	private void drawProgressBar(Graphics g, int progress, int max) {
		int barWidth = canvasWidth / 2;
		if (progress > max) {
			progress = max;
		}
		g.setClip(0, 0, canvasWidth, canvasHeight);
		drawTextLine(g, 0, 146, texts[41], true);
		g.setColor(12373137);
		g.fillRect(canvasWidth / 2 - barWidth / 2, 139, barWidth / max * progress, 4);
		g.setColor(8947848);
		g.drawRect(canvasWidth / 2 - barWidth / 2, 139, barWidth / max * max, 4);
	}

	// Draws the outlined exit label and checks for the exit key
	private void drawExitLabel(Graphics g) {
		// The label is drawn four times, offset one pixel left, up, right and down, to outline it,
		// and then once more on top.
		byte dx[] = { -1, 0, 1, 0 };
		byte dy[] = { 0, -1, 0, 1 };

		super.drawBackdrop(g);
		final int rh = super.rowHeight;
		g.setClip(0, 0, canvasWidth, canvasHeight);
		final int menuY = canvasHeight - rh - getBottomPadding();

		g.setColor(116, 186, 204);
		for (int i = 0; i < 4; i++) {
			drawString(g, exitLabels[languageIndex], dx[i] + canvasWidth - g.getFont().stringWidth(exitLabels[languageIndex]) - getRightPadding(), dy[i] + menuY, 0);
		}
		drawString(g, exitLabels[languageIndex], canvasWidth - g.getFont().stringWidth(exitLabels[languageIndex]) - getRightPadding(), menuY, 11184810);

		checkExitKey();
	}

	/**
	 * Polled even inside long loading loops, so the exit bit sets quitRequested while a step is
	 * still running; run() quits after that frame.
	 */
	private static void checkExitKey() {
		if ((BaseCanvas.keyMask & 0x200) == 512) quitRequested = true;
	}

	// Main state dispatcher — keyed on this.state
	private final void runStateFrame(Graphics g) {
		// Gameplay is handled before the switch; every other state goes through the switch below.
		final int state = super.state;

		frameCount++;

		// ── State 5: main gameplay ─────────────────────────────────────────────────
		if (state == 5) {
			// Stores the reached level in the slot. A new high score (already saved by
			// checkHighScore) leads to state 16; otherwise the game is saved and state 28 follows,
			// both through transition state 23.
			if (gameOverPending) {
				gameOverPending = false;
				savedLevels[currentSlot] = levelIndex;
				nextState = checkHighScore() ? 16 : 28;
				if (nextState == 28) SaveData.saveGame();
				showResultScreen();
				resetStats();
				return;
			}
			if (levelDonePending) {
				levelDonePending = false;
				// After the increment, level 3 is stepped over, and past level 5 the game is
				// complete.
				levelIndex++;
				// Level 3 is skipped.
				if (levelIndex == 3) levelIndex++;

				// End-of-game check
				if (levelIndex > 5) {
					// Finishing the last level wraps the slot back to level 0 before the
					// transition to state 20.
					levelIndex = 0;
					savedLevels[currentSlot] = levelIndex;
					// checkHighScore saves when it inserts a score, so the separate save is needed
					// only when it does not.
					if (!checkHighScore()) {
						SaveData.saveGame();
					}
					nextState = 20;
					showResultScreen();
					return;
				} else {
					savedLevels[currentSlot] = levelIndex;
					SaveData.saveGame();
				}
				nextState = 30;
				showResultScreen();
				return;
			} else if (backPending) {
				// backPending restarts the level load sequence for the current level.
				startLoadScreen();
				return;
			}
			// While playing, no return state is pending, so pause requests are allowed.
			pendingState = -1;
			super.drawBackdrop(g);
			renderGame(g);
			handleInput();
			return;
		}

		switch (state) {
			// State 33 resets the startup load and then falls through to state 2 in the same
			// frame.
			case 33:
				setState(2);
				stateStartTime = System.currentTimeMillis();
				loadStep = 0;
				soundOnImage = null;
				soundOffImage = null;
			case 2:
				soundOnImage = null;
				soundOffImage = null;
				drawLoadingBar(g, loadStep, 17);
				drawExitLabel(g);
				// A failure flagged during the previous step, or by hideNotify, restarts the load
				// from step 0.
				if (loadFailed) {
					loadStep = 0;
					loadFailed = false;
					return;
				}
				// Steps 0..16: load stages
				if (loadStep < 17) {
					runLoadStep(loadStep);
					if (!loadFailed) {
						loadStep++;
						return;
					}
					loadStep = 0;
					loadFailed = false;
					return;
				}
				// Step 17+: transition to the splash screens
				if (loadStep >= 17 && !loadFailed) {
					collectGarbage();
					stateStartTime = System.currentTimeMillis();
					setState(3);
					return;
				}
				return;

			// ── State 3: splash screens ──────────────────────────────────────────
			case 3:
				// The splash sequence is timed from stateStartTime, splashDelay per image, and
				// after four images it shows the title and opens the main menu.
				logoImage = null;
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				if (System.currentTimeMillis() < stateStartTime + splashDelay) {
					g.setColor(16777215);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					splashIntro.drawImage(g, 22, 65);
				} else if (System.currentTimeMillis() < stateStartTime + splashDelay * 2L) {
					g.setColor(0x3375c9);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					splashBlue.drawImage(g, 22, 40);
				} else if (System.currentTimeMillis() < stateStartTime + splashDelay * 3L) {
					g.setColor(0);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					splashBlack.drawImage(g, 22, 62);
				} else if (System.currentTimeMillis() < stateStartTime + splashDelay * 4L) {
					g.setColor(16777215);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					splashWhite.drawImage(g, 22, 70);
				} else {
					drawBackground(g);
					super.drawBackdrop(g);
					drawTextLine(g, 2, canvasHeight - 7, texts[36], false);
					splashIntro = null;
					splashBlue = null;
					splashBlack = null;
					splashWhite = null;
					if (resumeAfterHide) {
						setState(36);
						return;
					}
					// Action -6 resets the name state and sets state 4, so this title branch runs
					// for only one frame.
					handleMenuAction(-6);
					running = true;
					musicOn = false;
					if (1 == soundSetting) {
						musicOn = true;
						playSoundTimed(0, 1000000);
					}
				}
				drawExitLabel(g);
				return;

			// ── Menu screens ─────────────────────────────────────────────────────
			case 4:
				// The main menu clears the high-score highlight and then shares the common menu
				// path below.
				highlightRank = -1;
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 24:
			case 25:
			case 26:
			case 28:
			case 29:
			case 30:
			case 35:
			case 37:
				// Background, then menuTable-driven drawing, then key handling, so keys read here
				// take effect in the next frame's drawing.
				drawBackground(g);
				drawMenuScreen(g);
				handleKeyInput();
				if (saveStep > 0) {
					g.setClip(0, 0, canvasWidth, canvasHeight);
					drawTextLine(g, 0, 146, texts[41], true);
					// Saves two frames after saveStep is set, once the loading line has been
					// painted.
					if (++saveStep == 3) {
						SaveData.saveGame();
						loadFailed = false;
						saveStep = 0;
					}
				}
				if (fadeTicks > 0) {
					g.setClip(0, 0, canvasWidth, canvasHeight);
					drawTextLine(g, 0, 146, texts[41], true);
					// Two frames after music is enabled, it starts the music and moves to state 7.
					if (++fadeTicks == 3) {
						collectGarbage();
						if (soundSetting == 1) {
							musicOn = true;
							playSoundTimed(0, 1000000);
						}
						fadeTicks = 0;
						setState(7);
					} else {
						return;
					}
				} else {
					return;
				}
			// Java matches case labels wherever they sit, so the cases below this default are
			// still reached.
			default:
				return;

			// ── State 21: level loading ──────────────────────────────────────────
			case 21:
				// The level briefing stays on screen while the eight level-load steps run, one per
				// frame.
				drawBackground(g);
				drawScrollingText(g, 0, 7, 42, canvasHeight, 7, texts[49 + levelIndex], false, false);
				drawProgressBar(g, loadStep, 8);
				if (loadFailed) {
					loadStep = 0;
					loadFailed = false;
					return;
				}
				if (loadStep < 8) {
					// loadStep advances even when this step fails; the next frame sees loadFailed
					// and restarts from 0.
					runLevelLoadStep(loadStep);
					loadStep++;
					return;
				}
				if (loadStep >= 8 && !loadFailed) {
					collectGarbage();
					setState(5);
					backPending = false;
					return;
				}
				return;

			// ── State 23: switch to the queued next state ───────────────────────
			case 23:
				// Moves to the state queued in nextState and restarts the music if it is enabled.
				collectGarbage();
				setState(nextState);
				if (1 == soundSetting) {
					collectGarbage();
					musicOn = true;
					playSoundTimed(0, 1000000);
				}
				drawExitLabel(g);
				return;

			// ── State 27: language select ───────────────────────────────────────
			case 27:
				// Language choice: bits 0x1 and 0x2 move within 0..4, and bits 0x10 or 0x100
				// confirm and go to the sound choice.
				int rh = super.rowHeight;
				int y = 0;
				g.setColor(16777215);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				super.drawBackdrop(g);
				for (int i = 0; i < 5; i++) {
					if (languageIndex == i) {
						g.setColor(0);
						g.fillRect(4, 30 + i * (rh + 4) - 3, super.width - 8, rh + 4);
						drawCenteredText(g, languageNames[i], 30 + i * (rh + 4), 16777215);
					} else {
						drawCenteredText(g, languageNames[i], 30 + i * (rh + 4), 0);
					}
				}
				final int menuY = canvasHeight - rh - getBottomPadding();
				drawString(g, selectLabels[languageIndex], 2, menuY, 0);
				drawString(g, exitLabels[languageIndex], canvasWidth - g.getFont().stringWidth(exitLabels[languageIndex]) - getRightPadding(), menuY, 0);
				if (BaseCanvas.keyPending == 1) {
					if ((BaseCanvas.keyMask & 0x1) == 1) {
						BaseCanvas.keyPending = 0;
						if (languageIndex > 0) {
							languageIndex = (byte) (languageIndex - 1);
						}
					} else if ((BaseCanvas.keyMask & 0x2) == 2) {
						BaseCanvas.keyPending = 0;
						if (languageIndex < 4) {
							languageIndex = (byte) (languageIndex + 1);
						}
					}
				}
				if ((BaseCanvas.keyMask & 0x10) == 16 || (BaseCanvas.keyMask & 0x100) == 256) {
					super.state = 34;
					BaseCanvas.keyPending = 0;
					loadFailed = false;
				} else if ((BaseCanvas.keyMask & 0x200) == 512) {
					quitRequested = true;
				}
				return;

			// ── State 34: sound on/off choice ───────────────────────────────────
			case 34:
				// Bit 0x100 turns all sound off and bit 0x200 turns it on; both start the staged
				// load in state 2.
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				g.drawImage(logoImage, 36, 5, 0);
				g.drawImage(soundOffImage, 4, super.height - 25, 0);
				g.drawImage(soundOnImage, super.width - 23, super.height - 25, 0);
				if (BaseCanvas.keyPending == 1) {
					if ((BaseCanvas.keyMask & 0x100) == 256) {
						soundSetting = 0;
						soundEnabled = 0;
						BaseCanvas.keyPending = 0;
						super.state = 2;
						return;
					} else if ((BaseCanvas.keyMask & 0x200) == 512) {
						soundSetting = 1;
						musicOn = true;
						soundEnabled = 1;
						BaseCanvas.keyPending = 0;
						BaseCanvas.keyMask = 0;
						super.state = 2;
						return;
					}
				}
				return;

			// ── State 36: title screen shown after returning from a hide ───────
			case 36:
				// Reached after a hide during startup: the title waits for bit 0x100 and then
				// opens the main menu as the splash sequence does.
				drawBackground(g);
				super.drawBackdrop(g);
				drawTextLine(g, 2, canvasHeight - 7, texts[36], false);
				if (BaseCanvas.keyPending == 1) {
					if ((BaseCanvas.keyMask & 0x100) == 256) {
						handleMenuAction(-6);
						running = true;
						musicOn = false;
						if (1 == soundSetting) {
							musicOn = true;
							playSoundTimed(0, 1000000);
						}
					}
					BaseCanvas.keyPending = 0;
				}
		}
	}

	// ─── Load Step Handler ────────────────────────────────────────────────────
	private final void runLoadStep(int step) {
		// Any exception escaping a step resets loadStep. Steps that catch their own errors set
		// loadFailed instead, and state 2 restarts the whole sequence.
		try {
			switch (step) {
				case 0:
					collectGarbage();
					resetGame();
					break;
				case 1:
					// Drops the previous texts and images so a repeated load does not hold two
					// copies.
					texts = null;
					textBuffer = null;
					releaseImages();
					collectGarbage();
					break;
				case 2:
					collectGarbage();
					tilesetA = loadImage("world0_tileset");
					// All three tileset fields point to the same image.
					tilesetB = tilesetA;
					tilesetC = tilesetA;
					break;
				case 3:
					soundReady = false;
					SaveData.loadGame();
					// The default high scores are copied only when soundReady is true after
					// SaveData.loadGame.
					if (soundReady) {
						copyHighScores();
					}
					break;
				case 4:
					try {
						fontBold = new Font2("fnt_b.png");
						fontBold.setGlyphWidths(Constants.boldFontWidths, 7);
					} catch (Exception e) {
						loadFailed = true;
					}
					try {
						fontSmall = new Font2("fnt_s.png");
						fontSmall.setGlyphWidths(Constants.smallFontWidths, 7);
						fontChip = new Font2("fnt_chip.png");
						fontChip.setGlyphWidths(Constants.chipFontWidths, 7);
					} catch (Exception e) {
						loadFailed = true;
					}
					break;
				case 5:
					try {
						// Space for the 99 strings, with a temporary raw buffer that is released
						// right after parsing.
						texts = new String[99];
						textBuffer = new byte[8000];
						loadTexts(texts, languageIndex);
						textBuffer = null;
						collectGarbage();
					} catch (Exception e) {
						loadFailed = true;
					}
					break;
				case 6:
					try {
						splashIntro = new Font2("playerone1.png");
						splashIntro.setGrid(1, 1);
						splashBlue = new Font2("rgl.png");
						splashBlue.setGrid(1, 1);
					} catch (Exception e) {
						loadFailed = true;
					}
					break;
				case 7:
					try {
						splashBlack = new Font2("rebellion.png");
						splashBlack.setGrid(1, 1);
						splashWhite = new Font2("sogames.png");
						splashWhite.setGrid(1, 1);
					} catch (Exception e) {
						loadFailed = true;
					}
					break;
				case 8:
					animsImage = null;
					animsImage = loadImage("rt_anims");
					break;
				case 9:
					firingImage = null;
					firingImage = loadImage("rt_firing");
					break;
				case 10:
					loadMenuImages();
					break;
				case 11:
					hudIcons = new Image[Constants.hudIconNames.length];
					for (int i = 0; i < Constants.hudIconNames.length; i++) {
						hudIcons[i] = loadImage(Constants.hudIconNames[i]);
					}
					break;
				case 12:
					collectGarbage();
					break;

				case 13:
					break;

				case 17:
					break;

				// Steps 14 and up: create blank tile images, then hold the loading screen for 2.5 s
				default: {
					long pause = System.currentTimeMillis() + 2500L;
					try {
						// Step 14 fills slots 0–31, step 15 slots 32–63 and step 16 slots 64–95,
						// each with blank 16×16 images.
						int idx = 32 * (step - 14);
						for (int i = 0; i < 32; i++) {
							tileImages[idx] = Image.createImage(16, 16);
							idx += 1;
							checkExitKey();
						}
					} catch (Exception e) {
					}

					// Busy-waits for the rest of the 2.5 s pause, still polling the exit key.
					while (System.currentTimeMillis() < pause) {
						checkExitKey();
					}
					break;
				}
			}
		} catch (Exception e) {
			loadStep = 0;
		}
	}

	// Find the menuTable row whose first entry matches the state
	private static boolean findMenuRow(byte rowState) {
		// Returns false and leaves menuRowIndex untouched when no row has this state.
		boolean found = false;
		int length = menuTable.length;
		for (int i = 0; i < length; i++) {
			if (menuTable[i][0] == rowState) {
				menuRowIndex = (byte) i;
				found = true;
				break;
			}
		}
		return found;
	}

	// ─── Menu Actions ────────────────────────────────────────────────────────
	private final void handleMenuAction(int action) {
		// Values ≥ 0 are states and are entered directly, with the list cursor reset.
		if (action >= 0) {
			menuCursor = 0;
			setState(action);
			return;
		}

		switch (action) {
			case -10:
				// With no saves, the new-game screen (state 25); otherwise the slot list (state
				// 6).
				if (saveCount == 0) {
					setState(25);
				} else {
					setState(6);
				}
				break;
			case -9:
				nextState = 4;
				showResultScreen();
				break;
			case -8:
				resumeFromPause();
				break;
			case -7:
				// All three slots used leads to state 19; otherwise the next free slot index
				// becomes currentSlot and name entry (state 12) opens.
				if (saveCount >= 3) {
					setState(19);
				} else {
					currentSlot = saveCount;
					setState(12);
				}
				break;
			case -6:
				resetMenuState();
				setState(4);
				break;
			case -5:
				levelIndex = 0;
				// Starts a new game. If nothing was typed, the name defaults to "PLR"; with the
				// cheat unlocked, the cheat level replaces level 0.
				if (!nameTyped) {
					playerName = "PLR";
				}
				if (playerName.equals("MARSHALL")) cheatUnlocked = true;
				if (cheatUnlocked) {
					levelIndex = cheatLevel;
				}
				for (int i = 0; i < 3; i++) {
					// A name that matches one of the three slots gets the slot number appended,
					// after cutting 8-character names to 7. Example: "ACE" in slot 1 becomes
					// "ACE2".
					if (playerName.equals(playerNames[i])) {
						if (playerName.length() < 8) {
							playerName = playerName + "" + (currentSlot + 1);
						} else {
							scratchText = playerName.substring(0, 7);
							playerName = scratchText + "" + (currentSlot + 1);
						}
					}
				}

				playerNames[currentSlot] = playerName;
				savedLevels[currentSlot] = 0;
				if (saveCount < 3) {
					saveCount += 1;
				}
				resetStats();
				nameEntered = true;
				setState(13);
				break;
			case -2:
				// Music setting from the list cursor. Turning it off stops sound and returns to
				// state 7; turning it on leaves the start to the fadeTicks countdown.
				if (soundSetting != menuCursor) {
					soundSetting = menuCursor;
					if (soundSetting == 0) {
						stopAllSounds();
						musicOn = false;
						setState(7);
						break;
					} else {
						musicOn = true;
						fadeTicks = 1;
					}
				}
				break;
			case -1:
				// Sound-effects setting from the list cursor, starting or stopping the music right
				// away; state 7 follows either way.
				if (soundEnabled != menuCursor) {
					soundEnabled = menuCursor;
					if (soundEnabled == 1) {
						playSoundTimed(0, 1000000);
						musicOn = true;
					} else {
						stopAllSounds();
						musicOn = false;
					}
				}
				setState(7);
				break;
		}
	}


	// Draw centered string using system Font
	private static void drawCenteredText(Graphics g, String text, int y, int color) {
		Font f = g.getFont();
		g.setColor(color);
		g.drawString(text, (canvasWidth - f.stringWidth(text)) / 2, y, 0);
	}

	// Draw a text line — optionally centered
	private final void drawTextLine(Graphics g, int x, int y, String text, boolean center) {
		// Uses the small bitmap font; centring halves the measured text width around the canvas
		// centre.
		Font2 f = fontSmall;
		int drawX = x;
		if (center) {
			int w = fontSmall.textWidth(text);
			drawX = canvasWidth / 2 - w / 2;
		}
		f.drawText(g, text, drawX, y);
	}

	// Draw '|'-separated lines, revealing the current line one character at a time
	private final boolean drawTypewriterText(Graphics g, int startLine, int x, int y, int maxY, int lineH, String text) {
		// Skips startLine '|'-terminated lines and then walks up to maxY / lineH lines. Lines
		// before typeLine are drawn in full, the line at typeLine is drawn up to typeCursorX with
		// a blinking bar, and drawing stops there. Returns false when the text ends before the
		// screen is full, and exceptions are swallowed.
		int t = 0;
		int i = 0;
		int scrollIdx = maxY / lineH;
		int scrollI = 0;
		int cursorY = y;
		boolean completed = true;
		// The reveal moves one character every other frame.
		if ((frameCount & 1) == 0) typeCursorX++;
		try {
			while (i < startLine) {
				int sepIdx = text.indexOf(124, t);
				// Moves t just past the '|' separator, character 124.
				t += sepIdx - t + 1;

				i++;
			}
			scrollI = startLine;
			while (scrollI < startLine + scrollIdx) {
				if (t >= text.length()) {
					completed = false;
					break;
				}
				scratchText = text.substring(t, text.indexOf(124, t));
				int nextIdx = text.indexOf(124, t) - t;
				if (nextIdx > 0) {
					if (scrollI < typeLine) {
						// All previous lines fully shown
						fontSmall.drawText(g, scratchText, x, cursorY);
					} else if (scrollI == typeLine) {
						// Current partially-typed line
						String partial = scratchText.substring(0, typeCursorX);
						// When the cursor reaches the line length, typing moves on to the next
						// line at column 0.
						fontSmall.drawText(g, partial, x, cursorY);
						if (nextIdx == typeCursorX) {
							typeCursorX = 0;
							typeLine++;
						}
						// Blinking cursor
						if ((frameCount & 1) != 0) {
							// The cursor bar is 8×2 px just after the typed text and shows on odd
							// frames only.
							g.setColor(165, 248, 244);
							g.setClip(0, 0, canvasWidth, canvasHeight);
							g.fillRect(x + fontSmall.textWidth(partial), cursorY + 6, 8, 2);
						}
						return true;
					} else {
						// Lines beyond cursor - don't render yet
						return true;
					}
				} else if (scrollI == typeLine) {
					// An empty line has nothing to type, so typing moves straight on.
					typeCursorX = 0;
					typeLine++;
				}
				cursorY += lineH;
				t += nextIdx + 1;
				scrollI++;
			}
		} catch (Exception e) {
		}
		return completed;
	}

	// Draw '|'-separated lines, optionally centered, skipping lines below the bottom bar
	private final boolean drawScrollingText(Graphics g, int startLine, int x, int y, int maxY, int lineH, String text, boolean forceCenter, boolean useChipFont) {
		// Same line walk as drawTypewriterText, but draws every line at once. A final segment
		// without a terminating '|' makes substring throw, and the catch ends drawing there.
		int t = 0;
		int i = 0;
		int scrollIdx = maxY / lineH;
		int scrollI = 0;
		int cursorY = y;
		boolean completed = true;
		try {
			while (i < startLine) {
				int sepIdx = text.indexOf(124, t);
				t += sepIdx - t + 1;
				i++;
			}
			scrollI = startLine;

			while (scrollI < startLine + scrollIdx) {
				if (t >= text.length()) {
					completed = false;
					break;
				}
				scratchText = text.substring(t, text.indexOf(124, t));
				int nextIdx = text.indexOf(124, t) - t;
				if (nextIdx > 0) {
					Font2 font = useChipFont ? fontChip : fontSmall;
					if (forceCenter) {
						int drawX = font.textWidth(scratchText);
						// Lines that would reach into the bottom 7 px, the soft-key label row, are
						// not drawn.
						if (cursorY < canvasHeight - 7) {
							font.drawText(g, scratchText, canvasWidth / 2 - drawX / 2, cursorY);
						}
					} else if (cursorY < canvasHeight - 7) {
						font.drawText(g, scratchText, x, cursorY);
					}
				}
				cursorY += lineH;
				t += nextIdx + 1;
				scrollI++;
			}
			System.gc();
		} catch (Exception e) {
		}
		return completed;
	}

	// ─── State Transition ─────────────────────────────────────────────────────
	private final void setState(int newState) {
		// Resets every per-screen cursor and the one-frame select flag, so each screen starts
		// fresh.
		super.state = newState;
		findMenuRow((byte) newState);
		menuCursor = 0;
		typeCursorX = 0;
		typeLine = 0;
		menuSelect = 0;
		selectPressed = false;
		// The sound list in state 11 and the effects list in state 10 open on the current setting.
		if (newState == 11) menuCursor = (byte) soundSetting;
		if (newState == 10) menuCursor = (byte) soundEnabled;
		updateMenuY();
	}

	// Load a PNG from the jar root; flags a load failure on error
	private static Image loadImage(String name) {
		// Resources are PNGs at the jar root; a missing one returns null and flags the whole load
		// as failed.
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			loadFailed = true;
			return null;
		}
	}

	/**
	 * Draws in column order of the current menuTable row: title at y 34, list entries from y 49
	 * every 9 px with the cursor entry highlighted, the style overlay, then the left and right
	 * soft-key labels on the bottom row.
	 */
	private final void drawMenuScreen(Graphics g) {
		short[] menuRow = menuTable[menuRowIndex];
		int labelWidth = 0;

		super.drawHeader(g);
		// The system font is set for later drawString and drawCenteredText calls; the menu itself
		// uses the bitmap fonts.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		if (menuRow[1] != 0) {
			// title
			scratchText = texts[menuRow[1]];
			// The title is centred by halving its bitmap-font width around the canvas centre.
			int offset = fontBold.textWidth(scratchText);
			fontBold.drawText(g, scratchText, canvasWidth / 2 - offset / 2, 34);
		}

		super.drawBackdrop(g);
		if (menuRow[7] != 0) {
			switch (menuRow[8]) {
				case 0:
					for (int i = 0; i < menuRow[7]; i++) {
						scratchText = texts[menuRow[9 + 2 * i]];
						labelWidth = fontBold.textWidth(texts[menuRow[9 + 2 * i]]);
						fontBold.drawText(g, scratchText, canvasWidth / 2 - labelWidth / 2, 49 + 9 * i);
						if (menuCursor == i) drawSelectedEntry(g, i, scratchText, -1);
					}
					break;
				default:
					break;
			}
		}

		if (menuRow[6] != 0) {
			final short style = menuRow[6];
			drawStateOverlay(g, style);
		}

		g.setClip(0, 0, canvasWidth, canvasHeight);
		if (menuRow[2] != 0) {
			final int bottomY = -1 + canvasHeight - 7;
			drawTextLine(g, 2, bottomY, texts[menuRow[2]], false);
		}

		if (menuRow[4] != 0) {
			scratchText = texts[menuRow[4]];
			int textwidth = fontSmall.textWidth(scratchText);
			textwidth += 2;
			final int bottomY = -1 + canvasHeight - 7;
			drawTextLine(g, canvasWidth - textwidth, bottomY, scratchText, false);
		}
	}

	/**
	 * The switch value is the style from column 6 of the menu row, not a canvas state.
	 */
	private final void drawStateOverlay(Graphics g, int state) {
		super.drawHeader(g);
		super.drawBackdrop(g);
		g.setClip(0, 0, canvasWidth, canvasHeight);

		switch (state) {
			case 1:
				// Text scrolling upwards over 10 seconds
				try {
					// The first frame only records the start time; after 10 s the start is cleared
					// and the scroll begins again from the bottom.
					int scrollY = canvasHeight;
					if (creditsStart == 0L) {
						creditsStart = System.currentTimeMillis();
					} else if (System.currentTimeMillis() < creditsStart + 10000L) {
						// Scrolls the text from the bottom of the screen up to y=-350 over 10 s,
						// then creditsStart resets and the scroll restarts.
						drawScrollingText(g, 0, 0, interpolate(System.currentTimeMillis(), creditsStart, 10000, scrollY, -350), 800, 11, texts[31], true, false);
					} else {
						creditsStart = 0L;
					}
				} catch (Exception e) {
				}

				g.setColor(1192754);
				g.fillRect(0, canvasHeight - 16, canvasWidth, 16);
				break;
			// Letter grid for name entry. Codes 33..58 are drawn as characters 65..90 ('A'–'Z'),
			// 12 px apart, and wrap when x passes width - 20, which gives 8 per row and matches
			// the ±8 vertical moves.
			case 2: {
				// Name entry character grid
				String tile = new String();

				// The highlight box is the 7 px glyph height plus a pixel above and below.
				final int indicatorSize = 7 + 2;
				int cursorY = 49;
				int cursorX = 20;

				cursorChar = cursorCode;
				if (cursorCode == 59) cursorChar = 63;
				if (cursorCode == 60) cursorChar = 62;

				for (int i = 33; i < 59; i++) {
					tile = "" + (char) (32 + i);
					int glyphOffset = fontBold.textWidth(tile);
					if (cursorChar == i) {
						int glyphWidth = fontBold.glyphWidth(i);
						g.setColor(12373137);
						g.drawRect(cursorX - 3 - (glyphOffset >> 1),
								cursorY - 1,
								glyphWidth + 6,
								indicatorSize);
					}
					fontBold.drawText(g, tile, cursorX - (glyphOffset >> 1), cursorY);
					cursorX += 12;
					if (cursorX > super.width - 20) {
						cursorY += 9;
						cursorX = 20;
					}
				}

				// Entries 63 and 62 follow the letters on the last row; cursorCode 59 and 60
				// select them.
				for (int i = 63; i >= 62; i--) {
					tile = "" + (char) (i + 32);
					int glyphWidth = fontBold.textWidth(tile);
					if (cursorChar == i) {
						int glyphWidth2 = fontBold.glyphWidth(i);
						g.setColor(12373137);
						g.drawRect(cursorX - 3 - (glyphWidth >> 1),
								cursorY - 1,
								glyphWidth2 + 6,
								indicatorSize);
					}
					fontBold.drawText(g, tile, cursorX - (glyphWidth >> 1), cursorY);
					cursorX += 12;
				}
				int nameY = super.height - 40;
				int glyphWidth = fontBold.textWidth(playerName);
				fontBold.drawText(g, playerName, getScreenWidth() / 2 - glyphWidth / 2, nameY + 5);
				break;
			}
			// A fixed heading joined to texts[32], centred on 8 px lines.
			case 3:
				scratchText = "ROGUE TROOPER|PUBLISHED BY NORTHWIND GAMES|VERSION 2.2.0|" + texts[32];
				drawScrollingText(g, 0, 0, 49, canvasHeight, 8, scratchText, true, false);
				break;
			// Help pages 0..8, with arrows blinking on alternate frame pairs to show which
			// directions still have pages.
			case 4:
				drawScrollingText(g, 0, 0, 49, canvasHeight, 8, texts[22 + pageIndex], true, false);
				if ((frameCount >> 1 & 1) != 0) {
					drawCornerMarks(g, canvasWidth / 2 - 8, canvasWidth / 2 + 8, canvasHeight - 10, 16777215, pageIndex, 8);
				}
				break;
			// Draws the top five names and scores in two columns.
			case 5:
				for (int i = 0; i < 5; i++) {
					fontBold.drawText(g, topNames[i], 8, 49 + 9 * i + 1);
					fontBold.drawText(g, "" + topScores[i], 80, 49 + 9 * i + 1);
				}
				if (highlightRank > -1 && highlightRank < 5) {
				}
				break;
			// Slot list: menuSelect wraps over saveCount, and with no saves the name entry opens
			// instead. Style 6 loads the chosen slot and goes to the briefing (state 13); style 7
			// marks the slot and goes to state 26.
			case 6:
			case 7: {
				if (menuSelect < 0) {
					menuSelect = saveCount - 1;
				}
				if (menuSelect > saveCount - 1) {
					menuSelect = 0;
				}

				if (saveCount == 0) {
					setState(12);
					break;
				}
				for (int i = 0; i < saveCount; i++) {
					scratchText = playerNames[i];
					int glyphWidth = fontBold.textWidth(scratchText);
					fontBold.drawText(g, scratchText, canvasWidth / 2 - glyphWidth / 2, 49 + 9 * i);
					if (i == menuSelect) {
						drawSelectedEntry(g, i, scratchText, -1);
					}
				}

				for (int i = 0; i < 3; i++) {
					scratchText = "" + (i + 1) + ".";
					fontBold.drawText(g, scratchText, 22, 49 + 9 * i);
				}
				if (state == 7) {
					scratchText = texts[34];
					int glyphWidth = fontBold.textWidth(scratchText);
					fontBold.drawText(g, scratchText, canvasWidth / 2 - glyphWidth / 2, 49 + 36);
				}

				if (selectPressed) {
					if (state == 6) {
						resetStats();
						currentSlot = menuSelect;

						loadSavedSlot();
						nameEntered = false;
						setState(13);
					} else {
						currentSlot = menuSelect;
						setState(26);
					}
				}
				break;
			}
			case 8:
				drawScrollingText(g, 0, 0, 49, canvasHeight, 8, texts[35], true, false);
				break;
			case 9:
				// Pause menu with three entries: back to play, state 35, and toggling sound
				// effects in place.
				clampMenuSelection(3);

				menuLabels[0] = texts[8];
				menuLabels[1] = texts[33];
				menuLabels[2] = texts[14] + " ";
				menuLabels[2] = (soundEnabled == 0) ? (menuLabels[2] + texts[17]) : (menuLabels[2] + texts[18]);

				drawOptionList(g, 3);

				if (!selectPressed) {
					break;
				}

				if (menuSelect == 0) {
					setState(5);
				} else if (menuSelect == 1) {
					setState(35);
				} else {
					if (soundEnabled == 0) {
						soundEnabled = 1;
					} else {
						soundEnabled = 0;
						stopAllSounds();
					}
				}
				break;
			// A single entry, which resumes the state saved in pendingState.
			case 10:
				if (menuSelect < 0) menuSelect = 0;
				if (menuSelect == 1) menuSelect = 0;
				menuLabels[0] = texts[8];

				drawOptionList(g, 1);
				if (selectPressed) {
					resumeFromPause();
				}
				break;
			// A single entry, leading to the high-score table if the score qualifies and to the
			// main menu otherwise.
			case 11:
				clampMenuSelection(1);

				menuLabels[0] = texts[39];

				drawOptionList(g, 1);
				if (selectPressed) {
					if (checkHighScore()) {
						setState(16);
					} else {
						setState(4);
					}
				}
				break;
			case 12:
				// Opening the in-game menu stops the HUD alert blink.
				hudFlashUntil = 0L;
				clampMenuSelection(4);
				// Labels for the in-game menu depend on the drone being out and near, the scanner
				// charge and the level. The selected action is refused (only the overlay is drawn)
				// when its condition does not hold.
				menuLabels[1] = GameScene.droneOut ? Sprite.dockDrone(true) ? texts[45] : texts[73] : texts[44];

				// The scanner entry reads as ready only at a charge of exactly 22.
				menuLabels[2] = GameScene.scannerCharge == 22 ? texts[46] : texts[47];

				if (mapOffline) {
					menuLabels[3] = texts[67];
				} else {
					menuLabels[3] = (GameScene.state == 5) ? texts[64] : texts[48];
				}

				menuLabels[0] = texts[8];
				drawOptionList(g, 4);

				if (selectPressed) {
					switch (menuSelect) {
						case 1:
							// The drone is docked when it is out and close enough, and launched
							// when it is in.
							if (!GameScene.droneOut || Sprite.dockDrone(true)) {
								if (GameScene.droneOut) Sprite.dockDrone(false);
								else Sprite.launchDrone();
							} else {
								super.drawOverlay(g);
								return;
							}
							break;
						case 2:
							// The scanner runs only at full charge and not in GameScene state 6.
							// It moves the map view (5) back to 2 and hides any message.
							if (GameScene.scannerCharge != 22 || GameScene.state == 6) {
								super.drawOverlay(g);
								return;
							}
							GameScene.scannerActive = true;
							if (GameScene.state == 5) {
								GameScene.state = 2;
							}
							Sprite.cancelSwitches();
							messageUntil = getGameTicks();
							break;
						case 3:
							// Toggles the map view; it is refused while the map is offline or in
							// GameScene state 6.
							if (!mapOffline) {
								if (GameScene.state != 5 && GameScene.state != 6) {
									GameScene.scannerActive = false;
									GameScene.state = 5;
									Sprite.cancelSwitches();
									messageUntil = getGameTicks();
									break;
								}
								if (GameScene.state != 6) {
									GameScene.state = 2;
									Sprite.cancelSwitches();
									break;
								}
							}
							super.drawOverlay(g);
							return;
						default:
							break;
					}
					setState(5);
				}
				break;
			// Mission statistics, one counter per '|'-terminated line after a blank line.
			case 13:
				scratchText = texts[56] + "||";

				scratchText = scratchText + texts[80] + " " + shotsFired + "|";

				scratchText = scratchText + texts[79] + " " + walkersDestroyed + "|";

				scratchText = scratchText + texts[78] + " " + soldiersKilled + "|";

				scratchText = scratchText + texts[81] + " " + sitesDestroyed + "|";

				drawScrollingText(g, 0, 7, 42, canvasHeight, 7, scratchText, false, false);
				if (selectPressed) {
					setState(13);
				}
				break;
			// Briefing: with the cheat unlocked it shows the chosen level in full, otherwise it
			// types it out. Select starts the level load and, for a new game, schedules a save.
			case 14:
				if (cheatUnlocked) {
					levelIndex = cheatLevel;
				}
				if (cheatUnlocked) {
					drawScrollingText(g, 0, 7, 42, canvasHeight, 7, texts[49 + levelIndex], false, false);
				} else {
					drawTypewriterText(g, 0, 7, 42, super.height, 7, texts[49 + levelIndex]);
				}

				if (selectPressed) {
					startLoadScreen();
					if (nameEntered) saveStep = 1;
				}
				break;
			// Two-way confirm: the first entry goes to the main menu, the second to name entry.
			case 17:
				clampMenuSelection(2);

				menuLabels[0] = texts[2];
				menuLabels[1] = texts[1];
				drawOptionList(g, 2);

				if (selectPressed) {
					if (menuSelect == 0) {
						setState(4);
					}
					if (menuSelect == 1) setState(12);
				}
				break;
			// Two-way confirm: the first entry goes to the main menu, the second sets
			// quitRequested.
			case 18:
				clampMenuSelection(2);

				menuLabels[0] = texts[2];
				menuLabels[1] = texts[1];
				drawOptionList(g, 2);

				if (selectPressed) {
					if (menuSelect == 0) setState(4);
					if (menuSelect == 1) quitRequested = true;
				}
				break;
			// Two-way confirm: the first entry goes to the pause menu, the second goes to the main
			// menu through state 23.
			case 19:
				clampMenuSelection(2);

				menuLabels[0] = texts[2];
				menuLabels[1] = texts[1];
				drawOptionList(g, 2);

				if (selectPressed) {
					if (menuSelect == 0) setState(18);

					if (menuSelect == 1) {
						pendingState = -1;
						nextState = 4;
						showResultScreen();
					}
				}
				break;
			default:
				break;
		}
		super.drawOverlay(g);
	}

	/**
	 * Returns 0 on a read, -1 if the resource is missing, and -3 or -4 on I/O errors. Reads until
	 * dest is full or the resource ends, as a single read() call may fill less than dest.
	 */
	private final int readResourceInto(byte[] dest, String filename) {
		// The read stops at dest.length, so a longer resource is cut to the buffer size without
		// any error code.
		try {
			InputStream stream = getClass().getResourceAsStream("/" + filename);
			if (null == stream) return -1;
			DataInputStream reader = new DataInputStream(stream);
			if (null == reader) return -2;
			try {
				int filled = 0;
				int got;
				while (filled < dest.length && (got = reader.read(dest, filled, dest.length - filled)) > 0) {
					filled += got;
				}
				reader.close();
				return 0;
			} catch (Exception e) {
			}
			return -3;
		} catch (Exception e) {
			return -4;
		}
	}

	/**
	 * menuSelect must already be within 0..count-1; each style clamps it before calling.
	 */
	private final void drawOptionList(Graphics out, int count) {
		for (int i = 0; i < count; i++) {
			int textWidth = fontBold.textWidth(menuLabels[i]);
			fontBold.drawText(out, menuLabels[i], canvasWidth / 2 - textWidth / 2, 49 + 9 * i);
		}
		drawSelectedEntry(out, menuSelect, menuLabels[menuSelect], -1);
	}

	// Load the 99 text strings from /cUItext_XX.bin
	// Format: [2 bytes little-endian length][bytes], repeated
	private final void loadTexts(String[] textArray, int language) {
		String[] fileNames = {
				"en",
				"fr",
				"it",
				"de",
				"es",
				"nl",
				"pt",
		};

		// Read the whole file into textBuffer in one shot
		readResourceInto(textBuffer, "cUItext_" + fileNames[language] + ".bin");
		// The read result is not checked. Parsing stops at the first exception, leaving later
		// entries of textArray as they were. Example: bytes 05 00 'H' 'E' 'L' 'L' 'O' give one
		// 5-character string.
		int offset = 0;
		try {
			for (int idx = 0; idx < 99; idx++) {
				int length = readShort(textBuffer, offset);
				offset += 2;
				textArray[idx] = new String(textBuffer, offset, length);
				offset += length;
			}
		} catch (Exception e) {
		}
	}

	// Read little-endian 16-bit short from byte array
	private static short readShort(byte[] buf, int offset) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234 (4660).
		int b0 = buf[offset] & 0xFF;
		int b1 = buf[offset + 1] & 0xFF;
		return (short) ((b1 << 8) | b0);
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Stops sound and the thread when the canvas is hidden, remembering where to resume. Startup
	 * states return to the title, gameplay opens the pause menu (state 18), loading and transition
	 * states ask gameplay to pause on its first frame, and all other states open state 24.
	 * loadFailed is set so an interrupted load restarts.
	 */
	public final void hideNotify() {
		loadFailed = true;
		if (running) {
			stopAllSounds();
			System.gc();
			System.gc();
			BaseCanvas.keyPending = 0;
			resetParticles();
			switch (state) {
				case 2:
				case 3:
				case 18:
				case 27:
				case 33:
				case 34:
					resumeAfterHide = true;
					break;
				case 5:
					// Only when nothing is pending, so a second hide does not overwrite the state
					// to return to.
					if (pendingState == -1) {
						pendingState = state;
						setState(18);
					}
					break;
				case 21:
				case 22:
				case 23:
					resumeRequested = true;
					break;
				default:
					if (pendingState == -1) {
						pendingState = state;
						setState(24);
					}
					break;
			}
			running = false;
			super.stopThread();
		}
	}

	/**
	 * Only when no return state is pending; particles are cleared and sound is stopped before the
	 * pause menu opens.
	 */
	private final void requestPause() {
		if (pendingState != -1) return;
		resetParticles();
		stopAllSounds();
		setState(18);
	}

	private final void requestExitDialog() {
		if (pendingState != -1) return;
		resetParticles();
		stopAllSounds();
		setState(29);
	}

	/**
	 * Returns to the state saved in pendingState, restarting the music if it was on, and clears
	 * the pending state.
	 */
	private final void resumeFromPause() {
		collectGarbage();
		if (musicOn) {
			playSoundTimed(0, 1000000);
		}
		setState(pendingState);
		running = true;
		pendingState = -1;
	}

	/**
	 * The thread is restarted only if it is not already running.
	 */
	public final void resumeGame() {
		loadFailed = true;
		if (!running) {
			running = true;
			super.startThread();
		}
	}

	/**
	 * Stops sound and the thread, then drops fonts, images, texts and the world so memory can be
	 * reclaimed.
	 */
	public final void releaseResources() {
		stopAllSounds();
		initialized = false;
		running = false;
		collectGarbage();
		super.stopThread();
		splashIntro = null;
		logoImage = null;
		splashBlue = null;
		splashBlack = null;
		splashWhite = null;
		mainMenuImage = null;
		fontSmall = null;
		fontChip = null;

		for (int i = 0; i < 96; i++) {
			tileImages[i] = null;
		}
		clearWorld();
		fontBold = null;
		texts = null;
		releaseImages();
		hudIcons = null;
		animsImage = null;
		firingImage = null;
		releaseSounds();
	}

	private void handleInput() {
		pollKeys();
	}

	/**
	 * Gameplay-only soft-key handling; other states read keys through handleKeyInput.
	 */
	private synchronized void pollKeys() {
		if (super.state == 5) {
			if (resumeRequested) {
				resumeRequested = false;
				requestPause();
				return;
			}
			// Gameplay uses exact keyMask equality, so the soft keys are ignored while other keys
			// are held.
			if (BaseCanvas.keyMask == 256 && BaseCanvas.keyPending == 1) {
				requestPause();
				BaseCanvas.keyPending = 0;
				return;
			}
			// Bit 0x200 alone leaves the map view (GameScene 5 to 2). Otherwise it opens the
			// in-game menu (state 29), except in GameScene states 6 and 3.
			if (BaseCanvas.keyMask == 512 && BaseCanvas.keyPending == 1) {
				BaseCanvas.keyPending = 0;
				if (GameScene.state == 5) {
					GameScene.state = 2;
					Sprite.cancelSwitches();
					setState(5);
					return;
				}
				if (GameScene.state != 6 && GameScene.state != 3) {
					if (GameScene.state == 4) {
						Sprite.cancelSwitches();
						GameScene.state = 2;
					}
					requestExitDialog();
				}
			}
		}
	}

	private static void collectGarbage() {
		// Two gc passes followed by a 500 ms sleep, so every call adds at least half a second;
		// load steps and state changes rely on this to settle memory.
		try {
			System.gc();
			System.gc();
			Thread.sleep(500L);
		} catch (Exception e) {
		}
	}

	// ─── Thread ───────────────────────────────────────────────────────────────
	public final void run() {
		// The loop ends when the base class replaces or clears thread, which is what
		// stopThread does.
		gameThread = Thread.currentThread();
		// Each pass requests one frame and then checks for quit.
		while (gameThread == super.thread) {
			throttleFrame();
			if (quitRequested) {
				app.quit();
				break;
			}
		}
	}

	// Frame pacing — sleep until the 70 ms frame period is met
	private void throttleFrame() {
		// repaint only queues the paint, so the measured time is mostly the request itself and the
		// loop sleeps close to 70 ms per pass.
		frameEnd = System.currentTimeMillis();
		repaint(0, 0, canvasWidth, canvasHeight);
		frameStart = System.currentTimeMillis();
		frameTime = frameStart - frameEnd;
		try {
			if (frameTime < 70L) {
				Thread.sleep(70L - frameTime);
			} else {
				Thread.yield();
			}
		} catch (Exception e) {
		}
	}

	// ─── Rendering ────────────────────────────────────────────────────────────
	public final void paint(Graphics g) {
		// No frame runs before start() has finished loading.
		if (initialized) {
			runStateFrame(g);
		}
	}

	/**
	 * Handles at most one key per frame, checked in a fixed priority: 0x1, 0x2, 0x4, 0x8, 0x10,
	 * 0x100, 0x200. A frame without a fresh key only clears keyPending.
	 */
	private final void handleKeyInput() {
		short[] menu = menuTable[menuRowIndex];
		final short style = menuTable[menuRowIndex][6];
		selectPressed = false;

		if (BaseCanvas.keyPending != 1) {
			BaseCanvas.keyPending = 0;
			return;
		}

		if ((BaseCanvas.keyMask & 0x1) == 1) {
			switch (style) {
				case 2:
					// On the name grid, vertical moves step by one row of 8, staying within
					// 33..60.
					if (cursorCode - 8 >= 33) cursorCode -= 8;
					break;
			}
			menuSelect--;
			menuCursor--;

			// menuCursor wraps inside the row count held in column 7 of the menuTable row.
			if (menuCursor < 0) {
				menuCursor = (byte) (menuTable[menuRowIndex][7] - 1);
			}
		} else if ((BaseCanvas.keyMask & 0x2) == 2) {
			switch (style) {
				case 2:
					if (cursorCode + 8 <= 60) cursorCode += 8;
					break;
				default:
					menuSelect++;
					break;
			}
			menuCursor++;

			if (menuCursor > menuTable[menuRowIndex][7] - 1) {
				menuCursor = 0;
			}
		} else if ((BaseCanvas.keyMask & 0x4) == 4) {
			// The cheat level moves with the horizontal keys and steps over 3, so it goes 2 to 4
			// and back.
			if (cheatUnlocked) {
				if (cheatLevel > 0) {
					cheatLevel--;
				}

				if (cheatLevel == 3) {
					cheatLevel--;
				}
			}
			switch (style) {
				case 2:
					if (cursorCode > 33) cursorCode -= 1;
					break;
				case 4:
					if (pageIndex > 0) {
						pageIndex--;
					}
					break;
			}
		} else if ((BaseCanvas.keyMask & 0x8) == 8) {
			if (cheatUnlocked && cheatLevel < 5) {
				cheatLevel++;

				if (cheatLevel == 3) {
					cheatLevel++;
				}
			}

			switch (style) {
				case 2:
					if (cursorCode + 1 <= 60) {
						cursorCode += 1;
					}
					break;
				case 4:
					if (pageIndex < 8) {
						pageIndex++;
					}
					break;
			}
		} else if ((BaseCanvas.keyMask & 0x10) == 16) {
			switch (style) {
				case 1:
					break;
				case 2:
					// Entry 63 appends a space and entry 62 deletes the last character; any other
					// entry appends its letter. Names are capped at 8 characters.
					if (cursorChar == 63) {
						if (playerName.length() < 8) {
							playerName = playerName + " ";
						}
					} else if (cursorChar == 62) {
						String trimmed = "";
						for (int j = 0; j < playerName.length() - 1; j++) {
							trimmed = trimmed + playerName.charAt(j);
						}
						playerName = trimmed;
					} else if (playerName.length() < 8) {
						playerName = playerName + (char) (cursorChar + 32);
						nameTyped = true;
					}
					break;
				// These overlay styles act on selectPressed in their own drawing code.
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 17:
				case 18:
				case 19:
					selectPressed = true;
					break;
				// A fixed select action from column 3 wins; otherwise the action paired with the
				// list entry under the cursor runs, and 0 means none.
				default:
					if (menu[3] != 0) {
						handleMenuAction(menu[3]);
					} else if (menu[8] == 0) {
						short action = menu[10 + menuCursor * 2];
						if (action != 0) {
							handleMenuAction(action);
						}
					}
					break;
			}
		} else if ((BaseCanvas.keyMask & 0x100) == 256) {
			// Sets selectPressed for every style except the name grid; a table action runs only
			// when the row shows a left label.
			if (2 != style) {
				selectPressed = true;
			}
			if (menu[2] != 0) {
				if (menu[3] == 0) {
					if (menu[8] == 0) {
						short action = menu[10 + menuCursor * 2];
						if (action != 0) {
							handleMenuAction(action);
						}
					}
				} else {
					handleMenuAction(menu[3]);
				}
			}
		} else if ((BaseCanvas.keyMask & 0x200) == 512 && menu[4] != 0 && menu[5] != 0) handleMenuAction(menu[5]);
		// The key is consumed whether or not anything used it.
		BaseCanvas.keyPending = 0;
	}

	private static void loadSavedSlot() {
		// Restores the saved level number for the selected slot before the briefing.
		levelIndex = savedLevels[currentSlot];
	}

	// Switch to the queued nextState via the transition state 23
	private void showResultScreen() {
		// Resets loadStep and enters state 23, which switches to nextState on the next frame.
		loadStep = 0;
		setState(23);
		stopAllSounds();
	}

	// Start a new level load sequence (state 21)
	private void startLoadScreen() {
		// Music is stopped and marked off; state 23 or pause resumes decide when it returns.
		loadStep = 0;
		stopAllSounds();
		musicOn = false;
		setState(21);
	}

	// Level loading steps run from state 21
	private final void runLevelLoadStep(int step) {
		// Steps 0–3 do the work and steps 4–7 only pad the progress bar. Exceptions set loadFailed
		// so state 21 restarts the sequence.
		try {
			switch (step) {
				case 0:
					level = null;
					createLevel();
					return;
				case 1:
					collectGarbage();
					return;
				case 2:
					try {
						// Levels 0 and 1 use tilesetA, levels 2 and 5 tilesetB and the rest
						// tilesetC, all the same image after load step 2.
						switch (levelIndex) {
							case 0:
							case 1:
								TileMap.loadTileImages(tilesetA);
								break;
							case 2:
							case 5:
								TileMap.loadTileImages(tilesetB);
								break;
							default:
								TileMap.loadTileImages(tilesetC);
								break;
						}
					} catch (Exception e) {
					}
					loadLevelData();
					return;
				case 3:
					// A pending save runs here. If it fails, saveStep stays 1 and loadStep is set
					// to 0; the caller's increment then makes loading resume at step 1 and retry
					// the save at step 3.
					if (saveStep > 0) {
						try {
							SaveData.saveGame();
							saveStep = 0;
							return;
						} catch (Exception e) {
							System.out.println("Error saving");
							saveStep = 1;
							loadStep = 0;
							break;
						}
					}
					return;
				default:
					break;
			}
		} catch (Exception e) {
			loadFailed = true;
		}
	}

	// Copy the default high score table into the runtime lists
	private static void copyHighScores() {
		// Only ranks 0..4 are copied; the sixth default is never used.
		for (int i = 0; i < 5; i++) {
			topNames[i] = highScoreNames[i];
			topScores[i] = highScoreValues[i];
		}
	}

	// Insert the current score into the high score table and save if it qualifies
	private static boolean checkHighScore() {
		// Inserts on a strictly higher score, so a tie with fifth place does not enter. Example:
		// scores 9500, 9000, 7000, 5000, 3000 and a score of 8000 land at rank 2; 7000 and 5000
		// shift down and 3000 drops out.
		highlightRank = -1;
		if (score > topScores[4]) {
			for (int i = 0; i < 5; i++) {
				if (score > topScores[i]) {
					for (int j = 4; j > i; j--) {
						topScores[j] = topScores[j - 1];
						topNames[j] = topNames[j - 1];
					}
					topScores[i] = score;
					topNames[i] = playerNames[currentSlot];
					highlightRank = i;
					SaveData.saveGame();
					return true;
				}
			}
		}
		return false;
	}

	// ── Vertical menu selection helpers ───────────────────────────────────────

	// Compute Y pixel for current menuCursor row
	private static void updateMenuY() {
		// Rows start at y 49 and are 9 px apart, the same spacing the list drawers use.
		menuY = 49 + 9 * menuCursor;
	}

	// Wrap menuSelect around if it goes out of [0, count)
	private static void clampMenuSelection(int count) {
		// Wraps rather than clamps: -1 becomes count - 1 and count becomes 0.
		if (menuSelect < 0) {
			menuSelect = count - 1;
		}
		if (menuSelect >= count) {
			menuSelect = 0;
		}
	}

	// Draw selection highlight (arrow indicators + underline) on active menu row
	private void drawSelectedEntry(Graphics g, int idx, String line, int centerX) {
		// centerX -1 means the canvas centre. The arrows are 8×7 clips from hudIcons[1] at rows 32
		// px into the image, left at column 0 and right at column 8, and the underline sits 7 px
		// below the row top.
		if (centerX == -1) centerX = canvasWidth / 2;
		g.setColor(16777215);
		int lineWidth = fontBold.textWidth(line);

		int leftX = centerX - lineWidth / 2 - 10;
		int topY = 2 + (49 + 9 * idx);
		g.setClip(leftX, topY, 8, 7);
		g.drawImage(hudIcons[1], leftX, topY - 32, 20);
		int rightX = centerX + lineWidth / 2 + 2;
		g.setClip(rightX, topY, 8, 7);
		g.drawImage(hudIcons[1], rightX - 8, topY - 32, 20);

		// Underline highlight
		g.setClip(0, 0, super.width, super.height);
		g.setColor(12373137);
		int barY = 7 + (49 + 9 * idx);
		g.fillRect(centerX - lineWidth / 2, barY, lineWidth, 2);
	}

	// Play sound effect if sound is enabled
	public static void playSfx(byte sfxId) {
		// Effects use a 250 ms guard, so an effect cannot start within 250 ms of the last one.
		if (soundEnabled == 1) {
			playSoundTimed(sfxId, 250);
		}
	}

	// Load the current level's map, tile data and spawns from M_NE.spg
	private final void loadLevelData() {
		// Three blocks are read from one resource at per-level offsets. levelBuffer holds the map
		// first and is then reused for the spawn list, so TileMap.loadTiles must use it before it
		// is overwritten; dataSize from the last read goes to loadSpawns.
		loadLevelBlock(levelBuffer, false, Constants.mapOffsets[levelIndex], 0, "M_NE");
		TileMap.loadTiles(levelBuffer);
		loadLevelBlock(TileMap.tileFlags, false, Constants.tileDataOffsets[levelIndex], 0, "M_NE");
		loadLevelBlock(levelBuffer, false, Constants.spawnOffsets[levelIndex], 0, "M_NE");

		Sprite.loadSpawns(levelBuffer, dataSize);
		player.initialize();
		resetParticles();
		gameOverPending = false;
		backPending = false;
		hudFlashUntil = 0L;
		// Level 2 starts with the map offline. That flag changes the labels and the actions available
		// in the in-game menu (style 12).
		mapOffline = levelIndex == 2;
	}

	// Read little-endian 32-bit int from byte array
	private static int readInt(byte[] buf, int offset) {
		// Little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
		int b0 = buf[offset] & 255;
		int b1 = buf[offset + 1] & 255;
		int b2 = buf[offset + 2] & 255;
		int b3 = buf[offset + 3] & 255;
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}

	// Read a length-prefixed block at the given offset of a .spg resource
	private final byte[] loadLevelBlock(byte[] buf, boolean newBuffer, int offset, int bufferOffset, String resourcePath) {
		// The resource format is "SPNG", then at an absolute offset a 4-byte little-endian length
		// followed by that many bytes. Any error sets loadFailed and returns null; newBuffer
		// allocates exactly dataSize bytes.
		byte[] result = buf;
		try {
			InputStream stream = getClass().getResourceAsStream("/" + resourcePath + ".spg");
			if (null == stream) {
				loadFailed = true;
				return null;
			}
			DataInputStream reader = new DataInputStream(stream);
			if (null == reader) {
				loadFailed = true;
				return null;
			}
			// Read magic header "SPNG"
			reader.readFully(headerBytes, 0, 4);
			// The header is decoded with the platform default charset before the compare.
			String magic = new String(headerBytes, 0, 4);
			if (!magic.equals("SPNG")) {
				loadFailed = true;
				return null;
			}
			// The magic header has already consumed 4 bytes, so 4 is taken off the skip to make
			// offset absolute from the start of the file. skipBytes may stop short of the count, so
			// whatever it leaves is read byte by byte.
			int left = offset - 4;
			while ((left -= reader.skipBytes(left)) > 0) {
				reader.readByte();
				left--;
			}
			reader.readFully(headerBytes, 0, 4);
			dataSize = readInt(headerBytes, 0);
			if (newBuffer) {
				result = new byte[dataSize];
			}
			// buf must hold bufferOffset + dataSize bytes, or readFully throws and the load is marked
			// failed. levelBuffer holds 6000.
			reader.readFully(result, bufferOffset, dataSize);
			// Called only after a full read; on exceptions the stream is not closed here.
			reader.close();
		} catch (Exception e) {
			loadFailed = true;
			return null;
		}
		return result;
	}

	// ─── Utility: Rectangle Collision ────────────────────────────────────────
	public static boolean rectsOverlap(int ax, int ay, int aw, int ah,
									   int bx, int by, int bw, int bh) {
		// The tests reject only strict gaps, so rectangles whose edges just touch count as
		// overlapping. Example: a at x 0 width 10 and b at x 10 pass the x test.
		if (bx > ax + aw) return false;
		if (bx + bw < ax) return false;
		if (by > ay + ah) return false;
		return by + bh >= ay;
	}

	// ─── Utility: Random ──────────────────────────────────────────────────────
	public static int randomInt(int bound) {
		// Scales an unsigned 32-bit value into [0, bound) by multiplying and keeping the high 32
		// bits, with no modulo. Example: nextInt() = -1 with bound 10 gives 9. A bound of 0 always
		// gives 0.
		int rand = random.nextInt();
		long unsigned = rand & 0xFFFFFFFFL;
		return (int) (unsigned * bound >> 32);
	}

	// ─── Utility: Integer Square Root (Newton's method) ───────────────────────
	public static int squareRoot(int x) {
		// Newton's method starting from x, stopping when the estimate stops falling, which gives
		// the floor square root. Example: 10 gives 5, then 3, then 3 again, so the result is 3.
		int sqrt = x;
		if (x < 0) {
			throw new IllegalArgumentException("Negative argument to squareRoot");
		}
		if (x == 0) {
			return sqrt;
		}
		int prev;
		do {
			prev = sqrt;
			sqrt = sqrt + x / sqrt >> 1;
		} while (sqrt < prev && sqrt > 0);

		return sqrt;
	}

	// ─── Fixed-Point Arithmetic (8 fractional bits) ───────────────────────────

	private static int fixedMultiply(int a, int b) {
		// Both arguments are 8.8 fixed point, so 256 is 1.0.
		boolean negative = false;
		int shift = 8;    // fractional bits
		int fracMask = 255;

		// Fast paths for zero fractional parts
		if ((a & fracMask) == 0) {
			// If either side has no fraction, its integer part times the other value is already
			// the 8.8 product. Example: 1.5 · 2.0 = 384 · 2 = 768, which is 3.0.
			return ((a >> 8) * b);
		}
		if ((b & fracMask) == 0) {
			return (a * (b >> 8));
		}

		// Determine product sign and work with absolute values
		if (a < 0 && b > 0 || a > 0 && b < 0) {
			negative = true;
		}
		if (a < 0) a = -a;
		if (b < 0) b = -b;

		// Shift down until the partial products can't overflow
		while (maxInt(a, b) >= (1 << (31 - shift))) {
			// Both operands drop a bit of precision at a time until their parts can be multiplied
			// within 31 bits; shift records how many fraction bits remain.
			a >>= 1;
			b >>= 1;
			fracMask >>= 1;
			shift--;
		}

		// Adds integer·integer, fraction·fraction, and the two cross terms, then shifts back to 8
		// fraction bits.
		int product = ((a >> shift) * (b >> shift) << shift)
				+ ((a & fracMask) * (b & fracMask) >> shift)
				+ ((a & ~fracMask) * (b & fracMask) >> shift)
				+ ((a & fracMask) * (b & ~fracMask) >> shift) << (8 - shift);

		// A negative result here means the magnitude passed 31 bits.
		if (product < 0) throw new ArithmeticException("Overflow");
		return negative ? -product : product;
	}

	/**
	 * Divides 8.8 fixed-point values. Example: 1.0 / 0.5 has no fast path, so (256 << 8) / 128 =
	 * 512, which is 2.0.
	 */
	private static int fixedDivide(int dividend, int divisor) {
		int shift = 8;
		boolean negative = false;
		int quotient;

		if (divisor == (1 << shift)) return dividend;  // divide by 1.0 = identity

		// Fast path: divisor has no fractional part
		if ((divisor & ((1 << shift) - 1)) == 0) {
			// A whole-number divisor lets plain integer division by its integer part give the 8.8
			// quotient.
			return dividend / (divisor >> shift);
		}

		if (dividend < 0 && divisor > 0 || dividend > 0 && divisor < 0) {
			negative = true;
		}
		if (dividend < 0) dividend = -dividend;
		if (divisor < 0) divisor = -divisor;

		// Shift down until safe for shifted division
		while (maxInt(dividend, divisor) >= (1 << (31 - shift))) {
			// Both values are halved until the dividend can be shifted left without overflow,
			// giving up quotient precision as they go.
			dividend >>= 1;
			divisor >>= 1;
			shift--;
		}

		// The quotient is shifted back up by the fraction bits given up in the loop.
		quotient = (dividend << shift) / divisor << (8 - shift);
		return negative ? -quotient : quotient;
	}

	private static int maxInt(int a, int b) {
		return a >= b ? a : b;
	}

	// ─── Utility: Squared Distance ────────────────────────────────────────────
	public static int distanceSquared(int x1, int y1, int x2, int y2) {
		// Squared distance needs no square root; compare it against a squared radius.
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		return dx * dx + dy * dy;
	}

	/**
	 * Clearing the deadline lets the next playSoundTimed call play at once.
	 */
	private static void stopAllSounds() {
		stopSoundPlayback();
		soundDeadline = 0L;
	}

	// Play a sound unless one was started less than intervalMs ago
	private static void playSoundTimed(int soundId, int intervalMs) {
		// Music (id 0) also needs effects switched on. Callers pass 1000000 ms for music, so
		// repeated calls do not restart it until stopAllSounds clears the deadline.
		if (soundId == 0 && soundEnabled == 0) return;
		if (System.currentTimeMillis() > soundDeadline) {
			playSoundById(soundId);
			soundDeadline = System.currentTimeMillis() + intervalMs;
		}
	}

	/**
	 * Each effect slot is built and then initialised with the same data and type 1; the music
	 * bytes are read from the stream one at a time.
	 */
	private static void loadSounds() {
		sounds = new Sound[5];
		try {
			sounds[0] = new Sound(soundDataOne, 1);
			sounds[0].init(soundDataOne, 1);
			sounds[1] = new Sound(soundDataTwo, 1);
			sounds[1].init(soundDataTwo, 1);
			sounds[2] = new Sound(soundDataThree, 1);
			sounds[2].init(soundDataThree, 1);
			sounds[3] = new Sound(soundDataFour, 1);
			sounds[3].init(soundDataFour, 1);
			// The music is read to the end of its stream, which is then closed. Any failure leaves
			// that slot null, which playSoundById tolerates.
			InputStream stream = app.getClass().getResourceAsStream("/" + soundNames[0] + ".ott");
			// Failures in this block are swallowed, so sound errors never stop startup.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			for (int b = stream.read(); b != -1; b = stream.read()) {
				buffer.write(b);
			}
			stream.close();
			sounds[4] = new Sound(buffer.toByteArray(), 1);
		} catch (Exception e) {
		}
	}

	/**
	 * Stops playback and drops effect slots 0–3; the music slot is left as it is.
	 */
	private static void releaseSounds() {
		stopSoundPlayback();
		for (int i = 0; i < 4; i++) {
			sounds[i] = null;
		}
	}

	/**
	 * Stops every non-null slot, ignoring errors from any one of them.
	 */
	private static void stopSoundPlayback() {
		for (int i = 0; i < 5; i++) {
			if (sounds[i] != null) {
				try {
					sounds[i].stop();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops everything first, so only one sound plays at a time. Id 0 plays the music with
	 * play(0); ids 1–4 play effect slots 0, 3, 1 and 2 with play(1); other ids do nothing.
	 */
	private static void playSoundById(int id) {
		stopSoundPlayback();
		switch (id) {
			case 0:
				if (sounds[4] != null) sounds[4].play(0);
				break;
			case 1:
				if (sounds[0] != null) sounds[0].play(1);
				break;
			case 2:
				if (sounds[3] != null) sounds[3].play(1);
				break;
			case 3:
				if (sounds[1] != null) {
					try {
						sounds[1].play(1);
					} catch (Exception e) {
					}
				}
				break;
			case 4:
				if (sounds[2] != null) sounds[2].play(1);
				break;
			default:
				break;
		}
	}

}
