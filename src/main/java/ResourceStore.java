/*
 * Drives the whole program as a full-screen MIDP canvas with one game thread. The constructor
 * loads resource indexes and enters state 1. The first pass of run then builds the key, arctangent
 * and sine tables and the audio players, and switches to state 2. In state 2 each loop reads keys
 * and dispatches on cameraIndex2 to a splash, staged-loading, gameplay or script handler, then
 * repaints synchronously and sleeps to hold about 50 ms per frame. paint uses the same two-level
 * dispatch (timer, then cameraIndex2) to choose what to draw, while key events only write the
 * shared keyState that run consumes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all instances share one set of state; the constructor and run work as
 * if there is a single canvas.
 */
final class ResourceStore extends Canvas implements Runnable {

    /**
     * Set by the constructor; run uses its class to open audio resources and calls exitApp on it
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
    private static byte[] frameBuffer;
    private static int[] cellColors;
    /**
     * Bit set of held keys built from cellColors in keyPressed; several handlers in run clear it
     * after use so each press is seen once, and bit 0x01000000 marks a quick repeat of the same
     * key.
     */
    private static int keyState;
    /**
     * Loop passes left in the repeat window; keyPressed sets it to 5 and run counts it down once
     * per pass.
     */
    private static int animTick2;
    /**
     * Mask of the last press, including its repeat bit, compared against the next press.
     */
    private static int frameTick;
    /**
     * Step counter for the loading modes: negative values are wait frames, 0 releases everything,
     * and 0 up to scrollX - 1 are load steps.
     */
    private static int frameCounter2;
    /**
     * Number of load steps; also the total passed to the progress bar.
     */
    private static int scrollX;
    /**
     * Mode passed to setMode once loading has finished.
     */
    private static int scrollY;
    private static int checkpoint;
    /**
     * Passed to GameScreen.loadStage while loading, and set back to -1 when loading ends.
     */
    private static int lastKey = -1;
    /**
     * Nonzero makes the loading modes discard their work and restart; setState(3) sets it when
     * suspension happens mid-load.
     */
    public static int errorFlag;
    /**
     * Top-level state: 1 runs the one-time setup, 2 runs frames, 3 is suspended and 6 exits; in
     * paint, 1 and any other value fill the screen black.
     */
    private static int timer;
    /**
     * Sub-state inside state 2 that both run and paint switch on.
     */
    private static int cameraIndex2;
    /**
     * Set by showNotify while in state 3 so that run returns to state 2; hideNotify clears it.
     */
    private static boolean paused;
    /**
     * Set by hideNotify; while it is set, any pass through gameplay case 8 in run switches to mode
     * 9.
     */
    private static boolean isRunning;
    public static int currentLevel = -1;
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
    private static long elapsedTime;
    /**
     * Milliseconds from elapsedTime to the previous loop pass.
     */
    private static int dayTime;
    /**
     * Milliseconds since the previous pass, forced to 0 above 1000 so a long stall does not become
     * one huge step.
     */
    private static int delta;
    private static int[] soundTimers = new int[6];
    private static int historyIndex;
    /**
     * Sixteen byte switches. A nonzero entry 12 or 13 makes run call a GameScreen action once and
     * clear the entry. A nonzero entry 0 makes paint draw a small magenta square in the corner.
     */
    public static byte[] flags = new byte[16];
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
    private static int matchCount;
    public static int mode;
    public static int boardSize;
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
    private static boolean dirty;
    private static int playerIndex;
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
    private static String[] labels;
    private static int[] pendingQueue;
    private static int pendingCount;
    private static String[] labels2;
    private static int[][] dataTable;
    private static MIDlet midlet;
    private static String statusText = "";
    private static byte[] readBuffer;
    private static StringBuffer logBuffer = new StringBuffer();
    public static byte[] screenBuffer = new byte[1280];
    public static int displayMode;
    public static int[] playerState;
    public static int[] colors;
    public static int cursorX2;
    public static int cursorX3;
    public static boolean actionPending;
    public static boolean exitRequested;
    public static boolean needsRedraw;
    public static byte[] saveBuffer;
    private static int[] bestTimes;
    public static int frame;
    public static int level;
    private static int cameraIndex;
    private static int frameTotal;
    private static int[] frameWidths;
    private static int[] frameHeights;
    private static byte[][] framePixels;
    private static byte[][] frameData;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tileMap;
    private static int currentMap;
    private static byte[] dataA;
    private static byte[] itemData;
    private static int[] entityPos;
    private static int[] headerTable;
    private static int score;
    private static boolean gameOver;
    private static int[] moveState;
    private static boolean hasKey;
    private static int touchedTile;
    private static int[] activeSlots;
    private static int objectCount;
    private static int[] bossPos;
    private static byte[] enemyFlags;
    private static int entityCount;
    private static int combo;
    private static int[] entities2;
    private static boolean collided;
    private static boolean dirty2;
    private static int[] cameraBounds;
    private static boolean gameOver2;
    private static int coins;
    private static int[] actors;
    private static int coinCount;
    private static byte[] levelHeights;
    private static int curX;
    private static int curY;
    private static int[] endPoint;
    private static int[] checkpointPos;
    private static int[] bossData;
    private static int spawnTimer;
    private static int[] animTable2;
    private static int animBase;
    private static int[] pathPoints;
    private static int[] animTimers;
    private static int animIndex;
    private static int currentSegment;
    private static int actionDelay;
    private static boolean attacking;
    private static int stepCounter = 0;
    private static byte[] palette;
    private static byte[] solidTiles;
    private static byte[] dirTable = new byte[]{0, 5, 3, 3, 3, 3, 3, 3};
    private static int[] blockX;
    private static byte[] tileTypes;
    private static int[] activeIndices;
    private static int[] tileSeq;
    private static int actionCount;
    private static byte[] cameraY;
    private static int currentId;
    private static int dataPos;
    private static int dataEnd;
    private static int dataMark;
    public static byte[] conversionData;
    private static int[] bitmask;
    private static int[] dirDelta = new int[]{4, 0, 1, 0, 2, 0, 2, 2, 3, 2, 1, 3, 3, 3, 4, 3};
    private static byte[] spriteData;
    private static int[] enemyStats = new int[]{7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 0, 10, 10, 500, 26, 4};
    private static int[] badTable;
    private static int[] camera;
    private static int[] entities;
    private static int entityIndex;
    private static Image[] tileImages;
    private static int frameCount;
    private static Image[] iconImages;
    private static byte[] playerBytes;
    private static int charCount;
    private static Image[] enemyImages;
    private static byte[][] enemyBytes;
    private static int[] enemyImageBase;
    private static Image[] hazardImages;
    private static byte[][] hazardBytes;
    private static Image[] bossImages;
    private static byte[][] bossBytes;
    private static Image backgroundImage;
    private static byte[] holdsBytes;
    private static int[] animIds = new int[]{0x2b, 0x3b, 0x33, 0x31, 0x5f, 0x35, 0x37, 0x20, 0x22, 0x5b, 0x39, 0, 0, 0, 0x61, 0x43, 0, 0x45, 0, 0x5d, 
        0x3f, 0, 0, 0, 0x63, 0x6d, 0x6d, 0, 0, 0x6d, 0xaf, 0xb1, 0, 0, 0xb9, 0xa7, 0xa9, 0, 0, 0xb3, 0xab, 0, 
        0, 0, 0xb5, 0xad, 0, 0, 0, 0xb7, 0xbd, 0, 0, 0, 0xbf, 0xbb, 0xbb, 0, 
        0, 0xbb};
    private static short[] animTable;
    private static int[] mapMetrics = null;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image fchudImage;
    private static byte[] fchudData;
    private static Image itemsImage;
    private static byte[] itemsData;
    private static int iconIndex;
    private static int attackTimer;
    private static int hintTimer;
    private static int activeSprite;
    private static int checksum;
    private static int itemY;
    private static StringBuffer msgBuf;
    private static StringBuffer nameBuf;
    private static StringBuffer ammoText;
    private static int lastMinutes;
    private static int infoIndex;
    private static Image splashImage;
    private static int splashStep;
    private static int splashTime;
    private static int[] board;
    private static int[] boardBackup;
    private static int cursorTimer;
    /**
     * Set to 1 at the end of setup; only phase 1 makes the mode-1 load step fetch /pipes.png.
     */
    public static int boardPhase = 0;
    private static int prevKeys;
    private static long lastTime;
    private static int introPhase;
    private static long idleTimeout;
    private static int animTick;
    private static boolean alternateMusic;
    private static int cursor;
    private static int colStart;
    private static int coinsLeft;
    private static int blinkPhase = 0;
    private static int[] counters = new int[]{0, 0, 0, 0, 0};
    private static char[] charBuf;
    private static int charPos;
    private static char[] charBuf2;
    private static int charTotal;
    private static Image cellImage;
    private static int originX = 0;
    private static int originY = 0;

