/*
 * Runs a breakout-style scene: a line of text rides a cosine wave across the upper screen, with
 * glyphs on the far half of the wave drawn behind a raster bar and the rest in front of it, while
 * below a ball bounces inside a framed playfield and off a fixed wall of bricks. init loads the
 * images and text, cuts the font into glyphs, precomputes the wave table and builds the bricks
 * from a board image, and must run before step. Each step clears the screen, draws text, playfield
 * and bricks, then moves and draws the ball. step returns false once stop has been called.
 */
import java.util.Vector;

public class BreakoutEffect implements Effect
{
	public ImageLoader loader;
	public Screen screen;
	public Renderer renderer;
	/**
	 * 96 glyph cells of 24 by 21 pixels, indexed by character code minus 32.
	 */
	public Bitmap fontGlyphs[];
	public Bitmap raster;
	/**
	 * Vertical text positions along the wave, filled by buildSineTable and indexed modulo its
	 * length in drawText.
	 */
	public int[] sineTable;
	public String text;
	/**
	 * Scroll distance in pixels; drawText splits it into a whole glyph index and a 0 to 23 pixel
	 * shift.
	 */
	public int textPos;
	public int[] glyphXA;
	public int[] glyphYA;
	public Bitmap[] glyphsA;
	/**
	 * Number of entries filled in the A arrays this frame; countB does the same for the B arrays.
	 */
	public int countA;
	public int[] glyphXB;
	public int[] glyphYB;
	public Bitmap[] glyphsB;
	public int countB;
	public int[] brickX;
	public int[] brickY;
	public Bitmap blockImage;
	public Bitmap ballImage;
	public triangleRect[] bricks;
	public int ballX;
	public int ballY;
	public int ballDX;
	public int ballDY;
	public triangleRect ballRect;
	public triangleRect brickRect;
	public boolean finished;
	public int frameCount;

	public BreakoutEffect ()
	{
	}

	public void init (ImageLoader loader, Screen screen, TextStore store)
	{
		this.loader = loader;
		this.screen = screen;
		renderer = new Renderer(this.screen.bitmap);
		raster = loadImage("data/breakout_raster.gif");

		Bitmap font = loadImage("data/breakout_font.gif");

		fontGlyphs = new Bitmap[96];

		for (int i = 0; i < 96; i++)
			fontGlyphs[i] = font.crop(i * 24, 0, 24, 21);

		buildSineTable();
		glyphXA = new int[17];
		glyphYA = new int[17];
		glyphsA = new Bitmap[17];
		glyphXB = new int[17];
		glyphYB = new int[17];
		glyphsB = new Bitmap[17];
		buildBricks();
		blockImage = loadImage("data/breakout_block.gif");
		ballImage = loadImage("data/breakout_ball.gif");
		// ball position and speed are 8.8 fixed point
		ballX = 186 * 256;
		ballY = 203 * 256;
		ballDX = 256;
		ballDY = -256;
		ballRect = new triangleRect();
		brickRect = new triangleRect();
		text = store.resolve("data/texts/breakout.txt");
	}

	/**
	 * Turns each pixel of value 1 in the board image into a 6 by 6 brick on an 8 pixel grid
	 * starting 147 rows down, so pixel (2, 1) becomes a brick at (16, 155). brickX and brickY
	 * place the block sprite, and bricks holds the matching collision rectangles in the same
	 * order.
	 */
	private void buildBricks ()
	{
		Vector<Integer> xs = new Vector<>();
		Vector<Integer> ys = new Vector<>();

		Bitmap image = loadImage("data/breakout_board.gif");

		for (int y = 0; y < image.height; y++)
			for (int x = 0; x < image.width; x++)
				if (image.pixels[y * image.width + x] == 1)
				{
					xs.addElement(new Integer(x));
					ys.addElement(new Integer(y));
				}

		brickX = new int[xs.size()];
		brickY = new int[brickX.length];
		bricks = new triangleRect[brickX.length];

		for (int i = 0; i < brickX.length; i++)
		{
			brickX[i] = xs.elementAt(i).intValue() * 8;
			brickY[i] = ys.elementAt(i).intValue() * 8 + 147;
			bricks[i] = new triangleRect(brickX[i], brickY[i], 6, 6);
		}
	}

