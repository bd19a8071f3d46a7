/*
 * Works the options screen (main menu row 5, state 3): RIGHT turns sound off, LEFT turns vibration
 * off, and LEFT on the third row sets language 4. Leaving saves the settings; the MIDlet is then
 * ended and reopened from a new JAD to read them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Options: sound, vibration and language change, are saved in "ddltomb8" and hold after a restart. */
public class OptionsTest {

    @Test
    public void optionsChangeAndSurviveRestart() throws Exception {
        Emulator emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);
        MenuSteps.open(emu, 5, 3);
        assertEquals(1, MenuSteps.flag(emu, 0));
        MenuSteps.press(emu, Emulator.RIGHT, 1);
        // Handler 31: sound off.
        assertEquals(0, MenuSteps.var(emu, 1));
        assertFalse((Boolean) emu.get("ResourceStore", "soundsEnabled"));
        MenuSteps.press(emu, Emulator.DOWN, 1);
        MenuSteps.press(emu, Emulator.LEFT, 1);
        // Handler 32: vibration off.
        assertEquals(0, MenuSteps.var(emu, 2));
        assertEquals(0, emu.getInt("ResourceStore", "vibration"));
        MenuSteps.press(emu, Emulator.DOWN, 1);
        MenuSteps.press(emu, Emulator.LEFT, 1);
        // Flag 2 holds the language row the options screen shows.
        assertEquals(4, MenuSteps.flag(emu, 2));
        // Leaving stores the language, reloads the texts and saves.
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(0, MenuSteps.state(emu));
        assertEquals(4, MenuSteps.var(emu, 0));
        assertEquals("Nueva partida", MenuSteps.text(emu, 5, 0));
        // Saved variables 0, 1 and 2 are language, sound and vibration.
        assertEquals(4, MenuSteps.saved(emu, 0));
        assertEquals(0, MenuSteps.saved(emu, 1));
        assertEquals(0, MenuSteps.saved(emu, 2));

        // Exit, start again: the settings come back from the record.
        MenuSteps.press(emu, Emulator.UP, 1);
        // The press goes through the canvas itself because it may end the MIDlet.
        MenuSteps.keyOnCanvas(emu, Emulator.FIRE);
        final Emulator old = emu;
        // The static game field becomes null once the MIDlet has ended. until polls it without
        // relying on the game thread, which has stopped.
        MenuSteps.until("the MIDlet to end", () -> old.type("Tomb8_2D").getField("game").get(null) == null);
        emu = emu.reopen(MenuSteps.jad("again.jad"));
        MenuSteps.waitStage(emu, 2);
        assertEquals(4, MenuSteps.var(emu, 0));
        assertEquals(0, MenuSteps.var(emu, 1));
        assertEquals(0, MenuSteps.var(emu, 2));
        assertEquals("Jugar", MenuSteps.text(emu, 5, 0));
        // The ResourceStore sound and vibration fields are checked only after this press into the
        // main menu.
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertFalse((Boolean) emu.get("ResourceStore", "soundsEnabled"));
        assertEquals(0, emu.getInt("ResourceStore", "vibration"));
    }
}
