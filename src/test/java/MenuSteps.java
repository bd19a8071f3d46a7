import static org.junit.Assert.assertEquals;

/** Shared menu moves for the menu tests: the player's way from the MIDlet's start to the main menu. */
final class MenuSteps {

    private MenuSteps() {
    }

    /** Waits until stage {@code stage} is loaded and its menu runs (mode 3 for stage 2, 5 for stage 1). */
    static void waitStage(final Emulator emu, final int stage) throws Exception {
        final int mode = stage == 2 ? 3 : 5;
        emu.waitFor("menu stage " + stage, 30000, () -> emu.getInt("GameScreen", "stageId") == stage
                && emu.getInt("ResourceStore", "screenMode") == mode);
        render(emu);
    }

    /** Lets the game draw, since GameScreen acts on keys only after a render. */
    static void render(Emulator emu) throws Exception {
        Emulator.sleep(150);
        emu.paint();
    }

    static void press(Emulator emu, int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            emu.key(key);
            render(emu);
        }
    }

    /** First start: picks language row {@code language} in stage 2, goes on, and waits for the main menu. */
    static void toMainMenu(Emulator emu, int language) throws Exception {
        waitStage(emu, 2);
        press(emu, Emulator.DOWN, language);
        press(emu, Emulator.FIRE, 2);
        waitStage(emu, 1);
    }

    /** Opens main menu row {@code row} and checks the state reached. */
    static void open(Emulator emu, int row, int state) throws Exception {
        press(emu, Emulator.DOWN, row);
        press(emu, Emulator.FIRE, 1);
        assertEquals(state, state(emu));
    }

    static int state(Emulator emu) throws Exception {
        return emu.getInt("GameScreen", "stateId");
    }

    static int var(Emulator emu, int index) throws Exception {
        return ((int[]) emu.get("GameScreen", "variables"))[index];
    }

    static int flag(Emulator emu, int index) throws Exception {
        return ((int[]) emu.get("GameScreen", "flags"))[index];
    }

    /** Text entry {@code index} of text {@code id} as the game expands it for drawing. */
    static String text(Emulator emu, int id, int index) throws Exception {
        char[] chars = new char[1024];
        int length = (Integer) emu.call("GameScreen", "copyText", chars, 0, id, index);
        return new String(chars, 0, length);
    }

    /** Variable {@code index} as saved in the "ddltomb8" record (big-endian ints from byte 2). */
    static int saved(Emulator emu, int index) throws Exception {
        byte[] record = (byte[]) emu.call("ResourceStore", "readRecord", "ddltomb8");
        assertEquals(1026, record.length);
        int pos = 2 + 4 * index;
        return (record[pos] & 255) << 24 | (record[pos + 1] & 255) << 16 | (record[pos + 2] & 255) << 8 | record[pos + 3] & 255;
    }

    /** Waits for a condition without requiring the game thread (it ends on exit). */
    static void until(String what, Emulator.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A key press that may end the MIDlet: the canvas is held, as the host holds it. */
    static void keyOnCanvas(Emulator emu, int code) throws Exception {
        Object canvas = emu.canvas();
        Class<?> type = emu.type("ResourceStore");
        java.lang.reflect.Method pressed = type.getMethod("keyPressed", int.class);
        java.lang.reflect.Method released = type.getMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, code);
        Emulator.sleep(200);
        released.invoke(canvas, code);
    }

    /** Writes a JAD for target/tomb8.jar, as a phone receives one, with extra attribute lines. */
    static String jad(String name, String... extra) throws Exception {
        java.io.File jar = new java.io.File("target/tomb8.jar");
        StringBuffer text = new StringBuffer();
        text.append("MIDlet-1: Tomb8_2D,,Tomb8_2D\nMIDlet-Name: Tomb8_2D\nMIDlet-Vendor: Tomb8\nMIDlet-Version: 1.0.0\n");
        text.append("MIDlet-Jar-URL: ").append(jar.getAbsoluteFile().toURI()).append("\nMIDlet-Jar-Size: ").append(jar.length()).append('\n');
        for (String line : extra) {
            text.append(line).append('\n');
        }
        java.io.File file = new java.io.File("target", name);
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        out.write(text.toString().getBytes("ISO-8859-1"));
        out.close();
        return file.getPath();
    }
}
