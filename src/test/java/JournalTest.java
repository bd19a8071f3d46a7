/*
 * Drives the pause menu's journal through Play: row 2 reaches state 10, FIRE opens the list (state
 * 11), FIRE on a row opens its note (state 12), and the right soft key steps back one state at a
 * time. The test first runs it with nothing collected and then after a story message has been
 * collected. The array of rows is read once and checked again later, so the test relies on the
 * game writing into that same array.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An empty journal lists nothing and opens only record 0's note; a collected message lists and pages next/previous. */
public class JournalTest {

    @Test
    public void emptyThenCollectedEntryPages() throws Exception {
        Play g = Play.start(0, 0, 0);
        g.menu(2);
        g.waitMenu(10);
        g.keys(Emulator.FIRE);
        g.waitMenu(11);
        // Element 0 of the first message buffer holds the number of listed rows: 0 now, 1 after
        // the message is collected.
        byte[] rows = ((byte[][]) g.emu.get("GameScreen", "messageBuffers"))[0];
        assertEquals("no rows", 0, rows[0]);
        // The game acts on keys only after a render, so each screen is painted before it is
        // pressed.
        g.emu.paint();
        g.keys(Emulator.DOWN);
        // With no rows, DOWN has nowhere to move the cursor.
        assertEquals("the cursor stays", 0, g.gs("cursorIndex"));
        // Unused slots hold id 0: fire opens conversation record 0, the "None" note.
        g.keys(Emulator.FIRE);
        g.waitMenu(12);
        // Variables 100 and 101 hold the open note's text id and the page shown.
        assertEquals("None", g.text(g.vars()[100], g.vars()[101]));
        g.emu.paint();
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(11);
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(10);
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(1);
        g.keys(Emulator.FIRE);
        // FIRE on pause row 0 resumes play.
        g.waitPlay();
        // Collect the story message (record 1), then give it a second page (text 15, entries 0 and 1).
        g.emu.call("ResourceStore", "keyPressed", Emulator.RIGHT);
        g.waitMenu(8);
        g.emu.call("ResourceStore", "keyReleased", Emulator.RIGHT);
        // The message must finish sliding in; then the first FIRE reveals it all and the second
        // closes it.
        g.emu.waitFor("slide in", 2000, () -> g.gs("slideOffset") == 0);
        g.keys(Emulator.FIRE, Emulator.FIRE);
        g.waitPlay();
        // The entry data is swapped after collecting so that the journal's note now has two pages.
        g.emu.set("ResourceStore", "entryData", new byte[] {0, 0, 44, 0, 8, 0, 0, 0, 15, 0, 8, 0, 8, 0, 0, 0});
        g.menu(2);
        g.waitMenu(10);
        g.keys(Emulator.FIRE);
        g.waitMenu(11);
        assertEquals(1, rows[0]);
        g.emu.paint();
        g.keys(Emulator.FIRE);
        g.waitMenu(12);
        // Variable 113 is the note's page count.
        assertEquals(2, g.vars()[113]);
        assertEquals(0, g.vars()[101]);
        // Soft label 0 reads "Next" while a later page exists and "OK" on the last page.
        assertEquals("Next", g.text(((byte[]) g.emu.get("GameScreen", "labelTextIds"))[0], 0));
        g.emu.paint();
        g.keys(Emulator.FIRE);
        g.waitMenu(12);
        assertEquals("next page", 1, g.vars()[101]);
        assertEquals("OK", g.text(((byte[]) g.emu.get("GameScreen", "labelTextIds"))[0], 0));
        // On page 1 the right soft key goes back a page; on page 0 it leaves the note.
        g.keys(Emulator.SOFT_RIGHT);
        assertEquals("previous page", 0, g.vars()[101]);
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(11);
        g.keys(Emulator.SOFT_RIGHT);
        g.waitMenu(10);
    }
}
