/*
 * Runs the player's side of gameplay, driven by a small state byte that update() dispatches on
 * each frame. Each frame, update() hands the camera offset to the state handler, then advances the
 * 12-slot bullet pool and the single lobbed shot. readInput() is expected before update(): it
 * turns BaseCanvas.keyMask and keyPending into the key flags that the handlers read. initialize()
 * must run first, because it allocates the bullet arrays and starts state 7, a timed entrance
 * walk. All state is static and shared with the draw methods, which read positions, timers and
 * flags set during update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Primary gameplay scene. Owns the player/combat state and runs
 * a small state machine covering walking, auto-fire, the switch hold, the drone
 * reticle, scripted entrances, and shooting.
 */
public final class GameScene implements Constants {

  /** Player world position. */
  public static int playerWorldX;
  public static int playerWorldY;
  /** Player screen position (sprite origin). */
  public static int screenX;
  public static int screenY;
  /**
   * Player state: 0 auto-fire movement, 2 walking, 3 alarm view, 4 switch hold, 5 wait for input,
   * 6 dying, 7 entrance walk. updateState ignores any other value.
   */
  public static byte state;
  /**
   * Direction index 0 to 7, used both into the DIR tables and as the sprite-sheet row. From the
   * walking key mapping, 0 is up, 2 right, 4 down and 6 left, with odd values the diagonals
   * between them.
   */
  public static byte facing;
  /**
   * Tick after which the next automatic shot in state 0 may fire.
   */
  private static long actionTime;
  private static long cutsceneDeadline;
  private static long deathDeadline;
  /**
   * Direction picked during the switch hold, in the same 0 to 7 encoding as facing.
   */
  public static byte moveMode;
  public static boolean attackPending;
  public static int droneX;
  public static int droneY;
  /**
   * Health when the switch hold began, so the hold can measure damage taken since then.
   */
  public static short savedHealth;
  /**
   * Ranges from 0 to 22. It refills in several states and drains while scannerActive is set.
   */
  public static short scannerCharge;

  /** Active projectiles: world position, screen position, velocity, type. */
  public static int[] bulletX;
  public static int[] bulletY;
  public static int[] bulletScreenX;
  public static int[] bulletScreenY;
  public static int[] bulletVelX;
  public static int[] bulletVelY;
  public static boolean[] bulletActive;
  /**
   * Low four bits hold the firing direction, and bit 4 (value 16) marks an enemy bullet. Positions
   * and velocities are 8.8 fixed point, so world x 100 is stored as 25600.
   */
  public static byte[] bulletType;
  public static boolean droneOut;
  /**
   * Width in pixels of the filled hold bar. It starts at 23, the full bar width, and the hold ends
   * when it reaches 1.
   */
  private static short barFill;
  public static short health;
  /** Fire mode: 1 fires a three-bullet spread; reset to 4 once calmUntil passes. */
  public static byte enemyAlert;
  /**
   * Tick until which enemyAlert keeps its value. updateBullets sets enemyAlert back to 4 once this
   * passes.
   */
  public static long calmUntil;
  public static boolean showReticle;
  /**
   * State 3 returns to walking once the game tick passes this value.
   */
  public static long nextStageTime;
  public static int reservedValue;
  /** Camera x that the alarm view (state 3) moves to. */
  public static int cameraLockX;
  /** Weapon from the last pickup: 0 or 1, an index into damageTable. */
  public static byte weaponType;
  /** Cleared at the start of each object update pass. */
  public static boolean hitFlag;
  public static int cameraLockY;
  /**
   * Column of the current animation frame. frameTick counts calls toward frameDelay before the
   * frame advances.
   */
  public static int frameIndex;
  public static short frameTick;
  public static short frameDelay;
  /**
   * World position of the lobbed shot in 8.8 fixed point.
   */
  public static int shotX;
  public static int shotY;
  /**
   * Screen position of the shot body, lifted by its height. explodeX and explodeY hold its ground
   * position on screen.
   */
  public static int flashX;
  public static int flashY;
  public static int explodeX;
  public static int explodeY;
  public static int shotVelX;
  public static int shotVelY;
  /**
   * Despite the name, this is the shot's current height offset: negative values are above the
   * ground. shotGravity is the rate at which that height changes.
   */
  public static int shotVelZ;
  public static int shotGravity;
  public static boolean shotActive;
  public static boolean shotExploded;
  /**
   * A new shot may start only after this tick. It is 0 while a shot flies and is set 500 ticks
   * ahead when a shot explodes.
   */
  public static long shotTimer;
  public static short ammo;
  public static short hitFlashTimer;
  public static boolean scannerActive;
  /**
   * Number of draws left showing the firing pose. drawPlayer decrements it, so setting it to 2
   * shows the pose for two frames.
   */
  private static byte aimTimer;
  /**
   * Double-tap tracking for state 0: lastWeapon holds the last tapped direction, and comboTimer is
   * the tick before which a repeat of that direction turns the player.
   */
  private static long comboTimer;
  private static byte lastWeapon;
  private static byte weaponHoldCount;
  /**
   * Key flags latched by readInput for the current frame only.
   */
  private static boolean keyLeft = false;
  private static boolean keyRight = false;
  private static boolean keyUp = false;
  private static boolean keyDown = false;
  private static boolean keyFire = false;
  private static boolean keyAutoFire = false;
  private static boolean keyGrenade = false;
  /** The player sprite. */
  public static Sprite playerSprite;

