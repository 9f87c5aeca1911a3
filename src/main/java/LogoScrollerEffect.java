/**
 * Runs a logo scene: a raster bar and a waving logo at the top, a triangle backdrop between two
 * lines, six letter sprites drifting on summed sine curves, a horizontal scroller over a swinging
 * raster, and a bottom text line that holds still and then slides a whole line on. init loads and
 * cuts all images, reads both texts and must run before step. Every step clears the screen and
 * redraws each part in back-to-front order, each part advancing its own phase fields; step returns
 * false once stop has been called.
 */
public class LogoScrollerEffect implements Effect
{
	public ImageLoader loader;
	public Screen screen;
	public Renderer renderer;
	/**
	 * The logo cut into one-pixel rows so that each row can be shifted on its own.
	 */
	public Bitmap logoStrips[];
	public Bitmap logoRaster;
	public float logoPhaseA;
	public float logoPhaseB;
	public float rasterPhaseA;
	public float rasterPhaseB;
	public Bitmap triangleImage;
	public Bitmap sprites[];
	public float spritePhaseA;
	public float spritePhaseB;
	public float spritePhaseC;
	public float spritePhaseD;
	public Bitmap fontGlyphs[];
	public Bitmap scrollRaster;
	public int scrollPos;
	public float wavePhase;
	public String scrollText;
	public String writerText;
	public int writerOffset;
	public Bitmap writerGlyphs[];
	public int writerCounter;
	/**
	 * Writer state: true while the current 24 characters are held, false while they slide.
	 */
	public boolean writing = true;
	public boolean finished;
	public int frameCount;

	public LogoScrollerEffect ()
	{
	}

	public void init (ImageLoader loader, Screen screen, TextStore store)
	{
		this.loader = loader;
		this.screen = screen;
		renderer = new Renderer(this.screen.bitmap);

		Bitmap image = loadImage("data/cozmix_logo.gif");

		logoStrips = new Bitmap[image.height];

		for (int i = 0; i < logoStrips.length; i++)
			logoStrips[i] = image.crop(0, i, image.width, 1);

		logoRaster = loadImage("data/cozmix_logo_raster.gif");
		triangleImage = loadImage("data/cozmix_triangle.gif");

		sprites = new Bitmap[6];
		sprites[0] = loadImage("data/cozmix_sprite_x.gif");
		sprites[1] = loadImage("data/cozmix_sprite_i.gif");
		sprites[2] = loadImage("data/cozmix_sprite_m.gif");
		sprites[3] = loadImage("data/cozmix_sprite_z.gif");
		sprites[4] = loadImage("data/cozmix_sprite_o.gif");
		sprites[5] = loadImage("data/cozmix_sprite_c.gif");

		Bitmap font = loadImage("data/cozmix_font1.gif");

		fontGlyphs = new Bitmap[font.width / 16];

		for (int i = 0; i < fontGlyphs.length; i++)
			fontGlyphs[i] = font.crop(i * 16, 0, 16, 16);

		scrollRaster = loadImage("data/cozmix_scroll_raster.gif");
		font = loadImage("data/cozmix_writer_font.gif");
		writerGlyphs = new Bitmap[font.width / 16];

		for (int i = 0; i < writerGlyphs.length; i++)
			writerGlyphs[i] = font.crop(i * 16, 0, 16, font.height);

		scrollText = store.resolve("data/texts/cozmix_scroll.txt");
		writerText = store.resolve("data/texts/cozmix_writer.txt");
	}

	public boolean step ()
	{
		frameCount++;
		drawFrame();
		return !finished;
	}

	private void drawFrame ()
	{
		screen.clear();
		renderer.resetClip();
		// The call order sets the layering, with the raster behind the logo and the scroller and
		// writer on top.
		drawRaster();
		drawLogo();
		drawBackdrop();
		drawSprites();
		drawScroller();
		drawWriter();
	}

	private void drawWriter ()
	{
		// The line holds while writerCounter counts past 200, then writerOffset advances one
		// character per frame until it reaches a multiple of 24, a whole new line, and holding
		// starts again with the counter reset to 0.
		if (writing)
		{
			writerCounter++;

			if (writerCounter > 200)
				writing = false;
		}

		// The scroller leaves its clip set, so it is reset before drawing across the full width.
		renderer.resetClip();

		int col = writerOffset;

		for (int i = 0; i < 24; i++)
		{
			// 24 glyphs of 16 pixels span the 384 pixel screen; the & 127 and the subtraction of
			// 32 map each character to a glyph cell.
			int ch = writerText.charAt((col + i) % writerText.length()) & 127;

			ch -= 32;
			renderer.drawSprite(writerGlyphs[ch], i * 16, 229);
		}

		if (!writing)
		{
			writerOffset++;

			if (writerOffset % 24 == 0)
			{
				writing = true;
				writerCounter = 0;
			}
		}
	}

