package cylalio.game.gmm.midp10;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.StageBase;

/**
 * Tile-based scrolling map renderer for MIDP 1.0.
 *
 * <p>Handles multi-layer tile maps with grid-based scrolling,
 * off-screen buffer management, and wraparound scrollable backgrounds.</p>
 */
public final class GameMapManager
{
    /** Loaded tile images (indexed by image set). */
    private Image[] images;

    /** Data loader callback for game-specific data. */
    private StageBase dataLoader;

    /** Off-screen buffer for grid-based rendering. */
    private Image offscreen;

    // =========================================================================
    // Map dimensions
    // =========================================================================

    /** Tile size in pixels. [width, height] */
    public static int[] tileSize = new int[2];

    /** Viewport size in pixels. [width, height] */
    public int[] viewSize = new int[2];

    /** Total map pixel size. [width, height] */
    public int[] mapSize = new int[2];

    /** View origin on screen. [x, y] */
    public int[] origin = new int[2];

    /** Grid counts: number of grid cells in the off-screen buffer. [cols, rows] */
    public int[] gridCount = new int[2];
    /** Grid index: wrap position inside the off-screen buffer. [x, y] */
    private int[] gridIndex = new int[2];
    /** Cell position: top-left cell index in map. [x, y] */
    public int[] cellPos = new int[2];
    /** Pixel position: pixel offset of cell position. [x, y] */
    public int[] pixelPos = new int[2];

    /** Number of tile layers. */
    public int layerCount;
    /** Map width in columns. */
    public int mapWidth;
    /** Map height in rows. */
    public int mapHeight;
    /** Extra layer slots allocated in the tile data. */
    public int extraLayers;
    /** Number of stages in the map. */
    public int stageCount;

    /** Image set index for each layer. */
    private int[] layerImageIndex;

    // =========================================================================
    // State
    // =========================================================================

    /** Current scroll offset within grid. [x, y] */
    private int[] scrollOffset = new int[2];
    /** Scroll state per axis (0, 1 or 2). */
    private int[] scrollState = new int[2];
    /** Tile offsets for each drawn layer. [layer][tile][x,y] */
    private int[][][] tileOffsets;

    /** Width in tiles for scrollable background wrapping. */
    private int wrapWidth;
    /** Height in tiles for scrollable background wrapping. */
    private int wrapHeight;

    /** Tile data: [layer][row][col]. Values: 0=empty, -127=invalid, 1+=tile index+1. */
    public byte[][][] tileData;

    /** Layer flags: 1=drawn tile layer, 0=data-only layer. */
    private byte[] layerFlags;

    /** Background image index for scrollable background, or -1. */
    private int backgroundIndex = -1;

    /** Whether the images are valid and the map can be drawn. */
    private boolean loaded;
    /** Whether the last loadStage call succeeded. */
    private boolean loadSuccess;

    /** Whether global data (sprite/game data) has been loaded. */
    private boolean globalLoaded = false;

    /** Global sprite data table. */
    public static short[][] spriteData;

    /** Stage data table. */
    public static short[][] stageData;

    // =========================================================================
    // Configuration
    // =========================================================================

    /**
     * Configure the map manager.
     *
     * @param dataLoader     data loader callback
     * @param originX        view origin X on screen
     * @param originY        view origin Y on screen
     * @param viewWidth      viewport width in pixels
     * @param viewHeight     viewport height in pixels
     * @param tileWidth      tile width in pixels
     * @param tileHeight     tile height in pixels
     * @param extraLayers    extra layer slots allocated in the tile data
     * @param backgroundIndex background image index, or -1 if none
     * @param wrapWidth      background wraparound width in tiles
     * @param wrapHeight     background wraparound height in tiles
     */
    public final void configure(StageBase dataLoader,
                                int originX, int originY,
                                int viewWidth, int viewHeight,
                                int tileWidth, int tileHeight,
                                int extraLayers,
                                int backgroundIndex,
                                int wrapWidth, int wrapHeight)
    {
        this.dataLoader = dataLoader;
        this.origin[0] = originX;
        this.origin[1] = originY;
        this.viewSize[0] = viewWidth;
        this.viewSize[1] = viewHeight;
        this.extraLayers = extraLayers;
        this.backgroundIndex = backgroundIndex;
        this.wrapWidth = wrapWidth;
        this.wrapHeight = wrapHeight;
        // tileSize is static, so this sets it for every instance. loadStage later overwrites it
        // with the sizes from the file.
        this.tileSize[0] = tileWidth;
        this.tileSize[1] = tileHeight;
    }

