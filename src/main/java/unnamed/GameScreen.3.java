/*
 * Runs a tile-map stage screen. loadStage swaps the renderer data, clears the map view, drops the
 * static level tables and reloads map, layers and frame list for stageIndex. updateStage runs one
 * tick: movement, turn advance, sprite animation sync and adjacency. handleInput drives a menu and
 * a save-slot chooser, and each restore follows a fixed order: clear the map, release data, load
 * renderer data, call loadStage, then apply saved records. Sprites are short arrays read through
 * command offsets from StageBase, and the update and draw code share them.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.direct.TiledMapView;
import cylalio.mobile.GameStore;
import cylalio.mobile.nokia.splash.SplashCanvas;

public final class GameScreen
    extends StageBase
{

int mode;
public int attackValues[] = {
    10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 
    38, 42, 48
};
public int baseDamages[] = {
    6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 
    37, 48, 60
};
public int offsets[] = {
    0, 7, 15, 22, 30
};
public int indexTable2[] = {
    0, 1, 2, 3, 4
};
int itemSlots[][] = {
    {
        0, 4
    }, {
        0, 4
    }, {
        0, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        0, 4
    }, {
        0, 4
    }, {
        0, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 5
    }, {
        1, 4
    }, {
        1, 4
    }, {
        1, 4
    }
};
short tileLayer[][];
short layoutB[][];
boolean canMoveLeft;
boolean paused;
boolean canMoveUp;
boolean ended;
Vector sprites = new Vector();
Vector effects = new Vector();
Hashtable cache2 = new Hashtable();
int frame;
static String recordName;
SpriteRenderer renderer;
static int centerX;
static int centerY;
short cursorSprite[];
short bgImage[];
short gridSprite[];
short cursorPos[];
short frameImage[];
short cursorImage[];
short animBuffer[];
int labelOffsets[];
String menuItems[];
boolean attacking;
boolean battleStarted;
boolean done;
boolean frozen;
boolean inputLocked;
boolean cursorVisible;
/**
 * loadStage and the slot 3 restore index this by stageIndex to pick a renderer data block, so
 * stageIndex must stay below its eight entries.
 */
int animIds[] = {
    StageBase.gold, StageBase.ammo, StageBase.health, StageBase.shield, StageBase.speed, StageBase.score, StageBase.lives, StageBase.timer
};
int phase = 4;
short frames[][];
short currentSeq[];
short attackSprites[][];
short equipSlots[];
Vector itemList;
Vector activeList;
int saveSlot;
short badges[];
short attackState[];
short altUnit[];
boolean actionPending;
boolean attacked;
boolean collision[][];
int cameraOffset[] = new int[2];
/**
 * Per-stage argument that selectPlayer gets on every updateStage tick and after each restore; it
 * has eight entries, matching animIds.
 */
int modeLevels[] = {
    2, 2, 2, 2, 3, 3, 0, 0
};
int areaIndex;
int stageIndex;
int lastX;
int lastY;
static int offsetX;
static int offsetY;
int mapWidth;
int mapHeight;
short activeUnit2[];
short hudTop[];
short hudMid[];
short attackMarker[];
short deadSprite[];
boolean confirmShown;
short activeUnit3[];
int actionPhase;
boolean active;
short currentSeqData[];
Vector menuItems2;
int menuIndex2;
boolean inited;
/**
 * -1 means nothing has been chosen yet; the slot 3 restore sets heroIndex, lastCol and
 * lastSelected to the saved hero index.
 */
int lastSelected = -1;
int heroIndex = -1;
int lastCol = -1;
boolean firstFrame = true;
Vector allyQueue = new Vector();
int cursorY2;
int difficulty;
/**
 * loadStage sets these static tables to null before loadLevels runs, so a stage switch drops the
 * previous stage's data.
 */
public static short initialLayers[][][];
public static short itemTable[][][];
public static short levelStats[][][];

private void loadStage(boolean flag)
{
    // The renderer data is loaded first because its images are handed to the map view once the map
    // has loaded.
    renderer.loadData(StageBase.flagBytes[animIds[stageIndex]]);
    System.gc();
    super.mapView.setTilePosition(super.unitCounts[stageIndex], super.unitHp[stageIndex]);
    super.mapView.clear();
    // The old tables are released before the new map loads, so both sets are not referenced at
    // once.
    initialLayers = null;
    tileLayer = null;
    layoutB = null;
    itemTable = null;
    levelStats = null;
    allyQueue = null;
    // Stages 0 to 4 pass 2 as the last load argument and later stages pass 33; for example,
    // stageIndex 5 uses 33.
    if(stageIndex < 5)
        super.mapView.load("/res/176X208-v300.jMef", stageIndex, 2);
    else
        super.mapView.load("/res/176X208-v300.jMef", stageIndex, 33);
    super.mapView.setImages(renderer.images);
    // offsetX is half the tile width and offsetY is the tile height minus one; with 16x16 tiles
    // these are 8 and 15.
    offsetX = TiledMapView.tileSize[0] >> 1;
    offsetY = TiledMapView.tileSize[1] - 1;
    // Map size in whole tiles by integer division: 330 pixels with 16-pixel tiles gives 20, and
    // the spare pixels are dropped.
    mapWidth = super.mapView.pixelSize[0] / TiledMapView.tileSize[0];
    mapHeight = super.mapView.pixelSize[1] / TiledMapView.tileSize[1];
    ended = true;
    canMoveUp = true;
    canMoveLeft = true;
    paused = true;
    loadLevels();
    buildFrameList();
    // Both restore paths in handleInput pass false, so assignUnitCodes and initShapeTable are
    // skipped when loading a save.
    if(flag)
    {
        assignUnitCodes();
        initShapeTable();
    }
}

