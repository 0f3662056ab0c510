/*
 * Runs the title screen. Successive onTick calls raise progress and load, in stages, the cover
 * art, help and about text, role images, NPC data, shop banners and mini-game images. Once
 * progress passes 10, it starts menu music unless musicOff is set and picks the default entry.
 * After that, subState selects either the six-entry main menu or a help, about or settings sub
 * screen, and both paintContent and onInput dispatch on subState and selectedIndex. onLeave frees
 * the per-visit images and text, and onEnter resets progress so the next visit loads them again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏开始菜单场景。
 * <p>
 * 绘制封面图片和主菜单选项，
 * 响应上下键选择、确认进入对应子界面。
 * subState 0=主菜单 1=子界面（帮助/关于/设置）
 * </p>
 */
public final class MenuScene extends Screen {

    /** 场景状态：加载完成后置为 1，为 0 时 onExit 播放菜单音乐 */
    public static int screenState = 0;

    /** 为 true 时加载完成后不播放菜单音乐 */
    public static boolean musicOff = false;

    /** 封面图片 */
    public Image coverImage;
    /** 主菜单文字图片（六项纵向排列） */
    public Image menuImage;
    /** 选中箭头图片 */
    public Image arrowImage;
    /** 当前选中菜单项索引 */
    private int selectedIndex;

    /** 帮助文本行数组 */
    private String[] helpLines;
    /** 关于文本行数组 */
    private String[] aboutLines;
    /** 每页可显示行数 */
    private int linesPerPage;
    /** 文本滚动偏移量 */
    private int scrollOffset;

    /** 小游戏条形图片 0 */
    public static Image sliderLeftImage;
    /** 小游戏条形图片 1 */
    public static Image sliderRightImage;
    /** 画面子状态：0=主菜单 1=子界面 */
    private static int subState = 0;
    /** 进入设置时保存的音量（用于取消时恢复） */
    public static int savedValue;
    /** 设置界面的提示文字行 */
    public static String[] tipLines;

    /** 是否已选择开始新游戏 */
    public static boolean storyStarted = false;

    /** 进入场景时重置状态。 */
    public final void onEnter() {
        // Setting progress back to 0 makes onTick run every loading stage again, which reloads the
        // images and text that onLeave released.
        visible = true;
        progress = 0;
        selectedIndex = 0;
    }

    /** 播放菜单背景音乐。 */
    private static void playMenuMusic() {
        MainCanvas.soundPlayer.play("/menu.mid");
    }

    /**
     * 绘制主菜单界面：封面 + 菜单文字 + 选中项两侧摆动的选择箭头。
     * 第 4 项不绘制，第 5 项画在第 4 项的位置上。
     */
    private void drawMainMenu(Graphics g) {
        // menuImage holds six equal rows of text stacked vertically; row i is cut from y menuH / 6
        // * i and placed itemHeight pixels apart. With a 120-pixel image each row is 20 high and
        // itemHeight is 25. menuTopY is then 320 - 120 - 30 - 10 = 160, so row 2 lands at y 210.
        Role.drawWindow(g, 0, 0, 240, 320, true);
        g.drawImage(coverImage, (240 - coverImage.getWidth()) / 2, 50, 0);

        int arrowW = arrowImage.getWidth();
        int menuW = menuImage.getWidth() + 10;
        int menuH = menuImage.getHeight();
        // blink cycles from 0 to 4 with the frame counter, pushing the left arrow left and the
        // mirrored right arrow right by the same amount, so the pair swings outward and back.
        int blink = MainCanvas.frameCounter % 5;

        int menuX = (240 - menuImage.getWidth()) / 2;
        int arrowLeftX = (240 - menuW) / 2 - arrowW - blink;
        int arrowRightX = (240 - menuW) / 2 + menuW + blink - 1;
        int menuTopY = 320 - menuImage.getHeight() - 30;
        int itemHeight = menuImage.getHeight() / 6 + 5;
        menuTopY -= 10;

        int arrowY = menuTopY + selectedIndex * itemHeight;
        // Row 4 is never drawn and row 5 takes its slot, so selection 5 must place the arrow at
        // slot 4 to line up with its text.
        if (selectedIndex == 5) {
            arrowY = menuTopY + 4 * itemHeight;
        }

        g.drawImage(arrowImage, arrowLeftX, arrowY, 0);

        for (int i = 0; i < 6; i++) {
            if (i == 4) {
                continue;
            }
            if (i == 5) {
                GameUtil.drawImageAt(g, menuImage, 0, menuH / 6 * i, menuW, menuH / 6, menuX, menuTopY + 4 * (menuImage.getHeight() / 6 + 5));
            } else {
                GameUtil.drawImageAt(g, menuImage, 0, menuH / 6 * i, menuW, menuH / 6, menuX, menuTopY + i * (menuImage.getHeight() / 6 + 5));
            }
        }

        // The right arrow is the same image drawn mirrored, at the same y as the left one.
        GameUtil.getInstance().drawRegionPart(g, arrowImage, 0, 0, arrowW, arrowImage.getHeight(), Sprite.TRANS_MIRROR, arrowRightX, arrowY);
    }

