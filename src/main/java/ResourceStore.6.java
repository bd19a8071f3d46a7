/*
 * Holds game state in static fields that the script interpreter below reads and writes, together
 * with GameData. runScript runs the byte script in script, using activeIndices as its registers:
 * [0] is nonzero while a script runs, [1] is the byte offset of the current instruction, [2] is an
 * index operand, [3] is a scratch accumulator and [4] is a wait counter. Each call runs two-byte
 * instructions until one sets jump. Instructions that yield without moving [1] run again on the
 * next call, which is how the multi-frame instructions repeat.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

final class ResourceStore extends Canvas implements Runnable {

	private static boolean running;
	private static byte[] resourceData;
	private static int[] palette;
	private static int keyState;
	private static int lastKey;
	private static int scrollX;
	private static int scrollY;
	private static int frameCounter;
	private static int selectedIndex = -1;
	private static boolean paused;
	public static int selection = -1;
	private static String[] soundNames = {
		"shot",
		"click",
		"hurt",
		"msg",
		"fireball",
		"thud"
	};
	/**
	 * One countdown slot per entry of soundNames, so both arrays have six entries.
	 */
	private static int[] soundTimers = new int[6];
	public static int mode;
	public static int previousMode;
	private static byte[] workBuffer;
	private static String[] labels;
	private static MIDlet midlet;
	public static byte[] screenBuffer = new byte[1280];
	public static int displayMode;
	public static int[] playerState;
	public static int[] colors;
	public static boolean needsRedraw;
	/**
	 * Filled by opcode 0x0E in a fixed order: 4 header ints, 8 from dataA, 16 from itemData, 20
	 * from playerState, 32 from colors, 6 registers, 1+8 and 1+20 from GameData, 8 from blockX,
	 * then checksum at index 124, so it needs at least 125 ints.
	 */
	private static int[] savedState;
	public static int screen;
	public static int level;
	private static int entryPoint;
	private static int mapWidth;
	private static int mapHeight;
	private static int areaId;
	private static byte[] dataA;
	private static byte[] itemData;
	private static int[] entityPos;
	private static int[] headerTable;
	private static boolean gameOver;
	private static int entityCount;
	private static int[] entities2;
	private static int[] actors;
	private static boolean attacking;
	private static int frameCounter2 = 0;
	private static int[] blockX;
	/**
	 * Interpreter registers used by runScript; at least six entries, since opcode 0x0E copies six.
	 */
	private static int[] activeIndices;
	private static int actionCount;
	private static byte[] script;
	private static int currentId;
	private static int dataPos;
	private static int cursorX;
	private static int alpha;
	public static byte[] conversionData;
	/**
	 * Pairs read by opcode 0x0E at operand*2: the first value goes to setMode, the second to
	 * setDifficulty, so operands 0 to 7 are valid.
	 */
	private static int[] levelTable = {4, 0, 1, 0, 2, 0, 2, 2, 3, 2, 1, 3, 3, 3, 4, 3};
	private static int[] camera;
	private static int hintTimer;
	private static int checksum;

	// Runs script instructions (two bytes each: opcode, operand) until one yields.
	private static void runScript() {
		// Zero or negative register 0 means no script is active, so nothing runs.
		if (activeIndices[0] <= 0) return;
		boolean jump = false;
		// A pending wait from opcode 0x16 uses up this whole call: operand 3 gives three idle
		// calls before execution resumes.
		if (activeIndices[4] > 0) {
			activeIndices[4]--;
			jump = true;
		}
		while (!jump) {
			// Masking with 0xFF keeps opcodes such as 0xFF positive so they match their cases.
			int opcode = script[activeIndices[1]] & 0xFF;
			int operand = script[activeIndices[1] + 1] & 0xFF;

			switch (opcode) {

				case 0x01:
					gameOver = true;
					break;

				case 0x02:
				case 0x27: {
					int spriteIdx = findEntity(operand);
					if (spriteIdx >= 0) {
						attacking = (opcode == 2);
						// Bit 0x80 of field 13 picks sequence 3 over sequence 1.
						if ((actors[spriteIdx + 13] & 0x80) != 0) {
							setSequence(actors, spriteIdx, 3);
						} else {
							setSequence(actors, spriteIdx, 1);
						}
					}
					break;
				}

				case 0x03:
					frameCounter2 = operand;
					if (operand != 0) vibrate2(500);
					break;

				case 0x04: {
					int spriteIdx = findEntity(operand);
					// Lowers field 19 by 30 while it stays above the floor -(field3 << 8). It
					// yields without advancing, so it repeats each call. With field 3 = 2 the
					// floor is -512, so -480 becomes -510 and then stops.
					if (spriteIdx >= 0 && actors[spriteIdx + 19] > -(actors[spriteIdx + 3] << 8) + 30) {
						actors[spriteIdx + 13] |= 0x200;
						actors[spriteIdx + 19] -= 30;
						jump = true;
					}
					break;
				}

				case 0x05: // Show message
					GameData.changeState(operand);
					displayMode = 1;
					// Yielding skips the shared advance at the loop end, so this case moves past
					// itself first.
					activeIndices[1] += 2;
					jump = true;
					break;

				case 0x06:
					setFlag(operand, true);
					break;

				case 0x07:
					attacking = true;
					setSequence(playerState, 0, 0);
					break;

				case 0x08: // Stop if flag set
					if (getFlag(operand) != 0) {
						gameOver = false;
						activeIndices[0] = 0;
						jump = true;
					}
					break;

				case 0x09:
					gameOver = false;
					break;

				case 0x0A:
				case 0x33: {
					int nextIndex = operand;
					// Operand 0xFF takes the record id from register 2.
					if (operand == 0xFF) {
						nextIndex = activeIndices[2];
					}
					if (currentId != nextIndex) {
						int levelOffset = findLevelOffset(nextIndex);
						if (levelOffset >= 0) {
							// Check Mode Restrictions
							if ((conversionData[levelOffset + 1] & 2) != 0 && mode != 0
									|| (conversionData[levelOffset + 1] & 4) != 0 && mode != 4
									|| (conversionData[levelOffset + 1] & 1) != 0 && !needsRedraw) {
								// A failed mode or redraw restriction clears the current record
								// and leaves the switch, so the instruction is skipped.
								currentId = -1; dataPos = -1;
								break;
							}
							// Load Base Data
							dataPos = levelOffset + 2;
							cursorX = conversionData[dataPos++];
							alpha = conversionData[dataPos++];
							currentId = nextIndex;
							GameData.addEntry(nextIndex);
							GameData.variables[114] = 0;
						}
					} else {
						GameData.variables[114] = 1;
					}
					// Shows one pair per call and yields without advancing, so the next call
					// continues at the next pair. Variable 114 is 0 on the first pair and 1 on
					// later ones. When the zero terminator is reached, the record is cleared and
					// the script moves on.
					if (conversionData[dataPos] != 0) {
						int action = conversionData[dataPos + 1];
						GameData.variables[100] = cursorX;
						GameData.variables[101] = alpha;
						GameData.variables[102] = action;
						// The byte at dataPos+2 is the next pair's state, so 1 means more pairs
						// follow.
						GameData.variables[105] = (conversionData[dataPos + 2] != 0) ? 1 : 0;
						GameData.changeState(conversionData[dataPos]);
						if (opcode == 0x0A) {
							displayMode = 1;
						} else {
							displayMode = 4;
						}
						dataPos += 2;
						alpha++;
						jump = true; // Yield
					} else {
						GameData.variables[114] = 0;
						currentId = -1;
					}
					break;
				}

				case 0x0B:
					activeIndices[2] -= operand;
					break;

				case 0x0C:
					activeIndices[2] += operand;
					break;

				case 0x0D:
					setFlag(operand, false);
					break;

				case 0x0E: { // Store the game state into the save buffer
					// Selects the levelTable pair for this operand.
					int index = operand << 1;
					// The instruction offset is advanced before the registers are copied, so the
					// saved state resumes after this instruction.
					activeIndices[1] += 2;
					int k = 0;
					savedState[k++] = level;
					savedState[k++] = areaId;
					savedState[k++] = entryPoint;
					savedState[k++] = displayMode;
					// Pack dataA (32 bytes -> 8 ints)
					for (int i = 0; i < 0x20; i += 4) {
						savedState[k] = (dataA[i] & 0xFF) << 24;
						savedState[k] |= (dataA[i+1] & 0xFF) << 16;
						savedState[k] |= (dataA[i+2] & 0xFF) << 8;
						savedState[k] |= (dataA[i+3] & 0xFF);
						k++;
					}
					// Pack itemData (64 bytes -> 16 ints)
					for (int i = 0; i < 0x40; i += 4) {
						savedState[k] = (itemData[i] & 0xFF) << 24;
						savedState[k] |= (itemData[i+1] & 0xFF) << 16;
						savedState[k] |= (itemData[i+2] & 0xFF) << 8;
						savedState[k] |= (itemData[i+3] & 0xFF);
						k++;
					}
					for (int i = 0; i < 20; i++) savedState[k++] = playerState[i];
					for (int i = 0; i < 32; i++) savedState[k++] = colors[i];
					for (int i = 0; i < 6; i++) savedState[k++] = activeIndices[i];
					savedState[k++] = GameData.secondaryCount;
					for (int i = 0; i < 8; i++) savedState[k++] = GameData.secondaryIds[i];
					savedState[k++] = GameData.entryCount;
					for (int i = 0; i < 20; i++) savedState[k++] = GameData.entryIds[i];
					for (int i = 0; i < 8; i++) savedState[k++] = blockX[i];
					savedState[k] = checksum;
					screen = 2;
					previousMode = mode;
					mode = 1;
					setMode(levelTable[index], true);
					setDifficulty(levelTable[index + 1]);
					setScreen(6);
					jump = true;
					break;
				}

				case 0x0F:
					if (!isReady()) {
						// Register 2 is saved and put back around pushPathState, so its value
						// survives the call.
						int saveIdx = activeIndices[2];
						activeIndices[0] = 0;
						pushPathState(operand);
						activeIndices[2] = saveIdx;
					}
					break;

				case 0x10:
					// Stores the flag for a later 0x11 to test.
					activeIndices[3] = getFlag(operand);
					break;

				case 0x11:
					if (activeIndices[3] != 0) {
						activeIndices[0] = 0;
						int saveIdx = activeIndices[2];
						pushPathState(operand);
						activeIndices[2] = saveIdx;
					}
					break;

				case 0x12: // Act on all sprites whose direction byte matches
					for (int i = 0; i < entityCount; i++) {
						int idx = i * 25;
						// Matches the second byte of field 19: operand 5 selects values 0x05xx.
						if ((entities2[idx + 19] & 0xFF00) == (operand << 8)) {
							applySpriteAction(idx, 4);
						}
					}
					break;

				case 0x13:
					setSequence(entityPos, operand << 1, 2);
					break;

				case 0x14:
					setSequence(playerState, 0, 0);
					break;

				case 0x15:
					setSequence(entityPos, operand << 1, 4);
					break;

				case 0x16: // Wait a number of ticks
					// The offset is advanced first, so after the wait the next instruction runs.
					activeIndices[4] = operand;
					activeIndices[1] += 2;
					jump = true;
					break;

				case 0x17:
					// The shifts equal operand * 1024 for any byte operand, so operand 3 spawns
					// 3072 units past camera[12]. The action then goes to the last record, at
					// (entityCount - 1) * 25.
					spawnSprite(504, camera[12] + (operand << 6 << 12 >> 8), camera[10], 0);
					applySpriteAction((entityCount - 1) * 25, 1);
					break;

				case 0x18: {
					int spriteIdx = findEntity(operand);
					if (spriteIdx >= 0) {
						actors[spriteIdx + 13] |= 0x100;
					}
					break;
				}

				case 0x19: {
					// Every call adds 32 to field 1 of each entity whose field 15 matches. The
					// first match runs a countdown in register 3, loaded from its field 3 while
					// flag 110 is clear. With field 3 = 96, calls one and two yield at 64 and 32,
					// and call three reaches 0, clears the flag and moves on.
					int removed = 0;
					for (int i = 0; i < entityCount; i++) {
						int idx = i * 25;
						if (entities2[idx + 15] == operand) {
							entities2[idx + 1] += 32;
							if (removed == 0) {
								if (getFlag(110) == 0) {
									setFlag(110, true);
									activeIndices[3] = entities2[idx + 3];
								}
								activeIndices[3] -= 32;
								if (activeIndices[3] <= 0) {
									setFlag(110, false);
								} else {
									jump = true; // Yield. Come back next frame.
								}
								removed = 1;
							}
						}
					}
					break;
				}

				case 0x1A:
					for (int i = 0; i < entityCount; i++) {
						int idx = i * 25;
						if (entities2[idx + 15] == operand) {
							applySpriteAction(idx, 4);
						}
					}
					break;

				case 0x1B: { // Load map
					// headerTable holds (map, area) pairs indexed by operand * 2.
					int index = operand << 1;
					int area = headerTable[index + 1];
					loadMap(headerTable[index]);
					enterArea(area);
					saveState(area);
					hintTimer = 40;
					applyAction(0);
					break;
				}

				case 0x1C:
					// Sets register 3, which 0x1D uses as the entity id and 0x2B extends.
					activeIndices[3] = operand;
					break;

				case 0x1D: {
					int spriteIdx = findEntity(activeIndices[3]);
					if (spriteIdx >= 0) {
						// Animation frames for this instruction start at 262.
						setAnimFrame(actors, spriteIdx, operand + 262);
					}
					break;
				}

				case 0x1E:
					if (mode == 4 && !isStatHigh()) {
						GameData.variables[100] = 14;
						GameData.variables[101] = 10;
						GameData.variables[102] = 10;
						GameData.changeState(8);
						displayMode = 1;
						applyAction(9);
					} else {
						applyAction(29);
					}
					break;

				case 0x1F:
					// Operand 0 means the full map height; 0x20 does the same with the width.
					if (operand == 0) {
						centerCamera(0, mapHeight);
					} else {
						centerCamera(0, operand);
					}
					break;

				case 0x20:
					if (operand == 0) {
						centerCamera(mapWidth, 0);
					} else {
						centerCamera(operand, 0);
					}
					break;

				case 0x21: {
					int saveIdx = activeIndices[2];
					activeIndices[0] = 0;
					pushPathState(operand);
					activeIndices[2] = saveIdx;
					break;
				}

				case 0x22: // Stop and show message
					gameOver = false;
					activeIndices[0] = 0;
					GameData.changeState(operand);
					displayMode = 1;
					activeIndices[1] += 2;
					jump = true;
					break;

				case 0x23: {
					// Unlike 0x21, this advances first and leaves register 0 untouched.
					activeIndices[1] += 2;
					int saveIdx = activeIndices[2];
					pushPathState(operand);
					activeIndices[2] = saveIdx;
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
					GameData.addSecondaryEntry(operand);
					break;

				case 0x29:
					break;

				case 0x2A:
					saveState(operand);
					break;

				case 0x2B:
					// Builds multi-byte values: 0x1C 0x12 then 0x2B 0x34 leaves 0x1234 (4660) for
					// 0x2E.
					activeIndices[3] <<= 8;
					activeIndices[3] += operand;
					break;

				case 0x2C:
					activeIndices[3] = operand * 1000;
					break;

				case 0x2D:
					activeIndices[3] = operand * 100;
					break;

				case 0x2E:
					// Operand indexes the eight-entry blockX, so it must be below 8.
					blockX[operand] = activeIndices[3];
					break;

				case 0x2F:
					for (int i = 0; i < entityCount; i++) {
						int idx = i * 25;
						// Only the first entity with field 15 equal to 3 is damaged.
						if (entities2[idx + 15] == 3) {
							damageSprite(idx, 2000);
							break; // Only need to find one
						}
					}
					break;

				case 0x30: {
					int spriteIdx = findEntity(operand);
					if (spriteIdx >= 0 && (actors[spriteIdx + 13] & 1) != 0) {
						actors[spriteIdx + 13] &= ~0x800;
						actors[spriteIdx + 13] |= 0x400;
					}
					break;
				}

				case 0x31: {
					int spriteIdx = findEntity(operand);
					if (spriteIdx >= 0 && (actors[spriteIdx + 13] & 1) == 0) {
						// Resets field 19 to the floor that opcode 0x04 lowers it toward.
						actors[spriteIdx + 19] = -(actors[spriteIdx + 3] << 8);
						actors[spriteIdx + 13] |= 0x800;
						setFlag(actors[spriteIdx + 14], false);
					}
					break;
				}

				case 0x32:
					// The script continues only in the area named by the operand.
					if (areaId != operand) {
						gameOver = false;
						activeIndices[0] = 0;
						jump = true;
					}
					break;

				case 0xFF: // END (Terminate Script)
					gameOver = false;
					activeIndices[0] = 0;
					jump = true;
					break;

				default:
					// Opcodes 0xA0-0xBF are skipped; any other unknown opcode ends the script
					if ((script[activeIndices[1]] & 0xE0) != 0xA0) {
						gameOver = false;
						activeIndices[0] = 0;
						jump = true;
					}
					break;
			}
			// Yielding cases either advance the offset themselves or deliberately repeat, as 0x04,
			// 0x0A, 0x19 and 0x33 do.
			if (!jump) {
				activeIndices[1] += 2;
			} else if (activeIndices[0] == 0 && actionCount > 0) {
				popPathState();
			}
		}
	}

}
