/*
 * Covers start-up and lifecycle: the two splash images before the menu, the notice on a wide
 * screen, settings, a score name and a save kept over a restart, and the host's pause, resume and
 * destroy calls. The lifecycle calls go through MicroEmulator's MIDletAccess, as the host would
 * make them.
 */
package com.ea.blockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {

    @After
    public void stop() {
        GameHost.stop();
    }

    @Test
    public void splashScreensThenMainMenu() throws Exception {
        final BlockCanvas canvas = GameHost.start();
        // The two splashes are told apart only by titleImage width, 120 and then 200.
        GameHost.waitFor("the first splash", () -> canvas.titleImage != null && canvas.titleImage.getWidth() == 120);
        GameHost.waitFor("the second splash", () -> canvas.titleImage != null && canvas.titleImage.getWidth() == 200);
        GameHost.waitForScreen(canvas, 1);
        assertEquals(5, (int) (Integer) GameHost.get(canvas, "menuCount"));
        String[] labels = GameHost.get(canvas, "menuLabels");
        assertEquals("Play", labels[0]);
    }

    @Test
    public void wideScreenShowsTheRotateNotice() throws Exception {
        BlockCanvas canvas = GameHost.start(320, 240);
        final MIDletBasic midlet = MIDletBasic.instance;
        // At 320 by 240 the static wrongOrientation flag is raised instead of the menu being
        // reached.
        GameHost.waitFor("the rotate notice", () -> (Boolean) GameHost.get(BlockCanvas.class, "wrongOrientation"));
        GameHost.set(canvas, "exitRequested", true);
        GameHost.waitFor("the MIDlet ends", () -> (Boolean) GameHost.get(midlet, "destroyed"));
        // The flag is static, so it is reset here or it would carry into later tests in the same
        // JVM.
        GameHost.set(BlockCanvas.class, "wrongOrientation", false);
    }

    @Test
    public void settingsScoresAndSavedGameOutliveARestart() throws Exception {
        // Timed help is switched off so that play starts at once.
        BlockGame.showTimedHelp = false;
        BlockCanvas canvas = GameHost.mainMenu();
        GameHost.choose(canvas, 1);
        GameHost.waitForScreen(canvas, 11);
        GameHost.choose(canvas, 1);
        GameHost.waitFor("sound is off", () -> !(Boolean) GameHost.get(GameHost.canvas(), "soundEnabled"));
        ((String[]) GameHost.get(canvas, "timedNames"))[0] = "KEPT";
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitForScreen(canvas, 1);
        BlockGame game = GameHost.play(canvas, 0);
        // The level reached is kept so the continued game can be compared against it after the
        // restart.
        int level = game.level;
        GameHost.saveAndQuit(canvas);

        canvas = GameHost.restart();
        GameHost.waitForScreen(canvas, 1);
        assertFalse((Boolean) GameHost.get(canvas, "soundEnabled"));
        assertEquals("KEPT", ((String[]) GameHost.get(canvas, "timedNames"))[0]);
        // The first-save flag shows the save outlived the restart, and item 0 on screen 44
        // continues it at the same level.
        assertTrue((Boolean) GameHost.get(canvas, "firstSaveExists"));
        GameHost.chooseMode(canvas, 0);
        GameHost.waitForScreen(canvas, 44);
        GameHost.choose(canvas, 0);
        assertEquals(level, GameHost.waitForPlay(canvas).level);
    }

    @Test
    public void hostPauseBringsThePauseMenuAndDestroySavesTheGame() throws Exception {
        BlockGame.showLivesHelp = false;
        BlockCanvas canvas = GameHost.mainMenu();
        GameHost.play(canvas, 1);
        MIDlet midlet = MIDletBasic.instance;
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // pauseApp and then startApp, 200 ms apart, must land on the pause menu, screen 26, rather
        // than back in play.
        host.pauseApp();
        Thread.sleep(200);
        host.startApp();
        GameHost.waitForScreen(canvas, 26);
        GameHost.choose(canvas, 0);
        GameHost.waitForPlay(canvas);
        // Resuming leaves record 3 at 4 bytes. destroyApp(true) then writes a longer save.
        assertEquals(4, GameHost.getRecord(3).length);
        host.destroyApp(true);
        assertTrue(GameHost.getRecord(3).length > 4);
    }
}
