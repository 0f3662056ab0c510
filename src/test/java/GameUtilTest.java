import static org.junit.Assert.*;

import org.junit.Test;

public class GameUtilTest {
	@Test
	public void randomIntStaysWithinItsHalfOpenRange() {
		boolean low = false;
		boolean high = false;
		for (int i = 0; i < 1000; i++) {
			int value = GameUtil.randomInt(1, 4);
			assertTrue(value >= 1 && value <= 3);
			low |= value == 1;
			high |= value == 3;
		}
		assertTrue(low && high);
		assertEquals(5, GameUtil.randomInt(5, 5));
		assertEquals(5, GameUtil.randomInt(5, 2));
	}
}
