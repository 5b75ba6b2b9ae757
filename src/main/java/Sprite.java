/*
 * Keeps a fixed pool of 80 game objects in GameScreen.entities and all the code that acts on them.
 * loadSpawns fills slots from 7-byte level records, updateAll runs each object's per-type
 * behaviour and then works out whether it is near enough the camera to stay active, and draw sorts
 * the visible objects by depth and paints them. State 101 marks a free slot: spawn claims one and
 * sets state 100, and writing 101 back frees it, so objects die simply by changing state. Static
 * fields pass per-frame results between methods: stepX/stepY from computeStep, hitX/hitY from
 * checkHit, and pathPending, which limits route searches to one per updateAll pass. updateAll must
 * run before draw each frame, because draw relies on the active flags and screen positions it
 * computes.
 */
import javax.microedition.lcdui.Graphics;

// Game object: enemies, pickups, triggers, projectiles and the player's drone.
public final class Sprite implements Constants {

  // slot index in GameScreen.entities
  public byte slotIndex;
  /**
   * Picks the behaviour in updateAll and the drawing style in draw; level records supply it, spawn
   * and spawnProjectile overwrite it.
   */
  public byte type;
  /**
   * 101 means the slot is free and 100 is what spawn sets; the other values are per-type states
   * such as 104/105/106 for switches, 107 for objects alerted by alertGroup and 109 for waits.
   */
  public byte state;
  // direction 0..7
  private int facing;
  /**
   * World pixels with posY at the bottom edge of the frame, since the visible box is drawn from
   * posY - frameHeight; projectiles (type 9) hold both coordinates in 8.8 fixed point instead.
   */
  public int posX;
  public int posY;
  // depth used for draw ordering
  private int sortY;
  /**
   * Top-left corner on screen, recomputed by updateAll only while the object is active; inRange
   * tests it and draw uses it.
   */
  private int screenX;
  private int screenY;
  /**
   * Reused per type: bullets keep their 8.8 per-frame motion here, barrels keep their damage box
   * size, and sentries park their previous state in velocityX during close-range fire.
   */
  public int velocityX;
  public int velocityY;
  // spawn position
  public short homeX;
  public short homeY;
  /**
   * Absolute deadline in game ticks, compared against GameScreen.getGameTicks(); timeAfter builds
   * most values.
   */
  public long timer;
  // projectiles are freed once they leave the screen
  private boolean removeOffscreen;
  /**
   * Byte hit points reduced by checkHit, with below 1 treated as dead; type 32 reuses it as a
   * message number.
   */
  private byte health;
  /**
   * Index into the per-sprite tables frameWidth, frameHeight, frameStart, animLength and
   * imageIndex.
   */
  private byte spriteIndex;
  public byte frameDelay;
  public byte frameTick;
  /**
   * For most types an index into drawOffsetX/drawOffsetY; turrets and walkers use it as a recoil
   * counter that counts down after a shot.
   */
  public short frame;
  /**
   * Per-type value: children left to spawn, power-up kind, area width in tiles, wave counter, or
   * the hunter's laser mode (1 tracking, 3 locked).
   */
  public short count;
  /**
   * While following a path, an aggressive sentry stops as soon as the player is closer than range.
   */
  public boolean aggressive;
  /**
   * Lets a sentry break off into close-range fire (state 10), and stops it from flinching when
   * hit.
   */
  public boolean alerted;
  /**
   * Stop distance for path-following sentries, patrol length in tiles, and for hunters a lock-on
   * countdown where 20 means idle.
   */
  public byte range;
  /**
   * Hidden objects keep updating but are left out of sortByDepth and draw.
   */
  public boolean hidden;
  /**
   * Set by the visibility pass at the end of updateAll, so whether an object is updated depends on
   * where it was in the previous pass.
   */
  public boolean active;
  /**
   * Route nodes filled by PathFinder through findRoute; pathLength counts the valid entries and
   * pathIndex is the next node to walk to.
   */
  public byte pathLength;
  public Slot[] path;
  public byte pathIndex;
  /**
   * Group id from the level record; alertGroup matches it, and spawners pass it on to their
   * children so countChildren can tally them.
   */
  public short ownerId;
  /**
   * Per-type link: the group a switch alerts, the slot index of a boss's turret, an area's height
   * in tiles, or the owner group of a spawned unit.
   */
  public short targetId;
  /**
   * Column in the direction sprite sheets used by draw for units, turrets, walkers and the drone;
   * 1 marks a turret's recoil pose.
   */
  public byte animTick = 0;
  /**
   * For hunters, the low 16 bits hold the aim point and the high 16 bits hold the gun position,
   * packed at the end of updateHunter and unpacked by draw.
   */
  public int aimX;
  public int aimY;
  /**
   * Tick until which the last damaged object's health is meant to be shown; loadSpawns clears it
   * for each level.
   */
  public static long hitShownUntil;
  /**
   * Despite the names, setTarget stores the hit object's health in targetX and its maximum in
   * targetY.
   */
  public static short targetX;
  public static short targetY;
  /**
   * Copies of hitX/hitY taken when setTarget runs.
   */
  public static int prevHitX;
  public static int prevHitY;
  /**
   * Number of active, non-free type-4 units counted at the start of updateAll; spawnChild refuses
   * new units once it reaches 4.
   */
  private static int attackerCount;
  /**
   * Slot indices in draw order, written by sortByDepth; sortCount says how many entries are valid.
   */
  private static short[] sortOrder = new short[80];
  private static short sortCount;
  /**
   * Output of computeStep, in the same 8.8 units as its inputs.
   */
  public static int stepX;
  public static int stepY;
  // only one route search per frame
  private static boolean pathPending;
  /**
   * Set when the player's explosion damages something; at the end of updateAll it makes
   * GameScene.clearShotFlags run.
   */
  public static boolean hitPlayer;
  // position offsets of the bonus items 15..22
  private static final byte[] bonusX = { 0, 0, 0, 8, 0, 0, 0, 0 };
  private static final byte[] bonusY = { 4, 0, -8, -8, 0, 0, 0, 0 };
  /**
   * Set the first time a bullet strikes a bullet-proof object so its message is shown once per
   * level; loadSpawns clears it.
   */
  public static boolean soundPlayed;
  /**
   * Pixel position of the most recent hit, filled by checkHit and used to place spark effects.
   */
  public static int hitX = 0;
  public static int hitY = 0;
  /**
   * Screen position of the drone plus 10 pixels down, taken in updateAll and used by draw for the
   * reticle.
   */
  public static int hudX;
  public static int hudY;

  /**
   * New slots start free (state 101) and keep their index for life.
   */
  public Sprite(byte index) {
    this.slotIndex = index;
    this.state = 101;
  }

  /**
   * Frees all 80 slots and drops their route arrays before a level loads.
   */
  private static void resetEntities() {
    for (int i = 0; i < 80; i++) {
      GameScreen.entities[i].state = 101;
      GameScreen.entities[i].active = false;
      GameScreen.entities[i].path = null;
    }
  }

