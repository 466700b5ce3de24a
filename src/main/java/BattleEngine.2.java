import java.io.InputStream;
import java.util.Random;

public class BattleEngine {
    public static byte dificuldade = 1;
    static short[][] supervisorNinjaSpawns = {
        {200, 215, 342, 805},
        {90, 373, 224, 134},
        {230, 425, 25, 855},
        {825, 115, 55, 246},
        {455, 550, 247, 225},
        {463, 388, 71, 255}
    };
    static byte[] supervisorCaptureCount = new byte[6];
    static boolean isPaused = false;
    /**
     * Life percentages indexed by dificuldade, which must stay in 0..2.
     */
    static int[] dificuldadeEnergiaVida = {
        50, 100, 150
    };
    public static boolean eventTriggered = false;
    public static short[] counters = new short[20];
    public static int wearResistance = 0;
    public static byte armourType = 0;
    public static byte baseAttack = 0;
    public static byte armourClass = 2;
    public static boolean podeAtacar = false;
    public static boolean podeContinuarJogo = false;
    public static byte itemEscolhido = -1;
    public boolean attacking = false;
    int eventState = 0;
    boolean busy;
    boolean moving;
    boolean waiting = false;
    public static boolean drawPlayerTime = false;
    static byte[][] critChance = new byte[8][8];
    int quiu = 0;
    boolean levelUp = false;
    static Random aleatorio = new Random();
    boolean canGoOut = true;
    public short[] list = new short[200];
    public byte[] idEntitys = new byte[200];
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    public int[] usable = new int[200];
    public int[] item = new int[200];
    public byte[] vv = new byte[200];
    public byte[] dir = new byte[200];
    public byte[] dirAnte = new byte[200];
    public short[] life = new short[200];
    public byte[] pos = new byte[200];
    public byte[] energy = new byte[200];
    public int[] bonusArmor = new int[200];
    public byte[] acao19 = new byte[200];
    public byte[] quality = new byte[200];
    public int[] quantasEntidades;
    public byte[][] guardaIDs;
    public int[][] storedPosX;
    public int[][] storedPosY;
    public int[][] storedUsable;
    public int[][] storedItem;
    public byte[][] storedVv;
    public byte[][] storedDir;
    public byte[][] storedDirAnte;
    public short[][] storedLife;
    public byte[][] storedPos;
    public byte[][] storedEnergy;
    public int[][] storedBonusArmor;
    public byte[][] storedAcao19;
    public byte[][] storedQuality;
    public byte[][][] storedComandos;
    public byte[][][] storedArgumentos;
    public byte[][] senhasCor;
    public byte[][] senhas;
    public byte[] qv;
    public byte[][] comandos;
    public byte[][] argumentos;
    public byte[] levelEnemyTotal;
    public byte[] levelEnemySpawned;
    public byte[] levelSpawnChance;
    public byte[][] itemSlots;
    public byte[][] entryLevels;
    public byte[][] entryKinds;
    public int cursorY;
    public int powerActive;
    int tick;
    short[][][] enemyStats;
    byte[] workBuffer;
    public byte[] sharedBuffer;
    int nEntidades;
    short confirmEntrey;
    short attalTime;
    byte[] stateFlags;
    int[][] grid;
    static final int STAGE_GROUP = 3;
    int[] tabINSERCAO;
    int mode;
    int tempIndex;
    int readByte;
    int lastMonster;
    byte[] removedSlot;
    byte[] removedLevels;
    byte[] removedKinds;

