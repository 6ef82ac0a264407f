package cylalio.game.gmm.direct;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.StageBase;

/**
 * Scrolling tile map view. A level's layers come from a map resource and are drawn from one or
 * more tile sheet images.
 */
public final class TiledMapView
{
    /* ============================================================
        Constants
       ============================================================ */

    // array indices for per-axis values
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL   = 1;

    // scroll directions
    private static final int UP         = 0;
    private static final int DOWN       = 1;
    private static final int LEFT       = 2;
    private static final int RIGHT      = 3;

    // value returned by tileAt() for cells outside the map or unusable layers
    private static final int EMPTY      = -127;

    // layer types
    private static final int TYPE_EMPTY    = 0;
    private static final int TYPE_STANDARD = 1;


    /* ============================================================
        View geometry
       ============================================================ */

    // view size, whole map size in pixels, view origin on screen
    public  int[] viewSize   = new int[2];
    public  int[] mapSize    = new int[2];
    public  int[] viewOrigin = new int[2];

    // tiles drawn per axis and current scroll position
    public  int[] visibleTileCount = new int[2];
    private int[] pixelRemainder  = new int[2];
    public  int[] tileOffset = new int[2];
    public  int[] pixelOffset = new int[2];

    // layer count and map size in tiles
    public int tileLayerCount;
    public int mapWidth;
    public int mapHeight;

    // additional layer slots allocated beyond those in the file
    public int extraLayers;

    // image used by each layer
    private int[] tileImageIndex;

    // sub-tile scroll offset
    private int[] scrollRemainder = new int[2];
    private int[] resetOffset     = new int[2];

    // source position of every tile inside its layer image, per layer
    private int[][][]  clipOffsets;


    /* ============================================================
        Map data
       ============================================================ */

    public  int          levelCount;
    /**
     * Static, so every view shares one tile size; setup and load both overwrite it.
     */
    public  static int[] tileSize = new int[2];   // tileSize[HORIZONTAL], tileSize[VERTICAL]
    public  byte[][][]   tileData;                // [layer][row][column]
    private byte[]       layerFlags;


    /* ============================================================
        Resources and state
       ============================================================ */

    private Image[]         images;

    private StageBase       loader;
    private int             backgroundIndex = -1;

    // true once the images needed for drawing are present
    private boolean ready;
    private boolean loaded;

    // true once the shared file header has been read
    private boolean initialized = false;


    /* ============================================================
        Tables shared between instances
       ============================================================ */

    public static short[][] kindSprites;
    public static short[][] stageUnits;


    public TiledMapView()
    {
    }

    /**
     * Sets up the view.
     *
     * @param _loader  receives the shared stage data while loading
     * @param x        view origin x
     * @param y        view origin y
     * @param width    view width
     * @param height   view height
     * @param tw       tile width
     * @param th       tile height
     * @param lflags   not used
     * @param lid      not used
     * @param extra    number of extra layer slots
     * @param backId   index of the background image, or negative for none
     * @param sx       not used
     * @param sy       not used
     */
    public final void setup(StageBase _loader, int x, int y, int width, int height,
            int tw, int th, int[] lflags, int[] lid, int extra,
            int backId, int sx, int sy)
    {
        loader = _loader;
        viewOrigin[HORIZONTAL] = x;
        viewOrigin[VERTICAL] = y;
        viewSize[HORIZONTAL] = width;
        viewSize[VERTICAL] = height;
        extraLayers = extra;
        backgroundIndex = backId;
        tileSize[HORIZONTAL] = tw;
        tileSize[VERTICAL] = th;

        // Uses the tile size just given; setImages runs this again after load, which may have
        // replaced the tile size from the file.
        recomputeLayout();
    }



