import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Continue without a "ddltomb8cp" checkpoint starts a new story game at level 0. */
public class ContinueTest {

    @Test
    public void continueWithoutCheckpointStartsNewGame() throws Exception {
        Emulator emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);
        assertNull(emu.call("ResourceStore", "readRecord", "ddltomb8cp"));
        MenuSteps.press(emu, Emulator.DOWN, 1);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        // State 9 found no checkpoint: the game loads (setMode(6), stage 3) in story mode.
        assertEquals(0, emu.getInt("ResourceStore", "mode"));
        assertEquals(0, emu.getInt("ResourceStore", "level"));
        assertEquals(3, emu.getInt("ResourceStore", "menuStage"));
    }
}