	/**
	 * Fills 408 entries with (1 - cos) / 2 * 107 + 10, a vertical position from 10 to 117: entry 0
	 * gives 10, and entry 204, half a turn, gives 117.
	 */
	private void buildSineTable ()
	{
		int maxI = 408;

		sineTable = new int[maxI];

		float offset = (float) (2 * Math.PI) / maxI;
		float offset2 = 0.0F;

		for (int i = 0; i < maxI; i++)
		{
			float zPos = (float) Math.cos(offset2);

			offset2 += offset;

			float xPos = zPos;

			zPos = -xPos / 2 + 0.5F;
			xPos = zPos;

			float x = xPos * 107 + 10;

			sineTable[i] = (int) x;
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
		drawText();
		// Rows 143 and 245 frame the playfield, and rows 144 to 244 are its fill in colour 4.
		renderer.fillRow(0, 143, 384, (byte) 1);

		for (int y = 144; y < 245; y++)
			renderer.fillRow(0, y, 384, (byte) 4);

		renderer.fillRow(0, 245, 384, (byte) 1);
		drawBricks();
		moveBall();
	}

	/**
	 * A wall at x 0 or 378, or at y 144 or 239, reverses the matching speed and takes one step
	 * back inside before the brick test.
	 */
	private void moveBall ()
	{
		if (ballX >> 8 <= 0)
		{
			ballDX = -ballDX;
			ballX += ballDX;
		}
		else if (ballX >> 8 >= 378)
		{
			ballDX = -ballDX;
			ballX += ballDX;
		}

		if (ballY >> 8 <= 144)
		{
			ballDY = -ballDY;
			ballY += ballDY;
		}
		else if (ballY >> 8 >= 239)
		{
			ballDY = -ballDY;
			ballY += ballDY;
		}

		ballRect.set(ballX >> 8, ballY >> 8, 6, 6);

		// For a brick hit, the shape of the overlap picks the bounce: wider than tall reverses the
		// vertical speed, taller than wide the horizontal, and a square overlap both; a 6 by 2
		// overlap, for example, flips ballDY. The next position is then tested again until no
		// brick is hit, and bricks are never removed.
		triangleRect hit = findBrickHit(ballRect);

		while (hit != null)
		{
			brickRect.copyFrom(ballRect);
			brickRect.intersect(hit);

			boolean tryX = false;
			boolean tryY = false;

			if (brickRect.width > brickRect.height)
				tryY = true;
			else if (brickRect.height > brickRect.width)
				tryX = true;
			else
				tryY = tryX = true;

			if (tryX)
				ballDX = -ballDX;

			if (tryY)
				ballDY = -ballDY;

			ballRect.set(ballX + ballDX >> 8, ballY + ballDY >> 8, 6, 6);
			hit = findBrickHit(ballRect);
		}

		ballX += ballDX;
		ballY += ballDY;
		renderer.drawSprite(ballImage, ballX >> 8, ballY >> 8);
	}

	private triangleRect findBrickHit (triangleRect ballRect)
	{
		for (int i = 0; i < bricks.length; i++)
			if (bricks[i].intersects(ballRect))
				return bricks[i];

		return null;
	}

	private void drawBricks ()
	{
		for (int i = 0; i < brickX.length; i++)
			renderer.drawSprite(blockImage, brickX[i], brickY[i]);
	}

	/**
	 * 17 glyphs of 24 pixels cover the 384 pixel screen plus the partly shifted one. Each glyph's
	 * wave index is (col + i) * -5 + x modulo 408, so neighbours sit at different phases: with
	 * textPos 0, glyph 0 gets index 0 (y 10) and glyph 1 gets index 19.
	 */
	private void drawText ()
	{
		countB = 0;
		countA = 0;

		int offX = textPos % 24;
		int col = textPos / 24;
		int maxI = 17;
		int x = 0 - offX;
		int speed = -5;

		for (int i = 0; i < maxI; i++)
		{
			// The & 255 and the subtraction of 32 map the character to its font cell.
			int ch = text.charAt((col + i) % text.length()) & 255;

			ch -= 32;

			int offs = (col + i) * speed + x;
			int idx = Math.abs(offs % sineTable.length);

			// glyphs on the back half of the wave are drawn behind the raster
			if (idx > sineTable.length >> 1)
			{
				glyphXA[countA] = x;
				glyphYA[countA] = sineTable[idx];
				glyphsA[countA] = fontGlyphs[ch];
				countA++;
			}
			else
			{
				glyphXB[countB] = x;
				glyphYB[countB] = sineTable[idx];
				glyphsB[countB] = fontGlyphs[ch];
				countB++;
			}

			x += 24;
		}

		textPos++;

		for (int i = 0; i < countA; i++)
			renderer.drawSprite(glyphsA[i], glyphXA[i], glyphYA[i]);

		// Drawing the raster between the two lists layers it between the back and front glyphs.
		renderer.drawSprite(raster, 0, 49);

		for (int i = 0; i < countB; i++)
			renderer.drawSprite(glyphsB[i], glyphXB[i], glyphYB[i]);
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
