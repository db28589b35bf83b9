/*
 * Plays one long session on the emulated phone, where each test starts on the screen the previous
 * one left and the fixed name order runs job05a before job05b. Tests act through Phone's key
 * presses and poll with waitFor until the frame loop reaches the expected phase, state or screen
 * id. restart stops the game and resets the static fields it sets by hand before starting again,
 * so what job07 and job13 see after it must come from the record store. heightsAtQuit carries the
 * board from job06 to job07, so neither can run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of ../shared/JOBS.md, played in one session on the headless phone, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Filled in job06 just before quitting and compared in job07 after the restart, so job07
     * depends on job06 having run first in the same JVM.
     */
    private static int[] heightsAtQuit;

    /** Closes the game as the phone does and starts it again, with nothing kept in memory. */
    private static void restart() throws Exception {
        // Stopping the frame thread ends the game; the wait until the screen is gone makes sure
        // the exit finished before the statics are reset.
        GameMidlet.screen.stopThread();
        Phone.waitFor("the exit", () -> GameMidlet.screen == null);
        Thread.sleep(300);
        // These statics outlive the stopped game in the JVM, so they are cleared to the values a
        // fresh start would have.
        ConnectFourAi.instances = null;
        GameMidlet.savedLevels = new int[3];
        GameMidlet.unlockedLevel = 1;
        MenuScreen.difficulty = 0;
        MenuScreen.hasSavedGame = false;
        Phone.start();
        // The restart shows the language list again; DOWN then FIRE picks the same row as job02,
        // so the menu keeps the texts checked there.
        Phone.menuReady(12);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
    }

    private static void toMenu() throws Exception {
        // Two presses of this key back out of play to the main menu; menuReady then waits until
        // that menu takes keys.
        Phone.press(-7);
        Phone.press(-7);
        Phone.menuReady(3);
    }

    private static void startPlay(PlayScreen play) throws Exception {
        Phone.key(Canvas.FIRE);
        // Phase 2 with state 1 is the point the tests call the player's turn, when a FIRE drops a
        // disc.
        Phone.waitFor("the player's turn", () -> play.phase == 2 && play.state == 1);
    }

    @Test
    public void job01StartGoesFromSplashThroughIntroToLanguageList() throws Exception {
        // Only changes of screen id are kept, so a screen seen over many polls counts once and the
        // expected list is splash, intro, language list.
        List<Integer> seen = new ArrayList<Integer>();
        Phone.start();
        Phone.waitFor("the language list", () -> {
            int id = Phone.screenId();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != id) {
                seen.add(id);
            }
            return id == 12;
        });
        assertEquals(Arrays.asList(1, 2, 12), seen);
        // The font has one glyph frame per character of text 19.
        assertEquals(GameMidlet.readText(19).length(), GameMidlet.font.frameCount());
    }

    @Test
    public void job02LanguageChangesTheTexts() throws Exception {
        Phone.menuReady(12);
        // The second row of the language list sets the texts; afterwards text 4 reads from entry 4
        // of /k47.hex and menu row 4 shows its label.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        String[] labels = (String[]) Phone.field(Phone.menuReady(3), "labels");
        assertEquals("Hilfe", labels[4]);
        assertEquals(GameMidlet.readSegment(4, "/k47.hex"), GameMidlet.readText(4));
    }

    @Test
    public void job03MenuMovesAndIgnoresDisabledRows() throws Exception {
        MenuScreen menu = Phone.menuReady(3);
        Phone.key(Canvas.DOWN);
        assertEquals(1, menu.selectedIndex);
        // FIRE on row 0 must not leave the menu; choose(3) below waits for menu 3 to take keys
        // again.
        Phone.key(Canvas.UP);
        Phone.key(Canvas.FIRE);
        Phone.choose(3);
        // Row 3 is disabled here, so after its FIRE and this pause the menu stays in state 2 on
        // screen 3.
        Thread.sleep(200);
        assertEquals(2, menu.state);
        assertEquals(3, Phone.screenId());
        Phone.choose(4);
        // Row 4 opens help, and the menu first passes through state 1 before screen 7 reaches
        // state 2.
        assertEquals(1, menu.state);
        Phone.waitFor("help", () -> Phone.menu().screenId == 7 && Phone.menu().state == 2);
        Phone.key(Canvas.FIRE);
    }

    @Test
    public void job04DifficultyPicksTheSavedGame() throws Exception {
        // FIRE on row 2 moves the difficulty from 0 to 1 and relabels that row with text 22.
        Phone.choose(2);
        String[] labels = (String[]) Phone.field(Phone.menu(), "labels");
        assertEquals(1, MenuScreen.difficulty);
        assertEquals(GameMidlet.readText(22), labels[2]);
        PlayScreen play = Phone.playFrom(1);
        // A new game at difficulty 1 shares that difficulty's AI instance and starts at its saved
        // level.
        assertSame(ConnectFourAi.getInstance(1), play.ai);
        assertEquals(GameMidlet.savedLevels[1], play.level);
    }

    @Test
    public void job05aPlayWinsALevelAndTheAiAnswers() throws Exception {
        PlayScreen play = Phone.play();
        ConnectFourAi ai = play.ai;
        // The three drops give player 1 the bottom row of columns 0 to 2, as the count of four
        // below shows; clearing aiTurn hands the next drop to the player, whose FIRE at the
        // starting cursor column completes the four.
        for (int column = 0; column < 3; column++) {
            ai.dropPiece(column);
        }
        ai.aiTurn = false;
        startPlay(play);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the win line", () -> play.state == 13);
        assertEquals(4, play.winLine.p1Count);
        Phone.waitFor("level complete", () -> play.phase == 4);
        // Winning level 1 on difficulty 1 raises its saved level to 2.
        assertEquals(2, GameMidlet.savedLevels[1]);
        Phone.key(Canvas.FIRE);
        // After level complete, FIRE goes to phase 5 with the result picture, and a second FIRE
        // starts the next game.
        assertEquals(5, play.phase);
        assertNotNull(play.resultFrame.getFrame(0));
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the next game", () -> play.phase == 0);
        assertEquals(2, play.level);

        startPlay(play);
        // LEFT, RIGHT, RIGHT leaves the cursor one column right of its start, and the disc lands
        // in column 4.
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the AI's reply", () -> play.state == 1 && !ai.aiTurn);
        assertEquals(1, ai.columns[4][0].player);
        int discs = 0;
        for (int column = 0; column < 7; column++) {
            discs += ai.columnHeights[column];
        }
        // Two discs in all, the player's and the AI's reply, so the new game started on an empty
        // board.
        assertEquals(2, discs);
    }

    @Test
    public void job05bPlayLostStartsANewGame() throws Exception {
        PlayScreen play = Phone.play();
        ConnectFourAi ai = play.ai;
        int games = ai.gameCount;
        for (int column = 0; column < 3; column++) {
            // Setting cells and heights directly gives the AI three discs at the bottom of columns
            // 0 to 2 without taking turns.
            ai.columns[column][ai.columnHeights[column]].setPlayer(2);
            ai.columnHeights[column]++;
        }
        // Moving the player's disc to column 6 leaves column 3 open for the AI to complete its
        // four.
        while (play.cursorColumn < 6) {
            Phone.key(Canvas.RIGHT);
        }
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the AI's four", () -> play.state == 14);
        Phone.waitFor("game over", () -> play.phase == 8);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("a new game", () -> play.phase == 0);
        // A lost game counts one more game and clears the board, as the empty column 6 shows.
        assertEquals(games + 1, ai.gameCount);
        assertEquals(0, ai.columnHeights[6]);
    }

    @Test
    public void job06PauseResumesAndQuitSaves() throws Exception {
        PlayScreen play = Phone.play();
        startPlay(play);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the AI's reply", () -> play.state == 1 && !play.ai.aiTurn);
        // This key toggles the pause: phase 3, then back to 2.
        Phone.press(-6);
        assertEquals(3, play.phase);
        Phone.press(-6);
        assertEquals(2, play.phase);
        // hideNotify pauses the game as an interruption would, and a restarted thread keeps the
        // same screen.
        GameMidlet.screen.hideNotify();
        Phone.waitFor("the pause", () -> play.phase == 3);
        GameScreen screen = GameMidlet.screen;
        screen.startThread();
        Thread.sleep(300);
        assertSame(screen, GameMidlet.screen);
        Phone.press(-6);
        // In the pause the first press of this key keeps phase 3; the second leaves for the menu,
        // and the record differs from the one read before, so quitting wrote the game.
        Phone.press(-7);
        assertEquals(3, play.phase);
        byte[] saved = GameMidlet.readRecord("rms_data");
        heightsAtQuit = play.ai.columnHeights.clone();
        Phone.press(-7);
        Phone.menuReady(3);
        assertFalse(Arrays.equals(saved, GameMidlet.readRecord("rms_data")));
    }

    @Test
    public void job07ContinueAfterARestart() throws Exception {
        restart();
        // Difficulty 1 and the board come back from the record store, as the statics were reset in
        // restart.
        assertEquals(1, MenuScreen.difficulty);
        PlayScreen play = Phone.playFrom(0);
        assertEquals(Arrays.toString(heightsAtQuit), Arrays.toString(play.ai.columnHeights));
        assertEquals(2, play.level);
        toMenu();
    }

    @Test
    public void job08NewGameAsksFirst() throws Exception {
        Phone.choose(1);
        // Row 1 asks before a new game on screen 9; the key code -7 returns to the menu, while -6
        // confirms and opens play with an empty board.
        Phone.showing(9);
        Phone.press(-7);
        Phone.menuReady(3);
        Phone.choose(1);
        Phone.showing(9);
        Phone.press(-6);
        Phone.showing(5);
        assertEquals(Arrays.toString(new int[7]), Arrays.toString(Phone.play().ai.columnHeights));
    }

    @Test
    public void job09CheatWinsTheLevel() throws Exception {
        toMenu();
        // These key codes, pressed in order on the menu, set cheatUnlocked.
        for (int keyCode : new int[] {42, 54, 57, 54, 57, 42}) {
            Phone.press(keyCode);
        }
        assertTrue(MenuScreen.cheatUnlocked);
        PlayScreen play = Phone.playFrom(0);
        startPlay(play);
        // In play the same first key code wins the level at once, raising difficulty 1's saved
        // level and the unlocked level to 3.
        Phone.press(42);
        assertEquals(4, play.phase);
        assertEquals(3, GameMidlet.savedLevels[1]);
        assertEquals(3, GameMidlet.unlockedLevel);
    }

    @Test
    public void job10GalleryPagesThroughWonLevels() throws Exception {
        // Two FIREs leave the result picture of the cheat win, as in job05a.
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("the next game", () -> Phone.play().phase == 0);
        toMenu();
        // Row 3 now opens the gallery on screen 6, starting at page 1.
        Phone.choose(3);
        Phone.showing(6);
        MenuScreen gallery = Phone.menu();
        assertEquals(1, gallery.pageIndex);
        Phone.key(Canvas.RIGHT);
        assertEquals(2, gallery.pageIndex);
        Phone.press(-7);
        assertEquals(1, gallery.pageIndex);
        // From page 1, LEFT wraps to page 2.
        Phone.key(Canvas.LEFT);
        assertEquals(2, gallery.pageIndex);
        // The gallery keeps a picture in slot 0 and leaves slot 1 empty once the page has loaded.
        Phone.waitFor("the page", () -> gallery.screenImages[1] == null);
        assertNotNull(gallery.screenImages[0].getFrame(0));
        Phone.key(Canvas.FIRE);
        Phone.menuReady(3);
    }

    @Test
    public void job11HelpScrollsAndLeaves() throws Exception {
        Phone.choose(4);
        Phone.waitFor("the help text", () -> Phone.menu().screenId == 7 && Phone.menu().state == 2);
        MenuScreen help = Phone.menu();
        assertTrue(help.maxScroll > 0);
        // Pressing without releasing holds the key, so the scroll keeps moving until it reaches
        // -maxScroll; releasing stops it before UP scrolls back to 0.
        GameMidlet.screen.keyPressed(GameMidlet.screen.getKeyCode(Canvas.DOWN));
        Phone.waitFor("the end of the text", () -> help.scrollTarget == -help.maxScroll);
        GameMidlet.screen.keyReleased(GameMidlet.screen.getKeyCode(Canvas.DOWN));
        GameMidlet.screen.keyPressed(GameMidlet.screen.getKeyCode(Canvas.UP));
        Phone.waitFor("the top of the text", () -> help.scrollTarget == 0);
        GameMidlet.screen.keyReleased(GameMidlet.screen.getKeyCode(Canvas.UP));
        Phone.press(-6);
        Phone.menuReady(3);
    }

    @Test
    public void job12LandscapeShowsTheMessageAndDropsKeys() throws Exception {
        MenuScreen menu = Phone.menuReady(3);
        int row = menu.selectedIndex;
        // A landscape size pauses the game and shows entry 3 of /k49.hex wrapped at 176 pixels,
        // while keys do nothing until the portrait size returns.
        GameMidlet.screen.sizeChanged(320, 240);
        assertTrue(GameMidlet.paused);
        assertEquals(Arrays.asList(GameMidlet.wrapLines(GameMidlet.readSegment(3, "/k49.hex"), 176)),
                Arrays.asList(GameScreen.errorLines));
        Phone.key(Canvas.DOWN);
        assertEquals(row, menu.selectedIndex);
        GameMidlet.screen.sizeChanged(240, 320);
        Phone.key(Canvas.DOWN);
        assertEquals(row + 1, menu.selectedIndex);
    }

    @Test
    public void job13SavingKeepsProgressOverARestart() throws Exception {
        restart();
        assertEquals(1, MenuScreen.difficulty);
        // The saved levels after the restart hold job09's level 3 on difficulty 1 and 1 elsewhere.
        assertEquals(Arrays.toString(new int[] {1, 3, 1}), Arrays.toString(GameMidlet.savedLevels));
        assertEquals(3, GameMidlet.unlockedLevel);
        assertTrue(MenuScreen.hasSavedGame);
    }

    @Test
    public void job14ExitEndsTheGame() throws Exception {
        GameScreen screen = GameMidlet.screen;
        Phone.choose(5);
        Phone.waitFor("the exit", () -> GameMidlet.screen == null);
        // Row 5 ends the game: the screen is gone, its thread field is cleared and no error
        // message is shown.
        assertNull(Phone.field(screen, "thread"));
        assertFalse(GameScreen.errorMode);
    }
}
