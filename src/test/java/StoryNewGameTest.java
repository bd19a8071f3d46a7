import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: a new story game loads level 0 and puts the player at spawn slot 0 with full health; the HUD draws. */
public class StoryNewGameTest {

    @Test
    public void newGameStartsAtSpawnSlotZero() throws Exception {
        Play g = Play.start(0, 0, 0);
        assertEquals(2, g.i("mapCount"));
        assertEquals(0, g.i("currentMap"));
        int[] ps = g.ps();
        assertEquals((3 << 8) + 128, ps[0]);
        assertEquals(14 << 8, ps[1]);
        assertEquals(0, ps[13]);
        assertEquals(1000, ps[17]);
        // The new game saved its start in the checkpoint record.
        byte[] cp = (byte[]) g.emu.call("ResourceStore", "readRecord", "ddltomb8cp");
        assertEquals(196, cp.length);
        assertEquals(1000, (cp[3] & 255) << 8 | cp[4] & 255);
        g.emu.paint();
        Emulator.sleep(200);
        assertTrue(ps[19] > 0);
        assertTrue(g.emu.threadAlive());
    }
}
