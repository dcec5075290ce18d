/*
 * Runs one play session of a block-matching game in two modes: timed (mode 0) and lives (mode 1).
 * A byte state machine in update() loads images over several ticks, optionally shows help and a
 * countdown, starts a level on the shared Board, then drives play until the time or the lives run
 * out. onKey() turns key presses into cursor moves, match clears, wildcard use and help
 * navigation. paint() redraws the play area each frame but repaints a HUD part only when its
 * ...Drawn flag has been cleared. save() and load() handle the same field sequence ahead of the
 * board's own data, so their orders must match.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BlockGame
{
    /**
     * Bit flags that updateBestScores() ORs together and stores in newRecords. For example, 0x05
     * means both the score record and the board-clear record were beaten.
     */
    public static byte
        FLAG_SCORE     = 0x01,
        FLAG_LEVEL     = 0x02,
        FLAG_STREAK    = 0x04;

    /* Delay between checks while the board settles. */
    private static long settleDelay = 100L;

    /**
     * The canvas supplies sounds, soft keys, text styles, the shared bar images and the stored
     * best scores. The board holds the grid; it is built once in the constructor and afterwards
     * only reset.
     */
    private BlockCanvas canvas;
    private Board board;
    /**
     * mode is 0 for timed and 1 for lives play. state drives both update() and paint(): 1 and 8
     * load, 2 queues help, 3 counts down, 4 builds level zero, 5 arms the board, 6 is play and 7
     * is the game-over screen.
     */
    byte mode = 0;
    byte state = 0;

    /* Loading screen and HUD images. */
    private String loadingText;
    private Image topBar = null;
    private Image hudImage = null;
    private boolean smallHud; // The HUD image is shorter than the play area and gets tiled.
    private Image blockIcon = null;
    private Image pointsBar = null;
    private Image wildBar = null;
    private Image wildPanel = null;
    private Image boxBar = null;
    private Image heartBar = null;
    private AnimatedSprite hudIcons = null;
    private AnimatedSprite progressBars = null;
    private AnimatedSprite cursor = null;
    private AnimatedSprite hearts = null;

    /* Sprites shared with the board and the effects. */
    public Image background = null;
    public AnimatedSprite pieces = null;
    public AnimatedSprite specials = null;
    public AnimatedSprite explosion = null;
    public AnimatedSprite marker = null;
    /**
     * Six 15x15 icons cut from the top row of the pieces sheet in loading step 5. They are made
     * only when pieces is first loaded.
     */
    Image pieceIcons[] = new Image[6];

    /* Score data. */
    private int timeLeft = 120000;
    private int pointsToBonus = 5000; // Timed mode only -- points left before the time bonus.
    private int bonusTarget = 5000; // Timed mode only -- points needed for the next time bonus.
    /**
     * level counts from zero. The HUD shows level + 1, and the lives mode bonuses scale with level
     * + 1.
     */
    public int level = 0;
    public int boardClears = 0;
    private int clearBonus = 0;
    public int score = 0;
    /**
     * Lives mode counters. reset() starts each game with 3 wildcards, 30 lives and the first
     * wildcard award at 10000 points.
     */
    private int wildcards = 0;
    private int lives = 0;
    private int nextWildcardScore = 0;
    /**
     * Flags of the records beaten by the last finished game, as returned by updateBestScores().
     */
    byte newRecords = 0;

    /* Timed mode meters: bar widths, completed counts and progress. */
    private int blueBar = 0;
    /**
     * One meter per colour. Progress holds points toward the next fill, 0 to 799 after
     * addPieces(). Count is the number of completed fills, capped at 5. Bar is the drawn width in
     * pixels, progress / 32, so 25 is a full bar.
     */
    private int redBar = 0;
    private int greenBar = 0;
    private int blueCount = 0;
    private int redCount = 0;
    private int greenCount = 0;
    private int blueProgress = 0;
    private int redProgress = 0;
    private int greenProgress = 0;
    /**
     * Seconds value of the last warning sound. It keeps each warning to one play, even though
     * update() runs many times within that second.
     */
    private long lastWarnSecond = 0L;
    /**
     * Game-clock time until which the wildcard grid shows the animated frame. checkBonus() sets it
     * 2000 ms ahead when it awards a wildcard.
     */
    private long wildcardFlashUntil = 0L;

    /* Countdown before play starts. */
    private byte countdownStep = -1;
    /**
     * countdownStep is -1 before the countdown and 0 to 2 while its three texts show; reaching 3
     * ends it. countdownTime is the game-clock time at which the current text appeared.
     */
    private long countdownTime;
    private String countdownText;

    /* Bonus and game-over messages. */
    private boolean bonusActive = false;
    /**
     * In timed mode the bonus text blinks every 500 ms for 3 seconds from bonusStart. In lives
     * mode it stays up until pendingBonus has been counted down.
     */
    private boolean bonusVisible = true;
    private long bonusStart = 0L;
    private long bonusBlinkTime = 0L;
    private String bonusText;
    /**
     * The game-over text blinks every 500 ms, and gameOverShowing turns false 5 seconds after
     * gameOverStart.
     */
    private boolean gameOverShowing = true;
    private boolean gameOverVisible = true;
    private long gameOverStart = 0L;
    private long gameOverBlinkTime = 0L;

    /* Game clock and board state. */
    private long gameClock;
    /**
     * Wall-clock time of the previous update(). The difference feeds gameClock, which starts at
     * zero and is the time base for every other timer in this class.
     */
    private long lastTickTime = System.currentTimeMillis();
    public boolean paused = false;
    /**
     * While true, input is blocked and update() calls board.advanceState() every settleDelay ms.
     * resume() clears it once the board reports no further step.
     */
    private boolean settling;
    private long lastSettleTime;
    /**
     * Set in loading step 11 from the bar and HUD image sizes; paint() and the help pages lay out
     * against them.
     */
    int boardX;
    int boardY;
    int boardHeight;
    private int hudX;
    private long lastTimerTick = 0L;
    private boolean cursorVisible = false;
    private long lastCursorFrame = 0L;
    /**
     * Interval between cursor animation frames. In timed mode it shrinks as the clock runs down.
     */
    private int cursorFrameDelay = 500;
    private int timerBlinkDelay = 0;
    private boolean newBestCombo = false;
    private boolean newBestVisible = false;
    private boolean messageActive = false;
    private boolean softKeysVisible = false;
    private long messageStart = 0L;
    private long messageBlinkTime = 0L;
    private String messageText;
    /**
     * Lives mode level bonus still to be added to score. update() moves it over in steps of 50 *
     * (level + 1) points.
     */
    private int pendingBonus = 1000;
    /**
     * Lives mode: set when the board has no moves left but still holds blocks. update() then
     * removes blocks, and each removed block costs a life.
     */
    private boolean clearingBoard = false;
    private long lastClearStep = 0L;
    private boolean penaltyApplied = false;
    /**
     * stepwiseClear removes one block every 800 ms. A key press turns it off so the rest go at
     * once; penaltyApplied keeps that bulk removal to a single run.
     */
    private boolean stepwiseClear = true;
    /**
     * False after a key press during lives mode bonus counting, so the rest of the bonus is added
     * on the next update().
     */
    private boolean animateBonus = true;
    /**
     * Set when a lives mode clear has emptied the board. The next update() either starts a level
     * or shows the results.
     */
    private boolean boardCleared = false;

    /* Warnings. */
    private boolean timerVisible;
    private boolean timerBlinking;
    private long lastTimerBlink = 0L;
    /**
     * EffectSystem objects added by addEffect(). They are painted over the board and dropped once
     * inactive.
     */
    private Vector effects = new Vector();

    /* Help screens. */
    boolean effectsDone = true;
    /**
     * helpPending is set in state 2 on a mode's first play with hints on. resume() turns it into
     * helpActive once the board settles. helpComplete becomes true when paint() draws the last
     * help screen, and only then does the next-page key close the help.
     */
    private boolean helpPending;
    private boolean helpActive;
    private boolean helpComplete;

    /**
     * Current help screen for each mode. paint() sets nextHelpPage for the screen it draws, and
     * onKey() copies that value here. Advancing a screen therefore relies on paint() having run
     * for the current one.
     */
    static int timedHelpPage = 0;
    static int livesHelpPage = 0;
    private int nextHelpPage;
    /**
     * Page within the wrapped text of the current help screen. paintPage() sets helpPageCount from
     * the wrap result.
     */
    private int helpPageIndex;
    private int helpPageCount = 1;
    static boolean livesHelpShown = false;
    static boolean timedHelpShown = false;

    /**
     * Each flag is cleared once its mode's help has been queued. Both are written by save() and
     * read by load(), so loading a game overwrites them.
     */
    public static boolean showTimedHelp = true;
    public static boolean showLivesHelp = true;

    /**
     * Loading step, 0 to 11. It stays at 11 after loading and also sets the width of the loading
     * bar in paint().
     */
    private byte loadStep;
    private long lastBoardAnim;
    /**
     * False only when a game resumes in lives mode with an empty board and no moves. The settle
     * path then starts the next level directly.
     */
    private boolean blocksRemained = true;
    /**
     * Makes the bonus sound play once, at the first counting step of each lives mode bonus.
     */
    private boolean bonusSoundPending;

    /* Flags telling which parts of the screen are already drawn. */
    private boolean hudDrawn;
    /**
     * Dirty flags for paint(): a part is redrawn only while its flag is false. Code that changes a
     * shown value clears the flag so the part is repainted once.
     */
    private boolean softKeysDrawn;
    private boolean levelDrawn;
    boolean statsDrawn;
    private boolean barsDrawn;
    private boolean targetDrawn;
    private boolean livesDrawn;
    private boolean wildcardsDrawn;
    private boolean backgroundDrawn;
    /**
     * Count shown in the clearing message. It starts at 1, grows with each removed block and goes
     * back to 1 when a board is cleared or the game is reset.
     */
    private static int clearedCount = 1;
    /**
     * Blocks removed one at a time in the current game. A key switches clearing to all-at-once
     * only after this is above zero.
     */
    private int stepsCleared = 0;

    /**
     * Constructor
     */
    public BlockGame(BlockCanvas canvas)
    {
        // start() and load() reset this single board rather than build a new one.
        this.canvas = canvas;
        board = new Board(this);
    }

    /**
     * Returns the current game mode.
     */
    public final byte getMode()
    {
        return mode;
    }

    /**
     * Resets all game data.
     */
    private void reset()
    {
        // Returns every game field to its start value. Loaded images and sprites are kept, so
        // later games skip loading them again.
        bonusActive = false;
        settling = false;
        timeLeft = 120000;
        pointsToBonus = 5000;
        bonusTarget = 5000;
        level = 0;
        boardClears = 0;
        clearBonus = 0;
        score = 0;
        cursorVisible = false;
        newBestCombo = false;
        newBestVisible = false;
        messageActive = false;
        messageStart = 0L;
        messageBlinkTime = 0L;
        lastTimerTick = 0L;
        blueBar = 0;
        redBar = 0;
        greenBar = 0;
        blueCount = 0;
        redCount = 0;
        greenCount = 0;
        blueProgress = 0;
        redProgress = 0;
        greenProgress = 0;
        countdownStep = -1;
        softKeysVisible = false;
        // Lives mode start values: 3 wildcards, 30 lives, and the first wildcard award at 10000
        // points.
        wildcards = 3;
        lives = 30;
        nextWildcardScore = 10000;
        clearingBoard = false;
        penaltyApplied = false;
        stepwiseClear = true;
        animateBonus = true;
        boardCleared = false;
        clearedCount = 1;
        stepsCleared = 0;
        helpActive = false;
        // With helpComplete true and helpActive false, no help is shown until resume() opens a
        // pending one.
        helpComplete = true;
        nextHelpPage = 0;
        helpPageIndex = 0;
        helpPageCount = 1;
        helpPending = false;
        blocksRemained = true;
        bonusSoundPending = true;
        timerVisible = true;
        blueBar = 0;
        redBar = 0;
        greenBar = 0;
        blueCount = 0;
        redCount = 0;
        greenCount = 0;
        blueProgress = 0;
        redProgress = 0;
        greenProgress = 0;
        barsDrawn = false;
        // Drops any effects left from the previous game and marks them done, so neither the timer
        // nor input waits on them.
        effects.removeAllElements();
        effectsDone = true;
        hudDrawn = false;
        softKeysDrawn = false;
        levelDrawn = false;
        statsDrawn = false;
        barsDrawn = false;
        targetDrawn = false;
        livesDrawn = false;
        wildcardsDrawn = false;
        backgroundDrawn = false;
        timerBlinking = false;
        paused = false;
        lastWarnSecond = 0L;
        wildcardFlashUntil = 0L;
    }

    /**
     * Starts a game.
     *
     * @param mode the game mode you want to play
     * @param fadeIn go straight to play once loading is done
     */
    public final void start(byte mode, boolean fadeIn)
    {
        // The board is reset before the game fields, so a new game starts from an empty board with
        // start values.
        board.reset();
        reset();
        this.mode = mode;
        // fadeIn selects state 8. After loading, that path goes straight to play on the board as
        // it stands. State 1 instead continues through help, countdown and a fresh level zero.
        if(fadeIn)
        {
            state = 8;
        }
        else
        {
            state = 1;
        }
        loadStep = 0;
        // Only the right soft key gets a label while loading and playing; help mode labels both
        // keys.
        canvas.setSoftKeyLabels(null, LocalizedStrings.get(46));
        hudDrawn = false;
        softKeysDrawn = false;
        levelDrawn = false;
        statsDrawn = false;
        barsDrawn = false;
        targetDrawn = false;
        livesDrawn = false;
        wildcardsDrawn = false;
        backgroundDrawn = false;
        lastWarnSecond = 0L;
        wildcardFlashUntil = 0L;
    }

    /**
     * Resynchronizes the timers with the game clock and redraws everything.
     */
    public final void resync()
    {
        // Every interval timer is measured against gameClock. Setting all of their last-tick times
        // to now restarts each interval, so no timer fires at once after a gap. The cleared flags
        // force a full HUD repaint.
        long clock = gameClock;
        lastTimerTick = clock;
        lastCursorFrame = clock;
        lastBoardAnim = clock;
        lastClearStep = clock;
        lastTimerBlink = clock;
        if(helpActive)
        {
            canvas.setSoftKeyLabels(LocalizedStrings.get(67), LocalizedStrings.get(41));
        }
        else
        {
            canvas.setSoftKeyLabels(null, LocalizedStrings.get(46));
        }
        hudDrawn = false;
        softKeysDrawn = false;
        levelDrawn = false;
        statsDrawn = false;
        barsDrawn = false;
        targetDrawn = false;
        livesDrawn = false;
        wildcardsDrawn = false;
        backgroundDrawn = false;
        lastWarnSecond = 0L;
        wildcardFlashUntil = 0L;
    }

    public final void update()
    {
        /* Advance the game clock, capping long frames at half a second. */
        long now = System.currentTimeMillis();
        // Caps each frame's step at 500 ms. A stall of 3 seconds therefore advances gameClock, and
        // with it the timed countdown, by only half a second.
        int elapsed = (int)(now - lastTickTime);
        if(elapsed > 500)
        {
            elapsed = 500;
        }
        gameClock += elapsed;
        lastTickTime = now;
        long clock = gameClock;

        switch(state)
        {
        case 1:
        case 8: // Loading, one resource group per tick.
            switch(loadStep)
            {
            case 0:
                // Each loading case runs once per update() and loads one group, only if it is not
                // loaded yet. The large layout writes the percent sign before the number.
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %0" : " 0%");
                if(topBar == null)
                {
                    topBar = GameUtil.loadImage("gtopbar");
                }
                if(blockIcon == null)
                {
                    blockIcon = GameUtil.loadImage("block-w");
                }
                loadStep++;
                break;
            case 1:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %10" : " 10%");
                if(background == null)
                {
                    background = GameUtil.loadImage("gamebg");
                }
                loadStep++;
                break;
            case 2:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %20" : " 20%");
                if(hudIcons == null)
                {
                    hudIcons = new AnimatedSprite("ghudicons", 1, 3);
                }
                loadStep++;
                break;
            case 3:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %30" : " 30%");
                if(cursor == null)
                {
                    cursor = new AnimatedSprite("cursor-w", 6, 1);
                }
                loadStep++;
                break;
            case 4:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %40" : " 40%");
                if(hearts == null)
                {
                    hearts = new AnimatedSprite("heart-w", 4, 1);
                }
                if(hudImage == null)
                {
                    hudImage = GameUtil.loadImage("ghud");
                    // A HUD image under 160 pixels tall is marked for tiling in paint().
                    if(hudImage.getHeight() < 160)
                    {
                        smallHud = true;
                    }
                }
                loadStep++;
                break;
            case 5:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %50" : " 50%");
                if(pieces == null)
                {
                    pieces = new AnimatedSprite("pieces", 7, 4);

                    /* Cut the first six piece frames into separate icons. */
                    int offsetX = 0;
                    // Each icon is filled black, then the whole pieces sheet is drawn 15 pixels
                    // further left per index. Icon 2, for example, shows the sheet from x = 30 on
                    // its top row.
                    for(int index = 0; index < 6; index++)
                    {
                        pieceIcons[index] = Image.createImage(15, 15);
                        Graphics g = pieceIcons[index].getGraphics();
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 15, 15);
                        g.drawImage(pieces.image, offsetX, 0, Graphics.TOP | Graphics.LEFT);
                        offsetX -= 15;
                    }
                }
                loadStep++;
                break;
            case 6:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %60" : " 60%");
                if(specials == null)
                {
                    specials = new AnimatedSprite("special", 10, 7);
                }
                if(explosion == null)
                {
                    explosion = new AnimatedSprite("explosion", 4, 1);
                }
                loadStep++;
                break;
            case 7:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %70" : " 70%");
                if(heartBar == null)
                {
                    heartBar = GameUtil.loadImage("h_bar_heart");
                }
                if(marker == null)
                {
                    marker = new AnimatedSprite("marker", 6, 3);
                }
                loadStep++;
                break;
            case 8:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %80" : " 80%");
                if(wildBar == null)
                {
                    wildBar = GameUtil.loadImage("h_bar_wild");
                }
                if(wildPanel == null)
                {
                    wildPanel = GameUtil.loadImage("hud_wild_bar");
                }
                loadStep++;
                break;
            case 9:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %90" : " 90%");
                if(progressBars == null)
                {
                    progressBars = new AnimatedSprite("gprbars", 1, 3);
                }
                if(pointsBar == null)
                {
                    pointsBar = GameUtil.loadImage("h_bar_points");
                }
                loadStep++;
                break;
            case 10:
                loadingText = LocalizedStrings.get(24) + (BlockCanvas.isLargeLayout() ? " %100" : " 100%");
                if(boxBar == null)
                {
                    boxBar = GameUtil.loadImage("h_bar_box");
                }
                loadStep++;
                break;
            case 11:
                /* Init the drawing ranges for the player's board. */
                boardY = topBar.getHeight();
                boardHeight = 320 - topBar.getHeight() - canvas.bottomBar.getHeight();
                hudX = 240 - hudImage.getWidth();
                boardX = (240 - hudImage.getWidth() - 170) / 2;

                board.ensureBuffer();
                Board.originX = 0;
                Board.areaHeight = boardHeight;
                Board.reservedA = 0;
                // originY is the area height less 33 pixels. With a 260-pixel area it is 227; it
                // offsets the board and marker painting in paint().
                Board.originY = Board.areaHeight - 1 - 17 - 15;

                // State 8 resumes play on the current board without the help, countdown or level
                // setup of state 2 onward.
                if(state == 8)
                {
                    state = 6;  // Go straight to game-play state.
                    board.renderBoard();
                    if(mode == 0)
                    {
                        // Refills the colour meters from the board's stored per-kind scores: kind
                        // 3 as red, kind 1 as blue, kind 2 as green. This is the same order used
                        // after each clear in onKey().
                        addPieces(board.takeKind3Score(), board.takeKind1Score(), board.takeKind2Score());
                    }
                    cursorVisible = true;
                    // Restarts all interval timers at the current clock, as resync() does, so none
                    // fires immediately on entering play.
                    long resumeTime = gameClock;
                    lastTimerTick = resumeTime;
                    lastCursorFrame = resumeTime;
                    lastBoardAnim = resumeTime;
                    lastClearStep = resumeTime;
                    lastTimerBlink = resumeTime;
                    if(helpActive)
                    {
                        canvas.setSoftKeyLabels(LocalizedStrings.get(67), LocalizedStrings.get(41));
                    }
                    else
                    {
                        canvas.setSoftKeyLabels(null, LocalizedStrings.get(46));
                    }
                    if(mode == 0)
                    {
                        // A board without moves goes straight to settling, so the end-of-board
                        // checks in state 6 run on the next ticks.
                        if(!board.hasMoves())
                        {
                            beginSettle();
                        }
                    }
                    else if(mode == 1)
                    {
                        // With no lives left, the game goes straight to the results and the
                        // records are updated.
                        if(lives <= 0)
                        {
                            canvas.showResults();
                            newRecords = updateBestScores();
                        }
                        else if(!board.hasMoves())
                        {
                            // blocksRemained records whether the board still holds blocks. If it
                            // does not, the settle path starts the next level instead of awarding
                            // a bonus or clearing blocks.
                            if(board.blockCount > 0)
                            {
                                blocksRemained = true;
                            }
                            else
                            {
                                blocksRemained = false;
                            }
                            beginSettle();
                        }
                    }
                    hudDrawn = false;
                    softKeysDrawn = false;
                    levelDrawn = false;
                    statsDrawn = false;
                    barsDrawn = false;
                    targetDrawn = false;
                    livesDrawn = false;
                    wildcardsDrawn = false;
                    backgroundDrawn = false;
                    softKeysVisible = true;
                }
                else
                {
                    state = 2;
                }
                canvas.resetKeys();
                break;
            default:
                break;
            }
            break;
        case 2:
            /* Queue the help screens the first time each mode is played. */
            if(mode == 0)
            {
                if(showTimedHelp)
                {
                    if(canvas.hintsEnabled)
                    {
                        timedHelpPage = 0;
                        helpPending = true;
                    }
                    showTimedHelp = false;
                }
            }
            else if(mode == 1 && showLivesHelp)
            {
                if(canvas.hintsEnabled)
                {
                    livesHelpPage = 0;
                    helpPending = true;
                }
                showLivesHelp = false;
            }

            state = mode == 0 ? (byte)3 : (byte)4;
            break;
        case 3:
            /* Countdown, one step per second. */
            if(countdownStep < 3)
            {
                // Steps 0, 1 and 2 each show a text with a sound, and a step advances after more
                // than 1000 ms. Reaching step 3 moves to state 4, so the countdown takes a little
                // over three seconds.
                if(countdownStep < 0)
                {
                    countdownStep = 0;
                    countdownTime = clock;
                    countdownText = LocalizedStrings.get(55);
                    canvas.playEffect(12);
                }
                else if(clock - countdownTime > 1000L)
                {
                    countdownStep++;
                    countdownTime = clock;
                    if(countdownStep == 1)
                    {
                        countdownText = LocalizedStrings.get(66);
                        canvas.playEffect(12);
                    }
                    if(countdownStep == 2)
                    {
                        countdownText = LocalizedStrings.get(18);
                        canvas.playEffect(13);
                    }
                }
            }
            else
            {
                countdownStep = -1;
                state = 4;
                countdownText = null;
            }
            // The countdown text is drawn over the background, so the background is repainted on
            // every tick.
            backgroundDrawn = false;
            break;
        case 4:
            // Builds level zero and renders it once; both modes pass through here.
            board.startLevel(0);
            board.renderBoard();
            canvas.playEffect(7);
            state = 5;
            backgroundDrawn = false;
            break;
        case 5:
            /* Activate the game board. */
            lastTimerTick = clock;
            lastCursorFrame = clock;
            lastBoardAnim = clock;
            lastTimerBlink = clock;
            // Starts the cursor on its first frame range and begins settling the new board before
            // play begins in state 6.
            cursor.setFrameRange(0, 2);
            cursor.setFrame(0, 0);
            settleDelay = 20L;
            beginSettle();
            state = 6;
            backgroundDrawn = false;
            break;
        case 6:
            // While help is showing, none of the play logic runs, including the timed clock and
            // the settle steps.
            if(!helpActive)
            {
                /* The cursor animates faster as the time runs out. */
                if(mode == 1)
                {
                    cursorFrameDelay = 350;
                    cursor.setFrameRange(0, 2);
                    if(clock - lastCursorFrame >= cursorFrameDelay)
                    {
                        lastCursorFrame = clock;
                        cursor.nextFrame();
                    }
                }
                else if(mode == 0)
                {
                    // Timed mode speeds the cursor up as the clock runs down. Above 1:00 it uses
                    // frames 0 to 2 every 500 ms, at 1:00 or less frames 2 to 4 every 350 ms, and
                    // at 0:30 or less frames 4 to 6 every 250 ms.
                    if(timeLeft <= 30000) // 0:30
                    {
                        cursorFrameDelay = 250;
                        cursor.setFrameRange(4, 6);
                    }
                    else if(timeLeft <= 60000) // 1:00
                    {
                        cursorFrameDelay = 350;
                        cursor.setFrameRange(2, 4);
                    }
                    else // Greater than 1:00
                    {
                        cursorFrameDelay = 500;
                        cursor.setFrameRange(0, 2);
                    }
                    if(clock - lastCursorFrame >= cursorFrameDelay)
                    {
                        lastCursorFrame = clock;
                        cursor.nextFrame();
                    }
                    // The timer text blinks every 500 ms from 0:30 and every 250 ms from 0:10.
                    // Above 0:30 it is held visible.
                    if(timeLeft <= 10000) // 0:10
                    {
                        timerBlinkDelay = 250;
                        timerBlinking = true;
                    }
                    else if(timeLeft <= 30000) // 0:30
                    {
                        timerBlinkDelay = 500;
                        timerBlinking = true;
                    }
                    else
                    {
                        timerVisible = true;
                        timerBlinking = false;
                    }
                    if(timerBlinking && clock - lastTimerBlink >= timerBlinkDelay)
                    {
                        lastTimerBlink = clock;
                        timerVisible = !timerVisible;
                    }

                    /* Play a warning beep. */
                    long secondsLeft = timeLeft / 1000;
                    if((secondsLeft == 60L || secondsLeft == 30L || secondsLeft == 15L || secondsLeft == 10L)
                            && secondsLeft != lastWarnSecond)
                    {
                        lastWarnSecond = secondsLeft;
                        canvas.playEffect(1);
                    }
                    if(secondsLeft <= 5L && timerVisible && secondsLeft != lastWarnSecond)
                    {
                        lastWarnSecond = secondsLeft;
                        canvas.audio.stop();
                        canvas.playEffect(2);
                    }
                }

                /* Bonus message and bonus points. */
                if(bonusActive)
                {
                    // In timed mode the bonus points were already added in onKey(). Here the bonus
                    // text only blinks every 500 ms until 3 seconds have passed.
                    if(mode == 0)
                    {
                        /* Fade out after 3 sec. */
                        if(clock - bonusStart >= 3000L)
                        {
                            bonusActive = false;
                        }
                        if(clock - bonusBlinkTime >= 500L)
                        {
                            bonusVisible = !bonusVisible;
                            bonusBlinkTime = clock;
                        }
                    }
                    else if(pendingBonus > 0)
                    {
                        if(clock - bonusBlinkTime >= 500L)
                        {
                            /* Add the bonus points up a bit at a time. */
                            int points = 50 * (level + 1);

                            if(bonusSoundPending)
                            {
                                canvas.playEffect(11);
                                bonusSoundPending = false;
                            }

                            if(pendingBonus >= points)
                            {
                                pendingBonus -= points;
                                score += points;
                            }
                            else
                            {
                                score += pendingBonus;
                                pendingBonus = 0;
                            }

                            bonusText = "+" + pendingBonus + " " + LocalizedStrings.get(8);
                            bonusBlinkTime = clock;
                        }

                        /* A key press skips the counting. */
                        if(!animateBonus)
                        {
                            score += pendingBonus;
                            pendingBonus = 0;
                        }

                        // The score just grew, so a wildcard may be due; an award restarts the
                        // message timers and plays its sound.
                        if(checkBonus())
                        {
                            messageStart = clock;
                            messageBlinkTime = clock;
                            canvas.playEffect(4);
                        }
                    }
                    else
                    {
                        /* Bonus fully counted, go to the next level. */
                        bonusSoundPending = true;
                        bonusActive = false;
                        bonusVisible = false;
                        animateBonus = true;
                        levelDrawn = false;
                        settleDelay = 20L;
                        board.startLevel(++level);
                        canvas.playEffect(7);
                        beginSettle();
                        canvas.saveGameState(false);
                    }
                }

                /* Hide the top message after 3 sec, blinking a new best combo. */
                if(messageActive)
                {
                    // The top message lasts 3 seconds. During that time a new best combo
                    // alternates every 500 ms between its own text and the combo message.
                    if(clock - messageStart >= 3000L)
                    {
                        messageActive = false;
                        newBestCombo = false;
                        messageText = null;
                    }
                    else if(newBestCombo && clock - messageBlinkTime >= 500L)
                    {
                        newBestVisible = !newBestVisible;
                        messageBlinkTime = clock;
                    }
                }

                /* Animate the board four times a second. */
                if(clock - lastBoardAnim >= 250L)
                {
                    lastBoardAnim = clock;
                    board.tickAnimation();
                    if(mode == 0 && paused && !board.tickHighlight())
                    {
                        lastSettleTime = settleDelay;
                        paused = false;
                    }
                }

                if(!paused)
                {
                    if(mode == 0)
                    {
                        /* Only run the game clock while no effects are playing. */
                        if(effectsDone)
                        {
                            timeLeft = (int)(timeLeft - (clock - lastTimerTick));
                        }
                        lastTimerTick = clock;
                        /* Times up. */
                        if(timeLeft <= 0)
                        {
                            softKeysVisible = false;
                            timeLeft = 0;
                            timerVisible = true;
                            timerBlinking = false;
                            canvas.setSoftKeyLabels(null, null);
                            softKeysDrawn = false;
                            state = 7;
                            newBestCombo = false;
                            newBestVisible = false;
                            messageActive = false;
                            gameOverStart = clock;
                            gameOverBlinkTime = clock;
                            gameOverShowing = true;
                            board.clearAllBlocks(true);
                            canvas.playEffect(14);
                        }
                    }

                    // Any effect that reports finished marks effects as done, which lets the timer
                    // and the settle steps run again.
                    int numEffects = effects.size();
                    for(int index = 0; index < numEffects; index++)
                    {
                        if(((EffectSystem)effects.elementAt(index)).isFinished())
                        {
                            effectsDone = true;
                            lastSettleTime = settleDelay;
                        }
                    }

                    /* Wait until the board settles, then hand control back. */
                    if(settling && effectsDone && clock - lastSettleTime >= settleDelay)
                    {
                        lastSettleTime = clock;
                        if(!board.advanceState())
                        {
                            resume();
                            if(mode == 0)
                            {
                                // A timed board with no moves and time left is replaced by a new
                                // puzzle built from the completed meter counts. Full meters (count
                                // 5) are emptied, the others keep their progress, and every count
                                // goes back to 0.
                                if(!board.hasMoves() && timeLeft > 0)
                                {
                                    level++;
                                    levelDrawn = false;
                                    settleDelay = 20L;
                                    board.setupPuzzle(redCount, blueCount, greenCount);
                                    canvas.playEffect(5);
                                    /* Full meters are emptied, others keep their progress. */
                                    if(blueCount >= 5)
                                    {
                                        blueProgress = 0;
                                        blueBar = 0;
                                    }
                                    else
                                    {
                                        blueProgress %= 800;
                                        blueBar = blueProgress / 32;
                                    }
                                    blueCount = 0;
                                    if(redCount >= 5)
                                    {
                                        redProgress = 0;
                                        redBar = 0;
                                    }
                                    else
                                    {
                                        redProgress %= 800;
                                        redBar = redProgress / 32;
                                    }
                                    redCount = 0;
                                    if(greenCount >= 5)
                                    {
                                        greenProgress = 0;
                                        greenBar = 0;
                                    }
                                    else
                                    {
                                        greenProgress %= 800;
                                        greenBar = greenProgress / 32;
                                    }
                                    greenCount = 0;
                                    barsDrawn = false;
                                    beginSettle();
                                    canvas.saveGameState(false);
                                }
                            }
                            else if(blocksRemained)
                            {
                                if(!board.hasMoves())
                                {
                                    // An empty board with no moves earns a bonus of 1000 * (level
                                    // + 1), so 1000 at level 0. Blocks left over start the
                                    // one-by-one clearing instead.
                                    if(board.blockCount == 0)
                                    {
                                        /* Board cleared, award the level bonus. */
                                        pendingBonus = 1000 * (level + 1);
                                        bonusActive = true;
                                        bonusVisible = true;
                                        bonusBlinkTime = bonusStart = clock;
                                        bonusText = "+" + pendingBonus + " " + LocalizedStrings.get(8);
                                    }
                                    else
                                    {
                                        clearingBoard = true;
                                        lastClearStep = clock;
                                    }
                                }
                            }
                            else
                            {
                                // Reached when the game resumed with an empty board: the next
                                // level starts without a bonus.
                                blocksRemained = true;
                                settleDelay = 20L;
                                board.startLevel(++level);
                                canvas.playEffect(7);
                                beginSettle();
                                canvas.saveGameState(false);
                            }
                        }
                        board.renderBoard();
                    }

                    /* Lives mode: remove the remaining blocks, each costing a life. */
                    if(mode == 1 && clearingBoard && clock - lastClearStep >= 800L)
                    {
                        lastClearStep = clock;
                        if(stepwiseClear)
                        {
                            penaltyApplied = false;
                            if(board.removeTopBlock())
                            {
                                stepsCleared++;
                                clearedCount++;
                                if(lives > 0)
                                {
                                    lives--;
                                    livesDrawn = false;
                                }
                            }
                        }
                        else if(!penaltyApplied)
                        {
                            /* A key press removes the rest at once. */
                            canvas.playEffect(9);
                            int removed = board.clearAllBlocks(true);
                            effectsDone = true;
                            lives -= removed;
                            livesDrawn = false;
                            if(lives <= 0)
                            {
                                lives = 0;
                                livesDrawn = false;
                            }
                            stepwiseClear = true;
                            clearedCount += removed;
                            penaltyApplied = true;
                        }
                        if(checkBonus())
                        {
                            messageBlinkTime = messageStart = clock;
                            canvas.playEffect(4);
                        }
                        board.renderBoard();
                        // With the board empty, clearing ends, and the next update() handles
                        // boardCleared.
                        if(board.blockCount <= 0)
                        {
                            boardCleared = true;
                            clearingBoard = false;
                            penaltyApplied = false;
                            clearedCount = 1;
                        }
                    }

                    /* Lives mode: next level, or game over without lives. */
                    if(mode == 1 && boardCleared)
                    {
                        backgroundDrawn = false;
                        if(lives > 0)
                        {
                            levelDrawn = false;
                            settleDelay = 20L;
                            board.startLevel(++level);
                            canvas.playEffect(7);
                            beginSettle();
                            board.renderBoard();
                            canvas.saveGameState(false);
                        }
                        else
                        {
                            softKeysVisible = false;
                            canvas.setSoftKeyLabels(null, null);
                            softKeysDrawn = false;
                            newBestCombo = false;
                            newBestVisible = false;
                            messageActive = false;
                            newRecords = updateBestScores();
                            canvas.showResults();
                        }
                        boardCleared = false;
                    }

                    // Runs after the frame's logic, so effects that finished this tick are still
                    // counted before they are removed.
                    removeFinishedEffects();
                }
            }
            break;
        // Entered only from the timed clock running out. The results appear once the 5-second text
        // is over and no effect is still active.
        case 7: // Game over
            timerVisible = true;
            backgroundDrawn = false;
            if(clock - gameOverStart >= 5000L) // 5 secs
            {
                gameOverShowing = false;
            }
            if(clock - gameOverBlinkTime >= 500L) // 0.5 secs
            {
                gameOverVisible = !gameOverVisible;
                gameOverBlinkTime = clock;
            }
            boolean effectsActive = hasActiveEffects();
            if(!gameOverShowing && !effectsActive)
            {
                newRecords = updateBestScores();
                canvas.showResults();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Key handler.
     *
     * @param keyCode the key code.
     */
    public final void onKey(int keyCode)
    {
        // Keys are ignored while loading and during the countdown.
        if(state == 8 || state == 1) return; // Do nothing while loading.
        if(state == 3) return; // No keys during the countdown.
        // Several key codes map to each action. The match and move keys also require that no help
        // is showing, the board is not settling and all effects are done.
        switch(keyCode)
        {
        case -11:
        case -6:
            /* Leave the help screens. */
            if(softKeysVisible && state == 6 && helpActive)
            {
                helpPageIndex = 0;
                helpPageCount = 1;
                exitHelp();
                canvas.saveGame();
            }
            break;
        case -7:
            if(softKeysVisible)
            {
                // During play this key opens the pause menu. During help it turns the page, and
                // after the last page it closes the help and saves.
                if(state == 6 && !helpActive)
                {
                    canvas.showPauseMenu();
                    break;
                }
                if(state == 6 && helpActive)
                {
                    /* Next page of the help text, then the next help screen. */
                    if(helpPageIndex < helpPageCount - 1)
                    {
                        helpPageIndex++;
                        break;
                    }
                    helpPageIndex = 0;
                    helpPageCount = 1;
                    softKeysDrawn = false;
                    if(mode == 0)
                    {
                        timedHelpPage = nextHelpPage;
                    }
                    else
                    {
                        livesHelpPage = nextHelpPage;
                    }
                    if(helpComplete)
                    {
                        exitHelp();
                        canvas.saveGame();
                    }
                }
            }
            break;
        case -5:
        case 53:
        case 103:
            // board.clearMatches() reports whether anything was cleared and leaves the points in
            // board.score. Those points are added to score and pick the message: 100, 300, 1000,
            // 3000, 6000 and 12000 are the thresholds, with longer vibration higher up and a sound
            // from 3000. Below 100 any current message is hidden.
            if(!helpActive && !settling && effectsDone && board.clearMatches())
            {
                score += board.score;
                if(board.score >= 12000)
                {
                    messageText = LocalizedStrings.get(87);
                    BlockCanvas.vibrate(1000);
                    canvas.playEffect(20);
                    messageActive = true;
                }
                else if(board.score >= 6000)
                {
                    messageText = LocalizedStrings.get(92);
                    BlockCanvas.vibrate(750);
                    canvas.playEffect(20);
                    messageActive = true;
                }
                else if(board.score >= 3000)
                {
                    messageText = LocalizedStrings.get(76);
                    BlockCanvas.vibrate(500);
                    canvas.playEffect(19);
                    messageActive = true;
                }
                else if(board.score >= 1000)
                {
                    messageText = LocalizedStrings.get(11);
                    BlockCanvas.vibrate(500);
                    messageActive = true;
                }
                else if(board.score >= 300)
                {
                    messageText = LocalizedStrings.get(20);
                    BlockCanvas.vibrate(250);
                    messageActive = true;
                }
                else if(board.score >= 100)
                {
                    messageText = LocalizedStrings.get(42);
                    BlockCanvas.vibrate(250);
                    messageActive = true;
                }
                else
                {
                    messageActive = false;
                }
                if(mode == 0)
                {
                    // Clearing the whole board in timed mode adds a fifth of the current target as
                    // a bonus. With target 5000 that is 1000 points, counted into score and
                    // against pointsToBonus.
                    if(board.blockCount == 0)
                    {
                        /* Board emptied: bonus of a fifth of the target. */
                        bonusActive = true;
                        bonusBlinkTime = bonusStart = gameClock;
                        boardClears++;
                        clearBonus = bonusTarget * 20 / 100;
                        bonusText = " +" + clearBonus + " " + LocalizedStrings.get(8);
                        score += clearBonus;
                        pointsToBonus -= clearBonus;
                        BlockCanvas.vibrate(1000);
                    }
                    pointsToBonus -= board.score;
                    // Feeds the per-kind points of this clear into the colour meters.
                    addPieces(board.takeKind3Score(), board.takeKind1Score(), board.takeKind2Score());
                    /* Target reached: refill the time and raise the target. */
                    if(pointsToBonus <= 0)
                    {
                        timeLeft = 120000;
                        timerBlinking = false;
                        cursorFrameDelay = 500;
                        cursor.setFrameRange(0, 2);
                        bonusTarget += 1000;
                        pointsToBonus = bonusTarget;
                        if(pointsToBonus > 99999)
                        {
                            pointsToBonus = 99999;
                        }
                    }
                    // A clear beating the stored best combo of this mode replaces it and turns on
                    // the blinking new-best text.
                    if(board.score > canvas.timedBestCombo)
                    {
                        canvas.timedBestCombo = board.score;
                        messageActive = true;
                        newBestCombo = true;
                    }
                    targetDrawn = false;
                }
                else
                {
                    if(board.score > canvas.livesBestCombo)
                    {
                        canvas.livesBestCombo = board.score;
                        messageActive = true;
                        newBestCombo = true;
                    }
                    if(checkBonus())
                    {
                        canvas.playEffect(4);
                    }
                }
                if(messageActive)
                {
                    messageBlinkTime = messageStart = gameClock;
                }
                // Every clear starts a 100 ms settle, which blocks moves and clears until the
                // board is still.
                settleDelay = 100L;
                beginSettle();
            }
            break;
        case -4:
        case 54:
        case 104:
            if(!helpActive && !settling && effectsDone)
            {
                // Each of the four move groups shifts the cursor by one cell along one axis. Board
                // handles the movement itself.
                board.moveCursor(1, 0);
            }
            break;
        case -3:
        case 52:
        case 102:
            if(!helpActive && !settling && effectsDone)
            {
                board.moveCursor(-1, 0);
            }
            break;
        case -2:
        case 56:
        case 98:
            if(!helpActive && !settling && effectsDone)
            {
                board.moveCursor(0, -1);
            }
            break;
        case -1:
        case 50:
        case 116:
            if(!helpActive && !settling && effectsDone)
            {
                board.moveCursor(0, 1);
            }
            break;
        case 49:
        case 114:
            /* Lives mode wildcard. */
            if(!helpActive && !clearingBoard && wildcards > 0 && mode == 1 && board.placeMarker())
            {
                wildcards--;
                wildcardsDrawn = false;
                canvas.playEffect(3);
            }
            break;
        default:
            break;
        }

        /* Any key speeds up the board clearing and the bonus counting. */
        if(mode == 1)
        {
            if(clearingBoard && board.blockCount > 0 && stepsCleared > 0)
            {
                stepwiseClear = false;
            }
            if(bonusActive && pendingBonus > 0)
            {
                animateBonus = false;
            }
        }
    }

    /**
     * Renders the game.
     */
    public final void paint(Graphics g)
    {
        // Outside loading, the top bar is drawn every frame and the other fixed parts only when
        // their flag is false.
        if(state != 1 && state != 8)
        {
            // Top bar.
            g.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(!backgroundDrawn)
            {
                g.drawImage(background, 0, 20, Graphics.TOP | Graphics.LEFT);
                backgroundDrawn = true;
            }
            else
            {
                /* Only redraw the background beside the board. */
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // Left
                g.setClip(0, 20, boardX, boardHeight + (boardY + 20));
                g.drawImage(background, 0, 20, Graphics.TOP | Graphics.LEFT);
                // Right
                g.setClip(boardX + 170, 20, hudX - boardX - 170 + 30, boardHeight + (boardY + 20));
                g.drawImage(background, 0, 20, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            if(!softKeysDrawn)
            {
                g.drawImage(canvas.bottomBar, 0, 320 - canvas.bottomBar.getHeight(), Graphics.TOP | Graphics.LEFT);
                if(softKeysVisible)
                {
                    canvas.paintSoftKeys(g);
                }
                softKeysDrawn = true;
            }
            if(!hudDrawn)
            {
                // A short HUD image is drawn three times down the column, starting at the
                // remainder of the free height divided by its height. With 280 pixels of space and
                // a 100-pixel image, the copies start at y 100, 200 and 300.
                if(smallHud)
                {
                    int space = 320 - canvas.bottomBar.getHeight() - topBar.getHeight();
                    int hudHeight = hudImage.getHeight();
                    int offset = space % hudHeight;
                    g.drawImage(hudImage, 174, offset + 20, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(hudImage, 174, offset + 20 + hudHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(hudImage, 174, offset + 20 + hudHeight + hudHeight, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(hudImage, 174, 20, Graphics.TOP | Graphics.LEFT);
                }
                hudDrawn = true;
            }
        }
        else
        {
            /* Loading screen. */
            canvas.paintTitle(g);
            if(canvas.titleImage != null)
            {
                // In expressions such as 240 - w >> 1 the shift applies after the subtraction, so
                // they centre an item of width w on the 240-pixel screen.
                g.drawImage(canvas.titleImage, 240 - canvas.titleImage.getWidth() >> 1, 72,
                            Graphics.TOP | Graphics.LEFT);
            }
            int barX = 240 - canvas.loadBar.getWidth() >> 1;
            // The clip reveals 16 pixels of the loading bar per step, (loadStep - 1) * 16, so 160
            // pixels at step 11.
            g.setClip(barX, 116, loadStep - 1 << 4, canvas.loadBar.getHeight());
            g.drawImage(canvas.loadBar, barX, 116, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            if(loadingText != null)
            {
                canvas.titleStyle.drawString(g, loadingText, 240 - canvas.titleStyle.stringWidth(loadingText) >> 1, 145);
            }
        }

        // Message or score, level and selection stats.
        if(state != 1 && state != 8)
        {
            // The top line shows either the current message or the formatted score. A new best
            // combo alternates with the combo message through newBestVisible.
            if(messageActive)
            {
                String msg;
                if(newBestCombo && newBestVisible)
                {
                    msg = LocalizedStrings.get(3);
                }
                else if(messageText != null)
                {
                    msg = messageText;
                }
                else
                {
                    msg = "";
                }
                canvas.titleStyle.drawString(g, msg, 240 - canvas.titleStyle.stringWidth(msg) >> 1, -1);
            }
            else
            {
                String points = String.valueOf(score);
                int width = canvas.textStyle.stringWidth(LocalizedStrings.format(59, new String[]{points}));
                int leftX = topBar.getWidth() - width >> 1;
                canvas.selectedStyle.drawString(g, LocalizedStrings.format(59, new String[]{points}), leftX, -1);
            }
            if(!levelDrawn)
            {
                g.drawImage(boxBar, 174, 29, Graphics.TOP | Graphics.LEFT);
                String num = "" + (level + 1);
                // Centres the label plus the level number (level + 1) in the 66-pixel HUD column,
                // then draws the number 2 pixels after the label in a second style.
                int numX = 174 + (66 - canvas.textStyle.stringWidth(LocalizedStrings.get(25) + num) >> 1)
                        + canvas.textStyle.stringWidth(LocalizedStrings.get(25));
                canvas.textStyle.drawString(g, LocalizedStrings.get(25),
                        174 + (66 - canvas.textStyle.stringWidth(LocalizedStrings.get(25) + num) >> 1), 32);
                canvas.titleStyle.drawString(g, num, numX + 2, 32);
                levelDrawn = true;
            }
            if(!statsDrawn)
            {
                g.drawImage(boxBar, 174, 54, Graphics.TOP | Graphics.LEFT);
                g.drawImage(pointsBar, 174, 89, Graphics.TOP | Graphics.LEFT);
                g.drawImage(pointsBar, 174, 117, Graphics.TOP | Graphics.LEFT);
                g.drawImage(blockIcon, 178, 58, Graphics.TOP | Graphics.LEFT);

                canvas.selectedStyle.drawString(g, "X", 197, 58);
                String strGroups;
                // Chains shorter than 2 show as 0. Otherwise the score shown is the square of
                // chainCount less bonusCount: 7 and 2 give 25.
                if(board.chainCount < 2)
                {
                    strGroups = "0";
                }
                else
                {
                    strGroups = String.valueOf(board.chainCount);
                }
                canvas.selectedStyle.drawString(g, strGroups, 206, 58);
                String strScore;
                if(board.chainCount < 2)
                {
                    strScore = "0";
                }
                else
                {
                    strScore = String.valueOf((board.chainCount - board.bonusCount)
                            * (board.chainCount - board.bonusCount));
                }
                canvas.selectedStyle.drawString(g, strScore, 229, 93, 2);
                // The multiplier suffix appears only above 1, for example the label followed by
                // *3.
                String strMult = board.multiplier <= 1 ? LocalizedStrings.get(52)
                        : LocalizedStrings.get(52) + "*" + board.multiplier;
                canvas.selectedStyle.drawString(g, strMult, 229, 120, 2);
                statsDrawn = true;
            }
        }

        if(mode == 0 && state != 1 && state != 8)
        {
            // Color meters.
            if(!barsDrawn)
            {
                // Each meter has a black 25x12 slot, an icon and its completed count. Green is
                // drawn first at y 149, then blue and red.
                if(wildBar != null)
                {
                    g.drawImage(wildBar, 174, 145, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0x000000);
                g.fillRect(198, 149, 25, 12);
                g.fillRect(198, 166, 25, 12);
                g.fillRect(198, 184, 25, 12);
                hudIcons.setFrame(0, 1);
                hudIcons.paint(g, 175, 149);
                hudIcons.setFrame(0, 0);
                hudIcons.paint(g, 175, 166);
                hudIcons.setFrame(0, 2);
                hudIcons.paint(g, 175, 184);
                canvas.selectedStyle.drawString(g, "" + greenCount, 227, 146);
                canvas.selectedStyle.drawString(g, "" + blueCount, 227, 163);
                canvas.selectedStyle.drawString(g, "" + redCount, 227, 181);
                progressBars.setFrame(0, 0);
                // The clip reveals only the bar width, so a full 800-point fill (25 pixels) fills
                // the slot exactly.
                g.setClip(198, 149, greenBar, 11);
                progressBars.paint(g, 198, 150);
                progressBars.setFrame(0, 1);
                g.setClip(198, 166, blueBar, 11);
                progressBars.paint(g, 198, 167);
                progressBars.setFrame(0, 2);
                g.setClip(198, 184, redBar, 11);
                progressBars.paint(g, 198, 185);
                g.setClip(0, 0, 240, 320);
                barsDrawn = true;
            }

            // Time left.
            if(timeLeft < 0)
            {
                timeLeft = 0;
            }
            int seconds = timeLeft / 1000;
            int minsLeft = seconds / 60;
            int secsLeft = seconds % 60;
            String time;
            if(secsLeft < 10)
            {
                time = minsLeft + ":0" + secsLeft;
            }
            else
            {
                time = minsLeft + ":" + secsLeft;
            }

            g.drawImage(heartBar, 174, 249, Graphics.TOP | Graphics.LEFT);
            canvas.textStyle.drawString(g, LocalizedStrings.get(77),
                    174 + (66 - canvas.textStyle.stringWidth(LocalizedStrings.get(77)) >> 1), 254);
            // A blinking timer is hidden on alternate blinks, but stays visible while help is
            // showing.
            if(timerVisible || helpActive)
            {
                canvas.headerStyle.drawString(g, time, 174 + (66 - canvas.headerStyle.stringWidth(time) >> 1), 270);
            }

            // Points left for the time bonus.
            if(!targetDrawn)
            {
                g.drawImage(heartBar, 174, 201, Graphics.TOP | Graphics.LEFT);
                canvas.textStyle.drawString(g, LocalizedStrings.get(19),
                        174 + (66 - canvas.textStyle.stringWidth(LocalizedStrings.get(19)) >> 1), 206);

                String strPoints = "" + pointsToBonus;
                // Targets above 9999 are drawn in titleStyle, leaving headerStyle for shorter
                // values.
                if(pointsToBonus > 9999)
                {
                    canvas.titleStyle.drawString(g, strPoints,
                            174 + (66 - canvas.titleStyle.stringWidth(strPoints) >> 1), 222);
                }
                else
                {
                    canvas.headerStyle.drawString(g, strPoints,
                            174 + (66 - canvas.headerStyle.stringWidth(strPoints) >> 1), 222);
                }
                targetDrawn = true;
            }
        }
        else if(mode == 1 && state != 1 && state != 8)
        {
            // Lives.
            if(!livesDrawn)
            {
                g.drawImage(heartBar, 174, 148, Graphics.TOP | Graphics.LEFT);
                // The heart frame follows lives in steps of ten: 30 lives give frame 0, 15 give
                // frame 1, 1 gives frame 2, and 0 gives frame 3.
                int heartFrame = 3 - (lives + 9) / 10;
                hearts.setFrame(heartFrame, 0);
                int heartX = 174 + (66 - hearts.frameWidth >> 1);
                int heartY = 148 + (heartBar.getHeight() - hearts.frameHeight >> 1);
                hearts.paint(g, heartX, heartY);
                String strLives = "" + lives;
                canvas.headerStyle.drawString(g, strLives,
                        heartX + (hearts.frameWidth - canvas.headerStyle.stringWidth(strLives) >> 1),
                        heartY + (hearts.frameHeight - canvas.headerStyle.font.getHeight() >> 1) - 2);
                livesDrawn = true;
            }

            // Wildcard panel.
            if(!wildcardsDrawn)
            {
                g.drawImage(wildPanel, 174, 196, Graphics.TOP | Graphics.LEFT);
                canvas.selectedStyle.drawString(g, LocalizedStrings.get(90),
                        174 + (wildPanel.getWidth() - canvas.selectedStyle.stringWidth(LocalizedStrings.get(90)) >> 1), 194);
                canvas.selectedStyle.drawString(g, LocalizedStrings.get(51), 176, 261);
                canvas.selectedStyle.drawString(g, "1", 228, 261);
                wildcardsDrawn = true;
            }

            // Wildcards left, in a 3x3 grid.
            if(wildcards > 0)
            {
                // Draws one icon per wildcard in a 3x3 grid, 17 pixels apart, row by row. Four
                // wildcards fill the first row and one cell of the second.
                int numWildcards = wildcards;
                boolean done = false;
                if(gameClock > wildcardFlashUntil)
                {
                    specials.setFrame(8, 5);
                }
                else
                {
                    specials.setFrame(0, board.frameFirst);
                }
                for(int row = 0; row < 3 && !done; row++)
                {
                    for(int column = 0; column < 3; column++)
                    {
                        specials.paint(g, 183 + column * 17, 213 + row * 17);
                        if(--numWildcards == 0)
                        {
                            done = true;
                            break;
                        }
                    }
                }
            }
        }

        if(softKeysVisible)
        {
            canvas.paintSoftKeys(g);
        }

        /* State-dependent rendering, clipped to the board. */
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(boardX, boardY, hudX, boardHeight);

        switch(state)
        {
        case 3: // Countdown
            if(countdownText != null)
            {
                canvas.headerStyle.drawString(g, countdownText, 174 - canvas.headerStyle.stringWidth(countdownText) >> 1, 145);
            }
            break;
        case 6: // Game loop
            // Play drawing order: the board buffer, lives markers, the board, highlights while
            // paused, the cursor, effects, then the bonus text on top.
            board.blitBuffer(g, boardX, boardY);
            if(!helpActive)
            {
                if(mode == 1)
                {
                    board.paintMarkers(g, boardX, boardY + Board.originY);
                }
                board.paintBoard(g, boardX, boardY + Board.originY);
                if(paused)
                {
                    board.paintHighlights(g);
                }
                if(cursorVisible)
                {
                    cursor.paint(g, boardX + board.getCursorScreenX(), boardY + board.getCursorScreenY());
                }
                paintEffects(g);
                if(bonusActive && bonusVisible)
                {
                    canvas.titleStyle.drawString(g, LocalizedStrings.get(47),
                            174 - canvas.titleStyle.stringWidth(LocalizedStrings.get(47)) >> 1, 123);
                    canvas.titleStyle.drawString(g, bonusText,
                            174 - canvas.titleStyle.stringWidth(bonusText) >> 1, 145);
                }
            }
            if(helpActive)
            {
                /* Help text with a frame around the HUD part it explains. */
                if(mode == 0)
                {
                    int frameWidth = heartBar.getWidth() - 3;
                    switch(timedHelpPage)
                    {
                    case 0:
                        {
                            paintPage(g, LocalizedStrings.get(83), 0);
                            int frameHeight = 57;
                            if(wildBar != null)
                            {
                                frameHeight = wildBar.getHeight();
                            }
                            drawGlowFrame(g, 174, 142, frameWidth, frameHeight + 3);
                            nextHelpPage = 1;
                            break;
                        }
                    case 1:
                        paintPage(g, LocalizedStrings.get(79), 1);
                        drawGlowFrame(g, 174, 146, frameWidth, 18);
                        nextHelpPage = 2;
                        break;
                    case 2:
                        paintPage(g, LocalizedStrings.get(80), 2);
                        drawGlowFrame(g, 174, 163, frameWidth, 18);
                        nextHelpPage = 3;
                        break;
                    case 3:
                        paintPage(g, LocalizedStrings.get(82), 3);
                        drawGlowFrame(g, 174, 181, frameWidth, 18);
                        helpComplete = true;
                        timedHelpShown = true;
                        break;
                    default:
                        break;
                    }
                }
                else
                {
                    int frameWidth = heartBar.getWidth() - 3 + 1;
                    switch(livesHelpPage)
                    {
                    case 0:
                        drawGlowFrame(g, 174, 193, frameWidth, wildPanel.getHeight() + 6);
                        paintPage(g, LocalizedStrings.get(84), 4);
                        nextHelpPage = 1;
                        break;
                    case 1:
                        paintPage(g, LocalizedStrings.get(81), 0);
                        drawGlowFrame(g, 174, 148, frameWidth, heartBar.getHeight() + 3);
                        helpComplete = true;
                        livesHelpShown = true;
                        break;
                    default:
                        break;
                    }
                }
                // The help box and frames overlap HUD parts, so all of them are flagged to be
                // redrawn after help.
                hudDrawn = false;
                levelDrawn = false;
                statsDrawn = false;
                barsDrawn = false;
                targetDrawn = false;
                livesDrawn = false;
                wildcardsDrawn = false;
            }
            // Shows the clearing text with clearedCount while lives mode removes leftover blocks.
            if(clearingBoard)
            {
                canvas.titleStyle.drawString(g, LocalizedStrings.get(56),
                        174 - canvas.titleStyle.stringWidth(LocalizedStrings.get(56)) >> 1, 123);
                String strCleared = clearedCount + " " + LocalizedStrings.get(7);
                canvas.titleStyle.drawString(g, strCleared,
                        174 - canvas.titleStyle.stringWidth(strCleared) >> 1, 145);
            }
            break;
        case 7: // Game over
            if(gameOverVisible)
            {
                canvas.titleStyle.drawString(g, LocalizedStrings.get(78),
                        174 - canvas.titleStyle.stringWidth(LocalizedStrings.get(78)) >> 1, 145);
            }
            paintEffects(g);
            break;
        default:
            break;
        }
        /* Reset the clipping region to where it was. */
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Pauses the game.
     */
    public final void pause()
    {
        // update() skips the clock, settle and effect logic while paused. In timed mode it ends
        // once board.tickHighlight() returns false, and paint() draws the board highlights
        // meanwhile.
        paused = true;
    }

    /**
     * Starts waiting for the board to settle.
     */
    private void beginSettle()
    {
        // The first advanceState() runs one full delay after this call. The delay is set to 100 ms
        // on every call.
        settling = true;
        lastSettleTime = gameClock;
        settleDelay = 100L;
    }

    /**
     * Hands control back to the player once the board has settled, opening
     * the pending help screens first.
     */
    public final void resume()
    {
        // A pending help screen opens only at this point, when the board has settled, and gets its
        // two soft-key labels.
        if(helpPending)
        {
            helpComplete = false;
            helpActive = true;
            canvas.setSoftKeyLabels(LocalizedStrings.get(67), LocalizedStrings.get(41));
            softKeysDrawn = false;
            backgroundDrawn = false;
            helpPending = false;
        }
        softKeysVisible = true;
        settling = false;
        lastSettleTime = 0L;
        cursorVisible = true;
    }

    /**
     * Adds cleared pieces to the timed mode meters. Each 800 points fill a
     * meter once, up to five times; the bar is 25 pixels wide.
     */
    private void addPieces(int red, int blue, int green)
    {
        // Each 800 points fill a meter once, and the remainder stays as progress. For example, red
        // progress 300 plus 1000 gives count + 1 and progress 500, drawn as 500 / 32 = 15 pixels.
        // Counts stop at 5, and a meter at 5 shows a full 25-pixel bar.
        blueProgress += blue;
        redProgress += red;
        greenProgress += green;
        if(redProgress >= 800)
        {
            redCount += redProgress / 800;
            redProgress %= 800;
        }
        if(redCount >= 5)
        {
            redCount = 5;
            redBar = 25;
        }
        else
        {
            redBar = redProgress / 32;
        }
        if(blueProgress >= 800)
        {
            blueCount += blueProgress / 800;
            blueProgress %= 800;
        }
        if(blueCount >= 5)
        {
            blueCount = 5;
            blueBar = 25;
        }
        else
        {
            blueBar = blueProgress / 32;
        }
        if(greenProgress >= 800)
        {
            greenCount += greenProgress / 800;
            greenProgress %= 800;
        }
        if(greenCount >= 5)
        {
            greenCount = 5;
            greenBar = 25;
        }
        else
        {
            greenBar = greenProgress / 32;
        }
        barsDrawn = false; // Redraw
    }

    /**
     * Adds a special effect to the screen.
     *
     * @param effect the effect to add.
     */
    public final void addEffect(EffectSystem effect)
    {
        // Every effect draws with the pieces sprite and is bounded to the left 174 pixels of the
        // screen, from the board top down the board height.
        effect.setSprites(pieces);
        effect.setBounds(0, boardY, 174, boardHeight);
        effects.addElement(effect);
    }

    /**
     * Paints the effects.
     */
    private void paintEffects(Graphics g)
    {
        int len = effects.size();
        for(int index = 0; index < len; index++)
        {
            ((EffectSystem)effects.elementAt(index)).paint(g);
        }
    }

    /**
     * Removes all effects that are complete.
     */
    private void removeFinishedEffects()
    {
        // Removes each effect that reports inactive. After a removal the walk does not move
        // forward, so the element shifted into the freed slot is checked next.
        int index = 0;
        while(index < effects.size())
        {
            if(!((EffectSystem)effects.elementAt(index)).isActive())
            {
                effects.removeElementAt(index);
                if(index > 0)
                {
                    index--;
                }
                continue;
            }
            index++;
        }
    }

    /**
     * Checks to see if there are any active effects.
     */
    private boolean hasActiveEffects()
    {
        // True if any effect is still active. State 7 waits on this before showing the results.
        int len = effects.size();
        for(int index = 0; index < len; index++)
        {
            if(((EffectSystem)effects.elementAt(index)).isActive())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the best score, level and board clears of the current mode.
     *
     * @return the flags of the records that were beaten
     */
    private byte updateBestScores()
    {
        // Compares only the current mode's records. Lives mode keeps no board-clear record, so
        // FLAG_STREAK can only be set in timed mode.
        byte newFlags = 0;
        if(mode == 0)
        {
            if(score > canvas.timedBestScore)
            {
                canvas.timedBestScore = score;
                newFlags = FLAG_SCORE;
            }
            if(level > canvas.timedBestLevel)
            {
                canvas.timedBestLevel = level;
                newFlags |= FLAG_LEVEL;
            }
            if(boardClears > canvas.timedBestClears)
            {
                canvas.timedBestClears = boardClears;
                newFlags |= FLAG_STREAK;
            }
        }
        else
        {
            if(score > canvas.livesBestScore)
            {
                canvas.livesBestScore = score;
                newFlags = FLAG_SCORE;
            }
            if(level > canvas.livesBestLevel)
            {
                canvas.livesBestLevel = level;
                newFlags |= FLAG_LEVEL;
            }
        }
        return newFlags;
    }

    /**
     * Awards a wildcard for every 10000 points reached.
     *
     * @return true if the score passed a new threshold
     */
    private boolean checkBonus()
    {
        boolean awarded = false;
        // The loop awards a wildcard for each 10000-point threshold passed. A score of 25000
        // against a next threshold of 10000 runs twice and leaves the threshold at 30000. At 9
        // wildcards the thresholds still advance, but nothing is added.
        while(score >= nextWildcardScore)
        {
            messageText = LocalizedStrings.get(12);
            messageActive = true;
            awarded = true;
            nextWildcardScore += 10000;
            if(wildcards < 9) // Never more than 9 wildcards.
            {
                wildcards++;
                wildcardsDrawn = false; // Redraw
                wildcardFlashUntil = gameClock + 2000L;
            }
        }
        return awarded;
    }

    /**
     * Closes the help screens and resumes the game.
     */
    private void exitHelp()
    {
        // Clears the help state and resyncs, so the timers restart at the current clock and the
        // soft keys return to their play labels.
        helpComplete = false;
        helpActive = false;
        backgroundDrawn = false;
        resync();
    }

    /**
     * Paints the current page of a help text. An '@' in a line is replaced
     * by the special piece selected by iconType.
     */
    private void paintPage(Graphics g, String text, int iconType)
    {
        // Wraps the text to 163 pixels and to as many lines per page as fit in the board height
        // less one line. With a 260-pixel board and 20-pixel lines that is 12 lines.
        String[][] pages = GameUtil.wrapText(text, 163,
                (boardHeight - canvas.titleStyle.font.getHeight()) / canvas.titleStyle.font.getHeight(),
                canvas.titleStyle);
        String[] page = pages[helpPageIndex];
        helpPageCount = pages.length;

        int boxHeight = canvas.titleStyle.font.getHeight() * (page.length + 1);
        int lineHeight = canvas.titleStyle.font.getHeight();
        // The box is one line taller than the page and is placed at half of boardY plus the spare
        // height. boardY 20, boardHeight 260 and boxHeight 100 give y 90.
        int boxY = boardY + (boardHeight - boxHeight) >> 1;
        BlockCanvas.drawTiledFrame(g, canvas.tutorialBackground, 0, boxY, 177, boxHeight, 60, 60, 17, 17);
        int lineY = boxY + (lineHeight >> 1);
        // Icon type 0 draws plain lines and returns. Any other type replaces the '@' in a line
        // with a special piece icon.
        if(iconType == 0)
        {
            for(int index = 0; index < page.length; index++)
            {
                canvas.titleStyle.drawString(g, page[index], BlockCanvas.isLargeLayout() ? 170 : 7, lineY,
                        BlockCanvas.isLargeLayout() ? 2 : 0);
                lineY += lineHeight;
            }
            return;
        }
        // Keeps the board animation ticking during help, since update() skips it while help is
        // showing; the piece icons use the board's animation frames.
        if(gameClock - lastBoardAnim >= 250L)
        {
            lastBoardAnim = gameClock;
            board.tickAnimation();
        }
        for(int index = 0; index < page.length; index++)
        {
            int atIndex = page[index].indexOf('@');
            if(atIndex < 0)
            {
                canvas.titleStyle.drawString(g, page[index], BlockCanvas.isLargeLayout() ? 170 : 7, lineY,
                        BlockCanvas.isLargeLayout() ? 2 : 0);
            }
            else
            {
                // The icon takes the width of an '@' character. In the small layout the text is
                // drawn from x 7 with the icon after the text before the '@'. In the large layout
                // both parts are drawn against x 170 with flag 2, and the icon goes before the
                // text after the '@'.
                int iconWidth = canvas.titleStyle.stringWidth("@");
                int iconX;
                if(!BlockCanvas.isLargeLayout())
                {
                    String before = page[index].substring(0, atIndex);
                    iconX = 7 + canvas.titleStyle.stringWidth(before);
                    canvas.titleStyle.drawString(g, before, 7, lineY);
                    canvas.titleStyle.drawString(g, page[index].substring(atIndex + 1), iconX + iconWidth, lineY);
                }
                else
                {
                    String after = page[index].substring(atIndex + 1);
                    iconX = 170 - canvas.titleStyle.stringWidth(after);
                    canvas.titleStyle.drawString(g, after, 170, lineY, 2);
                    canvas.titleStyle.drawString(g, page[index].substring(0, atIndex), iconX - iconWidth, lineY, 2);
                }
                int iconColumn = 0;
                int iconFrame = 0;
                // Icon types 1 to 4 choose sprite columns 2, 1, 5 and 0, each with its own
                // animation frame from the board.
                switch(iconType)
                {
                case 1:
                    iconColumn = 2;
                    iconFrame = board.frameThird;
                    break;
                case 2:
                    iconColumn = 1;
                    iconFrame = board.frameSecond;
                    break;
                case 3:
                    iconColumn = 5;
                    iconFrame = board.frameLarge;
                    break;
                case 4:
                    iconColumn = 0;
                    iconFrame = board.frameFirst;
                    break;
                default:
                    break;
                }
                if(gameClock - lastBoardAnim >= 250L)
                {
                    lastBoardAnim = gameClock;
                    board.tickAnimation();
                }
                specials.setFrame(iconColumn, iconFrame);
                if(!BlockCanvas.isLargeLayout())
                {
                    specials.paint(g, iconX + (iconWidth - specials.frameWidth >> 1),
                            lineY + lineHeight - specials.frameHeight);
                }
                else
                {
                    specials.paint(g, iconX - (iconWidth + specials.frameWidth >> 1),
                            lineY + lineHeight - specials.frameHeight);
                }
            }
            lineY += lineHeight;
        }
    }

    /**
     * Draws a glowing rounded frame at the HUD column.
     */
    private static void drawGlowFrame(Graphics g, int x, int y, int width, int height)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Draws three rounded rectangles stepping one pixel inward, clipped at x 174. The colour
        // rises by 0x1000 per ring, so 0xFFBE00, then 0xFFCE00, then 0xFFDE00. The first two rings
        // get a second, narrower rectangle one pixel further right.
        g.setClip(174, y, width + 2, height + 2);
        int color = 0xFFBE00;
        for(int line = 0; line < 3; line++)
        {
            g.setColor(color);
            if(line < 2)
            {
                g.drawRoundRect(line + 174 + 1, y + line, width - line * 2 - 2, height - line * 2, 16, 16);
            }
            g.drawRoundRect(line + 174, y + line, width - line * 2, height - line * 2, 16, 16);
            color += 0x001000;
        }
        /* Restore original clip setting. */
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Saves all persistent game state data.
     *
     * @param out the stream you wish to write data to.
     * @param saveMode 0 for timed, or 1 for lives mode.
     * @param destroy reset the game after saving
     */
    public final void save(DataOutputStream out, byte saveMode, boolean destroy)
    {
        try
        {
            // Writes level as one byte, then score and both help flags, then the fields of the
            // given mode. load() must read them in the same order.
            out.writeByte(level);
            out.writeInt(score);
            out.writeBoolean(showTimedHelp);
            out.writeBoolean(showLivesHelp);
            if(saveMode == 0) // Timed Mode
            {
                out.writeInt(timeLeft);
                out.writeInt(pointsToBonus);
                out.writeInt(bonusTarget);
                out.writeInt(blueCount);
                out.writeInt(redCount);
                out.writeInt(greenCount);
                out.writeInt(blueProgress);
                out.writeInt(redProgress);
                out.writeInt(greenProgress);
                out.writeInt(boardClears);
            }
            else // Lives Mode
            {
                out.writeInt(boardClears);
                out.writeInt(clearBonus);
                out.writeInt(wildcards);
                out.writeInt(lives);
                out.writeInt(nextWildcardScore);
            }
        }
        catch(Exception e1)
        {
        }

        board.save(out);
        if(destroy)
        {
            // With destroy set, the game and the board return to their start values after saving.
            reset();
            board.reset();
        }
    }

    /**
     * Loads persistent game data.
     *
     * @param in the stream you wish to read data from.
     * @param mode 0 for timed, or 1 for lives mode.
     */
    public final void load(DataInputStream in, byte mode)
    {
        // Resets first, so a read that fails part-way leaves the remaining fields at their start
        // values. The board then reads its own data from the same stream.
        board.reset();
        reset();
        this.mode = mode;
        try
        {
            level = in.readByte();
            score = in.readInt();
            showTimedHelp = in.readBoolean();
            showLivesHelp = in.readBoolean();
            if(mode == 0)
            {
                timeLeft = in.readInt();
                pointsToBonus = in.readInt();
                bonusTarget = in.readInt();
                blueCount = in.readInt();
                redCount = in.readInt();
                greenCount = in.readInt();
                blueProgress = in.readInt();
                redProgress = in.readInt();
                greenProgress = in.readInt();
                boardClears = in.readInt();
            }
            else
            {
                boardClears = in.readInt();
                clearBonus = in.readInt();
                wildcards = in.readInt();
                lives = in.readInt();
                nextWildcardScore = in.readInt();
            }
        }
        catch(IOException e1)
        {
        }
        board.load(in);
    }

    /**
     * Gives the player any pending points and lives penalty, then updates
     * the best scores.
     */
    final void finishTurn()
    {
        // Settles a lives game at once. Any bonus still counting is added whole, and each block
        // still left in a clear costs a life, with lives floored at 0. Zeroing board.blockCount
        // means a second call charges nothing more.
        if(mode == 1)
        {
            if(bonusActive && pendingBonus > 0)
            {
                score += pendingBonus;
                pendingBonus = 0;
            }
            if(clearingBoard)
            {
                lives -= board.blockCount;
                board.blockCount = 0;
                livesDrawn = false;
                if(lives > 0)
                {
                    levelDrawn = false;
                }
                else
                {
                    lives = 0;
                }
            }
        }
        // Records are updated for both modes and the beaten flags kept in newRecords.
        newRecords = updateBestScores();
    }
}
