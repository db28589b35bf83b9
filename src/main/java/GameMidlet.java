import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main game midlet - handles application lifecycle and resource management.
 * Manages: initialization, state persistence (RMS), resource loading, window size, game entry and exit.
 * Draws text with a bitmap font and loads text resources from .hex files.
 */
public final class GameMidlet extends MIDlet {
    
    /** Random number generator */
    public static Random random = new Random();
    
    /** Current active game screen/menu controller */
    public static GameScreen screen;
    
    /** Application MIDlet instance */
    public static MIDlet sMain;
    
    /** Bitmap font used for text */
    public static BitmapFont font;
    
    /** Maps a character code to its glyph index in the font */
    public static byte[] charIndex = new byte[128];
    
    /** Set when the application is paused */
    public static boolean paused = false;
    
    /** Cached device display dimensions */
    public static int displayWidth = 0;
    public static int displayHeight = 0;
    
    /** Game initialization flag - true on first startup */
    public static boolean firstStart = true;
    
    public static int languageIndex = 0;
    
    public static int languageCount = 1;
    
    /** Custom text resource file path (null = use default k44.hex) */
    public static String textResourcePath = null;
    
    /** Level reached for each difficulty */
    public static int[] savedLevels = new int[3];
    
    /** Highest level reached over all difficulties, capped by the level count */
    public static int unlockedLevel = 1;
    
    /** Font cache: names of loaded font resources */
    public static String[] fontNames = new String[0];
    
    /** Font cache: loaded BitmapFont instances */
    public static BitmapFont[] fonts = new BitmapFont[0];
    
    /** Font cache: sizes corresponding to loaded fonts */
    public static int[] fontSizes = new int[0];
    
    /**
     * Look up a cached font by resource name and size; null if not cached
     */
    public static final BitmapFont findFont(String resourcePath, int size) {
        for (int i = 0; i < fontNames.length; i++) {
            // A cache hit needs both the same size and the same resource name.
            if (size == fontSizes[i] && 0 == resourcePath.compareTo(fontNames[i])) {
                return fonts[i];
            }
        }
        return null;
    }
    
    /**
     * Constructor - initialize MIDlet
     */
    public GameMidlet() {
        init(this);
    }
    
    /**
     * Load an image from the given resource
     */
    public static final Image GetImage(String path, int size, int index) {
        // A new font is built on every call; nothing is cached here.
        return new BitmapFont(size, path).getFrame(index);
    }
    
    /**
     * Read integer property from MIDlet manifest
     * Falls back to default if property missing
     */
    public static final int readIntProperty(String key, int defaultVal) {
        try {
            String val = sMain.getAppProperty(key);
            // A missing, empty or non-numeric value all fall back to defaultVal.
            if (val != null && val.length() > 0) {
                return Integer.parseInt(val);
            }
        } catch (Exception e) {
            // Ignore - use default
        }
        return defaultVal;
    }
    
    /**
     * Generate random integer 0 to n-1
     */
    public static final int randomBelow(int max) {
        // A max of 0 returns 0 instead of letting % 0 throw ArithmeticException.
        if (max == 0) return 0;
        return Math.abs(random.nextInt()) % max;
    }
    
    /**
     * Open resource stream by path
     */
    public static final InputStream openResource(String path) {
        return sMain.getClass().getResourceAsStream(path);
    }
    
    /**
     * Get cached display height
     */
    public static final int getDisplayHeight() {
        // 0 means not yet read, so a property value of 0 is read again on each call.
        if (displayHeight == 0) {
            displayHeight = readIntProperty("Device-Display-Height", 208);
        }
        return displayHeight;
    }
    
    /**
     * Get cached display width
     */
    public static final int getDisplayWidth() {
        if (displayWidth == 0) {
            displayWidth = readIntProperty("Device-Display-Width", 176);
        }
        return displayWidth;
    }
    
    /**
     * Expand font cache arrays to new capacity
     */
    public static final void growArrays(int size) {
        // size must be the current length. The first size entries are copied and one empty slot is
        // added at the end, so 2 cached fonts give arrays of 3.
        BitmapFont[] newFonts = new BitmapFont[size + 1];
        String[] newNames = new String[size + 1];
        System.arraycopy(fontNames, 0, newNames, 0, size);
        System.arraycopy(fonts, 0, newFonts, 0, size);
        int[] newSizes = new int[size + 1];
        System.arraycopy(fontSizes, 0, newSizes, 0, size);
        fontNames = newNames;
        fonts = newFonts;
        fontSizes = newSizes;
    }
    
    /**
     * Initialize the font and its character lookup table
     */
    public static final void init(MIDlet midletInstance) {
        sMain = midletInstance;
        font = BitmapFont.load("/k13.hex");
        
        // Read character index from file and build lookup table
        String indexString = readText(19);
        // A character's position in entry 19 becomes its glyph index. Its code is the table index,
        // so every character must be below 128.
        for (int i = 0; i < indexString.length(); i++) {
            byte charCode = (byte) indexString.charAt(i);
            charIndex[charCode] = (byte) i;
        }
    }
    
