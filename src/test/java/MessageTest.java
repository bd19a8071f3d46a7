/*
 * Drives the story message through Play: holding RIGHT walks onto the tile and opens menu state 8
 * with text 15. The test then checks that slideOffset climbs to 0, that revealLimit stays below
 * totalChars, and that two FIRE presses first reveal the text and then close it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking onto the story tile slides a message in, reveals it, slides it out; play goes on. */
public class MessageTest {

    @Test
    public void storyMessageSlidesInRevealsAndLeaves() throws Exception {
        Play g = Play.start(0, 0, 0);
        // The key is held until the menu appears and is released only after that.
        g.emu.call("ResourceStore", "keyPressed", Emulator.RIGHT);
        g.waitMenu(8);
        g.emu.call("ResourceStore", "keyReleased", Emulator.RIGHT);
        assertEquals(15, g.vars()[100]);
        assertTrue("slides in", g.gs("slideOffset") < 0);
        g.emu.paint();
        g.emu.waitFor("slide in", 2000, () -> g.gs("slideOffset") == 0);
        g.emu.paint();
        int shown = g.gs("revealLimit");
        assertTrue("reveals gradually", shown < g.gs("totalChars"));
        g.keys(Emulator.FIRE);
        assertEquals("first press reveals all", 65535, g.gs("revealLimit"));
        // The clock is read before closing, so a later, larger value shows that play resumed.
        int time = g.ints("playerState")[19];
        g.keys(Emulator.FIRE);
        g.waitPlay();
        assertEquals("one entry in the journal", 1, g.gs("entryCount"));
        Emulator.sleep(300);
        assertTrue("play goes on", g.ints("playerState")[19] > time);
    }
}
