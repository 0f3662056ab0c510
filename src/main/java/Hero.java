/*
 * Keeps the player's stats, gold and three stacked inventories (bag, weapons, accessories), and
 * draws and drives the character, skill-learning and bag or trade screens. Each inventory is a
 * static Vector paired with a count array that uses the same indices. Items enter through addItem
 * or useItem, which both stack by kind and id and call sendItemEvent for new stacks; they leave
 * through decrementItem and removeItem, which shift the counts to match. handleInventoryKey routes
 * each key to the open dialog, message, quantity popup or item grid, and dialog choices run in
 * executeDialogOption. writeTo and readFrom must read and write the same fields in the same order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Role {
	/**
	 * Static and shared by every Hero. addGold changes it, and paintBag shows it.
	 */
	public static int gold;
	/**
	 * 0 means keys move between tabs, 1 means keys move the cursor in the item grid. The down key
	 * sets 1 only when the current list is not empty. moveUp and moveUpBy set 0 again when the
	 * cursor is already at the top of the first page.
	 */
	public int listMode;
	/**
	 * Slot within the current page of five. The absolute list index is cursorIndex + pageIndex *
	 * 5.
	 */
	public int cursorIndex;
	/**
	 * Used by both the bag grid and the skill page, so resetSelection and showActionMenu each set
	 * it back to 0.
	 */
	public int pageIndex;
	/**
	 * Two option ids shown in the message box. dialogCursor, which is 0 or 1, picks one, and
	 * executeDialogOption switches on the picked id.
	 */
	public int[] dialogOptions;
	public int dialogCursor;
	public boolean dialogVisible;
	/**
	 * Set to 1 when discard (option 4) is picked, so that confirm (option 7) removes the whole
	 * stack. While it is non-zero, handleDialogKey leaves the dialog open after a confirm.
	 */
	public int pendingAction;
	public String dialogText;
	/**
	 * One-line popup drawn by paintMessage. The next key press on the inventory screen only clears
	 * it.
	 */
	private boolean messageVisible;
	private String messageText;
	/**
	 * Slot 0..4 within the current skill page. The absolute skill index is skillCursor + pageIndex
	 * * 5.
	 */
	private int skillCursor;
	/**
	 * Element i of each list goes with element i of its count array. removeItem shifts both
	 * together, so the pairing stays in line after a deletion.
	 */
	public static Vector bagItems;
	public static int[] bagCounts;
	public static Vector weaponItems;
	public static int[] weaponCounts;
	public static Vector accessoryItems;
	public static int[] accessoryCounts;
	/**
	 * 0 is plain bag use, 1 is selling (fire opens the quantity popup and option 11 adds gold),
	 * and 2 is giving one item to an Npc through confirmDialogAction.
	 */
	public int tradeMode;
	/**
	 * While true, handleInventoryKey sends keys to handleQuantityKey and paintBag draws the
	 * scene's quantity dialog.
	 */
	private boolean quantityPopupOpen;
	public int rank = 2;
	/**
	 * Shared total for rarity 1 bag items, held at 99 or below by addItem and useItem. Selling or
	 * dropping such items subtracts from it.
	 */
	public static int dailyUseCount;
	/**
	 * Index in bagItems of the rarity 2 bag item, or -1 when there is none. addItem, useItem and
	 * removeItem keep it current.
	 */
	public static int pinnedIndex;
	/**
	 * Set to the gifted item's getPrice() just before GameMenu.giveItemAction runs.
	 */
	public static int lastUsedKind;
	public static int savedLevel;
	/**
	 * Spent when learning skills, since each skill costs its gesture height. drawInfoPanel shows
	 * it.
	 */
	public int experience;
	/**
	 * 0 or 1 in the skill-learn confirm box. 0 learns the skill and 1 cancels.
	 */
	public int confirmChoice;

	/**
	 * Creating a Hero replaces the static lists and count arrays, which empties the inventory
	 * shared by all instances. items holds two equip slots: 0 is the weapon and 1 is the
	 * accessory. The constructor ends with update(), the same call equipItem and unequip make
	 * after a slot changes.
	 */
	public Hero() {
		this.items = new Item[2];
		Hero.bagItems = new Vector();
		Hero.weaponItems = new Vector();
		Hero.accessoryItems = new Vector();
		Hero.bagCounts = new int[48];
		Hero.weaponCounts = new int[48];
		Hero.accessoryCounts = new int[24];
		Hero.dailyUseCount = 0;
		Hero.pinnedIndex = -1;
		this.health = 100;
		this.maxHealth = 100;
		this.origin = 20;
		this.capSlot6 = 100;
		this.capSlot5 = 100;
		this.capSlot1 = 100;
		this.capSlot3 = 100;
		this.capSlot2 = 100;
		this.capSlot0 = 100;
		this.expBonus = -1;
		this.bonusAtk = 50;
		this.bonusDef = 50;
		this.bonusHit = 50;
		this.bonusSpeed = 1;
		this.bonusCrit = 1;
		this.bonusDodge = 1;
		this.fame = 0;
		this.skillDrink = 1;
		this.skillMine = 1;
		this.skillHeal = 1;
		this.skillHunt = 1;
		this.skillForge = 1;
		this.skillSneak = 1;
		this.experience = 0;
		this.update();
	}
	
	/**
	 * Tab ids 23, 22 and 24 get fixed labels in buildTabNames. In that order they become tabCursor
	 * 0, 1 and 2, which paintScreen maps to stats, skills and equipment.
	 */
	public static void showCategoryMenu() {
		setTabs(new int[] { 23, 22, 24 });
	}
	
	/**
	 * Resets every bag or trade state so the screen opens on the first page, with no popup and
	 * nothing pending. Tab ids 1, 0 and 2 are looked up in UiResources.menuLabels. In paintBag,
	 * tabCursor 0, 1 and 2 show weapons, accessories and bag.
	 */
	public final void showActionMenu() {
		this.cursorIndex = 0;
		this.listMode = 0;
		this.pageIndex = 0;
		this.tradeMode = 0;
		this.quantityPopupOpen = false;
		this.dialogVisible = false;
		this.pendingAction = 0;
		setTabs(new int[] { 1, 0, 2 });
	}
	
	/**
	 * Starts the skill page at the first skill and wraps that skill's text at width 160. The
	 * wrapped result is not kept here.
	 */
	public final void resetSelection() {
		this.skillCursor = 0;
		this.pageIndex = 0;
		if (skills != null && skills[this.skillCursor] != null) {
			GameUtil.wrapText(skills[this.skillCursor].rawText, '|', 160);
		}
	}
	
	/**
	 * The cursor starts at 0, so the first of the two options is preselected each time a dialog
	 * opens.
	 */
	private void showDialog(final int[] dialogOptions, final String dialogText) {
		this.dialogOptions = dialogOptions;
		this.dialogCursor = 0;
		this.dialogText = dialogText;
		this.dialogVisible = true;
	}
	
	public static void addGold(final int amount) {
		Hero.gold += amount;
	}
	
	/**
	 * Returns the number actually added, which is lower than requested only for rarity 1 bag items
	 * that reach the 99 cap. The existing stack is found before a list is chosen, because the list
	 * depends only on kind, the same rule findItemIndex uses.
	 */
	public final int addItem(final Item item, int count) {
		final int existingIndex = findItemIndex(item.kind, item.id);
		Vector list = null;
		int[] counts = null;
		switch (item.kind) {
			case 2: {
				list = Hero.weaponItems;
				counts = Hero.weaponCounts;
				break;
			}
			case 3: {
				list = Hero.accessoryItems;
				counts = Hero.accessoryCounts;
				break;
			}
			default: {
				list = Hero.bagItems;
				counts = Hero.bagCounts;
				if (item.rarity == 1) {
					// rarity 1 items share one pool capped at 99. If the pool already holds 95,
					// asking for 10 adds only 4. The return value can be zero or negative, and
					// then nothing is stored.
					count = Math.min(count, 99 - Hero.dailyUseCount);
					Hero.dailyUseCount += count;
					break;
				}
				break;
			}
		}
		// A count of zero or less leaves both the list and the counts unchanged.
		if (count > 0) {
			if (existingIndex == -1) {
				// The pinned index records where the one rarity 2 bag item sits. It is read as
				// list.size() before addElement, which equals the index the new entry will get.
				if (item.rarity == 2 && item.kind == 0) {
					Hero.pinnedIndex = list.size();
				}
				// The count is written before addElement, so list.size() is still the index the
				// new entry is about to take.
				counts[list.size()] += count;
				list.addElement(item);
				// Only a new stack calls sendItemEvent. Adding to an existing stack changes only
				// its count.
				sendItemEvent(item);
			}
			else {
				// Merges into the existing stack. For example, a stack of 3 with count 5 becomes
				// 8.
				counts[existingIndex] += count;
			}
		}
		// For rarity 1 items this is the clamped value, so a caller can compare it with the amount
		// it asked for.
		return count;
	}
	
	/**
	 * Adds one copy of item, merging it with an existing stack of the same kind and id. Returns
	 * false only when a rarity 1 item would push the shared pool past 99.
	 */
	public static boolean useItem(final Item item) {
		switch (item.kind) {
			case 2: {
				addStackable(Hero.weaponItems, Hero.weaponCounts, item);
				break;
			}
			case 3: {
				addStackable(Hero.accessoryItems, Hero.accessoryCounts, item);
				break;
			}
			default: {
				// The check here is per unit: at 98 one more is allowed and the total becomes 99,
				// and at 99 the call returns false without adding anything.
				if (item.rarity == 1) {
					if (Hero.dailyUseCount >= 99) {
						return false;
					}
					++Hero.dailyUseCount;
				}
				else if (item.rarity == 2) {
					// rarity 2 items update the pinned index to wherever the stack ended up and
					// return early, so sendItemEvent runs exactly once for them as well.
					Hero.pinnedIndex = addStackable(Hero.bagItems, Hero.bagCounts, item);
					sendItemEvent(item);
					return true;
				}
				addStackable(Hero.bagItems, Hero.bagCounts, item);
				break;
			}
		}
		sendItemEvent(item);
		return true;
	}
	
	/**
	 * Records the item id with SaveLoadTask.saveFlag under a flag group chosen by kind. Kinds
	 * other than 0 to 3, such as 4, record nothing.
	 */
	private static void sendItemEvent(final Item item) {
		switch (item.kind) {
			case 3: {
				SaveLoadTask.saveFlag(4, item.id);
				break;
			}
			case 2: {
				SaveLoadTask.saveFlag(3, item.id);
				break;
			}
			case 1: {
				SaveLoadTask.saveFlag(5, item.id);
				break;
			}
			case 0: {
				SaveLoadTask.saveFlag(6, item.id);
				break;
			}
		}
	}
	
	/**
	 * Returns the index of the stack that received the item, so useItem can point pinnedIndex at
	 * it. A match needs both kind and id to agree.
	 */
	private static int addStackable(final Vector list, final int[] counts, final Item item) {
		final int size = list.size();
		// Empty list: the item becomes entry 0 with a count of 1.
		if (size == 0) {
			list.addElement(item);
			++counts[0];
			return 0;
		}
		Item existing = null;
		// Linear scan. For example, with entries A, B and C, adding another B makes counts[1] go
		// up by one and returns 1.
		for (int i = 0; i < size; ++i) {
			existing = (Item) list.elementAt(i);
			if (existing.kind == item.kind && existing.id == item.id) {
				++counts[i];
				return i;
			}
		}
		// No match, so the item is appended and its count goes from 0 to 1 at the last index.
		list.addElement(item);
		++counts[list.size() - 1];
		return list.size() - 1;
	}
	
	/**
	 * Draws the full 240x320 window, the shared info panel, and the tab bar at y 131. The body of
	 * the selected tab starts at y 166.
	 */
	public final void paintScreen(final Graphics graphics) {
		this.drawWindow(graphics, 0, 0, 240, 320, true);
		this.drawInfoPanel(graphics);
		paintTabs(graphics, 131);
		// Role.tabCursor picks which tab body is drawn: 0 is stats, 1 is skills, 2 is equipment.
		switch (Role.tabCursor) {
			case 0: {
				this.paintStatList(graphics, 166);
				return;
			}
			case 1: {
				this.drawSkillList(graphics, 166);
				return;
			}
			case 2: {
				this.paintEquipPanel(graphics, 166);
				break;
			}
		}
	}
	
	/**
	 * Draws the Role panel, then a label, then the experience number placed the width of attrImage
	 * to the right of x 134.
	 */
	public final void drawInfoPanel(final Graphics graphics) {
		super.drawInfoPanel(graphics);
		final int width = Role.attrImage.getWidth();
		this.drawAttrLabel(graphics, "\u7ecf\u9a8c", 133, 97);
		GameUtil.drawNumberString(graphics, Role.summaryImage, 11, new StringBuffer().append("").append(this.experience).toString(), 134 + width, 100);
	}
	
	/**
	 * Draws six rows of value and cap pairs. Each row shows a bar and a "value/cap" number, and
	 * the rows are spaced by rowHeight.
	 */
	private void paintStatList(final Graphics graphics, int y) {
		drawPanel(graphics, 10, y, 220, 137);
		y += 14;
		// Numbers start after the label and the bar: 20 + bar width + attrImage width + 15.
		final int valueX = 20 + Role.spriteRects[Role.SPRITE_BAR][2] + Role.attrImage.getWidth() + 15;
		final String[] labels = { "\u5185\u529f", "\u8f7b\u529f", "\u638c\u6cd5", "\u5251\u6cd5", "\u68cd\u6cd5", "\u6697\u5668" };
		final int[] values = { this.effHp, this.effMp, this.effAtk, this.effDef, this.effSpeed, this.effLuck };
		final int[] caps = { this.capSlot5, this.capSlot6, this.capSlot0, this.capSlot1, this.capSlot2, this.capSlot3 };
		// The height of skillNameImage is spread across the six rows, plus 8 px. An image 60 px
		// high gives rows 18 px apart.
		final int rowHeight = Role.skillNameImage.getHeight() / labels.length + 8;
		graphics.setColor(16777215);
		for (int i = 0; i < labels.length; ++i) {
			this.drawAttrLabel(graphics, labels[i], 20, y - 1);
			// Rows 0 and 1 include the bonus of the equipped accessory
			if (i == 1 && this.items[1] != null) {
				// Only the bar is held to the cap. The number printed below shows the full boosted
				// value, even above the cap.
				int barValue = values[i] + this.items[1].defense;
				if (barValue > caps[i]) {
					barValue = caps[i];
				}
				drawBar(graphics, 20 + Role.attrImage.getWidth() + 7, y + 2, barValue, caps[i]);
			}
			else if (i == 0 && this.items[1] != null) {
				int barValue = values[i] + this.items[1].attack;
				if (barValue > caps[i]) {
					barValue = caps[i];
				}
				drawBar(graphics, 20 + Role.attrImage.getWidth() + 7, y + 2, barValue, caps[i]);
			}
			else {
				drawBar(graphics, 20 + Role.attrImage.getWidth() + 7, y + 2, values[i], caps[i]);
			}
			if (i == 1 && this.items[1] != null) {
				final int boosted = values[i] + this.items[1].defense;
				GameUtil.drawNumberString(graphics, Role.summaryBarImage, 11, new StringBuffer().append("").append(boosted).toString(), valueX, y + 2);
				// Assumes 7 px per digit, so a boosted value of 120 puts "/cap" 21 px to the right
				// of valueX, drawn with summaryImage instead of summaryBarImage.
				final int boostedWidth = Integer.toString(boosted).length() * 7;
				GameUtil.drawNumberString(graphics, Role.summaryImage, 11, new StringBuffer().append("/").append(caps[i]).toString(), valueX + boostedWidth, y + 2);
			}
			else if (i == 0 && this.items[1] != null) {
				final int boosted = values[i] + this.items[1].attack;
				GameUtil.drawNumberString(graphics, Role.summaryBarImage, 11, new StringBuffer().append("").append(boosted).toString(), valueX, y + 2);
				final int boostedWidth = Integer.toString(boosted).length() * 7;
				GameUtil.drawNumberString(graphics, Role.summaryImage, 11, new StringBuffer().append("/").append(caps[i]).toString(), valueX + boostedWidth, y + 2);
			}
			else {
				GameUtil.drawNumberString(graphics, Role.summaryImage, 11, new StringBuffer().append("").append(values[i]).append("/").append(caps[i]).toString(), valueX, y + 2);
			}
			y += rowHeight;
		}
	}
	
	/**
	 * Dashed horizontal line: 2 px on, 2 px off, 58 dashes from x 10.
	 */
	private static void paintSeparator(final Graphics graphics, final int y) {
		graphics.setColor(198, 184, 181);
		int x = 10;
		graphics.setClip(5, y, 220, 1);
		// The last dash would land at x 10 + 57 * 4 = 238, but the clip from x 5 to x 225 hides
		// every dash to the right of 225.
		for (int i = 0; i < 58; ++i) {
			graphics.fillRect(x, y, 2, 1);
			x += 4;
		}
		// Restores the full-screen clip so later drawing is not limited to this 1 px strip.
		graphics.setClip(0, 0, 240, 320);
	}
	
	/**
	 * Weapon block first, then a separator 65 px lower, then the accessory block 5 px below that
	 * line. An empty slot draws nothing.
	 */
	private void paintEquipPanel(final Graphics graphics, int y) {
		paintWeaponBonus(graphics, y, this.items[0]);
		y += 65;
		paintSeparator(graphics, y);
		paintInnerBonus(graphics, y + 5, this.items[1]);
	}
	
	/**
	 * Lists the weapon name and its hp bonus, one line per font height from y + 4.
	 */
	private static void paintWeaponBonus(final Graphics graphics, final int y, final Item item) {
		int lineY = y + 4;
		if (item == null) {
			return;
		}
		String[] lines = null;
		if (item.kind == 2) {
			lines = new String[] { item.name, new StringBuffer().append("\u6b66\u529f\u52a0\u503c: ").append(item.hp).toString() };
		}
		graphics.setColor(16777215);
		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], 10, lineY, 0);
			lineY += UiResources.fontMetrics.height();
		}
	}
	
	/**
	 * Lists the accessory name, then its attack and defense bonuses, the same two fields
	 * paintStatList adds to rows 0 and 1.
	 */
	private static void paintInnerBonus(final Graphics graphics, final int y, final Item item) {
		int lineY = y + 4;
		if (item == null) {
			return;
		}
		final String[] lines = { item.name, new StringBuffer().append("\u5185\u529f\u52a0\u503c: ").append(item.attack).toString(), new StringBuffer().append("\u8f7b\u529f\u52a0\u503c: ").append(item.defense).toString() };
		graphics.setColor(16777215);
		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], 10, lineY, 0);
			lineY += UiResources.fontMetrics.height();
		}
	}
	
	/**
	 * Draws the skill screen: a row of five boxes with vertical skill names, arrows when other
	 * pages exist, the selected skill's detail, and the learn confirm box when
	 * GameMenu.quantityPrompt is set.
	 */
	public final void paintSkillPage(final Graphics graphics) {
		this.drawWindow(graphics, 0, 0, 240, 320, true);
		Assets.drawTitle(graphics, "\u6b66\u529f");
		// Each box is one CJK character wide plus 10 px, and five lines high plus 10, so names of
		// up to five characters fit.
		final int boxWidth = UiResources.fontMetrics.charWidth('\u4f60') + 10;
		final int boxHeight = UiResources.fontMetrics.height() * 5 + 10;
		// Centers the row. Subtraction binds tighter than >>, so with a 12 px character a box is
		// 22 px, 5 * 37 = 185, (240 - 185) >> 1 = 27, and left = 34.
		final int left = 7 + (240 - 5 * (boxWidth + 15) >> 1);
		final int top = 320 - 1 * (boxHeight + 40);
		int i = 0;
		// With no skills, five empty boxes and a single-button pair are drawn, and the method
		// returns.
		if (skills == null) {
			while (i < 5) {
				GameUtil.drawGreenBox(graphics, left + i % 5 * (boxWidth + 15), top + i / 5 * (boxHeight + 5), boxWidth, boxHeight);
				GameUtil.drawButtonPair(graphics, 2, -1, 5);
				++i;
			}
			return;
		}
		// Page p shows skills 5p to 5p + 4. Slots past the end of the array are drawn as empty
		// boxes.
		final int first = this.pageIndex * 5;
		final int end = first + 5;
		// Left and up arrows appear only when there is an earlier page.
		if (first > 0) {
			graphics.setColor(16777215);
			final int sideArrowY = 320 - (boxHeight + 60) / 2;
			graphics.fillTriangle(4, sideArrowY, 12, sideArrowY - 4, 12, sideArrowY + 4);
			final int upArrowY = 320 - boxHeight - 47 - 8;
			graphics.fillTriangle(121, upArrowY, 117, upArrowY + 8, 125, upArrowY + 8);
		}
		// Right and down arrows appear only when skills exist beyond this page.
		if (end < skills.length) {
			graphics.setColor(16777215);
			final int sideArrowY = 320 - (boxHeight + 60) / 2;
			graphics.fillTriangle(236, sideArrowY, 228, sideArrowY - 4, 228, sideArrowY + 4);
			graphics.fillTriangle(121, 297, 117, 289, 125, 289);
		}
		for (int j = first; j < end; ++j) {
			final int offsetX = (j - first) % 5 * (boxWidth + 15);
			final int offsetY = (j - first) / 5 * (boxHeight + 5);
			if (j < skills.length) {
				GameUtil.drawGreenBox(graphics, left + offsetX, top + offsetY, boxWidth, boxHeight);
				// The white highlight marks the cursor slot, compared on the absolute index.
				if (j == this.pageIndex * 5 + this.skillCursor) {
					GameUtil.drawWhiteBox(graphics, left + offsetX, top + offsetY, boxWidth, boxHeight);
				}
				graphics.setColor(0);
				GameUtil.drawVerticalText(graphics, skills[j].name, left + offsetX + 5, top + offsetY + 5);
			}
			else {
				GameUtil.drawGreenBox(graphics, left + offsetX, top + offsetY, boxWidth, boxHeight);
			}
		}
		if (this.skillCursor + this.pageIndex * 5 < skills.length && skills[this.skillCursor + this.pageIndex * 5] != null) {
			final Gesture skillDetail = skills[this.skillCursor + this.pageIndex * 5];
			int lineY = 15 + UiResources.fontMetrics.height();
			// A set bit in skillMask means the skill is learned and its full detail is drawn.
			// Otherwise the name, a status line and the required experience (gesture height) are
			// drawn.
			if ((this.skillMask & 1L << skillDetail.gestureId) != 0x0L) {
				paintSkillDetail(graphics, skills[this.skillCursor + this.pageIndex * 5]);
			}
			else {
				int drawY = lineY;
				graphics.setColor(16777215);
				graphics.drawString(skillDetail.name, 15, drawY, 0);
				lineY = drawY + UiResources.fontMetrics.height();
				drawY = lineY;
				graphics.drawString("\u72b6\u6001: \u672a\u5b66\u4e60", 15, drawY, 0);
				lineY = drawY + UiResources.fontMetrics.height();
				graphics.drawString(new StringBuffer().append("\u9700\u8981\u6218\u6597\u7ecf\u9a8c:").append(skillDetail.height).toString(), 15, lineY, 0);
			}
		}
		// Unlearned skills get a button pair with a second button (17). Learned ones show a single
		// button.
		if ((this.skillMask & 1L << skills[this.skillCursor + this.pageIndex * 5].gestureId) == 0x0L) {
			GameUtil.drawButtonPair(graphics, 2, 17, 5);
		}
		else {
			GameUtil.drawButtonPair(graphics, 2, -1, 5);
		}
		// The prompt names the selected skill, and confirmChoice marks which of the two answers is
		// highlighted.
		if (GameMenu.quantityPrompt) {
			GameMenu.drawMessageBox(graphics, this.confirmChoice, new StringBuffer().append("\u786e\u5b9a\u5b66\u4e60").append(skills[this.skillCursor + this.pageIndex * 5].name).toString(), 7, 5);
		}
	}
	
	/**
	 * Draws the name, a category line chosen by gesture.width, and then the gesture's own text
	 * below.
	 */
	private static void paintSkillDetail(final Graphics graphics, final Gesture gesture) {
		final String name = gesture.name;
		String category = "";
		// Widths 0 to 4 map to categories. Any other width leaves category empty, and that line is
		// skipped.
		switch (gesture.width) {
			case 0: {
				category = "\u638c\u6cd5";
				break;
			}
			case 1: {
				category = "\u5251\u6cd5";
				break;
			}
			case 2: {
				category = "\u68cd\u6cd5";
				break;
			}
			case 3: {
				category = "\u6697\u5668";
				break;
			}
			case 4: {
				category = "\u88ab\u52a8\u6280\u80fd";
				break;
			}
		}
		int lineY = 15 + UiResources.fontMetrics.height();
		UiResources.fontMetrics.charWidth('\u4f60');
		graphics.setColor(16777215);
		graphics.drawString(name, 15, lineY, 0);
		lineY += UiResources.fontMetrics.height();
		if (!category.equals("")) {
			graphics.drawString(category, 15, lineY, 0);
			lineY += UiResources.fontMetrics.height();
		}
		// The gesture text starts on the line after the name, or after the category when there is
		// one.
		gesture.drawText(graphics, 15, lineY);
	}
	
	/**
	 * Wraps the selected skill's text to the pixel width of eight CJK characters.
	 */
	private void showSkillHint() {
		if (skills != null && skills[this.skillCursor + this.pageIndex * 5] != null) {
			GameUtil.wrapText(skills[this.skillCursor + this.pageIndex * 5].rawText, '|', UiResources.fontMetrics.stringWidth("\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a"));
		}
	}
	
	/**
	 * Handles keys on the skill screen. While the learn prompt is open it only toggles and answers
	 * that prompt; otherwise it moves the cursor and can open the prompt.
	 */
	public final void handleSkillKey(final int key) {
		// With the prompt open, -7 only closes it and then falls through to the checks below.
		// Without a prompt it leaves the scene.
		if (key == -7) {
			if (GameMenu.quantityPrompt) {
				GameMenu.quantityPrompt = false;
			}
			else {
				this.releaseScene();
				return;
			}
		}
		if (skills == null) {
			return;
		}
		// Left and right toggle the answer. Either fire key answers, and the prompt closes in both
		// cases.
		if (GameMenu.quantityPrompt) {
			switch (key) {
				case -3:
				case -4: {
					this.confirmChoice = ((this.confirmChoice == 0) ? 1 : 0);
					return;
				}
				case -6:
				case -5: {
					if (this.confirmChoice == 0) {
						final Gesture gesture = skills[this.skillCursor + this.pageIndex * 5];
						// When offset[0] is 0, learning raises the cap of the stat given by width
						// to 100 * (delay + 1). For example, delay 2 gives a cap of 300.
						if (gesture.offset[0] == 0) {
							setCap(gesture.width, 100 * (gesture.delay + 1));
						}
						// Experience pays the cost. The skill's bit is set and recorded with
						// saveFlag(1, id), so it counts as learned from now on.
						this.experience -= gesture.height;
						this.skillMask |= 1L << gesture.gestureId;
						SaveLoadTask.saveFlag(1, gesture.gestureId);
					}
					else if (this.confirmChoice == 1) {
						GameMenu.quantityPrompt = false;
					}
					GameMenu.quantityPrompt = false;
					break;
				}
			}
			return;
		}
		// Saved so the hint is wrapped again only when the absolute index really changes.
		final int previousIndex = this.skillCursor + this.pageIndex * 5;
		switch (key) {
			case -1: {
				this.skillCursor = moveUp(this.skillCursor);
				break;
			}
			case -4: {
				this.skillCursor = moveRight(this.skillCursor, skills.length);
				break;
			}
			case -2: {
				this.skillCursor = moveDown(this.skillCursor, skills.length);
				break;
			}
			// Going left from slot 0 moves to the previous page's last slot: the cursor goes from
			// 0 to 4 and pageIndex drops by one.
			case -3: {
				if (this.skillCursor > 0) {
					--this.skillCursor;
				}
				else if (this.pageIndex > 0) {
					--this.pageIndex;
					this.skillCursor += 4;
				}
				break;
			}
			case -5:
			case -6: {
				// Only an unlearned skill can open the prompt, and only when its cost is at most
				// the current experience. Otherwise a message is queued.
				final Gesture selected = skills[this.skillCursor + this.pageIndex * 5];
				if ((this.skillMask & 1L << selected.gestureId) == 0x0L) {
					if (selected.height <= this.experience) {
						GameMenu.quantityPrompt = true;
						this.confirmChoice = 0;
					}
					else {
						MainCanvas.instance.addMessage("\u6b66\u529f\u7ecf\u9a8c\u4e0d\u8db3");
					}
				}
				break;
			}
		}
		// Rewraps the hint text for the newly selected skill.
		if (this.skillCursor + this.pageIndex * 5 != previousIndex) {
			this.showSkillHint();
		}
	}
	
	/**
	 * Draws the bag or trade screen: title by tradeMode, tabs at y 126, a row of five item boxes,
	 * gold, details of the cursor item, and at most one overlay.
	 */
	public final void paintBag(final Graphics graphics) {
		this.drawWindow(graphics, 0, 0, 240, 320, true);
		// The title changes with the mode: 0 plain bag, 2 giving, anything else selling.
		if (this.tradeMode == 0) {
			Assets.drawTitle(graphics, "\u80cc\u5305");
		}
		else if (this.tradeMode == 2) {
			Assets.drawTitle(graphics, "\u9001\u793c");
		}
		else {
			Assets.drawTitle(graphics, "\u51fa\u552e");
		}
		if (this.listMode == 0) {}
		paintTabs(graphics, 126);
		Vector list = null;
		// Role.tabCursor must be 0..2 here. Any other value leaves list null and paintBag fails at
		// list.size().
		switch (Role.tabCursor) {
			case 0: {
				list = Hero.weaponItems;
				break;
			}
			case 1: {
				list = Hero.accessoryItems;
				break;
			}
			case 2: {
				list = Hero.bagItems;
				break;
			}
		}
		// Same paging as the skill page: page p shows entries 5p to 5p + 4.
		final int first = this.pageIndex * 5;
		final int end = first + 5;
		final int boxWidth = UiResources.fontMetrics.charWidth('\u4f60') + 10;
		final int boxHeight = UiResources.fontMetrics.height() * 5 + 6;
		final int left = 7 + (240 - 5 * (boxWidth + 15) >> 1);
		// The boxes sit 28 px above the bottom edge, which leaves room for the gold line below
		// them.
		final int top = 320 - 1 * (boxHeight + 28);
		if (first > 0) {
			graphics.setColor(16777215);
			final int sideArrowY = 320 - (boxHeight + 24) / 2 - 8;
			graphics.fillTriangle(4, sideArrowY, 12, sideArrowY - 4, 12, sideArrowY + 4);
			final int upArrowY = 320 - boxHeight - 31 - 8;
			graphics.fillTriangle(121, upArrowY, 117, upArrowY + 8, 125, upArrowY + 8);
		}
		if (end < list.size()) {
			graphics.setColor(16777215);
			final int sideArrowY = 320 - (boxHeight + 30) / 2 - 8;
			graphics.fillTriangle(236, sideArrowY, 228, sideArrowY - 4, 228, sideArrowY + 4);
			graphics.fillTriangle(121, 304, 117, 296, 125, 296);
		}
		for (int i = 0; i < 5; ++i) {
			GameUtil.drawGreenBox(graphics, left + i % 5 * (boxWidth + 15), top + i / 5 * (boxHeight + 5), boxWidth, boxHeight);
		}
		// Gold is right-aligned 10 px from the right edge, one line height plus 3 px above the
		// bottom.
		final int goldY = 320 - UiResources.fontMetrics.height() - 3;
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer().append("\u91d1\u94b1:").append(Hero.gold).toString(), 240 - UiResources.fontMetrics.stringWidth(new StringBuffer().append("\u91d1\u94b1:").append(Hero.gold).toString()) - 10, goldY, 0);
		Item item = null;
		for (int size = list.size(), j = first; j < end && j < size; ++j) {
			item = (Item) list.elementAt(j);
			final int offsetX = (j - first) % 5 * (boxWidth + 15);
			final int offsetY = (j - first) / 5 * (boxHeight + 5);
			// The white highlight appears only while the grid has focus (listMode 1). The detail
			// text below follows the cursor in both modes.
			if (this.listMode == 1 && this.cursorIndex + first < list.size() && j == this.cursorIndex + first) {
				GameUtil.drawWhiteBox(graphics, left + offsetX, top + offsetY, boxWidth, boxHeight);
			}
			graphics.setColor(0);
			GameUtil.drawVerticalText(graphics, item.name, left + offsetX + 5, top + offsetY + 3);
			// Equipped entries are matched by object identity with the equip slots and get a
			// marker in the box's top-right corner.
			if (item == this.items[0] || item == this.items[1]) {
				graphics.setColor(255);
				final int markX = left + offsetX + 5 + boxWidth - Role.spriteRects[Role.SPRITE_EQUIPPED][2] - 5;
				drawFrame(graphics, Role.SPRITE_EQUIPPED, markX, top + offsetY + 1, -1);
			}
		}
		// A cursor past the end of a short last page draws no detail.
		if (this.cursorIndex + first < list.size()) {
			this.paintItemInfo(graphics, (Item) list.elementAt(this.cursorIndex + first), this.cursorIndex + first);
		}
		// Overlay order matches the key order in handleInventoryKey: dialog first, then message,
		// then quantity popup.
		if (this.dialogVisible) {
			GameMenu.drawMessageBox(graphics, this.dialogCursor, this.dialogText, this.dialogOptions[0], this.dialogOptions[1]);
		}
		else if (this.messageVisible) {
			this.paintMessage(graphics);
		}
		else if (this.quantityPopupOpen) {
			Role.currentScene.drawQuantityDialog(graphics);
		}
	}
	
	/**
	 * Centers a box 20 px wider than the text and two lines tall, with the text centered
	 * vertically in it.
	 */
	private void paintMessage(final Graphics graphics) {
		final int boxWidth = UiResources.fontMetrics.stringWidth(this.messageText) + 20;
		final int boxHeight = UiResources.fontMetrics.height() * 2;
		// >> binds after subtraction, so this is (240 - boxWidth) / 2.
		final int boxX = 240 - boxWidth >> 1;
		final int boxY = 320 - boxHeight >> 1;
		Assets.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
		graphics.drawString(this.messageText, boxX + 10, boxY + (boxHeight - UiResources.fontMetrics.height() >> 1), 0);
	}
	
	/**
	 * countIndex >= 0 means the item is a stack in the inventory and its count is shown. A
	 * negative value means a shop entry, and the price is shown instead.
	 */
	public final void paintItemInfo(final Graphics graphics, final Item item, final int countIndex) {
		// Builds a title line and a description line by kind. The title carries either a count
		// from the matching count array or, for shop entries, the price.
		String title = null;
		String description = null;
		switch (item.kind) {
			case 0: {
				if (item.attack == 0) {
					description = "\u4e00\u79cd\u5546\u54c1";
				}
				else {
					description = new StringBuffer().append("\u56de\u590d").append(item.attack).append("%\u4f53\u529b").toString();
				}
				// Kinds 0, 1 and 4 take their counts from bagCounts, since all three live in the
				// bag list.
				if (countIndex >= 0) {
					title = new StringBuffer().append(item.name).append("      ").append("\u6570\u91cf:").append(Hero.bagCounts[countIndex]).toString();
					break;
				}
				title = new StringBuffer().append(item.name).append("      ").append("\u4ef7\u683c:").append(item.getPrice()).toString();
				break;
			}
			case 1: {
				if (item.attack == 0) {
					description = "";
				}
				else if (item.attack < 0) {
					description = new StringBuffer().append("\u51cf\u5c11").append(Math.abs(item.attack)).append("%\u4f53\u529b").toString();
				}
				else {
					description = new StringBuffer().append("\u56de\u590d").append(item.attack).append("%\u4f53\u529b").toString();
				}
				if (countIndex >= 0) {
					title = new StringBuffer().append(item.name).append("     ").append("\u6570\u91cf:").append(Hero.bagCounts[countIndex]).toString();
					break;
				}
				title = new StringBuffer().append(item.name).append("     ").append("\u4ef7\u683c:").append(item.getPrice()).toString();
				break;
			}
			case 3: {
				description = new StringBuffer().append("\u5185\u529f+").append(item.attack).append(",\u8f7b\u529f+").append(item.defense).toString();
				if (countIndex >= 0) {
					title = new StringBuffer().append(item.name).append("    ").append("\u6570\u91cf:").append(Hero.accessoryCounts[countIndex]).toString();
					break;
				}
				title = new StringBuffer().append(item.name).append("    ").append("\u4ef7\u683c:").append(item.getPrice()).toString();
				break;
			}
			case 2: {
				description = new StringBuffer().append("\u6b66\u529f+").append(item.hp).toString();
				if (countIndex >= 0) {
					title = new StringBuffer().append(item.name).append("      ").append("\u6570\u91cf:").append(Hero.weaponCounts[countIndex]).toString();
					break;
				}
				title = new StringBuffer().append(item.name).append("      ").append("\u4ef7\u683c:").append(item.getPrice()).toString();
				break;
			}
			case 4: {
				if (countIndex >= 0) {
					title = new StringBuffer().append(item.name).append("      ").append("\u6570\u91cf:").append(Hero.bagCounts[countIndex]).toString();
				}
				else {
					title = new StringBuffer().append(item.name).append("      ").append("\u4ef7\u683c:").append(item.getPrice()).toString();
				}
				description = "\u7528\u4e8e\u914d\u836f";
				break;
			}
		}
		// While selling, the price (getPrice) is appended, the same price shop entries show.
		if (this.tradeMode == 1 && countIndex >= 0) {
			description = new StringBuffer().append(description).append(",\u4ef7\u683c:").append(item.getPrice()).toString();
		}
		// The title is on the first line, the description (when present) on the next, and
		// Item.drawLines fills in from the line after that.
		int lineY = 14 + UiResources.fontMetrics.height();
		graphics.setColor(16777215);
		graphics.drawString(title, 15, lineY, 0);
		if (description != null) {
			lineY += UiResources.fontMetrics.height();
			graphics.drawString(description, 15, lineY, 0);
		}
		item.drawLines(graphics, 15, lineY + UiResources.fontMetrics.height());
	}
	
	/**
	 * Returns one label per Role.tabIds entry. Ids 18 to 24 have fixed labels, and any other id is
	 * used as an index into UiResources.menuLabels.
	 */
	private static String[] buildTabNames() {
		if (Role.tabIds == null) {
			return null;
		}
		final String[] names = new String[Role.tabIds.length];
		for (int i = 0; i < Role.tabIds.length; ++i) {
			switch (Role.tabIds[i]) {
				case 23: {
					names[i] = "\u5c5e\u6027";
					break;
				}
				case 22: {
					names[i] = "\u6280\u80fd";
					break;
				}
				case 24: {
					names[i] = "\u88c5\u5907";
					break;
				}
				case 18: {
					names[i] = "\u65e5\u5fd7";
					break;
				}
				case 19: {
					names[i] = "\u4efb\u52a11";
					break;
				}
				case 20: {
					names[i] = "\u4efb\u52a12";
					break;
				}
				case 21: {
					names[i] = "\u4efb\u52a13";
					break;
				}
				default: {
					names[i] = UiResources.menuLabels[Role.tabIds[i]];
					break;
				}
			}
		}
		return names;
	}
	
	/**
	 * Draws up to three tabs, 69 px wide and 2 px apart, starting at x 14, 85 and 156, with arrows
	 * when there is more than one tab and two rules underneath.
	 */
	public static void paintTabs(final Graphics graphics, final int y) {
		final String[] names = buildTabNames();
		if (names == null) {
			return;
		}
		int x = 14;
		final int tabWidth = 69;
		final int tabHeight = 27;
		// At most three tabs are visible, starting at Role.tabOffset. Role.tabCursor is the
		// highlighted tab relative to that window.
		for (int i = Role.tabOffset; i < Role.tabOffset + 3 && i < Role.tabIds.length; ++i) {
			// The highlighted tab gets the light fill and the others the dark fill. Labels are
			// centered in each tab.
			if (i - Role.tabOffset == Role.tabCursor) {
				GameUtil.drawPanel(graphics, x, y, tabWidth, tabHeight, 13619694, 51);
			}
			else {
				GameUtil.drawPanel(graphics, x, y, tabWidth, tabHeight, 4473975, 51);
			}
			graphics.setColor(0);
			final int textX = x + (tabWidth - UiResources.fontMetrics.stringWidth(names[i])) / 2;
			final int textY = y + (tabHeight - UiResources.fontMetrics.height()) / 2;
			graphics.drawString(names[i], textX, textY, 0);
			x += tabWidth + 2;
		}
		if (Role.tabIds.length > 1) {
			GameUtil.drawArrow(graphics, 3, y + 12, 8, 0, 16777215);
			// With fewer than three tabs, the right arrow moves left by one tab width (71 px) for
			// each missing tab; with more, it stays at the right edge.
			GameUtil.drawArrow(graphics, 236 - Math.max(0, 3 - Role.tabIds.length) * (tabWidth + 2), y + 12, 8, 1, 16777215);
		}
		// Two 1 px rules 2 px apart, in the highlight colour, just below the tabs.
		final int lineY = y + tabHeight + 2;
		graphics.setColor(13619694);
		graphics.fillRect(10, lineY, 219, 1);
		graphics.fillRect(10, lineY + 2, 219, 1);
	}
	
	/**
	 * Two-digit quantity spinner for selling. The value is held as tens and ones digits on
	 * Role.currentScene, and the combined value is kept no higher than the stack count.
	 */
	private void handleQuantityKey(final int key) {
		// The digits are capped so the value stays within the stack. For example, with 37 items
		// maxTens is 3 and maxOnes is 7.
		final int count = this.getSelectedCount();
		final int maxTens = Math.min(count / 10, 9);
		final int maxOnes = count % 10;
		switch (key) {
			case -1: {
				switch (Role.currentScene.digitIndex) {
					case 0: {
						Role.currentScene.onesDigit = Math.min(++Role.currentScene.onesDigit, 9);
						break;
					}
					case 1: {
						Role.currentScene.tensDigit = Math.min(++Role.currentScene.tensDigit, 9);
						break;
					}
				}
				// Raising the tens digit of 37 to 4 gives 47, which is more than 37, so both
				// digits snap back to 3 and 7 and the quantity back to 37.
				Role.currentScene.quantity = Role.currentScene.tensDigit * 10 + Role.currentScene.onesDigit;
				if (Role.currentScene.quantity > count) {
					Role.currentScene.tensDigit = maxTens;
					Role.currentScene.onesDigit = maxOnes;
					Role.currentScene.quantity = count;
					break;
				}
				return;
			}
			// Lowering stops each digit at 0 and has no lower bound on the total, so 0 can be
			// reached.
			case -2: {
				switch (Role.currentScene.digitIndex) {
					case 0: {
						if (Role.currentScene.onesDigit > 0) {
							--Role.currentScene.onesDigit;
						}
						break;
					}
					case 1: {
						if (Role.currentScene.tensDigit > 0) {
							--Role.currentScene.tensDigit;
						}
						break;
					}
				}
				Role.currentScene.quantity = Role.currentScene.tensDigit * 10 + Role.currentScene.onesDigit;
				return;
			}
			// Left and right go to Role.currentScene, which owns the digitIndex used above.
			case -3:
			case -4: {
				Role.currentScene.handleQuantityKey(key);
				return;
			}
			// Opens the sell or cancel dialog (options 11 and 6) titled with the item name, then
			// falls through.
			case -5: {
				final Item item = this.getSelectedItem();
				this.showDialog(new int[] { 11, 6 }, item.name);
			}
			// confirming also closes the quantity popup
			case -7: {
				this.quantityPopupOpen = false;
			}
		}
	}
	
	/**
	 * Handles bag-screen keys in priority order: an open dialog, a message, the quantity popup,
	 * then back (-7), then the tab bar or the grid depending on listMode.
	 */
	public final void handleInventoryKey(final int key) {
		// Each overlay takes the key alone, so grid or tab movement never happens under a popup.
		if (this.dialogVisible) {
			this.handleDialogKey(key);
			return;
		}
		if (this.messageVisible) {
			this.messageVisible = false;
			this.messageText = null;
			return;
		}
		if (this.quantityPopupOpen) {
			this.handleQuantityKey(key);
			return;
		}
		if (key == -7) {
			this.releaseScene();
		}
		else {
			switch (this.listMode) {
				case 0: {
					// Down moves focus from the tabs into the grid, but only when the current
					// tab's list has an entry.
					if (key == -2) {
						Vector list = null;
						switch (Role.tabCursor) {
							case 0: {
								list = Hero.weaponItems;
								break;
							}
							case 1: {
								list = Hero.accessoryItems;
								break;
							}
							case 2: {
								list = Hero.bagItems;
								break;
							}
						}
						if (list.size() > 0) {
							this.listMode = 1;
						}
					}
					else {
						// Switching tab sets page and cursor back to the start, so an index from a
						// longer list is not reused on a shorter one.
						final int tab = Role.tabCursor;
						this.handleTabKey(key);
						if (tab != Role.tabCursor) {
							this.pageIndex = 0;
							this.cursorIndex = 0;
						}
					}
					break;
				}
				case 1: {
					this.handleItemKey(key);
					break;
				}
			}
		}
	}
	
	/**
	 * -7 closes the dialog. Left and right toggle the choice. Other keys are ignored.
	 */
	private void handleDialogKey(final int key) {
		switch (key) {
			case -7: {
				break;
			}
			case -5: {
				this.executeDialogOption();
				// A non-zero pendingAction means the choice opened a follow-up dialog, so this
				// dialog must stay visible.
				if (this.pendingAction != 0) {
					return;
				}
				break;
			}
			case -3:
			case -4: {
				this.dialogCursor = (this.dialogCursor == 0 ? 1 : 0);
				return;
			}
			default: {
				return;
			}
		}
		this.dialogVisible = false;
	}
	
	/**
	 * Runs a confirmed choice. In gift mode it hands over one unit; otherwise, when a discard is
	 * pending, it removes the whole selected stack.
	 */
	private void confirmDialogAction() {
		switch (this.tradeMode) {
			// Gift: the item applies its effect to the Npc of the selected room, leaves its equip
			// slot if equipped, and one unit is taken away. Then the give script runs, the scene
			// closes and time advances by 1.
			case 2: {
				final Npc role = MainCanvas.instance.findOrCreateRole(RoomMenu.selectedRoomId);
				final Item item = this.getSelectedItem();
				item.applyEffect(role);
				if (item == this.items[0]) {
					this.unequip(0);
				}
				else if (item == this.items[1]) {
					this.unequip(1);
				}
				// sellItems removes by the current tabCursor, which still matches the list the
				// item came from.
				this.sellItems(this.cursorIndex + this.pageIndex * 5, 1);
				Hero.lastUsedKind = item.getPrice();
				MainCanvas.instance.runScript(GameMenu.giveItemAction);
				this.releaseScene();
				MainCanvas.instance.advanceTime(1);
				return;
			}
			default: {
				// The item leaves its equip slot inside removeItem. In the bag, a rarity 1 stack
				// first returns its count to the pool, while getSelectedItem can still find it.
				if (this.pendingAction == 1) {
					switch (Role.tabCursor) {
						case 0: {
							this.removeItem(Hero.weaponItems, Hero.weaponCounts, this.cursorIndex + this.pageIndex * 5);
							break;
						}
						case 1: {
							this.removeItem(Hero.accessoryItems, Hero.accessoryCounts, this.cursorIndex + this.pageIndex * 5);
							break;
						}
						case 2: {
							// A dropped rarity 1 stack returns its share to the shared 99 pool.
							if (this.getSelectedItem().rarity == 1) {
								Hero.dailyUseCount -= this.getSelectedCount();
							}
							this.removeItem(Hero.bagItems, Hero.bagCounts, this.cursorIndex + this.pageIndex * 5);
							break;
						}
					}
					this.pendingAction = 0;
				}
			}
		}
	}
	
	/**
	 * Runs the option id under the dialog cursor on the selected item. No selected item means no
	 * action, and handleDialogKey then closes the dialog.
	 */
	private void executeDialogOption() {
		final Item selectedItem = this.getSelectedItem();
		if (selectedItem == null) {
			return;
		}
		int restored = 0;
		switch (this.dialogOptions[this.dialogCursor]) {
			// Equip works only for weapons (kind 2) and accessories (kind 3). Other kinds fall out
			// of the switch and the dialog closes.
			case 9: {
				if (selectedItem.kind == 2 || selectedItem.kind == 3) {
					this.equipItem(selectedItem);
					this.messageVisible = true;
					this.messageText = "\u88c5\u5907\u6210\u529f";
					this.dialogVisible = false;
					return;
				}
				break;
			}
			case 11: {
				this.sellItems(this.cursorIndex + this.pageIndex * 5, Role.currentScene.quantity);
				// The item was fetched before the sale, so its price is still there even if the
				// stack was removed. Selling 3 at a price of 20 adds 60 gold.
				addGold(Role.currentScene.quantity * selectedItem.getPrice());
				this.messageVisible = true;
				this.messageText = "\u4ea4\u6613\u6210\u529f";
				break;
			}
			// tabCursor 0 and 1 match equip slots 0 and 1, so the open tab picks the slot to
			// clear.
			case 13: {
				this.unequip(Role.tabCursor);
				this.messageVisible = true;
				this.messageText = "\u5378\u8f7d\u6210\u529f";
				this.dialogVisible = false;
				return;
			}
			// Sets pendingAction and swaps in a confirm dialog (options 7 and 5). handleDialogKey
			// keeps it open.
			case 4: {
				this.pendingAction = 1;
				this.showDialog(new int[] { 7, 5 }, "\u662f\u5426\u4e22\u5f03");
				return;
			}
			case 7: {
				this.confirmDialogAction();
				return;
			}
			case 5:
			case 6: {
				this.dialogVisible = false;
				return;
			}
			// Using a bag item clears condition 1 and refreshes stats first, then heals and
			// consumes one unit.
			case 8: {
				if (this.condition == 1) {
					this.condition = 0;
					this.refreshStats();
				}
				if (selectedItem.kind == 1) {
					// Restores attack percent of max health, clamped to max. For example attack 30
					// with max 1190 restores 357.
					restored = selectedItem.attack * this.maxHealth / 100;
				}
				else if (selectedItem.kind == 0) {
					restored = selectedItem.attack * this.maxHealth / 100;
				}
				this.health = Math.min(this.health + restored, this.maxHealth);
				// Takes one unit off the stack. At a count of 1 the whole stack goes, and the
				// cursor can then point past the end.
				this.decrementItem(Hero.bagItems, Hero.bagCounts, this.cursorIndex + this.pageIndex * 5);
				break;
			}
		}
	}
	
	/**
	 * Removes amount units from index in the list of the current tab, one decrementItem at a time,
	 * so the stack is deleted when it runs out.
	 */
	public final void sellItems(final int index, final int amount) {
		switch (Role.tabCursor) {
			case 0: {
				for (int i = 0; i < amount; ++i) {
					this.decrementItem(Hero.weaponItems, Hero.weaponCounts, index);
				}
				break;
			}
			case 1: {
				for (int j = 0; j < amount; ++j) {
					this.decrementItem(Hero.accessoryItems, Hero.accessoryCounts, index);
				}
				break;
			}
			case 2: {
				// The item is read before any decrement because the last decrement can remove it
				// from the list.
				final Item item = (Item) Hero.bagItems.elementAt(index);
				if (item.rarity == 1) {
					// Sold rarity 1 items return their share to the shared 99 pool.
					Hero.dailyUseCount -= amount;
				}
				for (int k = 0; k < amount; ++k) {
					this.decrementItem(Hero.bagItems, Hero.bagCounts, index);
				}
				break;
			}
		}
	}
	
	/**
	 * Slot 0 also resets stance to 0, undoing the stance that equipItem takes from the weapon.
	 * update() then recomputes with the slot empty.
	 */
	private void unequip(final int slot) {
		switch (slot) {
			case 0: {
				setStance(0);
				break;
			}
		}
		this.items[slot] = null;
		this.update();
	}
	
	/**
	 * A weapon fills slot 0 and sets stance from its speed, and an accessory fills slot 1. Other
	 * kinds change nothing but still call update().
	 */
	public final void equipItem(final Item item) {
		switch (item.kind) {
			case 2: {
				this.stance = item.speed;
				this.items[0] = item;
				break;
			}
			case 3: {
				this.items[1] = item;
				break;
			}
		}
		this.update();
	}
	
	/**
	 * Returns null when index is negative or past the end. Kinds 0 and 1 both read from the bag.
	 */
	public static Item getItemAt(final int index, final int kind) {
		Item item = null;
		switch (kind) {
			case 0:
			case 1: {
				if (index >= 0 && index < Hero.bagItems.size()) {
					item = (Item) Hero.bagItems.elementAt(index);
					break;
				}
				break;
			}
			case 2: {
				if (index >= 0 && index < Hero.weaponItems.size()) {
					item = (Item) Hero.weaponItems.elementAt(index);
					break;
				}
				break;
			}
			case 3: {
				if (index >= 0 && index < Hero.accessoryItems.size()) {
					item = (Item) Hero.accessoryItems.elementAt(index);
					break;
				}
				break;
			}
		}
		return item;
	}
	
	/**
	 * Maps the tab to an item kind (0 to weapons, 1 to accessories, 2 to bag) and returns null for
	 * an index past the end.
	 */
	private Item getSelectedItem() {
		final int index = this.cursorIndex + this.pageIndex * 5;
		int kind = 0;
		switch (Role.tabCursor) {
			case 0: {
				kind = 2;
				break;
			}
			case 1: {
				kind = 3;
				break;
			}
			case 2: {
				kind = 0;
				break;
			}
		}
		return getItemAt(index, kind);
	}
	
	/**
	 * Count of the stack under the cursor, or 0 when the index is past the end of the list.
	 */
	private int getSelectedCount() {
		final int index = this.cursorIndex + this.pageIndex * 5;
		int count = 0;
		switch (Role.tabCursor) {
			case 0: {
				if (index < Hero.weaponItems.size()) {
					count = Hero.weaponCounts[index];
					break;
				}
				break;
			}
			case 1: {
				if (index < Hero.accessoryItems.size()) {
					count = Hero.accessoryCounts[index];
					break;
				}
				break;
			}
			case 2: {
				if (index < Hero.bagItems.size()) {
					count = Hero.bagCounts[index];
					break;
				}
				break;
			}
		}
		return count;
	}
	
	/**
	 * A match needs both id and kind. Kinds other than 2 and 3 search the bag.
	 */
	public static int getItemCount(final int kind, final int id) {
		Vector list = null;
		int[] counts = null;
		switch (kind) {
			case 2: {
				list = Hero.weaponItems;
				counts = Hero.weaponCounts;
				break;
			}
			case 3: {
				list = Hero.accessoryItems;
				counts = Hero.accessoryCounts;
				break;
			}
			default: {
				list = Hero.bagItems;
				counts = Hero.bagCounts;
				break;
			}
		}
		Item item = null;
		for (int i = 0; i < list.size(); ++i) {
			item = (Item) list.elementAt(i);
			if (item.id == id && item.kind == kind) {
				return counts[i];
			}
		}
		return 0;
	}
	
	/**
	 * Deletes the whole stack at index. It unequips a matching equip slot and keeps pinnedIndex
	 * pointing at the same item after later entries shift down.
	 */
	private void removeItem(final Vector list, final int[] counts, final int index) {
		final Item item = (Item) list.elementAt(index);
		if (item == this.items[0]) {
			this.unequip(0);
		}
		else if (item == this.items[1]) {
			this.unequip(1);
		}
		else if (item.kind != 2 && item.kind != 3) {
			if (item.rarity == 2) {
				Hero.pinnedIndex = -1;
			}
			else if (Hero.pinnedIndex > index) {
				--Hero.pinnedIndex;
			}
		}
		list.removeElementAt(index);
		item.clearStrings();
		// Shifts the counts left to follow the Vector. Removing index 1 from counts 5, 2, 7 gives
		// 5, 7, 0, and the last slot is always cleared.
		for (int i = index; i < counts.length - 1; ++i) {
			counts[i] = counts[i + 1];
		}
		counts[counts.length - 1] = 0;
	}
	
	/**
	 * Does nothing when the index is outside the count array or the count is 0. Otherwise it takes
	 * one unit and deletes the stack when the last unit goes.
	 */
	private void decrementItem(final Vector list, final int[] counts, final int index) {
		if (index < counts.length && counts[index] > 0) {
			if (counts[index] > 1) {
				--counts[index];
			}
			else {
				this.removeItem(list, counts, index);
			}
		}
	}
	
	/**
	 * The spinner starts at the full stack. 37 gives tens 3 and ones 7, with quantity 37.
	 */
	private void openQuantityPopup(final int count) {
		this.quantityPopupOpen = true;
		Role.currentScene.tensDigit = count / 10;
		Role.currentScene.onesDigit = count % 10;
		Role.currentScene.quantity = Role.currentScene.tensDigit * 10 + Role.currentScene.onesDigit;
	}
	
	/**
	 * Moves the cursor through the grid, one row of five per page, and acts on fire. The cursor
	 * stays within 0 to 4, and pageIndex shifts when it goes past an edge.
	 */
	private void handleItemKey(final int key) {
		switch (key) {
			// The cursor is always below 5, so up goes to the previous page, or back to the tab
			// bar (listMode 0) from the first page.
			case -1: {
				this.cursorIndex = moveUpBy(this.cursorIndex, 5);
				return;
			}
			// Right steps through slots. From slot 4 with more entries it wraps to slot 0 of the
			// next page.
			case -4: {
				this.cursorIndex = moveRightBy(this.cursorIndex, getListSize(), 1, 5);
				return;
			}
			// With one row, down keeps the slot and pages forward only when an entry exists there.
			// With 8 entries, slot 2 reaches index 7 but slot 3 stays put.
			case -2: {
				this.cursorIndex = scrollList(this.cursorIndex, getListSize(), 1, 5);
				return;
			}
			// Left from slot 0 goes to the previous page's slot 4.
			case -3: {
				if (this.cursorIndex > 0) {
					--this.cursorIndex;
				}
				else if (this.pageIndex > 0) {
					--this.pageIndex;
					this.cursorIndex = 4;
				}
				return;
			}
			// Fire acts on the cursor entry. An index past the end of the list does nothing.
			case -5: {
				final int index = this.cursorIndex + this.pageIndex * 5;
				switch (Role.tabCursor) {
					case 0: {
						if (index >= Hero.weaponItems.size()) {
							break;
						}
						final Item weapon = (Item) Hero.weaponItems.elementAt(index);
						final int weaponCount = this.getSelectedCount();
						// Selling opens the quantity spinner, and giving opens a confirm dialog.
						// Otherwise the item is offered as unequip (13) if it is in slot 0, or
						// equip (9), with discard (4) as the second option.
						if (this.tradeMode == 1 && weaponCount >= 1) {
							this.openQuantityPopup(weaponCount);
						}
						else if (this.tradeMode == 2) {
							this.showDialog(new int[] { 7, 6 }, new StringBuffer().append("\u786e\u5b9a\u9001\u51fa").append(weapon.name).append("?").toString());
						}
						else if (weapon == this.items[0]) {
							this.showDialog(new int[] { 13, 4 }, weapon.name);
						}
						else {
							this.showDialog(new int[] { 9, 4 }, weapon.name);
						}
						this.pendingAction = 0;
						return;
					}
					case 1: {
						if (index >= Hero.accessoryItems.size()) {
							break;
						}
						final Item accessory = (Item) Hero.accessoryItems.elementAt(index);
						final int accessoryCount = this.getSelectedCount();
						if (this.tradeMode == 1 && accessoryCount >= 1) {
							this.openQuantityPopup(accessoryCount);
						}
						else if (this.tradeMode == 2) {
							this.showDialog(new int[] { 7, 6 }, new StringBuffer().append("\u786e\u5b9a\u9001\u51fa").append(accessory.name).append("?").toString());
						}
						else if (accessory == this.items[1]) {
							this.showDialog(new int[] { 13, 4 }, accessory.name);
						}
						else {
							this.showDialog(new int[] { 9, 4 }, accessory.name);
						}
						this.pendingAction = 0;
						return;
					}
					case 2: {
						if (index >= Hero.bagItems.size()) {
							break;
						}
						final Item bagItem = (Item) Hero.bagItems.elementAt(index);
						final int bagCount = this.getSelectedCount();
						if (this.tradeMode == 1 && bagCount >= 1) {
							this.openQuantityPopup(bagCount);
							return;
						}
						if (this.tradeMode == 2) {
							this.showDialog(new int[] { 7, 6 }, new StringBuffer().append("\u786e\u5b9a\u9001\u51fa").append(bagItem.name).append("?").toString());
							return;
						}
						// Kind 1, or rarity 0 of kind 0, with a positive attack value can be used
						// (8) or discarded (4).
						if ((bagItem.kind == 1 || (bagItem.kind == 0 && bagItem.rarity == 0)) && bagItem.attack > 0) {
							this.showDialog(new int[] { 8, 4 }, bagItem.name);
							this.pendingAction = 0;
							return;
						}
						// Other kind 0 items can only be discarded, or the dialog cancelled.
						if (bagItem.kind == 0) {
							this.showDialog(new int[] { 4, 5 }, bagItem.name);
							this.pendingAction = 0;
							return;
						}
						// Kind 1 items with negative attack only show a message. Kind 1 with zero
						// attack, and other kinds, do nothing.
						if (bagItem.kind == 1 && bagItem.attack < 0) {
							this.messageText = "\u5efa\u8bae\u4e0d\u8981\u98df\u7528\u3002";
							this.messageVisible = true;
							return;
						}
						break;
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Skill-page down. The cursor is never negative here, so this only pages forward, keeping the
	 * slot, when an entry exists one page further.
	 */
	private int moveDown(final int cursor, final int total) {
		int result = cursor;
		if (cursor < 0) {
			if (cursor + 5 + this.pageIndex * 5 < total) {
				result = cursor + 5;
			}
		}
		else if (cursor + (this.pageIndex + 1) * 5 <= total - 1) {
			++this.pageIndex;
		}
		return result;
	}
	
	/**
	 * With one row, columns * (rows - 1) is 0, so only the paging branch runs. The cursor stays
	 * and the page moves when index + columns is still in the list.
	 */
	private int scrollList(final int cursor, final int total, final int rows, final int columns) {
		int result = cursor;
		if (cursor < columns * (rows - 1)) {
			if (cursor + columns + this.pageIndex * columns < total) {
				result = cursor + columns;
			}
		}
		else if (cursor + (this.pageIndex + 1) * columns <= total - 1) {
			++this.pageIndex;
		}
		return result;
	}
	
	/**
	 * Skill-page up: previous page, or listMode 0 on the first page, since the cursor never
	 * reaches 5.
	 */
	private int moveUp(final int cursor) {
		int result = cursor;
		if (cursor >= 5) {
			result = cursor - 5;
		}
		else if (this.pageIndex > 0) {
			--this.pageIndex;
		}
		else {
			this.listMode = 0;
		}
		return result;
	}
	
	private int moveUpBy(final int cursor, final int step) {
		int result = cursor;
		if (cursor >= step) {
			result = cursor - step;
		}
		else if (this.pageIndex > 0) {
			--this.pageIndex;
		}
		else {
			this.listMode = 0;
		}
		return result;
	}
	
	/**
	 * Same steps as moveRightBy with one row of five. From slot 4, 4 - 4 gives slot 0 of the next
	 * page.
	 */
	private int moveRight(final int cursor, final int total) {
		int result = cursor;
		if (cursor < 4 && cursor + this.pageIndex * 5 < total - 1) {
			++result;
		}
		else if (cursor + this.pageIndex * 5 < total - 1) {
			result = cursor - 4;
			++this.pageIndex;
		}
		return result;
	}
	
	private int moveRightBy(final int cursor, final int total, final int rows, final int columns) {
		int result = cursor;
		if (cursor < rows * columns - 1 && cursor + this.pageIndex * columns < total - 1) {
			++result;
		}
		else if (cursor + this.pageIndex * columns < total - 1) {
			result = cursor - (columns - 1);
			++this.pageIndex;
		}
		return result;
	}
	
	/**
	 * Size of the list shown on the current tab, or 0 for any other tabCursor.
	 */
	private static int getListSize() {
		switch (Role.tabCursor) {
			case 0: {
				return Hero.weaponItems.size();
			}
			case 1: {
				return Hero.accessoryItems.size();
			}
			case 2: {
				return Hero.bagItems.size();
			}
			default: {
				return 0;
			}
		}
	}
	
	/**
	 * Index of the stack with this kind and id in the list for that kind, or -1 when there is
	 * none.
	 */
	public static int findItemIndex(final int kind, final int id) {
		Vector list = null;
		switch (kind) {
			case 2: {
				list = Hero.weaponItems;
				break;
			}
			case 3: {
				list = Hero.accessoryItems;
				break;
			}
			default: {
				list = Hero.bagItems;
				break;
			}
		}
		Item item = null;
		for (int i = 0; i < list.size(); ++i) {
			item = (Item) list.elementAt(i);
			if (item.id == id && item.kind == kind) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Moves the tab highlight within the three-tab window and scrolls the window at its edges.
	 */
	public final void handleTabKey(final int key) {
		if (Role.tabIds == null) {
			return;
		}
		switch (key) {
			// At the left edge of the window the offset moves back by one and the highlight stays
			// on the first visible tab.
			case -3: {
				if (Role.tabCursor > 0) {
					--Role.tabCursor;
				}
				else if (Role.tabOffset > 0) {
					--Role.tabOffset;
				}
				break;
			}
			// With five tabs, cursor 2 and offset 0, right changes the offset to 1, which
			// highlights absolute tab 3.
			case -4: {
				if (Role.tabCursor < 2 && Role.tabCursor + Role.tabOffset < Role.tabIds.length - 1) {
					++Role.tabCursor;
				}
				else if (Role.tabCursor + Role.tabOffset < Role.tabIds.length - 1) {
					++Role.tabOffset;
				}
				break;
			}
			case -7: {
				this.releaseScene();
				break;
			}
		}
	}
	
	/**
	 * Writes the entry count, then id, kind and count for each stack. loadList reads the same
	 * fields back in this order.
	 */
	private static void saveList(final Vector list, final int[] counts, final DataStream out) throws Exception {
		final int size = list.size();
		out.writeInt(size);
		Item item = null;
		for (int i = 0; i < size; ++i) {
			item = (Item) list.elementAt(i);
			out.writeInt(item.id);
			out.writeInt(item.kind);
			out.writeInt(counts[i]);
		}
	}
	
	/**
	 * Rebuilds each stack with new Item(id, kind) and useItem, which picks the list by kind. The
	 * counts array passed here must be the one useItem uses for that kind.
	 */
	private static void loadList(final DataStream in, final int[] counts) throws Exception {
		final int size = in.readInt();
		int i = 0;
		int kind = 0;
		Item item = null;
		int id = 0;
		if (size > 0) {
			while (i < size) {
				id = in.readInt();
				kind = in.readInt();
				// useItem adds one to the count, so the stored count is reduced by one first
				counts[i] = in.readInt() - 1;
				item = new Item(id, kind);
				useItem(item);
				++i;
			}
		}
	}
	
	/**
	 * Writes the Role data, then level, rank, six caps, experience, equip ids, the pool and pin,
	 * the three lists, and the equip ids again. readFrom reads them in the same order.
	 */
	public final void writeTo(final DataStream out) throws Exception {
		super.writeTo(out);
		out.writeInt(Hero.savedLevel);
		out.writeInt(this.rank);
		out.writeInt(this.capSlot0);
		out.writeInt(this.capSlot2);
		out.writeInt(this.capSlot1);
		out.writeInt(this.capSlot3);
		out.writeInt(this.capSlot5);
		out.writeInt(this.capSlot6);
		out.writeInt(this.experience);
		// Empty slots are written as -1 here, and as 0 in the second equip block at the end.
		for (int i = 0; i < this.items.length; ++i) {
			if (this.items[i] == null) {
				out.writeInt(-1);
			}
			else {
				out.writeInt(this.items[i].id);
			}
		}
		out.writeInt(Hero.dailyUseCount);
		out.writeInt(Hero.pinnedIndex);
		saveList(Hero.bagItems, Hero.bagCounts, out);
		saveList(Hero.weaponItems, Hero.weaponCounts, out);
		saveList(Hero.accessoryItems, Hero.accessoryCounts, out);
		// Written after the lists so readFrom can resolve these ids to the list entries
		// themselves.
		for (int j = 0; j < this.items.length; ++j) {
			if (this.items[j] != null) {
				out.writeInt(this.items[j].id);
			}
			else {
				out.writeInt(0);
			}
		}
	}
	
	/**
	 * Restores the fields in writeTo's order. The equip slots are filled twice, first with new
	 * Item objects and later with the matching list entries.
	 */
	public final void readFrom(final DataStream in) throws Exception {
		super.readFrom(in);
		Hero.savedLevel = in.readInt();
		this.rank = in.readInt();
		this.capSlot0 = in.readInt();
		this.capSlot2 = in.readInt();
		this.capSlot1 = in.readInt();
		this.capSlot3 = in.readInt();
		this.capSlot5 = in.readInt();
		this.capSlot6 = in.readInt();
		this.experience = in.readInt();
		int equippedId = 0;
		// The first equip block creates stand-alone items: slot 0 as kind 2 and slot 1 as kind 3.
		final int[] slotKinds = { 2, 3 };
		for (int i = 0; i < this.items.length; ++i) {
			equippedId = in.readInt();
			if (equippedId != -1) {
				this.items[i] = new Item(equippedId, slotKinds[i]);
			}
		}
		// The pool is set after the lists are rebuilt, since useItem counts each commodity stack
		// into it. An ore stack sets pinnedIndex there too.
		final int useCount = in.readInt();
		Hero.pinnedIndex = in.readInt();
		loadList(in, Hero.bagCounts);
		loadList(in, Hero.weaponCounts);
		loadList(in, Hero.accessoryCounts);
		Hero.dailyUseCount = useCount;
		Item.releaseTable(0);
		Item.releaseTable(1);
		Item.releaseTable(2);
		Item.releaseTable(3);
		Item item = null;
		// Replaces each slot with the list's own instance, because paintBag, removeItem and
		// confirmDialogAction compare equip slots by identity. An id not found in the list gives
		// getItemAt(-1), which returns null, and the slot is emptied.
		int savedId = in.readInt();
		if (savedId > 0) {
			item = getItemAt(findItemIndex(2, savedId), 2);
			this.items[0] = item;
		}
		savedId = in.readInt();
		if (savedId > 0) {
			item = getItemAt(findItemIndex(3, savedId), 3);
			this.items[1] = item;
		}
	}
	
	/**
	 * Calls clearStrings on each entry and then empties the list. A null list is skipped.
	 */
	private static void clearList(final Vector list) {
		if (list == null) {
			return;
		}
		Item item = null;
		for (int i = 0; i < list.size(); ++i) {
			item = (Item) list.elementAt(i);
			item.clearStrings();
		}
		list.removeAllElements();
	}
	
	/**
	 * Releases every listed item and drops the shared lists. Because they are static, this affects
	 * every instance until a new Hero is built.
	 */
	public final void dispose() {
		super.dispose();
		Hero.bagCounts = null;
		Hero.weaponCounts = null;
		Hero.accessoryCounts = null;
		clearList(Hero.weaponItems);
		clearList(Hero.accessoryItems);
		clearList(Hero.bagItems);
		Hero.weaponItems = null;
		Hero.accessoryItems = null;
		Hero.bagItems = null;
		this.dialogOptions = null;
		this.dialogText = null;
		this.messageText = null;
	}
}
