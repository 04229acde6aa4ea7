/*
 * Puts the leader 20 points below its maximum health, then has the priest (serial 4) act in place
 * at (1, 12) and heal. Target state 17 must pick the leader with the priest in mode 4. The heal's
 * pending number must account exactly for the health the leader gained, and the priest must end
 * its turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HealTest {
	@Test
	public void priestHealsAnAlly() throws Exception {
		GameDriver d = GameDriver.stage1();
		Object priest = d.unit(4), leader = d.unit(0);
		int health = GameDriver.getInt(leader, "maxHealth") - 20;
		leader.getClass().getDeclaredField("health").setShort(leader, (short) health);

		d.moveUnit(1, 12, 1, 12);
		d.choose("治疗");
		d.waitState(17, 2000);
		assertEquals(4, GameDriver.getInt(priest, "mode"));
		assertSame(leader, d.get("targetUnit"));
		d.press(GameDriver.SELECT);
		d.waitState(12, 2000);
		// The first pending number holds 2 and 12 in its first two slots and the amount in its
		// third, which is what the leader's health grew by.
		int[][] shown = (int[][]) d.get("pendingNumbers");
		assertEquals(2, shown[0][0]);
		assertEquals(12, shown[0][1]);
		assertTrue(shown[0][2] > 0);
		assertEquals(health + shown[0][2], GameDriver.getInt(leader, "health"));
		assertEquals(Boolean.TRUE, priest.getClass().getMethod("isDone").invoke(priest));
	}
}
