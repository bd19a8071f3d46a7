import static org.junit.Assert.*;

import org.junit.Test;

/**
 * In level 0 the player walks left from the start onto the contact tile at column 1; its
 * flag (16) runs the script handler "0x0E 1", a puzzle at table pair 1 (variant 1, difficulty 0).
 */
public class PuzzleStoryTest {

    @Test
    public void scriptPuzzleRunsAtTableDifficultyAndReturnsToTheLevel() throws Exception {
        Play g = Play.start(0, 0, 0);
        final Emulator emu = g.emu;
        g.emu.call("ResourceStore", "keyPressed", Emulator.LEFT);
        emu.waitFor("puzzle opcode", 5000, () -> emu.getInt("ResourceStore", "mode") == 1);
        g.emu.call("ResourceStore", "keyReleased", Emulator.LEFT);

        PuzzleTest.waitMode(emu, 10); // the intro text (stage 4 state 6)
        assertEquals(0, emu.getInt("ResourceStore", "returnMode"));
        assertEquals(4, emu.getInt("GameScreen", "stageId"));
        assertEquals(6, emu.getInt("GameScreen", "stateId"));
        assertEquals(0, emu.getInt("ResourceStore", "puzzleDifficulty"));
        emu.paint();
        emu.key(Emulator.FIRE); // show the whole text
        emu.key(Emulator.FIRE); // slide it out
        PuzzleTest.waitMode(emu, 8);
        PuzzleTest.solve(emu);
        assertEquals(2, PuzzleTest.phase(emu));
        emu.key(Emulator.FIRE);

        emu.waitFor("back in the level", 20000, () -> emu.getInt("ResourceStore", "screenMode") == 8 && emu.getInt("ResourceStore", "mode") == 0);
        Emulator.sleep(200);
        assertEquals(0, g.i("level"));
        assertEquals(0, g.i("currentMap"));
        assertEquals("on the tile", 1, g.col());
        assertTrue(g.flag(16));
        assertEquals("handler resumes after the opcode", 12, g.ints("scriptRegisters")[1]);
        // The solved puzzle unlocked its bonus variant (bit 1) and says so in stage 3 state 6.
        assertEquals(2, g.vars()[71] & 2);
        assertEquals(3, g.gs("stageId"));
        assertEquals(6, g.gs("stateId"));
        emu.paint();
        g.dismiss();
        g.waitPlay();
        emu.waitFor("handler ended", 2000, () -> g.ints("scriptRegisters")[0] == 0);
    }
}
