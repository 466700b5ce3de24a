import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// BattleEngine — field and battle logic.
// Handles item drops, placing dropped items on the map, quick-use items and equipment swapping.
//
// Quick-use item slots are 5 (left) and 6 (right); bag slots start at index 7.
public class BattleEngine {

    public static byte level = 1;
    public static int health = 0;
    boolean hasChanged = false;
    boolean toggle = false;
    public byte pendingAction2 = 0;
    public static byte cursorIndex = -1;
    public static byte frameDelay = 5;
    byte energy = 0;
    static boolean canFlip = true;
    public static byte accuracy = 0;
    public static short actionTimer = 0;
    public static short bestTimes[] = new short[20];
    public static boolean exiting = false;
    public static int stats[] = new int[5];
    public static byte armourType = 0;
    public static byte baseAttack = 0;
    public static byte armourClass = 2;
    public static byte cursor = 0;

    // Item generation tables
    static int itemDrainTable[] = {28, 49, 65, 77, 86, 93, 98, 102};
    static int itemRestoreTable[] = {40, 70, 102};
    static int itemStatModTable[] = {36, 60, 76, 87, 94, 99};
    static byte itemCategoryTable[][] = new byte[8][8];
    static byte itemAffixTable[][] = new byte[8][8];
    static short itemTierMod[] = new short[11];
    static int itemTierDepth[] = {4, 5, 6, 5, 4, 5, 4, 6};
    static byte weaponMods[][] = new byte[4][8];
    static short itemPriceFactors[] = new short[6];
    Actor actorSlots[] = new Actor[50];
    int barWidth;
    static short highScore = 0;
    static short lastY = 0;

    int selectedIndex = -1;
    public short entityIds[] = new short[200];

    public byte entityTypes[] = new byte[200];
    public int posX[] = new int[200];
    public int posY[] = new int[200];
    public int entityState2[] = new int[200];
    public int entityParam[] = new int[200];
    public byte alive[] = new byte[200];
    public short hitPoints[] = new short[200];
    public byte animTimer[] = new byte[200];
    public byte energy2[] = new byte[200];
    public int entityScore[] = new int[200];
    public byte entityState[] = new byte[200];
    public byte attackPending[] = new byte[200];
    public int entryEnds[][];
    public byte entryWeights[][];
    public byte entityCmds[][];
    public byte entityArgs[][];
    public byte itemSlots[][];
    public byte entryKinds[][];
    public byte entryLevels[][];
    int moveDirection;
    int entityCount;
    short cursorY;
    int attackFrame;
    Image hudImage;
    Image frontImage;
    Image backImage;
    static final int SLOT_COUNT = 7;

    int activeCount;
    int probeResult;
    int probeY;
    byte frameBuffer[];
    byte backupSlot[];
    byte argList[];

