import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** At the exit the level-complete state shows the time; in mode 4 a new best time is recorded (state 4) and saved; then the main menu. */
public class LevelCompleteTest {

    @Test
    public void timeTrialRecordsBestTime() throws Exception {
        Play g = Play.start(4, 0, 0);
        g.ints("itemCounts")[6] = 10;          // all ten tokens, so the exit accepts the run
        g.ints("playerState")[19] = 125000;
        int[] ps = g.ints("playerState");
        ps[0] = (60 << 8) + 128;
        ps[1] = 14 << 8;
        Emulator.sleep(200);
        g.keys(Emulator.UP);
        g.emu.waitFor("level complete", 5000, () -> g.gs("stateId") == 4 && g.i("displayMode") == 1);
        int best = g.vars()[80];
        assertTrue("new best recorded", best >= 125000 && best < 130000);
        int[] f = g.flags();
        assertEquals(2, f[51]);
        assertEquals(0, f[53]);
        assertEquals(best / 1000 % 10, f[54]);
        assertEquals("Time 2:0" + f[54], g.text(8, 0));
        g.emu.paint();
        g.keys(Emulator.FIRE);
        // Mode 4 plays one level: the main menu loads, and stage 3's unload saved the record.
        g.emu.waitFor("main menu load", 5000, () -> g.i("menuStage") == 1);
        byte[] saved = (byte[]) g.emu.call("ResourceStore", "readRecord", "ddltomb8");
        int at = 2 + 4 * 80;
        assertEquals(best, (saved[at] & 255) << 24 | (saved[at + 1] & 255) << 16 | (saved[at + 2] & 255) << 8 | saved[at + 3] & 255);
    }
}
