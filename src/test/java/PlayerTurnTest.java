/*
 * Selects the leader, checks that its reachable tiles are highlighted and blink, and cancels. It
 * then moves the leader to (2, 10) and backs out of the action menu, which must return it to row
 * 12. Finally it moves again and waits. The leader must be marked done and drawn grey, and SELECT
 * on the map must then open the system menu in state 40.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class PlayerTurnTest {
	@Test
	public void moveStepBackWaitAndGreyOut() throws Exception {
		GameDriver d = GameDriver.stage1();
		Object leader = d.unit(0);
		d.cursorTo(2, 12);
		d.press(GameDriver.SELECT);
		d.waitState(13, 2000);
		// More than one tile means the unit can reach beyond its own tile.
		assertTrue(((Vector) d.get("moveHighlights")).size() > 1);
		boolean on = false, off = false;
		// Twenty samples 50 ms apart cover one second, enough to see the blink both on and off.
		for (int i = 0; i < 20; i++, Thread.sleep(50))
			if (((Boolean) d.get("blinkOn")).booleanValue())
				on = true;
			else
				off = true;
		assertTrue("the reachable tiles blink", on && off);
		d.press(GameDriver.SOFT_RIGHT);
		d.waitState(12, 2000);

		d.moveUnit(2, 12, 2, 10);
		assertEquals(2, GameDriver.getInt(leader, "tileX"));
		assertEquals(10, GameDriver.getInt(leader, "tileY"));
		assertEquals("待机", ((String[]) d.get("menuItems"))[0]);
		// The right soft key in the action menu undoes the move and reopens the move choice in
		// state 13.
		d.press(GameDriver.SOFT_RIGHT);
		d.waitState(13, 2000);
		assertEquals(12, GameDriver.getInt(leader, "tileY"));

		d.cursorTo(2, 10);
		d.press(GameDriver.SELECT);
		d.waitState(15, 5000);
		d.choose("待机");
		d.waitState(12, 2000);
		assertEquals(Boolean.TRUE, leader.getClass().getMethod("isDone").invoke(leader));
		// The pause gives the game time to draw the done unit, which turns its template animation
		// to grey.
		Thread.sleep(200);
		assertEquals(Boolean.FALSE, GameDriver.get(GameDriver.get(leader, "template"), "colour"));
		// Once the only selected unit is done, select on the cursor tile opens the system menu
		// instead.
		d.press(GameDriver.SELECT);
		d.waitState(40, 2000);
	}
}