    // Draws the HUD: quick-use item icons, health bar and energy bar.
    public void paintHud(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (hasChanged) {
            g.drawImage(GameCanvas.buttonImage, 77, 158, 0);
            g.setFont(GameCanvas.defaultFont);
            g.setColor(0xCCAE0B);
            g.drawString("#", 88, 175, (Graphics.BOTTOM | Graphics.HCENTER));
        }
        // Everything after this is clipped to the 25 px strip at the bottom.
        g.setClip(0, 183, 176, 25);
        g.drawImage(hudImage, 0, 183, 0);
        // Quick-use item icons
        if (itemSlots[5][0] != -1) {
            if (itemSlots[5][0] != 5) {
                GameCanvas.spriteCount.setPosition(6, 174);
                if (itemSlots[5][0] == 4) GameCanvas.spriteCount.frame = 0;
                else GameCanvas.spriteCount.frame = itemSlots[5][1] + 1;
                GameCanvas.spriteCount.draw(g);
            } else {
                GameCanvas.spriteSlot.setPosition(7, 176);
                GameCanvas.spriteSlot.frame = 2;
                GameCanvas.spriteSlot.draw(g);
            }
        }
        if (itemSlots[6][0] != -1) {
            if (itemSlots[6][0] != 5) {
                GameCanvas.spriteCount.setPosition(141, 174);
                if (itemSlots[6][0] == 4) GameCanvas.spriteCount.frame = 0;
                else GameCanvas.spriteCount.frame = itemSlots[6][1] + 1;
                GameCanvas.spriteCount.draw(g);
            } else {
                GameCanvas.spriteSlot.setPosition(142, 176);
                GameCanvas.spriteSlot.frame = 2;
                GameCanvas.spriteSlot.draw(g);
            }
        }
        // Full health fills 90 px; 50 of 200 gives 22 px after integer division.
        barWidth = (health * 90 / stats[4]);
        g.setColor(0x10E600);
        g.fillRect(43, 196, barWidth, 10);
        g.setColor(0x00FF00);
        g.setFont(GameCanvas.plainFont);
        String s = GameCanvas.strings[120] + health + "/" + stats[4];
        // Drawn in green 1 px right, then in black on top, giving a shadow; reversing the order
        // lets the shadow cover the text.
        g.drawString(s, 89, 208, (Graphics.BOTTOM | Graphics.HCENTER));
        g.setColor(0x000000);
        g.drawString(s, 88, 208, (Graphics.BOTTOM | Graphics.HCENTER));
        // Energy bar; image and colour depend on canFlip
        if (canFlip) {
            g.drawImage(frontImage, 48, 184, 0);
            g.setColor(0x00CCFFFF);
        } else {
            g.drawImage(backImage, 48, 184, 0);
            g.setColor(0x009933FF);
        }
        // 3 px per energy point; 20 fills 60 px.
        g.fillRect(59, 186, 60 * energy / 20, 3);
        if (GameCanvas.state != 25) {
        }
    }

    // Drop a rolled item next to the entity at cursorY, then shift that entity
    // one tile away from the player.
    public void stepTowardTarget() {
        // The item is placed before the entity moves, so it lands beside the old position.
        generateEntity((byte) 0);
        placeEntity(cursorY, false);
        // Moves the entity one 16 px tile away from the player: right when the player's point is
        // left of the entity's x + 4, else left.
        if (posX[0] + getCollisionByte(pendingAction2, attackFrame, 0) < posX[cursorY] + 4) {
            posX[cursorY] += 16;
        } else {
            posX[cursorY] -= 16;
        }
        entityState[cursorY] = 1;
    }

    // With a 52% chance, drop a rolled item next to the given entity.
    public void tryRandomAttack(int tick) {
        if (randomInt(100) < 52) {
            generateEntity((byte) 0);
            placeEntity(tick, false);
        }
    }

    // Roll a tier 0-3, weighted toward low values.
    public byte rollTier() {
        int r = randomInt(100);
        if (r < 50) return 0;   // 50%
        if (r < 75) return 1;   // 25%
        if (r < 90) return 2;   // 15%
        return 3;               // 10%
    }
    // Roll how many extra effects an item gets (frameBuffer[4]).
    public void rollSpecialState() {
        int rand = randomInt(100);
        // accuracy/5 is integer division. With accuracy 25, rand 0-14 gives double (15%) and 15-39
        // single (25%).
        if (rand < 10 + (accuracy / 5)) {
            // 10 + accuracy/5 %: double
            frameBuffer[4] = 2;
        } else if (rand < 30 + (2 * (accuracy / 5))) {
            // 20 + accuracy/5 %: single
            frameBuffer[4] = 1;
        } else {
            // rest: none
            frameBuffer[4] = 0;
        }
    }

