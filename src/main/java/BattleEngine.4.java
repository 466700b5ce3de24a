import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Runs the per-tick update of the player (entity 0) and of the enemy at index current. It keeps
 * parallel per-entity arrays of 200 entries and per-stage tables indexed by (chapter - 1) * 10 +
 * level - 1.
 */
public class BattleEngine
{
    public static boolean bonusActive;
    public static byte difficulty = 1;
    static boolean paused = false;
    static int[] healthTiers = {50, 100, 150};
    public static int bossAttackTimer = 0;
    public static long experience = 0L;
    public static short[] stageLevelUps = new short[20];
    public static int health = 0;
    public static int[] stats = new int[5];
    public static byte statPoints = 0;
    public static byte playerLevel = 1;
    public static byte mode = 0;
    public static byte subMode = 0;
    public static byte maxStageReached = 1;
    public static boolean onHazardTile = false;
    public static boolean stunned = false;
    public static boolean flashing = false;
    public static byte activeBuff = -1;
    public static short buffTimer = 0;
    public static int poisonTimer = 0;
    public int[] experienceTable = new int[100];
    public byte playerType = 0;
    public Actor actor = null;
    boolean walking;
    boolean attacking;
    boolean attackPending = false;
    byte regenInterval = 25;
    int regenCounter = 0;
    byte regenAmount = 0;
    byte energyInterval = 12;
    byte energyCounter = 0;
    byte energy = 0;
    static boolean canFlip = true;
    public static boolean exiting = false;
    static int[] costs = {40, 70, 102};
    int levelUpFlag = 0;
    boolean hasChanged = false;
    boolean redraw = false;
    static byte pendingEvent = -1;
    static byte pendingTransition = -1;
    static Random random = new Random();
    boolean canRetreat = true;
    int targetIndex = -1;

    public byte[] entityTypes = new byte[200];
    public int[] entityX = new int[200];
    public int[] entityY = new int[200];
    public int[] entityState2 = new int[200];
    public int[] entityState3 = new int[200];
    public byte[] entityFrame = new byte[200];
    public byte[] entityDirection = new byte[200];
    public byte[] entityCounter = new byte[200];
    public short[] entityHealth = new short[200];
    public byte[] entityAnim = new byte[200];
    public byte[] entityState = new byte[200];

    public byte[][] entityTable;
    public int[][] entrySizes;
    public int[][] entrySum;
    public int[][] entryCounts;
    public byte[][] entryStates;
    public byte[] stageEnemyTotals;
    public byte[] stageEnemiesLeft;
    public byte[] stageEnemyPercent;
    public byte[][] itemSlots;
    public int challenge;
    int anchorX;
    int anchorY;
    int targetX;
    int targetY;
    int sourceX;
    int sourceY;
    short[][][] enemyStats;
    byte[] animLengths;
    byte[] burstDx;
    byte[] burstDy;
    public byte[] extraData;
    int enemyType;
    int current;
    int entityCount;
    boolean moved;
    boolean busy;
    short offsetX;
    short offsetY;
    int playerFrame;
    int enemyFrame;
    Image image;
    int[][] grid;
    static final int SLOT_COUNT = 7;
    static final int MAX_STAT = 25;
    int[] buffer;
    int probeX;
    int probeY;
    int result;
    int centerY;
    int stageIndex;
    int velocityX;
    int velocityY;

