import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 5: the level script's puzzle opcode (0x0E) inside a story level. No level file carries the
 * opcode, so the test puts "0x0E 3" at the end of level 0's running script, as a handler would run it.
 */
public class PuzzleStoryTest {

    @Test
    public void scriptPuzzleRunsAtTableDifficultyAndReturnsToTheLevel() throws Exception {
        final Emulator emu = Emulator.start();
        PuzzleTest.emu = emu;
        emu.waitFor("menu stage 2", 20000, () -> emu.getInt("GameScreen", "stageId") == 2);
        // New game at level 0, as the main menu's start action does.
        emu.set("ResourceStore", "currentLevel", -1);
        emu.set("ResourceStore", "boardSize", -1);
        emu.set("ResourceStore", "mode", 0);
        emu.set("ResourceStore", "level", 0);
        emu.set("ResourceStore", "frame", 0);
        emu.call("ResourceStore", "setMode", 6);
        PuzzleTest.waitMode(emu, 8);
        emu.waitFor("level start script", 5000, () -> ((int[]) emu.get("ResourceStore", "activeIndices"))[0] == 0);
        int[] player = ((int[]) emu.get("ResourceStore", "playerState")).clone();
        int map = emu.getInt("ResourceStore", "currentMap");

        byte[] script = (byte[]) emu.get("ResourceStore", "cameraY");
        byte[] patched = java.util.Arrays.copyOf(script, script.length + 4);
        patched[script.length] = 0x0E;
        patched[script.length + 1] = 3; // table pair 3: variant 2 at difficulty 2
        patched[script.length + 2] = (byte) 0xFF;
        emu.set("ResourceStore", "cameraY", patched);
        int[] regs = (int[]) emu.get("ResourceStore", "activeIndices");
        regs[1] = script.length;
        regs[0] = 200;

        PuzzleTest.waitMode(emu, 10); // the intro text (stage 4 state 6)
        assertEquals(1, emu.getInt("ResourceStore", "mode"));
        assertEquals(0, emu.getInt("ResourceStore", "boardSize"));
        assertEquals(6, emu.getInt("GameScreen", "stateId"));
        assertEquals(2, emu.getInt("ResourceStore", "blinkPhase"));
        emu.paint();
        emu.key(Emulator.FIRE); // show the whole text
        emu.key(Emulator.FIRE); // slide it out
        PuzzleTest.waitMode(emu, 8);
        PuzzleTest.solve(emu);
        assertEquals(2, PuzzleTest.phase(emu));
        emu.key(Emulator.FIRE);

        emu.waitFor("back in the level", 20000, () -> emu.getInt("ResourceStore", "cameraIndex2") == 8 && emu.getInt("ResourceStore", "mode") == 0);
        Emulator.sleep(200);
        assertEquals(0, emu.getInt("ResourceStore", "level"));
        assertEquals(map, emu.getInt("ResourceStore", "currentMap"));
        assertEquals(player[2], ((int[]) emu.get("ResourceStore", "playerState"))[2]);
        assertEquals(script.length + 2, ((int[]) emu.get("ResourceStore", "activeIndices"))[1]);
        // The solved puzzle unlocked its bonus variant (bit 1) and says so in stage 3 state 6.
        assertEquals(2, ((int[]) emu.get("GameScreen", "variables"))[71] & 2);
        assertEquals(3, emu.getInt("GameScreen", "stageId"));
        assertEquals(6, emu.getInt("GameScreen", "stateId"));
        emu.paint();
    }
}
