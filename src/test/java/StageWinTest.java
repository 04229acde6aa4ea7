/*
 * Wins all nine stages in turn by zeroing unit stage*10's health, checking that each win loads the
 * next stage with five player units and its own stage*10 unit, until stage 9 shows the clear
 * message.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class StageWinTest {
	private static void kill(Object unit) throws Exception {
		// getDeclaredField finds only a field the unit's own class declares, not one it inherits.
		Field f = unit.getClass().getDeclaredField("health");
		f.setShort(unit, (short) 0);
	}

	@Test
	public void eachStageWonLoadsTheNextAndStage9EndsTheGame() throws Exception {
		GameDriver d = GameDriver.stage1();
		for (int stage = 1; stage <= 9; stage++) {
			assertEquals(stage, d.getInt("stageNumber"));
			kill(d.unit(stage * 10));
			if (stage == 9)
				break;
			assertEquals("游戏胜利", d.message(3000));
			d.waitState(80, 10000);
			assertEquals(stage + 1, d.getInt("stageNumber"));
			assertEquals(5, ((java.util.Vector) d.get("playerUnits")).size());
			assertNotNull(d.unit((stage + 1) * 10));
			d.playOpening();
		}
		assertEquals("恭喜通关", d.message(3000));
		d.waitState(2, 5000);
	}
}
