/*
 * Ends the first player round after parking the priest on the castle and the leader near the enemy
 * warrior. It then watches the enemy phase until message state 81 shows the player-round label.
 * Along the way it checks that some enemy walked (state 21) and fought (state 60), that the wolf
 * moved and the round became 2. It also checks the castle's healing and that every player unit is
 * ready again.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class EnemyPhaseTest {
	@Test
	public void enemiesMoveAndAttackThenANewRoundHealsOnTheCastle() throws Exception {
		GameDriver d = GameDriver.stage1();
		// the priest waits on the castle, wounded
		Object priest = d.unit(4);
		d.moveUnit(1, 12, 0, 14);
		d.choose("待机");
		d.waitState(12, 2000);
		// the leader waits near the enemy warrior
		d.moveUnit(2, 12, 4, 11);
		d.choose("待机");
		assertEquals("格拉海德能力增加", d.message(2000));
		d.press(GameDriver.SELECT);
		d.waitState(12, 2000);
		int max = GameDriver.getInt(priest, "maxHealth");
		// The priest is wounded only after its move, so the heal starts from a known value, half
		// of its maximum.
		priest.getClass().getDeclaredField("health").setShort(priest, (short) (max / 2));
		Object wolf = d.unit(11);
		int wolfX = GameDriver.getInt(wolf, "tileX"), wolfY = GameDriver.getInt(wolf, "tileY");

		d.systemMenu("结束回合");
		assertEquals("敌方回合", d.message(2000));
		boolean walked = false, fought = false;
		// A 90-second limit keeps the loop from spinning forever if the phase never hands back.
		long end = System.currentTimeMillis() + 90000;
		// Both conditions are needed, because state 81 also shows the enemy-round message at the
		// start of the phase.
		while (d.getInt("state") != 81 || !"我方回合".equals(((String[]) d.get("menuItems"))[0])) {
			assertTrue("the enemy phase ends", System.currentTimeMillis() < end);
			walked |= d.getInt("state") == 21;
			fought |= d.getInt("state") == 60;
			Thread.sleep(10);
		}
		assertTrue(walked && fought);
		assertTrue(GameDriver.getInt(wolf, "tileX") != wolfX || GameDriver.getInt(wolf, "tileY") != wolfY);
		assertEquals(2, d.getInt("roundNumber"));
		// The castle restores 30% of maximum health with integer division; for a maximum of 61
		// that is 30 + 18 = 48.
		assertEquals(max / 2 + max * 30 / 100, GameDriver.getInt(priest, "health"));
		Vector units = (Vector) d.get("playerUnits");
		for (int i = 0; i < units.size(); i++)
			assertEquals(Boolean.FALSE, units.elementAt(i).getClass().getMethod("isDone").invoke(units.elementAt(i)));
	}
}
