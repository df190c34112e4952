package unnamed;

import javax.microedition.lcdui.Image;

public class ImageLoader {

    /**
     * Cuts one image into count equal cells, columns to a row, read row by row.
     */
    public static Image[] loadImages(String path, int count, int columns) throws Exception {
        Image sheet = Image.createImage(path);
        // Rows round up; 10 cells in 4 columns make 3 rows, and a cell's size is the sheet size
        // divided down.
        int rows = (count + columns - 1) / columns;
        int w = sheet.getWidth() / columns;
        int h = sheet.getHeight() / rows;
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            // Cells are taken row by row: cell i is at column i % columns, row i / columns.
            images[i] = Image.createImage(sheet, (i % columns) * w, (i / columns) * h, w, h, 0);
        }
        return images;
    }
}
