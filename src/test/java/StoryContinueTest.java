import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: quit to the main menu, continue: play resumes at the checkpoint with its items, flags and health. */
public class StoryContinueTest {

    @Test
    public void continueResumesAtCheckpoint() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.place(8, 14);
        g.emu.key(Emulator.DOWN);
        g.emu.waitFor("picked up", 3000, () -> g.ints("colors")[3] == 1);
        g.ps()[17] = 700;
        g.place(18, 14);
        g.emu.waitFor("checkpoint", 3000, () -> g.i("cameraIndex") == 23);
        // Pause menu, last row: back to the main menu.
        g.emu.key(Emulator.SOFT_RIGHT);
        g.emu.waitFor("pause menu", 3000, () -> g.i("displayMode") == 1);
        g.emu.call("ResourceStore", "setMode", 4);
        g.emu.waitFor("main menu load", 3000, () -> g.i("cameraIndex2") == 4);
        // Main menu state 9 reads the record; action 2 continues from it.
        g.emu.call("ResourceStore", "storeSaveData", g.emu.call("ResourceStore", "readRecord", "ddltomb8cp"));
        g.emu.set("ResourceStore", "level", (int) ((byte[]) g.emu.get("ResourceStore", "saveBuffer"))[0]);
        g.begin(0, 0, 1);
        assertEquals((18 << 8) + 128, g.ps()[0]);
        assertEquals(700, g.ps()[17]);
        assertEquals(1, g.ints("colors")[3]);
        assertTrue("the pickup stays taken", g.flag(192));
        g.emu.paint();
        // Continuing a level from its start runs the script from the level's fixed resume offset.
        g.begin(0, 3, 0);
        g.begin(0, 3, 1);
        assertEquals(0, g.ints("activeIndices")[0]);
        assertEquals((3 << 8) + 128, g.ps()[0]);
        assertTrue(g.emu.threadAlive());
    }
}
