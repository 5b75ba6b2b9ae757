import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements Runnable {

    // --------------------------------------------------------
    // Key codes checked by keyPressed/keyReleased (12 keys: 1-9, *, 0, #)
    // --------------------------------------------------------
    public int[] keyCodes = new int[] { KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
            KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_NUM0, KEY_POUND };

    public int offsetX = 0;

    /** Value passed to initFonts */
    public int fontSize = 0;

    /** Game thread */
    public Thread thread = null;

    public int scrollX;
    public int scrollY;

    /** Current screen state, the menuTable row's first entry */
    public int state;

    /** Canvas size the game draws to */
    public int width;
    public int height;

    /** Row height of the system-font text, set by initFonts */
    public int rowHeight;

    // --------------------------------------------------------
    // Input state - set by keyPressed/keyReleased, read by game logic
    // --------------------------------------------------------

    /** Bitmask of currently held keys.
     *  Bit 0 = up (game action 1 / key 2)
     *  Bit 1 = down (game action 6 / key 8)
     *  Bit 2 = left (game action 2 / key 4)
     *  Bit 3 = right (game action 5 / key 6)
     *  Bit 4 = fire (game action 8 / key 5)
     *  Bit 5 = key *
     *  Bit 6 = key 0
     *  Bit 7 = key #
     *  Bit 8 = left softkey (-6)
     *  Bit 9 = right softkey (-7)
     */
    public static int keyMask = 0;

    /** Number of key press and repeat events while keys are held */
    public static int keyHoldCount = 0;

    /** Set to 1 when a key is pressed, reset when all keys are released */
    public static int keyPending = 0;

    /** Last raw key code seen by keyPressed */
    public static int lastKeyCode = 0;

    /** Current game-action code from getGameAction() */
    public static int gameActionCode = 0;

    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only drops the reference. The thread is not interrupted and runs until run() returns.
     */
    public final void stopThread() {
        thread = null;
    }

    /** Starts the game loop again after the host resumed the MIDlet. */
    public abstract void resumeGame();

    /** Stops the game loop while the host has the MIDlet paused. */
    public final void pauseGame() {
        stopThread();
    }

    public void run() {
    }

    /** Shown again after a hide: the loop that hideNotify stopped starts again. */
    public void onShow() {
        resumeGame();
    }
    
    /**
     * Final, so subclasses react to visibility through onShow instead.
     */
    public final void showNotify() {
       onShow();
    }

    public void hideNotify() {
       
    }
    
    /**
     * The input fields are static, so constructing any canvas clears input state shared by all
     * canvases.
     */
    public BaseCanvas() {
        offsetX = 0;
        fontSize = 0;
        thread = null;
        keyMask = 0;
        keyHoldCount = 0;
        keyPending = 0;
        lastKeyCode = 0;
        gameActionCode = 0;
        // Hide the system bar
        setFullScreenMode(true);
    }


    public void paint(Graphics g) {

    }

    /** Readies the full screen for system-font text, drawing nothing over what is there. */
    public final void drawBackdrop(Graphics g) {
        g.setClip(0, 0, width, height);
        useSmallFont(g);
    }

    /** Rule above a screen's title (y 34) and text (y 42). */
    public final void drawHeader(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x7CAE9C);
        g.drawLine(8, 30, width - 9, 30);
    }

    /** One-pixel frame around the screen, drawn last. */
    public final void drawOverlay(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x7CAE9C);
        g.drawRect(0, 0, width - 1, height - 1);
    }


    /**
     * The else-if order decides which meaning a key gets when its code and game action differ.
     * Fire and key 5 are tested first, then *, 0 and #, then directions.
     */
    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;

        // getGameAction throws IllegalArgumentException for a code the device does not recognise.
        // In that case gameActionCode keeps its previous value.
        try {
            // Soft keys skip getGameAction, so they never match a direction or fire.
            if (lastKeyCode == -6 || lastKeyCode == -7) {
                gameActionCode = 0;
            } else {
                gameActionCode = getGameAction(keyCode);
            }
        } catch (Exception e) {
        }

        if (lastKeyCode == keyCodes[4] || gameActionCode == FIRE) {
            keyMask |= 0x10; // key 5 / fire
        } else if (lastKeyCode == keyCodes[9]) {
            keyMask |= 0x20; // key *
        } else if (lastKeyCode == keyCodes[10]) {
            keyMask |= 0x40; // key 0
        } else if (lastKeyCode == keyCodes[11]) {
            keyMask |= 0x80; // key #
        } else if (lastKeyCode == keyCodes[1] || gameActionCode == UP) {
            // Each direction clears its opposite bit, so up and down, or left and right, are never
            // set together.
            keyMask = (keyMask & 0xFFFD) | 0x01; // up
        } else if (lastKeyCode == keyCodes[7] || gameActionCode == DOWN) {
            keyMask = (keyMask & 0xFFFE) | 0x02; // down
        } else if (lastKeyCode == keyCodes[3] || gameActionCode == LEFT) {
            keyMask = (keyMask & 0xFFF7) | 0x04; // left
        } else if (lastKeyCode == keyCodes[5] || gameActionCode == RIGHT) {
            keyMask = (keyMask & 0xFFFB) | 0x08; // right
        } else if (lastKeyCode == keyCodes[0]) {
            // Diagonals clear both opposite bits: 0xFFF5 clears down (bit 1) and right (bit 3)
            // before setting up+left (0x05).
            keyMask = (keyMask & 0xFFF5) | 0x05; // diagonal: up+left
        } else if (lastKeyCode == keyCodes[2]) {
            keyMask = (keyMask & 0xFFF9) | 0x09; // diagonal: up+right
        } else if (lastKeyCode == keyCodes[6]) {
            keyMask = (keyMask & 0xFFF6) | 0x06; // diagonal: down+left
        } else if (lastKeyCode == keyCodes[8]) {
            keyMask = (keyMask & 0xFFFA) | 0x0A; // diagonal: down+right
        } else if (lastKeyCode == -6) {
           // Soft keys replace the whole mask instead of OR-ing into it, which drops every key
           // still held.
           keyMask = 0x100;
        } else if (lastKeyCode == -7) {
           keyMask = 0x200;
        }

        // Cap hold count at max int
        keyHoldCount++;
        if (keyHoldCount > Integer.MAX_VALUE) {
            keyHoldCount = Integer.MAX_VALUE;
        }

        // Mark that input has been received
        keyPending = 1;
    }

    public final void keyRepeated(int keyCode) {
        keyHoldCount++;
        if (keyHoldCount > Integer.MAX_VALUE) {
            keyHoldCount = Integer.MAX_VALUE;
        }
    }
    
    public final void keyReleased(int keyCode) {
        // As in keyPressed; a code the device does not recognise releases no game action.
        try {
            if (keyCode == -6 || keyCode == -7) {
                gameActionCode = 0;
            } else {
                gameActionCode = getGameAction(keyCode);
            }
        } catch (Exception e) {
            gameActionCode = 0;
        }

        if (keyCode == keyCodes[4] || gameActionCode == FIRE) {
            keyMask &= 0xFFEF;
        } else if (keyCode == keyCodes[9]) {
            // Releasing any key other than fire or a soft key also clears both soft-key bits
            // (0x100, 0x200).
            keyMask &= 0xFFDF;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[10]) {
            keyMask &= 0xFFBF;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[11]) {
            keyMask &= 0xFF7F;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[1] || gameActionCode == UP) {
            keyMask &= 0xFFFE;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[7] || gameActionCode == DOWN) {
            keyMask &= 0xFFFD;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[3] || gameActionCode == LEFT) {
            keyMask &= 0xFFFB;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[5] || gameActionCode == RIGHT) {
            keyMask &= 0xFFF7;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[0]) {
            // Releasing a diagonal clears both of its bits; for key 1, 0xFFFA drops up and left.
            keyMask &= 0xFFFA;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[2]) {
            keyMask &= 0xFFF6;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[6]) {
            keyMask &= 0xFFF9;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == keyCodes[8]) {
            keyMask &= 0xFFF5;
            keyMask &= 0xFEFF;
            keyMask &= 0xFDFF;
        } else if (keyCode == -6) {
            keyMask &= 0xFEFF;
        } else if (keyCode == -7) {
            keyMask &= 0xFDFF;
        }

        // Cleared on every release, even when other keys remain in keyMask.
        lastKeyCode = 0;
        gameActionCode = 0;

        // If all keys released, reset input counters
        if (keyMask == 0) {
            keyHoldCount = 0;
            keyPending = 0;
        }
    }

    /**
     * position is only stored in fontSize. The three fonts share face and style and differ only in
     * system size.
     */
    public final void initFonts(int position) {
        fontSize = position;

        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeFontHeight = largeFont.getHeight();

        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        mediumFontHeight = mediumFont.getHeight();

        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFontHeight = smallFont.getHeight();
        rowHeight = smallFontHeight;
    }


    public static void drawString(Graphics g, String str, int x, int y, int color) {
        
        g.setColor(color);
        // MIDP treats anchor 0 as TOP|LEFT.
        g.drawString(str, x, y, 0);

    }
    public final void useSmallFont(Graphics g) {
        g.setFont(smallFont);
    }

    public final void saveFont(Graphics g) {
        savedFont = g.getFont();
    }

    /**
     * Before any saveFont call savedFont is null, and MIDP's setFont(null) selects the default
     * font.
     */
    public final void restoreFont(Graphics g) {
        g.setFont(savedFont);
    }

    // Medium font
    public Font mediumFont = null;
    public int largeFontHeight;
    public int mediumFontHeight;
    public int smallFontHeight;

    // Font cache
    public Font largeFont = null;
    public Font smallFont = null;
    private Font savedFont = null;
}
