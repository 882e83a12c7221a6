/*
 * Walks the main menu and the screens it opens on one running game, started once for the class.
 * Every test shares that canvas and its selections, so each one first waits for a still main menu
 * and must finish back there; that is why several end with a soft key or a Back row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static RockPaperScissorsCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Game.startToMenu();
    }

    @Before
    public void atMainMenu() {
        Game.waitForMainMenu(canvas);
    }

    private void press(int code) {
        Game.press(canvas, code);
    }

    @Test
    public void upAndDownMoveAndWrapAndFireOpensTheRow() {
        // An earlier test may have left any row selected, so the test steps up to row 0 first. UP
        // there wraps to the last of the six rows, 5, and DOWN from 5 wraps to 0.
        while (canvas.currentScreen.selected != 0) {
            press(Game.UP);
        }
        press(Game.UP);
        assertEquals(5, canvas.mainMenu.selected);
        press(Game.DOWN);
        assertEquals(0, canvas.mainMenu.selected);
        press(Game.DOWN);
        assertEquals(1, canvas.mainMenu.selected);
        press(Game.UP);
        // Row 0 opens the difficulty menu; backing out returns to the main menu with row 0 still
        // selected.
        press(Game.FIRE);
        assertSame(canvas.difficultyMenu, canvas.currentScreen);
        press(Game.SOFT_RIGHT);
        Game.waitForMainMenu(canvas);
        assertEquals(0, canvas.mainMenu.selected);
    }

    @Test
    public void optionsSoundSwitchAndBack() {
        Game.choose(canvas, 1);
        assertSame(canvas.selectionMenu, canvas.currentScreen);
        assertEquals(1, RockPaperScissorsCanvas.soundSwitch.value);
        // The sound switch is a Counter with maximum 1. Fire steps 1 to 2, which passes the
        // maximum and wraps to 0, and it steps 0 to 1. Counter.press leaves activated false, so
        // the screen state stays 0.
        press(Game.FIRE);
        assertEquals(0, RockPaperScissorsCanvas.soundSwitch.value);
        assertSame(canvas.selectionMenu, canvas.currentScreen);
        assertEquals(0, RockPaperScissorsCanvas.getScreenState(canvas));
        press(Game.FIRE);
        assertEquals(1, RockPaperScissorsCanvas.soundSwitch.value);
        Game.choose(canvas, 2);
        Game.waitForMainMenu(canvas);
        assertEquals(1, canvas.mainMenu.selected);
    }

    @Test
    public void clearRecordsAsksFirst() throws IOException {
        // A marker score: declining the question must keep it, and confirming must turn it into
        // 9999 like every other slot.
        canvas.bestScores[5] = 12;
        Game.choose(canvas, 1);
        Game.choose(canvas, 1);
        assertEquals(10, RockPaperScissorsCanvas.getScreenState(canvas));
        press(Game.SOFT_RIGHT);
        assertEquals(0, RockPaperScissorsCanvas.getScreenState(canvas));
        assertEquals(12, canvas.bestScores[5]);
        press(Game.FIRE);
        assertEquals(10, RockPaperScissorsCanvas.getScreenState(canvas));
        press(Game.SOFT_LEFT);
        assertEquals(0, RockPaperScissorsCanvas.getScreenState(canvas));
        byte[] saved = GameUtils.loadRecord("PKNScores");
        assertNotNull(saved);
        // The first 16 ints of the record must read 9999 as well, so the cleared scores are saved
        // and not only set in memory.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        for (int idx = 0; idx < 16; idx++) {
            assertEquals(9999, canvas.bestScores[idx]);
            assertEquals(9999, in.readInt());
        }
        Game.choose(canvas, 2);
    }

    private void waitForPage() {
        // Help and About both show in state 5; the test also waits on animOffset before it presses
        // any key.
        Game.waitFor("the text page", 5000, () -> RockPaperScissorsCanvas.getScreenState(canvas) == 5 && canvas.animOffset > 147);
    }

    @Test
    public void helpPagesTurnAndClosePastTheLast() {
        Game.choose(canvas, 2);
        waitForPage();
        assertEquals(13, RockPaperScissorsCanvas.creditsTextId);
        // UP on the first page keeps page 0. DOWN and RIGHT turn forward and LEFT turns back. DOWN
        // on the last page closes the text and resets the page to 0.
        press(Game.UP);
        assertEquals(0, RockPaperScissorsCanvas.creditsPage);
        // 13 lines: a full page and a partial one.
        press(Game.DOWN);
        assertEquals(1, RockPaperScissorsCanvas.creditsPage);
        press(Game.LEFT);
        assertEquals(0, RockPaperScissorsCanvas.creditsPage);
        press(Game.RIGHT);
        assertEquals(1, RockPaperScissorsCanvas.creditsPage);
        assertEquals(5, RockPaperScissorsCanvas.getScreenState(canvas));
        press(Game.DOWN);
        assertEquals(0, RockPaperScissorsCanvas.creditsPage);
        Game.waitForMainMenu(canvas);
        assertEquals(2, canvas.mainMenu.selected);
    }

    @Test
    public void aboutClosesOnFire() {
        Game.choose(canvas, 3);
        waitForPage();
        assertEquals(14, RockPaperScissorsCanvas.creditsTextId);
        press(Game.FIRE);
        Game.waitForMainMenu(canvas);
    }

    @Test
    public void recordsViewShowsTheStageAndReturnsToIt() {
        Game.choose(canvas, 4);
        // Row 2 of the records menu shows state 7 for stage index 2, and the left soft key
        // switches to state 8 and back. Each right soft key goes back one level and keeps the row
        // that was chosen there.
        assertSame(canvas.statsMenu, canvas.currentScreen);
        Game.choose(canvas, 2);
        assertEquals(7, RockPaperScissorsCanvas.getScreenState(canvas));
        assertEquals(2, canvas.stageIndex);
        Game.waitFor("the records list", 5000, () -> canvas.statsStep == 1);
        press(Game.SOFT_LEFT);
        assertEquals(8, RockPaperScissorsCanvas.getScreenState(canvas));
        press(Game.SOFT_LEFT);
        assertEquals(7, RockPaperScissorsCanvas.getScreenState(canvas));
        Game.waitFor("the records list", 5000, () -> canvas.statsStep == 1);
        press(Game.SOFT_RIGHT);
        Game.waitFor(canvas, 0);
        assertSame(canvas.statsMenu, canvas.currentScreen);
        assertEquals(2, canvas.statsMenu.selected);
        press(Game.SOFT_RIGHT);
        Game.waitForMainMenu(canvas);
        assertEquals(4, canvas.mainMenu.selected);
    }
}
