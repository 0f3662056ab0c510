import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's screens, opened from the in-game menu on the map after the opening: 人物状态,
 * 物品行囊, 武功秘籍 and 江湖日志. Each test leaves its screen and closes the menu again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroScreensTest {
	static MainCanvas game;
	static GameMenu map;
	static Hero hero;

	/**
	 * Records the strings drawn, one a line, and the tip x of each filled triangle. The rest draws
	 * nothing (the bare Graphics would print a stack trace for each call).
	 */
	static class Recorder extends Graphics {
		StringBuffer text = new StringBuffer();
		StringBuffer tips = new StringBuffer();

		public void setColor(int rgb) {
		}

		public void setColor(int r, int g, int b) {
		}

		public void setClip(int x, int y, int w, int h) {
		}

		public void clipRect(int x, int y, int w, int h) {
		}

		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return 240;
		}

		public int getClipHeight() {
			return 320;
		}

		public int getColor() {
			return 0;
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawImage(Image img, int x, int y, int anchor) {
		}

		public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
		}

		public void drawString(String s, int x, int y, int anchor) {
			text.append(s).append('\n');
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
			tips.append(x1).append(' ');
		}
	}

	@BeforeClass
	public static void playTheOpening() {
		game = GameHarness.newGame();
		assertTrue(GameHarness.playOpening());
		map = (GameMenu) GameHarness.scene();
		hero = game.hero;
		assertEquals(0, map.screenState);
	}

	/** The screens take keys inside keyPressed itself, so no frame needs to pass. */
	static void press(int key) {
		game.keyPressed(key);
	}

	/** -6 on the map opens the menu on its first entry; -2 moves down to the entry, -5 opens it. */
	static void openEntry(int index) {
		press(-6);
		for (int i = 0; i < index; i++) {
			press(-2);
		}
		press(-5);
	}

	/** Leaves the screen with -7, then closes the menu with -7. */
	static void leave() {
		press(-7);
		assertEquals(0, map.screenState);
		press(-7);
	}

	static Recorder paint() {
		Recorder g = new Recorder();
		map.paintContent(g);
		return g;
	}

	static String shown() {
		return paint().text.toString();
	}

	/** As the script command addItem does: the item from its table, then added to the hero. */
	static void give(int id, int kind, int count) {
		Item item = new Item(id, kind);
		Item.releaseTable(kind);
		assertEquals(count, hero.addItem(item, count));
	}

	static void addSkill(int id) {
		Gesture.loadTable();
		Gesture skill = new Gesture(id);
		skill.load();
		Gesture.releaseTable();
		hero.addSkill(skill);
	}

	@Test
	public void a_statusShowsItsThreeTabs() {
		openEntry(0);
		assertEquals(3, map.screenState);
		assertSame(map, Role.currentScene);
		String s = shown();
		assertTrue(s, s.indexOf("姓名：吴茗") >= 0);
		assertTrue(s, s.indexOf("属性\n技能\n装备\n") >= 0);
		press(-4);
		assertEquals(1, Role.tabCursor);
		shown();
		press(-4);
		press(-4);
		assertEquals(2, Role.tabCursor);
		assertEquals(0, Role.tabOffset);
		// the weapon of the new game: 铁剑, gun.tb column 2
		s = shown();
		assertTrue(s, s.indexOf("铁剑\n武功加值: 13\n") >= 0);
		leave();
		assertNull(Role.currentScene);
		assertEquals(0, Role.tabCursor);
	}

	@Test
	public void b_bagUnequipsEquipsAndDropsTheWornWeapon() {
		give(2, 3, 1);
		openEntry(1);
		assertEquals(6, map.screenState);
		assertArrayEquals(new int[] { 1, 0, 2 }, Role.tabIds);
		Item sword = (Item) Hero.weaponItems.elementAt(0);
		assertSame(sword, hero.items[0]);
		press(-2);
		assertEquals(1, hero.listMode);
		press(-5);
		assertArrayEquals(new int[] { 13, 4 }, hero.dialogOptions);
		press(-5);
		assertNull(hero.items[0]);
		assertEquals(0, hero.stance);
		int power = hero.effPower;
		assertTrue(shown().indexOf("卸载成功") >= 0);
		press(-3);
		press(-5);
		assertArrayEquals(new int[] { 9, 4 }, hero.dialogOptions);
		press(-5);
		assertSame(sword, hero.items[0]);
		assertEquals(1, hero.stance);
		assertTrue(shown().indexOf("装备成功") >= 0);
		press(-3);
		// 丢弃 and 是 on the worn sword leave the stance and power of 卸下; a new one is worn
		press(-5);
		press(-4);
		press(-5);
		press(-5);
		assertNull(hero.items[0]);
		assertEquals(0, hero.stance);
		assertEquals(power, hero.effPower);
		give(6, 2, 1);
		press(-5);
		press(-5);
		assertEquals(1, hero.stance);
		press(-3);
		// up from the first box goes back to the tab row; right is the armour tab
		press(-1);
		assertEquals(0, hero.listMode);
		press(-4);
		assertEquals(1, Role.tabCursor);
		press(-2);
		press(-5);
		press(-5);
		assertSame(Hero.accessoryItems.elementAt(0), hero.items[1]);
		press(-3);
		leave();
		openEntry(0);
		press(-4);
		press(-4);
		String s = shown();
		assertTrue(s, s.indexOf("皮甲\n内功加值: 10\n轻功加值: 10\n") >= 0);
		leave();
	}

	@Test
	public void c_bagUsesADrugAndWarnsOfAHarmfulOne() {
		give(1, 1, 2);
		give(4, 1, 1);
		hero.health = 100;
		hero.condition = 1;
		hero.refreshStats();
		assertEquals(25, hero.effHp);
		openEntry(1);
		press(-4);
		press(-4);
		assertEquals(2, Role.tabCursor);
		press(-2);
		press(-5);
		assertArrayEquals(new int[] { 8, 4 }, hero.dialogOptions);
		press(-5);
		// 金创药 heals 30% of the maximum and cures the sickness
		assertEquals(100 + 30 * hero.maxHealth / 100, hero.health);
		assertEquals(0, hero.condition);
		assertEquals(50, hero.effHp);
		assertEquals(1, Hero.getItemCount(1, 1));
		press(-4);
		press(-5);
		assertFalse(hero.dialogVisible);
		String s = shown();
		assertTrue(s, s.indexOf("建议不要食用。") >= 0);
		press(-5);
		assertTrue(shown().indexOf("建议不要食用。") < 0);
		assertEquals(1, Hero.getItemCount(1, 4));
		leave();
	}

	@Test
	public void d_bagDropsAStackOnlyAfterItsConfirm() {
		give(6, 0, 3);
		openEntry(1);
		press(-4);
		press(-4);
		press(-2);
		press(-4);
		press(-4);
		// a commodity cannot be used: 丢弃 or 返回
		press(-5);
		assertArrayEquals(new int[] { 4, 5 }, hero.dialogOptions);
		press(-5);
		assertArrayEquals(new int[] { 7, 5 }, hero.dialogOptions);
		assertEquals("是否丢弃", hero.dialogText);
		press(-4);
		press(-5);
		assertFalse(hero.dialogVisible);
		assertEquals(3, Hero.getItemCount(0, 6));
		press(-5);
		press(-5);
		press(-5);
		assertFalse(hero.dialogVisible);
		assertEquals(0, Hero.getItemCount(0, 6));
		assertEquals(2, Hero.bagItems.size());
		// the dropped commodities give their share of the pool back
		assertEquals(0, Hero.dailyUseCount);
		// dropping the worn armour empties its slot
		press(-1);
		press(-3);
		press(-2);
		press(-5);
		assertArrayEquals(new int[] { 13, 4 }, hero.dialogOptions);
		press(-4);
		press(-5);
		press(-5);
		assertNull(hero.items[1]);
		assertEquals(0, Hero.accessoryItems.size());
		leave();
	}

	@Test
	public void e_skillsAreLearnedWithEnoughExperienceOnly() {
		// the opening gave 剑法二 (id 8, 40 experience); five more make a second page
		assertEquals(8, hero.skills[0].gestureId);
		addSkill(1);
		addSkill(2);
		addSkill(3);
		addSkill(4);
		addSkill(6);
		hero.experience = 30;
		openEntry(2);
		assertEquals(7, map.screenState);
		String s = shown();
		assertTrue(s, s.indexOf("剑法二\n状态: 未学习\n需要战斗经验:40\n") >= 0);
		press(-5);
		assertFalse(GameMenu.quantityPrompt);
		assertTrue(game.messageActive);
		assertEquals("武功经验不足", ((String[]) GameHarness.get(game, "messageLines"))[0]);
		press(-5);
		assertFalse(game.messageActive);
		hero.experience = 140;
		for (int i = 0; i < 5; i++) {
			press(-4);
		}
		// 掌法心法 on page 2: no pattern, so learning it raises the 掌法 cap to 200
		s = shown();
		assertTrue(s, s.indexOf("掌法心法\n状态: 未学习\n需要战斗经验:100\n") >= 0);
		press(-5);
		assertTrue(GameMenu.quantityPrompt);
		press(-7);
		assertFalse(GameMenu.quantityPrompt);
		assertEquals(7, map.screenState);
		press(-5);
		press(-5);
		assertFalse(GameMenu.quantityPrompt);
		assertEquals(40, hero.experience);
		assertEquals(200, hero.capSlot0);
		assertTrue((hero.skillMask & 1L << 6) != 0);
		s = shown();
		assertTrue(s, s.indexOf("掌法心法\n掌法\n学会后掌法上限为200。\n") >= 0);
		// left from page 2 goes to the fifth box of page 1: 掌法四 costs 80
		press(-3);
		press(-5);
		assertTrue(game.messageActive);
		press(-5);
		for (int i = 0; i < 4; i++) {
			press(-3);
		}
		press(-5);
		press(-5);
		assertEquals(0, hero.experience);
		assertTrue((hero.skillMask & 1L << 8) != 0);
		assertEquals(100, hero.capSlot1);
		leave();
	}

	@Test
	public void f_logShowsTheEntryAndTheQuestsAndOneIsAbandoned() {
		// the opening wrote log 1 and took quest 1; quests 2 and 3 are taken as addQuest does
		assertEquals(1, GameMenu.logIndex);
		Quest q1 = (Quest) MainCanvas.quests.elementAt(0);
		Quest q2 = (Quest) MainCanvas.quests.elementAt(1);
		Quest q3 = (Quest) MainCanvas.quests.elementAt(2);
		assertEquals(3, q3.id);
		assertEquals(1, q1.status);
		q2.activate();
		q3.activate();
		openEntry(3);
		assertEquals(12, map.screenState);
		assertArrayEquals(new int[] { 18, 19, 20, 21 }, Role.tabIds);
		String s = shown();
		assertTrue(s, s.indexOf("日志\n任务1\n任务2\n初入江湖\n离家远行，\n先在华山脚下落脚。\n") >= 0);
		press(-4);
		press(-4);
		press(-4);
		assertEquals(3, Role.getSelectedTab());
		assertEquals(1, Role.tabOffset);
		Recorder g = paint();
		s = g.text.toString();
		// the scrolled tab row names the tabs it shows, and its right arrow stays on screen
		assertTrue(s, s.indexOf("任务1\n任务2\n任务3\n任务名：任务三(进行中)\n") >= 0);
		assertEquals("3 236 ", g.tips.toString());
		// -6, then 确定 abandons the quest shown
		press(-6);
		press(-5);
		assertEquals(0, q3.status);
		assertEquals(1, q2.status);
		assertEquals(1, q1.status);
		// on 任务二: -6, then 返回 keeps it
		press(-3);
		press(-6);
		press(-4);
		press(-5);
		assertEquals(1, q2.status);
		leave();
		openEntry(3);
		assertArrayEquals(new int[] { 18, 19, 20 }, Role.tabIds);
		leave();
	}

	@Test
	public void g_aSaveKeepsTheCommodityPoolAndEveryStack() throws Exception {
		// the pool of commodities is full
		give(7, 0, 99);
		assertEquals(99, Hero.dailyUseCount);
		DataStream out = new DataStream();
		hero.writeTo(out);
		Hero loaded = new Hero();
		loaded.readFrom(new DataStream(out.toBytes()));
		assertEquals(99, Hero.dailyUseCount);
		assertEquals(3, Hero.bagItems.size());
		assertEquals(1, Hero.getItemCount(1, 1));
		assertEquals(1, Hero.getItemCount(1, 4));
		assertEquals(99, Hero.getItemCount(0, 7));
		// the worn sword is relinked to its stack; the dropped armour is not held
		assertSame(Hero.weaponItems.elementAt(0), loaded.items[0]);
		assertNull(loaded.items[1]);
		assertNull(Hero.getItemAt(Hero.findItemIndex(3, 2), 3));
	}
}
