/*
 * Checks the rules of stage 1 by calling the game's private methods directly through reflection:
 * move costs, reach, attack range, enemy paths, trigger conditions, matchup and experience. All
 * tests share one driver started once, so the order of tests is not fixed and each test must leave
 * the units as it found them; the path tests therefore clear the wolf's path at the end. The map,
 * units and game are the objects the running canvas holds. The wide-map test is the exception: it
 * builds its own TileMap.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that moving, attacking and the stage scripts rest on, checked on the running stage 1.
 */
public class RulesTest {
	private static GameDriver d;

	@BeforeClass
	public static void startStage1() throws Exception {
		d = GameDriver.stage1();
	}

	/**
	 * getDeclaredMethod finds only methods declared on the target's own class, with exactly these
	 * parameter types.
	 */
	private static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	/**
	 * Tiles are int arrays whose first two entries are the column and the row.
	 */
	private static boolean has(Vector tiles, int x, int y) {
		for (int i = 0; i < tiles.size(); i++) {
			int[] t = (int[]) tiles.elementAt(i);
			if (t[0] == x && t[1] == y)
				return true;
		}
		return false;
	}

	/**
	 * The third argument is always 0 in these tests, as in every TileMap call here.
	 */
	private static int cost(Object map, int x, int y) throws Exception {
		return ((Integer) call(map, "getMoveCost", new Class[] { int.class, int.class, int.class },
				new Object[] { new Integer(x), new Integer(y), new Integer(0) })).intValue();
	}

	@Test
	public void terrainSetsMoveCostsAndHealing() throws Exception {
		Object map = d.get("map");
		assertEquals(1, cost(map, 3, 8));
		assertEquals(2, cost(map, 4, 10));
		assertEquals(3, cost(map, 5, 2));
		// 9 is the cost of water, which the reach test below shows to be impassable.
		assertEquals(9, cost(map, 7, 12));
		Class[] xy = { int.class, int.class, int.class };
		assertEquals(20, call(map, "getExtra", xy, new Object[] { new Integer(4), new Integer(5), new Integer(0) }));
		assertEquals(30, call(map, "getExtra", xy, new Object[] { new Integer(14), new Integer(0), new Integer(0) }));
		int[] forest = (int[]) call(map, "getParams", xy, new Object[] { new Integer(4), new Integer(10), new Integer(0) });
		// The second entry, 2, is the same as the forest's move cost at (4, 10).
		assertArrayEquals(new int[] { 0, 2, 24, 48, 3 }, forest);
	}

	@Test
	public void reachSpendsTerrainCostsAndStopsOnlyOnFreeTiles() throws Exception {
		Object knight = d.unit(1);
		// The knight stands at (3, 13) with 5 move points, so its own tile is reachable.
		Vector reach = (Vector) call(knight, "movableTiles", new Class[0], new Object[0]);
		assertTrue(has(reach, 3, 13));
		assertTrue(has(reach, 3, 8));
		assertTrue(has(reach, 4, 10));
		// Four plain steps cost 4 and the forest tile costs 2 more, 6 in all, which is beyond 5.
		assertFalse("a forest five steps away costs six", has(reach, 4, 9));
		assertFalse("water", has(reach, 7, 12));
		// The path through the ally's tile at (1, 13) is allowed, but stopping on it is not.
		assertTrue("past an ally", has(reach, 0, 13));
		assertFalse("onto an ally", has(reach, 1, 13));
	}

	@Test
	public void attackRangeIsADiamondOfTheReach() throws Exception {
		Object wolf = d.unit(11);
		Vector range = (Vector) call(wolf, "attackableTiles", new Class[0], new Object[0]);
		// Twelve tiles are the ring at distances 1 and 2 around the wolf at (9, 8): 4 + 8, without
		// its own tile.
		assertEquals(12, range.size());
		assertTrue(has(range, 9, 6));
		assertTrue(has(range, 10, 9));
		assertFalse(has(range, 9, 8));
		assertFalse(has(range, 11, 9));
	}

	@Test
	public void enemyPathEndsWithinItsMoveRange() throws Exception {
		Object wolf = d.unit(11);
		int x = GameDriver.getInt(wolf, "tileX"), y = GameDriver.getInt(wolf, "tileY");
		// The goal is the leader's tile (2, 12); pathEnd gives the tile where this turn's walk
		// stops.
		call(wolf, "setGoal", new Class[] { int.class, int.class }, new Object[] { new Integer(2), new Integer(12) });
		int[] end = (int[]) call(wolf, "pathEnd", new Class[0], new Object[0]);
		int moved = Math.abs(end[0] - x) + Math.abs(end[1] - y);
		assertTrue(moved > 0 && moved <= GameDriver.getInt(wolf, "moveRange"));
		// The end tile must be strictly closer to the goal, by Manhattan distance, than the start.
		assertTrue(Math.abs(end[0] - 2) + Math.abs(end[1] - 12) < Math.abs(x - 2) + Math.abs(y - 12));
		assertNull(((Object[][]) d.get(d.get("map"), "cells"))[end[0]][end[1]]);
		((Vector) GameDriver.get(wolf, "path")).removeAllElements();
	}

