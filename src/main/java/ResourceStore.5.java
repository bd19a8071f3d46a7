/*
 * Keeps a game's sprites, tile map and flag bits in static arrays, and changes them through static
 * helpers. Sprites are 25-int slots in entities2, at most 40 of them. spawnSprite fills a slot
 * from a 13-int row of badTable, moveSprite moves it, and applySpriteAction changes its state;
 * damageSprite calls applySpriteAction once the slot-14 value runs out. Flags are bits in dataA or
 * in the per-map part of itemData. setFlag passes each change on to the 20-int actor records,
 * which add or remove tile blocks in tileMap, to objects through updateObject, and to a small
 * path-state stack. loadLevel moves the player, brings the actors back in line with their flags
 * and builds the winding paths in pathPoints.
 */
import javax.microedition.lcdui.Canvas;

final class ResourceStore extends Canvas implements Runnable {
    private static boolean running;
    private static int[] cellColors;
    private static int keyState;
    private static int animTick2;
    private static int frameTick;
    private static int frameCounter2;
    private static int scrollX;
    private static int checkpoint;
    private static int timer;
    private static boolean paused;
    public static int currentLevel = -1;
    private static int[] soundTimers = new int[6];
    private static int[] sinTable;
    private static String statusText = "";
    private static StringBuffer logBuffer = new StringBuffer();
    /**
     * Nothing in this code reads or writes it; other classes can reach it because it is public.
     */
    public static byte[] screenBuffer = new byte[1280];
    public static int[] playerState;
    private static int cameraIndex;
    private static int mapWidth;
    private static byte[] tileMap;
    private static int currentMap;
    private static byte[] dataA;
    private static byte[] itemData;
    private static int[] entityPos;
    private static int objectCount;
    private static int[] bossPos;
    private static int entityCount;
    private static int combo;
    /**
     * Holds 25 ints per sprite, so 40 sprites need 1000 ints; slot 13 is the state, slot 15 the
     * kind, slot 22 the movement mode and slot 23 the offset of the sprite's badTable row.
     */
    private static int[] entities2;
    private static boolean dirty2;
    private static int[] cameraBounds;
    private static int coins;
    /**
     * Holds 20 ints per actor record, and coins gives the number of records; slot 13 holds flag
     * bits and slot 14 holds the id of the flag that drives the record.
     */
    private static int[] actors;
    private static int segmentCount;
    private static int[] animTable2;
    private static int[] pathPoints;
    /**
     * Holds 8 ints per path built by loadLevel, with at most 8 paths.
     */
    private static int[] animTimers;
    private static int animIndex;
    private static int currentSegment;
    private static byte[] solidTiles;
    private static byte[] tileTypes;
    private static int[] activeIndices;
    private static int[] blockTypes;
    private static int actionCount;
    private static byte[] cameraY;
    public static byte[] conversionData;
    private static int[] badTable;
    private static int activeSprite;

