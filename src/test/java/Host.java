import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots the MIDlet in MicroEmulator's own context with no window, as org.microemu.app.Headless does,
 * and drives its canvas: keys through keyPressed/keyReleased, frames through paint.
 */
final class Host {
    /**
     * These go straight to keyPressed, so they must be the codes the screen itself tests for.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Same values as MIDP's Canvas.KEY_NUM0 and KEY_POUND, the ASCII '0' and '#'.
     */
    static final int KEY_0 = 48, KEY_HASH = 35;
    static RogueTrooper midlet;
    static GameScreen screen;
    static Image canvas;

    interface Condition {
        boolean holds();
    }

    static void boot() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Game resources are read from the test classpath through Host's class loader.
            public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        // With the system class loader the test and the MIDlet share one copy of each class. That
        // lets the cast below work and makes statics such as GameScreen.state the game's own.
        // "memory" keeps record stores off disk.
        List params = new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory", "RogueTrooper"}));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = (RogueTrooper) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        // Same size as the screen; pixel and the tests' text-area checks read from this image.
        canvas = Image.createImage(128, 160);
    }

    /** Stops the MIDlet's own loop so that each frame is one paint from the test. */
    static void takeFrames() throws Exception {
        screen.pauseGame();
        // Gives the loop thread time to finish its current frame before the test starts painting.
        Thread.sleep(300);
    }

    /**
     * Boots, picks English with sound off, waits for the main menu, then takes play, new game and
     * the default name: the first briefing.
     */
    static void bootToFirstBriefing() throws Exception {
        boot();
        takeFrames();
        press(FIRE);
        press(LEFT_SOFT);
        // The splash screens need real time to pass, hence within rather than until.
        if (!within(() -> screen.state == 4, 30000)) {
            throw new AssertionError("no main menu");
        }
        press(FIRE);
        press(FIRE);
        press(LEFT_SOFT);
    }

    /** Puts the player's feet at a world position, as a long walk would. */
    static void place(int x, int y) {
        GameScene.playerWorldX = x;
        GameScene.playerWorldY = y;
        GameScene.playerSprite.posX = x;
        GameScene.playerSprite.posY = y;
        // The camera is recomputed now so the next paint already shows the new place. The two
        // frames let the game react to the new spot.
        TileMap.updateCamera(true);
        frames(2);
    }

    static Sprite find(int type) {
        return find(type, -1);
    }

    /** The first live object of the type, with the given count unless count is -1. */
    static Sprite find(int type, int count) {
        for (int i = 0; i < GameScreen.entities.length; i++) {
            Sprite s = GameScreen.entities[i];
            // 101 is the state of a killed object. Every slot must hold a Sprite, as s is read
            // with no null check.
            if (s.type == type && s.state != 101 && (count == -1 || s.count == count)) {
                return s;
            }
        }
        return null;
    }

    static void frame() {
        screen.paint(canvas.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void press(int keyCode) {
        // One frame with the key down and one after release, so a press costs two frames and the
        // game sees both edges.
        screen.keyPressed(keyCode);
        frame();
        screen.keyReleased(keyCode);
        frame();
    }

    static void hold(int keyCode, int count) {
        screen.keyPressed(keyCode);
        frames(count);
        // No frame runs after the release; the game sees it on the next frame.
        screen.keyReleased(keyCode);
    }

    /** Runs frames until the condition holds; false when it still fails after maxFrames. */
    static boolean until(Condition condition, int maxFrames) {
        // The condition is checked before each frame, so no frame runs when it already holds.
        for (int i = 0; i < maxFrames && !condition.holds(); i++) {
            frame();
        }
        return condition.holds();
    }

    /** Runs a frame every 20 ms until the condition holds; false when it still fails after millis. */
    static boolean within(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            frame();
            Thread.sleep(20);
        }
        return condition.holds();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so compare with 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }
}
