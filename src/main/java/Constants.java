/**
 * Tables shared by the game classes. Directions run clockwise from 0 = up to 7 = up-left.
 */
public interface Constants {

    // ----- Directions (index 0..7) -----
    /** Unit step per direction: player walk, player bullets */
    int[] DIR_DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    /**
     * Screen y grows downward, so up is -1. A diagonal step moves one pixel on both axes, about
     * 1.4 times as far as a straight step.
     */
    int[] DIR_DY = { -1, -1, 0, 1, 1, 1, 0, -1 };
    /** Unit step per direction: enemy shots, soldiers leaving a spawner */
    int[] stepDirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    int[] stepDirY = { -1, -1, 0, 1, 1, 1, 0, -1 };
    /** Length of the line drawn for a player bullet */
    int[] LINE_DX = { 0, 3, 4, 3, 0, -3, -4, -3 };
    /**
     * Diagonals use 3 on each axis, about 4.2 long, so a diagonal bullet line looks nearly as long
     * as the straight 4.
     */
    int[] LINE_DY = { -4, -3, 0, 3, 4, 3, 0, -3 };
    /** Length of the line drawn for an enemy bullet */
    int[] lineX = { 0, 3, 4, 3, 0, -3, -4, -3 };
    int[] lineY = { -4, -3, 0, 3, 4, 3, 0, -3 };
    /** 8.8 velocity added to the second and third bullet of a spread, across the shot */
    int[] SPREAD_X1 = { 192, 192, 0, -192, -192, -192, 0, 192 };
    /**
     * 192 in 8.8 is 0.75 pixel per frame, at right angles to the shot: facing up (0), the second
     * bullet drifts right.
     */
    int[] SPREAD_Y1 = { 0, 192, 192, 192, 0, -192, -192, -192 };
    /**
     * Each entry is the negation of the first spread's, so the third bullet drifts the other way
     * and the spread stays symmetric.
     */
    int[] SPREAD_X2 = { -192, -192, 0, 192, 192, 192, 0, -192 };
    int[] SPREAD_Y2 = { 0, -192, -192, -192, 0, 192, 192, 192 };
    /** Player's muzzle from the player's position (left, feet) */
    int[] MUZZLE_DX = { 9, 19, 19, 19, 9, -1, -1, -1 };
    /**
     * Same values as gunOffset and sentryShot. The tables are separate, so changing one leaves the
     * others as they are.
     */
    int[] MUZZLE_DY = { -24, -24, -14, -4, -4, -4, -14, -24 };
    /** Step per frame of the entrance walk */
    int[] CUTSCENE_DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    int[] CUTSCENE_DY = { -1, -1, 0, 1, 1, 1, 0, -1 };
    /** Player's centre to the camera's corner: half the screen, less a look-ahead */
    int[] DIRECTIONAL_CAMERA_OFFSET_X = { 64, 44, 44, 44, 64, 84, 84, 84 };
    /**
     * On the 128 by 160 screen, 64 and 80 centre the player and 20 is the look-ahead. Facing right
     * (2), x 44 leaves 84 pixels of view ahead.
     */
    int[] DIRECTIONAL_CAMERA_OFFSET_Y = { 100, 100, 80, 60, 60, 60, 80, 100 };
    /** Turret and walker shot origin from the object's position (left, bottom) */
    int[] shotOffsetX = { 9, 21, 21, 21, 9, -3, -3, -3 };
    int[] shotOffsetY = { -24, -24, -12, 0, 0, 0, -12, -24 };
    /** Sniper and runner gun from the object's position */
    int[] gunOffsetX = { 9, 19, 19, 19, 9, -1, -1, -1 };
    int[] gunOffsetY = { -24, -24, -14, -4, -4, -4, -14, -24 };
    /** Drone shot origin from the drone's position */
    int[] droneShotX = { 6, 14, 14, 14, 6, -2, -2, -2 };
    int[] droneShotY = { -16, -16, -8, 0, 0, 0, -8, -16 };
    /** Soldier shot origin from the soldier's position */
    int[] sentryShotX = { 9, 19, 19, 19, 9, -1, -1, -1 };
    int[] sentryShotY = { -24, -24, -14, -4, -4, -4, -14, -24 };
    /** Muzzle flash from the soldier's position */
    int[] flashOffsetX = { 7, 19, 19, 19, 7, -5, -5, -5 };
    int[] flashOffsetY = { -30, -30, -18, -6, -6, -6, -18, -30 };
    /** Soldier speed along a route, pixels per frame */
    int[] speedX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    int[] speedY = { -1, -1, 0, 1, 1, 1, 0, -1 };
    /** Flying boss acceleration, 8.8 */
    int[] accelX = { 0, 64, 64, 64, 0, -64, -64, -64 };
    /**
     * 64 in 8.8 is a quarter pixel per frame, added each frame.
     */
    int[] accelY = { -64, -64, 0, 64, 64, 64, 0, -64 };

    // ----- Levels (index 0..5; level 3 is never played) -----
    /** Facing of the entrance walk */
    byte[] LEVEL_FACING = { 4, 0, 4, 4, 4, 0 };
    /** Offsets in M_NE.spg of each level's map, tile flags and objects blocks */
    int[] mapOffsets = { 4, 6704, 13404, 20104, 26804, 33504 };
    /**
     * Levels sit 6700 bytes apart. A map block runs 6004 bytes up to its tile flags, which take
     * 100 bytes.
     */
    int[] tileDataOffsets = { 6008, 12708, 19408, 26108, 32808, 39508 };
    /**
     * The objects block runs up to the next level's map: 596 bytes for levels 0 to 4.
     */
    int[] spawnOffsets = { 6108, 12808, 19508, 26208, 32908, 39608 };

