/*
 * Loads, draws and frees the graphics of a level. loadResources fills static image and data tables
 * in numbered stages, driven by bit masks in the level's record; unloadResources drops them again.
 * The draw methods walk flat int arrays of records and look up frames in the shared animation
 * table. Positions are in tile units with eight fraction bits; << 3 >> 8 turns them into pixels,
 * and the camera scroll is subtracted to place them on the 128 by 160 clip. Animation state lives
 * in each record and is stepped by advanceAnimFrame, and the last helpers work on a 5 by 5 board
 * of four-sided cells.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is in static fields so the load and draw helpers share it without instances; records
 * sit in flat arrays addressed as record number times record size plus field.
 */
final class ResourceStore extends Canvas implements Runnable {
    /**
     * Off-screen image of 136 by 168, created in stage 0, eight pixels larger each way than the
     * 128 by 160 clip used for drawing; backGraphics draws into it.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static byte[] frameBuffer;
    private static Image fchudImage;
    private static byte[] fchudData;
    public static int[] colors;
    public static int level;
    /**
     * Six bytes per level: byte 1 is the tile image number, byte 2 the element sheet mask, byte 3
     * the enemy type mask and byte 4 the hazard sheet mask, one bit per sheet.
     */
    private static byte[] levelInfo;
    public static int mode;
    public static int displayMode;
    private static int timer;
    /**
     * Elements 2 and 3 hold the position, in tile units with eight fraction bits, where the player
     * frame is drawn while dirty2 is set.
     */
    private static int[] cameraBounds;
    private static int dayTime;
    private static Image itemsImage;
    private static byte[] itemsData;

    private static Image backgroundImage;
    private static byte[] holdsBytes;
    private static int checksum;

    private static int itemY;
    private static Image[] iconImages;
    private static byte[] playerBytes;
    /**
     * Number of player images loaded, kept so unloadResources clears exactly that many slots.
     */
    private static int charCount;
    private static Image[] enemyImages;
    private static byte[][] enemyBytes;
    /**
     * For each enemy type, the index in enemyImages of its first image, because all types share
     * the same eight slots.
     */
    private static int[] enemyImageBase;
    private static Image[] hazardImages;
    private static byte[][] hazardBytes;
    private static Image[] bossImages;
    private static byte[][] bossBytes;
    /**
     * Six shorts per sequence: first frame, last frame number, ticks per frame, next sequence or
     * -1, chained sequence drawn on top or -1, and flag bits.
     */
    private static short[] animTable;
    private static int[] blockX;
    private static int[] bossData;
    /**
     * Offset of the tracked actor's record in entities2, already multiplied by 25; a value below
     * zero hides the second bar.
     */
    private static int activeSprite;
    private static int attackTimer;
    private static int iconIndex;
    private static int hintTimer;
    private static int lastMinutes;
    /**
     * nameBuf, msgBuf and ammoText cache HUD text and are rebuilt only when lastMinutes, itemY or
     * infoIndex no longer match the value to show.
     */
    private static StringBuffer nameBuf;
    private static StringBuffer msgBuf;
    private static StringBuffer ammoText;
    private static int infoIndex;
    /**
     * Six bytes per item: byte 0 holds flags (4 shows a count, 1 looks the count up through
     * enemyStats) and byte 4 is the frame in the items sheet.
     */
    private static byte[] itemTable;
    /**
     * Five ints per record; drawItemIcon matches field 0 against an item index and shows the count
     * stored at the colors index in field 3.
     */
    private static int[] enemyStats = {7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 0, 10, 10, 500, 26, 4};
    private static int[] badTable;

