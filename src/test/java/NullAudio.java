/*
 * getMixerInfo lists one mixer only while the property is set. getMixer answers with a proxy Mixer
 * whose only source line is a Clip, and each getLine call builds a fresh proxy Clip. A Clip's
 * start logs its length, then a timer thread sleeps that long and sends STOP to the listeners.
 * Interface methods not handled in a switch fall through to zero.
 */
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test support: a silent audio device for Java Sound, standing in for the sound card this machine
 * lacks, so MicroEmulator's WAV players open a Clip here. A clip "plays" for its length in real
 * time and then sends STOP, as a device line does (also on stop()). Off unless the test sets the
 * system property nullaudio. Every started clip's length in ms is logged in {@link #started}.
 */
public class NullAudio extends MixerProvider {

    static final Vector<Long> started = new Vector<>();
    /**
     * An anonymous subclass is used because the Mixer.Info constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("null", "test", "silent device", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return System.getProperty("nullaudio") != null ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        // Only the INFO instance published by getMixerInfo is accepted, checked by identity.
        if (info != INFO) throw new IllegalArgumentException();
        final Line.Info clip = new DataLine.Info(Clip.class, null);
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
            switch (m.getName()) {
            case "getMixerInfo": return INFO;
            case "getLineInfo": return new Line.Info(Mixer.class);
            case "getSourceLineInfo": return new Line.Info[] {clip};
            // The device has no target lines, so it plays and never records.
            case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": return new Line.Info[0];
            case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
            // -1 is Java Sound's NOT_SPECIFIED, meaning no limit on lines.
            case "getMaxLines": return -1;
            case "getLine": return newClip();
            case "getControls": return new Control[0];
            // hashCode and equals go by identity so the proxy behaves as a distinct object in
            // collections.
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            default: return zero(m.getReturnType());
            }
        });
    }

    private static Object zero(Class<?> t) {
        return t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : null;
    }

    private static Clip newClip() {
        final Vector<LineListener> listeners = new Vector<>();
        // One-element arrays let the lambdas share mutable state. self lets the STOP event name
        // the clip proxy, and it is set before any start can run.
        final long[] millis = {0};
        final boolean[] running = {false};
        final Clip[] self = new Clip[1];
        final Runnable stopped = () -> {
            synchronized (running) {
                // Both the timer and stop() run this block, and the guard lets only the first of
                // them send STOP.
                if (!running[0]) return;
                running[0] = false;
            }
            // Looping over a copy means a listener added during an update does not break the loop.
            for (LineListener l : new Vector<>(listeners)) l.update(new LineEvent(self[0], LineEvent.Type.STOP, millis[0]));
        };
        self[0] = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (p, m, a) -> {
            switch (m.getName()) {
            case "open":
                AudioInputStream s = (AudioInputStream) a[0];
                // Length in ms is frames × 1000 / frame rate, so 22050 frames at 22050 Hz give
                // 1000 ms.
                millis[0] = s.getFrameLength() * 1000 / (long) s.getFormat().getFrameRate();
                return null;
            case "addLineListener": listeners.add((LineListener) a[0]); return null;
            case "start":
                running[0] = true;
                // Tests count plays through this log.
                started.add(millis[0]);
                new Thread(() -> { Emulator.sleep(millis[0]); stopped.run(); }).start();
                return null;
            // STOP is sent from another thread, so it arrives asynchronously as it would from a
            // device line.
            case "stop": new Thread(stopped).start(); return null;
            case "getControls": return new Control[0];
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            default: return zero(m.getReturnType());
            }
        });
        return self[0];
    }
}