  /**
   * The clip is reset to the full screen first, because earlier draws leave it narrowed to a
   * single sprite cell.
   */
  public static void drawScanlines(Graphics g) {
    if (scannerActive) {
      g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
      // Draws a scanline overlay over the top 159 rows while scannerActive holds: rows with y mod 6
      // equal to 0 or 2 get one colour, rows equal to 4 another, and the rest are skipped.
      for (int y = 0; y < 159; y++) {
        switch (y % 6) {
          case 0:
          case 2:
            g.setColor(2236962);
            break;
          case 4:
            g.setColor(11141120);
            break;
          default:
            continue;
        }
        g.drawLine(0, y, 128, y);
      }
    }
  }

  /**
   * Each image is drawn through a clip the size of one cell, offset so that only the wanted cell
   * shows. The walk sheet uses 23×26 cells at column frameIndex, row facing. The firing sheet uses
   * 34×31 cells drawn 4 px left and 3 px up of the player, so the larger pose stays centred.
   */
  public static void drawPlayer(Graphics g) {
    byte facingValue = facing;
    if (state == 6) {
      int clipX = screenX - 4;
      int clipY = screenY - 3;
      g.setClip(clipX, clipY, 34, 31);
      // While dying, a fixed cell of the firing sheet is shown whatever the facing.
      g.drawImage(GameScreen.firingImage, clipX, clipY - 248, 20);
    } else {
      if (aimTimer == 0) {
        g.setClip(screenX, screenY, 23, 26);
        g.drawImage(GameScreen.animsImage,
            screenX - 23 * frameIndex, screenY - 26 * facingValue, 20);
      } else {
        int clipX = screenX - 4;
        int clipY = screenY - 3;
        // The pose timer runs down here in the draw path, not in update.
        aimTimer--;
        g.setClip(clipX, clipY, 34, 31);
        g.drawImage(GameScreen.firingImage,
            clipX, clipY - 31 * facingValue, 20);
      }
    }
    // The full clip is restored so the overlays below are not cut to the sprite cell.
    g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    if (state == 0) {
      g.setColor(4521796);
      g.drawRect(screenX + 4, screenY + 26 + 2, 15, 2);
    }
    // The hold bar is drawn above the head: a background, a filled part barFill pixels wide, and a
    // 23 px border.
    if (state == 4 && barFill > 0) {
      g.setColor(0);
      g.fillRect(screenX, screenY - 6, 23, 4);
      g.setColor(16729156);
      g.fillRect(screenX, screenY - 6, barFill, 4);
      g.setColor(16777215);
      g.drawRect(screenX, screenY - 6, 23, 4);
    }
    if (showReticle) {
      // Shifting frameCount right by one makes bit 0 toggle every two frames, so the reticle shows
      // for two frames and hides for two.
      int t = GameScreen.frameCount >> 1;
      if ((t & 1) == 0) {
        int rx = screenX + 8;
        int ry = screenY + 8;
        g.setClip(rx, ry, 5, 5);
        g.drawImage(GameScreen.hudIcons[1], rx - 10, ry, 0);
        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
      }
    }
  }

