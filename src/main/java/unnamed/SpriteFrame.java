package unnamed;

import java.io.DataInputStream;

/**
 * One picture of a sprite: a byte width and height, then one palette index a pixel, row by row;
 * index 0 is transparent. flag and grid are not used by this format.
 */
public class SpriteFrame {
    public int width;
    public int height;
    public byte[] pixels;
    public int[] colors;

    public SpriteFrame(DataInputStream dis, boolean flag, byte grid) throws Exception {
        width = dis.readUnsignedByte();
        height = dis.readUnsignedByte();
        // Each size is one unsigned byte, so a frame holds at most 255 x 255 pixels.
        pixels = new byte[width * height];
        dis.readFully(pixels);
    }

    /**
     * count is ignored. colors needs an entry for every index the pixels use.
     */
    public void setPalette(int count, int[] colors) {
        this.colors = colors;
    }

    public void draw(Graphics3D g3d, int x, int y, int w, int h, int depth, int clipStart, int clipEnd) {
        drawScaled(g3d, x, y, w, h, depth, clipStart, clipEnd, false);
    }

    public void drawMirrored(Graphics3D g3d, int x, int y, int w, int h, int depth, int clipStart, int clipEnd) {
        drawScaled(g3d, x, y, w, h, depth, clipStart, clipEnd, true);
    }

    /**
     * Scales the picture to w x h with its top left at x, y; a pixel is drawn only in columns
     * clipStart..clipEnd and where nothing nearer was drawn.
     */
    private void drawScaled(Graphics3D g3d, int x, int y, int w, int h, int depth, int clipStart, int clipEnd,
            boolean mirrored) {
        // A zero size would divide by zero in the scaling below.
        if (w <= 0 || h <= 0) {
            return;
        }
        int left = Math.max(Math.max(x, clipStart), 0);
        // clipEnd is exclusive. Columns are limited to clipStart..clipEnd-1 and to the view's
        // width.
        int right = Math.min(Math.min(x + w, clipEnd), g3d.width);
        int top = Math.max(y, 0);
        int bottom = Math.min(y + h, g3d.height);
        for (int sy = top; sy < bottom; sy++) {
            // Multiplying before dividing maps each screen row to a source row. A picture 10 high
            // drawn 20 high repeats every source row twice.
            int row = (sy - y) * height / h * width;
            for (int sx = left; sx < right; sx++) {
                int column = (sx - x) * width / w;
                if (mirrored) {
                    column = width - 1 - column;
                }
                // The mask keeps indices 128..255 positive.
                int index = pixels[row + column] & 0xff;
                int p = sy * g3d.width + sx;
                // A smaller depth is nearer. An equal depth does not overwrite what is already
                // there.
                if (index != 0 && depth < g3d.depth[p]) {
                    g3d.rgb[p] = colors[index];
                    g3d.depth[p] = depth;
                }
            }
        }
    }
}
