/*
 * Drives cheat codes through one shared emulator that starts on the main menu with cheat mode on,
 * and runs the tests in name order because each leaves the game where the next expects it. The
 * first ends back on the main menu; the second unlocks everything and enters a free-play puzzle,
 * which the third plays through and leaves for the main menu; the fourth resets progress from
 * there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat codes typed on the main menu and in a free-play puzzle, in one emulator run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatMenuTest {
    /**
     * Set once in start and shared by every test, so a test that fails midway leaves the later
     * ones on an unexpected screen.
     */
    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);
        // Cheat mode must be on before any test, as the gate in CheatTest shows the other codes
        // match only then.
        type("#046");
    }

    /** Types a code; its digits also move the menu cursor, so the caller picks rows by number. */
    static void type(String keys) throws Exception {
        CheatTest.type(emu, keys);
        MenuSteps.render(emu);
    }

    /** Opens main menu row {@code row} (state 0) and checks the state reached. */
    static void open(int row, int state) throws Exception {
        // Presses DOWN at most 12 times, so a row the menu never reaches ends the loop and the
        // state check then fails instead of hanging.
        for (int n = 0; n < 12 && emu.getInt("GameScreen", "cursorIndex") != row; n++) {
            MenuSteps.press(emu, Emulator.DOWN, 1);
        }
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(state, MenuSteps.state(emu));
    }

    static int phase() throws Exception {
        return emu.getInt("ResourceStore", "puzzlePhase");
    }

    static int[] shapes(int[] board) {
        // Keeps the low four bits of each of the 25 cells, so boards compare by shape alone; a
        // cell of 0x23 gives 3.
        int[] s = new int[25];
        for (int i = 0; i < 25; i++) {
            s[i] = board[i] & 15;
        }
        return s;
    }

    @Test
    public void aAllLevelsUnlockedOpensALockedLevel() throws Exception {
        type("#027");
        assertEquals(0, MenuSteps.var(emu, 70)); // no level unlocked yet
        // With no level unlocked, row 2's state 12 still moves on to state 13 on FIRE, which is
        // the cheat's effect.
        open(2, 12);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(13, MenuSteps.state(emu));
        type("#027");
        // Two SOFT_RIGHT presses return to the main menu, state 0, where the next test begins.
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 2);
        assertEquals(0, MenuSteps.state(emu));
    }

    @Test
    public void bUnlockAllIsSavedAndOpensTheBonus() throws Exception {
        type("#024");
        assertEquals(8, MenuSteps.var(emu, 70));
        assertEquals(255, MenuSteps.var(emu, 71));
        // The saved record holds the same values as the live variables, so the unlock outlives
        // this run.
        assertEquals(8, MenuSteps.saved(emu, 70));
        assertEquals(255, MenuSteps.saved(emu, 71));
        open(4, 14);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        PuzzleTest.waitMode(emu, 8);
        assertEquals(1, emu.getInt("ResourceStore", "mode"));
    }

    @Test
    public void cPuzzleShowSolutionLoseWin() throws Exception {
        // Entries 25 to 49 of boardBackup are the layout that #71 must reproduce on the board.
        int[] solved = Arrays.copyOfRange((int[]) emu.get("ResourceStore", "boardBackup"), 25, 50);
        assertFalse(Arrays.equals(shapes(solved), shapes(PuzzleTest.board(emu))));
        type("#71");
        assertArrayEquals(shapes(solved), shapes(PuzzleTest.board(emu)));
        type("#72");
        assertEquals(3, phase());
        PuzzleTest.toResult(emu);
        assertEquals(1, MenuSteps.var(emu, 51));
        PuzzleTest.pick(emu, 1); // "Restart"
        PuzzleTest.waitMode(emu, 8);
        type("#77");
        assertEquals(2, phase());
        PuzzleTest.toResult(emu);
        assertEquals(3, MenuSteps.var(emu, 51));
        PuzzleTest.pick(emu, 1);
        PuzzleTest.waitMode(emu, 8);
        emu.key(Emulator.SOFT_RIGHT);
        PuzzleTest.waitMode(emu, 9);
        PuzzleTest.pick(emu, 4); // "Main menu"
        MenuSteps.waitStage(emu, 1);
    }

    @Test
    public void dResetProgressIsSavedAndLocksTheBonus() throws Exception {
        type("#026");
        // Both variables are checked at once as a sum of zero, live and saved.
        assertEquals(0, MenuSteps.var(emu, 70) + MenuSteps.var(emu, 71));
        assertEquals(0, MenuSteps.saved(emu, 70) + MenuSteps.saved(emu, 71));
        open(4, 14);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(5, emu.getInt("ResourceStore", "screenMode"));
    }
}
