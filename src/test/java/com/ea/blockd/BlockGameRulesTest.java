/*
 * Plays saved games through the running MIDlet and checks scoring, bonus and best-score rules in
 * BlockGame, a save/load round trip and an effect that runs down. Most tests build a save with
 * GameHost.saveRecord and boardRecord, start the emulator holding it and press FIRE on the
 * cursor's group. They then wait on fields read by reflection until the expected state appears.
 * The After hook parks the canvas thread so that a finished game stops playing.
 */
package com.ea.blockd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class BlockGameRulesTest {

    @After
    public void stop() {
        GameHost.stop();
    }

    private static int number(BlockGame game, String name) {
        return GameHost.get(game, name);
    }

    @Test
    public void fullMeterPutsItsSpecialOnTheNextBoard() throws Exception {
        // The cursor's kind-1 group is 15 + 14 = 29 blocks, so the expected score 841 is 29
        // squared; the meter counts and progress start at zero.
        byte[] board = GameHost.boardRecord(0, 0, "111111111111111", "11111111111111", "2");
        final BlockGame game = GameHost.continueSaved(0, GameHost.saveRecord(0, 0,
                new int[] {100000, 5000, 5000, 0, 0, 0, 0, 0, 0, 0}, board));
        GameHost.press(GameHost.canvas(), GameHost.FIRE);
        GameHost.waitFor("the next board", () -> game.level == 1 && number(game, "blueCount") == 0);
        assertEquals(841, game.score);
        assertEquals(0, number(game, "blueCount"));
        assertEquals(41, number(game, "blueProgress"));
        assertEquals(1, number(game, "blueBar"));
        int spreaders = 0;
        // Counts cells of the new board whose low four bits are 8; exactly one such cell is
        // expected.
        for (short[] column : (short[][]) GameHost.get(GameHost.board(game), "grid")) {
            for (short cell : column) {
                spreaders += (cell & 15) == 8 ? 1 : 0;
            }
        }
        assertEquals(1, spreaders);
    }

    @Test
    public void clearingTheBoardGivesAFifthOfTheGoalAndReachingTheGoalRefillsTheClock() throws Exception {
        // The two kind-1 blocks are the whole board. Clearing them scores 4 (2²) plus a fifth of
        // the 5000 goal, 1000, for 1004. That covers the 1000 points still needed, so the goal and
        // the points to it both become 6000 and the clock rises from 30000 to above 100000.
        byte[] board = GameHost.boardRecord(0, 0, "11");
        final BlockGame game = GameHost.continueSaved(0, GameHost.saveRecord(0, 0,
                new int[] {30000, 1000, 5000, 0, 0, 0, 0, 0, 0, 0}, board));
        GameHost.press(GameHost.canvas(), GameHost.FIRE);
        GameHost.waitFor("the goal is raised", () -> number(game, "pointsToBonus") == 6000);
        assertEquals(1004, game.score);
        assertEquals(1, game.boardClears);
        assertEquals(6000, number(game, "bonusTarget"));
        assertEquals(6000, number(game, "pointsToBonus"));
        assertTrue(number(game, "timeLeft") > 100000);
    }

    @Test
    public void wildcardsComeEveryTenThousandPointsUpToNine() throws Exception {
        byte[] board = GameHost.boardRecord(0, 0, "11", "33", "45");
        // Lives mode: the score of 19996 plus 4 for the pair lands on 20000. The next-wildcard
        // mark starts at 10000 and ends at 30000, passing both 10000 and 20000, yet wildcards only
        // go from 8 to 9.
        final BlockGame game = GameHost.continueSaved(1, GameHost.saveRecord(0, 19996,
                new int[] {0, 0, 8, 30, 10000}, board));
        GameHost.press(GameHost.canvas(), GameHost.FIRE);
        GameHost.waitFor("the wildcards are counted", () -> number(game, "nextWildcardScore") == 30000);
        assertEquals(20000, game.score);
        assertEquals(9, number(game, "wildcards"));
        assertEquals(30000, number(game, "nextWildcardScore"));
        assertEquals("Extra wildcard!", GameHost.get(game, "messageText"));
    }

    @Test
    public void bestScoreFlagsFollowTheMode() throws Exception {
        // The parked canvas thread leaves finishTurn to run on the test thread without the game
        // loop changing the fields.
        BlockGame game = GameHost.parkedGame(0);
        BlockCanvas canvas = GameHost.canvas();
        game.mode = 0;
        game.score = 10;
        game.level = 1;
        game.boardClears = 2;
        canvas.timedBestScore = 10;
        canvas.timedBestLevel = 0;
        canvas.timedBestClears = 1;
        // Timed mode: a score of 10 only ties the best of 10, so there is no score flag; level 1
        // beats 0, and 2 clears beat 1.
        game.finishTurn();
        assertEquals(BlockGame.FLAG_LEVEL | BlockGame.FLAG_STREAK, game.newRecords);
        assertEquals(1, canvas.timedBestLevel);
        game.mode = 1;
        canvas.livesBestScore = 5;
        canvas.livesBestLevel = 1;
        // Lives mode compares against the lives bests instead: score 10 beats 5 and level 1 only
        // ties 1, so only the score flag is expected.
        game.finishTurn();
        assertEquals(BlockGame.FLAG_SCORE, game.newRecords);
        assertEquals(10, canvas.livesBestScore);
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        for (byte mode = 0; mode < 2; mode++) {
            BlockGame game = new BlockGame(null);
            int[] numbers = mode == 0 ? new int[] {61000, 400, 7000, 2, 1, 3, 500, 600, 700, 4}
                    : new int[] {3, 2000, 5, 17, 40000};
            byte[] record = GameHost.saveRecord(6, 32100, numbers, GameHost.boardRecord(2, 1, "12", "345", "6", "17"));
            game.load(new DataInputStream(new ByteArrayInputStream(record)), mode);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            // With false, save must write back exactly the bytes that load read, for both modes'
            // number layouts.
            game.save(new DataOutputStream(saved), mode, false);
            assertArrayEquals(record, saved.toByteArray());
            assertEquals(6, game.level);
            // Saving with true is expected to leave the game's score at 0 afterwards.
            game.save(new DataOutputStream(new ByteArrayOutputStream()), mode, true);
            assertEquals(0, game.score);
        }
    }

    @Test
    public void effectRunsOutOfParticles() throws Exception {
        BlockGame game = GameHost.parkedGame(1);
        EffectSystem effect = new EffectSystem((short) 3, 0, false);
        game.addEffect(effect);
        for (int cell = 0; cell < 3; cell++) {
            // Three particles of kinds 1 to 3, at x 20, 37 and 54 and y 200.
            effect.spawn(cell + 1, 20 + cell * 17, 200);
        }
        effect.start();
        assertTrue(effect.isActive());
        Image screen = Image.createImage(240, 320);
        long end = System.currentTimeMillis() + 20000;
        // Painting drives the effect; the 20-second cap makes an effect that never ends fail the
        // test instead of hanging it.
        while (effect.isActive() && System.currentTimeMillis() < end) {
            effect.paint(screen.getGraphics());
            Thread.sleep(20);
        }
        assertFalse(effect.isActive());
        assertTrue(effect.isFinished());
    }
}
