import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void titleAsksForMusicThenShowsTheMenu() {
		MainCanvas game = GameHarness.start();
		assertEquals(0, game.mode);
		GameHarness.key(-5);
		assertTrue(MidiPlayer.enabled);
		assertTrue(GameHarness.waitScene(1));
		assertTrue(GameHarness.scene() instanceof MenuScene);
	}
}
