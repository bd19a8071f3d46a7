/*
 * Player movement, weapon fire and damage for a tile-based platformer, with all game state held in
 * static fields that every method shares. Positions are fixed-point integers: shifting right by 8
 * gives the tile column or row, and the low 8 bits give the offset inside a 256-unit tile. The
 * player and each enemy are int records using the same slots: 0 and 1 are x and foot y, 2 and 3
 * are width and height, 8 and 9 are horizontal and vertical velocity, 10 and 11 are the previous
 * position, 12 is facing and 13 is state. The collision routines look up tileMap cells through
 * tileShapes and shapeFlags. loadMap and resetPlayer must run before them so that tileMap,
 * mapWidth and mapHeight describe the current map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so there is one game state and methods share it without passing objects
 * around.
 */
final class ResourceStore extends Canvas implements Runnable {
   private static boolean running;
   private static byte[] itemData;
   private static int[] colors;
   private static int viewWidth;
   private static int viewHeight;
   private static int scrollX;
   private static int scrollY;
   private static int keyState;
   private static int frameTick;
   private static int gameStatus;
   public static int level = -1;
   private static long lastFrameTime;
   public static byte[] options = new byte[16];
   private static long startTime;
   private static MIDlet midlet;
   private static String statusText = "";
   /**
    * Player record; slot 17 is health, and slots 15 and 16 keep a previous state and horizontal
    * velocity across some transitions.
    */
   public static int[] player;
   public static int[] ammo;
   public static int weaponEffect;
   public static boolean optionEnabled;
   public static boolean freshStart;
   public static byte[] progressData;
   private static int[] scoreTable;
   public static int levelProgress;
   public static int menuIndex;
   private static int currentLevel;
   private static int mapCount;
   private static int[] mapWidths;
   private static int[] mapHeights;
   private static byte[][] mapData;
   private static byte[][] mapObjectData;
   private static int mapWidth;
   private static int mapHeight;
   // rows of mapWidth tiles, after a two-byte header
   private static byte[] tileMap;
   private static int currentMap;
   private static byte[] backgroundData;
   private static byte[] foregroundData;
   private static int[] keyCodes;
   private static boolean levelComplete;
   private static int[] weaponState;
   private static boolean altAnimation;
   private static int itemCount;
   private static int enemyCount;
   private static int projectileCount;
   /**
    * Enemy records packed 25 ints apart, using the player's slot layout for position, size and
    * state.
    */
   private static int[] enemies;
   private static boolean bossActive;
   private static boolean suppressHitFeedback;
   private static int effectCount;
   private static int stateTimer;
   private static byte[] levelInfo;
   private static int jumpImpulse;
   private static int jumpLimit;
   private static int[] savedPosition;
   /**
    * Written by collideVertical with the tile-centre coordinates of the head contact it reports.
    */
   private static int[] touchPoint;
   private static int[] cameraState;
   private static int[] checkpoints;
   private static int checkpointIndex;
   private static int actionTimer;
   private static boolean needsRedraw;
   private static int bonusCounter = 0;
   private static byte[] soundData;
   private static byte[] tileShapes;
   /**
    * Indexed by a shape from tileShapes. Bit 1 means a standable surface, bit 2 is tested on the
    * tile above when stepping onto a new column, and bit 4 means a solid wall or ceiling. Shape 0
    * is empty (0), shape 1 is flat and solid (5), and slope shapes 2 to 7 are standable (3).
    */
   private static byte[] shapeFlags = {0, 5, 3, 3, 3, 3, 3, 3};
   private static byte[] tileAttributes;
   private static int[] hudValues;
   private static byte[] objectData;
   private static int[] stateFlags;
   // five entries per weapon; slots 0, 2, 3 and 4 hold effect, damage, ammo slot and shake
   private static int[] weaponTable = {7, 6, 100, 0, 0, 8, 4, 80, 8, 0, 9, 6, 150, 9, 0, 10, 10, 500, 26, 4};
   /**
    * Four slots of 12 ints; a slot whose first entry is -1 is empty.
    */
   private static int[] viewports = null;
   private static int lastTrigger;

