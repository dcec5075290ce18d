package com.ea.blockd;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the player's name for the high-score table in a TextBox, then hands it on to the
 * canvas, which puts it into the table of the mode just played.
 */
final class NameEntry implements CommandListener {

    private static String enteredName = "";

    private BlockCanvas canvas;

    private Display display;

    private TextBox textBox;

    NameEntry(BlockCanvas canvas, Display display) {
        this.canvas = canvas;
        this.display = display;
    }

    static String getEnteredName() {
        return enteredName;
    }

    final void show() {
        this.textBox = new TextBox(LocalizedStrings.get(36), "", 8, TextField.ANY);
        this.textBox.addCommand(new Command(LocalizedStrings.get(41), Command.OK, 1));
        this.textBox.setCommandListener(this);
        this.display.setCurrent(this.textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        enteredName = this.textBox.getString();
        this.display.setCurrent(this.canvas);
        this.canvas.runState(18, this.canvas.gameState.getMode() == 0 ? 45 : 46);
    }
}
