/** Test support for the story game and its in-game menu: reaches play from the main menu, or as its start action does, and drives the player and menus. */
final class Play {
    final Emulator emu;

    private Play(Emulator emu) {
        this.emu = emu;
    }

    /** Starts the MIDlet and then a game in the given mode and level (startMode 0 new, 1 continue). */
    static Play start(int mode, int level, int startMode) throws Exception {
        Play p = new Play(Emulator.start());
        p.emu.waitFor("setup", 20000, () -> p.emu.getInt("ResourceStore", "appState") == 2);
        p.begin(mode, level, startMode);
        return p;
    }

    /** Starts the MIDlet and goes through the first run's screens to the main menu (English). */
    static Play mainMenu() throws Exception {
        Play p = new Play(Emulator.start());
        MenuSteps.toMainMenu(p.emu, 0);
        return p;
    }

    void begin(int mode, int level, int startMode) throws Exception {
        vars()[0] = 0;
        emu.set("ResourceStore", "mode", mode);
        emu.set("ResourceStore", "level", level);
        emu.set("ResourceStore", "startMode", startMode);
        emu.set("ResourceStore", "returnMode", -1);
        emu.call("ResourceStore", "setMode", 6);
        waitPlay();
    }

    /** Waits until play runs with no menu shown. */
    void waitPlay() throws Exception {
        emu.waitFor("play", 20000, () -> i("screenMode") == 8 && i("displayMode") == 0);
    }

    /** Waits until menu state is shown over play. */
    void waitMenu(int state) throws Exception {
        emu.waitFor("menu state " + state, 5000, () -> gs("stateId") == state && i("displayMode") == 1);
    }

    /** Presses keys one by one, each after the menu has drawn. */
    void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.sleep(100);
            emu.key(code);
        }
        Emulator.sleep(100);
    }

    /** Opens the pause menu with the right soft key and picks row n (0 resume .. 4 main menu). */
    void menu(int row) throws Exception {
        keys(Emulator.SOFT_RIGHT);
        waitMenu(1);
        for (int k = 0; k < row; k++) {
            keys(Emulator.DOWN);
        }
        keys(Emulator.FIRE);
    }

    /** The text the menu shows for a text id and entry. */
    String text(int id, int index) throws Exception {
        return MenuSteps.text(emu, id, index);
    }

    int[] vars() throws Exception {
        return (int[]) emu.get("GameScreen", "variables");
    }

    int[] flags() throws Exception {
        return (int[]) emu.get("GameScreen", "flags");
    }

    int gs(String name) throws Exception {
        return emu.getInt("GameScreen", name);
    }

    int[] ps() throws Exception {
        return (int[]) emu.get("ResourceStore", "playerState");
    }

    int[] ints(String name) throws Exception {
        return (int[]) emu.get("ResourceStore", name);
    }

    int i(String name) throws Exception {
        return emu.getInt("ResourceStore", name);
    }

    int col() throws Exception {
        return ps()[0] >> 8;
    }

    int action() throws Exception {
        return ps()[13];
    }

    boolean flag(int id) throws Exception {
        return ((Number) emu.call("ResourceStore", "getFlag", id)).intValue() != 0;
    }

    int tile(int col, int row) throws Exception {
        byte[] map = (byte[]) emu.get("ResourceStore", "tileMap");
        return map[row * i("mapWidth") + col + 2] & 0xff;
    }

    /** Puts the player, standing, on the floor cell (col, row). */
    void place(int col, int row) throws Exception {
        int[] ps = ps();
        ps[0] = (col << 8) + 128;
        ps[1] = row << 8;
        ps[8] = 0;
        ps[9] = 0;
    }

    /** Holds a key for about ms milliseconds (the game sees it every frame), then releases it. */
    void hold(int code, long ms) throws Exception {
        emu.call("ResourceStore", "keyPressed", code);
        Emulator.sleep(ms);
        emu.call("ResourceStore", "keyReleased", code);
        Emulator.sleep(60);
    }

    /** The digit key whose bits the climbing sequence expects now (leapState[6]). */
    int climbKey() throws Exception {
        int bits = ints("leapState")[6];
        for (int d = 1; d <= 9; d++) {
            if (bits == 1 << (8 + d)) {
                return '0' + d;
            }
        }
        return 0;
    }

    void waitAction(String what, int action) throws Exception {
        emu.waitFor(what, 5000, () -> action() == action);
    }

    /** Presses FIRE until a shown menu screen hands play back (displayMode 0). */
    void dismiss() throws Exception {
        for (int n = 0; n < 8 && emu.getInt("ResourceStore", "displayMode") != 0; n++) {
            emu.paint();
            emu.key(Emulator.FIRE);
            emu.paint();
            Emulator.sleep(100);
        }
    }
}