    // Roll a random item into frameBuffer, backupSlot and argList.
    // dropKind 0 = any item, 1 = kind 0 or 1, 2 = kind 5, 3-7 = kind 8 item,
    // 8 and up = kind 0-3 item with forced extra effects.
    public void generateEntity(byte dropKind) {
        frameBuffer[9] = 0;
        int r = 0;
        int extraCount = 0;
        int effectIndex = 0;
        int slotValue = 0;
        if (dropKind == 0) {
             r = randomInt(100);
        } else if (dropKind == 1) {
             r = 40 + randomInt(33);
        } else if (dropKind == 2) {
             r = 98;
        } else if (dropKind >= 8) {
             extraCount = 1;                                 // forced extra effects
             int typeRoll = randomInt(3);
             if (typeRoll == 0) r = 52+5;                    // kind 0
             else if ((typeRoll = randomInt(2)) == 0) r = 68+4;    // kind 1
             else if ((typeRoll = randomInt(2)) == 0) r = 72+4;    // kind 2
             else r = 76+4;                                  // kind 3
        } else if (dropKind >= 3) {
            frameBuffer[0] = 8;
            frameBuffer[1] = (byte) (dropKind - 3);
            frameBuffer[2] = 0;
            frameBuffer[4] = 3;
            frameBuffer[3] = (byte) ((GameCanvas.chapter-1) * 10 + GameCanvas.level);
            GameCanvas.msgTimerB = 12;
            // Returns before the level roll and the effect lists, so backupSlot and argList keep
            // the previous roll's arrays.
            return;
        }
        // frameBuffer[0] still holds the kind from the previous call here; the new kind is written
        // only further down.
        if (frameBuffer[0] < 4) {
            if (dropKind == 1) {
                frameBuffer[8] = (byte) (level + (-6) + randomInt(13));  // level-6..level+6
            } else {
                frameBuffer[8] = (byte) (level - randomInt(5));          // level-4..level
            }
            if (frameBuffer[8] <= 0) frameBuffer[8] = 1;
        }
        // Bands of r: 0-39 kind 9, 40-57 kind 0, 58-72 kind 1, 73-76 kind 2, 77-80 kind 3, 81-86
        // kind 4, 87-94 kind 6, 95-99 kind 5. dropKind 1 draws r from 40-72.
        if (r < 40) {
            // kind 9: amount scaled by stage, stored as low and high byte
            frameBuffer[0] = 9;
            // Amount is 20-50 times the stage plus 0-9, stage = (chapter-1)*10 + level. Chapter 2
            // level 3 is stage 13; a roll of 30 gives 390 plus 0-9.
            probeResult = (20 + randomInt(31)) * ((GameCanvas.chapter-1) * 10 + GameCanvas.level) + randomInt(10);
            // 390 is 0x186: low byte 0x86 goes to [1] and 1 to [3]. Bytes are signed, so mask with
            // 0xFF when reading back; bits above 16 are lost.
            frameBuffer[1] = (byte) (probeResult & 0x00FF);
            frameBuffer[2] = 0;
            frameBuffer[4] = 0;
            frameBuffer[3] = (byte) ((probeResult & 0xFF00) >> 8);
        } else if (r < 58) {
            // kind 0
            frameBuffer[0] = 0;
            frameBuffer[9] = GameCanvas.rollStartCash();
            // Tier from item level
            frameBuffer[3] = (byte) ((frameBuffer[8] - 1) / 10);
            if (frameBuffer[3] > 7) frameBuffer[3] = 7;
            frameBuffer[1] = (byte) randomInt(8);
            int affixRoll = randomInt(102);
            if (affixRoll < 4) {
                for (byte af = 0; af < 8; af++) {
                    if (affixRoll < itemDrainTable[af]) {
                        frameBuffer[2] = af;
                        break;
                    }
                }
            } else {
                // The last bound 102 is above the largest roll 101, so every roll matches: 4-39
                // gives 0, 40-69 gives 1, 70-101 gives 2.
                for (byte af = 0; af < 3; af++) {
                    if (affixRoll < itemRestoreTable[af]) {
                        frameBuffer[2] = af;
                        break;
                    }
                }
            }
            frameBuffer[5] = itemCategoryTable[frameBuffer[1]][frameBuffer[3]];
            // itemTierMod is a percentage; affixes 0-2 use entries 0-2 for categories 0-3 and
            // entries 8-10 for 4-7. Base 20 at 150 gives 30.
            frameBuffer[5] = (byte)(frameBuffer[5] * itemTierMod[frameBuffer[2] + (frameBuffer[1] < 4 ? 0 : 8)] / 100);
            if (frameBuffer[5] <= 0) frameBuffer[5] = 1;
            frameBuffer[6] = itemAffixTable[frameBuffer[1]][frameBuffer[3]];
            frameBuffer[6] = (byte)(frameBuffer[6] * itemTierMod[frameBuffer[2] + (frameBuffer[1] < 4 ? 0 : 8)] / 100);
            // Keeps the upper value at least 2 above the lower one.
            if (frameBuffer[6] <= frameBuffer[5]) frameBuffer[6] = (byte)(frameBuffer[5] + 2);
            frameBuffer[7] = (byte) (randomInt(2) + itemTierDepth[frameBuffer[1]]);
            rollSpecialState();
        } else if (r < 73) {
            // kind 1
            frameBuffer[9] = GameCanvas.rollStartCash();
            frameBuffer[0] = 1;
            // Tier from item level
            frameBuffer[3] = (byte) ((frameBuffer[8] - 1) / 10);
            if (frameBuffer[3] > 7) frameBuffer[3] = 7;
            frameBuffer[1] = (byte) randomInt(4);
            int affixRoll = randomInt(99);
            // randomInt(99) tops out at 98 and the last bound is 99, so a band always matches:
            // 0-35, 36-59, 60-75, 76-86, 87-93 and 94-98 give 0-5.
            for (byte af = 0; af < 6; af++) {
                if (affixRoll < itemStatModTable[af]) {
                    frameBuffer[2] = af;
                    break;
                }
            }
            frameBuffer[5] = weaponMods[frameBuffer[1]][frameBuffer[3]];
            frameBuffer[5] = (byte)(frameBuffer[5] * itemPriceFactors[frameBuffer[2]] / 100);
            frameBuffer[6] = 0;
            rollSpecialState();
        } else if (r < 77) {
            // kind 2
            frameBuffer[0] = 2;
            frameBuffer[8] = 1;
            frameBuffer[1] = 0;
            frameBuffer[2] = 0;
            int attack =randomInt(40);
            // 10 of 40 rolls (25%) give two effects, the rest one.
            if (attack<10)
                frameBuffer[4] = 2;
            else
                frameBuffer[4] = 1;
            frameBuffer[3] =  0;
        } else if (r < 81) {
            // kind 3
            frameBuffer[0] = 3;
            frameBuffer[8] = 1;
            frameBuffer[1] = 0;
            frameBuffer[2] = 0;
            int attack =randomInt(40);
            if (attack<10)
                frameBuffer[4] = 2;
            else
                frameBuffer[4] = 1;
            frameBuffer[3] = 0;
        } else if (r < 87) {
            // kind 4
            frameBuffer[0] = 4;
            int affixRoll = randomInt(100);
            // 15% subtype 2, 15% subtype 1, 70% subtype 0; useItem heals 30% of max health per
            // subtype step.
            if (affixRoll < 15) {
                frameBuffer[1] = 2;
            } else if (affixRoll < 30) {
                frameBuffer[1] = 1;
            } else {
                frameBuffer[1] = 0;
            }
            frameBuffer[2] = 0;
            frameBuffer[8] = 1;
            frameBuffer[4] = 0;
            frameBuffer[3] = 0;
        } else if (r < 95) {
            // kind 6
            frameBuffer[0] = 6;
            frameBuffer[1] = (byte)(randomInt(7));
            frameBuffer[2] = 0;
            frameBuffer[8] = 1;
            frameBuffer[4] = 0;
            frameBuffer[3] = 0;
        } else {
            // kind 5
            frameBuffer[0] = 5;
            frameBuffer[1] = 0;
            frameBuffer[2] = 0;
            frameBuffer[8] = 1;
            frameBuffer[4] = 0;
            frameBuffer[3] = 0;
        }
        // Force extra effects when requested (dropKind 8 and up)
        if (extraCount == 1) {
            if (randomInt(2) == 0) {
                frameBuffer[4] = 1;
            } else {
                frameBuffer[4] = 2;
            }
        }
        if (frameBuffer[4] > 0) {
            int dp_lev_hi = (level) / 10;
            // Count 1 gives 2 effect entries, count 2 gives 3.
            if (frameBuffer[4] == 1) {
                effectIndex = 2;
            } else if (frameBuffer[4] == 2) {
                effectIndex = 3;
            }
            // A fresh pair of arrays is made on every roll because placeEntity stores these
            // references in entityCmds and entityArgs; reusing one pair would make earlier drops
            // share their effect lists.
            backupSlot = new byte[effectIndex];
            argList = new byte[effectIndex];
            probeResult = 0;
            while (probeResult < effectIndex) {
                int type = 0;
                int extraCount2 = 0;
                // Pick an effect not chosen yet, giving up after 100 tries
                while (type == 0 && extraCount2 <= 100) {
                    extraCount2++;
                    r = randomInt(11);
                    type = 1;
                    for (probeY = 0; probeY < probeResult; probeY++) {
                        if (backupSlot[probeY] == (byte) r) {
                            type = 0;
                            break;
                        }
                    }
                }
                backupSlot[probeResult] = (byte) r;
                switch (backupSlot[probeResult]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        slotValue = rollTier() + 1;
                        break;
                    case 4:  // percentage of max health
                        // 10-40% of max health; max 200 at tier 2 gives 200*3*10/100 = 60.
                        slotValue = stats[4] * (rollTier() + 1) * 10 / 100;
                        break;
                    case 5:
                        // not on kind 0 items: roll this effect again
                        if (frameBuffer[0] == 0) {
                            // This continue restarts the outer while without advancing
                            // probeResult, so this slot is rolled again; the stored 5 is
                            // overwritten and the duplicate scan only looks below probeResult.
                            continue;
                        }
                        slotValue = rollTier() + 1;
                        break;
                    case 6:
                        // not on kind 1 items: roll this effect again
                        if (frameBuffer[0] == 1) {
                            continue;
                        }
                        slotValue = 1;
                        break;
                    case 7:
                        // 1 in 4 gives 2.
                        if (randomInt(4) == 0) {
                            slotValue = 2;
                            break;
                        }
                        slotValue = 1;
                        break;
                    case 8:
                        slotValue = rollTier() + 1;
                        break;
                    case 9:
                        slotValue = rollTier() + 1;
                        break;
                    case 10:
                        // 10, 15, 20 or 25.
                        slotValue = rollTier() * 5 + 10;
                        break;
                    default:
                        break;
                }
                argList[probeResult] = (byte) slotValue;
                probeResult++;
            }
        } else {
            backupSlot = null;
            argList = null;
        }
    }

