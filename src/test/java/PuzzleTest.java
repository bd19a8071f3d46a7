/*
 * Plays free play of the pipe puzzle through one emulator that all tests share. The tests run in
 * name order, and each one starts where the previous one stopped: job1 opens board 13, job2 spends
 * one turn on it, job3a wins and raises the kept counter to 13, job3b loses the next board, and
 * job4 restarts it and works the pause menu. The static helpers read ResourceStore fields such as
 * board, movesLeft, puzzlePhase and cursor, and press keys. PuzzleRulesTest and PuzzleStoryTest
 * reuse them. During play puzzlePhase is 1; solve expects 2 after a win and job3b waits for 3
 * after a loss.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Free play of the pipe puzzle (menu stage 4), jobs 1 to 4, in one emulator run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
    /**
     * The shared emulator; text reads it instead of taking a parameter.
     */
    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        // This runs once for the whole class, so all jobs see a single game session.
        emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);
    }

    /** Starts free play of variant 1 the way the main menu's bonus handler (11) does (for tests not about the menu). */
    static void startFreePlay(Emulator emu) throws Exception {
        // Free play sets returnMode -1, whereas a script-started puzzle in PuzzleStoryTest reports
        // 0.
        emu.set("ResourceStore", "returnMode", -1);
        emu.set("ResourceStore", "mode", 1);
        emu.call("ResourceStore", "selectPuzzle", 1, false);
        emu.set("ResourceStore", "startMode", 0);
        // Mode 6 starts the switch, and the board is ready once screenMode reaches 8.
        emu.call("ResourceStore", "setMode", 6);
        waitMode(emu, 8);
    }

    static void waitMode(Emulator emu, int m) throws Exception {
        // Polls for up to 20 seconds, then waits 200 ms more before the caller reads state.
        emu.waitFor("mode " + m, 20000, () -> emu.getInt("ResourceStore", "screenMode") == m);
        Emulator.sleep(200);
    }

    /**
     * Returns a copy, so a snapshot such as job4's before array does not follow later turns.
     */
    static int[] board(Emulator emu) throws Exception { return ((int[]) emu.get("ResourceStore", "board")).clone(); }

    static int moves(Emulator emu) throws Exception { return emu.getInt("ResourceStore", "movesLeft"); }

    static int phase(Emulator emu) throws Exception { return emu.getInt("ResourceStore", "puzzlePhase"); }

    static String text(String buf, String len) throws Exception {
        // Builds the visible text from a char buffer and its separate length field, so any
        // characters beyond that length are ignored.
        return new String((char[]) emu.get("ResourceStore", buf), 0, emu.getInt("ResourceStore", len));
    }

    /** Walks the cursor to a cell with the arrow keys (shortest way, wrapping). */
    static void moveTo(Emulator emu, int cell) throws Exception {
        // One step at a time from where the cursor is, so a press the busy game missed is made again.
        for (int n = 0; n < 20 && emu.getInt("ResourceStore", "cursor") != cell; n++) {
            int c = emu.getInt("ResourceStore", "cursor");
            // These are wrapped distances on the 5 by 5 grid, from 0 to 4. A distance of 2 or less
            // moves right or down, and anything larger goes the other way round; for example, from
            // cell 0 to cell 4 dx=4, so one LEFT wraps there. Columns are fixed before rows.
            int dx = (cell % 5 - c % 5 + 5) % 5, dy = (cell / 5 - c / 5 + 5) % 5;
            if (dx != 0) emu.key(dx <= 2 ? Emulator.RIGHT : Emulator.LEFT);
            else emu.key(dy <= 2 ? Emulator.DOWN : Emulator.UP);
        }
        // Fails if 20 presses did not reach the cell.
        assertEquals(cell, emu.getInt("ResourceStore", "cursor"));
    }

    /**
     * Rotates the 4-bit shape left by one, carrying bit 3 into bit 0. For example, 9 (1001)
     * becomes 3 (0011), 5 and 10 swap, and 0 and 15 stay unchanged.
     */
    static int turn(int s) { return ((s << 1) | (s >> 3)) & 15; }

    /** Turns every tile to its solved shape (slot 1 of boardBackup) with FIRE, until the board is won. */
    static void solve(Emulator emu) throws Exception {
        int[] solved = (int[]) emu.get("ResourceStore", "boardBackup");
        // Stops as soon as the phase leaves 1, whether the board was won or the moves ran out.
        for (int cell = 0; cell < 25 && phase(emu) == 1; cell++) {
            int want = solved[25 + cell] & 15;
            // Cells whose solved shape is 0 and cells already correct cost no moves.
            if (want == 0 || (board(emu)[cell] & 15) == want) continue;
            moveTo(emu, cell);
            while ((board(emu)[cell] & 15) != want && phase(emu) == 1) emu.key(Emulator.FIRE);
        }
    }

    /** Presses FIRE to skip the result pause, then waits for the result state (stage 4 state 2). */
    static void toResult(Emulator emu) throws Exception {
        // The wait allows 20 seconds for screenMode 10; stateId 2 marks the result state.
        emu.key(Emulator.FIRE);
        waitMode(emu, 10);
        assertEquals(2, emu.getInt("GameScreen", "stateId"));
        emu.paint();
    }

    /**
     * Presses DOWN the given number of times from the top row of the open menu, then FIRE.
     */
    static void pick(Emulator emu, int downs) throws Exception {
        for (int i = 0; i < downs; i++) emu.key(Emulator.DOWN);
        emu.key(Emulator.FIRE);
    }

    @Test
    public void job1FreePlayShowsBoardAtCounterDifficulty() throws Exception {
        ((int[]) emu.get("GameScreen", "variables"))[61] = 12; // variant 1's kept counter: difficulty 12 / 5 = 2
        MenuSteps.open(emu, 4, 14); // main menu: "Bonus"
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals("locked variant", 5, emu.getInt("ResourceStore", "screenMode"));
        emu.call("GameScreen", "unlockBit", 1); // as a solved story puzzle does
        MenuSteps.press(emu, Emulator.FIRE, 1);
        waitMode(emu, 8);
        assertEquals(4, emu.getInt("GameScreen", "stageId"));
        // Difficulty 2 should give d+1 = 3 targets, as PuzzleRulesTest requires.
        assertEquals(2, emu.getInt("ResourceStore", "puzzleDifficulty"));
        int targets = 0, sources = 0;
        for (int v : board(emu)) { targets += (v & 0x20) != 0 ? 1 : 0; sources += (v & 0x40) != 0 ? 1 : 0; }
        assertEquals(1, sources);
        assertEquals(3, targets);
        int budget = moves(emu);
        // The budget is the scramble plus the 3 targets, so with difficulty 2 bounds of 7 and 14
        // it falls between 11 and 17.
        assertTrue("budget " + budget, budget > 7 + 3 && budget <= 14 + 3);
        assertEquals("Moves 0/" + budget, text("movesText", "movesTextLength"));
        // Counter 12 is shown as board 13, because the display counts from 1.
        assertEquals("Board 13/25", text("boardText", "boardTextLength"));
        emu.paint();
    }

    @Test
    public void job2KeysMoveCursorAndFireTurnsOnlyTurnableTiles() throws Exception {
        assertEquals(0, emu.getInt("ResourceStore", "cursor"));
        emu.key(Emulator.LEFT);
        // The cursor wraps: LEFT from 0 goes to 4, and UP from 4 goes to 24.
        assertEquals(4, emu.getInt("ResourceStore", "cursor"));
        emu.key(Emulator.UP);
        assertEquals(24, emu.getInt("ResourceStore", "cursor"));
        emu.key('6');
        // The digit keys move too: '6' moves right, wrapping 24 to 20, and '8' moves down,
        // wrapping 20 to 0. Then '2' moves up to 20 and '4' moves left to 24.
        assertEquals(20, emu.getInt("ResourceStore", "cursor"));
        emu.key('8');
        assertEquals(0, emu.getInt("ResourceStore", "cursor"));
        emu.key('2');
        emu.key('4');
        assertEquals(24, emu.getInt("ResourceStore", "cursor"));
        int[] b = board(emu);
        int fixed = -1, free = -1;
        for (int i = 0; i < 25; i++) {
            // A cell counts as fixed if it has the source or target bit or shape 15, which turn
            // leaves unchanged. A cell counts as free if its shape is neither 5 nor 10. Each
            // variable keeps the last matching cell.
            if ((b[i] & 0x60) != 0 || (b[i] & 15) == 15) fixed = i; else if ((b[i] & 15) != 5 && (b[i] & 15) != 10) free = i;
        }
        int left = moves(emu);
        moveTo(emu, fixed);
        emu.key(Emulator.FIRE);
        assertEquals(b[fixed] & 15, board(emu)[fixed] & 15);
        // A press on a fixed tile neither turns it nor spends a move.
        assertEquals(left, moves(emu));
        moveTo(emu, free);
        // The key '5' turns a tile just as FIRE does.
        emu.key('5');
        assertEquals(turn(b[free] & 15), board(emu)[free] & 15);
        assertEquals(left - 1, moves(emu));
        // The text counts moves used, not moves left.
        assertEquals("Moves 1/" + emu.getInt("ResourceStore", "moveBudget"), text("movesText", "movesTextLength"));
    }

    @Test
    public void job3aWinShowsResultAndNextRaisesTheKeptCounter() throws Exception {
        // Solves the board that job2 left, which already has one move spent.
        solve(emu);
        assertEquals(2, phase(emu));
        assertTrue((Boolean) emu.call("ResourceStore", "isComplete"));
        toResult(emu);
        assertEquals(3, ((int[]) emu.get("GameScreen", "variables"))[51]);
        pick(emu, 0); // "Next board"
        waitMode(emu, 8);
        // Winning and choosing "Next board" raise the kept counter from 12 to 13.
        assertEquals(13, emu.call("ResourceStore", "getPuzzleLevel", 1));
        assertEquals(1, phase(emu));
        assertEquals("Board 14/25", text("boardText", "boardTextLength"));
        // The record written now comes back as the MIDlet's start reads it: new GameScreen(), then a puzzle start.
        ((int[]) emu.get("GameScreen", "variables"))[61] = 0;
        java.lang.reflect.Constructor<?> c = emu.type("GameScreen").getDeclaredConstructor();
        c.setAccessible(true);
        c.newInstance();
        emu.call("ResourceStore", "selectPuzzle", 1, false);
        assertEquals(13, emu.call("ResourceStore", "getPuzzleLevel", 1));
    }

    @Test
    public void job3bLoseOutOfMovesShowsResult() throws Exception {
        int[] solved = (int[]) emu.get("ResourceStore", "boardBackup");
        int decoy = 0;
        while ((solved[25 + decoy] & 15) != 0) decoy++;
        moveTo(emu, decoy);
        // This is capped at 60 presses; the loop ends when moves reach 0 or the phase changes.
        for (int n = 0; n < 60 && moves(emu) > 0 && phase(emu) == 1; n++) emu.key(Emulator.FIRE);
        emu.waitFor("lost", 5000, () -> phase(emu) == 3);
        assertEquals(0, moves(emu));
        toResult(emu);
        assertEquals(1, ((int[]) emu.get("GameScreen", "variables"))[51]);
        // The counter is still 13 from job3a.
        assertEquals(13, emu.call("ResourceStore", "getPuzzleLevel", 1)); // a loss raises nothing
    }

    @Test
    public void job4PuzzleMenu() throws Exception {
        pick(emu, 1); // result state: "Restart" the same board
        waitMode(emu, 8);
        // "Restart" restores the start board from cells 0 to 24 of boardBackup and refills the
        // full budget.
        assertArrayEquals(java.util.Arrays.copyOf((int[]) emu.get("ResourceStore", "boardBackup"), 25), board(emu));
        assertEquals(emu.getInt("ResourceStore", "moveBudget"), moves(emu));
        int[] before = board(emu);
        emu.key(Emulator.SOFT_RIGHT); // pause menu (state 1)
        // SOFT_RIGHT opens the pause menu as screen mode 9.
        waitMode(emu, 9);
        assertEquals(1, emu.getInt("GameScreen", "stateId"));
        emu.paint();
        pick(emu, 0); // "Resume"
        waitMode(emu, 8);
        assertArrayEquals(before, board(emu));
        emu.key(Emulator.SOFT_RIGHT);
        waitMode(emu, 9);
        pick(emu, 2); // "New board"
        waitMode(emu, 8);
        // "New board" deals a different board at the same counter, 13.
        assertFalse(java.util.Arrays.equals(before, board(emu)));
        assertEquals(13, ((int[]) emu.get("GameScreen", "variables"))[61]);
        emu.key(Emulator.SOFT_RIGHT);
        waitMode(emu, 9);
        pick(emu, 3); // "Reset progress"
        waitMode(emu, 8);
        // "Reset progress" clears the counter in ResourceStore and in variables[61], so the
        // difficulty returns to 0.
        assertEquals(0, emu.call("ResourceStore", "getPuzzleLevel", 1));
        assertEquals(0, ((int[]) emu.get("GameScreen", "variables"))[61]);
        assertEquals(0, emu.getInt("ResourceStore", "puzzleDifficulty"));
        // At counter 24 a won board's "Next board" resets the counter and shows state 3.
        emu.call("ResourceStore", "setPuzzleLevel", 1, 24);
        ((byte[]) emu.get("ResourceStore", "cheatFlags"))[4] = 1; // the win cheat
        emu.waitFor("win", 5000, () -> phase(emu) == 2);
        toResult(emu);
        pick(emu, 0);
        emu.waitFor("state 3", 5000, () -> emu.getInt("GameScreen", "stateId") == 3);
        // After a win at counter 24, "Next board" wraps the counter back to 0 instead of raising
        // it.
        assertEquals(0, emu.call("ResourceStore", "getPuzzleLevel", 1));
        Emulator.sleep(200);
        emu.paint();
        pick(emu, 0); // "New board"
        waitMode(emu, 8);
        // Counter 0 is shown as board 1.
        assertEquals("Board 1/25", text("boardText", "boardTextLength"));
        emu.key(Emulator.SOFT_RIGHT);
        waitMode(emu, 9);
        pick(emu, 4); // "Main menu"
        // Row 4 of the pause menu leads to menu stage 1.
        MenuSteps.waitStage(emu, 1);
    }
}
