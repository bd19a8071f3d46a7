import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quit to the main menu, Continue: play resumes at the checkpoint with its items, flags and health. */
public class StoryContinueTest {

    @Test
    public void continueResumesAtCheckpoint() throws Exception {
        Play g = Play.mainMenu();
        MenuSteps.press(g.emu, Emulator.FIRE, 1);
        g.waitPlay();
        g.place(8, 14);
        g.emu.key(Emulator.DOWN);
        g.emu.waitFor("picked up", 3000, () -> g.ints("itemCounts")[3] == 1);
        g.ps()[17] = 700;
        g.place(18, 14);
        g.emu.waitFor("checkpoint", 3000, () -> g.i("currentSpawn") == 23);
        g.ps()[17] = 400;
        // Pause menu, last row: back to the main menu; there Continue (state 9) and its row.
        g.menu(4);
        MenuSteps.waitStage(g.emu, 1);
        MenuSteps.open(g.emu, 1, 9);
        MenuSteps.press(g.emu, Emulator.FIRE, 1);
        g.waitPlay();
        assertEquals(0, g.i("mode"));
        assertEquals((18 << 8) + 128, g.ps()[0]);
        assertEquals(700, g.ps()[17]);
        assertEquals(1, g.ints("itemCounts")[3]);
        assertEquals(1, g.ints("itemCounts")[7]);
        assertTrue("the pickup stays taken", g.flag(192));
        g.emu.paint();
        // Continuing a level from its start runs the script from the level's fixed resume offset;
        // the weapon already held is not given again.
        g.begin(0, 3, 0);
        g.begin(0, 3, 1);
        assertEquals(0, g.ints("scriptRegisters")[0]);
        assertEquals((3 << 8) + 128, g.ps()[0]);
        assertEquals(1, g.ints("itemCounts")[7]);
        assertTrue(g.emu.threadAlive());
    }
}
