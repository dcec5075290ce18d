/*
 * Exercises mode 0. A Ready, Set, Go! countdown comes before a full 150-block board. A scored
 * group is followed by a new board once no moves remain, until time runs out. The help pages shown
 * at the start can be turned or skipped with the soft keys.
 */
package com.ea.blockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TimedModeTest {

    @After
    public void stop() {
        GameHost.stop();
    }

    @Test
    public void countdownBeforeTheFirstBoard() throws Exception {
        BlockGame.showTimedHelp = false;
        BlockCanvas canvas = GameHost.mainMenu();
        GameHost.chooseMode(canvas, 0);
        final BlockGame game = canvas.gameState;
        // The countdown text field is polled for each word in order.
        for (final String step : new String[] {"Ready", "Set", "Go!"}) {
            GameHost.waitFor("the countdown shows " + step, () -> step.equals(GameHost.get(game, "countdownText")));
        }
        GameHost.waitForPlay(canvas);
        assertEquals(0, game.getMode());
        // The first board always holds 150 blocks.
        assertEquals(150, GameHost.board(game).blockCount);
    }

    @Test
    public void groupScoredNewBoardThenTimeUpAndResults() throws Exception {
        byte[] board = GameHost.boardRecord(0, 0, "11", "2");
        final BlockGame game = GameHost.continueSaved(0, GameHost.saveRecord(0, 0,
                new int[] {6000, 5000, 5000, 0, 0, 0, 0, 0, 0, 0}, board));
        final Board state = GameHost.board(game);
        assertEquals(2, state.chainCount);
        GameHost.press(GameHost.canvas(), GameHost.FIRE);
        // Fire scores the group for 4 points. With no moves left, the level goes from 0 to 1 on a
        // fresh 150-block board.
        GameHost.waitFor("the group is scored", () -> game.score == 4);
        GameHost.waitFor("a new board comes when no moves remain", () -> game.level == 1 && state.blockCount == 150);
        // Time running out sets state 7, then screen 25 follows with the level record flag raised.
        GameHost.waitFor("time is up", () -> game.state == 7);
        GameHost.waitForScreen(GameHost.canvas(), 25);
        assertTrue((game.newRecords & BlockGame.FLAG_LEVEL) != 0);
    }

    /**
     * Picks the mode from the menu, waits until help is active, and calls GameHost.frames before
     * returning the game.
     */
    private static BlockGame openHelp(int mode) throws Exception {
        final BlockCanvas canvas = GameHost.mainMenu();
        GameHost.chooseMode(canvas, mode);
        GameHost.waitFor("the help opens", () -> (Boolean) GameHost.get(canvas.gameState, "helpActive"));
        GameHost.frames(canvas);
        return canvas.gameState;
    }

    @Test
    public void helpPagesTurnAndTheLastOneCloses() throws Exception {
        BlockGame.showTimedHelp = true;
        BlockGame game = openHelp(0);
        BlockCanvas canvas = GameHost.canvas();
        // The static flag is cleared as soon as help opens, so the pages show only once.
        assertFalse(BlockGame.showTimedHelp);
        // Each left soft press turns one page, 1 to 3, while help stays active. A fourth press
        // closes it and play begins.
        for (int page = 1; page <= 3; page++) {
            GameHost.press(canvas, GameHost.LEFT_SOFT);
            GameHost.frames(canvas);
            assertEquals(page, BlockGame.timedHelpPage);
            assertTrue((Boolean) GameHost.get(game, "helpActive"));
        }
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        GameHost.waitForPlay(canvas);
        // Byte 34 of record 1 reads 0 afterwards.
        assertEquals(0, GameHost.getRecord(1)[34]);
    }

    @Test
    public void skipClosesTheHelp() throws Exception {
        BlockGame.showLivesHelp = true;
        BlockGame game = openHelp(1);
        // Right soft skips from the first page, leaving the page at 0 and the flag cleared, and
        // the game still in mode 1.
        GameHost.press(GameHost.canvas(), GameHost.RIGHT_SOFT);
        GameHost.waitForPlay(GameHost.canvas());
        assertEquals(0, BlockGame.livesHelpPage);
        assertFalse(BlockGame.showLivesHelp);
        assertEquals(1, game.getMode());
    }
}
