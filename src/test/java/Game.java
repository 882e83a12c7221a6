import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real PKN in headless MicroEmulator and drives its canvas with the key codes it handles.
 */
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static RockPaperScissorsCanvas start() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "PKN" });
        return ((PKN) MIDletBridge.getCurrentMIDlet()).canvas;
    }

    /** Starts the game and waits for the main menu. */
    public static RockPaperScissorsCanvas startToMenu() {
        RockPaperScissorsCanvas canvas = start();
        waitFor(canvas, 0);
        return canvas;
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    public static void waitFor(RockPaperScissorsCanvas canvas, int screenState) {
        waitFor("screen state " + screenState, 10000, () -> RockPaperScissorsCanvas.getScreenState(canvas) == screenState);
    }

    public static void waitFor(RockPaperScissorsCanvas canvas, int screenState, int subState) {
        waitFor("screen state " + screenState + "/" + subState, 10000, () -> RockPaperScissorsCanvas.getScreenState(canvas) == screenState
                && RockPaperScissorsCanvas.getSubState(canvas) == subState);
    }

    /**
     * Presses a key and returns once the game thread has handled it. Some paths clear the key
     * before they end, so this also waits for the next frame to start.
     */
    public static void press(RockPaperScissorsCanvas canvas, int code) {
        waitFor("a free key", 5000, () -> !canvas.hasPendingKey());
        canvas.keyPressed(code);
        waitFor("key " + code + " handled", 5000, () -> !canvas.hasPendingKey());
        long frame = canvas.frameStart;
        waitFor("the next frame", 5000, () -> canvas.frameStart != frame);
    }

    /** Waits for the main menu, still, with no screen sliding. */
    public static void waitForMainMenu(RockPaperScissorsCanvas canvas) {
        waitFor("the main menu", 10000, () -> RockPaperScissorsCanvas.getScreenState(canvas) == 0 && canvas.currentScreen == canvas.mainMenu
                && (canvas.previousScreen == null || !canvas.previousScreen.closing));
    }

    /** Moves the selection of the current menu to row and presses fire. */
    public static void choose(RockPaperScissorsCanvas canvas, int row) {
        for (int n = 0; canvas.currentScreen.selected != row; n++) {
            assertTrue("row " + row + " not reached", n < 6);
            press(canvas, DOWN);
        }
        press(canvas, FIRE);
    }

    /** A private field of the canvas, for the rules that no public field shows. */
    public static Field field(String name) {
        try {
            Field field = RockPaperScissorsCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The value of a private field of the canvas. */
    public static Object value(RockPaperScissorsCanvas canvas, String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
