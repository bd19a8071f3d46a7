/*
 * Checks the free climb. UP at column 38 starts action 38, a timed sequence of digit keys, and
 * climbKey gives the digit currently expected. A wrong digit sets a 1000 time penalty. Correct
 * digits then lift the player until the player hangs under the bar as action 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** UP on tile 200 starts the timed digit sequence up a generated hold path; a wrong digit costs time. */
public class StoryFreeClimbTest {

    @Test
    public void digitSequenceClimbsToTheBar() throws Exception {
        Play g = Play.start(0, 0, 0);
        // Map points use col*256+128, so this entry is column 39's centre.
        assertEquals((39 << 8) + 128, g.ints("mapPoints")[54]);
        assertTrue(g.i("pathCount") == 1 && g.ints("pathRecords")[3] > 2);
        g.place(38, 14);
        g.emu.key(Emulator.UP);
        g.waitAction("sequence", 38);
        int key = g.climbKey();
        assertTrue(key != 0);
        // Presses a digit that is surely wrong: '9' when '1' is expected, '1' otherwise.
        g.emu.key(key == '1' ? '9' : '1');
        assertEquals("penalty", 1000, g.ints("leapState")[7]);
        g.emu.paint();
        int y = g.ps()[1];
        // Presses up to 12 correct digits, 400 ms apart, while the sequence lasts.
        for (int n = 0; n < 12 && g.action() == 38; n++) {
            g.emu.key(g.climbKey());
            Emulator.sleep(400);
        }
        assertEquals("hangs under the bar", 5, g.action());
        // 1024 is four tiles of 256, so the player rose more than four tiles.
        assertTrue(g.ps()[1] < y - 1024);
    }
}
