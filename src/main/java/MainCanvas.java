import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The central game loop and screen manager. Runs on its own thread, drawing
 * frames on a 240x320 area, dispatching key events to the active scene and
 * executing the commands issued by scripts.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * When non-null at a switch to mode 1, changeScene reuses this screen as the menu (and clears
     * MenuScene.musicOff) instead of building a new MenuScene, then drops the reference.
     */
    public Screen savedScene;
    /**
     * Holds the loop's start time for the current frame, then is reused for the elapsed time and
     * finally for the sleep length.
     */
    public static long frameTimeMs;
    private Thread gameThread;
    public boolean stopRequested;
    /**
     * Mode that was active before the last switch; the save screen's back key returns straight to
     * it. Starts at -1 because no mode has run yet.
     */
    private int lastMode = -1;
    /**
     * Active screen id that paint, keyPressed and run switch on: 0 title, 8 save slots, 9 story
     * scroll, 11 pause; 1, 3, 5 and 6 hold a MenuScene, GameMenu, BattleScreen and Assets screen
     * built by changeScene.
     */
    public int mode;
    /**
     * savedMode and savedNextMode keep mode and requestedMode while the pause screen (mode 11) is
     * up; key -7 there writes them back.
     */
    public int savedNextMode;
    public int savedMode;
    /**
     * Target mode; run calls changeScene while it differs from mode. The value 7 means return to
     * the parked nextScene, and 12 switches mode without building any screen.
     */
    private int requestedMode = 0;
    /**
     * Parameter for the requested screen, such as the GameMenu scene id or the story index. A
     * change here alone also triggers changeScene, because run compares it with lastParam.
     */
    public int pendingParam = 1;
    public int lastParam = -1;
    /**
     * Screen index from the gotoSence command; changeScene hands it to GameMenu.pendingScreen when
     * the GameMenu is built and resets it to -1.
     */
    private int pendingScene = -1;
    /**
     * setScene starts the transition effect only while this is true; gotoSence clears it when an
     * effect is already playing so a second one is not started.
     */
    public boolean sceneReady;
    /**
     * When true, the next changeScene parks the current screen in nextScene instead of disposing
     * it, so a battle or minigame can return to it.
     */
    private boolean switchPending;
    /**
     * Mode of the parked screen; requestedMode 7 makes changeScene restore it.
     */
    private int prevMode;
    private BeginMidlet midlet;
    private Screen currentScene;
    private Screen nextScene;
    public static MainCanvas instance;
    public Hero hero;
    /**
     * Running script; a nested script keeps the one it interrupted in its parent field, and
     * updateDialog resumes that parent when the child finishes.
     */
    public ScriptRunner dialog;
    private boolean dialogActive;
    /**
     * Choice box content from showDialog: entry 0 is the title, entries 1 onward are options.
     * dialogSelect is the highlighted entry, starting at 1.
     */
    private String[] dialogLines;
    private int dialogSelect;
    /**
     * True while a "say" text page is on screen; run does not step the script during that time and
     * keys go to advanceText.
     */
    public boolean textScrolling;
    /**
     * Index of the first of the up to three wrapped lines shown on the current text page.
     */
    private int textPage;
    private String[] textLines;
    /**
     * Index into roles of the speaker, -1 for the hero, or 1000 for narration drawn in a centred
     * frame instead of the bottom panel.
     */
    private int textSpeaker;
    public int arrowFrame;
    public long lastArrowTime;
    /**
     * Typewriter count of characters shown on the current page; updateScroll raises it by 3 each
     * painted frame up to totalChars.
     */
    private int visibleChars;
    /**
     * First colour segment that has not yet fully scrolled past; advanceText moves it forward with
     * each page.
     */
    private int segmentIndex;
    /**
     * Number of characters in the wrapped lines before textPage, used to map page positions onto
     * the whole-text offsets stored in colorSegments.
     */
    private int charOffset;
    /**
     * Text colours: entry 0 is the normal colour, and a markup tag digit selects the entry used
     * for a coloured range.
     */
    public static final int[] colors = {13619694, 65280};
    /**
     * One {colour, start, end} triple per coloured range found by parseMarkup, with offsets into
     * the tag-free text with its '|' breaks removed; null when the text has no coloured range.
     */
    private int[][] colorSegments;
    /**
     * Character count of the current page, that is of up to three lines starting at textPage.
     */
    private int totalChars;
    public static Vector quests;
    /**
     * All NPCs, filled in place by initGameData and grown by findOrCreateRole. Slots 0 to 2 are
     * where addTeamMember moves recruited members.
     */
    public Npc[] roles;
    /**
     * Party list, grown by one element per addTeamMember; disBand rebuilds it with only the hero.
     */
    public Role[] teamMembers;
    /**
     * Bit kind-1 is set for each recruited member of kind 1 or more, which isInTeam tests.
     */
    public long teamBits;
    /**
     * Roles gathered by the onTeam command; a fight command with no single enemy kind sends all of
     * them in as enemies.
     */
    public Npc[] extraRoles;
    /**
     * Height of the bottom text panel, recomputed by paintTeam each time it draws.
     */
    public int panelHeight;
    /**
     * Script file queued for the loop, which starts it once and clears the field. With scriptParam
     * 0 the new runner is stacked on the running one; any other value replaces it, and a value of
     * 1 also hides the save screen's progress bar.
     */
    public static String pendingScript;
    public static int scriptParam;
    /**
     * Calendar as a day count on a 360-day year of twelve 30-day months; formatDate, monthString,
     * dayString and the "time" command all derive their numbers from it.
     */
    public static int gameDay;
    public static String gameDateText;
    public static int currentSceneId;
    public EffectPlayer effectPlayer;
    /**
     * Save screen state: saveCursor is the highlighted slot, saveMode the pendingParam the screen
     * was opened with, and saveValues and saveTexts the number and text read from each of the four
     * records.
     */
    private int saveCursor;
    private int saveMode;
    private int[] saveValues;
    private String[] saveTexts;
    /**
     * Save or load progress from 0 to 10; paintProgress fills that many tenths of the bar.
     */
    public int progressValue;
    public int margin = 11;
    /**
     * Set when a SaveLoadTask is started; handleSaveKey ignores keys while it is set.
     */
    public boolean saveDone;
    public boolean confirmOverwrite;
    private int overwriteCursor;
    public boolean messageActive;
    /**
     * Messages that arrive while one is shown wait here in order; each key press shows the next.
     */
    private Vector messageQueue;
    private String[] messageLines;
    /**
     * When set, closing the last queued message sets the script's state back to 0. Callers set it
     * after addMessage, because addMessage clears it.
     */
    private boolean pendingMessageFlag;
    /**
     * Hint texts from /clew.tb, one wrapped row per table row; changeScene picks a random row
     * index into clewIndex on every switch.
     */
    public static String[][] clewTable;
    public static int clewIndex;
    /**
     * Confirmation box for leaving to the main menu, handled by handleMenuKey; menuSelect 0
     * confirms.
     */
    public boolean menuActive;
    public int menuSelect;
    public static MidiPlayer soundPlayer;
    /**
     * Set by pauseSound when the canvas is hidden; run sleeps in 80 ms steps while it stays set.
     */
    public static boolean paused;
    public static Image[] bannerImages;
    public Image arrowImage;
    /**
     * Frame count that wraps to 0 at 100000; it paces the MIDI retry every fifth frame and bobs
     * the NPC panel's arrow.
     */
    public static int frameCounter;
    /**
     * Scratch buffer reused by formatSaveDate on each call.
     */
    public StringBuffer textBuffer = new StringBuffer();
    /**
     * Text after the first space of the last formatted save string; formatSaveDate sets it and
     * paintSaveSlots draws it right afterwards.
     */
    public String dateLabel;
    public static int progressBarWidth = 150;
    public int npcSlideStart = -96;
    /**
     * x where the NPC panel starts its slide in and ends its slide out; npcSlideSpeed is the
     * number of frames a slide takes and npcSlideCount the frames done so far.
     */
    public int npcSlideEnd = 240;
    public int npcSlideCount;
    public int npcSlideSpeed = 10;
    /**
     * Role whose portrait and intro the NPC panel shows.
     */
    public Role npcPanel;
    public int npcBoxWidth;
    public int npcBoxHeight;
    /**
     * Index of the first intro line on the NPC panel's current page; it moves by npcLinesVisible
     * lines per page.
     */
    public int npcScroll;
    public int npcLinesVisible;
    /**
     * True while the NPC panel slides back out; when the slide ends the panel closes and the
     * script resumes.
     */
    public boolean npcClosing;
    public int padding = 8;
    public Image sceneBackground = null;
    /**
     * Story texts for mode 9, selected by pendingParam; '|' marks the forced line breaks used by
     * wrapText.
     */
    public String[] storyTexts = new String[]{"\u3000\u3000\u5434\u8317\u72fc\u72c8\u7684\u9003\u51fa\u4e86\u5149\u660e\u9876\uff0c\u91cd\u4f24\u7684\u5434\u8317\u56de\u5230\u4e86\u4f4f\u5904\u517b\u4f24\u3002|\u3000\u3000\u5434\u8317\u9759\u9759\u7684\u76ef\u7740\u7a97\u5916\uff0c\u8fdc\u5904\u7f13\u7f13\u843d\u4e0b\u7684\u5915\u9633\u6620\u5c04\u5728\u6ce2\u6f9c\u4e0d\u60ca\u7684\u6e56\u9762\u4e0a\u3002|\u3000\u3000\u4e00\u573a\u6b66\u6797\u6d69\u52ab\u5236\u6b62\u4e86\uff0c\u4e00\u573a\u6076\u6218\u7eb7\u4e89\u7ed3\u675f\u4e86\u3002\u8fd9\u4e00\u5207\u90fd\u662f\u4e3a\u4e86\u4ec0\u4e48\uff1f|  |\u5929\u4e0b\u98ce\u4e91\u51fa\u6211\u8f88\uff0c|\u4e00\u5165\u6c5f\u6e56\u5c81\u6708\u50ac\uff0c|\u7687\u56fe\u9738\u4e1a\u8c08\u7b11\u4e2d\uff0c|\u4e0d\u80dc\u4eba\u751f\u4e00\u573a\u9189\u3002|\u63d0\u5251\u8de8\u9a91\u6325\u9b3c\u96e8\uff0c|\u767d\u9aa8\u5982\u5c71\u9e1f\u60ca\u98de\uff0c|\u5c18\u4e8b\u5982\u6f6e\u4eba\u5982\u6c34\uff0c|\u53ea\u53f9\u6c5f\u6e56\u51e0\u4eba\u56de\u3002|",
            "\u3000\u3000\u5434\u8317\u6ca1\u6709\u9003\u51fa\u8fd9\u573a\u6b66\u6797\u6d69\u52ab\uff0c\u88ab\u62bc\u89e3\u56de\u4eac\uff0c\u7b49\u5f85\u7740\u4ed6\u7684\u5c06\u4f1a\u662f\u4ec0\u4e48\u5462\uff1f"};
    /**
     * Story scroll state: storyScroll counts frames, storyLineHeight is the pixels scrolled per
     * frame, storyHeight the visible band, storyEnd the frame on which the scroll stops, and
     * storyStartLine the first line drawn centred on page 0.
     */
    public String[] storyLines;
    public int storyScroll;
    public int storyPage;
    public int storyX;
    public int storyLineHeight;
    public int storyEnd;
    public int storyHeight;
    public int storyLineCount;
    public int storyStartLine;
    /**
     * Title sequence step: 0 first image, 1 second image, 2 music question; titleTimer counts the
     * frames of steps 0 and 1.
     */
    private int titleState;
    public static Image logoImage;
    public static Image askImage;
    private int titleTimer;
    public static boolean drawingFlag = false;
    /**
     * Set by showNotify and cleared by hideNotify; leaving the pause screen replays the music only
     * while it is set.
     */
    public boolean keyOn = false;
    public static boolean npcPanelActive;
    public String[] npcLines;
    /**
     * Black bars drawn by paint: blackRectHeight is the full bar height, blackRectStep the frames
     * done, blackRectSpeed pixels per frame, blackRectOpening the direction, and blackRectPending
     * marks a move the script still waits on.
     */
    public boolean blackRectActive;
    public int blackRectHeight;
    public int blackRectStep = 0;
    public int blackRectSpeed = 3;
    public boolean blackRectOpening;
    public boolean blackRectPending;
    /**
     * Sets up the canvas and starts its game thread; the hint table and images are loaded inside
     * one try, so a failed load is printed and the game still starts.
     */
    public MainCanvas(BeginMidlet midlet) {
        setFullScreenMode(true);
        paused = false;
        // instance must be set before resetGame, which writes through instance.sceneReady.
        MainCanvas.instance = this;
        dialogActive = false;
        npcPanelActive = false;
        blackRectActive = false;
        this.midlet = midlet;
        stopRequested = false;
        MainCanvas.soundPlayer = new MidiPlayer();
        try {
            Assets.barImage = GameUtil.loadImageCached(Assets.barImage, "/time.png");
            logoImage = GameUtil.loadImageCached(logoImage, "/logo1.png");
            askImage = GameUtil.loadImageCached(askImage, "/aidi.png");
            Role.loadUiImage();
            loadClew();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        resetGame();
        effectPlayer = new EffectPlayer();
        // The thread is started last, since run reads effectPlayer and the loaded images from its
        // first frame.
        gameThread = new Thread(this);
        gameThread.start();
    }
    /**
     * Reads /clew.tb and wraps the first column of each row at 160 pixels, treating '|' as a
     * forced break; table.clear frees the table once all rows are copied.
     */
    private static void loadClew() throws Exception {
        ResourceTable table = new ResourceTable("/clew.tb");
        clewTable = new String[table.rowCount][];
        String[] row = null;
        for (int i = 0; i < table.rowCount; i++) {
            row = table.getRow(i);
            clewTable[i] = GameUtil.wrapText(row[0], '|', 160);
        }
        table.clear();
    }
    /**
     * On a repeated new game the quest list already exists, so each quest's status is only reset
     * to 0; otherwise one Quest is built per row of Quest.table, with its id parsed from column 0.
     */
    private static void initQuests() {
        Quest quest;
        String[] row = null;
        if (quests.size() > 0) {
            for (int i = 0; i < quests.size(); i++) {
                quest = (Quest)quests.elementAt(i);
                quest.status = 0;
            }
            return;
        }
        Quest.loadTable();
        int count = Quest.table.rowCount;
        for (int i = 0; i < count; i++) {
            row = Quest.table.getRow(i);
            int num = Integer.parseInt(row[0]);
            quest = new Quest(num);
            quest.init(row);
            quests.addElement(quest);
        }
        Quest.releaseTable();
    }
    /**
     * Disposes the hero and every role and clears the team, the team flags, gold and the log index
     * for a new game. roles is left null, so initGameData can only run after a caller has given
     * roles a new array of the wanted length.
     */
    public final void resetGame() {
        instance.sceneReady = true;
        GameMenu.teamFlags = 0;
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    roles[i].dispose();
                    roles[i] = null;
                }
            }
            roles = null;
        }
        if (hero != null) {
            hero.dispose();
            hero = null;
        }
        teamMembers = null;
        teamBits = 0L;
        // Start day of the calendar for every new game.
        gameDay = 18011;
        Hero.gold = 1000;
        GameMenu.logIndex = 0;
    }
    /**
     * Reads the four save records into fresh arrays; loadTextEntry ORs bytes into saveValues, so
     * the zeroed new array is what keeps old values out.
     */
    private void initSaves() {
        saveCursor = 0;
        saveValues = new int[4];
        saveTexts = new String[4];
        progressValue = 0;
        overwriteCursor = 0;
        confirmOverwrite = false;
        saveDone = false;
        saveMode = pendingParam;
        for (int i = 0; i < saveValues.length; i++) {
            byte[] data = SaveLoadTask.readRecord(i);
            if (data != null) {
                loadTextEntry(data, i);
            }
        }
    }
    /**
     * A record holds a little-endian int in its first four bytes followed by UTF-8 text; data must
     * be at least four bytes long. For example bytes 05 01 00 00 give 5 | 1<<8 = 261.
     */
    public final void loadTextEntry(byte[] data, int slot) {
        for (int i = 0; i < 4; i++) {
            saveValues[slot] |= (data[i] & 0xff) << i * 8;
        }
        // The text part is copied out on its own, so a record of exactly four bytes gives an empty
        // string.
        byte[] body = new byte[data.length - 4];
        System.arraycopy(data, 4, body, 0, data.length - 4);
        try {
            saveTexts[slot] = new String(body, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Date text as formatDate, three spaces, then gameDateText; formatSaveDate expects text laid
     * out the same way, with year, month and day markers and a space before the remark.
     */
    public static String dateString() {
        return new StringBuffer().append(formatDate()).append("   ").append(gameDateText).toString();
    }
    /**
     * Builds roles in place, one Npc per slot from the matching row of Npc.table; the Gesture
     * table is held open during the loop because Npc.init runs while it is loaded. Cities and
     * quests are set up only after both tables are released.
     */
    public final void initGameData() {
        Npc.loadTables();
        Gesture.loadTable();
        String[] row = null;
        for (int i = 0; i < roles.length; i++) {
            row = Npc.table.getRow(i);
            int kind = Integer.parseInt(row[0]);
            roles[i] = new Npc(kind);
            roles[i].init(row);
        }
        Gesture.releaseTable();
        Npc.releaseTables();
        assignCities();
        // The quest list is created once and kept across games, which is why initQuests only
        // resets statuses when it already has entries.
        if (quests == null) {
            quests = new Vector();
        }
        initQuests();
    }
    /**
     * Splits gameDay into 1-based year, month and day numbers, each followed by its marker. For
     * example 400 gives year 400/360+1 = 2, month 40/30+1 = 2 and day 400%30+1 = 11.
     */
    private static String formatDate() {
        return new StringBuffer()
                .append(gameDay / 360 + 1)
                .append("\u5e74")
                .append(gameDay % 360 / 30 + 1)
                .append("\u6708")
                .append(gameDay % 30 + 1)
                .append("\u65e5")
                .toString();
    }
    /**
     * Same month and day formulas as formatDate, returned as bare numbers.
     */
    public static String monthString() {
        return new StringBuffer().append("").append(gameDay % 360 / 30 + 1).toString();
    }
    public static String dayString() {
        return new StringBuffer().append("").append(gameDay % 30 + 1).toString();
    }
    /**
     * Returns the first role with the kind; on a miss it appends a new Npc by copying roles into
     * an array one longer, so later calls find it. The new Npc gets no table data, only a fixed
     * name for kind 0 and kinds 64 to 80. Every slot of roles must be non-null, since each is read
     * without a check.
     */
    public final Npc findOrCreateRole(int kind) {
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].kind == kind) {
                return roles[i];
            }
        }
        Npc role = new Npc(kind);
        Npc[] newRoles = new Npc[roles.length + 1];
        System.arraycopy(roles, 0, newRoles, 0, roles.length);
        roles = newRoles;
        roles[newRoles.length - 1] = role;
        switch (kind) {
            case 0:
                role.name = "旁白";
                return role;
            case 64:
                role.name = "老人";
                return role;
            case 65:
                role.name = "小二";
                return role;
            case 66:
                role.name = "商人";
                return role;
            case 67:
                role.name = "老板娘";
                return role;
            case 68:
                role.name = "镖头";
                return role;
            case 69:
                role.name = "李铁匠";
                return role;
            case 70:
                role.name = "小童";
                return role;
            case 71:
                role.name = "乞丐";
                return role;
            case 72:
                role.name = "强盗";
                return role;
            case 73:
                role.name = "刺客";
                return role;
            case 74:
                role.name = "官兵";
                return role;
            case 75:
                role.name = "蒙古兵";
                return role;
            case 76:
                role.name = "众人";
                return role;
            case 77:
                role.name = "青楼老板";
                return role;
            case 78:
                role.name = "蒙面人";
                return role;
            case 79:
                role.name = "路人甲";
                return role;
            case 80:
                role.name = "路人乙";
                return role;
            default:
                return role;
        }
    }
    /**
     * Tests bit kind-1 of teamBits; for kind 3 the mask is 1L<<2 = 4. Java uses only the low six
     * bits of a long shift count, so kind 0 tests bit 63 and kind 65 tests bit 0.
     */
    public final boolean isInTeam(int kind) {
        return 0L != (teamBits & 1L << kind - 1);
    }
    /**
     * Spreads free NPCs over five cities with 19, 17, 19, 19 and 19 places. An NPC is skipped when
     * it is null, has a sect, has kind 63 or more, or is in the team; one with a fixed room and a
     * city already set only gets its city name refreshed from GameMenu.cityNames.
     */
    private void assignCities() {
        String[] cityNames = {
            "京城", "洛阳", "扬州", "成都", "大理"
        };
        int[] cityRoomCounts = {
            19, 17, 19, 19, 19
        };
        int[] cityIndexMap = {
            0, 1, 2, 3, 4
        };
        int availableCities = cityNames.length;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == null || roles[i].sect != 0 || roles[i].kind >= 63 || isInTeam(roles[i].kind)) continue;
            if (roles[i].fixedRoom > 0 && roles[i].sectId > 0) {
                roles[i].sectName = GameMenu.cityNames[roles[i].sectId - 1];
                continue;
            }
            // cityIndexMap's first availableCities entries list the cities that still have room;
            // the 1-based city number is stored in both sectId and injury.
            int city = GameUtil.randomInt(0, availableCities);
            roles[i].sectId = cityIndexMap[city] + 1;
            roles[i].injury = roles[i].sectId;
            roles[i].sectName = cityNames[cityIndexMap[city]];
            cityRoomCounts[cityIndexMap[city]]--;
            // When a city's last place is taken, its entry is overwritten with the last open entry
            // and the count shrinks. For example if city 2 fills while five are open, entry 2
            // takes entry 4's value and only four entries stay open.
            if (cityRoomCounts[cityIndexMap[city]] != 0) continue;
            cityIndexMap[city] = cityIndexMap[availableCities - 1];
            --availableCities;
        }
    }
    /**
     * Splits the text at '|' into a title and options, shows the box with the first option
     * highlighted, and sets the script's state to 2 until handleDialogKey closes the box.
     */
    private void showDialog(String options) {
        dialogLines = GameUtil.splitString(options, '|');
        dialogActive = true;
        dialogSelect = 1;
        if (dialog != null) {
            dialog.state = 2;
        }
    }
    /**
     * Draws one frame: the mode picks the base screen, the message or menu box goes on top, and
     * the transition effect on top of everything; the pause screen returns early, so none of those
     * is drawn over it.
     */
    public final void paint(Graphics g) {
        drawingFlag = false; g.setFont(UiResources.fontMetrics.font); switch (mode) {
            case 0:
                paintTitle(g);
            break;
            case 8:
                paintSaveSlots(g);
            break;
            case 9:
                if (sceneBackground == null) {
                    return;
                }
                g.drawImage(sceneBackground, 0, 0, 0);
                // The text band is centred vertically; the text starts at its bottom edge and
                // moves up storyLineHeight pixels per frame. With storyHeight 96 the band runs
                // from 112 to 208, and after 10 frames at 2 pixels the first line is drawn at 188.
                int topY = (320 - storyHeight) / 2;
                int bottomY = topY + storyHeight;
                int drawY = bottomY - storyLineHeight * storyScroll;
                int clipX = 0;
                int clipW = 240;
                g.setClip(clipX, topY, clipW, storyHeight);
                for (int i = 0; i < storyLines.length; i++) {
                    // On page 0, lines from storyStartLine onward share one x taken from the width
                    // of that start line; all other lines start at storyX.
                    if (storyPage == 0 && i >= storyStartLine) {
                        int startX = (240 - UiResources.fontMetrics.stringWidth(storyLines[storyStartLine])) / 2;
                        GameUtil.drawOutlinedText(g, storyLines[i], startX, drawY + i * UiResources.fontMetrics.height(), 6178475, 16777215, 0);
                    } else {
                        GameUtil.drawOutlinedText(g, storyLines[i], storyX, drawY + i * UiResources.fontMetrics.height(), 6178475, 16777215, 0);
                    }
                }
                g.setClip(0, 0, 240, 320);
                // The scroll ends when storyScroll reaches storyEnd, once the last line has passed
                // the band's top; the image and lines are then released and the main menu is
                // requested.
                storyScroll++;
                if (storyScroll == storyEnd) {
                    GameUtil.releaseImage(sceneBackground);
                    sceneBackground = null;
                    storyLines = null;
                    MainCanvas.instance.setScene(1, 0, false);
                }
            break;
            case 11:
                paintPause(g);
            return;
            default:
                if (currentScene != null) {
                    currentScene.render(g);
                }
                // Overlays are drawn in a fixed order over the scene: choice box, black bars, then
                // NPC panel.
                if (dialogActive) {
                    paintDialog(g);
                }
                if (blackRectActive) {
                    // Bar height rises or falls by blackRectSpeed pixels per step. With speed 3 an
                    // opening reaches 42 at step 14, which is clamped to the full height of 40 and
                    // lets the waiting script continue by setting its state to 0.
                    int rectY = 0;
                    if (blackRectOpening) {
                        rectY = blackRectStep * blackRectSpeed;
                    } else {
                        rectY = blackRectHeight - blackRectStep * blackRectSpeed;
                    }
                    g.setColor(0);
                    if (rectY >= blackRectHeight && blackRectOpening && blackRectPending) {
                        rectY = blackRectHeight;
                        if (dialog != null) {
                            dialog.state = 0;
                        }
                        blackRectPending = false;
                    } else if (rectY <= 0 && !blackRectOpening && blackRectPending) {
                        blackRectActive = false;
                        if (dialog != null) {
                            dialog.state = 0;
                        }
                        blackRectPending = false;
                    }
                    // Bars are not drawn in modes 5 and 6, and an opening does not advance there,
                    // while a closing still does.
                    if (mode != 5 && mode != 6) {
                        g.fillRect(0, 0, 240, rectY);
                        // The bottom bar is left out while text of a speaker other than the
                        // narrator is scrolling, so the bottom text panel stays visible.
                        if (!textScrolling || textScrolling && textSpeaker == 1000) {
                            g.fillRect(0, 320 - rectY, 240, rectY);
                        }
                        if (rectY < blackRectHeight && blackRectOpening) {
                            blackRectStep++;
                        }
                    }
                    if (rectY > 0 && !blackRectOpening) {
                        blackRectStep++;
                    }
                }
                if (npcPanelActive) {
                    paintNpcPanel(g);
                }
            break;
        }
        // An open message box takes precedence over the return-to-menu box; only one of the two is
        // drawn.
        if (messageActive) {
            paintMessageBox(g);
        } else if (menuActive) {
            GameMenu.drawMessageBox(g, menuSelect, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355", 7, 5);
        }
        // The effect is drawn while it is not ready or while its state is 1.
        if (!effectPlayer.ready || effectPlayer.state == 1) {
            effectPlayer.render(g);
        }
    }
    /**
     * Logo and question images are each shown for 15 frames (about 1.2 s at the 80 ms frame
     * floor); after that the music question is asked.
     */
    private void paintTitle(Graphics g) {
        switch (titleState) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (titleTimer < 15) {
                    g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 0);
                }
                // State 0 resets the timer on its way to state 1; state 1 leaves it at 15, and
                // setScene resets both when the title is left.
                titleTimer++;
                if (titleTimer == 15) {
                    titleTimer = 0;
                    titleState = 1;
                }
            break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (titleTimer < 15) {
                    g.drawImage(askImage, 240 - askImage.getWidth() >> 1, 320 - askImage.getHeight() >> 1, 0);
                }
                titleTimer++;
                if (titleTimer == 15) {
                    titleState = 2;
                }
            break;
            case 2:
                paintAskMusic(g);
            break;
        }
    }
    /**
     * Draws the music question centred on a full-screen window with a button pair; keyPressed
     * handles the answer once titleState is 2.
     */
    private static void paintAskMusic(Graphics g) {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        g.setColor(13619694);
        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50?",
                (240 - UiResources.fontMetrics.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?")) >> 1, (320 - UiResources.fontMetrics.height()) >> 1, 0);
        GameUtil.drawButtonPair(g, 1, 15, 16);
    }
    /**
     * Black screen with one word centred and another at the bottom right; paint returns right
     * after it.
     */
    private static void paintPause(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("\u6682\u505c", (240 - UiResources.fontMetrics.stringWidth("\u6682\u505c")) >> 1, (320 - UiResources.fontMetrics.height()) >> 1, 0);
        g.drawString("\u8fd4\u56de", 240 - UiResources.fontMetrics.stringWidth("\u8fd4\u56de"), 320 - UiResources.fontMetrics.height(), 0);
    }
    /**
     * -7 closes the box, -6 or -5 confirms and goes to mode 1 when the first option is selected,
     * and -4 or -3 toggles between the two options.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuActive = false;
            break;
            case -6:
            case -5:
                switch (menuSelect) {
                    case 0:
                        setScene(1, 0, false);
                    break;
                }
                menuActive = false;
            break;
            case -4:
            case -3:
                menuSelect = menuSelect != 0 ? 0 : 1;
            break;
        }
    }
    /**
     * The box is as wide as the widest line plus 20 and as tall as the lines plus 10, centred on
     * the screen. With lines of 100 and 140 pixels the width is 160 and x is 40; messageLines must
     * hold at least one line.
     */
    private void paintMessageBox(Graphics g) {
        String[] lines = messageLines;
        int width = UiResources.fontMetrics.stringWidth(lines[0]) + 20;
        for (int i = 0; i < lines.length; i++) {
            int w = UiResources.fontMetrics.stringWidth(lines[i]) + 20;
            width = width > w ? width : w;
        }
        int height = UiResources.fontMetrics.height() * lines.length + 10;
        int x = (240 - width) >> 1;
        int y = (320 - height) >> 1;
        Assets.drawFrame(g, x, y, width, height);
        g.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 10, y + 5, 0);
            y += UiResources.fontMetrics.height();
        }
    }
    /**
     * Four slot rows are stacked from y 40 plus one font height, each as tall as the banner image
     * with 10 pixels between rows; with margin 11 each row is 210 wide at x 15.
     */
    private void paintSaveSlots(Graphics g) {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        Assets.drawTitle(g, "\u5b58\u6863");
        int slotHeight = -1;
        int slotX = margin + 4;
        int textY = 40 + UiResources.fontMetrics.height();
        int slotW = 240 - (margin << 1);
        slotW -= 8;
        slotHeight = bannerImages[0].getHeight();
        int selColor = 0;
        int unselColor = 16777215;
        int textColor = unselColor;
        boolean selected = false;
        for (int i = 0; i < saveValues.length; i++) {
            if (i == saveCursor) {
                selected = true;
                textColor = selColor;
            } else {
                selected = false;
                textColor = unselColor;
            }
            paintSlotFrame(g, slotX, textY, slotW, slotHeight, selected);
            if (saveTexts[i] != null) {
                g.setColor(textColor);
                // Both the date and the label are positioned from the widths of fixed sample
                // strings rather than from the actual text, so the columns line up in every slot.
                // formatSaveDate must run before dateLabel is drawn, since it sets dateLabel.
                g.drawString(
                    formatSaveDate(saveTexts[i]),
                    slotX + (slotW - UiResources.fontMetrics.stringWidth("\u6b63\u6708\u5341\u4e94        \u534e\u5c71") >> 1),
                    textY + (slotHeight - UiResources.fontMetrics.height() >> 1),
                    0
                );
                g.drawString(
                    dateLabel,
                    slotX
                        + (slotW - UiResources.fontMetrics.stringWidth("\u6b63\u6708\u5341\u4e94        \u534e\u5c71") >> 1)
                        + UiResources.fontMetrics.stringWidth("\u6b63\u6708\u5341\u4e94     "),
                    textY + (slotHeight - UiResources.fontMetrics.height() >> 1),
                    0
                );
            }
            textY += slotHeight + 10;
        }
        // During a save or load the progress bar replaces the overwrite question, unless
        // scriptParam is 1.
        if (saveDone && MainCanvas.scriptParam != 1) {
            paintProgress(g);
        } else if (confirmOverwrite) {
            GameMenu.drawMessageBox(g, overwriteCursor, "\u662f\u5426\u8986\u76d6\u8be5\u5b58\u6863?", 7, 5);
        }
        GameUtil.drawButtonPair(g, 2, 7, 5);
    }
    /**
     * Parses the month and day numbers between the markers and rewrites them with the ten-entry
     * numeral table. Months 1, 10, 11 and 12 have their own words; others use entry month-1. For
     * example month 3 gives entry 2 followed by the month marker.
     */
    private String formatSaveDate(String dateStr) {
        String[] str = {
            "\u4e00",
            "\u4e8c",
            "\u4e09",
            "\u56db",
            "\u4e94",
            "\u516d",
            "\u4e03",
            "\u516b",
            "\u4e5d",
            "\u5341"
        };
        int yearPos = -1;
        int monthPos = -1;
        int dayPos = -1;
        int spacePos = -1;
        yearPos = dateStr.indexOf("\u5e74");
        monthPos = dateStr.indexOf("\u6708");
        dayPos = dateStr.indexOf("\u65e5");
        spacePos = dateStr.indexOf(" ");
        // Integer.parseInt throws when a marker is missing or the text between markers is not a
        // number.
        int month = Integer.parseInt(dateStr.substring(yearPos + 1, monthPos));
        int day = Integer.parseInt(dateStr.substring(monthPos + 1, dayPos));
        String remark = dateStr.substring(spacePos + 1);
        textBuffer.delete(0, textBuffer.length());
        if (month == 1) {
            textBuffer.append("\u6b63");
        } else if (month == 12) {
            textBuffer.append("\u814a");
        } else if (month == 11) {
            textBuffer.append("\u5341\u4e00");
        } else if (month == 10) {
            textBuffer.append("\u5341");
        } else {
            textBuffer.append(str[month - 1]);
        }
        textBuffer.append("\u6708");
        // Days use a prefix for each ten-day range: day 15 gives the ten numeral and entry 4; days
        // 20 and 30 append the ten numeral after their prefix rather than a table entry.
        if (day >= 1 && day <= 10) {
            textBuffer.append("\u521d");
            textBuffer.append(str[day - 1]);
        } else if (day > 10 && day < 20) {
            textBuffer.append("\u5341");
            textBuffer.append(str[day - 11]);
        } else if (day >= 20 && day < 30) {
            textBuffer.append("\u5eff");
            if (day == 20) {
                textBuffer.append("\u5341");
            } else {
                textBuffer.append(str[day - 21]);
            }
        } else if (day >= 30) {
            textBuffer.append("\u4e09");
            if (day == 30) {
                textBuffer.append("\u5341");
            } else {
                textBuffer.append(str[day - 31]);
            }
        }
        dateLabel = remark;
        return textBuffer.toString();
    }
    /**
     * Centres a bar of progressBarWidth pixels; the fill is progressValue tenths of the inner 138
     * pixels, so a progress of 5 fills 69 pixels starting 7 pixels inside the bar.
     */
    private static void paintProgress(Graphics g) {
        int x = (240 - progressBarWidth) >> 1;
        int y = 160;
        int barWidth = progressBarWidth - 12;
        GameUtil.drawHeaderBar(g, x, y, barWidth);
        x += 7;
        int fillWidth = instance.progressValue * barWidth / 10;
        GameUtil.drawDrinkBar(g, x, y + 3, fillWidth);
    }
    /**
     * Selected: two fills, each clipped one pixel in on one axis, cover everything but the four
     * corner pixels, giving a slightly rounded box; two stripes and the banner at both ends
     * follow. Unselected: an inset fill with three lines of colour along the top and bottom
     * between the end images.
     */
    private static void paintSlotFrame(Graphics g, int x, int y, int width, int height, boolean selected) {
        if (selected) {
            g.setColor(16777215);
            g.setClip(x + 1, y, width - 2, height);
            g.fillRect(x, y, width, height);
            g.setClip(x, y + 1, width, height - 2);
            g.fillRect(x, y, width, height);
            g.setClip(0, 0, 240, 320);
            g.setColor(330291);
            g.fillRect(x, y + 1, width, 2);
            g.fillRect(x, y + bannerImages[0].getHeight() - 3, width, 2);
            g.drawImage(bannerImages[0], x + width - bannerImages[0].getWidth(), y, 0);
            // The same banner image is drawn again at the left edge through drawRegionPart with
            // transform argument 2.
            GameUtil.getInstance().drawRegionPart(g, bannerImages[0], 0, 0, bannerImages[0].getWidth(), bannerImages[0].getHeight(), 2, x, y);
        } else {
            int capWidth = bannerImages[1].getWidth();
            g.setColor(4803963);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            g.setColor(13619694);
            g.drawLine(x + capWidth, y, x + width - capWidth, y);
            g.setColor(330291);
            g.drawLine(x + capWidth, y + 1, x + width - capWidth, y + 1);
            g.setColor(131108);
            g.drawLine(x + capWidth, y + 2, x + width - capWidth, y + 2);
            g.setColor(13619694);
            g.drawLine(x + capWidth, y + height - 1, x + width - capWidth, y + height - 1);
            g.setColor(330291);
            g.drawLine(x + capWidth, y + height - 2, x + width - capWidth, y + height - 2);
            g.setColor(131108);
            g.drawLine(x + capWidth, y + height - 3, x + width - capWidth, y + height - 3);
            g.drawImage(bannerImages[1], x + width - bannerImages[1].getWidth(), y, 0);
            GameUtil.getInstance().drawRegionPart(g, bannerImages[1], 0, 0, bannerImages[1].getWidth(), bannerImages[1].getHeight(), 2, x, y);
        }
    }
    /**
     * Keys are ignored while a task runs. With the overwrite question open, -7 cancels, -6 or -5
     * saves when the first option is selected, and -4 or -3 toggles the options.
     */
    private void handleSaveKey(int keyCode) {
        if (saveDone) {
            return;
        }
        if (confirmOverwrite) {
            switch (keyCode) {
                case -7:
                    confirmOverwrite = false;
                break;
                case -6:
                case -5:
                    switch (overwriteCursor) {
                        case 0:
                            saveSlot();
                        break;
                    }
                    confirmOverwrite = false;
                break;
                case -4:
                case -3:
                    overwriteCursor = overwriteCursor != 0 ? 0 : 1;
                break;
            }
            return;
        }
        switch (keyCode) {
            case -7:
                // Setting mode and requestedMode together means run sees no change and the scene
                // that was under the save screen just resumes; changeScene did not dispose it on
                // the way into mode 8.
                requestedMode = mode = lastMode;
            break;
            case -6:
            case -5:
                // A non-zero saveValues entry marks an occupied slot: in saveMode 0 an occupied
                // slot asks before overwriting and an empty one goes straight on, while in
                // saveMode 1 only occupied slots go on.
                switch (saveMode) {
                    case 0:
                        if (saveValues[saveCursor] > 0) {
                            confirmOverwrite = true;
                            overwriteCursor = 0;
                        } else {
                            saveSlot();
                        }
                    break;
                    case 1:
                        if (saveValues[saveCursor] > 0) {
                            saveSlot();
                        }
                    break;
                }
            break;
            // -2 and -1 move the cursor down and up through the four slots, wrapping around at
            // both ends.
            case -2:
                if (saveCursor < saveValues.length - 1) {
                    saveCursor++;
                } else {
                    saveCursor = 0;
                }
            break;
            case -1:
                if (saveCursor > 0) {
                    saveCursor--;
                } else {
                    saveCursor = saveValues.length - 1;
                }
            break;
        }
    }
    private void saveSlot() {
        // Set before the task's thread starts, which may step the bar and finish at once.
        saveDone = true;
        progressValue = 0;
        // The task gets the mode, slot and the slot's stored value; the running script is released
        // right away.
        new SaveLoadTask(saveMode, saveCursor, saveValues[saveCursor]);
        if (dialog != null) {
            dialog.release();
            dialog = null;
        }
    }
    /**
     * Counts only non-null members, so the team is full at three.
     */
    public final boolean isTeamFull() {
        if (teamMembers == null) {
            return false;
        }
        int count = 0;
        for (int i = 0; i < teamMembers.length; i++) {
            if (teamMembers[i] != null) {
                count++;
            }
        }
        if (count >= 3) {
            return true;
        }
        return false;
    }
    /**
     * Adds days to the calendar and applies the effects of each boundary crossed. For example day
     * 359 plus 2 gives 361, which changes both the year (0 to 1) and the month (11 to 0).
     */
    public final void advanceTime(int days) {
        gameDay += days; boolean yearChanged = false;
        boolean monthChanged = false;
        if (gameDay / 360 != (gameDay - days) / 360) {
            yearChanged = true;
        }
        if (gameDay % 360 / 30 != (gameDay - days) % 360 / 30) {
            monthChanged = true;
        }
        // Roles whose condition is 1 are ticked by the number of days passed.
        if (hero.condition == 1) {
            hero.tick(days);
        }
        for (int i = 0; i < roles.length; i++) {
            // Only roles of kind 63 or less are ticked, and each of them gains one in origin and
            // is updated when the year changes.
            if (roles[i].kind <= 63) {
                if (roles[i].condition == 1) {
                    roles[i].tick(days);
                }
                if (yearChanged) {
                    roles[i].origin++;
                    roles[i].update();
                }
            }
        }
        Quest quest = null;
        for (int i = 0; i < quests.size(); i++) {
            quest = (Quest)quests.elementAt(i);
            // A quest with an id below 13 and status 1 moves to status 2 once more than duration
            // days have passed since startTime. For example start 100, duration 30: on day 131 the
            // 31 elapsed days exceed 30.
            if (quest.id < 13 && quest.status == 1 && quest.duration < gameDay - quest.startTime) {
                quest.status = 2;
            }
        }
        // On a month change three random roles are set to state 1 and cities are reassigned; the
        // GameMenu then refreshes its NPCs, whether it is current or parked under a battle or
        // minigame.
        if (monthChanged) {
            for (int i = 0; i < 3; i++) {
                int index = GameUtil.randomInt(0, 63);
                roles[index].setState(1);
            }
            assignCities();
            GameMenu menu = null;
            if (mode == 3) {
                menu = (GameMenu)currentScene;
            } else if ((mode == 5 || mode == 6) && prevMode == 3 && nextScene != null) {
                menu = (GameMenu)nextScene;
            }
            if (menu != null) {
                menu.assignNpcs();
            }
        }
        if (yearChanged) {
            hero.origin++;
            hero.update();
        }
        // Health drops 2% of maxHealth for each day, counting at most 10 days; with 3 days and
        // maxHealth 500 that is 3*500*2/100 = 30. Below 40 health a roll of 50+skillHeal or more
        // out of 160 sets state 1, unless condition is already 1.
        int steps = Math.min(10, days);
        hero.health = hero.health - steps * hero.maxHealth * 2 / 100;
        if (hero.health < 40 && GameUtil.randomInt(0, 160) >= 50 + hero.skillHeal && hero.condition != 1) {
            hero.setState(1);
        }
    }
    /**
     * Appends the member to a copy of teamMembers one longer. Members of kind 0 or less get no
     * team bit and no move within roles.
     */
    public final void addTeamMember(Role member) {
        if (teamMembers == null) {
            teamMembers = new Role[1];
            teamMembers[0] = member;
        } else {
            Role[] newTeam = new Role[teamMembers.length + 1];
            System.arraycopy(teamMembers, 0, newTeam, 0, teamMembers.length);
            teamMembers = newTeam;
            teamMembers[newTeam.length - 1] = member;
        }
        if (member.kind <= 0) {
            return;
        }
        teamBits |= 1L << member.kind - 1;
        // The recruited role is swapped into the first of slots 0 to 2 whose occupant is not in
        // the team, and that occupant takes its old index. For example a member at 10 with slot 0
        // taken and slot 1 free ends at 1, and the old role at 1 moves to 10.
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].kind != member.kind) continue;
            for (int j = 0; j < 3; j++) {
                if (isInTeam(roles[j].kind)) continue;
                Npc temp = roles[j];
                roles[j] = (Npc)member;
                roles[i] = temp;
                return;
            }
        }
    }
    /**
     * Appends to a copy of extraRoles one longer; the list keeps growing over repeated onTeam
     * commands.
     */
    private void addExtraRole(Npc role) {
        if (extraRoles == null) {
            extraRoles = new Npc[1];
            extraRoles[0] = role;
        } else {
            Npc[] newExtra = new Npc[extraRoles.length + 1];
            System.arraycopy(extraRoles, 0, newExtra, 0, extraRoles.length);
            extraRoles = newExtra;
            extraRoles[newExtra.length - 1] = role;
        }
    }
    /**
     * Centres a window at least as wide as a fixed ten-character sample plus 20 and wider for
     * longer lines; its height gives each entry one slot image row plus 30.
     */
    private void paintDialog(Graphics g) {
        int w = UiResources.fontMetrics.stringWidth("\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a") + 20;
        for (int i = 0; i < dialogLines.length; i++) {
            int w2 = UiResources.fontMetrics.stringWidth(new StringBuffer().append(dialogLines[i]).append(20).toString());
            w = w > w2 ? w : w2;
        }
        int h = dialogLines.length * GameMenu.slotImages[1].getHeight() + 30;
        int x = (240 - w) >> 1;
        int y = (320 - h) >> 1;
        Role.drawWindow(g, x, y, w, h, true);
        int rightX = 0;
        int color = 13619694;
        g.setColor(color);
        g.drawString(dialogLines[0], x + (w - UiResources.fontMetrics.stringWidth(dialogLines[0]) >> 1), y + 10, 0);
        rightX = x + 5;
        int cursorY = y + (UiResources.fontMetrics.height() + 10);
        color = 13619694;
        // Each option row gets the slot background and the highlight colour when selected; rows
        // advance by the slot image's height, or by the font height plus 2 when the font is
        // taller.
        for (int k = 1; k < dialogLines.length; k++) {
            if (dialogSelect == k) {
                drawTeamBackground(g, rightX, cursorY, w - 7);
                color = 662638;
            } else {
                color = 13619694;
            }
            g.setColor(color);
            g.drawString(dialogLines[k], rightX + 5, cursorY + 1, 0);
            if (UiResources.fontMetrics.height() + 2 < GameMenu.slotImages[1].getHeight()) {
                cursorY += GameMenu.slotImages[1].getHeight();
            } else {
                cursorY += 2 + UiResources.fontMetrics.height();
            }
        }
    }
    /**
     * Slides a portrait with an intro box in from the right edge over npcSlideSpeed frames while
     * black bars close in from the top and bottom. For example a 154-pixel box centres at 43,
     * giving 19-pixel steps, so after 10 frames the box is at 240-190 = 50.
     */
    private void paintNpcPanel(Graphics g) {
        int w = npcPanel.portrait.getWidth();
        int top = (320 - npcPanel.portrait.getHeight() - npcBoxHeight >> 1) + 40;
        int centerX = (240 - npcBoxWidth) / 2;
        int totalDist = npcSlideEnd - centerX;
        int stepX = totalDist / npcSlideSpeed;
        int portraitX = npcSlideEnd - stepX * npcSlideCount;
        int portraitY = top + 15;
        // Closing runs the same steps backwards, and on the last frame the panel is pushed fully
        // past the right edge at 240.
        if (npcClosing) {
            portraitX = npcSlideEnd - stepX * npcSlideSpeed + stepX * npcSlideCount;
            if (npcSlideCount == npcSlideSpeed && portraitX < 240) {
                portraitX = 240;
            }
        } else if (npcSlideCount == npcSlideSpeed && portraitX > w + 5) {
            portraitX = w + 5;
        }
        g.drawImage(npcPanel.portrait, portraitX, portraitY - npcPanel.portrait.getHeight(), 0);
        g.setColor(4803963);
        g.fillRect(portraitX, portraitY, npcBoxWidth, npcBoxHeight);
        g.setColor(13619694);
        g.drawRect(portraitX, portraitY, npcBoxWidth - 1, npcBoxHeight - 1);
        // Text shows only once the panel has stopped or while it closes. When more lines remain
        // than fit, a page of npcLinesVisible lines is drawn with an arrow that bobs by
        // frameCounter % 5.
        if (npcSlideCount == npcSlideSpeed && !npcClosing || npcClosing) {
            g.setColor(16777215);
            if (npcScroll + npcLinesVisible >= npcLines.length) {
                for (int i = npcScroll; i < npcLines.length; i++) {
                    g.drawString(npcLines[i], 5 + portraitX, 5 + portraitY + UiResources.fontMetrics.height() * (i - npcScroll), 0);
                }
            } else {
                for (int i = 0; i < npcLinesVisible; i++) {
                    g.drawString(npcLines[i + npcScroll], portraitX + 5, portraitY + 5 + UiResources.fontMetrics.height() * i, 0);
                }
                g.drawImage(instance.arrowImage, portraitX + npcBoxWidth - 5, portraitY + 10 + npcLinesVisible * UiResources.fontMetrics.height() - 5 + frameCounter % 5, 0);
            }
        }
        // Each bar grows 70/npcSlideSpeed pixels per frame, 7 at speed 10, and closing shrinks
        // them again; once open, each bar is made at least 70 pixels tall.
        int topBarH = 70 / npcSlideSpeed;
        int bottomBarY = 320 - topBarH * npcSlideCount;
        if (npcClosing) {
            bottomBarY = 320 - topBarH * npcSlideSpeed + topBarH * npcSlideCount;
        }
        g.setColor(0);
        if (npcClosing) {
            g.fillRect(0, 0, 240, topBarH * (npcSlideSpeed - npcSlideCount));
            g.fillRect(0, bottomBarY, 240, topBarH * (npcSlideSpeed - npcSlideCount));
        } else {
            g.fillRect(0, 0, 240, topBarH * npcSlideCount);
            g.fillRect(0, bottomBarY, 240, topBarH * npcSlideCount);
        }
        if (npcSlideCount == npcSlideSpeed && !npcClosing) {
            if (topBarH * npcSlideCount < 70) {
                g.fillRect(0, 0, 240, 70);
            }
            if (bottomBarY > 250) {
                g.fillRect(0, 250, 240, 70);
            }
        }
        // The slide counter advances once per painted frame; the button pair shows only when the
        // panel is fully open.
        if (npcSlideCount < npcSlideSpeed) {
            npcSlideCount++;
        } else if (!npcClosing) {
            GameUtil.drawButtonPair(g, 2, -1, 5);
        }
        // When closing finishes the panel turns off and the script's state goes back to 0, so
        // dialog must be set while the panel is up.
        if (npcClosing && npcSlideCount == npcSlideSpeed) {
            npcClosing = false;
            npcLines = null;
            npcPanelActive = false;
            dialog.state = 0;
        }
    }
    /**
     * Draws the left cap, then tiles the strip image across the rest of the width, clipping the
     * last tile. With width 100, a 10-pixel cap and a 32-pixel strip, the tiles are 32, 32 and 26;
     * nothing is drawn unless width exceeds the cap.
     */
    public static void drawTeamBackground(Graphics g, int x, int y, int width) {
        int drawX = 0 + GameMenu.slotImages[0].getWidth();
        if (width > drawX) {
            int remaining = width - drawX;
            int destX = x + GameMenu.slotImages[0].getWidth();
            int stripWidth = Math.min(remaining, GameMenu.slotImages[1].getWidth());
            g.drawImage(GameMenu.slotImages[0], x, y, 0);
            while (remaining > 0) {
                GameUtil.drawImageAt(g, GameMenu.slotImages[1], 0, 0, stripWidth, GameMenu.slotImages[1].getHeight(), destX, y);
                destX += stripWidth;
                remaining -= stripWidth;
                stripWidth = Math.min(remaining, GameMenu.slotImages[1].getWidth());
            }
        }
    }
    private void handleDialogKey(int keyCode) {
        switch (keyCode) {
            case -5:
                // Decrementing turns the 1-based option row into the 0-based answer that the
                // getSlect command returns; the box closes and the script resumes.
                dialogSelect--;
                dialogActive = false;
                dialog.state = 0;
            break;
            case -2:
                // -2 and -1 move within the option rows, from 1 to the last entry, without
                // wrapping.
                if (dialogSelect < dialogLines.length - 1) {
                    dialogSelect++;
                }
            break;
            case -1:
                if (dialogSelect > 1) {
                    dialogSelect--;
                }
            break;
            default:
            break;
        }
    }
    /**
     * Keys are ignored until the slide in has finished. -7 or -5 starts the slide out, and -2 or
     * -1 pages the intro by npcLinesVisible lines, keeping npcScroll a multiple of that count.
     */
    private void handleSelectKey(int keyCode) {
        if (npcSlideCount < npcSlideSpeed) {
            return;
        }
        switch (keyCode) {
            case -7:
            case -5:
                if (!npcClosing) {
                    npcClosing = true;
                    npcSlideCount = 0;
                }
            break;
            case -2:
                if (npcScroll + npcLinesVisible < npcLines.length) {
                    npcScroll += npcLinesVisible;
                }
            break;
            case -1:
                if (npcScroll > 0) {
                    npcScroll -= npcLinesVisible;
                }
            break;
            default:
            break;
        }
    }
    /**
     * Sizes the bottom panel to three lines plus padding on both sides, for example 3*16 + 16 = 64
     * pixels starting at y 256, draws the current page, then advances the typewriter one step.
     */
    public final void paintTeam(Graphics g) {
        int lineHeight = UiResources.fontMetrics.height();
        panelHeight = 3 * lineHeight + 2 * padding;
        int y = 320 - panelHeight;
        drawTextLines(g, textLines, textPage, textSpeaker, y, true);
        updateScroll();
    }
    /**
     * Three more characters appear per painted frame, capped at the page total.
     */
    private void updateScroll() {
        if (visibleChars < totalChars) {
            visibleChars = Math.min(totalChars, visibleChars + 3);
        }
    }
    public final void paintTeamBackground(Graphics g) {
        Role.drawWindow(g, 0, 320 - panelHeight, 240, panelHeight, true);
    }
    /**
     * Draws the whole line in the normal colour, then overdraws each coloured range that falls in
     * the line. Whole-text offsets are made line-relative by subtracting strOffset: with a segment
     * from 12 to 18 and a 15-character line starting at 10, characters 2 to 8 are recoloured.
     */
    private int drawTextSegment(Graphics g, String line, int segIndex, int strOffset, int startX, int startY) {
        int baseColor = colors[0];
        int offset = 0;
        int x = 0;
        int start = colorSegments[segIndex][1];
        int end = colorSegments[segIndex][2];
        x = startX;
        g.setColor(baseColor);
        g.drawString(line, startX, startY, 0);
        do {
            offset = Math.max(0, start - strOffset);
            end = Math.min(line.length(), end - strOffset);
            String part = line.substring(offset, end);
            if (offset > 0) {
                x = startX + UiResources.fontMetrics.stringWidth(line.substring(0, offset));
            }
            g.setColor(colorSegments[segIndex][0]);
            g.drawString(part, x, startY, 0);
            // The loop stops at the last segment or at a segment that starts after this line.
            if (segIndex >= colorSegments.length - 1 || colorSegments[segIndex + 1][1] >= strOffset + line.length()) {
                break;
            }
            start = colorSegments[++segIndex][1];
            end = colorSegments[segIndex][2];
        } while (true);
        // The returned index moves past the last drawn segment only if that segment ends within
        // this line, so a range running on into the next line is resumed there.
        if (colorSegments[segIndex][2] <= strOffset + line.length()) {
            ++segIndex;
        }
        return segIndex;
    }
    /**
     * Draws up to three lines from firstLine, with the speaker's name and portrait. With
     * withPortrait set, whole lines are drawn while they fit within visibleChars and the next is
     * cut at the remaining count; without it, whole lines are drawn.
     */
    private void drawTextLines(Graphics g, String[] lines, int firstLine, int speakerIdx, int startY, boolean withPortrait) {
        if (lines == null) {
            return;
        }
        // Narration is centred vertically: with a 64-pixel panel it starts at (320-64)>>1 = 128.
        if (textSpeaker == 1000) {
            startY = 320 - panelHeight >> 1;
        }
        int textLeftX = 0;
        // Despite its name this is the arrow's y, a few pixels above the bottom padding.
        int textRightX = 320 - padding - arrowImage.getHeight() - 3;
        String nameStr = null;
        Role roleObj = null;
        if (speakerIdx < 0) {
            nameStr = hero.name;
            roleObj = hero;
        } else if (speakerIdx < 100) {
            nameStr = roles[speakerIdx].name;
            roleObj = roles[speakerIdx];
        }
        if (textSpeaker == 1000) {
            // Narration lines start at 20 plus half of what the first line leaves of 200 pixels,
            // inside a 200-pixel frame at x 20.
            textLeftX = 20 + (200 - UiResources.fontMetrics.stringWidth(lines[0]) >> 1);
            Assets.drawFrame(g, 20, startY - padding, 200, panelHeight);
        } else {
            paintTeamBackground(g);
        }
        if (nameStr != null) {
            GameUtil.drawOutlinedText(g, nameStr, padding + 36, 320 - UiResources.fontMetrics.height() * 4 - 2 * padding, 0, 16777045, 0);
        }
        if (roleObj != null && roleObj.portrait != null) {
            g.drawImage(roleObj.portrait, 3, startY - 48, 0);
        }
        int segNum = segmentIndex;
        int charIdx = 0;
        if (textSpeaker != 1000) {
            textLeftX = padding;
            // Other speakers start three lines up from the bottom padding, for example 320-48-8 =
            // 264.
            startY = 320 - UiResources.fontMetrics.height() * 3 - padding;
        }
        int textY = startY;
        g.setColor(13619694);
        int line = firstLine;
        while (line < firstLine + 3 && line < lines.length && visibleChars > 0) {
            if (!withPortrait || charIdx + lines[line].length() <= visibleChars) {
                // The colour path is taken only when this line overlaps the current segment's
                // range in whole-text offsets.
                if (colorSegments != null && segNum < colorSegments.length && charOffset + charIdx + lines[line].length() > colorSegments[segNum][1] && charOffset + charIdx < colorSegments[segNum][2]) {
                    segNum = drawTextSegment(g, lines[line], segNum, charOffset + charIdx, textLeftX, textY);
                } else {
                    g.setColor(colors[0]);
                    g.drawString(lines[line], textLeftX, textY, 0);
                }
                textY += UiResources.fontMetrics.height();
                charIdx += lines[line].length();
                ++line;
                continue;
            }
            if (colorSegments != null && segNum < colorSegments.length && colorSegments[segNum][1] < charOffset + visibleChars && colorSegments[segNum][2] > charIdx) {
                drawTextSegment(g, lines[line].substring(0, visibleChars - charIdx), segNum, charOffset + charIdx, textLeftX, textY);
            } else {
                g.setColor(colors[0]);
                g.drawString(lines[line].substring(0, visibleChars - charIdx), textLeftX, textY, 0);
            }
            break;
        }
        g.drawImage(arrowImage, 240 - arrowImage.getWidth() - padding, textRightX + arrowFrame, 0);
        // The arrow toggles between offsets 0 and 2 at most once every 200 ms.
        if (System.currentTimeMillis() - lastArrowTime > 200L) {
            lastArrowTime = System.currentTimeMillis();
            arrowFrame = arrowFrame == 2 ? 0 : 2;
        }
    }
    /**
     * Sums the lengths of up to count lines from startPage, stopping at the end of the array. With
     * lengths 10, 12, 8 and 5 from 0 and count 3, the total is 30.
     */
    private static int countChars(String[] lines, int startPage, int count) {
        int total = 0;
        for (int i = startPage; i < startPage + count && i != lines.length; i++) {
            total += lines[i].length();
        }
        return total;
    }
    private void advanceText() {
        // The first key press reveals the rest of the page at once; only a later press turns the
        // page.
        if (visibleChars < totalChars) {
            visibleChars = totalChars;
            return;
        }
        // Pages advance by three lines, and the skipped lines' lengths are added to charOffset.
        // With 7 lines the pages start at 0, 3 and 6; a key press on page 6 ends the text and sets
        // the script's state to 0.
        if (textPage + 3 < textLines.length) {
            int oldPage = textPage;
            textPage = Math.min(textPage + 3, textLines.length - 1);
            totalChars = countChars(textLines, textPage, 3);
            for (int i = oldPage; i < textPage; i++) {
                charOffset += textLines[i].length();
            }
            int segIdx = segmentIndex;
            if (colorSegments != null) {
                // Segments that start before the new page's offset are skipped.
                while (segIdx < colorSegments.length && charOffset > colorSegments[segIdx][1]) {
                    ++segIdx;
                }
            }
            segmentIndex = segIdx;
            visibleChars = 0;
        } else {
            textScrolling = false;
            if (dialog != null) {
                dialog.state = 0;
            }
        }
    }
    /**
     * Leaves the current screen and builds the requested one. With switchPending the current
     * screen is parked in nextScene; a parked GameMenu has its music stopped and images released.
     * Otherwise the screen is disposed, except on the way to the save screen, which is drawn
     * without it.
     */
    private void changeScene() {
        if (switchPending) {
            prevMode = mode;
            nextScene = currentScene;
            if (mode == 3) {
                MidiPlayer.stopPlayer();
                GameMenu menu = (GameMenu)nextScene;
                menu.releaseImages();
            }
            switchPending = false;
        } else if (currentScene != null && requestedMode != 8) {
            if (!MenuScene.musicOff) {
                MidiPlayer.stopPlayer();
            }
            currentScene.onLeave();
            currentScene = null;
        }
        // Mode 12 builds no screen; the mode just changes.
        if (requestedMode != 12) {
            if (requestedMode == 6) {
                currentScene = new Assets(pendingParam);
                currentScene.onEnter();
            } else if (requestedMode == 5) {
                currentScene = new BattleScreen();
                currentScene.onEnter();
            } else if (requestedMode == 1) {
                if (currentScene != null) {
                    currentScene.onLeave();
                    currentScene = null;
                }
                if (dialog != null) {
                    dialog.release();
                    dialog = null;
                }
                dialogActive = false;
                textScrolling = false;
                npcPanelActive = false;
                blackRectActive = false;
                messageActive = false;
                if (messageQueue != null) {
                    messageQueue.removeAllElements();
                }
                messageLines = null;
                if (savedScene != null) {
                    currentScene = savedScene;
                    MenuScene.musicOff = false;
                    savedScene = null;
                } else {
                    currentScene = new MenuScene();
                }
                currentScene.onEnter();
            } else if (requestedMode == 3) {
                currentScene = new GameMenu(pendingParam);
                GameMenu.pendingScreen = pendingScene;
                pendingScene = -1;
                // A GameMenu entered from the main menu or the save screen is made visible at
                // once.
                if (mode == 1 || mode == 8) {
                    currentScene.visible = true;
                }
            } else {
                // Mode 7 puts the parked screen back and returns early, so it skips the hint
                // choice and the lastParam update below.
                if (requestedMode == 7) {
                    currentScene = nextScene;
                    nextScene = null;
                    lastMode = mode;
                    mode = requestedMode = prevMode;
                    return;
                }
                if (requestedMode == 8) {
                    initSaves();
                    saveMode = pendingParam;
                } else if (requestedMode == 9) {
                    try {
                        sceneBackground = GameUtil.loadImageCached(sceneBackground, "/city/back.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    storyPage = pendingParam;
                    storyScroll = 0;
                    storyLineCount = 6;
                    // Left edge is one character width plus half of what 240 leaves over in that
                    // width: 14 gives 14 + 2/2 = 15, and 16 gives 16.
                    storyX = UiResources.fontMetrics.charWidth('\u4f60') + 240 % UiResources.fontMetrics.charWidth('\u4f60') / 2;
                    storyLineHeight = 2;
                    storyHeight = UiResources.fontMetrics.height() * storyLineCount;
                    storyLines = GameUtil.wrapText(storyTexts[storyPage], '|', 240 - UiResources.fontMetrics.charWidth('\u4f60') * 2);
                    // The scroll stops once all lines and the band's own height have passed at
                    // storyLineHeight pixels per frame: 20 lines of 16 with a 96-pixel band give
                    // (320+96)/2 = 208 frames.
                    storyEnd = (storyLines.length * UiResources.fontMetrics.height() + storyHeight) / storyLineHeight;
                    if (storyPage == 0) {
                        for (int i = 0; i < storyLines.length; i++) {
                            // On page 0 the centred block starts at the first wrapped line
                            // beginning with a fixed four-character prefix.
                            if (storyLines[i].startsWith("\u5929\u4e0b\u98ce\u4e91")) {
                                storyStartLine = i;
                                break;
                            }
                        }
                    }
                }
            }
        }
        clewIndex = GameUtil.randomInt(0, clewTable.length);
        lastParam = pendingParam;
        lastMode = mode;
        mode = requestedMode;
    }
    /**
     * Disposes a parked screen that will not be returned to.
     */
    public final void disposeNextScene() {
        if (nextScene != null) {
            nextScene.onLeave();
            nextScene = null;
        }
    }
    /**
     * From a battle or minigame the transition effect is started first; run waits for it to be
     * ready before changeScene restores the parked screen.
     */
    public final void returnToPrevious() {
        switch (mode) {
            case 5:
            case 6:
                effectPlayer.start(1);
            break;
            default:
            break;
        }
        requestedMode = 7;
    }
    /**
     * Records the request, and the run loop carries it out. Leaving the title resets its sequence.
     * From modes 2, 3, 5 and 6, switching to another mode or parameter starts transition effect 1,
     * except for targets 1, 8, 9 and 12 or while sceneReady is false.
     */
    public final void setScene(int modeParam, int paramValue, boolean savePrev) {
        switchPending = savePrev;
        requestedMode = modeParam;
        pendingParam = paramValue;
        switch (mode) {
            case 0:
                titleState = 0;
                titleTimer = 0;
            break;
            case 2:
            case 3:
            case 5:
            case 6:
                if (requestedMode != 8 && requestedMode != 9 && (pendingParam != lastParam || mode != requestedMode) && requestedMode != 1 && requestedMode != 12 && sceneReady) {
                    effectPlayer.start(1);
                    return;
                }
            break;
        }
    }
    /**
     * Messages are dropped while the effect's state is 1. One arriving while a box is shown is
     * queued; otherwise it is wrapped at 210 pixels and shown, clearing pendingMessageFlag.
     */
    public final void addMessage(String text) {
        if (effectPlayer.state == 1) {
            return;
        }
        if (messageActive) {
            if (messageQueue == null) {
                messageQueue = new Vector();
            }
            messageQueue.addElement(text);
        } else {
            messageLines = null;
            messageLines = GameUtil.wrapText(text, '|', 210);
            messageActive = true;
            pendingMessageFlag = false;
        }
    }
    /**
     * The keypad digit codes 50, 52, 53, 54 and 56 (the characters '2', '4', '5', '6' and '8')
     * become the same negative codes the handlers switch on. The minigame screen in Assets.mode 0
     * gets the raw codes.
     */
    private int mapKey(int keyCode) {
        if (mode == 6 && Assets.mode == 0) {
            return keyCode;
        }
        switch (keyCode) {
            case 50:
                return -1;
            case 52:
                return -3;
            case 53:
                return -5;
            case 54:
                return -4;
            case 56:
                return -2;
            default:
                return keyCode;
        }
    }
    public final void keyPressed(int keyCode) {
        // The pause screen is checked before the effect gate and uses the raw key code, so -7
        // resumes even during an effect; any other key is ignored.
        if (mode == 11) {
            if (keyCode == -7) {
                if (keyOn) {
                    soundPlayer.replay();
                    keyOn = false;
                }
                mode = savedMode;
                requestedMode = savedNextMode;
            }
            return;
        }
        // Every other key is ignored until the effect is ready and its state is not 1.
        if (effectPlayer.ready && effectPlayer.state != 1) {
            int mappedKey = mapKey(keyCode);
            // Any key on a message box shows the next queued message, keeping pendingMessageFlag
            // across it, or closes the box and resumes the script if the flag is set.
            if (messageActive) {
                if (messageQueue != null && messageQueue.size() > 0) {
                    String next = (String)messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    messageActive = false;
                    boolean wasPending = pendingMessageFlag;
                    addMessage(next);
                    pendingMessageFlag = wasPending;
                    return;
                }
                messageActive = false;
                messageLines = null;
                if (pendingMessageFlag && dialog != null) {
                    dialog.state = 0;
                }
                return;
            }
            if (menuActive) {
                handleMenuKey(mappedKey);
                return;
            }
            switch (mode) {
                case 0:
                    // On the title only the music question takes keys: -7 turns music off and -6
                    // or -5 on, both going to the main menu. Any key at that step also frees the
                    // two title images.
                    switch (titleState) {
                        case 0:
                        case 1:
                        default:
                        return;
                        case 2:
                        break;
                    }
                    switch (mappedKey) {
                        case -7:
                            MidiPlayer.enabled = false;
                            MidiPlayer.volume = 0;
                            MainCanvas.instance.setScene(1, 0, false);
                        break;
                        case -6:
                        case -5:
                            MidiPlayer.enabled = true;
                            MainCanvas.instance.setScene(1, 0, false);
                        break;
                    }
                    GameUtil.releaseImage(logoImage);
                    GameUtil.releaseImage(askImage);
                    logoImage = null;
                    askImage = null;
                return;
                case 8:
                    handleSaveKey(mappedKey);
                return;
                // Any key skips the story scroll and goes to the main menu.
                case 9:
                    GameUtil.releaseImage(sceneBackground);
                    sceneBackground = null;
                    storyLines = null;
                    MainCanvas.instance.setScene(1, 0, false);
                return;
                case 11:
                    if (mappedKey != -7) {
                        return;
                    }
                    if (keyOn) {
                        soundPlayer.replay();
                        keyOn = false;
                    }
                    mode = savedMode;
                    requestedMode = savedNextMode;
                return;
                default:
                    // Gameplay keys go to the first open overlay, in the order NPC panel, choice
                    // box, text, and otherwise to the scene.
                    if (npcPanelActive) {
                        handleSelectKey(mappedKey);
                        return;
                    }
                    if (dialogActive) {
                        handleDialogKey(mappedKey);
                        return;
                    }
                    if (textScrolling) {
                        advanceText();
                        return;
                    }
                    if (currentScene != null) {
                        currentScene.handleKey(mappedKey);
                    }
                break;
            }
        }
    }
    public final void keyReleased(int keyCode) {
    }
    /**
     * keyOn marks that the music should be replayed when the pause screen is left.
     */
    public final void showNotify() {
        keyOn = true;
        resumeIfPaused();
    }
    public final void hideNotify() {
        keyOn = false;
        pauseSound();
    }
    /**
     * Repeated calls stop the player only once, since paused is checked first.
     */
    public static void pauseSound() {
        if (!paused) {
            paused = true;
            MidiPlayer.stopPlayer();
        }
    }
    /**
     * On showing again after a pause, every mode other than the title switches to the pause
     * screen, saving mode and requestedMode. Setting both to 11 keeps run from calling
     * changeScene.
     */
    public final void resumeIfPaused() {
        if (paused) {
            paused = false;
            switch (mode) {
                case 0:
                return;
                default:
                    if (mode != 11) {
                        savedMode = mode;
                        savedNextMode = requestedMode; mode = requestedMode = 11;
                    }
                break;
            }
        }
    }
    public final void run() {
        try {
            while (!stopRequested) {
                frameCounter++;
                if (frameCounter >= 100000) {
                    frameCounter = 0;
                }
                // After a MIDI failure the player is replayed, at most once every five frames.
                if (frameCounter % 5 == 0 && MidiPlayer.failed) {
                    if (MainCanvas.soundPlayer != null) {
                        MidiPlayer.failed = false;
                        MainCanvas.soundPlayer.replay();
                    }
                }
                frameTimeMs = System.currentTimeMillis();
                // Scene changes wait for the effect to be ready, so a transition effect started by
                // setScene finishes first.
                if (effectPlayer.ready && (mode != requestedMode || pendingParam != lastParam)) {
                    changeScene();
                }
                if (pendingScript != null) {
                    runScriptFile(pendingScript, scriptParam);
                    pendingScript = null;
                }
                // The script is stepped only while no text page is scrolling.
                if (dialog != null && !textScrolling) {
                    updateDialog();
                }
                // The save screen and the pause screen freeze the current scene's update.
                switch (mode) {
                    case 8:
                    case 11:
                    break;
                    default:
                        if (currentScene != null) {
                            currentScene.update();
                        }
                    break;
                }
                // serviceRepaints blocks until the requested paint has run, so paint and the
                // update above never run at the same time.
                repaint();
                serviceRepaints();
                try {
                    // keep a frame at 80 ms at least
                    frameTimeMs = System.currentTimeMillis() - frameTimeMs;
                    // For example a frame that took 30 ms sleeps a further 50 ms.
                    if (frameTimeMs < 80L) {
                        frameTimeMs = 80L - frameTimeMs;
                        Thread.sleep(frameTimeMs);
                    }
                    while (paused) {
                        Thread.sleep(80L);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The loop ends only when stopRequested is set, and then the MIDlet is destroyed.
            destroyApp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * With flag 0 the new runner is stacked on the running one; any other value replaces the
     * running one with no parent link.
     */
    private void runScriptFile(String file, int resetFlag) {
        ScriptRunner script = new ScriptRunner(file);
        if (resetFlag == 0) {
            setDialog(script);
        } else {
            dialog = script;
        }
    }
    public final void runScript(Script file) {
        ScriptRunner script = new ScriptRunner(file);
        setDialog(script);
    }
    /**
     * The interrupted runner gets state 2 and becomes the new one's parent; updateDialog resumes
     * it when the new one reaches state 3.
     */
    private void setDialog(ScriptRunner script) {
        ScriptRunner prev = dialog;
        dialog = script;
        if (prev != null) {
            prev.state = 2;
            dialog.parent = prev;
        }
        dialog.state = 0;
    }
    private void updateDialog() {
        // State 3 marks a finished script; any other state is stepped.
        if (dialog.state != 3) {
            dialog.step();
            return;
        }
        // The file name must contain ".s", or substring throws. When the part before it is not all
        // digits and a GameMenu in screenState 2 is current, that menu drops back to screenState
        // 1.
        String script_name = dialog.script.fileName;
        int index = script_name.indexOf(".s");
        String sub_str = script_name.substring(0, index);
        GameMenu menu = null;
        if (mode == 3 && currentScene != null && !GameUtil.isDigits(sub_str)) {
            menu = (GameMenu)currentScene;
            if (menu.screenState == 2) {
                menu.screenState = 1;
            }
        }
        dialog.release();
        // A finished nested script hands control back to its parent with state 0.
        if (dialog.parent != null) {
            dialog = dialog.parent;
            dialog.parent = null;
            dialog.state = 0;
        } else {
            dialog = null;
        }
    }
    // Removes the "#n" colour tags and records {colour, start, end} for each coloured range.
    private String parseMarkup(String str) {
        colorSegments = (int[][])null;
        StringBuffer buffer = new StringBuffer(str);
        Vector vect = new Vector();
        int start = str.indexOf("#");
        int end;
        for (; start >= 0 && start < buffer.length(); start = end) {
            buffer.deleteCharAt(start);
            // The character after '#' is the tag digit; tag 0 only ends a range. For example
            // "ab#1cd#0e" becomes "abcde" with one segment {colors[1], 2, 4}.
            int tag_val = buffer.charAt(start) - 48;
            buffer.deleteCharAt(start);
            // A range ends at the next '#' or at the end of the text.
            end = buffer.toString().indexOf("#", start);
            if (end == -1) {
                end = buffer.length();
            }
            if (tag_val > 0) {
                // Wrapping drops the '|' breaks, so the range leaves out those before and in it.
                int before = 0;
                int within = 0;
                for (int k = 0; k < end; k++) {
                    if (buffer.charAt(k) == '|') {
                        if (k < start) {
                            before++;
                        } else {
                            within++;
                        }
                    }
                }
                // For example "a|b#1cd|e#0" has one '|' before the range and one inside it, giving
                // {colors[1], 2, 5}, which covers "cde" in the wrapped text "abcde".
                int data[] = {
                    colors[tag_val], start - before, end - before - within
                };
                vect.addElement(data);
            }
        }
        if (vect.size() > 0) {
            colorSegments = new int[vect.size()][];
            for (int l = 0; l < vect.size(); l++) {
                colorSegments[l] = (int[])vect.elementAt(l);
            }
        }
        return buffer.toString();
    }
    /**
     * Prepares a "say" page: kind above 0 speaks as that role (its portrait loaded, and the index
     * of the last role with that kind used), kind 0 is narration wrapped 40 pixels narrower, and a
     * negative kind is the hero. The typewriter restarts at page 0, and the script is set to state
     * 2 until advanceText finishes.
     */
    public final void loadScriptLines(int kind, String content) throws Exception {
        textLines = null;
        int l = 240 - padding * 2;
        String s = parseMarkup(content);
        charOffset = 0;
        segmentIndex = 0;
        if (kind > 0) {
            Npc role = findOrCreateRole(kind);
            if (role != null) {
                role.loadPortrait();
            }
            for (int i = 0; i < roles.length; i++) {
                if (roles[i].kind == kind) {
                    textSpeaker = i;
                }
            }
            textLines = GameUtil.wrapText(s, '|', l);
        } else if (kind == 0) {
            textSpeaker = 1000;
            textLines = GameUtil.wrapText(s, '|', l - 40);
        } else {
            textSpeaker = -1;
            textLines = GameUtil.wrapText(s, '|', l);
        }
        textPage = 0;
        totalChars = countChars(textLines, 0, 3);
        visibleChars = 0;
        if (dialog != null) {
            dialog.state = 2;
        }
        textScrolling = true;
    }
    /**
     * Returns null when quests is empty or no quest has the id.
     */
    private static Quest findQuest(int kind) {
        Quest quest = null;
        if (quests != null) {
            for (int i = 0; i < quests.size(); i++) {
                quest = (Quest)quests.elementAt(i);
                if (quest.id == kind) {
                    return quest;
                }
            }
        }
        return null;
    }
    /**
     * Runs one script command by name. Each command reads its arguments from the runner in a fixed
     * order and answers through reply. Commands that open an overlay set the runner's state to 2;
     * names that match no branch, or whose branch only returns, read nothing.
     */
    public final void handleScriptCommand(String command, ScriptRunner script) throws Exception {
        if (command.equals("addExperience")) {
            int addExp = script.readInt();
            hero.experience += addExp;
            return;
        }
        if (command.equals("drawBlackRect")) {
            // Bars open to 40 pixels; paint sets the script's state back to 0 when they are fully
            // drawn.
            blackRectHeight = 40;
            if (dialog != null) {
                dialog.state = 2;
            }
            blackRectActive = true;
            blackRectOpening = true;
            blackRectPending = true;
            blackRectStep = 0;
            return;
        }
        if (command.equals("cleanBlackRect")) {
            // Reverses the bars; paint turns them off and resumes the script when they reach 0.
            blackRectOpening = false;
            blackRectPending = true;
            blackRectStep = 0;
            if (dialog != null) {
                dialog.state = 2;
            }
            return;
        }
        if (command.equals("showNpc")) {
            int showKind = script.readInt();
            if (showKind == -1) {
                // Kind -1 shows the hero. The box is nine characters plus 10 wide and four lines
                // plus 10 tall, so four intro lines fit per page.
                npcPanel = hero;
            } else {
                npcPanel = findOrCreateRole(showKind);
            }
            npcPanel.loadPortrait();
            npcBoxWidth = UiResources.fontMetrics.charWidth('\u4f60') * 9 + 10;
            npcBoxHeight = UiResources.fontMetrics.height() * 4 + 10;
            String npcName = npcPanel.name;
            // The intro is the bracketed name, a '|' break, then Role.getIntro for the kind.
            String introText = new StringBuffer().append("\u3010").append(npcName).append("\u3011|").append(Role.getIntro(showKind)).toString();
            npcLines = GameUtil.wrapText(introText, '|', npcBoxWidth - 10);
            npcLinesVisible = (npcBoxHeight - 10) / UiResources.fontMetrics.height();
            npcSlideCount = 0;
            npcScroll = 0;
            npcPanelActive = true;
            if (dialog != null) {
                dialog.state = 2;
            }
            return;
        }
        if (command.equals("loadScript")) {
            String scriptFile = script.readString();
            int slash = scriptFile.indexOf("/");
            // A leading slash is dropped, and the file is stacked on the running script.
            if (slash == 0) {
                scriptFile = scriptFile.substring(slash + 1);
            }
            scriptParam = 0;
            runScriptFile(scriptFile, scriptParam);
            return;
        }
        if (command.equals("showSlect")) {
            String options = script.readString();
            showDialog(options);
            return;
        }
        if (command.equals("getSlect")) {
            // Replies with the 0-based choice left by handleDialogKey.
            int selIdx = dialogSelect;
            script.reply(1, new Integer(selIdx));
            return;
        }
        if (command.equals("say")) {
            int say_kind = script.readInt();
            // The second argument is read and discarded.
            script.readInt();
            String dialogText = script.readString();
            loadScriptLines(say_kind, dialogText);
            return;
        }
        if (command.equals("isHasQuest")) {
            int quest_id = script.readInt();
            Quest quest = findQuest(quest_id);
            if (quest == null) {
                // Replies 1 if a quest with the id exists, whatever its status, and 0 if not.
                script.reply(3, new Integer(0));
            } else {
                script.reply(3, new Integer(1));
            }
            return;
        }
        if (command.equals("getQuestSence")) {
            int quest_id = script.readInt();
            script.readInt();
            Quest quest = findQuest(quest_id);
            if (quest != null) {
                script.reply(1, new Integer(quest.scene));
            } else {
                script.reply(1, new Integer(-1));
            }
            return;
        }
        if (command.equals("getQuestResult")) {
            int quest_id = script.readInt();
            Quest quest = findQuest(quest_id);
            if (quest != null) {
                script.reply(1, new Integer(quest.status));
            } else {
                script.reply(1, new Integer(-1));
            }
            return;
        }
        if (command.equals("getQuestChar")) {
            int quest_id = script.readInt();
            int char_num = script.readInt();
            Quest quest = findQuest(quest_id);
            if (quest != null) {
                // char_num is 1-based into quest.roles, whose entries are indices into roles; the
                // reply is that role's kind, or -1 when there is no such quest.
                int char_idx = quest.roles[char_num - 1];
                char_idx = roles[char_idx].kind;
                script.reply(1, new Integer(char_idx));
            } else {
                script.reply(1, new Integer(-1));
            }
            return;
        }
        if (command.equals("fight")) {
            BattleScreen.teachStage = script.readInt();
            int battle_lost = script.readInt();
            int battle_role = script.readInt();
            Npc role = null;
            // Stages 2, 3 and 5 pit the hero against one role. Other stages use the given role as
            // the enemy, or every extraRoles entry when the kind is 0 or less, which needs
            // extraRoles to be non-null, and send in every team member.
            switch (BattleScreen.teachStage) {
                case 2:
                case 3:
                case 5:
                    BattleScreen.addPlayer(hero);
                    role = findOrCreateRole(battle_role);
                    BattleScreen.addEnemy(role);
                    break;

                default:
                    if (battle_role > 0) {
                        role = findOrCreateRole(battle_role);
                        BattleScreen.addEnemy(role);
                    } else {
                        for (int i = 0; i < extraRoles.length; i++) {
                            BattleScreen.addEnemy(extraRoles[i]);
                        }

                    }
                    if (teamMembers != null) {
                        for (int i = 0; i < teamMembers.length; i++) {
                            BattleScreen.addPlayer(teamMembers[i]);
                        }

                    }
                    break;
            }
            // A lose flag of 0 makes a lost battle end the game.
            if (battle_lost == 0) {
                BattleScreen.gameOverOnLoss = true;
            } else {
                BattleScreen.gameOverOnLoss = false;
            }
            dialog.state = 2;
            // The current screen is parked so the battle can return to it.
            setScene(5, 0, true);
            return;
        }
        if (command.equals("getFightResult")) {
            int result = BattleScreen.battleResult;
            script.reply(1, new Integer(result));
            return;
        }
        if (command.equals("getChar")) {
            int result = RoomMenu.selectedRoomId;
            script.reply(1, new Integer(result));
            return;
        }
        if (command.equals("changeNpcAtt")) {
            int kind = script.readInt();
            String target = script.readString();
            int num = script.readInt();
            // modifyAttr adds with mode 0 and overwrites with mode 1.
            modifyAttr(target, kind, num, 0);
            return;
        }
        if (command.equals("setNpcAtt")) {
            int kind = script.readInt();
            String target = script.readString();
            int num = script.readInt();
            modifyAttr(target, kind, num, 1);
            return;
        }
        if (command.equals("getNpcAtt")) {
            int kind = script.readInt();
            String target = script.readString();
            readAttr(target, kind, script);
            return;
        }
        if (command.equals("showEffect")) {
            int effect = script.readInt();
            effectPlayer.start(effect);
            // showRequested is set in addition to starting the effect.
            EffectPlayer.showRequested = true;
            return;
        }
        if (command.equals("gotoSence")) {
            int scene_id = script.readInt();
            pendingScene = script.readInt();
            GameMenu.selectPending = false;
            // A different scene, or a scene requested from outside the GameMenu, goes through
            // setScene; when an effect is already playing, sceneReady is cleared so setScene
            // starts no second effect. In the same scene the pending screen is applied to the
            // GameMenu directly.
            if ((scene_id != currentSceneId) || (mode != 3))  {
                if (effectPlayer.state == 1) {
                    sceneReady = false;
                }
                setScene(3, scene_id, false);
                script.state = 2;
            } else {
                if (mode == 3) {
                    GameMenu menu = (GameMenu) currentScene;
                    GameMenu.pendingScreen = pendingScene;
                    menu.applySelection();
                    pendingScene = -1;
                }
            }
            return;
        }
        if (command.equals("getSence")) {
            script.reply(1, new Integer(currentSceneId));
            return;
        }
        if (command.equals("gotoSmallGame")) {
            int game = script.readInt();
            // The minigame gets the game number as its parameter and the current screen is parked.
            setScene(6, game, true);
            script.state = 2;
            return;
        }
        if (command.equals("getSmallResult")) {
            int result = Assets.resultCode;
            script.reply(1, new Integer(result));
            return;
        }
        if (command.equals("random")) {
            int min = script.readInt();
            int max = script.readInt();
            int result = GameUtil.randomInt(min, max);
            script.reply(1, new Integer(result));
            return;
        }
        if (command.equals("setRelative")) {
            int kind = script.readInt();
            int relative = script.readInt();
            Npc role = findOrCreateRole(kind);
            if (role != null) {
                role.setRelative(relative);
            }
            return;
        }
        if (command.equals("getRelative")) {
            int kind = script.readInt();
            Npc role = findOrCreateRole(kind);
            int relative = role.relative;
            script.reply(1, new Integer(relative));
            return;
        }
        if (command.equals("getRandomItem")) {
            Item item = Assets.createStolenItem();
            Hero.useItem(item);
            // The item is always given; the message, and the wait on it, are skipped while an
            // effect's state is 1.
            if (effectPlayer.state != 1) {
                String message = new StringBuffer().append("\u83b7\u5f97").append(item.name).toString();
                addMessage(message);
                script.state = 2;
                pendingMessageFlag = true;
            }
            return;
        }
        if (command.equals("checkTeamNpc")) {
            int num = script.readInt();
            boolean inTeam = isInTeam(num);
            if (!inTeam) {
                script.reply(3, new Integer(0));
            } else {
                script.reply(3, new Integer(1));
            }
            return;
        }
        if (command.equals("addTeam")) {
            int kind = script.readInt();
            Npc role = findOrCreateRole(kind);
            if (role != null && !isInTeam(kind)) {
                // The limit of three uses teamMembers.length, so teamMembers must already exist; a
                // full team gets a message instead.
                if (teamMembers.length < 3) {
                    addTeamMember(role);
                    addMessage(new StringBuffer().append(role.name).append("\u52a0\u5165\u4e86\u961f\u4f0d").toString());
                } else {
                    addMessage("\u961f\u4f0d\u5df2\u6ee1");
                }
                if (effectPlayer.state != 1) {
                    pendingMessageFlag = true;
                    script.state = 2;
                }
            }
            return;
        }
        if (command.equals("disBand")) {
            // The team is rebuilt with the hero alone, and all team bits are cleared first.
            teamMembers = null;
            teamBits = 0L;
            addTeamMember(hero);
            return;
        }
        if (command.equals("getWife")) {
            int wife = hero.wifeKind;
            script.reply(1, new Integer(wife));
            return;
        }
        if (command.equals("getCall")) {
            int num = script.readInt();
            // Sets bit num in Hero.savedLevel and records it through SaveLoadTask.saveFlag before
            // showing the message.
            Hero.savedLevel |= 1 << num;
            SaveLoadTask.saveFlag(2, num);
            if (effectPlayer.state != 1) {
                String message = new StringBuffer().append("\u83b7\u5f97\u79f0\u53f7\uff1a").append(RoomMenu.getTitleName(num)).toString();
                addMessage(message);
                pendingMessageFlag = true;
                dialog.state = 2;
            }
            return;
        }
        if (command.equals("addItem")) {
            handleAddItem(script);
            return;
        }
        if (command.equals("ill")) {
            int kind = script.readInt();
            Npc role = findOrCreateRole(kind);
            if (role != null) {
                role.setState(1);
            }
            return;
        }
        if (command.equals("showSence")) {
            return;
        }
        if (command.equals("backSence")) {
            GameMenu menu = null;
            if (mode == 3) {
                menu = (GameMenu)currentScene;
                // In GameMenu screen states 1 and 2 the open room detail is closed.
                if (menu.screenState == 1 || menu.screenState == 2) {
                    menu.currentRoom.closeDetail();
                }
            }
            return;
        }
        if (command.equals("addQuest")) {
            int questNum = script.readInt();
            Quest quest = null;
            for (int i = 0; i < quests.size(); i++) {
                quest = (Quest)quests.elementAt(i);
                // Only the first quest with the id that is still at status 0 is activated. If it
                // has an image and a GameMenu is current, the task screen opens focused on it,
                // remembering the previous screen.
                if (quest.id == questNum && quest.status == 0) {
                    quest.activate();
                    if (quest.image != null) {
                        if (mode == 3) {
                            GameMenu menu = (GameMenu)currentScene;
                            menu.previousScreen = menu.screenState;
                            menu.screenState = 12;
                            menu.openTasks();
                            menu.focusTask(quest);
                            menu.taskChanged = true;
                        }
                        script.state = 2;
                    }
                    return;
                }
            }
            return;
        }
        if (command.equals("getQuestNum")) {
            int activeCount = 0;
            Quest quest = null;
            for (int i = 0; i < quests.size(); i++) {
                quest = (Quest)quests.elementAt(i);
                // Counts quests at status 1 whose description is longer than one character.
                if (quest.description == null || quest.description.length() <= 1 || quest.status != 1) {
                    continue;
                }
                activeCount++;
            }

            script.reply(1, new Integer(activeCount));
            return;
        }
        if (command.equals("setQuestResult")) {
            int questNum = script.readInt();
            int result = script.readInt();
            Quest quest = findQuest(questNum);
            // findQuest must find the quest here, since its result is used without a null check;
            // the same holds for removeQuest.
            quest.status = result;
            return;
        }
        if (command.equals("removeQuest")) {
            int questNum = script.readInt();
            Quest quest = findQuest(questNum);
            quest.remove();
            return;
        }
        if (command.equals("onTeam")) {
            // Always reads three kinds; each one above 0 is added to extraRoles.
            for (int i = 0; i < 3; i++) {
                int kind = script.readInt();
                if (kind > 0) {
                    addExtraRole(findOrCreateRole(kind));
                }
            }

            return;
        }
        if (command.equals("time")) {
            int type = script.readInt();
            // Type 0 replies the year, 1 the month and 2 the day, using the same formulas as
            // formatDate; other types send no reply.
            switch (type) {
                case 0:
                    int year = gameDay / 360 + 1;
                    script.reply(1, new Integer(year));
                break;

                case 1:
                    int month = gameDay % 360 / 30 + 1;
                    script.reply(1, new Integer(month));
                break;

                case 2:
                    int day = gameDay % 30 + 1;
                    script.reply(1, new Integer(day));
                break;
            }
            return;
        }
        if (command.equals("loadEnd")) {
            int sceneNum = script.readInt();
            // Starts the story scroll with the given story index.
            setScene(9, sceneNum, false);
            return;
        }
        if (command.equals("getPrice")) {
            int price = Hero.lastUsedKind;
            script.reply(1, new Integer(price));
            return;
        }
        if (command.equals("addSkill")) {
            int kind = script.readInt();
            int skillId = script.readInt();
            // Kind 0 or less teaches the hero, with a message unless an effect's state is 1; other
            // kinds learn silently. Either way, a skill already known is left alone, and the
            // Gesture table is loaded only for the one construction.
            if (kind <= 0) {
                if (!hero.hasSkill(skillId)) {
                    Gesture.loadTable();
                    Gesture newSkill = new Gesture(skillId);
                    newSkill.load();
                    Gesture.releaseTable();
                    hero.addSkill(newSkill);
                    if (effectPlayer.state != 1) {
                        String message = new StringBuffer().append("\u83b7\u5f97\u6b66\u529f:").append(newSkill.name).toString();
                        addMessage(message);
                        pendingMessageFlag = true;
                        script.state = 2;
                    }
                    return;
                }
                return;
            }
            Role role = findOrCreateRole(kind);
            if (role.hasSkill(skillId)) {
                return;
            }
            Gesture.loadTable();
            Gesture skill = new Gesture(skillId);
            skill.load();
            Gesture.releaseTable();
            role.addSkill(skill);
            return;
        }
        if (command.equals("npcFight")) {
            int kind = script.readInt();
            int sceneNum = script.readInt();
            // Two roles fight each other at stage 5; a loss never ends the game, and the battle
            // screen gets parameter 5.
            BattleScreen.teachStage = 5;
            BattleScreen.gameOverOnLoss = false;
            Npc attackerRole = findOrCreateRole(kind);
            Npc defenderRole = findOrCreateRole(sceneNum);
            BattleScreen.addPlayer(attackerRole);
            BattleScreen.addEnemy(defenderRole);
            setScene(5, 5, true);
            return;
        }
        if (command.equals("checkItem")) {
            int itemType = script.readInt();
            int itemId = script.readInt();
            int count = Hero.getItemCount(itemType, itemId);
            script.reply(1, new Integer(count));
            return;
        }
        if (command.equals("stealNpc")) {
            int kind = script.readInt();
            Assets.role = findOrCreateRole(kind);
            return;
        }
        if (command.equals("addCard")) {
            return;
        }
        if (command.equals("addLog")) {
            GameMenu.logIndex = script.readInt();
            if (effectPlayer.state != 1) {
                String message = "\u65e5\u5fd7\u5df2\u66f4\u65b0";
                addMessage(message);
                pendingMessageFlag = true;
                script.state = 2;
                return;
            }
            return;
        }
        if (command.equals("clearNpc")) {
            return;
        }
        if (command.equals("addRoom")) {
            return;
        }
        if (command.equals("npcMove")) {
            return;
        }
        if (command.equals("npcGo")) {
            return;
        }
        if (command.equals("delNpc")) {
            return;
        }
        if (command.equals("lockSence")) {
            int kind = script.readInt();
            int sceneId = script.readInt();
            switch (sceneId) {
                case 0:
                    // sceneId 0 clears bit kind of GameMenu.teamFlags and 1 sets it; other values
                    // change nothing.
                    GameMenu.teamFlags &= ~(1 << kind);
                    return;

                case 1:
                    GameMenu.teamFlags |= 1 << kind;
                    return;
            }
            return;
        }
        if (command.equals("playExp")) {
            return;
        }
        if (command.equals("copyNpc")) {
            int targetKind = script.readInt();
            int sourceKind = script.readInt();
            int flag = script.readInt();
            // Both roles are created if missing; the flag is passed to copy unchanged.
            findOrCreateRole(targetKind).copy(findOrCreateRole(sourceKind), flag);
            return;
        }
        if (command.equals("setAct")) {
            return;
        }
    }
    /**
     * A negative count removes that many of the item, with a loss message if the item is found.
     * Hero.tabCursor is first set from the subtype (2 gives 0, 3 gives 1, others 2), because
     * sellItems works on that tab. A count of 0 or more adds items.
     */
    private void handleAddItem(ScriptRunner script) throws Exception {
        int subtype = script.readInt();
        int itemKind = script.readInt();
        int itemCount = script.readInt();
        if (itemCount < 0) {
            int idx = Hero.findItemIndex(subtype, itemKind);
            Item item = Hero.getItemAt(idx, subtype);
            int abs = Math.abs(itemCount);
            if (item != null) {
                addMessage(new StringBuffer().append("\u5931\u53bb").append(item.name).append("*").append(abs).toString());
                pendingMessageFlag = true;
                script.state = 2;
            }
            if (idx >= 0) {
                switch (subtype) {
                    case 2:
                        Hero.tabCursor = 0;
                    break;
                    case 3:
                        Hero.tabCursor = 1;
                    break;
                    default:
                        Hero.tabCursor = 2;
                    break;
                }
                hero.sellItems(idx, abs);
            }
        } else {
            Item.loadTable(subtype);
            Item item = new Item(itemKind, subtype);
            Item.releaseTable(subtype);
            // addItem returns how many were added; anything short of the full count shows the
            // inventory-full message.
            int amount = hero.addItem(item, itemCount);
            if (amount == itemCount) {
                String message = new StringBuffer().append("\u83b7\u5f97").append(item.name).toString();
                addMessage(message);
            } else {
                String message = "\u7269\u54c1\u5df2\u6ee1";
                addMessage(message);
            }
            pendingMessageFlag = true;
            script.state = 2;
        }
    }
    /**
     * Changes one attribute of the hero (kind 0 or less) or of a role. Additive changes to plain
     * skills cap at 100, while bonus stats go through capValue with a category number; mode 1
     * overwrites. The gold and fame names also show a message and set the script's state to 2, and
     * every name ends with role.update.
     */
    private void modifyAttr(String name, int kind, int value, int mode) {
        Role role = null;
        if (kind <= 0) {
            role = hero;
        } else {
            role = findOrCreateRole(kind);
        }
        if (name.equals("\u609f\u6027")) {
            if (mode == 0) {
                role.honor = Math.min(100, role.honor + value);
            } else {
                role.honor = value;
            }
        } else if (name.equals("\u5251\u6cd5")) {
            if (mode == 0) {
                role.bonusHit = role.capValue(role.bonusHit, value, 1);
            } else {
                role.bonusHit = value;
            }
        } else if (name.equals("\u638c\u6cd5")) {
            if (mode == 0) {
                role.bonusSpeed = role.capValue(role.bonusSpeed, value, 0);
            } else {
                role.bonusSpeed = value;
            }
        } else if (name.equals("\u8f7b\u529f")) {
            if (mode == 0) {
                role.bonusDef = role.capValue(role.bonusDef, value, 6);
            } else {
                role.bonusDef = value;
            }
        } else if (name.equals("\u5185\u529f")) {
            if (mode == 0) {
                role.bonusAtk = role.capValue(role.bonusAtk, value, 5);
            } else {
                role.bonusAtk = value;
            }
        } else if (name.equals("\u5584\u6076")) {
            if (mode == 0) {
                role.talent = Math.min(100, role.talent + value);
            } else {
                role.talent = value;
            }
        } else if (name.equals("\u6316\u77ff")) {
            if (mode == 0) {
                role.skillMine = Math.min(100, role.skillMine + value);
            } else {
                role.skillMine = value;
            }
        } else if (name.equals("\u6697\u5668")) {
            if (mode == 0) {
                role.bonusCrit = role.capValue(role.bonusCrit, value, 3);
            } else {
                role.bonusCrit = value;
            }
        } else if (name.equals("\u68cd\u6cd5")) {
            if (mode == 0) {
                role.bonusDodge = role.capValue(role.bonusDodge, value, 2);
            } else {
                role.bonusDodge = value;
            }
        } else if (name.equals("\u5077\u7a83")) {
            if (mode == 0) {
                role.skillSneak = Math.min(100, role.skillSneak + value);
            } else {
                role.skillSneak = value;
            }
        } else if (name.equals("\u996e\u9152")) {
            if (mode == 0) {
                role.skillDrink = Math.min(100, role.skillDrink + value);
            } else {
                role.skillDrink = value;
            }
        } else if (name.equals("\u914d\u836f")) {
            if (mode == 0) {
                role.skillHeal = Math.min(100, role.skillHeal + value);
            } else {
                role.skillHeal = value;
            }
        } else if (name.equals("\u953b\u9020")) {
            if (mode == 0) {
                role.skillForge = Math.min(100, role.skillForge + value);
            } else {
                role.skillForge = value;
            }
        } else if (name.equals("\u6253\u730e")) {
            if (mode == 0) {
                role.skillHunt = Math.min(100, role.skillHunt + value);
            } else {
                role.skillHunt = value;
            }
        } else if (name.equals("\u91d1\u94b1")) {
            Hero.addGold(value);
            if (value > 0) {
                String message = new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(value).toString();
                addMessage(message);
            } else {
                String message = new StringBuffer().append("\u5931\u53bb\u91d1\u94b1").append(Math.abs(value)).toString();
                addMessage(message);
            }
            if (dialog != null) {
                dialog.state = 2;
            }
            pendingMessageFlag = true;
        } else if (name.equals("\u53cb\u597d\u5ea6")) {
            if (mode == 0) {
                role.energy = Math.min(100, role.energy + value);
            } else {
                role.energy = value;
            }
        } else if (name.equals("\u58f0\u671b")) {
            if (mode == 0) {
                role.fame += value;
            } else {
                role.fame = value;
            }
            // Fame never stays below 0: fame 5 changed by -8 becomes 0, and the message still
            // reports the 8 points lost.
            role.fame = Math.max(0, role.fame);
            if (value >= 0) {
                String message = new StringBuffer().append("\u83b7\u5f97\u58f0\u671b").append(value).toString();
                addMessage(message);
            } else {
                String message = new StringBuffer().append("\u5931\u53bb\u58f0\u671b").append(Math.abs(value)).toString();
                addMessage(message);
            }
            pendingMessageFlag = true;
            if (dialog != null) {
                dialog.state = 2;
            }
        } else if (name.equals("\u4e49\u6c14")) {
            if (mode == 0) {
                role.luck += value;
            } else {
                role.luck = value;
            }
        } else if (name.equals("HP")) {
            if (mode == 0) {
                // Added health is capped at maxHealth, while mode 1 sets it without a cap.
                role.health = Math.min(role.maxHealth, role.health + value);
            } else {
                role.health = value;
            }
        } else if (name.equals("\u6027\u522b")) {
            role.sex = value;
        } else if (name.equals("\u95e8\u6d3e")) {
            role.sect = value;
        } else if (name.equals("\u804c\u52a1")) {
            role.sectRank = value;
        } else if (name.equals("\u5934\u50cf")) {
            try {
                // The old portrait is freed before extra changes, so loadPortrait loads the new
                // image.
                GameUtil.releaseImage(role.portrait);
                role.portrait = null;
                role.extra = value;
                role.loadPortrait();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (name.equals("\u4e3b\u653b\u6b66\u827a")) {
            role.setStance(value);
        }
        // update runs after every name, including names that match no branch.
        role.update();
    }
    /**
     * Replies with one attribute of the hero or a role; an unknown name sends no reply. The names
     * that modifyAttr maps to bonus fields through capValue are answered here with the derived eff
     * fields, so a value read back after a change can differ from the bonus written.
     */
    private void readAttr(String name, int kind, ScriptRunner script) {
        Role role = null;
        if (kind <= 0) {
            role = hero;
        } else {
            role = findOrCreateRole(kind);
        }
        if (name.equals("\u609f\u6027")) {
            script.reply(1, new Integer(role.honor));
        } else if (name.equals("\u5251\u6cd5")) {
            script.reply(1, new Integer(role.effDef));
        } else if (name.equals("\u638c\u6cd5")) {
            script.reply(1, new Integer(role.effAtk));
        } else if (name.equals("\u8f7b\u529f")) {
            script.reply(1, new Integer(role.effMp));
        } else if (name.equals("\u5185\u529f")) {
            script.reply(1, new Integer(role.effHp));
        } else if (name.equals("\u5584\u6076")) {
            script.reply(1, new Integer(role.talent));
        } else if (name.equals("\u6316\u77ff")) {
            script.reply(1, new Integer(role.skillMine));
        } else if (name.equals("\u6697\u5668")) {
            script.reply(1, new Integer(role.effLuck));
        } else if (name.equals("\u68cd\u6cd5")) {
            script.reply(1, new Integer(role.effSpeed));
        } else if (name.equals("\u5077\u7a83")) {
            script.reply(1, new Integer(role.skillSneak));
        } else if (name.equals("\u996e\u9152")) {
            script.reply(1, new Integer(role.skillDrink));
        } else if (name.equals("\u914d\u836f")) {
            script.reply(1, new Integer(role.skillHeal));
        } else if (name.equals("\u953b\u9020")) {
            script.reply(1, new Integer(role.skillForge));
        } else if (name.equals("\u6253\u730e")) {
            script.reply(1, new Integer(role.skillHunt));
        } else if (name.equals("\u91d1\u94b1")) {
            script.reply(1, new Integer(Hero.gold));
        } else if (name.equals("\u53cb\u597d\u5ea6")) {
            script.reply(1, new Integer(role.energy));
        } else if (name.equals("\u58f0\u671b")) {
            script.reply(1, new Integer(role.fame));
        } else if (name.equals("\u4e49\u6c14")) {
            script.reply(1, new Integer(role.luck));
        } else if (name.equals("HP")) {
            script.reply(1, new Integer(role.health));
        } else if (name.equals("\u6027\u522b")) {
            script.reply(1, new Integer(role.sex));
        } else if (name.equals("\u95e8\u6d3e")) {
            script.reply(1, new Integer(role.sect));
        } else if (name.equals("\u804c\u52a1")) {
            script.reply(1, new Integer(role.sectRank));
        } else if (name.equals("\u4e3b\u653b\u6b66\u827a")) {
            script.reply(1, new Integer(role.stance));
        } else if (name.equals("\u6b66\u529f")) {
            script.reply(1, new Integer(role.effPower));
        }
    }
    /**
     * Called once the game loop has stopped.
     */
    private void destroyApp() {
        midlet.destroyApp(false);
    }
}
