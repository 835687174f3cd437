/*
 * Runs a three-reel slot machine screen on a MIDP canvas, with a hold option after a losing spin,
 * a pick-a-cell gamble round, a prize table shown while paused, and level progression bought with
 * credits. The owner calls paint each frame and onKeyPressed on input. paint draws the current
 * screen and then runs that state's step in the switch at its end; while playing, that step calls
 * updatePhase, which moves the spin timeline by comparing the clock with phaseDeadline. Two
 * integers carry the control flow: state picks the screen and phaseStart picks the step within a
 * spin or gamble round. Key handlers mostly change state, phaseStart, bet and the hold and gamble
 * arrays, while updatePhase and pickSymbol set timing and payouts; bet, credits and level persist
 * through the Device stored fields and saveProgress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PatternGameScreen
{

    /**
     * Win multipliers: index 0 pays one zero symbol on the middle row, index 1 pays two zeros, and
     * index value+2 pays a triple of that symbol value, so three 5s pay prizeFactors[7] = 100
     * times the bet. The same values are printed beside the eight prize table rows.
     */
    public static final int[] prizeFactors = { 2, 5, 10, 15, 20, 25, 50, 100 };
    /**
     * Count-up lengths in milliseconds after a win. Triples use index value+3, one or two zeros
     * use 1 and 2, and collecting a gamble uses expectedValue-1, so collecting with expectedValue
     * 4 counts up over 2000 ms.
     */
    public static final long[] stepDurations = { 500, 1000, 1500, 2000, 3000, 3500, 4000, 4500, 5000 };
    
    /**
     * Gamble payouts, read at expectedValue 1 through 8: a safe pick sets the prize to bet times
     * the entry, so the third safe pick with bet 10 gives 60.
     */
    public static final byte[] payMultipliers = { 0, 2, 4, 6, 8, 10, 12, 14, 16 };    
    /**
     * Eight prize table rows of three middle-row symbol values. An entry of 64 becomes frame 70
     * after the +6 offset, which the table drawer skips, so row 0 shows a single zero symbol
     * paying x2.
     */
    public static final byte[] prizeTableSymbols = { 64, 64, 0, 64, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 };
    
    /**
     * One byte per level, read unsigned and multiplied by 100 to give maxBet, the credits spent to
     * advance; levels past the end reuse the last byte.
     */
    public static final byte[] levelTable = Device.loadBytes("/k30.hex", false);
    
    public static final int screenWidth = Device.getScreenWidth();
    public static final int screenHeight = Device.getScreenHeight();
    
    /**
     * Graphics of the static reelWindow image, used only while initGame builds that image.
     */
    public static Graphics reelWindowGraphics;
    /**
     * Width of every number bar, computed on the first game panel paint as 8 plus three reel
     * window widths; because it is static it is computed once per run.
     */
    public static int barWidth = 0;
    
    /**
     * Filled in by initGame when the static reelWindow image is built: the reel sprite width plus
     * 4, and the window sprite height.
     */
    public int reelWindowWidth = 0;
    public int reelWindowHeight = 0;
    
    /**
     * Frame delay and state recorded when entering pause state 3, so restoreState and cashOut can
     * return to them; they are not overwritten while already paused.
     */
    public int savedFrameDelay;
    public int savedState;
    
    /**
     * When true, the next game panel paint redraws the whole backdrop; it is set by initGame and
     * markDirty and cleared after each panel paint.
     */
    public boolean needsRedraw = true;
    public int credits;
    /**
     * Moved in steps of 5 by the UP and DOWN keys, and lowered to credits after a loss, on saving
     * and on buying a level.
     */
    public int bet;
    public int maxBet;
    /**
     * Set to 3 by cashOut and read by the owner through getPendingAction.
     */
    public int pendingAction;
    public static final int slotCount = GameCanvas.slotCount;
    /**
     * Current level, treated as 1-based by the backdrop and levelTable index formulas.
     */
    public int levelIndex = Device.storedLevel;

    public Sprite backdropSprite = null;
    public Sprite panelSprite = null;
    // Image shown after advancing to the next level
    public Sprite levelSprite = null;
    
    public Sprite reelSprite = null;
    public Sprite indicatorSprite = null;
    public Sprite digitSprite = null;
    public Sprite numberSprite = null;
    public Sprite cellSprite = null;
    public Sprite symbolFont = null;
    /**
     * Static image of the frame drawn behind each reel, built once by initGame.
     */
    public static Image reelWindow = null;
    public Sprite arrowSprite = null;

    /**
     * Symbol values indexed [reel][row], where row 1 is the paying middle row; randomizeCells
     * keeps each reel's three values distinct.
     */
    public byte[][] cellValues = new byte[3][3];
    /**
     * Held reels: keys 1 to 3 toggle them during a hold offer, randomizeCells skips them, and
     * paint draws them still while the others spin.
     */
    public boolean[] selected;
    public boolean[] spinning;
    /**
     * Gamble grid of nine cells in row-major order, where cell k answers key k+1. Unpicked cells
     * hold expectedValue, picked cells keep the lower value they had, and 0 marks the revealed
     * losing cell.
     */
    public byte[] sequence;    
    
    /**
     * Clock time in milliseconds after which the current timed phase moves on.
     */
    public long phaseDeadline;
    /**
     * Count-up length chosen by the win check or by a gamble collect; also the divisor of the
     * count-up interpolation.
     */
    public long stepDuration;

    public String continueLabel;
    public String cashOutLabel;
    public String levelPictureLabel;
    public String resumeLabel;
    public String subtitleLine;        
    public String levelUpMessage;
    public String helpLabel;
    public String gameOverMessage;
    public String titleLine;
   
    /**
     * Frame counters. A positive hintFrames makes paint redraw the number bars and hold
     * indicators, and a positive blinkFrames the reels; paint decrements both and markDirty adds
     * one to each.
     */
    public int hintFrames;
    public int blinkFrames;
    /**
     * Toggled on each paint of a message or pause screen so their prompts flash.
     */
    public boolean blinkFlag;
    // First row of the prize table that is shown (0 or 4)
    public int tableOffset = 0;

    /**
     * Index 0 to 8 of the gamble cell that loses the round when picked.
     */
    public int hiddenIndex;
    /**
     * Value an unpicked gamble cell must hold to be pickable. It starts at 1 and rises by one per
     * safe pick, so it also selects the payMultipliers entry.
     */
    public int expectedValue;
    
    /**
     * Set when a hold is offered; while it is set, the next losing spin clears it instead of
     * offering again.
     */
    public boolean holdOffered;
    /**
     * True while the gamble grid replaces the reels, from the end of the gamble intro until phase
     * 12 ends or the losing display ends.
     */
    public boolean animating;
    
    /**
     * Screen state: 0 title, 1 starting, 2 playing, 3 paused with prize table, 4 level-up message,
     * 5 and 7 level picture, 6 and 9 reload, 8 game over, 10 reset pending.
     */
    public int state;
    /**
     * Step within a round: 0 idle, 1 to 4 spin and reel stops, 5 hold offered, 6 and 7 win pause
     * and count-up, 8 out of credits, 9 gamble picks, 10 gamble lost, 11 gamble intro, 12 short
     * pause after a payout.
     */
    public int phaseStart;
    
    /**
     * Amount being won. In a gamble it starts at the bet and is replaced by each safe pick's
     * payout.
     */
    public int prize;
    /**
     * Values shown in count-up phase 7 in place of prize and credits.
     */
    public int animPrize;    
    public int animCredits;
    
    /**
     * The arrays are created before initGame runs, because initGame clears selected and spinning
     * and randomizeCells reads selected.
     */
    public PatternGameScreen() {
        selected = new boolean[] { false, false, false };
        spinning = new boolean[] { false, false, false };
        sequence = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        animating = false;
        initGame(true);
    }

    public static final void fillArea(Graphics graphics, int x1, int y1, int width, int height) { graphics.fillRect(x1, y1, width, height); }
    public static final void setClipRect(Graphics g, int x1, int y1, int width, int height) { g.setClip(x1, y1, width, height); }

    /**
     * Stores the starting bet of 5 and 50 credits so the next initGame(true) begins a fresh game,
     * then shows the game over message; FIRE there leads to state 9 and that reload.
     */
    public final void resetGame()
    {
        Device.storedBet = 5;
        Device.storedCredits = 50;
        Device.saveProgress();
        state = 8;
    }

    /**
     * Leaves the pause screen by restoring the state and frame delay saved on entering it, then
     * forces a full redraw.
     */
    public final void restoreState()
    {
        GameCanvas.setFrameDelay(savedFrameDelay);
        state = savedState;
        markDirty();
    }

    /**
     * Advances the round by one step per call; paint calls it while state is 2. Each timed phase
     * waits until the clock passes phaseDeadline, then sets the next phase and its deadline.
     */
    public final void updatePhase()
    {
        long curTime = System.currentTimeMillis();
        
        switch (phaseStart)
        {
            case 1:
                // Starting a spin takes the bet and rerolls only unheld reels; all three reels
                // spin for 3000 ms before the first one stops.
                phaseStart = 2;
                phaseDeadline = System.currentTimeMillis() + 3000L;
                spinning[0] = true;
                spinning[1] = true;
                spinning[2] = true;
                randomizeCells();
                credits -= bet;
                break;

            case 2:
                if (curTime > phaseDeadline)
                {
                    phaseStart = 3;
                    spinning[0] = false;
                    // A held reel has nothing to roll, so its stop happens in the same call; the
                    // recursive call sees the same deadline, which has already passed.
                    if (selected[1])
                    {
                        updatePhase();
                    }
                    else
                    {
                        phaseDeadline = curTime + 1000L;
                    }
                }
                break;

            case 3:
                if (curTime > phaseDeadline)
                {
                    phaseStart = 4;
                    spinning[1] = false;
                    if (selected[2])
                    {
                        updatePhase();
                    }
                    else
                    {
                        phaseDeadline = curTime + 1000L;
                    }
                }
                break;

            case 4:
                if (curTime > phaseDeadline)
                {
                    spinning[2] = false;

                    // Counts each middle-row symbol, and the third match sets the prize from the
                    // triple tables. For example, three 2s with bet 10 give prizeFactors[4] * 10 =
                    // 200 with a 3500 ms count-up.
                    byte[] counters = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
                    prize = 0;
                    for (int i = 0; i < 3; i++)
                    {
                        byte value = cellValues[i][1];

                        counters[value]++;
                        if (counters[value] == 3)
                        {
                            prize = prizeFactors[value + 2] * bet;
                            stepDuration = stepDurations[value + 3];
                        }
                    }

                    // Without a triple, zero symbols still pay: one gives 2 times the bet and two
                    // give 5 times; three zeros were already paid as a triple.
                    if (prize == 0)
                    {
                        if (counters[0] == 1)
                        {
                            prize = prizeFactors[0] * bet;
                            stepDuration = stepDurations[1];
                        }
                        if (counters[0] == 2)
                        {
                            prize = prizeFactors[1] * bet;
                            stepDuration = stepDurations[2];
                        }
                    }

                    if (prize > 0)
                    {
                        phaseStart = 6;
                        phaseDeadline = System.currentTimeMillis() + 2000L;
                    }
                    else
                    {
                        // After a loss the bet is lowered to the remaining credits. With none left
                        // the round ends, and paint's state 10 resets the stored game.
                        if (bet > credits)
                        {
                            bet = credits;
                        }

                        if (credits == 0)
                        {
                            phaseStart = 8;
                            state = 10;
                        }
                        else
                        {
                            // A hold is offered only when holdOffered is clear and
                            // Device.randomInt(3) returns 1. Otherwise holds are cleared, and a
                            // gamble starts when a second randomInt(3) returns 1.
                            if (holdOffered || Device.randomInt(3) != 1)
                            {
                                holdOffered = false;
                                selected[0] = false;
                                selected[1] = false;
                                selected[2] = false;
                                if (Device.randomInt(3) == 1)
                                {
                                    // Gamble setup: all nine cells start at 1, one random cell
                                    // becomes the loser, and the prize starts at the bet that the
                                    // spin already took from credits.
                                    phaseStart = 11;
                                    phaseDeadline = System.currentTimeMillis() + 500L;

                                    expectedValue = 1;
                                    hiddenIndex = Device.randomInt(9);
                                    prize = bet;
                                    for (int i = 0; i < sequence.length; i++)
                                    {
                                        sequence[i] = 1;
                                    }
                                }
                                else
                                {
                                     phaseStart = 0;
                                }
                            }
                            else
                            {
                                holdOffered = true;
                                // Phase 5 waits for keys 1 to 3 to hold reels and for FIRE to spin
                                // again.
                                phaseStart = 5;
                            }
                        }
                    }
                }
                break;

            case 6:
                if (curTime > phaseDeadline)
                {
                    // After the 2000 ms win pause, the count-up starts from the current prize and
                    // credits.
                    phaseStart = 7;
                    phaseDeadline = System.currentTimeMillis() + stepDuration;
                    animPrize = prize;
                    animCredits = credits;
                }
                break;

            case 7:
                if (curTime > phaseDeadline)
                {
                    // Credits change only when the count-up ends; the values shown before that are
                    // interpolated.
                    credits += prize;
                    phaseStart = 12;
                    phaseDeadline = System.currentTimeMillis() + 200L;
                    return;
                }
                // The prize still to transfer, proportional to the time left and computed in long
                // arithmetic. With prize 50, stepDuration 1000 and 400 ms left, remaining is 20,
                // so the bars show 20 and credits plus 30.
                int remaining = (int)((phaseDeadline - curTime) * prize / stepDuration);
                animPrize = remaining;
                animCredits = credits + prize - remaining;
                break;

            case 11:
                if (curTime > phaseDeadline)
                {
                    // After the 500 ms intro the grid appears and accepts picks.
                    phaseStart = 9;
                    animating = true;
                    markDirty();
                }
                break;

            case 12:
                if (curTime > phaseDeadline)
                {
                    // After the 200 ms pause the reels return, holds are cleared and a new spin
                    // may start.
                    phaseStart = 0;
                    animating = false;
                    markDirty();
                    selected[0] = false;
                    selected[1] = false;
                    selected[2] = false;
                }
                break;
        }
    }
    
    /**
     * Restores the frame delay saved on pausing, stores bet and credits, and signals the owner
     * through pendingAction 3.
     */
    public final void cashOut()
    {
        GameCanvas.setFrameDelay(savedFrameDelay);
        saveCredits();
        pendingAction = 3;
    }

    /**
     * Prepares the current level. restart true loads the stored bet and credits and opens on the
     * title screen; restart false keeps the current values and goes straight to play, as after a
     * level change.
     */
    public final void initGame(boolean restart)
    {
        state = restart ? 0 : 2;
        phaseStart = 0;
        blinkFlag = true;
        needsRedraw = true;

        // Drops the level picture and the panel reference before loading, so gc can reclaim them.
        levelSprite = null;
        panelSprite = null;
        System.gc();
        
        if (backdropSprite == null)
        {
            // The backdrop index cycles through slotCount images: with slotCount 4, level 5 gives
            // 1 + 4 % 4 = 1. It loads only when the field is null, which nextLevel arranges.
            backdropSprite = new Sprite(320, 1 + (levelIndex - 1) % slotCount);
        }
        panelSprite = backdropSprite;

        // The shared sprites load once; arrowSprite, loaded last, serves as the guard.
        if (arrowSprite == null)
        {
            reelSprite = Sprite.load("/k20.hex", 0);
            indicatorSprite = Sprite.load("/k21.hex", 64);
            digitSprite = Sprite.load("/k22.hex", 64);
            numberSprite = Sprite.load("/k23.hex", 64);
            cellSprite = Sprite.load("/k24.hex", 64);
            symbolFont = Sprite.load("/k25.hex", 0);
            arrowSprite = Sprite.load("/k15.hex");
        }

        for (int i = 0; i < 3; i++)
        {
            selected[i] = false;
            spinning[i] = false;
        }

        holdOffered = false;
        needsRedraw = true;
        
        blinkFrames = 2;
        hintFrames = 2;
        // The table byte, read unsigned, times 100, with the index clamped to the last entry; a
        // byte of 3 sets maxBet to 300.
        maxBet = (levelTable[Math.min(levelIndex - 1, levelTable.length - 1)] & 0xFF) * 100;
        if (restart)
        {
            bet = Device.storedBet;
            credits = Device.storedCredits;
        }

        // The static reel frame is built once. One window sprite frame is drawn at each x: frame 0
        // at the two leftmost and two rightmost positions and frame 1 between, making the frame 4
        // pixels wider than a reel.
        if (reelWindow == null)
        {
            Sprite windowSprite = Sprite.load("/k26.hex", 64);
            reelWindowWidth = 4 + reelSprite.width;
            reelWindowHeight = windowSprite.height;

            reelWindow = Image.createImage(reelWindowWidth, reelWindowHeight);
            reelWindowGraphics = reelWindow.getGraphics();
            for (int i = 0; i < reelWindowWidth; i++)
            {
                windowSprite.draw(reelWindowGraphics, i < 2 || i >= 2 + reelSprite.width ? 0 : 1, i, 0);
            }
        }

        randomizeCells();        

        // Each group of labels loads once, guarded by one of its members.
        if (continueLabel == null)
        {
            levelPictureLabel = Device.loadString(10);
            resumeLabel = Device.loadString(5);
            cashOutLabel = Device.loadString(15);
            continueLabel = Device.loadString(7);
        }

        if (titleLine == null)
        {
            helpLabel = Device.loadString(6);
            levelUpMessage = Device.loadString(8);
            gameOverMessage = Device.loadString(9);
            subtitleLine = Device.loadString(12);
            titleLine = Device.loadString(11);
        }

        GameCanvas.setFrameDelay(5);
        // Starting with no credits goes straight to the game over reset.
        if (credits == 0)
        {
            phaseStart = 8;
            state = 10;
        }
    }
    
    public final void onKeyPressed(int keyCode, int action)
    {
        if (isLeftSoft(keyCode))
        {
            // Soft keys do nothing on the level-up and level picture screens. The left one resumes
            // when paused and pauses otherwise; the right one cashes out when paused and pauses
            // otherwise.
            if (state != 4 && state != 5)
            {
                if (state == 3)
                {
                    restoreState();
                }
                else
                {
                    pauseGame(true);
                }
            }
            return;
        }
        
        if (isRightSoft(keyCode))
        {
            if (state != 4 && state != 5)
            {
                if (state == 3)
                {
                    cashOut();
                }
                else
                {
                    pauseGame(false);
                }
            }
            return;
        }

        // Key 5 picks the middle gamble cell only during picks; otherwise it falls through to the
        // game-action handling below.
        if (keyCode == Canvas.KEY_NUM5 && phaseStart == 9)
        {
            pickSymbol(5);
            return;
        }
        else
        {
            switch (keyCode)
            {
                default:
                    
                    switch (action)
                    {
                        default:
                            return;

                        case Canvas.UP:
                            // The bet rises only when idle in play, below credits and below 50. On
                            // the pause screen UP and DOWN flip the prize table between rows 0-3
                            // and rows 4-7.
                            if ((state == 2) && (phaseStart == 0) && (bet < credits) && 
                                (bet < 50)) {
                                bet += 5;
                            }
                            if (state == 3) {
                                tableOffset = 0;
                            }
                            return;

                        case Canvas.DOWN:
                            if ((state == 2) && (phaseStart == 0) && (bet > 5)) {
                                bet -= 5;
                            }
                            if (state == 3) {
                                tableOffset = 4;
                            }
                            return;
                            
                        // FIRE steps through screens: title to start, game over to reload,
                        // level-up to the level picture, picture to the next level. During play it
                        // starts a spin from idle or from a hold offer.
                        case Canvas.FIRE:
                            switch (state)
                            {
                                default:
                                    break;

                                case 0: // '\0'
                                    state = 1;
                                    break;

                                case 8: // '\b'
                                    state = 9;
                                    break;

                                case 5: // '\005'
                                    state = 7;
                                    break;

                                case 4: // '\004'
                                    levelSprite = null;
                                    System.gc();
                                    // nextLevel has already advanced levelIndex, so this formula
                                    // gives the backdrop index of the level just left.
                                    levelSprite = Sprite.load(1 + (levelIndex - 2) % slotCount, 64);
                                    state = 5;
                                    break;

                                case 2: // '\002'
                                    switch (phaseStart)
                                    {
                                    case 0: // '\0'
                                    case 5: // '\005'
                                        phaseStart = 1;
                                        break;
                                    }
                                    break;
                            }
                            break;
                    }
                    break;

                case Canvas.KEY_NUM0:
                    // Key 0 buys the next level when idle or at a hold offer and credits reach
                    // maxBet; otherwise it collects a gamble.
                    if (((phaseStart == 0) || (phaseStart == 5)) && (maxBet <= credits)) {
                        nextLevel();
                    } else {
                        pickSymbol(0);
                    }
                    return;

                case Canvas.KEY_NUM1:
                    // Keys 1 to 3 toggle holds during a hold offer and also pick gamble cells;
                    // pickSymbol ignores them outside phase 9.
                    if (phaseStart == 5) {
                        selected[0] = (!selected[0]);
                    }
                    pickSymbol(1);
                    return;
    
                case Canvas.KEY_NUM2:
                    if (phaseStart == 5) {
                        selected[1] = (!selected[1]);
                    }
                    pickSymbol(2);
                    return;
    
                case Canvas.KEY_NUM3:
                    if (phaseStart == 5) {
                        selected[2] = (!selected[2]);
                    }
                    pickSymbol(3);
                    return;
    
                case Canvas.KEY_NUM4:
                    pickSymbol(4);
                    return;
    
                case Canvas.KEY_NUM6:
                    pickSymbol(6);
                    return;
    
                case Canvas.KEY_NUM7:
                    pickSymbol(7);
                    return;
    
                case Canvas.KEY_NUM8:
                    pickSymbol(8);
                    return;
    
                case Canvas.KEY_NUM9:
                    pickSymbol(9);
                    return;
                    
                case Canvas.KEY_STAR:
                    // With autoPlay the level fee is added first, so nextLevel leaves credits
                    // unchanged.
                    if (ActionScreen.autoPlay)
                    {
                        credits += maxBet;
                        nextLevel();
                    }
                    return;
            }
        }
    }

    /**
     * Key code -6 is treated as the left soft key, and -7 in isRightSoft as the right.
     */
    public final boolean isLeftSoft(int keyCode) 
    { 
        return keyCode == -6;
    }
    
    public final boolean isRightSoft(int keyCode) 
    { 
        return keyCode == -7;
    }

    public final void ignoreKey(int keyCode, int action)
    {
        if (isLeftSoft(keyCode))
        {
        }
        else if (isRightSoft(keyCode))
        {
        }
    }

    /**
     * Draws the screen for the current state, then runs that state's step, which may change state
     * for the next frame.
     */
    public final void paint(Graphics graphics)
    {
        // State 7 draws the level picture with its label once and moves to 6, so the next frame
        // reloads the level.
        if (state == 7)
        {
            levelSprite.draw(graphics, 0, 0, 0);
            Device.drawText(graphics, levelPictureLabel, 10000, (screenHeight - Device.font.height >> 1) - (ActionScreen.rowHeight >> 1));
            state = 6;
        }
        else
        {
            if (state == 5)
            {
                levelSprite.draw(graphics, 0, 0, 0);
            }
            else if (state == 3)
            {
                drawPrizeTable(graphics);
            }
            else if (state != 6)
            {
                if (needsRedraw)
                {
                    panelSprite.draw(graphics, 0, 0, 0);
                }

                if (barWidth == 0)
                {
                    barWidth = 8 + reelWindowWidth * 3;
                }

                int reelHeight = 3 * reelSprite.height + 4;
                int panX = screenWidth - barWidth >> 1;
                // Centres the panel vertically. It holds a 21-pixel step for the max bet bar, the
                // reels, 4 pixels, the indicators, 4 pixels, another 21-pixel step and the
                // 17-pixel credit bar, which totals reelHeight plus indicator height plus 67, as
                // subtracted here.
                int panY = screenHeight - reelHeight - 4 - indicatorSprite.height - 63 >> 1;
                int cellXPos = panX;
                int cellYPos = panY;
                
                // Flips every 256 ms from bit 8 of the clock and drives all blinking on this
                // panel.
                boolean arrowBlink = (((int)(System.currentTimeMillis() >> 8) & 1) == 0);
                int cellBlink = 0;
                
                // While reels move, blinkFrames is held at 2 so the reels redraw every frame.
                // Otherwise hintFrames is reset to 2, so the bars redraw every frame in both
                // cases.
                if (phaseStart == 1 || phaseStart == 2 || phaseStart == 3 || phaseStart == 4)
                {
                    blinkFrames = 2;
                    hintFrames++;                    
                }
                else
                {
                    hintFrames = 2;
                }

                // On the level-up message the bars stay steady.
                if (state == 4)
                {
                    arrowBlink = true;
                }

                if (hintFrames > 0)
                {
                    // The max bet bar hides its digits on alternate blinks when a level can be
                    // bought.
                    drawNumber(graphics, cellXPos, cellYPos, 0, maxBet, (phaseStart == 0 || phaseStart == 5) && maxBet <= credits ? arrowBlink : true);
                }

                cellYPos += 21;
                // During a hold offer all indicators flash; otherwise only held reels show frame
                // 0.
                if (phaseStart == 5 && arrowBlink)
                {
                    cellBlink = 1;
                }

                // The gamble grid replaces the reels; the reel and frame drawing below is skipped
                // while animating.
                if (animating)
                {
                    drawReels(graphics, cellXPos, cellYPos, arrowBlink);
                }
                                
                for (int i = 0; i < 3; i++)
                {
                    if (blinkFrames > 0 && !animating)
                    {
                        graphics.drawImage(reelWindow, cellXPos, cellYPos, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    if (hintFrames > 0)
                    {
                        indicatorSprite.draw(
                                graphics,
                                (cellBlink != 0 || selected[i]) ? 0 : 1,
                                cellXPos,
                                cellYPos + reelHeight + 4);
                    }
                    
                    cellXPos += 2;
                    if (blinkFrames > 0 && !animating)
                    {
                        if (!spinning[i] || selected[i])
                        {
                            // Reel frames come in rows of six: the value for the top cell, +6 for
                            // the middle and +12 for the bottom.
                            reelSprite.draw(graphics, cellValues[i][0], cellXPos, cellYPos + 2);
                            reelSprite.draw(graphics, cellValues[i][1] + 6, cellXPos, cellYPos + 2 + reelSprite.height);
                            reelSprite.draw(graphics, cellValues[i][2] + 12, cellXPos, cellYPos + 2 + 2 * reelSprite.height);
                        }
                        else
                        {
                            // A spinning reel shows random frames shifted by randomInt of half a
                            // reel height minus a quarter height, clipped to the reel; the clip is
                            // then reset to the whole screen.
                            int yJitter = (cellYPos + 2) + Device.randomInt(reelSprite.height >> 1) - (reelSprite.height >> 2);
                            setClipRect(graphics, cellXPos, cellYPos + 2, reelSprite.width, 3 * reelSprite.height);
                            reelSprite.draw(graphics, Device.randomInt(6), cellXPos, yJitter);
                            reelSprite.draw(graphics, 6 + Device.randomInt(6), cellXPos, yJitter + reelSprite.height);
                            reelSprite.draw(graphics, 12 + Device.randomInt(6), cellXPos, yJitter + 2 * reelSprite.height);
                            
                            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
                        }
                    }                    
                    cellXPos += reelSprite.width + 2 + 4;
                }

                // The bet bar sits under the indicators. During the win pause, count-up and gamble
                // it shows the prize with label frame 3, and it blinks when idle or during the win
                // pause.
                int footerY = cellYPos + (reelHeight + 4 + indicatorSprite.height + 4);
                if (hintFrames > 0)
                {
                    drawNumber(graphics,
                                panX,
                                footerY,
                                phaseStart != 7 && phaseStart != 6 && phaseStart != 9 ? 1 : 3,
                                (phaseStart == 7) ? animPrize : ((phaseStart == 6 || phaseStart == 9) ? prize : bet),
                                phaseStart == 0 || phaseStart == 6 ? (arrowBlink || state == 0) : true);

                    footerY += 21;
                    drawNumber(graphics, panX, footerY, 2, phaseStart == 7 ? animCredits : credits, true);
                }

                if (blinkFrames > 0)
                {
                    blinkFrames--;
                }
                
                if (hintFrames > 0)
                {
                    hintFrames--;
                }

                needsRedraw = false;
            }

            switch (state)
            {
                default:
                    break;

                case 0: // '\0'
                    GameCanvas.setFrameDelay(200);
                    drawMessage(graphics, this.titleLine, this.subtitleLine, false);
                    blinkFlag = !(blinkFlag);
                    markDirty();
                    break;

                case 8: // '\b'
                    GameCanvas.setFrameDelay(200);
                    drawMessage(graphics, gameOverMessage, null, false);
                    blinkFlag = !(blinkFlag);
                    markDirty();
                    break;

                case 3: // '\003'                    
                    GameCanvas.setFrameDelay(200);
                    // Clears any pending pause request so it is not applied again after resuming.
                    if (Device.pauseRequested)
                    {
                        Device.pauseRequested = false;
                    }
                    
                    if (blinkFlag)
                    {
                        Device.drawText(graphics, resumeLabel, 1, screenHeight - ActionScreen.rowHeight - 1);                        
                        // The right label is right-aligned one pixel from the edge, using the
                        // value drawText returns when given a null Graphics.
                        Device.drawText(graphics, cashOutLabel, screenWidth - Device.drawText(null, cashOutLabel, 0, 0) - 1, screenHeight - ActionScreen.rowHeight - 1);
                    }

                    blinkFlag = !(blinkFlag);
                    markDirty();
                    break;

                case 10: // '\n'
                    resetGame();
                    markDirty();
                    break;

                case 1: // '\001'
                    GameCanvas.setFrameDelay(5);
                    Device.pauseRequested = false;
                    state = 2;
                    markDirty();
                    break;

                case 9: // '\t'
                    initGame(true);
                    break;

                case 6: // '\006'
                    initGame(false);
                    break;

                case 2: // '\002'
                    updatePhase();
                    // A pause request from outside is checked after the phase update; state and
                    // frame delay are saved only when not already paused.
                    if (Device.pauseRequested)
                    {
                        Device.pauseRequested = false;
                        if (state != 3)
                        {
                            savedState = state;
                            savedFrameDelay = GameCanvas.getFrameDelay();
                        }

                        state = 3;
                    }
                    break;

                case 4: // '\004'
                    GameCanvas.setFrameDelay(200);
                    drawMessage(graphics, levelUpMessage, null, false);
                    blinkFlag = !(blinkFlag);
                    markDirty();
                    break;

                case 5: // '\005'
                    // The level picture shows only the continue prompt at the bottom; markDirty is
                    // not called here, so the panel counters are not bumped.
                    drawMessage(graphics, "", null, true);
                    blinkFlag = !(blinkFlag);
                    break;
            }
        }
    }

    /**
     * Draws four prize table rows starting at tableOffset on a white band edged by black lines,
     * with a blinking arrow that points toward the other page.
     */
    public final void drawPrizeTable(Graphics graphics)
    {
        backdropSprite.draw(graphics, 0, 0, 0);
        int cellTop = 4 * reelSprite.height;
        int width = 3 * reelSprite.width;
        // Centres three reel widths, a 5-pixel gap and four font widths of text; cellTop is the
        // height of all four rows.
        int cellLeft = screenWidth - width - 5 - 4 * Device.font.width >> 1;
        int startY = screenHeight - cellTop - Device.font.height - 1 >> 1;        
        int hintX = screenWidth - arrowSprite.width >> 1;

        int hintY = startY - 10;
        int hintHeight = 20 + cellTop;
        graphics.setColor(0x00ffffff);
        fillArea(graphics, 0, hintY, screenWidth, hintHeight);

        graphics.setColor(0x00000000);
        fillArea(graphics, 0, hintY - 1, screenWidth, 1);
        fillArea(graphics, 0, hintY + hintHeight, screenWidth, 1);

        if (blinkFlag)
        {
            // On the first page the arrow sits at the bottom of the band with frame 1; on the
            // second it sits at the top with frame 0.
            if (tableOffset == 0)
            {
                arrowSprite.draw(graphics, 1, hintX, hintY + hintHeight - arrowSprite.height - 2);
            }
            else
            {
                arrowSprite.draw(graphics, 0, hintX, hintY + 2);
            }
        }        

        for (int row = 0; row < 4; row++)
        {
            int rowCurrent = cellLeft;
            for(int col = 0; col < 3; col++)
            {
                // Uses middle-row frames (+6); entries of 64 become 70 and are left blank.
                int cellFrame = prizeTableSymbols[col + (row + tableOffset) * 3] + 6;
                if (cellFrame < 64) {
                    reelSprite.draw(graphics, cellFrame, rowCurrent, startY);
                }
                rowCurrent += reelSprite.width;
            }

            Device.drawText(graphics, new StringBuffer().append("X ").append(prizeFactors[row + tableOffset]).toString(), rowCurrent + 5, startY + (reelSprite.height - Device.font.height >> 1));
            startY += reelSprite.height;
        }
    }


    /**
     * Draws the gamble grid as three rows of three cells in sequence order. Each cell is a
     * background frame plus symbolFont frame 0 and the digit frame value+1, centred together.
     */
    public final void drawReels(Graphics graphics, int initX, int initY, boolean blink)
    {
        int cellY = initY;
        int symbolIdx = 0;
        int valueOffsetX = symbolFont.frameWidth(0) + 1;
        for (int rIter = 0; rIter < 3; rIter++)
        {
            int cellX = initX;
            for (int cIter = 0;cIter < 3;cIter++)
            {
                byte value = sequence[symbolIdx++];
                int cellStatus;
                // Phase 10 shows the revealed losing cell for 2000 ms. Its end is detected here,
                // during drawing, which returns the round to idle with no payout.
                if (phaseStart == 10)
                {
                    cellStatus = 0;
                    if (phaseDeadline < System.currentTimeMillis())
                    {
                        phaseStart = 0;
                        animating = false;
                        markDirty();
                    }
                }
                else
                {
                    // During picks, unpicked cells flash between frames 0 and 1; the lost cell
                    // uses frame 2 and picked cells stay on frame 1.
                    cellStatus = blink ? 0 : (phaseStart == 9 ? 1 : 0);
                }
                
                if (value == 0)
                {
                    cellStatus = 2;
                }
                else if (expectedValue != value)
                {
                    cellStatus = 1;
                }

                cellSprite.draw(graphics, cellStatus, cellX, cellY);                

                // The pair is centred as one block whose width is frame 0, one pixel, and the
                // digit frame.
                int cellXTemp = cellX + (cellSprite.width - valueOffsetX - symbolFont.frameWidth(value + 1) >> 1);
                int cellYTemp = cellY + (cellSprite.height - symbolFont.height >> 1);
                symbolFont.draw(graphics, 0, cellXTemp, cellYTemp);
                symbolFont.draw(graphics, value + 1, cellXTemp + valueOffsetX, cellYTemp);
                cellX += cellSprite.width + 4;
            }        
            cellY += cellSprite.height + 4;
        }
    }

    /**
     * Draws a 17-pixel black bar with a label frame and a seven-digit number with blank leading
     * zeros, covering 0 to 9,999,999. For example, 1250 shows three blanks then 1, 2, 5, 0, and 0
     * shows a single 0.
     */
    public final void drawNumber(Graphics graphics, int x, int y, int frame, int value, boolean visible)
    {

        graphics.setColor(0x00000000);
        fillArea(graphics, x, y, barWidth, 17);

        x += 5;
        y += 2;

        // When hidden, five blank digit cells replace the label, and every digit below is blank
        // too.
        if (!visible)
        {
            for (int i = 0; i < 5;i++)
            {
                digitSprite.draw(graphics, 10, x, y);
                x += digitSprite.width;
            }
        }
        else
        {
            numberSprite.draw(graphics, frame, x, y);
            x += numberSprite.width;
        }

        int currentDecimal = 1000000;
        boolean leadingZeros = true;
        do
        {
            int digit = value / currentDecimal;
            // The last position always clears leadingZeros, so a value of zero still draws one
            // digit.
            if (digit > 0 || currentDecimal == 1)
            {
                leadingZeros = false;
            }
            
            digitSprite.draw(graphics, visible && (digit != 0 || !leadingZeros) ? digit : 10, x, y);
            x += digitSprite.width;
            value -= digit * currentDecimal;
            currentDecimal /= 10;
            
        } while (currentDecimal > 0);
    }

    /**
     * With a subtitle the three lines sit one row step apart around the screen centre; without
     * one, title and prompt sit half a step above and below it. showFooter moves the flashing
     * continue prompt to the bottom row.
     */
    public final void drawMessage(Graphics graphics, String screenTitle, String subtitle, boolean showFooter)
    {
        int footerHeight = (ActionScreen.rowHeight + ActionScreen.rowSpacing) / (subtitle == null ? 2 : 1);
        int currentY = screenHeight - ActionScreen.rowHeight >> 1;
        Device.drawText(graphics, screenTitle, 10000, currentY - footerHeight);
        
        if (subtitle != null)
        {
            Device.drawText(graphics, subtitle, 10000, currentY);
        }

        if (blinkFlag)
        {
            int footerLine = currentY + footerHeight;
            if (showFooter)
            {
                footerLine = screenHeight - ActionScreen.rowHeight - 1;
            }

            Device.drawText(graphics, continueLabel, 10000, footerLine);
        }
    }

    /**
     * Rerolls each unheld reel with distinct values: the middle repeats until it differs from the
     * top, and the bottom until it differs from both.
     */
    public final void randomizeCells()
    {        
        for (int cellIdx = 0; cellIdx < 3; cellIdx++)
        {
            if (!selected[cellIdx])
            {
                cellValues[cellIdx][0] = (byte)Device.randomInt(6);
                
                do
                {
                    cellValues[cellIdx][1] = (byte)Device.randomInt(6);
                } while (cellValues[cellIdx][0] == cellValues[cellIdx][1]);

                do
                {
                    cellValues[cellIdx][2] = (byte)Device.randomInt(6);
                } while (cellValues[cellIdx][0] == cellValues[cellIdx][2] ||
                        cellValues[cellIdx][1] == cellValues[cellIdx][2]);
            }
        }
    }

    /**
     * Lowers the bet to credits, then stores bet and credits, or the starting 5 and 50 when
     * credits are gone, so a stored game never starts at zero.
     */
    public final void saveCredits()
    {
        if (bet > credits)
        {
            bet = credits;
        }
        if (credits > 0)
        {
            Device.storedBet = bet;
            Device.storedCredits = credits;
        }
        else
        {
            Device.storedBet = 5;
            Device.storedCredits = 50;
        }
        Device.saveProgress();
    }

    /**
     * Handles a gamble key. Key 0 collects the current prize through the win display; keys 1 to 9
     * pick cells in sequence order, ignoring cells that do not hold expectedValue, including
     * picked ones.
     */
    public final void pickSymbol(int selection)
    {
        if (phaseStart != 9)
        {
            return;
        }

        if (selection == 0)
        {
            // The collect length grows with the number of picks; collecting before any pick uses
            // stepDurations[0] = 500 ms and pays back the bet.
            stepDuration = stepDurations[expectedValue - 1];
            phaseStart = 6;
            phaseDeadline = System.currentTimeMillis() + stepDuration;
            return;
        }   
        
        selection--;
        if (sequence[selection] != expectedValue)
        {
            return;
        }

        // Picking the hidden cell ends the round; the prize is never added to credits.
        if (selection == hiddenIndex)
        {
            phaseStart = 10;
            phaseDeadline = System.currentTimeMillis() + 2000L;
            sequence[selection] = 0;
        }
        else
        {
            // Safe pick example: with bet 10, the first pick sets the prize to 20 and raises every
            // unpicked cell to 2, and the second sets it to 40.
            prize = bet * payMultipliers[expectedValue];
            if (expectedValue != payMultipliers.length - 1)
            {
                for (int i = 0; i < sequence.length; i++)
                {
                    if (sequence[i] == expectedValue)
                    {
                        sequence[i] = (byte)(expectedValue + 1);
                    }
                }
            }
            else
            {
                // The eighth safe pick leaves only the hidden cell, so that cell is revealed and
                // the prize collected at once with stepDurations[7] = 4500 ms.
                sequence[hiddenIndex] = 0;
                pickSymbol(0);
            }

            // The picked cell keeps the old value, now below expectedValue, so it cannot be picked
            // again and draws as picked.
            sequence[selection] = (byte)expectedValue;
            expectedValue++;
        }
    }

    /**
     * Does nothing on the level picture. Otherwise it saves state and frame delay unless already
     * paused, so resuming returns to the state before the first pause.
     */
    public final void pauseGame(boolean showMessage)
    {
        if (state == 5)
        {
            return;
        }

        if (state != 3)
        {
            savedState = state;
            savedFrameDelay = GameCanvas.getFrameDelay();
        }

        state = 3;
    }

    public final int getPendingAction()
    {
        return pendingAction; 
    }

    /**
     * Requests a full backdrop redraw and one more frame of bars and reels.
     */
    public final void markDirty()
    {
        needsRedraw = true;
        hintFrames++;
        blinkFrames++;
    }    

    /**
     * Pays maxBet for the next level: it advances and saves the level, reduces credits, lowers the
     * bet to fit, shows the level-up message, and drops the backdrop so initGame(false) loads the
     * new one.
     */
    public final void nextLevel()
    {
        Device.storedLevel++;
        levelIndex++;
        Device.saveProgress();        
        credits -= maxBet;
        
        if (bet > credits)
        {
            bet = credits;
        }

        state = 4;
        backdropSprite = null;
    }
}
