import java.io.InputStream;

public class BattleEngine {
    static byte[] actionCounts = new byte[6];
    public static short[] bestTimes = new short[20];
    public static int health = 0;
    public static int health2 = 0;
    public static int coins = 0;
    public static int difficultyBonus = 0;
    public static int[] stats = new int[5];
    public static byte level = 1;
    public static byte frameDelay = 5;
    public static byte cursor = 0;
    public static byte accuracy = 0;

    public static byte armourType = 0;
    public static byte byteMode = 0;
    public static byte baseAttack = 0;
    public static byte armourClass = 2;
    int entityCount;
    public static boolean dirty2 = false;
    public static boolean attacking2 = false;
    public static boolean finished = false;

    /**
     * Slots 0 to 6 are equipped and 7 to 21 the backpack; byte 0 of -1 marks a slot empty. Bytes:
     * 0 kind, 1 and 2 the low and high nibble of entityParam, 3 alive, 4 effect flag, 5 and 6
     * hitPoints low and high byte, 7 animTimer, 8 energy2, 9 count.
     */
    public byte[][] itemSlots;
    public byte[][] entryKinds;
    public byte[][] entryLevels;
    public byte defaultMode;
    public static byte cursorIndex = -1;
    public static int messageTimer = 0;
    public int activeItem;

    public int[] experienceTable = new int[100];
    public int[][] entryEnds;

    public boolean[] unlocked;

    short[][][] unitStats;
    byte[][] damageTable;
    byte[] bufferData;

    public byte[][] animData;
    public byte[] buffer2;
    public byte[] collisionData;
    public short[][] spawnOffsets;
    byte[][] attackDx;
    byte[][] attackDy;
    byte[][] groupB;
    byte[][] groupC;
    boolean moving;
    byte attackBonus = 0;

    public boolean dirty = false;

    static byte[][] baseDamage = new byte[8][8];
    static byte[][] critChance = new byte[8][8];
    static short[] factorsB = new short[11];
    static byte[][] armourData = new byte[4][8];
    static short[] bonusTable = new short[6];
    static byte lastButton = -1;
    static short highScore = 0;
    static short lastY = 0;

    /**
     * animData[row][pointer] holds a position inside the same row, read as a signed byte, so it
     * only reaches positions up to 127 plus offset.
     */
    public int getCollisionByte(int row, int pointer, int offset) {
        return animData[row][animData[row][pointer] + offset];
    }

    public short[] entityIds = new short[200];
    public byte[] entityTypes = new byte[200];
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    public int[] entityState2 = new int[200];
    public int[] entityParam = new int[200];
    public byte[] animFrame = new byte[200];
    public byte[] facing = new byte[200];
    public byte[] alive = new byte[200];
    public short[] hitPoints = new short[200];
    public byte[] animTimer = new byte[200];
    public byte[] energy2 = new byte[200];
    public byte[] entityState = new byte[200];
    public byte[] attackPending = new byte[200];
    public byte[][] entityCmds;
    public byte[][] entityArgs;

    byte[] popupTimers;
    String[] labels;
    int[] labelX;
    int[] labelY;
    int[] labelTypes;
    public static int viewX;
    public static int viewY;

    short hoverIndex;
    short curStep;
    int stateValue;
    int workIndex;
    int nextIndex;
    int candidateKind;
    byte[] frameBuffer;

