/**
 * The end credits part.
 * It handles the scroller, the rotozoomer and the zooming text.
 */
public class CreditsPart implements Effect
{
	public ImageLoader loader;
	public Screen screen;
	public Renderer blitter;
	public Bitmap[] glyphFonts;
	/**
	 * Index in scrollText of the glyph drawn at the top-left; it moves on by one 32-glyph row each
	 * time frameCount reaches a multiple of 32.
	 */
	public int scrollPos;
	/**
	 * Counts scrollBanner calls; its low five bits set the pixel offset within one 32-pixel glyph
	 * row.
	 */
	public int frameCount;
	/**
	 * Counts renderFrame calls; the scroller is redrawn only on every fourth one.
	 */
	public int subTick;
	public String scrollText;
	/**
	 * Set only by stop(), and only after more than 250 frames; update returns its negation.
	 */
	public boolean finished;
	public int elapsedFrames;
	public long startTime = 0;
	public float angleA = 0;
	public float angleB = 0;
	public float angleC = 0;
	public float angleD = 0;

	/**
	 * Rotozoomer texture, 512x33; each zoom frame shifts it one pixel left and writes a new banner
	 * column at its right edge.
	 */
	public Bitmap sourceImage;
	public Bitmap targetImage;

	public Bitmap[] charGlyphs;
	public String bannerText;
	/**
	 * Banner columns drawn so far; the low three bits pick the glyph column and the rest pick the
	 * character, so each character takes eight frames.
	 */
	public int bannerOffset;

	public void init(ImageLoader loader, Screen screen, TextStore resolver)
	{
		this.screen = screen;
		this.loader = loader;
		// Renderer wraps screen.bitmap, so screen must be assigned first.
		blitter = new Renderer(this.screen.bitmap);

		//Load and color font
		Bitmap upFont = loadImage("data/upfont.gif");
		//Recolor font
		int fontColor = 13;
		int highlightColor = 14;
		// The first pass leaves the pixels that equal 1 for the highlight pass.
		for (int i = 0; i < upFont.pixels.length; i++)
		{
			if (upFont.pixels[i] != 0 && upFont.pixels[i] != 1)
				upFont.pixels[i] = (byte)fontColor;
		}
		//Divide font into a couple of characters
		glyphFonts = new Bitmap[upFont.width / 12];
		//Color highlights
		for (int i = 0; i < upFont.pixels.length; i++)
		{
			if (upFont.pixels[i] == 1)
				upFont.pixels[i] = (byte)highlightColor;
		}
		for (int i = 0; i < glyphFonts.length; i++)
		{
			glyphFonts[i] = upFont.crop(i * 12, 0, 12, 32);
		}

		//Load in the scroller text
		scrollText = resolver.resolve("data/texts/theend.txt");
		//add some padding for the credits
		String padding = "                                ";
		// Seven copies of 32 spaces make seven blank rows, so the text first appears on the bottom
		// row of the eight-row window.
		for (int i = 0; i < 7; i++)
			scrollText = padding + scrollText;

		bannerText = resolver.resolve("data/texts/theend2.txt");

		//Zoomer buffers
		sourceImage = new Bitmap(512, 33);
		targetImage = new Bitmap(384, 33);

		//Load the Cbmfont and color the highlights
		Bitmap cbmFont = loadImage("data/cbmfont_white.gif");
		for (int i = 0; i < cbmFont.pixels.length; i++)
		{
			if (cbmFont.pixels[i] == 1)
				cbmFont.pixels[i] = (byte)highlightColor;
		}
		charGlyphs = new Bitmap[cbmFont.width / 8];
		//Divide into a few characters
		for (int i = 0; i < charGlyphs.length; i++)
		{
			charGlyphs[i] = cbmFont.crop(i * 8, 0, 8, 8);
		}
		//The wave thing
		zoomStartTime = -1;
		// Holds 32 characters, each doubled to 16 pixels wide, 512 in all.
		waveBuffer = new Bitmap(512, 8);
		waveTarget = new Bitmap(384, 33);
		zoomText = resolver.resolve("data/texts/theend_zoom.txt");
	}

