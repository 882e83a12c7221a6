/*
 * Starts the game, presses fire on the opening screen, then checks that the canvas reaches state
 * 20 and finally shows the main menu with its first entry selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenLoadingThenMainMenuAndAKeyEndsTheLogo() {
        RockPaperScissorsCanvas canvas = Game.start();
        assertEquals(11, RockPaperScissorsCanvas.getScreenState(canvas));
        // The logo lasts 30 frames of at least 100 ms; a key ends it at once.
        Game.press(canvas, Game.FIRE);
        // Thirty frames of at least 100 ms take at least 3000 ms, so reaching state 20 within the
        // 1500 ms limit shows that the key press cut the logo short.
        Game.waitFor("the loading bar", 1500, () -> RockPaperScissorsCanvas.getScreenState(canvas) == 20);
        Game.waitFor(canvas, 0);
        assertEquals(10, RockPaperScissorsCanvas.loadStep);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        assertEquals(0, canvas.currentScreen.selected);
    }
}
