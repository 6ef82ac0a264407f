/*
 * Runs one stage screen of a tile-based game. It loads stage tables from a stream, sets up the
 * renderer, sounds, font and map director, and then dispatches each frame's update and drawing by
 * the value of `mode`. Movement rules come from isBlocked (terrain) and findUnit (occupants).
 * findPath combines them with stepType costs and a Manhattan estimate to return a path that starts
 * at the target. The text helpers keep scroll, cursor and typewriter state in plain int arrays:
 * measureText, createTextState and createListState build the arrays, and the advance, scroll,
 * typewriter and draw helpers read and change them.
 */
package unnamed;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.direct.TiledMapView;
import cylalio.mobile.GameStore;

/**
 * Unit records are short arrays read through index fields such as xIndex, yIndex, sideIndex,
 * idIndex and statusIndex, and the map is read through director.tileAt.
 */
public final class GameScreen extends StageBase {
    /**
     * setupGame hands these to loadPlayers, so each sound is known by its position in this array.
     */
    public static final String[] soundPaths = {
        "/snd/BGAlert", "/snd/BGMeeting", "/snd/BGNormal", "/snd/BGTerrible",
        "/snd/copyright",  "/snd/false", "/snd/win",  
    };
    /**
     * Thirteen entries, the same length as baseDamages and attackTable.
     */
    public int[] attackValues = new int[] {
        10,  11,  12,  14,  16, 19,  22, 25, 28, 32,  38, 42, 48
    };
    public int[] baseDamages = new int[] {
         6,  8,  10,  12,  14, 17,  20, 23, 28, 32,  37, 48, 60
    };
    public int[] attackTable = new int[] {
        10,  13,  16,  20,  24, 28,  33, 39, 46, 53,  62, 80,100
    };
    public int[] offsets = new int[] {
        0,      7,      15,     22,     30
    };
    public int[] indexTable2 = new int[] {
        0,  1,  2,  3,  4
    };
    /**
     * Ten thresholds in ascending order.
     */
    public int[] expThresholds = new int[] {
         90,  220,  396,  656, 1016,  1492, 2101, 2911, 3951,  5000
    };

    /**
     * Picks the branch that both updateState and render take; values with no case do nothing in
     * either.
     */
    int mode = 0;
    short[][] tileLayer = null;
    short[][] layoutB = null;
    boolean paused = false, ended = false;
    /**
     * Each element is a unit record (short[]); findUnit scans them in order, so the lowest index
     * wins when two units share a tile.
     */
    Vector sprites = new Vector();
    Vector effects = new Vector();
    int frame;
    static String recordName;
    SpriteRenderer renderer;
    /**
     * setupGame sets both to 64, the middle of the 128x128 view.
     */
    static int centerX, centerY;
    short[] animBuffer;
    short[][] frames;
    short[][] layout;
    Vector activeList;
    short[] battleMap;
    /**
     * mapWidth and mapHeight bound isBlocked; stageIndex chooses which tile rule set applies.
     */
    int stageIndex = 0, mapWidth, mapHeight;
    Vector allyQueue = new Vector();
    Vector deadQueue = new Vector();
    Vector idleQueue = new Vector();
    Vector commonObjects, activeItems;
    /**
     * Four direction offsets, indexed 0 to 3 by randomWalk and findPath.
     */
    int[] dirX, dirY;
    /**
     * busyDepth chooses what paintLoading shows; loadTicks counts its calls.
     */
    int busyDepth, loadTicks;
    /**
     * Filled by readStage and cleared by releaseData; being static, they are shared by every
     * instance.
     */
    public static short[][][] initialLayers;
    public static short[][][] itemTable;
    public static short[][][] levelStats;
    Font font;
    int[] colors;
    static final int[] colorTable;

