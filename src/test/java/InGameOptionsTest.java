import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Sound and vibration switch in the in-game options and are saved on leaving. */
public class InGameOptionsTest {

    @Test
    public void toggleAndSaveOnLeaving() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.vars()[1] = 1;
        g.vars()[2] = 1;
        g.menu(3);
        g.waitMenu(2);
        assertEquals("On", g.text(6, g.flags()[0]));
        g.emu.paint();
        g.keys(Emulator.LEFT);
        assertEquals(0, g.vars()[1]);
        g.keys(Emulator.DOWN, Emulator.RIGHT);
        assertEquals(0, g.vars()[2]);
        assertEquals(0, g.i("vibration"));
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(1);
        byte[] saved = (byte[]) g.emu.call("ResourceStore", "readRecord", "ddltomb8");
        assertNotNull(saved);
        // Big-endian variables from byte 2: sound is variables[1], vibration variables[2].
        assertEquals(0, saved[2 + 4 * 1 + 3]);
        assertEquals(0, saved[2 + 4 * 2 + 3]);
        assertEquals(0, saved[2 + 3]);
        g.keys(Emulator.FIRE);
        g.waitPlay();
    }
}
