/*
 * Plays the game itself on one running canvas shared by the class. Each test starts the Easy stage
 * from the menus, plays bouts with fire and closes each result panel by polling. The helpers read
 * private state through Game.value. The @After method ends any game still in play, so the next
 * test finds a menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    private static RockPaperScissorsCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Game.startToMenu();
    }

    /** Ends a game left in play through the pause menu's End game. */
    @After
    public void backToTheMenu() {
        // An open result panel or a milestone pause would take the keys, so both are cleared
        // first. Then the right soft key opens the pause menu, and its row 2 ends the game.
        if (state() != 0) {
            closePanel();
            goOn();
            press(Game.SOFT_RIGHT);
            Game.choose(canvas, 2);
        }
    }

    private static void press(int code) {
        Game.press(canvas, code);
    }

    private static int state() {
        return RockPaperScissorsCanvas.getScreenState(canvas);
    }

    private static int sub() {
        return RockPaperScissorsCanvas.getSubState(canvas);
    }

    private static int choice() {
        return (Integer) Game.value(canvas, "choiceIndex");
    }

    /** From the main menu or the difficulty menu, starts the Easy stage and waits for play. */
    private static void startEasyStage() {
        Game.waitFor("a menu", 10000, () -> state() == 0 && (canvas.previousScreen == null || !canvas.previousScreen.closing));
        if (canvas.currentScreen == canvas.mainMenu) {
            Game.choose(canvas, 0);
        }
        assertSame(canvas.difficultyMenu, canvas.currentScreen);
        // The key is cleared before the stage's images load, so the test waits for play.
        Game.choose(canvas, 0);
        Game.waitFor(canvas, 1, 6);
        assertEquals(0, RockPaperScissorsCanvas.slideOffset);
    }

    /** Closes the result panel and waits for play, all of the bout's end applied. */
    private static void closePanel() {
        // The check itself presses fire whenever it finds the panel open. Fire is therefore
        // pressed as often as the panel needs, on whichever poll sees it open.
        Game.waitFor("play after the bout", 10000, () -> {
            // Fire counts only while the panel stands open (phase 2, or 4 after a new record).
            int phase = (Integer) Game.value(canvas, "fightPhase");
            if (state() == 6 && (phase == 2 || phase == 4)) {
                press(Game.FIRE);
            }
            return state() != 6 && !(Boolean) Game.value(canvas, "showingChoice");
        });
    }

    /** Plays one bout with fire and closes its result panel; returns the result. */
    private static int bout() {
        press(Game.FIRE);
        assertEquals(6, state());
        // Read while the panel still shows the bout, before closePanel lets play go on.
        int result = canvas.roundResult;
        closePanel();
        return result;
    }

    /** Ends a milestone pause, if there is one. */
    private static void goOn() {
        // Substate 7 is the pause a milestone bout leaves behind; fire returns play to substate 6.
        if (sub() == 7) {
            press(Game.FIRE);
        }
        assertEquals(6, sub());
    }

    @Test
    public void movesAndBoutsScore() {
        startEasyStage();
        int choice = choice();
        press(Game.RIGHT);
        // Moves cycle through 3, wrapping. From 2, RIGHT gives 0, then two LEFTs give 2 and then
        // 1, which is (2 + 2) % 3.
        assertEquals((choice + 1) % 3, choice());
        press(Game.LEFT);
        press(Game.LEFT);
        assertEquals((choice + 2) % 3, choice());
        boolean lossAtZero = false;
        boolean win = false;
        boolean loss = false;
        // Up to 60 bouts, until a win, a loss from above 0 and a loss at 0 have each been seen.
        // Points are reset to 0 before each bout until a loss at 0 turns up. After that they are
        // left to grow, so later losses start above 0.
        for (int n = 0; n < 60 && !(lossAtZero && win && loss); n++) {
            if (!lossAtZero) {
                canvas.points = 0;
            }
            int points = canvas.points;
            int bouts = RockPaperScissorsCanvas.boutCount;
            // A move first, so that no fire streak forces the result.
            press(Game.RIGHT);
            int result = bout();
            assertEquals(bouts + 1, RockPaperScissorsCanvas.boutCount);
            if (result == 1) {
                assertEquals(points + 1, canvas.points);
                win = true;
            }
            else if (result == 0) {
                assertEquals(Math.max(points - 1, 0), canvas.points);
                lossAtZero |= points == 0;
                loss |= points > 0;
            }
            else {
                assertEquals(points, canvas.points);
            }
            goOn();
        }
        assertTrue(lossAtZero && win && loss);
    }

    @Test
    public void thirdFireWithoutAMoveIsACpuWin() {
        startEasyStage();
        // A move comes first in each of the three rounds. After it, only the third fire in a row
        // is checked, and it must be a loss (result 0).
        for (int n = 0; n < 3; n++) {
            press(Game.RIGHT);
            bout();
            goOn();
            bout();
            goOn();
            assertEquals(0, bout());
            goOn();
        }
    }

    @Test
    public void stageEndsAtWinPoints() {
        startEasyStage();
        // Points go to 19 before each bout, so one win reaches 20. Ties and losses just loop
        // round, with goOn clearing any pause, until substate 8 ends the stage.
        while (sub() != 8) {
            goOn();
            canvas.points = 19;
            press(Game.RIGHT);
            bout();
        }
        assertEquals(RockPaperScissorsCanvas.winPoints, canvas.points);
        // Text ids 23 to 26 are the four closing lines, from Well played! to You did it!.
        assertTrue(canvas.summaryTextId >= 23 && canvas.summaryTextId <= 26);
        press(Game.FIRE);
        assertEquals(2, sub());
        Game.waitFor(canvas, 0);
        assertSame(canvas.difficultyMenu, canvas.currentScreen);
        assertEquals(0, canvas.difficultyMenu.selected);
        // The menu is open at once: fire starts the stage again.
        press(Game.FIRE);
        Game.waitFor(canvas, 1, 6);
    }

    @Test
    public void pictureAndPauseMenu() throws IOException {
        startEasyStage();
        press(Game.SOFT_LEFT);
        assertEquals(9, sub());
        press(Game.SOFT_LEFT);
        assertEquals(6, sub());
        // Points set before the pause must survive Continue (row 0). End game (row 2) clears them
        // to 0 and saves the scores, as the marker in the second int of the record shows.
        canvas.points = 3;
        press(Game.SOFT_RIGHT);
        assertEquals(0, state());
        assertSame(canvas.fightScreen, canvas.currentScreen);
        Game.choose(canvas, 0);
        Game.waitFor(canvas, 1, 6);
        assertEquals(3, canvas.points);
        press(Game.SOFT_RIGHT);
        Game.choose(canvas, 1);
        assertSame(canvas.selectionMenu, canvas.currentScreen);
        Game.choose(canvas, 2);
        assertSame(canvas.fightScreen, canvas.currentScreen);
        assertEquals(1, canvas.fightScreen.selected);
        canvas.bestScores[1] = 11;
        Game.choose(canvas, 2);
        assertEquals(0, state());
        assertSame(canvas.difficultyMenu, canvas.currentScreen);
        assertEquals(0, canvas.points);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameUtils.loadRecord("PKNScores")));
        saved.readInt();
        assertEquals(11, saved.readInt());
    }

    @Test
    public void soundsFollowTheSoundSwitch() {
        startEasyStage();
        RockPaperScissorsCanvas.soundSwitch.value = 1;
        press(Game.RIGHT);
        // A move plays sound 2, and a bout plays roundResult + 4: a loss (0) plays 4, a win (1)
        // plays 5 and a tie (2) plays 6.
        assertSame(GameUtils.players[2], GameUtils.playing);
        press(Game.FIRE);
        assertNotNull(GameUtils.playing);
        assertSame(GameUtils.players[canvas.roundResult + 4], GameUtils.playing);
        RockPaperScissorsCanvas.soundSwitch.value = 0;
        closePanel();
        goOn();
        // Continue from the pause menu stops the sound.
        press(Game.SOFT_RIGHT);
        Game.choose(canvas, 0);
        Game.waitFor(canvas, 1, 6);
        assertNull(GameUtils.playing);
        press(Game.RIGHT);
        press(Game.FIRE);
        assertNull(GameUtils.playing);
        // The switch is shared by the whole game, so it is turned back on for the tests that
        // follow.
        RockPaperScissorsCanvas.soundSwitch.value = 1;
    }
}
