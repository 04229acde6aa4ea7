/*
 * Turns music on with LEFT on the sound-option screen after the intro, where the player reports
 * state 0. It then goes to the title and back to options through entry 3, turns music off with
 * RIGHT and checks that the same player reports state 1 and has been dropped from the game's bgm
 * field.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
	@Test
	public void musicTurnsOnAfterTheIntroAndOffFromTheTitle() throws Exception {
		GameDriver d = new GameDriver();
		d.waitState(10, 15000);
		d.press(GameDriver.LEFT);
		assertEquals(Boolean.TRUE, d.get("musicOn"));
		// The reference is kept so the player can still be checked after the game clears its
		// field.
		Object sound = d.get("bgm");
		assertEquals(0, sound.getClass().getMethod("getState").invoke(sound));
		d.press(GameDriver.SELECT);
		d.waitState(1, 3000);
		d.press(GameDriver.SELECT);
		d.waitState(2, 3000);

		d.press(GameDriver.DOWN, 2);
		d.press(GameDriver.SELECT);
		d.waitState(10, 2000);
		d.press(GameDriver.RIGHT);
		assertEquals(Boolean.FALSE, d.get("musicOn"));
		// The values 0 and 1 are the player's own getState results, compared as they come.
		assertEquals(1, sound.getClass().getMethod("getState").invoke(sound));
		assertNull(d.get("bgm"));
		d.press(GameDriver.SOFT_RIGHT);
		d.waitState(2, 2000);
	}
}