    private static int[] valueTable;
    private static int selectedIndex = -1;
    /**
     * Set to 1 when any stage of loadResources throws; nothing here clears it.
     */
    public static int loadError;
    private static boolean stateFlag;
    public static int nextIndex = -1;
    private static long lastTime;
    private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud"};
    /**
     * Only flags[2] is read here; it makes the health bar flash.
     */
    public static byte[] flags = new byte[16];
    private static boolean active;
    public static int[] playerState;
    public static boolean enabled;
    private static int objectCount;
    /**
     * Twelve ints per object, objectCount of them: fields 0 and 1 position, 2 and 3 size in tiles,
     * 5 element sheet, 6 frame, bit 1 of field 11 visible.
     */
    private static int[] bossPos;
    private static int entityCount;
    /**
     * Twenty-five ints per actor, entityCount of them, read by drawActors and the second HUD bar.
     */
    private static int[] entities2;
    /**
     * Requests one drawing of the player frame at cameraBounds; drawActors clears it after
     * drawing.
     */
    private static boolean dirty2;
    private static int coins;
    /**
     * Twenty ints per record, coins of them, drawn by drawEffects from the element sheets.
     */
    private static int[] actors;
    private static int[] entities;
    private static int entityIndex;
    /**
     * Fields used here: 0 and 1 scroll in pixels, 2 to 5 scroll limits from centerCamera, 6 and 9
     * a sequence and its counter, 10 to 13 visible bounds in tile units with eight fraction bits.
     */
    private static int[] camera;
    private static Image[] tileImages;
    private static int enemyImageCount;
    private static int[] scratchBuffer = null;
    /**
     * Twenty-five cells of a 5 by 5 grid; the low four bits of each are open sides, bit n for
     * direction n.
     */
    private static int[] board;

