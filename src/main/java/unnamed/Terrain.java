/*
 * Loads a run-length-encoded height grid, derives per-cell slopes, answers height queries and
 * builds per-tile pixel textures from the heights and slopes. The constructor decodes the heights
 * and then calls computeShading, whose slopes buildTile reads. buildTile also needs ResourceBank
 * loaded with at least six frames. heightAt reads from the view window set by setViewTiles and
 * setViewOrigin when that window holds the tile, and otherwise interpolates the grid. Tile buffers
 * cycle through a small pool via recycleTile and buildTile.
 */
package unnamed;

import java.io.DataInputStream;

public class Terrain
{
    public byte [] heights;
    public int mapWidth;
    public int mapHeight;
    public int mapArea;
    public int widthMask;
    public int tileShift;
    public int tileSize;
    public int tileArea;
    public int tileMask;
    public int fracShift;
    public int halfTile;
    public int halfShift;
    public int heightMask;
    private Texture [] viewTiles;
    public int viewX;
    public int viewHalf;
    public int viewSize;
    public int viewY;
    public int viewCenter;
    public int viewArea;
    public byte [] slopeY;
    public byte [] slopeX;
    public int heightOffset;
    public HeightMap baseMap;
    public HeightMap detailMap;
    public int baseSize;
    public int baseTiles;
    private int poolSize = 50;
    private Texture [] pool = new Texture [poolSize];
    private int poolCount = 0;

	public Terrain (String mapname, int waterLevel, int tileSize, boolean bdx) throws Exception 
	{
		heightOffset = waterLevel;

        this.tileSize = tileSize;
        tileArea = tileSize * tileSize;
        tileShift = MathUtil.log2(tileSize);
        tileMask = tileSize - 1;
        // The tile size must be a power of two so that the shift and mask split world coordinates
        // into a tile index and an offset.
        fracShift = 16 - tileShift;
        halfTile = tileSize >> 1;
        halfShift = tileShift - 1;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(mapname));
        mapWidth = dis.readShort();
        mapHeight = dis.readShort();
        // Each command byte holds a run length in its top heightShift+1 bits and a value in the
        // rest. For heightShift 2 that is 3 run bits and 5 value bits, giving runMask 224 and
        // runSpan 8.
        int heightShift = dis.readByte();
        int runBits = heightShift + 1;
        int valueBits = 8 - runBits;
        int valueMask = (1 << valueBits) - 1;
        int runMask = (1 << runBits) - 1;
        runMask <<= valueBits;
        int runSpan = 1 << runBits;
        mapArea = mapWidth * mapHeight;
        // These masks wrap coordinates correctly only when width and height are powers of two.
        widthMask = mapWidth - 1;
        heightMask = mapHeight - 1;

        if ((tileShift <= 0) || (MathUtil.log2(mapWidth) <= 4) || (MathUtil.log2(mapHeight) <= 4))
		{
			throw new IllegalArgumentException("non logarithm value");
		}

        heights = new byte [mapArea];
        int byteTempListSize = dis.readInt();
        int commandListSize = dis.readInt();
        byte [] byteTempList = new byte [byteTempListSize];
        byte [] commandList = new byte [commandListSize];
        int byteTempListCounter = 0;
        int remaining = byteTempListSize;

        // read may return fewer bytes than requested, so it repeats until the list is full.
        while (remaining > 0)
		{
			remaining -= dis.read(byteTempList, byteTempListSize - remaining, remaining);
		}

        remaining = commandListSize;

        while (remaining > 0)
		{
			remaining -= dis.read(commandList, commandListSize - remaining, remaining);
		}
		
		int counter = 0;
		int restCounter = 0;
		for (int i = 0; i < commandListSize; ++i)
		{
			int temp = commandList [i];
			int index;

			if ((temp & runMask) != 0)
			{
				index = temp >> valueBits;

				// The byte is signed, so a set top bit sign-extends. Adding runSpan restores the
				// count: byte -91 shifts to -3, becomes a run of 5, and its value bits give 5.
				if (index < 0)
				{
					index = (byte)(runSpan + index);
				}
				
				temp &= valueMask;
			}
			else
			{
				// A byte with no run bits is a plain value, and its run length comes from the next
				// entry of the separate list.
				index = byteTempList [byteTempListCounter++];
			}

			// Low bits give the height, scaled by heightShift and lowered by waterLevel, clamped at
			// zero.
			int val = (temp << heightShift) - waterLevel;

			if (val < 0) 
			{
				val = 0;
			}

			// Runs fill heights in row order, starting at index 0.
			for (int i2 = 0; i2 < index; ++i2)
			{
				heights [counter++] = (byte) val;
			}
		}

