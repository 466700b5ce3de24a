import java.util.Random;

public class BattleEngine {
   /**
    * This is used as an index into bCostPerLife, so only 0 to 2 are valid.
    */
   public static byte difficulty = 1;
   // Enemy damage multiplier (percent) per difficulty
   static int[] bCostPerLife = {75, 100, 125};
   public static short[] bestTimes = new short[20];
   public static int health = 0;
   public static int health2 = 0;
   public static int[] stats = new int[5];
   public static byte frameDelay = 5;
   // Percentage bonus applied to hit chance and damage
   public static byte buffPercent = 0;
   public static byte armourType = 0;
   public static byte byteMode = 0;
   public static byte baseAttack = 0;
   public static byte armourClass = 2;
   public static boolean attacking2 = false;
   public static boolean altMode = false;
   public static byte cursorIndex = -1;
   public byte currentAnim = 0;
   public Sprite animator = null;
   boolean touchedEnemy;
   boolean attackActive = false;
   byte chargeCount = 0;
   static boolean canFlip = true;
   public static boolean restrictMovement = false;
   static int[] stepValues = {40, 70, 102};
   boolean statusFlag = false;
   /**
    * There are 40 cells of up to 15 entity indices each; cellSizes holds how many slots of each
    * cell are in use.
    */
   int[][] cellEntities = new int[40][15];
   int[] cellSizes = new int[40];
   static Random random = new Random();
   Sprite[] actorSlots = new Sprite[50];
   /**
    * These are parallel per-entity arrays of 200 entries, and index 0 is the player throughout
    * this class.
    */
   public short[] entityIds = new short[200];
   public byte[] entityTypes = new byte[200];
   public int[] posX = new int[200];
   public int[] posY = new int[200];
   public int[] xSpeed = new int[200];
   public int[] ySpeed = new int[200];
   public byte[] animFrame = new byte[200];
   public byte[] facing = new byte[200];
   public short[] hitPoints = new short[200];
   public byte[] animTimer = new byte[200];
   public int[] cellIndex = new int[200];
   public byte[][] extraData;
   byte[][][] collBuffer;
   byte[] collA;
   byte[] collB;
   public byte[][] itemData;
   int moveStep;
   int tempX;
   int tempY;
   byte moveDir;
   int shotOriginX;
   int shotOriginY;
   int rayX;
   int rayY;
   short[][][] unitStats;
   byte[][] damageTable;
   byte[] baseFrames;
   byte[] burstDirX;
   byte[] burstDirY;
   byte[][] dirX;
   byte[][] dirY;
   int moverType;
   int entityIndex;
   boolean moved;
   int attackFrame;
   int moverFrame;
   int[][] workTable;
   int[] workValues;
   int probeX;
   int probeY;
   boolean allowSlide;
   int temp;
   int temp2;
   int temp3;
   int cellSlot;
   int otherIndex;
   int cellId;
   int cellSize;
   int aimVelX;
   int aimVelY;

   // Tests whether the player's weapon hitbox overlaps the given entity
   public boolean canReach(int target, boolean flag) {
      // An entry of -1 in itemData[0][0] forces weapon box row 0. The change is stored, not just
      // used for this test.
      if(this.itemData[0][0] == -1) {
         this.itemData[0][1] = 0;
      }

      // moverType must already hold the target's type, because it is not read from entityTypes
      // here. Strict comparisons mean boxes that only share an edge still count as reaching.
      this.moverFrame = this.getFrameOffset(target);
      // Collision bytes 0 to 3 are used as left, top, right and bottom offsets. Every test pairs 0
      // and 2 with x, and 1 and 3 with y.
      if(this.posX[target] + this.getCollisionByte(this.moverType, this.moverFrame, 2) < this.posX[0] + this.collBuffer[this.itemData[0][1]][this.facing[0]][0]) {
         return false;
      } else if(this.posX[0] + this.collBuffer[this.itemData[0][1]][this.facing[0]][2] < this.posX[target] + this.getCollisionByte(this.moverType, this.moverFrame, 0)) {
         return false;
      } else if(this.posY[target] + this.getCollisionByte(this.moverType, this.moverFrame, 3) < this.posY[0] + this.collBuffer[this.itemData[0][1]][this.facing[0]][1]) {
         return false;
      } else if(this.posY[0] + this.collBuffer[this.itemData[0][1]][this.facing[0]][3] < this.posY[target] + this.getCollisionByte(this.moverType, this.moverFrame, 1)) {
         return false;
      } else {
         if(flag) {
            this.attackActive = true;
         }

         return true;
      }
   }

