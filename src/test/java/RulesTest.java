import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on: play rules first on a loaded level, then the map, route and input rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    private static final byte FLOOR = -124, WALL = -122;

    /**
     * One boot serves every test; with NAME_ASCENDING the a-tests run in order on the same level,
     * each starting where the last one left it.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Host.bootToFirstBriefing();
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.until(() -> GameScene.state == 2, 150));
    }

    /** Fires one bullet and runs frames until no player bullet is left in flight. */
    private static void fireOnce() {
        Host.press(Host.FIRE);
        Host.until(() -> {
            // Twelve player bullet slots; fireOnce is done only when all of them are idle.
            for (int i = 0; i < 12; i++) {
                if (GameScene.bulletActive[i]) {
                    return false;
                }
            }
            return true;
        }, 40);
    }

    @Test
    public void a1_bulletsDamageByWeaponButNotArmourWhichOnlyTheBlastHurts() {
        Sprite barrel = Host.find(29);
        Host.place(barrel.posX + 18, barrel.posY + 112);
        Host.press(Host.LEFT);
        Sprite soldier = Host.find(4);
        soldier.state = 109;
        // Without this the timer could run out and change the soldier's state before the asserts.
        soldier.timer = Long.MAX_VALUE;
        soldier.posX = GameScene.playerWorldX - 60;
        soldier.posY = GameScene.playerWorldY;
        GameScene.weaponType = 0;
        fireOnce();
        // Two weapon-0 hits leave the soldier in 109, but one weapon-1 hit moves it to 101.
        fireOnce();
        assertEquals(109, soldier.state);
        GameScene.weaponType = 1;
        fireOnce();
        assertEquals(101, soldier.state);
        Host.press(Host.UP);
        Host.place(barrel.posX + 18, barrel.posY + 114);
        Host.frames(10);
        short shown = Sprite.targetX;
        fireOnce();
        assertTrue(Sprite.soundPlayed);
        // A bullet on the barrel plays a sound but leaves targetX as shown.
        assertEquals(shown, Sprite.targetX);
        GameScene.ammo = 5;
        Host.frames(10);
        Host.press(Host.KEY_HASH);
        assertTrue(GameScene.shotActive);
        assertTrue(Host.until(() -> !GameScene.shotActive, 40));
        // Only the blast lowers targetX, by 30 from 90.
        assertEquals(90 - 30, Sprite.targetX);
    }

    @Test
    public void a2_aHitOrKeyZeroBreaksTheSwitchHold() {
        Sprite button = Host.find(6);
        Host.place(button.posX + 4, button.posY + 4);
        Host.press(Host.FIRE);
        assertEquals(4, GameScene.state);
        assertEquals(104, button.state);
        // Damage alone ends the hold; the next frame puts the button back to 100.
        GameScene.takeDamage((short) 2);
        Host.frame();
        assertEquals(100, button.state);
        assertEquals(2, GameScene.state);
        Host.frames(10);
        Host.press(Host.FIRE);
        assertEquals(104, button.state);
        Host.press(Host.KEY_0);
        assertEquals(100, button.state);
        Host.frames(10);
        Host.press(Host.FIRE);
        // An unbroken hold leaves state 4 within 250 frames, with the button ending at 106.
        assertTrue(Host.until(() -> GameScene.state != 4, 250));
        assertEquals(106, button.state);
    }

    @Test
    public void a3_aScoreBelowTheTableEndsInGameOverAndAHigherOneIsInsertedInOrder() {
        // Cloned because the losing game must leave the table exactly as it was.
        int[] before = GameScreen.topScores.clone();
        GameScene.takeDamage((short) 40);
        assertTrue(Host.until(() -> Host.screen.state == 28, 80));
        assertArrayEquals(before, GameScreen.topScores);
        Host.press(Host.FIRE);
        Host.frame();
        assertEquals(4, Host.screen.state);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.until(() -> GameScene.state == 2, 150));
        // 8000 ranks third, so old entries two and three move down and the last one drops off.
        GameScreen.addScore(8000);
        GameScene.takeDamage((short) 40);
        assertTrue(Host.until(() -> Host.screen.state == 16, 80));
        assertArrayEquals(new int[] {before[0], before[1], 8000, before[2], before[3]},
                new int[] {GameScreen.topScores[0], GameScreen.topScores[1], GameScreen.topScores[2],
                    GameScreen.topScores[3], GameScreen.topScores[4]});
    }

    @Test
    public void a4_savesAndScoresRoundTripThroughTheRecordStore() {
        SaveData.saveGame();
        String name = GameScreen.playerNames[0];
        int score = GameScreen.topScores[2];
        GameScreen.playerNames[0] = "";
        GameScreen.topScores[2] = 0;
        // Blanked so only loadGame can restore them; saveCount going from 0 to 1 shows the load
        // ran.
        GameScreen.saveCount = 0;
        SaveData.loadGame();
        assertEquals(1, GameScreen.saveCount);
        assertEquals(name, GameScreen.playerNames[0]);
        assertEquals(score, GameScreen.topScores[2]);
    }

    @Test
    public void b1_runLengthDataDecodesRunsAndLiteralsUpToTheEndMark() {
        new TileMap((byte) 0);
        // 5 is a literal, 127 then 3 is a run of three -126, and -128 ends the data, so 4 tiles
        // are written and tile 4 stays 0.
        assertEquals(4, TileMap.loadTiles(new byte[] {5, 127, 3, -126, -128}));
        assertArrayEquals(new byte[] {5, -126, -126, -126, 0}, new byte[] {TileMap.tiles[0], TileMap.tiles[1],
            TileMap.tiles[2], TileMap.tiles[3], TileMap.tiles[4]});
        // 32 runs of 127 floor tiles fill 4064 slots; the 33 walls after them make 4097, one past
        // 64 x 64, so loadTiles returns 0 yet the last tile holds a wall.
        byte[] tooLong = new byte[32 * 3 + 32 + 2];
        for (int i = 0; i < 32; i++) {
            tooLong[3 * i] = 127;
            tooLong[3 * i + 1] = 127;
            tooLong[3 * i + 2] = FLOOR;
            tooLong[96 + i] = WALL;
        }
        tooLong[128] = WALL;
        tooLong[129] = -128;
        assertEquals(0, TileMap.loadTiles(tooLong));
        assertEquals(WALL, TileMap.tiles[64 * 64 - 1]);
    }

    /** A 64 x 64 map of floor in a ring of wall, with a wall down column 10 from row 15 to 20. */
    private static void walledMap() {
        new TileMap((byte) 0);
        TileMap.tiles = new byte[64 * 64];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                boolean wall = x == 0 || y == 0 || x == 63 || y == 63 || (x == 10 && y >= 15 && y <= 20);
                TileMap.tiles[y * 64 + x] = wall ? WALL : FLOOR;
            }
        }
        // Flags are indexed by tile + 127, so WALL (-122) uses index 5.
        TileMap.tileFlags[WALL + 127] = 2;
    }

    @Test
    public void b2_movingIntoAWallSnapsBesideItAndAFloorDownKeepsAFallSpeed() {
        walledMap();
        Sprite s = new Sprite((byte) 0);
        s.posX = 140;
        s.posY = 17 * 16;
        s.velocityX = 4;
        GameScreen.level.moveEntity(s, 15, 3);
        assertEquals(144, s.posX);
        GameScreen.level.moveEntity(s, 15, 3);
        // 148 would reach column 10, which starts at 160, so the sprite stays at 160 - 15 - 1 =
        // 144.
        assertEquals(10 * 16 - 15 - 1, s.posX);
        assertEquals(0, s.velocityX);
        s.velocityX = -3;
        s.posX = 178;
        GameScreen.level.moveEntity(s, 15, 3);
        // 175 lies in column 10, so the sprite snaps to its right edge, 176.
        assertEquals(11 * 16, s.posX);
        s.posX = 100;
        s.posY = 63 * 16 - 5;
        s.velocityY = 4;
        GameScreen.level.moveEntity(s, 15, 3);
        // 1003 + 4 reaches row 63, which starts at 1008, so the sprite stops at 1008 - 3 - 1 =
        // 1004.
        assertEquals(63 * 16 - 3 - 1, s.posY);
        assertEquals(1, s.velocityY);
    }

    @Test
    public void b3_routeSearchStepsAroundAWallAndGivesUpOnAWalledStartOrAWrapAcrossTheEdge() {
        walledMap();
        Sprite s = new Sprite((byte) 0);
        s.path = new Slot[30];
        Slot[] path = PathFinder.findPath(64, new Slot(19 * 64 + 9), new Slot(19 * 64 + 11), s);
        assertNotNull(path);
        assertEquals(19 * 64 + 11, path[s.pathLength - 1].id);
        int previous = 19 * 64 + 9;
        for (int i = 0; i < s.pathLength; i++) {
            assertTrue(TileMap.tiles[path[i].id] == FLOOR);
            assertTrue(Math.abs(path[i].id % 64 - previous % 64) <= 1 && Math.abs(path[i].id / 64 - previous / 64) <= 1);
            previous = path[i].id;
        }
        assertNotNull(PathFinder.findPath(64, new Slot(19 * 64 + 11), new Slot(19 * 64 + 12), s));
        assertEquals(1, s.pathLength);
        // The start tile is the wall itself.
        assertNull(PathFinder.findPath(64, new Slot(17 * 64 + 10), new Slot(17 * 64 + 12), s));
        // Index 10 * 64 - 1 is (63, 9), so these openings join columns 0 and 63 only through index
        // arithmetic; a route must not cross there.
        TileMap.tiles[10 * 64] = FLOOR;
        TileMap.tiles[9 * 64 + 63] = FLOOR;
        TileMap.tiles[10 * 64 + 63] = FLOOR;
        assertNull(PathFinder.findPath(64, new Slot(10 * 64), new Slot(10 * 64 + 62), s));
    }

    @Test
    public void c1_keyMaskTracksDirectionsDiagonalsAndSoftKeys() {
        BaseCanvas.keyMask = 0;
        Host.screen.keyPressed(Host.UP);
        Host.screen.keyPressed(Host.DOWN);
        // The later direction replaces the earlier one, and releasing it leaves no direction held.
        assertEquals(0x02, BaseCanvas.keyMask);
        Host.screen.keyReleased(Host.DOWN);
        assertEquals(0, BaseCanvas.keyMask);
        Host.screen.keyPressed('1');
        assertEquals(0x05, BaseCanvas.keyMask);
        Host.screen.keyPressed(Host.FIRE);
        assertEquals(0x15, BaseCanvas.keyMask);
        Host.screen.keyPressed(Host.LEFT_SOFT);
        // A soft key replaces the whole mask rather than adding to it.
        assertEquals(0x100, BaseCanvas.keyMask);
        Host.screen.keyPressed('#');
        Host.screen.keyReleased('#');
        assertEquals(0, BaseCanvas.keyMask);
        assertEquals(0, BaseCanvas.keyPending);
    }
}
