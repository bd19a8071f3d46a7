import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * The main menu's options as a user works them, heard through the emulator's players (NullAudio)
 * and felt through its device (vibrate logged): sound off stops the music and nothing plays, on
 * restarts it; vibration on vibrates once. An interruption on the menu turns sound off and the
 * menu goes on.
 */
public class MenuSoundTest {

    @Test
    public void soundVibrationAndInterruptionOnTheMenu() throws Exception {
        System.setProperty("nullaudio", "1");
        final Emulator emu = Emulator.start();
        final Vector<Object> calls = Emulator.logVibrations();
        MenuSteps.toMainMenu(emu, 0);
        Method state = emu.type("javax.microedition.media.Player").getMethod("getState");
        assertEquals(400, state.invoke(((Object[]) emu.get("ResourceStore", "players"))[6]));
        MenuSteps.open(emu, 5, 3);
        // Sound (handler 31) off: the music stops and nothing plays.
        MenuSteps.press(emu, Emulator.RIGHT, 1);
        assertTrue((Integer) state.invoke(((Object[]) emu.get("ResourceStore", "players"))[6]) < 400);
        emu.call("ResourceStore", "playSound", 1);
        emu.call("ResourceStore", "playMusic");
        assertEquals(0, NullAudio.started.size());
        assertEquals(-1, emu.getInt("ResourceStore", "currentPlayer"));
        // On again: the music starts over.
        MenuSteps.press(emu, Emulator.RIGHT, 1);
        assertEquals(400, state.invoke(((Object[]) emu.get("ResourceStore", "players"))[6]));
        assertEquals(6, emu.getInt("ResourceStore", "currentPlayer"));
        // Vibration (handler 32): off is still, on vibrates 500 ms.
        MenuSteps.press(emu, Emulator.DOWN, 1);
        MenuSteps.press(emu, Emulator.LEFT, 1);
        assertEquals(0, emu.getInt("ResourceStore", "vibration"));
        MenuSteps.press(emu, Emulator.RIGHT, 1);
        assertEquals(1, emu.getInt("ResourceStore", "vibration"));
        assertEquals("[500]", calls.toString());

        // A call covers the options screen: the music stops and the sound setting is off.
        InterruptionTest.interrupt(emu);
        emu.waitFor("the menu again", 2000, () -> emu.getInt("ResourceStore", "appState") == 2);
        assertEquals(5, emu.getInt("ResourceStore", "screenMode"));
        assertEquals(3, MenuSteps.state(emu));
        assertEquals(0, MenuSteps.var(emu, 1) + MenuSteps.flag(emu, 0));
        assertEquals(-1, emu.getInt("ResourceStore", "currentPlayer"));
        emu.call("ResourceStore", "playSound", 1);
        assertEquals(0, NullAudio.started.size());
        // The menu goes on: sound back on restarts the music, leaving stores and returns to state 0.
        MenuSteps.render(emu);
        MenuSteps.press(emu, Emulator.UP, 1);
        MenuSteps.press(emu, Emulator.RIGHT, 1);
        assertEquals(1, MenuSteps.var(emu, 1));
        assertEquals(6, emu.getInt("ResourceStore", "currentPlayer"));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(0, MenuSteps.state(emu));
        assertEquals(1, MenuSteps.saved(emu, 1));
    }
}