	public boolean update()
	{
		if (startTime == 0)
		{
			startTime = System.currentTimeMillis();
		}
		elapsedFrames++;

		renderFrame();

		return !finished;
	}

	private void renderFrame()
	{
		subTick++;
		// subTick reaches 4 on every fourth call and is reset, so the scroller moves one pixel per
		// four calls; between redraws the screen is not cleared.
		if (subTick > 3)
		{
			//Render the scroller
			screen.clear();
			blitter.resetClip();
			scrollBanner();
			blitter.resetClip();
			//Draw the lines
			blitter.fillRow(0, 33, 384, (byte)4);
			blitter.fillRow(0, 237, 384, (byte)4);
			// Only non-black pixels are tinted, shading the glyphs in four rows at each window
			// edge, two rows per color.
			recolorRow(35, (byte)11);
			recolorRow(36, (byte)11);
			recolorRow(37, (byte)5);
			recolorRow(38, (byte)5);

			recolorRow(234, (byte)11);
			recolorRow(233, (byte)11);
			recolorRow(232, (byte)5);
			recolorRow(231, (byte)5);
			subTick = 0;
		}
		//Render the rotozoomer
		if (zoomStartTime < 0)
			zoomStartTime = System.currentTimeMillis();
		else
		{
			// The first call only records the clock (zoomStartTime starts at -1); zoom and wave
			// appear once more than 60 seconds have passed and are then drawn on every call.
			if (System.currentTimeMillis() - zoomStartTime > (60 * 1000))
			{
				drawRotatingZoom();
				// 35 + 203 = 238, just below the line at row 237.
				blitter.drawSprite(targetImage, 0, 35 + 203);
				//The wave of glory
				renderWave();
			}
		}
	}

	private void recolorRow(int row, byte color)
	{
		byte[] pixels = screen.pixels;
		int offset = row * screen.width;
		for (int x = 0; x < screen.width; x++)
		{
			if (pixels[offset] != 0)
				pixels[offset] = color;
			offset++;
		}
	}