   public boolean isInReach(int from, int to) {
      byte type = this.entityTypes[from];
      int frame;
      // The target is always a fixed 9 by 8 box at its position, whatever its type; only the
      // source uses its own collision box. Type 14 takes its frame from getFrameOffset instead of
      // animFrame.
      if(type != 14) {
         frame = this.animFrame[from];
      } else {
         frame = this.getFrameOffset(from);
      }

      if(this.posX[from] + this.getCollisionByte(type, frame, 2) < this.posX[to]) {
         return false;
      } else if(this.posX[to] + 9 < this.posX[from] + this.getCollisionByte(type, frame, 0)) {
         return false;
      } else if(this.posY[from] + this.getCollisionByte(type, frame, 3) < this.posY[to]) {
         return false;
      } else if(this.posY[to] + 8 < this.posY[from] + this.getCollisionByte(type, frame, 1)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isPlayerInFront() {
      // This only applies when facing is 2 and not on levels 4, 7, 10 and so on. Level 1 is let
      // through even though (1-1)%3 is 0. The tested point is the horizontal centre of the frame
      // at its top offset.
      if(this.facing[0] == 2 && ((GameCanvas.currentLevel - 1) % 3 != 0 || GameCanvas.currentLevel == 1)) {
         if(this.posX[0] + this.actorSlots[this.currentAnim].offsetX[this.attackFrame] + (this.actorSlots[this.currentAnim].width[this.attackFrame] >> 1) > MapView.cursorX
               && this.posX[0] + this.actorSlots[this.currentAnim].offsetX[this.attackFrame] + (this.actorSlots[this.currentAnim].width[this.attackFrame] >> 1) < MapView.cursorX + 16
               && this.posY[0] + this.actorSlots[this.currentAnim].offsetY[this.attackFrame] > MapView.cursorY - 8
               && this.posY[0] + this.actorSlots[this.currentAnim].offsetY[this.attackFrame] < MapView.cursorY + 4) {
            return true;
         }
         return false;
      }
      return false;
   }

   public boolean isTouchingPlayer() {
      // Tests the bottom-centre point of the current frame against the 16 by 16 square at markX,
      // markY. Points exactly on the edges do not count.
      if(this.posX[0] + this.actorSlots[this.currentAnim].offsetX[this.attackFrame] + (this.actorSlots[this.currentAnim].width[this.attackFrame] >> 1) > MapView.markX
            && this.posX[0] + this.actorSlots[this.currentAnim].offsetX[this.attackFrame] + (this.actorSlots[this.currentAnim].width[this.attackFrame] >> 1) < MapView.markX + 16
            && this.posY[0] + this.actorSlots[this.currentAnim].offsetY[this.attackFrame] + this.actorSlots[this.currentAnim].height[this.attackFrame] > MapView.markY
            && this.posY[0] + this.actorSlots[this.currentAnim].offsetY[this.attackFrame] + this.actorSlots[this.currentAnim].height[this.attackFrame] < MapView.markY + 16) {
         return true;
      }
      return false;
   }

   public boolean isOutOfBounds() {
      int x = this.posX[0];
      int y = this.posY[0];
      // The player may go up to 20 px past the top and left before counting as out; the right and
      // bottom limits are 325 and 345.
      return x < -20 || y < -20 || x > 325 || y > 345;
   }

   public void attackTarget(int weapon, int target) {
      // Per-level stats are laid out ten levels per chapter, with both numbers 1-based, so chapter
      // 2 level 3 reads column 12. Row 3 is subtracted from the hit chance.
      short difference = this.unitStats[weapon - 1][3][(GameCanvas.chapter - 1) * 10 + GameCanvas.currentLevel - 1];
      int hitProbability = 100 + stats[3] - difference;
      // The buff scales the chance by a percentage of itself instead of adding a flat amount.
      // Example: stats[3] of 10 and a difference of 20 give 90, and a buffPercent of 20 adds 18
      // for 108.
      int hitProbability2 = hitProbability + hitProbability * buffPercent / 100;
      int damage = 0;
      if(randomInt(100) <= hitProbability2) {
         int baseDamage = baseAttack + randomInt(armourClass + 1);
         int boostedDamage = baseDamage + baseDamage * buffPercent / 100;
         if(canFlip && attacking2) {
            // The spin attack doubles damage, and a critical hit doubles it again, so both
            // together give four times the damage.
            boostedDamage <<= 1;
         }

         // Hit chance above 100% becomes a chance of a critical hit
         int plusAttackChance = 0;
         if(hitProbability2 > 100) {
            plusAttackChance += hitProbability2 - 100;
         }
         if(plusAttackChance > 0) {
            this.temp = randomInt(100);
            // With a chance of 108 the excess is 8, so only rolls below 8 double the damage. The
            // second test caps this at rolls below 75, however high the chance goes.
            if(this.temp < plusAttackChance && this.temp < 75) {
               boostedDamage <<= 1;
            }
         }

         // damageTable holds percentages. With canFlip on, the column is itemData[0][1]; otherwise
         // it is itemData[0][2] shifted by 4. Example: 12 boosted damage with an entry of 150
         // gives 18. The division truncates, so entries under 100 can turn 1 into 0.
         damage = boostedDamage * this.damageTable[weapon - 1][canFlip ? (int) this.itemData[0][1] : this.itemData[0][2] + 4] / 100;
         if(damage > 0) {
            // Any damaging hit also adds health2 to health, and cursorIndex 7 adds half the damage
            // dealt. Both are clamped to stats[4] below, and that clamp only runs on a successful
            // roll.
            if(health2 > 0) {
               health += health2;
            }

            if(cursorIndex == 7) {
               health += damage / 2;
            }
         }

         if(health > stats[4]) {
            health = stats[4];
         }
      }

      if(weapon == 9 && !this.isHandEmptyFlag(this.itemData[0])) {
         damage /= 4;
      }

      // Outside chapter 2 level 10, an empty hand always deals exactly 2. This holds even when the
      // roll missed and after the weapon 9 quartering, so this step has to stay last.
      if((GameCanvas.currentLevel != 10 || GameCanvas.chapter != 2) && this.isHandEmptyFlag(this.itemData[0])) {
         damage = 2;
      }

      if(damage > 0) {
         this.hitPoints[target] -= (short)damage;
         if(this.hitPoints[target] > 0) {}
         this.addLabel(target, "-" + damage, 16776960);
         this.tickSlot(0);
      } else {
         this.addLabel(target, GameCanvas.strings[43], 16776960);
      }
   }

   public void monsterAttack(int enemy) {
      int hitProbability = this.unitStats[enemy - 1][4][(GameCanvas.chapter - 1) * 10 + GameCanvas.currentLevel - 1] - stats[2];
      // The buff lowers the enemy's hit chance by a percentage of itself, mirroring the player's
      // bonus in attackTarget.
      int hitProbability2 = hitProbability - hitProbability * buffPercent / 100;
      int damage = 0;
      if(randomInt(100) <= hitProbability2) {
         try {
            // Difficulty 0, 1 or 2 scales base damage by 75, 100 or 125 percent, then adds
            // randomInt of the spread plus one. Example: a base of 8 on difficulty 2 gives 10
            // before the random part. Any exception here leaves damage at 0, which is shown as a
            // miss.
            damage = bCostPerLife[difficulty] * this.unitStats[enemy - 1][1][(GameCanvas.chapter - 1) * 10 + GameCanvas.currentLevel - 1] / 100 + randomInt(this.unitStats[enemy - 1][2][(GameCanvas.chapter - 1) * 10 + GameCanvas.currentLevel - 1] + 1);
         } catch (Exception ignored) {
         }

         // Armour is subtracted before the buff reduction. Example: 10 damage against 3 armour
         // leaves 7, and a buffPercent of 20 removes 7*20/100 = 1, for 6. A result of 0 or less is
         // shown as a miss.
         int reduced = damage - (armourType + byteMode);
         damage = reduced - buffPercent * reduced / 100;
      }

      if(damage > 0) {
         // With cheatToggle on, health is left untouched, but the damage label and tickSlot still
         // run.
         if(!GameCanvas.cheatToggle) {
            health -= (short)damage;
         }

         if(health < 0) {
            health = 0;
         }

         this.addLabel(0, "-" + damage, 16711680);
         this.tickSlot(1);
      } else {
         this.addLabel(0, GameCanvas.strings[43], 16711680);
      }
   }

   // Turns the current entity towards the player's centre
   public void faceTarget() {
      // The first centre comes from entity 0 with currentAnim and attackFrame, the second from
      // tempX, tempY with moverType and moverFrame, so all of these must be set first. The result
      // is written to entityIndex.
      int myCentreX = this.posX[0] + (this.getCollisionByte(this.currentAnim, this.attackFrame, 0) + this.getCollisionByte(this.currentAnim, this.attackFrame, 2) >> 1);
      int myCentreY = this.posY[0] + (this.getCollisionByte(this.currentAnim, this.attackFrame, 1) + this.getCollisionByte(this.currentAnim, this.attackFrame, 3) >> 1);
      int targetCentreX = this.tempX + (this.getCollisionByte(this.moverType, this.moverFrame, 0) + this.getCollisionByte(this.moverType, this.moverFrame, 2) >> 1);
      int targetCentreY = this.tempY + (this.getCollisionByte(this.moverType, this.moverFrame, 1) + this.getCollisionByte(this.moverType, this.moverFrame, 3) >> 1);
      // Facing is 0 when the second centre has the smaller y, 2 when it has the larger y, 3 when
      // it is to the right and 1 when to the left. On an exact diagonal the horizontal facing
      // wins, because the comparisons are strict.
      if(targetCentreX == myCentreX) {
         if(targetCentreY > myCentreY) {
            this.facing[this.entityIndex] = 2;
         } else {
            this.facing[this.entityIndex] = 0;
         }
      } else if(targetCentreX > myCentreX) {
         if(targetCentreY == myCentreY) {
            this.facing[this.entityIndex] = 3;
         } else if(targetCentreY > myCentreY) {
            if(Math.abs(targetCentreY - myCentreY) > Math.abs(targetCentreX - myCentreX)) {
               this.facing[this.entityIndex] = 2;
            } else {
               this.facing[this.entityIndex] = 3;
            }
         } else if(Math.abs(targetCentreY - myCentreY) > Math.abs(targetCentreX - myCentreX)) {
            this.facing[this.entityIndex] = 0;
         } else {
            this.facing[this.entityIndex] = 3;
         }
      } else if(targetCentreY == myCentreY) {
         this.facing[this.entityIndex] = 1;
      } else if(targetCentreY > myCentreY) {
         if(Math.abs(targetCentreY - myCentreY) > Math.abs(targetCentreX - myCentreX)) {
            this.facing[this.entityIndex] = 2;
         } else {
            this.facing[this.entityIndex] = 1;
         }
      } else if(Math.abs(targetCentreY - myCentreY) > Math.abs(targetCentreX - myCentreX)) {
         this.facing[this.entityIndex] = 0;
      } else {
         this.facing[this.entityIndex] = 1;
      }
   }

   // Moves the current entity one step horizontally, stopping at other entities and solid tiles
   public void moveX() {
      // Any exception abandons the step and leaves the position unchanged.
      try {
         int frame = this.getFrameOffset(this.entityIndex);
         this.tempX = this.posX[this.entityIndex];
         this.tempY = this.posY[this.entityIndex];
         this.tempX += this.moveStep;
         // A step that would pass 994 (or -32 on the other side) is dropped whole, not clamped.
         if(this.moveStep > 0) {
            if(this.tempX > 994) {
               return;
            }
            this.cellId = this.cellIndex[this.entityIndex];
            this.cellSize = this.cellSizes[this.cellId];
            // Only entities sharing this cell are checked, and a cell holding just this entity
            // skips the search. Type 100 never blocks.
            if(this.cellSize > 1) {
               this.temp = this.tempX + this.getCollisionByte(this.moverType, frame, 2);
               // Contact uses a single point 5 px above the bottom of the box, so only the feet
               // collide.
               this.temp3 = this.tempY + this.getCollisionByte(this.moverType, frame, 3) - 5;
               this.cellSlot = 0;
               while(this.cellSlot < this.cellSize) {
                  this.otherIndex = this.cellEntities[this.cellId][this.cellSlot];
                  if(this.otherIndex != this.entityIndex && this.entityTypes[this.otherIndex] != 100) {
                     int otherFrame = this.getFrameOffset(this.otherIndex);
                     if(this.temp < this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 2) && this.temp > this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 0)
                           && this.temp3 < this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 3) - 5 && this.temp3 > this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 1)) {
                        // A bump counts as touching an enemy only for the player, with canFlip on,
                        // movement not restricted, and the other type outside 15 to 28.
                        if(this.entityIndex == 0 && canFlip && !restrictMovement && (this.entityTypes[this.otherIndex] < 15 || this.entityTypes[this.otherIndex] > 28)) {
                           this.touchedEnemy = true;
                        }
                        return;
                     }
                  }
                  this.cellSlot++;
               }
            }
            this.probeX = this.tempX + this.actorSlots[this.moverType].offsetX[frame] + this.actorSlots[this.moverType].width[frame] + 2;
         } else if(this.moveStep < 0) {
            if(this.tempX < -32) {
               return;
            }
            this.cellId = this.cellIndex[this.entityIndex];
            this.cellSize = this.cellSizes[this.cellId];
            if(this.cellSize > 1) {
               this.temp = this.tempX + this.getCollisionByte(this.moverType, frame, 0);
               this.temp2 = this.tempY + this.getCollisionByte(this.moverType, frame, 1);
               this.temp3 = this.tempY + this.getCollisionByte(this.moverType, frame, 3) - 5;
               this.cellSlot = 0;
               while(this.cellSlot < this.cellSize) {
                  this.otherIndex = this.cellEntities[this.cellId][this.cellSlot];
                  if(this.otherIndex != this.entityIndex && this.entityTypes[this.otherIndex] != 100) {
                     int otherFrame = this.getFrameOffset(this.otherIndex);
                     if(this.temp < this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 2) && this.temp > this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 0)
                           && this.temp3 < this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 3) - 5 && this.temp3 > this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 1)) {
                        if(this.entityIndex == 0 && canFlip && !restrictMovement && (this.entityTypes[this.otherIndex] < 15 || this.entityTypes[this.otherIndex] > 28)) {
                           this.touchedEnemy = true;
                        }
                        return;
                     }
                  }
                  this.cellSlot++;
               }
            }
            this.probeX = this.tempX + this.actorSlots[this.moverType].offsetX[frame] - 2;
         }
         // Every getTileAt and fillRegion call in this class adds 16 to both pixel coordinates
         // before lookup.
         this.probeX += 16;
         // There are two probes 2 px beyond the leading edge: one 8 px above the foot line and one
         // on it. Both must be walkable for the step to go through.
         this.probeY = this.tempY + this.actorSlots[this.moverType].offsetY[frame] + this.actorSlots[this.moverType].height[frame] - 8;
         this.temp = MapView.getTileAt(this.probeX, this.probeY + 16);
         this.probeY = this.tempY + this.actorSlots[this.moverType].offsetY[frame] + this.actorSlots[this.moverType].height[frame];
         this.temp2 = MapView.getTileAt(this.probeX, this.probeY + 16);
         // Tiles 0, 1 and 3 are walkable
         if(this.temp2 != 0 && this.temp2 != 1 && this.temp2 != 3 || this.temp != 0 && this.temp != 1 && this.temp != 3) {
            // allowSlide is cleared before the nested moveY call because moveY can call back into
            // moveX. This one-shot flag is what stops the two methods from recursing into each
            // other forever. The nested call also overwrites moveStep, tempX and tempY, so callers
            // must not rely on those values afterwards.
            if(this.allowSlide) {
               this.allowSlide = false;
               // If the upper probe is blocked or the move heads down, try a 1 px step down, but
               // only when the lower probe is open and the direction is not upward. Otherwise take
               // a 1 px step up to slide around the corner.
               if(this.temp != 0 && this.temp != 1 && this.temp != 3 || this.dirY[this.moverType][this.moveDir] > 0) {
                  if((this.temp2 == 0 || this.temp2 == 1 || this.temp2 == 3) && this.dirY[this.moverType][this.moveDir] >= 0) {
                     this.moveStep = 1;
                     this.moveY();
                  }
               } else {
                  this.moveStep = -1;
                  this.moveY();
               }
            }
         } else if(!restrictMovement || this.tempX < 340) {
            this.posX[this.entityIndex] = (short)this.tempX;
            this.moved = true;
         }
      } catch (Exception ignored) {
      }
   }

   // Moves the current entity one step vertically, stopping at other entities and solid tiles
   public void moveY() {
      try {
         int frame = this.getFrameOffset(this.entityIndex);
         this.tempX = this.posX[this.entityIndex];
         this.tempY = this.posY[this.entityIndex];
         this.tempY += this.moveStep;
         if(this.moveStep > 0) {
            if(this.tempY > 994) {
               return;
            }
            this.cellId = this.cellIndex[this.entityIndex];
            this.cellSize = this.cellSizes[this.cellId];
            if(this.cellSize > 1) {
               // Both directions test the line 5 px above the bottom, between the box's left and
               // right edges.
               this.temp = this.tempY + this.getCollisionByte(this.moverType, frame, 3) - 5;
               this.temp2 = this.tempX + this.getCollisionByte(this.moverType, frame, 0);
               this.temp3 = this.tempX + this.getCollisionByte(this.moverType, frame, 2);
               this.cellSlot = 0;
               while(this.cellSlot < this.cellSize) {
                  this.otherIndex = this.cellEntities[this.cellId][this.cellSlot];
                  if(this.otherIndex != this.entityIndex && this.entityTypes[this.otherIndex] != 100) {
                     int otherFrame = this.getFrameOffset(this.otherIndex);
                     if(this.temp < this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 3) - 5 && this.temp > this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 1)
                           && this.temp2 < this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 2) && this.temp3 > this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 0)) {
                        if(this.entityIndex == 0 && canFlip && !restrictMovement && (this.entityTypes[this.otherIndex] < 15 || this.entityTypes[this.otherIndex] > 28)) {
                           this.touchedEnemy = true;
                        }
                        return;
                     }
                  }
                  this.cellSlot++;
               }
            }
            this.probeY = this.tempY + this.actorSlots[this.moverType].offsetY[frame] + this.actorSlots[this.moverType].height[frame];
         } else if(this.moveStep < 0) {
            if(this.tempY < -32) {
               return;
            }
            this.cellId = this.cellIndex[this.entityIndex];
            this.cellSize = this.cellSizes[this.cellId];
            if(this.cellSize > 1) {
               this.temp = this.tempY + this.getCollisionByte(this.moverType, frame, 3) - 5;
               this.temp2 = this.tempX + this.getCollisionByte(this.moverType, frame, 0);
               this.temp3 = this.tempX + this.getCollisionByte(this.moverType, frame, 2);
               for(int slot = 0; slot < this.cellSize; slot++) {
                  this.otherIndex = this.cellEntities[this.cellId][slot];
                  if(this.otherIndex != this.entityIndex && this.entityTypes[this.otherIndex] != 100) {
                     int otherFrame = this.getFrameOffset(this.otherIndex);
                     if(this.temp < this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 3) - 5 && this.temp > this.posY[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 1)
                           && this.temp2 < this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 2) && this.temp3 > this.posX[this.otherIndex] + this.getCollisionByte(this.entityTypes[this.otherIndex], otherFrame, 0)) {
                        if(this.entityIndex == 0 && canFlip && !restrictMovement && (this.entityTypes[this.otherIndex] < 15 || this.entityTypes[this.otherIndex] > 28)) {
                           this.touchedEnemy = true;
                        }
                        return;
                     }
                  }
               }
            }
            // Moving up probes 8 px above the foot line; moving down probes the foot line itself.
            this.probeY = this.tempY + this.actorSlots[this.moverType].offsetY[frame] + this.actorSlots[this.moverType].height[frame] - 8;
         }
         // Sample the left edge, right edge and middle of the feet
         this.probeX = this.tempX + this.actorSlots[this.moverType].offsetX[frame] - 2;
         this.probeX += 16;
         this.temp = MapView.getTileAt(this.probeX, this.probeY + 16);
         this.probeX = this.tempX + this.actorSlots[this.moverType].offsetX[frame] + this.actorSlots[this.moverType].width[frame] + 2;
         this.probeX += 16;
         this.temp2 = MapView.getTileAt(this.probeX, this.probeY + 16);
         this.probeX = this.tempX + this.actorSlots[this.moverType].offsetX[frame] + (this.actorSlots[this.moverType].width[frame] >> 1);
         this.probeX += 16;
         this.temp3 = MapView.getTileAt(this.probeX, this.probeY + 16);
         if(this.temp2 != 0 && this.temp2 != 1 && this.temp2 != 3 || this.temp != 0 && this.temp != 1 && this.temp != 3 || this.temp3 != 0 && this.temp3 != 1 && this.temp3 != 3) {
            if(this.allowSlide) {
               this.allowSlide = false;
               // This is the same corner slide as in moveX, on the other axis. If the left probe
               // is blocked or the move heads right, try a 1 px step right when the right probe is
               // open; otherwise take a 1 px step left.
               if(this.temp != 0 && this.temp != 1 && this.temp != 3 || this.dirX[this.moverType][this.moveDir] > 0) {
                  if((this.temp2 == 0 || this.temp2 == 1 || this.temp2 == 3) && this.dirX[this.moverType][this.moveDir] >= 0) {
                     this.moveStep = 1;
                     this.moveX();
                  }
               } else {
                  this.moveStep = -1;
                  this.moveX();
               }
            }
         } else if(!restrictMovement || this.tempY < 360) {
            this.posY[this.entityIndex] = (short)this.tempY;
            this.moved = true;
         }
      } catch (Exception ignored) {
      }
   }

   public void setPosition(int x, int y) {
      this.posX[0] = x;
      // Pixels are converted to 16 px tiles after an offset of 88. Example: x 200 gives
      // (200-88)>>4 = 7. Zero or less becomes 2, and over 50 becomes 50.
      int seqLen = x - 88 >> 4;
      if(seqLen <= 0) {
         seqLen = 2;
      }

      if(seqLen > 50) {
         seqLen = 50;
      }

      this.posY[0] = y;
      // The y axis uses an offset of 96. Values over 49 become 45, not 49, and zero or less
      // becomes 2.
      int ray1Len = y - 96 >> 4;
      if(ray1Len <= 0) {
         ray1Len = 2;
      }

      if(ray1Len > 49) {
         ray1Len = 45;
      }

      GameCanvas.camera.initView(seqLen, ray1Len);
   }

   // Advances the player's attack animation, firing shots and breaking tiles
   public void updateAI() {
      // An exception anywhere skips the rest of the tick, including the reset at the end.
      try {
         this.animTimer[0]++;
         // cursorIndex 5 shortens the wind-up to 4 ticks and ends the attack after tick 4 instead
         // of after delay + 6.
         byte delay = frameDelay;
         if(cursorIndex == 5) {
            delay = 4;
         }
         if(this.animTimer[0] < delay) {
            this.animFrame[0] = this.baseFrames[this.currentAnim];
         } else {
            this.animFrame[0] = (byte)(this.baseFrames[this.currentAnim] + 1);
            if((canFlip || this.itemData[0][0] == -1) && attacking2) {
               // Spin attack: rotate through all four directions
               this.attackActive = true;
               // Facing advances one step per tick after the wind-up and wraps from 3 to 0. The
               // spin ends once the timer reaches delay + 7.
               this.facing[0]++;
               if(this.facing[0] > 3) {
                  this.facing[0] = 0;
               }

               if(attacking2 && this.animTimer[0] >= delay + 7) {
                  this.chargeCount = 0;
                  attacking2 = false;
                  this.touchedEnemy = false;
                  this.animTimer[0] = 0;
               }
            }

            // Shots fire only on the exact tick the timer equals delay, so once per attack.
            if(this.animTimer[0] == delay) {
               this.attackActive = true;
               if((!canFlip || cursorIndex == 4) && this.itemData[0][0] != -1) {
                  // shotType runs from 31 to 33 based on itemData[0][2]; any higher value uses 33.
                  int shotType = 31 + this.itemData[0][2];
                  if(shotType > 33) {
                     shotType = 33;
                  }

                  if(this.chargeCount >= 20) {
                     // Fully charged: fire a burst in eight directions
                     this.temp = this.posX[0] + (this.getCollisionByte(this.currentAnim, this.attackFrame, 0) + this.getCollisionByte(this.currentAnim, this.attackFrame, 2) >> 1);
                     this.temp2 = this.posY[0] + (this.getCollisionByte(this.currentAnim, this.attackFrame, 1) + this.getCollisionByte(this.currentAnim, this.attackFrame, 3) >> 1);
                     this.chargeCount = 0;

                     for(int dir = 0; dir < 8; dir++) {
                        int shot = this.spawnEntity((byte)shotType, (short)this.temp, (short)this.temp2);
                        // Burst speeds are scaled by 256, the same units as the 1024 used for a
                        // straight shot.
                        this.xSpeed[shot] = this.burstDirX[dir] << 8;
                        this.ySpeed[shot] = this.burstDirY[dir] << 8;
                     }
                  } else {
                     int shot = this.spawnEntity((byte)shotType, (short)(this.posX[0] + this.collA[this.facing[0]] - 4), (short)(this.posY[0] + this.collB[this.facing[0]] - 4));
                     int target = this.findBestTarget();
                     if(target == -1) {
                        // No target: fly straight in the facing direction
                        this.xSpeed[shot] = 0;
                        if(this.dirX[0][this.facing[0]] > 0) {
                           if(this.dirY[0][this.facing[0]] != 0) {
                              // Diagonals use 768 on each axis, about 1086 overall, which is close
                              // to the 1024 of a straight shot.
                              this.xSpeed[shot] = 768;
                           } else {
                              this.xSpeed[shot] = 1024;
                           }
                        } else if(this.dirX[0][this.facing[0]] < 0) {
                           if(this.dirY[0][this.facing[0]] != 0) {
                              this.xSpeed[shot] = -768;
                           } else {
                              this.xSpeed[shot] = -1024;
                           }
                        }

                        this.ySpeed[shot] = 0;
                        if(this.dirY[0][this.facing[0]] > 0) {
                           if(this.dirX[0][this.facing[0]] != 0) {
                              this.ySpeed[shot] = 768;
                           } else {
                              this.ySpeed[shot] = 1024;
                           }
                        } else if(this.dirY[0][this.facing[0]] < 0) {
                           if(this.dirX[0][this.facing[0]] != 0) {
                              this.ySpeed[shot] = -768;
                           } else {
                              this.ySpeed[shot] = -1024;
                           }
                        }
                     } else {
                        // target is only used through entityIds, which gives the index into the
                        // position and type arrays.
                        short targetId = this.entityIds[target];
                        // shotOriginX/Y and rayX/Y (the target's box centre) are filled in before
                        // computeVelocity. The shot's speed is then taken from aimVelX and
                        // aimVelY.
                        this.shotOriginX = this.posX[0] + this.collA[this.facing[0]] - 4;
                        this.shotOriginY = this.posY[0] + this.collB[this.facing[0]] - 4;
                        int targetFrame = this.getFrameOffset(targetId);
                        this.rayX = this.posX[targetId] + (this.getCollisionByte(this.entityTypes[targetId], targetFrame, 0) + this.getCollisionByte(this.entityTypes[targetId], targetFrame, 2) >> 1);
                        this.rayY = this.posY[targetId] + (this.getCollisionByte(this.entityTypes[targetId], targetFrame, 1) + this.getCollisionByte(this.entityTypes[targetId], targetFrame, 3) >> 1);
                        this.computeVelocity(0, 0);
                        this.xSpeed[shot] = this.aimVelX;
                        this.ySpeed[shot] = this.aimVelY;
                     }
                  }
               }
            }

            if((canFlip || this.itemData[0][0] == -1) && this.attackActive) {
               if(this.itemData[0][0] == -1) {
                  this.itemData[0][1] = 0;
               }

               // The hit point is the centre of the weapon box, pushed 5 px down when facing 0 and
               // 8 px down when facing 2.
               int hitX = this.posX[0] + (this.collBuffer[this.itemData[0][1]][this.facing[0]][2] + this.collBuffer[this.itemData[0][1]][this.facing[0]][0] >> 1);
               int hitY = this.posY[0] + (this.collBuffer[this.itemData[0][1]][this.facing[0]][3] + this.collBuffer[this.itemData[0][1]][this.facing[0]][1] >> 1);
               if(this.facing[0] == 0) {
                  hitY += 5;
               }

               if(this.facing[0] == 2) {
                  hitY += 8;
               }

               boolean tileBroken = false;

               // This samples a 5 by 5 grid, 2 px apart, within 4 px of the hit point. Tile 4 is
               // broken to 31 and the sweep goes on. A tile 5 found before any break becomes 2 and
               // ends the sweep with the attack switched off.
               for(int dy = -4; dy <= 4 && this.attackActive; dy += 2) {
                  for(int dx = -4; dx <= 4 && this.attackActive; dx += 2) {
                     this.temp = MapView.getTileAt(hitX + 16 + dx, hitY + 16 + dy);
                     if(this.temp == 4) {
                        MapView.fillRegion(hitX + 16 + dx >> 4, hitY + 16 + dy >> 4, 1, 1, 31);
                        GameCanvas.camera.drawTileAtPixel(hitX + 16 + dx, hitY + 16 + dy);
                        GameCanvas.camera.fillRegion(hitX + 16 + dx >> 4, hitY + 16 + dy >> 4, 1, 1, (byte)5);
                        tileBroken = true;
                     } else if(this.temp == 5 && !tileBroken) {
                        MapView.fillRegion(hitX + 16 + dx >> 4, hitY + 16 + dy >> 4, 1, 1, 2);
                        GameCanvas.camera.drawTileAtPixel(hitX + 16 + dx, hitY + 16 + dy);
                        this.attackActive = false;
                     }
                  }
               }

               if(tileBroken) {
                  this.attackActive = true;
               }
            }
         }

         // A non-spin attack ends after delay + 6 ticks, clearing attackActive and touchedEnemy
         // and restarting the timer.
         if(!attacking2 && (this.animTimer[0] > delay + 6 || cursorIndex == 5 && this.animTimer[0] > 4)) {
            this.attackActive = false;
            this.touchedEnemy = false;
            this.animTimer[0] = 0;
         }
      } catch (Exception ignored) {
      }
   }
}