   /**
    * Builds the per-state flag table and resets progress and score storage before the level info
    * is read.
    */
   private static void initGameData() {
      stateFlags = new int[46];
      for (int state = 0; state < 46; state++) {
         stateFlags[state] = 0;
      }
      // Bit 0x80 marks player states in which a fatal hit enters state 41 instead of 22; see
      // damagePlayer.
      stateFlags[3] = 128;
      stateFlags[4] = 128;
      stateFlags[5] = 128;
      stateFlags[6] = 128;
      stateFlags[12] = 128;
      stateFlags[13] = 128;
      stateFlags[14] = 128;
      stateFlags[15] = 128;
      stateFlags[16] = 128;
      stateFlags[38] = 128;
      stateFlags[39] = 128;
      stateFlags[40] = 128;
      stateFlags[41] = 128;
      stateFlags[42] = 128;
      stateFlags[22] |= 1;
      stateFlags[23] |= 1;
      stateFlags[24] |= 1;
      stateFlags[41] |= 1;
      stateFlags[28] |= 1;
      stateFlags[29] |= 1;
      stateFlags[2] |= 1;
      stateFlags[11] |= 1;
      stateFlags[44] |= 1;
      stateFlags[43] |= 1;
      stateFlags[45] |= 1;
      stateFlags[22] |= 2;
      stateFlags[24] |= 2;
      stateFlags[23] |= 2;
      stateFlags[41] |= 2;
      stateFlags[30] |= 2;
      stateFlags[28] |= 2;
      stateFlags[29] |= 2;
      stateFlags[2] |= 2;
      progressData = new byte[196];
      scoreTable = new int[125];
      levelProgress = 0;
      freshStart = true;
      levelInfo = readResource("/levelinfo.bin");
   }

