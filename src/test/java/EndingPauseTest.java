import static org.junit.Assert.*;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The pause (mode 11), entered when the host starts the MIDlet again after pausing it, and the
 * ending (mode 9): its story scrolls over /city/back.png and goes back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingPauseTest {
	static MainCanvas game;

	@BeforeClass
	public static void startGame() {
		game = GameHarness.start();
	}

	static Object musicPlayer() {
		return GameHarness.get(MidiPlayer.class, "player");
	}

	/** The host pauses the MIDlet, then starts it again; the game loop waits while paused. */
	static void pauseAndStart() {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(MainCanvas.paused);
		assertNull(musicPlayer());
		GameHarness.frames(2);
		int frame = MainCanvas.frameCounter;
		GameHarness.frames(3);
		assertEquals(frame, MainCanvas.frameCounter);
		try {
			MIDletBridge.getMIDletAccess().startApp();
		} catch (MIDletStateChangeException e) {
			throw new RuntimeException(e);
		}
		assertFalse(MainCanvas.paused);
		GameHarness.frames(2);
		assertTrue(MainCanvas.frameCounter > frame);
	}

	@Test
	public void a_theTitleIsNotPaused() {
		pauseAndStart();
		assertEquals(0, game.mode);
		assertEquals(2, ((Integer) GameHarness.get(game, "titleState")).intValue());
		GameHarness.key(-5);
		assertTrue(GameHarness.waitScene(1));
		GameHarness.key(-5);
		assertTrue(GameHarness.waitScene(3));
		assertTrue(GameHarness.playOpening());
	}

	@Test
	public void b_onlyTheRightSoftKeyResumesTheMapWithItsMusic() {
		Screen map = GameHarness.scene();
		assertNotNull(musicPlayer());
		pauseAndStart();
		GameHarness.frames(2);
		assertEquals(11, game.mode);
		GameHarness.key(-5);
		GameHarness.key(-6);
		GameHarness.key(-1);
		assertEquals(11, game.mode);
		assertNull(musicPlayer());
		GameHarness.key(-7);
		assertEquals(3, game.mode);
		assertSame(map, GameHarness.scene());
		assertNotNull(musicPlayer());
		// the map takes keys again
		GameHarness.key(-6);
		assertTrue(((Boolean) GameHarness.get(map, "menuOpen")).booleanValue());
		GameHarness.key(-7);
		assertFalse(((Boolean) GameHarness.get(map, "menuOpen")).booleanValue());
		// a second pause brings the music back as well
		pauseAndStart();
		GameHarness.frames(2);
		assertEquals(11, game.mode);
		GameHarness.key(-7);
		assertEquals(3, game.mode);
		assertNotNull(musicPlayer());
	}

	@Test
	public void c_musicTurnedOffStaysOffAfterThePause() {
		// the volume setting turned down to 0
		MainCanvas.soundPlayer.changeVolume(-MidiPlayer.volume);
		assertNull(musicPlayer());
		pauseAndStart();
		GameHarness.frames(2);
		GameHarness.key(-7);
		assertEquals(3, game.mode);
		assertNull(musicPlayer());
		MainCanvas.soundPlayer.changeVolume(20);
		assertNotNull(musicPlayer());
	}

	/** Quest 3 active and the hero in 京城 (city 1): the city's script (sence.s) ends the game. */
	@Test
	public void d_theQuestChainEndsTheStoryAndAKeyReturnsAtOnce() {
		assertTrue(GameHarness.script(new String[] { "addQuest 3" }));
		GameMenu map = (GameMenu) GameHarness.scene();
		// -7 on the map lists the cities to travel to; 京城 is the first
		GameHarness.key(-7);
		assertEquals(14, map.screenState);
		for (int i = 0; i < 10 && map.partyCursor != 0; i++) {
			GameHarness.key(-1);
		}
		game.keyPressed(-5);
		for (int i = 0; i < 200 && game.mode != 9; i++) {
			if (game.textScrolling) {
				game.keyPressed(-5);
			}
			GameHarness.frames(1);
		}
		assertEquals(9, game.mode);
		assertEquals(1, MainCanvas.currentSceneId);
		assertEquals(0, game.storyPage);
		assertNotNull(game.sceneBackground);
		assertNull(GameHarness.scene());
		// the quest is closed before the ending, so the city does not end the game again
		assertEquals(3, GameHarness.quest(3).status);
		assertTrue(game.storyLines[game.storyStartLine].startsWith("天下风云"));
		GameHarness.frames(5);
		assertTrue(game.storyScroll > 0);
		assertTrue(game.storyScroll < game.storyEnd);
		GameHarness.key(-5);
		assertEquals(1, game.mode);
		assertNull(game.sceneBackground);
		assertNull(game.storyLines);
		assertTrue(GameHarness.waitScene(1));
		assertTrue(GameHarness.scene() instanceof MenuScene);
	}

	/** The other ending, started as a script starts it: a pause keeps it, then it runs out. */
	@Test
	public void e_aPauseKeepsTheStoryWhichThenGoesBackToTheMenu() {
		assertTrue(GameHarness.script(new String[] { "loadEnd 1" }));
		for (int i = 0; i < 20 && game.mode != 9; i++) {
			GameHarness.frames(1);
		}
		assertEquals(9, game.mode);
		assertEquals(1, game.storyPage);
		assertNotNull(game.sceneBackground);
		GameHarness.frames(5);
		pauseAndStart();
		GameHarness.frames(2);
		assertEquals(11, game.mode);
		int scroll = game.storyScroll;
		GameHarness.frames(3);
		assertEquals(scroll, game.storyScroll);
		GameHarness.key(-7);
		assertEquals(9, game.mode);
		assertTrue(game.storyScroll > scroll);
		int end = game.storyEnd;
		for (int i = 0; i < end + 50 && game.mode == 9; i++) {
			GameHarness.frames(1);
		}
		assertEquals(1, game.mode);
		assertEquals(end, game.storyScroll);
		assertNull(game.sceneBackground);
		assertNull(game.storyLines);
		assertTrue(GameHarness.waitScene(1));
		assertTrue(GameHarness.scene() instanceof MenuScene);
	}
}
