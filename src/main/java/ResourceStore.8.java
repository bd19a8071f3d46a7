/*
 * Keeps a program's shared state in static fields and paints the screen for the current mode.
 * paintScene picks a branch from mode. Mode 1 draws a 5x5 board of 20-pixel cells from bit-packed
 * cell values, then a cursor frame, text and an optional message box. Modes 0 and 4 first ease a
 * camera toward a tracked entity. They then redraw only the tile strips that scrolled into view,
 * either into a wrapping back buffer or straight onto the screen, and copy the result out. Last
 * they layer effects, actors, path markers and a chained player sprite. The camera position is
 * recorded in mapMetrics after drawing, so the next frame can measure how far it scrolled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all instances share one camera, map and board state; drawing
 * goes through the Canvas Graphics passed to paintScene.
 */
final class ResourceStore extends Canvas implements Runnable {

    private static int[] checkValues;
    public static int currentLevel = -1;
    /**
     * Index 1 gates path-marker drawing in paintScene: markers are drawn only while it is 0.
     */
    public static byte[] flags = new byte[16];
    public static int mode;
    private static String[] textLines;
    public static int displayMode;
    public static int[] playerState;
    public static int[] colors;
    /**
     * Fixed 196-byte record that storeSaveData fills or resets.
     */
    public static byte[] saveBuffer;
    private static byte[][] framePixels;
    private static int[] moveState;
    private static boolean collided;
    /**
     * Indices 0 and 1 give the world position at which the collision marker is drawn while
     * collided is set.
     */
    private static int[] cameraBounds;
    private static boolean gameOver2;
    private static int[] endPoint;
    /**
     * Flat x,y pairs in world units that path records in animTimers point into.
     */
    private static int[] pathPoints;
    /**
     * Groups of 8 ints per record. Index 2 is the first pair in pathPoints, index 3 is the pair
     * count, and indices 4 to 7 are bounds tested against camera[10..13].
     */
    private static int[] animTimers;
    /**
     * Number of 8-int records in animTimers that paintScene walks.
     */
    private static int animIndex;
    private static boolean attacking;
    /**
     * Shake amplitude in pixels; while above 0 the camera jitters by this much on randomly chosen
     * axes.
     */
    private static int frameCounter = 0;
    /**
     * Index 0 and 1 hold the camera pixel position and 2 to 5 its clamp limits. Index 6 is the
     * follow mode and 9 the eased horizontal look-ahead. Indices 10 to 13 hold the visible bounds
     * in world units.
     */
    private static int[] camera;
    private static int[] entities;
    private static int entityIndex;
    private static Image[] tileImages;
    private static Image[] iconImages;
    private static byte[] playerBytes;
    private static Image backgroundImage;
    private static byte[] holdsBytes;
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
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Per-cell bits: the low 4 bits select the cell shape, while 0x10, 0x20 and 0x40 switch frame
     * sets and bits 8 to 11 add a frame offset.
     */
    private static int[] board;
    public static int boardPhase = 0;
    private static int introPhase;
    private static int animTick;
    private static boolean alternateMusic;
    private static int cursor;
    /**
     * Indexed by boardPhase when deciding the message-box variant.
     */
    private static int[] counters = {0, 0, 0, 0, 0};
    private static char[] charBuf;
    private static int charPos;
    private static char[] charBuf2;
    private static int charTotal;
    private static Image cellImage;
    /**
     * Width and height in pixels of the frame edges painted in mode 1.
     */
    private static int levelX = 0;
    private static int levelY = 0;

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

