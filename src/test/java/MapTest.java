/*
 * Checks that the map view scrolls with the cursor, that STAR jumps to a faction-1 unit and that
 * POUND opens inspect state 61 for the unit under the cursor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
	@Test
	public void cursorScrollsNextUnitAndInspectPanel() throws Exception {
		GameDriver d = GameDriver.stage1();
		d.cursorTo(2, 12);
		assertEquals(0, d.getInt("viewX"));
		d.cursorTo(14, 12);
		// With 15 columns of 24 pixels on a 240-pixel screen, the view stops at 360 − 240 = 120.
		assertEquals(15 * 24 - 240, d.getInt("viewX"));

		d.press(GameDriver.STAR);
		// The grid is indexed [column][row], so the unit found is the one under the cursor.
		Object unit = ((Object[][]) d.get(d.get("map"), "cells"))[d.getInt("cursorCol")][d.getInt("cursorRow")];
		assertNotNull(unit);
		assertEquals(1, GameDriver.getInt(unit, "faction"));

		d.press(GameDriver.POUND);
		d.waitState(61, 2000);
		assertSame(unit, d.get("inspectUnit"));
		d.press(GameDriver.SOFT_RIGHT);
		d.waitState(12, 2000);
	}
}
