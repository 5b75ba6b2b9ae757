import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map engine - manages the tile grid, camera scrolling, collision
 * detection, and level data.
 *
 * The map uses a 16x16 pixel tile size. Map sizes (in tiles) depend on
 * the level: 64x64, 48x80 or 80x48.
 *
 * Tile ids are signed bytes; they are offset by +127 when used as
 * array indices (image table and tileFlags).
 */
public final class TileMap implements Constants
{

   // ===== Map Data (static - shared across instances) =====
   /**
    * Tile layer: one signed byte per tile. The image index is value + 127.
    */
   public static byte[] tiles = null;

   /**
    * Collision flags per tile, indexed by (tileId + 127).
    * Value 0 = passable, nonzero = occupied (collidable), value 2 = special.
    */
   public static byte[] tileFlags = null;

   // ===== Map Dimensions (in tiles) =====
   public static byte mapWidth, mapHeight;

   // ===== Camera State =====
   private static int  cameraX, cameraY;
   /**
    * cameraX/Y are fixed point with 8 fractional bits (pixel = cameraX >> 8). targetX/Y and
    * shakeX/Y are whole pixels.
    */
   private static int  targetX, targetY;
   private static int  shakeX, shakeY;

   /** RLE run marker in level data */
   public static byte  marker = 127;

   // ===== Level Index =====
   private static byte levelIndex;

   // ===== Screen Dimensions =====
   private static int screenWidth;
   private static int screenHeight;


   // ===== Map Accessors =====

   public static int getArea()
   {
      // Both sides are bytes, so a map side cannot exceed 127 tiles. The product is an int, for
      // example 48 * 80 = 3840.
      return mapWidth * mapHeight;
   }

   /**
    * Spawns environmental particle effects based on the current level and
    * camera viewport. Only iterates tiles visible on screen.
    */
   public static void spawnEffects()
   {
      // Switches on GameScreen.levelIndex, not this class's levelIndex. Levels 0, 1, 2 and 5 spawn
      // effects; any other level does nothing.
      switch (GameScreen.levelIndex)
      {
         case 5:
         case 2:
         case 0:
         case 1:
            // Calculate visible tile range from camera position (one tile of margin)
            int startX = (cameraX >> 8) / 16 - 1;
            int startY = (cameraY >> 8) / 16 - 1;
            int endX = (Math.abs(cameraX >> 8) + screenWidth) / 16 + 1;
            int endY = (Math.abs(cameraY >> 8) + screenHeight) / 16 + 1;

            if (endX > mapWidth) endX = mapWidth;
            if (endY > mapHeight) endY = mapHeight;
            if (startX < 0) startX = 0;
            if (startY < 0) startY = 0;

            for (int y = startY; y < endY; ++y)
            {
               for (int x = startX; x < endX; ++x)
               {
                  byte tileVal = tiles[x + (y * mapWidth)];

                  // Tile -125: 1 in 20 chance to spawn a particle
                  if (tileVal == -125 && (GameScreen.randomInt(20) == 0))
                  {
                     int offsetX = GameScreen.randomInt(10) - 5;
                     int offsetY = GameScreen.randomInt(10) - 5;
                     byte effectType;
                     int worldX, worldY;
                     int velocityX = 1;
                     int velocityY;
                     byte colorIdx;

                     if (GameScreen.randomInt(5) == 0)
                     {
                        // Rarer variant
                        colorIdx = (byte) GameScreen.randomInt(3);
                        effectType = 5;
                        // Tile centre (+8) plus jitter, converted to the same 8-bit fixed point as
                        // the camera.
                        worldX = 8 + offsetX + (x * 16);
                        worldX <<= 8;
                        worldY = 8 + offsetY + (y * 16);
                        worldY <<= 8;
                        velocityY = 1;
                        colorIdx += 11;
                     }
                     else
                     {
                        // Common variant
                        worldX = 8 + offsetX + (x * 16);
                        worldX <<= 8;
                        worldY = 8 + offsetY + (y * 16);
                        worldY <<= 8;
                        velocityY = 0;
                        colorIdx = 0;
                        effectType = 8;
                     }

                     Particle.spawnEffect(effectType, worldX, worldY, velocityX,
                                          velocityY, colorIdx);
                  }
               }
            }
         default:
            break;
      }
   }

