import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's texts and their drawing, random numbers, the record store and the sounds.
 */
public class GameUtils {
    /**
     * texts[id] holds the lines of text id.
     */
    public static String[][] texts = {
            { "New game" },
            { "Options" },
            { "Help" },
            { "About" },
            { "Records" },
            { "Exit" },
            { "" },
            { "Sound" },
            { "Music" },
            { "Clear records" },
            { "Back" },
            { "Yes" },
            { "No" },
            { "Rock beats scissors,", "scissors beat paper,", "paper beats rock.", "", "Left and right (4, 6)",
                    "change your move,", "fire (5) plays it.", "", "A win gives a point,", "a loss takes one.",
                    "Reach 20 points to", "finish the stage.", "Right soft key pauses." },
            { "Rock Paper Scissors", "", "A game for MIDP 2.0", "phones.", "", "Version 1.0" },
            { "You win!" },
            { "You lose!" },
            { "Tie!" },
            { "Easy" },
            { "Normal" },
            { "Hard" },
            { "Expert" },
            { "Close" },
            { "Well played!" },
            { "Stage cleared!" },
            { "Great game!" },
            { "You did it!" },
            { "Stage finished:" },
            { "Continue" },
            { "New record" },
            { "Quit the game?" },
            { "Picture" },
            { "Menu" },
            { "Loading..." } };

    // All text has one set of metrics; the font argument of the calls picks the colour only.
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int[] lineHeights = { font.getHeight() };
    private static final Random random = new Random();
    // The six sounds by number, 1 to 6, and the one started last; null when none plays.
    static Player[] players = new Player[7];
    static Player playing;

    public static int textWidth(int id, int line) {
        return font.stringWidth(texts[id][line]);
    }

    public static int stringWidth(String s, int fontId, int x) {
        return font.stringWidth(s);
    }

    public static void drawText(int id, int line, int x, int y, Graphics g, int fontId) {
        drawString(texts[id][line], x, y, fontId, 0, g);
    }

    // Sets the clip to the text drawn, as a bitmap-font renderer does. Font 1 (soft keys and
    // prompts) and -1 (on black) are white, 0 is black.
    public static void drawString(String s, int x, int y, int fontId, int x2, Graphics g) {
        g.setClip(x, y, font.stringWidth(s), font.getHeight());
        g.setColor(fontId == 0 ? 0 : 16777215);
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // A whole number from 0 to n inclusive.
    public static int random(int n) {
        return random.nextInt(n + 1);
    }

    // Keeps data as the first record of the record store name.
    public static void saveRecord(byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }

    // The first record of the record store name, or null when there is none.
    public static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
        }
        return data;
    }

    // Makes a player for each sound, /s1.mid to /s6.mid.
    public static void initSound(PKN midlet) {
        for (int idx = 1; idx < 7; idx++) {
            makePlayer(midlet, idx);
        }
    }

    // Without an audio device the sound stays null and the game goes on silent.
    private static void makePlayer(PKN midlet, int n) {
        try {
            InputStream is = midlet.getClass().getResourceAsStream(new StringBuffer().append("/s").append(n).append(".mid").toString());
            players[n] = Manager.createPlayer(is, "audio/midi");
            players[n].prefetch();
        }
        catch (Exception ex) {
            players[n] = null;
        }
    }

    // Stops the sound playing and starts sound n.
    public static void playSound(PKN midlet, int n) {
        stopSound();
        // The emulator closes a MIDI player that has played to its end, so it is made anew.
        if (players[n] != null && players[n].getState() == Player.CLOSED) {
            makePlayer(midlet, n);
        }
        if (players[n] != null) {
            try {
                players[n].setMediaTime(0);
                players[n].start();
                playing = players[n];
            }
            catch (Exception ex) {
            }
        }
    }

    public static void stopSound() {
        if (playing != null) {
            try {
                playing.stop();
            }
            catch (Exception ex) {
            }
            playing = null;
        }
    }
}
