/*
 * Turns an AWT image into a bitmap of one palette index per pixel, and cuts rectangles out of such
 * bitmaps. The image constructor grabs the picture as ARGB ints. It marks fully transparent pixels
 * as -1 and maps every other pixel to the nearest Screen.PALETTE entry. hasTransparency is set
 * when any -1 appears, and crop copies that flag to the piece it cuts out.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * An image with one byte per pixel: a C64 colour index 0..15, or -1 where it is transparent.
 */
public class Bitmap
{
	public int width;
	public int height;
	public byte pixels[];
	public boolean hasTransparency;

	public Bitmap (int width, int height)
	{
		this.width = width;
		this.height = height;
		pixels = new byte[width * height];
	}

	// Each pixel of a loaded image becomes the nearest C64 colour; fully transparent ones become -1
	public Bitmap (Image image)
	{
		this(image.getWidth(null), image.getHeight(null));

		int argb[] = new int[pixels.length];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, argb, 0, width);

		try
		{
			grabber.grabPixels();
		}
		catch (InterruptedException e)
		{
		}

		for (int i = 0; i < argb.length; i++)
		{
			// The unsigned shift leaves just the alpha byte, 0..255; a partly transparent pixel is
			// matched by its RGB alone.
			if ((argb[i] >>> 24) == 0)
			{
				pixels[i] = -1;
				hasTransparency = true;
			}
			else
				pixels[i] = nearestColour(argb[i]);
		}
	}

	/**
	 * Picks the smallest squared RGB distance, and the strict less-than keeps the lower index on a
	 * tie. For 0x707070, entry 12 (0x6C6C6C) is 4 off in each channel, giving 48.
	 */
	private static byte nearestColour (int rgb)
	{
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;

		for (int i = 0; i < Screen.PALETTE.length; i++)
		{
			int dr = (rgb >> 16 & 255) - (Screen.PALETTE[i] >> 16 & 255);
			int dg = (rgb >> 8 & 255) - (Screen.PALETTE[i] >> 8 & 255);
			int db = (rgb & 255) - (Screen.PALETTE[i] & 255);
			int distance = dr * dr + dg * dg + db * db;

			if (distance < bestDistance)
			{
				best = i;
				bestDistance = distance;
			}
		}

		return (byte) best;
	}

	/**
	 * The rectangle must lie inside this bitmap. On a bitmap 10 wide, crop(2, 1, 3, 2) copies
	 * source indices 12..14 and 22..24.
	 */
	public Bitmap crop (int x, int y, int width, int height)
	{
		Bitmap result = new Bitmap(width, height);

		for (int row = 0; row < height; row++)
			System.arraycopy(pixels, (y + row) * this.width + x, result.pixels, row * width, width);

		result.hasTransparency = hasTransparency;
		return result;
	}
}
