import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game state setup, key combination detection, sound playback, frame and sprite drawing
// helpers, and reading and writing resources and record stores.
// It uses these members, which are declared elsewhere in the class:
// private static int[] levelTable
// setSequence(int[], int, int)
// private static void loadMap(int)
// private static void loadLevel(int)
// private static void setFlag(int, boolean)
// private static void runScript()
// private static void saveState(int)
// private static void loadState()
// private static InputStream openResource2(String)
// private static int findResourceIndex(String)
// public static boolean isComplete()
final class ResourceStore extends Canvas implements Runnable {
	public static Tomb8_2D game;
	private static boolean stateFlag;
	private static Thread gameThread;
	private static byte[] frameBuffer;
	private static int[] cellColors;
	private static int keyState;
	private static int frameCounter2;
	private static int scrollX;
	private static int scrollY;
	private static int checkpoint;
	private static int lastKey = -1;
	public static int errorFlag;
	private static int cameraIndex2;
	private static boolean isRunning;
	public static int currentLevel = -1;
	private static long startTime;
	private static String[] soundNames = {"shot", "click", "hurt", "msg", "fireball", "thud"};
	private static String[] musicNames = {"music"};
	private static long elapsedTime;
	private static int[] keyHistory = new int[6];
	private static int historyIndex;
	public static byte[] endConditions = new byte[16];
	private static int matchCount;
	public static int mode;
	private static long seed;
	private static byte[] angleTable;
	public static int vibration;
	private static boolean soundsEnabled;
	private static int playerIndex;
	private static int midiCount;
	private static int currentPlayer;
	private static Player[] players;
	private static String[] labels;
	private static int[] soundQueue;
	private static int pendingCount;
	private static int[][] resourceTable;
	private static MIDlet midlet;
	private static String fileLengths = "";
	private static byte[] syncBuffer;
	public static int displayMode;
	public static int[] indices;
	public static int[] colors;
	public static int stageNumber;
	private static int[] bestTimes;
	public static int frame;
	public static int gameMode;
	private static int facing;
	private static int currentNode;
	private static byte[] dataA;
	private static byte[] itemData;
	private static int[] scratch;
	private static boolean gameOver;
	private static boolean attacking;
	private static int frameCounter = 0;
	private static int[] blockX;
	private static int[] entities;
	private static int currentId;
	private static byte[] objectFlags;
	private static int checksum;
	private static Image splashImage;
	private static int splashFrame;
	public static int boardPhase = 0;
	private static int introPhase;
	private static boolean alternateMusic;