    private static boolean isStatHigh() {
        // True for values 10 and up.
        return colors[6] > 9;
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
            Graphics g3 = g;
            Graphics g4 = g;

            // The full 128x160 screen is cleared first so nothing from the last frame survives.
            g.setClip(0, 0, 128, 160);
            g4.setColor(5592405);
            g4.fillRect(0, 0, 128, 160);

            Graphics g2 = g3;

            g3.setClip(0, 0, 128, 160);
            g2.setColor(3355443);
            // One colour on the top and left edges and another on the right and bottom edges makes
            // a levelX by levelY frame.
            g2.fillRect(0, 0, levelX - 1, 1);
            g2.fillRect(0, 0, 1, levelY - 1);
            g2.setColor(11184810);
            g2.fillRect(0 + levelX - 1, 1, 1, levelY - 1);
            g2.fillRect(1, 0 + levelY - 1, levelX - 1, 1);

            switch (boardPhase) {
            case 1 : {
                // 5x5 board of 20x20 cells, frame chosen from the cell's connection bits
                for (int col = 0; col <= 4; ++col) {
                    for (int row = 0; row <= 4; ++row) {
                        // Cells are stored row-major. With a 14-pixel margin and 20-pixel pitch,
                        // column 4 starts at x 94 and ends at 114.
                        int k = row * 5 + col;
                        int x = 14 + col * 20;
                        int y = 14 + row * 20;
                        int j = 0;
                        int shape;

                        // Maps the 4 shape bits to a frame in cellImage's horizontal strip, for
                        // example shape 3 to frame 9. Shapes 0, 1, 2, 4 and 8 stay at frame 0
                        // here.
                        switch (shape = board[k] & 0xF) {
                        case 3 :
                            j = 9;
                            break;

                        case 5 :
                            j = 5;
                            break;

                        case 6 :
                            j = 7;
                            break;

                        case 7 :
                            j = 2;
                            break;

                        case 9 :
                            j = 10;
                            break;

                        case 10 :
                            j = 6;
                            break;

                        case 11 :
                            j = 1;
                            break;

                        case 12 :
                            j = 8;
                            break;

                        case 13 :
                            j = 4;
                            break;

                        case 14 :
                            j = 3;
                            break;

                        case 15 :
                            j = 0;
                            break;

                        default :
                            break;
                        }

                        // Bit 0x10 moves to the second set of 11 frames, so shape 3 becomes frame
                        // 20.
                        if ((board[k] & 0x10) != 0) {
                            j += 11;
                        }

                        // For single-bit shapes, bit 0x20 replaces the frame with 26, 28, 30 or
                        // 32. Other shapes keep their earlier frame. With 0x10 also set, bits 8 to
                        // 11 are added, so shape 2 with offset 1 gives frame 29.
                        if ((board[k] & 0x20) != 0) {
                            switch (shape) {
                            case 1 :
                                j = 26;
                                break;

                            case 2 :
                                j = 28;
                                break;

                            case 4 :
                                j = 30;
                                break;

                            case 8 :
                                j = 32;
                                break;

                            default :
                                break;
                            }

                            if ((board[k] & 0x10) != 0) {
                                j += (board[k] & 0xF00) >>> 8;
                            }
                        }

                        // For single-bit shapes, bit 0x40 overrides both earlier choices with
                        // frames 22 to 25.
                        if ((board[k] & 0x40) != 0) {
                            switch (shape) {
                            case 1 :
                                j = 22;
                                break;

                            case 2 :
                                j = 23;
                                break;

                            case 4 :
                                j = 24;
                                break;

                            case 8 :
                                j = 25;
                                break;

                            default :
                                break;
                            }

                            j += animTick % 3 / 3;
                        }

                        // Shape 0 cells stay empty. For the rest, the clip limits drawing to one
                        // 20x20 cell and the strip is shifted left by j cells, so only frame j
                        // shows (anchor 20 is TOP|LEFT).
                        if ((board[k] & 0xF) != 0) {
                            g3.setClip(x, y, 20, 20);
                            g3.drawImage(cellImage, x - j * 20, y, 20);
                        }
                    }
                }

                // cursor frame
                int cx = cursor % 5;
                int cy = cursor / 5;
                int k1 = 14 + cx * 20;
                int x2 = 14 + cy * 20;

                g3.setClip(k1, x2, 20, 20);
                g3.drawImage(cellImage, k1 - 680, x2, 20);

                break;
            }

            default :
                break;
            }

            GameScreen.drawString(3, 1, 1, charBuf, 0, charPos, 0, 20);
            // The second text run is drawn only while alternateMusic is false.
            if (!alternateMusic) {
                GameScreen.drawString(125, 1, 1, charBuf2, 0, charTotal, 0, 24);
            }

            Graphics g5 = g3;
            int x = 0;

            // Phase 2 chooses variant 2 when counters[boardPhase] + 1 is a multiple of 5, so a
            // count of 4 gives 2. Phase 3 always gives 1, and other phases give 0.
            switch (introPhase) {
            case 2 :
                if ((counters[boardPhase] + 1) % 5 == 0) {
                    x = 2;
                } else {
                    x = 0;
                }
                break;

            case 3 :
                x = 1;
                break;

            default :
                break;
            }

            // The 60x26 box at x 34 is centred on the 128-pixel width (34 + 60 + 34). It is drawn
            // in every phase except 1.
            if (introPhase != 1) {
                g5.setClip(0, 0, 128, 160);
                g5.setColor(8355711);
                g5.fillRect(34, 72, 60, 26);
                g5.setColor(4144959);
                g5.drawRect(34, 72, 60, 26);
                GameScreen.drawText(g5, 80, 10, x);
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

            // Without entities the camera keeps last frame's position.
            if (entities != null) {
                int rx;
                int ry;

                // Follow mode 0 tracks the entity with a look-ahead. Mode 1 centres on it using
                // half of sizes [2] and [3], mode 3 raises the target by half of [3], and mode 4
                // raises it by 2560 units, which is 80 pixels.
                if (camera[6] == 0) {
                    rx = entities[entityIndex];
                    ry = entities[entityIndex + 1];
                    // In entity states other than 15, 40 and 16, the target is lifted by the
                    // entity's height [3].
                    if (entities[entityIndex + 13] != 15 && entities[entityIndex + 13] != 0x28 && entities[entityIndex + 13] != 16) {
                        ry -= entities[entityIndex + 3];
                    }

                    // horizontal look-ahead
                    int y = 0;
                    // Speed [8] beyond ±80 leads by the excess times 32, so a speed of 100 gives
                    // 640 units (20 pixels). Otherwise the facing in [12] gives a fixed lead of
                    // ±496.
                    if (entities[entityIndex + 8] > 80) {
                        y = entities[entityIndex + 8] - 80 << 5;
                    } else if (entities[entityIndex + 8] < -80) {
                        y = entities[entityIndex + 8] + 80 << 5;
                    } else if (entities[entityIndex + 12] == 1) {
                        y = 496;
                    } else if (entities[entityIndex + 12] == -1) {
                        y = -496;
                    }

                    // States 38 and 42 drop the lead, so the camera stays centred.
                    if (entities[entityIndex + 13] == 38 || entities[entityIndex + 13] == 42) {
                        y = 0;
                    }

                    // The lead changes by at most 64 per frame and snaps once within 64. Going
                    // from 0 to 496, it passes 64, 128 and so on up to 448, then 496.
                    if (camera[9] > y + 64) {
                        camera[9] -= 64;
                    } else if (camera[9] < y - 64) {
                        camera[9] += 64;
                    } else {
                        camera[9] = y;
                    }

                    rx += camera[9];
                } else {
                    rx = entities[entityIndex];
                    ry = entities[entityIndex + 1];
                    if (camera[6] == 1) {
                        rx += entities[entityIndex + 2] >> 1;
                        ry += entities[entityIndex + 3] >> 1;
                    } else if (camera[6] == 3) {
                        ry -= entities[entityIndex + 3] >> 1;
                    } else if (camera[6] == 4) {
                        ry -= 2560;
                    }
                }

                // The shift pair turns world units into pixels by dividing by 32, and subtracting
                // half the screen centres the view. An rx of 4096 gives 128 - 64 = 64.
                int rx1 = (rx << 3 >> 8) - 64;
                int ry1 = (ry << 3 >> 8) - 80;

                // screen shake
                if (frameCounter > 0) {
                    int k;

                    if (((k = nextRandom()) & 0x20) != 0) {
                        if ((k & 0x10) == 0) {
                            rx1 += frameCounter;
                        } else {
                            rx1 -= frameCounter;
                        }
                    }

                    if ((k & 0x8) != 0) {
                        if ((k & 0x4) == 0) {
                            ry1 += frameCounter;
                        } else {
                            ry1 -= frameCounter;
                        }
                    }

                    attacking = true;
                }

                // Clamping comes before easing, so the eased position never passes the limits in
                // camera[2..5].
                if (rx1 < camera[2]) {
                    rx1 = camera[2];
                } else if (rx1 > camera[4]) {
                    rx1 = camera[4];
                }

                if (ry1 < camera[3]) {
                    ry1 = camera[3];
                } else if (ry1 > camera[5]) {
                    ry1 = camera[5];
                }

                int rz;
                int dx;

                // ease towards the target, at most 9 pixels per frame
                if (!attacking) {
                    if (rx1 > camera[0]) {
                        dx = rx1 - camera[0];

                        if ((rz = dx >> 2) > 9) {
                            rx1 = camera[0] + 9;
                        } else {
                            rx1 = camera[0] + rz;
                        }
                    } else {
                        dx = camera[0] - rx1;

                        if ((rz = dx >> 2) > 9) {
                            rx1 = camera[0] - 9;
                        } else {
                            rx1 = camera[0] - rz;
                        }
                    }

                    if (ry1 > camera[1]) {
                        dx = ry1 - camera[1];

                        if ((rz = dx >> 2) > 9) {
                            ry1 = camera[1] + 9;
                        } else {
                            ry1 = camera[1] + rz;
                        }
                    } else {
                        dx = camera[1] - ry1;

                        if ((rz = dx >> 2) > 9) {
                            ry1 = camera[1] - 9;
                        } else {
                            ry1 = camera[1] - rz;
                        }
                    }
                }

                camera[0] = rx1;
                camera[1] = ry1;
                // Converts the view back to world units (times 32) with a 1-pixel margin. Index
                // 12/13 are the left and right bounds, 10/11 the top and bottom, and path records
                // are culled against them.
                camera[12] = camera[0] - 1 << 8 >> 3;
                camera[13] = camera[0] + 128 + 1 << 8 >> 3;
                camera[10] = camera[1] - 1 << 8 >> 3;
                camera[11] = camera[1] + 160 + 1 << 8 >> 3;
            }

            // Cleared every frame so a shake bypasses easing for one frame only.
            attacking = false;
            g.setClip(0, 0, 128, 160);

            int camX = camera[0];
            int camY = camera[1];
            Graphics screen = g;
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
                target = screen;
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
                    for (int n = mapMetrics[11] >> 3; n > 0; --n) {
                        index += mapMetrics[2];
                        ++row;

                        int lift;

                        // Tiles outside the map use lift 0. Inside, the tile byte is read two past
                        // index, so each map array starts with two bytes not used as tiles.
                        // Multiplying by 8 selects an 8-pixel row of the tileset image.
                        if (tileX >= 0 && row >= 0 && tileX < mapMetrics[2] && row < mapMetrics[3]) {
                            lift = framePixels[mapMetrics[0]][index + 2] << 3;
                        } else {
                            lift = 0;
                        }

                        if (lift > 0 || !masked) {
                            // The 8x8 clip plus the upward shift by lift shows just the selected
                            // tile.
                            target.setClip(drawX, drawY, 8, 8);
                            target.drawImage(tileImages[tileSet], drawX, drawY - lift, 20);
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
                            lift = framePixels[mapMetrics[0]][index + 2] << 3;
                        } else {
                            lift = 0;
                        }

                        if (lift > 0 || !masked) {
                            target.setClip(x, drawY, 8, 8);
                            target.drawImage(tileImages[tileSet], x, drawY - lift, 20);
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
                screen.setClip(mapMetrics[6], mapMetrics[7], mapMetrics[8], mapMetrics[9]);
                // A negative offset, from a negative camera position, exposes an edge strip, which
                // is filled with colour 0 first.
                if (offY < 0) {
                    screen.setColor(0);
                    screen.fillRect(mapMetrics[6], mapMetrics[7], mapMetrics[8], -offY);
                }
                if (offX < 0) {
                    screen.setColor(0);
                    screen.fillRect(mapMetrics[6], mapMetrics[7], -offX, mapMetrics[9]);
                }
                screen.drawImage(backBuffer, mapMetrics[6] - offX, mapMetrics[7] - offY, 20);
                screen.drawImage(backBuffer, mapMetrics[6] - offX + mapMetrics[10], mapMetrics[7] - offY, 20);
                screen.drawImage(backBuffer, mapMetrics[6] - offX, mapMetrics[7] - offY + mapMetrics[11], 20);
                screen.drawImage(backBuffer, mapMetrics[6] - offX + mapMetrics[10], mapMetrics[7] - offY + mapMetrics[11], 20);
            }

            // Saved only after drawing, so the next frame's strip counts measure this frame's
            // scroll.
            mapMetrics[4] = camX;
            mapMetrics[5] = camY;

            // Calls with true come before the player layer and calls with false after it, in
            // reverse order, so the two sets bracket the player.
            drawEffects(g, true);
            drawActors(g, true);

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
                if (flags[1] == 0) {
                    for (int kkk = 0; kkk < animIndex; ++kkk) {
                        int i4 = kkk << 3;

                        if (animTimers[i4 + 4] <= camera[11] && animTimers[i4 + 6] >= camera[10] && animTimers[i4 + 5] <= camera[13] && animTimers[i4 + 7] >= camera[12]) {
                            int i3 = animTimers[i4 + 2] << 1;

                            for (int jjj = 0; jjj < animTimers[i4 + 3] - 1; ++jjj) {
                                int px = pathPoints[i3];
                                int py = pathPoints[i3 + 1];

                                g.setClip(0, 0, 128, 160);
                                drawFrame(g, backgroundImage, holdsBytes, px + py & 0x1, (px << 3 >> 8) - camera[0], (py << 3 >> 8) - camera[1]);

                                i3 += 2;
                            }
                        }
                    }
                }

                // Player position in pixels; [6] is the base record and [4] the frame offset
                // within it.
                int jjj = playerState[0] << 3 >> 8;
                int kkk = playerState[1] << 3 >> 8;
                int l = playerState[6];
                int ii = playerState[4];
                int base = l;
                int j = base;
                int k2 = 0;

                // Moving bit 0x1 on a record flagged 0x8 uses the group in bits 8 to 15, plus 6
                // when moveState[0] is 3, as a row of 5 entries in animIds. Bit 0x4 picks entries
                // 1 and 3 instead of 0 and 2. The offset is clamped to the new record's maximum.
                if ((moveState[1] & 0x1) != 0) {
                    if ((animTable[base * 6 + 5] & 0x8) != 0) {
                        int j3 = animTable[base * 6 + 5] >> 8 & 0xFF;

                        if (moveState[0] == 3) {
                            j3 += 6;
                        }

                        if ((moveState[1] & 0x4) != 0) {
                            j = animIds[j3 * 5 + 1];
                            k2 = animIds[j3 * 5 + 3];
                        } else {
                            j = animIds[j3 * 5];
                            k2 = animIds[j3 * 5 + 2];
                        }

                        if (ii > animTable[j * 6 + 1]) {
                            ii = animTable[j * 6 + 1];
                        }
                    }
                } else if ((moveState[1] & 0x18) != 0 && (animTable[base * 6 + 5] & 0x8) != 0) {
                    int j2 = animTable[base * 6 + 5] >> 8 & 0xFF;

                    if (moveState[0] == 3) {
                        j2 += 6;
                    }

                    j = animIds[j2 * 5 + 4];
                    if (ii > animTable[j * 6 + 1]) {
                        ii = animTable[j * 6 + 1];
                    }
                }

                // Facing 1 on a record without flag 0x2 moves both the main and overlay records to
                // the one that follows.
                if ((animTable[j * 6 + 5] & 0x2) == 0 && playerState[12] == 1) {
                    ++j;
                    ++k2;
                }

                // Flag 0x1 counts frames backwards, so with a maximum of 5 an offset of 1 becomes
                // 4.
                if ((animTable[j * 6 + 5] & 0x1) != 0) {
                    ii = animTable[j * 6 + 1] - ii;
                }

                // draw the chained sprite parts
                while (j != -1) {
                    drawSpriteSheet(g, iconImages, 0, playerBytes, animTable[j * 6] + ii, jjj - camera[0], kkk - camera[1]);

                    j = animTable[j * 6 + 4];
                }

                // Only with bits 0x1 and 0x2 both set is the overlay drawn; records 0 and 1 are
                // excluded. Clearing 0x2 limits it to one frame per set. In state 0 with facing 1
                // it shifts 5 pixels left.
                if ((moveState[1] & 0x3) == 3) {
                    if (k2 > 1) {
                        if (playerState[12] == 1 && playerState[13] == 0) {
                            drawSpriteSheet(g, iconImages, 0, playerBytes, animTable[k2 * 6], jjj - camera[0] - 5, kkk - camera[1]);
                        } else {
                            drawSpriteSheet(g, iconImages, 0, playerBytes, animTable[k2 * 6], jjj - camera[0], kkk - camera[1]);
                        }
                    }

                    moveState[1] &= ~0x2;
                }

                // gameOver2 copies the flag before it is cleared, so it survives the one frame in
                // which the marker is drawn.
                gameOver2 = collided;
                if (collided) {
                    drawSpriteSheet(g, iconImages, 0, playerBytes, animTable[216], (cameraBounds[0] << 3 >> 8) - camera[0], (cameraBounds[1] << 3 >> 8) - camera[1]);

                    collided = false;
                }
            }

            drawActors(g, false);
            drawEffects(g, false);

            return;
        }
        }
    }

}
