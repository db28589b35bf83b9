import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the phone does, and acts as its keys.
 */
final class Phone {
    interface Check {
        boolean done() throws Exception;
    }

    static {
        try {
            // The record store lives in a new folder for each test run
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void start() throws Exception {
        GameMidlet.firstStart = true;
        GameMidlet.screen = null;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "GameMidlet"});
        waitFor("the game screen", () -> GameMidlet.screen != null);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int screenId() throws Exception {
        return (Integer) field(GameMidlet.screen, "screenId");
    }

    static MenuScreen menu() throws Exception {
        return (MenuScreen) field(GameMidlet.screen, "menuScreen");
    }

    static PlayScreen play() throws Exception {
        return (PlayScreen) field(GameMidlet.screen, "playScreen");
    }

    static void press(int keyCode) {
        GameMidlet.screen.keyPressed(keyCode);
        GameMidlet.screen.keyReleased(keyCode);
    }

    static void key(int gameAction) {
        press(GameMidlet.screen.getKeyCode(gameAction));
    }

    /** Polls check while the frame loop runs; a screen still being built counts as not done. */
    static void waitFor(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 15000;; Thread.sleep(2)) {
            try {
                if (check.done()) {
                    return;
                }
            } catch (NullPointerException e) {
                // not built yet
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
        }
    }

    /** Waits until screen id is built and shown. */
    static void showing(int id) throws Exception {
        waitFor("screen " + id, () -> id == 5 ? play() != null : menu().screenId == id);
    }

    /** Waits until screen 3 or 12 takes keys. */
    static MenuScreen menuReady(int id) throws Exception {
        waitFor("menu " + id, () -> menu().screenId == id && menu().state == 2
                && !MenuScreen.timedWaiting);
        return menu();
    }

    /** Moves the menu highlight to row and presses FIRE. */
    static void choose(int row) throws Exception {
        MenuScreen menu = menuReady(3);
        while (menu.selectedIndex != row) {
            key(menu.selectedIndex < row ? Canvas.DOWN : Canvas.UP);
        }
        key(Canvas.FIRE);
    }

    /** Opens a game from menu row 0 or 1 and waits for its first phase. */
    static PlayScreen playFrom(int row) throws Exception {
        choose(row);
        waitFor("play", () -> play().phase == 0);
        return play();
    }
}
