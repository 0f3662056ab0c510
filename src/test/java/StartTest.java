/*
 * Walks the start of the game on one canvas in name order; each test starts where the previous one
 * left the menu. Fire at the title turns music on and opens the menu, and the menu's selection is
 * then read from the scene. The last test picks exit and checks that the game thread has stopped.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, the main menu, help, about and exit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	static MainCanvas game;

	@BeforeClass
	public static void startGame() {
		game = GameHarness.start();
	}

	@Test
	public void a_titleAsksForMusicThenShowsTheMenu() {
		assertEquals(0, game.mode);
		assertFalse(MidiPlayer.enabled);
		GameHarness.key(-5);
		assertTrue(MidiPlayer.enabled);
		assertTrue(GameHarness.waitScene(1));
		assertTrue(GameHarness.scene() instanceof MenuScene);
		assertEquals(0, selected());
	}

	@Test
	public void b_upAndDownSkipTheHiddenSettingsRow() {
		// From row 0, three downs reach 3 and a fourth jumps to 5, so row 4 is never selected; up
		// from 0 wraps to 5.
		GameHarness.key(-2);
		GameHarness.key(-2);
		GameHarness.key(-2);
		assertEquals(3, selected());
		GameHarness.key(-2);
		assertEquals(5, selected());
		GameHarness.key(-1);
		assertEquals(3, selected());
		GameHarness.key(-2);
		GameHarness.key(-2);
		assertEquals(0, selected());
		GameHarness.key(-1);
		assertEquals(5, selected());
	}

	@Test
	public void c_helpScrollsByFiveLinesAndGoesBack() {
		// From 5, one down wraps to 0 and two more reach 2, the help row.
		GameHarness.key(-2);
		GameHarness.key(-2);
		GameHarness.key(-2);
		assertEquals(2, selected());
		GameHarness.key(-5);
		assertEquals(1, subState());
		GameHarness.key(-2);
		// One down scrolls five lines; two ups return to 0, so scrolling stops at the top.
		assertEquals(5, scroll());
		GameHarness.key(-1);
		GameHarness.key(-1);
		assertEquals(0, scroll());
		GameHarness.key(-7);
		assertEquals(0, subState());
	}

	@Test
	public void d_aboutOpensAndGoesBack() {
		GameHarness.key(-2);
		assertEquals(3, selected());
		GameHarness.key(-5);
		assertEquals(1, subState());
		// About closes with -6, help with -7.
		GameHarness.key(-6);
		assertEquals(0, subState());
	}

	@Test
	public void e_exitEndsTheGame() {
		// From 3, one down skips the hidden row and reaches 5, exit.
		GameHarness.key(-2);
		GameHarness.key(-5);
		GameHarness.frames(5);
		assertFalse(((Thread) GameHarness.get(game, "gameThread")).isAlive());
	}

	private static int selected() {
		return ((Integer) GameHarness.get(GameHarness.scene(), "selectedIndex")).intValue();
	}

	private static int subState() {
		// subState is static, so it is read from the class.
		return ((Integer) GameHarness.get(MenuScene.class, "subState")).intValue();
	}

	private static int scroll() {
		return ((Integer) GameHarness.get(GameHarness.scene(), "scrollOffset")).intValue();
	}
}