    /**
     * Puts the sprite at base into state kind (0 to 4), changes its slots to match its kind and
     * mode, and stores the final state in slot 13. For sprites of kind 500 or above, kinds 3 and 4
     * become state 5.
     */
    private static void applySpriteAction(int base, int kind) {
        // Sprites of kind 3 or 7 let go of activeSprite first; case 1 below may point it back at
        // base.
        if (entities2[base + 15] == 3 || entities2[base + 15] == 7) {
            int counter = 0;
            activeSprite = -1;
        }

        switch(kind) {
            case 0:
                // A mode-1 sprite gets slot 2 back from row entry 1, the same value spawnSprite
                // copied there, and goes back to the row's first frame.
                if (entities2[base + 22] == 1) {
                    int ref = entities2[base + 23];
                    entities2[base + 2] = badTable[ref + 1];
                    entities2[base + 17] = 0;
                    setAnimFrame(entities2, base, badTable[ref + 9]);
                }

                switch(entities2[base + 15]) {
                    case 0:
                        setAnimFrame(entities2, base, 193);
                        break;
                    case 3:
                        entities2[base + 17] = 0;
                        entities2[base + 20] = 1;
                        setAnimFrame(entities2, base, 222);
                        break;
                    case 4:
                        entities2[base + 17] = 0;
                        entities2[base + 20] = 4;
                        setAnimFrame(entities2, base, 225);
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
                if (entities2[base + 22] == 3 || entities2[base + 22] == 4) {
                    int typeBase = entities2[base + 23];
                    if (entities2[base + 22] == 3) {
                        phase = playerState[19] % (badTable[typeBase + 11] << 1);
                    } else {
                        phase = (playerState[19] + badTable[typeBase + 11]) % (badTable[typeBase + 11] << 1);
                    }

                    if (phase >= badTable[typeBase + 11]) {
                        entities2[base + 16] = badTable[typeBase + 11] - (phase - badTable[typeBase + 11]);
                        entities2[base + 17] = 2;
                        entities2[base + 20] |= 1;
                        entities2[base + 3] = badTable[typeBase];
                        setAnimFrame(entities2, base, badTable[typeBase + 9] + 2);
                    } else {
                        entities2[base + 16] = badTable[typeBase + 11] - phase;
                        entities2[base + 17] = 0;
                        // Masking with -2 clears only bit 0 and leaves the other flags as they
                        // are.
                        entities2[base + 20] &= -2;
                        setAnimFrame(entities2, base, badTable[typeBase + 9]);
                    }
                }

                switch(entities2[base + 15]) {
                    case 3:
                        entities2[base + 16] = badTable[entities2[base + 23] + 11];
                        activeSprite = base;
                        break;
                    case 4:
                        setFlag(125, false);
                        entities2[base + 17] = 0;
                        entities2[base + 20] = 4;
                        // (r & 255) * 2000 >> 8 lies in 0..1992, so slot 16 ends up in 800..2792;
                        // for example r & 255 = 128 gives 1800.
                        entities2[base + 16] = 800 + ((nextRandom() & 255) * 2000 >> 8);
                        setAnimFrame(entities2, base, 225);
                        break;
                    case 6:
                        entities2[base + 8] = badTable[entities2[base + 23] + 11];
                        entities2[base + 9] = -badTable[entities2[base + 23] + 11];
                        entities2[base + 12] = 1;
                        // The char literal widens to the int 65535.
                        entities2[base + 18] = '\uffff';
                        break;
                    case 7:
                        entities2[base + 18] = '\uffff';
                        entities2[base + 20] |= 2;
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
                        entities2[base + 17] = 0;
                        entities2[base + 16] = badTable[entities2[base + 23] + 11];
                        break;
                    case 22:
                        // Gives a random slot-16 value from 1000 to 1996.
                        entities2[base + 16] = 1000 + ((nextRandom() & 255) * 1000 >> 8);
                        break;
                    case 27:
                    case 504:
                        // Gives a random slot-16 value from 300 to 997 (255 * 700 >> 8 = 697).
                        entities2[base + 16] = 300 + ((nextRandom() & 255) * 700 >> 8);
                        entities2[base + 17] = 4000;
                        entities2[base + 18] = '\uffff';
                        break;
                }
                break;
            case 2:
                if (entities2[base + 22] == 1) {
                    setAnimFrame(entities2, base, badTable[entities2[base + 23] + 9] + 2);
                }

                switch(entities2[base + 15]) {
                    case 0:
                        setAnimFrame(entities2, base, 195);
                        break;
                    case 3:
                        setAnimFrame(entities2, base, 222);
                        break;
                    case 7:
                        setAnimFrame(entities2, base, 239);
                        break;
                    case 505:
                    case 506:
                        // Masking with -33 clears only the bit with value 32.
                        entities2[base + 20] &= -33;
                        setAnimFrame(entities2, base, 261);
                }
                break;
            case 3:
                // For kind 3, sprites of kind 500 or above switch to state 5; all other sprites
                // just store 3.
                if (entities2[base + 15] >= 500) {
                    kind = 5;
                }
                break;
            case 4:
                if (entities2[base + 15] < 500) {
                    // Sets flag 224 plus the low byte of slot 19, which is the sprite's combo
                    // number. The flag is ≥ 192, so it goes in the current map's itemData.
                    // spawnSprite reads the same flag to start later spawns with that number in
                    // state 4.
                    setFlag(224 + (entities2[base + 19] & 255), true);
                } else {
                    kind = 5;
                }
        }

        // moveSprite runs collision only for sprites in states 0 and 1, so this value decides
        // whether the sprite hits walls.
        entities2[base + 13] = kind;
    }

    /**
     * Adds the velocity in slots 8 and 9 to the position and keeps the old position in slots 10
     * and 11, so a collision can undo the move. Returns true when a vertical or wall collision
     * stopped the sprite.
     */
    private static boolean moveSprite(int base) {
        boolean blocked = false;
        entities2[base + 10] = entities2[base];
        entities2[base + 11] = entities2[base + 1];
        entities2[base] += entities2[base + 8];
        entities2[base + 1] += entities2[base + 9];
        if (entities2[base + 13] == 1 || entities2[base + 13] == 0) {
            // The flag value 8 in slot 20 turns on moveAndCollide; a result of 2 or 4 sets
            // vertical speed to zero and puts y back.
            if ((entities2[base + 20] & 8) != 0) {
                switch(moveAndCollide(entities2, base)) {
                    case 2:
                    case 4:
                        entities2[base + 9] = 0;
                        entities2[base + 1] = entities2[base + 11];
                        blocked = true;
                }
            }

            // The flag value 16 turns on moveHorizontal; a result of 128 puts both coordinates
            // back and reverses x speed, but does not count as blocked.
            if ((entities2[base + 20] & 16) != 0 && moveHorizontal(entities2, base) == 128) {
                entities2[base] = entities2[base + 10];
                entities2[base + 1] = entities2[base + 11];
                entities2[base + 8] = -entities2[base + 8];
            }

            // A wall hit puts back only x and reverses x speed.
            if (clampToWall(entities2, base)) {
                entities2[base] = entities2[base + 10];
                entities2[base + 8] = -entities2[base + 8];
                blocked = true;
            }
        }

        // Facing in slot 12 follows the sign of x speed, and zero speed counts as facing -1.
        if (entities2[base + 8] > 0) {
            entities2[base + 12] = 1;
        } else {
            entities2[base + 12] = -1;
        }

        return blocked;
    }

    /**
     * Does nothing when 40 sprites already exist. Kinds 5, 8 and 9 spawn as kind 1. Kind 2 returns
     * after the slot has been zeroed, without counting the slot in entityCount.
     */
    private static void spawnSprite(int kind, int x, int y, int extra) {
        if (entityCount < 40) {
            int base = entityCount * 25;

            for(int i = 0; i < 25; ++i) {
                entities2[base + i] = 0;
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

            entities2[base] = x;
            entities2[base + 1] = y;
            entities2[base + 15] = kind;
            if (kind < 500) {
                // For kinds below 500, slot 19 keeps the high byte of extra and ORs in the current
                // combo number.
                entities2[base + 19] = extra & '\uff00' | combo;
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

            int tableBase = typeIndex * 13;
            entities2[base + 23] = tableBase;
            entities2[base + 3] = badTable[tableBase];
            entities2[base + 2] = badTable[tableBase + 1];
            entities2[base + 14] = badTable[tableBase + 2];
            entities2[base + 18] = badTable[tableBase + 5];
            entities2[base + 20] = badTable[tableBase + 3];
            entities2[base + 21] = badTable[tableBase + 8];
            entities2[base + 22] = badTable[tableBase + 10];
            setAnimFrame(entities2, base, badTable[tableBase + 9]);
            // Mode-1 sprites take their direction from bit 8 of nextRandom and their speed from
            // row entry 11.
            if (entities2[base + 22] == 1) {
                if ((nextRandom() & 256) == 0) {
                    entities2[base + 12] = -1;
                    entities2[base + 8] = -badTable[tableBase + 11];
                } else {
                    entities2[base + 12] = 1;
                    entities2[base + 8] = badTable[tableBase + 11];
                }
            }

            switch(entities2[base + 15]) {
                case 6:
                    entities2[base + 12] = 1;
                    break;
                case 500:
                    entities2[base + 8] = -256;
                    entities2[base + 17] = extra;
                    break;
                case 505:
                case 506:
                    // Kinds 505 and 506 use extra as an index into sinTable, each entry scaled by
                    // row entry 11 and shifted down by 16. The y index is 64 steps back, wrapped
                    // into 0..255, so extra = 0 reads entry 192.
                    entities2[base + 8] = sinTable[extra] * badTable[tableBase + 11] >> 16;
                    entities2[base + 9] = sinTable[extra - 64 & 255] * badTable[tableBase + 11] >> 16;
            }

            // Sprites below kind 500 start in state 3, or in state 4 if their combo flag is
            // already set, and each one uses up a combo number; all others start in state 0.
            if (kind < 500) {
                entities2[base + 13] = 3;
                if (getFlag(224 + combo) != 0) {
                    entities2[base + 13] = 4;
                }

                ++combo;
            } else {
                entities2[base + 13] = 0;
            }

            ++entityCount;
        }
    }

    /**
     * Lowers slot 14 by amount, sets dirty2, and writes the sprite's x, and its y minus half of
     * slot 3, into cameraBounds[2..3]. Reaching zero or less, for example 3 - 5 = -2, sends the
     * sprite to state 2; this happens again on every later hit. Kind 3 also sets global flag 120,
     * with all of setFlag's side effects.
     */
    private static void damageSprite(int base, int amount) {
        entities2[base + 14] -= amount;
        dirty2 = true;
        cameraBounds[2] = entities2[base];
        cameraBounds[3] = entities2[base + 1] - (entities2[base + 3] >> 1);
        if (entities2[base + 14] <= 0) {
            applySpriteAction(base, 2);
        }

        if (entities2[base + 15] == 3) {
            setFlag(120, true);
        }

    }

    private static void loadLevel(int levelId) {
        int i;
        // A negative levelId leaves the player where it is, but the value is still stored in
        // cameraIndex.
        if (levelId >= 0) {
            playerState[0] = entityPos[levelId << 1];
            playerState[1] = entityPos[(levelId << 1) + 1];
        }

        cameraIndex = levelId;

        // Brings each actor's bit 0 back in line with its flag. Without the value 4, bit 0 follows
        // the flag; with it, bit 0 is the flag's inverse. Only actors with the value 2 change
        // tileMap.
        for(i = 0; i < coins; ++i) {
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

        for(i = 0; i < objectCount; ++i) {
            updateObject(i, 0);
        }

        animIndex = 0;
        segmentCount = 0;

        // Build a randomly winding path upward from each start point.
        for(i = 54; i < 70; i += 2) {
            // entityPos pairs from index 54 to 69 hold up to eight start points, and x ≤ 0 skips a
            // pair; animIndex < 8 limits the number of paths.
            if (entityPos[i] > 0) {
                currentSegment = animIndex;
                if (animIndex < 8) {
                    int startX = entityPos[i];
                    int startY = entityPos[i + 1];
                    int segX = startX;
                    // animTimers for a path holds: [0,1] start, [2] first segment, [3] segment
                    // count, [4] last y minus 256, [5] and [7] the x bounds, [6] the bottom y.
                    int timerBase = currentSegment << 3;
                    int pointIndex = segmentCount << 1;
                    animTimers[timerBase] = segX;
                    animTimers[timerBase + 1] = startY;
                    animTimers[timerBase + 2] = segmentCount;
                    animTimers[timerBase + 3] = 0;

                    int pathX = animTimers[timerBase];
                    // Positions are in 1/256 tile units, so >> 8 gives the tile. The path starts
                    // 1008 units above the start point, and the scan climbs to the first tile
                    // whose tileTypes entry is 16, or to row 0; the path then ends one row below
                    // that.
                    int pathY = animTimers[timerBase + 1] - 1008;
                    animTimers[timerBase + 6] = pathY + 128;
                    animTimers[timerBase + 5] = pathX - 100;
                    animTimers[timerBase + 7] = pathX + 100;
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
                        animTable2[segmentCount] = rand & 1;
                        if (animTable2[segmentCount] == 0) {
                            // Each point sits 248 units left or right of the centre line, and the
                            // x bounds widen to keep a 100-unit margin around it.
                            pathPoints[pointIndex] = pathX - 248;
                            if (pathPoints[pointIndex] - 100 < animTimers[timerBase + 5]) {
                                animTimers[timerBase + 5] = pathPoints[pointIndex] - 100;
                            }
                        } else {
                            pathPoints[pointIndex] = pathX + 248;
                            if (pathPoints[pointIndex] + 100 > animTimers[timerBase + 7]) {
                                animTimers[timerBase + 7] = pathPoints[pointIndex] + 100;
                            }
                        }

                        pathPoints[pointIndex + 1] = pathY;
                        animTimers[timerBase + 4] = pathY - 256;
                        ++segmentCount;
                        // At pathX = start, the drift term is 512 >> 6 = 8; 128 units to the right
                        // it is 384 >> 6 = 6. A random nibble above the term moves the path left,
                        // so drifting right makes a step left more likely and pulls the path back
                        // toward its start.
                        if ((rand & 251658240) >> 24 > (animTimers[timerBase] + 512 - pathX & 1023) >> 6) {
                            pathX -= (rand & '\u7f00') >> 8;
                        } else {
                            pathX += (rand & '\u7f00') >> 8;
                        }

                        pathY -= 364 - ((rand & 8323072) >> 16);
                        rand = nextRandom() >> 3;
                        pointIndex += 2;
                    }

                    animTable2[segmentCount] = rand & 1;
                    if (animTable2[segmentCount] == 0) {
                        pathPoints[pointIndex] = pathX - 248;
                    } else {
                        pathPoints[pointIndex] = pathX + 248;
                    }

                    pathPoints[pointIndex + 1] = pathY;
                    ++segmentCount;
                    // Stores how many segments, the closing one included, this path added.
                    animTimers[timerBase + 3] = segmentCount - animTimers[timerBase + 2];
                    ++animIndex;
                }
            }
        }

    }

    // Flags below 192 are global; the rest are stored per map.
    private static int getFlag(int index) {
        if (index < 192) {
            // Returns the masked bit, not 0 or 1, so callers test for != 0. For example, flag 13
            // gives dataA[1] & 32, and flag 200 on map 2 gives itemData[17] & 1. index & 7 matches
            // (index - 192) & 7 because 192 is a multiple of 8.
            return dataA[index >> 3] & 1 << (index & 7);
        } else {
            return itemData[(currentMap << 3) + (index - 192 >> 3)] & 1 << (index & 7);
        }
    }

    /**
     * Does nothing when the flag already has newValue. Otherwise it writes the bit, updates actors
     * whose slot 14 equals id and objects whose slot 10 equals id, and, only on a set, starts that
     * flag's path state.
     */
    private static void setFlag(int id, boolean newValue) {
        int current = getFlag(id);
        // This is true only when the stored bit differs from newValue.
        if ((!newValue || current == 0) && (newValue || current != 0)) {
            if (id >= 192) {
                int bit = id - 192;
                if (newValue) {
                    itemData[(currentMap << 3) + (bit >> 3)] = (byte)(itemData[(currentMap << 3) + (bit >> 3)] | 1 << (bit & 7));
                } else {
                    itemData[(currentMap << 3) + (bit >> 3)] = (byte)(itemData[(currentMap << 3) + (bit >> 3)] & ~(1 << (bit & 7)));
                }
            } else if (newValue) {
                dataA[id >> 3] = (byte)(dataA[id >> 3] | 1 << (id & 7));
            } else {
                dataA[id >> 3] = (byte)(dataA[id >> 3] & ~(1 << (id & 7)));
            }

            int offset = 0;

            int i;
            for(i = 0; i < coins; ++i) {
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

            // Starting at 10 and stepping by 12 reads slot 10 of each 12-int object record in
            // bossPos.
            offset = 10;

            for(i = 0; i < objectCount; ++i) {
                if (bossPos[offset] == id) {
                    updateObject(i, 0);
                }

                offset += 12;
            }

            if (newValue) {
                pushPathState(id);
            }

        }
    }

    /**
     * Returns the base offset (i * 20) of the first actor whose slot 17 equals value, not its
     * position in the list, or -1 when none matches.
     */
    private static int findEntity(int value) {
        for(int i = 0; i < coins; ++i) {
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
     * Scans conversionData two bytes at a time and returns the byte offset of the levelIndex-th
     * pair (counting from zero) whose first byte is 0. With such pairs at 0, 6 and 10, index 1
     * returns 6. A negative index, or running out of pairs, returns -1.
     */
    public static int findLevelOffset(int levelIndex) {
        int offset = -1;
        int count = -1;

        for(int pos = 0; pos < conversionData.length; pos += 2) {
            if (conversionData[pos] == 0) {
                ++count;
                if (count == levelIndex) {
                    offset = pos;
                    break;
                }
            }
        }

        return offset;
    }

    // Saves the running path state on a small stack and starts the one for the given flag.
    private static void pushPathState(int flagId) {
        // activeIndices[0] holds the running flag plus one, with 0 meaning nothing is running. A
        // flag that is already running or already saved is ignored. When 8 states are saved, the
        // running one is overwritten without being saved.
        if (activeIndices[0] > 0) {
            if (activeIndices[0] == flagId + 1) {
                return;
            }

            for(int i = 0; i < actionCount; ++i) {
                if (blockTypes[i * 6] == flagId + 1) {
                    return;
                }
            }

            if (actionCount < 8) {
                for(int i = 0; i < 6; ++i) {
                    blockTypes[actionCount * 6 + i] = activeIndices[i];
                }

                ++actionCount;
            }
        }

        activeIndices[0] = flagId + 1;
        activeIndices[1] = 0;
        activeIndices[4] = 0;

        int pos;
        // Scans cameraY byte pairs for the first op in 160..191 whose second byte is at least
        // flagId, so flags above 255 never match. If no pair matches, slot 1 stays 0 and slot 2
        // keeps its old value. Op 175 ends the state at once and brings back the last saved one,
        // if any.
        for(pos = 0; pos < cameraY.length; pos += 2) {
            int op = cameraY[pos] & 255;
            if ((op & 224) == 160 && flagId <= (cameraY[pos + 1] & 255)) {
                activeIndices[2] = flagId;
                activeIndices[1] = pos;
                if (op == 175) {
                    activeIndices[0] = 0;
                    if (actionCount > 0) {
                        popPathState();
                    }
                }
                break;
            }
        }

    }

    /**
     * Brings back the most recently saved 6-int state. It needs actionCount > 0, which
     * pushPathState checks before calling it.
     */
    private static void popPathState() {
        --actionCount;

        for(int i = 0; i < 6; ++i) {
            activeIndices[i] = blockTypes[actionCount * 6 + i];
        }

    }

}
