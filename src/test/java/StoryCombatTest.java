import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemy hurts (shake), the player dies and restarts at the checkpoint; armed shots kill the enemy for good. */
public class StoryCombatTest {

    @Test
    public void hurtDieRestartKillStaysDead() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.place(18, 14);
        g.emu.waitFor("checkpoint", 3000, () -> g.i("currentSpawn") == 23);
        int[] e = g.ints("sprites");
        // Standing on the enemy (col 50): contact damage, a screen shake.
        g.place(50, 14);
        g.emu.waitFor("hit", 5000, () -> g.ps()[17] < 1000);
        assertTrue(g.i("shakeAmount") > 0);
        g.emu.paint();
        g.ps()[17] = 50;
        g.emu.waitFor("death", 5000, () -> {
            g.ps()[0] = e[0];
            return g.action() == 22;
        });
        g.emu.waitFor("restart", 5000, () -> g.ps()[17] == 1000);
        assertEquals((18 << 8) + 128, g.ps()[0]);
        // Arm (key 0) and fire twice: 100 damage each against 200 health.
        g.place(44, 14);
        g.emu.key('0');
        g.emu.waitFor("armed", 2000, () -> (g.ints("weaponState")[1] & 1) != 0);
        for (int n = 0; n < 4 && e[13] != 4; n++) {
            g.emu.key(Emulator.FIRE);
            Emulator.sleep(300);
        }
        assertEquals("dead", 4, e[13]);
        assertTrue(g.flag(224));
        // Die on the spikes (cols 55-56): the restart decodes the map again, the enemy stays dead.
        g.emu.key('0');
        g.emu.waitFor("disarmed", 2000, () -> g.ints("weaponState")[1] == 0);
        g.place(55, 14);
        g.emu.key(Emulator.UP);
        g.emu.waitFor("spikes", 3000, () -> g.action() == 23 || g.action() == 24);
        g.emu.waitFor("restart", 5000, () -> g.ps()[17] == 1000 && g.col() == 18);
        assertEquals(4, g.ints("sprites")[13]);
        g.emu.paint();
    }
}
