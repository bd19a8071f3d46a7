import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the emulator, passes its setup and loads menu stage 2. */
public class StartTest {

    @Test
    public void setupReachesMenuStageTwo() throws Exception {
        final Emulator emu = Emulator.start();
        emu.waitFor("setup to finish", 20000, () -> emu.getInt("ResourceStore", "appState") == 2);
        emu.waitFor("menu stage 2 to load", 20000, () -> emu.getInt("GameScreen", "stageId") == 2
                && emu.getInt("ResourceStore", "screenMode") == 3);
        // A first start opens stage 2 in its language state.
        assertEquals(0, emu.getInt("GameScreen", "stateId"));
        assertEquals("1.0.0", emu.midlet.getAppProperty("MIDlet-Version"));
        assertNotNull(emu.get("ResourceStore", "sinTable"));
        assertEquals(65536, ((int[]) emu.get("ResourceStore", "sinTable"))[64]);
        assertEquals(-65536, ((int[]) emu.get("ResourceStore", "sinTable"))[192]);
        // Six bytes per level for levels 0 to 7.
        assertEquals(48, ((byte[]) emu.get("ResourceStore", "levelInfo")).length);
        emu.paint();
        assertTrue(emu.threadAlive());
    }
}
