import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game in the main menu loads level 0 with the player at spawn slot 0, full health and the default weapon; the HUD draws. */
public class StoryNewGameTest {

    @Test
    public void newGameStartsAtSpawnSlotZero() throws Exception {
        Play g = Play.mainMenu();
        MenuSteps.press(g.emu, Emulator.FIRE, 1);
        g.waitPlay();
        assertEquals(0, g.i("mode"));
        assertEquals(0, g.i("level"));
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
        // The level start gave the default weapon (item 7), so the inventory lists it and draws.
        g.menu(1);
        g.waitMenu(7);
        assertEquals(1, g.flags()[120]);
        assertEquals(8, g.flags()[121]);
        g.emu.paint();
        g.keys(Emulator.FIRE);
        g.waitPlay();
        assertEquals(7, g.i("equippedItem"));
    }
}
