/*
 * Walks the menu screens of a started game: both score tables, scrolling help pages, option
 * toggles and the score reset, the about text, the more-games link, exit confirmation, and audio
 * players that follow the sound setting. Most checks read private fields of the canvas and other
 * classes by name through GameHost.get, so renaming those fields breaks these tests. Screens are
 * told apart only by the numbers passed to waitForScreen.
 */
package com.ea.blockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuScreensTest {

    @After
    public void stop() {
        GameHost.stop();
    }

    /**
     * Scans the whole actionQueue for a packed entry with the type in the upper 16 bits and the
     * argument in the lower 16. For type 11 and argument 1 the value sought is 11 << 16 | 1, which
     * is 720897. Shift binds tighter than |, so no parentheses are needed. A match in any slot
     * counts.
     */
    private static boolean queued(BlockCanvas canvas, int type, int arg) {
        for (int entry : (int[]) GameHost.get(canvas, "actionQueue")) {
            if (entry == (type << 16 | arg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bothScoreTables() throws Exception {
        final BlockCanvas canvas = GameHost.mainMenu();
        // Menu item 3 opens the tables on screen 45, with table 0 queued first.
        GameHost.choose(canvas, 3);
        GameHost.waitForScreen(canvas, 45);
        assertTrue(queued(canvas, 11, 0));
        GameHost.press(canvas, GameHost.DOWN);
        // Down switches to table 1 and queues type 13 with 29. Up goes back to table 0 with 70.
        GameHost.waitFor("the lives-mode table", () -> queued(canvas, 11, 1) && queued(canvas, 13, 29));
        GameHost.press(canvas, GameHost.UP);
        GameHost.waitFor("the timed-mode table", () -> queued(canvas, 11, 0) && queued(canvas, 13, 70));
        // The right soft key returns to screen 1, where StartTest finds the menu labels.
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 1);
    }

    @Test
    public void helpScreensScroll() throws Exception {
        BlockCanvas canvas = GameHost.mainMenu();
        GameHost.choose(canvas, 2);
        GameHost.waitForScreen(canvas, 19);
        GameHost.choose(canvas, 0);
        GameHost.waitForScreen(canvas, 36);
        // Offsets count down as the text scrolls: one press takes 51 to 39, a step of 12, and
        // turns on the top arrow.
        assertEquals(51, (int) (Integer) GameHost.get(canvas, "scrollOffset"));
        GameHost.press(canvas, GameHost.DOWN);
        assertEquals(39, (int) (Integer) GameHost.get(canvas, "scrollOffset"));
        assertTrue((Boolean) GameHost.get(canvas, "showTopArrow"));
        int limit = GameHost.get(canvas, "scrollLimitB");
        assertTrue(limit < 39);
        // The loop stops once the offset is at or below scrollLimitB. The extra press after it
        // proves the offset is clamped at the limit, not carried past it, and that the bottom
        // arrow is then off.
        while ((Integer) GameHost.get(canvas, "scrollOffset") > limit) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.press(canvas, GameHost.DOWN);
        assertEquals(limit, (int) (Integer) GameHost.get(canvas, "scrollOffset"));
        assertFalse((Boolean) GameHost.get(canvas, "showBottomArrow"));
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 19);
        // The second help page also starts at 51, and down followed by up returns there with no
        // top arrow.
        GameHost.choose(canvas, 1);
        GameHost.waitForScreen(canvas, 37);
        GameHost.press(canvas, GameHost.DOWN);
        GameHost.press(canvas, GameHost.UP);
        assertEquals(51, (int) (Integer) GameHost.get(canvas, "scrollOffset"));
        assertFalse((Boolean) GameHost.get(canvas, "showTopArrow"));
    }

    @Test
    public void optionsToggleAndResetScoresAfterConfirmation() throws Exception {
        final BlockCanvas canvas = GameHost.mainMenu();
        // The best score and the first table name are changed first, so the reset below can be
        // seen to restore them.
        canvas.timedBestScore = 777;
        ((String[]) GameHost.get(canvas, "timedNames"))[0] = "GONE";
        GameHost.choose(canvas, 1);
        GameHost.waitForScreen(canvas, 11);
        boolean vibration = GameHost.get(BlockCanvas.class, "vibrationEnabled");
        // Items 1, 2 and 3 flip sound, vibration and hints. Vibration is a static field, so it is
        // compared with the value read before.
        GameHost.choose(canvas, 1);
        GameHost.choose(canvas, 2);
        GameHost.choose(canvas, 3);
        String[] labels = GameHost.get(canvas, "menuLabels");
        assertEquals("Sound: Off", labels[1]);
        assertEquals(!vibration, GameHost.get(BlockCanvas.class, "vibrationEnabled"));
        assertFalse(canvas.hintsEnabled);
        // Turning hints back on also sets both static help flags.
        GameHost.choose(canvas, 3);
        assertTrue(canvas.hintsEnabled);
        assertTrue(BlockGame.showTimedHelp && BlockGame.showLivesHelp);
        GameHost.choose(canvas, 0);
        GameHost.waitForScreen(canvas, 18);
        // Item 0 only asks on screen 18. Nothing is cleared until the left soft key confirms,
        // after which the best score is 0 and ACE heads the table again.
        assertEquals(777, canvas.timedBestScore);
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        GameHost.waitForScreen(canvas, 11);
        assertEquals(0, canvas.timedBestScore);
        assertEquals("ACE", ((String[]) GameHost.get(canvas, "timedNames"))[0]);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        BlockCanvas canvas = GameHost.mainMenu();
        GameHost.choose(canvas, 4);
        GameHost.waitForScreen(canvas, 23);
        String text = String.join(" ", (String[]) GameHost.get(canvas, "aboutLines"));
        // The message argument prints the joined text if the check fails.
        assertTrue(text, text.endsWith("Version 1.0.0"));
    }

    @Test
    public void moreGamesAsksTheHostToOpenTheLink() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener and the wait below both lock the list, since they can run on different
        // threads.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        // With an info URL in the descriptor, the menu has a More Games label at index 5.
        // StartTest's plain start counts five items.
        BlockCanvas canvas = GameHost.start("MIDlet-Info-URL: http://localhost/more");
        GameHost.waitForScreen(canvas, 1);
        assertEquals("More Games", ((String[]) GameHost.get(canvas, "menuLabels"))[5]);
        GameHost.choose(canvas, 5);
        // Choosing it must reach the host as a message that contains the URL.
        GameHost.waitFor("the host is asked for the link", () -> {
            synchronized (messages) {
                return messages.toString().contains("http://localhost/more");
            }
        });
    }

    @Test
    public void exitAfterTheConfirmation() throws Exception {
        BlockCanvas canvas = GameHost.mainMenu();
        final MIDletBasic midlet = MIDletBasic.instance;
        // Right soft from the menu opens the exit prompt on screen 10, and right soft again backs
        // out. The MIDlet is destroyed only when the left soft key answers the second prompt, sent
        // here through keyPressed directly.
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 10);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 1);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 10);
        canvas.keyPressed(GameHost.LEFT_SOFT);
        GameHost.waitFor("the MIDlet is destroyed", () -> (Boolean) GameHost.get(midlet, "destroyed"));
    }

    @Test
    public void soundReachesThePlayersOnlyWhenOn() throws Exception {
        BlockCanvas canvas = GameHost.mainMenu();
        // The players array is read once and watched in place, so this depends on its slots being
        // set and cleared, not on the array being replaced.
        final Object[] players = GameHost.get(AudioController.class, "players");
        GameHost.waitFor("the theme reaches its player", () -> players[0] != null);
        GameHost.choose(canvas, 1);
        GameHost.waitForScreen(canvas, 11);
        GameHost.choose(canvas, 1);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 1);
        GameHost.waitForScreen(canvas, 1);
        // With sound turned off in options and back on the menu, every slot is cleared.
        for (Object player : players) {
            assertNull(player);
        }
        GameHost.choose(canvas, 1);
        GameHost.waitForScreen(canvas, 11);
        GameHost.choose(canvas, 1);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 1);
        // Turning sound back on brings a player into slot 0 again.
        GameHost.waitFor("the theme plays again", () -> players[0] != null);
        assertNotNull(players[0]);
    }
}
