/*
 * Starts a new game and checks the stage 1 intro message, the starting forces and the multi-page
 * dialog. It then checks that the scripted events run by themselves in states 82, 83 and 60. It
 * also checks what those events leave behind, the stat boost for ending a move in the marked area,
 * and the archer's class change once round 2 begins.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameOpensStage1AndItsScriptedEventsHappen() throws Exception {
		GameDriver d = GameDriver.toTitle();
		d.press(GameDriver.SELECT);
		d.waitState(30, 3000);
		assertTrue(d.getInt("textLength") > 0);
		d.press(GameDriver.SELECT);
		// The stage message is shown in state 81 before dialog state 80 begins.
		assertEquals("第一关", d.message(3000));
		d.waitState(80, 10000);
		assertEquals(5, ((java.util.Vector) d.get("playerUnits")).size());
		assertEquals(4, ((java.util.Vector) d.get("enemyUnits")).size());
		assertTrue(d.getInt("pageCount") > 1);
		while (d.getInt("state") == 80)
			d.press(GameDriver.SELECT);
		// scripted move, area blink and scripted battle run by themselves
		d.waitState(82, 3000);
		d.waitState(83, 10000);
		d.waitState(60, 10000);
		d.waitMap(30000);
		Object wolf = d.unit(11);
		assertEquals(9, GameDriver.getInt(wolf, "tileX"));
		assertEquals(8, GameDriver.getInt(wolf, "tileY"));
		assertEquals(1, GameDriver.getInt(d.unit(12), "priority"));
		Object warrior = d.unit(13);
		assertTrue(GameDriver.getInt(warrior, "health") < GameDriver.getInt(warrior, "maxHealth"));

		// a player unit that ends its move in the area gets a stat boost
		Object leader = d.unit(0);
		int attack = GameDriver.getInt(leader, "attack");
		d.moveUnit(2, 12, 3, 10);
		d.choose("待机");
		assertEquals("格拉海德能力增加", d.message(3000));
		// The area boost adds exactly 2 to the leader's attack.
		assertEquals(attack + 2, GameDriver.getInt(leader, "attack"));
		d.press(GameDriver.SELECT);

		// from round 2 on, the archer changes class
		d.waitMap(3000);
		d.systemMenu("结束回合");
		long end = System.currentTimeMillis() + 90000;
		// Waits through every message until the class-change one; each wait gets only the time
		// left of the 90 seconds.
		while (!"兰马洛克角色转职".equals(d.message(end - System.currentTimeMillis())))
			Thread.sleep(100);
		assertEquals(2, d.getInt("roundNumber"));
		assertEquals(2, GameDriver.getInt(d.unit(2), "kind"));
	}
}
