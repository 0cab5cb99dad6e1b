// Stand-in for the Jade API: colours of a progress bar.
package snownee.jade.api.ui;

public class ProgressStyle {
    private int color = 0xFFFFFFFF;
    private int color2 = 0xFFFFFFFF;

    public ProgressStyle color(int color, int color2) {
        this.color = color;
        this.color2 = color2;
        return this;
    }

    public int getColor() {
        return color;
    }
}
