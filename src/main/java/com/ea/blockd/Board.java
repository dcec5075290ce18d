/*
 * Holds and runs a column-based block-matching board: a 10×15 grid of packed cells, the rules that
 * select the connected group under the cursor, remove it and let the rest fall and close up, and
 * the drawing of the board and its overlays. Moving the cursor or placing a marker calls
 * resolveChains, which flood-fills the touched group, lets special blocks in it extend the
 * selection and computes score and multiplier. clearMatches removes that selection and sets phase
 * 1, after which the caller keeps invoking advanceState until it returns false: gravity, then
 * column collapse, then a fresh resolve at the cursor. startLevel and setupPuzzle instead set
 * phase 3, which waits for the slide-in that paintBoard times by the clock. renderBoard paints
 * settled blocks into an offscreen buffer, while paintBoard, paintMarkers and paintHighlights draw
 * overlays each frame using the shared static originX and originY.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {

    /**
     * Indexed by cell kind: a flow carrying mask m may enter a cell of kind k when m &
     * kindMasksIn[k] is non-zero; colours 1–6 get one bit each, while the marker (7) and kinds
     * 8–14 accept every mask.
     */
    private short[] kindMasksIn = new short[15];

    /**
     * Mask a cell of kind k passes on to its neighbours: one bit for colours 1–6, all bits for the
     * marker, and zero for kinds 0 and 8–14, so those never carry a flow onward.
     */
    private short[] kindMasksOut = new short[15];

    /**
     * Indexed [column][row] with row 0 at the bottom. The low four bits are the kind (0 empty, 1–6
     * colours, 7 marker, 8 and 9 specials, 10–14 bonus); 0x40 flags a block still sliding in;
     * 0x100, 0x200 and 0x400 (0x700 together) mark the current selection, 0x800 a cell reached by
     * a spread or blast, 0x1000 a queued special and 0x2000 a temporary spread tag.
     */
    private short[][] grid = new short[10][15];

    /**
     * Set with 1 << column whenever that column's cells change; 32767 sets all fifteen low bits to
     * flag every column at once.
     */
    private short dirtyColumns;

    /**
     * Occupied cells per column counted from row 0; the scanning loops treat everything at or
     * above this index as outside the column.
     */
    private int[] columnHeights = new int[10];

    /**
     * Columns still in play; phase 2 of advanceState moves empty columns to the right and lowers
     * this count.
     */
    private int columnCount;

    /**
     * Blocks left on the board; advanceState does nothing once this is zero or less.
     */
    public int blockCount;

    /**
     * Step of the settle sequence run by advanceState: 0 idle, 1 gravity, 2 column collapse, 3
     * waiting for the slide-in.
     */
    private int phase;

    private int cursorX;

    private int cursorY;

    /**
     * Specials found by the current selection, each packed as column << 8 | row and unpacked with
     * >>> 8 and & 15.
     */
    private short[] queue = new short[25];

    private int queueSize;

    /**
     * (chainCount - bonusCount)² × multiplier for the current selection, set by resolveChains.
     */
    public int score;

    /**
     * Cells in the current selection, plus one per fired spread, blast and bonus; 2 or more makes
     * it removable.
     */
    public int chainCount;

    public int multiplier;

    public int bonusCount;

    /**
     * One generator shared by every board; fills, special placement and spawnEffect all advance
     * it.
     */
    private static Random random = new Random();

    /**
     * Static count of columns dropped by advanceState since the last reset, startLevel or
     * setupPuzzle.
     */
    private static int removedColumns = 0;

    /**
     * Removed blocks of kinds 3, 1 and 2 tallied by clearMatches, read and zeroed by the matching
     * take…Score methods.
     */
    private int kind3Count = 0;

    private int kind1Count = 0;

    private int kind2Count = 0;

    /**
     * While true, cells with 0x40 are drawn scrollRemaining pixels above their place; paintBoard
     * clears it when the slide ends.
     */
    private boolean animating = false;

    /**
     * Set to 3 when a bomb is removed; paintHighlights shows explosion frame flashTimer - 3 and
     * tickHighlight ends the effect at 7.
     */
    private int flashTimer = 0;

    /**
     * Number of valid entries in highlightX and highlightY.
     */
    private int highlightCount = 0;

    /**
     * Grid column and row of removed bombs, filled by clearMatches and emptied by tickHighlight.
     */
    private int[] highlightX = new int[25];

    private int[] highlightY = new int[25];

    private BlockGame game = null;

    private Image buffer;

    private Graphics bufferGraphics;

    /**
     * Buffer width: 170 pixels fits all 10 columns of 17-pixel cells.
     */
    private int bufferWidth;

    /**
     * Frame column of the spread/blast overlay, moving back and forth between 0 and 4 by
     * pulseStep.
     */
    private int pulseOffset = 0;

    private int pulseStep = 1;

    /**
     * Frame columns for the animated overlays of selected specials; tickAnimation wraps
     * frameLarge, frameFirst and frameSecond at 7 and frameThird and frameSparkle at 3.
     */
    int frameLarge = 0;

    int frameFirst = 0;

    int frameSecond = 0;

    int frameThird = 0;

    private int frameSparkle = 0;

    static int reservedA;

    static int areaHeight;

    /**
     * Pixel position, within the buffer, of row 0 of the leftmost column; renderBoard recomputes
     * originX to centre the columns in play, and rows are drawn upward from originY.
     */
    static int originX;

    static int originY;

    /**
     * Pixels the new blocks still have to fall during the slide-in.
     */
    private static int scrollRemaining;

    /**
     * Milliseconds gathered toward the next 50 ms slide step, carried between paints.
     */
    private static long elapsedMs;

    private static long lastTickMs = 0L;

    /**
     * Zeroes score, counters and animation state for a new game; grid, heights and cursor are left
     * untouched.
     */
    final void reset() {
        this.score = 0;
        this.chainCount = 0;
        this.multiplier = 0;
        this.bonusCount = 0;
        this.blockCount = 0;
        removedColumns = 0;
        this.kind3Count = 0;
        this.kind1Count = 0;
        this.kind2Count = 0;
        this.flashTimer = 0;
        this.highlightCount = 0;
        this.pulseOffset = 0;
        this.pulseStep = 1;
        this.frameLarge = 0;
        this.frameFirst = 0;
        this.frameSecond = 0;
        this.frameThird = 0;
        this.frameSparkle = 0;
    }

    /**
     * Writes cursor, the ten column heights, blockCount, columnCount and then all 150 cells column
     * by column; load reads them back in exactly this order. Any exception is caught and ignored.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(this.cursorX);
            stream.writeInt(this.cursorY);
            int column;
            for(column = 0; column < this.columnHeights.length; ++column) {
                stream.writeInt(this.columnHeights[column]);
            }

            stream.writeInt(this.blockCount);
            stream.writeInt(this.columnCount);

            for(column = 0; column < this.grid.length; ++column) {
                for(int row = 0; row < 15; ++row) {
                    stream.writeShort(this.grid[column][row]);
                }
            }
        } catch (Exception ignored) {
        }

    }

    public final void load(DataInputStream stream) {
        try {
            this.cursorX = stream.readInt();
            this.cursorY = stream.readInt();
            int column;
            for(column = 0; column < this.columnHeights.length; ++column) {
                this.columnHeights[column] = stream.readInt();
            }

            this.blockCount = stream.readInt();
            this.columnCount = stream.readInt();

            for(column = 0; column < this.grid.length; ++column) {
                for(int row = 0; row < 15; ++row) {
                    this.grid[column][row] = stream.readShort();
                }
            }

            // The whole grid was replaced, so every column is flagged as changed.
            this.dirtyColumns = 32767;

            // Run the settle sequence from phase 1 to the end: close gaps, drop empty columns and
            // finish with resolveChains at the cursor; advanceState returns false when done or
            // when no blocks remain.
            this.phase = 1;
            while (this.advanceState()) {
            }

            this.moveCursor(0, 0);
            this.resolveChains();
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds the kind-indexed mask tables; for example kind 3 gets 0b100 both ways, so it links
     * only to kind 3, to the marker, or to a special, where the flow then stops.
     */
    Board(BlockGame game) {
        this.game = game;
        this.bufferWidth = 170;
        this.kindMasksIn[0] = 0;
        this.kindMasksOut[0] = 0;

        int kind;
        for(kind = 1; kind <= 6; ++kind) {
            this.kindMasksIn[kind] = (short)(1 << kind - 1);
            this.kindMasksOut[kind] = this.kindMasksIn[kind];
        }

        this.kindMasksIn[7] = -1;
        this.kindMasksOut[7] = -1;

        for(kind = 8; kind <= 14; ++kind) {
            this.kindMasksIn[kind] = -1;
            this.kindMasksOut[kind] = 0;
        }

    }

    /**
     * Creates the offscreen board image once, bufferWidth wide and as tall as the game area;
     * renderBoard and blitBuffer need it to exist.
     */
    public final void ensureBuffer() {
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.bufferWidth, this.game.boardHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }

    }

    /**
     * Fills all 150 cells with new random blocks flagged 0x40 so they slide in, scatters specials
     * by level type, and sets phase 3 so advanceState waits for the slide to finish.
     */
    public final void startLevel(int levelIndex) {
        this.animating = true;
        removedColumns = 0;
        // levelIndex % 5 picks the specials: type 0 none; 1 one kind-10; 2 one kind-10 and one
        // kind-8; 3 kinds 10 and 11 and two kind-8; 4 kinds 10–12 and three kind-8. For type 0,
        // (-1 & 3) is 3, so lastSpecial is 0 and specialsPerKind is 0, which places nothing.
        int levelType = levelIndex % 5;
        int specialsPerKind = levelType > 0 ? 1 : 0;
        int firstSpecial = levelType > 0 ? 2 : 0;
        int lastSpecial = (levelType - 1 & 3) < 2 ? 2 : levelType;
        int xBlockCount = levelType > 0 ? levelType - 1 & 3 : 0;
        int colorCount;
        // Mode 0 always uses three colours; otherwise colours grow with the level, e.g. level 7
        // gives 7 / 5 + 3 = 4, reaching 6 from level 15.
        if (this.game.mode == 0) {
            colorCount = 3;
        } else if (levelIndex < 15) {
            colorCount = levelIndex / 5 + 3;
        } else {
            colorCount = 6;
        }

        int column;
        int row;
        for(row = 0; row < 15; ++row) {
            for(column = 0; column < 10; ++column) {
                // The random value is masked non-negative before % so the colour lands in
                // 1..colorCount.
                this.grid[column][row] = (short)(0x40 | ((random.nextInt() & Integer.MAX_VALUE) % colorCount + 1));
            }
        }

        int seed;
        // A special of step k gets kind 8 + k, so k starting at 2 yields kind 10 upward; the retry
        // loop keeps it from landing on another special.
        for(int kind = firstSpecial; kind <= lastSpecial; ++kind) {
            for(int placed = 0; placed < specialsPerKind; ++placed) {
                do {
                    seed = random.nextInt() & Integer.MAX_VALUE;
                    column = seed % 10;
                    row = seed % 15;
                } while((this.grid[column][row] & 15) >= 8);

                this.grid[column][row] = (short)(0x40 | 8 + kind);
            }
        }

        for(int placed = 0; placed < xBlockCount; ++placed) {
            do {
                seed = random.nextInt() & Integer.MAX_VALUE;
                column = seed % 10;
                row = seed % 15;
            } while((this.grid[column][row] & 15) >= 8);

            // 72 is 0x40 | 8, a new kind-8 block.
            this.grid[column][row] = 72;
        }

        for(column = 0; column < 10; ++column) {
            this.columnHeights[column] = 15;
        }

        this.blockCount = 150;
        this.columnCount = 10;
        this.dirtyColumns = 32767;
        this.phase = 3;
        // Row 0 starts at originY - scrollRemaining = -17, just above the buffer, with every row
        // raised by the same amount; the clock restarts so paintBoard measures from now.
        scrollRemaining = originY + 17;
        elapsedMs = 0L;
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Refills the board around the surviving blocks: the columnCount remaining columns are
     * centred, every empty cell gets a new three-colour block flagged 0x40, and the requested
     * bonus, kind-8 and kind-9 blocks go only on new cells. Ends in phase 3 like startLevel.
     */
    public final void setupPuzzle(int normalBlocks, int xBlockCount, int bombBlockCount) {
        this.animating = true;
        // Centring offset; e.g. 6 columns left gives (10 - 6) / 2 = 2, moving columns 0–5 to 2–7.
        int shift = (10 - this.columnCount) / 2;

        int column;
        // Copy from the rightmost column downward so each source column is read before the shift
        // can overwrite it.
        for(column = this.columnCount - 1; column >= 0; --column) {
            System.arraycopy(this.grid[column], 0, this.grid[column + shift], 0, 15);
            this.columnHeights[column + shift] = this.columnHeights[column];
        }

        int row;
        // Blank the vacated left columns up to their old heights, since their contents now sit
        // shift columns to the right.
        for(column = shift - 1; column >= 0; --column) {
            for(row = 0; row < this.columnHeights[column]; ++row) {
                this.grid[column][row] = 0;
            }
        }

        // Every empty cell, including those above short columns and in the margins, becomes a new
        // block in one of three colours.
        for(row = 0; row < 15; ++row) {
            for(column = 0; column < 10; ++column) {
                if (this.grid[column][row] == 0) {
                    this.grid[column][row] = (short)(0x40 | (random.nextInt() & Integer.MAX_VALUE) % 3 + 1);
                }
            }
        }

        // Bonus kinds are handed out in turn: 10, 11, 12, 13, 14, then 10 again.
        short bonusKind = 10;

        int x;
        int y;
        int seed;
        int placed;
        // Each placement retries until the cell is new (0x40) and not already special, so
        // surviving blocks and earlier specials stay put.
        for(placed = 0; placed < normalBlocks; ++placed) {
            do {
                seed = random.nextInt() & Integer.MAX_VALUE;
                x = seed % 10;
                y = seed % 15;
            } while((this.grid[x][y] & 0x40) == 0 || (this.grid[x][y] & 15) >= 8);

            this.grid[x][y] = (short)(0x40 | bonusKind);
            if (bonusKind == 14) {
                bonusKind = 10;
            } else {
                ++bonusKind;
            }
        }

        for(placed = 0; placed < xBlockCount; ++placed) {
            do {
                seed = random.nextInt() & Integer.MAX_VALUE;
                x = seed % 10;
                y = seed % 15;
            } while((this.grid[x][y] & 0x40) == 0 || (this.grid[x][y] & 15) >= 8);

            this.grid[x][y] = 72;
        }

        for(placed = 0; placed < bombBlockCount; ++placed) {
            do {
                seed = random.nextInt() & Integer.MAX_VALUE;
                x = seed % 10;
                y = seed % 15;
            } while((this.grid[x][y] & 0x40) == 0 || (this.grid[x][y] & 15) >= 8);

            // 73 is 0x40 | 9, a new bomb.
            this.grid[x][y] = 73;
        }

        for(column = 0; column < 10; ++column) {
            this.columnHeights[column] = 15;
        }

        this.blockCount = 150;
        this.columnCount = 10;
        removedColumns = 0;
        this.dirtyColumns = 32767;
        this.phase = 3;
        scrollRemaining = originY + 17;
        elapsedMs = 0L;
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Moves the cursor by (dx, dy) within columnCount × 15, returning false and leaving it in
     * place when the target is outside. The selection is recomputed unless the new cell is still
     * sliding in, or is a plain block already joined by the flood (selection bits without 0x800),
     * so moving inside the current group keeps its score. The target may lie above a column's
     * height, where resolveChains meets an empty cell.
     */
    public final boolean moveCursor(int dx, int dy) {
        int newX = this.cursorX + dx;
        if (newX >= 0 && newX < this.columnCount) {
            int newY = this.cursorY + dy;
            if (newY >= 0 && newY < 15) {
                this.cursorX = newX;
                this.cursorY = newY;
                short cell = this.grid[this.cursorX][this.cursorY];
                if ((cell & 0x40) == 0 && ((cell & 1792) == 0 || (cell & 1792) != 0 && (cell & 2048) != 0 || (cell & 8) != 0)) {
                    this.resolveChains();
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Removes the current selection when it holds at least two cells and returns true when
     * anything was removed. It sizes one EffectSystem by the selected cells, spawns a particle for
     * each, tallies kinds 1–3 and sets phase 1; column heights are not lowered here, as phase 1 of
     * advanceState closes the gaps.
     */
    public final boolean clearMatches() {
        boolean cleared = false;
        boolean bombHit = false;
        if (this.chainCount >= 2) {
            int effectType = 0;
            short markedCount = 0;

            int column;
            for(column = 0; column < 10; ++column) {
                for(int row = 0; row < 15; ++row) {
                    if ((this.grid[column][row] & 1792) != 0) {
                        ++markedCount;
                        // Effect type is 3 for a selected bomb and 4 for a kind-8 block, whichever
                        // is met last in column-then-row order; a score of 1000 or more replaces
                        // both with 6.
                        if ((this.grid[column][row] & 15) == 9) {
                            effectType = 3;
                        } else if ((this.grid[column][row] & 15) == 8) {
                            effectType = 4;
                        }
                    }
                }
            }

            if (this.score >= 1000) {
                effectType = 6;
            }

            EffectSystem effect = new EffectSystem(markedCount, effectType, this.game.mode == 0);
            this.game.addEffect(effect);
            this.game.effectsDone = false;

            for(column = 0; column < 10; ++column) {
                int removed = 0;

                for(int row = 0; row < 15; ++row) {
                    if ((this.grid[column][row] & 1792) != 0) {
                        if ((this.grid[column][row] & 15) == 3) {
                            ++this.kind3Count;
                        } else if ((this.grid[column][row] & 15) == 1) {
                            ++this.kind1Count;
                        } else if ((this.grid[column][row] & 15) == 2) {
                            ++this.kind2Count;
                        } else if ((this.grid[column][row] & 15) == 9) {
                            bombHit = true;
                            // The count runs 0..24, as the arrays hold 25; at 24 the next bomb is
                            // written at index 24 and the count drops back to 0.
                            this.highlightX[this.highlightCount] = column;
                            this.highlightY[this.highlightCount] = row;
                            if (this.highlightCount < 24) {
                                ++this.highlightCount;
                            } else {
                                this.highlightCount = 0;
                            }
                        }

                        this.spawnEffect(effect, column, row, (short)(this.grid[column][row] & 15));
                        this.grid[column][row] = 0;
                        ++removed;
                    }
                }

                // Only columns that lost a cell are flagged and subtracted from blockCount.
                if (removed > 0) {
                    this.dirtyColumns |= 1 << column;
                    cleared = true;
                    this.blockCount -= removed;
                }
            }

            // flashTimer 3 is explosion frame 0 for paintHighlights, and the game is paused.
            if (cleared && bombHit) {
                this.flashTimer = 3;
                this.game.pause();
            }

            // Phase 1 makes the following advanceState calls apply gravity.
            this.phase = 1;
            effect.start();
            this.renderBoard();
        }

        return cleared;
    }

    /**
     * Removes the top cell of the tallest column, the leftmost on a tie, with a single-particle
     * effect of type 5; e.g. heights 3, 7, 7 remove column 1, row 6. Returns false when the board
     * is empty or that cell is 0. As the cell is on top, lowering the height is enough and no
     * gravity step is needed.
     */
    public final boolean removeTopBlock() {
        int tallest = -1;
        int maxHeight = 0;

        for(int column = 0; column < 10; ++column) {
            if (this.columnHeights[column] > maxHeight) {
                tallest = column;
                maxHeight = this.columnHeights[column];
            }
        }

        if (maxHeight == 0) {
            return false;
        } else {
            int top = this.columnHeights[tallest] - 1;
            if (this.grid[tallest][top] != 0) {
                EffectSystem effect = new EffectSystem((short)1, 5, this.game.mode == 0);
                this.game.addEffect(effect);
                this.game.effectsDone = false;
                this.spawnEffect(effect, tallest, top, (short)(this.grid[tallest][top] & 15));
                this.grid[tallest][top] = 0;
                this.columnHeights[tallest]--;
                --this.blockCount;
                this.dirtyColumns |= 1 << tallest;
                effect.start();
                this.renderBoard();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Removes every cell below each column's height under one effect sized by blockCount, sets all
     * heights to 0 and returns how many cells went; blockCount drops by the same amount. The
     * buffer is not redrawn here.
     */
    public final int clearAllBlocks(boolean flag) {
        EffectSystem effect = new EffectSystem((short)this.blockCount, 2, this.game.mode == 0);
        this.game.addEffect(effect);
        this.game.effectsDone = false;
        int removed = 0;

        for(int column = 0; column < 10; ++column) {
            for(int row = 0; row < this.columnHeights[column]; ++row) {
                this.spawnEffect(effect, column, row, (short)(this.grid[column][row] & 15));
                this.grid[column][row] = 0;
                ++removed;
                --this.blockCount;
            }

            this.columnHeights[column] = 0;
        }

        this.dirtyColumns = 32767;
        effect.start();
        return removed;
    }

    /**
     * Turns the non-empty, non-marker cell under the cursor into a marker (kind 7), dropping its
     * flags, then recomputes the selection; because a marker passes and accepts every mask, it
     * bridges all the groups around it. Returns false on an empty cell or an existing marker.
     */
    public final boolean placeMarker() {
        short kind;
        if ((kind = (short)(this.grid[this.cursorX][this.cursorY] & 15)) != 0 && kind != 7) {
            this.grid[this.cursorX][this.cursorY] = 7;
            this.dirtyColumns |= 1 << this.cursorX;
            this.resolveChains();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the selection at the cursor from scratch: old flags are cleared, the touching group
     * is flood-filled, queued specials extend it, bonuses set the multiplier, and the score is
     * computed. Returns false only when the cursor cell is 0. A lone cell scores 1, and no special
     * is processed below a chain of 2.
     */
    private boolean resolveChains() {
        this.game.statsDrawn = false;
        this.clearFlags();
        this.chainCount = 0;
        this.multiplier = 1;
        this.queueSize = 0;
        this.bonusCount = 0;
        int spreadCount = 0;
        int blastCount = 0;
        if (this.grid[this.cursorX][this.cursorY] == 0) {
            return false;
        } else {
            this.floodFill(this.cursorX, this.cursorY);
            int index;
            short kind;
            short cell;
            // Spreads and blasts can queue more specials while this loop runs, and queueSize is
            // re-read every pass, so those are handled too.
            if (this.queueSize > 0 && this.chainCount >= 2) {
                for(index = 0; index < this.queueSize; ++index) {
                    int x = this.queue[index] >>> 8;
                    int y = this.queue[index] & 15;
                    // Kind 8 grows the selection by one ring: every unselected cell with an
                    // orthogonal neighbour that is selected (0x400) and of kind below 9 joins it.
                    if ((kind = (short)(this.grid[x][y] & 15)) == 8) {
                        ++spreadCount;
                        this.grid[x][y] |= 1024;

                        int column;
                        int row;
                        for(column = 0; column < 10; ++column) {
                            for(row = 0; row < this.columnHeights[column]; ++row) {
                                // The first pass only tags candidates with 0x2000, so cells added
                                // in this pass cannot pass the growth on during the same scan.
                                if (((cell = this.grid[column][row]) & 1792) == 0) {
                                    short neighbours = 0;
                                    if (column >= 1 && (this.grid[column - 1][row] & 15) < 9) {
                                        neighbours = (short)(neighbours | this.grid[column - 1][row]);
                                    }

                                    if (column < 9 && (this.grid[column + 1][row] & 15) < 9) {
                                        neighbours |= this.grid[column + 1][row];
                                    }

                                    if (row >= 1 && (this.grid[column][row - 1] & 15) < 9) {
                                        neighbours |= this.grid[column][row - 1];
                                    }

                                    if (row < 14 && (this.grid[column][row + 1] & 15) < 9) {
                                        neighbours |= this.grid[column][row + 1];
                                    }

                                    if ((neighbours & 1024) != 0) {
                                        cell |= 8192;
                                        this.grid[column][row] = cell;
                                        if ((cell & 8) != 0) {
                                            this.queueCell(column, row);
                                        }
                                    }
                                }
                            }
                        }

                        // The second pass turns tags into real selection bits; plain blocks add to
                        // chainCount, while specials were queued instead.
                        for(column = 0; column < 10; ++column) {
                            for(row = 0; row < this.columnHeights[column]; ++row) {
                                if (((cell = this.grid[column][row]) & 8192) != 0) {
                                    cell = (short)(cell & -8193);
                                    cell = (short)(cell | 1024);
                                    cell = (short)(cell | 256);
                                    cell = (short)(cell | 2048);
                                    this.grid[column][row] = cell;
                                    if ((cell & 8) == 0) {
                                        ++this.chainCount;
                                    }
                                }
                            }
                        }
                    } else if (kind == 9) {
                        // A bomb reaches up to two cells in each of eight directions, e.g. from
                        // (4,7) it hits (5,8) and (6,9) diagonally.
                        ++blastCount;
                        this.grid[x][y] |= 512;
                        this.propagateHit(x, y, 0, 1);
                        this.propagateHit(x, y, 1, 1);
                        this.propagateHit(x, y, 1, 0);
                        this.propagateHit(x, y, 1, -1);
                        this.propagateHit(x, y, 0, -1);
                        this.propagateHit(x, y, -1, -1);
                        this.propagateHit(x, y, -1, 0);
                        this.propagateHit(x, y, -1, 1);
                    }
                }
            }

            // Bonuses are checked after every spread and blast, so the chain those built counts
            // toward each threshold.
            if (this.queueSize > 0 && this.chainCount >= 2) {
                for(index = 0; index < this.queueSize; ++index) {
                    int x = this.queue[index] >>> 8;
                    int y = this.queue[index] & 15;
                    if ((kind = (short)(this.grid[x][y] & 15)) >= 10) {
                        // bonus blocks need a chain of at least (kind - 8) to count
                        int required = kind - 10 + 2;
                        if (this.chainCount >= required) {
                            this.grid[x][y] |= 1024;
                            ++this.bonusCount;
                            // The first qualifying bonus replaces the base multiplier 1 and later
                            // ones add to it: kinds 10 and 11 in a chain of 5 give 2, then 2 + 3 =
                            // 5.
                            if (this.multiplier > 1) {
                                this.multiplier += required;
                            } else {
                                this.multiplier = required;
                            }
                        }
                    }
                }
            }

            // Every fired spread, blast and bonus also counts as one cell.
            if (this.chainCount >= 2) {
                this.chainCount += spreadCount + blastCount + this.bonusCount;
            }

            // Bonus cells are left out of the squared part; e.g. a flood of 4 with one kind-10
            // bonus gives chainCount 5, multiplier 2 and score (5 - 1)² × 2 = 32.
            this.score = (this.chainCount - this.bonusCount) * (this.chainCount - this.bonusCount) * this.multiplier;
            return true;
        }
    }

    /**
     * Walks two steps from the bomb in direction (deltaX, deltaY), skipping off-board and empty
     * cells. A cell without the blast bit 0x200 adds one to chainCount, or is queued if special;
     * every visited cell then gets 0x800 | 0x200, so a second blast over it does not count it
     * again.
     */
    private void propagateHit(int startX, int startY, int deltaX, int deltaY) {
        int x = startX;
        int y = startY;

        for(int step = 0; step < 2; ++step) {
            x += deltaX;
            y += deltaY;
            if (x >= 0 && x < 10 && y >= 0 && y < 15 && this.grid[x][y] != 0) {
                if ((this.grid[x][y] & 512) == 0) {
                    if ((this.grid[x][y] & 8) != 0) {
                        this.queueCell(x, y);
                    } else {
                        ++this.chainCount;
                    }
                }

                this.grid[x][y] |= 2560;
            }
        }

    }

    /**
     * Selects the group containing (x, y): each reached cell of kind 0–7 gets 0x400 and adds one
     * to chainCount, with recursion to the left, right and down and the step upward taken by the
     * loop itself. A cell of kind 8 or more ends the walk there and is queued rather than
     * selected. canFlow refuses cells already selected, so each cell is entered once.
     */
    private void floodFill(int x, int y) {
        short kind;
        while(((kind = (short)(this.grid[x][y] & 15)) & 8) == 0) {
            this.grid[x][y] |= 1024;
            ++this.chainCount;
            short mask = this.kindMasksOut[kind];
            if (x >= 1 && this.canFlow(mask, x - 1, y)) {
                this.floodFill(x - 1, y);
            }

            if (x < 9 && this.canFlow(mask, x + 1, y)) {
                this.floodFill(x + 1, y);
            }

            if (y >= 1 && this.canFlow(mask, x, y - 1)) {
                this.floodFill(x, y - 1);
            }

            // Row 14 is the top of the column; stop there, or when the cell above would not join,
            // without queuing anything.
            if (y >= 14) {
                return;
            }

            if (!this.canFlow(mask, x, y + 1)) {
                return;
            }

            ++y;
        }

        this.queueCell(x, y);
    }

    /**
     * A cell carrying any selection bit is never entered again; otherwise the mover's out mask
     * must share a bit with the cell's in mask.
     */
    private boolean canFlow(short mask, int x, int y) {
        short cell;
        if (((cell = this.grid[x][y]) & 1792) != 0) {
            return false;
        } else {
            return (mask & this.kindMasksIn[cell & 15]) != 0;
        }
    }

    /**
     * 0x1000 marks a queued cell, so a special reached from several sides enters the queue once.
     */
    private void queueCell(int x, int y) {
        if ((this.grid[x][y] & 4096) != 0) {
            return;
        }
        this.grid[x][y] |= 4096;
        this.queue[this.queueSize++] = (short)(x << 8 | y);
    }

    /**
     * Reports whether any two orthogonally adjacent cells of kind 0–7 would link, scanning
     * vertical pairs within each column's height and then horizontal pairs. Equal colours link and
     * a marker links with any colour; kind 0 has an in mask of 0 and never links, and specials are
     * ignored.
     */
    public final boolean hasMoves() {
        int limit = this.columnCount;
        int column;
        int rowLimit;
        int row;
        short kind;
        short neighbourKind;

        for(column = 0; column < limit; ++column) {
            // Stop one row below the height so row + 1 stays inside the column.
            rowLimit = this.columnHeights[column] - 1;
            for(row = 0; row < rowLimit; ++row) {
                if (((kind = (short)(this.grid[column][row] & 15)) & 8) == 0 && ((neighbourKind = (short)(this.grid[column][row + 1] & 15)) & 8) == 0 && (this.kindMasksOut[kind] & this.kindMasksIn[neighbourKind]) != 0) {
                    return true;
                }
            }
        }

        // The last column in play has no right-hand neighbour.
        limit = this.columnCount - 1;

        for(column = 0; column < limit; ++column) {
            rowLimit = this.columnHeights[column];
            for(row = 0; row < rowLimit; ++row) {
                if (((kind = (short)(this.grid[column][row] & 15)) & 8) == 0 && ((neighbourKind = (short)(this.grid[column + 1][row] & 15)) & 8) == 0 && (this.kindMasksOut[kind] & this.kindMasksIn[neighbourKind]) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Performs one step of the settle sequence and returns true while the caller should keep
     * calling. Phase 1 closes at most one gap per column per call, so blocks fall one row per
     * step; once nothing moves, phase 2 removes one empty column per call; once that finds none,
     * phase returns to 0 and resolveChains runs at the cursor. Phase 3 holds during the slide-in,
     * then clears flags, re-tests the cursor and resumes the game.
     */
    public final boolean advanceState() {
        boolean changed = false;
        if (this.blockCount <= 0) {
            return false;
        } else {
            switch(this.phase) {
                case 0:
                    return false;
                case 1:
                    for(int column = 0; column < this.columnCount; ++column) {
                        int height;
                        if ((height = this.columnHeights[column]) > 0) {
                            for(int row = 0; row < height; ++row) {
                                // Shift everything above the first gap down one row and blank the
                                // old top; e.g. height 5 with row 1 empty becomes height 4, and a
                                // second gap waits for the next call.
                                if (this.grid[column][row] == 0) {
                                    --height;

                                    int shift;
                                    for(shift = row; shift < height; ++shift) {
                                        this.grid[column][shift] = this.grid[column][shift + 1];
                                    }

                                    this.grid[column][shift] = 0;
                                    this.columnHeights[column] = height;
                                    if (this.columnHeights[column] >= 15) {
                                        this.dirtyColumns = 32767;
                                    } else {
                                        this.dirtyColumns |= 1 << column;
                                    }

                                    changed = true;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 2: {
                    int last = this.columnCount - 1;
                    int column = 0;
                    // Find the leftmost empty column before the last one and slide every column to
                    // its right one place left.
                    while (column < last) {
                        if (this.columnHeights[column] > 0) {
                            ++column;
                            continue;
                        }

                        for(int next = column; next < last; ++next) {
                            System.arraycopy(this.grid[next + 1], 0, this.grid[next], 0, 15);
                            this.columnHeights[next] = this.columnHeights[next + 1];
                        }

                        for(int row = 0; row < 15; ++row) {
                            this.grid[last][row] = 0;
                        }

                        this.columnHeights[last] = 0;
                        this.dirtyColumns = 32767;
                        changed = true;
                        break;
                    }

                    // An empty last column, whether just emptied by the shift or already empty,
                    // leaves play.
                    if (this.columnHeights[last] <= 0) {
                        --this.columnCount;
                        ++removedColumns;
                        this.dirtyColumns = 32767;
                    }

                    // Keep the cursor on a column still in play.
                    if (this.cursorX >= this.columnCount) {
                        this.cursorX = this.columnCount - 1;
                    }
                    break;
                }
                case 3:
                    // Phase 3 reports a change on every step while the slide-in runs, flagging all
                    // columns.
                    if (this.animating) {
                        this.dirtyColumns = 32767;
                        changed = true;
                    }
            }

            // Nothing moved, so go to the next phase: reaching 3 from 2 ends settling with a fresh
            // selection, and passing 3 ends the slide-in.
            if (!changed) {
                ++this.phase;
                if (this.phase > 2 && this.phase < 4) {
                    this.phase = 0;
                    this.resolveChains();
                    return false;
                }

                if (this.phase > 3) {
                    this.phase = 0;
                    this.clearFlags();
                    this.moveCursor(0, 0);
                    this.game.resume();
                    return false;
                }
            }

            if (this.phase != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    // clears the transient match/animation bits of every cell
    private void clearFlags() {
        for(int column = 0; column < this.columnCount; ++column) {
            int height = this.columnHeights[column];

            for(int row = 0; row < height; ++row) {
                // ~0x3f40 keeps the kind bits and clears 0x40 and 0x100–0x2000, only for cells
                // below each height of the columns in play.
                this.grid[column][row] &= ~0x3f40;
            }
        }

    }

    /**
     * Returns count² × multiplier for kind-3 blocks removed since the last call and zeroes the
     * count; e.g. 4 blocks at multiplier 2 give 32. The multiplier is whatever the current
     * selection holds at call time.
     */
    public final int takeKind3Score() {
        int result = this.kind3Count * this.kind3Count * this.multiplier;
        this.kind3Count = 0;
        return result;
    }

    /**
     * Same rule for kind 1.
     */
    public final int takeKind1Score() {
        int result = this.kind1Count * this.kind1Count * this.multiplier;
        this.kind1Count = 0;
        return result;
    }

    /**
     * Same rule for kind 2.
     */
    public final int takeKind2Score() {
        int result = this.kind2Count * this.kind2Count * this.multiplier;
        this.kind2Count = 0;
        return result;
    }

    /**
     * Converts a cell to screen pixels (17-pixel cells, rows rising from originY) and spawns one
     * particle there; the extra nextInt advances the shared Random once per removed cell, shifting
     * every value drawn after it.
     */
    private void spawnEffect(EffectSystem effect, int column, int row, short kind) {
        random.nextInt();
        effect.spawn(kind, this.game.boardX + originX + column * 17, this.game.boardY + originY - row * 17);
    }

    /**
     * Advances the explosion timer; at 7, four calls after a bomb set it to 3, it empties the
     * recorded bomb cells, forgets them, puts the timer back to 3 and returns false. Returns true
     * while the explosion is still running.
     */
    public final boolean tickHighlight() {
        ++this.flashTimer;
        if (this.flashTimer >= 7) {
            for(int index = 0; index < this.highlightCount; ++index) {
                int x = this.highlightX[index];
                int y = this.highlightY[index];
                this.grid[x][y] = 0;
            }

            this.highlightCount = 0;
            this.flashTimer = 3;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Redraws the settled board into the offscreen buffer: background first, then each block as a
     * piece image (kinds 1–6) or a special-sprite frame, with new blocks raised by scrollRemaining
     * while animating.
     */
    public final void renderBoard() {
        originX = 0;
        // Centre the columns in play: 8 columns give (170 - 136) / 2 = 17.
        originX += (170 - this.columnCount * 17) / 2;
        Graphics graphics = this.bufferGraphics;
        graphics.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        // Drawing the background at -boardX fills the buffer with the part of it behind the
        // board.
        graphics.drawImage(this.game.background, -this.game.boardX, 0, Graphics.TOP | Graphics.LEFT);
        int x = originX;

        for(int column = 0; column < this.columnCount; ++column) {
            int y = originY;

            for(int row = 0; row < this.columnHeights[column]; ++row) {
                short kind;
                if ((kind = (short)(this.grid[column][row] & 15)) != 0) {
                    int drawY = y;
                    if (this.animating && (this.grid[column][row] & 0x40) != 0) {
                        drawY = y - scrollRemaining;
                    }

                    if (kind > 0 && kind < 7) {
                        graphics.drawImage(this.game.pieceIcons[kind - 1], x, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // The marker uses frame (8, 5); other specials use row kind - 7 at column
                        // 0.
                        if (kind == 7) {
                            this.game.specials.setFrame(8, 5);
                        } else {
                            this.game.specials.setFrame(kind - 7, 0);
                        }

                        this.game.specials.paint(graphics, x, drawY);
                    }
                }

                y -= 17;
            }

            x += 17;
        }

    }

    /**
     * While the game is paused, draws explosion frame flashTimer - 3 centred on each recorded bomb
     * cell; e.g. a 33-pixel-wide frame shifts (33 - 17) >> 1 = 8 pixels left.
     */
    final void paintHighlights(Graphics graphics) {
        if (this.game.paused) {
            this.game.explosion.setFrame(this.flashTimer - 3, 0);

            int offsetX = this.game.explosion.frameWidth - 17 >> 1;
            int offsetY = this.game.explosion.frameHeight - 17 >> 1;

            for(int index = 0; index < this.highlightCount; ++index) {
                int x = this.game.boardX + originX + this.highlightX[index] * 17;
                int y = this.game.boardY + originY - this.highlightY[index] * 17;
                this.game.explosion.paint(graphics, x - offsetX, y - offsetY);
            }
        }

    }

    /**
     * Draws only marker cells (kind 7) onto graphics, row 0 at top and each row 17 pixels higher,
     * columns starting originX pixels right of left.
     */
    final void paintMarkers(Graphics graphics, int left, int top) {
        int x = left + originX;

        for(int column = 0; column < this.columnCount; ++column) {
            int y = top;

            for(int row = 0; row < this.columnHeights[column]; ++row) {
                if ((this.grid[column][row] & 15) == 7) {
                    this.game.specials.setFrame(8, 5);
                    this.game.specials.paint(graphics, x, y);
                }

                y -= 17;
            }

            x += 17;
        }

    }

    /**
     * Each frame it advances the slide-in by wall-clock time, then draws overlays on selected
     * cells (any 0x700 bit) unless the selection is a single cell.
     */
    final void paintBoard(Graphics graphics, int left, int top) {
        int x = left + originX;
        long now;
        long delta;
        if (this.animating) {
            now = System.currentTimeMillis();
            delta = now - lastTickMs;
            lastTickMs = now;

            // 17 pixels for each whole 50 ms, carrying the rest; e.g. 120 ms moves two steps and
            // keeps 20 ms.
            for(elapsedMs += delta; elapsedMs >= 50L; elapsedMs -= 50L) {
                scrollRemaining -= 17;
            }

            if (scrollRemaining <= 0) {
                scrollRemaining = 0;
                this.animating = false;
            }
        }

        if (this.chainCount != 1) {
            for(int column = 0; column < this.columnCount; ++column) {
                int y = top;

                for(int row = 0; row < this.columnHeights[column]; ++row) {
                    short kind;
                    short cell;
                    if (((cell = this.grid[column][row]) & 1792) != 0) {
                        // Selected markers and specials play their own animation row, kind - 7, at
                        // a frame taken from the matching counter.
                        if ((kind = (short)(cell & 15)) >= 7) {
                            if (kind == 7) {
                                this.game.specials.setFrame(kind - 7, this.frameFirst);
                            } else if (kind == 8) {
                                this.game.specials.setFrame(kind - 7, this.frameSecond);
                            } else if (kind >= 10 && kind <= 14) {
                                this.game.specials.setFrame(kind - 7, this.frameLarge);
                            } else if (kind == 9) {
                                this.game.specials.setFrame(kind - 7, this.frameThird);
                            }

                            this.game.specials.paint(graphics, x, y);
                        } else if ((cell & 2048) == 0) {
                            if (kind > 0 && kind <= 6) {
                                this.game.pieces.setFrame(kind - 1, 1);
                                this.game.pieces.paint(graphics, x, y);
                                if (this.chainCount > 5) {
                                    this.game.marker.setFrame(kind - 1, this.frameSparkle);
                                    this.game.marker.paint(graphics, x, y);
                                }
                            } else {
                                this.game.specials.setFrame(kind - 7, 1);
                                this.game.specials.paint(graphics, x, y);
                            }
                        } else {
                            // Cells reached by a spread (0x100) or a blast get the piece frame
                            // under a pulsing overlay, row 8 for a spread and row 9 for a blast.
                            if (kind > 0 && kind <= 6) {
                                this.game.pieces.setFrame(kind - 1, 1);
                                this.game.pieces.paint(graphics, x, y);
                            }

                            this.game.specials.setFrame((cell & 256) != 0 ? 8 : 9, this.pulseOffset);
                            this.game.specials.paint(graphics, x, y);
                        }
                    }

                    y -= 17;
                }

                x += 17;
            }

        }
    }

    /**
     * Copies the offscreen board to graphics with its top-left corner at (x, y).
     */
    final void blitBuffer(Graphics graphics, int x, int y) {
        graphics.drawImage(this.buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Buffer-relative x of the cursor cell, moved 4 pixels left.
     */
    public final int getCursorScreenX() {
        return originX + this.cursorX * 17 - 4;
    }

    /**
     * Rows count upward, so y subtracts cursorY × 17 from originY, then moves 4 pixels up.
     */
    public final int getCursorScreenY() {
        return originY - this.cursorY * 17 - 4;
    }

    /**
     * Advances every overlay frame counter by one per call.
     */
    public final void tickAnimation() {
        ++this.frameLarge;
        ++this.frameFirst;
        ++this.frameSecond;
        ++this.frameThird;
        ++this.frameSparkle;
        if (this.frameLarge >= 7) {
            this.frameLarge = 0;
        }

        if (this.frameFirst >= 7) {
            this.frameFirst = 0;
        }

        if (this.frameSecond >= 7) {
            this.frameSecond = 0;
        }

        if (this.frameThird >= 3) {
            this.frameThird = 0;
        }

        if (this.frameSparkle >= 3) {
            this.frameSparkle = 0;
        }

        // The pulse runs 1, 2, 3, 4, 3, 2, 1, 0, 1, … because pulseStep flips sign whenever
        // pulseOffset reaches 0 or 4.
        this.pulseOffset += this.pulseStep;
        if (this.pulseOffset <= 0 || this.pulseOffset >= 4) {
            this.pulseStep = -this.pulseStep;
        }

    }
}
