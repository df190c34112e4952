package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The 3D view's pixels with a depth for each, blitted to the screen with drawRGB.
 */
public class Graphics3D {
    public int width;
    public int height;
    public int[] rgb;
    public int[] depth;

    public Graphics3D(int width, int height) {
        this.width = width;
        this.height = height;
        rgb = new int[width * height];
        // One depth per pixel, at the same index as rgb.
        depth = new int[width * height];
    }

    /**
     * Fills every pixel with the colour at the farthest depth.
     */
    public void clear(int color, int far) {
        // Renderer passes Integer.MAX_VALUE as far, so anything drawn is nearer than the sky.
        for (int i = rgb.length - 1; i >= 0; i--) {
            rgb[i] = color;
            depth[i] = far;
        }
    }

    public void blit(Graphics g) {
        // Opaque copy, with a scan length of one row.
        g.drawRGB(rgb, 0, width, 0, 0, width, height, false);
    }
}