    /**
     * 绘制帮助文本（可滚动）。
     */
    private void drawHelp(Graphics g) {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        Assets.drawTitle(g, "帮助");
        int contentY = 45;
        int contentH = 230;
        Role.drawPanelPlain(g, 10, contentY, 220, contentH);
        int drawY = 50;
        // Clipping to the panel keeps rows past its bottom edge from spilling over. The
        // full-screen clip is restored before the buttons are drawn so they are not cut off.
        g.setClip(10, contentY, 220, contentH);
        g.setColor(0xFFFFFF);
        // Draws at most linesPerPage rows from scrollOffset and stops early at the end of the
        // array, so a short text or the last page leaves the rest of the panel empty.
        for (int i = scrollOffset; i < scrollOffset + linesPerPage; i++) {
            if (i == helpLines.length) {
                break;
            }
            g.drawString(helpLines[i], 15, drawY, 0);
            drawY += UiResources.fontMetrics.height();
        }
        g.setClip(0, 0, 240, 320);
        GameUtil.drawButtonPair(g, 2, -1, 5);
    }

    /**
     * 绘制关于文本（可滚动）。
     */
    private void drawAbout(Graphics g) {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        Assets.drawTitle(g, "关于");
        int contentY = 45;
        int contentH = 230;
        Role.drawPanelPlain(g, 10, contentY, 220, contentH);
        int drawY = 50;
        g.setClip(10, contentY, 220, contentH);
        g.setColor(0xFFFFFF);
        for (int i = scrollOffset; i < scrollOffset + linesPerPage; i++) {
            if (i == aboutLines.length) {
                break;
            }
            g.drawString(aboutLines[i], 15, drawY, 0);
            drawY += UiResources.fontMetrics.height();
        }
        g.setClip(0, 0, 240, 320);
        GameUtil.drawButtonPair(g, 2, -1, 5);
    }

    /**
     * 绘制内容：根据 subState 委托给对应绘制方法。
     */
    public final void paintContent(Graphics g) {
        // In subState 1, indices 0 and 1 draw nothing, and index 5 draws the about page.
        switch (subState) {
            case 0:
                drawMainMenu(g);
                return;
            case 1:
                switch (selectedIndex) {
                    case 2:
                        drawHelp(g);
                        return;
                    case 3:
                        drawAbout(g);
                        return;
                    case 4:
                        drawSettings(g);
                        return;
                    case 5:
                        drawAbout(g);
                        return;
                }
        }
    }

