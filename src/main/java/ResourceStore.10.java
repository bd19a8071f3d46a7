/*
 * Builds and tracks a 5x5 grid puzzle in which each cell's low four bits mark its open sides, and
 * the goal is to turn tiles until every target cell is linked to the source. startLevel drives
 * generation. It places the source and targets, fills the rest with four-way tiles, prunes and
 * trims them, scrambles them while counting the quarter turns needed to undo that, and retries
 * until the count fits the difficulty band. updateLocks floods the connected flag out from the
 * source, and isSolved reads it. Slot 0 of boardBackup holds the scrambled start for restarts, and
 * slot 1 holds the solved layout. updateMoveText rebuilds the two status strings from the move
 * counters and the per-mode best value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class ResourceStore extends Canvas implements Runnable {

	private static long randomSeed;

	private static boolean isRunning;

	private static int keyState = 0;

	private static int delta = 0;

	private static int introPhase;

	public static int gameState;

	public static int boardPhase = 0;

	private static int blinkPhase = 0;

	/**
	 * Per-mode best values, indexed by boardPhase; setStars caps them at 24, so the later division
	 * by 5 in startLevel yields 0..4.
	 */
	private static int[] counters = new int[] {
			0, 0, 0, 0, 0
	};

	/**
	 * Cell bits: 1..8 are open sides 0..3, 16 means connected to the source, 32 marks a target and
	 * 64 the source.
	 */
	private static int[] board;

	/**
	 * Two 25-cell slots back to back: offset 0 holds the scrambled start, offset 25 the solved
	 * layout.
	 */
	private static int[] boardBackup;

	private static int[] pendingQueue;

	private static int pendingCount;

	public static int historyIndex;

	private static int boardSize;

	/**
	 * Key-repeat countdown; resetGame2 and shouldAcceptKeys reload it with 4.
	 */
	private static long lastTime;

	private static int prevKeys;

	private static long idleTimeout;

	private static int cursor;

	private static boolean alternateMusic;

	private static int coinsLeft;

	/**
	 * Move budget for the level; the first status number is colStart minus coinsLeft.
	 */
	private static int colStart;

	private static Image[] tileImages;

	private static short[] animTable;

	private static Image backgroundImage;

	private static int cameraIndex2;

	private static int dayTime;

	private static int animTick;

	public static int currentLevel = -1;

	public static int[] colors;

	private static int[] bestTimes;

	private static int originX = 0;

	private static int originY = 0;

	private static byte[][] frameData;

	private static char[] charBuf;

	private static int charPos;

	private static char[] charBuf2;

	private static int charTotal;

	private static int[] cellColors;

	private static byte[] angleTable;

	private static boolean dirty;

	public static boolean needsRedraw;

	private static int cameraIndex3;

	public static boolean exitRequested;


	public static void markExited() {
		introPhase = 3;
	}


	/**
	 * Clamps into 0..4, the only values the difficulty switches in startLevel map to non-zero
	 * tables; e.g. 7 becomes 4 and -2 becomes 0.
	 */
	public static void setDifficulty(int level) {
		int clamped = level;
		if (level < 0) {
			clamped = 0;
		}

		if (clamped > 4) {
			clamped = 4;
		}

		blinkPhase = clamped;
	}


	private static void resetGame2() {
		prevKeys = 0;
		lastTime = 4L;
		introPhase = 0;
		idleTimeout = 50L;
		animTick = 0;
		cursor = 0;
		colStart = 0;
		coinsLeft = 0;
	}


	/**
	 * Only raises the stored value, so a lower difficulty never overwrites a better record;
	 * alternateMusic suppresses recording entirely.
	 */
	private static void recordBest(boolean success) {
		if (success && !alternateMusic) {
			if (counters[boardPhase] < blinkPhase) {
				counters[boardPhase] = blinkPhase;
			}
		}
	}


	/**
	 * Bits 16 and 64 fire only on the press edge, with no auto-repeat. Any other held state fires
	 * once on change, then on every fourth call while unchanged, since lastTime counts 4, 3, 2, 1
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
			if ((lastTime -= 1L) > 0L) {
				return false;
			} else {
				lastTime = 4L;
				return true;
			}
		} else {
			lastTime = 4L;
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


	private static void setState2(int phase) {
		introPhase = phase;
		idleTimeout = 50L;
	}


	public static void startLevel() {
		charBuf = new char[64];
		charPos = 0;
		charBuf2 = new char[64];
		charTotal = 0;
		resetGame2();
		if (!alternateMusic) {
			// With counters capped at 24, integer division gives difficulty 0..4; e.g. 13 / 5 = 2.
			int stars = counters[boardPhase];
			blinkPhase = stars / 5;
		}
		int framesProcessed = 0;
		switch (boardPhase) {
			case 1:
				board = new int[25];
				boardBackup = new int[50];
				break;
		}

		long now = System.currentTimeMillis();
		long elapsed = 0L;
		randomSeed = now;
		resetGame2();
		switch (boardPhase) {
			case 1:
				// Each pass builds a whole candidate board; every continue below discards it and
				// starts over with fresh random cells.
				do {
					for (int cell = 0; cell < 25; ++cell) {
						board[cell] = 0;
					}

					cameraIndex3 = 3;
					updateMoveText(0, 0);
					int emptySpots;
					switch (blinkPhase) {
						case 0:
							emptySpots = 2;
							break;
						case 1:
							emptySpots = 3;
							break;
						case 2:
							emptySpots = 4;
							break;
						case 3:
							emptySpots = 5;
							break;
						case 4:
							emptySpots = 6;
							break;
						default:
							emptySpots = 0;
					}

					// Minimum Target Moves
					int count;
					int targetMin;
					switch (blinkPhase) {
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
					switch (blinkPhase) {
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
					switch (blinkPhase) {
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
					// emptySpots endpoints are placed; each endpoint is a single-side tile.
					placeLoop: for (cursor = 0, count = 0; count < emptySpots; ++count) {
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
								for (int i14 = 0; i14 < 4; ++i14) {
									// Finde das Feld in der Richtung 0, 1, 2, 3
									int adjacent = neighbourCell(i, i14);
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

					updateLocks();
					if (!isSolved()) {
						continue;
					}

					// Überflüssige Felder entfernen, solange das Brett lösbar bleibt
					for (int cell = 0; cell < 25; ++cell) {
						if ((board[cell] & 96) == 0) {
							int saved = board[cell];
							board[cell] = 0;
							updateLocks();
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

					updateLocks();
					// Slot 1 keeps this solved arrangement before scrambling.
					saveBoard(1);
					colStart = 0;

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
								int cellIndex = cell;
								int openSides = 0;

								for (int i23 = 0; i23 < 4; ++i23) {
									if ((board[cellIndex] & 1 << i23) != 0) {
										++openSides;
									}
								}

								if (openSides != 4) {
									// Turns needed to return to the solved orientation; e.g.
									// bestRotation 1 costs 3 moves. A fully open tile looks the
									// same at every rotation and costs nothing.
									colStart += 4 - bestRotation;
								}
							}
						}
					}

					// The move count must lie in (targetMin, targetMax]; at difficulty 0 that
					// means 4 to 6 moves.
					if (colStart <= targetMin) {
						continue;
					}

					if (colStart > targetMax) {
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

					updateLocks();
					boolean blocked = false;

					label256: for (int column = 0; column <= 4; ++column) {
						for (int row = 0; row <= 4; ++row) {
							int index = row * 5 + column;
							// A target already connected after scrambling would give part of the
							// answer away, so the board is regenerated.
							if ((board[index] & 32) != 0 && (board[index] & 16) != 0) {
								blocked = true;
								break label256;
							}
						}
					}

					if (blocked) {
						continue;
					}

					int lockedCount = 0;

					for (int column = 0; column < 5; ++column) {
						for (int row = 0; row < 5; ++row) {
							int index = row * 5 + column;
							if ((board[index] & 15) != 0 && (board[index] & 16) != 0) {
								++lockedCount;
							}
						}
					}

					// More than five tiles already connected to the source makes the board too
					// easy, so it is rejected.
					if (lockedCount > 5) {
						continue;
					}

					saveBoard(0);
					// The player's budget is the computed minimum plus a difficulty-based
					// allowance, e.g. 5 + 1 at difficulty 0.
					colStart += bonusMoves;
					updateMoveText(colStart, colStart);
					break;
				} while (true);

				originY = 128;
				originX = 128;
				break;
		}

		introPhase = 1;
	}


	public static void restartLevel() {
		boolean success = false;
		// Read before resetGame2 zeroes colStart, so the restored level keeps the same move
		// budget.
		int moves = colStart;
		switch (boardPhase) {
			case 1:
				resetGame2();
				restoreBoard(0);
				success = true;
				break;
			default:
				break;
		}

		if (success) {
			introPhase = 1;
			updateMoveText(moves, moves);
		}
	}


	// Markiert alle Felder, die mit einer Quelle verbunden sind
	private static void updateLocks() {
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
	 * Modes 1 to 4 all end with boardPhase 1. Any other value is stored unchanged and later used
	 * as the counters index.
	 */
	public static void setMode(int mode, boolean flag) {
		alternateMusic = flag;
		// Der übergebene Game-Mode wird als Grundlage gespeichert
		boardPhase = mode;

		if (mode == 4) {
			mode = 1;
		}

		if (mode == 2) {
			mode = 1;
		}

		if (mode == 3) {
			mode = 1;
		}

		switch (mode) {
			case 1:
				boardPhase = 1;
			default:
		}
	}

	public static boolean isComplete() {
		if (introPhase == 2) {
			return true;
		}
		return false;
	}


	/**
	 * Builds two status lines: text 13, then used/budget as (newColStart minus
	 * newCoinsLeft)/newColStart, and text 14, then (best + 1)/25. Each GameScreen call's return
	 * value is taken as the next write position or length.
	 */
	private static void updateMoveText(int newCoinsLeft, int newColStart) {
		coinsLeft = newCoinsLeft;
		colStart = newColStart;
		charPos = GameScreen.expandText(charBuf, 0, 13, 0);
		charBuf[charPos] = 32;// ' ';
		++charPos;
		int length = GameScreen.formatInt(colStart - coinsLeft, 3, 0);
		charPos = copyChars(charBuf, GameScreen.charBuffer, charPos, length);
		charBuf[charPos] = 47;// '/';
		++charPos;
		length = GameScreen.formatInt(colStart, 3, 0);
		charPos = copyChars(charBuf, GameScreen.charBuffer, charPos, length);
		charTotal = GameScreen.expandText(charBuf2, 0, 14, 0);
		charBuf2[charTotal] = 32;// ' ';
		++charTotal;
		length = GameScreen.formatInt(counters[boardPhase] + 1, 3, 0);
		charTotal = copyChars(charBuf2, GameScreen.charBuffer, charTotal, length);
		charBuf2[charTotal] = 47;// '/';
		++charTotal;
		length = GameScreen.formatInt(25, 3, 0);
		charTotal = copyChars(charBuf2, GameScreen.charBuffer, charTotal, length);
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

	public static void setStars(int index, int value) {
		counters[index] = value;
		// The cap keeps startLevel's division by 5 within 0..4; negative values are stored
		// unchanged.
		if (counters[index] >= 24) {
			counters[index] = 24;
		}
	}

	public static int getStars(int index) {
		return counters[index];
	}

	static int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Returns the live array, so changes made by the caller affect this state.
	 */
	static int[] getScoreTable() {
		return pendingQueue;
	}

	static void startWithLevel(int level) {
		startPlayer(level);
	}

	static int takePending() {
		// Post-decrement, so the caller receives the count as it was before this call.
		return pendingCount--;
	}
}