    /**
     * Per-tick player update. Steps run in order: level-up, death, buffs, energy, regeneration,
     * poison, then the exit, finish and next-stage checks, hazard tiles and movement.
     */
    public void updatePlayer()
    {
        attackPending = false;
        // Runs before the death check so that a level-up on the same tick refills health from
        // stats[4] and can save a player who would otherwise die. Only one level is gained per
        // call, even if experience already covers several thresholds.
        if (experience >= experienceTable[playerLevel - 1])
        {
            playerLevel++;
            health = stats[4];
            energy = 20;
            statPoints += 5;
            levelUpFlag = 1;
            hasChanged = true;
            // Stage index is (chapter - 1) * 10 + level - 1; chapter 2, level 3 gives 12. The
            // arrays have 20 entries, so chapter must be 1 or 2 and level 1 to 10.
            stageLevelUps[(Game.chapter - 1) * 10 + Game.level - 1]++;
            Game.screen.play(4);
        }
        // Health is clamped to 0 and the call ends, so none of the later effects run on a dead
        // player.
        if (health <= 0)
        {
            Game.loadProgress = 2;
            Game.state = 8;
            Game.questDone = true;
            health = 0;
            return;
        }
        if (buffTimer > 0)
        {
            buffTimer--;
            if (buffTimer == 0)
                activeBuff = -1;
        }
        if (energy < 20)
        {
            // The counter runs 0 to energyInterval, so with 12 one point returns every 13 ticks.
            // Buff bonuses can overshoot, and the clamp below caps energy at 20.
            if (energyCounter >= energyInterval)
            {
                energyCounter = 0;
                energy++;
                if (activeBuff == 4 && !canFlip)
                    energy += 8;
                if (activeBuff == 5)
                    energy += 2;
                if (energy > 20)
                    energy = 20;
            }
            else
                energyCounter++;
        }
        if (regenAmount > 0 || activeBuff == 6)
        {
            // Regeneration only advances while the player is idle, and any movement, attack or
            // stun restarts the count. With regenInterval 25 the heal lands every 26 idle ticks.
            if (!walking && !attacking && !stunned)
            {
                regenCounter++;
                if (regenCounter > regenInterval)
                {
                    if (health < stats[4])
                    {
                        health += regenAmount;
                        if (activeBuff == 6)
                            health += stats[4] / 5;
                        if (health > stats[4])
                            health = stats[4];
                    }
                    regenCounter = 0;
                }
            }
            else
                regenCounter = 0;
        }
        if (poisonTimer > 0)
        {
            poisonTimer--;
            // A 30-tick poison hits at 25, 20, 15, 10, 5 and 0, which is six hits. Each hit is
            // level / 5 + 1, so level 7 deals 2.
            if (poisonTimer % 5 == 0)
            {
                if (!Game.cheatToggle)
                    health -= Game.level / 5 + 1;
                // The label is shown even when cheatToggle skips the damage.
                addLabel(0, "-" + (Game.level / 5 + 1), 65280);
            }
        }
        playerFrame = getFrameOffset(0);
        if (exiting && isOutOfBounds() && Game.achievements[0][0])
        {
            exiting = false;
            challenge = -1;
            canRetreat = true;
            Game.inputPending = false;
            if (Game.unlocked[1][0] || Game.unlocked[1][1] || Game.unlocked[1][2] || Game.unlocked[1][3])
                Game.chapter = 2;
            Game.confirmed = false;
            Game.state = 23;
            Game.screen.play(2);
            pendingTransition = 2;
            return;
        }
        if (!exiting && isPlayerInFront())
        {
            // The remaining-enemy percentage is stored before saving, so the saved state holds
            // this stage's result.
            stageEnemyPercent[(Game.chapter - 1) * 10 + Game.level - 1] = (byte)(100 * stageEnemiesLeft[(Game.chapter - 1) * 10 + Game.level - 1]
                    / stageEnemyTotals[(Game.chapter - 1) * 10 + Game.level - 1]);
            saveState();
            finishStage();
            return;
        }
        if (!exiting && Game.level != 10 && isTouchingPlayer())
        {
            // Any set flag blocks progress and moves the player back near the tile mark instead of
            // entering the next stage.
            int flag = 0;
            if (Game.level == 3 && Game.chapter == 1 && !Game.achievements[5][0])
            {
                Game.menu.show(56);
                flag = 1;
            }
            boolean cardFound = false;
            // Scans all 22 item slots; any match counts as holding the card.
            for (int i = 0; i < 22; i++)
                if (matchesHeaderTwo(itemSlots[i]))
                    cardFound = true;
            if (Game.level == 7 && Game.chapter == 2 && !cardFound && !Game.takeCard(8, 0, false))
            {
                Game.menu.show(57);
                flag = 1;
            }
            if (Game.level == 9 && Game.chapter == 1 && Game.achievements[2][2] && !Game.takeCard(8, 1, false) && !Game.achievements[1][1])
            {
                Game.menu.show(13);
                flag = 1;
            }
            if (flag == 1)
            {
                Game.messageY = 42;
                Game.inputPending = false;
                Game.state = 25;
                challenge = -2;
                setPosition(TileMap.markX - 16, TileMap.markY - 1);
                return;
            }
            canRetreat = true;
            // Level 10 is excluded earlier, so this always holds here. maxStageReached only grows.
            if (Game.level < 10)
            {
                stageEnemyPercent[(Game.chapter - 1) * 10 + Game.level - 1] = (byte)(100 * stageEnemiesLeft[(Game.chapter - 1) * 10 + Game.level - 1]
                        / stageEnemyTotals[(Game.chapter - 1) * 10 + Game.level - 1]);
                saveState();
                advanceStep();
                if (maxStageReached < Game.level)
                    maxStageReached = (byte)Game.level;
            }
            Game.state = 7;
            return;
        }
        // Tile under the player's centre
        probeX = entityX[0] + (getCollisionByte(playerType, playerFrame, 0) + getCollisionByte(playerType, playerFrame, 2) >> 1);
        probeX += 16;
        probeY = entityY[0] + (getCollisionByte(playerType, playerFrame, 0) + getCollisionByte(playerType, playerFrame, 2) >> 1);
        probeY += 16;
        result = TileMap.getTileAt(probeX, probeY);
        if (result == 3)
        {
            // In chapter 1 the tile only raises a flag. In other chapters it deals 2 damage every
            // 16 frames unless buff 0 is active or item slot 1 matches.
            if (Game.chapter == 1)
                onHazardTile = true;
            else if (activeBuff != 0 && (Game.frameCounter & 0xF) == 0 && !matchesHeaderThree(itemSlots[1]))
            {
                if (!Game.cheatToggle)
                    health -= 2;
                addLabel(0, "-2", 16711680);
            }
        }
        else
            onHazardTile = false;
        if (flashing)
        {
            // The flash lasts 17 ticks, counting 0 through 16, before clearing.
            if (entityCounter[0] < 16)
                entityCounter[0]++;
            else
            {
                entityCounter[0] = 0;
                flashing = false;
            }
        }
        else if (walking && !attacking && !stunned)
        {
            accumulateEnergy();
            if (activeBuff == 5)
                accumulateEnergy();
        }
        else if (attacking)
        {
            walking = false;
            updateAI();
        }
        else
            entityFrame[current] = 0;
    }

