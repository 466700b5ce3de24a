import java.util.Random;

// Part of the class BattleEngine: target search among nearby units, group hit checks,
// projectile firing and aiming, energy accumulation and sorting of units by their lower edge.
// The remaining members live in the class's other parts.

public class BattleEngine {
    public static short[] bestTimes = new short[20];
    public static byte byteMode = 0;
    public static byte gameMode = 1;
    public static boolean dirty2 = false;
    public byte pendingAction2 = 0;
    byte baseCount = 25;
    boolean active = false;
    int[][] groupMembers = new int[40][15];
    int[] cellCounts = new int[40];
    static Random random = new Random();
    Sprite[] actorSlots = new Sprite[50];
    /**
     * Only the first entityCount slots are used. Each holds an index into the per-entity arrays,
     * and sortUnitsByY reorders them.
     */
    public short[] entityIds = new short[200];
    public byte[] entityTypes = new byte[200];
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    public int[] entityState2 = new int[200];
    public int[] entityParam = new int[200];
    public byte[] animFrame = new byte[200];
    public byte[] facing = new byte[200];
    public byte[] alive = new byte[200];
    public byte[] animTimer = new byte[200];
    public byte[] energy2 = new byte[200];
    public int[] entityScore = new int[200];
    public byte[] entityState = new byte[200];
    public byte[] attackPending = new byte[200];
    public byte[][] rowTable;
    public byte[][] rowTable2;
    byte[] collA;
    byte[] collB;
    int moveDirection;
    byte currentFacing;
    int targetX;
    int targetY;
    int aimX;
    int aimY;
    byte[] damageFactors;
    byte[] attackCooldowns;
    byte[] frameCount;
    byte[] bufferData;
    byte[][] attackDx;
    byte[][] attackDy;
    byte[][] groupB;
    byte[][] groupC;
    int curFrame;
    int actorIndex;
    boolean idle;
    boolean hit;
    int entityCount;
    short tick;
    short tickLimit;
    int attackFrame;
    int animIndex;
    static final int STEP_COUNT = 3;
    int state;
    boolean attacking;
    int probeResult;
    int probeY;
    int candidateKind;
    int groupIdx;
    int hits;
    int groupId;
    int groupCount;
    int resultL;
    int lastSpawn;
    public static int viewX;
    public static int viewY;

