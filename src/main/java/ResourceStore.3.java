/*
 * Runs one frame of game logic for a Canvas-based MIDlet game: a side-scrolling platform game in
 * modes 0 and 4, and a 5x5 tile-rotation puzzle in mode 1. Pending requests held in the flags byte
 * array are handled first, and each one clears its flag; these cover a level skip, a warp, a
 * camera cycle, the next map and giving an item. In the platform game the player record in
 * playerState is driven by a state machine on playerState[13], then moved and collided. After that
 * the enemies in entities2, the actor records, the block timers and the script are stepped.
 * displayMode chooses between live play, menu input, resuming from a menu and level completion.
 * Positions are fixed point with 256 units per tile, so x >> 8 and y >> 8 index the tile map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every piece of game state is a static field, so updateGame and all the helpers it calls read and
 * write the same arrays; nothing is stored per instance.
 */
final class ResourceStore extends Canvas implements Runnable {
	private static boolean running;
	private static Thread gameThread;
	private static int[] cellColors;
	/**
	 * Key bits as read here: 0x1 left, 0x2 right, 0x4 up, 0x8 down, 0x10 and 0x40 action (tested
	 * together as 0x50), 0x20 menu, and 0x80 toggles the moveState arming bits. Handlers clear a
	 * bit once it has been used, so a press acts only once.
	 */
	private static int keyState;
	private static int animTick2;
	private static int frameCounter2;
	private static int scrollX;
	private static int scrollY;
	private static int checkpoint;
	private static int lastKey = -1;
	private static int timer;
	private static boolean isRunning;
	public static int currentLevel = -1;
	private static long startTime;
	private static String[] soundNames = {
			"shot", "click", "hurt", "msg", "fireball", "thud"
	};
	private static int dayTime;
	/**
	 * Elapsed-time amount taken from countdowns each frame (bossData[2], entity timers at offset
	 * 16, blockX) and added to playerState[19].
	 */
	private static int delta;
	private static int[] soundTimers = new int[6];
	/**
	 * One-shot request bytes polled at the top of updateGame. Each branch resets its byte to 0
	 * after acting, so a request is handled exactly once even if it is rejected.
	 */
	public static byte[] flags = new byte[16];
	/**
	 * Request parameter. For flag 14 it packs camera, row and level as decimal digits and is
	 * consumed by division. For flag 15 it is an item index, accepted only in 0..26.
	 */
	private static int matchCount;
	/**
	 * Selects the update branch: 0 and 4 run the platform game and 1 runs the puzzle; other values
	 * do nothing in updateGame.
	 */
	public static int mode;
	public static int boardSize;
	private static long randomSeed;
	private static int[] sinTable;
	private static boolean dirty;
	private static String[] labels;
	private static String[] labels2;
	private static MIDlet midlet;
	private static String statusText = "";
	private static StringBuffer logBuffer = new StringBuffer();
	public static byte[] screenBuffer = new byte[1280];
	public static int displayMode;
	/**
	 * Player record. It shares indices 0-3, 8, 9, 12 and 13 with entities2 records, so
	 * advanceAnimFrame and setAnimFrame work on both: [0],[1] x and foot y, [2],[3] width and
	 * height, [8],[9] velocity, [10],[11] previous position, [12] facing -1 or 1, [13] current
	 * action, [14] grace countdown, [15],[16] the action and speed to resume, [17] a value
	 * refilled to 1000 on respawn, [18] push target x, [19] accumulated time.
	 */
	public static int[] playerState;
	public static int[] colors;
	/**
	 * Item index chosen in the menu; it is applied when displayMode comes back to 2 with
	 * actionPending set.
	 */
	public static int cursorX2;
	/**
	 * Index of the equipped item. The value 10 lets blocks whose bossPos offset 4 is 1 be moved.
	 */
	public static int cursorX3;
	public static boolean actionPending;
	public static boolean exitRequested;
	public static int frame;
	public static int level;
	private static int cameraIndex;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Tile bytes of the current map in row-major order, starting at offset 2. They are read
	 * unsigned (& 0xFF) as tileMap[tileY * mapWidth + tileX + 2].
	 */
	private static byte[] tileMap;
	private static int currentMap;
	private static byte[] dataA;
	private static byte[] itemData;
	private static int[] entityPos;
	private static int[] headerTable;
	private static int score;
	private static boolean gameOver;
	/**
	 * [0] is the weapon row in enemyStats and [2] is a frame countdown. [1] holds bits: 0x1 armed,
	 * 0x2 firing, 0x4 set by up while armed, 0x8 arming, which turns into 0x1 when [2] reaches 0,
	 * and 0x10 disarming, which clears every bit when [2] reaches 0.
	 */
	private static int[] moveState;
	/**
	 * True while the running speed magnitude is above 108; it is cleared whenever a run starts
	 * from standing.
	 */
	private static boolean hasKey;
	/**
	 * Last type-9 tile stood on, or 0. It lets that tile's flag be set once on entry and released
	 * on exit.
	 */
	private static int touchedTile;
	private static int[] activeSlots;
	/**
	 * Movable block records of 12 ints: [0] x, [2] width in tiles, [4] equal to 1 when the block
	 * moves only with item 10 equipped.
	 */
	private static int[] bossPos;
	private static int entityCount;
	/**
	 * Enemy and projectile records of 25 ints, entityCount of them in use. [13] is the state (0
	 * idle, 1 active, 2 playing out, 3 dormant, 5 removed at the end of the frame), [15] kind,
	 * [16] timer, [17] phase or angle, [18] activation range, [20] bits (0x1 hurts the player, 0x2
	 * can be hit, 0x80 reacts to contact), [22] behaviour type, [23] offset into badTable and [24]
	 * hit cooldown.
	 */
	private static int[] entities2;
	private static boolean collided;
	private static int[] cameraBounds;
	/**
	 * Number of 20-int records in actors.
	 */
	private static int coins;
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
	private static int coinCount;
	/**
	 * Six bytes per level: [0] is the number of maps, and [5] equal to 1 lets a warp accept any
	 * row.
	 */
	private static byte[] levelHeights;
	private static int curX;
	/**
	 * Swing phase, a 16-bit angle advanced by curX each frame in action 16.
	 */
	private static int curY;
	private static int[] checkpointPos;
	/**
	 * Timed-sequence state for actions 37, 38 and 42: [0],[1] leap target, [2] remaining time, [3]
	 * 1 while leaping, [4] facing after the leap, [6] expected key bits, [7] penalty total, [8]
	 * time limit, [9] base index into pathPoints and animTable2.
	 */
	private static int[] bossData;
	private static int[] animTable2;
	private static int animBase;
	private static int[] pathPoints;
	private static int currentSegment;
	/**
	 * Frame countdown shared by actions 17, 19, 24, 29 and 38.
	 */
	private static int actionDelay;
	/**
	 * Nonzero for tile values that block, used by the ledge, drop and grab scans.
	 */
	private static byte[] solidTiles;
	/**
	 * Eight countdowns in delta units. When one expires, flag 100 + its index is set.
	 */
	private static int[] blockX;
	/**
	 * Category of each tile value; most player interactions branch on this category rather than on
	 * the raw value.
	 */
	private static byte[] tileTypes;
	private static int[] activeIndices;
	private static int currentId;
	/**
	 * Bits per action value: 0x1 blocks using items and 0x2 makes the player immune to contact
	 * damage.
	 */
	private static int[] bitmask;
	/**
	 * Six bytes per item, 27 items: [0] bits (0x1 equippable, 0x2 removed on a level change), [1]
	 * and [2] the level range in which the item is held, [3] the code matched against tile - 115.
	 */
	private static byte[] itemTable;
	/**
	 * Five ints per weapon row, four rows. [0] is the item id matched on equip and [1] is the
	 * frame cooldown between shots.
	 */
	private static int[] enemyStats = {
			7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 0, 10, 10, 500, 26, 4
	};
	/**
	 * Enemy stats read at an entity's [23] offset: +0 height, +1 width, +6 and +7 contact damage,
	 * +9 base animation frame, +11 speed or period, +12 hit cooldown.
	 */
	private static int[] badTable;
	private static int attackTimer;
	private static int hintTimer;
	private static int checksum;
	/**
	 * 25 puzzle cells. The low nibble is rotation data (0xF cannot rotate), bits 0x10, 0x20 and
	 * 0x40 are cell flags, and bits 8-11 hold a level.
	 */
	private static int[] board;
	private static int cursorTimer;
	public static int boardPhase = 0;
	private static int introPhase;
	private static long idleTimeout;
	private static int animTick;
	/**
	 * Puzzle cursor, row * 5 + column, always 0..24.
	 */
	private static int cursor;
	private static int colStart;
	/**
	 * Puzzle moves left; reaching 0 ends the puzzle with finishPuzzle(3).
	 */
	private static int coinsLeft;

