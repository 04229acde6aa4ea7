/*
 * Sets the leader's (serial 0) health to zero on stage 1, then expects the defeat message and a
 * return to title state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatTest {
	@Test
	public void losingTheLeaderReturnsToTheTitle() throws Exception {
		GameDriver d = GameDriver.stage1();
		d.unit(0).getClass().getDeclaredField("health").setShort(d.unit(0), (short) 0);
		assertEquals("游戏失败", d.message(3000));
		d.waitState(2, 5000);
	}
}
