/*
 * Loads a binary level resource into compact short tables and draws its layers clipped to a view.
 * loadLevel reads image resource names, a shared table of (x, y) short pairs, then the kept
 * layers: tiled grids or sprite lists whose entries point into that pair table. Each dropped layer
 * adds one bit per cell to the dynamic layer. Images or pixel files load according to the
 * constructor's mode, and triggers load from a matching resource. Drawing, terrain lookups and
 * allocateCells all read the layer tables, so loadLevel must succeed first; the unit grid in cells
 * is separate state that allocateCells creates and the cell methods share.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Asset modes for the constructor: whole images, whole images also cut into tile-sized pieces,
     * or raw pixel files read by loadPixelData.
     */
    private static final byte IMAGES = 0;
    private static final byte CUT_IMAGES = 1;
    private static final byte PIXELS = 2;
    /**
     * Layer type codes kept in slot 0 of each layer's header array.
     */
    private static final byte LAYER_TILED = 1;
    private static final byte LAYER_SPRITE = 2;

    // Value selectors for getCellValue
    private static final int TILE_INDEX = 30000;
    private static final int TILE_X = 30001;
    private static final int TILE_Y = 30002;
    // Value selectors for getObjectValue
    private static final int SPRITE_IMAGE = 30000;
    private static final int SPRITE_X = 30001;
    private static final int SPRITE_Y = 30002;
    private static final int SPRITE_LOGICAL_X = 30003;
    private static final int SPRITE_LOGICAL_Y = 30004;
    private static final int SPRITE_WIDTH = 30005;
    private static final int SPRITE_HEIGHT = 30006;

    /**
     * Fixed at construction; picks file extensions in loadLevel and the loading branch in
     * loadAssets.
     */
    private byte mode;
    /**
     * layers[i][0] is a header: type, then pair-table indices (origin, tile size, grid size for
     * tiled; origin, size for sprite). layers[i][1] holds two shorts per cell (image index, source
     * pair index), three for the dynamic layer, or four per sprite.
     */
    private short[][][] layers;
    /**
     * Shared (x, y) short pairs; layers store indices into it instead of coordinates.
     */
    private short[][] offsets;
    /**
     * Set only in CUT_IMAGES mode, copied from the dynamic layer's tile size.
     */
    private short tileWidth;
    private short tileHeight;
    /**
     * Kept layer whose cells carry a third short, the dropped-layer bit mask; its grid also bounds
     * getCellOffset.
     */
    private int dynamicIndex;
    
    public Image[] images;
    private Image[][] tileImages;
    private short[][][] pixelData;
    private String[] imagePaths;
    private int totalCount;
    private int usedCount;
    /**
     * Open only during loadLevel and closed in its finally block.
     */
    private DataInputStream reader;

    public byte[][] terrainIndices;
    public int[][] terrainTypes;
    
    public TriggerSet[] triggers;

    /**
     * Builds a [column][row] unit grid with the given layer's dimensions, replacing any earlier
     * grid.
     */
    public final void allocateCells(int layer) {
        int columns = getColumns(layer);
        int rows = getRows(layer);
        this.cells = new Unit[columns][];
        for (int i = 0; i < columns; ++i) {
            this.cells[i] = new Unit[rows];
            for (int j = 0; j < rows; ++j)
                this.cells[i][j] = null;
        }
    }

    /**
     * Expects cells to have been built by allocateCells for a layer of at least this size.
     */
    public final void clearCells(int layer) {
        int columns = getColumns(layer);
        int rows = getRows(layer);
        for (int i = 0; i < columns; ++i)
            for (int j = 0; j < rows; ++j)
                this.cells[i][j] = null;
    }
    
    /**
     * No bounds check; indices outside the grid throw ArrayIndexOutOfBoundsException.
     */
    public final Unit getCell(int column, int row) {
        return this.cells[column][row];
    }

    /**
     * Returns the unit only when its faction equals the one given. An empty cell or another
     * faction gives null.
     */
    public final Unit findCell(int column, int row, int faction) {
        if (this.cells[column][row] != null && this.cells[column][row].faction == faction)
            return this.cells[column][row];
        return null;
    }
    
    public final void setCell(int column, int row, Unit unit) {
        this.cells[column][row] = unit;
    }
    /**
     * Unit standing on each cell, indexed [column][row]; null marks an empty cell.
     */
    public Unit[][] cells;
    
    /**
     * The cell's image index and its tile number inside that image select a terrainIndices entry,
     * which is a terrainTypes row.
     */
    private int tileIndexAt(int column, int row, int layer) {
        // getCellValue and getCellOffset take the row first, so column and row swap places here.
        return this.terrainIndices[getCellValue(row, column, layer, TILE_INDEX)][getCellOffset(row, column, layer)];
    }

    /**
     * terrainTypes rows hold the move cost at [0], the five params at [1..5] and the extra value
     * at [6].
     */
    public final int getMoveCost(int column, int row, int layer) {
        return this.terrainTypes[tileIndexAt(column, row, layer)][0];
    }

    public final int[] getParams(int column, int row, int layer) {
        int[] params = new int[5];
        for (int i = 0; i < params.length; ++i)
            params[i] = this.terrainTypes[tileIndexAt(column, row, layer)][i + 1];
        return params;
    }

    public final int getExtra(int column, int row, int layer) {
        return this.terrainTypes[tileIndexAt(column, row, layer)][6];
    }

    /**
     * Layer pixel width over tile width; a 20-column grid of 16-pixel tiles gives 320 / 16 = 20.
     * The byte cast limits the count to 127.
     */
    public final byte getColumns(int index) {
        return (byte) (getLayerWidth(index) / getTileWidth(index));
    }

    public final byte getRows(int index) {
        return (byte) (getLayerHeight(index) / getTileHeight(index));
    }

    /**
     * Each terrainIndices row belongs to one image index and maps a tile number within that image
     * to a terrainTypes row. Only image indices 0 and 1 have rows.
     */
    public TileMap(byte mode) {
        this.terrainIndices = new byte[][] {
            { 1, 0, 1, 1, 6, 6, 6, 6, 4, 2, 6, 6, 6, 6, 7, 6, 6, 6, 2, 8, 1, 0, 1, 2, 5 },
            { 0, 0, 0, 6, 3, 3, 3, 6, 3, 3, 3, 6, 6, 7, 8, 6, 3, 3, 3, 6 } };
        
        // Example: terrainIndices[0][4] is 6, so tile 4 of image 0 uses row { 9, -1, -1, -1, -1,
        // -1, 0 }, with move cost 9.
        this.terrainTypes = new int[][] 
            {    { 1, 5, 1, 24, 96, 1, 0 },
            { 1, 4, 1, 72, 0, 2, 0 },
            { 1, 5, 1, 24, 96, 1, 0 },
            { 2, 0, 2, 24, 48, 3, 0 },
            { 9, -1, -1, -1, -1, -1, 0 },
            { 3, 5, 1, 24, 96, 1, 0 },
            { 9, -1, -1, -1, -1, -1, 0 },
            { 2, 5, 1, 24, 96, 1, 20 },
            { 2, 5, 1, 24, 96, 1, 30 } };
        this.mode = mode;
    }

    /**
     * layerCount is the number of layers in the file and keptLayerCount how many are kept as
     * tables. At most 15 may be dropped, since each sets one bit of a short mask. Errors are
     * printed, not thrown, and may leave fields partly set.
     */
    public final void loadLevel(String levelPath, int layerCount, int keptLayerCount, int dynamicIndex) {
        try {
            // dynamicIndex must name a kept layer; capping dropped layers at 15 keeps the top mask
            // bit, 1 << 14, inside a positive short.
            if (layerCount - keptLayerCount > 15 || dynamicIndex >= keptLayerCount || layerCount < 0
                    || keptLayerCount < 0 || dynamicIndex < 0)
                throw new IllegalArgumentException();
            this.dynamicIndex = dynamicIndex;
            this.totalCount = layerCount;
            this.usedCount = keptLayerCount;
            // Multi-byte numbers in the level data are read by readShort, low byte first.
            this.reader = new DataInputStream(this.getClass().getResourceAsStream(levelPath));
            // The 10-byte header is skipped unread.
            this.reader.skipBytes(10);
            // The resource count is one unsigned byte, so at most 255 image names.
            short resourceCount = readByte(this.reader);
            this.imagePaths = new String[resourceCount];
            // Each name record is one skipped byte, a length byte, six skipped bytes, then that
            // many 16-bit characters.
            for (int i = 0; i < resourceCount; ++i) {
                String path = "";
                this.reader.skipBytes(1);
                short nameLength = readByte(this.reader);
                this.reader.skipBytes(6);
                for (int j = 0; j < nameLength; ++j)
                    path += (char) readShort(this.reader);
                String filePath;
                // Names become root resource paths; IMAGES and CUT_IMAGES both use .png.
                switch (this.mode) {
                case PIXELS:
                    filePath = "/" + path + ".pixels";
                    break;
                default:
                    filePath = "/" + path + ".png";
                }
                this.imagePaths[i] = filePath;
            }
            // A short count, then that many x and y shorts.
            this.offsets = new short[readShort(this.reader)][2];
            for (int i = 0; i < this.offsets.length; ++i) {
                this.offsets[i][0] = readShort(this.reader);
                this.offsets[i][1] = readShort(this.reader);
            }
            this.reader.skip(1L);
            this.layers = new short[this.usedCount][][];
            // Only the first usedCount layers are read into tables; the rest are scanned after
            // this loop for their mask bits.
            for (int i = 0; i < this.usedCount; ++i) {
                short layerType = readByte(this.reader);
                this.layers[i] = new short[2][];
                // The type byte's high nibble selects the layout: 0x20 tiled, 0x40 sprite.
                if ((layerType & 0xF0) == 32) {
                    this.layers[i][0] = new short[4];
                    this.layers[i][0][0] = LAYER_TILED;
                    // Pair indices for origin, tile size and grid size, in header slots 1 to 3.
                    for (int j = 0; j < 3; ++j)
                        this.layers[i][0][j + 1] = readShort(this.reader);
                    // One entry per cell: a skipped byte, an image index byte (255 marks an empty
                    // cell) and a source pair index.
                    short mapSize = readShort(reader);
                    // The dynamic layer's third short starts at zero and gathers the dropped-layer
                    // bits below.
                    if (i == this.dynamicIndex) {
                        this.layers[i][1] = new short[mapSize * 3];
                        int arrayIndex = 0;
                        for (int j = 0; j < mapSize; ++j) {
                            this.reader.skip(1L);
                            this.layers[i][1][arrayIndex++] = readByte(this.reader);
                            this.layers[i][1][arrayIndex++] = readShort(this.reader);
                            this.layers[i][1][arrayIndex++] = 0;
                        }
                    } else {
                        this.layers[i][1] = new short[mapSize * 2];
                        int arrayIndex = 0;
                        for (int j = 0; j < mapSize; ++j) {
                            this.reader.skip(1L);
                            this.layers[i][1][arrayIndex++] = readByte(this.reader);
                            this.layers[i][1][arrayIndex++] = readShort(this.reader);
                        }
                    }
                } else if ((layerType & 0xF0) == 64) {
                    this.layers[i][0] = new short[3];
                    this.layers[i][0][0] = LAYER_SPRITE;
                    // Pair indices for origin and layer size, in header slots 1 and 2.
                    for (int j = 0; j < 2; ++j)
                        this.layers[i][0][j + 1] = readShort(this.reader);
                    short spriteCount = readShort(this.reader);
                    // Four shorts per sprite: image index, then pair indices for position, source
                    // corner in the image and size.
                    this.layers[i][1] = new short[spriteCount * 4];
                    int arrayIndex = 0;
                    for (int j = 0; j < spriteCount; j++) {
                        this.reader.skip(1L);
                        this.layers[i][1][arrayIndex++] = readByte(this.reader);
                        this.layers[i][1][arrayIndex++] = readShort(this.reader);
                        this.layers[i][1][arrayIndex++] = readShort(this.reader);
                        this.layers[i][1][arrayIndex++] = readShort(this.reader);
                    }
                }
            }
            // The 7 skipped bytes match a tiled layer's type byte and three header shorts; each
            // entry then takes 4 bytes. Entry j lands in cell j of the dynamic layer, so a dropped
            // layer must not hold more entries than that layer has cells.
            for (int i = 0; i < this.totalCount - this.usedCount; ++i) {
                this.reader.skip(7L);
                int spriteCount = readShort(this.reader);
                for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                    this.reader.skip(1L);
                    int tileIndex = readByte(this.reader);
                    if (tileIndex != 255)
                        this.layers[this.dynamicIndex][1][spriteIndex * 3 + 2] += power(2, i);
                    this.reader.skip(2L);
                }
            }
            // Assets load after the tables because CUT_IMAGES needs the dynamic layer's tile size.
            loadAssets(this.imagePaths);
            this.reader.close();

            // The trigger path swaps the extension: "/a.m10" gives "/a.trg"; a path without ".m10"
            // throws and lands in the generic catch.
            this.triggers = TriggerSet.loadTriggers(levelPath.substring(0, levelPath.indexOf(".m10")) + ".trg");
            System.gc();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("fuck, call Sam");
        } finally {
            try {
                if (this.reader != null)
                    this.reader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tiled width is tile width times column count, e.g. 16 x 20 = 320; a sprite layer reads its
     * stored size pair; any other type gives -1.
     */
    private short getLayerWidth(int index) {
        switch (this.getLayerType(index)) {
        case LAYER_TILED:
            return (short) (this.getTileWidth(index) * this.getColumnCount(index));
        case LAYER_SPRITE:
            return this.offsets[this.layers[index][0][2]][0];
        }
        return -1;
    }

    private short getLayerHeight(int index) {
        switch (this.getLayerType(index)) {
        case LAYER_TILED:
            return (short) (this.getTileHeight(index) * this.getRowCount(index));
        case LAYER_SPRITE:
            return this.offsets[this.layers[index][0][2]][1];
        }
        return -1;
    }

    /**
     * Gives the grid pair's y value, the number of tile rows; getColumnCount gives its x value, the
     * tiles across. Both give -1 when the layer is not tiled.
     */
    private short getRowCount(int index) {
        if (this.getLayerType(index) == LAYER_TILED)
            return this.offsets[this.layers[index][0][3]][1];
        return -1;
    }

    private short getColumnCount(int index) {
        if (this.getLayerType(index) == LAYER_TILED)
            return this.offsets[this.layers[index][0][3]][0];
        return -1;
    }

    public final short getTileWidth(int index) {
        if (this.getLayerType(index) == LAYER_TILED)
            return this.offsets[this.layers[index][0][2]][0];
        return -1;
    }

    public final short getTileHeight(int index) {
        if (this.getLayerType(index) == LAYER_TILED)
            return this.offsets[this.layers[index][0][2]][1];
        return -1;
    }

    private short getLayerType(int index) {
        return this.layers[index][0][0];
    }

    /**
     * Both layer types keep their origin pair index in header slot 1.
     */
    private short getOriginX(int index) {
        return this.offsets[this.layers[index][0][1]][0];
    }

    private short getOriginY(int index) {
        return this.offsets[this.layers[index][0][1]][1];
    }

    /**
     * clipX2..clipH2 keep the view rectangle in layer coordinates, while the shifted clipX and
     * clipY turn a layer position into a screen position: layer point (clipX2, clipY2) is drawn at
     * (originX, originY).
     */
    public final void drawLayer(Graphics g, int layerIndex, boolean status, int originX, int originY, int clipX, int clipY, int clipW, int clipH) {
        int clipX2 = clipX, clipY2 = clipY, clipW2 = clipW, clipH2 = clipH;
        clipX -= originX;
        clipY -= originY;
        switch (this.getLayerType(layerIndex)) {
        case LAYER_TILED: {
            int startX = 0, endX = 0;
            int startY = 0, endY = 0;
            // Visible rows run from startY up to endY, exclusive. With origin 0, 16-pixel tiles,
            // view top 40 and height 100: startY = 40 / 16 = 2, endY = 140 / 16 + 1 = 9, then
            // capped at the row count.
            if (this.getOriginY(layerIndex) < clipY2) {
                startY = (clipY2 - this.getOriginY(layerIndex)) / this.getTileHeight(layerIndex);
                endY = (clipY2 - this.getOriginY(layerIndex) + clipH2) / this.getTileHeight(layerIndex) + 1;
            } else
                endY = clipH2 / this.getTileHeight(layerIndex) + 1;
            if (endY > this.getRowCount(layerIndex))
                endY = this.getRowCount(layerIndex);
            if (this.getOriginX(layerIndex) < clipX2) {
                startX = (clipX2 - this.getOriginX(layerIndex)) / this.getTileWidth(layerIndex);
                endX = (clipX2 - this.getOriginX(layerIndex) + clipW2) / this.getTileWidth(layerIndex) + 1;
            } else
                endX = clipW2 / this.getTileWidth(layerIndex) + 1;
            if (endX > this.getColumnCount(layerIndex))
                endX = this.getColumnCount(layerIndex);
            // Layer position of the first visible tile; drawX returns here at the start of each
            // row.
            int baseX = this.getOriginX(layerIndex)
                    + startX * this.getTileWidth(layerIndex);
            int drawX = baseX, drawY = this.getOriginY(layerIndex)
                    + startY * this.getTileHeight(layerIndex);
            for (int i = startY; i < endY; ++i) {
                for (int j = startX; j < endX; ++j) {
                    // Image index 255 marks an empty cell, which is skipped while the position
                    // still advances.
                    if (getCellValue(i, j, layerIndex, TILE_INDEX) != 255)
                        drawClipped(
                                g,
                                this.images[getCellValue(i, j, layerIndex, TILE_INDEX)],
                                drawX - clipX, drawY - clipY, getCellValue(i, j, layerIndex,
                                                              TILE_X),
                                getCellValue(i, j, layerIndex, TILE_Y),
                                this.getTileWidth(layerIndex),
                                this.getTileHeight(layerIndex));
                    drawX += this.getTileWidth(layerIndex);
                }
                drawX = baseX;
                drawY += this.getTileHeight(layerIndex);
            }
        }break;
        case LAYER_SPRITE: {
            int objX, objY;
            // Sprites missing the view are culled; the rest are cut to the overlap. Example: objX
            // 90, width 30, view 100 to 200 gives drawX 100, drawW 20 and a source x moved right
            // by 10.
            for (int i = 0; i < this.layers[layerIndex][1].length / 4; ++i) {
                objX = getObjectValue(layerIndex, i, SPRITE_LOGICAL_X) + this.getOriginX(layerIndex);
                objY = getObjectValue(layerIndex, i, SPRITE_LOGICAL_Y) + this.getOriginY(layerIndex);
                short objW = getObjectValue(layerIndex, i, SPRITE_WIDTH), objH = getObjectValue(
                        layerIndex, i, SPRITE_HEIGHT);
                if (!(objX > clipX2 + clipW2 || objX + objW < clipX2 || objY > clipY2
                      + clipH2 || objY + objH < clipY2)) {
                    int spriteX = getObjectValue(layerIndex, i, SPRITE_X), spriteY = getObjectValue(
                            layerIndex, i, SPRITE_Y), imageIndex = getObjectValue(layerIndex, i,
                                                                                  SPRITE_IMAGE);
                    int drawX = (objX < clipX2 ? clipX2 : objX), drawY = (objY < clipY2 ? clipY2 : objY);
                    int drawW = (objX + objW > clipX2 + clipW2 ? clipX2 + clipW2 - drawX : objX + objW
                            - drawX), drawH = (objY + objH > clipY2 + clipH2 ? clipY2 + clipH2
                                    - drawY : objY + objH - drawY);
                    drawClipped(g, this.images[imageIndex], drawX - clipX, drawY
                                        - clipY, spriteX - (objX - drawX), spriteY
                                        - (objY - drawY), drawW, drawH);
                }
            }
        }
        }
    }

    /**
     * A failed image read leaves null in its slot and prints the path, so one missing image does
     * not stop the others.
     */
    private void loadImages(String[] paths) {
        this.images = new Image[paths.length];
        for (int i = 0; i < paths.length; ++i)
            try {
                this.images[i] = Image.createImage(paths[i]);
            } catch (IOException e) {
                System.out.println("read image error : " + paths[i]);
            }
    }

    /**
     * CUT_IMAGES also splits every image into tile pieces, row by row, so piece k matches the tile
     * number getCellOffset computes. PIXELS fills only pixelData.
     */
    private void loadAssets(String[] paths) {
        switch (this.mode) {
        case IMAGES: {
            loadImages(paths);
        }
            break;
        case CUT_IMAGES: {
            loadImages(paths);
            this.tileImages = new Image[paths.length][];
            for (int i = 0; i < paths.length; ++i)
                try {
                    Image temp = Image.createImage(paths[i]);
                    int tempWidth = temp.getWidth(), tempHeight = temp.getHeight();
                    this.tileWidth = this.getTileWidth(this.dynamicIndex);
                    this.tileHeight = this.getTileHeight(this.dynamicIndex);
                    // Integer division drops partial tiles at the edges: a 64x48 image with 16x16
                    // tiles gives 4 x 3 = 12 pieces.
                    int totalTileCount = tempWidth / this.tileWidth * (tempHeight / this.tileHeight);
                    this.tileImages[i] = new Image[totalTileCount];
                    int tileIndex = 0;
                    for (int j = 0; j < tempHeight / this.tileHeight; ++j)
                        for (int k = 0; k < tempWidth / this.tileWidth; ++k) {
                            Image buffer = Image.createImage(this.tileWidth, this.tileHeight);
                            // The negative offsets move the wanted tile to the buffer's corner.
                            buffer.getGraphics().drawImage(temp, -(k * this.tileWidth),
                                                           -(j * this.tileHeight),
                                                           Graphics.TOP | Graphics.LEFT);
                            this.tileImages[i][tileIndex] = buffer;
                            ++tileIndex;
                        }
                } catch (IOException ex) {}
        }
            break;
        case PIXELS: {
            this.pixelData = new short[paths.length][][];
            for (int i = 0; i < paths.length; ++i)
                this.pixelData[i] = loadPixelData(paths[i]);
        }
        }
    }

    /**
     * Cells are stored row by row, three shorts each on the dynamic layer and two elsewhere. With
     * 20 columns, row 2 and column 5 on the dynamic layer start at 20 x 3 x 2 + 5 x 3 = 135.
     * TILE_X and TILE_Y give the tile's source corner in its image.
     */
    private short getCellValue(int Y, int X, int index, int valueType) {
        if (this.getLayerType(index) != LAYER_TILED)
            return -1;
        int offset = 0;
        if (index == this.dynamicIndex)
            offset = this.getColumnCount(index) * 3 * Y + X * 3;
        else
            offset = this.getColumnCount(index) * 2 * Y + X * 2;
        switch (valueType) {
        case TILE_INDEX:
            return this.layers[index][1][offset];
        case TILE_X:
            return this.offsets[this.layers[index][1][offset + 1]][0];
        case TILE_Y:
            return this.offsets[this.layers[index][1][offset + 1]][1];
        default:
            // -1 marks a non-tiled layer and -2 an unknown selector, both distinct from stored
            // values.
            return -2;
        }
    }

    /**
     * Sprite j starts at j x 4; its logical position, source corner and size each come from the
     * pair table.
     */
    private short getObjectValue(int index, int j, int valueType) {
        if (this.getLayerType(index) != LAYER_SPRITE)
            return -1;
        switch (valueType) {
            case SPRITE_IMAGE:
                return this.layers[index][1][j * 4];
            case SPRITE_X:
                return this.offsets[this.layers[index][1][j * 4 + 2]][0];
            case SPRITE_Y:
                return this.offsets[this.layers[index][1][j * 4 + 2]][1];
            case SPRITE_LOGICAL_X:
                return this.offsets[this.layers[index][1][j * 4 + 1]][0];
            case SPRITE_LOGICAL_Y:
                return this.offsets[this.layers[index][1][j * 4 + 1]][1];
            case SPRITE_WIDTH:
                return this.offsets[this.layers[index][1][j * 4 + 3]][0];
            case SPRITE_HEIGHT:
                return this.offsets[this.layers[index][1][j * 4 + 3]][1];
            default:
                return -2;
        }
    }

    /**
     * Tile number of a cell within its image, counted row by row. A source corner (32, 16) with
     * 16x16 tiles in a 64-pixel-wide image gives 16 / 16 x 4 + 32 / 16 = 6. Bounds use the dynamic
     * layer's grid and tile size, and layer indices above 14 give -1.
     */
    private int getCellOffset(int Y, int X, int index) {
        if (Y >= 0 && Y < this.getRowCount(this.dynamicIndex) && X >= 0
            && X < this.getColumnCount(this.dynamicIndex) && index >= 0 && index <= 14) {
            if (this.getLayerType(index) != LAYER_TILED)
                return -2;
            int offset = 0;
            if (index == this.dynamicIndex)
                offset = this.getColumnCount(index) * 3 * Y + X * 3;
            else
                offset = this.getColumnCount(index) * 2 * Y + X * 2;
            short tileIndex = this.layers[index][1][offset];
            short x = this.offsets[this.layers[index][1][offset + 1]][0];
            short y = this.offsets[this.layers[index][1][offset + 1]][1];
            if (mode != PIXELS)
                return y / this.getTileHeight(this.dynamicIndex)
                       * (this.images[tileIndex].getWidth() / this.getTileWidth(this.dynamicIndex))
                       + x / this.getTileWidth(this.dynamicIndex);
            // In PIXELS mode the image width comes from the pair stored at pixelData[i][0].
            return y / this.getTileHeight(this.dynamicIndex)
                   * (this.pixelData[tileIndex][0][0] / this.getTileWidth(this.dynamicIndex)) + x
                   / this.getTileWidth(this.dynamicIndex);
        }
        return -1;
    }

    /**
     * Unsigned, so the result is 0 to 255.
     */
    private static short readByte(DataInputStream in) throws Exception {
        return (short) in.readUnsignedByte();
    }

    /**
     * Low byte first: bytes 0x34 then 0x12 give 0x1234. Results above 32767 wrap negative through
     * the short cast.
     */
    private static short readShort(DataInputStream in) throws java.io.EOFException,
        java.io.IOException {
        int ch1 = in.read();
        int ch2 = in.read();
        if ((ch1 | ch2) < 0)
            throw new java.io.EOFException();
        return (short) ((ch1 & 255) | (ch2 << 8 & 65280));
    }

    /**
     * Base 2 uses a shift; other bases multiply pwr - 1 times, and pwr 0 gives 1.
     */
    private static int power(int value, int pwr) {
        if (value == 2)
            return 1 << pwr;
        int result = value;
        if (pwr == 0)
            return 1;
        for (int i = 0; i < pwr - 1; i++)
            result *= value;
        return result;
    }

    /**
     * The file holds width and height shorts, then width x height pixel shorts. The result keeps
     * {width, height} at [0] and the pixels at [1]; any failure gives null.
     */
    private static short[][] loadPixelData(String path) {
        DataInputStream inputStream = null;
        short[][] destArray = null;
        try {
            inputStream = new DataInputStream("v".getClass().getResourceAsStream(path));
            short imageWidth = readShort(inputStream);
            short imageHeight = readShort(inputStream);
            destArray = new short[2][];
            destArray[0] = new short[2];
            destArray[1] = new short[imageWidth * imageHeight];
            destArray[0][0] = imageWidth;
            destArray[0][1] = imageHeight;
            for (int i = 0; i < destArray[1].length; ++i) {
                destArray[1][i] = readShort(inputStream);
            }
            inputStream.close();
        } catch (Exception e) {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ex) {
            }
            return null;
        }
        System.gc();
        return destArray;
    }

    /**
     * The whole image is drawn offset so that source point (xSrc, ySrc) lands at (x, y), after
     * BattleCanvas.clipIntersect is given the target rectangle.
     */
    private static void drawClipped(Graphics g, Image im, int x, int y, int xSrc,
        int ySrc, int width, int height) {
        BattleCanvas.clipIntersect(x, y, width, height);
        g.drawImage(im, x - xSrc, y - ySrc, Graphics.TOP | Graphics.LEFT);
    }
}