    /**
     * setState(1) sets running and makes timer 1, so paint starts clearing to black and the first
     * pass of run performs the one-time setup.
     */
    public ResourceStore(Tomb8_2D midlet) {
        // Baseline for the frame clock in run; dayTime then counts milliseconds from here.
        elapsedTime = System.currentTimeMillis();
        dayTime = 0;
        this.setFullScreenMode(true);
        game = midlet;
        resetSound();
        // The same object is kept both as game and as midlet.
        ResourceStore.midlet = midlet;
        readBuffer = new byte[6];
        loadFrameLengths();
        loadCatalog();
        setState(1);
        resetSound();
        animTick2 = 0;
        frameTick = 0;
        mode = 0;
        boardSize = -1;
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
     * Clearing paused drops any pending resume. When hidden during play, the canvas moves to state
     * 3 and stops the music. Setting frameCounter2 to -4 matters if a load was running:
     * setState(3) also set errorFlag, so after resume the counter goes to -3, the error resets it
     * to -2, then it reaches -1 and 0, which frees everything and restarts loading from step 0.
     */
    public final void hideNotify() {
        paused = false;
        if (timer == 2) { setState(3); isRunning = true; frameCounter2 = -4; stopMusic(); if (cameraIndex2 == 5) { dirty = false; GameScreen.saveFlags[1] = 0; if (GameScreen.stateId == 3) { GameScreen.flags[0] = 0; } } }
    }

    /**
     * Restarts the loop if stopped, drops held keys, sets GameScreen.refreshCountdown to 10 and,
     * in state 3, sets paused, which run turns into a return to state 2.
     */
    public final void showNotify() {
        startThread();
        keyState = 0x0000;
        GameScreen.refreshCountdown = 10;
        if (timer == 3) paused = true;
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
     * The low byte of the key code picks an index from frameBuffer, and cellColors turns that
     * index into a bit mask; both tables are built in run's state 1. Negative device codes wrap,
     * so -3 becomes 253, index 1 and mask 0x1.
     */
    public final void keyPressed(int keyCode) {
        keyState = cellColors[frameBuffer[keyCode & 0xff]];
        // The same mask within five loop passes adds bit 0x01000000. frameTick keeps that bit and
        // cellColors masks never contain it, so a third quick press of the same key does not match
        // and is not marked.
        if (animTick2 > 0 && frameTick == keyState) { keyState |= 0x01000000; } else { keyState &= 0xfeffffff; }
        animTick2 = 5;
        frameTick = keyState;
    }

    public final void run() {
        while (gameThread != null) {
            // Example: if dayTime is 1000 and the clock now reads 1050 ms after construction,
            // delta is 50 and dayTime becomes 1050.
            delta = (int) (System.currentTimeMillis() - elapsedTime) - dayTime;
            dayTime += delta;
            // The clamp comes after dayTime has advanced, so the clock stays exact while only the
            // oversized step is dropped.
            if (delta > 1000) delta = 0;
            if (animTick2 > 0) --animTick2;
            Object placeholder = null;
            // State 1 runs once, because it ends by calling setState(2).
            if (timer == 1) {
                // key code (low byte) -> key index
                frameBuffer = new byte[256];
                for (int idx = 0; idx < 256; ++idx) frameBuffer[idx] = 0;
                // key index -> key bit mask
                cellColors = new int[22];
                for (int idx = 0; idx < 22; ++idx) cellColors[idx] = 0;
                // Key codes 48 to 57 are the MIDP number keys 0 to 9, 42 is star and 35 is pound;
                // they get indexes 10 to 19, then 9 and 8.
                frameBuffer[48] = 10; frameBuffer[49] = 11; frameBuffer[50] = 12; frameBuffer[51] = 13;
                frameBuffer[52] = 14; frameBuffer[53] = 15; frameBuffer[54] = 16; frameBuffer[55] = 17; frameBuffer[56] = 18; frameBuffer[57] = 19;
                frameBuffer[42] = 9; frameBuffer[35] = 8;
                // Negative device key codes reach these slots through the low byte; for example,
                // -1 & 0xff is 255.
                frameBuffer[253] = 1; frameBuffer[252] = 2;
                frameBuffer[255] = 3; frameBuffer[254] = 4;
                frameBuffer[251] = 5; frameBuffer[250] = 6;
                frameBuffer[249] = 7; frameBuffer[248] = 20;
                cellColors[1] = 0x00000001;
                cellColors[2] = 0x00000002;
                cellColors[3] = 0x00000004;
                cellColors[4] = 0x00000008;
                cellColors[5] = 0x00000010;
                cellColors[9] = 0x00000080;
                cellColors[6] = 0x00000040;
                cellColors[7] = 0x00000020;
                cellColors[8] = 0x00040000;
                cellColors[9] = 0x00080000;
                // Indexes 10 to 19 can combine bits; index 14 (key 4) is 0x1001, so it sets bit
                // 0x1000 and also the bit of index 1.
                cellColors[10] = 0x00000180;
                cellColors[11] = 0x00000200;
                cellColors[12] = 0x00000404;
                cellColors[13] = 0x00000800;
                cellColors[14] = 0x00001001;
                cellColors[15] = 0x00002010;
                cellColors[16] = 0x00004002;
                cellColors[17] = 0x00008000;
                cellColors[18] = 0x00010008;
                cellColors[19] = 0x00020000;
                cellColors[20] = 0x00000080;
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
                        int base = outOffset;
                        byte value = (byte) startValue;
                        byte[] atanCopy = atanData;
                        current = value;
                        // Every row restarts at byte 16, so all eight rows read the same 64-bit
                        // mask from bytes 16 to 23, most significant bit first.
                        int byteIndex = 16;
                        int bitIndex = 7;
                        for (int k = 0; k < 64; ++k) {
                            // An entry is written before its bit is tested, so a set bit raises
                            // the next entry. Example: start 0, step 1 and first mask byte 0xA0
                            // give 0, 1, 1, 2.
                            angleTable[k + base] = (byte) current;
                            if ((atanCopy[byteIndex] & 1 << bitIndex) != 0) {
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
                String[] soundNamesCopy = soundNames;
                String[] musicNamesCopy = musicNames;
                int musicOk = 1;
                String[] musicList = musicNamesCopy;
                String[] soundList = soundNamesCopy;
                try {
                    // Seven slots: six sounds, then the music.
                    players = new Player[7]; labels = new String[7];
                    pendingQueue = new int[4]; pendingCount = 0;
                    for (int index = 0; index < 6; ++index) {
                        // A missing or unplayable sound leaves only its own slot null; loading
                        // goes on with the next one.
                        try { labels[index] = new String(new StringBuffer().append("/").append(soundList[index]).append(".wav").toString()); players[index] = Manager.createPlayer(game.getClass().getResourceAsStream(labels[index]), "audio/x-wav"); } catch (Exception ex) { players[index] = null; }
                    }
                    try {
                        // Runs once; a failure sets musicOk to 0, which is stored in midiCount.
                        for (int index = 0; index < 1; ++index) { labels[6] = new String(new StringBuffer().append("/").append(musicList[0]).append(".mid").toString()); players[6] = Manager.createPlayer(game.getClass().getResourceAsStream(labels[6]), "audio/midi"); }
                    } catch (Exception ex) { musicOk = 0; }
                    playerIndex = 6; midiCount = musicOk;
                } catch (Exception ex) { }
                readAppProperties(game);
                initTables();
                boardPhase = 1;
                System.gc();
                // setMode(2) selects the first sub-state. lastKey is 0 when save flag 0 is -1 and
                // 1 otherwise. setState(2) then leaves state 1, so this block never repeats.
                setMode(2);
                if (GameScreen.saveFlags[0] == -1) { lastKey = 0; } else { lastKey = 1; }
                setState(2);
            }
            if (timer == 6) { game.exitApp(); stopThread(); }
            if (timer == 3 && paused) { paused = false; setState(2); }
            if (timer == 2) {
                // Frame start time for the 50 ms pacing at the end of the pass.
                startTime = System.currentTimeMillis();
                updateKeys();
                if (flags[12] != 0) { flags[12] = 0; GameScreen.resetProgress(); }
                if (flags[13] != 0) { flags[13] = 0; GameScreen.unlockAll(); }
                switch (cameraIndex2) {
                    case 1: {
                        int nextStep = -1;
                        // Shows /logo0.png to /logo2.png for about three seconds each, then calls
                        // setMode(4). A negative splashStep first unloads GameScreen and advances
                        // at once; from -1 it moves to 0 and loads /logo0.png immediately.
                        int elapsed = (int) System.currentTimeMillis() - splashTime;
                        if (splashStep < 0) { GameScreen.unload(); }
                        if (elapsed > 3000 || splashStep < 0) {
                            ++splashStep; splashImage = null; System.gc();
                            if (splashStep >= 3) { nextStep = 4; } else { splashImage = loadImage(new StringBuffer().append("/logo").append(splashStep).append(".png").toString()); }
                            splashTime = (int) System.currentTimeMillis();
                        }
                        if (nextStep >= 0) setMode(4);
                        break;
                    }
                    case 2: case 4: case 6:
                        // One step per loop pass. At 0 everything from the previous mode is
                        // released (the HUD buffers only when mode is 0 or 4), errorFlag is
                        // cleared and the heap collected, and the same pass then runs step 0.
                        if (++frameCounter2 == 0) {
                            switch (mode) {
                                case 0: case 4: msgBuf = null; nameBuf = null; ammoText = null; itemsImage = null; itemsData = null; fchudData = null; fchudImage = null; break;
                                default: break;
                            }
                            freeStage(); cellImage = null; solidTiles = null; unloadMap(); tileTypes = null; spriteData = null; conversionData = null; badTable = null; endPoint = null; checkpointPos = null; bossData = null; animTable2 = null; pathPoints = null; animTimers = null; palette = null; entities2 = null; actors = null; bossPos = null; headerTable = null; entityPos = null; activeSlots = null; touchedTile = 0; activeIndices = null; tileSeq = null; actionCount = 0; blockX = null; moveState = null; colors = null; playerState = null; board = null;
                            GameScreen.unload(); errorFlag = 0; System.gc();
                        }
                        // A failed step waits two passes (-2, then -1) and restarts at 0, which
                        // frees and reloads everything.
                        if (errorFlag != 0) { frameCounter2 = -2; errorFlag = 0; break; }
                        // Steps scrollX and scrollX + 1 do nothing; at scrollX + 2 the mode held
                        // in scrollY begins.
                        if (frameCounter2 == scrollX + 2) { lastKey = -1; setMode(scrollY); break; }
                        if (frameCounter2 >= 0 && frameCounter2 < scrollX) {
                            // The bits above the low two pick a group of four steps, and the low
                            // two bits pick the sub-step. Example: step 13 is group 3, sub-step 1,
                            // which loads /items.png and /items.bin in modes 0 and 4.
                            switch (frameCounter2 >> 2) {
                                case 0: GameScreen.loadStage(checkpoint, frameCounter2 & 3, lastKey); break;
                                case 1: loadStage(frameCounter2 & 3); break;
                                case 2: {
                                    int sub = frameCounter2 & 3;
                                    switch (mode) {
                                        case 0: case 4: loadStage2(sub); break;
                                        case 1: {
                                            int subIndex = sub;
                                            switch (boardPhase) {
                                                case 1: {
                                                    int slot = subIndex;
                                                    try {
                                                        switch (slot) {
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
                                    int sub = frameCounter2 & 3;
                                    switch (mode) {
                                        case 0: case 4:
                                            try {
                                                switch (sub) {
                                                    case 0: fchudImage = loadImage("/fchud.png"); fchudData = loadResource("/fchud.bin"); break;
                                                    case 1: itemsImage = loadImage("/items.png"); itemsData = loadResource("/items.bin"); break;
                                                    // Sub-steps 2 and 3 create fresh buffers and reset
                                                    // several counters and sentinels, using -1 where no
                                                    // value is held yet.
                                                    case 2: nameBuf = new StringBuffer(); lastMinutes = -1; ammoText = new StringBuffer(); infoIndex = -1; break;
                                                    case 3: attackTimer = 0; hintTimer = 0; activeSprite = -1; checksum = -1; msgBuf = new StringBuffer(); itemY = -1; break;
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
                    // Runs the game step, then switches to mode 9 if hideNotify set isRunning, or
                    // if key bit 0x20 (index 7) is down in mode 1, 2 or 5. keyState is cleared
                    // first, so that press is not seen again.
                    case 8: updateGame(); if (isRunning || ((keyState & 0x20) != 0 && (mode == 1 || mode == 2 || mode == 5))) { keyState = 0x0000; setMode(9); } break;
                    // In mode 1 with alternateMusic set, GameScreen is moved to state 6, ignoring
                    // any failure, and mode 10 follows; otherwise mode 8 follows.
                    case 7: if (mode == 1 && alternateMusic) { try { GameScreen.changeState(6); } catch (Exception ex) { } setMode(10); } else { setMode(8); } break;
                    // Scripts get this pass's keys only; clearing keyState after the call means a
                    // held key is passed once.
                    case 5: case 3: GameScreen.runScript(keyState); keyState = 0x0000; break;
                    // Same as the script case, but GameScreen.refreshCountdown is also set to 1 on
                    // every pass.
                    case 10: case 9: GameScreen.refreshCountdown = 1; GameScreen.runScript(keyState); keyState = 0x0000; break;
                    default: break;
                }
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                System.currentTimeMillis();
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
            switch (timer) {
                case 2:
                    switch (cameraIndex2) {
                        case 1: {
                            Graphics graphics = canvasGraphics;
                            canvasGraphics.setGrayScale(255);
                            graphics.fillRect(0, 0, 128, 160);
                            // Anchor 3 is HCENTER | VCENTER, which centers the logo on the
                            // screen's midpoint.
                            if (splashImage != null) graphics.drawImage(splashImage, 64, 80, 3);
                            break;
                        }
                        case 2: case 4: case 6: {
                            Graphics graphics = canvasGraphics;
                            GameScreen.clearScreen(canvasGraphics);
                            // Progress is frameCounter2 out of scrollX load steps.
                            GameScreen.drawProgressBar(graphics, frameCounter2, scrollX);
                            break;
                        }
                        case 3: case 5: GameScreen.renderScene(canvasGraphics); break;
                        case 8:
                            paintScene(canvasGraphics);
                            drawHud(canvasGraphics);
                            // The scene overlay is drawn only for displayMode 1, 2 or 4; otherwise
                            // GameScreen.drawBlock is called with 0, 0, 255, 1.
                            if (displayMode == 1 || displayMode == 2 || displayMode == 4) { GameScreen.renderScene(canvasGraphics); } else { GameScreen.drawBlock(0, 0, 255, 1); }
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
        if (flags[0] != 0) {
            canvasGraphics.setClip(0, 0, 128, 160); canvasGraphics.setColor(0xff00ff); canvasGraphics.fillRect(0, 0, 2, 2);
        }
    }

    /**
     * Every change clears keyState, so a key held across the change is dropped. Only state 1 sets
     * running, and only state 3 does further work.
     */
    public static void setState(int newState) {
        keyState = 0x0000;
        timer = newState;
        switch (newState) {
            case 0: break;
            case 1: running = true; break;
            case 2: break;
            case 3:
                // Suspension during loading only raises errorFlag; on resume the loading case
                // restarts from scratch.
                if (cameraIndex2 == 2 || cameraIndex2 == 4 || cameraIndex2 == 6) { errorFlag = 1; break; }
                // currentLevel becomes stateId when stageId is 3 and stateId is not -1 or 0, or
                // when stageId is 4 and stateId is not -1, 0 or 1. It stays unchanged for stageId
                // 3 with stateId 0, or stageId 4 with stateId 0 or 1, and becomes -1 in all other
                // cases. Example: stageId 4 with stateId 5 gives 5; stageId 3 with stateId -1
                // gives -1.
                if (GameScreen.stageId == 3 && GameScreen.stateId != -1) { if (GameScreen.stateId != 0) { currentLevel = GameScreen.stateId; } } else if (GameScreen.stageId == 4 && GameScreen.stateId != -1) { if (GameScreen.stateId != 1 && GameScreen.stateId != 0) { currentLevel = GameScreen.stateId; } } else { currentLevel = -1; }
                break;
            default: break;
        }
    }
}