    /**
     * Loads one stage of level resources from the current level's record; stages 0 to 3 each fill
     * a different group, and other values do nothing. Any exception or error ends the stage,
     * possibly with the group partly filled, and sets loadError to 1.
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
                        iconImages = new Image[count = sheetImageCount(playerBytes = loadSheetData("/lara_mb.mbn"))];
                        charCount = count;
                        for (int k = 0; k < count; k++) {
                            iconImages[k] = loadImage(new StringBuffer().append("/lara").append(k).append("_mb.png")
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
                                enemyBytes[type] = loadSheetData(new StringBuffer().append("/enemy").append(type)
                                        .append("_mb.mbn").toString());
                                int count = sheetImageCount(enemyBytes[type]);
                                // Images of all types are packed one after another. More than
                                // eight in total overruns enemyImages, and the catch then ends the
                                // stage with loadError set.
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
                                hazardBytes[k] = loadData(new StringBuffer().append("/haz").append(k).append(".bin")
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
                        bossImages = new Image[8];
                        bossBytes = new byte[8][];
                        int bit = 1;
                        for (int k = 0; k < 8; k++) {
                            if ((elements & bit) != 0) {
                                bossImages[k] = loadImage(new StringBuffer().append("/elements").append(k)
                                        .append(".png").toString());
                                bossBytes[k] = loadData(new StringBuffer().append("/elements").append(k)
                                        .append(".bin").toString());
                            } else {
                                bossImages[k] = null;
                                bossBytes[k] = null;
                            }
                            bit <<= 1;
                        }
                        // The hold sheet loads for every level, whatever the mask holds.
                        backgroundImage = loadImage("/fcholds.png");
                        holdsBytes = loadData("/fcholds.bin");
                        break;
                    }
                default:
                    break;
            }
            return;
        } catch (Exception e1) {
            loadError = 1;
            return;
        } catch (OutOfMemoryError e1) {
            loadError = 1;
            return;
        } catch (Error e1) {
            loadError = 1;
            return;
        }
    }

    // Releases everything loaded by loadResources; does nothing unless the player sprites were loaded.
    private static void unloadResources() {
        // camera is dropped even when nothing else was loaded.
        camera = null;
        if (iconImages != null) {
            backgroundImage = null;
            holdsBytes = null;
            // The null checks cover a load that stopped part way, where an array may not exist
            // yet.
            if (bossImages != null && bossBytes != null) {
                for (int k = 0; k < 8; k++) {
                    bossImages[k] = null;
                    bossBytes[k] = null;
                }
            }
            bossImages = null;
            bossBytes = null;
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
            for (int k = 0; k < charCount; k++) {
                iconImages[k] = null;
            }
            playerBytes = null;
            iconImages = null;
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
     * Draws each actor in entities2 whose layer matches front. On the back pass only, it also
     * draws the player frame once if dirty2 asks for it. Each actor follows its chain of sequences
     * through field 4 of the animation table and draws every linked sequence with the same frame
     * offset.
     */
    private static void drawActors(Graphics graphics, boolean front) {
        int x0;
        int y0;
        int animSeq;
        int frameIdx;
        int frameOffset;
        int[] entries = entities2;
        for (int k = 0; k < entityCount; k++) {
            int base = k * 25;
            // Records in state 3 or 4, or with bit 4 of field 20 set, are skipped; bit 32 of field
            // 20 puts the actor in the front pass.
            if (entries[base + 13] != 4 && entries[base + 13] != 3
                    && (entries[base + 20] & 4) == 0
                    && front == ((entries[base + 20] & 32) != 0)) {
                // Tile units to pixels: 0x280 (2.5 tiles) gives 640 << 3 >> 8 = 20.
                x0 = entries[base] << 3 >> 8;
                y0 = entries[base + 1] << 3 >> 8;
                animSeq = entries[base + 6];
                frameOffset = entries[base + 4];
                // Sequences without flag 2 have a second variant in the next slot, used when field
                // 12 is 1.
                if ((animTable[(animSeq * 6) + 5] & 2) == 0
                        && entries[base + 12] == 1) {
                    animSeq++;
                }
                // Flag 1 counts frames back from the last frame number: with last frame 5, offset
                // 1 draws frame 4.
                if ((animTable[(animSeq * 6) + 5] & 1) != 0) {
                    frameOffset = animTable[(animSeq * 6) + 1] - frameOffset;
                }
                while (animSeq != -1) {
                    frameIdx = entries[base + 21];
                    // Field 21 picks the sheet. Actors whose field 15 is 19 or more use hazard
                    // sheets with the clip reset; the rest use enemy sheets through
                    // enemyImageBase.
                    if (entries[base + 15] >= 19) {
                        graphics.setClip(0, 0, 128, 160);
                        drawFrame(graphics, hazardImages[frameIdx], hazardBytes[frameIdx], animTable[animSeq * 6] + frameOffset, x0 - camera[0], y0 - camera[1]);
                    } else {
                        drawSprite(graphics, enemyImages, enemyImageBase[frameIdx], enemyBytes[frameIdx], animTable[animSeq * 6] + frameOffset, x0 - camera[0], y0 - camera[1]);
                    }
                    animSeq = animTable[(animSeq * 6) + 4];
                }
            }
        }
        if (dirty2 && !front) {
            // 216 is sequence 36 times six, so this is that sequence's first frame.
            drawSprite(graphics, iconImages, 0, playerBytes, animTable[216], (cameraBounds[2] << 3 >> 8) - camera[0], (cameraBounds[3] << 3 >> 8) - camera[1]);
            dirty2 = false;
        }
    }

