import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Cheat codes typed on the keypad: nothing but # 0 4 6 is matched until cheat mode is on (the
 * magenta dot); then the codes set their switches, and unlock all / reset progress act at once.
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
    public void gateThenCodes() throws Exception {
        final Emulator emu = Emulator.start();
        emu.waitFor("setup", 20000, () -> emu.getInt("ResourceStore", "timer") == 2);
        byte[] flags = (byte[]) emu.get("ResourceStore", "flags");
        int[] vars = (int[]) emu.get("GameScreen", "variables");
        // Gate: without cheat mode the unlock-all and invulnerability codes do nothing.
        type(emu, "#024#55");
        assertEquals(0, flags[13] + flags[2] + vars[70] + vars[71]);
        assertTrue(dot(emu) != 0xff00ff);
        type(emu, "#046");
        assertEquals(1, flags[0]);
        assertEquals(0xff00ff, dot(emu));
        // Unlock all and reset progress act in run() and clear their switch.
        type(emu, "#024");
        assertEquals(8, vars[70]);
        assertEquals(255, vars[71]);
        assertEquals(0, flags[13]);
        type(emu, "#026");
        assertEquals(0, vars[70] + vars[71] + flags[12]);
        // All levels unlocked: GameScreen counts every level as open while flags[11] is set.
        assertEquals(false, emu.call("GameScreen", "isLevelUnlocked", 7));
        type(emu, "#027");
        assertEquals(true, emu.call("GameScreen", "isLevelUnlocked", 7));
        // Toggles: invulnerable, puzzle win / lose / show solution.
        type(emu, "#55#77#72#71");
        assertEquals("2 4 7 6", "" + 2 * flags[2] + " " + 4 * flags[4] + " " + 7 * flags[7] + " " + 6 * flags[6]);
        // Checkpoint cycle, next map, level skip: plain switches for the game step to consume.
        type(emu, "#00#11#33");
        assertEquals(3, flags[8] + flags[9] + flags[10]);
        // Warp # * a b c and give item # 8 a b carry their digits in matchCount.
        type(emu, "#*305");
        assertEquals(1, flags[14]);
        assertEquals(305, emu.getInt("ResourceStore", "matchCount"));
        type(emu, "#812");
        assertEquals(1, flags[15]);
        assertEquals(12, emu.getInt("ResourceStore", "matchCount"));
        // # 0 4 6 again turns cheat mode off and closes the gate.
        type(emu, "#046#55");
        assertEquals(0, flags[0]);
        assertEquals(1, flags[2]);
    }
}