  /**
   * The player sprite velocity is taken from facing before facing is set from the level table
   * below, and the sprite is moved once to settle its position.
   */
  public final void initialize() {
    clearInput();
    frameIndex = 0;
    frameTick = 0;
    frameDelay = 2;
    state = 7;
    actionTime = GameScreen.getGameTicks();
    playerSprite = Sprite.findPlayer();
    playerSprite.velocityX = Constants.DIR_DX[facing];
    playerSprite.velocityY = Constants.DIR_DY[facing];
    GameScreen.level.moveEntity(playerSprite, 15, 3);
    playerWorldX = playerSprite.posX;
    playerWorldY = playerSprite.posY;
    droneOut = false;
    health = 40;
    scannerCharge = 22;
    facing = Constants.LEVEL_FACING[GameScreen.levelIndex];
    TileMap.updateCamera(true);
    // The bullet arrays are created only here, so fireBullet, updateBullets and drawBullets all
    // need initialize to have run.
    bulletX = new int[12];
    bulletY = new int[12];
    bulletScreenX = new int[12];
    bulletScreenY = new int[12];
    bulletVelX = new int[12];
    bulletVelY = new int[12];
    bulletActive = new boolean[12];
    bulletType = new byte[12];
    clearBullets();
    enemyAlert = 4;
    calmUntil = 0L;
    shotActive = false;
    shotExploded = false;
    shotTimer = GameScreen.getGameTicks();
    // The entrance walk in state 7 lasts 4000 ticks from now.
    cutsceneDeadline = GameScreen.getGameTicks() + 4000L;
    ammo = 0;
    aimTimer = 0;
    hitFlashTimer = 0;
    moveMode = 2;
    scannerActive = false;
  }

  private static void clearBullets() {
    for (int i = 0; i < 12; i++) {
      bulletActive[i] = false;
    }
  }

  /**
   * Fills free pool slots until burst bullets are placed: one, or three for the player while
   * enemyAlert is 1. The second and third bullets get the SPREAD offsets added to their velocity.
   * It returns true once the burst is complete. It returns false if the 12 slots run out first,
   * and any bullets already placed stay active. shotsFired counts calls, not bullets.
   */
  public static boolean fireBullet(int x, int y, byte dir, boolean fromEnemy) {
    int burst = 1;
    int fired = 0;
    int offsetX = TileMap.getCameraScreenX();
    int offsetY = TileMap.getCameraScreenY();
    if (!fromEnemy) {
      GameScreen.shotsFired++;
      if (enemyAlert == 1) {
        burst = 3;
      }
    }
    for (int i = 0; i < 12; i++) {
      if (!bulletActive[i]) {
        bulletActive[i] = true;
        bulletX[i] = x << 8;
        bulletY[i] = y << 8;
        int speed = 5;
        if (droneOut) {
          speed = 4;
        }
        // Multiplication binds tighter than the shift, so a direction component of 1 at speed 5
        // becomes 5 << 8 = 1280, which is 5 pixels per frame in 8.8.
        bulletVelX[i] = Constants.DIR_DX[dir] * speed << 8;
        bulletVelY[i] = Constants.DIR_DY[dir] * speed << 8;
        if (fired > 0) {
          if (fired == 1) {
            bulletVelX[i] += Constants.SPREAD_X1[dir];
            bulletVelY[i] += Constants.SPREAD_Y1[dir];
          } else if (fired == 2) {
            bulletVelX[i] += Constants.SPREAD_X2[dir];
            bulletVelY[i] += Constants.SPREAD_Y2[dir];
          }
        }
        bulletScreenX[i] = x - offsetX;
        bulletScreenY[i] = y - offsetY;
        bulletType[i] = dir;
        if (fromEnemy) {
          // Adding 16 sets bit 4 while the direction stays in the low nibble that drawBullets
          // reads.
          bulletType[i] += 16;
        }
        fired++;
        if (fired >= burst) {
          return true;
        }
      }
    }
    return false;
  }

  public static void clearShotFlags() {
    shotActive = false;
    shotExploded = false;
  }

  /**
   * Starts the shot only if none is flying and the 500-tick cooldown after the last explosion has
   * passed. Each start spends one ammo, and the call returns whether the shot started.
   */
  private static boolean tryStartShot(int x, int y, byte dir) {
    if (!shotActive && GameScreen.getGameTicks() > shotTimer) {
      ammo--;
      shotActive = true;
      shotX = x << 8;
      shotY = y << 8;
      shotVelX = Constants.DIR_DX[dir] * 3 << 8;
      shotVelY = Constants.DIR_DY[dir] * 2 << 8;
      flashX = x - TileMap.getCameraScreenX();
      flashY = y - TileMap.getCameraScreenY();
      // The height starts slightly raised. Even, straight facings get a stronger upward push than
      // diagonals, so those arcs fly higher and longer.
      shotVelZ = -256;
      if ((facing & 1) == 0) {
        shotGravity = -2048;
      } else {
        shotGravity = -1536;
      }
      aimTimer = 2;
      return true;
    }
    return false;
  }