    // =========================================================================
    // Internal: tile offset table
    // =========================================================================

    /**
     * Build tile offset table for each drawn layer.
     *
     * @return true if successful
     */
    private boolean buildTileOffsets()
    {
        try
        {
            // Only drawn layers (flag 1) with a loaded sheet get an entry, and the others stay
            // null; drawing skips a missing sheet per cell. Any exception ends the build with the
            // table partly filled.
            tileOffsets = new int[layerCount][][];
            for (int i = 0; i < layerCount; i++)
            {
                if (layerFlags[i] == 1 && images[layerImageIndex[i]] != null)
                {
                    // Cuts the sheet into whole tiles, left to right then top to bottom, and drops
                    // partial tiles at the right and bottom edges. Example: a 64x40 sheet with
                    // 16x16 tiles has 4 columns, 2 rows and 8 tiles, and tile 5 sits at (16, 16).
                    int cols = images[layerImageIndex[i]].getWidth() / tileSize[0];
                    int rows = images[layerImageIndex[i]].getHeight() / tileSize[1];
                    int tileCount = cols * rows;
                    tileOffsets[i] = new int[tileCount][2];
                    for (int j = 0; j < tileCount; j++)
                    {
                        tileOffsets[i][j][0] = tileSize[0] * (j % cols);
                        tileOffsets[i][j][1] = tileSize[1] * (j / cols);
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // =========================================================================
    // Off-screen buffer management
    // =========================================================================

    /**
     * Release the off-screen buffer to free memory.
     */
    public final void releaseOffscreen()
    {
        // The next paint rebuilds the buffer with the current gridCount.
        offscreen = null;
        System.out.println("GMM INFORMATION:offscreen has freed");
    }

    /**
     * Release pattern data references.
     */
    public final void releaseData()
    {
        // Clearing globalLoaded makes the next loadStage read the global block again.
        spriteData = null;
        stageData = null;
        globalLoaded = false;
        System.gc();
    }

    /**
     * Render the visible viewport area into the off-screen buffer.
     */
    private void refreshMapBuffer()
    {
        gridIndex[0] = 0;
        gridIndex[1] = 0;

        try
        {
            if (offscreen == null)
            {
                offscreen = Image.createImage(gridCount[0] * tileSize[0], gridCount[1] * tileSize[1]);
            }
        }
        catch (Exception e)
        {
            System.out.println("GMM ERROR:Create OffScreen error in mehord[refreshMapBuffer]");
        }

        try
        {
            // Once any scroll has happened (scrollState not 0) the full grid is drawn. Otherwise
            // the last column or row is left for the first forward scroll, as after the initial
            // draw.
            drawGridImage(offscreen, 0, 0, cellPos[0], cellPos[1],
                          scrollState[0] == 0 ? gridCount[0] - 1 : gridCount[0],
                          scrollState[1] == 0 ? gridCount[1] - 1 : gridCount[1]);
        }
        catch (NullPointerException e)
        {
            System.out.println("GMM ERROR:drawMutiLayerMutiGridImage error in mehord[refreshMapBuffer]");
        }
        catch (Exception e)
        {
            System.out.println("GMM ERROR:drawMutiLayerMutiGridImage error in mehord[refreshMapBuffer]");
        }
    }

    // =========================================================================
    // Map loading and rendering
    // =========================================================================

    /**
     * Load map images and initialize rendering.
     *
     * @param images tile image array
     */
    public final void loadImages(Image[] images)
    {
        try
        {
            scrollState[0] = 0;
            scrollState[1] = 0;
            gridIndex[0] = 0;
            gridIndex[1] = 0;
            this.images = images;
            loaded = validateImages();
            if (loaded)
            {
                // Order matters: buffer first, then the offset table built from layerFlags and
                // layerImageIndex set by loadStage, then the first draw, which uses both. An
                // existing buffer is kept, so gridCount is computed only on the first load and a
                // new view or tile size does not resize it.
                if (offscreen == null)
                    createOffscreen();
                buildTileOffsets();
                drawInitOffScreen();
            }
        }
        catch (Exception e)
        {
            System.out.println("GMM FATAL:GMM stage load meet exception ,initialized failure!");
            loaded = false;
        }
    }

    /**
     * Validate loaded images.
     *
     * @return true if images are valid
     */
    private boolean validateImages()
    {
        if (images == null)
        {
            System.out.println("GMM FATAL:GMM Images is null,GMM stage initialized failure!");
            return false;
        }
        // A backgroundIndex of -1 means no background and passes these checks. Layer sheets are
        // not checked here.
        if (backgroundIndex >= images.length)
        {
            System.out.println("GMM FATAL:GMM Images loaded error,Background image index out of JPA boundary,GMM stage initialized failure!");
            return false;
        }
        if (backgroundIndex >= 0 && images[backgroundIndex] == null)
        {
            System.out.println("GMM FATAL:GMM Images loaded error,Background image is null,GMM stage initialized failure!");
            return false;
        }
        return true;
    }

    /**
     * Draw a rectangular grid of tiles (multi-layer) onto a target image.
     *
     * @param target    target Image
     * @param targetX   drawing start X
     * @param targetY   drawing start Y
     * @param startCol  start column of map data
     * @param startRow  start row of map data
     * @param colCount  number of columns to draw
     * @param rowCount  number of rows to draw
     */
    private void drawGridImage(Image target, int targetX, int targetY,
                               int startCol, int startRow,
                               int colCount, int rowCount)
            throws Exception
    {
        if (colCount == 0 || rowCount == 0)
            return;

        if (target == null)
        {
            System.out.println("GMM ERROR:offscreen  is null. error in method[drawMutiLayerGridImage],Please check initialized data!");
            throw new NullPointerException();
        }

        Graphics gc = target.getGraphics();

        if (backgroundIndex >= 0)
        {
            try
            {
                // The background is drawn once for the whole rectangle, shifted so map cell
                // (startCol, startRow) lines up with image cell (col % wrapWidth, row %
                // wrapHeight). Only one copy is drawn, so any part of the rectangle past the
                // image's edge gets no background.
                gc.setClip(targetX, targetY, tileSize[0] * colCount, tileSize[1] * rowCount);
                gc.drawImage(images[backgroundIndex],
                             targetX - wrapIndex(startCol, startRow)[0] * tileSize[0],
                             targetY - wrapIndex(startCol, startRow)[1] * tileSize[1],
                             Graphics.LEFT | Graphics.TOP);
            }
            catch (NullPointerException e)
            {
                System.out.println("GMM ERROR:You used background png,but the png is not loaded!");
                throw e;
            }
            catch (Exception e)
            {
                System.out.println("GMM ERROR:GMM meet an unexpected error when draw background png!");
                throw e;
            }
        }

        for (int row = 0; row < rowCount; ++row)
        {
            for (int col = 0; col < colCount; ++col)
            {
                drawLayerCell(target, startCol + col, startRow + row,
                              targetX + tileSize[0] * col, targetY + tileSize[1] * row);
            }
        }
    }

    /**
     * Wrap map coordinates for scrollable background.
     *
     * @param col map column
     * @param row map row
     * @return [wrappedColumn, wrappedRow]
     */
    private int[] wrapIndex(int col, int row)
    {
        int[] wrapped = new int[2];
        // wrapWidth and wrapHeight must be nonzero whenever a background is used, or % throws
        // ArithmeticException.
        wrapped[0] = col % wrapWidth;
        wrapped[1] = row % wrapHeight;
        return wrapped;
    }

    /**
     * Draw a single tile cell (all layers) onto a target image.
     *
     * @param target  target Image
     * @param col     map column
     * @param row     map row
     * @param targetX drawing X
     * @param targetY drawing Y
     */
    private void drawLayerCell(Image target, int col, int row, int targetX, int targetY)
            throws Exception
    {
        if (target == null)
        {
            System.out.println("GMM ERROR:offscreen  is null. error in method[drawMutiLayerGridImage],Please check initialized data!");
            throw new NullPointerException();
        }

        Graphics gc = target.getGraphics();

        try
        {
            // Layers draw in index order, so higher layers paint over lower ones within the cell.
            for (int layer = 0; layer < layerCount; ++layer)
            {
                if (getTile(layer, col, row) == 0)
                    continue;
                if (getTile(layer, col, row) == -127)
                    continue;
                if (layerFlags[layer] != 1)
                    continue;

                // MIDP 1.0 has no region copy, so the whole sheet is drawn shifted under a
                // one-tile clip to show a single tile.
                gc.setClip(targetX, targetY, tileSize[0], tileSize[1]);

                // A missing sheet also stops the remaining layers of this cell.
                if (images[layerImageIndex[layer]] == null)
                {
                    System.out.println("GMM ERROR:You used background png,but the png is not loaded!");
                    return;
                }

                // Stored values start at 1, so value v uses sheet tile v-1. A value beyond the
                // sheet's tile count, or below 0, lands in the catch below.
                gc.drawImage(images[layerImageIndex[layer]],
                             targetX - tileOffsets[layer][getTile(layer, col, row) - 1][0],
                             targetY - tileOffsets[layer][getTile(layer, col, row) - 1][1],
                             Graphics.LEFT | Graphics.TOP);
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            System.out.println("GMM FALTAL:GMM can't do anything in method [drawMutiLayerGridImage],you initialized map png index counter errro!");
            throw e;
        }
        catch (Exception e)
        {
            System.out.println("GMM ERROR:GMM meet an unexpect error in methord drawMutiLayerGridImage()!");
            throw e;
        }
    }

    /**
     * Create the off-screen buffer sized for the grid.
     */
    private void createOffscreen()
    {
        try
        {
            // This gives enough cells to cover the view at any sub-tile offset: one extra when the
            // view is a whole number of tiles, two otherwise. Example: view 176 with tile 16 gives
            // 11+1 = 12 cells, and view 128 with tile 24 gives 5+2 = 7 cells (168 pixels). A zero
            // tile size throws ArithmeticException, caught below, and the buffer stays null.
            gridCount[0] = viewSize[0] / tileSize[0];
            gridCount[1] = viewSize[1] / tileSize[1];

            if (tileSize[0] * gridCount[0] < viewSize[0])
                gridCount[0] += 2;
            else
                gridCount[0] += 1;

            if (tileSize[1] * gridCount[1] < viewSize[1])
                gridCount[1] += 2;
            else
                gridCount[1] += 1;

            gridIndex[0] = 0;
            gridIndex[1] = 0;
            scrollOffset[0] = 0;
            scrollOffset[1] = 0;
            pixelPos[0] = cellPos[0] * tileSize[0];
            pixelPos[1] = cellPos[1] * tileSize[1];
            offscreen = Image.createImage(gridCount[0] * tileSize[0], gridCount[1] * tileSize[1]);
        }
        catch (ArithmeticException e)
        {
            System.out.println("GMM ERROR: GMM gridlen error!");
        }
        catch (Exception e)
        {
            System.out.println("GMM FATAL: GMM create OffScreen error! Please check initialized data! ");
        }

        System.out.println("GMM INFORMATION: GMM create OffScreen Success!");
    }

    /**
     * Initialize the off-screen buffer by drawing the full grid.
     */
    private void drawInitOffScreen()
    {
        scrollState[0] = 0;
        scrollState[1] = 0;
        scrollOffset[0] = 0;
        scrollOffset[1] = 0;

        try
        {
            // Draws one column and one row fewer than the buffer holds. The first forward scroll
            // fills the last ones, and scrollState 0 marks that they are still empty.
            drawGridImage(offscreen, 0, 0, cellPos[0], cellPos[1],
                          gridCount[0] - 1, gridCount[1] - 1);
        }
        catch (Exception e)
        {
            System.out.println("GMM ERROR:error method[drawInitOffScreen()]");
        }
    }

    /**
     * Scroll the grid content in a direction.
     *
     * @param target    off-screen buffer to update
     * @param amount    scroll amount in pixels
     * @param direction 0=up, 1=down, 2=left, 3=right
     */
    private void scrollMap(Image target, int amount, int direction)
    {
        boolean wrapped = false;
        // Directions 0 and 1 move along y, 2 and 3 along x, and 0 and 2 go toward lower
        // coordinates.
        int axis = (direction == 0 || direction == 1) ? 1 : 0;
        int sign = (direction == 0 || direction == 2) ? -1 : 1;

        scrollOffset[axis] += sign * amount;

        // A backward crossing happens the first time the offset goes negative after a forward move
        // or none, or when it passes minus one tile. A forward crossing happens when the offset
        // climbs back to 0 or more after a backward crossing, or passes one tile. Each crossing
        // moves gridIndex and cellPos by exactly one cell.
        if ((direction == 0 || direction == 2)
                ? ((scrollOffset[axis] < 0 && scrollState[axis] != 1)
                   || scrollOffset[axis] < -tileSize[axis])
                : ((scrollOffset[axis] >= 0 && scrollState[axis] == 1)
                   || scrollOffset[axis] > tileSize[axis]))
        {
            scrollState[axis] = (direction == 0 || direction == 2) ? 1 : 2;
            wrapped = true;
            gridIndex[axis] += sign;
            cellPos[axis] += sign;

            // gridIndex is the buffer cell holding map cell cellPos, and it wraps round a ring of
            // gridCount cells.
            if (gridIndex[axis] < 0)
                gridIndex[axis] = gridCount[axis] - 1;
            else if (gridIndex[axis] == gridCount[axis])
                gridIndex[axis] = 0;

            // Brings the offset back within one tile. Example, tile 16: 17 becomes 1 and -17
            // becomes -1, while exactly 16 or -16 stays as is.
            if (scrollOffset[axis] < -tileSize[axis])
                scrollOffset[axis] += tileSize[axis];
            else if (scrollOffset[axis] > tileSize[axis])
                scrollOffset[axis] -= tileSize[axis];
        }

        // The first forward move after a fresh draw crosses no cell. It fills the last buffer row
        // or column, which the initial draw left empty.
        if ((direction == 1 || direction == 3)
                && (scrollOffset[axis] > 0 && scrollState[axis] == 0))
        {
            scrollState[axis] = 2;
            wrapped = true;
        }

        if (wrapped)
        {
            // Moving down or right refills the buffer row or column just behind gridIndex (-1
            // wraps to the last), which gets the map row or column at the far edge. Moving up or
            // left refills the one at gridIndex, which gets cellPos.
            int idx = (direction == 1 || direction == 3) ? -1 : 0;
            if ((idx += gridIndex[axis]) < 0)
                idx = gridCount[axis] - 1;

            // Vertical moves write the new row into buffer row idx in two pieces split at the ring
            // seam. Buffer columns gridIndex to gridCount-1 take map columns from cellPos on, and
            // columns 0 to gridIndex-1 take the map columns that follow. Example: gridCount 12,
            // gridIndex 3, cellPos 20 gives buffer columns 3..11 map 20..28 and columns 0..2 map
            // 29..31. Horizontal moves split the new column by rows the same way.
            int sx1 = direction < 2 ? 0 : idx * tileSize[0];
            int sy1 = direction < 2 ? idx * tileSize[1] : 0;
            int tx1 = direction < 2 ? cellPos[0] + gridCount[0] - gridIndex[0]
                                    : cellPos[0] + (direction < 3 ? 0 : gridCount[0] - 1);
            int ty1 = direction < 2 ? cellPos[1] + (direction < 1 ? 0 : gridCount[1] - 1)
                                    : cellPos[1] + gridCount[1] - gridIndex[1];
            int cols1 = direction < 2 ? gridIndex[0] : 1;
            int rows1 = direction < 2 ? 1 : gridIndex[1];

            int sx2 = direction < 2 ? gridIndex[0] * tileSize[0] : idx * tileSize[0];
            int sy2 = direction < 2 ? idx * tileSize[1] : gridIndex[1] * tileSize[1];
            int tx2 = direction < 3 ? cellPos[0] : cellPos[0] + gridCount[0] - 1;
            int ty2 = direction < 1 ? cellPos[1] : (direction < 2 ? cellPos[1] + gridCount[1] - 1 : cellPos[1]);
            int cols2 = direction < 2 ? gridCount[0] - gridIndex[0] : 1;
            int rows2 = direction < 2 ? 1 : gridCount[1] - gridIndex[1];

            try
            {
                drawGridImage(target, sx1, sy1, tx1, ty1, cols1, rows1);
                drawGridImage(target, sx2, sy2, tx2, ty2, cols2, rows2);
            }
            catch (Exception e)
            {
                System.out.println("GMM ERROR: error method[MapScoll()]");
            }
        }
    }

    // =========================================================================
    // Public rendering API
    // =========================================================================

    /**
     * Render the map to screen.
     *
     * @param gfx    target Graphics context
     * @param scrX   screen drawing X
     * @param scrY   screen drawing Y
     */
    public final void paint(Graphics gfx, int scrX, int scrY)
    {
        if (!loaded)
            return;

        if (offscreen == null)
        {
            refreshMapBuffer();
            if (offscreen == null)
                return;
        }

        gfx.setClip(scrX, scrY, viewSize[0], viewSize[1]);

        // A negative offset counts from one cell further back, so the view starts tileSize+offset
        // pixels into buffer cell gridIndex. Example, tile 16 and offset -5: 11 pixels into it.
        int offX = scrollOffset[0] >= 0 ? 0 : 1;
        int offY = scrollOffset[1] >= 0 ? 0 : 1;

        // The four copies sit gridCount cells apart on each axis, so the ring seam inside the
        // buffer falls between copies and the view shows map cells in order. Example: tile 16,
        // gridCount 12, gridIndex 3 and offset 5 put copies at scrX-53 and scrX+139, 192 pixels
        // apart.
        gfx.drawImage(offscreen,
                      scrX - (gridIndex[0] + offX) * tileSize[0] - scrollOffset[0],
                      scrY - (gridIndex[1] + offY) * tileSize[1] - scrollOffset[1],
                      Graphics.LEFT | Graphics.TOP);
        gfx.drawImage(offscreen,
                      scrX + (gridCount[0] - gridIndex[0] - offX) * tileSize[0] - scrollOffset[0],
                      scrY - (gridIndex[1] + offY) * tileSize[1] - scrollOffset[1],
                      Graphics.LEFT | Graphics.TOP);
        gfx.drawImage(offscreen,
                      scrX - (gridIndex[0] + offX) * tileSize[0] - scrollOffset[0],
                      scrY + (gridCount[1] - gridIndex[1] - offY) * tileSize[1] - scrollOffset[1],
                      Graphics.LEFT | Graphics.TOP);
        gfx.drawImage(offscreen,
                      scrX + (gridCount[0] - gridIndex[0] - offX) * tileSize[0] - scrollOffset[0],
                      scrY + (gridCount[1] - gridIndex[1] - offY) * tileSize[1] - scrollOffset[1],
                      Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Scroll the map by a given amount in a direction, in steps of less than one tile.
     *
     * @param amount    scroll amount in pixels
     * @param direction 0=up, 1=down, 2=left, 3=right
     * @return actual scrolled pixel count
     */
    public final int scrollAmount(int amount, int direction)
    {
        int scrollLength = (direction == 1 || direction == 0) ? tileSize[1] : tileSize[0];
        int totalScrolled = 0;

        if (amount > scrollLength)
        {
            // scrollMap can cross only one cell per call, so long moves go in steps one pixel
            // short of a tile. Example, tile 16 and amount 40: steps of 15, 15, then 10. An amount
            // equal to the tile size goes in one call.
            while (amount > scrollLength)
            {
                totalScrolled += scrollOnAxis(scrollLength - 1, direction);
                amount -= scrollLength - 1;
            }
            if (amount > 0)
                totalScrolled += scrollOnAxis(amount, direction);
            return totalScrolled;
        }

        return scrollOnAxis(amount, direction);
    }

    /**
     * Scroll on a single axis, clamped to the map bounds.
     *
     * @param amount    scroll amount in pixels
     * @param direction 0=up, 1=down, 2=left, 3=right
     * @return actual scrolled pixel count, or -1 if the map is not loaded
     */
    private int scrollOnAxis(int amount, int direction)
    {
        if (!loaded)
            return -1;

        boolean canScroll;
        boolean atBoundary;
        int axis = (direction == 0 || direction == 1) ? 1 : 0;
        int sign = (direction == 0 || direction == 2) ? -1 : 1;

        // Forward moves stop at mapSize - viewSize and backward moves at 0, and a move past the
        // edge is cut to what is left. Example: map 320, view 176, pixelPos 140 and 10 down moves
        // only 4 pixels, ending at 144.
        if (direction == 1 || direction == 3)
        {
            canScroll = pixelPos[axis] + viewSize[axis] < mapSize[axis] - amount;
            atBoundary = pixelPos[axis] + viewSize[axis] == mapSize[axis];
        }
        else
        {
            canScroll = pixelPos[axis] > amount;
            atBoundary = pixelPos[axis] == 0;
        }

        if (canScroll)
        {
            scrollMap(offscreen, amount, direction);
            pixelPos[axis] += sign * amount;
            return amount;
        }

        // Already at the edge, so nothing is scrolled or redrawn.
        if (atBoundary)
            return 0;

        if (sign == 1)
        {
            int moved = mapSize[axis] - pixelPos[axis] - viewSize[axis];
            scrollMap(offscreen, moved, direction);
            pixelPos[axis] = mapSize[axis] - viewSize[axis];
            return moved;
        }

        if (sign == -1)
        {
            scrollMap(offscreen, pixelPos[axis], direction);
            int old = pixelPos[axis];
            pixelPos[axis] = 0;
            return old;
        }

        return 0;
    }

    /**
     * Set the view position (cell-based).
     *
     * @param startCol map top-left column
     * @param startRow map top-left row
     */
    public final void setCellPosition(int startCol, int startRow)
    {
        // Only cellPos and pixelPos change. The buffer, gridIndex and scrollOffset keep their
        // values, so a loaded map is not redrawn here. Called before loadImages, it sets where the
        // first draw starts.
        cellPos[0] = startCol;
        cellPos[1] = startRow;
        pixelPos[0] = cellPos[0] * tileSize[0];
        pixelPos[1] = cellPos[1] * tileSize[1];
    }

    // =========================================================================
    // Tile data access
    // =========================================================================

    /**
     * Get the tile value at a specific map position.
     *
     * @param layer   layer index
     * @param col     map column
     * @param row     map row
     * @return tile value, or -127 if the position or layer is invalid
     */
    public final byte getTile(int layer, int col, int row)
    {
        try
        {
            // An out-of-range layer, column or row reads as -127, as does a layer whose flag is
            // neither 0 nor 1. A layer stored smaller than mapWidth by mapHeight reaches the catch
            // and also gives -127. Slots from layerCount upward are never read here.
            if (layer < layerCount
                    && col < mapWidth
                    && row < mapHeight
                    && col > -1
                    && row > -1
                    && (layerFlags[layer] == 0 || layerFlags[layer] == 1))
            {
                return tileData[layer][row][col];
            }
            else
            {
                return -127;
            }
        }
        catch (Exception e)
        {
            return -127;
        }
    }

    // =========================================================================
    // Data loading helpers
    // =========================================================================

    /**
     * Read a 3D short array table from input stream.
     *
     * @param in data input stream
     * @return 3D short array
     */
    public static short[][][] readTileTable(DataInputStream in) throws Exception
    {
        short[][][] table = null;
        short count = in.readShort();
        System.out.println("  Level 3 Item Count =" + count);

        table = new short[count][][];
        for (int i = 0; i < count; ++i)
        {
            table[i] = readShortTable(in);
        }

        return table;
    }

    /**
     * Read a 2D short array table from input stream.
     *
     * @param in data input stream
     * @return 2D short array
     */
    public static short[][] readShortTable(DataInputStream in) throws Exception
    {
        // Format is a short entry count, then for each entry a short length followed by that many
        // shorts. A negative count throws.
        short[][] table = null;
        short count = in.readShort();
        System.out.println("   Level 2 Item Count =" + count);

        table = new short[count][];
        for (int i = 0; i < count; ++i)
        {
            short itemCount = in.readShort();
            System.out.println("    Level 1 Item Count =" + itemCount);

            table[i] = new short[itemCount];
            for (int j = 0; j < itemCount; ++j)
            {
                table[i][j] = in.readShort();
            }
        }

        return table;
    }

    /**
     * Load a specific stage from the map data resource file.
     *
     * @param fileName      input file path
     * @param stage         stage index
     * @param imageOverride image set index used for every layer if positive
     * @return true if loading succeeded
     */
    public final boolean loadStage(String fileName, int stage, int imageOverride)
    {
        loadSuccess = false;
        System.out.println("GMM INFO: GameMapManager.LoadStage FileName=" + fileName + " Stage=" + stage);

        // A missing resource gives a null stream. The first read then throws, the failure is
        // logged and false is returned.
        InputStream resourceStream = getClass().getResourceAsStream(fileName);
        System.out.println("GMM INFO: test1");
        DataInputStream stream = new DataInputStream(resourceStream);
        System.out.println("GMM INFO: test2");

        try
        {
            int globalSize = stream.readInt();
            // Global data is read once until releaseData, and later loads skip it using the
            // leading int. That int must therefore equal the bytes of the sprite table plus
            // whatever loadGameData consumes.
            if (!globalLoaded)
            {
                spriteData = null;
                System.out.println("GMM INFO: Load SPRITEGLOBALDATA");
                spriteData = readShortTable(stream);

                System.out.println("GMM INFO: call loadGameData");
                dataLoader.readStage(stream);
                globalLoaded = true;
            }
            else
            {
                stream.skipBytes(globalSize);
                System.out.println("GMM INFO: Skip Global Data for " + globalSize + " bytes");
            }

            // The previous stage's arrays are dropped before the new ones are allocated, so this
            // manager does not hold both stages at once.
            tileData = null;
            layerFlags = null;
            layerImageIndex = null;
            stageData = null;
            System.gc();

            stageCount = stream.readByte();
            // A negative stage passes this test and loads like stage 0, because the loop below
            // reads exactly one entry.
            if (stage < stageCount)
            {
                tileSize[0] = stream.readShort();
                tileSize[1] = stream.readShort();

                // Read the offset table up to the requested stage, then skip to its data
                int stageOffset = 0;
                // The table holds one int per stage. stage+1 entries are read, so the last one
                // read belongs to the requested stage.
                do
                {
                    stageOffset = stream.readInt();
                }
                while (--stage >= 0);

                // skip counts from the current position, so each offset is the number of bytes
                // from just past the requested stage's own entry to its data.
                if (stageOffset > 0)
                {
                    stream.skipBytes(stageOffset);
                }

                layerCount = stream.readByte();
                mapWidth = stream.readShort();
                mapHeight = stream.readShort();
                mapSize[0] = mapWidth * tileSize[0];
                mapSize[1] = mapHeight * tileSize[1];
                // Slots from layerCount up to layerCount+extraLayers stay null here.
                tileData = new byte[layerCount + extraLayers][][];
                layerFlags = new byte[layerCount];
                layerImageIndex = new int[layerCount];

                short cols;
                for (int layer = 0; layer < layerCount; ++layer)
                {
                    layerFlags[layer] = stream.readByte();
                    // Only values above 0 override. A value of 0 or less keeps each layer's index
                    // from the file.
                    if (imageOverride > 0)
                    {
                        stream.readByte();  // consume the image index byte even if overridden
                        layerImageIndex[layer] = imageOverride;
                    }
                    else
                    {
                        layerImageIndex[layer] = stream.readByte();
                    }
                    // Each layer carries its own column and row counts, which need not match
                    // mapWidth and mapHeight. Tiles follow row by row.
                    cols = stream.readShort();
                    short rows = stream.readShort();
                    tileData[layer] = new byte[rows][];

                    for (int row = 0; row < rows; ++row)
                    {
                        tileData[layer][row] = new byte[cols];
                        for (int col = 0; col < cols; ++col)
                        {
                            tileData[layer][row][col] = stream.readByte();
                        }
                    }
                }

                stageData = readShortTable(stream);
                // The second table is read only to move past it, and its contents are dropped.
                readShortTable(stream);
                loadSuccess = true;
            }
        }
        catch (Exception e)
        {
            System.out.println("GMM ERROR: " + e.toString());
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
                System.out.println("GMM ERROR: " + e.toString());
            }
        }

        System.out.println("GMM INFO: Loading " + (loadSuccess ? "Success" : "Fail"));
        System.gc();
        // This runs on failure too, using whatever mapWidth, mapHeight and tileSize hold at this
        // point.
        mapSize[0] = mapWidth * tileSize[0];
        mapSize[1] = mapHeight * tileSize[1];
        return loadSuccess;
    }
}
