/*
 * Checks level-0 rules by driving one running game. Each test sets store fields or calls store
 * methods through the emulator, then asserts on the returned codes and on the arrays those calls
 * change. The game starts once for the whole class, so every test shares its state. The checkpoint
 * test sets the current map back to 0 when it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the story jobs rest on, on level 0 of a running game with the game loop held in the pause menu. */
public class StoryRulesTest {
    static Play g;

    @BeforeClass
    public static void start() throws Exception {
        // Setting mode 9 keeps game steps from changing the fields the tests set and read.
        g = Play.start(0, 0, 0);
        g.emu.call("ResourceStore", "setMode", 9);
    }

    int call(String name, Object... args) throws Exception {
        // Unboxes any numeric result to int; a call returning something else throws
        // ClassCastException.
        return ((Number) g.emu.call("ResourceStore", name, args)).intValue();
    }

    @Test
    public void objectStreamDecode() throws Exception {
        // Each slot holds two ints, x then y, so slot 23 starts at index 46. Positions are tile <<
        // 8 plus 128, the middle of the tile.
        int[] pos = g.ints("mapPoints");
        assertEquals((3 << 8) + 128, pos[0]);              // spawn slot 0
        assertEquals((18 << 8) + 128, pos[46]);            // checkpoint tile 38 -> slot 23
        assertEquals(1, g.ints("mapLinks")[0]);          // door 22 -> map 1, entry 1
        assertEquals(1, g.ints("mapLinks")[1]);
        assertEquals(2, g.i("actorCount"));                      // pickup and gate actors
        assertEquals(1, g.i("platformCount"));                // the block
        assertEquals(1, g.i("spriteCount"));                // the enemy
        for (int c = 7; c <= 9; c++) {
            assertEquals(95, g.tile(c, 14));                // pickup spot codes
        }
        assertEquals(192, g.tile(30, 9));                    // ledge edge and its neighbours
        assertEquals(190, g.tile(29, 9));
        assertEquals(188, g.tile(31, 9));
        assertEquals(12, g.tile(55, 14));                   // graphic 2 remapped to code 12
    }

    @Test
    public void collisionAndSlopes() throws Exception {
        byte[] shapes = (byte[]) g.emu.get("ResourceStore", "tileShapes");
        // Shape 2 gives 256 minus the offset (100 -> 156); shape 5 gives 128 minus half the offset
        // (100 -> 78).
        shapes[200] = 2;
        assertEquals(256 - 100, call("slopeHeight", 200, 100));
        shapes[200] = 5;
        assertEquals(128 - 50, call("slopeHeight", 200, 100));
        shapes[200] = 1;
        int[] body = new int[25];
        // Falling into the floor row lands on its top edge.
        body[0] = (10 << 8) + 128; body[1] = (14 << 8) + 40; body[2] = 496; body[3] = 1008;
        body[9] = 60; body[10] = body[0]; body[11] = 14 << 8;
        // Result 4 signals a landing, and y is snapped to the top of row 14, 14 << 8 = 3584.
        assertEquals(4, call("moveAndCollide", body, 0));
        assertEquals(14 << 8, body[1]);
        // Walking into the wall (cols 30..33 from row 9) is held at its face.
        body[0] = (29 << 8) + 200; body[1] = 14 << 8; body[8] = 64;
        assertTrue((Boolean) g.emu.call("ResourceStore", "clampToWall", body, 0));
        // x stops one unit before the wall's left edge, less half of body[2] (496 / 2 = 248): 7680
        // - 1 - 248 = 7431.
        assertEquals((30 << 8) - 1 - 248, body[0]);
        // Below the map is the fall-out result.
        body[1] = (16 << 8) + 1100;
        // y = 4096 + 1100 = 5196 is below the map, so the call returns 256.
        assertEquals(256, call("moveAndCollide", body, 0));
    }

    @Test
    public void damageAndDeath() throws Exception {
        int[] ps = g.ps();
        ps[17] = 300; ps[13] = 0;
        // Result 0 means the player survives: 300 - 100 leaves 200 in ps[17].
        assertEquals(0, call("applyDamage", 100));
        assertEquals(200, ps[17]);
        ((byte[]) g.emu.get("ResourceStore", "cheatFlags"))[2] = 1;  // invulnerable
        assertEquals(0, call("applyDamage", 500));
        ((byte[]) g.emu.get("ResourceStore", "cheatFlags"))[2] = 0;
        // With the cheat flag cleared, 500 exceeds the remaining 200. Health stops at 0, action 22
        // is set and the screen shake is 2.
        assertEquals(1, call("applyDamage", 500));
        assertEquals(0, ps[17]);
        assertEquals(22, ps[13]);
        assertEquals(2, g.i("shakeAmount"));
        // Action 4 stands in the air, so this death takes the airborne action instead of 22.
        ps[13] = 4;
        ps[17] = 10;
        assertEquals(1, call("applyDamage", 100));
        assertEquals("airborne deaths use action 41", 41, ps[13]);
    }

    @Test
    public void flagsAndScript() throws Exception {
        g.emu.call("ResourceStore", "setFlag", 3, true);
        // Flag 3 is bit 3 of global byte 0, which is mask 8.
        assertEquals(8, ((byte[]) g.emu.get("ResourceStore", "globalFlags"))[0] & 8);
        assertEquals("flags up to 14 end at once", 0, g.ints("scriptRegisters")[0]);
        g.emu.call("ResourceStore", "setFlag", 200, true);   // per map: map 0, byte 1, bit 0
        assertEquals(1, ((byte[]) g.emu.get("ResourceStore", "mapFlags"))[1] & 1);
        // Flag 15 starts its handler: one message pair, shown over play.
        g.emu.call("ResourceStore", "setFlag", 15, true);
        assertEquals(16, g.ints("scriptRegisters")[0]);
        assertEquals(2, g.ints("scriptRegisters")[1]);
        // The first run shows the message pair: vars[100] gets 15 and display mode becomes 1. The
        // second run ends the script.
        g.emu.call("ResourceStore", "runScript");
        assertEquals(15, g.vars()[100]);
        assertEquals(1, g.i("displayMode"));
        g.emu.call("ResourceStore", "runScript");
        assertEquals("record done, script ended", 0, g.ints("scriptRegisters")[0]);
    }

    @Test
    public void checkpointRecordSaveAndLoad() throws Exception {
        g.emu.set("ResourceStore", "currentMap", 1);
        g.ps()[17] = 777;
        g.ints("itemCounts")[6] = 4;
        g.ints("countdowns")[2] = 123456;
        // Saves at spawn 24 into the record read back below, with the map at byte 1 and the spawn
        // at byte 2.
        g.emu.call("ResourceStore", "saveState", 24);
        byte[] rec = (byte[]) g.emu.call("ResourceStore", "readRecord", "ddltomb8cp");
        assertEquals(196, rec.length);
        assertEquals(1, rec[1]);
        assertEquals(24, rec[2]);
        // These values are cleared so that only loadState can bring them back.
        g.ps()[17] = 1;
        g.ints("itemCounts")[6] = 0;
        g.ints("countdowns")[2] = 0;
        g.emu.set("ResourceStore", "currentSpawn", 0);
        g.emu.call("ResourceStore", "storeSaveData", rec);
        g.emu.call("ResourceStore", "loadState");
        assertEquals(777, g.ps()[17]);
        assertEquals(4, g.ints("itemCounts")[6]);
        assertEquals(123456, g.ints("countdowns")[2]);
        assertEquals(24, g.i("currentSpawn"));
        // Restores map 0 for the tests that share this game.
        g.emu.set("ResourceStore", "currentMap", 0);
    }
}
