/*
 * Runs a card duel between a player party and an enemy party, moving through order selection,
 * fighting, a result screen and a loss screen as screenState goes 0, 1, 2 and 3. The teams are
 * filled beforehand through the static addPlayer and addEnemy. onTick loads images, animation and
 * tutorial text, onExit advances the current state once per call, onInput routes keys, and
 * paintContent draws, with several drawing methods also moving animations and phases forward. Each
 * round both sides hold sorted hands of number cards 1 to 9 and skill cards stored as skill index
 * plus 10, pick three, and decideOutcome ranks the picks by formationType. The winner's strike is
 * animated, resolveAttack and scaleDamage work out the damage, tickDamage drains it from the hp,
 * and prepareTurn refills the used cards. When a fighter falls, showBattleResult brings in the
 * next one by its order number or opens the result screen, and finishBattle heals the teams and
 * returns to the previous scene.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main battle screen
 */
public final class BattleScreen extends Screen
{

    public int tileHeight = 11;
    /**
     * Frame indices into spriteRects. drawNumberCard picks weaponIconFrame0 to weaponIconFrame3 by
     * weapon type 0 to 3, so frames 5, 3, 4 and 6 serve as the icons in that order.
     */
    public int weaponIconFrame1 = 3;
    public int weaponIconFrame2 = 4;
    public int weaponIconFrame0 = 5;
    public int weaponIconFrame3 = 6;
    /**
     * Mark drawn beside the winner's portrait in drawBattleEndDialog; its width and height also
     * size and place that dialog.
     */
    public int winnerMarkFrame = 7;
    /**
     * The hp panel frame is drawn as is on the player side and mirrored with transform 2 on the
     * enemy side; its height also places the skill name under the preview card.
     */
    public int hpPanelFrame = 8;
    /**
     * Region cut out of the sheet in onTick to make hpBarImage, whose width sets the full-health
     * bar length.
     */
    public int hpBarFrame = 9;
    public int orderPromptFrame = 10;
    public int cursorFrame = 14;
    public int arrowFrame = 15;
    /**
     * Card values 1 to 9 map to frames 28 to 36, the last nine rows of spriteRects, so a value of
     * 0 or above 9 would index outside the frames meant for card values.
     */
    public int cardValueFrameBase = 28;
    public int hitFrame = 17;
    public int missFrame = 16;
    public int digitFrameBase = 18;

    // x, y, width, height of each frame in the battle sheet
    public int[][] spriteRects = {
            {41, 0, 37, 66}, {78, 0, 37, 66}, {0, 0, 41, 70}, {264, 36, 24, 40}, {214, 36, 24, 40},
            {239, 36, 24, 40}, {289, 40, 24, 32}, {115, 0, 76, 36}, {191, 0, 117, 26}, {191, 26, 83, 9},
            {308, 0, 57, 40}, {313, 40, 10, 18}, {323, 40, 15, 18}, {338, 40, 15, 18}, {313, 58, 20, 20},
            {296, 26, 11, 11}, {274, 26, 11, 10}, {286, 26, 10, 10}, {115, 36, 10, 13}, {124, 36, 10, 13},
            {134, 36, 10, 13}, {144, 36, 10, 13}, {154, 36, 10, 13}, {164, 36, 10, 13}, {174, 36, 10, 13},
            {184, 36, 10, 13}, {194, 36, 10, 13}, {204, 36, 10, 13}, {115, 49, 9, 5}, {125, 49, 10, 8},
            {135, 49, 10, 10}, {145, 49, 10, 8}, {155, 49, 10, 10}, {165, 49, 10, 10}, {175, 49, 10, 8},
            {185, 49, 12, 8}, {197, 49, 11, 10}};

    /**
     * Static mode chosen before the screen opens. It selects the reward in onEnter and the
     * post-battle handling in handleAction, and stage 4 runs the tutorial with fixed hands, fixed
     * damage and page text.
     */
    public static int teachStage;
    /**
     * 0 while choosing the fighting order, 1 while fighting, 2 on the result screen, 3 on the loss
     * screen; paintContent, onExit and onInput all switch on it.
     */
    private int screenState;
    /**
     * Round phase: 6 dealing, 0 choosing cards, 1 revealing and sliding picks, 2 waiting before
     * the outcome, 3 losing cards breaking, 4 attack animation, 7 damage popup, 5 hp draining.
     */
    private int phase;
    /**
     * Ticks spent in phase 2; tickPhase decides the round once it reaches 6.
     */
    private int phaseTimer;
    /**
     * Kind of the winner's attack set in startAttack: 0 plain strike, 1 skill card whose pattern
     * does not match the other picks, 2 matching pattern, which also shakes the screen on the hit
     * frame.
     */
    private int attackerSkill;
    /**
     * Same encoding as attackerSkill for the losing side; a nonzero value makes drawAttack go on
     * to the counter animation instead of straight to damage.
     */
    private int defenderSkill;
    /**
     * Step of the attack phase: 0 strike, 1 defender's counter cast, 2 both sides casting after a
     * draw, 4 idle pose and damage.
     */
    private int animStep;
    private int skillAnimStep;
    /**
     * Combo of the current pick as returned by formationType or set by decideEnemyPick: 0 none, 1
     * pair, 2 run, 3 triple, 4 skill card.
     */
    private int enemyCombo;
    private int playerCombo;
    /**
     * 0 while the intro runs after a new pair of fighters is set up, 1 while rounds are played, 2
     * after a fighter's hp reached 0 and before showBattleResult runs.
     */
    private int battleStage;
    /**
     * 0 for a won battle and 1 for a lost one, set by enterResult and read by the result screen
     * and handleAction.
     */
    public static int battleResult;
    /**
     * When set, a loss goes to the loss screen instead of the result screen.
     */
    public static boolean gameOverOnLoss;
    private int slideX;
    private int slideY;
    private int endTimer;
    /**
     * 1 when the enemy wins the round, 2 when the player wins, 3 for a draw; resolveAttack may
     * swap 1 and 2 when the attack is reflected.
     */
    private int roundWinner;
    /**
     * Player team slot under the arrow on the order selection screen.
     */
    private int orderCursor;
    /**
     * Static so addPlayer and addEnemy can fill the teams before an instance enters; onLeave and
     * releaseStatic set both to null again.
     */
    private static Role[] playerTeam;
    private static Npc[] enemyTeam;
    /**
     * Order number of each team slot, 1-based, with 0 meaning not chosen yet; pickByOrder looks
     * fighters up by it.
     */
    private int[] playerOrder;
    private int[] enemyOrder;
    /**
     * Bit i is set once slot i has an order number, so selectTarget can refuse a slot chosen
     * twice.
     */
    private int playerOrderMask;
    private int enemyOrderMask;
    /**
     * Counts order numbers handed out during selection; during the fight it counts fighters
     * already sent in, so pickByOrder with it as index finds the next one.
     */
    private int playerOrderCount;
    private int enemyOrderCount;
    private Role playerFighter;
    private Npc enemyFighter;
    /**
     * Cards in ascending order after each deal, so skill cards (10 and up) sit at the right end; 0
     * marks an empty slot that dealHand fills.
     */
    private int[] playerHand;
    /**
     * The three cards played this round; for a skill pick the skill card is kept at index 2, which
     * all skill lookups read.
     */
    private int[] playerPick;
    private int[] enemyHand;
    private int[] enemyPick;
    /**
     * Threshold that pickAction compares with randomInt(0, 100) before it tries to draw a skill
     * card; setupBattle derives it from honor.
     */
    private int enemySkillChance;
    private int playerSkillChance;
    /**
     * Vertical slide offset of the player's pick in phase 1 and frame index into breakEffects in
     * phase 3.
     */
    private int playerCardStep;
    private int enemyCardStep;
    /**
     * Set by setAttackMode for the side whose cards break in phase 3: the loser, or both on a
     * draw.
     */
    private boolean enemyCardsBroken;
    private boolean playerCardsBroken;
    private int handCursor;
    /**
     * Bit i marks hand slot i: hint cards during finalizeSelection, then the player's own
     * selection, which dealHand later refills.
     */
    private int playerMask;
    private int playerPickCount;
    private int enemyMask;
    /**
     * Damage still to be taken from the defender's hp; tickDamage drains it in steps and the round
     * ends when it and recoil are both 0.
     */
    private int damage;
    /**
     * Hp the attacker loses from its own skill id 33; set in scaleDamage and cleared by
     * prepareTurn.
     */
    private int recoil;
    private int orderTimer;
    private int resultTimer;
    /**
     * Hero stats at the start of the result screen: the six rows in result screen order, then
     * experience at index 6.
     */
    private int[] resultStats;
    /**
     * Gains per result row still being counted up; -1 marks a row whose gain has been fully added.
     */
    private int[] statGains;
    private int[] gainSteps;
    /**
     * Six colors for the rising gain text; fadeStep indexes them and the gain text disappears once
     * fadeStep passes the last one.
     */
    private final int[] fadeColors = {16515843, 14357528, 12199469, 9975619, 7817560, 5659245};
    private int fadeStep;
    private boolean messageShowing;
    private int messageWidth;
    private int messageHeight;
    /**
     * Messages waiting while one is on screen; onInput shows the next on each key press in the
     * result state.
     */
    private Vector messageQueue;
    private String[] messageLines;
    private int teachPage;
    /**
     * Tutorial pages, each wrapped into lines; indexed by teachPage and then by line.
     */
    private String[][] teachText;
    private boolean teachShowing;
    /**
     * Room for four text lines plus 20 pixels of padding, matching the four lines per page that
     * loadTeachText sets.
     */
    public final int panelHeight = UiResources.fontMetrics.height() * 4 + 20;
    private int teachLinesPerPage;
    private int teachLine;
    private int reward;
    /**
     * Single animation slot created by loadAnimation; setupFighterAnim assigns this same object to
     * both playerAnim and enemyAnim.
     */
    private AnimSlot animSlot;
    private AnimSet animSet;
    private AnimSlot playerAnim;
    private AnimSlot enemyAnim;
    private int introCounter;
    /**
     * Animation action ids chosen by applyActionSet from the fighter's stance and side; drawing
     * and hit checks use them.
     */
    private int playerIdleAction;
    private int playerAttackAction;
    private int playerSkillAction;
    private int playerHurtAction;
    private int playerCastAction;
    private int enemyIdleAction;
    private int enemySkillAction;
    private int enemyAttackAction;
    private int enemyHurtAction;
    private int enemyCastAction;
    /**
     * Set by checkHitFrame when the attacker's animation reaches its striking frame; the defender
     * then shows its hurt action and is pushed back.
     */
    private boolean defenderHit;
    /**
     * Horizontal push of the defender in pixels, changed by 2 for each painted frame after the
     * hit; its sign follows the attack direction.
     */
    private int knockback;
    private int playerFrame;
    private int enemyFrame;
    private int frameDelay;
    /**
     * Counts 0 to bgTickPeriod - 1 and wraps, advanced once per idle arena paint.
     */
    private int bgTick;
    private int bgTickPeriod = 5;
    /**
     * While set, paintContent shifts each frame by one pixel to alternating sides.
     */
    private boolean shaking;
    private int shakeOffset;
    /**
     * Number of cards already spread during the deal; cards past it are drawn stacked on the last
     * dealt one.
     */
    private int dealStep;
    private boolean firstDeal;
    /**
     * Reveal progress in phase 1: values 0 to 5 show the picks one index per two frames before the
     * slide starts.
     */
    private int revealStep;
    /**
     * Experience and skill points earned from every enemy beaten in this battle, added up in
     * showBattleResult.
     */
    private int expGained;
    private int skillPointsGained;
    /**
     * Set in onTick only when a party member of kind 0 takes part; without it no experience or
     * skill points are collected after a won duel.
     */
    private boolean rewardsEnabled;
    private Image arrowImage;
    private Image[] breakEffects;
    /**
     * -1 hides the popups; tickMessage counts it up to 5 while each step lifts the popup by 3
     * pixels.
     */
    private int damagePopupStep;
    /**
     * Signed hp change shown over the player's panel: positive uses hitFrame, negative missFrame,
     * then the absolute value in digits.
     */
    public int playerHpDelta = 0;
    public int enemyHpDelta = 0;
    public Image backgroundImage;
    /**
     * Hand slot indices of the suggested pick, drawn with an arrow over the cards in
     * drawPlayerSide.
     */
    public int[] hintSlots = new int[3];
    /**
     * Damage of the last attack; tickDamage uses a tenth of it as the drain step when that exceeds
     * 60.
     */
    public int lastDamage;
    public Image battleSheet;
    public Image hpBarImage;

    /**
     * Draw digits at the position x,y.
     *
     * @param digits digits to display
     * @param x X position of the top/left corner
     * @param y Y position of the top/left corner
     */
    private void drawDigits(Graphics g, String digits, int x, int y)
    {
        // Digit frames start at digitFrameBase, so '0' maps to frame 18 and '9' to frame 27. All
        // digits advance by the width of frame 18, so the string must hold only '0' to '9'; for
        // example "25" draws frames 20 and 23 side by side, 10 pixels apart.
        int w = spriteRects[digitFrameBase][2];

        for (int i = 0; i < digits.length(); i++)
        {
            char chr = digits.charAt(i);
            // The character minus 48 is the digit value, so the frame index is digitFrameBase plus
            // that digit.
            drawSpriteFrame(g, chr - 48 + digitFrameBase, x, y, -1);
            // Each digit advances by the same width, so multi-digit numbers keep a fixed pitch
            // whatever the digit.
            x += w;
        }
    }

    /**
     * Draw one of the order number badges (frames 11 and up).
     */
    private void drawSpriteAt(Graphics g, int spriteIndex, int sx, int sy)
    {
        // Order numbers are 1-based and callers pass the number minus 1, so order 1 uses frame 11,
        // order 2 frame 12 and order 3 frame 13.
        spriteIndex = 11 + spriteIndex;

        int frameX = spriteRects[spriteIndex][0];
        int frameY = spriteRects[spriteIndex][1];
        int frameW = spriteRects[spriteIndex][2];
        int frameH = spriteRects[spriteIndex][3];
        GameUtil.drawImageAt(g, battleSheet, frameX, frameY, frameW, frameH, sx, sy);
    }

    /**
     * Draw a frame of the battle sheet, with a transform unless <code>transform</code> is -1.
     */
    private void drawSpriteFrame(Graphics g, int spriteIndex, int sx, int sy, int transform)
    {
        int frameX = spriteRects[spriteIndex][0];
        int frameY = spriteRects[spriteIndex][1];
        int frameW = spriteRects[spriteIndex][2];
        int frameH = spriteRects[spriteIndex][3];

        // -1 draws the region unchanged; any other value is passed to drawRegionPart as a
        // transform, as drawHpPanel does with 2 for the mirrored enemy panel.
        if (transform == -1)
        {
            GameUtil.drawImageAt(g, battleSheet, frameX, frameY, frameW, frameH, sx, sy);
            return;
        }
        GameUtil.getInstance().drawRegionPart(g, battleSheet, frameX, frameY, frameW, frameH, transform, sx, sy);
    }

    /**
     * Draw the sprite with the specified index, at the specified position.
     *
     * @param g Graphics device
     * @param spriteIndex Index of the sprite to be drawn
     * @param sx X coordinate of the top/left corner
     * @param sy Y coordinate of the top/left corner
     */
    private void drawSprite(Graphics g, int spriteIndex, int sx, int sy)
    {
        // Same result as drawSpriteFrame with transform -1; frames 0, 1 and 2 are the card face,
        // card back and selection highlight as the card methods use them.
        int frameX = spriteRects[spriteIndex][0];
        int frameY = spriteRects[spriteIndex][1];
        int frameW = spriteRects[spriteIndex][2];
        int frameH = spriteRects[spriteIndex][3];
        GameUtil.drawImageAt(g, battleSheet, frameX, frameY, frameW, frameH, sx, sy);
    }

    /**
     * Returns the sprite width for the specified sprite index.
     */
    private int getSpriteWidth(int spriteIndex)
    {
        // Callers use frame 0, the card face, to lay out cards, so its width of 37 sets the card
        // pitch.
        return spriteRects[spriteIndex][2];
    }

    /**
     * Returns the sprite height for the specified sprite index.
     */
    private int getSpriteHeight(int spriteIndex)
    {
        return spriteRects[spriteIndex][3];
    }

    /**
     * Prepares a fresh selection screen; both teams must already be filled, since their lengths
     * size the order arrays.
     */
    public final void onEnter()
    {
        playerOrder = new int[playerTeam.length];
        enemyOrder = new int[enemyTeam.length];
        screenState = 0;
        orderCursor = 0;
        playerOrderCount = 0;
        enemyOrderCount = 0;
        orderTimer = 0;
        playerOrderMask = 0;
        enemyOrderMask = 0;
        messageShowing = false;
        // The result screen counter restarts so its staged display begins from nothing.
        resultTimer = 0;

        // Each teachStage sets the reward handed to advanceTime in finishBattle. Only stage 0 also
        // lowers every enemy's affinity by 10 and every player's loyalty by 5, clamped at 0.
        switch (teachStage)
        {
            case 0:
                for (int i = 0; i < enemyTeam.length; i++)
                {
                    enemyTeam[i].energy = Math.max(0, enemyTeam[i].energy - 10);
                }
                for (int i = 0; i < playerTeam.length; i++)
                {
                    playerTeam[i].luck = Math.max(0, playerTeam[i].luck - 5);
                }
                reward = 1;
                return;
            case 1:
                reward = 1;
                return;
            case 2:
                reward = 10;
                return;
            case 3:
                reward = 1;
                break;
            // For other stages reward keeps whatever value it had before, which is 0 on a new
            // instance.
            default:
                break;
        }
    }

