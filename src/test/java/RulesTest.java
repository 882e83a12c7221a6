/*
 * Sets the canvas's private move and record fields by reflection, then calls its rule methods
 * straight from the test thread, so each case controls the exact state the call sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on the running game while it stands in the main menu.
 */
public class RulesTest {
    private static RockPaperScissorsCanvas canvas;
    private static Field choiceIndex = Game.field("choiceIndex");
    private static Field cpuChoice = Game.field("cpuChoice");
    private static Field newRecord = Game.field("newRecord");

    @BeforeClass
    public static void startGame() {
        canvas = Game.startToMenu();
    }

    // Moves: 0 rock, 1 scissors, 2 paper.
    private static int play(int player, int cpu) throws Exception {
        // Both moves are fixed before playRound, so the outcome of each pair is known in advance.
        choiceIndex.setInt(canvas, player);
        cpuChoice.setInt(canvas, cpu);
        return canvas.playRound();
    }

    @Test
    public void rockBeatsScissorsScissorsBeatPaperPaperBeatsRock() throws Exception {
        // [player][cpu]: 0 a loss, 1 a win, 2 a tie.
        int[][] outcomes = { { 2, 1, 0 }, { 0, 2, 1 }, { 1, 0, 2 } };
        // Indexed by outcome. Starting from 2 points keeps a loss clear of the floor at 0.
        int[] pointChange = { -1, 1, 0 };
        for (int player = 0; player < 3; player++) {
            for (int cpu = 0; cpu < 3; cpu++) {
                canvas.points = 2;
                int bouts = RockPaperScissorsCanvas.boutCount;
                int outcome = play(player, cpu);
                assertEquals(player + " against " + cpu, outcomes[player][cpu], outcome);
                assertEquals(2 + pointChange[outcome], canvas.points);
                assertEquals(bouts + 1, RockPaperScissorsCanvas.boutCount);
            }
        }
    }

    @Test
    public void milestonesStoreBetterBoutCountsAndPause() throws Exception {
        // For stage index 2, the test expects the milestone bests in slots 8 to 11. With boutCount
        // 30, a win that reaches the milestone stores 31, the count after the bout. A later win at
        // 40 makes 41, which is worse, so 31 stays.
        canvas.stageIndex = 2;
        int[] milestones = { 5, 10, 15, 20 };
        for (int m = 0; m < 4; m++) {
            canvas.bestScores[8 + m] = 9999;
            canvas.points = milestones[m] - 1;
            RockPaperScissorsCanvas.boutCount = 30;
            // Substate 6 makes each bout start from play and not from the pause the last one left.
            RockPaperScissorsCanvas.setSubState(canvas, 6);
            newRecord.setBoolean(canvas, false);
            assertEquals(1, play(0, 1));
            assertEquals(31, canvas.bestScores[8 + m]);
            assertTrue(newRecord.getBoolean(canvas));
            // Play pauses at 5, 10 and 15, not at 20.
            assertEquals(m < 3 ? 7 : 6, RockPaperScissorsCanvas.getSubState(canvas));
            // A worse bout count is not stored.
            canvas.points = milestones[m] - 1;
            RockPaperScissorsCanvas.boutCount = 40;
            newRecord.setBoolean(canvas, false);
            play(0, 1);
            assertEquals(31, canvas.bestScores[8 + m]);
            assertFalse(newRecord.getBoolean(canvas));
            // A loss to one below the milestone pauses too.
            RockPaperScissorsCanvas.setSubState(canvas, 6);
            assertEquals(0, play(0, 2));
            assertEquals(milestones[m] - 1, canvas.points);
            assertEquals(7, RockPaperScissorsCanvas.getSubState(canvas));
        }
    }

    @Test
    public void slotsFollowPoints() {
        // The pairs fit 4 minus points / 5 in integer division: 14 / 5 is 2, which leaves 2 slots.
        // At 20 points the count stays as it was.
        int[] points = { 0, 4, 5, 9, 10, 14, 15, 19 };
        int[] slots = { 4, 4, 3, 3, 2, 2, 1, 1 };
        for (int idx = 0; idx < points.length; idx++) {
            canvas.points = points[idx];
            canvas.updateSlotsForPoints();
            assertEquals("points " + points[idx], slots[idx], canvas.visibleSlots);
        }
        canvas.points = 20;
        canvas.visibleSlots = 3;
        canvas.updateSlotsForPoints();
        assertEquals(3, canvas.visibleSlots);
    }

    @Test
    public void keysMapToGameActions() {
        // The raw codes -1 to -5 and digits 1, 2, 3 (UP), 4 (LEFT), 6 (RIGHT), 8 (DOWN), and 5, *
        // and # (FIRE) map to the Canvas values 1, 2, 5, 6 and 8. The soft keys and digits 0, 7
        // and 9 give -444.
        int[][] map = { { -5, 8 }, { 35, 8 }, { 42, 8 }, { 53, 8 }, { -4, 5 }, { 54, 5 }, { -3, 2 }, { 52, 2 }, { -2, 6 },
                { 56, 6 }, { -1, 1 }, { 49, 1 }, { 50, 1 }, { 51, 1 }, { -6, -444 }, { -7, -444 }, { 48, -444 }, { 55, -444 },
                { 57, -444 } };
        for (int idx = 0; idx < map.length; idx++) {
            assertEquals("key " + map[idx][0], map[idx][1], canvas.mapKeyToAction(map[idx][0]));
        }
    }

    @Test
    public void recordsAndSoundSwitchSurviveInTheRecordStore() {
        // A score and the sound switch both come back through saveScores and loadScores. The
        // record must be 72 bytes, more than the 64 that the 16 score ints fill.
        canvas.bestScores[6] = 17;
        RockPaperScissorsCanvas.soundSwitch.value = 0;
        canvas.saveScores();
        canvas.bestScores[6] = 9999;
        RockPaperScissorsCanvas.soundSwitch.value = 1;
        canvas.loadScores();
        assertEquals(17, canvas.bestScores[6]);
        assertEquals(0, RockPaperScissorsCanvas.soundSwitch.value);
        assertEquals(72, GameUtils.loadRecord("PKNScores").length);
    }
}
