/*
 * Runs seven timed mini-games picked by the static mode: 0 hitting figures that pop up in a 3x3
 * grid, 1 and 6 walking a hidden grid to uncover cells, 2 stopping a swinging pointer on scoring
 * zones, 3 stopping a dot on two moving axes, 4 repeating a memorized ingredient order, 5 pressing
 * the matching direction as symbols scroll past a block. onEnter resets the chosen mode, onTick
 * loads its images, onExit runs its per-frame update unless a message is up, paintContent draws it
 * and onInput routes keys. Modes share the title animation, time bar and result panel, and write
 * rewards into MainCanvas.instance.hero.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All modes keep their state in fields of this one object, and several fields, such as grid,
 * revealed, stepsLeft and collected, serve both grid modes. Each init method must therefore reset
 * every field its mode reads.
 */
public final class Assets
        extends Screen {
    /**
     * Static, so the constructor's assignment through this sets the mode that every instance, and
     * the paint, update and onLeave dispatch, will read.
     */
    public static int mode = 0;

    /**
     * Denominator of the time bar. onEnter resets it to 300, then hunting uses 420, drinking 400
     * and the ordering game 100 for its memorize phase.
     */
    private int maxTime = 300;
    /**
     * Counted down by one in the three-argument drawBar on each paint while running is true, so
     * the countdown only advances on frames that draw the time bar.
     */
    private int timeLeft;
    /**
     * Cleared while a result panel is up or a game has ended, which freezes timeLeft.
     */
    private boolean running;
    /**
     * Passed to MainCanvas.instance.advanceTime by returnToMenu. Hunting and both grid modes set
     * 2, drinking and the two-axis game 1, ordering 3 and the scroll game 5, and the ordering
     * menu's cancel key sets 0.
     */
    public static int nextMode;
    /**
     * Display names indexed by animal kind 0 to 4, the same index that caughtCounts and
     * animalItems use.
     */
    private final String[] animalNames = {"熊掌", "兔肉", "鸽肉", "蛇胆", "松鼠肉"};
    /**
     * Per slot of the 3x3 grid: 0 when empty, otherwise the animal kind plus one.
     */
    private int[] slotAnimals;
    /**
     * Ticks since an animal appeared in each slot; at 10, updateHunt empties the slot.
     */
    private int[] slotTimers;
    /**
     * Ticks since the last spawn, reset by spawnAnimal.
     */
    private int spawnTimer;
    /**
     * Ticks between spawns, 15 - skillHunt/10, so skill 50 gives 10.
     */
    private int spawnInterval;
    /**
     * Per-slot hit animation: 0 and 1 are the two hit frames and 2 is idle. paintHunt advances 0
     * to 1 to 2 and empties the slot when it reaches 2.
     */
    private int[] slotStates;
    /**
     * 100 animal kinds, so a random index gives a weighted pick: 30 entries of kind 2, 25 of kind
     * 4, 20 of kind 1, 15 of kind 3 and 10 of kind 0, filled by markSlots.
     */
    private int[] spawnPool;
    /**
     * Number of still-unused indices in the scratch pool while initHunting fills spawnPool; it
     * falls from 100 to 0.
     */
    private int poolSize;
    /**
     * Catches per animal kind, listed on the result panel and added to the hero at the end.
     */
    private int[] caughtCounts;
    /**
     * Items for animal kinds 0 to 4, built with item ids 5, 3, 1, 4, 2 by loadAnimalImages and
     * copied per kind in computeHuntScore.
     */
    private Item[] animalItems;
    private int pickedAnimal;
    /**
     * Shots left: 20 + skillHunt/10 at start, one spent per number key. Reaching 0 ends the round
     * once the hit animations finish.
     */
    private int arrows;
    private Image animalImage;
    /**
     * Gather mode: for each layout row, how many cells of ingredient kinds 0 to 9 fillGrid
     * scatters. initGather moves the column 0 count into a location-specific column or zeroes it,
     * editing this table in place. Column 9 is the wildcard kind.
     */
    private int recipeTable[][] = {
            {2, 0, 0, 0, 0, 0, 0, 0, 0, 7},
            {3, 0, 0, 0, 0, 0, 0, 0, 0, 9},
            {4, 0, 0, 0, 0, 0, 0, 0, 0, 11},
            {5, 0, 0, 0, 0, 0, 0, 0, 0, 13}
    };
    /**
     * Kind that a gather step replaces with a random entry of wildcardChoices, rewriting the grid
     * cell.
     */
    private int wildcardCell = 9;
    private int targetType;
    /**
     * Kinds a wildcard can turn into. 9 is among them, so a wildcard can stay kind 9 and be
     * counted as such.
     */
    private int wildcardChoices[] = {2, 3, 4, 5, 9};
    /**
     * Gather mode: ingredients picked up per kind 0 to 9, indexed like drugNames.
     */
    private int[] itemCounts;
    /**
     * Names for gather kinds 0 to 9, used on the gather result panel.
     */
    private final String[] drugNames = {"断肠草", "鹤顶红", "黄精", "景天", "灵芝", "龙胆", "情花", "人参", "无名精", "续断"};
    /**
     * Kind that marks an empty cell: 4 in mining and 10 in gather. fillGrid fills with it,
     * drawBoard draws kinds below it as sprites and this kind as a white cell, and gather steps
     * onto it add nothing.
     */
    private static int blockCell = 0;
    /**
     * Mining: for each layout, how many cells of kinds 0 to 3 to scatter. Layout 0 places 6 + 3 =
     * 9 cells plus the start cell in a 4x4 grid, leaving 6 cells empty.
     */
    private int mineLayouts[][] = {
            {6, 3, 0, 0},
            {7, 4, 1, 0},
            {7, 5, 2, 1},
            {8, 6, 3, 2}
    };
    /**
     * Points added to collected for stepping on mining kinds 0 to 4. Kind 3 takes 15 away, and
     * kind 4, the empty cell, scores 0.
     */
    private int[] cellScores = {10, 20, 30, -15, 0};
    /**
     * Cell kinds by row and column for both grid modes; the start cell is written as blockCell.
     */
    private int grid[][];
    /**
     * Rows and columns per layout. The layout is skillMine/36, so skill 0-35 gives 4x4, 36-71
     * gives 4x5 and 72-107 gives 4x6, while 4x7 needs at least 108.
     */
    private int[][] gridSizes = {
            {4, 4},
            {4, 5},
            {4, 6},
            {4, 7}
    };
    /**
     * Cells already visited. canMove refuses them, so the walk can't step on the same cell twice.
     */
    private boolean[][] revealed;
    /**
     * Row and column of each target cell: kinds 1 and 2 in mining, and cells of targetType in
     * gather.
     */
    private int[][] cellCoords;
    /**
     * Unvisited target cells kept by updateTarget, with pathLength live entries; the array stays
     * the size of cellCoords.
     */
    private int[][] pathCells;
    private int pathLength;
    private Image mineImage;
    private Image drugImage;
    private int gridRows;
    private int gridCols;
    /**
     * Current cell of the walk; it moves one cell per accepted arrow key.
     */
    private int cursorRow;
    private int cursorCol;
    private int targetIndex;
    /**
     * Toggles between 0 and 1 every third frame during the grid modes.
     */
    private int blinkPhase;
    /**
     * Moves left, 6 + skillMine/10 at start; at 0 the walk ends.
     */
    private int stepsLeft;
    /**
     * In mining, the running score from cellScores, which can go negative. In gather, the total
     * pieces, counted at the end.
     */
    private int collected;
    /**
     * Frames counted after the walk can no longer continue; the result is built once it reaches 5.
     */
    private int idleTicks;
    public Vector itemList;
    /**
     * Number of direction symbols generated for the scroll game, skillForge/5 + 30.
     */
    private int digTotal;
    /**
     * Symbols not yet reached. advanceHole takes one off each time a new symbol becomes current,
     * and the end of the game sets it to 0.
     */
    private int digLeft;
    /**
     * Correctly timed presses in the scroll game; this count chooses the reward tier.
     */
    private int successCount;
    /**
     * Wrong presses plus symbols that scrolled past unanswered.
     */
    private int failCount;
    /**
     * Feedback shown over the block: 0 none, 1 success label and burst effect, 2 failure label.
     */
    private int resultState;
    /**
     * Frames the feedback label has risen. It rises 3 px per frame and clears resultState after 3
     * frames.
     */
    private int hitFlash;
    /**
     * Index in holeData of the symbol currently expected at the block.
     */
    private int holeIndex;
    /**
     * Index of the symbol last hit correctly, where paintDig plays the burst frames.
     */
    private int hitIndex;
    /**
     * Top-left of the block image, centred horizontally and 20 px above the screen bottom.
     */
    private int blockX;
    private int blockY;
    /**
     * Screen x of holeData entry 0. It falls by 10 each frame, and entry i sits at ballOffset +
     * i*holeSpacing.
     */
    private int ballOffset;
    /**
     * Horizontal distance between consecutive entries, rounded so that positions stay on multiples
     * of 10.
     */
    private int holeSpacing;
    private String rewardName;
    /**
     * One row per scroll-game entry. [0] is the key code to press (-1 to -4), or 100 for a gap or
     * an answered hit. [1] is the symbol orientation 0 to 3, and [2] becomes 1 once the entry is
     * resolved.
     */
    private int[][] holeData;
    private Image keyImage;
    private Image ballImage;
    /**
     * Burst frames played where a correct press landed.
     */
    private Image[] effectImages;
    private Image blockImage;
    /**
     * Current burst frame; reset to 0 on each hit.
     */
    private int effectIndex;
    /**
     * Per-frame movement before scaling, 20 - skillSneak/10.
     */
    private int baseSpeed;
    /**
     * Two-axis game step: 1 before input, 2 dot moving vertically, 3 moving horizontally, 4
     * evaluate once.
     */
    private int phase;
    /**
     * Target span length in the two-axis game, (50 - 2*effPower/5)*2. effPower 0 gives 100 and
     * effPower 25 gives 80.
     */
    private int barLength;
    /**
     * Percent chance, set by computeHitResult, that a success pays gold instead of an item.
     */
    private int resultScore;
    /**
     * Drinking game inner zone: [0] is the start x and [1] the width along the 150 px bar. A hit
     * here adds 5.
     */
    private int[] zonePos;
    /**
     * Start x of a 10 px zone placed outside the outer zone when skillDrink exceeds 30; otherwise
     * it is -100, off the bar. A hit there adds 0.
     */
    private int spikePos;
    /**
     * Drinking game outer zone: [0] is the start x and [1] the width. A hit here adds 7, and
     * anywhere off the zones adds 10.
     */
    private int[] zoneSize;
    /**
     * Pointer left x on the bar. It bounces so that its centre runs from 0 to 150.
     */
    private int shakerPos;
    /**
     * Pointer pixels per frame, set by initDrinking to 10 + skillDrink/10.
     */
    private int speed = 15;
    private boolean movingRight;
    /**
     * Presses made in the drinking game. This count drives the reward and becomes resultCode.
     */
    private int drinkCount;
    /**
     * Runs from 0 to 100; the game ends once it reaches 100 or time runs out.
     */
    private int drunkLevel;
    private Image drinkImage;
    /**
     * Static pointer image; its width sets the bounce limits and the scoring centre.
     */
    public static Image pointImage;
    public static Image cachedImage;
    /**
     * Ordering game step: 2 recipe menu, 0 memorize, 1 pick the order.
     */
    private int sceneState;
    /**
     * Static answer the player must repeat: ingredient kinds 1 to 10 of the chosen recipe, in
     * shuffled order.
     */
    public static int solution[];
    /**
     * Kinds the player has picked so far, 1-based, sized to solution by shuffleAnswer.
     */
    private int[] playerState;
    /**
     * Board arrangement of kinds. initShuffle fills it with 0 to 9, so the board index and kind
     * minus one coincide.
     */
    private int[] shuffledOrder;
    /**
     * Picks made so far; the answer is checked when this reaches playerState.length.
     */
    private int placedCount;
    private Image drugSheetImage;
    /**
     * Board cell under the cursor: 0 to 4 on the top row, 5 to 9 on the bottom row.
     */
    private int cursorSlot;
    /**
     * Recipes the hero's skillHeal is high enough for, built by loadDrugMenu.
     */
    private Vector menuItems;
    /**
     * Column 0 to 4 within the visible five-entry page. The chosen recipe is
     * menuItems[scrollOffset + selectIndex].
     */
    private int selectIndex;
    /**
     * Static. initBar reads effPower from it and onKeyDrink adds energy to it, and onLeave clears
     * it, so it must be set again before each two-axis game.
     */
    public static Role role;
    /**
     * Time bar image with two frames side by side, each half its width; six frames make the full
     * bar.
     */
    public static Image barImage;
    /**
     * [0] is the end cap and [1] the body tile for drawBar and drawTrack.
     */
    private Image[] barImages;
    /**
     * Three tiles for bars and zones: [0] is the background, and [1] and [2] are highlights.
     */
    private Image[] drinkImages;
    /**
     * Static outcome for whoever opened the screen: the drink count, the collected total, a
     * crafted or reward item id, or 0 to 3 for the two-axis game outcome.
     */
    public static int resultCode;
    /**
     * Lines of the result panel, split on '|' to fit 220 px.
     */
    public String[] resultLines;

    /**
     * True while the result panel is visible. Updates stop, and the next key press either
     * dismisses the panel or leaves.
     */
    public boolean showingResult;
    /**
     * Horizontal target span width in the two-axis game: barLength capped at 150.
     */
    public int barWidth;
    /**
     * Vertical target span length: half of barLength, capped at 71.
     */
    public int innerWidth;
    /**
     * Horizontal position of the moving vertical track, bounced between 46 and 201 in phase 3.
     */
    public int sliderX;
    /**
     * Top of the vertical target span, centred in the 87 px track.
     */
    public int targetY;
    /**
     * Left of the horizontal target span, centred in the 166 px bar that starts at x 38.
     */
    public int targetX;
    public int barYPos;
    /**
     * Dot position. fillX follows sliderX, and fillY bounces between 110 and 186 in phase 2.
     */
    public int fillX;
    public int fillY;
    /**
     * Per-frame steps on the horizontal and vertical axes.
     */
    public int stepX;
    public int stepY;
    /**
     * True while the moving axis heads right or down.
     */
    public boolean direction = true;
    /**
     * Blocks all gather input when true; the init methods clear it.
     */
    public boolean finished;
    /**
     * Digit strip of 11 equal glyphs, used for the pick numbers.
     */
    public Image sumImage;
    /**
     * Per ingredient kind 0 to 9: source x in drugSheetImage, width and height. Every sprite
     * starts at y 0.
     */
    public int drugData[][] = {
            {21, 27, 16},
            {49, 18, 26},
            {89, 16, 13},
            {160, 29, 22},
            {67, 22, 21},
            {105, 27, 15},
            {132, 28, 24},
            {189, 22, 24},
            {211, 23, 24},
            {0, 21, 22}
    };
    /**
     * First menu entry of the visible recipe page.
     */
    public int scrollOffset = 0;
    /**
     * Amount added to skillForge when the scroll-game result is dismissed: 0 under 20 hits,
     * otherwise 5.
     */
    public int hitBonus = 0;
    /**
     * While true, a paint method only animates the title through drawTyping and returns early.
     */
    public boolean firstFrame;
    /**
     * drawTyping frame counter; the underline grows 10 px per frame.
     */
    public int animFrame;
    /**
     * The top of the hunting area is barTop + 30 = 104.
     */
    public int barTop = 74;
    /**
     * Source rectangles x, y, w, h in animalImage. Entries 0 to 4 are animal kinds, and 5 and 6
     * are the two hit frames shown for slotStates 0 and 1.
     */
    public int cellRects[][] = {
            {42, 0, 30, 30},
            {72, 0, 15, 15},
            {87, 0, 20, 17},
            {72, 17, 25, 18},
            {97, 19, 23, 14},
            {107, 0, 13, 19},
            {0, 0, 42, 39}
    };
    /**
     * Source rectangles in mineImage for mining kinds 0 to 3; entry 0 also serves as the counter
     * icon.
     */
    public int blockRects[][] = {
            {29, 23, 21, 18},
            {31, 0, 24, 21},
            {0, 0, 30, 23},
            {0, 23, 29, 28}
    };
    /**
     * Background drawn inside the window by drawScrollBg.
     */
    public Image backImage;

    /**
     * Stores the mode only; nothing is allocated until onEnter and onTick run.
     */
    public Assets(int mode) {
        this.mode = mode;
    }

    /**
     * Resets maxTime to 300 and resultCode to 0 first, so modes whose init leaves them alone use
     * 300 and report 0, then runs the chosen init. timeLeft is copied last because some inits
     * change maxTime. A mode outside 0 to 6 only gets the timer set.
     */
    public final void onEnter() {
        this.maxTime = 300;
        this.running = true;
        resultCode = 0;
        switch (mode) {
            case 0:
                // Hunting sets its longer time before initHunting, which leaves maxTime alone.
                this.maxTime = 420;
                initHunting();
                break;
            case 1:
                initMining();
                break;
            case 2:
                initDrinking();
                break;
            case 3:
                initBar();
                break;
            case 4:
                initShuffle();
                break;
            case 5:
                initDigging();
                break;
            case 6:
                initGather();
                break;
        }
        this.timeLeft = this.maxTime;
    }

    /**
     * Starts the ordering game at the recipe menu, with a 100-tick memorize timer and an identity
     * board order.
     */
    private void initShuffle() {
        this.firstFrame = true;
        this.animFrame = 0;
        this.shuffledOrder = new int[10];
        for (int idx = 0; idx < this.shuffledOrder.length; ++idx) {
            this.shuffledOrder[idx] = idx;
        }
        this.cursorSlot = 0;
        this.placedCount = 0;
        // State 2 is the recipe menu; onKeyMenu moves on to state 0 once a recipe has enough
        // ingredients.
        this.sceneState = 2;
        this.maxTime = 100;
        this.selectIndex = 0;
        nextMode = 3;
    }

    /**
     * Sizes the two-axis game from role.effPower and skillSneak, so role must be set. With
     * effPower 0 and skillSneak 50: barLength 100, baseSpeed 15, barWidth 100, stepX 15,
     * innerWidth 50, stepY 15/3*2 = 10, targetY 110 + 18 - 8 = 120 and targetX 38 + 33 = 71.
     */
    private void initBar() {
        this.firstFrame = true;
        this.animFrame = 0;
        int sneak = MainCanvas.instance.hero.skillSneak;
        nextMode = 1;
        this.barLength = (50 - 2 * role.effPower / 5) * 2;
        this.baseSpeed = 20 - sneak / 10;
        if (this.barLength > 150) {
            this.barWidth = 150;
            // When the span is capped, the step is divided by the integer ratio. A barLength of
            // 160 gives 160/150 = 1, so the step stays baseSpeed.
            this.stepX = this.baseSpeed / (this.barLength / this.barWidth);
        } else {
            this.stepX = this.baseSpeed;
            this.barWidth = this.barLength;
        }
        if (this.barLength / 2 > 71) {
            this.innerWidth = 71;
            // Same scaling for the vertical axis, against its 71 px cap.
            this.stepY = this.baseSpeed / (this.barLength / this.innerWidth);
        } else {
            this.stepY = this.baseSpeed / 3 * 2;
            this.innerWidth = this.barLength / 2;
        }
        // The track starts at x 122, and the dot at the top of it, y 110.
        this.sliderX = 84 + 38;
        this.targetY = 110 + (87 - this.innerWidth) / 2 - 8;
        this.fillX = this.sliderX;
        this.fillY = 110;
        this.targetX = 38 + (166 - this.barWidth) / 2;
        // Phase 1 waits; paintSneak moves to phase 2 while the title animates.
        this.phase = 1;
    }

    /**
     * Zone widths shrink as skillDrink rises. At skill 50 the inner zone is 10 + 5*2 = 20 px, the
     * outer 20 + 5*4 = 40 px, and the pointer moves 15 px per frame. At skill 100 the zones are 10
     * and 20 px and the speed is 20.
     */
    private void initDrinking() {
        this.firstFrame = true;
        this.animFrame = 0;
        int zoneA = 10 + (100 - MainCanvas.instance.hero.skillDrink) / 10 * 2;
        int zoneB = 20 + (100 - MainCanvas.instance.hero.skillDrink) / 10 * 4;
        this.speed = 10 + MainCanvas.instance.hero.skillDrink / 10;
        nextMode = 1;
        this.maxTime = 400;
        this.drunkLevel = 0;
        this.drinkCount = 0;
        this.zonePos = new int[2];
        this.zoneSize = new int[2];
        // The widths go into slot [1]; placeZones then picks both start positions.
        this.zonePos[1] = zoneA;
        this.zoneSize[1] = zoneB;
        placeZones();
        this.shakerPos = 0;
        this.movingRight = true;
    }

    /**
     * Places the outer zone at a random start that keeps it inside 150 px, centres the inner zone
     * within it, and places the no-score zone outside it. With outer start 60, outer width 40 and
     * inner width 20, the inner start is 60 + (20 >> 1) = 70.
     */
    private void placeZones() {
        this.zoneSize[0] = GameUtil.randomInt(0, 150 - this.zoneSize[1]);
        this.zonePos[0] = this.zoneSize[0] + (this.zoneSize[1] - this.zonePos[1] >> 1);
        if (MainCanvas.instance.hero.skillDrink > 30) {
            // Retries until the 10 px zone at spikePos no longer touches the outer zone.
            do {
                this.spikePos = GameUtil.randomInt(0, 140);
            } while (this.spikePos + 10 >= this.zoneSize[0] && this.spikePos <= this.zoneSize[0] + this.zoneSize[1]);
        } else {
            // -100 keeps the zone off the bar, and onKeyDrink only tests it when skillDrink
            // exceeds 30.
            this.spikePos = -100;
        }
    }

    /**
     * Builds the scroll-game track as runs of direction symbols separated by gaps, then positions
     * the block. With skillForge 0 there are 30 symbols in runs of up to 5, and each run is
     * followed by up to 6 gap entries.
     */
    private void initDigging() {
        this.firstFrame = true;
        this.animFrame = 0;
        nextMode = 5;
        this.resultState = 0;
        // The longest run and the total symbol count rise with skillForge, while the gap bound
        // falls.
        int maxCount = MainCanvas.instance.hero.skillForge / 20 + 5;
        this.digTotal = MainCanvas.instance.hero.skillForge / 5 + 30;
        int remaining = this.digTotal;
        int maxGap = 6 - MainCanvas.instance.hero.skillForge / 20;
        this.holeData = new int[0][3];
        // Each pass takes a run no longer than what remains, so exactly digTotal symbols are
        // placed.
        while (remaining > 0) {
            int count;
            int min = Math.min(count = GameUtil.randomInt(1, maxCount), remaining);
            remaining -= min;
            // The row count is the run length plus a random number of gap entries.
            int[][] holes = new int[min + GameUtil.randomInt(1, maxGap)][3];
            for (int idx = 0; idx < holes.length; ++idx) {
                if (idx < min) {
                    // The orientation picks the expected key: 0 needs -3, 1 needs -1, 2 needs -4
                    // and 3 needs -2. paintDig draws each orientation with a different transform.
                    holes[idx][1] = GameUtil.randomInt(0, 4);
                    switch (holes[idx][1]) {
                        case 0:
                            holes[idx][0] = -3;
                            break;
                        case 1:
                            holes[idx][0] = -1;
                            break;
                        case 2:
                            holes[idx][0] = -4;
                            break;
                        case 3:
                            holes[idx][0] = -2;
                            break;
                    }
                    continue;
                }
                // Gap entries hold 100, which is not a key code, so they can't be hit and
                // advanceHole skips them.
                holes[idx][0] = 100;
            }
            int[][] oldHoles = this.holeData;
            // Grows holeData by copying the old rows and appending this run.
            this.holeData = new int[oldHoles.length + holes.length][3];
            System.arraycopy(oldHoles, 0, this.holeData, 0, oldHoles.length);
            System.arraycopy(holes, 0, this.holeData, oldHoles.length, holes.length);
        }
        this.holeIndex = 0;
        try {
            // The block image is needed now for the positions below; onTick loads it again later.
            this.blockImage = GameUtil.loadImageCached(this.blockImage, "/smallGame/found/block.png");
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        this.blockX = 240 - this.blockImage.getWidth() >> 1;
        this.blockY = 320 - this.blockImage.getHeight() - 20;
        this.holeSpacing = 40;
        this.failCount = 0;
        this.digLeft = this.digTotal;
        // Starts entry 0 just off the right edge, at an x that reaches blockX after a whole number
        // of 10 px steps. With blockX 90, 150 % 10 = 0, so ballOffset is 250 and entry 0 reaches
        // 90 after 16 frames.
        this.ballOffset = 240 + (10 - (240 - this.blockX) % 10);
        // With 40 the expression adds a full 10, so the spacing becomes 50 and stays a multiple of
        // 10.
        this.holeSpacing += 10 - this.holeSpacing % 10;
    }

    /**
     * Sets shots and spawn rate from skillHunt, marks every slot idle, and fills spawnPool with
     * weighted kinds. At skillHunt 30 there are 23 arrows and a spawn every 12 ticks.
     */
    private void initHunting() {
        this.firstFrame = true;
        this.arrows = 20 + MainCanvas.instance.hero.skillHunt / 10;
        this.caughtCounts = new int[this.animalNames.length];
        this.spawnInterval = 15 - MainCanvas.instance.hero.skillHunt / 10;
        this.slotAnimals = new int[9];
        this.slotTimers = new int[this.slotAnimals.length];
        this.slotStates = new int[this.slotAnimals.length];
        int[] pool = new int[100];
        this.spawnPool = new int[100];
        this.poolSize = 100;
        nextMode = 2;
        for (int idx = 0; idx < this.slotStates.length; ++idx) {
            this.slotStates[idx] = 2;
        }
        for (int idx = 0; idx < 100; ++idx) {
            pool[idx] = idx;
        }
        // The five counts add up to 100, so every spawnPool entry is assigned exactly once; the
        // call order only decides which indices each kind receives.
        markSlots(pool, 30, 2);
        markSlots(pool, 25, 4);
        markSlots(pool, 20, 1);
        markSlots(pool, 15, 3);
        markSlots(pool, 10, 0);
    }

    /**
     * Assigns value to count distinct random indices. pickRandom drops each chosen index from the
     * live part of pool and poolSize shrinks, so later calls can't reuse an index.
     */
    private void markSlots(int[] pool, int count, int value) {
        for (int n = 0; n < count; ++n) {
            int pick = pickRandom(pool, this.poolSize);
            this.spawnPool[pick] = value;
            --this.poolSize;
        }
    }

    /**
     * Returns a random entry from the first size entries of pool and overwrites it with the last
     * live entry. The caller must shrink size by one afterwards for the draws to stay distinct.
     */
    private static int pickRandom(int[] pool, int size) {
        int pick = GameUtil.randomInt(0, size);
        int value = pool[pick];
        pool[pick] = pool[size - 1];
        return value;
    }

    /**
     * Sets up the mining grid from skillMine. The cell list holds each kind in layout order plus a
     * marker 35 for the start cell. fillGrid scatters them, and the scan turns the marker into an
     * empty, revealed start and records every kind 1 or 2 cell as a target.
     */
    private void initMining() {
        this.firstFrame = true;
        this.animFrame = 0;
        this.finished = false;
        this.stepsLeft = 6 + MainCanvas.instance.hero.skillMine / 10;
        this.collected = 0;
        this.idleTicks = 0;
        nextMode = 2;
        // Mining treats kind 4 as empty and gather uses 10, so this must be set before fillGrid
        // and drawBoard run.
        blockCell = 4;
        int layout = MainCanvas.instance.hero.skillMine / 36;
        this.gridRows = this.gridSizes[layout][0];
        this.gridCols = this.gridSizes[layout][1];
        int total = 0;
        for (int k = 0; k < this.mineLayouts[layout].length; ++k) {
            total += this.mineLayouts[layout][k];
        }
        int[] cells = new int[total + 1];
        // 35 is outside every cell kind, so the scan below can find the scattered start cell.
        cells[total] = 35;
        int pos = 0;
        for (int kind = 0; kind < this.mineLayouts[layout].length; ++kind) {
            for (int n = 0; n < this.mineLayouts[layout][kind]; ++n) {
                cells[pos + n] = kind;
            }
            pos += this.mineLayouts[layout][kind];
        }
        this.grid = new int[this.gridRows][this.gridCols];
        this.revealed = new boolean[this.gridRows][this.gridCols];
        fillGrid(this.grid, cells, 4);
        // Targets are kinds 1 and 2; layout 0 has 3 + 0 = 3 of them.
        int targets = this.mineLayouts[layout][1] + this.mineLayouts[layout][2];
        this.cellCoords = new int[targets][2];
        this.pathCells = new int[targets][2];
        // An initial random target starts the pathCells list.
        this.targetIndex = GameUtil.randomInt(0, targets);
        int found = 0;
        for (int row = 0; row < this.gridRows; ++row) {
            for (int col = 0; col < this.gridCols; ++col) {
                this.revealed[row][col] = false;
                if (this.grid[row][col] == 35) {
                    // The start cell is empty and already revealed, so canMove won't step back
                    // onto it.
                    this.grid[row][col] = 4;
                    this.cursorRow = row;
                    this.cursorCol = col;
                    this.revealed[row][col] = true;
                    continue;
                }
                if (this.grid[row][col] != 1 && this.grid[row][col] != 2) continue;
                this.cellCoords[found][0] = row;
                this.cellCoords[found][1] = col;
                ++found;
            }
        }
        this.pathCells[0][0] = this.cellCoords[this.targetIndex][0];
        this.pathCells[0][1] = this.cellCoords[this.targetIndex][1];
        this.pathLength = 1;
    }

    /**
     * Clips drawing to the window interior, x 2 to 238 and y 10 to 310, while the background is
     * drawn at height y, then restores the full 240x320 clip.
     */
    private void drawScrollBg(Graphics graphics, int y) {
        graphics.setClip(2, 10, 236, 300);
        graphics.drawImage(backImage, 0, y, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the window frame, then the active mode. Modes 2 and 3 draw their result panels inside
     * their own paint methods; the other modes draw the panel here, after the scene.
     */
    public final void paintContent(Graphics graphics) {
        Role.drawWindow(graphics, 0, 0, 240, 320, true);
        switch (mode) {
            case 0:
                paintHunt(graphics);
                if (showingResult) {
                    paintResult(graphics);
                    return;
                }
                break;
            case 1:
                paintMine(graphics);
                if (showingResult) {
                    paintResult(graphics);
                    return;
                }
                break;
            case 2:
                paintDrink(graphics);
                return;
            case 3:
                paintSneak(graphics);
                return;
            case 4:
                paintMixMenu(graphics);
                if (showingResult) {
                    paintResult(graphics);
                }
                return;
            case 5:
                paintDig(graphics);
                if (showingResult) {
                    paintResult(graphics);
                }
                return;
            case 6:
                paintGather(graphics);
                if (showingResult) {
                    paintResult(graphics);
                }
                return;
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        Role.drawPanelPlain(g, x, y, w, h);
    }

    /**
     * State 0 shows the answer, state 1 the picking board over the background, and state 2 the
     * recipe menu.
     */
    private void paintMixMenu(Graphics graphics) {
        switch (sceneState) {
            case 0:
                paintMemorize(graphics);
                break;
            case 1:
                drawScrollBg(graphics, (320 - backImage.getHeight()) / 2 - 40);
                paintSelectOrder(graphics);
                break;
            case 2:
                paintMenu(graphics);
                break;
        }
        if (showingResult) {
            paintResult(graphics);
        }
    }

    /**
     * Draws the recipe menu. It shows details of the highlighted recipe, five columns of
     * vertically written names with the selected one darkened, and left or right triangles when
     * more entries exist. Each column is one CJK character plus 10 px wide and five text lines
     * plus 10 px tall, so names of up to five characters fit.
     */
    private void paintMenu(Graphics g) {
        int titleY = 5 + UiResources.fontMetrics.height() + 9;
        if (firstFrame) {
            boolean typed;
            if (!(typed = drawTyping(g, "配药", 0xFFFFFF, 15, titleY, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "配药", 0xFFFFFF, 15, titleY, 210);
        } else {
            drawLabelLine(g, "配药", 0xFFFFFF, 15, titleY, 210);
        }
        if (menuItems != null && menuItems.size() > 0)
            drawDrugInfo(g, (Item) menuItems.elementAt(scrollOffset + selectIndex));
        int itemW = UiResources.fontMetrics.charWidth('你') + 10;
        int itemH = UiResources.fontMetrics.height() * 5 + 10;
        // Centres the five columns and their 15 px gaps, then shifts them 7 px right.
        int startX = (240 - (itemW + 15) * 5 >> 1) + 7;
        int paddingX = 15;
        // The boxes end 50 px above the screen bottom.
        int startY = 320 - (itemH + 50) * 1;
        int paddingY = 5;
        // The left arrow shows whenever the selection is not the very first entry.
        if ((scrollOffset > 0 && selectIndex == 0) || selectIndex > 0) {
            g.setColor(0xFFFFFF);
            int arrowX = 0;
            int arrowY = 320 - (itemH + 100) / 2;
            g.fillTriangle(arrowX + 4, arrowY, arrowX + 12, arrowY - 4, arrowX + 12, arrowY + 4);
        }
        // The right arrow shows while entries follow the selection.
        if (selectIndex + scrollOffset < menuItems.size() - 1) {
            g.setColor(0xFFFFFF);
            int arrowX = 240 - 4;
            int arrowY = 320 - (itemH + 100) / 2;
            g.fillTriangle(arrowX, arrowY, arrowX - 8, arrowY - 4, arrowX - 8, arrowY + 4);
        }
        // All five boxes are drawn, even when the page holds fewer names.
        for (int slot = 0; slot < 5; ++slot) {
            int slotX = slot % 5 * (itemW + paddingX);
            int slotY = slot / 5 * (itemH + paddingY);
            int middleX = startX + slotX;
            int bottomY = startY + slotY;
            GameUtil.drawGreenBox(g, middleX, bottomY, itemW, itemH);
        }
        int index;
        for (int col = 0; col < 5; ++col) {
            // Stops at the end of the list on a short last page.
            if ((index = scrollOffset + col) >= menuItems.size()) break;
            Item item = (Item) menuItems.elementAt(index);
            int col2 = col * (itemW + paddingX);
            int row = 0;
            if (menuItems != null && menuItems.size() > 0 && col == selectIndex) {
                GameUtil.drawDarkBox(g, startX + col2, startY + row, itemW, itemH);
            }
            g.setColor(0);
            GameUtil.drawVerticalText(g, item.name, startX + col2 + 5, startY + row + 5);
        }
        GameUtil.drawButtonPair(g, 2, -1, 5);
    }

    /**
     * Lists the recipe name, then an effect line that shows the attack field as a positive amount
     * when it is above 0, then the wrapped description lines, one font height apart.
     */
    private static void drawDrugInfo(Graphics g, Item drug) {
        int y = 20 + UiResources.fontMetrics.height();
        g.setColor(0xFFFFFF);
        g.drawString(drug.name, 15, y, 0);
        y += UiResources.fontMetrics.height();
        String attrText = (drug.attack <= 0) ? "作用: " : ("作用: +" + drug.attack + "生命");
        g.drawString(attrText, 15, y, 0);
        y += UiResources.fontMetrics.height();
        for (int idx = 0; idx < drug.lines.length; ++idx) {
            g.drawString(drug.lines[idx], 15, y, 0);
            y += UiResources.fontMetrics.height();
        }
    }

    private void paintResult(Graphics g) {
        int width = UiResources.fontMetrics.stringWidth(this.resultLines[0]) + 20;
        for (int idx = 0; idx < this.resultLines.length; ++idx) {
            width = Math.max(UiResources.fontMetrics.stringWidth(this.resultLines[idx]) + 20, width);
        }
        int height = UiResources.fontMetrics.height() * this.resultLines.length + 20;
        int x = 240 - width >> 1;
        int y = 320 - height >> 1;
        drawFrame(g, x, y, width, height);
        x += 10;
        y += 10;
        g.setColor(0xFFFFFF);
        for (int idx = 0; idx < this.resultLines.length; ++idx) {
            g.drawString(this.resultLines[idx], x, y, 0);
            y += UiResources.fontMetrics.height();
        }
    }

    /**
     * Shows the answer for the memorize phase. Each kind of solution sits in a 35 px cell of the
     * 2x5 board at y 240, centred in its cell. The time bar at y 204 counts down, and when it runs
     * out updateMix switches to picking.
     */
    private void paintMemorize(Graphics g) {
        int titleY = 5 + UiResources.fontMetrics.height() + 9;
        if (firstFrame) {
            boolean typed;
            if (!(typed = drawTyping(g, "配药", 0xFFFFFF, 15, titleY, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "配药", 0xFFFFFF, 15, titleY, 210);
        } else {
            drawLabelLine(g, "配药", 0xFFFFFF, 15, titleY, 210);
            // The prompt appears only after the title animation has finished.
            GameUtil.drawOutlinedText(g, "请记住药材顺序", (240 - UiResources.fontMetrics.stringWidth("请记住药材顺序")) / 2, titleY + 3, 0x5E46AB, 0xFFFFFF, 0);
        }
        int boardX = 32;
        int boardY = 240;
        drawBoardFrame(g, boardX, boardY);
        for (int idx = 0; idx < solution.length; ++idx) {
            int col = idx % 5 * 35;
            int row = idx / 5 * 35;
            // solution holds 1-based kinds, while drugData is indexed from 0.
            int cellKind = solution[idx] - 1;
            int cellW = cellWidth(cellKind);
            int cellH = cellHeight(cellKind);
            int offsetX = col + (35 - cellW) / 2;
            int offsetY = row + (35 - cellH) / 2;
            drawCell(g, cellKind, boardX + offsetX, boardY + offsetY);
        }
        // Centres the six half-width bar frames.
        int barX = 240 - barImage.getWidth() / 2 * 6 >> 1;
        drawBar(g, barX, 204);
    }

    /**
     * Draws the picking board: every kind in shuffledOrder in its cell, the pick number in the
     * corner of each cell already chosen, the cursor box, and the button hints.
     */
    private void paintSelectOrder(Graphics g) {
        int titleY = 5 + UiResources.fontMetrics.height() + 9;
        if (firstFrame) {
            boolean typed;
            if (!(typed = drawTyping(g, "配药", 0xFFFFFF, 15, titleY, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "配药", 0xFFFFFF, 15, titleY, 210);
        } else {
            drawLabelLine(g, "配药", 0xFFFFFF, 15, titleY, 210);
        }
        int boardX = 32;
        int boardY = 205;
        drawBoardFrame(g, boardX, boardY);
        for (int idx = 0; idx < shuffledOrder.length; ++idx) {
            int col = idx % 5;
            int row = idx / 5;
            int kind = shuffledOrder[idx];
            int cellW = cellWidth(kind);
            int cellH = cellHeight(kind);
            int offsetX = col * 35 + (35 - cellW) / 2;
            int offsetY = row * 35 + (35 - cellH) / 2;
            drawCell(g, kind, boardX + offsetX, boardY + offsetY);
            int baseX = offsetX - (35 - cellW) / 2;
            int baseY = offsetY - (35 - cellH) / 2;
            for (int slot = 0; slot < placedCount; ++slot) {
                // A pick matches this cell when its kind minus one equals the board index. That
                // holds because shuffledOrder is the identity order.
                if (playerState[slot] - 1 != idx) continue;
                String num = Integer.toString(slot + 1);
                // Right-aligns the number 1 px inside the cell's bottom-right corner; each glyph
                // is one eleventh of the strip width.
                GameUtil.drawNumberString(g, sumImage, 11, num, boardX + baseX + 35 - sumImage.getWidth() / 11 * num.length() - 1, boardY + baseY + 35 - sumImage.getHeight() - 1);
            }
            if (cursorSlot == idx) {
                drawCursor(g, boardX + baseX, boardY + baseY);
            }
        }
        GameUtil.drawButtonPair(g, 2, 7, 6);
    }

    /**
     * Draws ten 35 px cells, each a light fill covered by a black fill clipped 1 px inside so only
     * a light border remains. It then draws a light outline 1 px outside the 175x70 board.
     */
    private static void drawBoardFrame(Graphics g, int x, int y) {
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 5; ++col) {
                int cx = x + 35 * col;
                int cy = y + 35 * row;
                g.setColor(0xCFD1EE);
                g.fillRect(cx, cy, 35, 35);
                g.setClip(cx + 1, cy + 1, 33, 33);
                g.setColor(0);
                g.fillRect(cx, cy, 35, 35);
                g.setClip(0, 0, 240, 320);
            }
        }
        g.setColor(0xCFD1EE);
        g.drawRect(x - 1, y - 1, 176, 71);
    }

    /**
     * Only the memorize state has a frame update. Once timeLeft reaches 0, from the bar countdown
     * or the fire key, the picking state begins.
     */
    private void updateMix() {
        switch (sceneState) {
            case 0:
                if (timeLeft <= 0) {
                    sceneState = 1;
                }
                return;
        }
    }

    /**
     * Copies the kind's sprite from drugSheetImage, using its drugData x and width on row 0.
     */
    private void drawCell(Graphics g, int kind, int x, int y) {
        int sx = drugData[kind][0];
        int sw = drugData[kind][1];
        int sh = drugData[kind][2];
        GameUtil.drawImageAt(g, drugSheetImage, sx, 0, sw, sh, x, y);
    }

    private int cellWidth(int kind) {
        return drugData[kind][1];
    }

    private int cellHeight(int kind) {
        return drugData[kind][2];
    }

    /**
     * Loads the sprite sheet and digit strip. It then keeps each recipe row of table 1 whose
     * column 4 requirement is at most skillHeal, as Item id row + 1 with its text wrapped on '|'
     * at 170 px. A non-numeric requirement throws, and onTick catches it.
     */
    private void loadDrugMenu() throws Exception {
        this.drugSheetImage = GameUtil.loadImageCached(this.drugSheetImage, "/drugelement.png");
        this.sumImage = GameUtil.loadImageCached(this.sumImage, "/role/sum.png");
        int intensity = MainCanvas.instance.hero.skillHeal;
        Item.loadTable(1);
        String[] strength = Item.drugTable.getColumn(4);
        int idx = 0;
        this.menuItems = new Vector();
        while (idx < strength.length) {
            int required;
            if ((required = Integer.parseInt(strength[idx])) <= intensity) {
                Item item;
                (item = new Item(idx + 1, 1)).lines = GameUtil.wrapText(item.rawData, '|', 170);
                menuItems.addElement(item);
            }
            ++idx;
        }
        Item.releaseTable(1);
    }

    /**
     * Handles the picking board. After the result panel, any key raises skillHeal by 2, capped at
     * 100, and leaves.
     */
    private void onKeyMix(int keyCode) {
        int uncheck;
        if (showingResult) {
            MainCanvas.instance.hero.skillHeal = Math.min(MainCanvas.instance.hero.skillHeal + 2, 100);
            returnToMenu();
            return;
        }
        switch (keyCode) {
            case -1:
            // Up and down both switch rows: slot 3 goes to 8 and slot 8 back to 3.
            case -2:
                if (cursorSlot >= 5) {
                    cursorSlot -= 5;
                    return;
                }
                cursorSlot += 5;
                return;
            case -3:
                // Left and right walk slots 0 to 9 in reading order, stopping at the ends.
                if (cursorSlot > 0) --cursorSlot;
                return;
            case -4:
                if (cursorSlot < 9) ++cursorSlot;
                return;
            case -5:
            case -6:
                uncheck = 0;
                // A cell that has already been picked is ignored.
                for (int i = 0; i < placedCount; ++i) {
                    if (cursorSlot != playerState[i] - 1) continue;
                    uncheck = 1;
                    break;
                }
                if (placedCount < playerState.length && uncheck == 0) {
                    playerState[placedCount] = shuffledOrder[cursorSlot] + 1;
                    ++placedCount;
                    if (placedCount >= playerState.length) {
                        // The order is compared only once every slot is filled.
                        if (isOrderCorrect()) {
                            Item item = (Item) menuItems.elementAt(selectIndex + scrollOffset);
                            String text = "获得" + item.name;
                            // Reward points are min(price, 4) * 5, so a price of 2 gives 10. A
                            // random share goes into bonusSpeed up to its cap, and the rest into
                            // bonusAtk up to its cap.
                            int cap = Math.min(item.price, 4) * 5;
                            int min;
                            if ((min = Math.min(GameUtil.randomInt(1, cap), MainCanvas.instance.hero.capSlot0 - MainCanvas.instance.hero.bonusSpeed)) > 0) {
                                MainCanvas.instance.hero.bonusSpeed += min;
                                text = text + "|掌法+" + min;
                            }
                            int min1;
                            if ((min1 = Math.min(MainCanvas.instance.hero.capSlot5 - MainCanvas.instance.hero.bonusAtk, cap - min)) > 0) {
                                MainCanvas.instance.hero.bonusAtk += min1;
                                text = text + "|内功+" + min1;
                            }
                            // Recomputes the hero's derived stats after the bonuses change.
                            MainCanvas.instance.hero.update();
                            resultLines = GameUtil.wrapText(text, '|', 220);
                            // The crafted item goes through Hero.useItem, the same call
                            // the other modes use for item rewards. addRecipeRewards then takes
                            // one of each picked ingredient out of the inventory.
                            Hero.useItem(item);
                            resultCode = item.id;
                            this.addRecipeRewards();
                        } else {
                            resultLines = GameUtil.wrapText("配药失败", '|', 220);
                        }
                        showingResult = true;
                    }
                }
                break;
            case -7:
                // The back key removes the last pick.
                if (this.placedCount > 0) --this.placedCount;
                return;
        }
    }

    /**
     * Handles the recipe menu while no panel is up. Left and right move within a page of five and
     * switch pages at the edges. Fire checks the ingredients and starts memorizing, and back
     * closes a panel or leaves with nextMode 0.
     */
    private void onKeyMenu(int keyCode) {
        switch (keyCode) {
            case -3:
                if (showingResult) {
                    return;
                }
                if (selectIndex > 0) {
                    --selectIndex;
                    return;
                } else {
                    if (selectIndex == 0 && scrollOffset > 0) {
                        // Stepping left from column 0 goes to the previous page's last column.
                        scrollOffset -= 5;
                        selectIndex = 4;
                    }
                    return;
                }
            case -4:
                if (showingResult) {
                    return;
                }
                if (selectIndex + scrollOffset < menuItems.size() - 1) {
                    ++selectIndex;
                    // Stepping past column 4 opens the page that starts at entry 5.
                    if (selectIndex % 5 == 0) {
                        scrollOffset = 5;
                        selectIndex = 0;
                    }
                }
                return;
            case -6:
                if (showingResult) {
                    return;
                }
                return;
            case -5:
                if (showingResult) {
                    showingResult = false;
                    return;
                }
                // The answer must be built first, because hasIngredients checks solution.
                shuffleAnswer();
                if (!this.hasIngredients(solution)) {
                    this.resultLines = GameUtil.wrapText("药材不足，不能配制此药。", '|', 220);
                    this.showingResult = true;
                    return;
                }
                sceneState = 0;
                return;
            case -7:
                if (showingResult) {
                    showingResult = false;
                } else {
                    nextMode = 0;
                    returnToMenu();
                }
                return;
        }
    }

    /**
     * Sets solution to the recipe's ingredient kinds, then shuffles it by swapping each position,
     * from the last down to 1, with a random earlier one. Recipe ids outside 1 to 8 leave the
     * previous solution in place. playerState is resized to match.
     */
    private void shuffleAnswer() {
        Item item;
        switch ((item = (Item) menuItems.elementAt(selectIndex + scrollOffset)).id) {
            case 1:
                solution = new int[]{3, 10};
                break;
            case 2:
                solution = new int[]{3, 4, 5};
                break;
            case 3:
                solution = new int[]{4, 5, 10};
                break;
            case 4:
                solution = new int[]{2, 4, 6, 10};
                break;
            case 5:
                solution = new int[]{3, 5, 6, 10};
                break;
            case 6:
                solution = new int[]{1, 4, 5, 6, 8};
                break;
            case 7:
                solution = new int[]{1, 2, 6, 7, 9, 10};
                break;
            case 8:
                solution = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                break;
        }
        int i = solution.length - 1;
        while (i > 0) {
            int pick;
            int tmp = solution[pick = GameUtil.randomInt(0, i)];
            solution[pick] = solution[i];
            solution[i] = tmp;
            --i;
        }
        playerState = new int[solution.length];
    }

    /**
     * Routes keys by ordering state. Fire during memorize zeroes the timer, so picking starts on
     * the next frame.
     */
    private void onKeyMixing(int keyCode) {
        switch (sceneState) {
            case 0:
                if (keyCode == -5) {
                    timeLeft = 0;
                }
                return;
            case 1:
                onKeyMix(keyCode);
                return;
            case 2:
                onKeyMenu(keyCode);
                return;
        }
    }

    /**
     * True only when every pick matches solution at the same position. Order matters, so an answer
     * {3, 10} entered as 10, 3 fails.
     */
    private boolean isOrderCorrect() {
        for (int idx = 0; idx < solution.length; ++idx) {
            if (playerState[idx] == solution[idx]) continue;
            return false;
        }
        return true;
    }

    /**
     * Draws the two-axis game: the horizontal bar at y 150 with its target span, a vertical track
     * at the dot's x with its own target span, and the green 11 px dot. Every frame the title is
     * still animating sets phase to 2, so the vertical motion is already running when the scene
     * appears.
     */
    private void paintSneak(Graphics g) {
        drawScrollBg(g, (320 - backImage.getHeight()) / 2);
        int y = 10 + UiResources.fontMetrics.height() + 2;
        if (firstFrame) {
            boolean typed;
            if (!(typed = drawTyping(g, "偷窃", 0xFFFFFF, 15, y, 210))) {
                phase = 2;
                return;
            }
            firstFrame = false;
            drawLabelLine(g, "偷窃", 0xFFFFFF, 15, y, 210);
        } else {
            drawLabelLine(g, "偷窃", 0xFFFFFF, 15, y, 210);
        }
        int barY = 320 - barImage.getHeight() - 40;
        // Centres the six half-width time bar frames.
        int barX = 240 - barImage.getWidth() * 6 / 2 >> 1;
        drawBar(g, barX, barY);
        int iconWidth = barImages[0].getWidth();
        this.barYPos = 150;
        int barY2 = this.barYPos;
        drawBar(g, 37, barY2, 166);
        drawSegmentedBar(g, 37 + iconWidth, barY2 + 3, 166, 1);
        drawSegmentedBar(g, this.targetX, this.barYPos + 3, this.barWidth, 0);
        // The vertical track is drawn at sliderX, so in phase 3 the whole track slides along with
        // the dot.
        drawTrack(g, this.sliderX - 3, 102, 87);
        drawTrackV(g, this.sliderX, 111, 87, 1);
        drawTrackV(g, this.sliderX, this.targetY + 1, this.innerWidth, 0);
        g.setColor(65280);
        g.fillArc(this.fillX, this.fillY, 11, 11, 0, 360);
        if (showingResult) {
            paintResult(g);
        }
    }

    /**
     * Moves the dot for the current phase and, in phase 4, scores the attempt once; showingResult
     * then stops further updates. Running out of time forces phase 4.
     */
    private void updateSneak() {
        if (showingResult) {
            return;
        }
        if (this.timeLeft <= 0) {
            phase = 4;
        }
        if (this.phase == 2) {
            if (this.direction) {
                // Phase 2 bounces fillY between 110 and 186 by stepY, clamping at each end before
                // reversing.
                if (this.fillY <= 186) {
                    this.fillY += this.stepY;
                    if (this.fillY >= 186) {
                        this.fillY = 186;
                        this.direction = false;
                    }
                }
            } else if (this.fillY >= 110) {
                this.fillY -= this.stepY;
                if (this.fillY <= 110) {
                    this.fillY = 110;
                    this.direction = true;
                }
            }
        } else if (this.phase == 3) {
            if (this.direction) {
                // Phase 3 bounces sliderX between 46 and 201 by stepX and carries the dot along.
                if (this.sliderX <= 201) {
                    this.sliderX += this.stepX;
                    if (this.sliderX >= 201) {
                        this.sliderX = 201;
                        this.direction = false;
                    }
                }
                this.fillX = this.sliderX;
            } else {
                if (this.sliderX >= 46) {
                    this.sliderX -= this.stepX;
                    if (this.sliderX <= 46) {
                        this.sliderX = 46;
                        this.direction = true;
                    }
                }
                this.fillX = this.sliderX;
            }
        } else if (this.phase == 4) {
            this.running = false;
            // 0 means caught or timed out, 1 a near miss, and 2 both axes on target.
            int hit = this.computeHitResult();
            String text = null;
            if (hit == 0) {
                text = "被发现";
                resultCode = 0;
            } else if (hit == 1) {
                text = "未成功";
                resultCode = 1;
            } else if (hit == 2) {
                int roll;
                // A roll within resultScore pays 100 + 2*skillSneak gold, 200 at skill 50, plus up
                // to 10 points split into bonusCrit and then bonusSpeed within their caps.
                if ((roll = GameUtil.randomInt(0, 100)) >= 0 && roll <= this.resultScore) {
                    int gold;
                    Hero.addGold(gold = 100 + 2 * MainCanvas.instance.hero.skillSneak);
                    text = "获得金钱: " + gold;
                    // The random share is limited by the room left under capSlot3, and the rest of
                    // the 10 goes to the second stat.
                    int min = Math.min(MainCanvas.instance.hero.capSlot3 - MainCanvas.instance.hero.bonusCrit, GameUtil.randomInt(1, 10));
                    int rest = 10 - min;
                    if (min > 0) {
                        MainCanvas.instance.hero.bonusCrit += min;
                        text = text + "|暗器+" + min;
                    }
                    int min1;
                    if ((min1 = Math.min(MainCanvas.instance.hero.capSlot0 - MainCanvas.instance.hero.bonusSpeed, rest)) > 0) {
                        MainCanvas.instance.hero.bonusSpeed += min1;
                        text = text + "|掌法+" + min1;
                    }
                    MainCanvas.instance.hero.update();
                    if (MainCanvas.instance.hero.skillSneak < 100) {
                        MainCanvas.instance.hero.skillSneak += 2;
                    }
                    if (MainCanvas.instance.hero.skillSneak > 100) {
                        MainCanvas.instance.hero.skillSneak = 100;
                    }
                    resultCode = 2;
                } else {
                    // Otherwise a random item from the table is awarded, with up to 15 points
                    // split into bonusDef and then bonusSpeed.
                    Item item;
                    Hero.useItem(item = createStolenItem());
                    text = "获得宝物: " + item.name;
                    int min = Math.min(MainCanvas.instance.hero.capSlot6 - MainCanvas.instance.hero.bonusDef, GameUtil.randomInt(1, 15));
                    int rest = 15 - min;
                    if (min > 0) {
                        MainCanvas.instance.hero.bonusDef += min;
                        text = text + "|轻功+" + min;
                    }
                    int min1;
                    if ((min1 = Math.min(MainCanvas.instance.hero.capSlot0 - MainCanvas.instance.hero.bonusSpeed, rest)) > 0) {
                        MainCanvas.instance.hero.bonusSpeed += min1;
                        text = text + "|掌法+" + min1;
                    }
                    MainCanvas.instance.hero.update();
                    // This path applies the +2 twice, so skillSneak rises by up to 4, still capped
                    // at 100.
                    if (MainCanvas.instance.hero.skillSneak < 100) {
                        MainCanvas.instance.hero.skillSneak += 2;
                    }
                    if (MainCanvas.instance.hero.skillSneak < 100) {
                        MainCanvas.instance.hero.skillSneak += 2;
                    }
                    if (MainCanvas.instance.hero.skillSneak > 100) {
                        MainCanvas.instance.hero.skillSneak = 100;
                    }
                    resultCode = 3;
                }
            }
            this.resultLines = GameUtil.wrapText(text, '|', 220);
            this.showingResult = true;
        }
    }

    /**
     * Picks a random row of the table: column 1 is the item id and column 2 the item table it
     * comes from. The table's rows are cleared before the Item is built, and the item table is
     * released afterwards.
     */
    public static Item createStolenItem() {
        String[] steal;
        ResourceTable table = new ResourceTable("/steal.tb");
        int tableId = Integer.parseInt((steal = table.getRow(GameUtil.randomInt(0, table.rowCount)))[2]);
        int itemKind = Integer.parseInt(steal[1]);
        table.clear();
        Item item = new Item(itemKind, tableId);
        Item.releaseTable(tableId);
        return item;
    }

    /**
     * Centres the outlined title at y 7 and underlines it across 210 px, starting at x 15.
     */
    public static void drawTitle(Graphics g, String text) {
        GameUtil.drawOutlinedText(g, text, 240 - UiResources.fontMetrics.stringWidth(text) >> 1, 7, 0x5E46AB, 0xFFFFFF, 0);
        g.setColor(0xFFFFFF);
        g.fillRect(15, 7 + UiResources.fontMetrics.height() + 2, 210, 1);
    }

    /**
     * Repeats the frame left to right until width pixels are covered, cutting the last copy short.
     * Width 25 with a 10 px frame draws pieces of 10, 10 and 5.
     */
    private static void tileHorizontal(Graphics g, int x, int y, int width, Image frame) {
        int imgW = frame.getWidth();
        int cx = x;
        int step = Math.min(imgW, width);
        while (width > 0) {
            GameUtil.drawImageAt(g, frame, 0, 0, step, frame.getHeight(), cx, y);
            width -= step;
            cx += step;
            step = Math.min(imgW, width);
        }
    }

    /**
     * Loads the three tiles that the two-axis game draws.
     */
    private void loadDrinkImages() throws Exception {
        this.drinkImages = new Image[3];
        for (int idx = 0; idx < this.drinkImages.length; ++idx) {
            this.drinkImages[idx] = GameUtil.loadImageCached(this.drinkImages[idx], "/smallGame/drink_" + idx + ".png");
        }
    }

    /**
     * After the result, any key leaves. Otherwise fire stops the vertical motion and starts the
     * horizontal one, then stops that and triggers scoring. Fire in phase 1 does nothing.
     */
    private void onKeySneak(int keyCode) {
        if (showingResult) {
            returnToMenu();
            return;
        }
        switch (keyCode) {
            case -5:
                if (phase == 2) {
                    phase = 3;
                    return;
                } else if (phase == 3) {
                    phase = 4;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Loads the barrel icon, the pointer and the three tiles that the drinking paint uses; onTick
     * calls it for mode 2.
     */
    private void loadMiningImages() throws Exception {
        drinkImage = GameUtil.loadImageCached(drinkImage, "/smallGame/drink/barrel.png");
        pointImage = GameUtil.loadImageCached(pointImage, "/smallGame/drink/point.png");
        drinkImages = new Image[3];
        for (int idx = 0; idx < drinkImages.length; ++idx) {
            drinkImages[idx] = GameUtil.loadImageCached(drinkImages[idx], "/smallGame/drink_" + idx + ".png");
        }
    }

    /**
     * Draws a horizontal frame: the cap image, then the body tiled across width pixels with the
     * last piece cut, then the cap again with a transform at the right end.
     */
    private void drawBar(Graphics g, int x, int y, int width) {
        g.drawImage(barImages[0], x, y, 0);
        int cx;
        int cx2 = cx = x + barImages[0].getWidth();
        int step = Math.min(width, barImages[1].getWidth());
        int left = width;
        while (left > 0) {
            GameUtil.drawImageAt(g, barImages[1], 0, 0, step, barImages[1].getHeight(), cx2, y);
            cx2 += step;
            step = Math.min(left -= step, barImages[1].getWidth());
        }
        GameUtil.getInstance().drawRegionPart(g, barImages[0], 0, 0, barImages[0].getWidth(), barImages[0].getHeight(), 2, cx2, y);
    }

    /**
     * Vertical form of drawBar: the cap, body and end cap are drawn with transforms while y
     * advances by the tile width, so length pixels are covered starting at y plus the cap width.
     */
    private void drawTrack(Graphics g, int x, int y, int length) {
        Image cap = barImages[0];
        GameUtil.getInstance().drawRegionPart(g, cap, 0, 0, cap.getWidth(), cap.getHeight(), 5, x, y);
        int cy;
        int cy2 = cy = y + cap.getWidth();
        int step = Math.min(length, barImages[1].getWidth());
        int left = length;
        Image body = barImages[1];
        while (left > 0) {
            GameUtil.getInstance().drawRegionPart(g, body, 0, 0, body.getWidth(), body.getHeight(), 5, x, cy2);
            cy2 += step;
            step = Math.min(left -= step, barImages[1].getWidth());
        }
        GameUtil.getInstance().drawRegionPart(g, cap, 0, 0, cap.getWidth(), cap.getHeight(), 7, x, cy2);
    }

    /**
     * Fills a horizontal span with tiles. Style 0 uses tile 1 with end caps cut from tile 2 (10 px
     * on the left, 8 px on the right); style 1 uses plain tile 0 with no caps.
     */
    private void drawSegmentedBar(Graphics g, int x, int y, int width, int style) {
        if (style == 0) {
            GameUtil.drawImageAt(g, drinkImages[2], 0, 0, 10, drinkImages[2].getHeight(), x, y);
            // The body starts 8 px in, overlapping the 10 px cap by 2 px.
            x += 8;
        }
        Image piece = (style == 0) ? drinkImages[1] : drinkImages[0];
        int cx = x;
        int step = Math.min(width, piece.getWidth());
        int left = width;
        while (left > 0) {
            GameUtil.drawImageAt(g, piece, 0, 0, step, piece.getHeight(), cx, y);
            cx += step;
            step = Math.min(left -= step, piece.getWidth());
        }
        if (style == 0) {
            GameUtil.getInstance().drawRegionPart(g, drinkImages[2], 0, 0, 8, drinkImages[2].getHeight(), 2, cx, y);
        }
    }

    /**
     * Vertical version of drawSegmentedBar: every piece is drawn with a transform while moving
     * down the y axis.
     */
    private void drawTrackV(Graphics g, int x, int y, int length, int style) {
        if (style == 0) {
            GameUtil.getInstance().drawRegionPart(g, drinkImages[2], 0, 0, drinkImages[2].getWidth(), drinkImages[2].getHeight(), 5, x, y);
            y += 8;
        }
        Image piece = (style == 0) ? drinkImages[1] : drinkImages[0];
        int cy = y;
        int step = Math.min(length, piece.getWidth());
        int left = length;
        while (left > 0) {
            GameUtil.getInstance().drawRegionPart(g, piece, 0, 0, step, piece.getHeight(), 5, x, cy);
            cy += step;
            step = Math.min(left -= step, piece.getWidth());
        }
        if (style == 0) {
            GameUtil.getInstance().drawRegionPart(g, drinkImages[2], 0, 0, 8, drinkImages[2].getHeight(), 5, x, cy);
        }
    }

    /**
     * Draws the drinking game: the counters, a 150 px bar at y 256 with the outer zone, inner zone
     * and no-score zone tiled over its background, the time bar, and the pointer.
     */
    private void paintDrink(Graphics g) {
        drawScrollBg(g, (320 - backImage.getHeight()) / 2);
        int y = 10 + UiResources.fontMetrics.height() + 2;
        if (firstFrame) {
            boolean typed;
            if (!(typed = drawTyping(g, "饮酒", 0xFFFFFF, 15, y, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "饮酒", 0xFFFFFF, 15, y, 210);
        } else {
            drawLabelLine(g, "饮酒", 0xFFFFFF, 15, y, 210);
        }
        g.drawImage(drinkImage, 7, y + 5, 0);
        g.setColor(0xFFFFFF);
        g.drawString("饮酒:" + this.drinkCount, 7 + drinkImage.getWidth() + 3, y + 7, 0);
        int drunkX = 240 - UiResources.fontMetrics.stringWidth("醉感: 100/100") - 5;
        g.drawString("醉感:" + this.drunkLevel + "/100", drunkX, y + 7, 0);
        // Centres the 150 px body plus its two caps; the zones start 7 px further in.
        int barX = 240 - (150 + barImages[0].getWidth() * 2) >> 1;
        drawBar(g, barX, 256, 150);
        barX += 7;
        tileHorizontal(g, barX, 258, 150, this.drinkImages[0]);
        // Four extra background pixels extend past the 150 px body.
        tileHorizontal(g, barX + 150, 258, 4, this.drinkImages[0]);
        tileHorizontal(g, barX + this.zoneSize[0], 258, this.zoneSize[1], this.drinkImages[2]);
        tileHorizontal(g, barX + this.zonePos[0], 258, this.zonePos[1], this.drinkImages[1]);
        tileHorizontal(g, barX + this.spikePos, 258, 10, this.drinkImages[1]);
        int barY = 320 - barImage.getHeight() - 10;
        int barXB = 240 - barImage.getWidth() / 2 * 6 >> 1;
        drawBar(g, barXB, barY);
        // The pointer's bottom sits at y 266, 10 px below the bar top.
        g.drawImage(pointImage, barX + this.shakerPos, 256 + 10 - pointImage.getHeight(), 0);
        if (showingResult) {
            paintResult(g);
        }
    }

    /**
     * While drunkLevel is below 100 and time remains, the pointer bounces so that its centre spans
     * 0 to 150. When time runs out first, this branch pays the reward and shows the totals.
     */
    private void updateDrink() {
        if (showingResult) {
            return;
        }
        if (this.drunkLevel < 100 && this.timeLeft > 0) {
            if (this.movingRight) {
                this.shakerPos += this.speed;
                if (this.shakerPos >= 150 - pointImage.getWidth() / 2) {
                    this.movingRight = false;
                    this.shakerPos = 150 - pointImage.getWidth() / 2;
                }
            } else {
                this.shakerPos -= this.speed;
                if (this.shakerPos <= -pointImage.getWidth() / 2) {
                    this.movingRight = true;
                    this.shakerPos = -pointImage.getWidth() / 2;
                }
            }
        } else {
            String text = "饮酒: " + this.drinkCount;
            // Reward points are min(3, (drinkCount - 10) / 3) * 5, so 19 presses give 3 * 5 = 15.
            // They are split into bonusAtk and then bonusCrit within their caps.
            int min = Math.min(3, (this.drinkCount - 10) / 3) * 5;
            int min1 = Math.min(MainCanvas.instance.hero.capSlot5 - MainCanvas.instance.hero.bonusAtk, GameUtil.randomInt(1, min));
            int rest = min - min1;
            if (min1 > 0) {
                MainCanvas.instance.hero.bonusAtk += min1;
                text = text + "|内功+" + min1;
            }
            int min2;
            if ((min2 = Math.min(MainCanvas.instance.hero.capSlot3 - MainCanvas.instance.hero.bonusCrit, rest)) > 0) {
                MainCanvas.instance.hero.bonusCrit += min2;
                text = text + "|暗器+" + min2;
            }
            MainCanvas.instance.hero.update();
            this.resultLines = GameUtil.wrapText(text, '|', 220);
            // Setting drunkLevel to 100 and timeLeft to 0 makes the next key press in onKeyDrink
            // leave.
            this.drunkLevel = 100;
            this.timeLeft = 0;
            this.running = false;
            this.showingResult = true;
            resultCode = this.drinkCount;
        }
    }

    /**
     * Fire scores one press. After each press a panel shows the gain, and the next key hides it,
     * re-places the zones and resumes. Once the game is over, that key instead raises skillDrink
     * by 2, up to 100, and leaves.
     */
    private void onKeyDrink(int keyCode) {
        int score;
        if (showingResult) {
            showingResult = false;
            running = true;
            placeZones();
            if (timeLeft == 0 || drunkLevel == 100) {
                resultCode = drinkCount;
                MainCanvas.instance.hero.skillDrink = Math.min(MainCanvas.instance.hero.skillDrink + 2, 100);
                returnToMenu();
            }
            return;
        }
        if (keyCode != -5) return;
        long elapsed;
        // Adds the part of a step elapsed since the last frame, treating 80 ms as one step: 40 ms
        // at speed 15 adds 40 * 15 / 80 = 7 px.
        int offset = (int) ((elapsed = Math.abs(System.currentTimeMillis() - MainCanvas.frameTimeMs)) % 80);
        int step = offset * this.speed / 80;
        if (this.movingRight) {
            this.shakerPos += step;
        } else {
            this.shakerPos -= step;
        }
        // Scoring uses the pointer's centre. The inner zone adds 5, the outer 7, the no-score zone
        // 0 and anywhere else 10, so steadier timing allows more presses before 100.
        int center = this.shakerPos + (pointImage.getWidth() >> 1);
        if (center >= this.zonePos[0] && center <= this.zonePos[0] + this.zonePos[1]) {
            score = 5;
        } else if (center >= this.zoneSize[0] && center <= this.zoneSize[0] + this.zoneSize[1]) {
            score = 7;
        } else if (MainCanvas.instance.hero.skillDrink > 30 && center >= this.spikePos && center <= this.spikePos + 10) {
            score = 0;
        } else {
            score = 10;
        }
        showingResult = true;
        resultLines = GameUtil.wrapText("醉感: +" + score, '|', 220);
        // running is cleared so the timer stops while the panel is shown.
        running = false;
        drunkLevel += score;
        ++drinkCount;
        // On the press that ends the game, the reward is computed here as min(4, (drinkCount - 10)
        // / 3) points, 4 for 22 presses, split into bonusAtk and then bonusCrit. If role is set,
        // it also gains drinkCount / 2 energy.
        if (drunkLevel >= 100 || timeLeft <= 0) {
            int min = Math.min(4, (drinkCount - 10) / 3);
            String text = "饮酒: " + drinkCount;
            int min1 = Math.min(MainCanvas.instance.hero.capSlot5 - MainCanvas.instance.hero.bonusAtk, GameUtil.randomInt(1, min));
            int rest = min - min1;
            if (min1 > 0) {
                MainCanvas.instance.hero.bonusAtk += min1;
                text = text + "|内功+" + min1;
            }
            int min2;
            if ((min2 = Math.min(MainCanvas.instance.hero.capSlot3 - MainCanvas.instance.hero.bonusCrit, rest)) > 0) {
                MainCanvas.instance.hero.bonusCrit += min2;
                text = text + "|暗器+" + min2;
            }
            MainCanvas.instance.hero.update();
            resultLines = GameUtil.wrapText(text, '|', 220);
            if (role != null) {
                role.energy += drinkCount / 2;
            }
            drunkLevel = 100;
            timeLeft = 0;
        }
    }

    /**
     * Loads the scroll game's key symbol, burst frames, ball and block, plus mineImage for the
     * counter icon that paintDig draws.
     */
    private void loadFoundImages() throws Exception {
        this.keyImage = GameUtil.loadImageCached(this.keyImage, "/smallGame/found/key.png");
        if (this.effectImages == null) {
            this.effectImages = new Image[2];
        }
        for (int idx = 0; idx < this.effectImages.length; ++idx) {
            this.effectImages[idx] = GameUtil.loadImageCached(this.effectImages[idx], "/smallGame/found/effect_" + idx + ".png");
        }
        this.ballImage = GameUtil.loadImageCached(this.ballImage, "/smallGame/found/ball_0.png");
        this.blockImage = GameUtil.loadImageCached(this.blockImage, "/smallGame/found/block.png");
        loadMiningImage();
    }

    /**
     * Draws the scroll game: the counters, any feedback label, and each holeData entry at
     * ballOffset + i*holeSpacing. Entries wholly off the left edge are skipped, and drawing stops
     * at the first entry past the right edge.
     */
    private void paintDig(Graphics g) {
        drawScrollBg(g, (320 - backImage.getHeight()) / 2);
        int y = 10 + UiResources.fontMetrics.height() + 2;
        if (firstFrame) {
            boolean typed;
            if (!(typed = drawTyping(g, "锻造", 0xFFFFFF, 15, y, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "锻造", 0xFFFFFF, 15, y, 210);
        } else {
            drawLabelLine(g, "锻造", 0xFFFFFF, 15, y, 210);
        }
        g.drawImage(blockImage, blockX, blockY, 0);
        int failX = 225 - UiResources.fontMetrics.stringWidth("成功: 40");
        g.drawString("成功: " + successCount, 15, 10 + UiResources.fontMetrics.height() + 7, 0);
        g.drawString("失败: " + failCount, failX, 10 + UiResources.fontMetrics.height() + 7, 0);
        drawCellSprite(g, 0, 86, 17 + UiResources.fontMetrics.height());
        g.drawString(": " + digLeft, 86 + blockRects[0][2], 10 + UiResources.fontMetrics.height() + 7, 0);
        if (resultState == 1) {
            drawResultLabel(g, "成功");
        } else if (resultState == 2) {
            drawResultLabel(g, "失败");
        }
        int x = ballOffset;
        // Centres the key symbol on the ball, and both on the block's vertical middle.
        int baseX = ballImage.getWidth() - keyImage.getWidth() >> 1;
        int baseY = ballImage.getHeight() - keyImage.getHeight() >> 1;
        int effectY = blockImage.getHeight() - effectImages[0].getHeight() >> 1;
        int ballY = blockImage.getHeight() - ballImage.getHeight() >> 1;
        for (int idx = 0; idx < holeData.length; ++idx) {
            if (x + 35 >= 0) {
                if (x >= 240) return;
                if (holeData[idx][0] != 100) {
                    g.drawImage(ballImage, x, blockY + ballY, 0);
                    // Orientation 0 draws the key unturned, and 1 to 3 pass different transforms,
                    // giving one look per expected key.
                    switch (holeData[idx][1]) {
                        case 0:
                            g.drawImage(keyImage, x + baseX, blockY + ballY + baseY, 0);
                            break;
                        case 1:
                            GameUtil.getInstance().drawRegionPart(g, keyImage, 0, 0, keyImage.getWidth(), keyImage.getHeight(), 5, x + baseX, blockY + ballY + baseY);
                            break;
                        case 2:
                            GameUtil.getInstance().drawRegionPart(g, keyImage, 0, 0, keyImage.getWidth(), keyImage.getHeight(), 3, x + baseX, blockY + ballY + baseY);
                            break;
                        case 3:
                            GameUtil.getInstance().drawRegionPart(g, keyImage, 0, 0, keyImage.getWidth(), keyImage.getHeight(), 6, x + baseX, blockY + ballY + baseY);
                            break;
                    }
                } else if (resultState == 1 && hitIndex == idx) {
                    g.drawImage(effectImages[effectIndex], x, blockY + effectY, 0);
                    ++effectIndex;
                    if (effectIndex == effectImages.length) {
                        resultState = 0;
                    }
                }
            }
            x += holeSpacing;
        }
    }

    /**
     * Draws the label above the block, 3 px higher each frame, and clears resultState after three
     * frames.
     */
    private void drawResultLabel(Graphics g, String text) {
        g.setColor(0xFF0000);
        GameUtil.drawOutlinedText(g, text, blockX + 10, blockY - UiResources.fontMetrics.height() - hitFlash * 3, 0x5E46AB, 0xFFFFFF, 0);
        ++hitFlash;
        if (hitFlash >= 3) {
            resultState = 0;
        }
    }

    /**
     * Scrolls 10 px per frame. Once the current entry has passed 10 px left of the block, an
     * unanswered symbol counts as a failure and the next symbol becomes current. The game ends
     * when the last entry is 50 px left of the block.
     */
    private void updateDig() {
        if (showingResult) {
            return;
        }
        int x;
        ballOffset -= 10;
        if ((x = ballOffset + holeIndex * holeSpacing) < blockX - 10) {
            if (holeData[holeIndex][2] == 0 && holeData[holeIndex][0] < 100) {
                holeData[holeIndex][2] = 1;
                ++failCount;
            }
            advanceHole();
        }
        if (holeIndex == holeData.length - 1 && ballOffset + holeIndex * holeSpacing < blockX - 50) {
            showingResult = true;
            digLeft = 0;
            computeDigReward();
        }
    }

    /**
     * Picks a reward tier from successCount. Under 20 there is nothing and no skill gain; the
     * tiers 20 to 30, 31 to 36, 37 to 43, 44 to 48 and 49 up each choose a random item from their
     * own id list in table 2. Since digTotal is skillForge/5 + 30, reaching 49 needs skillForge of
     * at least 95.
     */
    private void computeDigReward() {
        int extra = 0;
        this.rewardName = null;
        this.hitBonus = 5;
        if (this.successCount < 20) {
            this.hitBonus = 0;
        } else if (this.successCount >= 20 && this.successCount < 31) {
            int[] ids = {1, 7};
            int pick = GameUtil.randomInt(0, ids.length);
            Item.loadTable(2);
            Item item = new Item(ids[pick], 2);
            resultCode = item.id;
            extra = item.price;
            Hero.useItem(item);
            this.rewardName = item.name;
            Item.releaseTable(2);
        } else if (this.successCount >= 31 && this.successCount < 37) {
            int[] ids = {3, 8, 16};
            int pick = GameUtil.randomInt(0, ids.length);
            Item.loadTable(2);
            Item item = new Item(ids[pick], 2);
            resultCode = item.id;
            extra = item.price;
            Hero.useItem(item);
            this.rewardName = item.name;
            Item.releaseTable(2);
        } else if (this.successCount >= 37 && this.successCount < 44) {
            int[] ids = {10, 17, 22};
            int pick = GameUtil.randomInt(0, ids.length);
            Item.loadTable(2);
            Item item = new Item(ids[pick], 2);
            resultCode = item.id;
            extra = item.price;
            Hero.useItem(item);
            this.rewardName = item.name;
            Item.releaseTable(2);
        } else if (this.successCount >= 44 && this.successCount < 49) {
            int[] ids = {13, 19, 5, 24};
            int pick = GameUtil.randomInt(0, ids.length);
            Item.loadTable(2);
            Item item = new Item(ids[pick], 2);
            resultCode = item.id;
            extra = item.price;
            Hero.useItem(item);
            this.rewardName = item.name;
            Item.releaseTable(2);
        } else if (this.successCount >= 49) {
            int[] ids = {14, 21};
            int pick = GameUtil.randomInt(0, ids.length);
            Item.loadTable(2);
            Item item = new Item(ids[pick], 2);
            resultCode = item.id;
            extra = item.price;
            Hero.useItem(item);
            this.rewardName = item.name;
            Item.releaseTable(2);
        }
        String text = "成功: " + this.successCount;
        String text2 = text + "|失败: " + this.failCount;
        if (this.rewardName != null) {
            // Reward points are 5 * price / 2, so a price of 3 gives 7. They are split into
            // bonusDodge and then bonusHit within their caps.
            int max = Math.max(0, 5 * extra / 2);
            int min = Math.min(MainCanvas.instance.hero.capSlot2 - MainCanvas.instance.hero.bonusDodge, GameUtil.randomInt(1, max));
            int rest = max - min;
            if (min > 0) {
                MainCanvas.instance.hero.bonusDodge += min;
                text2 = text2 + "|棍法+" + min;
            }
            int min1;
            if ((min1 = Math.min(MainCanvas.instance.hero.capSlot1 - MainCanvas.instance.hero.bonusHit, rest)) > 0) {
                MainCanvas.instance.hero.bonusHit += min1;
                text2 = text2 + "|剑法+" + min1;
            }
            MainCanvas.instance.hero.update();
            if (this.rewardName != null) {
                text2 = text2 + "|获得: " + this.rewardName;
            }
        }
        this.resultLines = GameUtil.wrapText(text2, '|', 220);
    }

    /**
     * The first later entry that is still at or right of blockX - 10, unresolved, and a real
     * symbol becomes current and is counted off digLeft. If there is none, the last entry becomes
     * current so updateDig can finish.
     */
    private void advanceHole() {
        for (int idx = holeIndex; idx < holeData.length; ++idx) {
            int x;
            if ((x = ballOffset + idx * holeSpacing) < blockX - 10 || holeData[idx][2] != 0 || holeData[idx][0] >= 100) continue;
            holeIndex = idx;
            if (digLeft > 0) --digLeft;
            return;
        }
        holeIndex = holeData.length - 1;
    }

    /**
     * After the result, any key adds hitBonus to skillForge, capped at 100, and leaves. A
     * direction key counts only once the current symbol has come within the ball's width of the
     * block. A matching key while the symbol lies between blockX - 10 and the block's right edge
     * is a hit, and anything else a miss; either way the symbol is resolved.
     */
    private void onKeyDig(int keyCode) {
        if (showingResult) {
            MainCanvas.instance.hero.skillForge = Math.min(100, MainCanvas.instance.hero.skillForge + hitBonus);
            returnToMenu();
            return;
        }
        int x = ballOffset + holeIndex * holeSpacing;
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
                if (holeIndex < holeData.length && holeData[holeIndex][2] != 1 && x <= blockX + ballImage.getWidth()) {
                    if (holeData[holeIndex][0] == keyCode && x >= blockX - 10 && x <= blockX + blockImage.getWidth()) {
                        ++successCount;
                        resultState = 1;
                        hitIndex = holeIndex;
                        holeData[holeIndex][0] = 100;
                        effectIndex = 0;
                    } else {
                        ++failCount;
                        holeData[holeIndex][2] = 1;
                        resultState = 2;
                    }
                    holeData[holeIndex][2] = 1;
                    hitFlash = 0;
                    return;
                }
                return;
        }
    }

    /**
     * Draws a 1 px line whose length is the last argument, at height y, and centres the outlined
     * text over it. This is the layout drawTyping ends on.
     */
    private static void drawLabelLine(Graphics g, String text, int flag, int x, int y, int bottomY) {
        g.setColor(flag);
        g.fillRect(x, y, bottomY, 1);
        GameUtil.drawOutlinedText(g, text, x + (bottomY - UiResources.fontMetrics.stringWidth(text)) / 2, y - UiResources.fontMetrics.height() - 2, 0x5E46AB, 0xFFFFFF, 0);
    }

    // Reveals the title underline a step per frame; true once fully drawn.
    private boolean drawTyping(Graphics g, String text, int color, int x, int y, int width) {
        // The line grows 10 px per call, and the text appears once the line reaches the text's
        // left edge. For text 28 px wide over 210 px from x 15, the text starts at x 106, appears
        // when animFrame is 10, and the method returns true when animFrame is 21. Text wider than
        // width returns false on every call, so the caller keeps animating.
        int textW;
        if ((textW = UiResources.fontMetrics.stringWidth(text)) > width) return false;
        int startX = x + (width - textW) / 2;
        int shown = animFrame * 10;
        if (x + shown >= startX) {
            GameUtil.drawOutlinedText(g, text, startX, y - UiResources.fontMetrics.height() - 2, 0x5E46AB, 0xFFFFFF, 0);
        }
        if (shown >= width) {
            return true;
        }
        g.setColor(color);
        g.fillRect(x, y, shown, 1);
        ++animFrame;
        return false;
    }

    /**
     * Draws the mining board centred horizontally, with its bottom 50 px above the screen bottom;
     * 4x5 cells of 35 px give an origin of (32, 130). Then draws the cursor, the steps left, and
     * the score beside its icon.
     */
    private void paintMine(Graphics g) {
        if (firstFrame) {
            int y = 10 + UiResources.fontMetrics.height() + 2;
            boolean typed;
            if (!(typed = drawTyping(g, "挖矿", 0xFFFFFF, 15, y, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "挖矿", 0xFFFFFF, 15, y, 210);
        } else {
            drawLabelLine(g, "挖矿", 0xFFFFFF, 15, 10 + UiResources.fontMetrics.height() + 2, 210);
        }
        int cellW = 35;
        int cellH = 35;
        int originX = 240 - cellW * gridCols >> 1;
        int originY = 320 - cellH * gridRows - 50;
        drawBoard(g, originX, originY, cellW, cellH);
        drawCursor(g, originX, originY);
        g.setColor(0xFFFFFF);
        int textY = 16 + UiResources.fontMetrics.height();
        g.drawString("剩余步数:" + stepsLeft, 15, textY, 0);
        int countX = 240 - UiResources.fontMetrics.stringWidth("矿数:999") - 10;
        drawCellSprite(g, 0, countX - blockRects[0][2], textY + 3);
        g.drawString("矿数:" + collected, countX, textY, 0);
    }

    /**
     * Every cell gets a light border around a black interior. Visited cells then show their
     * sprite, drawn from drugSheetImage in mode 6 and from mineImage otherwise, or a white
     * interior for the empty kind. Unvisited cells stay black.
     */
    private void drawBoard(Graphics g, int originX, int originY, int cellW, int cellH) {
        for (int row = 0; row < gridRows; ++row) {
            for (int col = 0; col < gridCols; ++col) {
                int cellX = originX + cellW * col;
                int cellY = originY + cellH * row;
                g.setColor(0xCFD1EE);
                g.fillRect(cellX, cellY, cellW, cellH);
                g.setClip(cellX + 1, cellY + 1, cellW - 2, cellH - 2);
                g.setColor(0);
                g.fillRect(cellX, cellY, cellW, cellH);
                g.setClip(0, 0, 240, 320);
                if (revealed[row][col]) {
                    if (grid[row][col] >= 0 && grid[row][col] < blockCell) {
                        int kind = grid[row][col];
                        if (mode == 6) {
                            int cellW2 = cellWidth(kind);
                            int cellH2 = cellHeight(kind);
                            drawCell(g, kind, cellX + (cellW - cellW2) / 2, cellY + (cellH - cellH2) / 2);
                        } else {
                            int offsetX = (cellW - blockRects[kind][2]) / 2;
                            int offsetY = (cellH - blockRects[kind][3]) / 2;
                            g.setClip(cellX + 1, cellY + 1, cellW - 2, cellH - 2);
                            drawCellSprite(g, kind, cellX + offsetX, cellY + offsetY);
                            g.setClip(0, 0, 240, 320);
                        }
                    } else if (grid[row][col] == blockCell) {
                        int boxX = originX + cellW * col;
                        int boxY = originY + cellH * row;
                        g.setColor(0xCFD1EE);
                        g.fillRect(boxX, boxY, cellW, cellH);
                        g.setClip(boxX + 1, boxY + 1, cellW - 2, cellH - 2);
                        g.setColor(0xFFFFFF);
                        g.fillRect(boxX, boxY, cellW, cellH);
                        g.setClip(0, 0, 240, 320);
                    }
                }
            }
        }
        g.setColor(0xCFD1EE);
        g.drawRect(originX - 1, originY - 1, cellW * gridCols + 1, cellH * gridRows + 1);
    }

    /**
     * Ends the walk when no neighbour can be entered or no steps remain, after waiting five more
     * frames. skillMine then grows by (collected - skillMine)/10 + 1, so 60 collected at skill 20
     * gives +5. The reward points are min(4, collected/30) * 5, and item 11 of table 0 is added
     * collected times.
     */
    private void updateMine() {
        if (showingResult) {
            return;
        }
        if (MainCanvas.frameCounter % 3 == 0) {
            blinkPhase = (blinkPhase == 0) ? 1 : 0;
        }
        int stuck = 0;
        if (canMove(cursorRow, cursorCol, -1) || canMove(cursorRow, cursorCol, -2) || canMove(cursorRow, cursorCol, -3) || canMove(cursorRow, cursorCol, -4)) {
            stuck = 0;
        } else {
            stuck = 1;
        }
        if (stepsLeft == 0) {
            stuck = 1;
        }
        if (stuck != 0) {
            if (idleTicks >= 5) {
                int oldSkill = MainCanvas.instance.hero.skillMine;
                MainCanvas.instance.hero.skillMine += (collected - oldSkill) / 10 + 1;
                if (MainCanvas.instance.hero.skillMine > 100) {
                    MainCanvas.instance.hero.skillMine = 100;
                }
                resultCode = collected;
                int bonus = Math.min(4, collected / 30) * 5;
                String text = "获得矿数:" + collected;
                int min = Math.min(MainCanvas.instance.hero.capSlot1 - MainCanvas.instance.hero.bonusHit, GameUtil.randomInt(1, bonus));
                int rest = bonus - min;
                if (min > 0) {
                    MainCanvas.instance.hero.bonusHit += min;
                    text = text + "|剑法+" + min;
                }
                int min1;
                if ((min1 = Math.min(MainCanvas.instance.hero.capSlot2 - MainCanvas.instance.hero.bonusDodge, rest)) > 0) {
                    MainCanvas.instance.hero.bonusDodge += min1;
                    text = text + "|棍法+" + min1;
                }
                MainCanvas.instance.hero.update();
                resultLines = GameUtil.wrapText(text, '|', 220);
                Item.loadTable(0);
                Item item = new Item(11, 0);
                MainCanvas.instance.hero.addItem(item, collected);
                Item.releaseTable(0);
                showingResult = true;
            } else {
                ++idleTicks;
            }
        }
    }

    /**
     * Each arrow key enters the neighbouring cell if canMove allows it, spends a step, reveals the
     * cell and adds its cellScores value, then refreshes the target list.
     */
    private void onKeyMine(int keyCode) {
        switch (keyCode) {
            case -1:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    --cursorRow;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int value = grid[cursorRow][cursorCol];
                    collected += cellScores[value];
                    targetIndex = pickNextTarget();
                    updateTarget(targetIndex);
                }
                break;
            case -2:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    ++cursorRow;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int value = grid[cursorRow][cursorCol];
                    collected += cellScores[value];
                    targetIndex = this.pickNextTarget();
                    this.updateTarget(targetIndex);
                }
                break;
            case -3:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    --cursorCol;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int value = this.grid[this.cursorRow][this.cursorCol];
                    this.collected += this.cellScores[value];
                    this.targetIndex = this.pickNextTarget();
                    this.updateTarget(this.targetIndex);
                }
                break;
            case -4:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    ++cursorCol;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int value = grid[cursorRow][cursorCol];
                    collected += cellScores[value];
                    targetIndex = pickNextTarget();
                    updateTarget(targetIndex);
                }
                break;
        }
    }

    // Time bar; counts the remaining time down while running.
    private void drawBar(Graphics g, int x, int y) {
        // The full bar is six half-width frames. With a 40 px image each frame is 20 px and the
        // bar 120 px, so timeLeft 150 of 300 fills 60 px: three filled pieces drawn over six empty
        // ones.
        int segW = barImage.getWidth() / 2 * 6;
        int fill;
        int piece = Math.min(fill = timeLeft * segW / maxTime, barImage.getWidth() / 2);
        int cx = x;
        int cy = y;
        for (int idx = 0; idx < 6; ++idx) {
            GameUtil.drawImageFrame(g, barImage, 2, 1, 1, cx + idx * barImage.getWidth() / 2, cy);
        }
        while (fill > 0) {
            GameUtil.drawImageFrame(g, barImage, 2, 1, 0, cx, cy);
            cx += piece;
            fill -= piece;
            piece = Math.min(barImage.getWidth() / 2, fill);
        }
        // Counting down here ties the timer to paint calls. A scene that returns before drawing
        // its bar, such as during the title animation, pauses the clock.
        if (running && timeLeft > 0) {
            --timeLeft;
        }
    }

    /**
     * Draws the hunt: shots left, the time bar, grid lines for 3x3 cells of 64x37 from (24, 104),
     * and each occupied slot's animal centred in its cell. Slot n sits at column n%3 and row n/3,
     * so key 1 is top left.
     */
    private void paintHunt(Graphics g) {
        int y = 10 + UiResources.fontMetrics.height() + 2;
        if (firstFrame) {
            boolean typed;
            if (!(typed = drawTyping(g, "打猎", 0xFFFFFF, 15, y, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "打猎", 0xFFFFFF, 15, y, 210);
        } else {
            drawLabelLine(g, "打猎", 0xFFFFFF, 15, y, 210);
        }
        int panelY = barTop + 30;
        int barY = 320 - barImage.getHeight() - 30;
        int barX = 240 - barImage.getWidth() / 2 * 6 >> 1;
        drawBar(g, barX, barY);
        String text = "箭支: " + arrows;
        g.setColor(0xFFFFFF);
        g.drawString(text, 15, y + 2, 0);
        int idx = 0;
        while (idx < 4) {
            g.fillRect(24 + 64 * idx, panelY, 2, 113);
            g.fillRect(24, panelY + idx * 37, 192, 2);
            ++idx;
        }
        int slot = 0;
        while (slot < slotAnimals.length) {
            int kind;
            int sw;
            int sh;
            if (slotAnimals[slot] > 0) {
                kind = slotAnimals[slot] - 1;
                sw = cellRects[kind][2];
                sh = cellRects[kind][3];
                drawAnimal(g, kind, 24 + (slot % 3 * 64 + (64 - sw) / 2), panelY + (slot / 3 * 37 + (37 - sh) / 2));
                // A hit slot draws hit frame 5 or 6 over the animal, one frame per paint, and the
                // slot empties after the second frame.
                if (slotStates[slot] < 2) {
                    kind = slotStates[slot] + 5;
                    sw = cellRects[kind][2];
                    sh = cellRects[kind][3];
                    drawAnimal(g, kind, 24 + (slot % 3 * 64 + (64 - sw) / 2), panelY + (slot / 3 * 37 + (37 - sh) / 2));
                    ++slotStates[slot];
                    if (slotStates[slot] >= 2) {
                        slotAnimals[slot] = 0;
                    }
                }
            }
            ++slot;
        }
    }

    /**
     * True when no slot is still playing a hit animation, so the result waits for the last hit to
     * finish.
     */
    private boolean allSlotsDone() {
        for (int idx = 0; idx < slotStates.length; ++idx) {
            if (slotStates[idx] >= 2 || slotAnimals[idx] <= 0) continue;
            return false;
        }
        return true;
    }

    /**
     * Ends the round once shots or time run out and the hit animations are done. The catches are
     * added to the hero, each kind is listed, and min(4, score/2) * 5 points are split into
     * bonusDef and then bonusDodge. While playing, animals vanish after 10 ticks, and a new one
     * appears every spawnInterval ticks when a slot is free.
     */
    private void updateHunt() {
        if (showingResult) {
            return;
        }
        if ((arrows <= 0 || timeLeft <= 0) && allSlotsDone()) {
            showingResult = true;
            int hunt = computeHuntScore();
            String text = "";
            for (int idx = 0; idx < animalNames.length; ++idx) {
                if (caughtCounts[idx] <= 0) continue;
                text += "" + animalNames[idx] + "  X" + caughtCounts[idx] + "|";
            }
            int bonus = Math.min(4, hunt / 2) * 5;
            int min = Math.min(MainCanvas.instance.hero.capSlot6 - MainCanvas.instance.hero.bonusDef, GameUtil.randomInt(1, bonus));
            int rest = bonus - min;
            if (min > 0) {
                MainCanvas.instance.hero.bonusDef += min;
                text = text + "轻功+" + min;
            }
            int min1;
            if ((min1 = Math.min(MainCanvas.instance.hero.capSlot2 - MainCanvas.instance.hero.bonusDodge, rest)) > 0) {
                MainCanvas.instance.hero.bonusDodge += min1;
                text = text + "|棍法+" + min1;
            }
            MainCanvas.instance.hero.update();
            if (text.equals("")) {
                text = "没有打到猎物";
            }
            resultLines = GameUtil.wrapText(text, '|', 220);
            running = false;
        }
        if (timeLeft > 0 && arrows > 0) {
            for (int idx = 0; idx < slotTimers.length; ++idx) {
                ++slotTimers[idx];
                if (slotTimers[idx] >= 10) {
                    slotAnimals[idx] = 0;
                }
            }
            ++spawnTimer;
            if (spawnTimer >= spawnInterval && hasEmptySlot()) {
                spawnAnimal();
                // A second animal appears at the same time with a small fixed chance, because
                // skillHunt/400 stays 0 for skill below 400.
                if (GameUtil.randomInt(0, 100) <= 10 + MainCanvas.instance.hero.skillHunt / 400 && hasEmptySlot()) {
                    spawnAnimal();
                }
            }
        }
    }

    private boolean hasEmptySlot() {
        for (int idx = 0; idx < slotAnimals.length; ++idx) {
            if (slotAnimals[idx] != 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Adds each caught kind's item to the hero in its caught count and sums each kind's price
     * once, however many were caught. resultCode rises by one per kind caught, starting from the
     * 0 that onEnter set.
     */
    private int computeHuntScore() {
        int score = 0;
        for (int idx = 0; idx < caughtCounts.length; ++idx) {
            if (caughtCounts[idx] <= 0) continue;
            Item item = new Item(animalItems[idx]);
            MainCanvas.instance.hero.addItem(item, caughtCounts[idx]);
            score += item.price;
            ++resultCode;
        }
        return score;
    }

    /**
     * Places a weighted random kind in a random empty slot. The retry loop only ends when it finds
     * an empty slot, so callers check hasEmptySlot first.
     */
    private void spawnAnimal() {
        int slot;
        do {
            slot = GameUtil.randomInt(0, 9);
        } while (slotAnimals[slot] > 0);
        int pick = GameUtil.randomInt(0, 100);
        pickedAnimal = spawnPool[pick];
        slotAnimals[slot] = pickedAnimal + 1;
        slotStates[slot] = 2;
        slotTimers[slot] = 0;
        spawnTimer = 0;
    }

    /**
     * Counts a catch for the slot's kind and starts its hit animation. An empty slot counts
     * nothing, though onKeyHunt still spends a shot.
     */
    private void hitSlot(int slot) {
        if (slotAnimals[slot] > 0) {
            ++caughtCounts[slotAnimals[slot] - 1];
            slotStates[slot] = 0;
        }
    }

    /**
     * After the result, any key raises skillHunt by 5, up to 100, and leaves. Keys '1' to '9'
     * (codes 49 to 57) target slots 0 to 8.
     */
    private void onKeyHunt(int keyCode) {
        if (showingResult) {
            MainCanvas.instance.hero.skillHunt = Math.min(100, MainCanvas.instance.hero.skillHunt + 5);
            returnToMenu();
            return;
        }
        if (keyCode >= 49 && keyCode <= 57) {
            int slot;
            if ((slot = keyCode - 49) > -1) {
                this.hitSlot(slot);
            }
            if (arrows > 0) --arrows;
        }
    }

    private void drawAnimal(Graphics g, int kind, int x, int y) {
        int sx = cellRects[kind][0];
        int sy = cellRects[kind][1];
        int sw = cellRects[kind][2];
        int sh = cellRects[kind][3];
        GameUtil.drawImageAt(g, animalImage, sx, sy, sw, sh, x, y);
    }

    /**
     * Builds the Items for animal kinds 0 to 4 from table 0, then releases the table.
     */
    private void loadAnimalImages() throws Exception {
        animalImage = GameUtil.loadImageCached(animalImage, "/animal.png");
        animalItems = new Item[5];
        int[] ids = {5, 3, 1, 4, 2};
        for (int idx = 0; idx < animalItems.length; ++idx) {
            animalItems[idx] = new Item(ids[idx], 0);
        }
        Item.releaseTable(0);
    }

    private void loadMiningImage() throws Exception {
        mineImage = GameUtil.loadImageCached(mineImage, "/mining.png");
    }

    private void drawCellSprite(Graphics g, int kind, int x, int y) {
        int sx = blockRects[kind][0];
        int sy = blockRects[kind][1];
        int sw = blockRects[kind][2];
        int sh = blockRects[kind][3];
        GameUtil.drawImageAt(g, mineImage, sx, sy, sw, sh, x, y);
    }

    /**
     * Loads the bar tiles and background that every mode shares, then the current mode's images
     * and data. It then sets the effect player's state to 0 and replays the last music track. An
     * exception is printed and skipped, and state becomes 1 either way.
     */
    public final void onTick() {
        try {
            if (this.barImages == null) {
                this.barImages = new Image[2];
            }
            for (int idx = 0; idx < this.barImages.length; ++idx) {
                this.barImages[idx] = GameUtil.loadImageCached(this.barImages[idx], "/smallGame/tiao_" + idx + ".png");
            }
            this.backImage = GameUtil.loadImageCached(this.backImage, "/back.png");
            switch (mode) {
                case 0:
                    loadAnimalImages();
                    break;
                case 1:
                    loadMiningImage();
                    break;
                case 2:
                    loadMiningImages();
                    break;
                case 3:
                    loadDrinkImages();
                    break;
                case 4:
                    loadDrugMenu();
                    break;
                case 5:
                    loadFoundImages();
                    break;
                case 6:
                    loadDrugImage();
                    break;
            }
            MainCanvas.instance.effectPlayer.setState(0);
            MainCanvas.soundPlayer.replay();
        } catch (Exception ex) {
            Exception err = ex;
            ex.printStackTrace();
        }
        state = 1;
    }

    /**
     * Runs the current mode's frame update, skipped while a message is active.
     */
    public final void onExit() {
        if (MainCanvas.instance.messageActive) return;
        switch (mode) {
            case 0:
                updateHunt();
                return;
            case 1:
                updateMine();
                return;
            case 2:
                updateDrink();
                return;
            case 3:
                updateSneak();
                return;
            case 4:
                updateMix();
                return;
            case 5:
                updateDig();
                return;
            case 6:
                updateGather();
                break;
        }
    }

    /**
     * Advances time by nextMode, then returns to the screen that opened this one.
     */
    private static void returnToMenu() {
        MainCanvas.instance.advanceTime(nextMode);
        MainCanvas.instance.returnToPrevious();
    }

    /**
     * Routes keys to the mode. In both grid modes, fire on the result panel raises skillMine by
     * |collected - skillMine| / 10 + 1, up to 100 (collected 5 at skill 40 gives +4), and leaves.
     * The panel only appears once no move is possible, so other keys do nothing there.
     */
    public final void onInput(int keyCode) {
        switch (mode) {
            case 0:
                onKeyHunt(keyCode);
                return;
            case 1:
                if (showingResult && keyCode == -5) {
                    int diff = Math.abs(collected - MainCanvas.instance.hero.skillMine) / 10 + 1;
                    MainCanvas.instance.hero.skillMine = Math.min(MainCanvas.instance.hero.skillMine + diff, 100);
                    returnToMenu();
                    return;
                }
                onKeyMine(keyCode);
                return;
            case 2:
                onKeyDrink(keyCode);
                return;
            case 3:
                onKeySneak(keyCode);
                return;
            case 4:
                onKeyMixing(keyCode);
                return;
            case 5:
                onKeyDig(keyCode);
                return;
            case 6:
                if (showingResult && keyCode == -5) {
                    int diff = Math.abs(collected - MainCanvas.instance.hero.skillMine) / 10 + 1;
                    MainCanvas.instance.hero.skillMine = Math.min(MainCanvas.instance.hero.skillMine + diff, 100);
                    returnToMenu();
                    return;
                }
                onKeyGather(keyCode);
                break;
        }
    }

    /**
     * Releases images and drops per-mode arrays and lists. The static role, pointImage and
     * cachedImage are cleared too, so the next two-axis game needs role set again.
     */
    public final void onLeave() {
        GameUtil.releaseImage(this.backImage);
        this.backImage = null;
        if (this.itemList != null) {
            for (int idx = 0; idx < this.itemList.size(); ++idx) {
                Item item;
                (item = (Item) this.itemList.elementAt(idx)).clearStrings();
            }
            this.itemList.removeAllElements();
        }
        this.animalImage = null;
        GameUtil.releaseImage(this.blockImage);
        this.blockImage = null;
        if (this.effectImages != null) {
            int idx;
            for (idx = 0; idx < this.effectImages.length; ++idx) {
                GameUtil.releaseImage(this.effectImages[idx]);
                this.effectImages[idx] = null;
            }
            this.effectImages = null;
        }
        this.caughtCounts = null;
        this.holeData = null;
        if (this.keyImage != null) {
            this.keyImage = null;
        }
        if (this.animalItems != null) {
            for (int idx = 0; idx < this.animalItems.length; ++idx) {
                this.animalItems[idx].clearStrings();
                this.animalItems[idx] = null;
            }
            this.animalItems = null;
        }
        this.zonePos = null;
        this.zoneSize = null;
        this.spawnPool = null;
        this.drugSheetImage = null;
        if (this.barImages != null) {
            for (int idx = 0; idx < this.barImages.length; ++idx) {
                GameUtil.releaseImage(this.barImages[idx]);
                this.barImages[idx] = null;
            }
            this.barImages = null;
        }
        this.playerState = null;
        this.shuffledOrder = null;
        GameUtil.releaseImage(cachedImage);
        cachedImage = null;
        role = null;
        GameUtil.releaseImage(this.drinkImage);
        this.drinkImage = null;
        GameUtil.releaseImage(pointImage);
        pointImage = null;
        if (this.menuItems != null) {
            this.menuItems.removeAllElements();
            this.menuItems = null;
        }
        if (mode != 3) {
            if (mode == 1) {
                freeMining();
            } else if (mode == 6) {
                freeGather();
            }
        }
        GameUtil.releaseImage(this.sumImage);
        this.sumImage = null;
        this.mineImage = null;
    }

    /**
     * Sets up the gather grid like initMining, but with kind 10 as the empty cell and cell counts
     * from recipeTable. The hero's location moves the layout's column 0 count into one column and
     * makes that kind the tracked target. Any other location drops the count and sets targetType
     * to -1, so no targets are tracked.
     */
    private void initGather() {
        this.firstFrame = true;
        this.animFrame = 0;
        this.finished = false;
        this.stepsLeft = 6 + MainCanvas.instance.hero.skillMine / 10;
        this.collected = 0;
        this.idleTicks = 0;
        nextMode = 2;
        blockCell = 10;
        this.itemCounts = new int[10];
        int layout = MainCanvas.instance.hero.skillMine / 36;
        this.gridRows = this.gridSizes[layout][0];
        this.gridCols = this.gridSizes[layout][1];
        String herbRegion;
        if ((herbRegion = MainCanvas.instance.hero.sectName).equals("蜀山")) {
            // This location keeps kind 0 as the target.
            this.recipeTable[layout][0] = this.recipeTable[layout][0];
            targetType = 0;
        } else if (herbRegion.equals("少林")) {
            this.recipeTable[layout][8] = this.recipeTable[layout][0];
            this.recipeTable[layout][0] = 0;
            targetType = 8;
        } else if (herbRegion.equals("武当")) {
            this.recipeTable[layout][7] = this.recipeTable[layout][0];
            this.recipeTable[layout][0] = 0;
            targetType = 7;
        } else if (herbRegion.equals("扬州")) {
            this.recipeTable[layout][1] = this.recipeTable[layout][0];
            this.recipeTable[layout][0] = 0;
            targetType = 1;
        } else if (herbRegion.equals("华山")) {
            this.recipeTable[layout][6] = this.recipeTable[layout][0];
            this.recipeTable[layout][0] = 0;
            targetType = 6;
        } else {
            // With targetType -1 no cell matches in the scan below, so cellCoords is not indexed.
            this.recipeTable[layout][0] = 0;
            targetType = -1;
        }
        int total = 0;
        for (int idx = 0; idx < this.recipeTable[layout].length; ++idx) {
            total += this.recipeTable[layout][idx];
        }
        int[] cells = new int[total + 1];
        cells[total] = 35;
        int pos = 0;
        for (int kind = 0; kind < this.recipeTable[layout].length; ++kind) {
            for (int n = 0; n < this.recipeTable[layout][kind]; ++n) {
                cells[pos + n] = kind;
            }
            pos += this.recipeTable[layout][kind];
        }
        this.grid = new int[this.gridRows][this.gridCols];
        this.revealed = new boolean[this.gridRows][this.gridCols];
        fillGrid(this.grid, cells, blockCell);
        if (this.targetType != -1) {
            // Layout 0 at a location that moves the count to column 8 places 2 target cells, 7
            // wildcards and the start cell in a 4x4 grid.
            int targets = this.recipeTable[layout][this.targetType];
            this.cellCoords = new int[targets][2];
            this.pathCells = new int[targets][2];
            this.targetIndex = GameUtil.randomInt(0, targets);
        }
        int found = 0;
        for (int row = 0; row < this.gridRows; ++row) {
            for (int col = 0; col < this.gridCols; ++col) {
                this.revealed[row][col] = false;
                if (this.grid[row][col] == 35) {
                    this.grid[row][col] = blockCell;
                    this.cursorRow = row;
                    this.cursorCol = col;
                    this.revealed[row][col] = true;
                    continue;
                }
                if (this.grid[row][col] != this.targetType) continue;
                this.cellCoords[found][0] = row;
                this.cellCoords[found][1] = col;
                ++found;
            }
        }
        if (this.targetType != -1) {
            this.pathCells[0][0] = this.cellCoords[this.targetIndex][0];
            this.pathCells[0][1] = this.cellCoords[this.targetIndex][1];
            this.pathLength = 1;
        }
    }

    /**
     * Loads the ingredient sheet that drawBoard uses in gather mode.
     */
    private void loadDrugImage() throws Exception {
        drugSheetImage = GameUtil.loadImageCached(drugImage, "/drugelement.png");
    }

    /**
     * Uses the same end test as updateMine. The result adds each kind's count as an Item of table
     * 4 and sets collected to the total. It raises skillMine by 1, up to 100, and splits min(4,
     * collected/2) * 5 points into bonusDef and then bonusSpeed, so 6 pieces give 15.
     */
    private void updateGather() {
        if (showingResult) {
            return;
        }
        if (MainCanvas.frameCounter % 3 == 0) {
            blinkPhase = (blinkPhase == 0) ? 1 : 0;
        }
        int stuck = 0;
        if (canMove(cursorRow, cursorCol, -1) || canMove(cursorRow, cursorCol, -2) || canMove(cursorRow, cursorCol, -3) || canMove(cursorRow, cursorCol, -4)) {
            stuck = 0;
        } else {
            stuck = 1;
        }
        if (stepsLeft == 0) {
            stuck = 1;
        }
        if (stuck != 0) {
            if (idleTicks >= 5) {
                int total = 0;
                String text = "";
                for (int idx = 0; idx < itemCounts.length; ++idx) {
                    if (itemCounts[idx] <= 0) continue;
                    text += "" + drugNames[idx] + "  X" + itemCounts[idx] + "|";
                    total += itemCounts[idx];
                    Item item = new Item(idx + 1, 4);
                    MainCanvas.instance.hero.addItem(item, itemCounts[idx]);
                }
                collected = total;
                MainCanvas.instance.hero.skillMine++;
                if (MainCanvas.instance.hero.skillMine > 100) {
                    MainCanvas.instance.hero.skillMine = 100;
                }
                resultCode = collected;
                int bonus = Math.min(4, collected / 2) * 5;
                int min = Math.min(MainCanvas.instance.hero.capSlot6 - MainCanvas.instance.hero.bonusDef, GameUtil.randomInt(1, bonus));
                int rest = bonus - min;
                if (min > 0) {
                    MainCanvas.instance.hero.bonusDef += min;
                    text = text + "|轻功+" + min;
                }
                int min1;
                if ((min1 = Math.min(MainCanvas.instance.hero.capSlot0 - MainCanvas.instance.hero.bonusSpeed, rest)) > 0) {
                    MainCanvas.instance.hero.bonusSpeed += min1;
                    text = text + "|掌法+" + min1;
                }
                MainCanvas.instance.hero.update();
                resultLines = GameUtil.wrapText(text, '|', 220);
                showingResult = true;
            } else {
                ++idleTicks;
            }
        }
    }

    /**
     * Same board layout as paintMine, without the score counter.
     */
    private void paintGather(Graphics g) {
        if (firstFrame) {
            int y = 10 + UiResources.fontMetrics.height() + 2;
            boolean typed;
            if (!(typed = drawTyping(g, "采药", 0xFFFFFF, 15, y, 210))) return;
            firstFrame = false;
            drawLabelLine(g, "采药", 0xFFFFFF, 15, y, 210);
        } else {
            drawLabelLine(g, "采药", 0xFFFFFF, 15, 10 + UiResources.fontMetrics.height() + 2, 210);
        }
        int originX = 240 - 35 * gridCols >> 1;
        int originY = 320 - 35 * gridRows - 50;
        drawBoard(g, originX, originY, 35, 35);
        drawCursor(g, originX, originY);
        g.setColor(0xFFFFFF);
        int textY = 16 + UiResources.fontMetrics.height();
        g.drawString("剩余步数:" + stepsLeft, 15, textY, 0);
    }

    /**
     * Draws a 2 px red frame on the cursor cell, which grows 2 px outwards every third frame to
     * pulse. It is hidden while the result panel is up.
     */
    private void drawCursor(Graphics g, int originX, int originY) {
        int cx = cursorCol * 35 + originX;
        int cy = cursorRow * 35 + originY;
        if (showingResult) {
            return;
        }
        g.setColor(0xFF0000);
        int inset = MainCanvas.frameCounter % 3 == 0 ? 2 : 0;
        g.drawRect(cx - inset, cy - inset, 35 + inset * 2, 35 + inset * 2);
        g.drawRect(cx - inset + 1, cy - inset + 1, 35 + inset * 2 - 2, 35 + inset * 2 - 2);
    }

    /**
     * Each arrow key enters an open neighbour like onKeyMine, but counts an ingredient instead of
     * scoring. A wildcard becomes a random kind from wildcardChoices, and that kind is written
     * back to the grid so drawBoard shows it. Target tracking runs only when the location set a
     * target kind.
     */
    private void onKeyGather(int keyCode) {
        if (finished) return;
        switch (keyCode) {
            case -1:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    --cursorRow;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int kind;
                    if ((kind = grid[cursorRow][cursorCol]) != blockCell) {
                        if (kind == wildcardCell) {
                            int pick = GameUtil.randomInt(0, wildcardChoices.length);
                            kind = wildcardChoices[pick];
                            grid[cursorRow][cursorCol] = kind;
                        }
                        ++itemCounts[kind];
                    }
                    if (targetType != -1) {
                        targetIndex = pickNextTarget();
                        updateTarget(targetIndex);
                    }
                }
                break;
            case -2:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    ++cursorRow;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int kind;
                    if ((kind = grid[cursorRow][cursorCol]) != blockCell) {
                        if (kind == wildcardCell) {
                            int pick = GameUtil.randomInt(0, wildcardChoices.length);
                            kind = wildcardChoices[pick];
                            grid[cursorRow][cursorCol] = kind;
                        }
                        ++itemCounts[kind];
                    }
                    if (targetType != -1) {
                        targetIndex = pickNextTarget();
                        updateTarget(targetIndex);
                    }
                }
                break;
            case -3:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    --cursorCol;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int kind;
                    if ((kind = grid[cursorRow][cursorCol]) != blockCell) {
                        if (kind == wildcardCell) {
                            int pick = GameUtil.randomInt(0, wildcardChoices.length);
                            kind = wildcardChoices[pick];
                            grid[cursorRow][cursorCol] = kind;
                        }
                        ++itemCounts[kind];
                    }
                    if (targetType != -1) {
                        targetIndex = pickNextTarget();
                        updateTarget(targetIndex);
                    }
                }
                break;
            case -4:
                if (canMove(cursorRow, cursorCol, keyCode)) {
                    ++cursorCol;
                    --stepsLeft;
                    revealed[cursorRow][cursorCol] = true;
                    int kind;
                    if ((kind = grid[cursorRow][cursorCol]) != blockCell) {
                        if (kind == wildcardCell) {
                            int pick = GameUtil.randomInt(0, wildcardChoices.length);
                            kind = wildcardChoices[pick];
                            grid[cursorRow][cursorCol] = kind;
                        }
                        ++itemCounts[kind];
                    }
                    if (targetType != -1) {
                        targetIndex = pickNextTarget();
                        updateTarget(targetIndex);
                    }
                }
                break;
        }
    }

    /**
     * Drops the gather grid, sprite sheets and counts.
     */
    private void freeGather() {
        mineImage = null;
        drugSheetImage = null;
        grid = null;
        cellCoords = null;
        itemCounts = null;
    }

    /**
     * Drops the mining grid, sprite sheet and target list.
     */
    private void freeMining() {
        mineImage = null;
        grid = null;
        cellCoords = null;
    }

    /**
     * Scores the two-axis stop. Timeout gives 0; otherwise each axis is on target when the dot
     * fits inside its span, with the margins below. Neither axis gives 0, one gives 1, and both
     * give 2 and set resultScore.
     */
    private int computeHitResult() {
        int hitX = 0;
        int hitY = 0;
        if (timeLeft <= 0) {
            return 0;
        }
        // Vertical test: the 11 px dot must lie between targetY + 8 and targetY + innerWidth + 16.
        if (fillY >= targetY + 8 && fillY + 11 <= targetY + innerWidth + 16) {
            hitX = 1;
        }
        // Horizontal test: sliderX to sliderX + 19 must lie between targetX + 8 and targetX +
        // barWidth + 16.
        if (sliderX >= targetX + 8 && sliderX + 19 <= targetX + barWidth + 16) {
            hitY = 1;
        }
        if (hitX == 0 && hitY == 0) {
            return 0;
        }
        if (hitX != 0 && hitY != 0) {
            long d1;
            long d2;
            resultScore = 2 * ((int) GameUtil.sqrtLong(d1 = (fillX - 128) * (fillX - 128) + (fillY - 131) * (fillY - 131)) + (int) GameUtil.sqrtLong(d2 = (
                    sliderX - 128) * (sliderX - 128) + (targetY - 131) * (targetY - 131)) >> 1) * 100 / barLength;
            return 2;
        }
        return 1;
    }

    // Fills the grid with a default, then scatters the given values over random free cells.
    private static int[][] fillGrid(int[][] out, int[] values, int fill) {
        for (int row = 0; row < out.length; ++row) {
            for (int col = 0; col < out[0].length; ++col) {
                out[row][col] = fill;
            }
        }
        int rows = out.length;
        int cols = out[0].length;
        // Cells are numbered row * cols + col. Each value takes a distinct random free number, and
        // the last free number is swapped into the drawn spot. values must not outnumber the
        // cells; 10 values on a 4x4 grid leave 6 cells at fill.
        int[] free = new int[rows * cols];
        for (int idx = 0; idx < free.length; ++idx) {
            free[idx] = idx;
        }
        int freeCount = free.length;
        for (int idx = 0; idx < values.length; ++idx) {
            int pick = GameUtil.randomInt(0, freeCount);
            int spot;
            int r = (spot = free[pick]) / cols;
            int c = spot % cols;
            out[r][c] = values[idx];
            free[pick] = free[freeCount - 1];
            --freeCount;
        }
        return out;
    }

    /**
     * True when steps remain and the neighbour in the given direction (-1 up, -2 down, -3 left, -4
     * right) lies inside the grid and is unvisited. Any other direction gives false.
     */
    private boolean canMove(int row, int col, int dir) {
        boolean result = false;
        if (stepsLeft <= 0) {
            return false;
        }
        switch (dir) {
            case -1:
                if (row == 0) {
                    return false;
                } else if (revealed[row - 1][col]) {
                    return false;
                } else {
                    result = true;
                    break;
                }
            case -2:
                if (row == gridRows - 1) {
                    return false;
                } else if (revealed[row + 1][col]) {
                    return false;
                } else {
                    result = true;
                    break;
                }
            case -3:
                if (col == 0) {
                    return false;
                } else if (revealed[row][col - 1]) {
                    return false;
                } else {
                    result = true;
                    break;
                }
            case -4:
                if (col == gridCols - 1) {
                    return false;
                } else if (revealed[row][col + 1]) {
                    return false;
                } else {
                    result = true;
                    break;
                }
        }
        return result;
    }

    /**
     * Returns the cellCoords index of a random unvisited target, or -1 when all targets have been
     * visited.
     */
    private int pickNextTarget() {
        int count = 0;
        int[] open = new int[this.cellCoords.length];
        int openCount = 0;
        for (int idx = 0; idx < this.cellCoords.length; ++idx) {
            int r = this.cellCoords[idx][0];
            int c = this.cellCoords[idx][1];
            if (this.revealed[r][c]) continue;
            open[openCount] = idx;
            ++openCount;
        }
        if (openCount == 0) {
            return -1;
        }
        return open[GameUtil.randomInt(0, openCount)];
    }

    /**
     * Rebuilds pathCells without visited cells, then appends target unless it is -1 or already
     * listed. The array keeps its original length.
     */
    private void updateTarget(int target) {
        int[][] next = new int[this.pathCells.length][this.pathCells[0].length];
        int nextCount = 0;
        for (int idx = 0; idx < this.pathLength; ++idx) {
            int r = this.pathCells[idx][0];
            int c = this.pathCells[idx][1];
            if (this.revealed[r][c]) continue;
            next[nextCount][0] = r;
            next[nextCount][1] = c;
            ++nextCount;
        }
        if (target != -1) {
            int add = 1;
            int r = this.cellCoords[target][0];
            int c = this.cellCoords[target][1];
            for (int idx = 0; idx < nextCount; ++idx) {
                if (r != next[idx][0] || c != next[idx][1]) continue;
                add = 0;
                break;
            }
            if (add != 0) {
                next[nextCount][0] = r;
                next[nextCount][1] = c;
                ++nextCount;
            }
        }
        this.pathLength = nextCount;
        this.pathCells = next;
    }

    /**
     * Takes one inventory piece per entry of needed, so a kind listed twice needs two pieces. A
     * kind of 0 or below fails.
     */
    private boolean hasIngredients(int[] needed) {
        int[] have = countIngredients();
        int idx = 0;
        while (idx < needed.length) {
            int kind;
            if ((kind = needed[idx]) <= 0) {
                return false;
            } else if (--have[kind - 1] < 0) {
                return false;
            } else {
                ++idx;
            }
        }
        return true;
    }

    /**
     * Removes one piece of each picked kind from the group Hero looks up with 4.
     * tabCursor is set to 2 for the lookups and restored afterwards, so the player's own setting
     * is unchanged.
     */
    private void addRecipeRewards() {
        int[] parts = playerState;
        int savedTab = Hero.tabCursor;
        Hero.tabCursor = 2;
        for (int idx = 0; idx < parts.length; idx++) {
            int found = Hero.findItemIndex(4, parts[idx]);
            MainCanvas.instance.hero.sellItems(found, 1);
        }
        Hero.tabCursor = savedTab;
    }

    /**
     * Counts held pieces of kinds 1 to 10 in that same group 4, with index 0 holding kind 1.
     */
    private static int[] countIngredients() {
        int[] counts = new int[10];
        for (int idx = 0; idx < counts.length; ++idx) {
            counts[idx] = Hero.getItemCount(4, idx + 1);
        }
        return counts;
    }
}
