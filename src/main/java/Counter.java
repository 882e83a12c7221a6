import javax.microedition.lcdui.Graphics;

/**
 * A menu row that holds a value from 0 to its maximum. A maximum of 1 makes it an on/off switch.
 */
public class Counter extends MenuButton {
    public int value;
    private int maximum;

    public Counter(int textId, int value) {
        super(textId);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    // Steps the value, wrapping past the maximum to 0. activated stays false, so the canvas does
    // nothing more with the press.
    public void press() {
        pressStep = 3;
        value++;
        if (value > maximum) {
            value = 0;
        }
    }

    // The label followed by the value.
    void draw(Graphics g, int centreX, int y) {
        String str = new StringBuffer().append(' ').append(value).toString();
        int x = centreX - (GameUtils.textWidth(textId, 0) + GameUtils.stringWidth(str, 0, 0)) / 2;
        GameUtils.drawText(textId, 0, x, y, g, 0);
        GameUtils.drawString(str, x + GameUtils.textWidth(textId, 0), y, 0, 0, g);
    }
}
