package unnamed;

/**
 * Builds a square, wrapping fractal map of size cellCount*cellSize split into cellCount*cellCount
 * cells of cellSize*cellSize values; cellSize must be a power of two and cellCount too for the
 * masks to work.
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

    public HeightMap (int cellCount, int cellSize, int levels, int [] palette)
    {
        this.levels = levels;
        this.palette = palette;
        this.cellCount = cellCount;
        cellCountMask = cellCount - 1;
        size = cellCount * cellSize;
        span = size;
        this.cellSize = cellSize;
        cellSizeMask = cellSize - 1;
        cellShift = MathUtil.log2 (cellSize);
        int half = size >> 1;
        int wrapMask = size - 1;
        cells = new byte [cellCount * cellCount] [cellSize * cellSize];
        // Seeds the four corners of the first subdivision grid with random levels.
        cells [cellIndex (0, 0)] [cellOffset (0, 0)] = (byte) MidletUtil.randomInt (levels);
        cells [cellIndex (half, 0)] [cellOffset (half, 0)] = (byte) MidletUtil.randomInt (levels);
        cells [cellIndex (0, half)] [cellOffset (0, half)] = (byte) MidletUtil.randomInt (levels);
        cells [cellIndex (half, half)] [cellOffset (half, half)] = (byte) MidletUtil.randomInt (levels);

        int step = size >> 1;
        int halfStep = step >> 1;
        int spread = levels >> 1;

        // Midpoint displacement: horizontal midpoints, then vertical ones, halving the step each pass
        while (step >= 2)
		{
			int x, value;
			int y = 0;

			while (y < size)
			{
				x = halfStep;

				while (x < size)
				{
					// Neighbour indices wrap with wrapMask, so the map tiles seamlessly; size must be a
					// power of two.
					value = (getCell (x - halfStep,y) + getCell (x + halfStep & wrapMask,y) >> 1) + MidletUtil.randomEvenInt(spread);

					// Values out of 0..levels-1 are reflected back, e.g. levels=16 and 17 becomes 14.
					if (value < 0)
						value = -value;

					if (value >= levels)
						value = (levels << 1) - value - 1;

					cells [cellIndex (x, y)] [cellOffset (x, y)] = (byte) value;
					x += step;
				}

				y += step;
			}

			y = halfStep;

			while (y < size)
			{
				x = 0;

				while (x < size)
				{
					value = (getCell (x, y - halfStep) + getCell (x,y + halfStep & wrapMask) >> 1) + MidletUtil.randomEvenInt(spread);

					if (value < 0)
						value = -value;

					if (value >= levels)
						value = (levels << 1) - value - 1;

					cells [cellIndex (x, y)] [cellOffset (x, y)] = (byte) value;
					x += halfStep;
				}

				y += step;
			}

			step >>= 1;
			halfStep >>= 1;
			// Displacement shrinks to two thirds each pass, e.g. 8, 5, 3, 2.
			spread = (spread << 1) / 3;
		}
	}

    private int cellIndex (int x, int y)
    {
        return (x >> cellShift) + (y >> cellShift) * cellCount;
    }

    private int cellOffset (int x, int y)
    {
        return (x & cellSizeMask) + (y & cellSizeMask) * cellSize;
    }

    private byte getCell (int x, int y)
    {
        return cells [cellIndex (x, y)] [cellOffset (x, y)];
    }

    public void select (int cellX, int cellY)
    {
        // Cell coordinates wrap around the cell grid.
        selected = cells [(cellX & cellCountMask) + (cellY & cellCountMask) * cellCount];
    }

    public int colorAt (int index)
    {
        return palette [selected [index]];
    }
}
