/*
 * Drives the game's splash, intro, main menu, language list, picture gallery, scrolling text and
 * resume-prompt screens, each chosen by an integer screen id. enterScreen loads images and text
 * and lays out one screen, paintScreen animates and draws it each frame, and handleKey and
 * releaseKey change its state. When a screen is finished, paintScreen or handleKey writes a target
 * id to nextScreen, which getNextScreen returns. Static fields keep the menu row, difficulty,
 * saved-game flag, intro hand-off and a shared wait deadline from one MenuScreen instance to the
 * next. Positions held as pixels shifted left by 5 are eased toward targets by a fixed fraction
 * per frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    public static boolean cheatUnlocked = false;
    public static boolean hasSavedGame = false;
    public static int savedSelection = 0;
    public static boolean introPending = false;
    public static int difficulty = 0;

    public static long timeoutMillis = 0;
    public static boolean timedWaiting = false;
    /**
     * Config values count tenths of a second, so a config value of 15 gives a 1500 ms wait.
     */
    public static final long delayMillisShort = GameScreen.getConfig(18) * 100;
    public static final long delayMillisLong  = GameScreen.getConfig(19) * 100;

    public BitmapFont titleImage;
    public BitmapFont subtitleImage;
    public BitmapFont textFont;
    public BitmapFont disabledFont;
    public BitmapFont cursorImage;
    public BitmapFont footerImage;
    public BitmapFont[] screenImages = new BitmapFont[2];

    public int screenId;
    public int state;
    public String waitText;
    private String[] labels;
    private int[] labelWidths;
    private boolean[] labelEnabled;
    public int selectedIndex = 0;
    public int pageIndex = 0;
    public int scrollOffset = 0;
    private int[] difficultyWidths;
    private String[] difficultyLabels;
    /**
     * Starts far below most screens, so the highlight test in paintScreen fails until the first
     * label pass has stored a real row position.
     */
    public int selectedY = 1000;
    public int selectedMaxY;
    // Vertical positions below are fixed-point values with 5 fractional bits.
    public int currentPosition;
    public int targetPosition;
    public int targetYFinal;
    public int slideTargetY;
    public int listY;
    /**
     * Used as the intro's subtitle target when offsetPx is 0, and as the menu's starting subtitle
     * position after the intro.
     */
    public int minPosition = startPos;
    public int cursorPos;
    public int cheatProgress = 0;
    public String leftSoftText;
    public String rightSoftText;
    public int nextScreen = 0;
    public int frameCounter = 0;
    public boolean flashPending = false;
    public int maxScroll;
    public int scrollPixel = 0;
    public int scrollPos = 0;
    public int scrollTarget = 0;
    public int accelStep = 0x20;
    public String[] items;
    public int[] itemX;
    public boolean upKeyHeld = false;
    public boolean downKeyHeld = false;

    public boolean blinkPhase = false;

    /**
     * Static finals are computed once at class load, so later config or display changes do not
     * reach these values.
     */
    public static final int screenWidth = GameMidlet.getDisplayWidth();
    public static final int screenHeight = GameMidlet.getDisplayHeight();
    public static final int startPos = GameScreen.getConfig(0) << 5;
    public static final int headerOffset = GameScreen.getConfig(1);
    public static final int itemTextHeight = GameScreen.getConfig(2);
    public static final int rowPitch = GameScreen.getConfig(3);
    public static final int itemHeightSmall = GameScreen.getConfig(4);
    public static final int halfMargin = GameScreen.getConfig(5);
    public static final int halfPad = GameScreen.getConfig(6);
    public static final int fullMargin = halfMargin + halfMargin;
    public static final int fullPad = halfPad + halfPad;
    public static final int scrollBase = GameScreen.getConfig(7);
    public static final int borderWidth = GameScreen.getConfig(8);
    public static final int iconHeight = GameScreen.getConfig(9);
    public static final int iconGap = GameScreen.getConfig(10);
    public static final int rowSpan = iconHeight + iconGap;
    /**
     * One text row in fixed point, which is how far a held key moves the scroll target on each
     * frame.
     */
    public static final int scrollStep = rowSpan << 5;
    public static final int marginSmall = GameScreen.getConfig(11);
    public static final int visibleRows = GameScreen.getConfig(12);
    public static final int bottomMargin = GameScreen.getConfig(13);
    public static final int footerHeight = GameScreen.getConfig(14);
    /**
     * Packs three config values as 0xRRGGBB, so each must be 0 to 255 or its bits spill into the
     * next channel.
     */
    public static final int introColor = (GameScreen.getConfig(15) << 16) + (GameScreen.getConfig(16) << 8) + GameScreen.getConfig(17);
    
    /**
     * Read with a quarter-period offset for Y, so X and Y wobble out of step between -2 and 2. At
     * frame 0, X is 1 and Y is entry 2, also 2.
     */
    public static final int[] directionDeltas = { 1, 2, 2, 1, -1, -2, -2, -1 };

    public static final int offsetPx = GameScreen.getConfig(28) << 5;

    // Key code sequence that unlocks the cheat.
    public static final int[] cheatCode = {
        Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR
    };
    
    /**
     * Pads the index to two digits, so 7 gives "/k07.hex" and 12 gives "/k12.hex". It is fixed
     * when the class loads.
     */
    public static final String resourcePath = 
        "/k" + (GameScreen.backgroundIndex < 10 ? "0" : "") + GameScreen.backgroundIndex + ".hex";

    public MenuScreen(int screenId) {
        enterScreen(screenId);
    }

    /**
     * Needs subtitleImage, which enterScreen sets for screens 2, 3 and 12. The list starts below
     * the header offset, the subtitle image and one footer gap.
     */
    public final int listTop()          { return headerOffset + subtitleImage.height + footerHeight; }
    /**
     * The space between listTop and the top of the title area, with one more footerHeight kept as
     * a gap at the bottom.
     */
    public final int listHeight()       { return (screenHeight - titleImage.height - bottomMargin) - listTop() - footerHeight; }
    public final int scrollTopLimit()   { return listTop() + borderWidth; }
    public final int scrollBottomLimit() { return listTop() + listHeight() - borderWidth; }
    /**
     * Shift binds looser than minus, so this is (-subtitle height - visibleRows) shifted: a
     * fixed-point position just above the screen.
     */
    public final int slideStartY()      { return 0 - subtitleImage.height - visibleRows << 5; }
    /**
     * A fixed-point position visibleRows pixels below the bottom edge, where the title slides out
     * to.
     */
    public final int slideEndY()        { return screenHeight + visibleRows << 5; }
    public final int footerTop()        { return screenHeight - titleImage.height - bottomMargin; }
    public final void stopLoop()        { if (GameMidlet.screen != null) GameMidlet.screen.stopThread(); }

    /**
     * Only row 2 holds the difficulty. Returning true lets FIRE on that row change the label
     * instead of leaving the menu.
     */
    public final boolean cycleDifficulty() {
        if (selectedIndex == 2) {
            // Cycles through the three difficulty labels, wrapping from the last back to the first.
            difficulty = (difficulty + 1) % difficultyLabels.length;
            labels[2] = difficultyLabels[difficulty];
            labelWidths[2] = difficultyWidths[difficulty];
            return true;
        }
        return false;
    }

    /**
     * With a suffix the text comes from that resource's segment, otherwise from the default text
     * table. The value drawText returns for a null Graphics is kept as the width used to centre
     * the label. Setting a label also re-enables its row.
     */
    public final void setLabel(int textId, int index, String suffix) {
        labels[index] = (suffix == null)
                ? GameMidlet.readText(textId) : GameMidlet.readSegment(textId, suffix);
        labelWidths[index] = GameMidlet.drawText(null, labels[index], 0, 0);
        labelEnabled[index] = true;
    }

    public final BitmapFont loadBackground() {
        return BitmapFont.loadSized(resourcePath, 320);
    }

    /**
     * scrollOffset is reset on every entry, so the list never keeps a scroll position from an
     * earlier visit.
     */
    public final void enterScreen(int target) {
        screenId = target;
        scrollOffset = 0;
        switch (target) {
            case 1:
                titleImage = BitmapFont.load("/k50.hex");
                // An image with no frames counts as missing, and a second resource is loaded in
                // its place. The same fallback is used for the intro images below.
                if (titleImage.frameCount() == 0)
                    titleImage = BitmapFont.load("/k14.hex");
                break;
            case 2:
                // Tells the next menu entry to start the subtitle where the intro leaves it,
                // instead of sliding it in again from above.
                introPending = true;
                subtitleImage = new BitmapFont(0, "/l16.hex");
                titleImage = new BitmapFont(0, "/l14.hex");
                if (subtitleImage.frameCount() == 0)
                    subtitleImage = BitmapFont.load("/k16.hex");
                if (titleImage.frameCount() == 0)
                    titleImage = BitmapFont.load("/k14.hex");
                footerImage = BitmapFont.load("/k12.hex");
                screenImages[0] = new BitmapFont(64, resourcePath);
                {
                    // languageCount keeps its value when the segment is absent. A present value
                    // must parse as an integer.
                    String s = GameMidlet.readSegment(0, "/k60.hex");
                    if (s != null)
                        GameMidlet.languageCount = Integer.parseInt(s);
                }
                // Title and subtitle both start at the bottom edge. They rise to footerTop and
                // minPosition through the shared easing in paintScreen.
                slideTargetY = screenHeight << 5;
                targetYFinal = footerTop() << 5;
                // With a nonzero offset, the subtitle's resting place is measured up from the
                // title's final top, offsetPx plus the subtitle height above it.
                if (offsetPx != 0)
                    minPosition = targetYFinal - offsetPx - (subtitleImage.height << 5);
                currentPosition = screenHeight << 5;
                targetPosition = minPosition;
                break;
            case 3:
            case 12:
                state = 0;
                waitText = GameMidlet.readText(10);
                // The highlight and background images are loaded only when missing, so returning
                // from another screen reuses them.
                if (screenImages[0] == null)
                    screenImages[0] = BitmapFont.loadSized(resourcePath, 80);
                if (screenImages[1] == null) {
                    screenImages[1] = loadBackground();
                }
                textFont = GameMidlet.font;
                disabledFont = BitmapFont.loadSized("/k13.hex", 512);
                subtitleImage = BitmapFont.load("/k16.hex");
                titleImage = BitmapFont.load("/k14.hex");
                if (screenId == 3) {
                    selectedIndex = savedSelection;
                    labels = new String[6];
                    labelWidths = new int[labels.length];
                    labelEnabled = new boolean[labels.length];
                    for (int i = 0; i < labels.length; i++)
                        setLabel(i, i, null);

                    difficultyLabels = new String[3];
                    difficultyWidths = new int[difficultyLabels.length];
                    // Difficulty names are text ids 21, 22 and 23, and their widths are measured
                    // once here so that cycling needs no remeasuring.
                    for (int i = 0; i < difficultyLabels.length; i++) {
                        difficultyLabels[i] = GameMidlet.readText(21 + i);
                        difficultyWidths[i] = GameMidlet.drawText(null, difficultyLabels[i], 0, 0);
                    }
                    labels[2] = difficultyLabels[difficulty];
                    labelWidths[2] = difficultyWidths[difficulty];

                    if (target == 3) {
                        // Row 0 stays disabled without a saved game, and row 3 stays disabled until
                        // level 2 is unlocked.
                        if (!hasSavedGame)
                            labelEnabled[0] = false;
                        if (GameMidlet.unlockedLevel < 2)
                            labelEnabled[3] = false;
                    }
                }
                if (screenId == 12) {
                    labels = new String[GameMidlet.languageCount];
                    labelWidths = new int[GameMidlet.languageCount];
                    labelEnabled = new boolean[GameMidlet.languageCount];
                    // Language i uses segment 1+2i for its name and 2+2i, read at exit, for its
                    // text path, so the two alternate per language.
                    for (int i = 0; i < GameMidlet.languageCount; i++)
                        setLabel(1 + (i << 1), i, "/k60.hex");
                }
                {
                    // Rows take text height plus pitch each, minus the last pitch, plus a border
                    // on both ends. Six rows of 12 px with pitch 4 and border 2 give 96.
                    int contentHeight = labels.length * (itemTextHeight + rowPitch)
                            - rowPitch + borderWidth + borderWidth;
                    // A short list is centred in the list area: with 96 px of content in 150 px,
                    // listY is 27 px below the scroll top limit. A long list starts at the limit
                    // and scrolls.
                    if (contentHeight < listHeight())
                        listY = scrollTopLimit() + (listHeight() - contentHeight) / 2;
                    else
                        listY = scrollTopLimit();
                    // The starting offset puts the first row below the bottom edge. Paint shrinks
                    // it by a quarter per frame, and because each row adds it again, the rows
                    // slide up staggered.
                    cursorPos = screenHeight - listY + scrollBase << 5;
                }
                targetPosition = headerOffset << 5;
                targetYFinal = footerTop() << 5;
                // After the intro the subtitle continues from minPosition and the title from its
                // footer spot. Otherwise the subtitle drops in from above and the title rises from
                // below the screen.
                if (introPending) {
                    currentPosition = minPosition;
                    slideTargetY = footerTop() << 5;
                } else {
                    currentPosition = slideStartY();
                    slideTargetY = slideEndY();
                    // On this path the subtitle settles one pixel lower than on the path coming
                    // from the intro.
                    targetPosition += 0x20;
                }
                introPending = false;
                break;
            case 6:
                GameScreen.setFrameDelay(200);
                // Pages run from 1 to unlockedLevel - 1, and the first is shown on entry.
                pageIndex = 1;
                screenImages[0] = BitmapFont.loadPicture(pageIndex, 64);
                screenImages[1] = null;
                leftSoftText = GameMidlet.readText(13);
                rightSoftText = GameMidlet.readText(14);
                break;
            case 7:
                state = 0;
                cursorImage = BitmapFont.load("/k15.hex");
                screenImages[1] = loadBackground();
                items = GameMidlet.wrapLines(GameMidlet.readText(20), screenWidth - 8);
                itemX = new int[items.length];
                for (int i = 0; i < items.length; i++)
                    itemX[i] = (screenWidth - GameMidlet.drawText(null, items[i], 0, 0)) / 2;
                // The text height minus the visible band, in fixed point. A negative value means
                // the text fits.
                maxScroll = (items.length * rowSpan - iconGap
                        - (screenHeight - marginSmall - marginSmall)) << 5;
                // The text starts one screen width to the right and slides in during state 0.
                scrollPixel = screenWidth << 5;
                // Text that fits is centred with half the slack and scrolling is switched off. For
                // 68 px of text in a 100 px band, it starts 16 px down.
                if (maxScroll < 0) {
                    scrollPos = 0 - (maxScroll >> 1);
                    maxScroll = 0;
                } else {
                    scrollPos = 0;
                }
                break;
            case 9:
                GameScreen.setFrameDelay(200);
                screenImages[1] = loadBackground();
                labels = new String[2];
                labels[0] = GameMidlet.readText(16);
                labels[1] = GameMidlet.readText(17);
                {
                    items = GameMidlet.wrapLines(GameMidlet.readText(18), screenWidth - 8);
                    itemX = new int[items.length];
                    for (int i = 0; i < items.length; i++)
                        itemX[i] = (screenWidth - GameMidlet.drawText(null, items[i], 0, 0)) >> 1;
                }
                break;
        }
    }

    public final void paintScreen(Graphics g) {
        switch (screenId) {
            case 1:
                g.setColor(introColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                titleImage.drawFrame(g, 0,
                        (screenWidth - titleImage.width) / 2,
                        (screenHeight - titleImage.height) / 2);
                // The splash stays until the screen reports no pending loads.
                if (GameMidlet.screen.pendingLoads > 0)
                    return;
                // nextScreen is set at once. The static timedWaiting and timeoutMillis carry the
                // short delay into the next screen, whose paint returns early until the deadline.
                nextScreen = 2;
                timedWaiting = true;
                timeoutMillis = System.currentTimeMillis() + delayMillisShort;
                return;
            case 2:
                break;
            case 3:
            case 12:
                if (timedWaiting && System.currentTimeMillis() < timeoutMillis)
                    return;
                timedWaiting = false;
                screenImages[1].drawFrame(g, 0, 0, 0);
                // States: 0 slides the list in, 1 slides it out, 2 is idle and follows the
                // selection, 3 acts on the chosen row.
                switch (state) {
                    case 0:
                        // Moving a quarter per frame, for example 6400, 4800, 3600 and so on. Once
                        // below one pixel it snaps to 0 and the menu goes idle.
                        if (cursorPos >> 5 > 0) {
                            cursorPos -= cursorPos / 4;
                        } else {
                            cursorPos = 0;
                            state = 2;
                        }
                        break;
                    case 1:
                        // Grows by a quarter per frame until the first row is past the bottom
                        // edge, allowing for the current scroll. It only grows from a nonzero
                        // value, which handleKey ensures.
                        if (cursorPos >> 5 < screenHeight - listY
                                - (scrollOffset >> 5) + scrollBase) {
                            cursorPos += cursorPos / 4;
                        } else {
                            state = 3;
                        }
                        break;
                    case 2:
                        // Closes a fifth of the distance per frame. A selection 10 px above the
                        // limit adds 64 units, which is 2 px, on this frame.
                        if (selectedY < scrollTopLimit())
                            scrollOffset += (scrollTopLimit() - selectedY << 5) / 5;
                        // The same easing in the other direction when the selected row ends below
                        // the bottom limit.
                        if (selectedMaxY > scrollBottomLimit())
                            scrollOffset -= (selectedMaxY - scrollBottomLimit() << 5) / 5;
                        break;
                    case 3:
                        // State 3 runs on every frame after the slide-out. Row 2 has no case
                        // because FIRE on it cycles the difficulty instead of leaving.
                        if (screenId == 3) {
                            savedSelection = selectedIndex;
                            switch (selectedIndex) {
                                case 0:
                                    nextScreen = 5;
                                    break;
                                case 1:
                                    nextScreen = 9;
                                    // Row 1 leads to screen 9 only when a game is saved,
                                    // otherwise to the same screen as row 0.
                                    if (!hasSavedGame)
                                        nextScreen = 5;
                                    break;
                                case 3:
                                    nextScreen = 6;
                                    break;
                                case 4:
                                    nextScreen = 7;
                                    break;
                                case 5:
                                    stopLoop();
                                    break;
                            }
                            // Shift binds looser than minus, so this is half of the screen height
                            // minus the font height, which centres the wait text.
                            int titleY = (screenHeight - GameMidlet.font.height >> 1);
                            GameMidlet.drawText(g, waitText, 10000, titleY - (itemTextHeight >> 1));
                        }
                        if (screenId == 12) {
                            GameMidlet.languageIndex = selectedIndex;
                            nextScreen = 3;
                            // The chosen language's text path is stored before the menu opens.
                            GameMidlet.textResourcePath =
                                    GameMidlet.readSegment(2 + (selectedIndex << 1), "/k60.hex");
                        }
                        break;
                }
                int rowY = cursorPos + (listY << 5) + scrollOffset;
                setClipRect(g, 0, listTop(), screenWidth, listHeight());
                // frameCounter picks the wobble. It is not advanced here.
                int wobbleX = directionDeltas[frameCounter % directionDeltas.length];
                int wobbleY = directionDeltas[(frameCounter + directionDeltas.length / 4) % directionDeltas.length];
                // selectedY comes from the previous frame's label pass, so the highlight trails a
                // moving selection by one frame.
                int highlightY = selectedY - halfPad - wobbleY;
                if (highlightY < screenHeight) {
                    // Intersects with the list clip, so the full-screen highlight image appears
                    // only in a box around the selected row, grown by the wobble on each side.
                    clipRect(g,
                            halfMargin - wobbleX, highlightY,
                            screenWidth - fullMargin + wobbleX + wobbleX,
                            itemTextHeight + fullPad + wobbleY + wobbleY);
                    screenImages[0].drawFrame(g, 0, 0, 0);
                    setClipRect(g, 0, listTop(), screenWidth, listHeight());
                }
                // Each pass records the selected row's top and bottom for the scroll follow and
                // the highlight on the next frame.
                for (int i = 0; i < labels.length; i++) {
                    String label = labels[i];
                    int labelY = rowY >> 5;
                    if (selectedIndex == i) {
                        selectedY = labelY;
                        selectedMaxY = labelY + itemTextHeight;
                    }
                    // Replaces the shared GameMidlet.font, which is left as the last row's font
                    // after the loop.
                    GameMidlet.font = labelEnabled[i] ? textFont : disabledFont;
                    GameMidlet.drawText(g, label,
                            (screenWidth - labelWidths[i]) / 2, labelY);
                    // While cursorPos is nonzero each row moves further than the one above, which
                    // spreads the rows during the slides.
                    rowY += cursorPos + (itemTextHeight + rowPitch << 5);
                }
                // Restores the full-screen clip for the shared title drawing that follows.
                setClipRect(g, 0, 0, screenWidth, screenHeight);
                break;
            case 6:
                // A picture loaded by handleKey waits in slot 1 and is moved into slot 0 here, so
                // the swap happens on the next paint.
                if (screenImages[1] != null) {
                    screenImages[0] = screenImages[1];
                    screenImages[1] = null;
                }
                screenImages[0].drawFrame(g, 0, 0, 0);
                {
                    int footerY = screenHeight - itemTextHeight - itemHeightSmall;
                    // Soft texts are drawn only when frameCounter is odd. The right text needs
                    // unlockedLevel above 2, which is when there is more than one page to step
                    // through.
                    if ((frameCounter & 1) == 1) {
                        GameMidlet.drawText(g, leftSoftText, 1, screenHeight - itemTextHeight - 1);
                        if (GameMidlet.unlockedLevel > 2) {
                            GameMidlet.drawText(g, rightSoftText,
                                    screenWidth - GameMidlet.drawText(null, rightSoftText, 0, 0) - 1,
                                    screenHeight - itemTextHeight - 1);
                        }
                    }
                }
                return;
            case 7:
                screenImages[1].drawFrame(g, 0, 0, 0);
                // Held-key flags are cleared after a pause, so scrolling does not continue from a
                // key held before it.
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                    upKeyHeld = false;
                    downKeyHeld = false;
                }
                switch (state) {
                    case 0:
                        // Slides in from the right by a fifth of the remaining distance per frame,
                        // then goes idle.
                        if (scrollPixel >> 5 > 0) {
                            scrollPixel -= scrollPixel / 5;
                        } else {
                            state = 2;
                        }
                        break;
                    case 1:
                        // Slides out with growing speed: 32, then 65, then 98 units and so on,
                        // until the text is one screen width right. The menu is then chosen.
                        if (scrollPixel < screenWidth << 5) {
                            scrollPixel += accelStep;
                            accelStep += 0x21;
                        } else {
                            nextScreen = 3;
                        }
                        break;
                    case 2:
                        if (maxScroll > 0) {
                            // Adding 3 rounds each quarter-step up, so every step is at least one
                            // unit and scrollPos lands exactly on the target.
                            if (scrollPos < scrollTarget)
                                scrollPos += (scrollTarget - scrollPos + 3) / 4;
                            if (scrollPos > scrollTarget)
                                scrollPos -= (scrollPos - scrollTarget + 3) / 4;
                        }
                        break;
                }
                setClipRect(g, 0, marginSmall, screenWidth, screenHeight - marginSmall * 2);
                // Stops once a row's top passes the visible band or the lines run out. Rows whose
                // bottom is above the band are skipped.
                for (int i = 0, rowPosY = scrollPos >> 5, baseX = scrollPixel >> 5;
                        rowPosY < screenHeight - marginSmall - marginSmall && i < items.length;
                        rowPosY += rowSpan, i++) {
                    if (rowPosY + iconHeight >= 0)
                        GameMidlet.drawText(g, items[i], itemX[i] + baseX, marginSmall + rowPosY);
                }
                setClipRect(g, 0, 0, screenWidth, screenHeight);
                if (state == 2 && maxScroll > 0) {
                    // Each held key moves the target one row per frame, clamped between 0 (top)
                    // and -maxScroll (bottom).
                    if (upKeyHeld)
                        scrollTarget = Math.min(scrollTarget + scrollStep, 0);
                    if (downKeyHeld)
                        scrollTarget = Math.max(scrollTarget - scrollStep, -maxScroll);
                    // Arrows show on frames 4 to 7 of every 8. The up arrow appears when scrolled
                    // down, and the down arrow appears before the bottom.
                    if ((frameCounter & 0x7) > 3) {
                        if (scrollTarget >> 5 < 0)
                            cursorImage.drawFrame(g, 0,
                                    (screenWidth - cursorImage.width) >> 1, 3);
                        if (scrollTarget > -maxScroll)
                            cursorImage.drawFrame(g, 1,
                                    (screenWidth - cursorImage.width) >> 1,
                                    screenHeight - 3 - cursorImage.height);
                    }
                }
                return;
            case 9:
                screenImages[1].drawFrame(g, 0, 0, 0);
                {
                    // Centres the block: shift binds looser than minus, so y is half of the screen
                    // height minus the block height.
                    int y = screenHeight - rowSpan * items.length >> 1;
                    for (int i = 0; i < items.length; i++) {
                        GameMidlet.drawText(g, items[i], itemX[i], y);
                        y += rowSpan;
                    }
                }
                if (blinkPhase) {
                    GameMidlet.drawText(g, labels[0],
                            1, screenHeight - itemTextHeight - 1);
                    GameMidlet.drawText(g, labels[1],
                            screenWidth - GameMidlet.drawText(null, labels[1], 0, 0) - 1,
                            screenHeight - itemTextHeight - 1);
                }
                // Flipped on every paint, so the soft labels show on alternate frames.
                blinkPhase = !blinkPhase;
                return;
            default:
                return;
        }
        // Shared title animation for the intro and menu screens.
        if (screenId == 2) {
            if (timedWaiting && System.currentTimeMillis() < timeoutMillis)
                return;
            timedWaiting = false;
            screenImages[0].drawFrame(g, 0, 0, 0);
            if (footerImage.frameCount() > 0)
                footerImage.drawFrame(g, 0, 0, 0);
        }
        // Each frame closes a fifth of the gap. Integer division stops moving once the gap is
        // under 5 units, which is less than a pixel.
        currentPosition += (targetPosition - currentPosition) / 5;
        slideTargetY += (targetYFinal - slideTargetY) / 5;
        subtitleImage.drawFrame(g, 0,
                (screenWidth - subtitleImage.width) / 2, currentPosition >> 5);
        titleImage.drawFrame(g, 0,
                (screenWidth - titleImage.width) / 2, slideTargetY >> 5);
        // The intro ends when both images rest on their target pixel. It chooses the language list
        // only if more than one language exists, and it starts the long wait.
        if (screenId == 2 && currentPosition >> 5 == targetPosition >> 5
                && slideTargetY >> 5 == targetYFinal >> 5) {
            if (GameMidlet.languageCount > 1)
                nextScreen = 12;
            else
                nextScreen = 3;
            timedWaiting = true;
            timeoutMillis = System.currentTimeMillis() + delayMillisLong;
        }
        // A single white frame confirms the cheat entry.
        if (flashPending) {
            flashPending = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    public final void saveProgress() {
        // The instance picked by difficulty is reset before the state is saved.
        ConnectFourAi.getInstance(difficulty).reset();
        GameMidlet.saveState();
    }

    /**
     * Key presses only set flags and targets. paintScreen carries out the resulting motion and
     * picks the next screen.
     */
    public final void handleKey(int keyCode, int gameAction) {
        switch (screenId) {
            case 3:
            case 12:
                if (!cheatUnlocked) {
                    // A wrong key resets progress without testing that key as a new first step.
                    // After *, 6, *, the whole code must be entered again.
                    if (cheatCode[cheatProgress] == keyCode) {
                        cheatProgress++;
                        if (cheatProgress == cheatCode.length) {
                            cheatUnlocked = true;
                            flashPending = true;
                        }
                    } else {
                        cheatProgress = 0;
                    }
                }
                switch (gameAction) {
                    case Canvas.UP:
                        // Moving the selection is blocked during the slide-out (state 1) and after
                        // it (state 3). It is clamped to the first and last rows.
                        if (state == 2 || state == 0)
                            selectedIndex = Math.max(selectedIndex - 1, 0);
                        break;
                    case Canvas.DOWN:
                        if (state == 2 || state == 0)
                            selectedIndex = Math.min(selectedIndex + 1, labels.length - 1);
                        break;
                    case Canvas.FIRE:
                        if (screenId == 3 && cycleDifficulty())
                            break;
                        // FIRE does nothing while a timed wait runs, so no row can be chosen
                        // before the menu is shown.
                        if (timedWaiting)
                            break;
                        if (!labelEnabled[selectedIndex])
                            break;
                        state = 1;
                        // The slide-out grows cursorPos by a quarter of itself, so a zero value
                        // would never move. 32 starts it at one pixel.
                        if (cursorPos == 0)
                            cursorPos = 32;
                        // Sends the subtitle above the screen and the title below it, using the
                        // shared easing.
                        targetPosition = slideStartY();
                        targetYFinal = slideEndY();
                        break;
                }
                break;
            case 6:
                if (isConfirmKey(keyCode, gameAction)) {
                    nextScreen = 3;
                    break;
                }
                {
                    boolean changed = false;
                    // Stepping back from page 1 wraps to the last page, and stepping forward past
                    // the last wraps to 1. With unlockedLevel 4 the pages are 1 to 3.
                    if (gameAction == Canvas.LEFT) {
                        changed = true;
                        pageIndex--;
                        if (pageIndex < 1)
                            pageIndex = GameMidlet.unlockedLevel - 1;
                    }
                    if (isBackKey(keyCode, gameAction)) {
                        changed = true;
                        pageIndex++;
                        if (pageIndex >= GameMidlet.unlockedLevel)
                            pageIndex = 1;
                    }
                    // The new picture goes into slot 1 and is shown on the next paint.
                    if (changed)
                        screenImages[1] = BitmapFont.loadPicture(pageIndex, 64);
                }
                break;
            case 7:
                if (state == 2) {
                    // In the idle state, confirm or back starts the slide-out.
                    if (isConfirmKey(keyCode, gameAction) || isBackKey(keyCode, gameAction))
                        state = 1;
                }
                switch (gameAction) {
                    case Canvas.UP:
                        // The scroll is applied every frame in paintScreen until releaseKey clears
                        // the flag.
                        upKeyHeld = true;
                        break;
                    case Canvas.LEFT:
                    case Canvas.FIRE:
                        if (state == 2)
                            state = 1;
                        break;
                    case Canvas.DOWN:
                        downKeyHeld = true;
                        break;
                }
                break;
            case 9:
                if (isConfirmKey(keyCode, gameAction)) {
                    // The difficulty's AI is reset and the state saved before the game screen is
                    // chosen.
                    saveProgress();
                    nextScreen = 5;
                }
                if (isBackKey(keyCode, gameAction))
                    nextScreen = 3;
                break;
        }
    }

    public final boolean isConfirmKey(int keyCode, int gameAction) {
        // Key code -7 never counts as confirm, even when mapped to FIRE, so it only ever acts as
        // back.
        return (keyCode == -6 || gameAction == Canvas.FIRE) && keyCode != -7;
    }
    public final boolean isBackKey(int keyCode, int gameAction) {
        // RIGHT also counts as back, and on screen 6 it steps to the next page.
        return keyCode == -7 || gameAction == Canvas.RIGHT;
    }

    /**
     * Only the scrolling-text screen tracks releases, to stop a held scroll.
     */
    public final void releaseKey(int keyCode, int gameAction) {
        switch (screenId) {
            case 7:
                switch (gameAction) {
                    case Canvas.UP:
                        upKeyHeld = false;
                        break;
                    case Canvas.DOWN:
                        downKeyHeld = false;
                        break;
                }
                break;
        }
    }

    public final int getNextScreen() {
        return nextScreen;
    }

    /**
     * When absolute is true the clip is replaced, otherwise it is intersected with the current
     * clip, which can only shrink it.
     */
    public static final void applyClip(Graphics g, int x, int y, int w, int h, boolean absolute) {
        if (absolute) {
            g.setClip(x, y, w, h);
        } else {
            g.clipRect(x, y, w, h);
        }
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        applyClip(g, x, y, w, h, true);
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h) {
        applyClip(g, x, y, w, h, false);
    }
}
