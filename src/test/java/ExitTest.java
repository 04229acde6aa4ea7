/*
 * From the title, one UP wraps the pointer from entry 1 to the last entry, as LaunchTest shows,
 * and selecting it must stop the game loop and destroy the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEntryDestroysTheMidlet() throws Exception {
		GameDriver d = GameDriver.toTitle();
		d.press(GameDriver.UP);
		// the MIDlet may be gone before the key comes up
		d.display().keyPressed(GameDriver.SELECT);
		long end = System.currentTimeMillis() + 3000;
		// Polls every 20 ms for up to 3 seconds until the host no longer reports this MIDlet as
		// current.
		while (org.microemu.MIDletBridge.getCurrentMIDlet() == d.midlet && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(Boolean.FALSE, d.get("running"));
		assertNotSame(d.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
