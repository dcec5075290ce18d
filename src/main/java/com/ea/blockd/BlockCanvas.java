/*
 * Runs the whole front end of a portrait 240×320 block puzzle: a game loop in run() that paints,
 * reads keys and steps the game, a screen state machine in runState(), and storage of settings,
 * saved games and high-score tables in one record store. Each screen is described by two queues of
 * packed ints: actionQueue lists draw layers that render() paints in slot order, and pendingQueue
 * lists update handlers that run() calls after each paint. runState(1, screen) rebuilds both
 * queues, the menu entries, the soft keys and the back stack, and sets needsRedraw so the paint
 * and handler loops stop walking the old entries. Key events reach keyPressed() and keyReleased(),
 * which only fill a four-slot ring buffer and held flags that the handlers drain on the next tick.
 */
package com.ea.blockd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends GameCanvas for its off-screen buffer: render() draws into getGraphics() and
 * flushGraphics() then shows the finished frame.
 */
public final class BlockCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    private boolean exitRequested;
    /**
     * Draw layers for the current screen, painted by render() from slot 0 upward, so later pushes
     * end up on top; the main menu, for example, holds the background (1,0), the menu (3,2), the
     * heading (13,28) and last the soft keys (7,3). A push into a full queue is dropped.
     */
    private int[] actionQueue = new int[12];
    /**
     * Update handlers run once per tick by run() after painting: 1 reads menu keys, 2 steps the
     * splash screens, 24 drives the game and 100 switches high-score tables. Same packing as
     * actionQueue, four slots.
     */
    private int[] pendingQueue = new int[4];
    /**
     * Set right after a screen clears the queues; render() and the handler loop in run() clear it
     * before walking a queue and stop as soon as it turns true, so entries of a screen that has
     * just been replaced are not processed in the same pass.
     */
    private boolean needsRedraw;
    /**
     * Lowest scrollOffset allowed on the about page, recomputed by render() from the text height
     * each time that page is painted; 0 until then.
     */
    private int scrollTop = 0;
    /**
     * Lowest scrollOffset for the lives help page (screen 37); this starting value only applies
     * until render() lays that page out and stores the real limit.
     */
    private int scrollLimitA = -525;
    /**
     * Same as scrollLimitA, for the timed help page (screen 36).
     */
    private int scrollLimitB = -575;
    /**
     * Together with hidden and resumeRequested, holds back the game handler and makes the resume
     * path in run() wait before it opens the pause menu.
     */
    boolean paused;
    /**
     * Set by hideNotify() and cleared by showNotify(); the waits in run() sleep in 16 ms steps
     * while it is true.
     */
    private boolean hidden;
    /**
     * Asks run() to take the resume path on its next tick: stop audio, drop queued keys, wait
     * until visible, then open the pause menu when a game is running. Set by hideNotify() and by a
     * gap of over three seconds between ticks during play.
     */
    boolean resumeRequested;
    private volatile boolean running = true;
    /**
     * True once the main menu has been built and false after startGame(); showNotify() replays
     * effect 0 only while it is true.
     */
    private boolean gameActive = false;
    /**
     * Handshake with render(): run() raises it before painting and waits for render() to clear it
     * before flushing the frame.
     */
    private boolean painting;
    /**
     * While true the select key does not run the highlighted entry and up/down do not move the
     * highlight; screens without a live menu (popups, scroll pages, tables, results) set it, and
     * the screen prologue clears it.
     */
    private boolean actionPending = false;
    /**
     * When true the high-score layer leaves out its up/down arrows; set when the table is shown
     * after a game, where the table-switching handler is not installed.
     */
    private boolean previewHidden;
    private Image menuBackground;
    Image bottomBar;
    private Image topBar;
    Image tutorialBackground;
    Image loadBar;
    private Image borderImage;
    Image loadingBackground;
    private Image ebBackground;
    /**
     * Text styles built from packed colour values: titleStyle draws headings, menu labels and soft
     * keys, textStyle body text and the highlighted label, selectedStyle the table column headers,
     * headerStyle section headers on help and results.
     */
    public Font2 titleStyle = new Font2(15837946);
    public Font2 textStyle = new Font2(16777215);
    public Font2 selectedStyle = new Font2(15837946);
    public Font2 headerStyle = new Font2(16777215);
    /**
     * Menu box pieces drawn through setFrame(column, row): columns 0 to 2 are the left cap, middle
     * and right cap, row 0 is the plain box and row 1 the highlighted one.
     */
    private AnimatedSprite itemSprite = new AnimatedSprite();
    /**
     * Up and down arrows: frame (0,0) is drawn at y 33 and frame (0,1) at y 284 on scroll pages
     * and high-score tables.
     */
    private AnimatedSprite arrowSprite = new AnimatedSprite();
    private AnimatedSprite arrowSpriteAlt = new AnimatedSprite();
    /**
     * Soft-key labels: element 0 belongs to leftAction but is drawn right-aligned to x 228,
     * element 1 belongs to rightAction and is drawn from x 12. A null label draws nothing.
     */
    private String[] statusTexts = new String[2];
    /**
     * Splash image centred by draw layer 4; the first splash loads one image, the second replaces
     * it, and it is set to null when the splashes end.
     */
    Image titleImage;
    /**
     * Counts update-handler runs; run() forces a garbage collection whenever it is a multiple of
     * 1000 before painting.
     */
    private int frameCounter;
    /**
     * Time in milliseconds at which the current splash may advance; the resume path resets it to
     * the current time.
     */
    private long screenDeadline;
    BlockGame gameState = new BlockGame(this);
    private GameUtil progressMeter = new GameUtil(105, 25);
    private NameEntry nameEntry = new NameEntry(this, Display.getDisplay(MIDletBasic.instance));
    /**
     * Settings kept in record 1 by saveGame() and read back by initStorage(); vibrationEnabled is
     * static so the static vibrate() can check it, and languageIndex picks the text of the rotate
     * message.
     */
    private boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    boolean hintsEnabled = true;
    private int languageIndex = 0;
    /**
     * Per-mode bests shown under the high-score tables and stored in record 1; mode 0 keeps a
     * fourth value for board clears. Action 9 sets them all to zero.
     */
    int timedBestScore = 0;
    int timedBestLevel = 0;
    int timedBestCombo = 0;
    int timedBestClears = 0;
    int livesBestScore = 0;
    int livesBestLevel = 0;
    int livesBestCombo = 0;
    /**
     * Whether record 3 (mode 1) and record 2 (mode 0) hold a saved game, i.e. are longer than the
     * 4-byte placeholder; they decide whether picking a mode first offers to continue.
     */
    private boolean secondSaveExists = false;
    private boolean firstSaveExists = false;
    /**
     * Mode picked on the mode menu when that mode has a save, so screens 44 and 50 and actions 16
     * and 17 know which slot to use; -1 outside that flow and reset by startGame().
     */
    private byte lastChoice = -1;
    /**
     * Whether the scroll layer draws its up and down arrow; action 19 recomputes both after each
     * scroll step.
     */
    private boolean showTopArrow = false;
    private boolean showBottomArrow = false;
    /**
     * Time of the last auto-repeat step; a held up or down key scrolls at most once per 250 ms.
     */
    private long lastTapTime = System.currentTimeMillis();
    /**
     * Text lines wrapped once by loadAssets() and reused on every paint of the help, hint, about
     * and popup layers.
     */
    private String[] timedGoalLines;
    private String[] timedPlayLines;
    private String[] timedTipsLines;
    private String[] livesGoalLines;
    private String[] livesPlayLines;
    private String[] livesTipsLines;
    private String[] aboutLines;
    private String[] popupLines;
    private String[] timedHintLines;
    private String[] livesHintLines;
    /**
     * High-score tables, five entries per mode in descending score order; the same index in names,
     * scores and levels describes one entry. Stored in record 4.
     */
    private String[] timedNames = new String[5];
    private int[] timedScores = new int[5];
    private int[] timedLevels = new int[5];
    private String[] livesNames = new String[5];
    private int[] livesScores = new int[5];
    private int[] livesLevels = new int[5];
    /**
     * y of the first line on scroll pages; 51 is the top position and scrolling lowers it in
     * 12-pixel steps down to the page's limit.
     */
    private int scrollOffset = 0;
    /**
     * Packed actions (type << 16 | arg) run by the two soft keys, or -1 when the key does nothing;
     * a press calls runState(type, arg).
     */
    private int rightAction;
    private int leftAction;
    /**
     * Back stack of screen ids, stackDepth indexing the current screen. Action 3 lowers the depth
     * and rebuilds the screen found there. Screens 1, 25, 26, 49 and the tables reached after a
     * game reset the depth to 0, and the mode, help and link menus set it to 1.
     */
    private int[] stateStack = new int[4];
    private int stackDepth = 0;
    /**
     * Set when the pause menu (screen 26) is built and cleared by the main menu; switching sound
     * back on plays effect 1 only while it is set.
     */
    private boolean gameOverShown = false;
    /**
     * Result of testRecordStore(); while false readRecord() returns null, writeRecord() returns
     * false and action 10 treats both save flags as false.
     */
    private static boolean storageAvailable;
    /**
     * Up to eight menu entries: label and packed action. menuCount is how many are filled and
     * menuSelection is the highlighted index, -1 when no entry may be activated.
     */
    private String[] menuLabels = new String[8];
    private int[] menuActions = new int[8];
    private int menuCount;
    private int menuSelection;
    /**
     * Outcome of the queue scans run() makes when the screen turns sideways during play; 1 means
     * the pause menu is opened.
     */
    private byte pendingRoute = -1;
    /**
     * True while the canvas is wider than 240; the loop then skips painting, updates and resume
     * handling, and render() draws a rotate message instead.
     */
    private static boolean wrongOrientation;
    /**
     * Ring buffer of pressed key codes: keyPressed() writes at keyWriteIndex and the handlers read
     * from keyReadIndex, both advanced modulo 4 by masking with 3. Equal indices mean empty, so
     * three unread presses fit; a fourth makes the indices equal again and the buffer reads as
     * empty.
     */
    private int[] keyQueue = new int[4];
    private int keyWriteIndex = 0;
    private int keyReadIndex = 0;
    /**
     * Held state for up (index 0) and down (index 1) used for auto-repeat scrolling; indices 2 and
     * 3 are only cleared by resetKeys().
     */
    private boolean[] keyHeld = new boolean[4];
    AudioController audio = new AudioController();

    /**
     * Zeroes every slot; 0 is the empty marker, so an entry of type 0 with argument 0 cannot be
     * stored.
     */
    private static void clearQueue(int[] queue) {
        for (int index = 0; index < queue.length; index++) {
            queue[index] = 0;
        }
    }

    // entries pack the type in the high 16 bits and the argument in the low 16 bits
    private static void pushAction(int[] queue, int type, int arg) {
        // Takes the first empty slot; when the queue is full the entry is dropped without notice.
        // Example: type 13 with arg 28 packs to 851996; a negative arg such as -5 is stored as
        // 65531 and comes back as -5 through the (short) casts in the readers.
        for (int slot = 0; slot < queue.length; slot++) {
            if (queue[slot] == 0) {
                queue[slot] = type << 16 | arg & 0xffff;
                return;
            }
        }
    }

    /**
     * Clears the first entry whose type is 1 and reports whether one was found; screens 45 and 46
     * use it to remove the menu-input handler before installing handler 100.
     */
    private static boolean removeOneStep(int[] queue, int type) {
        for (int slot = 0; slot < queue.length; slot++) {
            if (queue[slot] != 0 && queue[slot] >> 16 == 1) {
                queue[slot] = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the argument of the first entry with the given type and returns the old argument
     * as a signed 16-bit value, or 0 when there is no such entry, so a missing entry and an old
     * argument of 0 look alike. Handler 100 relies on the return value to flip the high-score
     * table.
     */
    private static int replaceAction(int[] queue, int type, int arg) {
        for (int slot = 0; slot < queue.length; slot++) {
            if (queue[slot] != 0 && queue[slot] >> 16 == type) {
                short oldArg = (short) queue[slot];
                queue[slot] = type << 16 | arg & 0xffff;
                return oldArg;
            }
        }
        return 0;
    }

    /**
     * Looks for an entry exactly equal to type 24 with argument 0, the game handler that
     * startGame() and action 12 install; callers use it as the test for a game in progress.
     */
    private static boolean containsGameAction(int[] queue, int type, int arg) {
        int GAME_ACTION = 24 << 16;
        for (int slot = 0; slot < queue.length; slot++) {
            if (queue[slot] == GAME_ACTION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same packing as pushAction(), for soft-key and menu actions that are stored rather than
     * queued.
     */
    private static int packAction(int type, int arg) {
        return type << 16 | arg & 0xffff;
    }

    private void setSoftKeys(String leftLabel, int leftAction, String rightLabel, int rightAction) {
        setSoftKeyLabels(leftLabel, rightLabel);
        this.leftAction = leftAction;
        this.rightAction = rightAction;
    }

    public final void setSoftKeyLabels(String left, String right) {
        this.statusTexts[1] = right;
        this.statusTexts[0] = left;
    }

    /**
     * Inserts a comma every three digits by peeling off the last three digits at a time and
     * zero-padding each group below the leading one. Trace for 1005: 1005 % 1000 = 5, padded to
     * "005", suffix ",005", score becomes 1, result "1,005". Values below 1000, negatives
     * included, come back as plain numbers.
     */
    private static String formatScore(int score) {
        String suffix = "";
        while (score >= 1000) {
            String groupText;
            if ((groupText = String.valueOf(score % 1000)).length() < 3) {
                groupText = "000".substring(groupText.length()) + groupText;
            }
            suffix = "," + groupText + suffix;
            score /= 1000;
        }
        return score + suffix;
    }

    /**
     * Fills both tables with default entries in descending score order, which the insertion in
     * action 18 and the fifth-place test in screen 25 rely on; used for a new or unusable store
     * and by the reset action.
     */
    private void resetHighScores() {
        this.timedNames[0] = "ACE";
        this.timedNames[1] = "BOLT";
        this.timedNames[2] = "CUBE";
        this.timedNames[3] = "DASH";
        this.timedNames[4] = "ECHO";
        this.timedScores[0] = 200000;
        this.timedScores[1] = 100000;
        this.timedScores[2] = 50000;
        this.timedScores[3] = 25000;
        this.timedScores[4] = 5000;
        this.timedLevels[0] = 20;
        this.timedLevels[1] = 15;
        this.timedLevels[2] = 10;
        this.timedLevels[3] = 5;
        this.timedLevels[4] = 2;
        this.livesNames[0] = "FLUX";
        this.livesNames[1] = "GRID";
        this.livesNames[2] = "HEX";
        this.livesNames[3] = "JOLT";
        this.livesNames[4] = "KITE";
        this.livesScores[0] = 150000;
        this.livesScores[1] = 100000;
        this.livesScores[2] = 50000;
        this.livesScores[3] = 25000;
        this.livesScores[4] = 5000;
        this.livesLevels[0] = 16;
        this.livesLevels[1] = 12;
        this.livesLevels[2] = 10;
        this.livesLevels[3] = 6;
        this.livesLevels[4] = 2;
    }

    /**
     * Reads record 4 in the layout saveHighScores() writes: per mode five entries of int score,
     * int level and UTF name, timed table first. A read that fails part way leaves the remaining
     * entries at their current values.
     */
    private void loadHighScores() {
        ByteArrayInputStream stream = new ByteArrayInputStream(readRecord("bb_save_game5", 4));
        DataInputStream data = new DataInputStream(stream);
        try {
            for (int index = 0; index < 5; index++) {
                this.timedScores[index] = data.readInt();
                this.timedLevels[index] = data.readInt();
                this.timedNames[index] = data.readUTF();
            }
            for (int index = 0; index < 5; index++) {
                this.livesScores[index] = data.readInt();
                this.livesLevels[index] = data.readInt();
                this.livesNames[index] = data.readUTF();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes both tables in the order loadHighScores() reads; a failed write is ignored and the
     * tables stay as they are in memory.
     */
    private void saveHighScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(stream);
        try {
            for (int index = 0; index < 5; index++) {
                data.writeInt(this.timedScores[index]);
                data.writeInt(this.timedLevels[index]);
                data.writeUTF(this.timedNames[index]);
            }
            for (int index = 0; index < 5; index++) {
                data.writeInt(this.livesScores[index]);
                data.writeInt(this.livesLevels[index]);
                data.writeUTF(this.livesNames[index]);
            }
            writeRecord("bb_save_game5", stream.toByteArray(), 4);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws a nine-slice frame: the image splits into columns of leftW, the remaining middle width
     * and rightW, and rows of topH, the middle height and bottomH. Each piece is drawn by clipping
     * to its target cell and shifting the whole image so only that piece shows; corners appear
     * once and middle pieces repeat across the width and height.
     */
    public static void drawTiledFrame(javax.microedition.lcdui.Graphics graphics, Image image, int x, int y, int width, int height, int leftW, int rightW, int topH, int bottomH) {
        // Example: a 132-pixel-wide image with 44-pixel caps gives middleW 44; for width 240
        // rightEdge is 196, middle tiles go to x 44, 88, 132 and 176, and the right cap drawn at
        // 196 covers what the last tile left past it.
        int middleW = image.getWidth() - (leftW + rightW);
        int middleH = image.getHeight() - (topH + bottomH);
        int rightOffset = leftW + middleW;
        int bottomOffset = topH + middleH;
        int rightEdge = width - rightW;
        int bottomEdge = height - bottomH;

        graphics.setClip(0, y, leftW, topH);
        graphics.drawImage(image, 0, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        // A middle size of zero or less would make the loop step non-positive, so that strip is
        // skipped instead.
        if (middleW > 0) {
            for (int sx = leftW; sx < rightEdge; sx += middleW) {
                graphics.setClip(sx + 0, y, middleW, topH);
                graphics.drawImage(image, sx + 0 - leftW, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            }
        }
        graphics.setClip(rightEdge + 0, y, rightW, topH);
        graphics.drawImage(image, rightEdge + 0 - rightOffset, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);

        if (middleH > 0) {
            for (int sy = topH; sy < bottomEdge; sy += middleH) {
                graphics.setClip(0, y + sy, leftW, middleH);
                graphics.drawImage(image, 0, y + sy - topH, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                if (middleW > 0) {
                    for (int sx = leftW; sx < rightEdge; sx += middleW) {
                        graphics.setClip(sx + 0, y + sy, middleW, middleH);
                        graphics.drawImage(image, sx + 0 - leftW, y + sy - topH, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                    }
                }
                graphics.setClip(rightEdge + 0, y + sy, rightW, middleH);
                graphics.drawImage(image, rightEdge + 0 - rightOffset, y + sy - topH, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            }
        }

        // The bottom row is drawn only when it has height, while the top row is drawn regardless
        // and a zero topH just gives an empty clip.
        if (bottomH > 0) {
            graphics.setClip(0, y + bottomEdge, leftW, bottomH);
            graphics.drawImage(image, 0, y + bottomEdge - bottomOffset, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            if (middleW > 0) {
                for (int sx = leftW; sx < rightEdge; sx += middleW) {
                    graphics.setClip(sx + 0, y + bottomEdge, middleW, bottomH);
                    graphics.drawImage(image, sx + 0 - leftW, y + bottomEdge - bottomOffset, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                }
            }
            graphics.setClip(rightEdge + 0, y + bottomEdge, rightW, bottomH);
            graphics.drawImage(image, rightEdge + 0 - rightOffset, y + bottomEdge - bottomOffset, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }

        // Restores the full-screen clip so layers painted afterwards are not cut to the last
        // piece.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Both labels sit at y 301; label 0 is placed so its right end lands at x 228, and a null
     * label contributes no width.
     */
    public final void paintSoftKeys(javax.microedition.lcdui.Graphics graphics) {
        int x = 228 - (this.statusTexts[0] != null ? this.titleStyle.stringWidth(this.statusTexts[0]) : 0);
        if (this.statusTexts[0] != null) {
            this.titleStyle.drawString(graphics, this.statusTexts[0], x, 301);
        }
        if (this.statusTexts[1] != null) {
            this.titleStyle.drawString(graphics, this.statusTexts[1], 12, 301);
        }
    }

    /**
     * Background of every menu screen (layer 1): the menu background tiled across with 44-pixel
     * caps below the top bar, its height doubled when under 160 (120 becomes 240), then the bottom
     * bar at the screen bottom and the top bar over the top.
     */
    public final void paintTitle(javax.microedition.lcdui.Graphics graphics) {
        drawTiledFrame(graphics, menuBackground, 0, topBar.getHeight(), 240,
                menuBackground.getHeight() < 160 ? menuBackground.getHeight() << 1 : menuBackground.getHeight(), 44, 44, 0, 0);
        graphics.drawImage(bottomBar, 0, 320 - bottomBar.getHeight(),
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        graphics.drawImage(topBar, 0, 0, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /**
     * Draws one centred menu box, frame choosing the plain or highlighted row. When width fits in
     * three sprite widths the three columns are drawn side by side; otherwise a left cap, as many
     * middle pieces as fit, and a right cap mirrored to the box's right edge.
     */
    private void drawMenuBox(javax.microedition.lcdui.Graphics graphics, int frame, int y, int width) {
        int spriteWidth = this.itemSprite.frameWidth;
        int tripleWidth = spriteWidth * 3;
        if (width <= tripleWidth) {
            int x = 240 - tripleWidth >> 1;
            for (int col = 0; col < 3; col++) {
                this.itemSprite.setFrame(col, frame);
                this.itemSprite.paint(graphics, x, y);
                x += spriteWidth;
            }
        } else {
            int x = 240 - width >> 1;
            this.itemSprite.setFrame(0, frame);
            this.itemSprite.paint(graphics, x, y);
            int col = x + spriteWidth;
            int remaining = width - spriteWidth;
            this.itemSprite.setFrame(1, frame);
            // Example: sprite width 20 and width 100 give x 70; the left cap goes at 70, middles
            // at 90, 110 and 130 while more than 20 pixels remain, and the right cap at 240 - 70 -
            // 20 = 150, so the box spans 70 to 170.
            while (remaining > spriteWidth) {
                this.itemSprite.paint(graphics, col, y);
                col += spriteWidth;
                remaining -= spriteWidth;
            }
            this.itemSprite.setFrame(2, frame);
            this.itemSprite.paint(graphics, 240 - x - spriteWidth, y);
        }
    }

    /**
     * Dispatches one action: type 1 builds the screen whose id is arg, the other types react to
     * menu choices, soft keys and scroll keys and mostly end by building a screen through a nested
     * call, as action 3 does with runState(1, id). The loop repeats only for action 23.
     */
    final void runState(int action, int arg) {
        try {
            while (true) {
                switch (action) {
                case 1:
                    // Prologue for every screen: drop queued keys, clear both queues, put the
                    // background first so it is painted under everything, and install handler 1
                    // with the screen id; needsRedraw makes a running paint or handler loop stop
                    // on the old entries.
                    resetKeys();
                    clearQueue(this.actionQueue);
                    pushAction(this.actionQueue, 1, 0);
                    clearQueue(this.pendingQueue);
                    this.needsRedraw = true;
                    this.actionPending = false;
                    this.menuCount = 0;
                    this.menuSelection = -1;
                    pushAction(this.pendingQueue, 1, arg);
                    switch (arg) {
                    // Main menu: entries open the mode menu (7), options (11), help (19), the
                    // tables via 48 and the about page (23), plus a link entry when the MIDlet
                    // enables it. The depth goes to 0, and leftAction opens the exit confirmation.
                    case 1:
                        pushMenuItem(LocalizedStrings.get(49), 1, 7);
                        pushMenuItem(LocalizedStrings.get(44), 1, 11);
                        pushMenuItem(LocalizedStrings.get(21), 1, 19);
                        pushMenuItem(LocalizedStrings.get(60), 1, 48);
                        pushMenuItem(LocalizedStrings.get(0), 1, 23);
                        if (MIDletBasic.linkEnabled) {
                            pushMenuItem(LocalizedStrings.get(17), 27, 53);
                        }
                        this.menuSelection = 0;
                        setSoftKeys(LocalizedStrings.get(15), packAction(1, 10), LocalizedStrings.get(63), packAction(2, 0));
                        this.stackDepth = 0;
                        this.stateStack[this.stackDepth] = 1;
                        pushAction(this.actionQueue, 3, 2);
                        pushAction(this.actionQueue, 13, 28);
                        this.gameOverShown = false;
                        this.audio.startMusic();
                        playEffect(0);
                        this.gameActive = true;
                        break;
                    // Mode menu: both entries run action 10, which takes menuSelection (0 or 1) as
                    // the mode; layer (3,1) adds the hint text for the highlighted mode under the
                    // list.
                    case 7:
                        pushMenuItem(LocalizedStrings.get(70), 10, 0);
                        pushMenuItem(LocalizedStrings.get(29), 10, 0);
                        this.menuSelection = 0;
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), LocalizedStrings.get(49), packAction(10, 0));
                        this.stackDepth = 1;
                        this.stateStack[this.stackDepth] = 7;
                        pushAction(this.actionQueue, 3, 1);
                        pushAction(this.actionQueue, 13, 65);
                        break;
                    // Exit confirmation stacked over the current screen: one soft key goes back
                    // through action 3, the other exits through action 4.
                    case 10:
                        setSoftKeys(LocalizedStrings.get(43), packAction(3, 0), LocalizedStrings.get(91), packAction(4, 0));
                        this.stackDepth++;
                        this.stateStack[this.stackDepth] = 10;
                        this.popupLines = GameUtil.wrapText(LocalizedStrings.get(53), 226, 100, this.textStyle)[0];
                        pushAction(this.actionQueue, 10, 0);
                        this.actionPending = true;
                        break;
                    // Options menu whose labels reflect the current settings; action 14 toggles
                    // one and relabels it in place. The push is skipped when 11 is already on top,
                    // which is the case when action 3 returns here from screen 18, so the stack
                    // gains no duplicate.
                    case 11:
                        pushMenuItem(LocalizedStrings.get(57), 1, 18);
                        pushMenuItem(LocalizedStrings.get(this.soundEnabled ? 69 : 68), 14, 39);
                        pushMenuItem(LocalizedStrings.get(vibrationEnabled ? 89 : 88), 14, 40);
                        pushMenuItem(LocalizedStrings.get(this.hintsEnabled ? 86 : 85), 14, 41);
                        this.menuSelection = 0;
                        // Leaving options goes through action 8, which saves settings and tables
                        // before popping.
                        setSoftKeys(LocalizedStrings.get(2), packAction(8, 0), LocalizedStrings.get(63), packAction(2, 0));
                        if (this.stateStack[this.stackDepth] != 11) {
                            this.stateStack[++this.stackDepth] = 11;
                        }
                        pushAction(this.actionQueue, 3, 3);
                        pushAction(this.actionQueue, 13, 45);
                        break;
                    // Reset confirmation; confirming runs action 9, which wipes bests, tables and
                    // both saved games.
                    case 18:
                        setSoftKeys(LocalizedStrings.get(43), packAction(3, 0), LocalizedStrings.get(91), packAction(9, 0));
                        this.stateStack[++this.stackDepth] = 18;
                        this.popupLines = GameUtil.wrapText(LocalizedStrings.get(14), 226, 100, this.textStyle)[0];
                        pushAction(this.actionQueue, 10, 0);
                        this.actionPending = true;
                        break;
                    // Help menu: entries open the timed (36) and lives (37) pages, and rightAction
                    // runs action 11, which opens the page for the highlighted entry.
                    case 19:
                        pushMenuItem(LocalizedStrings.get(70), 1, 36);
                        pushMenuItem(LocalizedStrings.get(29), 1, 37);
                        this.menuSelection = 0;
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), LocalizedStrings.get(63), packAction(11, 0));
                        this.stackDepth = 1;
                        this.stateStack[this.stackDepth] = 19;
                        pushAction(this.actionQueue, 3, 0);
                        pushAction(this.actionQueue, 13, 64);
                        break;
                    // About page: scroll layer (12,0) starting at offset 51; the down arrow shows
                    // unless the text has 11 lines or fewer, the same test action 19 uses to allow
                    // scrolling here.
                    case 23:
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), null, -1);
                        this.stateStack[++this.stackDepth] = 23;
                        pushAction(this.actionQueue, 12, 0);
                        pushAction(this.actionQueue, 13, 0);
                        this.scrollOffset = 51;
                        this.actionPending = true;
                        if (this.aboutLines != null && this.aboutLines.length <= 11) {
                            this.showTopArrow = false;
                            this.showBottomArrow = false;
                        } else {
                            this.showTopArrow = false;
                            this.showBottomArrow = true;
                        }
                        break;
                    // Results after a game: the only soft key leads to name entry (47) when the
                    // score beats the fifth entry of the current mode's table, otherwise to that
                    // mode's table (45 for mode 0, 46 otherwise). The finished game's slot is
                    // cleared so it cannot be continued, and record 1 is saved.
                    case 25:
                        int action1;
                        if (this.gameState.getMode() == 0) {
                            if (this.timedScores[4] < this.gameState.score) {
                                action1 = packAction(1, 47);
                            } else {
                                action1 = packAction(1, 45);
                            }
                        } else if (this.livesScores[4] < this.gameState.score) {
                            action1 = packAction(1, 47);
                        } else {
                            action1 = packAction(1, 46);
                        }
                        setSoftKeys(null, -1, LocalizedStrings.get(41), action1);
                        this.stackDepth = 0;
                        this.stateStack[this.stackDepth] = 25;
                        pushAction(this.actionQueue, 8, 0);
                        // Short pause before the sound; effect 10 plays when the game set any
                        // new-record flag, effect 6 otherwise.
                        Thread.sleep(20L);
                        playEffect(this.gameState.newRecords != 0 ? 10 : 6);
                        clearSaveSlot(this.gameState.getMode());
                        saveGame();
                        this.actionPending = true;
                        break;
                    // Pause menu: resume (action 12), help, options and quit confirmation (35).
                    // The depth goes to 0, so help and options opened from here come back to it.
                    case 26:
                        this.gameOverShown = true;
                        pushMenuItem(LocalizedStrings.get(58), 12, 0);
                        pushMenuItem(LocalizedStrings.get(21), 1, 19);
                        pushMenuItem(LocalizedStrings.get(44), 1, 11);
                        pushMenuItem(LocalizedStrings.get(27), 1, 35);
                        this.menuSelection = 0;
                        setSoftKeys(LocalizedStrings.get(2), packAction(12, 0), LocalizedStrings.get(63), packAction(2, 0));
                        this.stackDepth = 0;
                        this.stateStack[this.stackDepth] = 26;
                        pushAction(this.actionQueue, 3, 0);
                        pushAction(this.actionQueue, 13, 46);
                        break;
                    // Quit confirmation: confirming runs action 15, which ends the turn, saves the
                    // game for a later continue and shows the main menu.
                    case 35:
                        setSoftKeys(LocalizedStrings.get(43), packAction(3, 0), LocalizedStrings.get(91), packAction(15, 0));
                        this.stateStack[++this.stackDepth] = 35;
                        this.popupLines = GameUtil.wrapText(LocalizedStrings.get(54), 226, 100, this.textStyle)[0];
                        pushAction(this.actionQueue, 10, 0);
                        this.actionPending = true;
                        break;
                    // Timed help page (layer 12 arg 1), starting at the top with only the down
                    // arrow; action 19 clamps it against scrollLimitB.
                    case 36:
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), null, -1);
                        this.stackDepth++;
                        this.stateStack[this.stackDepth] = 36;
                        pushAction(this.actionQueue, 12, 1);
                        pushAction(this.actionQueue, 13, 72);
                        this.scrollOffset = 51;
                        this.actionPending = true;
                        this.showTopArrow = false;
                        this.showBottomArrow = true;
                        break;
                    // Lives help page (layer 12 arg 2); action 19 clamps it against scrollLimitA.
                    case 37:
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), null, -1);
                        this.stackDepth++;
                        this.stateStack[this.stackDepth] = 37;
                        pushAction(this.actionQueue, 12, 2);
                        pushAction(this.actionQueue, 13, 31);
                        this.scrollOffset = 51;
                        this.actionPending = true;
                        this.showTopArrow = false;
                        this.showBottomArrow = true;
                        break;
                    // Continue-or-new menu for a mode that has a save: the first entry resumes it
                    // (16), the second asks before overwriting (50). The heading follows
                    // lastChoice, and as with screen 11 the push is skipped when returning here
                    // from 50.
                    case 44:
                        pushMenuItem(LocalizedStrings.get(10), 16, 0);
                        pushMenuItem(LocalizedStrings.get(38), 1, 50);
                        this.menuSelection = 0;
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), LocalizedStrings.get(63), packAction(2, 0));
                        if (this.stateStack[this.stackDepth] != 44) {
                            this.stateStack[++this.stackDepth] = 44;
                        }
                        pushAction(this.actionQueue, 3, 0);
                        pushAction(this.actionQueue, 13, this.lastChoice == 0 ? 70 : 29);
                        break;
                    // Timed high-score table. From the main menu (stack top 1) it becomes a
                    // sub-screen with a back key and handler 1 is swapped for handler 100 so up
                    // and down switch tables; after a game it becomes the root with arrows hidden
                    // and one key back to the main menu.
                    case 45:
                        if (this.stateStack[this.stackDepth] == 1) {
                            setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), null, -1);
                            this.stackDepth++;
                            this.previewHidden = false;
                            removeOneStep(this.pendingQueue, 1);
                            pushAction(this.pendingQueue, 100, 0);
                        } else {
                            setSoftKeys(null, -1, LocalizedStrings.get(41), packAction(1, 1));
                            this.stackDepth = 0;
                            this.previewHidden = true;
                        }
                        this.stateStack[this.stackDepth] = 45;
                        pushAction(this.actionQueue, 11, 0);
                        pushAction(this.actionQueue, 13, 70);
                        this.progressMeter.setVisible(false);
                        this.progressMeter.reset();
                        this.actionPending = true;
                        break;
                    // Same as screen 45 for the lives table, with layer (11,1) and its own
                    // heading.
                    case 46:
                        if (this.stateStack[this.stackDepth] == 1) {
                            setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), null, -1);
                            this.stackDepth++;
                            this.previewHidden = false;
                            removeOneStep(this.pendingQueue, 1);
                            pushAction(this.pendingQueue, 100, 0);
                        } else {
                            setSoftKeys(null, -1, LocalizedStrings.get(41), packAction(1, 1));
                            this.stackDepth = 0;
                            this.previewHidden = true;
                        }
                        this.stateStack[this.stackDepth] = 46;
                        pushAction(this.actionQueue, 11, 1);
                        pushAction(this.actionQueue, 13, 29);
                        this.progressMeter.setVisible(false);
                        this.progressMeter.reset();
                        this.actionPending = true;
                        break;
                    // Hands over to the name entry form; action 18 later reads the entered name.
                    case 47:
                        this.nameEntry.show();
                        this.actionPending = true;
                        break;
                    // Reached from the main menu's table entry and opens screen 45 through a
                    // nested call, so screen 45 sees the main menu still on top of the stack.
                    case 48:
                        runState(1, 45);
                        break;
                    // Shown when the entered name is empty; its only key goes back to name entry.
                    case 49:
                        setSoftKeys(null, -1, LocalizedStrings.get(41), packAction(1, 47));
                        this.stackDepth = 0;
                        this.stateStack[this.stackDepth] = 49;
                        this.popupLines = GameUtil.wrapText(LocalizedStrings.get(37), 226, 100, this.textStyle)[0];
                        pushAction(this.actionQueue, 10, 0);
                        this.actionPending = true;
                        break;
                    // Confirmation before a new game replaces the saved one; confirming runs
                    // action 17, which clears the slot of lastChoice first.
                    case 50:
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), LocalizedStrings.get(49), packAction(17, 0));
                        this.stateStack[++this.stackDepth] = 50;
                        this.popupLines = GameUtil.wrapText(LocalizedStrings.get(50), 226, 100, this.textStyle)[0];
                        pushAction(this.actionQueue, 10, 0);
                        pushAction(this.actionQueue, 13, this.lastChoice == 0 ? 70 : 29);
                        this.actionPending = true;
                        break;
                    // Shown by initStorage() when no usable record store exists: one key exits,
                    // the other runs action 23, which opens the main menu, and play then goes on
                    // without saving.
                    case 52:
                        setSoftKeys(LocalizedStrings.get(15), packAction(4, 0), LocalizedStrings.get(10), packAction(23, 0));
                        this.stackDepth++;
                        this.stateStack[this.stackDepth] = 52;
                        this.popupLines = GameUtil.wrapText(LocalizedStrings.get(93), 226, 100, this.textStyle)[0];
                        pushAction(this.actionQueue, 15, 0);
                        this.actionPending = true;
                        break;
                    case 53:
                        // Under MIDP, platformRequest() returning true means the MIDlet has to
                        // exit before the request is carried out, so the loop is told to finish.
                        if (MIDletBasic.instance.platformRequest(MIDletBasic.linkUrl)) {
                            this.exitRequested = true;
                        }
                        AudioController.stopAll();
                        break;
                    case 54:
                        // Small menu offering exit (55) or the link (53), with only a back key.
                        pushMenuItem(LocalizedStrings.get(15), 1, 55);
                        pushMenuItem(LocalizedStrings.get(17), 1, 53);
                        setSoftKeys(LocalizedStrings.get(2), packAction(3, 0), null, -1);
                        this.menuSelection = 0;
                        this.stackDepth = 1;
                        this.stateStack[this.stackDepth] = 54;
                        pushAction(this.actionQueue, 3, 16);
                        pushAction(this.actionQueue, 13, 17);
                        break;
                    case 55:
                        AudioController.stopAll();
                        this.exitRequested = true;
                        break;
                    }
                    // The soft-key layer goes last so its labels are painted over every other
                    // layer of the screen.
                    pushAction(this.actionQueue, 7, 3);
                    break;
                case 2:
                    // Runs the highlighted menu entry's packed action, the same decoding the
                    // select key uses.
                    runState(this.menuActions[this.menuSelection] >> 16, (short) this.menuActions[this.menuSelection]);
                    break;
                case 3:
                    // Back: lower the depth by one and rebuild the screen now on top of the stack.
                    this.actionPending = true;
                    this.menuSelection = -1;
                    this.stackDepth--;
                    runState(1, this.stateStack[this.stackDepth]);
                    break;
                case 4:
                    // Exit: stops all sounds and lets run() leave its loop, after which it calls
                    // notifyDestroyed().
                    AudioController.stopAll();
                    this.exitRequested = true;
                    break;
                case 5:
                    this.actionPending = true;
                    this.menuSelection = -1;
                    runState(1, arg);
                    break;
                case 8:
                    // Leaving options: store settings and tables, then go back.
                    this.actionPending = true;
                    this.menuSelection = -1;
                    saveGame();
                    saveHighScores();
                    this.stackDepth--;
                    runState(1, this.stateStack[this.stackDepth]);
                    break;
                case 9:
                    // Reset from screen 18: zero all bests, restore the default tables, empty both
                    // save slots, store everything and go back to the options menu.
                    this.actionPending = true;
                    this.menuSelection = -1;
                    this.timedBestScore = 0;
                    this.timedBestLevel = 0;
                    this.timedBestCombo = 0;
                    this.timedBestClears = 0;
                    this.livesBestScore = 0;
                    this.livesBestLevel = 0;
                    this.livesBestCombo = 0;
                    resetHighScores();
                    clearSaveSlot((byte) 0);
                    clearSaveSlot((byte) 1);
                    saveGame();
                    saveHighScores();
                    this.stackDepth--;
                    runState(1, this.stateStack[this.stackDepth]);
                    break;
                case 10:
                    // Mode chosen on screen 7, menuSelection being the mode. Without storage both
                    // flags are forced false so play starts at once; otherwise a mode with a save
                    // goes to screen 44 and one without starts fresh. Example: firstSaveExists
                    // true, selection 1 and secondSaveExists false start a new mode 1 game.
                    if (!storageAvailable) {
                        this.firstSaveExists = false;
                        this.secondSaveExists = false;
                    }
                    this.actionPending = true;
                    if (!this.secondSaveExists && !this.firstSaveExists) {
                        startGame((byte) this.menuSelection, false);
                        break;
                    } else {
                        this.lastChoice = (byte) this.menuSelection;
                        if (this.menuSelection == 0) {
                            if (this.firstSaveExists) {
                                runState(1, 44);
                            } else {
                                startGame((byte) this.menuSelection, false);
                            }
                        }
                        if (this.menuSelection == 1) {
                            if (this.secondSaveExists) {
                                runState(1, 44);
                            } else {
                                startGame((byte) this.menuSelection, false);
                            }
                        }
                        break;
                    }
                case 11:
                    // Opens the help page for the highlighted help-menu entry: 36 for entry 0, 37
                    // otherwise.
                    this.actionPending = true;
                    runState(1, this.menuSelection == 0 ? 36 : 37);
                    break;
                case 12:
                    // Resume from the pause menu: drops the menu screen and reinstalls the game
                    // layer (6) and game handler (24) without restarting the game.
                    this.actionPending = true;
                    this.menuSelection = -1;
                    setSoftKeys(null, -1, null, -1);
                    resetKeys();
                    clearQueue(this.actionQueue);
                    clearQueue(this.pendingQueue);
                    this.needsRedraw = true;
                    this.menuCount = 0;
                    this.menuSelection = 0;
                    this.gameState.resume();
                    pushAction(this.actionQueue, 6, 0);
                    pushAction(this.pendingQueue, 24, 0);
                    break;
                case 14:
                    // Toggles one option and rewrites the highlighted label in place, without
                    // rebuilding the screen; the change reaches storage only when options are left
                    // through action 8.
                    switch (arg) {
                    case 39:
                        if (this.soundEnabled) {
                            this.soundEnabled = false;
                            this.audio.stop();
                        } else {
                            this.soundEnabled = true;
                            // Brief wait before the confirming sound; it plays only while the
                            // pause-menu flag is set.
                            Thread.sleep(100L);
                            if (this.gameOverShown) {
                                playEffect(1);
                            }
                        }
                        this.menuLabels[this.menuSelection] = LocalizedStrings.get(this.soundEnabled ? 69 : 68);
                        break;
                    case 40:
                        if (vibrationEnabled) {
                            vibrationEnabled = false;
                        } else {
                            vibrationEnabled = true;
                            // A 300 ms vibration confirms that vibration is back on.
                            vibrate(300);
                        }
                        this.menuLabels[this.menuSelection] = LocalizedStrings.get(vibrationEnabled ? 89 : 88);
                        break;
                    case 41:
                        if (this.hintsEnabled) {
                            this.hintsEnabled = false;
                        } else {
                            this.hintsEnabled = true;
                            // Switching hints back on also re-arms the help for both modes in the
                            // game.
                            BlockGame.showTimedHelp = true;
                            BlockGame.showLivesHelp = true;
                        }
                        this.menuLabels[this.menuSelection] = LocalizedStrings.get(this.hintsEnabled ? 86 : 85);
                        break;
                    }
                    break;
                case 15:
                    // Quit from the pause menu: the game closes its turn, the state is saved as a
                    // continuable game, then the main menu appears.
                    this.actionPending = true;
                    this.gameState.finishTurn();
                    saveGameState(true);
                    runState(1, 1);
                    break;
                case 16:
                    // Continue the saved game of lastChoice by starting with resume set.
                    this.actionPending = true;
                    this.menuSelection = -1;
                    startGame(this.lastChoice, true);
                    break;
                case 17:
                    // New game over an existing save: the slot is cleared first so a later
                    // continue cannot find the old game.
                    this.actionPending = true;
                    clearSaveSlot(this.lastChoice);
                    startGame(this.lastChoice, false);
                    break;
                case 18:
                    // Name entry finished. An empty name goes to screen 49; otherwise the first
                    // entry whose score is at most the new one is the insert position, lower
                    // entries move down and slot 4 drops out, then screen arg opens after saving.
                    // Example: 200000, 100000, 50000, 25000, 5000 and a new 60000 give insertAt 2.
                    String enteredName;
                    if ((enteredName = NameEntry.getEnteredName()).length() <= 0) {
                        runState(1, 49);
                        break;
                    } else {
                        int insertAt;
                        if (this.gameState.getMode() == 0) {
                            insertAt = -1;
                            for (int slot = 0; slot < 5; slot++) {
                                if (this.timedScores[slot] <= this.gameState.score) {
                                    insertAt = slot;
                                    break;
                                }
                            }
                            if (insertAt != -1) {
                                // Shifts from the bottom up so each entry is copied before it is
                                // overwritten; equal scores leave the new entry above the old one.
                                for (int slot = 5; --slot > insertAt; ) {
                                    this.timedScores[slot] = this.timedScores[slot - 1];
                                    this.timedLevels[slot] = this.timedLevels[slot - 1];
                                    this.timedNames[slot] = this.timedNames[slot - 1];
                                }
                                this.timedScores[insertAt] = this.gameState.score;
                                this.timedLevels[insertAt] = this.gameState.level;
                                this.timedNames[insertAt] = enteredName;
                            }
                        } else {
                            insertAt = -1;
                            for (int slot = 0; slot < 5; slot++) {
                                if (this.livesScores[slot] <= this.gameState.score) {
                                    insertAt = slot;
                                    break;
                                }
                            }
                            if (insertAt != -1) {
                                for (int slot = 5; --slot > insertAt; ) {
                                    this.livesScores[slot] = this.livesScores[slot - 1];
                                    this.livesLevels[slot] = this.livesLevels[slot - 1];
                                    this.livesNames[slot] = this.livesNames[slot - 1];
                                }
                                this.livesScores[insertAt] = this.gameState.score;
                                this.livesLevels[insertAt] = this.gameState.level;
                                this.livesNames[insertAt] = enteredName;
                            }
                        }
                        saveHighScores();
                        runState(1, arg);
                        break;
                    }
                case 19:
                    // Scroll step for the three scrolling pages: arg 0 moves text down 12 pixels
                    // towards the top position 51, arg 1 moves it up to the page's limit, other
                    // args change nothing. Arrows then follow the clamped offset. Example: at 51
                    // one step with arg 1 gives 39 and the top arrow appears.
                    if (this.stateStack[this.stackDepth] == 36) {
                        if (arg == 0) {
                            this.scrollOffset += 12;
                            if (this.scrollOffset > 51) {
                                this.scrollOffset = 51;
                            }
                        }
                        if (arg == 1) {
                            this.scrollOffset -= 12;
                            if (this.scrollOffset < this.scrollLimitB) {
                                this.scrollOffset = this.scrollLimitB;
                            }
                        }
                        if (this.scrollOffset >= 51) {
                            this.showTopArrow = false;
                        } else {
                            this.showTopArrow = true;
                        }
                        if (this.scrollOffset <= this.scrollLimitB) {
                            this.showBottomArrow = false;
                        } else {
                            this.showBottomArrow = true;
                        }
                    }
                    if (this.stateStack[this.stackDepth] == 37) {
                        if (arg == 0) {
                            this.scrollOffset += 12;
                            if (this.scrollOffset > 51) {
                                this.scrollOffset = 51;
                            }
                        }
                        if (arg == 1) {
                            this.scrollOffset -= 12;
                            if (this.scrollOffset < this.scrollLimitA) {
                                this.scrollOffset = this.scrollLimitA;
                            }
                        }
                        if (this.scrollOffset >= 51) {
                            this.showTopArrow = false;
                        } else {
                            this.showTopArrow = true;
                        }
                        if (this.scrollOffset <= this.scrollLimitA) {
                            this.showBottomArrow = false;
                        } else {
                            this.showBottomArrow = true;
                        }
                    }
                    // The about page scrolls only when it has more than 11 lines, matching the
                    // arrows screen 23 set up.
                    if (this.stateStack[this.stackDepth] == 23 && (this.aboutLines == null || this.aboutLines.length > 11)) {
                        if (arg == 0) {
                            this.scrollOffset += 12;
                            if (this.scrollOffset > 51) {
                                this.scrollOffset = 51;
                            }
                        }
                        if (arg == 1) {
                            this.scrollOffset -= 12;
                            if (this.scrollOffset < this.scrollTop) {
                                this.scrollOffset = this.scrollTop;
                            }
                        }
                        if (this.scrollOffset >= 51) {
                            this.showTopArrow = false;
                        } else {
                            this.showTopArrow = true;
                        }
                        if (this.scrollOffset > this.scrollTop) {
                            this.showBottomArrow = true;
                        } else {
                            this.showBottomArrow = false;
                        }
                    }
                    break;
                case 20:
                    this.actionPending = true;
                    runState(1, this.menuSelection == 0 ? 45 : 46);
                    break;
                case 23:
                    // Re-dispatches as screen 1 by looping rather than by a nested call.
                    arg = 1;
                    action = 1;
                    continue;
                case 26:
                    // Makes the progress meter visible; screens 45 and 46 hide and reset it.
                    this.progressMeter.show();
                    break;
                case 27:
                    // Link entry on the main menu; same handling as screen 53.
                    if (MIDletBasic.instance.platformRequest(MIDletBasic.linkUrl)) {
                        this.exitRequested = true;
                    }
                    AudioController.stopAll();
                    break;
                }
                // One pass per action; only case 23 goes round the loop again.
                return;
            }
        } catch (InterruptedException ex) {
            // Both checked exceptions are rethrown unchecked; run() swallows throwables only
            // inside its handler loop.
            throw new RuntimeException(ex.toString());
        } catch (ConnectionNotFoundException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    // probes whether the record store can hold 10000 bytes
    private static boolean testRecordStore() {
        // Opens a scratch store, writes one 10000-byte record (overwriting record 1 when the store
        // already has records) and deletes the store again; any failure closes and deletes it and
        // reports false.
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("TEST_RMS", true)).getNumRecords() > 0) {
                store.setRecord(1, new byte[10000], 0, 10000);
            } else {
                store.addRecord(new byte[10000], 0, 10000);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("TEST_RMS");
                } catch (Exception ex2) {
                }
            }
            return false;
        }
        try {
            RecordStore.deleteRecordStore("TEST_RMS");
        } catch (Exception ex) {
        }
        return true;
    }

    private void initStorage() {
        // Runs when the second splash ends. Without storage the default tables are loaded and
        // screen 52 explains it. Otherwise fewer than four records mark a fresh store, which gets
        // four 4-byte placeholders plus default settings and tables; an existing store marks a
        // slot as saved when its record is longer than the placeholder, then loads settings and
        // tables.
        if (!(storageAvailable = testRecordStore())) {
            resetHighScores();
            runState(1, 52);
        } else {
            try {
                RecordStore store;
                int numRecords;
                if ((numRecords = (store = RecordStore.openRecordStore("bb_save_game5", true)).getNumRecords()) < 4) {
                    store.addRecord(new byte[] {0, 0, 0, 0}, 0, 4);
                    store.addRecord(new byte[] {0, 0, 0, 0}, 0, 4);
                    store.addRecord(new byte[] {0, 0, 0, 0}, 0, 4);
                    store.addRecord(new byte[] {0, 0, 0, 0}, 0, 4);
                    store.closeRecordStore();
                    saveGame();
                    resetHighScores();
                    saveHighScores();
                } else {
                    if (store.getRecordSize(2) > 4) {
                        this.firstSaveExists = true;
                    }
                    if (store.getRecordSize(3) > 4) {
                        this.secondSaveExists = true;
                    }
                    store.closeRecordStore();
                    ByteArrayInputStream stream = new ByteArrayInputStream(readRecord("bb_save_game5", 1));
                    DataInputStream data = new DataInputStream(stream);
                    try {
                        // Read order must match saveGame(); a short record leaves the remaining
                        // settings at their current values.
                        this.soundEnabled = data.readBoolean();
                        vibrationEnabled = data.readBoolean();
                        this.hintsEnabled = data.readBoolean();
                        this.languageIndex = data.readByte();
                        this.timedBestScore = data.readInt();
                        this.timedBestLevel = data.readInt();
                        this.timedBestCombo = data.readInt();
                        this.timedBestClears = data.readInt();
                        this.livesBestScore = data.readInt();
                        this.livesBestLevel = data.readInt();
                        this.livesBestCombo = data.readInt();
                        BlockGame.timedHelpPage = data.readByte();
                        BlockGame.livesHelpPage = data.readByte();
                        BlockGame.showTimedHelp = data.readBoolean();
                        BlockGame.showLivesHelp = data.readBoolean();
                    } catch (Exception ex) {
                    }
                    loadHighScores();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Wraps every help, hint and about text to 226-pixel lines in textStyle and loads the images
     * and sprites; run() calls it during the first splash and skips it once menuBackground is
     * loaded.
     */
    private void loadAssets() {
        String version = GameUtil.getAppProperty("MIDlet-Version");
        this.timedGoalLines = GameUtil.wrapText(LocalizedStrings.get(71), 226, 100, this.textStyle)[0];
        this.timedPlayLines = GameUtil.wrapText(LocalizedStrings.get(73), 226, 100, this.textStyle)[0];
        this.timedTipsLines = GameUtil.wrapText(LocalizedStrings.get(75), 226, 100, this.textStyle)[0];
        this.livesGoalLines = GameUtil.wrapText(LocalizedStrings.get(30), 226, 100, this.textStyle)[0];
        this.livesPlayLines = GameUtil.wrapText(LocalizedStrings.get(32), 226, 100, this.textStyle)[0];
        this.livesTipsLines = GameUtil.wrapText(LocalizedStrings.get(34), 226, 100, this.textStyle)[0];
        this.timedHintLines = GameUtil.wrapText(LocalizedStrings.get(74), 226, 100, this.textStyle)[0];
        this.livesHintLines = GameUtil.wrapText(LocalizedStrings.get(33), 226, 100, this.textStyle)[0];
        // The about text has the MIDlet-Version application property substituted into it.
        this.aboutLines = GameUtil.wrapText(LocalizedStrings.format(1, new String[] {version}), 226, 100, this.textStyle)[0];
        this.menuBackground = GameUtil.loadImage("menubg");
        this.bottomBar = GameUtil.loadImage("botbar");
        this.topBar = GameUtil.loadImage("menutopbar");
        this.tutorialBackground = GameUtil.loadImage("hud_bg_tut");
        this.loadBar = GameUtil.loadImage("load_bar");
        this.borderImage = GameUtil.loadImage("bd");
        this.loadingBackground = GameUtil.loadImage("hud_bg_load");
        this.itemSprite.load("itembg", 3, 2);
        this.arrowSprite.load("arrows", 1, 2);
        this.arrowSpriteAlt.load("arrows_1", 2, 1);
        this.ebBackground = GameUtil.loadImage("eb_bg");
    }

    /**
     * Appends an entry with its packed action; the screen prologue resets menuCount to 0 and the
     * arrays hold eight entries.
     */
    private void pushMenuItem(String label, int action, int arg) {
        this.menuLabels[this.menuCount] = label;
        this.menuActions[this.menuCount] = action << 16 | arg & 0xffff;
        this.menuCount++;
    }

    /**
     * Public entry to the results screen (25).
     */
    public final void showResults() {
        runState(1, 25);
    }

    /**
     * Public entry to the pause menu (26).
     */
    public final void showPauseMenu() {
        runState(1, 26);
    }

    /**
     * Replaces the menu with the game: clears screen state, starts gameState in the given mode
     * and, when resuming, feeds it record mode + 2 (2 for mode 0, 3 for mode 1); then installs the
     * game layer and game handler and stops the menu audio.
     */
    private void startGame(byte mode, boolean resume) {
        this.lastChoice = -1;
        setSoftKeys(null, -1, null, -1);
        resetKeys();
        clearQueue(this.actionQueue);
        clearQueue(this.pendingQueue);
        this.needsRedraw = true;
        this.menuCount = 0;
        this.menuSelection = 0;
        this.gameState.start(mode, resume);
        if (resume) {
            ByteArrayInputStream stream = new ByteArrayInputStream(readRecord("bb_save_game5", mode + 2));
            DataInputStream data = new DataInputStream(stream);
            this.gameState.load(data, mode);
        }
        pushAction(this.actionQueue, 6, 0);
        pushAction(this.pendingQueue, 24, 0);
        this.audio.stop();
        this.gameActive = false;
    }

    /**
     * Passing false keeps key events flowing to keyPressed() and keyReleased(); full-screen mode
     * gives the 240×320 area the layout assumes.
     */
    public BlockCanvas() {
        super(false);
        setFullScreenMode(true);
        this.gameActive = false;
    }

    /**
     * Record 1 layout: three booleans (sound, vibration, hints), a language byte, seven ints of
     * bests (four for mode 0, three for mode 1), two help page bytes and two help flags;
     * initStorage() reads the same order.
     */
    public final void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(stream);
        try {
            data.writeBoolean(this.soundEnabled);
            data.writeBoolean(vibrationEnabled);
            data.writeBoolean(this.hintsEnabled);
            data.writeByte(this.languageIndex);
            data.writeInt(this.timedBestScore);
            data.writeInt(this.timedBestLevel);
            data.writeInt(this.timedBestCombo);
            data.writeInt(this.timedBestClears);
            data.writeInt(this.livesBestScore);
            data.writeInt(this.livesBestLevel);
            data.writeInt(this.livesBestCombo);
            data.writeByte(BlockGame.timedHelpPage);
            data.writeByte(BlockGame.livesHelpPage);
            data.writeBoolean(BlockGame.showTimedHelp);
            data.writeBoolean(BlockGame.showLivesHelp);
            writeRecord("bb_save_game5", stream.toByteArray(), 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Lets the game write itself into the slot for its mode, and marks that slot as holding a save
     * only when the write succeeded.
     */
    public final void saveGameState(boolean isNew) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(stream);
        byte slot = this.gameState.getMode();
        this.gameState.save(data, slot, isNew);
        if (!writeRecord("bb_save_game5", stream.toByteArray(), slot + 2)) {
            return;
        }
        if (slot == 0) {
            this.firstSaveExists = true;
        } else if (slot == 1) {
            this.secondSaveExists = true;
        }
    }

    /**
     * Writes the 4-byte placeholder, which initStorage() reads as an empty slot, and clears the
     * matching flag.
     */
    private void clearSaveSlot(byte slot) {
        if (slot == 0) {
            this.firstSaveExists = false;
        } else if (slot == 1) {
            this.secondSaveExists = false;
        }
        writeRecord("bb_save_game5", new byte[] {0, 0, 0, 0}, slot + 2);
    }

    /**
     * Returns the record's bytes, or null when storage is unusable or the read fails; the store is
     * closed whenever it was opened.
     */
    private static byte[] readRecord(String name, int index) {
        if (!storageAvailable) {
            return null;
        }
        byte[] bytes = null;
        RecordStore store = null;
        try {
            bytes = (store = RecordStore.openRecordStore(name, false)).getRecord(index);
        } catch (Exception ex) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
        return bytes;
    }

    /**
     * Overwrites record index only when the store has exactly four records, the layout
     * initStorage() creates, and returns whether the write happened.
     */
    private static boolean writeRecord(String name, byte[] bytes, int index) {
        if (!storageAvailable) {
            return false;
        }
        boolean written = false;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() == 4) {
                try {
                    store.setRecord(index, bytes, 0, bytes.length);
                    written = true;
                } catch (RecordStoreException ex) {
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return written;
    }

    /**
     * Stops sound and, when a game is in progress, closes its turn and saves it so it can be
     * continued.
     */
    public final void saveOnExit() {
        AudioController.stopAll();
        if (containsGameAction(this.pendingQueue, 24, 0)) {
            this.gameState.finishTurn();
            saveGameState(true);
        }
    }

    /**
     * Marks the canvas hidden and requests the resume path, so the next visible tick during play
     * opens the pause menu.
     */
    public final void hideNotify() {
        this.hidden = true;
        this.resumeRequested = true;
        AudioController.stopAll();
    }

    /**
     * Replays effect 0 on return only while gameActive is set.
     */
    public final void showNotify() {
        this.hidden = false;
        if (this.gameActive) {
            playEffect(0);
        }
    }

    /**
     * Game thread: waits until the canvas is shown, runs two timed splash screens through handler
     * 2, then loops every 30 ms checking orientation, handling a resume or painting the layers,
     * and running the update handlers, until exitRequested ends the MIDlet.
     */
    public final void run() {
        while (!isShown() || this.paused || this.hidden) {
            GameUtil.sleep(16);
        }
        // First splash: a full-screen fill layer with the image centred on top, advancing after
        // 3300 ms.
        this.screenDeadline = System.currentTimeMillis() + 3300L;
        clearQueue(this.pendingQueue);
        this.needsRedraw = true;
        pushAction(this.pendingQueue, 2, 1);
        this.titleImage = GameUtil.loadImage("jamdat");
        clearQueue(this.actionQueue);
        pushAction(this.actionQueue, 5, 16777215);
        pushAction(this.actionQueue, 4, 0);
        long lastFrameTime = System.currentTimeMillis();
        while (!this.exitRequested) {
            try {
                Thread.sleep(30L);
            } catch (Exception ex) {
            }
            // A canvas wider than 240 counts as rotated: the message is drawn once on entering
            // that state, and when the game is in state 3 or 6 the queue scans below may replace
            // play with the pause menu.
            if (getWidth() > 240) {
                if (!wrongOrientation) {
                    wrongOrientation = true;
                    render(getGraphics());
                    flushGraphics();
                    if (this.gameState.state == 6 || this.gameState.state == 3) {
                        for (int idx = 0; idx < this.actionQueue.length; idx++) {
                            if (this.actionQueue[idx] >> 16 == 6) {
                                this.pendingRoute = 1;
                            }
                            if (this.actionQueue[idx] >> 16 == 3) {
                                this.pendingRoute = -1;
                                break;
                            }
                        }
                        if (this.pendingRoute >= 0) {
                            for (int idx = 0; idx < this.pendingQueue.length; idx++) {
                                if (this.pendingQueue[idx] >> 16 == 24) {
                                    this.pendingRoute = 1;
                                }
                                if (this.actionQueue[idx] >> 16 == 3) {
                                    this.pendingRoute = -1;
                                    break;
                                }
                            }
                        }
                        if (this.pendingRoute == 1) {
                            runState(1, 26);
                        }
                    }
                }
            } else {
                wrongOrientation = false;
            }
            if (!wrongOrientation) {
                long now = System.currentTimeMillis();
                // A tick over 3000 ms after the previous one during play, for instance after the
                // thread was suspended, is treated like a hide and show.
                if (containsGameAction(this.pendingQueue, 24, 0) && now - lastFrameTime > 3000L) {
                    this.resumeRequested = true;
                }
                lastFrameTime = now;
                if (this.resumeRequested) {
                    this.resumeRequested = false;
                    this.audio.stop();
                    resetKeys();
                    // Waits until the canvas is neither paused nor hidden, resets the splash clock
                    // and, when a game was running, opens the pause menu instead of resuming at
                    // once.
                    do {
                        GameUtil.sleep(16);
                    } while (this.paused || this.hidden);
                    this.screenDeadline = System.currentTimeMillis();
                    if (containsGameAction(this.pendingQueue, 24, 0)) {
                        runState(1, 26);
                    }
                } else {
                    if (this.frameCounter % 1000 == 0) {
                        System.gc();
                    }
                    // Raised before render() so the wait below holds the flush until render() has
                    // walked its layers.
                    this.painting = true;
                    render(getGraphics());
                    while (this.painting) {
                        GameUtil.sleep(1);
                    }
                    flushGraphics();
                }
                try {
                    BlockCanvas self = this;
                    // Runs each non-empty handler in slot order; once one rebuilds the queues, the
                    // rest wait for the next tick.
                    self.needsRedraw = false;
                    for (int idx = 0; idx < self.pendingQueue.length; idx++) {
                        if (self.pendingQueue[idx] != 0) {
                            int kind = self.pendingQueue[idx] >> 16;
                            int arg = (short) self.pendingQueue[idx];
                            BlockCanvas alias = self;
                            alias.frameCounter++;
                            switch (kind) {
                            case 1:
                                // While the main menu is the bottom of the stack and a menu layer
                                // is present, startMusic() is called on each tick and effect 0 is
                                // played when sound is on.
                                if (alias.stateStack[0] == 1) {
                                    boolean found = false;
                                    for (int idx2 = 0; idx2 < alias.actionQueue.length; idx2++) {
                                        if (alias.actionQueue[idx2] >> 16 == 3) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found) {
                                        alias.audio.startMusic();
                                        if (alias.soundEnabled) {
                                            alias.playEffect(0);
                                        }
                                    }
                                }
                                alias.progressMeter.update();
                                long tapTime;
                                // Auto-repeat: a held up or down key adds one more scroll step
                                // every 250 ms.
                                if ((alias.keyHeld[1] || alias.keyHeld[0])
                                        && (tapTime = System.currentTimeMillis()) - alias.lastTapTime >= 250L) {
                                    alias.lastTapTime = tapTime;
                                    if (alias.keyHeld[1]) {
                                        alias.runState(19, 1);
                                    }
                                    if (alias.keyHeld[0]) {
                                        alias.runState(19, 0);
                                    }
                                }
                                // Drains the key buffer: soft keys run their packed actions, and
                                // the fire key, the number keys 5, 2, 8, 4 and 6 (Canvas KEY_NUM
                                // codes 53, 50, 56, 52, 54) and three letter codes act as select,
                                // up, down, left and right.
                                while (alias.keyReadIndex != alias.keyWriteIndex) {
                                    int key = alias.keyQueue[alias.keyReadIndex];
                                    alias.keyReadIndex = alias.keyReadIndex + 1 & 3;
                                    alias.progressMeter.advance(key);
                                    switch (key) {
                                    case -11:
                                    case -6:
                                        if (alias.leftAction != -1) {
                                            alias.runState(alias.leftAction >> 16, (short) alias.leftAction);
                                        }
                                        break;
                                    case -7:
                                        if (alias.rightAction != -1) {
                                            alias.runState(alias.rightAction >> 16, (short) alias.rightAction);
                                        }
                                        break;
                                    case -5:
                                    case 53:
                                    case 103:
                                        // Select runs the highlighted entry only while a menu is
                                        // live and an entry is highlighted.
                                        if (!alias.actionPending && alias.menuSelection != -1) {
                                            alias.runState(alias.menuActions[alias.menuSelection] >> 16, (short) alias.menuActions[alias.menuSelection]);
                                        }
                                        break;
                                    case -4:
                                    case 54:
                                    case 104:
                                        alias.runState(19, 3);
                                        break;
                                    case -3:
                                    case 52:
                                    case 102:
                                        alias.runState(19, 2);
                                        break;
                                    // Down moves the highlight with wrap-around (last entry back
                                    // to 0) and also sends a scroll step, so the same key scrolls
                                    // text pages that have no menu.
                                    case -2:
                                    case 56:
                                    case 98:
                                        if (!alias.actionPending) {
                                            if (alias.menuSelection < alias.menuCount - 1) {
                                                alias.menuSelection++;
                                            } else {
                                                alias.menuSelection = 0;
                                            }
                                        }
                                        alias.runState(19, 1);
                                        break;
                                    // Up wraps from entry 0 to the last one and also sends an
                                    // upward scroll step.
                                    case -1:
                                    case 50:
                                    case 116:
                                        if (!alias.actionPending) {
                                            if (alias.menuSelection > 0) {
                                                alias.menuSelection--;
                                            } else {
                                                alias.menuSelection = alias.menuCount - 1;
                                            }
                                        }
                                        alias.runState(19, 0);
                                        break;
                                    }
                                }
                                break;
                            // Splash handler: arg 1 loads assets while waiting for its deadline,
                            // then shows the second image for 3300 ms; arg 2 ends the splashes,
                            // sets up storage and opens the main menu when storage works, since
                            // otherwise initStorage() has already opened screen 52.
                            case 2:
                                if (System.currentTimeMillis() >= alias.screenDeadline) {
                                    switch (arg) {
                                    case 1:
                                        if (alias.menuBackground == null) {
                                            alias.loadAssets();
                                        }
                                        alias.titleImage = GameUtil.loadImage("bb_title-w");
                                        alias.screenDeadline = System.currentTimeMillis() + 3300L;
                                        clearQueue(alias.pendingQueue);
                                        alias.needsRedraw = true;
                                        pushAction(alias.pendingQueue, 2, 2);
                                        break;
                                    case 2:
                                        alias.titleImage = null;
                                        clearQueue(alias.actionQueue);
                                        alias.screenDeadline = System.currentTimeMillis() + 2300L;
                                        clearQueue(alias.pendingQueue);
                                        alias.needsRedraw = true;
                                        alias.initStorage();
                                        if (storageAvailable) {
                                            alias.runState(1, 1);
                                        }
                                        break;
                                    }
                                } else if (arg == 1 && alias.menuBackground == null) {
                                    alias.loadAssets();
                                }
                                break;
                            // Game handler: forwards each queued key to the game, then steps it
                            // once; while a resume is pending, paused or hidden it does nothing
                            // and keys stay in the buffer.
                            case 24:
                                if (!alias.resumeRequested && !alias.paused && !alias.hidden) {
                                    while (alias.keyReadIndex != alias.keyWriteIndex) {
                                        int key = alias.keyQueue[alias.keyReadIndex];
                                        alias.keyReadIndex = alias.keyReadIndex + 1 & 3;
                                        alias.gameState.onKey(key);
                                    }
                                    alias.gameState.update();
                                }
                                break;
                            // Table-switching handler: soft keys as in handler 1, up or down flips
                            // layer 11. Trace: with (11,0) shown replaceAction returns 0, so the
                            // layer becomes (11,1) with heading 29; the next press returns 1, so
                            // it goes back to (11,0) with heading 70.
                            case 100:
                                while (alias.keyReadIndex != alias.keyWriteIndex) {
                                    int key = alias.keyQueue[alias.keyReadIndex];
                                    alias.keyReadIndex = alias.keyReadIndex + 1 & 3;
                                    switch (key) {
                                    case -11:
                                    case -6:
                                        if (alias.leftAction != -1) {
                                            alias.runState(alias.leftAction >> 16, (short) alias.leftAction);
                                        }
                                        break;
                                    case -7:
                                        if (alias.rightAction != -1) {
                                            alias.runState(alias.rightAction >> 16, (short) alias.rightAction);
                                        }
                                        break;
                                    case -2:
                                    case -1:
                                    case 50:
                                    case 56:
                                        if (replaceAction(alias.actionQueue, 11, 0) == 0) {
                                            replaceAction(alias.actionQueue, 11, 1);
                                            replaceAction(alias.actionQueue, 13, 29);
                                        } else {
                                            replaceAction(alias.actionQueue, 11, 0);
                                            replaceAction(alias.actionQueue, 13, 70);
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Stops walking this queue once a handler has rebuilt it.
                            if (self.needsRedraw) {
                                break;
                            }
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        }
        // Once the loop ends the MIDlet is destroyed.
        MIDletBasic.instance.notifyDestroyed();
    }

    /**
     * Paints one frame: when rotated, a centred two-line message on a 320×240 area in the stored
     * language, English when the index has no text of its own; otherwise each layer of actionQueue
     * in slot order, stopping early if needsRedraw is set while painting.
     */
    private void render(javax.microedition.lcdui.Graphics graphics) {
        if (wrongOrientation) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setColor(16777215);
            String text1;
            String text2;
            if (this.languageIndex == 2) {
                text1 = "Veuillez tourner l'écran";
                text2 = "pour visualiser cette application";
            } else if (this.languageIndex == 3) {
                text1 = "Ruotare lo schermo per";
                text2 = "visualizzare l'applicazione";
            } else if (this.languageIndex == 4) {
                text1 = "Zum Spielen bitte den Bildschirm drehen";
                text2 = "";
            } else if (this.languageIndex == 5) {
                text1 = "Por favor gira la pantalla";
                text2 = "para ver esta aplicación";
            } else {
                text1 = "Please rotate the screen";
                text2 = "to view this application";
            }
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            graphics.setFont(font);
            // The two lines are centred as a pair: the first starts at (240 - 2 × font height) / 2
            // and the second one font height lower.
            graphics.drawString(text1, (320 - font.stringWidth(text1)) / 2, (240 - 2 * font.getHeight()) / 2, 0);
            graphics.drawString(text2, (320 - font.stringWidth(text2)) / 2, (240 - 2 * font.getHeight()) / 2 + font.getHeight(), 0);
        } else {
            graphics.setClip(0, 0, 240, 320);
            this.painting = true;
            javax.microedition.lcdui.Graphics target = graphics;
            BlockCanvas self = this;
            self.needsRedraw = false;
            for (int idx = 0; idx < self.actionQueue.length; idx++) {
                if (self.actionQueue[idx] != 0) {
                    int type = self.actionQueue[idx] >> 16;
                    int arg = (short) self.actionQueue[idx];
                    int kind = type;
                    javax.microedition.lcdui.Graphics gfx = target;
                    int index = arg;
                    BlockCanvas alias = self;
                    switch (kind) {
                    case 1:
                        alias.paintTitle(gfx);
                        break;
                    // Menu layer: args 2, 3 and 16 first draw the border image, and arg 1 adds the
                    // hint text for the highlighted mode below the list.
                    case 3: {
                        switch (index) {
                        case 2:
                        case 3:
                        case 16:
                            if (alias.borderImage != null) {
                                gfx.drawImage(alias.borderImage, 0, 0,
                                        javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                            }
                            break;
                        }
                        // Centres menuCount rows of 31 pixels between y 33 and the top of the
                        // bottom bar; menus of two entries or fewer start at y 68 instead.
                        // Example: a 40-pixel bottom bar and five entries give 33 + ((320 - 40 -
                        // 33 - 155) >> 1) = 79.
                        int listY = 33 + (320 - alias.bottomBar.getHeight() - 33 - alias.menuCount * 31 >> 1);
                        int maxWidth = 0;
                        for (int row = 0; row < alias.menuCount; row++) {
                            int textWidth;
                            if ((textWidth = alias.titleStyle.stringWidth(alias.menuLabels[row])) > maxWidth) {
                                maxWidth = textWidth;
                            }
                        }
                        // All boxes share one width: the widest label plus 14 pixels.
                        maxWidth += 14;
                        for (int row = 0; row < alias.menuCount; row++) {
                            int rowY = (alias.menuCount > 2 ? listY : 68) + row * 31;
                            // The highlighted row uses the second sprite row and textStyle, one
                            // pixel further left; a one-entry menu never shows a highlight.
                            if (row == alias.menuSelection && alias.menuCount != 1) {
                                alias.drawMenuBox(gfx, 1, rowY - 3, maxWidth);
                                alias.textStyle.drawString(gfx, alias.menuLabels[row], (240 - alias.titleStyle.stringWidth(alias.menuLabels[row]) >> 1) - 1, rowY);
                            } else {
                                alias.drawMenuBox(gfx, 0, rowY - 3, maxWidth);
                                alias.titleStyle.drawString(gfx, alias.menuLabels[row], 240 - alias.titleStyle.stringWidth(alias.menuLabels[row]) >> 1, rowY);
                            }
                        }
                        if (index == 1) {
                            int hintY = (alias.menuCount > 2 ? listY : 68) + alias.menuCount * 31;
                            String[] hintLines;
                            if (alias.menuSelection == 0) {
                                hintLines = alias.timedHintLines;
                            } else {
                                hintLines = alias.livesHintLines;
                            }
                            for (int line = 0; line < hintLines.length; line++) {
                                // With the large layout the text is placed at x 233 with mode 2,
                                // otherwise at x 7 with mode 0; the scroll pages make the same
                                // choice.
                                alias.textStyle.drawString(gfx, hintLines[line], isLargeLayout() ? 233 : 7, hintY,
                                        isLargeLayout() ? 2 : 0);
                                Font2 font2;
                                hintY += (font2 = alias.textStyle).font.getHeight();
                            }
                        }
                        break;
                    }
                    case 4:
                        gfx.setClip(0, 0, 240, 320);
                        gfx.drawImage(alias.titleImage, 120, 160,
                                javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.HCENTER);
                        break;
                    case 5:
                        gfx.setColor(index);
                        gfx.fillRect(0, 0, 240, 320);
                        break;
                    case 6:
                        alias.gameState.paint(gfx);
                        break;
                    case 7:
                        alias.paintSoftKeys(gfx);
                        break;
                    case 8: {
                        alias.headerStyle.drawString(gfx, LocalizedStrings.get(16), 240 - alias.headerStyle.stringWidth(LocalizedStrings.get(16)) >> 1, 43);
                        String scoreText = formatScore(alias.gameState.score);
                        String text2 = LocalizedStrings.format(59, new String[] {scoreText});
                        alias.textStyle.drawString(gfx, text2, 240 - alias.textStyle.stringWidth(text2) >> 1, 72);
                        int rowY = 89;
                        String text3 = LocalizedStrings.format(23, new String[] {String.valueOf(alias.gameState.level)});
                        alias.textStyle.drawString(gfx, text3, 240 - alias.textStyle.stringWidth(text3) >> 1, 89);
                        if (alias.gameState.getMode() == 0) {
                            rowY = 106;
                            String text4 = LocalizedStrings.get(48) + " " + alias.gameState.boardClears;
                            alias.textStyle.drawString(gfx, text4, 240 - alias.textStyle.stringWidth(text4) >> 1, 106);
                        }
                        int flagY = rowY + 29;
                        if ((alias.gameState.newRecords & BlockGame.FLAG_SCORE) != 0) {
                            alias.textStyle.drawString(gfx, LocalizedStrings.get(40), 240 - alias.textStyle.stringWidth(LocalizedStrings.get(40)) >> 1, flagY);
                            flagY += 17;
                        }
                        if ((alias.gameState.newRecords & BlockGame.FLAG_LEVEL) != 0) {
                            alias.textStyle.drawString(gfx, LocalizedStrings.get(39), 240 - alias.textStyle.stringWidth(LocalizedStrings.get(39)) >> 1, flagY);
                            flagY += 17;
                        }
                        if (alias.gameState.getMode() == 0) {
                            if ((alias.gameState.newRecords & BlockGame.FLAG_STREAK) != 0) {
                                alias.textStyle.drawString(gfx, LocalizedStrings.get(35), 240 - alias.textStyle.stringWidth(LocalizedStrings.get(35)) >> 1, flagY);
                                flagY += 17;
                            }
                        }
                        if ((alias.gameState.newRecords & BlockGame.FLAG_SCORE) != 0) {
                            alias.textStyle.drawString(gfx, LocalizedStrings.get(9), 240 - alias.textStyle.stringWidth(LocalizedStrings.get(9)) >> 1, flagY + 7);
                        }
                        break;
                    }
                    case 9:
                        // Loading layer: background images at y 72 and 116, caption at 87 and the
                        // progress meter centred at 116; missing images are skipped.
                        if (alias.loadingBackground != null) {
                            gfx.drawImage(alias.loadingBackground, 240 - alias.loadingBackground.getWidth() >> 1, 72,
                                    javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                        }
                        if (alias.ebBackground != null) {
                            gfx.drawImage(alias.ebBackground, 240 - alias.ebBackground.getWidth() >> 1, 116,
                                    javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                        }
                        alias.titleStyle.drawString(gfx, LocalizedStrings.get(13), 240 - alias.titleStyle.stringWidth(LocalizedStrings.get(13)) >> 1, 87);
                        alias.progressMeter.paint(gfx, 240 - alias.progressMeter.width >> 1, 116);
                        break;
                    case 10: {
                        // Popup text from y 87, one textStyle line height apart, each line
                        // centred.
                        int rowY = 87;
                        for (int line = 0; line < alias.popupLines.length; line++) {
                            alias.textStyle.drawString(gfx, alias.popupLines[line], 240 - alias.textStyle.stringWidth(alias.popupLines[line]) >> 1, rowY);
                            Font2 font2;
                            rowY += (font2 = alias.textStyle).font.getHeight();
                        }
                        break;
                    }
                    case 11: {
                        // Table layer: index 0 shows the mode 0 table and bests, anything else the
                        // lives table. Columns are as wide as their widest name, level and
                        // formatted score, with 24-pixel gaps, and the block is centred. Example:
                        // widths 60, 20 and 70 total 198, so colX = (240 - 198) >> 1 = 21.
                        if (!alias.previewHidden) {
                            alias.arrowSprite.setFrame(0, 0);
                            alias.arrowSprite.paint(gfx, 240 - alias.arrowSprite.frameWidth >> 1, 33);
                            alias.arrowSprite.setFrame(0, 1);
                            alias.arrowSprite.paint(gfx, 240 - alias.arrowSprite.frameWidth >> 1, 284);
                        }
                        String[] names = index == 0 ? alias.timedNames : alias.livesNames;
                        int[] levels = index == 0 ? alias.timedLevels : alias.livesLevels;
                        int[] scores = index == 0 ? alias.timedScores : alias.livesScores;
                        int nameW = 0;
                        int levelW = 0;
                        int scoreW = 0;
                        for (int row = 0; row < 5; row++) {
                            int w1;
                            if ((w1 = alias.textStyle.stringWidth(names[row])) > nameW) {
                                nameW = w1;
                            }
                            int w2;
                            if ((w2 = alias.textStyle.stringWidth(String.valueOf(levels[row]))) > levelW) {
                                levelW = w2;
                            }
                            int w3;
                            if ((w3 = alias.textStyle.stringWidth(formatScore(scores[row]))) > scoreW) {
                                scoreW = w3;
                            }
                        }
                        int colX = 240 - (nameW + 24 + levelW + 24 + scoreW) >> 1;
                        if (isLargeLayout()) {
                            // With the large layout each header is drawn at its column's centre
                            // with mode 1, otherwise at the column's left edge.
                            alias.selectedStyle.drawString(gfx, LocalizedStrings.get(36), colX + (nameW >> 1), 60, 1);
                        } else {
                            alias.selectedStyle.drawString(gfx, LocalizedStrings.get(36), colX, 60);
                        }
                        // Rows are 20 pixels apart from y 80; levels and scores are passed the
                        // right edge of their column with mode 2.
                        int nameY = 80;
                        for (int row = 0; row < 5; row++) {
                            alias.textStyle.drawString(gfx, names[row], colX, nameY);
                            nameY += 20;
                        }
                        int levelX = colX + (nameW + 24);
                        if (isLargeLayout()) {
                            alias.selectedStyle.drawString(gfx, LocalizedStrings.get(26), levelX + (levelW >> 1), 60, 1);
                        } else {
                            alias.selectedStyle.drawString(gfx, LocalizedStrings.get(26), levelX, 60);
                        }
                        int levelY = 80;
                        for (int row = 0; row < 5; row++) {
                            alias.textStyle.drawString(gfx, String.valueOf(levels[row]), levelX + levelW, levelY, 2);
                            levelY += 20;
                        }
                        int scoreX = levelX + (levelW + 24);
                        if (isLargeLayout()) {
                            alias.selectedStyle.drawString(gfx, LocalizedStrings.get(61), scoreX + (scoreW >> 1), 60, 1);
                        } else {
                            alias.selectedStyle.drawString(gfx, LocalizedStrings.get(61), scoreX, 60);
                        }
                        int scoreY = 80;
                        for (int row = 0; row < 5; row++) {
                            alias.textStyle.drawString(gfx, formatScore(scores[row]), scoreX + scoreW, scoreY, 2);
                            scoreY += 20;
                        }
                        // Bests follow directly under the fifth row at y 180, 20 pixels apart; the
                        // mode 0 block has one more line for board clears.
                        if (index == 0) {
                            String text1 = formatScore(alias.timedBestScore);
                            String text2 = LocalizedStrings.format(6, new String[] {text1});
                            alias.textStyle.drawString(gfx, text2, 240 - alias.textStyle.stringWidth(text2) >> 1, scoreY);
                            scoreY += 20;
                            String text3 = LocalizedStrings.format(5, new String[] {String.valueOf(alias.timedBestLevel)});
                            alias.textStyle.drawString(gfx, text3, 240 - alias.textStyle.stringWidth(text3) >> 1, scoreY);
                            scoreY += 20;
                            String text4 = LocalizedStrings.get(4) + " " + formatScore(alias.timedBestCombo);
                            alias.textStyle.drawString(gfx, text4, 240 - alias.textStyle.stringWidth(text4) >> 1, scoreY);
                            scoreY += 20;
                            String text5 = LocalizedStrings.get(48) + " " + alias.timedBestClears;
                            alias.textStyle.drawString(gfx, text5, 240 - alias.textStyle.stringWidth(text5) >> 1, scoreY);
                        } else {
                            String text1 = formatScore(alias.livesBestScore);
                            String text2 = LocalizedStrings.format(6, new String[] {text1});
                            alias.textStyle.drawString(gfx, text2, 240 - alias.textStyle.stringWidth(text2) >> 1, scoreY);
                            scoreY += 20;
                            String text3 = LocalizedStrings.format(5, new String[] {String.valueOf(alias.livesBestLevel)});
                            alias.textStyle.drawString(gfx, text3, 240 - alias.textStyle.stringWidth(text3) >> 1, scoreY);
                            scoreY += 20;
                            String text4 = LocalizedStrings.get(4) + " " + formatScore(alias.livesBestCombo);
                            alias.textStyle.drawString(gfx, text4, 240 - alias.textStyle.stringWidth(text4) >> 1, scoreY);
                        }
                        break;
                    }
                    case 12: {
                        // Scroll page layer: arrows first, then text clipped to the band y 43 to
                        // 281, restoring the caller's clip at the end. A line that straddles
                        // either band edge is skipped instead of being drawn cut.
                        if (alias.showTopArrow) {
                            alias.arrowSprite.setFrame(0, 0);
                            alias.arrowSprite.paint(gfx, 240 - alias.arrowSprite.frameWidth >> 1, 33);
                        }
                        if (alias.showBottomArrow) {
                            alias.arrowSprite.setFrame(0, 1);
                            alias.arrowSprite.paint(gfx, 240 - alias.arrowSprite.frameWidth >> 1, 284);
                        }
                        int clipX = gfx.getClipX();
                        int clipY = gfx.getClipY();
                        int clipWidth = gfx.getClipWidth();
                        int clipHeight = gfx.getClipHeight();
                        gfx.setClip(0, 43, 240, 238);
                        switch (index) {
                        case 0: {
                            int listY = alias.scrollOffset;
                            for (int line = 0; line < alias.aboutLines.length; line++) {
                                Font2 font2;
                                Font2 font2b;
                                if ((43 > listY && 43 < listY + (font2 = alias.textStyle).font.getHeight()) == false
                                        && (281 > listY && 281 < listY + (font2b = alias.textStyle).font.getHeight()) == false) {
                                    alias.textStyle.drawString(gfx, alias.aboutLines[line], isLargeLayout() ? 233 : 7, listY,
                                            isLargeLayout() ? 2 : 0);
                                }
                                listY += 20;
                            }
                            // Lowest offset for the about page: 238 minus the text height plus one
                            // line. Example: 15 lines are 300 pixels and give -42; 11 lines give
                            // 38, clamped to 0 so short text does not scroll.
                            alias.scrollTop = 238 - (listY - alias.scrollOffset) + 20;
                            if (alias.scrollTop > 0) {
                                alias.scrollTop = 0;
                            }
                            break;
                        }
                        case 1: {
                            int offset = 0;
                            Font2 headerA;
                            Font2 headerB;
                            if ((43 > alias.scrollOffset && 43 < alias.scrollOffset + (headerA = alias.headerStyle).font.getHeight())
                                    == false && (281 > alias.scrollOffset
                                    && 281 < alias.scrollOffset + (headerB = alias.headerStyle).font.getHeight()) == false) {
                                alias.headerStyle.drawString(gfx, LocalizedStrings.get(19), 240 - alias.headerStyle.stringWidth(LocalizedStrings.get(19)) >> 1,
                                        alias.scrollOffset);
                            }
                            offset += 43;
                            for (int line = 0; line < alias.timedGoalLines.length; line++) {
                                Font2 font2;
                                Font2 font2b;
                                if ((43 > alias.scrollOffset + offset
                                        && 43 < alias.scrollOffset + offset + (font2 = alias.textStyle).font.getHeight()) == false
                                        && (281 > alias.scrollOffset + offset
                                        && 281 < alias.scrollOffset + offset + (font2b = alias.textStyle).font.getHeight()) == false
                                        && alias.scrollOffset + offset > 43 && alias.scrollOffset + offset < 238) {
                                    alias.textStyle.drawString(gfx, alias.timedGoalLines[line], isLargeLayout() ? 233 : 7, alias.scrollOffset + offset,
                                            isLargeLayout() ? 2 : 0);
                                }
                                offset += 20;
                            }
                            offset += 28;
                            Font2 headerC;
                            Font2 headerD;
                            if ((43 > alias.scrollOffset + offset
                                    && 43 < alias.scrollOffset + offset + (headerC = alias.headerStyle).font.getHeight()) == false
                                    && (281 > alias.scrollOffset + offset
                                    && 281 < alias.scrollOffset + offset + (headerD = alias.headerStyle).font.getHeight()) == false) {
                                alias.headerStyle.drawString(gfx, LocalizedStrings.get(22), 240 - alias.headerStyle.stringWidth(LocalizedStrings.get(22)) >> 1,
                                        alias.scrollOffset + offset);
                            }
                            offset += 43;
                            for (int line = 0; line < alias.timedPlayLines.length; line++) {
                                Font2 font2;
                                Font2 font2b;
                                if ((43 > alias.scrollOffset + offset
                                        && 43 < alias.scrollOffset + offset + (font2 = alias.textStyle).font.getHeight()) == false
                                        && (281 > alias.scrollOffset + offset
                                        && 281 < alias.scrollOffset + offset + (font2b = alias.textStyle).font.getHeight()) == false
                                        && alias.scrollOffset + offset > 43 && alias.scrollOffset + offset < 238) {
                                    alias.textStyle.drawString(gfx, alias.timedPlayLines[line], isLargeLayout() ? 233 : 7, alias.scrollOffset + offset,
                                            isLargeLayout() ? 2 : 0);
                                }
                                offset += 20;
                            }
                            offset += 28;
                            Font2 headerE;
                            Font2 headerF;
                            if ((43 > alias.scrollOffset + offset
                                    && 43 < alias.scrollOffset + offset + (headerE = alias.headerStyle).font.getHeight()) == false
                                    && (281 > alias.scrollOffset + offset
                                    && 281 < alias.scrollOffset + offset + (headerF = alias.headerStyle).font.getHeight()) == false) {
                                alias.headerStyle.drawString(gfx, LocalizedStrings.get(62), 240 - alias.headerStyle.stringWidth(LocalizedStrings.get(62)) >> 1,
                                        alias.scrollOffset + offset);
                            }
                            offset += 43;
                            for (int line = 0; line < alias.timedTipsLines.length; line++) {
                                Font2 font2;
                                Font2 font2b;
                                if ((43 > alias.scrollOffset + offset
                                        && 43 < alias.scrollOffset + offset + (font2 = alias.textStyle).font.getHeight()) == false
                                        && (281 > alias.scrollOffset + offset
                                        && 281 < alias.scrollOffset + offset + (font2b = alias.textStyle).font.getHeight()) == false
                                        && (alias.scrollOffset + offset > 43 && alias.scrollOffset + offset < 238 || line == alias.timedTipsLines.length - 1)) {
                                    alias.textStyle.drawString(gfx, alias.timedTipsLines[line], isLargeLayout() ? 233 : 7, alias.scrollOffset + offset,
                                            isLargeLayout() ? 2 : 0);
                                }
                                offset += 20;
                            }
                            // The page's scroll limit is only known after laying it out once;
                            // action 19 reads it on the next step.
                            alias.scrollLimitB = 238 - offset + 20;
                            break;
                        }
                        case 2: {
                            // Same layout for the lives help page, which stores its limit in
                            // scrollLimitA.
                            int offset = 0;
                            Font2 headerA;
                            Font2 headerB;
                            if ((43 > alias.scrollOffset && 43 < alias.scrollOffset + (headerA = alias.headerStyle).font.getHeight())
                                    == false && (281 > alias.scrollOffset
                                    && 281 < alias.scrollOffset + (headerB = alias.headerStyle).font.getHeight()) == false) {
                                alias.headerStyle.drawString(gfx, LocalizedStrings.get(19), 240 - alias.headerStyle.stringWidth(LocalizedStrings.get(19)) >> 1,
                                        alias.scrollOffset);
                            }
                            offset += 43;
                            for (int line = 0; line < alias.livesGoalLines.length; line++) {
                                Font2 font2;
                                Font2 font2b;
                                if ((43 > alias.scrollOffset + offset
                                        && 43 < alias.scrollOffset + offset + (font2 = alias.textStyle).font.getHeight()) == false
                                        && (281 > alias.scrollOffset + offset
                                        && 281 < alias.scrollOffset + offset + (font2b = alias.textStyle).font.getHeight()) == false
                                        && alias.scrollOffset + offset > 43 && alias.scrollOffset + offset < 238) {
                                    alias.textStyle.drawString(gfx, alias.livesGoalLines[line], isLargeLayout() ? 233 : 7, alias.scrollOffset + offset,
                                            isLargeLayout() ? 2 : 0);
                                }
                                offset += 20;
                            }
                            offset += 28;
                            Font2 headerC;
                            Font2 headerD;
                            if ((43 > alias.scrollOffset + offset
                                    && 43 < alias.scrollOffset + offset + (headerC = alias.headerStyle).font.getHeight()) == false
                                    && (281 > alias.scrollOffset + offset
                                    && 281 < alias.scrollOffset + offset + (headerD = alias.headerStyle).font.getHeight()) == false) {
                                alias.headerStyle.drawString(gfx, LocalizedStrings.get(22), 240 - alias.headerStyle.stringWidth(LocalizedStrings.get(22)) >> 1,
                                        alias.scrollOffset + offset);
                            }
                            offset += 43;
                            for (int line = 0; line < alias.livesPlayLines.length; line++) {
                                Font2 font2;
                                Font2 font2b;
                                if ((43 > alias.scrollOffset + offset
                                        && 43 < alias.scrollOffset + offset + (font2 = alias.textStyle).font.getHeight()) == false
                                        && (281 > alias.scrollOffset + offset
                                        && 281 < alias.scrollOffset + offset + (font2b = alias.textStyle).font.getHeight()) == false
                                        && alias.scrollOffset + offset > 43 && alias.scrollOffset + offset < 238) {
                                    alias.textStyle.drawString(gfx, alias.livesPlayLines[line], isLargeLayout() ? 233 : 7, alias.scrollOffset + offset,
                                            isLargeLayout() ? 2 : 0);
                                }
                                offset += 20;
                            }
                            offset += 28;
                            Font2 headerE;
                            Font2 headerF;
                            if ((43 > alias.scrollOffset + offset
                                    && 43 < alias.scrollOffset + offset + (headerE = alias.headerStyle).font.getHeight()) == false
                                    && (281 > alias.scrollOffset + offset
                                    && 281 < alias.scrollOffset + offset + (headerF = alias.headerStyle).font.getHeight()) == false) {
                                alias.headerStyle.drawString(gfx, LocalizedStrings.get(62), 240 - alias.headerStyle.stringWidth(LocalizedStrings.get(62)) >> 1,
                                        alias.scrollOffset + offset);
                            }
                            offset += 43;
                            for (int line = 0; line < alias.livesTipsLines.length; line++) {
                                Font2 font2;
                                Font2 font2b;
                                if ((43 > alias.scrollOffset + offset
                                        && 43 < alias.scrollOffset + offset + (font2 = alias.textStyle).font.getHeight()) == false
                                        && (281 > alias.scrollOffset + offset
                                        && 281 < alias.scrollOffset + offset + (font2b = alias.textStyle).font.getHeight()) == false
                                        && (alias.scrollOffset + offset > 43 && alias.scrollOffset + offset < 238 || line == alias.livesTipsLines.length - 1)) {
                                    alias.textStyle.drawString(gfx, alias.livesTipsLines[line], isLargeLayout() ? 233 : 7, alias.scrollOffset + offset,
                                            isLargeLayout() ? 2 : 0);
                                }
                                offset += 20;
                            }
                            alias.scrollLimitA = 238 - offset + 20;
                            break;
                        }
                        }
                        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    }
                    case 13: {
                        // Heading layer at y 10: a non-negative string index is right-aligned to
                        // end at x 196, a negative one is centred after taking its absolute value.
                        int textX;
                        if (index >= 0) {
                            textX = 196 - alias.titleStyle.stringWidth(LocalizedStrings.get(index));
                        } else {
                            index = -index;
                            textX = 240 - alias.titleStyle.stringWidth(LocalizedStrings.get(index)) >> 1;
                        }
                        alias.titleStyle.drawString(gfx, LocalizedStrings.get(index), textX, 10);
                        break;
                    }
                    case 15: {
                        // Popup text centred vertically as a block and shifted 10 pixels down.
                        // Example: 4 lines of height 15 start at ((320 - 60) >> 1) + 10 = 140.
                        Font2 font2;
                        int popupY = (320 - alias.popupLines.length * (font2 = alias.textStyle).font.getHeight() >> 1) + 10;
                        for (int line = 0; line < alias.popupLines.length; line++) {
                            alias.textStyle.drawString(gfx, alias.popupLines[line], 240 - alias.textStyle.stringWidth(alias.popupLines[line]) >> 1, popupY);
                            Font2 font2b;
                            popupY += (font2b = alias.textStyle).font.getHeight();
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
                if (self.needsRedraw) {
                    break;
                }
            }
            // Cleared here so the wait in run() ends and the frame can be flushed.
            self.painting = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // the two soft keys are swapped
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }
        // Because the codes are swapped before queuing, the key reporting -7 runs leftAction,
        // whose label is drawn on the right, and the key reporting -6 runs rightAction, drawn on
        // the left.
        this.keyQueue[this.keyWriteIndex] = keyCode;
        this.keyWriteIndex = this.keyWriteIndex + 1 & 3;
        // Up (-1 or KEY_NUM2) and down (-2 or KEY_NUM8) are also marked held for auto-repeat; the
        // letter codes the handlers accept are queued but not marked held.
        switch (keyCode) {
        case -2:
        case 56:
            this.keyHeld[1] = true;
            break;
        case -1:
        case 50:
            this.keyHeld[0] = true;
            break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Clears the held flag only; releases are not queued.
        switch (keyCode) {
        case -2:
        case 56:
            this.keyHeld[1] = false;
            break;
        case -1:
        case 50:
            this.keyHeld[0] = false;
            break;
        }
    }

    final void resetKeys() {
        // Empties the buffer by realigning both indices and clears the held flags so auto-repeat
        // stops.
        this.keyReadIndex = 0;
        this.keyWriteIndex = 0;
        this.keyHeld[3] = false;
        this.keyHeld[2] = false;
        this.keyHeld[1] = false;
        this.keyHeld[0] = false;
    }

    final void playEffect(int effect) {
        // Plays only while sound is enabled, so callers need not check.
        if (this.soundEnabled) {
            this.audio.playSound(effect);
        }
    }

    static void vibrate(int duration) {
        // Vibrates only while the vibration option is on.
        if (vibrationEnabled) {
            Display.getDisplay(MIDletBasic.instance).vibrate(duration);
        }
    }

    public static boolean isLargeLayout() {
        // True when localized string 94 is anything but "0"; it moves text blocks to x 233 with
        // mode 2 and centres the table column headers.
        if (!LocalizedStrings.get(94).equals("0")) {
            return true;
        }
        return false;
    }
}