    /**
     * Draws the actors records whose layer matches front, then, on the front pass, the visible
     * bossPos objects. Both are culled against the camera bounds, widened by one tile (256 units)
     * on three sides and by half a tile at the bottom.
     */
    private static void drawEffects(Graphics graphics, boolean front) {
        graphics.setClip(0, 0, 128, 160);
        int minX = camera[12] - 256;
        int minY = camera[10] - 256;
        int maxX = camera[13] + 256;
        int maxY = camera[11] + 128;
        for (int k = 0; k < coins; k++) {
            int base = k * 20;
            // Bit 1 of field 13 marks the record visible and bit 8 puts it in the back pass; a
            // negative frame in field 4 hides it.
            if ((actors[base + 13] & 1) != 0 && front == ((actors[base + 13]
                    & 8) == 0)) {
                int animFrames = actors[base + 4];
                if (animFrames >= 0) {
                    if (actors[base + 6] > 0) {
                        // A sequence in field 6 adds its first frame, so field 4 is relative to
                        // it; sequence 0 adds nothing.
                        animFrames += animTable[actors[base + 6] * 6];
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
                            drawFrame(graphics, bossImages[actors[base + 15]], bossBytes[actors[base + 15]], animFrames, (actors[base] << 3 >> 8) - camera[0], (actors[base + 1] + actors[base + 19] << 3 >> 8) - camera[1]);
                        }
                    } else if (actors[base] + ((actors[base + 2] << 8) >> 1) > minX
                            && actors[base] - ((actors[base + 2] << 8) >> 1) < maxX
                            && actors[base + 1] > minY
                            && actors[base + 1] - (actors[base + 3] << 8) < maxY
                            && actors[base + 15] < 8) {
                        // With bit 128 the position is the bottom centre, so the test spans half
                        // the width each way and the full height upward.
                        graphics.setClip(0, 0, 128, 160);
                        drawFrame(graphics, bossImages[actors[base + 15]], bossBytes[actors[base + 15]], animFrames, (actors[base] << 3 >> 8) - camera[0], (actors[base + 1] + actors[base + 19] << 3 >> 8) - camera[1]);
                    }
                }
            }
        }
        if (front) {
            // Objects are always tested as bottom-centred, and field 6 is used as an absolute
            // frame.
            for (int k = 0; k < objectCount; k++) {
                int base = k * 12;
                if ((bossPos[base + 11] & 1) != 0
                        && bossPos[base] + ((bossPos[base + 2] << 8) >> 1) > minX
                        && bossPos[base] - ((bossPos[base + 2] << 8) >> 1) < maxX
                        && bossPos[base + 1] > minY
                        && bossPos[base + 1] - (bossPos[base + 3] << 8) < maxY) {
                    graphics.setClip(0, 0, 128, 160);
                    drawFrame(graphics, bossImages[bossPos[base + 5]], bossBytes[bossPos[base + 5]], bossPos[base + 6], (bossPos[base] << 3 >> 8) - camera[0], (bossPos[base + 1] << 3 >> 8) - camera[1]);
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
    private static void centerCamera(int width, int height) {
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
     * Points entities and entityIndex at a record and starts sequence seq in camera[6] with its
     * counter camera[9] at zero. Asking for 0 while 0 already runs leaves the counter alone; any
     * other call resets it, even for the sequence already running.
     */
    private static void setSequence(int[] list, int entity, int seq) {
        entities = list;
        entityIndex = entity;
        if (seq != 0 || camera[6] != 0) {
            camera[6] = seq;
            camera[9] = 0;
        }
    }

    /**
     * Starts sequence seq on the record at base: the frame (field 4) and tick (field 5) go to
     * zero, and field 7 takes the last frame number that advanceAnimFrame compares against.
     */
    private static void setAnimFrame(int[] arr, int base, int seq) {
        arr[base + 6] = seq;
        arr[base + 4] = 0;
        arr[base + 5] = 0;
        arr[base + 7] = animTable[seq * 6 + 1];
    }

    /**
     * Steps the record's animation by one tick. It returns 1 only when a sequence with flag 0x20
     * runs past its last frame, and 0 otherwise.
     */
    private static int advanceAnimFrame(int[] arr, int base) {
        int done = 0;

        // A frame of -1 marks a stopped animation, which stays as it is.
        if (arr[base + 4] < 0) {
            return done;
        }

        int seqOff = arr[base + 6] * 6;
        arr[base + 5] = arr[base + 5] + 1;

        // Ticks count up past the table value: with a value of 2, the frame moves on every third
        // call.
        if (arr[base + 5] > animTable[seqOff + 2]) {
            arr[base + 5] = 0;
            arr[base + 4] = arr[base + 4] + 1;

            // Past the last frame, with no next sequence, flag 0x10 stops at -1, flag 4 holds the
            // last frame, and otherwise play loops to frame 0. When a next sequence exists, it
            // starts from its own first frame.
            if (arr[base + 4] > arr[base + 7]) {
                if ((animTable[seqOff + 5] & 0x20) != 0) {
                    done = 1;
                }

                if (animTable[seqOff + 3] == -1) {
                    if ((animTable[seqOff + 5] & 0x10) != 0) {
                        arr[base + 4] = -1;
                    } else if ((animTable[seqOff + 5] & 4) != 0) {
                        arr[base + 4] = arr[base + 4] - 1;
                    } else {
                        arr[base + 4] = 0;
                    }
                } else {
                    setAnimFrame(arr, base, animTable[seqOff + 3]);
                }
            }
        }

        return done;
    }

    /**
     * Draws the HUD for modes 0 and 4 unless displayMode is 4: two bars, the current item icon, a
     * hint, two timers, an ammo count and the side gauge. Number text is cached and rebuilt only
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

                    // While flags[2] is set, the bar switches between two colours each time bit
                    // 256 of dayTime flips; otherwise it keeps the outline colour.
                    if (flags[2] != 0) {
                        if ((dayTime & 256) != 0) {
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

                    if (entities2[activeSprite + 14] > 0) {
                        // The bar's maximum comes from badTable at the actor's field 23 plus 2.
                        int maxHp = badTable[entities2[activeSprite + 23] + 2];
                        barWidth = 64 * entities2[activeSprite + 14] / maxHp;

                        if (barWidth == 0 && entities2[activeSprite + 14] > 0) {
                            barWidth = 1;
                        }

                        graphics.fillRect(12, 3, barWidth, 2);
                    }
                }

                // showIcon sets these; the icon shows while attackTimer is positive.
                if (attackTimer > 0 && iconIndex >= 0) {
                    drawItemIcon(graphics, iconIndex, 118, 10, 20 + 4);
                }

                if (hintTimer > 0) {
                    GameScreen.drawText(graphics, 128, 17, 0);
                }

                if (mode == 4) {
                    int minutes;
                    // playerState[19] divided by 1000 is shown as minutes and seconds, so 125000
                    // gives 125 and the text 2:05.
                    if (playerState[19] / 1000 != lastMinutes) {
                        minutes = playerState[19] / 1000;
                        lastMinutes = minutes;
                        nameBuf.setLength(0);
                        nameBuf.append(minutes / 60);
                        nameBuf.append(':');
                        nameBuf.append((minutes % 60) / 10);
                        nameBuf.append(minutes % 10);
                    }

                    GameScreen.drawString(78, 19, 0, nameBuf.toString().toCharArray(), 0, nameBuf.length(), 0, 8 + 16);
                    graphics.setClip(0, 0, 128, 160);
                    drawFrame(graphics, itemsImage, itemsData, 22, 10, 19);

                    // colors[6] is shown as a count out of ten.
                    if (colors[6] != infoIndex) {
                        infoIndex = colors[6];
                        ammoText.setLength(0);
                        ammoText.append(":");
                        ammoText.append(infoIndex);
                        ammoText.append("/10");
                    }

                    // itemsData[132] is field 0, the width, of frame 22 (22 times 6), so the text
                    // starts one pixel right of that icon.
                    GameScreen.drawString(10 + itemsData[132] + 1, 19, 0, ammoText.toString().toCharArray(), 0, ammoText.length(), 0, 4 + 16);
                }

                if (checksum >= 0) {
                    // The countdown in blockX[checksum] is divided by 1000, and minutes appear
                    // only from 60 up, so 59000 shows 59 and 75000 shows 1:15.
                    if (blockX[checksum] / 1000 != itemY) {
                        itemY = blockX[checksum] / 1000;
                        msgBuf.setLength(0);

                        if (itemY >= 60) {
                            msgBuf.append(itemY / 60);
                            msgBuf.append(':');
                        }

                        msgBuf.append((itemY % 60) / 10);
                        msgBuf.append(itemY % 10);
                    }

                    GameScreen.drawString(81, 12, 0, msgBuf.toString().toCharArray(), 0, msgBuf.length(), 0, 4 + 16);
                }

                // The gauge below is drawn only when playerState[13] is 38 and bossData[3] is 0.
                if (playerState[13] != 38 || bossData[3] != 0) {
                    break;
                }

                int x;
                int frameOffset;
                int frameIndex;
                // bossData[4] picks the side: left of 56 by the width of frame 0, or right of 72
                // by that width, each with its own set of frames.
                if (bossData[4] == 0) {
                    x = 56 - fchudData[0];
                    frameOffset = 0;
                    frameIndex = 5;
                } else {
                    x = 72 + fchudData[0];
                    frameOffset = 6;
                    frameIndex = 11;
                }

                // pos scales bossData[2] against bossData[8] to 21 steps: 3 of 10 gives 63 / 10 =
                // 6, which adds 4 to the frame.
                int pos = bossData[2] * 21 / bossData[8];

                if (pos <= 6) {
                    frameOffset = frameOffset + 4;
                } else if (pos <= 7) {
                    frameOffset = frameOffset + 3;
                } else if (pos <= 8) {
                    frameOffset = frameOffset + 2;
                } else if (pos <= 9) {
                    frameOffset = frameOffset + 1;
                }

                graphics.setClip(0, 0, 128, 160);
                drawFrame(graphics, fchudImage, fchudData, frameIndex, x, 72);
                // The clip top sits pos plus two pixels above 72, so a larger pos shows more of
                // the frame drawn next.
                graphics.setClip(0, 72 - (pos + 2), 128, 160);
                drawFrame(graphics, fchudImage, fchudData, frameOffset, x, 72);
                int weaponIcon = 1;

                // Values other than these six keep icon 1; the frame drawn is 12 plus the icon
                // number.
                switch (bossData[6]) {
                    case 512:
                        weaponIcon = 1;
                        break;
                    case 2048:
                        weaponIcon = 3;
                        break;
                    case 4096:
                        weaponIcon = 4;
                        break;
                    case 16384:
                        weaponIcon = 6;
                        break;
                    case 32768:
                        weaponIcon = 7;
                        break;
                    case 131072:
                        weaponIcon = 9;
                        break;
                }

                graphics.setClip(0, 0, 128, 160);
                drawFrame(graphics, fchudImage, fchudData, weaponIcon + 12, x, 72);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
        }
    }

    /**
     * Draws item index's frame from the items sheet at x, y, moved by the alignment bits in flags;
     * this parameter hides the static flags array. Bit 16 moves down by the frame height and bit 2
     * by half of it; bit 4 moves right by half the width and bit 8 left by half. Indices outside 0
     * to 26 draw nothing.
     */
    public static void drawItemIcon(Graphics graphics, int index, int x, int y, int flags) {
        if (index >= 27 || index < 0) {
            return;
        }

        int base = itemTable[index * 6 + 4] * 6;

        if ((flags & 16) != 0) {
            y += itemsData[base + 5];
        } else if ((flags & 2) != 0) {
            y += itemsData[base + 5] >> 1;
        }

        if ((flags & 4) != 0) {
            x += itemsData[base] >> 1;
        } else if ((flags & 8) != 0) {
            x -= itemsData[base] >> 1;
        }

        graphics.setClip(0, 0, 128, 160);
        drawFrame(graphics, itemsImage, itemsData, itemTable[index * 6 + 4], x, y);

        // Items with bit 4 show a count of up to three digits at the icon's horizontal centre.
        if ((itemTable[index * 6] & 4) != 0) {
            int root = index;

            // Bit 1 redirects the count through enemyStats: item 7 shows colors[0] and item 10
            // shows colors[26]; items not listed keep their own index.
            if ((itemTable[index * 6] & 1) != 0) {
                for (int k = 0; k < 4; k++) {
                    if (enemyStats[k * 5] == index) {
                        root = enemyStats[k * 5 + 3];
                        break;
                    }
                }
            }

            // The returned value is passed as the number of characters of GameScreen.charBuffer to
            // draw.
            int labelWidth = GameScreen.formatInt(colors[root], 3, 0);
            int align = 8 + 32;
            GameScreen.drawString(x + (itemsData[base] >> 1), y, 2, GameScreen.charBuffer, 0, labelWidth, 0, align);
        }
    }

    /**
     * A negative index hides the icon, 0 to 26 shows it with attackTimer set to 20, and larger
     * values change nothing.
     */
    private static void showIcon(int index) {
        if (index < 0) {
            attackTimer = 0;
        } else if (index < 27) {
            iconIndex = index;
            attackTimer = 20;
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

}