    public void updateStage(boolean t) {
        // Levels are grouped in threes. Level 4 gives 0 and level 5 gives 1, and the result
        // indexes every stored array below.
        int termino = (GameCanvas.level - 1) % 3;

        boolean mada = false;
        for (int s = 0; s < 22; s++) {
            if (matchesHeaderTwo(itemSlots[s])) {
                mada = true;
            }
        }

        if (GameCanvas.level == 10 && GameCanvas.chapter == 2 && mada && !eventTriggered) {
            eventState = 2;
        }

        // Back at the first level of a group with nothing stored, tiles whose low five bits are 27
        // become 73, and the menu opens when t is set.
        if (termino == 0 && GameCanvas.level != 1 && quantasEntidades[termino] == 0) {
            byte x0 = 0;
            byte y0 = 0;
            for (x0 = 0; x0 < 64; x0++) {
                for (y0 = 0; y0 < 64; y0++) {
                    if ((byte) (MapView.tileBuffer[(y0 * 64) + x0] & 0x1f) == 27) {
                        MapView.tileBuffer[(y0 * 64) + x0] = 73;
                    }
                }
            }
            if (t) {
                GameCanvas.menu.open(41);
                GameCanvas.messageY = 42;
                GameCanvas.inputPending = false;
                GameCanvas.state = 25;
                cursorY = -2;
            }
        }
        if (quantasEntidades[termino] == 0) {
            return;
        }
        nEntidades = quantasEntidades[termino];
        for (int i = 0; i < nEntidades; i++) {
            list[i] = (short) i;
            idEntitys[i] = guardaIDs[termino][i];

            // Entity 0 is the player and keeps its current position. Every other field is
            // restored.
            if (i != 0) {// pula o player
                posX[i] = storedPosX[termino][i];
                posY[i] = storedPosY[termino][i];
            }
            usable[i] = storedUsable[termino][i];
            item[i] = storedItem[termino][i];
            vv[i] = storedVv[termino][i];
            dir[i] = storedDir[termino][i];
            dirAnte[i] = storedDirAnte[termino][i];
            life[i] = storedLife[termino][i];
            pos[i] = storedPos[termino][i];
            energy[i] = storedEnergy[termino][i];
            bonusArmor[i] = storedBonusArmor[termino][i];
            acao19[i] = storedAcao19[termino][i];
            quality[i] = storedQuality[termino][i];

            // Commands and arguments are copied element by element, so later changes in play don't
            // alter the stored group.
            comandos[i] = null;
            argumentos[i] = null;
            if (storedComandos[termino][i] != null) {
                comandos[i] = new byte[storedComandos[termino][i].length];
                for (int a = 0; a < comandos[i].length; a++) {
                    comandos[i][a] = storedComandos[termino][i][a];
                }
            }
            if (storedArgumentos[termino][i] != null) {
                argumentos[i] = new byte[storedArgumentos[termino][i].length];
                for (int a = 0; a < argumentos[i].length; a++) {
                    argumentos[i][a] = storedArgumentos[termino][i][a];
                }
            }

        }
        for (int x0 = 0; x0 < 64; x0++) {
            for (int y0 = 0; y0 < 64; y0++) {
                byte tipo = (byte) (MapView.tileBuffer[(x0 * 64) + y0] & 0x1f);
                if (tipo == 19) {
                    MapView.tileBuffer[(x0 * 64) + y0] = 28;
                }
            }
        }
        for (byte s = 0; s < qv[termino]; s++) {
            // senhas holds the row (times 64) and senhasCor the column of each tile reset to -109.
            // This runs after the 19-to-28 pass, so these tiles keep -109.
            MapView.tileBuffer[senhas[termino][s] * 64 + senhasCor[termino][s]] = -109;
        }
        // The list was filled in slot order, so it has to be sorted again.
        ordenarEntity();
    }

    public void nextLevel() {

        GameCanvas.level++;

        // This fires only on levels 4, 7 and 10, once per area. It opens index level/3 (level 4
        // opens 1) and locks the one before it.
        if (GameCanvas.level % 3 == 1 && !GameCanvas.unlocked[GameCanvas.chapter - 1][GameCanvas.level / 3]) {
            GameCanvas.unlocked[GameCanvas.chapter - 1][GameCanvas.level / 3] = true;
            if ((GameCanvas.level / 3) - 1 >= 0) {
                GameCanvas.unlocked[GameCanvas.chapter - 1][GameCanvas.level / 3 - 1] = false;
            }
            onAreaUnlocked();
        }
    }

