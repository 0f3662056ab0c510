/*
 * Plays one new game through GameHarness and drives its city map with key codes sent straight to
 * MainCanvas.keyPressed, checking the map's fields after each step. The helpers keep the screen
 * states in step: enter leaves state 1 with a room open, pick leaves state 2 with a person's
 * options, choose runs one option, and toMap backs out to state 0. The game and map are shared, so
 * tests run in name order and put back the health, level bits and room counts they change.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The city map after the opening of a new game: the HUD, the arrows, rooms and their people, a
 * person's actions, the travel list and the in-game menu. Each test starts and ends on the map
 * of 华山 (city 6), except the travel, the save screen and the way back to the main menu, which
 * come last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	static MainCanvas game;
	static GameMenu map;

	@BeforeClass
	public static void playTheOpening() {
		game = GameHarness.newGame();
		assertTrue(GameHarness.playOpening());
		map = (GameMenu) GameHarness.scene();
		assertEquals(6, map.cityId);
		assertEquals(0, map.screenState);
	}

	static void press(int key) {
		game.keyPressed(key);
	}

	static RoomMenu enter(int type) {
		RoomMenu room = GameHarness.enterRoom(type);
		assertEquals(1, map.screenState);
		assertEquals(type, room.roomType);
		return room;
	}

	/**
	 * Returns the option ids the person of that kind offers; tests compare its toString, e.g. "[8,
	 * 1, 22]" for kind 66 in the shop.
	 */
	static Vector pick(int kind) {
		Vector options = GameHarness.pickPerson(kind);
		assertEquals(2, map.screenState);
		return options;
	}

	static void choose(int action) {
		GameHarness.choose(action);
	}

	static void toMap() {
		// Stops at state 0 rather than pressing a fixed number of times, since a -7 on the map
		// itself opens the travel list (state 14), as k_travelListOffersTheUnlockedCitiesOnly
		// shows.
		for (int i = 0; i < 5 && map.screenState != 0; i++) {
			press(-7);
		}
		assertEquals(0, map.screenState);
	}

	/**
	 * The hero is kind 0, so kinds(room, 0) tells whether he is inside.
	 */
	static int kinds(RoomMenu room, int kind) {
		int count = 0;
		for (int i = 0; i < room.items.size(); i++) {
			if (((Role) room.items.elementAt(i)).kind == kind) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void a_hudShowsHealthCityAndDate() {
		Image screen = Image.createImage(240, 320);
		map.paintContent(screen.getGraphics());
		int[] pixel = new int[1];
		// Pixel (40, 5) lies inside the health bar at full health.
		screen.getRGB(pixel, 0, 1, 40, 5, 1, 1);
		// The bar is 71 px at full health, from x 31.
		assertEquals(0xE5002A, pixel[0] & 0xFFFFFF);
		HeroScreensTest.Recorder text = new HeroScreensTest.Recorder();
		map.paintContent(text);
		assertTrue(text.text.toString().indexOf("\u534e\u5c71\n") >= 0);
		game.hero.health = game.hero.maxHealth / 2;
		screen = Image.createImage(240, 320);
		map.paintContent(screen.getGraphics());
		// At half health the bar ends near x 31 + 71 / 2 = 66, so x 68 must no longer show the
		// bar's colour.
		screen.getRGB(pixel, 0, 1, 31 + 71 / 2 + 2, 5, 1, 1);
		assertTrue((pixel[0] & 0xFFFFFF) != 0xE5002A);
		game.hero.health = game.hero.maxHealth;
	}

	@Test
	public void b_arrowsGoToTheNearestRoomThatWay() {
		// Starting at room 0 (type 3), each keys[i] moves the selection to the nearest room that
		// way, and types[i] is the room type it must land on.
		int[] keys = { -4, -2, -3, -2, -1, -1, -3 };
		int[] types = { 1, 4, 3, 5, 4, 1, 3 };
		map.selectedIndex = 0;
		assertEquals(3, map.rooms[0].roomType);
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals("key " + i, types[i], map.rooms[map.selectedIndex].roomType);
		}
		press(-3);
		assertEquals(3, map.rooms[map.selectedIndex].roomType);
	}

	@Test
	public void c_roomsListTheirPeopleAndTheirOptions() {
		RoomMenu shop = enter(4);
		assertEquals(1, kinds(shop, 66));
		assertEquals(1, kinds(shop, 69));
		assertEquals(1, kinds(shop, 13));
		assertEquals("[8, 1, 22]", pick(66).toString());
		press(-7);
		assertEquals("[8, 7]", pick(69).toString());
		press(-7);
		assertEquals("[18, 13, 8, 9, 11]", pick(13).toString());
		toMap();
		enter(1);
		assertEquals("[8, 0]", pick(67).toString());
		toMap();
		enter(3);
		assertEquals("[2, 0]", pick(0).toString());
		toMap();
		enter(45);
		assertEquals("[4]", pick(0).toString());
		toMap();
	}

	@Test
	public void d_leavingARoomTakesTheHeroOut() {
		// Each of these room types lists the hero while he is inside; leaving drops him from the
		// list and clears the room's cityImage.
		int[] types = { 3, 45, 5 };
		for (int i = 0; i < types.length; i++) {
			RoomMenu room = enter(types[i]);
			assertEquals(1, kinds(room, 0));
			press(-7);
			assertEquals(0, map.screenState);
			assertEquals(0, kinds(room, 0));
			assertNull(room.cityImage);
		}
	}

	@Test
	public void e_talkRunsTalkSAndReturnsToTheRoom() {
		enter(1);
		pick(63);
		choose(8);
		assertEquals("talk.s", game.dialog.script.fileName);
		// Pages through talk.s with -5, at most 20 times, until neither a dialog nor a message is
		// up.
		for (int i = 0; i < 20 && (game.dialog != null || game.messageActive); i++) {
			GameHarness.key(-5);
		}
		assertNull(game.dialog);
		assertEquals(1, map.screenState);
		toMap();
	}

	@Test
	public void f_viewShowsThePersonsPageAndItsTabs() {
		enter(1);
		pick(63);
		choose(18);
		assertEquals(4, map.screenState);
		assertEquals(63, map.viewedNpc.kind);
		assertEquals(0, Role.tabCursor);
		HeroScreensTest.Recorder page = new HeroScreensTest.Recorder();
		map.paintContent(page);
		assertTrue(page.text.toString().indexOf(map.viewedNpc.name) >= 0);
		press(-4);
		assertEquals(1, Role.tabCursor);
		map.paintContent(new HeroScreensTest.Recorder());
		press(-7);
		assertEquals(2, map.screenState);
		toMap();
	}

	@Test
	public void g_kind50ShowsTheEvaluationAndTheTitles() {
		RoomMenu inn = enter(1);
		assertEquals("[20, 21]", pick(50).toString());
		choose(20);
		// Reads the room's panelLines field by name; the joined lines are checked only by their
		// start and end.
		String[] lines = (String[]) GameHarness.get(inn, "panelLines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		assertTrue(text.toString().startsWith("\u6c5f\u6e56\u6392\u540d\u7b2c"));
		assertTrue(text.toString().endsWith("\u6c5f\u6e56\u5c0f\u867e\u7c73\u554a\uff01"));
		press(-7);
		assertEquals(Boolean.FALSE, GameHarness.get(inn, "panelVisible"));
		choose(21);
		assertEquals(Boolean.TRUE, GameHarness.get(inn, "panelVisible"));
		assertNull(GameHarness.get(inn, "panelLines"));
		press(-7);
		toMap();
	}

	/** Bits 0, 18 and 20 name no title, and bits past 20 none that the text reads. */
	@Test
	public void h_theEvaluationSkipsBitsWithoutATitle() {
		RoomMenu inn = enter(1);
		pick(50);
		// Bits 0, 18 and 20 add no title, so the first level ends like the lone bit 25, which lies
		// past 20; bit 5 beside bit 20 gives its own title.
		int[] levels = { 1 | 1 << 18 | 1 << 20, 1 << 25, 1 << 20 | 1 << 5 };
		String[] titles = { "\u6c5f\u6e56\u5c0f\u867e\u7c73", "\u6c5f\u6e56\u5c0f\u867e\u7c73", "\u5999\u624b\u56de\u6625" };
		for (int i = 0; i < levels.length; i++) {
			Hero.savedLevel = levels[i];
			choose(20);
			String[] lines = (String[]) GameHarness.get(inn, "panelLines");
			StringBuffer text = new StringBuffer();
			for (int j = 0; j < lines.length; j++) {
				text.append(lines[j]);
			}
			assertTrue(text.toString(), text.toString().indexOf("null") < 0);
			assertTrue(text.toString(), text.toString().endsWith(titles[i] + "\u554a\uff01"));
			press(-7);
		}
		Hero.savedLevel = 0;
		toMap();
	}

	@Test
	public void j_menuOpensItsEntries() {
		press(-6);
		assertTrue(map.menuOpen);
		// -5 on each of the first four menu entries opens states 3, 6, 7 and 12; -7 returns to the
		// map with the menu still open, and -2 moves on.
		int[] states = { 3, 6, 7, 12 };
		for (int i = 0; i < states.length; i++) {
			press(-5);
			assertEquals(states[i], map.screenState);
			press(-7);
			assertEquals(0, map.screenState);
			assertTrue(map.menuOpen);
			press(-2);
		}
		// After the loop the cursor is on entry 4: -2 goes to 5, the next -2 skips 6 for 7, and -1
		// from 7 goes back to 5.
		press(-2);
		assertEquals(5, map.menuCursor);
		press(-2);
		assertEquals(7, map.menuCursor);
		press(-1);
		assertEquals(5, map.menuCursor);
		press(-7);
		assertFalse(map.menuOpen);
	}

	@Test
	public void k_travelListOffersTheUnlockedCitiesOnly() {
		// With the script's setting for city 2 in place, -7 on the map opens the travel list
		// offering cities 0 and 2 to 6.
		assertTrue(GameHarness.script(new String[] { "lockSence 2 0" }));
		press(-7);
		assertEquals(14, map.screenState);
		assertEquals("[0, 2, 3, 4, 5, 6]", toString(map.partyIndex));
		// The cursor holds a city id from that list: from 5, -2 gives 6, then wraps to 0 and,
		// passing the absent 1, reaches 2; -1 from 2 returns to 0.
		assertEquals(5, map.partyCursor);
		press(-2);
		assertEquals(6, map.partyCursor);
		press(-2);
		press(-2);
		assertEquals(2, map.partyCursor);
		press(-1);
		assertEquals(0, map.partyCursor);
		press(-7);
		assertEquals(0, map.screenState);
		assertTrue(GameHarness.script(new String[] { "lockSence 2 1" }));
	}

	static String toString(int[] values) {
		StringBuffer s = new StringBuffer("[");
		for (int i = 0; i < values.length; i++) {
			s.append(i > 0 ? ", " : "").append(values[i]);
		}
		return s.append(']').toString();
	}

	/**
	 * Placing the people of 华山 anew when 自宅 is the only room below its cap: none of them may
	 * live there, so they stay out of the rooms.
	 */
	@Test(timeout = 20000)
	public void ka_onlyTheHomeLeftTakesNoOneElse() {
		// Keeps each room's occupant count, then fills every room except the type 3 one to its
		// cap.
		RoomMenu home = null;
		int[] offsets = new int[map.rooms.length];
		for (int i = 0; i < map.rooms.length; i++) {
			offsets[i] = map.rooms[i].occupants;
			if (map.rooms[i].roomType == 3) {
				home = map.rooms[i];
			} else {
				map.rooms[i].occupants = map.rooms[i].maxOccupants;
			}
		}
		int people = home.items.size();
		// A fresh two-word visitedMask lets assignNpcs place the people again; the old mask and
		// counts are put back afterwards.
		long[] placed = map.visitedMask;
		map.visitedMask = new long[2];
		map.assignNpcs();
		// The type 3 room must keep the same list, taking none of the people shut out of the full
		// rooms.
		assertEquals(people, home.items.size());
		map.visitedMask = placed;
		for (int i = 0; i < map.rooms.length; i++) {
			map.rooms[i].occupants = offsets[i];
		}
	}

	@Test
	public void l_travelGoesToTheCity() {
		map = GameHarness.travel(5);
		assertEquals(5, map.cityId);
		assertEquals(5, game.hero.sectId);
		assertEquals(5, MainCanvas.currentSceneId);
		HeroScreensTest.Recorder text = new HeroScreensTest.Recorder();
		map.paintContent(text);
		assertTrue(text.text.toString().indexOf("\u5927\u7406\n") >= 0);
		press(-4);
		assertEquals(1, map.rooms[map.selectedIndex].roomType);
	}

	/**
	 * A new month (MainCanvas.advanceTime) moves every free person to 大理 and places them anew:
	 * more than its five rooms hold, so each room stops at its cap and the pick range empties.
	 */
	@Test
	public void la_roomsStopTakingPeopleAtTheirCap() {
		int before = 0;
		for (int i = 0; i < map.rooms.length; i++) {
			before += map.rooms[i].occupants;
		}
		// Every person of kind up to 63 with sect 0 goes to city 5, more than its rooms hold.
		for (int i = 0; i < game.roles.length; i++) {
			if (game.roles[i].kind <= 63 && game.roles[i].sect == 0) {
				game.roles[i].sectId = 5;
			}
		}
		map.assignNpcs();
		int placed = 0;
		for (int i = 0; i < map.rooms.length; i++) {
			assertTrue(map.rooms[i].roomType + ": " + map.rooms[i].occupants, map.rooms[i].occupants <= map.rooms[i].maxOccupants);
			placed += map.rooms[i].occupants;
		}
		assertTrue(before < placed);
		// Five rooms, each filled to a cap of four: 5 * 4 = 20.
		assertEquals(5 * 4, placed);
	}

	@Test
	public void m_saveAndLoadOpenTheSlotScreen() {
		// From the top of the menu, 4 presses of -2 reach the save entry and 5 the load entry;
		// saveMode is 0 for the first and 1 for the second.
		int[] entries = { 4, 5 };
		for (int i = 0; i < entries.length; i++) {
			press(-6);
			for (int j = 0; j < entries[i]; j++) {
				press(-2);
			}
			press(-5);
			assertTrue(GameHarness.waitScene(8));
			assertEquals(i, ((Integer) GameHarness.get(game, "saveMode")).intValue());
			// -7 leaves the slots (mode 8) for the same map object, whose menu stays open until
			// the next -7.
			GameHarness.key(-7);
			assertTrue(GameHarness.waitScene(3));
			assertSame(map, GameHarness.scene());
			press(-7);
			assertFalse(map.menuOpen);
		}
	}

	@Test
	public void n_backToTheMainMenuAsksFirst() {
		press(-6);
		press(-1);
		assertEquals(7, map.menuCursor);
		press(-5);
		// -5 asks first; -7 refuses and keeps mode 3, while -5 on a fresh prompt leads to the main
		// menu (scene 1).
		assertTrue(game.menuActive);
		press(-7);
		assertFalse(game.menuActive);
		assertEquals(3, game.mode);
		press(-5);
		assertTrue(game.menuActive);
		press(-5);
		assertTrue(GameHarness.waitScene(1));
		assertTrue(GameHarness.scene() instanceof MenuScene);
	}
}
