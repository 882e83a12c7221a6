import javax.microedition.lcdui.Graphics;

/**
 * One row of a menu Screen. Its label is the text id textId of GameUtils.texts.
 */
public class MenuButton {
    public int textId;
    public boolean activated = false;
    // Frames left of the pressed look; Screen.draw plays them out.
    public int pressStep = 0;

    public MenuButton(int textId) {
        this.textId = textId;
    }

    public void press() {
        activated = true;
        pressStep = 3;
    }

    public void reset() {
        activated = false;
    }

    // Draws the label centred on centreX.
    void draw(Graphics g, int centreX, int y) {
        GameUtils.drawText(textId, 0, centreX - GameUtils.textWidth(textId, 0) / 2, y, g, 0);
    }
}
