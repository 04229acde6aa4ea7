/*
 * Captures console output while the game starts, so it can check that no sprite failed to load. It
 * then checks that the intro shows a logo and that the title pointer starts at 1 and wraps both
 * ways between 1 and 5.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void introAndSoundOptionsLeadToTheTitleWhosePointerWraps() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Auto-flush makes everything printed so far visible in the buffer when it is read.
		System.setOut(new PrintStream(out, true));
		GameDriver d;
		try {
			d = new GameDriver();
			d.waitState(10, 15000);
			assertNotNull(d.get("logoImage"));
			d.press(GameDriver.SELECT);
			d.waitState(1, 3000);
			d.press(GameDriver.SELECT);
			d.waitState(2, 3000);
		} finally {
			// Restored in finally, so a failed start does not leave the console redirected for
			// later tests.
			System.setOut(console);
		}
		assertFalse(out.toString(), out.toString().contains("create sprite error."));
		assertEquals(1, d.getInt("titleCursor"));
		// Five DOWNs from entry 1 visit 2 through 5 and wrap back to 1.
		int[] down = { 2, 3, 4, 5, 1 };
		for (int i = 0; i < down.length; i++) {
			d.press(GameDriver.DOWN);
			assertEquals(down[i], d.getInt("titleCursor"));
		}
		d.press(GameDriver.UP);
		assertEquals(5, d.getInt("titleCursor"));
	}
}