   /**
    * Applies the velocity, timer and animation changes for entering a state. The state number is
    * stored in player[13] only at the end, so cases 3, 37 and 41 can still test the state being
    * left.
    */
   private static void setPlayerState(int state) {
      switch (state) {
         case 0:
            player[8] = 0;
            setAnimation(player, 0, 0);
            break;
         case 1:
            setAnimation(player, 0, 2);
            break;
         case 3:
            stateTimer = 0;
            // Leaving any state other than 27 saves that state and the horizontal speed into slots
            // 15 and 16.
            if (player[13] != 27) {
               player[15] = player[13];
               player[16] = player[8];
               setAnimation(player, 0, 4);
               break;
            }
            setAnimation(player, 0, 75);
            break;
         case 4:
            stateTimer = 0;
            player[15] = 0;
            // A horizontal speed within -63 to 63 picks animation 77; faster movement picks
            // animation 10.
            if (player[8] < 64 && player[8] > -64) {
               setAnimation(player, 0, 77);
               break;
            }
            setAnimation(player, 0, 10);
            break;
         case 5:
            setAnimation(player, 0, 121);
            player[9] = 0;
            break;
         case 6:
            setAnimation(player, 0, 20);
            break;
         case 7:
            setAnimation(player, 0, 22);
            break;
         case 8:
         case 35:
            setAnimation(player, 0, 24);
            break;
         case 9:
            player[8] = 0;
            player[9] = 0;
            setAnimation(player, 0, 115);
            break;
         case 10:
         case 17:
         case 19:
            actionTimer = 0;
            player[8] = 0;
            player[9] = 0;
            setAnimation(player, 0, 37);
            break;
         case 11:
         case 20:
         case 28:
         case 36:
         case 43:
         case 45:
            player[8] = 0;
            player[9] = 0;
            setAnimation(player, 0, 111);
            break;
         case 15:
            savedPosition[0] = player[0];
            savedPosition[1] = player[1];
            player[8] = 0;
            player[9] = 0;
            setAnimation(player, 0, 127);
            break;
         case 16:
            jumpLimit = 32768;
            jumpImpulse = 3072;
            setAnimation(player, 0, 127);
            break;
         case 18:
            if (player[6] == 77) {
               setAnimation(player, 0, 81);
            } else {
               setAnimation(player, 0, 101);
            }
            player[9] = 0;
            break;
         case 21:
            {
               setPlayerSize(player[2], 640);
               player[15] = player[13];
               player[16] = player[8];
               // Facing -1 is left. The speed moves 32 units further in the facing direction, and
               // its magnitude is then held between 96 and 128. Example: facing right at 40 gives
               // 72, which is raised to 96; at 120 it gives 152, which is capped at 128.
               if (player[12] == -1) {
                  player[8] -= 32;
                  if (player[8] > -96) {
                     player[8] = -96;
                  } else if (player[8] < -128) {
                     player[8] = -128;
                  }
               } else {
                  player[8] += 32;
                  if (player[8] < 96) {
                     player[8] = 96;
                  } else if (player[8] > 128) {
                     player[8] = 128;
                  }
               }
               setAnimation(player, 0, 117);
               break;
            }
         case 22:
            setAnimation(player, 0, 12);
            player[17] = 0;
            player[8] = 0;
            player[9] = 0;
            break;
         case 23:
            setAnimation(player, 0, 16);
            player[17] = 0;
            player[8] = 0;
            player[9] = 0;
            break;
         case 24:
            actionTimer = 40;
            break;
         case 25:
            {
               setPlayerSize(player[2], 640);
               setAnimation(player, 0, 65);
               break;
            }
         case 26:
            setAnimation(player, 0, 61);
            break;
         case 27:
            player[15] = player[13];
            player[16] = player[8];
            setAnimation(player, 0, 79);
            break;
         case 29:
            actionTimer = 10;
            break;
         case 31:
            if (altAnimation) {
               setAnimation(player, 0, 103);
            }
            break;
         case 32:
            player[8] = 0;
            setAnimation(player, 0, 133);
            break;
         case 33:
            setAnimation(player, 0, 129);
            break;
         case 34:
            setAnimation(player, 0, 131);
            break;
         case 37:
            // checkpoints hold eight entries each
            player[0] = checkpoints[checkpointIndex << 3];
            player[1] = checkpoints[(checkpointIndex << 3) + 1];
            cameraState[9] = checkpoints[(checkpointIndex << 3) + 2];
            player[8] = 0;
            player[9] = 0;
            if (player[13] != 3) {
               setAnimation(player, 0, 111);
            }
            break;
         case 38:
            player[9] = 0;
            player[8] = 0;
            clearEffects();
            setAnimation(player, 0, 139);
            break;
         case 39:
            savedPosition[0] = player[0];
            // Records the head position (foot y minus height), not the feet.
            savedPosition[1] = player[1] - player[3];
            player[15] = 0;
            setAnimation(player, 0, 141);
            stateTimer = 0;
            break;
         case 40:
            setAnimation(player, 0, 135);
            break;
         case 41:
            // Coming from state 6, x moves half a body width against the facing direction.
            if (player[13] == 6) {
               if (player[12] == 1) {
                  player[0] -= player[2] >> 1;
               } else {
                  player[0] += player[2] >> 1;
               }
            }
            setAnimation(player, 0, 10);
            break;
         case 42:
            actionTimer = 15;
            setAnimation(player, 0, 126);
            break;
         case 44:
            {
               player[8] = 0;
               player[9] = 0;
               setPlayerSize(896, 1008);
               setAnimation(player, 0, 143);
               playEffect(14);
               break;
            }
         default:
            break;
      }
      player[13] = state;
   }

   /**
    * Restores a standing, right-facing player of default size with weapon 0. It then empties all
    * entity counts, reloads tileMap for currentMap and only after that calls initLevel, so the
    * level starts on the fresh map.
    */
   private static void resetPlayer() {
      levelComplete = false;
      hudValues[0] = 0;
      bonusCounter = 0;
      lastTrigger = -1;
      clearEntities();
      player[2] = 496;
      player[3] = 1008;
      player[8] = 0;
      player[9] = 0;
      player[12] = 1;
      setPlayerState(0);
      applyAnimation(player, 0, 0);
      needsRedraw = true;
      weaponState[0] = 0;
      weaponState[1] = 0;
      weaponState[2] = 0;
      bossActive = false;
      // Effect 7 is weaponTable entry 0, the effect of weapon 0.
      weaponEffect = 7;
      effectCount = 0;
      itemCount = 0;
      enemyCount = 0;
      projectileCount = 0;
      tileMap = loadMapData(currentMap);
      initLevel(currentLevel);
   }

