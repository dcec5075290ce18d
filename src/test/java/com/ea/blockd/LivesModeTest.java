/*
 * Plays out a mode-1 save to its end. A wildcard raises the chain count, fire scores the group,
 * and the leftover blocks then use up the last life. The game ends on screen 25, the same screen
 * the high-score flow starts from.
 */
package com.ea.blockd;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LivesModeTest {

    @After
    public void stop() {
        GameHost.stop();
    }

    @Test
    public void wildcardThenLeftoverBlocksCostLivesUntilGameOver() throws Exception {
        byte[] board = GameHost.boardRecord(0, 1, "21", "2", "45");
        final BlockGame game = GameHost.continueSaved(1, GameHost.saveRecord(0, 0,
                new int[] {0, 0, 1, 2, 10000}, board));
        BlockCanvas canvas = GameHost.canvas();
        Board state = GameHost.board(game);
        assertEquals(1, state.chainCount);
        GameHost.press(canvas, GameHost.KEY_1);
        // Once the wildcard count falls to zero, chainCount reads 3 instead of 1.
        GameHost.waitFor("the wildcard is placed", () -> (Integer) GameHost.get(game, "wildcards") == 0);
        assertEquals(3, state.chainCount);
        GameHost.press(canvas, GameHost.FIRE);
        GameHost.waitFor("the group is scored", () -> game.score == 9);
        GameHost.waitFor("the leftover blocks are taken", () -> (Boolean) GameHost.get(game, "clearingBoard"));
        GameHost.waitForScreen(canvas, 25);
        // By screen 25, lives are 0 and every block is gone from the board.
        assertEquals(0, (int) (Integer) GameHost.get(game, "lives"));
        assertEquals(0, state.blockCount);
    }
}
