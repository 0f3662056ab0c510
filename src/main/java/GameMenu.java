/*
 * Drives a city screen: onTick loads it over several calls (the city row, rooms and role
 * placement, images, scripts), paintContent draws the view picked by screenState, and onInput
 * sends keys to that view's handler. Most sub-screens (team editing, rest, tasks, travel list,
 * volume settings, the hero screens) open by storing the current state in previousScreen and set
 * it back when they close. Heavy state is shared through MainCanvas.instance (hero, roles, team,
 * dialog) and through static scripts and images that stay loaded across instances. The load stages
 * must finish before the views draw, and releaseImages and onLeave reset progress to 2 or 0 to
 * choose how much is rebuilt.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu extends Screen
{

    /**
     * Eight popup entries, which openMenuItem handles by position 0 to 7. Index 6 is skipped both
     * by drawPanelContent and by handleMenu's cursor steps, so it is never shown or reached with
     * the keys.
     */
    public final String[] menuItems = {
        "\u4eba\u7269\u72b6\u6001", "\u7269\u54c1\u884c\u56ca", "\u6b66\u529f\u79d8\u7c4d", "\u6c5f\u6e56\u65e5\u5fd7", "\u5b58\u50a8\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u58f0\u97f3\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"
    };
    /**
     * The scripts below are static and loaded at onTick stage 3, each only while still null. Every
     * GameMenu shares them, they are kept across city changes, and nothing here releases them.
     */
    public static Script studyAction;
    public static Script talkAction;
    public static Script challengeAction;
    public static Script stealAction;
    public static Script drinkAction;
    public static Script attackAction;
    public static Script seeItemAction;
    public static Script giveItemAction;
    public static Script sceneAction;
    public static Script huntAction;
    public static Script mineAction;
    public static Script waiterAction;
    public static Script kidAction;
    public static Script bossAction;
    public static Script sleepAction;
    public static Script forgeAction;
    public static Image arrowImage;
    /**
     * Row source for loadCity. It is opened and cleared within a single loadCity call.
     */
    public static ResourceTable cityTable;
    public static Image menuImage;
    /**
     * When set, onTick stage 1 restores saved data through SaveLoadTask.loadStore and takes cityId
     * from MainCanvas.currentSceneId before the city is built. The flag is then cleared, so it
     * acts once.
     */
    public static boolean cityLoaded;
    /**
     * Bit n set means the city with id n shows as reachable in the travel list; buildPartyIndex
     * tests 1 << cityIds[i].
     */
    public static int teamFlags;
    /**
     * Set by moveSelection when a room is chosen. enterRoom runs a room's script only while this
     * is true.
     */
    public static boolean selectPending;

    /**
     * visitedMask starts empty here, and it is what stops assignNpcs from placing the same role
     * kind twice for this instance. pendingScreen is static, so building a menu also cancels any
     * pending room selection.
     */
    public GameMenu(int cityId)
    {
        this.cityId = cityId;
        visitedMask = new long[2];
        visible = false;
        pendingScreen = -1;
        if(cache == null)
            cache = new Hashtable();
    }

    /**
     * Copies one rectangle of cityImage, given as {srcX, srcY, width, height} in iconRects, to the
     * destination. cityImage must already be loaded, which happens at onTick stage 2.
     */
    private void drawIcon(Graphics g, int iconIndex, int destX, int destY)
    {
        int srcX = iconRects[iconIndex][0];
        int srcY = iconRects[iconIndex][1];
        int width = iconRects[iconIndex][2];
        int height = iconRects[iconIndex][3];
        GameUtil.drawImageAt(g, cityImage, srcX, srcY, width, height, destX, destY);
    }

    /**
     * Rebuilds the quest tabs each time the task screen opens. Tab 0 shows the log and tab i shows
     * tasks[i - 1], so the tab array has one more slot than tasks. Tab values are 18 plus the
     * position, so two quests give {18, 19, 20}.
     */
    public final void openTasks()
    {
        taskChanged = false;
        if(tasks != null)
            tasks.removeAllElements();
        else
            tasks = new Vector();
        Quest q = null;
        // At most 3 quests are shown: those with id below 13 and status at least 1.
        for(int i = 0; i < MainCanvas.quests.size(); i++)
            if((q = (Quest)MainCanvas.quests.elementAt(i)).id < 13 && q.status >= 1)
            {
                // Lines are rebuilt on every open, so the description drawn by drawTaskDetail
                // matches the quest's current state.
                q.lines = q.buildLines();
                tasks.addElement(q);
                if(tasks.size() == 3)
                    break;
            }

        int tabs[] = new int[tasks.size() + 1];
        for(int i = 0; i < tabs.length; i++)
            tabs[i] = 18 + i;

        // With logIndex 0 the log lines keep their previous value. drawLogPanel shows its empty
        // message only while line1 is null.
        if(logIndex > 0)
        {
            // The log row is looked up by the decimal text of logIndex. Columns 1 and 2 fill the
            // two blocks that drawLogPanel draws with a blank line between them.
            String strings[] = logTable.findRow((new StringBuffer()).append("").append(logIndex).toString());
            line1 = GameUtil.wrapText(strings[1], '|', 220);
            line2 = GameUtil.wrapText(strings[2], '|', 220);
        }
        Hero.setTabs(tabs);
        taskDialog = false;
    }

    /**
     * Matches by reference, not by equality, and selects tab i + 1 because tab 0 is the log. A
     * quest that is not in tasks leaves the current tab unchanged.
     */
    public final void focusTask(Quest quest)
    {
        if(tasks != null)
        {
            for(int i = 0; i < tasks.size(); i++)
            {
                if(tasks.elementAt(i) != quest)
                    continue;
                Hero.selectTab(i + 1);
                break;
            }

        }
    }

    /**
     * Installs a fixed three-tab set and clears the shop's slot and quantity state.
     */
    public final void resetTaskView()
    {
        int tabs[] = new int[3];
        tabs[0] = 1;
        tabs[1] = 0;
        tabs[2] = 2;
        Hero.setTabs(tabs);
        resetState();
    }

    /**
     * onesDigit 1 and tensDigit 0 are set together with quantity 1, so quantity stays equal to
     * tensDigit * 10 + onesDigit, the way handleQuantityKey recomputes it. gridCol is not touched
     * here.
     */
    public final void resetState()
    {
        gridRow = 0;
        onesDigit = 1;
        tensDigit = 0;
        quantity = 1;
        buyPrompt = false;
        quantityPrompt = false;
        messagePrompt = false;
    }

    /**
     * Returns to the city map (screenState 0) with the first room highlighted.
     */
    public final void onEnter()
    {
        selectedIndex = 0;
        screenState = 0;
    }

    private void loadMenus()
        throws Exception
    {
        int i = 0;
        // Each group is opened before its items are built and closed afterwards. Groups 1 and 0
        // stay open together while supplyGoods is filled.
        Item.loadTable(2);
        weaponGoods = new Item[4];
        // Row numbers within group 2 for the four weapons, in display order. The armor list takes
        // entries 2 and 3 of group 3.
        int idx[] = {
            1, 6, 22, 15
        };
        for(i = 0; i < idx.length; i++)
            weaponGoods[i] = new Item(idx[i], 2);

        Item.releaseTable(2);
        Item.loadTable(3);
        armorGoods = new Item[2];
        for(i = 0; i < 2; i++)
            armorGoods[i] = new Item(i + 2, 3);

        Item.releaseTable(3);
        Item.loadTable(1);
        Item.loadTable(0);
        int extra;
        if(cityId == 4)
            extra = 10;
        else
            extra = 0;
        // City 4 stocks 10 more goods in supplyGoods, taken from group 4 after the 2 + 5 fixed
        // entries.
        supplyGoods = new Item[7 + extra];
        // Supply slots 0 and 1 come from group 1 entries 1 and 2. Slots 2 to 6 come from group 0
        // entries 6 to 10.
        for(i = 0; i < 2; i++)
            supplyGoods[i] = new Item(i + 1, 1);

        int base = 2;
        int idx2[] = {
            6, 7, 8, 9, 10
        };
        for(i = base; i < base + 5; i++)
            supplyGoods[i] = new Item(idx2[i - base], 0);

        base += 5;
        // Example for city 4: slots 7 to 16 take group 4 entries 1 to 10, giving 17 goods. The
        // shop shows them as four pages of five, gridCol 0 to 3.
        for(i = base; i < base + extra; i++)
            supplyGoods[i] = new Item((i - base) + 1, 4);

        Item.releaseTable(1);
        Item.releaseTable(0);
    }

    /**
     * Opens the city table once. A second call while it is open reuses it.
     */
    private static void loadCityData()
    {
        if(cityTable == null)
            cityTable = new ResourceTable("/city.tb");
    }

    /**
     * Does nothing when the table is not loaded. Otherwise it clears the table and drops the
     * reference, so the next loadCityData reopens it.
     */
    private static void releaseCityData()
    {
        if(cityTable != null)
        {
            cityTable.clear();
            cityTable = null;
        }
    }

    /**
     * Fills visibleItems for the team screen with indices into MainCanvas.instance.roles. It takes
     * roles that can join and are not quest targets, plus roles already in the team even when they
     * are busy. The cursor and scroll are reset, and memberCount starts as the number of
     * companions, leaving out the hero in teamMembers[0].
     */
    public final void buildTeamList()
    {
        if(visibleItems == null)
            visibleItems = new Vector();
        else
            visibleItems.removeAllElements();
        cursor = 0;
        scrollTop = 0;
        // Counts the rows that fit in 300 pixels. With a 16 pixel font that is 300 / 18 = 16, cut
        // down to the list size below.
        visibleRows = 300 / (UiResources.fontMetrics.height() + 2);
        teamMask = buildTeamMask();
        long busyMask[] = buildBusyMask();
        for(int i = 0; i < MainCanvas.instance.roles.length; i++)
        {
            int roleNum = MainCanvas.instance.roles[i].kind;
            // The word is kind / 63 and the bit is kind % 63, so kind 70 lands in word 1, bit 7.
            // Two longs cover kinds 0 to 125.
            if((busyMask[roleNum / 63] & 1L << roleNum % 63) == 0L && canJoinTeam(MainCanvas.instance.roles[i]) || (teamMask[roleNum / 63] & 1L << roleNum % 63) != 0L)
                visibleItems.addElement(new Integer(i));
        }

        if(visibleRows > visibleItems.size())
            visibleRows = visibleItems.size();
        memberCount = MainCanvas.instance.teamMembers.length - 1;
        messageShown = false;
    }

    /**
     * Marks the kind of every current companion. Index 0 of teamMembers is the hero and is
     * skipped, as is any kind of 0 or less. A null team, or one holding only the hero, gives an
     * empty mask.
     */
    private static long[] buildTeamMask()
    {
        long mask[] = new long[2];
        if(MainCanvas.instance.teamMembers == null || MainCanvas.instance.teamMembers.length < 2)
            return mask;
        int memberNum = 0;
        for(int i = 1; i < MainCanvas.instance.teamMembers.length; i++)
        {
            if((memberNum = MainCanvas.instance.teamMembers[i].kind) <= 0)
                continue;
            mask[memberNum / 63] |= 1L << memberNum % 63;
        }

        return mask;
    }

    /**
     * Luck 100 excludes a role outright. Roles of mode 1 or 2 may join. Any other role may join
     * only if the hero has a sect, the role shares it and its kind is 63 or less.
     */
    public static boolean canJoinTeam(Npc npc)
    {
        if(npc.luck == 100)
            return false;
        if(npc.mode != 2 && npc.mode != 1)
            if(MainCanvas.instance.hero.sect == 0 || npc.sect != MainCanvas.instance.hero.sect || npc.kind > 63)
                return false;
        return true;
    }

    // Roles that are targets of quests still in progress
    private static long[] buildBusyMask()
    {
        // targets holds indices into MainCanvas.instance.roles. The mask is keyed by each such
        // role's kind, the same keying that buildTeamList and isInTeam use.
        long mask[] = new long[2];
        Quest q = null;
        int targets[] = null;
        int cur = 0;
        for(int i = 0; i < MainCanvas.quests.size(); i++)
            if((targets = (q = (Quest)MainCanvas.quests.elementAt(i)).roles) != null && q.status > 0)
                for(int j = 0; j < targets.length; j++)
                {
                    cur = MainCanvas.instance.roles[targets[j]].kind;
                    mask[cur / 63] |= 1L << cur % 63;
                }

        return mask;
    }

    /**
     * Opens the rest dialog (screenState 9) over the scene, at one day, with the confirm choice
     * selected and buyStage 0 (the day picker). The screen to return to is kept in previousScreen.
     */
    public final void enterShop()
    {
        previousScreen = screenState;
        screenState = 9;
        restDays = 1;
        restChoice = 0;
        buyStage = 0;
    }

    /**
     * Draws the sub-screen chosen by screenState. States without a case (the map and room views, 0
     * to 2) draw the scene, with the popup menu on top if it is open. State 9 draws the scene
     * under the rest dialog.
     */
    public final void paintContent(Graphics g)
    {
        switch(screenState)
        {
        case 4:
            viewedNpc.paintContent(g);
            break;

        case 14:
            drawPartyList(g);
            break;

        case 6:
            MainCanvas.instance.hero.paintBag(g);
            break;

        case 7:
            MainCanvas.instance.hero.paintSkillPage(g);
            break;

        case 3:
            MainCanvas.instance.hero.paintScreen(g);
            break;

        case 5:
            drawMenuList(g);
            break;

        case 12:
            drawTaskPanel(g);
            break;

        case 9:
            drawScene(g);
            drawRestDialog(g);
            break;

        case 10:
            drawShop(g);
            break;

        case 13:
            MenuScene.drawSettings(g);
            break;

        default:
            drawScene(g);
            if(menuOpen)
                drawPanelContent(g);
            break;
        }
    }

    /**
     * Draws the quest title with its status, the days left and the description lines. When
     * taskDialog is set it adds the abandon confirmation with taskDialogChoice highlighted.
     */
    private void drawTaskDetail(Graphics g, Quest quest, int x, int y)
    {
        String str = (new StringBuffer()).append("\u4efb\u52a1\u540d\uff1a").append(quest.taskname).append("(").append(quest.getStatus()).append(")").toString();
        g.setColor(0xffffff);
        g.drawString(str, x, y, 0);
        y += UiResources.fontMetrics.height() * 2;
        // Days left are duration minus the days elapsed since startTime, floored at 0. Duration
        // 10, started on day 3, today day 8 gives 10 - 5 = 5.
        str = (new StringBuffer()).append("\u65f6\u9650: \u5269\u4f59").append(Math.max(0, quest.duration - (MainCanvas.gameDay - quest.startTime))).append("\u5929").toString();
        g.drawString(str, x, y, 0);
        y += UiResources.fontMetrics.height() * 2;
        g.drawString("\u63cf\u8ff0: ", x, y, 0);
        y += UiResources.fontMetrics.height();
        if(quest.lines != null)
        {
            for(int i = 0; i < quest.lines.length; i++)
            {
                g.drawString(quest.lines[i], x, y, 0);
                y += UiResources.fontMetrics.height();
            }

        }
        GameUtil.drawButtonPair(g, 2, 14, 5);
        if(taskDialog)
            drawMessageBox(g, taskDialogChoice, "\u653e\u5f03\u4efb\u52a1?", 7, 5);
    }

    /**
     * openTasks sets line1 and line2 together, so a non-null line1 means line2 is present too.
     */
    private void drawLogPanel(Graphics g, int x, int y)
    {
        g.setColor(0xffffff);
        if(line1 == null)
        {
            String str = "\u5f53\u524d\u6ca1\u6709\u65e5\u5fd7";
            // Centers the placeholder: x = (240 - text width) / 2, and y sits midway in the space
            // between y and the bottom of the 320 pixel screen.
            g.drawString(str, (240 - UiResources.fontMetrics.stringWidth(str)) >> 1, y + ((320 - y - UiResources.fontMetrics.height()) >> 1), 0);
            GameUtil.drawButtonPair(g, 2, -1, 5);
        } else
        {
            for(int i = 0; i < line1.length; i++)
            {
                g.drawString(line1[i], x, y, 0);
                y += UiResources.fontMetrics.height();
            }

            y += UiResources.fontMetrics.height();
            for(int i = 0; i < line2.length; i++)
            {
                g.drawString(line2[i], x, y, 0);
                y += UiResources.fontMetrics.height();
            }

            GameUtil.drawButtonPair(g, 2, -1, 5);
        }
    }

    /**
     * Tab 0 is the log. Any other tab shows tasks[tab - 1], or a placeholder when there are no
     * tasks.
     */
    private void drawTaskPanel(Graphics g)
    {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        Assets.drawTitle(g, "\u4efb\u52a1");
        int y = UiResources.fontMetrics.height() + 20;
        Hero.paintTabs(g, y);
        y += 40;
        int selectedTask = Hero.getSelectedTab();
        switch(selectedTask)
        {
        case 0:
            drawLogPanel(g, 10, y);
            break;

        default:
            if(tasks.size() == 0)
            {
                g.setColor(0xffffff);
                String str = "\u5f53\u524d\u65e0\u4efb\u52a1";
                g.drawString(str, (240 - UiResources.fontMetrics.stringWidth(str)) >> 1, y + ((320 - y - UiResources.fontMetrics.height()) >> 1), 0);
                GameUtil.drawButtonPair(g, 2, -1, 5);
            } else
            {
                Quest q = (Quest)tasks.elementAt(selectedTask - 1);
                drawTaskDetail(g, q, 10, y);
            }
            break;
        }
    }

    /**
     * Draws the shop: the tab row, a page of five vertical name boxes for the tab's goods, paging
     * arrows, info for the selected good and the hero's gold. It then draws at most one overlay,
     * checked in this order: quantity picker, cost confirmation, message.
     */
    private void drawShop(Graphics g)
    {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        Assets.drawTitle(g, "\u8d2d\u4e70");
        Hero.paintTabs(g, 126);
        Item goods[] = null;
        switch(Hero.tabCursor)
        {
        case 0:
            goods = weaponGoods;
            break;

        case 1:
            goods = armorGoods;
            break;

        case 2:
            goods = supplyGoods;
            break;
        }
        // gridCol is the page, and each page holds five goods. Page 3 of a 17-item list starts at
        // 15 and shows items 15 and 16.
        int start = gridCol * 5;
        int end = start + 5;
        // Each box is one CJK glyph wide plus 10 and five lines tall plus 10. That is enough for a
        // name of up to five characters drawn vertically.
        int w = UiResources.fontMetrics.charWidth('\u4f60') + 10;
        int h = UiResources.fontMetrics.height() * 5 + 10;
        int itemStep = 15;
        // Centers five boxes with 15 pixel gaps and shifts them right by 7.
        int startX = ((240 - (w + itemStep) * 5) >> 1) + 7;
        int startY = 320 - (h + 24) * 1;
        // The left and upper arrows appear only when an earlier page exists. The right and lower
        // arrows appear only when goods remain past this page.
        if(start > 0)
        {
            g.setColor(0xffffff);
            int arrowY = 320 - (h + 24) / 2 - 8;
            g.fillTriangle(4, arrowY, 12, arrowY - 4, 12, arrowY + 4);
            int upY = 320 - h - 27 - 8;
            g.fillTriangle(121, upY, 117, upY + 8, 125, upY + 8);
        }
        if(end < goods.length)
        {
            g.setColor(0xffffff);
            int arrowY = 320 - (h + 30) / 2 - 8;
            g.fillTriangle(236, arrowY, 228, arrowY - 4, 228, arrowY + 4);
            g.fillTriangle(121, 309, 117, 301, 125, 301);
        }
        // The five empty boxes are drawn on every page, so a short last page shows blank slots.
        for(int i = 0; i < 5; i++)
        {
            int dx = i % 5 * (w + itemStep);
            int dy = i / 5 * (h + 5);
            GameUtil.drawGreenBox(g, startX + dx, startY + dy, w, h);
        }

        Item item = null;
        for(int i = start; i < end && i < goods.length; i++)
        {
            item = goods[i];
            int dx = (i - start) % 5 * (w + itemStep);
            int dy = (i - start) / 5 * (h + 5);
            // The highlight shows only while focus is in the grid (listMode 1) and the slot
            // matches gridRow.
            if(MainCanvas.instance.hero.listMode == 1 && i == gridRow + start)
                GameUtil.drawWhiteBox(g, startX + dx, startY + dy, w, h);
            g.setColor(0);
            GameUtil.drawVerticalText(g, item.name, startX + dx + 5, startY + dy + 5);
        }

        // Info is drawn for the slot under gridRow even while focus is on the tabs. An empty slot
        // draws none.
        if(gridRow + start < goods.length)
        {
            Item it = goods[gridRow + start];
            MainCanvas.instance.hero.paintItemInfo(g, it, -1);
        }
        int y = 320 - UiResources.fontMetrics.height() - 3;
        g.setColor(0xffffff);
        String str = (new StringBuffer()).append("\u91d1\u94b1\uff1a").append(Hero.gold).toString();
        g.drawString(str, 240 - UiResources.fontMetrics.stringWidth(str) - 10, y, 0);
        if(buyPrompt)
        {
            drawQuantityDialog(g);
            return;
        }
        if(quantityPrompt)
        {
            Item selected = getSelectedGood();
            // The cost shown is quantity times the unit price, so 12 at 30 gold each reads 360.
            drawMessageBox(g, quantityChoice, (new StringBuffer()).append("\u9700\u82b1\u8d39\u91d1\u94b1:").append(quantity * selected.getPrice()).toString(), 7, 5);
            return;
        }
        if(messagePrompt)
        {
            int w1 = UiResources.fontMetrics.stringWidth(text) + 20;
            int h1 = UiResources.fontMetrics.height() * 2;
            int x1 = (240 - w1) >> 1;
            int y1 = (320 - h1) >> 1;
            Assets.drawFrame(g, x1, y1, w1, h1);
            g.setColor(0xffffff);
            g.drawString(text, x1 + ((w1 - UiResources.fontMetrics.stringWidth(text)) >> 1), y1 + ((h1 - UiResources.fontMetrics.height()) >> 1), 0);
        }
    }

    /**
     * Quantity picker with a tens column and a ones column. The arrows mark the active column: the
     * tens column when digitIndex is nonzero, the ones column when it is 0.
     */
    public final void drawQuantityDialog(Graphics g)
    {
        String str = "\u8bf7\u9009\u62e9\u6570\u91cf";
        int w = UiResources.fontMetrics.stringWidth(str) + 20;
        int h = UiResources.fontMetrics.height() * 6 + 6;
        int x = (240 - w) >> 1;
        int y = (320 - h) >> 1;
        Assets.drawFrame(g, x, y, w, h);
        y += 10;
        g.setColor(0xffffff);
        g.drawString(str, x + ((w - UiResources.fontMetrics.stringWidth(str)) >> 1), y, 0);
        int midX = x + (w >> 1);
        int spacing = 5;
        int arrowX1 = midX - UiResources.fontMetrics.stringWidth("\u65f6") - spacing;
        int arrowX2 = midX + spacing;
        int rowY = y + (UiResources.fontMetrics.height() + 5);
        arrowImage.getWidth();
        int arrowX = digitIndex != 0 ? arrowX1 : arrowX2;
        g.setColor(0xffffff);
        g.drawString("\u62fe", arrowX1, rowY, 0);
        g.drawString("\u4e2a", arrowX2, rowY, 0);
        rowY += (UiResources.fontMetrics.height() + 2);
        GameUtil.getInstance().drawRegionPart(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, arrowX, rowY);
        g.drawString("+", arrowX2 + arrowImage.getWidth() + 5, rowY, 0);
        rowY += (UiResources.fontMetrics.height() + 2);
        g.setColor(0xff0000);
        g.drawString((new StringBuffer()).append("").append(tensDigit).toString(), arrowX1 + 3, rowY, 0);
        g.drawString((new StringBuffer()).append("").append(onesDigit).toString(), arrowX2 + 3, rowY, 0);
        rowY += (UiResources.fontMetrics.height() + 2);
        GameUtil.getInstance().drawRegionPart(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, arrowX, rowY);
        g.setColor(0xffffff);
        g.drawString("-", arrowX2 + arrowImage.getWidth() + 5, rowY, 0);
    }

    /**
     * Keys for the quantity picker. -5 checks gold first and a zero quantity second. Either
     * failure shows a message, which handleShopKey dismisses back to this picker, while success
     * opens the cost confirmation. -3 and -4 switch the active digit. -2 and -1 step it down and
     * up with wrap, and quantity is recomputed within 0 to 99.
     */
    public final void handleQuantityKey(int key)
    {
        switch(key)
        {
        case -7:
            buyPrompt = false;
            break;

        case -5:
            Item it = getSelectedGood();
            // With quantity 0 the cost is 0, so this check passes and the next branch reports that
            // no quantity was chosen.
            if(Hero.gold < it.getPrice() * quantity)
            {
                messagePrompt = true;
                text = "\u91d1\u94b1\u4e0d\u591f";
            } else
            if(quantity == 0)
            {
                messagePrompt = true;
                text = "\u8bf7\u9009\u62e9\u6570\u91cf";
            } else
            {
                quantityPrompt = true;
                quantityChoice = 0;
            }
            buyPrompt = false;
            break;

        case -4:
        case -3:
            if(digitIndex == 0)
                digitIndex = 1;
            else
                digitIndex = 0;
            break;

        case -2:
            switch(digitIndex)
            {
            case 0:
                if(onesDigit > 0)
                    onesDigit--;
                else
                    onesDigit = 9;
                break;

            case 1:
                if(tensDigit > 0)
                    tensDigit--;
                else
                    tensDigit = 9;
                break;
            }
            quantity = tensDigit * 10 + onesDigit;
            break;

        case -1:
            switch(digitIndex)
            {
            case 0:
                // Wraps 9 to 0. With tens 0 and ones 9, one -1 press gives quantity 0.
                onesDigit = ++onesDigit % 10;
                break;

            case 1:
                tensDigit = ++tensDigit % 10;
                break;
            }
            quantity = tensDigit * 10 + onesDigit;
            break;

        default:
            return;
        }
    }

    /**
     * Called with rows 1 and step 5, so cur (0 to 4) never passes the first test and the call only
     * turns the page. gridCol advances while the same slot exists on the next page. Example with 7
     * goods: slot 1 on page 0 gives 1 + 5 = 6 <= 6, so page 1 opens; from slot 3, 8 > 6 and
     * nothing moves.
     */
    private int stepDown(int cur, int max, int rows, int step)
    {
        if(cur < (rows - 1) * step)
        {
            if(cur + step + gridCol * step < max)
                cur += step;
        } else
        if(cur + (gridCol + 1) * step <= max - 1)
            gridCol++;
        return cur;
    }

    /**
     * With step 5 and cur at most 4, the first branch never runs. The call moves to the previous
     * page if there is one, and otherwise hands focus back to the tab row by setting listMode 0.
     */
    private int stepLeft(int cur, int step)
    {
        if(cur >= step)
        {
            cur -= step;
        } else
        if(gridCol > 0)
        {
            gridCol--;
        } else
        {
            MainCanvas.instance.hero.listMode = 0;
        }
        return cur;
    }

    /**
     * Moves to the next good, but only while a later good exists. Within the page it steps while
     * cur < 4; from slot 4 it goes to slot 0 of the next page. Example with 4 weapons at slot 3: 3
     * < 3 fails, so the cursor stays.
     */
    private int stepUp(int cur, int max, int rows, int step)
    {
        if(cur < rows * step - 1 && cur + gridCol * step < max - 1)
            cur++;
        else
        if(cur + gridCol * step < max - 1)
        {
            cur -= step - 1;
            gridCol++;
        }
        return cur;
    }

    /**
     * Overlays take the keys before the grid, in the same priority that drawShop draws them.
     */
    private void handleShopKey(int key)
    {
        if(buyPrompt)
        {
            handleQuantityKey(key);
            return;
        }
        if(quantityPrompt)
        {
            handleBuy(key);
            return;
        }
        if(messagePrompt)
        {
            // Any message other than the one set after a full purchase returns to the quantity
            // picker, so the player can retry after a failure.
            if(!text.equals("\u8d2d\u4e70\u6210\u529f"))
                buyPrompt = true;
            messagePrompt = false;
            return;
        }
        // -7 with no overlay up leaves the shop for the screen it was opened from.
        if(key == -7)
        {
            screenState = previousScreen;
            return;
        }
        switch(MainCanvas.instance.hero.listMode)
        {
        default:
            break;

        case 0:
            if(key == -2)
            {
                MainCanvas.instance.hero.listMode = 1;
                break;
            }
            // A tab change switches goods lists, so the page and slot are reset rather than left
            // pointing past the end of a shorter list.
            int preTabIndex = Hero.tabCursor;
            MainCanvas.instance.hero.handleTabKey(key);
            if(preTabIndex != Hero.tabCursor)
            {
                gridCol = 0;
                gridRow = 0;
            }
            break;

        case 1:
            handleGridKey(key);
            break;
        }
    }

    /**
     * Grid keys: -2 and -4 go through stepDown and stepUp, and -1 through stepLeft. -3 steps back
     * one slot, and from slot 0 onto slot 4 of the previous page. -5 opens the quantity picker for
     * an existing good.
     */
    private void handleGridKey(int key)
    {
        Item it = null;
        switch(key)
        {
        case -2:
            int row = gridRow;
            int max = gridSize();
            gridRow = stepDown(row, max, 1, 5);
            break;

        case -5:
            // getSelectedGood returns null when the slot is past the end of the list, so an empty
            // slot opens nothing.
            if((it = getSelectedGood()) != null)
                buyPrompt = true;
            break;

        case -4:
            row = gridRow;
            max = gridSize();
            gridRow = stepUp(row, max, 1, 5);
            break;

        case -1:
            row = gridRow;
            gridRow = stepLeft(row, 5);
            break;

        case -3:
            if(gridRow > 0)
            {
                gridRow--;
            } else
            {
                if(gridCol > 0)
                {
                    gridCol--;
                    gridRow = 4;
                }
                return;
            }
            break;

        default:
            return;
        }
    }

    /**
     * Number of goods in the tab's list. Tabs other than 0 to 2 count as empty.
     */
    private int gridSize()
    {
        switch(Hero.tabCursor)
        {
        case 0:
            return weaponGoods.length;

        case 1:
            return armorGoods.length;

        case 2:
            return supplyGoods.length;
        }
        return 0;
    }

    /**
     * buyStage picks the panel: 0 the day picker, 1 the not-enough-gold notice, 2 the progress bar
     * while resting, 3 the cost confirmation at 5 gold a day (4 days reads 20).
     */
    private void drawRestDialog(Graphics g)
    {
        int w = UiResources.fontMetrics.stringWidth("\u8bf7\u9009\u62e9\u4f11\u606f\u5929\u6570") + 20;
        int h = UiResources.fontMetrics.height() * 5;
        int x = (240 - w) >> 1;
        int y = (320 - h) >> 1;
        switch(buyStage)
        {
        case 0:
            Assets.drawFrame(g, x, y, w, h);
            drawRestPanel(g, x, y, w);
            break;

        case 1:
            Assets.drawFrame(g, x, y, w, h);
            g.setColor(0);
            g.drawString("\u91d1\u94b1\u4e0d\u591f", x + ((w - UiResources.fontMetrics.stringWidth("\u91d1\u94b1\u4e0d\u591f")) >> 1), y + ((h - UiResources.fontMetrics.height()) >> 1), 0);
            break;

        case 2:
            drawTeamCost(g);
            break;

        case 3:
            drawMessageBox(g, restChoice, (new StringBuffer()).append("\u9700\u82b1\u8d39\u91d1\u94b1:").append(restDays * 5).toString(), 7, 5);
            break;
        }
    }

    /**
     * A fixed 180 by 94 box centered on the 240 by 320 screen: (240 - 180) / 2 = 30 and (320 - 94)
     * / 2 = 113. select 0 highlights the left button, 1 the right, and any other value neither.
     * lbl1 and lbl2 index UiResources.menuLabels for the two button texts. Callers here treat
     * choice 0 as the confirming one.
     */
    public static void drawMessageBox(Graphics g, int select, String msg, int lbl1, int lbl2)
    {
        int spacing = 3;
        int w = 180;
        int h = 94;
        int x = 30;
        int y = 113;
        Assets.drawFrame(g, x, y, w, h);
        g.setColor(0xffffff);
        g.drawString(msg, x + ((w - UiResources.fontMetrics.stringWidth(msg)) >> 1), y + 10, 0);
        // The right button's x is the box's right edge less two glyphs, both horizontal paddings
        // and the spacing.
        int rightX = (x + w) - UiResources.fontMetrics.charWidth('\u4f60') * 2 - GameUtil.padding * 2 - spacing;
        int buttonY = (y + h) - UiResources.fontMetrics.height() - 2 * GameUtil.vPadding - spacing;
        switch(select)
        {
        default:
            break;

        case 0:
            GameUtil.drawTextBox(g, 2, 32, buttonY, true);
            GameUtil.drawTextBox(g, 2, rightX, buttonY, false);
            break;

        case 1:
            GameUtil.drawTextBox(g, 2, 32, buttonY, false);
            GameUtil.drawTextBox(g, 2, rightX, buttonY, true);
            break;
        }
        g.drawString(UiResources.menuLabels[lbl1], 32 + GameUtil.padding, buttonY + GameUtil.vPadding, 0);
        g.drawString(UiResources.menuLabels[lbl2], rightX + GameUtil.padding, buttonY + GameUtil.vPadding, 0);
    }

    /**
     * Draws the rest progress bar. Its filled length is progressValue tenths of w, so w 100 with
     * progressValue 4 gives 40 pixels; onExit raises progressValue toward 10.
     */
    private static void drawTeamCost(Graphics g)
    {
        int x = (240 - MainCanvas.progressBarWidth) >> 1;
        int w = MainCanvas.progressBarWidth - 16;
        int y = 160;
        GameUtil.drawHeaderBar(g, x, y, w);
        x += 7;
        int progressColor = 8680309;
        g.setColor(progressColor);
        GameUtil.drawDrinkBar(g, x, 163, (MainCanvas.instance.progressValue * w) / 10);
    }

    /**
     * Shows restDays, a single digit from 1 to 9, between two arrows drawn from arrowImage with
     * transforms 0 and 2.
     */
    private void drawRestPanel(Graphics g, int x, int y, int w)
    {
        String str = "\u8bf7\u9009\u62e9\u4f11\u606f\u5929\u6570";
        g.setColor(0xffffff);
        y += 10;
        g.drawString(str, x + ((w - UiResources.fontMetrics.stringWidth(str)) >> 1), y, 0);
        y += 40;
        int dx = x + 40;
        int textStartX = dx + (w - 40 * 2 - UiResources.fontMetrics.charWidth('9')) / 2;
        GameUtil.getInstance().drawRegionPart(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, dx, y);
        dx = x + (w - 40 - arrowImage.getWidth());
        int textStartY = y;
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("").append(restDays).toString(), textStartX, textStartY - 4, 0);
        GameUtil.getInstance().drawRegionPart(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, dx, y);
    }

    /**
     * Team screen (state 5): a header row, then the visible window of visibleItems from scrollTop,
     * with the row at scrollTop + cursor highlighted.
     */
    private void drawMenuList(Graphics g)
    {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        g.setColor(0xffffff);
        int nameX = 10;
        int teamStatusX = 135;
        int y = 10;
        g.drawString("\u59d3\u540d", nameX, y, 0);
        g.drawString("\u961f\u4f0d\u72b6\u6001", teamStatusX, y, 0);
        y = 10 + (UiResources.fontMetrics.height() + 5);
        for(int i = scrollTop; i < scrollTop + visibleRows && i < visibleItems.size(); i++)
        {
            int index = ((Integer)visibleItems.elementAt(i)).intValue();
            if(i == scrollTop + cursor)
                drawTeamRow(g, MainCanvas.instance.roles[index], true, nameX, y);
            else
                drawTeamRow(g, MainCanvas.instance.roles[index], false, nameX, y);
            y += UiResources.fontMetrics.height();
        }

        drawFrame(g, 7, 5);
        if(messageShown)
            drawMessageText(g);
    }

    /**
     * The box is sized to teamMessage plus 20 pixels and centered, and the text starts 10 pixels
     * in.
     */
    private void drawMessageText(Graphics g)
    {
        int w = UiResources.fontMetrics.stringWidth(teamMessage) + 20;
        int h = UiResources.fontMetrics.height() * 2;
        int x = (240 - w) >> 1;
        int y = (320 - h) >> 1;
        Assets.drawFrame(g, x, y, w, h);
        g.setColor(0xffffff);
        g.drawString(teamMessage, x + 10, y + ((h - UiResources.fontMetrics.height()) >> 1), 0);
    }

    private static void drawFrame(Graphics g, int x, int y)
    {
        GameUtil.drawButtonPair(g, 2, x, y);
    }

    /**
     * While a message is up, any key only dismisses it, and a message from formTeam (messageMode
     * 1) also leaves the screen. Otherwise -1 and -2 move the cursor and scroll the window, -5 and
     * -6 commit the team, and -3 and -4 toggle membership of the highlighted role.
     */
    private void handleTeam(int key)
    {
        Npc it = null;
        if(messageShown)
        {
            messageShown = false;
            if(messageMode == 1)
                screenState = previousScreen;
            return;
        }
        // -7 returns to the previous screen. It has no case in the switch below, so nothing else
        // happens for it.
        if(key == -7)
            screenState = previousScreen;
        if(visibleItems.size() == 0)
            return;
        switch(key)
        {
        case -1:
            if(cursor > 0)
                cursor--;
            else
            if(scrollTop > 0)
                scrollTop--;
            break;

        case -2:
            if(cursor < visibleRows - 1)
                cursor++;
            else
            if(cursor + scrollTop < visibleItems.size() - 1)
                scrollTop++;
            break;

        case -5:
        case -6:
            formTeam();
            break;

        case -3:
        case -4:
            if(cursor + scrollTop >= visibleItems.size())
                return;
            int index = ((Integer)visibleItems.elementAt(cursor + scrollTop)).intValue();
            it = MainCanvas.instance.roles[index];
            if(isInTeam(it))
            {
                // Removing clears the role's bit and frees a slot. leftFlag or rightFlag makes
                // drawTeamRow nudge the matching arrow for one frame.
                teamMask[it.kind / 63] &= ~(1L << (it.kind % 63));
                if(key == -3)
                    leftFlag = 1;
                else
                    rightFlag = 1;
                memberCount--;
                break;
            }
            // A role is added only while fewer than two companions are picked, so a team holds at
            // most the hero plus two.
            if(memberCount < 2)
            {
                teamMask[it.kind / 63] |= 1L << it.kind % 63;
                if(key == -3)
                    leftFlag = 1;
                else
                    rightFlag = 1;
                memberCount++;
                break;
            }
            if(memberCount >= 2)
                MainCanvas.instance.addMessage("\u961f\u4f0d\u5df2\u6ee1");
            break;
        }
    }

    /**
     * Rebuilds teamMembers from teamMask: the hero at index 0, then the picked roles in
     * visibleItems order, with teamBits getting bit kind - 1 for each. The array length is
     * memberCount + 1, so two picks give three slots, and the loop stops once the array is full.
     */
    private void formTeam()
    {
        MainCanvas.instance.teamMembers = null;
        MainCanvas.instance.teamMembers = new Role[memberCount + 1];
        MainCanvas.instance.teamBits = 0L;
        MainCanvas.instance.teamMembers[0] = MainCanvas.instance.hero;
        int index = 0;
        int cur = 1;
        for(int i = 0; i < visibleItems.size(); i++)
        {
            index = ((Integer)visibleItems.elementAt(i)).intValue();
            if(isInTeam(MainCanvas.instance.roles[index]))
            {
                MainCanvas.instance.teamMembers[cur] = MainCanvas.instance.roles[index];
                MainCanvas.instance.teamBits |= 1L << MainCanvas.instance.roles[index].kind - 1;
                cur++;
                if(cur >= memberCount + 1)
                    break;
            }
        }

        messageShown = true;
        teamMessage = "\u8c03\u6574\u961f\u4f0d\u6210\u529f";
        messageMode = 1;
    }

    /**
     * Draws one team row: the name at x and the membership word 120 pixels to the right. The
     * selected row gets a filled band and arrows on both sides of the word. A set leftFlag or
     * rightFlag pushes that arrow 5 pixels outward and is cleared here, so the nudge lasts one
     * paint.
     */
    private void drawTeamRow(Graphics g, Npc npc, boolean selected, int x, int y)
    {
        String text = null;
        if(selected)
        {
            g.setColor(0x897200);
            g.fillRect(6, y, 228, UiResources.fontMetrics.height() + 2);
            g.setColor(0xffffff);
        } else
        {
            g.setColor(0xb0a49f);
        }
        y += 1;
        g.drawString(npc.name, x, y, 0);
        x += 120;
        if(selected)
        {
            if(leftFlag == 0)
            {
                g.drawImage(arrowImage, x, y, 0);
            } else
            {
                g.drawImage(arrowImage, x - 5, y, 0);
                leftFlag = 0;
            }
            int dx = x + arrowImage.getWidth() + 4;
            if(rightFlag == 0)
            {
                GameUtil.getInstance().drawRegionPart(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, dx + UiResources.fontMetrics.stringWidth("\u961f\u4f0d") + 4, y);
            } else
            {
                GameUtil.getInstance().drawRegionPart(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, dx + UiResources.fontMetrics.stringWidth("\u961f\u4f0d") + 4 + 5, y);
                rightFlag = 0;
            }
        }
        x += arrowImage.getWidth() + 4;
        if(isInTeam(npc))
            text = "\u5c0f\u961f";
        else
            text = "\u7a7a\u95f2";
        g.drawString(text, x, y, 0);
    }

    /**
     * Tests the role's kind in teamMask, the team being edited on the team screen, not in
     * teamMembers.
     */
    private boolean isInTeam(Npc npc)
    {
        if((teamMask[npc.kind / 63] & 1L << npc.kind % 63) != 0L)
            return true;
        return false;
    }

    /**
     * Draws iconRects entries saveIcon and loadIcon in the bottom-left and bottom-right corners,
     * placed from their own width and height.
     */
    private void drawMapExits(Graphics g)
    {
        int dx = 0;
        int dy = 320 - iconRects[saveIcon][3];
        drawIcon(g, saveIcon, dx, dy);
        dx = 240 - iconRects[loadIcon][2];
        dy = 320 - iconRects[loadIcon][3];
        drawIcon(g, loadIcon, dx, dy);
    }

    /**
     * Draws the current room's background in a 226 by 128 window at (7, 45) with a two-color
     * border. A missing background is loaded first; a load failure is printed and drawing goes on.
     */
    private void drawMapPreview(Graphics g)
    {
        if(currentRoom.cityImage == null)
            try
            {
                currentRoom.ensureBackground(currentRoom.backgroundId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        Role.drawWindow(g, 0, 0, 240, 320, true);
        int dx = 7;
        int dy = 45;
        int w = 226;
        int h = 128;
        // Clipping keeps a larger background inside the window, and the full 240 by 320 clip is
        // restored straight after.
        g.setClip(dx, dy, w, h);
        g.drawImage(currentRoom.cityImage, dx, dy, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xcdd0ef);
        g.drawRect(dx - 1, dy - 1, w + 2, h + 2);
        g.drawRect(dx + 1, dy + 1, w - 2, h - 2);
        g.setColor(0x52d);
        g.drawRect(dx, dy, w, h);
    }

    /**
     * On the map (state 0) it draws the background and one hint per room, the one at selectedIndex
     * highlighted. In the room view (state 1) and room submenu (state 2) it draws the preview plus
     * the room menu, hidden while text scrolls or a dialog is up. After the view come the HUD, the
     * hire confirmation while RoomMenu.pendingFlag is set, and the team overlay while text
     * scrolls.
     */
    private void drawScene(Graphics g)
    {
        switch(screenState)
        {
        case 0:
            g.drawImage(backImage, 0, 0, 0);
            for(int i = 0; i < rooms.length; i++)
                if(selectedIndex == i)
                    rooms[i].drawHint(g, true);
                else
                    rooms[i].drawHint(g, false);

            drawMapExits(g);
            break;

        case 1:
        {
            drawMapPreview(g);
            // The menu's bottom edge is kept at y 294, so its top is 294 minus a height of four
            // text lines plus two label caps.
            int slotHeight = UiResources.fontMetrics.height() * 4 + labelImages[0].getHeight() * 2;
            if(!MainCanvas.instance.textScrolling && MainCanvas.instance.dialog == null)
                currentRoom.drawMenu(g, 294 - slotHeight);
            if(MainCanvas.instance.dialog != null)
                break;
            drawMapExits(g);
            break;
        }

        case 2:
        {
            drawMapPreview(g);
            int slotHeight = UiResources.fontMetrics.height() * 4 + labelImages[0].getHeight() * 2;
            if(!MainCanvas.instance.textScrolling && MainCanvas.instance.dialog == null)
                currentRoom.drawMenu(g, 294 - slotHeight);
            if(MainCanvas.instance.dialog != null)
                break;
            currentRoom.drawDetail(g);
            currentRoom.drawRankPanel(g);
            break;
        }

        default:
            drawMapPreview(g);
            break;
        }
        drawHud(g);
        // The hire confirmation highlights RoomMenu.pendingValue. handleScene takes 200 gold when
        // it is confirmed.
        if(RoomMenu.pendingFlag)
            drawMessageBox(g, RoomMenu.pendingValue, "\u9700\u8981\u82b1\u8d39200\u96c7\u4f63", 7, 6);
        if(MainCanvas.instance.textScrolling)
            MainCanvas.instance.paintTeam(g);
    }

    // Month and day are drawn as numerals taken from the font and digit strips
    private void drawCityNumbers(Graphics g, int x, int y)
    {
        // Frame widths: dataFont holds 5 frames and digitImage 10, each plus 2 pixels of spacing.
        // Months 1, 10, 11 and 12 have their own frame sequences. Any other month draws digitImage
        // frame charAt(0) - '1', so month "7" uses frame 6.
        int w = dataFont.getWidth() / 5 + 2;
        int w2 = digitImage.getWidth() / 10 + 2;
        int nextX = x;
        String month = MainCanvas.monthString();
        if(month.equals("1"))
        {
            GameUtil.drawImageFrame(g, dataFont, 5, 1, 2, nextX, y);
            nextX += w;
        } else
        if(month.equals("12"))
        {
            GameUtil.drawImageFrame(g, dataFont, 5, 1, 0, nextX, y);
            nextX += w;
        } else
        if(month.equals("11"))
        {
            GameUtil.drawImageFrame(g, digitImage, 10, 1, 9, nextX, y);
            nextX += w2;
            GameUtil.drawImageFrame(g, digitImage, 10, 1, 0, nextX, y);
            nextX += w2;
        } else
        if(month.equals("10"))
        {
            GameUtil.drawImageFrame(g, digitImage, 10, 1, 9, nextX, y);
            nextX += w2;
        } else
        {
            GameUtil.drawImageFrame(g, digitImage, 10, 1, month.charAt(0) - 49, nextX, y);
            nextX += w2;
        }
        // dataFont frame 1 separates the month from the day.
        GameUtil.drawImageFrame(g, dataFont, 5, 1, 1, nextX, y);
        nextX += w;
        String day = MainCanvas.dayString();
        int dayNum = Integer.parseInt(day);
        int index;
        // Day ranges: 1 to 10 use dataFont frame 3, then digit frame day - 1. 11 to 19 use digit
        // frame 9, then the second character minus '1' (day 14 gives 3). 20 to 29 use dataFont
        // frame 4 and digit frame units - 1, with units 10 for day 20. 30 and above use two digit
        // frames, with a '0' second character mapped to frame 9. A day under 1 draws nothing after
        // the month.
        if(dayNum >= 1 && dayNum <= 10)
        {
            GameUtil.drawImageFrame(g, dataFont, 5, 1, 3, nextX, y);
            GameUtil.drawImageFrame(g, digitImage, 10, 1, dayNum - 1, nextX + w, y);
            return;
        }
        if(dayNum > 10 && dayNum < 20)
        {
            GameUtil.drawImageFrame(g, digitImage, 10, 1, 9, nextX, y);
            nextX += w2;
            index = day.charAt(1) - 49;
        } else
        {
            if(dayNum >= 20 && dayNum < 30)
            {
                int units = dayNum - 20;
                if(units == 0)
                    units = 10;
                GameUtil.drawImageFrame(g, dataFont, 5, 1, 4, nextX, y);
                GameUtil.drawImageFrame(g, digitImage, 10, 1, units - 1, nextX + w, y);
                return;
            }
            if(dayNum < 30)
                return;
            GameUtil.drawImageFrame(g, digitImage, 10, 1, day.charAt(0) - 49, nextX, y);
            nextX += w2;
            if((index = day.charAt(1) - 49) < 0)
                index = 9;
        }
        GameUtil.drawImageFrame(g, digitImage, 10, 1, index, nextX, y);
    }

    /**
     * Draws the HUD: the portrait panel, health bar, condition icon and city name, then the date
     * panel at the right.
     */
    private void drawHud(Graphics g)
    {
        drawIcon(g, personIcon, -10, 0);
        // Bar length is health scaled to 71 pixels, so 50 of 100 gives 35.
        int hp = MainCanvas.instance.hero.health * 71 / MainCanvas.instance.hero.maxHealth;
        int hpColor = 15007786;
        g.setColor(hpColor);
        g.fillRect(0 + iconRects[skillIcon][2] + 1, 3, hp, 6);
        // Condition 0 shows bagIcon over the panel; any other condition shows skillIcon.
        if(MainCanvas.instance.hero.condition == 0)
            drawIcon(g, bagIcon, 0, 0);
        else
            drawIcon(g, skillIcon, 0, 0);
        int color = 16777045;
        g.setColor(color);
        // The city name is centered in a 68 pixel field starting at x 26. cityNames is indexed by
        // cityId - 1, so cityId must be 1 to 10.
        g.drawString(cityNames[cityId - 1], 26 + ((68 - UiResources.fontMetrics.stringWidth(cityNames[cityId - 1])) >> 1), 14 + (19 - UiResources.fontMetrics.height()), 0);
        int x = 240 - iconRects[logIcon][2];
        drawIcon(g, logIcon, x, 0);
        x += 8;
        // The date is four digit cells wide, or five for month "11" because it draws two digit
        // frames. It is centered in a 76 pixel field to the right of the log icon.
        int totalWidth = (digitImage.getWidth() / 10 + 2) * 4;
        if(MainCanvas.monthString().equals("11"))
            totalWidth = (digitImage.getWidth() / 10 + 2) * 5;
        drawCityNumbers(g, x + (76 - totalWidth) / 2, 4);
    }

    /**
     * Draws a vertical name label: the top cap, a middle strip repeated one pixel row at a time
     * over four text lines, and the top cap again, drawn with transform 1, at the bottom. Selected
     * labels use images 1 and 3 with black text; others use images 0 and 2 with white text.
     */
    public final void drawNameLabel(Graphics g, String s, int x, int y, boolean selected)
    {
        int slotHeight = UiResources.fontMetrics.height() * 4 + labelImages[0].getHeight() * 2;
        char nameParts[] = null;
        int color = 0;
        if(selected)
        {
            g.drawImage(labelImages[1], x, y, 0);
            for(int i = 0; i < UiResources.fontMetrics.height() * 4; i++)
                g.drawImage(labelImages[3], x, y + labelImages[1].getHeight() + i, 0);

            GameUtil.getInstance().drawRegionPart(g, labelImages[1], 0, 0, labelImages[0].getWidth(), labelImages[0].getHeight(), 1, x, y + labelImages[0].getHeight() + UiResources.fontMetrics.height() * 4);
        } else
        {
            g.drawImage(labelImages[0], x, y, 0);
            for(int i = 0; i < UiResources.fontMetrics.height() * 4; i++)
                g.drawImage(labelImages[2], x, y + labelImages[1].getHeight() + i, 0);

            GameUtil.getInstance().drawRegionPart(g, labelImages[0], 0, 0, labelImages[0].getWidth(), labelImages[0].getHeight(), 1, x, y + labelImages[0].getHeight() + UiResources.fontMetrics.height() * 4);
            color = 0xffffff;
        }
        nameParts = s.toCharArray();
        int nameX = x + ((labelImages[1].getWidth() - UiResources.fontMetrics.stringWidth("\u554a")) >> 1);
        int nameY = y + labelImages[0].getHeight();
        int gap = UiResources.fontMetrics.height();
        // Character spacing by name length. With two characters, the second lands 15 pixels plus
        // one line above the slot bottom. With three, they spread over the four text lines, so a
        // 16 pixel font gives 64 / 3 = 21. With four, the gap is one line minus 3. Any other
        // length uses one line.
        switch(nameParts.length)
        {
        case 2:
            gap = (y + slotHeight) - 15 - UiResources.fontMetrics.height() - nameY;
            break;

        case 3:
            gap = (slotHeight - labelImages[0].getHeight() * 2) / 3;
            break;

        case 4:
            // Only quests with status > 0 mark their target roles as busy.
            gap -= 3;
            break;
        }
        g.setColor(color);
        for(int i = 0; i < nameParts.length; i++)
        {
            g.drawChar(nameParts[i], nameX, nameY, 0);
            nameY += gap;
        }

    }

    /**
     * Popup menu over the scene. Its width is at least 102, or the first entry plus 20. Its height
     * has room for seven rows, because entry 6 is skipped; with 20 pixel slots that is 22 * 7 + 18
     * = 172.
     */
    private void drawPanelContent(Graphics g)
    {
        int width = 102;
        String str = "\u4eba\u7269\u72b6\u6001";
        width = Math.max(width, UiResources.fontMetrics.stringWidth(str) + 20);
        int height = (slotImages[0].getHeight() + 2) * (menuItems.length - 1) + 18;
        int x = (240 - width) >> 1;
        int y = (320 - height) >> 1;
        int textX = x + 11;
        Role.drawWindow(g, x, y, width, height, true);
        y += 9;
        int offsetY = (slotImages[0].getHeight() - UiResources.fontMetrics.height()) >> 1;
        for(int i = 0; i < menuItems.length; i++)
        {
            if(menuCursor == i)
            {
                MainCanvas.drawTeamBackground(g, x + 4, y, width - 6);
                g.setColor(0x0a1c6e);
            } else
            {
                g.setColor(0xcfd1ee);
            }
            // Entry 6 gets neither text nor a row advance, which is why the height counts
            // menuItems.length - 1 rows.
            if(i == 6)
                continue;
            g.drawString(menuItems[i], textX, y + offsetY, 0);
            y += slotImages[0].getHeight() + 2;
        }

    }

    /**
     * Reads the city's row, builds one RoomMenu per listed room type, builds the shop stock if a
     * shop room exists, then places roles. Column 1 is the name, column 3 the faction used by
     * canAssign and column 4 a comma list of room types. Column 2 is parsed but not kept.
     */
    private void loadCity()
        throws Exception
    {
        loadCityData();
        String strings[] = cityTable.findRow((new StringBuffer()).append("").append(cityId).toString());
        cityName = strings[1];
        Integer.parseInt(strings[2]);
        factionId = Integer.parseInt(strings[3]);
        String roomIds[] = GameUtil.splitString(strings[4], ',');
        // The city table is released as soon as the row is read. The room table is open only
        // around room construction.
        releaseCityData();
        rooms = new RoomMenu[roomIds.length];
        RoomMenu.loadRoomTable();
        for(int i = 0; i < rooms.length; i++)
        {
            // rooms was just allocated, so every slot is null here.
            if(rooms[i] != null)
                continue;
            int roomType = Integer.parseInt(roomIds[i]);
            rooms[i] = new RoomMenu(roomType, this);
            rooms[i].onEnter();
            // A room of type 2 or 4, where a merchant sells, builds the shop stock, and hasShop
            // records that it did.
            if(roomType == 4 || roomType == 2)
            {
                loadMenus();
                hasShop = 1;
            }
        }

        RoomMenu.releaseRoomTable();
        assignNpcs();
        MainCanvas.gameDateText = cityName;
        MainCanvas.currentSceneId = cityId;
    }

    // Room type 27 takes no one by random draw, and room type 3 only a role whose mode is 2.
    private static boolean refusesRole(RoomMenu room, Role role)
    {
        return room.roomType == 3 && role.mode != 2 || room.roomType == 27;
    }

    /**
     * Places eligible roles into this city's rooms. Skipped are null slots, team members, kind 0,
     * roles that canAssign rejects, and kinds already in visitedMask. So each kind is placed at
     * most once while visitedMask lives.
     */
    public final void assignNpcs()
    {
        int maxID = 0;
        int index = 0;
        // The pick range starts with the rooms below their cap, since a new month calls this
        // again on rooms that are already filled.
        int ids[] = new int[rooms.length];
        for(int i = 0; i < ids.length; i++)
            if(rooms[i].occupants < rooms[i].maxOccupants)
                ids[maxID++] = i;
        if(maxID == 0)
            return;

        Role role = null;
        int kind = 0;
        for(int i = 0; i < MainCanvas.instance.roles.length; i++)
        {
            if(MainCanvas.instance.roles[i] == null || MainCanvas.instance.isInTeam(MainCanvas.instance.roles[i].kind) || MainCanvas.instance.roles[i].kind == 0)
                continue;
            kind = MainCanvas.instance.roles[i].kind;
            role = MainCanvas.instance.roles[i];
            if(!canAssign(MainCanvas.instance.roles[i]) || (visitedMask[kind / 63] & 1L << kind % 63) != 0L)
                continue;
            // A role with no fixed room (fixedRoom <= 0) goes to a random room. The draw is
            // repeated while it lands on room type 27, or on room type 3 for a role whose mode is
            // not 2.
            if(role.fixedRoom <= 0)
            {
                // Only the first maxID entries of ids are drawn from. Rooms that reach their
                // occupant limit are cut from this range below. A role that no room left in the
                // range may take is not placed.
                int free = 0;
                while(free < maxID && refusesRole(rooms[ids[free]], role))
                    free++;
                if(free == maxID)
                    continue;
                do
                    index = GameUtil.randomInt(0, maxID);
                while(refusesRole(rooms[ids[index]], role));
            } else
            {
                // A positive fixedRoom names a room type. The last pick range slot holding a room of
                // that type wins. If none matches, index keeps its value from the previous role.
                for(int j = 0; j < maxID; j++)
                    if(rooms[ids[j]].roomType == role.fixedRoom)
                        index = j;

            }
            rooms[ids[index]].items.addElement(role);
            if(MainCanvas.instance.roles[i].kind == 35)
                System.out.println("s");
            // A placed role is marked taken and its kind is recorded. Both injury and sectId
            // become this city's id.
            MainCanvas.instance.roles[i].markTaken();
            visitedMask[kind / 63] |= 1L << kind % 63;
            role.injury = role.sectId = cityId;
            // occupants counts the people placed in this room. Once it reaches maxOccupants, the
            // room leaves the random pick range. When the range becomes empty, placement stops for
            // all remaining roles.
            rooms[ids[index]].occupants++;
            if(rooms[ids[index]].occupants >= rooms[ids[index]].maxOccupants)
            {
                maxID--;
                if(maxID <= 0)
                    return;
                // Swap-remove: the last slot of the range replaces the full room. Example: ids {0,
                // 1, 2} with room 0 full gives the range {2, 1}.
                ids[index] = ids[maxID];
            }
        }

    }

    /**
     * A city with faction 0 accepts roles whose sectId is this city's id. Any other city accepts
     * roles whose sect equals factionId.
     */
    private boolean canAssign(Npc role)
    {
        if(factionId == 0)
        {
            if(role.sectId == cityId)
                return true;
        } else
        if(role.sect == factionId)
            return true;
        return false;
    }

    /**
     * Sets up a new game: creates the hero, builds all roles once from the role table sized by its
     * row count, and adds the hero to the team. The gesture table is held open across role
     * creation. When MenuScene.storyStarted is set, entry 6 of item group 2 is given and equipped,
     * and the flag is cleared so this happens once.
     */
    private static void initNewGame()
    {
        Gesture.loadTable();
        MainCanvas.instance.hero = new Hero();
        MainCanvas.instance.hero.name = "\u5434\u8317";
        MainCanvas.instance.hero.origin = 20;
        if(MainCanvas.instance.roles == null)
        {
            Npc.loadTables();
            int count = Npc.table.rowCount;
            MainCanvas.instance.roles = new Npc[count];
            MainCanvas.instance.initGameData();
            Npc.releaseTables();
        }
        Gesture.releaseTable();
        MainCanvas.instance.addTeamMember(MainCanvas.instance.hero);
        if(MenuScene.storyStarted)
        {
            Item.loadTable(2);
            Item lm = new Item(6, 2);
            Item.releaseTable(2);
            Hero.useItem(lm);
            MainCanvas.instance.hero.equipItem(lm);
            MenuScene.storyStarted = false;
        }
    }

    private void loadBackground()
        throws Exception
    {
        backImage = GameUtil.loadImageCached(backImage, "/city/back.png");
    }

    /**
     * Staged loader: one stage runs per call, then progress advances. An exception is printed and
     * progress is not advanced, so the same stage is tried again on the next call. Stage 1 builds
     * game data and the city, 2 the hero's location and the icon atlas, 3 the background, labels,
     * scripts and log table, 4 the UI images, 5 the hero portrait, 7 the role images, and 8 the
     * occupant portraits plus sorting and any pending room. Stages 0, 6, 9 and 10 do nothing.
     */
    public final void onTick()
    {
        try
        {
            if(progress == 1)
            {
                if(MainCanvas.instance.hero == null)
                    initNewGame();
                if(cityLoaded)
                {
                    SaveLoadTask.loadStore();
                    // The restored save decides which city this is, so cityId is replaced before
                    // loadCity reads its row.
                    cityId = MainCanvas.currentSceneId;
                    cityLoaded = false;
                    if(SaveLoadTask.busy)
                    {
                        MainCanvas.instance.savedNextMode = SaveLoadTask.savedVersion;
                        MainCanvas.instance.savedMode = SaveLoadTask.savedVersion;
                        SaveLoadTask.busy = false;
                    }
                }
                loadCity();
            } else
            if(progress == 2)
            {
                // The hero's sectId and injury are set to the city id, as assignNpcs does for
                // placed roles.
                MainCanvas.instance.hero.sectId = cityId;
                MainCanvas.instance.hero.injury = cityId;
                MainCanvas.instance.hero.sectName = cityName;
                cityImage = GameUtil.loadImageCached(cityImage, "/city.png");
            } else
            if(progress == 3)
            {
                loadBackground();
                if(labelImages == null)
                {
                    labelImages = new Image[4];
                    labelImages[0] = GameUtil.loadImageCached(labelImages[0], "/city/label_0.png");
                    labelImages[1] = GameUtil.loadImageCached(labelImages[1], "/city/label_1.png");
                    labelImages[2] = GameUtil.loadImageCached(labelImages[2], "/city/label_00.png");
                    labelImages[3] = GameUtil.loadImageCached(labelImages[3], "/city/label_11.png");
                }
                if(talkAction == null)
                    talkAction = Script.load("talk.s");
                if(studyAction == null)
                    studyAction = Script.load("study.s");
                if(challengeAction == null)
                    challengeAction = Script.load("challenge.s");
                if(attackAction == null)
                    attackAction = Script.load("attack.s");
                if(drinkAction == null)
                    drinkAction = Script.load("drink.s");
                if(stealAction == null)
                    stealAction = Script.load("steal.s");
                if(seeItemAction == null)
                    seeItemAction = Script.load("seeItem.s");
                if(giveItemAction == null)
                    giveItemAction = Script.load("giveItem.s");
                if(huntAction == null)
                    huntAction = Script.load("hunt.s");
                if(mineAction == null)
                    mineAction = Script.load("wakuang.s");
                if(forgeAction == null)
                    forgeAction = Script.load("duanzao.s");
                if(sceneAction == null)
                    sceneAction = Script.load("sence.s");
                if(waiterAction == null)
                    waiterAction = Script.load("xiaoer.s");
                if(kidAction == null)
                    kidAction = Script.load("kid.s");
                if(bossAction == null)
                    bossAction = Script.load("biaotou.s");
                if(logTable == null)
                    logTable = new ResourceTable("/log.tb");
                if(sleepAction == null)
                    sleepAction = Script.load("sleep.s");
            } else
            if(progress == 4)
            {
                if(slotImages == null)
                {
                    slotImages = new Image[2];
                    for(int i = 0; i < slotImages.length; i++)
                    {
                        String name = (new StringBuffer()).append("/slect_").append(i).append(".png").toString();
                        slotImages[i] = GameUtil.loadImageCached(slotImages[i], name);
                    }

                }
                arrowImage = GameUtil.loadImageCached(arrowImage, "/arrow.png");
                menuImage = GameUtil.loadImageCached(menuImage, "/city/menu.png");
                digitImage = GameUtil.loadImageCached(digitImage, "/city/datanum.png");
                dataFont = GameUtil.loadImageCached(dataFont, "/city/datafont.png");
            } else
            if(progress == 5)
                MainCanvas.instance.hero.loadPortrait();
            else
            if(progress != 6)
            {
                if(progress == 7)
                    Role.loadImages();
                else
                if(progress == 8)
                {
                    Role role = null;
                    for(int j = 0; j < rooms.length; j++)
                    {
                        for(int k = 0; k < rooms[j].items.size(); k++)
                        {
                            role = (Role)rooms[j].items.elementAt(k);
                            role.loadPortrait();
                        }
                    }
                    sortRooms();
                    applySelection();
                }
            }
            progress++;
            // Past stage 10, the scene goes live. If no dialog is active, the scene script (sence.s)
            // starts. Either way the dialog runs: one that started a battle or small game waits
            // until the parked map reloads here, then resumes.
            if(progress > 10)
            {
                // The panel fits three text lines plus 16 pixels.
                MainCanvas.instance.panelHeight = UiResources.fontMetrics.height() * 3 + 16;
                state = 1;
                visible = false;
                if(MainCanvas.instance.dialog == null)
                {
                    MainCanvas.instance.runScript(sceneAction);
                }
                MainCanvas.instance.dialog.state = 0;
                // effectPlayer is reset only when sceneReady was already set before this go-live.
                if(MainCanvas.instance.sceneReady)
                    MainCanvas.instance.effectPlayer.setState(0);
                MainCanvas.instance.sceneReady = true;
                EffectPlayer.effectsEnabled = true;
                MainCanvas.soundPlayer.play("/menu.mid");
                MainCanvas.scriptParam = 0;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the first room, in sorted order, whose type equals pendingScreen, then clears
     * pendingScreen even if no room matched. It runs at stage 8 after sortRooms, so selectedIndex
     * points into the sorted array. The room script runs only if selectPending is already set.
     */
    public final void applySelection()
    {
        if(pendingScreen != -1)
        {
            for(int i = 0; i < rooms.length; i++)
                if(rooms[i].roomType == pendingScreen)
                {
                    currentRoom = rooms[i];
                    selectedIndex = i;
                    enterRoom();
                    break;
                }

            pendingScreen = -1;
            return;
        }
    }

    /**
     * Example with tiers [2, 1a, 1b]: i = 1 moves 1a before 2, giving [1a, 2, 1b]. i = 2 passes 1a
     * (equal) and moves 1b before 2, giving [1a, 1b, 2].
     */
    private void sortRooms()
    {
        if(rooms == null || rooms.length <= 1)
            return;
        RoomMenu room = null;
        // This is an insertion sort by tier that keeps equal keys in their original order.
        // moveSelection and the slot drawing use the sorted order.
        for(int i = 1; i < rooms.length; i++)
        {
            for(int j = 0; j < i; j++)
            {
                if(rooms[j].tier <= rooms[i].tier)
                    continue;
                room = rooms[i];
                for(int k = i; k > j; k--)
                    rooms[k] = rooms[k - 1];

                rooms[j] = room;
                break;
            }

        }

    }

    /**
     * Frees the city's images and the occupant portraits, then sets progress to 2. The next onTick
     * rebuilds from stage 2 with the city, rooms and placements kept. labelImages, slotImages and
     * dataFont are not freed here.
     */
    public final void releaseImages()
    {
        GameUtil.releaseImage(arrowImage);
        GameUtil.releaseImage(overlayImage);
        GameUtil.releaseImage(menuImage);
        GameUtil.releaseImage(digitImage);
        GameUtil.releaseImage(cityImage);
        cityImage = null;
        if(menuParts != null)
        {
            for(int i = 0; i < menuParts.length; i++)
            {
                GameUtil.releaseImage(menuParts[i]);
                menuParts[i] = null;
            }

            menuParts = null;
        }
        digitImage = null;
        menuImage = null;
        overlayImage = null;
        GameUtil.releaseImage(backImage);
        backImage = null;
        arrowImage = null;
        Role role = null;
        for(int i = 0; i < rooms.length; i++)
        {
            for(int j = 0; j < rooms[i].items.size(); j++)
            {
                role = (Role)rooms[i].items.elementAt(j);
                GameUtil.releaseImage(role.portrait);
                role.portrait = null;
            }

        }

        if(rooms != null)
        {
            for(int i = 0; i < rooms.length; i++)
            {
                if(rooms[i] == null)
                    continue;
                GameUtil.releaseImage(rooms[i].cityImage);
                rooms[i].cityImage = null;
                if(rooms[i].items == null)
                    continue;
                for(int j = 0; j < rooms[i].items.size(); j++)
                    rooms[i].items.elementAt(j);

            }

        }
        // cache is static, so clearing it affects every GameMenu.
        cache.clear();
        state = 0;
        progress = 2;
    }

    /**
     * Full teardown. Besides releaseImages it frees the labels, log text, team list and rooms, and
     * drops visitedMask. progress goes to 0, so a later load reruns stage 1 and rebuilds the city.
     */
    public final void onLeave()
    {
        releaseImages();
        for(int i = 0; i < labelImages.length; i++)
        {
            GameUtil.releaseImage(labelImages[i]);
            labelImages[i] = null;
        }

        labelImages = null;
        line1 = null;
        line2 = null;
        progress = 0;
        visitedMask = null;
        if(rooms != null)
        {
            for(int i = 0; i < rooms.length; i++)
                if(rooms[i] != null)
                    rooms[i].onLeave();

        }
        if(visibleItems != null)
        {
            visibleItems.removeAllElements();
            visibleItems = null;
        }
        currentRoom = null;
        progress = 0;
        viewedNpc = null;
    }

    /**
     * Switches to the room view for currentRoom and remembers the previous screen. Room types 3,
     * 5, 21, 25, 32, 44 and 45 also list the hero among their occupants, added only if not already
     * there. A room with neither occupants nor extra options gets the single option 23. A failed
     * background load is printed, not thrown.
     */
    private void enterRoom()
    {
        previousScreen = screenState;
        screenState = 1;
        currentRoom.selectedIndex = 0;
        if(currentRoom.roomType == 3 || currentRoom.roomType == 5 || currentRoom.roomType == 21 || currentRoom.roomType == 25 || currentRoom.roomType == 32 || currentRoom.roomType == 44 || currentRoom.roomType == 45)
        {
            int flag = 0;
            for(int i = 0; i < currentRoom.items.size(); i++)
            {
                if(MainCanvas.instance.hero == currentRoom.items.elementAt(i))
                    flag = 1;
            }

            if(flag == 0)
                currentRoom.items.addElement(MainCanvas.instance.hero);
        }
        if(currentRoom.extraOptions == null && (currentRoom.items == null || currentRoom.items.size() == 0))
        {
            currentRoom.extraOptions = new int[1];
            currentRoom.extraOptions[0] = 23;
        }
        try
        {
            currentRoom.ensureBackground(currentRoom.backgroundId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(currentRoom.roomScript != null && selectPending)
            MainCanvas.instance.runScript(currentRoom.roomScript);
    }

    // Picks the nearest room in the pressed direction
    private void moveSelection(int key)
    {
        // minDist starts at 1000, so any room closer than that can win. The strict comparison
        // keeps the lowest index among equal distances.
        int offset = 0;
        int dx = 0;
        int dy = 0;
        int minDist = 1000;
        int target = selectedIndex;
        switch(key)
        {
        // -7 builds the travel index and opens the travel list (state 14).
        case -7:
            buildPartyIndex();
            screenState = 14;
            break;

        case -5:
            // selectedIndex == rooms.length stands for the extra exit slot past the last room.
            if(selectedIndex == rooms.length)
            {
                MainCanvas.instance.setScene(2, 0, false);
                return;
            }
            currentRoom = rooms[selectedIndex];
            selectPending = true;
            enterRoom();
            break;

        // Left and right search by areaId, and only where the horizontal gap exceeds the vertical
        // one. Up and down use tier where the vertical gap dominates. The nearest room by
        // summed distance wins.
        case -4:
            for(int i = 0; i < rooms.length; i++)
            {
                dx = Math.abs(rooms[i].areaId - rooms[selectedIndex].areaId);
                dy = Math.abs(rooms[i].tier - rooms[selectedIndex].tier);
                offset = dx + dy;
                // Example: from areaId 2, tier 1, a room at areaId 4, tier 2 has dx 2 and dy 1, so
                // it qualifies for -4 with distance 3. A room where dx equals dy qualifies for no
                // direction.
                if(i != selectedIndex && rooms[i].areaId > rooms[selectedIndex].areaId && dx > dy && minDist > offset)
                {
                    minDist = offset;
                    target = i;
                }
            }

            break;

        case -3:
            for(int i = 0; i < rooms.length; i++)
            {
                dx = Math.abs(rooms[i].areaId - rooms[selectedIndex].areaId);
                dy = Math.abs(rooms[i].tier - rooms[selectedIndex].tier);
                offset = dx + dy;
                if(i != selectedIndex && rooms[i].areaId < rooms[selectedIndex].areaId && dx > dy && minDist > offset)
                {
                    minDist = offset;
                    target = i;
                }
            }

            break;

        case -2:
            for(int i = 0; i < rooms.length; i++)
            {
                dx = Math.abs(rooms[i].areaId - rooms[selectedIndex].areaId);
                dy = Math.abs(rooms[i].tier - rooms[selectedIndex].tier);
                offset = dx + dy;
                if(i != selectedIndex && rooms[i].tier > rooms[selectedIndex].tier && dx < dy && minDist > offset)
                {
                    minDist = offset;
                    target = i;
                }
            }

            break;

        case -1:
            for(int i = 0; i < rooms.length; i++)
            {
                dx = Math.abs(rooms[i].areaId - rooms[selectedIndex].areaId);
                dy = Math.abs(rooms[i].tier - rooms[selectedIndex].tier);
                offset = dx + dy;
                if(i != selectedIndex && rooms[i].tier < rooms[selectedIndex].tier && dx < dy && minDist > offset)
                {
                    minDist = offset;
                    target = i;
                }
            }

            break;
        }
        if(target != selectedIndex)
            selectedIndex = target;
    }

    /**
     * partyCursor becomes the cityIds position of the hero's sectId, and is left unchanged if none
     * matches. partyIndex then lists in order the positions whose city id bit is set in teamFlags,
     * and partySlot is the cursor's place in that list. Example: bits 1 and 9 set give partyIndex
     * {0, 6}.
     */
    private void buildPartyIndex()
    {
        int num = 0;
        for(int i = 0; i < cityIds.length; i++)
            if(cityIds[i] == MainCanvas.instance.hero.sectId)
                partyCursor = i;

        num = 0;
        for(int i = 1; i <= cityNamesShort.length; i++)
            if((teamFlags & 1 << cityIds[i - 1]) != 0)
                num++;

        partyIndex = new int[num];
        int cur = 0;
        for(int i = 1; i <= cityNamesShort.length; i++)
            if((teamFlags & 1 << cityIds[i - 1]) != 0)
            {
                partyIndex[cur] = i - 1;
                if(i - 1 == partyCursor)
                    partySlot = cur;
                cur++;
            }

    }

    /**
     * Travel list of all seven short names. The cursor row sits on a highlight band, reachable
     * cities (those in partyIndex) are white and the rest red.
     */
    private void drawPartyList(Graphics g)
    {
        String s = "\u4eba\u7269\u72b6\u6001";
        int width = 102;
        width = Math.max(width, UiResources.fontMetrics.stringWidth(s) + 20);
        int height = (slotImages[0].getHeight() + 2) * cityNamesShort.length + 18;
        int x = (240 - width) >> 1;
        int y = (320 - height) >> 1;
        int textX = x + 11;
        Role.drawWindow(g, x, y, width, height, true);
        y += 9;
        int offsetY = (slotImages[0].getHeight() - UiResources.fontMetrics.height()) >> 1;
        for(int i = 0; i < cityNamesShort.length; i++)
        {
            if(partyCursor == i)
            {
                MainCanvas.drawTeamBackground(g, x + 4, y, width - 6);
                g.setColor(0xffffff);
            } else
            if(contains(partyIndex, i))
                g.setColor(0xffffff);
            else
                g.setColor(0xff0000);
            g.drawString(cityNamesShort[i], textX, y + offsetY, 0);
            y += slotImages[0].getHeight() + 2;
        }

    }

    private static boolean contains(int index[], int val)
    {
        for(int i = 0; i < index.length; i++)
            if(index[i] == val)
                return true;

        return false;
    }

    /**
     * -2 and -1 cycle through reachable cities only, with wrap: partyIndex {0, 3, 6} at slot 2
     * goes to slot 0 on -2. -5 sets savedMode to -1 and travels to cityIds[partyCursor] through
     * setScene(3, ...). -7 returns to the map.
     */
    private void handleSelection(int key)
    {
        switch(key)
        {
        case -7:
            screenState = 0;
            break;

        case -2:
            partySlot = (partySlot + 1) % partyIndex.length;
            partyCursor = partyIndex[partySlot];
            break;

        case -1:
            partySlot = (partySlot - 1 + partyIndex.length) % partyIndex.length;
            partyCursor = partyIndex[partySlot];
            break;

        case -5:
            MainCanvas.instance.savedMode = -1;
            MainCanvas.instance.setScene(3, cityIds[partyCursor], false);
            break;
        }
    }

    /**
     * Moves the popup cursor with wrap, jumping between entries 5 and 7 so entry 6 is never
     * reached. -7 closes the menu and -5 opens the entry.
     */
    private void handleMenu(int key)
    {
        switch(key)
        {
        default:
            break;

        case -2:
            if(menuCursor < menuItems.length - 1)
            {
                if(menuCursor == 5)
                    menuCursor = 7;
                else
                    menuCursor++;
            } else
            {
                menuCursor = 0;
            }
            break;

        case -1:
            if(menuCursor > 0)
            {
                if(menuCursor == 7)
                    menuCursor = 5;
                else
                    menuCursor--;
            } else
            {
                menuCursor = menuItems.length - 1;
            }
            break;

        case -7:
            menuOpen = false;
            break;

        case -5:
            openMenuItem();
            break;
        }
    }

    /**
     * Entries 0 to 2 open hero sub-screens with Role.currentScene set to this menu. Entry 3 opens
     * tasks, and 4 and 5 switch to scene 8 with argument 0 or 1. Entry 6 saves the current volume
     * and opens the volume settings. Entry 7 raises the canvas menu with its first item selected.
     */
    private void openMenuItem()
    {
        switch(menuCursor)
        {
        case 0:
            previousScreen = screenState;
            screenState = 3;
            Role.currentScene = this;
            Hero.showCategoryMenu();
            break;

        case 1:
            previousScreen = screenState;
            screenState = 6;
            Role.currentScene = this;
            MainCanvas.instance.hero.showActionMenu();
            break;

        case 2:
            previousScreen = screenState;
            screenState = 7;
            Role.currentScene = this;
            MainCanvas.instance.hero.resetSelection();
            break;

        case 3:
            previousScreen = screenState;
            screenState = 12;
            openTasks();
            break;

        case 4:
            MainCanvas.instance.setScene(8, 0, false);
            break;

        case 5:
            MainCanvas.instance.setScene(8, 1, false);
            break;

        case 6:
            MenuScene.savedValue = MidiPlayer.volume;
            previousScreen = screenState;
            screenState = 13;
            break;

        case 7:
            MainCanvas.instance.menuActive = true;
            MainCanvas.instance.menuSelect = 0;
            break;
        }
    }

    /**
     * -6 opens the popup menu, even while a hire confirmation is up. Otherwise a pending hire
     * confirmation takes every key: -3 and -4 switch the choice, -7 closes it and -5 confirms.
     * Without one, keys go to moveSelection on the map, or to the current room in state 1 or 2.
     */
    private void handleScene(int key)
    {
        if(key == -6)
        {
            menuOpen = true;
            menuCursor = 0;
            return;
        }
        Role role = null;
        if(RoomMenu.pendingFlag)
        {
            switch(key)
            {
            default:
                break;

            case -5:
                // Choice 1 is cancel. Choice 0 hires only after checking, in order, for at least
                // 200 gold, a free team slot and a role not already in the team. A hire pays 200,
                // adds the role and takes it out of the room.
                if(RoomMenu.pendingValue == 1)
                {
                    RoomMenu.pendingFlag = false;
                    return;
                }
                if(Hero.gold < 200)
                    MainCanvas.instance.addMessage("\u91d1\u94b1\u4e0d\u8db3");
                else
                if(MainCanvas.instance.isTeamFull())
                    MainCanvas.instance.addMessage("\u961f\u4f0d\u5df2\u6ee1");
                else
                if(MainCanvas.instance.isInTeam(RoomMenu.selectedRoomId))
                {
                    MainCanvas.instance.addMessage("\u5df2\u5904\u4e8e\u961f\u4f0d\u4e2d");
                } else
                {
                    Hero.addGold(-200);
                    role = MainCanvas.instance.findOrCreateRole(RoomMenu.selectedRoomId);
                    MainCanvas.instance.addTeamMember(role);
                    MainCanvas.instance.addMessage((new StringBuffer()).append(role.name).append("\u52a0\u5165\u4e86\u961f\u4f0d").toString());
                    currentRoom.removeItem(RoomMenu.selectedRoomId);
                }
                RoomMenu.pendingFlag = false;
                return;

            case -4:
            case -3:
                RoomMenu.pendingValue = RoomMenu.pendingValue != 0 ? 0 : 1;
                break;

            case -7:
                RoomMenu.pendingFlag = false;
                break;
            }
            return;
        }
        switch(screenState)
        {
        default:
            break;

        case 0:
            moveSelection(key);
            break;

        case 1:
            currentRoom.onKey(key);
            break;

        case 2:
            currentRoom.onMenuKey(key);
            break;
        }
    }

    // Confirmation for paid rest (state 9) and for buying goods (state 10)
    private void handleBuy(int key)
    {
        switch(key)
        {
        case -7:
            switch(screenState)
            {
            case 9:
                buyStage = 0;
                break;

            case 10:
                quantityPrompt = false;
                buyPrompt = true;
                break;
            }
            break;

        case -5:
        case -6:
            switch(screenState)
            {
            case 9:
                // Choice 0 starts resting: buyStage 2 with the progress reset, after which onExit
                // drives the bar. Choice 1 returns to the day picker.
                if(restChoice == 0)
                {
                    buyStage = 2;
                    MainCanvas.instance.progressValue = 0;
                    return;
                }
                buyStage = 0;
                break;

            // addItem reports how many fit, and only those are paid for. Example: price 30,
            // quantity 5 and 3 fit, so 90 gold is taken and the full-bag message is shown.
            case 10:
                if(quantityChoice == 0)
                {
                    Item item = getSelectedGood();
                    Item copy = new Item(item);
                    int added = MainCanvas.instance.hero.addItem(copy, quantity);
                    if(added >= quantity)
                    {
                        Hero.addGold(-item.getPrice() * quantity);
                        messagePrompt = true;
                        text = "\u8d2d\u4e70\u6210\u529f";
                    } else
                    {
                        Hero.addGold(-item.getPrice() * added);
                        messagePrompt = true;
                        text = "\u5546\u54c1\u680f\u5df2\u6ee1";
                    }
                }
                quantityPrompt = false;
                break;
            }
            break;

        case -4:
        case -3:
            switch(screenState)
            {
            case 9:
                restChoice = restChoice != 0 ? 0 : 1;
                break;

            case 10:
                quantityChoice = quantityChoice != 0 ? 0 : 1;
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * The index is the slot plus five per page. Past the end of the tab's list the result is null.
     */
    private Item getSelectedGood()
    {
        int index = 0;
        index = gridRow + gridCol * 5;
        Item ai[] = null;
        switch(Hero.tabCursor)
        {
        case 0:
            ai = weaponGoods;
            break;

        case 1:
            ai = armorGoods;
            break;

        case 2:
            ai = supplyGoods;
            break;
        }
        if(index < ai.length)
            return ai[index];
        return null;
    }

    /**
     * buyStage 2 ignores keys while the bar fills, buyStage 1 dismisses the notice on any key, and
     * buyStage 3 hands keys to handleBuy. In the picker, -3 and -4 step restDays through 1 to 9
     * with wrap and -7 leaves. -5 checks the cost of restDays * 5 when paidRest is set; otherwise
     * it starts a free rest at once.
     */
    private void handleRest(int key)
    {
        switch(buyStage)
        {
        case 2:
            return;

        case 1:
            buyStage = 0;
            return;

        case 3:
            handleBuy(key);
            return;
        }
        switch(key)
        {
        case -7:
            screenState = previousScreen;
            break;

        case -3:
            if(restDays > 1)
                restDays--;
            else
                restDays = 9;
            break;

        case -4:
            if(restDays < 9)
                restDays++;
            else
                restDays = 1;
            break;

        case -5:
            if(paidRest)
            {
                if(Hero.gold >= restDays * 5)
                {
                    buyStage = 3;
                    restChoice = 0;
                    return;
                }
                buyStage = 1;
                return;
            }
            buyStage = 2;
            MainCanvas.instance.progressValue = 0;
            break;

        default:
            break;
        }
    }

    /**
     * With the abandon dialog up, -3 and -4 switch the choice, -5 with choice 0 abandons the
     * selected quest, and -5 or -7 closes the dialog. Without it, -5 or -7 leaves, -6 opens the
     * dialog on a quest tab, and other keys move between tabs.
     */
    private void handleTask(int key)
    {
        if(taskDialog)
        {
            switch(key)
            {
            default:
                break;

            case -7:
                taskDialog = false;
                break;

            case -5:
                if(taskDialogChoice == 0)
                {
                    Quest q = (Quest)tasks.elementAt(Hero.getSelectedTab() - 1);
                    // Setting status to 0 drops the quest, because openTasks lists only quests with
                    // status >= 1.
                    q.status = 0;
                }
                taskDialog = false;
                break;

            case -4:
            case -3:
                taskDialogChoice = taskDialogChoice != 0 ? 0 : 1;
                break;
            }
            return;
        }
        switch(key)
        {
        case -7:
        case -5:
            screenState = previousScreen;
            // When taskChanged is set and a dialog is active, leaving sets the dialog's state to 0
            // and clears the flag.
            if(taskChanged && MainCanvas.instance.dialog != null)
            {
                taskChanged = false;
                MainCanvas.instance.dialog.state = 0;
            }
            break;

        case -6:
            if(tasks.size() > 0 && Hero.getSelectedTab() > 0)
                taskDialog = true;
            break;

        default:
            MainCanvas.instance.hero.handleTabKey(key);
            break;
        }
    }

    /**
     * Sends a key to the handler for screenState. In the map and room states keys go to the popup
     * menu or to handleScene, and they are ignored while a dialog is in state 0.
     */
    public final void onInput(int key)
    {
        // Key input is ignored while a dialog is active, except in the task view that addQuest
        // opens: its -5/-7 resume the script.
        if(MainCanvas.instance.dialog != null && screenState != 12)
            return;
        switch(screenState)
        {
        case 4:
            viewedNpc.handleKey(key);
            break;

        case 14:
            handleSelection(key);
            break;

        case 6:
            MainCanvas.instance.hero.handleInventoryKey(key);
            break;

        case 7:
            MainCanvas.instance.hero.handleSkillKey(key);
            break;

        case 3:
            MainCanvas.instance.hero.handleTabKey(key);
            break;

        case 5:
            handleTeam(key);
            break;

        case 12:
            handleTask(key);
            break;

        case 9:
            handleRest(key);
            break;

        case 10:
            handleShopKey(key);
            break;

        case 13:
            switch(key)
            {
            case -7:
                // Cancelling restores the volume saved on entry: the first change lowers it by the
                // current value, and the second raises it by the saved one. The fall through then
                // leaves, while -5 and -6 leave with the new volume kept.
                MainCanvas.soundPlayer.changeVolume(-MidiPlayer.volume);
                MainCanvas.soundPlayer.changeVolume(MenuScene.savedValue);
                // fall through

            case -6:
            case -5:
                screenState = previousScreen;
                break;

            case -4:
            case -3:
                MenuScene.handleSettingsKey(key);
                break;
            }
            break;

        default:
            if(MainCanvas.instance.dialog != null && MainCanvas.instance.dialog.state == 0)
                return;
            if(menuOpen)
                handleMenu(key);
            else
                handleScene(key);
            break;
        }
    }

    /**
     * Advances a running rest one step per call. At 10 steps it advances time by restDays, heals
     * restDays tenths of maxHealth capped at the maximum (4 days at 200 max health gives 80), and
     * returns to the previous screen. Paid rest then takes 5 gold a day, and free rest runs
     * sleepAction. Does nothing in state 4.
     */
    public final void onExit()
    {
        if(screenState == 4)
            return;
        if(screenState == 9 && buyStage == 2)
        {
            MainCanvas.instance.progressValue++;
            if(MainCanvas.instance.progressValue >= 10)
            {
                MainCanvas.instance.advanceTime(restDays);
                int hpcure = restDays * MainCanvas.instance.hero.maxHealth / 10;
                MainCanvas.instance.hero.health = Math.min(MainCanvas.instance.hero.health + hpcure, MainCanvas.instance.hero.maxHealth);
                screenState = previousScreen;
                if(paidRest)
                {
                    Hero.addGold(-restDays * 5);
                    return;
                }
                MainCanvas.instance.runScript(sleepAction);
            }
        }
    }

    /**
     * Indices into iconRects for the HUD and map icons.
     */
    public int personIcon = 0;
    public int bagIcon = 1;
    public int skillIcon = 2;
    public int logIcon = 3;
    public int saveIcon = 4;
    public int loadIcon = 5;
    /**
     * Each entry is {srcX, srcY, width, height} inside cityImage, used by drawIcon and by the HUD
     * layout.
     */
    public int iconRects[][] = {
        {
            0, 0, 126, 36
        }, {
            126, 0, 30, 34
        }, {
            157, 0, 30, 34
        }, {
            0, 36, 84, 27
        }, {
            84, 36, 46, 22
        }, {
            130, 34, 46, 22
        }, {
            176, 34, 16, 12
        }, {
            185, 55, 2, 2
        }
    };
    public Image cityImage;
    /**
     * Set to 1 once loadCity builds shop stock for a room of type 2 or 4.
     */
    public int hasShop;
    /**
     * Selects the view and key handler: 0 map, 1 room, 2 room submenu, 3 hero screen, 4 viewed
     * role, 5 team, 6 bag, 7 skills, 9 rest, 10 shop, 12 tasks, 13 volume settings, 14 travel
     * list.
     */
    public int screenState;
    /**
     * The screen to return to, set by each opener and one level deep.
     */
    public int previousScreen;
    public int cityId;
    public String cityName;
    public int factionId;
    /**
     * The highlighted room index on the map, in sorted order. rooms.length stands for the exit
     * slot.
     */
    public int selectedIndex;
    public int menuStage;
    public Image overlayImage;
    public Image backImage;
    public RoomMenu rooms[];
    /**
     * One bit per role kind (word kind / 63, bit kind % 63) for roles that assignNpcs has already
     * placed.
     */
    public long visitedMask[];
    public Npc viewedNpc;
    private boolean messageShown;
    private String teamMessage;
    private int messageMode;
    private int visibleRows;
    private int scrollTop;
    private int cursor;
    private Vector visibleItems;
    private int leftFlag;
    private int rightFlag;
    /**
     * The team being edited, keyed like visitedMask. buildTeamList builds it and formTeam reads
     * it.
     */
    private long teamMask[];
    /**
     * Picked companions, not counting the hero: 0 to 2.
     */
    private int memberCount;
    public RoomMenu currentRoom;
    public boolean menuOpen;
    public int menuCursor;
    public boolean paidRest;
    /**
     * Rest dialog stage: 0 picker, 1 not enough gold, 2 resting, 3 confirmation.
     */
    private int buyStage;
    private int restDays;
    private int restChoice;
    private Item weaponGoods[];
    private Item armorGoods[];
    private Item supplyGoods[];
    /**
     * gridRow is the slot 0 to 4 within a page, and gridCol is the page of five.
     */
    private int gridRow;
    private int gridCol;
    private boolean buyPrompt;
    /**
     * Static, so the cost confirmation flag is shared across instances.
     */
    public static boolean quantityPrompt;
    private boolean messagePrompt;
    private String text;
    private int quantityChoice;
    public int quantity;
    public int tensDigit;
    public int onesDigit;
    /**
     * 0 edits the ones digit, 1 the tens digit.
     */
    public int digitIndex;
    /**
     * Up to three shown quests, in MainCanvas.quests order.
     */
    public Vector tasks;
    public static ResourceTable logTable;
    /**
     * Row of the log table shown on the log tab. 0 shows none.
     */
    public static int logIndex;
    public String line1[];
    public String line2[];
    public boolean taskChanged;
    private boolean taskDialog;
    private int taskDialogChoice;
    public RoomMenu savedRoom;
    public Image dataFont;
    public Image labelImages[];
    public static Image digitImage;
    public static Image slotImages[];
    /**
     * Room type to open once loading finishes, or -1 for none.
     */
    public static int pendingScreen;
    public static Hashtable cache;
    public Image menuParts[];
    /**
     * Indexed by cityId - 1.
     */
    public static final String cityNames[] = {
        "\u4eac\u57ce", "\u6d1b\u9633", "\u626c\u5dde", "\u6210\u90fd", "\u5927\u7406", "\u534e\u5c71", "\u5c11\u6797", "\u6b66\u5f53", "\u6606\u4ed1", "\u8700\u5c71"
    };
    /**
     * Parallel to cityIds: position i names the city whose id is cityIds[i].
     */
    public static final String cityNamesShort[] = {
        "\u4eac\u57ce", "\u6d1b\u9633", "\u626c\u5dde", "\u6210\u90fd", "\u5927\u7406", "\u534e\u5c71", "\u6606\u4ed1"
    };
    public static final int cityIds[] = {
        1, 2, 3, 4, 5, 6, 9
    };
    /**
     * partyIndex holds the reachable positions in cityIds, partyCursor the highlighted position
     * and partySlot its place in partyIndex.
     */
    public int partyIndex[];
    public int partyCursor;
    public int partySlot;
}