private void drawHud(Graphics g)
{
    renderer.drawSprite(g, hudTop);
    renderer.drawSprite(g, hudMid);
    renderer.drawSprite(g, attackMarker);
}

private void handleSkipKey()
{
    // Consuming key code 18 opens the menu through setupMenu; handleKeys only delegates here.
    if(SplashCanvas.consumeKey(18))
        setupMenu();
}

private void handleKeys()
{
    handleSkipKey();
}

private void resetFrame()
{
    inited = false;
    frame = 0;
}

private void updateStage()
{
    // An exception in any step is printed and swallowed, which ends only this tick's remaining
    // steps.
    try
    {
        selectPlayer(modeLevels[stageIndex]);
        updateInput();
        // activeUnit3 moves only when activeUnit2's cmdCamera entry is 0, and only this motion
        // checks the collision grid; the other two pass null.
        if(activeUnit2 != null && activeUnit2[super.cmdCamera] == 0 && activeUnit3 != null)
            updateMotion(activeUnit3, 12, collision, cameraOffset[0], cameraOffset[1]);
        if(actionPending)
            updateMotion(attackState, 12, null, cameraOffset[0], cameraOffset[1]);
        if(attacked && actionPhase == 1)
            updateMotion(altUnit, 12, null, cameraOffset[0], cameraOffset[1]);
        // The order is motion, then the turn advance, then the sprite sync, then adjacency for the
        // same units that moved.
        advanceTurn();
        updateSpriteStates();
        if(actionPending)
            updateAdjacency(attackState);
        if(attacked)
            updateAdjacency(altUnit);
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
}

private void updateMode()
{
    selectPlayer(4);
    // selectPlayer(4) runs on every call, while menu input is handled only in mode 1.
    if(mode == 1)
        handleInput();
}

private void updateCursor()
{
    moveCursor();
}

private void handleInput()
{
    // While the slot chooser shows, keys 12 and 13 keep saveSlot within 0 to 3; for example, key
    // 13 at slot 3 leaves it at 3.
    if(confirmShown && SplashCanvas.consumeKey(12) && saveSlot > 0)
        saveSlot--;
    if(confirmShown && SplashCanvas.consumeKey(13) && saveSlot < 3)
        saveSlot++;
    if(SplashCanvas.consumeKey(12))
        moveCursorUp();
    if(SplashCanvas.consumeKey(13))
        moveCursorDown();
    if(confirmShown && SplashCanvas.consumeKey(18))
        confirmShown = false;
    short stageInfo[];
    // A load runs only when a STAGEINFO record exists for the slot; its entries give the stage
    // index, lastX, phase and then a fourth value.
    if(confirmShown && (SplashCanvas.consumeKey(16) || SplashCanvas.consumeKey(17)) && (stageInfo = loadLevelRecords((new StringBuffer()).append("STAGEINFO").append(saveSlot).toString())) != null)
    {
        setSuspended(true);
        // Slots 0 to 2 restore through loadSaveData and restoreSpiritState. Slot 3 restores
        // through temporary data, hero records, a start position and an attack order.
        if(saveSlot >= 0 && saveSlot <= 2)
        {
            super.mapView.clear();
            releaseData();
            renderer.loadData(StageBase.flagBytes[StageBase.enemyLevel]);
            stageIndex = stageInfo[0];
            lastX = stageInfo[1];
            phase = stageInfo[2];
            areaIndex = stageInfo[3];
            loadStage(false);
            resetCache();
            loadSaveData(saveSlot);
            restoreSpiritState();
            buildFrameList();
            loadSprites();
            active = false;
            initBattle(true);
            cursorVisible = true;
            inputLocked = true;
        } else
        if(saveSlot == 3)
        {
            stageIndex = stageInfo[0];
            lastX = stageInfo[1];
            phase = stageInfo[2];
            super.mapView.clear();
            releaseData();
            renderer.loadData(StageBase.flagBytes[animIds[stageIndex]]);
            loadStage(false);
            loadTempSaveData(saveSlot);
            // copy each saved 60-entry hero record into its cached entry
            short heroData[];
            // The record count is the length divided by 60, so spare shorts are ignored; 125
            // shorts give two records, each keyed in the cache by its cmdMove entry as a string.
            for(int count = (heroData = loadLevelRecords((new StringBuffer()).append("HERO").append(saveSlot).toString())).length / 60, i = 0; i < count; i++)
            {
                short heroRow[] = (short[])cache2.get((new StringBuffer()).append("").append(heroData[60 * i + super.cmdMove]).toString());
                for(int j = 0; j < 60; j++)
                    heroRow[j] = heroData[60 * i + j];

            }

            short startXy[] = loadLevelRecords("GMMSTARTXY");
            // The saved start position is in pixels and is divided by the tile size to get tile
            // coordinates.
            super.mapView.setTilePosition(startXy[0] / TiledMapView.tileSize[0], startXy[1] / TiledMapView.tileSize[1]);
            super.mapView.setImages(renderer.images);
            initBattle(false);
            enterMode(stageIndex, false);
            deadSprite = loadLevelRecords("HEROATTORDER");
            heroIndex = stageInfo[3];
            cursorY2 = stageInfo[4];
            lastCol = heroIndex;
            lastSelected = heroIndex;
            firstFrame = true;
            active = false;
            // After the restore, every sprite whose cmdCamera entry is 0 gets 6 in its cmdLabel
            // entry.
            for(int i = 0; i < sprites.size(); i++)
            {
                short spriteEntry[];
                if((spriteEntry = (short[])sprites.elementAt(i))[super.cmdCamera] == 0)
                    spriteEntry[super.cmdLabel] = 6;
            }

            cursorVisible = true;
            inputLocked = true;
        }
        // Both load paths finish the same way and then return, so the same call never also runs a
        // menu choice.
        stopSelected();
        selectPlayer(modeLevels[stageIndex]);
        setSuspended(false);
        return;
    }
    if(!confirmShown && (SplashCanvas.consumeKey(16) || SplashCanvas.consumeKey(17)))
    {
        // When active is false the menu lacks its first entry, so the index is shifted to keep the
        // case numbers fixed; menuIndex2 0 then runs case 1.
        int menuIndex = menuIndex2;
        if(!active)
            menuIndex++;
        switch(menuIndex)
        {
        default:
            break;

        case 0:
            enterMode(stageIndex, true);
            active = false;
            break;

        case 1:
            active = false;
            stageIndex = 0;
            lastX = 0;
            phase = 0;
            inputLocked = false;
            frozen = false;
            cursorVisible = false;
            done = false;
            super.mapView.clear();
            System.gc();
            loadSprites();
            resetTurn();
            break;

        case 2:
            // Opens the slot chooser by creating its sprite, setting confirmShown and reading the
            // save positions into badges.
            currentSeqData = createSprite(53, 4, 1);
            confirmShown = true;
            badges = loadSavePos();
            break;

        case 3:
            // Swaps the label and the enabled state, then writes the new flag into recordName and
            // saves it through GameStore.
            if(getSoundEnabled())
                setNewGameLabel();
            else
                setContinueLabel();
            recordName = GameStore.withFlag(recordName, 0, getSoundEnabled());
            GameStore.saveProps(recordName);
            break;

        case 4:
            difficulty = 0;
            initBanner();
            break;

        case 5:
            difficulty = 1;
            initBanner();
            break;

        case 6:
            difficulty = 2;
            initBanner();
            break;

        case 7:
            stopSelected();
            SplashCanvas.requestReinit();
            break;
        }
    }
}

private void setContinueLabel()
{
    // The label sits at index 3, or at 2 when active is false, matching the shift in handleInput;
    // it is replaced in place by removing and inserting at the same index.
    int index = 3;
    if(!active)
        index--;
    menuItems2.removeElementAt(index);
    // Joins name entries 3 and 7 and enables the setting; setNewGameLabel uses entry 8 and
    // disables it.
    menuItems2.insertElementAt((new StringBuffer()).append(renderer.names[0][3]).append(" ").append(renderer.names[0][7]).toString(), index);
    setSoundEnabled(true);
}

private void setNewGameLabel()
{
    int index = 3;
    if(!active)
        index--;
    menuItems2.removeElementAt(index);
    menuItems2.insertElementAt((new StringBuffer()).append(renderer.names[0][3]).append(" ").append(renderer.names[0][8]).toString(), index);
    setSoundEnabled(false);
}

private void moveCursor()
{
    // lastY wraps within 0 to stageIndex: with stageIndex 2, key 12 moves 2 to 0 and key 13 moves
    // 0 to 2.
    if(SplashCanvas.consumeKey(12))
    {
        if(lastY == stageIndex)
            lastY = 0;
        else
            lastY++;
    }
    if(SplashCanvas.consumeKey(13))
    {
        if(lastY == 0)
            lastY = stageIndex;
        else
            lastY--;
    }
    if(SplashCanvas.consumeKey(16) || SplashCanvas.consumeKey(17))
        enterMode(stageIndex, true);
}

private void updateSpriteStates()
{
    for(int i = 0; i < sprites.size(); i++)
    {
        short spriteState[];
        // cmdEnd holds the last applied cmdPause value, so each change in cmdPause reinitialises
        // the sprite once and then cmdEnd catches up.
        if((spriteState = (short[])sprites.elementAt(i))[super.cmdEnd] != spriteState[super.cmdPause])
        {
            renderer.initSprite(spriteState, spriteState[super.cmdPause], 2, 0, -1, 0);
            spriteState[super.cmdEnd] = spriteState[super.cmdPause];
        }
    }

}
}