    /**
     * Returns a position in entityIds rather than an entity id, or -1 when nothing qualifies or an
     * exception is raised.
     */
    public int findBestTarget() {
        try {
            // The search origin is the player's position plus the facing-dependent offsets, and
            // the direction comes from row 0 of attackDx/attackDy.
            byte i = this.facing[0];
            final int n2 = this.posX[0] + this.collA[i];
            final int n3 = this.posY[0] + this.collB[i];
            final byte n4 = this.attackDx[0][i];
            final byte n5 = this.attackDy[0][i];
            byte b = -1;
            for (int j = 0; j < this.entityCount; ++j) {
                final short n6 = this.entityIds[j];
                short n7;
                if (b != -1) {
                    n7 = this.entityIds[b];
                } else {
                    n7 = 0;
                }
                final byte b2 = this.entityTypes[n6];
                // Only types 1 to 14 are candidates, and each is measured from the centre of its
                // collision box. Box bytes 0 = 4 and 2 = 20 put the centre at posX + 12.
                if (b2 >= 1 && b2 <= 14) {
                    final int frameOffset = this.getFrameOffset(n6);
                    final int n8 = this.posX[n6] + (this.getCollisionByte(this.entityTypes[n6], frameOffset, 0) + this.getCollisionByte(this.entityTypes[n6], frameOffset, 2) >> 1);
                    final int n9 = this.posY[n6] + (this.getCollisionByte(this.entityTypes[n6], frameOffset, 1) + this.getCollisionByte(this.entityTypes[n6], frameOffset, 3) >> 1);
                    // A candidate must lie on the facing side of the origin on each non-zero axis
                    // and inside the 176 by 208 view starting at viewX/viewY.
                    if ((n4 <= 0 || n8 >= n2) && (n4 >= 0 || n8 <= n2) && (n5 <= 0 || n9 >= n3) && (n5 >= 0 || n9 <= n3) && n8 >= BattleEngine.viewX && n8 <= BattleEngine.viewX + 176 && n9 >= BattleEngine.viewY && n9 <= BattleEngine.viewY + 208) {
                        if (n4 == 0) {
                            if (n5 > 0 && Math.abs(n9 - n3) > Math.abs(n8 - n2)) {
                                // Facing straight down, a candidate must be more below than beside
                                // the origin. Among those, the one nearest the origin vertically
                                // wins.
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posY[n7] + this.getCollisionByte(this.entityTypes[n7], this.getFrameOffset(n7), 1) > n9) {
                                    b = (byte)j;
                                }
                            }
                            else if (n5 < 0 && Math.abs(n9 - n3) > Math.abs(n8 - n2)) {
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posY[n7] + this.getCollisionByte(this.entityTypes[n7], this.getFrameOffset(n7), 1) < n9) {
                                    b = (byte)j;
                                }
                            }
                        }
                        else if (n4 > 0) {
                            if (n5 > 0 && n8 - n2 > 0 && n9 - n3 > 0) {
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posY[n7] + this.getCollisionByte(this.entityTypes[n7], this.getFrameOffset(n7), 1) > n9) {
                                    b = (byte)j;
                                }
                            }
                            else if (n5 < 0 && n8 - n2 > 0 && n9 - n3 < 0) {
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posY[n7] + this.getCollisionByte(this.entityTypes[n7], this.getFrameOffset(n7), 1) < n9) {
                                    b = (byte)j;
                                }
                            }
                            else if (n5 == 0 && Math.abs(n9 - n3) < Math.abs(n8 - n2)) {
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posX[n7] + this.getCollisionByte(this.entityTypes[n7], this.getFrameOffset(n7), 1) > n8) {
                                    b = (byte)j;
                                }
                            }
                        }
                        else if (n4 < 0) {
                            if (n5 > 0 && n8 - n2 < 0 && n9 - n3 > 0) {
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posY[n7] + this.getCollisionByte(this.entityTypes[n7], this.getFrameOffset(n7), 1) > n9) {
                                    b = (byte)j;
                                }
                            }
                            else if (n5 < 0 && n8 - n2 < 0 && n9 - n3 < 0) {
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posY[n7] < this.posY[n6]) {
                                    b = (byte)j;
                                }
                            }
                            else if (n5 == 0 && Math.abs(n9 - n3) < Math.abs(n8 - n2)) {
                                if (b == -1) {
                                    b = (byte)j;
                                }
                                else if (this.posX[n7] + this.getCollisionByte(this.entityTypes[n7], this.getFrameOffset(n7), 1) < n8) {
                                    b = (byte)j;
                                }
                            }
                        }
                    }
                }
            }
            return b;
        }
        catch (Exception ex) {
            return -1;
        }
    }

    public void checkGroupHit() {
        hit = false;
        // entityScore holds the actor's group index into cellCounts and groupMembers.
        groupId = entityScore[actorIndex];
        groupCount = cellCounts[groupId];
        if (groupCount > 1) {
            // groupB and groupC are indexed by curFrame - 3, so curFrame must be at least 3 here;
            // curFrame - 1 is also used for attackCooldowns below.
            probeResult = posX[actorIndex] + groupB[curFrame - 3][facing[actorIndex]];
            probeY = posY[actorIndex] + groupC[curFrame - 3][facing[actorIndex]];

            for (groupIdx = 0; groupIdx < groupCount; ++groupIdx) {
                hits = groupMembers[groupId][groupIdx];
                // only the player (entity 0) is tested against the probe point
                if (hits == 0) {
                    candidateKind = entityTypes[hits];
                    // The probe is a square of half-width 8 for type 8 actors and 2 for the rest,
                    // tested for overlap with the player's collision box.
                    final int n = (entityTypes[actorIndex] == 8) ? 8 : 2;
                    if (probeResult - n < posX[0] + getCollisionByte(candidateKind, attackFrame, 2) && probeResult + n > posX[0] + getCollisionByte(candidateKind, attackFrame, 0) && probeY - n < posY[0] + getCollisionByte(candidateKind, attackFrame, 3) && probeY + n > posY[0] + getCollisionByte(candidateKind, attackFrame, 1)) {
                        hit = true;
                        final byte[] animTimer = this.animTimer;
                        final int actorIndex = this.actorIndex;
                        ++animTimer[actorIndex];
                        // The timer counts calls that overlap the player. With a cooldown of 5,
                        // calls 1 to 4 show the wind-up frame, call 5 calls receiveHit, calls 6 to
                        // 10 hold the strike frame, and call 11 resets the attack and sets
                        // entityState to 1.
                        if (animTimer[actorIndex] < this.attackCooldowns[curFrame - 1]) {
                            animFrame[this.actorIndex] = (byte)(this.frameCount[curFrame] - 1);
                        }
                        else {
                            if (animTimer[actorIndex] == this.attackCooldowns[curFrame - 1]) {
                                attackPending[this.actorIndex] = 1;
                            }
                            animFrame[this.actorIndex] = this.frameCount[curFrame];
                        }
                        if (animTimer[this.actorIndex] > this.attackCooldowns[curFrame - 1] << 1) {
                            attackPending[this.actorIndex] = 0;
                            animTimer[this.actorIndex] = 0;
                            animFrame[this.actorIndex] = 0;
                            entityState[this.actorIndex] = 1;
                            return;
                        }
                        if (attackPending[this.actorIndex] != 0) {
                            attackPending[this.actorIndex] = 0;
                            receiveHit(curFrame);
                            return;
                        }
                        return;
                    }
                }
            }
        }
        // Reached when the group has one member or the player is outside the probe square, so an
        // interrupted wind-up starts again from zero.
        attackPending[this.actorIndex] = 0;
        animTimer[this.actorIndex] = 0;
    }

    /**
     * b true animates a single shot. b false leaves the frame unchanged and fires three shots that
     * share one vertical speed.
     */
    public void fireProjectile(final boolean b) {
        final int n = 0;
        final byte b2 = this.entityTypes[n];
        final byte[] animTimer = this.animTimer;
        final int actorIndex = this.actorIndex;
        ++animTimer[actorIndex];
        if (this.animTimer[this.actorIndex] < this.attackCooldowns[this.curFrame - 1]) {
            if (b) {
                this.animFrame[this.actorIndex] = 1;
            }
        }
        else {
            if (this.animTimer[this.actorIndex] < this.attackCooldowns[this.curFrame - 1] << 1) {
                if (b) {
                    this.animFrame[this.actorIndex] = 2;
                }
                // Fires only on the single call where the timer equals the cooldown. Calls up to
                // twice the cooldown hold frame 2, and then the timer returns to 0.
                if (this.animTimer[this.actorIndex] == this.attackCooldowns[this.curFrame - 1]) {
                    final int frameOffset = this.getFrameOffset(0);
                    this.targetX = this.posX[n] + (this.getCollisionByte(b2, frameOffset, 0) + this.getCollisionByte(b2, frameOffset, 2) >> 1);
                    this.targetY = this.posY[n] + (this.getCollisionByte(b2, frameOffset, 1) + this.getCollisionByte(b2, frameOffset, 3) >> 1);
                    this.aimX = this.posX[this.actorIndex] + (this.getCollisionByte(this.curFrame, 0, 0) + this.getCollisionByte(this.curFrame, 0, 2) >> 1);
                    this.aimY = this.posY[this.actorIndex] + (this.getCollisionByte(this.curFrame, 0, 1) + this.getCollisionByte(this.curFrame, 0, 3) >> 1);
                    this.computeVelocity(this.curFrame, this.actorIndex);
                    // Projectile type follows the shooter: curFrame 11 gives type 34, 12 gives 35,
                    // and so on.
                    final byte b3 = (byte)(34 + this.curFrame - 11);
                    final short n2 = (short)(this.posX[this.actorIndex] + (this.getCollisionByte(this.curFrame, 0, 0) + this.getCollisionByte(this.curFrame, 0, 2) >> 1));
                    final short n3 = (short)(this.posY[this.actorIndex] + (this.getCollisionByte(this.curFrame, 0, 1) + this.getCollisionByte(this.curFrame, 0, 3) >> 1));
                    final int spawnEntity = this.spawnEntity(b3, n2, n3);
                    // The projectile keeps its horizontal speed in entityState2 and its vertical
                    // speed in entityParam.
                    this.entityState2[spawnEntity] = this.resultL;
                    this.entityParam[spawnEntity] = this.lastSpawn;
                    if (!b) {
                        // spread shot: two more projectiles with half and one and a half horizontal speed
                        final int spawnEntity2 = this.spawnEntity(b3, n2, n3);
                        this.entityState2[spawnEntity2] = this.resultL / 2;
                        this.entityParam[spawnEntity2] = this.lastSpawn;
                        final int spawnEntity3 = this.spawnEntity(b3, n2, n3);
                        this.entityState2[spawnEntity3] = this.resultL * 3 / 2;
                        this.entityParam[spawnEntity3] = this.lastSpawn;
                    }
                }
            }
            else {
                this.animTimer[this.actorIndex] = 0;
            }
        }
    }

    /**
     * Writes the horizontal speed to resultL and the vertical speed to lastSpawn. It reads
     * targetX/Y and aimX/Y, so those must be set first. n selects the attackDx/attackDy row and n2
     * the entity whose facing is used.
     */
    public void computeVelocity(final int n, final int n2) {
        if (Math.abs(this.targetX - this.aimX) > Math.abs(this.targetY - this.aimY)) {
            if (this.attackDx[n][this.facing[n2]] > 0) {
                this.resultL = 1024;
            }
            else if (this.attackDx[n][this.facing[n2]] < 0) {
                this.resultL = -1024;
            }
            else if (this.targetX - this.aimX > 0) {
                this.resultL = -1024;
            }
            else {
                this.resultL = 1024;
            }
            if (this.targetX - this.aimX != 0) {
                // The major axis gets a speed of 1024 and the minor axis the same speed scaled by
                // the delta ratio. For example, dx 100, dy 50 and a positive attackDx give resultL
                // 1024 and lastSpawn 1024*50/100 = 512. The matching shifts on both sides cancel
                // out.
                this.lastSpawn = this.resultL * (this.targetY - this.aimY << 8) / (this.targetX - this.aimX << 8);
            }
        }
        else {
            if (this.attackDy[n][this.facing[n2]] > 0) {
                this.lastSpawn = 1024;
            }
            else if (this.attackDy[n][this.facing[n2]] < 0) {
                this.lastSpawn = -1024;
            }
            else if (this.targetY - this.aimY > 0) {
                this.lastSpawn = -1024;
            }
            else {
                this.lastSpawn = 1024;
            }
            // When both deltas are zero, lastSpawn is set but resultL keeps its value from the
            // previous call.
            if (this.targetY - this.aimY != 0) {
                this.resultL = this.lastSpawn * (this.targetX - this.aimX << 8) / (this.targetY - this.aimY << 8);
            }
        }
    }

    // Steps from the actor towards the player and fails on the first blocking tile.
    public boolean isPathClear() {
        int n = 0;
        int n2 = 0;
        this.aimX = this.posX[this.actorIndex] + (this.getCollisionByte(this.curFrame, this.animIndex, 0) + this.getCollisionByte(this.curFrame, this.animIndex, 2) >> 1);
        this.aimY = this.posY[this.actorIndex] + (this.getCollisionByte(this.curFrame, this.animIndex, 1) + this.getCollisionByte(this.curFrame, this.animIndex, 3) >> 1);
        this.targetX = this.posX[0] + (this.getCollisionByte(this.pendingAction2, this.attackFrame, 0) + this.getCollisionByte(this.pendingAction2, this.attackFrame, 2) >> 1);
        this.targetY = this.posY[0] + (this.getCollisionByte(this.pendingAction2, this.attackFrame, 1) + this.getCollisionByte(this.pendingAction2, this.attackFrame, 3) >> 1);
        if (Math.abs(this.targetX - this.aimX) > Math.abs(this.targetY - this.aimY)) {
            if (this.attackDx[this.curFrame][this.facing[this.actorIndex]] > 0) {
                n = 128;
            }
            else if (this.attackDx[this.curFrame][this.facing[this.actorIndex]] < 0) {
                n = -128;
            }
            else if (this.targetX - this.aimX > 0) {
                n = 128;
            }
            else {
                n = -128;
            }
            if (this.targetX - this.aimX != 0) {
                // The major axis moves 128>>5 = 4 pixels per step. The minor step is scaled the
                // same way, so n2 = 64 gives 2 pixels.
                n2 = n * (this.targetY - this.aimY << 5) / (this.targetX - this.aimX << 5);
            }
        }
        else {
            if (this.attackDy[this.curFrame][this.facing[this.actorIndex]] > 0) {
                n2 = 128;
            }
            else if (this.attackDy[this.curFrame][this.facing[this.actorIndex]] < 0) {
                n2 = -128;
            }
            else if (this.targetY - this.aimY > 0) {
                n2 = 128;
            }
            else {
                n2 = -128;
            }
            if (this.targetY - this.aimY != 0) {
                n = n2 * (this.targetX - this.aimX << 5) / (this.targetY - this.aimY << 5);
            }
        }
        // Stops once both deltas are under 16 pixels. Tile values 1, 2, 4 and 5 block, and a block
        // also resets entityState to 0.
        while (Math.abs(this.targetX - this.aimX) >= 16 || Math.abs(this.targetY - this.aimY) >= 16) {
            // The tile is sampled 16 pixels right of and below the moving point.
            this.probeResult = Map.getTileAt(this.aimX + 16, this.aimY + 16);
            if (this.probeResult == 1 || this.probeResult == 2 || this.probeResult == 4 || this.probeResult == 5) {
                this.entityState[this.actorIndex] = 0;
                return false;
            }
            this.aimX += n >> 5;
            this.aimY += n2 >> 5;
        }
        return true;
    }

    public void accumulateEnergy() {
        idle = false;
        if (actorIndex == 0) {
            // The player's gain is multiplied by gameMode and halved while dirty2 is set; for
            // example, factor 8 in mode 2 with dirty2 gives 16>>1 = 8.
            energy2[actorIndex] += damageFactors[curFrame] * gameMode >> (BattleEngine.dirty2 ? 1 : 0);
        }
        else {
            energy2[actorIndex] += damageFactors[curFrame];
        }
        // Type 9 gains an extra half of the scaled factor and moves twice on each step below.
        if (entityTypes[actorIndex] == 9) {
            energy2[actorIndex] += damageFactors[curFrame] * gameMode / 2;
        }
        // Every 16 units of energy buy one movement step, and the low 4 bits carry over. For
        // example, 10 + 12 = 22 gives one step and leaves 6.
        final int n = energy2[actorIndex] >> 4;
        if (n > 0) {
            final byte[] alive = this.alive;
            final int actorIndex = this.actorIndex;
            ++alive[actorIndex];
            final byte[] energy2 = this.energy2;
            final int actorIndex2 = this.actorIndex;
            energy2[actorIndex2] -= n << 4;
            currentFacing = facing[this.actorIndex];
            for (int j = 0; j < n; ++j) {
                moveDirection = attackDx[this.curFrame][this.currentFacing];
                if (moveDirection != 0) {
                    this.attacking = true;
                    this.moveX();
                    if (this.entityTypes[this.actorIndex] == 9) {
                        this.moveX();
                    }
                }
                this.moveDirection = this.attackDy[this.curFrame][this.currentFacing];
                if (this.moveDirection != 0) {
                    this.attacking = true;
                    this.moveY();
                    if (this.entityTypes[this.actorIndex] == 9) {
                        this.moveY();
                    }
                }
                // The frame advances only if idle is still true after the moves. In mode 2 the
                // player's frame advances only on odd frameCounter values.
                if (this.idle && (this.actorIndex != 0 || BattleEngine.gameMode != 2 || (GameCanvas.frameCounter & 0x1) != 0x0)) {
                    final byte[] animFrame = this.animFrame;
                    final int actorIndex3 = this.actorIndex;
                    ++animFrame[actorIndex3];
                    if (this.animFrame[this.actorIndex] >= this.frameCount[this.curFrame]) {
                        this.animFrame[this.actorIndex] = 0;
                    }
                }
            }
            return;
        }
        // No step was due this call, so idle is set and the next call's steps may advance the
        // animation.
        this.idle = true;
    }

    /**
     * Returns a value in 0..n-1 for positive n; n of zero throws ArithmeticException.
     */
    public static int randomInt(final int n) {
        return Math.abs(BattleEngine.random.nextInt()) % n;
    }

    /**
     * Exchange sort of entityIds by lower edge (posY + offsetY + height), so units lower down come
     * later in the list. Types 37 to 44, 48, 50 and units out of view are skipped and keep their
     * places.
     */
    public void sortUnitsByY() {
        try {
            for (int i = 0; i < entityCount; ++i) {
                if ((entityTypes[entityIds[i]] < 37 || entityTypes[entityIds[i]] > 44) && entityTypes[entityIds[i]] != 48 && entityTypes[entityIds[i]] != 50 && !isOutOfView(entityIds[i])) {
                    for (int j = i + 1; j < entityCount; ++j) {
                        if ((entityTypes[entityIds[j]] < 37 || entityTypes[entityIds[j]] > 44) && entityTypes[entityIds[j]] != 48 && entityTypes[entityIds[j]] != 50 && !isOutOfView(entityIds[j])) {
                            int frameOffset = getFrameOffset(entityIds[i]);
                            int frameOffset2 = getFrameOffset(entityIds[j]);
                            // Types 25 and 26 are always measured with frame 0.
                            if (entityTypes[entityIds[i]] == 25) {
                                frameOffset = 0;
                            }
                            if (entityTypes[entityIds[j]] == 25) {
                                frameOffset2 = 0;
                            }
                            if (entityTypes[entityIds[i]] == 26) {
                                frameOffset = 0;
                            }
                            if (entityTypes[entityIds[j]] == 26) {
                                frameOffset2 = 0;
                            }
                            final short n = actorSlots[entityTypes[entityIds[i]]].height[frameOffset];
                            final short n2 = actorSlots[entityTypes[entityIds[j]]].height[frameOffset2];
                            if (posY[entityIds[i]] + actorSlots[entityTypes[entityIds[i]]].offsetY[frameOffset] + n > posY[entityIds[j]] + actorSlots[entityTypes[entityIds[j]]].offsetY[frameOffset2] + n2) {
                                final short n3 = entityIds[j];
                                entityIds[j] = entityIds[i];
                                entityIds[i] = n3;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
}
