import javax.microedition.lcdui.Graphics;

// Draws the visible actors with their name tags and bars, the prompts above
// the first actor, the rising popup labels and the centred message.
public class BattleEngine
{

    public static  int                healthBar                = 0;
    public static  short              bestTimes[]              = new short[20];

    public static boolean             finished                = false, 
                                             canContinue             = false;
    public static  byte               cursorIndex             = -1;
    public Sprite               extraSprite            = null, 
                                              cursorSprite           = null;
    public boolean                dirty                  = false;
    public static boolean             exiting                 = false;
    int                         levelUpFlag             = 0;
    /**
     * Per-cell id lists for the 30 screen cells; only indices 0..29 are filled. A cell holds at
     * most 15 ids, so no more than 15 actors may land in one cell and its neighbours in a frame.
     */
    int                         groupMembers[][]           = new int[40][0xf];
    /**
     * Fill count of each groupMembers row, and the next free slot in it.
     */
    int                         cellCounts[]              = new int[40];
    Sprite                      actorSlots[]             = new Sprite[50];
    Sprite                      auxSprites[]             = new Sprite[8];

    public short  entityIds[]    = new short[200];
    public byte   entityTypes[]  = new byte[200];
    public int    posX[]         = new int[200];
    public int    posY[]         = new int[200];

    public int    entityState2[]      = new int[200];
    public int    entityParam[]       = new int[200];
    public byte   animFrame[]         = new byte[200];
    public byte   facing[]            = new byte[200];

    public byte   alive[]             = new byte[200];
    public short  hitPoints[]    = new short[200];
    public byte   animTimer[]    = new byte[200];
    public byte   energy2[]      = new byte[200];
    public int    entityScore[]     = new int[200];
    public byte   entityState[]       = new byte[200];
    public byte   levelData[][];
    public byte   entryWeights[][];
    public byte   itemSlots[][];
    public int activeItem, lastIndex;

    byte bufferData[];
    int entityCount, cpuAttacks;
    short hoverIndex, cursorY;
    byte popupTimers[];

    String labels[];
    int labelX[], labelY[];
    int labelTypes[];
    public String characterNames[];

    static final int
            DEFAULT_LAYER                             = 3;

    int animIndex;
    public static int viewX;
    public static int viewY;
    int frameIndex;

