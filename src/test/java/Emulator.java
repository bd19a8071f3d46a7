import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts the packaged game jar in MicroEmulator's headless runtime, as a phone
 * loads it, and reaches the game's classes through the MIDlet's own class loader.
 */
final class Emulator {

    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final ClassLoader loader;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the jar built by Maven's package phase (target/tomb8.jar) with in-memory record stores. */
    static Emulator start() throws Exception {
        File jar = new File("target/tomb8.jar");
        if (!jar.isFile()) {
            throw new IllegalStateException("run mvn package first: " + jar.getAbsolutePath());
        }
        Headless.main(new String[] {"--rms", "memory", jar.getAbsolutePath()});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || !"Tomb8_2D".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Calls a static or instance method; instance methods run on the game canvas. */
    Object call(String type, String name, Object... args) throws Exception {
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas();
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    Object canvas() throws Exception {
        return type("Tomb8_2D").getField("game").get(null);
    }

    /** Presses and releases a key through the canvas callbacks the host calls. */
    void key(int code) throws Exception {
        call("ResourceStore", "keyPressed", code);
        frames(2);
        call("ResourceStore", "keyReleased", code);
        frames(2);
    }

    /**
     * Waits until the game loop has started n more passes (each pass advances uptime), so a key
     * held meanwhile is seen by at least n - 1 whole passes however busy the machine is.
     */
    void frames(int n) throws Exception {
        int last = getInt("ResourceStore", "uptime");
        long end = System.currentTimeMillis() + 5000;
        while (n > 0 && System.currentTimeMillis() < end) {
            sleep(5);
            int now = getInt("ResourceStore", "uptime");
            if (now != last) {
                last = now;
                n--;
            }
        }
    }

    /** Draws one frame into an off-screen image, so a drawing fault surfaces as an exception. */
    void paint() throws Exception {
        final Graphics g = Image.createImage(128, 160).getGraphics();
        onEventThread(() -> call("ResourceStore", "paint", g));
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a step on the emulator's event thread, where the host's own paints run, so the two
     * never overlap; a fault in it is thrown here.
     */
    void onEventThread(final Step step) throws Exception {
        final Throwable[] fault = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                fault[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the step");
        }
        if (fault[0] instanceof Exception) {
            throw (Exception) fault[0];
        } else if (fault[0] != null) {
            throw new AssertionError(fault[0]);
        }
    }

    boolean threadAlive() throws Exception {
        Thread t = (Thread) get("ResourceStore", "gameThread");
        return t != null && t.isAlive();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (!threadAlive()) {
                throw new AssertionError("the game thread died while waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens a jar or jad file in the running emulator, as a user starts the game again: a fresh
     * class loader (fresh statics) with the same in-memory record stores.
     */
    Emulator reopen(String path) throws Exception {
        org.microemu.app.Common.openMIDletUrlSafe(new File(path).toURI().toURL().toString());
        // The suite now stands in the emulator's launcher list; launch it as the user does.
        Field launcherField = org.microemu.app.Common.class.getDeclaredField("launcher");
        launcherField.setAccessible(true);
        Object launcher = launcherField.get(null);
        Class<?> launcherType = launcherField.getType();
        Field command = launcherType.getDeclaredField("CMD_LAUNCH");
        Field list = launcherType.getDeclaredField("menuList");
        command.setAccessible(true);
        list.setAccessible(true);
        launcherType.getMethod("commandAction", javax.microedition.lcdui.Command.class, javax.microedition.lcdui.Displayable.class)
                .invoke(launcher, command.get(null), list.get(launcher));
        long end = System.currentTimeMillis() + 20000;
        Field current = MIDletBridge.class.getDeclaredField("currentMIDlet");
        current.setAccessible(true);
        MIDlet m;
        while ((m = (MIDlet) current.get(null)) == null || m == midlet || !"Tomb8_2D".equals(m.getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start again");
            }
            Thread.sleep(20);
        }
        // This thread then acts for the new MIDlet, as the host's threads do.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(m));
        return new Emulator(m);
    }

    /** Wraps the emulator's device so every Display.vibrate call is logged (its duration in ms). */
    static java.util.Vector<Object> logVibrations() {
        final java.util.Vector<Object> calls = new java.util.Vector<>();
        final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
                org.microemu.device.Device.class.getClassLoader(), new Class<?>[] {org.microemu.device.Device.class}, (p, m, a) -> {
                    if (m.getName().equals("vibrate")) calls.add(a[0]);
                    return m.invoke(device, a);
                }));
        return calls;
    }
}