    public void goOut() {
        // While the previous level is past lastLevel(), this steps back one level. Otherwise it
        // leaves to the outside at 160,50.
        if (GameCanvas.level > 1 && (GameCanvas.level - 1 > lastLevel())) {
            canGoOut = false;
            GameCanvas.level--;
            GameCanvas.state = 7;
        } else {
            drawPlayerTime = true;
            GameCanvas.camera.setOutLevel();
            resetState(false);
            setPosition(160, 50);
        }
    }

    public void usarItem0(int slot) {

        if (itemSlots[slot][0] == (byte) 255) {
            return;
        }
        // With the third header in slot 1, a draw of 0 from random(3) ends the use before any
        // wear.
        if (slot == 1 && matchesHeaderThree(itemSlots[1]) && random(3) == 0) {
            return;
        }
        // A use wears the item only when random(100) exceeds 30 + wearResistance, so raising
        // wearResistance makes wear rarer.
        if (random(100) > 30 + wearResistance) {

            // Byte 9 is read unsigned, so it stops at 0. Stored values of 128..255 are negative as
            // a byte and skip the timer below.
            if ((itemSlots[slot][9] & 255) > 0) {
                itemSlots[slot][9]--;
            }

            byte efeito = itemSlots[slot][9];

            byte barreira = 20;
            if (efeito >= 0 && efeito <= 10) {
                if (slot == 0) {
                    GameCanvas.msgTimerD = barreira;
                } else {
                    GameCanvas.msgTimerE = barreira;
                }
            }

            // item gasto: guarda uma copia antes de remover
            if (efeito == 0) {
                removedLevels = entryLevels[slot];
                removedKinds = entryKinds[slot];
                updateEquipment(-1);
                // These copies are taken after updateEquipment(-1) has run, and before the slot is
                // cleared. removedSlot needs room for 10 bytes.
                for (int c = 0; c < 10; c++) {
                    removedSlot[c] = itemSlots[slot][c];
                }
                if (entryLevels[slot] != null) {
                    removedLevels = new byte[entryLevels[slot].length];
                    for (int c = 0; c < entryLevels[slot].length; c++) {
                        removedLevels[c] = entryLevels[slot][c];
                    }
                } else {
                    removedLevels = null;
                }
                if (entryKinds[slot] != null) {
                    removedKinds = new byte[entryKinds[slot].length];
                    for (int c = 0; c < entryKinds[slot].length; c++) {
                        removedKinds[c] = entryKinds[slot][c];
                    }
                } else {
                    removedKinds = null;
                }

                trocarEquipMenos1(0, false);

                // A first byte of 255 marks the slot empty, which is the check at the top.
                itemSlots[slot][0] = (byte) 255;
                entryLevels[slot] = null;
                entryKinds[slot] = null;

                // The stats are recomputed only after the slot is emptied, so the spent item no
                // longer counts.
                baseAttack = GameCanvas.computeArmor();
                armourClass = GameCanvas.computeSpeed();
                armourType = GameCanvas.computeBonus();
            }
        }
    }

    public void resetLevel(boolean resetEnemies) {
        int i;
        for (i = 0; i < 20; i++) {
            stateFlags[i] = 0;
        }
        moving = false;
        waiting = false;
        podeContinuarJogo = false;
        confirmEntrey = -1;
        attalTime = -1;
        quiu = 0;
        levelUp = false;
        if (resetEnemies) {
            for (i = 0; i < 200; i++) {
                idEntitys[i] = 100;
                list[i] = 0;
            }
            nEntidades = 0;
            // All slots were just freed, so the player goes back into slot 0.
            addEntity((byte) 0, (short) 160, (short) 50);
        }
        resetState(false);
    }

