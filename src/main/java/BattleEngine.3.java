/**
 * Entities live in parallel arrays of 200 slots, and entityIds[0..entityCount) lists the slots to
 * update in order. Slot 0 is the one every overlap test measures against. alive serves as a
 * per-entity frame counter whose meaning depends on the type.
 */
public class BattleEngine {

    static boolean paused = false;
    public static short[] bestTimes = new short[20];
    public static int health = 0;
    public static int[] stats = new int[5];
    public static boolean finished = false;
    public static boolean canContinue = false;
    public static byte cursorIndex = -1;
    public boolean dirty = false;
    public byte pendingAction2 = 0;
    boolean blocked;
    boolean waiting = false;
    static boolean canFlip = true;
    public static boolean exiting = false;
    boolean pendingAction = false;
    static byte lastAction = -1;
    static short highScore = 0;
    static short lastY = 0;
    int selectedIndex = -1;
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
    public byte[][] levelData;
    public byte[][] entryWeights;
    public byte[][] itemSlots;
    public int activeItem;
    public int activeObject;
    public int lastIndex;
    byte[] bufferData;
    byte[] dy;
    int curFrame;
    int actorIndex;
    int depth;
    int entityCount;
    short hoverIndex;
    short cursorY;
    int attackFrame;
    int animIndex;
    static final int SLOT_COUNT = 7;
    int activeCount;
    int hitX;
    int hitY;
    int candidateKind;
    public static int viewX;
    public static int viewY;

