import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level list: a locked level does not open; an unlocked one shows its best time. */
public class LevelListTest {

    @Test
    public void lockedAndUnlockedLevels() throws Exception {
        Emulator emu = Emulator.start();
        MenuSteps.toMainMenu(emu, 0);
        // Level 0 finished in the story, best time 2:05.
        emu.call("GameScreen", "tryUnlock", 0);
        ((int[]) emu.get("GameScreen", "variables"))[80] = 125000;

        MenuSteps.open(emu, 2, 12);
        assertEquals(0, MenuSteps.flag(emu, 0));
        assertEquals(8, MenuSteps.flag(emu, 1));
        MenuSteps.press(emu, Emulator.DOWN, 1);
        assertEquals(3, ((byte[]) emu.get("GameScreen", "labelTextIds"))[0]);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(12, MenuSteps.state(emu));

        MenuSteps.press(emu, Emulator.UP, 1);
        MenuSteps.press(emu, Emulator.FIRE, 1);
        assertEquals(13, MenuSteps.state(emu));
        assertEquals("Best 2:05", MenuSteps.text(emu, 17, 0));
        // Start is played through in StoryTimeTrialTest.
    }
}