    public void loadLevel(int playerIni, boolean comEntidades) {

        GameCanvas.selectAction();
        GameCanvas.selected = false;
        for (int i = 0; i < 20; i++) {
            stateFlags[i] = 0;
        }
        moving = false;
        waiting = false;
        podeContinuarJogo = false;
        podeAtacar = false;
        attacking = false;
        confirmEntrey = -1;
        attalTime = -1;
        powerActive = -1;
        itemEscolhido = -1;
        quiu = 0;
        levelUp = false;
        for (int i = 0; i < 200; i++) {
            idEntitys[i] = 100;
        }
        nEntidades = 0;
        addEntity((byte) 0, (short) 1, (short) 1);
        dir[0] = 0;
        nEntidades = 1;
        if (comEntidades) {
            try {
                InputStream stream = getClass().getResourceAsStream(("/lev" + GameCanvas.chapter) + ".l");
                // The file opens with one two-byte little-endian offset per level, so level 3
                // skips 4 bytes. skip is relative, so the offset counts from the end of that
                // entry.
                stream.skip((GameCanvas.level - 1) * 2); // Encontra posiçao da fase no inicio do arquivo
                tempIndex = (short) (stream.read() + (stream.read() << 8));
                stream.skip(tempIndex);
                short compl = (short) (stream.read() + (stream.read() << 8));

                int ii = 0;
                levelEnemyTotal[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)] = 0;
                levelEnemySpawned[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)] = 0;

                // cada bloco: tipo, quantidade e as posicoes de cada entidade
                while (ii < compl) {
                    byte type = (byte) (stream.read() & 255);
                    int quant = stream.read();
                    ii += 2;
                    if (type > 1 && type <= 13) {
                        // The total counts every listed enemy of types 2..13, including those
                        // skipped below. levelEnemySpawned counts only the ones actually added.
                        levelEnemyTotal[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)] += quant;
                    }
                    for (int ui = 0; ui < quant; ui++) {
                        // Types already settled by an achievement are skipped with their two
                        // position bytes. None of these types carries the extra byte read further
                        // down.
                        if (type == 23 && GameCanvas.achievements[6][0] == true
                                || type == 22 && GameCanvas.achievements[5][0] == true
                                || type == 8 && GameCanvas.achievements[7][1] == true
                                || type == 9 && GameCanvas.achievements[8][1] == true) {
                            stream.skip(2); // x y
                            ii += 2;
                            continue;
                        }
                        // Types 2..7 and 10..13 spawn only when random(100) is at most
                        // levelSpawnChance. Their x and y bytes are still skipped so the stream
                        // stays aligned.
                        if (((type > 1 && type < 8) || (type > 9 && type <= 13)) && random(100) > levelSpawnChance[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)]) {
                            stream.skip(2); // x y
                        } else {
                            // Positions are stored in tiles and shifted by 4 into pixels, so tile
                            // 10 becomes 160.
                            tempIndex = addEntity((byte) type, (short) (stream.read() << 4), (short) (stream.read() << 4));
                            if (type > 1 && type <= 13) {
                                levelEnemySpawned[((GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1)]++;
                            }
                        }
                        ii += 2;

                        if (type == 30) {
                            usable[tempIndex] = 7;
                            item[tempIndex] = stream.read();
                            ii++;
                            acao19[tempIndex] = 1;
                        }
                        if (type == 24) {
                            // The byte must be read even when the switch overwrites it, to keep
                            // the stream position. The global level number (chapter-1)*10+level
                            // only matches the cases in chapter 1.
                            usable[tempIndex] = stream.read();
                            ii++;
                            switch ((GameCanvas.chapter - 1) * 10 + GameCanvas.level) {
                                case 1:
                                case 4:
                                case 7:
                                case 10:
                                    usable[tempIndex] = 4;
                                    break;
                                case 2:
                                case 3:
                                case 6:
                                case 8:
                                    usable[tempIndex] = 10;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (type == 39) {
                            readByte = stream.read();
                            ii++;
                            // The high bit gives dir 0 or 1, and the low seven bits minus one give
                            // acao19. For example, 0x83 gives dir 1 and acao19 2.
                            dir[tempIndex] = (byte) ((readByte & 0x80) >> 7);
                            acao19[tempIndex] = (byte) ((readByte & 0x7f) - 1);
                        }
                    }
                }
                stream.close();
                stream = null;
            } catch (Exception ee) {
            }
            if (GameCanvas.chapter == 2 && GameCanvas.level <= 5) {
                short ax0 = supervisorNinjaSpawns[GameCanvas.level - 1][0];
                short ay0 = supervisorNinjaSpawns[GameCanvas.level - 1][1];
                short ax1 = supervisorNinjaSpawns[GameCanvas.level - 1][2];
                short ay1 = supervisorNinjaSpawns[GameCanvas.level - 1][3];
                // With 0 captures both supervisors spawn, with 1 only the first, and with 2 or
                // more none. Only rows 0..4 are reached, for levels 1..5.
                if (supervisorCaptureCount[GameCanvas.level - 1] < 2) {
                    tempIndex = addEntity((byte) 50, ax0, ay0);
                    usable[tempIndex] = 10;
                    item[tempIndex] = 0;
                    acao19[tempIndex] = 3;
                }
                if (supervisorCaptureCount[GameCanvas.level - 1] < 1) {
                    tempIndex = addEntity((byte) 50, ax1, ay1);
                    usable[tempIndex] = 10;
                    item[tempIndex] = 0;
                    acao19[tempIndex] = 3;
                }
            }

            if (GameCanvas.chapter == 2 && GameCanvas.level == 10) {

                addEntity((byte) 15, (short) 117, (short) 780);
                addEntity((byte) 18, (short) 158, (short) 810);
                if (!isPaused) {

                    addEntity((byte) 22, (short) 195, (short) 835);
                }
                addEntity((byte) 20, (short) 70, (short) 797);
                addEntity((byte) 45, (short) 205, (short) 795);
            }

            if (GameCanvas.chapter == 2) {
                if (GameCanvas.level == 1) {
                    addEntity((byte) 20, (short) 315, (short) 220);
                }

                if (GameCanvas.level == 4) {
                    addEntity((byte) 20, (short) 505, (short) 340);
                }

                if (GameCanvas.level == 7) {
                    addEntity((byte) 20, (short) 95, (short) 525);
                }
            }
            // insere entidades nas salas com pelo menos 7x7
            for (int i = 0; i < MapView.tileCount - 1; i++) {
                if (MapView.roomWidth[i] < 7 || MapView.roomHeight[i] < 7) {
                    continue;
                }
                if ((i & 3) == 0) {
                    // The + binds before the shift, so this is (leftX+3)*16 plus up to
                    // (width-6)*16. A 7-wide room gives a 16-pixel band three tiles in from each
                    // wall.
                    tempIndex = addEntity((byte) 14, (short) ((MapView.leftX[i] + 3 << 4) + random(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + random(MapView.roomHeight[i] - 6 << 4)));
                    vv[tempIndex] = (byte) (random(3));
                } else if ((i & 3) == 1) {
                    if (GameCanvas.chapter == 1) {
                        addEntity((byte) 25, (short) ((MapView.leftX[i] + 3 << 4) + random(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + random(MapView.roomHeight[i] - 6 << 4)));
                    }
                } else if ((i & 3) == 2) {
                    if (i == 6) {
                        addEntity((byte) 28, (short) ((MapView.leftX[i] + 3 << 4) + random(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + random(MapView.roomHeight[i] - 6 << 4)));

                    } else {
                        tempIndex = addEntity((byte) 26, (short) ((MapView.leftX[i] + 3 << 4) + random(MapView.roomWidth[i] - 6 << 4)), (short) ((MapView.topY[i] + 3 << 4) + random(MapView.roomHeight[i] - 6 << 4)));
                        acao19[tempIndex] = 0;
                    }
                } else {
                    if (i == 7) {
                        int monstro;
                        if ((GameCanvas.level & 1) == 0) {
                            monstro = 43;
                        } else {
                            monstro = 48;
                        }

                        // Five rounds of four give 20 monsters of type 43 on even levels or 48 on
                        // odd levels. Each group of four has dirAnte 0, 12, 20 and 35.
                        for (int j = 0; j < 5; j++) {
                            lastMonster = addEntity((byte) monstro,
                                    (short) ((MapView.leftX[i] + random(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + random(MapView.roomHeight[i] - 2)) << 4)
                            );
                            dirAnte[lastMonster] = 0;

                            lastMonster = addEntity((byte) monstro,
                                    (short) ((MapView.leftX[i] + random(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + random(MapView.roomHeight[i] - 2)) << 4));
                            dirAnte[lastMonster] = 12;

                            lastMonster = addEntity((byte) monstro,
                                    (short) ((MapView.leftX[i] + random(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + random(MapView.roomHeight[i] - 2)) << 4));
                            dirAnte[lastMonster] = 20;

                            lastMonster = addEntity((byte) monstro,
                                    (short) ((MapView.leftX[i] + random(MapView.roomWidth[i] - 1)) << 4),
                                    (short) ((MapView.topY[i] + 1 + random(MapView.roomHeight[i] - 2)) << 4));
                            dirAnte[lastMonster] = 35;
                        }
                    }
                }
            }
        }

        aleatorio.setSeed(System.currentTimeMillis());
    }

    public int addEntity(byte entityType, short x, short y) {
        try {
            int vet;
            for (vet = 0; vet < 200; vet++) {
                // A value of 100 in idEntitys marks a free slot. The first free slot is taken, so
                // after all slots are freed the next entity lands in slot 0.
                if (idEntitys[vet] == 100) {
                    idEntitys[vet] = entityType;
                    dir[vet] = 0;
                    posX[vet] = x;
                    posY[vet] = y;
                    usable[vet] = 0;
                    item[vet] = 0;
                    dirAnte[vet] = 0;
                    acao19[vet] = 0;
                    vv[vet] = 0;
                    if (entityType > 0 && entityType < 14) {
                        // Enemy life is the per-level stat scaled by the difficulty percentage. A
                        // stat of 40 gives 20, 40 or 60 for difficulty 0, 1 or 2.
                        life[vet] = (short) (dificuldadeEnergiaVida[dificuldade] * enemyStats[entityType - 1][0][(GameCanvas.chapter - 1) * 10 + GameCanvas.level - 1] / 100);
                    }
                    if (entityType == 14) {
                        life[vet] = 5;
                    }
                    pos[vet] = 0;
                    energy[vet] = 0;
                    bonusArmor[vet] = 0;
                    quality[vet] = 0;
                    break;
                }
            }
            // mantem a lista ordenada pela ordem de insercao do tipo
            int i = tabINSERCAO[entityType];

            int j = 0;
            // Ties on tabINSERCAO rank go after the entities already there, so entities of equal
            // rank keep the order they were added in.
            while (j < nEntidades && i >= tabINSERCAO[idEntitys[list[j]]]) {
                j++;
            }

            for (int i0 = nEntidades; i0 > j; i0--) {
                list[i0] = list[i0 - 1];
            }

            list[j] = (short) vet;

            nEntidades++;
            return vet;
        } catch (Exception e) {
            System.out.println("ERRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR +" + e);
            return -1;
        }

    }

    public void removeEntity(int posEnt) {
        // posEnt is a position in list, not a slot. The slot is freed only after the list has
        // closed the gap.
        short a = list[posEnt];
        for (int i = posEnt; i < nEntidades - 1; i++) {
            list[i] = list[i + 1];
        }
        nEntidades--;
        idEntitys[a] = 100;
    }

    public void removeEntityB(int x) {
        // Only the first entity of type x in list order is removed.
        for (int i = 0; i < nEntidades; i++) {
            if (idEntitys[list[i]] == x) {
                removeEntity(i);
                break;
            }
        }
    }

}