    /**
     * Tiles outside the map always count as blocked, so neither search can leave the grid. Inside
     * it, the answer depends on the stage's layer-0 tile id, and stages outside 0 to 7 block
     * nothing.
     */
    private boolean isBlocked(int x,int y)
    {
        if(x == 15 && y == 27)
        {
            System.gc();
        }
        if(x < 0 || x >= mapWidth)
        {
            return true;
        }
        if(y < 0 || y >= mapHeight)
        {
            return true;
        }
        // Stages 0 to 4 list the tiles that block: 4 to 9, 13, 16 to 18, 25 to 27 and -127.
        if(stageIndex >= 0 && stageIndex <= 4)
        {
            if((director.tileAt(0,x,y) >= 4 && director.tileAt(0,x,y) <= 9) ||
            director.tileAt(0,x,y) == 13 ||
            (director.tileAt(0,x,y) >= 16 && director.tileAt(0,x,y) <= 18) ||
            (director.tileAt(0,x,y) >= 25 && director.tileAt(0,x,y) <= 27) ||
			director.tileAt(0,x,y) ==-127)
            {
                return true;
            }
        }
        else
        {
            if(stageIndex >= 5 && stageIndex <= 7)
            {
                // Because && binds tighter than ||, the test reads "not one of 6, 7, 14, 15, 18,
                // or equal to -127". So in stages 5 to 7 only those five tiles can be crossed; for
                // example, tile 14 in stage 6 is passable.
                if(
                   director.tileAt(0,x,y) != 6 &&
                   director.tileAt(0,x,y) != 7 &&
                   director.tileAt(0,x,y) != 14 &&
                   director.tileAt(0,x,y) != 15 &&
                    director.tileAt(0,x,y) != 18  ||
                    director.tileAt(0,x,y) == -127
                    )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the sprites index of the first unit at (x,y) whose status is not 19, or -1. Modes: 0
     * matches any unit, 1 only the same side, 2 only the other side. Outside mode 3 a unit with
     * the same id as `unit` is skipped; mode 3 matches the same side and can find `unit` itself.
     * Modes 1 to 3 read unit[sideIndex], so only mode 0 accepts a null unit.
     */
    private int findUnit(short[] unit,int x, int y, int mode)
    {
        for(int i = 0; i < sprites.size(); i++)
        {
            short[] other = (short[])sprites.elementAt(i);
            if(other[statusIndex] != 19 && (mode == 3 || unit == null || other[idIndex] != unit[idIndex]) && x == other[xIndex] && y == other[yIndex])
            {
                switch(mode)
                {
                case 0:
                    return i;
				case 1 :
					if(unit[sideIndex] == other[sideIndex])
					{
						return i ; 
					}
					// A unit on the wrong side does not end the search; a later unit on the same
					// tile can still match.
					break;
				case 2 :
					if(unit[sideIndex] != other[sideIndex])
					{
						return i ;
					}
					break;
				case 3 :
					if(unit[sideIndex] == other[sideIndex])
					{
						return i ;
					}
					break ;
				}
			}
		}
		return -1 ;
	}
	/**
	 * Scans positions 0 to last inclusive, so callers pass size() - 1 to search the whole vector.
	 */
	private static int indexOfPoint(int x,int y,int last,Vector points)
	{
		for(int i = 0 ; i <= last ; i++)
		{
			int[] o = (int[])points.elementAt(i) ; 
			if(o[0] == x && o[1] == y)
			{
				return i ;
			}
		}
		return -1 ;
	}
	/**
	 * Starts after `from` and stops at `to` inclusive.
	 */
	private static int indexOfPointFrom(int x,int y,int from,int to,Vector points)
	{
		for(int i = from + 1 ; i <= to ; i++)
		{
			int[] o = (int[])points.elementAt(i) ; 
			if(o[0] == x && o[1] == y)
			{
				return i ;
			}
		}
		return -1 ;
	}
	private void drawSpriteAtTile(Graphics g,int tileX,int tileY,int type)
	{
		// Tile to screen pixels: tile (3,2) with 16-pixel tiles and a director offset of (8,0)
		// draws at (40,32).
		int x = tileX * TiledMapView.tileSize[0] - director.pixelOffset[0] ;
		int y = tileY * TiledMapView.tileSize[1] - director.pixelOffset[1] ;
		short[] sprite = createSprite(25,type,1);
		renderer.drawSpriteAt(g , sprite , x , y) ;
	}
	// Walks ten random steps inside the given tiles and returns them in reverse order
	private Vector randomWalk(short[] unit,Vector blocked)
	{
		Vector out = new Vector() ;
		int x = unit[xIndex] ;
		int y = unit[yIndex] ;
		// A unit standing on a blocked tile gets null instead of a walk.
		if(isBlockedAt(unit,unit[xIndex],unit[yIndex]))
		{
			return null ;
		}
		int[] point ; 
		point = new int[2] ;
		point[0] = x ;
		point[1] = y ;
		out.addElement(point) ;
		// Only moves that land on a point in `blocked` use up a step. A move that lands elsewhere
		// is not recorded, but x and y keep it, so the next move starts from there.
		int steps = 10 ;
		while(steps > 0)
		{
			int t = GameStore.randomInt(4) ;
			x += dirX[t] ;
			y += dirY[t] ;
			if(indexOfNode(blocked,new int[] {x,y}) != -1)
			{
				point = new int[2] ;
				point[0] = x ;
				point[1] = y ;
				out.addElement(point) ;
				steps -- ;
			}
		}
		// The result holds eleven points, with the unit's own tile last.
		Vector rOut = new Vector() ;
		for(int i = out.size() - 1 ; i >= 0 ; i--)
		{
			rOut.addElement(out.elementAt(i)) ;
		}
		return rOut ;
	}
	// A* search; a node holds x, y, parent index in pastStep, estimated total cost, cost so far, unused
	private Vector findPath(short[] unit,int startX,int startY,int targetX,int targetY,int limit,boolean ignoreUnits,boolean ignoreTerrain)
	{
		System.currentTimeMillis() ;
		// Start equal to target gives null, not a one-point path.
		if(startX == targetX && startY == targetY)
		{
			return null ;
		}
		// Also null when another unit already stands on the start tile, unless units are ignored.
		if(!ignoreUnits && findUnit(unit,startX,startY,0) != -1)
		{
			return null ;
		}
		Vector possibleStep = new Vector() ;
		Vector pastStep = new Vector() ; 
		int[] startNode = new int[6] ;
		startNode[0] = startX ;
		startNode[1] = startY ;
		startNode[3] = manhattanDistance(startX,startY,targetX,targetY) ;
		startNode[4] = 0 ;
		startNode[5] = 0 ;
		startNode[2] = 0 ;
		possibleStep.addElement(startNode) ;
		// possibleStep is kept sorted by descending estimated total, so lastElement is always the
		// cheapest open node.
		while(possibleStep.size() != 0)
		{
			int[] currentStep = (int[])possibleStep.lastElement() ;
			// Appending to pastStep before expanding makes this node's index (size() - 1) the
			// parent index its neighbours store.
			pastStep.addElement(currentStep) ;
			possibleStep.removeElementAt(possibleStep.size() - 1) ;
			for(int i = 0 ; i < 4 ; i++)
			{
				int newPathX = currentStep[0] + dirX[i] ;
				int newPathY = currentStep[1] + dirY[i] ;
				if(!ignoreTerrain && isBlocked(newPathX,newPathY))
				{
					continue ;
				}
				// The target tile is accepted even when a unit stands on it, so a path can end on
				// a unit.
				if(!ignoreUnits && !(newPathX == targetX && newPathY == targetY) && findUnit(unit,newPathX,newPathY,0) != -1)
				{
					continue ;
				}
				// Tiles already expanded are never reopened.
				if(indexOfPoint(newPathX,newPathY,pastStep.size() - 1,pastStep) != -1)
				{
					continue ;
				}
				int otherNodeIdx = -1 ; 
				int[] otherNode = null ;
				// A tile that is already open only has its cost lowered when this route is
				// shorter; the difference otherNode[3] - otherNode[4] is kept as its heuristic
				// part.
				if((otherNodeIdx = indexOfPoint(newPathX,newPathY,possibleStep.size() - 1,possibleStep)) != -1)
				{
					otherNode = (int[])possibleStep.elementAt(otherNodeIdx) ;
					int otherDistance = stepType(currentStep[0],currentStep[1],newPathX,newPathY) + currentStep[4] ;
					if(otherDistance < otherNode[4])
					{
						int otherHeuristic = otherNode[3] - otherNode[4] ;
						otherNode[4] = otherDistance ;
						otherNode[2] = -1 ;
						if(otherNode[2] == -1)
						{
							System.gc() ;
						}
						otherNode[3] = otherDistance + otherHeuristic ;
					}
					continue ;
				}
				int[] frontNode = new int[6] ;
				frontNode[0] = newPathX ;
				frontNode[1] = newPathY ;
				frontNode[2] = pastStep.size() - 1 ;
				// Cost so far grows by stepType, which is 1 for these orthogonal moves. For start
				// (2,2) and target (5,2), neighbour (3,2) gets cost 1, estimate 2 and total 3.
				frontNode[4] = stepType(currentStep[0],currentStep[1],newPathX,newPathY) + currentStep[4] ;
				frontNode[3] = frontNode[4] + manhattanDistance(newPathX,newPathY,targetX,targetY) ;
				frontNode[5] = 0 ;
				// The loop finds, from the end, the last node whose total is larger and inserts
				// after it. The new node therefore goes in front of open nodes with an equal or
				// smaller total, and these older nodes are popped first. If no node is larger, the
				// new node goes to the front.
				int j = possibleStep.size() - 1 ; 
				boolean byHeuristic = false ;
				for( ; j >= 0 ; j--)
				{
					int[] o = (int[])possibleStep.elementAt(j) ;
					if(o[3] > frontNode[3] )
					{
						byHeuristic = true ;
						break ;
					}
				}
				if(byHeuristic)
				{
					possibleStep.insertElementAt(frontNode,j + 1) ;
				}
				if(!byHeuristic)
				{
					possibleStep.insertElementAt(frontNode,0) ;
				}
				// limit caps open plus expanded nodes together; once it is passed the search gives
				// null even if a route exists.
				if(possibleStep.size() + pastStep.size() > limit)
				{
					return null ;
				}
				// The search stops as soon as the target is generated as a neighbour, not when it
				// is popped.
				if(newPathX == targetX && newPathY == targetY)
				{
					// Follows parent indexes back through pastStep, so element 0 is the target and
					// the last element is the start. A straight run from (2,2) to (4,2) gives
					// (4,2), (3,2), (2,2).
					Vector outPath = new Vector() ;
					int[] outPathNode = new int[2] ;
					outPathNode[0] = frontNode[0] ;
					outPathNode[1] = frontNode[1] ;
					outPath.addElement(outPathNode) ;
					int target = frontNode[2] ;
					// The start node's own parent is 0, but the loop ends on the start coordinates
					// before that link is followed.
					while(outPathNode[0] != startX || outPathNode[1] != startY)
					{
						int[] pathNode = (int[])pastStep.elementAt(target) ;
						outPathNode = new int[2] ;
						outPathNode[0] = pathNode[0] ;
						outPathNode[1] = pathNode[1] ;
						outPath.addElement(outPathNode) ;
						target = pathNode[2] ;
						if(target == -1)
						{
							break ;
						}
					}
					System.currentTimeMillis() ;
					return outPath ;
				}
			}
		}
		return null ;
	}
	/**
	 * Gives 1 for an orthogonal neighbour, 2 for a diagonal one and -1 for anything farther.
	 * Identical points also give 2.
	 */
	private static int stepType(int startX,int startY,int endX,int endY)
	{
		if(startX - endX <= 1 && startX - endX >= -1 && startY - endY <= 1 && startY - endY >= -1)
		{
			if(startX == endX && startY != endY || startX != endX && startY == endY)
			{
				return 1 ;
			}
			return 2 ;
		}
		return -1 ;
	}
	private static int manhattanDistance(int startX,int startY,int endX ,int endY)
	{
		return Math.abs(startX - endX) + Math.abs(startY - endY) ;
    }
    /**
     * Returns the first position of k, or -1; the result is a short, so arrays are assumed to have
     * fewer than 32768 entries.
     */
    private static short indexOfValue(short[] s,int k)
	{
		for(short index = 0 ; index < s.length ; index++)
		{
			if(k == s[index])
			{
				return index ; 
			}
		}
		return -1 ;
	}
    /**
     * Compares only the first two ints, x and y, of each node.
     */
    private static short indexOfNode(Vector nodeList,int[] node)
	{
		for(short sh = 0 ; sh < nodeList.size() ; sh++)
		{
			int[] listNode = (int[])nodeList.elementAt(sh) ;
			if(listNode[0] == node[0] && listNode[1] == node[1])
			{
				return sh ;
			}
		}
		return -1 ;
    }
    // Kinds 2 and 4 count as the same kind
    private static short indexOfPair(Vector pairs,int a,int b)
	{
		// Pair elements are short[] holding {kind, value}. With a = 4 and b = 7, an element {2, 7}
		// matches.
		if(a == 2 || a == 4)
		{
			for(short i = 0 ; i < pairs.size() ; i++)
			{
				short[] e = (short[])pairs.elementAt(i) ;
				if((e[0] == 2 || e[0] == 4) && e[1] == b)
				{
					return i ; 
				}
			}
			return -1 ; 
		}
		for(short i = 0 ; i < pairs.size() ; i++)
		{
			short[] e = (short[])pairs.elementAt(i) ;
			if(e[0] == a && e[1] == b )
			{
				return i ;
			}
		}
		return -1 ;
	}
	public final void updateState()
    {
        // Mode 0 only calls setupMenu, and render has no branch for it, so that frame draws
        // nothing.
        switch(mode)
        {
        case 0:
            setupMenu();
            break;
        case 61:
            syncOverlay();
            break;
        case 9:
            updateCursor();
            break;
        case 10:
            updateFrame();
            break;
        case 16:
            updateStage();
            break;
        case 21:
            handleKeys();
            break;
        case 31:
            resetState();
            break;
        case 53:
            tick();
            break;
        case 1:
            updateMode();
            break;
        }
    }

    public final void render(Graphics g)
    {
        // The font is created here if setupGame has not set it yet.
        if(font == null)
        {
            font = Font.getFont(0, 0, 8);
        }
        g.setFont(font);
        switch(mode)
        {
        default:
            break;
        case 61:
            drawOverlay(g);
            break;
        case 9:
            drawOverlay2(g);
            break;
        case 10:
            paintScene(g);
            break;
        case 16:
            // An exception from paintScene2 is printed and not passed on, so render returns
            // normally.
            try
            {
                paintScene2(g);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;
        case 21:
            drawHud(g);
            break;
        case 31:
            drawBanner(g);
            break;
        case 53:
            paintCommand(g);
            break;
        case 1:
            drawTitle(g);
            break;
        }
    }

    /**
     * Before a renderer exists, it shows plain text on a black 128x128 square. With busyDepth 0
     * the text appears only from the sixth call, since loadTicks must already exceed 4. With
     * busyDepth 1 it draws battleMap, and other values draw nothing.
     */
    public final void paintLoading(Graphics g)
    {
        g.setFont(font);
        if(renderer != null)
        {
            if(busyDepth == 0)
            {
                if(loadTicks++ > 4)
                {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(255, 255, 255);
                    SpriteRenderer.drawText(g, "\u8BFB\u53D6\u4E2D\u2026\u2026", 64, 64, 0, 0, 0xffffff, 0, 65);
                }
            } else
            if(busyDepth == 1)
            {
                renderer.drawSprite(g, battleMap);
            }
        } else
        {
            g.setClip(0, 0, 128, 128);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(255, 255, 255);
            g.drawString("\u8F7D\u5165\u4E2D", 64, 64, 65);
        }
    }

    /**
     * The stream order is fixed: a skipped short, a cube, a skipped short, a grid, a skipped
     * short, a grid, then two cubes. The fields are nulled first so the old tables can be
     * collected before the new ones are read. It always returns true; read errors reach the caller
     * as exceptions.
     */
    public final boolean readStage(DataInputStream in)
        throws Exception
    {
        in.readShort();
        initialLayers = null;
        tileLayer = null;
        layoutB = null;
        itemTable = null;
        levelStats = null;
        initialLayers = TiledMapView.readShortCube(in);
        in.readShort();
        tileLayer = TiledMapView.readShortGrid(in);
        in.readShort();
        layoutB = TiledMapView.readShortGrid(in);
        itemTable = TiledMapView.readShortCube(in);
        levelStats = TiledMapView.readShortCube(in);
        return true;
    }

    /**
     * The queues are nulled as well as the tables, so they must be reassigned before anything adds
     * to them again.
     */
    private void releaseData()
    {
        initialLayers = null;
        tileLayer = null;
        layoutB = null;
        itemTable = null;
        levelStats = null;
        allyQueue = null;
        deadQueue = null;
        idleQueue = null;
        commonObjects = null;
        activeItems = null;
        System.gc();
    }

    /**
     * The screen stays suspended until setup ends. createFont may rewrite entries of
     * StageBase.rowDeltas. Sound is switched on from flag 0 of the record named by readProps,
     * which defaults to true.
     */
    public final void setupGame()
    {
        setSuspended(true);
        font = createFont(StageBase.rowDeltas);
        renderer = new SpriteRenderer(this);
        renderer.loadData("/res/game.jAni");
        renderer.loadImages(StageBase.flagBytes[StageBase.gameId]);
		loadPlayers(soundPaths) ;
		recordName = GameStore.readProps();
		this.setSoundEnabled(GameStore.getFlag(recordName, 0, true)) ;
        setFrameDelay(100);
        renderer.setClip(0, 0, 128, 128);
        centerX = 64;
        centerY = 64;
        resetCache();
        director.setup(this, 12, 12, 128, 128, 16, 16, new int[0], new int[] {
            0
        }, 0, -1, 0, 0);
        setSuspended(false);
    }

	public final void saveRecord()
	{
		GameStore.saveProps(recordName);
	}

    public final int getBackgroundColor()
    {
        return 0xffffff;
    }

    // Builds a text box layout; markup between '<' and '>' does not count toward the width
    private static int[] measureText(Font font, 
							  int[] a, 
							  String[] texts, 
							  int width, 
							  int height, 
							  boolean scroll,
							  int arrayNum)
    {
        int textMaxWidth = 0;
        for(int i = 0; i < texts.length; i++)
        {
            int currentLength = font.stringWidth(texts[i]);
            int markup = 0;
            do
            {
                // An unmatched '<' stays counted in the width.
                if((markup = texts[i].indexOf('<', markup)) == -1)
                {
                    break;
                }
                int markup2 = texts[i].indexOf(">", markup);
                if(markup2 != -1)
                {
                    currentLength -= font.stringWidth(texts[i].substring(markup, markup2 + 1));
                    markup = markup2 + 1;
                } else
                {
                    markup++;
                }
            } while(true);
            if(currentLength > textMaxWidth)
            {
                textMaxWidth = currentLength;
            }
        }
        int totalTextCount = texts.length;
        // a[3] is the line height and a[5] the gap between lines. With height 40, a[3] = 12 and
        // a[5] = 2, this gives 42 / 14 = 3 lines and a block 3 * 14 - 2 = 40 high. height must fit
        // at least one line, because the page count divides by this value.
        int maxLineCount = (height + a[5]) / (a[3] + a[5]);
        int textHeight = maxLineCount * (a[3] + a[5]) - a[5];
        int[] b = new int[12 + arrayNum];
        b[0] = 0;
        b[11] = 0;
        b[1] = 0;
        // Negative when every line fits, which leaves the top line fixed at 0.
        b[2] = totalTextCount - maxLineCount;
        b[8] = totalTextCount;
        b[3] = textMaxWidth;
        b[4] = textHeight;
        b[6] = (width - textMaxWidth) / 2;
        b[7] = (height - textHeight) / 2;
        // Page count rounds up: 7 lines with 3 visible gives 3 pages.
        b[9] = (totalTextCount - 1) / maxLineCount + 1;
        // When scrolling and everything fits, only the actual line count is shown.
        b[10] = scroll && maxLineCount > totalTextCount ? totalTextCount : maxLineCount;
        b[5] = a[3] + a[5];
        return b;
    }
    /**
     * Draws up to b[10] lines from top line b[11]. The row whose visible position equals lineStart
     * (counted from the top of the window, not from the first string) is drawn in red.
     */
    private void drawTextLines(Graphics g, 
							 int x, int y, 
							 String[] strings, 
							 int[] b, 
							 int w, int h, 
							 int color, 
							 int align, 
							 int lineStart, 
							 int paint)
    {
        int atX = x + b[6];
        int atY = y + b[7];
        for(int k = 0; k < b[10] && k + b[11] < strings.length; k++)
        {
            if(lineStart == k)
            {
                SpriteRenderer.drawText(g, strings[k + b[11]], atX, atY, w, h, 0xff0000, align, paint);
            } else
            {
                SpriteRenderer.drawText(g, strings[k + b[11]], atX, atY, w, h, color, align, paint);
            }
            atY += b[5];
        }
    }

    private static boolean advanceText(int[] a)
    {
        if(a[0] < a[8] - 1)
        {
            a[0]++;
            if(a[0] >= a[11] + a[10] - 1 && a[11] < a[2])
            {
                a[11]++;
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The top line never goes below a[1].
     */
    private static void scrollTextUp(int[] a)
    {
        if(a[11] > a[1])
        {
            a[11]--;
        }
    }

    /**
     * The top line never goes past a[2].
     */
    private static void scrollTextDown(int[] a)
    {
        if(a[11] < a[2])
        {
            a[11]++;
        }
    }

    private int[] createTextState(Font font, 
						   int[] a, 
						   String[] texts, 
						   int width, 
						   int height, 
						   int charDelay, 
						   int pauseFrames, 
						   boolean pauseBar, 
						   int arrayNum)
    {
        // Eight extra slots: [12] current line, [13] characters shown, [14] delay per character,
        // [15] pause at line end, [16] countdown, [17] state (0 typing, 1 waiting at page end, 2
        // done), [18] hold and [19] the page-pause option.
        arrayNum += 8;
        int[] b = measureText(font, a, texts, width, height, true, arrayNum);
        b[12] = 0;
        b[13] = 0;
        b[13] = 0;
        b[14] = charDelay;
        b[16] = charDelay;
        b[15] = pauseFrames;
        b[17] = 0;
        b[18] = 0;
        b[19] = pauseBar ? 1 : 0;
        return b;
    }

    /**
     * Same layout as measureText, but the pitch is the font height with no gap. Null strings count
     * as width 0, and bit 1 of alignFlags centres the block horizontally. maxHeight must be at
     * least one font height, because the page count divides by viewportNum.
     */
    private static int[] createListState(Font font, String[] s, int width, int maxHeight, int alignFlags)
    {
        int calculateMax = 0;
        for(int i = 0; i < s.length; i++)
        {
            int l;
            if(s[i] == null)
            {
                l = 0;
            } else
            {
                l = font.stringWidth(s[i]);
            }
            if(l > calculateMax)
            {
                calculateMax = l;
            }
        }
        int calculateMin = s.length;
        int viewportNum = maxHeight / font.getHeight();
        int a1 = viewportNum * font.getHeight();
        int a[] = new int[12];
        a[0] = 0;
        a[11] = 0;
        a[1] = 0;
        a[2] = calculateMin - viewportNum;
        a[8] = calculateMin;
        a[3] = calculateMax;
        a[4] = a1;
        if((alignFlags & 1) != 0)
        {
            a[6] = (width - calculateMax) / 2;
        } else
        {
            a[6] = 0;
        }
        a[7] = (maxHeight - a1) / 2;
        a[9] = (calculateMin - 1) / viewportNum + 1;
        a[10] = viewportNum;
        a[5] = font.getHeight();
        return a;
    }

    /**
     * Draws the visible lines up to the line being typed, a[12], and cuts that line to its first
     * a[13] characters. It therefore reads the typewriter slots that createTextState adds.
     */
    private void drawList(Graphics g, String[] s, int[] a, int xpos, int ypos, int wrap, int maxY, int defaultColor, int flags, int updateCol)
    {
        for(int n = 0; a[11] + n <= a[12] && n < a[10] && n + a[11] < s.length; n++)
        {
            String t = s[n + a[11]];
            if(a[11] + n == a[12])
            {
                t = t.substring(0, a[13]);
            }
            SpriteRenderer.drawText(g, t, xpos, ypos, wrap, maxY, defaultColor, flags, updateCol);
            ypos += a[5];
        }
    }

    // Reveals the text one character at a time; false once everything is shown
    private boolean updateTypewriter(String[] s, int[] a)
    {
        // State 2 means all text is out.
        if(a[17] == 2)
        {
            return false;
        }
        // A non-zero hold stops all progress while still reporting that typing is in progress.
        if(a[18] != 0)
        {
            return true;
        }
        do
        {
            // Each call spends one frame of countdown before the next character.
            if(a[16] > 0)
            {
                a[16]--;
                return true;
            }
            String dat = s[a[12]];
            // Shows one more character, then waits a[15] frames at the end of a line or a[14]
            // frames otherwise.
            if(a[13] < dat.length())
            {
                a[13]++;
                if(a[13] == dat.length())
                {
                    a[16] = a[15];
                } else
                {
                    a[16] = a[14];
                }
            } else
            if(a[12] < a[8] - 1)
            {
                // With the page-pause option on, reaching the bottom visible row sets state 1 and
                // stops until something clears it.
                if(a[19] != 0 && a[12] - a[11] >= a[10] - 1)
                {
                    a[17] = 1;
                    return true;
                }
                a[12]++;
                a[13] = 0;
                // Scrolls until the new line is inside the window.
                while(a[12] - a[11] >= a[10]) 
                {
                    advanceText(a);
                }
            } else
            {
                a[17] = 2;
                return false;
            }
        } while(true);
    }

    /**
     * Calls Font.getFont with p[0], p[2], p[1] as face, style and size. If the real height differs
     * from p[6], p[3] takes the real height and p[4] and p[5] become 0. p[7], the line pitch, is
     * always recomputed, and the caller's array is changed in place.
     */
    private static Font createFont(int[] p)
    {
        Font font = Font.getFont(p[0], p[2], p[1]);
        if(font.getHeight() != p[6])
        {
            p[3] = font.getHeight();
            p[5] = 0;
            p[4] = 0;
        }
        p[7] = p[3] + p[5];
        return font;
    }

    public final int[] getColors()
    {
        if(colors != null)
        {
            return colors;
        } else
        {
            // Falls back to the shared table while no per-instance colours are set.
            return unnamed.GameScreen.colorTable;
        }
    }

    /**
     * Draws the face only for animation 17 when the direction is opposite the facing, or for
     * animation 18 when it matches. For example, facing 1 with direction -1 and animation 17 draws
     * it.
     */
    private void drawFacingSprite(Graphics g, int direction, int x, int y, int facing, int animation, short[] face)
    {
        if(direction == -facing && animation == 17 || direction == facing && animation == 18)
        {
            renderer.drawSpriteAt(g, face, x, y);
        }
    }
}
