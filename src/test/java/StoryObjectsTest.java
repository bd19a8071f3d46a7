import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Door to map 1 and back, lever opening the gate, pickup, using it on its slot, checkpoint save. */
public class StoryObjectsTest {

    @Test
    public void doorLeverPickupSlotCheckpoint() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.place(20, 14);
        g.emu.key(Emulator.UP);
        g.emu.waitFor("map 1", 3000, () -> g.i("currentMap") == 1);
        assertEquals(4, g.col());
        g.emu.paint();
        g.emu.key(Emulator.UP);
        g.emu.waitFor("map 0", 3000, () -> g.i("currentMap") == 0);
        assertEquals(22, g.col());
        // The gate (cols 15-16) is solid until the lever at col 13 sets flag 5.
        assertEquals(7, g.tile(15, 12));
        g.place(13, 14);
        g.emu.key(Emulator.FIRE);
        g.emu.waitFor("gate open", 3000, () -> g.tile(15, 12) == 0);
        assertTrue(g.flag(5));
        // DOWN at the pickup (col 8) gives item 3 and hides it.
        g.place(8, 14);
        g.emu.key(Emulator.DOWN);
        g.emu.waitFor("picked up", 3000, () -> g.ints("itemCounts")[3] == 1);
        assertTrue(g.flag(192));
        assertFalse(g.flag(60));
        g.waitAction("standing", 0);
        // The inventory hands item 3 back with displayMode 2 while standing on its slot (col 11).
        g.place(11, 14);
        Emulator.sleep(100);
        g.emu.set("ResourceStore", "chosenItem", 3);
        g.emu.set("ResourceStore", "actionPending", true);
        g.emu.set("ResourceStore", "displayMode", 2);
        g.emu.waitFor("item used", 3000, () -> g.flag(60));
        assertEquals(0, g.ints("itemCounts")[3]);
        // The checkpoint tile (col 18) saves entry slot 23.
        g.place(18, 14);
        g.emu.waitFor("checkpoint", 3000, () -> g.i("currentSpawn") == 23);
        byte[] cp = (byte[]) g.emu.call("ResourceStore", "readRecord", "ddltomb8cp");
        assertEquals(23, cp[2]);
        g.emu.paint();
    }
}
