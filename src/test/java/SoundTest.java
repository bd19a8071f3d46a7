import static org.junit.Assert.assertEquals;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Test;

/**
 * Sound through the emulator's own players, on a silent stand-in device (NullAudio): the effects
 * open and play, the music player starts, a sound queued behind the music starts when the effect
 * played after the music ends (the real PlaybackListener on END_OF_MEDIA), and with sound off
 * nothing plays.
 */
public class SoundTest {

    @Test
    public void effectsMusicQueueAndSoundOff() throws Exception {
        System.setProperty("nullaudio", "1");
        final Emulator emu = Emulator.start();
        emu.waitFor("setup", 20000, () -> emu.getInt("ResourceStore", "appState") == 2);
        Object[] players = (Object[]) emu.get("ResourceStore", "players");
        for (int i = 0; i < 6; i++) {
            assertEquals("javax.microedition.media.SampledAudioPlayer", players[i].getClass().getName());
        }
        // The menu click and the lever call playSound(1); the fireball shot playSound(4).
        emu.call("ResourceStore", "playSound", 1);
        emu.call("ResourceStore", "playSound", 4);
        assertEquals(2, NullAudio.started.size());
        assertEquals(100L, (long) NullAudio.started.get(0));
        // The music (main menu, setMode(5)) starts the MIDI player; there is no synthesizer here,
        // so MicroEmulator's player only reports STARTED (400).
        emu.call("ResourceStore", "setMode", 5);
        Object music = ((Object[]) emu.get("ResourceStore", "players"))[6];
        assertEquals(400, emu.type("javax.microedition.media.Player").getMethod("getState").invoke(music));
        // A message while the music plays waits in the queue.
        emu.call("ResourceStore", "playSound", 3);
        assertEquals(1, emu.getInt("ResourceStore", "pendingCount"));
        assertEquals(2, NullAudio.started.size());
        // End of the track, as the sequencer reports it; the player closes itself.
        MetaMessage end = new MetaMessage();
        end.setMessage(47, new byte[0], 0);
        ((MetaEventListener) music).meta(end);
        // The next effect starts at once; when it ends, the listener starts the queued message.
        emu.call("ResourceStore", "playSound", 5);
        assertEquals(3, NullAudio.started.size());
        emu.waitFor("the queued message to start", 2000,
                () -> NullAudio.started.size() == 4 && emu.getInt("ResourceStore", "currentPlayer") == 3);
        assertEquals(0, emu.getInt("ResourceStore", "pendingCount"));
        // Sound off: neither effects nor music play.
        Emulator.sleep(300);
        emu.call("ResourceStore", "setSoundEnabled", false);
        emu.call("ResourceStore", "playSound", 1);
        emu.call("ResourceStore", "playMusic");
        Emulator.sleep(300);
        assertEquals(4, NullAudio.started.size());
        assertEquals(3, emu.getInt("ResourceStore", "currentPlayer"));
    }
}
