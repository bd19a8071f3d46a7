import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * Another screen covers the game (as a call would) and is taken away again: the emulator calls
 * hideNotify and showNotify. During loading the load restarts; in play the game suspends, the
 * music stops, and it comes back in the pause menu.
 */
public class InterruptionTest {

    static void interrupt(Emulator emu) throws Exception {
        Display display = Display.getDisplay(emu.midlet);
        Displayable game = display.getCurrent();
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) { }
        });
        emu.waitFor("suspension", 2000, () -> emu.getInt("ResourceStore", "appState") == 3);
        Emulator.sleep(200);
        display.setCurrent(game);
    }

    @Test
    public void loadRestartsPlayPauses() throws Exception {
        System.setProperty("nullaudio", "1");
        final Emulator emu = Emulator.start();
        emu.waitFor("setup", 20000, () -> emu.getInt("ResourceStore", "appState") == 2);
        emu.set("ResourceStore", "mode", 0);
        emu.set("ResourceStore", "level", 0);
        emu.set("ResourceStore", "startMode", 0);
        emu.call("ResourceStore", "setMode", 6);
        emu.waitFor("loading under way", 5000, () -> emu.getInt("ResourceStore", "loadStep") >= 6);
        interrupt(emu);
        emu.waitFor("the load to start again", 2000, () -> emu.getInt("ResourceStore", "loadStep") <= 0);
        emu.waitFor("play", 20000, () -> emu.getInt("ResourceStore", "screenMode") == 8);
        emu.waitFor("resume to settle", 2000, () -> !(Boolean) emu.get("ResourceStore", "interrupted"));
        // Music playing in the game is stopped by the interruption.
        emu.call("ResourceStore", "playMusic");
        Object music = ((Object[]) emu.get("ResourceStore", "players"))[6];
        java.lang.reflect.Method state = emu.type("javax.microedition.media.Player").getMethod("getState");
        assertEquals(400, state.invoke(music));
        interrupt(emu);
        assertTrue((Integer) state.invoke(music) < 400);
        assertEquals(-1, emu.getInt("ResourceStore", "currentPlayer"));
        // Back on screen: the pause menu (mode 9, in-game menu stage 3) is shown.
        emu.waitFor("the pause menu", 2000, () -> emu.getInt("ResourceStore", "screenMode") == 9);
        assertEquals(3, emu.getInt("GameScreen", "stageId"));
        assertEquals(2, emu.getInt("ResourceStore", "appState"));
        emu.paint();
    }
}
