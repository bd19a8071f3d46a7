/*
 * Checks the pipe-puzzle board generator at every difficulty, then checks that a last turn which
 * solves the board wins it. It shares one emulator with PuzzleTest's static helpers, enters free
 * play, and parks the game thread so boards can be built directly. For each difficulty d from 0 to
 * 4 it builds four boards and compares each one with boardBackup, which holds the start board in
 * cells 0 to 24 and the solved shapes in cells 25 to 49. It then cuts the move budget to exactly
 * the turns the solution needs and plays it to a win.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The board generator's rules per difficulty, and a solving turn on the last move winning. */
public class PuzzleRulesTest {
    /**
     * Scramble bounds by difficulty: the scramble must be above MIN[d] and at most MAX[d], so
     * difficulty 2 allows 8 to 14.
     */
    static final int[] MIN = {3, 5, 7, 8, 10}, MAX = {6, 10, 14, 25, 30};

    @Test
    public void generatorAndLastMove() throws Exception {
        final Emulator emu = Emulator.start();
        // PuzzleTest.text reads PuzzleTest's static emu, so the field is pointed at this run.
        PuzzleTest.emu = emu;
        emu.waitFor("menu stage 2", 20000, () -> emu.getInt("GameScreen", "stageId") == 2);
        PuzzleTest.startFreePlay(emu);
        emu.call("ResourceStore", "setMode", 3); // park the game thread on the menu while boards are built here
        Emulator.sleep(200);
        for (int d = 0; d < 5; d++) {
            for (int n = 0; n < 4; n++) {
                emu.call("ResourceStore", "setPuzzleLevel", 1, d * 5 + n);
                emu.call("ResourceStore", "startLevel");
                assertEquals(d, emu.getInt("ResourceStore", "puzzleDifficulty"));
                int[] b = PuzzleTest.board(emu), slots = (int[]) emu.get("ResourceStore", "boardBackup");
                int sources = 0, targets = 0, connected = 0, turns = 0;
                for (int i = 0; i < 25; i++) {
                    sources += (b[i] & 0x40) != 0 ? 1 : 0;
                    targets += (b[i] & 0x20) != 0 ? 1 : 0;
                    connected += (b[i] & 0x10) != 0 ? 1 : 0;
                    // Bits 0x20 and 0x10 are the target and connected flags counted above, and no
                    // tile may start with both.
                    assertFalse("target starts connected", (b[i] & 0x30) == 0x30);
                    assertEquals(b[i], slots[i]);
                    // Every target in the solved slot must already carry the connected bit.
                    if ((slots[25 + i] & 0x20) != 0) assertTrue("slot 1 is solved", (slots[25 + i] & 0x10) != 0);
                    // The low four bits are the tile's shape, and want 0 accepts any shape. The
                    // loop counts quarter turns; for example, s=1 and want=4 go 1, 2, 4, so k=2.
                    // If four turns cannot reach want, the shape can never match.
                    int want = slots[25 + i] & 15, s = b[i] & 15, k = 0;
                    while (want != 0 && s != want && k < 4) { s = PuzzleTest.turn(s); k++; }
                    assertTrue(k < 4);
                    turns += k;
                }
                assertEquals(1, sources);
                assertEquals(d + 1, targets);
                assertTrue(connected <= 5);
                // The scramble is the budget minus d+1.
                int budget = PuzzleTest.moves(emu), scramble = budget - (d + 1);
                assertEquals(budget, emu.getInt("ResourceStore", "moveBudget"));
                assertTrue("moves " + scramble + " at " + d, scramble > MIN[d] && scramble <= MAX[d]);
                // The sum of the turns the solution needs must fit within the scramble.
                assertTrue(turns <= scramble);
            }
        }
        // With the budget cut to exactly the turns the solution needs, the last turn solves and wins.
        emu.call("ResourceStore", "setPuzzleLevel", 1, 0);
        // Counter 0 gives a difficulty 0 board.
        emu.call("ResourceStore", "startLevel");
        int[] b = PuzzleTest.board(emu), slots = (int[]) emu.get("ResourceStore", "boardBackup");
        int turns = 0;
        for (int i = 0; i < 25; i++) {
            for (int s = b[i] & 15, want = slots[25 + i] & 15; want != 0 && s != want; s = PuzzleTest.turn(s)) turns++;
        }
        // With movesLeft equal to the turns needed, the winning turn is also the last one allowed.
        emu.set("ResourceStore", "movesLeft", turns);
        // Mode 8 is the screen mode that startFreePlay waits for, so solve's key presses are
        // handled again.
        emu.call("ResourceStore", "setMode", 8);
        PuzzleTest.solve(emu);
        // Phase 2 means won, even though no moves are left.
        assertEquals(2, PuzzleTest.phase(emu));
    }
}