	// Per-frame logic: modes 0 and 4 run the platform game, mode 1 runs the tile puzzle.
	private static void updateGame() {
		// Level skip, honoured only in modes 0 and 2. level wraps from 7 to 0, and control passes
		// through setMode(6) with frame 3.
		if (flags[10] != 0 && (mode == 0 || mode == 2)) {
			if (++level >= 8) {
				level = 0;
			}
			frame = 3;
			setMode(6);
			flags[10] = 0;
			return;
		}
		if (flags[14] != 0) {
			// matchCount packs level, map and camera as decimal digits
			int option = matchCount % 10;
			final int row = (matchCount /= 10) % 10;
			int target = (matchCount /= 10) % 100;
			// Outside modes 0 and 2 only the camera and row can change; the level digits are
			// replaced by the current level.
			if (mode != 0 && mode != 2) {
				target = level;
			}
			// The warp is accepted only for levels 0..7 whose sixth byte is 1, or whose row lies
			// between 0 and that level's map count inclusive. Otherwise the request is dropped,
			// though flag 14 is still cleared.
			if (target >= 0 && target < 8 && (levelHeights[target * 6 + 5] == 1 || row >= 0 && row <= levelHeights[target * 6])) {
				if (option > 0) {
					option += 22;
				}
				if (option >= 27) {
					option = 0;
				}
				// A level change wipes per-level progress: dataA bytes 0-15 and 24-31 (bytes 16-23
				// are kept) and all of itemData. Item ownership in colors is then rebuilt for the
				// new level.
				if (target != level) {
					for (int idx = 0; idx < 32; ++idx) {
						if (idx < 16 || idx > 23) {
							dataA[idx] = 0;
						}
					}
					for (int idx = 0; idx < 64; ++idx) {
						itemData[idx] = 0;
					}
					for (int idx = 0; idx < 27; ++idx) {
						if ((itemTable[idx * 6] & 0x2) != 0x0) {
							colors[idx] = 0;
							setFlag(idx + 128, false);
						}
						// An item whose range [itemTable+1, itemTable+2) holds the target is
						// given, and its bit 128 + idx is set directly in dataA (byte bit >> 3,
						// bit bit & 7). Otherwise it is removed, unless its start byte is 32 and
						// its end still lies past the target.
						if (itemTable[idx * 6 + 1] <= target && itemTable[idx * 6 + 2] > target) {
							colors[idx] = 1;
							final int bit = idx + 128;
							dataA[bit >> 3] |= 1 << (bit & 7);
						} else if (itemTable[idx * 6 + 1] != 32 || itemTable[idx * 6 + 2] <= target) {
							colors[idx] = 0;
							setFlag(idx + 128, false);
						}
					}
					Menu.initLists();
				}
				cameraIndex = option;
				currentMap = row;
				level = target;
				// The camera is saved before the setMode(6) hand-off, so the new map starts from
				// the warp's camera.
				saveState(cameraIndex);
				frame = 1;
				setMode(6);
				flags[14] = 0;
				return;
			}
			flags[14] = 0;
		}
		switch (mode) {
			case 0:
			case 4:
				// Flag 8 cycles cameraIndex through 0, 23, 24, 25, 26 and back to 0. From 0 the
				// increment gives 1, which jumps to 23, and 27 wraps to 0.
				if (flags[8] != 0) {
					if (++cameraIndex < 23 && cameraIndex != 0) {
						cameraIndex = 23;
					}
					if (cameraIndex >= 27) {
						cameraIndex = 0;
					}
					saveState(cameraIndex);
					resetGame();
					flags[8] = 0;
				} else if (flags[9] != 0) {
					// Flag 9 loads the next map of the current level, wrapping to map 0 after
					// levelHeights[level * 6] maps, and restarts hintTimer at 40.
					int nextRow;
					if ((nextRow = currentMap + 1) >= levelHeights[level * 6]) {
						nextRow = 0;
					}
					loadMap(nextRow);
					loadLevel(0);
					saveState(0);
					hintTimer = 40;
					applyAction(0);
					flags[9] = 0;
				} else {
					if (flags[15] != 0) {
						// Flag 15 gives the item in matchCount, but only for a valid index 0..26.
						if (matchCount >= 0 && matchCount < 27) {
							addItem(matchCount);
						}
						flags[15] = 0;
					}
					switch (displayMode) {
						case 0: {
							if (attackTimer > 0) {
								--attackTimer;
							}
							if (hintTimer > 0) {
								--hintTimer;
							}
							// The player animation advances once per frame. Many actions below
							// wait for moveResult == 1 before switching to their next action.
							final int moveResult = advanceAnimFrame(playerState, 0);
							int px = playerState[0];
							final int py = playerState[1];
							if (moveState[2] > 0) {
								--moveState[2];
							}
							// Weapon timer: bit 0x8 becomes 0x1 when moveState[2] runs out, and
							// bit 0x10 clears every bit. The 0x80 key handlers start one of these
							// with a 2 or 3 frame timer.
							if ((moveState[1] & 0x8) != 0x0) {
								if (moveState[2] == 0) {
									moveState[1] &= 0xFFFFFFF7;
									moveState[1] |= 0x1;
								}
							} else if ((moveState[1] & 0x10) != 0x0 && moveState[2] == 0) {
								moveState[1] = 0;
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
							// tile - 125, and type 10 selects camera tileId - 15. Tile 184 instead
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
									final int newRow;
									// The camera is saved only when it changes, so standing still
									// on the tile does not save every frame.
									if ((newRow = tileId - 38 + 23) != cameraIndex) {
										saveState(newRow);
										hintTimer = 40;
									}
								}
							} else if (tileTypes[tile] == 9) {
								// A type-9 tile sets flag tile - 159 once on entry. On leaving,
								// that flag is cleared unless the matching activeSlots entry is
								// nonzero.
								if (touchedTile != tile) {
									touchedTile = tile;
									final int tileId = 0;
									setFlag(tile - 209 + 50, true);
								}
							} else if (touchedTile > 0) {
								final int tileId = touchedTile - 209;
								touchedTile = 0;
								if (activeSlots[tileId] == 0) {
									setFlag(tileId + 50, false);
								}
							}
							// While gameOver is set, input is dropped, so the state machine only
							// plays out its current motion.
							if (gameOver) {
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
											hasKey = false;
											playerState[8] = -20;
											playerState[12] = -1;
											applyAction(1);
										} else if ((keyState & 0x2) != 0x0) {
											hasKey = false;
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
											if ((moveState[1] & 0x1) == 0x0) {
												if (tileTypes[tile] == 2) {
													// Type 2 toggle: score holds flag tile - 45, which
													// action 11 flips when its animation ends.
													score = tile - 45;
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
												// facing left. score becomes its bossPos index, and
												// action 32 then handles pushing and pulling.
												if ((playerState[12] == 1 && (tileTypes[tile] == 11 || tileTypes[tile] == 13)) || (playerState[12] == -1 && (tileTypes[tile] == 12 || tileTypes[tile] == 14))) {
													applyAction(32);
													if (playerState[12] == 1) {
														if (tileTypes[tile] == 13) {
															score = tile - 233;
														} else {
															score = tile - 217;
														}
													} else if (tileTypes[tile] == 14) {
														score = tile - 237;
													} else {
														score = tile - 225;
													}
													keyState &= 0xFFFFFFAF;
													break;
												}
												// Type 8 needs the next tile in the facing direction
												// to have the same value. If it does not, score is
												// -1 and action 44 plays its sound without setting a
												// flag.
												if (tileTypes[tile] == 8) {
													score = tile - 241;
													if (playerState[12] == 1) {
														if ((tileMap[(py >> 8) * mapWidth + ((px >> 8) + 1) + 2] & 0xFF) != tile) {
															score = -1;
														}
													} else if ((tileMap[(py >> 8) * mapWidth + ((px >> 8) - 1) + 2] & 0xFF) != tile) {
														score = -1;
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
											// With moveState[1] bit 0x1 set, this is a shot: bit
											// 0x2 is set, the cooldown reloads and updatePlayer is
											// called.
											if (moveState[2] == 0) {
												moveState[1] |= 0x2;
												moveState[2] = enemyStats[moveState[0] * 5 + 1];
												updatePlayer();
											}
										}
										// Key 0x80 starts arming when neither 0x1 nor 0x8 is set,
										// and otherwise starts disarming. It breaks, so no other
										// key is handled this frame.
										if ((keyState & 0x80) != 0x0) {
											if ((moveState[1] & 0x9) == 0x0) {
												moveState[1] = 8;
											} else {
												moveState[1] = 16;
											}
											moveState[2] = 2;
											keyState &= 0xFFFFFF7F;
											break;
										}
										// Up: when armed it only sets bit 0x4. Otherwise it
										// checks, in order: door (type 1, score tile - 22), toggle
										// (type 5, score tile - 45), tile 42 (action 28), and tile
										// 200. Tile 200 picks the first entityPos slot among
										// 27..34 on the same tile row and within 768 units (three
										// tiles) as currentSegment, then starts action 37.
										if ((keyState & 0x4) != 0x0) {
											playerState[8] = 0;
											if ((moveState[1] & 0x1) != 0x0) {
												moveState[1] |= 0x4;
												keyState &= 0xFFFFFFFB;
												break;
											}
											if (tileTypes[tile] == 1) {
												score = tile - 22;
												applyAction(36);
												keyState = 0;
												break;
											}
											if (tileTypes[tile] == 5) {
												score = tile - 85 + 40;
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
												currentSegment = 0;
												for (int idx = 27; idx < 35; ++idx) {
													if (entityPos[(idx << 1) + 1] >> 8 == playerState[1] >> 8) {
														int dist;
														if ((dist = entityPos[idx << 1] - playerState[0]) < 0) {
															dist = -dist;
														}
														if (dist < 768) {
															currentSegment = idx - 27;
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
											if ((moveState[1] & 0x1) != 0x0 && (moveState[1] & 0x4) != 0x0) {
												moveState[1] &= 0xFFFFFFFB;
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
											} else if (tileTypes[tile] == 7 && getFlag(score = tile - 95 + 192) == 0) {
												// Type 7 whose flag 192 + (tile - 95) is clear: that
												// index is kept in score, and action 17 sets the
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
									// skid. hasKey follows |vx| > 108.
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
												hasKey = (playerState[8] < -108);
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
												hasKey = (playerState[8] > 108);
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
											if ((moveState[1] & 0x9) == 0x0) {
												moveState[1] = 8;
											} else {
												moveState[1] = 16;
											}
											moveState[2] = 3;
											keyState &= 0xFFFFFF7F;
											break;
										}
										// While running, the action key fires when armed, or uses
										// type 2, 6 or 8 tiles (type 8 without the neighbour check
										// done when standing). Otherwise it jumps, keeping at
										// least 64 speed in the facing direction.
										if ((keyState & 0x50) != 0x0) {
											if ((moveState[1] & 0x1) != 0x0) {
												if (moveState[2] == 0) {
													moveState[1] |= 0x2;
													moveState[2] = enemyStats[moveState[0] * 5 + 1];
													updatePlayer();
												}
												break;
											}
											if (tileTypes[tile] == 2) {
												score = tile - 45;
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
												score = tile - 241;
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
											if ((moveState[1] & 0x1) != 0x0) {
												moveState[1] |= 0x4;
												keyState &= 0xFFFFFFFB;
												break;
											}
											if (tile != 193 && tile != 194 && (tile < 217 || tile >= 241)) {
												if (tileTypes[tile] == 1) {
													score = tile - 22;
													applyAction(36);
													keyState = 0;
													break;
												}
												if (tileTypes[tile] == 5) {
													score = tile - 85 + 40;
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
											if ((moveState[1] & 0x1) != 0x0 && (moveState[1] & 0x4) != 0x0) {
												moveState[1] &= 0xFFFFFFFB;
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
									// coinCount, which is used for landing damage.
									case 3: {
										if ((keyState & 0x1) != 0x0) {
											playerState[12] = -1;
										} else if ((keyState & 0x2) != 0x0) {
											playerState[12] = 1;
										}
										playerState[9] += 14;
										if (playerState[9] > 0) {
											if (playerState[6] == 4 || playerState[6] == 123) {
												setAnimFrame(playerState, 0, 8);
											} else if (playerState[6] == 75) {
												setAnimFrame(playerState, 0, 77);
											} else if (playerState[6] == 125) {
												setAnimFrame(playerState, 0, 126);
											}
											if (playerState[9] > 250) {
												playerState[9] = 250;
												++coinCount;
											}
											break;
										}
										// While still rising, tiles 201 and 203 start the
										// action-37 sequence, picking the entity the same way as
										// tile 200.
										if (tile != 201 && tile != 203) {
											break;
										}
										currentSegment = 0;
										for (int idx = 27; idx < 35; ++idx) {
											if (entityPos[(idx << 1) + 1] >> 8 == playerState[1] >> 8) {
												int dist;
												if ((dist = entityPos[idx << 1] - playerState[0]) < 0) {
													dist = -dist;
												}
												if (dist < 768) {
													currentSegment = idx - 27;
													break;
												}
											}
										}
										applyAction(37);
										break;
									}
									// Action 4, fall: gravity and the coinCount counter as in a
									// jump, plus horizontal speed decaying by 20 per frame to 0.
									case 4: {
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
											++coinCount;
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
													setAnimFrame(playerState, 0, 119);
												}
												playerState[8] = -96;
												playerState[12] = -1;
												break;
											}
											playerState[8] = 0;
											applyAction(4);
											setAnimFrame(playerState, 0, 126);
											break;
										}
										if ((keyState & 0x2) != 0x0) {
											final int tileId = (tileMap[(py - playerState[3] - 5 >> 8) * mapWidth + (px >> 8) + 2] & 0xFF);
											if (tileTypes[tileId] == 16) {
												if (playerState[6] != 119) {
													setAnimFrame(playerState, 0, 119);
												}
												playerState[8] = 96;
												playerState[12] = 1;
												break;
											}
											playerState[8] = 0;
											applyAction(4);
											setAnimFrame(playerState, 0, 126);
											break;
										}
										if ((keyState & 0x8) != 0x0) {
											applyAction(4);
											setAnimFrame(playerState, 0, 126);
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
											setAnimFrame(playerState, 0, 125);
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
											setViewport(playerState[2], 1088);
											applyAction(4);
											playerState[14] = 10;
											break;
										}
										if ((keyState & 0x4) != 0x0) {
											keyState = 0;
											playerState[1] -= playerState[3];
											setViewport(496, 1008);
											applyAction(7);
											break;
										}
										if ((keyState & 0x50) != 0x0) {
											applyAction(3);
											playerState[15] = 0;
											playerState[16] = 0;
											setAnimFrame(playerState, 0, 123);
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
										if (moveResult == 1) {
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
										if (moveResult == 1) {
											setViewport(playerState[2], 1088);
											playerState[1] += playerState[3];
											applyAction(6);
										}
										break;
									}
									case 9: {
										if (moveResult == 1) {
											applyAction(0);
										}
										break;
									}
									case 10: {
										if (moveResult == 1) {
											applyAction(25);
										}
										break;
									}
									// Flips flag score when the animation ends; only action 11
									// plays sound 1.
									case 11:
									case 45: {
										if (moveResult == 1) {
											if (getFlag(score) != 0) {
												setFlag(score, false);
											} else {
												setFlag(score, true);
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
										// swinging: curY is the swing phase, curX its speed
										if (playerState[12] == -1) {
											// The phase is shifted by half a turn and its top four
											// bits pick playerState[4]. Example: phase 0 gives (0
											// - 32768) & 0xFFFF = 32768, frame 8 when facing left,
											// or 15 - 8 = 7 when facing right.
											curY = (curY += curX) & 0xFFFF;
											playerState[4] = ((curY - 32768 & 0xFFFF) >> 12);
										} else {
											curY = (curY -= curX) & 0xFFFF;
											playerState[4] = 15 - ((curY - 32768 & 0xFFFF) >> 12);
										}
										// Holding the facing direction raises curX by 128 up to
										// 3072. Holding the other direction lowers it, and below
										// 2048 the swing ends with action 15.
										if ((keyState & 0x1) != 0x0) {
											if (playerState[12] == -1) {
												if ((curX += 128) > 3072) {
													curX = 3072;
												}
												break;
											}
											if ((curX -= 128) < 2048) {
												applyAction(15);
											}
											break;
										}
										if ((keyState & 0x2) != 0x0) {
											if (playerState[12] == 1) {
												if ((curX += 128) > 3072) {
													curX = 3072;
												}
												break;
											}
											if ((curX -= 128) < 2048) {
												applyAction(15);
											}
											break;
										}
										// Letting go works only while phase >> 8 is in 65..191.
										// The player drops 1008 units and jumps with speed 100
										// toward the facing and vy -100.
										if ((keyState & 0x50) != 0x0 && curY >> 8 > 64 && curY >> 8 < 192) {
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
									// alone sets flag score, and both hold frame 65 for 5 frames
									// before continuing with action 26.
									case 17:
									case 19: {
										if (actionDelay > 0) {
											if (--actionDelay == 0) {
												applyAction(26);
											}
											break;
										}
										if (moveResult == 1) {
											if (playerState[13] == 17) {
												setFlag(score, true);
											}
											setAnimFrame(playerState, 0, 65);
											actionDelay = 5;
										}
										break;
									}
									// Action 18, landing: when it ends, a saved run (action 1)
									// continues only while the direction matching the saved speed,
									// or the action key, is held. Otherwise it becomes a skid.
									case 18: {
										if (moveResult == 1) {
											setViewport(496, 1008);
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
										if (moveResult == 1) {
											setViewport(496, 1008);
											applyAction(playerState[15]);
											playerState[8] = playerState[16];
											if (playerState[15] == 31) {
												setAnimFrame(playerState, 0, 103);
											}
										}
										break;
									}
									case 22:
									case 23: {
										if (moveResult == 1) {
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
											if ((moveState[1] & 0x9) == 0x0) {
												moveState[1] = 8;
											} else {
												moveState[1] = 16;
											}
											moveState[2] = 2;
											keyState &= 0xFFFFFF7F;
											break;
										}
										if ((keyState & 0x50) != 0x0 && (moveState[1] & 0x1) != 0x0 && moveState[2] == 0) {
											moveState[1] |= 0x2;
											moveState[2] = enemyStats[moveState[0] * 5 + 1];
											updatePlayer();
										}
										break;
									}
									case 26: {
										if (moveResult == 1) {
											setViewport(496, 1008);
											applyAction(0);
										}
										break;
									}
									// Action 27 ends with a straight upward jump (vy -128).
									case 27: {
										if (moveResult == 1) {
											playerState[9] = -128;
											setViewport(248, 1088);
											applyAction(3);
										}
										break;
									}
									// Action 28: in mode 4 with isStatHigh false, it opens menu
									// state 8 with variables 100-102 set to 14, 10, 10 and goes to
									// action 9. Otherwise it continues to action 29.
									case 28: {
										if (moveResult == 1) {
											if (mode == 4 && !isStatHigh()) {
												Menu.variables[100] = 14;
												Menu.variables[101] = 10;
												Menu.variables[102] = 10;
												Menu.changeState(8);
												displayMode = 1;
												applyAction(9);
											} else {
												applyAction(29);
											}
										}
										break;
									}
									// Action 29 waits for actionDelay, then sets flag 98. It opens
									// menu state 3 when activeIndices[0] is 0, and otherwise
									// switches to displayMode 3.
									case 29: {
										if (actionDelay == 0) {
											try {
												setFlag(98, true);
												if (activeIndices[0] == 0) {
													Menu.changeState(3);
													displayMode = 1;
													break;
												}
												displayMode = 3;
												break;
											} catch (Exception ex2) {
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
									// Action 32 holds the block whose bossPos record starts at
									// score * 12, and the action key lets go. A block with offset
									// 4 equal to 1 opens menu state 9 unless cursorX3 is 10.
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
											final int bossOff = score * 12;
											if (bossPos[bossOff + 4] == 1 && cursorX3 != 10) {
												Menu.variables[100] = 14;
												Menu.variables[101] = 13;
												Menu.variables[102] = 9;
												Menu.changeState(9);
												displayMode = 1;
											} else if ((keyState & 0x1) != 0x0) {
												if (playerState[12] == -1) {
													if (canMove(score, -1, 0)) {
														applyAction(33);
														playerState[18] = playerState[0] - (bossPos[bossOff + 2] << 8);
														playerState[8] = -64;
														bossPos[bossOff] += playerState[8];
													}
												} else if (canMove(score, -1, 1)) {
													applyAction(34);
													playerState[18] = playerState[0] - (bossPos[bossOff + 2] << 8);
													playerState[8] = -64;
													bossPos[bossOff] += playerState[8];
												}
											} else if ((keyState & 0x2) != 0x0) {
												if (playerState[12] == 1) {
													if (canMove(score, 1, 0)) {
														applyAction(33);
														playerState[18] = playerState[0] + (bossPos[bossOff + 2] << 8);
														playerState[8] = 64;
														bossPos[bossOff] += playerState[8];
													}
												} else if (canMove(score, 1, 1)) {
													applyAction(34);
													playerState[18] = playerState[0] + (bossPos[bossOff + 2] << 8);
													playerState[8] = 64;
													bossPos[bossOff] += playerState[8];
												}
											}
										}
										break;
									}
									// Actions 33 and 34 shift the block by vx each frame. Reaching
									// the target commits the move through updateObject with plus
									// or minus the width. If the key is still held and canMove
									// agrees, the target moves one more width. Otherwise the
									// overshoot is taken back from both block and player and the
									// state returns to 32. Example: target 5120 and player at 5184
									// pull the block back 64 and set the player to 5120.
									case 33: {
										if (playerState[12] == 1) {
											final int bossOff = score * 12;
											if (playerState[0] >= playerState[18]) {
												updateObject(score, bossPos[bossOff + 2]);
												if ((keyState & 0x2) != 0x0 && canMove(score, 1, 0)) {
													playerState[18] += (bossPos[bossOff + 2] << 8);
												} else {
													bossPos[bossOff] -= playerState[0] - playerState[18];
													playerState[0] = playerState[18];
													applyAction(32);
												}
											}
											bossPos[bossOff] += playerState[8];
											break;
										}
										final int bossOff = score * 12;
										if (playerState[0] <= playerState[18]) {
											updateObject(score, -bossPos[bossOff + 2]);
											if ((keyState & 0x1) != 0x0 && canMove(score, -1, 0)) {
												playerState[18] -= (bossPos[bossOff + 2] << 8);
											} else {
												bossPos[bossOff] -= playerState[0] - playerState[18];
												playerState[0] = playerState[18];
												applyAction(32);
											}
										}
										bossPos[bossOff] += playerState[8];
										break;
									}
									case 34: {
										if (playerState[12] == -1) {
											final int bossOff = score * 12;
											if (playerState[0] >= playerState[18]) {
												updateObject(score, bossPos[bossOff + 2]);
												if ((keyState & 0x2) != 0x0 && canMove(score, 1, 1)) {
													playerState[18] += (bossPos[bossOff + 2] << 8);
												} else {
													bossPos[bossOff] -= playerState[0] - playerState[18];
													playerState[0] = playerState[18];
													applyAction(32);
												}
											}
											bossPos[bossOff] += playerState[8];
											break;
										}
										final int bossOff = score * 12;
										if (playerState[0] <= playerState[18]) {
											updateObject(score, -bossPos[bossOff + 2]);
											if ((keyState & 0x1) != 0x0 && canMove(score, -1, 1)) {
												playerState[18] -= (bossPos[bossOff + 2] << 8);
											} else {
												bossPos[bossOff] -= playerState[0] - playerState[18];
												playerState[0] = playerState[18];
												applyAction(32);
											}
										}
										bossPos[bossOff] += playerState[8];
										break;
									}
									// Action 35 ends a short drop. The player lands on the first
									// solid tile within five rows of the column beside the edge,
									// moves half a width away, and falls (action 4) with 10 grace
									// frames and vy 5.
									case 35: {
										if (moveResult == 1) {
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
									// Action 36, door: headerTable pair score * 2 gives the map to
									// load, then the entry to load and save.
									case 36: {
										if (moveResult == 1) {
											final int slot = score << 1;
											final int newX = headerTable[slot];
											final int newY = headerTable[slot + 1];
											loadMap(newX);
											loadLevel(newY);
											saveState(newY);
											hintTimer = 40;
											applyAction(0);
										}
										break;
									}
									// Action 37 waits until frame 111 has finished, then starts
									// the timed sequence at path step 1 with 8000 time.
									case 37: {
										if (moveResult != 1 && playerState[6] == 111) {
											break;
										}
										animBase = 1;
										applyAction(38);
										if (animTable2[bossData[9]] == 0) {
											playerState[12] = -1;
										} else {
											playerState[12] = 1;
										}
										bossData[8] = 8000;
										bossData[2] = 8000;
										break;
									}
									// Action 38: bossData[6] holds the expected key bits. Any
									// other key in bits 0x100..0x20000 costs 1000 time and adds
									// 1000 to bossData[7]. The right key starts a leap to
									// bossData[0..1], with velocity equal to the distance divided
									// by 6, so a 1200-unit gap gives 200 per frame. Running out of
									// time moves animBase back 4 steps and falls into action 42.
									case 38: {
										if (bossData[3] == 0) {
											if ((keyState & (~bossData[6] & 0x3FF00)) != 0x0) {
												bossData[7] += 1000;
												bossData[2] -= 1000;
												keyState = 0;
											} else if ((keyState & bossData[6]) != 0x0) {
												actionDelay = 5;
												playerState[9] = (bossData[1] - playerState[1]) / (actionDelay + 1);
												playerState[8] = (bossData[0] - playerState[0]) / (actionDelay + 1);
												if (bossData[4] == 0) {
													playerState[12] = -1;
												} else {
													playerState[12] = 1;
												}
												setAnimFrame(playerState, 0, 137);
												bossData[3] = 1;
												keyState = 0;
												break;
											}
											bossData[2] -= delta;
											if (bossData[2] <= 0) {
												bossData[2] = 0;
												animBase -= 4;
												applyAction(42);
											}
											break;
										}
										// The leap moves for actionDelay frames. Then the position
										// snaps exactly to the target so rounding leaves no error,
										// the step counter advances and updatePlayerState is
										// called.
										if (actionDelay > 0) {
											--actionDelay;
											break;
										}
										playerState[9] = 0;
										playerState[8] = 0;
										playerState[0] = bossData[0];
										playerState[1] = bossData[1];
										setAnimFrame(playerState, 0, 139);
										bossData[3] = 0;
										++animBase;
										updatePlayerState();
										keyState = 0;
										break;
									}
									// Action 39: holding the action key stops the slide and
									// charges coinCount * 40 damage. Releasing it slides down
									// under gravity, counting coinCount.
									case 39: {
										if ((keyState & 0x50) != 0x0) {
											playerState[9] = 0;
											if (playerState[6] != 142) {
												setAnimFrame(playerState, 0, 142);
											}
											if (coinCount > 0) {
												applyDamage(coinCount * 40);
												coinCount = 0;
											}
											break;
										}
										if (playerState[6] != 141) {
											setAnimFrame(playerState, 0, 141);
										}
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
											++coinCount;
										}
										break;
									}
									case 40: {
										if (moveResult == 1) {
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
									// Action 42 falls back along the path. bossData[9] + animBase
									// << 1 parses as (bossData[9] + animBase) * 2, a pair in
									// pathPoints. Reaching that point's y plus 1008, with
									// applyDamage(70) not returning 1, places the player 248 units
									// to the side given by animTable2 and resumes action 38 with
									// 4000 time.
									case 42: {
										playerState[9] += 14;
										if (playerState[9] > 250) {
											playerState[9] = 250;
										}
										if (animBase > 0) {
											final int slot = bossData[9] + animBase << 1;
											final int limitY = pathPoints[slot + 1] + 1008;
											if (playerState[1] >= limitY && applyDamage(70) != 1) {
												playerState[1] = limitY;
												if (animTable2[bossData[9] + animBase] == 0) {
													playerState[12] = -1;
													playerState[0] = pathPoints[slot] + 248;
												} else {
													playerState[12] = 1;
													playerState[0] = pathPoints[slot] - 248;
												}
												++animBase;
												applyAction(38);
												bossData[8] = 4000;
												bossData[2] = 4000;
											}
										}
										break;
									}
									// Action 43 uses item score on its tile: the item is removed
									// and flag 60 plus the item's code is set.
									case 43: {
										if (moveResult == 1) {
											removeItem(score);
											setFlag(60 + itemTable[score * 6 + 3], true);
											playSound(1);
											applyAction(9);
										}
										break;
									}
									// Flag 85 + score is set only for score >= 0; the type-8
									// neighbour check is what sets score to -1.
									case 44: {
										if (moveResult == 1) {
											playSound(5);
											if (score >= 0) {
												setFlag(85 + score, true);
											}
											setViewport(496, 1008);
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
								// Ground states 1, 31 and 21 go through moveHorizontal. A result
								// of 128 restores the old position when flag 58 is set, and
								// otherwise starts a fall.
								if (playerState[13] == 1 || playerState[13] == 31 || playerState[13] == 21) {
									final int moved = moveHorizontal(playerState, 0);
									final int tileId = 0;
									if (moved == 128) {
										if (getFlag(58) != 0) {
											playerState[0] = playerState[10];
											playerState[1] = playerState[11];
										} else {
											if (playerState[13] == 21) {
												setViewport(496, 1008);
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
											// Landing: a fall counted in coinCount costs coinCount
											// * 100, so five capped frames cost 500, and leads to
											// action 19 unless applyDamage returns 1. A landing
											// faster than 28 plays action 18, and a softer one
											// resumes the saved action.
											final int saveY = playerState[9];
											playerState[9] = 0;
											if (coinCount > 0) {
												if (applyDamage(coinCount * 100) != 1) {
													applyAction(19);
												}
												coinCount = 0;
												break;
											}
											if (saveY > 28) {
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
												playerState[0] = checkpointPos[0];
												playerState[1] = checkpointPos[1];
												applyAction(15);
											}
											break;
										}
										case 32: {
											if (playerState[14] == 0) {
												applyAction(5);
												playerState[1] = checkpointPos[1] + 1008;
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
										final int tileId = 0;
										final int tileX = 0;
										final int tileY = 0;
										final int probeX = playerState[0];
										final int probeY = playerState[1];
										int frontX;
										int frontX2;
										// The probe runs 224 units ahead of the leading edge when
										// nearly still (|vx| < 30), and 128 ahead when moving.
										if (playerState[12] == -1) {
											frontX = probeX - (playerState[2] >> 1);
											if (playerState[8] < 30 && playerState[8] > -30) {
												frontX2 = frontX - 224;
											} else {
												frontX2 = frontX - 128;
											}
										} else {
											frontX = probeX + (playerState[2] >> 1) - 1;
											if (playerState[8] < 30 && playerState[8] > -30) {
												frontX2 = frontX + 224;
											} else {
												frontX2 = frontX + 128;
											}
										}
										// footY is y minus height, the head row. A grab needs a
										// solid tile ahead on that row and an open tile above the
										// head. It also needs open tiles above the ledge, at both
										// diagonals beside that spot, two rows above the ledge,
										// and three rows above the feet.
										final int footY = probeY - playerState[3];
										if ((playerState[13] == 4 || playerState[13] == 3) && footY < mapHeight << 8) {
											final int tileBelow = tileMap[(footY >> 8) * mapWidth + (frontX2 >> 8) + 2] & 0xFF;
											final int tileLeft = tileMap[((footY >> 8) - 1) * mapWidth + (probeX >> 8) + 2] & 0xFF;
											final int tileRight = tileMap[(footY >> 8) * mapWidth + (frontX >> 8) + 2] & 0xFF;
											if (solidTiles[tileBelow] == 1 && solidTiles[tileLeft] == 0) {
												final byte upA = solidTiles[tileMap[((footY >> 8) - 1) * mapWidth + (frontX2 >> 8) + 2] & 0xFF];
												byte upB;
												if (probeY > mapHeight << 8) {
													upB = 0;
												} else {
													upB = solidTiles[tileMap[((probeY >> 8) - 3) * mapWidth + (probeX >> 8) + 2] & 0xFF];
												}
												final byte diagA = solidTiles[tileMap[((footY >> 8) - 1) * mapWidth + ((frontX2 >> 8) - 1) + 2] & 0xFF];
												final byte diagB = solidTiles[tileMap[((footY >> 8) - 1) * mapWidth + ((frontX2 >> 8) + 1) + 2] & 0xFF];
												final byte upC = solidTiles[tileMap[((footY >> 8) - 2) * mapWidth + (frontX2 >> 8) + 2] & 0xFF];
												if (upA == 0 && upB == 0 && diagA == 0 && diagB == 0 && upC == 0) {
													// The grab sets the hanging size, stops all motion,
													// puts the head level with the top of the ledge
													// tile, and sets x to that tile's near edge.
													playerState[2] = 496;
													playerState[3] = 1088;
													applyAction(6);
													playerState[9] = 0;
													playerState[8] = 0;
													playerState[1] = (footY >> 8 << 8) + playerState[3];
													if (playerState[12] == 1) {
														playerState[0] = frontX2 >> 8 << 8;
													} else {
														playerState[0] = (frontX2 >> 8 << 8) + 256;
													}
												}
											} else if (tileRight == 13) {
												// A raw tile value of 13 at the leading edge snaps
												// the player to the tile centre and starts action
												// 15.
												playerState[0] = (frontX >> 8 << 8) + 128;
												playerState[1] = (footY >> 8 << 8) + 128;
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
								if ((bitmask[playerState[13]] & 0x2) == 0x0) {
									int off = 0;
									for (int idx = 0; idx < entityCount; ++idx) {
										// An entity hurts when bit 0x1 is set, it is not in states
										// 2-4, its cooldown at offset 24 is 0, and its box
										// overlaps the player's. Boxes are centred on x and extend
										// up from y by the height.
										if ((entities2[off + 20] & 0x1) != 0x0 && entities2[off + 13] != 4 && entities2[off + 13] != 3 && entities2[off + 13] != 2 && entities2[off + 24] == 0 && entities2[off] - (entities2[off + 2] >> 1) < playerState[0] + (playerState[2] >> 1) && entities2[off + 1] - entities2[off + 3] < playerState[1] && entities2[off] + (entities2[off + 2] >> 1) > playerState[0] - (playerState[2] >> 1) && entities2[off + 1] > playerState[1] - playerState[3]) {
											collided = true;
											cameraBounds[0] = playerState[0];
											cameraBounds[1] = playerState[1] - (playerState[3] >> 1);
											final int kind = entities2[off + 23];
											// Damage comes from badTable +7, or +6 for a type-1
											// enemy in its lunge phase, and the cooldown reloads
											// from +12. If applyDamage does not return 1, a type-1
											// enemy that is not lunging recoils away from the
											// player at its +11 speed.
											int sound = badTable[kind + 7];
											if (entities2[off + 22] == 1 && entities2[off + 17] == 1) {
												sound = badTable[kind + 6];
											}
											entities2[off + 24] = badTable[kind + 12];
											if ((entities2[off + 20] & 0x80) != 0x0) {
												applySpriteAction(off, 2);
											}
											if (applyDamage(sound) != 1 && entities2[off + 22] == 1 && entities2[off + 17] != 1) {
												if (entities2[off] < playerState[0]) {
													entities2[off + 12] = -1;
													entities2[off + 8] = -badTable[kind + 11];
												} else {
													entities2[off + 12] = 1;
													entities2[off + 8] = badTable[kind + 11];
												}
											}
										}
										off += 25;
									}
								}
							}
							catch (Exception ex3) {}
							// dist is max(|dx|, |dy| / 4), so vertical distance counts a quarter:
							// dx 1000 and dy 6000 give 1500.
							for (int idx = 0; idx < entityCount; ++idx) {
								final int base = idx * 25;
								final int kind = entities2[base + 15];
								final int anim = entities2[base + 22];
								final int spec = entities2[base + 23];
								int dxAbs;
								if ((dxAbs = entities2[base] - playerState[0]) < 0) {
									dxAbs = -dxAbs;
								}
								int dyAbs;
								if ((dyAbs = entities2[base + 1] - playerState[1]) < 0) {
									dyAbs = -dyAbs;
								}
								int dist = dxAbs;
								if (dyAbs >> 2 > dist) {
									dist = dyAbs >> 2;
								}
								if (entities2[base + 24] > 0) {
									--entities2[base + 24];
								}
								switch (entities2[base + 13]) {
									// State 0: type 2 circles using the sine table, type 1
									// patrols, and kinds 6, 27 and 7 also wake on flags 13, 120
									// and 123. Any entity wakes inside range [18] and goes dormant
									// (action 3) beyond 6656.
									case 0: {
										advanceAnimFrame(entities2, base);
										int off = 0;
										if (anim == 2) {
											entities2[base + 17] += 4;
											entities2[base + 17] &= 255;
											// sinTable covers one turn in 256 entries. The angle -
											// 64 & 0xFF index gives the quarter-turn-shifted value
											// for the other axis, scaled by badTable +11 and
											// shifted right by 16.
											entities2[base + 8] = sinTable[entities2[base + 17]] * badTable[spec + 11] >> 16;
											entities2[base + 9] = sinTable[entities2[base + 17] - 64 & 0xFF] * badTable[spec + 11] >> 16;
											moveSprite(base);
											if (kind == 7 && getFlag(123) != 0) {
												applySpriteAction(base, 1);
											}
										} else if (anim == 1) {
											moveSprite(base);
										} else if (kind == 6) {
											if (getFlag(13) != 0) {
												applySpriteAction(base, 1);
											}
										} else if (kind == 27 && getFlag(120) != 0) {
											applySpriteAction(base, 1);
										}
										if (dist < entities2[base + 18]) {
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
										switch (anim) {
											case 1: {
												final int res = advanceAnimFrame(entities2, base);
												switch (entities2[base + 17]) {
													case 0: {
														// A patrolling type-1 enemy lunges, with a 1 in 16
														// chance per frame, when within 1024 units
														// horizontally and facing the player. Its width is
														// doubled until the lunge animation ends.
														if (dxAbs < 1024 && (entities2[base + 12] == -1) == (playerState[0] < entities2[base]) && (nextRandom() & 0xF) == 0x0) {
															entities2[base + 17] = 1;
															setAnimFrame(entities2, base, badTable[spec + 9] + 4);
															break;
														}
														moveSprite(base);
														break;
													}
													case 1: {
														if (res == 1) {
															entities2[base + 17] = 0;
															entities2[base + 2] = badTable[spec + 1];
															setAnimFrame(entities2, base, badTable[spec + 9]);
															break;
														}
														entities2[base + 2] = badTable[spec + 1] << 1;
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
												int phase = entities2[base + 17];
												entities2[base + 16] -= delta;
												final int baseVal = badTable[spec];
												final int frameA = badTable[spec + 9] + 1;
												final int frameB = badTable[spec + 9] + 3;
												if (entities2[base + 16] <= 0) {
													phase++;
													entities2[base + 17] = phase;
													entities2[base + 3] = baseVal >> 1;
													if (phase == 1) {
														entities2[base + 20] |= 0x1;
														setAnimFrame(entities2, base, frameA);
													} else {
														setAnimFrame(entities2, base, frameB);
													}
													entities2[base + 16] %= badTable[spec + 11];
													entities2[base + 16] += badTable[spec + 11];
												}
												// In phases 1 and 3, the end of the animation
												// advances the phase modulo 4. Phase 0 clears bit
												// 0x1, and the others restore the full height.
												if (phase != 1 && phase != 3 || advanceAnimFrame(entities2, base) != 1) {
													break;
												}
												phase++;
												final int newPhase = phase & 0x3;
												entities2[base + 17] = newPhase;
												if (newPhase == 0) {
													entities2[base + 20] &= 0xFFFFFFFE;
													break;
												}
												entities2[base + 3] = baseVal;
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
												advanceAnimFrame(entities2, base);
												entities2[base + 17] += 4;
												entities2[base + 17] &= 255;
												final int angle = computeAngle(playerState[0] - entities2[base], -(playerState[1] - entities2[base + 1]));
												// faster while heading towards the player
												if ((entities2[base + 17] + 32 - angle & 0xFF) < 64) {
													entities2[base + 8] = sinTable[entities2[base + 17]] * badTable[spec + 11] >> 15;
													entities2[base + 9] = sinTable[entities2[base + 17] - 64 & 0xFF] * badTable[spec + 11] >> 15;
													if (kind == 7 && (entities2[base + 17] + 16 - angle & 0xFF) < 32) {
														int off = 0;
														boolean found = false;
														for (int other = 0; other < entityCount; ++other) {
															if (entities2[off + 15] == 505) {
																found = true;
																break;
															}
															off += 25;
														}
														if (!found && (nextRandom() & 0x7) == 0x0) {
															setAnimFrame(entities2, base, 241);
															spawnSprite(505, entities2[base], entities2[base + 1] - entities2[base + 3] + 128, entities2[base + 17]);
															playSound(4);
														}
													}
												} else {
													entities2[base + 8] = sinTable[entities2[base + 17]] * badTable[spec + 11] >> 16;
													entities2[base + 9] = sinTable[entities2[base + 17] - 64 & 0xFF] * badTable[spec + 11] >> 16;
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
												final int res = advanceAnimFrame(entities2, base);
												switch (entities2[base + 17]) {
													case 0: {
														entities2[base + 16] -= delta;
														if (entities2[base + 16] <= 0) {
															entities2[base + 17] = 1;
															setAnimFrame(entities2, base, 224);
														}
														break;
													}
													case 1: {
														if (res == 1) {
															entities2[base + 20] = 3;
															entities2[base + 16] = 1000;
															entities2[base + 17] = 2;
															setAnimFrame(entities2, base, 219);
														}
														break;
													}
													case 2: {
														entities2[base + 16] -= delta;
														if (entities2[base + 16] <= 0) {
															entities2[base + 17] = 3;
															entities2[base + 20] = 1;
															setAnimFrame(entities2, base, 223);
														}
														break;
													}
													case 3: {
														if (res == 1) {
															entities2[base + 17] = 0;
															entities2[base + 16] = 1000 + ((nextRandom() & 0xFF) * 2000 >> 8);
															entities2[base + 20] = 1;
															setAnimFrame(entities2, base, 222);
														}
														break;
													}
													case 4: {
														entities2[base + 17] = 5;
														entities2[base + 20] = 1;
														setAnimFrame(entities2, base, 223);
														break;
													}
													case 5: {
														if (getFlag(120) == 0) {
															entities2[base + 17] = 0;
															entities2[base + 16] = 1000 + ((nextRandom() & 0xFF) * 2000 >> 8);
															entities2[base + 20] = 1;
															setAnimFrame(entities2, base, 222);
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
												final int res = advanceAnimFrame(entities2, base);
												switch (entities2[base + 17]) {
													case 0: {
														if (getFlag(127) == 0 && getFlag(124) == 0 && getFlag(125) == 0) {
															entities2[base + 16] -= delta;
															if (entities2[base + 16] <= 0) {
																setFlag(125, true);
																entities2[base + 17] = 1;
																entities2[base + 20] = 0;
																setAnimFrame(entities2, base, 226);
															}
														}
														break;
													}
													case 1: {
														if (res == 1) {
															entities2[base + 17] = 2;
															entities2[base + 20] = 1;
															setAnimFrame(entities2, base, 227);
														}
														break;
													}
													case 2: {
														if (res == 1) {
															entities2[base + 17] = 3;
															entities2[base + 20] = 0;
															setAnimFrame(entities2, base, 228);
														}
														break;
													}
													case 3: {
														if (res == 1) {
															setFlag(125, false);
															entities2[base + 17] = 0;
															entities2[base + 20] = 4;
															entities2[base + 16] = 800 + ((nextRandom() & 0xFF) * 2000 >> 8);
															setAnimFrame(entities2, base, 225);
															int off = 0;
															for (int other = 0; other < entityCount; ++other) {
																if (entities2[off + 15] == 4 && entities2[off + 16] < 800) {
																	entities2[off + 16] += 800;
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
												advanceAnimFrame(entities2, base);
												entities2[base] += entities2[base + 8];
												entities2[base + 1] += entities2[base + 9];
												entities2[base + 8] += badTable[entities2[base + 23] + 11];
												entities2[base + 9] -= badTable[entities2[base + 23] + 11];
												if (entities2[base + 1] < 0 || entities2[base] > mapWidth << 8) {
													applySpriteAction(base, 4);
												}
												break;
											}
											// Kind 21 spawns a 500 two tiles to its right whenever
											// its timer expires, and re-arms with badTable +11.
											// Bit 0x4 marks its animation finished so it stops
											// advancing.
											case 21: {
												entities2[base + 16] -= delta;
												if (entities2[base + 16] <= 0) {
													spawnSprite(500, entities2[base] + 512, entities2[base + 1], 5);
													setAnimFrame(entities2, base, badTable[spec + 9]);
													entities2[base + 20] &= 0xFFFFFFFB;
													entities2[base + 16] = badTable[spec + 11];
													break;
												}
												if ((entities2[base + 20] & 0x4) == 0x0 && advanceAnimFrame(entities2, base) == 1) {
													entities2[base + 20] |= 0x4;
												}
												break;
											}
											// Kind 22 drops a 501 every 1000 to 1996 time units.
											case 22: {
												entities2[base + 16] -= delta;
												if (entities2[base + 16] <= 0) {
													spawnSprite(501, entities2[base], entities2[base + 1], 0);
													entities2[base + 16] = 1000 + ((nextRandom() & 0xFF) * 1000 >> 8);
												}
												break;
											}
											// Kinds 27 and 504 drop a 502 or a 503, chosen by bit
											// 16 of the random value, up to 1020 units to the
											// right, every 300 to 997. Kind 504 also expires when
											// [17] runs out.
											case 27:
											case 504: {
												entities2[base + 16] -= delta;
												if (entities2[base + 16] <= 0) {
													final int rnd = nextRandom();
													final int offX = ((rnd >> 8 & 0xFF) << 10 >> 8);
													if ((rnd & 0x10000) == 0x0) {
														spawnSprite(502, entities2[base] + offX, entities2[base + 1], 0);
													} else {
														spawnSprite(503, entities2[base] + offX, entities2[base + 1], 0);
													}
													entities2[base + 16] = 300 + ((rnd & 0xFF) * 700 >> 8);
												}
												if (kind == 504) {
													entities2[base + 17] -= delta;
													if (entities2[base + 17] <= 0) {
														applySpriteAction(base, 4);
													}
												}
												break;
											}
											// Kind 500 lives for [17] frames, moving horizontally
											// by [8].
											case 500: {
												--entities2[base + 17];
												if (entities2[base + 17] <= 0) {
													applySpriteAction(base, 4);
													break;
												}
												entities2[base + 10] = entities2[base];
												entities2[base] += entities2[base + 8];
												break;
											}
											// Falling debris gains 14 per frame up to 250, and is
											// removed once below the map bottom plus its own
											// height.
											case 501:
											case 502:
											case 503: {
												entities2[base + 9] += 14;
												if (entities2[base + 9] > 250) {
													entities2[base + 9] = 250;
												}
												entities2[base + 11] = entities2[base + 1];
												entities2[base + 1] += entities2[base + 9];
												if (entities2[base + 1] > (mapHeight << 8) + entities2[base + 3]) {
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
												advanceAnimFrame(entities2, base);
												if (moveSprite(base)) {
													applySpriteAction(base, 2);
													break;
												}
												if (kind == 506) {
													int off = 0;
													for (int other = 0; other < entityCount; ++other) {
														if ((entities2[off + 20] & 0x2) != 0x0 && entities2[off + 13] != 4 && entities2[off + 13] != 3 && entities2[off + 13] != 2 && ((entities2[off + 15] == 8 && entities2[off + 1] - 300 - entities2[off + 3] < entities2[base + 1]) || entities2[off + 1] - entities2[off + 3] < entities2[base + 1]) && entities2[off] - (entities2[off + 2] >> 1) < entities2[base] + (entities2[base + 2] >> 1) && entities2[off] + (entities2[off + 2] >> 1) > entities2[base] - (entities2[base + 2] >> 1) && entities2[off + 1] > entities2[base + 1] - entities2[base + 3]) {
															applySpriteAction(base, 2);
															damageSprite(off, badTable[entities2[base + 23] + 7]);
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
										if (dist > entities2[base + 18]) {
											applySpriteAction(base, 0);
										}
										break;
									}
									// State 2 plays its animation out, then applies sprite action
									// 4. Flyers also slow and fall, and a kind 7 falling off the
									// map sets flag 127.
									case 2: {
										final int res = advanceAnimFrame(entities2, base);
										int off = 0;
										if (res == 1) {
											applySpriteAction(base, 4);
											break;
										}
										if (kind != 0 && kind != 7) {
											break;
										}
										if (entities2[base + 12] == 1) {
											entities2[base + 8] -= 20;
											if (entities2[base + 8] < 0) {
												entities2[base + 8] = 0;
											}
										} else {
											entities2[base + 8] += 20;
											if (entities2[base + 8] > 0) {
												entities2[base + 8] = 0;
											}
										}
										entities2[base + 9] += 14;
										if (entities2[base + 9] > 250) {
											entities2[base + 9] = 250;
										}
										moveSprite(base);
										if (kind == 7 && entities2[base + 1] - entities2[base + 3] > mapHeight << 8) {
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
							for (int idx = entityCount - 1; idx >= 0; --idx) {
								// Walking backwards lets a removal shift later records down
								// without skipping any. entityCount drops before end is computed,
								// so with 3 records, removing the first copies records 1 and 2
								// into slots 0 and 1.
								if (entities2[idx * 25 + 13] == 5) {
									int dst;
									int src = (dst = idx * 25) + 25;
									--entityCount;
									final int end = entityCount * 25;
									while (dst < end) {
										entities2[dst++] = entities2[src++];
									}
								}
							}
							if (flags[3] != 0) {
								flags[3] = 0;
							}
							int off = 0;
							// Only actors with bit 0x1 set are stepped; each record is 20 ints.
							for (int idx = 0; idx < coins; ++idx) {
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
							// Expired blockX timers are zeroed, so each sets flag 100 + idx only
							// once.
							for (int idx = 0; idx < 8; ++idx) {
								if (blockX[idx] > 0) {
									blockX[idx] -= delta;
									if (blockX[idx] <= 0) {
										blockX[idx] = 0;
										setFlag(idx + 100, true);
									}
								}
							}
							runScript();
							// The menu key opens menu state 1 after the script has run.
							if ((keyState & 0x20) != 0x0) {
								keyState = 0;
								Menu.changeState(1);
								displayMode = 1;
							}
							playerState[19] += delta;
							return;
						}
						// displayMode 1 passes keys to Menu.handleInput and keeps whatever key
						// state it returns.
						case 1: {
							Menu.refreshCountdown = 1;
							keyState = Menu.handleInput(keyState);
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
							Menu.setAlignment(4, 1);
							if (actionPending) {
								actionPending = false;
								final int pendingAction = cursorX2;
								boolean doAct = true;
								int pendingId = pendingAction;
								int sfx = 0;
								// Items work only when bit 0x1 of the current action's bitmask
								// entry is clear. doAct left true means the item had no use here,
								// and menu state 9 is shown with sfx as variables[101].
								if ((bitmask[playerState[13]] & 0x1) == 0x0) {
									if (pendingId == 0) {
										Menu.changeState(10);
										displayMode = 1;
										doAct = false;
									} else if (pendingId == 1) {
										// Items 1 and 2 add 300 and 800, capped at 1000, and are
										// consumed only below 1000. At 1000 they fall through to
										// the message.
										sfx = 9;
										if (playerState[17] < 1000) {
											playerState[17] += 300;
											if (playerState[17] > 1000) {
												playerState[17] = 1000;
											}
											removeItem(pendingId);
											doAct = false;
										}
									} else if (pendingId == 2) {
										sfx = 9;
										if (playerState[17] < 1000) {
											playerState[17] += 800;
											if (playerState[17] > 1000) {
												playerState[17] = 1000;
											}
											removeItem(pendingId);
											doAct = false;
										}
									} else if ((itemTable[pendingId * 6] & 0x1) != 0x0) {
										// Equipping sets cursorX3 and the enemyStats row whose
										// first field matches the item.
										cursorX3 = pendingId;
										doAct = false;
										for (int slotIdx = 0; slotIdx < 4; ++slotIdx) {
											if (enemyStats[slotIdx * 5] == pendingId) {
												moveState[0] = slotIdx;
												break;
											}
										}
									} else if (pendingId == 11) {
										Menu.changeState(16);
										displayMode = 1;
										doAct = false;
									} else if (pendingId == 14) {
										sfx = 14;
									} else if (playerState[13] == 0 || playerState[13] == 1 || playerState[13] == 31) {
										// Other items are used on a type-6 tile whose code
										// (itemTable +3) equals tile - 115, and only while
										// standing or running.
										final int tileId = (tileMap[(playerState[1] >> 8) * mapWidth + (playerState[0] >> 8) + 2] & 0xFF);
										byte itemCode;
										if (tileTypes[tileId] == 6 && (itemCode = itemTable[pendingId * 6 + 3]) >= 0 && itemCode == tileId - 115) {
											doAct = false;
											applyAction(43);
											score = pendingId;
										}
									}
								}
								if (doAct) {
									Menu.variables[100] = 14;
									Menu.variables[101] = sfx;
									Menu.variables[102] = 9;
									Menu.changeState(9);
									displayMode = 1;
								} else {
									showIcon(pendingId);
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
						// displayMode 3: when activeIndices[0] is 0 the level is complete.
						case 3: {
							if (activeIndices[0] == 0) {
								if (mode == 0) {
									Menu.tryUnlock(level);
								}
								// level is incremented in every mode. Only mode 0 with a level
								// below 8 resets progress as a warp does and loads map 0;
								// otherwise deleteRecord is called and setMode(4) runs.
								if (++level < 8 && mode == 0) {
									for (int idx = 0; idx < 32; ++idx) {
										if (idx < 16 || idx > 23) {
											dataA[idx] = 0;
										}
									}
									for (int idx = 0; idx < 64; ++idx) {
										itemData[idx] = 0;
									}
									for (int idx = 0; idx < 27; ++idx) {
										if ((itemTable[idx * 6] & 0x2) != 0x0) {
											colors[idx] = 0;
											setFlag(idx + 128, false);
										}
									}
									Menu.initLists();
									loadMap(0);
									loadLevel(0);
									playerState[19] = 0;
									for (int idx = 0; idx < 8; ++idx) {
										blockX[idx] = 0;
									}
									// The new level starts with play time, block timers, checksum
									// and currentId reset, and with flag 97 set before the script
									// runs.
									checksum = -1;
									activeIndices[0] = 0;
									currentId = -1;
									if (mode == 4) {
										setFlag(160, true);
										Menu.addSecondaryEntry(10);
									}
									setFlag(97, true);
									runScript();
									saveState(0);
									frame = 3;
									setMode(6);
								} else {
									deleteRecord("ddltomb8cp");
									setMode(4);
								}
							}
							runScript();
							if ((keyState & 0x20) != 0x0) {
								keyState = 0;
								Menu.changeState(0);
								displayMode = 1;
							}
							break;
						}
						// displayMode 4 works like 1, but resumes play as soon as the menu sets
						// displayMode to 2.
						case 4: {
							Menu.refreshCountdown = 1;
							keyState = Menu.handleInput(keyState);
							if (displayMode == 2) {
								displayMode = 0;
								Menu.setAlignment(4, 1);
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
			// Puzzle mode: flag 6 restores the board in phase 1, flag 4 finishes with result 2 and
			// flag 7 sets introPhase 3; animTick cycles 0..99.
			case 1: {
				if (flags[6] != 0) {
					switch (boardPhase) {
						case 1: {
							restoreBoard(1);
							break;
						}
						default: {
							break;
						}
					}
					flags[6] = 0;
				}
				if (flags[4] != 0) {
					finishPuzzle(2);
					flags[4] = 0;
				}
				if (flags[7] != 0) {
					introPhase = 3;
					flags[7] = 0;
				}
				if (++animTick >= 100) {
					animTick = 0;
				}
				// Outside play, either action key cuts the idle countdown to 0. At 0, introPhase 2
				// calls recordBest(true) and introPhase 3 calls recordBest(false).
				if (introPhase != 1) {
					if (shouldAcceptKeys() && ((keyState & 0x10) != 0x0 || (keyState & 0x40) != 0x0)) {
						idleTimeout = 0L;
						keyState = 0;
					}
					if ((idleTimeout -= 1L) <= 0L) {
						idleTimeout = 0L;
					}
					if (idleTimeout <= 0L) {
						switch (introPhase) {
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
				// In phase 1, every 3 frames any cell with bits 0x10 and 0x20 raises its level
				// (bits 8-11) to 1.
				switch (boardPhase) {
					case 1: {
						if (cursorTimer > 0) {
							--cursorTimer;
						}
						if (cursorTimer == 0) {
							cursorTimer = 3;
							for (int col = 0; col <= 4; ++col) {
								for (int row = 0; row <= 4; ++row) {
									final int cell = row * 5 + col;
									int level2;
									if ((board[cell] & 0x20) != 0x0 && (board[cell] & 0x10) != 0x0 && (level2 = (board[cell] & 0xF00) >>> 8) < 1) {
										++level2;
										board[cell] = ((board[cell] & 0xFFFFF0FF) | level2 << 8);
									}
								}
							}
						}
						if (introPhase == 1 && shouldAcceptKeys()) {
							// Only cells without bits 0x20 or 0x40, and with a low nibble other
							// than 0xF, rotate. A solved board ends with finishPuzzle(2).
							// Otherwise one move is spent, and running out ends with
							// finishPuzzle(3).
							if (((keyState & 0x10) != 0x0 || (keyState & 0x40) != 0x0) && (board[cursor] & 0x60) == 0x0 && (board[cursor] & 0xF) != 0xF) {
								rotateCell(cursor, 1);
								updateLocks();
								if (isSolved()) {
									finishPuzzle(2);
									break;
								}
								updateMoveText(--coinsLeft, colStart);
								if (coinsLeft <= 0) {
									coinsLeft = 0;
									finishPuzzle(3);
									break;
								}
								cursorTimer = 3;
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
				// When the timeout ends outside play, boardSize picks the next mode; -1 instead
				// opens menu state 2 and switches to mode 10.
				if (introPhase != 1 && idleTimeout == 0L) {
					if (boardSize != -1) {
						mode = boardSize;
						setMode(6);
						return;
					}
					Menu.changeState(2);
					setMode(10);
				}
				break;
			}
			default: {
				break;
			}
		}
	}
}
