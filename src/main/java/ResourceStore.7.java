/*
 * Turns packed level frames into a tile grid plus object tables, keeps movable platforms drawn
 * into the shared tile map, and copies game progress to and from a byte buffer. decodeFrame fills
 * the static spawnPoints, exitLinks, enemies and platforms tables that the other methods then
 * read. updateObject and canMove work on those platform records against tileMap, using
 * platformBackup to save and put back the tiles each platform covers. saveState and loadState walk
 * the same 196-byte layout of saveBuffer in the same order, so a change to one must be made to the
 * other.
 */
import javax.microedition.lcdui.Canvas;

final class ResourceStore
extends Canvas
implements Runnable {
    private static boolean pendingRefresh;
    private static int[] workValues;
    private static int counter;
    private static int subCounter;
    private static int phase;
    private static int timer;
    private static int delay;
    public static int selectedIndex = -1;
    private static int spawnState;
    private static int[] slotValues = new int[6];
    public static int saveMode;
    private static String message = "";
    public static int[] playerState;
    public static int[] itemCounts;
    public static boolean loaded;
    public static byte[] saveBuffer;
    public static int currentStage;
    private static int checkpoint;
    private static int[] frameWidths;
    private static int[] frameHeights;
    private static byte[][] frameTiles;
    private static byte[][] frameObjects;
    private static int mapWidth;
    private static byte[] tileMap;
    private static int area;
    private static byte[] progressBits;
    private static byte[] mapFlags;
    /**
     * Pairs of x and y in 8.8 fixed point (tile << 8), addressed by slot * 2; decodeFrame clears
     * the first 100 entries before filling them.
     */
    private static int[] spawnPoints;
    /**
     * Fourteen pairs of bytes read from the start of a frame's object table.
     */
    private static int[] exitLinks;
    private static int touchedTile;
    /**
     * One entry per switch tile (codes 209 to 216): 0 when free, otherwise the index plus one of
     * the platform holding it down.
     */
    private static int[] switchOwners;
    private static int platformCount;
    /**
     * Records of 12 ints per platform, at most 4: 0/1 position, 2/3 width and height in tiles, 9
     * the x last drawn into tileMap, 10 a flag index, 11 flag bits with bit 0 meaning currently
     * drawn.
     */
    private static int[] platforms;
    /**
     * 30 bytes per platform, read as rows of 6 bytes, so a platform's saved box of (width + 2) by
     * (height + 1) tiles fits only when width is at most 4 and height at most 4.
     */
    private static byte[] platformBackup;
    private static int pickupCount;
    private static int triggerCount;
    private static int enemyCount;
    /**
     * Records of 20 ints per enemy, at most 24; field 0/1 is the 8.8 position and 17 the template
     * index.
     */
    private static int[] enemies;
    private static int[] player;
    private static int[] spawnDirections;
    private static int spawnOffset;
    private static int[] spawnPositions;
    private static byte[] tileRemap;
    private static byte[] solidTiles;
    private static int[] savedTotals;
    private static byte[] tileTypes;
    private static byte[] enemyTemplates;
    private static int extraState;

    // Builds a frame (width, height, tiles) and places the objects listed in the frame's object stream.
    private static byte[] decodeFrame(int mapIndex) {
        int effectParam = 0;
        int specialCount = 0;
        // Masked to 0..255 because the sizes are stored as signed bytes.
        int width = frameWidths[mapIndex] & 0xff;
        int height = frameHeights[mapIndex] & 0xff;
        byte[] frame;
        (frame = new byte[2 + width * height])[0] = (byte) width;
        frame[1] = (byte) height;
        for (int index = 0; index < 100; index++) {
            spawnPoints[index] = 0;
        }
        int size = 2 + width * height;
        for (int index = 2; index < size; index++) {
            frame[index] = tileRemap[frameTiles[mapIndex][index] & 0xff];
        }
        int pos = 0;
        int tableOffset;
        // The same offset ends the command stream and starts the table, so both share one value.
        int dataEnd = tableOffset = (frameObjects[mapIndex][0] & 0xff) << 8 | frameObjects[mapIndex][1] & 0xff;
        pos += 2;
        enemyCount = 0;
        platformCount = 0;
        pickupCount = 0;
        triggerCount = 0;
        for (int link = 0; link < 14; link++) {
            int linkIndex = link << 1;
            exitLinks[linkIndex] = frameObjects[mapIndex][tableOffset] & 0xff;
            exitLinks[linkIndex + 1] = frameObjects[mapIndex][tableOffset + 1] & 0xff;
            // After these 28 bytes tableOffset points at the object templates used by the 128
            // commands below.
            tableOffset += 2;
        }
        int cell = 0;
        while (pos < dataEnd) {
            int delta;
            // Cell advance: 7 bits, or 14 bits when the high bit is set
            if (((delta = frameObjects[mapIndex][pos++] & 0xff) & 0x80) != 0) {
                delta = delta & 0x7f | (frameObjects[mapIndex][pos++] & 0xff) << 7;
            }
            // Cells are delta-coded from the previous object. Example: bytes 0x85, 0x02 give delta
            // 5 | 2 << 7 = 261; with width 20 that is row 13, column 1.
            int row = (cell += delta) / width;
            int column = cell % width;
            int code = frameObjects[mapIndex][pos++] & 0xff;
            int commandCount = 1;
            int hasTile = 1;
            // A code with high nibble 0xF is a prefix: bit 3 set means no tile follows, and the
            // low three bits plus one give the command count. 0xF2 reads a tile and then 2
            // commands; 0xFA reads no tile and 3 commands.
            if ((code & 0xf0) == 240) {
                hasTile = (code & 8) == 0 ? 1 : 0;
                commandCount = (code & 7) + 1;
                if (hasTile != 0) {
                    code = frameObjects[mapIndex][pos++] & 0xff;
                }
            }
            if (hasTile != 0) {
                // Tile codes are stored 16 lower than their index in tileTypes.
                code += 16;
                // These codes and type-7 tiles are handled below but never written into the grid,
                // so the remapped base tile stays.
                if (code != 208 && code != 187 && code != 185 && code != 188 && code != 190 && tileTypes[code] != 7) {
                    frame[cell + 2] = (byte) code;
                }
                // A tile uses up one of the counted commands; a plain code with no prefix
                // therefore carries no commands.
                commandCount--;
                if (code != 200 && code != 201 && code != 203) {
                    if (tileTypes[code] == 10) {
                        // Shift binds looser than addition, so the slot is (code - 15) * 2; code
                        // 40 fills slots 50 and 51. Only the first such tile in the frame sets the
                        // slot.
                        int slot = code - 38 + 23 << 1;
                        if (spawnPoints[slot] == 0) {
                            // Adding 128 puts x at the middle of the tile.
                            spawnPoints[slot] = (column << 8) + 128;
                            spawnPoints[slot + 1] = row << 8;
                        }
                    } else if (code != 186 && code != 191) {
                        if (code == 189 || code == 192) {
                            // The left neighbour is only replaced when it holds a low code (below
                            // 16); the right neighbour is always replaced.
                            if ((frame[cell + 2 - 1] & 0xff) < 16) {
                                frame[cell + 2 - 1] = -66;
                            }
                            frame[cell + 2 + 1] = -68;
                            // For 189 a marker goes into the first empty cell below: row + 1 if it
                            // is 0, or row + 2 when row + 1 holds 7. The row < height - 2 test
                            // keeps row + 2 inside the grid.
                            if (code == 189 && row < height - 2) {
                                if (frame[2 + (row + 1) * width + column] == 0) {
                                    frame[2 + (row + 1) * width + column] = -60;
                                } else if (frame[2 + (row + 2) * width + column] == 0 && frame[2 + (row + 1) * width + column] == 7) {
                                    frame[2 + (row + 2) * width + column] = -60;
                                }
                            }
                        }
                    } else {
                        if ((frame[cell + 2 - 1] & 0xff) < 16) {
                            frame[cell + 2 - 1] = -71;
                        }
                        frame[cell + 2 + 1] = -69;
                        if (code == 186 && row < height - 2) {
                            if (frame[2 + (row + 1) * width + column] == 0) {
                                frame[2 + (row + 1) * width + column] = -61;
                            } else if (frame[2 + (row + 2) * width + column] == 0 && frame[2 + (row + 1) * width + column] == 7) {
                                frame[2 + (row + 2) * width + column] = -61;
                            }
                        }
                    }
                } else if (spawnPoints[54] == 0) {
                    spawnPoints[54] = (column + 1 << 8) + 128;
                    spawnPoints[55] = row << 8;
                }
            }
            for (int cmd = 0; cmd < commandCount; cmd++) {
                int command;
                // The top two bits pick the command kind and the low six bits are its argument;
                // kind 192 is read and ignored.
                int arg = (command = frameObjects[mapIndex][pos++] & 0xff) & 0x3f;
                switch (command & 0xc0) {
                    case 0:
                        {
                            int slot = arg << 1;
                            spawnPoints[slot] = (column << 8) + 128;
                            spawnPoints[slot + 1] = row << 8;
                            break;
                        }
                    case 64:
                        // Arguments 14 to 18 do not spawn anything; they store a parameter of 1 to
                        // 5, shifted left 8, for the next effect. Every other argument uses it
                        // once and resets it to 0.
                        if (arg >= 14 && arg < 19) {
                            effectParam = arg - 14 + 1 << 8;
                            break;
                        }
                        if (arg != 25 && arg != 26) {
                            spawnEffect(arg, (column << 8) + 128, row << 8, effectParam);
                        } else {
                            // Effects 25 and 26 are placed on the left edge of the next tile
                            // rather than the centre of this one.
                            spawnEffect(arg, column + 1 << 8, row << 8, effectParam);
                        }
                        effectParam = 0;
                        break;
                    case 128:
                        {
                            int templateIndex = arg;
                            // The +1 skips one byte at the table start, so byte 7 of the entry is
                            // the template's flag byte. Flags with bits 0x30 clear make an enemy;
                            // otherwise a platform is built.
                            int entry = tableOffset + (templateIndex << 3) + 1;
                            if ((frameObjects[mapIndex][entry + 7] & 0x30) == 0) {
                                // base is taken before the limit test; when 24 enemies already
                                // exist the object is skipped.
                                int base = enemyCount * 20;
                                if (enemyCount < 24) {
                                    enemyCount++;
                                    for (int field = 0; field < 20; field++) {
                                        enemies[base + field] = 0;
                                    }
                                    enemies[base] = column << 8;
                                    enemies[base + 1] = row << 8;
                                    enemies[base + 17] = templateIndex;
                                    enemies[base + 13] = frameObjects[mapIndex][entry + 7] & 0xff;
                                    if ((enemies[base + 13] & 0x40) != 0) {
                                        enemies[base + 18] = frameObjects[mapIndex][entry + 6] & 0xff;
                                        // Templates flagged 0x40 get fixed fields, take field 16
                                        // from row 18 of enemyTemplates (6 bytes per row), and
                                        // stamp three grid cells from column - 1 to column + 1
                                        // with a code that rises with each such enemy.
                                        enemies[base + 13] = 204;
                                        enemies[base + 14] = specialCount + 192;
                                        enemies[base + 15] = 7;
                                        enemies[base + 16] = enemyTemplates[enemies[base + 18] * 6 + 5];
                                        enemies[base + 4] = enemies[base + 16];
                                        int target = cell + 2 - 1;
                                        for (int step = 0; step < 3; step++) {
                                            frame[target] = (byte) (specialCount + 95);
                                            target++;
                                        }
                                        specialCount++;
                                    } else {
                                        enemies[base + 14] = frameObjects[mapIndex][entry + 5] & 0xff;
                                        enemies[base + 15] = frameObjects[mapIndex][entry + 2] & 0xff;
                                        enemies[base + 16] = frameObjects[mapIndex][entry + 3] & 0xff;
                                        enemies[base + 4] = enemies[base + 16];
                                    }
                                    int animation;
                                    if ((animation = frameObjects[mapIndex][entry + 4] & 0xff) > 0) {
                                        // Non-zero animation numbers are moved up by 261 before
                                        // being started; 0 means no animation and clears field 6.
                                        animation += 261;
                                        startAnimation(enemies, base, animation);
                                    } else {
                                        enemies[base + 6] = 0;
                                    }
                                    enemies[base + 2] = frameObjects[mapIndex][entry] & 0xff;
                                    enemies[base + 3] = frameObjects[mapIndex][entry + 1] & 0xff;
                                    // An odd width under flag 0x80 shifts x by half a tile so the
                                    // object is centred on a tile boundary.
                                    if ((enemies[base + 13] & 0x80) != 0 && (enemies[base + 2] & 1) == 1) {
                                        enemies[base] += 128;
                                    }
                                    // A kind of 8 or more gives its slot back: the record stays in
                                    // memory but the next enemy overwrites it.
                                    if (enemies[base + 15] >= 8) {
                                        enemyCount--;
                                    }
                                    // Some enemy types come as a pair; the copy uses the next variant
                                    if (enemies[base + 15] == 1 && enemies[base + 16] < 3 && enemyCount < 24) {
                                        enemyCount++;
                                        for (int field = 0; field < 20; field++) {
                                            enemies[base + 20 + field] = enemies[base + field];
                                        }
                                        base += 20;
                                        // The copy gets variant + 3 (for example 2 becomes 5) and
                                        // loses flag bit 4; the limit of 24 is checked again for
                                        // it.
                                        enemies[base + 16] += 3;
                                        enemies[base + 4] = enemies[base + 16];
                                        enemies[base + 13] &= ~4;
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
                                if ((frameObjects[mapIndex][entry + 7] & 0x20) != 0) {
                                    // Field 4 records flag bit 0x20 and decides which edge tiles
                                    // updateObject draws where a platform meets solid ground.
                                    platforms[base + 4] = 1;
                                } else {
                                    platforms[base + 4] = 0;
                                }
                                platforms[base + 5] = frameObjects[mapIndex][entry + 2] & 0xff;
                                platforms[base + 6] = frameObjects[mapIndex][entry + 3] & 0xff;
                                platforms[base + 2] = frameObjects[mapIndex][entry] & 0xff;
                                platforms[base + 3] = frameObjects[mapIndex][entry + 1] & 0xff;
                                if ((platforms[base + 2] & 1) == 1) {
                                    platforms[base] += 128;
                                }
                                // Field 9 starts equal to x, so updateObject's first restore uses
                                // the position it was placed at.
                                platforms[base + 9] = platforms[base];
                                platforms[base + 10] = frameObjects[mapIndex][entry + 5] & 0xff;
                                platforms[base + 11] = frameObjects[mapIndex][entry + 7] & 0xff;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        return frame;
    }

    /**
     * shift is in whole tiles and moves the saved drawn position (field 9) by that much; field 0
     * is the position the platform is drawn at next. A platform is drawn when getFlag of field 10
     * differs from flag bit 4: clear bit 4 means the flag shows it, set bit 4 means the flag hides
     * it. Hiding it or shifting it first puts the saved tiles back, and the box is then captured
     * and drawn again while it is shown.
     */
    private static void updateObject(int platform, int shift) {
        int base = platform * 12;
        int backupBase = platform * 30;
        int platformWidth = platforms[base + 2];
        boolean[] wasPressed = new boolean[8];
        boolean[] isPressed = new boolean[8];
        int restore = 0;
        int bottomRow = platforms[base + 1] >> 8;
        int rowOffset = 0;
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
            if (switchOwners[sw] == platform + 1) {
                wasPressed[sw] = true;
                switchOwners[sw] = 0;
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
                switchOwners[sw] = platform + 1;
            }
        }
    }

    /**
     * Tests whether the platform could sit one full width further right (direction 1) or left,
     * measured from its drawn x in field 9. Position and size are set in 8.8 units for clampToWall
     * and moveHorizontal, then all four fields are put back. Example: field 9 = 0x0A80, width 2,
     * direction 1 tests x = 0x0C80; extended adds 248, just under one tile, to the width.
     */
    private static boolean canMove(int platform, int direction, int extended) {
        int base = platform * 12;
        int x = platforms[base];
        int y = platforms[base + 1];
        int width = platforms[base + 2];
        int height = platforms[base + 3];
        int collisions = 0;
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
        // A wall contact or a moveHorizontal result of 128 both mean the move is blocked.
        if ((free = !clampToWall(platforms, base)) && moveHorizontal(platforms, base) == 128) {
            free = false;
        }
        platforms[base] = x;
        platforms[base + 1] = y;
        platforms[base + 2] = width;
        platforms[base + 3] = height;
        return free;
    }

    private static void initPlayer() {
        player[8] = 2000;
        player[2] = 2000;
        player[3] = 0;
        // Bits 8 to 15 of the random value modulo 3 always give 0, 1 or 2, so field 6 is always
        // set to one of the three single-bit values for the direction.
        int random = nextRandom();
        // player[9] + spawnOffset selects the spawn entry; positions are stored as x,y pairs,
        // hence the shift by one.
        player[4] = spawnDirections[player[9] + spawnOffset];
        if (player[4] == 0) {
            switch ((random >> 8 & 0xff) % 3) {
                case 0: {
                    player[6] = 512;
                    break;
                }
                case 1: {
                    player[6] = 4096;
                    break;
                }
                case 2: {
                    player[6] = 32768;
                    break;
                }
                default:
                    break;
            }
            // Facing 0 starts 248 (just under one tile in 8.8 units) to the right of the spawn
            // point; the other direction starts the same distance to the left.
            player[0] = spawnPositions[player[9] + spawnOffset << 1] + 248;
        } else {
            switch ((random >> 8 & 0xff) % 3) {
                case 0: {
                    player[6] = 2048;
                    break;
                }
                case 1: {
                    player[6] = 16384;
                    break;
                }
                case 2: {
                    player[6] = 131072;
                    break;
                }
                default:
                    break;
            }
            player[0] = spawnPositions[player[9] + spawnOffset << 1] - 248;
        }
        // y is placed 1008 units, just under four tiles, below the spawn point.
        player[1] = spawnPositions[(player[9] + spawnOffset << 1) + 1] + 1008;
        player[7] = 0;
        player[5] = spawnState;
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
    private static void saveState(int slot) {
        // Layout: stage, area, slot, a 16-bit big-endian player value, 32 progress bytes, 64 map
        // flags, 32 item counts, 30 bytes of function state, 8 four-byte totals and one extra
        // byte: 196 bytes in all.
        int offset = 0;
        saveBuffer[offset++] = (byte) currentStage;
        saveBuffer[offset++] = (byte) area;
        saveBuffer[offset++] = (byte) slot;
        saveBuffer[offset++] = (byte) (playerState[17] >> 8);
        saveBuffer[offset++] = (byte) playerState[17];
        for (int index = 0; index < 32; ++index) {
            saveBuffer[offset++] = progressBits[index];
        }
        for (int index = 0; index < 64; ++index) {
            saveBuffer[offset++] = mapFlags[index];
        }
        for (int index = 0; index < 32; ++index) {
            // Each count keeps only its low byte, and loadState reads it back signed, so values
            // from -128 to 127 survive a save and load unchanged.
            saveBuffer[offset++] = (byte) itemCounts[index];
        }
        saveBuffer[offset++] = (byte) function.persistentValue;
        for (int index = 0; index < 8; ++index) {
            saveBuffer[offset++] = (byte) function.persistentFlags[index];
        }
        saveBuffer[offset++] = (byte) function.persistentIndex;
        for (int index = 0; index < 20; ++index) {
            saveBuffer[offset++] = (byte) function.persistentTable[index];
        }
        for (int index = 0; index < 8; ++index) {
            saveBuffer[offset++] = (byte) (savedTotals[index] >> 24);
            saveBuffer[offset++] = (byte) (savedTotals[index] >> 16);
            saveBuffer[offset++] = (byte) (savedTotals[index] >> 8);
            saveBuffer[offset++] = (byte) savedTotals[index];
        }
        saveBuffer[offset] = (byte) extraState;
        // checkpoint changes even when nothing is written to storage.
        checkpoint = slot;
        if (saveMode == 0) {
            // The record is written only in save mode 0; in other modes the buffer is filled and
            // kept in memory.
            writeRecord("ddltomb8cp", saveBuffer, 196);
        }
    }

    private static void loadState() {
        int offset = 0;
        // The stage byte is skipped; currentStage is not set from the buffer.
        offset++;
        area = saveBuffer[offset++];
        checkpoint = saveBuffer[offset++];
        // Read back as an unsigned 16-bit value, 0 to 65535.
        playerState[17] = (saveBuffer[offset++] & 0xff) << 8 | saveBuffer[offset++] & 0xff;
        for (int index = 0; index < 32; ++index) {
            progressBits[index] = saveBuffer[offset++];
        }
        for (int index = 0; index < 64; ++index) {
            mapFlags[index] = saveBuffer[offset++];
        }
        for (int index = 0; index < 32; ++index) {
            itemCounts[index] = saveBuffer[offset++];
        }
        function.persistentValue = saveBuffer[offset++];
        for (int index = 0; index < 8; ++index) {
            function.persistentFlags[index] = saveBuffer[offset++];
        }
        function.persistentIndex = saveBuffer[offset++];
        for (int index = 0; index < 20; ++index) {
            function.persistentTable[index] = saveBuffer[offset++];
        }
        for (int index = 0; index < 8; ++index) {
            // Each total is rebuilt big-endian from four masked bytes, so the full 32 bits,
            // including the sign, are restored.
            savedTotals[index] = (saveBuffer[offset++] & 0xff) << 24;
            savedTotals[index] |= (saveBuffer[offset++] & 0xff) << 16;
            savedTotals[index] |= (saveBuffer[offset++] & 0xff) << 8;
            savedTotals[index] |= saveBuffer[offset++] & 0xff;
        }
        extraState = saveBuffer[offset];
    }
}
