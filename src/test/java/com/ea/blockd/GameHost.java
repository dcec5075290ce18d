package com.ea.blockd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host inside the test JVM and plays
 * it through the canvas's key handlers.
 */
final class GameHost {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY_1 = 49;
    /** The soft key under the label drawn at the left (Select, OK, Pause, Yes, Play). */
    static final int LEFT_SOFT = -6;
    /** The soft key under the label drawn at the right (Back, Exit, No, Skip). */
    static final int RIGHT_SOFT = -7;

    private static final long TIMEOUT_MS = 60000;

    private GameHost() {
    }

    /** Starts a new emulator with its own empty record stores; extra lines go into the descriptor. */
    static BlockCanvas start(String... jadLines) throws Exception {
        stop();
        File jad = File.createTempFile("blockd", ".jad");
        jad.deleteOnExit();
        try (Writer out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("blockd.jad")), "UTF-8"));
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        MIDletBasic before = MIDletBasic.instance;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "com.ea.blockd.MIDletBasic"});
        return canvasAfter(before);
    }

    /** Starts the MIDlet again in the same host, as the host does: the old one is destroyed first. */
    static BlockCanvas restart() throws Exception {
        MIDletBasic before = MIDletBasic.instance;
        park(before);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return canvasAfter(before);
    }

    /** Parks the running MIDlet's canvas thread, so that it no longer plays. */
    static void stop() {
        if (MIDletBasic.instance != null) {
            park(MIDletBasic.instance);
        }
    }

    private static void park(MIDletBasic midlet) {
        BlockCanvas canvas = get(midlet, "canvas");
        if (canvas != null) {
            canvas.paused = true;
            canvas.resumeRequested = true;
        }
    }

    private static BlockCanvas canvasAfter(final MIDletBasic before) throws Exception {
        waitFor("the MIDlet starts", () -> MIDletBasic.instance != before
                && Display.getDisplay(MIDletBasic.instance).getCurrent() instanceof BlockCanvas);
        return (BlockCanvas) Display.getDisplay(MIDletBasic.instance).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, then waits until the canvas thread has taken it. */
    static void press(final BlockCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("key " + key + " is taken", () -> (Integer) get(canvas, "keyReadIndex") == (Integer) get(canvas, "keyWriteIndex"));
    }

    /** The screen on top of the canvas's menu stack. */
    static int screen(BlockCanvas canvas) {
        int[] stack = get(canvas, "stateStack");
        return stack[(Integer) get(canvas, "stackDepth")];
    }

    /** Waits for a screen and for the canvas to draw a frame of it. */
    static void waitForScreen(final BlockCanvas canvas, final int screen) throws Exception {
        waitFor("screen " + screen + " shows", () -> screen(canvas) == screen);
        final int frames = (Integer) get(canvas, "frameCounter");
        waitFor("screen " + screen + " runs", () -> (Integer) get(canvas, "frameCounter") > frames + 1);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            Field field = findField(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            return (T) field.get(target instanceof Class ? null : target);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            findField(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                    .set(target instanceof Class ? null : target, value);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Field findField(Class<?> type, String name) throws IOException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new IOException("no field " + name + " in " + type);
    }
}