    /**
     * Attach the shared animation to a fighter; a positive side is the enemy.
     */
    private void setupFighterAnim(Role fighter, int side)
    {
        // A positive side is the enemy here, while applyActionSet uses 0 for the enemy and 1 for
        // the player, so the side value is translated.
        if (side > 0)
        {
            enemyAnim = animSlot;
            applyActionSet(enemyAnim, fighter.stance, 0);
            enemyFrame = 0;
            return;
        }
        if (fighter.kind == 0)
        {
        }
        // Both sides take the same shared slot; only the stored action ids and frame counters
        // differ per side.
        playerAnim = animSlot;
        applyActionSet(playerAnim, fighter.stance, 1);
        playerFrame = 0;
    }

    /**
     * Choose the animation actions of one side (1 = player, else enemy).
     */
    private void applyActionSet(AnimSlot slot, int weaponType, int side)
    {
        // Defaults apply to weapon types outside 0 to 3: every action is 0 except the cast action
        // 7.
        int idle = 0;
        int attack = 0;
        int hurt = 0;
        int cast = 7;
        int skill = 0;
        switch (weaponType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                // Enemy actions are 0 to 3 and player actions 4 to 7, so each side uses its own
                // group of the shared animation set.
                if (side == 0)
                {
                    idle = 0;
                    skill = 3;
                    hurt = 2;
                    attack = 1;
                    cast = 3;
                    break;
                }
                idle = 4;
                skill = 7;
                hurt = 6;
                attack = 5;
                cast = 7;
                break;
            default:
                break;
        }
        if (side == 1)
        {
            playerIdleAction = idle;
            playerAttackAction = attack;
            playerHurtAction = hurt;
            playerCastAction = cast;
            playerSkillAction = skill;
        }
        else
        {
            enemyIdleAction = idle;
            enemyAttackAction = attack;
            enemyHurtAction = hurt;
            enemyCastAction = cast;
            enemySkillAction = skill;
        }
        // The slot starts on the idle action of the side set up last.
        slot.setAction(idle);
    }

    public static void releaseStatic()
    {
        // Lets the next battle start with empty teams; addPlayer and addEnemy then rebuild them
        // from one member.
        enemyTeam = null;
        playerTeam = null;
    }

    /**
     * Add an opponent.
     */
    public static void addEnemy(Npc enemy)
    {
        // The array grows by one per call and keeps call order, which is also the top-to-bottom
        // order on the selection screen.
        if (enemyTeam == null)
        {
            enemyTeam = new Npc[1];
            enemyTeam[0] = enemy;
            return;
        }
        Npc[] old = enemyTeam;
        enemyTeam = new Npc[old.length + 1];
        System.arraycopy(old, 0, enemyTeam, 0, old.length);
        enemyTeam[old.length] = enemy;
    }

    /**
     * Add a member of the player's party.
     */
    public static void addPlayer(Role player)
    {
        // Same growth as addEnemy; index 0 is the first member added, which finishBattle does not
        // heal.
        if (playerTeam == null)
        {
            playerTeam = new Role[1];
            playerTeam[0] = player;
            return;
        }
        Role[] old = playerTeam;
        playerTeam = new Role[old.length + 1];
        System.arraycopy(old, 0, playerTeam, 0, old.length);
        playerTeam[old.length] = player;
    }

    /**
     * Initialize fight
     */
    private void setupBattle()
    {
        // Runs at the start of the fight and again whenever a new fighter enters, so all per-duel
        // state is reset here.
        introCounter = -1;
        slideX = 240;
        // Fresh arrays hold only zeros, so the first dealHand call draws a card for every slot.
        enemyHand = makeOrderArray(enemyFighter);
        playerHand = makeOrderArray(playerFighter);
        // Honor shifts the skill card chance: honor 0 gives 100 / 50 = 2 and honor 150 gives 250 /
        // 50 = 5.
        enemySkillChance = (100 + enemyFighter.honor) / 50;
        playerSkillChance = (100 + playerFighter.honor) / 50;
        enemyPick = new int[3];
        playerPick = new int[3];
        // Makes prepareTurn start the deal animation of phase 6 instead of going straight to card
        // selection.
        firstDeal = true;
        // Deals both hands now, before the intro stage and fighter animations are reset below.
        prepareTurn();
        battleStage = 0;
        slideX = 240;
        slideY = -69;
        endTimer = 0;
        // Skills left running by a previous fighter or battle would otherwise keep changing damage
        // and outcomes.
        clearSkillFlags(enemyFighter);
        clearSkillFlags(playerFighter);
        setupFighterAnim(playerFighter, 0);
        setupFighterAnim(enemyFighter, 1);
        // Both slots point to the same object, so these positions set one slot; drawing calls also
        // pass 120 and 160 directly.
        enemyAnim.x = 120;
        enemyAnim.y = 160;
        playerAnim.x = 120;
        playerAnim.y = 160;
        playerAnim.setAction(playerAttackAction);
        enemyAnim.setAction(enemyAttackAction);
    }

    /**
     * Set all skills of a character to not active.
     */
    private static void clearSkillFlags(Role character)
    {
        // Fighters without skills are left alone; every other skill is marked as not running.
        if (character.skills == null)
        {
            return;
        }
        for (int i = 0; i < character.skills.length; i++)
        {
            character.skills[i].active = false;
        }
    }

    /**
     * Create an empty hand; its size grows with the fighter's agility.
     */
    private static int[] makeOrderArray(Role fighter)
    {
        // Hand size is 5 plus one card per 100 agility, capped at 8: agility 0 gives 5, 150 gives
        // 6 and 300 or more gives 8.
        return new int[Math.min(8, 5 + fighter.agility / 100)];
    }

    /**
     * Fixed enemy hand for each tutorial page
     */
    private int[] teachEnemyHand()
    {
        // Each tutorial page deals a fixed hand of six cards, already sorted except page 5; values
        // 10 and 11 are skill cards 0 and 1. Pages past 7 give null.
        switch (teachPage)
        {
            case 0:
                return new int[]{2, 3, 4, 5, 8, 9};
            case 1:
                return new int[]{1, 4, 5, 5, 8, 9};
            case 2:
                return new int[]{1, 3, 4, 5, 8, 9};
            case 3:
                return new int[]{3, 3, 4, 5, 8, 9};
            case 4:
                return new int[]{1, 4, 5, 7, 8, 9};
            case 5:
                return new int[]{1, 4, 5, 2, 8, 10};
            case 6:
            case 7:
                return new int[]{1, 1, 6, 2, 8, 11};
            default:
                return null;
        }
    }

    /**
     * Fixed player hand for each tutorial page
     */
    private int[] teachPlayerHand()
    {
        // Player tutorial hands pair with the enemy hands of the same page and with the fixed
        // picks in fillPlayerFormation.
        switch (teachPage)
        {
            case 0:
                return new int[]{3, 3, 3, 5, 8, 9};
            case 1:
                return new int[]{4, 6, 7, 5, 8, 9};
            case 2:
                return new int[]{2, 2, 1, 4, 6, 9};
            case 3:
                return new int[]{1, 4, 5, 6, 8, 9};
            case 4:
                return new int[]{1, 4, 6, 6, 6, 9};
            case 5:
                return new int[]{1, 4, 6, 6, 6, 9};
            case 6:
            case 7:
                return new int[]{1, 4, 6, 9, 9, 9};
            default:
                return null;
        }
    }

    /**
     * Deal new cards for the next round.
     */
    private void prepareTurn()
    {
        // Each new deal in tutorial mode moves to the next page and shows its text, so the page
        // and its fixed hands stay in step.
        if (teachStage == 4)
        {
            advanceTeach();
        }
        // Enemy first, then player; each call refills the slots played last round and clears that
        // side's selection.
        dealHand(0);
        dealHand(1);
        // Leftover damage and recoil from the last round must not carry into the next.
        damage = 0;
        recoil = 0;
        if (firstDeal)
        {
            dealStep = 0;
            phase = 6;
            firstDeal = false;
            return;
        }
        // Later rounds skip the deal animation and go straight to choosing, with the hint computed
        // now.
        phase = 0;
        finalizeSelection();
    }

