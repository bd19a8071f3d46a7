import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The right soft key pauses play; Resume goes on where it was; Main menu leaves the level. */
public class PauseMenuTest {

    @Test
    public void pauseResumeAndQuit() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(1);
        assertEquals("Menu", g.text(5, 1));
        g.emu.paint();
        int x = g.ints("playerState")[0];
        int time = g.ints("playerState")[19];
        g.keys(Emulator.RIGHT);
        Emulator.sleep(300);
        assertEquals("play is frozen while paused", time, g.ints("playerState")[19]);
        assertEquals(x, g.ints("playerState")[0]);
        g.keys(Emulator.FIRE);
        g.waitPlay();
        assertEquals(x, g.ints("playerState")[0]);
        Emulator.sleep(300);
        assertTrue("the clock runs again", g.ints("playerState")[19] > time);
        // The right soft key also resumes.
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(1);
        g.keys(Emulator.SOFT_RIGHT);
        g.waitPlay();
        // A phone interruption pauses in state 0; Continue goes back to play.
        g.emu.call("ResourceStore", "hideNotify");
        g.emu.call("ResourceStore", "showNotify");
        g.emu.waitFor("interrupted pause", 5000, () -> g.i("screenMode") == 9 && g.gs("stateId") == 0);
        assertEquals("Paused", g.text(5, 0));
        g.emu.paint();
        g.keys(Emulator.FIRE);
        g.waitPlay();
        g.menu(4);
        g.emu.waitFor("main menu load", 5000, () -> g.i("menuStage") == 1);
        assertEquals(4, g.i("screenMode"));
    }
}
