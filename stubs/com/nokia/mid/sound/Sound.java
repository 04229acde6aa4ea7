/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The phone's speaker is a device: this plays nothing and only keeps the state that play and stop
 * set, 0 playing and 1 stopped.
 */
package com.nokia.mid.sound;

public class Sound {
	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		// Stays 0 until stop is called; Nokia's Sound goes back to stopped when playback ends.
		state = 0;
	}

	public void stop() {
		state = 1;
	}
}
