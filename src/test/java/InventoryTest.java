import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The carousel lists held items; health is capped at 1000; a weapon is equipped; a useless item says so. */
public class InventoryTest {

    @Test
    public void carouselUsesEquipsAndRefuses() throws Exception {
        Play g = Play.start(0, 0, 0);
        int[] held = g.ints("itemCounts");
        held[1] = 2;                       // small medikit
        held[8] = 1;                       // a second weapon
        held[3] = 1;                       // a key, of no use away from its slot
        g.ints("playerState")[17] = 900;
        g.menu(1);
        g.waitMenu(7);
        int[] f = g.flags();
        // Held items 1, 3, 7 (the default weapon) and 8, stored plus one; counts from flag 150.
        assertEquals(4, f[120]);
        assertEquals(2, f[121]);
        assertEquals(4, f[122]);
        assertEquals(8, f[123]);
        assertEquals(9, f[124]);
        assertEquals(2, f[151]);
        assertEquals("equipped item shown", g.i("equippedItem") + 1, f[117]);
        assertEquals("Item 1", g.text(44, f[119]));
        g.emu.paint();
        g.keys(Emulator.FIRE);
        g.waitPlay();
        assertEquals("raised by 300, capped", 1000, g.ints("playerState")[17]);
        assertEquals(1, g.ints("itemCounts")[1]);
        // At full health the medikit is kept and a message says so.
        g.menu(1);
        g.waitMenu(7);
        g.keys(Emulator.FIRE);
        g.waitMenu(9);
        assertEquals(1, g.ints("itemCounts")[1]);
        assertEquals(14, g.vars()[100]);
        assertEquals("Health is already full.", g.text(14, g.vars()[101]));
        g.keys(Emulator.FIRE, Emulator.FIRE);
        g.waitPlay();
        // Left once from item 1 wraps to item 8: chosen, it is equipped.
        g.menu(1);
        g.waitMenu(7);
        g.keys(Emulator.LEFT);
        Emulator.sleep(300);
        assertEquals(9, g.flags()[119]);
        g.keys(Emulator.FIRE);
        g.waitPlay();
        assertEquals(8, g.i("equippedItem"));
        // The key has no use here: state 9 shows text 14 entry 0, then play goes on.
        g.menu(1);
        g.waitMenu(7);
        g.keys(Emulator.RIGHT);
        Emulator.sleep(300);
        assertEquals(4, g.flags()[119]);
        g.keys(Emulator.FIRE);
        g.waitMenu(9);
        assertEquals("That has no use here.", g.text(14, g.vars()[101]));
        assertEquals(1, g.ints("itemCounts")[3]);
        g.emu.paint();
        g.keys(Emulator.FIRE, Emulator.FIRE);
        g.waitPlay();
    }
}
