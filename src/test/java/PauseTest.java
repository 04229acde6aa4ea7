/*
 * Hides the game canvas behind a Form while a unit is selected, as an incoming call would, then
 * pauses and restarts the MIDlet through the host. The game must show pause state 31, take the
 * screen back after startApp and stay paused until SELECT returns it to the selection state 13 it
 * left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	@Test
	public void hiddenCanvasPausesAndSelectResumes() throws Exception {
		GameDriver d = GameDriver.stage1();
		d.cursorTo(2, 12);
		d.press(GameDriver.SELECT);
		d.waitState(13, 2000);

		// the phone takes the screen and pauses the MIDlet, then gives both back
		Display.getDisplay(d.midlet).setCurrent(new Form("call"));
		d.waitState(31, 2000);
		org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(d.midlet);
		host.pauseApp();
		host.startApp();
		Thread.sleep(300);
		assertSame(d.game, Display.getDisplay(d.midlet).getCurrent());
		// Being resumed by the host does not end the pause; only the key does.
		assertEquals(31, d.getInt("state"));
		d.press(GameDriver.SELECT);
		d.waitState(13, 2000);
	}
}
