/*
 * Splits text into display lines: each '\n' starts a new paragraph, and within a paragraph words
 * are added to the current line while the font's measured width of the joined line stays within
 * the limit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper {

    /**
     * Breaks text at spaces and '\n' into lines no wider than width; a single word wider than
     * width stands on a line of its own.
     */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        // Runs while start <= length, so text ending in '\n' gives a trailing empty line and empty
        // text gives one empty line.
        while (start <= length) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = length;
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                // A space past this newline belongs to the next paragraph, so the word ends at the
                // newline.
                if (space == -1 || space > end) {
                    space = end;
                }
                // Two spaces in a row give an empty word, which is still joined and so keeps the
                // double space.
                String word = text.substring(pos, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                pos = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