    /**
     * Precomputes, for each standard layer, where each tile sits in that layer's sheet. Sheets are
     * read row by row. A layer whose sheet is missing gets none, as drawTile skips it per cell.
     * Returns false on any other failure and may leave some layers without offsets.
     */
    private boolean buildClipOffsets()
    {
        try
        {
            clipOffsets = new int[tileLayerCount][][];

            for (int j=0; j < tileLayerCount; j++)
                if (layerFlags[j] == TYPE_STANDARD && images[tileImageIndex[j]] != null)
                {
                    int xTiles  = images[tileImageIndex[j]].getWidth()  / tileSize[HORIZONTAL];
                    int nTiles  = xTiles * (images[tileImageIndex[j]].getHeight() / tileSize[VERTICAL]);
                    clipOffsets[j] = new int [nTiles][2];
                    for (int i=0; i<nTiles; i++)
                    {
                        // Example: a 64-pixel-wide sheet with 16-pixel tiles has 4 tiles per row,
                        // so tile index 5 is at (16, 16).
                        clipOffsets[j][i][HORIZONTAL] = (i % xTiles) * tileSize[HORIZONTAL];
                        clipOffsets[j][i][VERTICAL] = (i / xTiles) * tileSize[VERTICAL];
                    }
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Drops the shared tables so the file header is read again on the next load.
     */
    public final void releaseCache()
    {
        kindSprites = null;
        stageUnits = null;
        // The next load reads the header again and passes it to the loader once more.
        initialized = false;
        System.gc();
    }


    public final void setImages(Image[] _images)
    {
        try
        {
		resetOffset[HORIZONTAL] = 0;
		resetOffset[VERTICAL] = 0;

		images = _images;


		// The ready flag is set by this assignment. The clip offsets use the layer flags and image
		// indices read by load, so load must run before this.
		if (ready = checkImages())
        {
			recomputeLayout();

			buildClipOffsets();
		}
		}
		catch (Exception e)
		{
			ready = false;
		}

    }


    private boolean checkImages()
    {
		// Only the background image is checked here. A missing layer image is caught per cell
		// while drawing.
		if (images == null)
			return false;

		if (backgroundIndex >= images.length)
			return false;

		if (backgroundIndex >= 0 &&
            null == images[backgroundIndex])
			return false;



		return true;
    }


    /**
     * Draws a block of countX by countY tiles starting at tile (hIndex, vIndex).
     */
    private void drawTiles(
        Graphics gr,
        int x, int y,      // screen position of the first tile
	    int hIndex, int vIndex,
        int countX, int countY)
        throws Exception
    {
        if (countX == 0 || countY == 0)
            return;

        for (int j = 0; j < countY; j++)
            for (int i = 0; i < countX; i++)
                drawTile(gr, hIndex + i, vIndex + j,
                    x + i * tileSize[HORIZONTAL],
                    y + j * tileSize[VERTICAL]);
    }

	private void drawTile(Graphics gr, int x, int y, int px, int py) throws Exception
	{
        try
        {
            // The view clip that paint set, restored once the cell is drawn.
            int cx = gr.getClipX(), cy = gr.getClipY(), cw = gr.getClipWidth(), ch = gr.getClipHeight();
            // Layers are drawn in index order, so higher layers cover lower ones. A tile value of
            // 0 means no tile in that cell.
            for (int layer = 0; layer < tileLayerCount; layer++)
                if (tileAt(layer, x, y) != 0 && tileAt(layer, x, y) != EMPTY)
					if (layerFlags[layer] == TYPE_STANDARD)
					{
						// clip to the tile cell within the view and shift the layer image so the
						// wanted tile shows
						gr.clipRect(px, py, tileSize[HORIZONTAL], tileSize[VERTICAL]);
						// Stops drawing the remaining layers for this cell only.
						if (images[tileImageIndex[layer]] == null)
						    break;

		                // Tile values count from 1, so value v uses the sheet position stored at v
		                // - 1.
		                gr.drawImage(images[tileImageIndex[layer]],
		                     px-clipOffsets[layer][tileAt(layer,x,y)-1][HORIZONTAL],
		                     py-clipOffsets[layer][tileAt(layer,x,y)-1][VERTICAL],
		                     Graphics.LEFT|Graphics.TOP);
					}
            gr.setClip(cx, cy, cw, ch);
		}
		catch (ArrayIndexOutOfBoundsException e)
        {
			throw e;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

    /**
     * Recomputes the number of visible tiles and resets the scroll state.
     */
    private void recomputeLayout()
    {try {
        // One extra tile covers the partial tile exposed while scrolling, and two when the view is
        // not a whole number of tiles. Example: with 16-pixel tiles, a 176-pixel view draws 12
        // tiles and a 180-pixel view draws 13.
        visibleTileCount[HORIZONTAL] = viewSize[HORIZONTAL] / tileSize[HORIZONTAL];
        visibleTileCount[VERTICAL]   = viewSize[VERTICAL]   / tileSize[VERTICAL];

        if (tileSize[HORIZONTAL] * visibleTileCount[HORIZONTAL] < viewSize[HORIZONTAL])
            visibleTileCount[HORIZONTAL] += 2;
        else
            visibleTileCount[HORIZONTAL] += 1;

        if (tileSize[VERTICAL] * visibleTileCount[VERTICAL] < viewSize[VERTICAL])
            visibleTileCount[VERTICAL] += 2;
        else
            visibleTileCount[VERTICAL] += 1;

        // Any scroll in progress is dropped; the position snaps to the current tile offset.
        pixelRemainder[HORIZONTAL] = 0;
        pixelRemainder[VERTICAL]   = 0;
        scrollRemainder[HORIZONTAL] = 0;
        scrollRemainder[VERTICAL]   = 0;

        pixelOffset[HORIZONTAL] = tileOffset[HORIZONTAL] * tileSize[HORIZONTAL];
        pixelOffset[VERTICAL]   = tileOffset[VERTICAL]   * tileSize[VERTICAL];
    	} catch (ArithmeticException me) {
    	}
    	catch (Exception e) {
    	}
    }


    /**
     * Moves the sub-tile remainder and steps the tile offset when a tile boundary is crossed.
     */
    private void moveStep(int amount, int direction)
    {
        int axis, sign;

        // Steps the tile offset by at most one tile per call, so callers keep the amount under one
        // tile.
        axis = (direction == RIGHT || direction == LEFT) ? HORIZONTAL : VERTICAL;
        sign = (direction == RIGHT || direction == DOWN) ? 1 : -1;

        scrollRemainder[axis] += sign * amount;
        // Strict comparisons: in the forward directions a remainder equal to a whole tile does not
        // yet count as a new tile.
        boolean tileChanged = (direction == LEFT || direction == UP)
            ? (scrollRemainder[axis] < 0) : (scrollRemainder[axis] > tileSize[axis]);

        if (tileChanged)
        {
            tileOffset[axis] += sign;

            if (scrollRemainder[axis] < 0)
                scrollRemainder[axis] += tileSize[axis];
            else if (scrollRemainder[axis] > tileSize[axis])
                scrollRemainder[axis] -= tileSize[axis];
        }
    }


    /* ============================================================
        Drawing
       ============================================================ */

    /**
     * Draws the background image and the visible tiles at (x, y).
     */
    public final void paint(Graphics gr, int x, int y)
    {
        if (!ready)
            return;

        // Both the background and the tiles are limited to the view rectangle.
        gr.setClip(x, y, viewSize[HORIZONTAL], viewSize[VERTICAL]);
        if (backgroundIndex >= 0 &&
            images != null && images[backgroundIndex] != null)
            gr.drawImage(images[backgroundIndex], x, y, Graphics.LEFT|Graphics.TOP);

        try
        {
            // Each expression gives minus the absolute remainder, so the first tile starts partly
            // above and to the left of the view.
            drawTiles(gr,
                x + (scrollRemainder[HORIZONTAL] > 0 ? -scrollRemainder[HORIZONTAL] : scrollRemainder[HORIZONTAL]),
                y + (scrollRemainder[VERTICAL  ] > 0 ? -scrollRemainder[VERTICAL  ] : scrollRemainder[VERTICAL  ]),
                tileOffset[HORIZONTAL], tileOffset[VERTICAL],
                visibleTileCount[HORIZONTAL], visibleTileCount[VERTICAL]
            );
        }
        catch (Exception e)
        {
        }
    }


    /* ============================================================
        Scrolling
       ============================================================ */

    /**
     * Scrolls by the given amount in steps shorter than one tile and returns the sum of the step results.
     */
    public final int scrollAmount(int amount, int direction)
    {
    	int unitAmount;

    	unitAmount = direction == DOWN || direction == UP ?
    	    tileSize[VERTICAL] : tileSize[HORIZONTAL];

    	int totalScrolled = 0;

    	// Splits long moves into steps of one pixel less than a tile, so moveStep never skips a
    	// tile. Example: with 16-pixel tiles, 40 pixels become steps of 15, 15 and 10. Each step
    	// adds -1 if the view is not ready.
    	if (amount >= unitAmount)
    	{
    		while (amount > unitAmount)
    		{
    	        totalScrolled += tryScroll(unitAmount - 1, direction);
    	        amount -= (unitAmount - 1);
    		}

    		if (amount > 0)
    	        totalScrolled += tryScroll(amount, direction);
    	}
    	else
	        totalScrolled = tryScroll(amount, direction);

	    return totalScrolled;
    }


    private int tryScroll(int amount, int direction)
    {
        if (!ready)
            return -1;

        int axis = (direction == RIGHT || direction == LEFT) ? HORIZONTAL : VERTICAL;
        int sign = (direction == RIGHT || direction == DOWN) ? 1 : -1;

        // Strict tests: a move that would land exactly on the map edge takes the clamping branches
        // below.
        boolean canFullyScroll = (direction == DOWN || direction == RIGHT)
            ? (pixelOffset[axis] + viewSize[axis] < mapSize[axis] - amount)
            : (pixelOffset[axis] > amount);

        // Already at the edge: nothing moves and 0 is returned.
        boolean atEdge = (direction == DOWN || direction == RIGHT)
            ? (pixelOffset[axis] + viewSize[axis] == mapSize[axis])
            : (pixelOffset[axis] == 0);

        if (canFullyScroll)
        {
            moveStep(amount, direction);
            pixelOffset[axis] += sign * amount;
        }
        else if (atEdge)
        {
            amount = 0;
        }
        else if (sign == 1)
        {
            // Returns the distance actually moved up to the far edge of the map.
            amount = mapSize[axis] - pixelOffset[axis] - viewSize[axis];
            moveStep(amount, direction);
            pixelOffset[axis] = mapSize[axis] - viewSize[axis];
        }
        else if (sign == -1)
        {
            // Returns the distance actually moved back to the start of the map.
            moveStep(pixelOffset[axis], direction);
            amount = pixelOffset[axis];
            pixelOffset[axis] = 0;
        }
        else
        {
        	amount = 0;
        }

        return amount;
    }


    public final void setOffset(int hIndex, int vIndex)
    {
        tileOffset[HORIZONTAL] = hIndex;
        tileOffset[VERTICAL]   = vIndex;
        // The sub-tile remainder is left unchanged. Example: with 16-pixel tiles, index 3 gives
        // pixel offset 48.
        pixelOffset[HORIZONTAL] = tileOffset[HORIZONTAL] * tileSize[HORIZONTAL];
        pixelOffset[VERTICAL]   = tileOffset[VERTICAL] * tileSize[VERTICAL];
    }


    /**
     * Returns the tile value at the given cell, or EMPTY when the cell or layer is not usable.
     */
    public final byte tileAt(int layer, int hIndex, int vIndex)
    {
        try
        {
            // Extra layer slots lie beyond tileLayerCount, so they always read as EMPTY here. A
            // stored value of -127 cannot be told apart from EMPTY.
            if (layer >= tileLayerCount || hIndex >= mapWidth || vIndex >= mapHeight ||
                hIndex <= -1 || vIndex <= -1 ||
                (layerFlags[layer] != TYPE_EMPTY && layerFlags[layer] != TYPE_STANDARD))
                return EMPTY;

            // A layer's own size comes from the file and can be smaller than the map. Indexing
            // past it is caught below and gives EMPTY.
            return tileData[layer][vIndex][hIndex];
        }
        catch (Exception e) {
            return EMPTY;
        }
    }


    /**
     * Reads a length-prefixed array of short grids.
     */
    public static short[][][] readShortCube(
        DataInputStream in)
        throws Exception
    {
        short[][][] buffer = null;
        // Layout: a short count, then that many grids. A count of 0 gives an empty array.
        short count = in.readShort();

        buffer = new short [count][][];
        for (int i=0; i<count; i++)
            buffer[i] = readShortGrid(in);

        return buffer;
    }


    /**
     * Reads a length-prefixed array of length-prefixed short rows.
     */
    public static short[][] readShortGrid(
        DataInputStream in)
        throws Exception
    {
        short[][] buffer = null;
        // Layout: a short row count, then for each row a short length followed by that many
        // shorts.
        short count = in.readShort();

        buffer = new short [count][];
        for (int i=0; i<count; i++)
        {
            short rowLength = in.readShort();
            buffer[i] = new short [rowLength];
            for (int j=0; j<rowLength; j++)
                buffer[i][j] = in.readShort();
        }

        return buffer;
    }


    /**
     * Loads one level from a map resource.
     *
     * @param asset     resource path
     * @param levelNum  level to load
     * @param worldNum  if positive, image index used for every layer instead of the one in the file
     * @return true if the level was loaded
     */
    public final boolean load(String asset, int levelNum, int worldNum)
    {
        loaded = false;

        InputStream resourceStream;
        DataInputStream in;

        // If the resource is missing, the first read throws and is caught, so load returns false.
        resourceStream = this.getClass().getResourceAsStream(asset);
        System.out.println("GMM INFO: test1");

        in = new DataInputStream(resourceStream);
        System.out.println("GMM INFO: test2");

        try
        {
            // Counts the bytes of the shared header. The skip below relies on it matching what
            // readShortGrid and readStage consume.
            int headerSize = in.readInt();

            if (initialized == false)
            {
                kindSprites = null;
                kindSprites = readShortGrid(in);
                loader.readStage(in);
                initialized = true;
            }
            else
            {
                in.skipBytes(headerSize);
            }

            // release the previous level
            tileData = null;
            layerFlags = null;
            tileImageIndex = null;
            stageUnits = null;

            System.gc();
            levelCount = in.readByte();

            // A level number at or beyond levelCount loads nothing and returns false.
            if (levelNum < levelCount)
            {
                tileSize[HORIZONTAL] = in.readShort();
                tileSize[VERTICAL] = in.readShort();

                int   dataLen=0;

                // the last size read is skipped, which moves past the preceding levels
            	do {
                        dataLen = in.readInt();
                } while (--levelNum >= 0);
                // Example: for level 2, three sizes are read back to back and only the third is
                // skipped.
                if (dataLen > 0) in.skipBytes(dataLen);

                tileLayerCount = in.readByte();
                mapWidth = in.readShort();
                mapHeight = in.readShort();

                mapSize[HORIZONTAL] = mapWidth * tileSize[HORIZONTAL];
                mapSize[VERTICAL]   = mapHeight * tileSize[VERTICAL];

                // The extra slots stay null.
                tileData = new byte [tileLayerCount + extraLayers][][];
                layerFlags = new byte [tileLayerCount];
                tileImageIndex = new int [tileLayerCount];
                for (int i=0; i<tileLayerCount; i++)
                {
                    layerFlags[i] = in.readByte();
                    if (worldNum > 0)
                    {
                        // The file's image index is still read so that the stream stays aligned.
                        in.readByte();
                        tileImageIndex[i] = worldNum;
                    }
                    else
                    {
                        tileImageIndex[i] = in.readByte();
                    }
                    int cols = in.readShort();
                    int rows = in.readShort();
                    tileData[i] = new byte [rows][];
                    for (int j=0; j<rows; j++)
                    {
                        tileData[i][j] = new byte [cols];
                        for (int k=0; k<cols; k++)
                        {
                            tileData[i][j][k] = in.readByte();
                        }
                    }
                }

                stageUnits = readShortGrid(in);
                // Read only to consume the stream; the result is discarded.
                readShortGrid(in);
                loaded = true;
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
                in.close();
            }
            catch (Exception e)
            {
System.out.println("GMM ERROR: " + e.toString());
            }
        }
        System.gc();

        // Recomputed even after a failed load, from whatever width, height and tile size are held.
        mapSize[HORIZONTAL] = mapWidth * tileSize[HORIZONTAL];
        mapSize[VERTICAL] = mapHeight * tileSize[VERTICAL];

        return loaded;
    }
}