	private void drawScroller ()
	{
		int minY = 179;

		renderer.setClip(32, minY, 320, 16);

		// The low 4 bits of scrollPos are the pixel shift within a 16 pixel glyph, and scrollPos
		// >> 4 is the first character index.
		int offset = scrollPos & 15;

		wavePhase += 0.06F;

		// The raster swings sinusoidally with amplitude (18 + height) / 2 around the position that
		// centres it on the 16 row text line. Three copies are stacked one raster height apart,
		// and the same three are repeated 2 pixels right and 1 down.
		float x = (float) Math.sin(wavePhase) * ((18 + scrollRaster.height) / 2);
		int y = minY - (scrollRaster.height - 16) / 2 + (int) x;

		renderer.drawSprite(scrollRaster, -offset, y - scrollRaster.height);
		renderer.drawSprite(scrollRaster, -offset, y);
		renderer.drawSprite(scrollRaster, -offset, y + scrollRaster.height);
		renderer.drawSprite(scrollRaster, -offset + 2, y - scrollRaster.height + 1);
		renderer.drawSprite(scrollRaster, -offset + 2, y + 1);
		renderer.drawSprite(scrollRaster, -offset + 2, y + scrollRaster.height + 1);

		int col = scrollPos >> 4;

		int maxI = 21;

		// 21 glyphs of 16 pixels, starting at 32 - offset, cover the 320 pixel band plus the glyph
		// entering on the right.
		x = 32 - offset;

		for (int i = 0; i < maxI; i++)
		{
			int ch = scrollText.charAt((col) % scrollText.length()) & 127;

			ch -= 32;

			Bitmap glyph = fontGlyphs[ch];

			renderer.drawSprite(glyph, (int) x, minY);
			col++;
			x += 16;
		}

		scrollPos++;
	}

	/**
	 * Each coordinate is (sin a + sin b) / 4 + 0.5, a value from 0 to 1, scaled over 320 minus the
	 * sprite width across and 79 minus the sprite height down, starting from (32, 92). The sizes
	 * come from sprite 0 only. Each following sprite starts its four phases a fixed step further
	 * on, so the six sit at different points of the pattern.
	 */
	private void drawSprites ()
	{
		spritePhaseA += 0.02F;
		spritePhaseB += 0.038F;
		spritePhaseC += 0.058F;
		spritePhaseD -= 0.11F;

		float offX1 = spritePhaseA;
		float offY1 = spritePhaseB;
		float offX2 = spritePhaseC;
		float offY2 = spritePhaseD;
		float incX1 = 0.157F;
		float incY1 = -0.186F;
		float incX2 = -0.141F;
		float incY2 = 0.1354F;
		int maxY = 79 - sprites[0].height;
		int maxX = 320 - sprites[0].width;
		int x1 = 32;
		int y1 = 92;

		for (int i = 0; i < sprites.length; i++)
		{
			float val1 = 0.0F;

			val1 += (float) (Math.sin(offX1) + Math.sin(offY1)) / 4;
			val1 += 0.5F;

			float val2 = 0.0F;

			val2 += (float) (Math.sin(offX2) + Math.sin(offY2)) / 4;
			val2 += 0.5F;

			renderer.drawSprite(sprites[i], (int) (val1 * maxX + x1), (int) (val2 * maxY + y1));
			offX1 += incX1;
			offY1 += incY1;
			offX2 += incX2;
			offY2 += incY2;
		}
	}

	private void drawBackdrop ()
	{
		renderer.fillRow(0, 83, 384, (byte) 3);
		renderer.fillRow(0, 198, 384, (byte) 6);
		renderer.drawSprite(triangleImage, 0, 84);
	}

	/**
	 * The same 0 to 1 mix of two sines places the bar between y 31 and 31 + (46 - height); with
	 * both sines at 0 the bar sits halfway.
	 */
	private void drawRaster ()
	{
		rasterPhaseA += 0.025F;
		rasterPhaseB += 0.046F;

		float x = 0.0F;

		x += (float) Math.sin(rasterPhaseA);
		x += (float) Math.sin(rasterPhaseB);
		x /= 4.0F;
		x += 0.5F;

		int maxY = 46 - logoRaster.height;
		int y = 31 + (int) (x * maxY);

		renderer.drawSprite(logoRaster, 0, y);
	}

	/**
	 * Each row shifts by the mean of two sines times 8, so it stays within 8 pixels either side of
	 * the centred position. The phases step by 0.116 and -0.096 per row, which bends the logo into
	 * a moving wave.
	 */
	private void drawLogo ()
	{
		logoPhaseA += 0.035F;
		logoPhaseB += 0.025F;

		float offX = logoPhaseA;
		float offY = logoPhaseB;
		float incX = 0.116F;
		float incY = -0.096F;
		float maxX = 8.0F;
		int y = 35;
		int x = (384 - logoStrips[0].width) / 2;

		for (int i = 0; i < logoStrips.length; i++)
		{
			float val = 0.0F;

			val += (float) Math.sin(offX) * maxX;
			val += (float) Math.sin(offY) * maxX;
			val /= 2.0F;

			renderer.drawSprite(logoStrips[i], x + (int) val, y + i);
			offX += incX;
			offY += incY;
		}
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
