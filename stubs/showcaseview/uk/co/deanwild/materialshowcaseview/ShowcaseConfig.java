// Stand-in for uk.co.deanwild.materialshowcaseview.ShowcaseConfig (MaterialShowcaseView): defaults that a
// MaterialShowcaseSequence gives its items - the delay before each one and the colours an item has not
// set itself.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    long delay;
    Integer maskColor;
    Integer dismissTextColor;
    Integer contentTextColor;

    /** Milliseconds to wait before each item is shown. */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setMaskColor(int color) {
        maskColor = color;
    }

    public void setDismissTextColor(int color) {
        dismissTextColor = color;
    }

    public void setContentTextColor(int color) {
        contentTextColor = color;
    }
}
