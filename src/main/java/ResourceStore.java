/*
 * Drives the whole program as a full-screen MIDP canvas with one game thread. The constructor
 * loads resource indexes and enters state 1. The first pass of run then builds the key, arctangent
 * and sine tables and the audio players, and switches to state 2. In state 2 each loop reads keys
 * and dispatches on screenMode to a splash, staged-loading, gameplay or script handler, then
 * repaints synchronously and sleeps to hold about 50 ms per frame. paint uses the same two-level
 * dispatch (appState, then screenMode) to choose what to draw, while key events only write the
 * shared keyState that run consumes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one set of state; the constructor and run work as
 * if there is a single canvas.
 */
final class ResourceStore extends Canvas implements Runnable {

    /**
     * Set by the constructor; run uses its class to open audio resources and calls exit on it
     * in state 6.
     */
    public static Tomb8_2D game;
    /**
     * Set only by setState(1); until then paint draws nothing but the optional corner marker.
     */
    private static boolean running;
    /**
     * The loop in run continues while this is non-null, so clearing it ends the thread at the next
     * loop test rather than interrupting it.
     */
    private static Thread gameThread;
    private static byte[] keyIndexes;
    private static int[] keyMasks;
	/**
	 * Key bits as read here: 0x1 left, 0x2 right, 0x4 up, 0x8 down, 0x10 and 0x40 action (tested
	 * together as 0x50), 0x20 menu, and 0x80 toggles the weaponState arming bits. Handlers clear a
	 * bit once it has been used, so a press acts only once.
	 */
	private static int keyState;
    /**
     * Loop passes left in the repeat window; keyPressed sets it to 5 and run counts it down once
     * per pass.
     */
    private static int repeatWindow;
    /**
     * Mask of the last press, including its repeat bit, compared against the next press.
     */
    private static int lastPress;
    /**
     * Step counter for the loading modes: negative values are wait frames, 0 releases everything,
     * and 0 up to loadStepCount - 1 are load steps.
     */
    private static int loadStep;
    /**
     * Number of load steps; also the total passed to the progress bar.
     */
    private static int loadStepCount;
    /**
     * Mode passed to setMode once loading has finished.
     */
    private static int nextScreenMode;
    private static int menuStage;
    /**
     * Passed to GameScreen.loadStage while loading, and set back to -1 when loading ends.
     */
    private static int startState = -1;
    /**
     * Nonzero makes the loading modes discard their work and restart; setState(3) sets it when
     * suspension happens mid-load.
     */
    public static int errorFlag;
    /**
     * Top-level state: 1 runs the one-time setup, 2 runs frames, 3 is suspended and 6 exits; in
     * paint, 1 and any other value fill the screen black.
     */
    private static int appState;
    /**
     * Sub-state inside state 2 that both run and paint switch on.
     */
    private static int screenMode;
    /**
     * Set by showNotify while in state 3 so that run returns to state 2; hideNotify clears it.
     * Volatile: run's state-3 pass spins without sleeping and must see the host thread's write.
     */
    private static volatile boolean resumePending;
    /**
     * Set by hideNotify; while it is set, any pass through gameplay case 8 in run switches to mode
     * 9.
     */
    private static boolean interrupted;
    public static int resumeState = -1;
    private static long startTime;
    /**
     * Entries 0 to 5 become player slots 0 to 5, loaded as "/name.wav".
     */
    private static String[] soundNames = new String[]{"shot", "click", "hurt", "msg", "fireball", "thud"};
    /**
     * Only the first entry is used, loaded as "/name.mid" into player slot 6.
     */
    private static String[] musicNames = new String[]{"music"};
    /**
     * Time at construction; run measures all elapsed time from it.
     */
    private static long baseTime;
    /**
     * Milliseconds from baseTime to the previous loop pass.
     */
    private static int uptime;
	/**
	 * Elapsed-time amount taken each frame from the timers (leapState[2], sprite timers at offset
	 * 16, the countdowns array) and added to playerState[19].
	 */
	private static int delta;
	/**
	 * One countdown slot per entry of soundNames, so both arrays have six entries.
	 */
	private static int[] soundTimers = new int[6];
    public static int historyIndex;
    /**
     * Sixteen byte switches. A nonzero entry 12 or 13 makes run call a GameScreen action once and
     * clear the entry. A nonzero entry 0 makes paint draw a small magenta square in the corner.
     */
    public static byte[] cheatFlags = new byte[16];
    /**
     * Sixteen rows of eight ints: each row opens with its own row number and a 0 or 1, continues
     * with values from the key bits that keyState uses, and pads with -1.
     */
    private static int[] keySequences = new int[]{0, 1, 262144, 256, 4096, 16384, -1, -1, 1, 1, 262144, 131072, 131072, -1, -1, -1, 2, 1,
            262144, 8192, 8192, -1, -1, -1, 3, 1, 262144, 131072, 65536, -1, -1, -1, 4, 1, 262144, 32768, 32768, -1, -1,
            -1, 5, 1, 262144, 32768, 256, -1, -1, -1, 6, 1, 262144, 32768, 512, -1, -1, -1, 7, 1, 262144, 32768, 1024,
            -1, -1, -1, 8, 0, 262144, 256, 256, -1, -1, -1, 9, 0, 262144, 512, 512, -1, -1, -1, 10, 0, 262144, 2048,
            2048, -1, -1, -1, 11, 1, 262144, 256, 1024, 32768, -1, -1, 12, 0, 262144, 256, 1024, 16384, -1, -1, 13, 0,
            262144, 256, 1024, 4096, -1, -1, 14, 0, 262144, 524288, 261888, 261888, 261888, -1, 15, 0, 262144, 65536,
            261888, 261888, -1, -1};
	/**
	 * Request parameter. For flag 14 it packs spawn, map and level as decimal digits and is
	 * consumed by division. For flag 15 it is an item index, accepted only in 0..26.
	 */
	private static int cheatNumber;
	/**
	 * Selects the update branch: 0 and 4 run the platform game and 1 runs the puzzle; other values
	 * do nothing in updateGame.
	 */
	public static int mode;
    public static int returnMode;
    /**
     * Seeded in run's setup, then advanced a clock-dependent number of times.
     */
    private static long randomSeed;
    /**
     * 520 bytes: slots 0 to 511 are eight generated rows of 64, and the last eight bytes are
     * copied raw from the resource.
     */
    private static byte[] angleTable;
    /**
     * 256 steps per full turn in 16.16 fixed point, so index 64 holds 65536 and index 192 holds
     * -65536.
     */
    private static int[] sinTable;
    public static int menuIndex;
    private static int wavCount;
    private static int midiCount;
    private static int currentPlayer;
    /**
     * Slots 0 to 5 hold sounds and slot 6 holds the MIDI music; a slot stays null if its creation
     * failed.
     */
    private static Player[] players;
    /**
     * Resource path used for each player slot.
     */
    private static String[] soundPaths;
    private static int[] pendingQueue;
    private static int pendingCount;
    private static String[] labels2;
    private static int[][] dataTable;
    public static MIDlet midlet;
    private static String statusText = "";
    private static byte[] readBuffer;
    private static StringBuffer logBuffer = new StringBuffer();
    /**
     * Five 256-byte language slots (en, fr, it, de, es) filled by readAppProperties: [0] status, [1] length, then the text.
     */
    public static byte[] infoTexts = new byte[1280];
    public static int displayMode;
	/**
	 * Player record. It shares indices 0-3, 8, 9, 12 and 13 with sprites records, so
	 * advanceAnimFrame and startAnim work on both: [0],[1] x and foot y, [2],[3] width and
	 * height, [8],[9] velocity, [10],[11] previous position, [12] facing -1 or 1, [13] current
	 * action, [14] grace countdown, [15],[16] the action and speed to resume, [17] a value
	 * refilled to 1000 on respawn, [18] push target x, [19] accumulated time.
	 */
	public static int[] playerState;
    public static int[] itemCounts;
	/**
	 * Item index chosen in the menu; it is applied when displayMode comes back to 2 with
	 * actionPending set.
	 */
	public static int chosenItem;
	/**
	 * Index of the equipped item. The value 10 lets blocks whose platforms offset 4 is 1 be moved.
	 */
	public static int equippedItem;
    public static boolean actionPending;
    public static boolean exitRequested;
    public static boolean needsRedraw;
    /**
     * Fixed 196-byte record that storeSaveData fills or resets.
     */
    public static byte[] saveBuffer;
	/**
	 * Filled by opcode 0x0E in a fixed order: 4 header ints, 8 from globalFlags, 16 from mapFlags, 20
	 * from playerState, 32 from itemCounts, 6 registers, 1+8 and 1+20 from GameScreen, 8 from countdowns,
	 * then shownCountdown at index 124, so it needs at least 125 ints.
	 */
	private static int[] packedState;
    public static int startMode;
    public static int level;
    private static int currentSpawn;
    private static int frameTotal;
    private static int[] mapWidths;
    private static int[] mapHeights;
    private static byte[][] mapTiles;
    private static byte[][] mapObjects;
    private static int mapWidth;
    private static int mapHeight;
	/**
	 * Tile bytes of the current map in row-major order, starting at offset 2. They are read
	 * unsigned (& 0xFF) as tileMap[tileY * mapWidth + tileX + 2].
	 */
	private static byte[] tileMap;
    private static int currentMap;
    private static byte[] globalFlags;
    private static byte[] mapFlags;
    /**
     * Pairs of x and y in 8.8 fixed point (tile << 8), addressed by slot * 2; decodeMap clears
     * the first 100 entries before filling them.
     */
    private static int[] mapPoints;
    /**
     * Fourteen pairs of bytes read from the start of the current map's object table.
     */
    private static int[] mapLinks;
    private static int actionTarget;
    private static boolean inputLocked;
	/**
	 * [0] is the weapon row in weaponStats and [2] is a frame countdown. [1] holds bits: 0x1 armed,
	 * 0x2 firing, 0x4 set by up while armed, 0x8 arming, which turns into 0x1 when [2] reaches 0,
	 * and 0x10 disarming, which clears every bit when [2] reaches 0.
	 */
	private static int[] weaponState;
	/**
	 * True while the running speed magnitude is above 108; it is cleared whenever a run starts
	 * from standing.
	 */
	private static boolean runningFast;
	/**
	 * Last type-9 tile stood on, or 0. It lets that tile's flag be set once on entry and released
	 * on exit.
	 */
	private static int touchedTile;
    /**
     * One entry per switch tile (codes 209 to 216): 0 when free, otherwise the index plus one of
     * the platform holding it down.
     */
    private static int[] switchHolders;
    private static int platformCount;
    /**
     * Records of 12 ints per platform, at most 4: 0/1 position, 2/3 width and height in tiles, 9
     * the x last drawn into tileMap, 10 a flag index, 11 flag bits with bit 0 meaning currently
     * drawn.
     */
    private static int[] platforms;
    private static byte[] enemyFlags;
    private static int spriteCount;
    private static int spawnSerial;
	/**
	 * Enemy and projectile records of 25 ints, spriteCount of them in use. [13] is the state (0
	 * idle, 1 active, 2 playing out, 3 dormant, 5 removed at the end of the frame), [15] kind,
	 * [16] timer, [17] phase or angle, [18] activation range, [20] bits (0x1 hurts the player, 0x2
	 * can be hit, 0x80 reacts to contact), [22] behaviour type, [23] offset into badTable and [24]
	 * hit cooldown.
	 */
	private static int[] sprites;
    private static boolean playerHit;
    /**
     * Requests one drawing of the player frame at hitPos; drawEntities clears it after
     * drawing.
     */
    private static boolean spriteHit;
    /**
     * Elements 2 and 3 hold the position, in tile units with eight fraction bits, where the player
     * frame is drawn while spriteHit is set.
     */
    private static int[] hitPos;
    private static boolean hitMarkerDrawn;
	/**
	 * Number of 20-int records in actors.
	 */
	private static int actorCount;
	/**
	 * Map object records of 20 ints. [13] holds bits: 0x1 active, 0x100 falling, 0x200 moving,
	 * 0x400 sliding out, 0x800 sliding back. [19] is the slide offset and [14] is the flag set
	 * when a slide-out completes.
	 */
	private static int[] actors;
	/**
	 * Frames spent at the 250 fall-speed cap. Landing multiplies it into damage and then resets it
	 * to 0.
	 */
	private static int fallFrames;
    /**
     * Six bytes per level: byte 1 is the tile image number, byte 2 the element sheet mask, byte 3
     * the enemy type mask and byte 4 the hazard sheet mask, one bit per sheet.
     */
    private static byte[] levelInfo;
    private static int swingSpeed;
	/**
	 * Swing phase, a 16-bit angle advanced by swingSpeed each frame in action 16.
	 */
	private static int swingPhase;
    private static int[] endPoint;
   /**
    * Written by moveAndCollide with the tile-centre coordinates of the head contact it reports.
    */
   private static int[] headContact;
	/**
	 * Timed-sequence state for actions 37, 38 and 42: [0],[1] leap target, [2] remaining time, [3]
	 * 1 while leaping, [4] facing after the leap, [6] expected key bits, [7] penalty total, [8]
	 * time limit, [9] base index into pathPoints and pointSides.
	 */
	private static int[] leapState;
    private static int spawnTimer;
    private static int[] pointSides;
    private static int pathStep;
    /**
     * Flat x,y pairs in world units that path records in pathRecords point into.
     */
    private static int[] pathPoints;
    /**
     * Groups of 8 ints per record. Index 2 is the first pair in pathPoints, index 3 is the pair
     * count, and indices 4 to 7 are bounds tested against camera[10..13].
     */
    private static int[] pathRecords;
    /**
     * Number of 8-int records in pathRecords that paintScene walks.
     */
    private static int pathCount;
    private static int currentPath;
	/**
	 * Frame countdown shared by actions 17, 19, 24, 29 and 38.
	 */
	private static int actionDelay;
    private static boolean snapCamera;
    private static int stepCounter = 0;
    private static byte[] palette;
	/**
	 * Nonzero for tile values that block, used by the ledge, drop and grab scans.
	 */
	private static byte[] solidTiles;
    private static byte[] dirTable = new byte[]{0, 5, 3, 3, 3, 3, 3, 3};
	/**
	 * Eight countdowns in delta units. When one expires, flag 100 + its index is set.
	 */
	private static int[] countdowns;
	/**
	 * Category of each tile value; most player interactions branch on this category rather than on
	 * the raw value.
	 */
	private static byte[] tileTypes;
	/**
	 * Interpreter registers used by runScript; at least six entries, since opcode 0x0E copies six.
	 */
	private static int[] scriptRegisters;
    private static int[] scriptStack;
    private static int stackDepth;
    private static byte[] levelScript;
    private static int currentEntry;
    private static int pagePos;
    private static int dataEnd;
    private static int levelFilePos;
    public static byte[] entryData;
	/**
	 * Bits per action value: 0x1 blocks using items and 0x2 makes the player immune to contact
	 * damage.
	 */
	private static int[] actionFlags;
	/**
	 * Pairs read by opcode 0x0E at operand*2: the first value goes to selectPuzzle, the second to
	 * setDifficulty, so operands 0 to 7 are valid.
	 */
	private static int[] puzzleSetups = new int[]{4, 0, 1, 0, 2, 0, 2, 2, 3, 2, 1, 3, 3, 3, 4, 3};
    private static byte[] spriteData;
    /**
     * Five ints per record; drawItemIcon matches field 0 against an item index and shows the count
     * stored at the itemCounts index in field 3.
     */
    private static int[] weaponStats = new int[]{7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 0, 10, 10, 500, 26, 4};
	/**
	 * Enemy stats read at an entity's [23] offset: +0 height, +1 width, +6 and +7 contact damage,
	 * +9 base animation frame, +11 speed or period, +12 hit cooldown.
	 */
	private static int[] badTable;
    /**
     * Index 0 and 1 hold the camera pixel position and 2 to 5 its clamp limits. Index 6 is the
     * follow mode and 9 the eased horizontal look-ahead. Indices 10 to 13 hold the visible bounds
     * in world units.
     */
    private static int[] camera;
    private static int[] cameraTarget;
    private static int targetBase;
    private static Image[] tileImages;
    private static int frameCount;
    private static Image[] playerImages;
    private static byte[] playerBytes;
    /**
     * Number of player images loaded, kept so unloadResources clears exactly that many slots.
     */
    private static int playerImageCount;
    private static Image[] enemyImages;
    private static byte[][] enemyBytes;
    /**
     * For each enemy type, the index in enemyImages of its first image, because all types share
     * the same eight slots.
     */
    private static int[] enemyImageBase;
    private static Image[] hazardImages;
    private static byte[][] hazardBytes;
    private static Image[] elementImages;
    private static byte[][] elementBytes;
    private static Image holdsImage;
    private static byte[] holdsBytes;
    private static int[] animIds = new int[]{0x2b, 0x3b, 0x33, 0x31, 0x5f, 0x35, 0x37, 0x20, 0x22, 0x5b, 0x39, 0, 0, 0, 0x61, 0x43, 0, 0x45, 0, 0x5d, 
        0x3f, 0, 0, 0, 0x63, 0x6d, 0x6d, 0, 0, 0x6d, 0xaf, 0xb1, 0, 0, 0xb9, 0xa7, 0xa9, 0, 0, 0xb3, 0xab, 0, 
        0, 0, 0xb5, 0xad, 0, 0, 0, 0xb7, 0xbd, 0, 0, 0, 0xbf, 0xbb, 0xbb, 0, 
        0, 0xbb};
    /**
     * Records of 6 shorts. Index 0 is the base frame, 1 the largest frame offset, 4 the next part
     * in a chain (-1 ends it), and 5 holds flag bits with a group number in bits 8 to 15.
     */
    private static short[] animTable;
    /**
     * Index 4 and 5 hold the camera position of the last drawn frame. Indices 6 to 9 are the
     * viewport rectangle, 10 and 11 the back-buffer size, 2 and 3 the map size in tiles, 0 the map
     * slot and 1 the tileset plus flags.
     */
    private static int[] mapMetrics = null;
    /**
     * Off-screen image of 136 by 168, created in stage 0, eight pixels larger each way than the
     * 128 by 160 clip used for drawing; backGraphics draws into it.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image fchudImage;
    private static byte[] fchudData;
    private static Image itemsImage;
    private static byte[] itemsData;
    private static int iconIndex;
    private static int iconTimer;
    private static int saveNoticeTimer;
    /**
     * Offset of the tracked sprite's record in sprites, already multiplied by 25; a value below
     * zero hides the second bar.
     */
    private static int activeSprite;
    private static int shownCountdown;
    private static int shownSeconds;
    private static StringBuffer countdownText;
    /**
     * trialTimeText, countdownText and countText cache HUD text and are rebuilt only when shownTrialTime, shownSeconds or
     * shownCount no longer match the value to show.
     */
    private static StringBuffer trialTimeText;
    private static StringBuffer countText;
    private static int shownTrialTime;
    private static int shownCount;
    private static Image splashImage;
    private static int splashStep;
    private static int splashTime;
    /**
     * Per-cell bits: the low 4 bits select the cell shape, while 0x10, 0x20 and 0x40 switch frame
     * sets and bits 8 to 11 add a frame offset.
     */
    private static int[] board;

	/**
	 * Two 25-cell slots back to back: offset 0 holds the scrambled start, offset 25 the solved
	 * layout.
	 */
	private static int[] boardBackup;
    private static int flowTimer;
    /**
     * Set to 1 at the end of setup; only variant 1 makes the mode-1 load step fetch /pipes.png.
     */
    public static int puzzleVariant = 0;
    private static int prevKeys;

	/**
	 * Key-repeat countdown; resetPuzzle and shouldAcceptKeys reload it with 4.
	 */
	private static long repeatCountdown;
    private static int puzzlePhase;
    private static long endDelay;
    private static int animTick;
    private static boolean storyPuzzle;
	/**
	 * Puzzle cursor, row * 5 + column, always 0..24.
	 */
	private static int cursor;

	/**
	 * Move budget for the level; the first status number is moveBudget minus movesLeft.
	 */
	private static int moveBudget;
	/**
	 * Puzzle moves left; reaching 0 ends the puzzle with finishPuzzle(3).
	 */
	private static int movesLeft;
    private static int puzzleDifficulty = 0;

	/**
	 * Puzzle reached per variant, indexed by puzzleVariant; setPuzzleLevel caps them at 24, so the later division
	 * by 5 in startLevel yields the difficulty 0..4.
	 */
	private static int[] puzzleLevels = new int[]{0, 0, 0, 0, 0};
    private static char[] movesText;
    private static int movesTextLength;
    private static char[] boardText;
    private static int boardTextLength;
    private static Image cellImage;
    /**
     * Width and height in pixels of the frame edges painted in mode 1.
     */
    private static int panelWidth = 0;
    private static int panelHeight = 0;

    /**
     * setState(1) sets running and makes appState 1, so paint starts clearing to black and the first
     * pass of run performs the one-time setup.
     */
    public ResourceStore(Tomb8_2D midlet) {
        // Baseline for the frame clock in run; uptime then counts milliseconds from here.
        baseTime = System.currentTimeMillis();
        uptime = 0;
        this.setFullScreenMode(true);
        game = midlet;
        resetSound();
        // The same object is kept both as game and as midlet.
        ResourceStore.midlet = midlet;
        readBuffer = new byte[6];
        loadFileLengths();
        loadCatalog();
        setState(1);
        resetSound();
        repeatWindow = 0;
        lastPress = 0;
        mode = 0;
        returnMode = -1;
    }

    /**
     * Synchronized and guarded, so repeated showNotify calls never start a second loop.
     */
    public final synchronized void startThread() {
        if (gameThread == null) { gameThread = new Thread(this); gameThread.start(); }
    }

    /**
     * Only clears the field; run notices at its next loop test, so the current frame finishes
     * first.
     */
    public static synchronized void stopThread() {
        gameThread = null;
    }

    /**
     * Clearing resumePending drops any pending resume. When hidden during play, the canvas moves to state
     * 3 and stops the music; on the main menu sound is also switched off. Setting loadStep to
     * -4 matters if a load was running: setState(3) also set errorFlag, so after resume the
     * counter goes to -3, the error resets it to -2, then it reaches -1 and 0, which frees
     * everything and restarts loading from step 0.
     */
    public final void hideNotify() {
        resumePending = false;
        if (appState == 2) { setState(3); interrupted = true; loadStep = -4; stopMusic(); if (screenMode == 5) { soundsEnabled = false; GameScreen.variables[1] = 0; if (GameScreen.stateId == 3) { GameScreen.flags[0] = 0; } } }
    }

    /**
     * Restarts the loop if stopped, drops held keys, sets GameScreen.refreshCountdown to 10 and,
     * in state 3, sets resumePending, which run turns into a return to state 2.
     */
    public final void showNotify() {
        startThread();
        keyState = 0x0000;
        GameScreen.refreshCountdown = 10;
        if (appState == 3) resumePending = true;
    }

    /**
     * Repeats are ignored; a held key stays in keyState until release.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Any release clears every bit, so keys held together are not released one by one.
     */
    public final void keyReleased(int keyCode) {
        keyState = 0x0000;
    }

    /**
     * The low byte of the key code picks an index from keyIndexes, and keyMasks turns that
     * index into a bit mask; both tables are built in run's state 1. Negative device codes wrap,
     * so -3 becomes 253, index 1 and mask 0x1.
     */
    public final void keyPressed(int keyCode) {
        keyState = keyMasks[keyIndexes[keyCode & 0xff]];
        // The same mask within five loop passes adds bit 0x01000000. lastPress keeps that bit and
        // keyMasks masks never contain it, so a third quick press of the same key does not match
        // and is not marked.
        if (repeatWindow > 0 && lastPress == keyState) { keyState |= 0x01000000; } else { keyState &= 0xfeffffff; }
        repeatWindow = 5;
        lastPress = keyState;
    }

    public final void run() {
        while (gameThread != null) {
            // Example: if uptime is 1000 and the clock now reads 1050 ms after construction,
            // delta is 50 and uptime becomes 1050.
            delta = (int) (System.currentTimeMillis() - baseTime) - uptime;
            uptime += delta;
            // The clamp comes after uptime has advanced, so the clock stays exact while only the
            // oversized step is dropped.
            if (delta > 1000) delta = 0;
            if (repeatWindow > 0) --repeatWindow;
            // State 1 runs once, because it ends by calling setState(2).
            if (appState == 1) {
                // key code (low byte) -> key index
                keyIndexes = new byte[256];
                for (int idx = 0; idx < 256; ++idx) keyIndexes[idx] = 0;
                // key index -> key bit mask
                keyMasks = new int[22];
                for (int idx = 0; idx < 22; ++idx) keyMasks[idx] = 0;
                // The number keys 0 to 9 get indexes 10 to 19, star gets 9 and pound 8.
                keyIndexes[Canvas.KEY_NUM0] = 10; keyIndexes[Canvas.KEY_NUM1] = 11; keyIndexes[Canvas.KEY_NUM2] = 12; keyIndexes[Canvas.KEY_NUM3] = 13;
                keyIndexes[Canvas.KEY_NUM4] = 14; keyIndexes[Canvas.KEY_NUM5] = 15; keyIndexes[Canvas.KEY_NUM6] = 16; keyIndexes[Canvas.KEY_NUM7] = 17; keyIndexes[Canvas.KEY_NUM8] = 18; keyIndexes[Canvas.KEY_NUM9] = 19;
                keyIndexes[Canvas.KEY_STAR] = 9; keyIndexes[Canvas.KEY_POUND] = 8;
                // Negative device key codes reach these slots through the low byte; for example,
                // -1 & 0xff is 255.
                keyIndexes[253] = 1; keyIndexes[252] = 2;
                keyIndexes[255] = 3; keyIndexes[254] = 4;
                keyIndexes[251] = 5; keyIndexes[250] = 6;
                keyIndexes[249] = 7; keyIndexes[248] = 20;
                keyMasks[1] = 0x00000001;
                keyMasks[2] = 0x00000002;
                keyMasks[3] = 0x00000004;
                keyMasks[4] = 0x00000008;
                keyMasks[5] = 0x00000010;
                keyMasks[9] = 0x00000080;
                keyMasks[6] = 0x00000040;
                keyMasks[7] = 0x00000020;
                keyMasks[8] = 0x00040000;
                keyMasks[9] = 0x00080000;
                // Indexes 10 to 19 can combine bits; index 14 (key 4) is 0x1001, so it sets bit
                // 0x1000 and also the bit of index 1.
                keyMasks[10] = 0x00000180;
                keyMasks[11] = 0x00000200;
                keyMasks[12] = 0x00000404;
                keyMasks[13] = 0x00000800;
                keyMasks[14] = 0x00001001;
                keyMasks[15] = 0x00002010;
                keyMasks[16] = 0x00004002;
                keyMasks[17] = 0x00008000;
                keyMasks[18] = 0x00010008;
                keyMasks[19] = 0x00020000;
                keyMasks[20] = 0x00000080;
                // arctangent table: each row starts at a value and adds a step where the bit mask is set
                angleTable = new byte[520];
                byte[] atanData;
                if ((atanData = loadResource("/atan.bin")) != null) {
                    // The eight bytes after the bit mask go straight into the last eight table
                    // slots.
                    System.arraycopy(atanData, 24, angleTable, 512, 8);
                    int row = 0;
                    int outOffset = 0;
                    // Rows step by two through the first 16 resource bytes, so eight (start, step)
                    // pairs fill slots 0 to 511.
                    while (row < 16) {
                        int startValue = atanData[row];
                        int stepValue = atanData[row + 1];

                        int current = startValue;
                        // Every row restarts at byte 16, so all eight rows read the same 64-bit
                        // mask from bytes 16 to 23, most significant bit first.
                        int byteIndex = 16;
                        int bitIndex = 7;
                        for (int k = 0; k < 64; ++k) {
                            // An entry is written before its bit is tested, so a set bit raises
                            // the next entry. Example: start 0, step 1 and first mask byte 0xA0
                            // give 0, 1, 1, 2.
                            angleTable[k + outOffset] = (byte) current;
                            if ((atanData[byteIndex] & 1 << bitIndex) != 0) {
                                current += stepValue;
                            }
                            if (--bitIndex < 0) {
                                bitIndex = 7;
                                ++byteIndex;
                            }
                        }
                        row += 2;
                        outOffset += 64;
                    }
                    System.gc();
                }
                // sine table built from a stored quarter wave, mirrored and negated
                sinTable = new int[256];
                byte[] sinData = loadResource("/sintab.bin");
                int tableIndex = 0;

                int half = 0;
                while (half < 2) {
                    // Byte step through the source, two bytes per little-endian 16-bit value;
                    // srcIndex starts again at 0 for each half.
                    int step = 2;

                    int pos = 0;
                    int srcIndex = 0;
                    while (pos < 128) {
                        int value;
                        // The peak is not stored. Index 64 gets 65536 and the step turns negative,
                        // so positions 65 to 127 reread offsets 126 down to 2 and mirror entries
                        // 63 to 1.
                        if (pos == 64) {
                            value = 65536;
                            step = -step;
                        } else {
                            value = (sinData[srcIndex] & 0xff) | ((sinData[srcIndex + 1] & 0xff) << 8);
                        }
                        // The second 128 entries repeat the first with the sign flipped.
                        if (half == 1) {
                            value = -value;
                        }
                        sinTable[tableIndex] = value;
                        ++tableIndex;
                        ++pos;
                        srcIndex += step;
                    }
                    ++half;
                }
                System.gc();
                // A fixed seed is advanced 0 to 255 times, set by the clock's low byte, so each
                // run starts at a different point of the nextRandom sequence.
                randomSeed = -739132197;
                for (int count = (int) System.currentTimeMillis() & 0xff; count > 0; --count) nextRandom();
                new GameScreen();
                int musicOk = 1;
                try {
                    // Seven slots: six sounds, then the music.
                    players = new Player[7]; soundPaths = new String[7];
                    pendingQueue = new int[4]; pendingCount = 0;
                    for (int index = 0; index < 6; ++index) {
                        // A missing or unplayable sound leaves only its own slot null; loading
                        // goes on with the next one.
                        try { soundPaths[index] = new StringBuffer().append("/").append(soundNames[index]).append(".wav").toString(); players[index] = Manager.createPlayer(game.getClass().getResourceAsStream(soundPaths[index]), "audio/x-wav"); } catch (Exception ex) { players[index] = null; }
                    }
                    try {
                        // Runs once; a failure sets musicOk to 0, which is stored in midiCount.
                        for (int index = 0; index < 1; ++index) { soundPaths[6] = new StringBuffer().append("/").append(musicNames[0]).append(".mid").toString(); players[6] = Manager.createPlayer(game.getClass().getResourceAsStream(soundPaths[6]), "audio/midi"); }
                    } catch (Exception ex) { musicOk = 0; }
                    wavCount = 6; midiCount = musicOk;
                } catch (Exception ex) { }
                readAppProperties(game);
                initGameData();
                puzzleVariant = 1;
                System.gc();
                // setMode(2) selects the first sub-state. startState is 0 when save flag 0 is -1 and
                // 1 otherwise. setState(2) then leaves state 1, so this block never repeats.
                setMode(2);
                if (GameScreen.variables[0] == -1) { startState = 0; } else { startState = 1; }
                setState(2);
            }
            if (appState == 6) { game.exit(); stopThread(); }
            if (appState == 3 && resumePending) { resumePending = false; setState(2); }
            if (appState == 2) {
                // Frame start time for the 50 ms pacing at the end of the pass.
                startTime = System.currentTimeMillis();
                updateKeys();
                if (cheatFlags[12] != 0) { cheatFlags[12] = 0; GameScreen.resetProgress(); }
                if (cheatFlags[13] != 0) { cheatFlags[13] = 0; GameScreen.unlockAll(); }
                switch (screenMode) {
                    case 1: {
                        int nextMode = -1;
                        // Shows /logo0.png to /logo2.png for about three seconds each, then calls
                        // setMode(4). A negative splashStep first unloads GameScreen and advances
                        // at once; from -1 it moves to 0 and loads /logo0.png immediately.
                        int elapsed = (int) System.currentTimeMillis() - splashTime;
                        if (splashStep < 0) { GameScreen.unload(); }
                        if (elapsed > 3000 || splashStep < 0) {
                            ++splashStep; splashImage = null; System.gc();
                            if (splashStep >= 3) { nextMode = 4; } else { splashImage = loadImage(new StringBuffer().append("/logo").append(splashStep).append(".png").toString()); }
                            splashTime = (int) System.currentTimeMillis();
                        }
                        if (nextMode >= 0) setMode(4);
                        break;
                    }
                    case 2: case 4: case 6:
                        // One step per loop pass. At 0 everything from the previous mode is
                        // released (the HUD buffers only when mode is 0 or 4), errorFlag is
                        // cleared and the heap collected, and the same pass then runs step 0.
                        if (++loadStep == 0) {
                            switch (mode) {
                                case 0: case 4: countdownText = null; trialTimeText = null; countText = null; itemsImage = null; itemsData = null; fchudData = null; fchudImage = null; break;
                                default: break;
                            }
                            unloadResources(); cellImage = null; solidTiles = null; unloadMaps(); tileTypes = null; spriteData = null; entryData = null; badTable = null; endPoint = null; headContact = null; leapState = null; pointSides = null; pathPoints = null; pathRecords = null; palette = null; sprites = null; actors = null; platforms = null; mapLinks = null; mapPoints = null; switchHolders = null; touchedTile = 0; scriptRegisters = null; scriptStack = null; stackDepth = 0; countdowns = null; weaponState = null; itemCounts = null; playerState = null; board = null;
                            GameScreen.unload(); errorFlag = 0; System.gc();
                        }
                        // A failed step waits two passes (-2, then -1) and restarts at 0, which
                        // frees and reloads everything.
                        if (errorFlag != 0) { loadStep = -2; errorFlag = 0; break; }
                        // Steps loadStepCount and loadStepCount + 1 do nothing; at loadStepCount + 2 the mode held
                        // in nextScreenMode begins.
                        if (loadStep == loadStepCount + 2) { startState = -1; setMode(nextScreenMode); break; }
                        if (loadStep >= 0 && loadStep < loadStepCount) {
                            // The bits above the low two pick a group of four steps, and the low
                            // two bits pick the sub-step. Example: step 13 is group 3, sub-step 1,
                            // which loads /items.png and /items.bin in modes 0 and 4.
                            switch (loadStep >> 2) {
                                case 0: GameScreen.loadStage(menuStage, loadStep & 3, startState); break;
                                case 1: loadStage(loadStep & 3); break;
                                case 2: {
                                    int sub = loadStep & 3;
                                    switch (mode) {
                                        case 0: case 4: loadResources(sub); break;
                                        case 1: {
                                            switch (puzzleVariant) {
                                                case 1: {
                                                    try {
                                                        switch (sub) {
                                                            case 0: cellImage = loadImage("/pipes.png"); break;
                                                            default: break;
                                                        }
                                                    } catch (Exception ex) {
                                                        errorFlag = 1;
                                                    } catch (OutOfMemoryError ex) {
                                                        errorFlag = 1;
                                                    } catch (Error ex) {
                                                        errorFlag = 1;
                                                    }
                                                    break;
                                                }
                                                default: break;
                                            }
                                            break;
                                        }
                                        default: break;
                                    }
                                    break;
                                }
                                case 3: {
                                    int sub = loadStep & 3;
                                    switch (mode) {
                                        case 0: case 4:
                                            try {
                                                switch (sub) {
                                                    case 0: fchudImage = loadImage("/fchud.png"); fchudData = loadResource("/fchud.bin"); break;
                                                    case 1: itemsImage = loadImage("/items.png"); itemsData = loadResource("/items.bin"); break;
                                                    // Sub-steps 2 and 3 create fresh buffers and reset
                                                    // several counters and sentinels, using -1 where no
                                                    // value is held yet.
                                                    case 2: trialTimeText = new StringBuffer(); shownTrialTime = -1; countText = new StringBuffer(); shownCount = -1; break;
                                                    case 3: iconTimer = 0; saveNoticeTimer = 0; activeSprite = -1; shownCountdown = -1; countdownText = new StringBuffer(); shownSeconds = -1; break;
                                                    default: break;
                                                }
                                            } catch (Exception ex) {
                                                errorFlag = 1;
                                            } catch (OutOfMemoryError ex) {
                                                errorFlag = 1;
                                            } catch (Error ex) {
                                                errorFlag = 1;
                                            }
                                            break;
                                        default: break;
                                    }
                                    break;
                                }
                                default: break;
                            }
                            break;
                        }
                        break;
                    // Runs the game step, then switches to mode 9 if hideNotify set interrupted, or
                    // if key bit 0x20 (index 7) is down in mode 1, 2 or 5. keyState is cleared
                    // first, so that press is not seen again.
                    case 8: updateGame(); if (interrupted || ((keyState & 0x20) != 0 && (mode == 1 || mode == 2 || mode == 5))) { keyState = 0x0000; setMode(9); } break;
                    // In mode 1 with storyPuzzle set, GameScreen is moved to state 6, ignoring
                    // any failure, and mode 10 follows; otherwise mode 8 follows.
                    case 7: if (mode == 1 && storyPuzzle) { try { GameScreen.changeState(6); } catch (Exception ex) { } setMode(10); } else { setMode(8); } break;
                    // Scripts get this pass's keys only; clearing keyState after the call means a
                    // held key is passed once.
                    case 5: case 3: GameScreen.runScript(keyState); keyState = 0x0000; break;
                    // Same as the script case, but GameScreen.refreshCountdown is also set to 1 on
                    // every pass.
                    case 10: case 9: GameScreen.refreshCountdown = 1; GameScreen.runScript(keyState); keyState = 0x0000; break;
                    default: break;
                }
                repaint();
                serviceRepaints();
                long sleepTime;
                // Example: if the frame took 18 ms the thread sleeps 32 ms; a frame of more than
                // 50 ms gets no sleep.
                if ((sleepTime = 50L - (System.currentTimeMillis() - startTime)) < 0L) { sleepTime = 0L; }
                if (sleepTime > 0L) { try { Thread.sleep(sleepTime); } catch (Exception ex) { } }
            }
        }
    }

    /**
     * GameScreen.graphics is pointed at the current target before any branch, so GameScreen
     * drawing calls use it. The layout is fixed at 128 by 160.
     */
    public final void paint(Graphics canvasGraphics) {
        GameScreen.graphics = canvasGraphics;
        if (running) {
            switch (appState) {
                case 2:
                    switch (screenMode) {
                        case 1: {
                            canvasGraphics.setGrayScale(255);
                            canvasGraphics.fillRect(0, 0, 128, 160);
                            // Centers the logo on the screen's midpoint.
                            if (splashImage != null) canvasGraphics.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 2: case 4: case 6: {
                            GameScreen.clearScreen(canvasGraphics);
                            // Progress is loadStep out of loadStepCount load steps.
                            GameScreen.drawProgressBar(canvasGraphics, loadStep, loadStepCount);
                            break;
                        }
                        case 3: case 5: GameScreen.renderScene(canvasGraphics); break;
                        case 8:
                            paintScene(canvasGraphics);
                            drawHud(canvasGraphics);
                            // The scene overlay is drawn only for displayMode 1, 2 or 4; otherwise
                            // GameScreen.drawBottomBar is called with 0, 0, 255, 1.
                            if (displayMode == 1 || displayMode == 2 || displayMode == 4) { GameScreen.renderScene(canvasGraphics); } else { GameScreen.drawBottomBar(0, 0, 255, 1); }
                            break;
                        case 9: case 10:
                            paintScene(canvasGraphics); drawHud(canvasGraphics); GameScreen.renderScene(canvasGraphics); break;
                        default: break;
                    }
                    break;
                // Suspended: nothing is drawn.
                case 3: break;
                default:
                    canvasGraphics.setColor(0);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    break;
            }
        }
        // Checked after every state, including the suspended one.
        if (cheatFlags[0] != 0) {
            canvasGraphics.setClip(0, 0, 128, 160); canvasGraphics.setColor(0xff00ff); canvasGraphics.fillRect(0, 0, 2, 2);
        }
    }

    /**
     * Every change clears keyState, so a key held across the change is dropped. Only state 1 sets
     * running, and only state 3 does further work.
     */
    public static void setState(int newState) {
        keyState = 0x0000;
        appState = newState;
        switch (newState) {
            case 0: break;
            case 1: running = true; break;
            case 2: break;
            case 3:
                // Suspension during loading only raises errorFlag; on resume the loading case
                // restarts from scratch.
                if (screenMode == 2 || screenMode == 4 || screenMode == 6) { errorFlag = 1; break; }
                // resumeState becomes stateId when stageId is 3 and stateId is not -1 or 0, or
                // when stageId is 4 and stateId is not -1, 0 or 1. It stays unchanged for stageId
                // 3 with stateId 0, or stageId 4 with stateId 0 or 1, and becomes -1 in all other
                // cases. Example: stageId 4 with stateId 5 gives 5; stageId 3 with stateId -1
                // gives -1.
                if (GameScreen.stageId == 3 && GameScreen.stateId != -1) { if (GameScreen.stateId != 0) { resumeState = GameScreen.stateId; } } else if (GameScreen.stageId == 4 && GameScreen.stateId != -1) { if (GameScreen.stateId != 1 && GameScreen.stateId != 0) { resumeState = GameScreen.stateId; } } else { resumeState = -1; }
                break;
            default: break;
        }
    }

    /**
     * Fills infoTexts, 256 bytes per language in GameScreen's order en, fr, it, de, es, from
     * the application properties Info-Text-xx (status 1: a message) or Info-URL-xx (status 2: a
     * link for openInfoLink). Byte 0 is the status, byte 1 the length, then up to 254 characters.
     */
    private static void readAppProperties(MIDlet app) {
        String[] languages = new String[]{"en", "fr", "it", "de", "es"};
        for (int lang = 0; lang < 5; ++lang) {
            int base = lang * 256;
            infoTexts[base] = 0;
            String text = app.getAppProperty("Info-Text-" + languages[lang]);
            if (text != null) { infoTexts[base] = 1; } else if ((text = app.getAppProperty("Info-URL-" + languages[lang])) != null) { infoTexts[base] = 2; } else { continue; }
            int length = Math.min(text.length(), 254);
            infoTexts[base + 1] = (byte) length;
            for (int i = 0; i < length; ++i) { infoTexts[base + 2 + i] = (byte) text.charAt(i); }
        }
    }

    /**
     * Copies the message at infoTexts[base] into buffer as one GameScreen message entry: an
     * entry count of 1, a 16-bit little-endian length, then the characters.
     */
    public static void fillMessage(byte[] buffer, int base) {
        int length = infoTexts[base + 1] & 0xff;
        buffer[0] = 1; buffer[1] = (byte) length; buffer[2] = 0;
        System.arraycopy(infoTexts, base + 2, buffer, 3, length);
    }

    /**
     * Opens the link at infoTexts[base] through the phone; when the phone must close the game
     * first, state 6 ends it.
     */
    public static void openInfoLink(int base) {
        if (infoTexts[base] != 2) { return; }
        try { if (midlet.platformRequest(new String(infoTexts, base + 2, infoTexts[base + 1] & 0xff))) { setState(6); } } catch (Exception ex) { }
    }

    // Game state setup, key combination detection, sound playback, frame and sprite drawing
    // helpers, and reading and writing resources and record stores.
	private static boolean stateFlag;
	private static int[] keyHistory = new int[6];
	public static int vibration;
	private static boolean soundsEnabled;
	private static int[][] resourceTable;
	private static String fileLengths = "";
	public static int stageNumber;
	private static int[] scratch;
    /**
     * Shake amplitude in pixels; while above 0 the camera jitters by this much on randomly chosen
     * axes.
     */
    private static int shakeAmount = 0;
    /**
     * Frames left of a shake started by shakeScreen; when it runs out the shake stops. A shake
     * set by the level script has no timer and lasts until the script ends it.
     */
    private static int shakeTimer;
	/**
	 * Six bytes per item, 27 items: [0] bits (0x1 equippable, 0x2 removed on a level change), [1]
	 * and [2] the level range in which the item is held, [3] the code matched against tile - 115.
	 */
	private static byte[] itemTable;

	/**
	 * keyState is cleared and newMode is kept in screenMode on every call; values without a case
	 * (0 and 3, for example) do nothing more.
	 */
	public static void setMode(final int newMode) {
		keyState = 0;
		screenMode = newMode;
		switch (newMode) {
			case 8: {
				if (mode == 1) {
					GameScreen.setLabels(16, 1);
				} else if (displayMode != 1 && displayMode != 4) {
					GameScreen.setLabels(4, 1);
				}
				// changeState runs only while interrupted is set and resumeState is not -1; any
				// exception it throws is dropped, and interrupted is cleared either way.
				if (interrupted && resumeState != -1) {
					try {
						GameScreen.changeState(resumeState);
					} catch (Exception ex) {
					}
				}
				interrupted = false;
				break;
			}
			case 1: {
				splashStep = -1;
				splashImage = null;
				break;
			}
			case 2: {
				// Modes 2, 4 and 6 share one shape: loadStep starts at -2, and each mode sets
				// its own menuStage and loadStepCount/nextScreenMode pair.
				loadStep = -2;
				menuStage = 2;
				loadStepCount = 4;
				nextScreenMode = 3;
				break;
			}
			case 6: {
				// Any playing player is stopped first, which also empties the pending sound queue.
				stopMusic();
				loadStep = -2;
				if (mode != 1) {
					menuStage = 3;
				} else {
					menuStage = 4;
				}
				loadStepCount = 16;
				nextScreenMode = 7;
				break;
			}
			case 9: {
				resumeState = -1;
				// Stage 4 goes to state 1 unless storyPuzzle is set; every other stage goes to
				// state 0.
				if (GameScreen.stageId == 4) {
					if (storyPuzzle) {
						GameScreen.changeState(0);
					} else {
						GameScreen.changeState(1);
					}
				} else {
					GameScreen.changeState(0);
				}
				break;
			}
			case 5: {
				// After stopping the current player, playMusic starts slot wavCount, the first
				// MIDI slot, if any MIDI slots exist.
				stopMusic();
				playMusic();
				break;
			}
			case 4: {
				loadStep = -2;
				menuStage = 1;
				loadStepCount = 4;
				nextScreenMode = 5;
				break;
			}
			case 7: {
				displayMode = 0;
				// Modes 0 and 4 build a game here; mode 1 builds a new puzzle board, and other
				// modes are left with displayMode 0.
				switch (mode) {
					case 0:
					case 4: {
						currentMap = -1;
						inputLocked = false;
						GameScreen.variables[10] = 25;
						GameScreen.variables[103] = 0;
						// startMode picks the start: 1 resumes through loadState, 2 unpacks packedState,
						// 3 clears progress and then falls into the default new-game path.
						switch (startMode) {
							case 1: {
								loadState();
								loadMap(currentMap);
								loadLevel(currentSpawn);
								scriptRegisters[0] = 0;
								currentEntry = -1;
								// The opening setup runs only at a true start: no secondary
								// entries, currentSpawn 0 and map 0.
								if (GameScreen.secondaryCount == 0 && currentSpawn == 0 && currentMap == 0) {
									scriptRegisters[0] = 98;
									scriptRegisters[2] = 97;
									// Levels 4 and 6 skip initLists and runScript entirely; a
									// level with no case below keeps its old scriptRegisters[1] but still
									// runs the script.
									if (level != 4 && level != 6) {
										GameScreen.initLists();
										switch (level) {
											case 0: {
												scriptRegisters[1] = 96;
												break;
											}
											case 1: {
												scriptRegisters[1] = 196;
												break;
											}
											case 2: {
												scriptRegisters[1] = 240;
												break;
											}
											case 3: {
												scriptRegisters[1] = 316;
												break;
											}
											case 5: {
												scriptRegisters[1] = 288;
												break;
											}
											case 7: {
												scriptRegisters[1] = 302;
												break;
											}
										}
										runScript();
									}
								}
								break;
							}
							case 2: {
								// Restore the saved game from the packed state array
								int pos = 0;
								level = packedState[pos++];
								currentMap = packedState[pos++];
								currentSpawn = packedState[pos++];
								displayMode = packedState[pos++];
								// Layout after the four header ints: 8 ints unpacked big-endian
								// into globalFlags[0..31], 16 into mapFlags[0..63], then 20 playerState, 32
								// itemCounts, 6 scriptRegisters, secondaryCount, 8 secondaryIds, entryCount,
								// 20 entryIds, 8 countdowns and shownCountdown, 125 ints in all.
								// Example: 0x01020304 becomes bytes 1, 2, 3, 4.
								for (int i = 0; i < 32; i += 4) {
									globalFlags[i] = (byte) (packedState[pos] >> 24);
									globalFlags[i + 1] = (byte) (packedState[pos] >> 16);
									globalFlags[i + 2] = (byte) (packedState[pos] >> 8);
									globalFlags[i + 3] = (byte) packedState[pos];
									++pos;
								}
								for (int i = 0; i < 64; i += 4) {
									mapFlags[i] = (byte) (packedState[pos] >> 24);
									mapFlags[i + 1] = (byte) (packedState[pos] >> 16);
									mapFlags[i + 2] = (byte) (packedState[pos] >> 8);
									mapFlags[i + 3] = (byte) packedState[pos];
									++pos;
								}
								for (int i = 0; i < 20; ++i) {
									playerState[i] = packedState[pos++];
								}
								for (int i = 0; i < 32; ++i) {
									itemCounts[i] = packedState[pos++];
								}
								for (int i = 0; i < 6; ++i) {
									scriptRegisters[i] = packedState[pos++];
								}
								GameScreen.secondaryCount = packedState[pos++];
								for (int i = 0; i < 8; ++i) {
									GameScreen.secondaryIds[i] = packedState[pos++];
								}
								GameScreen.entryCount = packedState[pos++];
								for (int i = 0; i < 20; ++i) {
									GameScreen.entryIds[i] = packedState[pos++];
								}
								for (int i = 0; i < 8; ++i) {
									countdowns[i] = packedState[pos++];
								}
								// shownCountdown is the final slot, so pos is not advanced past it.
								shownCountdown = packedState[pos];
								loadMap(currentMap);
								loadLevel(-1);
								// Only in mode 0, and only when isComplete holds and unlockBit
								// accepts puzzleVariant, does this jump to state 6 with displayMode
								// 1; keyState is cleared again first.
								if (mode == 0 && isComplete() && GameScreen.unlockBit(puzzleVariant)) {
									keyState = 0;
									GameScreen.changeState(6);
									displayMode = 1;
								}
								break;
							}
							case 3: {
								loadState();
								// Bytes 16 to 23 of globalFlags survive the reset; all other bytes are
								// zeroed.
								for (int i = 0; i < 32; ++i) {
									if (i < 16 || i > 23) {
										globalFlags[i] = 0;
									}
								}
								for (int i = 0; i < 64; ++i) {
									mapFlags[i] = 0;
								}
								for (int i = 0; i < 27; ++i) {
									// itemTable holds six bytes per item; for each of the
									// first 27 items with bit 0x2 set, its itemCounts entry is zeroed and
									// flag i+128 is cleared. Example: i = 3 tests itemTable[18]
									// and clears flag 131.
									if ((itemTable[i * 6] & 2) != 0) {
										itemCounts[i] = 0;
										setFlag(i + 128, false);
									}
								}
								GameScreen.initLists();
							}
							// falls through
							default: {
								// A new game always starts at map 0, level 0, with countdowns zeroed
								// and shownCountdown -1.
								loadMap(0);
								loadLevel(0);
								playerState[19] = 0;
								for (int i = 0; i < 8; ++i) {
									countdowns[i] = 0;
								}
								shownCountdown = -1;
								scriptRegisters[0] = 0;
								currentEntry = -1;
								// Mode 4 also sets flag 160 and adds secondary entry 10 before the
								// script runs.
								if (mode == 4) {
									setFlag(160, true);
									GameScreen.addSecondaryEntry(10);
								}
								setFlag(97, true);
								runScript();
								// The state is saved after runScript, so slot 0 holds the state as
								// the script left it.
								saveState(0);
								break;
							}
						}
						// All mode 0 and 4 paths end here, whichever path startMode chose.
						snapCamera = true;
						shakeAmount = 0;
						setCameraTarget(playerState, 0, 0);
						break;
					}
					case 1: {
						startLevel();
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * keyHistory is a six-slot ring. While a key is held, the current slot takes keyState each
	 * time it changes. On release, releasedSlot marks that finished slot, the index moves on, and the next
	 * slot is cleared for the next press.
	 */
	private static void updateKeys() {
		int releasedSlot = -1;
		if (keyState != 0 && keyState != keyHistory[historyIndex]) {
			keyHistory[historyIndex] = keyState;
		} else if (keyHistory[historyIndex] != 0 && keyState == 0) {
			releasedSlot = historyIndex;
			historyIndex = (historyIndex + 1) % 6;
			keyHistory[historyIndex] = 0;
		}
		if (releasedSlot != -1) {
			// Match the recent key history against each 8-entry combination in the table
			int entry = 0;
			// keySequences rows are 8 ints: the cheatFlags index, a toggle marker, then six key
			// masks where -1 means unused. At most 16 rows are tried, and only row 0 is tried
			// while cheatFlags[0] is 0.
			for (int i = 0; i < 16 && (i <= 0 || cheatFlags[0] != 0); ++i) {
				boolean matched = true;
				int slot = releasedSlot;
				int number = 0;
				int placeValue = 1;
				// Masks are checked from the last one back. The first used mask is tested against
				// the press just finished, and each used mask steps one press further back; -1
				// masks consume no press.
				for (int j = 5; j >= 0; --j) {
					if (keySequences[entry + 2 + j] != -1) {
						if ((keySequences[entry + 2 + j] & keyHistory[slot]) == 0x0) {
							matched = false;
							break;
						}
						// A mask with every bit of 0x3FF00 set reads the press as a digit: bit
						// 0x200 gives 1 up to 0x20000 giving 9, anything else gives 0. The newest
						// press is the units digit, so presses 2 then 3 give 23.
						if ((keySequences[entry + 2 + j] & 0x3FF00) == 0x3FF00) {
							int digit;
							if (((digit = keyHistory[slot]) & 0x200) != 0) {
								digit = 1;
							} else if ((digit & 0x400) != 0) {
								digit = 2;
							} else if ((digit & 0x800) != 0) {
								digit = 3;
							} else if ((digit & 0x1000) != 0) {
								digit = 4;
							} else if ((digit & 0x2000) != 0) {
								digit = 5;
							} else if ((digit & 0x4000) != 0) {
								digit = 6;
							} else if ((digit & 0x8000) != 0) {
								digit = 7;
							} else if ((digit & 0x10000) != 0) {
								digit = 8;
							} else if ((digit & 0x20000) != 0) {
								digit = 9;
							} else {
								digit = 0;
							}

							number += digit * placeValue;
							placeValue *= 10;
						}
						// Steps back one slot with wraparound: from 0 to 5.
						slot = (slot + 6 - 1) % 6;
					}
				}
				if (matched) {
					// A row marked 1 toggles its cheatFlags entry. Any other row sets it to 1 and
					// stores the digits in cheatNumber, so a later matching row overwrites the
					// number.
					if (keySequences[entry + 1] == 1) {
						cheatFlags[keySequences[entry]] ^= 0x1;
					} else {
						cheatFlags[keySequences[entry]] = 1;
						cheatNumber = number;
					}
				}
				entry += 8;
			}
		}
	}

	/**
	 * Linear congruential step over the 64-bit randomSeed; the result is the new seed shifted right by 16
	 * and truncated to int. Example: randomSeed 0 becomes 12345 and returns 0.
	 */
	private static int nextRandom() {
		return (int) ((randomSeed = 1103515245L * randomSeed + 12345L) >> 16);
	}

	/**
	 * Bit 256 marks a negative first argument and bit 128 a negative second. Bit 64 marks a swap
	 * that puts the smaller magnitude on top, so the ratio (small << 6) / large falls in 0..63.
	 * Example: (8, 2) swaps to index 16 + 64 = 80. Any exception, such as a null table, returns 0.
	 */
	private static int computeAngle(int dx, int dy) {
		int angle = 0;
		try {
			int octant = 0;
			if (dx < 0) {
				octant |= 256;
				dx = -dx;
			}
			if (dy < 0) {
				octant |= 128;
				dy = -dy;
			}
			if (dx == dy) {
				// Equal magnitudes use the 512 + {0, 2, 4, 6} slots. Example: (-3, 3) reads index
				// 516.
				angle = (angleTable[512 + (octant >> 6)] & 0xFF);
			} else {
				if (dy < dx) {
					octant |= 64;
					final int temp = dx;
					dx = dy;
					dy = temp;
				}
				if (dy == 0) {
					angle = (angleTable[octant] & 0xFF);
				} else {
					angle = (angleTable[(dx << 6) / dy + octant] & 0xFF);
				}
			}
		} catch (Exception ex) {
		}
		return angle;
	}

	/**
	 * The header in patchData gives the destination offset (bytes 0 and 1) and the chunk length
	 * (bytes 4 and 5), both little-endian. Chunk chunkIndex starts at 8 + length * chunkIndex; for example, length
	 * 100 and chunkIndex = 2 read from byte 208. The chunk overwrites part of imageData, which is then decoded
	 * as an image of imageSize bytes, so the caller's imageData is modified.
	 */
	public static Image extractImage(final byte[] imageData, final byte[] patchData, final int imageSize, final int chunkIndex) {
		final int chunkLength = (patchData[4] & 0xFF) | (patchData[5] & 0xFF) << 8;
		System.arraycopy(patchData, 8 + chunkLength * chunkIndex, imageData, (patchData[0] & 0xFF) | (patchData[1] & 0xFF) << 8, chunkLength);
		return Image.createImage(imageData, 0, imageSize);
	}

	/**
	 * Each frame has six bytes: clip width, clip height, source x, source y, anchor x and anchor
	 * y. clipRect narrows the current clip instead of replacing it, so the caller must reset the
	 * clip between frames.
	 */
	private static void drawFrame(final Graphics graphics, final Image image, final byte[] frameTable, final int frameIndex, final int x, final int y) {
		final int offset = frameIndex * 6;
		final int left = x - (frameTable[offset + 4] & 0xFF);
		final int top = y - (frameTable[offset + 5] & 0xFF);
		graphics.clipRect(left, top, frameTable[offset] & 0xFF, frameTable[offset + 1] & 0xFF);
		graphics.drawImage(image, left - (frameTable[offset + 2] & 0xFF), top - (frameTable[offset + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
	}

	// Writes the offset of every frame into the loaded data's own header table
	private static byte[] buildFrameOffsets(final String path) {
		final byte[] data = loadResource(path);
		// The frame count is little-endian in bytes 1 and 2. The offset table of 2-byte entries
		// starts at 4, so frame data begins at 4 + 2n; for example, 3 frames start at 10.
		final int count = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
		int offset = (count << 1) + 4;
		for (int i = 0; i < count; ++i) {
			data[4 + (i << 1)] = (byte) offset;
			data[4 + (i << 1) + 1] = (byte) (offset >> 8);
			// A record with the high bit set is a fixed 4-byte alias. Otherwise it is 2 bytes plus
			// 6 per part, for example 10 + 2 + 12 = 24 for two parts. Offsets are stored in 16
			// bits.
			if ((data[offset] & 0x80) != 0x0) {
				offset += 4;
			} else {
				offset += 2 + (data[offset] & 0x3F) * 6;
			}
		}
		return data;
	}

	private static int getBankCount(final byte[] spriteTable) {
		// The top two bits of byte 3 hold banks minus one, giving 1 to 4.
		final int banksMinusOne = (spriteTable[3] & 0xC0) >> 6;
		return banksMinusOne + 1;
	}

	/**
	 * Reads the frame's offset from the table built by buildFrameOffsets. The shiftX value comes from
	 * the original record even when an alias redirects to another frame, and alias bit 0x40
	 * mirrors the drawing.
	 */
	private static void drawSprite(final Graphics graphics, final Image[] images, final int imageBase, final byte[] spriteTable, final int frameIndex, final int x, final int y) {
		int entryPos = 4 + (frameIndex << 1);
		int recordPos = (spriteTable[entryPos + 1] & 0xFF) << 8 | (spriteTable[entryPos] & 0xFF);
		int header = spriteTable[recordPos];
		int mirrored = 0;
		final int shiftX = spriteTable[recordPos + 1];
		if ((header & 0x80) != 0x0) {
			if ((header & 0x40) != 0x0) {
				mirrored = 1;
			}
			recordPos = (spriteTable[recordPos + 3] & 0xFF) << 8 | (spriteTable[recordPos + 2] & 0xFF);
			header = spriteTable[recordPos];
		}
		for (int i = 0, partPos = recordPos + 2; i < (header & 0x3F); ++i, partPos += 6) {
			final int srcX = spriteTable[partPos] & 0xFF;
			final int srcY = spriteTable[partPos + 1] & 0xFF;
			final int width = spriteTable[partPos + 2] & 0x7F;
			final int height = spriteTable[partPos + 3] & 0x7F;
			final int dx = spriteTable[partPos + 4];
			final int dy = spriteTable[partPos + 5];
			// The high bits of the width and height bytes form a bank number from 0 to 3, added to
			// imageBase to choose the image; dx and dy are signed.
			final int bankHigh = (spriteTable[partPos + 2] & 0x80) >> 6;
			final int imageIndex = (bankHigh | (spriteTable[partPos + 3] & 0x80) >> 7) + imageBase;
			if (mirrored != 0) {
				// A mirrored part is drawn with TRANS_MIRROR under a full 128 by 160
				// clip, with its x reflected as x - w - dx + shiftX. Either branch leaves the clip
				// changed on return.
				graphics.setClip(0, 0, 128, 160);
				graphics.drawRegion(images[imageIndex], srcX, srcY, width, height, Sprite.TRANS_MIRROR, x - width - dx + shiftX, y + dy, Graphics.TOP | Graphics.LEFT);
			} else {
				// An unmirrored part is clipped to its target rectangle, and the whole bank image
				// is offset so that the part's source rectangle lands inside it.
				graphics.setClip(x + dx - shiftX, y + dy, width, height);
				graphics.drawImage(images[imageIndex], x - srcX + dx - shiftX, y - srcY + dy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void vibrate(final int duration) {
		// A vibration setting of 0 turns vibration off; device errors are ignored.
		if (vibration == 0) {
			return;
		}
		try {
			Display.getDisplay(game).vibrate(duration);
		} catch (Exception ex) {
		}
	}

	private static void resetSound() {
		// Slots 0 to wavCount - 1 hold WAV effects and the next midiCount slots hold MIDI
		// tracks; this resets both counts to zero.
		currentPlayer = -1;
		wavCount = 0;
		midiCount = 0;
		soundsEnabled = true;
	}

	public static void setSoundEnabled(final boolean soundsEnabled) {
		ResourceStore.soundsEnabled = soundsEnabled;
	}

	public static boolean hasMusic() {
		return midiCount > 0;
	}

	public static void playSound(final int slot) {
		// Only effect slots are accepted here; MIDI slots are reached through playMusic.
		if (slot >= 0 && slot < wavCount) {
			startPlayer(slot);
		}
	}

	public static void playMusic() {
		if (0 < midiCount) {
			startPlayer(0 + wavCount);
		}
	}

	public static void stopMusic() {
		try {
			// Stop and deallocate leave the player open, unlike startPlayer, which closes it. The
			// pending queue is emptied as well.
			if (currentPlayer >= 0 && players[currentPlayer] != null) {
				players[currentPlayer].stop();
				players[currentPlayer].deallocate();
			}
			currentPlayer = -1;
			pendingCount = 0;
		} catch (Exception ex) {
		}
	}

	public static void closePlayers() {
		try {
			// Both effect and MIDI slots are closed; currentPlayer is left unchanged.
			for (int i = 0; i < wavCount + midiCount; ++i) {
				if (players[i] != null) {
					players[i].stop();
					players[i].close();
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void startPlayer(final int slot) {
		if (!soundsEnabled) {
			return;
		}
		if (players[slot] == null) {
			return;
		}
		try {
			// While a player is started, queue the sound instead of interrupting
			if (currentPlayer >= 0 && players[currentPlayer].getState() == Player.STARTED) {
				// At most three requests wait. A MIDI request is always queued, while an effect
				// equal to the one playing is dropped.
				if (pendingCount < 3) {
					if (slot >= wavCount) {
						pendingQueue[pendingCount] = slot;
						++pendingCount;
					} else if (slot != currentPlayer) {
						pendingQueue[pendingCount] = slot;
						++pendingCount;
					}
				}
			} else {
				// The requested slot's player is closed and rebuilt from its soundPaths entry on every
				// start. Only effects get a PlaybackListener and an explicit realize.
				if (currentPlayer >= 0) {
					players[currentPlayer].stop();
					players[currentPlayer].deallocate();
					players[currentPlayer].close();
				}
				if (slot < wavCount) {
					players[slot].close();
					players[slot] = Manager.createPlayer(game.getClass().getResourceAsStream(soundPaths[slot]), "audio/x-wav");
					players[slot].addPlayerListener(new PlaybackListener());
					players[slot].realize();
				} else {
					players[slot].close();
					players[slot] = Manager.createPlayer(game.getClass().getResourceAsStream(soundPaths[slot]), "audio/midi");
				}
				players[slot].prefetch();
				players[slot].start();
				currentPlayer = slot;
			}
		} catch (Exception ex) {
		}
	}

	// Looks up a resource's byte length in the "name length" lines, then in the resource table
	private static int getResourceLength(final String path) {
		int lineStart = 0;
		do {
			final int spacePos;
			// Each line of fileLengths is "name length" followed by a line break. A line matches
			// when the first characters of path, as many as the line's name has, equal that name,
			// ignoring case.
			if ((spacePos = fileLengths.indexOf(32, lineStart)) > 0 && path.regionMatches(true, 0, fileLengths, lineStart, spacePos - lineStart)) {
				final int start = spacePos + 1;
				// The character just before each newline is dropped, so lines are expected to end
				// with CR LF. Example: "a.png 120\r\n" parses 120.
				final int end = fileLengths.indexOf(10, start) - 1;
				return Integer.parseInt(fileLengths.substring(start, end));
			}
		} while ((lineStart = fileLengths.indexOf(10, lineStart) + 1) > 0);
		final int index;
		if ((index = findResourceIndex(path)) >= 0) {
			// The found index packs the table row in its high 16 bits and the column in its low
			// 16; the length sits one column after it.
			return resourceTable[index >> 16][(index & 0xFFFF) + 1];
		}
		return -1;
	}

	public static Image loadImage(final String path) {
		Image image = null;
		try {
			// Loading by name is tried first; only if that throws are the bytes read using the
			// listed length. The result is null if both fail.
			image = Image.createImage(path);
		} catch (Exception ex) {
			final int length;
			final byte[] data;
			if ((length = getResourceLength(path)) > 0 && (data = readResource(path, length)) != null) {
				image = Image.createImage(data, 0, length);
			}
		}
		return image;
	}

	private static byte[] readResource(final String path, final int length) {
		byte[] data = null;
		final InputStream stream;
		if ((stream = openStream(path)) != null) {
			// A stream shorter than length leaves the tail of the data zero.
			data = new byte[length];
			readFully(stream, data, 0, length);
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		return data;
	}

	public static byte[] loadResource(final String path) {
		byte[] data = null;
		final int length;
		if ((length = getResourceLength(path)) > 0) {
			data = readResource(path, length);
		}
		return data;
	}

	private static short[] loadShorts(final String path) {
		short[] values = null;
		final InputStream stream;
		if ((stream = openStream(path)) != null) {
			final int length;
			// When the length lookup fails, -1 >> 1 is -1 and the allocation throws
			// NegativeArraySizeException to the caller. An odd final byte is ignored.
			values = new short[(length = getResourceLength(path)) >> 1];
			for (int i = 0; i < length >> 1; ++i) {
				readFully(stream, readBuffer, 0, 2);
				// Each value is little-endian: the first byte is the low one.
				values[i] = (short) ((readBuffer[0] & 0xFF) | (readBuffer[1] & 0xFF) << 8);
			}
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		return values;
	}

	public static byte[] readRecord(final String storeName) {
		RecordStore store = null;
		byte[] record = null;
		try {
			// The store is not created if missing. Only the first record in enumeration order is
			// returned, and any failure returns null.
			store = RecordStore.openRecordStore(storeName, false);
			System.gc();
			record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} catch (Exception ex) {
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return record;
	}

	public static boolean writeRecord(final String storeName, final byte[] data, final int length) {
		RecordStore store = null;
		boolean ok = true;
		try {
			// The store is deleted first, so it holds just this record; a failed delete, for
			// example because the store does not exist, is ignored.
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
		}
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.addRecord(data, 0, length);
		} catch (Exception ex) {
			// The result is false if opening, adding or closing the store fails.
			ok = false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				ok = false;
			}
		}
		return ok;
	}

	private static boolean deleteRecord(final String storeName) {
		boolean ok = true;
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception ex) {
			// The result is false when the store is missing or cannot be deleted.
			ok = false;
		}
		return ok;
	}

	private static void loadFileLengths() {
		try {
			// A missing file throws NullPointerException on read, which is caught, and fileLengths
			// keeps its previous value.
			final InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/flen.txt");
			int i = 0;
			int capacity = 256;
			final StringBuffer sb = new StringBuffer(256);
			int read;
			while ((read = resourceAsStream.read()) >= 0) {
				if (i > capacity) {
					capacity += 64;
					sb.ensureCapacity(capacity);
				}
				// Each byte becomes one char, so only single-byte text reads correctly.
				sb.append((char) read);
				++i;
			}
			fileLengths = sb.toString();
			resourceAsStream.close();
		} catch (Exception ex) {
		}
		System.gc();
	}

	private static void readFully(final InputStream inputStream, final byte[] buffer, int offset, int remaining) {
		try {
			// Reading stops at end of stream or on an error without reporting it, so the caller
			// cannot tell a short read.
			while (remaining > 0) {
				final int read;
				if ((read = inputStream.read(buffer, offset, remaining)) < 0) {
					break;
				}
				offset += read;
				remaining -= read;
			}
		} catch (Exception ex) {
		}
	}

	private static InputStream openStream(final String path) {
		InputStream resourceAsStream = null;
		try {
			resourceAsStream = midlet.getClass().getResourceAsStream(path);
		} catch (Exception ex) {
		}
		// Falls back to openPackEntry whenever the class resource is missing or lookup throws.
		if (resourceAsStream == null) {
			resourceAsStream = openPackEntry(path);
		}
		return resourceAsStream;
	}

	/**
	 * Reads the index of each packed resource file /pack0.bin, /pack1.bin ... into one row of
	 * resourceTable, up to the first file that is missing. An index is a big-endian 16-bit entry
	 * count, then three big-endian ints per entry: the hashCode of the lower-case name, the length
	 * and the offset of the data from the start of the file.
	 */
	private static void loadCatalog() {
		final int[][] rows = new int[8][];
		int count = 0;
		try {
			InputStream stream;
			while (count < rows.length && (stream = midlet.getClass().getResourceAsStream("/pack" + count + ".bin")) != null) {
				final DataInputStream data = new DataInputStream(stream);
				final int[] row = new int[data.readUnsignedShort() * 3];
				for (int i = 0; i < row.length; ++i) {
					row[i] = data.readInt();
				}
				data.close();
				rows[count++] = row;
			}
		} catch (Exception ex) {
		}
		resourceTable = new int[count][];
		System.arraycopy(rows, 0, resourceTable, 0, count);
	}

	// Returns row << 16 | column of the name's entry in resourceTable, or -1.
	private static int findResourceIndex(final String path) {
		final int hash = path.toLowerCase().hashCode();
		for (int row = 0; row < resourceTable.length; ++row) {
			for (int col = 0; col < resourceTable[row].length; col += 3) {
				if (resourceTable[row][col] == hash) {
					return row << 16 | col;
				}
			}
		}
		return -1;
	}

	// Opens the pack file holding the named entry, positioned at the entry's data, or null.
	private static InputStream openPackEntry(final String path) {
		final int index;
		if ((index = findResourceIndex(path)) < 0) {
			return null;
		}
		try {
			final InputStream stream = midlet.getClass().getResourceAsStream("/pack" + (index >> 16) + ".bin");
			long skip = resourceTable[index >> 16][(index & 0xFFFF) + 2];
			while (skip > 0) {
				final long skipped = stream.skip(skip);
				if (skipped <= 0) {
					break;
				}
				skip -= skipped;
			}
			return stream;
		} catch (Exception ex) {
			return null;
		}
	}

    /*
     * Runs one frame of game logic for a Canvas-based MIDlet game: a side-scrolling platform game in
     * modes 0 and 4, and a 5x5 tile-rotation puzzle in mode 1. Pending requests held in the cheatFlags byte
     * array are handled first, and each one clears its flag; these cover a level skip, a warp, a
     * spawn cycle, the next map and giving an item. In the platform game the player record in
     * playerState is driven by a state machine on playerState[13], then moved and collided. After that
     * the enemies in sprites, the actor records, the countdowns and the script are stepped.
     * displayMode chooses between live play, menu input, resuming from a menu and level completion.
     * Positions are fixed point with 256 units per tile, so x >> 8 and y >> 8 index the tile map.
     */

    /**
     * Every piece of game state is a static field, so updateGame and all the helpers it calls read and
     * write the same arrays; nothing is stored per instance.
     */

	// Per-frame logic: modes 0 and 4 run the platform game, mode 1 runs the tile puzzle.
	private static void updateGame() {
		// Level skip, honoured only in modes 0 and 2. level wraps from 7 to 0, and control passes
		// through setMode(6) with startMode 3.
		if (cheatFlags[10] != 0 && (mode == 0 || mode == 2)) {
			if (++level >= 8) {
				level = 0;
			}
			startMode = 3;
			setMode(6);
			cheatFlags[10] = 0;
			return;
		}
		if (cheatFlags[14] != 0) {
			// cheatNumber packs level, map and spawn as decimal digits
			int warpSpawn = cheatNumber % 10;
			final int warpMap = (cheatNumber /= 10) % 10;
			int warpLevel = (cheatNumber /= 10) % 100;
			// Outside modes 0 and 2 only the spawn and map can change; the level digits are
			// replaced by the current level.
			if (mode != 0 && mode != 2) {
				warpLevel = level;
			}
			// The warp is accepted only for levels 0..7 whose sixth byte is 1, or when warpMap is one
			// of that level's maps (0 to map count - 1). Otherwise the request is dropped, though
			// flag 14 is still cleared.
			if (warpLevel >= 0 && warpLevel < 8 && (levelInfo[warpLevel * 6 + 5] == 1 || warpMap >= 0 && warpMap < levelInfo[warpLevel * 6])) {
				if (warpSpawn > 0) {
					warpSpawn += 22;
				}
				if (warpSpawn >= 27) {
					warpSpawn = 0;
				}
				// A level change wipes per-level progress: globalFlags bytes 0-15 and 24-31 (bytes 16-23
				// are kept) and all of mapFlags. Item ownership in itemCounts is then rebuilt for the
				// new level.
				if (warpLevel != level) {
					for (int idx = 0; idx < 32; ++idx) {
						if (idx < 16 || idx > 23) {
							globalFlags[idx] = 0;
						}
					}
					for (int idx = 0; idx < 64; ++idx) {
						mapFlags[idx] = 0;
					}
					for (int idx = 0; idx < 27; ++idx) {
						if ((itemTable[idx * 6] & 0x2) != 0x0) {
							itemCounts[idx] = 0;
							setFlag(idx + 128, false);
						}
						// An item whose range [itemTable+1, itemTable+2) holds warpLevel is
						// given, and its flag 128 + idx is set directly in globalFlags (byte flag >> 3,
						// bit flag & 7). Otherwise it is removed, unless its start byte is 32 and
						// its end still lies past warpLevel.
						if (itemTable[idx * 6 + 1] <= warpLevel && itemTable[idx * 6 + 2] > warpLevel) {
							itemCounts[idx] = 1;
							final int flag = idx + 128;
							globalFlags[flag >> 3] |= 1 << (flag & 7);
						} else if (itemTable[idx * 6 + 1] != 32 || itemTable[idx * 6 + 2] <= warpLevel) {
							itemCounts[idx] = 0;
							setFlag(idx + 128, false);
						}
					}
					GameScreen.initLists();
				}
				currentSpawn = warpSpawn;
				currentMap = warpMap;
				level = warpLevel;
				// The spawn is saved before the setMode(6) hand-off, so the new map starts from
				// the warp's spawn.
				saveState(currentSpawn);
				startMode = 1;
				setMode(6);
				cheatFlags[14] = 0;
				return;
			}
			cheatFlags[14] = 0;
		}
		switch (mode) {
			case 0:
			case 4:
				// Flag 8 cycles currentSpawn through 0, 23, 24, 25, 26 and back to 0. From 0 the
				// increment gives 1, which jumps to 23, and 27 wraps to 0.
				if (cheatFlags[8] != 0) {
					if (++currentSpawn < 23 && currentSpawn != 0) {
						currentSpawn = 23;
					}
					if (currentSpawn >= 27) {
						currentSpawn = 0;
					}
					saveState(currentSpawn);
					resetGame();
					cheatFlags[8] = 0;
				} else if (cheatFlags[9] != 0) {
					// Flag 9 loads the next map of the current level, wrapping to map 0 after
					// levelInfo[level * 6] maps, and restarts saveNoticeTimer at 40.
					int nextMap;
					if ((nextMap = currentMap + 1) >= levelInfo[level * 6]) {
						nextMap = 0;
					}
					loadMap(nextMap);
					loadLevel(0);
					saveState(0);
					saveNoticeTimer = 40;
					applyAction(0);
					cheatFlags[9] = 0;
				} else {
					if (cheatFlags[15] != 0) {
						// Flag 15 gives the item in cheatNumber, but only for a valid index 0..26.
						if (cheatNumber >= 0 && cheatNumber < 27) {
							addItem(cheatNumber);
						}
						cheatFlags[15] = 0;
					}
					switch (displayMode) {
						case 0: {
							if (iconTimer > 0) {
								--iconTimer;
							}
							if (saveNoticeTimer > 0) {
								--saveNoticeTimer;
							}
							if (shakeTimer > 0 && --shakeTimer == 0) {
								shakeAmount = 0;
							}
							// The player animation advances once per frame. Many actions below
							// wait for animDone == 1 before switching to their next action.
							final int animDone = advanceAnimFrame(playerState, 0);
							int px = playerState[0];
							final int py = playerState[1];
							if (weaponState[2] > 0) {
								--weaponState[2];
							}
							// Weapon timer: bit 0x8 becomes 0x1 when weaponState[2] runs out, and
							// bit 0x10 clears every bit. The 0x80 key handlers start one of these
							// with a 2 or 3 frame timer.
							if ((weaponState[1] & 0x8) != 0x0) {
								if (weaponState[2] == 0) {
									weaponState[1] &= 0xFFFFFFF7;
									weaponState[1] |= 0x1;
								}
							} else if ((weaponState[1] & 0x10) != 0x0 && weaponState[2] == 0) {
								weaponState[1] = 0;
							}
							int tile;
							// Actions 2 and 24 ignore the tile under the player, and positions
							// outside the map read as tile 0.
							if (playerState[13] == 2 || playerState[13] == 24) {
								tile = 0;
							} else if (px >> 8 < mapWidth && px >> 8 >= 0 && py >> 8 < mapHeight && py >> 8 >= 0) {
								tile = (tileMap[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
							} else {
								tile = 0;
							}
							// Tiles act on contact. Type 4 sets flag tile - 165, type 3 sets flag
							// tile - 125, and type 10 selects spawn tileId - 15. Tile 184 instead
							// walks down its column, starting from the row below, until it meets a
							// type 3 or 10 tile or the last row, and uses that tile.
							if (tileTypes[tile] == 3 || tileTypes[tile] == 4 || tile == 184 || tileTypes[tile] == 10) {
								int tileId = tile;
								if (tile == 184) {
									int tileX = px >> 8;
									for (int tileY = py >> 8; tileTypes[tileId] != 10 && tileTypes[tileId] != 3 && tileY < mapHeight - 1; tileId = (tileMap[tileY * mapWidth + tileX + 2] & 0xFF)) {
										++tileY;
									}
								}
								if (tileTypes[tileId] == 4) {
									setFlag(tileId - 165, true);
								} else if (tileTypes[tileId] == 3) {
									setFlag(tileId - 125, true);
								} else if (tileTypes[tileId] == 10) {
									final int newSpawn;
									// The spawn is saved only when it changes, so standing still
									// on the tile does not save every frame.
									if ((newSpawn = tileId - 38 + 23) != currentSpawn) {
										saveState(newSpawn);
										saveNoticeTimer = 40;
									}
								}
							} else if (tileTypes[tile] == 9) {
								// A type-9 tile sets flag tile - 159 once on entry. On leaving,
								// that flag is cleared unless the matching switchHolders entry is
								// nonzero.
								if (touchedTile != tile) {
									touchedTile = tile;
									setFlag(tile - 209 + 50, true);
								}
							} else if (touchedTile > 0) {
								final int switchIndex = touchedTile - 209;
								touchedTile = 0;
								if (switchHolders[switchIndex] == 0) {
									setFlag(switchIndex + 50, false);
								}
							}
							// While inputLocked is set, input is dropped, so the state machine only
							// plays out its current motion.
							if (inputLocked) {
								keyState = 0;
							}
							// An exception anywhere in the player block ends that block for this
							// frame. The entity, actor and timer updates after the catch still
							// run.
							try {
								switch (playerState[13]) {
									// Action 0, standing: left or right starts a run at speed 20
									// (action 1).
									case 0: {
										if ((keyState & 0x1) != 0x0) {
											runningFast = false;
											playerState[8] = -20;
											playerState[12] = -1;
											applyAction(1);
										} else if ((keyState & 0x2) != 0x0) {
											runningFast = false;
											playerState[8] = 20;
											playerState[12] = 1;
											applyAction(1);
										}
										if ((keyState & 0x50) != 0x0) {
											// When not armed, the action key first tries the tile
											// interactions below. If none applies, the player
											// jumps with vx 64 toward the facing (facing << 6) and
											// vy -128. When armed, the key fires once the cooldown
											// is 0 and reloads the cooldown from the weapon row's
											// second field.
											if ((weaponState[1] & 0x1) == 0x0) {
												if (tileTypes[tile] == 2) {
													// Type 2 toggle: actionTarget holds flag tile - 45, which
													// action 11 flips when its animation ends.
													actionTarget = tile - 45;
													applyAction(11);
													keyState &= 0xFFFFFFAF;
													break;
												}
												// A type-6 tile whose flag 60 + (tile - 115) is
												// still clear only raises flag 59.
												if (tileTypes[tile] == 6 && getFlag(tile - 115 + 60) == 0) {
													setFlag(59, true);
													keyState &= 0xFFFFFFAF;
													break;
												}
												// A block is grabbed only when facing into it: type
												// 11 or 13 while facing right, type 12 or 14 while
												// facing left. actionTarget becomes its platforms index, and
												// action 32 then handles pushing and pulling.
												if ((playerState[12] == 1 && (tileTypes[tile] == 11 || tileTypes[tile] == 13)) || (playerState[12] == -1 && (tileTypes[tile] == 12 || tileTypes[tile] == 14))) {
													applyAction(32);
													if (playerState[12] == 1) {
														if (tileTypes[tile] == 13) {
															actionTarget = tile - 233;
														} else {
															actionTarget = tile - 217;
														}
													} else if (tileTypes[tile] == 14) {
														actionTarget = tile - 237;
													} else {
														actionTarget = tile - 225;
													}
													keyState &= 0xFFFFFFAF;
													break;
												}
												// Type 8 needs the next tile in the facing direction
												// to have the same value. If it does not, actionTarget is
												// -1 and action 44 plays its sound without setting a
												// flag.
												if (tileTypes[tile] == 8) {
													actionTarget = tile - 241;
													if (playerState[12] == 1) {
														if ((tileMap[(py >> 8) * mapWidth + ((px >> 8) + 1) + 2] & 0xFF) != tile) {
															actionTarget = -1;
														}
													} else if ((tileMap[(py >> 8) * mapWidth + ((px >> 8) - 1) + 2] & 0xFF) != tile) {
														actionTarget = -1;
													}
													applyAction(44);
													keyState &= 0xFFFFFFAF;
													break;
												}
												applyAction(3);
												playerState[8] = playerState[12] << 6;
												playerState[9] = -128;
												keyState &= 0xFFFFFFAF;
												break;
											}
											// With weaponState[1] bit 0x1 set, this is a shot: bit
											// 0x2 is set, the cooldown reloads and fireWeapon is
											// called.
											if (weaponState[2] == 0) {
												weaponState[1] |= 0x2;
												weaponState[2] = weaponStats[weaponState[0] * 5 + 1];
												fireWeapon();
											}
										}
										// Key 0x80 starts arming when neither 0x1 nor 0x8 is set,
										// and otherwise starts disarming. It breaks, so no other
										// key is handled this frame.
										if ((keyState & 0x80) != 0x0) {
											if ((weaponState[1] & 0x9) == 0x0) {
												weaponState[1] = 8;
											} else {
												weaponState[1] = 16;
											}
											weaponState[2] = 2;
											keyState &= 0xFFFFFF7F;
											break;
										}
										// Up: when armed it only sets bit 0x4. Otherwise it
										// checks, in order: door (type 1, actionTarget tile - 22), toggle
										// (type 5, actionTarget tile - 45), tile 42 (action 28), and tile
										// 200. Tile 200 picks the first mapPoints slot among
										// 27..34 on the same tile row and within 768 units (three
										// tiles) as currentPath, then starts action 37.
										if ((keyState & 0x4) != 0x0) {
											playerState[8] = 0;
											if ((weaponState[1] & 0x1) != 0x0) {
												weaponState[1] |= 0x4;
												keyState &= 0xFFFFFFFB;
												break;
											}
											if (tileTypes[tile] == 1) {
												actionTarget = tile - 22;
												applyAction(36);
												keyState = 0;
												break;
											}
											if (tileTypes[tile] == 5) {
												actionTarget = tile - 85 + 40;
												applyAction(45);
												keyState = 0;
												break;
											}
											if (tile == 42) {
												applyAction(28);
												keyState = 0;
												break;
											}
											if (tile == 200) {
												currentPath = 0;
												for (int idx = 27; idx < 35; ++idx) {
													if (mapPoints[(idx << 1) + 1] >> 8 == playerState[1] >> 8) {
														int dist;
														if ((dist = mapPoints[idx << 1] - playerState[0]) < 0) {
															dist = -dist;
														}
														if (dist < 768) {
															currentPath = idx - 27;
															break;
														}
													}
												}
												applyAction(37);
												keyState = 0;
												break;
											}
											// Any tile other than 193, 194 and 217..240 gives
											// action 27, which jumps straight up when its
											// animation ends.
											if (tile != 193 && tile != 194 && (tile < 217 || tile >= 241)) {
												applyAction(27);
												break;
											}
											// look for a ledge to climb onto beside the player
											int tileX = 0;
											int tileY = py >> 8;
											int steps = 0;
											int edgeX = 0;
											boolean found = false;
											boolean blocked = false;
											// Tile 193 and types 11 and 13 offer a ledge only on
											// the right, and only while facing right. Every other
											// climbable tile offers one on the left while facing
											// left. edgeX puts the player on the nearest unit of
											// that side's tile.
											if (tile == 193 || tileTypes[tile] == 11 || tileTypes[tile] == 13) {
												if (playerState[12] == 1) {
													edgeX = (px + 256 >> 8 << 8);
													tileX = (px >> 8) + 1;
													found = true;
												}
											} else if (playerState[12] == -1) {
												edgeX = ((px >> 8 << 8) - 1);
												tileX = (px >> 8) - 1;
												found = true;
											}
											// The scan starts five rows up and walks down to the
											// first solid tile, and steps is what remains of 5.
											// Example: rows py-5 and py-4 open with py-3 solid
											// gives steps 3, a ledge three tiles high. Steps 5
											// (solid at the top row), steps 0 (solid at the
											// player's own row) and a solid tile in the four rows
											// above the ledge all refuse the climb.
											if (found) {
												tileY -= 5;
												steps = 5;
												for (; steps >= 0 && solidTiles[tileMap[tileY * mapWidth + tileX + 2] & 0xFF] == 0; ++tileY, --steps) {}
												for (int probe = 0; probe < 4; ++probe) {
													if (solidTiles[tileMap[(tileY - 1 - probe) * mapWidth + tileX + 2] & 0xFF] != 0) {
														blocked = true;
													}
												}
											}
											if (steps == 0 || steps >= 5 || blocked) {
												applyAction(27);
												break;
											}
											// y becomes the top edge of the solid tile, so the
											// feet rest on the ledge. playerState[4] starts steps
											// frames before playerState[7]: a one-tile ledge
											// starts one frame before it and a four-tile ledge
											// four frames before it.
											playerState[0] = edgeX;
											playerState[1] = tileY << 8;
											applyAction(7);
											playerState[4] = playerState[7] - steps;
											keyState &= 0xFFFFFFFB;
											break;
										}
										// Down: when armed with bit 0x4 set, it only clears that
										// bit. Otherwise type-15 edge tiles are examined.
										if ((keyState & 0x8) != 0x0) {
											playerState[8] = 0;
											if ((weaponState[1] & 0x1) != 0x0 && (weaponState[1] & 0x4) != 0x0) {
												weaponState[1] &= 0xFFFFFFFB;
												keyState &= 0xFFFFFFF7;
											} else if (tileTypes[tile] == 15) {
												// Tiles 185/190 and 187/188 refer to the tile one to
												// the right or one to the left. px is moved so the
												// edge positions below use that tile.
												int tileId = tile;
												if (tile == 185 || tile == 190) {
													px += 256;
													tileId = (tileMap[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
												}
												if (tile == 187 || tile == 188) {
													px -= 256;
													tileId = (tileMap[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
												}
												// Tiles 191 and 192 are drop edges: the player is
												// placed on the edge facing back, and the column
												// beside it is scanned down for up to five rows.
												// Five open rows turn into a hang (tile 186 or 189,
												// action 8). One to four open rows use action 35
												// with playerState[7] lowered by 5 - steps + 1, so
												// two open rows lower it by 4. Zero open rows do
												// nothing.
												if (tileId == 191 || tileId == 192) {
													final int tileX;
													int tileY = py >> 8;
													if (tileId == 191) {
														playerState[0] = (px + 256 >> 8 << 8) - 1;
														playerState[12] = -1;
														tileX = (px >> 8) + 1;
													} else {
														playerState[0] = px >> 8 << 8;
														playerState[12] = 1;
														tileX = (px >> 8) - 1;
													}
													int steps = 0;
													for (; steps < 5 && solidTiles[tileMap[tileY * mapWidth + tileX + 2] & 0xFF] == 0; ++tileY, ++steps) {}
													if (steps > 0) {
														if (steps >= 5) {
															if (tileId == 191) {
																tileId = 186;
															} else {
																tileId = 189;
															}
														} else {
															applyAction(35);
															playerState[7] -= 5 - steps + 1;
														}
													}
												}
												if (tileId == 186) {
													playerState[0] = (px + 256 >> 8 << 8) - 1;
													playerState[12] = -1;
													applyAction(8);
												} else if (tileId == 189) {
													playerState[0] = px >> 8 << 8;
													playerState[12] = 1;
													applyAction(8);
												}
											} else if (tileTypes[tile] == 7 && getFlag(actionTarget = tile - 95 + 192) == 0) {
												// Type 7 whose flag 192 + (tile - 95) is clear: that
												// index is kept in actionTarget, and action 17 sets the
												// flag when its animation ends.
												applyAction(17);
											} else {
												applyAction(10);
											}
										}
										break;
									}
									// Action 31 skids, cutting |vx| by 20 per frame and standing
									// once it reaches zero. Action 1 runs: holding the facing
									// direction adds 12 to the speed, kept between 64 and 128 in
									// magnitude, while holding the opposite direction starts a
									// skid. runningFast follows |vx| > 108.
									case 1:
									case 31: {
										if (playerState[13] == 31) {
											if (playerState[8] > 0) {
												playerState[8] -= 20;
												if (playerState[8] < 0) {
													playerState[8] = 0;
													applyAction(0);
												}
											} else {
												playerState[8] += 20;
												if (playerState[8] > 0) {
													playerState[8] = 0;
													applyAction(0);
												}
											}
										} else if ((keyState & 0x1) != 0x0) {
											if (playerState[12] == 1) {
												applyAction(31);
											} else {
												playerState[8] -= 12;
												if (playerState[8] < -128) {
													playerState[8] = -128;
												} else if (playerState[8] > -64) {
													playerState[8] = -64;
												}
												runningFast = (playerState[8] < -108);
											}
										} else if ((keyState & 0x2) != 0x0) {
											if (playerState[12] == -1) {
												applyAction(31);
											} else {
												playerState[8] += 12;
												if (playerState[8] > 128) {
													playerState[8] = 128;
												} else if (playerState[8] < 64) {
													playerState[8] = 64;
												}
												runningFast = (playerState[8] > 108);
											}
										} else if (playerState[8] > 0) {
											// With no direction held, the speed decays by 5 per
											// frame until |vx| is 80 or less, then the run becomes
											// a skid; from 100 this takes four frames.
											playerState[8] -= 5;
											if (playerState[8] <= 80) {
												applyAction(31);
											}
										} else {
											playerState[8] += 5;
											if (playerState[8] >= -80) {
												applyAction(31);
											}
										}
										// The same arming toggle as standing, with a 3-frame
										// timer.
										if ((keyState & 0x80) != 0x0) {
											if ((weaponState[1] & 0x9) == 0x0) {
												weaponState[1] = 8;
											} else {
												weaponState[1] = 16;
											}
											weaponState[2] = 3;
											keyState &= 0xFFFFFF7F;
											break;
										}
										// While running, the action key fires when armed, or uses
										// type 2, 6 or 8 tiles (type 8 without the neighbour check
										// done when standing). Otherwise it jumps, keeping at
										// least 64 speed in the facing direction.
										if ((keyState & 0x50) != 0x0) {
											if ((weaponState[1] & 0x1) != 0x0) {
												if (weaponState[2] == 0) {
													weaponState[1] |= 0x2;
													weaponState[2] = weaponStats[weaponState[0] * 5 + 1];
													fireWeapon();
												}
												break;
											}
											if (tileTypes[tile] == 2) {
												actionTarget = tile - 45;
												applyAction(11);
												keyState &= 0xFFFFFFAF;
												break;
											}
											if (tileTypes[tile] == 6 && getFlag(tile - 115 + 60) == 0) {
												setFlag(59, true);
												keyState &= 0xFFFFFFAF;
												break;
											}
											if (tileTypes[tile] == 8) {
												actionTarget = tile - 241;
												applyAction(44);
												keyState &= 0xFFFFFFAF;
												break;
											}
											applyAction(3);
											playerState[9] = -128;
											if (playerState[12] == -1) {
												if (playerState[8] > -64) {
													playerState[8] = -64;
												}
											} else if (playerState[8] < 64) {
												playerState[8] = 64;
											}
											keyState &= 0xFFFFFFAF;
											break;
										}
										// Up while running mirrors standing: doors, toggles and
										// tile 42 end the run. Ledge climbs use the same five-row
										// scan but without the headroom probe.
										if ((keyState & 0x4) != 0x0) {
											if ((weaponState[1] & 0x1) != 0x0) {
												weaponState[1] |= 0x4;
												keyState &= 0xFFFFFFFB;
												break;
											}
											if (tile != 193 && tile != 194 && (tile < 217 || tile >= 241)) {
												if (tileTypes[tile] == 1) {
													actionTarget = tile - 22;
													applyAction(36);
													keyState = 0;
													break;
												}
												if (tileTypes[tile] == 5) {
													actionTarget = tile - 85 + 40;
													applyAction(45);
													keyState = 0;
													break;
												}
												if (tile == 42) {
													playerState[8] = 0;
													applyAction(28);
													keyState = 0;
												}
												break;
											}
											playerState[8] = 0;
											int tileX = 0;
											int tileY = py >> 8;
											int steps = 0;
											int edgeX = 0;
											boolean found = false;
											if (tile == 193 || tileTypes[tile] == 11 || tileTypes[tile] == 13) {
												if (playerState[12] == 1) {
													edgeX = (px + 256 >> 8 << 8);
													tileX = (px >> 8) + 1;
													found = true;
												}
											} else if (playerState[12] == -1) {
												edgeX = ((px >> 8 << 8) - 1);
												tileX = (px >> 8) - 1;
												found = true;
											}
											if (found) {
												tileY -= 5;
												steps = 5;
												for (; steps >= 0 && solidTiles[tileMap[tileY * mapWidth + tileX + 2] & 0xFF] == 0; ++tileY, --steps) {}
											}
											if (steps == 0 || steps >= 5) {
												applyAction(27);
												break;
											}
											playerState[0] = edgeX;
											playerState[1] = tileY << 8;
											applyAction(7);
											playerState[4] = playerState[7] - steps;
											keyState &= 0xFFFFFFFB;
											break;
										}
										// Down while running stops the run. The edge handling
										// matches standing, and any other tile gives action 21.
										if ((keyState & 0x8) != 0x0) {
											if ((weaponState[1] & 0x1) != 0x0 && (weaponState[1] & 0x4) != 0x0) {
												weaponState[1] &= 0xFFFFFFFB;
												keyState &= 0xFFFFFFF7;
											} else if (tileTypes[tile] == 15) {
												int tileId = tile;
												playerState[8] = 0;
												if (tile == 185 || tile == 190) {
													px += 256;
													tileId = (tileMap[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
												}
												if (tile == 187 || tile == 188) {
													px -= 256;
													tileId = (tileMap[(py >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
												}
												if (tileId == 191 || tileId == 192) {
													final int tileX;
													int tileY = py >> 8;
													if (tileId == 191) {
														playerState[0] = (px + 256 >> 8 << 8) - 1;
														playerState[12] = -1;
														tileX = (px >> 8) + 1;
													} else {
														playerState[0] = px >> 8 << 8;
														playerState[12] = 1;
														tileX = (px >> 8) - 1;
													}
													int steps = 0;
													for (; steps < 5 && solidTiles[tileMap[tileY * mapWidth + tileX + 2] & 0xFF] == 0; ++tileY, ++steps) {}
													if (steps > 0) {
														if (steps >= 5) {
															if (tileId == 191) {
																tileId = 186;
															} else {
																tileId = 189;
															}
														} else {
															applyAction(35);
															playerState[7] -= 5 - steps + 1;
														}
													}
												}
												if (tileId == 186) {
													playerState[0] = (px + 256 >> 8 << 8) - 1;
													playerState[12] = -1;
													applyAction(8);
												} else if (tileId == 189) {
													playerState[0] = px >> 8 << 8;
													playerState[12] = 1;
													applyAction(8);
												}
											} else {
												applyAction(21);
											}
										}
										break;
									}
									// Action 2, free fall: gravity adds 14 per frame, capped at
									// 250. Once y minus 1008 lies more than mapHeight tiles down,
									// motion stops and action 24 starts.
									case 2: {
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
										}
										if (playerState[1] - 1008 >> 8 > mapHeight) {
											playerState[8] = 0;
											playerState[9] = 0;
											applyAction(24);
										}
										break;
									}
									// Action 3, jump: left and right only turn the player. Once vy
									// becomes positive, jump frames 4/123, 75 and 125 are swapped
									// for their falling frames. Each frame at the 250 cap adds to
									// fallFrames, which is used for landing damage.
									case 3: {
										if ((keyState & 0x1) != 0x0) {
											playerState[12] = -1;
										} else if ((keyState & 0x2) != 0x0) {
											playerState[12] = 1;
										}
										playerState[9] += 14;
										if (playerState[9] > 0) {
											if (playerState[6] == 4 || playerState[6] == 123) {
												startAnim(playerState, 0, 8);
											} else if (playerState[6] == 75) {
												startAnim(playerState, 0, 77);
											} else if (playerState[6] == 125) {
												startAnim(playerState, 0, 126);
											}
											if (playerState[9] > 250) {
												playerState[9] = 250;
												++fallFrames;
											}
											break;
										}
										// While still rising, tiles 201 and 203 start the
										// action-37 sequence, choosing currentPath the same way as
										// tile 200.
										if (tile != 201 && tile != 203) {
											break;
										}
										currentPath = 0;
										for (int idx = 27; idx < 35; ++idx) {
											if (mapPoints[(idx << 1) + 1] >> 8 == playerState[1] >> 8) {
												int dist;
												if ((dist = mapPoints[idx << 1] - playerState[0]) < 0) {
													dist = -dist;
												}
												if (dist < 768) {
													currentPath = idx - 27;
													break;
												}
											}
										}
										applyAction(37);
										break;
									}
									// Action 4, fall: gravity and the fallFrames counter as in a
									// jump, plus horizontal speed decaying by 20 per frame to 0.
									case 4: {
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
											++fallFrames;
										}
										if ((keyState & 0x1) != 0x0) {
											playerState[12] = -1;
										} else if ((keyState & 0x2) != 0x0) {
											playerState[12] = 1;
										}
										if (playerState[8] > 0) {
											playerState[8] -= 20;
											if (playerState[8] < 0) {
												playerState[8] = 0;
											}
											break;
										}
										if (playerState[8] < 0) {
											playerState[8] += 20;
											if (playerState[8] > 0) {
												playerState[8] = 0;
											}
										}
										break;
									}
									// Action 5, hanging below something. The tile just above the
									// head (y - height - 5) must be type 16 to shimmy at 96 per
									// frame; otherwise the player drops (action 4, frame 126).
									// Down drops, action on tiles 202/203 starts action 39, and up
									// jumps with vy -160. playerState[14] = 5 gives five frames
									// before ledge grabs and snaps can fire again.
									case 5: {
										if ((keyState & 0x1) != 0x0) {
											final int tileId = (tileMap[(py - playerState[3] - 5 >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
											if (tileTypes[tileId] == 16) {
												if (playerState[6] != 119) {
													startAnim(playerState, 0, 119);
												}
												playerState[8] = -96;
												playerState[12] = -1;
												break;
											}
											playerState[8] = 0;
											applyAction(4);
											startAnim(playerState, 0, 126);
											break;
										}
										if ((keyState & 0x2) != 0x0) {
											final int tileId = (tileMap[(py - playerState[3] - 5 >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
											if (tileTypes[tileId] == 16) {
												if (playerState[6] != 119) {
													startAnim(playerState, 0, 119);
												}
												playerState[8] = 96;
												playerState[12] = 1;
												break;
											}
											playerState[8] = 0;
											applyAction(4);
											startAnim(playerState, 0, 126);
											break;
										}
										if ((keyState & 0x8) != 0x0) {
											applyAction(4);
											startAnim(playerState, 0, 126);
											playerState[14] = 5;
											break;
										}
										if ((keyState & 0x50) != 0x0) {
											final int tileId;
											if ((tileId = (tileMap[(py - playerState[3] >> 8) * mapWidth + (px >> 8) + 2] & 0xFF)) == 202 || tileId == 203) {
												applyAction(39);
												playerState[14] = 5;
											}
											keyState &= 0xFFFFFFAF;
											break;
										}
										if ((keyState & 0x4) != 0x0) {
											playerState[9] = -160;
											playerState[8] = 0;
											applyAction(3);
											playerState[15] = 0;
											playerState[16] = 0;
											startAnim(playerState, 0, 125);
											playerState[14] = 5;
											break;
										}
										playerState[8] = 0;
										break;
									}
									// Action 6, hanging from a ledge. Down lets go, moving back
									// half a width from the wall with 10 grace frames. Up climbs
									// by moving up one player height (action 7). Action jumps away
									// from the wall with speed 105 and vy -128.
									case 6: {
										if ((keyState & 0x8) != 0x0) {
											if (playerState[12] == 1) {
												playerState[0] -= playerState[2] >> 1;
											} else {
												playerState[0] += playerState[2] >> 1;
											}
											setPlayerSize(playerState[2], 1088);
											applyAction(4);
											playerState[14] = 10;
											break;
										}
										if ((keyState & 0x4) != 0x0) {
											keyState = 0;
											playerState[1] -= playerState[3];
											setPlayerSize(496, 1008);
											applyAction(7);
											break;
										}
										if ((keyState & 0x50) != 0x0) {
											applyAction(3);
											playerState[15] = 0;
											playerState[16] = 0;
											startAnim(playerState, 0, 123);
											playerState[14] = 5;
											playerState[9] = -128;
											if (playerState[12] == -1) {
												playerState[12] = 1;
												playerState[8] = 105;
											} else {
												playerState[12] = -1;
												playerState[8] = -105;
											}
											keyState &= 0xFFFFFFAF;
										}
										break;
									}
									// Action 7 ends a climb by stepping 128 units (half a tile)
									// forward, then standing.
									case 7: {
										if (animDone == 1) {
											if (playerState[12] == 1) {
												playerState[0] += 128;
											} else {
												playerState[0] -= 128;
											}
											applyAction(0);
										}
										break;
									}
									// Action 8 ends lowering onto an edge: the player drops by
									// their height into the ledge hang, action 6.
									case 8: {
										if (animDone == 1) {
											setPlayerSize(playerState[2], 1088);
											playerState[1] += playerState[3];
											applyAction(6);
										}
										break;
									}
									case 9: {
										if (animDone == 1) {
											applyAction(0);
										}
										break;
									}
									case 10: {
										if (animDone == 1) {
											applyAction(25);
										}
										break;
									}
									// Flips flag actionTarget when the animation ends; only action 11
									// plays sound 1.
									case 11:
									case 45: {
										if (animDone == 1) {
											if (getFlag(actionTarget) != 0) {
												setFlag(actionTarget, false);
											} else {
												setFlag(actionTarget, true);
											}
											if (playerState[13] == 11) {
												playSound(1);
											}
											applyAction(9);
										}
										break;
									}
									// Action 15: left or right first turns the player, and a
									// second press in the same direction starts action 40, which
									// leads into the swing (action 16). Down drops 1008 units.
									case 15: {
										if ((keyState & 0x1) != 0x0) {
											if (playerState[12] == -1) {
												applyAction(40);
												break;
											}
											playerState[12] = -1;
											break;
										}
										if ((keyState & 0x2) != 0x0) {
											if (playerState[12] == 1) {
												applyAction(40);
												break;
											}
											playerState[12] = 1;
											break;
										}
										if ((keyState & 0x8) != 0x0) {
											playerState[1] += 1008;
											applyAction(4);
											playerState[14] = 5;
										}
										break;
									}
									case 16: {
										// swinging: swingPhase moves by swingSpeed each frame
										if (playerState[12] == -1) {
											// The phase is shifted by half a turn and its top four
											// bits pick playerState[4]. Example: phase 0 gives (0
											// - 32768) & 0xFFFF = 32768, frame 8 when facing left,
											// or 15 - 8 = 7 when facing right.
											swingPhase = (swingPhase + swingSpeed) & 0xFFFF;
											playerState[4] = ((swingPhase - 32768 & 0xFFFF) >> 12);
										} else {
											swingPhase = (swingPhase - swingSpeed) & 0xFFFF;
											playerState[4] = 15 - ((swingPhase - 32768 & 0xFFFF) >> 12);
										}
										// Holding the facing direction raises swingSpeed by 128 up to
										// 3072. Holding the other direction lowers it, and below
										// 2048 the swing ends with action 15.
										if ((keyState & 0x1) != 0x0) {
											if (playerState[12] == -1) {
												if ((swingSpeed += 128) > 3072) {
													swingSpeed = 3072;
												}
												break;
											}
											if ((swingSpeed -= 128) < 2048) {
												applyAction(15);
											}
											break;
										}
										if ((keyState & 0x2) != 0x0) {
											if (playerState[12] == 1) {
												if ((swingSpeed += 128) > 3072) {
													swingSpeed = 3072;
												}
												break;
											}
											if ((swingSpeed -= 128) < 2048) {
												applyAction(15);
											}
											break;
										}
										// Letting go works only while phase >> 8 is in 65..191.
										// The player drops 1008 units and jumps with speed 100
										// toward the facing and vy -100.
										if ((keyState & 0x50) != 0x0 && swingPhase >> 8 > 64 && swingPhase >> 8 < 192) {
											playerState[1] += 1008;
											if (playerState[12] == -1) {
												playerState[8] = -100;
											} else {
												playerState[8] = 100;
											}
											playerState[9] = -100;
											applyAction(3);
											playerState[15] = 0;
											playerState[14] = 5;
										}
										break;
									}
									// Actions 17 and 19 wait for the animation. Then action 17
									// alone sets flag actionTarget, and both hold frame 65 for 5 frames
									// before continuing with action 26.
									case 17:
									case 19: {
										if (actionDelay > 0) {
											if (--actionDelay == 0) {
												applyAction(26);
											}
											break;
										}
										if (animDone == 1) {
											if (playerState[13] == 17) {
												setFlag(actionTarget, true);
											}
											startAnim(playerState, 0, 65);
											actionDelay = 5;
										}
										break;
									}
									// Action 18, landing: when it ends, a saved run (action 1)
									// continues only while the direction matching the saved speed,
									// or the action key, is held. Otherwise it becomes a skid.
									case 18: {
										if (animDone == 1) {
											setPlayerSize(496, 1008);
											if (playerState[15] == 1) {
												if (((keyState & 0x2) != 0x0 && playerState[8] > 0 && playerState[16] > 0) || ((keyState & 0x1) != 0x0 && playerState[8] < 0 && playerState[16] < 0) || (keyState & 0x50) != 0x0) {
													playerState[8] = playerState[16];
												} else {
													playerState[15] = 31;
												}
											}
											applyAction(playerState[15]);
										}
										break;
									}
									// Action 21 resumes the saved action and speed; a saved skid
									// starts at frame 103.
									case 21: {
										if (animDone == 1) {
											setPlayerSize(496, 1008);
											applyAction(playerState[15]);
											playerState[8] = playerState[16];
											if (playerState[15] == 31) {
												startAnim(playerState, 0, 103);
											}
										}
										break;
									}
									case 22:
									case 23: {
										if (animDone == 1) {
											applyAction(24);
										}
										break;
									}
									// Action 24 counts actionDelay down, then calls resetGame and
									// refills playerState[17] to 1000.
									case 24: {
										if (actionDelay == 0) {
											resetGame();
											playerState[17] = 1000;
											break;
										}
										if (actionDelay > 0) {
											--actionDelay;
										}
										break;
									}
									// Action 25: up leaves it through action 26. Left or right
									// first turns, then starts action 21. Key 0x80 toggles arming,
									// and the action key fires when armed with the cooldown at 0.
									case 25: {
										if ((keyState & 0x4) != 0x0) {
											applyAction(26);
											keyState &= 0xFFFFFFFB;
										} else if ((keyState & 0x1) != 0x0) {
											if (playerState[12] != -1) {
												playerState[12] = -1;
											} else {
												applyAction(21);
											}
											keyState &= 0xFFFFFFFE;
										} else if ((keyState & 0x2) != 0x0) {
											if (playerState[12] != 1) {
												playerState[12] = 1;
											} else {
												applyAction(21);
											}
											keyState &= 0xFFFFFFFD;
										}
										if ((keyState & 0x80) != 0x0) {
											if ((weaponState[1] & 0x9) == 0x0) {
												weaponState[1] = 8;
											} else {
												weaponState[1] = 16;
											}
											weaponState[2] = 2;
											keyState &= 0xFFFFFF7F;
											break;
										}
										if ((keyState & 0x50) != 0x0 && (weaponState[1] & 0x1) != 0x0 && weaponState[2] == 0) {
											weaponState[1] |= 0x2;
											weaponState[2] = weaponStats[weaponState[0] * 5 + 1];
											fireWeapon();
										}
										break;
									}
									case 26: {
										if (animDone == 1) {
											setPlayerSize(496, 1008);
											applyAction(0);
										}
										break;
									}
									// Action 27 ends with a straight upward jump (vy -128).
									case 27: {
										if (animDone == 1) {
											playerState[9] = -128;
											setPlayerSize(248, 1088);
											applyAction(3);
										}
										break;
									}
									// Action 28: in mode 4 with hasAllTen false, it opens menu
									// state 8 with variables 100-102 set to 14, 10, 10 and goes to
									// action 9. Otherwise it continues to action 29.
									case 28: {
										if (animDone == 1) {
											if (mode == 4 && !hasAllTen()) {
												GameScreen.variables[100] = 14;
												GameScreen.variables[101] = 10;
												GameScreen.variables[102] = 10;
												GameScreen.changeState(8);
												displayMode = 1;
												applyAction(9);
											} else {
												applyAction(29);
											}
										}
										break;
									}
									// Action 29 waits for actionDelay, then sets flag 98. It opens
									// menu state 3 when scriptRegisters[0] is 0, and otherwise
									// switches to displayMode 3.
									case 29: {
										if (actionDelay == 0) {
											try {
												setFlag(98, true);
												if (scriptRegisters[0] == 0) {
													GameScreen.changeState(3);
													displayMode = 1;
													break;
												}
												displayMode = 3;
												break;
											} catch (Exception ex) {
												break;
											}
										}
										if (actionDelay > 0) {
											--actionDelay;
										}
										break;
									}
									case 30: {
										break;
									}
									// Action 32 holds the block whose platforms record starts at
									// actionTarget * 12, and the action key lets go. A block with offset
									// 4 equal to 1 opens menu state 9 unless equippedItem is 10.
									// Moving toward the facing pushes (action 33) and moving away
									// pulls (action 34); canMove's third argument is 0 for a push
									// and 1 for a pull. The target x is one block width (offset 2,
									// in tiles) away, and the block moves with the player's
									// 64-unit steps.
									case 32: {
										if ((keyState & 0x50) != 0x0) {
											applyAction(0);
											keyState &= 0xFFFFFFAF;
											break;
										}
										if ((keyState & 0x3) != 0x0) {
											final int platformBase = actionTarget * 12;
											if (platforms[platformBase + 4] == 1 && equippedItem != 10) {
												GameScreen.variables[100] = 14;
												GameScreen.variables[101] = 13;
												GameScreen.variables[102] = 9;
												GameScreen.changeState(9);
												displayMode = 1;
											} else if ((keyState & 0x1) != 0x0) {
												if (playerState[12] == -1) {
													if (canMove(actionTarget, -1, 0)) {
														applyAction(33);
														playerState[18] = playerState[0] - (platforms[platformBase + 2] << 8);
														playerState[8] = -64;
														platforms[platformBase] += playerState[8];
													}
												} else if (canMove(actionTarget, -1, 1)) {
													applyAction(34);
													playerState[18] = playerState[0] - (platforms[platformBase + 2] << 8);
													playerState[8] = -64;
													platforms[platformBase] += playerState[8];
												}
											} else if ((keyState & 0x2) != 0x0) {
												if (playerState[12] == 1) {
													if (canMove(actionTarget, 1, 0)) {
														applyAction(33);
														playerState[18] = playerState[0] + (platforms[platformBase + 2] << 8);
														playerState[8] = 64;
														platforms[platformBase] += playerState[8];
													}
												} else if (canMove(actionTarget, 1, 1)) {
													applyAction(34);
													playerState[18] = playerState[0] + (platforms[platformBase + 2] << 8);
													playerState[8] = 64;
													platforms[platformBase] += playerState[8];
												}
											}
										}
										break;
									}
									// Actions 33 and 34 shift the block by vx each frame. Reaching
									// the target commits the move through updatePlatform with plus
									// or minus the width. If the key is still held and canMove
									// agrees, the target moves one more width. Otherwise the
									// overshoot is taken back from both block and player and the
									// state returns to 32. Example: target 5120 and player at 5184
									// pull the block back 64 and set the player to 5120.
									case 33: {
										if (playerState[12] == 1) {
											final int platformBase = actionTarget * 12;
											if (playerState[0] >= playerState[18]) {
												updatePlatform(actionTarget, platforms[platformBase + 2]);
												if ((keyState & 0x2) != 0x0 && canMove(actionTarget, 1, 0)) {
													playerState[18] += (platforms[platformBase + 2] << 8);
												} else {
													platforms[platformBase] -= playerState[0] - playerState[18];
													playerState[0] = playerState[18];
													applyAction(32);
												}
											}
											platforms[platformBase] += playerState[8];
											break;
										}
										final int platformBase = actionTarget * 12;
										if (playerState[0] <= playerState[18]) {
											updatePlatform(actionTarget, -platforms[platformBase + 2]);
											if ((keyState & 0x1) != 0x0 && canMove(actionTarget, -1, 0)) {
												playerState[18] -= (platforms[platformBase + 2] << 8);
											} else {
												platforms[platformBase] -= playerState[0] - playerState[18];
												playerState[0] = playerState[18];
												applyAction(32);
											}
										}
										platforms[platformBase] += playerState[8];
										break;
									}
									case 34: {
										if (playerState[12] == -1) {
											final int platformBase = actionTarget * 12;
											if (playerState[0] >= playerState[18]) {
												updatePlatform(actionTarget, platforms[platformBase + 2]);
												if ((keyState & 0x2) != 0x0 && canMove(actionTarget, 1, 1)) {
													playerState[18] += (platforms[platformBase + 2] << 8);
												} else {
													platforms[platformBase] -= playerState[0] - playerState[18];
													playerState[0] = playerState[18];
													applyAction(32);
												}
											}
											platforms[platformBase] += playerState[8];
											break;
										}
										final int platformBase = actionTarget * 12;
										if (playerState[0] <= playerState[18]) {
											updatePlatform(actionTarget, -platforms[platformBase + 2]);
											if ((keyState & 0x1) != 0x0 && canMove(actionTarget, -1, 1)) {
												playerState[18] -= (platforms[platformBase + 2] << 8);
											} else {
												platforms[platformBase] -= playerState[0] - playerState[18];
												playerState[0] = playerState[18];
												applyAction(32);
											}
										}
										platforms[platformBase] += playerState[8];
										break;
									}
									// Action 35 ends a short drop. The player lands on the first
									// solid tile within five rows of the column beside the edge,
									// moves half a width away, and falls (action 4) with 10 grace
									// frames and vy 5.
									case 35: {
										if (animDone == 1) {
											int tileY = py >> 8;
											int tileX;
											if (tile == 191) {
												tileX = (px >> 8) + 1;
											} else {
												tileX = (px >> 8) - 1;
											}
											for (int probe = 0; probe < 5; ++probe) {
												if (solidTiles[tileMap[tileY * mapWidth + tileX + 2] & 0xFF] != 0) {
													playerState[1] = tileY << 8;
													break;
												}
												++tileY;
											}
											if (playerState[12] == 1) {
												playerState[0] -= playerState[2] >> 1;
											} else {
												playerState[0] += playerState[2] >> 1;
											}
											playerState[14] = 10;
											playerState[9] = 5;
											applyAction(4);
										}
										break;
									}
									// Action 36, door: mapLinks pair actionTarget * 2 gives the map to
									// load, then the spawn to load and save.
									case 36: {
										if (animDone == 1) {
											final int slot = actionTarget << 1;
											final int doorMap = mapLinks[slot];
											final int doorSpawn = mapLinks[slot + 1];
											loadMap(doorMap);
											loadLevel(doorSpawn);
											saveState(doorSpawn);
											saveNoticeTimer = 40;
											applyAction(0);
										}
										break;
									}
									// Action 37 waits until frame 111 has finished, then starts
									// the timed sequence at path step 1 with 8000 time.
									case 37: {
										if (animDone != 1 && playerState[6] == 111) {
											break;
										}
										pathStep = 1;
										applyAction(38);
										if (pointSides[leapState[9]] == 0) {
											playerState[12] = -1;
										} else {
											playerState[12] = 1;
										}
										leapState[8] = 8000;
										leapState[2] = 8000;
										break;
									}
									// Action 38: leapState[6] holds the expected key bits. Any
									// other key in bits 0x100..0x20000 costs 1000 time and adds
									// 1000 to leapState[7]. The right key starts a leap to
									// leapState[0..1], with velocity equal to the distance divided
									// by 6, so a 1200-unit gap gives 200 per frame. Running out of
									// time moves pathStep back 4 steps and falls into action 42.
									case 38: {
										if (leapState[3] == 0) {
											if ((keyState & (~leapState[6] & 0x3FF00)) != 0x0) {
												leapState[7] += 1000;
												leapState[2] -= 1000;
												keyState = 0;
											} else if ((keyState & leapState[6]) != 0x0) {
												actionDelay = 5;
												playerState[9] = (leapState[1] - playerState[1]) / (actionDelay + 1);
												playerState[8] = (leapState[0] - playerState[0]) / (actionDelay + 1);
												if (leapState[4] == 0) {
													playerState[12] = -1;
												} else {
													playerState[12] = 1;
												}
												startAnim(playerState, 0, 137);
												leapState[3] = 1;
												keyState = 0;
												break;
											}
											leapState[2] -= delta;
											if (leapState[2] <= 0) {
												leapState[2] = 0;
												pathStep -= 4;
												applyAction(42);
											}
											break;
										}
										// The leap moves for actionDelay frames. Then the position
										// snaps exactly to the target so rounding leaves no error,
										// the step counter advances and setupLeap is
										// called.
										if (actionDelay > 0) {
											--actionDelay;
											break;
										}
										playerState[9] = 0;
										playerState[8] = 0;
										playerState[0] = leapState[0];
										playerState[1] = leapState[1];
										startAnim(playerState, 0, 139);
										leapState[3] = 0;
										++pathStep;
										setupLeap();
										keyState = 0;
										break;
									}
									// Action 39: holding the action key stops the slide and
									// charges fallFrames * 40 damage. Releasing it slides down
									// under gravity, counting fallFrames.
									case 39: {
										if ((keyState & 0x50) != 0x0) {
											playerState[9] = 0;
											if (playerState[6] != 142) {
												startAnim(playerState, 0, 142);
											}
											if (fallFrames > 0) {
												applyDamage(fallFrames * 40);
												fallFrames = 0;
											}
											break;
										}
										if (playerState[6] != 141) {
											startAnim(playerState, 0, 141);
										}
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
											++fallFrames;
										}
										break;
									}
									case 40: {
										if (animDone == 1) {
											applyAction(16);
										}
										break;
									}
									case 41: {
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
										}
										break;
									}
									// Action 42 falls back along the path. leapState[9] + pathStep
									// << 1 parses as (leapState[9] + pathStep) * 2, a pair in
									// pathPoints. Reaching that point's y plus 1008, with
									// applyDamage(70) not returning 1, places the player 248 units
									// to the side given by pointSides and resumes action 38 with
									// 4000 time.
									case 42: {
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
										}
										if (pathStep > 0) {
											final int slot = leapState[9] + pathStep << 1;
											final int limitY = pathPoints[slot + 1] + 1008;
											if (playerState[1] >= limitY && applyDamage(70) != 1) {
												playerState[1] = limitY;
												if (pointSides[leapState[9] + pathStep] == 0) {
													playerState[12] = -1;
													playerState[0] = pathPoints[slot] + 248;
												} else {
													playerState[12] = 1;
													playerState[0] = pathPoints[slot] - 248;
												}
												++pathStep;
												applyAction(38);
												leapState[8] = 4000;
												leapState[2] = 4000;
											}
										}
										break;
									}
									// Action 43 uses item actionTarget on its tile: the item is removed
									// and flag 60 plus the item's code is set.
									case 43: {
										if (animDone == 1) {
											removeItem(actionTarget);
											setFlag(60 + itemTable[actionTarget * 6 + 3], true);
											playSound(1);
											applyAction(9);
										}
										break;
									}
									// Flag 85 + actionTarget is set only for actionTarget >= 0; the type-8
									// neighbour check is what sets actionTarget to -1.
									case 44: {
										if (animDone == 1) {
											playSound(5);
											if (actionTarget >= 0) {
												setFlag(85 + actionTarget, true);
											}
											setPlayerSize(496, 1008);
											applyAction(0);
										}
										break;
									}
									// Any action value not handled above falls back to standing.
									default: {
										applyAction(0);
										break;
									}
								}
								// The previous position is stored before velocity is applied, so
								// collision handling can undo the move.
								playerState[10] = playerState[0];
								playerState[11] = playerState[1];
								playerState[0] += playerState[8];
								playerState[1] += playerState[9];
								// Ground states 1, 31 and 21 go through followGround. A result
								// of 128 restores the old position when flag 58 is set, and
								// otherwise starts a fall.
								if (playerState[13] == 1 || playerState[13] == 31 || playerState[13] == 21) {
									final int groundResult = followGround(playerState, 0);
									if (groundResult == 128) {
										if (getFlag(58) != 0) {
											playerState[0] = playerState[10];
											playerState[1] = playerState[11];
										} else {
											if (playerState[13] == 21) {
												setPlayerSize(496, 1008);
											}
											applyAction(4);
										}
									}
								}
								// Airborne states go through moveAndCollide, and its result
								// chooses the reaction.
								if (playerState[13] == 4 || playerState[13] == 3 || playerState[13] == 38 || playerState[13] == 39 || playerState[13] == 42) {
									switch (moveAndCollide(playerState, 0)) {
										case 4: {
											// Landing: a fall counted in fallFrames costs fallFrames
											// * 100, so five capped frames cost 500, and leads to
											// action 19 unless applyDamage returns 1. A landing
											// faster than 28 plays action 18, and a softer one
											// resumes the saved action.
											final int fallSpeed = playerState[9];
											playerState[9] = 0;
											if (fallFrames > 0) {
												if (applyDamage(fallFrames * 100) != 1) {
													applyAction(19);
												}
												fallFrames = 0;
												break;
											}
											if (fallSpeed > 28) {
												applyAction(18);
												break;
											}
											applyAction(playerState[15]);
											break;
										}
										case 16: {
											// Results 16 and 32 are ignored during the grace
											// frames counted in playerState[14].
											if (playerState[14] == 0) {
												playerState[0] = headContact[0];
												playerState[1] = headContact[1];
												applyAction(15);
											}
											break;
										}
										case 32: {
											if (playerState[14] == 0) {
												applyAction(5);
												playerState[1] = headContact[1] + 1008;
											}
											break;
										}
										case 68: {
											applyAction(23);
											break;
										}
										case 256: {
											applyAction(2);
											break;
										}
										default: {
											break;
										}
									}
									// grab a ledge ahead while jumping or falling
									if (playerState[14] == 0) {
										final int probeX = playerState[0];
										final int probeY = playerState[1];
										int frontX;
										int reachX;
										// The probe runs 224 units ahead of the leading edge when
										// nearly still (|vx| < 30), and 128 ahead when moving.
										if (playerState[12] == -1) {
											frontX = probeX - (playerState[2] >> 1);
											if (playerState[8] < 30 && playerState[8] > -30) {
												reachX = frontX - 224;
											} else {
												reachX = frontX - 128;
											}
										} else {
											frontX = probeX + (playerState[2] >> 1) - 1;
											if (playerState[8] < 30 && playerState[8] > -30) {
												reachX = frontX + 224;
											} else {
												reachX = frontX + 128;
											}
										}
										// headY is y minus height, the head row. A grab needs a
										// solid tile ahead on that row and an open tile above the
										// head. It also needs open tiles above the ledge, at both
										// diagonals beside that spot, two rows above the ledge,
										// and three rows above the feet.
										final int headY = probeY - playerState[3];
										if ((playerState[13] == 4 || playerState[13] == 3) && headY < mapHeight << 8) {
											final int ledgeTile = tileMap[(headY >> 8) * mapWidth + (reachX >> 8) + 2] & 0xFF;
											final int overheadTile = tileMap[((headY >> 8) - 1) * mapWidth + (probeX >> 8) + 2] & 0xFF;
											final int edgeTile = tileMap[(headY >> 8) * mapWidth + (frontX >> 8) + 2] & 0xFF;
											if (solidTiles[ledgeTile] == 1 && solidTiles[overheadTile] == 0) {
												final byte aboveLedge = solidTiles[tileMap[((headY >> 8) - 1) * mapWidth + (reachX >> 8) + 2] & 0xFF];
												byte threeAboveFeet;
												if (probeY > mapHeight << 8) {
													threeAboveFeet = 0;
												} else {
													threeAboveFeet = solidTiles[tileMap[((probeY >> 8) - 3) * mapWidth + (probeX >> 8) + 2] & 0xFF];
												}
												final byte diagLeft = solidTiles[tileMap[((headY >> 8) - 1) * mapWidth + ((reachX >> 8) - 1) + 2] & 0xFF];
												final byte diagRight = solidTiles[tileMap[((headY >> 8) - 1) * mapWidth + ((reachX >> 8) + 1) + 2] & 0xFF];
												final byte twoAboveLedge = solidTiles[tileMap[((headY >> 8) - 2) * mapWidth + (reachX >> 8) + 2] & 0xFF];
												if (aboveLedge == 0 && threeAboveFeet == 0 && diagLeft == 0 && diagRight == 0 && twoAboveLedge == 0) {
													// The grab sets the hanging size, stops all motion,
													// puts the head level with the top of the ledge
													// tile, and sets x to that tile's near edge.
													playerState[2] = 496;
													playerState[3] = 1088;
													applyAction(6);
													playerState[9] = 0;
													playerState[8] = 0;
													playerState[1] = (headY >> 8 << 8) + playerState[3];
													if (playerState[12] == 1) {
														playerState[0] = reachX >> 8 << 8;
													} else {
														playerState[0] = (reachX >> 8 << 8) + 256;
													}
												}
											} else if (edgeTile == 13) {
												// A raw tile value of 13 at the leading edge snaps
												// the player to the tile centre and starts action
												// 15.
												playerState[0] = (frontX >> 8 << 8) + 128;
												playerState[1] = (headY >> 8 << 8) + 128;
												applyAction(15);
											}
										}
									}
									// The grace counter drops once per airborne frame.
									if (playerState[14] > 0) {
										--playerState[14];
									}
								}
								// Action 41 also uses moveAndCollide: bit 0x4 gives action 23 and
								// 256 gives action 2.
								if (playerState[13] == 41) {
									int hitFlags;
									if (((hitFlags = moveAndCollide(playerState, 0)) & 0x4) != 0x0) {
										applyAction(23);
									} else if (hitFlags == 256) {
										applyAction(2);
									}
								}
								// When clampToWall reports a wall, runs and skids stop, and
								// hanging re-enters action 5.
								if ((playerState[13] == 1 || playerState[13] == 3 || playerState[13] == 31 || playerState[13] == 4 || playerState[13] == 18 || playerState[13] == 21 || playerState[13] == 5) && clampToWall(playerState, 0)) {
									if (playerState[13] == 1 || playerState[13] == 31) {
										applyAction(0);
									}
									if (playerState[13] == 5) {
										applyAction(5);
									}
								}
								// contact damage from enemies
								if ((actionFlags[playerState[13]] & 0x2) == 0x0) {
									int off = 0;
									for (int idx = 0; idx < spriteCount; ++idx) {
										// An entity hurts when bit 0x1 is set, it is not in states
										// 2-4, its cooldown at offset 24 is 0, and its box
										// overlaps the player's. Boxes are centred on x and extend
										// up from y by the height.
										if ((sprites[off + 20] & 0x1) != 0x0 && sprites[off + 13] != 4 && sprites[off + 13] != 3 && sprites[off + 13] != 2 && sprites[off + 24] == 0 && sprites[off] - (sprites[off + 2] >> 1) < playerState[0] + (playerState[2] >> 1) && sprites[off + 1] - sprites[off + 3] < playerState[1] && sprites[off] + (sprites[off + 2] >> 1) > playerState[0] - (playerState[2] >> 1) && sprites[off + 1] > playerState[1] - playerState[3]) {
											playerHit = true;
											hitPos[0] = playerState[0];
											hitPos[1] = playerState[1] - (playerState[3] >> 1);
											final int typeBase = sprites[off + 23];
											// Damage comes from badTable +7, or +6 for a type-1
											// enemy in its lunge phase, and the cooldown reloads
											// from +12. If applyDamage does not return 1, a type-1
											// enemy that is not lunging recoils away from the
											// player at its +11 speed.
											int damage = badTable[typeBase + 7];
											if (sprites[off + 22] == 1 && sprites[off + 17] == 1) {
												damage = badTable[typeBase + 6];
											}
											sprites[off + 24] = badTable[typeBase + 12];
											if ((sprites[off + 20] & 0x80) != 0x0) {
												applySpriteAction(off, 2);
											}
											if (applyDamage(damage) != 1 && sprites[off + 22] == 1 && sprites[off + 17] != 1) {
												if (sprites[off] < playerState[0]) {
													sprites[off + 12] = -1;
													sprites[off + 8] = -badTable[typeBase + 11];
												} else {
													sprites[off + 12] = 1;
													sprites[off + 8] = badTable[typeBase + 11];
												}
											}
										}
										off += 25;
									}
								}
							}
							catch (Exception ex) {}
							// dist is max(|dx|, |dy| / 4), so vertical distance counts a quarter:
							// dx 1000 and dy 6000 give 1500.
							for (int idx = 0; idx < spriteCount; ++idx) {
								final int base = idx * 25;
								final int kind = sprites[base + 15];
								final int behaviour = sprites[base + 22];
								final int typeBase = sprites[base + 23];
								int dxAbs;
								if ((dxAbs = sprites[base] - playerState[0]) < 0) {
									dxAbs = -dxAbs;
								}
								int dyAbs;
								if ((dyAbs = sprites[base + 1] - playerState[1]) < 0) {
									dyAbs = -dyAbs;
								}
								int dist = dxAbs;
								if (dyAbs >> 2 > dist) {
									dist = dyAbs >> 2;
								}
								if (sprites[base + 24] > 0) {
									--sprites[base + 24];
								}
								switch (sprites[base + 13]) {
									// State 0: type 2 circles using the sine table, type 1
									// patrols, and kinds 6, 27 and 7 also wake on flags 13, 120
									// and 123. Any entity wakes inside range [18] and goes dormant
									// (action 3) beyond 6656.
									case 0: {
										advanceAnimFrame(sprites, base);
										if (behaviour == 2) {
											sprites[base + 17] += 4;
											sprites[base + 17] &= 255;
											// sinTable covers one turn in 256 entries. The angle -
											// 64 & 0xFF index gives the quarter-turn-shifted value
											// for the other axis, scaled by badTable +11 and
											// shifted right by 16.
											sprites[base + 8] = sinTable[sprites[base + 17]] * badTable[typeBase + 11] >> 16;
											sprites[base + 9] = sinTable[sprites[base + 17] - 64 & 0xFF] * badTable[typeBase + 11] >> 16;
											moveSprite(base);
											if (kind == 7 && getFlag(123) != 0) {
												applySpriteAction(base, 1);
											}
										} else if (behaviour == 1) {
											moveSprite(base);
										} else if (kind == 6) {
											if (getFlag(13) != 0) {
												applySpriteAction(base, 1);
											}
										} else if (kind == 27 && getFlag(120) != 0) {
											applySpriteAction(base, 1);
										}
										if (dist < sprites[base + 18]) {
											applySpriteAction(base, 1);
											break;
										}
										if (dist > 6656) {
											applySpriteAction(base, 3);
										}
										break;
									}
									// State 1 first runs the behaviour type, then the
									// kind-specific code, then the range check.
									case 1: {
										switch (behaviour) {
											case 1: {
												final int spriteAnimDone = advanceAnimFrame(sprites, base);
												switch (sprites[base + 17]) {
													case 0: {
														// A patrolling type-1 enemy lunges, with a 1 in 16
														// chance per frame, when within 1024 units
														// horizontally and facing the player. Its width is
														// doubled until the lunge animation ends.
														if (dxAbs < 1024 && (sprites[base + 12] == -1) == (playerState[0] < sprites[base]) && (nextRandom() & 0xF) == 0x0) {
															sprites[base + 17] = 1;
															startAnim(sprites, base, badTable[typeBase + 9] + 4);
															break;
														}
														moveSprite(base);
														break;
													}
													case 1: {
														if (spriteAnimDone == 1) {
															sprites[base + 17] = 0;
															sprites[base + 2] = badTable[typeBase + 1];
															startAnim(sprites, base, badTable[typeBase + 9]);
															break;
														}
														sprites[base + 2] = badTable[typeBase + 1] << 1;
														break;
													}
													default: {
														break;
													}
												}
												break;
											}
											// Types 3 and 4 cycle phases on timer [16]. Phase 1
											// sets bit 0x1 and frame +1, other phases use frame
											// +3, and each step halves the height. The leftover
											// time is kept so the period does not drift: -30 with
											// a period of 1000 becomes -30 % 1000 + 1000 = 970.
											case 3:
											case 4: {
												int phase = sprites[base + 17];
												sprites[base + 16] -= delta;
												final int fullHeight = badTable[typeBase];
												final int frameA = badTable[typeBase + 9] + 1;
												final int frameB = badTable[typeBase + 9] + 3;
												if (sprites[base + 16] <= 0) {
													phase++;
													sprites[base + 17] = phase;
													sprites[base + 3] = fullHeight >> 1;
													if (phase == 1) {
														sprites[base + 20] |= 0x1;
														startAnim(sprites, base, frameA);
													} else {
														startAnim(sprites, base, frameB);
													}
													sprites[base + 16] %= badTable[typeBase + 11];
													sprites[base + 16] += badTable[typeBase + 11];
												}
												// In phases 1 and 3, the end of the animation
												// advances the phase modulo 4. Phase 0 clears bit
												// 0x1, and the others restore the full height.
												if (phase != 1 && phase != 3 || advanceAnimFrame(sprites, base) != 1) {
													break;
												}
												phase++;
												final int newPhase = phase & 0x3;
												sprites[base + 17] = newPhase;
												if (newPhase == 0) {
													sprites[base + 20] &= 0xFFFFFFFE;
													break;
												}
												sprites[base + 3] = fullHeight;
												break;
											}
											default: {
												break;
											}
										}
										switch (kind) {
											case 0:
											// Kinds 0 and 7 orbit, the heading [17] gaining 4 per
											// frame out of 256. While the heading lies within 32
											// steps of the angle to the player the speed doubles
											// (>> 15). Kind 7, within 16 steps, shoots a 505
											// projectile with a 1 in 8 chance, but only if none
											// exists.
											case 7: {
												advanceAnimFrame(sprites, base);
												sprites[base + 17] += 4;
												sprites[base + 17] &= 255;
												final int angle = computeAngle(playerState[0] - sprites[base], -(playerState[1] - sprites[base + 1]));
												// faster while heading towards the player
												if ((sprites[base + 17] + 32 - angle & 0xFF) < 64) {
													sprites[base + 8] = sinTable[sprites[base + 17]] * badTable[typeBase + 11] >> 15;
													sprites[base + 9] = sinTable[sprites[base + 17] - 64 & 0xFF] * badTable[typeBase + 11] >> 15;
													if (kind == 7 && (sprites[base + 17] + 16 - angle & 0xFF) < 32) {
														int off = 0;
														boolean found = false;
														for (int other = 0; other < spriteCount; ++other) {
															if (sprites[off + 15] == 505) {
																found = true;
																break;
															}
															off += 25;
														}
														if (!found && (nextRandom() & 0x7) == 0x0) {
															startAnim(sprites, base, 241);
															spawnSprite(505, sprites[base], sprites[base + 1] - sprites[base + 3] + 128, sprites[base + 17]);
															playSound(4);
														}
													}
												} else {
													sprites[base + 8] = sinTable[sprites[base + 17]] * badTable[typeBase + 11] >> 16;
													sprites[base + 9] = sinTable[sprites[base + 17] - 64 & 0xFF] * badTable[typeBase + 11] >> 16;
												}
												moveSprite(base);
												break;
											}
											// Kind 3 loops: it waits on [16], winds up (frame
											// 224), then stays harmful and hittable ([20] = 3) for
											// 1000. It then returns (frame 223) and waits 1000 to
											// 2992. Phase 4 moves to phase 5 and holds there while
											// flag 120 is set.
											case 3: {
												final int spriteAnimDone = advanceAnimFrame(sprites, base);
												switch (sprites[base + 17]) {
													case 0: {
														sprites[base + 16] -= delta;
														if (sprites[base + 16] <= 0) {
															sprites[base + 17] = 1;
															startAnim(sprites, base, 224);
														}
														break;
													}
													case 1: {
														if (spriteAnimDone == 1) {
															sprites[base + 20] = 3;
															sprites[base + 16] = 1000;
															sprites[base + 17] = 2;
															startAnim(sprites, base, 219);
														}
														break;
													}
													case 2: {
														sprites[base + 16] -= delta;
														if (sprites[base + 16] <= 0) {
															sprites[base + 17] = 3;
															sprites[base + 20] = 1;
															startAnim(sprites, base, 223);
														}
														break;
													}
													case 3: {
														if (spriteAnimDone == 1) {
															sprites[base + 17] = 0;
															sprites[base + 16] = 1000 + ((nextRandom() & 0xFF) * 2000 >> 8);
															sprites[base + 20] = 1;
															startAnim(sprites, base, 222);
														}
														break;
													}
													case 4: {
														sprites[base + 17] = 5;
														sprites[base + 20] = 1;
														startAnim(sprites, base, 223);
														break;
													}
													case 5: {
														if (getFlag(120) == 0) {
															sprites[base + 17] = 0;
															sprites[base + 16] = 1000 + ((nextRandom() & 0xFF) * 2000 >> 8);
															sprites[base + 20] = 1;
															startAnim(sprites, base, 222);
														}
														break;
													}
													default: {
														break;
													}
												}
												break;
											}
											// Kind 4 uses flag 125 as a lock, so only one kind-4
											// entity runs its 226-227-228 cycle at a time, and
											// flags 124 and 127 stop all of them. When one
											// finishes it releases the lock and adds 800 to any
											// other kind-4 timer below 800.
											case 4: {
												final int spriteAnimDone = advanceAnimFrame(sprites, base);
												switch (sprites[base + 17]) {
													case 0: {
														if (getFlag(127) == 0 && getFlag(124) == 0 && getFlag(125) == 0) {
															sprites[base + 16] -= delta;
															if (sprites[base + 16] <= 0) {
																setFlag(125, true);
																sprites[base + 17] = 1;
																sprites[base + 20] = 0;
																startAnim(sprites, base, 226);
															}
														}
														break;
													}
													case 1: {
														if (spriteAnimDone == 1) {
															sprites[base + 17] = 2;
															sprites[base + 20] = 1;
															startAnim(sprites, base, 227);
														}
														break;
													}
													case 2: {
														if (spriteAnimDone == 1) {
															sprites[base + 17] = 3;
															sprites[base + 20] = 0;
															startAnim(sprites, base, 228);
														}
														break;
													}
													case 3: {
														if (spriteAnimDone == 1) {
															setFlag(125, false);
															sprites[base + 17] = 0;
															sprites[base + 20] = 4;
															sprites[base + 16] = 800 + ((nextRandom() & 0xFF) * 2000 >> 8);
															startAnim(sprites, base, 225);
															int off = 0;
															for (int other = 0; other < spriteCount; ++other) {
																if (sprites[off + 15] == 4 && sprites[off + 16] < 800) {
																	sprites[off + 16] += 800;
																}
																off += 25;
															}
														}
														break;
													}
													default: {
														break;
													}
												}
												break;
											}
											// Kind 6 gains speed rightward and upward by badTable
											// +11 each frame, and is removed once above y 0 or
											// past the map's right edge.
											case 6: {
												advanceAnimFrame(sprites, base);
												sprites[base] += sprites[base + 8];
												sprites[base + 1] += sprites[base + 9];
												sprites[base + 8] += badTable[sprites[base + 23] + 11];
												sprites[base + 9] -= badTable[sprites[base + 23] + 11];
												if (sprites[base + 1] < 0 || sprites[base] > mapWidth << 8) {
													applySpriteAction(base, 4);
												}
												break;
											}
											// Kind 21 spawns a 500 two tiles to its right whenever
											// its timer expires, and re-arms with badTable +11.
											// Bit 0x4 marks its animation finished so it stops
											// advancing.
											case 21: {
												sprites[base + 16] -= delta;
												if (sprites[base + 16] <= 0) {
													spawnSprite(500, sprites[base] + 512, sprites[base + 1], 5);
													startAnim(sprites, base, badTable[typeBase + 9]);
													sprites[base + 20] &= 0xFFFFFFFB;
													sprites[base + 16] = badTable[typeBase + 11];
													break;
												}
												if ((sprites[base + 20] & 0x4) == 0x0 && advanceAnimFrame(sprites, base) == 1) {
													sprites[base + 20] |= 0x4;
												}
												break;
											}
											// Kind 22 drops a 501 every 1000 to 1996 time units.
											case 22: {
												sprites[base + 16] -= delta;
												if (sprites[base + 16] <= 0) {
													spawnSprite(501, sprites[base], sprites[base + 1], 0);
													sprites[base + 16] = 1000 + ((nextRandom() & 0xFF) * 1000 >> 8);
												}
												break;
											}
											// Kinds 27 and 504 drop a 502 or a 503, chosen by bit
											// 16 of the random value, up to 1020 units to the
											// right, every 300 to 997. Kind 504 also expires when
											// [17] runs out.
											case 27:
											case 504: {
												sprites[base + 16] -= delta;
												if (sprites[base + 16] <= 0) {
													final int rnd = nextRandom();
													final int offX = ((rnd >> 8 & 0xFF) << 10 >> 8);
													if ((rnd & 0x10000) == 0x0) {
														spawnSprite(502, sprites[base] + offX, sprites[base + 1], 0);
													} else {
														spawnSprite(503, sprites[base] + offX, sprites[base + 1], 0);
													}
													sprites[base + 16] = 300 + ((rnd & 0xFF) * 700 >> 8);
												}
												if (kind == 504) {
													sprites[base + 17] -= delta;
													if (sprites[base + 17] <= 0) {
														applySpriteAction(base, 4);
													}
												}
												break;
											}
											// Kind 500 lives for [17] frames, moving horizontally
											// by [8].
											case 500: {
												--sprites[base + 17];
												if (sprites[base + 17] <= 0) {
													applySpriteAction(base, 4);
													break;
												}
												sprites[base + 10] = sprites[base];
												sprites[base] += sprites[base + 8];
												break;
											}
											// Falling debris gains 14 per frame up to 250, and is
											// removed once below the map bottom plus its own
											// height.
											case 501:
											case 502:
											case 503: {
												sprites[base + 9] += 14;
												if (sprites[base + 9] > 250) {
													sprites[base + 9] = 250;
												}
												sprites[base + 11] = sprites[base + 1];
												sprites[base + 1] += sprites[base + 9];
												if (sprites[base + 1] > (mapHeight << 8) + sprites[base + 3]) {
													applySpriteAction(base, 4);
												}
												break;
											}
											// Projectiles 505 and 506 are removed when moveSprite
											// returns true. A 506 also hits the first hittable
											// entity it overlaps, dealing badTable +7; for kind 8
											// that entity's top reaches 300 units higher.
											case 505:
											case 506: {
												advanceAnimFrame(sprites, base);
												if (moveSprite(base)) {
													applySpriteAction(base, 2);
													break;
												}
												if (kind == 506) {
													int off = 0;
													for (int other = 0; other < spriteCount; ++other) {
														if ((sprites[off + 20] & 0x2) != 0x0 && sprites[off + 13] != 4 && sprites[off + 13] != 3 && sprites[off + 13] != 2 && ((sprites[off + 15] == 8 && sprites[off + 1] - 300 - sprites[off + 3] < sprites[base + 1]) || sprites[off + 1] - sprites[off + 3] < sprites[base + 1]) && sprites[off] - (sprites[off + 2] >> 1) < sprites[base] + (sprites[base + 2] >> 1) && sprites[off] + (sprites[off + 2] >> 1) > sprites[base] - (sprites[base + 2] >> 1) && sprites[off + 1] > sprites[base + 1] - sprites[base + 3]) {
															applySpriteAction(base, 2);
															damageSprite(off, badTable[sprites[base + 23] + 7]);
															break;
														}
														off += 25;
													}
												}
												break;
											}
											default: {
												break;
											}
										}
										// Moving out of range [18] returns an active entity to
										// state 0.
										if (dist > sprites[base + 18]) {
											applySpriteAction(base, 0);
										}
										break;
									}
									// State 2 plays its animation out, then applies sprite action
									// 4. Flyers also slow and fall, and a kind 7 falling off the
									// map sets flag 127.
									case 2: {
										final int spriteAnimDone = advanceAnimFrame(sprites, base);
										if (spriteAnimDone == 1) {
											applySpriteAction(base, 4);
											break;
										}
										if (kind != 0 && kind != 7) {
											break;
										}
										if (sprites[base + 12] == 1) {
											sprites[base + 8] -= 20;
											if (sprites[base + 8] < 0) {
												sprites[base + 8] = 0;
											}
										} else {
											sprites[base + 8] += 20;
											if (sprites[base + 8] > 0) {
												sprites[base + 8] = 0;
											}
										}
										sprites[base + 9] += 14;
										if (sprites[base + 9] > 250) {
											sprites[base + 9] = 250;
										}
										moveSprite(base);
										if (kind == 7 && sprites[base + 1] - sprites[base + 3] > mapHeight << 8) {
											applySpriteAction(base, 4);
											setFlag(127, true);
										}
										break;
									}
									// Dormant entities wake again within 6656.
									case 3: {
										if (dist < 6656) {
											applySpriteAction(base, 0);
										}
										break;
									}
									default: {
										break;
									}
								}
							}
							// drop removed entities and compact the list
							for (int idx = spriteCount - 1; idx >= 0; --idx) {
								// Walking backwards lets a removal shift later records down
								// without skipping any. spriteCount drops before end is computed,
								// so with 3 records, removing the first copies records 1 and 2
								// into slots 0 and 1.
								if (sprites[idx * 25 + 13] == 5) {
									int dst;
									int src = (dst = idx * 25) + 25;
									--spriteCount;
									final int end = spriteCount * 25;
									while (dst < end) {
										sprites[dst++] = sprites[src++];
									}
								}
							}
							if (cheatFlags[3] != 0) {
								cheatFlags[3] = 0;
							}
							int off = 0;
							// Only actors with bit 0x1 set are stepped; each record is 20 ints.
							for (int idx = 0; idx < actorCount; ++idx) {
								if ((actors[off + 13] & 0x1) != 0x0) {
									if (actors[off + 6] != 0) {
										advanceAnimFrame(actors, off);
									}
									// Falling actors gain 14 per frame with no cap, and are
									// deactivated once below the map.
									if ((actors[off + 13] & 0x100) != 0x0) {
										actors[off + 9] += 14;
										actors[off + 11] = actors[off + 1];
										actors[off + 1] += actors[off + 9];
										if (actors[off + 1] > mapHeight << 8) {
											actors[off + 13] &= 0xFFFFFFFE;
										}
									}
									// Bit 0x400 moves [19] by -60 per frame with 0x200 set, until
									// one more step would pass -(actors[off + 3] << 8) + 60. It
									// then clears both bits and sets flag [14]. Bit 0x800 moves
									// [19] back by 90 per frame up to 0, then clears 0x800 and
									// 0x200.
									if ((actors[off + 13] & 0x400) != 0x0) {
										if (actors[off + 19] > -(actors[off + 3] << 8) + 60) {
											actors[off + 13] |= 0x200;
											actors[off + 19] -= 60;
										} else {
											actors[off + 13] &= 0xFFFFF9FF;
											setFlag(actors[off + 14], true);
										}
									} else if ((actors[off + 13] & 0x800) != 0x0) {
										actors[off + 19] += 90;
										if (actors[off + 19] < 0) {
											actors[off + 13] |= 0x200;
										} else {
											actors[off + 13] &= 0xFFFFF5FF;
											actors[off + 19] = 0;
										}
									}
								}
								off += 20;
							}
							// Expired countdowns are zeroed, so each sets flag 100 + idx only
							// once.
							for (int idx = 0; idx < 8; ++idx) {
								if (countdowns[idx] > 0) {
									countdowns[idx] -= delta;
									if (countdowns[idx] <= 0) {
										countdowns[idx] = 0;
										setFlag(idx + 100, true);
									}
								}
							}
							runScript();
							// The menu key opens menu state 1 after the script has run.
							if ((keyState & 0x20) != 0x0) {
								keyState = 0;
								GameScreen.changeState(1);
								displayMode = 1;
							}
							playerState[19] += delta;
							return;
						}
						// displayMode 1 passes keys to GameScreen.runScript and keeps whatever key
						// state it returns.
						case 1: {
							GameScreen.refreshCountdown = 1;
							keyState = GameScreen.runScript(keyState);
							return;
						}
						// displayMode 2 resumes play after a menu; action 29 goes straight to
						// level completion.
						case 2: {
							if (playerState[13] == 29) {
								displayMode = 3;
								runScript();
								return;
							}
							displayMode = 0;
							GameScreen.setLabels(4, 1);
							if (actionPending) {
								actionPending = false;
								boolean showMessage = true;
								int item = chosenItem;
								int messageIndex = 0;
								// Items work only when bit 0x1 of the current action's actionFlags
								// entry is clear. showMessage left true means the item had no use here,
								// and menu state 9 is shown with messageIndex as variables[101].
								if ((actionFlags[playerState[13]] & 0x1) == 0x0) {
									if (item == 0) {
										GameScreen.changeState(10);
										displayMode = 1;
										showMessage = false;
									} else if (item == 1) {
										// Items 1 and 2 add 300 and 800, capped at 1000, and are
										// consumed only below 1000. At 1000 they fall through to
										// the message.
										messageIndex = 9;
										if (playerState[17] < 1000) {
											playerState[17] += 300;
											if (playerState[17] > 1000) {
												playerState[17] = 1000;
											}
											removeItem(item);
											showMessage = false;
										}
									} else if (item == 2) {
										messageIndex = 9;
										if (playerState[17] < 1000) {
											playerState[17] += 800;
											if (playerState[17] > 1000) {
												playerState[17] = 1000;
											}
											removeItem(item);
											showMessage = false;
										}
									} else if ((itemTable[item * 6] & 0x1) != 0x0) {
										// Equipping sets equippedItem and the weaponStats row whose
										// first field matches the item.
										equippedItem = item;
										showMessage = false;
										for (int weaponRow = 0; weaponRow < 4; ++weaponRow) {
											if (weaponStats[weaponRow * 5] == item) {
												weaponState[0] = weaponRow;
												break;
											}
										}
									} else if (item == 11) {
										GameScreen.changeState(16);
										displayMode = 1;
										showMessage = false;
									} else if (item == 14) {
										messageIndex = 14;
									} else if (playerState[13] == 0 || playerState[13] == 1 || playerState[13] == 31) {
										// Other items are used on a type-6 tile whose code
										// (itemTable +3) equals tile - 115, and only while
										// standing or running.
										final int tileId = (tileMap[(playerState[1] >> 8) * mapWidth + (playerState[0] >> 8) + 2] & 0xFF);
										byte itemCode;
										if (tileTypes[tileId] == 6 && (itemCode = itemTable[item * 6 + 3]) >= 0 && itemCode == tileId - 115) {
											showMessage = false;
											applyAction(43);
											actionTarget = item;
										}
									}
								}
								if (showMessage) {
									GameScreen.variables[100] = 14;
									GameScreen.variables[101] = messageIndex;
									GameScreen.variables[102] = 9;
									GameScreen.changeState(9);
									displayMode = 1;
								} else {
									showIcon(item);
								}
								// exitRequested sends play straight back to the menu.
								if (exitRequested && displayMode == 0) {
									exitRequested = false;
									displayMode = 1;
									return;
								}
								break;
							} else {
								runScript();
								return;
							}
						}
						// displayMode 3: when scriptRegisters[0] is 0 the level is complete.
						case 3: {
							if (scriptRegisters[0] == 0) {
								if (mode == 0) {
									GameScreen.tryUnlock(level);
								}
								// level is incremented in every mode. Only mode 0 with a level
								// below 8 resets progress as a warp does and loads map 0;
								// otherwise deleteRecord is called and setMode(4) runs.
								if (++level < 8 && mode == 0) {
									for (int idx = 0; idx < 32; ++idx) {
										if (idx < 16 || idx > 23) {
											globalFlags[idx] = 0;
										}
									}
									for (int idx = 0; idx < 64; ++idx) {
										mapFlags[idx] = 0;
									}
									for (int idx = 0; idx < 27; ++idx) {
										if ((itemTable[idx * 6] & 0x2) != 0x0) {
											itemCounts[idx] = 0;
											setFlag(idx + 128, false);
										}
									}
									GameScreen.initLists();
									loadMap(0);
									loadLevel(0);
									playerState[19] = 0;
									for (int idx = 0; idx < 8; ++idx) {
										countdowns[idx] = 0;
									}
									// The new level starts with play time, countdowns, shownCountdown
									// and currentEntry reset, and with flag 97 set before the script
									// runs.
									shownCountdown = -1;
									scriptRegisters[0] = 0;
									currentEntry = -1;
									if (mode == 4) {
										setFlag(160, true);
										GameScreen.addSecondaryEntry(10);
									}
									setFlag(97, true);
									runScript();
									saveState(0);
									startMode = 3;
									setMode(6);
								} else {
									deleteRecord("ddltomb8cp");
									setMode(4);
								}
							}
							runScript();
							if ((keyState & 0x20) != 0x0) {
								keyState = 0;
								GameScreen.changeState(0);
								displayMode = 1;
							}
							break;
						}
						// displayMode 4 works like 1, but resumes play as soon as the menu sets
						// displayMode to 2.
						case 4: {
							GameScreen.refreshCountdown = 1;
							keyState = GameScreen.runScript(keyState);
							if (displayMode == 2) {
								displayMode = 0;
								GameScreen.setLabels(4, 1);
								runScript();
								return;
							}
							break;
						}
						default: {
							break;
						}
					}
				}
				return;
			// Puzzle mode: flag 6 restores the board in variant 1, flag 4 finishes with result 2 and
			// flag 7 sets puzzlePhase 3; animTick cycles 0..99.
			case 1: {
				if (cheatFlags[6] != 0) {
					switch (puzzleVariant) {
						case 1: {
							restoreBoard(1);
							break;
						}
						default: {
							break;
						}
					}
					cheatFlags[6] = 0;
				}
				if (cheatFlags[4] != 0) {
					finishPuzzle(2);
					cheatFlags[4] = 0;
				}
				if (cheatFlags[7] != 0) {
					puzzlePhase = 3;
					cheatFlags[7] = 0;
				}
				if (++animTick >= 100) {
					animTick = 0;
				}
				// Outside play, either action key cuts the idle countdown to 0. At 0, puzzlePhase 2
				// calls recordBest(true) and puzzlePhase 3 calls recordBest(false).
				if (puzzlePhase != 1) {
					if (shouldAcceptKeys() && ((keyState & 0x10) != 0x0 || (keyState & 0x40) != 0x0)) {
						endDelay = 0L;
						keyState = 0;
					}
					if ((endDelay -= 1L) <= 0L) {
						endDelay = 0L;
					}
					if (endDelay <= 0L) {
						switch (puzzlePhase) {
							case 2: {
								recordBest(true);
								break;
							}
							case 3: {
								recordBest(false);
								break;
							}
							default: {
								break;
							}
						}
					}
				}
				// In variant 1, every 3 frames any cell with bits 0x10 and 0x20 raises its level
				// (bits 8-11) to 1.
				switch (puzzleVariant) {
					case 1: {
						if (flowTimer > 0) {
							--flowTimer;
						}
						if (flowTimer == 0) {
							flowTimer = 3;
							for (int col = 0; col <= 4; ++col) {
								for (int row = 0; row <= 4; ++row) {
									final int cell = row * 5 + col;
									int cellLevel;
									if ((board[cell] & 0x20) != 0x0 && (board[cell] & 0x10) != 0x0 && (cellLevel = (board[cell] & 0xF00) >>> 8) < 1) {
										++cellLevel;
										board[cell] = ((board[cell] & 0xFFFFF0FF) | cellLevel << 8);
									}
								}
							}
						}
						if (puzzlePhase == 1 && shouldAcceptKeys()) {
							// Only cells without bits 0x20 or 0x40, and with a low nibble other
							// than 0xF, rotate. A solved board ends with finishPuzzle(2).
							// Otherwise one move is spent, and running out ends with
							// finishPuzzle(3).
							if (((keyState & 0x10) != 0x0 || (keyState & 0x40) != 0x0) && (board[cursor] & 0x60) == 0x0 && (board[cursor] & 0xF) != 0xF) {
								rotateCell(cursor, 1);
								updateConnections();
								if (isSolved()) {
									finishPuzzle(2);
									break;
								}
								updateMoveText(--movesLeft, moveBudget);
								if (movesLeft <= 0) {
									movesLeft = 0;
									finishPuzzle(3);
									break;
								}
								flowTimer = 3;
							}
							// move the cursor on the 5x5 board, wrapping at the edges
							int cx = cursor % 5;
							int cy = cursor / 5;
							if ((keyState & 0x4) != 0x0 && --cy < 0) {
								cy = 4;
							}
							if ((keyState & 0x2) != 0x0 && ++cx > 4) {
								cx = 0;
							}
							if ((keyState & 0x8) != 0x0 && ++cy > 4) {
								cy = 0;
							}
							if ((keyState & 0x1) != 0x0 && --cx < 0) {
								cx = 4;
							}
							cursor = cy * 5 + cx;
						}
						break;
					}
					default: {
						break;
					}
				}
				// When the timeout ends outside play, returnMode picks the next mode; -1 instead
				// opens menu state 2 and switches to mode 10.
				if (puzzlePhase != 1 && endDelay == 0L) {
					if (returnMode != -1) {
						mode = returnMode;
						setMode(6);
						return;
					}
					GameScreen.changeState(2);
					setMode(10);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

    /*
     * Player movement, weapon fire and damage for a tile-based platformer, with all game state held in
     * static fields that every method shares. Positions are fixed-point integers: shifting right by 8
     * gives the tile column or row, and the low 8 bits give the offset inside a 256-unit tile. The
     * player and each enemy are int records using the same slots: 0 and 1 are x and foot y, 2 and 3
     * are width and height, 8 and 9 are horizontal and vertical velocity, 10 and 11 are the previous
     * position, 12 is facing and 13 is state. The collision routines look up tileMap cells through
     * tileShapes and shapeFlags. loadMap (or resetGame) must run before them so that tileMap,
     * mapWidth and mapHeight describe the current map.
     */

    /**
     * Every field is static, so there is one game state and methods share it without passing objects
     * around.
     */
   private static int viewWidth;
   private static int viewHeight;
   private static int gameStatus;
   private static long lastFrameTime;
   public static boolean optionEnabled;
   public static boolean freshStart;
   public static int levelProgress;
   private static int mapCount;
   private static byte[] backgroundData;
   private static byte[] foregroundData;
   private static int[] keyCodes;
   private static boolean levelComplete;
   private static int itemCount;
   private static int projectileCount;
   private static boolean bossActive;
   private static boolean suppressHitFeedback;
   private static int effectCount;
   private static int bonusCounter = 0;
   private static byte[] soundData;
   private static byte[] tileShapes;
   /**
    * Indexed by a shape from tileShapes. Bit 1 means a standable surface, bit 2 is tested on the
    * tile above when stepping onto a new column, and bit 4 means a solid wall or ceiling. Shape 0
    * is empty (0), shape 1 is flat and solid (5), and slope shapes 2 to 7 are standable (3).
    */
   private static byte[] shapeFlags = {0, 5, 3, 3, 3, 3, 3, 3};
   private static byte[] tileAttributes;
   private static int[] hudValues;
   private static byte[] levelFile;
   private static int lastTrigger;

   /**
    * Builds the per-state flag table, allocates saveBuffer and packedState and resets the level
    * progress before the level info is read.
    */
   private static void initGameData() {
      actionFlags = new int[46];
      for (int state = 0; state < 46; state++) {
         actionFlags[state] = 0;
      }
      // Bit 0x80 marks player states in which a fatal hit enters state 41 instead of 22; see
      // applyDamage.
      actionFlags[3] = 128;
      actionFlags[4] = 128;
      actionFlags[5] = 128;
      actionFlags[6] = 128;
      actionFlags[12] = 128;
      actionFlags[13] = 128;
      actionFlags[14] = 128;
      actionFlags[15] = 128;
      actionFlags[16] = 128;
      actionFlags[38] = 128;
      actionFlags[39] = 128;
      actionFlags[40] = 128;
      actionFlags[41] = 128;
      actionFlags[42] = 128;
      actionFlags[22] |= 1;
      actionFlags[23] |= 1;
      actionFlags[24] |= 1;
      actionFlags[41] |= 1;
      actionFlags[28] |= 1;
      actionFlags[29] |= 1;
      actionFlags[2] |= 1;
      actionFlags[11] |= 1;
      actionFlags[44] |= 1;
      actionFlags[43] |= 1;
      actionFlags[45] |= 1;
      actionFlags[22] |= 2;
      actionFlags[24] |= 2;
      actionFlags[23] |= 2;
      actionFlags[41] |= 2;
      actionFlags[30] |= 2;
      actionFlags[28] |= 2;
      actionFlags[29] |= 2;
      actionFlags[2] |= 2;
      saveBuffer = new byte[196];
      packedState = new int[125];
      levelProgress = 0;
      freshStart = true;
      levelInfo = loadResource("/levelinfo.bin");
   }

   /**
    * Applies the velocity, timer and animation changes for entering a state. The state number is
    * stored in playerState[13] only at the end, so cases 3, 37 and 41 can still test the state being
    * left.
    */
   private static void applyAction(int state) {
      switch (state) {
         case 0:
            playerState[8] = 0;
            startAnim(playerState, 0, 0);
            break;
         case 1:
            startAnim(playerState, 0, 2);
            break;
         case 3:
            fallFrames = 0;
            // Leaving any state other than 27 saves that state and the horizontal speed into slots
            // 15 and 16.
            if (playerState[13] != 27) {
               playerState[15] = playerState[13];
               playerState[16] = playerState[8];
               startAnim(playerState, 0, 4);
               break;
            }
            startAnim(playerState, 0, 75);
            break;
         case 4:
            fallFrames = 0;
            playerState[15] = 0;
            // A horizontal speed within -63 to 63 picks animation 77; faster movement picks
            // animation 10.
            if (playerState[8] < 64 && playerState[8] > -64) {
               startAnim(playerState, 0, 77);
               break;
            }
            startAnim(playerState, 0, 10);
            break;
         case 5:
            startAnim(playerState, 0, 121);
            playerState[9] = 0;
            break;
         case 6:
            startAnim(playerState, 0, 20);
            break;
         case 7:
            startAnim(playerState, 0, 22);
            break;
         case 8:
         case 35:
            startAnim(playerState, 0, 24);
            break;
         case 9:
            playerState[8] = 0;
            playerState[9] = 0;
            startAnim(playerState, 0, 115);
            break;
         case 10:
         case 17:
         case 19:
            actionDelay = 0;
            playerState[8] = 0;
            playerState[9] = 0;
            startAnim(playerState, 0, 37);
            break;
         case 11:
         case 20:
         case 28:
         case 36:
         case 43:
         case 45:
            playerState[8] = 0;
            playerState[9] = 0;
            startAnim(playerState, 0, 111);
            break;
         case 15:
            endPoint[0] = playerState[0];
            endPoint[1] = playerState[1];
            playerState[8] = 0;
            playerState[9] = 0;
            startAnim(playerState, 0, 127);
            break;
         case 16:
            swingPhase = 32768;
            swingSpeed = 3072;
            startAnim(playerState, 0, 127);
            break;
         case 18:
            if (playerState[6] == 77) {
               startAnim(playerState, 0, 81);
            } else {
               startAnim(playerState, 0, 101);
            }
            playerState[9] = 0;
            break;
         case 21:
            {
               setPlayerSize(playerState[2], 640);
               playerState[15] = playerState[13];
               playerState[16] = playerState[8];
               // Facing -1 is left. The speed moves 32 units further in the facing direction, and
               // its magnitude is then held between 96 and 128. Example: facing right at 40 gives
               // 72, which is raised to 96; at 120 it gives 152, which is capped at 128.
               if (playerState[12] == -1) {
                  playerState[8] -= 32;
                  if (playerState[8] > -96) {
                     playerState[8] = -96;
                  } else if (playerState[8] < -128) {
                     playerState[8] = -128;
                  }
               } else {
                  playerState[8] += 32;
                  if (playerState[8] < 96) {
                     playerState[8] = 96;
                  } else if (playerState[8] > 128) {
                     playerState[8] = 128;
                  }
               }
               startAnim(playerState, 0, 117);
               break;
            }
         case 22:
            startAnim(playerState, 0, 12);
            playerState[17] = 0;
            playerState[8] = 0;
            playerState[9] = 0;
            break;
         case 23:
            startAnim(playerState, 0, 16);
            playerState[17] = 0;
            playerState[8] = 0;
            playerState[9] = 0;
            break;
         case 24:
            actionDelay = 40;
            break;
         case 25:
            {
               setPlayerSize(playerState[2], 640);
               startAnim(playerState, 0, 65);
               break;
            }
         case 26:
            startAnim(playerState, 0, 61);
            break;
         case 27:
            playerState[15] = playerState[13];
            playerState[16] = playerState[8];
            startAnim(playerState, 0, 79);
            break;
         case 29:
            actionDelay = 10;
            break;
         case 31:
            if (runningFast) {
               startAnim(playerState, 0, 103);
            }
            break;
         case 32:
            playerState[8] = 0;
            startAnim(playerState, 0, 133);
            break;
         case 33:
            startAnim(playerState, 0, 129);
            break;
         case 34:
            startAnim(playerState, 0, 131);
            break;
         case 37:
            // pathRecords hold eight entries each
            playerState[0] = pathRecords[currentPath << 3];
            playerState[1] = pathRecords[(currentPath << 3) + 1];
            leapState[9] = pathRecords[(currentPath << 3) + 2];
            playerState[8] = 0;
            playerState[9] = 0;
            if (playerState[13] != 3) {
               startAnim(playerState, 0, 111);
            }
            break;
         case 38:
            playerState[9] = 0;
            playerState[8] = 0;
            // Sets the first leap target and expected key of the step pathStep points at.
            setupLeap();
            startAnim(playerState, 0, 139);
            break;
         case 39:
            endPoint[0] = playerState[0];
            // Records the head position (foot y minus height), not the feet.
            endPoint[1] = playerState[1] - playerState[3];
            playerState[15] = 0;
            startAnim(playerState, 0, 141);
            fallFrames = 0;
            break;
         case 40:
            startAnim(playerState, 0, 135);
            break;
         case 41:
            // Coming from state 6, x moves half a body width against the facing direction.
            if (playerState[13] == 6) {
               if (playerState[12] == 1) {
                  playerState[0] -= playerState[2] >> 1;
               } else {
                  playerState[0] += playerState[2] >> 1;
               }
            }
            startAnim(playerState, 0, 10);
            break;
         case 42:
            actionDelay = 15;
            startAnim(playerState, 0, 126);
            break;
         case 44:
            {
               playerState[8] = 0;
               playerState[9] = 0;
               setPlayerSize(896, 1008);
               startAnim(playerState, 0, 143);
               showIcon(14);
               break;
            }
         default:
            break;
      }
      playerState[13] = state;
   }

   /**
    * Shakes the screen by amount pixels for eight frames; 0 leaves any running shake alone.
    */
   private static void shakeScreen(int amount) {
      if (amount > 0) {
         shakeAmount = amount;
         shakeTimer = 8;
      }
   }

   /**
    * Empties the sprite list before the map is decoded again.
    */
   private static void clearEntities() {
      for (int i = spriteCount * 25 - 1; i >= 0; i--) {
         sprites[i] = 0;
      }
      spriteCount = 0;
   }

   /**
    * Restores a standing, right-facing player of default size with weapon 0. It then empties all
    * entity counts, reloads tileMap for currentMap and only after that calls loadLevel, so the
    * level starts on the fresh map.
    */
   private static void resetGame() {
      levelComplete = false;
      hudValues[0] = 0;
      bonusCounter = 0;
      lastTrigger = -1;
      clearEntities();
      playerState[2] = 496;
      playerState[3] = 1008;
      playerState[8] = 0;
      playerState[9] = 0;
      playerState[12] = 1;
      applyAction(0);
      setCameraTarget(playerState, 0, 0);
      snapCamera = true;
      weaponState[0] = 0;
      weaponState[1] = 0;
      weaponState[2] = 0;
      bossActive = false;
      // Item 7 is weaponStats entry 0, the item of weapon 0.
      equippedItem = 7;
      effectCount = 0;
      itemCount = 0;
      spriteCount = 0;
      projectileCount = 0;
      tileMap = decodeMap(currentMap);
      loadLevel(currentSpawn);
   }

   /**
    * Angles use a 256-step circle (see the 0xff mask below). Facing right aims at 64 and left at
    * 192; bit 4 of weaponState[1] moves the aim to 32 or 224.
    */
   private static void fireWeapon() {
      int angle = 64;
      if (playerState[12] == 1) {
         if ((weaponState[1] & 4) != 0) {
            angle = 32;
         }
      } else {
         angle = 192;
         if ((weaponState[1] & 4) != 0) {
            angle = 224;
         }
      }
      int weaponItem = weaponStats[weaponState[0] * 5];
      // Weapon 0 uses no ammo; all other weapons draw ammo from the itemCounts slot given in their table row.
      if (weaponState[0] > 0) {
         int ammoSlot = weaponStats[weaponState[0] * 5 + 3];
         // When the last round is used, the slot is emptied and its inventory flag (slot plus 128)
         // is cleared. The weapon index then steps down until a weapon with ammo is found or index
         // 0 is reached. Example: weapon 2 with itemCounts[9] equal to 1 clears flag 137 and moves to
         // weapon 1 (slot 8), and stops there if itemCounts[8] is above 0.
         if (itemCounts[ammoSlot] <= 1) {
            itemCounts[ammoSlot] = 0;
            setFlag(ammoSlot + 128, false);
            // fall back to the next weapon that still has ammo
            do {
               weaponState[0]--;
               ammoSlot = weaponStats[weaponState[0] * 5 + 3];
            } while (itemCounts[ammoSlot] <= 0 && weaponState[0] > 0);
            equippedItem = weaponItem = weaponStats[weaponState[0] * 5];
         }
         itemCounts[ammoSlot]--;
      }
      showIcon(weaponItem);
      // Weapon 3 launches projectile type 506 rather than hitting instantly. It starts 400 units
      // ahead; facing left, width plus 250 is taken off, so x 1000 with width 496 gives 654.
      if (weaponState[0] == 3) {
         int offsetY = 0;
         int startX = playerState[0] + 400;
         if ((weaponState[1] & 4) != 0) {
            offsetY = -250;
         } else if (playerState[13] == 0 || playerState[13] == 1) {
            offsetY = 50;
         }
         if (playerState[12] == -1) {
            startX -= playerState[2] + 250;
         }
         spawnSprite(506, startX, playerState[1] - playerState[3] + 128 + offsetY, angle);
      } else {
         // Other weapons hit at once, striking the closest enemy by x plus y distance. Only
         // sprites in state 0 or 1 with bit 2 of slot 20 set count, and each must be within 5120
         // units on both axes and inside the aiming cone.
         int originX = playerState[0];
         int originY = playerState[1] - playerState[3] + 128;
         int target = -1;
         int bestDistance = 16777215;
         int offset = 0;
         // pick the nearest hittable enemy inside the aiming cone
         for (int index = 0; index < spriteCount; index++) {
            if ((sprites[offset + 13] == 0 || sprites[offset + 13] == 1) && (sprites[offset + 20] & 2) != 0) {
               int distanceX;
               int deltaX = distanceX = sprites[offset] - originX;
               if (distanceX < 0) {
                  distanceX = -distanceX;
               }
               int distanceY;
               // Aims at the enemy's vertical middle: foot y minus half its height.
               int deltaY = distanceY = sprites[offset + 1] - (sprites[offset + 3] >> 1) - originY;
               if (distanceY < 0) {
                  distanceY = -distanceY;
               }
               // The masked difference is below 44 only for an enemy angle from angle-21 to
               // angle+22, wrapping past 0. Example with angle 64: an enemy angle of 50 gives 36 and
               // is accepted; one of 90 gives 252 after masking and is rejected.
               if (distanceX < 5120 && distanceY < 5120 && (angle + 22 - computeAngle(deltaX, -deltaY) & 0xff) < 44 && distanceX + distanceY < bestDistance) {
                  bestDistance = distanceX + distanceY;
                  target = index;
               }
            }
            offset += 25;
         }
         if (target != -1) {
            // damageSprite receives the record offset (index times 25), not the index.
            damageSprite(target * 25, weaponStats[weaponState[0] * 5 + 2]);
         }
      }
      // Reads the shake from the weapon index after any ammo fallback.
      shakeScreen(weaponStats[weaponState[0] * 5 + 4]);
   }

   /**
    * Returns 1 only on the hit that brings health to 0, which is clamped there. A nonzero
    * cheatFlags[2] skips damage and returns 0. A fatal hit always shakes and vibrates; other hits do
    * so unless suppressHitFeedback is set.
    */
   private static int applyDamage(int amount) {
      if (cheatFlags[2] != 0) {
         return 0;
      }
      playerState[17] -= amount;
      if (playerState[17] <= 0) {
         playerState[17] = 0;
         if ((actionFlags[playerState[13]] & 0x80) != 0) {
            applyAction(41);
         } else {
            applyAction(22);
         }
         shakeScreen(2);
         vibrate(200);
         return 1;
      }
      if (!suppressHitFeedback) {
         shakeScreen(2);
         vibrate(200);
      }
      return 0;
   }

   private static boolean setPlayerSize(int width, int height) {
      playerState[2] = width;
      playerState[3] = height;
      return true;
   }

   /**
    * Keeps a grounded body on the surface and returns 128 when there is nothing to stand on,
    * otherwise 0. Cells are read at row times mapWidth plus column plus 2, skipping the map
    * header. After crossing into a new column, the tile above is tried first (stepping up a
    * slope), then the current tile, then the tile below when the current one is empty. If none of
    * these applies, the body goes back to its previous position in slots 10 and 11.
    */
   private static int followGround(int[] body, int base) {
      int result = 0;
      int x = body[base];
      int y = body[base + 1];
      if (x >> 8 != body[base + 10] >> 8) {
         int restorePrevious = 1;
         int tileAbove = tileMap[((y >> 8) - 1) * mapWidth + (x >> 8) + 2] & 0xff;
         if ((shapeFlags[tileShapes[tileAbove]] & 2) != 0) {
            // Surface at the top of the row above plus the slope height. Example: y 2624 (row 10)
            // at offset 64 over a shape 3 tile gives 2560 minus 256 plus 64, which is 2368.
            body[base + 1] = (y >> 8 << 8) - 256 + slopeHeight(tileAbove, x & 0xff);
            restorePrevious = 0;
         } else {
            int tile = tileMap[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
            if (shapeFlags[tileShapes[tile]] == 0) {
               int tileBelow = tileMap[((y >> 8) + 1) * mapWidth + (x >> 8) + 2] & 0xff;
               if ((shapeFlags[tileShapes[tileBelow]] & 1) != 0) {
                  body[base + 1] = (y >> 8 << 8) + 256 + slopeHeight(tileBelow, x & 0xff);
                  restorePrevious = 0;
               } else {
                  result = 128;
                  restorePrevious = 0;
               }
            } else if ((shapeFlags[tileShapes[tile]] & 1) != 0) {
               body[base + 1] = (y >> 8 << 8) + slopeHeight(tile, x & 0xff);
               restorePrevious = 0;
            }
         }
         if (restorePrevious != 0) {
            body[base] = body[base + 10];
            body[base + 1] = body[base + 11];
         }
      } else {
         int tile = tileMap[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
         if ((shapeFlags[tileShapes[tile]] & 1) != 0) {
            body[base + 1] = (y >> 8 << 8) + slopeHeight(tile, x & 0xff);
         } else {
            result = 128;
         }
      }
      return result;
   }

   /**
    * Checks the right-edge column first, then the left-edge column, from the head row down to just
    * above the feet. On the first blocking tile it moves x and returns true, so the left edge is
    * not checked after a right-edge hit.
    */
   private static boolean clampToWall(int[] body, int base) {
      boolean hit = false;
      int x = body[base];
      int y = body[base + 1];
      int edgeX = x + (body[base + 2] >> 1) - 1;
      int bottom;
      if (y > mapHeight << 8) {
         bottom = mapHeight << 8;
      } else {
         // Stopping 10 units above the feet keeps the floor row from counting as a wall; a body
         // below the map is clipped to the map bottom.
         bottom = y - 10;
      }
      // first the right edge, then the left edge
      for (int side = 0; side < 2; side++) {
         int row = y - body[base + 3] >> 8;
         int column = edgeX >> 8;
         while (row << 8 < bottom) {
            int tile = tileMap[row * mapWidth + column + 2] & 0xff;
            if ((shapeFlags[tileShapes[tile]] & 4) == 0) {
               // Tile 13 blocks only movement toward it and holds the body edge at the tile
               // centre. Example on the right: column 5 and width 496 give a limit of 1280 plus
               // 128 minus 248, which is 1160, putting the right edge at 1408.
               if (tile == 13) {
                  if (side == 0) {
                     if (body[base + 8] > 0) {
                        int limit = (column << 8) + 128 - (body[base + 2] >> 1);
                        if (body[base] > limit) {
                           body[base] = limit;
                           hit = true;
                        }
                     }
                  } else if (body[base + 8] < 0) {
                     int limit = (column + 1 << 8) - 1 - 128 + (body[base + 2] >> 1);
                     if (body[base] < limit) {
                        body[base] = limit;
                        hit = true;
                     }
                  }
               }
               row++;
               continue;
            }
            if (side == 0) {
               // Places the right edge on the last unit before the solid column; the left-side
               // branch puts the left edge on the first unit after it.
               body[base] = (column << 8) - 1 - (body[base + 2] >> 1);
            } else {
               body[base] = (column + 1 << 8) + (body[base + 2] >> 1);
            }
            hit = true;
            break;
         }
         if (hit) {
            return hit;
         }
         edgeX = x - (body[base + 2] >> 1);
      }
      return hit;
   }

   /**
    * Returns a code: 256 when the head is below the map, 32 for a head tile with attribute 16, 16
    * for head tile 13, 4 for a landing, 68 for landing on tile 12 or 207, and 2 for a ceiling hit.
    * Each code is assigned rather than combined, so a landing replaces any head code already set.
    */
   private static int moveAndCollide(int[] body, int base) {
      int result = 0;
      int x = body[base];
      int y = body[base + 1];
      int headY = y - body[base + 3] >> 8 << 8;
      int previousX = body[base + 10];
      if (headY >> 8 >= mapHeight) {
         return 256;
      }
      int headTile = tileMap[(headY >> 8) * mapWidth + (previousX >> 8) + 2] & 0xff;
      if (tileAttributes[headTile] == 16) {
         headContact[1] = headY + 128;
         result = 32;
      }
      if (headTile == 13) {
         headContact[1] = headY + 128;
         headContact[0] = (previousX >> 8 << 8) + 128;
         result = 16;
      }
      if (body[base + 9] > 0) {
         int footTile;
         // Rows below the map read as tile 0, the empty tile.
         if (y >> 8 >= mapHeight) {
            footTile = 0;
         } else {
            footTile = tileMap[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
         }
         if (tileShapes[footTile] == 1) {
            // A flat tile puts the feet on the top of the row.
            body[base + 1] = y >> 8 << 8;
            result = 4;
         } else {
            switch (tileShapes[footTile]) {
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  body[base + 1] = (y >> 8 << 8) + slopeHeight(footTile, x);
                  result = 4;
                  break;
               default:
                  break;
            }
         }
         if (footTile == 12 || footTile == 207) {
            result = 68;
         }
      } else if (body[base + 9] < 0) {
         // When rising, each column under the body's width in the head row is scanned. A solid
         // tile restores x, stops vertical motion and returns 2. Tiles 195 and 196 push a body
         // with no horizontal speed out to the side, unless the attribute-16 code is set.
         int row = headY >> 8;
         if (body[base + 11] - body[base + 2] >> 8 != row) {
            for (int column = x - (body[base + 2] >> 1) >> 8; column << 8 < x + (body[base + 2] >> 1); column++) {
               int tile = tileMap[row * mapWidth + column + 2] & 0xff;
               if ((shapeFlags[tileShapes[tile]] & 4) != 0) {
                  body[base] = body[base + 10];
                  // Puts the head on the bottom of the blocking row: row 4 with height 1008 gives
                  // y 2288, so the head is at 1280.
                  body[base + 1] = (row + 1 << 8) + body[base + 3];
                  body[base + 9] = 0;
                  return 2;
               }
               if (tile == 195 && result != 32) {
                  if (body[base + 8] == 0) {
                     body[base] = (column + 1 << 8) + (body[base + 2] >> 1);
                     return result;
                  }
               } else if (tile == 196 && result != 32 && body[base + 8] == 0) {
                  body[base] = (column << 8) - (body[base + 2] >> 1) - 1;
                  return result;
               }
            }
            return result;
         }
      }
      return result;
   }

   /**
    * Returns the depth of the surface below the tile top for an in-tile offset of 0 to 255, with
    * 256 meaning bottom or no surface. Shape 2 rises to the right and shape 3 falls; shapes 4 to 7
    * are half-slopes covering one half of the tile each. Example: shape 5 at offset 100 gives 128
    * minus 50, which is 78.
    */
   private static int slopeHeight(int tile, int offset) {
      int height = 256;
      switch (tileShapes[tile]) {
         case 1:
            height = 0;
            break;
         case 2:
            height = 256 - offset;
            break;
         case 3:
            height = offset;
            break;
         case 4:
            height = 256 - (offset >> 1);
            break;
         case 5:
            height = 128 - (offset >> 1);
            break;
         case 6:
            height = 128 + (offset >> 1);
            break;
         case 7:
            height = offset >> 1;
            break;
         default:
            break;
      }
      return height;
   }

   /**
    * Drops every map, graphics and sound reference and zeroes the entity counts; the map arrays
    * are cleared only if maps are loaded, so it can be called again safely.
    */
   private static void unloadMaps() {
      if (mapTiles != null) {
         for (int map = 0; map < mapCount; map++) {
            mapTiles[map] = null;
            mapObjects[map] = null;
         }
         mapCount = 0;
         mapTiles = null;
         mapObjects = null;
         mapWidths = null;
         mapHeights = null;
      }
      if (tileMap != null) {
         tileMap = null;
      }
      levelFile = null;
      foregroundData = null;
      backgroundData = null;
      effectCount = 0;
      itemCount = 0;
      spriteCount = 0;
      projectileCount = 0;
      soundData = null;
   }

   /**
    * tileMap and the map size are set before setCameraLimits, which receives them. Only viewport
    * slot 0 is written: map index, origin, size, two Integer.MAX_VALUE markers and fixed values.
    */
   private static void loadMap(int map) {
      currentMap = map;
      tileMap = decodeMap(map);
      mapWidth = mapWidths[map];
      mapHeight = mapHeights[map];
      if (mapMetrics == null) {
         mapMetrics = new int[48];
         // Only the first entry of each 12-int slot is set to -1, which is enough to mark all four
         // slots empty.
         for (int slot = 0; slot < 48; slot += 12) {
            mapMetrics[slot] = -1;
         }
      }
      mapMetrics[1] = 0;
      mapMetrics[0] = map;
      // Only the low 8 bits are kept, so a width of 300 would be stored as 44.
      mapMetrics[2] = mapWidths[map] & 0xff;
      mapMetrics[3] = mapHeights[map] & 0xff;
      mapMetrics[4] = Integer.MAX_VALUE;
      mapMetrics[5] = Integer.MAX_VALUE;
      mapMetrics[6] = 0;
      mapMetrics[7] = 0;
      mapMetrics[8] = 128;
      mapMetrics[9] = 160;
      mapMetrics[10] = 136;
      mapMetrics[11] = 168;
      setCameraLimits(mapWidth, mapHeight);
      snapCamera = true;
   }

    /*
     * Keeps a game's sprites, tile map and flag bits in static arrays, and changes them through static
     * helpers. Sprites are 25-int slots in the sprites array, at most 40 of them. spawnSprite fills a slot
     * from a 13-int row of badTable, moveSprite moves it, and applySpriteAction changes its state;
     * damageSprite calls applySpriteAction once the slot-14 value runs out. Flags are bits in globalFlags or
     * in the per-map part of mapFlags. setFlag passes each change on to the 20-int actor records,
     * which add or remove tile blocks in tileMap, to platforms through updatePlatform, and to a small
     * script stack. loadLevel moves the player, brings the actors back in line with their flags
     * and builds the winding paths in pathPoints.
     */
    private static int segmentCount;

    /**
     * Puts the sprite at base into the given state (0 to 4), changes its slots to match its kind and
     * mode, and stores the final state in slot 13. For sprites of kind 500 or above, states 3 and 4
     * become state 5.
     */
    private static void applySpriteAction(int base, int state) {
        // Sprites of kind 3 or 7 let go of activeSprite first; case 1 below may point it back at
        // base.
        if (sprites[base + 15] == 3 || sprites[base + 15] == 7) {
            activeSprite = -1;
        }

        switch(state) {
            case 0:
                // A mode-1 sprite gets slot 2 back from row entry 1, the same value spawnSprite
                // copied there, and goes back to the row's first frame.
                if (sprites[base + 22] == 1) {
                    int ref = sprites[base + 23];
                    sprites[base + 2] = badTable[ref + 1];
                    sprites[base + 17] = 0;
                    startAnim(sprites, base, badTable[ref + 9]);
                }

                switch(sprites[base + 15]) {
                    case 0:
                        startAnim(sprites, base, 193);
                        break;
                    case 3:
                        sprites[base + 17] = 0;
                        sprites[base + 20] = 1;
                        startAnim(sprites, base, 222);
                        break;
                    case 4:
                        sprites[base + 17] = 0;
                        sprites[base + 20] = 4;
                        startAnim(sprites, base, 225);
                }
                break;
            case 1:
                int phase;
                // Modes 3 and 4 follow a triangle wave driven by playerState[19], with a period of
                // twice row entry 11; mode 4 runs half a period behind. Entry 11 must not be zero,
                // or the % throws ArithmeticException. Example with entry 11 = 50 and
                // playerState[19] = 130: mode 3 gives phase 30, so slot 16 = 20 and bit 0 is
                // cleared. Mode 4 gives phase 180 % 100 = 80 ≥ 50, so slot 16 = 50 - 30 = 20, slot
                // 17 = 2 and bit 0 is set.
                if (sprites[base + 22] == 3 || sprites[base + 22] == 4) {
                    int typeBase = sprites[base + 23];
                    if (sprites[base + 22] == 3) {
                        phase = playerState[19] % (badTable[typeBase + 11] << 1);
                    } else {
                        phase = (playerState[19] + badTable[typeBase + 11]) % (badTable[typeBase + 11] << 1);
                    }

                    if (phase >= badTable[typeBase + 11]) {
                        sprites[base + 16] = badTable[typeBase + 11] - (phase - badTable[typeBase + 11]);
                        sprites[base + 17] = 2;
                        sprites[base + 20] |= 1;
                        sprites[base + 3] = badTable[typeBase];
                        startAnim(sprites, base, badTable[typeBase + 9] + 2);
                    } else {
                        sprites[base + 16] = badTable[typeBase + 11] - phase;
                        sprites[base + 17] = 0;
                        // Masking with -2 clears only bit 0 and leaves the other flags as they
                        // are.
                        sprites[base + 20] &= -2;
                        startAnim(sprites, base, badTable[typeBase + 9]);
                    }
                }

                switch(sprites[base + 15]) {
                    case 3:
                        sprites[base + 16] = badTable[sprites[base + 23] + 11];
                        activeSprite = base;
                        break;
                    case 4:
                        setFlag(125, false);
                        sprites[base + 17] = 0;
                        sprites[base + 20] = 4;
                        // (r & 255) * 2000 >> 8 lies in 0..1992, so slot 16 ends up in 800..2792;
                        // for example r & 255 = 128 gives 1800.
                        sprites[base + 16] = 800 + ((nextRandom() & 255) * 2000 >> 8);
                        startAnim(sprites, base, 225);
                        break;
                    case 6:
                        sprites[base + 8] = badTable[sprites[base + 23] + 11];
                        sprites[base + 9] = -badTable[sprites[base + 23] + 11];
                        sprites[base + 12] = 1;
                        // The char literal widens to the int 65535.
                        sprites[base + 18] = '\uffff';
                        break;
                    case 7:
                        sprites[base + 18] = '\uffff';
                        sprites[base + 20] |= 2;
                        // There is no break, so kind 7 falls into the empty group below and leaves
                        // the switch without more changes.
                        activeSprite = base;
                    case 8:
                    case 9:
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
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                    default:
                        break;
                    case 21:
                        sprites[base + 17] = 0;
                        sprites[base + 16] = badTable[sprites[base + 23] + 11];
                        break;
                    case 22:
                        // Gives a random slot-16 value from 1000 to 1996.
                        sprites[base + 16] = 1000 + ((nextRandom() & 255) * 1000 >> 8);
                        break;
                    case 27:
                    case 504:
                        // Gives a random slot-16 value from 300 to 997 (255 * 700 >> 8 = 697).
                        sprites[base + 16] = 300 + ((nextRandom() & 255) * 700 >> 8);
                        sprites[base + 17] = 4000;
                        sprites[base + 18] = '\uffff';
                        break;
                }
                break;
            case 2:
                if (sprites[base + 22] == 1) {
                    startAnim(sprites, base, badTable[sprites[base + 23] + 9] + 2);
                }

                switch(sprites[base + 15]) {
                    case 0:
                        startAnim(sprites, base, 195);
                        break;
                    case 3:
                        startAnim(sprites, base, 222);
                        break;
                    case 7:
                        startAnim(sprites, base, 239);
                        break;
                    case 505:
                    case 506:
                        // Masking with -33 clears only the bit with value 32.
                        sprites[base + 20] &= -33;
                        startAnim(sprites, base, 261);
                }
                break;
            case 3:
                // For state 3, sprites of kind 500 or above switch to state 5; all other sprites
                // just store 3.
                if (sprites[base + 15] >= 500) {
                    state = 5;
                }
                break;
            case 4:
                if (sprites[base + 15] < 500) {
                    // Sets flag 224 plus the low byte of slot 19, which is the sprite's spawnSerial
                    // number. The flag is ≥ 192, so it goes in the current map's mapFlags.
                    // spawnSprite reads the same flag to start later spawns with that number in
                    // state 4.
                    setFlag(224 + (sprites[base + 19] & 255), true);
                } else {
                    state = 5;
                }
        }

        // moveSprite runs collision only for sprites in states 0 and 1, so this value decides
        // whether the sprite hits walls.
        sprites[base + 13] = state;
    }

    /**
     * Adds the velocity in slots 8 and 9 to the position and keeps the old position in slots 10
     * and 11, so a collision can undo the move. Returns true when a vertical or wall collision
     * stopped the sprite.
     */
    private static boolean moveSprite(int base) {
        boolean blocked = false;
        sprites[base + 10] = sprites[base];
        sprites[base + 11] = sprites[base + 1];
        sprites[base] += sprites[base + 8];
        sprites[base + 1] += sprites[base + 9];
        if (sprites[base + 13] == 1 || sprites[base + 13] == 0) {
            // The flag value 8 in slot 20 turns on moveAndCollide; a result of 2 or 4 sets
            // vertical speed to zero and puts y back.
            if ((sprites[base + 20] & 8) != 0) {
                switch(moveAndCollide(sprites, base)) {
                    case 2:
                    case 4:
                        sprites[base + 9] = 0;
                        sprites[base + 1] = sprites[base + 11];
                        blocked = true;
                }
            }

            // The flag value 16 turns on followGround; a result of 128 puts both coordinates
            // back and reverses x speed, but does not count as blocked.
            if ((sprites[base + 20] & 16) != 0 && followGround(sprites, base) == 128) {
                sprites[base] = sprites[base + 10];
                sprites[base + 1] = sprites[base + 11];
                sprites[base + 8] = -sprites[base + 8];
            }

            // A wall hit puts back only x and reverses x speed.
            if (clampToWall(sprites, base)) {
                sprites[base] = sprites[base + 10];
                sprites[base + 8] = -sprites[base + 8];
                blocked = true;
            }
        }

        // Facing in slot 12 follows the sign of x speed, and zero speed counts as facing -1.
        if (sprites[base + 8] > 0) {
            sprites[base + 12] = 1;
        } else {
            sprites[base + 12] = -1;
        }

        return blocked;
    }

    /**
     * Does nothing when 40 sprites already exist. Kinds 5, 8 and 9 spawn as kind 1. Kind 2 returns
     * after the slot has been zeroed, without counting the slot in spriteCount.
     */
    private static void spawnSprite(int kind, int x, int y, int extra) {
        if (spriteCount < 40) {
            int base = spriteCount * 25;

            for(int i = 0; i < 25; ++i) {
                sprites[base + i] = 0;
            }

            if (kind == 5) {
                kind = 1;
            }

            if (kind == 8) {
                kind = 1;
            }

            if (kind == 9) {
                kind = 1;
            }

            if (kind == 2) {
                return;
            }

            sprites[base] = x;
            sprites[base + 1] = y;
            sprites[base + 15] = kind;
            if (kind < 500) {
                // For kinds below 500, slot 19 keeps the high byte of extra and ORs in the current
                // spawnSerial number.
                sprites[base + 19] = extra & '\uff00' | spawnSerial;
            }

            // Map the sprite kind to its row in the type table (13 entries per row).
            int typeIndex = kind;
            // Kinds 500 and up map to rows 19 and onward, and kinds 19 and up map to rows 10 and
            // onward. For example, kind 503 uses row 22 (base 286) and kind 21 uses row 12 (base
            // 156).
            if (kind >= 500) {
                typeIndex = kind - 500;
                typeIndex += 19;
            } else if (typeIndex >= 19) {
                typeIndex -= 19;
                typeIndex += 10;
            }

            int typeBase = typeIndex * 13;
            sprites[base + 23] = typeBase;
            sprites[base + 3] = badTable[typeBase];
            sprites[base + 2] = badTable[typeBase + 1];
            sprites[base + 14] = badTable[typeBase + 2];
            sprites[base + 18] = badTable[typeBase + 5];
            sprites[base + 20] = badTable[typeBase + 3];
            sprites[base + 21] = badTable[typeBase + 8];
            sprites[base + 22] = badTable[typeBase + 10];
            startAnim(sprites, base, badTable[typeBase + 9]);
            // Mode-1 sprites take their direction from bit 8 of nextRandom and their speed from
            // row entry 11.
            if (sprites[base + 22] == 1) {
                if ((nextRandom() & 256) == 0) {
                    sprites[base + 12] = -1;
                    sprites[base + 8] = -badTable[typeBase + 11];
                } else {
                    sprites[base + 12] = 1;
                    sprites[base + 8] = badTable[typeBase + 11];
                }
            }

            switch(sprites[base + 15]) {
                case 6:
                    sprites[base + 12] = 1;
                    break;
                case 500:
                    sprites[base + 8] = -256;
                    sprites[base + 17] = extra;
                    break;
                case 505:
                case 506:
                    // Kinds 505 and 506 use extra as an index into sinTable, each entry scaled by
                    // row entry 11 and shifted down by 16. The y index is 64 steps back, wrapped
                    // into 0..255, so extra = 0 reads entry 192.
                    sprites[base + 8] = sinTable[extra] * badTable[typeBase + 11] >> 16;
                    sprites[base + 9] = sinTable[extra - 64 & 255] * badTable[typeBase + 11] >> 16;
            }

            // Sprites below kind 500 start in state 3, or in state 4 if their spawnSerial flag is
            // already set, and each one uses up a spawnSerial number; all others start in state 0.
            if (kind < 500) {
                sprites[base + 13] = 3;
                if (getFlag(224 + spawnSerial) != 0) {
                    sprites[base + 13] = 4;
                }

                ++spawnSerial;
            } else {
                sprites[base + 13] = 0;
            }

            ++spriteCount;
        }
    }

    /**
     * Lowers slot 14 by amount, sets spriteHit, and writes the sprite's x, and its y minus half of
     * slot 3, into hitPos[2..3]. Reaching zero or less, for example 3 - 5 = -2, sends the
     * sprite to state 2; this happens again on every later hit. Kind 3 also sets global flag 120,
     * with all of setFlag's side effects.
     */
    private static void damageSprite(int base, int amount) {
        sprites[base + 14] -= amount;
        spriteHit = true;
        hitPos[2] = sprites[base];
        hitPos[3] = sprites[base + 1] - (sprites[base + 3] >> 1);
        if (sprites[base + 14] <= 0) {
            applySpriteAction(base, 2);
        }

        if (sprites[base + 15] == 3) {
            setFlag(120, true);
        }

    }

    private static void loadLevel(int spawn) {
        int i;
        // A negative spawn leaves the player where it is, but the value is still stored in
        // currentSpawn.
        if (spawn >= 0) {
            playerState[0] = mapPoints[spawn << 1];
            playerState[1] = mapPoints[(spawn << 1) + 1];
        }

        currentSpawn = spawn;

        // Brings each actor's bit 0 back in line with its flag. Without the value 4, bit 0 follows
        // the flag; with it, bit 0 is the flag's inverse. Only actors with the value 2 change
        // tileMap.
        for(i = 0; i < actorCount; ++i) {
            int actorBase = i * 20;
            int actorFlags = actors[actorBase + 13];
            boolean shouldClear = false;
            boolean shouldFill = false;
            if ((actorFlags & 4) != 0) {
                if (getFlag(actors[actorBase + 14]) != 0) {
                    if ((actorFlags & 1) != 0) {
                        shouldClear = true;
                    }
                } else if ((actorFlags & 1) == 0) {
                    shouldFill = true;
                }
            } else if (getFlag(actors[actorBase + 14]) != 0) {
                if ((actorFlags & 1) == 0) {
                    shouldFill = true;
                }
            } else if ((actorFlags & 1) != 0) {
                shouldClear = true;
            }

            if (shouldClear) {
                actors[actorBase + 13] &= -2;
                if ((actorFlags & 2) != 0) {
                    clearTileBlock(actorBase);
                }
            } else if (shouldFill) {
                actors[actorBase + 13] |= 1;
                if ((actorFlags & 2) != 0) {
                    fillTileBlock(actorBase);
                }
            }
        }

        for(i = 0; i < platformCount; ++i) {
            updatePlatform(i, 0);
        }

        pathCount = 0;
        segmentCount = 0;

        // Build a randomly winding path upward from each start point.
        for(i = 54; i < 70; i += 2) {
            // mapPoints pairs from index 54 to 69 hold up to eight start points, and x ≤ 0 skips a
            // pair; pathCount < 8 limits the number of paths.
            if (mapPoints[i] > 0) {
                currentPath = pathCount;
                if (pathCount < 8) {
                    int startX = mapPoints[i];
                    int startY = mapPoints[i + 1];
                    // pathRecords for a path holds: [0,1] start, [2] first segment, [3] segment
                    // count, [4] last y minus 256, [5] and [7] the x bounds, [6] the bottom y.
                    int pathBase = currentPath << 3;
                    int pointIndex = segmentCount << 1;
                    pathRecords[pathBase] = startX;
                    pathRecords[pathBase + 1] = startY;
                    pathRecords[pathBase + 2] = segmentCount;
                    pathRecords[pathBase + 3] = 0;

                    int pathX = pathRecords[pathBase];
                    // Positions are in 1/256 tile units, so >> 8 gives the tile. The path starts
                    // 1008 units above the start point, and the scan climbs to the first tile
                    // whose tileTypes entry is 16, or to row 0; the path then ends one row below
                    // that.
                    int pathY = pathRecords[pathBase + 1] - 1008;
                    pathRecords[pathBase + 6] = pathY + 128;
                    pathRecords[pathBase + 5] = pathX - 100;
                    pathRecords[pathBase + 7] = pathX + 100;
                    int tileX = pathX >> 8;
                    int tileY = pathY >> 8;
                    int tile = tileMap[tileY * mapWidth + tileX + 2] & 255;

                    while(tileTypes[tile] != 16 && tileY > 0) {
                        --tileY;
                        tile = tileMap[tileY * mapWidth + tileX + 2] & 255;
                    }

                    int topY = tileY + 1 << 8;
                    // After >> 3, the bits of rand are used as follows: bit 0 picks the side, bits
                    // 8 to 14 give an x step of 0..127, bits 16 to 22 shorten the 364 rise to
                    // 237..364, and bits 24 to 27 give a 0..15 value compared with the drift.
                    int rand = nextRandom() >> 3;

                    // There are at most 127 segments over all paths in this loop; the closing
                    // point below adds one more, so the total can reach 128.
                    while(pathY > topY && segmentCount < 127) {
                        pointSides[segmentCount] = rand & 1;
                        if (pointSides[segmentCount] == 0) {
                            // Each point sits 248 units left or right of the centre line, and the
                            // x bounds widen to keep a 100-unit margin around it.
                            pathPoints[pointIndex] = pathX - 248;
                            if (pathPoints[pointIndex] - 100 < pathRecords[pathBase + 5]) {
                                pathRecords[pathBase + 5] = pathPoints[pointIndex] - 100;
                            }
                        } else {
                            pathPoints[pointIndex] = pathX + 248;
                            if (pathPoints[pointIndex] + 100 > pathRecords[pathBase + 7]) {
                                pathRecords[pathBase + 7] = pathPoints[pointIndex] + 100;
                            }
                        }

                        pathPoints[pointIndex + 1] = pathY;
                        pathRecords[pathBase + 4] = pathY - 256;
                        ++segmentCount;
                        // At pathX = start, the drift term is 512 >> 6 = 8; 128 units to the right
                        // it is 384 >> 6 = 6. A random nibble above the term moves the path left,
                        // so drifting right makes a step left more likely and pulls the path back
                        // toward its start.
                        if ((rand & 251658240) >> 24 > (pathRecords[pathBase] + 512 - pathX & 1023) >> 6) {
                            pathX -= (rand & '\u7f00') >> 8;
                        } else {
                            pathX += (rand & '\u7f00') >> 8;
                        }

                        pathY -= 364 - ((rand & 8323072) >> 16);
                        rand = nextRandom() >> 3;
                        pointIndex += 2;
                    }

                    pointSides[segmentCount] = rand & 1;
                    if (pointSides[segmentCount] == 0) {
                        pathPoints[pointIndex] = pathX - 248;
                    } else {
                        pathPoints[pointIndex] = pathX + 248;
                    }

                    pathPoints[pointIndex + 1] = pathY;
                    ++segmentCount;
                    // Stores how many segments, the closing one included, this path added.
                    pathRecords[pathBase + 3] = segmentCount - pathRecords[pathBase + 2];
                    ++pathCount;
                }
            }
        }

    }

    // Flags below 192 are global; the rest are stored per map.
    private static int getFlag(int index) {
        if (index < 192) {
            // Returns the masked bit, not 0 or 1, so callers test for != 0. For example, flag 13
            // gives globalFlags[1] & 32, and flag 200 on map 2 gives mapFlags[17] & 1. index & 7 matches
            // (index - 192) & 7 because 192 is a multiple of 8.
            return globalFlags[index >> 3] & 1 << (index & 7);
        } else {
            return mapFlags[(currentMap << 3) + (index - 192 >> 3)] & 1 << (index & 7);
        }
    }

    /**
     * Does nothing when the flag already has newValue. Otherwise it writes the bit, updates actors
     * whose slot 14 equals id and platforms whose slot 10 equals id, and, only on a set, starts that
     * flag's script.
     */
    private static void setFlag(int id, boolean newValue) {
        int current = getFlag(id);
        // This is true only when the stored bit differs from newValue.
        if ((!newValue || current == 0) && (newValue || current != 0)) {
            if (id >= 192) {
                int bit = id - 192;
                if (newValue) {
                    mapFlags[(currentMap << 3) + (bit >> 3)] = (byte)(mapFlags[(currentMap << 3) + (bit >> 3)] | 1 << (bit & 7));
                } else {
                    mapFlags[(currentMap << 3) + (bit >> 3)] = (byte)(mapFlags[(currentMap << 3) + (bit >> 3)] & ~(1 << (bit & 7)));
                }
            } else if (newValue) {
                globalFlags[id >> 3] = (byte)(globalFlags[id >> 3] | 1 << (id & 7));
            } else {
                globalFlags[id >> 3] = (byte)(globalFlags[id >> 3] & ~(1 << (id & 7)));
            }

            int offset = 0;

            int i;
            for(i = 0; i < actorCount; ++i) {
                if (actors[offset + 14] == id) {
                    int actorFlags = actors[offset + 13];
                    // state combines bit 0 with the inverting value 4. Setting the flag clears
                    // state 5 and fills state 0; clearing it fills state 4 and clears state 1.
                    // States that already match are left alone.
                    int state = actorFlags & 5;
                    boolean shouldClear = false;
                    boolean shouldFill = false;
                    if (newValue) {
                        if (state == 5) {
                            shouldClear = true;
                        } else if (state == 0) {
                            shouldFill = true;
                        }
                    } else if (state == 4) {
                        shouldFill = true;
                    } else if (state == 1) {
                        shouldClear = true;
                    }

                    if (shouldClear) {
                        actors[offset + 13] &= -2;
                        if ((actorFlags & 2) != 0) {
                            clearTileBlock(offset);
                        }

                        // Clearing an actor that has the value 64 also hands over the item id in
                        // its slot 18 through addItem and showIcon.
                        if ((actorFlags & 64) != 0) {
                            addItem(actors[offset + 18]);
                            showIcon(actors[offset + 18]);
                        }
                    } else if (shouldFill) {
                        actors[offset + 13] |= 1;
                        if ((actorFlags & 2) != 0) {
                            fillTileBlock(offset);
                        }
                    }
                }

                offset += 20;
            }

            // Starting at 10 and stepping by 12 reads slot 10 of each 12-int record in
            // platforms.
            offset = 10;

            for(i = 0; i < platformCount; ++i) {
                if (platforms[offset] == id) {
                    updatePlatform(i, 0);
                }

                offset += 12;
            }

            if (newValue) {
                pushScript(id);
            }

        }
    }

    /**
     * Returns the base offset (i * 20) of the first actor whose slot 17 equals value, not its
     * position in the list, or -1 when none matches.
     */
    private static int findActor(int value) {
        for(int i = 0; i < actorCount; ++i) {
            int base = i * 20;
            if (actors[base + 17] == value) {
                return base;
            }
        }

        return -1;
    }

    /**
     * Empties the rectangle of width slot 2 and height slot 3 in tileMap, then fixes the edge
     * tiles beside its top row. With the value 128 in slot 13, slots 0 and 1 are the bottom
     * centre. For example, x = 0x1400 and width 4 give bx = (0x1400 - 512) >> 8 = 18, and tile row
     * 10 with height 3 gives by = 7. Otherwise slots 0 and 1 give the top-left tile.
     */
    private static void clearTileBlock(int base) {
        int bx;
        int by;
        if ((actors[base + 13] & 128) != 0) {
            bx = actors[base] - (actors[base + 2] << 8 >> 1) >> 8;
            by = (actors[base + 1] >> 8) - actors[base + 3];
        } else {
            bx = actors[base] >> 8;
            by = actors[base + 1] >> 8;
        }

        int bw = actors[base + 2];
        int bh = actors[base + 3];

        int x;
        int y;
        for(x = bx; x < bx + bw; ++x) {
            for(y = by; y < by + bh; ++y) {
                // Cells are stored row-major, starting after the first two bytes of tileMap.
                tileMap[y * mapWidth + x + 2] = 0;
            }
        }

        // Here x and y are reused to hold neighbour tile values. A left neighbour of 190 is
        // removed, and 186 or 191 turns the block's first top tile into -69, which is 187 when
        // read unsigned.
        x = tileMap[by * mapWidth + (bx - 1) + 2] & 255;
        if (x == 190) {
            tileMap[by * mapWidth + (bx - 1) + 2] = 0;
        } else if (x == 186 || x == 191) {
            tileMap[by * mapWidth + bx + 2] = -69;
        }

        y = tileMap[by * mapWidth + (bx + bw) + 2] & 255;
        if (y == 187) {
            tileMap[by * mapWidth + (bx + bw) + 2] = 0;
        } else if (y == 189 || y == 192) {
            tileMap[by * mapWidth + (bx + bw - 1) + 2] = -66;
        }

    }

    /**
     * Fills the actor's rectangle with tile 7. If the block isn't on row 0, it adds edge tiles on
     * a side only when solidTiles marks the tile above, the tile diagonally above and the tile
     * beside that side all as non-solid.
     */
    private static void fillTileBlock(int base) {
        int bx;
        int by;
        if ((actors[base + 13] & 128) != 0) {
            bx = actors[base] - (actors[base + 2] << 8 >> 1) >> 8;
            by = (actors[base + 1] >> 8) - actors[base + 3];
        } else {
            bx = actors[base] >> 8;
            by = actors[base + 1] >> 8;
        }

        int bw = actors[base + 2];
        int bh = actors[base + 3];

        int x;
        int y;
        for(x = bx; x < bx + bw; ++x) {
            for(y = by; y < by + bh; ++y) {
                tileMap[y * mapWidth + x + 2] = 7;
            }
        }

        if (by > 0) {
            x = tileMap[(by - 1) * mapWidth + bx + 2] & 255;
            y = tileMap[(by - 1) * mapWidth + (bx - 1) + 2] & 255;
            int sideTile = tileMap[by * mapWidth + (bx - 1) + 2] & 255;
            if (solidTiles[x] == 0 && solidTiles[y] == 0 && solidTiles[sideTile] == 0) {
                // Read unsigned, these bytes are 190, 192 and 188.
                tileMap[by * mapWidth + (bx - 1) + 2] = -66;
                tileMap[by * mapWidth + bx + 2] = -64;
                if (bw > 1) {
                    tileMap[by * mapWidth + (bx + 1) + 2] = -68;
                }
            }

            x = tileMap[(by - 1) * mapWidth + (bx + bw - 1) + 2] & 255;
            y = tileMap[(by - 1) * mapWidth + (bx + bw) + 2] & 255;
            sideTile = tileMap[by * mapWidth + (bx + bw) + 2] & 255;
            if (solidTiles[x] == 0 && solidTiles[y] == 0 && solidTiles[sideTile] == 0) {
                tileMap[by * mapWidth + (bx + bw) + 2] = -69;
                tileMap[by * mapWidth + (bx + bw - 1) + 2] = -65;
                // Read unsigned, these bytes are 187, 191 and 185. For a two-wide block, the check
                // keeps the 192 that the left-edge pass put at bx.
                if (bw > 2 || (tileMap[by * mapWidth + bx + 2] & 255) != 192) {
                    tileMap[by * mapWidth + (bx + bw - 2) + 2] = -71;
                }
            }
        }

    }

    /**
     * Scans entryData two bytes at a time and returns the byte offset of the recordIndex-th
     * pair (counting from zero) whose first byte is 0. With such pairs at 0, 6 and 10, index 1
     * returns 6. A negative index, or running out of pairs, returns -1.
     */
    public static int findEntry(int recordIndex) {
        int offset = -1;
        int count = -1;

        for(int pos = 0; pos < entryData.length; pos += 2) {
            if (entryData[pos] == 0) {
                ++count;
                if (count == recordIndex) {
                    offset = pos;
                    break;
                }
            }
        }

        return offset;
    }

    // Saves the running script state on a small stack and starts the script for the given flag.
    private static void pushScript(int flagId) {
        // scriptRegisters[0] holds the running flag plus one, with 0 meaning nothing is running. A
        // flag that is already running or already saved is ignored. When 8 states are saved, the
        // running one is overwritten without being saved.
        if (scriptRegisters[0] > 0) {
            if (scriptRegisters[0] == flagId + 1) {
                return;
            }

            for(int i = 0; i < stackDepth; ++i) {
                if (scriptStack[i * 6] == flagId + 1) {
                    return;
                }
            }

            if (stackDepth < 8) {
                for(int i = 0; i < 6; ++i) {
                    scriptStack[stackDepth * 6 + i] = scriptRegisters[i];
                }

                ++stackDepth;
            }
        }

        scriptRegisters[0] = flagId + 1;
        scriptRegisters[1] = 0;
        scriptRegisters[4] = 0;

        int pos;
        // Scans levelScript byte pairs for the first op in 160..191 whose second byte is at least
        // flagId, so flags above 255 never match. If no pair matches, slot 1 stays 0 and slot 2
        // keeps its old value. Op 175 ends the state at once and brings back the last saved one,
        // if any.
        for(pos = 0; pos < levelScript.length; pos += 2) {
            int op = levelScript[pos] & 255;
            if ((op & 224) == 160 && flagId <= (levelScript[pos + 1] & 255)) {
                scriptRegisters[2] = flagId;
                scriptRegisters[1] = pos;
                if (op == 175) {
                    scriptRegisters[0] = 0;
                    if (stackDepth > 0) {
                        popScript();
                    }
                }
                break;
            }
        }

    }

    /**
     * Brings back the most recently saved 6-int state. It needs stackDepth > 0, which
     * pushScript checks before calling it.
     */
    private static void popScript() {
        --stackDepth;

        for(int i = 0; i < 6; ++i) {
            scriptRegisters[i] = scriptStack[stackDepth * 6 + i];
        }

    }

    /*
     * Holds game state in static fields that the script interpreter below reads and writes, together
     * with GameScreen. runScript runs the byte script in levelScript, using scriptRegisters as its registers:
     * [0] is nonzero while a script runs, [1] is the byte offset of the current instruction, [2] is an
     * index operand, [3] is a scratch accumulator and [4] is a wait counter. Each call runs two-byte
     * instructions until one sets jump. Instructions that yield without moving [1] run again on the
     * next call, which is how the multi-frame instructions repeat.
     */
	private static byte[] resourceData;
	public static int selectedIndex = -1;
	public static int selection = -1;
	private static byte[] workBuffer;
	private static int entryTextId;
	private static int entryTextIndex;

	// Runs levelScript instructions (two bytes each: opcode, operand) until one yields.
	private static void runScript() {
		// Zero or negative register 0 means no script is active, so nothing runs.
		if (scriptRegisters[0] <= 0) return;
		boolean jump = false;
		// A pending wait from opcode 0x16 uses up this whole call: operand 3 gives three idle
		// calls before execution resumes.
		if (scriptRegisters[4] > 0) {
			scriptRegisters[4]--;
			jump = true;
		}
		while (!jump) {
			// Masking with 0xFF keeps opcodes such as 0xFF positive so they match their cases.
			int opcode = levelScript[scriptRegisters[1]] & 0xFF;
			int operand = levelScript[scriptRegisters[1] + 1] & 0xFF;

			switch (opcode) {

				case 0x01:
					inputLocked = true;
					break;

				case 0x02:
				case 0x27: {
					int actorBase = findActor(operand);
					if (actorBase >= 0) {
						snapCamera = (opcode == 2);
						// Bit 0x80 of field 13 picks follow mode 3 over mode 1.
						if ((actors[actorBase + 13] & 0x80) != 0) {
							setCameraTarget(actors, actorBase, 3);
						} else {
							setCameraTarget(actors, actorBase, 1);
						}
					}
					break;
				}

				case 0x03:
					// A script shake has no timer: drop any left from shakeScreen.
					shakeAmount = operand;
					shakeTimer = 0;
					if (operand != 0) vibrate(500);
					break;

				case 0x04: {
					int actorBase = findActor(operand);
					// Lowers field 19 by 30 while it stays above the floor -(field3 << 8). It
					// yields without advancing, so it repeats each call. With field 3 = 2 the
					// floor is -512, so -480 becomes -510 and then stops.
					if (actorBase >= 0 && actors[actorBase + 19] > -(actors[actorBase + 3] << 8) + 30) {
						actors[actorBase + 13] |= 0x200;
						actors[actorBase + 19] -= 30;
						jump = true;
					}
					break;
				}

				case 0x05: // Show message
					GameScreen.changeState(operand);
					displayMode = 1;
					// Yielding skips the shared advance at the loop end, so this case moves past
					// itself first.
					scriptRegisters[1] += 2;
					jump = true;
					break;

				case 0x06:
					setFlag(operand, true);
					break;

				case 0x07:
					snapCamera = true;
					setCameraTarget(playerState, 0, 0);
					break;

				case 0x08: // Stop if flag set
					if (getFlag(operand) != 0) {
						inputLocked = false;
						scriptRegisters[0] = 0;
						jump = true;
					}
					break;

				case 0x09:
					inputLocked = false;
					break;

				case 0x0A:
				case 0x33: {
					int recordId = operand;
					// Operand 0xFF takes the record id from register 2.
					if (operand == 0xFF) {
						recordId = scriptRegisters[2];
					}
					if (currentEntry != recordId) {
						int entryOffset = findEntry(recordId);
						if (entryOffset >= 0) {
							// Check Mode Restrictions
							if ((entryData[entryOffset + 1] & 2) != 0 && mode != 0
									|| (entryData[entryOffset + 1] & 4) != 0 && mode != 4
									|| (entryData[entryOffset + 1] & 1) != 0 && !optionEnabled) {
								// A failed mode or option restriction clears the current record
								// and leaves the switch, so the instruction is skipped.
								currentEntry = -1; pagePos = -1;
								break;
							}
							// Load Base Data
							pagePos = entryOffset + 2;
							entryTextId = entryData[pagePos++];
							entryTextIndex = entryData[pagePos++];
							currentEntry = recordId;
							GameScreen.addEntry(recordId);
							GameScreen.variables[114] = 0;
						}
					} else {
						GameScreen.variables[114] = 1;
					}
					// Shows one pair per call and yields without advancing, so the next call
					// continues at the next pair. Variable 114 is 0 on the first pair and 1 on
					// later ones. When the zero terminator is reached, the record is cleared and
					// the script moves on.
					if (entryData[pagePos] != 0) {
						int action = entryData[pagePos + 1];
						GameScreen.variables[100] = entryTextId;
						GameScreen.variables[101] = entryTextIndex;
						GameScreen.variables[102] = action;
						// The byte at pagePos+2 is the next pair's state, so 1 means more pairs
						// follow.
						GameScreen.variables[105] = (entryData[pagePos + 2] != 0) ? 1 : 0;
						GameScreen.changeState(entryData[pagePos]);
						if (opcode == 0x0A) {
							displayMode = 1;
						} else {
							displayMode = 4;
						}
						pagePos += 2;
						entryTextIndex++;
						jump = true; // Yield
					} else {
						GameScreen.variables[114] = 0;
						currentEntry = -1;
					}
					break;
				}

				case 0x0B:
					scriptRegisters[2] -= operand;
					break;

				case 0x0C:
					scriptRegisters[2] += operand;
					break;

				case 0x0D:
					setFlag(operand, false);
					break;

				case 0x0E: { // Pack the game state into packedState
					// Selects the puzzleSetups pair for this operand.
					int index = operand << 1;
					// The instruction offset is advanced before the registers are copied, so the
					// saved state resumes after this instruction.
					scriptRegisters[1] += 2;
					int k = 0;
					packedState[k++] = level;
					packedState[k++] = currentMap;
					packedState[k++] = currentSpawn;
					packedState[k++] = displayMode;
					// Pack globalFlags (32 bytes -> 8 ints)
					for (int i = 0; i < 0x20; i += 4) {
						packedState[k] = (globalFlags[i] & 0xFF) << 24;
						packedState[k] |= (globalFlags[i+1] & 0xFF) << 16;
						packedState[k] |= (globalFlags[i+2] & 0xFF) << 8;
						packedState[k] |= (globalFlags[i+3] & 0xFF);
						k++;
					}
					// Pack mapFlags (64 bytes -> 16 ints)
					for (int i = 0; i < 0x40; i += 4) {
						packedState[k] = (mapFlags[i] & 0xFF) << 24;
						packedState[k] |= (mapFlags[i+1] & 0xFF) << 16;
						packedState[k] |= (mapFlags[i+2] & 0xFF) << 8;
						packedState[k] |= (mapFlags[i+3] & 0xFF);
						k++;
					}
					for (int i = 0; i < 20; i++) packedState[k++] = playerState[i];
					for (int i = 0; i < 32; i++) packedState[k++] = itemCounts[i];
					for (int i = 0; i < 6; i++) packedState[k++] = scriptRegisters[i];
					packedState[k++] = GameScreen.secondaryCount;
					for (int i = 0; i < 8; i++) packedState[k++] = GameScreen.secondaryIds[i];
					packedState[k++] = GameScreen.entryCount;
					for (int i = 0; i < 20; i++) packedState[k++] = GameScreen.entryIds[i];
					for (int i = 0; i < 8; i++) packedState[k++] = countdowns[i];
					packedState[k] = shownCountdown;
					startMode = 2;
					returnMode = mode;
					mode = 1;
					selectPuzzle(puzzleSetups[index], true);
					setDifficulty(puzzleSetups[index + 1]);
					setMode(6);
					jump = true;
					break;
				}

				case 0x0F:
					if (!isComplete()) {
						// Register 2 is saved and put back around pushScript, so its value
						// survives the call.
						int saveIdx = scriptRegisters[2];
						scriptRegisters[0] = 0;
						pushScript(operand);
						scriptRegisters[2] = saveIdx;
					}
					break;

				case 0x10:
					// Stores the flag for a later 0x11 to test.
					scriptRegisters[3] = getFlag(operand);
					break;

				case 0x11:
					if (scriptRegisters[3] != 0) {
						scriptRegisters[0] = 0;
						int saveIdx = scriptRegisters[2];
						pushScript(operand);
						scriptRegisters[2] = saveIdx;
					}
					break;

				case 0x12: // Act on all sprites whose tag byte (high byte of field 19) matches
					for (int i = 0; i < spriteCount; i++) {
						int idx = i * 25;
						// Matches the second byte of field 19: operand 5 selects values 0x05xx.
						if ((sprites[idx + 19] & 0xFF00) == (operand << 8)) {
							applySpriteAction(idx, 4);
						}
					}
					break;

				case 0x13:
					setCameraTarget(mapPoints, operand << 1, 2);
					break;

				case 0x14:
					setCameraTarget(playerState, 0, 0);
					break;

				case 0x15:
					setCameraTarget(mapPoints, operand << 1, 4);
					break;

				case 0x16: // Wait a number of ticks
					// The offset is advanced first, so after the wait the next instruction runs.
					scriptRegisters[4] = operand;
					scriptRegisters[1] += 2;
					jump = true;
					break;

				case 0x17:
					// The shifts equal operand * 1024 for any byte operand, so operand 3 spawns
					// 3072 units past camera[12]. The action then goes to the last record, at
					// (spriteCount - 1) * 25.
					spawnSprite(504, camera[12] + (operand << 6 << 12 >> 8), camera[10], 0);
					applySpriteAction((spriteCount - 1) * 25, 1);
					break;

				case 0x18: {
					int actorBase = findActor(operand);
					if (actorBase >= 0) {
						actors[actorBase + 13] |= 0x100;
					}
					break;
				}

				case 0x19: {
					// Every call adds 32 to field 1 of each entity whose field 15 matches. The
					// first match runs a countdown in register 3, loaded from its field 3 while
					// flag 110 is clear. With field 3 = 96, calls one and two yield at 64 and 32,
					// and call three reaches 0, clears the flag and moves on.
					int matched = 0;
					for (int i = 0; i < spriteCount; i++) {
						int idx = i * 25;
						if (sprites[idx + 15] == operand) {
							sprites[idx + 1] += 32;
							if (matched == 0) {
								if (getFlag(110) == 0) {
									setFlag(110, true);
									scriptRegisters[3] = sprites[idx + 3];
								}
								scriptRegisters[3] -= 32;
								if (scriptRegisters[3] <= 0) {
									setFlag(110, false);
								} else {
									jump = true; // Yield. Come back next frame.
								}
								matched = 1;
							}
						}
					}
					break;
				}

				case 0x1A:
					for (int i = 0; i < spriteCount; i++) {
						int idx = i * 25;
						if (sprites[idx + 15] == operand) {
							applySpriteAction(idx, 4);
						}
					}
					break;

				case 0x1B: { // Load map
					// mapLinks holds (map, spawn) pairs indexed by operand * 2.
					int index = operand << 1;
					int spawn = mapLinks[index + 1];
					loadMap(mapLinks[index]);
					loadLevel(spawn);
					saveState(spawn);
					saveNoticeTimer = 40;
					applyAction(0);
					break;
				}

				case 0x1C:
					// Sets register 3, which 0x1D uses as the entity id and 0x2B extends.
					scriptRegisters[3] = operand;
					break;

				case 0x1D: {
					int actorBase = findActor(scriptRegisters[3]);
					if (actorBase >= 0) {
						// Animation frames for this instruction start at 262.
						startAnim(actors, actorBase, operand + 262);
					}
					break;
				}

				case 0x1E:
					if (mode == 4 && !hasAllTen()) {
						GameScreen.variables[100] = 14;
						GameScreen.variables[101] = 10;
						GameScreen.variables[102] = 10;
						GameScreen.changeState(8);
						displayMode = 1;
						applyAction(9);
					} else {
						applyAction(29);
					}
					break;

				case 0x1F:
					// Operand 0 means the full map height; 0x20 does the same with the width.
					if (operand == 0) {
						setCameraLimits(0, mapHeight);
					} else {
						setCameraLimits(0, operand);
					}
					break;

				case 0x20:
					if (operand == 0) {
						setCameraLimits(mapWidth, 0);
					} else {
						setCameraLimits(operand, 0);
					}
					break;

				case 0x21: {
					int saveIdx = scriptRegisters[2];
					scriptRegisters[0] = 0;
					pushScript(operand);
					scriptRegisters[2] = saveIdx;
					break;
				}

				case 0x22: // Stop and show message
					inputLocked = false;
					scriptRegisters[0] = 0;
					GameScreen.changeState(operand);
					displayMode = 1;
					scriptRegisters[1] += 2;
					jump = true;
					break;

				case 0x23: {
					// Unlike 0x21, this advances first and leaves register 0 untouched.
					scriptRegisters[1] += 2;
					int saveIdx = scriptRegisters[2];
					pushScript(operand);
					scriptRegisters[2] = saveIdx;
					break;
				}

				case 0x24:
					addItem(operand);
					break;

				case 0x25:
					removeItem(operand);
					break;

				case 0x26:
					playSound(operand);
					break;

				case 0x28:
					GameScreen.addSecondaryEntry(operand);
					break;

				case 0x29:
					break;

				case 0x2A:
					saveState(operand);
					break;

				case 0x2B:
					// Builds multi-byte values: 0x1C 0x12 then 0x2B 0x34 leaves 0x1234 (4660) for
					// 0x2E.
					scriptRegisters[3] <<= 8;
					scriptRegisters[3] += operand;
					break;

				case 0x2C:
					scriptRegisters[3] = operand * 1000;
					break;

				case 0x2D:
					scriptRegisters[3] = operand * 100;
					break;

				case 0x2E:
					// Operand indexes the eight-entry countdowns, so it must be below 8.
					countdowns[operand] = scriptRegisters[3];
					break;

				case 0x2F:
					for (int i = 0; i < spriteCount; i++) {
						int idx = i * 25;
						// Only the first entity with field 15 equal to 3 is damaged.
						if (sprites[idx + 15] == 3) {
							damageSprite(idx, 2000);
							break; // Only need to find one
						}
					}
					break;

				case 0x30: {
					int actorBase = findActor(operand);
					if (actorBase >= 0 && (actors[actorBase + 13] & 1) != 0) {
						actors[actorBase + 13] &= ~0x800;
						actors[actorBase + 13] |= 0x400;
					}
					break;
				}

				case 0x31: {
					int actorBase = findActor(operand);
					if (actorBase >= 0 && (actors[actorBase + 13] & 1) == 0) {
						// Resets field 19 to the floor that opcode 0x04 lowers it toward.
						actors[actorBase + 19] = -(actors[actorBase + 3] << 8);
						actors[actorBase + 13] |= 0x800;
						setFlag(actors[actorBase + 14], false);
					}
					break;
				}

				case 0x32:
					// The script continues only in the map named by the operand.
					if (currentMap != operand) {
						inputLocked = false;
						scriptRegisters[0] = 0;
						jump = true;
					}
					break;

				case 0xFF: // END (Terminate Script)
					inputLocked = false;
					scriptRegisters[0] = 0;
					jump = true;
					break;

				default:
					// Opcodes 0xA0-0xBF are skipped; any other unknown opcode ends the script
					if ((levelScript[scriptRegisters[1]] & 0xE0) != 0xA0) {
						inputLocked = false;
						scriptRegisters[0] = 0;
						jump = true;
					}
					break;
			}
			// Yielding cases either advance the offset themselves or deliberately repeat, as 0x04,
			// 0x0A, 0x19 and 0x33 do.
			if (!jump) {
				scriptRegisters[1] += 2;
			} else if (scriptRegisters[0] == 0 && stackDepth > 0) {
				popScript();
			}
		}
	}

    /*
     * Turns packed level maps into a tile grid plus object tables, keeps movable platforms drawn
     * into the shared tile map, and copies game progress to and from a byte buffer. decodeMap fills
     * the static mapPoints, mapLinks, actors and platforms tables that the other methods then
     * read. updatePlatform and canMove work on those platform records against tileMap, using
     * platformBackup to save and put back the tiles each platform covers. saveState and loadState walk
     * the same 196-byte layout of saveBuffer in the same order, so a change to one must be made to the
     * other.
     */
    private static boolean pendingRefresh;
    private static int[] workValues;
    private static int counter;
    private static int subCounter;
    private static int phase;
    private static int delay;
    private static int spawnState;
    private static int[] slotValues = new int[6];
    public static int saveMode;
    private static String message = "";
    public static boolean loaded;
    /**
     * 30 bytes per platform, read as rows of 6 bytes, so a platform's saved box of (width + 2) by
     * (height + 1) tiles fits only when width is at most 4 and height at most 4.
     */
    private static byte[] platformBackup;
    private static byte[] tileRemap;

    // Builds a map grid (width, height, tiles) and places the objects listed in the map's object stream.
    private static byte[] decodeMap(int mapIndex) {
        int spawnTag = 0;
        int specialCount = 0;
        // Masked to 0..255 because the sizes are stored as signed bytes.
        int width = mapWidths[mapIndex] & 0xff;
        int height = mapHeights[mapIndex] & 0xff;
        byte[] grid;
        (grid = new byte[2 + width * height])[0] = (byte) width;
        grid[1] = (byte) height;
        for (int index = 0; index < 100; index++) {
            mapPoints[index] = 0;
        }
        int size = 2 + width * height;
        for (int index = 2; index < size; index++) {
            grid[index] = tileRemap[mapTiles[mapIndex][index] & 0xff];
        }
        int pos = 0;
        int tableOffset;
        // The same offset ends the command stream and starts the table, so both share one value.
        int commandEnd = tableOffset = (mapObjects[mapIndex][0] & 0xff) << 8 | mapObjects[mapIndex][1] & 0xff;
        pos += 2;
        actorCount = 0;
        platformCount = 0;
        spriteCount = 0;
        spawnSerial = 0;
        for (int link = 0; link < 14; link++) {
            int linkIndex = link << 1;
            mapLinks[linkIndex] = mapObjects[mapIndex][tableOffset] & 0xff;
            mapLinks[linkIndex + 1] = mapObjects[mapIndex][tableOffset + 1] & 0xff;
            // After these 28 bytes tableOffset points at the object templates used by the 128
            // commands below.
            tableOffset += 2;
        }
        int cell = 0;
        while (pos < commandEnd) {
            int delta;
            // Cell advance: 7 bits, or 14 bits when the high bit is set
            if (((delta = mapObjects[mapIndex][pos++] & 0xff) & 0x80) != 0) {
                delta = delta & 0x7f | (mapObjects[mapIndex][pos++] & 0xff) << 7;
            }
            // Cells are delta-coded from the previous object. Example: bytes 0x85, 0x02 give delta
            // 5 | 2 << 7 = 261; with width 20 that is row 13, column 1.
            int row = (cell += delta) / width;
            int column = cell % width;
            int code = mapObjects[mapIndex][pos++] & 0xff;
            int commandCount = 1;
            int hasTile = 1;
            // A code with high nibble 0xF is a prefix: bit 3 set means no tile follows, and the
            // low three bits plus one give the command count. 0xF2 reads a tile and then 2
            // commands; 0xFA reads no tile and 3 commands.
            if ((code & 0xf0) == 240) {
                hasTile = (code & 8) == 0 ? 1 : 0;
                commandCount = (code & 7) + 1;
                if (hasTile != 0) {
                    code = mapObjects[mapIndex][pos++] & 0xff;
                }
            }
            if (hasTile != 0) {
                // Tile codes are stored 16 lower than their index in tileTypes.
                code += 16;
                // These codes and type-7 tiles are handled below but never written into the grid,
                // so the remapped base tile stays.
                if (code != 208 && code != 187 && code != 185 && code != 188 && code != 190 && tileTypes[code] != 7) {
                    grid[cell + 2] = (byte) code;
                }
                // A tile uses up one of the counted commands; a plain code with no prefix
                // therefore carries no commands.
                commandCount--;
                if (code != 200 && code != 201 && code != 203) {
                    if (tileTypes[code] == 10) {
                        // Shift binds looser than addition, so the slot is (code - 15) * 2; code
                        // 40 fills slots 50 and 51. Only the first such tile in the map sets the
                        // slot.
                        int slot = code - 38 + 23 << 1;
                        if (mapPoints[slot] == 0) {
                            // Adding 128 puts x at the middle of the tile.
                            mapPoints[slot] = (column << 8) + 128;
                            mapPoints[slot + 1] = row << 8;
                        }
                    } else if (code != 186 && code != 191) {
                        if (code == 189 || code == 192) {
                            // The left neighbour is only replaced when it holds a low code (below
                            // 16); the right neighbour is always replaced.
                            if ((grid[cell + 2 - 1] & 0xff) < 16) {
                                grid[cell + 2 - 1] = -66;
                            }
                            grid[cell + 2 + 1] = -68;
                            // For 189 a marker goes into the first empty cell below: row + 1 if it
                            // is 0, or row + 2 when row + 1 holds 7. The row < height - 2 test
                            // keeps row + 2 inside the grid.
                            if (code == 189 && row < height - 2) {
                                if (grid[2 + (row + 1) * width + column] == 0) {
                                    grid[2 + (row + 1) * width + column] = -60;
                                } else if (grid[2 + (row + 2) * width + column] == 0 && grid[2 + (row + 1) * width + column] == 7) {
                                    grid[2 + (row + 2) * width + column] = -60;
                                }
                            }
                        }
                    } else {
                        if ((grid[cell + 2 - 1] & 0xff) < 16) {
                            grid[cell + 2 - 1] = -71;
                        }
                        grid[cell + 2 + 1] = -69;
                        if (code == 186 && row < height - 2) {
                            if (grid[2 + (row + 1) * width + column] == 0) {
                                grid[2 + (row + 1) * width + column] = -61;
                            } else if (grid[2 + (row + 2) * width + column] == 0 && grid[2 + (row + 1) * width + column] == 7) {
                                grid[2 + (row + 2) * width + column] = -61;
                            }
                        }
                    }
                } else if (mapPoints[54] == 0) {
                    mapPoints[54] = (column + 1 << 8) + 128;
                    mapPoints[55] = row << 8;
                }
            }
            for (int cmd = 0; cmd < commandCount; cmd++) {
                int command;
                // The top two bits pick the command kind and the low six bits are its argument;
                // kind 192 is read and ignored.
                int arg = (command = mapObjects[mapIndex][pos++] & 0xff) & 0x3f;
                switch (command & 0xc0) {
                    case 0:
                        {
                            int slot = arg << 1;
                            mapPoints[slot] = (column << 8) + 128;
                            mapPoints[slot + 1] = row << 8;
                            break;
                        }
                    case 64:
                        // Arguments 14 to 18 do not spawn anything; they store a tag of 1 to
                        // 5, shifted left 8, for the next spawned sprite. Every other argument uses it
                        // once and resets it to 0.
                        if (arg >= 14 && arg < 19) {
                            spawnTag = arg - 14 + 1 << 8;
                            break;
                        }
                        if (arg != 25 && arg != 26) {
                            spawnSprite(arg, (column << 8) + 128, row << 8, spawnTag);
                        } else {
                            // Sprite kinds 25 and 26 are placed on the left edge of the next tile
                            // rather than the centre of this one.
                            spawnSprite(arg, column + 1 << 8, row << 8, spawnTag);
                        }
                        spawnTag = 0;
                        break;
                    case 128:
                        {
                            // The +1 skips one byte at the table start, so byte 7 of the entry is
                            // the template's flag byte. Flags with bits 0x30 clear make an enemy;
                            // otherwise a platform is built.
                            int entry = tableOffset + (arg << 3) + 1;
                            if ((mapObjects[mapIndex][entry + 7] & 0x30) == 0) {
                                // base is taken before the limit test; when 24 actors already
                                // exist the object is skipped.
                                int base = actorCount * 20;
                                if (actorCount < 24) {
                                    actorCount++;
                                    for (int field = 0; field < 20; field++) {
                                        actors[base + field] = 0;
                                    }
                                    actors[base] = column << 8;
                                    actors[base + 1] = row << 8;
                                    actors[base + 17] = arg;
                                    actors[base + 13] = mapObjects[mapIndex][entry + 7] & 0xff;
                                    if ((actors[base + 13] & 0x40) != 0) {
                                        actors[base + 18] = mapObjects[mapIndex][entry + 6] & 0xff;
                                        // Templates flagged 0x40 get fixed fields, take field 16
                                        // from byte 5 of the itemTable row in field 18, and
                                        // stamp three grid cells from column - 1 to column + 1
                                        // with a code that rises with each such enemy.
                                        actors[base + 13] = 204;
                                        actors[base + 14] = specialCount + 192;
                                        actors[base + 15] = 7;
                                        actors[base + 16] = itemTable[actors[base + 18] * 6 + 5];
                                        actors[base + 4] = actors[base + 16];
                                        int target = cell + 2 - 1;
                                        for (int step = 0; step < 3; step++) {
                                            grid[target] = (byte) (specialCount + 95);
                                            target++;
                                        }
                                        specialCount++;
                                    } else {
                                        actors[base + 14] = mapObjects[mapIndex][entry + 5] & 0xff;
                                        actors[base + 15] = mapObjects[mapIndex][entry + 2] & 0xff;
                                        actors[base + 16] = mapObjects[mapIndex][entry + 3] & 0xff;
                                        actors[base + 4] = actors[base + 16];
                                    }
                                    int animation;
                                    if ((animation = mapObjects[mapIndex][entry + 4] & 0xff) > 0) {
                                        // Non-zero animation numbers are moved up by 261 before
                                        // being started; 0 means no animation and clears field 6.
                                        animation += 261;
                                        startAnim(actors, base, animation);
                                    } else {
                                        actors[base + 6] = 0;
                                    }
                                    actors[base + 2] = mapObjects[mapIndex][entry] & 0xff;
                                    actors[base + 3] = mapObjects[mapIndex][entry + 1] & 0xff;
                                    // An odd width under flag 0x80 shifts x by half a tile so the
                                    // object is centred on a tile boundary.
                                    if ((actors[base + 13] & 0x80) != 0 && (actors[base + 2] & 1) == 1) {
                                        actors[base] += 128;
                                    }
                                    // A kind of 8 or more gives its slot back: the record stays in
                                    // memory but the next enemy overwrites it.
                                    if (actors[base + 15] >= 8) {
                                        actorCount--;
                                    }
                                    // Some enemy types come as a pair; the copy uses the next variant
                                    if (actors[base + 15] == 1 && actors[base + 16] < 3 && actorCount < 24) {
                                        actorCount++;
                                        for (int field = 0; field < 20; field++) {
                                            actors[base + 20 + field] = actors[base + field];
                                        }
                                        base += 20;
                                        // The copy gets variant + 3 (for example 2 becomes 5) and
                                        // loses flag bit 4; the limit of 24 is checked again for
                                        // it.
                                        actors[base + 16] += 3;
                                        actors[base + 4] = actors[base + 16];
                                        actors[base + 13] &= ~4;
                                    }
                                }
                                break;
                            }
                            // At most 4 platforms; extra ones are dropped.
                            int base = platformCount * 12;
                            if (platformCount < 4) {
                                platformCount++;
                                platforms[base] = column << 8;
                                platforms[base + 1] = row << 8;
                                if ((mapObjects[mapIndex][entry + 7] & 0x20) != 0) {
                                    // Field 4 records flag bit 0x20 and decides which edge tiles
                                    // updatePlatform draws where a platform meets solid ground.
                                    platforms[base + 4] = 1;
                                } else {
                                    platforms[base + 4] = 0;
                                }
                                platforms[base + 5] = mapObjects[mapIndex][entry + 2] & 0xff;
                                platforms[base + 6] = mapObjects[mapIndex][entry + 3] & 0xff;
                                platforms[base + 2] = mapObjects[mapIndex][entry] & 0xff;
                                platforms[base + 3] = mapObjects[mapIndex][entry + 1] & 0xff;
                                if ((platforms[base + 2] & 1) == 1) {
                                    platforms[base] += 128;
                                }
                                // Field 9 starts equal to x, so updatePlatform's first restore uses
                                // the position it was placed at.
                                platforms[base + 9] = platforms[base];
                                platforms[base + 10] = mapObjects[mapIndex][entry + 5] & 0xff;
                                platforms[base + 11] = mapObjects[mapIndex][entry + 7] & 0xff;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        return grid;
    }

    /**
     * shift is in whole tiles and moves the saved drawn position (field 9) by that much; field 0
     * is the position the platform is drawn at next. A platform is drawn when getFlag of field 10
     * differs from flag bit 4: clear bit 4 means the flag shows it, set bit 4 means the flag hides
     * it. Hiding it or shifting it first puts the saved tiles back, and the box is then captured
     * and drawn again while it is shown.
     */
    private static void updatePlatform(int platform, int shift) {
        int base = platform * 12;
        int backupBase = platform * 30;
        int platformWidth = platforms[base + 2];
        boolean[] wasPressed = new boolean[8];
        boolean[] isPressed = new boolean[8];
        int restore = 0;
        int bottomRow = platforms[base + 1] >> 8;
        int topRow = bottomRow - platforms[base + 3];
        if (getFlag(platforms[base + 10]) != 0) {
            if ((platforms[base + 11] & 4) != 0) {
                if ((platforms[base + 11] & 1) != 0) {
                    platforms[base + 11] &= ~1;
                    restore = 1;
                }
            } else if ((platforms[base + 11] & 1) == 0) {
                platforms[base + 11] |= 1;
            }
        } else if ((platforms[base + 11] & 4) != 0) {
            if ((platforms[base + 11] & 1) == 0) {
                platforms[base + 11] |= 1;
            }
        } else if ((platforms[base + 11] & 1) != 0) {
            platforms[base + 11] &= ~1;
            restore = 1;
        }
        // Put back the tiles saved under the platform's previous position
        if (shift != 0 || restore != 0) {
            int oldLeft = (platforms[base + 9] >> 8) - (platformWidth >> 1) - 1;
            for (int dy = 0; dy < platforms[base + 3] + 1; dy++) {
                int row = topRow + dy;
                for (int dx = 0; dx < platforms[base + 2] + 2; dx++) {
                    // The saved box is laid out as dy * 6 + dx, matching the capture loop below.
                    tileMap[row * mapWidth + (oldLeft + dx) + 2] = platformBackup[backupBase + dy * 6 + dx];
                }
            }
            platforms[base + 9] += shift << 8;
        }
        // Switches this platform held are released here and reclaimed below only if the new
        // position still presses them.
        for (int sw = 0; sw < 8; sw++) {
            if (switchHolders[sw] == platform + 1) {
                wasPressed[sw] = true;
                switchHolders[sw] = 0;
            }
        }
        // The box spans width + 2 columns from one tile left of the platform. Example: x tile 10,
        // width 3 gives left = 10 - 1 - 1 = 8, covering columns 8 to 12.
        int left = (platforms[base] >> 8) - (platformWidth >> 1) - 1;
        if ((platforms[base + 11] & 1) != 0) {
            for (int dy = 0; dy < platforms[base + 3] + 1; dy++) {
                int row = topRow + dy;
                for (int dx = 0; dx < platforms[base + 2] + 2; dx++) {
                    int column = left + dx;
                    int tile = tileMap[row * mapWidth + column + 2] & 0xff;
                    platformBackup[backupBase + dy * 6 + dx] = (byte) tile;
                    // Only inner cells of the bottom row press switches; tile codes 209 to 216 map
                    // to switches 0 to 7.
                    if (dy == platforms[base + 3] && dx > 0 && dx < platforms[base + 2] + 1 && tileTypes[tile] == 9) {
                        isPressed[tile - 209] = true;
                    }
                    tileMap[row * mapWidth + column + 2] = 7;
                }
            }
            // When the left edge column was not solid, cap tiles go on the top row and the column
            // is cleared downward until solid ground. Ground on the bottom row gets a tile chosen
            // by platform index and field 4; ground higher up changes the top-left cap instead.
            if (solidTiles[platformBackup[backupBase] & 0xff] == 0) {
                tileMap[topRow * mapWidth + left + 2] = -66;
                tileMap[topRow * mapWidth + (left + 1) + 2] = -64;
                tileMap[topRow * mapWidth + (left + 2) + 2] = -68;
                for (int dy = 1; dy < platforms[base + 3] + 1; dy++) {
                    if (solidTiles[platformBackup[backupBase + dy * 6] & 0xff] == 1) {
                        if (dy == platforms[base + 3]) {
                            if (platforms[base + 4] == 0) {
                                tileMap[(topRow + dy) * mapWidth + left + 2] = (byte) (platform + 217);
                                break;
                            }
                            tileMap[(topRow + dy) * mapWidth + left + 2] = (byte) (platform + 233);
                            break;
                        }
                        tileMap[topRow * mapWidth + left + 2] = -63;
                        break;
                    }
                    tileMap[(topRow + dy) * mapWidth + left + 2] = 0;
                }
            } else {
                // A solid left edge column is put back from the saved box, unchanged.
                for (int dy = 0; dy < platforms[base + 3] + 1; dy++) {
                    tileMap[(topRow + dy) * mapWidth + left + 2] = platformBackup[backupBase + dy * 6];
                }
            }
            int rightEdge = platforms[base + 2] + 1;
            // The right edge follows the same steps with its own tile codes; ground higher up is
            // marked in that row rather than on the top row.
            if (solidTiles[platformBackup[backupBase + rightEdge] & 0xff] == 0) {
                tileMap[topRow * mapWidth + (left + rightEdge) + 2] = -69;
                tileMap[topRow * mapWidth + (left + rightEdge - 1) + 2] = -65;
                tileMap[topRow * mapWidth + (left + rightEdge - 2) + 2] = -71;
                int dy = 1;
                while (true) {
                    if (dy >= platforms[base + 3] + 1) {
                        break;
                    }
                    if (solidTiles[platformBackup[backupBase + dy * 6 + rightEdge] & 0xff] == 1) {
                        if (dy == platforms[base + 3]) {
                            if (platforms[base + 4] == 0) {
                                tileMap[(topRow + dy) * mapWidth + (left + rightEdge) + 2] = (byte) (platform + 225);
                                break;
                            }
                            tileMap[(topRow + dy) * mapWidth + (left + rightEdge) + 2] = (byte) (platform + 237);
                            break;
                        }
                        tileMap[(topRow + dy) * mapWidth + (left + rightEdge) + 2] = -62;
                        break;
                    }
                    tileMap[(topRow + dy) * mapWidth + (left + rightEdge) + 2] = 0;
                    dy++;
                }
            } else {
                for (int dy = 0; dy < platforms[base + 3] + 1; dy++) {
                    tileMap[(topRow + dy) * mapWidth + (left + rightEdge) + 2] = platformBackup[backupBase + dy * 6 + rightEdge];
                }
            }
        }
        for (int sw = 0; sw < 8; sw++) {
            if (wasPressed[sw] && !isPressed[sw]) {
                // A released switch keeps its flag when touchedTile is that same switch, since
                // something else is still on it.
                if (touchedTile - 209 != sw) {
                    setFlag(sw + 50, false);
                }
            } else if (isPressed[sw] && !wasPressed[sw]) {
                setFlag(sw + 50, true);
                switchHolders[sw] = platform + 1;
            }
        }
    }

    /**
     * Tests whether the platform could sit one full width further right (direction 1) or left,
     * measured from its drawn x in field 9. Position and size are set in 8.8 units for clampToWall
     * and followGround, then all four fields are put back. Example: field 9 = 0x0A80, width 2,
     * direction 1 tests x = 0x0C80; extended adds 248, just under one tile, to the width.
     */
    private static boolean canMove(int platform, int direction, int extended) {
        int base = platform * 12;
        int x = platforms[base];
        int y = platforms[base + 1];
        int width = platforms[base + 2];
        int height = platforms[base + 3];
        platforms[base + 2] = width << 8;
        platforms[base + 3] = height << 8;
        if (extended == 1) {
            platforms[base + 2] += 248;
        }
        if (direction == 1) {
            platforms[base] = platforms[base + 9] + platforms[base + 2];
        } else {
            platforms[base] = platforms[base + 9] - platforms[base + 2];
        }
        boolean free;
        // A wall contact or a followGround result of 128 both mean the move is blocked.
        if ((free = !clampToWall(platforms, base)) && followGround(platforms, base) == 128) {
            free = false;
        }
        platforms[base] = x;
        platforms[base + 1] = y;
        platforms[base + 2] = width;
        platforms[base + 3] = height;
        return free;
    }

    private static void setupLeap() {
        leapState[8] = 2000;
        leapState[2] = 2000;
        leapState[3] = 0;
        // Bits 8 to 15 of the random value modulo 3 always give 0, 1 or 2, so field 6 is always
        // set to one of the three single-bit values for the direction.
        int random = nextRandom();
        // leapState[9] + pathStep selects the path point; pathPoints stores x,y pairs, hence the
        // shift by one below.
        leapState[4] = pointSides[leapState[9] + pathStep];
        if (leapState[4] == 0) {
            switch ((random >> 8 & 0xff) % 3) {
                case 0: {
                    leapState[6] = 512;
                    break;
                }
                case 1: {
                    leapState[6] = 4096;
                    break;
                }
                case 2: {
                    leapState[6] = 32768;
                    break;
                }
                default:
                    break;
            }
            // Facing 0 starts 248 (just under one tile in 8.8 units) to the right of the path
            // point; the other direction starts the same distance to the left.
            leapState[0] = pathPoints[leapState[9] + pathStep << 1] + 248;
        } else {
            switch ((random >> 8 & 0xff) % 3) {
                case 0: {
                    leapState[6] = 2048;
                    break;
                }
                case 1: {
                    leapState[6] = 16384;
                    break;
                }
                case 2: {
                    leapState[6] = 131072;
                    break;
                }
                default:
                    break;
            }
            leapState[0] = pathPoints[leapState[9] + pathStep << 1] - 248;
        }
        // y is placed 1008 units, just under four tiles, below the path point.
        leapState[1] = pathPoints[(leapState[9] + pathStep << 1) + 1] + 1008;
        leapState[7] = 0;
        leapState[5] = spawnState;
    }

    private static void addItem(int item) {
        // Flag item + 128 marks that at least one is held; it is set only when the count goes up
        // from 0.
        if (itemCounts[item] == 0) {
            setFlag(item + 128, true);
        }
        switch (item) {
            case 8: {
                // Items 8, 9 and 26 come in bundles of 20, 10 and 10; every other item adds 1.
                itemCounts[item] = itemCounts[item] + 20;
                break;
            }
            case 9: {
                itemCounts[item] = itemCounts[item] + 10;
                break;
            }
            case 26: {
                itemCounts[item] = itemCounts[item] + 10;
                break;
            }
            default: {
                itemCounts[item] = itemCounts[item] + 1;
            }
        }
    }

    private static void removeItem(int item) {
        itemCounts[item] = itemCounts[item] - 1;
        // The count never stays below 0; removing from an empty count leaves 0 and clears the held
        // flag again.
        if (itemCounts[item] <= 0) {
            itemCounts[item] = 0;
            setFlag(item + 128, false);
        }
    }

    // Record layout must match loadState
    private static void saveState(int spawn) {
        // Layout: level, currentMap, spawn, playerState[17] as a 16-bit big-endian value, 32 globalFlags
        // bytes, 64 mapFlags bytes, 32 item counts, 30 bytes of GameScreen entry lists, 8 four-byte
        // countdowns and shownCountdown: 196 bytes in all.
        int offset = 0;
        saveBuffer[offset++] = (byte) level;
        saveBuffer[offset++] = (byte) currentMap;
        saveBuffer[offset++] = (byte) spawn;
        saveBuffer[offset++] = (byte) (playerState[17] >> 8);
        saveBuffer[offset++] = (byte) playerState[17];
        for (int index = 0; index < 32; ++index) {
            saveBuffer[offset++] = globalFlags[index];
        }
        for (int index = 0; index < 64; ++index) {
            saveBuffer[offset++] = mapFlags[index];
        }
        for (int index = 0; index < 32; ++index) {
            // Each count keeps only its low byte, and loadState reads it back signed, so values
            // from -128 to 127 survive a save and load unchanged.
            saveBuffer[offset++] = (byte) itemCounts[index];
        }
        saveBuffer[offset++] = (byte) GameScreen.secondaryCount;
        for (int index = 0; index < 8; ++index) {
            saveBuffer[offset++] = (byte) GameScreen.secondaryIds[index];
        }
        saveBuffer[offset++] = (byte) GameScreen.entryCount;
        for (int index = 0; index < 20; ++index) {
            saveBuffer[offset++] = (byte) GameScreen.entryIds[index];
        }
        for (int index = 0; index < 8; ++index) {
            saveBuffer[offset++] = (byte) (countdowns[index] >> 24);
            saveBuffer[offset++] = (byte) (countdowns[index] >> 16);
            saveBuffer[offset++] = (byte) (countdowns[index] >> 8);
            saveBuffer[offset++] = (byte) countdowns[index];
        }
        saveBuffer[offset] = (byte) shownCountdown;
        // currentSpawn changes even when nothing is written to storage.
        currentSpawn = spawn;
        if (saveMode == 0) {
            // The record is written only in save mode 0; in other modes the buffer is filled and
            // kept in memory.
            writeRecord("ddltomb8cp", saveBuffer, 196);
        }
    }

    private static void loadState() {
        int offset = 0;
        // The level byte is skipped; level is not set from the buffer.
        offset++;
        currentMap = saveBuffer[offset++];
        currentSpawn = saveBuffer[offset++];
        // Read back as an unsigned 16-bit value, 0 to 65535.
        playerState[17] = (saveBuffer[offset++] & 0xff) << 8 | saveBuffer[offset++] & 0xff;
        for (int index = 0; index < 32; ++index) {
            globalFlags[index] = saveBuffer[offset++];
        }
        for (int index = 0; index < 64; ++index) {
            mapFlags[index] = saveBuffer[offset++];
        }
        for (int index = 0; index < 32; ++index) {
            itemCounts[index] = saveBuffer[offset++];
        }
        GameScreen.secondaryCount = saveBuffer[offset++];
        for (int index = 0; index < 8; ++index) {
            GameScreen.secondaryIds[index] = saveBuffer[offset++];
        }
        GameScreen.entryCount = saveBuffer[offset++];
        for (int index = 0; index < 20; ++index) {
            GameScreen.entryIds[index] = saveBuffer[offset++];
        }
        for (int index = 0; index < 8; ++index) {
            // Each countdown is rebuilt big-endian from four masked bytes, so the full 32 bits,
            // including the sign, are restored.
            countdowns[index] = (saveBuffer[offset++] & 0xff) << 24;
            countdowns[index] |= (saveBuffer[offset++] & 0xff) << 16;
            countdowns[index] |= (saveBuffer[offset++] & 0xff) << 8;
            countdowns[index] |= saveBuffer[offset++] & 0xff;
        }
        shownCountdown = saveBuffer[offset];
    }

    /*
     * Keeps a program's shared state in static fields and paints the screen for the current mode.
     * paintScene picks a branch from mode. Mode 1 draws a 5x5 board of 20-pixel cells from bit-packed
     * cell values, then a cursor frame, text and an optional message box. Modes 0 and 4 first ease a
     * camera toward a tracked entity. They then redraw only the tile strips that scrolled into view,
     * either into a wrapping back buffer or straight onto the screen, and copy the result out. Last
     * they layer actors and platforms, sprites, path markers and a chained player sprite. The camera position is
     * recorded in mapMetrics after drawing, so the next frame can measure how far it scrolled.
     */

    /**
     * Every member shown is static, so all instances share one camera, map and board state; drawing
     * goes through the Canvas Graphics passed to paintScene.
     */

    private static int[] checkValues;
    private static String[] textLines;

    /**
     * A 196-byte source is copied into the existing saveBuffer, so that buffer must already be
     * allocated. Any other length replaces saveBuffer with a fresh zeroed array and ignores src's
     * contents, and null is ignored entirely.
     */
    public static void storeSaveData(byte[] src) {
        if (src != null) {
            if (src.length == 196) {
                System.arraycopy(src, 0, saveBuffer, 0, 196);
            } else {
                saveBuffer = new byte[196];
            }
        }
    }

    private static boolean hasAllTen() {
        // True for values 10 and up.
        return itemCounts[6] > 9;
    }

    /**
     * Draws one frame into g based on mode. Mode 1 shows the board screen. Modes 0 and 4 also
     * update camera and mapMetrics as a side effect, so calling it twice per frame would advance
     * the easing and lose the scroll delta. Other modes draw nothing.
     */
    private static void paintScene(Graphics g) {
        switch (mode) {
        default :
            break;

        case 1 : {
            // The full 128x160 screen is cleared first so nothing from the last frame survives.
            g.setClip(0, 0, 128, 160);
            g.setColor(5592405);
            g.fillRect(0, 0, 128, 160);

            g.setClip(0, 0, 128, 160);
            g.setColor(3355443);
            // One colour on the top and left edges and another on the right and bottom edges makes
            // a panelWidth by panelHeight frame.
            g.fillRect(0, 0, panelWidth - 1, 1);
            g.fillRect(0, 0, 1, panelHeight - 1);
            g.setColor(11184810);
            g.fillRect(0 + panelWidth - 1, 1, 1, panelHeight - 1);
            g.fillRect(1, 0 + panelHeight - 1, panelWidth - 1, 1);

            switch (puzzleVariant) {
            case 1 : {
                // 5x5 board of 20x20 cells, frame chosen from the cell's connection bits
                for (int col = 0; col <= 4; ++col) {
                    for (int row = 0; row <= 4; ++row) {
                        // Cells are stored row-major. With a 14-pixel margin and 20-pixel pitch,
                        // column 4 starts at x 94 and ends at 114.
                        int cell = row * 5 + col;
                        int x = 14 + col * 20;
                        int y = 14 + row * 20;
                        int frameIndex = 0;
                        int shape;

                        // Maps the 4 shape bits to a frame in cellImage's horizontal strip, for
                        // example shape 3 to frame 9. Shapes 0, 1, 2, 4 and 8 stay at frame 0
                        // here.
                        switch (shape = board[cell] & 0xF) {
                        case 3 :
                            frameIndex = 9;
                            break;

                        case 5 :
                            frameIndex = 5;
                            break;

                        case 6 :
                            frameIndex = 7;
                            break;

                        case 7 :
                            frameIndex = 2;
                            break;

                        case 9 :
                            frameIndex = 10;
                            break;

                        case 10 :
                            frameIndex = 6;
                            break;

                        case 11 :
                            frameIndex = 1;
                            break;

                        case 12 :
                            frameIndex = 8;
                            break;

                        case 13 :
                            frameIndex = 4;
                            break;

                        case 14 :
                            frameIndex = 3;
                            break;

                        case 15 :
                            frameIndex = 0;
                            break;

                        default :
                            break;
                        }

                        // Bit 0x10 moves to the second set of 11 frames, so shape 3 becomes frame
                        // 20.
                        if ((board[cell] & 0x10) != 0) {
                            frameIndex += 11;
                        }

                        // For single-bit shapes, bit 0x20 replaces the frame with 26, 28, 30 or
                        // 32. Other shapes keep their earlier frame. With 0x10 also set, bits 8 to
                        // 11 are added, so shape 2 with offset 1 gives frame 29.
                        if ((board[cell] & 0x20) != 0) {
                            switch (shape) {
                            case 1 :
                                frameIndex = 26;
                                break;

                            case 2 :
                                frameIndex = 28;
                                break;

                            case 4 :
                                frameIndex = 30;
                                break;

                            case 8 :
                                frameIndex = 32;
                                break;

                            default :
                                break;
                            }

                            if ((board[cell] & 0x10) != 0) {
                                frameIndex += (board[cell] & 0xF00) >>> 8;
                            }
                        }

                        // For single-bit shapes, bit 0x40 overrides both earlier choices with
                        // frames 22 to 25.
                        if ((board[cell] & 0x40) != 0) {
                            switch (shape) {
                            case 1 :
                                frameIndex = 22;
                                break;

                            case 2 :
                                frameIndex = 23;
                                break;

                            case 4 :
                                frameIndex = 24;
                                break;

                            case 8 :
                                frameIndex = 25;
                                break;

                            default :
                                break;
                            }

                            frameIndex += animTick % 3 / 3;
                        }

                        // Shape 0 cells stay empty. For the rest, the clip limits drawing to one
                        // 20x20 cell and the strip is shifted left by frameIndex cells, so only that frame
                        // shows.
                        if ((board[cell] & 0xF) != 0) {
                            g.setClip(x, y, 20, 20);
                            g.drawImage(cellImage, x - frameIndex * 20, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // cursor frame
                int cx = cursor % 5;
                int cy = cursor / 5;
                int cursorLeft = 14 + cx * 20;
                int cursorTop = 14 + cy * 20;

                g.setClip(cursorLeft, cursorTop, 20, 20);
                g.drawImage(cellImage, cursorLeft - 680, cursorTop, Graphics.TOP | Graphics.LEFT);

                break;
            }

            default :
                break;
            }

            GameScreen.drawString(3, 1, 1, movesText, 0, movesTextLength, 0, 20);
            // The second text run is drawn only while storyPuzzle is false.
            if (!storyPuzzle) {
                GameScreen.drawString(125, 1, 1, boardText, 0, boardTextLength, 0, 24);
            }

            int textIndex = 0;

            // Phase 2 chooses text 2 when puzzleLevels[puzzleVariant] + 1 is a multiple of 5, so a
            // level of 4 gives 2. Phase 3 always gives 1, and other phases give 0.
            switch (puzzlePhase) {
            case 2 :
                if ((puzzleLevels[puzzleVariant] + 1) % 5 == 0) {
                    textIndex = 2;
                } else {
                    textIndex = 0;
                }
                break;

            case 3 :
                textIndex = 1;
                break;

            default :
                break;
            }

            // The 60x26 box at x 34 is centred on the 128-pixel width (34 + 60 + 34). It is drawn
            // in every phase except 1.
            if (puzzlePhase != 1) {
                g.setClip(0, 0, 128, 160);
                g.setColor(8355711);
                g.fillRect(34, 72, 60, 26);
                g.setColor(4144959);
                g.drawRect(34, 72, 60, 26);
                GameScreen.drawText(g, 80, 10, textIndex);
            }
            break;
        }

        case 0 :
        case 4 : {
            // Display mode 4 only clears the screen, skipping the camera update and every layer
            // below.
            if (displayMode == 4) {
                GameScreen.clearScreen(g);
                return;
            }

            // Without cameraTarget the camera keeps last frame's position.
            if (cameraTarget != null) {
                int targetX;
                int targetY;

                // Follow mode 0 tracks the entity with a look-ahead. Mode 1 centres on it using
                // half of sizes [2] and [3], mode 3 raises the target by half of [3], and mode 4
                // raises it by 2560 units, which is 80 pixels.
                if (camera[6] == 0) {
                    targetX = cameraTarget[targetBase];
                    targetY = cameraTarget[targetBase + 1];
                    // In entity states other than 15, 40 and 16, the target is lifted by the
                    // entity's height [3].
                    if (cameraTarget[targetBase + 13] != 15 && cameraTarget[targetBase + 13] != 0x28 && cameraTarget[targetBase + 13] != 16) {
                        targetY -= cameraTarget[targetBase + 3];
                    }

                    // horizontal look-ahead
                    int lead = 0;
                    // Speed [8] beyond ±80 leads by the excess times 32, so a speed of 100 gives
                    // 640 units (20 pixels). Otherwise the facing in [12] gives a fixed lead of
                    // ±496.
                    if (cameraTarget[targetBase + 8] > 80) {
                        lead = cameraTarget[targetBase + 8] - 80 << 5;
                    } else if (cameraTarget[targetBase + 8] < -80) {
                        lead = cameraTarget[targetBase + 8] + 80 << 5;
                    } else if (cameraTarget[targetBase + 12] == 1) {
                        lead = 496;
                    } else if (cameraTarget[targetBase + 12] == -1) {
                        lead = -496;
                    }

                    // States 38 and 42 drop the lead, so the camera stays centred.
                    if (cameraTarget[targetBase + 13] == 38 || cameraTarget[targetBase + 13] == 42) {
                        lead = 0;
                    }

                    // The lead changes by at most 64 per frame and snaps once within 64. Going
                    // from 0 to 496, it passes 64, 128 and so on up to 448, then 496.
                    if (camera[9] > lead + 64) {
                        camera[9] -= 64;
                    } else if (camera[9] < lead - 64) {
                        camera[9] += 64;
                    } else {
                        camera[9] = lead;
                    }

                    targetX += camera[9];
                } else {
                    targetX = cameraTarget[targetBase];
                    targetY = cameraTarget[targetBase + 1];
                    if (camera[6] == 1) {
                        targetX += cameraTarget[targetBase + 2] >> 1;
                        targetY += cameraTarget[targetBase + 3] >> 1;
                    } else if (camera[6] == 3) {
                        targetY -= cameraTarget[targetBase + 3] >> 1;
                    } else if (camera[6] == 4) {
                        targetY -= 2560;
                    }
                }

                // The shift pair turns world units into pixels by dividing by 32, and subtracting
                // half the screen centres the view. A targetX of 4096 gives 128 - 64 = 64.
                int viewX = (targetX << 3 >> 8) - 64;
                int viewY = (targetY << 3 >> 8) - 80;

                // screen shake
                if (shakeAmount > 0) {
                    int random;

                    if (((random = nextRandom()) & 0x20) != 0) {
                        if ((random & 0x10) == 0) {
                            viewX += shakeAmount;
                        } else {
                            viewX -= shakeAmount;
                        }
                    }

                    if ((random & 0x8) != 0) {
                        if ((random & 0x4) == 0) {
                            viewY += shakeAmount;
                        } else {
                            viewY -= shakeAmount;
                        }
                    }

                    snapCamera = true;
                }

                // Clamping comes before easing, so the eased position never passes the limits in
                // camera[2..5].
                if (viewX < camera[2]) {
                    viewX = camera[2];
                } else if (viewX > camera[4]) {
                    viewX = camera[4];
                }

                if (viewY < camera[3]) {
                    viewY = camera[3];
                } else if (viewY > camera[5]) {
                    viewY = camera[5];
                }

                int step;
                int distance;

                // ease towards the target, at most 9 pixels per frame
                if (!snapCamera) {
                    if (viewX > camera[0]) {
                        distance = viewX - camera[0];

                        if ((step = distance >> 2) > 9) {
                            viewX = camera[0] + 9;
                        } else {
                            viewX = camera[0] + step;
                        }
                    } else {
                        distance = camera[0] - viewX;

                        if ((step = distance >> 2) > 9) {
                            viewX = camera[0] - 9;
                        } else {
                            viewX = camera[0] - step;
                        }
                    }

                    if (viewY > camera[1]) {
                        distance = viewY - camera[1];

                        if ((step = distance >> 2) > 9) {
                            viewY = camera[1] + 9;
                        } else {
                            viewY = camera[1] + step;
                        }
                    } else {
                        distance = camera[1] - viewY;

                        if ((step = distance >> 2) > 9) {
                            viewY = camera[1] - 9;
                        } else {
                            viewY = camera[1] - step;
                        }
                    }
                }

                camera[0] = viewX;
                camera[1] = viewY;
                // Converts the view back to world units (times 32) with a 1-pixel margin. Index
                // 12/13 are the left and right bounds, 10/11 the top and bottom, and path records
                // are culled against them.
                camera[12] = camera[0] - 1 << 8 >> 3;
                camera[13] = camera[0] + 128 + 1 << 8 >> 3;
                camera[10] = camera[1] - 1 << 8 >> 3;
                camera[11] = camera[1] + 160 + 1 << 8 >> 3;
            }

            // Cleared every frame so a shake bypasses easing for one frame only.
            snapCamera = false;
            g.setClip(0, 0, 128, 160);

            int camX = camera[0];
            int camY = camera[1];
            boolean direct = false;
            Graphics target;
            int offX;
            int offY;
            int colsToDraw;
            int rowsToDraw;
            int wrapW;
            int wrapH;

            // without a back buffer every tile row is drawn straight to the screen
            if ((target = backGraphics) == null) {
                offX = mapMetrics[6] - (camX & 7);
                offY = mapMetrics[7] - (camY & 7);
                colsToDraw = 9;
                rowsToDraw = 0;
                target = g;
                direct = true;
                wrapW = mapMetrics[8];
                wrapH = (mapMetrics[9] + 8 - 1 >> 3 << 3) + 1;
            } else {
                // Offsets wrap modulo the buffer size. The counts are whole tiles scrolled since
                // the last frame: moving camX from 100 to 117 gives 14 - 12 = 2 columns.
                offX = camX % mapMetrics[10];
                offY = camY % mapMetrics[11];
                colsToDraw = (camX >> 3) - (mapMetrics[4] >> 3);
                rowsToDraw = (camY >> 3) - (mapMetrics[5] >> 3);
                if (colsToDraw < 0) {
                    colsToDraw = -colsToDraw;
                }
                if (rowsToDraw < 0) {
                    rowsToDraw = -rowsToDraw;
                }
                wrapW = mapMetrics[10];
                wrapH = mapMetrics[11];
            }

            // scrolled too far: redraw the whole buffer row by row
            if (colsToDraw > 8 || rowsToDraw > 8) {
                colsToDraw = 0;
                rowsToDraw = wrapH + 8 - 1 >> 3;
            }

            // tile columns that scrolled into view
            if (colsToDraw > 0) {
                int drawX = offX & ~7;
                int drawY = offY & ~7;
                int tileX = camX >> 3;
                int tileY = camY >> 3;
                int tileIndex = tileY * mapMetrics[2] + tileX;

                // When moving right, the new columns lie at the far edge. For a 128-pixel viewport
                // and 2 new columns, drawX advances 128 - 8 = 120 pixels, wrapping at the buffer
                // width, and the tile index skips 16 - 1 = 15 columns.
                if (camX > mapMetrics[4]) {
                    if ((drawX += (mapMetrics[8] + 8 - 1 & ~7) - (colsToDraw - 1 << 3)) >= mapMetrics[10]) {
                        drawX -= mapMetrics[10];
                    }

                    int skip = (mapMetrics[8] + 8 - 1 >> 3) - (colsToDraw - 1);

                    tileIndex += skip;
                    tileX += skip;
                }

                // Low 6 bits pick the tileset. With bit 0x80 set, tiles whose lift is 0 are left
                // unpainted.
                int tileSet = mapMetrics[1] & 0x3F;
                boolean masked = (mapMetrics[1] & 0x80) != 0;
                int columnIndex = tileIndex;

                for (int col = 0; col < colsToDraw; ++col, ++columnIndex) {
                    int index = columnIndex - mapMetrics[2];
                    int row = tileY - 1;

                    // Each column fills the buffer height in 8-pixel tiles, wrapping drawY back to
                    // 0.
                    for (int tilesLeft = mapMetrics[11] >> 3; tilesLeft > 0; --tilesLeft) {
                        index += mapMetrics[2];
                        ++row;

                        int lift;

                        // Tiles outside the map use lift 0. Inside, the tile byte is read two past
                        // index, so each map array starts with two bytes not used as tiles.
                        // Multiplying by 8 selects an 8-pixel row of the tileset image.
                        if (tileX >= 0 && row >= 0 && tileX < mapMetrics[2] && row < mapMetrics[3]) {
                            lift = mapTiles[mapMetrics[0]][index + 2] << 3;
                        } else {
                            lift = 0;
                        }

                        if (lift > 0 || !masked) {
                            // The 8x8 clip plus the upward shift by lift shows just the selected
                            // tile.
                            target.setClip(drawX, drawY, 8, 8);
                            target.drawImage(tileImages[tileSet], drawX, drawY - lift, Graphics.TOP | Graphics.LEFT);
                        }

                        drawY += 8;
                        if (drawY >= mapMetrics[11]) {
                            drawY = 0;
                        }
                    }

                    ++tileX;
                    drawX += 8;
                    if (drawX >= mapMetrics[10]) {
                        drawX = 0;
                    }
                }
            }

            // tile rows that scrolled into view
            if (rowsToDraw > 0) {
                int minX;
                int minY;
                int drawX;
                int drawY;

                if (direct) {
                    minX = offX;
                    minY = offY;
                    drawX = minX;
                    drawY = minY;
                } else {
                    minX = 0;
                    minY = 0;
                    drawX = offX >> 3 << 3;
                    drawY = offY >> 3 << 3;
                }

                int tileX = camX >> 3;
                int tileY = camY >> 3;
                int tileIndex = tileY * mapMetrics[2] + tileX;

                // Moving down in buffered mode puts new rows at the bottom, using the same
                // arithmetic as the columns but with map width as the row stride.
                if (camY > mapMetrics[5] && !direct) {
                    if ((drawY += (mapMetrics[9] + 8 - 1 & ~7) - (rowsToDraw - 1 << 3)) >= mapMetrics[11]) {
                        drawY -= mapMetrics[11];
                    }

                    int skip = (mapMetrics[9] + 8 - 1 >> 3) - (rowsToDraw - 1);

                    tileIndex += skip * mapMetrics[2];
                    tileY += skip;
                }

                int tileSet = mapMetrics[1] & 0x3F;
                boolean masked = (mapMetrics[1] & 0x80) != 0;
                int startX = drawX;
                int rowIndex = tileIndex;

                for (int r = 0; r < rowsToDraw; ++r, rowIndex += mapMetrics[2]) {
                    int index = rowIndex - 1;
                    int x = startX;
                    int col = tileX - 1;

                    // The do-while draws one full lap across the wrap width, ending when x returns
                    // to its start.
                    do {
                        ++index;

                        int lift;

                        if (++col >= 0 && tileY >= 0 && col < mapMetrics[2] && tileY < mapMetrics[3]) {
                            lift = mapTiles[mapMetrics[0]][index + 2] << 3;
                        } else {
                            lift = 0;
                        }

                        if (lift > 0 || !masked) {
                            target.setClip(x, drawY, 8, 8);
                            target.drawImage(tileImages[tileSet], x, drawY - lift, Graphics.TOP | Graphics.LEFT);
                        }

                        x += 8;
                        if (x >= wrapW) {
                            x = minX;
                        }
                    } while (x != startX);

                    ++tileY;
                    drawY += 8;
                    if (drawY >= wrapH) {
                        drawY = minY;
                    }
                }
            }

            // copy the wrapping back buffer to the screen in four pieces
            if (!direct) {
                g.setClip(mapMetrics[6], mapMetrics[7], mapMetrics[8], mapMetrics[9]);
                // A negative offset, from a negative camera position, exposes an edge strip, which
                // is filled with colour 0 first.
                if (offY < 0) {
                    g.setColor(0);
                    g.fillRect(mapMetrics[6], mapMetrics[7], mapMetrics[8], -offY);
                }
                if (offX < 0) {
                    g.setColor(0);
                    g.fillRect(mapMetrics[6], mapMetrics[7], -offX, mapMetrics[9]);
                }
                g.drawImage(backBuffer, mapMetrics[6] - offX, mapMetrics[7] - offY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backBuffer, mapMetrics[6] - offX + mapMetrics[10], mapMetrics[7] - offY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backBuffer, mapMetrics[6] - offX, mapMetrics[7] - offY + mapMetrics[11], Graphics.TOP | Graphics.LEFT);
                g.drawImage(backBuffer, mapMetrics[6] - offX + mapMetrics[10], mapMetrics[7] - offY + mapMetrics[11], Graphics.TOP | Graphics.LEFT);
            }

            // Saved only after drawing, so the next frame's strip counts measure this frame's
            // scroll.
            mapMetrics[4] = camX;
            mapMetrics[5] = camY;

            // Calls with true come before the player layer and calls with false after it, in
            // reverse order, so the two sets bracket the player.
            drawObjects(g, true);
            drawEntities(g, true);

            // State 29 skips the path markers, the player and the collision marker.
            if (playerState[13] != 29) {
                // State 39 draws a line from the player's raised position to endPoint, in screen
                // pixels.
                if (playerState[13] == 39) {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(12627984);
                    g.drawLine((playerState[0] << 3 >> 8) - camera[0], (playerState[1] - playerState[3] << 3 >> 8) - camera[1], (endPoint[0] << 3 >> 8) - camera[0], (endPoint[1] << 3 >> 8) - camera[1]);
                }

                // Each path record whose bounds overlap the view draws count - 1 of its points.
                // The frame alternates with the parity of px + py.
                if (cheatFlags[1] == 0) {
                    for (int path = 0; path < pathCount; ++path) {
                        int pathBase = path << 3;

                        if (pathRecords[pathBase + 4] <= camera[11] && pathRecords[pathBase + 6] >= camera[10] && pathRecords[pathBase + 5] <= camera[13] && pathRecords[pathBase + 7] >= camera[12]) {
                            int pointPos = pathRecords[pathBase + 2] << 1;

                            for (int point = 0; point < pathRecords[pathBase + 3] - 1; ++point) {
                                int px = pathPoints[pointPos];
                                int py = pathPoints[pointPos + 1];

                                g.setClip(0, 0, 128, 160);
                                drawFrame(g, holdsImage, holdsBytes, px + py & 0x1, (px << 3 >> 8) - camera[0], (py << 3 >> 8) - camera[1]);

                                pointPos += 2;
                            }
                        }
                    }
                }

                // Player position in pixels; [6] is the sequence and [4] the frame offset
                // within it.
                int playerX = playerState[0] << 3 >> 8;
                int playerY = playerState[1] << 3 >> 8;
                int baseSeq = playerState[6];
                int frameOffset = playerState[4];
                int animSeq = baseSeq;
                int overlaySeq = 0;

                // While weaponState[1] bit 0x1 (armed) is set, a record flagged 0x8 uses the group in bits 8 to 15, plus 6
                // when weaponState[0] is 3, as a row of 5 entries in animIds. Bit 0x4 picks entries
                // 1 and 3 instead of 0 and 2. The offset is clamped to the new record's maximum.
                if ((weaponState[1] & 0x1) != 0) {
                    if ((animTable[baseSeq * 6 + 5] & 0x8) != 0) {
                        int group = animTable[baseSeq * 6 + 5] >> 8 & 0xFF;

                        if (weaponState[0] == 3) {
                            group += 6;
                        }

                        if ((weaponState[1] & 0x4) != 0) {
                            animSeq = animIds[group * 5 + 1];
                            overlaySeq = animIds[group * 5 + 3];
                        } else {
                            animSeq = animIds[group * 5];
                            overlaySeq = animIds[group * 5 + 2];
                        }

                        if (frameOffset > animTable[animSeq * 6 + 1]) {
                            frameOffset = animTable[animSeq * 6 + 1];
                        }
                    }
                } else if ((weaponState[1] & 0x18) != 0 && (animTable[baseSeq * 6 + 5] & 0x8) != 0) {
                    int group = animTable[baseSeq * 6 + 5] >> 8 & 0xFF;

                    if (weaponState[0] == 3) {
                        group += 6;
                    }

                    animSeq = animIds[group * 5 + 4];
                    if (frameOffset > animTable[animSeq * 6 + 1]) {
                        frameOffset = animTable[animSeq * 6 + 1];
                    }
                }

                // Facing 1 on a record without flag 0x2 moves both the main and overlay records to
                // the one that follows.
                if ((animTable[animSeq * 6 + 5] & 0x2) == 0 && playerState[12] == 1) {
                    ++animSeq;
                    ++overlaySeq;
                }

                // Flag 0x1 counts frames backwards, so with a maximum of 5 an offset of 1 becomes
                // 4.
                if ((animTable[animSeq * 6 + 5] & 0x1) != 0) {
                    frameOffset = animTable[animSeq * 6 + 1] - frameOffset;
                }

                // draw the chained sprite parts
                while (animSeq != -1) {
                    drawSprite(g, playerImages, 0, playerBytes, animTable[animSeq * 6] + frameOffset, playerX - camera[0], playerY - camera[1]);

                    animSeq = animTable[animSeq * 6 + 4];
                }

                // Only with bits 0x1 and 0x2 both set is the overlay drawn; records 0 and 1 are
                // excluded. Clearing 0x2 limits it to one frame per set. In state 0 with facing 1
                // it shifts 5 pixels left.
                if ((weaponState[1] & 0x3) == 3) {
                    if (overlaySeq > 1) {
                        if (playerState[12] == 1 && playerState[13] == 0) {
                            drawSprite(g, playerImages, 0, playerBytes, animTable[overlaySeq * 6], playerX - camera[0] - 5, playerY - camera[1]);
                        } else {
                            drawSprite(g, playerImages, 0, playerBytes, animTable[overlaySeq * 6], playerX - camera[0], playerY - camera[1]);
                        }
                    }

                    weaponState[1] &= ~0x2;
                }

                // hitMarkerDrawn copies the flag before it is cleared, so it survives the one frame in
                // which the marker is drawn.
                hitMarkerDrawn = playerHit;
                if (playerHit) {
                    drawSprite(g, playerImages, 0, playerBytes, animTable[216], (hitPos[0] << 3 >> 8) - camera[0], (hitPos[1] << 3 >> 8) - camera[1]);

                    playerHit = false;
                }
            }

            drawEntities(g, false);
            drawObjects(g, false);

            return;
        }
        }
    }

    /*
     * Loads, draws and frees the graphics of a level. loadResources fills static image and data tables
     * in numbered stages, driven by bit masks in the level's record; unloadResources drops them again.
     * The draw methods walk flat int arrays of records and look up frames in the shared animation
     * table. Positions are in tile units with eight fraction bits; << 3 >> 8 turns them into pixels,
     * and the camera scroll is subtracted to place them on the 128 by 160 clip. Animation state lives
     * in each record and is stepped by advanceAnimFrame, and the last helpers work on a 5 by 5 board
     * of four-sided cells.
     */

    /**
     * All state is in static fields so the load and draw helpers share it without instances; records
     * sit in flat arrays addressed as record number times record size plus field.
     */

    private static int[] valueTable;
    public static int nextIndex = -1;
    private static boolean active;
    public static boolean enabled;
    private static int enemyImageCount;
    private static int[] scratchBuffer = null;

    /**
     * Loads the level's data in modes 0 and 4 from "/levelN.bin": step 0 reads the maps, step 1
     * the tile-code tables, badTable, itemTable, the script and entryData, step 2 allocates
     * the work arrays and the starting player record. The file is a byte count of maps, then per
     * map width, height, a big-endian object stream length, width * height graphic tiles and the
     * stream; then five 256-byte tables (tileTypes, solidTiles, tileShapes, tileAttributes,
     * tileRemap), a row count and 13 big-endian shorts per badTable row, 27 * 6 itemTable bytes,
     * and the script and entryData, each after a big-endian length. Other modes load nothing
     * here. Any failure sets errorFlag, as the other loaders do.
     */
    private static void loadStage(int step) {
        if (mode != 0 && mode != 4) {
            return;
        }
        try {
            switch (step) {
                case 0: {
                    byte[] data = levelFile = loadResource(new StringBuffer().append("/level").append(level).append(".bin").toString());
                    mapCount = data[0];
                    mapWidths = new int[mapCount];
                    mapHeights = new int[mapCount];
                    mapTiles = new byte[mapCount][];
                    mapObjects = new byte[mapCount][];
                    int pos = 1;
                    for (int map = 0; map < mapCount; map++) {
                        int width = mapWidths[map] = data[pos++] & 0xff;
                        int height = mapHeights[map] = data[pos++] & 0xff;
                        int length = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                        // Bytes 0 and 1 of a map's tiles hold its size; the tiles start at 2.
                        mapTiles[map] = new byte[2 + width * height];
                        mapTiles[map][0] = (byte) width;
                        mapTiles[map][1] = (byte) height;
                        System.arraycopy(data, pos, mapTiles[map], 2, width * height);
                        pos += width * height;
                        System.arraycopy(data, pos, mapObjects[map] = new byte[length], 0, length);
                        pos += length;
                    }
                    levelFilePos = pos;
                    break;
                }
                case 1: {
                    byte[] data = levelFile;
                    int pos = levelFilePos;
                    // decodeMap reads tileTypes at stream codes up to 255 + 16.
                    tileTypes = new byte[272];
                    solidTiles = new byte[256];
                    tileShapes = new byte[256];
                    tileAttributes = new byte[256];
                    tileRemap = new byte[256];
                    System.arraycopy(data, pos, tileTypes, 0, 256);
                    System.arraycopy(data, pos + 256, solidTiles, 0, 256);
                    System.arraycopy(data, pos + 512, tileShapes, 0, 256);
                    System.arraycopy(data, pos + 768, tileAttributes, 0, 256);
                    System.arraycopy(data, pos + 1024, tileRemap, 0, 256);
                    pos += 1280;
                    badTable = new int[(data[pos++] & 0xff) * 13];
                    for (int i = 0; i < badTable.length; i++) {
                        badTable[i] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
                        pos += 2;
                    }
                    System.arraycopy(data, pos, itemTable = new byte[162], 0, 162);
                    pos += 162;
                    int length = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                    System.arraycopy(data, pos + 2, levelScript = new byte[length], 0, length);
                    pos += 2 + length;
                    length = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                    System.arraycopy(data, pos + 2, entryData = new byte[length], 0, length);
                    levelFile = null;
                    break;
                }
                case 2: {
                    playerState = new int[20];
                    weaponState = new int[3];
                    itemCounts = new int[32];
                    countdowns = new int[8];
                    scriptRegisters = new int[6];
                    scriptStack = new int[48];
                    mapPoints = new int[128];
                    mapLinks = new int[28];
                    actors = new int[480];
                    sprites = new int[1000];
                    platforms = new int[48];
                    platformBackup = new byte[120];
                    switchHolders = new int[8];
                    // Up to 8 paths of 8 ints; 127 path points plus one closing point per path.
                    pathRecords = new int[64];
                    pathPoints = new int[272];
                    pointSides = new int[136];
                    leapState = new int[10];
                    headContact = new int[2];
                    endPoint = new int[2];
                    camera = new int[14];
                    hitPos = new int[4];
                    globalFlags = new byte[32];
                    mapFlags = new byte[64];
                    hudValues = new int[1];
                    // A new game starts standing, facing right, with full health; a resumed one
                    // then takes its health from the checkpoint record.
                    playerState[2] = 496;
                    playerState[3] = 1008;
                    playerState[12] = 1;
                    playerState[17] = 1000;
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            errorFlag = 1;
        } catch (OutOfMemoryError ex) {
            errorFlag = 1;
        } catch (Error ex) {
            errorFlag = 1;
        }
    }

    /**
     * Loads one stage of level resources from the current level's record; stages 0 to 3 each fill
     * a different group, and other values do nothing. Any exception or error ends the stage,
     * possibly with the group partly filled, and sets errorFlag to 1.
     */
    private static void loadResources(int stage) {
        try {
            switch (stage) {
                case 0:
                    backGraphics = (backBuffer = Image.createImage(136, 168)).getGraphics();
                    (tileImages = new Image[2])[0] = loadImage(new StringBuffer().append("/tiles")
                            .append(levelInfo[level * 6 + 1]).append(".png").toString());
                    // Every draw and animation helper reads animTable, so stage 0 has to run
                    // before them.
                    animTable = loadShorts("/anim.bin");
                    return;
                case 1:
                    {
                        int count;
                        // The player sheet data gives the number of images, and each image is a
                        // separate numbered file.
                        playerImages = new Image[count = getBankCount(playerBytes = buildFrameOffsets("/lara_mb.mbn"))];
                        playerImageCount = count;
                        for (int k = 0; k < count; k++) {
                            playerImages[k] = loadImage(new StringBuffer().append("/lara").append(k).append("_mb.png")
                                    .toString());
                        }
                        break;
                    }
                case 2:
                    {
                        enemyImages = new Image[8];
                        enemyBytes = new byte[8][];
                        enemyImageBase = new int[8];
                        enemyImageCount = 0;
                        int types;
                        // Types 3, 4 and 5 are drawn with the sprites of type 1; type 2 has no sprites.
                        if (((types = levelInfo[level * 6 + 3]) & 8) != 0) {
                            types = types & ~8 | 2;
                        }
                        if ((types & 0x10) != 0) {
                            types = types & ~0x10 | 2;
                        }
                        if ((types & 0x20) != 0) {
                            types = types & ~0x20 | 2;
                        }
                        // Example: a byte of 0x2B (bits 1, 2, 8 and 0x20) becomes 0x03 after the
                        // folds above, so mask is 3 and only types 0 and 1 load.
                        int mask = types & ~4;
                        int bit = 1;
                        for (int type = 0; type < 8; type++) {
                            if ((mask & bit) != 0) {
                                enemyBytes[type] = buildFrameOffsets(new StringBuffer().append("/enemy").append(type)
                                        .append("_mb.mbn").toString());
                                int count = getBankCount(enemyBytes[type]);
                                // Images of all types are packed one after another. More than
                                // eight in total overruns enemyImages, and the catch then ends the
                                // stage with errorFlag set.
                                enemyImageBase[type] = enemyImageCount;
                                for (int k = 0; k < count; k++) {
                                    enemyImages[enemyImageCount] = loadImage(new StringBuffer().append("/enemy")
                                            .append(type).append(k).append("_mb.png").toString());
                                    enemyImageCount++;
                                }
                            } else {
                                enemyBytes[type] = null;
                            }
                            bit <<= 1;
                        }
                        // Bit k of byte 4 selects hazard sheet k; a byte with bit 7 set is
                        // negative, but sign extension keeps that bit, so all eight tests still
                        // work.
                        byte hazards = levelInfo[level * 6 + 4];
                        hazardImages = new Image[8];
                        hazardBytes = new byte[8][];
                        int hazardBit = 1;
                        for (int k = 0; k < 8; k++) {
                            if ((hazards & hazardBit) != 0) {
                                hazardImages[k] = loadImage(new StringBuffer().append("/haz").append(k).append(".png")
                                        .toString());
                                hazardBytes[k] = loadResource(new StringBuffer().append("/haz").append(k).append(".bin")
                                        .toString());
                            } else {
                                hazardImages[k] = null;
                                hazardBytes[k] = null;
                            }
                            hazardBit <<= 1;
                        }
                        break;
                    }
                case 3:
                    {
                        // Bit k of byte 2 selects element sheet k, tested the same way as the
                        // hazards.
                        byte elements = levelInfo[level * 6 + 2];
                        elementImages = new Image[8];
                        elementBytes = new byte[8][];
                        int bit = 1;
                        for (int k = 0; k < 8; k++) {
                            if ((elements & bit) != 0) {
                                elementImages[k] = loadImage(new StringBuffer().append("/elements").append(k)
                                        .append(".png").toString());
                                elementBytes[k] = loadResource(new StringBuffer().append("/elements").append(k)
                                        .append(".bin").toString());
                            } else {
                                elementImages[k] = null;
                                elementBytes[k] = null;
                            }
                            bit <<= 1;
                        }
                        // The hold sheet loads for every level, whatever the mask holds.
                        holdsImage = loadImage("/fcholds.png");
                        holdsBytes = loadResource("/fcholds.bin");
                        break;
                    }
                default:
                    break;
            }
            return;
        } catch (Exception ex) {
            errorFlag = 1;
            return;
        } catch (OutOfMemoryError ex) {
            errorFlag = 1;
            return;
        } catch (Error ex) {
            errorFlag = 1;
            return;
        }
    }

    // Releases everything loaded by loadResources; does nothing unless the player sprites were loaded.
    private static void unloadResources() {
        // camera is dropped even when nothing else was loaded.
        camera = null;
        if (playerImages != null) {
            holdsImage = null;
            holdsBytes = null;
            // The null checks cover a load that stopped part way, where an array may not exist
            // yet.
            if (elementImages != null && elementBytes != null) {
                for (int k = 0; k < 8; k++) {
                    elementImages[k] = null;
                    elementBytes[k] = null;
                }
            }
            elementImages = null;
            elementBytes = null;
            if (hazardImages != null && hazardBytes != null) {
                for (int k = 0; k < 8; k++) {
                    hazardImages[k] = null;
                    hazardBytes[k] = null;
                }
            }
            hazardBytes = null;
            hazardImages = null;
            if (enemyImages != null) {
                // Only the first enemyImageCount slots were filled in stage 2.
                for (int k = 0; k < enemyImageCount; k++) {
                    enemyImages[k] = null;
                }
            }
            enemyBytes = null;
            enemyImages = null;
            for (int k = 0; k < playerImageCount; k++) {
                playerImages[k] = null;
            }
            playerBytes = null;
            playerImages = null;
            animTable = null;
            if (tileImages != null) {
                tileImages[1] = null;
                tileImages[0] = null;
            }
            tileImages = null;
            if (scratchBuffer != null) {
                scratchBuffer = null;
            }
            backGraphics = null;
            backBuffer = null;
        }
    }

    /**
     * Draws each actor in sprites whose layer matches front. On the back pass only, it also
     * draws the player frame once if spriteHit asks for it. Each actor follows its chain of sequences
     * through field 4 of the animation table and draws every linked sequence with the same frame
     * offset.
     */
    private static void drawEntities(Graphics graphics, boolean front) {
        int x0;
        int y0;
        int animSeq;
        int sheet;
        int frameOffset;
        for (int k = 0; k < spriteCount; k++) {
            int base = k * 25;
            // Records in state 3 or 4, or with bit 4 of field 20 set, are skipped; bit 32 of field
            // 20 puts the actor in the front pass.
            if (sprites[base + 13] != 4 && sprites[base + 13] != 3
                    && (sprites[base + 20] & 4) == 0
                    && front == ((sprites[base + 20] & 32) != 0)) {
                // Tile units to pixels: 0x280 (2.5 tiles) gives 640 << 3 >> 8 = 20.
                x0 = sprites[base] << 3 >> 8;
                y0 = sprites[base + 1] << 3 >> 8;
                animSeq = sprites[base + 6];
                frameOffset = sprites[base + 4];
                // Sequences without flag 2 have a second variant in the next slot, used when field
                // 12 is 1.
                if ((animTable[(animSeq * 6) + 5] & 2) == 0
                        && sprites[base + 12] == 1) {
                    animSeq++;
                }
                // Flag 1 counts frames back from the last frame number: with last frame 5, offset
                // 1 draws frame 4.
                if ((animTable[(animSeq * 6) + 5] & 1) != 0) {
                    frameOffset = animTable[(animSeq * 6) + 1] - frameOffset;
                }
                while (animSeq != -1) {
                    sheet = sprites[base + 21];
                    // Field 21 picks the sheet. Sprites whose field 15 is 19 or more use hazard
                    // sheets with the clip reset; the rest use enemy sheets through
                    // enemyImageBase.
                    if (sprites[base + 15] >= 19) {
                        graphics.setClip(0, 0, 128, 160);
                        drawFrame(graphics, hazardImages[sheet], hazardBytes[sheet], animTable[animSeq * 6] + frameOffset, x0 - camera[0], y0 - camera[1]);
                    } else {
                        drawSprite(graphics, enemyImages, enemyImageBase[sheet], enemyBytes[sheet], animTable[animSeq * 6] + frameOffset, x0 - camera[0], y0 - camera[1]);
                    }
                    animSeq = animTable[(animSeq * 6) + 4];
                }
            }
        }
        if (spriteHit && !front) {
            // 216 is sequence 36 times six, so this is that sequence's first frame.
            drawSprite(graphics, playerImages, 0, playerBytes, animTable[216], (hitPos[2] << 3 >> 8) - camera[0], (hitPos[3] << 3 >> 8) - camera[1]);
            spriteHit = false;
        }
    }

    /**
     * Draws the actor records whose layer matches front, then, on the front pass, the visible
     * platforms. Both are culled against the camera bounds, widened by one tile (256 units)
     * on three sides and by half a tile at the bottom.
     */
    private static void drawObjects(Graphics graphics, boolean front) {
        graphics.setClip(0, 0, 128, 160);
        int minX = camera[12] - 256;
        int minY = camera[10] - 256;
        int maxX = camera[13] + 256;
        int maxY = camera[11] + 128;
        for (int k = 0; k < actorCount; k++) {
            int base = k * 20;
            // Bit 1 of field 13 marks the record visible and bit 8 puts it in the back pass; a
            // negative frame in field 4 hides it.
            if ((actors[base + 13] & 1) != 0 && front == ((actors[base + 13]
                    & 8) == 0)) {
                int frameIndex = actors[base + 4];
                if (frameIndex >= 0) {
                    if (actors[base + 6] > 0) {
                        // A sequence in field 6 adds its first frame, so field 4 is relative to
                        // it; sequence 0 adds nothing.
                        frameIndex += animTable[actors[base + 6] * 6];
                    }
                    // Without bit 128 the position is the top-left corner, and the tile sizes in
                    // fields 2 and 3 are shifted left by 8 into position units for the overlap
                    // test.
                    if ((actors[base + 13] & 128) == 0) {
                        if (actors[base] + (actors[base + 2] << 8) > minX
                                && actors[base] < maxX
                                && actors[base + 1] + (actors[base + 3] << 8) > minY
                                && actors[base + 1] < maxY
                                && actors[base + 15] < 8) {
                            // Bit 512 clips drawing to the record's own rectangle, eight pixels
                            // per tile of size.
                            if ((actors[base + 13] & 512) != 0) {
                                graphics.setClip((actors[base] << 3 >> 8) - camera[0], (actors[base + 1] << 3 >> 8) - camera[1], actors[base + 2] << 3, actors[base + 3] << 3);
                            } else {
                                graphics.setClip(0, 0, 128, 160);
                            }
                            // Field 19 is a vertical offset added before the pixel conversion;
                            // sheet numbers from 8 up are never drawn.
                            drawFrame(graphics, elementImages[actors[base + 15]], elementBytes[actors[base + 15]], frameIndex, (actors[base] << 3 >> 8) - camera[0], (actors[base + 1] + actors[base + 19] << 3 >> 8) - camera[1]);
                        }
                    } else if (actors[base] + ((actors[base + 2] << 8) >> 1) > minX
                            && actors[base] - ((actors[base + 2] << 8) >> 1) < maxX
                            && actors[base + 1] > minY
                            && actors[base + 1] - (actors[base + 3] << 8) < maxY
                            && actors[base + 15] < 8) {
                        // With bit 128 the position is the bottom centre, so the test spans half
                        // the width each way and the full height upward.
                        graphics.setClip(0, 0, 128, 160);
                        drawFrame(graphics, elementImages[actors[base + 15]], elementBytes[actors[base + 15]], frameIndex, (actors[base] << 3 >> 8) - camera[0], (actors[base + 1] + actors[base + 19] << 3 >> 8) - camera[1]);
                    }
                }
            }
        }
        if (front) {
            // Platforms are always tested as bottom-centred, and field 6 is used as an absolute
            // frame.
            for (int k = 0; k < platformCount; k++) {
                int base = k * 12;
                if ((platforms[base + 11] & 1) != 0
                        && platforms[base] + ((platforms[base + 2] << 8) >> 1) > minX
                        && platforms[base] - ((platforms[base + 2] << 8) >> 1) < maxX
                        && platforms[base + 1] > minY
                        && platforms[base + 1] - (platforms[base + 3] << 8) < maxY) {
                    graphics.setClip(0, 0, 128, 160);
                    drawFrame(graphics, elementImages[platforms[base + 5]], elementBytes[platforms[base + 5]], platforms[base + 6], (platforms[base] << 3 >> 8) - camera[0], (platforms[base + 1] << 3 >> 8) - camera[1]);
                }
            }
        }
    }

    /**
     * Sets scroll limits for a map of width by height tiles, eight pixels each. A map smaller than
     * the screen is centred: width 10 is 80 pixels, padX = (128 - 80) >> 1 = 24, and both limits
     * become -24. Width 20 gives limits 0 and 32. A size of zero or less sets the minimum to 0 and
     * leaves the maximum unchanged.
     */
    private static void setCameraLimits(int width, int height) {
        int padX = 0;
        int padY = 0;
        if (width << 3 < 128 && width > 0) {
            padX = (128 - (width << 3)) >> 1;
        }
        if (height << 3 < 160 && height > 0) {
            padY = (160 - (height << 3)) >> 1;
        }
        camera[2] = -padX;
        camera[3] = -padY;
        if (width > 0) {
            camera[4] = (width << 3) - 128 + padX;
        }
        if (height > 0) {
            camera[5] = (height << 3) - 160 + padY;
        }
    }

    /**
     * Points cameraTarget and targetBase at a record and sets the follow mode camera[6], with the
     * look-ahead camera[9] at zero. Asking for mode 0 while 0 already runs leaves the look-ahead
     * alone; any other call resets it, even for the mode already in use.
     */
    private static void setCameraTarget(int[] records, int base, int followMode) {
        cameraTarget = records;
        targetBase = base;
        if (followMode != 0 || camera[6] != 0) {
            camera[6] = followMode;
            camera[9] = 0;
        }
    }

    /**
     * Starts sequence seq on the record at base: the frame (field 4) and tick (field 5) go to
     * zero, and field 7 takes the last frame number that advanceAnimFrame compares against.
     */
    private static void startAnim(int[] records, int base, int seq) {
        records[base + 6] = seq;
        records[base + 4] = 0;
        records[base + 5] = 0;
        records[base + 7] = animTable[seq * 6 + 1];
    }

    /**
     * Steps the record's animation by one tick. It returns 1 only when a sequence with flag 0x20
     * runs past its last frame, and 0 otherwise.
     */
    private static int advanceAnimFrame(int[] records, int base) {
        int done = 0;

        // A frame of -1 marks a stopped animation, which stays as it is.
        if (records[base + 4] < 0) {
            return done;
        }

        int seqOff = records[base + 6] * 6;
        records[base + 5] = records[base + 5] + 1;

        // Ticks count up past the table value: with a value of 2, the frame moves on every third
        // call.
        if (records[base + 5] > animTable[seqOff + 2]) {
            records[base + 5] = 0;
            records[base + 4] = records[base + 4] + 1;

            // Past the last frame, with no next sequence, flag 0x10 stops at -1, flag 4 holds the
            // last frame, and otherwise play loops to frame 0. When a next sequence exists, it
            // starts from its own first frame.
            if (records[base + 4] > records[base + 7]) {
                if ((animTable[seqOff + 5] & 0x20) != 0) {
                    done = 1;
                }

                if (animTable[seqOff + 3] == -1) {
                    if ((animTable[seqOff + 5] & 0x10) != 0) {
                        records[base + 4] = -1;
                    } else if ((animTable[seqOff + 5] & 4) != 0) {
                        records[base + 4] = records[base + 4] - 1;
                    } else {
                        records[base + 4] = 0;
                    }
                } else {
                    startAnim(records, base, animTable[seqOff + 3]);
                }
            }
        }

        return done;
    }

    /**
     * Draws the HUD for modes 0 and 4 unless displayMode is 4: two bars, the current item icon, the
     * save notice, two timers, the item-6 count out of ten and the side gauge. Number text is cached and rebuilt only
     * when the shown value changes.
     */
    private static void drawHud(Graphics graphics) {
        switch (mode) {
            case 0:
            case 4:
                if (displayMode == 4) {
                    return;
                }

                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.drawRect(10, 10, 67, 5);

                int barWidth;
                if (playerState[17] > 0) {
                    // Health runs 0 to 1000 over 64 pixels; a small positive value such as 15
                    // gives 0 and is raised to 1 so it stays visible.
                    barWidth = 64 * playerState[17] / 1000;

                    if (barWidth == 0 && playerState[17] > 0) {
                        barWidth = 1;
                    }

                    // While cheatFlags[2] is set, the bar switches between two colours each time bit
                    // 256 of uptime flips; otherwise it keeps the outline colour.
                    if (cheatFlags[2] != 0) {
                        if ((uptime & 256) != 0) {
                            graphics.setColor(16776960);
                        } else {
                            graphics.setColor(10066176);
                        }
                    }

                    graphics.fillRect(12, 12, barWidth, 2);
                }

                if (activeSprite > -1) {
                    graphics.setColor(16750848);
                    graphics.drawRect(10, 1, 67, 5);

                    if (sprites[activeSprite + 14] > 0) {
                        // The bar's maximum comes from badTable at the sprite's field 23 plus 2.
                        int maxHp = badTable[sprites[activeSprite + 23] + 2];
                        barWidth = 64 * sprites[activeSprite + 14] / maxHp;

                        if (barWidth == 0 && sprites[activeSprite + 14] > 0) {
                            barWidth = 1;
                        }

                        graphics.fillRect(12, 3, barWidth, 2);
                    }
                }

                // showIcon sets these; the icon shows while iconTimer is positive.
                if (iconTimer > 0 && iconIndex >= 0) {
                    drawItemIcon(graphics, iconIndex, 118, 10, 20 + 4);
                }

                if (saveNoticeTimer > 0) {
                    GameScreen.drawText(graphics, 128, 17, 0);
                }

                if (mode == 4) {
                    int totalSeconds;
                    // playerState[19] divided by 1000 is shown as minutes and seconds, so 125000
                    // gives 125 and the text 2:05.
                    if (playerState[19] / 1000 != shownTrialTime) {
                        totalSeconds = playerState[19] / 1000;
                        shownTrialTime = totalSeconds;
                        trialTimeText.setLength(0);
                        trialTimeText.append(totalSeconds / 60);
                        trialTimeText.append(':');
                        trialTimeText.append((totalSeconds % 60) / 10);
                        trialTimeText.append(totalSeconds % 10);
                    }

                    GameScreen.drawString(78, 19, 0, trialTimeText.toString().toCharArray(), 0, trialTimeText.length(), 0, 8 + 16);
                    graphics.setClip(0, 0, 128, 160);
                    drawFrame(graphics, itemsImage, itemsData, 22, 10, 19);

                    // itemCounts[6] is shown as a count out of ten.
                    if (itemCounts[6] != shownCount) {
                        shownCount = itemCounts[6];
                        countText.setLength(0);
                        countText.append(":");
                        countText.append(shownCount);
                        countText.append("/10");
                    }

                    // itemsData[132] is field 0, the width, of frame 22 (22 times 6), so the text
                    // starts one pixel right of that icon.
                    GameScreen.drawString(10 + itemsData[132] + 1, 19, 0, countText.toString().toCharArray(), 0, countText.length(), 0, 4 + 16);
                }

                if (shownCountdown >= 0) {
                    // The countdown in countdowns[shownCountdown] is divided by 1000, and minutes appear
                    // only from 60 up, so 59000 shows 59 and 75000 shows 1:15.
                    if (countdowns[shownCountdown] / 1000 != shownSeconds) {
                        shownSeconds = countdowns[shownCountdown] / 1000;
                        countdownText.setLength(0);

                        if (shownSeconds >= 60) {
                            countdownText.append(shownSeconds / 60);
                            countdownText.append(':');
                        }

                        countdownText.append((shownSeconds % 60) / 10);
                        countdownText.append(shownSeconds % 10);
                    }

                    GameScreen.drawString(81, 12, 0, countdownText.toString().toCharArray(), 0, countdownText.length(), 0, 4 + 16);
                }

                // The gauge below is drawn only when playerState[13] is 38 and leapState[3] is 0.
                if (playerState[13] != 38 || leapState[3] != 0) {
                    break;
                }

                int x;
                int fillFrame;
                int backFrame;
                // leapState[4] picks the side: left of 56 by the width of frame 0, or right of 72
                // by that width, each with its own set of frames.
                if (leapState[4] == 0) {
                    x = 56 - fchudData[0];
                    fillFrame = 0;
                    backFrame = 5;
                } else {
                    x = 72 + fchudData[0];
                    fillFrame = 6;
                    backFrame = 11;
                }

                // fillLevel scales leapState[2] against leapState[8] to 21 steps: 3 of 10 gives 63 / 10 =
                // 6, which adds 4 to the frame.
                int fillLevel = leapState[2] * 21 / leapState[8];

                if (fillLevel <= 6) {
                    fillFrame = fillFrame + 4;
                } else if (fillLevel <= 7) {
                    fillFrame = fillFrame + 3;
                } else if (fillLevel <= 8) {
                    fillFrame = fillFrame + 2;
                } else if (fillLevel <= 9) {
                    fillFrame = fillFrame + 1;
                }

                graphics.setClip(0, 0, 128, 160);
                drawFrame(graphics, fchudImage, fchudData, backFrame, x, 72);
                // The clip top sits fillLevel plus two pixels above 72, so a larger fillLevel shows more of
                // the frame drawn next.
                graphics.setClip(0, 72 - (fillLevel + 2), 128, 160);
                drawFrame(graphics, fchudImage, fchudData, fillFrame, x, 72);
                int keyIcon = 1;

                // Values other than these six keep icon 1; the frame drawn is 12 plus the icon
                // number.
                switch (leapState[6]) {
                    case 512:
                        keyIcon = 1;
                        break;
                    case 2048:
                        keyIcon = 3;
                        break;
                    case 4096:
                        keyIcon = 4;
                        break;
                    case 16384:
                        keyIcon = 6;
                        break;
                    case 32768:
                        keyIcon = 7;
                        break;
                    case 131072:
                        keyIcon = 9;
                        break;
                }

                graphics.setClip(0, 0, 128, 160);
                drawFrame(graphics, fchudImage, fchudData, keyIcon + 12, x, 72);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
        }
    }

    /**
     * Draws item index's frame from the items sheet at x, y, moved by the bits in alignment: bit
     * 16 moves down by the frame height and bit 2 by half of it; bit 4 moves right by half the
     * width and bit 8 left by half. Indices outside 0 to 26 draw nothing.
     */
    public static void drawItemIcon(Graphics graphics, int index, int x, int y, int alignment) {
        if (index >= 27 || index < 0) {
            return;
        }

        int base = itemTable[index * 6 + 4] * 6;

        if ((alignment & 16) != 0) {
            y += itemsData[base + 5];
        } else if ((alignment & 2) != 0) {
            y += itemsData[base + 5] >> 1;
        }

        if ((alignment & 4) != 0) {
            x += itemsData[base] >> 1;
        } else if ((alignment & 8) != 0) {
            x -= itemsData[base] >> 1;
        }

        graphics.setClip(0, 0, 128, 160);
        drawFrame(graphics, itemsImage, itemsData, itemTable[index * 6 + 4], x, y);

        // Items with bit 4 show a count of up to three digits at the icon's horizontal centre.
        if ((itemTable[index * 6] & 4) != 0) {
            int countItem = index;

            // Bit 1 redirects the count through weaponStats: item 7 shows itemCounts[0] and item 10
            // shows itemCounts[26]; items not listed keep their own index.
            if ((itemTable[index * 6] & 1) != 0) {
                for (int k = 0; k < 4; k++) {
                    if (weaponStats[k * 5] == index) {
                        countItem = weaponStats[k * 5 + 3];
                        break;
                    }
                }
            }

            // The returned value is passed as the number of characters of GameScreen.scratchChars to
            // draw.
            int labelLength = GameScreen.formatInt(itemCounts[countItem], 3, 0);
            GameScreen.drawString(x + (itemsData[base] >> 1), y, 2, GameScreen.scratchChars, 0, labelLength, 0, 8 + 32);
        }
    }

    /**
     * A negative index hides the icon, 0 to 26 shows it with iconTimer set to 20, and larger
     * values change nothing.
     */
    private static void showIcon(int index) {
        if (index < 0) {
            iconTimer = 0;
        } else if (index < 27) {
            iconIndex = index;
            iconTimer = 20;
        }
    }

    /**
     * Counts, from 0 to 4, the open sides of cell whose neighbour in that direction has the side
     * given by oppositeSide(dir) open. At the grid edge neighbourCell returns the cell itself, so
     * that test reads the cell's own bits.
     */
    private static int countMatches(int cell) {
        int count = 0;

        for (int dir = 0; dir < 4; dir++) {
            if ((board[cell] & (1 << dir)) != 0) {
                if ((board[neighbourCell(cell, dir)] & (1 << oppositeSide(dir))) != 0) {
                    count++;
                }
            }
        }

        return count;
    }

    // Rotates the four side bits of a cell by the given number of quarter turns.
    private static void rotateCell(int cell, int steps) {
        int value = board[cell] & 0xF;

        while (steps > 0) {
            // Bit 3 wraps round to bit 0, so one step moves every side on by one direction: 1001
            // shifts to 10010, ORed with 1 gives 10011, and the mask leaves 0011.
            value <<= 1;
            value = value | (value >>> 4);
            steps--;
        }

        // Only the low four bits are replaced; any higher bits of the cell are kept.
        board[cell] &= 0xFFFFFFF0;
        board[cell] |= value & 0xF;
    }

    // Cells form a 5x5 grid; at the edge the cell itself is returned.
    private static int neighbourCell(int cell, int dir) {
        // Direction 0 is the row above, 1 the next column, 2 the row below and 3 the column
        // before; any other direction returns the cell unchanged.
        int col = cell % 5;
        int row = cell / 5;

        switch (dir) {
            case 0:
                if (--row >= 0) {
                    cell = row * 5 + col;
                }
                break;

            case 1:
                if (++col < 5) {
                    cell = row * 5 + col;
                }
                break;

            case 2:
                if (++row < 5) {
                    cell = row * 5 + col;
                }
                break;

            case 3:
                if (--col >= 0) {
                    cell = row * 5 + col;
                }
        }

        return cell;
    }

    /*
     * Builds and tracks a 5x5 grid puzzle in which each cell's low four bits mark its open sides, and
     * the goal is to turn tiles until every target cell is linked to the source. startLevel drives
     * generation. It places the source and targets, fills the rest with four-way tiles, prunes and
     * trims them, scrambles them while counting the quarter turns needed to undo that, and retries
     * until the count fits the difficulty band. updateConnections floods the connected flag out from the
     * source, and isSolved reads it. Slot 0 of boardBackup holds the scrambled start for restarts, and
     * slot 1 holds the solved layout. updateMoveText rebuilds the two status strings from the move
     * counters and the variant's puzzle level.
     */

	public static int gameState;


	public static void failPuzzle() {
		puzzlePhase = 3;
	}


	/**
	 * Clamps into 0..4, the only values the difficulty switches in startLevel map to non-zero
	 * tables; e.g. 7 becomes 4 and -2 becomes 0.
	 */
	public static void setDifficulty(int difficulty) {
		int clamped = difficulty;
		if (difficulty < 0) {
			clamped = 0;
		}

		if (clamped > 4) {
			clamped = 4;
		}

		puzzleDifficulty = clamped;
	}


	private static void resetPuzzle() {
		prevKeys = 0;
		repeatCountdown = 4L;
		puzzlePhase = 0;
		endDelay = 50L;
		animTick = 0;
		cursor = 0;
		moveBudget = 0;
		movesLeft = 0;
	}


	/**
	 * Only raises the stored value, so a lower difficulty never overwrites a better record;
	 * storyPuzzle suppresses recording entirely.
	 */
	private static void recordBest(boolean success) {
		if (success && !storyPuzzle) {
			if (puzzleLevels[puzzleVariant] < puzzleDifficulty) {
				puzzleLevels[puzzleVariant] = puzzleDifficulty;
			}
		}
	}


	/**
	 * Bits 16 and 64 fire only on the press edge, with no auto-repeat. Any other held state fires
	 * once on change, then on every fourth call while unchanged, since repeatCountdown counts 4, 3, 2, 1
	 * before reloading.
	 */
	private static boolean shouldAcceptKeys() {
		if ((keyState & 16) != 0 || (keyState & 64) != 0) {
			if ((prevKeys & 16) == 0 && (prevKeys & 64) == 0) {
				prevKeys = keyState;
				return true;
			} else {
				prevKeys = keyState;
				return false;
			}
		} else if (keyState == prevKeys) {
			if ((repeatCountdown -= 1L) > 0L) {
				return false;
			} else {
				repeatCountdown = 4L;
				return true;
			}
		} else {
			repeatCountdown = 4L;
			prevKeys = keyState;
			return true;
		}
	}

	/**
	 * Generate a random number between 0 and indexCount - 1.
	 */
	private static int randomBelow(int indexCount) {
		// A zero bound would make the modulo throw, so it returns 0 instead.
		if (indexCount == 0) {
			return 0;
		}
		int value;
		// The remainder keeps the sign of nextRandom's result, so negating it maps e.g. -7 % 5 =
		// -2 to 2 and keeps the range 0..indexCount-1.
		if ((value = nextRandom() % indexCount) < 0) {
			value = -value;
		}

		return value;
	}


	private static void finishPuzzle(int phase) {
		puzzlePhase = phase;
		endDelay = 50L;
	}


	public static void startLevel() {
		movesText = new char[64];
		movesTextLength = 0;
		boardText = new char[64];
		boardTextLength = 0;
		resetPuzzle();
		if (!storyPuzzle) {
			// With puzzleLevels capped at 24, integer division gives difficulty 0..4; e.g. 13 / 5 = 2.
			int stars = puzzleLevels[puzzleVariant];
			puzzleDifficulty = stars / 5;
		}
		switch (puzzleVariant) {
			case 1:
				board = new int[25];
				boardBackup = new int[50];
				break;
		}

		randomSeed = System.currentTimeMillis();
		resetPuzzle();
		switch (puzzleVariant) {
			case 1:
				// Each pass builds a whole candidate board; every continue below discards it and
				// starts over with fresh random cells.
				do {
					for (int cell = 0; cell < 25; ++cell) {
						board[cell] = 0;
					}

					flowTimer = 3;
					updateMoveText(0, 0);
					int endpointCount;
					switch (puzzleDifficulty) {
						case 0:
							endpointCount = 2;
							break;
						case 1:
							endpointCount = 3;
							break;
						case 2:
							endpointCount = 4;
							break;
						case 3:
							endpointCount = 5;
							break;
						case 4:
							endpointCount = 6;
							break;
						default:
							endpointCount = 0;
					}

					// Minimum Target Moves
					int count;
					int targetMin;
					switch (puzzleDifficulty) {
						case 0:
							targetMin = 3;
							break;
						case 1:
							targetMin = 5;
							break;
						case 2:
							targetMin = 7;
							break;
						case 3:
							targetMin = 8;
							break;
						case 4:
							targetMin = 10;
							break;
						default:
							targetMin = 0;
					}

					int targetMax;
					switch (puzzleDifficulty) {
						case 0:
							targetMax = 6;
							break;
						case 1:
							targetMax = 10;
							break;
						case 2:
							targetMax = 14;
							break;
						case 3:
							targetMax = 25;
							break;
						case 4:
							targetMax = 30;
							break;
						default:
							targetMax = 0;
							break;
					}

					int bonusMoves;
					switch (puzzleDifficulty) {
						case 0:
							bonusMoves = 1;
							break;
						case 1:
							bonusMoves = 2;
							break;
						case 2:
							bonusMoves = 3;
							break;
						case 3:
							bonusMoves = 4;
							break;
						case 4:
							bonusMoves = 5;
							break;
						default:
							bonusMoves = 0;
							break;
					}

					// count is stepped back on every rejected spot, so the loop ends only after
					// endpointCount endpoints are placed; each endpoint is a single-side tile.
					placeLoop: for (cursor = 0, count = 0; count < endpointCount; ++count) {
						// Erstelle eine zufällige Position für das Feld
						int i = randomBelow(5) * 5 + randomBelow(5);
						// Wenn das Feld bereits belegt ist
						if ((board[i] & 15) != 0) {
							--count;
						} else {
							// Eine zufällige Richtung wählen
							int randomSide = randomBelow(4);
							board[i] = 1 << randomSide;
							// Bestimme das Feld, dass sich in der jeweiligen Richtung befindet
							int neighbour = neighbourCell(i, randomSide);
							// Wenn das Feld nicht selber ist
							if (neighbour != i) {
								// The endpoint is rejected if any neighbour is already a source or
								// target, which keeps endpoints apart.
								for (int dir = 0; dir < 4; ++dir) {
									// Finde das Feld in der Richtung 0, 1, 2, 3
									int adjacent = neighbourCell(i, dir);
									// Angrenzendes Feld ist schon Quelle oder Ziel: Feld zurücksetzen
									if ((board[adjacent] & 96) != 0) {
										--count;
										board[i] = 0;
										continue placeLoop;
									}
								}

								if (count == 0) {
									// Das erste Feld wird zur Quelle
									board[i] |= 64;
								} else {
									// Alle weiteren müssen angeschlossen werden
									board[i] |= 32;
								}
							} else {
								// Richtung zeigt aus dem Brett: erneut versuchen
								--count;
								board[i] = 0;
							}
						}
					}

					// Every cell that is not an endpoint becomes fully open, so the first isSolved
					// check only fails when an endpoint faces another endpoint's back.
					for (int cell = 0; cell < 25; ++cell) {
						if ((board[cell] & 15) == 0 && (board[cell] & 96) == 0) {
							board[cell] = 15;
						}
					}

					updateConnections();
					if (!isSolved()) {
						continue;
					}

					// Überflüssige Felder entfernen, solange das Brett lösbar bleibt
					for (int cell = 0; cell < 25; ++cell) {
						if ((board[cell] & 96) == 0) {
							int saved = board[cell];
							board[cell] = 0;
							updateConnections();
							if (!isSolved()) {
								board[cell] = saved;
							}
						}
					}

					// Trims each surviving tile's sides to those that point on board and meet a
					// matching side, then adds one random side, so tiles are not just the exact
					// solution path.
					for (int cell = 0; cell < 25; ++cell) {
						if ((board[cell] & 96) == 0 && (board[cell] & 15) != 0) {
							for (int side = 0; side < 4; ++side) {
								int neighbour = neighbourCell(cell, side);
								if (cell == neighbour) {
									board[cell] &= ~(1 << side);
								} else if ((board[cell] & 1 << side) != 0) {
									if ((board[neighbour] & 1 << oppositeSide(side)) == 0) {
										board[cell] &= ~(1 << side);
									}
								}
							}

							int side = randomBelow(4);
							board[cell] |= 1 << side;
						}
					}

					updateConnections();
					// Slot 1 keeps this solved arrangement before scrambling.
					saveBoard(1);
					moveBudget = 0;

					for (int cell = 0; cell < 25; ++cell) {
						if ((board[cell] & 15) != 0 && (board[cell] & 96) == 0) {
							int best = countMatches(cell);
							int bestRotation = 0;

							// After the initial count, three single steps are tried. Using <=
							// means ties favour later rotations, so the scramble picks the
							// orientation with the fewest matching sides.
							for (int rotation = 1; rotation < 4; ++rotation) {
								rotateCell(cell, 1);
								int matches;
								if ((matches = countMatches(cell)) <= best) {
									best = matches;
									bestRotation = rotation;
								}
							}

							// The loop has already applied three steps, so bestRotation + 1 more
							// brings the total to bestRotation + 4.
							rotateCell(cell, bestRotation + 1);
							if (bestRotation != 0) {
								int openSides = 0;

								for (int bit = 0; bit < 4; ++bit) {
									if ((board[cell] & 1 << bit) != 0) {
										++openSides;
									}
								}

								if (openSides != 4) {
									// Turns needed to return to the solved orientation; e.g.
									// bestRotation 1 costs 3 moves. A fully open tile looks the
									// same at every rotation and costs nothing.
									moveBudget += 4 - bestRotation;
								}
							}
						}
					}

					// The move count must lie in (targetMin, targetMax]; at difficulty 0 that
					// means 4 to 6 moves.
					if (moveBudget <= targetMin) {
						continue;
					}

					if (moveBudget > targetMax) {
						continue;
					}

					// Fills the cells pruned earlier with random decoy tiles, each pattern having
					// at least two open sides.
					for (int cell = 0; cell < 25; ++cell) {
						if ((board[cell] & 15) == 0) {
							board[cell] = new int[]{
									15,
									11,
									7,
									14,
									13,
									6,
									12,
									3,
									9,
									5,
									10
							}[randomBelow(11)];
						}
					}

					updateConnections();
					boolean targetConnected = false;

					scan: for (int column = 0; column <= 4; ++column) {
						for (int row = 0; row <= 4; ++row) {
							int index = row * 5 + column;
							// A target already connected after scrambling would give part of the
							// answer away, so the board is regenerated.
							if ((board[index] & 32) != 0 && (board[index] & 16) != 0) {
								targetConnected = true;
								break scan;
							}
						}
					}

					if (targetConnected) {
						continue;
					}

					int connectedCount = 0;

					for (int column = 0; column < 5; ++column) {
						for (int row = 0; row < 5; ++row) {
							int index = row * 5 + column;
							if ((board[index] & 15) != 0 && (board[index] & 16) != 0) {
								++connectedCount;
							}
						}
					}

					// More than five tiles already connected to the source makes the board too
					// easy, so it is rejected.
					if (connectedCount > 5) {
						continue;
					}

					saveBoard(0);
					// The player's budget is the computed minimum plus a difficulty-based
					// allowance, e.g. 5 + 1 at difficulty 0.
					moveBudget += bonusMoves;
					updateMoveText(moveBudget, moveBudget);
					break;
				} while (true);

				panelHeight = 128;
				panelWidth = 128;
				break;
		}

		puzzlePhase = 1;
	}


	public static void restartLevel() {
		boolean success = false;
		// Read before resetPuzzle zeroes moveBudget, so the restored level keeps the same move
		// budget.
		int moves = moveBudget;
		switch (puzzleVariant) {
			case 1:
				resetPuzzle();
				restoreBoard(0);
				success = true;
				break;
			default:
				break;
		}

		if (success) {
			puzzlePhase = 1;
			updateMoveText(moves, moves);
		}
	}


	// Markiert alle Felder, die mit einer Quelle verbunden sind
	private static void updateConnections() {
		// Starts the flood from sources only, clearing stale connected flags left by earlier
		// states.
		for (int cell = 0; cell < 25; ++cell) {
			if ((board[cell] & 64) != 0) {
				board[cell] |= 16;
			} else {
				board[cell] &= ~16;
			}
		}

		boolean repeat;
		// Spreads the connected flag across any shared edge where both cells have the facing side
		// open. It repeats until a full pass adds nothing, since a single pass in index order can
		// miss cells reached later.
		do {
			repeat = false;

			for (int cell = 0; cell < 25; ++cell) {
				if ((board[cell] & 16) != 0) {
					for (int side = 0; side < 4; ++side) {
						int neighbour;
						if ((board[neighbour = neighbourCell(cell, side)] & 16) == 0 && (board[cell] & 1 << side) != 0 && (board[neighbour] & 1 << oppositeSide(side)) != 0) {
							board[neighbour] |= 16;
							repeat = true;
						}
					}
				}
			}
		} while (repeat);

		// Targets left unconnected lose bits 8..11.
		for (int cell = 0; cell < 25; ++cell) {
			if ((board[cell] & 32) != 0 && (board[cell] & 16) == 0) {
				board[cell] &= ~3840;
			}
		}
	}


	private static int oppositeSide(int side) {
		switch (side) {
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 0;
			case 3:
				return 1;
			default:
				return -1;
		}
	}


	/**
	 * True only when every target carries the connected flag; a board without targets counts as
	 * solved.
	 */
	private static boolean isSolved() {
		for (int column = 0; column <= 4; ++column) {
			for (int row = 0; row <= 4; ++row) {
				int index = row * 5 + column;
				if ((board[index] & 32) != 0 && (board[index] & 16) == 0) {
					return false;
				}
			}
		}
		return true;
	}


	private static void saveBoard(int slot) {
		int offset = 0;
		if (slot == 1) {
			offset = 25;
		}

		for (int cell = 0; cell < 25; ++cell) {
			boardBackup[offset + cell] = board[cell];
		}
	}


	private static void restoreBoard(int slot) {
		int offset = 0;
		if (slot == 1) {
			offset = 25;
		}

		for (int cell = 0; cell < 25; ++cell) {
			board[cell] = boardBackup[offset + cell];
		}
	}


	/**
	 * Variants 1 to 4 all end with puzzleVariant 1. Any other value is stored unchanged and later used
	 * as the puzzleLevels index. puzzleLevels is reloaded from the values saveProgress kept.
	 */
	public static void selectPuzzle(int variant, boolean fromScript) {
		storyPuzzle = fromScript;
		for (int i = 0; i < 5; ++i) {
			puzzleLevels[i] = GameScreen.variables[60 + i];
		}
		// Der übergebene Game-Mode wird als Grundlage gespeichert
		puzzleVariant = variant;

		if (variant == 4) {
			variant = 1;
		}

		if (variant == 2) {
			variant = 1;
		}

		if (variant == 3) {
			variant = 1;
		}

		switch (variant) {
			case 1:
				puzzleVariant = 1;
			default:
		}
	}

	public static boolean isComplete() {
		if (puzzlePhase == 2) {
			return true;
		}
		return false;
	}


	/**
	 * Builds two status lines: text 13, then used/budget as (newMoveBudget minus
	 * newMovesLeft)/newMoveBudget, and text 14, then (best + 1)/25. Each GameScreen call's return
	 * value is taken as the next write position or length.
	 */
	private static void updateMoveText(int newMovesLeft, int newMoveBudget) {
		movesLeft = newMovesLeft;
		moveBudget = newMoveBudget;
		movesTextLength = GameScreen.copyText(movesText, 0, 13, 0);
		movesText[movesTextLength] = 32;// ' ';
		++movesTextLength;
		int length = GameScreen.formatInt(moveBudget - movesLeft, 3, 0);
		movesTextLength = copyChars(movesText, GameScreen.scratchChars, movesTextLength, length);
		movesText[movesTextLength] = 47;// '/';
		++movesTextLength;
		length = GameScreen.formatInt(moveBudget, 3, 0);
		movesTextLength = copyChars(movesText, GameScreen.scratchChars, movesTextLength, length);
		boardTextLength = GameScreen.copyText(boardText, 0, 14, 0);
		boardText[boardTextLength] = 32;// ' ';
		++boardTextLength;
		length = GameScreen.formatInt(puzzleLevels[puzzleVariant] + 1, 3, 0);
		boardTextLength = copyChars(boardText, GameScreen.scratchChars, boardTextLength, length);
		boardText[boardTextLength] = 47;// '/';
		++boardTextLength;
		length = GameScreen.formatInt(25, 3, 0);
		boardTextLength = copyChars(boardText, GameScreen.scratchChars, boardTextLength, length);
	}


	/**
	 * Returns the index just past the copied characters, so calls can be chained to append.
	 */
	private static int copyChars(char[] dest, char[] src, int offset, int length) {
		for (int i = 0; i < length; ++i) {
			dest[i + offset] = src[i];
		}

		return length + offset;
	}

	public static void setPuzzleLevel(int index, int value) {
		puzzleLevels[index] = value;
		// The cap keeps startLevel's division by 5 within 0..4; negative values are stored
		// unchanged.
		if (puzzleLevels[index] >= 24) {
			puzzleLevels[index] = 24;
		}
	}

	/**
	 * Copies puzzleLevels to GameScreen.variables[60..64], which the "ddltomb8" record carries over
	 * a restart (selectPuzzle reads them back), then builds the next board.
	 */
	public static void saveProgress() {
		for (int i = 0; i < 5; ++i) {
			GameScreen.variables[60 + i] = puzzleLevels[i];
		}
		GameScreen.saveVariables();
		startLevel();
	}

	/**
	 * Sets every variant's puzzle level to value, capped as setPuzzleLevel caps it.
	 */
	public static void setProgress(int value) {
		for (int i = 0; i < 5; ++i) {
			setPuzzleLevel(i, value);
		}
	}

	public static int getPuzzleLevel(int index) {
		return puzzleLevels[index];
	}

	static int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Returns the live array, so changes made by the caller affect this state.
	 */
	static int[] getPendingQueue() {
		return pendingQueue;
	}

	static void startSlot(int soundSlot) {
		startPlayer(soundSlot);
	}

	static int decrementPending() {
		// Post-decrement, so the caller receives the count as it was before this call.
		return pendingCount--;
	}
}
