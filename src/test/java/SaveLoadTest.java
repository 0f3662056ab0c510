import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The four save slots (mode 8), reached from the in-game menu (存储游戏, 载入游戏) and from the main
 * menu (读取存档). The headless device keeps the record stores in memory, so a save is loaded
 * again within this JVM; the new run of the program is checked in the window.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static MainCanvas game;

	/** What the last save held. */
	static int day;
	static int gold;
	static int questDay;

	@BeforeClass
	public static void playTheOpening() {
		game = GameHarness.newGame();
		assertTrue(GameHarness.playOpening());
		// two companions, a quest and some gold, as scripts give them; forty days pass, as rests do
		assertTrue(GameHarness.script(new String[] { "addTeam 5", "addTeam 7", "addQuest 3", "changeNpcAtt 0 \"金钱\" 234" }));
		questDay = MainCanvas.gameDay;
		game.advanceTime(40);
	}

	/** From the map: -6 opens the menu, -2 moves down to the entry, -5 opens it. */
	static void openEntry(int index) {
		GameHarness.key(-6);
		for (int i = 0; i < index; i++) {
			GameHarness.key(-2);
		}
		GameHarness.key(-5);
	}

	/** -7 leaves the slots for the map, whose menu is still open; -7 closes it. */
	static void backToTheMap() {
		GameHarness.key(-7);
		assertEquals(3, game.mode);
		assertTrue(((Boolean) GameHarness.get(GameHarness.scene(), "menuOpen")).booleanValue());
		GameHarness.key(-7);
		assertFalse(((Boolean) GameHarness.get(GameHarness.scene(), "menuOpen")).booleanValue());
	}

	static boolean waitSaved() {
		for (int i = 0; i < 100 && game.saveDone; i++) {
			GameHarness.frames(1);
		}
		return !game.saveDone;
	}

	static String[] texts() {
		return (String[]) GameHarness.get(game, "saveTexts");
	}

	/** The saved game as it is after a load: day, city, gold, team and quests. */
	static void assertSavedGame() {
		assertEquals(day, MainCanvas.gameDay);
		assertEquals(6, MainCanvas.currentSceneId);
		assertEquals("华山", MainCanvas.gameDateText);
		assertEquals(gold, Hero.gold);
		assertEquals(3, game.teamMembers.length);
		assertSame(game.hero, game.teamMembers[0]);
		assertEquals(5, game.teamMembers[1].kind);
		assertEquals(7, game.teamMembers[2].kind);
		assertEquals(1L << 4 | 1L << 6, game.teamBits);
		// the companions are the people of the roles table, with its caps
		for (int i = 1; i < 3; i++) {
			assertTrue(game.isInTeam(game.teamMembers[i].kind));
			assertSame(game.findOrCreateRole(game.teamMembers[i].kind), game.teamMembers[i]);
			assertEquals(150, game.teamMembers[i].capSlot5);
			assertEquals(150, game.teamMembers[i].capSlot3);
		}
		assertEquals(1, GameHarness.quest(3).status);
		assertEquals(questDay, GameHarness.quest(3).startTime);
		assertEquals(2, GameHarness.quest(1).status);
		assertTrue(GameHarness.scene() instanceof GameMenu);
	}

	@Test
	public void a_saveWritesTheDateAndThePlaceInTheSlot() {
		openEntry(4);
		assertTrue(GameHarness.waitScene(8));
		assertEquals(0, ((Integer) GameHarness.get(game, "saveMode")).intValue());
		assertArrayEquals(new String[4], texts());
		GameHarness.key(-2);
		game.keyPressed(-5);
		assertTrue(game.saveDone);
		assertTrue(waitSaved());
		assertEquals(10, game.progressValue);
		day = MainCanvas.gameDay;
		gold = Hero.gold;
		assertEquals(1234, gold);
		// day 18051: year 51, month 2, day 22
		assertEquals("51年2月22日   华山", texts()[1]);
		assertNull(texts()[0]);
		byte[] header = SaveLoadTask.readRecord(1);
		int size = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24;
		assertEquals(size, ((int[]) GameHarness.get(game, "saveValues"))[1]);
		assertTrue(size > 0);
		assertNull(SaveLoadTask.readRecord(0));
		backToTheMap();
	}

	@Test
	public void b_overwritingAUsedSlotAsksFirst() {
		assertTrue(GameHarness.script(new String[] { "changeNpcAtt 0 \"金钱\" 100" }));
		openEntry(4);
		assertTrue(GameHarness.waitScene(8));
		GameHarness.key(-2);
		GameHarness.key(-5);
		assertTrue(game.confirmOverwrite);
		// 返回 keeps the old save
		GameHarness.key(-4);
		GameHarness.key(-5);
		assertFalse(game.confirmOverwrite);
		assertFalse(game.saveDone);
		GameHarness.key(-5);
		GameHarness.key(-7);
		assertFalse(game.confirmOverwrite);
		assertFalse(game.saveDone);
		// 确定 saves over it
		GameHarness.key(-5);
		assertEquals(0, ((Integer) GameHarness.get(game, "overwriteCursor")).intValue());
		game.keyPressed(-5);
		assertFalse(game.confirmOverwrite);
		assertTrue(waitSaved());
		gold = Hero.gold;
		assertEquals(1334, gold);
		backToTheMap();
	}

	@Test
	public void c_loadingInTheCityBringsTheSaveBack() {
		Screen before = GameHarness.scene();
		Hero hero = game.hero;
		assertTrue(GameHarness.script(new String[] { "disBand", "setQuestResult 3 3", "changeNpcAtt 0 \"金钱\" -300" }));
		game.advanceTime(3);
		openEntry(5);
		assertTrue(GameHarness.waitScene(8));
		assertEquals(1, ((Integer) GameHarness.get(game, "saveMode")).intValue());
		GameHarness.key(-2);
		GameHarness.key(-5);
		assertTrue(GameHarness.waitScene(3));
		assertNotSame(before, GameHarness.scene());
		assertNotSame(hero, game.hero);
		assertSavedGame();
		// the map takes keys again: the menu opens and closes
		GameHarness.key(-6);
		assertTrue(((Boolean) GameHarness.get(GameHarness.scene(), "menuOpen")).booleanValue());
		GameHarness.key(-7);
	}

	@Test
	public void d_anEmptySlotLoadsNothingAndTheMainMenuLoadsTheSave() {
		assertTrue(GameHarness.script(new String[] { "disBand", "changeNpcAtt 0 \"金钱\" 50" }));
		// 回主菜单 is the last entry: up from the first; -5 confirms the prompt
		GameHarness.key(-6);
		GameHarness.key(-1);
		GameHarness.key(-5);
		assertTrue(game.menuActive);
		GameHarness.key(-5);
		assertTrue(GameHarness.waitScene(1));
		// 读取存档
		GameHarness.key(-2);
		GameHarness.key(-5);
		assertTrue(GameHarness.waitScene(8));
		assertEquals(1, ((Integer) GameHarness.get(game, "saveMode")).intValue());
		GameHarness.key(-5);
		GameHarness.frames(3);
		assertFalse(game.saveDone);
		assertEquals(8, game.mode);
		// back to the menu, which was kept under the slots
		GameHarness.key(-7);
		assertEquals(1, game.mode);
		assertTrue(GameHarness.scene() instanceof MenuScene);
		GameHarness.key(-5);
		assertTrue(GameHarness.waitScene(8));
		GameHarness.key(-2);
		GameHarness.key(-5);
		assertTrue(GameHarness.waitScene(3));
		assertSavedGame();
	}

	/** The slot shows the month and day in words, then the place. */
	@Test
	public void e_theLabelNamesTheMonthAndTheDayInWords() throws Exception {
		Method format = MainCanvas.class.getDeclaredMethod("formatSaveDate", new Class[] { String.class });
		format.setAccessible(true);
		String[][] cases = {
			{ "51年1月1日   华山", "正月初一" },
			{ "51年3月10日   京城", "三月初十" },
			{ "52年10月15日   洛阳", "十月十五" },
			{ "52年11月21日   扬州", "十一月廿一" },
			{ "53年12月30日   大理", "腊月三十" },
		};
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][1], format.invoke(game, new Object[] { cases[i][0] }));
			assertEquals(cases[i][0].substring(cases[i][0].indexOf(' ') + 1), game.dateLabel);
		}
	}
}