  /**
   * Every frame, gravity grows by 380 and the height by gravity. For an even facing, the height
   * moves -256, -1924, -3212 … to a peak of -4796 (about 19 px up) on the fifth update. It turns
   * positive on the tenth update, where the shot lands and explodes.
   */
  private static void updateShot(int cameraX, int cameraY) {
    if (shotActive) {
      shotExploded = false;
      shotTimer = 0L;
      shotGravity += 380;
      shotVelZ += shotGravity;
      shotX += shotVelX;
      shotY += shotVelY;
      explodeX = (shotX >> 8) - cameraX;
      explodeY = (shotY >> 8) - cameraY;
      flashX = (shotX >> 8) - cameraX;
      flashY = (shotY + shotVelZ >> 8) - cameraY;
      if (shotVelZ < 0) {
        // Adding 3 and 6 samples a point inside the shot before dividing by the 16 px tile size.
        // For example, x 29 gives (29 + 3) >> 4 = tile 2.
        int tileX = (shotX >> 8) + 3 >> 4;
        int tileY = (shotY >> 8) + 6 >> 4;
        // The outermost ring of tiles counts as out of bounds, which keeps getTile within the map.
        if (tileX < 1 || tileY < 1 || tileX > TileMap.mapWidth - 2 || tileY > TileMap.mapHeight - 2) {
          // Leaving the map ends the shot without an explosion. shotTimer is still 0, so another
          // shot may start at once.
          shotActive = false;
          return;
        }
        byte tile = TileMap.getTile(tileX, tileY);
        if (TileMap.isOccupied(tile)) {
          explodeShot();
        }
      } else {
        explodeShot();
      }
    }
  }

  /**
   * Ends the flight with a sound, a flash and ten particles scattered by up to 5120 (20 px in 8.8)
   * on each axis. shotExploded stays true until the next shot is updated or clearShotFlags runs.
   */
  private static void explodeShot() {
    int effectX = 0;
    int effectY = 0;
    shotActive = false;
    // The flash is moved far off-screen so a stale draw does not show it.
    flashX = -1000;
    GameScreen.playSfx((byte) 1);
    GameScreen.setFlashTimer(false);
    for (int i = 0; i < 10; i++) {
      Particle.spawnEffect((byte) 1, shotX + (GameScreen.randomInt(10240) - 5120),
          shotY + (GameScreen.randomInt(10240) - 5120), effectX, effectY, 0);
    }
    shotExploded = true;
    shotTimer = GameScreen.getGameTicks() + 500L;
  }

  /**
   * All three steps share the camera offset read before the player moves this frame.
   */
  public final void update() {
    int cameraX = TileMap.getCameraScreenX();
    int cameraY = TileMap.getCameraScreenY();
    updateState(cameraX, cameraY);
    updateBullets(cameraX, cameraY);
    updateShot(cameraX, cameraY);
  }

  /**
   * Damage is ignored once dying. In the alarm view, a hit drops back to walking and resets the
   * camera. At 40 health, a contact hit of 40 leaves 0, which is below 1, so the player dies and
   * game over follows 3500 ticks later.
   */
  public static void takeDamage(short damage) {
    if (state != 6) {
      if (state == 3) {
        state = 2;
        TileMap.updateCamera(true);
      }
      health -= damage;
      hitFlashTimer = 5;
      GameScreen.playSfx((byte) 4);
      if (health < 1) {
        state = 6;
        deathDeadline = GameScreen.getGameTicks() + 3500L;
      }
    }
  }

  /** Advances projectiles, resolving wall and map-edge collisions. */
  private static void updateBullets(int cameraX, int cameraY) {
    // The three-bullet spread mode lasts only until calmUntil, after which the fire mode returns
    // to 4.
    if (GameScreen.getGameTicks() > calmUntil) {
      enemyAlert = 4;
    }
    for (int i = 0; i < 12; i++) {
      if (bulletActive[i]) {
        bulletX[i] += bulletVelX[i];
        bulletY[i] += bulletVelY[i];
        bulletScreenX[i] = (bulletX[i] >> 8) - cameraX;
        bulletScreenY[i] = (bulletY[i] >> 8) - cameraY;
        // Bullets are dropped once outside a window that extends beyond the screen on every side,
        // and also on entering the outer ring of map tiles or a blocking tile. Only a wall hit
        // spawns an impact particle. Moving the screen x to -1000 keeps a freed slot from being
        // drawn.
        if (bulletScreenX[i] > -64 && bulletScreenX[i] < 160
            && bulletScreenY[i] > -32 && bulletScreenY[i] < 192) {
          int tileX = (bulletX[i] >> 8) + 3 >> 4;
          int tileY = (bulletY[i] >> 8) + 6 >> 4;
          if (tileX < 1 || tileY < 1
              || tileX > TileMap.mapWidth - 2 || tileY > TileMap.mapHeight - 2) {
            bulletActive[i] = false;
            bulletScreenX[i] = -1000;
            continue;
          }
          byte tile = TileMap.getTile(tileX, tileY);
          if (TileMap.isOccupied(tile)) {
            bulletActive[i] = false;
            bulletScreenX[i] = -1000;
            Particle.spawnEffect((byte) 0, bulletX[i], bulletY[i], 0, 0, 0);
          }
        } else {
          bulletActive[i] = false;
          bulletScreenX[i] = -1000;
        }
      }
    }
  }

