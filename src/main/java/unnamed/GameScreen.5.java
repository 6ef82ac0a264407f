/*
 * Drives one battle stage: it turns attack and skill data into timed sprite tables, plays them
 * back one pulse at a time while applying damage, healing, kills, experience and item drops, and
 * builds the in-game menu. A playback table maps a pulse number to the sprite arrays that start on
 * that pulse, and key -1 holds the last pulse; createAttackFrames and buildSpiritFrames both
 * return this layout. updateBattle reads such a table from cacheTable while alarm is set, hits the
 * units in attackTargets, credits activeUnit2, and ends by running applyTriggers and setting the
 * actor's cmdLabel to 4. endTurn then resets the per-turn flags and checks stage events. Sprite
 * arrays carry a hold counter in slot 20, an amount in slot 21 and an effect type in slot 22.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.mobile.nokia.splash.SplashCanvas;

public final class GameScreen extends StageBase{
  int mode = 0;
  public int[] attackValues = {10,11,12,14,16,19,22,25,28,32,38,42,48};
  public int[] attackTable  = {10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100};
  public int[] offsets = {0, 7, 15, 22, 30};
  public int[] indexTable2 = {0, 1, 2, 3, 4};
  public int[] expThresholds = {90,220,396,656,1016,1492,2101,2911,3951,5000};
  /**
   * Indexed by a unit's cmdMove; slot 1 is the animation onSpiritKilled passes to initSprite for a
   * dying unit, so cmdMove must stay within the nineteen rows.
   */
  int[][] itemSlots = {
                    {0,4}, {0,4}, {0,4}, {1,4}, {1,4}, {1,4},    {1,4}, {1,4}, {1,4}, {0,4}, {0,4}, {0,4},
                    {1,4}, {1,4}, {1,4}, {1,5}, {1,4}, {1,4},    {1,4} 
                    };
  short[][] tileLayer = null;
  short[][][] frameTable =  null;
  boolean paused = false;
  SpriteRenderer renderer;
  short[] frameImage;
  short[] cursorImage;
  short[] animBuffer;
  short[] banner;
  Vector activeList;
  /**
   * Table being played by updateBattle: Integer pulse keys map to short[][] sprite lists, and key
   * -1 maps to an Integer last pulse.
   */
  Hashtable cacheTable;
  Vector attackTargets;
  Vector effectList = new Vector();
  boolean attacked = false;
  boolean battleOver;
  boolean abort;
  int stageIndex = 0;
  short[] activeUnit2;
  boolean confirmShown = false;
  boolean aiTurn = false;
  /**
   * While true, updateBattle plays cacheTable; it is cleared when playback ends.
   */
  boolean alarm = false;
  /**
   * Playback position in cacheTable; updateBattle advances it once per call and holds it at the
   * table's last pulse until every sprite finishes.
   */
  int pulse = 0;
  boolean animate = true;
  /**
   * Units whose death animation is still running; updateBattle removes each once it has finished
   * and waits for all of them before ending.
   */
  Vector deadSpirits = new Vector();
  /**
   * Drop choices per enemy group, each pair passed to addDrop as (id, count); onSpiritKilled uses
   * row 0 for cmdMove 3 or 4, row 1 for 15, row 2 for 12 and row 3 for 8, and picks one pair at
   * random.
   */
  int[][][] dropTable = {
    {{3,28},{2,19},{2,20}},
    {{3,29},{2,21},{2,23}},
    {{3,30},{2,22},{1,24}},
    {{3,31},{1,25}},
  };
  boolean cancelled = false;
  boolean defeat = false;
  boolean drawHitC = false;
  boolean active = false;
  short[] tilesA;
  short[] currentSeqData;
  Vector menuItems2;
  int menuIndex2;
  boolean inited = false;
  short[] backgroundImage;
  short[] foregroundImage;
  short[] overlayImage;
  boolean firstFrame = true;
  /**
   * Drops gained so far, as rows of {id, count, times} merged by addDrop.
   */
  Vector activeItems;
  int counterA;
  int counterB;
  int coinCount;

  public static short[][][] itemTable;
  public static short[][][] levelStats;

  /**
   * Builds a normal attack timeline. Pulse 0 holds a critical marker over the attacker 10% of the
   * time, pulse 10 holds the strike sprite on the defender, and pulse 20 holds either a miss
   * marker or a hit sprite with the attack power in slot 21 and type 2 in slot 22, so updateBattle
   * subtracts the target's defence. Slot 20 is zeroed on every sprite so none is held after it
   * stops. Key -1 is 20, the last pulse.
   */
  private Hashtable createAttackFrames(short[] attacker, short[] defender, int variant){
    Hashtable table             = new Hashtable();
    int critical                = 0;
    short[][] keyArray;
    int random;

    if( (random=cylalio.mobile.MobileUtil.randomInt(100)) < 10 ){
      keyArray                  = new short[1][];
      keyArray[0]               = renderer.createSpriteWithSize(attacker[posX], attacker[posY] - 20, 31, 1, 1, 0, -1, 0, 7);
      keyArray[0][20]           = 0;
      table.put(new Integer(0), keyArray);
      critical                  = 1;
    }

    keyArray                    = new short[1][];
    keyArray[0]                 =
      renderer.createSpriteWithSize(defender[posX], defender[posY], 22, variant, 1, 0, -1, 0, 7);
    keyArray[0][20]             = 0;
    table.put(new Integer(10), keyArray);

    // The miss chance in percent falls by 2 for each point that the attacker's getHitChance
    // exceeds the defender's: with 7 against 4, offset = 20 - 3*2 = 14, so the attack misses when
    // the roll is below 14.
    int offset                  = 20 - (getHitChance(attacker[cmdRandom]) - getHitChance(defender[cmdRandom])) * 2;
    if(cylalio.mobile.MobileUtil.randomInt(100)< offset  ){
      keyArray                  = new short[1][];
      keyArray[0]               = renderer.createSpriteWithSize(defender[posX], defender[posY] - 20, 31, 3, 1, 0, -1, 0, 7);
      keyArray[0][20]           = 0;
      table.put(new Integer(20), keyArray);
      // 播放miss图
    }else{
      keyArray                  = new short[1][];
      keyArray[0]               = renderer.createSpriteWithSize(defender[posX], defender[posY], 33, 0, 1, 0, -1, 0, 7);
      keyArray[0][20]           = 0;
      // 暴击时攻击力 x1.3
      keyArray[0][21]           = (short)(critical == 0?(levelStats[attacker[cmdRandom]][attacker[cmdMove]][0] + attacker[cmdTake]):(levelStats[attacker[cmdRandom]][attacker[cmdMove]][0] + attacker[cmdTake])*13/10);
      keyArray[0][22]           = 2;
      table.put(new Integer(20), keyArray);
    }
    table.put(new Integer(-1), new Integer(20));
    return table;
  }

  /**
   * Expands frameTable[variant] into a pulse-keyed timeline for a spirit skill. Each non-null row
   * starts with a timing value and has a group count in slot 1. A positive timing adds that many
   * pulses and places every listed sprite at fixed tile positions. A negative timing adds its
   * magnitude and then emits slot 2 consecutive pulses whose sprites pick random positions. Each
   * group's side field chooses keyArray (0) or keyArray2 as the sprite target, and key -1 receives
   * the final pulse.
   */
  private Hashtable buildSpiritFrames(int variant, short[] keyArray, short[] keyArray2){
    Hashtable table             = new Hashtable();
    int attackInterval          = 0;
    short[][] frame;

    frame                       = frameTable[variant];
    for (int decays=0; decays < frame.length; decays++) {
      if(frame[decays] == null) continue;
      if(frame[decays][0] < 0 ){ // 负值: 连续 frame[decays][2] 帧, 每帧随机取位置
        int index = 3;
        int[] zIndex;
        int[] attackType;
        int[] attackValue;
        int[] animLength;
        int[] values;
        int[] side;
        int[] spirType;
        int[] paletteMode;
        int[] param;
        int count;
        short[] shortArray;
        short[][] shortArray2;

        // In this row form each group header is nine values from slot 3, in the order attackType,
        // attackValue, candidate count, animLength, zIndex, side, spirType, paletteMode and
        // sprites-per-pulse; the candidate (x, y) tile pairs follow the headers, and count adds up
        // sprites-per-pulse to size each pulse's array.
        zIndex                  = new int[ frame[decays][1] ];
        attackType              = new int[ frame[decays][1] ];
        attackValue             = new int[ frame[decays][1] ];
        animLength              = new int[ frame[decays][1] ];
        values                  = new int[ frame[decays][1] ];
        side                    = new int[ frame[decays][1] ];
        spirType                = new int[ frame[decays][1] ];
        paletteMode             = new int[ frame[decays][1] ];
        param                   = new int[ frame[decays][1] ];
        count                   = 0;
        for(int encays=0; encays<frame[decays][1]; encays++){
          attackType[encays]    = frame[decays][index];
          attackValue[encays]   = frame[decays][index+1];
          values[encays]        = frame[decays][index+2];
          animLength[encays]    = frame[decays][index+3];
          zIndex[encays]        = frame[decays][index+4];
          side[encays]          = frame[decays][index+5];
          spirType[encays]      = frame[decays][index+6];
          paletteMode[encays]   = frame[decays][index+7];
          param[encays]         = frame[decays][index+8];
          count                 += param[encays];
          index                 += 9;
        }
        // Advancing by the magnitude minus one, and then by one per repetition, puts the first
        // pulse at the same distance a positive timing would, with the rest consecutive: timing -3
        // with 4 repetitions after pulse 10 fills pulses 13, 14, 15 and 16.
        attackInterval          += -frame[decays][0]-1;
        for (int encays=0; encays<frame[decays][2]; encays++) {
          shortArray2 = new short[count][];
          int encays2 = 0;
          attackInterval++;
          for (int tays=0; tays<zIndex.length; tays++) {
            int index2;
            if(tays == 0){
              index2 = index;
            }else{
              // Group tays > 0 starts reading its candidate pairs values[tays-1] pairs past the
              // end of the headers.
              index2  = index + values[tays-1] *2;// 偏移
            }
            int random;
            for (int decyas=0; decyas<param[tays]; decyas++) {
              // A candidate pair is drawn separately for every sprite, so two sprites of the same
              // pulse can land on the same tile.
              random = cylalio.mobile.MobileUtil.randomInt(values[tays]);
              // Tile coordinates become pixels through TileGrid.tileSize; for example, pair (3, 2)
              // gives (3*tileSize[0], 2*tileSize[1]).
              shortArray  = createFrameSprite(animLength[tays], zIndex[tays], spirType[tays],(side[tays]==0?keyArray:keyArray2),
                  frame[decays][index2+random*2]*cylalio.game.gmm.direct.TileGrid.tileSize[0], frame[decays][index2+random*2+1]*cylalio.game.gmm.direct.TileGrid.tileSize[1], paletteMode[tays]);
              shortArray[21] = (short)attackValue[tays];
              shortArray[22] = (short)attackType[tays];
              shortArray2[encays2] = shortArray;
              encays2++;
            }
          }
          table.put(new Integer(attackInterval), shortArray2);
        }
      }else{
        // A positive timing is a plain offset from the previous row, so rows must be listed in
        // play order; a timing of zero reuses the previous row's key, so this row's list replaces
        // that one.
        attackInterval          += frame[decays][0];
        int[] zIndex2;
        int[] attackType2;
        int[] attackValue2;
        int[] animLength2;
        int[] values2;
        int[] side2;
        int[] spirType2;
        int[] paletteMode2;
        int count2;
        short[] shortArray;

        zIndex2                 = new int[ frame[decays][1] ];
        attackType2             = new int[ frame[decays][1] ];
        attackValue2            = new int[ frame[decays][1] ];
        animLength2             = new int[ frame[decays][1] ];
        values2                 = new int[ frame[decays][1] ];
        side2                   = new int[ frame[decays][1] ];
        spirType2               = new int[ frame[decays][1] ];
        paletteMode2            = new int[ frame[decays][1] ];
        count2                  = 0;
        int index2                  = 2;
        // Here each header is eight values from slot 2, without the sprites-per-pulse field; the
        // candidate count is the number of sprites, and each sprite is placed on its own listed
        // pair in order.
        for(int encays=0; encays<frame[decays][1]; encays++){
          attackType2[encays]       = frame[decays][index2+0];
          attackValue2[encays]      = frame[decays][index2+1];
          values2[encays]           = frame[decays][index2+2];
          count2                    += values2[encays];
          animLength2[encays]       = frame[decays][index2+3];
          zIndex2[encays]           = frame[decays][index2+4];
          side2[encays]             = frame[decays][index2+5];
          spirType2[encays]         = frame[decays][index2+6];
          paletteMode2[encays]      = frame[decays][index2+7];

          index2                    += 8;
        }

        int encays2 = 0;

        // Sized by the total sprite count so that every group's sprites share one pulse entry.
        short[][] shortArray3           = new short[count2][];
        for (int encays=0; encays<zIndex2.length; encays++) {
          int index3;
          if(encays == 0){
            index3 = index2;
          }else{
            index3  = index2 + values2[encays-1] *2;
          }
          short[] target = (side2[encays]==0?keyArray:keyArray2);
          for (int decays2=0; decays2<values2[encays]; decays2++) {
            shortArray = createFrameSprite(animLength2[encays], zIndex2[encays], spirType2[encays],target,
                frame[decays][index3+decays2*2]*cylalio.game.gmm.direct.TileGrid.tileSize[0], frame[decays][index3+decays2*2+1]*cylalio.game.gmm.direct.TileGrid.tileSize[1], paletteMode2[encays]);
            shortArray[21] = (short)attackValue2[encays];
            shortArray[22] = (short)attackType2[encays];
            shortArray3[encays2] = shortArray;
            encays2++;
          }
        }
        table.put(new Integer(attackInterval), shortArray3);
      }
    }
    // If frameTable[variant] has no non-null rows, key -1 is 0 and the timeline holds nothing
    // else.
    table.put(new Integer(-1), new Integer(attackInterval));
    return table;
  }
  /**
   * Plays one pulse of cacheTable while alarm is set. Every sprite on keys up to pulse is
   * revisited on each call, so earlier sprites keep animating. animate ends true only when every
   * sprite and every dying unit has finished.
   */
  private void updateBattle(Graphics graphics) throws Exception{

    if(alarm){
      Object cacheValueObj;
      short[][] animBufferCopyArray;
      animate = true;

      if(this.cacheTable != null && this.cacheTable.size() != 0){
        // 播放到当前帧为止的所有动画
        for(int decays=0; decays<=pulse; decays++){
          if((cacheValueObj = cacheTable.get(new Integer(decays))) != null){
            animBufferCopyArray = (short[][]) cacheValueObj;
            for (int animBuffersOffset=0; animBuffersOffset<animBufferCopyArray.length; animBuffersOffset++) {
              // Only sprites whose slot 12 is 1 or -1 and that have not finished are updated,
              // drawn and tested for hits; the hit test runs on every pulse in which they overlap
              // a target.
              if( (animBufferCopyArray[animBuffersOffset][12] == 1 || animBufferCopyArray[animBuffersOffset][12] == -1) && !SpriteRenderer.isFinished( animBufferCopyArray[animBuffersOffset]) ){
                updateSprite(animBufferCopyArray[animBuffersOffset], 0);
                renderer.drawSpriteAt(graphics, animBufferCopyArray[animBuffersOffset], -director.viewport[0], -director.viewport[1]);
                // 判断命中目标
                short[] array;
                for (int cacheOffset=0; cacheOffset<attackTargets.size(); cacheOffset++) {
                  // Slot cmdShake holds current hit points, so units already at zero or below are
                  // skipped.
                  if( (array = (short[])attackTargets.elementAt(cacheOffset))[cmdShake] > 0 && boundsOverlap(array, animBufferCopyArray[animBuffersOffset]) ){
                    // 式神被击中
                    System.out.println("spirit 受了伤");
                    short[] keyArray2 = null;
                    int damage;
                    // Type 2 subtracts the target's defence (level stat slot 1 plus cmdUpgrade)
                    // from the power and scales the result by the actor's getHitChance over 10,
                    // with a floor of 1: power 50, defence 35 and hit chance 8 give 15*8/10 = 12.
                    if(animBufferCopyArray[animBuffersOffset][22] == 2){
                      keyArray2               = createSpriteWithValue(31, 0, 1, array, 0, -20, 1);

                      // In cheatMode, targets with cmdCamera 1 take the normal amount times 100
                      // and all others take 1.
                      if(cheatMode){
                        if(array[cmdCamera] == 1){
                          damage                  = 100*( (animBufferCopyArray[animBuffersOffset][21] - (levelStats[array[cmdRandom]][array[cmdMove]][1] + array[cmdUpgrade]))
                                       * getHitChance(activeUnit2[cmdRandom]) / 10 );
                        }else{
                          damage                = 1;
                        }
                      }else{
                        damage                  = (animBufferCopyArray[animBuffersOffset][21] - (levelStats[array[cmdRandom]][array[cmdMove]][1] + array[cmdUpgrade])) * getHitChance(activeUnit2[cmdRandom]) / 10;
                      }
                      if(damage<1) damage = 1;
                      keyArray2[16]           = (short)-damage;
                      array[cmdShake]         -= damage;
                      System.out.println("受攻击的spirit当前的生命值="+array[cmdShake]);
                      if(array[cmdShake] <= 0){
                        onSpiritKilled(array,activeUnit2);
                      }else{
                        // A surviving target still earns the actor computeDamage points in cmdGive
                        // when the actor's cmdCamera is 0; a kill is credited through
                        // onSpiritKilled instead.
                        if(activeUnit2[cmdCamera] == 0){
                          int drawGive;
                          activeUnit2[cmdGive]+= ( drawGive = computeDamage(activeUnit2,array) );
                          levelUp(activeUnit2);
                        }
                      }
                    }

                    // Type 0 uses the power without defence and without the floor of 1, so a
                    // result of 0 leaves hit points unchanged.
                    if(animBufferCopyArray[animBuffersOffset][22] == 0){
                      keyArray2               = createSpriteWithValue(31, 0, 1, array, 0, -20, 1);

                      if(cheatMode){
                        if(array[cmdCamera] == 1){
                          damage                  = 100*(animBufferCopyArray[animBuffersOffset][21]* getHitChance(activeUnit2[cmdRandom]) / 10);
                        }else{
                          damage                  = 1;
                        }
                      }else{
                        damage                  = animBufferCopyArray[animBuffersOffset][21] * getHitChance(activeUnit2[cmdRandom]) / 10;
                      }

                      keyArray2[16]           = (short)-damage;
                      array[cmdShake]         -= damage;
                      System.out.println("受攻击的spirit当前的生命值="+array[cmdShake]);
                      if(array[cmdShake] <= 0){
                        onSpiritKilled(array,activeUnit2);
                      }else{
                        if(activeUnit2[cmdCamera] == 0){
                          int drawGive;
                          activeUnit2[cmdGive]+= ( drawGive = computeDamage(activeUnit2,array) );
                         
                          levelUp(activeUnit2);
                        }
                      }
                    }else if(animBufferCopyArray[animBuffersOffset][22] == 1){
                      // Type 1 heals by the same scaled amount, capped at the target's maximum of
                      // level stat slot 2 plus cmdUnlock, and credits the actor whatever its
                      // cmdCamera is.
                      keyArray2               = createSpriteWithValue(24, 0, 1, array, 0, -20, 2);

                      damage = animBufferCopyArray[animBuffersOffset][21] * getHitChance(activeUnit2[cmdRandom]) / 10;
                      keyArray2[16]           = (short)damage;
                      array[cmdShake]         += damage;
                      if(array[cmdShake] > levelStats[array[cmdRandom]][array[cmdMove]][2] + array[cmdUnlock]) array[cmdShake] = (short)(levelStats[array[cmdRandom]][array[cmdMove]][2] + array[cmdUnlock]);

                      int drawGive;
                      activeUnit2[cmdGive]+= ( drawGive = computeDamage(activeUnit2,array) );
                      levelUp(activeUnit2);
                    }
                    // The popup sprite, which shows the amount in slot 16, is queued on
                    // effectList.
                    effectList.addElement(keyArray2);
                  }
                }
              }else{
                // 播放miss提示等静止动画,并延时
                if(animBufferCopyArray[animBuffersOffset][20] > 0){
                  // Sprites that are not animating, such as the miss marker, are drawn while their
                  // slot 20 hold counter is positive and lose one count per pulse.
                  updateSprite(animBufferCopyArray[animBuffersOffset], 0);
                  renderer.drawSpriteAt(graphics, animBufferCopyArray[animBuffersOffset], -director.viewport[0], -director.viewport[1]);
                  animBufferCopyArray[animBuffersOffset][20]--;
                }
              }
              // 检测是否动画完毕
              boolean animFinished = false;
              // An animating sprite with a hold count is finished only when its animation has
              // ended and the count is zero; one without a hold count is finished when its
              // animation ends; a still sprite is finished once its hold count is zero.
              if( (animBufferCopyArray[animBuffersOffset][12] == 1 || animBufferCopyArray[animBuffersOffset][12] == -1) && animBufferCopyArray[animBuffersOffset][20] > 0 ){
                animFinished = SpriteRenderer.isFinished( animBufferCopyArray[animBuffersOffset]) && animBufferCopyArray[animBuffersOffset][20] == 0;
              }else if( (animBufferCopyArray[animBuffersOffset][12] == 1 || animBufferCopyArray[animBuffersOffset][12] == -1) ){
                animFinished = SpriteRenderer.isFinished( animBufferCopyArray[animBuffersOffset]);
              }else if( animBufferCopyArray[animBuffersOffset][20] == 0 ){
                animFinished = true;
              }

              animate = animate && animFinished;
            }
          }
        }

        this.pulse++;
        // Key -1 must be present whenever the table is non-empty, or this cast fails.
        final int animLength         = ((Integer)this.cacheTable.get(new Integer(-1))).intValue();

        // 清理已播放完的死亡动画
        short[] deadSpiritObj;
        // Walking backwards keeps the indices valid while finished or null entries are removed.
        for (int decays=deadSpirits.size()-1;decays>=0;decays--) {
          if( (deadSpiritObj = (short[])deadSpirits.elementAt(decays)) != null ){
            animate = animate && SpriteRenderer.isFinished(deadSpiritObj);
            if(SpriteRenderer.isFinished(deadSpiritObj))deadSpirits.removeElementAt(decays);
          }else{
            deadSpirits.removeElementAt(decays);
          }
        }
        // Ending needs both the last pulse passed and every sprite done, so a long animation on
        // the final pulse keeps playback running until it completes.
        if( this.pulse > animLength && animate ){
          // 散去
          applyTriggers(activeUnit2);
          activeUnit2[cmdLabel]       = 4;

          alarm = false;
        }
        // 把pulse 固定回animLength
        if( this.pulse > animLength) this.pulse--;
      }else{
        // 终止战斗动画
        applyTriggers(activeUnit2);
        // An empty or missing table ends the sequence at once, with the same triggers and state 4.
        activeUnit2[cmdLabel]       = 4;
        alarm = false;
      }
    }

  }

  /**
   * Handles a unit whose hit points reached zero: starts its death animation from itemSlots and
   * queues it on deadSpirits so that playback waits for it. When bPlayer's cmdCamera is 0, it
   * gains calcDamage points, may level up, gets a drop, and counterA rises; otherwise counterB
   * rises and coinCount takes the victim's cmdMove.
   */
  private void onSpiritKilled(short[] bEnemy, short[] bPlayer){
    int drawGive;
    System.out.println("受攻击的spirit 死了");
    renderer.initSprite(bEnemy, itemSlots[bEnemy[cmdMove]][1], 1, 0, -1, 0);
    // 播放死亡消失动画,并收尸
    deadSpirits.addElement(bEnemy);

    if(bPlayer[cmdCamera] == 0){
      bPlayer[cmdGive]    += (drawGive = calcDamage(bPlayer, bEnemy));
      levelUp(bPlayer);

      int drop;

      // Enemy types 3, 4, 15, 12 and 8 always drop from their dropTable row; any other type drops
      // an item only when the roll is below 10.
      if(bEnemy[cmdMove] == 3 || bEnemy[cmdMove] == 4){
        drop                = cylalio.mobile.MobileUtil.randomInt(this.dropTable[0].length);
        this.addDrop(dropTable[0][drop][0], dropTable[0][drop][1]);
      }else if(bEnemy[cmdMove] == 15){
        drop                = cylalio.mobile.MobileUtil.randomInt(this.dropTable[1].length);
        this.addDrop(dropTable[1][drop][0], dropTable[1][drop][1]);
      }else if(bEnemy[cmdMove] == 12){
        drop                = cylalio.mobile.MobileUtil.randomInt(this.dropTable[2].length);
        this.addDrop(dropTable[2][drop][0], dropTable[2][drop][1]);
      }else if(bEnemy[cmdMove] == 8){
        drop                = cylalio.mobile.MobileUtil.randomInt(this.dropTable[3].length);
        this.addDrop(dropTable[3][drop][0], dropTable[3][drop][1]);
      }else {
        if(     (drop=cylalio.mobile.MobileUtil.randomInt(100))         < 10){ // 10%几率获得随机道具
          drop                = cylalio.mobile.MobileUtil.randomInt( itemTable.length );
          // The random item id indexes itemTable, and the count is a randomInt bounded by
          // moveCostTable for that id and the victim's cmdRandom.
          this.addDrop( drop, cylalio.mobile.MobileUtil.randomInt( this.moveCostTable[(int)drop][bEnemy[cmdRandom]] ) );
        }
      }

      this.counterA++;
    }else{
      this.counterB++;
      this.coinCount = bEnemy[cmdMove];
    }
  }

  /**
   * Announces the drop with addTextEntry and records it in activeItems: a drop that matches an
   * existing row's id and count raises that row's times, so (3, 28) twice gives {3, 28, 2} rather
   * than two rows.
   */
  private void addDrop(int id, int count){
    this.addTextEntry(id, count);
    short[] value;
    short toVal;
    if( (toVal = indexOfPair(this.activeItems, id, count)) != -1){
      ( value = (short[]) activeItems.elementAt(toVal))[2]++;
    }else{
      this.activeItems.addElement(new short[]{(short)id,(short)count,1});
    }
  }
  /*
   [id,value,count]
   */

  private void endTurn(short[] unit)
  {
    // Closes a unit's turn: marks it with cmdLabel 6, clears the per-turn flags, then evaluates
    // the state and the stage events. A scripted event resets the turn unless it set abort, in
    // which case the event-trigger check is skipped; a true trigger check sets battleOver.
    firstFrame = true;
    unit[cmdLabel]          = 6;

    aiTurn                  = false;
    attacked                = false;
    defeat                  = false;
    cancelled               = false;
    drawHitC                = false;

    evaluateState(unit);
    if(checkScriptedEvent(stageIndex)){
      if(abort) return;
      resetTurn();
    }
    if(checkEventTrigger(stageIndex)){
      battleOver            = true;
    }
  }

  private void moveCursorUp()
  {
    // Moves the menu selection up, stopping at the first item.
    if(--menuIndex2 < 0){
       menuIndex2 = 0;
    }
  }

  private void moveCursorDown()
  {
    // Moves the selection down, stopping at the last item; with an empty menuItems2 the index
    // becomes -1.
    if(++menuIndex2 > menuItems2.size() - 1){
      menuIndex2 =  menuItems2.size() - 1;
    }
  }

  private void setupMenu()
  {
    // Switches to menu mode and rebuilds the menu. When active is false, the director and stage
    // data are released first and a collection is requested. Item 0 is added only when active, so
    // every later item's index shifts by one between the two cases. The sound entry shows
    // names[0][7] or names[0][8] depending on getSoundEnabled.
    mode                  = 1;

    if(!active){
      director.unload();
      releaseData();
      Runtime.getRuntime().freeMemory();
      System.gc();
    }

    renderer.loadData(StageBase.flagBytes[StageBase.dialogTurn]);
    menuItems2              = null;
    menuItems2              = new Vector();

    tilesA                  = createSprite(52, 0, 1);
    currentSeqData          = createSprite(53, 4, 1);
    banner                  = createSprite(26, 1, 2);
    confirmShown          = false;

    backgroundImage         = createSprite(54, 1, 1);
    foregroundImage         = createSprite(54, 0, 1);

    if(active){
      menuItems2.addElement(renderer.names[0][0]);
    }
    menuItems2.addElement(renderer.names[0][1]);
    menuItems2.addElement(renderer.names[0][2]);
    if(getSoundEnabled()){
      menuItems2.addElement(renderer.names[0][3]+" "+renderer.names[0][7]);
    }else{
      menuItems2.addElement(renderer.names[0][3]+" "+renderer.names[0][8]);
    }
    menuItems2.addElement(renderer.names[0][4]);
    menuItems2.addElement(renderer.names[0][5]);
    menuItems2.addElement(renderer.names[0][10]);
    menuItems2.addElement(renderer.names[0][6]);
    
    inited                = false;
    stopSelected();
    selectPlayer(4);
  }

  /**
   * Clears the selection and inited, as setupMenu does at its end, without rebuilding the menu.
   */
  public final void refreshView(){
    stopSelected();
    inited          = false;
  }

  /**
   * Only clears the splash canvas key state; it frees no sprite data.
   */
  public final void releaseResources(){
    SplashCanvas.clearKeys();
  }

  private void drawTitle(Graphics g)
  {
      // Draws tilesA, with currentSeqData on top only while confirmShown is set; setupMenu resets
      // confirmShown to false.
      renderer.drawSprite(g, tilesA);
      if(confirmShown){
        renderer.drawSprite(g, currentSeqData);
      }
  }

  private void drawOverlay2(Graphics g){
    // Draws overlayImage through the renderer's plain drawSprite, with no viewport offset, unlike
    // the battle sprites.
    renderer.drawSprite(g, overlayImage);
  }
}
