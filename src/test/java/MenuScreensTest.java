import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** About shows the MIDlet-Version, Help scrolls its wrapped text, the bonus list opens once unlocked. */
public class MenuScreensTest {

    @Test
    public void aboutHelpAndBonus() throws Exception {
        Emulator emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);

        MenuSteps.open(emu, 7, 6);
        assertEquals("Version 1.0.0", MenuSteps.text(emu, 14, 0));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(0, MenuSteps.state(emu));

        MenuSteps.open(emu, 6, 5);
        int lines = emu.getInt("GameScreen", "lineCount");
        assertTrue(lines > emu.getInt("GameScreen", "visibleLines"));
        MenuSteps.press(emu, Emulator.DOWN, 2);
        assertEquals(2, emu.getInt("GameScreen", "scrollPos"));
        MenuSteps.press(emu, Emulator.UP, 1);
        assertEquals(1, emu.getInt("GameScreen", "scrollPos"));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(0, MenuSteps.state(emu));

        // Locked: the row shows "Locked" and select does nothing.
        MenuSteps.open(emu, 4, 14);
        assertEquals(0, MenuSteps.flag(emu, 1));
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(14, MenuSteps.state(emu));
        assertEquals(5, emu.getInt("ResourceStore", "cameraIndex2"));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        // Unlocked as a finished story unlocks it; then the row starts the puzzle (mode 1).
        emu.call("GameScreen", "unlockBit", 1);
        MenuSteps.open(emu, 4, 14);
        assertEquals(1, MenuSteps.flag(emu, 1));
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(1, emu.getInt("ResourceStore", "mode"));
        assertEquals(1, emu.getInt("ResourceStore", "boardPhase"));
        assertEquals(4, emu.getInt("ResourceStore", "checkpoint"));
    }
}
