/*
 * Plays stage 1 so that the knight (serial 1) attacks the warrior (serial 13) at one health point,
 * with the knight one point short of its next level. It then follows battle state 60 until it ends
 * and checks what the kill leaves behind.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class BattleTest {
	@Test
	public void attackKillsTheTargetAndLevelsTheAttackerUp() throws Exception {
		GameDriver d = GameDriver.stage1();
		Object knight = d.unit(1), target = d.unit(13);
		int level = GameDriver.getInt(knight, "level");
		// One health point makes any hit that lands a kill, so the death and level-up phases have
		// to appear.
		target.getClass().getDeclaredField("health").setShort(target, (short) 1);
		// Experience one below the threshold means any experience from the kill completes the
		// level.
		knight.getClass().getDeclaredField("experience").setShort(knight,
				(short) (GameDriver.getInt(knight, "experienceNeeded") - 1));

		d.moveUnit(3, 13, 5, 12);
		assertEquals("攻击", ((String[]) d.get("menuItems"))[0]);
		d.choose("攻击");
		d.waitState(16, 2000);
		assertSame(target, d.get("targetUnit"));
		d.press(GameDriver.SELECT);
		d.waitState(60, 2000);

		// Flags are indexed by battlePhase and sampled every 10 ms while state 60 lasts; phase 3
		// is read as the death blink and phase 4 as the level-up panel.
		boolean[] phases = new boolean[6];
		boolean hurtShown = false;
		while (d.getInt("state") == 60) {
			phases[d.getInt("battlePhase")] = true;
			hurtShown |= ((Boolean) d.get("showingDamage")).booleanValue();
			Thread.sleep(10);
		}
		assertTrue("damage number", hurtShown);
		assertTrue("death blink", phases[3]);
		assertTrue("level-up panel", phases[4]);
		d.waitMap(5000);
		assertFalse(((Vector) d.get("enemyUnits")).contains(target));
		// The map grid is indexed by column, then row; tile (6, 11) has to be empty once the dead
		// warrior is removed.
		assertNull(((Object[][]) d.get(d.get("map"), "cells"))[6][11]);
		assertEquals(level + 1, GameDriver.getInt(knight, "level"));
		assertEquals(Boolean.TRUE, knight.getClass().getMethod("isDone").invoke(knight));
	}
}
