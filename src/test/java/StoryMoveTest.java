import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walk, jump, fall, grab and climb a ledge, climb onto and push a block. */
public class StoryMoveTest {

    @Test
    public void walkJumpFallHangClimbPush() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.emu.call("ResourceStore", "keyPressed", Emulator.RIGHT);
        g.waitAction("run", 1);
        g.emu.call("ResourceStore", "keyReleased", Emulator.RIGHT);
        g.waitAction("stop", 0);
        assertTrue("walked right", g.ps()[0] > (3 << 8) + 128);
        g.place(8, 14);
        g.emu.key(Emulator.FIRE);
        g.waitAction("jump", 3);
        g.emu.waitFor("landed", 3000, () -> g.action() == 0 && g.ps()[1] == 14 << 8);
        g.emu.paint();
        // Off the wall top (cols 30..33, row 9) to the floor: a fall.
        g.place(31, 9);
        g.hold(Emulator.LEFT, 400);
        g.emu.waitFor("fell to the floor", 3000, () -> g.ps()[1] == 14 << 8 && g.action() == 0);
        // A standing jump at the wall grabs its top and hangs; UP climbs on top.
        g.place(28, 14);
        g.ps()[12] = 1;
        g.emu.key(Emulator.FIRE);
        g.waitAction("hang", 6);
        g.emu.key(Emulator.UP);
        g.emu.waitFor("on the wall", 3000, () -> g.action() == 0 && g.ps()[1] == 9 << 8);
        // At the block's grab face (col 24, code 217): UP climbs onto it, FIRE grabs, RIGHT pushes.
        g.place(24, 14);
        assertEquals(217, g.tile(24, 14));
        g.emu.key(Emulator.UP);
        g.emu.waitFor("on the block", 3000, () -> g.action() == 0 && g.ps()[1] == 12 << 8);
        g.place(24, 14);
        g.emu.key(Emulator.FIRE);
        g.waitAction("grab", 32);
        int x = g.ints("platforms")[0];
        g.hold(Emulator.RIGHT, 500);
        assertEquals(x + 512, g.ints("platforms")[0]);
        g.emu.paint();
    }
}
