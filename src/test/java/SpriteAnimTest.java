/*
 * Checks playback on hand-made data, with no images and no drawing: how long each step lasts, how
 * the end wraps or holds, when play restarts, and how a copy is independent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The animation rules that battle, the map and the cursor rest on.
 */
public class SpriteAnimTest {
	/** Animation 0: steps lasting 1, 2 and 1 ticks; animation 1: two steps of 1 tick. */
	private static SpriteAnim anim() {
		SpriteAnim s = new SpriteAnim();
		// Five shorts per step, with the durations at indexes 4, 9 and 14 for animation 0 and at 4
		// and 9 for animation 1; the state table gives step counts 3 and 2.
		short[][] anims = { { 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 } };
		s.setData(anims, new short[][] { { 3, 0 }, { 2, 0 } }, new byte[][] { {} }, new short[][] { { 0, 0, 0 } },
				new byte[0][]);
		return s;
	}

	private static String run(SpriteAnim s, int ticks, boolean loop) {
		StringBuffer seen = new StringBuffer();
		for (int i = 0; i < ticks; i++) {
			s.animate(loop);
			// Each call records the step shown and a "!" once finished, so "0!" means step 0 is
			// shown after the end has wrapped.
			seen.append(s.frame).append(s.isFinished() ? "!" : "");
		}
		return seen.toString();
	}

	@Test
	public void eachStepLastsItsDurationAndTheEndWrapsOrHolds() {
		// Durations 1, 2 and 1 give steps 0, 1, 1, 2; the fifth call passes the end and wraps to
		// 0, and the sixth holds step 0 with its one tick. Without loop, step 2 is held instead.
		assertEquals("01120!1!", run(anim(), 6, true));
		SpriteAnim s = anim();
		assertEquals("01122!2!", run(s, 6, false));
		assertTrue(s.isLastFrame());
		s.restart();
		assertEquals(0, s.frame);
		assertFalse(s.isFinished());
	}

	@Test
	public void playRestartsOnlyOnAChangeOfState() {
		SpriteAnim s = anim();
		run(s, 3, true);
		// After three calls step 1 has spent both of its ticks, so playing the same state moves on
		// to step 2 without restarting.
		s.play(0, true);
		assertEquals(2, s.frame);
		// A new state restarts, and its first tick still shows step 0.
		s.play(1, true);
		assertEquals(1, s.state);
		assertEquals(0, s.frame);
		// The state is unchanged, so this is one more tick, which moves to the second of the two
		// one-tick steps.
		s.playInColour(1, false);
		assertEquals(1, s.frame);
	}

	@Test
	public void copyPlaysOnItsOwnFromTheFirstStep() {
		SpriteAnim s = anim();
		s.state = 1;
		// With the original on step 1 and no ticks counted, the copy must still start from step 0.
		s.setStartFrame((short) 1, (short) 0);
		SpriteAnim c = s.copy();
		assertEquals(1, c.state);
		assertEquals(0, c.frame);
		assertSame(s.stateTable, c.stateTable);
		// The first call counts step 0's tick and the second moves on to step 1, leaving the
		// original untouched.
		c.animate(true);
		c.animate(true);
		assertEquals(1, c.frame);
		assertEquals(1, s.frame);
		// The original's step 1 had no ticks yet, so one call only counts it, with no move and no
		// finish.
		s.animate(true);
		assertEquals(1, s.frame);
		assertFalse(s.isFinished());
	}
}
