import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The cheat matcher's gate: nothing but # 0 4 6 is matched until cheat mode is on (the magenta
 * dot), and # 0 4 6 again closes it. The codes' effects: CheatPlayTest and CheatMenuTest.
 */
public class CheatTest {

    static void type(Emulator emu, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            emu.key(c);
        }
    }

    static int dot(Emulator emu) throws Exception {
        Image image = Image.createImage(128, 160);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        emu.call("ResourceStore", "paint", g);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void gate() throws Exception {
        final Emulator emu = Emulator.start();
        emu.waitFor("setup", 20000, () -> emu.getInt("ResourceStore", "appState") == 2);
        byte[] flags = (byte[]) emu.get("ResourceStore", "cheatFlags");
        int[] vars = (int[]) emu.get("GameScreen", "variables");
        // Gate: without cheat mode the unlock-all and invulnerability codes do nothing.
        type(emu, "#024#55");
        assertEquals(0, flags[13] + flags[2] + vars[70] + vars[71]);
        assertTrue(dot(emu) != 0xff00ff);
        type(emu, "#046");
        assertEquals(1, flags[0]);
        assertEquals(0xff00ff, dot(emu));
        // # 0 4 6 again turns cheat mode off and closes the gate.
        type(emu, "#046#55");
        assertEquals(0, flags[0] + flags[2]);
        assertTrue(dot(emu) != 0xff00ff);
    }
}