    // Drop an item (the rolled one, or the selected bag item when fromHand) on a free
    // tile next to the entity at tick.
    public void placeEntity(int tick, boolean fromHand) {
        // Bag slots start at 7; an empty slot (-1) or a kind 10 item is not dropped.
        if (fromHand) {
            if (
                (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == -1)
                || (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == 10)
            ) {
                return;
            }
        }
        int id;
        int disY;
        int baseX;
        int baseY;
        int i;
        int disX;
        int index;
        int baseIndex;
        boolean noEdge = false;
        boolean isNaN = false;

        int rot = getFrameOffset(tick);
        byte eid = entityTypes[tick];
        // Type 25 drops 4 px past the right edge of its box, others at the box centre; type 24
        // uses a fixed 20 px below posY.
        if (entityTypes[tick] == 25) {
            baseX = posX[tick] + actorSlots[eid].offsetX[rot] + actorSlots[eid].width[rot] + 4;
        } else {
            baseX = posX[tick] + actorSlots[eid].offsetX[rot] + (actorSlots[eid].width[rot] >> 1);
        }
        baseIndex = (baseX >> 4);
        if (entityTypes[tick] == 24) {
            baseY = (posY[tick] + 20);
        } else baseY = (posY[tick] + actorSlots[eid].offsetY[rot] + (actorSlots[eid].height[rot] >> 1));
        // Tiles are 16 px and the map is 64 tiles wide: x 100, y 50 is column 6, row 3, index 198.
        // index must move in step with baseX and baseY below.
        index = (baseY >> 4) * 64 + baseIndex;
        i = 0;
        disX = 1;
        disY = 0;
        while (!noEdge) {
            // After 50 probes the drop is abandoned and nothing is spawned.
            if (i >= 50) {
                return;
            }
            i++;
            // Tile types 1 and 2 one and two tiles right and one tile down block the spot; the
            // probe then alternates left and right while stepping a row up or down.
            if ((TileMap.getTileAt(baseX + 16, baseY + 16) == 2)
                    || (TileMap.getTileAt(baseX + 32, baseY + 16) == 2)
                    || (TileMap.getTileAt(baseX + 16, baseY + 16) == 1)
                    || (TileMap.getTileAt(baseX + 32, baseY + 16) == 1)) {
                if (disX < 0) {
                    if (disY < 0) {
                        disY = 1;
                        baseIndex++;
                        baseY += 16;
                        index = index + (disY * 64);
                        disX = 1;
                        baseX += 16;
                        index = index + disX;
                    } else {
                        disY = -1;
                        baseIndex++;
                        baseY -= 16;
                        index = index + (disY * 64);
                        index++;
                        baseX += 16;
                        disX = 1;
                    }
                } else {
                    disX = -1;
                    baseIndex--;
                    baseX -= 16;
                    index = index + disX;
                    index = index + (disY * 64);
                    baseY += (disY * 16);
                }
            }
            else {
                // Skip tiles that already hold a dropped item
                for (id = 0; id < entityCount; id++) {
                    if (entityTypes[entityIds[id]] == 29) {
                        if (entityScore[entityIds[id]] == index) {
                            baseIndex++;
                            baseX += (disX * 16);
                            index += disX;
                            break;
                        }
                    }
                }
                if (id >= entityCount - 1) {
                    noEdge = true;
                    isNaN = true;
                }
            }
        }
        if (isNaN) {
            // Storing the tile index lets later drops see this tile as taken.
            id = spawnEntity((byte) 29, (short) baseX, (short) baseY);
            entityScore[id] = index;
            if (fromHand) {
                int srcIdx = GameCanvas.handScroll + GameCanvas.handCursor + 7;
                entityState2[id] = itemSlots[srcIdx][0];
                entityParam[id] = itemSlots[srcIdx][2];
                // The affix sits above the low 4 bits holding the subtype: affix 2, subtype 5
                // gives 0x25 = 37, so the subtype must stay below 16.
                entityParam[id] <<= 4;
                entityParam[id] += itemSlots[srcIdx][1];
                alive[id] = itemSlots[srcIdx][3];
                entityState[id] = itemSlots[srcIdx][4];
                // [6] is the high byte and [5] the low: 14 and 10 give 14*256 + 10 = 3594.
                hitPoints[id] = (short)((itemSlots[srcIdx][6] << 8) + itemSlots[srcIdx][5]);
                animTimer[id] = itemSlots[srcIdx][7];
                energy2[id] = itemSlots[srcIdx][8];
                // The slot's effect arrays move by reference; the slot is marked empty only
                // through [0] = -1.
                entityCmds[id] = entryKinds[srcIdx];
                entityArgs[id] = entryLevels[srcIdx];
                attackPending[id] = itemSlots[srcIdx][9];
                itemSlots[srcIdx][0] = -1;
            } else {
                entityState2[id] = frameBuffer[0];
                entityParam[id] = frameBuffer[2];
                entityParam[id] <<= 4;
                entityParam[id] += frameBuffer[1];
                alive[id] = frameBuffer[3];
                entityState[id] = frameBuffer[4];
                hitPoints[id] = (short) ((frameBuffer[6] << 8) + frameBuffer[5]);
                animTimer[id] = frameBuffer[7];
                energy2[id] = frameBuffer[8];
                entityCmds[id] = backupSlot;
                entityArgs[id] = argList;
                attackPending[id] = frameBuffer[9];
            }
        }
    }

