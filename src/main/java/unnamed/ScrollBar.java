package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The scroll bar MissionScreen draws beside long text: its arrows stand above y 14 and below
 * y 122, and the thumb's centre moves between them.
 */
public class ScrollBar {
    public static Image upArrow;
    public static Image downArrow;
    public static Image thumb;
    public static int thumbTop;
    public static int trackHeight;

    static {
        try {
            Image[] images = ImageLoader.loadImages("/scroll.png", 3, 3);
            upArrow = images[0];
            downArrow = images[1];
            thumb = images[2];
            // The thumb's centre starts half a thumb below y 14.
            thumbTop = 14 + (thumb.getHeight() >> 1);
            // One thumb height is left out so the thumb stays between y 14 and y 122. For example,
            // a thumb 8 high gives a track of 100.
            trackHeight = 122 - 14 - thumb.getHeight();
        } catch (Exception e) {
            MidletUtil.reportError(e, "scroll bar");
        }
    }
}
