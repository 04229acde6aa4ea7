/*
 * Drives the system menu through stage 1: saving succeeds, then fails once the save store has lost
 * record 1; ending the turn runs the enemy turn into round 2's class-change scene; a later end of
 * turn keeps stage 1 while unit 10 lives; the main-menu entry then returns to state 2.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemMenuTest {
	@Test
	public void saveEndTurnAndBackToTitle() throws Exception {
		GameDriver d = GameDriver.stage1();
		d.systemMenu("保存进度");
		assertEquals("保存成功", d.message(2000));
		d.waitState(12, 5000);
		// record 1 gone from a store that still holds a record: the write fails, and the player is told
		RecordStore rs = RecordStore.openRecordStore("author2_s", false);
		rs.addRecord(new byte[1], 0, 1);
		rs.deleteRecord(1);
		rs.closeRecordStore();
		d.systemMenu("保存进度");
		assertEquals("保存失败", d.message(2000));
		d.waitState(12, 5000);

		d.systemMenu("结束回合");
		assertEquals("敌方回合", d.message(2000));
		d.waitState(20, 5000);
		// One two-minute deadline covers both polling loops below, each passing the time still
		// left to message.
		long end = System.currentTimeMillis() + 120000;
		// round 2 opens with the archer's class change
		while (!"兰马洛克角色转职".equals(d.message(end - System.currentTimeMillis())))
			Thread.sleep(50);
		d.press(GameDriver.SELECT);
		d.waitMap(5000);

		// with its last trigger fired, stage 1 goes on while its leader lives
		d.systemMenu("结束回合");
		assertEquals("敌方回合", d.message(2000));
		d.waitState(20, 5000);
		while (!"我方回合".equals(d.message(end - System.currentTimeMillis())))
			Thread.sleep(50);
		assertEquals(1, d.getInt("stageNumber"));
		assertNotNull(d.unit(10));
		d.waitMap(5000);

		d.systemMenu("主菜单");
		d.waitState(2, 2000);
	}
}