   /**
    * Angles use a 256-step circle (see the 0xff mask below). Facing right aims at 64 and left at
    * 192; bit 4 of weaponState[1] moves the aim to 32 or 224.
    */
   private static void fireWeapon() {
      int angle = 64;
      if (player[12] == 1) {
         if ((weaponState[1] & 4) != 0) {
            angle = 32;
         }
      } else {
         angle = 192;
         if ((weaponState[1] & 4) != 0) {
            angle = 224;
         }
      }
      int effect = weaponTable[weaponState[0] * 5];
      // Weapon 0 uses no ammo; all other weapons draw from the ammo slot given in their table row.
      if (weaponState[0] > 0) {
         int ammoSlot = weaponTable[weaponState[0] * 5 + 3];
         // When the last round is used, the slot is emptied and its inventory flag (slot plus 128)
         // is cleared. The weapon index then steps down until a weapon with ammo is found or index
         // 0 is reached. Example: weapon 2 with ammo[9] equal to 1 clears flag 137 and moves to
         // weapon 1 (slot 8), and stops there if ammo[8] is above 0.
         if (ammo[ammoSlot] <= 1) {
            ammo[ammoSlot] = 0;
            setInventoryFlag(ammoSlot + 128, false);
            // fall back to the next weapon that still has ammo
            do {
               weaponState[0]--;
               ammoSlot = weaponTable[weaponState[0] * 5 + 3];
            } while (ammo[ammoSlot] <= 0 && weaponState[0] > 0);
            weaponEffect = effect = weaponTable[weaponState[0] * 5];
         }
         ammo[ammoSlot]--;
      }
      playEffect(effect);
      // Weapon 3 launches projectile type 506 rather than hitting instantly. It starts 400 units
      // ahead; facing left, width plus 250 is taken off, so x 1000 with width 496 gives 654.
      if (weaponState[0] == 3) {
         int offsetY = 0;
         int startX = player[0] + 400;
         if ((weaponState[1] & 4) != 0) {
            offsetY = -250;
         } else if (player[13] == 0 || player[13] == 1) {
            offsetY = 50;
         }
         if (player[12] == -1) {
            startX -= player[2] + 250;
         }
         spawnProjectile(506, startX, player[1] - player[3] + 128 + offsetY, angle);
      } else {
         // Other weapons hit at once, striking the closest enemy by x plus y distance. Only
         // enemies in state 0 or 1 with bit 2 of slot 20 set count, and each must be within 5120
         // units on both axes and inside the aiming cone.
         int originX = player[0];
         int originY = player[1] - player[3] + 128;
         int aim = angle;
         int fromY = originY;
         int fromX = originX;
         int target = -1;
         int bestDistance = 16777215;
         int[] enemyData = enemies;
         int offset = 0;
         // pick the nearest hittable enemy inside the aiming cone
         for (int index = 0; index < enemyCount; index++) {
            if ((enemyData[offset + 13] == 0 || enemyData[offset + 13] == 1) && (enemyData[offset + 20] & 2) != 0) {
               int distanceX;
               int deltaX = distanceX = enemyData[offset] - fromX;
               if (distanceX < 0) {
                  distanceX = -distanceX;
               }
               int distanceY;
               // Aims at the enemy's vertical middle: foot y minus half its height.
               int deltaY = distanceY = enemyData[offset + 1] - (enemyData[offset + 3] >> 1) - fromY;
               if (distanceY < 0) {
                  distanceY = -distanceY;
               }
               // The masked difference is below 44 only for an enemy angle from aim-21 to aim+22,
               // wrapping past 0. Example with aim 64: angle 50 gives 36 and is accepted; angle 90
               // gives 252 after masking and is rejected.
               if (distanceX < 5120 && distanceY < 5120 && (aim + 22 - angleOf(deltaX, -deltaY) & 0xff) < 44 && distanceX + distanceY < bestDistance) {
                  bestDistance = distanceX + distanceY;
                  target = index;
               }
            }
            offset += 25;
         }
         if (target != -1) {
            // damageEnemy receives the record offset (index times 25), not the index.
            damageEnemy(target * 25, weaponTable[weaponState[0] * 5 + 2]);
         }
      }
      // Reads the shake from the weapon index after any ammo fallback.
      shakeScreen(weaponTable[weaponState[0] * 5 + 4]);
   }