	/**
	 * The parameter shadows the static field named mode, so every ResourceStore.mode below reads
	 * the field. keyState is cleared and the parameter is kept in cameraIndex2 on every call;
	 * values without a case (0 and 3, for example) do nothing more.
	 */
	public static void setMode(final int mode) {
		ResourceStore.keyState = 0;
		ResourceStore.cameraIndex2 = mode;
		switch (mode) {
			case 8: {
				if (ResourceStore.mode == 1) {
					GameScreen.setAlignment(16, 1);
				} else if (ResourceStore.displayMode != 1 && ResourceStore.displayMode != 4) {
					GameScreen.setAlignment(4, 1);
				}
				// changeState runs only while isRunning is set and a level is recorded; any
				// exception it throws is dropped, and isRunning is cleared either way.
				if (ResourceStore.isRunning && ResourceStore.currentLevel != -1) {
					try {
						GameScreen.changeState(ResourceStore.currentLevel);
					} catch (Exception ex) {
					}
				}
				ResourceStore.isRunning = false;
				break;
			}
			case 1: {
				ResourceStore.splashFrame = -1;
				ResourceStore.splashImage = null;
				break;
			}
			case 2: {
				// Modes 2, 4 and 6 share one shape: frameCounter2 starts at -2, and each mode sets
				// its own checkpoint and scrollX/scrollY pair.
				ResourceStore.frameCounter2 = -2;
				ResourceStore.checkpoint = 2;
				ResourceStore.scrollX = 4;
				ResourceStore.scrollY = 3;
				break;
			}
			case 6: {
				// Any playing player is stopped first, which also empties the pending sound queue.
				stopMusic();
				ResourceStore.frameCounter2 = -2;
				if (ResourceStore.mode != 1) {
					ResourceStore.checkpoint = 3;
				} else {
					ResourceStore.checkpoint = 4;
				}
				ResourceStore.scrollX = 16;
				ResourceStore.scrollY = 7;
				break;
			}
			case 9: {
				ResourceStore.currentLevel = -1;
				// Stage 4 goes to state 1 unless alternateMusic is set; every other stage goes to
				// state 0.
				if (GameScreen.stageId == 4) {
					if (ResourceStore.alternateMusic) {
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
				// After stopping the current player, playQueued starts slot playerIndex, the first
				// MIDI slot, if any MIDI slots exist.
				stopMusic();
				playQueued();
				break;
			}
			case 4: {
				ResourceStore.frameCounter2 = -2;
				ResourceStore.checkpoint = 1;
				ResourceStore.scrollX = 4;
				ResourceStore.scrollY = 5;
				break;
			}
			case 7: {
				ResourceStore.displayMode = 0;
				// Only modes 0 and 4 build a game here; mode 1 only sets introPhase, and other
				// modes are left with displayMode 0.
				switch (ResourceStore.mode) {
					case 0:
					case 4: {
						ResourceStore.currentNode = -1;
						ResourceStore.gameOver = false;
						GameScreen.variables[10] = 25;
						GameScreen.variables[103] = 0;
						// frame picks the start: 1 resumes through loadState, 2 unpacks bestTimes,
						// 3 clears progress and then falls into the default new-game path.
						switch (ResourceStore.frame) {
							case 1: {
								ResourceStore.loadState();
								ResourceStore.loadMap(ResourceStore.currentNode);
								ResourceStore.loadLevel(ResourceStore.facing);
								ResourceStore.entities[0] = 0;
								ResourceStore.currentId = -1;
								// The opening setup runs only at a true start: no secondary
								// entries, facing 0 and node 0.
								if (GameScreen.secondaryCount == 0 && ResourceStore.facing == 0 && ResourceStore.currentNode == 0) {
									ResourceStore.entities[0] = 98;
									ResourceStore.entities[2] = 97;
									// Game modes 4 and 6 skip initLists and runScript entirely; a
									// mode with no case below keeps its old entities[1] but still
									// runs the script.
									if (ResourceStore.gameMode != 4 && ResourceStore.gameMode != 6) {
										GameScreen.initLists();
										switch (ResourceStore.gameMode) {
											case 0: {
												ResourceStore.entities[1] = 96;
												break;
											}
											case 1: {
												ResourceStore.entities[1] = 196;
												break;
											}
											case 2: {
												ResourceStore.entities[1] = 240;
												break;
											}
											case 3: {
												ResourceStore.entities[1] = 316;
												break;
											}
											case 5: {
												ResourceStore.entities[1] = 288;
												break;
											}
											case 7: {
												ResourceStore.entities[1] = 302;
												break;
											}
										}
										ResourceStore.runScript();
									}
								}
								break;
							}
							case 2: {
								// Restore the saved game from the packed state array
								int n = 0;
								ResourceStore.gameMode = ResourceStore.bestTimes[n++];
								ResourceStore.currentNode = ResourceStore.bestTimes[n++];
								ResourceStore.facing = ResourceStore.bestTimes[n++];
								ResourceStore.displayMode = ResourceStore.bestTimes[n++];
								// Layout after the four header ints: 8 ints unpacked big-endian
								// into dataA[0..31], 16 into itemData[0..63], then 20 indices, 32
								// colors, 6 entities, secondaryCount, 8 secondaryIds, entryCount,
								// 20 entryIds, 8 blockX and the checksum, 125 ints in all.
								// Example: 0x01020304 becomes bytes 1, 2, 3, 4.
								for (int i = 0; i < 32; i += 4) {
									ResourceStore.dataA[i] = (byte) (ResourceStore.bestTimes[n] >> 24);
									ResourceStore.dataA[i + 1] = (byte) (ResourceStore.bestTimes[n] >> 16);
									ResourceStore.dataA[i + 2] = (byte) (ResourceStore.bestTimes[n] >> 8);
									ResourceStore.dataA[i + 3] = (byte) ResourceStore.bestTimes[n];
									++n;
								}
								for (int n6 = 0; n6 < 64; n6 += 4) {
									ResourceStore.itemData[n6] = (byte) (ResourceStore.bestTimes[n] >> 24);
									ResourceStore.itemData[n6 + 1] = (byte) (ResourceStore.bestTimes[n] >> 16);
									ResourceStore.itemData[n6 + 2] = (byte) (ResourceStore.bestTimes[n] >> 8);
									ResourceStore.itemData[n6 + 3] = (byte) ResourceStore.bestTimes[n];
									++n;
								}
								for (int n7 = 0; n7 < 20; ++n7) {
									ResourceStore.indices[n7] = ResourceStore.bestTimes[n++];
								}
								for (int n8 = 0; n8 < 32; ++n8) {
									ResourceStore.colors[n8] = ResourceStore.bestTimes[n++];
								}
								for (int n9 = 0; n9 < 6; ++n9) {
									ResourceStore.entities[n9] = ResourceStore.bestTimes[n++];
								}
								GameScreen.secondaryCount = ResourceStore.bestTimes[n++];
								for (int n10 = 0; n10 < 8; ++n10) {
									GameScreen.secondaryIds[n10] = ResourceStore.bestTimes[n++];
								}
								GameScreen.entryCount = ResourceStore.bestTimes[n++];
								for (int n11 = 0; n11 < 20; ++n11) {
									GameScreen.entryIds[n11] = ResourceStore.bestTimes[n++];
								}
								for (int n12 = 0; n12 < 8; ++n12) {
									ResourceStore.blockX[n12] = ResourceStore.bestTimes[n++];
								}
								// The checksum is the final slot, so n is not advanced past it.
								ResourceStore.checksum = ResourceStore.bestTimes[n];
								ResourceStore.loadMap(ResourceStore.currentNode);
								ResourceStore.loadLevel(-1);
								// Only in mode 0, and only when isComplete holds and unlockBit
								// accepts boardPhase, does this jump to state 6 with displayMode
								// 1; keyState is cleared again first.
								if (ResourceStore.mode == 0 && ResourceStore.isComplete() && GameScreen.unlockBit(ResourceStore.boardPhase)) {
									ResourceStore.keyState = 0;
									GameScreen.changeState(6);
									ResourceStore.displayMode = 1;
								}
								break;
							}
							case 3: {
								ResourceStore.loadState();
								// Bytes 16 to 23 of dataA survive the reset; all other bytes are
								// zeroed.
								for (int i = 0; i < 32; ++i) {
									if (i < 16 || i > 23) {
										ResourceStore.dataA[i] = 0;
									}
								}
								for (int i = 0; i < 64; ++i) {
									ResourceStore.itemData[i] = 0;
								}
								for (int i = 0; i < 27; ++i) {
									// objectFlags holds six bytes per object; for each of the
									// first 27 objects with bit 2 set, its color is zeroed and
									// flag i+128 is cleared. Example: i = 3 tests objectFlags[18]
									// and clears flag 131.
									if ((ResourceStore.objectFlags[i * 6] & 2) != 0) {
										ResourceStore.colors[i] = 0;
										ResourceStore.setFlag(i + 128, false);
									}
								}
								GameScreen.initLists();
							}
							// falls through
							default: {
								// A new game always starts at map 0, level 0, with blockX zeroed
								// and checksum -1.
								ResourceStore.loadMap(0);
								ResourceStore.loadLevel(0);
								ResourceStore.indices[19] = 0;
								for (int i = 0; i < 8; ++i) {
									ResourceStore.blockX[i] = 0;
								}
								ResourceStore.checksum = -1;
								ResourceStore.entities[0] = 0;
								ResourceStore.currentId = -1;
								// Mode 4 also sets flag 160 and adds secondary entry 10 before the
								// script runs.
								if (ResourceStore.mode == 4) {
									ResourceStore.setFlag(160, true);
									GameScreen.addSecondaryEntry(10);
								}
								ResourceStore.setFlag(97, true);
								ResourceStore.runScript();
								// The state is saved after runScript, so slot 0 holds the state as
								// the script left it.
								ResourceStore.saveState(0);
								break;
							}
						}
						// All mode 0 and 4 paths end here, whichever start frame chose.
						ResourceStore.attacking = true;
						ResourceStore.frameCounter = 0;
						setSequence(ResourceStore.indices, 0, 0);
						break;
					}
					case 1: {
						ResourceStore.introPhase = 1;
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * keyHistory is a six-slot ring. While a key is held, the current slot takes keyState each
	 * time it changes. On release, n marks that finished slot, the index moves on, and the next
	 * slot is cleared for the next press.
	 */
	private static void updateKeys() {
		int n = -1;
		if (ResourceStore.keyState != 0 && ResourceStore.keyState != ResourceStore.keyHistory[ResourceStore.historyIndex]) {
			ResourceStore.keyHistory[ResourceStore.historyIndex] = ResourceStore.keyState;
		} else if (ResourceStore.keyHistory[ResourceStore.historyIndex] != 0 && ResourceStore.keyState == 0) {
			n = ResourceStore.historyIndex;
			ResourceStore.historyIndex = (ResourceStore.historyIndex + 1) % 6;
			ResourceStore.keyHistory[ResourceStore.historyIndex] = 0;
		}
		if (n != -1) {
			// Match the recent key history against each 8-entry combination in the table
			int entry = 0;
			// levelTable rows are 8 ints: the endConditions index, a toggle marker, then six key
			// masks where -1 means unused. At most 16 rows are tried, and only row 0 is tried
			// while endConditions[0] is 0.
			for (int i = 0; i < 16 && (i <= 0 || ResourceStore.endConditions[0] != 0); ++i) {
				boolean b = true;
				int n2 = n;
				int n3 = 0;
				int n4 = 1;
				// Masks are checked from the last one back. The first used mask is tested against
				// the press just finished, and each used mask steps one press further back; -1
				// masks consume no press.
				for (int j = 5; j >= 0; --j) {
					if (ResourceStore.levelTable[entry + 2 + j] != -1) {
						if ((ResourceStore.levelTable[entry + 2 + j] & ResourceStore.keyHistory[n2]) == 0x0) {
							b = false;
							break;
						}
						// A mask with every bit of 0x3FF00 set reads the press as a digit: bit
						// 0x200 gives 1 up to 0x20000 giving 9, anything else gives 0. The newest
						// press is the units digit, so presses 2 then 3 give 23.
						if ((ResourceStore.levelTable[entry + 2 + j] & 0x3FF00) == 0x3FF00) {
							int n5;
							if (((n5 = ResourceStore.keyHistory[n2]) & 0x200) != 0) {
								n5 = 1;
							} else if ((n5 & 0x400) != 0) {
								n5 = 2;
							} else if ((n5 & 0x800) != 0) {
								n5 = 3;
							} else if ((n5 & 0x1000) != 0) {
								n5 = 4;
							} else if ((n5 & 0x2000) != 0) {
								n5 = 5;
							} else if ((n5 & 0x4000) != 0) {
								n5 = 6;
							} else if ((n5 & 0x8000) != 0) {
								n5 = 7;
							} else if ((n5 & 0x10000) != 0) {
								n5 = 8;
							} else if ((n5 & 0x20000) != 0) {
								n5 = 9;
							} else {
								n5 = 0;
							}

							n3 += n5 * n4;
							n4 *= 10;
						}
						// Steps back one slot with wraparound: from 0 to 5.
						n2 = (n2 + 6 - 1) % 6;
					}
				}
				if (b) {
					// A row marked 1 toggles its end condition. Any other row sets it to 1 and
					// stores the digits in matchCount, so a later matching row overwrites the
					// number.
					if (ResourceStore.levelTable[entry + 1] == 1) {
						final byte[] endConditions = ResourceStore.endConditions;
						final int n6 = ResourceStore.levelTable[entry];
						endConditions[n6] ^= 0x1;
					} else {
						ResourceStore.endConditions[ResourceStore.levelTable[entry]] = 1;
						ResourceStore.matchCount = n3;
					}
				}
				entry += 8;
			}
		}
	}

	/**
	 * Linear congruential step over the 64-bit seed; the result is the seed shifted right by 16
	 * and truncated to int. Example: seed 0 becomes 12345 and returns 0.
	 */
	private static int nextRandom() {
		return (int) ((ResourceStore.seed = 1103515245L * ResourceStore.seed + 12345L) >> 16);
	}

	/**
	 * Bit 256 marks a negative first argument and bit 128 a negative second. Bit 64 marks a swap
	 * that puts the smaller magnitude on top, so the ratio (small << 6) / large falls in 0..63.
	 * Example: (8, 2) swaps to index 16 + 64 = 80. Any exception, such as a null table, returns 0.
	 */
	private static int computeAngle(int n, int n2) {
		int n3 = 0;
		try {
			int n4 = 0;
			if (n < 0) {
				n4 |= 256;
				n = -n;
			}
			if (n2 < 0) {
				n4 |= 128;
				n2 = -n2;
			}
			if (n == n2) {
				// Equal magnitudes use the 512 + {0, 2, 4, 6} slots. Example: (-3, 3) reads index
				// 516.
				n3 = (ResourceStore.angleTable[512 + (n4 >> 6)] & 0xFF);
			} else {
				if (n2 < n) {
					n4 |= 64;
					final int n5 = n;
					n = n2;
					n2 = n5;
				}
				if (n2 == 0) {
					n3 = (ResourceStore.angleTable[n4] & 0xFF);
				} else {
					n3 = (ResourceStore.angleTable[(n << 6) / n2 + n4] & 0xFF);
				}
			}
		} catch (Exception ex) {
		}
		return n3;
	}

	/**
	 * The header in array2 gives the destination offset (bytes 0 and 1) and the chunk length
	 * (bytes 4 and 5), both little-endian. Chunk n2 starts at 8 + length * n2; for example, length
	 * 100 and n2 = 2 read from byte 208. The chunk overwrites part of array, which is then decoded
	 * as an n-byte image, so the caller's array is modified.
	 */
	public static Image extractImage(final byte[] array, final byte[] array2, final int n, final int n2) {
		final int n3 = (array2[4] & 0xFF) | (array2[5] & 0xFF) << 8;
		System.arraycopy(array2, 8 + n3 * n2, array, (array2[0] & 0xFF) | (array2[1] & 0xFF) << 8, n3);
		return Image.createImage(array, 0, n);
	}

	/**
	 * Each frame has six bytes: clip width, clip height, source x, source y, anchor x and anchor
	 * y. clipRect narrows the current clip instead of replacing it, so the caller must reset the
	 * clip between frames. Anchor 20 is TOP | LEFT.
	 */
	private static void drawFrame(final Graphics graphics, final Image image, final byte[] array, final int n, final int n2, final int n3) {
		final int n4 = n * 6;
		final int n5 = n2 - (array[n4 + 4] & 0xFF);
		final int n6 = n3 - (array[n4 + 5] & 0xFF);
		graphics.clipRect(n5, n6, array[n4] & 0xFF, array[n4 + 1] & 0xFF);
		graphics.drawImage(image, n5 - (array[n4 + 2] & 0xFF), n6 - (array[n4 + 3] & 0xFF), 20);
	}

	// Writes the offset of every frame into the loaded data's own header table
	private static byte[] buildFrameOffsets(final String s) {
		final byte[] loadResource = loadResource(s);
		// The frame count is little-endian in bytes 1 and 2. The offset table of 2-byte entries
		// starts at 4, so frame data begins at 4 + 2n; for example, 3 frames start at 10.
		final int n = (loadResource[1] & 0xFF) | (loadResource[2] & 0xFF) << 8;
		int n2 = 0;
		int n3 = (n << 1) + 4;
		for (int n4 = 0; n4 < n; ++n4) {
			loadResource[4 + (n4 << 1)] = (byte) n3;
			loadResource[4 + (n4 << 1) + 1] = (byte) (n3 >> 8);
			// A record with the high bit set is a fixed 4-byte alias. Otherwise it is 2 bytes plus
			// 6 per part, for example 10 + 2 + 12 = 24 for two parts. Offsets are stored in 16
			// bits.
			if ((loadResource[n3] & 0x80) != 0x0) {
				n3 += 4;
			} else {
				n3 += 2 + (loadResource[n3] & 0x3F) * 6;
			}
		}
		return loadResource;
	}

	private static int getBankCount(final byte[] array) {
		// The top two bits of byte 3 hold banks minus one, giving 1 to 4.
		final int n = (array[3] & 0xC0) >> 6;
		return n + 1;
	}

	/**
	 * Reads the frame's offset from the table built by buildFrameOffsets. The shift n9 comes from
	 * the original record even when an alias redirects to another frame, and alias bit 0x40
	 * mirrors the drawing.
	 */
	private static void drawSprite(final Graphics graphics, final Image[] array, final int n, final byte[] array2, final int n2, final int n3, final int n4) {
		int n5 = 4 + (n2 << 1);
		int n6 = (array2[n5 + 1] & 0xFF) << 8 | (array2[n5] & 0xFF);
		int n7 = array2[n6];
		int n8 = 0;
		final int n9 = array2[n6 + 1];
		if ((n7 & 0x80) != 0x0) {
			if ((n7 & 0x40) != 0x0) {
				n8 = 1;
			}
			n6 = (array2[n6 + 3] & 0xFF) << 8 | (array2[n6 + 2] & 0xFF);
			n7 = array2[n6];
		}
		for (int i = 0, n10 = n6 + 2; i < (n7 & 0x3F); ++i, n10 += 6) {
			final int n11 = array2[n10] & 0xFF;
			final int n12 = array2[n10 + 1] & 0xFF;
			final int n13 = array2[n10 + 2] & 0x7F;
			final int n14 = array2[n10 + 3] & 0x7F;
			final int n15 = array2[n10 + 4];
			final int n16 = array2[n10 + 5];
			// The high bits of the width and height bytes form a bank number from 0 to 3, added to
			// n to choose the image; dx and dy are signed.
			final int n17 = (array2[n10 + 2] & 0x80) >> 6;
			int n18 = 0;
			final int n19 = (n17 | (array2[n10 + 3] & 0x80) >> 7) + n;
			if (n8 != 0) {
				// A mirrored part is drawn with transform 2 (TRANS_MIRROR) under a full 128 by 160
				// clip, with its x reflected as n3 - w - dx + n9. Either branch leaves the clip
				// changed on return.
				graphics.setClip(0, 0, 128, 160);
				graphics.drawRegion(array[n19], n11, n12, n13, n14, 2, n3 - n13 - n15 + n9, n4 + n16, 20);
			} else {
				// An unmirrored part is clipped to its target rectangle, and the whole bank image
				// is offset so that the part's source rectangle lands inside it.
				graphics.setClip(n3 + n15 - n9, n4 + n16, n13, n14);
				graphics.drawImage(array[n19], n3 - n11 + n15 - n9, n4 - n12 + n16, 20);
			}
		}
	}

	public static void vibrate2(final int n) {
		// A vibration setting of 0 turns vibration off; device errors are ignored.
		if (ResourceStore.vibration == 0) {
			return;
		}
		try {
			Display.getDisplay(ResourceStore.game).vibrate(n);
		} catch (Exception ex) {
		}
	}

	private static void resetSound() {
		// Slots 0 to playerIndex - 1 hold WAV effects and the next midiCount slots hold MIDI
		// tracks; this resets both counts to zero.
		ResourceStore.currentPlayer = -1;
		ResourceStore.playerIndex = 0;
		ResourceStore.midiCount = 0;
		ResourceStore.soundsEnabled = true;
	}

	public static void setSoundEnabled(final boolean soundsEnabled) {
		ResourceStore.soundsEnabled = soundsEnabled;
	}

	public static boolean hasPendingSounds() {
		return ResourceStore.midiCount > 0;
	}

	public static void playSound(final int n) {
		// Only effect slots are accepted here; MIDI slots are reached through playQueued.
		if (n >= 0 && n < ResourceStore.playerIndex) {
			startPlayer(n);
		}
	}

	public static void playQueued() {
		if (0 < ResourceStore.midiCount) {
			startPlayer(0 + ResourceStore.playerIndex);
		}
	}

	public static void stopMusic() {
		try {
			// Stop and deallocate leave the player open, unlike startPlayer, which closes it. The
			// pending queue is emptied as well.
			if (ResourceStore.currentPlayer >= 0 && ResourceStore.players[ResourceStore.currentPlayer] != null) {
				ResourceStore.players[ResourceStore.currentPlayer].stop();
				ResourceStore.players[ResourceStore.currentPlayer].deallocate();
			}
			ResourceStore.currentPlayer = -1;
			ResourceStore.pendingCount = 0;
		} catch (Exception ex) {
		}
	}

	public static void closePlayers() {
		try {
			// Both effect and MIDI slots are closed; currentPlayer is left unchanged.
			for (int i = 0; i < ResourceStore.playerIndex + ResourceStore.midiCount; ++i) {
				if (ResourceStore.players[i] != null) {
					ResourceStore.players[i].stop();
					ResourceStore.players[i].close();
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void startPlayer(final int returnAddress) {
		if (!ResourceStore.soundsEnabled) {
			return;
		}
		if (ResourceStore.players[returnAddress] == null) {
			return;
		}
		try {
			// 400 is the started state: queue the sound instead of interrupting
			if (ResourceStore.currentPlayer >= 0 && ResourceStore.players[ResourceStore.currentPlayer].getState() == 400) {
				// At most three requests wait. A MIDI request is always queued, while an effect
				// equal to the one playing is dropped.
				if (ResourceStore.pendingCount < 3) {
					if (returnAddress >= ResourceStore.playerIndex) {
						ResourceStore.soundQueue[ResourceStore.pendingCount] = returnAddress;
						++ResourceStore.pendingCount;
					} else if (returnAddress != ResourceStore.currentPlayer) {
						ResourceStore.soundQueue[ResourceStore.pendingCount] = returnAddress;
						++ResourceStore.pendingCount;
					}
				}
			} else {
				// The requested slot's player is closed and rebuilt from its labels entry on every
				// start. Only effects get a SoundListener and an explicit realize.
				if (ResourceStore.currentPlayer >= 0) {
					ResourceStore.players[ResourceStore.currentPlayer].stop();
					ResourceStore.players[ResourceStore.currentPlayer].deallocate();
					ResourceStore.players[ResourceStore.currentPlayer].close();
				}
				if (returnAddress < ResourceStore.playerIndex) {
					ResourceStore.players[returnAddress].close();
					ResourceStore.players[returnAddress] = Manager.createPlayer(ResourceStore.game.getClass().getResourceAsStream(ResourceStore.labels[returnAddress]), "audio/x-wav");
					ResourceStore.players[returnAddress].addPlayerListener(new SoundListener());
					ResourceStore.players[returnAddress].realize();
				} else {
					ResourceStore.players[returnAddress].close();
					ResourceStore.players[returnAddress] = Manager.createPlayer(ResourceStore.game.getClass().getResourceAsStream(ResourceStore.labels[returnAddress]), "audio/midi");
				}
				ResourceStore.players[returnAddress].prefetch();
				ResourceStore.players[returnAddress].start();
				ResourceStore.currentPlayer = returnAddress;
			}
		} catch (Exception ex) {
		}
	}

	// Looks up a resource's byte length in the "name length" lines, then in the resource table
	private static int getResourceLength(final String s) {
		int n = 0;
		do {
			final int indexOf;
			// Each line of fileLengths is "name length" followed by a line break. A line matches
			// when the first characters of s, as many as the line's name has, equal that name,
			// ignoring case.
			if ((indexOf = ResourceStore.fileLengths.indexOf(32, n)) > 0 && s.regionMatches(true, 0, ResourceStore.fileLengths, n, indexOf - n)) {
				final int start = indexOf + 1;
				// The character just before each newline is dropped, so lines are expected to end
				// with CR LF. Example: "a.png 120\r\n" parses 120.
				final int end = ResourceStore.fileLengths.indexOf(10, start) - 1;
				return Integer.parseInt(ResourceStore.fileLengths.substring(start, end));
			}
		} while ((n = ResourceStore.fileLengths.indexOf(10, n) + 1) > 0);
		final int index;
		if ((index = findResourceIndex(s)) >= 0) {
			// The found index packs the table row in its high 16 bits and the column in its low
			// 16; the length sits one column after it.
			return ResourceStore.resourceTable[index >> 16][(index & 0xFFFF) + 1];
		}
		return -1;
	}

	public static Image loadImage(final String s) {
		Image image = null;
		try {
			// Loading by name is tried first; only if that throws are the bytes read using the
			// listed length. The result is null if both fail.
			image = Image.createImage(s);
		} catch (Exception ex) {
			final int length;
			final byte[] data;
			if ((length = getResourceLength(s)) > 0 && (data = readResource(s, length)) != null) {
				image = Image.createImage(data, 0, length);
			}
		}
		return image;
	}

	private static byte[] readResource(final String s, final int n) {
		byte[] array = null;
		final InputStream stream;
		if ((stream = openStream(s)) != null) {
			// A stream shorter than n leaves the tail of the array zero.
			array = new byte[n];
			readFully(stream, array, 0, n);
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		return array;
	}

	public static byte[] loadResource(final String s) {
		byte[] data = null;
		final int length;
		if ((length = getResourceLength(s)) > 0) {
			data = readResource(s, length);
		}
		return data;
	}

	private static short[] loadShorts(final String s) {
		short[] array = null;
		final InputStream stream;
		if ((stream = openStream(s)) != null) {
			final int length;
			// When the length lookup fails, -1 >> 1 is -1 and the allocation throws
			// NegativeArraySizeException to the caller. An odd final byte is ignored.
			array = new short[(length = getResourceLength(s)) >> 1];
			for (int i = 0; i < length >> 1; ++i) {
				readFully(stream, ResourceStore.syncBuffer, 0, 2);
				// Each value is little-endian: the first byte is the low one.
				array[i] = (short) ((ResourceStore.syncBuffer[0] & 0xFF) | (ResourceStore.syncBuffer[1] & 0xFF) << 8);
			}
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
		return array;
	}

	public static byte[] readRecord(final String s) {
		RecordStore openRecordStore = null;
		byte[] record = null;
		try {
			// The store is not created if missing. Only the first record in enumeration order is
			// returned, and any failure returns null.
			openRecordStore = RecordStore.openRecordStore(s, false);
			System.gc();
			record = openRecordStore.getRecord(openRecordStore.enumerateRecords(null, null, false).nextRecordId());
		} catch (Exception ex) {
		}
		if (openRecordStore != null) {
			try {
				openRecordStore.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
		return record;
	}

	public static boolean writeRecord(final String s, final byte[] array, final int n) {
		RecordStore openRecordStore = null;
		boolean b = true;
		try {
			// The store is deleted first, so it holds just this record; a failed delete, for
			// example because the store does not exist, is ignored.
			RecordStore.deleteRecordStore(s);
		} catch (Exception ex) {
		}
		try {
			openRecordStore = RecordStore.openRecordStore(s, true);
			openRecordStore.addRecord(array, 0, n);
		} catch (Exception ex2) {
			// The result is false if opening, adding or closing the store fails.
			b = false;
		}
		if (openRecordStore != null) {
			try {
				openRecordStore.closeRecordStore();
			} catch (Exception ex3) {
				b = false;
			}
		}
		return b;
	}

	private static boolean deleteRecord(final String s) {
		boolean b = true;
		try {
			RecordStore.deleteRecordStore(s);
		} catch (Exception ex) {
			// The result is false when the store is missing or cannot be deleted.
			b = false;
		}
		return b;
	}

	private static void loadFrameLengths() {
		try {
			// A missing file throws NullPointerException on read, which is caught, and fileLengths
			// keeps its previous value.
			final InputStream resourceAsStream = ResourceStore.midlet.getClass().getResourceAsStream("/flen.txt");
			int i = 0;
			int n = 256;
			final StringBuffer sb = new StringBuffer(256);
			int read;
			while ((read = resourceAsStream.read()) >= 0) {
				if (i > n) {
					n += 64;
					sb.ensureCapacity(n);
				}
				// Each byte becomes one char, so only single-byte text reads correctly.
				sb.append((char) read);
				++i;
			}
			ResourceStore.fileLengths = sb.toString();
			resourceAsStream.close();
		} catch (Exception ex) {
		}
		System.gc();
	}

	private static void readFully(final InputStream inputStream, final byte[] array, int n, int i) {
		try {
			// Reading stops at end of stream or on an error without reporting it, so the caller
			// cannot tell a short read.
			while (i > 0) {
				final int read;
				if ((read = inputStream.read(array, n, i)) < 0) {
					break;
				}
				n += read;
				i -= read;
			}
		} catch (Exception ex) {
		}
	}

	private static InputStream openStream(final String s) {
		InputStream resourceAsStream = null;
		try {
			resourceAsStream = ResourceStore.midlet.getClass().getResourceAsStream(s);
		} catch (Exception ex) {
		}
		// Falls back to openResource2 whenever the class resource is missing or lookup throws.
		if (resourceAsStream == null) {
			resourceAsStream = openResource2(s);
		}
		return resourceAsStream;
	}
}
