import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs its own frame loop and holds at most one of PlayScreen or
 * MenuScreen at a time. The 176x208 game area is centred on a fixed 240x320 layout.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    private int screenId;
    public BitmapFont cornerTopLeft;
    public BitmapFont cornerTopRight;
    public BitmapFont cornerBottomLeft;
    public BitmapFont cornerBottomRight;
    private PlayScreen playScreen;
    private MenuScreen menuScreen;
    private boolean needsInit;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Static initialisers run in textual order, so this first call loads dataBytes. The dataBytes
     * field below has no initialiser, so it keeps the loaded array.
     */
    public static final int backgroundIndex = getConfig(29);
    public static final int levelCount = getConfig(30);
    public boolean smallScreen;
    // The Thread object that holds the current game controller
    private volatile Thread thread = null;
    // Needed to keep an eye on the timings
    private long lastTime = 0;
    private long lastTick = 0;
    private boolean firstPaint;
    /**
     * Number of upcoming paints that also draw the corner art around the game area; callers add to
     * it to force a few full redraws.
     */
    public int redrawCount = 1;
    // Offset of the 176x208 game area on the canvas
    public int offsetX = 0;
    public int offsetY = 0;
    // Set to 3 when the game is paused
    public int state;
    // Loads still running; the splash waits until this is 0
    public int pendingLoads;
    // The delay between two loops of the main game loop
    private static  int frameDelay=25;
    // True if we are in error mode, false otherwise
    public static boolean errorMode=false;
    // Cached number of the language, in which errors are displayed
    public static int cachedLang=255;
    // Error text strings
    public static String errorLines[]=null;
    // Width of the error screen
    public static int errorWidth;
    // Height of the error screen
    public static int errorHeight;
    
    // The data file itself
    public static byte[] dataBytes;

    public GameScreen(int screenId) {
        menuScreen = null;
        playScreen = null;
        lastTime = 0L;
        lastTick = 0L;
        needsInit = true;
        canvasWidth = 0;
        canvasHeight = 0;
        redrawCount = 1;
        firstPaint = true;
        offsetX = 0;
        offsetY = 0;
        this.screenId = screenId;
    }

    public static final void setFrameDelay(int i) {
        frameDelay = i;
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    /**
     * Loads the data resource lazily on first use. Java bytes are signed, so stored values
     * 128..255 come back negative.
     */
    public static final int getConfig(int i) {
		if(dataBytes == null)
		{
			dataBytes = GameMidlet.readDataResource();
		}
		
		return dataBytes[i];
    }

    /**
     * A value of 0 means stay on the current screen. Both screens are dropped and collected before
     * the next is built, so two never coexist in memory. Screen 5 is play; any other id goes to
     * MenuScreen.
     */
    protected final void switchScreen(int nextScreen) {
        if(nextScreen != 0)
        {
            playScreen = null;
            menuScreen = null;
            System.gc();
            setFrameDelay(25);
            screenId = nextScreen;
            if(screenId == 5)
			{
				playScreen = new PlayScreen();
            } else
            {
                menuScreen = new MenuScreen(screenId);
            }
            lastTime = System.currentTimeMillis();
            redrawCount += 2;
        }
    }

    protected final void hideNotify() {
        GameMidlet.pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        dispatchKey(true, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        dispatchKey(false, keyCode);
    }

    /**
     * In error mode presses are dropped but releases still pass, so a key held when the error
     * appeared is not left stuck down. getGameAction can throw for unmapped codes; the action then
     * stays 0.
     */
    private void dispatchKey(boolean isPress, int keyCode) {
        if(!isPress || !errorMode) {
			int gameAction = 0;
			try {
				gameAction = getGameAction(keyCode);
			} catch (Exception exception) {
			}
            if(playScreen != null)
            {
                if(isPress)
				{
					playScreen.handleKey(keyCode, gameAction);
                } else
                {
                    playScreen.releaseKey(keyCode, gameAction);
                }
            }
            if(menuScreen != null)
            {
                if(isPress)
				{
					menuScreen.handleKey(keyCode, gameAction);
                } else
                {
                    menuScreen.releaseKey(keyCode, gameAction);
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        // One-time black fill large enough to cover any canvas up to 1024x1024 before the first
        // frame.
        if (firstPaint) {
            firstPaint = false;
            g.setColor(0);
            g.fillRect(0, 0, 1024, 1024);
        }
        // Setup is deferred to the first paint. The layout is fixed at 240x320 whatever getWidth
        // reports; the real size only feeds the landscape check in sizeChanged.
        if(needsInit)
        {
            needsInit = false;
            canvasWidth = 240;
            canvasHeight = 320;
            sizeChanged(getWidth(), getHeight());
            cornerTopLeft = new BitmapFont(0, "/k81.hex");
            // Fewer than 3 frames means each corner is loaded separately and uses frames 0 and 1.
            // Otherwise one sheet serves all four corners with frames 0..7.
            smallScreen = cornerTopLeft.frameCount() < 3;
            cornerTopRight = new BitmapFont(smallScreen ? 32 : 0, "/k81.hex");
            cornerBottomLeft = new BitmapFont(smallScreen ? 1024 : 0, "/k81.hex");
            cornerBottomRight = new BitmapFont(smallScreen ? 1056 : 0, "/k81.hex");
            // Builds the first screen; a screenId of 0 would leave no screen at all.
            switchScreen(screenId);
            // Subtraction binds before the shift: (240-176)>>1 = 32 and (320-208)>>1 = 56.
            offsetX = canvasWidth - 176 >> 1;
            offsetY = canvasHeight - 208 >> 1;
        }
        // Screens draw in 176x208 game coordinates from here until the matching translate back.
        g.translate(offsetX, offsetY);
        try
        {
            int targetScreen = 0;
            if(menuScreen != null)
			{
				menuScreen.frameCounter++;
            }
            if(menuScreen != null)
			{
				targetScreen = menuScreen.getNextScreen();
            }
            if(playScreen != null)
			{
				targetScreen = playScreen.getPendingAction();
            }
            switchScreen(targetScreen);
            if(redrawCount > 0)
            {
                redrawCount--;
                // The clip covers the whole 240x320 layout in translated coordinates, so the
                // corner art outside the game area can be drawn.
                g.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight);
                drawCorners(g);
            }
            g.setClip(0, 0, 176, 208);
            if(menuScreen != null)
			{
				menuScreen.paintScreen(g);
            }
            if(playScreen != null)
			{
				playScreen.paintScreen(g);
            }
        }
        catch(Exception _ex) { }
        g.translate(-offsetX, -offsetY);
        // The error overlay is drawn untranslated over the whole reported size. Lines are centred
        // vertically as a block and horizontally one by one. Passing a null Graphics to drawText
        // only measures the width.
        if(errorMode && errorLines != null)
        {
            g.setClip(0,0,errorWidth, errorHeight);
            g.setColor(4210752);
            g.fillRect(0, 0, errorWidth, errorHeight);
            int y=((errorHeight-MenuScreen.rowSpan*errorLines.length)>>1);
            for(int i=0; i<errorLines.length; i+=1) {
                int x = (errorWidth-GameMidlet.drawText(null, errorLines[i], 0, 0))>>1;
				GameMidlet.drawText(g,errorLines[i],x,y+i*MenuScreen.rowSpan);
            }
            return;
        }
        
    }

    /**
     * Each corner sits in one 120x160 quadrant of the 240x320 layout. For example, 88 + 32 = 120
     * and 104 + 56 = 160 in canvas pixels. Two frames are layered at each position.
     */
    public final void drawCorners(Graphics g) {
        if(cornerTopLeft.getFrame(0) != null)
        {
            cornerTopLeft.draw(g, 0, -32, -56);
            cornerTopLeft.draw(g, 1, -32, -56);
            cornerTopRight.draw(g, smallScreen ? 0 : 2, 88, -56);
            cornerTopRight.draw(g, smallScreen ? 1 : 3, 88, -56);
            cornerBottomLeft.draw(g, smallScreen ? 0 : 4, -32, 104);
            cornerBottomLeft.draw(g, smallScreen ? 1 : 5, -32, 104);
            cornerBottomRight.draw(g, smallScreen ? 0 : 6, 88, 104);
            cornerBottomRight.draw(g, smallScreen ? 1 : 7, 88, 104);
        }
    }

    /**
     * The loop ends once thread is replaced or nulled. i records that at least one frame ran; only
     * then, and only when thread was nulled rather than replaced, does leaving the loop exit the
     * app.
     */
    public final void run() {
        int i=0;
        try
        {
            while(Thread.currentThread() == thread) {
                i=1;
                lastTime = System.currentTimeMillis();
                // A gap over 2.5 s between ticks means the device stalled or suspended the app, so
                // the game is paused.
                if(lastTick != 0L && lastTime - lastTick > 2500L)
                {
                    GameMidlet.pauseGame();
                }
                lastTick = lastTime;
                if(thread != null)
				{
					repaint();
					serviceRepaints();
				}
                // Frame pacing counts from this tick's start. If drawing overran frameDelay, it
                // still waits 2 ms so other threads get time.
                long delay = (lastTime+frameDelay) - System.currentTimeMillis();
				if(delay <= 0L)
				{
					delay = 2;
				}
                synchronized(this)
                {
					wait(delay);
                }
            }
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        if(i != 0 && thread == null)
		{
		GameMidlet.exitGame();
        }
    }

    // Thread controller functions start
    public final synchronized void startThread() {
        // Replaces the loop thread; any older loop ends at its next identity check.
        thread = new Thread(this);
        thread.start();        
    }

    /**
     * No notify is sent, so the loop notices only after its current wait of up to frameDelay ms.
     */
    public final synchronized void stopThread() {
        thread = null;
    }
    // Thread controller functions end

    protected final void sizeChanged(int width, int height) {
        // Landscape (height < width) switches to error mode. The error text is reloaded only when
        // GameMidlet.languageIndex differs from the cached value; the initial 255 forces the first
        // load.
        redrawCount += 3;
        if(height<width) {
             // Enable error mode and cache the current size
            errorMode=true;
            errorWidth=width;
            errorHeight=height;
            if(cachedLang != GameMidlet.languageIndex) {
                // The language has changed, reload the error strings
                String msg=GameMidlet.readSegment(((GameMidlet.languageIndex<<1)+1), "/k49.hex");
                if(msg!=null) {
                    errorLines=GameMidlet.wrapLines(msg, GameMidlet.getDisplayWidth());   // Here we word-wrap
                }
                cachedLang=GameMidlet.languageIndex;
            }
            if(errorLines!=null) {
                // We have a message to show the user -- pause the app
                GameMidlet.pauseGame();
            }
        } else {
            errorMode=false;
        }
    
    }

}
