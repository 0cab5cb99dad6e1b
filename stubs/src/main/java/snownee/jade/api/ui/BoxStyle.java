// Stand-in for the Jade API: background and border of a boxed element.
package snownee.jade.api.ui;

public class BoxStyle {
    public final int bgColor;
    public final int borderColor;
    public final float borderWidth;

    public BoxStyle(int bgColor, int borderColor, float borderWidth) {
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    public static BoxStyle getNestedBox() {
        return new BoxStyle(0, 0xFF444444, 1);
    }
}
