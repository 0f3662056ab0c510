/*
 * Runs one room of a city screen. onEnter reads the room's row from the shared room table, loads
 * the room script and fills items with the roles present. drawMenu shows those roles as a strip of
 * name labels, followed by any extraOptions labels. onKey moves selectedIndex across that combined
 * strip; confirming either builds the per-role action list that drawDetail and onMenuKey use, or
 * runs an extra option directly. Every action is an index into menuLabels2, which runAction maps
 * to a script, a screen state or the rank panel. loadRoomTable must run before onEnter, and
 * onLeave drops the roles and images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoomMenu extends Screen {
	/**
	 * Selects the room table row and the script name, and decides which room-specific actions
	 * buildOptions and canEquip offer.
	 */
	public int roomType;
	public String roomName;
	public int areaId;
	public int tier;
	public int occupants;
	/**
	 * Roles in the room in display order; entries are read as Role, and some actions cast them to
	 * Npc.
	 */
	public Vector items;
	/**
	 * Action ids (indices into menuLabels2) for the role at selectedIndex, rebuilt by
	 * buildOptions.
	 */
	private Vector menuOptions;
	/**
	 * Pixel height of the action list, kept in step with menuOptions by updateMenuHeight.
	 */
	private int menuHeight;
	/**
	 * Cursor over items followed by extraOptions; a value at or past items.size() points into
	 * extraOptions.
	 */
	public int selectedIndex;
	public int selectedOption;
	/**
	 * Every action id in menuOptions, extraOptions and runAction indexes this array, so entries
	 * must keep their positions.
	 */
	public static final String[] menuLabels2 = { "休息", "购买", "队伍", "解散", "配药", "打猎", "挖矿", "锻造", "谈话", "切磋", "袭击", "偷窃", "饮酒", "送礼", "习武", "教导", "雇佣", "鉴宝", "查看", "查看排名", 
                        "查看评价", "查看称号", "出售", "返回", "自宅", "任务", "采药", };
	public GameMenu gameView;
	public int backgroundId;
	public Image backgroundImage;
	public static boolean pendingFlag;
	public static int pendingValue;
	/**
	 * Kind of the last confirmed role, or 0 once removeItem empties the room.
	 */
	public static int selectedRoomId;
	/**
	 * Shared by all rooms; filled by loadRoomTable and dropped by releaseRoomTable.
	 */
	public static ResourceTable roomTable;
	public Script roomScript;
	/**
	 * While true, onMenuKey sends every key to scrollRankPanel instead of the action list.
	 */
	private boolean panelVisible;
	private String[] panelLines;
	private int panelWidth;
	private int panelHeight;
	private int panelFirstLine;
	private int panelVisibleLines;
	/**
	 * 0 shows earned titles, 1 shows the generated evaluation text.
	 */
	private int panelKind;
	/**
	 * Scratch buffer that only exists while buildPanelText runs.
	 */
	private static StringBuffer textBuffer;
	/**
	 * Occupant range and flag parsed from the current city's column in onEnter.
	 */
	public int minOccupants;
	public int maxOccupants;
	public int requiredFlags;
	public Image cityImage;
	/**
	 * Action ids shown after the roles in the strip and run directly on confirm.
	 */
	public int[] extraOptions;
	/**
	 * Tooltip anchors indexed by gameView.selectedIndex; the alternate table swaps pairs 0 and 1
	 * and pairs 3 and 4, and is used when gameView.menuStage is 1.
	 */
	public static int[][] roomCoords = { { 37, 86 }, { 200, 78 }, { 125, 161 }, { 201, 258 }, { 53, 250 } };
	public static int[][] roomCoordsAlt = { { 200, 78 }, { 37, 86 }, { 125, 161 }, { 53, 250 }, { 201, 258 } };;

	/**
	 * Starts with an empty role list; the row data arrives in onEnter.
	 */
	public RoomMenu(int type, GameMenu view) {
		gameView = view;
		roomType = type;
		items = new Vector();
		selectedIndex = 0;
	}

	/**
	 * Labels are drawn right to left, 33 pixels apart, with the first centred in a 33-pixel slot
	 * at x 204. For example, a 25-pixel label image gives a start x of 208, and the third label
	 * sits at 142. The label whose combined index equals selectedIndex is highlighted.
	 */
	public final void drawMenu(Graphics g, int pen) {
		Role member = null;
		g.setColor(0);
		int x = 204 + (33 - gameView.labelImages[1].getWidth()) / 2;
		for (int i = 0; i < items.size(); i++) {
			member = (Role) items.elementAt(i);
			if (selectedIndex == i) {
				gameView.drawNameLabel(g, member.name, x, pen, true);
			} else {
				gameView.drawNameLabel(g, member.name, x, pen, false);
			}
			x -= 33;
		}
		// Extra options continue from the x left by the roles, so their combined index is
		// items.size() + i.
		if (extraOptions != null) {
			for (int i = 0; i < extraOptions.length; i++) {
				if (selectedIndex == items.size() + i)
					gameView.drawNameLabel(g, menuLabels2[extraOptions[i]], x, pen, true);
				 else 
					gameView.drawNameLabel(g, menuLabels2[extraOptions[i]], x, pen, false);
				x -= 33;
			}
		}
	}

	public final void ensureBackground(int imageId) throws Exception { // Loads the background image once; 0 selects the default one
		if (cityImage == null) {
			if (imageId == 0)
				cityImage = GameUtil.loadImageCached(cityImage, "/back.png");
			 else {
				cityImage = GameUtil.loadImageCached(cityImage, new StringBuffer().append("/city/").append(imageId).append(".png").toString());
			}
		}
	}

	/**
	 * Fills the template's eight @ markers in order with: the rank from countRivals, grade plus
	 * origin, the fame, power and talent phrases, a random role's name with a phrase for that
	 * role's energy, and a random earned title or a default. openRankPanel sets panelWidth before
	 * calling this, which the wrap below needs.
	 */
	private void buildPanelText() {
		textBuffer = new StringBuffer("江湖排名第@的吴茗，@岁已经在武林中@，不仅在武艺上@，在品行上更是@，连大侠@都对他@，真不愧是@啊！");
		String[] parts = new String[8];
		parts[0] = new StringBuffer().append("").append(countRivals(0,
				MainCanvas.instance.hero.power)).toString();
		parts[1] = new StringBuffer()
				.append("").append(MainCanvas.instance.hero.grade
										+ MainCanvas.instance.hero.origin).toString();
		parts[2] = getFameLevelText(MainCanvas.instance.hero);
		parts[3] = getStrengthText(MainCanvas.instance.hero);
		parts[4] = getFameDescription(MainCanvas.instance.hero.talent);
		// One random role supplies both the name and the energy phrase, so the two agree.
		int randIdx = GameUtil.randomInt(0, 63);
		parts[5] = MainCanvas.instance.roles[randIdx].name;
		parts[6] = getVisitDescription(MainCanvas.instance.roles[randIdx].energy);
		// Pick a random title among the earned ones
		String[] titles = getFlagNames(Hero.savedLevel);
		if (titles != null) {
			parts[7] = titles[GameUtil.randomInt(0, titles.length)];
		} else {
			parts[7] = "江湖小虾米";
		}
		int pos;
		for (int i = 0; i < parts.length; i++) {
			// Each pass deletes the first remaining marker and inserts the next part there. The
			// template needs a marker for every part, because a missing one gives -1 and
			// deleteCharAt then throws.
			pos = textBuffer.toString().indexOf("@");
			textBuffer.deleteCharAt(pos);
			textBuffer.insert(pos, parts[i]);
		}
		// Wraps at '|' and at panelWidth minus 30, matching the 15-pixel indent drawPanelContent
		// uses for this panel kind.
		panelLines = GameUtil.wrapText(textBuffer.toString(), '|',
										panelWidth - 30);
		textBuffer = null;
	}

	/**
	 * Bit n maps to getTitleName(n). Bits with no title are skipped.
	 */
	private static String[] getFlagNames(int flags) { // Title names for the set bits among the low 21 bits, or null if none
		Vector names = new Vector();
		// Bits 0, 18 and 20 have no title name, so they never contribute; for example, flags 6
		// yields the names for bits 1 and 2.
		for (int bit = 0; bit < 21; bit++) {
			if ((flags & 1 << bit) != 0 && getTitleName(bit) != null)
				names.addElement(getTitleName(bit));
		}
		if (names.size() > 0) {
			String[] result = new String[names.size()];
			for (int j = 0; j < result.length; j++) {
				result[j] = (String) names.elementAt(j);
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Six bands with upper bounds 30, 50, 70, 80, 90 and 100; energy above 100 gives null.
	 */
	private static String getVisitDescription(int energy) {
		if (energy <= 30)
			return "不屑一顾";
		if (energy <= 50)
			return "有所顾虑"; 
		else if (energy <= 70)
			return "刮目相看"; 
		else if (energy <= 80)
			return "赞不绝口"; 
		else if (energy <= 90)
			return "五体投地"; 
		else if (energy <= 100)
			return "顶礼膜拜"; 
		else
			return null;
	}

	/**
	 * Ten bands of width 10 up to 100, so talent 55 falls in the band ending at 60; the lowest
	 * band also takes values below zero, and above 100 gives null.
	 */
	private static String getFameDescription(int talent) {
		if (talent <= 10)
			return "罄竹难书";  
		else if (talent <= 20)
			return "穷凶极恶"; 
		else if (talent <= 30)
			return "十恶不赦"; 
		 else if (talent <= 40)
			return "作恶多端"; 
		 else if (talent <= 50)
			return "德浅行薄"; 
		 else if (talent <= 60)
			return "与人为善"; 
		 else if (talent <= 70)
			return "善行天下"; 
		 else if (talent <= 80)
			return "明德惟馨"; 
		 else if (talent <= 90)
			return "德厚流光"; 
		 else if (talent <= 100)
			return "流芳万里"; 
		 else
			return null;
	}

	private static String getFameLevelText(Role h) { // Get fame level description based on value
		int value = h.fame;
		// Bands end at 50, 100, 300, 500, 1000, 1500 and 2000, and anything above 2000 gets the
		// last phrase, so this never returns null.
		if (value <= 50)
			return "闻所未闻"; 
		else if (value <= 100)
			return "小有名气"; 
		 else if (value <= 300)
			return "名声大噪"; 
		 else if (value <= 500)
			return "脍炙人口";
		 else if (value <= 1000)
			return "极富盛名";
		 else if (value <= 1500)
			return "如雷贯耳";
		 else if (value <= 2000)
			return "如日中天";
		else
			return "名垂千古";
	}

	private static String getStrengthText(Role h) { // Get strength description based on power value
		int powerValue = h.power;
		// Eleven bands, five points wide between 80 and 100; the final power > 100 test covers
		// every remaining value, so null is never reached.
		if (powerValue <= 30)
			return "平淡无奇";
		 else if (powerValue <= 40)
			return "略知一二";
		 else if (powerValue <= 50)
			return "马马虎虎";
		 else if (powerValue <= 60)
			return "登堂入室";
		 else if (powerValue <= 70)
			return "驾轻就熟";
		 else if (powerValue <= 80)
			return "炉火纯青";
		 else if (powerValue <= 85)
			return "无可挑剔";
		 else if (powerValue <= 90)
			return "登峰造极";
		 else if (powerValue <= 95)
			return "无与伦比";
		 else if (powerValue <= 100)
			return "神鬼莫及";
		 else if (powerValue > 100)
			return "天下无敌";
		else
			return null;
	}

	private static int countRivals(int flag, int power) { // Ranking derived from how many roles of another kind are stronger
		int count = 1;
		// Only the first 63 roles are counted; count starts at 1, so a hero that no one outranks
		// still gets count 1.
		for (int i = 0; i < 63; i++) {
			if (MainCanvas.instance.roles[i].kind == flag)
				continue;
			if (MainCanvas.instance.roles[i].power > power)
				count++;
		}
		// Squares the count and adds five places for each power point below 60. For example, three
		// stronger roles give count 4, then 25/6 + 1 = 5, and power 50 adds 50, for a rank of 55.
		count = (count + 1) * (count + 1) / 6 + 1 + 5 * Math.max(0, 60 - power);
		return count;
	}

	public final void onEnter() {
		// Column 1 is the name, 2 the background id, 3 the area id, 4 the tier and 5 a comma list
		// of role indices, where a first entry of "0" means none.
		roomScript = Script.load("room_" + gameView.cityId + "_" + roomType + ".s");
		String[] fields = roomTable.findRow("" + roomType);
		roomName = fields[1];
		backgroundId = Integer.parseInt(fields[2]);
		areaId = Integer.parseInt(fields[3]);
		tier = Integer.parseInt(fields[4]);
		occupants = 0;
		String[] memberList = GameUtil.splitString(fields[5], ',');
		String[] rangeParts = null;
		
		if (!memberList[0].equals("0")) {
			for (int i = 0; i < memberList.length; i++) {
				int index = Integer.parseInt(memberList[i]);
				// Roles already in the team are left out; each added role is acquired and marked
				// in visitedMask.
				if (!MainCanvas.instance.isInTeam(index)) {
					Npc ne = MainCanvas.instance.findOrCreateRole(index);
					if (index == 70)
						ne.sect = areaId;
					if (ne != null) {
						items.addElement(ne);
						ne.acquire();
						// visitedMask packs 63 roles per long, so index 70 lands in word 1 at bit
						// 7.
						int idx = index / 63;
						gameView.visitedMask[idx] |= 1L << index % 63;
					}
				}
			}
		}
		Integer.parseInt(fields[6]);
		// Each city has its own occupant-range column after column 6, so cityId selects the field.
		// The format is "min;max" with an optional third flag value, and a flag of 1 is stored as
		// 2.
		rangeParts = GameUtil.splitString(fields[(6 + gameView.cityId)].trim(), ';');
		// With fewer than two parts, the occupant range keeps whatever values it already had.
		if (rangeParts != null && rangeParts.length > 1) {
			minOccupants = Integer.parseInt(rangeParts[0]);
			maxOccupants = Integer.parseInt(rangeParts[1]);
			if (rangeParts.length > 2) {
				requiredFlags = Integer.parseInt(rangeParts[2]);
				if (requiredFlags == 1)
					requiredFlags = 2;
			}
		}
		// When the room has an area and gameView.factionId is 0, roles of that sect with kind up
		// to 63 that are outside the team are added as well. Skipping roles already marked in
		// visitedMask stops a role listed in column 5 from appearing twice.
		if (areaId > 0 && gameView.factionId == 0) {
			for (int i = 0; i < MainCanvas.instance.roles.length; i++) {
				if (!MainCanvas.instance.isInTeam(MainCanvas.instance.roles[i].kind)
						&& MainCanvas.instance.roles[i].sect == areaId && MainCanvas.instance.roles[i].kind <= 63) {
					if (!isItemOwned(MainCanvas.instance.roles[i])) {
						int idx = MainCanvas.instance.roles[i].kind;
						items.addElement(MainCanvas.instance.roles[i]);
						if(MainCanvas.instance.roles[i].kind == 35)
							System.out.println("s");
						MainCanvas.instance.roles[i].acquire();
						gameView.visitedMask[idx / 63] |= 1L << idx % 63;
					}
				}
			}
		}
	}

	private boolean isItemOwned(Npc it) { // Whether the role's bit is already set in the visited mask
		if ((gameView.visitedMask[it.kind / 63] & 1L << it.kind % 63) != 0L)
			return true;
		else
			return false;
	}

	/**
	 * Draws the selected role's name, portrait and greeting above the bottom panel, then the
	 * action list in a 79-pixel column at x 106. menuOptions and menuHeight must come from
	 * buildOptions for the current selection.
	 */
	public final void drawDetail(Graphics g) {
		Role it = (Role) items.elementAt(selectedIndex);
		int panelTop = 320 - MainCanvas.instance.panelHeight;
		int nameH = UiResources.fontMetrics.height();
		int nameBaseline = 320 - nameH * 4 - 2 * MainCanvas.instance.padding;
		GameUtil.drawOutlinedText(g, it.name, MainCanvas.instance.padding + 36, nameBaseline, 0, 0xffff00, 0);
		MainCanvas.instance.paintTeamBackground(g);
		if (it.portrait != null) {
			int ic = panelTop - it.portrait.getHeight();
			g.drawImage(it.portrait, 2, ic, 0);
		}
		g.setColor(0xffffff);
		// Kind 0 gets a different greeting from every other role.
		if (it.kind == 0) {
			g.drawString("干点什么呢", MainCanvas.instance.padding, panelTop + MainCanvas.instance.padding, 0);
		} else {
			g.drawString("阁下有何贵干", MainCanvas.instance.padding, panelTop + MainCanvas.instance.padding, 0);
		}
		// Leaves room for the list, one cap image above and one below, and a 10-pixel gap above
		// the panel.
		int menuTop = panelTop - (menuHeight + GameMenu.menuImage.getHeight() * 2 + 10);
		g.drawImage(GameMenu.menuImage, 106, menuTop, 0);
		int y = menuTop + GameMenu.menuImage.getHeight();
		int listTop = y;
		g.setColor(330291);
		g.fillRect(106, y, 79, menuHeight);
		Integer entry = null;
		for (int i = 0; i < menuOptions.size(); i++) {
			entry = (Integer) menuOptions.elementAt(i);
			if (i == selectedOption) {
				g.setColor(662638);
				// Centres the label in the 79-pixel column; the shift applies after the
				// subtraction, so a 40-pixel label gives (79-40)>>1 = 19.
				int tx = 79 - UiResources.fontMetrics.stringWidth(menuLabels2[entry.intValue()]) >> 1;
				// The highlight background is clipped to the row, and the clip is then reset to
				// the full 240x320 screen.
				g.setClip(107, y - 1, 76, UiResources.fontMetrics.height() + 1);
				MainCanvas.drawTeamBackground(g, 101, y - 1, 82);
				g.setClip(0, 0, 240, 320);
				g.drawString(menuLabels2[entry.intValue()], 106 + tx, y, 0);
			} else {
				g.setColor(13619694);
				int tx = 79 - UiResources.fontMetrics.stringWidth(menuLabels2[entry.intValue()]) >> 1;
				g.drawString(menuLabels2[entry.intValue()], 106 + tx, y, 0);
			}
			// Rows advance by the slot image height or the font height plus 2, whichever is
			// larger, which is the same rule updateMenuHeight uses, so the rows fill menuHeight
			// exactly.
			if (UiResources.fontMetrics.height() + 2 < GameMenu.slotImages[1].getHeight())
				y += GameMenu.slotImages[1].getHeight();
			else
				y += UiResources.fontMetrics.height() + 2;
		}
		g.setColor(13619694);
		int sh = GameMenu.menuImage.getHeight();
		// Outlines the list together with both caps.
		g.setClip(106, listTop - sh, 79, menuHeight + 2 * sh);
		g.drawRect(107, listTop - sh, 76, menuHeight + 2 * sh);
		g.setClip(0, 0, 240, 320);
		// The bottom cap goes at y, just past the last row.
		GameUtil.getInstance().drawRegionPart(g, GameMenu.menuImage, 0, 0, GameMenu.menuImage.getWidth(),
				GameMenu.menuImage.getHeight(), 3, 106, y);
	}

	/**
	 * Rebuilds the action ids for the role at selectedIndex. Kind 50 gets only the two panel
	 * actions and kind 0 gets room-specific services. Other roles get 8, plus 18, 13 and 9 for
	 * kinds up to 63 or 7 for kind 69, followed by room-specific extras. Each path resets
	 * selectedOption and recomputes menuHeight.
	 */
	private void buildOptions() {
		if (menuOptions == null)
			menuOptions = new Vector();
		else
			menuOptions.removeAllElements();
		Role m = (Role) items.elementAt(selectedIndex);
		if (m.kind == 50) {
			menuOptions.addElement(new Integer(20));
			menuOptions.addElement(new Integer(21));
			selectedOption = 0;
			updateMenuHeight();
			return;
		}
		if (m.kind == 0) {
			switch (roomType) {
			case 5:
			case 21:
			case 25:
			case 32:
			case 44:
				menuOptions.addElement(new Integer(5));
				menuOptions.addElement(new Integer(6));
				menuOptions.addElement(new Integer(26));
				break;
			case 3:
				// Offers 3 when the team has more than one member and 2 otherwise; both branches
				// add 0.
				if (MainCanvas.instance.teamMembers != null && MainCanvas.instance.teamMembers.length > 1) {
					menuOptions.addElement(new Integer(3));
				} else
					menuOptions.addElement(new Integer(2));
				menuOptions.addElement(new Integer(0));
				break;
			case 45:
				menuOptions.addElement(new Integer(4));
				break;
			}
			selectedOption = 0;
			updateMenuHeight();
			return;
		}
			// Kinds above 63 skip the view, gift and spar entries.
			if (m.kind <= 63) {
				menuOptions.addElement(new Integer(18));
				menuOptions.addElement(new Integer(13));
			}
			menuOptions.addElement(new Integer(8));
			if (m.kind <= 63) {
				menuOptions.addElement(new Integer(9));
			} else if (m.kind == 69) {
				menuOptions.addElement(new Integer(7));
			}
			switch (roomType) {
			default:
				break;
			case 1:
				if (m.kind <= 63)
					menuOptions.addElement(new Integer(12));
				break;
			case 2:
			case 4:
				// Only kind 66 gets actions 1 and 22 in room types 2 and 4.
				if (m.kind == 66) {
					menuOptions.addElement(new Integer(1));
					menuOptions.addElement(new Integer(22));
				}
				if (m.kind <= 63)
					menuOptions.addElement(new Integer(11));
				break;
	
			case 5:
			case 15:
			case 18:
			case 21:
			case 25:
			case 28:
			case 32:
			case 35:
			case 39:
				if (m.kind <= 63)
					menuOptions.addElement(new Integer(10));
				break;
			}
		// The remaining checks add 0 for kind 67, 15 when canEquip allows, and 16 when
		// isSpecialItem matches.
		if (m.kind == 67) {
			menuOptions.addElement(new Integer(0));
		}
		if (canEquip(m))
			menuOptions.addElement(new Integer(15));
		if (isSpecialItem(m)) {
			menuOptions.addElement(new Integer(16));
		}
		selectedOption = 0;

		updateMenuHeight();
	}

	/**
	 * For example, five options with a 16-pixel font compare 18 against a 20-pixel slot and give 5
	 * * 20 = 100.
	 */
	private void updateMenuHeight() {
		if (UiResources.fontMetrics.height() + 2 < GameMenu.slotImages[1].getHeight()) {
			menuHeight = menuOptions.size() * GameMenu.slotImages[1].getHeight();
		} else {
			menuHeight = menuOptions.size() * (UiResources.fontMetrics.height() + 2);
		}
	}

	public final void removeItem(int kind) { // Remove the specific item with kind index specified
		Role m = null;
		// Only the first role of the given kind is removed, because of the break.
		for (int i = 0; i < items.size(); i++) {
			m = (Role) items.elementAt(i);
			if (m.kind == kind) {
				items.removeElementAt(i);
				if (items.size() == 0)
					selectedRoomId = 0;
				 else {
					// The clamp keeps the cursor on the new last role when the removed one was at
					// the end. gameView then returns to state 1, which is the same state the back
					// key in onMenuKey sets.
					selectedIndex = Math.min(items.size() - 1, selectedIndex);
					m = (Role) items.elementAt(selectedIndex);
					selectedRoomId = m.kind;
				}
				gameView.screenState = 1;
				break;
			}
		}
	}

	private boolean isSpecialItem(Role m) { // Whether the role is special in this room type
		if (roomType == 6 && m.kind == 31) {
			return true;
		}
		if (roomType == 10 && m.kind == 29) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether action 15 is offered. It is never offered for kinds above 63 and always
	 * offered in room type 3. In the listed room types it needs a shared nonzero sect with the
	 * hero, the hero's wifeKind, or mode 1, and in those cases also a sectRank other than 1.
	 */
	private boolean canEquip(Role m) {
		if (m.kind > 63)
			return false;
		if (roomType == 3) {
			return true;
		} else
			switch (roomType) {
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 29:
			case 30:
			case 31:
			case 32:
				if ((m.sect == MainCanvas.instance.hero.sect && m.sect != 0)
						|| MainCanvas.instance.hero.wifeKind == m.kind || m.mode == 1) {
					if (m.sectRank != 1)
						return true;
				}
				break;
			}
		return false;
	}

	public static void loadRoomTable() {
		// Loads once; later rooms reuse the same table until it is released.
		if (roomTable == null) {
			roomTable = new ResourceTable("/room.tb");
		}
	}

	public static void releaseRoomTable() {
		if (roomTable != null) {
			// Clears the table and drops it, so the next loadRoomTable reads the file again.
			roomTable.clear();
			roomTable = null;
		}
	}

	private void drawTooltip(Graphics g) { // Draw the tooltip of the room name
		int w = UiResources.fontMetrics.stringWidth(this.roomName) + 2 * MainCanvas.instance.padding;
		int x;
		int y;
		if (gameView.menuStage == 1) {
			// The anchor is centred horizontally on the name's padded width.
			x = roomCoordsAlt[gameView.selectedIndex][0] - w / 2;
			y = roomCoordsAlt[gameView.selectedIndex][1];
		} else {
			x = roomCoords[gameView.selectedIndex][0] - w / 2;
			y = roomCoords[gameView.selectedIndex][1];
		}
		y -= MainCanvas.instance.padding;
		// Keeps the box on the 240x320 screen; for example, anchor x 201 with width 100 gives 151,
		// which is clamped to 140.
		x = Math.max(0, Math.min(x, 240 - w));
		y = Math.max(0, Math.min(y, 320));
		g.setColor(16777215);
		GameUtil.drawDarkBox(g, x, y, UiResources.fontMetrics.stringWidth(roomName) + 6,
									UiResources.fontMetrics.height() + 6);
		GameUtil.drawOutlinedText(g, roomName, x + 3, y + 3, 0, 16777045, 0);
	}

	public final void drawHint(Graphics g, boolean on) {
		if (on)
			drawTooltip(g);
	}

	public final void drawRankPanel(Graphics g) {
		// Draws only while the panel is open, so callers can call this every frame.
		if (panelVisible) {
			drawPanelContent(g);
		}
	}

	private void drawPanelContent(Graphics g) {
		// Centres the frame on the screen; for example, a width of 120 gives x 60.
		int x = 240 - panelWidth >> 1;
		int y = 320 - panelHeight >> 1;
		Assets.drawFrame(g, x, y, panelWidth, panelHeight);
		y += 10;
		g.setColor(0);
		switch (panelKind) {
		case 0:
			g.drawString("已获得的称号",
						x + (panelWidth - UiResources.fontMetrics.stringWidth("已获得的称号") >> 1), y, 0);
			break;
		case 1:
			g.drawString("江湖评价", x + (panelWidth - UiResources.fontMetrics.stringWidth("江湖评价") >> 1), y, 0);
			break;
		}
		// Shows lines from panelFirstLine onward, up to panelVisibleLines of them, and stops early
		// at the end of the array.
		if (panelLines != null) {
			if (panelKind == 0)
				x += panelWidth - UiResources.fontMetrics.stringWidth(panelLines[0]) >> 1;
			else
				x += 15;
			y += UiResources.fontMetrics.height();
			 for (int i = panelFirstLine; i < panelFirstLine + panelVisibleLines; i++) {
				if (i >= panelLines.length) 
					break; 
				g.drawString(panelLines[i], x, y, 0);
				y += UiResources.fontMetrics.height();
			}
		} else {
			g.drawString("当前没有称号",
						x + (panelWidth - UiResources.fontMetrics.stringWidth("当前没有称号") >> 1), y
									+ (panelHeight - UiResources.fontMetrics.height() >> 1) - 10, 0);
		}
	}

	public final void paintContent(Graphics g) {
	}

	/**
	 * Retries the background load on every tick while cityImage is null, so a failed load is
	 * printed and tried again. closeDetail relies on this to reload the image it releases.
	 */
	public final void onTick() {
		try {
			if (cityImage == null) {
				ensureBackground(backgroundId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void onExit() {
	}

	public final void onKey(int key) { // Key handling for the role list
		// Extra options extend the cursor range; -4 and -3 wrap, so with three roles and two
		// extras, -3 at index 4 returns to 0.
		int offset = extraOptions != null ? extraOptions.length : 0;
		switch (key) {
		case -7:
			closeDetail();
			break;
		case -5:
			confirmSelection();
			break;
		case -4:
			if (selectedIndex > 0) {
				selectedIndex--;
			} else {
				selectedIndex = Math.max(0, 
										(items.size() + offset) - 1);
			}
			break;
		case -3:
			if (selectedIndex < (items.size() + offset) - 1) {
				selectedIndex++;
			} else {
				selectedIndex = 0;
			}
			break;
		}
	}

	/**
	 * Returns to state 0 with the cursor reset. Hero entries are removed from the listed service
	 * rooms, and the city image is released.
	 */
	public final void closeDetail() {
		gameView.screenState = 0;
		selectedIndex = 0;

		if (roomType == 3 || roomType == 5 || roomType == 21 || roomType == 25 || roomType == 32 || roomType == 44 || roomType == 45) {
			for (int i = 0; i < items.size(); i++) {
				// Setting i to -1 restarts the scan at 0 after each removal, so no shifted element
				// is skipped.
				if (items.elementAt(i) instanceof Hero) {
					items.removeElementAt(i);
					i = -1;
				}
			}
		}
		GameUtil.releaseImage(cityImage);
		cityImage = null;
	}

	/**
	 * An open panel takes every key. Otherwise -7 goes back to the role list, -2 and -1 move
	 * through the actions with wraparound, and -5 runs the selected action.
	 */
	public final void onMenuKey(int key) {
		if (panelVisible) {
			scrollRankPanel(key);
			return;
		}
		switch (key) {
		case -7:
			gameView.screenState = 1;
			break;
		case -2:
			if (selectedOption < menuOptions.size() - 1) {
				selectedOption++;
			} else {
				selectedOption = 0;
			}
			break;
		case -1:
			if (selectedOption > 0) {
				selectedOption--;
			} else {
				selectedOption = Math.max(0, menuOptions.size() - 1);
			}
			break;
		case -5:
			runAction(((Integer) menuOptions.elementAt(selectedOption)).intValue());
			break;
		}
	}

	public final void onInput(int key) {
	}

	/**
	 * A cursor within the roles opens state 2, records the role's kind, builds its actions and
	 * runs its script. Past the roles, the extra option is picked by offset: with three roles,
	 * index 4 runs extraOptions[1].
	 */
	private void confirmSelection() {
		if (selectedIndex < items.size()) {
			gameView.screenState = 2;
			Role sel = (Role) items.elementAt(selectedIndex);
			selectedRoomId = sel.kind;
			buildOptions();
			if (sel.script != null)
				MainCanvas.instance.runScript(sel.script);
		} else if (extraOptions != null) {
			runAction(extraOptions[selectedIndex - items.size()]);
		}
	}

	/**
	 * Ids 0, 18 and those above 19 give null.
	 */
	public static String getTitleName(int idx) {
		String result = null;
		switch (idx) {
			case 1:
				result = "天下第一";
				break;
			case 2:
				result = "悬壶济世";
				break;
			case 4:
				result = "在世孟尝";
				break;
			case 3:
				result = "偷王之王";
				break;
			case 5:
				result = "妙手回春";
				break;
			case 6:
				result = "千杯不醉";
				break;
			case 7:
				result = "开物天工";
				break;
			case 8:
				result = "矿山奇侠";
				break;
			case 9:
				result = "百步穿杨";
				break;
			case 10:
				result = "偷王之王";
				break;
			case 11:
				result = "独孤求胜";
				break;
			case 12:
				result = "百步穿杨";
				break;
			case 13:
				result = "少年英雄";
				break;
			case 14:
				result = "一代剑圣";
				break;
			case 15:
				result = "镖行天下";
				break;
			case 16:
				result = "富甲天下";
				break;
			case 17:
				result = "火眼金睛";
				break;
			case 19:
				result = "天涯浪子";
				break;
			default:
				result = null;
				break;
		}
		return result;
	}

	/**
	 * The width is the title string plus 40 pixels, and the height fits seven lines plus the title
	 * row and 20 pixels. Width is set before buildPanelText so its wrap can use it.
	 */
	private void openRankPanel(int kind) {
		panelKind = kind;
		panelWidth = UiResources.fontMetrics.stringWidth("已获得的称号") + 20 * 2;
		panelVisibleLines = 7;
		panelHeight = UiResources.fontMetrics.height() * (panelVisibleLines + 1) + 20;
		panelFirstLine = 0;
		panelVisible = true;
		switch (panelKind) {
		case 1:
			buildPanelText();
			break;
		case 0:
			Vector v = new Vector();
			// Reads bits 1 to 19 of Hero.savedLevel. When none is set, panelLines is not assigned;
			// the empty-panel message then depends on closing having left it null.
			for (int i = 1; i < 20; i++) {
				if ((Hero.savedLevel & 1 << i) != 0) {
					v.addElement(getTitleName(i));
				}
			}
			if (v.size() > 0) {
				panelLines = null;
				panelLines = new String[v.size()];
				for (int i = 0; i < panelLines.length; i++) {
					panelLines[i] = (String) v.elementAt(i);
				}
			}
			break;
		}
	}

	private void scrollRankPanel(int key) {
		switch (key) {
		case -1:
			if (panelFirstLine > 0) {
				panelFirstLine--;
			}
			break;
		case -2:
			if (panelLines == null)
				break;
			if (panelFirstLine + panelVisibleLines < panelLines.length) {
				panelFirstLine++;
			}
			break;
		case -7:
			panelVisible = false;
			panelLines = null;
			break;
		}
	}

	/**
	 * Dispatches an action id from menuLabels2. Most ids run a script held by GameMenu or change
	 * gameView.screenState, saving the current state in previousScreen first where a return is
	 * expected.
	 */
	private void runAction(int action) {
		Npc m = null;
		switch (action) {
		case 24:
			gameView.currentRoom = gameView.savedRoom;
			break;
		case 23:
			gameView.screenState = 0;
			break;
		case 22:
			Role.currentScene = gameView;
			gameView.previousScreen = gameView.screenState;
			gameView.screenState = 6;
			gameView.resetState();
			MainCanvas.instance.hero.showActionMenu();
			MainCanvas.instance.hero.tradeMode = 1;
			break;
		case 21:
			openRankPanel(0);
			break;
		case 20:
			openRankPanel(1);
			break;
		case 18:
			Role.currentScene = gameView;
			gameView.previousScreen = gameView.screenState;
			gameView.screenState = 4;
			// The viewer gets this role and the tabs 23 and 22.
			gameView.viewedNpc = (Npc) items.elementAt(selectedIndex);
			int[] options = { 23, 22 };
			Npc.setTabs(options);
			break;
		case 17:
			MainCanvas.instance.runScript(GameMenu.seeItemAction);
			break;
		case 16:
			pendingFlag = true;
			pendingValue = 0;
			break;
		case 15:
			// Sets up a one-on-one battle between the hero and the selected role, with
			// gameOverOnLoss turned off.
			BattleScreen.addPlayer(MainCanvas.instance.hero);
			m = (Npc) items.elementAt(selectedIndex);
			BattleScreen.addEnemy(m);
			BattleScreen.teachStage = 2;
			BattleScreen.gameOverOnLoss = false;
			MainCanvas.instance.setScene(5, 0, true);
			break;
		case 14:
			BattleScreen.releaseStatic();
			MainCanvas.instance.runScript(GameMenu.studyAction);
			break;
		case 13:
			gameView.previousScreen = gameView.screenState;
			gameView.screenState = 6;
			MainCanvas.instance.hero.showActionMenu();
			MainCanvas.instance.hero.tradeMode = 2;
			Role.currentScene = gameView;
			break;
		case 12:
			Assets.role = (Npc) items.elementAt(selectedIndex);
			MainCanvas.instance.runScript(GameMenu.drinkAction);
			break;
		case 11:
			Assets.role = (Npc) items.elementAt(selectedIndex);
			MainCanvas.instance.runScript(GameMenu.stealAction);
			break;
		case 10: 
			MainCanvas.instance.runScript(GameMenu.attackAction);
			break;
		case 9: 
			MainCanvas.instance.runScript(GameMenu.challengeAction);
			break;
		case 8: 
			MainCanvas.instance.runScript(GameMenu.talkAction);
			break;
		case 7: 
			// Forging needs 30 + skillForge/5 of the pinned bag item, so skillForge 50 needs 40. A
			// pinnedIndex below 0 counts as none, and the amount is consumed only after the forge
			// script is started.
			int needed = 30 + MainCanvas.instance.hero.skillForge / 5;
			int mc = 0;
			if (Hero.pinnedIndex >= 0)
				mc = Hero.bagCounts[Hero.pinnedIndex];
			if (mc >= needed) {
				MainCanvas.instance.runScript(GameMenu.forgeAction);
				Hero.tabCursor = 2;
				MainCanvas.instance.hero.sellItems(Hero.pinnedIndex, needed);
			} else
				MainCanvas.instance.addMessage("矿石不够");
			break;
		case 6: 
			MainCanvas.instance.runScript(GameMenu.mineAction);
			break;
		case 5: 
			MainCanvas.instance.runScript(GameMenu.huntAction);
			break;
		case 4: 
			// The cost is 30 + skillHeal/2 and is deducted before the scene switch; for example,
			// skillHeal 40 costs 50.
			int gold = 30 + MainCanvas.instance.hero.skillHeal / 2;
			if (gold <= Hero.gold) {
				Hero.gold = (Hero.gold - gold);
				MainCanvas.instance.setScene(6, 4, true);
			} else
				MainCanvas.instance.addMessage("金钱不足");
			break;
		case 3: 
			// Resets the team to the hero alone and rebuilds the options, so the list now offers 2
			// instead of 3.
			MainCanvas.instance.teamMembers = null;
			MainCanvas.instance.teamMembers = new Role[1];
			MainCanvas.instance.teamMembers[0] = MainCanvas.instance.hero;
			MainCanvas.instance.teamBits = 0;
			buildOptions();
			break;
		case 2: 
			gameView.buildTeamList();
			gameView.previousScreen = gameView.screenState;
			gameView.screenState = 5;
			break;
		case 1:
			gameView.previousScreen = gameView.screenState;
			gameView.resetTaskView();
			gameView.screenState = 10;
			break;
		case 0:
			gameView.enterShop();
			// Only room type 3 sets paidRest to false.
			if (roomType == 3)
				gameView.paidRest = false;
			else
				gameView.paidRest = true;
			break;
		case 25: 
			m = (Npc) items.elementAt(selectedIndex);
			// Kinds 70, 68 and 65 each run their own script; any other kind falls through into
			// case 19 and does nothing.
			if (m.kind == 70) {
				MainCanvas.instance.runScript(GameMenu.kidAction);
				break;
			} else if (m.kind == 68) {
				MainCanvas.instance.runScript(GameMenu.bossAction);
				break;
			} else if (m.kind == 65) {
				MainCanvas.instance.runScript(GameMenu.waiterAction);
				break;
			}
		case 19:
			break;
		case 26: 
			// Queues the script by name for MainCanvas to pick up, rather than running it here.
			MainCanvas.pendingScript = "caiyao.s";
			MainCanvas.scriptParam = 0;
			break;
		}
	}

	/**
	 * Releases each role's script by id and clears the reference.
	 */
	private void releaseItemSprites() {
		if (items != null) {
			Role it = null;
			for (int i = 0; i < items.size(); i++) {
				it = (Role) items.elementAt(i);
				if (it.script != null) {
					Script.release(it.script.scriptId);
					it.script = null;
				}
			}
		}
	}

	/**
	 * Releases the images, then the role scripts, and only then empties items, because
	 * releaseItemSprites walks that list. The instance has no gameView afterwards.
	 */
	public final void onLeave() {
		textBuffer = null;
		gameView = null;
		GameUtil.releaseImage(backgroundImage);
		GameUtil.releaseImage(cityImage);
		cityImage = null;
		backgroundImage = null;
		releaseItemSprites();
		if (menuOptions != null) {
			menuOptions.removeAllElements();
			menuOptions = null;
		}
		if (items != null) {
			items.removeAllElements();
			items = null;
		}
	}
}