    public boolean tryAddItem() {
        compactSlots();
        int kind;
        int index;
        int region;
        boolean flag = false;

        if (entityState2[hoverIndex] == 9) {
            // Coins arrive as a 16-bit value split over two fields: entityParam 0x34 and alive
            // 0x01 add 0x134, that is 308.
            coins += (entityParam[hoverIndex] & 0xFF);
            coins += ((alive[hoverIndex] & 0xFF) << 8);

            removeEntity(curStep);

            return true;
        }

        region = entityState2[hoverIndex];
        index = entityParam[hoverIndex] & 0xF;
        // With canFlip set, region 0 accepts only sub-index 0 to 3 and region 1 only 2 and up;
        // with it cleared the ranges swap. Items whose energy2 exceeds level, and region 0 or 1
        // items with a zero count, are also refused.
        if ((canFlip && region == 0 && index >= 4) || (canFlip && region == 1 && index <= 1)
                || (!canFlip && region == 0 && index < 4) || (!canFlip && region == 1 && index > 1) || energy2[hoverIndex] > level
                || (region == 0 || region == 1) && attackPending[hoverIndex] == 0) {
            flag = false;
        } else {
            // Regions 0 to 3 take their own slot only when it is empty, and a second region 3 item
            // goes to slot 4. Regions 4 to 6 never get an empty slot here; they only stack onto
            // slot 5 or 6 when kind and sub-index match.
            if (region < 4 && itemSlots[region][0] == -1) {
                flag = true;
            } else
                if (region == 3 && itemSlots[4][0] == -1) {
                    region = 4;
                    flag = true;
                } else
                    if (region == 4 || region == 6 || region == 5) {
                        if (itemSlots[5][0] == region && itemSlots[5][1] == (byte) (entityParam[hoverIndex] & 0xF)) {
                            region = 5;
                            flag = true;
                        } else if (itemSlots[6][0] == region && itemSlots[6][1] == (byte) (entityParam[hoverIndex] & 0xF)) {
                            region = 6;
                            flag = true;
                        }
                    }

        }
        if (flag) {
            if (itemSlots[region][0] != -1) {
                // Reached only for a matched stack in slot 5 or 6; the picked-up count plus one is
                // added.
                itemSlots[region][9] += attackPending[hoverIndex] + 1;
            } else {
                itemSlots[region][0] = (byte) entityState2[hoverIndex];
                itemSlots[region][1] = (byte) (entityParam[hoverIndex] & 0xF);
                itemSlots[region][2] = (byte) ((entityParam[hoverIndex] & 0xF0) >> 4);
                itemSlots[region][3] = alive[hoverIndex];
                itemSlots[region][4] = entityState[hoverIndex];
                itemSlots[region][5] = (byte) (hitPoints[hoverIndex] & 0xFF);
                itemSlots[region][6] = (byte) ((hitPoints[hoverIndex] & 0xFF00) >> 8);
                itemSlots[region][7] = animTimer[hoverIndex];
                itemSlots[region][8] = energy2[hoverIndex];
                itemSlots[region][9] = attackPending[hoverIndex];

                entryKinds[region] = entityCmds[hoverIndex];
                entryLevels[region] = entityArgs[hoverIndex];

                // applyEffects reads backupSlot and argList, so they are pointed at this slot's
                // arrays first.
                if (itemSlots[region][4] > 0) {
                    backupSlot = entryKinds[region];
                    argList = entryLevels[region];
                    applyEffects(1);
                }
                if (itemSlots[region][0] == 1) {
                    armourType = Game.computeBonus();
                }
                if (itemSlots[region][0] == 0) {
                    baseAttack = Game.computeArmor();
                    armourClass = Game.computeSpeed();
                    frameDelay = itemSlots[region][7];
                    // Overwriting frameDelay drops the one-step reduction that effect code 6 keeps
                    // while cursor is above zero, so it is applied again.
                    if (cursor > 0) {
                        frameDelay--;
                    }
                }
            }

            removeEntity(curStep);
            return true;
        }
        //SUCHE SLOT
        for (kind = 7; kind < 22; ++kind) {
            //CHECKE OB LEER
            if (itemSlots[kind][0] == -1) {
                //bewege items nach hinten
                for (int k = kind; k > 7; k--) {
                    // Shifting slots 7 to kind-1 up by one frees slot 7, so the newest item always
                    // lands first.
                    System.arraycopy(itemSlots[k - 1], 0, itemSlots[k], 0, itemSlots[k - 1].length);
                    entryKinds[k] = entryKinds[k - 1];
                    entryLevels[k] = entryLevels[k - 1];
                    itemSlots[k - 1][0] = -1;
                }
                itemSlots[7][0] = (byte) entityState2[hoverIndex];
                itemSlots[7][1] = (byte) (entityParam[hoverIndex] & 0xF);
                itemSlots[7][2] = (byte) ((entityParam[hoverIndex] & 0xF0) >> 4);
                itemSlots[7][3] = alive[hoverIndex];
                itemSlots[7][4] = entityState[hoverIndex];
                itemSlots[7][5] = (byte) (hitPoints[hoverIndex] & 0xFF);
                itemSlots[7][6] = (byte) ((hitPoints[hoverIndex] & 0xFF00) >> 8);
                itemSlots[7][7] = animTimer[hoverIndex];
                itemSlots[7][8] = energy2[hoverIndex];
                itemSlots[7][9] = attackPending[hoverIndex];

                entryKinds[7] = entityCmds[hoverIndex];
                entryLevels[7] = entityArgs[hoverIndex];
                // Sub-index is 0 to 15, so unlocked needs at least 16 entries.
                if (itemSlots[7][0] == 8) {
                    unlocked[itemSlots[7][1]] = true;
                }
                removeEntity(curStep);

                if (itemSlots[7][0] == 10) {
                    // Game.level must be 1 to 6 to index actionCounts.
                    actionCounts[Game.level - 1]++;
                }
                return true;
            } else if (itemSlots[kind][0] == entityState2[hoverIndex]
                    && (itemSlots[kind][0] == 5 || (itemSlots[kind][0] == 6 && itemSlots[kind][1] == (byte) (entityParam[hoverIndex] & 0xF))
                    || (itemSlots[kind][0] == 4 && itemSlots[kind][1] == (byte) (entityParam[hoverIndex] & 0xF))
                    || (itemSlots[kind][0] == 7 && itemSlots[kind][1] == (byte) (entityParam[hoverIndex] & 0xF)) || itemSlots[kind][0] == 10)) {
                itemSlots[kind][9] += attackPending[hoverIndex] + 1;

                removeEntity(curStep);
                if (itemSlots[kind][0] == 10) {
                    actionCounts[Game.level - 1]++;
                }
                return true;
            }
        }
        // All 15 backpack slots are occupied and none could take the stack.
        return false;
    }

