/*
 * Drives each small game the way a player reaches it on the map. openAction walks the map to a
 * room, a person and an action, using the route pathTo finds, and waitGame waits for the game
 * scene to load. The tests then press keys until the result panel shows, and leave closes it.
 * scriptResult reads the value the calling script stored under "r", and endScript ends that
 * script. One game, started once with the opening played, is shared by every test in name order,
 * so later tests rely on earlier ones: e mixes the herbs c leaves, and f uses the ore d gathered.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The seven small games, each started from its room action in 华山 as a player starts it: the
 * refusals, the play with keys, the result, the rewards and skill, the days, and the script that
 * reads the result back on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmallGamesTest {
	static MainCanvas game;
	static Hero hero;

	@BeforeClass
	public static void startGame() {
		game = GameHarness.newGame();
		// The opening has to finish first so that waitScene(3) and the map helpers find the city
		// map.
		assertTrue(GameHarness.playOpening());
		hero = game.hero;
	}

	@Test
	public void a_medicineIsRefusedWithoutHerbsAndWithoutGold() {
		int gold = Hero.gold;
		int day = MainCanvas.gameDay;
		// Opening the medicine game takes 30 gold at once; the refused recipe and leaving with -7
		// give none of it back and pass no days.
		openAction(45, 0, 4);
		waitGame(4);
		assertEquals(gold - 30, Hero.gold);
		Vector recipes = (Vector) GameHarness.get(GameHarness.scene(), "menuItems");
		// Two recipes are listed, and the first one is refused here because the bag holds no herbs
		// yet.
		assertEquals(2, recipes.size());
		GameHarness.key(-5);
		assertEquals("药材不足，不能配制此药。", result()[0]);
		assertEquals(2, intField("sceneState"));
		GameHarness.key(-5);
		assertFalse(showing());
		GameHarness.key(-7);
		assertTrue(GameHarness.waitScene(3));
		assertEquals(day, MainCanvas.gameDay);
		assertEquals(gold - 30, Hero.gold);

		// With 20 gold, below the 30 fee, the game never opens: a message shows, the mode stays 3
		// and gold is untouched; gold is restored afterwards for the later tests.
		Hero.gold = 20;
		openAction(45, 0, 4);
		assertTrue(game.messageActive);
		assertEquals("金钱不足", ((String[]) GameHarness.get(game, "messageLines"))[0]);
		assertEquals(3, game.mode);
		assertEquals(20, Hero.gold);
		GameHarness.key(-5);
		Hero.gold = gold;
	}

	@Test
	public void b_forgingIsRefusedWithoutOre() {
		// This runs before any ore has been mined, so forging is refused with a message and starts
		// no script.
		openAction(4, 69, 7);
		assertTrue(game.messageActive);
		assertEquals("矿石不够", ((String[]) GameHarness.get(game, "messageLines"))[0]);
		assertNull(game.dialog);
		assertEquals(3, game.mode);
		GameHarness.key(-5);
	}

	@Test
	public void c_herbGatheringGivesHerbsAndNoOre() {
		int day = MainCanvas.gameDay;
		int skill = hero.skillMine;
		openAction(5, 0, 26);
		// Herb counts sit in itemCounts by index, and index i is item id i + 1 in bag category 4;
		// resultCode is their sum.
		waitGame(6);
		walkGrid();
		int[] counts = (int[]) GameHarness.get(GameHarness.scene(), "itemCounts");
		int total = 0;
		for (int i = 0; i < counts.length; i++) {
			total += counts[i];
			assertEquals(counts[i], Hero.getItemCount(4, i + 1));
		}
		assertEquals(total, Assets.resultCode);
		assertEquals(0, Hero.getItemCount(0, 11));
		assertEquals(skill + 1, hero.skillMine);
		// The skill rises by 1 during the game and by this gain on leaving; with a total of 12 and
		// a skill of 6 the gain is |12 - 6| / 10 + 1 = 1.
		int gain = Math.abs(total - hero.skillMine) / 10 + 1;
		leave(-5);
		assertEquals(skill + 1 + gain, hero.skillMine);
		assertEquals(day + 2, MainCanvas.gameDay);
		assertEquals(total, scriptResult());
		endScript();
		// One 黄精 and one 续断 stack, for the medicine below, sit in the bag before the ore.
		keepOne(3);
		keepOne(10);
	}

	@Test
	public void d_miningGivesOreInThePinnedStack() {
		int day = MainCanvas.gameDay;
		openAction(5, 0, 6);
		waitGame(1);
		// The skill is read after the game loads, and the formula below is checked against that
		// value.
		int skill = hero.skillMine;
		walkGrid();
		int collected = intField("collected");
		assertEquals(collected, Assets.resultCode);
		assertEquals(collected, Hero.getItemCount(0, 11));
		// Integer division truncates toward zero, so a poor haul can lower the skill: with a skill
		// of 30 and 5 ore collected, 30 + (-25) / 10 + 1 = 29, while a skill of 7 and 20 ore gives
		// 7 + 1 + 1 = 9.
		assertEquals(Math.min(100, skill + (collected - skill) / 10 + 1), hero.skillMine);
		// With nothing collected there is no ore stack for the pinned index to follow.
		if (collected > 0) {
			assertEquals(Hero.findItemIndex(0, 11), Hero.pinnedIndex);
		}
		leave(-5);
		assertEquals(day + 2, MainCanvas.gameDay);
		assertEquals(collected, scriptResult());
		endScript();
	}

	@Test
	public void e_aWrongOrderFailsAndTheRightOneMixesTheMedicine() {
		int day = MainCanvas.gameDay;
		int skill = hero.skillHeal;
		openAction(45, 0, 4);
		waitGame(4);
		// With both herbs now in the bag, the same recipe enters state 0 instead of the refusal
		// seen in the first test; a second fire opens the board in state 1.
		GameHarness.key(-5);
		assertEquals(0, intField("sceneState"));
		// The solution is copied because the next game deals a new one, which is why it is read
		// again before the second attempt.
		int[] answer = (int[]) Assets.solution.clone();
		assertEquals(2, answer.length);
		GameHarness.key(-5);
		assertEquals(1, intField("sceneState"));
		// Picking the two herbs in reverse order fails, keeps both herbs and still passes three
		// days and adds 2 healing skill.
		pick(answer[1]);
		pick(answer[0]);
		assertEquals("配药失败", result()[0]);
		assertEquals(0, Assets.resultCode);
		assertEquals(1, Hero.getItemCount(4, 3));
		assertEquals(1, Hero.getItemCount(4, 10));
		leave(-5);
		assertEquals(skill + 2, hero.skillHeal);
		assertEquals(day + 3, MainCanvas.gameDay);

		openAction(45, 0, 4);
		waitGame(4);
		GameHarness.key(-5);
		answer = (int[]) Assets.solution.clone();
		GameHarness.key(-5);
		pick(answer[0]);
		pick(answer[1]);
		assertEquals("获得金创药", result()[0]);
		assertEquals(1, Assets.resultCode);
		assertEquals(1, Hero.getItemCount(1, 1));
		assertEquals(0, Hero.getItemCount(4, 3));
		assertEquals(0, Hero.getItemCount(4, 10));
		// Six days in all: three for the failed mix and three for this one.
		leave(-5);
		assertEquals(day + 6, MainCanvas.gameDay);
		// Both herb stacks before the ore are gone, and the pinned index follows the ore.
		assertEquals(Hero.findItemIndex(0, 11), Hero.pinnedIndex);
	}

	@Test
	public void f_forgingTakesTheOreAndGivesAWeapon() {
		// The ore the forge takes grows with the skill: a skillForge of 10 needs 32.
		int needed = 30 + hero.skillForge / 5;
		if (Hero.getItemCount(0, 11) < needed) {
			// Category 0's item table is loaded for the new Item and released after it has been
			// added.
			Item.loadTable(0);
			hero.addItem(new Item(11, 0), needed);
			Item.releaseTable(0);
		}
		int ore = Hero.getItemCount(0, 11);
		// capSlot4 is not in this list.
		int[] caps = { hero.capSlot0, hero.capSlot1, hero.capSlot2, hero.capSlot3, hero.capSlot5, hero.capSlot6 };
		int weapons = Hero.weaponItems.size();
		int skill = hero.skillForge;
		int day = MainCanvas.gameDay;
		openAction(4, 69, 7);
		waitGame(5);
		// Ore and caps are read as soon as the game loads, so the ore is taken at the start of
		// forging.
		int left = Hero.getItemCount(0, 11);
		int[] after = { hero.capSlot0, hero.capSlot1, hero.capSlot2, hero.capSlot3, hero.capSlot5, hero.capSlot6 };
		Screen forge = GameHarness.scene();
		// Polls every 20 ms, up to 3000 times: when the current hole is not yet done, its key code
		// is below 100, and the ball's x is within blockX - 10 to blockX + 20, it presses the
		// hole's own key code.
		for (int i = 0; i < 3000 && !showing(); i++) {
			int index = intField("holeIndex");
			int[][] holes = (int[][]) GameHarness.get(forge, "holeData");
			int x = intField("ballOffset") + index * intField("holeSpacing");
			int blockX = intField("blockX");
			if (holes[index][2] == 0 && holes[index][0] < 100 && x >= blockX - 10 && x <= blockX + 20) {
				game.keyPressed(holes[index][0]);
			}
			sleep(20);
		}
		int hits = intField("successCount");
		String[] lines = result();
		leave(-5);
		// At least 20 hits give a weapon, appended as the last element of weaponItems and named on
		// the result's last line.
		assertTrue(hits >= 20);
		assertEquals(weapons + 1, Hero.weaponItems.size());
		Item weapon = (Item) Hero.weaponItems.lastElement();
		assertEquals(weapon.id, Assets.resultCode);
		assertEquals("获得: " + weapon.name, last(lines));
		assertEquals(ore - needed, left);
		assertArrayEquals(caps, after);
		assertEquals(skill + 5, hero.skillForge);
		assertEquals(day + 5, MainCanvas.gameDay);
		assertEquals(weapon.id, scriptResult());
		endScript();
	}

	@Test
	public void g_huntingAddsTheCatchAndCountsItsKinds() {
		int day = MainCanvas.gameDay;
		int skill = hero.skillHunt;
		openAction(5, 0, 5);
		waitGame(0);
		// Once a slot holds an animal in state 2, its number key is pressed (49 is '1', so slot 0
		// is '1'); the loop stops after two presses.
		int[] animals = (int[]) GameHarness.get(GameHarness.scene(), "slotAnimals");
		int[] states = (int[]) GameHarness.get(GameHarness.scene(), "slotStates");
		int caught = 0;
		for (int i = 0; i < 200 && caught < 2; i++) {
			for (int slot = 0; slot < 9; slot++) {
				if (animals[slot] > 0 && states[slot] == 2) {
					game.keyPressed(49 + slot);
					caught++;
					break;
				}
			}
			sleep(20);
		}
		// The arrows left are spent so the hunt ends and shows its result.
		shootEmpty();
		waitShowing();
		int[] counts = (int[]) GameHarness.get(GameHarness.scene(), "caughtCounts");
		int kinds = 0;
		// Index i of caughtCounts is the bag-0 item with id ids[i]; for example, index 0 is item
		// 5.
		int[] ids = { 5, 3, 1, 4, 2 };
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0) {
				kinds++;
			}
			assertEquals(counts[i], Hero.getItemCount(0, ids[i]));
		}
		assertTrue(kinds > 0);
		// Counted from 0, not from the weapon id the forge left.
		assertEquals(kinds, Assets.resultCode);
		// The hunting result is closed with key 49, not fire.
		leave(49);
		assertEquals(skill + 5, hero.skillHunt);
		assertEquals(day + 2, MainCanvas.gameDay);
		assertEquals(kinds, scriptResult());
		endScript();
	}

	@Test
	public void h_drinkingCountsTheCupsUntilDrunk() {
		// The rival's energy rises by half the cups, rounded down: 13 cups add 6.
		Role rival = findPerson(1, 63);
		int energy = rival.energy;
		int day = MainCanvas.gameDay;
		int skill = hero.skillDrink;
		openAction(1, 63, 12);
		// The action first says its lines, which must be read through before the game opens.
		endSay();
		waitGame(2);
		assertSame(rival, Assets.role);
		// Two fires per frame, the second only while the drinker is not yet drunk, for at most 30
		// frames.
		for (int i = 0; i < 30 && intField("drunkLevel") < 100; i++) {
			game.keyPressed(-5);
			if (intField("drunkLevel") < 100) {
				game.keyPressed(-5);
			}
			GameHarness.frames(1);
		}
		int cups = intField("drinkCount");
		assertTrue(cups >= 10);
		assertEquals("饮酒: " + cups, result()[0]);
		assertEquals(energy + cups / 2, rival.energy);
		leave(-5);
		assertEquals(cups, Assets.resultCode);
		assertEquals(skill + 2, hero.skillDrink);
		assertEquals(day + 1, MainCanvas.gameDay);
		assertEquals(cups, scriptResult());
		endScript();
	}

	@Test
	public void i_stealingOnTargetPaysAndOffTargetIsCaught() {
		int day = MainCanvas.gameDay;
		int gold = Hero.gold;
		int skill = hero.skillSneak;
		openAction(4, 13, 11);
		waitGame(3);
		// The first stop fixes fillY and the second fixes sliderX, and with it the result.
		stopDot(true);
		int fillY = intField("fillY");
		stopDot(true);
		waitShowing();
		int sliderX = intField("sliderX");
		// Averages two distances from the point (128, 131), doubles it and scales it by barLength;
		// + binds tighter than >>, so the sum is halved. With sliderX 158 and both y values at
		// 171, each distance is 50, and a barLength of 200 gives 2 * 50 * 100 / 200 = 50.
		int expected = 2 * ((int) Math.sqrt(square(sliderX - 128) + square(fillY - 131)) + (int) Math.sqrt(square(sliderX - 128) + square(intField("targetY") - 131)) >> 1) * 100 / intField("barLength");
		assertEquals(expected, intField("resultScore"));
		// Code 2 pays 100 + 2 * skill gold (a skill of 10 pays 120), code 3 gives a treasure.
		assertTrue(Assets.resultCode == 2 || Assets.resultCode == 3);
		if (Assets.resultCode == 2) {
			assertEquals("获得金钱: " + (100 + 2 * skill), result()[0]);
			assertEquals(gold + 100 + 2 * skill, Hero.gold);
		} else {
			assertTrue(result()[0].startsWith("获得宝物: "));
		}
		leave(-5);
		assertNull(Assets.role);
		assertEquals(day + 1, MainCanvas.gameDay);
		// Only a caught thief hears from the script.
		for (int i = 0; i < 30 && game.dialog != null; i++) {
			GameHarness.frames(1);
		}
		assertNull(game.dialog);

		openAction(4, 13, 11);
		waitGame(3);
		// Stopping off target both times gets the thief caught, code 0, and one more day passes.
		stopDot(false);
		stopDot(false);
		waitShowing();
		assertEquals("被发现", result()[0]);
		assertEquals(0, Assets.resultCode);
		leave(-5);
		assertEquals(day + 2, MainCanvas.gameDay);
		assertEquals(0, scriptResult());
		endScript();
	}

	/** From wherever the map is, goes back to the city view, opens the room of that type, picks the person and runs the action. */
	private static void openAction(int roomType, int kind, int action) {
		// First clears any message or script left from an earlier test, then backs out with -7
		// until the map shows the city view (screenState 0).
		assertTrue(GameHarness.waitScene(3));
		for (int i = 0; i < 30 && (game.messageActive || game.dialog != null); i++) {
			press(-5);
		}
		GameMenu map = (GameMenu) GameHarness.scene();
		for (int i = 0; i < 5 && map.screenState != 0; i++) {
			press(-7);
		}
		int[] path = pathTo(map, roomType);
		for (int i = 0; i < path.length; i++) {
			press(path[i]);
		}
		assertEquals(roomType, map.rooms[map.selectedIndex].roomType);
		press(-5);
		assertEquals(1, map.screenState);
		RoomMenu room = map.currentRoom;
		// Steps with -3 through the room's people, then with -2 through the options, at most 10
		// presses each, until the wanted kind and action are selected.
		for (int i = 0; i < 10 && ((Role) room.items.elementAt(room.selectedIndex)).kind != kind; i++) {
			press(-3);
		}
		assertEquals(kind, ((Role) room.items.elementAt(room.selectedIndex)).kind);
		press(-5);
		endSay();
		assertEquals(2, map.screenState);
		Vector options = (Vector) GameHarness.get(room, "menuOptions");
		for (int i = 0; i < 10 && ((Integer) options.elementAt(room.selectedOption)).intValue() != action; i++) {
			press(-2);
		}
		assertEquals(action, ((Integer) options.elementAt(room.selectedOption)).intValue());
		press(-5);
	}

	/** The arrow keys that move the map's selection to the room of that type, found as the map moves it: to the nearest room in the key's direction. */
	private static int[] pathTo(GameMenu map, int roomType) {
		// Breadth-first search over rooms: from holds -2 for unvisited, -1 for the start, or else
		// the room reached from. Since from is set before a room is queued, each room is queued
		// once and count slots suffice.
		int[] moves = { -4, -3, -2, -1 };
		int count = map.rooms.length;
		int[] from = new int[count];
		int[] key = new int[count];
		int[] queue = new int[count];
		for (int i = 0; i < count; i++) {
			from[i] = -2;
		}
		from[map.selectedIndex] = -1;
		queue[0] = map.selectedIndex;
		int head = 0;
		int tail = 1;
		while (head < tail && map.rooms[queue[head]].roomType != roomType) {
			int at = queue[head++];
			for (int m = 0; m < moves.length; m++) {
				int best = at;
				int bestDist = 1000;
				for (int i = 0; i < count; i++) {
					int dx = map.rooms[i].areaId - map.rooms[at].areaId;
					int dy = map.rooms[i].tier - map.rooms[at].tier;
					boolean across = Math.abs(dx) > Math.abs(dy);
					// Key -4 looks toward larger areaId, -3 toward smaller, -2 toward larger tier,
					// -1 toward smaller. A room exactly diagonal (|dx| == |dy|) lies in no
					// direction. Of the rooms ahead, the nearest by |dx| + |dy| is chosen; with
					// none, best stays at the current room, which is already visited.
					boolean ahead = m == 0 ? dx > 0 && across : m == 1 ? dx < 0 && across : m == 2 ? dy > 0 && Math.abs(dx) < Math.abs(dy) : dy < 0 && Math.abs(dx) < Math.abs(dy);
					if (i != at && ahead && Math.abs(dx) + Math.abs(dy) < bestDist) {
						bestDist = Math.abs(dx) + Math.abs(dy);
						best = i;
					}
				}
				if (from[best] == -2) {
					from[best] = at;
					key[best] = moves[m];
					queue[tail++] = best;
				}
			}
		}
		assertTrue("no way to room " + roomType, head < tail);
		int steps = 0;
		// The path is rebuilt backwards along from: its length is counted first, then the keys are
		// filled from the end. If the start room already matches, the path is empty.
		for (int i = queue[head]; from[i] >= 0; i = from[i]) {
			steps++;
		}
		int[] path = new int[steps];
		for (int i = queue[head]; from[i] >= 0; i = from[i]) {
			path[--steps] = key[i];
		}
		return path;
	}

	private static Role findPerson(int roomType, int kind) {
		assertTrue(GameHarness.waitScene(3));
		GameMenu map = (GameMenu) GameHarness.scene();
		for (int i = 0; i < map.rooms.length; i++) {
			for (int j = 0; map.rooms[i].roomType == roomType && j < map.rooms[i].items.size(); j++) {
				if (((Role) map.rooms[i].items.elementAt(j)).kind == kind) {
					return (Role) map.rooms[i].items.elementAt(j);
				}
			}
		}
		fail("nobody of kind " + kind + " in room " + roomType);
		// Not reached, since fail throws.
		return null;
	}

	/** Waits for the small game of that mode to load and finish its title. */
	private static void waitGame(int mode) {
		assertTrue(GameHarness.waitScene(6));
		assertEquals(mode, Assets.mode);
		// Waits at most 100 frames for firstFrame to clear.
		for (int i = 0; i < 100 && ((Boolean) GameHarness.get(GameHarness.scene(), "firstFrame")).booleanValue(); i++) {
			GameHarness.frames(1);
		}
	}

	/** Presses the key that closes the result panel and waits for the map. */
	private static void leave(int key) {
		assertTrue(showing());
		GameHarness.key(key);
		assertTrue(GameHarness.waitScene(3));
	}

	/** Waits until the script that started the game has read its result into r. */
	private static int scriptResult() {
		for (int i = 0; i < 100; i++) {
			if (game.dialog != null) {
				// kept is the runner's table of stored values; polls up to 100 frames until "r"
				// appears.
				Object r = ((Hashtable) GameHarness.get(game.dialog, "kept")).get("r");
				if (r != null) {
					return ((Integer) r).intValue();
				}
			}
			GameHarness.frames(1);
		}
		fail("the script did not read getSmallResult");
		return 0;
	}

	/** Presses fire through what the script says until it has ended. */
	private static void endScript() {
		for (int i = 0; i < 30 && game.dialog != null; i++) {
			GameHarness.key(-5);
		}
		assertNull(game.dialog);
	}

	/** Presses fire through the lines said before the script goes on. */
	private static void endSay() {
		for (int i = 0; i < 10 && game.dialog != null && game.mode == 3 && ((Boolean) GameHarness.get(game, "textScrolling")).booleanValue(); i++) {
			GameHarness.key(-5);
		}
	}

	/** Walks the hidden grid, each step to a neighbour that can be entered, until the result shows. */
	private static void walkGrid() {
		int[] moves = { -4, -2, -3, -1 };
		for (int i = 0; i < 60 && !showing(); i++) {
			// Cycles through the four arrows in turn, one per frame, for at most 60 presses.
			game.keyPressed(moves[i % 4]);
			GameHarness.frames(1);
		}
		waitShowing();
	}

	/** Spends the arrows left on an empty slot. */
	private static void shootEmpty() {
		int[] animals = (int[]) GameHarness.get(GameHarness.scene(), "slotAnimals");
		int slot = 0;
		// Expects at least one slot without an animal and takes the first.
		while (animals[slot] > 0) {
			slot++;
		}
		for (int i = 0; i < 40; i++) {
			game.keyPressed(49 + slot);
		}
	}

	/** Presses fire when the moving axis is on its target (or off it). */
	private static void stopDot(boolean onTarget) {
		int phase = intField("phase");
		// Polls every 10 ms, at most 400 times, until the phase changes. Below phase 2 nothing is
		// pressed, and it only waits.
		for (int i = 0; i < 400 && intField("phase") == phase; i++) {
			boolean hit;
			if (phase == 2) {
				int y = intField("fillY");
				int top = intField("targetY");
				// A hit needs the mover inside the target band, 8 pixels in from the start; the
				// far end allows for the mover's size (11 or 19) and a 16-pixel margin.
				hit = y >= top + 8 && y + 11 <= top + intField("innerWidth") + 16;
			} else {
				int x = intField("sliderX");
				int left = intField("targetX");
				hit = x >= left + 8 && x + 19 <= left + intField("barWidth") + 16;
			}
			if (hit == onTarget && phase >= 2) {
				game.keyPressed(-5);
			}
			sleep(10);
		}
	}

	/** Picks herb kind k (1 to 10) on the board, where cell k - 1 holds it. */
	private static void pick(int kind) {
		// Moves the cursor with -4 while it is below the kind's cell and with -3 while it is
		// above.
		while (intField("cursorSlot") < kind - 1) {
			game.keyPressed(-4);
		}
		while (intField("cursorSlot") > kind - 1) {
			game.keyPressed(-3);
		}
		game.keyPressed(-5);
	}

	/** Leaves exactly one herb of that kind in the bag. */
	private static void keepOne(int id) {
		int index = Hero.findItemIndex(4, id);
		if (index < 0) {
			hero.addItem(new Item(id, 4), 1);
			Item.releaseTable(4);
		} else {
			int tier = Role.tabCursor;
			// The sale runs with Role.tabCursor set to 2, and the earlier value is put back
			// afterwards.
			Role.tabCursor = 2;
			hero.sellItems(index, Hero.bagCounts[index] - 1);
			Role.tabCursor = tier;
		}
	}

	/** Presses a key and lets one frame pass. */
	private static void press(int key) {
		game.keyPressed(key);
		// One frame lets the scene act on the key before the next check.
		GameHarness.frames(1);
	}

	private static void waitShowing() {
		for (int i = 0; i < 100 && !showing(); i++) {
			GameHarness.frames(1);
		}
		assertTrue(showing());
	}

	private static boolean showing() {
		// Valid only while a small game is the scene.
		return ((Assets) GameHarness.scene()).showingResult;
	}

	/** The result's lines, which some games fill just after they show the result. */
	private static String[] result() {
		for (int i = 0; i < 10 && ((Assets) GameHarness.scene()).resultLines == null; i++) {
			GameHarness.frames(1);
		}
		// Can still be null if no lines appear within 10 frames.
		return ((Assets) GameHarness.scene()).resultLines;
	}

	private static String last(String[] lines) {
		return lines[lines.length - 1];
	}

	private static int intField(String name) {
		return ((Integer) GameHarness.get(GameHarness.scene(), name)).intValue();
	}

	private static long square(int value) {
		// Widened to long so the product cannot overflow an int.
		return (long) value * value;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so the callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
