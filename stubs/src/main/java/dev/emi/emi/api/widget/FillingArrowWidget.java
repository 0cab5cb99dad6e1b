// Stand-in for the EMI API: an arrow that fills over the given time in a recipe display.
package dev.emi.emi.api.widget;

public class FillingArrowWidget extends Widget {
    private final int x;
    private final int y;
    private final int time;

    public FillingArrowWidget(int x, int y, int time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public Bounds getBounds() {
        return new Bounds(x, y, 24, 17);
    }
}