	@Test
	public void pathToAReachedTileSpendsNoMoreThanTheMove() throws Exception {
		// the wolf at (9,8) reaches (11,6) with its 5 points only by going east first
		Object wolf = d.unit(11);
		// The reach is computed before setTarget builds the path to the tile.
		call(wolf, "movableTiles", new Class[0], new Object[0]);
		call(wolf, "setTarget", new Class[] { int.class, int.class }, new Object[] { new Integer(11), new Integer(6) });
		Vector path = (Vector) GameDriver.get(wolf, "path");
		int spent = 0;
		// The start tile at index 0 costs nothing, so the sum begins at the first step.
		for (int i = 1; i < path.size(); i++) {
			int[] t = (int[]) path.elementAt(i);
			spent += cost(d.get("map"), t[0], t[1]);
		}
		assertEquals(5, spent);
		path.removeAllElements();
	}

	@Test
	public void aMapWiderThanTallKeepsItsGridAndTiles() throws Exception {
		// wide.m10: 20 tiles across, 15 rows, 24x16 tiles cut from tile0 and tile1 in mode 1. Outside
		// the MIDlet class loader its stage script is not found, which loadLevel only prints.
		TileMap map = new TileMap((byte) 1);
		map.loadLevel("/wide.m10", 1, 1, 0);
		assertEquals(20, map.getColumns(0));
		assertEquals(15, map.getRows(0));
		assertEquals(2, map.getMoveCost(0, 14, 0));
		assertEquals(9, map.getMoveCost(19, 14, 0));
		Object[][] tiles = (Object[][]) GameDriver.get(map, "tileImages");
		// The second sheet is cut into 24 × 16 cells, 5 across and 6 down, 30 in all; a non-null
		// last cell shows that the whole sheet was cut.
		assertEquals(120 / 24 * (96 / 16), tiles[1].length);
		assertNotNull(tiles[1][tiles[1].length - 1]);
	}

	private static boolean condition(int kind, int[] args) throws Exception {
		byte[] b = new byte[args.length];
		for (int i = 0; i < args.length; i++)
			b[i] = (byte) args[i];
		return ((Boolean) call(d.game, "checkCondition", new Class[] { byte.class, byte[].class },
				new Object[] { new Byte((byte) kind), b })).booleanValue();
	}

	@Test
	public void triggerConditions() throws Exception {
		assertTrue(condition(1, new int[0]));
		assertTrue(condition(2, new int[] { -1 }));
		assertFalse(condition(2, new int[] { 1 }));
		assertTrue(condition(3, new int[] { 1 }));
		assertFalse(condition(3, new int[] { 2 }));
		assertFalse("the boss stands", condition(4, new int[] { 10 }));
		assertTrue("no such unit", condition(4, new int[] { 99 }));
		// Kind 5 passes with −1 and a box at (1, 12), where player units stand, and passes for
		// unit 11 at its own tile (9, 8).
		assertTrue(condition(5, new int[] { -1, 1, 12, 2, 2 }));
		assertFalse(condition(5, new int[] { -1, 5, 5, 2, 2 }));
		assertTrue(condition(5, new int[] { 11, 9, 8, 1, 1 }));
		// Kind 6 on unit 0 passes with 100 and fails with 1.
		assertTrue(condition(6, new int[] { 0, 100 }));
		assertFalse(condition(6, new int[] { 0, 1 }));
		assertFalse(condition(7, new int[0]));
	}

	@Test
	public void counterNeedsReachAndTheExtraStrikeGoesToTheClearlyQuicker() throws Exception {
		Object archer = d.unit(2), leader = d.unit(0), knight = d.unit(1);
		Class u = archer.getClass();
		Class[] two = { u, u };
		// agility 36+ against 12+: the archer strikes again, and never the other way round
		assertEquals(1, call(d.game, "rateMatchup", two, new Object[] { archer, leader }));
		assertEquals(2, call(d.game, "rateMatchup", two, new Object[] { leader, archer }));
		short agility = ((Short) GameDriver.get(leader, "agility")).shortValue();
		// This sets the knight's agility on the shared stage and leaves it changed for later
		// tests.
		knight.getClass().getDeclaredField("agility").setShort(knight, agility);
		assertEquals(0, call(d.game, "rateMatchup", two, new Object[] { knight, leader }));
		// the archer at (1,13) reaches the leader at (2,12); the leader's reach of 1 does not reach back
		assertEquals(Boolean.TRUE, call(d.game, "inRange", two, new Object[] { leader, archer }));
		assertEquals(Boolean.FALSE, call(d.game, "inRange", two, new Object[] { archer, leader }));
	}

	@Test
	public void thresholdIsTheSumOfEachLevelsGrowth() throws Exception {
		Object knight = d.unit(1);
		int threshold = GameDriver.getInt(knight, "experienceNeeded");
		// Recalculating the stats must not change the threshold, so it depends only on the unit's
		// current level and growth.
		call(knight, "recalcStats", new Class[0], new Object[0]);
		assertEquals(threshold, GameDriver.getInt(knight, "experienceNeeded"));
		// 120 growth: level 1 needs 72 and level 2 needs 84
		assertEquals(72 + 84, threshold);
	}
}