    /**
     * 绘制设置界面（音量调节）。
     */
    public static void drawSettings(Graphics g) {
        Role.drawWindow(g, 0, 0, 240, 320, true);
        Assets.drawTitle(g, "设置");
        // Centers a width of the label plus 10 plus 65 pixels across the 240-pixel screen; the
        // label itself is drawn 10 pixels below startY.
        int startX = ((240 - (UiResources.fontMetrics.stringWidth("音量: ") + 10 + 65)) >> 1);
        int startY = (320 - UiResources.fontMetrics.height()) >> 1;
        g.setColor(0xFFFFFF);
        g.drawString("音量:", startX, startY + 10, 0);

        startX += UiResources.fontMetrics.stringWidth("音量:") + 10;
        int volume = MidiPlayer.volume;

        int barH = 10;
        for (int i = 0; i < 5; i++) {
            // Each of the five bars stands for 20 volume. Bar i uses sprite frames 6 and 7 below 20
            // * (i + 1) and frames 8 and 9 at or above it. For example, volume 60 puts bars
            // 0 to 2 in the second style.
            if (volume < 20 * (i + 1)) {
                // barH grows by 8 per bar, from 10 up to 42, and y starts barH above the text
                // line's bottom. Every bar's lower end cap therefore sits at startY plus one font
                // height, while taller bars reach higher. The body frame repeats once per pixel
                // row under the top cap.
                int y = startY + UiResources.fontMetrics.height() - barH;
                Role.drawFrame(g, Role.SPRITE_VOLUME_EMPTY_END, startX, y, -1);
                for (int j = 0; j < barH; j++) {
                    Role.drawFrame(g, Role.SPRITE_VOLUME_EMPTY_BODY, startX, y + Role.spriteRects[Role.SPRITE_VOLUME_EMPTY_END][3] + j, -1);
                }
                Role.drawFrame(g, Role.SPRITE_VOLUME_EMPTY_END, startX, y + barH, 1);
            } else {
                int y = startY + UiResources.fontMetrics.height() - barH;
                Role.drawFrame(g, Role.SPRITE_VOLUME_FULL_END, startX, y, -1);
                for (int j = 0; j < barH; j++) {
                    Role.drawFrame(g, Role.SPRITE_VOLUME_FULL_BODY, startX, y + Role.spriteRects[Role.SPRITE_VOLUME_FULL_END][3] + j, -1);
                }
                Role.drawFrame(g, Role.SPRITE_VOLUME_FULL_END, startX, y + barH, 1);
            }
            // Bars are spaced by the end-cap width plus 5 pixels, using the empty cap's width for
            // both styles.
            startX += Role.spriteRects[Role.SPRITE_VOLUME_EMPTY_END][2] + 5;
            barH += 8;
        }

        // The tip text starts three font heights below startY, and each line is centered on its
        // own width. tipLines is filled at loading stage 9, so settings must not be drawn before
        // that.
        startY = ((startY + UiResources.fontMetrics.height()) + UiResources.fontMetrics.height()) + UiResources.fontMetrics.height();
        g.setColor(0xFFFFFF);
        int y = startY;
        for (int i = 0; i < tipLines.length; i++) {
            g.drawString(tipLines[i], (240 - UiResources.fontMetrics.stringWidth(tipLines[i])) >> 1, y, 0);
            y += UiResources.fontMetrics.height();
        }

        GameUtil.drawButtonPair(g, 2, 7, 5);
    }

    /**
     * 加载帮助文本文件。
     *
     * @throws Exception 文件读取失败
     */
    private void loadHelpText() throws Exception {
        // Bytes are copied one at a time into a 2500-byte buffer, so help.txt must fit in 2500
        // bytes. A longer file throws ArrayIndexOutOfBoundsException, which reaches onTick before
        // progress advances. Only the len bytes actually read are decoded as UTF-8.
        DataInputStream dis = new DataInputStream(getClass()
                .getResourceAsStream("/help.txt"));
        byte[] src = new byte[2500];
        int len = 0;
        int b;
        while ((b = dis.read()) != -1) {
            src[len++] = (byte) (b & 0xFF);
        }
        dis.close();
        byte[] buf = new byte[len];
        System.arraycopy(src, 0, buf, 0, len);
        String text = new String(buf, "UTF-8");
        helpLines = GameUtil.wrapText(text, '|', 210);
    }

    /**
     * 加载关于文本文件。
     *
     * @throws Exception 文件读取失败
     */
    private void loadAboutText() throws Exception {
        // Same reading steps and the same 2500-byte limit as loadHelpText, applied to about.txt.
        DataInputStream dis = new DataInputStream(getClass()
                .getResourceAsStream("/about.txt"));
        byte[] src = new byte[2500];
        int len = 0;
        int b;
        while ((b = dis.read()) != -1) {
            src[len++] = (byte) (b & 0xFF);
        }
        dis.close();
        byte[] buf = new byte[len];
        System.arraycopy(src, 0, buf, 0, len);
        String text = new String(buf, "UTF-8");
        aboutLines = GameUtil.wrapText(text, '|', 210);
    }

