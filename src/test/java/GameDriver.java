/*
 * Drives the game through a headless emulator, sending key presses and reading the canvas's
 * private fields to learn its state. Every test builds one driver, or shares one across a class as
 * RulesTest does, then chains the helpers in order: toTitle, newGame and playOpening (stage1 does
 * all three), then moveUnit, choose, systemMenu and the waits. The waits poll the "state" field
 * and fail with an AssertionError once their time runs out, naming the state they saw. Keys go
 * through press, which holds each key long enough for the game loop to see both the press and the
 * release.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GTSMIDlet in MicroEmulator's headless host, as the README's start does, and plays it by
 * keys. The game's classes come from MicroEmulator's MIDlet class loader, so their members are
 * reached by reflection on the running canvas.
 */
public class GameDriver {
	/**
	 * Raw key codes handed to the emulated display; STAR and POUND use the standard Canvas codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

	public final MIDlet midlet;
	/**
	 * The Displayable shown first, taken as the game canvas; it stays null if nothing is shown
	 * within 500 polls of 20 ms.
	 */
	public final Object game;

	public GameDriver() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The last argument names the MIDlet class to start; the two numbers set a 240 × 320
		// screen.
		Headless.main(new String[] { "--resizableDevice", "240", "320", "GTSMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		Object current = null;
		for (int i = 0; i < 500 && current == null; i++) {
			Thread.sleep(20);
			current = Display.getDisplay(midlet).getCurrent();
		}
		game = current;
	}

	/** Starts the game and plays through the intro and sound options to the title. */
	public static GameDriver toTitle() throws Exception {
		GameDriver d = new GameDriver();
		// State 10 is the sound-option screen reached after the intro; two selects then lead
		// through state 1 to title state 2.
		d.waitState(10, 15000);
		d.press(SELECT);
		d.waitState(1, 3000);
		d.press(SELECT);
		d.waitState(2, 3000);
		// a fixed seed makes every roll of the test the same from run to run
		field(d.game.getClass(), "rng").set(null, new java.util.Random(7));
		return d;
	}

	/** New game from the title, on entry 1: skips the story and waits for stage 1's dialog. */
	public void newGame() throws Exception {
		// The first select opens the story text in state 30, and the second skips it to the
		// stage's dialog in state 80.
		press(SELECT);
		waitState(30, 3000);
		press(SELECT);
		waitState(80, 10000);
	}

	/** Pages through a stage's opening dialog and waits for its opening events to end. */
	public void playOpening() throws Exception {
		// Each press pages the dialog until the game leaves state 80.
		while (getInt("state") == 80)
			press(SELECT);
		waitMap(40000);
	}

	public static GameDriver stage1() throws Exception {
		GameDriver d = toTitle();
		d.newGame();
		d.playOpening();
		return d;
	}

	/** Selects the unit at (fromX, fromY) and moves it to (toX, toY), up to its action menu. */
	public void moveUnit(int fromX, int fromY, int toX, int toY) throws Exception {
		// State 13 shows the selected unit's reachable tiles, and state 15 is its action menu
		// after the move.
		cursorTo(fromX, fromY);
		press(SELECT);
		waitState(13, 2000);
		cursorTo(toX, toY);
		press(SELECT);
		waitState(15, 5000);
	}

	/** Opens the system menu on an empty tile and chooses the entry. */
	public void systemMenu(String label) throws Exception {
		// Tile (7, 7) holds no unit on stage 1, so select opens system menu state 40 rather than a
		// unit.
		cursorTo(7, 7);
		press(SELECT);
		waitState(40, 2000);
		choose(label);
	}

	/** Waits for map state 12 with no trigger running. */
	public void waitMap(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Map state 12 alone is not enough, because a stage trigger can still be running while the
		// map shows.
		while (getInt("state") != 12 || get("activeTrigger") != null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + getInt("state") + " while waiting for the map");
			Thread.sleep(20);
		}
	}

	/** Moves the menu pointer onto the entry with that label and selects it. */
	public void choose(String label) throws Exception {
		String[] items = (String[]) get("menuItems");
		int index = java.util.Arrays.asList(items).indexOf(label);
		if (index < 0)
			throw new AssertionError(label + " not in " + java.util.Arrays.asList(items));
		// The menu cursor counts from 1, so list index 0 is cursor 1; DOWN is pressed until they
		// match.
		while (getInt("menuCursor") != index + 1)
			press(DOWN);
		press(SELECT);
	}

	/** The first line of the message on screen, once state 81 shows one. */
	public String message(long millis) throws Exception {
		// In state 81 the menuItems array holds the message lines, so its first entry is the
		// headline.
		waitState(81, millis);
		return ((String[]) get("menuItems"))[0];
	}

	public DisplayAccess display() {
		// Keys sent here reach the current Displayable as they would on a device.
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/**
	 * 120 ms held and 200 ms after release give the game loop time to see both edges before the
	 * next step.
	 */
	public void press(int key) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(120);
		display().keyReleased(key);
		Thread.sleep(200);
	}

	public void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			press(key);
	}

	public Object get(String name) throws Exception {
		return field(game.getClass(), name).get(game);
	}

	/**
	 * Accepts byte, short and int fields alike through Number.
	 */
	public int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	public static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	/**
	 * Only fields declared on that exact class are found, not inherited ones; setAccessible opens
	 * private ones.
	 */
	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public void waitState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (getInt("state") != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + getInt("state") + " while waiting for " + state);
			Thread.sleep(20);
		}
	}

	/** Moves the map cursor tile by tile with the arrow keys. */
	public void cursorTo(int x, int y) throws Exception {
		// At most 60 presses, columns first and then rows; the extra 150 ms lets the cursor move
		// and the view scroll before the next read.
		for (int n = 0; n < 60 && (getInt("cursorCol") != x || getInt("cursorRow") != y); n++) {
			int col = getInt("cursorCol"), row = getInt("cursorRow");
			press(col < x ? RIGHT : col > x ? LEFT : row < y ? DOWN : UP);
			Thread.sleep(150);
		}
		if (getInt("cursorCol") != x || getInt("cursorRow") != y)
			throw new AssertionError("cursor stuck at " + getInt("cursorCol") + "," + getInt("cursorRow"));
	}

	/** The first unit on the map with the serial, or null. */
	public Object unit(int serial) throws Exception {
		// Player units are searched before enemies, so a serial found in both lists returns the
		// player unit.
		Object[] lists = { get("playerUnits"), get("enemyUnits") };
		for (int l = 0; l < 2; l++) {
			java.util.Vector v = (java.util.Vector) lists[l];
			for (int i = 0; i < v.size(); i++)
				if (getInt(v.elementAt(i), "serial") == serial)
					return v.elementAt(i);
		}
		return null;
	}
}