   /**
    * Returns 1 only on the hit that brings health to 0, which is clamped there. A nonzero
    * options[2] skips damage and returns 0. A fatal hit always shakes and vibrates; other hits do
    * so unless suppressHitFeedback is set.
    */
   private static int damagePlayer(int amount) {
      if (options[2] != 0) {
         return 0;
      }
      player[17] -= amount;
      if (player[17] <= 0) {
         player[17] = 0;
         if ((stateFlags[player[13]] & 0x80) != 0) {
            setPlayerState(41);
         } else {
            setPlayerState(22);
         }
         shakeScreen(2);
         vibrate(200);
         return 1;
      }
      if (!suppressHitFeedback) {
         shakeScreen(2);
         vibrate(200);
      }
      return 0;
   }

   private static boolean setPlayerSize(int width, int height) {
      player[2] = width;
      player[3] = height;
      return true;
   }

   /**
    * Keeps a grounded body on the surface and returns 128 when there is nothing to stand on,
    * otherwise 0. Cells are read at row times mapWidth plus column plus 2, skipping the map
    * header. After crossing into a new column, the tile above is tried first (stepping up a
    * slope), then the current tile, then the tile below when the current one is empty. If none of
    * these applies, the body goes back to its previous position in slots 10 and 11.
    */
   private static int followGround(int[] body, int base) {
      int result = 0;
      int x = body[base];
      int y = body[base + 1];
      if (x >> 8 != body[base + 10] >> 8) {
         int restorePrevious = 1;
         int tileAbove = tileMap[((y >> 8) - 1) * mapWidth + (x >> 8) + 2] & 0xff;
         if ((shapeFlags[tileShapes[tileAbove]] & 2) != 0) {
            // Surface at the top of the row above plus the slope height. Example: y 2624 (row 10)
            // at offset 64 over a shape 3 tile gives 2560 minus 256 plus 64, which is 2368.
            body[base + 1] = (y >> 8 << 8) - 256 + slopeHeight(tileAbove, x & 0xff);
            restorePrevious = 0;
         } else {
            int tile = tileMap[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
            if (shapeFlags[tileShapes[tile]] == 0) {
               int tileBelow = tileMap[((y >> 8) + 1) * mapWidth + (x >> 8) + 2] & 0xff;
               if ((shapeFlags[tileShapes[tileBelow]] & 1) != 0) {
                  body[base + 1] = (y >> 8 << 8) + 256 + slopeHeight(tileBelow, x & 0xff);
                  restorePrevious = 0;
               } else {
                  result = 128;
                  restorePrevious = 0;
               }
            } else if ((shapeFlags[tileShapes[tile]] & 1) != 0) {
               body[base + 1] = (y >> 8 << 8) + slopeHeight(tile, x & 0xff);
               restorePrevious = 0;
            }
         }
         if (restorePrevious != 0) {
            body[base] = body[base + 10];
            body[base + 1] = body[base + 11];
         }
      } else {
         int tile = tileMap[(y >> 8) * mapWidth + (x >> 8) + 2] & 0xff;
         if ((shapeFlags[tileShapes[tile]] & 1) != 0) {
            body[base + 1] = (y >> 8 << 8) + slopeHeight(tile, x & 0xff);
         } else {
            result = 128;
         }
      }
      return result;
   }

   /**
    * Checks the right-edge column first, then the left-edge column, from the head row down to just
    * above the feet. On the first blocking tile it moves x and returns true, so the left edge is
    * not checked after a right-edge hit.
    */
   private static boolean collideWalls(int[] body, int base) {
      boolean hit = false;
      int x = body[base];
      int y = body[base + 1];
      int edgeX = x + (body[base + 2] >> 1) - 1;
      int bottom;
      if (y > mapHeight << 8) {
         bottom = mapHeight << 8;
      } else {
         // Stopping 10 units above the feet keeps the floor row from counting as a wall; a body
         // below the map is clipped to the map bottom.
         bottom = y - 10;
      }
      // first the right edge, then the left edge
      for (int side = 0; side < 2; side++) {
         int row = y - body[base + 3] >> 8;
         int column = edgeX >> 8;
         while (row << 8 < bottom) {
            int tile = tileMap[row * mapWidth + column + 2] & 0xff;
            if ((shapeFlags[tileShapes[tile]] & 4) == 0) {
               // Tile 13 blocks only movement toward it and holds the body edge at the tile
               // centre. Example on the right: column 5 and width 496 give a limit of 1280 plus
               // 128 minus 248, which is 1160, putting the right edge at 1408.
               if (tile == 13) {
                  if (side == 0) {
                     if (body[base + 8] > 0) {
                        int limit = (column << 8) + 128 - (body[base + 2] >> 1);
                        if (body[base] > limit) {
                           body[base] = limit;
                           hit = true;
                        }
                     }
                  } else if (body[base + 8] < 0) {
                     int limit = (column + 1 << 8) - 1 - 128 + (body[base + 2] >> 1);
                     if (body[base] < limit) {
                        body[base] = limit;
                        hit = true;
                     }
                  }
               }
               row++;
               continue;
            }
            if (side == 0) {
               // Places the right edge on the last unit before the solid column; the left-side
               // branch puts the left edge on the first unit after it.
               body[base] = (column << 8) - 1 - (body[base + 2] >> 1);
            } else {
               body[base] = (column + 1 << 8) + (body[base + 2] >> 1);
            }
            hit = true;
            break;
         }
         if (hit) {
            return hit;
         }
         edgeX = x - (body[base + 2] >> 1);
      }
      return hit;
   }

   /**
    * Returns a code: 256 when the head is below the map, 32 for a head tile with attribute 16, 16
    * for head tile 13, 4 for a landing, 68 for landing on tile 12 or 207, and 2 for a ceiling hit.
    * Each code is assigned rather than combined, so a landing replaces any head code already set.
    */
   private static int collideVertical(int[] body, int base) {
      int result = 0;
      int x = body[base];
      int y = body[base + 1];
      int posX = x;
      int posY = y;
      int headY = y - body[base + 3] >> 8 << 8;
      int previousX = body[base + 10];
      if (headY >> 8 >= mapHeight) {
         return 256;
      }
      int headTile = tileMap[(headY >> 8) * mapWidth + (previousX >> 8) + 2] & 0xff;
      if (tileAttributes[headTile] == 16) {
         touchPoint[1] = headY + 128;
         result = 32;
      }
      if (headTile == 13) {
         touchPoint[1] = headY + 128;
         touchPoint[0] = (previousX >> 8 << 8) + 128;
         result = 16;
      }
      if (body[base + 9] > 0) {
         int footTile;
         // Rows below the map read as tile 0, the empty tile.
         if (posY >> 8 >= mapHeight) {
            footTile = 0;
         } else {
            footTile = tileMap[(posY >> 8) * mapWidth + (posX >> 8) + 2] & 0xff;
         }
         if (tileShapes[footTile] == 1) {
            // A flat tile puts the feet on the top of the row.
            body[base + 1] = posY >> 8 << 8;
            result = 4;
         } else {
            switch (tileShapes[footTile]) {
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  body[base + 1] = (posY >> 8 << 8) + slopeHeight(footTile, posX);
                  result = 4;
                  break;
               default:
                  break;
            }
         }
         if (footTile == 12 || footTile == 207) {
            result = 68;
         }
      } else if (body[base + 9] < 0) {
         // When rising, each column under the body's width in the head row is scanned. A solid
         // tile restores x, stops vertical motion and returns 2. Tiles 195 and 196 push a body
         // with no horizontal speed out to the side, unless the attribute-16 code is set.
         int row = headY >> 8;
         if (body[base + 11] - body[base + 2] >> 8 != row) {
            for (int column = posX - (body[base + 2] >> 1) >> 8; column << 8 < posX + (body[base + 2] >> 1); column++) {
               int tile = tileMap[row * mapWidth + column + 2] & 0xff;
               if ((shapeFlags[tileShapes[tile]] & 4) != 0) {
                  body[base] = body[base + 10];
                  // Puts the head on the bottom of the blocking row: row 4 with height 1008 gives
                  // y 2288, so the head is at 1280.
                  body[base + 1] = (row + 1 << 8) + body[base + 3];
                  body[base + 9] = 0;
                  return 2;
               }
               if (tile == 195 && result != 32) {
                  if (body[base + 8] == 0) {
                     body[base] = (column + 1 << 8) + (body[base + 2] >> 1);
                     return result;
                  }
               } else if (tile == 196 && result != 32 && body[base + 8] == 0) {
                  body[base] = (column << 8) - (body[base + 2] >> 1) - 1;
                  return result;
               }
            }
            return result;
         }
      }
      return result;
   }

   /**
    * Returns the depth of the surface below the tile top for an in-tile offset of 0 to 255, with
    * 256 meaning bottom or no surface. Shape 2 rises to the right and shape 3 falls; shapes 4 to 7
    * are half-slopes covering one half of the tile each. Example: shape 5 at offset 100 gives 128
    * minus 50, which is 78.
    */
   private static int slopeHeight(int tile, int offset) {
      int height = 256;
      switch (tileShapes[tile]) {
         case 1:
            height = 0;
            break;
         case 2:
            height = 256 - offset;
            break;
         case 3:
            height = offset;
            break;
         case 4:
            height = 256 - (offset >> 1);
            break;
         case 5:
            height = 128 - (offset >> 1);
            break;
         case 6:
            height = 128 + (offset >> 1);
            break;
         case 7:
            height = offset >> 1;
            break;
         default:
            break;
      }
      return height;
   }

   /**
    * Drops every map, graphics and sound reference and zeroes the entity counts; the map arrays
    * are cleared only if maps are loaded, so it can be called again safely.
    */
   private static void unloadMaps() {
      if (mapData != null) {
         for (int map = 0; map < mapCount; map++) {
            mapData[map] = null;
            mapObjectData[map] = null;
         }
         mapCount = 0;
         mapData = null;
         mapObjectData = null;
         mapWidths = null;
         mapHeights = null;
      }
      if (tileMap != null) {
         tileMap = null;
      }
      objectData = null;
      foregroundData = null;
      backgroundData = null;
      effectCount = 0;
      itemCount = 0;
      enemyCount = 0;
      projectileCount = 0;
      soundData = null;
   }

   /**
    * tileMap and the map size are set before setupMapBuffers, which receives them. Only viewport
    * slot 0 is written: map index, origin, size, two Integer.MAX_VALUE markers and fixed values.
    */
   private static void loadMap(int map) {
      currentMap = map;
      tileMap = loadMapData(map);
      mapWidth = mapWidths[map];
      mapHeight = mapHeights[map];
      int index = map;
      if (viewports == null) {
         viewports = new int[48];
         // Only the first entry of each 12-int slot is set to -1, which is enough to mark all four
         // slots empty.
         for (int slot = 0; slot < 48; slot += 12) {
            viewports[slot] = -1;
         }
      }
      viewports[1] = 0;
      viewports[0] = index;
      // Only the low 8 bits are kept, so a width of 300 would be stored as 44.
      viewports[2] = mapWidths[index] & 0xff;
      viewports[3] = mapHeights[index] & 0xff;
      viewports[4] = Integer.MAX_VALUE;
      viewports[5] = Integer.MAX_VALUE;
      viewports[6] = 0;
      viewports[7] = 0;
      viewports[8] = 128;
      viewports[9] = 160;
      viewports[10] = 136;
      viewports[11] = 168;
      setupMapBuffers(mapWidth, mapHeight);
      needsRedraw = true;
   }
}