  private void updateState(int cameraX, int cameraY) {
    screenX = playerWorldX - cameraX;
    // Subtracting 26, the sprite height, makes the world position the player's feet and the screen
    // position the sprite's top.
    screenY = playerWorldY - 26 - cameraY;
    updateScanner();
    if (hitFlashTimer > 0) {
      hitFlashTimer--;
    }
    if (state != 0) {
      // The double-tap tracking used by state 0 is reset whenever another state runs.
      weaponHoldCount = 0;
      lastWeapon = -1;
    }
    switch (state) {
      case 0:
        handleAutoFire();
        return;
      case 2:
        handleWalking();
        return;
      case 3:
        stateAlarmView();
        return;
      case 4:
        handleSwitchHold();
        return;
      case 5:
        stateWait();
        return;
      case 6:
        onDeathTimeout();
        return;
      case 7:
        stateCutscene();
        return;
      default:
        return;
    }
  }

  private static void clearInput() {
    keyUp = false;
    keyDown = false;
    keyLeft = false;
    keyRight = false;
    keyFire = false;
    keyAutoFire = false;
    keyGrenade = false;
  }

  /**
   * Direction bits in keyMask are 1 up, 2 down, 4 left and 8 right. Pressing opposite directions
   * together cancels all four.
   */
  public final void readInput() {
    clearInput();
    if ((BaseCanvas.keyMask & 1) == 1) {
      keyUp = true;
    }
    if ((BaseCanvas.keyMask & 2) == 2) {
      keyDown = true;
    }
    if ((BaseCanvas.keyMask & 4) == 4) {
      keyLeft = true;
    }
    if ((BaseCanvas.keyMask & 8) == 8) {
      keyRight = true;
    }
    if (keyLeft && keyRight || keyUp && keyDown) {
      keyLeft = false;
      keyRight = false;
      keyUp = false;
      keyDown = false;
    }
    // Only one one-shot key is consumed per frame, in priority order fire, then key 0,
    // then #. Clearing keyPending stops a press from repeating.
    if ((BaseCanvas.keyMask & 16) == 16 && BaseCanvas.keyPending == 1) {
      BaseCanvas.keyPending = 0;
      keyFire = true;
      return;
    }
    if (BaseCanvas.lastKeyCode == BaseCanvas.KEY_NUM0 && BaseCanvas.keyPending == 1) {
      BaseCanvas.keyPending = 0;
      keyAutoFire = true;
      return;
    }
    if (BaseCanvas.lastKeyCode == BaseCanvas.KEY_POUND && BaseCanvas.keyPending == 1) {
      BaseCanvas.keyPending = 0;
      keyGrenade = true;
    }
  }

  /**
   * Each bullet is two lines side by side, giving 2 px thickness. Enemy bullets (bit 4) get their
   * own colour, and player bullets change colour with enemyAlert.
   */
  public static void drawBullets(Graphics g) {
    g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
    for (int i = 0; i < 12; i++) {
      if (bulletActive[i]) {
        if ((bulletType[i] >> 4 & 1) == 1) {
          g.setColor(142, 194, 255);
        } else if (enemyAlert != 0) {
          g.setColor(255, 255, 117);
        } else {
          g.setColor(252, 168, 92);
        }
        int kind = bulletType[i] & 0xF;
        g.drawLine(bulletScreenX[i], bulletScreenY[i],
            bulletScreenX[i] + Constants.LINE_DX[kind], bulletScreenY[i] + Constants.LINE_DY[kind]);
        g.drawLine(bulletScreenX[i] + 1, bulletScreenY[i],
            bulletScreenX[i] + Constants.LINE_DX[kind] + 1, bulletScreenY[i] + Constants.LINE_DY[kind]);
        // While scanning, kinds 2 and 6 (right and left) get a third line one pixel lower.
        if (scannerActive && (kind == 2 || kind == 6)) {
          g.drawLine(bulletScreenX[i], bulletScreenY[i] + 1,
              bulletScreenX[i] + Constants.LINE_DX[kind], bulletScreenY[i] + Constants.LINE_DY[kind] + 1);
        }
      }
    }
    // The shot is drawn twice from the same icon sheet through 5×5 clips: one column at its ground
    // point and another at its raised position.
    if (shotActive) {
      g.setClip(explodeX, explodeY, 5, 5);
      g.drawImage(GameScreen.hudIcons[1], explodeX - 10, explodeY, 20);
      g.setClip(flashX, flashY, 5, 5);
      g.drawImage(GameScreen.hudIcons[1], flashX - 5, flashY, 20);
    }
  }

