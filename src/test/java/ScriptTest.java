import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The script engine and the story scripts in the order a player meets them: the opening
 * (huashan1.s) up to and after the teaching fight, the sister's talk (talk.s) and the engine's
 * rules on a tiny script of src/test/resources. The small games' scripts are run in SmallGamesTest,
 * and the ending that sence.s starts in 京城 in EndingPauseTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static MainCanvas game;

	@BeforeClass
	public static void startNewGame() {
		game = GameHarness.newGame();
	}

	static int requestedMode() {
		return ((Integer) GameHarness.get(game, "requestedMode")).intValue();
	}

	/**
	 * Presses fire while a line, a message or the NPC panel shows and waits while the letterbox
	 * moves; returns when the script has ended or waits for something else.
	 */
	static void readThrough() {
		for (int i = 0; i < 100 && game.dialog != null; i++) {
			GameHarness.frames(1);
			if (game.textScrolling || game.messageActive || MainCanvas.npcPanelActive) {
				GameHarness.key(-5);
			} else if (game.dialog.state == 2 && !game.blackRectPending) {
				return;
			}
		}
	}

	/** Presses fire until the line shown has been read. */
	static void readLine() {
		Object line = GameHarness.get(game, "textLines");
		for (int i = 0; i < 5 && game.textScrolling && GameHarness.get(game, "textLines") == line; i++) {
			GameHarness.key(-5);
		}
	}

	@Test
	public void a_newGameRunsHuashan1ToTheTeachingFight() {
		assertEquals("huashan1.s", game.dialog.script.fileName);
		boolean letterbox = false;
		boolean panel = false;
		for (int i = 0; i < 100 && requestedMode() != 5; i++) {
			GameHarness.frames(1);
			letterbox |= game.blackRectActive;
			panel |= MainCanvas.npcPanelActive;
			if (game.textScrolling || MainCanvas.npcPanelActive) {
				GameHarness.key(-5);
			}
		}
		assertTrue(letterbox);
		assertTrue(panel);
		assertFalse(game.blackRectActive);
		assertEquals(4, BattleScreen.teachStage);
		assertTrue(GameHarness.waitScene(5));
		assertEquals("huashan1.s", game.dialog.script.fileName);
		assertEquals(2, game.dialog.state);
	}

	@Test
	public void b_afterTheFightHuashan1ResumesUntilItsEnd() {
		ScriptRunner opening = game.dialog;
		assertTrue(GameHarness.playOpening());
		assertEquals(3, opening.state);
		assertTrue(game.hero.hasSkill(8));
		assertEquals(1, GameHarness.quest(1).status);
		assertEquals(1, GameMenu.logIndex);
		assertTrue((GameMenu.teamFlags & 1 << 1) != 0);
	}

	@Test
	public void c_theSistersTalkSetsQuest1AndGivesQuest2() {
		GameMenu map = (GameMenu) GameHarness.scene();
		for (int i = 0; i < map.rooms.length; i++) {
			for (int j = 0; j < map.rooms[i].items.size(); j++) {
				if (((Role) map.rooms[i].items.elementAt(j)).kind == 1) {
					map.selectedIndex = i;
				}
			}
		}
		GameHarness.key(-5);
		RoomMenu room = map.currentRoom;
		for (int i = 0; i < 10 && ((Role) room.items.elementAt(room.selectedIndex)).kind != 1; i++) {
			GameHarness.key(-3);
		}
		GameHarness.key(-5);
		// 谈话 is the third action of a person.
		GameHarness.key(-2);
		GameHarness.key(-2);
		int gold = Hero.gold;
		GameHarness.key(-5);
		assertEquals("talk.s", game.dialog.script.fileName);
		readThrough();
		// The quest page that addQuest opened holds the script until it is closed.
		assertEquals(12, map.screenState);
		assertEquals(2, game.dialog.state);
		assertEquals(gold + 100, Hero.gold);
		assertEquals(3, GameHarness.quest(1).status);
		assertEquals(2, GameMenu.logIndex);
		assertEquals(1, GameHarness.quest(2).status);
		GameHarness.key(-5);
		assertNull(game.dialog);
	}

	@Test
	public void d_runnersOfOneScriptKeepTheirPlacesAndValues() {
		assertNull(Script.load("none.s"));
		Script script = Script.load("rules.s");
		int status = GameHarness.quest(3).status;
		game.runScript(script);
		GameHarness.frames(3);
		ScriptRunner first = game.dialog;
		// The first line fails (there is no quest 99) and is skipped; the say waits.
		assertEquals(status, GameHarness.quest(3).status);
		assertEquals(2, first.state);
		assertTrue(game.textScrolling);
		// A second runner of the same script waits behind the line shown, then starts at the top
		// and says its own line while the first keeps its place.
		game.runScript(script);
		ScriptRunner second = game.dialog;
		assertSame(first, second.parent);
		readLine();
		assertEquals(2, second.state);
		assertTrue(game.textScrolling);
		assertEquals(2, first.state);
		assertEquals(status, GameHarness.quest(3).status);
		// The second jumps on its kept 7 and ends; the first resumes after its own say, without
		// saying it again, and does the same.
		readLine();
		GameHarness.frames(3);
		assertEquals(3, second.state);
		assertEquals(3, first.state);
		assertFalse(game.textScrolling);
		assertNull(game.dialog);
		assertEquals(7, GameHarness.quest(3).status);
	}
}
