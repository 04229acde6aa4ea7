/*
 * Opens the help list from the title, where two UPs wrap the pointer to entry 4 and lead to state
 * 3. Each of the five entries shows text in state 8, must page to its end and back, and must
 * return to the list on the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpPagesOpenAndPage() throws Exception {
		GameDriver d = GameDriver.toTitle();
		d.press(GameDriver.UP, 2);
		d.press(GameDriver.SELECT);
		d.waitState(3, 3000);
		String[] entries = { "游戏简介", "操作说明", "游戏指南", "制作组", "关于" };
		for (int i = 0; i < entries.length; i++) {
			d.choose(entries[i]);
			d.waitState(8, 3000);
			int pages = d.getInt("lastPage");
			assertTrue(d.getInt("textLength") > 0);
			// One press more than the page count shows that paging stops at lastPage.
			d.press(GameDriver.DOWN, pages + 1);
			assertEquals(pages, d.getInt("textPage"));
			if (i == 2)
				assertTrue(pages > 1);
			d.press(GameDriver.UP);
			// Pages count from 1, so a one-page text stays on page 1 when UP is pressed.
			assertEquals(Math.max(1, pages - 1), d.getInt("textPage"));
			d.press(GameDriver.SOFT_RIGHT);
			d.waitState(3, 3000);
		}
		d.press(GameDriver.SOFT_RIGHT);
		d.waitState(2, 3000);
	}
}