    /**
     * Load saved game state from persistent storage
     */
    public static final void loadState() {
        try {
            // readRecord returns an empty array when nothing is stored. The first readInt then
            // throws and the defaults below apply.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readRecord("rms_data")));
            
            // The read order must match saveState exactly.
            MenuScreen.difficulty = stream.readInt();
            
            // Load progress and AI state for each difficulty
            for (int i = 0; i < savedLevels.length; i++) {
                savedLevels[i] = stream.readInt();
                ConnectFourAi.getInstance(i).load(stream);
            }
            
            // Set before the last read, so a failure there still ends with hasSavedGame false.
            MenuScreen.hasSavedGame = true;
            unlockedLevel = stream.readInt();
        } catch (Exception e) {
            // If loading fails, reset all to defaults
            for (int i = 0; i < savedLevels.length; i++) {
                // A partial load may already have filled some AI instances, so all of them are
                // reset. MenuScreen.difficulty keeps any value already read.
                savedLevels[i] = 1;
                ConnectFourAi.getInstance(i).reset();
            }
            MenuScreen.hasSavedGame = false;
            unlockedLevel = 1;
        }
    }
    
    /**
     * Draw text string using current font at given position
     */
    public static final int drawText(Graphics g, String text, int x, int y) {
        byte[] bytes = text.getBytes();
        int startX = x;
        
        // Handle auto-centering (x = 10000)
        if (x == 10000) {
            // x == 10000 centers the text. A pass with g null measures it; for example, a display
            // of 176 and a text width of 60 start at 58.
            startX = (getDisplayWidth() - drawText(null, text, 0, 0)) >> 1;
        }
        
        int currentX = startX;
        
        // Render each character
        for (int i = 0; i < bytes.length; i++) {
            // Spaces draw no glyph and advance a fixed 6 pixels.
            if (bytes[i] != 32) { // ' ' space character
                byte index = charIndex[bytes[i]];
                
                // Draw if graphics context provided
                if (g != null) {
                    font.drawChar(g, index, currentX, y);
                }
                
                // Advance cursor
                currentX += font.charWidths[index] + font.gap(index);
            } else {
                currentX += 6; // Space width
            }
        }
        
        return currentX - startX; // Return total width
    }
    
    /**
     * Read resource file whose length header is a single byte (times 3) or two bytes
     */
    public static final byte[] readResource(String path, boolean scaledSize) {
        try {
            InputStream stream = openResource(path);
            
            // Get resource size from header
            int size;
            if (scaledSize) {
                // The length is one byte times 3. A zero byte means 0x300, which is 256 * 3.
                size = (stream.read() * 3);
                if (size == 0) size = 0x300;
            } else {
                // A two-byte little-endian length: bytes 0x10, 0x02 give 0x0210 = 528.
                size = (stream.read() & 0xFF) | (stream.read() << 8);
            }
            
            // Read resource data
            byte[] data = new byte[size];
            BitmapFont.readFully(stream, data);
            stream.close();
            return data;
        } catch (Exception e) {
            // Any failure, including a missing resource, yields null.
            return null;
        }
    }
    
    /**
     * Read resource with a single-byte length header
     */
    public static final byte[] readResourceBytes(String path) {
        return readResource(path, true);
    }
    