        dis.close();
        computeShading();
    }

    public void computeShading()
    {
        slopeX = new byte [mapArea];
        slopeY = new byte [mapArea];

        // Each slope is half the difference between opposite neighbours, so heights 10 on the left
        // and 4 on the right give slopeX 3. Border cells stay 0.
        for (int i = 1; i < heightMask; i++)
        {
            int f = (i * mapWidth) + 1;

            for (int i2 = 1; i2 < widthMask; i2++)
            {
                slopeX [f] = (byte)(heights [f - 1] - heights [f + 1] >> 1);
                slopeY [f] = (byte)(heights [f - mapWidth] - heights [f + mapWidth] >> 1);
                f++;
            }
        }
    }
	

    public int heightAt (int x, int y)
    {
        int tileX = x >> tileShift;
        int tileY = y >> tileShift;

        // Only interior tiles are sampled; the outer ring of tiles and anything beyond it return
        // 128.
        if ((tileX < (mapWidth - 1)) && (tileY < (mapHeight - 1)) && (tileX > 0) && (tileY > 0))
        {
            int fracX = x & tileMask;
            int fracY = y & tileMask;
            Texture tile = null;
            int dx = tileX - viewX;

            // The window is viewSize tiles square, stored row by row, with (viewX, viewY) at index
            // viewCenter. With size 5, tile (viewX+1, viewY-1) is at 12+1-5 = 8. Indexes out of
            // range and empty slots fall back to the grid.
            if ((viewTiles != null) && (dx > -viewHalf) && (dx < viewHalf))
            {
                int w = viewCenter + dx + (viewSize * (tileY -  viewY));

                if ((w >= 0) && (w < viewArea))
                {
                    tile = viewTiles [w];
                }
            }

            if (tile == null)
            {
                int nextX = tileX + 1 & widthMask;
                int nextY = tileY + 1 & heightMask;
                int h00 = heights [tileX + (tileY * mapWidth)];
                int h10 = heights [nextX + (tileY * mapWidth)];
                int h01 = heights [tileX + (nextY * mapWidth)];
                int h11 = heights [nextX + (nextY * mapWidth)];
                // A bilinear blend, divided by tileArea through the shift. With tileSize 16, fracX
                // 4, fracY 0, h00 10 and h10 30, the result is (120+120)*16 >> 8 = 15.
                return (((((h00 * (tileSize - fracX)) + (h10 * fracX)) * (tileSize - fracY)) + (((h01 * (tileSize - fracX)) + (h11 * fracX)) * fracY)) >> ((tileShift + tileShift)));
            }

            return tile.pixelAt (fracX + (fracY << tileShift));
        }

        return 128;
    }

    public void setViewTiles (Texture [] tiles, int size)
    {
        viewTiles = tiles;
        viewSize = size;
        viewHalf = viewSize >> 1;
        viewArea = size * size;
        viewCenter = viewArea >> 1;
    }

    public void setViewOrigin (int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    public Texture viewTileAt (int x, int y)
    {
        Texture tile = null;
        int dx = x - viewX;

        if ((viewTiles != null) && (dx > -viewHalf) && (dx < viewHalf))
        {
            int w = viewCenter + dx + (viewSize * (y - viewY));

            if ((w >= 0) && (w < viewArea))
            {
                tile = viewTiles [w];
            }
        }

        return tile;
    }

    public void setMaps (HeightMap base, HeightMap detail) throws Exception
    {
        baseMap = base;
        detailMap = detail;
        baseSize = base.size;
        // One less than the number of tiles across the base map, so size 256 with tileSize 16
        // gives 15.
        baseTiles = baseSize / tileSize;
        baseTiles--;
    }


    public void recycleTile (Texture tile) {
        // When the pool is full, the tile's pixel buffer is dropped rather than kept. Pooled tiles
        // keep their pixels for reuse but lose their frame.
        if (poolCount >= poolSize) {
            tile.pixels = null;
            return;
        }

        tile.frame = null;
        pool [poolCount++] = tile;
    }
	
	public Texture buildTile (int tileX, int tileY) {
		tileX &= widthMask;
		tileY &= heightMask;
		Texture tile;

        if (poolCount == 0)
		{
			// Every pixel is written below, so a reused buffer needs no clearing.
			tile = new Texture (new byte [tileArea], tileShift);
		}
		else
		{
			tile = pool [--poolCount];
		}

        byte [] pixels = tile.pixels;
        int idx00 = tileX + tileY * mapWidth;
        int idx10 = (tileX + 1 & widthMask) + tileY * mapWidth;
        int idx01 = tileX + (tileY + 1 & heightMask) * mapWidth;
        int idx11 = (tileX + 1 & widthMask) + (tileY + 1 & heightMask) * mapWidth;
        // Heights become 16.16 fixed point, and slopes are shifted into per-pixel 16.16 steps,
        // with one map cell spanning tileSize pixels.
        int shift = 16 - tileShift;
        byte h00 = heights [idx00];
        byte h10 = heights [idx10];
        byte h01 = heights [idx01];
        byte h11 = heights [idx11];
        int sx00 = slopeX [idx00] << shift;
        int sx10 = slopeX [idx10] << shift;
        int sx01 = slopeX [idx01] << shift;
        int sx11 = slopeX [idx11] << shift;
        int sy00 = slopeY [idx00] << shift;
        int sy10 = slopeY [idx10] << shift;
        int sy01 = slopeY [idx01] << shift;
        int sy11 = slopeY [idx11] << shift;
        // Each vertical edge starts at its lower corner (h11 or h01) and steps upward. Its step
        // begins at the lower slope, moves toward a midpoint step built from the height difference
        // and both slopes, and then moves toward the upper slope.
        int rightMid = (h10 - h11 << shift + 1) - (sy10 + sy11 >> 1);
        int rightStepA = rightMid - sy11 >> halfShift;
        int rightStepB = sy10 - rightMid >> halfShift;
        int rightStep = sy11;
        int rightValue = h11 << 16;
        int leftMid = (h00 - h01 << shift + 1) - (sy00 + sy01 >> 1);
        int leftStepA = leftMid - sy01 >> halfShift;
        int leftStepB = sy00 - leftMid >> halfShift;
        int leftStep = sy01;
        int leftValue = h01 << 16;
        int pixelIndex = tileArea - 1;
        int rightSlopeStep = sx10 - sx11 >> tileShift;
        int leftSlopeStep = sx00 - sx01 >> tileShift;
        int rightSlope = sx11;
        int leftSlope = sx01;
        int row;

        // Interpolate between the corner heights and slopes, filling from the last pixel backwards
        for (row = tileSize - 1; row >= halfTile; row--)
		{
			// Each row is a curve from the right-edge value to the left-edge value, using stepA
			// over the right half of the columns and stepB over the left half. The edge slopes
			// themselves change linearly from row to row.
			int mid = (leftValue - rightValue >> halfShift) - (rightSlope + leftSlope >> 1);
			int stepA = mid - rightSlope >> halfShift;
			int stepB = leftSlope - mid >> halfShift;
			int step = rightSlope;
			int value = rightValue;
			int col = tileSize - 1;

			while (col >= halfTile)
			{
				pixels [pixelIndex] = (byte)(value >> 16);
				col--;
				value += step;
				pixelIndex--;
				step += stepA;
			}

			while (col >= 0)
			{
				pixels [pixelIndex] = (byte)(value >> 16);
				col--;
				value += step;
				pixelIndex--;
				step += stepB;
			}

			leftSlope += leftSlopeStep;
			rightSlope += rightSlopeStep;
			rightValue += rightStep;
			leftValue += leftStep;
			// In the lower half of the rows the edge steps bend by stepA; the next loop repeats
			// the same body with stepB for the upper half.
			rightStep += rightStepA;
			leftStep += leftStepA;
		}

        for (; row >= 0; row--)
		{
			int mid = (leftValue - rightValue >> halfShift) - (rightSlope + leftSlope >> 1);
			int stepA = mid - rightSlope >> halfShift;
			int stepB = leftSlope - mid >> halfShift;
			int step = rightSlope;
			int value = rightValue;
			int col = tileSize - 1;

			while (col >= halfTile)
			{
				pixels [pixelIndex] = (byte)(value >> 16);
				col--;
				value += step;
				pixelIndex--;
				step += stepA;
			}

			while (col >= 0)
			{
				pixels [pixelIndex] = (byte)(value >> 16);
				col--;
				value += step;
				pixelIndex--;
				step += stepB;
			}

			leftSlope += leftSlopeStep;
			rightSlope += rightSlopeStep;
			rightValue += rightStep;
			leftValue += leftStep;
			rightStep += rightStepB;
			leftStep += leftStepB;
		}


		// Frames 1..5 each have a 1-in-20 chance, and frame 0 takes the remaining 15 in 20. A tile
		// with any corner at height 0 always uses frame 0.
		int frameIndex = MidletUtil.randomInt(20);

		if ((h00 == 0) || (h10 == 0) || (h01 == 0) || (h11 == 0))
		{
			frameIndex = 0;
		}

		if (frameIndex >= 6)
		{
			frameIndex = 0;
		}

        tile.frame = new Frame (tile, ResourceBank.frameAt (frameIndex));

        return tile;
    }
}
