/*
 * Drives one booted MIDlet through its menus with key presses and single painted frames, asserting
 * GameScreen's state number after each step. JUnit runs the tests in name order, and they share
 * the static screen and its save slots, so each test starts where the one before it stopped. Slots
 * filled by t07 to t09 change the paths later tests take. t12 destroys the MIDlet, so it has to
 * stay last. newGame and quitToMenu are the shared routes from the main menu (state 4) into play
 * (state 5) and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs, in the order a player meets them, on one booted MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Frame count that the MIDlet's own loop reached in the first second after boot, before
     * takeFrames paused it.
     */
    private static int framesBeforeTakeover;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
        // The loop runs on its own here, so a frame count above zero shows that start launched it.
        // After takeFrames, every frame comes from Host.frame.
        Thread.sleep(1000);
        framesBeforeTakeover = GameScreen.frameCount;
        Host.takeFrames();
    }

    private static GameScreen screen() {
        return Host.screen;
    }

    /** From the main menu, keeping the name the entry holds, through a new game's briefing and level loading into play. */
    private static void newGame() {
        Host.press(Host.FIRE);
        // State 6 only appears once a save exists. DOWN, FIRE takes its second entry, the one that
        // leads to name entry.
        if (screen().state == 6) {
            Host.press(Host.DOWN);
            Host.press(Host.FIRE);
        }
        // State 19 appears once three slots are used. FIRE picks the first slot, and DOWN, FIRE
        // answers the overwrite question (26) with its second choice, which t09 shows leads on to
        // name entry.
        if (screen().state == 19) {
            Host.press(Host.FIRE);
            Host.press(Host.DOWN);
            Host.press(Host.FIRE);
        }
        // LEFT_SOFT accepts whatever name the entry holds and opens the briefing (13). The second
        // LEFT_SOFT starts loading, which may take up to 60 frames to reach play.
        assertEquals(12, screen().state);
        Host.press(Host.LEFT_SOFT);
        assertEquals(13, screen().state);
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.until(() -> screen().state == 5, 60));
    }

    /** Pause, quit, yes: back to the main menu. */
    private static void quitToMenu() {
        // LEFT_SOFT in play opens the pause menu (18). DOWN, FIRE asks for confirmation (35), and
        // the second answer there returns to the main menu within five frames.
        Host.press(Host.LEFT_SOFT);
        assertEquals(18, screen().state);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(35, screen().state);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(Host.until(() -> screen().state == 4, 5));
    }

    @Test
    public void t01_startRunsTheLoopOnTheLanguageScreen() {
        assertTrue(framesBeforeTakeover > 3);
        assertEquals(27, screen().state);
    }

    @Test
    public void t02_languageIsPickedAndItsTextsLoad() {
        // The second language has index 1. After it, RIGHT_SOFT on state 34 sets soundSetting to
        // 1. Text 19 holding that language's string shows that its text table was loaded.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(1, GameScreen.languageIndex);
        assertEquals(34, screen().state);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1, GameScreen.soundSetting);
        assertEquals(2, screen().state);
        assertTrue(Host.until(() -> screen().state == 3, 40));
        assertEquals("JOUER", GameScreen.texts[19]);
    }

    @Test
    public void t03_splashScreensLeadToTheMainMenu() throws Exception {
        // Uses within, which paints a frame every 20 ms for up to eight seconds, so the step from
        // the splash states to state 4 gets real time as well as frames.
        assertTrue(Host.within(() -> screen().state == 4, 8000));
    }

    @Test
    public void t04_mainMenuMovesSelectsAndGoesBack() {
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(7, screen().state);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, screen().state);
        // On returning to state 4, UP then FIRE opens state 37, the same confirmation that t12
        // answers with DOWN, FIRE to exit. FIRE alone takes its first choice and stays in the
        // menu.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(37, screen().state);
        Host.press(Host.FIRE);
        assertEquals(4, screen().state);
    }

    @Test
    public void t05_optionsSwitchSoundEffectsAndShowScoresAndCredits() {
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(10, screen().state);
        // UP, FIRE on state 10 turns sound effects off and returns to the options list (7).
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(0, GameScreen.soundEnabled);
        assertEquals(7, screen().state);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(16, screen().state);
        // Each RIGHT_SOFT goes back one level: from 16 or 8 to the options list, and from 7 to the
        // main menu.
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(8, screen().state);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(7, screen().state);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, screen().state);
    }

    @Test
    public void t06_aboutAndHelpPagesTurn() {
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(14, screen().state);
        Host.press(Host.RIGHT_SOFT);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(15, screen().state);
        // The band is captured on help state 15. RIGHT must change it, and LEFT must restore
        // exactly the same pixels, so a page turn both ways is checked.
        int[] first = textArea();
        Host.press(Host.RIGHT);
        assertFalse(java.util.Arrays.equals(first, textArea()));
        Host.press(Host.LEFT);
        assertTrue(java.util.Arrays.equals(first, textArea()));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, screen().state);
    }

    private static int[] textArea() {
        // Paints a fresh frame, then copies the 128×90 block that starts at row 49, which is
        // 11,520 pixels. Arrays.equals then fails if any one of them differs.
        Host.frame();
        int[] rgb = new int[128 * 90];
        Host.canvas.getRGB(rgb, 0, 128, 0, 49, 128, 90);
        return rgb;
    }

    @Test
    public void t07_newGameWithNoNameTakesTheDefaultAndLoadsTheLevel() {
        // With no saves yet, the first entry leads through state 25 straight to name entry.
        Host.press(Host.FIRE);
        assertEquals(25, screen().state);
        Host.press(Host.FIRE);
        assertEquals(12, screen().state);
        GameScreen.texts[49] = "|" + GameScreen.texts[49];
        Host.press(Host.LEFT_SOFT);
        assertEquals(13, screen().state);
        // An empty name is replaced by "PLR" in slot 0, and the save count goes up to 1.
        assertEquals("PLR", GameScreen.playerNames[0]);
        assertEquals(1, GameScreen.saveCount);
        // No key is pressed during these 30 frames, so the briefing band has to change on its own.
        int[] early = textArea();
        Host.frames(30);
        assertFalse(java.util.Arrays.equals(early, textArea()));
        Host.press(Host.LEFT_SOFT);
        // The briefing hands over to state 21, which reaches play within 60 frames.
        assertEquals(21, screen().state);
        assertTrue(Host.until(() -> screen().state == 5, 60));
        assertEquals(0, GameScreen.levelIndex);
        quitToMenu();
    }

    @Test
    public void t08_nameEntryTypesDeletesAndCapsAtEightAndAClashGetsTheSlotNumber() {
        Host.press(Host.FIRE);
        assertEquals(6, screen().state);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(12, screen().state);
        // The entry starts from the kept name "PLR" with the cursor on A. Six presses add only
        // five letters, because the name stops at eight characters.
        for (int i = 0; i < 6; i++) {
            Host.press(Host.FIRE);
        }
        assertEquals("PLRAAAAA", GameScreen.playerName);
        // Three DOWN-and-RIGHT pairs reach the key that deletes the last character. One LEFT from
        // there reaches the key that appends a space.
        for (int i = 0; i < 3; i++) {
            Host.press(Host.DOWN);
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
        assertEquals("PLRAAAA", GameScreen.playerName);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals("PLRAAAA ", GameScreen.playerName);
        Host.press(Host.LEFT_SOFT);
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.until(() -> screen().state == 5, 60));
        quitToMenu();
        // newGame keeps "PLRAAAA " again, which clashes with slot 1. Slot 2 stores it with its
        // last character replaced by the slot number plus one, giving 3.
        newGame();
        quitToMenu();
        assertEquals("PLRAAAA ", GameScreen.playerNames[1]);
        assertEquals("PLRAAAA3", GameScreen.playerNames[2]);
        assertEquals(3, GameScreen.saveCount);
    }

    @Test
    public void t09_withThreeSlotsANewGameOverwritesOneAfterYes() {
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(19, screen().state);
        // With three slots in use, picking the second slot asks for overwrite confirmation (26).
        // FIRE refuses and returns to the main menu, and the repeated path answers yes, which
        // reuses slot 1 without raising the count.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(26, screen().state);
        Host.press(Host.FIRE);
        assertEquals(4, screen().state);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(12, screen().state);
        assertEquals(1, GameScreen.currentSlot);
        Host.press(Host.LEFT_SOFT);
        // The clash is resolved the same way: slot index 1 plus one gives the final character 2.
        assertEquals("PLRAAAA2", GameScreen.playerNames[1]);
        assertEquals(3, GameScreen.saveCount);
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.until(() -> screen().state == 5, 60));
        quitToMenu();
    }

    @Test
    public void t10_aSavedSlotContinuesAtItsLevel() {
        // Stores level 4 for slot 2 directly. FIRE on state 6 then lists the slots (17), and DOWN,
        // DOWN picks the third slot, whose briefing must open at that level.
        GameScreen.savedLevels[2] = 4;
        Host.press(Host.FIRE);
        assertEquals(6, screen().state);
        Host.press(Host.FIRE);
        assertEquals(17, screen().state);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(13, screen().state);
        assertEquals(2, GameScreen.currentSlot);
        assertEquals(4, GameScreen.levelIndex);
        Host.press(Host.LEFT_SOFT);
        assertTrue(Host.until(() -> screen().state == 5, 60));
        quitToMenu();
    }

    @Test
    public void t11_suspendParksAMenuBehindTheResumeScreen() throws Exception {
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(7, screen().state);
        // Suspending while in a menu parks it behind state 24. startApp restarts the loop, so
        // frames advance without the test painting them.
        Host.midlet.pauseApp();
        assertEquals(24, screen().state);
        int frames = GameScreen.frameCount;
        Host.midlet.startApp();
        Thread.sleep(500);
        assertTrue(GameScreen.frameCount > frames);
        // Stops the restarted loop again, so that FIRE on the resume screen can be followed frame
        // by frame back to the parked options list.
        Host.takeFrames();
        Host.press(Host.FIRE);
        assertEquals(7, screen().state);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, screen().state);
    }

    @Test
    public void t12_exitAfterYesDestroysTheMidlet() throws Exception {
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals(37, screen().state);
        Host.press(Host.DOWN);
        // DOWN, FIRE takes the exit choice. The loop thread is restarted, and after one second the
        // texts are released and the bridge no longer reports this MIDlet.
        Host.press(Host.FIRE);
        screen().startThread();
        Thread.sleep(1000);
        assertNull(GameScreen.texts);
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
