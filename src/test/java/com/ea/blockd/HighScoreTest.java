/*
 * Drives the high-score flow through GameHost and reflection. A finished mode-0 save leads to name
 * entry: an empty name is sent back, and a real name lands in the table. A second test calls
 * runState by hand to see where a score is inserted and what drops out. A third calls the private
 * formatScore directly.
 */
package com.ea.blockd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

public class HighScoreTest {

    /**
     * Runs after every test, failed ones included, so a running game never carries into the next
     * test.
     */
    @After
    public void stop() {
        GameHost.stop();
    }

    /**
     * Waits until the display shows a TextBox, fills in the name, and then fires the box's first
     * command straight at its listener instead of pressing a key. getCommands is not public, so it
     * is reached by reflection. The listener is read from the box's own field. Whichever command
     * was added first is the one fired.
     */
    private static void enterName(String name) throws Exception {
        final Display display = Display.getDisplay(MIDletBasic.instance);
        GameHost.waitFor("the name entry", () -> display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display.getCurrent();
        box.setString(name);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        CommandListener listener = GameHost.get(box, "listener");
        listener.commandAction((Command) ((Vector<?>) commands.invoke(box)).elementAt(0), box);
    }

    @Test
    public void resultsThenNameEntryRefusesAnEmptyNameAndFillsTheTable() throws Exception {
        byte[] board = GameHost.boardRecord(0, 0, "11", "2");
        BlockGame game = GameHost.continueSaved(0, GameHost.saveRecord(2, 6000,
                new int[] {500, 5000, 5000, 0, 0, 0, 0, 0, 0, 0}, board));
        BlockCanvas canvas = GameHost.canvas();
        GameHost.waitForScreen(canvas, 25);
        // Both flags are expected, so this save counts as a new score record and a new level
        // record at once.
        assertEquals(BlockGame.FLAG_SCORE | BlockGame.FLAG_LEVEL, game.newRecords);
        canvas.keyPressed(GameHost.LEFT_SOFT);
        // An empty name does not reach the table: the canvas goes to screen 49, and the same soft
        // key reopens entry from there.
        enterName("");
        GameHost.waitForScreen(canvas, 49);
        canvas.keyPressed(GameHost.LEFT_SOFT);
        enterName("ZED");
        GameHost.waitForScreen(canvas, 45);
        // ZED ends up fifth behind the four existing names, and its score of 6000 sits at the same
        // index 4.
        assertArrayEquals(new String[] {"ACE", "BOLT", "CUBE", "DASH", "ZED"}, (String[]) GameHost.get(canvas, "timedNames"));
        assertEquals(6000, ((int[]) GameHost.get(canvas, "timedScores"))[4]);
    }

    @Test
    public void aScoreGoesAboveEqualOnesAndPushesTheLastOut() throws Exception {
        BlockCanvas canvas = GameHost.mainMenu();
        // The host is stopped at once, so nothing else drives the canvas while runState is called
        // by hand below.
        GameHost.stop();
        canvas.gameState.mode = 1;
        canvas.gameState.score = 100000;
        canvas.gameState.level = 9;
        GameHost.set(NameEntry.class, "enteredName", "NEW");
        canvas.runState(18, 46);
        // 100000 ties GRID and is placed above it at index 1. Levels move with their names, so NEW
        // carries 9. The table stays at five, so the entry that was last no longer appears.
        assertArrayEquals(new String[] {"FLUX", "NEW", "GRID", "HEX", "JOLT"}, (String[]) GameHost.get(canvas, "livesNames"));
        assertArrayEquals(new int[] {150000, 100000, 100000, 50000, 25000}, (int[]) GameHost.get(canvas, "livesScores"));
        assertArrayEquals(new int[] {16, 9, 12, 10, 6}, (int[]) GameHost.get(canvas, "livesLevels"));
        canvas.gameState.score = 1;
        // A score of 1 is below the lowest kept score of 25000, so the table is unchanged and JOLT
        // stays fifth.
        canvas.runState(18, 46);
        assertEquals("JOLT", ((String[]) GameHost.get(canvas, "livesNames"))[4]);
    }

    @Test
    public void scoresAreGroupedByThousands() throws Exception {
        // It is invoked with a null receiver, so formatScore is static. A comma goes before each
        // group of three digits counted from the right: 12005070 splits as 12, 005, 070, keeping
        // the inner zeros.
        Method format = BlockCanvas.class.getDeclaredMethod("formatScore", int.class);
        format.setAccessible(true);
        assertEquals("999", format.invoke(null, 999));
        assertEquals("1,000", format.invoke(null, 1000));
        assertEquals("12,005,070", format.invoke(null, 12005070));
    }
}
