import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What a person or the hero's home offers, after the opening of a new game in 华山: the team,
 * rest at home and at the inn, the shop, selling and gifts; then in 京城 hiring, and in 昆仑 (no
 * 商铺) the merchant of the market. Each test starts and ends on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomActionsTest {
	static MainCanvas game;
	static GameMenu map;

	@BeforeClass
	public static void playTheOpening() {
		game = GameHarness.newGame();
		assertTrue(GameHarness.playOpening());
		map = (GameMenu) GameHarness.scene();
		assertEquals(6, map.cityId);
	}

	static void press(int key) {
		game.keyPressed(key);
	}

	static void toMap() {
		for (int i = 0; i < 5 && map.screenState != 0; i++) {
			press(-7);
		}
		assertEquals(0, map.screenState);
	}

	/** The message MainCanvas shows; a key closes it. */
	static String message() {
		assertTrue(game.messageActive);
		String text = ((String[]) GameHarness.get(game, "messageLines"))[0];
		press(-5);
		assertFalse(game.messageActive);
		return text;
	}

	static void finishScript() {
		for (int i = 0; i < 20 && (game.dialog != null || game.textScrolling || game.messageActive); i++) {
			GameHarness.key(-5);
		}
		assertNull(game.dialog);
	}

	static String shown() {
		HeroScreensTest.Recorder g = new HeroScreensTest.Recorder();
		map.paintContent(g);
		return g.text.toString();
	}

	/** -3/-4 in the rest panel until it shows that many days. */
	static void days(int days) {
		for (int i = 0; i < 9 && ((Integer) GameHarness.get(map, "restDays")).intValue() != days; i++) {
			press(-4);
		}
	}

	/** Waits for the rest's bar to fill (ten frames) and the map to take keys again. */
	static void rested() {
		for (int i = 0; i < 40 && map.screenState == 9; i++) {
			GameHarness.frames(1);
		}
		assertEquals(2, map.screenState);
	}

	@Test
	public void a_teamTakesAtMostTwoAndDisbands() {
		// huashan1.s made the hero one of 华山 (sect 3): its people may join.
		assertEquals(3, game.hero.sect);
		GameHarness.enterRoom(3);
		assertEquals("[2, 0]", GameHarness.pickPerson(0).toString());
		GameHarness.choose(2);
		assertEquals(5, map.screenState);
		// Kinds 2, 3 and 4; kind 1 is the target of the running quest 1.
		Vector rows = (Vector) GameHarness.get(map, "visibleItems");
		assertEquals(3, rows.size());
		assertTrue(shown().indexOf("\u7a7a\u95f2") >= 0);
		press(-4);
		press(-2);
		press(-4);
		press(-2);
		press(-4);
		assertEquals("\u961f\u4f0d\u5df2\u6ee1", message());
		press(-5);
		assertTrue(shown().indexOf("\u8c03\u6574\u961f\u4f0d\u6210\u529f") >= 0);
		press(-5);
		assertEquals(2, map.screenState);
		assertEquals(3, game.teamMembers.length);
		assertSame(game.roles[1], game.teamMembers[1]);
		assertSame(game.roles[2], game.teamMembers[2]);
		assertEquals(1L << 1 | 1L << 2, game.teamBits);
		press(-7);
		assertEquals("[3, 0]", GameHarness.pickPerson(0).toString());
		GameHarness.choose(3);
		assertEquals(1, game.teamMembers.length);
		assertSame(game.hero, game.teamMembers[0]);
		assertEquals(0L, game.teamBits);
		assertEquals("[2, 0]", GameHarness.get(map.currentRoom, "menuOptions").toString());
		toMap();
	}

	@Test
	public void b_restAtHomeIsFreeAndRunsSleepS() {
		GameHarness.enterRoom(3);
		GameHarness.pickPerson(0);
		GameHarness.choose(0);
		assertEquals(9, map.screenState);
		assertFalse(map.paidRest);
		press(-3);
		assertEquals(9, ((Integer) GameHarness.get(map, "restDays")).intValue());
		days(3);
		int day = MainCanvas.gameDay;
		int gold = Hero.gold;
		int max = game.hero.maxHealth;
		game.hero.health = max / 2;
		press(-5);
		rested();
		assertEquals(day + 3, MainCanvas.gameDay);
		assertEquals(gold, Hero.gold);
		assertEquals(Math.min(max, max / 2 - 3 * max * 2 / 100 + 3 * max / 10), game.hero.health);
		assertEquals("sleep.s", game.dialog.script.fileName);
		finishScript();
		assertEquals(1, map.screenState);
		toMap();
	}

	@Test
	public void c_restAtTheInnCostsFiveADay() {
		GameHarness.enterRoom(1);
		assertEquals("[8, 0]", GameHarness.pickPerson(67).toString());
		GameHarness.choose(0);
		assertTrue(map.paidRest);
		days(4);
		press(-5);
		assertTrue(shown().indexOf("\u9700\u82b1\u8d39\u91d1\u94b1:20") >= 0);
		// 返回 goes back to the days.
		press(-4);
		press(-5);
		assertEquals(0, ((Integer) GameHarness.get(map, "buyStage")).intValue());
		int day = MainCanvas.gameDay;
		int gold = Hero.gold;
		press(-5);
		press(-5);
		rested();
		assertEquals(day + 4, MainCanvas.gameDay);
		assertEquals(gold - 20, Hero.gold);
		assertNull(game.dialog);
		// Without the gold: 金钱不够, and a key goes back to the days.
		Hero.gold = 19;
		GameHarness.choose(0);
		days(4);
		press(-5);
		assertTrue(shown().indexOf("\u91d1\u94b1\u4e0d\u591f") >= 0);
		press(-5);
		assertEquals(0, ((Integer) GameHarness.get(map, "buyStage")).intValue());
		press(-7);
		assertEquals(2, map.screenState);
		assertEquals(day + 4, MainCanvas.gameDay);
		Hero.gold = gold - 20;
		toMap();
	}

	/** Resting into a new month moves the free people to other cities; low health makes ill. */
	@Test
	public void d_aNewMonthMovesPeopleAndCanMakeTheHeroIll() {
		int[] cities = new int[63];
		for (int i = 0; i < 63; i++) {
			cities[i] = game.roles[i].sectId;
		}
		String month = MainCanvas.monthString();
		GameHarness.enterRoom(3);
		GameHarness.pickPerson(0);
		for (int i = 0; i < 10 && (month.equals(MainCanvas.monthString()) || game.hero.condition != 1); i++) {
			game.hero.health = 1;
			GameHarness.choose(0);
			days(9);
			press(-5);
			rested();
			finishScript();
			press(-5);
		}
		assertFalse(month.equals(MainCanvas.monthString()));
		assertEquals(1, game.hero.condition);
		int moved = 0;
		for (int i = 0; i < 63; i++) {
			if (game.roles[i].sect == 0 && cities[i] != game.roles[i].sectId) {
				moved++;
			}
		}
		assertTrue(moved > 0);
		game.hero.condition = 0;
		game.hero.health = game.hero.maxHealth;
		toMap();
	}

	@Test
	public void e_shopSellsForThePriceItShows() {
		GameHarness.enterRoom(4);
		assertEquals("[8, 1, 22]", GameHarness.pickPerson(66).toString());
		GameHarness.choose(1);
		assertEquals(10, map.screenState);
		assertEquals(0, Role.tabCursor);
		assertTrue(shown().indexOf("\u4ef7\u683c:100") >= 0);
		// Tabs: 护甲, then 物品 with 7 goods on two pages.
		press(-4);
		assertEquals(1, Role.tabCursor);
		press(-4);
		assertEquals(2, Role.tabCursor);
		press(-2);
		assertEquals(1, game.hero.listMode);
		press(-2);
		assertEquals(1, ((Integer) GameHarness.get(map, "gridCol")).intValue());
		// Page 2, slot 1: 食盐 at 6.
		assertTrue(shown().indexOf("\u4ef7\u683c:6") >= 0);
		// Quantity 95: tens 9, ones 5.
		press(-5);
		press(-3);
		for (int i = 0; i < 9; i++) {
			press(-1);
		}
		press(-3);
		for (int i = 0; i < 4; i++) {
			press(-1);
		}
		assertEquals(95, map.quantity);
		int gold = Hero.gold;
		press(-5);
		assertTrue(shown().indexOf("\u9700\u82b1\u8d39\u91d1\u94b1:570") >= 0);
		press(-5);
		assertEquals(gold - 570, Hero.gold);
		assertTrue(shown().indexOf("\u8d2d\u4e70\u6210\u529f") >= 0);
		press(-5);
		assertFalse(((Boolean) GameHarness.get(map, "buyPrompt")).booleanValue());
		// 茶叶 at 10 (page 1, slot 4): 50 cost more than the gold left; 0 is no quantity.
		press(-1);
		press(-1);
		assertEquals(0, game.hero.listMode);
		press(-2);
		for (int i = 0; i < 3; i++) {
			press(-4);
		}
		assertTrue(shown().indexOf("\u4ef7\u683c:10") >= 0);
		// The digits stay as they were: tens 9 + 6 wraps to 5, ones 5 - 5 is 0.
		press(-5);
		press(-3);
		for (int i = 0; i < 6; i++) {
			press(-1);
		}
		press(-3);
		for (int i = 0; i < 5; i++) {
			press(-2);
		}
		assertEquals(50, map.quantity);
		press(-5);
		assertTrue(shown().indexOf("\u91d1\u94b1\u4e0d\u591f") >= 0);
		press(-5);
		assertTrue(((Boolean) GameHarness.get(map, "buyPrompt")).booleanValue());
		press(-3);
		for (int i = 0; i < 5; i++) {
			press(-2);
		}
		assertEquals(0, map.quantity);
		press(-5);
		assertTrue(shown().indexOf("\u8bf7\u9009\u62e9\u6570\u91cf") >= 0);
		press(-5);
		// 10 more goods, but the goods hold 99: 4 are added and charged.
		press(-1);
		assertEquals(10, map.quantity);
		press(-5);
		press(-5);
		assertTrue(shown().indexOf("\u5546\u54c1\u680f\u5df2\u6ee1") >= 0);
		assertEquals(gold - 570 - 40, Hero.gold);
		press(-5);
		press(-7);
		press(-7);
		assertEquals(2, map.screenState);
		toMap();
	}

	@Test
	public void f_sellingTakesTheQuantityAndPaysItsPrice() {
		GameHarness.enterRoom(4);
		GameHarness.pickPerson(66);
		GameHarness.choose(22);
		assertEquals(6, map.screenState);
		assertEquals(1, game.hero.tradeMode);
		press(-4);
		press(-4);
		assertEquals(2, Role.tabCursor);
		press(-2);
		// 食盐: the quantity starts at the whole stack of 95; 2 are sold at 6.
		press(-5);
		assertEquals(95, map.quantity);
		// The arrow stays on the digit the shop left it on, the tens.
		assertEquals(1, map.digitIndex);
		press(-3);
		press(-2);
		press(-2);
		press(-2);
		press(-3);
		for (int i = 0; i < 9; i++) {
			press(-2);
		}
		assertEquals(2, map.quantity);
		int gold = Hero.gold;
		press(-5);
		press(-5);
		assertEquals(gold + 12, Hero.gold);
		assertEquals(93, Hero.bagCounts[0]);
		press(-5);
		press(-7);
		assertEquals(2, map.screenState);
		toMap();
	}

	@Test
	public void g_giftChangesFriendlinessAndTakesADay() {
		GameHarness.enterRoom(1);
		GameHarness.pickPerson(63);
		Npc person = game.roles[62];
		int friendliness = person.energy;
		int day = MainCanvas.gameDay;
		GameHarness.choose(13);
		assertEquals(6, map.screenState);
		assertEquals(2, game.hero.tradeMode);
		// The sword of the new game (price 200): a rich gift.
		press(-2);
		press(-5);
		GameHarness.key(-5);
		assertEquals("giveItem.s", game.dialog.script.fileName);
		assertEquals(day + 1, MainCanvas.gameDay);
		assertEquals(0, Hero.weaponItems.size());
		finishScript();
		assertEquals(friendliness + 20, person.energy);
		assertEquals(1, map.screenState);
		toMap();
	}

	@Test
	public void h_hireCostsTwoHundredAndIsRefusedThreeWays() {
		map = GameHarness.travel(1);
		assertEquals(1, map.cityId);
		RoomMenu room = GameHarness.enterRoom(6);
		assertEquals("[18, 13, 8, 9, 16]", GameHarness.pickPerson(31).toString());
		int gold = Hero.gold;
		Hero.gold = 199;
		GameHarness.choose(16);
		assertTrue(RoomMenu.pendingFlag);
		assertTrue(shown().indexOf("\u9700\u8981\u82b1\u8d39200\u96c7\u4f63") >= 0);
		press(-5);
		assertFalse(RoomMenu.pendingFlag);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3", message());
		Hero.gold = gold;
		assertTrue(GameHarness.script(new String[] { "addTeam 2", "addTeam 3" }));
		// A script that ends goes back to the room's people.
		assertEquals(1, map.screenState);
		GameHarness.pickPerson(31);
		GameHarness.choose(16);
		press(-5);
		assertEquals("\u961f\u4f0d\u5df2\u6ee1", message());
		assertTrue(GameHarness.script(new String[] { "disBand", "addTeam 31" }));
		GameHarness.pickPerson(31);
		GameHarness.choose(16);
		press(-5);
		assertEquals("\u5df2\u5904\u4e8e\u961f\u4f0d\u4e2d", message());
		assertTrue(GameHarness.script(new String[] { "disBand" }));
		GameHarness.pickPerson(31);
		// 取消 closes the prompt.
		GameHarness.choose(16);
		press(-4);
		press(-5);
		assertFalse(RoomMenu.pendingFlag);
		assertEquals(gold, Hero.gold);
		GameHarness.choose(16);
		press(-5);
		assertEquals(gold - 200, Hero.gold);
		assertEquals(2, game.teamMembers.length);
		assertEquals(31, game.teamMembers[1].kind);
		assertEquals(1, map.screenState);
		for (int i = 0; i < room.items.size(); i++) {
			assertTrue(((Role) room.items.elementAt(i)).kind != 31);
		}
		message();
		toMap();
	}

	/** 昆仑 has no 商铺: its market's merchant sells the same goods. */
	@Test
	public void i_theMarketMerchantSellsWhereThereIsNoShop() {
		map = GameHarness.travel(9);
		assertEquals(9, map.cityId);
		for (int i = 0; i < map.rooms.length; i++) {
			assertTrue(map.rooms[i].roomType != 4);
		}
		GameHarness.enterRoom(2);
		assertEquals("[8, 1, 22]", GameHarness.pickPerson(66).toString());
		GameHarness.choose(1);
		assertEquals(10, map.screenState);
		// The bag left the cursor in the grid: up goes to the tabs.
		press(-1);
		assertEquals(0, game.hero.listMode);
		press(-4);
		press(-4);
		press(-2);
		press(-5);
		int gold = Hero.gold;
		press(-5);
		press(-5);
		assertEquals(gold - 20, Hero.gold);
		press(-5);
		toMap();
	}
}
