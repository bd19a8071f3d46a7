import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Display.vibrate reaches the emulator's device (wrapped here to log each call): in play, damage
 * vibrates 200 ms and the script's shake (op 0x03) 500 ms while the vibration setting is on;
 * with it off, neither does.
 */
public class VibrationTest {

    @Test
    public void damageAndShakeFollowTheSetting() throws Exception {
        final Emulator emu = Emulator.start();
        final Vector<Object> calls = Emulator.logVibrations();
        emu.waitFor("setup", 20000, () -> emu.getInt("ResourceStore", "appState") == 2);
        // A new story game at level 0, as the main menu starts it.
        emu.set("ResourceStore", "mode", 0);
        emu.set("ResourceStore", "level", 0);
        emu.set("ResourceStore", "startMode", 0);
        emu.call("ResourceStore", "setMode", 6);
        emu.waitFor("play", 20000, () -> emu.getInt("ResourceStore", "screenMode") == 8);
        for (int on = 1; on >= 0; on--) {
            // The options' vibration switch (handler 32) stores its value here.
            emu.set("ResourceStore", "vibration", on);
            emu.call("ResourceStore", "applyDamage", 1);
            // A two-op script: shake 4 px, end; the game step runs it.
            emu.set("ResourceStore", "levelScript", new byte[] {3, 4, (byte) 0xFF, 0});
            int[] registers = (int[]) emu.get("ResourceStore", "scriptRegisters");
            registers[1] = 0;
            registers[4] = 0;
            registers[0] = 1;
            emu.waitFor("the script to end", 2000, () -> registers[0] == 0);
            // Off, the second round adds nothing.
            assertEquals("[200, 500]", calls.toString());
        }
    }
}
