/*
 * Runs a tile-based tactics game on one full-screen canvas. A thread started by the constructor
 * requests a repaint every 80 ms; paint turns the key masks gathered by keyPressed and keyReleased
 * into edge-triggered keysPressed, and renderFrame then dispatches on state to a tick method that
 * both draws and advances the logic. Map states move a cursor and units over a TileMap and build
 * move, attack and heal targets, then hand fights to the battle scene, whose updateBattle phases
 * apply strikes, counters and extra rounds before settleBattle and returnToMap. Enemy turns run
 * through runAiTurn, and TriggerSets checked by runTriggers spawn and place units, open dialogs,
 * start battles and set the game result. While transitionType is not -1, renderFrame reveals the
 * screen in growing clip strips through drawTransitionFrame, and progress is saved to one
 * RecordStore record in the byte order that loadGame reads back.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends FullCanvas implements Runnable {
	/**
	 * Raw data handed to the Sound constructor in playMusic; the constructor fills it once.
	 */
	public byte[] musicData;
	private boolean running;
	private boolean needsRedisplay;
	private boolean painting;
	/**
	 * Mask from mapKeyCode of the key keyPressed last reported down; paint copies it into keysHeld
	 * each frame.
	 */
	private int keysDown;
	/**
	 * Bits of keys released before any paint saw them held; paint clears keysDown after such a
	 * frame, so a quick tap still counts for exactly one frame.
	 */
	private int keysUp;
	/**
	 * keysDown as it stood at the previous paint; used for edge detection and, in updateMovement,
	 * for keys held down over several ticks.
	 */
	private int keysHeld;
	/**
	 * Keys that are down now but were not down at the previous paint; menus and confirmations read
	 * only this, so one press acts once.
	 */
	private int keysPressed;
	/**
	 * Run-loop ticks left during which keyPressed ignores input; setInputLock sets it and run
	 * lowers it by one every 80 ms tick.
	 */
	private long inputLockUntil;
	/**
	 * Screen state read by renderFrame: for example 2 title, 12 map, 13 to 17 player actions, 20
	 * and 21 enemy turn, 60 battle, 80 dialog, 81 message.
	 */
	private int state;
	/**
	 * State that a dialog, message, scripted action or sub-menu resumes when it ends.
	 */
	private int returnState;
	/**
	 * State recorded by pauseGame and restored by tickPauseScreen.
	 */
	private int prevState;
	/**
	 * Graphics of the paint call in progress; set at the start of paint and nulled at its end, so
	 * the static draw helpers only work while a frame is painting.
	 */
	public static Graphics graphics;
	private Font uiFont;
	/**
	 * Tick counter for the intro slideshow, reused by the press-any-key screen.
	 */
	private int introFrame;
	/**
	 * 1-based title row; it wraps over the five title entries.
	 */
	private int titleCursor;
	/**
	 * 1-based row in menuItems; handleMenuInput reads menuActions[menuCursor - 1].
	 */
	private int menuCursor;
	/**
	 * 1-based page shown by the text viewers; lastPage caps forward paging in the help screen.
	 */
	private int textPage;
	private int lastPage;
	private Image[] introImages;
	public static Image[] sprites;
	/**
	 * Name hashes parallel to sprites, so loadSprite can turn the image hashes stored in .sfb
	 * files into indices of sprites.
	 */
	private static int[] spriteIds;
	/**
	 * -1 while a stage is being played; runAction case 7 sets 1 for a win or 0 for a loss, and
	 * checkGameEnd consumes it on the next frame.
	 */
	public int gameResult;
	public int roundNumber;
	public int stageNumber;
	public String[][] stageInfo;
	public boolean easyMode;
	public Unit selectedUnit;
	public Unit targetUnit;
	/**
	 * Destination tile of the current move, checked against the moving unit's tile to detect
	 * arrival.
	 */
	public int selX;
	public int selY;
	/**
	 * Tile the selected unit stood on before its move; cancelMove puts it back there.
	 */
	public int prevX;
	public int prevY;
	/**
	 * Index into playerUnits of the unit last focused by selectNextUnit.
	 */
	public int unitCursor;
	/**
	 * Cursor tile; the drawn cursor also adds offsetX/offsetY while sliding.
	 */
	public int cursorCol;
	public int cursorRow;
	/**
	 * Distance in tiles from the visible edge at which cursor moves start scrolling the view; 3 by
	 * default.
	 */
	public int scrollMargin;
	public int cursorFrame;
	public SpriteAnim cursorSprite;
	/**
	 * Pixel slide of the cursor toward its next tile; reset to 0 when the step completes.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Pixels the cursor slides per tick; 8 with 24-pixel tiles makes one step take three ticks.
	 */
	public int moveStep;
	/**
	 * Direction of the cursor step in progress on each axis: -1, 0 or 1.
	 */
	public int stepX;
	public int stepY;
	public boolean moving;
	/**
	 * AI pacing: aiTimer counts ticks and an AI step happens once it exceeds aiDelay, so the
	 * default 5 gives one step every six ticks.
	 */
	public int aiTimer;
	public int aiDelay;
	/**
	 * Rosters of spawned units per faction; a roster unit is only on the map once placeUnit adds
	 * it to playerUnits or enemyUnits.
	 */
	public Vector playerPool;
	public Vector enemyPool;
	/**
	 * Units currently on the map; syncMapUnits writes both lists into the map cells.
	 */
	public Vector playerUnits;
	public Vector enemyUnits;
	/**
	 * Tiles the selected unit may move to, as {x, y} arrays from movableTiles.
	 */
	public Vector moveHighlights;
	public Vector attackTiles;
	public Vector supportTiles;
	/**
	 * Shared blink clock for highlights: blinkOn flips every blinkPeriod + 1 ticks of blinkTimer.
	 */
	public int blinkTimer;
	public int blinkPeriod;
	public boolean blinkOn;
	/**
	 * Frame indices in spriteRects used for move/support highlights and for attack highlights.
	 */
	public int highlightSprite;
	public int attackSprite;
	/**
	 * Tile rectangle and length in ticks of the area flash started by runAction case 9.
	 */
	public int areaX;
	public int areaY;
	public int areaW;
	public int areaH;
	public int areaDuration;
	public int areaTimer;
	/**
	 * Battle phase: 0 first strike, 1 counter, 2 extra round, 3 blink of a defeated unit, 4
	 * level-up panel, 5 short pause before leaving.
	 */
	public int battlePhase;
	/**
	 * Units that can be attacked or supported from the selected unit's tile; targetIndex and
	 * supportIndex point into them.
	 */
	public Vector attackTargets;
	public Vector supportTargets;
	/**
	 * Left-side and right-side units of the current battle; which of them started it is recorded
	 * in attackerSide.
	 */
	public Unit attacker;
	public Unit defender;
	public int targetIndex;
	public int supportIndex;
	/**
	 * 1 when a player unit started the fight, 2 when an AI unit did.
	 */
	public int attackerSide;
	/**
	 * Whose strike is being animated: 1 the left unit, 2 the right unit; rateMatchup can also
	 * return 0 for no extra strike.
	 */
	public int battleMode;
	/**
	 * Working and idle animation copies made from each unit's template when a battle starts, so
	 * battle animation does not disturb the map sprites.
	 */
	public SpriteAnim attackerSprite;
	public SpriteAnim defenderSprite;
	public SpriteAnim attackerIdleSprite;
	public SpriteAnim defenderIdleSprite;
	/**
	 * Screen positions of the left and right battle sprites, set in loadResources.
	 */
	public int attackerSpriteX;
	public int attackerSpriteY;
	public int defenderX;
	public int defenderY;
	/**
	 * Phase 3 lasts maxWaitTicks + 1 ticks of phaseTimer.
	 */
	public int maxWaitTicks;
	public int phaseTimer;
	public int levelUpDuration;
	public int levelUpTimer;
	/**
	 * Critical and hit rolls for the current striker, and whether the target can strike back at
	 * all.
	 */
	public boolean strikeCritical;
	public boolean strikeHits;
	public boolean counterAllowed;
	/**
	 * Damage per side summed over the fight, for experience, next to the last single hit, which is
	 * shown as a rising number.
	 */
	public int attackerDamageAcc;
	public int attackerDamage;
	public int defenderDamageAcc;
	public int defenderDamage;
	public int panelX;
	public int panelY;
	/**
	 * Terrain parameters from map.getParams for each unit's tile: [0] and [4] are frames drawn
	 * above and below the ground, [1] is a 1-based index into map.images, [2] and [3] the offset
	 * of the tile inside that image.
	 */
	public int[] attackerTerrain;
	public int[] defenderTerrain;
	/**
	 * Battle layout: health bar and name positions for the left and right panels.
	 */
	public int leftBarX;
	public int leftBarY;
	public int rightBarX;
	public int rightBarY;
	public int hpBarWidth;
	public int hpBarHeight;
	public int leftNameX;
	public int leftNameY;
	public int rightNameX;
	public int rightNameY;
	/**
	 * Frame index of each side's swing on which its hit is resolved.
	 */
	public int attackerHitFrame;
	public int defenderHitFrame;
	/**
	 * Ticks since the current strike phase began; the swing starts at tick 2.
	 */
	public int battleTicks;
	/**
	 * Stat gains returned by levelUpAll, shown in phase 4 as attack, agility, stamina and magic.
	 */
	public int[] levelUpStats;
	/**
	 * Pixels the target slides down while dodging, one per tick.
	 */
	public int dodgeTicks;
	public int animOffsetX;
	public int animOffsetY;
	public SpriteAnim effectSprite;
	/**
	 * True while the hit effect animation is playing, in battle and for map heals.
	 */
	public boolean effectActive;
	public boolean dodging;
	/**
	 * Tick index into numberRise for floating numbers; also the pause counter of phase 5.
	 */
	public int numberStep;
	public boolean showingDamage;
	/**
	 * Upward pixel offset of a floating number per tick; its length, nine by default, sets how
	 * long a number shows.
	 */
	public int[] numberRise;
	/**
	 * Floating numbers waiting on the map as {tileX, tileY, value}; while non-null, map input
	 * waits until they have risen.
	 */
	public int[][] pendingNumbers;
	/**
	 * Unit, animation copy and top-left corner of the inspect card; inspectX/inspectY also place
	 * frames 40 and 41 on several menu screens.
	 */
	public Unit inspectUnit;
	public SpriteAnim inspectSprite;
	public int inspectX;
	public int inspectY;
	/**
	 * Timed messages close after timerLimit + 1 ticks of timerCount, 21 ticks by default.
	 */
	public int timerCount;
	public int timerLimit;
	public boolean hasTimedExit;
	public boolean exitAfterMessage;
	/**
	 * Triggers not yet fired; a fired one is set to null so it never runs again, and activeTrigger
	 * holds the one whose actions are running.
	 */
	public TriggerSet[] triggers;
	public TriggerSet activeTrigger;
	/**
	 * Cleared while a dialog, message, scripted move, area flash or battle runs; runTriggers only
	 * advances the active trigger while it is true.
	 */
	public boolean inputEnabled;
	/**
	 * True for battles started by a trigger; returnToMap then resumes returnState instead of
	 * ending a unit's turn.
	 */
	public boolean scriptedBattle;
	/**
	 * Stat rows per unit kind; column 1 is the move range, 15 the reach and 16 the value used in
	 * scoreTarget, and columns 0 to 15 are passed to the Unit constructor.
	 */
	public int[][] unitStats;
	public String[] unitNames;
	public String[] spriteFileNames;
	/**
	 * Animation resource names per kind and the animations loaded lazily from them; player units
	 * use attackerSprites, all others defenderSprites.
	 */
	public String[] attackerSpriteNames;
	public String[] defenderSpriteNames;
	public SpriteAnim[] attackerSprites;
	public SpriteAnim[] defenderSprites;
	/**
	 * Menu labels indexed by the same codes as menuActions: 0 attack, 1 wait, 2 end turn, 3 heal,
	 * 4 main menu, 5 save, 6 to 10 help entries.
	 */
	private String[] labels;
	public String[] menuItems;
	public int[] menuActions;
	/**
	 * Menu panel size from layoutMenuItems, top padding and row height in pixels.
	 */
	private int menuW;
	private int menuH;
	private int menuPadY;
	private int menuLineH;
	/**
	 * Shared random source, seeded from the clock at class load.
	 */
	public static Random rng = new Random(System.currentTimeMillis());
	public Font font;
	public int introTicks;
	public TileMap map;
	/**
	 * Map size in tiles and tile size in pixels, static so static helpers and other classes can
	 * convert tiles to screen positions.
	 */
	public static int mapCols;
	public static int mapRows;
	public static int tileW;
	public static int tileH;
	/**
	 * View rectangle in world pixels; moveView keeps it inside the map.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewW;
	private static int viewH;
	/**
	 * Inclusive range of tiles inside the view, kept current by updateVisibleRange.
	 */
	public static int visMinCol;
	public static int visMinRow;
	public static int visMaxCol;
	public static int visMaxRow;// 地图可见区范围
	/**
	 * True while a queued scroll runs; scrollDX/scrollDY are the pixels still to move and
	 * scrollStep the pixels moved per tick.
	 */
	private static boolean scrolling;
	public static int scrollDX;
	public static int scrollDY;
	public static int scrollStep;
	public Image logoImage;
	public Image titleImage;
	public Image panelImage;
	public Image barImage;
	public Image menuImage;
	public Image backgroundImage;
	public boolean musicOn;
	private Sound bgm;
	/**
	 * Rows of {x, y, w, h} read from 0.sid and 1.sid; drawSpriteFrame cuts frame i out of
	 * sprites[0] with spriteRects and out of sprites[1] with digitRects.
	 */
	public short[][] spriteRects;
	public short[][] digitRects;
	/**
	 * -1 when no screen transition runs; 0 to 20 select a reveal pattern that renderFrame plays
	 * over several frames.
	 */
	public int transitionType;
	/**
	 * Transition suspended by pauseGame and restored when the pause ends.
	 */
	public int prevTransition;
	/**
	 * Transition sizes: transW/transH are strip sizes, transProgressX/Y the revealed extents,
	 * transSteps, transRows and transCols the strip counts. transProgressX grows by transStepY and
	 * transProgressY by transStepX, and each step grows by one per frame.
	 */
	public int transW;
	public int transSteps;
	public int transProgressX;
	public int transH;
	public int transProgressY;
	public int transStepY;
	public int transStepX;
	public int transRows;
	public int transCols;
	/**
	 * Screen rectangle the current frame or transition strip may draw into; clipIntersect and the
	 * sprite helpers intersect every draw with it.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public int screenW;
	public int screenHalfW;
	public int screenH;
	public int screenHalfH;
	/**
	 * True until pauseGame records prevState; reset when the pause ends.
	 */
	private boolean firstEntry;
	/**
	 * Tag letters naming text sections in /sprite.txt; loadTextWithName indexes it with the
	 * section number.
	 */
	public final char[][] tagCodes;
	/**
	 * Letters after a backslash in loaded text: escapeCodes[0] ends a line and escapeCodes[1] ends
	 * a page.
	 */
	public final char[] escapeCodes;
	/**
	 * Loaded text and its layout: line start/end offsets into textChars, 1-based first lines of
	 * pages, and sizes used by the scrolling view.
	 */
	private char[] textChars;
	private int textLength;
	private int pageCount;
	private int lineCount;
	private int textAreaH;
	private int lineWidth;
	private int lineMaxH;
	private int[] lineStart;
	private int[] lineEnd;
	private int[] pageStart;
	private int[] pageBreaks;
	private int lineSpacing;
	private int textAlign;
	private int scrollPos;
	private int textMode;

	/**
	 * Loads "/name.png" from the resources; any failure returns null, which drawSprite then skips.
	 */
	private static Image loadImage(String s) {
		try {
			return Image.createImage(new StringBuffer().append("/").append(s)
					.append(".png").toString());
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Replaces the map with the level in "/id.m10" and copies the size of layer 0; example, id 3
	 * reads "/3.m10".
	 */
	private final void loadMap(int id) {
		map = new TileMap((byte) 0);
		map.loadLevel(new StringBuffer().append("/").append(id).append(".m10")
				.toString(), 1, 1, 0);
		mapCols = map.getColumns(0);
		mapRows = map.getRows(0);
	}

	private static boolean isScrolling() {
		return scrolling;
	}

	/**
	 * Queues a scroll of whole tiles, converted to pixels; a request made while one runs is
	 * ignored, and updateScroll spends it scrollStep pixels per tick.
	 */
	public static void startScroll(int dx, int dy) {
		if (isScrolling()) 
			return;
		
		// The request is dropped only when dx and dy are both non-zero and each would push the
		// view past a map edge; other requests are accepted and moveView clamps them.
		if(dx!=0 && ((viewX+dx*tileW) <0 || (viewX+dx*tileW)>mapCols*tileW-viewW)
				&& dy!=0 && (viewY+dy*tileH <0 || (viewY+dy*tileH)>mapRows*tileH-viewH)){
			return;
		}
		scrolling = true;
		scrollDX = dx * tileW;
		scrollDY = dy * tileH;
	}

	/**
	 * Shifts the view by pixels, clamps it to the map on both axes and refreshes the visible tile
	 * range.
	 */
	private void moveView(int dx, int dy) {
		viewX += dx;
		if (viewX < 0)
			viewX = 0;
		else if (viewX > mapCols * tileW - viewW)
			viewX = mapCols * tileW - viewW;
		
		// Checked again after the upper clamp: for a map narrower than the view, mapCols * tileW -
		// viewW is negative, so the first clamp would leave viewX below zero.
		if (viewX < 0)
			viewX = 0;
		
		viewY += dy;
		if (viewY < 0)
			viewY = 0;
		else if (viewY > mapRows * tileH - viewH)
			viewY = mapRows * tileH - viewH;
		
		// Same second check for maps shorter than the view.
		if (viewY < 0)
			viewY = 0;
		
		// isTileVisible and the cursor scroll margin read the visible range, so it must follow
		// every view change.
		updateVisibleRange();
	}

	/**
	 * World pixel to view pixel on one axis.
	 */
	private static int toViewX(int worldX) {
		return worldX - viewX;
	}

	private static int toViewY(int worldY) {
		return worldY - viewY;
	}

	/**
	 * Example: tile 5 with 24-pixel tiles and viewX 48 gives 120 - 48 = 72.
	 */
	public static int tileToViewX(int tx) {
		return toViewX(tx * tileW);
	}

	public static int tileToViewY(int ty) {
		return toViewY(ty * tileH);
	}

	/**
	 * Moves the view so world pixel (px, py) sits at its centre, subject to clamping. Example:
	 * tile (10, 5) at 24 pixels is (240, 120); with a 240x320 view at 0,0 the view moves to x 120,
	 * and y 120 - 160 = -40 clamps to 0.
	 */
	private void centerView(int px, int py) {
		moveView(px - viewX - viewW / 2, py - viewY - viewH / 2);
	}

	private void centerOnTile(int tx, int ty) {
		centerView(tx * tileW, ty * tileH);
	}

	/**
	 * True when the tile lies inside the visible range, bounds included.
	 */
	public static boolean isTileVisible(int tx, int ty) {
		if (tx < visMinCol || tx > visMaxCol || ty < visMinRow
				|| ty > visMaxRow)
			return false;
		return true;
	}

	/**
	 * Example: viewX 48, tileW 24, viewW 240 gives columns 2 to (48 + 239) / 24 = 11, then clamped
	 * to the last map column.
	 */
	private static void updateVisibleRange() {
		visMinCol = viewX / tileW;
		visMinRow = viewY / tileH;
		visMaxCol = (viewX + viewW - 1) / tileW;
		if (visMaxCol >= mapCols)
			visMaxCol = mapCols - 1;
		
		visMaxRow = (viewY + viewH - 1) / tileH;
		if (visMaxRow >= mapRows)
			visMaxRow = mapRows - 1;
	}

	/**
	 * Sets map size and tile size together so the visible range is recomputed from the new values.
	 */
	private void setMapMetrics(int cols, int rows, int tw, int th) {
		mapCols = cols;
		mapRows = rows;
		tileW = tw;
		tileH = th;
		updateVisibleRange();
	}

	/**
	 * Moves the view scrollStep pixels per tick toward the queued offset on each axis, never past
	 * it. Example: 24 pixels at step 8 leaves 16, 8, then 0, three ticks.
	 */
	private void updateScroll() {
		if (isScrolling()) {
			int dx = 0, dy = 0;
			if (scrollDX > 0) {
				scrollDX -= scrollStep;
				dx = scrollStep;
				if (scrollDX <= 0)
					scrollDX = 0;
			} else if (scrollDX < 0) {
				scrollDX += scrollStep;
				dx = -scrollStep;
				if (scrollDX >= 0)
					scrollDX = 0;
			}
			
			if (scrollDY > 0) {
				scrollDY -= scrollStep;
				dy = scrollStep;
				if (scrollDY <= 0)
					scrollDY = 0;
			} else if (scrollDY < 0) {
				scrollDY += scrollStep;
				dy = -scrollStep;
				if (scrollDY >= 0)
					scrollDY = 0;
			}
			moveView(dx, dy);
		}

		// The scroll ends once both remaining distances have reached zero.
		if (scrollDX == 0 && scrollDY == 0)
			scrolling = false;
	}

	/**
	 * Sets the view and scroll speed directly, with no clamping and no visible-range update;
	 * setMapMetrics or moveView refresh the range afterwards.
	 */
	private static void setViewport(int x, int y, int w, int h, int scrollStepPx) {
		viewX = x;
		viewY = y;
		viewW = w;
		viewH = h;
		scrollStep = scrollStepPx;
	}

	/**
	 * Builds an off-screen width x height panel from 8-pixel cells of sprites[0]: corners 17, 19,
	 * 22 and 24, top and bottom edges 18 and 23, left and right edges 20 and 21, fill 25. Sizes
	 * should be multiples of 8; example 120x64 gives 13 cells across and 6 down between the
	 * corners. Cells are clipped through clipGraphics, so they are also limited by the current
	 * screen clip.
	 */
	private Image makePanel(int width, int height) {
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		
		drawSpriteFrameClipped(g, sprites[0], spriteRects, 17, 0, 0, 0);// 左上角
		drawSpriteFrameClipped(g, sprites[0], spriteRects, 19, width - 8, 0, 0);// 右上角
		drawSpriteFrameClipped(g, sprites[0], spriteRects, 22, 0, height - 8, 0);// 左下角
		drawSpriteFrameClipped(g, sprites[0], spriteRects, 24, width - 8, height - 8,
				0);// 右下角
		//画边框
		int horizontalCount = (width - 16) / 8;
		// Cells between the corners on each axis; width and height below 16 give no edge or fill
		// cells.
		int verticalCount = (height - 16) / 8;
		for (int i = 0; i < horizontalCount; i++) {
			drawSpriteFrameClipped(g, sprites[0], spriteRects, 18, 8 + i * 8, 0, 0);
			drawSpriteFrameClipped(g, sprites[0], spriteRects, 23, 8 + i * 8,
					height - 8, 0);
		}
		for (int i = 0; i < verticalCount; i++) {
			drawSpriteFrameClipped(g, sprites[0], spriteRects, 20, 0, 8 + i * 8, 0);
			drawSpriteFrameClipped(g, sprites[0], spriteRects, 21, width - 8, 8 + i * 8, 0);
		}
		//画中间背景
		for (int i = 0; i < horizontalCount; i++) {
			for (int j = 0; j < verticalCount; j++) {
				drawSpriteFrameClipped(g, sprites[0], spriteRects, 25, 8 + i * 8,
						8 + j * 8, 0);
			}
		}
		return img;
	}

	/**
	 * Lines are centred on x. Pointer sprite 39 sits at the panel's
	 * left edge beside row selected, which is 1-based.
	 */
	private void drawTextBlock(int x, int y, String[] lines, int spacing,
			int selected) {
		// Each line is drawn spacing pixels below the previous one, starting at y.
		int count = lines.length;
		for (int i = 0; i < count; i++) {
			graphics.drawString(lines[i], x, y + i * spacing, Graphics.HCENTER | Graphics.TOP);
		}

		// The pointer sits half its own width left of menuImage's left edge, so menuImage must be
		// the panel of this menu when this runs.
		drawSpriteFrame(
				sprites[0],
				spriteRects,
				39,
				x - menuImage.getWidth() / 2 - spriteRects[39][2] / 2,
				y + (selected - 1) * spacing - spriteRects[39][3] / 2, 0);
	}

	/**
	 * Moves a 1-based cursor over menuItems with up and down, wrapping at both ends, and on fire
	 * or 4096 runs the action code at menuActions[menuCursor - 1]: 0 attack, 1 wait, 2 end turn, 3
	 * heal, 4 title, 5 save, 6 to 10 help text.
	 */
	private void handleMenuInput() {
		int count = menuItems.length;
		if ((keysPressed & 4) != 0) {
			--menuCursor;
			// Up from row 1 wraps to the last row; example with three items, 1 becomes 3, and down
			// from 3 becomes 1.
			menuCursor = menuCursor <= 0 ? count : menuCursor;

			return;
		}

		if ((keysPressed & 256) != 0) {
			++menuCursor;
			menuCursor = menuCursor > count ? 1 : menuCursor;

			return;
		}

		if ((keysPressed & 32) != 0 || (keysPressed & 4096) != 0) {
			// Attack returns without dropping menuImage, because cancelAction goes back to the
			// action menu, which draws it again.
			if (menuActions[menuCursor - 1] == 0) {
				selectAttackTarget();
				return;
			}
			
			if (menuActions[menuCursor - 1] == 1) {
				finishUnitAction();//待机
				menuImage = null;
			} else if (menuActions[menuCursor - 1] == 2) {
				// endPhase(1) heals the enemy side and shows the enemy-turn message, which leads
				// to state 20; the cells are then refreshed for the AI.
				endPhase(1);
				syncMapUnits();
			} else if (menuActions[menuCursor - 1] == 3) {
				openHealMenu();
			} else if (menuActions[menuCursor - 1] == 4) {
				titleCursor = 1;
				// State 2 is the title screen.
				state = 2;
				menuImage = null;
			} else if (menuActions[menuCursor - 1] == 5) {
				try {
					// saveGame reports record-store errors as IOException too.
					saveGame();
					showMessage(12, new String[] { "保存成功" }, true, false);
				} catch (IOException ex) {
					showMessage(12, new String[] { "保存失败" }, true, false);
				}
			} else if (menuActions[menuCursor - 1] == 6) {
				// Help entries each load a section of /sprite.txt into a 228-pixel-wide text
				// layout over a full-screen panel; entries 6 to 10 read sections 6, 8, 7, 2 and 1.
				textPage = 1;
				loadText("/sprite.txt", 6);
				layoutText(font, 2, 228, 308);
				lastPage = pageCount;
				menuImage = makePanel(240, 320);
				state = 8;
				returnState = 3;
			}else if (menuActions[menuCursor - 1] == 7) {
				textPage = 1;
				loadText("/sprite.txt", 8);
				layoutText(font, 2, 228, 308);
				lastPage = pageCount;
				menuImage = makePanel(240, 320);
				state = 8;
				returnState = 3;
			}else if (menuActions[menuCursor - 1] == 8) {
				textPage = 1;
				loadText("/sprite.txt", 7);
				layoutText(font, 2, 228, 308);
				lastPage = pageCount;
				menuImage = makePanel(240, 320);
				state = 8;
				returnState = 3;
			}else if (menuActions[menuCursor - 1] == 9) {
				textPage = 1;
				loadText("/sprite.txt", 2);
				layoutText(font, 2, 228, 308);
				lastPage = pageCount;
				menuImage = makePanel(240, 320);
				state = 8;
				returnState = 3;
			}
			
			else if (menuActions[menuCursor - 1] == 10) {
				textPage = 1;
				loadText("/sprite.txt", 1);
				layoutText(font, 2, 228, 308);
				lastPage = pageCount;
				menuImage = makePanel(240, 320);
				state = 8;
				returnState = 3;
			}
		}
	}

	/**
	 * Runs the per-tick updates named by flag bits, scrolling last so the view moves after the
	 * cursor and units: 2 cursor movement, 8 units, 16, 32 and 64 the blink, 1 scrolling. Example:
	 * 13 = 1 + 4 + 8 updates units and scrolling.
	 */
	private void updateWorld(int flags) {
		if ((flags & 2) != 0)
			updateMovement();
		
		if ((flags & 8) != 0)
			tickUnits();
		
		if ((flags & 16) != 0)
			tickBlink();
		
		if ((flags & 32) != 0)
			tickPulse();
		
		if ((flags & 64) != 0)
			tickFlash();
		
		if ((flags & 1) != 0)
			updateScroll();
	}

	/**
	 * Starts a one-tile cursor step from held keys, so holding a key keeps stepping, then slides
	 * it moveStep pixels per tick; a new step only starts after the last one ends, and horizontal
	 * and vertical steps can run together.
	 */
	private void updateMovement() {
		int dx = 0, dy = 0;
		if (!moving) {
			moving = true;
			if ((keysHeld & 16) != 0 && cursorCol > 0) {
				stepX = -1;
				// Scrolls only when the cursor is within scrollMargin tiles of the visible edge;
				// example with margin 3 and visMinCol 4, a cursor at column 6 is two tiles in, so
				// the view scrolls one tile left.
				if (cursorCol > visMinCol && cursorCol - visMinCol < scrollMargin)
					dx = -1;
			} else if ((keysHeld & 64) != 0 && cursorCol < mapCols - 1) {
				stepX = 1;
				if (cursorCol < visMaxCol && visMaxCol - cursorCol < scrollMargin)
					dx = 1;
			}
			
			if ((keysHeld & 4) != 0 && cursorRow > 0) {
				stepY = -1;
				if (cursorRow > visMinRow && cursorRow - visMinRow < scrollMargin)
					dy = -1;
			} else if ((keysHeld & 256) != 0 && cursorRow < mapRows - 1) {
				stepY = 1;
				if (cursorRow < visMaxRow && visMaxRow - cursorRow < scrollMargin)
					dy = 1;
			}
			if (dx != 0 || dy != 0)
				startScroll(dx, dy);
		}
		if (moving) {
			if (stepX < 0) {
				offsetX -= moveStep;
				// Once the slide covers a full tile, the cursor moves to the new tile and the
				// offset resets, so the drawn position never counts the tile twice.
				if (offsetX <= stepX * tileW) {
					offsetX = 0;
					cursorCol += stepX;
					stepX = 0;
				}
			} else if (stepX > 0) {
				offsetX += moveStep;
				if (offsetX >= stepX * tileW) {
					offsetX = 0;
					cursorCol += stepX;
					stepX = 0;
				}
			}
			if (stepY < 0) {
				offsetY -= moveStep;
				if (offsetY <= stepY * tileH) {
					offsetY = 0;
					cursorRow += stepY;
					stepY = 0;
				}
			} else if (stepY > 0) {
				offsetY += moveStep;
				if (offsetY >= stepY * tileH) {
					offsetY = 0;
					cursorRow += stepY;
					stepY = 0;
				}
			}
			if (stepX == 0 && stepY == 0)
				moving = false;
		}
	}

	/**
	 * Flips blinkOn every blinkPeriod + 1 ticks; with period 2 the highlights show for three ticks
	 * and hide for three.
	 */
	private void tickBlink() {
		if (++blinkTimer > blinkPeriod) {
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}
	}

	/**
	 * Same toggling on the same blinkTimer and blinkOn as tickBlink, run for updateWorld flag 32.
	 */
	private void tickPulse() {
		if (++blinkTimer > blinkPeriod) {
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}
	}

	/**
	 * Same toggling on the same blinkTimer and blinkOn, run for updateWorld flag 64.
	 */
	private void tickFlash() {
		if (++blinkTimer > blinkPeriod) {
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}
	}

	/**
	 * Advances every on-map unit one tick, player units first; Unit.update also carries units
	 * along their paths.
	 */
	private void tickUnits() {
		for (int i = 0; i < playerUnits.size(); i++) {
			Unit u = (Unit) playerUnits.elementAt(i);
			u.update();
		}
		for (int i = 0; i < enemyUnits.size(); i++) {
			Unit u = (Unit) enemyUnits.elementAt(i);
			u.update();
		}
	}

	/**
	 * Fire, 4096 or 8192 leaves the inspect card for the map and drops the two images built when
	 * it opened.
	 */
	private void handleInspectKeys() {
		if ((keysPressed & 32) != 0 || (keysPressed & 4096) != 0
				|| (keysPressed & 8192) != 0) {
			barImage = null;
			backgroundImage = null;
			state = 12;
		}
	}

	/**
	 * Draws layers in a fixed order so later ones cover earlier ones: 4 map, 16 move tiles, 32
	 * attack targets, 64 support targets, 8 units, 2 cursor. Example: 14 = 2 + 4 + 8 draws map,
	 * units and cursor.
	 */
	private void drawWorld(int flags) {
		if ((flags & 4) != 0) {
			// clipRect narrows the clip renderFrame set, so during a transition the map stays
			// inside the current strip.
			graphics.clipRect(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			map.drawLayer(graphics, 0, false, 0, 0, viewX, viewY, viewW, viewH);
		}

		if ((flags & 16) != 0)
			drawMoveHighlights();

		if ((flags & 32) != 0)
			drawAttackHighlights();

		if ((flags & 64) != 0)
			drawSupportHighlights();

		if ((flags & 8) != 0)
			drawUnits();

		if ((flags & 2) != 0)
			drawCursor();
	}

	/**
	 * Places the cursor animation at the tile's view position plus the slide offset; the +12 and
	 * +24 offsets are relative to the tile's top-left corner.
	 */
	private void drawCursor() {
		cursorSprite.placeAt(tileToViewX(cursorCol) + offsetX + 12,
				tileToViewY(cursorRow) + offsetY + 24, cursorFrame, true);
		cursorSprite.draw(0, 0);
	}

	/**
	 * Drawn only on blink-on ticks and only for tiles inside the visible range.
	 */
	private void drawMoveHighlights() {
		if (!blinkOn)
			return;
		if (moveHighlights == null)
			return;

		int[] tile;
		for (int i = 0; i < moveHighlights.size(); i++) {
			tile = ((int[]) moveHighlights.elementAt(i));
			if (isTileVisible(tile[0], tile[1]))
				drawSpriteFrame(sprites[0], spriteRects, highlightSprite,tileToViewX(tile[0]), tileToViewY(tile[1]), 0);
		}
	}

	/**
	 * Marks each attackable unit's tile with attackSprite on blink-on ticks.
	 */
	private void drawAttackHighlights() {
		if (!blinkOn)
			return;

		if (attackTargets == null)
			return;

		Unit u;
		for (int i = 0; i < attackTargets.size(); i++) {
			u = (Unit) attackTargets.elementAt(i);
			if (isTileVisible(u.tileX, u.tileY))
				drawSpriteFrame(sprites[0], spriteRects, attackSprite,
						tileToViewX(u.tileX), tileToViewY(u.tileY), 0);
		}
	}

	/**
	 * Marks each supportable unit's tile with highlightSprite on blink-on ticks.
	 */
	private void drawSupportHighlights() {
		if (!blinkOn)
			return;

		if (supportTargets == null)
			return;

		Unit u;
		for (int i = 0; i < supportTargets.size(); i++) {
			u = (Unit) supportTargets.elementAt(i);
			if (isTileVisible(u.tileX, u.tileY))
				drawSpriteFrame(sprites[0], spriteRects, highlightSprite,
						tileToViewX(u.tileX), tileToViewY(u.tileY), 0);
		}
	}

	/**
	 * Enemy units are drawn after player units, so they cover them where sprites overlap.
	 */
	private void drawUnits() {
		for (int i = 0; i < playerUnits.size(); i++) {
			((Unit) playerUnits.elementAt(i)).draw(graphics);
		}
		for (int i = 0; i < enemyUnits.size(); i++) {
			((Unit) enemyUnits.elementAt(i)).draw(graphics);
		}
	}

	/**
	 * Draws the battle scene: a ten-cell strip of frame 6 at y 28, five terrain columns for each
	 * side, the two info panels with idle sprite, health bar and name, then the sprites and
	 * numbers of the current phase.
	 */
	private void drawBattleScreen() {
		clearScreen();
		graphics.setColor(0);
		clipIntersect(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		//画地形
		for (int i = 0; i < 10; i++) {
			// Terrain columns are 24 pixels wide: the attacker's run leftward from x 96 to 0, the
			// defender's rightward from x 120 to 216.
			drawSpriteFrame(sprites[0], spriteRects, 6, 0 + i * 24, 28, 0);
			if (i < 5) {
				drawSpriteFrame(sprites[0], spriteRects, attackerTerrain[0], 96 - i * 24,
						52, 0);
				// 画上半页
				clipIntersect(96 - i * 24, 60, 24, 24);
				graphics.drawImage(map.images[attackerTerrain[1] - 1], 96 - i * 24
						- attackerTerrain[2], 60 - attackerTerrain[3], 0);
				// 画下半页
				clipIntersect(96 - i * 24, 84, 24, 24);
				graphics.drawImage(map.images[attackerTerrain[1] - 1], 96 - i * 24
						- attackerTerrain[2], 84 - attackerTerrain[3], 0);

				drawSpriteFrame(sprites[0], spriteRects, attackerTerrain[4], 96 - i * 24,
						108, 0);
				
				drawSpriteFrame(sprites[0], spriteRects, defenderTerrain[0], 120 + i * 24,
						52, 0);
				// 画上半页
				clipIntersect(120 + i * 24, 60, 24, 24);
				graphics.drawImage(map.images[defenderTerrain[1] - 1], 120 + i * 24
						- defenderTerrain[2], 60 - defenderTerrain[3], 0);
				// 画下半页
				clipIntersect(120 + i * 24, 84, 24, 24);
				graphics.drawImage(map.images[defenderTerrain[1] - 1], 120 + i * 24
						- defenderTerrain[2], 84 - defenderTerrain[3], 0);

				drawSpriteFrame(sprites[0], spriteRects, defenderTerrain[4], 120 + i * 24,
						108, 0);
			}

		}

		// The left panel holds the attacker and the right one the defender; each frame 38 sits 20
		// pixels before its health bar.
		clipIntersect(panelX, panelY, 120, 64);
		graphics.drawImage(panelImage, panelX, panelY, 0);
		attackerIdleSprite.draw(panelX + 16, panelY + 40);
		// 血条
		drawSpriteFrame(sprites[0], spriteRects, 38, leftBarX - 20, leftBarY, 0);
		drawHpBar(leftBarX, leftBarY, attacker);
		drawNameLabel(leftNameX, leftNameY, attacker);

		clipIntersect(panelX + 120, panelY, 120, 64);
		graphics.drawImage(panelImage, panelX + 120, panelY, 0);
		defenderIdleSprite.draw(224, panelY + 40);
		// 血条
		drawSpriteFrame(sprites[0], spriteRects, 38, 220, rightBarY, 0);
		drawHpBar(rightBarX, rightBarY, defender);
		drawNameLabel(rightNameX, rightNameY, defender);

		// During the opening wipe only terrain and panels are drawn; the fighting sprites appear
		// once transitionType is back to -1.
		if (transitionType != -1)
			return;

		switch (battlePhase) {
		case 0:
		case 1:
		case 2:
			// battleMode 1 means the left unit is striking, 2 the right. When strikeHits is
			// false, the target is drawn shifted by animOffsetX/Y, which updateBattle grows while
			// dodging.
			if (battleMode == 1) {
				if (strikeHits)
					defenderSprite.draw(defenderX, defenderY);
				else
					defenderSprite.draw(defenderX + animOffsetX, defenderY
							+ animOffsetY);
				
				attackerSprite.draw(attackerSpriteX, attackerSpriteY);
				
				if (effectActive) {
					effectSprite.draw(defenderX, defenderY - 10);
					effectSprite.animate(true);
				}
				
				// Rising damage uses colour offset 0 for the first three steps and 10 after; the
				// damage is negated, so drawDamageNumber takes its branch for values of zero and
				// below.
				if (showingDamage) {
					if(numberStep < 3)
						drawDamageNumber(-attackerDamage, defenderX - 5, defenderY - 18
								- numberRise[numberStep], 0);
					else
						drawDamageNumber(-attackerDamage, defenderX - 5, defenderY - 18
							- numberRise[numberStep], 10);
				}
					
			} else if (battleMode == 2) {
				if (strikeHits)
					attackerSprite.draw(attackerSpriteX, attackerSpriteY);
				else
					attackerSprite.draw(attackerSpriteX + animOffsetX,
							attackerSpriteY + animOffsetY);
				defenderSprite.draw(defenderX, defenderY);
				
				if (effectActive) {
					effectSprite.draw(attackerSpriteX,
							attackerSpriteY - 10);
					effectSprite.animate(true);
				}
				if (showingDamage){
					if(numberStep < 3)
					drawDamageNumber(-defenderDamage, attackerSpriteX - 5,
							attackerSpriteY - 18 - numberRise[numberStep], 0);
					else
						drawDamageNumber(-defenderDamage, attackerSpriteX - 5,
								attackerSpriteY - 18 - numberRise[numberStep], 10);
				}
					
			}
			break;
		// Phase 3 blinks the defeated side by drawing it only on even phaseTimer ticks.
		case 3:
			if (battleMode == 1) {
				attackerSprite.draw(attackerSpriteX, attackerSpriteY);
				if (phaseTimer % 2 == 0)
					defenderSprite.draw(defenderX, defenderY);
			} else if (battleMode == 2) {
				if (phaseTimer % 2 == 0)
					attackerSprite.draw(attackerSpriteX, attackerSpriteY);
				defenderSprite.draw(defenderX, defenderY);
			}
			break;
		// Phase 4 draws a frame 128 pixels wide from x 56 above the panels, with the new level and
		// the four gains from levelUpStats.
		case 4: {
			attackerSprite.draw(attackerSpriteX, attackerSpriteY);
			defenderSprite.draw(defenderX, defenderY);
			
			int heightY;
			// rectH fits two text lines plus 8 pixels; example with a 12-pixel font, rectH is 32
			// and panelH 64, so the frame starts at panelY - 64.
			int rectH = 2 * font.getHeight() + 8;
			int panelH = 32 + rectH;
			heightY = panelY - panelH;
			
			drawSpriteFrame(sprites[0], spriteRects, 17, 56, heightY, 0);// 画边框
			drawSpriteFrame(sprites[0], spriteRects, 19, 176, heightY, 0);
			drawSpriteFrame(sprites[0], spriteRects, 22, 56, heightY + panelH - 8, 0);
			drawSpriteFrame(sprites[0], spriteRects, 24, 176, heightY + panelH - 8, 0);
			// One extra row so the fill reaches the bottom edge even when panelH - 16 is not a
			// multiple of 8.
			int verticalCount = (panelH - 16) / 8 + 1;
			for (int i = 0; i < 14; i++) {
				drawSpriteFrame(sprites[0], spriteRects, 18, 64 + i * 8, heightY, 0);
				drawSpriteFrame(sprites[0], spriteRects, 23, 64 + i * 8, heightY + panelH
						- 8, 0);
			}
			for (int i = 0; i < verticalCount; i++) {
				drawSpriteFrame(sprites[0], spriteRects, 20, 56, heightY + 8 + i * 8, 0);
				drawSpriteFrame(sprites[0], spriteRects, 21, 176, heightY + 8 + i * 8,
						0);
			}
			for (int i = 0; i < 14; i++) {
				for (int j = 0; j < verticalCount; j++) {// 画背景
					drawSpriteFrame(sprites[0], spriteRects, 25, 64 + i * 8, heightY + 8
							+ j * 8, 0);
				}
			}

			clipIntersect(0, 0, 240, 320);
			graphics.drawString("等级提升", 120, panelY - 26 - rectH, Graphics.HCENTER | Graphics.TOP);
			drawSpriteFrame(sprites[0], spriteRects, 36, 107, panelY - 13 - rectH + 5, 0);

			clipIntersect(0, 0, 240, 320);
			graphics.drawString(
					new StringBuffer(" :").append(attacker.level).toString(), 145,
					panelY - 13 - rectH + 4, Graphics.HCENTER | Graphics.TOP);

			graphics.drawString(" 攻+" + levelUpStats[0] + " 敏+"
					+ levelUpStats[1], 120, panelY - rectH + 1, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString(" 体+" + levelUpStats[2] + " 魔+"
					+ levelUpStats[3], 120, panelY - rectH / 2 + 1,
					Graphics.HCENTER | Graphics.TOP);
			break;
		}
		case 5:
			attackerSprite.draw(attackerSpriteX, attackerSpriteY);
			defenderSprite.draw(defenderX, defenderY);
			break;
		}
	}

	/**
	 * Advances the battle one tick. In phases 0 to 2 the current striker swings, its hit is
	 * resolved on its hit frame, and the phase ends when the damage number has risen or the dodge
	 * slide has finished; the switch below then picks the next phase.
	 */
	private void updateBattle() {
		attackerSprite.animate(true);
		defenderSprite.animate(true);
		int phaseDone = 0;

		// Sprites keep animating during the wipe, but no phase logic runs until it ends.
		if (transitionType != -1)
			return;
		if ((battlePhase == 0) || (battlePhase == 1) || (battlePhase == 2)) {
			battleTicks++;
			
			if (battleMode == 1) {
				// The swing starts on the second tick of the phase. The hit is handled when the
				// swing reaches frame attackerHitFrame.
				if (battleTicks == 2){
					attackerSprite.state = 2;
					attackerSprite.restart();
				} else if (attackerSprite.state == 2) {
					if (attackerSprite.frame == attackerHitFrame) {

						// strikeHits describes whoever strikes in this mode. When true, the hit
						// lands: attackDamage takes it from the target's health at once, and it is
						// added to the accumulator, from which settleBattle awards points through
						// gainExperience(). When false, no damage is computed and the target slides aside
						// for dodgeTicks ticks.
						if (strikeHits) {
							// Kinds 3 and 4 use effect animation 0, which holds the target's hurt
							// animation and damage number until the effect's frame 5; other kinds
							// use effect 1 and react at once.
							if (attacker.kind == 3 || attacker.kind == 4) {
								effectSprite.state = 0;
							} else {
								effectSprite.state = 1;
								defenderSprite.state = 3;
								defenderSprite.restart();
								showingDamage = true;
							}
							effectSprite.restart();
							attackerDamage = attacker.attackDamage(defender,
									strikeHits, strikeCritical);
							attackerDamageAcc += attackerDamage;
							effectActive = true;
						} else {
							effectActive = false;
							dodging = true;
						}
					}
					// When the swing animation finishes the striker returns to idle animation 0.
					if (attackerSprite.isFinished()) {
						attackerSprite.state = 0;
						attackerSprite.restart();
					}
				}
				// The hurt animation 3 likewise returns to idle when it finishes.
				if (defenderSprite.state == 3) {
					if (defenderSprite.isFinished()){
						defenderSprite.state = 0;
						defenderSprite.restart();
						}
				}
			
			} else if (battleMode == 2) {
				
				if (battleTicks == 2){
					defenderSprite.state = 2;
					defenderSprite.restart();
				} else if (defenderSprite.state == 2) {
					if (defenderSprite.frame == defenderHitFrame) {

						if (strikeHits) {
							if (defender.kind == 3 || defender.kind == 4) {
								effectSprite.state = 0;
							} else {
								effectSprite.state = 1;
								attackerSprite.state = 3;
								attackerSprite.restart();
								showingDamage = true;
							}
							effectSprite.restart();
							defenderDamage = defender.attackDamage(attacker,
									strikeHits, strikeCritical);
							defenderDamageAcc += defenderDamage;
							effectActive = true;
						} else {
							effectActive = false;
							dodging = true;
						}
					}
					if (defenderSprite.isFinished()){
						defenderSprite.state = 0;
						defenderSprite.restart();
					}
				}
				if (attackerSprite.state == 3) {
					if (attackerSprite.isFinished() ){
						attackerSprite.state = 0;
						attackerSprite.restart();
						}
				}
				
			}
			
			// An active effect ends when its animation finishes; effect 0 also starts the target's
			// hurt animation and damage number while on frame 5.
			if (effectActive) {
				if (effectSprite.state == 1) {
					if (effectSprite.isFinished())
						effectActive = false;
				} else if (effectSprite.state == 0) {
					if (effectSprite.frame == 5) {
						if (battleMode == 1){
							defenderSprite.state = 3;
							defenderSprite.restart();
							}
						else if (battleMode == 2){
							attackerSprite.state = 3;
							attackerSprite.restart();
							}
						showingDamage = true;
					}
					if (effectSprite.isFinished())
						effectActive = false;
				}
			}

			// With dodgeTicks 5 the slide lasts five ticks. It ends the phase only when
			// strikeHits is false; a landed hit ends it through showingDamage.
			if (dodging) {
				if(animOffsetY < dodgeTicks)
					animOffsetY++;
				else{
					dodging = false;
					if (!strikeHits)
						phaseDone = 1;
				}
			}

			// The damage number rises through every numberRise entry, nine ticks with the
			// default table. When it finishes, the phase ends and the shown damage is cleared.
			if (showingDamage){
				numberStep++;
			if (numberStep > numberRise.length-1) {
				attackerDamage = 0;
				defenderDamage = 0;
				numberStep = 0;
				showingDamage = false;
				phaseDone = 1;
			}
			}
		}

		// Picks the next phase once phaseDone is set; every change resets battleTicks and the
		// dodge offsets so the next strike starts clean.
		switch (battlePhase) {
		case 0:
			if (phaseDone != 0) {
				battleTicks = 0;
				animOffsetX = 0;
				animOffsetY = 0;

				// After the first strike the roles swap: battleMode flips, and the critical and hit
				// rolls are made again for the new striker. The target gets a counter phase only
				// when counterAllowed; otherwise the extra-round check runs at once.
				if (battleMode == 1) {
					// A kill ends the exchange at once: phase 3 blinks the loser before settling.
					if (defender.isDead()) {
						phaseTimer = 0;
						battlePhase = 3;
						return;
					}
					strikeCritical = defender.rollCritical();
					strikeHits = defender.rollHit(attacker);
					battleMode = 2;
					if (counterAllowed) {
						battlePhase = 1;
						return;
					}
					nextAttackRound();
					return;
				}
				if (battleMode == 2) {
					if (attacker.isDead()) {
						phaseTimer = 0;
						battlePhase = 3;
						return;
					}
					strikeCritical = attacker.rollCritical();
					strikeHits = attacker.rollHit(defender);
					battleMode = 1;
					if (counterAllowed) {
						battlePhase = 1;
						return;
					}
					nextAttackRound();
					return;
				}
			}
			break;
		// After the counter, if both are alive, nextAttackRound checks for an extra strike.
		case 1:
			if (phaseDone != 0) {
				battleTicks = 0;
				animOffsetX = 0;
				animOffsetY = 0;
				boolean dead = false;
				if (battleMode == 1) {
					if (defender.isDead()) {
						phaseTimer = 0;
						dead = true;
						battlePhase = 3;
					}
				} else if (battleMode == 2 && attacker.isDead()) {
					dead = true;
					phaseTimer = 0;
					battlePhase = 3;
				}

				if (!dead) {
					nextAttackRound();
					return;
				}
			}
			break;
		// After the extra round the battle settles, unless someone died, which first goes through
		// the phase 3 blink.
		case 2:
			if (phaseDone != 0) {
				battleTicks = 0;
				animOffsetX = 0;
				animOffsetY = 0;
				if (battleMode == 1) {
					if (defender.isDead()) {
						phaseTimer = 0;
						battlePhase = 3;
						return;
					}
					settleBattle();
					return;
				}
				if (battleMode == 2) {
					if (attacker.isDead()) {
						phaseTimer = 0;
						battlePhase = 3;
						return;
					}
					settleBattle();
					return;
				}
			}
			break;
		case 3:
			phaseTimer++;
			// The defeated unit's blink runs maxWaitTicks+1 ticks before the battle settles.
			if (phaseTimer > maxWaitTicks) {
				phaseTimer = 0;
				settleBattle();
				return;
			}
			break;
		// The level-up panel stays levelUpDuration + 1 ticks, 26 by default, about two seconds at
		// 80 ms per tick.
		case 4:
			levelUpTimer++;
			if (levelUpTimer > levelUpDuration) {
				levelUpTimer = 0;
				returnToMap();
				return;
			}
			break;
		// Six ticks of pause, numberStep 0 to 5, before leaving; settleBattle zeroed numberStep.
		case 5:
			numberStep++;
			if (numberStep > 5) {
				numberStep = 0;
				returnToMap();
			}
			break;
		}
	}

	/**
	 * Draws a health bar hpBarWidth wide: green for remaining health, red for lost health, then a
	 * black outline. Example: width 80, health 30 of 120 gives 20 green and 80 * 90 / 120 + 1 = 61
	 * red pixels.
	 */
	private void drawHpBar(int x, int y, Unit unit) {
		clipIntersect(0, 0, 240, 320);
		int lifeW = (hpBarWidth * unit.health / unit.maxHealth) < 0 ? 0
				: (hpBarWidth * unit.health / unit.maxHealth);
		int lostW = (hpBarWidth * (unit.maxHealth - unit.health) / unit.maxHealth) > hpBarWidth ? hpBarWidth
				: (hpBarWidth * (unit.maxHealth - unit.health) / unit.maxHealth) + 1;
		// Faction 1 bars fill green from the left; faction 2 bars are mirrored, red first at x and
		// green after it.
		if (unit.faction == 1) {
			graphics.setColor(0x5be014);
			graphics.fillRect(x, y, lifeW, hpBarHeight);

			graphics.setColor(0xff0000);
			graphics.fillRect(x + lifeW, y, lostW, hpBarHeight);

		} else if (unit.faction == 2) {
			graphics.setColor(0x5be014);
			graphics.fillRect(x + lostW, y, lifeW, hpBarHeight);

			graphics.setColor(0xff0000);
			graphics.fillRect(x, y, lostW, hpBarHeight);
		}

		graphics.setColor(0);
		graphics.drawRect(x, y, hpBarWidth, hpBarHeight);
	}

	/**
	 * Draws the unit's name centred on x in black, clipped only to the screen.
	 */
	private static void drawNameLabel(int x, int y, Unit unit) {
		clipIntersect(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.drawString(unit.name, x, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws the inspect card of inspectUnit over the full-screen panel: animated sprite, name,
	 * level, experience bar, experience, health, attack, defence, magic and magic defence, each
	 * value clipped to its own box so long values do not run into the next one.
	 */
	private void drawInspectPanel() {
		clipIntersect(0, 0, 240, 320);
		graphics.drawImage(backgroundImage, 0, 0, 0);
		if (inspectUnit != null) {// 画角色动画
			inspectSprite.draw(inspectX + 12, inspectY + 20);
			inspectSprite.play(0, true);
			graphics.setColor(0);

			clipIntersect(0, 0, 240, 320);
			graphics.setFont(font);
			graphics.drawString(inspectUnit.name, inspectX + 56, inspectY + 2,
					Graphics.HCENTER | Graphics.TOP);
			drawSpriteFrame(sprites[0], spriteRects, 36, inspectX + 30, inspectY + 6
					+ font.getHeight(), 0);
			clipIntersect(inspectX + 50, inspectY + 6 + font.getHeight() - 3, 30,
					font.getHeight());
			graphics.drawString(":" + inspectUnit.level, inspectX + 50, inspectY
					+ 6 + font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);//等级
			//画经验条
			clipIntersect(inspectX - 8, inspectY + 37, 168, 8);
			graphics.drawImage(barImage, inspectX - 8, inspectY + 37, 0);
			int textY;
			textY = inspectY + 45;
			
			drawSpriteFrame(sprites[0], spriteRects, 35, inspectX + 15, textY, 0);
			clipIntersect(inspectX + 35, textY - 3, 240, font.getHeight());
			graphics.drawString(":" + inspectUnit.experience + "/"
					+ inspectUnit.experienceNeeded, inspectX + 35, textY - 3,
					Graphics.TOP | Graphics.LEFT);
			
			drawSpriteFrame(sprites[0], spriteRects, 38, inspectX + 25, textY + 17, 0);
			clipIntersect(inspectX + 45, textY + 17 - 3, 60, font.getHeight());
			graphics.drawString(":" + inspectUnit.health + "/"
					+ inspectUnit.maxHealth, inspectX + 45, textY + 17 - 3,
					Graphics.TOP | Graphics.LEFT);

			clipIntersect(inspectX + 15, textY + 34 - 3, 60, font.getHeight());
			graphics.drawString("攻:" + inspectUnit.attack, inspectX + 15, textY
					+ 34 - 3, Graphics.TOP | Graphics.LEFT);
			clipIntersect(inspectX + 65, textY + 34 - 3, 60, font.getHeight());
			graphics.drawString("防:" + inspectUnit.totalDefense(),
					inspectX + 65, textY + 34 - 3, Graphics.TOP | Graphics.LEFT);

			clipIntersect(inspectX + 15, textY + 51 - 3, 60, font.getHeight());
			graphics.drawString("魔:" + inspectUnit.magic, inspectX + 15, textY
					+ 51 - 3, Graphics.TOP | Graphics.LEFT);
			clipIntersect(inspectX + 65, textY + 51 - 3, 60, font.getHeight());
			graphics.drawString("魔防:" + inspectUnit.totalMagicDefense(),
					inspectX + 65, textY + 51 - 3, Graphics.TOP | Graphics.LEFT);

			// Frames 40 and 41 are also drawn at these positions on the menu, help and option
			// screens.
			drawSpriteFrame(sprites[0], spriteRects, 40, inspectX / 2, 320 - inspectY, 0);
			drawSpriteFrame(sprites[0], spriteRects, 41, 240 - inspectX, 320 - inspectY, 0);
		}
	}

	/**
	 * Draws a sign cell and the digits of |damage| from sprites[1]. Positive values use sign cell
	 * 42 and digit cells from 22; zero and negative values use sign cell 21 and digit cells from
	 * 0; colorOffset 10 selects the second set of digit cells.
	 */
	private void drawDamageNumber(int damage, int x, int y, int colorOffset) {
		int[] digits = digitsOf(Math.abs(damage));
		int frame;
		if (damage > 0){
			frame = 22;
			drawSpriteFrame(sprites[1], digitRects, 42, x, y, 0);
		}else {
			frame = 0;
			drawSpriteFrame(sprites[1], digitRects, 21, x, y, 0);
		}
		for (int i = 0; i < digits.length; i++) {
			// Digits advance by each digit cell's own width, starting 9 pixels right of the sign;
			// example 125 with base 22 and offset 0 uses cells 23, 24 and 27.
			drawSpriteFrame(
					sprites[1],
					digitRects,
					frame + colorOffset + digits[i],
					x + 9 + i * digitRects[frame + colorOffset + digits[i]][2], y, 0);
		}
	}

	/**
	 * Splits a non-negative value into decimal digits, most significant first; 0 gives {0} and 305
	 * gives {3, 0, 5}. The scratch buffer holds eight digits.
	 */
	private static int[] digitsOf(int value) {

		int len = 0;
		int idx = 0;
		int n = value;
		int[] buf = new int[8];
		if (n == 0)
			return new int[1];

		while (n != 0) {
			buf[len] = n % 10;
			n /= 10;
			++len;
		} 
		
		int[] digits = new int[len];
		idx = len - 1;
		for (int i = 0; i < digits.length; i++) {
			digits[idx] = buf[i];
			idx--;
		}
		return digits;
	}

	/**
	 * Sets up strip sizes, start progress and growth speeds for transitionType, with speeds chosen
	 * by screen width: 240, 128, or any other. It must run right after transitionType is set,
	 * since renderFrame reads these fields from the next frame on.
	 */
	private void startTransition() {
		switch (transitionType) {
		// Four vertical strips each a quarter wide. At width 240, 60-pixel strips grow 8, 17, 27,
		// 38, 50, 63, so the wipe draws six frames and ends on the seventh.
		case 0:
			transW = screenW >> 2;
			transSteps = 4;
			transProgressX = 0;
			transH = 0;
			transProgressY = 0;
			if (screenW == 240) {
				transStepY = 8;
				return;
			}
			if (screenW == 128) {
				transStepY = 2;
				return;
			}
			transStepY = 3;
			return;
		case 1:
			transH = screenH >> 2;
			transSteps = 4;
			transProgressY = 0;
			transProgressX = 0;
			transW = 0;
			// Width 240 falls through to the shared transStepX = 8 after the switch.
			if (screenW == 240)
				break;
			if (screenW == 128) {
				transStepX = 2;
				return;
			}
			transStepX = 3;
			return;
		case 2:
			transW = screenW >> 1;
			transH = screenH >> 1;
			transProgressX = 0;
			transProgressY = 0;
			transSteps = 2;
			if (screenW == 240) {
				transStepY = 11;
				transStepX = 13;
				return;
			}
			if (screenW == 128) {
				transStepY = 4;
				transStepX = 4;
				return;
			}
			transStepY = 8;
			transStepX = 9;
			return;
		case 3:
		case 4:
			transW = screenW >> 1;
			transH = screenH >> 1;
			transProgressX = 0;
			transProgressY = 0;
			if (screenW == 240) {
				transStepY = 9;
				transStepX = 11;
				return;
			}
			if (screenW == 128) {
				transStepY = 4;
				transStepX = 4;
				return;
			}
			transStepY = 9;
			transStepX = 11;
			return;
		case 5:
		case 6:
			transProgressX = 0;
			transW = screenW;
			if (screenW == 240) {
				transStepY = 16;
				return;
			}
			if (screenW == 128) {
				transStepY = 16;
				return;
			}
			transStepY = 16;
			return;
		case 7:
		case 8:
			transProgressY = 0;
			transH = screenH;
			transStepX = 16;
			return;
		// Leaves the switch for the shared transStepX = 8.
		case 9:
		case 10:
			transProgressY = 0;
			transH = screenHalfH;
			break;
		case 11:
		case 12:
			transProgressX = 0;
			transW = screenHalfW;
			transStepY = 8;
			return;
		case 13:
		case 14:
			transProgressX = 0;
			transProgressY = 0;
			transW = screenHalfW;
			transH = screenHalfH;
			if (screenW == 240) {
				transStepY = 11;
				transStepX = 13;
				return;
			}
			if (screenW == 128) {
				transStepX = 8;
				transStepY = 8;
				return;
			}
			transStepY = 11;
			transStepX = 13;
			return;
		case 15:
		case 16:
		case 17:
		case 18:
			transProgressX = 0;
			transProgressY = 0;
			transW = screenW;
			transH = screenH;
			if (screenW == 240) {
				transStepY = 11;
				transStepX = 13;
				return;
			}
			if (screenW == 128) {
				transStepX = 8;
				transStepY = 8;
				return;
			}
			transStepY = 11;
			transStepX = 13;
			return;
		case 19:
			transProgressX = 0;
			transW = screenW;
			transH = screenH >> 2;
			transRows = 4;
			if (screenW == 240) {
				transStepY = 22;
				return;
			}
			if (screenW == 128) {
				transStepY = 8;
				return;
			}
			transStepY = 8;
			return;
		case 20:
			transProgressY = 0;
			transH = screenH;
			transW = screenW >> 2;
			transCols = 4;
			if (screenW == 240) {
				transStepX = 26;
				return;
			}
			break;
		// Types outside 0 to 20 leave all transition fields unchanged.
		default:
			return;
		}
		transStepX = 8;
	}

	/**
	 * Redraws one revealed strip during a transition. Only states 12, 20, 60, 61, 80 and 81 draw
	 * anything; other states leave the strip undrawn. The tick is called once per strip, and
	 * tickMapState, tickEnemyTurn, updateBattle and tickMessage skip their logic while a
	 * transition runs.
	 */
	private void drawTransitionFrame() {
		switch (state) {
		case 12:
			tickMapState();
			return;
		case 20:
			tickEnemyTurn();
			return;
		case 60:
			tickBattleScene();
			return;
		case 61:
			tickInspect();
			break;
		case 80:
			tickDialog();
			return;
		case 81:
			tickMessage();
			return;
		}
	}

	/**
	 * Draws one frame. With no transition the clip covers the screen, a pending game result
	 * becomes a message, and the tick of the current state runs; otherwise the strips of
	 * transitionType grow and each is redrawn through drawTransitionFrame, ending on the first
	 * frame whose progress has reached its target.
	 */
	private void renderFrame() {
		graphics.setClip(0, 0, screenW, screenH);
		switch (transitionType) {
		case -1:
			clipX = 0;
			clipY = 0;
			clipW = screenW;
			clipH = screenH;
			// checkGameEnd may switch state to the message screen before the dispatch below, so
			// the message shows this same frame.
			checkGameEnd();
			switch (state) {
			// State -1 loads the sprite sheets and tables on its first tick and then loops a
			// rising zero over tile (3, 3).
			case -1:
				clearScreen();
				setMapMetrics(15, 15, 24, 24);
				setViewport(0, 0, 240, 320, 8);
				introTicks++;
				if (introTicks == 1) {
					sprites = new Image[spriteFileNames.length];
					spriteIds = new int[spriteFileNames.length];
					for (int i = 0; i < spriteFileNames.length; i++) {
						sprites[i] = loadImage(spriteFileNames[i]);
						setSpriteId(hashString(spriteFileNames[i]), i);
					}
					spriteRects = loadSpriteTable(0);
					digitRects = loadSpriteTable(1);
				}
				if(numberStep < 3){
					drawDamageNumber(0, tileToViewX(3), tileToViewY(3)
							- numberRise[numberStep], 0);
				}else{
					drawDamageNumber(0, tileToViewX(3), tileToViewY(3)
						- numberRise[numberStep], 10);
				}
				numberStep++;
				if (numberStep > numberRise.length - 1)
					numberStep = 0;
				break;
			case 0:
				tickIntro();
				break;
			case 1:
				tickPressAnyKey();
				break;
			case 2:
				tickTitle();
				break;
			case 3:
				tickMenuList();
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				tickDifficulty();
				break;
			case 8:
				tickHelpText();
				break;
			case 9:
				break;
			case 10:
				tickSoundOptions();
				break;
			case 11:
				break;
			case 12:
				// Player-side states check triggers before their tick, so a trigger that fires can
				// change state first; enemy state 20 checks them after its AI step.
				runTriggers();
				tickMapState();
				break;
			case 13:
				runTriggers();
				tickMoveSelect();
				break;
			case 14:
				tickUnitMove();
				break;
			case 15:
				runTriggers();
				tickActionMenu();
				break;
			case 16:
				runTriggers();
				tickAttackSelect();
				break;
			case 17:
				runTriggers();
				tickSupportSelect();
				break;
			case 20:
				tickEnemyTurn();
				runTriggers();
				break;
			case 21:
				runTriggers();
				tickEnemyMove();
				break;
			case 30:
				tickNewGame();
				break;
			case 31:
				tickPauseScreen();
				break;
			case 40:
				runTriggers();
				tickSystemMenu();
				break;
			case 60:
				runTriggers();
				tickBattleScene();
				break;
			case 61:
				tickInspect();
				break;
			case 80:
				tickDialog();
				break;
			case 81:
				tickMessage();
				break;
			case 82:
				tickScriptedMove();
				break;
			case 83:
				tickBlinkEffect();
				break;
			}
			break;
		case 0:
			if (transProgressX < transW) {
				// The growth step itself rises every frame, so each wipe speeds up as it goes.
				transProgressX += transStepY++;
				for (int i = transSteps; --i >= 0;) {
					clipX = i * transW;
					clipY = 0;
					clipW = transProgressX;
					clipH = screenH;
					graphics.setClip(i * transW, 0, transProgressX, screenH);
					drawTransitionFrame();
					graphics.setClip(0, 0, screenW, screenH);
				}
				break;
			}
			transitionType = -1;
			break;
		case 1:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				int i = transSteps;
				while (--i >= 0) {
					clipX = 0;
					clipY = i * transH;
					clipW = screenW;
					clipH = transProgressY;
					graphics.setClip(0, i * transH, screenW, transProgressY);
					drawTransitionFrame();
					graphics.setClip(0, 0, screenW, screenH);
				}
				break;
			}
			transitionType = -1;
			break;
		case 2:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				for (int i = transSteps; --i >= 0;) {
					for (int j = transSteps; --j >= 0;) {
						clipX = j * transW;
						clipY = i * transH;
						clipW = transProgressX;
						clipH = transProgressY;
						graphics.setClip(j * transW, i * transH, transProgressX,
								transProgressY);
						drawTransitionFrame();
						graphics.setClip(0, 0, screenW, screenH);

					}
				}
				break;
			}
			transitionType = -1;
			break;
		case 3:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				clipX = screenHalfW - transProgressX;
				clipY = screenHalfH - transProgressY;
				clipW = transProgressX << 1;
				clipH = transProgressY << 1;
				graphics.setClip(screenHalfW - transProgressX, screenHalfH
						- transProgressY, transProgressX << 1,
						transProgressY << 1);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 4:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				clipX = 0;
				clipY = 0;
				clipW = screenW;
				clipH = transProgressY;
				graphics.setClip(0, 0, screenW, transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = 0;
				clipY = screenH - transProgressY;
				clipW = screenW;
				clipH = transProgressY;
				graphics.setClip(0, screenH - transProgressY, screenW,
						transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = 0;
				clipY = transProgressY;
				clipW = transProgressX;
				// Shift binds looser than minus, so this is (screenHalfH - transProgressY) * 2,
				// the height left between the top and bottom bands.
				clipH = screenHalfH - transProgressY << 1;
				graphics.setClip(0, transProgressY, transProgressX,
						screenHalfH - transProgressY << 1);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = screenW - transProgressX;
				clipY = transProgressY;
				clipW = transProgressX;
				clipH = screenHalfH - transProgressY << 1;

				graphics.setClip(screenW - transProgressX, transProgressY,
						transProgressX, screenHalfH - transProgressY << 1);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 5:
			if (transProgressX < transW) {
				transProgressX += transStepY++;
				clipX = 0;
				clipY = 0;
				clipW = transProgressX;
				clipH = screenH;
				graphics.setClip(0, 0, transProgressX, screenH);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 6:
			if (transProgressX < transW) {
				transProgressX += transStepY++;
				clipX = screenW - transProgressX;
				clipY = 0;
				clipW = transProgressX;
				clipH = screenH;
				graphics.setClip(screenW - transProgressX, 0, transProgressX,
						screenH);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 7:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				clipX = 0;
				clipY = 0;
				clipW = screenW;
				clipH = transProgressY;
				graphics.setClip(0, 0, screenW, transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 8:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				clipX = 0;
				clipY = screenH - transProgressY;
				clipW = screenW;
				clipH = transProgressY;
				graphics.setClip(0, screenH - transProgressY, screenW,
						transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 9:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				clipX = 0;
				clipY = 0;
				clipW = screenW;
				clipH = transProgressY;
				graphics.setClip(0, 0, screenW, transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = 0;
				clipY = screenH - transProgressY;
				clipW = screenW;
				clipH = transProgressY;
				graphics.setClip(0, screenH - transProgressY, screenW,
						transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 10:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				clipX = 0;
				// Opens from the middle: transH is half the screen, so the band covers transH
				// minus to plus transProgressY.
				clipY = transH - transProgressY;
				clipW = screenW;
				clipH = transProgressY << 1;
				graphics.setClip(0, transH - transProgressY, screenW,
						transProgressY << 1);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 11:
			if (transProgressX < transW) {
				transProgressX += transStepY++;
				clipX = 0;
				clipY = 0;
				clipW = transProgressX;
				clipH = screenH;
				graphics.setClip(0, 0, transProgressX, screenH);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = screenW - transProgressX;
				clipY = 0;
				clipW = transProgressX;
				clipH = screenH;
				graphics.setClip(screenW - transProgressX, 0, transProgressX,
						screenH);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 12:
			if (transProgressX < transW) {
				transProgressX += transStepY++;
				clipX = transW - transProgressX;
				clipY = 0;
				clipW = transProgressX << 1;
				clipH = screenH;
				graphics.setClip(transW - transProgressX, 0, transProgressX << 1,
						screenH);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 13:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				clipX = 0;
				clipY = transH - transProgressY;
				clipW = screenW;
				clipH = transProgressY << 1;
				graphics.setClip(0, transH - transProgressY, screenW,
						transProgressY << 1);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = transW - transProgressX;
				clipY = 0;
				clipW = transProgressX << 1;
				clipH = transH - transProgressY;
				graphics.setClip(transW - transProgressX, 0, transProgressX << 1,
						transH - transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = transW - transProgressX;
				clipY = transH + transProgressY;
				clipW = transProgressX << 1;
				clipH = transH - transProgressY;
				graphics.setClip(transW - transProgressX, transH + transProgressY,
						transProgressX << 1, transH - transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 14:
			if (transProgressX < transW) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				int w = transProgressX;
				int h = transProgressY;
				clipX = 0;
				clipY = 0;
				clipW = w;
				clipH = h;
				graphics.setClip(0, 0, w, h);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = 0;
				clipY = screenH - transProgressY;
				clipW = w;
				clipH = h;
				graphics.setClip(0, screenH - transProgressY, w, h);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);

				clipX = screenW - transProgressX;
				clipY = 0;
				clipW = w;
				clipH = h;
				graphics.setClip(screenW - transProgressX, 0, w, h);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenW);

				clipX = screenW - transProgressX;
				clipY = screenH - transProgressY;
				clipW = w;
				clipH = h;
				graphics.setClip(screenW - transProgressX, screenH
						- transProgressY, w, h);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 15:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				clipX = 0;
				clipY = screenH - transProgressY;
				clipW = transProgressX;
				clipH = transProgressY;
				graphics.setClip(0, screenH - transProgressY, transProgressX,
						transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 16:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				clipX = transW - transProgressX;
				clipY = transH - transProgressY;
				clipW = transProgressX;
				clipH = transProgressY;
				graphics.setClip(transW - transProgressX, transH - transProgressY,
						transProgressX, transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 17:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				clipX = 0;
				clipY = 0;
				clipW = transProgressX;
				clipH = transProgressY;
				graphics.setClip(0, 0, transProgressX, transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 18:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				transProgressX += transStepY++;
				clipX = screenW - transProgressX;
				clipY = 0;
				clipW = transProgressX;
				clipH = transProgressY;
				graphics.setClip(screenW - transProgressX, 0, transProgressX,
						transProgressY);
				drawTransitionFrame();
				graphics.setClip(0, 0, screenW, screenH);
				break;
			}
			transitionType = -1;
			break;
		case 19:
			if (transProgressX < transW) {
				transProgressX += transStepY++;
				for (int i = transRows; --i >= 0;) {
					// Even rows reveal from the left and odd rows from the right, giving
					// interleaved bands; type 20 does the same per column from the top and the
					// bottom.
					if ((i & 1) == 0) {
						clipX = 0;
						clipY = i * transH;
						clipW = transProgressX;
						clipH = transH;
						graphics.setClip(0, i * transH, transProgressX, transH);
					} else {
						clipX = screenW - transProgressX;
						clipY = i * transH;
						clipW = transProgressX;
						clipH = transH;
						graphics.setClip(screenW - transProgressX, i * transH,
								transProgressX, transH);
					}
					drawTransitionFrame();
					graphics.setClip(0, 0, screenW, screenH);

				}
				break;
			}
			transitionType = -1;
			break;
		case 20:
			if (transProgressY < transH) {
				transProgressY += transStepX++;
				for (int i = transCols; --i >= 0;) {
					if ((i & 1) == 0) {
						clipX = i * transW;
						clipY = 0;
						clipW = transW;
						clipH = transProgressY;
						graphics.setClip(i * transW, 0, transW, transProgressY);
					} else {
						clipX = i * transW;
						clipY = transH - transProgressY;
						clipW = transW;
						clipH = transProgressY;
						graphics.setClip(i * transW, transH - transProgressY, transW,
								transProgressY);
					}
					drawTransitionFrame();
					graphics.setClip(0, 0, screenW, screenH);
				}
				break;
			}
			transitionType = -1;
			break;
		}
	}

	/**
	 * Sets the graphics clip to the bounding box of the given rectangle and the current strip;
	 * example, strip (0, 0, 60, 320) with (0, 264, 240, 56) gives (0, 0, 240, 320).
	 */
	private static void clipUnion(int x, int y, int w, int h) {

		int minX = Math.min(x, clipX);
		int minY = Math.min(y, clipY);
		int maxW = Math.max(x + w, clipX + clipW) - minX;
		int maxH = Math.max(y + h, clipY + clipH) - minY;

		int cw = maxW < 0 ? 0 : maxW;
		int ch = maxH < 0 ? 0 : maxH;

		graphics.setClip(minX, minY, cw, ch);
	}

	/**
	 * Sets the graphics clip to the overlap of the given rectangle and the current strip, or an
	 * empty clip when they do not overlap; example, strip (0, 0, 60, 320) and sprite (50, 10, 24,
	 * 24) give (50, 10, 10, 24).
	 */
	public static void clipIntersect(int x, int y, int w, int h) {
		int maxX = Math.max(x, clipX);
		int maxY = Math.max(y, clipY);
		int minW = Math.min(x + w, clipX + clipW) - maxX;
		int minH = Math.min(y + h, clipY + clipH) - maxY;
		int cw = minW > 0 ? minW : 0;
		int ch = minH > 0 ? minH : 0;
		graphics.setClip(maxX, maxY, cw, ch);
	}

	/**
	 * Same overlap as clipIntersect, applied to another Graphics such as an off-screen panel
	 * image.
	 */
	private static void clipGraphics(Graphics g, int x, int y, int w, int h) {
		int maxX = Math.max(x, clipX);
		int maxY = Math.max(y, clipY);
		int minW = Math.min(x + w, clipX + clipW) - maxX;
		int minH = Math.min(y + h, clipY + clipH) - maxY;
		g.setClip(maxX, maxY, minW > 0 ? minW : 0, minH > 0 ? minH : 0);
	}

	/**
	 * True when (x, y) is one of the tiles in moveHighlights.
	 */
	private boolean isMoveTarget(int x, int y) {
		int[] tile = null;
		for (int i = 0; i < moveHighlights.size(); i++) {
			tile = (int[]) moveHighlights.elementAt(i);
			if (tile[0] == x && tile[1] == y)
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds the map's unit cells from both on-map lists; needed after any move, placement or
	 * death, so that cell lookups such as getCell see current positions.
	 */
	private void syncMapUnits() {
		// No map before the first stage loads.
		if (map == null)
			return;

		map.clearCells(0);
		Unit u = null;
		for (int i = 0; i < playerUnits.size(); i++) {
			u = (Unit) playerUnits.elementAt(i);
			map.setCell(u.tileX, u.tileY, u);
		}
		for (int i = 0; i < enemyUnits.size(); i++) {
			u = (Unit) enemyUnits.elementAt(i);
			map.setCell(u.tileX, u.tileY, u);
		}
	}

	/**
	 * Ends the selected unit's move and spends its action, then returns to free map control.
	 */
	private void finishUnitAction() {
		selectedUnit.endMove();
		selectedUnit.useAction();
		syncMapUnits();
		state = 12;
	}

	/**
	 * Puts the unit back on the tile saved when the move was confirmed and returns to move
	 * selection.
	 */
	private void cancelMove() {
		selectedUnit.tileX = (byte) prevX;
		selectedUnit.tileY = (byte) prevY;
		state = 13;
	}

	/**
	 * Preselects a target through cycleTarget, moves the view to it and enters attack selection.
	 */
	private void selectAttackTarget() {
		targetIndex = 0;
		cycleTarget(0, false);
		focusUnit(targetUnit);
		state = 16;
	}

	/**
	 * Back to the action menu with the cursor on the first row.
	 */
	private void cancelAction() {
		selectedUnit.mode = 0;
		menuCursor = 1;
		state = 15;
	}

	/**
	 * Mode 4 is set on the healer while choosing; cancelSupport and the confirm both reset it to
	 * 0.
	 */
	private void openHealMenu() {
		selectedUnit.mode = 4;
		supportIndex = 0;
		cycleSupport(0, false);
		focusUnit(targetUnit);
		state = 17;
	}

	/**
	 * Back to the action menu without changing menuCursor.
	 */
	private void cancelSupport() {
		selectedUnit.mode = 0;
		state = 15;
	}

	/**
	 * Searches forward from unitCursor, wrapping, for the next player unit whose isDone is false,
	 * and focuses it; example with three units and unitCursor 2, it checks 0, 1, then 2 last.
	 * Nothing changes when every unit is done.
	 */
	private void selectNextUnit() {
		if (playerUnits.isEmpty())
			return;

		if (unitCursor < 0 || unitCursor >= playerUnits.size())
			unitCursor = 0;

		Unit u = null;
		int idx = unitCursor;
		for (int i = 0; i < playerUnits.size(); i++) {
			++idx;
			if (idx >= playerUnits.size())
				idx = 0;

			Unit candidate = (Unit) playerUnits.elementAt(idx);
			if (!candidate.isDone()) {
				unitCursor = idx;
				u = candidate;
				break;
			}
		}

		if (u != null)
			focusUnit(u);
	}

	/**
	 * Centres the view on the unit and puts the cursor on its tile.
	 */
	private void focusUnit(Unit u) {
		centerOnTile(u.tileX, u.tileY);
		cursorCol = u.tileX;
		cursorRow = u.tileY;
	}

	/**
	 * Focuses the on-map unit with serial 0, if there is one.
	 */
	private void focusFirstUnit() {
		Unit u = findUnitById(0);
		if (u != null)
			focusUnit(u);
	}

	/**
	 * Fills attackTargets with units of the other side standing on the attacker's attackable
	 * tiles. targetFaction 1 searches enemyUnits for a player attacker and 2 searches playerUnits
	 * for the AI. A unit is added once per matching tile.
	 */
	private void buildAttackTargets(Unit attacker, int targetFaction) {
		attackTargets.removeAllElements();
		attackTiles = attacker.attackableTiles();
		if (attackTiles != null) {
			int[] tile = null;
			int[] pos = new int[2];
			Unit target = null;
			Vector enemy = null;
			if (targetFaction == 1)
				enemy = enemyUnits;
			else
				enemy = playerUnits;

			for (int i = 0; i < enemy.size(); i++) {
				target = (Unit) enemy.elementAt(i);
				pos[0] = target.tileX;
				pos[1] = target.tileY;
				for (int j = 0; j < attackTiles.size(); j++) {
					tile = (int[]) attackTiles.elementAt(j);
					if (tile[0] == pos[0] && tile[1] == pos[1])
						attackTargets.addElement(target);
				}
			}
		}
		// Only the player gets a preselected target; since direction 0 advances from index 0, the
		// second target is chosen when there are two or more.
		if (targetFaction == 1 && hasAttackTargets()) {
			targetIndex = 0;

			cycleTarget(0, false);
		}
	}

	/**
	 * Fills supportTargets with the healer itself first, then same-side units on its attackable
	 * tiles, so the list is never empty after this call; targetFaction 1 searches playerUnits.
	 */
	private void buildSupportTargets(Unit attacker, int targetFaction) {
		supportTargets.removeAllElements();
		supportTiles = attacker.attackableTiles();
		supportTargets.addElement(attacker);
		if (supportTiles != null) {
			int[] tile = null;
			int[] pos = new int[2];
			Unit target = null;
			Vector u = null;
			if (targetFaction == 1)
				u = playerUnits;
			else
				u = enemyUnits;

			for (int i = 0; i < u.size(); i++) {
				target = (Unit) u.elementAt(i);
				pos[0] = target.tileX;
				pos[1] = target.tileY;
				for (int j = 0; j < supportTiles.size(); j++) {
					tile = (int[]) supportTiles.elementAt(j);
					if (tile[0] == pos[0] && tile[1] == pos[1])
						supportTargets.addElement(target);
				}
			}
		}
		if (targetFaction == 1 && hasSupportTargets()) {
			supportIndex = 0;
			cycleSupport(0, false);
		}
	}

	private void cycleTarget(int direction, boolean moveCursor) {
		// Direction 0 steps forward, 1 steps back, anything else keeps the index; the index wraps
		// both ways and restarts at 0 when out of range. The list must not be empty.
		if (targetIndex < 0 || targetIndex >= attackTargets.size())
			targetIndex = 0;

		if (direction == 0)
			targetIndex++;
		else if (direction == 1)
			targetIndex--;

		if (targetIndex >= attackTargets.size())
			targetIndex = 0;
		else if (targetIndex < 0)
			targetIndex = attackTargets.size() - 1;

		targetUnit = (Unit) attackTargets.elementAt(targetIndex);
		if (moveCursor)
			focusUnit(targetUnit);
	}

	private void cycleSupport(int direction, boolean moveCursor) {
		if (supportIndex < 0 || supportIndex >= supportTargets.size())
			supportIndex = 0;

		if (direction == 0)
			supportIndex++;
		else if (direction == 1)
			supportIndex--;

		if (supportIndex >= supportTargets.size())
			supportIndex = 0;
		else if (supportIndex < 0)
			supportIndex = supportTargets.size() - 1;

		targetUnit = (Unit) supportTargets.elementAt(supportIndex);
		if (moveCursor)
			focusUnit(targetUnit);
	}

	/**
	 * True only for a non-null, non-empty attack list.
	 */
	private boolean hasAttackTargets() {
		if (attackTargets == null)
			return false;
		if (attackTargets.isEmpty())
			return false;

		return true;
	}

	private boolean hasSupportTargets() {
		if (supportTargets == null)
			return false;
		if (supportTargets.isEmpty())
			return false;

		return true;
	}

	/**
	 * System menu for an empty tile or a finished unit: end turn, save and main menu, codes 2, 5
	 * and 4, shown in state 40.
	 */
	private void openWaitMenu() {
		menuItems = null;
		menuActions = null;

		menuItems = new String[] { labels[2], labels[5], labels[4] };
		menuActions = new int[] { 2, 5, 4 };

		layoutMenuItems(menuItems);
		menuImage = makePanel(menuW, menuH);
		menuCursor = 1;
		state = 40;
	}

	/**
	 * Collects action codes in display order, attack when targets exist, heal for kind 4 with
	 * support targets, and always wait last, then sizes the menu and builds its panel; labels is
	 * indexed by the same codes.
	 */
	private void openMainActionMenu() {
		int count = 0;
		int[] actions;
		actions = new int[8];
		if (hasAttackTargets()) {
			count++;
			actions[0] = 0;
		}

		if (selectedUnit.kind == 4 && hasSupportTargets()) {
			actions[count++] = 3;
		}

		actions[count++] = 1;
		menuItems = new String[count];
		menuActions = new int[count];
		for (int i = 0; i < count; i++) {
			menuActions[i] = actions[i];
			menuItems[i] = labels[actions[i]];
		}

		layoutMenuItems(menuItems);
		menuImage = makePanel(menuW, menuH);
	}

	/**
	 * Sizes a menu panel: the widest label and the total height of rows of font height + 2 pixels
	 * are each rounded up to a multiple of 8, plus 16 for the border. Example: widest 50 pixels
	 * gives 72; three rows of a 12-pixel font, 42 pixels, give 64.
	 */
	private void layoutMenuItems(String[] items) {
		int stringWidth = 0;
		int stringHeight = 0;
		int rowCount = items.length;
		for (int i = 0; i < rowCount; i++) {
			int w = font.stringWidth(items[i]);
			if (w > stringWidth) {
				stringWidth = w;
			}
		}
		menuW = stringWidth % 8 == 0 ? stringWidth + 16
				: (stringWidth / 8 + 1) * 8 + 16;
		stringHeight = (font.getHeight() + 2) * rowCount;
		menuH = stringHeight % 8 == 0 ? stringHeight + 16
				: (stringHeight / 8 + 1) * 8 + 16;
	}

	/**
	 * True when the second unit's reach covers its distance to the first, that is, when defender
	 * can strike attacker.
	 */
	private static boolean inRange(Unit attacker, Unit defender) {
		if (defender.distanceTo(attacker) <= defender.reach) {
			return true;
		}
		return false;
	}

	/**
	 * Sets up a fight between selectedUnit and targetUnit. With attackerSide 1 (player started),
	 * selectedUnit is the left-side attacker. With attackerSide 2 (AI started), targetUnit is the
	 * left side and selectedUnit the right. Either way the starter strikes first, because
	 * battleMode = attackerSide, and the critical and hit rolls are made for that first striker.
	 */
	private void startBattle() {
		transitionType = 0;
		startTransition();
		panelImage = makePanel(120, 64);
		battlePhase = 0;
		inputEnabled = false;
		battleMode = attackerSide;
		attackerDamageAcc = 0;
		defenderDamageAcc = 0;
		counterAllowed = false;
		battleTicks = 0;
		effectActive = false;
		animOffsetX = 0;
		animOffsetY = 0;

		if (attackerSide == 1) {
			attacker = selectedUnit;
			defender = targetUnit;
			strikeCritical = attacker.rollCritical();
			strikeHits = attacker.rollHit(defender);
			if (inRange(attacker, defender))
				counterAllowed = true;
		} else if (attackerSide == 2) {
			attacker = targetUnit;
			defender = selectedUnit;
			strikeCritical = defender.rollCritical();
			strikeHits = defender.rollHit(attacker);
			if (inRange(defender, attacker)) {
				counterAllowed = true;
			}
		}

		attackerTerrain = map.getParams(attacker.tileX, attacker.tileY, 0);
		defenderTerrain = map.getParams(defender.tileX, defender.tileY, 0);

		// attackerHitFrame and defenderHitFrame hold each side's hitFrame minus one: the sprite
		// frame index on which its hit lands, as compared in updateBattle.
		attackerHitFrame = attackFrame(attacker) - 1;
		defenderHitFrame = attackFrame(defender) - 1;

		attackerSprite = attacker.template.copy();
		defenderSprite = defender.template.copy();
		attackerIdleSprite = attacker.template.copy();
		defenderIdleSprite = defender.template.copy();
	}

	/**
	 * Each unit's hitFrame, from which startBattle derives the frame index its hit lands on.
	 */
	private static int attackFrame(Unit unit) {
		return unit.hitFrame;
	}

	/**
	 * The kind's value column in unitStats, used to weigh targets in scoreTarget.
	 */
	private int unitValue(Unit unit) {
		return unitStats[unit.kind][16];
	}

	/**
	 * Gives both units, through gainExperience(), the points earned from the damage summed during the
	 * fight; each hit already took health as it landed. The dead are removed from
	 * playerUnits (attacker) or enemyUnits (defender), which assumes the left unit is the player's
	 * and the right one the enemy's. Only the attacker can reach the level-up screen (phase 4).
	 * Without a level-up, a death returns to the map at once; otherwise phase 5 pauses six ticks.
	 */
	private void settleBattle() {
		boolean levelUp = false;
		boolean someoneDied = false;

		attacker.gainExperience(attackerDamageAcc, defender);
		defender.gainExperience(defenderDamageAcc, attacker);

		if (!attacker.isDead()) {
			if (attacker.canLevelUp()) {
				levelUp = true;
				levelUpStats = attacker.levelUpAll();
				battlePhase = 4;
			}
		} else {
			someoneDied = true;
			playerUnits.removeElement(attacker);
		}
		if (!defender.isDead()) {
			defender.levelUpAll();
		} else {
			someoneDied = true;
			enemyUnits.removeElement(defender);
		}

		if (!levelUp) {
			if (someoneDied) {
				returnToMap();
				return;
			}
			numberStep = 0;
			battlePhase = 5;
		}
	}

	/**
	 * Battles started by a trigger (scriptedBattle) go back to the state the script ran from.
	 * Otherwise the unit that started the fight ends its turn: the player's unit returns to map
	 * state 12, the AI unit to enemy state 20. Both priorities drop to 0, so chooseAiTarget then
	 * considers every player unit.
	 */
	private void returnToMap() {
		syncMapUnits();
		transitionType = 0;
		startTransition();
		if (scriptedBattle) {
			scriptedBattle = false;
			state = returnState;
		} else {
			attacker.priority = 0;
			defender.priority = 0;
			if (attackerSide == 1) {
				attacker.useAction();
				state = 12;
			} else if (attackerSide == 2) {
				defender.useAction();
				state = 20;
			}
		}

		inputEnabled = true;
	}

	/**
	 * Decides the extra strike: rateMatchup picks who strikes again, or 0 for nobody, and the
	 * rolls are made for that striker; otherwise the battle settles at once.
	 */
	private void nextAttackRound() {
		battleMode = rateMatchup(attacker, defender);
		if (battleMode != 0) {
			if (battleMode == 1) {
				strikeCritical = attacker.rollCritical();
				strikeHits = attacker.rollHit(defender);
			}else if(battleMode == 2) {
				strikeCritical = defender.rollCritical();
				strikeHits = defender.rollHit(attacker);
			}

			// The starting side may always take the extra strike; the other side only when
			// counterAllowed, that is, when it could reach back.
			if ((attackerSide != 1 || counterAllowed || battleMode != 2)
					&& (attackerSide != 2 || counterAllowed || battleMode != 1)) {
				battlePhase = 2;
				return;
			}
		}

		settleBattle();
	}

	/**
	 * Compares agility as a percentage: 60 or more gives the left unit an extra strike, 40 or less
	 * the right unit, anything between none. Example: 30 against 20 gives 60, so 1; 20 against 30
	 * gives 40, so 2; 25 against 25 gives 50, so 0.
	 */
	private static int rateMatchup(Unit attacker, Unit defender) {
		int atkPower = attacker.agility * 100 / (attacker.agility + defender.agility);
		if (atkPower >= 60)
			return 1;
		if (atkPower <= 40)
			return 2;
		return 0;
	}

	/**
	 * One step of the enemy phase: picks the first unfinished enemy unit, waits aiDelay + 1 ticks,
	 * then attacks, starts a move toward the best target, or spends the unit's action; with no
	 * unit left the enemy phase ends.
	 */
	private void runAiTurn() throws InterruptedException {
		selectedUnit = nextAiUnit();
		if (selectedUnit != null) {
			aiTimer++;
			if (aiTimer > aiDelay) {
				aiTimer = 0;
				focusUnit(selectedUnit);
				state = 20;

				// findAiTarget rebuilds attackTargets from the unit's current tile; the attack
				// starts here only when isDone also reports true.
				targetUnit = findAiTarget();
				if (targetUnit != null && selectedUnit.isDone()) {
					attackerSide = 2;
					startBattle();
					state = 60;
					return;
				}

				Unit moveTarget = chooseAiTarget(selectedUnit);
				if (moveTarget != null) {
					selectedUnit.setGoal(moveTarget.tileX, moveTarget.tileY);
					// A null path end means no move is made, and the unit spends its action where
					// it stands.
					int[] tile = selectedUnit.pathEnd();// 计算移动路径
					if (tile != null) {
						selX = tile[0];
						selY = tile[1];
						selectedUnit.mode = 1;
						state = 21;
						return;
					}
					selectedUnit.useAction();
					focusUnit(selectedUnit);
					return;
				}

				selectedUnit.useAction();
				focusUnit(selectedUnit);
				return;
			}
		} else
			endEnemyPhase();
	}

	/**
	 * The first enemy, in list order, whose isDone is false, or null when all are done.
	 */
	private Unit nextAiUnit() {
		Unit unit = null;
		for (int i = 0; i < enemyUnits.size(); i++) {
			unit = (Unit) enemyUnits.elementAt(i);
			if (!unit.isDone())
				return unit;
		}
		return null;
	}

	/**
	 * Best player unit in attack range of selectedUnit, or null when none is in range.
	 */
	private Unit findAiTarget() {
		buildAttackTargets(selectedUnit, 2);
		if (attackTargets.isEmpty())
			return null;
		return pickBest(selectedUnit, attackTargets);
	}

	/**
	 * Priority 0 considers every player unit and priority 1 only those within moveRange; any other
	 * priority considers none, so the unit gets no target and spends its action.
	 */
	private Unit chooseAiTarget(Unit unit) {
		Unit target = null;
		Vector candidates = new Vector();

		if (unit.priority == 0) {
			for (int i = 0; i < playerUnits.size(); i++) {
				candidates.addElement(playerUnits.elementAt(i));
			}
		} else if (unit.priority == 1) {
			for (int i = 0; i < playerUnits.size(); i++) {
				target = (Unit) playerUnits.elementAt(i);
				if (unit.distanceTo(target) <= unit.moveRange)
					candidates.addElement(target);
			}
		}

		return pickBest(unit, candidates);
	}

	/**
	 * Ends the enemy side's phase through endPhase(2).
	 */
	private void endEnemyPhase() {
		endPhase(2);
	}

	/**
	 * Scores a target as damage x value x bonus / max health, with bonus 2 when the damage would
	 * kill. Example: damage 30, value 400, health 25 of 100 gives 30 x 400 x 2 / 100 = 240.
	 */
	private int scoreTarget(Unit attacker, Unit defender) {
		int damage = attacker.rollDamage(defender, false);
		int bonus = 1;
		if (defender.health - damage <= 0) {
			bonus = 2;
		}
		return damage * unitValue(defender) * bonus / defender.maxHealth;
	}

	/**
	 * Because ties use >=, the last of equally scored units wins, and a list whose scores are all
	 * zero still returns its last unit; only a null or empty list gives null.
	 */
	private Unit pickBest(Unit u, Vector vector) {
		if (vector == null)
			return null;

		Unit best = null;
		Unit u2 = null;
		int bestScore = 0;
		int score = 0;
		
		for (int i = 0; i < vector.size(); i++) {
			u2 = (Unit) vector.elementAt(i);
			score = scoreTarget(u, u2);
			if (score >= bestScore) {
				bestScore = score;
				best = u2;
			}
		}

		return best;
	}

	/**
	 * Faction 1 ends the player phase: enemies heal on their terrain and the enemy-turn message
	 * leads to state 20. Faction 2 starts a new round: the round counter rises, player units heal,
	 * a unit is focused, and the message leads back to state 12.
	 */
	private void endPhase(int faction) {
		if (faction == 1) {
			applyTerrainHealing(2);
			showMessage(20, new String[] { "敌方回合" }, true, false);
			return;
		}
		if (faction == 2) {
			roundNumber++;
			applyTerrainHealing(1);
			selectNextUnit();
			showMessage(12, new String[] { "我方回合" }, true, false);
		}
	}

	/**
	 * Calls prepareTurn and healPercent for every unit of the side. The bonus is the map's per-tile
	 * extra value, a percentage of max health. Only units below max health get a floating number;
	 * example: bonus 10 on 120 max health shows 12. pendingNumbers is rebuilt, trimmed to the
	 * recorded count.
	 */
	private void applyTerrainHealing(int faction) {
		int j = 0;
		Unit unit = null;
		int bonus = 0;
		if (faction == 1) {
			int[][] healed = new int[playerUnits.size()][3];
			for (int i = 0; i < playerUnits.size(); i++) {
				unit = (Unit) playerUnits.elementAt(i);
				unit.prepareTurn();
				
				bonus = map.getExtra(unit.tileX, unit.tileY, 0);
				if (bonus > 0 && unit.health != unit.maxHealth) {
					healed[j][0] = unit.tileX;
					healed[j][1] = unit.tileY;
					healed[j][2] = unit.maxHealth * bonus/100;
					j++;
				}
				
				unit.healPercent(bonus);
			}
			pendingNumbers = new int[j][];
			for (int i = 0; i < j; i++) {
				pendingNumbers[i] = healed[i];
			}
		} 
		if (faction == 2){
			int[][] healed = new int[enemyUnits.size()][3];
			for (int i = 0; i < enemyUnits.size(); i++) {
				unit = (Unit) enemyUnits.elementAt(i);
				unit.prepareTurn();
				
				bonus = map.getExtra(unit.tileX, unit.tileY, 0);
				if (bonus > 0 && unit.health != unit.maxHealth) {
					healed[j][0] = unit.tileX;
					healed[j][1] = unit.tileY;
					healed[j][2] = unit.maxHealth * bonus/100;
					j++;
				}
				
				unit.healPercent(bonus);
			}
			pendingNumbers = new int[j][];
			for (int i = 0; i < j; i++) {
				pendingNumbers[i] = healed[i];
			}
			return;
		}
	}

	/**
	 * Evaluates one trigger condition: 1 always true, 2 game result equals args[0], 3 round number
	 * at least args[0], 4 no living on-map unit has serial args[0], 5 a unit's prevTileX/prevTileY
	 * lies in rectangle args[1..4], 6 a unit's max health is at most args[1]. Unknown kinds are
	 * false.
	 */
	private boolean checkCondition(byte kind, byte[] args) {
		Unit unit = null;
		int i = 0;
		switch (kind) {
		case 1:
			return true;
		case 2:
			if (gameResult == args[0])
				return true;
			return false;
		case 3:
			if (roundNumber >= args[0])
				return true;
			return false;
		case 4:
			for (i = 0; i < playerUnits.size(); i++) {
				unit = (Unit) playerUnits.elementAt(i);
				if (unit.serial == args[0] && !unit.isDead())
					return false;
			}
			for (i = 0; i < enemyUnits.size(); i++) {
				unit = (Unit) enemyUnits.elementAt(i);
				if (unit.serial == args[0] && !unit.isDead())
					return false;
			}
			return true;
		case 5:
			// args[0] of -1 means any player unit; enemy units are not checked in that case.
			if (args[0] == -1) {
				for (i = 0; i < playerUnits.size(); i++) {
					unit = (Unit) playerUnits.elementAt(i);
					if (unit.prevTileX >= args[1] && unit.prevTileY >= args[2]
							&& unit.prevTileX < args[1] + args[3]
							&& unit.prevTileY < args[2] + args[4])
						return true;
				}
				return false;
			}
			for (i = 0; i < playerUnits.size(); i++) {
				unit = (Unit) playerUnits.elementAt(i);
				if (unit.serial == args[0]) {
					if (unit.prevTileX >= args[1] && unit.prevTileY >= args[2]
							&& unit.prevTileX < args[1] + args[3]
							&& unit.prevTileY < args[2] + args[4])
						return true;
					return false;
				}
			}
			for (i = 0; i < enemyUnits.size(); i++) {
				unit = (Unit) enemyUnits.elementAt(i);
				if (unit.serial == args[0]) {
					if (unit.prevTileX >= args[1] && unit.prevTileY >= args[2]
							&& unit.prevTileX < args[1] + args[3]
							&& unit.prevTileY < args[2] + args[4])
						return true;
					return false;
				}
			}
			return false;
		case 6:
			for (i = 0; i < playerUnits.size(); i++) {
				unit = (Unit) playerUnits.elementAt(i);
				if (unit.serial == args[0]) {
					if (unit.maxHealth <= args[1])
						return true;
					return false;
				}
			}
			for (i = 0; i < enemyUnits.size(); i++) {
				unit = (Unit) enemyUnits.elementAt(i);
				if (unit.serial == args[0]) {
					if (unit.maxHealth <= args[1])
						return true;
					return false;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * All conditions must hold, so a trigger with none always passes; a null entry, one that
	 * already fired, never passes.
	 */
	private boolean checkTrigger(TriggerSet trigger) {
		if (trigger == null)
			return false;

		for (int i = 0; i < trigger.conditions.length; i++) {
			if (!checkCondition(trigger.conditions[i], trigger.conditionArgs[i]))
				return false;
		}
		return true;
	}

	/**
	 * Starts the first trigger whose conditions hold, then runs its actions one by one across
	 * frames while input is enabled.
	 */
	private void runTriggers() {
		if (triggers == null)
			return;

		int i = 0;
		if (activeTrigger == null) {
			for (i = 0; i < triggers.length; i++) {
				if (checkTrigger(triggers[i])) {

					// A trigger only starts when no transition runs; it is removed from the list,
					// so it fires once, and the recursive call begins its actions.
					if (transitionType == -1) {
						activeTrigger = triggers[i];
						triggers[i] = null;
						runTriggers();
					}
					return;
				}
			}
		} else {
			// Runs the first action not yet done and marks it -1; an action that clears
			// inputEnabled stops the loop until a later frame, after its dialog, message, move or
			// battle has restored input.
			while (inputEnabled) {
				if (activeTrigger.allDone()) {
					activeTrigger = null;
					return;
				}
				for (i = 0; i < activeTrigger.actions.length; i++) {
					if (activeTrigger.actions[i] != -1) {
						runAction(activeTrigger.actions[i],
								activeTrigger.actionArgs[i]);
						activeTrigger.actions[i] = -1;
						break;
					}
				}
			}
		}
	}

	/**
	 * Executes one trigger action: -2 prints args[0], 1 spawns a roster unit, 2 places it on the
	 * map, 3 opens a dialog, 4 sets a unit's priority, 5 raises stats or changes class, 6 starts a
	 * scripted battle, 7 sets the game result, 8 moves a unit, 9 flashes a tile area, 10 does
	 * nothing.
	 */
	private void runAction(byte action, byte[] args) {
		Unit unit = null;
		switch (action) {
		case -2:
			System.out.println(args[0]);
			inputEnabled = true;
			break;
		case 1:
			spawnUnit(args[0], args[1], args[2], args[3], args[4], args[5],
					args[6], args[7]);
			return;
		case 2:
			placeUnit(args[0], args[1], args[2], args[3]);
			syncMapUnits();
			return;
		case 3:
			focusFirstUnit();
			textPage = 1;
			// Section 5 with args[1] appended to its tag; example, args[1] 4 reads the text tagged
			// D4.
			loadTextWithName("/sprite.txt",5,new Integer(args[1]).toString());
			// Two-page-line layout in a 48-pixel text area inside a 56-pixel panel at the bottom
			// of the screen.
			layoutText(font, 2, 228, 48);
			lastPage = pageCount;
			panelImage = null;
			panelImage = makePanel(240, 56);
			inputEnabled = false;
			returnState = state;
			state = 80;
			return;
		case 4:
			unit = findUnitById(args[0]);
			if (unit != null) {
				unit.priority = args[1];
				return;
			}
			break;
		case 5:
			unit = findUnitById(args[0]);
			// Adds the stat deltas from args; when args[9] names a different kind the unit changes
			// class, taking move range, reach and player animation from that kind's row, and
			// advanceLevels runs either way.
			unit.level += args[1];
			unit.side += args[2];
			unit.maxHealth += args[3];
			unit.health += args[3];
			unit.attack += args[4];
			unit.magic += args[6];
			unit.agility += args[7];
			unit.experience += args[8];
			if (unit.kind == args[9]) {
				showMessage(state, new String[] {unit.name + "能力增加" }, false, false);
			} else {
				unit.kind = args[9];
				unit.moveRange = (byte) unitStats[args[9]][1];
				unit.reach = (byte) unitStats[args[9]][15];
				unit.template = attackerSprites[args[9]];
				showMessage(state, new String[] {unit.name + "角色转职" }, false, false);
			}
			unit.advanceLevels(false);
			return;
		case 6:
			returnState = state;
			state = 60;
			scriptedBattle = true;
			// A player unit found by args[0] starts the fight as attackerSide 1; an enemy one
			// starts it as side 2 against the unit named by args[1].
			if ((unit = findUnitById(args[0])).faction == 1) {
				attackerSide = 1;
				selectedUnit = unit;
				targetUnit = findUnitById(args[1]);
			} else if(unit.faction == 2){
				attackerSide = 2;
				selectedUnit = findUnitById(args[1]);
				targetUnit = unit;
			}
			
			startBattle();
			return;
		case 7:
			if (args[0] == 1) {
				gameResult = 1;
				return;
			}
			if (args[0] == 0) {
				gameResult = 0;
				return;
			}
			break;
		case 8:
			selectedUnit = findUnitById(args[0]);
			if (selectedUnit != null) {
				focusUnit(selectedUnit);
				selX = args[1];
				selY = args[2];
				selectedUnit.computeReach(1000, false);
				selectedUnit.setTarget(selX, selY);
				inputEnabled = false;
				returnState = state;
				state = 82;
				return;
			}
			break;
		case 9:
			areaX = args[0];
			areaY = args[1];
			areaW = args[2];
			areaH = args[3];
			// args[4] x 10 ticks; example 3 gives 30 ticks, 2.4 seconds at 80 ms per tick.
			areaDuration = args[4] * 1000 / 100;
			centerOnTile(areaX + areaW / 2, areaY + areaH / 2);
			blinkOn = true;
			areaTimer = 0;
			blinkTimer = 0;
			inputEnabled = false;
			returnState = state;
			state = 83;
			return;
		case 10:
			return;
		}
	}

	/**
	 * True when no trigger is left to fire, including when there is no list at all.
	 */
	private boolean allTriggersDone() {
		if (triggers == null)
			return true;
		for (int i = 0; i < triggers.length; i++) {
			if (triggers[i] != null)
				return false;
		}
		return true;
	}

	/**
	 * Loads the initial trigger file and runs any that already match; callers then replace
	 * triggers with the stage map's own list.
	 */
	private void loadTriggers() throws IOException {
		activeTrigger = null;
		triggers = TriggerSet.loadTriggers("/InitTrg.trg");
		runTriggers();
	}

	/**
	 * Creates a unit with fresh stats and adds it to the roster of its faction; it only reaches
	 * the map through placeUnit.
	 */
	private void spawnUnit(int serial, int tier, int kind, int side,
			int priority, int level, int faction, int hitFrame) {
		Unit unit = createUnit(serial, tier, kind, side, priority,
				level, faction, hitFrame, true);
		if (unit.faction == 1) {
			playerPool.addElement(unit);
			return;
		}
		if (unit.faction == 2) {
			enemyPool.addElement(unit);
		}
	}

	/**
	 * Puts a roster unit on the map at full health, with maxActions and actionsLeft set to
	 * actions. The random start frame keeps units from animating in step. If the target cell is
	 * occupied, the unit stays off the map even though its position and health were already reset.
	 */
	private void placeUnit(int serial, int posX, int posY, int actions) {
		Unit unit = findRosterUnit(serial);
		if (unit != null) {
			unit.tileX = (byte) posX;
			unit.tileY = (byte) posY;
			unit.prevTileX = unit.tileX;
			unit.prevTileY = unit.tileY;
			unit.maxActions = actions;
			unit.actionsLeft = actions;
			unit.health = unit.maxHealth;
			// Random start frame below the frame count of the current animation, so units do not
			// animate in step; example, with 4 frames the start is 0 to 3.
			short frameIndex = (short) (Math.abs(rng.nextInt()) % unit.template.stateTable[unit.template.state][0]);
			unit.template.setStartFrame(frameIndex, frameIndex);
			if (map.getCell(unit.tileX, unit.tileY) != null)
				return;

			if (unit.faction == 1)
				playerUnits.addElement(unit);
			else if (unit.faction == 2)
				enemyUnits.addElement(unit);

			if (unit.serial == 0) {
				focusUnit(unit);
			}
		}
	}

	/**
	 * Looks a serial up in the player roster, then the enemy roster; rosters include units not on
	 * the map.
	 */
	private Unit findRosterUnit(int serial) {
		Unit unit = null;
		for (int i = 0; i < playerPool.size(); i++) {
			unit = (Unit) playerPool.elementAt(i);
			if (unit.serial == serial) {
				return unit;
			}
		}
		for (int i = 0; i < enemyPool.size(); i++) {
			unit = (Unit) enemyPool.elementAt(i);
			if (unit.serial == serial) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Looks a serial up among on-map units only, player units first.
	 */
	private Unit findUnitById(int serial) {
		Unit unit = null;
		for (int i = 0; i < playerUnits.size(); i++) {
			unit = (Unit) playerUnits.elementAt(i);
			if (unit.serial == serial) {
				return unit;
			}
		}
		for (int i = 0; i < enemyUnits.size(); i++) {
			unit = (Unit) enemyUnits.elementAt(i);
			if (unit.serial == serial) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Copies the lines into menuItems, builds a fitting panel and enters state 81 with input
	 * disabled. hasTimedExit closes it after timerLimit + 1 ticks, otherwise any key does;
	 * exitAfterMessage adds a wipe and refocuses unit 0 when it closes.
	 */
	private void showMessage(int returnState,
			String[] message, boolean hasTimedExit, boolean exitAfterMessage) {
		menuItems = null;
		menuItems = new String[message.length];
		System.arraycopy(message, 0, menuItems, 0, message.length);

		layoutMenuItems(menuItems);
		menuImage = makePanel(menuW, menuH);
		this.hasTimedExit = hasTimedExit;
		this.exitAfterMessage = exitAfterMessage;
		inputEnabled = false;
		this.returnState = returnState;
		state = 81;
	}

	private void pauseGame() {
		inputEnabled = false;
		// Only the first pause records the state, so another hideNotify while paused does not
		// overwrite it with 31.
		if (firstEntry) {
			prevState = state;
			firstEntry = false;
		}
		prevTransition = transitionType;
		transitionType = -1;
		state = 31;
		stopMusic();
	}

	/**
	 * Creates a unit at tile (0, 0) through createUnitWithStats.
	 */
	private Unit createUnit(int serial, int tier, int kind, int side,
			int priority, int level, int faction, int hitFrame, boolean init) {
		return createUnitWithStats(serial, tier, kind, side, priority,
				level, faction, 0, 0, hitFrame, init);
	}

	/**
	 * Animations are loaded on first use per kind and shared by all units of that kind; the
	 * sixteen stat columns of the kind's row go to the Unit constructor.
	 */
	private Unit createUnitWithStats(int serial, int tier, int kind, int side,
			int priority, int level, int faction, int tileX,
			int tileY, int hitFrame, boolean init) {
		if (faction == 1) {
			if (attackerSprites[kind] == null)
				attackerSprites[kind] = loadSprite(attackerSpriteNames[kind]);
			return new Unit(serial, tier, unitNames[tier], kind, side,
					attackerSprites[kind], priority, level, faction,
					unitStats[kind][0], unitStats[kind][1],
					unitStats[kind][2], unitStats[kind][3],
					unitStats[kind][4], unitStats[kind][5],
					unitStats[kind][6], unitStats[kind][7],
					unitStats[kind][8], unitStats[kind][9],
					unitStats[kind][10], unitStats[kind][11],
					unitStats[kind][12], unitStats[kind][13],
					unitStats[kind][14], unitStats[kind][15],
					tileX, tileY, hitFrame, init);
		}
		if (defenderSprites[kind] == null)
			defenderSprites[kind] = loadSprite(defenderSpriteNames[kind]);
		
		return new Unit(serial, tier, unitNames[tier], kind, side,
				defenderSprites[kind], priority, level, faction,
				unitStats[kind][0], unitStats[kind][1], unitStats[kind][2],
				unitStats[kind][3], unitStats[kind][4], unitStats[kind][5],
				unitStats[kind][6], unitStats[kind][7], unitStats[kind][8],
				unitStats[kind][9], unitStats[kind][10], unitStats[kind][11],
				unitStats[kind][12], unitStats[kind][13], unitStats[kind][14],
				unitStats[kind][15], tileX, tileY, hitFrame, init); 
	}

	/**
	 * Builds a unit without initial stats, then overwrites attack, agility, health, magic, levels,
	 * experience and actions with the given values and lets recalcStats derive the rest.
	 */
	private Unit createUnitFromStats(int serial, int tier, int kind, int side,
			int priority, int level, int startLevel, int faction,
			int tileX, int tileY, int hitFrame, int actionCount, int attack,
			int agility, int health, int maxHealth, int magic,
			int experience) {
		Unit unit = createUnitWithStats(serial, tier, kind, side, priority, level,
				faction, tileX, tileY, hitFrame, false);

		unit.attack = (short) attack;
		unit.agility = (short) agility;
		unit.maxHealth = (short) maxHealth;
		unit.actionsLeft = actionCount;
		unit.health = (short) health;
		unit.magic = (short) magic;
		unit.startLevel = (byte) startLevel;
		unit.level = (byte) level;
		unit.experience = (short) experience;
		unit.recalcStats();
		return unit;
	}

	/**
	 * Record layout: twelve bytes (serial, tier, kind, side, priority, level, startLevel, faction,
	 * tileX, tileY, hitFrame, actionCount), then six big-endian shorts (attack, agility, health,
	 * maxHealth, magic, experience). readUnit and createUnitFromStats must keep this order. Byte
	 * fields wrap outside -128..127.
	 */
	private static void writeUnit(Unit unit, DataOutputStream os)
			throws IOException {
		// Logs each saved unit's serial, level and experience to the console.
		System.out.println(new StringBuffer().append("saveunit id=")
				.append(unit.serial).append("=lv=").append(unit.level)
				.append("=exp=").append(unit.experience).toString());
		os.writeByte(unit.serial);
		os.writeByte(unit.tier);
		os.writeByte(unit.kind);
		os.writeByte(unit.side);
		os.writeByte(unit.priority);
		os.writeByte(unit.level);
		os.writeByte(unit.startLevel);
		os.writeByte(unit.faction);
		os.writeByte(unit.tileX);
		os.writeByte(unit.tileY);
		os.writeByte(unit.hitFrame);
		os.writeByte(unit.actionsLeft);
		os.writeShort(unit.attack);
		os.writeShort(unit.agility);
		os.writeShort(unit.health);
		os.writeShort(unit.maxHealth);
		os.writeShort(unit.magic);
		os.writeShort(unit.experience);//exp
	}

	/**
	 * Reads the 24-byte record that writeUnit wrote; bytes come back sign-extended and shorts as
	 * signed values.
	 */
	private Unit readUnit(DataInputStream data) throws IOException {

		int[] p = new int[18];
		int i = 0;
		int j = 0;
		for (i = 0; i < 12; i++) {
			p[j] = data.readByte();
			j++;
		}
		for (i = 0; i < 6; i++) {
			p[j] = data.readShort();
			j++;
		}
		return createUnitFromStats(p[0], p[1], p[2], p[3], p[4], p[5], p[6],
				p[7], p[8], p[9], p[10], p[11], p[12], p[13], p[14], p[15],
				p[16], p[17]);
	}

	/**
	 * Writes a trigger as: condition count and codes, argument-list count and each list with its
	 * length, then the same for actions. readTrigger reads this order back.
	 */
	private static void writeTrigger(TriggerSet trigger, DataOutputStream os)
			throws IOException {
		int i = 0;
		int j = 0;
		os.writeByte(trigger.conditions.length);
		for (i = 0; i < trigger.conditions.length; i++) {
			os.writeByte(trigger.conditions[i]);
		}

		os.writeByte(trigger.conditionArgs.length);
		for (i = 0; i < trigger.conditionArgs.length; i++) {
			os.writeByte(trigger.conditionArgs[i].length);
			for (j = 0; j < trigger.conditionArgs[i].length; j++) {
				os.writeByte(trigger.conditionArgs[i][j]);
			}
		}
		os.writeByte(trigger.actions.length);
		for (i = 0; i < trigger.actions.length; i++) {
			os.writeByte(trigger.actions[i]);
		}

		os.writeByte(trigger.actionArgs.length);
		for (i = 0; i < trigger.actionArgs.length; i++) {
			os.writeByte(trigger.actionArgs[i].length);
			for (j = 0; j < trigger.actionArgs[i].length; j++) {
				os.writeByte(trigger.actionArgs[i][j]);
			}
		}
	}

	/**
	 * Reads the layout written by writeTrigger; counts are single signed bytes.
	 */
	private static TriggerSet readTrigger(DataInputStream data)
			throws IOException {
		int len = 0;
		int i = 0;
		int len2 = 0;
		int j = 0;

		byte[] conditions;
		byte[][] conditionArgs = null;
		byte[] actions = null;
		byte[][] actionArgs = null;

		len = data.readByte();
		conditions = new byte[len];
		for (i = 0; i < len; i++) {
			conditions[i] = data.readByte();
		}
		len2 = data.readByte();
		conditionArgs = new byte[len2][];
		for (i = 0; i < len2; i++) {
			len = data.readByte();
			conditionArgs[i] = new byte[len];
			for (j = 0; j < len; j++)
				conditionArgs[i][j] = data.readByte();

		}
		len = data.readByte();
		actions = new byte[len];
		for (i = 0; i < len; i++) {
			actions[i] = data.readByte();

		}
		len2 = data.readByte();
		actionArgs = new byte[len2][];
		for (i = 0; i < len2; i++) {
			len = data.readByte();
			actionArgs[i] = new byte[len];
			for (j = 0; j < len; j++)
				actionArgs[i][j] = data.readByte();
		}
		return new TriggerSet(conditions, conditionArgs, actions, actionArgs);
	}

	/**
	 * Serialises the game as: stage (at most 9), then count and units for the player roster,
	 * player map units, enemy roster and enemy map units, then the unfired triggers, the round and
	 * easyMode, and stores it as one record.
	 */
	private void saveGame() throws IOException {
		int records = 0;
		int i = 0;
		int count = 0;
		Unit unit = null;

		ByteArrayOutputStream byteArrOs = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(byteArrOs);
		int saveStage = stageNumber;
		// Stages above 9 are stored as 9.
		if (stageNumber > 9)
			saveStage = 9;
		os.writeByte(saveStage);
		os.writeByte(playerPool.size());
		for (i = 0; i < playerPool.size(); i++) {
			unit = (Unit) playerPool.elementAt(i);
			// A roster entry is written from the on-map unit with that serial when there is one,
			// otherwise from the roster.
			if (findUnitById(unit.serial) != null) {
				writeUnit(findUnitById(unit.serial), os);
			} else {
				writeUnit((Unit) playerPool.elementAt(i), os);
			}
		}

		os.writeByte(playerUnits.size());
		for (i = 0; i < playerUnits.size(); i++) {
			unit = (Unit) playerUnits.elementAt(i);
			writeUnit(unit, os);
		}

		os.writeByte(enemyPool.size());
		for (i = 0; i < enemyPool.size(); i++) {
			unit = (Unit) enemyPool.elementAt(i);
			writeUnit(unit, os);
		}

		os.writeByte(enemyUnits.size());
		for (i = 0; i < enemyUnits.size(); i++) {
			unit = (Unit) enemyUnits.elementAt(i);
			writeUnit(unit, os);
		}

		// Only triggers that have not fired are saved, since fired ones are null.
		for (i = 0; i < triggers.length; i++) {
			if (triggers[i] != null)
				count++;
		}
		os.writeByte(count);
		for (i = 0; i < triggers.length; i++) {
			if (triggers[i] != null) {
				writeTrigger(triggers[i], os);
			}
		}

		os.writeByte(roundNumber);
		os.writeBoolean(easyMode);
		os.close();
		byte[] saveData = byteArrOs.toByteArray();

		RecordStore rs = null;
		try {
			// One record is kept: added on the first save, record 1 overwritten after that.
			rs = RecordStore.openRecordStore("author2_s", true);
			records = rs.getNumRecords();
			if (records < 1) {
				rs.addRecord(saveData, 0, saveData.length);
			} else {
				rs.setRecord(1, saveData, 0, saveData.length);
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
			// A record-store failure closes the store and is rethrown as IOException so the menu
			// shows the failure message.
			ex.printStackTrace();
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Returns false when no save exists; otherwise replaces the stage, all four unit lists, the
	 * trigger list, the round and easyMode, reading in the order saveGame wrote.
	 */
	private boolean loadGame() throws IOException {
		int records = 0;
		int len = 0;
		int i = 0;

		byte[] buf = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("author2_s", true);
			records = rs.getNumRecords();
			if (records < 1) {
				rs.closeRecordStore();
				return false;
			}

			buf = rs.getRecord(1);
			rs.closeRecordStore();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream data = new DataInputStream(bais);

		stageNumber = data.readByte();

		len = data.readByte();
		playerPool.removeAllElements();
		for (i = 0; i < len; i++) {
			playerPool.addElement(readUnit(data));
		}

		len = data.readByte();
		playerUnits.removeAllElements();
		for (i = 0; i < len; i++)
			playerUnits.addElement(readUnit(data));

		len = data.readByte();
		enemyPool.removeAllElements();
		for (i = 0; i < len; i++)
			enemyPool.addElement(readUnit(data));

		len = data.readByte();
		enemyUnits.removeAllElements();
		for (i = 0; i < len; i++)
			enemyUnits.addElement(readUnit(data));

		len = data.readByte();
		triggers = new TriggerSet[len];
		for (i = 0; i < len; i++) {
			triggers[i] = readTrigger(data);
		}

		roundNumber = data.readByte();
		easyMode = data.readBoolean();

		data.close();

		return true;

	}

	/**
	 * Prepares a stage: clears the active trigger and game result, loads the map, allocates its
	 * cell layer, sets up Unit's layout data, syncs cells, resets the view to the map's size and
	 * focuses unit 0. Triggers are not set here; callers take them from map.triggers.
	 */
	private void loadStage(int stage) throws IOException {
		activeTrigger = null;
		gameResult = -1;
		loadMap(stage);
		map.allocateCells(0);
		Unit.initLayout(map, scrollMargin, 8, 0);
		syncMapUnits();
		setViewport(0, 0, 240, 320, 8);
		setMapMetrics(map.getColumns(0), map.getRows(0), map.getTileWidth(0),
				map.getTileHeight(0));
		cursorCol = 0;
		cursorRow = 0;
		focusFirstUnit();
	}

	/**
	 * Moves to the next stage, at most 9: carries on-map player units into the roster, empties all
	 * other lists, loads the map with its triggers, and shows the stage title as a timed message.
	 */
	private void nextStage() throws IOException {
		stageNumber++;
		triggers = null;
		if (stageNumber > 9)
			stageNumber = 9;
		Unit unit = null;
		// Logs the level of roster unit 0.
		System.out.println(findRosterUnit(0).level);
		// Each on-map player unit replaces its roster entry with the same serial, so the next
		// stage starts from its current stats.
		for (int i = 0; i < playerUnits.size(); i++) {
			unit = (Unit) playerUnits.elementAt(i);
			for (int j = 0; j < playerPool.size(); j++) {
				Unit p = (Unit) playerPool.elementAt(j);
				if (unit.serial == p.serial) {
					playerPool.setElementAt(unit, j);
				}
			}
		}
		playerUnits.removeAllElements();
		enemyPool.removeAllElements();
		enemyUnits.removeAllElements();

		loadStage(stageNumber);
		roundNumber = 1;
		triggers = map.triggers;
		map.triggers = null;

		showMessage(12, stageInfo[stageNumber - 1], true,
				true);
	}

	/**
	 * Skipped while painting is true: the constructor sets it, run clears it, and the exit option
	 * sets it again to stop drawing.
	 */
	public final void paint(Graphics gc) {

		if (painting)
			return;
		painting = true;
		// Edge detection: a key counts as pressed only on the first frame it is seen down.
		// Example: held 0 and down 32 give pressed 32; the next frame held is 32, so pressed is 0.
		keysPressed = ~keysHeld & keysDown;
		keysHeld = keysDown;

		graphics = gc;
		graphics.setFont(uiFont);
		renderFrame();

		// A key released before any frame saw it held is cleared only after this frame, so a tap
		// between frames is still seen once.
		if (keysUp != 0) {
			keysDown = 0;
		}
		keysUp = 0;
		graphics = null;
		painting = false;
	}

	/**
	 * Turns a game result set by a trigger into a timed message, then resets it to -1 so it is
	 * handled once.
	 */
	private void checkGameEnd() {
		if (gameResult != -1) {
			if (gameResult == 1) {
				// Winning stage 9 returns to the title; other wins clear the triggers, so when the
				// message times out tickMessage finds none left and calls nextStage.
				if (stageNumber == 9) {
					showMessage(2, new String[] { "恭喜通关" }, true, true);
				} else {
					showMessage(12, new String[] { "游戏胜利" }, true, true);
					triggers = null;
				}

			} else if (gameResult == 0) {
				System.out.println("gamelose");
				showMessage(2, new String[] { "游戏失败" }, true,
						true);
			}
			gameResult = -1;
		}
	}

	/**
	 * Free map control: draws the map, units and cursor, shows pending floating numbers first,
	 * then handles cursor movement, unit selection, unit cycling and inspection.
	 */
	private void tickMapState() {
		drawWorld(14);

		if (transitionType != -1)
			return;

		// While floating numbers are pending, all input waits. If effectActive, the effect plays
		// first; then the numbers rise through numberRise.
		if (pendingNumbers != null) {

			if (!effectActive) {
				for (int i = 0; i < pendingNumbers.length; i++) {
					if(numberStep<3){
						drawDamageNumber(pendingNumbers[i][2],
							tileToViewX(pendingNumbers[i][0]),
							tileToViewY(pendingNumbers[i][1])
									- numberRise[numberStep], 0);
					}else{
						drawDamageNumber(pendingNumbers[i][2],
								tileToViewX(pendingNumbers[i][0]),
								tileToViewY(pendingNumbers[i][1])
										- numberRise[numberStep], 10);
					}
				}
				numberStep++;
				if (numberStep > numberRise.length - 1) {
					numberStep = 0;
					pendingNumbers = null;
				}

			} else {
				effectSprite.draw(tileToViewX(pendingNumbers[0][0]) + 12,
						tileToViewY(pendingNumbers[0][1]) + 12);
				effectSprite.play(2, true);
				if (effectSprite.isLastFrame())
					effectActive = false;
			}
			return;
		}

		updateWorld(7);
		// Without fire or 4096, star focuses the next unit and pound opens the inspect card for
		// any unit under the cursor.
		if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
			if ((keysPressed & 1024) != 0) {
				selectNextUnit();
				return;
			}
			if ((keysPressed & 2048) != 0) {
				inspectUnit = map.getCell(cursorCol, cursorRow);
				if (inspectUnit != null) {
					// The experience bar image is 21 cells of frame 18, 168 pixels, built each
					// time the card opens.
					barImage = Image.createImage(168, 8);
					Graphics g = barImage.getGraphics();
					for (int i = 0; i < 21; i++) {
						drawSpriteFrameClipped(g, sprites[0], spriteRects, 18, i * 8, 0,
								0);
					}
					backgroundImage = makePanel(240, 320);
					inspectSprite = inspectUnit.template.copy();
					state = 61;
					return;
				}
			}
			return;
		}
		// A unit returned by findCell with argument 1 that is not done goes to move selection with
		// its movable tiles; any other tile opens the system menu.
		if ((selectedUnit = map.findCell(cursorCol, cursorRow, 1)) != null) {
			if (!selectedUnit.isDone()) {
				moveHighlights = selectedUnit.movableTiles();
				state = 13;
				return;
			}
			openWaitMenu();
			return;
		}
		openWaitMenu();
	}

	/**
	 * Draws the system menu over the map; 8192 closes it back to map control.
	 */
	private void tickSystemMenu() {
		drawWorld(14);

		clipIntersect(60, 80, menuW, menuH);
		graphics.drawImage(menuImage, 60, 80, 0);
		drawTextBlock(60 + menuImage.getWidth() / 2, 80 + menuPadY,
				menuItems, menuLineH, menuCursor);
		drawSpriteFrame(sprites[0], spriteRects, 40, inspectX / 2, 320 - inspectY, 0);
		drawSpriteFrame(sprites[0], spriteRects, 41, 240 - inspectX, 320 - inspectY, 0);

		handleMenuInput();

		if ((keysPressed & 8192) != 0) {
			state = 12;
			menuImage = null;
		}
	}

	/**
	 * Shows the movable tiles; confirming on one of them records the destination and the start
	 * tile, then starts the unit moving in state 14. 8192 returns to map control.
	 */
	private void tickMoveSelect() {
		drawWorld(30);

		updateWorld(31);
		if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
			if ((keysPressed & 8192) != 0)
				state = 12;
		} else if (isMoveTarget(cursorCol, cursorRow)) {
			selX = cursorCol;
			selY = cursorRow;
			prevX = selectedUnit.tileX;
			prevY = selectedUnit.tileY;
			// The view centres on the unit's start tile so its move is seen from the beginning.
			centerOnTile(selectedUnit.tileX, selectedUnit.tileY);

			selectedUnit.setTarget(selX, selY);
			selectedUnit.mode = 1;
			state = 14;
		}
	}

	/**
	 * Unit.update, run through updateWorld flag 8, carries the unit; arrival is seen when its tile
	 * equals selX, selY, and the action menu then opens.
	 */
	private void tickUnitMove() {
		drawWorld(12);

		updateWorld(13);

		if (selectedUnit.tileX == selX && selectedUnit.tileY == selY) {
			selectedUnit.mode = 0;
			if (selectedUnit.kind == 4) {
				// Support targets are built before the menu so kind 4 can be offered heal; both
				// lists use the unit's new tile.
				buildSupportTargets(selectedUnit, 1);
			}
			buildAttackTargets(selectedUnit, 1);
			openMainActionMenu();
			menuCursor = 1;
			state = 15;
		}
	}

	/**
	 * Action menu after a move; 8192 undoes the move and returns to move selection.
	 */
	private void tickActionMenu() {
		drawWorld(12);

		clipIntersect(60, 80, menuW, menuH);
		graphics.drawImage(menuImage, 60, 80, 0);
		drawTextBlock(60 + menuImage.getWidth() / 2, 80 + menuPadY,
				menuItems, menuLineH, menuCursor);
		drawSpriteFrame(sprites[0], spriteRects, 40, inspectX / 2, 320 - inspectY, 0);
		drawSpriteFrame(sprites[0], spriteRects, 41, 240 - inspectX, 320 - inspectY, 0);
		handleMenuInput();
		updateWorld(12);

		if ((keysPressed & 8192) != 0) {
			cancelMove();
			menuCursor = 1;
			menuImage = null;
		}
	}

	/**
	 * Left and right cycle the attack target; fire or 4096 starts the battle as the player, 8192
	 * returns to the action menu.
	 */
	private void tickAttackSelect() {
		drawWorld(46);

		updateWorld(45);
		if ((keysPressed & 64) != 0) {
			cycleTarget(1, true);
			return;
		}
		if ((keysPressed & 16) != 0) {
			cycleTarget(0, true);
			return;
		}
		if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
			if ((keysPressed & 8192) != 0)
				cancelAction();
			return;
		}
		attackerSide = 1;
		startBattle();
		state = 60;
	}

	/**
	 * Left and right cycle the heal target; confirming heals it, queues the heal number and ends
	 * the healer's action.
	 */
	private void tickSupportSelect() {
		drawWorld(78);

		updateWorld(77);

		if ((keysPressed & 64) != 0) {
			cycleSupport(1, true);
			return;
		}
		if ((keysPressed & 16) != 0) {
			cycleSupport(0, true);
			return;
		}
		if ((keysPressed & 32) == 0 && (keysPressed & 4096) == 0) {
			if ((keysPressed & 8192) != 0)
				cancelSupport();
			return;
		}
		selectedUnit.mode = 0;
		// The heal applies at once; effectActive makes tickMapState play effect animation 2 on the
		// target before the number rises.
		targetUnit.heal(selectedUnit.healAmount());
		effectActive = true;
		pendingNumbers = new int[][] { { targetUnit.tileX, targetUnit.tileY,
				selectedUnit.healAmount() } };
		selectedUnit.endMove();
		selectedUnit.useAction();
		syncMapUnits();
		state = 12;
	}

	/**
	 * Enemy phase: draws the map, shows pending floating numbers first, then runs one AI step.
	 */
	private void tickEnemyTurn() {
		drawWorld(14);

		if (transitionType != -1)
			return;

		if (pendingNumbers != null) {
			if (!effectActive) {
				for (int i = 0; i < pendingNumbers.length; i++) {
					if(numberStep<3){
						drawDamageNumber(pendingNumbers[i][2],
								tileToViewX(pendingNumbers[i][0]),
								tileToViewY(pendingNumbers[i][1])
										- numberRise[numberStep], 0);
						}else{
							drawDamageNumber(pendingNumbers[i][2],
									tileToViewX(pendingNumbers[i][0]),
									tileToViewY(pendingNumbers[i][1])
											- numberRise[numberStep], 10);
						}
				}
				numberStep++;
				if (numberStep > numberRise.length - 1) {
					numberStep = 0;
					pendingNumbers = null;
				}
				return;
			}
			effectSprite.draw(defenderX, defenderY - 10);
			effectSprite.play(2, true);
			if (effectSprite.isLastFrame())
				effectActive = false;
			return;
		}
		updateWorld(13);
		try {
			runAiTurn();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits until the enemy unit reaches its destination, then, after aiDelay + 1 ticks, attacks
	 * the best target in range or spends its action and returns to state 20.
	 */
	private void tickEnemyMove() {
		drawWorld(12);
		updateWorld(13);

		if (selectedUnit.tileX == selX && selectedUnit.tileY == selY) {
			selectedUnit.endMove();
			syncMapUnits();

			focusUnit(selectedUnit);
			aiTimer++;

			if (aiTimer > aiDelay) {
				aiTimer = 0;
				selectedUnit.mode = 0;
				targetUnit = findAiTarget();
				if (targetUnit != null) {
					attackerSide = 2;
					startBattle();
					state = 60;
					return;
				}
				selectedUnit.useAction();
				state = 20;
			}
		}
	}

	/**
	 * Logic runs before drawing, so each frame shows the state after this tick.
	 */
	private void tickBattleScene() {
		updateBattle();
		drawBattleScreen();
	}

	private void tickInspect() {
		drawInspectPanel();
		handleInspectKeys();
	}

	/**
	 * Draws the map, the bottom dialog panel and the current page. Up pages back; down, fire or
	 * 4096 page forward, and past the last page the text and panel are freed and returnState
	 * resumes with input enabled, which lets runTriggers go on.
	 */
	private void tickDialog() {
		drawWorld(12);

		// clipUnion widens the clip so the whole panel draws even inside a narrower transition
		// strip.
		clipUnion(0, 320 - panelImage.getHeight(), 240, panelImage.getHeight());

		graphics.drawImage(panelImage, 0, 320 - panelImage.getHeight(), 0);

		drawTextEffect(graphics, textPage, 8, 320 - panelImage.getHeight() + 4, 1);

		if ((keysPressed & 4) != 0) {
			if (textPage > 1) {
				--textPage;
				return;
			}
		} else if ((keysPressed & 256) != 0 || (keysPressed & 32) != 0
				|| (keysPressed & 4096) != 0) {
			textPage++;
			if (isPastLastPage(textPage)) {
				resetText();
				inputEnabled = true;
				panelImage = null;
				state = returnState;
			}
		}
	}

	/**
	 * Draws the centred message box; a timed message closes after timerLimit + 1 ticks, an untimed
	 * one on any key.
	 */
	private void tickMessage() {
		// Over the title, returnState 2, no map is drawn behind the box.
		if (returnState != 2)
			drawWorld(12);

		clipIntersect((240 - menuImage.getWidth()) / 2,
				(320 - menuImage.getHeight()) / 2, menuW, menuH);
		graphics.drawImage(menuImage, (240 - menuImage.getWidth()) / 2,
				(320 - menuImage.getHeight()) / 2, 0);
		for (int i = 0; i < menuItems.length; i++) {
			graphics.drawString(menuItems[i], 120, (320 - menuImage.getHeight()) / 2
					+ menuPadY + i * menuLineH, Graphics.HCENTER | Graphics.TOP);
		}

		if (transitionType != -1)
			return;

		// When the timed message ends and no trigger is left or running, the stage is over and
		// nextStage runs instead of returning.
		if (hasTimedExit) {
			++timerCount;
			if (timerCount > timerLimit) {
				timerCount = 0;
				if (exitAfterMessage) {
					focusFirstUnit();
					transitionType = 0;
					startTransition();
				}

				if (returnState != 2 && allTriggersDone()
						&& activeTrigger == null) {
					try {
						nextStage();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return;
				}

				inputEnabled = true;
				state = returnState;
				menuImage = null;
			}
		} else if (keysPressed != 0) {
			inputEnabled = true;
			state = returnState;
			menuImage = null;
		}
	}

	/**
	 * Moves a unit for runAction case 8; at arrival the view returns to the cursor, cells are
	 * synced and the script resumes.
	 */
	private void tickScriptedMove() {
		drawWorld(12);
		updateWorld(13);
		
		selectedUnit.update();
		if (selectedUnit.tileX == selX && selectedUnit.tileY == selY) {
			centerOnTile(cursorCol, cursorRow);
			selectedUnit.endMove();
			syncMapUnits();
			state = returnState;
			inputEnabled = true;
		}
	}

	/**
	 * Flashes attackSprite over the areaW x areaH tile rectangle at areaX, areaY for areaDuration
	 * + 1 ticks, then recentres on the cursor and resumes returnState.
	 */
	private void tickBlinkEffect() {
		drawWorld(12);
		
		if (blinkOn) {
			int x = areaX;
			int y = areaY;
			for (int i = 0; i < areaH; i++) {
				for (int j = 0; j < areaW; j++) {
					if (isTileVisible(x, y))
						drawSpriteFrame(sprites[0], spriteRects, attackSprite,
								tileToViewX(x), tileToViewY(y), 0);
					x++;
				}
				x = areaX;
				y++;
			}
		}

		updateWorld(13);

		++areaTimer;
		if (areaTimer > areaDuration) {
			blinkTimer = 0;
			areaTimer = 0;
			centerOnTile(cursorCol, cursorRow);

			inputEnabled = true;
			state = returnState;
		}

		// Blinks on its own here, since updateWorld flag 13 includes no blink update.
		++blinkTimer;
		if (blinkTimer > blinkPeriod) {
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}
	}

	/**
	 * Slideshow in 18-tick slots: image a, then b under c, then d with the logo loaded; the fourth
	 * slot frees the images, loads all game resources and opens the sound options, which return to
	 * the press-any-key screen.
	 */
	private void tickIntro() {
		clearScreen();
		try {
			// The image array is created at the start of a slot when missing, and images load on
			// the first tick of each slot.
			if (introFrame % 18 == 0 && introImages == null)
				introImages = new Image[3];

			if (introFrame == 0)
				introImages[0] = loadImage("a");
			else if (introFrame == 18) {
				introImages[0] = loadImage("b");
				introImages[1] = loadImage("c");
			} else if (introFrame == 36) {
				introImages[0] = loadImage("d");
				logoImage = loadImage("logo60");
			}
		} catch (Exception ex) {
		}

		if (introFrame < 18)
			drawCenteredImage(introImages[0]);
		else if (introFrame < 36) {
			graphics.drawImage(introImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			drawCenteredImage(introImages[1]);
		} else if (introFrame < 54) {
			drawCenteredImage(introImages[0]);
		} else if (introFrame < 72) {
			introImages = null;
			System.gc();
			loadResources();
			menuImage = makePanel(240, 320);
			state = 10;
			returnState = 1;
		}

		if (introFrame++ == 73) {
			state = 1;
			introFrame = 0;
		}
	}

	/**
	 * Fills the whole screen white, within the current strip.
	 */
	private static void clearScreenWhite() {
		graphics.setColor(0xffffff);
		clipIntersect(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
	}

	private void clearScreen() {
		clearScreenWhite();
	}

	private static void drawCenteredImage(Image img) {
		clipIntersect(0, 0, 240, 320);
		graphics.drawImage(img, (240 - img.getWidth()) / 2, (320 - img.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shows the logo and a blinking prompt; any key from the fifth frame on opens the title.
	 */
	private void tickPressAnyKey() {
		introFrame++;
		introTicks++;
		if (introFrame != 1) {
			drawCenteredImage(logoImage);

			// The prompt shows on two of every four ticks.
			if (introTicks % 4 > 1) {
				graphics.setColor(255,255,255);
				graphics.drawString("按任意键继续", 120, 240, Graphics.HCENTER | Graphics.TOP);
			}

		}
		if (introFrame >= 5 && keysPressed != 0)
			state = 2;
	}

	/**
	 * Creates the Nokia Sound from musicData once. State 1 means stopped, and play(0) loops
	 * without end. Errors are only logged.
	 */
	private void playMusic() {
		try {
			if (bgm == null)
				bgm = new Sound(musicData, 1);
			if (bgm.getState() == 1)
				bgm.play(0);
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("error in playMusic")
					.append(ex).toString());
		}
	}

	/**
	 * Stops the sound only when getState reports 0, the opposite of the stopped state 1 used in
	 * playMusic.
	 */
	private void stopMusic() {
		try {
			if (bgm != null && bgm.getState() == 0)
				bgm.stop();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("error in stopMusic")
					.append(ex).toString());
		}
	}

	/**
	 * Title screen: five rows wrapping at both ends; confirm starts a new game, loads the save,
	 * opens sound options, opens the help menu or exits.
	 */
	private final void tickTitle() {
		if (titleImage == null)
			titleImage = loadImage("tit");
		drawCenteredImage(logoImage);

		int x = (240 - titleImage.getWidth()) / 2;
		int y = (320 - titleImage.getHeight()) / 2 + 20;
		graphics.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);

		drawSpriteFrame(sprites[0], spriteRects, 39, x - 8, y - 5
				+ (titleCursor - 1) * 12, 0);

		if ((keysPressed & 4) != 0) {
			--titleCursor;
			titleCursor = titleCursor <= 0 ? 5 : titleCursor;
		} else if ((keysPressed & 256) != 0) {
			if (++titleCursor > 5)
				titleCursor = 1;
		} else if ((keysPressed & 32) != 0 || (keysPressed & 4096) != 0) {
			if (titleCursor == 1) {
				textPage = 1;
				loadTextWithName("/sprite.txt",5,"1");
				layoutText(font, 4, 228, 320);
				state = 30;
				// setInputLock clears the keys and ignores presses for two run-loop ticks, so the
				// confirming key does not also act on the next screen.
				setInputLock(2L);
				titleCursor = 1;		
			} else if (titleCursor == 2) {
				inputEnabled = true;
				pendingNumbers = null;
				try {
					if (loadGame()) {
						// The saved stage's map is loaded but its own triggers are dropped, since
						// the loaded list already reflects what has fired.
						loadStage(stageNumber);
						map.triggers = null;
						showMessage(12, new String[] { "读取成功" }, true,
								false);
					} else
						showMessage(state, new String[] { "读取失败" }, true,
								false);
				} catch (IOException ex) {
					ex.printStackTrace();
					System.out.println("load error");
				}
				setInputLock(2L);
			} else if (titleCursor == 3) {
				menuImage = makePanel(240, 320);
				state = 10;
				returnState = 2;
				setInputLock(2L);
			} else if (titleCursor == 4) {
				menuImage = makePanel(240, 320);
				menuItems = null;
				menuActions = null;
				menuItems = new String[] {labels[6], labels[7], labels[8], labels[9], labels[10] };
				menuActions = new int[] {6,7,8,9,10};
				menuCursor = 1;
				state = 3;
				returnState = 2;

				setInputLock(2L);
			} else if (titleCursor == 5) {
				stopMusic();
				// painting = true blocks further paints, and running = false ends the run loop,
				// which then destroys the application.
				painting = true;
				running = false;
			}

			titleCursor = 1;
		}
	}

	/**
	 * Full-screen menu of help entries drawn from y 112 with the pointer beside the selected row;
	 * 8192 returns to the title.
	 */
	private void tickMenuList() {
		clipIntersect(0, 0, 240, 320);

		graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < menuItems.length; i++) {
			graphics.drawString(menuItems[i], 120, 112 + i * menuLineH,
					Graphics.HCENTER | Graphics.TOP);
		}

		drawSpriteFrame(
				sprites[0],
				spriteRects,
				39,
				80 - spriteRects[39][2] / 2,
				115 + (menuCursor - 1) * menuLineH - spriteRects[39][3] / 2, 0);
		drawSpriteFrame(sprites[0], spriteRects, 40, inspectX / 2, 320 - inspectY, 0);
		drawSpriteFrame(sprites[0], spriteRects, 41, 240 - inspectX, 320 - inspectY, 0);
		handleMenuInput();

		if ((keysPressed & 8192) != 0) {
			state = 2;
			menuImage = null;
		}
	}

	/**
	 * Shows the story text scrolling up in white on black, set up by layoutText with align 4.
	 */
	private void tickNewGame() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		drawTextPage(graphics, textPage, 8, 12);
		// Ends when the text has scrolled out or any key is pressed, then starts stage 1 with
		// empty lists; the stage's triggers spawn and place the units.
		if (isTextScrollDone() || keysPressed != 0) {
			resetText();
			stageNumber = 1;
			playerPool.removeAllElements();
			playerUnits.removeAllElements();
			enemyPool.removeAllElements();
			enemyUnits.removeAllElements();
			inputEnabled = true;
			pendingNumbers = null;
			try {
				loadTriggers();
				loadStage(stageNumber);
				roundNumber = 1;
				triggers = map.triggers;
				map.triggers = null;
			} catch (IOException ex2) {
				ex2.printStackTrace();
			}
			focusFirstUnit();

			showMessage(12, stageInfo[stageNumber - 1], true,
					true);
		}
	}

	/**
	 * Left chooses easy and right hard, with colour 210 marking the current choice; confirm starts
	 * stage 1 the same way tickNewGame does, and 8192 returns to the title.
	 */
	private void tickDifficulty() {
		clipIntersect(0, 0, 240, 320);
		graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawString("游戏难度：", 60, 30, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffff);
		graphics.drawString("容易", 60, 60, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("困难", 60 + 40, 60, Graphics.TOP | Graphics.LEFT);

		if (easyMode) {
			graphics.setColor(210);
			graphics.drawString("容易", 60, 60, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setColor(210);
			graphics.drawString("困难", 60 + 40, 60, Graphics.TOP | Graphics.LEFT);
		}

		drawSpriteFrame(sprites[0], spriteRects, 40, inspectX / 2, 320 - inspectY, 0);
		drawSpriteFrame(sprites[0], spriteRects, 41, 240 - inspectX, 320 - inspectY, 0);

		if ((keysPressed & 16) != 0) {
			easyMode = true;
		}
		if ((keysPressed & 64) != 0) {
			easyMode = false;
		}

		if ((keysPressed & 32) != 0 || (keysPressed & 4096) != 0) {
			menuImage = null;
			stageNumber = 1;
			playerPool.removeAllElements();
			playerUnits.removeAllElements();
			enemyPool.removeAllElements();
			enemyUnits.removeAllElements();
			inputEnabled = true;
			try {
				loadTriggers();
				loadStage(stageNumber);
				roundNumber = 1;
				triggers = map.triggers;
				map.triggers = null;

			} catch (IOException ex2) {
				ex2.printStackTrace();
			}
			focusFirstUnit();

			showMessage(12, stageInfo[stageNumber - 1], true,
					true);

		}

		if ((keysPressed & 8192) != 0) {
			state = 2;
		}
	}

	/**
	 * Pages through the loaded help text with up and down within 1 to lastPage; fire, 4096 or 8192
	 * frees the text and returns to the help menu.
	 */
	private void tickHelpText() {
		clipIntersect(0, 0, 240, 320);
		graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawTextEffect(graphics, textPage, 6, 6, 1);
		drawSpriteFrame(sprites[0], spriteRects, 40, inspectX / 2, 320 - inspectY, 0);
		drawSpriteFrame(sprites[0], spriteRects, 41, 240 - inspectX, 320 - inspectY, 0);

		if ((keysPressed & 4) != 0) {
			if (textPage > 1) {
				--textPage;
				return;
			}
		} else if ((keysPressed & 256) != 0) {
			if (textPage < lastPage) {
				++textPage;
				return;
			}
		} else if ((keysPressed & 32) != 0 || (keysPressed & 4096) != 0
				|| (keysPressed & 8192) != 0) {
			resetText();
			state = 3;
			returnState = 2;
		}
	}

	/**
	 * Shown while paused; fire, 4096 or 8192 restores the saved state and transition, re-enables
	 * input and restarts music if it is on.
	 */
	private void tickPauseScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		graphics.setColor(255, 255, 255);
		graphics.drawString("按5键返回", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);

		if ((keysPressed & 32) != 0 || (keysPressed & 4096) != 0
				|| (keysPressed & 8192) != 0) {
			state = prevState;
			firstEntry = true;
			transitionType = prevTransition;
			inputEnabled = true;
			if (musicOn)
				playMusic();
		}
	}

	/**
	 * Left turns music on and starts it, right turns it off; confirm or back returns to
	 * returnState.
	 */
	private void tickSoundOptions() {
		clipIntersect(0, 0, 240, 320);

		graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawString("音乐：", 40, 30, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffff);
		graphics.drawString("开", 40, 60, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("关", 40 + 40, 60, Graphics.TOP | Graphics.LEFT);

		if (musicOn) {
			graphics.setColor(210);
			graphics.drawString("开", 40, 60, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.setColor(210);
			graphics.drawString("关", 40 + 40, 60, Graphics.TOP | Graphics.LEFT);
		}

		drawSpriteFrame(sprites[0], spriteRects, 40, inspectX / 2, 320 - inspectY, 0);
		drawSpriteFrame(sprites[0], spriteRects, 41, 240 - inspectX, 320 - inspectY, 0);

		if ((keysPressed & 16) != 0) {
			musicOn = true;
			playMusic();
		}
		if ((keysPressed & 64) != 0) {
			musicOn = false;
			try {
				// The sound object is dropped so playMusic creates a new one next time; errors,
				// including having no sound yet, are ignored.
				bgm.stop();
				bgm = null;
			} catch (Exception ex) {
			}
		}

		if ((keysPressed & 32) != 0 || (keysPressed & 4096) != 0
				|| (keysPressed & 8192) != 0) {
			state = returnState;
			menuImage = null;
			// Returning to the intro resumes it at frame 72.
			if (returnState == 0)
				introFrame = 72;
		}
	}

	/**
	 * Game loop: one repaint per tick, then a wait until 80 ms have passed since the tick began;
	 * when running becomes false the application is destroyed.
	 */
	public final void run() {
		Thread.yield();
		clearPaintFlag();
		while (running) {
			long tickStart = System.currentTimeMillis();
			if (inputLockUntil > 0L)
				--inputLockUntil;
			requestRepaint();
			// Busy-waits with yields; a fast paint gives about 12.5 ticks per second, and a paint
			// slower than 80 ms stretches the tick.
			while (System.currentTimeMillis() - tickStart < 80L) {
				Thread.yield();
			}
		}
		GTSMIDlet.instance.destroyApp(true);
	}

	private void clearPaintFlag() {
		painting = false;
	}

	/**
	 * Loads the sprite sheets and registers their name hashes before any loadSprite call, because
	 * loadSprite resolves sheet hashes through spriteIndexOf; then creates the lists and the fixed
	 * battle and inspect layout.
	 */
	private void loadResources() {
		sprites = new Image[spriteFileNames.length];
		spriteIds = new int[spriteFileNames.length];
		for (int i = 0; i < spriteFileNames.length; i++) {
			sprites[i] = loadImage(spriteFileNames[i]);
			setSpriteId(hashString(spriteFileNames[i]), i);
		}

		attackerSprites = new SpriteAnim[attackerSpriteNames.length];
		defenderSprites = new SpriteAnim[defenderSpriteNames.length];

		effectSprite = loadSprite("eff");
		cursorSprite = loadSprite("guangbiao");
		cursorSprite.state = cursorFrame;
		playerPool = new Vector();
		enemyPool = new Vector();
		playerUnits = new Vector();
		enemyUnits = new Vector();
		moveHighlights = new Vector();
		attackTiles = new Vector();
		supportTiles = new Vector();
		attackerSpriteX = 60;
		attackerSpriteY = 88;
		defenderX = 180;
		defenderY = attackerSpriteY;
		panelX = 0;
		panelY = 100;
		leftBarX = panelX + 30;
		leftBarY = panelY + 44;
		rightBarX = 130;
		rightBarY = leftBarY;
		hpBarWidth = 80;
		hpBarHeight = 4;
		leftNameX = 60;
		leftNameY = panelY + 5;
		rightNameX = 240 - leftNameX;
		rightNameY = leftNameY;
		inspectX = 12;
		inspectY = 12;
		spriteRects = loadSpriteTable(0);
		digitRects = loadSpriteTable(1);
		// Line spacing becomes font height + 5, and text wraps per character, mode 0.
		setLineSpacing(font.getHeight() + 2, 0);
	}

	/**
	 * Reads "/tableId.sid": a count byte, then per entry one skipped byte and four little-endian
	 * shorts x, y, w, h. On an error it returns what was filled so far, or null if the count was
	 * not read.
	 */
	private static short[][] loadSpriteTable(int tableId) {
		short[][] data = null;
		try {
			DataInputStream in = new DataInputStream(
					"a".getClass()
							.getResourceAsStream(new StringBuffer()
									.append("/")
									.append(new Integer(tableId).toString())
									.append(".sid").toString()));
			byte count = in.readByte();
			data = new short[count][4];

			for (int i = 0; i < count; i++) {
				in.readByte();
				for (int j = 0; j < 4; j++) {
					data[i][j] = readShort(in);
				}
			}

			in.close();
			return data;
		} catch (Exception ex) {
		}

		return data;
	}

	/**
	 * Shows the w×h cell at (clipOffsetX, clipOffsetY) of the sheet by clipping to the destination
	 * and offsetting the whole image. A null sheet draws nothing.
	 */
	public static final void drawSprite(Image img, int clipOffsetX, int clipOffsetY,
			int clipW, int clipH, int screenX, int screenY) {
		if (img == null)
			return;

		clipIntersect(screenX, screenY, clipW, clipH);
		graphics.drawImage(img, screenX - clipOffsetX, screenY - clipOffsetY,
				Graphics.TOP | Graphics.LEFT);
	}

	private static void drawSpriteClipped(Graphics g, Image img, int clipOffsetX,
			int clipOffsetY, int clipW, int clipH, int screenX, int screenY) {
		if (img == null)
			return;

		clipGraphics(g, screenX, screenY, clipW, clipH);
		g.drawImage(img, screenX - clipOffsetX, screenY - clipOffsetY,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws frame index of a {x, y, w, h} table at (dstX, dstY) on the screen; flip is not read.
	 */
	private static void drawSpriteFrame(Image img, short[][] frames, int index,
			int dstX, int dstY, int flip) {
		drawSprite(img, frames[index][0], frames[index][1], frames[index][2],
				frames[index][3], dstX, dstY);
	}

	/**
	 * Same as drawSpriteFrame but into the given Graphics, for off-screen images.
	 */
	private static void drawSpriteFrameClipped(Graphics g, Image img,
			short[][] frames, int index, int dstX, int dstY, int flip) {
		drawSpriteClipped(g, img, frames[index][0], frames[index][1],
				frames[index][2], frames[index][3], dstX, dstY);
	}

	private static void setSpriteId(int hash, int index) {
		spriteIds[index] = hash;
	}

	/**
	 * Index of the sheet registered with this hash; throws IndexOutOfBoundsException when none
	 * matches.
	 */
	private static final int spriteIndexOf(int hash) {
		for (int i = 0; i < spriteIds.length; i++) {
			if (spriteIds[i] == hash) {
				return i;
			}
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Multiply-by-33 string hash starting from 0; example "ab" gives 97, then 97 x 33 + 98 = 3299.
	 * It only has to match the hashes written into .sfb files.
	 */
	private static int hashString(String str) {
		int hash = 0;
		for (int i = 0; i < str.length(); i++)
			hash = (hash << 5) + hash + (str.charAt(i) & 0xffff);
		return hash;
	}

	/**
	 * Reads "/name.sfb": after a 9-byte header, an origin and two ignored shorts, it reads an
	 * image table, clip boxes, frames made of 6-byte parts and animations made of 5-value steps,
	 * all little-endian, and hands them to SpriteAnim.setData.
	 */
	private static SpriteAnim loadSprite(String resourceName) {
		SpriteAnim spriteAnim = new SpriteAnim();
		DataInputStream in = null;

		try {
			in = new DataInputStream("a".getClass()
					.getResourceAsStream(new StringBuffer().append("/")
							.append(resourceName).append(".sfb").toString()));
			in.skip(9L);

			short originX = readShort(in);
			short originY = readShort(in);
			readShort(in);
			readShort(in);

			// 图片表：编号与文件名哈希
			short imageCount = readShort(in);
			int[][] images = new int[imageCount][2];
			for (int i = 0; i < imageCount; i++) {
				images[i][0] = in.readByte();
				images[i][1] = readInt(in);
			}

			short clipCount = readShort(in);
			byte[][] clips = new byte[clipCount][4];
			for (int i = 0; i < clipCount; i++) {
				for (int j = 0; j < 4; j++)
					clips[i][j] = (byte) readShort(in);
			}

			short frameCount = readShort(in);
			byte[][] frames = new byte[frameCount][];
			short[][] frameInfo = new short[frameCount][3];
			for (int i = 0; i < frameCount; i++) {
				short partCount = readShort(in);
				short frameParam1 = readShort(in);
				short frameParam2 = readShort(in);
				byte[] parts = new byte[partCount * 6];
				for (int j = 0; j < partCount; j++) {
					parts[j * 6 + 0] = in.readByte();
					byte imageId = in.readByte();
					// Image ids used in parts are replaced by indices into sprites, found through
					// the file-name hash stored with each id.
					for (int k = 0; k < imageCount; k++) {
						if (images[k][0] == imageId)
							parts[j * 6 + 1] = (byte) spriteIndexOf(images[k][1]);
					}
					parts[j * 6 + 2] = (byte) readShort(in);
					parts[j * 6 + 3] = (byte) (readShort(in) & 3);
					parts[j * 6 + 4] = (byte) readShort(in);
					parts[j * 6 + 5] = (byte) readShort(in);
				}
				frames[i] = parts;
				frameInfo[i][0] = partCount;
				frameInfo[i][1] = frameParam1;
				frameInfo[i][2] = frameParam2;
			}

			short animCount = readShort(in);
			short[][] anims = new short[animCount][];
			short[][] animInfo = new short[animCount][2];
			for (int i = 0; i < animCount; i++) {
				short stepCount = readShort(in);
				short animFlags = (short) (readShort(in) & 3);
				short[] steps = new short[stepCount * 5];
				for (int j = 0; j < stepCount; j++) {
					// Step offsets are stored relative to the sprite origin read from the header.
					steps[j * 5 + 0] = (short) (readShort(in) - originX);
					steps[j * 5 + 1] = (short) (readShort(in) - originY);
					steps[j * 5 + 2] = readShort(in);
					steps[j * 5 + 3] = (short) (readShort(in) & 3);
					steps[j * 5 + 4] = readShort(in);
				}
				anims[i] = steps;
				animInfo[i][0] = stepCount;
				animInfo[i][1] = animFlags;
			}
			spriteAnim.setData(anims, animInfo, frames, frameInfo, clips);
			System.gc();
			return spriteAnim;
		} catch (Exception e) {
			// On any failure the SpriteAnim is returned without the data setData would have given
			// it.
			System.out.println("create sprite error.");
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		
		return spriteAnim;
	}

	/**
	 * Stores the spacing plus 3 pixels; example, a 12-pixel font through loadResources gives 12 +
	 * 2 + 3 = 17.
	 */
	private void setLineSpacing(int spacing, int mode) {
		lineSpacing = spacing + 3;
		textMode = mode;
	}

	/**
	 * Frees the text; scrollPos -1 makes the next scrolling draw start from lineSpacing.
	 */
	private void resetText() {
		textLength = 0;
		textChars = null;
		lineStart = null;
		pageStart = null;
		scrollPos = -1;
	}

	/**
	 * True once scrollPos passes lineSpacing x lines + lineMaxH, that is, when the last line has
	 * left the top of the window.
	 */
	private boolean isTextScrollDone() {
		if (scrollPos > textAreaH + lineMaxH - 10)
			return true;
		else
			return false;
	}

	private boolean isPastLastPage(int pageIndex) {
		if (pageIndex > pageCount)
			return true;
		else
			return false;
	}

	/**
	 * Sets the alignment used by drawTextPage, then draws the page; align 1 uses the plain
	 * left-aligned branch.
	 */
	private void drawTextEffect(Graphics g, int pageIndex, int x, int y, int align) {
		textAlign = align;
		drawTextPage(g, pageIndex, x, y);
	}

	/**
	 * Draws one page from its first line to the line before the next page, one line every
	 * lineSpacing pixels: align 3 centres lines, align 4 scrolls the whole text with faded edges,
	 * anything else draws left-aligned.
	 */
	private void drawTextPage(Graphics g, int pageIndex, int x, int y) {
		int cy = y;
		char[] str = textChars;
		// pageStart holds 1-based line numbers; on the last page drawing runs to lineCount.
		int first = pageStart[pageIndex - 1];
		int last = pageIndex < pageCount ? pageStart[pageIndex] - 1
				: lineCount;
		Font f = g.getFont();

		switch (textAlign) {
		case 3:
			do {
				int begin = lineStart[first - 1];
				int length = lineEnd[first - 1] - begin;
				if (length != 0)
					g.drawChars(str, begin, length, x
							+ (lineWidth - f.charsWidth(str, begin, length)) / 2,
							cy, Graphics.TOP | Graphics.LEFT);
				cy += lineSpacing;
			} while (first++ < last);
			return;
		case 4: {
			// 整篇文字向上滚动，靠近上下边缘的行颜色渐暗
			int line = pageStart[0];
			// The scroll view draws every line of the text, not one page, starting lineMaxH below
			// y and moving up.
			int lastLine = lineCount;
			int bottom = y + lineMaxH;
			int pos;
			// scrollPos advances 2 pixels per call; a value outside 0 to textAreaH + lineMaxH,
			// such as -1 after resetText, restarts it at lineSpacing.
			if (scrollPos >= 0 && scrollPos <= textAreaH + lineMaxH) {
				scrollPos = pos = scrollPos + 2;
			} else {
				pos = lineSpacing;
			}
			scrollPos = pos;
			int lineY = bottom - scrollPos;
			g.setClip(x, y, lineWidth, lineMaxH);
			int startColor = g.getColor();
			do {
				int begin = lineStart[line - 1];
				int length = lineEnd[line - 1] - begin;
				int top1 = y - lineSpacing + lineSpacing;
				int top2 = y - lineSpacing + lineSpacing * 2;
				int top3 = y - lineSpacing + lineSpacing * 3;
				int bottom3 = bottom - lineSpacing * 3;
				int bottom2 = bottom - lineSpacing * 2;
				int bottom1 = bottom - lineSpacing;
				// Only lines inside the window are drawn; lines within one, two or three spacings
				// of either edge get darker greys, lines in the middle near white.
				if (length != 0 && lineY > y - lineSpacing && lineY < bottom) {
					int tx = x + (lineWidth - f.charsWidth(str, begin, length)) / 2;
					if (lineY >= top1 && lineY <= bottom1) {
						if (lineY >= top2 && lineY <= bottom2) {
							if (lineY >= top3 && lineY <= bottom3) {
								g.setColor(0xf8f8f8);
							} else {
								g.setColor(0xb8b8b8);
							}
						} else {
							g.setColor(0x989898);
						}
					} else {
						g.setColor(0x404040);
					}
					g.drawChars(str, begin, length, tx, lineY, Graphics.TOP | Graphics.LEFT);
				}
				lineY += lineSpacing;
			} while (line++ < lastLine);
			g.setColor(startColor);
			return;
		}
		default:
			do {
				int begin = lineStart[first - 1];
				int length = lineEnd[first - 1] - begin;
				if (length != 0)
					g.drawChars(str, begin, length, x, cy, Graphics.TOP | Graphics.LEFT);
				cy += lineSpacing;
			} while (first++ < last);
			return;
		}
	}

	/**
	 * Breaks textChars into lines and pages for a box lineWidth wide and lineMaxH high, storing
	 * line start and end offsets and the 1-based first line of each page; textMode 0 wraps per
	 * character, any other mode per word.
	 */
	private void layoutText(Font f, int align, int lineWidth, int lineMaxH) {
		if (textChars == null)
			throw new NullPointerException();

		this.lineWidth = lineWidth;
		this.lineMaxH = lineMaxH;
		char[] str = textChars;
		textAlign = align;

		// Fixed capacity: at most 100 lines and 30 pages.
		int[] lineStarts = new int[100];
		int[] lineEnds = new int[100];
		int[] pageStarts = new int[30];
		int[] pageBreaks = new int[100];

		int lines = 0;
		int pages = 0;
		int i = 0;
		int breakCount = 0;
		int lineW = 0;
		int totalHeight = this.lineMaxH;
		int total = textLength;
		boolean escaped = false;
		boolean pageBreak = true;
		if (textMode == 0) {
			while (i < total) {
				lineStarts[lines++] = i;
				// totalHeight starts at lineMaxH, so the first line always opens page 1 and later
				// pages open when the running height reaches lineMaxH. Example: spacing 17 and
				// height 48 give 14, 31, then 48, so two lines per page.
				if (totalHeight >= this.lineMaxH) {
					pageStarts[pages++] = lines;
					totalHeight = lineSpacing - 3;
					if (pageBreak) {
						pageBreaks[breakCount++] = pages;
						pageBreak = false;
					}
				}

				// Adds characters while their width stays under lineWidth; a backslash then
				// escapeCodes[0] ends the line, and a backslash then escapeCodes[1] also forces a
				// new page.
				for (int charW = f.charWidth(str[i]); charW < this.lineWidth && i < total; charW += f
						.charWidth(str[i < total ? i : total - 1])) {
					if (str[i++] == '\\') {
						char next = str[i];
						if (next == escapeCodes[0]) {
							i++;
							escaped = true;
							break;
						}
						if (next == escapeCodes[1]) {
							i++;
							escaped = true;
							totalHeight = this.lineMaxH;
							pageBreak = true;
							break;
						}
					}
				}
				// An escape is kept out of the line by ending it two characters earlier.
				lineEnds[lines - 1] = escaped ? i - 2 : i;
				escaped = false;
				totalHeight += lineSpacing;
			} 
		} else {
			// Word mode: nextStart is where the next line begins and end where the current one
			// stops, both moved forward at each space that still fits.
			int nextStart = 0;
			int end = 0;
			int wordW = 0;
			while (i < total) {
				lineStarts[lines++] = nextStart;

				if (totalHeight >= this.lineMaxH) {
					pageStarts[pages++] = lines;
					totalHeight = lineSpacing - 3;
					if (pageBreak) {
						pageBreaks[breakCount++] = pages;
						pageBreak = false;
					}
				}

				while (i < total) {
					char c = str[i++];
					if (c == '\\') {
						char next = str[i];
						if (next == escapeCodes[0]) {
							i++;
							escaped = true;
							nextStart = i;
							end = i - 2;
							lineW = wordW;
							wordW = 0;
							break;
						}
						if (next == escapeCodes[1]) {
							i++;
							totalHeight = this.lineMaxH;
							escaped = true;
							pageBreak = true;
							nextStart = i;
							end = i - 2;
							lineW = wordW;
							wordW = 0;
							break;
						}
					} else if (c == ' ' || i >= total) {
						// A space or the end of the text closes a word; if it no longer fits, the
						// scan backs up one character and the word starts the next line.
						if (lineW + wordW > this.lineWidth) {
							lineW = wordW;
							wordW = 0;
							i--;
							break;
						}
						lineW += wordW;
						wordW = 0;
						nextStart = i;
						end = i - 1;
					}
					wordW += f.charWidth(str[i < total ? i : total - 1]);
				}
				if (i >= total && !escaped)
					end = total;
				escaped = false;
				lineEnds[lines - 1] = end;
				totalHeight += lineSpacing;
			}
		}

		this.lineStart = new int[lines];
		System.arraycopy(lineStarts, 0, this.lineStart, 0, lines);

		this.lineEnd = new int[lines];
		System.arraycopy(lineEnds, 0, this.lineEnd, 0, lines);

		this.pageStart = new int[pages];
		System.arraycopy(pageStarts, 0, this.pageStart, 0, pages);

		this.pageBreaks = new int[breakCount];
		System.arraycopy(pageBreaks, 0, this.pageBreaks, 0, breakCount);

		this.lineCount = lines;
		this.pageCount = pages;
		// Total text height plus 10, read by the scroll-done check.
		textAreaH = lineSpacing * lines + 10;
	}

	private void loadText(String path, int index) {
		loadTextWithName(path,index,null);
	}
	
	/**
	 * Reads UTF-16 little-endian text and keeps the characters between the first two closing tags
	 * whose name equals tagCodes[index], with name appended for section 5; example, index 5 with
	 * name "1" keeps text between two </D1> tags. Line breaks are dropped, and at most 1024
	 * characters fit.
	 */
	private void loadTextWithName(String path, int index,String name) {
		try {
			DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
			int count = tagCodes[index].length;
			char[] tag;
			if (index == 5){
				int base = count;
				tag = new char[count += name.length()];
				System.arraycopy(tagCodes[index], 0, tag, 0, base);
				char[] nameChars = name.toCharArray();
				System.arraycopy(nameChars, 0, tag, base, nameChars.length);
			}else{
				tag = new char[count];
				System.arraycopy(tagCodes[index], 0, tag, 0, count);
			}
			
			char[] closing = new char[10];
			char[] str = new char[1024];
			int n = 0;
			int saved = 0;
			boolean inside = false;
			boolean isDone = false;
			boolean hasText = false;
			// The first character of the file is skipped.
			readChar(in);
			// 读取 </标签> 与下一个相同的 </标签> 之间的文字
			try {
				while (true) {
					char tmp = readChar(in);
					if (tmp != '\n' && tmp != '\r') {
						if (tmp == '<') {
							if ((tmp = readChar(in)) == '/') {
								do {
									closing[n++] = readChar(in);
								} while (closing[n - 1] != '>');
								// n no longer counts the '>', and only a tag of exactly the
								// expected length is compared letter by letter.
								if (--n == count) {
									for (int i = 0; i < n; i++) {
										if (closing[i] != tag[i]) {
											n = 0;
											break;
										}
									}
									if (n != 0) {
										// The first matching tag opens the section and the second
										// ends it.
										if (inside) {
											isDone = true;
										} else {
											inside = true;
										}
									}
								}
								n = 0;
							}
						} else if (inside) {
							hasText = true;
						}
						if (inside && hasText) {
							if (isDone) {
								break;
							}
							str[saved++] = tmp;
						}
					}
				}
			} catch (EOFException e) {
			}
			in.close();
			textChars = null;
			textLength = saved;
			textChars = new char[textLength];
			System.arraycopy(str, 0, textChars, 0, textLength);
			System.gc();
		} catch (IOException e) {
			// Read errors are reported as IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Reads UTF-16 little-endian characters up to a carriage return, skipping 0xfeff, and consumes
	 * the character after it; at end of file it returns what was read, or null if nothing was.
	 */
	public static String readLine(DataInputStream in) throws IOException {
		char c = 0;
		StringBuffer sb = new StringBuffer();
		try {
			while ((c = (char) readShort(in)) != 0x0d) {
				
				if (c == 0xfeff) {
					continue;
				}
				
				sb.append(c);
			}
			readShort(in);
		} catch (EOFException e) {
			if (sb.toString().equals("")) {
				return null;
			} else {
				return sb.toString();
			}
		}
		return sb.toString();
	}

	/**
	 * Splits on every separator, keeping empty parts; "a,,b" gives {"a", "", "b"}, "a," gives
	 * {"a", ""} and "" gives {""}. A null string gives null.
	 */
	public static String[] splitString(String str, char sep) {
		if (str == null)
			return null;

		String[] retval = null;
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		char c = 0;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if (sep == c) {
				v.addElement(sb.toString());
				sb = new StringBuffer();
			} else {
				sb.append(c);
			}
		}
		v.addElement(sb.toString());
		retval = new String[v.size()];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = (String) v.elementAt(i);
		}

		return retval;
	}

	/**
	 * Little-endian signed short; bytes 0x34, 0x12 give 0x1234. Throws EOFException when either
	 * byte is missing.
	 */
	private static short readShort(DataInputStream is) throws IOException {
		int b0 = is.read();
		int b1 = is.read();
		
		if ((b0 | b1) < 0)
			throw new EOFException();
		
		return (short) ((b1 << 8) + (b0 << 0));
	}

	/**
	 * Little-endian int from four bytes, low byte first; throws EOFException when any byte is
	 * missing.
	 */
	private static int readInt(DataInputStream is) throws IOException {
		int b0 = is.read();
		int b1 = is.read();
		int b2 = is.read();
		int b3 = is.read();
		
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		
		return (b3 << 24) + (b2 << 16) + (b1 << 8) + (b0 << 0);
	}

	/**
	 * Little-endian UTF-16 code unit; throws EOFException at end of input, which ends the text
	 * scan in loadTextWithName.
	 */
	private static char readChar(DataInputStream is) throws IOException {
		int b0 = is.read();
		int b1 = is.read();
		
		if ((b0 | b1) < 0)
			throw new EOFException();
		
		return (char) ((b1 << 8) + (b0 << 0));
	}

	/**
	 * Sets all defaults and tables, makes this canvas current in full-screen mode and starts the
	 * game thread; state 0 makes the first frames run the intro.
	 */
	public BattleCanvas() {
		musicData = new byte[] { 2, 74, 58, 64, 4, 0, -97, 24, -126, -43, 53,
				67, 116, 33, 2, 20, 55, 68, -110, -95, 100, 20, -95, 8, 16,
				-95, 74, 18, -95, 10, 20, -95, 42, 17, -94, 12, -48, -123, 13,
				-48, -124, 8, 80, -35, 18, 70, -123, 40, 89, 5, 40, 66, 4, 40,
				82, -124, -88, 70, -124, -88, 70, -124, -88, 74, -124, -88,
				70, -124, -88, -125, 116, 33, 2, 20, 55, 68, -111, -95, 74,
				22, 65, 74, 16, -127, 10, 20, -95, 42, 16, -95, 74, 16, -95,
				42, 17, -95, 42, 32, -51, 13, -48, -125, 18, 70, -124, -88,
				70, 4, -88, -125, 52, 33, 2, 20, 54, -125, 109, 0 };

		running = true;
		// painting stays true until run calls clearPaintFlag, so paints before the thread starts
		// are ignored.
		painting = true;
		state = 0;
		uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleCursor = 1;
		menuCursor = 1;
		textPage = 1;
		gameResult = -1;
		roundNumber = 1;
		stageNumber = 1;
		stageInfo = new String[][] { { "第一关", "见习骑士的进行曲" },
				{ "第二关", "圆桌骑士的战斗曲" }, { "第三关", "湖中仙女的受难曲" },
				{ "第四关", "摩根女爵的狂想曲" }, { "第五关", "信任和欺骗的两重奏" }, { "第六关", "橡树林中的安魂曲" },
				{ "第七关", "理想之城的交响曲" }, { "第八关", "骑士协奏曲" }, { "第九关", "圣杯传说的轮舞曲" } };
		easyMode = true;
		selX = 0;
		selY = 0;
		prevX = 0;
		prevY = 0;
		unitCursor = 0;
		scrollMargin = 3;
		cursorFrame = 0;
		moveStep = 8;
		moving = false;
		aiDelay = 5;
		blinkPeriod = 2;
		highlightSprite = 7;
		attackSprite = 8;
		attackTargets = new Vector();
		supportTargets = new Vector();
		attackerSide = 1;
		battleMode = 1;
		maxWaitTicks = 5;
		phaseTimer = 0;
		levelUpDuration = 25;
		levelUpTimer = 0;
		dodgeTicks = 5;
		effectActive = false;
		dodging = false;
		numberStep = 0;
		showingDamage = false;
		// Nine rise steps: three at the start height, then 12, 20 and 24 pixels up, two ticks
		// each.
		numberRise = new int[] { 0, 0, 0, 12, 12, 20, 20, 24, 24 };
		timerLimit = 20;
		hasTimedExit = false;
		exitAfterMessage = false;
		inputEnabled = true;
		scriptedBattle = false;
		// One row per unit kind; kinds 0 to 4 also have player animations in attackerSpriteNames,
		// and all nine have animations in defenderSpriteNames.
		unitStats = new int[][] { 
				{ 0, 3, 32, 12, 28, 8, 4, 1, 2, 0, 3, 2, 9, 8, 100, 1, 400 },
				{ 0, 3, 20, 36, 12, 16, 2, 3, 1, 1, 7, 7, 2, 7, 80, 4, 200 },
				{ 0, 5, 28, 20, 20, 12, 2, 2, 2, 1, 9, 1, 1, 2, 120, 2, 100 },
				{ 0, 2, 8, 20, 16, 36, 0, 2, 1, 3, 8, 1, 7, 7, 200, 5, 300 },
				{ 0, 4, 16, 12, 80, 32, 1, 1, 2, 4, 7, 2, 9, 3, 50, 2, 500 },
				{ 0, 3, 24, 8, 32, 8, 3, 1, 3, 0, 5, 2, 3, 8, 100, 1, 50 },
				{ 0, 5, 36, 24, 20, 0, 4, 3, 2, 0, 3, 5, 1, 0, 80, 2, 300 },
				{ 0, 4, 28, 8, 16, 0, 3, 1, 2, 0, 1, 2, 3, 0, 200, 1, 100 },
				{ 0, 2, 36, 4, 36, 4, 4, 0, 4, 0, 3, 4, 3, 4, 200, 5, 50 } };

		// Display names indexed by a unit's tier in createUnitWithStats.
		unitNames = new String[] { "格拉海德", "兰马洛克", "珀西瓦尔", "蓝斯洛特", "梅林", "薇薇安",
				"摩根", "亚瑟", "战士", "骑士", "弓箭手", "魔法师", "僧侣", "狼人", "石头人", "山贼", "骷髅" };
		// Sheets loaded in this order; sprites[0] is cut with spriteRects and sprites[1] with
		// digitRects, and loadSprite finds all of them by name hash.
		spriteFileNames = new String[] { "men1", "shuzi", "right", "right2",
				"left", "left2", "mon", "mon2", "eff" };

		attackerSpriteNames = new String[] { "zhanr", "gongr", "qishir", "mofar",
				"mushir" };
		defenderSpriteNames = new String[] { "zhanl", "gongl", "qishil", "mofal",
				"mushil", "zei", "lang", "kulou", "shi" };

		labels = new String[] { "攻击", "待机", "结束回合", "治疗", "主菜单", "保存进度", "游戏简介",
				"操作说明", "游戏指南", "制作组", "关于", "下一关" };
		menuPadY = 8;
		menuLineH = 16;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		introTicks = 0;
		musicOn=false;
		screenW=240;
		screenHalfW=120;
		screenH=320;
		screenHalfH=160;
		firstEntry = true;
		
		// Section letters of /sprite.txt, indexed by the section numbers passed to loadText.
		tagCodes = new char[][]{{ 'H' },{ 'A' },{ 'S' }, { 'P' }, { 'E' },
				{ 'D' }, { 'I' }, { 'G' },{'C'} };
		escapeCodes = new char[] { 'n', 'p' };
		
		setFullScreenMode(true);
		Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Makes this canvas current again if requestRedisplay asked for it, then requests a repaint.
	 */
	public final void refreshDisplay() {
		if (needsRedisplay) {
			needsRedisplay = false;
			Display.getDisplay(GTSMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Clears the current displayable of the MIDlet's display.
	 */
	public static void releaseDisplay() {
		Display.getDisplay(GTSMIDlet.instance).setCurrent(null);
	}

	/**
	 * Marks the canvas to be made current again on the next refreshDisplay.
	 */
	public final void requestRedisplay() {
		needsRedisplay = true;
	}

	/**
	 * Drops all key state, so no key stays stuck while hidden, and pauses the game.
	 */
	public final void hideNotify() {
		keysHeld = 0;
		keysDown = 0;
		keysPressed = 0;
		pauseGame();
	}

	/**
	 * Nothing resumes automatically; the pause screen waits for a key.
	 */
	public final void showNotify() {
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so each tick's logic finishes before
	 * the 80 ms wait.
	 */
	private void requestRepaint() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Maps a device key code to one bit: 4 for ±1 and 2, 256 for ±2 and 8, 16 for ±3 and 4, 64 for
	 * ±4 and 6, 32 for ±5 and 5, 4096 for ±6, 8192 for ±7, 2048 for pound, 1024 for star, and 1,
	 * 2, 8, 128, 512 for keys 0, 1, 3, 7, 9. Unknown codes give 0.
	 */
	private static int mapKeyCode(int key) {
		int mapped = 0;
		switch (key) {
		case -7:
		case 7:
			mapped = 8192;
			break;
		case -6:
		case 6:
			mapped = 4096;
			break;
		case -5:
		case 5:
		case KEY_NUM5:
			mapped = 32;
			break;
		case -4:
		case 4:
		case KEY_NUM6:
			mapped = 64;
			break;
		case -3:
		case 3:
		case KEY_NUM4:
			mapped = 16;
			break;
		case -2:
		case 2:
		case KEY_NUM8:
			mapped = 256;
			break;
		case -1:
		case 1:
		case KEY_NUM2:
			mapped = 4;
			break;
		case KEY_POUND:
			mapped = 2048;
			break;
		case KEY_STAR:
			mapped = 1024;
			break;
		case KEY_NUM0:
			mapped = 1;
			break;
		case KEY_NUM1:
			mapped = 2;
			break;
		case KEY_NUM3:
			mapped = 8;
			break;
		case KEY_NUM7:
			mapped = 128;
			break;
		case KEY_NUM9:
			mapped = 512;
			break;
		}
		return mapped;
	}

	/**
	 * Replaces keysDown instead of adding to it, so only the most recent key counts as down;
	 * ignored while the input lock is active.
	 */
	public final void keyPressed(int key) {
		if (inputLockUntil > 0L)
			return;
		
		keysDown = mapKeyCode(key);
	}

	/**
	 * A key paint has already seen held is cleared at once; otherwise it is recorded in keysUp, so
	 * paint still reports the tap for one frame.
	 */
	public final void keyReleased(int key) {
		int mapped = mapKeyCode(key);
		
		if ((keysHeld & mapped) != 0) {
			keysDown &= ~mapped;
			return;
		}
		keysUp |= mapped;
	}

	/**
	 * Ignores presses for the given number of run-loop ticks and clears all key state, so a key
	 * still down from the previous screen cannot act on the next.
	 */
	private void setInputLock(long duration) {
		inputLockUntil = duration;

		keysHeld = 0;
		keysPressed = 0;
		keysDown = 0;
	}

}