  /**
   * If frameIndex is outside the range, the animation restarts at startFrame and returns false.
   * Otherwise each frame lasts delay calls. Past the last frame, it wraps to startFrame when loop
   * is set or holds the last frame otherwise, and returns true only on that call. With start 0,
   * count 4 and delay 2, the eighth call moves from frame 3 back to 0 and returns true.
   */
  private boolean advanceAnimation(short startFrame, short count, boolean loop, short delay) {
    boolean completed = false;
    frameDelay = delay;
    if (frameIndex >= startFrame && frameIndex < startFrame + count) {
      frameTick++;
      if (frameTick >= frameDelay) {
        frameTick = 0;
        frameIndex++;
        if (frameIndex >= startFrame + count) {
          frameIndex = loop ? startFrame : startFrame + count - 1;
          completed = true;
        }
      }
      return completed;
    }
    frameIndex = startFrame;
    frameTick = 0;
    frameDelay = 2;
    return false;
  }

  private void onDeathTimeout() {
    if (GameScreen.getGameTicks() > deathDeadline) {
      GameScreen.gameOverPending = true;
    }
  }

  private static boolean isInputPressed() {
    if (!keyFire && !keyLeft && !keyRight && !keyUp && !keyDown) {
      return false;
    }
    return true;
  }

  /** Handles state 4: drains the bar, cancels on key 0 or damage, and reads the move direction. */
  private void handleSwitchHold() {
    // The player stands still on frame 0 throughout the hold.
    frameIndex = 0;
    // A health drop of more than 1 since the hold began cancels the hold, and so does key 0.
    int damage = savedHealth - health;
    // A cancelled hold turns the player to face 4 (down).
    if (keyAutoFire || damage > 1) {
      state = 2;
      Sprite.cancelSwitches();
      if (damage > 1) {
        GameScreen.showMessage(GameScreen.texts[72], (byte) 1);
      }
      facing = 4;
      if (droneOut) {
        TileMap.updateCamera(true);
      }
      return;
    }
    // The bar loses a pixel every 8 frames. From 23 it needs 22 drops, about 176 frames, to reach
    // 1 and complete.
    if (GameScreen.frameCount % 8 == 0) {
      barFill--;
    }
    if (barFill <= 1) {
      state = 2;
      TileMap.updateCamera(true);
      Sprite.confirmSwitches();
      return;
    }
    // attackPending and moveMode are only recorded here, for other code to read.
    attackPending = false;
    if (keyFire) {
      attackPending = true;
    }
    if (keyLeft) {
      moveMode = 6;
      if (keyUp) {
        moveMode = 7;
      } else if (keyDown) {
        moveMode = 5;
      } else {
        return;
      }
    } else if (keyRight) {
      moveMode = 2;
      if (keyUp) {
        moveMode = 1;
      } else if (keyDown) {
        moveMode = 3;
      } else {
        return;
      }
    } else if (keyUp) {
      moveMode = 0;
    } else if (keyDown) {
      moveMode = 4;
    } else {
      return;
    }
  }

