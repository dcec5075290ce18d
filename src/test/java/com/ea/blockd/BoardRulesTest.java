/*
 * Checks Board's rules directly on the board of one parked lives-mode game shared by every test:
 * grouping, markers and specials, scoring, settling, move detection and refill. Each test loads a
 * board from strings of hex kinds, calls Board methods on the test thread and reads private fields
 * by reflection.
 */
package com.ea.blockd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardRulesTest {

    private static BlockGame game;
    private Board board;

    @BeforeClass
    public static void loadGame() throws Exception {
        // Loaded once for the class; the canvas thread is parked, so only the tests change this
        // board.
        game = GameHost.parkedGame(1);
    }

    @AfterClass
    public static void stop() {
        GameHost.stop();
    }

    @Before
    public void setUp() {
        board = GameHost.board(game);
    }

    private void load(int cursorX, int cursorY, String... columns) throws Exception {
        GameHost.loadBoard(board, GameHost.boardRecord(cursorX, cursorY, columns));
    }

    private int kind(int column, int row) {
        return ((short[][]) GameHost.get(board, "grid"))[column][row] & 15;
    }

    private void settle() {
        // No step limit: a board whose advanceState never returns false hangs the test.
        while (board.advanceState()) {
        }
    }

    @Test
    public void floodFillJoinsTouchingBlocksOfOneColour() throws Exception {
        // The 1s at (0,0), (0,1), (1,0), (2,0) and (2,1) touch, giving a group of 5 and a score of
        // 25 = 5².
        load(0, 0, "112", "13", "11");
        assertEquals(5, board.chainCount);
        assertEquals(25, board.score);
        // Moves are relative: the cursor lands on the lone 3 at (1,1), a group of one. Two more
        // columns to the right leaves the three columns in play, and a single block cannot be
        // cleared.
        assertTrue(board.moveCursor(1, 1));
        assertEquals(1, board.chainCount);
        assertFalse(board.moveCursor(2, 0));
        assertFalse(board.clearMatches());
    }

    @Test
    public void markerJoinsEveryColourAroundIt() throws Exception {
        load(0, 0, "12", "34");
        // The marker replaces the 1 at (0,0) with kind 7 and groups it with the 2 above and the 3
        // beside it, 3 in all. A second marker on that cell is refused.
        assertTrue(board.placeMarker());
        assertEquals(7, kind(0, 0));
        assertEquals(3, board.chainCount);
        assertFalse(board.placeMarker());
        assertTrue(board.moveCursor(0, 1));
        assertTrue(board.moveCursor(0, 1));
        assertFalse(board.placeMarker());
    }

    @Test
    public void spreaderGrowsTheGroupByOneRing() throws Exception {
        // The two 1s, the 8 on top of them and the ring around them (the 2 and the 3) make 5. Once
        // columns close, only the 4 survives, now at (0,0).
        load(0, 0, "118", "23", "4");
        assertEquals(5, board.chainCount);
        assertEquals(25, board.score);
        board.clearMatches();
        settle();
        assertEquals(1, board.blockCount);
        assertEquals(4, kind(0, 0));
    }

    @Test
    public void bombReachesTwoCellsEachWayThenExplodes() throws Exception {
        // Six blocks, yet a chain of 7 is expected, scoring 49 = 7². Clearing pauses the game and
        // leaves only the 4 in column 4; the highlight then runs three ticks.
        load(0, 0, "11", "9", "2", "3", "4");
        assertEquals(7, board.chainCount);
        assertEquals(49, board.score);
        game.paused = false;
        assertTrue(board.clearMatches());
        assertTrue(game.paused);
        assertEquals(1, board.blockCount);
        assertTrue(board.tickHighlight());
        assertTrue(board.tickHighlight());
        assertTrue(board.tickHighlight());
        assertFalse(board.tickHighlight());
        // The game is shared by the whole class, so its pause is undone for the tests that follow.
        game.paused = false;
    }

    @Test
    public void bonusBlocksMultiplyWhenTheGroupIsLargeEnough() throws Exception {
        // Score is the square of the colour group times the multiplier: 3² × 5 = 45 with two bonus
        // blocks, 2² × 2 = 8 with one, and 1² × 1 = 1 when the group is a single block.
        load(0, 0, "111", "abc");
        assertEquals(2, board.bonusCount);
        assertEquals(5, board.multiplier);
        assertEquals(5, board.chainCount);
        assertEquals(45, board.score);
        load(0, 0, "11", "a");
        assertEquals(2, board.multiplier);
        assertEquals(3, board.chainCount);
        assertEquals(8, board.score);
        load(0, 0, "1", "a");
        assertEquals(1, board.multiplier);
        assertEquals(1, board.score);
    }

    @Test
    public void settlingDropsBlocksThenClosesEmptyColumns() throws Exception {
        // Clearing the 1s at (0,1) and (0,2) drops the top 2, so column 0 is 2, 2. Clearing the 5s
        // at (1,0) then empties column 1, column 2's 4s shift left, and only two columns stay in
        // play.
        load(0, 1, "2112", "55", "44");
        assertTrue(board.clearMatches());
        settle();
        assertArrayEquals(new int[] {2, 2, 2, 0, 0, 0, 0, 0, 0, 0}, (int[]) GameHost.get(board, "columnHeights"));
        assertEquals(2, kind(0, 1));
        assertEquals(2, board.chainCount);
        assertTrue(board.moveCursor(1, -1));
        assertTrue(board.clearMatches());
        settle();
        assertArrayEquals(new int[] {2, 2, 0, 0, 0, 0, 0, 0, 0, 0}, (int[]) GameHost.get(board, "columnHeights"));
        assertEquals(4, kind(1, 0));
        assertEquals(4, board.blockCount);
        assertFalse(board.moveCursor(1, 0));
    }

    @Test
    public void movesNeedTwoLinkableNeighbours() throws Exception {
        // Diagonal 1s do not count, a 6 beside a kind-7 marker does, and pairs of 8s or of 9s
        // alone give no move.
        load(0, 0, "12", "34");
        assertFalse(board.hasMoves());
        load(0, 0, "12", "14");
        assertTrue(board.hasMoves());
        load(0, 0, "3", "21");
        assertFalse(board.hasMoves());
        load(0, 0, "12", "31");
        assertFalse(board.hasMoves());
        load(0, 0, "2", "11");
        assertTrue(board.hasMoves());
        load(0, 0, "67");
        assertTrue(board.hasMoves());
        load(0, 0, "88", "99");
        assertFalse(board.hasMoves());
    }

    @Test
    public void refillCentresTheSurvivorsAndPutsSpecialsOnNewCells() throws Exception {
        load(0, 0, "1", "2");
        // The two survivors are expected to be centred in columns 4 and 5 of the 10 × 15 grid.
        // Every other cell is new and carries bit 0x40. The board ends with one each of kinds 8 to
        // 11 and 146 cells of kinds 1 to 3 (survivors included), 150 blocks in all.
        board.setupPuzzle(2, 1, 1);
        short[][] grid = GameHost.get(board, "grid");
        assertEquals(1, grid[4][0] & 0x4f);
        assertEquals(2, grid[5][0] & 0x4f);
        int[] kinds = new int[16];
        for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 15; row++) {
                if (column < 4 || column > 5 || row > 0) {
                    assertEquals(0x40, grid[column][row] & 0x40);
                }
                kinds[grid[column][row] & 15]++;
            }
        }
        assertEquals(1, kinds[10]);
        assertEquals(1, kinds[11]);
        assertEquals(1, kinds[8]);
        assertEquals(1, kinds[9]);
        assertEquals(146, kinds[1] + kinds[2] + kinds[3]);
        assertEquals(150, board.blockCount);
    }
}
