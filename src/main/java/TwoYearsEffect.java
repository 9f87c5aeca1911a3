/**
 * Runs a scene where a triangle slides from side to side, a raster bar swings inside a band
 * between double lines, text travels along a half-circle arc in that band, and two copies of glyph
 * 3 circle each other. init loads the images, cuts 96 glyphs of 24 by 21 pixels and precomputes
 * the arc, and must run before step. step redraws everything and returns false after stop.
 */
public class TwoYearsEffect implements Effect
{
	public ImageLoader loader;
	public Screen screen;
	public Bitmap triImage;
	public Bitmap rasterImage;
	public Bitmap fontImage;
	public Renderer renderer;
	public Bitmap glyphs[];
	public float angleA;
	public float angleB;
	public int xs[];
	public int ys[];
	public String text;
	public int offset;
	public boolean finished;
	public int frameCount;

	public TwoYearsEffect ()
	{
	}

	public void init (ImageLoader loader, Screen screen, TextStore store)
	{
		this.loader = loader;
		this.screen = screen;

		renderer = new Renderer(this.screen.bitmap);
		triImage = loadImage("data/two_years_tri.gif");
		rasterImage = loadImage("data/two_years_raster.gif");
		fontImage = loadImage("data/two_years_font.gif");

		glyphs = new Bitmap[96];

		for (int i = 0; i < 96; i++)
			glyphs[i] = fontImage.crop(i * 24, 0, 24, 21);

		buildCurve();
		text = store.resolve("data/texts/twoyears.txt");
	}

	/**
	 * Builds 384 points over a half turn: x = (cos / 2 + 0.5) * 360 runs from 360 down to 0, and y
	 * = 148 - sin * 148, so both ends sit at 148 and point 192 is the top at (180, 0).
	 */
	private void buildCurve ()
	{
		int maxI = 384;

		xs = new int[maxI];
		ys = new int[maxI];

		float offset = (float) (Math.PI / maxI);
		float offset2 = 0.0F;

		for (int i = 0; i < maxI; i++)
		{
			float zPos = (float) Math.sin(offset2);
			float xPos = (float) Math.cos(offset2);

			offset2 += offset;

			float yPos = zPos;

			zPos = xPos / 2 + 0.5F;
			xPos = zPos;

			xs[i] = (int) (xPos * 360);
			ys[i] = 148 - (int) (yPos * 148);
		}
	}

	public boolean step ()
	{
		frameCount++;
		draw();
		return !finished;
	}

	private void draw ()
	{
		screen.clear();
		renderer.resetClip();
		drawSpinner();
		renderer.fillRow(0, 85, 384, (byte) 1);
		renderer.fillRow(0, 86, 384, (byte) 1);
		renderer.fillRow(0, 235, 384, (byte) 1);
		renderer.fillRow(0, 236, 384, (byte) 1);
		drawRaster();
		drawText();
		drawOrbit();
	}

	private void drawOrbit ()
	{
		// The two copies are half a turn apart on a circle of radius 24 around (192, 163).
		float offset = (float) this.offset / 33;

		for (int i = 0; i < 2; i++)
		{
			float zPos = (float) Math.sin(offset + i * Math.PI);
			float xPos = (float) Math.cos(offset + i * Math.PI);

			xPos *= 24.0F;

			renderer.drawSprite(glyphs[3], (int) (zPos * 24 + 192), (int) (xPos + 163));
		}
	}

	private void drawText ()
	{
		offset += 2;

		int col = offset;

		for (int i = 0; i < 16; i++)
		{
			int charVal = Math.abs(col / 24 % text.length());
			int ch = text.charAt(charVal) & 255;

			ch -= 32;

			// Codes above 127 fall back to the last glyph, codes below 32 to the space.
			if (ch >= glyphs.length)
				ch = glyphs.length - 1;
			else if (ch < 0)
				ch = 0;

			// col - offset is 24 * i, so glyph i sits 24 points along the arc, less col % 24 for
			// the sub-glyph scroll. Reversing the index puts glyph 0 at the left end and glyph 15
			// at the right.
			int offs = (col - offset) % xs.length;
			int idx = Math.abs(offs) + 23 - col % 24;

			idx = xs.length - idx - 1;
			renderer.drawSprite(glyphs[ch], xs[idx], ys[idx] + 87);
			col += 24;
		}
	}

	private void drawRaster ()
	{
		renderer.setClip(0, 87, 384, 148);
		angleB += 0.02F;

		float zPos = (float) Math.cos(angleB);
		// The raster top swings between 87 - (height - 29) and that value plus 148 + height - 58.
		float offset = (zPos / 2 + 0.5F) * (148 + rasterImage.height - 58);

		renderer.drawSprite(rasterImage, 0, (int) offset + (87 - (rasterImage.height - 29)));
	}

	private void drawSpinner ()
	{
		angleA += 0.03F;

		// The triangle's x swings between 32 and 32 + 320 - its width.
		float offset = ((float) Math.cos(angleA) / 2 + 0.5F) * (320 - triImage.width);

		renderer.drawSprite(triImage, (int) offset + 32, 38);
	}

	public Bitmap loadImage (String name)
	{
		return loader.loadBitmap(name);
	}

	public void stop ()
	{
		finished = true;
	}
}