  // reads the level's object records, 7 bytes each
  public static void loadSpawns(byte[] mapData, int records) {
    hitShownUntil = 0L;
    resetEntities();
    soundPlayed = false;
    // Integer division drops a trailing partial record; for example 15 bytes give 2 records. Each
    // record holds type, owner, param, tileX, tileY, extra and option, in that order.
    int baddyCount = records / 7;
    for (int i = 0; i < baddyCount; i++) {
      // A record that throws is printed and skipped, and loading goes on with the next one.
      try {
        byte type = mapData[i * 7 + 0];
        byte owner = mapData[i * 7 + 1];
        byte param = mapData[i * 7 + 2];
        byte tileX = mapData[i * 7 + 3];
        byte tileY = mapData[i * 7 + 4];
        byte extra = mapData[i * 7 + 5];
        byte option = mapData[i * 7 + 6];
        // spawn converts tiles to pixels (times 16) and returns null when the pool is full, in
        // which case the record is skipped.
        Sprite gs = spawn(owner, type, tileX, tileY);
        // Records of type 9 or 26 get their slot freed at once; turrets (26) are created by the
        // boss cases below instead.
        if (gs != null && (type == 9 || type == 26)) {
          gs.state = 101;
        }
        if (gs != null) {
          switch (type) {
          case 1:
            gs.posY += 26;
            break;
          case 2:
          case 3:
            gs.hidden = true;
            break;
          case 4:
            // Patrolling sentry: extra 0 selects vertical patrol (state 9), anything else
            // horizontal (state 7), with param as the patrol length in tiles.
            gs.health = 4;
            gs.timer = timeAfter(500, 500);
            gs.state = extra == 0 ? (byte) 9 : (byte) 7;
            gs.range = param;
            gs.alerted = true;
            break;
          case 5:
          case 31:
            // Hunter and runner start in state 109 with a timer of 0, so on their first update
            // they pick an aim point at once.
            gs.spriteIndex = 1;
            gs.health = 4;
            gs.state = 109;
            gs.timer = 0L;
            gs.count = 0;
            gs.range = 30;
            break;
          case 6:
            gs.spriteIndex = 3;
            // Switch whose targetId names the group that alertGroup wakes once it has been
            // switched.
            gs.targetId = (short) param;
            gs.posY += frameHeight[gs.spriteIndex];
            gs.posY += 4;
            gs.posX += 3;
            break;
          case 7:
            gs.hidden = true;
            gs.spriteIndex = 5;
            break;
          case 8:
            // Spawner with 30 health and 2 children to release; the timer holds back the first
            // child for 4000 ticks.
            gs.health = 30;
            gs.posY -= 8;
            gs.posX -= 4;
            gs.count = 2;
            gs.timer = GameScreen.getGameTicks() + 4000L;
            gs.hidden = true;
            break;
          case 10:
            gs.spriteIndex = 7;
            gs.posY += frameHeight[gs.spriteIndex];
            break;
          case 11:
            gs.spriteIndex = 8;
            gs.posY += frameHeight[gs.spriteIndex];
            break;
          case 12:
            gs.spriteIndex = 4;
            gs.targetId = (short) param;
            gs.posY += frameHeight[gs.spriteIndex];
            gs.posY += 4;
            gs.posX += 3;
            gs.count = 0;
            // Option 1 starts the switch locked (state 0) until it is alerted; a positive extra
            // makes switching it bring the map back online instead of alerting a group.
            if (option == 1) {
              gs.state = 0;
            }
            if (extra > 0) {
              gs.count = (short) extra;
            }
            break;
          case 13:
            // Damaging area measured as count by targetId tiles; facing 0 records that its warning
            // has not been shown yet.
            gs.targetId = (short) param;
            gs.count = (short) extra;
            gs.hidden = true;
            gs.facing = 0;
            break;
          case 14:
            gs.spriteIndex = 9;
            // Power-up: extra picks the effect handled in updateSeeker.
            gs.frame = 17;
            gs.count = (short) extra;
            gs.posY += frameHeight[gs.spriteIndex];
            break;
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 20:
          case 21:
          case 22: {
            // m runs from 0 to 7; for type 18, m is 3, giving spriteIndex 13, frame 30 and an
            // offset of +8 in x and -8 in y.
            int m = gs.type - 15;
            gs.spriteIndex = 10;
            gs.spriteIndex += m;
            gs.frame = 27;
            gs.frame += m;
            gs.posY += frameHeight[gs.spriteIndex];
            gs.posX += bonusX[m];
            gs.posY += bonusY[m];
            break;
          }
          case 23:
            // Level exit area; option 1 keeps it dormant (state 0) until it is alerted.
            gs.targetId = (short) param;
            gs.count = (short) extra;
            gs.hidden = true;
            if (option == 1) {
              gs.state = 0;
            }
            break;
          case 24:
            // Wave spawner placed 20 pixels left of and 40 pixels above its tile.
            gs.count = 0;
            gs.posY -= 40;
            gs.posX -= 20;
            gs.hidden = true;
            break;
          case 25: {
            // Mini-boss that climbs upwards; its health of 90 matches the maximum passed to
            // setTarget.
            gs.spriteIndex = 18;
            gs.frame = 35;
            gs.posY += frameHeight[gs.spriteIndex];
            gs.facing = 0;
            gs.health = 90;
            gs.targetId = -1;
            // The turret's slotIndex goes into targetId. The boss update checks that it still
            // matches before moving the turret. If no slot is free, targetId stays -1
            // and the boss runs without a turret.
            Sprite turret = spawn(-1, (byte) 26, 0, 0);
            if (turret != null) {
              gs.targetId = turret.slotIndex;
              turret.frame = 0;
              turret.spriteIndex = 19;
            }
            break;
          }
          case 27: {
            // Boss with facing 6, which makes updateBoss drive it left.
            gs.spriteIndex = 20;
            gs.frame = 37;
            gs.posY += frameHeight[gs.spriteIndex];
            gs.facing = 6;
            gs.health = 120;
            gs.targetId = -1;
            Sprite turret = spawn(-1, (byte) 26, 0, 0);
            if (turret != null) {
              gs.targetId = turret.slotIndex;
              turret.frame = 0;
              turret.spriteIndex = 19;
            }
            break;
          }
          case 28:
            // Ground gun with 30 health that fires only while it is on screen.
            gs.hidden = false;
            gs.spriteIndex = 21;
            gs.frame = 0;
            gs.posY += 11;
            gs.posX -= 9;
            gs.health = 30;
            break;
          case 29:
            // The velocity fields hold the barrel's damage box size in pixels, not motion: 144 by
            // 96 for param 0, 64 by 80 for any other param.
            switch (param) {
            case 0:
              gs.velocityX = 144;
              gs.velocityY = 96;
              break;
            default:
              gs.velocityX = 64;
              gs.velocityY = 80;
              break;
            }
            gs.health = 90;
            gs.targetId = (short) param;
            gs.posY -= 8;
            gs.posX -= 8;
            gs.hidden = true;
            break;
          case 30: {
            // Flyer: the second facing assignment replaces the first; count packs param into the
            // high byte and extra into the low byte, so param 1 with extra 5 gives 261.
            gs.spriteIndex = 22;
            gs.frame = 39;
            gs.posY += frameHeight[gs.spriteIndex];
            gs.facing = 6;
            gs.health = 90;
            gs.facing = 3;
            gs.count = (short) param;
            gs.count <<= 8;
            gs.count += extra;
            gs.targetId = -1;
            Sprite turret = spawn(-1, (byte) 26, 0, 0);
            if (turret != null) {
              gs.targetId = turret.slotIndex;
              turret.frame = 0;
              turret.spriteIndex = 19;
            }
            break;
          }
          case 32:
            // Message area of count by targetId tiles; the option byte goes into health and
            // selects the text.
            gs.targetId = (short) param;
            gs.count = (short) extra;
            gs.health = option;
            gs.facing = 0;
            gs.hidden = true;
            break;
          default:
            break;
          }
        }
      } catch (Exception e) {
        System.out.print("read baddy exception i=" + i);
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the first slot whose type is 1, whatever its state, or null.
   */
  public static Sprite findPlayer() {
    for (int pi = 0; pi < 80; pi++) {
      if (GameScreen.entities[pi].type == 1) {
        return GameScreen.entities[pi];
      }
    }
    return null;
  }

  // first unused slot; culls swarm units when none is free
  private static Sprite findFreeSlot() {
    // The first free slot in index order wins.
    for (int i = 0; i < 80; i++) {
      if (GameScreen.entities[i].state == 101) {
        return GameScreen.entities[i];
      }
    }
    // Freeing off-screen units only helps later calls; this call still returns null.
    trimSwarm();
    return null;
  }

  // with 6 or more type-4 units alive, frees the ones that are off screen
  private static final void trimSwarm() {
    int activeCount = 0;
    for (int i = 0; i < 80; i++) {
      if (GameScreen.entities[i].type == 4 && GameScreen.entities[i].state != 101) {
        activeCount++;
      }
    }
    // Culling starts at 6 live units and removes only those that were inactive, that is off
    // screen, at the last visibility pass.
    if (activeCount >= 6) {
      for (int i = 0; i < 80; i++) {
        if (GameScreen.entities[i].type == 4 && GameScreen.entities[i].state != 101
            && !GameScreen.entities[i].active) {
          GameScreen.entities[i].state = 101;
        }
      }
    }
  }

  // takes a free slot and resets it to defaults at the given tile
  private static Sprite spawn(int owner, byte entityType, int worldTileX, int worldTileY) {
    Sprite entity;
    if ((entity = findFreeSlot()) == null) {
      return null;
    }
    // Every field a previous occupant may have changed is reset here, since slots are reused.
    entity.path = null;
    entity.ownerId = (short) owner;
    entity.hidden = false;
    entity.frameTick = 0;
    entity.frameDelay = 2;
    entity.frame = 0;
    entity.type = entityType;
    // Tile coordinates become pixels, and the result is also stored as home.
    entity.posX = worldTileX * 16;
    entity.posY = worldTileY * 16;
    entity.homeX = (short) entity.posX;
    entity.homeY = (short) entity.posY;
    entity.screenX = -100;
    entity.spriteIndex = 0;
    entity.removeOffscreen = false;
    entity.timer = GameScreen.getGameTicks();
    // 100 is the default working state for every freshly claimed slot.
    entity.state = 100;
    entity.health = 1;
    entity.count = 0;
    entity.aggressive = true;
    entity.alerted = false;
    entity.animTick = 0;
    return entity;
  }

  // steps the animation; returns true when the last frame was passed
  private static boolean advanceFrames(Sprite s, short startFrame, short frameSpan, boolean loop,
      short frameDelay) {
    // With start 10, span 4 and delay 2, the frame steps 10, 11, 12, 13, each held for 2 calls;
    // passing 13 returns true and either wraps to 10 or stays on 13.
    s.frameDelay = (byte) frameDelay;
    if (s.frame >= startFrame && s.frame < startFrame + frameSpan) {
      if (++s.frameTick >= s.frameDelay) {
        s.frameTick = 0;
        if (++s.frame >= startFrame + frameSpan) {
          if (loop) {
            s.frame = startFrame;
          } else {
            // stay on the last frame
            s.frame = startFrame;
            s.frame = (short) (s.frame + (frameSpan - 1));
          }
          return true;
        }
      }
    } else {
      // A frame outside the range, for example after a different animation, restarts at startFrame
      // and counts as not finished.
      s.frame = startFrame;
      s.frameTick = 0;
      s.frameDelay = (byte) frameDelay;
    }
    return false;
  }

  // runs every active object's behaviour and updates on-screen visibility
  public static void updateAll(int cameraX, int cameraY) {
    // Allows one route search in this pass.
    pathPending = true;
    GameScene.hitFlag = false;
    hitPlayer = false;
    attackerCount = 0;
    // Units are counted before any update, so every spawnChild call in this pass sees the same
    // attackerCount.
    for (int i = 0; i < 80; i++) {
      GameScreen.entities[i].sortY = GameScreen.entities[i].posY;
      if (GameScreen.entities[i].type == 4 && GameScreen.entities[i].state != 101
          && GameScreen.entities[i].active) {
        attackerCount++;
      }
    }
    Sprite entity = null;
    // Only objects marked active by the previous pass and not free are updated; far-away objects
    // stay frozen.
    for (int ei = 0; ei < 80; ei++) {
      entity = GameScreen.entities[ei];
      if (entity.active && entity.state != 101) {
        switch (entity.type) {
        case 2:
        case 3:
          updateDoor(entity);
          break;
        case 4:
          updateSentry(entity);
          break;
        case 5:
          updateHunter(entity);
          break;
        case 6:
          updatePickup(entity);
          break;
        case 7:
          updateMissile(entity);
          break;
        case 8:
          updateSpawner(entity);
          break;
        case 9:
          updateBullet(entity);
          break;
        case 10:
        case 11:
          updateSwarm(entity);
          break;
        case 12:
          updateSentinel(entity);
          break;
        case 13:
          updateCrawler(entity);
          break;
        case 14:
          updateSeeker(entity);
          break;
        case 17:
        case 18:
          updateStatic(entity);
          break;
        case 23:
          updateMine(entity);
          break;
        case 24:
          updateRespawner(entity);
          break;
        case 25:
          updateMiniBoss(entity);
          break;
        case 27:
          updateBoss(entity);
          break;
        case 28:
          updateWalker(entity);
          break;
        case 29:
          updateBarrel(entity);
          break;
        case 30:
          updateFlyer(entity);
          break;
        case 31:
          updateRunner(entity);
          break;
        case 32:
          updateBomb(entity);
          break;
        default:
          break;
        }
      }

      // Visibility pass: each live object is tested against a window around the camera, and
      // objects that leave it become inactive.
      if (entity.state != 101) {
        if (entity.type == 9) {
          // projectiles use 8.8 fixed point coordinates
          if (GameScene.state == 4) {
            entity.active = true;
            entity.screenX = (entity.posX >> 8) - cameraX;
            entity.screenY =
                ((entity.posY - frameHeight[entity.spriteIndex]) >> 8) - cameraY;
          } else {
            int subX = (entity.posX >> 8) - cameraX;
            int subY = (entity.posY >> 8) - cameraY;
            // The common window reaches from 64 pixels left to 160 right and from 32 above to 192
            // below the camera origin, in pixels.
            if (subX > -64 && subX < 160 && subY > -32 && subY < 192) {
              entity.active = true;
              entity.screenX = (entity.posX >> 8) - cameraX;
              entity.screenY =
                  ((entity.posY - frameHeight[entity.spriteIndex]) >> 8) - cameraY;
            } else {
              entity.active = false;
              if (entity.removeOffscreen) {
                entity.state = 101;
              }
            }
          }
        } else if (entity.type == 4 && GameScene.state == 4) {
          // In scene state 4, type-4 and type-24 objects stay active by distance to the player
          // (under 150) instead of by camera window.
          if (distanceTo(entity, GameScene.playerWorldX, GameScene.playerWorldY) < 150) {
            entity.active = true;
            entity.screenX = entity.posX - cameraX;
            entity.screenY = entity.posY - frameHeight[entity.spriteIndex] - cameraY;
          } else {
            entity.active = false;
          }
        } else if (entity.type == 24 && GameScene.state == 4) {
          if (distanceTo(entity, GameScene.playerWorldX, GameScene.playerWorldY) < 150) {
            entity.active = true;
            entity.screenX = entity.posX - cameraX;
            entity.screenY = entity.posY - frameHeight[entity.spriteIndex] - cameraY;
          } else {
            entity.active = false;
          }
        } else {
          if (entity.type == 5) {
            int subX = entity.posX - cameraX;
            int subY = entity.posY - cameraY;
            // Hunters use a much wider window so they keep aiming from off screen.
            if (subX > -240 && subX < 368 && subY > -240 && subY < 400) {
              entity.active = true;
              entity.screenX = entity.posX - cameraX;
              entity.screenY = entity.posY - frameHeight[entity.spriteIndex] - cameraY;
            } else {
              entity.active = false;
            }
          } else if (entity.type == 25 || entity.type == 27
              || entity.type == 30 || entity.type == 16) {
            int subX = entity.posX - cameraX;
            int subY = entity.posY - cameraY;
            if (subX > -90 && subX < 192 && subY > (int) -64
                && subY < 224) {
              entity.active = true;
              entity.screenX = entity.posX - cameraX;
              entity.screenY = entity.posY - frameHeight[entity.spriteIndex] - cameraY;
            } else {
              entity.active = false;
            }
          } else {
            int subX = entity.posX - cameraX;
            int subY = entity.posY - cameraY;
            if (subX > -64 && subX < 160 && subY > -32 && subY < 192) {
              entity.active = true;
              entity.screenX = entity.posX - cameraX;
              entity.screenY = entity.posY - frameHeight[entity.spriteIndex] - cameraY;
            } else {
              entity.active = false;
              if (entity.removeOffscreen) {
                entity.state = 101;
              }
            }
          }
        }
        // The drone's screen position is saved for the reticle drawn in draw.
        if (entity.type == 7) {
          hudX = entity.screenX;
          hudY = entity.screenY + 10;
        }
      }
    }
    // Runs when an explosion hit anything in this pass.
    if (hitPlayer) {
      GameScene.clearShotFlags();
    }
  }

  // remembers the last damaged object's health for display
  private static void setTarget(short hp, short maxHp) {
    // Also starts the 500-tick display window.
    targetX = hp;
    targetY = maxHp;
    hitShownUntil = GameScreen.getGameTicks() + 500L;
    prevHitX = hitX;
    prevHitY = hitY;
  }

  // tests the given box against the explosion and the player's bullets and applies damage
  private static boolean checkHit(Sprite sprite, int x, int y, int width, int height) {
    // The explosion box is 40 by 40 pixels centred on the shot position and counts only until
    // shotTimer; it returns after damaging this sprite without consuming the explosion, so several
    // objects can be hit in the same frame.
    if (GameScene.shotExploded && GameScreen.getGameTicks() < GameScene.shotTimer
        && GameScreen.rectsOverlap((GameScene.shotX >> 8) - 20, (GameScene.shotY >> 8) - 20, 40, 40, x, y,
            width, height)) {
      hitX = GameScene.shotX >> 8;
      hitY = GameScene.shotY >> 8;
      sprite.health = (byte) (sprite.health - damageTable[2]);
      hitPlayer = true;
      return true;
    }
    // Each of the 12 player bullets is tested as a 6 by 12 box; a bullet that overlaps is spent
    // whether or not it hurts the target.
    for (int i = 0; i < 12; i++) {
      if (GameScene.bulletActive[i]
          && GameScreen.rectsOverlap(GameScene.bulletX[i] >> 8, GameScene.bulletY[i] >> 8, 6, 12, x, y, width,
              height)) {
        GameScene.bulletActive[i] = false;
        Particle.spawnEffect((byte) 0, (GameScene.bulletX[i]), (GameScene.bulletY[i]), 0, 0, 0);
        hitX = GameScene.bulletX[i] >> 8;
        hitY = GameScene.bulletY[i] >> 8;
        switch (sprite.type) {
        default:
          // Damage depends on the current weapon; health is a byte and is simply reduced.
          sprite.health = (byte) (sprite.health - damageTable[GameScene.weaponType]);
          return true;
        case 25:
        case 27:
        case 28:
        case 29:
        case 30:
          // bullets do not hurt these
          Particle.spawnEffect((byte) 1, (hitX << 8), (hitY << 8), 0, 0, 0);
          if (!soundPlayed) {
            GameScreen.showMessage(GameScreen.texts[97], (byte) 2);
            soundPlayed = true;
          }
          return false;
        }
      }
    }
    return false;
  }

  private static void emitTrail(Sprite sprite) {
    // Spawns a particle on even frames only, and only while scannerActive is set.
    if ((GameScreen.frameCount & 1) == 0 && GameScene.scannerActive) {
      // Places the particle at a random point inside the sprite's frame, converted to 8.8.
      Particle.spawnEffect((byte) 2, (sprite.posX + GameScreen.randomInt(frameWidth[sprite.spriteIndex])) << 8,
          (sprite.posY - GameScreen.randomInt(frameHeight[sprite.spriteIndex])) << 8, 0, 0, 0);
    }
  }

  /**
   * Hidden hazard (types 10 and 11): touching it costs 40 health once, and it is normally seen
   * only while the scanner is on.
   */
  private static void updateSwarm(Sprite sprite) {
    // Advances the looping animation every frame.
    advanceFrames(sprite, frameStart[sprite.spriteIndex],
        (short) animLength[sprite.spriteIndex], true, (short) 2);
    switch (sprite.state) {
    case 100:
      // The player's hit box is 23 by 8 pixels ending at playerWorldY, roughly the feet.
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
          frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
          GameScene.playerWorldX, GameScene.playerWorldY - 8, 23, 8)) {
        GameScene.takeDamage((short) 40);
        sprite.state = 1;
        emitBurst(sprite);
      }
      // Under the scanner it shows but skips about one frame in five, which makes it flicker.
      if (GameScene.scannerActive) {
        sprite.hidden = false;
        int i = GameScreen.randomInt(5);
        if (i == 0) {
          sprite.hidden = true;
        }
        emitTrail(sprite);
      } else {
        sprite.hidden = true;
      }
      // Pushed forward every frame, so the HUD flash lasts while the hazard is active and for 1000
      // ticks after.
      GameScreen.hudFlashUntil = GameScreen.getGameTicks() + 1000L;
      // count acts as a warned-once flag: the warning and the 10000-tick flash happen when the
      // player first comes within 100.
      if (sprite.count == 0 && distanceTo(sprite, GameScene.playerWorldX, GameScene.playerWorldY) < 100) {
        GameScreen.showMessage(GameScreen.texts[92], (byte) 1);
        GameScreen.hudFlashUntil = GameScreen.getGameTicks() + 10000L;
        sprite.count = 1;
      }
      break;
    // Alerted by a switch: it shows the level's message, then blinks for 3000 ticks before its
    // slot is freed.
    case 107:
      sprite.state = 108;
      sprite.timer = GameScreen.getGameTicks() + 3000L;
      if (GameScreen.levelIndex == 3) {
        GameScreen.showMessage(GameScreen.texts[96], (byte) 1);
      } else {
        GameScreen.showMessage(GameScreen.texts[55], (byte) 1);
      }
      break;
    case 108:
      // blink until removed
      sprite.hidden = (GameScreen.frameCount & 1) == 0;
      if (GameScreen.getGameTicks() > sprite.timer) {
        sprite.state = 101;
      }
      break;
    case 1:
      // In state 1 advanceFrames has already run above, so the animation moves twice per update;
      // the hazard then blinks every other frame and does nothing more.
      advanceFrames(sprite, frameStart[sprite.spriteIndex],
          (short) animLength[sprite.spriteIndex], true, (short) 2);
      if ((GameScreen.frameCount & 1) == 0) {
        sprite.hidden = true;
      } else {
        sprite.hidden = false;
      }
      break;
    }
  }

  // damaging area of count x targetId tiles
  private static void updateCrawler(Sprite sprite) {
    // For example count 3 and targetId 2 give a 48 by 32 pixel area starting at posX, posY.
    int collWidth = sprite.count << 4;
    int collHeight = sprite.targetId << 4;
    int lx = 0;
    int ly = 0;
    boolean particlesSpawned = false;
    switch (sprite.state) {
    case 100:
      // Damages the player once, flashes the screen, and moves to inert state 1.
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY, collWidth, collHeight, GameScene.playerWorldX,
          GameScene.playerWorldY - 8, 23, 8)) {
        GameScene.takeDamage((short) 40);
        sprite.state = 1;
        GameScreen.setFlashTimer(true);
        Particle.spawnEffect((byte) 7, (GameScene.playerWorldX << 8), (GameScene.playerWorldY << 8), 0, 0, 0);
        lx = 0;
        ly = 0;
        Particle.spawnEffect((byte) 5, (GameScene.playerWorldX << 8), (GameScene.playerWorldY << 8), 3, 5, 6);
      }
      if (GameScene.scannerActive) {
        particlesSpawned = true;
      }
      GameScreen.hudFlashUntil = GameScreen.getGameTicks() + 1000L;
      // facing serves as a warned-once flag; the warning is not shown during the alarm scene
      // (state 3).
      if (sprite.facing == 0 && GameScene.state != 3) {
        GameScreen.showMessage(GameScreen.texts[58], (byte) 2);
        GameScreen.hudFlashUntil = GameScreen.getGameTicks() + 10000L;
        sprite.facing = 1;
      }
      break;
    case 1:
      break;
    case 107:
      sprite.state = 101;
      GameScreen.showMessage(GameScreen.texts[60], (byte) 1);
      break;
    case 101:
      break;
    }
    // While the scanner is on, three particles a frame mark random points of the area.
    if (particlesSpawned) {
      for (int i = 0; i < 3; i++) {
        Particle.spawnEffect((byte) 2, (sprite.posX + GameScreen.randomInt(collWidth)) << 8,
            (sprite.posY + GameScreen.randomInt(collHeight)) << 8, -1, 0, 0);
      }
    }
  }

  // message trigger area; health holds the message number
  private static void updateBomb(Sprite sprite) {
    // Area of count by targetId tiles, in pixels.
    int ex = sprite.count << 4;
    int ey = sprite.targetId << 4;
    switch (sprite.state) {
    case 100:
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY, ex, ey, GameScene.playerWorldX,
          GameScene.playerWorldY - 8, 23, 8)) {
        // The health field selects both the text (from 82 upwards) and the sound; the trigger
        // frees itself after one use.
        String text = GameScreen.texts[82 + sprite.health];
        GameScreen.showMessage(text, soundIds[sprite.health]);
        sprite.state = 101;
        if (sprite.health == 7 || sprite.health == 10 || sprite.health == 8) {
          GameScreen.hudFlashUntil = GameScreen.getGameTicks() + 10000L;
        }
      }
      break;
    }
  }

  private static void updateStatic(Sprite sprite) {
    // Pushing the depth down 100 pixels makes sortByDepth place these after objects at the same
    // posY, so they are drawn on top.
    sprite.sortY = sprite.posY + 100;
  }

  // boss with a turret, drives left until blocked
  private static void updateBoss(Sprite sprite) {
    Sprite turret = null;
    if (sprite.state == 101) {
      return;
    }
    switch (sprite.state) {
    // After touching the player the boss pauses at least 200 ticks and only resumes once the
    // player is clear of it.
    case 1:
      if (GameScreen.getGameTicks() > sprite.timer) {
        if (!GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
            frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
            GameScene.playerWorldX + 4, GameScene.playerWorldY - 8, 15, 8)) {
          sprite.state = 100;
        }
      }
      break;

    case 100:
      // The player's contact box here is 15 by 8, inset 4 pixels from playerWorldX.
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
          frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
          GameScene.playerWorldX + 4, GameScene.playerWorldY - 8, 15, 8)) {
        sprite.state = 1;
        sprite.timer = GameScreen.getGameTicks() + 200L;
      }
      // Moves 1 pixel per frame left while facing 6, testing a tile 32 pixels ahead and 16 up;
      // once that tile is occupied facing becomes 4 and the boss stops, as only facing 6 moves it.
      if (sprite.facing == 6) {
        sprite.posX--;
        byte tile = TileMap.getTile(sprite.posX - 32 >> 4, sprite.posY - 16 >> 4);
        if (TileMap.isOccupied(tile)) {
          sprite.facing = 4;
        }
      }
      break;
    }

    if (sprite.targetId > -1) {
      turret = GameScreen.entities[sprite.targetId];
      // The turret slot may have been freed and reused. If its slotIndex no longer matches, the
      // turret, shooting and hit handling are all skipped this frame.
      if (turret.slotIndex != sprite.targetId) {
        return;
      }
      // The turret is pinned to the boss every frame and drawn just in front of it through sortY.
      turret.posX = sprite.posX + 36;
      turret.posY = sprite.posY - 25;
      turret.sortY = sprite.posY + 10;
      turret.active = true;
      // The turret aims from the centre of its own frame towards a point 10 pixels into the
      // player.
      int lx = frameWidth[turret.spriteIndex] >> 1;
      int ly = -(frameHeight[turret.spriteIndex] >> 1);
      faceTargetFrom(turret, GameScene.playerWorldX + 10, GameScene.playerWorldY - 10, lx, ly);
      // frame counts the recoil down from 2; animTick returns to 0 when it reaches 0.
      if (turret.frame > 0) {
        turret.frame--;
        if (turret.frame == 0) {
          turret.animTick = 0;
        }
      }
      Sprite shot;
      // Shoots once the timer has passed and a slot is free; the next shot follows after 200 ticks
      // plus randomInt(250).
      if (GameScreen.getGameTicks() > turret.timer
          && (shot = spawnProjectile(turret.posX + shotOffsetX[turret.facing],
              turret.posY + shotOffsetY[turret.facing], turret.facing, true)) != null) {
        turret.timer = timeAfter(250, 200);
        turret.animTick = 1;
        turret.frame = 2;
      }
    }

    // checkHit ignores bullets for this type, so only the explosion damages the boss.
    if (checkHit(sprite, sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
        frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex])) {
      Particle.spawnEffect((byte) 1, (hitX << 8), (hitY << 8), 0, 0, 0);
      setTarget(sprite.health, (short) 120);
      if (sprite.health < 1) {
        // On level 4 no solid blocks are placed at the wreck.
        if (GameScreen.levelIndex != 4) {
          TileMap.setSolidBlock((sprite.posX >> 4) + 1, (sprite.posY >> 4) - 2);
          TileMap.setSolidBlock((sprite.posX >> 4) + 3, (sprite.posY >> 4) - 2);
        }
        // The boss's slot is freed together with its turret's.
        sprite.state = 101;
        GameScreen.setFlashTimer(true);
        if (turret != null) {
          turret.state = 101;
          GameScreen.addScore(1000);
          emitBurst(sprite);
        }
      }
    }
  }

  // boss with a turret, drives up until blocked
  private static void updateMiniBoss(Sprite sprite) {
    Sprite turret = null;
    if (sprite.state == 101) {
      return;
    }
    switch (sprite.state) {
    case 1:
      if (GameScreen.getGameTicks() > sprite.timer) {
        if (!GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
            frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
            GameScene.playerWorldX + 4, GameScene.playerWorldY - 8, 15, 8)) {
          sprite.state = 100;
        }
      }
      break;

    case 100:
      // Same contact rule as the other bosses: touching the player starts a 200-tick pause.
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
          frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
          GameScene.playerWorldX + 4, GameScene.playerWorldY - 8, 15, 8)) {
        sprite.state = 1;
        sprite.timer = GameScreen.getGameTicks() + 200L;
      }
      // While facing 0 it climbs 1 pixel every other frame, probing two tiles 48 pixels above its
      // left edge and 16 pixels to the right; either one occupied stops it.
      if (sprite.facing == 0) {
        if ((GameScreen.frameCount & 1) == 0) {
          sprite.posY--;
        }
        byte tile1 = TileMap.getTile(sprite.posX >> 4, sprite.posY - 48 >> 4);
        byte tile2 = TileMap.getTile(sprite.posX + 16 >> 4, sprite.posY - 48 >> 4);
        if (TileMap.isOccupied(tile1)) {
          sprite.facing = 4;
        }
        if (TileMap.isOccupied(tile2)) {
          sprite.facing = 4;
        }
      }
      break;
    }

    if (sprite.targetId > -1) {
      turret = GameScreen.entities[sprite.targetId];
      if (turret.slotIndex != sprite.targetId) {
        return;
      }
      // This boss carries its turret 10 pixels left and 5 above posX, posY.
      turret.posX = sprite.posX - 10;
      turret.posY = sprite.posY - 5;
      turret.sortY = sprite.posY + 10;
      turret.active = true;
      int lx = frameWidth[turret.spriteIndex] >> 1;
      int ly = -(frameHeight[turret.spriteIndex] >> 1);
      faceTargetFrom(turret, GameScene.playerWorldX + 10, GameScene.playerWorldY - 10, lx, ly);
      if (turret.frame > 0) {
        turret.frame--;
        if (turret.frame == 0) {
          turret.animTick = 0;
        }
      }
      Sprite shot;
      if (GameScreen.getGameTicks() > turret.timer
          && (shot = spawnProjectile(turret.posX + shotOffsetX[turret.facing],
              turret.posY + shotOffsetY[turret.facing], turret.facing, true)) != null) {
        // Slower fire than the boss: 1000 ticks plus randomInt(500) between shots.
        turret.timer = timeAfter(1000, 500);
        turret.animTick = 1;
        turret.frame = 2;
      }
    }

    if (checkHit(sprite, sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
        frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex])) {
      Particle.spawnEffect((byte) 1, (hitX << 8), (hitY << 8), 0, 0, 0);
      setTarget(sprite.health, (short) 90);
      if (sprite.health < 1) {
        // One solid block is placed above the wreck's tile.
        TileMap.setSolidBlock((sprite.posX >> 4), (sprite.posY >> 4) - 1);
        sprite.state = 101;
        GameScreen.setFlashTimer(true);
        GameScreen.addScore(500);
        if (turret != null) {
          turret.state = 101;
          emitBurst(sprite);
        }
      }
    }
  }

  // boss with a turret, drifts inside a 100x100 box from its home
  private static void updateFlyer(Sprite sprite) {
    Sprite turret = null;
    int lx, ly;
    lx = ly = 0;
    // The flyer's box runs from home to home + 100 pixels on each axis.
    int fx = 100 + sprite.homeX;
    int fy = 100 + sprite.homeY;
    switch (sprite.state) {
    case 1:
      if (GameScreen.getGameTicks() > sprite.timer) {
        if (!GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
            frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
            GameScene.playerWorldX + 4, GameScene.playerWorldY - 8, 15, 8)) {
          // After a collision pause it starts again from rest in a random direction.
          sprite.state = 100;
          sprite.velocityX = 0;
          sprite.velocityY = 0;
          sprite.facing = GameScreen.randomInt(8);
        }
      }
      break;

    case 100:
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
          frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
          GameScene.playerWorldX + 4, GameScene.playerWorldY - 8, 15, 8)) {
        // Touching the player costs 40 health and starts the pause in state 1.
        GameScene.takeDamage((short) 40);
        sprite.state = 1;
      }
      // Accelerates in the facing direction from the accel tables; the limit of 768 is 3 pixels
      // per frame in 8.8.
      sprite.velocityX += accelX[sprite.facing];
      sprite.velocityY += accelY[sprite.facing];
      if (sprite.velocityX > 768) {
        sprite.velocityX = 768;
      } else if (sprite.velocityX < -768) {
        sprite.velocityX = -768;
      }
      if (sprite.velocityY > 768) {
        sprite.velocityY = 768;
      } else if (sprite.velocityY < -768) {
        sprite.velocityY = -768;
      }
      // Only whole pixels are applied; the fraction stays in the velocity.
      sprite.posX += sprite.velocityX >> 8;
      // Hitting an edge stops that axis and picks one of three facings pointing back into the box:
      // 1 to 3 at the left edge, 5 to 7 at the right, 3 to 5 at the top, and 7, 0 or 1 at the
      // bottom.
      if (sprite.posX < sprite.homeX) {
        sprite.posX = sprite.homeX;
        sprite.velocityX = 0;
        sprite.facing = GameScreen.randomInt(3) + 1;
        // The break skips vertical movement for this frame.
        break;
      }
      if (sprite.posX > fx) {
        sprite.posX = fx;
        sprite.velocityX = 0;
        sprite.facing = GameScreen.randomInt(3) + 5;
        break;
      }
      sprite.posY += sprite.velocityY >> 8;
      if (sprite.posY < sprite.homeY) {
        sprite.posY = sprite.homeY;
        sprite.velocityY = 0;
        sprite.facing = GameScreen.randomInt(3) + 3;
        break;
      }
      if (sprite.posY > fy) {
        byte[] facings = { (byte) 7, 0, 1 };
        sprite.posY = fy;
        sprite.velocityY = 0;
        sprite.facing = facings[GameScreen.randomInt(3)];
      }
      break;
    }
    if (sprite.targetId > -1) {
      turret = GameScreen.entities[sprite.targetId];
      if (turret.slotIndex != sprite.targetId) {
        return;
      }
      // This turret rides 7 pixels left of and 3 below the flyer.
      turret.posX = sprite.posX - 7;
      turret.posY = sprite.posY + 3;
      turret.sortY = sprite.posY + 10;
      turret.active = true;
      lx = frameWidth[turret.spriteIndex] >> 1;
      ly = -(frameHeight[turret.spriteIndex] >> 1);
      faceTargetFrom(turret, GameScene.playerWorldX + 10, GameScene.playerWorldY - 10, lx, ly);
      if (turret.frame > 0) {
        turret.frame--;
        if (turret.frame == 0) {
          turret.animTick = 0;
        }
      }
      Sprite shot;
      if (GameScreen.getGameTicks() > turret.timer
          && (shot = spawnProjectile(turret.posX + shotOffsetX[turret.facing],
              turret.posY + shotOffsetY[turret.facing], turret.facing, true)) != null) {
        turret.timer = timeAfter(1000, 500);
        turret.animTick = 1;
        turret.frame = 2;
      }
    }

    if (checkHit(sprite, sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
        frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex])) {
      Particle.spawnEffect((byte) 1, (hitX << 8), (hitY << 8), 0, 0, 0);
      setTarget(sprite.health, (short) 90);
      if (sprite.health < 1) {
        sprite.state = 101;
        GameScreen.addScore(500);
        GameScreen.setFlashTimer(true);
        if (turret != null) {
          turret.state = 101;
          emitBurst(sprite);
        }
      }
    }
  }

  // explosion over the sprite's frame
  private static void emitBurst(Sprite sprite) {
    // One large blast at the frame centre and five sparks at random points inside the frame, all
    // in 8.8.
    Particle.spawnEffect((byte) 5, ((sprite.posX + (frameWidth[sprite.spriteIndex] / 2)) << 8),
        (sprite.posY - (frameHeight[sprite.spriteIndex] / 2)) << 8, 3, 5, 6);
    for (int i = 0; i < 5;) {
      Particle.spawnEffect((byte) 1, (sprite.posX + GameScreen.randomInt(frameWidth[sprite.spriteIndex])) << 8,
          (sprite.posY - GameScreen.randomInt(frameHeight[sprite.spriteIndex])) << 8, -1, 0, 0);
      ++i;
    }
  }

  private static void updateWalker(Sprite sprite) {
    switch (sprite.state) {
    case 100:
      // The walker only acts while it is on screen; otherwise its animation is reset below.
      if (inRange(sprite)) {
        // Hit box inset 10 pixels on each side; bullets do not harm this type, so only explosions
        // count.
        if (checkHit(sprite, sprite.posX + 10, (sprite.posY + 5) - frameHeight[sprite.spriteIndex],
            frameWidth[sprite.spriteIndex] - 20, frameHeight[sprite.spriteIndex] - 1)) {
          Particle.spawnEffect((byte) 1, (hitX << 8), (hitY << 8), 0, 0, 0);
          if (sprite.health < 1) {
            GameScreen.walkersDestroyed++;
            // The wreck leaves a solid block and counts towards walkersDestroyed.
            TileMap.setSolidBlock((sprite.posX >> 4) + 1, (sprite.posY >> 4) - 1);
            GameScreen.setFlashTimer(true);
            sprite.state = 101;
            GameScreen.addScore(100);
            emitBurst(sprite);
          }
        }
        // Recoil counter set to 2 by a shot; animTick returns to 0 when it runs out.
        if (sprite.frame > 0 && --sprite.frame == 0) {
          sprite.animTick = 0;
        }
        int rx = frameWidth[sprite.spriteIndex] >> 1;
        int ry = -(frameHeight[sprite.spriteIndex] >> 1);
        faceTargetFrom(sprite, GameScene.playerWorldX + 10, GameScene.playerWorldY - 10, rx, ry);
        Sprite shot;
        if (GameScreen.getGameTicks() > sprite.timer
            && (shot = spawnProjectile(sprite.posX + shotOffsetX[sprite.facing],
                sprite.posY + shotOffsetY[sprite.facing], sprite.facing, true)) != null) {
          // Next shot after 500 ticks plus randomInt(500).
          sprite.timer = timeAfter(500, 500);
          sprite.animTick = 1;
          sprite.frame = 2;
        }
      } else {
        sprite.animTick = 0;
        sprite.frame = 0;
      }
      break;

    case 1:
      break;
    }
  }

  // power-up; count selects the effect
  private static void updateSeeker(Sprite sprite) {
    switch (sprite.state) {

    case 100:
      sprite.hidden = false;
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
          frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex],
          GameScene.playerWorldX, GameScene.playerWorldY - 8, 23, 8)) {
        // Counts 0 and 1 give a weapon, 2 gives ammo, 3 gives health; the first three respawn
        // after 60000 ticks, and health is taken for good.
        switch (sprite.count) {
        case 0:
          GameScene.weaponType = 0;
          GameScene.nextStageTime = GameScreen.getGameTicks() + 25000L;
          GameScreen.showMessage(GameScreen.texts[70], (byte) 2);
          sprite.timer = GameScreen.getGameTicks() + 60000L;
          sprite.state = 109;
          break;
        case 1:
          GameScene.weaponType = 1;
          GameScene.nextStageTime = GameScreen.getGameTicks() + 25000L;
          GameScreen.showMessage(GameScreen.texts[70], (byte) 2);
          sprite.timer = GameScreen.getGameTicks() + 60000L;
          sprite.state = 109;
          break;
        case 2:
          // Ammo is only taken below 10; for example 7 + 5 = 12, capped to 10. At 10 or more the
          // pickup stays where it is.
          if (GameScene.ammo < 10) {
            GameScene.ammo += 5;
            GameScreen.showMessage(GameScreen.texts[69], (byte) 2);
            sprite.timer = GameScreen.getGameTicks() + 60000L;
            sprite.state = 109;
            if (GameScene.ammo > 10) {
              GameScene.ammo = 10;
            }
          }
          break;
        case 3:
          GameScreen.showMessage(GameScreen.texts[71], (byte) 2);
          // Health is capped at 40; the object is freed rather than parked.
          GameScene.health += 32;
          sprite.state = 101;
          if (GameScene.health > 40) {
            GameScene.health = 40;
          }
          Particle.spawnEffect((byte) 3, (sprite.posX) << 8, (sprite.posY) << 8, 0, 0, 0);
          break;
        default:
          break;
        }
        // The pickup effect and sound play on every successful collection.
        if (sprite.state == 101 || sprite.state == 109) {
          Particle.spawnEffect((byte) 3, (sprite.posX) << 8, (sprite.posY) << 8, 0, 0, 0);
          GameScreen.playSfx((byte) 3);
        }
      }

      // 0 to 3, changing every second frame; after the +17 below, count 0 cycles 17 to 20, count 1
      // cycles 21 to 24, count 2 shows 26 and count 3 shows 25.
      int frame = GameScreen.frameCount >> 1 & 0x3;

      switch (sprite.count) {
      case 0:
        sprite.frame = (short) frame;
        break;

      case 1:
        sprite.frame = (short) frame;
        sprite.frame += 4;
        break;

      case 2:
        sprite.frame = 9;
        break;

      case 3:
        sprite.frame = 8;
        break;
      }
      sprite.frame = (short) (sprite.frame + 17);
      break;

    // Hidden while waiting, then active again when the timer passes.
    case 109: // wait for re-activation
      sprite.hidden = true;
      if (GameScreen.getGameTicks() > sprite.timer) {
        sprite.state = 100;
      }
      break;

    }
  }

  // walks from (x1, y1) towards (x2, y2); returns the blocking point packed as x + (y << 16), or -1 if clear
  private static int seekTarget(int x1, int y1, int x2, int y2) {
    int step = 0;
    // Works in 8.8: the step of 768 from computeStep is multiplied by 4, moving about 12 pixels
    // per test for up to 50 tests.
    int extX1 = x1 << 8;
    int extY1 = y1 << 8;
    int extX2 = x2 << 8;
    int extY2 = y2 << 8;
    computeStep(extX1, extY1, extX2, extY2, 768);
    stepX <<= 2;
    stepY <<= 2;
    while (++step <= 50) {
      // The two 8-pixel boxes (2048 in 8.8) meeting means the goal was reached with a clear line.
      if (GameScreen.rectsOverlap(extX1, extY1, 2048, 2048, extX2, extY2, 2048, 2048)) {
        return -1;
      }
      // The shift by 12 turns 8.8 pixels straight into tile coordinates.
      byte tile = TileMap.getTile(extX1 >> 12, extY1 >> 12);
      if (TileMap.isSpecial(tile)) {
        // The packing assumes both coordinates fit in 16 bits; callers split it with & 0xffff and
        // >> 16.
        return (extX1 >> 8) + ((extY1 >> 8) << 16);
      }
      extX1 += stepX;
      extY1 += stepY;
    }
    return -1;
  }

  private static void updateRunner(Sprite sprite) {
    // The runner stands still, turns to the player and takes no action during the alarm scene.
    sprite.animTick = 0;
    if (GameScene.state == 3) {
      return;
    }
    faceTarget(sprite, GameScene.playerWorldX, GameScene.playerWorldY);
    if (checkHit(sprite, sprite.posX, sprite.posY - 8 - 13, 23, 27)) {
      if (sprite.health < 1) {
        Particle.spawnEffect((byte) 4, (sprite.posX << 8), (sprite.posY - 8 - 16) << 8, 0, 0, 0);
        sprite.state = 101;
        GameScreen.addScore(25);
      }
    } else if (GameScreen.getGameTicks() > sprite.timer && inRange(sprite)) {
      // Fires only when seekTarget finds a clear line, then waits 250 ticks plus randomInt(2000).
      int o = seekTarget(sprite.posX + 8, sprite.posY - 10, GameScene.playerWorldX + 8, GameScene.playerWorldY - 10);
      if (o == -1) {
        sprite.timer = timeAfter(2000, 250);
        spawnProjectile(sprite.posX + gunOffsetX[sprite.facing], sprite.posY + gunOffsetY[sprite.facing],
            sprite.facing, false);
      }
    }
  }

  // laser sniper: aimX/aimY hold the aim point in the low 16 bits and the gun position in the high 16 bits
  private static void updateHunter(Sprite sprite) {
    if (GameScene.state == 3)
      return;
    sprite.animTick = 0;
    faceTarget(sprite, GameScene.playerWorldX, GameScene.playerWorldY);
    if (checkHit(sprite, sprite.posX, sprite.posY - 8 - 13, 23, 27)) {
      if (sprite.health < 1) {
        Particle.spawnEffect((byte) 4, (sprite.posX << 8), (sprite.posY - 8 - 16) << 8, 0, 0, 0);
        sprite.state = 101;
        GameScreen.addScore(25);
      }
    } else {

      int fx = GameScene.playerWorldX + 11;

      int fy = GameScene.playerWorldY - 13;
      // The gun position packed into the high halves is dropped here and packed in again at the
      // end of the method.
      sprite.aimX = (int) (sprite.aimX & 0xffff);
      sprite.aimY = (int) (sprite.aimY & 0xffff);
      switch (sprite.state) {
      case 100:
        int l = Math.abs(fx - sprite.aimX);
        int kk = Math.abs(fy - sprite.aimY);
        // Counts down one step per frame from 19; at the end it resets to idle, flashes the aim
        // point and hurts the player if the 4 by 4 aim box touches the player's 23 by 20 box.
        if (sprite.range < 20) {
          // locked on: count down to the shot
          sprite.range--;
          // count 3 tells draw to blink the laser while the shot is locked.
          sprite.count = 3;
          if (sprite.range < 1) {
            sprite.range = 20;
            sprite.state = 109;
            sprite.timer = GameScreen.getGameTicks() + 1500L;
            sprite.count = 0;
            Particle.spawnEffect((byte) 10, (sprite.aimX << 8), (sprite.aimY << 8), 0, 0, 0);
            Particle.spawnEffect((byte) 3, (sprite.aimX << 8), (sprite.aimY << 8), 0, 0, 0);
            if (GameScreen.rectsOverlap(sprite.aimX, sprite.aimY, 4, 4, GameScene.playerWorldX,
                GameScene.playerWorldY - 20, 23, 20)) {
              GameScene.takeDamage((short) 12);
            }
          }
        } else {
          // set facing towards cursor
          faceTarget(sprite, sprite.aimX, sprite.aimY);
          // Tracking continues only while the aim point is within 80 pixels of the player on both
          // axes; otherwise it rests for 500 ticks.
          if (l <= 80 && kk <= 80) {
            sprite.count = 1;
            // Within 3 pixels the lock starts; the x test is inclusive and the y test is not.
            if (l <= 3 && kk < 3) {
              sprite.range = 19;
            } else {
              // move the aim point towards the player
              if (sprite.aimX < fx) {
                // Moves 2 pixels per axis per frame without overshooting the target point.
                sprite.aimX += 2;
                if (sprite.aimX > fx) {
                  sprite.aimX = fx;
                }
              } else if (sprite.aimX > fx) {
                sprite.aimX -= 2;
                if (sprite.aimX < fx) {
                  sprite.aimX = fx;
                }
              }
              if (sprite.aimY < fy) {
                sprite.aimY += 2;
                if (sprite.aimY > fy) {
                  sprite.aimY = fy;
                }
              } else if (sprite.aimY > fy) {
                sprite.aimY -= 2;
                if (sprite.aimY < fy) {
                  sprite.aimY = fy;
                }
              }
              // If a wall blocks the line, the aim point snaps to the blocking point and state 107
              // searches for a new clear point.
              int o2 = seekTarget(sprite.posX + 8, sprite.posY - 10, sprite.aimX, sprite.aimY);
              if (o2 != -1) {
                sprite.aimX = o2 & 0xffff;
                sprite.aimY = o2 >> 16 & 0xffff;
                sprite.state = 107;
              } else if (distanceTo(sprite, GameScene.playerWorldX,
                  GameScene.playerWorldY) < 40) {
                sprite.aimX = fx;
                sprite.aimY = fy;
                faceTarget(sprite, sprite.aimX, sprite.aimY);
                GameScene.takeDamage((short) 12);
                sprite.state = 109;
                sprite.timer = GameScreen.getGameTicks() + 1500L;
              }
            }
          } else {
            sprite.state = 109;
            sprite.timer = GameScreen.getGameTicks() + 500L;
            sprite.count = 0;
          }
        }
        break;
      case 107:
        // Random offset: for example a draw of 20 gives 20 - 80 = -60, then -15 after the shift,
        // so the new aim point sits up and to the left of the player.
        int n = GameScreen.randomInt(40) - 80;
        int n2 = GameScreen.randomInt(40) - 80;
        n >>= 2;
        n2 >>= 2;
        int o1 = seekTarget(sprite.posX + 8, sprite.posY - 10, fx + n, fy + n2);
        // On a blocked line it tries again next frame with count 0, so no laser is drawn
        // meanwhile.
        if (o1 != -1) {
          sprite.count = 0;
          break;
        }
        sprite.aimX = fx + n;
        sprite.aimY = fy + n2;
        sprite.state = 100;
        break;
      case 109:
        sprite.count = 0;
        if (GameScreen.getGameTicks() > sprite.timer) {
          // For example a draw of 30 gives -50, halved to -25.
          int n3 = GameScreen.randomInt(80) - 80;
          int n4 = GameScreen.randomInt(80) - 80;
          sprite.aimX = fx + (n3 >>= 1);
          sprite.aimY = fy + (n4 >>= 1);
          sprite.state = 100;
        }
        break;
      }
      // The addition binds before the shift, so the whole gun position (pos + offset) lands in the
      // high 16 bits.
      sprite.aimX += sprite.posX + gunOffsetX[sprite.facing] << 16;
      sprite.aimY += sprite.posY + gunOffsetY[sprite.facing] << 16;
    }
  }

  private static void updateDoor(Sprite sprite) {
    switch (sprite.state) {
    // Opened by an alert: the slot is freed and a 4 by 1 tile region is filled, one row lower for
    // type 2.
    case 107:
      sprite.state = 101;
      GameScreen.showMessage(GameScreen.texts[59], (byte) 1);
      int mx, my, lx, ly;
      if (sprite.type == 2) {
        mx = sprite.posX >> 4;
        my = (sprite.posY >> 4) + 1;
        lx = 4;
        ly = 1;
      } else {
        mx = sprite.posX >> 4;
        my = sprite.posY >> 4;
        lx = 4;
        ly = 1;
      }
      TileMap.fillRegion(mx, my, lx, ly);
      break;
    }
  }

  // number of live type-4 units belonging to the given owner
  private static int countChildren(short ownerId) {
    int i = 0;
    for (int j = 0; j < 80; j++) {
      Sprite g = GameScreen.entities[j];
      // Spawned units keep their spawner's ownerId in targetId, which is what is matched here.
      if (g.type == 4 && g.state != 101 && ownerId == g.targetId) {
        i++;
      }
    }
    return i;
  }

  private static Sprite spawnChild(int x, int y, short ownerId, short range) {
    // The low 3 bits select one of 8 stop distances from rangeTable.
    short range2 = (short) (range & 0x7);
    // Uses the count taken at the start of updateAll, so several spawners in one pass cannot push
    // it past the limit.
    if (attackerCount >= 4) {
      return null;
    }
    Sprite child = null;
    try {
      child = spawn(-1, (byte) 4, x, y);
      if (child == null) {
        return null;
      }
      child.targetId = ownerId;
      child.range = rangeTable[range2];
      // The new unit starts 64 pixels below and 26 right of the spawner's tile corner, facing
      // down, walking out in state 4 for 200 ticks.
      child.facing = 4;
      child.posY = child.posY + 64;
      child.posX = child.posX + 26;
      child.state = 4;
      child.path = null;
      // Room for 30 route nodes for the path search.
      child.path = new Slot[30];
      child.health = 4;
      child.timer = GameScreen.getGameTicks() + 200L;
    } catch (Exception e) {
      child = null;
    }
    return child;
  }

  private static void updateSpawner(Sprite sprite) {
    if (GameScene.state == 3) {
      return;
    }
    switch (sprite.state) {
    case 100:
      // The hit box is a fixed 48 by 48 pixels going down from posY, not taken from the frame
      // tables.
      if (checkHit(sprite, sprite.posX, sprite.posY, 48, 48)) {
        Particle.spawnEffect((byte) 1, (hitX << 8), (hitY << 8), 0, 0, 0);
        setTarget(sprite.health, (short) 30);
        if (sprite.health < 1) {
          GameScreen.sitesDestroyed++;
          TileMap.setWallBlock((sprite.posX >> 4) + 1, sprite.posY >> 4);
          sprite.state = 101;
          GameScreen.addScore(25);
          for (int i = 0; i < 15; i++) {
            Particle.spawnEffect((byte) 1, (sprite.posX + GameScreen.randomInt(48))
                << 8, (sprite.posY + GameScreen.randomInt(60)) << 8, -1, 0, 0);
          }
        }
      }
      Sprite child;
      // Releases a child only while some remain, the timer has passed and fewer than 4 of its
      // group are alive; a failed spawn leaves the timer and count untouched, so it retries next
      // frame.
      if (sprite.count > 0 && GameScreen.getGameTicks() > sprite.timer
          && countChildren(sprite.ownerId) < 4
          && (child = spawnChild(sprite.posX >> 4, sprite.posY >> 4, sprite.ownerId, sprite.count)) != null) {
        sprite.timer = timeAfter(1000, 500);
        sprite.count--;
      }
      break;
    }
  }

  // explosive barrel: clears tiles and kills type-4 units nearby
  private static void updateBarrel(Sprite sprite) {
    if (GameScene.state == 3) {
      return;
    }
    switch (sprite.state) {
    case 100:
      // The damage box grows by 8 pixels on the left and top; for param 0 it is 168 by 112 pixels.
      // Bullets do not harm this type.
      if (checkHit(sprite, sprite.posX - 8, sprite.posY - 8, sprite.velocityX + 24,
          sprite.velocityY + 16)) {
        setTarget(sprite.health, (short) 90);
        if (sprite.health < 1) {
          GameScreen.sitesDestroyed++;
          sprite.state = 101;
          // The cleared region is the box size in tiles: 144 by 96 pixels gives 9 by 6 tiles,
          // starting one tile right of and below the barrel's tile.
          TileMap.fillRegion((sprite.posX >> 4) + 1, (sprite.posY >> 4) + 1, sprite.velocityX >> 4, sprite.velocityY >> 4);
          GameScreen.addScore(250);
          GameScreen.setFlashTimer(true);
          // Every live type-4 unit whose 23 by 27 box meets the barrel area widened by 32 pixels
          // on each side dies with it.
          for (int n = 0; n < 80; ++n) {
            Sprite unit = GameScreen.entities[n];
            if (unit.type == 4 && unit.state != 101
                && GameScreen.rectsOverlap(unit.posX, unit.posY, 23, 27, sprite.posX - 32, sprite.posY - 32,
                    sprite.velocityX + 64, sprite.velocityY + 64)) {
              Particle.spawnEffect((byte) 4, (unit.posX << 8), (unit.posY - 8 - 16) << 8, 0, 0, 0);
              unit.state = 101;
              unit.path = null;
            }
          }
          for (int n = 0; n < 25; n++) {
            Particle.spawnEffect((byte) 1, (sprite.posX + GameScreen.randomInt(sprite.velocityX))
                << 8, (sprite.posY + GameScreen.randomInt(sprite.velocityY)) << 8, -1, 0, 0);
          }
        } else {
          Particle.spawnEffect((byte) 1, (hitX << 8), (hitY << 8), 0, 0, 0);
        }
      }
      break;
    }
  }

  // player's drone: in state 4 of the scene it follows the player's controls, otherwise it shoots the nearest enemy
  private static void updateMissile(Sprite sprite) {
    // Drawn always from sheet 5 and reset each frame, so other code cannot leave a different
    // sprite on it.
    sprite.frame = 7;
    sprite.spriteIndex = 5;
    int closest = 999999;
    sprite.animTick = 0;
    if (GameScene.state == 4) {
      // Under direct control it faces the current move mode, fires when an attack is pending and
      // publishes its position.
      sprite.facing = GameScene.moveMode;
      if (GameScene.attackPending) {
        GameScene.fireBullet(sprite.posX + droneShotX[sprite.facing],
            sprite.posY + droneShotY[sprite.facing], (byte) sprite.facing, true);
      }
      GameScene.droneX = sprite.posX;
      GameScene.droneY = sprite.posY;
      return;
    }
    switch (sprite.state) {
    case 100:
      break;
    case 107:
      Sprite target = null;
      // The timer only gates the search: with no target found it is not reset, and the search runs
      // again every frame.
      if (GameScreen.getGameTicks() > sprite.timer) {
        for (int i = 0; i < 80; i++) {
          Sprite candidate = GameScreen.entities[i];
          int d;
          if (candidate.active && (candidate.type == 4 || candidate.type == 5 || candidate.type == 31)
              && candidate.state != 101
              && (d = distance(sprite.posX, sprite.posY, candidate.posX, candidate.posY)) < 150 && d < closest) {
            closest = d;
            target = candidate;
          }
        }
      }
      if (target != null) {
        // Aims at the centre of the target's frame, then fires and waits 1500 ticks.
        faceTarget(sprite, target.posX + (frameWidth[target.spriteIndex] >> 1),
            target.posY - (frameHeight[target.spriteIndex] >> 1));
        sprite.timer = GameScreen.getGameTicks() + 1500L;
        GameScene.fireBullet(sprite.posX + droneShotX[sprite.facing],
            sprite.posY + droneShotY[sprite.facing], (byte) sprite.facing, true);
      }
      break;
    }
  }

  // with checkOnly set only tells whether the drone is within 30 of the player; otherwise docks it when close
  public static boolean dockDrone(boolean checkOnly) {
    Sprite drone;
    for (int i = 0; i < 80; i++) {
      drone = GameScreen.entities[i];
      if (drone.type == 7) {
        // Uses true distance from the drone to the player's position.
        int dist = distance(drone.posX, drone.posY, GameScene.playerWorldX, GameScene.playerWorldY);
        if (checkOnly) {
          // With checkOnly set, only the first type-7 object is checked, and nothing changes.
          if (dist >= 30) {
            return false;
          }
          return true;
        }
        // When close, docks the drone: it is hidden, idle, the reticle turns off and the drone is in.
        if (dist < 30) {
          drone.hidden = true;
          drone.state = 100;
          GameScene.showReticle = false;
          GameScene.droneOut = false;
        }
        // Returns true whenever a drone exists, docked or not; false only when no slot holds type
        // 7.
        return true;
      }
    }
    return false;
  }

  // launches the drone from the player's position
  public static void launchDrone() {
    int i = 0;
    Sprite sprite;
    while (i < 80) {
      sprite = GameScreen.entities[i];
      if (sprite.type != 7) {
        i++;
        continue;
      }
      // Placed 2 pixels below the player's position.
      sprite.posX = GameScene.playerWorldX;
      sprite.posY = GameScene.playerWorldY + 2;
      sprite.state = 100;
      GameScene.droneX = sprite.posX;
      GameScene.droneY = sprite.posY;
      // Its first automatic shot can come 500 ticks after launch at the earliest.
      sprite.timer = GameScreen.getGameTicks() + 500L;
      GameScene.showReticle = true;
      GameScene.droneOut = true;
      // Ends in state 107, the autonomous mode of updateMissile.
      sprite.state = 107;
      sprite.hidden = false;
      return;
    }
  }

  // player presses a switch (type 6 or 12) he is standing at
  public static boolean activateSwitch() {
    for (int i = 0; i < 80; i++) {
      Sprite sprite = GameScreen.entities[i];
      if (sprite.type == 6 || sprite.type == 12) {
        // Any switch present while reservedValue is nonzero ends the search with false.
        if (GameScene.reservedValue != 0) {
          return false;
        }
        // The player's 23 by 6 box must meet a 12 by 6 box that starts 10 pixels right of the
        // switch's posX.
        if (GameScreen.rectsOverlap(GameScene.playerWorldX, GameScene.playerWorldY - 4, 23, 6,
            sprite.posX + 10, sprite.posY, 12, 6)) {
          if (sprite.state == 100) {
            // 104 marks the press as pending until confirmSwitches or cancelSwitches settles it;
            // only this case returns true.
            sprite.state = 104;
            int textIndex;
            if (sprite.type == 6) {
              textIndex = 63;
            } else {
              textIndex = 62;
            }
            GameScreen.showMessage(GameScreen.texts[textIndex], (byte) 1);
            return true;
          }
          // A locked switch explains itself and reports false.
          if (sprite.state == 0) {
            GameScreen.showMessage(GameScreen.texts[65], (byte) 1);
            return false;
          }
        }
      }
    }
    return false;
  }

  public static void confirmSwitches() {
    for (int i = 0; i < 80; i++) {
      Sprite sprite = GameScreen.entities[i];
      // Commits every pending press; the update methods act on state 105 in their next pass.
      if (sprite.state == 104) {
        sprite.state = 105;
      }
    }
  }

  public static void cancelSwitches() {
    for (int i = 0; i < 80; i++) {
      Sprite sprite = GameScreen.entities[i];
      // Returns every pending press to idle.
      if (sprite.state == 104) {
        sprite.state = 100;
      }
    }
  }

  // activates the first object owned by ownerId and focuses the camera on it
  private static void alertGroup(short ownerId) {
    Sprite sprite;
    for (int i = 0; i < 80; i++) {
      sprite = GameScreen.entities[i];
      // Matches only the first slot with this ownerId, whatever its state; that one object gets
      // state 107 and the camera jumps to it.
      if (sprite.ownerId == ownerId) {
        sprite.state = 107;
        triggerAlarm(sprite);
        return;
      }
    }
  }

  private static void updatePickup(Sprite sprite) {
    emitTrail(sprite);
    // Lets bullets and explosions strike the switch, producing sparks; the result is ignored.
    checkHit(sprite, sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
        frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex]);
    switch (sprite.state) {
    case 100:
      // Idle frame 3; after switching, frame 4 stays.
      sprite.frame = 3;
      break;

    case 104:
      break;

    case 105:
      // Moves to 106 at once, so the group is alerted only once.
      sprite.state = 106;
      sprite.frame = 4;
      alertGroup(sprite.targetId);
      break;

    case 106:
      break;
    }
  }

  private static void updateSentinel(Sprite sprite) {
    emitTrail(sprite);
    checkHit(sprite, sprite.posX, sprite.posY - frameHeight[sprite.spriteIndex],
        frameWidth[sprite.spriteIndex], frameHeight[sprite.spriteIndex]);
    switch (sprite.state) {
    // Locked (0) and idle (100) look the same.
    case 0:
    case 100:
      sprite.frame = 5;
      break;

    case 104:
      break;

    case 107:
      // Being alerted unlocks the switch and shows a message.
      sprite.state = 100;
      GameScreen.showMessage(GameScreen.texts[98], (byte) 1);
      break;

    case 105: // switched
      // A positive count brings the map back online instead of alerting a group.
      if (sprite.count > 0) {
        GameScreen.showMessage(GameScreen.texts[68], (byte) 1);
        GameScreen.mapOffline = false;
        sprite.state = 106;
        sprite.frame = 6;
      } else {
        sprite.state = 106;
        sprite.frame = 6;
        alertGroup(sprite.targetId);
      }
      break;
    case 106:
      break;
    }
  }

  // sets stepX/stepY to a step of the given speed towards the goal
  public static void computeStep(int currX, int currY, int goalX, int goalY, int speed) {
    int length;
    // The goal is biased by 384 and 512, 1.5 and 2 pixels in 8.8, before the step is worked out.
    int dx = goalX - currX - 384;
    int dy = goalY - currY - 512;
    // Manhattan length: with dx 3000 and dy 1000 after the bias and speed 768, length is 4000,
    // giving stepX 576 and stepY 192.
    length = dx >= 0 ? (dy >= 0 ? dx + dy : dx - dy) : (dy >= 0 ? -dx + dy : -dx - dy);

    // A zero length leaves the previous stepX/stepY as they were.
    if (length != 0) {
      stepX = dx * speed / length;
      stepY = dy * speed / length;
    }
  }

  // faces the target as seen from the sprite position plus the given offset
  private static void faceTargetFrom(Sprite sprite, int destX, int destY, int offsetX, int offsetY) {
    setFacing(sprite, destX, destY, sprite.posX + offsetX, sprite.posY + offsetY);
  }

  private static void faceTarget(Sprite sprite, int destX, int destY) {
    setFacing(sprite, destX, destY, sprite.posX, sprite.posY);
  }

  // picks one of 8 directions from start towards dest
  private static void setFacing(Sprite sprite, int destX, int destY, int startX, int startY) {
    // Direction 0 is up and runs clockwise, 2 right, 4 down, 6 left. For dx -10 and dy 10: neither
    // axis is twice the other, so 1; dy > 0 gives 3; dx < 0 gives 5 (down-left).
    int dx = destX - startX;
    int dy = destY - startY;
    int absX = Math.abs(dx);
    int absY = Math.abs(dy);
    int direction = 1;
    if (absY >> 1 > absX) {
      direction = 0;
    } else if (absX >> 1 > absY) {
      direction = 2;
    }
    if (dy > 0) {
      direction = 4 - direction;
    }
    if (dx < 0) {
      direction = 8 - direction;
    }
    // The mask turns 8, from straight up with dx < 0, back into 0.
    sprite.facing = direction & 0x7;
  }

  // approximate distance: longer axis plus half of the shorter one
  private static int distanceTo(Sprite sprite, int destX, int destY) {
    int dx = Math.abs(destX - sprite.posX);
    int dy = Math.abs(destY - sprite.posY);
    // For dx 30 and dy 10 this gives 35, against a true distance of about 31.6.
    return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
  }

  // euclidean distance
  private static int distance(int x1, int y1, int x2, int y2) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }

    // The square root comes from GameScreen.squareRoot.
    int squared = dx * dx + dy * dy;
    return GameScreen.squareRoot(squared);
  }

  /**
   * animTick resets only when the state actually changes, so repeated calls do not restart the
   * animation.
   */
  private static void setState(Sprite sprite, byte containingState) {
    if (sprite.state != containingState) {
      sprite.state = containingState;
      sprite.animTick = 0;
    }
  }

  private static void loadSpeed(Sprite sprite) {
    // Base speed for the current facing, taken from the speed tables.
    sprite.velocityX = speedX[sprite.facing];
    sprite.velocityY = speedY[sprite.facing];
  }

  // searches a path between two tile indices; the path is stored in the sprite
  private static boolean findRoute(Sprite sprite, int start, int destination) {
    try {
      // start and destination are tile indices, x + y * mapWidth; PathFinder fills sprite.path and
      // pathLength, and any exception counts as no route.
      sprite.pathIndex = 0;
      Slot slotStart = new Slot(start);
      Slot slot = new Slot(destination);
      PathFinder.findPath(TileMap.mapWidth, slotStart, slot, sprite);
      return sprite.pathLength > 0;
    } catch (Exception e) {
      return false;
    }
  }

  private static void steerToward(Sprite sprite, int tX, int tY) {
    faceTarget(sprite, tX, tY);
    loadSpeed(sprite);
    // Adds a 1-unit nudge on each axis towards the exact target, on top of the direction's base
    // speed.
    if (tY > sprite.posY) {
      sprite.velocityY++;
    }
    if (tY < sprite.posY) {
      sprite.velocityY--;
    }
    if (tX > sprite.posX) {
      sprite.velocityX++;
    }
    if (tX < sprite.posX) {
      sprite.velocityX--;
    }
  }

  // enemy bullet in 8.8 fixed point
  private static Sprite spawnProjectile(int x, int y, int facing, boolean pixels) {
    Sprite ent = null;
    if ((ent = findFreeSlot()) != null) {
      ent.type = 9;
      ent.removeOffscreen = true;
      ent.frame = 0;
      if (pixels) {
        // With pixels set, the bullet uses frames 9 to 12 chosen by facing & 3; otherwise frame
        // stays 0 and draw paints it as a short line.
        short frame = (short) (facing & 3);
        ent.frame = 9;
        ent.frame = (short) (ent.frame + frame);
      }
      ent.spriteIndex = 6;
      ent.posX = x << 8;
      ent.posY = y << 8;
      // The screen position is provisional until the next visibility pass.
      ent.screenX = 256;
      ent.hidden = false;
      // Moves 5 times the direction step per frame, stored in 8.8.
      ent.velocityX = stepDirX[facing] * 5 << 8;
      ent.velocityY = stepDirY[facing] * 5 << 8;
      ent.facing = facing;
      ent.state = 100;
    }
    // Null when no slot is free, in which case trimSwarm may have freed off-screen units for later
    // calls.
    return ent;
  }

  // true when the sprite is on screen
  private static boolean inRange(Sprite gs) {
    // Uses the last screen position from updateAll.
    if (gs.screenX >= -20 && gs.screenX <= 118 && gs.screenY >= -10 && gs.screenY <= 160) {
      return true;
    }
    return false;
  }

  private static void updateSentry(Sprite sprite) {
    int tick = GameScreen.frameCount;
    if (GameScene.state == 3) {
      return;
    }
    if (sprite.state != 0 && checkHit(sprite, sprite.posX, sprite.posY - 8 - 13, 23, 27)) {
      if (sprite.health < 1) {
        Particle.spawnEffect((byte) 4, (sprite.posX << 8), (sprite.posY - 8 - 16) << 8, 0, 0, 0);
        sprite.state = 101;
        GameScreen.soldiersKilled++;
        sprite.path = null;
        GameScreen.addScore(25);
      } else if (sprite.state != 4 && !sprite.alerted) {
        sprite.timer = timeAfter(50, 20);
        sprite.state = 109;
      }
    } else {
      // Alerted units animate on their own and switch to close-range fire when the player is
      // within 80 and the timer has passed.
      if (sprite.alerted && sprite.state != 10) {
        if (((GameScreen.frameCount & 1) == 0) && ++sprite.animTick >= 4) {
          sprite.animTick = 0;
        }
        if (GameScreen.getGameTicks() > sprite.timer
            && distanceTo(sprite, GameScene.playerWorldX, GameScene.playerWorldY) < 80) {
          // remember the current state to resume after the close-range attack
          sprite.velocityX = sprite.state;
          sprite.state = 10;
          sprite.timer = GameScreen.getGameTicks() + 500L;
        }
      }

      switch (sprite.state) {
      case 2: // follow path
        int mask = 1;
        if (sprite.pathIndex < sprite.pathLength) {
          // Each node's parent id is converted to the pixel corner of its tile.
          Slot o = sprite.path[sprite.pathIndex];
          int fx = o.parent.id % TileMap.mapWidth * 16;
          int fy = o.parent.id / TileMap.mapWidth * 16;
          // Units below full health (4) move only on even frames and animate at half speed (mask
          // 3).
          if (sprite.health != 4) {
            sprite.velocityY = 0;
            sprite.velocityX = 0;
            if ((GameScreen.frameCount & 1) == 0) {
              mask = 3;
              steerToward(sprite, fx, fy);
            }
          } else {
            steerToward(sprite, fx, fy);
          }
          int f2 = distanceTo(sprite, fx, fy);
          // Within 8 pixels of the node the unit moves on to the next node; after the last one it
          // stops in state 100.
          if (f2 < 8) {
            sprite.pathIndex++;
          }
        } else {
          sprite.velocityY = 0;
          sprite.velocityX = 0;
          setState(sprite, (byte) 100);
        }

        if (sprite.aggressive) {
          int cr = distanceTo(sprite, GameScene.playerWorldX, GameScene.playerWorldY);
          // range comes from rangeTable or the level record.
          if (cr < sprite.range) {
            sprite.velocityY = 0;
            sprite.velocityX = 0;
            setState(sprite, (byte) 100);
          }
        }

        if (((tick & mask) == 0) && ++sprite.animTick >= 4) {
          sprite.animTick = 0;
        }
        // Movement goes through the level's moveEntity; 15 and 6 are passed through as given.
        GameScreen.level.moveEntity(sprite, 15, 6);
        break;

      case 3: // chase
        // Only the first unit to reach here in a pass may search; the others wait. Half of the
        // random draws (2 or 3) switch to wandering instead.
        if (pathPending) {
          int rand2 = GameScreen.randomInt(4);
          if (rand2 > 1) {
            sprite.state = 5;
            break;
          }

          int pX = GameScene.playerWorldX;
          int pY = GameScene.playerWorldY;
          sprite.aggressive = true;
          // Chases only while the player is within 160 pixels of home on both axes; otherwise it
          // waits 1000 ticks in state 100.
          if (pX >= sprite.homeX - 160 && pX <= sprite.homeX + 160 && pY >= sprite.homeY - 160
              && pY <= sprite.homeY + 160) {
            pathPending = false;
            int pn = (pX / 16) + (pY / 16) * TileMap.mapWidth; // destination
            int ln = (sprite.posX / 16) + (sprite.posY / 16) * TileMap.mapWidth; // start
            if (findRoute(sprite, ln, pn)) {
              sprite.velocityY = 0;
              sprite.velocityX = 0;
              setState(sprite, (byte) 2);
            } else {
              sprite.velocityY = 0;
              sprite.velocityX = 0;
              sprite.timer = timeAfter(500, 700);
              setState(sprite, (byte) 100);
            }
          } else {
            sprite.timer = GameScreen.getGameTicks() + 1000L;
            sprite.state = 100;
          }
        }
        break;

      case 4: // leave the spawner
        if ((tick & 1) == 0 && ++sprite.animTick >= 4) {
          sprite.animTick = 0;
        }
        // Walks one step per frame along its facing until the timer runs out, then wanders with
        // three chances in four, or waits.
        sprite.posX += stepDirX[sprite.facing];
        sprite.posY += stepDirY[sprite.facing];
        if (GameScreen.getGameTicks() > sprite.timer) {
          sprite.timer = timeAfter(1000, 50);
          int roll = GameScreen.randomInt(4);
          if (roll > 0) {
            setState(sprite, (byte) 5);
          } else {
            setState(sprite, (byte) 109);
          }
        }
        break;

      case 5: // wander
        if (pathPending) {
          int destX = 0;
          int destY = 0;
          // The wander goal lies up to 160 pixels right of and below home; a failed search half of
          // the time waits, otherwise retries in a later pass.
          destX = sprite.homeX + GameScreen.randomInt(160);
          destY = sprite.homeY + GameScreen.randomInt(160);
          sprite.aggressive = false;
          pathPending = false;
          int hn = (destX / 16) + (destY / 16) * TileMap.mapWidth; // destination
          int ln = (sprite.posX / 16) + (sprite.posY / 16) * TileMap.mapWidth; // start
          if (findRoute(sprite, ln, hn)) {
            sprite.velocityY = 0;
            sprite.velocityX = 0;
            setState(sprite, (byte) 2);
          } else if (GameScreen.randomInt(2) == 0) {
            sprite.velocityY = 0;
            sprite.velocityX = 0;
            sprite.timer = timeAfter(1500, 1600);
            setState(sprite, (byte) 100);
          }
        }
        break;

      case 6:
        // States 6 to 9 patrol at 2 pixels per frame between home and home + 16 * range; range 5
        // covers 80 pixels.
        sprite.facing = 6;
        sprite.posX -= 2;
        if (sprite.posX < sprite.homeX) {
          sprite.state = 7;
        }
        break;

      case 7:
        sprite.facing = 2;
        sprite.posX += 2;
        if (sprite.posX > sprite.homeX + 16 * sprite.range) {
          sprite.state = 6;
        }
        break;

      case 8:
        sprite.facing = 0;
        sprite.posY -= 2;
        if (sprite.posY < sprite.homeY) {
          sprite.state = 9;
        }
        break;

      case 9:
        sprite.facing = 4;
        sprite.posY += 2;
        if (sprite.posY > sprite.homeY + 16 * sprite.range) {
          sprite.state = 8;
        }
        break;

      case 10: // close-range fire
        // Fires every 500 ticks plus randomInt(800) while the player stays within 80 and the unit
        // is on screen; otherwise it returns to the state saved in velocityX.
        faceTarget(sprite, GameScene.playerWorldX, GameScene.playerWorldY);
        if (GameScreen.getGameTicks() > sprite.timer) {
          sprite.timer = timeAfter(800, 500);
          if (distanceTo(sprite, GameScene.playerWorldX, GameScene.playerWorldY) < 80) {
            if (inRange(sprite)) {
              spawnProjectile(sprite.posX + sentryShotX[sprite.facing], sprite.posY + sentryShotY[sprite.facing],
                  sprite.facing, false);
            }
          } else {
            sprite.state = (byte) sprite.velocityX;
          }
        }
        break;

      case 100: // fire at player
        faceTarget(sprite, GameScene.playerWorldX, GameScene.playerWorldY);
        // Beyond range + 10 pixels, and after the timer, it goes to chase once 600 ticks plus
        // randomInt(400) have passed.
        if (distanceTo(sprite, GameScene.playerWorldX, GameScene.playerWorldY) > sprite.range
            + 10 && GameScreen.getGameTicks() > sprite.timer) {
          sprite.timer = timeAfter(400, 600);
          setState(sprite, (byte) 3);
        } else {
          boolean flag = true;
          // Under drone control (scene state 4) it fires even when off screen.
          if (GameScene.state != 4) {
            flag = inRange(sprite);
          }
          if (flag) {
            Sprite shot = spawnProjectile(sprite.posX + sentryShotX[sprite.facing],
                sprite.posY + sentryShotY[sprite.facing], sprite.facing, false);
            // A shot is counted only when a slot was free; then a muzzle flash appears and one
            // time in four it wanders instead of waiting.
            if (shot != null) {
              Particle.spawnEffect((byte) 10, (sprite.posX + flashOffsetX[sprite.facing]) << 8,
                  (sprite.posY + flashOffsetY[sprite.facing]) << 8, 0, 0, 0);
              sprite.timer = timeAfter(2000, 500);
              if (GameScreen.randomInt(4) == 0) {
                sprite.state = 5;
              } else {
                sprite.state = 109;
              }
            }
          }
        }
        break;

      case 109: // delay before next shot
        faceTarget(sprite, GameScene.playerWorldX, GameScene.playerWorldY);
        if (GameScreen.getGameTicks() > sprite.timer) {
          sprite.state = 100;
        }
        break;
      }

      // frame = facing * 4 + animTick; facing 3 with animTick 2 gives 14.
      sprite.frame = (short) sprite.facing;
      sprite.frame = (short) (sprite.frame << 2);
      sprite.frame = (short) (sprite.frame + sprite.animTick);
    }
  }

  private static void updateMine(Sprite sprite) {
    switch (sprite.state) {
    // Dormant exit until an alert opens it.
    case 0:
      break;

    case 107:
      sprite.state = 100;
      GameScreen.showMessage(GameScreen.texts[66], (byte) 1);
      break;

    default:
      // Every other state, including 100, ends the level when the player's feet touch the area.
      if (GameScreen.rectsOverlap(sprite.posX, sprite.posY, sprite.count << 4, sprite.targetId << 4,
          GameScene.playerWorldX, GameScene.playerWorldY - 4, 23, 4)) {
        GameScreen.levelDonePending = true;
      }
      break;
    }
  }

  // spawns waves of four type-4 units, then pauses for 30 seconds
  private static void updateRespawner(Sprite sprite) {
    if (GameScene.state == 3) {
      return;
    }
    if (GameScene.state == 4) {
      // In drone mode a pending wait longer than 1000 ticks is cut to 500, so the waves resume
      // quickly.
      long t = sprite.timer - GameScreen.getGameTicks();
      if (t > 1000L) {
        sprite.timer = GameScreen.getGameTicks() + 500L;
      }
    }

    // Each unit follows 250 ticks plus randomInt(1200) after the previous one, within the same
    // group limit of 4 living units.
    if (sprite.count < 4) {
      Sprite child;
      if (GameScreen.getGameTicks() > sprite.timer && countChildren(sprite.ownerId) < 4
          && (child = spawnChild(sprite.posX >> 4, sprite.posY >> 4, sprite.ownerId,
              (short) GameScreen.randomInt(8))) != null) {
        sprite.timer = timeAfter(1200, 250);
        sprite.count++;
      }

    } else {
      // After the fourth unit the counter resets and a 30000-tick pause begins.
      sprite.count = 0;
      sprite.timer = GameScreen.getGameTicks() + 30000L;
    }
  }

  // moves an enemy bullet; it dies on walls, the map border or the player
  private static void updateBullet(Sprite sprite) {
    if (GameScene.state == 3) {
      sprite.state = 101;
    }
    switch (sprite.state) {
    case 100:
      sprite.posX += sprite.velocityX;
      sprite.posY += sprite.velocityY;
      // The tile is sampled 3 pixels right of and 6 pixels below the bullet's position.
      int tileX = (sprite.posX >> 8) + 3 >> 4;
      int tileY = (sprite.posY >> 8) + 6 >> 4;
      // Outside the inner map, past the one-tile border, the bullet is freed without an effect.
      if (tileX >= 1 && tileY >= 1 && tileX <= TileMap.mapWidth - 2 && tileY <= TileMap.mapHeight - 2) {
        byte tile = TileMap.getTile(tileX, tileY);
        // A tile for which isSpecial holds stops the bullet with a spark.
        if (TileMap.isSpecial(tile)) {
          Particle.spawnEffect((byte) 0, sprite.posX, sprite.posY, 0, 0, 0);
        } else {
          // The bullet's 6 by 12 box is tested against a 23 by 26 player box; no overlap keeps it
          // flying.
          if (!GameScreen.rectsOverlap(sprite.posX >> 8, sprite.posY - 12 >> 8, 6, 12,
              GameScene.playerWorldX, GameScene.playerWorldY - 26, 23, 26)) {
            break;
          }
          Particle.spawnEffect((byte) 0, sprite.posX, sprite.posY, 0, 0, 0);
          GameScene.takeDamage((short) 1);
        }
      }
      sprite.state = 101;
      break;
    default:
      break;
    }
  }

  private static long timeAfter(int spread, int base) {
    // For example timeAfter(500, 500) means now + 500 + randomInt(500).
    return GameScreen.getGameTicks() + GameScreen.randomInt(spread) + base;
  }

  // switches the scene to the alarm view centred on the sprite
  private static void triggerAlarm(Sprite sprite) {
    // Scene state 6 is left untouched; otherwise the alarm scene runs for 3000 ticks with the
    // camera centred on the sprite.
    if (GameScene.state != 6) {
      GameScene.state = 3;
      GameScene.nextStageTime = GameScreen.getGameTicks() + 3000L;
      GameScene.cameraLockX = sprite.posX - (GameScreen.getScreenWidth() / 2);
      GameScene.cameraLockY = sprite.posY - (GameScreen.getScreenHeight() / 2);
    }
  }

  // insertion sort of the visible sprites by sortY
  private static void sortByDepth() {
    sortCount = 0;
    Sprite ent = null;
    try {
      for (short i = 0; i < 80; ++i) {
        ent = GameScreen.entities[i];
        // Only drawable objects are sorted: active, not free and not hidden.
        if (ent.active && ent.state != 101 && !ent.hidden) {
          if (sortCount > 0) {
            short last = sortOrder[sortCount - 1];
            // An entry whose sortY is not smaller than the last one's is appended, so equal depths
            // keep slot order.
            if (ent.sortY < GameScreen.entities[last].sortY) {
              boolean moved = false;
              for (short e = 0; e < sortCount; ++e) {
                if (moved) {
                  break;
                }
                short c = sortOrder[e];
                if (ent.sortY >= GameScreen.entities[c].sortY) {
                  continue;
                }
                // Shifting [a, b, c] to put x at position 1 gives [a, b, x, c] and then [a, x, b,
                // c]: each pass writes i one place further left.
                for (short r = sortCount; r > e; --r) {
                  short shifted = sortOrder[r - 1];
                  sortOrder[r - 1] = i;
                  sortOrder[r] = shifted;
                }
                moved = true;
              }
            } else {
              sortOrder[sortCount] = i;
            }
          } else {
            sortOrder[sortCount] = i;
          }
          ++sortCount;
        }
      }
    } catch (Exception e) {
      // Ignore Exception
    }
  }

  public static void draw(Graphics g) {
    int mapExtX = 0;
    int mapExtY = 0;
    boolean hoverLocked = false;
    // Depth order must be rebuilt first, since active and hidden change during updates.
    sortByDepth();
    short sortN = sortCount;
    Sprite sp;

    int ox = TileMap.getCameraScreenX();
    int oy = TileMap.getCameraScreenY();
    // The reticle blinks with a 4-frame period, only in drone mode, clipped to a 27 by 15 area of
    // hudIcons[1].
    if (GameScene.showReticle && (GameScreen.frameCount >> 1 & 1) == 0 && GameScene.state == 4) {
      g.setClip(hudX, hudY, 27, 15);
      g.drawImage(GameScreen.hudIcons[1], hudX - 62, hudY - 14,
          Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0; i < sortN; ++i) {
      short slot = sortOrder[i];
      sp = GameScreen.entities[slot];
      if (sp.active && sp.state != 101 && !sp.hidden) {
        int drawnX = sp.screenX;
        int drawnY = sp.screenY;
        if (sp.type == 1) {
          GameScene.drawPlayer(g);
        } else if (sp.type != 4 && sp.type != 5 && sp.type != 31 && sp.type != 7 && sp.type != 26
            && sp.type != 28) {
          if (sp.type == 9) {
            if (sp.frame != 0) {
              // The clip is the frame size and the sheet is shifted by the frame's offsets, so
              // only that frame shows.
              g.setClip(drawnX, drawnY,
                  frameWidth[sp.spriteIndex], frameHeight[sp.spriteIndex]);
              g.drawImage(GameScreen.hudIcons[imageIndex[sp.spriteIndex]], drawnX - drawOffsetX[sp.frame],
                  drawnY - drawOffsetY[sp.frame], Graphics.TOP | Graphics.LEFT);
            } else {
              // plain bullet drawn as a short line
              g.setClip(0, 0, GameScreen.canvasWidth,
                  GameScreen.canvasHeight);
              g.setColor(32, 250, 156);
              // Two lines one pixel apart make the shot 2 pixels wide, with length and slope from
              // the facing tables.
              g.drawLine(sp.screenX, sp.screenY,
                  sp.screenX + lineX[sp.facing],
                  sp.screenY + lineY[sp.facing]);
              g.drawLine(sp.screenX + 1, sp.screenY,
                  sp.screenX + lineX[sp.facing] + 1,
                  sp.screenY + lineY[sp.facing]);
            }
          } else {
            try {
              g.setClip(drawnX, drawnY,
                  frameWidth[sp.spriteIndex], frameHeight[sp.spriteIndex]);
              int xx = drawnX - drawOffsetX[sp.frame];
              int yy = drawnY - drawOffsetY[sp.frame];
              g.drawImage(GameScreen.hudIcons[imageIndex[sp.spriteIndex]], xx, yy, Graphics.TOP | Graphics.LEFT);
            } catch (Exception localException4) {
            }
          }
        } else {
          // sheet with one row per direction and one column per animation step
          byte row = (byte) sp.facing;
          try {
            g.setClip(sp.screenX, sp.screenY,
                frameWidth[sp.spriteIndex], frameHeight[sp.spriteIndex]);
            // Column animTick and row facing pick the cell by shifting the sheet left and up.
            int a = sp.screenX - frameWidth[sp.spriteIndex] * sp.animTick;
            int b = sp.screenY - frameHeight[sp.spriteIndex] * row;
            g.drawImage(GameScreen.hudIcons[imageIndex[sp.spriteIndex]], a, b, Graphics.TOP | Graphics.LEFT);

            if (sp.type == 5 && sp.count > 0) {
              // aiming laser
              int gfx = (sp.aimX & 0xffff) - ox;
              int gfy = (sp.aimY & 0xffff) - oy;
              int gsx = (sp.aimX >> 16 & 0xffff) - ox;
              int gsy = (sp.aimY >> 16 & 0xffff) - oy;
              g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
              g.setColor(15615044);
              // While tracking a dot and a steady line are drawn; while locked the line blinks and
              // a marker is noted.
              if (sp.count != 3) {
                g.fillRect(gfx - 1, gfy - 1, 2, 2);
                g.drawLine(gsx, gsy, gfx, gfy);
              }
              if (sp.count == 3 && ((GameScreen.frameCount >> 1 & 1) == 0)) {
                g.drawLine(gsx, gsy, gfx, gfy);
                hoverLocked = true;
                mapExtX = gfx - 1;
                mapExtY = gfy - 1;
              }
            }
          } catch (Exception localException3) {
          }
        }
      }
      // Once a locked marker is noted it is drawn on every remaining pass of the loop, so it ends
      // up above later sprites.
      if (hoverLocked) {
        g.setColor(15615044);
        g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        g.fillRect(mapExtX - 1, mapExtY - 1, 4, 4);
      }
    }
  }
}