	private void scrollBanner()
	{
		blitter.setClip(0, 35, 384, 200);
		int top = 7;
		int textPos = scrollPos;
		// yOff counts 31 down to 0; at each multiple of 32 scrollPos moves one row and yOff
		// returns to 31, so a row at top+32 on frame 31 is at top+31 on frame 32, one pixel up.
		int yOff = 31 - (frameCount & 31);
		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 32; x++)
			{
				// Modulo wraps the text; subtracting 32 maps space to glyph 0, and codes outside
				// the font also use glyph 0.
				int letter = scrollText.charAt((textPos % scrollText.length())) - 32;
				if (letter < 0) letter = 0;
				else if (letter >= glyphFonts.length)
					letter = 0;
				textPos++;
				blitter.drawSprite(glyphFonts[letter], x * 12, top + y * 32 + yOff);
			}
		}
		frameCount++;
		if (frameCount % 32 == 0)
			scrollPos += 32;
	}

	public Bitmap loadImage(String name)
	{
		return loader.loadBitmap(name);
	}

	public void stop()
	{
		// Requests before frame 251 are ignored; the part ends when update next sees finished.
		if (elapsedFrames > 250)
			finished = true;
	}

	private void drawRotatingZoom()
	{
		// Shifted first so this frame samples the new column.
		scrollZoomBuffer();
		//Draw rotozoom
		float xRange = 30;
		float yRange = 6;
		double typX0 = xRange + xRange * Math.cos(angleA);
		double typY0 = yRange + yRange * Math.sin(angleA);
		double typX1 = (sourceImage.width - 1) - (xRange + xRange * Math.cos(angleB));
		double typY1 = yRange + yRange * Math.sin(angleB);
		double typX2 = xRange + xRange * Math.cos(angleC);
		double typY2 = (sourceImage.height) - (yRange + yRange * Math.sin(angleC));
		double typX3 = (sourceImage.width - 1) - (xRange + xRange * Math.cos(angleD));
		double typY3 = (sourceImage.height) - (yRange + yRange * Math.sin(angleD));
		drawQuad((int)typX0, (int)typY0, (int)typX1, (int)typY1, (int)typX2, (int)typY2, (int)typX3, (int)typY3);
		//Increase angles
		angleA += 0.006f;
		angleB += 0.01334f;
		angleC += 0.01653f;
		angleD -= 0.01156f;
	}

	/**
	 * In 16.16 fixed point, the left edge runs from corner 0 to 2 and the right edge from 1 to 3
	 * over the 33 target rows; each row samples along the line between the current edge points.
	 */
	private void drawQuad(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		x0 <<= 16;
		x1 <<= 16;
		x2 <<= 16;
		x3 <<= 16;
		y0 <<= 16;
		y1 <<= 16;
		y2 <<= 16;
		y3 <<= 16;
		int numScanlines = targetImage.height;
		int xStep0 = (x2 - x0) / numScanlines;
		int yStep0 = (y2 - y0) / numScanlines;
		int xStep1 = (x3 - x1) / numScanlines;
		int yStep1 = (y3 - y1) / numScanlines;
		for (int i = 0; i < numScanlines; i++)
		{
			drawScanline(x0, y0, x1, y1, i);
			x0 += xStep0;
			y0 += yStep0;
			x1 += xStep1;
			y1 += yStep1;
		}
	}

	private void drawScanline(int x0, int y0, int x1, int y1, int y)
	{
		int numPixels = targetImage.width;
		int xStep = (x1 - x0) / numPixels;
		int yStep = (y1 - y0) / numPixels;

		int offset = y * numPixels;
		byte[] dest = targetImage.pixels;
		byte[] texture = sourceImage.pixels;
		while (numPixels-- > 0)
		{
			// x wraps at 512; (y0 >> 7) & 0x1fe00 gives the integer row times 512 in one step,
			// with the row wrapped to 0..255.
			dest[offset++] = texture[((x0 >> 16) & 511) + ((y0 >> 7) & 0x1fe00)];
			x0 += xStep;
			y0 += yStep;
		}
	}

	private void scrollZoomBuffer()
	{
		for (int y = 0; y < sourceImage.height; y++)
		{
			int offset = y * sourceImage.width;
			// The overlapping arraycopy shifts each row one pixel left, freeing the last column.
			System.arraycopy(sourceImage.pixels, offset + 1, sourceImage.pixels, offset, sourceImage.width - 1);
		}
		drawBannerColumn();
	}

	private void drawBannerColumn()
	{
		// E.g. bannerOffset 21 selects column 5 of character 2.
		int sliceIndex = bannerOffset & 7;
		int letterIndex = (bannerOffset >> 3) % bannerText.length();
		int code = bannerText.charAt(letterIndex);
		code -= 32;
		if (code < 0 || code >= charGlyphs.length)
		{
			code = 0;
			System.out.println("ooops");
		}

		Bitmap glyph = charGlyphs[code];
		byte[] src = glyph.pixels;
		byte[] dest = sourceImage.pixels;
		int srcPos = sliceIndex;
		// Last pixel of row 7; each glyph row fills two texture rows, so the glyph covers rows
		// 7..22 at double height.
		int destPos = sourceImage.width * 8 - 1;

		for (int i = 0; i < 8; i++)
		{
			dest[destPos] = src[srcPos];
			dest[destPos + sourceImage.width] = src[srcPos];
			destPos += sourceImage.width + sourceImage.width;
			srcPos += glyph.width;
		}
		bannerOffset++;
	}

	public Bitmap waveBuffer;
	public Bitmap waveTarget;

	/**
	 * Reads one 33-character record: a first character of '1' sets waveReverse, and the other 32
	 * are drawn into waveBuffer.
	 */
	private void updateWaveTexture()
	{
		int numSlices = 33;
		byte[] dest = waveBuffer.pixels;
		for (int i = 0; i < numSlices; i++)
		{
			int index = zoomCharIndex % zoomText.length();
			int code = zoomText.charAt(index);
			if (i == 0)
				waveReverse = (code == '1');
			else
			{
				code -= 32;
				if (code < 0 || code >= charGlyphs.length)
				{
					code = 0;
					System.out.println("ooops");
				}

				Bitmap glyph = charGlyphs[code];
				byte[] src = glyph.pixels;
				int srcPos = 0;

				for (int y = 0; y < 8; y++)
				{
					for (int k = 0; k < 8; k++)
					{
						byte data = src[srcPos++];
						int destPos = ((i - 1) * 8 * 2) + k + k + y * 512;
						dest[destPos] = data;
						destPos++;
						dest[destPos] = data;
					}
				}
			}

			zoomCharIndex++;
		}
	}


	private void blitWave(int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0) return;
		// 16.16 source step per target pixel; e.g. w 384 gives 512*65536/384 = 87381, about 1.33
		// source pixels.
		int xStep = (waveBuffer.width << 16) / w;
		int yStep = (waveBuffer.height << 16) / h;
		int x0 = 0;
		int y0 = 0;
		// An offscreen part advances the source start instead of being drawn, so clipping keeps
		// the scale.
		if (y < 0)
		{
			int yOff = -y;
			y0 += (yOff * yStep);
			h -= yOff;
			y = 0;
		}
		if (x < 0)
		{
			int xOff = -x;
			x0 += (xOff * xStep);
			w -= xOff;
			x = 0;
		}
		if (y + h >= waveTarget.height)
		{
			h = waveTarget.height - y;
		}
		if (x + w >= waveTarget.width)
		{
			w = waveTarget.width - x;
		}

		byte[] srcPixels = waveBuffer.pixels;
		byte[] dstPixels = waveTarget.pixels;
		for (int j = 0; j < h; j++)
		{
			int xCur = x0;
			int srcPos = (y0 >> 16) * waveBuffer.width;
			int dstPos = y * waveTarget.width + x;
			for (int i = 0; i < w; i++)
			{
				dstPixels[dstPos++] = srcPixels[srcPos + (xCur >> 16)];
				xCur += xStep;
			}
			y++;
			y0 += yStep;
		}
	}

	public int zoomCharIndex;
	public String zoomText;
	public long zoomStartTime;
	public boolean waveReverse = true;
	public int waveIndex;

	private void renderWave()
	{
		//Clear the wave target to black
		for (int i = 0; i < waveTarget.pixels.length; i++)
			waveTarget.pixels[i] = 0;

		int numSlices = 200;

		// Each 200-call cycle loads a new record on its first call.
		waveIndex = waveIndex % numSlices;

		//Update zoomtexture
		if (waveIndex == 0)
		{
			updateWaveTexture();
		}
		//Draw onto bitmap
		float angle = (float)(Math.PI / (numSlices * 8) * (waveIndex));
		if (waveReverse)
			angle = (float)(Math.PI / (numSlices * 8) * (numSlices - (waveIndex)));
		float sizeScale = 100;
		float xScale = 1;
		float yScale = 33f / 384f;
		float baseSize = sizeScale * (1f - (float)Math.cos(angle));
		float w = baseSize * sizeScale * xScale;
		float h = baseSize * sizeScale * yScale;
		int wh = (int)w;
		int hh = (int)h;
		// Centred on (192, 16) in the 384x33 target.
		blitWave(192 - (wh / 2),
				16 - (hh / 2),
				wh, hh);
		blitter.drawSprite(waveTarget, 0, 0);

		waveIndex++;
	}
}
