import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** startPlayer's queue: at most three wait, an effect equal to the one playing is dropped, music always waits. */
public class SoundQueueTest {

    @Test
    public void queueRules() throws Exception {
        System.setProperty("nullaudio", "1");
        final Emulator emu = Emulator.start();
        emu.waitFor("setup", 20000, () -> emu.getInt("ResourceStore", "appState") == 2);
        // Behind the music (STARTED), four effects: the fourth finds the queue full.
        emu.call("ResourceStore", "setMode", 5);
        for (int slot : new int[] {0, 2, 3, 4}) {
            emu.call("ResourceStore", "playSound", slot);
        }
        assertEquals(3, emu.getInt("ResourceStore", "pendingCount"));
        assertArrayEquals(new int[] {0, 2, 3}, java.util.Arrays.copyOf((int[]) emu.get("ResourceStore", "pendingQueue"), 3));
        emu.call("ResourceStore", "stopMusic");
        assertEquals(0, emu.getInt("ResourceStore", "pendingCount"));
        // MicroEmulator's WAV players never report STARTED, so slot 1 gets a player that does, as
        // a phone's would while the click plays.
        Class<?> player = emu.type("javax.microedition.media.Player");
        Object playing = Proxy.newProxyInstance(emu.loader, new Class<?>[] {player}, (p, m, a) -> m.getName().equals("getState") ? (Object) 400 : null);
        ((Object[]) emu.get("ResourceStore", "players"))[1] = playing;
        emu.set("ResourceStore", "currentPlayer", 1);
        emu.call("ResourceStore", "playSound", 1);
        assertEquals(0, emu.getInt("ResourceStore", "pendingCount"));
        emu.call("ResourceStore", "playSound", 4);
        emu.call("ResourceStore", "playMusic");
        assertEquals(2, emu.getInt("ResourceStore", "pendingCount"));
        assertArrayEquals(new int[] {4, 6}, java.util.Arrays.copyOf((int[]) emu.get("ResourceStore", "pendingQueue"), 2));
    }
}