    // Use the quick item in slot 5 (leftSide) or slot 6 (right side).
    public void useItem(boolean leftSide) {
        int index;
        boolean itemUsed = false;
        if (leftSide) index = 5;
        else index = 6;
        byte id = itemSlots[index][0];
        if (id == -1) {
            return;
        }
        switch (id) {
            case 4: {  // restore a percentage of max health
                // Subtypes 0-2 give 30, 60 or 90 percent; with max 200, subtype 1 heals 120, then
                // capped at max.
                int potionVal = 30 * (itemSlots[index][1] + 1);
                potionVal = potionVal * stats[4] / 100;
                health += potionVal;
                if (health > stats[4]) health = stats[4];
                itemUsed = true;
                break;
            }
            case 5: {
                // Works only when not already exiting and nothing is selected; otherwise msgTimerC
                // is set, unless exiting.
                if (!exiting && (selectedIndex == -1)) {
                    exiting = true;
                    saveState();
                    GameCanvas.camera.reset();
                    // The player's position is kept as shorts before resetState and setPosition
                    // move it.
                    highScore = (short) posX[0];
                    lastY = (short) posY[0];
                    resetState(true);
                    setPosition(160, 50);
                    itemUsed = true;
                } else {
                    if (!exiting) GameCanvas.msgTimerC = 12;
                    itemUsed = false;
                }
                break;
            }
            case 6: {
                if (!exiting) {
                    cursorIndex = itemSlots[index][1];
                    actionTimer = 500;
                    itemUsed = true;
                }
                break;
            }
        }
        if (itemUsed) {
            // [9] counts extra uses: 2 allows three uses before the slot is emptied. A use that
            // fails consumes nothing.
            if (itemSlots[index][9] > 0) itemSlots[index][9]--;
            else itemSlots[index][0] = -1;
        }
    }

