/**
 * Frame animation read from a .sfb file by BattleCanvas.loadSprite. An animation (state) is a list
 * of steps; a step shows one frame at an offset for a number of ticks, and a frame is a list of
 * parts, each a cell of a sheet in BattleCanvas.sprites. Copies share the data and keep their own
 * playback.
 */
public final class SpriteAnim {
	// the animation being played
	public int state;
	// the step of the animation that is shown
	public int frame;
	// per animation: step count, flags
	public short[][] stateTable;
	// per animation: five shorts a step (x, y, frame index, flip bits, duration in ticks)
	private short[][] anims;
	// per frame: six bytes a part (flags, sheet, clip, flip bits, dx, dy)
	private byte[][] frames;
	// per clip: x, y, w, h of the cell in its sheet
	private byte[][] clips;
	// ticks counted on the current step
	private int ticks;
	// set once the last step has run out, until the animation restarts
	private boolean finished;
	// false draws every part from the grey sheet that follows its own
	private boolean colour = true;
	private int originX, originY;

	public final void setData(short[][] anims, short[][] animInfo, byte[][] frames,
			short[][] frameInfo, byte[][] clips) {
		this.anims = anims;
		this.stateTable = animInfo;
		this.frames = frames;
		this.clips = clips;
	}

	public final SpriteAnim copy() {
		SpriteAnim s = new SpriteAnim();
		s.setData(anims, stateTable, frames, null, clips);
		s.state = state;
		return s;
	}

	/**
	 * Restarts the current animation at its first step.
	 */
	public final void restart() {
		frame = 0;
		ticks = 0;
		finished = false;
	}

	/**
	 * Counts one tick on the current step. A step whose duration is spent gives way to the next
	 * on the following call, so every step is seen for at least one call, the first included.
	 * Past the last step the animation wraps to the first when loop is set and stays on the last
	 * otherwise; either way it is finished from then on.
	 */
	public final void animate(boolean loop) {
		if (anims == null)
			return;
		if (ticks >= anims[state][frame * 5 + 4]) {
			if (frame < stateTable[state][0] - 1) {
				frame++;
			} else {
				finished = true;
				if (loop)
					frame = 0;
			}
			ticks = 0;
		}
		ticks++;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final boolean isLastFrame() {
		return stateTable != null && frame == stateTable[state][0] - 1;
	}

	/**
	 * Switches to the animation if it is not the one playing, then counts a tick.
	 */
	public final void play(int state, boolean loop) {
		if (this.state != state) {
			this.state = state;
			restart();
		}
		animate(loop);
	}

	public final void playInColour(int state, boolean colour) {
		this.colour = colour;
		play(state, true);
	}

	public final void placeAt(int x, int y, int state, boolean loop) {
		originX = x;
		originY = y;
		play(state, loop);
	}

	public final void setStartFrame(short step, short tick) {
		frame = step;
		ticks = tick;
	}

	/**
	 * Draws the current step with the origin moved by (x, y); it does not animate.
	 */
	public final void draw(int x, int y) {
		if (anims == null)
			return;
		short[] steps = anims[state];
		byte[] parts = frames[steps[frame * 5 + 2]];
		for (int i = 0; i < parts.length; i += 6) {
			byte[] clip = clips[parts[i + 2]];
			BattleCanvas.drawSprite(BattleCanvas.sprites[parts[i + 1] + (colour ? 0 : 1)],
					clip[0], clip[1], clip[2], clip[3],
					originX + x + steps[frame * 5] + parts[i + 4],
					originY + y + steps[frame * 5 + 1] + parts[i + 5]);
		}
	}
}
