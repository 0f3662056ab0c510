import static org.junit.Assert.*;

import org.junit.Test;

public class TitleNoMusicTest {
	@Test
	public void noToTheMusicQuestionTurnsTheMusicOff() {
		GameHarness.start();
		GameHarness.key(-7);
		assertFalse(MidiPlayer.enabled);
		assertEquals(0, MidiPlayer.volume);
		assertTrue(GameHarness.waitScene(1));
	}
}
