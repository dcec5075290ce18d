package com.ea.blockd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensThenMainMenu() throws Exception {
        final BlockCanvas canvas = GameHost.start();
        GameHost.waitFor("the first splash", () -> canvas.titleImage != null && canvas.titleImage.getWidth() == 120);
        GameHost.waitFor("the second splash", () -> canvas.titleImage != null && canvas.titleImage.getWidth() == 200);
        GameHost.waitForScreen(canvas, 1);
        assertEquals(5, (int) (Integer) GameHost.get(canvas, "menuCount"));
        String[] labels = GameHost.get(canvas, "menuLabels");
        assertEquals("Play", labels[0]);
    }
}
