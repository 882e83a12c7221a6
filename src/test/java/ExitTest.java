/*
 * Drives the quit path on a running game. UP from main-menu row 0 wraps to the last row, and fire
 * asks. The right soft key declines back to state 0, and the left soft key confirms, which ends
 * the MIDlet with the scores written to PKNScores.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        RockPaperScissorsCanvas canvas = Game.startToMenu();
        Game.press(canvas, Game.UP);
        Game.press(canvas, Game.FIRE);
        assertEquals(9, RockPaperScissorsCanvas.getScreenState(canvas));
        Game.press(canvas, Game.SOFT_RIGHT);
        assertEquals(0, RockPaperScissorsCanvas.getScreenState(canvas));
        Game.press(canvas, Game.FIRE);
        assertEquals(9, RockPaperScissorsCanvas.getScreenState(canvas));
        // A marker in the last of the 16 best scores; finding it in the record after the MIDlet
        // ends proves the quit path saved.
        canvas.bestScores[15] = 21;
        // The game loop ends here, so no next frame comes.
        canvas.keyPressed(Game.SOFT_LEFT);
        Game.waitFor("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof PKN));
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameUtils.loadRecord("PKNScores")));
        for (int idx = 0; idx < 15; idx++) {
            saved.readInt();
        }
        assertEquals(21, saved.readInt());
    }
}
