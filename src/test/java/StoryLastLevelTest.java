/*
 * Finishes level 7 with UP at column 38, then presses FIRE through the level-complete screens
 * until the main menu loads. It then checks that variable 70 is 8 and that the checkpoint record
 * is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Completing level 7, the last, unlocks all levels, deletes the checkpoint and returns to the main menu. */
public class StoryLastLevelTest {

    @Test
    public void lastLevelReturnsToMainMenu() throws Exception {
        Play g = Play.start(0, 7, 0);
        g.place(38, 14);
        g.emu.key(Emulator.UP);
        g.emu.waitFor("level complete", 5000, () -> g.i("displayMode") == 1);
        g.emu.paint();
        // Presses FIRE at most six times while still in screen mode 8, painting after each press.
        for (int n = 0; n < 6 && g.i("screenMode") == 8; n++) {
            g.emu.key(Emulator.FIRE);
            g.emu.paint();
        }
        g.emu.waitFor("main menu load", 5000, () -> g.emu.getInt("ResourceStore", "menuStage") == 1);
        assertEquals(8, g.vars()[70]);
        assertNull(g.emu.call("ResourceStore", "readRecord", "ddltomb8cp"));
    }
}