    /**
     * 逐阶段渐进式资源加载。
     * progress 步进加载：1-封面图/帮助/关于，3-角色图片，6-数据表/商店图，8-对话箭头，9-小游戏图片/提示文字。
     */
    public final void onTick() {
        // Each call does at most one stage's work and then increments progress, so stages 0, 2, 4,
        // 5 and 7 only use up a tick. An exception skips the increment, so the failing stage is
        // tried again on the next call.
        try {
            if (progress == 1) {
                coverImage = GameUtil.loadImageCached(coverImage, "/cover/backb.png");
                menuImage = GameUtil.loadImageCached(menuImage, "/cover/menu.png");
                arrowImage = GameUtil.loadImageCached(arrowImage, "/arrow.png");
                loadHelpText();
                loadAboutText();
            } else if (progress == 3) {
                Role.loadImages();
            } else if (progress == 5) {
            } else if (progress == 6) {
                // The null check keeps NPC data from being rebuilt on later visits. Npc.table is
                // read for its row count only after loadTables, and the tables are released only
                // after initGameData has run.
                if (MainCanvas.instance.roles == null) {
                    Npc.loadTables();
                    int count = Npc.table.rowCount;
                    MainCanvas.instance.roles = new Npc[count];
                    MainCanvas.instance.initGameData();
                    Npc.releaseTables();
                }
                // The banner images sit in a static array on MainCanvas and are loaded once across
                // visits.
                if (MainCanvas.bannerImages == null) {
                    MainCanvas.bannerImages = new Image[2];
                    MainCanvas.bannerImages[0] = GameUtil.loadImageCached(MainCanvas.bannerImages[0], "/store_0.png");
                    MainCanvas.bannerImages[1] = GameUtil.loadImageCached(MainCanvas.bannerImages[1], "/store_1.png");
                }
            } else if (progress == 7) {
            } else if (progress == 8) {
                MainCanvas.instance.arrowImage = GameUtil.loadImageCached(MainCanvas.instance.arrowImage, "/talkArr.png");
            } else if (progress == 9) {
                Assets.pointImage = GameUtil.loadImageCached(Assets.pointImage, "/smallGame/drink/point.png");
                sliderLeftImage = GameUtil.loadImageCached(sliderLeftImage, "/smallGame/tiao_0.png");
                sliderRightImage = GameUtil.loadImageCached(sliderRightImage, "/smallGame/tiao_1.png");
                // tipLines is static and wrapped only once, at width 220.
                if (tipLines == null) {
                    tipLines = GameUtil.wrapText("关掉音乐能使游戏更流畅", '|', 220);
                }
            } else {
            }
            progress++;
            // Runs on the call that moves progress from 10 to 11 and again on any later call.
            // Setting screenState to 1 also keeps onExit from playing menu music from then on.
            if (progress > 10) {
                subState = 0;
                screenState = 1;
                if (screenState == 1 && !musicOff) {
                    MainCanvas.soundPlayer.play("/menu.mid");
                }
                scrollOffset = 0;
                // With a 20-pixel font this gives (230 - 20) / 20 = 10 lines per page in the
                // 230-pixel panel.
                linesPerPage = (230 - UiResources.fontMetrics.height()) / UiResources.fontMetrics.height();
                state = 1;

                // 有存档时默认选中第 1 项
                byte[] data = SaveLoadTask.readRecord(0);
                if (data == null) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = 1;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /** screenState 为 0 时播放菜单音乐。 */
    public final void onExit() {
        // Music starts here only while screenState is still 0, that is, before onTick has finished
        // loading.
        switch (screenState) {
            case 0:
                playMenuMusic();
                return;
        }
    }

    /**
     * 主菜单按键响应。
     * <ul>
     *   <li>-1 — 菜单项向上移动</li>
     *   <li>-2 — 菜单项向下移动</li>
     *   <li>-5 — 确认</li>
     * </ul>
     */
    private void handleMenuKey(int key) {
        // Navigation skips index 4 in both directions to match the drawing: down goes from 3 to 5
        // and wraps from 5 to 0, and up goes from 5 to 3 and wraps from 0 to 5.
        switch (key) {
            case -5:
                confirmSelection();
                return;
            case -2:
                if (selectedIndex == 3) {
                    selectedIndex = 5;
                    return;
                }
                if (selectedIndex < 5) {
                    selectedIndex++;
                    return;
                }
                selectedIndex = 0;
                return;
            case -1:
                if (selectedIndex > 0) {
                    if (selectedIndex == 5) {
                        selectedIndex = 3;
                        return;
                    }
                    selectedIndex--;
                    return;
                }
                selectedIndex = 5;
                return;
        }
    }

    /**
     * 根据 subState 和当前选中项分发按键事件。
     */
    public final void onInput(int key) {
        switch (subState) {
            case 0:
                handleMenuKey(key);
                return;
            case 1:
                // Index 5 has no sub-screen handler; confirmSelection sets subState 1 only for
                // indices 2 to 4.
                switch (selectedIndex) {
                    case 2:
                        handleHelpKey(key);
                        return;
                    case 3:
                        handleAboutKey(key);
                        return;
                    case 4:
                        handleSettingsKey(key);
                        return;
                }
        }
    }

    /**
     * 设置界面按键响应。
     * <ul>
     *   <li>-6/-5 — 返回主菜单</li>
     *   <li>-4/-3 — 音量增减</li>
     *   <li>-7 — 还原音量并返回</li>
     * </ul>
     */
    public static void handleSettingsKey(int key) {
        switch (key) {
            case -7:
                // Cancel undoes any adjustments: the two calls pass minus the current volume and
                // then savedValue, the volume stored when this screen was opened.
                MainCanvas.soundPlayer.changeVolume(-MidiPlayer.volume);
                MainCanvas.soundPlayer.changeVolume(savedValue);
                subState = 0;
                return;
            case -6:
            case -5:
                subState = 0;
                return;
            case -4:
                // Steps of 20 match the five 20-volume bars drawn by drawSettings.
                MainCanvas.soundPlayer.changeVolume(20);
                return;
            case -3:
                MainCanvas.soundPlayer.changeVolume(-20);
                return;
            default:
                return;
        }
    }

    /**
     * 确认当前菜单项选择。
     * 0-新游戏, 1-读取存档, 2-帮助, 3-关于, 4-设置, 5-退出。
     */
    private void confirmSelection() {
        switch (selectedIndex) {
            case 0:
                // A new game resets state, marks the story as started and clears the city flag
                // before switching scene; the script name and its parameter are set on MainCanvas
                // afterwards.
                MainCanvas.instance.resetGame();
                storyStarted = true;
                GameMenu.cityLoaded = false;
                MainCanvas.instance.setScene(3, 6, false);
                MainCanvas.pendingScript = "huashan1.s";
                MainCanvas.scriptParam = 1;
                break;
            case 1:
                MainCanvas.instance.setScene(8, 1, false);
                break;
            case 2:
            case 3:
            case 4:
                subState = 1;
                // scrollOffset restarts at 0, so help and about always open at their first line.
                scrollOffset = 0;
                break;
            case 5:
                MainCanvas.instance.stopRequested = true;
                break;
        }
        // The volume is captured here so that cancel in handleSettingsKey can restore it.
        if (selectedIndex == 4) {
            savedValue = MidiPlayer.volume;
        }
    }

    /**
     * 关于界面按键响应。
     * <ul>
     *   <li>-7/-6/-5 — 返回主菜单</li>
     *   <li>-1/-2 — 文字滚动</li>
     * </ul>
     */
    private void handleAboutKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                subState = 0;
                return;
            case -2:
                // Scrolling moves 5 lines but clamps so the last page stays full: with 23 lines
                // and 10 per page, offset 10 becomes min(13, 15) = 13. Down does nothing once the
                // last line is visible, and up clamps at 0, so offset 3 goes to 0.
                if (scrollOffset + linesPerPage < aboutLines.length) {
                    scrollOffset = Math.min(aboutLines.length - linesPerPage, scrollOffset + 5);
                    return;
                }
                return;
            case -1:
                if (scrollOffset > 0) {
                    scrollOffset = Math.max(0, scrollOffset - 5);
                    return;
                }
                return;
        }
    }

    /**
     * 帮助界面按键响应。
     * <ul>
     *   <li>-7/-6/-5 — 返回主菜单</li>
     *   <li>-1/-2 — 文字滚动</li>
     * </ul>
     */
    private void handleHelpKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                subState = 0;
                return;
            case -2:
                // Same five-line paging and clamping as the about screen, applied to helpLines.
                if (scrollOffset + linesPerPage < helpLines.length) {
                    scrollOffset = Math.min(helpLines.length - linesPerPage, scrollOffset + 5);
                    return;
                }
                return;
            case -1:
                if (scrollOffset > 0) {
                    scrollOffset = Math.max(0, scrollOffset - 5);
                    return;
                }
                return;
        }
    }

    /**
     * 清理资源：释放图片、帧缓存、文本行。
     */
    public final void onLeave() {
        // Only per-visit images and the help and about text are freed; the static slider images,
        // tipLines and the banner images remain for later visits.
        GameUtil.clearFrameCache();
        GameUtil.releaseImage(coverImage);
        GameUtil.releaseImage(menuImage);
        GameUtil.releaseImage(arrowImage);
        coverImage = null;
        menuImage = null;
        arrowImage = null;
        helpLines = null;
        aboutLines = null;
    }
}