    /**
     * Per-tick update for the enemy at current. Death handling runs first and returns, then
     * special behaviour by type, then the wander, chase and sidestep state machine in entityState.
     */
    public void updateEnemy()
    {
        playerFrame = getFrameOffset(0);
        enemyFrame = getFrameOffset(current);
        if (exiting)
            return;
        // With canFlip the target only needs to be in reach. Otherwise item slot 0 must also be
        // empty, marked by -1.
        if (attacking && attackPending && (canFlip && canReach(current, true) || !canFlip && itemSlots[0][0] == -1 && canReach(current, true)))
        {
            attackTarget(this.enemyType, current);
            attackPending = false;
        }
        if (entityHealth[current] <= 0)
        {
            int ep = (Game.chapter - 1) * 10 + Game.level - 1;
            // Experience is paid only while fewer than three level-ups have happened on this
            // stage.
            if (stageLevelUps[ep] < 3)
                experience += (long)enemyStats[this.enemyType - 1][5][ep];
            // A value of 1 in entityState2 marks a spawned child whose parent index is in
            // entityState3. Its death lowers the parent's live-child count instead of the stage's
            // enemy count.
            if (entityState2[current] == 1)
            {
                if (entityState2[entityState3[current]] > 0)
                    entityState2[entityState3[current]]--;
            }
            else
            {
                stageIndex = (Game.chapter - 1) * 10 + Game.level - 1;
                stageEnemiesLeft[stageIndex]--;
                // The stage total must be nonzero or this division throws. With 3 left of 12 it
                // stores 25.
                stageEnemyPercent[stageIndex] = (byte)(100 * stageEnemiesLeft[stageIndex] / stageEnemyTotals[stageIndex]);
            }
            // The type is copied before removeEntity and written back afterwards, so the checks
            // below still see the dead entity's type.
            byte typeCopy = entityTypes[current];
            if (typeCopy == 3 && Game.achievements[2][3] && Game.trainCount < 10)
            {
                Game.trainCount++;
                clearLabels();
                // The label colour changes once the tenth kill is reached.
                addLabel(0, Game.strings[157] + Game.trainCount, Game.trainCount < 10 ? 16777215 : 5308240);
            }
            if (Game.chapter == 2 && Game.tickCount < 200)
            {
                Game.tickCount++;
                int diff = Game.tickCount - Game.lastTick;
                // A label appears on every tenth kill counted since lastTick, and counting stops
                // at 200.
                if (diff % 10 == 0)
                    addLabel(0, diff + Game.strings[178], 16777215);
            }
            removeEntity(entityCount);
            entityCount--;
            entityTypes[current] = typeCopy;
            // Most enemies drop one item 44 centred under them. Type 8 scatters five drops at
            // random offsets inside half its box. Types 12 and 2 drop other items instead.
            if (typeCopy != 12 && typeCopy != 2 && typeCopy != 8)
                result = spawnEntity((byte)44, (short)(entityX[current] + (getCollisionByte(this.enemyType, enemyFrame, 0) + getCollisionByte(this.enemyType, enemyFrame, 2) >> 1) - 5),
                        (short)(entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1) + 4));
            else if (typeCopy == 8)
                for (int i = 0; i < 5; i++)
                {
                    result = spawnEntity((byte)44, (short)(entityX[current] + randomInt(getCollisionByte(this.enemyType, enemyFrame, 0) + getCollisionByte(this.enemyType, enemyFrame, 2) >> 1)),
                            (short)(entityY[current] + randomInt(getCollisionByte(this.enemyType, enemyFrame, 1) + getCollisionByte(this.enemyType, enemyFrame, 3) >> 1)));
                    entityFrame[result] = 4;
                }
            if (typeCopy != 5 && typeCopy != 4 && typeCopy != 3)
            {
                if (typeCopy == 11)
                    entityFrame[result] = 4;
                else if (typeCopy == 12)
                    spawnEntity((byte)37, (short)(entityX[current] + (getCollisionByte(this.enemyType, enemyFrame, 0) + getCollisionByte(this.enemyType, enemyFrame, 2) >> 1)),
                            (short)(entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 3) - 4));
                else if (typeCopy == 2)
                    spawnEntity((byte)38, (short)(entityX[current] + (getCollisionByte(this.enemyType, enemyFrame, 0) + getCollisionByte(this.enemyType, enemyFrame, 2) >> 1)),
                            (short)(entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 3) - 4));
                else
                    entityFrame[result] = (byte)randomInt(2);
            }
            else
                entityFrame[result] = 3;
            // Types 3 to 7 have a 52% chance of a parting attack on death.
            if (this.enemyType >= 3 && this.enemyType <= 7 && randomInt(100) < 52)
                tryRandomAttack(current);
            // Killing type 9 saves the game and moves to state 27 immediately.
            if (entityTypes[current] == 9)
            {
                Game.screen.play(4);
                Game.recalcAll();
                Game.encodeSave();
                Game.messageY = 42;
                Game.state = 27;
                Game.inputPending = false;
                Game.achievements[8][1] = true;
                return;
            }
            if (entityTypes[current] == 8)
            {
                Game.screen.play(4);
                Game.unlocked[1][0] = true;
                Game.achievements[6][0] = true;
                Game.achievements[7][1] = true;
                Game.unlocked[0][3] = false;
                clearEntry();
                setupHeader();
                Game.messageY = 42;
                // Type 100 is written so the later checks no longer see a live type 8.
                entityTypes[current] = 100;
                return;
            }
            return;
        }
        // Type 3 slowly regenerates up to a share of its base health
        if (this.enemyType == 3 && entityHealth[current] < healthTiers[difficulty] * enemyStats[this.enemyType - 1][0][(Game.chapter - 1) * 10 + Game.level - 1] / 100
                && (Game.frameCounter & 0xF) == 0)
        {
            entityHealth[current]++;
            addLabel(current, "+1", 255);
        }
        // Bosses 8 and 9 open their introduction once, on first approach; the achievement flag set
        // inside stops it from firing again.
        if ((this.enemyType == 8 && !Game.achievements[7][0] || this.enemyType == 9 && !Game.achievements[8][0])
                && (anchorX + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                        * (anchorX + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                + (anchorY + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                        * (anchorY + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                < 6000)
        {
            if (this.enemyType == 8)
            {
                Game.messageY = 42;
                Game.screen.play(3);
                pendingEvent = 3;
                pendingTransition = 3;
                Game.achievements[7][0] = true;
                Game.menu.show(37);
            }
            else
            {
                Game.messageY = 42;
                Game.screen.play(3);
                pendingEvent = 3;
                pendingTransition = 3;
                Game.achievements[8][0] = true;
                Game.menu.show(38);
            }
            Game.inputPending = false;
            Game.state = 25;
        }
        if (this.enemyType == 13)
        {
            // Each of the three frames shows for 8 animation ticks.
            entityFrame[current] = (byte)((entityAnim[current] >> 3) % 3);
            entityAnim[current]++;
            // This indexes animLengths by the type itself, while other types use type - 1.
            if (entityAnim[current] >= animLengths[this.enemyType])
            {
                entityAnim[current] = 0;
                // A spawner keeps at most five live children, and each child records its parent so
                // the count drops when it dies.
                if (entityState2[current] < 5)
                {
                    int index = spawnEntity((byte)1, (short)(entityX[current] + getCollisionByte(this.enemyType, 0, 0)),
                            (short)(entityY[current] + (getCollisionByte(this.enemyType, 0, 1) + getCollisionByte(this.enemyType, 0, 3))));
                    entityState2[index] = 1;
                    entityState3[index] = (byte)current;
                    entityState2[current]++;
                }
            }
            // Fires an aimed shot every 30 animation ticks, but only with a clear path to the
            // player.
            if (entityAnim[current] % 30 == 0 && isPathClear())
            {
                anchorX = entityX[current];
                anchorY = entityY[current];
                faceTarget();
                targetX = entityX[0] + (getCollisionByte(playerType, playerFrame, 0) + getCollisionByte(playerType, playerFrame, 2) >> 1);
                targetY = entityY[0] + (getCollisionByte(playerType, playerFrame, 1) + getCollisionByte(playerType, playerFrame, 3) >> 1);
                sourceX = entityX[current] + (getCollisionByte(this.enemyType, 0, 0) + getCollisionByte(this.enemyType, 0, 2) >> 1);
                sourceY = entityY[current] + (getCollisionByte(this.enemyType, 0, 1) + getCollisionByte(this.enemyType, 0, 3) >> 1);
                computeVelocity(this.enemyType, current);
                int index = spawnEntity((byte)36, (short)(entityX[current] + (getCollisionByte(this.enemyType, 0, 0) + getCollisionByte(this.enemyType, 0, 2) >> 1)),
                        (short)(entityY[current] + (getCollisionByte(this.enemyType, 0, 1) + getCollisionByte(this.enemyType, 0, 3) >> 1)));
                entityState2[index] = velocityX;
                entityState3[index] = velocityY;
            }
            return;
        }
        if (this.enemyType == 9)
        {
            // Type 9 fires its burst once every 251 calls.
            if (bossAttackTimer < 250)
                bossAttackTimer++;
            else
            {
                // Periodic burst of eight projectiles from the centre
                playerFrame = entityFrame[current];
                result = entityX[current] + (getCollisionByte(this.enemyType, playerFrame, 0) + getCollisionByte(this.enemyType, playerFrame, 2) >> 1);
                centerY = entityY[current] + (getCollisionByte(this.enemyType, playerFrame, 1) + getCollisionByte(this.enemyType, playerFrame, 3) >> 1);
                for (int i = 0; i < 8; i++)
                {
                    int idx = spawnEntity((byte)34, (short)result, (short)centerY);
                    // Each burst direction is shifted left by 8, so a table entry of 1 becomes 256
                    // in the projectile's stored velocity.
                    entityState2[idx] = burstDx[i] << 8;
                    entityState3[idx] = burstDy[i] << 8;
                }
                bossAttackTimer = 0;
            }
        }
        switch (entityState[current])
        {
        // Wander picks a new direction at random one time in 20, or whenever the last move was
        // blocked. It switches to chase within the 12000 radius when the path is clear.
        case 0: // wander
            if (randomInt(20) == 0)
                entityDirection[current] = (byte)randomInt(4);
            accumulateEnergy();
            if (!moved)
                entityDirection[current] = (byte)randomInt(4);
            // Distances are compared squared, so no square root is needed. 12000 is a radius of
            // about 110 pixels, 6000 about 77 and 2000 about 45. Corners (collision bytes 0 and 1)
            // are measured, not centres.
            if ((anchorX + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    * (anchorX + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    + (anchorY + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                            * (anchorY + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                    < 12000 && isPathClear())
            {
                entityState[current] = 1;
                faceTarget();
                return;
            }
            return;
        case 1: // chase
        {
            // Chase drops back to wander when the player is out of range or out of sight.
            if ((entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    * (entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    + (entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                            * (entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                    > 12000)
            {
                entityState[current] = 0;
                return;
            }
            if (!isPathClear())
            {
                entityState[current] = 0;
                return;
            }
            int a = (entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    * (entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    + (entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                            * (entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)));
            // Ranged types 11 and 12 approach while farther than the 6000 radius and turn toward
            // the player every third tick. Closer in, they stand and shoot.
            if (this.enemyType >= 11 && this.enemyType <= 12)
            {
                if (a > 6000)
                {
                    entityCounter[current]++;
                    if (entityCounter[current] > 2)
                    {
                        entityCounter[current] = 0;
                        anchorX = entityX[current];
                        anchorY = entityY[current];
                        faceTarget();
                    }
                    accumulateEnergy();
                    if (!moved)
                    {
                        if (randomInt(2) == 0)
                        {
                            entityDirection[current]++;
                            if (entityDirection[current] >= 4)
                                entityDirection[current] = 0;
                            entityState[current] = 2;
                        }
                        else
                        {
                            entityDirection[current]--;
                            if (entityDirection[current] <= 0)
                                entityDirection[current] = 3;
                            entityState[current] = 3;
                        }
                        entityCounter[current] = 0;
                    }
                    return;
                }
                // The enemy turns to face the player only at the end of a doubled animation cycle.
                if (entityAnim[current] >= animLengths[this.enemyType - 1] * 2 - 1)
                {
                    anchorX = entityX[current];
                    anchorY = entityY[current];
                    faceTarget();
                }
                fireProjectile(true);
            }
            else
            {
                if (this.enemyType >= 3 && this.enemyType != 10)
                {
                    int ap = this.enemyType;
                    // Bosses 8 and 9 shoot at a distance with a one-in-four chance per tick and
                    // fall back to group hits when close.
                    if (this.enemyType != 8 && this.enemyType != 9)
                        checkGroupHit();
                    else if (a > 2000)
                    {
                        if (randomInt(4) == 0)
                        {
                            // Bosses borrow type 12's ranged attack
                            this.enemyType = 12;
                            fireProjectile(false);
                            this.enemyType = ap;
                        }
                    }
                    else
                        checkGroupHit();
                    if (this.enemyType == 8 || this.enemyType == 9)
                    {
                        if (this.enemyType == 9 && randomInt(30) == 1)
                        {
                            int idx = spawnEntity((byte)37, (short)entityX[current], (short)(entityY[current] + 20));
                            entityCounter[idx] = 0;
                            entityFrame[idx] = 0;
                        }
                        if (randomInt(50) == 0)
                            for (int i = 0; i < 4; i++)
                            {
                                Game.particles.spawn();
                                Game.particles.update();
                            }
                    }
                }
                else
                {
                    entityAnim[current]++;
                    if (entityAnim[current] > animLengths[this.enemyType - 1])
                        entityAnim[current] = 0;
                    // The player's box is widened by 3 pixels left, right and below. Contact
                    // damage lands only when the animation wraps to 0, so at most once per cycle.
                    if (entityX[0] + getCollisionByte(playerType, playerFrame, 0) - 3 < entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 2)
                            && entityX[0] + getCollisionByte(playerType, playerFrame, 2) + 3 > entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0)
                            && entityY[0] + getCollisionByte(playerType, playerFrame, 1) < entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 3)
                            && entityY[0] + getCollisionByte(playerType, playerFrame, 3) + 3 > entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1))
                    {
                        if (entityAnim[current] == 0)
                            receiveHit(this.enemyType);
                        // Contact poisons for 30 ticks unless the enemy is type 10, buff 1 is
                        // active or poison is already running.
                        if (this.enemyType != 10 && activeBuff != 1 && poisonTimer <= 0)
                        {
                            poisonTimer = 30;
                            addLabel(0, Game.strings[42], 65280);
                        }
                    }
                    busy = false;
                }
                if (!busy)
                    accumulateEnergy();
                // A blocked move sends the enemy into sidestep state 2, turning one way, or state
                // 3, turning the other, chosen at random.
                if (!busy && !moved)
                {
                    if (randomInt(2) == 0)
                    {
                        entityDirection[current]++;
                        if (entityDirection[current] >= 4)
                            entityDirection[current] = 0;
                        entityState[current] = 2;
                    }
                    else
                    {
                        entityDirection[current]--;
                        if (entityDirection[current] <= 0)
                            entityDirection[current] = 3;
                        entityState[current] = 3;
                        entityCounter[current] = 0;
                    }
                }
                else if (entityCounter[current] > 2)
                {
                    entityCounter[current] = 0;
                    faceTarget();
                }
            }
            return;
        }
        // In the sidestep states the enemy keeps turning on blocked moves until entityCounter
        // passes 3 or it becomes busy. Then it faces the player and resumes chasing.
        case 2:
        case 3:
            if ((entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    * (entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0) - (entityX[0] + getCollisionByte(playerType, playerFrame, 0)))
                    + (entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                            * (entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1) - (entityY[0] + getCollisionByte(playerType, playerFrame, 1)))
                    > 12000)
            {
                entityState[current] = 0;
                entityCounter[current] = 0;
                return;
            }
            if (this.enemyType >= 3 && this.enemyType < 10)
                checkGroupHit();
            else
            {
                entityAnim[current]++;
                if (entityAnim[current] > animLengths[this.enemyType - 1])
                    entityAnim[current] = 0;
                if (entityX[0] + getCollisionByte(playerType, playerFrame, 0) - 3 < entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 2)
                        && entityX[0] + getCollisionByte(playerType, playerFrame, 2) + 3 > entityX[current] + getCollisionByte(this.enemyType, enemyFrame, 0)
                        && entityY[0] + getCollisionByte(playerType, playerFrame, 1) < entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 3)
                        && entityY[0] + getCollisionByte(playerType, playerFrame, 3) + 3 > entityY[current] + getCollisionByte(this.enemyType, enemyFrame, 1)
                        && entityAnim[current] == 0)
                    receiveHit(this.enemyType);
                busy = false;
            }
            if (!busy)
                accumulateEnergy();
            if (entityCounter[current] <= 3 && !busy)
            {
                if (!moved)
                {
                    if (entityState[current] == 2)
                    {
                        entityDirection[current]++;
                        if (entityDirection[current] >= 4)
                            entityDirection[current] = 0;
                    }
                    else
                    {
                        entityDirection[current]--;
                        if (entityDirection[current] <= 0)
                            entityDirection[current] = 3;
                    }
                    entityCounter[current] = 0;
                }
                break;
            }
            faceTarget();
            entityState[current] = 1;
            entityCounter[current] = 0;
            return;
        default:
            break;
        }
    }
}
