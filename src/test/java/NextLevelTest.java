import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** In the story mode, a first completion shows state 5 with the time, then the next level loads. */
public class NextLevelTest {

    @Test
    public void firstCompletionOpensNextLevel() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.ints("itemCounts")[6] = 4;
        int[] ps = g.ints("playerState");
        ps[0] = (60 << 8) + 128;
        ps[1] = 14 << 8;
        Emulator.sleep(200);
        g.keys(Emulator.UP);
        g.emu.waitFor("level complete", 5000, () -> g.gs("stateId") == 5 && g.i("displayMode") == 1);
        assertEquals("Next level open", g.text(8, 3));
        g.emu.paint();
        g.keys(Emulator.FIRE);
        g.emu.waitFor("level 1", 5000, () -> g.i("level") == 1);
        assertEquals(1, g.vars()[70]);
        g.waitPlay();
        // Level items (item 6) are dropped; the weapon is kept, not given twice.
        assertEquals(0, g.ints("itemCounts")[6]);
        assertEquals(1, g.ints("itemCounts")[7]);
    }
}
