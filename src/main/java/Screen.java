import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * The back buffer: a bitmap the parts draw into, shown through an image in the C64 colours. In
 * scale-x2 mode the image is twice as wide and twice as high.
 */
public class Screen
{
	// The 16 C64 colours as RGB, by colour index
	public static final int PALETTE[] =
	{
		0x000000, 0xFFFFFF, 0x68372B, 0x70A4B2, 0x6F3D86, 0x588D43, 0x352879, 0xB8C76F,
		0x6F4F25, 0x433900, 0x9A6759, 0x444444, 0x6C6C6C, 0x9AD284, 0x6C5EB5, 0x959595
	};

	public Bitmap bitmap;
	public byte pixels[];
	public int width;
	public int height;
	public boolean scaleX2;
	public byte imagePixels[];
	public MemoryImageSource source;
	public Image image;

	public Screen (int width, int height, boolean scaleX2)
	{
		bitmap = new Bitmap(width, height);
		pixels = bitmap.pixels;
		this.width = width;
		this.height = height;
		this.scaleX2 = scaleX2;

		byte red[] = new byte[16];
		byte green[] = new byte[16];
		byte blue[] = new byte[16];

		for (int i = 0; i < 16; i++)
		{
			red[i] = (byte) (PALETTE[i] >> 16);
			green[i] = (byte) (PALETTE[i] >> 8);
			blue[i] = (byte) PALETTE[i];
		}

		int scale = scaleX2 ? 2 : 1;

		imagePixels = scaleX2 ? new byte[pixels.length * 4] : pixels;
		source = new MemoryImageSource(width * scale, height * scale, new IndexColorModel(8, 16, red, green, blue), imagePixels, 0, width * scale);
		source.setAnimated(true);
		image = Toolkit.getDefaultToolkit().createImage(source);
	}

	public void clear ()
	{
		fill((byte) 0);
	}

	public void fill (byte color)
	{
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = color;
	}

	// Makes the image show the current pixels
	public void update ()
	{
		if (scaleX2)
		{
			for (int y = 0; y < height; y++)
			{
				int src = y * width;
				int dst = y * 4 * width;

				for (int x = 0; x < width; x++)
				{
					byte c = pixels[src++];

					imagePixels[dst] = c;
					imagePixels[dst + 1] = c;
					imagePixels[dst + 2 * width] = c;
					imagePixels[dst + 2 * width + 1] = c;
					dst += 2;
				}
			}
		}

		source.newPixels();
	}
}
