/*
 * Loads a sheet of frames from a resource and draws the frame that fits a given yaw, pitch and
 * on-screen size; each row serves one angle combination and each column one drawing size. The
 * constructor stores the thresholds and builds the angle lookup tables before it reads the frames,
 * palette and per-row anchor offsets in that fixed stream order. draw calls selectFrame for the
 * row, walks that row's columns for a size, then scales and mirrors around the row's offsets.
 * selectFrame reports mirroring through fields, which draw reads right after the call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class Sprite
{
	public int scale;
	public short[] offsetX;
	public short[] offsetY;
	private boolean symmetricYaw;
	private boolean symmetricPitch;
	private int columns;
	private int rows;
	private int yawFrameCount;
	private int pitchFrameCount;
	private short[] yawThresholds;
	private short[] pitchThresholds;
	private byte[] yawLookup;
	private byte[] pitchLookup;
	private short[] rowScale;
	private int[] rowScaleFactors;
	public int colorCount;
	public int[] colors;
	public SpriteFrame[] frames;
	public boolean pitchMirrored;
	public boolean yawMirrored;

	public Sprite(String path, int scale, short[] yawThresholds, short[] pitchThresholds, boolean symmetricYaw, boolean symmetricPitch) throws Exception
	{
		this.scale = scale;
		this.symmetricYaw = symmetricYaw;
		this.symmetricPitch = symmetricPitch;
		this.yawThresholds = yawThresholds;
		this.pitchThresholds = pitchThresholds;

		if (yawThresholds == null)
		{
			yawFrameCount = 1;
		}
		else
		{
			yawFrameCount = yawThresholds.length;
		}

		if (pitchThresholds == null)
		{
			pitchFrameCount = 1;
		}
		else
		{
			pitchFrameCount = pitchThresholds.length;
		}

		buildAngleTables();

		InputStream inputStream = getClass().getResourceAsStream(path);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		byte grid = dataInputStream.readByte();
		columns = dataInputStream.readByte();
		rows = dataInputStream.readByte();
		// Frames are stored row by row, so frame (row, column) sits at row * columns + column.
		frames = new SpriteFrame[rows * columns];
		rowScale = new short[rows];
		rowScaleFactors = new int[rows];
		offsetX = new short[rows];
		offsetY = new short[rows];
		int index = 0;

		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				frames[index] = new SpriteFrame(dataInputStream, false, grid);
				index++;
			}

			rowScale[i] = ((short) frames[(i * columns)].height);
			// Each row's first frame gives its reference height and its width-to-height ratio in
			// 16.16; width 32 and height 64 give (32*16<<12)/64 = 32768, which is 0.5.
			rowScaleFactors[i] = ((frames[(i * columns)].width * 16 << 12) / rowScale[i]);
		}

		colorCount = dataInputStream.readByte();
		colors = new int[colorCount];

		for (int i = 0; i < colorCount; i++)
		{
			short colorValue = dataInputStream.readShort();
			// Moves each nibble of a 12-bit 0xRGB value to the top of its own byte, so 0xF80
			// becomes 0xF08000.
			colors[i] = (((colorValue & 0xF00) << 12) + ((colorValue & 0xF0) << 8) + ((colorValue & 0xF) << 4));
		}

		// Palettes can be applied only after every frame exists, because the palette follows the
		// frames in the stream.
		index = 0;

		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				frames[index].setPalette(colorCount, colors);
				index++;
			}
		}

		for (int i = 0; i < rows; i++)
		{
			offsetX[i] = dataInputStream.readShort();
			offsetY[i] = dataInputStream.readShort();
		}

		dataInputStream.close();
	}

	// Builds tables mapping an angle divided by 4 to the frame sector it falls into
	private void buildAngleTables()
	{
		int j;
		int limit;
		if (yawFrameCount > 1)
		{
			if (symmetricYaw)
			{
				// A mirrored table covers 0..180 degrees in steps of 4 (180>>2 = 45, so 46
				// entries); a full one covers 0..360 with 91 entries.
				yawLookup = new byte[46];
			}
			else
			{
				yawLookup = new byte[91];
			}

			int sectorIndex = 0;
			// A sector ends halfway between its threshold and the next, in angle/4 units. With
			// mi24Frames the first limit is (0+30)>>3 = 3, so indices 0..3 give sector 0; the next
			// limit is (30+70)>>3 = 12.
			int sectorLimit = yawThresholds[0] + yawThresholds[1] >> 3;

			if (symmetricYaw)
			{
				j = 45;
			}
			else
			{
				j = 90;
			}

			for (int i = 0; i <= j; i++)
			{
				if (i > sectorLimit)
				{
					sectorIndex++;

					if (sectorIndex >= yawFrameCount - 1)
					{
						// Limit 400 lies past every index, so the last sector fills the rest of
						// the table.
						sectorLimit = 400;
					}
					else
					{
						sectorLimit = yawThresholds[sectorIndex] + yawThresholds[(sectorIndex + 1)] >> 3;
					}
				}

				yawLookup[i] = ((byte) sectorIndex);
			}
		}

		if (pitchFrameCount > 1)
		{
			if (symmetricPitch)
			{
				// After selectFrame shifts pitch into 0..180, a mirrored table needs 0..90 (23
				// entries) and a full one 0..180 (46).
				pitchLookup = new byte[23];
			}
			else
			{
				pitchLookup = new byte[46];
			}

			int sectorIndex = 0;
			int sectorLimit = pitchThresholds[0] + pitchThresholds[1] >> 3;

			if (symmetricPitch)
			{
				limit = 22;
			}
			else
			{
				limit = 45;
			}

			for (int i = 0; i <= limit; i++)
			{
				if (i > sectorLimit)
				{
					sectorIndex++;

					if (sectorIndex >= pitchFrameCount - 1)
					{
						sectorLimit = 400;
					}
					else
					{
						sectorLimit = pitchThresholds[sectorIndex] + pitchThresholds[(sectorIndex + 1)] >> 3;
					}
				}

				pitchLookup[i] = ((byte) sectorIndex);
			}
		}
	}

	public void draw(Graphics3D graphics3D, int x, int y, int size, int depth, int yaw, int pitch, int clipStart, int clipEnd)
	throws Exception
	{
		try
		{
			int frameIndex = selectFrame(yaw, pitch);
			int column = 0;
			int c = frameIndex * columns;

			if (columns > 1)
			{
				// Moves right while the mean height of this frame and the next is above size,
				// stopping at the first pair whose mean is at or below it.
				while ((++column < columns) &&
				(frames[c].height + frames[(c + 1)].height >> 1 > size))
				{
					c++;
				}

				column--;
			}

			SpriteFrame frame = frames[c];
			// zoom is size relative to the row's reference height in 16.16.
			int zoom = (size << 16) / rowScale[frameIndex];
			// Width keeps the row's aspect ratio: size 32 with ratio 32768 (0.5) gives 16.
			int drawWidth = (size * rowScaleFactors[frameIndex] >> 16);
			y -= (offsetY[frameIndex] * zoom >> 16);

			if (yawMirrored)
			{
				// When mirrored, the offset is measured from the right edge, so x moves left by
				// the drawn width less the scaled offset.
				x -= drawWidth - (offsetX[frameIndex] * zoom >> 16);
				frame.drawMirrored(graphics3D, x, y, drawWidth, size, depth, clipStart, clipEnd);
			}
			else
			{
				x -= (offsetX[frameIndex] * zoom >> 16);
				frame.draw(graphics3D, x, y, drawWidth, size, depth, clipStart, clipEnd);
			}
		}
		catch (Exception exception)
		{
			MidletUtil.reportError(exception, "Draw 3D " + x + " " + y + " " + size + " " + depth + " " + clipStart);
		}
	}

	private int selectFrame(int yaw, int pitch)
	{
		int result = 0;

		try
		{
			int yawIndex;
			if (yawFrameCount < 2)
			{
				yawIndex = 0;
				yawMirrored = false;
			}
			else
			{
				// Yaw is wrapped into 0..359 one turn at a time.
				while (yaw >= 360)
				{
					yaw -= 360;
				}

				while (yaw < 0)
				{
					yaw += 360;
				}

				if ((yaw <= 180) || (!symmetricYaw))
				{
					yawIndex = yawLookup[(yaw >> 2)];
					yawMirrored = false;
				}
				else
				{
					// Angles past 180 reuse the reflected entry and set the mirror flag; yaw 270
					// reads index (360-270)>>2 = 22.
					yawIndex = yawLookup[(360 - yaw >> 2)];
					yawMirrored = true;
				}
			}

			int pitchIndex;
			if (pitchFrameCount < 2)
			{
				pitchIndex = 0;
				pitchMirrored = false;
			}
			else
			{
				// Pitch is taken as -90..90 and shifted to 0..180; unlike yaw it is not wrapped.
				pitch += 90;

				if ((pitch <= 90) || (!symmetricPitch))
				{
					pitchIndex = pitchLookup[(pitch >> 2)];
					pitchMirrored = false;
				}
				else
				{
					pitchIndex = pitchLookup[(180 - pitch >> 2)];
					pitchMirrored = true;
				}
			}

			// Yaw sectors run consecutively within each pitch sector: yaw 2 and pitch 1 with 6 yaw
			// sectors give row 8.
			result = yawIndex + pitchIndex * yawFrameCount;
		}
		catch (Exception exception)
		{
			MidletUtil.reportError(exception, "Return Set " + yaw + " " + pitch + " " + result);
		}

		return result;
	}
}