    /**
     * Runs once per frame. It reads the camera, sorts, rebuilds the cell lists, draws every actor
     * near the 176x208 screen, then the prompts, popups and centred message. Later draws cover
     * earlier ones.
     */
    public void render(Graphics g) {
        int barWidth;
        int barX;

        int rowsIndex,
                columnIndex,
                animStateVal,
                charVal;
        byte animVal;

        viewX                  = Game.camera.cameraX;
        viewY                  = Game.camera.cameraY;
        
        // Counts must start at zero each frame, or ids from earlier frames pile up past the 15
        // slots of a row.
        for(int i = 0; i < 40; i++)
        	cellCounts[i] = 0;

        // Both passes walk entityIds in the order sortUnitsByY leaves, so an actor drawn later
        // covers earlier ones.
        sortUnitsByY();
        for(int i = 0; i < entityCount; i++)
        {
            short id = entityIds[i];
            int x2 = posX[id] - viewX,
                    y2 = posY[id] - viewY;

            byte type = entityTypes[id];
            // Vertical cull with a 32 px margin around the 208 px screen height. Types 0 and 39
            // are never culled.
            if((y2 > 208 || y2 < -32) && type != 39 && type != 0) continue;
            
            
            // Horizontal cull with the same margin. Type 47 is exempt here, so a long run whose
            // left end is off screen still draws its visible pieces.
            if((x2 < -32 || x2 > 176) && type != 47 && type != 39 && type != 0) {
            	continue;
            }

            // Types 40, 42 and 50 are drawn in this first pass, so every actor from the second
            // pass covers them.
            switch(type)
            {
            case 40:
            	// Two frames per chapter, and the odd one is used while alive is positive. Chapter
            	// 3 gives frame 4, or 5 when alive.
            	actorSlots[40].frame = (Game.chapter - 1) << 1;
            	if(alive[id] > 0) actorSlots[40].frame++;
            	actorSlots[40].setPosition(x2, y2);
            	actorSlots[40].drawClipped(g);
            	break;
            	
            case 42:
            	actorSlots[42].setPosition(x2, y2);
            	// Same two-frames-per-chapter layout, with animFrame picking the frame within the
            	// pair.
            	actorSlots[42].frame = animFrame[id] + ((Game.chapter - 1) << 1);	
            	actorSlots[42].draw(g);
            	break;
            
            case 50 :
            	Game.spriteSlot.setPosition((short) x2, (short) y2);
            	Game.spriteSlot.frame = 3;
            	
            	Game.spriteSlot.draw(g);
            	break;
            }
        }
        
        //Register each actor in the 32-pixel screen cells around it, then draw it.
        for(int i = 0; i < entityCount; i++)
        {
            short id = entityIds[i];
            int x2 = posX[id] - viewX,
                    y2 = posY[id] - viewY;

            animVal                  = animFrame[id];

            byte type = entityTypes[id];
            if((y2 > 208 || y2 < -32) && type != 39 && type != 0) continue;
            
            
            if((x2 < -32 || x2 > 176) && type != 47 && type != 39 && type != 0) {
            	continue;
            }

            //Add the actor to its own cell and to the eight cells around it.
            if(type < 29) {
            	// rowsIndex comes from x and runs 0..4 on screen, since 176>>5 is 5.
            	rowsIndex                 = x2>>5;
            	// columnIndex uses the bottom of the frame, y2 plus its height, and runs 0..5. For
            	// x2=70, y2=100 and height 30, that gives rowsIndex 2, columnIndex 4 and cell 22.
            	columnIndex                 = (y2 + actorSlots[entityTypes[id]].height[getFrameOffset(id)])>>5;
            	
            	// The grid is 5 wide by 6 high, so cell indices stay within 0..29 of the 40 rows.
            	// Only types below 29 are registered.
            	if(rowsIndex > -1 && columnIndex > -1 && rowsIndex < 5 && columnIndex < 6) {
            		// entityScore is set to the actor's own cell index; off-grid actors get 0, the
            		// same value as the top-left cell.
            		entityScore[id] = columnIndex * 5 + rowsIndex;
	            	groupMembers[columnIndex * 5 + rowsIndex][cellCounts[rowsIndex + columnIndex * 5]] = id;
	            	cellCounts[rowsIndex + 5 * columnIndex]++;
	            	
	            	// Each guard keeps the neighbour inside the grid. rowsIndex < 4 allows a right
	            	// neighbour, and columnIndex < 5 allows one below.
	            	if(rowsIndex > 0) {
	            		groupMembers[columnIndex * 5 + (rowsIndex - 1)][cellCounts[rowsIndex - 1 + columnIndex * 5]] = (byte)id;
	            		cellCounts[rowsIndex - 1 + 5 * columnIndex]++;
	            	}
	            	
	            	if(rowsIndex > 0 && columnIndex > 0) {
	            		groupMembers[(columnIndex - 1) * 5 + (rowsIndex - 1)][cellCounts[rowsIndex - 1 + (columnIndex - 1) * 5]] = (byte)id;
	            		cellCounts[rowsIndex - 1 + 5 * (columnIndex - 1)]++;
	            	}
	            	
	            	if(columnIndex > 0) {
	            		groupMembers[(columnIndex - 1) * 5 + rowsIndex][cellCounts[rowsIndex + (columnIndex - 1) * 5]] = (byte)id;
	            		cellCounts[rowsIndex + 5 * (columnIndex - 1)]++;
	            	}
	            	
	            	if(columnIndex > 0 && rowsIndex < 4) {
	            		groupMembers[(columnIndex - 1) * 5 + (rowsIndex + 1)][cellCounts[rowsIndex + 1 + (columnIndex - 1) * 5]] = (byte)id;
	            		cellCounts[rowsIndex + 1 + 5 * (columnIndex - 1)]++;
	            	}
	            	
	            	if(rowsIndex < 4) {
	            		groupMembers[(columnIndex) * 5 + (rowsIndex + 1)][cellCounts[rowsIndex + 1 + (columnIndex) * 5]] = (byte)id;
	            		cellCounts[rowsIndex + 1 + 5 * columnIndex]++;
	            	}
	            	
	            	if(rowsIndex < 4 && columnIndex < 5) {
	            		groupMembers[(columnIndex + 1) * 5 + (rowsIndex + 1)][cellCounts[rowsIndex + 1 + (columnIndex + 1) * 5]] = (byte)id;
	            		cellCounts[rowsIndex + 1 + 5 * (columnIndex + 1)]++;
	            	}
	            	
	            	if(columnIndex < 5) {
	            		groupMembers[(columnIndex + 1) * 5 + rowsIndex][cellCounts[rowsIndex + (columnIndex + 1) * 5]] = (byte)id;
	            		cellCounts[rowsIndex + 5 * (columnIndex + 1)]++;
	            	}
	            	
	            	if(columnIndex < 5 && rowsIndex > 0) {
	            		groupMembers[(columnIndex + 1) * 5 + (rowsIndex - 1)][cellCounts[rowsIndex - 1 + (columnIndex + 1) * 5]] = (byte)id;
	            		cellCounts[rowsIndex - 1 + 5 * (columnIndex + 1)]++;
	            	}
            	}
            	else entityScore[id] = 0;
            }
            
           
            switch(type)
            {
            case 0 :
            {
                actorSlots[type].setPosition((short) x2, (short) y2);
                actorSlots[type].frame = getFrameOffset(id);
                actorSlots[type].drawClipped(g);
                
                // itemSlots[0][0] of -1 means no overlay; otherwise itemSlots[0][1] picks the aux
                // sprite, drawn with the actor's frame.
                if(itemSlots[0][0] != -1) {
                	auxSprites[itemSlots[0][1]].setPosition((short) x2, (short) y2);
                	auxSprites[itemSlots[0][1]].frame = getFrameOffset(id);
                	auxSprites[itemSlots[0][1]].drawClipped(g);
                }

                if(cursorIndex > -1) {
                    // getCollisionByte index 0 and 1 give an anchor point in the frame. The cursor
                    // sits 4 px left of it, and cursorIndex -1 hides it.
                    cursorSprite.setPosition((short) (x2 + getCollisionByte(type, (short) getFrameOffset(id), (short) 0)) - 4, (short) (y2 + getCollisionByte(type, (short) getFrameOffset(id), (short) 1)));
                    cursorSprite.frame = cursorIndex;
                    cursorSprite.drawClipped(g);
                }

                if(finished)
                {
                    // The finished marker is frame 2 of slot 36, placed 2 px left and 5 px below
                    // the same anchor.
                    actorSlots[36].setPosition((short) (x2 + getCollisionByte(type, (short) getFrameOffset(id), (short) 0)) - 2, (short) (y2 + getCollisionByte(type, (short) getFrameOffset(id), (short) 1) + 5));
                    actorSlots[36].frame = 2;
                    actorSlots[36].drawClipped(g);
                }
                if(canContinue)
                {
                	extraSprite.setPosition((short) (x2 + getCollisionByte(type, (short) getFrameOffset(id), (short) 0)), (short) (y2 + getCollisionByte(type, (short) getFrameOffset(id), (short) 1)));
                	// One frame per chapter, starting at 0 for chapter 1.
                	extraSprite.frame = Game.chapter-1;
                    extraSprite.drawClipped(g);
                }
            } break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                actorSlots[type].setPosition((short) x2, (short) y2);
                actorSlots[type].frame = getFrameOffset(id);
                actorSlots[type].drawClipped(g);
                break;
            }
            case 8:
            {
                actorSlots[type].setPosition((short) x2, (short) y2);
                actorSlots[type].frame = getFrameOffset(id);
                actorSlots[type].drawClipped(g);
                barWidth = 20;
                // Centres the 20 px bar on the frame's box, using x, offsetX and width.
                barX = (actorSlots[type].x + actorSlots[type].offsetX[actorSlots[type].frame]) + ((actorSlots[type].width[actorSlots[type].frame] - barWidth) / 2);
                y2 = (y2 + 5);
                // 500 hit points fill the bar. For 250 hit points, 10 px are green and 10 px are
                // red.
                animStateVal = (barWidth * healthBar)/250;
                charVal = (barWidth * hitPoints[id])/500;
                g.setColor(0xff0000);
                g.fillRect(barX + charVal, y2, barWidth - charVal, 2);
                g.setColor(0x00ff00);
                g.fillRect(barX, y2, charVal, 2);
                break;
            }
            case 9:
            {
            	actorSlots[37].setPosition((short) x2 + 12, (short) y2 + 22);
               	// The rear frame counts down while the front frame counts up, so the two move in
               	// opposite directions. frameIndex advances once per type-9 actor drawn and wraps
               	// after 5.
               	actorSlots[37].frame = 5-frameIndex;
               	actorSlots[37].drawClipped(g);
               	
               	actorSlots[type].setPosition((short) x2, (short) y2);
               	actorSlots[type].frame = getFrameOffset(id);
               	actorSlots[type].drawClipped(g);

               	actorSlots[37].setPosition((short) x2 + 2, (short) y2 + 22);
               	actorSlots[37].frame = frameIndex;
               	actorSlots[37].drawClipped(g);
               
               	frameIndex++;
               	if(frameIndex > 5) frameIndex = 0;

               	barWidth = 20;
                barX = (actorSlots[type].x + actorSlots[type].offsetX[actorSlots[type].frame]) + ((actorSlots[type].width[actorSlots[type].frame] - barWidth) / 2);
                y2 -= 2;
                // healthBar fills this bar at 250: 125 gives 10 of 20 px white.
                animStateVal = (barWidth * healthBar)/250;

                // Restores the full-screen clip before the plain fills.
                g.setClip(0, 0, 176, 208);
                
                //Render the upper bar, filled by healthBar.
                g.setColor(0xbbbb00);
                g.fillRect(barX + animStateVal, y2, barWidth - animStateVal, 2);
                g.setColor(0xffffff);
                g.fillRect(barX, y2, animStateVal, 2);
                
                // The health bar sits 4 px above the upper bar and fills at 1000 hit points, half
                // the rate of type 8.
                y2 -= 4;
                
                //Render the green/red health bar.
                charVal = (barWidth * hitPoints[id])/1000;
	            g.setColor(0xff0000);
                g.fillRect(barX + charVal, y2, barWidth - charVal, 2);
                g.setColor(0x00ff00);
                g.fillRect(barX, y2, charVal, 2);
	            
                break;
            }
            case 14:
            case 25:
            case 27:
            {
                actorSlots[type].setPosition(x2, y2);
                actorSlots[type].frame = animVal;
                actorSlots[type].drawClipped(g);
                break;
            }
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 49:
            {
                actorSlots[type].setPosition((short) x2, (short) y2);
                actorSlots[type].frame = animVal;
                actorSlots[type].draw(g);

                // Type 24 gets no name tag.
                if(type != 24) {
                	g.setFont(Game.defaultFont);

                	String lookVal;
                	int xCentre = 0;

                	//Render the name above the actor.
                	if(type == 20 && !exiting) {
                		// Type 20 uses name 10 only while not exiting; otherwise it falls through
                		// to characterNames[5].
                		lookVal = characterNames[10];
                		xCentre = (
                    			getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                            	)>>1;
                	}
                	else if(type != 49) {
                		// Types 15..23 map to names 0..8. The tag is centred on the midpoint of
                		// getCollisionByte index 0 and 2; values 4 and 24 give x2+14.
                		lookVal = characterNames[type-15];
                    	xCentre = (
                    			getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                            	)>>1;
                	}
                	else {
                		lookVal = characterNames[9];
                		// Type 49 uses a fixed 10 px centre instead of collision data.
                		xCentre = 10;
                	}
                
                	Game.drawShadowText(g, lookVal, x2 + xCentre, y2-5, Graphics.BOTTOM | Graphics.HCENTER, 0xffff00, 0x000000);
                }

                //Render a blinking exclamation mark above the actor when its conditions call for it.
                switch(type)
                {
                case 15:
                {
                	// In cases 15 to 19 the condition hides the mark and breaks early. In cases 20
                	// to 23 and 49 the condition shows it.
                	if(Game.achievements[0][4] &&
                			(
                			(!Game.unlocked[1][0] && !Game.unlocked[1][1] && !Game.unlocked[1][2] && !Game.unlocked[1][3]) ||
                			Game.achievements[0][5]) &&
                			(
                			(!Game.unlocked[1][0] && !Game.unlocked[1][1] && !Game.unlocked[1][2] && !Game.unlocked[1][3]) ||
                			Game.achievements[0][3]) &&
                			!Game.takeCard(8, 0, false) &&
                			exiting)
                	{
                		break;
                	}
                	// The mark is red one frame in four and yellow otherwise.
                	Game.drawShadowText(g, "!", x2 + ((
                			                  		getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                			                          )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                    break;
                }
                case 16:
                {
                	// Hidden only when nothing findMergeable returns is available and either none
                	// of unlocked[1][0..3] is set or achievements[10][2] is set.
                	if(((!Game.unlocked[1][0] && !Game.unlocked[1][1] && !Game.unlocked[1][2] && !Game.unlocked[1][3]) ||
                			Game.achievements[10][2]) && Game.findMergeable() == -1) {
                		break;
                	}
                	Game.drawShadowText(g, "!", x2 + ((
                			getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                            )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	break;
                }
                case 18:
                {
                	// Hidden only while exiting, with the quest not done and neither card 8/1 nor
                	// 8/4 held.
                	if(!Game.questDone && Game.achievements[1][4] &&
                			!Game.takeCard(8, 1, false) && !Game.takeCard(8, 4, false) &&
                			(!Game.achievements[6][0] || Game.achievements[1][3]) &&
                				exiting) {
	                	
                		break;
                	}
                	Game.drawShadowText(g, "!", x2 + ((
                			getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                            )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	break;
                }
                case 19:
                {
                	// Hidden when card 8/2 is not held and either trainCount is below 10 or
                	// achievements[2][3] is unset.
                	if(Game.achievements[2][4] && !Game.takeCard(8, 2, false) &&
                			(Game.trainCount < 10 || !Game.achievements[2][3])) {
                		break;
                	}
                	Game.drawShadowText(g, "!", x2 + ((
                			getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                            )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	break;
                }
                case 20:
                {
                	// While not exiting, the mark shows after a level change or once 10 ticks have
                	// passed since lastTick.
                	if((exiting && (!Game.achievements[3][2] || Game.takeCard(8, 3, false))) ||
                			(!exiting &&
                			(Game.lastLevel != Game.level || Game.tickCount - Game.lastTick >= 10))) {
                		Game.drawShadowText(g, "!", x2 + ((
                			getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                            )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);	
                	}
                	break;
                }
                case 21:
                {
                	if(!Game.achievements[4][3] || (Game.achievements[4][1] && !Game.achievements[4][2])) {
                		Game.drawShadowText(g, "!", x2 + ((
                				getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                                )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                case 22:
                {
                	if(!Game.achievements[5][0] || !exiting) {
                		Game.drawShadowText(g, "!", x2 + ((
                				getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                                )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                case 23:
                {
                	if(!Game.achievements[6][3] || Game.achievements[6][2]) {
                		Game.drawShadowText(g, "!", x2 + ((
                				getCollisionByte(type, animVal, (short) 2) + getCollisionByte(type, animVal, (short) 0)
                                )>>1), y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                case 49:
                {
                	if(!Game.achievements[9][0]) {
                		Game.drawShadowText(g, "!", x2 + 10, y2 - 20, Graphics.BOTTOM | Graphics.HCENTER, (Game.frameCounter & 3) == 0 ? 0xff0000 : 0xffff00, 0x000000);
                	}
                	break;
                }
                }
                
                break;
            }
            case 26:
            case 29:
            case 30:
            {
                actorSlots[type].setPosition((short) x2, (short) y2);
                actorSlots[type].frame = 0;
                actorSlots[type].drawClipped(g);
                break;
            }
            case 28:
            {
            	actorSlots[type].setPosition(x2, y2);
                actorSlots[type].frame = animVal;
                actorSlots[type].drawClipped(g);
              
                g.setClip(0, 0, 176, 208);
                
                if(dirty) {
                	// Uses the same one-in-four red/yellow blink as the marks.
                	if((Game.frameCounter & 3) == 0) g.setColor(0xffff00);
                	else g.setColor(0xff0000);
                
                	g.setFont(Game.boldFont);
                	g.drawString((Game.strings[117]), x2 + 16, y2 - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
                
                break;
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            {
            	// Type 36 in entityState 6 is not drawn at all.
            	if(type == 36 && entityState[id] == 6) break;
                
            	actorSlots[type].setPosition((short) x2, (short) y2);
                actorSlots[type].frame = animVal;
                actorSlots[type].drawClipped(g);
                
            	break;
            }	
            case 37:
            case 38:
            case 44:
            {
                actorSlots[type].setPosition(x2, y2);
                actorSlots[type].frame = animVal;
                actorSlots[type].drawClipped(g);
                break;
            }
            //Draw the start piece, the middle pieces and the end piece, horizontally or vertically by facing.
            case 39:
            {
                // The piece at animTimer is drawn first with frame base +8. Frames are alive +
                // 12*facing, plus 0, 4 or 8 for the three piece kinds. Facing 0 lays the pieces
                // out horizontally and any other value vertically, in 16 px steps.
                actorSlots[39].frame = alive[id] + 12 * facing[id] + 8;
                actorSlots[39].setPosition(x2 + ((facing[id] == 0? animTimer[id] : 0))*16, y2 + ((facing[id] == 0? 0 : animTimer[id]))*16);
                actorSlots[39].drawClipped(g);

                // The middle pieces fill the cells strictly between energy2 and animTimer. For
                // energy2=1 and animTimer=4, cells 2 and 3 get +4, cell 4 gets +8 and cell 1 gets
                // +0.
                for(int k = energy2[id] + 1; k < animTimer[id]; k++)
                {
                    actorSlots[39].frame = alive[id] + 12 * facing[id] + 4;
                    actorSlots[39].setPosition(x2 + ((facing[id] == 0? k : 0))*16, y2 + ((facing[id] == 0? 0 : k))*16);
                    actorSlots[39].drawClipped(g);
                }

                actorSlots[39].frame = alive[id] + 12 * facing[id];
                actorSlots[39].setPosition(x2 + ((facing[id] == 0? energy2[id] : 0))*16, y2 + ((facing[id] == 0? 0 : energy2[id]))*16);
                actorSlots[39].drawClipped(g);
                break;
            }

            case 43:
            {
            	// Only the high nibble of alive counts here; 0 draws nothing. Each chapter owns 4
            	// frames.
            	animIndex                  = alive[id]>>4;
                if(animIndex > 0)
                {
                    actorSlots[43].setPosition(x2, y2);
                    actorSlots[43].frame = animIndex - 1 + (Game.chapter - 1) * 4;
                    actorSlots[43].drawClipped(g);
                }
            }
            break;
            
            case 48:
            {
            	animIndex                  = alive[id]>>4;
                if(animIndex > 0)
                {
                    actorSlots[43].setPosition(x2, y2);
                    // This reuses slot 43's sprite, two frames further on. alive 0x20 in chapter 2
                    // gives frame 7, where type 43 gives 5.
                    actorSlots[43].frame = animIndex + 1 + (Game.chapter - 1) * 4;
                    actorSlots[43].drawClipped(g);
                }
            }
            break;
            
            case 45:
            {
            	actorSlots[type].setPosition((short) x2, (short) y2);
                actorSlots[type].frame = animVal;
                actorSlots[type].draw(g);
            	break;
            }
            
            case 46:
            {
                actorSlots[type].setPosition(x2, y2);
                actorSlots[type].frame = 0;
                actorSlots[type].draw(g);
            	break;
            }
            
            //Draw the left end, the middle pieces and the right end.
            case 47:
            {
                actorSlots[type].setPosition(x2, y2);
                actorSlots[type].frame = 0;
                actorSlots[type].draw(g);

                for(int k = 0; k < entityState2[id]; k++) {
                	// The middle pieces are 16 px apart after the left end. entityState2 = 3 makes
                	// the run 80 px wide.
                	actorSlots[type].setPosition(x2 + 16 * (k + 1), y2);
                    actorSlots[type].frame = 1;
                    
                    actorSlots[type].draw(g);
                }

                actorSlots[type].setPosition(x2 + (entityState2[id] + 1) * 16, y2);
                actorSlots[type].frame = 2;
                
                actorSlots[type].draw(g);
                break;
            }
            default:
            {
                break;
            }

            }
        }

        g.setClip(0, 0, 176, 208);
        // Either index being -1 hides this prompt. It is tied to slot 0's position, not to an
        // entityIds entry.
        if(activeItem > -1 || lastIndex > -1) {
        	if((Game.frameCounter & 3) == 0) g.setColor(0xffff00);
        	else g.setColor(0xff0000);
        
        	g.setFont(Game.boldFont);
        	g.drawString((Game.strings[44]), posX[0] + 20 - viewX, posY[0] + 20 - viewY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        if(cursorY > -1) {
        	g.setClip(0, 0, 176, 208);
        	if((Game.frameCounter & 3) == 0) g.setColor(0xffff00);
        	else g.setColor(0xff0000);
        
        	g.setFont(Game.boldFont);
        	// Centred on slot 0's frame box and 15 px above its top. The hover label below uses
        	// the same spot.
        	g.drawString((Game.strings[45]), posX[0] + actorSlots[entityTypes[0]].offsetX[getFrameOffset(0)] + (actorSlots[entityTypes[0]].width[getFrameOffset(0)]>>1) - viewX,
        			posY[0] + actorSlots[entityTypes[0]].offsetY[getFrameOffset(0)] - 15 - viewY, Graphics.TOP | Graphics.HCENTER);
        }
        
        if(hoverIndex > -1) {
        	String rarityDescriptor = null;
        	
        	g.setClip(0, 0, 176, 208);
        	
        	g.setFont(Game.boldFont);
    		// entityState of the hovered actor indexes rarityColors; entityState2 picks the kind
    		// of label.
    		g.setColor(Game.rarityColors[entityState[hoverIndex]]);
    		
    		String lookVal = null;
    		switch(entityState2[hoverIndex]) {
    		case 0:
    			// Low nibble below 4 takes a prefix name, otherwise a suffix name. The high nibble
    			// indexes either table, and the low nibble then picks the part name.
    			if((entityParam[hoverIndex] & 0xf) < 4) lookVal = Game.prefixNames[((entityParam[hoverIndex] & 0xf0)>>4)];
    			else lookVal = Game.suffixNames[((entityParam[hoverIndex] & 0xf0)>>4)];
    			
    			lookVal = lookVal + " " + Game.partNames[(entityParam[hoverIndex] & 0xf)];
    		break;
    		case 1:
    			lookVal = Game.modNames[(entityParam[hoverIndex] & 0xf0)>>4] + " " + Game.typeNames[(entityParam[hoverIndex] & 0xf)];
    		break;
    		case 2:
    			lookVal = Game.strings[50];
    		break
    		;
    		case 3:
    		case 10:
    			lookVal = (entityState2[hoverIndex] == 3)? Game.strings[51] : Game.strings[168];
    		break;
    		case 4:
    			lookVal = Game.strings[46];
    		break;
    		case 5:
    			lookVal = Game.strings[52];
    		break;
    		case 6:
    			lookVal = (Game.classNames[(entityParam[hoverIndex] & 0xf)]) + Game.strings[47];
    		break;
    		case 7:
    			lookVal = Game.weaponNames[(entityParam[hoverIndex] & 0xf)];
    		break;
    		case 8:
    			lookVal = Game.itemNames[(entityParam[hoverIndex] & 0xf)];
    		break;
    		case 9:
    			// Builds a 16-bit number from the low byte of entityParam and alive as the high
    			// byte. 0x2C with alive 1 gives 300.
    			lookVal = Game.strings[49] + (((entityParam[hoverIndex] & 0xff)
    					) + ((alive[hoverIndex] & 0xff) << 8));
    		break;
    		default:
    		break;
    		}
        	
        	g.drawString((lookVal), posX[0] + actorSlots[entityTypes[0]].offsetX[getFrameOffset(0)] + (actorSlots[entityTypes[0]].width[getFrameOffset(0)]>>1) - viewX,
        			posY[0] + actorSlots[entityTypes[0]].offsetY[getFrameOffset(0)] - 15 - viewY, Graphics.TOP | Graphics.HCENTER);
        	
        }

        for(int i = 0; i < 20; i++)
        {
            if(popupTimers[i] > 0)
            {
                // A timer of 0 marks a free slot. The count drops before drawing, so a timer of n
                // shows the label for n frames.
                popupTimers[i]--;

                g.setClip(0, 0, 176, 208);
                g.setFont(Game.plainFont);
                
                // The label rises 2 px per frame and is drawn over a black copy offset by 1 px. A
                // timer of 15 rises 30 px.
                labelY[i] -= 2;
                g.setColor(0);
                g.drawString(labels[i], labelX[i]+1, labelY[i]+1, Graphics.HCENTER|Graphics.BOTTOM);
                g.setColor(labelTypes[i]);
                g.drawString(labels[i], labelX[i], labelY[i], Graphics.HCENTER|Graphics.BOTTOM);
            }
        }

        
        g.setClip(0, 0, 176, 208);
        // 0 means off. Once set to 1, the message shows for 99 frames until the flag reaches 100,
        // where it stays.
        if((levelUpFlag > 0) && (levelUpFlag < 100))
        {
            levelUpFlag++;

            if((Game.frameCounter & 1) == 0) g.setColor(0xff5400);
            else g.setColor(0xffff00);

            g.setFont(Game.defaultFont);
            // Centred near the middle of the 176 px width, alternating colour every frame.
            g.drawString(Game.strings[53], 88, 96, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
}
