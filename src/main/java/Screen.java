import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu: MenuButton rows one under another from top, one of them selected. close() slides the
 * rows out over a few frames of draw(); draw() of a screen that is not closing slides them back in.
 */
public class Screen {
    // Pixels the rows move per frame while they slide.
    private static final int SLIDE_STEP = 44;

    public int top;
    public int selected = 0;
    public boolean closing = false;
    public Screen parent;
    public int rowLimit;
    private int width;
    private int height;
    private MenuButton[] items;
    private int itemCount = 0;
    private int rowGap;
    // How far the rows stand left of their place: 0 in place, width when gone.
    private int shift = 0;

    public Screen(int width, int height, RockPaperScissorsCanvas canvas) {
        this.width = width;
        this.height = height;
    }

    public void setRowCount(int count) {
        items = new MenuButton[count];
    }

    public void setRowGap(int gap) {
        rowGap = gap;
    }

    public void setTop(int y) {
        top = y;
    }

    public void addItem(MenuButton item) {
        items[itemCount] = item;
        itemCount++;
    }

    public void select(int row) {
        selected = row;
    }

    public MenuButton getSelected() {
        return items[selected];
    }

    // UP and DOWN move the selection, wrapping round.
    public void handleAction(int action) {
        if (action == Canvas.UP) {
            selected--;
            if (selected < 0) {
                selected = itemCount - 1;
            }
        }
        else if (action == Canvas.DOWN) {
            selected++;
            if (selected >= itemCount) {
                selected = 0;
            }
        }
    }

    // The rows start out of sight and slide in.
    public void open() {
        closing = false;
        shift = width;
    }

    public void close() {
        closing = true;
    }

    public void draw(Graphics g) {
        if (closing) {
            shift += SLIDE_STEP;
            if (shift >= width) {
                shift = width;
                closing = false;
            }
        }
        else if (shift > 0) {
            shift -= SLIDE_STEP;
            if (shift < 0) {
                shift = 0;
            }
        }
        int y = top;
        for (int idx = 0; idx < itemCount; idx++) {
            MenuButton item = items[idx];
            // The pressed look moves the row one pixel down and right.
            int press = 0;
            if (item.pressStep > 0) {
                item.pressStep--;
                press = 1;
            }
            if (idx == selected) {
                g.setClip(0, 0, width, height);
                g.setColor(16769152);
                g.fillRect(12 - shift + press, y - 1 + press, width - 24, GameUtils.lineHeights[0]);
            }
            item.draw(g, width / 2 - shift + press, y + press);
            y += GameUtils.lineHeights[0] + rowGap;
        }
    }
}
