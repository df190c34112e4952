package unnamed;

/**
 * Builds a square, wrapping fractal map of size ix*kx split into ix*ix cells of kx*kx values; kx
 * must be a power of two and ix too for the masks to work.
 */
public class HeightMap
{
    public int cellCount;
    public int size;
    public int cellCountMask;
    public int span;
    public int cellSize;
    public int cellSizeMask;
    public int cellShift;
    public int levels;
    public byte [] [] cells;
    public int [] palette;
    public byte [] selected;

    public HeightMap (int ix, int kx, int lx, int [] mx)
    {
        levels = lx;
        palette = mx;
        cellCount = ix;
        cellCountMask = ix - 1;
        size = ix * kx;
        span = size;
        cellSize = kx;
        cellSizeMask = kx - 1;
        cellShift = MathUtil.log2 (kx);
        int be = size * size;
        int bh = size >> 1;
        int bw = size - 1;
        int ba = be - 1;
        cells = new byte [cellCount * cellCount] [kx * kx];
        // Seeds the four corners of the first subdivision grid with random levels.
        cells [cellIndex (0, 0)] [cellOffset (0, 0)] = (byte) MidletUtil.randomInt (lx);
        cells [cellIndex (bh, 0)] [cellOffset (bh, 0)] = (byte) MidletUtil.randomInt (lx);
        cells [cellIndex (0, bh)] [cellOffset (0, bh)] = (byte) MidletUtil.randomInt (lx);
        cells [cellIndex (bh, bh)] [cellOffset (bh, bh)] = (byte) MidletUtil.randomInt (lx);

        int rs = size >> 1;
        int rsh = rs >> 1;
        int rv = lx >> 1;

        // Midpoint displacement: horizontal midpoints, then vertical ones, halving the step each pass
        while (rs >= 2)
		{
			int ix2, zx;
			int kx2 = 0;

			while (kx2 < size)
			{
				ix2 = rsh;

				while (ix2 < size)
				{
					// Neighbour indices wrap with bw, so the map tiles seamlessly; size must be a
					// power of two.
					zx = (getCell (ix2 - rsh,kx2) + getCell (ix2 + rsh & bw,kx2) >> 1) + MidletUtil.randomEvenInt(rv);

					// Values out of 0..lx-1 are reflected back, e.g. lx=16 and 17 becomes 14.
					if (zx < 0)
						zx = -zx;

					if (zx >= lx)
						zx = (lx << 1) - zx - 1;

					cells [cellIndex (ix2, kx2)] [cellOffset (ix2, kx2)] = (byte) zx;
					ix2 += rs;
				}

				kx2 += rs;
			}

			kx2 = rsh;

			while (kx2 < size)
			{
				ix2 = 0;

				while (ix2 < size)
				{
					zx = (getCell (ix2, kx2 - rsh) + getCell (ix2,kx2 + rsh & bw) >> 1) + MidletUtil.randomEvenInt(rv);

					if (zx < 0)
						zx = -zx;

					if (zx >= lx)
						zx = (lx << 1) - zx - 1;

					cells [cellIndex (ix2, kx2)] [cellOffset (ix2, kx2)] = (byte) zx;
					ix2 += rsh;
				}

				kx2 += rs;
			}

			rs >>= 1;
			rsh >>= 1;
			// Displacement shrinks to two thirds each pass, e.g. 8, 5, 3, 2.
			rv = (rv << 1) / 3;
		}
	}

    private int cellIndex (int ix, int kx)
    {
        return (ix >> cellShift) + (kx >> cellShift) * cellCount;
    }

    private int cellOffset (int ix, int kx)
    {
        return (ix & cellSizeMask) + (kx & cellSizeMask) * cellSize;
    }

    private byte getCell (int ix, int kx)
    {
        return cells [cellIndex (ix, kx)] [cellOffset (ix, kx)];
    }

    public void select (int ix, int kx)
    {
        // Cell coordinates wrap around the cell grid.
        selected = cells [(ix & cellCountMask) + (kx & cellCountMask) * cellCount];
    }

    public int colorAt (int ix)
    {
        return palette [selected [ix]];
    }
}