   /**
    * All fields are static, so each new TileMap resets the shared camera and dimensions. level
    * must be 0..5 to index the size tables. tiles is not allocated here, and loadTiles sizes it
    * from mapWidth and mapHeight, so that call must come after this.
    */
   public TileMap(byte level)
   {
      // Flags for tile ids -127..-32, indexed by id + 127
      tileFlags = new byte[96];
      screenWidth = GameScreen.getScreenWidth();
      screenHeight = GameScreen.getScreenHeight();
      cameraX = cameraY = 0;
      shakeX = shakeY = 0;
      levelIndex = level;
      byte[] mapWidths  = new byte[]{64, 48, 64, 80, 64, 48};
      byte[] mapHeights = new byte[]{64, 80, 64, 48, 64, 80};
      mapWidth = mapWidths[levelIndex];
      mapHeight = mapHeights[levelIndex];
   }

   // ============================================================
   //  SECTION: Tile Rendering
   //  Draws only visible tiles (culling off-screen tiles) and applies
   //  the camera shake offset.
   // ============================================================

   /**
    * Draws all visible tiles within the current camera viewport.
    * Calculates which tile columns/rows are on-screen and renders
    * only those, using the tile image table indexed by (tileId + 127).
    */
   public final void drawTiles(Graphics g)
   {
      // Recalculate which tile range is visible (one tile of margin)
      int camPixelX = cameraX >> 8;
      int camPixelY = cameraY >> 8;
      int minTileX = camPixelX / 16 - 1;
      int minTileY = camPixelY / 16 - 1;
      int maxTileX = (Math.abs(camPixelX) + screenWidth) / 16 + 1;
      int maxTileY = (Math.abs(camPixelY) + screenHeight) / 16 + 1;


      int imageIndex;

      if (maxTileX > mapWidth) maxTileX = mapWidth;
      if (maxTileY > mapHeight) maxTileY = mapHeight;
      if (minTileX < 0) minTileX = 0;
      if (minTileY < 0) minTileY = 0;


      // Screen-space camera offset for drawing

      int drawCamX = getCameraScreenX();
      int drawCamY = getCameraScreenY();

      // Any exception, such as null tiles or an id whose image slot is out of range, stops tile
      // drawing for this frame and keeps what was already drawn.
      try
      {
         for (int tileY = minTileY; tileY < maxTileY; ++tileY)
         {
            for (int tileX = minTileX; tileX < maxTileX; ++tileX)
            {
               // Offset tile id by +127 to index into the image table
               // (which starts at -127 in the signed byte range)
               imageIndex = tiles[tileX + (tileY * mapWidth)];
               imageIndex = imageIndex + 127;
               g.drawImage(GameScreen.tileImages[imageIndex],
                           (tileX * 16) - drawCamX,
                           (tileY * 16) - drawCamY,
                           Graphics.LEFT | Graphics.TOP);
            }
         }
      }
      catch (Exception e)
      {
         return;
      }
   }

