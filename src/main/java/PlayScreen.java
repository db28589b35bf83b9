/*
 * Runs the play screen of a seven-column, six-row four-in-a-row game against ConnectFourAi.
 * GameScreen drives it each frame through paintScreen, getPendingAction and handleKey. Two state
 * machines share the work. phase selects the intro, play, pause, level-complete, picture and
 * game-over screens, while state steps through one turn inside phase 2: input, the player's drop,
 * the AI search and the AI's drop. A static off-screen image holds the board and every settled
 * piece, so each frame copies it and draws only the cursor, a flashing new piece or the winning
 * line on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen {

    /**
     * Current level, starting from the saved level for the chosen difficulty; the disc graphics
     * cycle through levelCount sets as it grows.
     */
    public int level;
    public static final int displayWidth = GameMidlet.getDisplayWidth();
    public static final int displayHeight = GameMidlet.getDisplayHeight();
    /**
     * Toggled on every slow frame; prompts, soft-key labels and the winning line are drawn only
     * while it is true.
     */
    public boolean blink;
    /**
     * Outer screen step: 0 intro with statistics, 1 start, 2 playing, 3 paused, 4 level complete,
     * 5 result picture, 7 picture with wait text, 6 and 9 rebuild through init, 8 game over.
     */
    public int phase;
    public ConnectFourAi ai;
    public WinLine winLine;
    public BitmapFont cellImage;
    public BitmapFont cursorSprite;
    public BitmapFont redDisc;
    public BitmapFont yellowDisc;
    public BitmapFont resultFrame;
    /**
     * Turn step used in phase 2: 1 waits for input, 2 to 6 drop and flash the player's piece, 7
     * and 8 run the AI search, 9 to 12 flash the AI's piece, 13 and 14 blink the winning line.
     */
    public int state;
    public int dropRow;
    /**
     * Time the winning line was found; the win blink runs until more than 3000 ms have passed.
     */
    public long animStart;
    public int cursorColumn;
    /**
     * Phase and frame delay to restore on resume, captured only when entering pause.
     */
    public int returnPhase;
    public int returnDelay;
    public String waitText;
    public String continueText;
    public String quitText;
    public String promptText;
    public String levelCompleteText;
    public String gameOverText;
    public String wonText;
    public String[] difficultyNames;
    public boolean redraw;
    public static final int levelCount = GameScreen.levelCount;
    /**
     * Offsets for the cursor's vertical bob, read only through shadeAt.
     */
    public static final byte[] shade = GameMidlet.readResource("/k22.hex", false);
    /**
     * Read by GameScreen on every frame; a non-zero value makes it switch to that screen.
     */
    public int pendingAction;
    /**
     * Static, so one off-screen board image is created once and reused by later PlayScreen
     * instances.
     */
    public static Graphics buffer;
    public static Image bufferImage;

    /**
     * difficultyNames must exist before init, which fills it. The cursor starts in column 3, the
     * middle of seven.
     */
    public PlayScreen()
    {
        level = GameMidlet.savedLevels[MenuScreen.difficulty];
        redraw = true;
        pendingAction = 0;
        cursorColumn = 3;
        difficultyNames = new String[3];
        init(true);
    }

    public static final void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static final Image newImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public final int getPendingAction() {
        return pendingAction;
    }

    /**
     * Returns the first line holding four pieces of either player, or null if none. It also clears
     * blink and stamps animStart, so each win state starts its 3000 ms blink with the line hidden
     * on the first frame.
     */
    public final WinLine findFullLine(long now) {
        WinLine[] lines = ai.lines;
        blink = false;
        animStart = now;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].p1Count == 4 || lines[i].p2Count == 4) {
                return lines[i];
            }
        }
        return null;
    }

    /**
     * Stores the next level for this difficulty, resets the shared AI board and saves before
     * showing level complete; the disc images are dropped because init rebuilds them for the new
     * level.
     */
    public final void advanceLevel()
    {
        GameMidlet.savedLevels[MenuScreen.difficulty]++;
        ConnectFourAi.getInstance(MenuScreen.difficulty).reset();
        level++;
        GameMidlet.saveState();
        phase = 4;
        redDisc = null;
        yellowDisc = null;
    }

    /**
     * Unlike advanceLevel, keeps the level, and goes to game over after clearing and saving the
     * board.
     */
    public final void resetGame()
    {
        ConnectFourAi.getInstance(MenuScreen.difficulty).reset();
        GameMidlet.saveState();
        phase = 8;
    }

    /**
     * The guard keeps a second pause from recording phase 3 as the phase to return to, which would
     * leave resume stuck on the pause screen.
     */
    public final void pause(boolean flag)
    {
        if(phase != 3)
        {
            returnPhase = phase;
            returnDelay = GameScreen.getFrameDelay();
        }
        phase = 3;
    }

    public final void resumeGame()
    {
        GameScreen.setFrameDelay(returnDelay);
        phase = returnPhase;
        markDirty();
    }

    /**
     * Restores the play frame delay, saves, and asks GameScreen for screen 3 through
     * pendingAction.
     */
    public final void quitGame()
    {
        GameScreen.setFrameDelay(returnDelay);
        GameMidlet.saveState();
        pendingAction = 3;
    }

    /**
     * Starts a game at phase 0 for the current level, with state 7 when the AI is to move first.
     * It then rebuilds the off-screen board: background, all 42 cells from the AI board, then the
     * border lines.
     */
    public final void init(boolean flag)
    {
        phase = 0;
        ai = ConnectFourAi.getInstance(MenuScreen.difficulty);
        if(ai.aiTurn)
        {
            state = 7;
        } else
        {
            state = 1;
        }
        blink = true;
        markDirty();
        resultFrame = null;
        redDisc = null;
        yellowDisc = null;
        System.gc();
        // Cell and cursor sprites do not depend on the level, so they are loaded once per
        // instance.
        if(cellImage == null)
        {
            cursorSprite = BitmapFont.load("/k21.hex");
            cellImage = BitmapFont.load("/k20.hex");
        }
        // Maps the level onto 1..levelCount; with levelCount 4, level 6 gives (5 % 4) + 1 = 2.
        int i = (level - 1) % levelCount;
        i++;
        if(bufferImage == null)
        {
            bufferImage = newImage(displayWidth, displayHeight);
            buffer = bufferImage.getGraphics();
        }
        // The background is drawn into the buffer and released before the two disc images are
        // built, so it need not stay loaded beside them.
        redDisc = new BitmapFont(4160, i);
        redDisc.draw(buffer, 0, 0, 0);
        redDisc = null;
        System.gc();
        redDisc = new BitmapFont(8256, i);
        yellowDisc = new BitmapFont(16448, i);
        // Paints every cell, so pieces already held by the AI board appear at once.
        for(int j = 0; j < 6; j++)
        {
            for(int k = 0; k < 7; k++)
            {
                paintCell(buffer, k, j);
            }

        }

        // Border lines around the cell grid, which starts at x 5 and y 45.
        buffer.setColor(1850489);
        fillBox(buffer, 3, 42, 171, 3);
        fillBox(buffer, 3, 189, 171, 4);
        fillBox(buffer, 3, 42, 2, 151);
        fillBox(buffer, 173, 42, 1, 151);
        buffer.setColor(7373476);
        fillBox(buffer, 2, 41, 172, 1);
        fillBox(buffer, 2, 41, 1, 152);
        waitText = GameMidlet.readText(10);
        continueText = GameMidlet.readText(0);
        quitText = GameMidlet.readText(15);
        promptText = GameMidlet.readText(7);
        levelCompleteText = GameMidlet.readText(8);
        gameOverText = GameMidlet.readText(9);
        wonText = GameMidlet.readText(12);
        // Indexed by MenuScreen.difficulty in paintScreen, so that index must be 0..2.
        difficultyNames[0] = GameMidlet.readText(21);
        difficultyNames[1] = GameMidlet.readText(22);
        difficultyNames[2] = GameMidlet.readText(23);
        GameScreen.setFrameDelay(25);
    }

    /**
     * Soft keys are ignored during level complete and the result picture. Left toggles pause;
     * right pauses, or quits when already paused. The cursor moves only while state 1 waits for
     * input and stays within columns 0..6. FIRE moves on whichever phase shows a prompt; in play
     * it only turns state 1 into a drop request, which paintPhase carries out on the next frame.
     */
    public final void handleKey(int keyCode, int gameAction) {
        if(isLeftSoftKey(keyCode))
        {
            if(phase != 4 && phase != 5)
            {
                if(phase == 3)
				{
					resumeGame();
                } else
				{
					pause(true);
                }
            }
            return;
        }
        if(isRightSoftKey(keyCode))
        {
            if(phase != 4 && phase != 5)
            {
                if(phase == 3)
                {
					quitGame();
                } else
                {
					pause(false);
                }
            }
            return;
        }
        switch(keyCode)
        {
        case Canvas.KEY_STAR:
            if(MenuScreen.cheatUnlocked)
			{
				advanceLevel();
			}
            break;
        default:
            switch(gameAction)
            {
            
            case Canvas.LEFT:
				if(state == 1 && cursorColumn > 0)
				{
					cursorColumn--;
				}
                break;
            case Canvas.RIGHT:
				if(state == 1 && cursorColumn < 6)
				{
					cursorColumn++;
				}
                break;
            case Canvas.FIRE:
				switch(phase)
				{
				case 2:
				if(state == 1)
				{
					state = 2;
				}
					break;

				case 4:
				resultFrame = null;
				System.gc();
				// advanceLevel has already raised level, so level - 2 picks the set of the level
				// just finished: finishing level 1 leaves level 2 and loads picture 1, the set
				// init chose for level 1.
				resultFrame = BitmapFont.loadPicture(1 + (level - 2) % levelCount, 64);
				phase = 5;
					break;

				case 5:
				phase = 7;
					break;

				case 8:
				phase = 9;
					break;

				case 0:
				phase = 1;
					break;
				}
                break;
            }
        }
    
    }

    public final boolean isLeftSoftKey(int keyCode)
    {
        return keyCode == -6;
    }

    public final boolean isRightSoftKey(int keyCode)
    {
        return keyCode == -7;
    }

    public final void releaseKey(int keyCode, int gameAction)
    {
    }

    /**
     * Draws the current phase and moves it on. Phase 7 shows the picture with the wait text and
     * becomes 6, so the slow init(false) runs on the next frame while that text is still on
     * screen; phase 6 draws nothing itself.
     */
    public final void paintScreen(Graphics g) {
        if (phase == 7) {
            resultFrame.draw(g, 0, 0, 0);
            GameMidlet.drawText(g, waitText, 10000, (displayHeight - GameMidlet.font.height >> 1) - (MenuScreen.itemTextHeight >> 1));
            phase = 6;
            return;
        }
        if (phase != 6) {
            if (phase == 5) {
                resultFrame.draw(g, 0, 0, 0);
            } else {
                paintPhase(g);
            }
        }
        switch (phase) {
            case 0: { // init
                GameScreen.setFrameDelay(200);
                // The guard avoids division by zero. For example, gamesWon 3 and gameCount 7
                // gives 50%.
                int pct = ai.gameCount > 1 ? ai.gamesWon * 100 / (ai.gameCount - 1) : 0;
                drawMessage(g, new StringBuffer().append(difficultyNames[MenuScreen.difficulty]).append(" ").append(ai.gameCount).toString(), new StringBuffer().append(wonText).append(" ").append(pct).append("%").toString(), false);
                blink = !blink;
                markDirty();
                break;
            }
            // Clears any pause request raised before play starts, so it does not pause the new
            // game at once.
            case 1: // start
                GameScreen.setFrameDelay(25);
                GameMidlet.paused = false;
                phase = 2;
                markDirty();
                break;
            case 2: // playing
                // A pause request set outside this class is consumed here and turned into the
                // in-game pause.
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                    pause(true);
                }
                break;
            case 3: { // paused
                // Pause requests that arrive while already paused are dropped. The quit label is
                // right-aligned by measuring its width with a null Graphics.
                GameScreen.setFrameDelay(200);
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                }
                if (blink) {
                    GameMidlet.drawText(g, continueText, 1, displayHeight - MenuScreen.itemTextHeight - 1);
                    int rh = GameMidlet.drawText(null, quitText, 0, 0);
                    GameMidlet.drawText(g, quitText, displayWidth - rh - 1, displayHeight - MenuScreen.itemTextHeight - 1);
                }
                blink = !blink;
                markDirty();
                break;
            }
            case 4: // level complete
                GameScreen.setFrameDelay(200);
                drawMessage(g, levelCompleteText, null, false);
                blink = !blink;
                markDirty();
                break;
            case 5: // result picture
                // An empty first line keeps the picture clear; the flag moves the blinking prompt
                // to the bottom row.
                drawMessage(g, "", null, true);
                blink = !blink;
                break;
            case 6: // new game
                init(false);
                break;
            case 8: // game over
                GameScreen.setFrameDelay(200);
                drawMessage(g, gameOverText, null, false);
                blink = !blink;
                markDirty();
                break;
            case 9: // new
                init(true);
                break;
        }
    }

    /**
     * Each frame starts from the off-screen board, so a piece not yet stored there shows only on
     * frames that paint it onto g. The player's piece is drawn in states 2, 4 and 6 and skipped in
     * 3 and 5, flashing at the 200 ms delay, and state 6 writes it into the buffer. The AI's piece
     * is drawn on leaving state 8 and in state 10, skipped in 9 and 11, and stored by state 12.
     */
    public final void paintPhase(Graphics g)
    {
        long now = System.currentTimeMillis();
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(phase == 2)
        {
            switch(state)
            {
            case 1: // idle: check the result, otherwise draw the cursor
                // Results are checked before the cursor is drawn, so a win or full board found
                // after the AI's move ends the turn here.
                if(ai.humanWon)
                {
                    state = 13;
                    winLine = findFullLine(now);
                    break;
                }
                if(ai.aiWon)
                {
                    state = 14;
                    winLine = findFullLine(now);
                    break;
                }
                if(ai.boardFull)
                {
                    // A full board without a winner ends as game over.
                    state = 0;
                    resetGame();
                    break;
                }
                // The cursor is centred in its 24-pixel column. Its y offset steps through the
                // shade table once every 16 ms, so the 64 entries repeat every 1024 ms.
                cursorSprite.draw(g, 0, 5 + cursorColumn * 24 + (24 - cursorSprite.width >> 1), 19 + (shadeAt((int)(now >> 4)) >> 3));
                break;

            case 2: { // player drops a piece
                // A negative row means the column cannot take a piece, and the cursor simply waits
                // again.
                int row = ai.dropPiece(cursorColumn);
                if(row >= 0)
                {
                    dropRow = row;
                    state = 3;
                    GameScreen.setFrameDelay(200);
                    paintCell(g, cursorColumn, dropRow);
                    break;
                }
                state = 1;
                break;
            }

            case 3: // player drop animation
                state = 4;
                break;

            case 4:
                state = 5;
                paintCell(g, cursorColumn, dropRow);
                break;

            case 5:
                state = 6;
                break;

            case 6: // check the player's win, store the piece
                if(ai.humanWon)
                {
                    state = 13;
                    winLine = findFullLine(now);
                } else
                {
                    state = 7;
                }
                paintCell(g, cursorColumn, dropRow);
                paintCell(buffer, cursorColumn, dropRow);
                break;

            case 7: // start ai search
                state = 8;
                // State 8 then polls aiTurn on every frame and goes on once it is false, using
                // chosenColumn and chosenRow to draw the AI's piece.
                ai.startSearch();
                break;

            case 8: // wait for the ai move
                if(!ai.aiTurn)
                {
                    state = 9;
                    GameScreen.setFrameDelay(200);
                    paintCell(g, ai.chosenColumn, ai.chosenRow);
                }
                break;

            case 9: // ai drop animation
                state = 10;
                break;

            case 10:
                state = 11;
                paintCell(g, ai.chosenColumn, ai.chosenRow);
                break;

            case 11:
                state = 12;
                break;

            case 12: // store the ai piece
                // Back to 25 ms for input; the AI piece is only stored here, and state 1 checks on
                // the next frame whether it won.
                state = 1;
                GameScreen.setFrameDelay(25);
                paintCell(buffer, ai.chosenColumn, ai.chosenRow);
                break;

            case 13: // player won
            case 14: // ai won
                GameScreen.setFrameDelay(200);
                if(blink)
                {
                    paintWinLine(g);
                }
                blink = !blink;
                // After more than 3000 ms the player's win leads to level complete and the AI's
                // win to game over; state 0 then idles until init picks the next turn state.
                if(now - animStart > 3000L)
                {
                    if(state == 13)
                    {
                        advanceLevel();
                    } else
                    {
                        resetGame();
                    }
                    state = 0;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Places text around j = (displayHeight - itemTextHeight) / 2. With two lines the spacing i is
     * itemTextHeight + rowPitch: s1 sits at j - i, s2 at j and the prompt at j + i. With one line
     * i is halved, so the text and prompt sit either side of j. For example, itemTextHeight 12,
     * rowPitch 4 and displayHeight 208 give j 98; one line goes at 90 and the prompt at 106.
     */
    public final void drawMessage(Graphics g, String s1, String s2, boolean flag)
    {
        int i = (MenuScreen.itemTextHeight + MenuScreen.rowPitch) / (s2 == null ? 2 : 1);
        int j = displayHeight - MenuScreen.itemTextHeight >> 1;
        GameMidlet.drawText(g, s1, 10000, j - i);
        if(s2 != null)
        {
            GameMidlet.drawText(g, s2, 10000, j);
        }
        if(blink)
        {
			int k = j + i;
			if(flag)
			{
				k = displayHeight - MenuScreen.itemTextHeight - 1;
			}
			GameMidlet.drawText(g, promptText, 10000, k);
        }
    }

    /**
     * Walks the four cells of winLine from its start in steps of stepX and stepY. Each cell's box
     * is filled with a colour chosen by which player owns the line, then the cell frame is drawn
     * over it.
     */
    public final void paintWinLine(Graphics g)
    {
        int x = winLine.startX;
        int y = winLine.startY;
        int dx = winLine.stepX;
        int dy = winLine.stepY;
        for(int i = 0; i < 4; i++)
        {
            int px = 5 + x * 24;
            // Rows count up from the bottom: row 0 lands at y 165 and row 5 at y 45.
            int py = 45 + ((6 - y) - 1) * 24;
            g.setColor(winLine.p1Count == 4 ? 16201770 : 16772669);
            fillBox(g, px, py, cellImage.width, cellImage.height);
            cellImage.draw(g, ai.columns[x][y].player, px, py);
            x += dx;
            y += dy;
        }

    }

    /**
     * A disc is drawn as a full-size image clipped to the cell, so each cell shows its own part of
     * it. The clip is then widened again, and the cell frame for the player value goes on top; an
     * empty cell gets only frame 0.
     */
    public final void paintCell(Graphics g, int col, int row)
    {
        int player = ai.columns[col][row].player;
        // Column 3, row 0 maps to x 77, y 165.
        int px = 5 + col * 24;
        int py = 45 + ((6 - row) - 1) * 24;
        if(player != 0)
        {
            BitmapFont stone = player == 1 ? redDisc : yellowDisc;
            setClipRect(g, px, py, cellImage.width, cellImage.height);
            stone.draw(g, 0, 0, 0);
            setClipRect(g, 0, 0, displayWidth, displayHeight);
        }
        cellImage.draw(g, player, px, py);
    }

    public static final void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public final void markDirty()
    {
        redraw = true;
    }

    public final int shadeAt(int i)
    {
        // Masking with 0x3f keeps any time value within the 64 table entries.
        return shade[i & 0x3f];
    }

}