    byte[] backupSlot, argList;

    /**
     * Applies (factor 1) or removes (factor -1) each effect code in backupSlot with the amount at
     * the same index of argList, so argList must be at least as long. A null backupSlot changes
     * nothing; unknown codes are ignored.
     */
    public void applyEffects(int factor) {
        if (backupSlot == null) {
            return;
        }
        for (int i = 0; i < backupSlot.length; ++i) {
            switch (backupSlot[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                    stats[backupSlot[i]] += factor * argList[i];
                    break;
                case 4:
                    stats[4] += factor * argList[i];
                    // Lowering the maximum in stats[4] also pulls current health down to it.
                    if (health > stats[4]) {
                        health = stats[4];
                    }
                    break;
                case 5:
                    byteMode += factor * argList[i];
                    break;
                case 6:
                    // Code 6 works as a counter: only the first one lowers frameDelay by one and
                    // only removing the last raises it back, so several give a single step.
                    if (factor == 1) {
                        if (cursor == 0) {
                            --frameDelay;
                        }
                        ++cursor;
                    } else {
                        --cursor;
                        if (cursor == 0) {
                            ++frameDelay;
                        }
                    }
                    break;
                case 7:
                    attackBonus += factor * argList[i];
                    break;
                case 8:
                    health2 += factor * argList[i];
                    break;
                case 9:
                    accuracy += factor * argList[i];
                    break;
                case 10:
                    difficultyBonus += factor * argList[i];
                    // difficultyBonus never goes below zero.
                    if (difficultyBonus < 0) {
                        difficultyBonus = 0;
                    }
                    break;
            }
        }

    }

    /**
     * Moves an equipped slot into the first empty backpack slot and undoes its effects. When the
     * last compaction counted 15 or more items, nothing moves and Game.state becomes 20 instead.
     */
    public void relocateSlot(int slot) {
        int i;

        if (defaultMode >= 15) {
            Game.state = 20;
            Game.inputPending = false;

            return;
        }

        for (i = 7; i < 22; ++i) {
            if (itemSlots[i][0] != -1) {
                continue;
            }
            System.arraycopy(itemSlots[slot], 0, itemSlots[i], 0, itemSlots[slot].length);
            // Sets the arrays applyEffects reads before the effects are removed.
            backupSlot = entryKinds[slot];
            argList = entryLevels[slot];
            entryKinds[i] = backupSlot;
            entryLevels[i] = argList;
            if (itemSlots[slot][4] > 0) {
                applyEffects(-1);
            }
            if (itemSlots[slot][0] == 1) {
                armourType = 0;
            }
            if (itemSlots[slot][0] == 0) {
                frameDelay = 5;
            }
            // Emptied only after its fields were read above.
            itemSlots[slot][0] = -1;

            compactSlots();
            baseAttack = Game.computeArmor();
            armourClass = Game.computeSpeed();
            armourType = Game.computeBonus();
            break;
        }
    }

    // Moves occupied slots from 7 onward into empty places and counts them (at least 3).
    public void compactSlots() {
        // Example: with slot 7 empty, 8 occupied, 9 empty, 10 occupied, slots 7 and 8 end up
        // occupied in the same order and the count of 2 is raised to 3.
        defaultMode = 0;
        for (workIndex = 7; workIndex < 22; ++workIndex) {
            if (itemSlots[workIndex][0] == -1) {
                for (nextIndex = workIndex + 1; nextIndex < 22; ++nextIndex) {
                    if (itemSlots[nextIndex][0] != -1) {
                        System.arraycopy(itemSlots[nextIndex], 0, itemSlots[workIndex], 0, itemSlots[nextIndex].length);
                        entryKinds[workIndex] = entryKinds[nextIndex];
                        entryLevels[workIndex] = entryLevels[nextIndex];
                        itemSlots[nextIndex][0] = -1;
                        defaultMode++;
                        break;
                    }
                }
            } else {
                defaultMode++;
            }
        }
        if (defaultMode < 3) {
            defaultMode = 3;
        }
    }

    static boolean canFlip = true;

    public void resetState(boolean newGame) {
        Game.screen.setMode(1);

        lastButton = 1;
        moving = false;
        finished = false;
        attacking2 = false;
        dirty2 = false;
        dirty = false;
        activeItem = -1;
        messageTimer = 0;
        cursorIndex = -1;
        for (int i = 0; i < 20; ++i) {
            popupTimers[i] = 0;
        }

        for (int i = 0; i < entityCount; ++i) {
            if (entityTypes[entityIds[i]] != 0) {
                entityTypes[entityIds[i]] = 100;
                entityIds[i] = 0;
                i--;
            }
        }

        // Counting restarts at 1, leaving position 0 in place for the spawns below.
        entityCount = 1;
        spawnEntity((byte) 15, (short) 90, (short) 45);
        spawnEntity((byte) 16, (short) 230, (short) 65);
        spawnEntity((byte) 17, (short) 50, (short) 130);
        spawnEntity((byte) 18, (short) 40, (short) 320);
        spawnEntity((byte) 19, (short) -5, (short) 210);
        spawnEntity((byte) 20, (short) 140, (short) 40);
        spawnEntity((byte) 24, (short) 320, (short) 145);
        spawnEntity((byte) 21, (short) 265, (short) 310);
        spawnEntity((byte) 49, (short) 200, (short) 245);

        if (Game.achievements[5][0]) {
            spawnEntity((byte) 22, (short) 325, (short) 305);
        }

        if (Game.achievements[6][0] && !Game.achievements[6][2]) {
            spawnEntity((byte) 23, (short) 205, (short) 155);
        }

        for (int i = 0; i < 7; i++) {
            spawnEntity((byte) 46, (short) gridCells[i][0], (short) gridCells[i][1]);
        }
        spawnEntity((byte) 28, (short) 125, (short) 260);
        // The value spawnEntity returns is used as the new entity's index, so its region is set in
        // entityState2.
        workIndex = spawnEntity((byte) 47, (short) 32, (short) 288);
        entityState2[workIndex] = 3;
        workIndex = spawnEntity((byte) 47, (short) 48, (short) 96);
        entityState2[workIndex] = 3;
        workIndex = spawnEntity((byte) 47, (short) 208, (short) 112);
        entityState2[workIndex] = 2;
        workIndex = spawnEntity((byte) 47, (short) 256, (short) 272);
        entityState2[workIndex] = 2;
        workIndex = spawnEntity((byte) 47, (short) 224, (short) 32);
        entityState2[workIndex] = 4;
        if (newGame) {
            workIndex = spawnEntity((byte) 45, (short) 190, (short) 50);
            entityState[workIndex] = 0;
        } else {
            highScore = -1;
            lastY = -1;
        }

        candidateKind = 14 + randomInt(3);

        // Only the first candidateKind stock entries are generated; the rest are marked empty.
        for (int i = 0; i < 20; i++) {
            if (i < candidateKind) {
                generateEntity((byte) 1);
                System.arraycopy(frameBuffer, 0, Game.stockCards[i], 0, frameBuffer.length);

                // The effect arrays are copied, so later changes to backupSlot or argList leave
                // the stock unchanged.
                if (backupSlot != null) {
                    Game.stockEffects[i] = new byte[backupSlot.length];
                    System.arraycopy(backupSlot, 0, Game.stockEffects[i], 0, backupSlot.length);
                    Game.stockValues[i] = new byte[argList.length];
                    System.arraycopy(argList, 0, Game.stockValues[i], 0, argList.length);

                }

            } else {
                Game.stockCards[i][0] = -1;
            }
        }

        // Cards 0 to 2 are kind 4 with sub-index 0 to 2, card 3 kind 5, cards 4 to 11 kind 6 with
        // sub-index 0 to 7; 12 to 19 are empty. Byte 8 is 1.
        for (int i = 0; i < 12; i++) {
            if (i < 3) {
                Game.savedCards[i][0] = 4;
                Game.savedCards[i][1] = (byte) (i);
            } else if (i == 3) {
                Game.savedCards[i][0] = 5;
                Game.savedCards[i][1] = 0;
            } else {
                Game.savedCards[i][0] = 6;
                Game.savedCards[i][1] = (byte) (i - 4);
            }
            Game.savedCards[i][2] = 0;
            Game.savedCards[i][8] = 1;
            Game.savedCards[i][4] = 0;
            Game.savedCards[i][3] = 0;
            Game.savedCards[i][9] = 0;
        }

        for (int i = 12; i < 20; i++) {
            Game.savedCards[i][0] = -1;
        }

        System.gc();

    }

    int[][] gridCells;

    public boolean isOutOfView(int entity) {
        // A 32 pixel margin keeps partly visible sprites; the view is 176 by 208. With viewX 100,
        // posX 67 is out (67 + 32 = 99) and posX 68 is in.
        if (posX[entity] + 32 < viewX || posX[entity] > viewX + 176 ||
                posY[entity] + 32 < viewY || posY[entity] > viewY + 208) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The frame is animFrame plus facing times frames per direction: 6 for type 0, 5 for types 3
     * to 5, 3 for types 6 to 9; other types ignore facing. Type 3, facing 2, animFrame 1 gives 11.
     */
    public int getFrameOffset(int entity) {
        int frame = 0;
        switch (entityTypes[entity]) {
            case 0: {
                frame = animFrame[entity] + facing[entity] * 6;
                break;
            }
            case 1:
            case 2:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                frame = animFrame[entity];
                break;
            }
            case 3: {
                frame = animFrame[entity] + facing[entity] * 5;
                break;
            }
            case 4: {
                frame = animFrame[entity] + facing[entity] * 5;
                break;
            }
            case 5: {
                frame = animFrame[entity] + facing[entity] * 5;
                break;
            }
            case 6: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            case 7: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            case 8: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            case 9: {
                frame = animFrame[entity] + facing[entity] * 3;
                break;
            }
            default: {
                frame = animFrame[entity];
            }
        }
        return frame;
    }

    public void addLabel(int entity, String text, int type) {
        candidateKind = 0;
        // The first free popup of the 20 is used; when all are busy the label is dropped.
        while (candidateKind < 20 && popupTimers[candidateKind] > 0) {
            ++candidateKind;
        }
        if (candidateKind == 20) {
            return;
        }
        // Since + binds tighter than >>, this is the midpoint of collision bytes 0 and 2 (4 and 20
        // give 12), turned into screen coordinates by subtracting the view origin.
        labelX[candidateKind] = posX[entity] + (this.getCollisionByte(entityTypes[entity], this.getFrameOffset(entity), 0) +
                getCollisionByte(entityTypes[entity], this.getFrameOffset(entity), 2)>>1) - viewX;
        labelY[candidateKind] = posY[entity] + getCollisionByte(entityTypes[entity], this.getFrameOffset(entity), 1) - viewY;
        // A timer above zero also marks the popup as in use.
        popupTimers[candidateKind] = 10;
        labelTypes[candidateKind] = type;
        labels[candidateKind] = text;
    }

    public void clearLabels() {

        candidateKind = 0;
        while (candidateKind < 20) {
            popupTimers[candidateKind] = 0;
            ++candidateKind;
        }
    }

    /**
     * unitStats, damageTable and animData are not allocated here and must exist beforehand. Any
     * exception ends loading silently at that point, leaving the later tables unchanged.
     */
    public void loadResources() {
        InputStream actionCountData = null;
        short counter = 0;

        try {
            actionCountData = this.getClass().getResourceAsStream("/monster.res");
            // leading header values are read and skipped
            for (byte i = 0; i < 6; ++i) {
                for (byte j = 0; j < 13; ++j) {
                    // Values are little-endian: bytes 0x2C and 0x01 give 300.
                    counter = (short) (actionCountData.read() + (actionCountData.read() << 8));
                }
            }
            for (byte i = 0; i < 13; ++i) {
                for (byte j = 0; j < 6; ++j) {
                    for (byte k = 0; k < 20; ++k) {
                        unitStats[i][j][k] = (short) (actionCountData.read() + (actionCountData.read() << 8));
                    }
                }
            }
            // Each stream is closed and dropped before System.gc(), before the next one is opened.
            actionCountData.close();
            actionCountData = null;
            System.gc();
            actionCountData = this.getClass().getResourceAsStream("/factormw.res");
            for (byte i = 0; i < 13; ++i) {
                actionCountData.read(damageTable[i]);
            }
            actionCountData.close();
            actionCountData = null;
            System.gc();
            actionCountData = this.getClass().getResourceAsStream("/experience.res");
            for (byte i = 0; i < 100; ++i) {
                // Four little-endian bytes: 0x10, 0x27, 0, 0 give 10000.
                experienceTable[i] = (actionCountData.read() + (actionCountData.read() << 8) + (actionCountData.read() << 16)
                        + (actionCountData.read() << 24));
            }
            actionCountData.close();
            actionCountData = null;
            System.gc();
            actionCountData = this.getClass().getResourceAsStream("/weapon.res");
            for (byte i = 0; i < 8; ++i) {
                actionCountData.read(baseDamage[i]);
                actionCountData.read(critChance[i]);
            }
            actionCountData.close();
            actionCountData = null;
            System.gc();
            actionCountData = this.getClass().getResourceAsStream("/armour.res");
            for (byte i = 0; i < 4; ++i) {
                actionCountData.read(armourData[i]);
            }
            actionCountData.close();
            actionCountData = null;
            System.gc();

            actionCountData = this.getClass().getResourceAsStream("/factortw.res");
            for (byte i = 0; i < 11; ++i) {
                factorsB[i] = (short) (actionCountData.read() + (actionCountData.read() << 8));
            }
            actionCountData.close();
            actionCountData = null;
            System.gc();

            actionCountData = this.getClass().getResourceAsStream("/factorta.res");
            for (byte i = 0; i < 6; ++i) {
                bonusTable[i] = (short) (actionCountData.read() + (actionCountData.read() << 8));
            }
            actionCountData.close();
            actionCountData = null;
            System.gc();

            // The file holds 14 dx rows, 14 dy rows, then 7 and 7 more rows, all 4 bytes each, 168
            // bytes in that order.
            actionCountData = this.getClass().getResourceAsStream("/offset");
            attackDx = new byte[14][];
            attackDx[0] = new byte[4];
            actionCountData.read(attackDx[0]);
            for (int i = 1; i < 14; i++) {
                this.attackDx[i] = new byte[4];
                actionCountData.read(attackDx[i]);
            }

            attackDy = new byte[14][];
            attackDy[0] = new byte[4];
            actionCountData.read(attackDy[0]);
            for (int i = 1; i < 14; i++) {
                this.attackDy[i] = new byte[4];
                actionCountData.read(attackDy[i]);
            }

            groupB = new byte[7][];
            for (int i = 0; i < 7; i++) {
                this.groupB[i] = new byte[4];
                actionCountData.read(groupB[i]);
            }

            groupC = new byte[7][];
            for (int i = 0; i < 7; i++) {
                this.groupC[i] = new byte[4];
                actionCountData.read(groupC[i]);
            }

            actionCountData.close();
            actionCountData = null;
            System.gc();

            // each block is preceded by its little-endian 32-bit length
            actionCountData = this.getClass().getResourceAsStream("/collisions.res");
            workIndex = (actionCountData.read() + (actionCountData.read() << 8) + (actionCountData.read() << 16) + (actionCountData.read() << 24));
            buffer2 = new byte[workIndex];
            actionCountData.read(buffer2);
            workIndex = (actionCountData.read() + (actionCountData.read() << 8) + (actionCountData.read() << 16) + (actionCountData.read() << 24));
            collisionData = new byte[workIndex];
            actionCountData.read(collisionData);

            // Rows 1 to 28 are read; row 0 is left as it was.
            for (int i = 1; i < 29; ++i) {
                workIndex = (actionCountData.read() + (actionCountData.read() << 8) + (actionCountData.read() << 16) + (actionCountData.read() << 24));
                animData[i] = new byte[workIndex];
                actionCountData.read(animData[i]);
                if (i == 15) {
                    // Row 15 byte 5 is raised by 10 after loading, so the stored value is not used
                    // as is.
                    animData[i][5] += 10;
                }
            }
            // The 16 spawn offsets follow the last animation block as two-byte little-endian
            // values.
            spawnOffsets = new short[4][4];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    spawnOffsets[i][j] = (short) (actionCountData.read() + (actionCountData.read() << 8));
                }
            }

            actionCountData.close();
            actionCountData = null;
            System.gc();
        } catch (Exception exception) {}

    }

}