   /**
    * Updates the camera to follow the player.
    *
    * The target is offset from the player position by a table entry
    * chosen by the facing direction. In state 4 with the droneOut flag set,
    * the target comes from the scene's scroll offset and the camera snaps.
    * In state 3 the target comes from a fixed scene position and the
    * camera moves at double step.
    *
    * Camera movement is smoothed with a computed step, and the result is
    * clamped to the target on the axis where it would overshoot.
    *
    * Screen shake is applied separately in getCameraScreenX/Y during flash.
    */
   public static void updateCamera(boolean instant)
   {
      int moveSpeedMultiplier = 1;
      int dir;
      int centerX, centerY;
      // Masked to 0..7 to index the direction offset tables.
      dir = (GameScene.facing & 7);

      if ((GameScene.state == 4) && GameScene.droneOut)
      {
         targetX = GameScene.droneX - 64;
         targetY = GameScene.droneY - 80;
         instant = true;
      }
      else
      {
         // Normal mode: camera offset from player position based on facing direction
         centerX = GameScene.playerWorldX + 11;  // Player center-X offset
         centerY = GameScene.playerWorldY - 13;  // Player center-Y offset
         targetX = centerX - DIRECTIONAL_CAMERA_OFFSET_X[dir];
         targetY = centerY - DIRECTIONAL_CAMERA_OFFSET_Y[dir];
      }

      // Camera lock in state 3 (2x speed for faster tracking)
      if (GameScene.state == 3)
      {
         targetX = GameScene.cameraLockX;
         targetY = GameScene.cameraLockY;
         moveSpeedMultiplier = 2;
      }

      if (instant)
      {
         // Hard snap to target with no smoothing
         cameraX = targetX << 8;
         cameraY = targetY << 8;
      }
      else
      {
         // Step size depends on distance to target
         int remainingDistance = GameScreen.distanceSquared(cameraX >> 8, cameraY >> 8,
                                                       targetX, targetY);
         remainingDistance = remainingDistance < 40 
            ? 3328 
            : 3840;
         Sprite.computeStep(cameraX, cameraY, targetX << 8, targetY << 8,
                            remainingDistance);
         cameraX += moveSpeedMultiplier * Sprite.stepX;

         // Compared in whole pixels: if the step carried the camera past the target, it snaps onto
         // the target instead of overshooting.
         if (((Sprite.stepX > 0) && ((cameraX >> 8) > targetX)) ||
             ((Sprite.stepX < 0) && ((cameraX >> 8) < targetX)))
         {
            cameraX = targetX << 8;
         }

         cameraY += moveSpeedMultiplier * Sprite.stepY;

         if (((Sprite.stepY > 0) && ((cameraY >> 8) > targetY)) ||
             ((Sprite.stepY < 0) && ((cameraY >> 8) < targetY)))
         {
            cameraY = targetY << 8;
         }

         // Pick new shake offsets while the flash is active
         if (GameScreen.getGameTicks() < GameScreen.flashUntil)
         {
            shakeX = (GameScreen.randomInt(10) - 5);
            shakeY = (GameScreen.randomInt(10) - 5);
         }
      }

      // Clamp camera to map bounds (prevent scrolling past edges)
      if (cameraX < 0) cameraX = 0;

      // The upper bound is the map width in pixels minus the screen, in fixed point. Example: 64
      // tiles and a 176 pixel screen give (1024 - 176) << 8 = 217088.
      if (cameraX > ((mapWidth * 16) - screenWidth) << 8)
      {
         cameraX = ((mapWidth * 16) - screenWidth) << 8;
      }

      if (cameraY < 0) cameraY = 0;

      if (cameraY > ((mapHeight * 16) - screenHeight) << 8)
      {
         cameraY = ((mapHeight * 16) - screenHeight) << 8;
      }
   }

   /**
    * Returns the camera X position in screen pixels for rendering offset.
    * During a screen flash effect, adds random screen shake offset.
    */
   public static int getCameraScreenX()
   {
      // Shake still applies on the tick equal to flashUntil (strict >), one tick beyond where
      // updateCamera picks new offsets (strict <).
      if (GameScreen.getGameTicks() > GameScreen.flashUntil)
      {
         return (cameraX >> 8);
      }
      else
      {
         // Clamp shaken position to map bounds to prevent showing outside map
         return
            ((((cameraX >> 8) + shakeX) < 0) ?
             0 
             : (((cameraX >> 8) + shakeX) <= ((mapWidth * 16) - screenWidth)) ?
             ((cameraX >> 8) + shakeX) 
             : ((mapWidth * 16) - screenWidth));
      }
   }

   /** Returns the camera Y position in screen pixels, with shake offset applied. */
   public static int getCameraScreenY()
   {
      if (GameScreen.getGameTicks() > GameScreen.flashUntil)
      {
         return (cameraY >> 8);
      }
      else
      {
         return
            ((((cameraY >> 8) + shakeY) < 0) ?
             0 
             : (((cameraY >> 8) + shakeY) <= ((mapHeight * 16) - screenHeight)) ?
             ((cameraY >> 8) + shakeY) 
             : ((mapHeight * 16) - screenHeight));
      }
   }

   /** Returns the tile ID at grid coordinates (col, row). No bounds checking. */
   public static byte getTile(int col, int row)
   {
      // Row-major: index = row * mapWidth + col. An out-of-range col wraps into the neighbouring
      // row instead of failing.
      return tiles[(row * mapWidth) + col];
   }