    /**
     * One pass over the listed entities, dispatching on type. Any exception ends the pass, leaving
     * later entities un-updated this frame.
     */
    public void updateEntities() {
        try {
            viewX = GameCanvas.camera.scrollX;
            viewY = GameCanvas.camera.scrollY;
            // Cleared every pass so these only report what this frame's entities set.
            this.hoverIndex = -1;
            this.cursorY = -1;
            // The copy of slot 0's type; every overlap test passes it to getCollisionByte to get
            // the player's box for its current frame.
            this.pendingAction2 = this.entityTypes[0];

            this.depth = 0;
            while (this.depth < this.entityCount) {
                this.actorIndex = this.entityIds[this.depth];
                this.curFrame = this.entityTypes[this.actorIndex];
                // Entities outside the view are skipped; off-screen shots (32-36) are removed
                if (this.curFrame != 0 && this.curFrame != 39 && isOutOfView(this.actorIndex)) {
                    if (this.curFrame >= 32 && this.curFrame <= 36) {
                        removeEntity(this.depth);
                        // Stepping depth back makes the ++depth at the bottom of the loop land on
                        // the same list position again. Every removeEntity(depth) in this switch
                        // is paired with a decrement for this reason.
                        this.depth--;
                    }
                } else {
                    switch (this.curFrame) {
                        case 0:
                            updatePlayer();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            updateUnits();
                            break;
                        case 14:
                            this.attackFrame = getFrameOffset(0);
                            
                            // waiting is consumed by the first type-14 entity that canReach
                            // accepts while canFlip holds. That entity drops to 0 hp and is
                            // handled below in the same frame.
                            if(waiting && canFlip && canReach(this.actorIndex, false)) {
                                this.waiting = false;
                                this.hitPoints[this.actorIndex] = 0;
                            }
                            if (this.hitPoints[this.actorIndex] > 0) {
                                break;
                            }
                            // The type is put back after removal because the drop and effect below
                            // still read this slot. It then becomes 100, which no case in this
                            // switch handles.
                            byte savedType = this.entityTypes[this.actorIndex];
                            removeEntity(this.depth);
                            this.depth--;
                            this.entityTypes[this.actorIndex] = (byte)savedType;

                            // randomInt(100) < 50 gives a drop about half the time.
                            if (randomInt(100) < 50) {
                                generateEntity((byte) 0);
                                placeEntity(this.actorIndex, false);
                            }
                            // Type 38 is the short effect handled below, placed where the entity
                            // died.
                            spawnEntity((byte) 38, (short) this.posX[this.actorIndex], (short) this.posY[this.actorIndex]);

                            this.entityTypes[this.actorIndex] = (byte)100;

                            break;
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
                            this.attackFrame = getFrameOffset(0);
                            this.animIndex = this.animFrame[this.actorIndex];
                            // getCollisionByte offsets 0 and 2 give a box's left and right edges,
                            // and 1 and 3 give its top and bottom. This reversed test counts as
                            // touching within 6 px horizontally and 2 px below the item, with no
                            // margin above.
                            if (this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 0) - 2 >= this.posX[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 2) + 4 || this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 2) + 2 <= this.posX[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 0) - 4 || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 1) >= this.posY[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 3) + 2 || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) <= this.posY[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 1)) {
                                // Items 15-24 map to activeItem 0..9. One clears activeItem only
                                // when it holds its own number, so leaving one item does not wipe
                                // another's selection.
                                if (this.activeItem == this.curFrame - 15) {
                                    this.activeItem = -1;
                                    this.activeObject = -1;
                                }
                            } else if (exiting) {
                                this.activeItem = this.curFrame - 15;
                            } else if (this.entityState[this.actorIndex] == 0) {
                                this.activeItem = this.curFrame - 15;
                                if (this.curFrame == 24) {
                                    this.activeObject = this.actorIndex;
                                }
                            }
                            // Type 24 never animates. Other items toggle animFrame between 0 and
                            // 1, holding each for a randomInt(10) + 10 reload minus one.
                            if (this.curFrame == 24 || this.alive[this.actorIndex] > 0) {
                                this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] - 1);
                                break;
                            }
                            this.animFrame[this.actorIndex] = (byte) (this.animFrame[this.actorIndex] + 1);
                            if (this.animFrame[this.actorIndex] > 1) {
                                this.animFrame[this.actorIndex] = 0;
                            }
                            this.alive[this.actorIndex] = (byte) (randomInt(10) + 10);
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] - 1);
                            break;
                        case 25:
                            if (this.animFrame[this.actorIndex] != 0) {
                                break;
                            }
                            this.attackFrame = getFrameOffset(0);
                            if (this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 0) < this.posX[this.actorIndex] + getCollisionByte(this.curFrame, 0, 2) + 3 && this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 2) > this.posX[this.actorIndex] + getCollisionByte(this.curFrame, 0, 1) - 3 && this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 1) < this.posY[this.actorIndex] + getCollisionByte(this.curFrame, 0, 3) + 3 && this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) > this.posY[this.actorIndex] + getCollisionByte(this.curFrame, 0, 1) - 3) {
                                if (this.lastIndex == -1) {
                                    this.lastIndex = this.actorIndex;
                                }
                                break;
                            }
                            // lastIndex keeps the first type-25 entity the player touched. Only
                            // that same entity clears it back to -1, once the player leaves its 3
                            // px margin.
                            if (this.lastIndex != this.actorIndex) break;
                            this.lastIndex = -1;
                            break;
                        case 26:
                            if (this.entityState[this.actorIndex] > 0) break;
                            this.attackFrame = getFrameOffset(0);
                            if (this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 0) >= this.posX[this.actorIndex] + 16 + 2 || this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 2) <= this.posX[this.actorIndex] - 2 || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 1) >= this.posY[this.actorIndex] + getCollisionByte(this.curFrame, 0, 3) + 2 || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) <= this.posY[this.actorIndex] + getCollisionByte(this.curFrame, 0, 1) - 2) break;
                            // cursorY is reset to -1 at the top of each pass, so afterwards it
                            // names the last type-26 entity touched this frame, or -1.
                            this.cursorY = (short) this.actorIndex;
                            break;
                        case 27:
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            if (this.alive[this.actorIndex] >= 12) {
                                this.alive[this.actorIndex] = 0;
                            }
                            // alive cycles 0..11, so animFrame steps 0, 1, 2, four frames each.
                            this.animFrame[this.actorIndex] = (byte) (this.alive[this.actorIndex] >> 2);
                            break;
                        case 28:
                            this.attackFrame = getFrameOffset(0);
                            this.animIndex = this.animFrame[this.actorIndex];
                            if (this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 0) < this.posX[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 2) + 5 && this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 2) > this.posX[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 0) - 5 && this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 1) < this.posY[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 3) && this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) > this.posY[this.actorIndex] + getCollisionByte(this.curFrame, this.animIndex, 1)) {
                                if (health < stats[4]) {
                                    this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                                    if (this.alive[this.actorIndex] > 31) {
                                        this.alive[this.actorIndex] = 0;
                                    }
                                    // While healing, alive cycles 0..31 and animFrame = alive / 8
                                    // gives frames 0..3. Health rises by 1 each time alive is a
                                    // multiple of 8, one point every 8 frames, never past
                                    // stats[4].
                                    this.animFrame[this.actorIndex] = (byte) (this.alive[this.actorIndex] >> 3);
                                    if ((this.alive[this.actorIndex] & 7) == 0 && health < stats[4]) {
                                        ++health;
                                    }
                                } else {
                                    this.animFrame[this.actorIndex] = 0;
                                }
                                // dirty is true only while the player overlaps; with several
                                // type-28 entities the last one visited decides.
                                this.dirty = true;
                                break;
                            }
                            this.animFrame[this.actorIndex] = 0;
                            this.dirty = false;
                            break;
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                            this.attackFrame = getFrameOffset(0);
                            // State 6 is the hold after a type-36 shot reached the player. It
                            // lasts the 50 frames set below, then clears finished and the entity
                            // is removed.
                            if (this.curFrame == 36 && this.entityState[this.actorIndex] == 6) {
                                if (this.alive[this.actorIndex] == 0) {
                                    finished = false;
                                    removeEntity(this.depth);
                                    --this.depth;
                                    break;
                                }
                                this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] - 1);
                                break;
                            }
                            boolean hitTarget = false;
                            if (this.curFrame < 34) {
                                int idx = 0;
                                while (idx < this.entityCount) {
                                    short targetId = this.entityIds[idx];
                                    // Only targets of types 1-14 strictly inside the 176 x 192
                                    // view count, and only the first in list order is hit. Type 14
                                    // is zeroed outright instead of going through attackTarget.
                                    if (this.entityTypes[targetId] >= 1 && this.entityTypes[targetId] <= 14 && this.posX[targetId] > viewX && this.posX[targetId] < viewX + 176 && this.posY[targetId] > viewY && this.posY[targetId] < viewY + 192 && isInReach(targetId, this.actorIndex)) {
                                        if (this.entityTypes[targetId] != 14) {
                                            attackTarget(this.entityTypes[targetId], targetId);
                                        } else {
                                            this.hitPoints[targetId] = 0;
                                        }
                                        hitTarget = true;
                                        break;
                                    }
                                    ++idx;
                                }
                            } else {
                                if (isInReach(0, this.actorIndex)) {
                                    if (this.curFrame == 36) {
                                        // cursorIndex 2 makes a type-36 shot vanish on contact.
                                        // Any other value starts the 50-frame hold and shows
                                        // strings[41].
                                        if (cursorIndex != 2) {
                                            this.entityState[this.actorIndex] = 6;
                                            this.alive[this.actorIndex] = 50;
                                            finished = true;
                                            addLabel(0, GameCanvas.strings[41], 0xFFFF00);
                                            break;
                                        } else {
                                            this.removeEntity(this.depth);
                                            --this.depth;
                                            break;
                                        }
                                    } else {
                                        // Type 35 passes through harmlessly when cursorIndex is 0.
                                        // Otherwise receiveHit gets 11 for type 34 and 12 for type
                                        // 35.
                                        if (this.curFrame != 35 || cursorIndex != 0) {
                                            receiveHit(this.curFrame - 23);
                                            hitTarget = true;
                                        }
                                    }
                                }
                            }
                            if (hitTarget) {
                                removeEntity(this.depth);
                                --this.depth;
                                break;
                            }
                            // The probe point is the shot's position offset 21 px right and 25 px
                            // down; tiles 2, 4 and 5 stop it. >> 4 below turns that pixel into a
                            // 16 px tile coordinate.
                            int hitCheckX = this.posX[this.actorIndex] + 5 + 16;
                            int hitCheckY = this.posY[this.actorIndex] + 9 + 16;
                            int tileType = TileMapView.getTileAt(hitCheckX, hitCheckY);

                            if (tileType != 2 && tileType != 4 && tileType != 5) {
                                // Move the shot by its 8.8 fixed-point velocity
                                this.posX[this.actorIndex] = (int)((long)(this.posX[this.actorIndex] << 8) + this.entityState2[this.actorIndex] >> 8);
                                this.posY[this.actorIndex] = (int)((long)(this.posY[this.actorIndex] << 8) + this.entityParam[this.actorIndex] >> 8);
                                this.alive[this.actorIndex] = (byte)(this.alive[this.actorIndex] + 1);
                                if (this.alive[this.actorIndex] > 30) {
                                    this.alive[this.actorIndex] = 0;
                                }
                                // alive cycles 0..30 and animFrame flips every 2 frames.
                                this.animFrame[this.actorIndex] = (byte)(this.alive[this.actorIndex] >> 1 & 1);
                                break;
                            } else {
                                // Blocked by a tile: shots 31-33 change tiles 4 and 5, then the shot is removed
                                if (this.curFrame >= 31 && this.curFrame <= 33) {
                                    if (tileType == 4) {
                                        // Tile 4 becomes tile 31 in the map and is redrawn with
                                        // camera tile 5, and tile 5 becomes tile 2. Only shots
                                        // 31-33 change tiles; 34-36 are just removed.
                                        TileMapView.blitTile(hitCheckX >> 4, hitCheckY >> 4, 1, 1, 31);
                                        GameCanvas.camera.drawTileAtPixel(hitCheckX, hitCheckY);
                                        GameCanvas.camera.blitTile(hitCheckX >> 4, hitCheckY >> 4, 1, 1, (byte)5);
                                    } else if (tileType == 5) {
                                        TileMapView.blitTile(hitCheckX >> 4, hitCheckY >> 4, 1, 1, 2);
                                        GameCanvas.camera.drawTileAtPixel(hitCheckX, hitCheckY);
                                    }
                                }
                                this.removeEntity(this.depth);
                                --this.depth;
                                break;
                            }
                        case 37:
                            this.attackFrame = getFrameOffset(0);
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            if (this.alive[this.actorIndex] >= 90) {
                                this.alive[this.actorIndex] = 0;
                                removeEntity(this.depth);
                                --this.depth;
                                break;
                            }
                            // Lifetime is 90 frames in three 30-frame phases. Phase p shows frames
                            // 2p and 2p+1, flipping every 4 frames; alive 65 gives 65 / 30 * 2 = 4
                            // plus (65 >> 2) & 1 = 0, so frame 4.
                            this.animFrame[this.actorIndex] = (byte) (this.alive[this.actorIndex] / 30 * 2 + (this.alive[this.actorIndex] >> 2 & 1));
                            // The hit lands only when frameCounter & 15 is 1, once every 16
                            // frames. It never lands while cursorIndex is 0 or
                            // matchesHeaderThree(itemSlots[1]) holds.
                            if (this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 0) >= this.posX[this.actorIndex] + 16 || this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 2) <= this.posX[this.actorIndex] || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 1) + 8 >= this.posY[this.actorIndex] + 16 || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) + 8 <= this.posY[this.actorIndex] || (GameCanvas.frameCounter & 0xF) != 1 || cursorIndex == 0 || matchesHeaderThree(this.itemSlots[1])) break;
                            // Damage falls by phase: 3 for alive 0-29, 2 for 30-59, 1 for 60-89.
                            int damage = 3 - this.alive[this.actorIndex] / 30;
                            // cheatToggle skips only the health loss; the red label still shows,
                            // here and in the other damage cases.
                            if (!GameCanvas.cheatToggle) {
                                health -= damage;
                            }
                            addLabel(0, new StringBuffer().append("-").append(String.valueOf(damage)).toString(), 0xFF0000);
                            break;
                        case 38:
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            this.animFrame[this.actorIndex] = (byte) (this.alive[this.actorIndex] >> 2);
                            // animFrame is alive / 4, and the entity is removed once alive reaches
                            // 8.
                            if (this.alive[this.actorIndex] >= 8) {
                                removeEntity(this.depth);
                                --this.depth;
                            }
                            break;
                        case 39:
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            if (this.alive[this.actorIndex] >= 4) {
                                this.alive[this.actorIndex] = 0;
                                // Every 4 frames animTimer first counts up to entityState, then
                                // energy2 catches up to it, then both reset and the cycle
                                // restarts.
                                if (this.animTimer[this.actorIndex] < this.entityState[this.actorIndex]) {
                                    ++this.animTimer[this.actorIndex];
                                } else if (this.energy2[this.actorIndex] >= this.entityState[this.actorIndex]) {
                                    this.animTimer[this.actorIndex] = 0;
                                    this.energy2[this.actorIndex] = 0;
                                    this.alive[this.actorIndex] = 0;
                                } else {
                                    ++this.energy2[this.actorIndex];
                                }
                            }
                            this.attackFrame = getFrameOffset(0);
                            // The hit span runs from tile energy2 to tile animTimer, along x when
                            // facing is 0 and along y otherwise, 16 px across. With facing 0,
                            // energy2 1 and animTimer 3 it covers posX+16 to posX+64. The test
                            // point is the player's horizontal centre, 6 px below its box, and 10
                            // damage lands once every 8 frames.
                            if (this.posX[0] + (getCollisionByte(this.pendingAction2, this.attackFrame, 0) + getCollisionByte(this.pendingAction2, this.attackFrame, 2) >> 1) <= this.posX[this.actorIndex] + (this.facing[this.actorIndex] == 0 ? this.energy2[this.actorIndex] * 16 : 0) || this.posX[0] + (getCollisionByte(this.pendingAction2, this.attackFrame, 0) + getCollisionByte(this.pendingAction2, this.attackFrame, 2) >> 1) >= this.posX[this.actorIndex] + (this.facing[this.actorIndex] == 0 ? (this.animTimer[this.actorIndex] + 1) * 16 : 16) || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) + 6 <= this.posY[this.actorIndex] + (this.facing[this.actorIndex] == 0 ? 0 : this.energy2[this.actorIndex] * 16) || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) + 6 >= this.posY[this.actorIndex] + (this.facing[this.actorIndex] == 0 ? 16 : (this.animTimer[this.actorIndex] + 1) * 16) || (GameCanvas.frameCounter & 7) != 0 || cursorIndex == 0 || matchesHeaderThree(this.itemSlots[1])) break;
                            if (!GameCanvas.cheatToggle) {
                                health -= 10;
                            }
                            addLabel(0, "-10", 0xFF0000);
                            break;
                        case 40:
                            if (this.alive[this.actorIndex] > 0) {
                                this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            }
                            // Once armed, alive runs 1..16 and drops to 0 on the next frame, so
                            // each trigger fires one round of four shots.
                            if (this.alive[this.actorIndex] > 16) {
                                this.alive[this.actorIndex] = 0;
                            }
                            // At alive 4, 8, 12 and 16 a shot enters 10 px inside the top, right,
                            // bottom and left view edges. It moves inward at 5 px per frame (1280
                            // / 256), and its type is 34 + chapter - 1, so chapter 1 gives 34.
                            switch (this.alive[this.actorIndex]) {
                                case 4: {
                                    int shot = spawnEntity((byte) (34 + GameCanvas.chapter - 1), (short) this.posX[this.actorIndex], (short) (viewY + 10));
                                    this.entityState2[shot] = 0;
                                    this.entityParam[shot] = 1280;
                                    break;
                                }
                                case 8: {
                                    int shot = spawnEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 176 - 10), (short) this.posY[this.actorIndex]);
                                    this.entityState2[shot] = -1280;
                                    this.entityParam[shot] = 0;
                                    break;
                                }
                                case 12: {
                                    int shot = spawnEntity((byte) (34 + GameCanvas.chapter - 1), (short) this.posX[this.actorIndex], (short) (viewY + 192 - 10));
                                    this.entityState2[shot] = 0;
                                    this.entityParam[shot] = -1280;
                                    break;
                                }
                                case 16: {
                                    int shot = spawnEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 10), (short) this.posY[this.actorIndex]);
                                    this.entityState2[shot] = 1280;
                                    this.entityParam[shot] = 0;
                                }
                                    break;
                            }
                            this.attackFrame = getFrameOffset(0);
                            this.hitX = this.posX[0] + (getCollisionByte(this.pendingAction2, this.attackFrame, 0) + getCollisionByte(this.pendingAction2, this.attackFrame, 2) >> 1);
                            this.hitY = this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3);
                            // The round re-arms only when alive is back to 0 and the player's
                            // bottom-centre point is inside the 16 x 16 tile.
                            if (this.posX[this.actorIndex] >= this.hitX || this.posX[this.actorIndex] + 16 <= this.hitX || this.posY[this.actorIndex] >= this.hitY || this.posY[this.actorIndex] + 16 <= this.hitY || this.alive[this.actorIndex] != 0) break;
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            break;
                        case 42:
                            if (this.alive[this.actorIndex] > 0) {
                                this.alive[this.actorIndex] = (byte)(this.alive[this.actorIndex] + 1);
                                if (this.alive[this.actorIndex] > 10) {
                                    int targetLevel = TileMapView.roomType - 1;
                                    this.selectedIndex = this.actorIndex;
                                    // highScore and lastY hold the return position. Case 45 also
                                    // writes and reads them, so a teleport and a town exit share
                                    // one saved spot.
                                    highScore = (short) this.posX[this.actorIndex];
                                    lastY = (short) this.posY[this.actorIndex];
                                    this.posX[this.actorIndex] = TileMapView.leftX[targetLevel] << 4;
                                    // + binds tighter than <<, so this is (topY + 1) * 16; tile
                                    // row 3 gives pixel 64. The entity sits at tile column leftX
                                    // and the player one tile to its right, both one row below
                                    // topY.
                                    this.posY[this.actorIndex] = TileMapView.topY[targetLevel] + 1 << 4;
                                    this.setPosition(TileMapView.leftX[targetLevel] + 1 << 4, TileMapView.topY[targetLevel] + 1 << 4);
                                    // alive -1 marks the away state. The next overlap sends the
                                    // player back 20 px above the saved spot and returns the
                                    // entity there with alive 0.
                                    this.alive[this.actorIndex] = -1;
                                    finished = false;
                                }
                            }
                            this.attackFrame = getFrameOffset(0);
                            this.hitX = this.posX[0] + (getCollisionByte(this.pendingAction2, this.attackFrame, 0) + getCollisionByte(this.pendingAction2, this.attackFrame, 2) >> 1);
                            this.hitY = this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3);
                            // The test uses one point, the player's horizontal centre at the
                            // bottom of its box, against a 16 x 16 tile. It only arms when alive
                            // is 0.
                            if (this.posX[this.actorIndex] >= this.hitX || this.posX[this.actorIndex] + 16 <= this.hitX || this.posY[this.actorIndex] >= this.hitY || this.posY[this.actorIndex] + 16 <= this.hitY || this.alive[this.actorIndex] > 0) break;
                            if (this.alive[this.actorIndex] < 0) {
                                setPosition(highScore, lastY - 20);
                                this.selectedIndex = -1;
                                this.posX[this.actorIndex] = highScore;
                                this.posY[this.actorIndex] = lastY;
                                this.alive[this.actorIndex] = 0;
                                break;
                            }
                            this.animFrame[this.actorIndex] = 1;
                            this.alive[this.actorIndex] = 1;
                            break;
                        case 43:
                        case 48:
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            if (this.alive[this.actorIndex] > 47) {
                                this.alive[this.actorIndex] = 0;
                            }
                            // alive cycles 0..47 in three 16-frame phases; only phase 2, alive
                            // 32-47, can touch the player.
                            this.candidateKind = this.alive[this.actorIndex] >> 4;
                            this.attackFrame = getFrameOffset(0);
                            if (this.candidateKind != 2 || this.posX[0] + (getCollisionByte(this.pendingAction2, this.attackFrame, 0) + getCollisionByte(this.pendingAction2, this.attackFrame, 2) >> 1) >= this.posX[this.actorIndex] + 16 || this.posX[0] + (getCollisionByte(this.pendingAction2, this.attackFrame, 0) + getCollisionByte(this.pendingAction2, this.attackFrame, 2) >> 1) <= this.posX[this.actorIndex] || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) + 5 >= this.posY[this.actorIndex] + 16 || this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) + 5 <= this.posY[this.actorIndex]) break;
                            // Type 43 hurts every 16 frames: 3 in chapter 1 regardless of
                            // cursorIndex, and 5 elsewhere unless cursorIndex is 0.
                            if (this.curFrame == 43 && (GameCanvas.frameCounter & 0xF) == 1) {
                                if (GameCanvas.chapter == 1) {
                                    if (!GameCanvas.cheatToggle) {
                                        health -= 3;
                                    }
                                    addLabel(0, "-3", 0xFF0000);
                                    break;
                                }
                                if (cursorIndex != 0) {
                                    if (!GameCanvas.cheatToggle) {
                                        health -= 5;
                                    }
                                    addLabel(0, "-5", 0xFF0000);
                                }
                                break;
                            }
                            if (this.curFrame != 48) break;
                            // Type 48 resets slot 0's alive every frame the player touches it
                            // during the active phase.
                            this.alive[0] = 0;
                            // canContinue latches, so these messages show once until something
                            // else clears it. Chapter 2 shows strings[40] unless cursorIndex is 3,
                            // and chapter 1 shows strings[41] unless cursorIndex is 2.
                            if (GameCanvas.chapter == 2 && !canContinue && cursorIndex != 3) {
                                addLabel(0, GameCanvas.strings[40], 0xFFFF00);
                                canContinue = true;
                            }
                            if (GameCanvas.chapter != 1 || canContinue || cursorIndex == 2) break;
                            addLabel(0, GameCanvas.strings[41], 0xFFFF00);
                            canContinue = true;
                            break;
                        case 44:
                            this.alive[this.actorIndex] = (byte) (this.alive[this.actorIndex] + 1);
                            // The entity is removed after 61 frames of counting.
                            if (this.alive[this.actorIndex] > 60) {
                                removeEntity(this.depth);
                                --this.depth;
                            }
                            break;
                        case 45:
                            this.attackFrame = getFrameOffset(0);
                            // The trigger box is 16 px wide and 9 px tall from the entity's top.
                            if (this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 0) < this.posX[this.actorIndex] + 16 && this.posX[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 2) > this.posX[this.actorIndex] && this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 1) < this.posY[this.actorIndex] + 9 && this.posY[0] + getCollisionByte(this.pendingAction2, this.attackFrame, 3) > this.posY[this.actorIndex]) {
                                // While exiting, touching this reloads the level and puts the
                                // player back at the spot saved in highScore/lastY.
                                if (exiting) {
                                    BattleEngine.exiting = false;
                                    GameCanvas.camera.loadLevel(GameCanvas.level);
                                    this.loadLevel(GameCanvas.level, true);
                                    this.updateStage(false);
                                    this.setPosition(highScore, lastY);
                                } else if (this.entityState[this.actorIndex] == 0) {
                                    // The player's spot is saved before the entity is removed and
                                    // the town map replaces the level.
                                    highScore = (short) this.posX[0];
                                    lastY = (short) this.posY[0];
                                    removeEntity(this.depth);
                                    --this.depth;
                                    saveState();
                                    exiting = true;

                                    GameCanvas.camera.loadTownMap();
                                    // Chapter 1 level 10 gets a reset with counts cleared and
                                    // lastAction -1; other levels go through resetState(true).
                                    if (GameCanvas.chapter == 1 && GameCanvas.level == 10) {
                                        resetState(false);
                                        clearCounts();
                                        lastAction = -1;
                                    } else {
                                        resetState(true);
                                    }
                                    setPosition(160, 50);
                                }
                                // Returning here ends the pass for all remaining entities this
                                // frame, after the level or town map may just have been reloaded.
                                // Overlapping while not exiting and with entityState != 0 also
                                // returns.
                                return;
                            }
                            // animFrame follows frameCounter parity, flashing every frame.
                            if ((GameCanvas.frameCounter & 1) == 0) {
                                this.animFrame[this.actorIndex] = 0;
                                break;
                            }
                            this.animFrame[this.actorIndex] = 1;
                            break;
                        case 49:
                            // animFrame is re-picked as 0 or 1 each time the randomInt(10) + 10
                            // timer runs out.
                            if (this.alive[this.actorIndex] <= 0) {
                                this.animFrame[this.actorIndex] = (byte)randomInt(2);
                                this.alive[this.actorIndex] = (byte) (randomInt(10) + 10);
                            }
                            this.alive[this.actorIndex] = (byte)(this.alive[this.actorIndex] - 1);

                            // The player must be strictly within 40 px above and left of this
                            // entity to set 99. As with types 15-24, this entity clears only its
                            // own value.
                            if (this.posX[0] < this.posX[this.actorIndex] && this.posX[0] > this.posX[this.actorIndex] - 40 && this.posY[0] < this.posY[this.actorIndex] && this.posY[0] > this.posY[this.actorIndex] - 40) {
                                this.activeItem = 99;
                                break;
                            } else if(this.activeItem == 99) {
                                this.activeItem = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                ++this.depth;
            }
        } catch (Exception e) {
            // an error ends this frame's update
        }
    }
}
