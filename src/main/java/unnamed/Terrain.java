package unnamed;

import java.io.DataInputStream;

/**
 * Height field decoded from a run-length resource, with per-tile textures built by interpolation
 * and recycled through a pool.
 */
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

	public Terrain (String mapname, int aex, int tss, boolean bdx) throws Exception 
	{
		heightOffset = aex;

        tileSize = tss;
        tileArea = tileSize * tileSize;
        tileShift = MathUtil.log2(tileSize);
        tileMask = tileSize - 1;
        // Heights in tiles use 16-bit fixed point, so the per-pixel fraction has 16-tileShift
        // bits.
        fracShift = 16 - tileShift;
        halfTile = tileSize >> 1;
        halfShift = tileShift - 1;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(mapname));
        mapWidth = (int)dis.readShort();
        mapHeight = (int)dis.readShort();
        int bits3size = dis.readByte();
        int bits5size = bits3size + 1;
        int bits8size = 8 - bits5size;
        int mask1 = (1 << bits8size) - 1;
        int mask2 = (1 << bits5size) - 1;
        mask2 <<= bits8size;
        int yspan = 1 << bits5size;
        mapArea = mapWidth * mapHeight;
        widthMask = mapWidth - 1;
        heightMask = mapHeight - 1;
        int sbase = 128 - aex - 10;

        // Width and height must be powers of two above 16 for the wrap masks; tile size must
        // exceed one.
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
        int sav = 0;
        int ecnt = byteTempListSize;

        // read may return fewer bytes than asked, so it loops until the buffer is full.
        while (ecnt > 0)
		{
			ecnt -= dis.read(byteTempList, byteTempListSize - ecnt, ecnt);
		}

        ecnt = commandListSize;

        while (ecnt > 0)
		{
			ecnt -= dis.read(commandList, commandListSize - ecnt, ecnt);
		}
		
		int counter = 0;
		int restCounter = 0;
		for (int i = 0; i < commandListSize; ++i)
		{
			int temp = commandList [i];
			int index;

			// A command with bits in the high field carries its run length inline; otherwise the
			// length comes from the next byte in byteTempList.
			if ((temp & mask2) != 0)
			{
				index = temp >> bits8size;

				if (index < 0)
				{
					index = (byte)(yspan + index);
				}
				
				temp &= mask1;
			}
			else
			{
				index = byteTempList [byteTempListCounter++];
			}

			// Low bits give the height, scaled by bits3size and lowered by aex, clamped at zero.
			int val = (temp << bits3size) - aex;

			if (val < 0) 
			{
				val = 0;
			}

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

        // Border rows and columns are skipped and keep zero slope, since central differences need
        // both neighbours.
        for (int i = 1; i < heightMask; i++)
        {
            int f = 0;
            f = (i * mapWidth) + 1;

            for (int i2 = 1; i2 < widthMask; i2++)
            {
                slopeX [f] = (byte)(heights [f - 1] - heights [f + 1] >> 1);
                slopeY [f] = (byte)(heights [f - mapWidth] - heights [f + mapWidth] >> 1);
                f++;
            }
        }
    }
	

    public int heightAt (int xx, int yy)
    {
        int xxx = xx >> tileShift;
        int yyy = yy >> tileShift;

        // Outside the inner map area, the fixed height 128 is returned.
        if ((xxx < (mapWidth - 1)) && (yyy < (mapHeight - 1)) && (xxx > 0) && (yyy > 0))
        {
            int al = xx & tileMask;
            int br = yy & tileMask;
            Texture n2 = null;
            int xroz = xxx - viewX;

            // A cached view tile gives the exact height; otherwise the four corner heights are
            // blended bilinearly.
            if ((viewTiles != null) && (xroz > -viewHalf) && (xroz < viewHalf))
            {
                int w = viewCenter + xroz + (viewSize * (yyy -  viewY));

                if ((w >= 0) && (w < viewArea))
                {
                    n2 = viewTiles [w];
                }
            }

            if (n2 == null)
            {
                int xseek = xxx + 1 & widthMask;
                int yseek = yyy + 1 & heightMask;
                int num1 = heights [xxx + (yyy * mapWidth)];
                int num2 = heights [xseek + (yyy * mapWidth)];
                int num3 = heights [xxx + (yseek * mapWidth)];
                int num4 = heights [xseek + (yseek * mapWidth)];
                int a1 = al;
                int b2 = br;
                // The weights sum to tileSize squared, hence the shift by twice tileShift.
                return (((((num1 * (tileSize - a1)) + (num2 * a1)) * (tileSize - b2)) + (((num3 * (tileSize - a1)) + (num4 * a1)) * b2)) >> ((tileShift + tileShift)));
            }

            return n2.pixelAt (al + (br << tileShift));
        }

        return 128;
    }

    public void setViewTiles (Texture [] twu, int tws)
    {
        viewTiles = twu;
        viewSize = tws;
        viewHalf = viewSize >> 1;
        viewArea = tws * tws;
        viewCenter = viewArea >> 1;
    }

    public void setViewOrigin (int xx, int yy)
    {
        viewX = xx;
        viewY = yy;
    }

    public Texture viewTileAt (int xx, int yy)
    {
        Texture twu2 = null;
        int xroz = xx - viewX;

        if ((viewTiles != null) && (xroz > -viewHalf) && (xroz < viewHalf))
        {
            int w = viewCenter + xroz + (viewSize * (yy - viewY));

            if ((w >= 0) && (w < viewArea))
            {
                twu2 = viewTiles [w];
            }
        }

        return twu2;
    }

    public void setMaps (HeightMap hma, HeightMap hmb) throws Exception
    {
        baseMap = hma;
        detailMap = hmb;
        baseSize = hma.size;
        baseTiles = baseSize / tileSize;
        baseTiles--;

        if (hmb == null) return;
    }


    /**
     * When the pool is full the tile is dropped and its pixels released.
     */
    public void recycleTile (Texture tw) {
        if (poolCount >= poolSize) {
            tw.pixels = null;
            tw = null;
            return;
        }

        tw.frame = null;
        pool [poolCount++] = tw;
    }
	
	public Texture buildTile (int tileX, int tileY) {
		// Tile coordinates wrap, and the corners to the right and below wrap too.
		tileX &= widthMask;
		tileY &= heightMask;
		Texture tile;

        if (poolCount == 0)
		{
			tile = new Texture (new byte [tileArea], tileShift);
		}
		else
		{
			tile = pool [--poolCount];
		}

        byte [] news = tile.pixels;
        int idx00 = tileX + tileY * mapWidth;
        int idx10 = (tileX + 1 & widthMask) + tileY * mapWidth;
        int idx01 = tileX + (tileY + 1 & heightMask) * mapWidth;
        int idx11 = (tileX + 1 & widthMask) + (tileY + 1 & heightMask) * mapWidth;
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
        // Each edge is a curve through both corner heights with the corner slopes as tangents,
        // split into two halves with their own step increments.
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
        // Filling starts at the last pixel and walks back, so row and column counters run from
        // tileSize-1 down.
        int newsCounter = tileArea - 1;
        int rightSlopeStep = sx10 - sx11 >> tileShift;
        int leftSlopeStep = sx00 - sx01 >> tileShift;
        int rightSlope = sx11;
        int leftSlope = sx01;
        int row;

        // Interpolate between the corner heights and slopes, filling from the last pixel backwards
        for (row = tileSize - 1; row >= halfTile; row--)
		{
			int mid = (leftValue - rightValue >> halfShift) - (rightSlope + leftSlope >> 1);
			int stepA = mid - rightSlope >> halfShift;
			int stepB = leftSlope - mid >> halfShift;
			int step = rightSlope;
			int value = rightValue;
			int col = tileSize - 1;

			while (col >= halfTile)
			{
				news [newsCounter] = (byte)(value >> 16);
				col--;
				value += step;
				newsCounter--;
				step += stepA;
			}

			while (col >= 0)
			{
				news [newsCounter] = (byte)(value >> 16);
				col--;
				value += step;
				newsCounter--;
				step += stepB;
			}

			leftSlope += leftSlopeStep;
			rightSlope += rightSlopeStep;
			rightValue += rightStep;
			leftValue += leftStep;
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
				news [newsCounter] = (byte)(value >> 16);
				col--;
				value += step;
				newsCounter--;
				step += stepA;
			}

			while (col >= 0)
			{
				news [newsCounter] = (byte)(value >> 16);
				col--;
				value += step;
				newsCounter--;
				step += stepB;
			}

			leftSlope += leftSlopeStep;
			rightSlope += rightSlopeStep;
			rightValue += rightStep;
			leftValue += leftStep;
			rightStep += rightStepB;
			leftStep += leftStepB;
		}


		// About a quarter of tiles get one of frames 1..5; tiles touching zero height always use
		// frame 0.
		int kx = MidletUtil.randomInt(20);

		if ((h00 == 0) || (h10 == 0) || (h01 == 0) || (h11 == 0))
		{
			kx = 0;
		}

		if (kx >= 6)
		{
			kx = 0;
		}

        tile.frame = new Frame (tile, ResourceBank.frameAt (kx));

        return tile;
    }
}
