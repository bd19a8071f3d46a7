import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * About shows the MIDlet-Version, Help scrolls its wrapped text, the bonus list opens once
 * unlocked; the main menu's element drawing shows translucent rectangles and steps over unlike
 * cells.
 */
public class MenuScreensTest {

    @Test
    public void aboutHelpAndBonus() throws Exception {
        Emulator emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);

        MenuSteps.open(emu, 7, 6);
        assertEquals("Version 1.0.0", MenuSteps.text(emu, 14, 0));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(0, MenuSteps.state(emu));

        MenuSteps.open(emu, 6, 5);
        int lines = emu.getInt("GameScreen", "lineCount");
        assertTrue(lines > emu.getInt("GameScreen", "visibleLines"));
        MenuSteps.press(emu, Emulator.DOWN, 2);
        assertEquals(2, emu.getInt("GameScreen", "scrollPos"));
        MenuSteps.press(emu, Emulator.UP, 1);
        assertEquals(1, emu.getInt("GameScreen", "scrollPos"));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        assertEquals(0, MenuSteps.state(emu));

        // Locked: the row shows "Locked" and select does nothing.
        MenuSteps.open(emu, 4, 14);
        assertEquals(0, MenuSteps.flag(emu, 1));
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(14, MenuSteps.state(emu));
        assertEquals(5, emu.getInt("ResourceStore", "screenMode"));
        MenuSteps.press(emu, Emulator.SOFT_RIGHT, 1);
        // Unlocked as a finished story unlocks it; then the row starts the puzzle (mode 1).
        emu.call("GameScreen", "unlockBit", 1);
        MenuSteps.open(emu, 4, 14);
        assertEquals(1, MenuSteps.flag(emu, 1));
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(1, emu.getInt("ResourceStore", "mode"));
        assertEquals(1, emu.getInt("ResourceStore", "puzzleVariant"));
        assertEquals(4, emu.getInt("ResourceStore", "menuStage"));
    }

    @Test
    public void translucentRectangleAndRowOfUnlikeCells() throws Exception {
        final Emulator emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);
        final byte[] block = (byte[]) emu.get("GameScreen", "elementData");
        final byte[] elements = java.util.Arrays.copyOf(block, block.length + 64);
        final int rect = block.length, row = rect + 15;
        // Red at alpha 128; then a row of a 10-wide rectangle, a 20-wide text, a 30-wide number.
        byte[] added = {5, 1, 20, 20, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 128,
            10, 1, 5, 1, 10, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 255,
            7, 1, 20, 4, 0, 0, 0, 0, 0, 12, 1, 30, 4, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(added, 0, elements, rect, added.length);
        final javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 160);
        final int[] pixel = new int[1];
        emu.onEventThread(() -> {
            emu.set("GameScreen", "elementData", elements);
            emu.set("GameScreen", "graphics", image.getGraphics());
            emu.call("GameScreen", "drawElement", rect, true, 10, 10, 20, 20, 0);
            image.getRGB(pixel, 0, 1, 15, 15, 1, 1);
            assertEquals(36, emu.call("GameScreen", "elementLength", row));
            assertEquals(60, emu.call("GameScreen", "elementWidth", row));
            emu.set("GameScreen", "elementData", block);
        });
        // The white image turns red where the rectangle lies (MicroEmulator writes drawRGB pixels
        // without blending them).
        assertTrue("pixel " + Integer.toHexString(pixel[0]), (pixel[0] >> 16 & 255) == 255 && (pixel[0] >> 8 & 255) < 255);
    }
}
