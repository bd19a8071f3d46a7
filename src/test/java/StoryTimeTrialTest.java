import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A time trial from the main menu's level list shows time and the item-6 count; the exit refuses until ten item-6 pickups are taken. */
public class StoryTimeTrialTest {

    @Test
    public void exitNeedsTenPickups() throws Exception {
        Play g = Play.mainMenu();
        // Level 0 opens for time trials once the story has finished it.
        g.emu.call("GameScreen", "tryUnlock", 0);
        // Time trial (row 2): level list, level 0's detail, Start.
        MenuSteps.open(g.emu, 2, 12);
        MenuSteps.press(g.emu, Emulator.FIRE, 1);
        assertEquals(13, MenuSteps.state(g.emu));
        MenuSteps.press(g.emu, Emulator.FIRE, 1);
        g.waitPlay();
        assertEquals(4, g.i("mode"));
        assertEquals(0, g.i("level"));
        g.emu.paint();
        Emulator.sleep(300);
        assertTrue(g.ps()[19] > 0);
        g.place(60, 14);
        g.emu.key(Emulator.UP);
        g.emu.waitFor("refused", 3000, () -> g.i("displayMode") == 1 && g.emu.getInt("GameScreen", "stateId") == 8);
        assertEquals(14, g.vars()[100]);
        g.dismiss();
        g.emu.waitFor("play", 3000, () -> g.i("displayMode") == 0);
        assertEquals(0, g.i("currentMap"));
        // The ten pickups in map 1 (cols 8, 11, .. 35).
        g.place(20, 14);
        g.emu.key(Emulator.UP);
        g.emu.waitFor("map 1", 3000, () -> g.i("currentMap") == 1);
        for (int k = 0; k < 10; k++) {
            final int n = k + 1;
            g.waitAction("standing", 0);
            g.place(8 + 3 * k, 14);
            g.emu.key(Emulator.DOWN);
            g.emu.waitFor("pickup " + n, 3000, () -> g.ints("itemCounts")[6] == n);
        }
        g.emu.paint();
        g.waitAction("standing", 0);
        g.place(4, 14);
        g.emu.key(Emulator.UP);
        g.emu.waitFor("map 0", 3000, () -> g.i("currentMap") == 0);
        g.place(60, 14);
        g.emu.key(Emulator.UP);
        g.waitAction("level end", 29);
    }
}
