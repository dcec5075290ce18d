/*
 * Checks saved-game handling in mode 1: restoring a crafted save, resuming from the pause menu and
 * then saving on quit, and a new game wiping the stored save.
 */
package com.ea.blockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SavedGameTest {

    @After
    public void stop() {
        GameHost.stop();
    }

    /**
     * Only level and score vary. The rest is fixed, and continueASavedGame shows that it restores
     * to 20 lives, 5 blocks and 2 chains.
     */
    private static byte[] livesSave(int level, int score) throws Exception {
        return GameHost.saveRecord(level, score, new int[] {0, 0, 3, 20, 10000}, GameHost.boardRecord(1, 0, "11", "22", "3"));
    }

    @Test
    public void pauseMenuResumesThenSavesAndQuits() throws Exception {
        BlockGame game = GameHost.continueSaved(1, livesSave(4, 1200));
        BlockCanvas canvas = GameHost.canvas();
        // The left soft key pauses to screen 26, and item 0 resumes play. One move right then
        // shows a board score of 1.
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        GameHost.waitForScreen(canvas, 26);
        GameHost.choose(canvas, 0);
        GameHost.waitForPlay(canvas);
        GameHost.press(canvas, GameHost.RIGHT);
        assertEquals(1, GameHost.board(game).score);
        GameHost.saveAndQuit(canvas);
        assertTrue((Boolean) GameHost.get(canvas, "secondSaveExists"));
        // After save and quit, record 3 begins with the level, 4.
        assertEquals(4, GameHost.getRecord(3)[0]);
    }

    @Test
    public void continueASavedGame() throws Exception {
        BlockGame game = GameHost.continueSaved(1, livesSave(4, 1200));
        assertEquals(1, game.getMode());
        assertEquals(4, game.level);
        assertEquals(1200, game.score);
        assertEquals(20, (int) (Integer) GameHost.get(game, "lives"));
        Board board = GameHost.board(game);
        assertEquals(5, board.blockCount);
        assertEquals(2, board.chainCount);
    }

    @Test
    public void newGameErasesTheSavedOne() throws Exception {
        BlockCanvas canvas = GameHost.mainMenu();
        // The save is written straight into record 3, and the MIDlet is restarted so it loads at
        // start-up.
        GameHost.putRecord(3, livesSave(4, 1200));
        canvas = GameHost.restart();
        GameHost.waitForScreen(canvas, 1);
        GameHost.chooseMode(canvas, 1);
        GameHost.waitForScreen(canvas, 44);
        // Item 1 on screen 44 starts afresh rather than continuing, unlike item 0 in StartTest.
        GameHost.choose(canvas, 1);
        GameHost.waitForScreen(canvas, 50);
        // The help is cleared so the key press leads straight into play.
        BlockGame.showLivesHelp = false;
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        BlockGame game = GameHost.waitForPlay(canvas);
        assertEquals(0, game.level);
        assertEquals(0, game.score);
        // Record 3 then holds only 4 bytes, the same length StartTest sees before destroyApp
        // writes a save.
        assertEquals(4, GameHost.getRecord(3).length);
        assertFalse((Boolean) GameHost.get(canvas, "secondSaveExists"));
    }
}
