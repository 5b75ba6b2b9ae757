/*
 * Plays one new game on one booted MIDlet, from level 0 to the end screen. BeforeClass boots to
 * the first briefing and starts level 0. The tests then run in name order: walking, shooting,
 * grenades, a fight, switches, the field menu, pause and suspend, exits level by level, death and
 * the end screen. Each test depends on the position, ammo, score, level and save slot the previous
 * one left, so skipping or reordering a test breaks the ones after it. Moves mostly use
 * Host.place, which puts the feet on objects found by type with Host.find. The checks read the
 * state numbers and static fields of GameScreen and GameScene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play jobs, from a new game's first level to the end screen, on one booted MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.bootToFirstBriefing();
        startLevel();
    }

    /** From a briefing through level loading to the end of the entrance walk. */
    private static void startLevel() {
        // Every level is entered from its briefing (13). Play (5) comes within 60 frames, and
        // GameScene state 2 within 80 more marks the end of the entrance walk.
        assertEquals(13, Host.screen.state);
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.until(() -> Host.screen.state == 5, 60));
        assertTrue(Host.until(() -> GameScene.state == 2, 80));
    }

    /** Stands at a switch, presses fire and holds still until the bar runs out. */
    private static void holdSwitch(Sprite button) {
        // Puts the feet 4 pixels right of and below the switch's position. FIRE there starts the
        // hold (scene state 4), and no key is pressed while up to 250 frames pass.
        Host.place(button.posX + 4, button.posY + 4);
        Host.press(Host.FIRE);
        assertEquals(4, GameScene.state);
        assertTrue(Host.until(() -> GameScene.state != 4, 250));
    }

    /** Walks onto the exit, then goes from the statistics to the next briefing. */
    private static void takeExit() {
        // Object type 23 is the exit. Standing 4 right and 8 below its position brings up the
        // statistics (30) within five frames, and LEFT_SOFT leads to the next briefing that
        // startLevel expects.
        Sprite exit = Host.find(23);
        Host.place(exit.posX + 4, exit.posY + 8);
        assertTrue(Host.until(() -> Host.screen.state == 30, 5));
        Host.press(Host.LEFT_SOFT);
    }

    @Test
    public void t01_entranceWalkThenWallsStopTheWalkAndTheCameraFollows() {
        assertEquals(0, GameScreen.levelIndex);
        // Level 0's entrance walk faces down (LEVEL_FACING[0] is 4, and CUTSCENE_DY[4] is 1). The
        // feet must therefore be below 3*16+26+40 = 114.
        assertTrue(GameScene.playerWorldY > 3 * 16 + 26 + 40);
        int cameraX = TileMap.getCameraScreenX();
        Host.hold(Host.RIGHT, 80);
        assertTrue(GameScene.playerWorldX > 4 * 16 + 70);
        assertTrue(TileMap.getCameraScreenX() > cameraX);
        // Walking left stops at x = 32, the left edge of tile column 2, however many frames the
        // key is held.
        Host.hold(Host.LEFT, 200);
        assertEquals(2 * 16, GameScene.playerWorldX);
    }

    @Test
    public void t02_fireShootsAndKeyZeroSwitchesAutoFire() {
        short shots = GameScreen.shotsFired;
        Host.press(Host.FIRE);
        assertEquals(shots + 1, GameScreen.shotsFired);
        // KEY_0 switches the scene to state 0, where holding a direction for 20 frames fires at
        // least three shots. A second KEY_0 returns to state 2.
        Host.press(Host.KEY_0);
        assertEquals(0, GameScene.state);
        shots = GameScreen.shotsFired;
        Host.hold(Host.DOWN, 20);
        assertTrue(GameScreen.shotsFired >= shots + 3);
        Host.press(Host.KEY_0);
        assertEquals(2, GameScene.state);
    }

    @Test
    public void t03_grenadesNeedAmmoFromAPickup() {
        // With no grenade ammo, # throws nothing.
        Host.press(Host.KEY_HASH);
        assertFalse(GameScene.shotActive);
        // The pickup of type 14 with count 2 sets ammo to 5 within three frames. The 20 frames
        // that follow pass before the throw, which uses one of the five.
        Sprite ammo = Host.find(14, 2);
        Host.place(ammo.posX, ammo.posY);
        assertTrue(Host.until(() -> GameScene.ammo == 5, 3));
        Host.frames(20);
        Host.press(Host.KEY_HASH);
        assertTrue(GameScene.shotActive);
        assertEquals(4, GameScene.ammo);
        assertTrue(Host.until(() -> GameScene.shotExploded, 30));
    }

    @Test
    public void t04_soldiersShootThePlayerAndDieForScore() {
        Sprite soldier = Host.find(4);
        int score = GameScreen.score;
        // LEFT first turns the player left, so that after being placed 70 pixels right of the
        // soldier, the shots travel toward it.
        Host.press(Host.LEFT);
        Host.place(soldier.posX + 70, soldier.posY);
        assertTrue(Host.until(() -> GameScene.health < 40, 400));
        assertEquals(0x4444FF, Host.pixel(GameScreen.canvasWidth / 2 - 18, 3));
        // State 101 is the state Host.find treats as no longer live. Each press fires once, for at
        // most 400 shots, and the kill must add exactly 25 to the score.
        for (int i = 0; i < 400 && soldier.state != 101; i++) {
            Host.press(Host.FIRE);
        }
        assertEquals(101, soldier.state);
        assertEquals(score + 25, GameScreen.score);
    }

    @Test
    public void t05_aHeldSwitchShowsTheAlarmAndOpensTheDoor() {
        Sprite door = Host.find(2);
        // Tile row just below the door's position. For example, posY 100 gives 100 >> 4 = 6, plus
        // 1, which is row 7. That tile is occupied until the switch opens the door.
        int doorRow = (door.posY >> 4) + 1;
        assertTrue(TileMap.isOccupied(TileMap.getTile(door.posX >> 4, doorRow)));
        holdSwitch(Host.find(6));
        // Releasing the switch moves the scene to state 3. The door tile must clear within 40
        // frames, and normal play (2) must return within 80.
        assertEquals(3, GameScene.state);
        assertTrue(Host.until(() -> !TileMap.isOccupied(TileMap.getTile(door.posX >> 4, doorRow)), 40));
        assertTrue(Host.until(() -> GameScene.state == 2, 80));
    }

    @Test
    public void t06_fieldMenuLaunchesAndRecallsTheDroneRunsTheScannerAndShowsTheMap() {
        // RIGHT_SOFT opens the field menu (29), which starts at its top entry each time, as the
        // repeated DOWN, FIRE shows. The second entry launches the drone and then recalls it, and
        // the third runs the scanner.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(29, Host.screen.state);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(5, Host.screen.state);
        assertTrue(GameScene.droneOut);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertFalse(GameScene.droneOut);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(GameScene.scannerActive);
        assertTrue(Host.until(() -> !GameScene.scannerActive, 100));
        Host.press(Host.RIGHT_SOFT);
        // From the top entry, UP reaches the map entry, which sets scene state 5.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(5, GameScene.state);
        Host.frame();
        int ground = 0;
        // Counts pixels of the ground colour in rows 12 to 159 across all 128 columns. More than
        // 1,000 of those 18,944 pixels must match.
        for (int y = 12; y < 160; y++) {
            for (int x = 0; x < 128; x++) {
                ground += Host.pixel(x, y) == 0x3C5C2D ? 1 : 0;
            }
        }
        assertTrue(ground > 1000);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(2, GameScene.state);
    }

    @Test
    public void t07_pauseTogglesSoundAndContinuesOrKeepsPlayingAfterNo() {
        Host.press(Host.LEFT_SOFT);
        assertEquals(18, Host.screen.state);
        int sound = GameScreen.soundEnabled;
        // UP, FIRE in the pause menu toggles sound. UP, FIRE again asks for confirmation (35),
        // where FIRE takes the first answer back to 18, and FIRE on 18 continues play.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(1 - sound, GameScreen.soundEnabled);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(35, Host.screen.state);
        Host.press(Host.FIRE);
        assertEquals(18, Host.screen.state);
        Host.press(Host.FIRE);
        assertEquals(5, Host.screen.state);
    }

    @Test
    public void t08_suspendDuringPlayParksItBehindThePause() throws Exception {
        // Suspending during play parks it behind the pause menu, so after the loop is stopped
        // again, FIRE resumes play.
        Host.midlet.pauseApp();
        assertEquals(18, Host.screen.state);
        Host.midlet.startApp();
        Thread.sleep(300);
        Host.takeFrames();
        Host.press(Host.FIRE);
        assertEquals(5, Host.screen.state);
    }

    @Test
    public void t09_theExitEndsTheLevelWithStatisticsThenTheNextBriefing() {
        takeExit();
        assertEquals(1, GameScreen.levelIndex);
        // Slot 0 records the level that comes next.
        assertEquals(1, GameScreen.savedLevels[0]);
        startLevel();
        assertEquals(48, TileMap.mapWidth);
    }

    @Test
    public void t10_aSwitchUnlocksTheExitAndLevelThreeIsSkipped() {
        // An exit in state 0 cannot be taken. The switch that unlocks it is the live type 6 whose
        // targetId equals the exit's ownerId, and once it is held the exit reaches state 100.
        Sprite exit = Host.find(23);
        assertEquals(0, exit.state);
        Sprite unlock = null;
        for (int i = 0; i < GameScreen.entities.length; i++) {
            Sprite s = GameScreen.entities[i];
            if (s.type == 6 && s.state != 101 && s.targetId == exit.ownerId) {
                unlock = s;
            }
        }
        holdSwitch(unlock);
        assertTrue(Host.until(() -> exit.state == 100, 60));
        Host.until(() -> GameScene.state == 2, 80);
        takeExit();
        assertEquals(2, GameScreen.levelIndex);
        startLevel();
        assertTrue(GameScreen.mapOffline);
        // The exit on level 2 leads to level 4, because level 3 is passed over.
        takeExit();
        assertEquals(4, GameScreen.levelIndex);
        startLevel();
        takeExit();
        assertEquals(5, GameScreen.levelIndex);
        startLevel();
    }

    @Test
    public void t11_deathEndsTheGameAndAQualifyingScoreEntersTheTable() {
        // Raises the score so that it enters the top table. Standing 30 right of and 10 above the
        // type 27 boss puts the scene into state 6 within three frames.
        GameScreen.addScore(9600);
        Sprite boss = Host.find(27);
        Host.place(boss.posX + 30, boss.posY - 10);
        assertTrue(Host.until(() -> GameScene.state == 6, 3));
        int score = GameScreen.score;
        assertTrue(Host.until(() -> Host.screen.state == 16, 80));
        // The first table row must hold slot 0's name and the score read when the scene entered
        // state 6.
        assertEquals(GameScreen.playerNames[0], GameScreen.topNames[0]);
        assertEquals(score, GameScreen.topScores[0]);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, Host.screen.state);
    }

    @Test
    public void t12_theLastLevelsExitShowsTheEndScreen() {
        // From the main menu, FIRE, FIRE, FIRE goes through state 6 and the slot list, then
        // continues slot 0, whose saved level is 5.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        startLevel();
        assertEquals(5, GameScreen.levelIndex);
        Sprite exit = Host.find(23);
        Host.place(exit.posX + 4, exit.posY + 8);
        // The exit on the last level opens state 20 instead of the statistics.
        assertTrue(Host.until(() -> Host.screen.state == 20, 5));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, Host.screen.state);
    }

    @Test
    public void t13_theSpecialNameUnlocksTheLevelPicker() {
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(12, Host.screen.state);
        // Three DOWN-and-RIGHT pairs reach the delete key, and eight presses clear the name. Three
        // UP-and-LEFT pairs return to A.
        for (int i = 0; i < 3; i++) {
            Host.press(Host.DOWN);
            Host.press(Host.RIGHT);
        }
        for (int i = 0; i < 8; i++) {
            Host.press(Host.FIRE);
        }
        for (int i = 0; i < 3; i++) {
            Host.press(Host.UP);
            Host.press(Host.LEFT);
        }
        String name = "MARSHALL";
        for (int i = 0; i < name.length(); i++) {
            // Letters sit eight to a row from A. For example, M gives 12 steps, which is one DOWN
            // and four RIGHT. S gives 18, which is two DOWN and two RIGHT. The cursor goes back to
            // A after each letter.
            int steps = name.charAt(i) - 'A';
            for (int j = 0; j < steps / 8; j++) {
                Host.press(Host.DOWN);
            }
            for (int j = 0; j < steps % 8; j++) {
                Host.press(Host.RIGHT);
            }
            Host.press(Host.FIRE);
            for (int j = 0; j < steps / 8; j++) {
                Host.press(Host.UP);
            }
            for (int j = 0; j < steps % 8; j++) {
                Host.press(Host.LEFT);
            }
        }
        assertEquals(name, GameScreen.playerName);
        Host.press(Host.LEFT_SOFT);
        assertEquals(13, Host.screen.state);
        // With this name accepted, RIGHT on the briefing steps the level 0, 1, 2, 4, skipping 3,
        // and LEFT steps back to 2.
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals(4, GameScreen.levelIndex);
        Host.press(Host.LEFT);
        assertEquals(2, GameScreen.levelIndex);
        startLevel();
        assertEquals(2, GameScreen.levelIndex);
    }
}
