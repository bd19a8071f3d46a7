import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Back in the story game after its puzzle is solved, state 6 tells that a bonus puzzle is open. */
public class BonusNoticeTest {

    @Test
    public void solvedPuzzleShowsUnlockNotice() throws Exception {
        Play g = Play.start(0, 0, 0);
        // The state the story game packs when it hands over to a puzzle (4 header ints, globalFlags,
        // mapFlags, 20 playerState, 32 itemCounts, 6 scriptRegisters, lists, countdowns, shownCountdown).
        int[] packed = (int[]) g.emu.get("ResourceStore", "packedState");
        int k = 0;
        packed[k++] = 0;
        packed[k++] = g.i("currentMap");
        packed[k++] = g.i("currentSpawn");
        packed[k++] = 0;
        for (String name : new String[] {"globalFlags", "mapFlags"}) {
            byte[] b = (byte[]) g.emu.get("ResourceStore", name);
            for (int i = 0; i < b.length; i += 4) {
                packed[k++] = (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
            }
        }
        System.arraycopy(g.ints("playerState"), 0, packed, k, 20);
        System.arraycopy(g.ints("itemCounts"), 0, packed, k + 20, 32);
        System.arraycopy(g.ints("scriptRegisters"), 0, packed, k + 52, 6);
        packed[124] = -1;
        // The puzzle for bonus 1 was solved; play returns to the story game as the puzzle does.
        g.emu.set("ResourceStore", "puzzleVariant", 1);
        g.emu.set("ResourceStore", "puzzlePhase", 2);
        g.emu.set("ResourceStore", "startMode", 2);
        g.emu.call("ResourceStore", "setMode", 6);
        g.waitMenu(6);
        assertEquals(2, g.vars()[71] & 2);
        byte[] msg = ((byte[][]) g.emu.get("GameScreen", "messageBuffers"))[0];
        assertEquals(g.text(38, 1), g.text(255, 0));
        assertEquals("A bonus puzzle is open.", new String(msg, 3, msg[1]));
        g.emu.paint();
        g.keys(Emulator.FIRE);
        g.waitPlay();
    }
}
