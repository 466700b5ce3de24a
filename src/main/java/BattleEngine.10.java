import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleEngine {

    int[][] gridCells;

    static byte[] actionCounts = new byte[6];
    public static boolean bonusActive = false;
    public static byte difficulty = 1;

    static boolean paused = false;
    public static int health = 0;
    public static int coins = 0;
    public static int health2 = 0;
    public static int difficultyBonus = 0;
    public static int[] stats = new int[5];
    public static byte mode2 = 0;
    public static byte level = 1;
    public static byte frameDelay = 5;
    public static byte cursor = 0;
    public static boolean musicOn = false;
    public static byte accuracy = 0;
    public static byte armourType = 0;
    public static byte byteMode = 0;
    public static byte baseAttack = 0;
    public static boolean exiting = false;
    static int[] progressThresholds = {36, 60, 76, 87, 94, 99};
    static boolean canFlip = true;
    public Sprite animator = null;
    public Sprite backupCharacter = null;
    static final int SLOT_COUNT = 7;

    byte attackBonus = 0;
    static short lastY = 0;
    public static long experience = 0;
    public static short[] bestTimes = new short[20];
    static byte lastControl = -1;
    static byte lastDirection = -1;
    Sprite[] actorSlots = new Sprite[50];
    static short highScore = 0;
    public byte[] entityTypes = new byte[200];
    int activeCount;
    public byte[] alive = new byte[200];
    byte[] buffer;
    int probeResult;
    int probeY;
    public byte[][][] entryDataA;
    public int[] entryCounts;
    public byte[][][] entryDataB;
    public byte[][] hotspotCol;
    public byte[][] hotspotRow;
    public byte[] hotspotCount;
    public boolean[] unlocked;
    int selectedIndex = -1;
    public byte[][] levelData;
    public byte[][] itemSlots;
    public byte[][] entryKinds;
    public byte[][] entryLevels;
    public byte[][] animData;
    public short[][] spawnOffsets;
    public int[][] entryOffsets;
    public int[][] entryEnds;
    public int[][] entryScores;
    public byte[][] entryStates;
    public byte[][] entryAnims;
    public short[][] entryValues;
    public byte[][] entryTypes;
    public byte[][] entryGroups;
    public byte[][] entryLevels2;
    public byte[][] entryHits;
    public byte[][] entryWeights;
    public int[][] entryLengths;
    public int[][] entryFlags;

    int groupId;
    int lastSpawn;

    /**
     * Loads (readMode) or saves the game in record 1 of the store "save"+slot. The write and read
     * branches must list the same fields in the same order and widths, since the record holds no
     * field tags. With isSlotRender only the header (flag, name, count) is read, for the slot
     * list.
     */
    public void transferRecord(int slot, boolean readMode, boolean isSlotRender) {
        RecordStore store = null;

        if (readMode) {
            int offset;
            int slotIndex;

            try {
                // With create set to false this throws when the slot has never been saved. The
                // catch below then marks the slot as empty for the slot list.
                store = RecordStore.openRecordStore("save" + slot, false);
                buffer = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);

                GameCanvas.characterFlags[slot] = dis.readBoolean();
                GameCanvas.characterNames[slot] = dis.readUTF();
                GameCanvas.counts[slot] = dis.readByte();

                // with isSlotRender only the slot header is read
                if (!isSlotRender) {
                    canFlip = GameCanvas.characterFlags[slot];
                    GameCanvas.nameInput = GameCanvas.characterNames[slot];
                    level = (byte) GameCanvas.counts[slot];
                    // The header flag chooses which sprite fills actor slot 0 on load.
                    if (canFlip) {
                        actorSlots[0] = animator;
                    } else {
                        actorSlots[0] = backupCharacter;
                    }

                    difficulty = dis.readByte();
                    experience = dis.readLong();

                    for (slotIndex = 0; slotIndex < bestTimes.length; slotIndex++) {
                        bestTimes[slotIndex] = dis.readShort();
                    }

                    coins = dis.readInt();
                    health = dis.readInt();
                    stats[0] = dis.readInt();
                    stats[1] = dis.readInt();
                    stats[2] = dis.readInt();
                    stats[3] = dis.readInt();
                    stats[4] = dis.readInt();
                    // health2 is an int but is stored as one byte, so only -128..127 comes back
                    // unchanged.
                    health2 = dis.readByte();
                    mode2 = dis.readByte();
                    difficultyBonus = dis.readInt();
                    frameDelay = dis.readByte();

                    cursor = dis.readByte();
                    accuracy = dis.readByte();
                    armourType = dis.readByte();
                    byteMode = dis.readByte();

                    attackBonus = dis.readByte();

                    // Chapter and level are read again as bytes near the end of the record. That
                    // later read is what remains after loading.
                    GameCanvas.chapter = dis.readInt();
                    GameCanvas.level = dis.readInt();

                    // The 22 item slots each start with a marker byte, and -1 means the slot is
                    // empty with nothing else stored for it. Otherwise the marker is also the
                    // first byte of the full array read here. The array length must match the
                    // length at save time.
                    for (slotIndex = 0; slotIndex < 22; slotIndex++) {
                        itemSlots[slotIndex][0] = dis.readByte();
                        if (itemSlots[slotIndex][0] != -1) {
                            dis.read(itemSlots[slotIndex]);
                            // Extra data follows only when byte 4 is positive and byte 0 is below
                            // 4. It is one length byte, then two arrays of that length.
                            if (itemSlots[slotIndex][4] > 0) {
                                if (itemSlots[slotIndex][0] < 4) {
                                    probeResult = dis.readByte();
                                    entryKinds[slotIndex] = new byte[probeResult];
                                    entryLevels[slotIndex] = new byte[probeResult];
                                    dis.read(entryKinds[slotIndex]);
                                    dis.read(entryLevels[slotIndex]);
                                }
                            }
                        }
                    }

                    // The 20 hand cards use the same layout as the item slots.
                    for (slotIndex = 0; slotIndex < 20; slotIndex++) {
                        GameCanvas.handCards[slotIndex][0] = dis.readByte();
                        if (GameCanvas.handCards[slotIndex][0] != -1) {
                            dis.read(GameCanvas.handCards[slotIndex]);
                            if (GameCanvas.handCards[slotIndex][4] > 0) {
                                if (GameCanvas.handCards[slotIndex][0] < 4) {
                                    probeResult = dis.readByte();
                                    GameCanvas.handEffects[slotIndex] = new byte[probeResult];
                                    GameCanvas.handValues[slotIndex] = new byte[probeResult];
                                    dis.read(GameCanvas.handEffects[slotIndex]);
                                    dis.read(GameCanvas.handValues[slotIndex]);
                                }
                            }
                        }
                    }

                    // No sizes are stored for this grid. The arrays must have the same dimensions
                    // as when the save was written.
                    for (slotIndex = 0; slotIndex < GameCanvas.achievements.length; slotIndex++) {
                        for (offset = 0; offset < GameCanvas.achievements[slotIndex].length; offset++) {
                            GameCanvas.achievements[slotIndex][offset] = dis.readBoolean();
                        }
                    }

                    GameCanvas.trainCount = dis.readByte();
                    GameCanvas.tickCount = dis.readShort();
                    GameCanvas.lastTick = dis.readShort();
                    GameCanvas.lastLevel = dis.readByte();

                    for (slotIndex = 0; slotIndex < GameCanvas.levelCleared.length; slotIndex++) {
                        GameCanvas.levelCleared[slotIndex] = dis.readBoolean();
                    }

                    for (slotIndex = 0; slotIndex < 2; ++slotIndex) {
                        for (offset = 0; offset < 4; ++offset) {
                            GameCanvas.unlocked[slotIndex][offset] = dis.readBoolean();
                        }
                    }

                    // There are three entry groups, each with an int count. A count of 0 stores
                    // nothing more for that group, and its arrays are left as they were before the
                    // load.
                    for (slotIndex = 0; slotIndex < 3; ++slotIndex) {
                        int count = dis.readInt();

                        entryCounts[slotIndex] = count;

                        if (count == 0) {
                            continue;
                        }
                        levelData[slotIndex] = new byte[count];
                        entryOffsets[slotIndex] = new int[count];
                        entryLengths[slotIndex] = new int[count];
                        entryFlags[slotIndex] = new int[count];
                        entryEnds[slotIndex] = new int[count];
                        entryTypes[slotIndex] = new byte[count];
                        entryGroups[slotIndex] = new byte[count];
                        entryLevels2[slotIndex] = new byte[count];
                        entryValues[slotIndex] = new short[count];
                        entryStates[slotIndex] = new byte[count];
                        entryAnims[slotIndex] = new byte[count];
                        entryScores[slotIndex] = new int[count];
                        entryHits[slotIndex] = new byte[count];
                        entryWeights[slotIndex] = new byte[count];
                        entryDataA[slotIndex] = new byte[count][];
                        entryDataB[slotIndex] = new byte[count][];

                        for (offset = 0; offset < entryCounts[slotIndex]; ++offset) {
                            levelData[slotIndex][offset] = dis.readByte();
                            entryOffsets[slotIndex][offset] = dis.readInt();
                            entryLengths[slotIndex][offset] = dis.readInt();
                            entryFlags[slotIndex][offset] = dis.readInt();
                            entryEnds[slotIndex][offset] = dis.readInt();
                            entryTypes[slotIndex][offset] = dis.readByte();
                            entryGroups[slotIndex][offset] = dis.readByte();
                            entryLevels2[slotIndex][offset] = dis.readByte();
                            entryValues[slotIndex][offset] = dis.readShort();
                            entryStates[slotIndex][offset] = dis.readByte();
                            entryAnims[slotIndex][offset] = dis.readByte();
                            entryScores[slotIndex][offset] = dis.readInt();
                            entryHits[slotIndex][offset] = dis.readByte();
                            entryWeights[slotIndex][offset] = dis.readByte();

                            // A length byte of 0 means null. An empty array is also saved as 0, so
                            // it loads back as null.
                            int lenA = dis.readByte();

                            if (lenA != 0) {
                                entryDataA[slotIndex][offset] = new byte[lenA];
                                for (int i = 0; i < lenA; ++i) {
                                    entryDataA[slotIndex][offset][i] = dis.readByte();
                                }
                            } else {
                                entryDataA[slotIndex][offset] = null;
                            }

                            int lenB = dis.readByte();

                            if (lenB != 0) {
                                entryDataB[slotIndex][offset] = new byte[lenB];
                                for (int i = 0; i < lenB; ++i) {
                                    entryDataB[slotIndex][offset][i] = dis.readByte();
                                }
                            } else {
                                entryDataB[slotIndex][offset] = null;
                            }
                        }

                        hotspotCount[slotIndex] = dis.readByte();
                        // Each array gets one spare element past the stored count. Only the first
                        // hotspotCount entries come from the record.
                        hotspotCol[slotIndex] = new byte[hotspotCount[slotIndex] + 1];
                        hotspotRow[slotIndex] = new byte[hotspotCount[slotIndex] + 1];
                        for (byte k = 0; k < hotspotCount[slotIndex]; ++k) {
                            hotspotCol[slotIndex][k] = dis.readByte();
                            hotspotRow[slotIndex][k] = dis.readByte();
                        }
                    }

                    for (slotIndex = 0; slotIndex < unlocked.length; slotIndex++) {
                        unlocked[slotIndex] = dis.readBoolean();
                    }

                    // This overwrites the int values read earlier with the byte copies.
                    GameCanvas.chapter = dis.readByte();
                    GameCanvas.level = dis.readByte();

                    exiting = dis.readBoolean();
                    highScore = dis.readShort();
                    lastY = dis.readShort();
                    lastControl = dis.readByte();
                    lastDirection = dis.readByte();
                    GameCanvas.questDone = dis.readBoolean();
                    musicOn = dis.readBoolean();

                    for (slotIndex = 0; slotIndex < actionCounts.length; slotIndex++) {
                        actionCounts[slotIndex] = dis.readByte();
                    }

                    paused = dis.readBoolean();
                    GameCanvas.bonusHp = dis.readByte();
                }
            } catch (Exception ex) {
                // Only the slot-list read marks a failed slot, with -1. A failed full load keeps
                // every field read before the failure.
                if (isSlotRender) {
                    GameCanvas.counts[slot] = -1;
                }
            }
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int idx;
                int j;

                // From here the field order is the read order above. Any change has to be made on
                // both sides, or older saves will load into the wrong fields.
                dos.writeBoolean(canFlip);
                dos.writeUTF(GameCanvas.nameInput);
                // The level is kept in one byte here and in the header that the slot list reads.
                dos.writeByte(level);
                dos.writeByte(difficulty);
                dos.writeLong(experience);
                for (idx = 0; idx < bestTimes.length; idx++) {
                    dos.writeShort(bestTimes[idx]);
                }

                dos.writeInt(coins);
                dos.writeInt(health);
                dos.writeInt(stats[0]);
                dos.writeInt(stats[1]);
                dos.writeInt(stats[2]);
                dos.writeInt(stats[3]);
                dos.writeInt(stats[4]);
                dos.writeByte(health2);
                dos.writeByte(mode2);
                dos.writeInt(difficultyBonus);
                dos.writeByte(frameDelay);
                dos.writeByte(cursor);
                dos.writeByte(accuracy);
                dos.writeByte(armourType);
                dos.writeByte(byteMode);
                dos.writeByte(attackBonus);
                dos.writeInt(GameCanvas.chapter);
                dos.writeInt(GameCanvas.level);

                for (idx = 0; idx < 22; idx++) {
                    dos.writeByte(itemSlots[idx][0]);
                    if (itemSlots[idx][0] != -1) {
                        // This writes the whole array, including byte 0 again after the marker, to
                        // match the read side.
                        dos.write(itemSlots[idx]);
                        if (itemSlots[idx][4] > 0) {
                            if (itemSlots[idx][0] < 4) {
                                // Only the length of entryKinds is stored, so entryLevels[idx]
                                // must have the same length. The length goes through a signed
                                // byte, so it must stay within 0..127 to load back.
                                dos.writeByte(entryKinds[idx].length);
                                dos.write(entryKinds[idx]);
                                dos.write(entryLevels[idx]);
                            }
                        }
                    }
                }

                for (idx = 0; idx < 20; idx++) {
                    dos.writeByte(GameCanvas.handCards[idx][0]);
                    if (GameCanvas.handCards[idx][0] != -1) {
                        dos.write(GameCanvas.handCards[idx]);
                        if (GameCanvas.handCards[idx][4] > 0) {
                            if (GameCanvas.handCards[idx][0] < 4) {
                                // handValues[idx] must have the same length as handEffects[idx],
                                // and that length must stay within 0..127.
                                dos.writeByte(GameCanvas.handEffects[idx].length);
                                dos.write(GameCanvas.handEffects[idx]);
                                dos.write(GameCanvas.handValues[idx]);
                            }
                        }
                    }
                }

                for (idx = 0; idx < GameCanvas.achievements.length; idx++) {
                    for (j = 0; j < GameCanvas.achievements[idx].length; j++) {
                        dos.writeBoolean(GameCanvas.achievements[idx][j]);
                    }
                }

                dos.writeByte(GameCanvas.trainCount);
                dos.writeShort(GameCanvas.tickCount);
                dos.writeShort(GameCanvas.lastTick);
                dos.writeByte(GameCanvas.lastLevel);

                for (idx = 0; idx < GameCanvas.levelCleared.length; idx++) {
                    dos.writeBoolean(GameCanvas.levelCleared[idx]);
                }

                for (idx = 0; idx < 2; ++idx) {
                    for (int l = 0; l < 4; ++l) {
                        dos.writeBoolean(GameCanvas.unlocked[idx][l]);
                    }
                }

                // This is called before the entry groups are written, and only when exiting is
                // false. Anything it sets in the fields below goes into this save.
                if (!exiting) {
                    saveState();
                }

                for (idx = 0; idx < 3; ++idx) {
                    dos.writeInt(entryCounts[idx]);

                    // An empty group writes no hotspot section either, which matches the read side
                    // skipping the group.
                    if (entryCounts[idx] == 0) {
                        continue;
                    }

                    for (j = 0; j < entryCounts[idx]; ++j) {
                        dos.writeByte(levelData[idx][j]);
                        dos.writeInt(entryOffsets[idx][j]);
                        dos.writeInt(entryLengths[idx][j]);
                        dos.writeInt(entryFlags[idx][j]);
                        dos.writeInt(entryEnds[idx][j]);
                        dos.writeByte(entryTypes[idx][j]);
                        dos.writeByte(entryGroups[idx][j]);
                        dos.writeByte(entryLevels2[idx][j]);
                        dos.writeShort(entryValues[idx][j]);
                        dos.writeByte(entryStates[idx][j]);
                        dos.writeByte(entryAnims[idx][j]);
                        dos.writeInt(entryScores[idx][j]);
                        dos.writeByte(entryHits[idx][j]);
                        dos.writeByte(entryWeights[idx][j]);

                        if (entryDataA[idx][j] != null) {
                            // The length is stored as one byte, so these arrays must hold 1..127
                            // bytes to load back the same. A null array is written as 0.
                            dos.writeByte(entryDataA[idx][j].length);
                            for (int m = 0; m < entryDataA[idx][j].length; ++m) {
                                dos.writeByte(entryDataA[idx][j][m]);
                            }
                        } else {
                            dos.writeByte(0);
                        }

                        if (entryDataB[idx][j] != null) {
                            dos.writeByte(entryDataB[idx][j].length);
                            for (int m = 0; m < entryDataB[idx][j].length; ++m) {
                                dos.writeByte(entryDataB[idx][j][m]);
                            }
                        } else {
                            dos.writeByte(0);
                        }

                    }

                    // The hotspot count is one byte, which also bounds the byte loop counter
                    // below.
                    dos.writeByte(hotspotCount[idx]);
                    for (byte j1 = 0; j1 < hotspotCount[idx]; j1++) {
                        dos.writeByte(hotspotCol[idx][j1]);
                        dos.writeByte(hotspotRow[idx][j1]);
                    }
                }

                for (idx = 0; idx < unlocked.length; idx++) {
                    dos.writeBoolean(unlocked[idx]);
                }

                // The int values of chapter and level were written earlier. These byte copies are
                // read last and win on load, so values outside -128..127 do not survive.
                dos.writeByte(GameCanvas.chapter);
                dos.writeByte(GameCanvas.level);
                dos.writeBoolean(exiting);
                dos.writeShort(highScore);
                dos.writeShort(lastY);
                dos.writeByte(lastControl);
                dos.writeByte(lastDirection);
                dos.writeBoolean(GameCanvas.questDone);
                dos.writeBoolean(musicOn);

                for (idx = 0; idx < actionCounts.length; idx++) {
                    dos.writeByte(actionCounts[idx]);
                }

                dos.writeBoolean(paused);
                dos.writeByte(GameCanvas.bonusHp);

                buffer = baos.toByteArray();
                // With create set to true the store is made if it is missing. In a new store
                // record 1 does not exist yet, so setRecord throws and the catch adds the record
                // instead.
                store = RecordStore.openRecordStore("save" + slot, true);
                store.setRecord(1, buffer, 0, buffer.length);

            } catch (Exception ex) {
                // a new store has no record 1 yet, so it is added instead
                try {
                    store.addRecord(buffer, 0, buffer.length);
                } catch (RecordStoreException rse) {
                }
            }
        }
        try {
            // When opening failed, store is still null. The resulting exception is ignored here
            // along with any close error.
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        store = null;
        // This drops the serialized copy held in the field and asks the VM for a collection. The
        // VM may or may not run one.
        buffer = null;
        System.gc();
    }
}
