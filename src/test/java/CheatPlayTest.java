/*
 * Types cheat codes into one story game started at level 0 with cheat mode on, running the tests
 * in name order since each builds on the game the previous one left. Invulnerability puts health
 * and position back after itself, the map code wraps back to map 0, and the warp leaves level 3 so
 * the level skip can expect level 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat codes typed on the keypad in a running story game (level 0), in one emulator run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatPlayTest {
    static Play g;

    @BeforeClass
    public static void start() throws Exception {
        g = Play.start(0, 0, 0);
        CheatTest.type(g.emu, "#046");
        // Byte 0 of cheatFlags is the cheat-mode switch that the other codes need.
        assertEquals(1, flags()[0]);
    }

    static byte[] flags() throws Exception {
        return (byte[]) g.emu.get("ResourceStore", "cheatFlags");
    }

    /** Waits until level {@code level} is loaded and played again. */
    static void waitLevel(int level) throws Exception {
        // screenMode 8 is play, so this waits through the load as well as for the level number,
        // for up to 20 seconds.
        g.emu.waitFor("level " + level, 20000, () -> g.i("level") == level && g.i("screenMode") == 8);
    }

    /** The colour of the health bar (12, 12) in a frame the game draws. */
    static int bar() throws Exception {
        Image image = Image.createImage(128, 160);
        g.emu.call("ResourceStore", "paint", image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 12, 12, 1, 1);
        // getRGB gives ARGB; masking off the alpha byte lets the value compare with plain RGB
        // constants such as 0xffff00.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void aInvulnerabilityIgnoresDamageAndFlashesTheBar() throws Exception {
        CheatTest.type(g.emu, "#55");
        int[] e = g.ints("sprites");
        g.place(50, 14);
        Set<Integer> colours = new HashSet<>();
        // Twelve samples 100 ms apart, the player pushed back onto the enemy before each, give the
        // bar time to show both flash colours.
        for (int n = 0; n < 12; n++) {
            g.ps()[0] = e[0]; // held on the enemy
            Emulator.sleep(100);
            colours.add(bar());
        }
        assertEquals(1000, g.ps()[17]);
        assertTrue(colours.toString(), colours.contains(0xffff00) && colours.contains(0x999900));
        // Typed again, it is off: the enemy hurts.
        CheatTest.type(g.emu, "#55");
        g.emu.waitFor("hit", 5000, () -> {
            g.ps()[0] = e[0];
            return g.ps()[17] < 1000;
        });
        // Health and position are restored so the later tests start unhurt and away from the
        // enemy.
        g.ps()[17] = 1000;
        g.place(3, 14);
    }

    @Test
    public void bCheckpointCycleSavesAndRespawnsAtTheNextSlot() throws Exception {
        assertEquals(0, g.i("currentSpawn"));
        CheatTest.type(g.emu, "#00");
        assertEquals(23, g.i("currentSpawn"));
        assertEquals(18, g.col());
        // Byte 2 of the "ddltomb8cp" record holds the checkpoint, so the cycle is saved as well as
        // applied.
        assertEquals(23, ((byte[]) g.emu.call("ResourceStore", "readRecord", "ddltomb8cp"))[2]);
    }

    @Test
    public void cNextMapWrapsAfterTheLast() throws Exception {
        CheatTest.type(g.emu, "#11");
        assertEquals(1, g.i("currentMap"));
        assertEquals(40, g.i("mapWidth"));
        CheatTest.type(g.emu, "#11");
        assertEquals(0, g.i("currentMap"));
        assertEquals(64, g.i("mapWidth"));
    }

    @Test
    public void dGiveItemOnlyForAValidIndex() throws Exception {
        int[] counts = g.ints("itemCounts");
        int before = counts[3];
        CheatTest.type(g.emu, "#803");
        assertEquals(before + 1, counts[3]);
        assertTrue(g.flag(131));
        // Code 27 is refused: after a pause for the game loop, cheatFlags[15] is clear and the
        // count is unchanged.
        CheatTest.type(g.emu, "#827");
        Emulator.sleep(200);
        assertEquals(0, flags()[15]);
        assertEquals(before + 1, counts[3]);
    }

    @Test
    public void eWarpToLevelMapEntry() throws Exception {
        // Map 5 of level 0 does not exist: the request is dropped.
        CheatTest.type(g.emu, "#*050");
        Emulator.sleep(200);
        assertEquals(0, flags()[14]);
        assertEquals(0, g.i("level") + g.i("currentMap"));
        CheatTest.type(g.emu, "#*300");
        // Read as the comment above reads *050, *300 asks for level 3, map 0, entry 0; the asserts
        // below confirm each part.
        waitLevel(3);
        assertEquals(0, g.i("currentMap"));
        assertEquals(0, g.i("currentSpawn"));
        assertEquals(3, g.col());
    }

    @Test
    public void fLevelSkipLoadsTheNextLevel() throws Exception {
        CheatTest.type(g.emu, "#33");
        // Skipping from level 3, where the warp left the game, lands on level 4.
        waitLevel(4);
        assertEquals(3, g.col());
        g.emu.paint();
    }
}
