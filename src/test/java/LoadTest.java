/*
 * First expects loading to fail with no saved game, then starts stage 1, moves the leader to (2,
 * 10) and saves after the opening trigger has fired. It returns to the title and loads again. The
 * loaded game must restore the stage, the round, the remaining triggers, the leader's tile and its
 * done flag, and the enemies in their saved order.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class LoadTest {
	@Test
	public void loadRestoresTheSavedGame() throws Exception {
		GameDriver d = GameDriver.toTitle();
		d.press(GameDriver.DOWN);
		d.press(GameDriver.SELECT);
		// The test expects the record store to be empty here; the failed load falls back to title
		// state 2.
		assertEquals("读取失败", d.message(2000));
		d.waitState(2, 5000);

		d.newGame();
		d.playOpening();
		d.moveUnit(2, 12, 2, 10);
		d.choose("待机");
		d.waitState(12, 2000);
		Object[] before = ((Vector) d.get("enemyUnits")).toArray();
		// the opening trigger has fired; the four left are saved
		assertNull(((Object[]) d.get("triggers"))[0]);
		d.systemMenu("保存进度");
		assertEquals("保存成功", d.message(2000));
		d.waitState(12, 5000);
		d.systemMenu("主菜单");
		d.waitState(2, 2000);

		d.press(GameDriver.DOWN);
		d.press(GameDriver.SELECT);
		assertEquals("读取成功", d.message(2000));
		d.waitState(12, 5000);
		assertEquals(1, d.getInt("stageNumber"));
		assertEquals(1, d.getInt("roundNumber"));
		// Only the four triggers still pending are restored, not the fired one.
		assertEquals(4, ((Object[]) d.get("triggers")).length);
		Object leader = d.unit(0);
		assertEquals(10, GameDriver.getInt(leader, "tileY"));
		assertEquals(Boolean.TRUE, leader.getClass().getMethod("isDone").invoke(leader));
		Vector enemies = (Vector) d.get("enemyUnits");
		assertEquals(before.length, enemies.size());
		// Enemies come back in the same order with the same serial, health and column.
		for (int i = 0; i < before.length; i++) {
			assertEquals(GameDriver.getInt(before[i], "serial"), GameDriver.getInt(enemies.elementAt(i), "serial"));
			assertEquals(GameDriver.getInt(before[i], "health"), GameDriver.getInt(enemies.elementAt(i), "health"));
			assertEquals(GameDriver.getInt(before[i], "tileX"), GameDriver.getInt(enemies.elementAt(i), "tileX"));
		}
		// The loaded leader must also be placed in the map grid at column 2, row 10, not only
		// carry the coordinates.
		assertSame(leader, ((Object[][]) d.get(d.get("map"), "cells"))[2][10]);
	}
}
