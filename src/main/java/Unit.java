import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
	// Static fields
	// the battlefield map
	public static TileMap board;
	// screen pixels moved per frame during movement
	public static int moveStep;
	// distance when map starts screen scrolling
	public static int snapDistance = 4;
	// movement points left on reaching each tile, -1 if not reached
	private static short[][] costGrid;
	// dimensions of the map
	public static byte mapWidth, mapHeight;
	
	public static void initLayout(TileMap map, int snap, int step, int layer)
	{
		board = map;
		mapWidth = map.getColumns(layer);
		mapHeight = map.getRows(layer);
		snapDistance = snap;
		moveStep = step;

		int i;
		// The grid is indexed [x][y]. initLayout must run before any unit computes a reach or a path.
		costGrid = new short[mapWidth][];
		for (i = 0; i < mapWidth; ++i)
			costGrid[i] = new short[mapHeight];
		resetCosts();
	}

	// Dynamic data
	// the unit's unique ID
	public int serial;
	// sprite used to draw the unit
	public SpriteAnim template;
	// animation the sprite plays
	public byte mode;
	// tile coordinates
	public byte tileX, tileY;
	// tile coordinates at the last placement on the board
	public byte prevTileX, prevTileY;
	// frame of the attack animation, counted from 1, on which the strike lands
	public short hitFrame;

	public byte tier;
	
	// pixel offsets during a move
	public byte offsetX, offsetY;	
	// ongoing movement
	public byte moveDx, moveDy;
	public boolean moving;
	// path to destination
	public Vector path;

	// info about the unit
	// unit's name
	public String name = "";
	// class
	public byte kind;
	// level the unit is grown to on creation
	public byte startLevel;
	public byte side;
	// maximum health
	public short maxHealth;
	// base strength
	public short attack;
	// magic, the strength of class 3 in a fight and of class 4 in healing
	public short magic;
	// agility, sets the chance to hit
	public short agility;
	// movement points per turn
	public byte moveRange;
	public boolean flagged;
	// army; units of the same faction let each other pass
	public byte faction;
	// attack range in tiles
	public byte reach;
	public byte priority;
	// level up gains
	public byte healthGain, attackGain, magicGain, agilityGain;
	// level up chances, in tens of percent
	public byte healthChance, attackChance, magicChance,
			agilityChance;
	// scales the points needed for each level
	public short growthRate;
	// current health
	public short health;
	// points gathered toward the next level
	public short experience;
	// if set, every tile costs one movement point
	public boolean flatCost;

	// current level
	public byte level;

	// points needed for the next level
	public int experienceNeeded;

	// attacks the unit is capable of this phase
	public int maxActions = 1;
	// actions the unit has left this phase
	public int actionsLeft = 1;

	// constructors
	/**
	 * Generates a new instance of a Unit with name and all stats specified
	 */
	public Unit(int serial, int tier, String name, int kind, int side,
			SpriteAnim sprite, int priority, int startLevel, int faction, int flatCost, int moveRange,
			int attack, int agility, int maxHealth, int magic,
			int attackGain, int agilityGain, int healthGain, int magicGain, int attackChance,
			int agilityChance, int healthChance, int magicChance, int growthRate, int reach, int tileX,
			int tileY, int hitFrame, boolean init) {

		// various inits
		this.serial = serial;
		this.tier = (byte) tier;
		this.name = name;
		this.kind = (byte) kind;
		this.side = (byte) side;

		template = sprite.copy();
		mode = 0;

		this.priority = (byte) priority;
		this.startLevel = (byte) startLevel;
		level = 1;
		this.faction = (byte) faction;
		this.hitFrame = (short) hitFrame;

		// non UI stats
		if (flatCost == 1)
			flagged = true;
		else if (flatCost == 0)
			flagged = false;
		// flatCost values other than 0 or 1 leave flagged at its default of false.
		this.flatCost = flagged;
		this.moveRange = (byte) moveRange;

		// starting level stats
		this.attack = (short) attack;
		this.agility = (short) agility;
		this.maxHealth = (short) maxHealth;
		health = this.maxHealth;
		this.magic = (short) magic;

		// level up possible gains
		this.attackGain = (byte) attackGain;
		this.agilityGain = (byte) agilityGain;
		this.healthGain = (byte) healthGain;
		this.magicGain = (byte) magicGain;

		// level up chances
		this.attackChance = (byte) attackChance;
		this.agilityChance = (byte) agilityChance;
		this.healthChance = (byte) healthChance;
		this.magicChance = (byte) magicChance;

		// growth factor for the level thresholds
		this.growthRate = (short) growthRate;

		// range of attacks
		this.reach = (byte) reach;

		this.tileX = (byte) tileX;
		this.tileY = (byte) tileY;

		// for final rendering
		prevTileX = this.tileX;
		prevTileY = this.tileY;

		this.faction = (byte) faction;
		// With init set, the unit grows from level 1 to startLevel and is given the points of each level
		// passed.
		experienceNeeded = currentGrowth();

		// grow the unit to the appropriate level
		if (init)
			advanceLevels(true);
	}

	/**
	 * Defines whether two units are the same using the unique serial number
	 */
	public final boolean equals(Object other) {
		// if the two Objects are not of the same
		// type, they cannot be the same
		if (!(other instanceof Unit))
			return false;
		Unit u = (Unit) other;
		// same serial means same unit
		if (u.serial == serial)
			return true;
		return false;
	}

	// movement and drawing

	/**
	 * Continue moving along the previously set path.
	 */
	public final void update() {
		stepMovement(board);
	}

	/**
	 * Displays the unit's sprite at the correct position and frame of
	 * animation.
	 */
	public final void draw(Graphics g) {
		if (!BattleCanvas.isTileVisible(tileX, tileY))
			return;
		// recolor sprite if turn is over
		if (isDone())
			template.playInColour(mode, false);
		else
			template.playInColour(mode, true);
		// draw it where appropriate
		template.draw(
				BattleCanvas.tileToViewX(tileX) + offsetX + 12,
				BattleCanvas.tileToViewY(tileY) + offsetY + 24);
	}

	/**
	 * Puts a unit into a specific tile
	 */
	public final void endMove() {
		prevTileX = tileX;
		prevTileY = tileY;
		board.setCell(tileX, tileY, this);
	}

	/**
	 * Starts the mimic animation of movement (it does not affect logic but
	 * simply produces a gliding motion).
	 */
	private void addMove(int byX, int byY) {
		// ignore while a move is already running
		if (moving)
			return;
		// A zero move, such as the path's first tile being the unit's own, starts no animation.
		if (byX == 0 && byY == 0)
			return;
		moving = true;
		moveDx = (byte) byX;
		moveDy = (byte) byY;
	}

	private void moveTowardTile(int toX, int toY) {
		addMove(toX - tileX, toY - tileY);
	}

	public final void setTarget(int toX, int toY) {
		Vector trail = buildPath(toX, toY);
		// If no path exists, the previous path is kept.
		if (trail == null)
			return;
		path = trail;
	}

	/**
	 * Fills costGrid from the unit's tile with the movement points left on
	 * reaching each tile and returns the unit's tile plus every reached free
	 * tile. Tiles held by units of another faction block the way.
	 */
	public final Vector computeReach(int movePoints, boolean flatCost) {
		// Every reached tile keeps the movement points left on arrival, so 0 still counts as
		// reached and -1 means unreached; the whole grid is reset first because the grid is shared
		// by all units.
		resetCosts();
		// map where 1 = tile already queued for the next round
		byte[][] queued = new byte[mapWidth][mapHeight];
		int x, y;
		for (x = 0; x < queued.length; ++x)
			for (y = 0; y < queued[x].length; ++y)
				queued[x][y] = 0;
		Vector frontier = new Vector();
		Vector next = new Vector();
		Vector area = new Vector();
		int[] start = { tileX, tileY };
		frontier.addElement(start);
		area.addElement(start);
		costGrid[tileX][tileY] = (short) movePoints;

		// The rounds end only when a round improves no tile. A tile's queued mark is cleared after
		// each round, so it can be queued again if a later round finds a cheaper route to it.
		while (frontier.size() != 0)
		{
			for (Enumeration cells = frontier.elements(); cells
					.hasMoreElements();) {
				int[] cell = (int[]) cells.nextElement();
				if (cell[1] > 0)
				{
					// Units of the same faction can be walked through; any other occupant stops
					// the spread in that direction.
					Unit occupant = board.getCell(cell[0], cell[1] - 1);
					if (occupant == null || occupant.faction == faction)
					{
						short left;
						if (!flatCost)
							left = (short) (costGrid[cell[0]][cell[1]] - board.getMoveCost(cell[0], cell[1] - 1, 0));
						else
							left = (short) (costGrid[cell[0]][cell[1]] - 1);
						// A tile is updated only when this route leaves more points than before,
						// so a cheaper route found in a later round overwrites a dearer one. A
						// result of -1 or less never beats an unreached tile, which is what stops
						// the spread.
						if (left > costGrid[cell[0]][cell[1] - 1])
						{
							costGrid[cell[0]][cell[1] - 1] = left;
							if (queued[cell[0]][cell[1] - 1] == 0)
							{
								next.addElement(new int[] { cell[0], cell[1] - 1 });
								queued[cell[0]][cell[1] - 1] = 1;
							}
						}
					}
				}
				if (cell[1] < mapHeight - 1)
				{
					Unit occupant = board.getCell(cell[0], cell[1] + 1);
					if (occupant == null || occupant.faction == faction)
					{
						short left;
						if (!flatCost)
							left = (short) (costGrid[cell[0]][cell[1]] - board.getMoveCost(cell[0], cell[1] + 1, 0));
						else
							left = (short) (costGrid[cell[0]][cell[1]] - 1);
						if (left > costGrid[cell[0]][cell[1] + 1])
						{
							costGrid[cell[0]][cell[1] + 1] = left;
							if (queued[cell[0]][cell[1] + 1] == 0)
							{
								next.addElement(new int[] { cell[0], cell[1] + 1 });
								queued[cell[0]][cell[1] + 1] = 1;
							}
						}
					}
				}
				if (cell[0] > 0)
				{
					Unit occupant = board.getCell(cell[0] - 1, cell[1]);
					if (occupant == null || occupant.faction == faction)
					{
						short left;
						if (!flatCost)
							left = (short) (costGrid[cell[0]][cell[1]] - board.getMoveCost(cell[0] - 1, cell[1], 0));
						else
							left = (short) (costGrid[cell[0]][cell[1]] - 1);
						if (left > costGrid[cell[0] - 1][cell[1]])
						{
							costGrid[cell[0] - 1][cell[1]] = left;
							if (queued[cell[0] - 1][cell[1]] == 0)
							{
								next.addElement(new int[] { cell[0] - 1, cell[1] });
								queued[cell[0] - 1][cell[1]] = 1;
							}
						}
					}
				}
				if (cell[0] < mapWidth - 1)
				{
					Unit occupant = board.getCell(cell[0] + 1, cell[1]);
					if (occupant == null || occupant.faction == faction)
					{
						short left;
						if (!flatCost)
							left = (short) (costGrid[cell[0]][cell[1]] - board.getMoveCost(cell[0] + 1, cell[1], 0));
						else
							left = (short) (costGrid[cell[0]][cell[1]] - 1);
						if (left > costGrid[cell[0] + 1][cell[1]])
						{
							costGrid[cell[0] + 1][cell[1]] = left;
							if (queued[cell[0] + 1][cell[1]] == 0)
							{
								next.addElement(new int[] { cell[0] + 1, cell[1] });
								queued[cell[0] + 1][cell[1]] = 1;
							}
						}
					}
				}
			}
			// tiles of the next round may be queued again later
			for (int c = 0; c < next.size(); ++c)
			{
				int[] cell = (int[]) next.elementAt(c);
				queued[cell[0]][cell[1]] = 0;
			}
			// flips the frontiers and clears the new accumulator
			Vector t = frontier;
			frontier = next;
			next = t;
			t.removeAllElements();
		}

		// collect every reached tile that is free
		for (x = 0; x < costGrid.length; ++x)
			for (y = 0; y < costGrid[x].length; ++y)
				if (costGrid[x][y] != -1 && board.getCell(x, y) == null)
					area.addElement(new int[] { x, y });
		return area;
	}

	/**
	 * Returns a list with the tiles the unit can reach at the end of its
	 * movement.
	 */
	public final Vector movableTiles() {
		return computeReach(moveRange, flatCost);
	}

	/**
	 * Returns a path leading from the unit's position to the desired
	 * destination
	 */
	private Vector buildPath(int toX, int toY) {
		// there is no path if the square was not reached
		if (costGrid[toX][toY] == -1)
			return null;
		// or if it's occupied
		if (board.getCell(toX, toY) != null)
			return null;

		// This relies on costGrid having been filled by computeReach for this unit at its current
		// tile. The walk goes backward from the destination toward the tile with the most points
		// left.
		int direction = 0;
		int best;
		int[] toCell = { toX, toY };
		int[] atCell = { tileX, tileY };
		int[] currentCell = { toCell[0], toCell[1] };

		Vector route = new Vector();
		Vector trail = new Vector();

		// walk through the quickest path in reverse and add it to the stack
		do {
			// add previous cell to the stack
			trail.addElement(currentCell);
			// if the reversal has been built, time to reverse the reversal
			if (toCell[0] == atCell[0] && toCell[1] == atCell[1]) {
				// The reversed route starts with the unit's own tile and ends with the
				// destination. stepMovement takes that first tile as a zero-length step, which
				// addMove ignores.
				do {
					route.addElement(trail.lastElement());
					trail.removeElementAt(trail.size() - 1);
				} while (!trail.isEmpty());
				return route;
			}
			// from the 4 neighboring cells, choose the one with the most
			// movement points left
			best = -1;
			if (toCell[1] > 0) {
				best = costGrid[toCell[0]][toCell[1] - 1];
				direction = 0;
			}
			if (toCell[1] < mapHeight - 1) {
				if (costGrid[toCell[0]][toCell[1] + 1] > best) {
					best = costGrid[toCell[0]][toCell[1] + 1];
					direction = 1;
				}
			}
			if (toCell[0] > 0) {
				if (costGrid[toCell[0] - 1][toCell[1]] > best) {
					best = costGrid[toCell[0] - 1][toCell[1]];
					direction = 2;
				}
			}
			if (toCell[0] < mapWidth - 1) {
				if (costGrid[toCell[0] + 1][toCell[1]] > best) {
					best = costGrid[toCell[0] + 1][toCell[1]];
					direction = 3;
				}
			}

			// set the new end point of the path
			switch (direction)
			{
				case 0:
					toCell[1] -= 1;
					currentCell = new int[] { toCell[0], toCell[1] };
					break;

				case 1:
					toCell[1] += 1;
					currentCell = new int[] { toCell[0], toCell[1] };
					break;

				case 2:
					toCell[0] = (toCell[0] - 1);
					currentCell = new int[] { toCell[0], toCell[1] };
					break;

				case 3:
					toCell[0] += 1;
					currentCell = new int[] { toCell[0], toCell[1] };
					break;
			}
		}
		while (true);
	}

	/**
	 * Clears a floodfill map.
	 */
	private static void resetCosts() {
		int x = 0;
		int y = 0;

		for (x = 0; x < costGrid.length; x++)
			for (y = 0; y < costGrid[x].length; y++)
				costGrid[x][y] = -1;
	}

	/**
	 * Internal worker for the animation function. Updates the destination of
	 * the move inside the map if the current step has reached the destination
	 * tile.
	 */
	private void stepMovement(TileMap map) {
		int byX = 0;
		int byY = 0;

		// if the unit is not animating a move through its 'moving' property,
		// start one
		if (!moving)
		{
			if (path == null)
				return;
			if (path.isEmpty())
				return;
			// get the next tile in the display path
			int[] p = (int[]) path.firstElement();
			// set the correct monitoring of animation of the unit
			moveTowardTile(p[0], p[1]);
			// remove the coordinates of the reached square
			path.removeElementAt(0);

			// scroll the screen if possible and needed
			if (p[0] < tileX)
			{
				// Scrolling starts only when the next tile is inside the visible area and fewer
				// than snapDistance tiles from the edge it is heading toward. The check runs
				// before tileX changes.
				if (p[0] > BattleCanvas.visMinCol
						&& p[0] - BattleCanvas.visMinCol < snapDistance)
					byX = -1;
			}
			else if (p[0] > tileX && p[0] < BattleCanvas.visMaxCol
					&& BattleCanvas.visMaxCol - p[0] < snapDistance)
				byX = 1;
			if (p[1] < tileY)
			{
				if (p[1] > BattleCanvas.visMinRow
						&& p[1] - BattleCanvas.visMinRow < snapDistance)
					byY = -1;
			}
			else if (p[1] > tileY && p[1] < BattleCanvas.visMaxRow
					&& BattleCanvas.visMaxRow - p[1] < snapDistance)
				byY = 1;
			BattleCanvas.startScroll(byX, byY);
		}

		// move horizontally
		if (moveDx < 0)
		{
			offsetX -= moveStep;
			// Reaching or passing moveDx tile widths finishes the step, so a moveStep that does
			// not divide the tile width still ends. offsetX is a byte, so moveDx times the tile
			// width must fit in -128..127.
			if (offsetX <= moveDx * map.getTileWidth(0))
			{
				offsetX = 0;
				tileX += moveDx;
				moveDx = 0;
			}
		}
		else if (moveDx > 0)
		{
			offsetX += moveStep;
			if (offsetX >= moveDx * map.getTileWidth(0))
			{
				offsetX = 0;
				tileX += moveDx;
				moveDx = 0;
			}
		}

		// move vertically
		if (moveDy < 0)
		{
			offsetY -= moveStep;
			if (offsetY <= moveDy * map.getTileHeight(0))
			{
				offsetY = 0;
				tileY += moveDy;
				moveDy = 0;
			}
		}
		else if (moveDy > 0)
		{
			offsetY += moveStep;
			if (offsetY >= moveDy * map.getTileHeight(0))
			{
				offsetY = 0;
				tileY += moveDy;
				moveDy = 0;
			}
		}

		// if both coordinates have been updated, the tile has been reached
		if (moveDx == 0 && moveDy == 0)
			moving = false;
	}

	/**
	 * Returns all the tiles within the given number of steps from the start
	 * tile, the start tile excluded.
	 */
	private static Vector floodArea(int fromX, int fromY, int steps) {
		// the size of the map in logic terms
		int width = mapWidth;
		int height = mapHeight;
		int x, y;
		int[] currentCell = { fromX, fromY };
		// next frontier
		Vector next = new Vector();
		// tiles covered so far
		Vector area = new Vector();
		// accumulator frontier
		Vector frontier = new Vector();
		// map where 0 = tile not covered, 1 = tile covered
		byte[][] coverageMap = new byte[width][height];

		// init
		for (x = 0; x < coverageMap.length; ++x)
			for (y = 0; y < coverageMap[x].length; ++y)
				coverageMap[x][y] = 0;
		// put start in
		coverageMap[currentCell[0]][currentCell[1]] = 1;
		// put start in frontier
		frontier.addElement(currentCell);

		// do this as many times as you could have grown your area
		while (steps > 0)
		{
			// examine all the nodes in the frontier
			for (Enumeration cell = frontier.elements(); cell
					.hasMoreElements();) {
				// increase the area only in directions not already visited
				currentCell = (int[]) cell.nextElement();
				if (currentCell[1] > 0
						&& coverageMap[currentCell[0]][currentCell[1] - 1] == 0)
				{
					int[] neighbour = { currentCell[0], currentCell[1] - 1 };
					next.addElement(neighbour);
					coverageMap[currentCell[0]][currentCell[1] - 1] = 1;
					area.addElement(neighbour);
				}
				if (currentCell[1] < height - 1
						&& coverageMap[currentCell[0]][currentCell[1] + 1] == 0)
				{
					int[] neighbour = { currentCell[0], currentCell[1] + 1 };
					next.addElement(neighbour);
					coverageMap[currentCell[0]][currentCell[1] + 1] = 1;
					area.addElement(neighbour);
				}
				if (currentCell[0] > 0
						&& coverageMap[currentCell[0] - 1][currentCell[1]] == 0)
				{
					int[] neighbour = { currentCell[0] - 1, currentCell[1] };
					next.addElement(neighbour);
					coverageMap[currentCell[0] - 1][currentCell[1]] = 1;
					area.addElement(neighbour);
				}
				if (currentCell[0] < width - 1
						&& coverageMap[currentCell[0] + 1][currentCell[1]] == 0)
				{
					int[] neighbour = { currentCell[0] + 1, currentCell[1] };
					next.addElement(neighbour);
					coverageMap[currentCell[0] + 1][currentCell[1]] = 1;
					area.addElement(neighbour);
				}
			}
			// flips the accumulator frontiers
			Vector t = frontier;
			frontier = next;
			next = t;
			// clears new accumulator frontier
			t.removeAllElements();
			steps -= 1;
		}

		// The area is a diamond of Manhattan radius steps: 1 gives up to 4 tiles and 2 gives up to
		// 12. A steps of 0 or less returns an empty Vector.
		return area;
	}

	/**
	 * Returns a list of tiles to which the unit can direct its attacks.
	 */
	public final Vector attackableTiles() {
		return floodArea(tileX, tileY, reach);
	}

	/**
	 * Reduces the path to the part that costs no more than the movement
	 * available, and stops on the last free tile of that part.
	 */
	private Vector trimPath(Vector path, int moveRange) {
		if (path == null)
			return null;
		// The cost of reaching a step is the start's points minus the step's. For example, after
		// the flood with 1000, a tile holding 994 costs 6, so with moveRange 5 the path stops
		// before it.
		int count = 0;
		int[] at = null;
		// step through the path and find the last valid step
		for (int c = 0; c < path.size(); ++c) {
			at = (int[]) path.elementAt(c);
			// is the next step too costly for the unit walking the path?
			if (moveRange < costGrid[tileX][tileY] - costGrid[at[0]][at[1]])
				break;
			++count;
		}
		// init a sub-path
		Vector subPath = new Vector();
		// copy the usable part in the new subpath
		for (int c = 0; c < count; ++c)
			subPath.addElement(path.elementAt(c));
		// remove excess backwards (to help not to desync from the index)
		for (int c = 0; c < count; ++c) {
			// Tiles of passable allied units may end the cut path, so trailing occupied tiles are
			// dropped. If every tile is occupied, the result is an empty Vector, not null.
			at = (int[]) subPath.lastElement();
			// if the tile is unoccupied, the unit can stop there
			if (board.getCell(at[0], at[1]) == null)
				break;
			// else try to move the unit back by one tile
			else
				subPath.removeElementAt(subPath.size() - 1);
		}
		return subPath;
	}

	/**
	 * The defense shown for the unit, D = 5 * (attack + level) / (maxHealth + 1); the same sum
	 * divides an attacker's damage against it
	 */
	public final int totalDefense() {
		// For example, attack 10, level 2 and maxHealth 29 give 12 * 5 / 30 = 2.
		return (attack + level) * 5 / (maxHealth + 1);
	}

	/**
	 * The magic defense shown for the unit, M = 5 * (magic + level) / (maxHealth + 1); the same
	 * sum divides a class 3 attacker's damage against it
	 */
	public final int totalMagicDefense() {
		return (magic + level) * 5 / (maxHealth + 1);
	}

	// turn mechanics

	/**
	 * Returns true if the unit can't take another action this phase
	 */
	public final boolean isDone() {
		if (actionsLeft <= 0)
			return true;
		return false;
	}

	/**
	 * Returns true of the unit is currently dead
	 */
	public final boolean isDead() {
		if (health <= 0)
			return true;
		return false;
	}

	/**
	 * Returns true if the unit has gathered enough points for the next level
	 */
	public final boolean canLevelUp() {
		if (experience >= experienceNeeded)
			return true;
		return false;
	}

	/**
	 * Levels the unit up while it has enough points and returns the gains of
	 * the last level up, or null if there was none
	 */
	public final int[] levelUpAll() {
		int[] advances = null;
		// The loop ends because every level up raises experienceNeeded while experience stays the
		// same; this needs growth to be positive, that is growthRate of at least 2.
		while (canLevelUp()) {
			advances = levelUp(false);
			int[] later = levelUpAll();
			if (later != null)
				advances = later;
		}
		return advances;
	}

	// level up mechanics

	/**
	 * Levels the unit up from its current level to its startLevel
	 */
	public final void advanceLevels(boolean gain) {
		int up;
		// If startLevel is not above the current level, nothing happens.
		int count = startLevel - level;
		for (up = 0; up < count; up++)
			levelUp(gain);
	}

	/**
	 * During a level up, possibly increments one or more base stats based on the
	 * corresponding chances
	 */
	private int[] levelUp(boolean gain) {
		// also grant the points of this level if asked
		if (gain)
			experience += currentGrowth();

		// init
		int[] gains = new int[5];
		// The level goes up before the threshold is raised, so the threshold grows by the new
		// level's points, while the optional meter gain above uses the old level's. With
		// growthRate 100, going from 1 to 2 adds 60 to experience and 70 to experienceNeeded.
		level += 1;
		experienceNeeded += currentGrowth();
		attack += attackGain;
		agility += agilityGain;
		maxHealth += healthGain;
		magic += magicGain;

		// check every stat if some will be increased
		gains[0] = attackGain;
		gains[1] = agilityGain;
		gains[2] = healthGain;
		gains[3] = magicGain;
		gains[4] = startLevel;
		// carry out the level up according to the set chances
		int levelSeed = Math.abs(BattleCanvas.rng.nextInt()) % 101;
		// A single roll is shared by all four stats, so a stat with a higher chance always gains
		// whenever one with a lower chance does. Chance c passes for c*10+1 of the 101 seeds:
		// chance 5 passes on seeds 0..50, and chance 0 still passes on seed 0.
		if (levelSeed >= 0 && levelSeed <= attackChance * 10)
		{
			attack += 1;
			gains[0]++;
		}
		if (levelSeed >= 0 && levelSeed <= agilityChance * 10)
		{
			agility += 1;
			gains[1]++;
		}
		if (levelSeed >= 0 && levelSeed <= healthChance * 10)
		{
			maxHealth += 1;
			gains[2]++;
		}
		if (levelSeed >= 0 && levelSeed <= magicChance * 10)
		{
			magic += 1;
			gains[3]++;
		}

		// units of faction 1 are fully healed on a level up
		if (faction == 1)
			health = maxHealth;

		// The slot that first held startLevel now holds the new level; slots 0..3 hold the attack,
		// agility, health and magic gains.
		gains[4] = level;
		return gains;
	}

	/**
	 * Returns the points needed to pass a certain level
	 */
	private int growth(int f) {
		// For example, with growthRate 100, level 1 needs 60 points and level 3 needs 80.
		return (50 + f * 10) * growthRate / 100;
	}

	/**
	 * Returns the points needed to pass the current level
	 */
	private int currentGrowth() {
		return growth(level);
	}

	// turn change

	/**
	 * Recalculates the experienceNeeded.
	 */
	public final void recalcStats() {
		// This sums growth(1..level), the same total the constructor and levelUp build up: at
		// level 2 with growthRate 100, 60 + 70 = 130.
		experienceNeeded = 0;
		int lvIndex = 0;
		for (lvIndex = 1; lvIndex <= level; lvIndex++)
			experienceNeeded += growth(lvIndex);
	}

	// combat

	/**
	 * Calculates the points earned for dealing damage to an enemy, more for a
	 * kill and for enemies of higher level.
	 */
	private int experienceFor(int damage, Unit enemy) {
		// bonus if the damage defeats the enemy
		int n = 0;
		if (isLethal(enemy, damage))
			n = 1;

		// calculate growth of target
		int enemyGrowth = enemy.currentGrowth();
		int bonus = 100;
		// The bonus is 100 at equal or lower enemy level, plus 30 per level above, and is capped
		// at 250 from 5 levels above.
		int levelDifference = enemy.level - level;

		// bonus due to difference in level
		if (levelDifference <= 0)
			bonus = 100;
		else if (levelDifference == 1)
			bonus = 130;
		else if (levelDifference == 2)
			bonus = 160;
		else if (levelDifference == 3)
			bonus = 190;
		else if (levelDifference == 4)
			bonus = 220;
		else if (levelDifference >= 5)
			bonus = 250;

		// calculate the points
		int points = (enemyGrowth * damage * bonus + enemyGrowth
				* n * enemy.maxHealth
				* bonus) / (200 * enemy.maxHealth + 1);
		// points = growth * bonus * (damage + maxHealth on a kill) / (200 * maxHealth + 1). With
		// enemy growth 60, bonus 130 and maxHealth 30, 10 damage gives 78000 / 6001 = 12; if it
		// kills, the result is 312000 / 6001 = 51. The result is always at least 1.
		if (points <= 0)
			points = 1;
		return points;
	}

	/**
	 * Increases the experience of a Unit by the points earned from the damage
	 * dealt to an enemy.
	 */
	public final void gainExperience(int damage, Unit enemy) {
		experience += experienceFor(damage, enemy);
	}

	/**
	 * If the attack has hit, rolls the damage against another Unit, applies it
	 * and returns the damage dealt
	 */
	public final int attackDamage(Unit enemy, boolean hit,
			boolean critical) {
		// default no damage
		int dam = 0;
		// only a hit does damage
		if (hit)
		{
			dam = rollDamage(enemy, critical);
			// apply the damage and return total dealt, including overflow
			enemy.health -= dam;
			// health never exceeds its maximum
			if (enemy.health > enemy.maxHealth)
				enemy.health = enemy.maxHealth;
		}
		return dam;
	}

	/**
	 * Rolls the damage against another Unit from the attacker's strength and the
	 * target's, tripled if critical is set
	 */
	public final int rollDamage(Unit enemy, boolean critical) {
		// default no damage
		int dam = 0;
		int preDam = 0;
		int postDam = 0;
		int bonus = 1;
		// strength modifiers depend on number of strikes
		if (critical)
			bonus += 2;
		// class 3 fights with magic, the others with attack
		if (kind == 3)
			preDam = magic * enemy.maxHealth * bonus
					/ ((enemy.magic + enemy.level) * 5 + 1);
		else
			preDam = attack * enemy.maxHealth * bonus
					/ ((enemy.attack + enemy.level) * 5 + 1);
		// damage range is +-10%
		postDam = preDam * 90 / 100;
		// For example, with attack 12 against enemy maxHealth 30, attack 10 and level 2, the base
		// is 360 / 61 = 5, so the damage is 4 or 5. A base of 0 always gives 0.
		preDam = preDam * 110 / 100;
		dam = postDam
				+ (Math
						.abs(BattleCanvas.rng.nextInt()) % (preDam - postDam + 1));
		return dam;
	}

	/**
	 * Returns true if the attack can defeat enemy
	 */
	private static boolean isLethal(Unit enemy, int dam) {

		if (enemy.health - dam <= 0)
			return true;
		return false;
	}

	/**
	 * Returns the healing power of a class 4 unit, 0 for the others
	 */
	public final int healAmount() {
		int c = 0;
		// For example, magic 10 and level 3 give 10/4 + 3/2 = 2 + 1 = 3, using integer division.
		if (kind == 4)
			c = magic / 4 + level / 2;
		return c;
	}

	/**
	 * Determines the probability of hit of an attack using the agility of the two
	 * opponents Ph=(100*Ai + 80*Ae) / (Ai + Ae + 1)
	 */
	private int hitPercent(Unit enemy) {
		// class 3 hits depending on the sides
		if (kind == 3)
			return 80 - 5 * (enemy.side - side);
		// With agility 10 against 10, (1000 + 800) / 21 = 85. The result lies between 80 and 100
		// when the unit outpaces the enemy and toward 80 otherwise.
		return (100 * agility + 80 * enemy.agility)
				/ (1 + agility + enemy.agility);
	}

	/**
	 * Randomly decides whether an attack on enemy hits
	 */
	public final boolean rollHit(Unit enemy) {
		// rng for attack hit
		int seed = Math.abs(BattleCanvas.rng.nextInt()) % 101;
		// The seed runs 0..100, so a percent p hits on p of the 101 values, and any p above 100
		// always hits.
		if (seed >= 0 && seed < hitPercent(enemy))
			return true;
		return false;
	}

	/**
	 * Randomly decides whether the unit's strike is critical, tripling its damage; only possible
	 * below a quarter of its health.
	 */
	public final boolean rollCritical() {
		// Only below a quarter of maxHealth: with maxHealth 40, at health 9 or less.
		if (health * 4 >= maxHealth)
			return false;
		int seed = Math.abs(BattleCanvas.rng.nextInt()) % 101;
		// For example, side 2 gives a 50 in 101 chance.
		int chance = 40 + side * 5;
		if (seed >= 0 && seed < chance)
			return true;
		return false;
	}

	/**
	 * Calculates the best cell to reach to find the quickest path to attack a
	 * unit, then builds the path to that cell with cost <= moveRange.
	 */
	private void planPath(int enemyX, int enemyY, int moveRange) {
		// flood the map with a large amount of movement points
		computeReach(1000, flatCost);

		// The flood uses 1000 points so every tile connected to the unit gets a value whatever its
		// moveRange; trimPath cuts the path down to moveRange afterwards.
		int desiredTileX = -1;
		int desiredTileY = -1;
		short tileScore = -1;
		Vector path = null;

		// if the enemy tile itself is reachable and free, aim for it
		if (costGrid[enemyX][enemyY] != -1 && board.getCell(enemyX, enemyY) == null)
		{
			desiredTileX = enemyX;
			desiredTileY = enemyY;
		}
		else
		{
			// check all around for the reachable free tile with the most
			// movement points left
			if (enemyY > 0)
				if (costGrid[enemyX][enemyY - 1] > -1)
					if (board.getCell(enemyX, enemyY - 1) == null)
						if (costGrid[enemyX][enemyY - 1] > tileScore)
						{
							tileScore = costGrid[enemyX][enemyY - 1];
							desiredTileX = enemyX;
							desiredTileY = enemyY - 1;
						}
			if (enemyY < mapHeight - 1)
				if (costGrid[enemyX][enemyY + 1] > tileScore)
					if (board.getCell(enemyX, enemyY + 1) == null)
					{
						tileScore = costGrid[enemyX][enemyY + 1];
						desiredTileX = enemyX;
						desiredTileY = enemyY + 1;
					}
			if (enemyX > 0)
				if (costGrid[enemyX - 1][enemyY] > tileScore)
					if (board.getCell(enemyX - 1, enemyY) == null)
					{
						tileScore = costGrid[enemyX - 1][enemyY];
						desiredTileX = enemyX - 1;
						desiredTileY = enemyY;
					}
			if (enemyX < mapWidth - 1)
				if (costGrid[enemyX + 1][enemyY] > tileScore)
					if (board.getCell(enemyX + 1, enemyY) == null)
					{
						// tileScore is not updated here because no later check reads it.
						desiredTileX = enemyX + 1;
						desiredTileY = enemyY;
					}
		}

		// found a good attack tile which has a good path to it
		if (desiredTileX != -1 && desiredTileY != -1)
			if ((path = trimPath(buildPath(desiredTileX, desiredTileY),
					moveRange)) != null)
				this.path = path;
	}

	/**
	 * Sets a path toward the given enemy tile, as far as the unit's movement
	 * allows.
	 */
	public final void setGoal(int enemyX, int enemyY) {
		planPath(enemyX, enemyY, moveRange);
	}

	/**
	 * Returns the coordinates of the last tile of the unit's path.
	 */
	public final int[] pathEnd() {
		if (path == null)
			return null;
		if (path.isEmpty())
			return null;

		// The last element is the destination; the first is the next tile to step to.
		return (int[]) path.lastElement();
	}

	// other actions

	/**
	 * Takes out one of the unit's actions for the turn
	 */
	public final void useAction() {
		actionsLeft -= 1;
	}

	/**
	 * Resets the unit's ability to attack the following turn
	 */
	public final void prepareTurn() {
		actionsLeft = maxActions;
	}

	// miscellaneous

	/**
	 * Returns the Manhattan distance between two Units.
	 */
	public final int distanceTo(Unit other) {
		return Math.abs(tileX - other.tileX) + Math.abs(tileY - other.tileY);
	}

	/**
	 * Heals the unit by a certain number of HP.
	 */
	public final void heal(int amount) {
		health += amount;
		if (health > maxHealth)
			health = maxHealth;
	}

	/**
	 * Heals the unit by a percentage of its maximum health.
	 */
	public final void healPercent(int percent) {
		health += (maxHealth * percent) / 100;
		if (health > maxHealth)
			health = maxHealth;
	}
}
