import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The card battle as a player meets it after a new game: the tutorial of the opening, a spar (切磋)
 * and a teach (教导) in the tavern, an npcFight, a won attack (袭击) with a team, and last a lost
 * stage-0 fight that ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static MainCanvas game;

	@BeforeClass
	public static void startNewGame() {
		game = GameHarness.newGame();
	}

	static BattleScreen battle() {
		Screen scene = GameHarness.scene();
		return scene instanceof BattleScreen ? (BattleScreen) scene : null;
	}

	static Object of(String name) {
		return GameHarness.get(battle(), name);
	}

	static int field(String name) {
		return ((Integer) of(name)).intValue();
	}

	static boolean flag(String name) {
		return ((Boolean) of(name)).booleanValue();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The battle takes keys inside keyPressed itself. */
	static void press(int key) {
		game.keyPressed(key);
	}

	/** Lets the game run in short steps until the loaded battle's field has the value (30 s at most). */
	static boolean waitFor(String name, int value) {
		for (int i = 0; i < 1500; i++) {
			if (battle() != null && battle().state == 1 && field(name) == value) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	/** Presses fire (on the talk before it) until a battle has loaded and takes keys. */
	static void fireUntilBattle() {
		for (int i = 0; i < 300 && (battle() == null || battle().state != 1); i++) {
			press(-5);
			GameHarness.frames(1);
		}
		waitBattle();
	}

	/** Waits for the card choice of a round: the intro is over and the cards are dealt. */
	static void waitCardChoice() {
		for (int i = 0; i < 1500; i++) {
			if (field("screenState") == 1 && field("battleStage") == 1 && field("phase") == 0) {
				return;
			}
			sleep(20);
		}
		fail("no card choice");
	}

	/** Moves the cursor (right, wrapping) onto the slot and selects it with up. */
	static void select(int slot) {
		while (field("handCursor") != slot) {
			press(-4);
		}
		press(-1);
	}

	/** After the cards are played: true when the round comes to its damage, false on a draw. */
	static boolean untilDamage() {
		for (int i = 0; i < 3000; i++) {
			int phase = field("phase");
			if (phase == 7) {
				return true;
			}
			if (phase == 0) {
				return false;
			}
			sleep(5);
		}
		fail("the round does not end");
		return false;
	}

	/**
	 * Selects the hinted cards and plays them. The hint can name fewer than three (the
	 * triple-forming skill with two number cards left), so the first free cards make up three.
	 */
	static void playHint() {
		int[] hint = (int[]) ((int[]) of("hintSlots")).clone();
		for (int i = 0; i < hint.length; i++) {
			select(hint[i]);
		}
		int size = ((int[]) of("playerHand")).length;
		for (int slot = 0; slot < size && field("playerPickCount") < 3; slot++) {
			if ((field("playerMask") & 1 << slot) == 0) {
				select(slot);
			}
		}
		press(-5);
	}

	/**
	 * Plays the hinted cards each round until the result screen (2) or the game-over screen (3);
	 * a round takes some 3 s, a busy machine may double that.
	 */
	static int playOut() {
		for (int i = 0; i < 18000; i++) {
			int screen = field("screenState");
			if (screen >= 2) {
				return screen;
			}
			if (screen == 1 && field("battleStage") == 1 && field("phase") == 0) {
				playHint();
			}
			sleep(10);
		}
		fail("the fight does not end");
		return -1;
	}

	/** On the result screen: fire on each message and then once more, back to the map. */
	static void leaveResult() {
		for (int i = 0; i < 200 && game.mode == 5; i++) {
			if (flag("messageShowing") || field("resultTimer") >= 15) {
				press(-5);
			}
			sleep(20);
		}
		assertTrue(GameHarness.waitScene(3));
	}

	/** The attack (or defence) value of a fighter, as the battle rules count it. */
	static int power(Role fighter, int bonus) {
		int level = fighter.effPower + bonus;
		return 40 * level * (50 + level) / 50 + 70;
	}

	/** Damage of a round won by the attacker with no running skill on either side. */
	static int expectedDamage(Role attacker, int[] pick, int combo, Role defender) {
		int weapon = attacker.items != null && attacker.items[0] != null ? attacker.items[0].hp : 0;
		int armour = defender.items != null && defender.items[1] != null ? (defender.items[1].defense + defender.items[1].attack) / 15 : 0;
		int base = Math.max(1, power(attacker, weapon) / 2 - power(defender, armour) / 3);
		if (combo != 4) {
			return base;
		}
		Gesture skill = attacker.skills[pick[2] - 10];
		boolean matched = pick[0] == skill.offset[0] && pick[1] == skill.offset[1] || pick[0] == skill.offset[1] && pick[1] == skill.offset[0];
		return base * ((matched ? 15 : 10) + skill.level) / 10;
	}

	static String[] text() {
		return (String[]) GameHarness.get(game, "textLines");
	}

	/** Presses fire on the script's speech until it shows the line (or 10 s pass); the line shown. */
	static String sayUntil(String line) {
		for (int i = 0; i < 100; i++) {
			if (game.dialog != null && text() != null && text()[0].equals(line)) {
				return line;
			}
			if (game.dialog != null) {
				press(-5);
			}
			GameHarness.frames(1);
		}
		return text() == null ? null : text()[0];
	}

	static GameMenu map() {
		return (GameMenu) GameHarness.scene();
	}

	/**
	 * Waits (without a key, which the map would take) until a battle has loaded and the
	 * transition has opened, so that keys count.
	 */
	static void waitBattle() {
		for (int i = 0; i < 300 && (battle() == null || battle().state != 1 || !game.effectPlayer.ready); i++) {
			GameHarness.frames(1);
		}
		assertNotNull(battle());
	}

	@Test
	public void a_tutorialPlaysTheRoundOfEachPageThenTheOpeningGoesOn() {
		fireUntilBattle();
		assertEquals(4, BattleScreen.teachStage);
		assertEquals(8, ((String[][]) of("teachText")).length);
		int[] winners = new int[7];
		int[] damages = new int[7];
		for (int page = 0; page < 7; page++) {
			for (int i = 0; i < 500 && !flag("teachShowing"); i++) {
				sleep(20);
			}
			assertEquals(page, field("teachPage"));
			// fire turns the page's lines, then plays its round with the fixed cards
			while (flag("teachShowing")) {
				press(-5);
			}
			assertTrue(waitFor("phase", 7));
			winners[page] = field("roundWinner");
			damages[page] = field("damage");
		}
		assertTrue(waitFor("teachPage", 7));
		for (int i = 0; i < 100 && game.mode == 5; i++) {
			press(-5);
			GameHarness.frames(1);
		}
		// pages 0-4: triple, highest card, pair, run, triple win for the player; 5 and 6 lose to
		// the enemy's skill cards of level 1 and 2 with their patterns: base 10 * 16/10 and 17/10
		assertArrayEquals(new int[] { 2, 2, 2, 2, 2, 1, 1 }, winners);
		assertArrayEquals(new int[] { 10, 10, 10, 10, 10, 16, 17 }, damages);
		assertTrue(GameHarness.waitScene(3));
		assertEquals(game.hero.maxHealth, game.hero.health);
		assertEquals("孺子可教。方才那招剑法就传给你吧。", sayUntil("孺子可教。方才那招剑法就传给你吧。"));
		assertTrue(GameHarness.playOpening());
		assertEquals(8, game.hero.skills[0].gestureId);
	}

	@Test
	public void b_sparInTheTavernRefusesAFourthCardDrainsTheDamageAndTheScriptReadsTheResult() {
		GameHarness.enterRoom(1);
		GameHarness.pickPerson(63);
		GameHarness.choose(9);
		assertEquals("请赐教！", sayUntil("请赐教！"));
		fireUntilBattle();
		assertEquals(3, BattleScreen.teachStage);
		Role hero = game.hero;
		Npc rival = game.findOrCreateRole(63);
		int experience = ((Hero) hero).experience;
		int energy = rival.energy;
		// one fighter a side: the order is given without a key
		waitCardChoice();
		assertArrayEquals(new int[] { 1 }, (int[]) of("playerOrder"));
		assertSame(hero, of("playerFighter"));
		assertSame(rival, of("enemyFighter"));
		int[] hand = (int[]) ((int[]) of("playerHand")).clone();
		assertEquals(5, hand.length);
		// three cards with up, then up on a fourth is refused and down takes one back
		select(0);
		select(1);
		select(2);
		select(3);
		assertEquals(3, field("playerPickCount"));
		assertEquals(7, field("playerMask"));
		press(-2);
		assertEquals(3, field("playerPickCount"));
		select(2);
		press(-2);
		assertEquals(2, field("playerPickCount"));
		select(4);
		press(-5);
		assertArrayEquals(new int[] { hand[0], hand[1], hand[4] }, (int[]) of("playerPick"));
		// the first round that someone wins: its damage, then the loser's hp drains in steps
		while (!untilDamage()) {
			waitCardChoice();
			playHint();
		}
		boolean playerWon = field("roundWinner") == 2;
		Role winner = playerWon ? hero : (Role) rival;
		Role loser = playerWon ? (Role) rival : hero;
		int damage = field("damage");
		assertEquals(expectedDamage(winner, (int[]) of(playerWon ? "playerPick" : "enemyPick"), field(playerWon ? "playerCombo" : "enemyCombo"), loser), damage);
		// a tick takes max(60, damage / 10) off until the damage is spent or the hp is 0
		int start = loser.health;
		int end = Math.max(0, start - damage);
		int step = Math.max(60, damage / 10);
		int between = 0;
		while (field("phase") == 7 || field("phase") == 5) {
			int now = Math.max(0, loser.health);
			assertTrue(now == end || (start - now) % step == 0);
			if (now != start && now != end) {
				between++;
			}
			sleep(2);
		}
		assertEquals(end, Math.max(0, loser.health));
		assertTrue(damage <= step || between > 0);
		assertEquals(2, playOut());
		int result = BattleScreen.battleResult;
		assertTrue((result == 0) == (hero.health > 0));
		if (result == 0) {
			assertTrue(((Hero) hero).experience > experience);
		}
		// stage 3: the spar raises the rival's friendship by one
		assertEquals(energy + 1, rival.energy);
		leaveResult();
		String line = result == 0 ? "好功夫，佩服佩服！" : "胜败乃兵家常事，再接再厉。";
		assertEquals(line, sayUntil(line));
	}

	@Test
	public void c_teachWithTwoSkillCardsRefusesTheSecondAndTheMatchedPatternStrikesHarder() throws Exception {
		// a second skill, as a script gives it; the hero holds 剑法二 (pattern 2-4, level 2) first
		assertTrue(GameHarness.script(new String[] { "addSkill 0 7" }));
		Role hero = game.hero;
		assertEquals(7, hero.skills[1].gestureId);
		RoomMenu tavern = map().currentRoom;
		Npc pupil = game.findOrCreateRole(63);
		assertSame(pupil, tavern.items.elementAt(tavern.selectedIndex));
		int energy = pupil.energy;
		int day = MainCanvas.gameDay;
		// 教导 is offered in 自宅 and the sect rooms only, where no one stands in this city: the
		// room's action 15 itself, on the pupil selected in the tavern
		Method teach = RoomMenu.class.getDeclaredMethod("runAction", new Class[] { int.class });
		teach.setAccessible(true);
		teach.invoke(tavern, new Object[] { new Integer(15) });
		waitBattle();
		assertEquals(2, BattleScreen.teachStage);
		waitCardChoice();
		// this deal: both skill cards for the hero, a run 1-2-3 at best for the pupil
		System.arraycopy(new int[] { 2, 4, 6, 10, 11 }, 0, (int[]) of("playerHand"), 0, 5);
		System.arraycopy(new int[] { 1, 2, 3, 5, 7 }, 0, (int[]) of("enemyHand"), 0, 5);
		select(3);
		select(4);
		assertEquals(1, field("playerPickCount"));
		press(-5);
		assertEquals(8, field("playerMask"));
		select(0);
		select(1);
		press(-5);
		assertArrayEquals(new int[] { 2, 4, 10 }, (int[]) of("playerPick"));
		assertEquals(4, field("playerCombo"));
		assertEquals(2, field("enemyCombo"));
		boolean hit = false;
		boolean shaken = false;
		while (field("phase") != 7) {
			hit |= flag("defenderHit");
			shaken |= flag("shaking");
			sleep(2);
		}
		assertEquals(2, field("roundWinner"));
		assertEquals(2, field("attackerSkill"));
		assertTrue(hit);
		assertTrue(shaken);
		assertEquals(expectedDamage(hero, new int[] { 2, 4, 10 }, 4, pupil), field("damage"));
		assertEquals(2, playOut());
		// stage 2: friendship +3; a pupil that lost grows in one of its stats and says so
		assertEquals(energy + 3, pupil.energy);
		if (BattleScreen.battleResult == 0) {
			assertTrue(flag("messageShowing"));
			String[] lines = (String[]) of("messageLines");
			assertTrue(lines[0], lines[0].startsWith(pupil.name + "获得"));
		}
		leaveResult();
		assertEquals(day + 10, MainCanvas.gameDay);
	}

	@Test
	public void d_npcFightPutsTwoRolesAgainstEachOtherWithoutTheHero() {
		Npc watcher = game.findOrCreateRole(3);
		Npc brother = game.findOrCreateRole(2);
		// a wounded brother, so that the first round he loses ends the fight
		brother.health = 60;
		int experience = ((Hero) game.hero).experience;
		RoomMenu.selectedRoomId = 3;
		MainCanvas.pendingScript = "talk.s";
		assertEquals("万师兄，我们过几招给师弟看看！", sayUntil("万师兄，我们过几招给师弟看看！"));
		fireUntilBattle();
		assertEquals(5, BattleScreen.teachStage);
		waitCardChoice();
		assertSame(watcher, of("playerFighter"));
		assertSame(brother, of("enemyFighter"));
		assertFalse(flag("rewardsEnabled"));
		assertEquals(2, playOut());
		int[] gains = (int[]) of("statGains");
		for (int i = 0; i < gains.length; i++) {
			assertEquals(0, gains[i]);
		}
		leaveResult();
		assertEquals(experience, ((Hero) game.hero).experience);
		assertEquals(brother.maxHealth, brother.health);
	}

	@Test
	public void e_attackWithATeamOrdersItAndAWinGivesAnItem() {
		// two join the party, as talk.s does it once they are friends enough
		assertTrue(GameHarness.script(new String[] { "addTeam 1", "addTeam 2" }));
		assertEquals(3, game.teamMembers.length);
		Role hero = game.hero;
		Npc victim = game.findOrCreateRole(63);
		// a wounded victim, so that the first round the party wins ends the fight
		victim.health = 1;
		RoomMenu.selectedRoomId = 63;
		MainCanvas.pendingScript = "attack.s";
		assertEquals("你竟敢偷袭我！", sayUntil("你竟敢偷袭我！"));
		fireUntilBattle();
		assertEquals(0, BattleScreen.teachStage);
		assertTrue(BattleScreen.gameOverOnLoss);
		// three of the party against one: the hero first, fire again on him counts nothing, then
		// the third member; the one left gets the last number
		assertEquals(0, field("screenState"));
		press(-5);
		press(-5);
		assertArrayEquals(new int[] { 1, 0, 0 }, (int[]) of("playerOrder"));
		press(-2);
		press(-2);
		press(-5);
		assertArrayEquals(new int[] { 1, 3, 2 }, (int[]) of("playerOrder"));
		waitCardChoice();
		assertArrayEquals(new int[] { 1 }, (int[]) of("enemyOrder"));
		assertSame(hero, of("playerFighter"));
		assertEquals(2, playOut());
		assertEquals(0, BattleScreen.battleResult);
		// stage 0: a won attack gives a random item of steal.tb, shown once the result screen runs
		for (int i = 0; i < 100 && !flag("messageShowing"); i++) {
			sleep(20);
		}
		assertTrue(flag("messageShowing"));
		String[] lines = (String[]) of("messageLines");
		assertTrue(lines[0], lines[0].startsWith("获得") && lines[0].length() > 2);
		leaveResult();
		assertEquals("……我认栽了。", sayUntil("……我认栽了。"));
		assertEquals(victim.maxHealth, victim.health);
	}

	@Test
	public void f_aLostStageZeroFightAgainstFiveEndsTheGameAndGoesToTheMainMenu() {
		for (int i = 0; i < 100 && (game.dialog != null || game.messageActive); i++) {
			press(-5);
			GameHarness.frames(1);
		}
		GameHarness.startScript(new String[] { "onTeam 4 6 9", "onTeam 15 16 0", "fight 0 0 0" });
		waitBattle();
		assertEquals(5, ((int[]) of("enemyOrder")).length);
		press(-5);
		press(-2);
		press(-5);
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) of("playerOrder"));
		waitCardChoice();
		// the enemy order is drawn one number a tick and covers every slot once
		int[] order = (int[]) of("enemyOrder");
		int seen = 0;
		for (int i = 0; i < order.length; i++) {
			seen |= 1 << order[i];
		}
		assertEquals(62, seen);
		assertEquals(3, playOut());
		press(-5);
		assertTrue(GameHarness.waitScene(1));
		assertTrue(GameHarness.scene() instanceof MenuScene);
		assertNull(game.dialog);
		assertNull(game.extraRoles);
	}

	/**
	 * With an effect card already in hand, a fighter whose one leveled skill of its weapon type is
	 * past the card limit (id 36) draws a number card.
	 */
	@Test(timeout = 20000)
	public void g_aSkillPastTheCardLimitIsNeverDrawn() throws Exception {
		Gesture effect = new Gesture(28);
		effect.width = 4;
		effect.offset = new int[] { 1, 1 };
		Gesture past = new Gesture(37);
		past.width = 1;
		past.level = 9;
		past.offset = new int[] { 9, 9 };
		Npc fighter = new Npc();
		fighter.stance = 1;
		fighter.skills = new Gesture[] { effect, past };
		Method draw = BattleScreen.class.getDeclaredMethod("pickAction", new Class[] { int.class, Role.class, int[].class, int.class });
		draw.setAccessible(true);
		Object card = draw.invoke(new BattleScreen(), new Object[] { new Integer(0), fighter, new int[] { 1, 2, 3, 4, 10 }, new Integer(100) });
		assertTrue(((Integer) card).intValue() < 10);
	}
}
