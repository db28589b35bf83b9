/*
 * Checks the rules the jobs rely on, one at a time, with state built directly rather than by keys.
 * The phone starts once for the class so resources, fonts and the record store exist. The cases
 * cover ConnectFourAi's line tallies, its move choice, full columns, a draw, the save and load
 * round trip with a cut record, text reading and wrapping, and how sheet flags change pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, with the game running on the headless phone for its resources.
 */
public class RulesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static ConnectFourAi freshBoard() {
        // Clearing the cached instances makes getInstance build a new AI; the static difficulty is
        // set to 2 to match, which the save test reads back.
        ConnectFourAi.instances = null;
        ConnectFourAi ai = ConnectFourAi.getInstance(2);
        ai.reset();
        ai.firstMove = false;
        MenuScreen.difficulty = 2;
        return ai;
    }

    private static void place(ConnectFourAi ai, int column, int player) {
        // Places a disc at the column's current height and raises it, unlike a bare setPlayer,
        // which changes tallies but leaves heights alone.
        ai.columns[column][ai.columnHeights[column]++].setPlayer(player);
    }

    private static int[] tallies(ConnectFourAi ai) {
        return new int[] {ai.p1Ones, ai.p1Twos, ai.p1Threes, ai.p1Fours,
            ai.p2Ones, ai.p2Twos, ai.p2Threes, ai.p2Fours};
    }

    @Test
    public void winLineTalliesFollowDiscsPlacedAndTakenBack() {
        ConnectFourAi ai = freshBoard();
        ai.columns[0][0].setPlayer(1);
        ai.columns[1][0].setPlayer(1);
        // On a 7 by 6 board, discs at the bottom of columns 0 and 1 share the horizontal line from
        // column 0 (one two); the horizontal from column 1, both verticals and both up-right
        // diagonals hold one each, five in all.
        assertArrayEquals(new int[] {5, 1, 0, 0, 0, 0, 0, 0}, tallies(ai));
        ai.columns[2][0].setPlayer(1);
        ai.columns[3][0].setPlayer(1);
        assertEquals(1, ai.p1Fours);
        for (int column = 0; column < 4; column++) {
            ai.columns[column][0].setPlayer(0);
        }
        assertArrayEquals(new int[8], tallies(ai));

        for (int row = 0; row < 4; row++) {
            ai.columns[6][row].setPlayer(2);
        }
        assertEquals(1, ai.p2Fours);
        assertEquals(0, ai.p1Fours);
        for (int row = 0; row < 4; row++) {
            ai.columns[6][row].setPlayer(0);
        }
        assertArrayEquals(new int[8], tallies(ai));

        // A line holding both players counts for neither, and for one again when the other leaves
        ai.columns[0][0].setPlayer(1);
        ai.columns[1][0].setPlayer(2);
        // With player 1 at column 0 and player 2 at column 1, the shared horizontal counts for
        // neither: player 1 keeps its vertical and diagonal, 2, and player 2 its horizontal from
        // column 1, vertical and diagonal, 3.
        assertArrayEquals(new int[] {2, 0, 0, 0, 3, 0, 0, 0}, tallies(ai));
        ai.columns[0][0].setPlayer(0);
        // Once player 1 leaves, the shared horizontal counts for player 2 again, giving 4.
        assertArrayEquals(new int[] {0, 0, 0, 0, 4, 0, 0, 0}, tallies(ai));
    }

    @Test
    public void aiTakesItsWinAndBlocksAnOpenThree() {
        ConnectFourAi ai = freshBoard();
        // Player 2 gets the bottom of columns 0 to 2 and player 1 the row above; the AI takes
        // column 3 to win rather than block.
        for (int column = 0; column < 3; column++) {
            place(ai, column, 2);
            place(ai, column, 1);
        }
        assertEquals(3, ai.bestColumn(5));

        ai = freshBoard();
        // Player 1 has an open three along the bottom of columns 1 to 3, so either end blocks it.
        for (int column = 1; column < 4; column++) {
            place(ai, column, 1);
        }
        place(ai, 1, 2);
        place(ai, 2, 2);
        int column = ai.bestColumn(5);
        assertTrue("blocked at " + column, column == 0 || column == 4);
    }

    @Test
    public void aFullColumnIsRefused() {
        ConnectFourAi ai = freshBoard();
        // Each drop returns the row it filled, 0 to 5.
        for (int row = 0; row < 6; row++) {
            assertEquals(row, ai.dropPiece(0));
        }
        ai.aiTurn = false;
        // A full column returns -1, keeps height 6 and does not pass the turn.
        assertEquals(-1, ai.dropPiece(0));
        assertEquals(6, ai.columnHeights[0]);
        assertFalse(ai.aiTurn);
    }

    @Test
    public void aFullBoardIsADraw() {
        // Strings list rows from the bottom; every cell but the top of column 6 is filled, so the
        // AI's only move fills the board without a win.
        String[] rows = {"1212111", "2121222", "2121222", "1212111", "1212111", "2121222"};
        ConnectFourAi ai = freshBoard();
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 7; column++) {
                if (row < 5 || column < 6) {
                    place(ai, column, rows[row].charAt(column) - '0');
                }
            }
        }
        assertFalse(ai.boardFull);
        ai.run();
        assertEquals(6, ai.chosenColumn);
        assertTrue(ai.boardFull);
        assertFalse(ai.aiWon);
    }

    @Test
    public void savedStateRoundTripsAndACutStoreGivesDefaults() {
        ConnectFourAi ai = freshBoard();
        // The player's drop in column 3 is saved with the levels; after loading, the disc and the
        // AI's turn come back, and the unlocked level equals the highest saved level, 4.
        ai.dropPiece(3);
        GameMidlet.savedLevels = new int[] {2, 4, 1};
        GameMidlet.saveState();
        byte[] saved = GameMidlet.readRecord("rms_data");

        ConnectFourAi.instances = null;
        GameMidlet.savedLevels = new int[3];
        MenuScreen.difficulty = 0;
        GameMidlet.loadState();
        assertArrayEquals(new int[] {2, 4, 1}, GameMidlet.savedLevels);
        assertEquals(2, MenuScreen.difficulty);
        assertEquals(4, GameMidlet.unlockedLevel);
        assertTrue(MenuScreen.hasSavedGame);
        assertEquals(1, ConnectFourAi.getInstance(2).columns[3][0].player);
        assertTrue(ConnectFourAi.getInstance(2).aiTurn);

        // A record cut to half its length loads as defaults: every level 1, no saved game and an
        // empty board.
        byte[] cut = new byte[saved.length / 2];
        System.arraycopy(saved, 0, cut, 0, cut.length);
        GameMidlet.writeRecord("rms_data", cut);
        GameMidlet.loadState();
        assertArrayEquals(new int[] {1, 1, 1}, GameMidlet.savedLevels);
        assertEquals(1, GameMidlet.unlockedLevel);
        assertFalse(MenuScreen.hasSavedGame);
        assertEquals(0, ConnectFourAi.getInstance(2).columns[3][0].player);
    }

    @Test
    public void textsAreReadByEntryAndWrappedToTheWidth() {
        // An entry past the end gives an empty string, a missing file null.
        assertEquals("", GameMidlet.readSegment(99, "/k44.hex"));
        assertNull(GameMidlet.readSegment(0, "/missing.hex"));
        assertArrayEquals(new String[] {"one", "two"}, GameMidlet.wrapLines("one\ntwo", 176));
        String text = "Drop your discs and line up four";
        String[] lines = GameMidlet.wrapLines(text, 70);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // drawText with null Graphics returns the line's width; joining the lines with single
            // spaces rebuilds the text, so wrapping breaks only at spaces.
            assertTrue(lines[i], GameMidlet.drawText(null, lines[i], 0, 0) <= 70);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(text, joined.toString());
    }

    /**
     * Reads the top-left pixel of frame 0 as ARGB.
     */
    private static int pixel(BitmapFont sheet) {
        int[] argb = new int[1];
        sheet.getFrame(0).getRGB(argb, 0, 1, 0, 0, 1, 1);
        return argb[0];
    }

    @Test
    public void picturesAreSheetsAndTheirFlagsTellThemApart() {
        // A missing resource gives an empty sheet whose draw does nothing.
        BitmapFont missing = new BitmapFont(0, "/missing.hex");
        assertEquals(0, missing.frameCount());
        assertNull(missing.getFrame(0));
        missing.draw(Image.createImage(8, 8).getGraphics(), 0, 0, 0);

        assertEquals(MenuScreen.itemTextHeight, GameMidlet.font.height);
        // 80 is 0x50, whole-screen and lightened; 320 is 0x140, whole-screen and halved.
        assertNotEquals(pixel(BitmapFont.loadSized(MenuScreen.resourcePath, 80)),
                pixel(BitmapFont.loadSized(MenuScreen.resourcePath, 320)));
        // 4160 is 0x1040 (quartered), 8256 is 0x2040 (red) and 16448 is 0x4040 (yellow), each with
        // the whole-screen flag.
        int board = pixel(new BitmapFont(4160, 1));
        int red = pixel(new BitmapFont(8256, 1));
        int yellow = pixel(new BitmapFont(16448, 1));
        assertTrue(board != red && red != yellow && yellow != board);
    }
}