  /**
   * Movement here does not change where the player shoots. The player moves toward facingCandidate
   * but keeps firing along facing. A new press of the same direction within 250 ticks of the
   * previous one turns facing to it.
   */
  private void handleAutoFire() {
    int oldX = playerWorldX;
    int oldY = playerWorldY;
    int moved = 0;
    int facingCandidate = 0;
    short frameSpan = 0;
    rechargeScanner();
    // Fire or key 0 returns to walking.
    if (keyAutoFire || keyFire) {
      state = 2;
      return;
    }
    if (keyGrenade && ammo > 0) {
      tryStartShot(playerWorldX + Constants.MUZZLE_DX[facing],
          playerWorldY + Constants.MUZZLE_DY[facing], facing);
      return;
    }
    // While moving, the player fires automatically every 250 ticks, or every 500 while the drone
    // is out.
    if (GameScreen.getGameTicks() > actionTime) {
      fireBullet(playerWorldX + Constants.MUZZLE_DX[facing],
          playerWorldY + Constants.MUZZLE_DY[facing], facing, false);
      frameSpan = 250;
      if (droneOut) {
        frameSpan = 500;
      }
      actionTime = GameScreen.getGameTicks() + frameSpan;
      aimTimer = 2;
    }
    if (keyLeft) {
      moved = 1;
      facingCandidate = 6;
      if (keyUp) {
        facingCandidate = 7;
      } else if (keyDown) {
        facingCandidate = 5;
      }
    } else if (keyRight) {
      moved = 1;
      facingCandidate = 2;
      if (keyUp) {
        facingCandidate = 1;
      } else if (keyDown) {
        facingCandidate = 3;
      }
    } else if (keyUp) {
      moved = 1;
      facingCandidate = 0;
    } else if (keyDown) {
      moved = 1;
      facingCandidate = 4;
    }
    if (moved == 1) {
      // keyPending distinguishes a fresh press from a held key. Clearing it means a held direction
      // counts as one tap.
      if (BaseCanvas.keyPending == 1) {
        BaseCanvas.keyPending = 0;
        if (lastWeapon == facingCandidate && GameScreen.getGameTicks() < comboTimer) {
          weaponHoldCount++;
          // After the increment the count is always at least 1, so the second tap always turns the
          // player.
          if (weaponHoldCount > 0) {
            facing = (byte) facingCandidate;
            weaponHoldCount = 0;
            lastWeapon = -1;
          }
        } else {
          lastWeapon = (byte) facingCandidate;
          weaponHoldCount = 0;
          comboTimer = GameScreen.getGameTicks() + 250L;
        }
      }
      playerSprite.velocityX = Constants.DIR_DX[facingCandidate];
      playerSprite.velocityY = Constants.DIR_DY[facingCandidate];
      advanceAnimation((short) 0, (short) 4, true, (short) 2);
      GameScreen.level.moveEntity(playerSprite, 15, 3);
      playerWorldX = playerSprite.posX;
      playerWorldY = playerSprite.posY;
      clampPosition();
    } else {
      frameIndex = 0;
    }
    resolveCollisions(oldX, oldY);
  }

  /** Slowly refills the scanner charge up to its cap. */
  private void rechargeScanner() {
    // scannerCharge gains one every 4 frames, up to 22.
    if (scannerCharge < 22 && (GameScreen.frameCount & 3) == 0) {
      scannerCharge++;
    }
  }

  private void updateScanner() {
    if (scannerActive) {
      // While the scanner runs, scannerCharge drains one every 2 frames, and the scan ends when it
      // reaches 0.
      if (scannerCharge > 0 && (GameScreen.frameCount & 1) == 0) {
        scannerCharge--;
      }
      if (scannerCharge < 1) {
        scannerActive = false;
      }
    }
  }

  /**
   * Any direction or fire key resumes walking. Key 0 and # do not.
   */
  private void stateWait() {
    if (isInputPressed()) {
      state = 2;
    }
  }

  /**
   * The scanner keeps recharging while the alarm view holds. When time runs out, walking resumes
   * and the camera is updated.
   */
  private void stateAlarmView() {
    rechargeScanner();
    if (GameScreen.getGameTicks() > nextStageTime) {
      state = 2;
      TileMap.updateCamera(true);
    }
  }

  /**
   * For 4000 ticks after initialize, the player walks along the level's entrance direction with a
   * slower frame delay and ignores input.
   */
  private void stateCutscene() {
    if (GameScreen.getGameTicks() > cutsceneDeadline) {
      state = 2;
      return;
    }
    advanceAnimation((short) 0, (short) 4, true, (short) 3);
    playerSprite.velocityX = Constants.CUTSCENE_DX[facing];
    playerSprite.velocityY = Constants.CUTSCENE_DY[facing];
    GameScreen.level.moveEntity(playerSprite, 15, 3);
    playerWorldX = playerSprite.posX;
    playerWorldY = playerSprite.posY;
    clampPosition();
  }