   /** Returns the tile ID at grid coordinates (col, row), or 0 outside the map. */
   public static byte getTileInBounds(int col, int row)
   {
      if (col > -1 && col < mapWidth && row > -1 && row < mapHeight)
      {
         return tiles[(row * mapWidth) + col];
      }
      return 0;
   }

   /**
    * Tile query methods - check collision or special tile status.
    */

   /**
    * Returns whether a tile has collision occupancy.
    * Index is the raw tile id; +127 is applied to index into the flags array.
    * Nonzero flag = collidable.
    */
   public static boolean isOccupied(int index)
   {
      // Ids must lie in -127..-32 because tileFlags has 96 entries, indices 0..95. Example: id
      // -125 reads tileFlags[2].
      index += 127;
      return tileFlags[index] != 0;
   }

   /** Returns whether a tile has special property (flag == 2). */
   public static boolean isSpecial(int index)
   {
      index += 127;
      return tileFlags[index] == 2;
   }

   // ============================================================
   //  SECTION: Collision Detection
   //  Uses grid-based tile collision. Checks the tiles along the
   //  leading edge of an entity's bounding box.
   // ============================================================

   /**
    * Checks for collision along a horizontal line (top or bottom edge).
    *
    * Iterates tile-by-tile along the width of the entity, checking if any
    * tile is occupied. Stores the checked row in sprite.aimY.
    *
    * @param entity     the sprite being checked
    * @param screenX    X position of the line start (in pixels)
    * @param screenY    Y position of the line (in pixels)
    * @param width      entity width (in pixels)
    * @return           1 if collision detected, 0 otherwise
    */
   private int checkCollisionX(Sprite entity, int screenX, int screenY, int width)
   {
      // endX is the span start rounded down to a tile edge and startX is its far end. The loop
      // walks one column per 16 pixels, both ends inclusive. Example: screenX 37 and width 20 give
      // endX 32 and startX 57, so columns 2 and 3.
      int endX = screenX - (screenX % 16);
      int startX = screenX + width;
      int col = 0;
      // aimY is written even when nothing is hit; moveEntity reads it only after a hit.
      entity.aimY = screenY / 16;
      col = endX / 16;

      // The first off-map tile ends the scan with 0, so on-map tiles after it are not checked.
      while (endX <= startX)
      {
         // Out-of-bounds check: treat outside map as free movement (return 0)
         if ((col < 0) || (col > mapWidth - 1) ||
             (entity.aimY < 0) || (entity.aimY > mapHeight - 1))
         {
            return 0;
         }

         // Check if the tile at this position is occupied
         byte tileId = getTile(col, entity.aimY);

         if (isOccupied(tileId))
         {
            return 1;
         }

         col++;
         endX += 16;
      }

      return 0;
   }


   /**
    * Checks for collision along a vertical line (left or right edge).
    *
    * Iterates tile-by-tile along the height of the entity, checking if any
    * tile is occupied. Stores the checked column in sprite.aimX.
    *
    * @param entity     the sprite being checked
    * @param screenX    X position of the line (in pixels)
    * @param screenY    Y position of the line start (in pixels)
    * @param height     entity height (in pixels)
    * @return           1 if collision detected, 0 otherwise
    */
   private int checkCollisionY(Sprite entity, int screenX, int screenY, int height)
   {
      // Same walk as checkCollisionX, one row per 16 pixels, with aimX holding the probed column.
      int endY = screenY - (screenY % 16);
      int stopY = screenY + height;
      int row = 0;
      entity.aimX = screenX / 16;
      row = endY / 16;


      while (endY <= stopY)
      {
         // Out-of-bounds check
         if ((entity.aimX < 0) || (entity.aimX > mapWidth - 1) ||
             (row < 0) || (row > mapHeight - 1))
         {
            return 0;
         }

         byte tileIndex = getTile(entity.aimX, row);

         if (isOccupied(tileIndex))
         {
            return 1;
         }

         row++;
         endY += 16;
      }

      return 0;
   }