    // Equip the selected bag item, swapping it with the slot its kind goes to.
    public void swapItemSlot() {
        if (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == -1) {
            // empty slot: nothing to do
        } else if (((itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == 0)
                || (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == 1))
          && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][9] == 0)) {
            return;
        } else if ((canFlip && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == 0) && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][1] >= 4))
                 || (canFlip && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == 1) && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][1] <= 1))
                 || (!canFlip && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == 0) && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][1] < 4))
                 || (!canFlip && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] == 1) && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][1] > 1))
                 || (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][8] > level)
                 || (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] > 6)) {
            // item cannot be equipped now
        } else {
            // select the correct slot for the item, depending on its kind
            Object temp = null;
            // The target slot is the item's kind; kind 3 goes to slot 4 when slot 3 is taken;
            // kinds 4-6 go to slot 5 if free, else 6, unless command 32 or 33 picks 5 or 6.
            int slotI = itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0];
            if (slotI >= 3) {
                if ((slotI == 3) && (itemSlots[3][0] != -1)) {
                    slotI = 4;
                } else if ((slotI == 4) || (slotI == 6) || (slotI == 5)) {
                    // quick-use items go to slot 5 or 6
                    if (itemSlots[5][0] == -1) {
                        slotI = 5;
                        if (GameCanvas.command==32) slotI=5;
                        else if (GameCanvas.command == 33) slotI=6;
                    } else {
                        slotI = 6;
                        if (GameCanvas.command==32) slotI=5;
                        else if (GameCanvas.command == 33) slotI=6;
                    }
                }
            }
            // The target slot's effects are removed (-1) before the incoming item's are added
            // (+1). backupSlot and argList are loaded before each call, which overwrites the
            // arrays left by generateEntity, so place a rolled item before swapping.
            if ((itemSlots[slotI][4] > 0) && (itemSlots[slotI][0] != -1) && (itemSlots[slotI][0] < 5)) {
                backupSlot = entryKinds[slotI];
                argList = entryLevels[slotI];
                applyEffects(-1);
            }
            if ((itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][4] > 0) && (itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7][0] < 5)) {
                backupSlot = entryKinds[GameCanvas.handScroll + GameCanvas.handCursor + 7];
                argList = entryLevels[GameCanvas.handScroll + GameCanvas.handCursor + 7];
                applyEffects(1);
            }
            // The three parallel arrays are swapped together so each slot keeps its own effect
            // lists.
            byte[] tempArr = itemSlots[slotI];
            itemSlots[slotI] = itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7];
            itemSlots[GameCanvas.handScroll + GameCanvas.handCursor + 7] = tempArr;
            tempArr = entryKinds[slotI];
            entryKinds[slotI] = entryKinds[GameCanvas.handScroll + GameCanvas.handCursor + 7];
            entryKinds[GameCanvas.handScroll + GameCanvas.handCursor + 7] = tempArr;
            tempArr = entryLevels[slotI];
            entryLevels[slotI] = entryLevels[GameCanvas.handScroll + GameCanvas.handCursor + 7];
            entryLevels[GameCanvas.handScroll + GameCanvas.handCursor + 7] = tempArr;
            // A kind 0 item in the target slot sets frameDelay
            if (itemSlots[slotI][0] == 0) {
                frameDelay = itemSlots[slotI][7];
                // One less while cursor > 0.
                if (cursor > 0) frameDelay--;
            }
            // Called after the swap, so they run with the new slot contents.
            armourType = GameCanvas.computeBonus();
            baseAttack = GameCanvas.computeArmor();
            armourClass = GameCanvas.computeSpeed();
            compactSlots();
        }
    }

}
// end BattleEngine
