import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * First start asks for the language and keeps it in "ddltomb8"; the logos show, the main menu
 * loads with its music; exit ends the MIDlet; the next start skips the language question.
 */
public class FirstRunTest {

    @Test
    public void firstRunLogosMenuExitAndRestart() throws Exception {
        Emulator emu = Emulator.start();
        MenuSteps.waitStage(emu, 2);
        // No "ddltomb8" record yet: the language state opens.
        assertNull(emu.call("ResourceStore", "readRecord", "ddltomb8"));
        assertEquals(-1, MenuSteps.var(emu, 0));
        assertEquals(0, MenuSteps.state(emu));
        MenuSteps.press(emu, Emulator.DOWN, 2);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        // Italiano: kept, saved, and the texts reloaded in that language.
        assertEquals(1, MenuSteps.state(emu));
        assertEquals(2, MenuSteps.var(emu, 0));
        assertEquals(2, MenuSteps.saved(emu, 0));
        assertEquals("Gioca", MenuSteps.text(emu, 5, 0));

        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(1, emu.getInt("ResourceStore", "screenMode"));
        final Emulator e = emu;
        for (int logo = 0; logo < 3; logo++) {
            final int step = logo;
            e.waitFor("logo " + step, 8000, () -> e.getInt("ResourceStore", "splashStep") == step && e.get("ResourceStore", "splashImage") != null);
            e.paint();
        }
        MenuSteps.waitStage(emu, 1);
        assertEquals(0, MenuSteps.state(emu));
        assertEquals("Nuova partita", MenuSteps.text(emu, 5, 0));
        // The music slot is the placeholder MIDI file.
        assertEquals("/music.mid", ((String[]) emu.get("ResourceStore", "soundPaths"))[6]);
        java.util.jar.JarFile jar = new java.util.jar.JarFile("target/tomb8.jar");
        InputStream music = jar.getInputStream(jar.getEntry("music.mid"));
        byte[] head = new byte[4];
        assertEquals(4, music.read(head));
        assertEquals("MThd", new String(head, "ISO-8859-1"));
        jar.close();

        // Exit is the last row: up from the first row wraps to it.
        MenuSteps.press(emu, Emulator.UP, 1);
        MenuSteps.keyOnCanvas(emu, Emulator.FIRE);
        final Class<?> midletClass = emu.type("Tomb8_2D");
        MenuSteps.until("the MIDlet to end", () -> midletClass.getField("game").get(null) == null
                && MIDletBridge.getCurrentMIDlet() != e.midlet);
        Thread thread = (Thread) emu.get("ResourceStore", "gameThread");
        assertNull(thread);

        // Next start: the language is known, stage 2 opens past the question.
        emu = emu.reopen(MenuSteps.jad("again.jad"));
        MenuSteps.waitStage(emu, 2);
        assertEquals(1, MenuSteps.state(emu));
        assertEquals(2, MenuSteps.var(emu, 0));
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(1, emu.getInt("ResourceStore", "screenMode"));
        assertTrue(emu.threadAlive());
        assertNotNull(emu.get("ResourceStore", "game"));
        assertFalse(emu.midlet == e.midlet);
    }
}
