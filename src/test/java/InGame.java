/** Test support for the in-game menu: a story game started as the main menu's action 0 does, and menu keys. */
final class InGame {
    final Emulator emu;

    private InGame(Emulator emu) {
        this.emu = emu;
    }

    /** Starts the MIDlet, then level 0 in the given mode (English texts). */
    static InGame start(int mode) throws Exception {
        InGame g = new InGame(Emulator.start());
        g.emu.waitFor("setup", 20000, () -> g.emu.getInt("ResourceStore", "timer") == 2);
        g.vars()[0] = 0;
        g.emu.set("ResourceStore", "mode", mode);
        g.emu.set("ResourceStore", "level", 0);
        g.emu.set("ResourceStore", "frame", 0);
        g.emu.set("ResourceStore", "boardSize", -1);
        g.emu.call("ResourceStore", "setMode", 6);
        g.waitPlay();
        return g;
    }

    int[] vars() throws Exception {
        return (int[]) emu.get("GameScreen", "variables");
    }

    int[] flags() throws Exception {
        return (int[]) emu.get("GameScreen", "flags");
    }

    int[] ints(String name) throws Exception {
        return (int[]) emu.get("ResourceStore", name);
    }

    int rs(String name) throws Exception {
        return emu.getInt("ResourceStore", name);
    }

    int gs(String name) throws Exception {
        return emu.getInt("GameScreen", name);
    }

    /** Waits until play runs with no menu shown. */
    void waitPlay() throws Exception {
        emu.waitFor("play", 20000, () -> rs("cameraIndex2") == 8 && rs("displayMode") == 0);
    }

    /** Waits until menu state is shown over play. */
    void waitMenu(int state) throws Exception {
        emu.waitFor("menu state " + state, 5000, () -> gs("stateId") == state && rs("displayMode") == 1);
    }

    /** Presses keys one by one, each after the menu has drawn. */
    void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.sleep(100);
            emu.key(code);
        }
        Emulator.sleep(100);
    }

    /** The text the menu shows for a text id and entry. */
    String text(int id, int index) throws Exception {
        char[] buf = new char[256];
        int n = ((Number) emu.call("GameScreen", "measureText", buf, 0, id, index)).intValue();
        return new String(buf, 0, n);
    }

    /** Opens the pause menu with the right soft key and picks row n (0 resume .. 4 main menu). */
    void menu(int row) throws Exception {
        keys(Emulator.SOFT_RIGHT);
        waitMenu(1);
        for (int i = 0; i < row; i++) {
            keys(Emulator.DOWN);
        }
        keys(Emulator.FIRE);
    }
}
