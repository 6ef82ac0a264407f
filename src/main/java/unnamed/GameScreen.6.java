/*
 * Draws the battle scene and its menus on a 128×128 screen, and drives the end-of-battle
 * transitions from inside the paint pass. paintScene2 layers the director's backdrop, tile
 * markers, unit sprites, overlays, updateBattle's output and short-lived effects. It then advances
 * chained closing animations, and their completion calls finishBattle, resetTurn or endScroll.
 * paintValue and paintItem are per-element callbacks keyed by a type code; they read shared
 * selection fields such as menuIndex, saveSlot, charIndex, activeUnit and activeUnit2 to decide
 * whether and what to draw. Each numeric call draws a single character of a value, picked by its
 * position e.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;


public final class GameScreen extends StageBase {
	/**
	 * Selects whose stats paintValue shows: 53 reads activeUnit2, 16 reads activeUnit; any other
	 * value leaves most stat fields at 0.
	 */
	int mode=0;

    public int[] attackValues = {10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48};
    public int[] baseDamages = {6, 8, 10, 12, 14, 17, 20, 23, 28, 32, 37, 48, 60};
    
    public int[] attackTable = {
        10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100
    };
    
	/**
	 * Ten entries, indexed by activeUnit[cmdRandom] in paintValue type 12, so that index must stay
	 * within 0..9.
	 */
	public int[] expThresholds = {90,220,396,656,1016,1492,2101,2911,3951,5000};
	/**
	 * Indexed by a sprite's cmdMove slot; column 1 is compared with the sprite's slot 4 to decide
	 * when a sprite is hidden or the battle-over sequence may start.
	 */
	int[][] itemSlots = {{0,4},{0,4},{0,4},{1,4},{1,4},{1,4},{1,4},{1,4},{1,4},{0,4},{0,4},{0,4},{1,4},{1,4},{1,4},{1,5},{1,4},{1,4},{1,4}};
  short[][] tileLayer = null;
  /**
   * Indexed as [unit cmdRandom][unit cmdMove][stat]; stats 0 to 4 are each added to a per-unit
   * bonus slot before display, and stats 2 and 3 also reset cmdShake and cmdSet when a stage is
   * left.
   */
  public static short[][][] levelStats;
	boolean paused = false;

	boolean ended = false;
	/**
	 * Each element is a short[] sprite; paintScene2 draws them from the last element to the first.
	 */
	Vector sprites = new Vector();
  int frame;
	SpriteRenderer renderer;
	short[] cursorPos;
	short[] animBuffer;
		int phase = 4;
	short[][] frames = null;
	short[] currentSeq = null;
	short[] banner;
		short[] endSprite;
		short[] equipSlots;
		Vector activeList;
		Vector itemList;
		Vector activeItems;
		int menuIndex = 0;
		int frameIndex;
		int phaseTimer;
		int altRowB;
		int attackFrame;
		int charIndex ;
		int primaryMark ;
		int lastKey;
		
		int countdown;

	int fieldC;
		int fieldD;
		int rightFlag;

		boolean hideFlag = false;
		boolean musicOn = true;
		int saveSlot = 0;

	short[] helpData;
	short[] attackState;
	
	short[] activeUnit;
	short[] altUnit;
	short[] cursorSprite2;
	short[] barSprite;
	short[] barFill;
	short[] cancelSprite;
	short[] closeSprite;
	short[] commandState;
  short[] keyFill;
  /**
   * One-shot sprites; paintScene2 drops each one once its animation has finished.
   */
  Vector effectList = new Vector();

  short[] closeSprite2;

	boolean adjacentFound =false;
	boolean actionPending =false;
	boolean attacked =false;
	boolean selectedUnit =false;

	boolean canAttack =false;
	boolean canMove =false;
	boolean confirmExit =false;
	
	int cursorItem;
		int menuCount ;

		boolean battleOver;
		boolean abort;
		/**
		 * Guards the closing sequences so that stopSelected and setPendingIndex run once, not on
		 * every frame.
		 */
		boolean flagBn = false;

		/**
		 * dropList, hitListB and hitListC hold int[] entries whose first two values are passed to
		 * drawSpriteAtTile as its first two arguments.
		 */
		Vector dropList;
		Vector hitListB;
		Vector hitListC;
		int stageIndex = 0;

		short[] activeUnit2;
		short[] backgroundImage;
		short[] activeUnit3;
		short[] animFrames;
		short[] animLeft;
		short[] animRight;

		boolean aiTurn = false;
		int actionPhase = 0;

	int bannerY;

	boolean cancelled = false;
		boolean defeat = false;
		boolean drawHitC = false;

		short[] overlayImage;
		short[] foregroundImage;
		int layoutIndex;

	/**
	 * Horizontal position of the sliding background in paintAnimation; it starts off screen and
	 * grows by 5 per call.
	 */
	int scrollLimit = -20;
	/**
	 * Compared in paintScene2 against the wrapped closing text's height to decide when endScroll
	 * runs.
	 */
	int cameraOffset2 = 0;

	int battleResult =-1;

	Vector deadQueue = new Vector();
	Vector idleQueue = new Vector();
	Vector commonObjects;
	Vector storedObjects;
	int[] listLayout;
	int[] buttonIcons;
	String[] helpLabels;
	Font font;

	/**
	 * Paint order matters: backdrop first, then tile markers, sprites, overlays, updateBattle,
	 * effects and the closing sequences, so later layers cover earlier ones. The clip is reset to
	 * the full screen before the sprite pass.
	 */
	private void paintScene2(Graphics g) throws Exception {
		g.setClip(0, 0, 128, 128);
		director.paint(g,0,0);

		if (cancelled) {
			for (int j = 0; j < dropList.size(); j++) {
					int[] r = (int[]) dropList.elementAt(j);
				drawSpriteAtTile(g,r[0],r[1],0);
			}		
		}
		if (defeat) {
			for (int j = 0; j < hitListB.size(); j++) {
					int[] r = (int[]) hitListB.elementAt(j);
				drawSpriteAtTile(g,r[0],r[1],1);
			}		
		}
		// The hitListC loop starts at index 1, so the first entry is never drawn here.
		if (drawHitC) {
			for (int j = 1; j < hitListC.size(); j++) {
					int[] r = (int[]) hitListC.elementAt(j);
				drawSpriteAtTile(g,r[0],r[1],1);
			}		
			// tileLayer[layoutIndex] holds flat (dx, dy) pairs, each offset from altUnit's
			// position; a row of 6 values gives k = 3 markers.
			int k=tileLayer[layoutIndex].length/2;
			for (int j=0;j<k;j++) {
				drawSpriteAtTile(g,altUnit[cmdWait]+tileLayer[layoutIndex][j*2],altUnit[cmdTalk]+tileLayer[layoutIndex][j*2+1],2);
			}
		}

		g.setClip(0, 0, 128, 128);
		// Walking backwards gives the last-added sprite the lowest drawing position; sprites whose
		// cmdFlash slot holds 19 were hidden on an earlier frame and are skipped.
		for (int j = sprites.size() - 1; j >= 0; j--) {
			short[] grapes;
			grapes = (short[]) sprites.elementAt(j);
			if(grapes[3]==17)System.gc();
			if(grapes[cmdFlash] == 19)continue;

			renderer.drawSpriteAt(g, grapes, -director.origin[0], -director.origin[1]);

			// Sprites with a positive cmdShake stay visible; the hide rule below only applies once
			// it is zero or less.
			if(grapes[cmdShake]>0)continue;

				// a sprite without strength left is hidden once its final animation has played
				if (grapes[4] != itemSlots[grapes[cmdMove]][1] || grapes[4] == itemSlots[grapes[cmdMove]][1] && renderer.isFinished(grapes))
					grapes[cmdFlash] = 19;
		}
	

		 
		// animFrames plays first, 10 px above activeUnit2; once it has finished, animLeft is shown
		// in its place, with animRight 12 px higher still when selectedUnit is set.
		if(aiTurn&&battleResult==0) {
			if(animFrames!=null&&!renderer.isFinished(animFrames)) {
				renderer.drawSpriteAt(g, animFrames, activeUnit2[cmdShow]-director.origin[0], activeUnit2[cmdHide]-director.origin[1]-10);
			}else {
				renderer.drawSpriteAt(g, animLeft, activeUnit2[cmdShow]-director.origin[0], activeUnit2[cmdHide]-director.origin[1]-10);
				if(selectedUnit){
					renderer.drawSpriteAt(g, animRight, activeUnit2[cmdShow]-director.origin[0], activeUnit2[cmdHide]-director.origin[1]-10-12);
				}
			}
		}
		if (actionPending) {
			renderer. drawSpriteAt(g, attackState, -director.origin[0], -director.origin[1]);			
		}
		if (attacked) {
			renderer. drawSpriteAt(g, altUnit, -director.origin[0], -director.origin[1]);			
		}
		if(adjacentFound){
			renderer. drawSprite(g, helpData);			
		}
		if(canAttack){
			renderer. drawSprite(g, closeSprite2);
		}

		updateBattle(g);


		// Iterating backwards lets removeElementAt run inside the loop without skipping the
		// element that slides into the removed index.
		for (int j = effectList.size() - 1; j >= 0; j--) {
			short[] grapes;
			grapes = (short[]) effectList.elementAt(j);
			renderer. drawSpriteAt(g, grapes, -director.origin[0], -director.origin[1]);			
			if (renderer.isFinished(grapes)) {
				effectList.removeElementAt(j);
			}
		}

		// cursorSprite2 is replayed once per remaining item: starting with cursorItem 0 and
		// menuCount 3 it plays at 0, 1 and 2, and then the counters reset. When actionPhase is 3,
		// endTurn(activeUnit3) follows.
		if(canMove){
			if(!renderer.isFinished(cursorSprite2)){
				renderer. drawSprite(g, cursorSprite2);
			}else{
				 
				if(cursorItem<menuCount-1){
					cursorItem++;
					renderer.initSprite(cursorSprite2, cursorSprite2[4], 1,0, -1, 0);
	 
				}else{
					canMove=false;
					cursorItem=-1;
					menuCount=0;
					
					if(actionPhase==3)
						endTurn(activeUnit3);
				}				
			}			
		}

		// Starts only once activeUnit2 has finished its final animation (or is not in it) and
		// cursorSprite2 is absent or finished. barSprite, cancelSprite and closeSprite then play
		// one after another before the battle is finished and restarted.
		if (battleOver &&(activeUnit2[4] != itemSlots[activeUnit2[cmdMove]][1] || activeUnit2[4] == itemSlots[activeUnit2[cmdMove]][1] && renderer.isFinished(activeUnit2))
				&&(cursorSprite2==null||cursorSprite2!=null&&renderer.isFinished(cursorSprite2))) {
				if(!flagBn){
					flagBn=true;
					stopSelected();
					 
					setPendingIndex(5);
				}				
				renderer. drawSprite(g, barSprite);
				if (renderer.isFinished(barSprite)) {
					renderer. drawSprite(g, cancelSprite);
					if (renderer.isFinished(cancelSprite)){
						renderer. drawSprite(g, closeSprite);
						if (renderer.isFinished(closeSprite)) {
							finishBattle(false);
							restoreSpiritState();
							initBattle(true);
						}
					}				
				}
		}
		// The abort sequence plays barSprite and then barFill; after that it either moves on to
		// the next phase or, on stage 7, scrolls the closing text.
		if(abort &&(cursorSprite2==null||cursorSprite2!=null&&renderer.isFinished(cursorSprite2))){
				renderer. drawSprite(g, barSprite);
				if (renderer.isFinished(barSprite)) {
					if(!flagBn){
						flagBn=true;
						stopSelected();
						 
						setPendingIndex(6);
					}				
					renderer. drawSprite(g, barFill);
						if (renderer.isFinished(barFill)) {
							boolean boolEnd=((stageIndex==7));
							
							if(!boolEnd){
								// Before the next phase, units with cmdCamera 0 get cmdShake and
								// cmdSet refilled from stats 2 and 3 plus their bonus slots. Both
								// queues are restored from their stored copies.
								for(int j=0;j<sprites.size();j++){
									short[] sprite=(short[])sprites.elementAt(j);
									if(sprite[cmdCamera]==0){
									sprite[cmdShake]=(short)(levelStats[sprite[cmdRandom]][sprite[cmdMove]][2]+sprite[cmdUnlock]);
				          sprite[cmdSet]=(short)(levelStats[sprite[cmdRandom]][sprite[cmdMove]][3]+sprite[cmdSave]);
									}
								}
								deadQueue=deepCopy(idleQueue,deadQueue);
								commonObjects=deepCopy(storedObjects,commonObjects);
								phase++;

								resetTurn();
								// Returning early skips the commandState and confirmExit overlays
								// for this frame.
								return;
							}else{
							// last stage: the closing text scrolls until it has passed
							String[] ch=wrapText(font, renderer.names[23],132); 
							renderer. drawSprite(g, closeSprite);					
							// Example: 10 wrapped lines at a 12 px font give (10+2)*12-125 = 19,
							// so endScroll runs once cameraOffset2 passes 19.
							if(cameraOffset2>(ch.length+2)*font.getHeight()-125){
								endScroll();
							}
							}
						}				
				}				
		}
		if(commandState !=null){
			renderer. drawSprite(g, commandState);
		}
		if(confirmExit){
			renderer. drawSprite(g, frames[2]);
		}
  }
		 
	/**
	 * s and w are only used by type 8. For numeric types, e counts characters from the right: with
	 * h = 247, e = 0 draws '7', e = 2 draws '2', and e = 3 draws nothing because the string has
	 * only three characters. Digits index currentSeq by their value.
	 */
	public final void paintValue(Graphics g,int s,int w, int offsetX, int offsetY,int type,int e){
		// Types 22 to 25 mark the save slot matching saveSlot 0 to 3.
		if(type==22){
			if(saveSlot==0)
				renderer. drawSpriteAt(g, banner, offsetX,offsetY);
		}else if(type==23){
			if(saveSlot==1)
				renderer. drawSpriteAt(g, banner, offsetX,offsetY);
		}else if(type==24){
			if(saveSlot==2)
				renderer. drawSpriteAt(g, banner, offsetX,offsetY);
		}else if(type==25){
			if(saveSlot==3)
				renderer. drawSpriteAt(g, banner, offsetX,offsetY);				
		}
		else if (type==48) {
			if(!hideFlag)
				renderer. drawSpriteAt(g, banner, offsetX,offsetY);			
		}else if (type==49) {
			if(hideFlag)
				renderer. drawSpriteAt(g, banner, offsetX,offsetY);			
		}else if (type==29) {
			if(!hideFlag)
				renderer. drawSpriteAt(g, banner, offsetX,offsetY);			
		}else if (type==11) {
			int h=0;
			// Shows activeUnit[cmdRandom] + 1, and only in mode 16; otherwise h stays 0 and draws
			// "0".
			if(mode==16)h=activeUnit[cmdRandom]+1;
			if(h<0)return;
			if(String.valueOf(h).length()>e)	{
				String n=String.valueOf(h);
				char ch=n.charAt(n.length()-e-1);
				renderer.drawText(g, null, offsetX, offsetY, 23,currentSeq[(int)(ch-'0')], 0);								
			}			
		}
		 else if (type == 1) {
					int h = 0;
					if (mode == 53)
						h = levelStats[activeUnit2[cmdRandom]][activeUnit2[cmdMove]][0] + activeUnit2[cmdTake];
					else if (mode == 16)
						h = levelStats[activeUnit[cmdRandom]][activeUnit[cmdMove]][0] + activeUnit[cmdTake];
					if (h < 0)
						return;
					if (String.valueOf(h).length() > e) {
						String n = String.valueOf(h);
						char ch = n.charAt(n.length() - e - 1);
						renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[(int) (ch - '0')], 0);
					}
				 } else if (type == 2) {
					int h = 0;
					if (mode == 53)
						h = levelStats[activeUnit2[cmdRandom]][activeUnit2[cmdMove]][1] + activeUnit2[cmdUpgrade];
					else if (mode == 16)
						h = levelStats[activeUnit[cmdRandom]][activeUnit[cmdMove]][1] + activeUnit[cmdUpgrade];
					if (h < 0)
						return;
					if (String.valueOf(h).length() > e) {
						String n = String.valueOf(h);
						char ch = n.charAt(n.length() - e - 1);
						renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[(int) (ch - '0')], 0);
					}
				 } else if (type == 3) {
					int h = 0;
					if (mode == 53) {
						h = levelStats[activeUnit2[cmdRandom]][activeUnit2[cmdMove]][2] + activeUnit2[cmdUnlock];
						if (h < 0)
							return;
						if (String.valueOf(h).length() > e) {
							String n = String.valueOf(h);
							char ch = n.charAt(n.length() - e - 1);
							renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[(int) (ch - '0')], 0);
						}
					} else if (mode == 16) {
						h = levelStats[activeUnit[cmdRandom]][activeUnit[cmdMove]][2] + activeUnit[cmdUnlock];
						if (h < 0)
							return;
						// Both halves are capped at 999, so the text is at most "999/999"; '/' is
						// drawn with currentSeq[11].
						if (h > 999)
							h = 999;
						short ss = activeUnit[cmdShake];
						if (ss > 999)
							ss = 999;
						if (String.valueOf(ss + "/" + h).length() > e) {
							String n = String.valueOf(ss + "/" + h);
							char ch = n.charAt(n.length() - e - 1);
							int ii = ch == '/' ? 11 : (int) (ch - '0');
							renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[ii], 0);
						}
					}
				 } else if (type == 4) {
					int h = 0;
					if (mode == 53) {
						h = levelStats[activeUnit2[cmdRandom]][activeUnit2[cmdMove]][3] + activeUnit2[cmdSave];
						if (h < 0)
							return;
						if (String.valueOf(h).length() > e) {
							String n = String.valueOf(h);
							char ch = n.charAt(n.length() - e - 1);
							renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[(int) (ch - '0')], 0);
						}
					} else if (mode == 16) {
						h = levelStats[activeUnit[cmdRandom]][activeUnit[cmdMove]][3] + activeUnit[cmdSave];
						if (h < 0)
							return;
						// When isSolid(activeUnit) holds, both values are hidden as "???/???", and
						// each '?' is drawn with currentSeq[9].
						if (isSolid(activeUnit))
							h = -1;
						String n = (h == -1) ? ("???" + "/" + "???") : (activeUnit[cmdSet] + "/" + h);
						if (n.length() > e) {
							char ch = n.charAt(n.length() - e - 1);
							if (ch == '?') {
								int ii = ch == '/' ? 11 : 9;
								renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[ii], 0);
							} else {
								int ii = ch == '/' ? 11 : (int) (ch - '0');
								renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[ii], 0);
							}
						}
					}
				 } else if (type == 5) {
					int h = 0;
					if (mode == 53)
						h = levelStats[activeUnit2[cmdRandom]][activeUnit2[cmdMove]][4] + activeUnit2[cmdLoad];
					else if (mode == 16)
						h = levelStats[activeUnit[cmdRandom]][activeUnit[cmdMove]][4] + activeUnit[cmdLoad];
					if (h < 0)
						return;
					if (String.valueOf(h).length() > e) {
						String n = String.valueOf(h);
						char ch = n.charAt(n.length() - e - 1);
						renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[(int) (ch - '0')], 0);
					}
				} else if (type == 12) {
					// Text is cmdGive over the threshold, for example cmdGive 150 with cmdRandom 1
					// gives "150/220". The threshold is 0 unless cmdCamera is 0.
					int h = 0;
					if (activeUnit[cmdCamera] == 0)
						h = expThresholds[activeUnit[cmdRandom]];
					if (h < 0)
						return;
					String n = activeUnit[cmdGive] + "/" + h;
					if (n.length() > e) {
						char ch = n.charAt(n.length() - e - 1);
						int ii = ch == '/' ? 11 : (int) (ch - '0');
						renderer.drawText(g, null, offsetX, offsetY, 23, currentSeq[ii], 0);
					}
				} else if (type==7) {
			if(helpLabels.length>e){
				// phaseTimer 0 and 1 pick frames 0 and 1 of text group 21; 2 and 3 share frame 2;
				// other values draw nothing.
				if(phaseTimer==0)renderer.drawText(g, null, offsetX, offsetY, 21,0, 0);
				else   		if(phaseTimer==1)renderer.drawText(g, null, offsetX, offsetY, 21,1, 0);
				else   		if(phaseTimer==2||phaseTimer==3)renderer.drawText(g, null, offsetX, offsetY, 21,2, 0);
				
			}
		} else if (type==101) {
			renderer. drawSpriteAt(g, cursorPos, offsetX, offsetY); 
		} else if (type == 80) {
				if(e==charIndex)
					renderer. drawSpriteAt(g, endSprite, offsetX, offsetY);
		} else if (type == 30 || type == 31 || type == 32 || type == 33
		|| type == 34 || type == 35 || type == 36 || type == 37) {
			// marks for the primary and the last chosen entry
			if(primaryMark==type-30){
				// Entries 6 and 7 use banner as their primary mark; the others use endSprite. The
				// lastKey mark can overlay the same entry.
				if(primaryMark!=6&&primaryMark!=7){
					renderer. drawSpriteAt(g, endSprite, offsetX, offsetY);
				}else {
					renderer. drawSpriteAt(g, banner, offsetX, offsetY);	
				}
			}

			if(lastKey==type-30)
				renderer. drawSpriteAt(g, equipSlots, offsetX, offsetY);
		} else if (type == 50 || type == 51 || type == 52 || type == 53 || type == 54 || type == 55) {
				// The index is bounded by activeList's size, while the sprite is read from
				// activeItems.
				if(type-50<activeList.size()&&activeItems!=null){
 					short[] sprite=(short[])activeItems.elementAt(type-50);
		 				renderer. drawSpriteAt(g, sprite, offsetX, offsetY);
		 		}
		} else if (type==70) {
				if(e<activeList.size()){
					short[] sprite=(short[])itemList.elementAt(e);
	 
					renderer. drawSpriteAt(g, sprite, offsetX, offsetY);
			}
		} else if (type == 60) {
	 
				short[] sprite=(short[])itemList.elementAt(charIndex);
										
					renderer. drawSpriteAt(g, sprite, offsetX, offsetY);
		} else if (type == 61) {
			renderer. drawSpriteAt(g, endSprite, offsetX, offsetY);
	} else if (type == 113) {
		// Types 109 to 114 map to menuIndex 0 to 5 and mark the current menu row.
		if (menuIndex==4)
			renderer. drawSpriteAt(g, banner, offsetX, offsetY);

		} else if (type == 111) {
		if (menuIndex==2)
			renderer. drawSpriteAt(g, banner, offsetX, offsetY);

		} else if (type == 114) {
		if (menuIndex==5)
			renderer. drawSpriteAt(g, banner, offsetX, offsetY);

		} else if (type == 112) {
		if (menuIndex==3)
			renderer. drawSpriteAt(g, banner, offsetX, offsetY);

		} else if (type == 110) {
		if (menuIndex==1)
			renderer. drawSpriteAt(g, banner, offsetX, offsetY);

		} else if (type == 109) {
		if (menuIndex==0)
			renderer. drawSpriteAt(g, banner, offsetX, offsetY);

		} else if (type==6) {
			renderer.drawText(g, null, offsetX, offsetY, 20,2, 0);
		} else if (type==8) {
			// A new keyFill sprite is built from activeUnit[3] on every call and drawn at the s, w
			// offset.
			keyFill = renderer.createSprite(0, 0, activeUnit[3], 1, 2, 0, -1, 0);
			renderer. drawSpriteAt(g, keyFill, s + offsetX, w + offsetY);
		}
		else if (type == 62) {
							if(countdown==0&&rightFlag==0)
								renderer. drawSpriteAt(g,banner,offsetX,offsetY);				
					
						}else if (type == 63) {
							if(countdown==1&&rightFlag==0)
								renderer. drawSpriteAt(g,banner,offsetX,offsetY);			
						}else if (type == 64) {
							if(rightFlag==1)
								renderer. drawSpriteAt(g,banner,offsetX,offsetY+fieldC*listLayout[5]+listLayout[5]/2);			
						}
  else if (type==27) {
    if(!musicOn)
        renderer. drawSpriteAt(g,banner,offsetX,offsetY+fieldC*listLayout[5]+listLayout[5]/2);        
  } else if (type==28) {
    if(musicOn)
        renderer. drawSpriteAt(g,banner,offsetX,offsetY+fieldD*buttonIcons[5]+buttonIcons[5]/2);        
  }
		
	}
	/**
	 * Restores the full 128×128 clip afterwards, so later draws are not cut to the box.
	 */
	private static void fillBox(Graphics g, int x, int y, int sx, int sy) {
		g.setClip(x, y, sx, sy);
		g.setColor(0xEED1A4);
		g.fillRect(x, y, sx, sy);
		g.setClip(0, 0, 128, 128);
	}
	
	public final void paintItem(Graphics g,short[] item, int x, int y, int offsetX, int offsetY, int sx, int sy,int type,int e) {
		if (type == -1) {
			// Draws four facing layers in a fixed order, alternating overlayImage and
			// foregroundImage, so the later ones cover the earlier ones.
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 2, 18, overlayImage);
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 1, 17, foregroundImage);
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 3, 17, foregroundImage);
			drawFacingSprite(g, e, x + offsetX, y + offsetY, 3, 18, overlayImage);

		} else if (type == 101) {
			// bar background, then the scaled part in red
			g.setClip(0, 0, 128, 128);
			// Draws a black background of full width sx, then a red part whose width comes from
			// scaleValue.
			SpriteRenderer.fillColorRect(g, offsetX, offsetY, sx, sy, 0);
			SpriteRenderer.fillColorRect(g, offsetX, offsetY, scaleValue(sx), sy, 0xFF0000);
				return;
		} else if (type == 102) {
			short[] h= renderer.createSprite(x + offsetX, y + offsetY, 23, 10, 1, 0,-1, 0);
			renderer.drawSprite(g, h);
		} else if (type == 103) {
							// Splits item[16] into digits: for 347, type 103 draws 3, 104 draws 4
							// and 106 draws 7. For 47 they draw 4 and 7, and 106 draws nothing. A
							// value of 0 draws nothing because n must be positive.
							int n=0;
							if(item[16]<10)
								n=item[16];
							else if(item[16]<100)
								n=(int)(item[16]/10);
							else
								n=(int)(item[16]/100);
							if(n>0){
								short[] ten= renderer.createSprite(x + offsetX, y + offsetY, 29, n, 1, 0,-1, 0);
								renderer.drawSprite(g, ten);											
							}
	
		} else if (type == 104) {
							int n=0;
							if(item[16]<10) return;
							else if(item[16]<100) n=(int)(item[16]%10);
							else n=(int)(item[16]%100/10);
							if(n>=0){
								short[] ten= renderer.createSprite(x + offsetX, y + offsetY, 29, n, 1, 0,-1, 0);
								renderer.drawSprite(g, ten);											
							}
	
		} else if (type == 105) {
							// Frame 1 of group 24 is shown when item[17] is 0, and frame 2
							// otherwise.
							short[] ten= renderer.createSprite(x + offsetX, y + offsetY, 24, item[17]==0?1:2, 1, 0,-1, 0);
							renderer.drawSprite(g, ten);
		} else if (type == 106) {
							if(item[16]<10) return;
							else if(item[16]<100) return;
							else {
								int n=item[16]%100%10;									
							short[] ten= renderer.createSprite(x + offsetX, y + offsetY, 29, n, 1, 0,-1, 0);
							renderer.drawSprite(g, ten);
							}
	
		} else if (type == 107) {
			
			// Same highlight as fillBox, written out here; types 108 to 111 highlight the row
			// matching attackFrame, phaseTimer, altRowB or bannerY.
			if (frameIndex == e) {
				g.setClip(offsetX+x, offsetY+y, sx, sy);
				g.setColor(0xEED1A4);
				g.fillRect(offsetX+x, offsetY+y, sx, sy);
				g.setClip(0, 0, 128, 128);
			}
		} else if (type == 108) {
			if (attackFrame == e) {
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		} else if (type == 109) {
			if (phaseTimer == e) {
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		} else if (type == 110) {
			if(altRowB == e){
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		} else if (type == 111) {
			if (bannerY == e) {
				fillBox(g, offsetX+x, offsetY+y,sx, sy);
			}
		}
	}
	/**
	 * Scales e by frame out of 1800: with e = 60 and frame = 900 it returns 30, half the bar.
	 */
	private int scaleValue(int e) {
		int n=(e*frame/1800);
		return n;
	}

	public final void paintAnimation(Graphics g, int offsetY, int animType) {
		switch (animType) {
			case 101 :				
					// Drawing stops once scrollLimit reaches 148, but the counter keeps growing.
					// From -20, the image is drawn at -20, -15 and so on up to 145, which is 34
					// frames.
					if(scrollLimit<148)
					renderer.drawSpriteAt(g, backgroundImage , scrollLimit, offsetY);
				 	scrollLimit = scrollLimit + 5;
			return;
		}
	}
}
