import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Info-Text-xx / Info-URL-xx from the JAD: the main menu gains the Info row (state 1, handler 36);
 * a text opens state 16, a link opens state 17 whose Open asks the phone for the page (action 3).
 */
public class InfoTest {

    @Test
    public void infoTextAndLink() throws Exception {
        Emulator emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);
        assertEquals(0, MenuSteps.state(emu));
        MenuSteps.press(emu, Emulator.UP, 1);
        MenuSteps.keyOnCanvas(emu, Emulator.FIRE);
        final Emulator old = emu;
        MenuSteps.until("the MIDlet to end", () -> old.type("Tomb8_2D").getField("game").get(null) == null);

        emu = emu.reopen(MenuSteps.jad("info.jad", "Info-Text-en: More levels soon", "Info-URL-de: http://example.com/x"));
        final Vector<String> requests = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.add(text));
        MenuSteps.waitStage(emu, 2);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        MenuSteps.waitStage(emu, 1);
        assertEquals(1, MenuSteps.state(emu));
        MenuSteps.open(emu, 8, 16);
        assertEquals("More levels soon", MenuSteps.text(emu, 255, 0));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(1, MenuSteps.state(emu));

        // German has a link: the Info row offers to open it.
        MenuSteps.open(emu, 5, 3);
        MenuSteps.press(emu, Emulator.DOWN, 2);
        MenuSteps.press(emu, Emulator.LEFT, 2);
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(3, MenuSteps.var(emu, 0));
        assertEquals(1, MenuSteps.state(emu));
        MenuSteps.open(emu, 8, 17);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        MenuSteps.until("the link request", () -> requests.toString().contains("http://example.com/x"));
        // The emulator declines (returns false), so the game stays, back at the menu.
        assertEquals(1, MenuSteps.state(emu));
        assertTrue(emu.threadAlive());
    }
}
