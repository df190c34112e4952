package unnamed;

import java.io.DataInputStream;

/**
 * The objects (trees) of one tile: tile-local positions, the height of each top and its sprite
 * in SpriteTable.
 */
public class Frame {
    public byte count;
    public int[] xs;
    public int[] ys;
    public int[] heights;
    public int[] sprites;

    /**
     * Reads a template from the bank: a count, then x, y, height and sprite, one byte each;
     * t scales the heights in 1/256.
     */
    public Frame(DataInputStream dis, int t) throws Exception {
        // Positions and heights are signed bytes; a height byte of 40 with t 128 gives 20.
        count = dis.readByte();
        xs = new int[count];
        ys = new int[count];
        heights = new int[count];
        sprites = new int[count];
        for (int i = 0; i < count; i++) {
            xs[i] = dis.readByte();
            ys[i] = dis.readByte();
            heights[i] = dis.readByte() * t >> 8;
            sprites[i] = dis.readByte();
        }
    }

    /**
     * Places a template on a built tile, each height on top of the tile's ground there.
     */
    public Frame(Texture tile, Frame template) {
        count = template.count;
        // Positions and sprites are shared with the template, not copied, so a change to them
        // reaches every tile built from it.
        xs = template.xs;
        ys = template.ys;
        sprites = template.sprites;
        heights = new int[count];
        for (int i = 0; i < count; i++) {
            // The stored height is absolute: the ground under the object plus its own height.
            heights[i] = tile.pixelAt(xs[i], ys[i]) + template.heights[i];
        }
    }
}
