package com.ea.blockd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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
        return start(240, 320, jadLines);
    }

    static BlockCanvas start(int width, int height, String... jadLines) throws Exception {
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
        Headless.main(new String[] {"--resizableDevice", "" + width, "" + height, "--appclassloader", "system",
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

    /** Presses and releases a key, then waits until the canvas thread has taken it and acted on it. */
    static void press(final BlockCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("key " + key + " is taken", () -> (Integer) get(canvas, "keyReadIndex") == (Integer) get(canvas, "keyWriteIndex"));
        frames(canvas);
    }

    /** The screen on top of the canvas's menu stack. */
    static int screen(BlockCanvas canvas) {
        int[] stack = get(canvas, "stateStack");
        return stack[(Integer) get(canvas, "stackDepth")];
    }

    /** Waits for a screen and for the canvas to draw a frame of it. */
    static void waitForScreen(final BlockCanvas canvas, final int screen) throws Exception {
        waitFor("screen " + screen + " shows", () -> screen(canvas) == screen);
        frames(canvas);
    }

    /** Waits until the canvas thread has drawn and run two more frames. */
    static void frames(final BlockCanvas canvas) throws Exception {
        final int frames = (Integer) get(canvas, "frameCounter");
        waitFor("the canvas runs", () -> (Integer) get(canvas, "frameCounter") > frames + 1);
    }

    /** Starts a new emulator and waits for its main menu. */
    static BlockCanvas mainMenu() throws Exception {
        BlockCanvas canvas = start();
        waitForScreen(canvas, 1);
        return canvas;
    }

    /** Moves the menu selection to an item and fires it. */
    static void choose(BlockCanvas canvas, int item) throws Exception {
        while ((Integer) get(canvas, "menuSelection") != item) {
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
    }

    /** From the main menu, picks a mode in the mode menu. */
    static void chooseMode(BlockCanvas canvas, int mode) throws Exception {
        choose(canvas, 0);
        waitForScreen(canvas, 7);
        choose(canvas, mode);
    }

    /** From the main menu, starts a new game of a mode and waits until it can be played. */
    static BlockGame play(BlockCanvas canvas, int mode) throws Exception {
        chooseMode(canvas, mode);
        return waitForPlay(canvas);
    }

    /** In a game: pause, Save and Quit, Yes, back at the main menu. */
    static void saveAndQuit(BlockCanvas canvas) throws Exception {
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 26);
        choose(canvas, 3);
        waitForScreen(canvas, 35);
        press(canvas, LEFT_SOFT);
        waitForScreen(canvas, 1);
    }

    /** Waits until the game takes moves: board settled, effects done, no help page open. */
    static BlockGame waitForPlay(final BlockCanvas canvas) throws Exception {
        final BlockGame game = canvas.gameState;
        waitFor("the game can be played", () -> game.state == 6 && !(Boolean) get(game, "settling")
                && game.effectsDone && !game.paused && !(Boolean) get(game, "helpActive"));
        // The loading step that sets state 6 clears the key queue as it ends: let it end first.
        frames(canvas);
        return game;
    }

    /** Starts a new emulator holding a saved game of the mode, then continues it from the menus. */
    static BlockGame continueSaved(int mode, byte[] record) throws Exception {
        BlockCanvas canvas = mainMenu();
        putRecord(mode + 2, record);
        canvas = restart();
        waitForScreen(canvas, 1);
        chooseMode(canvas, mode);
        waitForScreen(canvas, 44);
        choose(canvas, 0);
        return waitForPlay(canvas);
    }

    /** A game of the mode with all its images loaded, whose canvas thread is parked. */
    static BlockGame parkedGame(int mode) throws Exception {
        BlockGame.showTimedHelp = false;
        BlockGame.showLivesHelp = false;
        BlockGame game = play(mainMenu(), mode);
        stop();
        Thread.sleep(200);
        return game;
    }

    static BlockCanvas canvas() {
        return (BlockCanvas) Display.getDisplay(MIDletBasic.instance).getCurrent();
    }

    static Board board(BlockGame game) {
        return get(game, "board");
    }

    static void putRecord(int index, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("bb_save_game5", false);
        store.setRecord(index, data, 0, data.length);
        store.closeRecordStore();
    }

    static byte[] getRecord(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("bb_save_game5", false);
        byte[] data = store.getRecord(index);
        store.closeRecordStore();
        return data;
    }

    /**
     * A saved game as BlockGame.save writes it: level, score, both help flags off, the mode's
     * numbers (timed: time left, points to the goal, goal, blue, red and green counts and
     * progress, board clears; lives: board clears, clear bonus, wildcards, lives, next wildcard
     * score), then the board.
     */
    static byte[] saveRecord(int level, int score, int[] numbers, byte[] board) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeInt(score);
        out.writeBoolean(false);
        out.writeBoolean(false);
        for (int number : numbers) {
            out.writeInt(number);
        }
        out.write(board);
        return bytes.toByteArray();
    }

    /**
     * A board as Board.save writes it: each column is a string of kinds (hex digits) from the
     * bottom row up; the columns given are the columns in play.
     */
    static byte[] boardRecord(int cursorX, int cursorY, String... columns) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(cursorX);
        out.writeInt(cursorY);
        int blocks = 0;
        for (int column = 0; column < 10; column++) {
            int height = column < columns.length ? columns[column].length() : 0;
            out.writeInt(height);
            blocks += height;
        }
        out.writeInt(blocks);
        out.writeInt(columns.length);
        for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 15; row++) {
                boolean filled = column < columns.length && row < columns[column].length();
                out.writeShort(filled ? Character.digit(columns[column].charAt(row), 16) : 0);
            }
        }
        return bytes.toByteArray();
    }

    /** Sets the board from a record, as a saved game loads it. */
    static void loadBoard(Board board, byte[] record) {
        board.load(new DataInputStream(new ByteArrayInputStream(record)));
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

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name + " in " + type);
    }
}
