import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class that controls our game's lifecycle
 */
public class RogueTrooper extends MIDlet implements Constants {
    private RogueTrooper self = null;
    public GameScreen screen = null; // Direct reference to canvas
    private long memoryAtStart = 0; // Track memory usage
    
    public RogueTrooper() {
        // Keep reference to self for quit() method
        self = this;
        
        // Track initial memory
        memoryAtStart = Runtime.getRuntime().freeMemory();
        
        // Create game screen
        screen = new GameScreen(this);
        // The screen is started before it is made current, so its loop runs before the first
        // paint.
        screen.start();
        
        // Set display
        Display.getDisplay(this).setCurrent(screen);
    }
    
    public final void startApp() {
        // The screen stays current from the constructor on; setting it again would make the host
        // queue a hide behind the show, which stops the loop that resumeGame starts.
        screen.resumeGame();
    }
    
    public final void destroyApp(boolean unconditional) {
        // Report memory usage after game runs
        Runtime runtime = Runtime.getRuntime();
        // Free memory at start minus free memory now, so a positive value means the heap shrank
        // while the game ran; garbage collection can make it negative.
        memoryAtStart = memoryAtStart - runtime.freeMemory();
        System.out.println("App Use: " + memoryAtStart + " bytes");
        
        // Clean up resources
        screen.releaseResources();
    }
    
    public final void pauseApp() {
        screen.hideNotify();
        screen.pauseGame();
    }
    
    /**
     * Exit the game
     */
    public final void quit() {
        // destroyApp runs before notifyDestroyed so resources are released while the MIDlet is
        // still alive; self is cleared afterwards, so a second quit() would throw.
        self.destroyApp(false);
        self.notifyDestroyed();
        self = null;
    }
}