    /**
     * Read record store entry
     */
    public static final byte[] readRecord(String storeName) {
        byte[] data = new byte[0];
        try {
            // false means a missing store throws, and the empty array is returned.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            
            // Only the first record is used; writeRecord keeps exactly one.
            if (enumeration.hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            
            store.closeRecordStore();
        } catch (Exception e) {
            // Return empty array on error
        }
        return data;
    }
    
    /**
     * Read the data resource /k45.hex
     */
    public static final byte[] readDataResource() {
        try {
            InputStream stream = openResource("/k45.hex");
            // The length is one header byte, so there are at most 255 data bytes.
            byte[] data = new byte[stream.read()];
            BitmapFont.readFully(stream, data);
            stream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Read the entry at index skipLines from a ';'-separated text resource
     */
    public static final String readSegment(int skipLines, String path) {
        // Entries are split by ';' and counted from 0. For example, "a;bc;d" with skipLines 1
        // gives "bc". An index past the last entry gives an empty string. Each byte becomes one
        // char, '\r' is dropped and '\n' is kept for fitLine.
        try {
            InputStream stream = openResource(path);
            String result = "";
            
            int byteValue = stream.read();
            while (byteValue >= 0) {
                char c = (char) byteValue;
                
                if (c == ';') {
                    skipLines--;
                    if (skipLines < 0) break;
                } else if (!(skipLines != 0 || c == '\r')) {
                    result = result + c;
                }
                
                byteValue = stream.read();
            }
            
            stream.close();
            System.gc();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Read text entry (line) from resource file
     */
    public static final String readText(int lineNumber) {
        String path = (textResourcePath == null) ? "/k44.hex" : textResourcePath;
        return readSegment(lineNumber, path);
    }
    
    /**
     * Track line breaks for text wrapping
     */
    public static boolean lineBroken = false;
    
    /**
     * Wrap text to fit in screen width
     */
    public static final String[] wrapLines(String text, int width) {
        Vector lines = wrapInto(new Vector(), text, width);
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
    
    /**
     * Wrap text into vector of lines
     */
    public static final Vector wrapInto(Vector lines, String text, int width) {
        int pos = 0;
        
        while (true) {
            // Skip leading spaces
            while (pos < text.length() && text.charAt(pos) == 32) {
                pos++;
            }
            
            // Extract chunk and fit to width
            int chunkLen = Math.min(text.length(), pos + 30);
            // At most 30 characters are tried per line. lineBroken must be cleared before each
            // fitLine call, which sets it only on a newline.
            lineBroken = false;
            String chunk = text.substring(pos, chunkLen);
            String fitted = fitLine(chunk, width);
            
            // Moves past the fitted text, plus the '\n' that fitLine cut at, if any. pos counts
            // the untrimmed length even though the stored line is trimmed.
            pos += (lineBroken ? 1 : 0) + fitted.length();
            lines.addElement(fitted.trim());
            
            // Empty text still adds one empty line before stopping.
            if (pos >= text.length()) {
                break;
            }
        }
        
        return lines;
    }
    
    /**
     * Fit single line to screen width
     */
    public static final String fitLine(String text, int maxWidth) {
        // Check for newline break
        int breakPos = text.indexOf("\n");
        if (breakPos >= 0) {
            // The line ends at the first newline, and lineBroken tells wrapInto to skip that
            // character.
            lineBroken = true;
            text = text.substring(0, breakPos);
        }
        
        // Truncate until fits
        while (drawText(null, text, 0, 0) > maxWidth) {
            // Characters are removed until the text ends in a space, one character is left, or no
            // space remains after the first position. The width is then measured again.
            do {
                // Once truncated, the line stops before the newline, so that character must not be
                // skipped.
                lineBroken = false;
                text = text.substring(0, text.length() - 1);
            } while (!text.endsWith(" ") && text.length() > 1 && text.indexOf(" ") > 0);
        }
        
        return text;
    }
    
    /**
     * Save game state to persistent storage
     */
    public static final void saveState() {
        // Update global unlock level
        for (int i = 0; i < savedLevels.length; i++) {
            unlockedLevel = Math.max(unlockedLevel, savedLevels[i]);
        }
        // unlockedLevel takes the highest level of any difficulty, capped at levelCount + 1. For
        // example, saved levels 3, 5 and 2 with 3 levels give 4.
        unlockedLevel = Math.min(unlockedLevel, GameScreen.levelCount + 1);
        
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            
            // The write order must match loadState exactly.
            stream.writeInt(MenuScreen.difficulty);
            
            // Write progress and AI state for each difficulty
            for (int i = 0; i < savedLevels.length; i++) {
                stream.writeInt(savedLevels[i]);
                ConnectFourAi.getInstance(i).save(stream);
            }
            
            MenuScreen.hasSavedGame = true;
            stream.writeInt(unlockedLevel);
            
            // Write to persistent storage
            writeRecord("rms_data", buffer.toByteArray());
        } catch (Exception e) {
            // Silent fail - data not saved
        }
    }
    
    /**
     * Pause current game
     */
    public static final void pauseGame() {
        paused = true;
        if (screen != null) {
            screen.state = 3;
        }
    }
    
    /**
     * Start or resume game
     */
    public static final void startGame() {
        // startApp runs both at launch and on resume; only the first call builds the screen.
        if (firstStart) {
            // First time: initialize main menu
            firstStart = false;
            screen = new GameScreen(1);
            // loadState runs before startThread(), so the screen is prepared with the restored
            // progress.
            loadState();
            screen.startThread();
            Display.getDisplay(sMain).setCurrent(screen);
        } else {
            // Resume: pause
            pauseGame();
        }
    }
    
    /**
     * Write data to record store
     */
    public static final void writeRecord(String storeName, byte[] data) {
        try {
            // The old store is removed first so the new one holds a single record. A missing store
            // makes this throw, which is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            // Ignore deletion error
        }
        
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // Silent fail
        }
    }
    
    /**
     * Exit game and clean up
     */
    public static final void exitGame() {
        // Clean up current screen resources
        if (screen != null) {
            screen.stopThread();
        }
        screen = null;
        
        // Notify system to destroy midlet
        Display.getDisplay(sMain).setCurrent(screen);
        sMain.notifyDestroyed();
    }
    
    /**
     * Clean up resources on app destroy
     */
    protected final void destroyApp(boolean unconditional) {
        exitGame();
    }
    
    /**
     * Pause on app pause
     */
    protected final void pauseApp() {
        pauseGame();
    }
    
    /**
     * Start or resume on app start
     */
    protected final void startApp() {
        startGame();
    }
}