   /**
    * Applies a sprite's velocity with tile collision response.
    *
    * Horizontal movement: checks the right or left edge when moving
    * in the corresponding direction. On collision, snaps the sprite to
    * the tile boundary and stops horizontal movement.
    *
    * Vertical movement: checks top edge when moving up, bottom edge
    * when moving down. On collision, snaps to tile boundary; moving up
    * stops, moving down leaves a vertical velocity of 1.
    *
    * @param entity  the sprite to move
    * @param width   sprite width in pixels
    * @param height  sprite height in pixels
    */
   public final void moveEntity(Sprite entity, int width, int height)
   {
      // --- Horizontal movement and collision ---
      if (entity.velocityX > 0)   // Moving right
      {
         switch (checkCollisionY(entity,entity.posX + entity.velocityX + width, entity.posY, height))
         {
            case 1:   // Collision with right-side tile
               // Leaves a one-pixel gap. With aimX 5 and width 12, posX becomes 67 and the right
               // edge 79, just left of the tile at pixel 80.
               entity.posX = (entity.aimX * 16) - width - 1;  // Snap to left edge of tile before
               entity.velocityX = 0;
               break;

            default:
               entity.posX += entity.velocityX;
               break;
         }
      }
      else if (entity.velocityX < 0)  // Moving left
      {
         switch (checkCollisionY(entity,entity.posX + entity.velocityX,entity.posY, height))
         {
            case 1:   // Collision with left-side tile
               entity.posX = (entity.aimX + 1) * 16;  // Snap to right edge of colliding tile
               entity.velocityX = 0;
               break;

            default:
               entity.posX += entity.velocityX;
               break;
         }
      }


      // --- Vertical movement and collision ---
      if (entity.velocityY < 0)  // Moving up
      {
         // The vertical step runs after the horizontal one and probes from the already updated
         // posX.
         switch (checkCollisionX(entity,entity.posX, entity.posY + entity.velocityY, width))
         {
            case 1:   //  Hit ceiling tile
               entity.posY = (entity.aimY + 1) * 16;  // Snap to bottom edge of colliding tile
               entity.velocityY = 0;

               break;

            default:
               entity.posY += entity.velocityY;
               break;
         }
      }
      else if (entity.velocityY > 0)  
      {
         switch (checkCollisionX(entity,entity.posX,entity.posY + entity.velocityY + height, width))
         {
            case 1:   
               // Same one-pixel gap as the right-side snap. With aimY 10 and height 24, posY
               // becomes 135 and the bottom edge 159.
               entity.posY = (entity.aimY * 16) - height - 1;  
               // velocityY is left at 1, not 0, so the next call probes downward again.
               entity.velocityY = 1;
               return;

            default:
               entity.posY += entity.velocityY;
               break;
         }
      }
   }

   /**
    * Sets a block 2 tiles wide and 3 tiles tall, starting one row below
    * (col, row), to tile -127.
    * @param col
    * @param row
    */
   public static void setWallBlock(int col, int row)
   {
      int markerValue = -127;

      // No bounds check, so indices must stay inside tiles. A col + 1 past the last column writes
      // into the next row.
      for (int i = 1; i < 4; i++)
      {
         for (int j = 0; j < 2; j++)
         {
            tiles[((row + i) * mapWidth) + (col + j)] = (byte) markerValue; 
         }
      }
   }

   /**
    * Sets a 2x2 block of tiles at (col, row) to tile -127.
    */
   public static void setSolidBlock(int col, int row)
   {
      int markerValue = -127;

      for (int i = 0; i < 2; i++)
      {
         for (int j = 0; j < 2; j++)
         {
            tiles[((row + i) * mapWidth) + (col + j)] = (byte)markerValue; 
         }
      }
   }
   
   /** 
    * Fills a width x height region at (col, row) with tile -126.
    * @param col
    */
   public static void fillRegion(int col, int row, int width, int height)
   {
      // This local marker shadows the static RLE marker, which stays 127.
      byte marker = -126;

      for (int y = 0; y < height; y++)
      {
         for (int x = 0; x < width; x++)
         {
            tiles[((row + y) * mapWidth) + (col + x)] = marker; 
         }
      }
   }

