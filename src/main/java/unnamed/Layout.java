/*
 * Shared small system font and its line height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class Layout {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineSpacing = font.getHeight();
}