    /**
     * Refill the used cards of one side (0 = enemy, 1 = player).
     */
    private void dealHand(int side)
    {
        // Side 0 is the enemy and 1 the player.
        switch (side)
        {
            case 0:
                if (teachStage == 4)
                {
                    enemyHand = teachEnemyHand();
                }
                else
                {
                    for (int i = 0; i < enemyHand.length; i++)
                    {
                        // Empty slots and slots marked as played are redrawn; enemyMask still
                        // holds the cards decideEnemyPick used last round.
                        if (enemyHand[i] == 0 || (enemyMask & 1 << i) != 0)
                        {
                            enemyHand[i] = pickAction(enemyFighter.combatLevel(), enemyFighter, enemyHand, enemySkillChance);
                        }
                    }
                }
                // Sorting keeps skill cards at the right end, where the pick scans and
                // fillSelectionFromOrder expect them.
                sortAscending(enemyHand);
                enemyMask = 0;
                enemyCombo = 0;
                return;
            case 1:
                if (teachStage == 4)
                {
                    playerHand = teachPlayerHand();
                }
                else
                {
                    for (int i = 0; i < playerHand.length; i++)
                    {
                        // playerMask here holds the player's own last selection, since
                        // finalizeSelection cleared the hint marks before the player chose.
                        if (playerHand[i] == 0 || (playerMask & 1 << i) != 0)
                        {
                            playerHand[i] = pickAction(playerFighter.combatLevel(), playerFighter, playerHand, playerSkillChance);
                        }
                    }
                }
                sortAscending(playerHand);
                playerMask = 0;
                // Clearing the count and mask lets the player choose three new cards.
                playerPickCount = 0;
                playerCombo = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Insertion sort, ascending.
     */
    private static void sortAscending(int[] values)
    {
        // Each value is moved before the first element larger than it, so equal values keep their
        // order. Example [5, 2, 9, 2]: 2 goes before 5, 9 stays, the last 2 goes after the first
        // 2, giving [2, 2, 5, 9].
        for (int i = 1; i < values.length; i++)
        {
            int value = values[i];
            int j = 0;
            while (j < i)
            {
                if (value >= values[j])
                {
                    j++;
                    continue;
                }
                for (int k = i; k > j; k--)
                {
                    values[k] = values[k - 1];
                }
                values[j] = value;
                break;
            }
        }
    }

    /**
     * Count the skill cards (values of 10 and more) in a hand.
     */
    private static int countSkillSlots(int[] cards)
    {
        // Values 10 and above are skill cards; pickAction stops drawing skills once a hand holds
        // three.
        int count = 0;
        for (int i = 0; i < cards.length; i++)
        {
            if (cards[i] >= 10)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the hand holds a usable skill card whose level is 0.
     */
    private static boolean hasAttackable(int[] cards, Role fighter)
    {
        // The scan goes from the right, where sorted skill cards are found first. A level 0 skill
        // card counts only if the owner is an Npc, or a Hero that has learned that
        // skill's id.
        for (int i = cards.length - 1; i >= 0; i--)
        {
            if (cards[i] >= 10 && fighter.skills[cards[i] - 10].level == 0
                    && (fighter instanceof Npc || fighter instanceof Hero
                    && (fighter.skillMask & 1L << fighter.skills[cards[i] - 10].gestureId) != 0L))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the fighter has a leveled skill of its own weapon type.
     */
    private static boolean hasReadySkill(Role fighter)
    {
        if (fighter.skills != null)
        {
            for (int i = 0; i < fighter.skills.length; i++)
            {
                // Only skills of the fighter's own weapon type with a level above 0 and an id of 36
                // or less count, under the same Npc or learned-id rule as hasAttackable.
                if (fighter.skills[i].level > 0 && fighter.skills[i].width == fighter.stance
                        && fighter.skills[i].gestureId <= 36
                        && (fighter instanceof Npc || fighter instanceof Hero
                        && (fighter.skillMask & 1L << fighter.skills[i].gestureId) != 0L))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draw a random card: a skill card (value + 10) or a number from 1 to 9.
     *
     * @param level fighter's combat level, shifts the number odds
     * @param fighter owner of the hand
     * @param hand current hand
     * @param skillChance chance in percent to draw a skill card
     */
    private int pickAction(int level, Role fighter, int[] hand, int skillChance)
    {
        // Weights for low, middle and high numbers; level 150 gives 90, 100 and 110, so higher
        // levels draw high cards more often.
        int lowWeight = 100 - level / 15;
        int highWeight = 100 + level / 15;

        // A skill card is tried only if the random roll is within skillChance, the fighter has a
        // drawable skill and fewer than three skill cards are held.
        if (GameUtil.randomInt(0, 100) <= skillChance && fighter.skills != null
                && hasUsableSkill(fighter) && countSkillSlots(hand) < 3)
        {
            // Without a level 0 skill card in hand, any learned skill of the fighter's stance or
            // of level 0 with id up to 36 may be drawn; the loop ends because hasUsableSkill
            // proved such a skill exists.
            if (!hasAttackable(hand, fighter))
            {
                int index;
                do
                {
                    index = GameUtil.randomInt(0, fighter.skills.length);
                }
                while (fighter.skills[index].width != fighter.stance && fighter.skills[index].level != 0
                        || fighter.skills[index].gestureId > 36
                        || !(fighter instanceof Npc) && (!(fighter instanceof Hero)
                        || (fighter.skillMask & 1L << fighter.skills[index].gestureId) == 0L));
                // Skill cards are stored as skill index plus 10, keeping them above every number
                // card.
                return index + 10;
            }
            // When the hand already has a level 0 skill card, only skills of the fighter's own
            // stance are drawn, and only if hasReadySkill found a leveled one, which guarantees
            // the loop ends.
            if (hasReadySkill(fighter))
            {
                int index;
                do
                {
                    index = GameUtil.randomInt(0, fighter.skills.length);
                }
                while (fighter.skills[index].width != fighter.stance || fighter.skills[index].gestureId > 36
                        || !(fighter instanceof Npc) && (!(fighter instanceof Hero)
                        || (fighter.skillMask & 1L << fighter.skills[index].gestureId) == 0L));
                return index + 10;
            }
        }

        int chance;
        // One roll across the total weight picks the band: up to lowWeight gives 1 to 3, the next
        // 100 give 4 to 6, the rest 7 to 9.
        if ((chance = GameUtil.randomInt(1, lowWeight + 100 + highWeight)) <= lowWeight)
        {
            return GameUtil.randomInt(1, 4);
        }
        if (chance <= lowWeight + 100)
        {
            return GameUtil.randomInt(4, 7);
        }
        if (chance <= lowWeight + 100 + highWeight)
        {
            return GameUtil.randomInt(7, 10);
        }
        return 0;
    }

    /**
     * Whether the fighter has any skill that may be drawn as a card.
     */
    private static boolean hasUsableSkill(Role fighter)
    {
        if (fighter.skills != null)
        {
            for (int i = 0; i < fighter.skills.length; i++)
            {
                // A skill qualifies when it matches the stance or has level 0, has both pattern
                // values nonzero and an id up to 36, and is usable by this fighter type.
                if ((fighter.skills[i].width == fighter.stance || fighter.skills[i].level == 0)
                        && fighter.skills[i].offset[0] != 0 && fighter.skills[i].offset[1] != 0
                        && fighter.skills[i].gestureId <= 36
                        && (fighter instanceof Npc || fighter instanceof Hero
                        && (fighter.skillMask & 1L << fighter.skills[i].gestureId) != 0L))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Work out the best three cards of the player's hand, used as a hint.
     */
    private void suggestPlayerPick()
    {
        // bestKind is -1 with no group, 1 for a pair and 3 for a triple; counts tracks number
        // cards 1 to 9 and present holds one bit per card value.
        int bestKind = -1;
        int bestValue = -1;
        int present = 0;
        int[] counts = new int[9];
        int skillIndex = 0;

        // The hand is sorted, so scanning from the right meets skill cards first and then numbers
        // from high to low, so the first pair or triple found has the highest value.
        for (int i = playerHand.length - 1; i >= 0; i--)
        {
            int card = playerHand[i];
            present |= 1 << card;
            if (card >= 10)
            {
                skillIndex = card - 10;
                // The first skill card that is not already running becomes the pick's third card
                // and ends the scan, so lower cards are not counted.
                if (playerFighter.skills != null && !playerFighter.skills[skillIndex].active)
                {
                    playerMask |= 1 << i;
                    playerPick[2] = card;
                    playerCombo = 4;
                    break;
                }
            }
            else
            {
                counts[card - 1]++;
                if (counts[card - 1] > 2)
                {
                    // The first triple found wins because later ones are lower; bestKind 3 then
                    // blocks pairs from replacing it.
                    if (bestKind <= 2)
                    {
                        bestValue = card;
                    }
                    else if (bestKind == 3 && bestValue < card)
                    {
                        bestValue = card;
                    }
                    bestKind = 3;
                }
                else if (counts[card - 1] == 2)
                {
                    if (bestKind == 2 && bestValue < card)
                    {
                        bestValue = card;
                        bestKind = 1;
                    }
                    else if (bestKind < 1)
                    {
                        bestValue = card;
                        bestKind = 1;
                    }
                }
            }
        }

        // With skill id 30 running, the highest number card is played three times and counts as a
        // triple, overriding every other choice.
        if (hasFormationSkill(playerFighter))
        {
            for (int i = playerHand.length - 1; i >= 0; i--)
            {
                if (playerHand[i] < 10)
                {
                    int card = playerHand[i];
                    playerPick[2] = card;
                    playerPick[1] = card;
                    playerPick[0] = card;
                    playerMask |= 1 << i;
                    // The two slots left of the chosen card are marked too, so three slots are
                    // used up and refilled after the round.
                    playerMask |= 1 << i - 1;
                    playerMask |= 1 << i - 2;
                    playerCombo = 3;
                    return;
                }
            }
        }

        // Computed before the branches, though a run is used only when there is no skill pick or
        // triple.
        int run = findFullRun(present);
        // Priority is skill card, then triple, then run, then pair, then the three highest loose
        // cards.
        if (playerCombo == 4)
        {
            placePlayerSkill(playerFighter.skills[skillIndex]);
            return;
        }
        if (bestKind == 3)
        {
            placePlayerTriple(bestValue);
            playerCombo = 3;
            return;
        }
        if (run >= 0)
        {
            placePlayerRun(run);
            playerCombo = 2;
            return;
        }
        if (bestKind == 1)
        {
            placePlayerPair(bestValue);
            playerCombo = 1;
            return;
        }
        placePlayerRest();
        playerCombo = 0;
    }

    /**
     * Pick the two cards of a skill's pattern from the player's hand.
     */
    private void placePlayerSkill(Gesture skill)
    {
        // The skill card is already in index 2, so only two more cards are chosen here, into
        // indices 0 and 1.
        int count = 0;
        int[] pattern = skill.offset;
        int matched = 0;

        for (int i = 0; i < playerHand.length; i++)
        {
            // Each pattern value is taken once, from the lowest matching slot; with pattern {3, 7}
            // and hand [2, 3, 5, 7, 12] the picks are 3 and 7.
            if (playerHand[i] == pattern[0] && (matched & 1) == 0)
            {
                playerPick[count] = playerHand[i];
                playerMask |= 1 << i;
                matched |= 1;
                if (++count >= 2)
                {
                    return;
                }
            }
            else if (playerHand[i] == pattern[1] && (matched & 2) == 0)
            {
                playerPick[count] = playerHand[i];
                playerMask |= 1 << i;
                matched |= 2;
                if (++count >= 2)
                {
                    return;
                }
            }
        }

        // Any pattern value not in hand is replaced by the lowest unmarked number cards, so the
        // pick always holds two numbers.
        for (int i = 0; i < playerHand.length; i++)
        {
            if (playerHand[i] < 10 && (playerMask & 1 << i) == 0)
            {
                playerPick[count] = playerHand[i];
                playerMask |= 1 << i;
                if (++count >= 2)
                {
                    return;
                }
            }
        }
    }

    private void placePlayerTriple(int value)
    {
        int count = 0;
        // Takes the first three slots holding the value, which are adjacent in a sorted hand.
        for (int i = 0; i < playerHand.length; i++)
        {
            if (playerHand[i] == value)
            {
                playerPick[count] = value;
                playerMask |= 1 << i;
                if (++count >= 3)
                {
                    return;
                }
            }
        }
    }

    /**
     * Choose the enemy's three cards for this round.
     */
    private void decideEnemyPick()
    {
        // Uses the same ranking as suggestPlayerPick, but its result is the enemy's real play,
        // stored in enemyPick, enemyMask and enemyCombo.
        int bestKind = -1;
        int bestValue = -1;
        int present = 0;
        int[] counts = new int[9];
        int skillIndex = 0;

        for (int i = enemyHand.length - 1; i >= 0; i--)
        {
            int card = enemyHand[i];
            present |= 1 << card;
            if (card >= 10)
            {
                skillIndex = card - 10;
                // The enemy also plays the first skill card found from the right that is not
                // running yet.
                if (enemyFighter.skills != null && !enemyFighter.skills[skillIndex].active)
                {
                    enemyMask |= 1 << i;
                    enemyPick[2] = card;
                    enemyCombo = 4;
                    break;
                }
            }
            else
            {
                counts[card - 1]++;
                if (counts[card - 1] > 2)
                {
                    if (bestKind <= 2)
                    {
                        bestValue = card;
                    }
                    else if (bestKind == 3 && bestValue < card)
                    {
                        bestValue = card;
                    }
                    bestKind = 3;
                }
                else if (counts[card - 1] == 2)
                {
                    if (bestKind == 2 && bestValue < card)
                    {
                        bestValue = card;
                        bestKind = 1;
                    }
                    else if (bestKind < 1)
                    {
                        bestValue = card;
                        bestKind = 1;
                    }
                }
            }
        }

        // The running skill id 30 makes the enemy play its highest number card three times.
        if (hasFormationSkill(enemyFighter))
        {
            for (int i = enemyHand.length - 1; i >= 0; i--)
            {
                if (enemyHand[i] < 10)
                {
                    int card = enemyHand[i];
                    enemyPick[2] = card;
                    enemyPick[1] = card;
                    enemyPick[0] = card;
                    enemyMask |= 1 << i;
                    enemyMask |= 1 << i - 1;
                    enemyMask |= 1 << i - 2;
                    enemyCombo = 3;
                    return;
                }
            }
        }

        // enemyCombo was reset to 0 in dealHand, so 4 here means a skill card was chosen in the
        // scan.
        int run = findFullRun(present);
        if (enemyCombo == 4)
        {
            placeEnemySkill(enemyFighter.skills[skillIndex]);
            return;
        }
        if (bestKind == 3)
        {
            placeEnemyTriple(bestValue);
            enemyCombo = 3;
            return;
        }
        if (run >= 0)
        {
            placeEnemyRun(run);
            enemyCombo = 2;
            return;
        }
        if (bestKind == 1)
        {
            placeEnemyPair(bestValue);
            enemyCombo = 1;
            return;
        }
        placeEnemyRest();
        enemyCombo = 0;
    }

    /**
     * Pick the two cards of a skill's pattern from the enemy's hand.
     */
    private void placeEnemySkill(Gesture skill)
    {
        // Mirrors placePlayerSkill for the enemy hand; index 2 already holds the skill card.
        int count = 0;
        int[] pattern = skill.offset;
        int matched = 0;

        for (int i = 0; i < enemyHand.length; i++)
        {
            if (enemyHand[i] == pattern[0] && (matched & 1) == 0)
            {
                enemyPick[count] = enemyHand[i];
                enemyMask |= 1 << i;
                matched |= 1;
                if (++count >= 2)
                {
                    return;
                }
            }
            else if (enemyHand[i] == pattern[1] && (matched & 2) == 0)
            {
                enemyPick[count] = enemyHand[i];
                enemyMask |= 1 << i;
                matched |= 2;
                if (++count >= 2)
                {
                    return;
                }
            }
        }

        for (int i = 0; i < enemyHand.length; i++)
        {
            if (enemyHand[i] < 10 && (enemyMask & 1 << i) == 0)
            {
                enemyPick[count] = enemyHand[i];
                enemyMask |= 1 << i;
                if (++count >= 2)
                {
                    return;
                }
            }
        }
    }

    /**
     * Highest start value of three consecutive numbers present in the bit set, or -1.
     */
    private static int findFullRun(int bits)
    {
        // Tests three adjacent value bits from the highest start down; number cards set bits 1 to
        // 9, so start 7 covers 7, 8, 9. Example present bits 3, 4, 5 and 8 return 3.
        for (int i = 7; i >= 0; i--)
        {
            if ((bits & 7 << i) == 7 << i)
            {
                return i;
            }
        }
        return -1;
    }

    private void placeEnemyTriple(int value)
    {
        int count = 0;
        // Like placePlayerTriple, but on the enemy side.
        for (int i = 0; i < enemyHand.length; i++)
        {
            if (enemyHand[i] == value)
            {
                enemyPick[count] = value;
                enemyMask |= 1 << i;
                if (++count >= 3)
                {
                    return;
                }
            }
        }
    }

    private void placeEnemyRun(int value)
    {
        int count = 0;
        // Walking the sorted hand while the wanted value steps up skips duplicates: hand [1, 3, 3,
        // 4, 5, 9] with start 3 picks 3, 4 and 5.
        for (int i = 0; i < enemyHand.length; i++)
        {
            if (enemyHand[i] == value)
            {
                enemyPick[count] = enemyHand[i];
                enemyMask |= 1 << i;
                count++;
                value++;
                if (count >= 3)
                {
                    return;
                }
            }
        }
    }

    private void placePlayerRun(int value)
    {
        int count = 0;
        // Run picks come out in ascending order, which formationType requires to recognise a run.
        for (int i = 0; i < playerHand.length; i++)
        {
            if (playerHand[i] == value)
            {
                playerPick[count] = playerHand[i];
                playerMask |= 1 << i;
                count++;
                value++;
                if (count >= 3)
                {
                    return;
                }
            }
        }
    }

    private void placeEnemyPair(int value)
    {
        int count = 0;
        // First the two matching cards, then the highest unmarked number card as the third; with
        // pair 5 in [2, 5, 5, 8, 11] the pick is 5, 5, 8.
        for (int i = 0; i < enemyHand.length; i++)
        {
            if (enemyHand[i] == value)
            {
                enemyPick[count] = enemyHand[i];
                enemyMask |= 1 << i;
                if (++count >= 2)
                {
                    break;
                }
            }
        }
        // Scanning from the right takes the highest remaining number and skips skill cards.
        for (int i = enemyHand.length - 1; i >= 0; i--)
        {
            if ((enemyMask & 1 << i) == 0 && enemyHand[i] < 10)
            {
                enemyPick[count] = enemyHand[i];
                enemyMask |= 1 << i;
                return;
            }
        }
    }

    private void placePlayerPair(int value)
    {
        int count = 0;
        // Same filling as placeEnemyPair on the player hand, used only for the hint.
        for (int i = 0; i < playerHand.length; i++)
        {
            if (playerHand[i] == value)
            {
                playerPick[count] = playerHand[i];
                playerMask |= 1 << i;
                if (++count >= 2)
                {
                    break;
                }
            }
        }
        for (int i = playerHand.length - 1; i >= 0; i--)
        {
            if ((playerMask & 1 << i) == 0 && playerHand[i] < 10)
            {
                playerPick[count] = playerHand[i];
                playerMask |= 1 << i;
                return;
            }
        }
    }

    private void placeEnemyRest()
    {
        int count = 0;
        // Takes the three highest unmarked number cards from the right, so the pick ends in
        // descending order, e.g. 9, 6, 4 from [1, 2, 4, 6, 9, 11].
        for (int i = enemyHand.length - 1; i >= 0; i--)
        {
            if ((enemyMask & 1 << i) == 0 && enemyHand[i] < 10)
            {
                enemyPick[count] = enemyHand[i];
                enemyMask |= 1 << i;
                if (++count >= 3)
                {
                    return;
                }
            }
        }
    }

    private void placePlayerRest()
    {
        int count = 0;
        // Same as placeEnemyRest for the player hint.
        for (int i = playerHand.length - 1; i >= 0; i--)
        {
            if ((playerMask & 1 << i) == 0 && playerHand[i] < 10)
            {
                playerPick[count] = playerHand[i];
                playerMask |= 1 << i;
                if (++count >= 3)
                {
                    return;
                }
            }
        }
    }

    /**
     * Draw the graphics
     */
    public final void paintContent(Graphics g)
    {
        // The shift alternates between -1 and 1 on each paint while shaking is set.
        if (shaking)
        {
            shakeOffset = shakeOffset == -1 ? 1 : -1;
            g.translate(shakeOffset, 0);
        }
        // Order selection and result screen draw full screens; the battle state layers arena, both
        // sides and an end dialog or tutorial page.
        switch (screenState)
        {
            case 0:
                drawOrderSelect(g);
                break;
            case 1:
                Role.drawWindow(g, 0, 0, 240, 320, true);
                drawArena(g);
                drawEnemySide(g);
                drawPlayerSide(g);
                // Once a fighter has fallen, the winner dialog replaces the tutorial page.
                if (battleStage == 2)
                {
                    drawBattleEndDialog(g);
                    break;
                }
                if (battleStage != 0 && teachShowing)
                {
                    drawTeachPage(g);
                }
                break;
            case 2:
                drawResultScreen(g);
                break;
            case 3:
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                String text = "游戏失败";
                g.drawString(text, (240 - UiResources.fontMetrics.stringWidth(text)) / 2,
                        (320 - UiResources.fontMetrics.height()) / 2, 0);
                break;
            }
            default:
                break;
        }
        // A message box is drawn above whatever state is showing.
        if (messageShowing)
        {
            drawMessage(g);
        }
    }

    private void drawResultScreen(Graphics g)
    {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        // battleResult 0 shows the victory title, any other value the defeat title.
        if (battleResult == 0)
        {
            Assets.drawTitle(g, "战斗胜利");
        }
        else
        {
            Assets.drawTitle(g, "战斗失败");
        }

        String[] labels = {"内功", "轻功", "掌法", "剑法", "棍法", "暗器"};
        Role hero = MainCanvas.instance.hero;
        // Caps in the same order as the six labels and as resultStats, which enterResult fills
        // from the hero's bonus fields.
        int[] maxStats = {hero.capSlot5, hero.capSlot6, hero.capSlot0, hero.capSlot1, hero.capSlot2, hero.capSlot3};

        Role.drawPanel(g, 10, UiResources.fontMetrics.height() + 20, 220, 228);
        g.setColor(16777215);

        // Rows start at y 87 and step one font height plus 4.
        int y = 87;
        int lineHeight = UiResources.fontMetrics.height() + 4;

        for (int i = 0; i < labels.length; i++)
        {
            Role.drawAttrLabel(g, labels[i], 20, y);
            // The display is staged by resultTimer: bars appear at 5 and numbers at 10.
            if (resultTimer >= 5)
            {
                Role.drawBar(g, 52, y + 2, resultStats[i], maxStats[i]);
            }
            if (resultTimer >= 10)
            {
                // Zero gain is drawn in white; a pending gain or one marked -1 as finished is
                // drawn in red.
                if (statGains[i] <= 0 && statGains[i] != -1)
                {
                    g.setColor(16777215);
                }
                else
                {
                    g.setColor(16711680);
                }
                g.drawString("" + resultStats[i], 165, y, 0);
                // The gain text rises one pixel per fadeStep and changes color each step until the
                // six colors are used up.
                if (fadeStep < fadeColors.length && statGains[i] > 0)
                {
                    g.setColor(fadeColors[fadeStep]);
                    g.drawString("+" + statGains[i], 190, y - fadeStep, 0);
                }
            }
            y += lineHeight;
        }

        // Experience has its own row below the stat panel and uses index 6 of the result arrays.
        Role.drawAttrLabel(g, "经验", 85, 244);
        if (resultTimer >= 10)
        {
            if (statGains[6] <= 0 && statGains[6] != -1)
            {
                g.setColor(16777215);
            }
            else
            {
                g.setColor(16711680);
            }
            g.drawString("" + resultStats[6], 125, 244, 0);
            // Unlike the stat rows, the experience gain is shown whatever its value, even 0.
            if (fadeStep < fadeColors.length)
            {
                g.setColor(fadeColors[fadeStep]);
                int width = UiResources.fontMetrics.stringWidth(Integer.toString(resultStats[6]));
                g.drawString("+" + statGains[6], 125 + width + 3, 244 - fadeStep, 0);
            }
        }

        GameUtil.drawButtonPair(g, 2, -1, 5);
    }

    /**
     * Tutorial window
     */
    private void drawTeachPage(Graphics g)
    {
        // The panel is centered vertically; lines are drawn from teachLine until four are shown or
        // the page ends.
        int y = 320 - panelHeight >> 1;
        Assets.drawFrame(g, 20, y, 200, panelHeight);
        y += 10;
        g.setColor(16777215);
        for (int line = teachLine; line < teachLine + teachLinesPerPage; line++)
        {
            if (line >= teachText[teachPage].length)
            {
                return;
            }
            g.drawString(teachText[teachPage][line], 30, y, 0);
            y += UiResources.fontMetrics.height();
        }
    }

    /**
     * Message box
     */
    private void drawMessage(Graphics g)
    {
        // The box is centered on the screen; the text block is centered inside it vertically with
        // a 10 pixel left margin.
        int x = 240 - messageWidth >> 1;
        int y = 320 - messageHeight >> 1;
        Assets.drawFrame(g, x, y, messageWidth, messageHeight);
        x += 10;
        int textY = y + (messageHeight - messageLines.length * UiResources.fontMetrics.height() >> 1);
        g.setColor(16777215);
        for (int i = 0; i < messageLines.length; i++)
        {
            g.drawString(messageLines[i], x, textY, 0);
            textY += UiResources.fontMetrics.height();
        }
    }

    /**
     * Show a message, or queue it while another one is showing.
     */
    private void showMessage(String message)
    {
        // A second message is queued instead of replacing the one on screen; onInput shows the
        // queued ones in order.
        if (messageShowing)
        {
            if (messageQueue == null)
            {
                messageQueue = new Vector();
            }
            messageQueue.addElement(message);
            return;
        }
        messageShowing = true;
        messageLines = null;
        // Lines are separated by '|'; the width is the widest line plus 20 and the height is one
        // line more than the text needs.
        messageLines = GameUtil.splitString(message, '|');
        messageWidth = 0;
        for (int i = 0; i < messageLines.length; i++)
        {
            int width;
            if ((width = UiResources.fontMetrics.stringWidth(messageLines[i])) + 20 > messageWidth)
            {
                messageWidth = width + 20;
            }
        }
        messageHeight = UiResources.fontMetrics.height() * (messageLines.length + 1);
    }

    /**
     * Dialog showing the winner
     */
    private void drawBattleEndDialog(Graphics g)
    {
        Image portrait;
        // The defeated enemy's hp decides the winner's portrait: the player's if the enemy is at 0
        // or below, else the enemy's.
        if (enemyFighter.health <= 0)
        {
            portrait = playerFighter.portrait;
        }
        else
        {
            portrait = enemyFighter.portrait;
        }
        int h = portrait.getHeight() + 6;
        // Room for the portrait, a 40 pixel gap, the winner mark and 16 pixels of margin.
        int w = portrait.getWidth() + 40 + spriteRects[winnerMarkFrame][2] + 16;
        int x = (240 - w) / 2;
        int y = (320 - h) / 2;
        GameUtil.drawDarkBox(g, x, y, w, h);
        g.drawImage(portrait, x + 2, y + h - portrait.getHeight() - 2, 0);
        drawSpriteFrame(g, winnerMarkFrame, x + portrait.getHeight() + 25, y + h - spriteRects[winnerMarkFrame][3] - 8, -1);
    }

    /**
     * Screen for choosing the fighting order
     */
    private void drawOrderSelect(Graphics g)
    {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        // The enemy column is at x 184 with no cursor (-1); the player column at x 15 shows the
        // arrow at orderCursor.
        drawTeamList(g, 184, enemyTeam, enemyOrder, -1);
        drawTeamList(g, 15, playerTeam, playerOrder, orderCursor);
        if (screenState == 0)
        {
            g.setColor(16777215);
            g.drawString("请选择出战顺序",
                    240 - UiResources.fontMetrics.stringWidth("请选择上场顺序") >> 1, 5, 0);
            int w = spriteRects[orderPromptFrame][2];
            int h = spriteRects[orderPromptFrame][3];
            int x = (240 - w) / 2;
            int y = (320 - h) / 2 + 10;
            drawSpriteFrame(g, orderPromptFrame, x, y, -1);
        }
    }

    /**
     * Draw one team as a column of portraits
     */
    private void drawTeamList(Graphics g, int x, Role[] team, int[] order, int cursor)
    {
        // Each entry takes a 48 pixel portrait, a name line and 5 pixels; with a 16 pixel font and
        // three members the step is 69 and the column starts at (320 - 207) / 2 + 15 = 71.
        int step = 48 + UiResources.fontMetrics.height() + 5;
        int y = (320 - team.length * step >> 1) + 15;

        for (int i = 0; i < team.length; i++)
        {
            GameUtil.drawImageAt(g, team[i].portrait, 0, 0, 36, 48, x, y);
            g.setColor(16777215);
            g.drawRect(x, y, 36, 48);
            // Order badges show only during selection and only for slots that have a number.
            if (order[i] != 0 && screenState == 0)
            {
                drawSpriteAt(g, order[i] - 1, x + 2, y + 2);
            }
            g.setColor(16777215);
            g.drawString(team[i].name, x + (36 - UiResources.fontMetrics.stringWidth(team[i].name) >> 1), y + 48 + 2, 0);
            if (i == cursor)
            {
                g.drawImage(arrowImage, x + 36 + 5,
                        y + (48 + UiResources.fontMetrics.height() - arrowImage.getHeight() >> 1) - 10, 0);
            }
            y += step;
        }
    }

    private void drawPhase(Graphics g)
    {
        // Phases 0, 5 and 7 draw nothing here, and drawPlayerSide shows the hand only in phase 0.
        switch (phase)
        {
            case 1:
            case 2:
                drawPicksSliding(g);
                return;
            case 3:
                drawPicksBreaking(g);
                return;
            case 4:
                drawPicks(g);
                return;
            case 6:
                drawDealing(g);
                break;
            default:
                break;
        }
    }

    /**
     * Deal animation of both hands
     */
    private void drawDealing(Graphics g)
    {
        // Both rows start centered for 20 pixel spacing; with six cards they start at (230 - 120)
        // / 2 = 55.
        int enemyX;
        int playerX = enemyX = 230 - playerHand.length * 20 >> 1;
        int y = 210 + UiResources.fontMetrics.height() + 18;

        for (int i = 0; i < playerHand.length; i++)
        {
            // A card is moved 20 pixels right of the previous one only once dealStep has reached
            // it; at dealStep 2 cards 3 to 5 still lie on card 2.
            if (dealStep >= i && i > 0)
            {
                playerX += 20;
            }
            if (playerHand[i] < 10)
            {
                drawNumberCard(g, playerHand[i], playerFighter.stance, playerX, y, false);
            }
            else
            {
                drawSkillCard(g, playerFighter, playerHand[i] - 10, playerX, y, false);
            }
        }
        for (int i = 0; i < enemyHand.length; i++)
        {
            if (dealStep >= i && i > 0)
            {
                enemyX += 20;
            }
            drawCardBack(g, enemyX, 10);
        }
        // dealStep grows once per paint, so the deal ends after as many paints as the longer hand
        // has cards.
        dealStep++;
        if (dealStep >= enemyHand.length && dealStep >= playerHand.length)
        {
            phase = 0;
            finalizeSelection();
        }
    }

    /**
     * Compute the suggested cards and remember their slots as hints.
     */
    private void finalizeSelection()
    {
        // The suggestion fills playerMask and playerPick; its marked slots become the hint arrows
        // and the mask is cleared so the player starts with nothing selected.
        suggestPlayerPick();
        int count = 0;
        for (int i = 0; i < playerHand.length; i++)
        {
            if ((playerMask & 1 << i) != 0)
            {
                hintSlots[count] = i;
                count++;
            }
        }
        playerMask = 0;
    }

    /**
     * Both picks at their final positions
     */
    private void drawPicks(Graphics g)
    {
        // Three cards 37 wide with 3 pixel gaps take 120 pixels, so baseX is 60 and the player's
        // row sits at 320 - 66 - 5 = 249.
        int cardW = getSpriteWidth(0);
        int cardH = getSpriteHeight(0);
        int baseX = 240 - 3 * (cardW + 3) >> 1;
        int playerY = 320 - cardH - 5;

        for (int i = 0; i < enemyPick.length; i++)
        {
            if (enemyPick[i] < 10)
            {
                drawNumberCard(g, enemyPick[i], enemyFighter.stance, baseX + i * (cardW + 3), 5, false);
            }
            else
            {
                // A skill card's name is printed above the enemy's row and below the player's row,
                // centered over the three cards.
                String name = enemyFighter.skills[enemyPick[i] - 10].name;
                int offset = (cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1;
                g.setColor(16777215);
                GameUtil.drawOutlinedText(g, name, baseX + offset, 5 - UiResources.fontMetrics.height(), 6178475, 16777215, 0);
                drawSkillCard(g, enemyFighter, enemyPick[i] - 10, baseX + i * (cardW + 3), 5, false);
            }
            if (playerPick[i] < 10)
            {
                drawNumberCard(g, playerPick[i], playerFighter.stance, baseX + i * (cardW + 3), playerY, false);
            }
            else
            {
                String name = playerFighter.skills[playerPick[i] - 10].name;
                GameUtil.drawOutlinedText(g, name,
                        baseX + ((cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1),
                        playerY + cardH + 2, 6178475, 16777215, 0);
                drawSkillCard(g, playerFighter, playerPick[i] - 10, baseX + i * (cardW + 3), playerY, false);
            }
        }
    }

    /**
     * Picks are revealed one by one, then slide towards the middle.
     */
    private void drawPicksSliding(Graphics g)
    {
        int cardW = getSpriteWidth(0);
        int cardH = getSpriteHeight(0);
        int baseX = 240 - 3 * (cardW + 3) >> 1;
        int playerY = 320 - cardH - 5;

        // revealStep 0 and 1 show the first pair of cards, 2 and 3 the second, 4 and 5 all three.
        if (revealStep < 6)
        {
            for (int i = 0; i <= revealStep / 2; i++)
            {
                if (enemyPick[i] < 10)
                {
                    drawNumberCard(g, enemyPick[i], enemyFighter.stance, baseX + i * (cardW + 3), 5 + enemyCardStep, false);
                }
                else
                {
                    String name = enemyFighter.skills[enemyPick[i] - 10].name;
                    GameUtil.drawOutlinedText(g, name,
                            baseX + ((cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1),
                            5 + enemyCardStep - UiResources.fontMetrics.height(), 6178475, 16777215, 0);
                    drawSkillCard(g, enemyFighter, enemyPick[i] - 10, baseX + i * (cardW + 3), 5 + enemyCardStep, false);
                }
                if (playerPick[i] < 10)
                {
                    drawNumberCard(g, playerPick[i], playerFighter.stance, baseX + i * (cardW + 3), playerY - playerCardStep, false);
                }
                else
                {
                    String name = playerFighter.skills[playerPick[i] - 10].name;
                    GameUtil.drawOutlinedText(g, name,
                            baseX + ((cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1),
                            playerY - playerCardStep + cardH + 2, 6178475, 16777215, 0);
                    drawSkillCard(g, playerFighter, playerPick[i] - 10, baseX + i * (cardW + 3), playerY - playerCardStep, false);
                }
            }
            revealStep++;
            return;
        }

        for (int i = 0; i < enemyPick.length; i++)
        {
            if (enemyPick[i] < 10)
            {
                drawNumberCard(g, enemyPick[i], enemyFighter.stance, baseX + i * (cardW + 3), 5 + enemyCardStep, false);
            }
            else
            {
                String name = enemyFighter.skills[enemyPick[i] - 10].name;
                GameUtil.drawOutlinedText(g, name,
                        baseX + ((cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1),
                        5 + enemyCardStep - UiResources.fontMetrics.height(), 6178475, 16777215, 0);
                drawSkillCard(g, enemyFighter, enemyPick[i] - 10, baseX + i * (cardW + 3), 5 + enemyCardStep, false);
            }
            if (playerPick[i] < 10)
            {
                drawNumberCard(g, playerPick[i], playerFighter.stance, baseX + i * (cardW + 3), playerY - playerCardStep, false);
            }
            else
            {
                String name = playerFighter.skills[playerPick[i] - 10].name;
                GameUtil.drawOutlinedText(g, name,
                        baseX + ((cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1),
                        playerY - playerCardStep + cardH + 2, 6178475, 16777215, 0);
                drawSkillCard(g, playerFighter, playerPick[i] - 10, baseX + i * (cardW + 3), playerY - playerCardStep, false);
            }
        }
        if (phase == 2)
        {
            return;
        }
        // From 0, seven steps of 10 reach 70, leaving the enemy's cards at y 75 and the player's
        // at 179, the rows drawPicksBreaking uses.
        if (enemyCardStep <= 60)
        {
            enemyCardStep += 10;
            playerCardStep += 10;
            return;
        }
        // Phase 2 keeps the cards still while tickPhase counts six ticks before deciding the
        // round.
        phase = 2;
        phaseTimer = 0;
    }

    /**
     * The losing picks break apart.
     */
    private void drawPicksBreaking(Graphics g)
    {
        int cardW = getSpriteWidth(0);
        int cardH = getSpriteHeight(0);
        int baseX = 240 - 3 * (cardW + 3) >> 1;
        int playerY = 320 - cardH - 75;
        // Offsets center a break effect over a card.
        int effectDx = cardW - breakEffects[0].getWidth() >> 1;
        int effectDy = cardH - breakEffects[0].getHeight() >> 1;

        for (int i = 0; i < enemyPick.length; i++)
        {
            // Losing cards are replaced by the break effect frame given by their step value.
            if (!enemyCardsBroken)
            {
                if (enemyPick[i] < 10)
                {
                    drawNumberCard(g, enemyPick[i], enemyFighter.stance, baseX + i * (cardW + 3), 75, false);
                }
                else
                {
                    String name = enemyFighter.skills[enemyPick[i] - 10].name;
                    GameUtil.drawOutlinedText(g, name,
                            baseX + ((cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1),
                            75 + enemyCardStep - UiResources.fontMetrics.height(), 6178475, 16777215, 0);
                    drawSkillCard(g, enemyFighter, enemyPick[i] - 10, baseX + i * (cardW + 3), 75, false);
                }
            }
            else
            {
                g.drawImage(breakEffects[enemyCardStep], baseX + i * (cardW + 3) + effectDx, 75 + effectDy, 0);
            }
            if (!playerCardsBroken)
            {
                if (playerPick[i] < 10)
                {
                    drawNumberCard(g, playerPick[i], playerFighter.stance, baseX + i * (cardW + 3), playerY, false);
                }
                else
                {
                    String name = playerFighter.skills[playerPick[i] - 10].name;
                    GameUtil.drawOutlinedText(g, name,
                            baseX + ((cardW + 2) * enemyPick.length - UiResources.fontMetrics.stringWidth(name) >> 1),
                            playerY - playerCardStep + cardH + 2, 6178475, 16777215, 0);
                    drawSkillCard(g, playerFighter, playerPick[i] - 10, baseX + i * (cardW + 3), playerY, false);
                }
            }
            else
            {
                g.drawImage(breakEffects[playerCardStep], baseX + i * (cardW + 3) + effectDx, playerY + effectDy, 0);
            }
        }

        switch (roundWinner)
        {
            case 1:
                // The player lost: the player's cards run through the effect frames, then the
                // enemy's attack starts.
                if (playerCardStep < breakEffects.length - 1)
                {
                    playerCardStep++;
                    return;
                }
                startAttack();
                return;
            case 2:
                if (enemyCardStep < breakEffects.length - 1)
                {
                    enemyCardStep++;
                    return;
                }
                startAttack();
                return;
            // On a draw both sides break; a duel of two level 0 skill cards still goes to the
            // casting animation, any other draw just deals again.
            case 3:
                if (playerCardStep < breakEffects.length - 1)
                {
                    playerCardStep++;
                    enemyCardStep++;
                    return;
                }
                if (playerCombo == 4 && enemyCombo == 4 && playerFighter.skills[playerPick[2] - 10].level == 0
                        && enemyFighter.skills[enemyPick[2] - 10].level == 0)
                {
                    startAttack();
                    return;
                }
                prepareTurn();
                break;
            default:
                break;
        }
    }

    /**
     * Start the attack animation of the round winner.
     */
    private void startAttack()
    {
        // Frames and hit state are reset so every attack animation starts from its first frame.
        playerFrame = 0;
        enemyFrame = 0;
        animStep = 0;
        skillAnimStep = 0;
        defenderHit = false;
        knockback = 0;
        shaking = false;
        shakeOffset = 0;

        // Player wins: attackerSkill is 1 when the pattern does not match and 2 when it does; the
        // player's cast action is set to 7.
        if (roundWinner == 2)
        {
            if (playerCombo == 4)
            {
                if (matchesGesture(playerPick, playerFighter.skills[playerPick[2] - 10]) == 0)
                {
                    attackerSkill = 1;
                    playerCastAction = 7;
                }
                else
                {
                    attackerSkill = 2;
                    playerCastAction = 7;
                }
            }
            else
            {
                attackerSkill = 0;
            }
            // The losing enemy counters only with a level 0 skill card, casting action 3 after the
            // strike.
            if (enemyCombo == 4 && enemyFighter.skills[enemyPick[2] - 10].level == 0)
            {
                if (matchesGesture(enemyPick, enemyFighter.skills[enemyPick[2] - 10]) == 0)
                {
                    defenderSkill = 1;
                    enemyCastAction = 3;
                }
                else
                {
                    enemyCastAction = 3;
                    defenderSkill = 2;
                }
            }
            else
            {
                defenderSkill = 0;
            }
        }
        else if (roundWinner == 1)
        {
            if (enemyCombo == 4)
            {
                if (matchesGesture(enemyPick, enemyFighter.skills[enemyPick[2] - 10]) == 0)
                {
                    attackerSkill = 1;
                    enemyCastAction = 3;
                }
                else
                {
                    attackerSkill = 2;
                    enemyCastAction = 3;
                }
            }
            else
            {
                attackerSkill = 0;
            }
            if (playerCombo == 4 && playerFighter.skills[playerPick[2] - 10].level == 0)
            {
                if (matchesGesture(playerPick, playerFighter.skills[playerPick[2] - 10]) == 0)
                {
                    defenderSkill = 1;
                    playerCastAction = 7;
                }
                else
                {
                    playerCastAction = 7;
                    defenderSkill = 2;
                }
            }
            else
            {
                defenderSkill = 0;
            }
        }
        else
        {
            // On a draw both cast actions are set and animStep 2 plays them side by side.
            if (matchesGesture(playerPick, playerFighter.skills[playerPick[2] - 10]) == 0)
            {
            }
            playerCastAction = 7;
            if (matchesGesture(enemyPick, enemyFighter.skills[enemyPick[2] - 10]) == 0)
            {
            }
            enemyCastAction = 3;
            animStep = 2;
        }
        // Phase 4 makes drawArena run drawAttackPhase on the next paints.
        phase = 4;
    }

    /**
     * Number card with the weapon icon of its owner
     */
    private void drawNumberCard(Graphics g, int value, int weaponType, int x, int y, boolean selected)
    {
        int cardW = getSpriteWidth(0);
        int cardH = getSpriteHeight(0);
        drawSprite(g, 0, x, y);
        // The highlight frame is drawn 2 pixels up and left to frame the selected card.
        if (selected)
        {
            drawSprite(g, 2, x - 2, y - 2);
        }
        // Weapon types outside 0 to 3 leave icon 0, the card face frame.
        int icon = 0;
        switch (weaponType)
        {
            case 0:
                icon = weaponIconFrame0;
                break;
            case 1:
                icon = weaponIconFrame1;
                break;
            case 2:
                icon = weaponIconFrame2;
                break;
            case 3:
                icon = weaponIconFrame3;
                break;
            default:
                break;
        }
        int iconW = spriteRects[icon][2];
        int iconH = spriteRects[icon][3];
        drawSpriteFrame(g, icon, x + (cardW - iconW) / 2, y + (cardH - iconH) / 2, -1);
        // The card value is drawn with the digit-like frames from cardValueFrameBase, so a value
        // of 1 uses frame cardValueFrameBase and a value of 9 uses frame cardValueFrameBase + 8.
        drawSpriteFrame(g, cardValueFrameBase + value - 1, x + 3, y + 12, -1);
    }

    /**
     * Skill card showing its pattern or level
     */
    private void drawSkillCard(Graphics g, Role fighter, int index, int x, int y, boolean selected)
    {
        // The skill emblem sits at a fixed place on the card; below it the card shows either the
        // skill level or its two pattern values.
        Gesture skill = fighter.skills[index];
        drawSprite(g, 0, x, y);
        if (selected)
        {
            drawSprite(g, 2, x - 2, y - 2);
        }
        drawSpriteFrame(g, cursorFrame, x + 7, y + 13, -1);
        // A skill without a pattern shows its level instead; a level of 0 would select frame 27,
        // which lies among the digit frames.
        if (skill.offset[0] == 0)
        {
            y += 38;
            drawSpriteFrame(g, cardValueFrameBase + skill.level - 1, x + 12, y, -1);
            return;
        }
        // Pattern values are drawn 11 pixels apart; pattern {2, 5} uses frames 29 and 32.
        y += 38;
        x += 6;
        drawSpriteFrame(g, cardValueFrameBase + skill.offset[0] - 1, x, y, -1);
        x += 11;
        drawSpriteFrame(g, cardValueFrameBase + skill.offset[1] - 1, x, y, -1);
    }

    private void drawCardBack(Graphics g, int x, int y)
    {
        drawSprite(g, 1, x, y);
    }

    /**
     * Enemy panel and the backs of the enemy's cards
     */
    private void drawEnemySide(Graphics g)
    {
        g.setClip(120, 2, 119, 88);
        g.setClip(0, 0, 240, 320);
        drawHpPanel(g, 121, 90, enemyFighter);
        // A running skill is marked with the emblem on the enemy's panel.
        if (enemyFighter.skills != null && enemyFighter.skills[enemyFighter.activeSkill].active)
        {
            drawSpriteFrame(g, cursorFrame, 215, 93, -1);
        }
        // Card backs are spaced 22 pixels from (230 - length * 22) / 2, 49 for six cards, and
        // stacked until dealStep reaches them like in drawDealing.
        int x = 230 - enemyHand.length * 22 >> 1;
        for (int i = 0; i < enemyHand.length; i++)
        {
            if (dealStep >= i && i > 0)
            {
                x += 22;
            }
            drawCardBack(g, x, 10);
        }
    }

    /**
     * Player panel and hand
     */
    private void drawPlayerSide(Graphics g)
    {
        int x = 230 - playerHand.length * 22 >> 1;
        g.setColor(13619694);
        g.drawLine(1, 228, 238, 228);
        g.setClip(2, 2, 118, 88);
        g.setClip(0, 0, 240, 320);
        drawHpPanel(g, 2, 90, playerFighter);
        if (playerFighter.skills != null && playerFighter.skills[playerFighter.activeSkill].active)
        {
            drawSpriteFrame(g, cursorFrame, 5, 93, -1);
        }
        // Outside phase 0 the hand is hidden and the phase animation is drawn, but only after the
        // intro stage.
        if (phase > 0)
        {
            if (battleStage != 0)
            {
                drawPhase(g);
            }
            return;
        }

        for (int i = 0; i < playerHand.length; i++)
        {
            boolean selected;
            if (i == handCursor)
            {
                selected = true;
            }
            else
            {
                selected = false;
            }
            // Unselected cards sit at y 243 and selected ones are raised to 233.
            if ((playerMask & 1 << i) == 0)
            {
                if (playerHand[i] < 10)
                {
                    drawNumberCard(g, playerHand[i], playerFighter.stance, x, 243, selected);
                }
                else
                {
                    drawSkillCard(g, playerFighter, playerHand[i] - 10, x, 243, selected);
                }
                boolean hinted = false;
                for (int h = 0; h < hintSlots.length; h++)
                {
                    if (i == hintSlots[h])
                    {
                        hinted = true;
                        break;
                    }
                }
                if (hinted)
                {
                    // The hint arrow bobs by 0 to 2 pixels with the frame counter.
                    int markerY = 244 - MainCanvas.frameCounter % 3;
                    drawSpriteFrame(g, arrowFrame, x + 2, markerY, -1);
                }
            }
            else if (playerHand[i] < 10)
            {
                drawNumberCard(g, playerHand[i], playerFighter.stance, x, 233, selected);
            }
            else
            {
                drawSkillCard(g, playerFighter, playerHand[i] - 10, x, 233, selected);
            }
            x += 22;
        }

        // After the intro, the card under the cursor is also drawn in the screen center, with its
        // name when it is a skill card.
        if (battleStage == 0)
        {
            return;
        }
        int centerX = 240 - getSpriteWidth(0) >> 1;
        int centerY = 320 - getSpriteHeight(0) >> 1;
        if (playerHand[handCursor] < 10)
        {
            drawNumberCard(g, playerHand[handCursor], playerFighter.stance, centerX, centerY, false);
            return;
        }
        drawSkillCard(g, playerFighter, playerHand[handCursor] - 10, centerX, centerY, false);
        String name = playerFighter.skills[playerHand[handCursor] - 10].name;
        GameUtil.drawOutlinedText(g, name, (240 - UiResources.fontMetrics.stringWidth(name)) / 2,
                90 + spriteRects[hpPanelFrame][3] - 8, 6178475, 16777215, 0);
    }

    /**
     * Hp panel of a fighter plus the hp change popups
     */
    private void drawHpPanel(Graphics g, int x, int y, Role fighter)
    {
        // A panel left of x 10 is the player's; anything else is drawn as the mirrored enemy
        // panel.
        int barX = x;
        if (x < 10)
        {
            drawSpriteFrame(g, hpPanelFrame, x, y, -1);
        }
        else
        {
            drawSpriteFrame(g, hpPanelFrame, x, y, 2);
        }
        // The bar is clipped to the hp share of its width; with an 83 pixel bar, 50 of 200 hp
        // gives 50 * 83 / 200 = 20 pixels.
        int barWidth = fighter.health * hpBarImage.getWidth() / fighter.maxHealth;
        if (x < 10)
        {
            barX += 28;
            int barY = y + 3;
            g.setClip(barX, barY, barWidth, hpBarImage.getHeight());
            g.drawImage(hpBarImage, barX, barY, 0);
            g.setClip(0, 0, 240, 320);
        }
        else
        {
            // mirrored bar that shrinks towards the right edge
            int clipX = barX + (7 + hpBarImage.getWidth() - barWidth);
            int barY = y + 3;
            g.setClip(clipX, barY, barWidth, hpBarImage.getHeight());
            GameUtil.getInstance().drawRegionPart(g, hpBarImage, 0, 0, hpBarImage.getWidth(), hpBarImage.getHeight(), 2,
                    clipX, barY);
            g.setClip(0, 0, 240, 320);
        }

        // Both popups are drawn from fixed positions over the two panels and rise 3 pixels per
        // step.
        if (damagePopupStep >= 0 && damagePopupStep <= 5)
        {
            int signWidth = spriteRects[hitFrame][2];
            if (damagePopupStep > 0 && damagePopupStep <= 5 && playerHpDelta != 0)
            {
                if (playerHpDelta > 0)
                {
                    drawSpriteFrame(g, hitFrame, 13, 132 - 3 * damagePopupStep, -1);
                }
                else if (playerHpDelta < 0)
                {
                    drawSpriteFrame(g, missFrame, 13, 132 - 3 * damagePopupStep, -1);
                }
                drawDigits(g, Integer.toString(Math.abs(playerHpDelta)), 13 + signWidth, 132 - 3 * damagePopupStep);
            }
            if (damagePopupStep >= 0 && damagePopupStep <= 5 && enemyHpDelta != 0)
            {
                if (enemyHpDelta > 0)
                {
                    drawSpriteFrame(g, hitFrame, 180, 132 - 3 * damagePopupStep, -1);
                }
                else if (enemyHpDelta < 0)
                {
                    drawSpriteFrame(g, missFrame, 180, 132 - 3 * damagePopupStep, -1);
                }
                drawDigits(g, Integer.toString(Math.abs(enemyHpDelta)), 180 + signWidth, 132 - 3 * damagePopupStep);
            }
        }
    }

    /**
     * Background with both fighters idling
     */
    private void drawArena(Graphics g)
    {
        // During phase 4 the attack animation replaces the idle scene.
        if (phase == 4)
        {
            drawAttackPhase(g);
            return;
        }
        g.drawImage(backgroundImage, 0, 92, 0);
        bgTick = ++bgTick % bgTickPeriod;
        enemyAnim.draw(g, 120, 160, enemyIdleAction, enemyFrame);
        playerAnim.draw(g, 120, 160, playerIdleAction, playerFrame);
        // Idle frames advance once every three paints and wrap at the action's frame count.
        if (frameDelay >= 3)
        {
            enemyFrame = ++enemyFrame % enemyAnim.frameCount(enemyIdleAction);
            playerFrame = ++playerFrame % playerAnim.frameCount(playerIdleAction);
            frameDelay = 0;
        }
        frameDelay++;
    }

    /**
     * Mark the defender as hit when the attack animation reaches its hitting frame.
     */
    private void checkHitFrame(int action, int frame)
    {
        // Each attack action has its own striking frame, compared with the frame number after it
        // has been advanced.
        switch (action)
        {
            case 1:
            case 3:
            case 14:
            case 16:
                if (frame == 1)
                {
                    defenderHit = true;
                    // A pattern-matched skill attack also shakes the screen from the hit on.
                    if (attackerSkill == 2)
                    {
                        shaking = true;
                        return;
                    }
                }
                break;
            case 5:
            case 18:
                if (frame == 5)
                {
                    defenderHit = true;
                    if (attackerSkill == 2)
                    {
                        shaking = true;
                        return;
                    }
                }
                break;
            case 7:
            case 20:
                if (frame == 4)
                {
                    defenderHit = true;
                    if (attackerSkill == 2)
                    {
                        shaking = true;
                        return;
                    }
                }
                break;
            case 30:
            case 34:
                if (frame == 1)
                {
                    defenderHit = true;
                    if (attackerSkill == 2)
                    {
                        shaking = true;
                        return;
                    }
                }
                break;
            case 31:
            case 36:
                if (frame == 5)
                {
                    defenderHit = true;
                    if (attackerSkill == 2)
                    {
                        shaking = true;
                        return;
                    }
                }
                break;
            case 32:
            case 35:
                if (frame == 1)
                {
                    defenderHit = true;
                    if (attackerSkill == 2)
                    {
                        shaking = true;
                        return;
                    }
                }
                break;
            case 33:
            case 37:
                if (frame == 3)
                {
                    defenderHit = true;
                    if (attackerSkill == 2)
                    {
                        shaking = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Attack animation of the round winner
     */
    private void drawAttack(Graphics g)
    {
        // roundWinner 1 makes the enemy the attacker and 2 the player; the player's attack uses
        // direction 1 so the enemy is pushed right.
        AnimSlot attacker = null;
        AnimSlot defender = null;
        int attackerFrame = 0;
        int defenderFrame = 0;
        int attackAction = 0;
        int defenderAction = 0;
        int castAction = 0;
        int direction = 0;

        switch (roundWinner)
        {
            case 1:
                attacker = enemyAnim;
                defender = playerAnim;
                attackerFrame = enemyFrame;
                // Skill attacks of either kind use the skill action instead of the plain attack
                // action.
                if (attackerSkill != 2 && attackerSkill != 1)
                {
                    attackAction = enemyAttackAction;
                }
                else
                {
                    attackAction = enemySkillAction;
                }
                castAction = enemyCastAction;
                if (!defenderHit)
                {
                    defenderAction = playerIdleAction;
                }
                else
                {
                    defenderAction = playerHurtAction;
                }
                defenderFrame = playerFrame;
                break;
            case 2:
                attacker = playerAnim;
                defender = enemyAnim;
                attackerFrame = playerFrame;
                if (attackerSkill != 2 && attackerSkill != 1)
                {
                    attackAction = playerAttackAction;
                }
                else
                {
                    attackAction = playerSkillAction;
                }
                castAction = playerCastAction;
                if (!defenderHit)
                {
                    defenderAction = enemyIdleAction;
                }
                else
                {
                    defenderAction = enemyHurtAction;
                }
                defenderFrame = enemyFrame;
                direction = 1;
                break;
            default:
                break;
        }

        int frameTotal = 0;
        switch (attackerSkill)
        {
            case 0:
            {
                // When the strike ends, a defender without a counter goes straight to damage (step
                // 4); otherwise step 1 plays the counter cast.
                if (drawStrike(g, attacker, defender, attackAction, attackerFrame, defenderAction, defenderFrame, direction))
                {
                    if (defenderSkill == 0)
                    {
                        animStep = 4;
                        shaking = false;
                        return;
                    }
                    animStep++;
                    shaking = false;
                }
                break;
            }
            case 1:
            case 2:
                switch (skillAnimStep)
                {
                    case 0:
                        // casting animation before the strike
                        try
                        {
                            // If frameCount fails, frameTotal stays 0, so the cast step ends at
                            // once and the strike follows.
                            frameTotal = attacker.frameCount(castAction);
                            attacker.draw(g, 120, attacker.y, castAction, attackerFrame);
                            attackerFrame++;
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                            defender.draw(g, 120, defender.y, defenderAction, defenderFrame);
                            int count = defender.frameCount(defenderAction);
                            defenderFrame++;
                            defenderFrame %= count;
                        }
                        catch (Exception e)
                        {
                        }
                        if (attackerFrame >= frameTotal)
                        {
                            skillAnimStep = 1;
                            attackerFrame = 0;
                            defenderFrame = 0;
                        }
                        // Frame counters are locals here, so they are written back to the per-side
                        // fields for the next paint.
                        switch (roundWinner)
                        {
                            case 1:
                                enemyFrame = attackerFrame;
                                playerFrame = defenderFrame;
                                return;
                            case 2:
                                playerFrame = attackerFrame;
                                enemyFrame = defenderFrame;
                                return;
                            default:
                                return;
                        }
                    case 1:
                    {
                        if (drawStrike(g, attacker, defender, attackAction, attackerFrame, defenderAction, defenderFrame, direction))
                        {
                            if (defenderSkill == 0)
                            {
                                animStep = 4;
                                shaking = false;
                                return;
                            }
                            animStep++;
                            shaking = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draw one step of a strike; returns true when the attack animation is over.
     *
     * @param direction 0 pushes the defender to the left, else to the right
     */
    private boolean drawStrike(Graphics g, AnimSlot attacker, AnimSlot defender, int attackAction, int attackerFrame,
            int defenderAction, int defenderFrame, int direction)
    {
        // Returns true once the attack action has played all frames; until then both sides are
        // drawn and frames advance.
        int frameTotal = attacker.frameCount(attackAction);
        if (attackerFrame < frameTotal)
        {
            int attackerX = attacker.x;
            int defenderX = defender.x;
            // After the hit the defender is frozen on frame 0 of its action and moved further by
            // knockback each paint.
            if (defenderHit)
            {
                defenderFrame = 0;
                defender.draw(g, defenderX + knockback, defender.y, defenderAction, 0);
                if (direction == 0)
                {
                    knockback -= 2;
                }
                else
                {
                    knockback += 2;
                }
                defender.x = defenderX;
            }
            else
            {
                defender.draw(g, 120, defender.y, defenderAction, defenderFrame);
            }
            attacker.draw(g, attackerX, attacker.y, attackAction, attackerFrame);
            int defenderTotal = defender.frameCount(defenderAction);
            // Frames advance every other paint, after frameDelay has reached 1.
            if (frameDelay >= 1)
            {
                attackerFrame++;
                defenderFrame++;
                defenderFrame %= defenderTotal;
                frameDelay = 0;
                if (!defenderHit)
                {
                    checkHitFrame(attackAction, attackerFrame);
                }
            }
            if (attackerFrame >= frameTotal)
            {
                return true;
            }
            frameDelay++;
        }
        switch (roundWinner)
        {
            case 1:
                enemyFrame = attackerFrame;
                playerFrame = defenderFrame;
                break;
            case 2:
                playerFrame = attackerFrame;
                enemyFrame = defenderFrame;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Counter skill animation of the defender
     */
    private void drawCounter(Graphics g)
    {
        // The loser casts its counter while the winner stands idle on frame 0; roundWinner 1 makes
        // the player the caster.
        int action = 0;
        int frame = 0;
        int idleAction = 0;
        AnimSlot caster = null;
        AnimSlot other = null;
        switch (roundWinner)
        {
            case 1:
                action = playerCastAction;
                caster = playerAnim;
                frame = playerFrame;
                other = enemyAnim;
                idleAction = enemyIdleAction;
                break;
            case 2:
                action = enemyCastAction;
                caster = enemyAnim;
                frame = enemyFrame;
                other = playerAnim;
                idleAction = playerIdleAction;
                break;
            default:
                break;
        }
        try
        {
            caster.draw(g, 120, 160, action, frame);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            other.draw(g, 120, 160, idleAction, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // One frame per paint; on the last frame the step moves to damage.
        frame++;
        if (frame == caster.frameCount(action))
        {
            frame = 0;
            animStep = 4;
        }
        switch (roundWinner)
        {
            case 1:
                playerFrame = frame;
                return;
            case 2:
                enemyFrame = frame;
                break;
            default:
                break;
        }
    }

    /**
     * Both fighters cast at the same time.
     */
    private void drawClash(Graphics g)
    {
        // Both cast animations play together; each stops drawing after its last frame and the
        // round is dealt again once both are done, with no damage.
        if (enemyFrame < enemyAnim.frameCount(enemyCastAction))
        {
            enemyAnim.draw(g, 120, 160, enemyCastAction, enemyFrame);
        }
        if (playerFrame < playerAnim.frameCount(playerCastAction))
        {
            playerAnim.draw(g, 120, 160, playerCastAction, playerFrame);
        }
        enemyFrame++;
        playerFrame++;
        if (enemyFrame >= enemyAnim.frameCount(enemyCastAction) && playerFrame >= playerAnim.frameCount(playerCastAction))
        {
            prepareTurn();
        }
    }

    private void drawAttackPhase(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 92, 0);
        // Every branch redraws the background first.
        switch (animStep)
        {
            case 0:
                drawAttack(g);
                return;
            case 1:
                drawCounter(g);
                return;
            case 2:
                drawClash(g);
                return;
            case 4:
                playerAnim.draw(g, 120, playerAnim.y, playerIdleAction, 0);
                enemyAnim.draw(g, 120, enemyAnim.y, enemyIdleAction, 0);
                // Called on each paint in step 4, but resolveAttack sets phase 7, so the next
                // paint leaves the attack phase.
                applyDamage();
                break;
            default:
                break;
        }
    }

    private void applyDamage()
    {
        // A skill pick passes its level and match result; a plain pick passes level 0 and match
        // -1.
        switch (roundWinner)
        {
            case 1:
                if (enemyCombo == 4)
                {
                    int level = enemyFighter.skills[enemyPick[2] - 10].level;
                    int match = matchesGesture(enemyPick, enemyFighter.skills[enemyPick[2] - 10]);
                    resolveAttack(enemyFighter, playerFighter, level, match);
                    return;
                }
                resolveAttack(enemyFighter, playerFighter, 0, -1);
                break;
            case 2:
                if (playerCombo == 4)
                {
                    int level = playerFighter.skills[playerPick[2] - 10].level;
                    int match = matchesGesture(playerPick, playerFighter.skills[playerPick[2] - 10]);
                    resolveAttack(playerFighter, enemyFighter, level, match);
                    return;
                }
                resolveAttack(playerFighter, enemyFighter, 0, -1);
                return;
            default:
                break;
        }
    }

    /**
     * 1 when the first two cards match the skill's pattern in any order, else 0.
     */
    private static int matchesGesture(int[] cards, Gesture skill)
    {
        // The order of the two cards does not matter: pattern {3, 7} matches [7, 3, x] as well as
        // [3, 7, x].
        int[] pattern = skill.offset;
        if (cards[1] == pattern[1] && cards[0] == pattern[0])
        {
            return 1;
        }
        if (cards[0] == pattern[1] && cards[1] == pattern[0])
        {
            return 1;
        }
        return 0;
    }

    /**
     * Compute the damage of an attack and the hp changes to show.
     *
     * @param level skill level, used when a skill was played
     * @param match -1 without skill, else the result of matchesGesture
     */
    private void resolveAttack(Role attacker, Role defender, int level, int match)
    {
        // The first item adds its hp value to the attacker's effPower.
        int weaponBonus = 0;
        if (attacker.items != null && attacker.items[0] != null)
        {
            weaponBonus = attacker.items[0].hp;
        }
        // With effPower 10 and no weapon the attack is (40 * 10 * 60 / 50 + 70) / 2 = 275; a
        // defender of equal effPower subtracts 550 / 3 = 183, leaving 92, and at least 1.
        int attackPower = (40 * (attacker.effPower + weaponBonus) * (50 + attacker.effPower + weaponBonus) / 50 + 70) / 2;
        int armorBonus = 0;
        if (defender.items != null && defender.items[1] != null)
        {
            // Armor adds (defense + attack) / 15 to the defender's effective level.
            armorBonus = (defender.items[1].defense + defender.items[1].attack) / 15;
        }
        int baseDamage = scaleDamage(attacker, defender,
                Math.max(1, attackPower - (40 * (defender.effPower + armorBonus) * (50 + defender.effPower + armorBonus) / 50 + 70) / 3),
                match);
        // Skill id 35 on the defender halves the damage plus 1, or cancels it when the attacker
        // runs skill id 34.
        if (isSkillActive(defender, 35))
        {
            if (isSkillActive(attacker, 34))
            {
                baseDamage = 0;
            }
            else
            {
                baseDamage = baseDamage / 2 + 1;
            }
            // the attack is reflected back
            switch (roundWinner)
            {
                case 1:
                    roundWinner = 2;
                    break;
                case 2:
                    roundWinner = 1;
                    break;
                default:
                    break;
            }
        }
        if (teachStage == 4)
        {
            baseDamage = 10;
        }
        // No skill keeps the base; an unmatched skill scales by (10 + level) / 10 and a matched
        // one by (15 + level) / 10, so 92 at level 0 becomes 138.
        if (match == -1)
        {
            damage = baseDamage;
        }
        else if (match == 0)
        {
            damage = baseDamage * (10 + level) / 10;
        }
        else
        {
            damage = baseDamage * (15 + level) / 10;
        }
        playerFrame = 0;
        enemyFrame = 0;
        // The popup restarts from hidden; tickMessage counts it up in phase 7.
        damagePopupStep = -1;
        enemyHpDelta = 0;
        playerHpDelta = 0;
        switch (roundWinner)
        {
            case 1:
                // A draining attacker's popup shows the damage as a gain and the defender's shows
                // it taken twice; the hp itself changes only in tickDamage.
                if (damage > 0 && isSkillActive(enemyFighter, 34))
                {
                    enemyHpDelta += damage;
                    playerHpDelta -= damage;
                }
                // Recoil is shown only while the attacker stays above 0 hp after its popup gain.
                if (enemyFighter.health + enemyHpDelta > 0 && recoil > 0)
                {
                    enemyHpDelta -= recoil;
                }
                playerHpDelta -= damage;
                break;
            case 2:
                if (damage > 0 && isSkillActive(playerFighter, 34))
                {
                    playerHpDelta += damage;
                    enemyHpDelta -= damage;
                }
                if (playerFighter.health + playerHpDelta > 0 && recoil > 0)
                {
                    playerHpDelta -= recoil;
                }
                enemyHpDelta -= damage;
                break;
            default:
                break;
        }
        phase = 7;
        lastDamage = damage;
    }

    /**
     * Whether the fighter's active skill has the given id and is running.
     */
    private static boolean isSkillActive(Role fighter, int skillId)
    {
        // Only the skill at activeSkill is checked, and it must also be marked as running.
        if (fighter.skills != null && fighter.skills[fighter.activeSkill].gestureId == skillId
                && fighter.skills[fighter.activeSkill].active)
        {
            return true;
        }
        return false;
    }

    /**
     * Apply the running skills of both fighters to the damage.
     */
    private int scaleDamage(Role attacker, Role defender, int value, int match)
    {
        Gesture skill;
        // Attacker effects on a value of 90: id 29 gives 135, id 32 gives 180 only for a plain
        // pick, id 33 gives 180 with 60 recoil, id 36 gives 136, and id 34 replaces the value with
        // a tenth of the defender's max hp.
        if (attacker.skills != null && (skill = attacker.skills[attacker.activeSkill]).active)
        {
            if (skill.gestureId == 29)
            {
                value += value / 2;
            }
            else if (skill.gestureId == 32 && match == -1)
            {
                value += value;
            }
            else if (skill.gestureId == 33)
            {
                value *= 2;
                recoil = value / 3;
            }
            else if (skill.gestureId == 36)
            {
                value += value / 2 + 1;
            }
            else if (skill.gestureId == 34)
            {
                value = defender.maxHealth * 10 / 100;
            }
        }
        // Defender effects apply after the attacker's: id 28 halves the value and id 31 reduces it
        // to 0.
        if (defender.skills == null)
        {
            return value;
        }
        Gesture defenderSkill;
        if ((defenderSkill = defender.skills[defender.activeSkill]).active)
        {
            if (defenderSkill.gestureId == 28)
            {
                value /= 2;
            }
            else if (defenderSkill.gestureId == 31)
            {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Tutorial
     */
    private void loadTeachText() throws Exception
    {
        // The file is read byte by byte into a 1700 byte buffer, then decoded as UTF-8 over the
        // bytes read.
        byte[] all = new byte[1700];
        int count = 0;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/teach.txt"));
        int c;
        while ((c = stream.read()) != -1)
        {
            all[count] = (byte) (c & 0xff);
            count++;
        }
        stream.close();
        byte[] copy = new byte[count];
        System.arraycopy(all, 0, copy, 0, count);
        String text = new String(copy, "UTF-8");
        // Pages are split on '|' and each is wrapped to 180 pixels, inside the 200 pixel tutorial
        // panel.
        String[] pages = GameUtil.splitString(text, '|');
        teachText = new String[pages.length][];
        for (int i = 0; i < pages.length; i++)
        {
            teachText[i] = GameUtil.wrapText(pages[i], '|', 180);
        }
        teachLinesPerPage = 4;
        teachLine = 0;
        // Page -1 makes the first advanceTeach, run from prepareTurn, show page 0.
        teachPage = -1;
    }

    public final void onTick()
    {
        try
        {
            // All loading sits in one try block, so a failed load skips the rest of the list and
            // is only printed. The state is still set to 1 afterwards.
            battleSheet = GameUtil.loadImageCached(battleSheet, "/battle.png");
            // The hp bar is cut from the battle sheet at frame hpBarFrame, so the sheet must be
            // loaded first.
            hpBarImage = Image.createImage(battleSheet, spriteRects[hpBarFrame][0], spriteRects[hpBarFrame][1],
                    spriteRects[hpBarFrame][2], spriteRects[hpBarFrame][3], 0);
            backgroundImage = GameUtil.loadImageCached(backgroundImage, "/back.png");
            arrowImage = GameUtil.loadImageCached(arrowImage, "/arrow.png");
            Role.loadUiImage();
            loadAnimation();
            for (int i = 0; i < enemyTeam.length; i++)
            {
                enemyTeam[i].loadPortrait();
            }
            for (int i = 0; i < playerTeam.length; i++)
            {
                playerTeam[i].loadPortrait();
            }
            if (teachStage == 4)
            {
                loadTeachText();
            }
            // Two effect frames are loaded; drawPicksBreaking steps through them by index.
            if (breakEffects == null)
            {
                breakEffects = new Image[2];
            }
            for (int i = 0; i < breakEffects.length; i++)
            {
                breakEffects[i] = GameUtil.loadImageCached(breakEffects[i], "/smallGame/found/effect_" + i + ".png");
            }
            MainCanvas.instance.effectPlayer.setState(0);
            MainCanvas.soundPlayer.play("/menu.mid");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        rewardsEnabled = false;
        // Rewards are earned only when a party member of kind 0 takes part in the fight.
        for (int i = 0; i < playerTeam.length; i++)
        {
            if (playerTeam[i].kind == 0)
            {
                rewardsEnabled = true;
            }
        }
        state = 1;
    }

    /**
     * Animation
     */
    private void loadAnimation() throws Exception
    {
        animSet = AnimLoader.load("/Animation/man.anu", false, GameUtil.getInstance());
        animSlot = new AnimSlot(animSet, GameUtil.getInstance(), 0, 0);
    }

    /**
     * Runs the update of the current state; the order screen and the result screen advance here as
     * well as the battle.
     */
    public final void onExit()
    {
        switch (screenState)
        {
            case 0:
                startFight();
                return;
            case 1:
                // While a tutorial page is shown, the battle does not advance until a key closes
                // it.
                if (battleStage != 0 && teachShowing)
                {
                    return;
                }
                tickBattleMenu();
                return;
            case 2:
                updateGrowth();
                break;
            default:
                break;
        }
    }

    /**
     * Count the stat gains up on the result screen.
     */
    private void updateGrowth()
    {
        // The first 16 calls only wait; at the first one each pending gain gets a step of its gain
        // divided by six, at least 2.
        if (resultTimer <= 15)
        {
            resultTimer++;
            if (resultTimer == 1)
            {
                for (int i = 0; i < statGains.length; i++)
                {
                    if (statGains[i] > 0)
                    {
                        gainSteps[i] = Math.max(2, statGains[i] / fadeColors.length);
                    }
                }
                return;
            }
        }
        else
        {
            // Later calls add one step per row; a gain of 20 with step 3 is added in seven calls,
            // the last adding 2, then the row is marked -1.
            for (int i = 0; i < statGains.length; i++)
            {
                if (statGains[i] > 0)
                {
                    int step = Math.min(gainSteps[i], statGains[i]);
                    statGains[i] -= step;
                    resultStats[i] += step;
                    if (statGains[i] <= 0)
                    {
                        statGains[i] = -1;
                    }
                }
            }
            // fadeStep advances with the count, which lifts and recolors the gain text.
            fadeStep++;
        }
    }

    /**
     * Leave current screen
     */
    private void finishBattle()
    {
        // A message still on screen keeps the battle screen open.
        if (messageShowing)
        {
            return;
        }
        for (int i = 0; i < enemyTeam.length; i++)
        {
            if (enemyTeam[i] != null)
            {
                enemyTeam[i].health = enemyTeam[i].maxHealth;
            }
        }
        if (playerTeam.length > 1)
        {
            // Index 0 and the hero are skipped; every other party member is restored to full hp.
            for (int i = 1; i < playerTeam.length; i++)
            {
                if (playerTeam[i] != null && playerTeam[i] != MainCanvas.instance.hero)
                {
                    playerTeam[i].health = playerTeam[i].maxHealth;
                }
            }
        }
        // Outside the tutorial, a hero at 20 hp or less is set to a fifth of max hp; after the
        // tutorial the hero is fully healed.
        if (MainCanvas.instance.hero.health <= 20 && teachStage != 4)
        {
            MainCanvas.instance.hero.health = MainCanvas.instance.hero.maxHealth * 20 / 100;
        }
        else if (teachStage == 4)
        {
            MainCanvas.instance.hero.health = MainCanvas.instance.hero.maxHealth;
        }
        // reward was chosen in onEnter by teachStage.
        MainCanvas.instance.advanceTime(reward);
        if (MainCanvas.instance.extraRoles != null)
        {
            MainCanvas.instance.extraRoles = null;
        }
        MainCanvas.instance.returnToPrevious();
    }

    /**
     * Whether <code>source</code> has a skill that <code>learner</code> lacks.
     */
    private boolean canLearnSkill(Role source, Role learner)
    {
        // isNotinarrange returns true, so a skill counts when its id bit is missing from the
        // learner's mask.
        long mask = learner.getSkillMask();
        if (source.skills == null)
        {
            return false;
        }
        for (int i = 0; i < source.skills.length; i++)
        {
            if (isNotinarrange() && (mask & 1L << source.skills[i].gestureId) == 0L)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isNotinarrange()
    {
        return true;
    }

    /**
     * Handles post-battle rewards
     */
    private void handleAction()
    {
        // Runs from enterResult once the result is known; messages it shows are queued and shown
        // on the result screen.
        switch (teachStage)
        {
            case 0:
                if (battleResult == 0)
                {
                    Item item = Assets.createStolenItem();
                    showMessage("获得" + item.name);
                    Hero.useItem(item);
                    return;
                }
                // A loss with gameOverOnLoss set switches straight to the loss screen.
                if (battleResult == 1 && gameOverOnLoss)
                {
                    screenState = 3;
                    return;
                }
                break;
            case 1:
                applyExperience();
                return;
            case 2:
                // The opponent's energy rises by 3 per battle, capped at 100; only a win also
                // grows its stats.
                enemyFighter.energy = Math.min(100, enemyFighter.energy + 3);
                if (battleResult == 0)
                {
                    growStats(enemyFighter);
                }
                // At full energy the opponent has a one in four chance to learn a random player
                // skill it lacks; canLearnSkill guarantees the search loop finds one.
                if (enemyFighter.energy == 100 && canLearnSkill(playerFighter, enemyFighter)
                        && GameUtil.randomInt(0, 100) < 25)
                {
                    long mask = enemyFighter.getSkillMask();
                    int index;
                    for (index = GameUtil.randomInt(0, playerFighter.skills.length);
                            !isNotinarrange() || (mask & 1L << playerFighter.skills[index].gestureId) != 0L;
                            index = GameUtil.randomInt(0, playerFighter.skills.length))
                    {
                    }
                    int skillId = playerFighter.skills[index].gestureId;
                    // The table is loaded for the single skill and released afterwards.
                    Gesture.loadTable();
                    // A new Gesture is built from the id and loaded from the table, so the learner
                    // gets its own skill object.
                    Gesture skill = new Gesture(skillId);
                    skill.load();
                    Gesture.releaseTable();
                    enemyFighter.addSkill(skill);
                    showMessage(enemyFighter.name + "获得武功" + skill.name);
                    return;
                }
                break;
            case 3:
                // Here the player learns from the opponent: energy rises by 1 per battle and at
                // 100 the random check lets any value of 0 to 100 pass.
                enemyFighter.energy = Math.min(100, enemyFighter.energy + 1);
                if (enemyFighter.energy == 100 && canLearnSkill(enemyFighter, playerFighter)
                        && GameUtil.randomInt(0, 100) <= 100)
                {
                    int index = GameUtil.randomInt(0, enemyFighter.skills.length);
                    long mask = playerFighter.getSkillMask();
                    // With an empty mask the first random skill is taken at once; otherwise the
                    // loop runs until a skill the player lacks is found.
                    for (; !isNotinarrange() || mask != 0L && (mask & 1L << enemyFighter.skills[index].gestureId) != 0L;
                            index = GameUtil.randomInt(0, enemyFighter.skills.length))
                    {
                    }
                    int skillId = enemyFighter.skills[index].gestureId;
                    Gesture.loadTable();
                    Gesture skill = new Gesture(skillId);
                    skill.load();
                    Gesture.releaseTable();
                    playerFighter.addSkill(skill);
                    showMessage(playerFighter.name + "获得武功" + skill.name);
                    return;
                }
                break;
            case 5:
                applyExperience();
                break;
            default:
                break;
        }
    }

    /**
     * Spend the gained skill points on the stats of the hero or the opponent.
     */
    private void applyExperience()
    {
        // Stage 2 trains the opponent; every other stage trains the hero.
        Role target;
        switch (teachStage)
        {
            case 2:
                target = this.enemyFighter;
                break;
            default:
                target = MainCanvas.instance.hero;
                break;
        }
        if (skillPointsGained > 0)
        {
            int innerBefore = target.bonusAtk;
            // Each stat grows through capValue; a result that is not larger leaves the stat and
            // its gain at their old values. The weapon gain is stored at index 2 plus the weapon
            // type, matching the result screen rows.
            int innerAfter = target.capValue(target.bonusAtk, skillPointsGained, 5);
            if (innerBefore < innerAfter)
            {
                target.bonusAtk = innerAfter;
                statGains[0] = innerAfter - innerBefore;
            }
            int lightBefore = target.bonusDef;
            int lightAfter = target.capValue(target.bonusDef, skillPointsGained, 6);
            if (lightBefore < lightAfter)
            {
                target.bonusDef = lightAfter;
                statGains[1] = lightAfter - lightBefore;
            }
            int weaponBefore = target.getStanceBase();
            int weaponAfter = target.capValue(target.getStanceBase(), skillPointsGained, target.stance);
            if (weaponBefore < weaponAfter)
            {
                // The weapon gain goes into the bonus field of the target's stance 0 to 3.
                switch (target.stance)
                {
                    case 0:
                        target.bonusSpeed = weaponAfter;
                        break;
                    case 1:
                        target.bonusHit = weaponAfter;
                        break;
                    case 2:
                        target.bonusDodge = weaponAfter;
                        break;
                    case 3:
                        target.bonusCrit = weaponAfter;
                        break;
                    default:
                        break;
                }
                statGains[2 + target.stance] = weaponAfter - weaponBefore;
            }
            // update is called only when skill points were gained, after every changed field has
            // been stored.
            target.update();
        }
    }

    /**
     * Raise one random stat that is not at its maximum yet.
     */
    private void growStats(Role fighter)
    {
        // If all three stats are at their caps nothing changes, not even the update call.
        if (fighter.baseHp >= fighter.capSlot5 && fighter.baseMp >= fighter.capSlot6
                && fighter.getStanceBase() >= fighter.getCap(fighter.stance))
        {
            return;
        }
        boolean pending = true;
        int maxedMask = 0;
        // maxedMask collects a bit per stat found capped; the loop retries until one stat grows or
        // all three bits are set.
        while (pending && maxedMask != 7)
        {
            // Gain is talent / 40 + 5, e.g. 7 for talent 80; in stage 3 a win adds 1 and a loss
            // removes 1, keeping at least 1.
            int gain = fighter.talent / 40 + 5;
            if (teachStage == 3)
            {
                switch (battleResult)
                {
                    case 0:
                        gain++;
                        break;
                    case 1:
                        gain = Math.max(1, gain - 1);
                        break;
                    default:
                        break;
                }
            }
            switch (GameUtil.randomInt(0, 3))
            {
                case 0:
                    if (fighter.baseHp >= fighter.capSlot5)
                    {
                        maxedMask |= 1;
                        // continue retries the while loop with a new random stat.
                        continue;
                    }
                    fighter.bonusAtk = Math.min(fighter.capSlot5, fighter.bonusAtk + gain);
                    showMessage(fighter.name + "获得内功" + gain + "点");
                    break;
                case 1:
                    if (fighter.baseMp >= fighter.capSlot6)
                    {
                        maxedMask |= 2;
                        continue;
                    }
                    fighter.bonusDef = Math.min(fighter.capSlot6, fighter.bonusDef + gain);
                    showMessage(fighter.name + "获得轻功" + gain + "点");
                    break;
                case 2:
                    if (fighter.getStanceBase() >= fighter.getCap(fighter.stance))
                    {
                        maxedMask |= 4;
                        continue;
                    }
                    switch (fighter.stance)
                    {
                        case 0:
                            fighter.bonusSpeed = fighter.capValue(fighter.bonusSpeed, gain, 0);
                            showMessage(fighter.name + "获得掌法" + gain + "点");
                            break;
                        case 1:
                            fighter.bonusHit = fighter.capValue(fighter.bonusHit, gain, 1);
                            showMessage(fighter.name + "获得剑法" + gain + "点");
                            break;
                        case 2:
                            fighter.bonusDodge = fighter.capValue(fighter.bonusDodge, gain, 2);
                            showMessage(fighter.name + "获得棍法" + gain + "点");
                            break;
                        case 3:
                            fighter.bonusCrit = fighter.capValue(fighter.bonusCrit, gain, 3);
                            showMessage(fighter.name + "获得暗器" + gain + "点");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            pending = false;
        }
        fighter.update();
    }

    private void tickPhase()
    {
        // Phase 2 waits six ticks with the picks shown, then decides the round and starts the
        // break animation.
        if (phase == 2)
        {
            phaseTimer++;
            if (phaseTimer >= 6)
            {
                decideOutcome();
                phase = 3;
                return;
            }
        }
        else
        {
            if (phase == 7)
            {
                tickMessage();
                return;
            }
            if (phase == 5)
            {
                tickDamage();
            }
        }
    }

    /**
     * Advance the damage popup.
     */
    private void tickMessage()
    {
        // Popups show for steps 0 to 4, then the hp starts to drain in phase 5.
        damagePopupStep++;
        if (damagePopupStep >= 5)
        {
            damagePopupStep = -1;
            phase = 5;
        }
    }

    /**
     * Take the pending damage off the hp bars step by step.
     */
    private void tickDamage()
    {
        // Drain speed is a tenth of the attack's damage, at least 60 per tick; 138 damage drains
        // as 60, 60, 18.
        int step;
        if ((step = lastDamage / 10) < 60)
        {
            step = 60;
        }
        switch (roundWinner)
        {
            case 1:
                if (playerFighter.health > 0 && damage > 0)
                {
                    // The drain skill heals the attacker by the step, at most the damage left, each
                    // tick, capped at maxHp.
                    if (isSkillActive(enemyFighter, 34))
                    {
                        step = Math.min(step, damage);
                        enemyFighter.health += step;
                        if (enemyFighter.health > enemyFighter.maxHealth)
                        {
                            enemyFighter.health = enemyFighter.maxHealth;
                        }
                    }
                    step = Math.min(step, damage);
                    damage -= step;
                    playerFighter.health -= step;
                    if (playerFighter.health <= 0)
                    {
                        damage = 0;
                    }
                }
                // Recoil comes off the attacker in the same steps, at most the step each tick.
                if (enemyFighter.health > 0 && recoil > 0)
                {
                    int part = Math.min(step, recoil);
                    recoil -= part;
                    enemyFighter.health -= part;
                    if (enemyFighter.health <= 0)
                    {
                        recoil = 0;
                    }
                }
                // Once damage and recoil are used up, running skills age or start and the next
                // round is dealt.
                if (damage <= 0 && recoil <= 0)
                {
                    activateSkills();
                    prepareTurn();
                }
                break;
            case 2:
                if (enemyFighter.health > 0 && damage > 0)
                {
                    if (isSkillActive(playerFighter, 34))
                    {
                        step = Math.min(step, damage);
                        playerFighter.health += step;
                        if (playerFighter.health > playerFighter.maxHealth)
                        {
                            playerFighter.health = playerFighter.maxHealth;
                        }
                    }
                    step = Math.min(step, damage);
                    damage -= step;
                    enemyFighter.health -= step;
                    if (enemyFighter.health <= 0)
                    {
                        damage = 0;
                    }
                }
                if (playerFighter.health > 0 && recoil > 0)
                {
                    int part = Math.min(step, recoil);
                    recoil -= part;
                    playerFighter.health -= part;
                    if (playerFighter.health <= 0)
                    {
                        playerFighter.health = 0;
                    }
                }
                if (damage <= 0 && recoil <= 0)
                {
                    activateSkills();
                    prepareTurn();
                }
                break;
            default:
                break;
        }
        // A fighter at 0 hp or below is clamped to 0 and the duel ends; showBattleResult runs 15
        // ticks later.
        if (enemyFighter.health <= 0 || playerFighter.health <= 0)
        {
            if (playerFighter.health < 0)
            {
                playerFighter.health = 0;
            }
            if (enemyFighter.health < 0)
            {
                enemyFighter.health = 0;
            }
            battleStage = 2;
            endTimer = 0;
        }
    }

    /**
     * Finish the order selection: the enemy order is drawn at random, then the fight starts.
     */
    private void startFight()
    {
        // A one-member party gets order 1 automatically and the count jumps to the team size.
        if (playerTeam.length == 1 && playerOrder[0] == 0)
        {
            playerOrder[0] = playerOrderCount + 1;
            playerOrderCount = playerTeam.length;
            return;
        }
        if (playerOrderCount < playerTeam.length)
        {
            return;
        }
        // The enemy order is drawn one random slot per call; once at most one slot is left it gets
        // the next number.
        if (enemyOrderCount < enemyTeam.length)
        {
            int index;
            for (index = GameUtil.randomInt(0, enemyTeam.length); enemyOrder[index] != 0;
                    index = GameUtil.randomInt(0, enemyTeam.length))
            {
            }
            enemyOrder[index] = enemyOrderCount + 1;
            enemyOrderMask |= 1 << index;
            enemyOrderCount++;
            if (enemyOrderCount >= enemyTeam.length - 1)
            {
                for (int i = 0; i < enemyTeam.length; i++)
                {
                    if ((enemyOrderMask & 1 << i) == 0)
                    {
                        enemyOrderMask |= 1 << i;
                        enemyOrder[i] = enemyOrderCount + 1;
                    }
                }
                enemyOrderCount++;
            }
            return;
        }
        // After every order is set, 20 ticks pass before the first pair of fighters is picked.
        orderTimer++;
        if (orderTimer >= 20)
        {
            // Counts restart as fighter indices; each is 1 after the first fighters, so the next
            // lookup finds order number 2.
            enemyOrderCount = 0;
            playerOrderCount = 0;
            enemyFighter = (Npc) pickByOrder(enemyTeam, enemyOrder, enemyOrderCount);
            playerFighter = pickByOrder(playerTeam, playerOrder, playerOrderCount);
            enemyOrderCount++;
            playerOrderCount++;
            setupBattle();
            screenState = 1;
        }
    }

    /**
     * Return the fighter whose order number is <code>index + 1</code>, or null.
     */
    private static Role pickByOrder(Role[] team, int[] order, int index)
    {
        // null means no member has that order number, which ends the team's turn in
        // showBattleResult.
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index + 1)
            {
                return team[i];
            }
        }
        return null;
    }

    private void tickBattleMenu()
    {
        switch (battleStage)
        {
            case 0:
                // panels slide in
                if (slideY < 7)
                {
                    slideY += 40;
                    if (slideY > 7)
                    {
                        slideY = 7;
                    }
                }
                if (slideX > 137)
                {
                    slideX -= 40;
                    if (slideX < 137)
                    {
                        slideX = 137;
                    }
                }
                if (slideX == 137 && slideY == 7)
                {
                    // introCounter and shaking return to their values within the same tick.
                    introCounter++;
                    shaking = true;
                    battleStage = 1;
                    introCounter--;
                    shaking = false;
                    return;
                }
                break;
            case 1:
                tickPhase();
                return;
            case 2:
                // The end dialog stays for 15 ticks before the next fighter or the result is
                // handled.
                endTimer++;
                if (endTimer >= 15)
                {
                    showBattleResult();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enter result
     */
    private void enterResult(int result)
    {
        // The result screen shows the hero's stats as they were, while experience is added to the
        // hero now and counted up in the display.
        battleResult = result;
        screenState = 2;
        resultTimer = 0;
        fadeStep = 0;
        resultStats = new int[7];
        statGains = new int[7];
        gainSteps = new int[7];
        int[] stats = {MainCanvas.instance.hero.bonusAtk, MainCanvas.instance.hero.bonusDef, MainCanvas.instance.hero.bonusSpeed,
                MainCanvas.instance.hero.bonusHit, MainCanvas.instance.hero.bonusDodge, MainCanvas.instance.hero.bonusCrit,
                MainCanvas.instance.hero.experience};
        for (int i = 0; i < resultStats.length; i++)
        {
            resultStats[i] = stats[i];
        }
        // Experience is granted only for a win.
        if (expGained > 0 && battleResult == 0)
        {
            statGains[6] = expGained;
            MainCanvas.instance.hero.experience += expGained;
        }
        handleAction();
    }

    /**
     * After a fighter falls: bring in the next one or end the battle.
     */
    private void showBattleResult()
    {
        try
        {
            handCursor = 0;
            // A surviving player fighter heals (constitution / 4 + 15) percent of max hp;
            // constitution 20 and max 200 give 20 percent, 40 hp.
            if (playerFighter.health > 0)
            {
                playerFighter.health += (playerFighter.constitution / 4 + 15) * playerFighter.maxHealth / 100;
                if (playerFighter.health > playerFighter.maxHealth)
                {
                    playerFighter.health = playerFighter.maxHealth;
                }
                Npc next = (Npc) pickByOrder(enemyTeam, enemyOrder, enemyOrderCount);
                enemyOrderCount++;
                if (rewardsEnabled)
                {
                    if (teachStage != 2)
                    {
                        // Skill points are 5 plus half the effPower gap, clamped to 0..10: enemy
                        // 14 and player 10 give 7.
                        int points = Math.max(0, Math.min(10, 5 + (enemyFighter.effPower - playerFighter.effPower) / 2));
                        skillPointsGained += points;
                    }
                    // Experience scales the base 2 * effPower + 5 by 10 percent per point of
                    // effPower gap: enemy 14 over player 10 gives 33 * 140 / 100 = 46.
                    int base = enemyFighter.effPower * 2 + 5;
                    expGained += Math.max(0, base * ((enemyFighter.effPower - playerFighter.effPower) * 10 + 100) / 100);
                }
                if (next != null)
                {
                    // A defeated enemy with kind above 0 is restored to full hp before the
                    // next one enters.
                    if (enemyFighter.kind > 0)
                    {
                        enemyFighter.health = enemyFighter.maxHealth;
                    }
                    enemyFighter = next;
                    setupBattle();
                    return;
                }
                enterResult(0);
                return;
            }
            if (enemyFighter.health > 0)
            {
                // In stage 2 the hero earns skill points even when losing the duel.
                if (playerFighter.kind == 0 && playerFighter instanceof Hero && teachStage == 2)
                {
                    int points = Math.max(0, Math.min(10, 5 + (enemyFighter.effPower - playerFighter.effPower) / 2));
                    skillPointsGained += points;
                }
                // A surviving enemy heals a share of its current hp, not of its max hp.
                enemyFighter.health += (enemyFighter.constitution / 4 + 15) * enemyFighter.health / 100;
                if (enemyFighter.health > enemyFighter.maxHealth)
                {
                    enemyFighter.health = enemyFighter.maxHealth;
                }
                Role next = pickByOrder(playerTeam, playerOrder, playerOrderCount);
                playerOrderCount++;
                if (next != null)
                {
                    if (playerFighter.kind > 0)
                    {
                        playerFighter.health = playerFighter.maxHealth;
                    }
                    playerFighter = next;
                    setupBattle();
                    return;
                }
                // Without a next fighter the battle is lost; stage 0 or gameOverOnLoss go to the
                // loss screen instead of the result screen.
                if (teachStage != 0 && !gameOverOnLoss)
                {
                    enterResult(1);
                }
                else
                {
                    screenState = 3;
                }
                resultTimer = 0;
            }
        }
        catch (Exception e)
        {
            // Any failure falls back to a result chosen by whether the player fighter still has
            // hp.
            e.printStackTrace();
            if (playerFighter.health <= 0)
            {
                enterResult(1);
                return;
            }
            enterResult(0);
        }
    }

    /**
     * Count a turn of the running skill and stop it when its duration is over.
     */
    private static void advanceSkillTurn(Role fighter)
    {
        if (fighter.skills != null)
        {
            // Turns are counted only for the skill at activeSkill; it stops once turnsUsed reaches
            // its duration.
            int index = fighter.activeSkill;
            if (fighter.skills[index].active)
            {
                fighter.skills[index].turnsUsed++;
                if (fighter.skills[index].turnsUsed >= fighter.skills[index].duration)
                {
                    fighter.skills[index].active = false;
                }
            }
        }
    }

    /**
     * Start the level 0 skills played this round.
     */
    private void activateSkills()
    {
        // Running skills age before new ones start, so a skill started this round is not counted
        // yet.
        advanceSkillTurn(enemyFighter);
        advanceSkillTurn(playerFighter);
        Gesture enemySkill;
        // Only a level 0 skill card that is not already running starts; it becomes the fighter's
        // activeSkill with a fresh turn count.
        if (enemyCombo == 4 && (enemySkill = enemyFighter.skills[enemyPick[2] - 10]).level == 0 && !enemySkill.active)
        {
            enemyFighter.activeSkill = enemyPick[2] - 10;
            enemySkill.active = true;
            enemySkill.turnsUsed = 0;
            setSkillEffect(enemySkill, enemyPick);
        }
        Gesture playerSkill;
        if (playerCombo == 4 && (playerSkill = playerFighter.skills[playerPick[2] - 10]).level == 0 && !playerSkill.active)
        {
            playerFighter.activeSkill = playerPick[2] - 10;
            playerSkill.active = true;
            playerSkill.turnsUsed = 0;
            setSkillEffect(playerSkill, playerPick);
        }
    }

    /**
     * Set the skill's duration; a matching pattern lasts longer.
     */
    private static void setSkillEffect(Gesture skill, int[] cards)
    {
        // A matching pattern in either order lasts 5 turns, 3 for id 31; otherwise 3 turns, 2 for
        // id 31.
        if (cards[0] == skill.offset[0] && cards[1] == skill.offset[1])
        {
            if (skill.gestureId == 31)
            {
                skill.duration = 3;
                return;
            }
            skill.duration = 5;
            return;
        }
        if (cards[0] == skill.offset[1] && cards[1] == skill.offset[0])
        {
            if (skill.gestureId == 31)
            {
                skill.duration = 3;
                return;
            }
            skill.duration = 5;
            return;
        }
        if (skill.gestureId == 31)
        {
            skill.duration = 2;
            return;
        }
        skill.duration = 3;
    }

    /**
     * Compare both picks and decide who wins the round.
     */
    private void decideOutcome()
    {
        // A running skill id 36 wins the round outright for its owner, checked for the player
        // first.
        if (isSkillActive(playerFighter, 36))
        {
            setAttackMode(2);
            return;
        }
        if (isSkillActive(enemyFighter, 36))
        {
            setAttackMode(1);
            return;
        }
        // The higher combo wins, except that a level 0 skill card hands the strike to the opponent
        // while its effect starts after the round.
        if (enemyCombo < playerCombo)
        {
            if (playerCombo == 4 && playerFighter.skills[playerPick[2] - 10].level == 0)
            {
                setAttackMode(1);
                return;
            }
            setAttackMode(2);
            return;
        }
        if (enemyCombo > playerCombo)
        {
            if (enemyCombo == 4 && enemyFighter.skills[enemyPick[2] - 10].level == 0)
            {
                setAttackMode(2);
                return;
            }
            setAttackMode(1);
            return;
        }
        int enemyBits = 0;
        int playerBits = 0;
        switch (playerCombo)
        {
            case 0:
            case 2:
            case 3:
                // Equal combos of kind 0, 2 or 3 compare value bits, so the highest card decides:
                // {9, 2, 1} beats {8, 7, 6}.
                for (int i = 0; i < playerPick.length; i++)
                {
                    enemyBits |= 1 << enemyPick[i];
                    playerBits |= 1 << playerPick[i];
                }
                if (enemyBits > playerBits)
                {
                    setAttackMode(1);
                    return;
                }
                if (enemyBits < playerBits)
                {
                    setAttackMode(2);
                    return;
                }
                setAttackMode(3);
                return;
            case 1:
            {
                // Pairs compare the pair value first and then the other card.
                int[] enemyPair = firstTwoDistinct(enemyPick);
                int[] playerPair = firstTwoDistinct(playerPick);
                if (enemyPair[0] > playerPair[0])
                {
                    setAttackMode(1);
                    return;
                }
                if (enemyPair[0] < playerPair[0])
                {
                    setAttackMode(2);
                    return;
                }
                if (enemyPair[1] > playerPair[1])
                {
                    setAttackMode(1);
                    return;
                }
                if (enemyPair[1] < playerPair[1])
                {
                    setAttackMode(2);
                    return;
                }
                setAttackMode(3);
                return;
            }
            case 4:
            {
                // Two skill cards compare levels; equal levels draw and start both level 0 skills
                // right away.
                int enemyLevel = enemyFighter.skills[enemyPick[2] - 10].level;
                int playerLevel = playerFighter.skills[playerPick[2] - 10].level;
                if (enemyLevel > playerLevel)
                {
                    setAttackMode(1);
                    return;
                }
                if (enemyLevel < playerLevel)
                {
                    setAttackMode(2);
                    return;
                }
                setAttackMode(3);
                activateSkills();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 1 = enemy wins the round, 2 = player wins, 3 = draw.
     */
    private void setAttackMode(int mode)
    {
        roundWinner = mode;
        enemyCardsBroken = false;
        playerCardsBroken = false;
        switch (roundWinner)
        {
            case 3:
                enemyCardsBroken = true;
                // fall through: on a draw both picks break
            case 1:
                playerCardsBroken = true;
                break;
            case 2:
                enemyCardsBroken = true;
                break;
            default:
                break;
        }
        // Steps restart at 0 because drawPicksBreaking uses them as effect frame indices.
        playerCardStep = 0;
        enemyCardStep = 0;
    }

    /**
     * The first repeated value of a pick and the first value that differs from it.
     */
    private static int[] firstTwoDistinct(int[] cards)
    {
        // Finds the first value seen twice, then the first card that differs from it: [2, 5, 5]
        // and [5, 5, 2] both give [5, 2].
        int[] result = new int[2];
        int seen = 0;
        for (int i = 0; i < cards.length; i++)
        {
            int card = cards[i];
            if ((seen & 1 << card) != 0)
            {
                result[0] = card;
                break;
            }
            seen |= 1 << card;
        }
        for (int i = 0; i < cards.length; i++)
        {
            if (cards[i] != result[0])
            {
                result[1] = cards[i];
                break;
            }
        }
        return result;
    }

    public final void onInput(int key)
    {
        switch (screenState)
        {
            case 0:
                selectTarget(key);
                return;
            case 1:
                handleBattleKey(key);
                return;
            case 2:
                // In the result state a key first closes the message and shows the next queued
                // one; with none left it leaves the battle.
                if (messageShowing)
                {
                    messageShowing = false;
                    if (messageQueue != null && messageQueue.size() > 0)
                    {
                        String next = (String) messageQueue.elementAt(0);
                        messageQueue.removeElementAt(0);
                        showMessage(next);
                        return;
                    }
                    finishBattle();
                    return;
                }
                // Without a message, leaving waits until the result display has run 15 ticks.
                if (resultTimer >= 15)
                {
                    finishBattle();
                }
                break;
            case 3:
                // The loss screen switches to scene 1 and drops the extra party members.
                MainCanvas.instance.setScene(1, 0, false);
                MainCanvas.instance.disposeNextScene();
                if (MainCanvas.instance.extraRoles != null)
                {
                    MainCanvas.instance.extraRoles = null;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void advanceTeach()
    {
        // The page stops advancing at the last page.
        if (teachPage < teachText.length - 1)
        {
            teachPage++;
            teachShowing = true;
        }
    }

    /**
     * Next tutorial lines; at the end of a page its example round is played.
     */
    private void advanceMenu()
    {
        // Long pages scroll by four lines; after the last lines of a page its example round plays
        // with fixed picks.
        if (teachLine + teachLinesPerPage < teachText[teachPage].length)
        {
            teachLine = Math.min(teachLine + teachLinesPerPage, teachText[teachPage].length - 1);
            return;
        }
        if (teachPage < teachText.length - 1)
        {
            teachShowing = false;
            teachLine = 0;
            phase = 1;
            revealStep = 0;
            fillEnemyFormation();
            fillPlayerFormation();
            return;
        }
        // The last page ends the tutorial battle.
        if (teachPage == teachText.length - 1)
        {
            teachShowing = false;
            finishBattle();
        }
    }

    /**
     * Keys on the order selection screen
     */
    private void selectTarget(int key)
    {
        switch (key)
        {
            case -5:
                // Key -5 gives the slot under the cursor the next order number unless it already
                // has one; the last free slot then gets the final number automatically.
                if (playerOrderCount < playerTeam.length - 1 && !isSlotSelected(orderCursor))
                {
                    playerOrder[orderCursor] = playerOrderCount + 1;
                    playerOrderMask |= 1 << orderCursor;
                    playerOrderCount++;
                    if (playerOrderCount == playerTeam.length - 1)
                    {
                        for (int i = 0; i < playerTeam.length; i++)
                        {
                            if ((playerOrderMask & 1 << i) == 0)
                            {
                                playerOrder[i] = playerOrderCount + 1;
                                playerOrderMask |= 1 << i;
                                break;
                            }
                        }
                        playerOrderCount++;
                    }
                }
                break;
            case -2:
                // Key -2 moves the cursor down the list and key -1 up, stopping at both ends.
                if (orderCursor < playerTeam.length - 1)
                {
                    orderCursor++;
                    return;
                }
                break;
            case -1:
                if (orderCursor > 0)
                {
                    orderCursor--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean isSlotSelected(int slot)
    {
        if ((playerOrderMask & 1 << slot) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Keys while choosing cards
     */
    private void handleBattleKey(int key)
    {
        // Keys act only while rounds are played and cards are being chosen; a shown tutorial page
        // takes every key.
        if (battleStage != 0 && battleStage != 2 && phase <= 0)
        {
            if (teachShowing)
            {
                advanceMenu();
                return;
            }
            switch (key)
            {
                case -5:
                    // With three cards chosen, key -5 plays them: the enemy decides its pick and
                    // the player's pick is built from the mask.
                    if (playerPickCount == 3)
                    {
                        phase = 1;
                        revealStep = 0;
                        decideEnemyPick();
                        fillSelectionFromOrder();
                    }
                    if (playerPickCount < 3 && (playerMask & 1 << handCursor) == 0)
                    {
                        // A second skill card is refused, so a pick holds at most one.
                        if (playerHand[handCursor] >= 10 && containsSkill(playerMask))
                        {
                            return;
                        }
                        playerMask |= 1 << handCursor;
                        playerPickCount++;
                    }
                    break;
                case -4:
                    // Keys -4 and -3 move the cursor right and left with wrap-around.
                    if (handCursor < playerHand.length - 1)
                    {
                        handCursor++;
                        return;
                    }
                    handCursor = 0;
                    return;
                case -3:
                    if (handCursor > 0)
                    {
                        handCursor--;
                        return;
                    }
                    handCursor = playerHand.length - 1;
                    return;
                case -2:
                    // Key -2 deselects the card under the cursor.
                    if ((playerMask & 1 << handCursor) != 0)
                    {
                        playerMask &= ~(1 << handCursor);
                        playerPickCount--;
                        return;
                    }
                    break;
                case -1:
                    if (playerPickCount < 3 && (playerMask & 1 << handCursor) == 0)
                    {
                        if (playerHand[handCursor] >= 10 && containsSkill(playerMask))
                        {
                            return;
                        }
                        playerMask |= 1 << handCursor;
                        playerPickCount++;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Whether the selection mask already holds a skill card.
     */
    private boolean containsSkill(int mask)
    {
        // Checks every selected slot for a value of 10 or more.
        for (int i = 0; i < playerHand.length; i++)
        {
            if ((mask & 1 << i) != 0 && playerHand[i] >= 10)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed enemy pick for each tutorial page
     */
    private void fillEnemyFormation()
    {
        // Fixed enemy picks per tutorial page; other pages keep the previous pick.
        switch (teachPage)
        {
            case 0:
                enemyPick = new int[]{2, 3, 4};
                break;
            case 1:
                enemyPick = new int[]{1, 4, 5};
                break;
            case 2:
                enemyPick = new int[]{1, 3, 4};
                break;
            case 3:
                enemyPick = new int[]{3, 3, 4};
                break;
            case 4:
                enemyPick = new int[]{7, 8, 9};
                break;
            case 5:
                enemyPick = new int[]{1, 5, 10};
                break;
            case 6:
                enemyPick = new int[]{2, 4, 11};
                break;
            default:
                break;
        }
        enemyCombo = formationType(enemyPick);
    }

    /**
     * Fixed player pick for each tutorial page
     */
    private void fillPlayerFormation()
    {
        // Fixed player picks per tutorial page, set against the enemy pick of the same page.
        switch (teachPage)
        {
            case 0:
                playerPick = new int[]{3, 3, 3};
                break;
            case 1:
                playerPick = new int[]{4, 6, 7};
                break;
            case 2:
                playerPick = new int[]{1, 2, 2};
                break;
            case 3:
                playerPick = new int[]{4, 5, 6};
                break;
            case 4:
                playerPick = new int[]{6, 6, 6};
                break;
            case 5:
                playerPick = new int[]{9, 9, 9};
                break;
            case 6:
                playerPick = new int[]{2, 4, 6};
                break;
            default:
                break;
        }
        playerCombo = formationType(playerPick);
    }

    /**
     * Copy the three selected cards into the player's pick.
     */
    private void fillSelectionFromOrder()
    {
        int count = 0;
        // Selected cards are copied in hand order, so a skill card, sorted to the right, lands in
        // index 2 where the rest of the code looks for it.
        for (int i = 0; i < playerHand.length; i++)
        {
            if ((playerMask & 1 << i) != 0)
            {
                playerPick[count] = playerHand[i];
                if (++count >= 3)
                {
                    // With skill id 30 running, the third card fills all three places to make a
                    // triple.
                    if (hasFormationSkill(playerFighter) && playerPick[2] < 10)
                    {
                        playerPick[0] = playerPick[2];
                        playerPick[1] = playerPick[2];
                    }
                    playerCombo = formationType(playerPick);
                    return;
                }
            }
        }
    }

    /**
     * Whether the fighter's running skill is the one that turns a pick into a triple.
     */
    private static boolean hasFormationSkill(Role fighter)
    {
        Gesture skill;
        // Only the skill at activeSkill is checked; it must be running and have id 30.
        if (fighter.skills != null && (skill = fighter.skills[fighter.activeSkill]).active && skill.gestureId == 30)
        {
            return true;
        }
        return false;
    }

    /**
     * Combo of a pick: 3 triple, 2 run, 1 pair, 0 none, 4 with a skill card.
     */
    private static int formationType(int[] cards)
    {
        // Runs must be ascending: [4, 5, 6] is a run, but [6, 5, 4] has three different values and
        // gives 0. [3, 3, 4] is a pair and any card of 10 or more gives 4.
        if (cards[0] < 10 && cards[1] < 10 && cards[2] < 10)
        {
            if (cards[0] == cards[1] && cards[0] == cards[2])
            {
                return 3;
            }
            if (cards[0] == cards[1] - 1 && cards[1] == cards[2] - 1)
            {
                return 2;
            }
            if (cards[0] != cards[1] && cards[0] != cards[2] && cards[1] != cards[2])
            {
                return 0;
            }
            return 1;
        }
        return 4;
    }

    /**
     * Images, hands, animation slots, messages and both static teams are released, so a new battle
     * needs addPlayer and addEnemy again.
     */
    public final void onLeave()
    {
        GameUtil.releaseImage(battleSheet);
        battleSheet = null;
        hpBarImage = null;
        GameUtil.clearFrameCache();
        if (breakEffects != null)
        {
            for (int i = 0; i < breakEffects.length; i++)
            {
                GameUtil.releaseImage(breakEffects[i]);
                breakEffects[i] = null;
            }
            breakEffects = null;
        }
        GameUtil.releaseImage(backgroundImage);
        backgroundImage = null;
        playerHand = null;
        enemyHand = null;
        enemyAnim = null;
        playerAnim = null;
        animSlot = null;
        enemyFighter = null;
        playerFighter = null;
        GameUtil.releaseImage(arrowImage);
        if (messageQueue != null)
        {
            messageQueue.removeAllElements();
            messageQueue = null;
        }
        messageLines = null;
        arrowImage = null;
        playerPick = null;
        enemyPick = null;
        playerTeam = null;
        enemyTeam = null;
        playerOrder = null;
        enemyOrder = null;
        teachText = null;
    }
}
