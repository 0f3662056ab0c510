/*
 * Drives a new run through its first screens with keys and frames from GameHarness: declining
 * music, then starting a new game. The new game shows the map behind one of three hints before the
 * opening starts in city 6 with 1000 gold. Both tests share one game and run in name order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** No to the music question, then a new game: the loading screen with a hint, then the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadingTest {
	static MainCanvas game;

	@BeforeClass
	public static void startGame() {
		game = GameHarness.start();
	}

	@Test
	public void a_noToTheMusicQuestionTurnsTheMusicOff() {
		GameHarness.key(-7);
		assertFalse(MidiPlayer.enabled);
		assertEquals(0, MidiPlayer.volume);
		assertTrue(GameHarness.waitScene(1));
	}

	@Test
	public void b_newGameLoadsTheMapBehindAHint() {
		game.keyPressed(-5);
		// Loading advances over frames, so up to 50 are stepped until the game reaches mode 3.
		for (int i = 0; i < 50 && game.mode != 3; i++) {
			GameHarness.frames(1);
		}
		Screen map = GameHarness.scene();
		assertTrue(map instanceof GameMenu);
		assertEquals(0, map.state);
		assertTrue(map.visible);
		assertEquals(3, MainCanvas.clewTable.length);
		assertTrue(MainCanvas.clewTable[MainCanvas.clewIndex].length >= 2);
		assertTrue(GameHarness.waitScene(3));
		assertEquals(6, MainCanvas.currentSceneId);
		assertNotNull(game.dialog);
		assertEquals(1000, Hero.gold);
	}
}