    // ----- Object sprites (index 0..22) and their frames (0..39) -----
    int[] frameWidth = {
        23, 23, 16, 16, 16, 16, 6, 16, 16, 14, 16, 16, 16, 16, 16, 16,
        16, 16, 31, 24, 81, 40, 40
    };
    int[] frameHeight = {
        27, 27, 16, 20, 20, 12, 6, 16, 16, 14, 16, 16, 16, 16, 16, 16,
        16, 16, 42, 24, 42, 40, 42
    };
    /** Index into hudIcons */
    int[] imageIndex = { 2, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 6, 0 };
    /**
     * A type's frames start at frameStart and run for animLength entries of drawOffsetX/Y. Type 9
     * uses frames 17 to 26.
     */
    short[] frameStart = {
        0, 0, 0, 3, 5, 7, 9, 13, 15, 17, 27, 28, 29, 30, 31, 32,
        33, 34, 35, 0, 37, 0, 39
    };
    int[] animLength = { 1, 1, 1, 2, 2, 1, 4, 2, 2, 10, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 2, 1 };
    /** Frame position in the objects sheet */
    int[] drawOffsetX = {
        152, 152, 152, 0, 16, 32, 48, 152, 152, 128, 134, 140, 146, 64, 80, 96,
        112, 0, 14, 28, 42, 56, 70, 84, 98, 112, 126, 140, 156, 172, 188, 204,
        220, 236, 252, 0, 152, 31, 152, 112
    };
    int[] drawOffsetY = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        20, 20, 20, 36, 0, 36, 0, 36
    };

    // ----- Particles (type 0..13) and their frames -----
    int[] PARTICLE_FIRST_FRAME = { 0, 2, 5, 7, 9, 12, 13, 15, 17, 21, 23, 24, 28, 31 };
    /**
     * Each type's first frame is the previous first frame plus its count, ending at 34, the length
     * of FRAME_X_OFFSET. Keep these tables in step.
     */
    int[] PARTICLE_FRAME_COUNT = { 2, 3, 2, 2, 3, 1, 2, 2, 4, 2, 1, 4, 3, 3 };
    int[] PARTICLE_WIDTH = { 3, 6, 3, 4, 16, 1, 4, 4, 8, 4, 8, 8, 5, 5 };
    /**
     * Every particle is square: width and height match entry for entry.
     */
    int[] PARTICLE_HEIGHT = { 3, 6, 3, 4, 16, 1, 4, 4, 8, 4, 8, 8, 5, 5 };
    int[] PARTICLE_IMAGE = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * A type's frames sit side by side on row 78, spaced by its width. Type 4, 16 wide, sits at
     * 38, 54 and 70.
     */
    int[] FRAME_X_OFFSET = {
        0, 3, 6, 12, 18, 24, 27, 30, 34, 38, 54, 70, 86, 87, 91, 95,
        99, 103, 111, 119, 127, 135, 139, 143, 151, 159, 167, 175, 183, 188, 193, 198,
        203, 208
    };
    int[] FRAME_Y_OFFSET = {
        78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78,
        78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78, 78,
        78, 78
    };

    // ----- Tiles, weapons, messages, images, fonts -----
    /** Tile ids of a strip, across its width */
    byte[] VERTICAL_STRIP_TILES = { -117, -116, -117 };
    /**
     * Java bytes are signed; read unsigned, -117 and -116 are 139 and 140.
     */
    byte[] HORIZONTAL_STRIP_TILES = { -117, -116, -117 };
    /** Damage of weapon 0, weapon 1 and the grenade blast */
    int[] damageTable = { 1, 2, 30 };
    /** Firing range of a spawned soldier */
    byte[] rangeTable = { 40, 48, 56, 64, 72, 80, 88, 96 };
    /** Speaker of each message trigger's message */
    byte[] soundIds = { 1, 1, 0, 2, 1, 0, 1, 2, 1, 2, 0, 1, 1, 0, 2, 1, 1 };
    /** Images loaded into GameScreen.hudIcons; [1] holds the HUD marks. */
    String[] hudIconNames = { "objects", "hud", "soldier", "sniper", "drone", "turret", "walker" };
    /** Glyph widths of fnt_b.png, from ASCII 32 */
    byte[] boldFontWidths = {
        4, 5, 5, 8, 7, 9, 8, 3, 5, 5, 5, 8, 4, 4, 4, 4,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 8, 8, 8, 6,
        9, 7, 7, 7, 8, 7, 7, 8, 8, 4, 4, 7, 6, 9, 8, 8,
        7, 8, 7, 7, 7, 8, 7, 10, 7, 7, 7, 5, 4, 5, 8, 5
    };
    /** Glyph widths of fnt_s.png, from ASCII 32 */
    byte[] smallFontWidths = {
        4, 4, 5, 8, 6, 9, 7, 3, 4, 4, 5, 8, 4, 4, 4, 4,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 8, 8, 8, 5,
        9, 7, 7, 7, 7, 6, 6, 7, 7, 3, 3, 6, 6, 8, 7, 7,
        6, 7, 7, 6, 6, 7, 7, 9, 7, 6, 7, 4, 4, 4, 8, 5
    };
    /** Glyph widths of fnt_chip.png, from ASCII 32 */
    byte[] chipFontWidths = {
        3, 4, 4, 7, 6, 8, 7, 3, 4, 4, 5, 7, 3, 4, 3, 3,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 7, 7, 7, 5,
        8, 6, 6, 6, 7, 6, 5, 7, 6, 3, 3, 6, 5, 7, 6, 7,
        5, 7, 6, 6, 5, 6, 6, 8, 6, 5, 6, 4, 3, 4, 7, 5
    };
}
