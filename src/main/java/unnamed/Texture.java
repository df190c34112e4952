/*
 * Holds a square pixel buffer, read by flat index or by x and y, with rows 1<<shift wide.
 */
package unnamed;

public class Texture
{
    public int shift;
    public Frame frame;
    public byte [] pixels;

    public Texture (byte [] px, int tileShift)
    {
        pixels = px;
        shift = tileShift;
    }

    public int pixelAt (int i)
    {
        return pixels [i];
    }

    public int pixelAt (int x, int y)
    {
        return pixels [x + (y << shift)];
    }
}