   /**
    * Stamps a strip of tiles 3 tiles thick into the map starting at (col, row).
    *
    * @param col   starting column
    * @param row   starting row
    * @param height  length of the strip in tiles
    * @param pattern  0 = vertical strip, 1 = horizontal strip
    */
   public static void drawPattern(int col, int row, int height, int pattern)
   {
      // Any pattern other than 0 or 1 writes nothing. height is the strip length in either
      // direction, and the thickness is always 3.
      switch (pattern)
      {
         case 0:   // Vertical strip: one tile per column
            for (int y = 0; y < height; y++)
            {
               for (int x = 0; x < 3; x++)
               {
                  byte marker = VERTICAL_STRIP_TILES[x];
                  tiles[((row + y) * mapWidth) + (col + x)] = (byte) marker;
               }
            }
            break;

         case 1:   // Horizontal strip: one tile per row
            for (int y = 0; y < 3; y++)
            {
               byte marker = HORIZONTAL_STRIP_TILES[y];

               for (int x = 0; x < height; x++)
               {
                  tiles[((row + y) * mapWidth) + (col + x)] = (byte) marker;
               }
            }
            break;
      }
   }

   /**
    * Decodes RLE-compressed tile data into the tile layer.
    *
    * A byte equal to marker (127) starts a run: the next byte is the count
    * and the byte after that is the value to repeat. -128 ends the data.
    *
    * @param data       compressed tile data
    * @return           number of tiles loaded, or 0 if the data exceeds the map
    */
   public static int loadTiles(byte[] data)
   {

      int count = 0;
      int dataIndex = 0;
      byte current = 0;
      int count2 = 0;

      Object blockData = null;   // unused
      byte[] source = data;
      // Dropping the old array first lets it be collected before the new one is allocated.
      tiles = null;
      tiles = new byte[mapHeight * mapWidth];
      byte[] destination = tiles;
      Object extraSource = null;   // unused

      do
      {
         // Prevent buffer overflow; a full map may still be followed by the end mark
         if (count2 >= tiles.length && source[dataIndex] != -128)
         {
            return 0;
         }

         current = source[dataIndex++];

         // 127 always starts a run and -128 always ends the data, so neither can appear as a
         // literal tile, though a run can still produce them. Example: {5, 127, 4, -126, -128}
         // yields 5, -126, -126, -126, -126 and returns 5.
         if (current == marker)
         {
            // RLE run: next byte = count, following byte = value to repeat
            byte reps = source[dataIndex++];
            current = source[dataIndex++];
            
            // reps is a signed byte, so a run holds 1..127 tiles and a count of 0 or below writes
            // nothing.
            for (int i = 0; i < reps; i++)
            {
               destination[count++] = (byte) (current);
               count2++;
            }
         }
         else if (current != -128)  // Not end-of-data marker
         {
            destination[count++] = (byte) (current);
            count2++;
         }
      }
      while (current != -128);  // -128 = end of tile data

      // count2 always equals count, the number of tiles written.
      return count2;
   }

   /**
    * Extracts individual 16x16 tiles from the tile sprite sheet.
    *
    * Walks 3 rows of 32 tiles (96 tiles) and draws each 16x16 tile into
    * the next slot of the tile image table.
    */
   public static void loadTileImages(Image tileSheet)
   {
      int x = 0;
      
      // Slots must be mutable images, since getGraphics on an immutable image throws
      // IllegalStateException. The catch turns that into a silent stop and leaves later slots as
      // they were.
      try
      {
         // Y offset iterates 0..2 (3 rows of tiles)
         for (int y = 0; y < 3; y++)
         {
            // X offset iterates 0..31 (32 columns)
            for (int offsetX = 0; offsetX < 32; offsetX++)
            {
               if (((offsetX * 16 + 16) > tileSheet.getWidth()) ||
                   ((y * 16 + 16) > tileSheet.getHeight()))
               {
                  System.out.println("Warning: attempting extract using (" + offsetX +
                                     "," + y + "," + 16 + "," + 16 + ") when image is " +
                                     "(" + tileSheet.getWidth() + "," + tileSheet.getHeight() + ")");
                  return;
               }

               // Copy a 16x16 region from the sheet into the image slot
               // Negative offsets shift the clipped region to position 0,0
               GameScreen.tileImages[x].getGraphics().drawImage(
                  tileSheet, -(offsetX * 16), -(y * 16),
                  Graphics.LEFT | Graphics.TOP);
               // The slot index runs y * 32 + offsetX over 0..95, matching the 96 tileFlags
               // entries. Id -32 lands in slot 95, row 2 column 31.
               x++;
            }
         }
      }
      catch (Exception e)
      {
         return;
      }
   }




}