  /**
   * Key 0 switches to auto-fire, # throws a shot if ammo remains, and fire either starts a switch
   * hold or shoots once. Otherwise the direction bits move the player and set facing.
   */
  private void handleWalking() {
    int oldX = playerWorldX;
    int oldY = playerWorldY;
    int walked = 0;
    rechargeScanner();
    if (keyAutoFire) {
      state = 0;
      return;
    }
    if (keyGrenade && ammo > 0) {
      tryStartShot(playerWorldX + Constants.MUZZLE_DX[facing],
          playerWorldY + Constants.MUZZLE_DY[facing], facing);
      return;
    }
    if (keyFire) {
      // If a trigger is in range, fire starts the switch hold instead of shooting and records
      // health so later damage can be measured.
      if (Sprite.activateSwitch()) {
        savedHealth = health;
        state = 4;
        barFill = 23;
        return;
      }
      fireBullet(playerWorldX + Constants.MUZZLE_DX[facing],
          playerWorldY + Constants.MUZZLE_DY[facing], facing, false);
      aimTimer = 2;
      return;
    }
    // The raw key bits are read here. Combinations with opposite directions, such as 3 or 12,
    // match no case, so the player does not walk.
    switch (BaseCanvas.keyMask & 15) {
      case 1:
        walked = 1;
        facing = 0;
        break;
      case 2:
        walked = 1;
        facing = 4;
        break;
      case 4:
        walked = 1;
        facing = 6;
        break;
      case 5:
        walked = 1;
        facing = 7;
        break;
      case 6:
        walked = 1;
        facing = 5;
        break;
      case 8:
        walked = 1;
        facing = 2;
        break;
      case 9:
        walked = 1;
        facing = 1;
        break;
      case 10:
        walked = 1;
        facing = 3;
        break;
    }
    if (walked == 1) {
      advanceAnimation((short) 0, (short) 4, true, (short) 2);
      playerSprite.velocityX = Constants.DIR_DX[facing];
      playerSprite.velocityY = Constants.DIR_DY[facing];
      GameScreen.level.moveEntity(playerSprite, 15, 3);
      playerWorldX = playerSprite.posX;
      playerWorldY = playerSprite.posY;
      clampPosition();
    } else {
      frameIndex = 0;
    }
    resolveCollisions(oldX, oldY);
  }

  /**
   * Pushes the player out of enemy hitboxes, restoring the old position if
   * that lands on a blocked tile, and applies damage on contact.
   */
  private static void resolveCollisions(int oldX, int oldY) {
    // Scans all 80 entity slots, so GameScreen.entities must hold 80 non-null sprites. Each active
    // enemy of type 25, 27 or 30 gets a box 42 high rising from its position, and 31, 81 or 40
    // wide by type. The box is tested against the player's 15×8 foot box.
    int damage = 0;
    int hit = 0;
    int resolved = 0;
    for (int i = 0; i < 80; i++) {
      Sprite other = GameScreen.entities[i];
      if ((other.type == 25 || other.type == 27 || other.type == 30)
          && other.state != 101 && other.active) {
        int enemyW = 31;
        int enemyH = 42;
        int enemyX = other.posX;
        int enemyY = other.posY;
        damage = 40;
        if (other.type == 27) {
          enemyW = 81;
          enemyH = 42;
          enemyX = other.posX;
          enemyY = other.posY;
        } else if (other.type == 30) {
          enemyW = 40;
          enemyH = 42;
          enemyX = other.posX;
          enemyY = other.posY;
        }
        // While the boxes overlap, the player is pushed 2 px on each axis away from the enemy. Up
        // to 25 pushes are shared across all enemies, so the loop always ends. The enemy is put in
        // state 1 with a timer 200 ticks ahead.
        while (GameScreen.rectsOverlap(enemyX, enemyY - enemyH, enemyW, enemyH,
            playerWorldX + 4, playerWorldY - 8, 15, 8) && resolved < 25) {
          other.state = 1;
          other.timer = GameScreen.getGameTicks() + 200L;
          resolved++;
          hit = 1;
          int pushX = playerWorldX < enemyX ? -2 : 2;
          int pushY = playerWorldY > enemyY ? 2 : -2;
          playerWorldX += pushX;
          playerWorldY += pushY;
        }
      }
    }
    // If the pushes end on a blocking tile, the move is undone to the position at the start of the
    // frame. Contact damage of 40 is applied once per frame, however many enemies touched.
    if (hit == 1) {
      byte tile = TileMap.getTile(playerWorldX >> 4, playerWorldY >> 4);
      if (TileMap.isOccupied(tile)) {
        playerWorldX = oldX;
        playerWorldY = oldY;
      }
      playerSprite.posX = playerWorldX;
      playerSprite.posY = playerWorldY;
      takeDamage((short) damage);
    }
  }

  /**
   * Keeps the feet between 8 and the start of the last tile on each axis. The subtraction binds
   * before the shift, so a 20-tile-wide map gives a maximum x of 19 << 4 = 304. The sprite is then
   * synced to the clamped position.
   */
  private void clampPosition() {
    if (playerWorldX < 8) {
      playerWorldX = 8;
    }
    int maxX = TileMap.mapWidth - 1 << 4;
    if (playerWorldX > maxX) {
      playerWorldX = maxX;
    }
    if (playerWorldY < 8) {
      playerWorldY = 8;
    }
    int maxY = TileMap.mapHeight - 1 << 4;
    if (playerWorldY > maxY) {
      playerWorldY = maxY;
    }
    playerSprite.posX = playerWorldX;
    playerSprite.posY = playerWorldY;
  }
}
