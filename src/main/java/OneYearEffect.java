/*
 * Runs a scene with a bitmap text scroller and a picture flown along a long precomputed path. init
 * cuts and trims the font, prepares a blank scroller strip and builds the path, and must run
 * before step. The first step records the start time. For three seconds only the background is
 * drawn; after that, each frame shifts the scroller two pixels, feeding in glyph columns from the
 * text, and moves the picture one point along the path, wrapping at its end.
 */
import java.util.Vector;

public class OneYearEffect implements Effect
{
	public ImageLoader loader;
	public Screen screen;
	public Renderer renderer;
	public Bitmap glyphs[];
	public String text;
	public int textIndex;
	/**
	 * Columns of currentGlyph still to feed: 0 means a blank gap column is due, and -1 or below
	 * means the next character is loaded on the next call.
	 */
	public int columnsLeft;
	public Bitmap currentGlyph;
	public Bitmap scroller;
	public Bitmap picture;
	public int[] pathX;
	public int[] pathY;
	public int pathIndex;
	public boolean finished;
	public int frameCount;
	/**
	 * Stays 0 until the first step sets it.
	 */
	public long startTime = 0;

	public OneYearEffect ()
	{
	}

	public void init (ImageLoader loader, Screen screen, TextStore store)
	{
		this.screen = screen;
		this.loader = loader;

		renderer = new Renderer(this.screen.bitmap);

		Bitmap font = loadImage("data/one_year_font.gif");
		splitGlyphs(font);

		scroller = new Bitmap(384, font.height);

		// 0xFF is a negative byte, which trimGlyph counts as no ink, so the strip starts blank.
		for (int i = 0; i < scroller.pixels.length; i++)
			scroller.pixels[i] = (byte) 0xFF;

		scroller.hasTransparency = true;
		picture = loadImage("data/picture.gif");

		buildPath();
		text = store.resolve("data/texts/oneyear.txt");
	}

	/**
	 * Appends one point per frame, joining these segments in turn: a 50 point pause, a right to
	 * left pass at mid height moving 12 pixels a point, a 150 point pause, a quarter arc, an
	 * outward spiral, a pause, 500 points of bounces, an arc off to the right, a pause, the
	 * quarter arc again, a diagonal wall bounce and a final pause.
	 */
	private void buildPath ()
	{
		int minY = 40;
		int maxY = 271 - picture.height - 2;
		int height = maxY - minY;
		Vector pointsX = new Vector();
		Vector pointsY = new Vector();

		// a coordinate of 1000 keeps the picture off screen
		for (int i = 0; i < 50; i++)
		{
			pointsX.addElement(new Integer(1000));
			pointsY.addElement(new Integer(1000));
		}

		int y = (height / 2) + minY;

		for (int x = 394; x > (0 - picture.width); x -= 12)
		{
			pointsX.addElement(new Integer(x));
			pointsY.addElement(new Integer(y));
		}

		for (int i = 0; i < 150; i++)
		{
			pointsX.addElement(new Integer(1000));
			pointsY.addElement(new Integer(1000));
		}

		int circleSteps = 50;
		float angle = (float) (Math.PI / 2);
		float angleBy = (float) (Math.PI / 2) / circleSteps;

		for (int i = 0; i < circleSteps; i++)
		{
			// As the angle goes from pi/2 to pi, -cos goes from 0 to 1, so x runs from -192 to
			// -192 + (384 - width) / 2 + width.
			int x = -192 + (int) (-(float) Math.cos(angle) * ((384 - picture.width) / 2 + picture.width));

			pointsX.addElement(new Integer(x));
			pointsY.addElement(new Integer(y));
			angle += angleBy;
		}

		angle = 0.0F;

		float angleBy2 = 0.07F;
		float pointOffset = 0.0F;
		float pointOffset2 = 0.0026F;
		float pointAngle = 0.0F;
		// The value 100 only lets the loop start. Each point turns 0.07 rad further and grows the
		// radius factor by 0.0026, so the picture spirals outward from the middle until x leaves
		// the range from -width to 384.
		int x = 100;

		while (x > (0 - picture.width) && x < 384)
		{
			float cosPos = (float) Math.cos(angle + pointAngle);
			float sinPos = (float) Math.sin(angle + pointAngle);
			float xPos = cosPos * ((384 + picture.width * 2) / 2);
			float yPos = sinPos * (height / 2) * pointOffset;

			x = (int) (xPos * pointOffset) + 192 - picture.width / 2;
			y = (int) yPos + minY + height / 2;
			pointsX.addElement(new Integer(x));
			pointsY.addElement(new Integer(y));
			pointAngle += angleBy2;
			pointOffset += pointOffset2;
		}

		for (int i = 0; i < 50; i++)
		{
			pointsX.addElement(new Integer(1000));
			pointsY.addElement(new Integer(1000));
		}

		angle = (float) (Math.PI / 2);

		float angleBy3 = (float) (Math.PI * 3.5) / 500;
		float additionalOffset2 = (float) (Math.PI / 2) / 500;
		float pointOffset3 = 0.0F;

		for (int i = 0; i < 500; i++)
		{
			// Taking |sin| over 3.5 pi gives a series of bounces off maxY, and the cos factor
			// falls from 1 to 0 over the 500 points, so the bounces shrink. At i = 0 the offset is
			// maxY - minY + height, which puts y at minY - height, just above the top.
			float offset = (float) Math.abs(Math.sin(angle)) * (maxY - minY + picture.height) *
						   (float) Math.cos(0.0F + pointOffset3);

			x = (384 - picture.width) / 2;
			y = maxY - (int) offset;
			pointsX.addElement(new Integer(x));
			pointsY.addElement(new Integer(y));
			angle += angleBy3;
			pointOffset3 += additionalOffset2;
		}

		circleSteps = 50;
		angle = (float) (Math.PI / 2);
		float angleBy6 = (float) (Math.PI / 2) / circleSteps;

		for (int i = 0; i < circleSteps; i++)
		{
			// Starting from the centred x, the offset grows to (384 - width) / 2 + width, ending
			// near x 384 at the last bounce height.
			float offset = -(float) Math.cos(angle) * ((384 - picture.width) / 2 + picture.width);

			x = (384 - picture.width) / 2 + (int) offset;
			pointsX.addElement(new Integer(x));
			pointsY.addElement(new Integer(y));
			angle += angleBy6;
		}

		for (int i = 0; i < 50; i++)
		{
			pointsX.addElement(new Integer(1000));
			pointsY.addElement(new Integer(1000));
		}

		y = minY + height / 2;
		circleSteps = 50;
		angle = (float) (Math.PI / 2);
		float angleBy7 = (float) (Math.PI / 2) / circleSteps;

		for (int i = 0; i < circleSteps; i++)
		{
			x = -192 + (int) (-(float) Math.cos(angle) * ((384 - picture.width) / 2 + picture.width));
			pointsX.addElement(new Integer(x));
			pointsY.addElement(new Integer(y));
			angle += angleBy7;
		}

		int offsetX = -2;
		int offsetY = 2;
		int count = 0;

		// The picture moves 2 pixels diagonally per point, bouncing at x 0 and between minY and
		// maxY. The right wall bounces it only for the first 400 points; after that x can pass
		// 384, which ends the loop.
		while (x > (0 - picture.width) && x <= 384)
		{
			x += offsetX;
			y += offsetY;

			if (x < 0)
			{
				x = 0;
				offsetX = -offsetX;
			}
			else if (x > 384 - picture.width && count < 400)
			{
				x = 384 - picture.width;
				offsetX = -offsetX;
			}

			if (y < minY)
			{
				y = minY;
				offsetY = -offsetY;
			}
			else if (y > maxY)
			{
				y = maxY;
				offsetY = -offsetY;
			}

			pointsX.addElement(new Integer(x));
			pointsY.addElement(new Integer(y));
			count++;
		}

		for (int i = 0; i < 50; i++)
		{
			pointsX.addElement(new Integer(1000));
			pointsY.addElement(new Integer(1000));
		}

		pathX = new int[pointsX.size()];
		pathY = new int[pointsX.size()];

		for (int i = 0; i < pointsX.size(); i++)
		{
			pathX[i] = ((Integer) pointsX.elementAt(i)).intValue();
			pathY[i] = ((Integer) pointsY.elementAt(i)).intValue();
		}
	}

	private void splitGlyphs (Bitmap sprite)
	{
		// Font cells are 48 pixels wide; cell 0, the space, is then replaced by a 12 pixel wide
		// blank.
		glyphs = new Bitmap[sprite.width / 48];

		for (int i = 0; i < glyphs.length; i++)
			glyphs[i] = trimGlyph(sprite.crop(i * 48, 0, 48, sprite.height));

		Bitmap tmp = new Bitmap(12, sprite.height);

		for (int i = 0; i < tmp.pixels.length; i++)
			tmp.pixels[i] = (byte) 0xFF;

		glyphs[0] = tmp;
	}

	/**
	 * Finds the leftmost column and the column one past the rightmost that hold any pixel >= 0 as
	 * a signed byte, then crops to them; ink in columns 5 to 20 gives crop(5, 0, 16, height).
	 */
	private Bitmap trimGlyph (Bitmap in)
	{
		int min = in.width;
		int max = 0;

		for (int x = 0; x < in.width; x++)
			for (int y = 0; y < in.height; y++)
				if (in.pixels[y * in.width + x] >= 0)
				{
					if (min > x)
						min = x;

					if (max <= x)
						max = x + 1;
				}

		// max, one past the last ink column, stays 0 when there is no ink; the crop is then 1
		// pixel wide rather than empty.
		if (max == 0)
		{
			min = 0;
			max = 1;
		}

		return in.crop(min, 0, max - min, in.height);
	}

	public boolean step ()
	{
		if (startTime == 0)
			startTime = System.currentTimeMillis();

		frameCount++;
		draw();
		return !finished;
	}

	private void draw ()
	{
		screen.clear();
		renderer.resetClip();
		drawBackground();

		if (System.currentTimeMillis() - startTime > 3000L)
		{
			// Two calls per frame scroll the strip by 2 pixels.
			scrollText();
			scrollText();
			renderer.drawSprite(scroller, 0, 19);
			drawPathPoint();
		}
	}

	private void drawPathPoint ()
	{
		renderer.setClip(0, 39, 384, 271);
		// The modulo restarts the path once its last point has been used.
		int index = pathIndex % pathX.length;

		renderer.drawSprite(picture, pathX[index], pathY[index]);
		pathIndex++;
	}

	private void drawBackground ()
	{
		for (int i = 0; i < 38; i++)
			renderer.fillRow(0, i, 384, (byte) 8);

		renderer.fillRow(0, 38, 384, (byte) 9);
	}

	/**
	 * After the shift, one column is written at the right edge: the next glyph column while
	 * columnsLeft > 0, or a blank column at 0. The call that loads the next character writes no
	 * column, so that edge column keeps its old value. textIndex is increased before it is read,
	 * so the first character shown is the one at index 1.
	 */
	private void scrollText ()
	{
		shiftScroller();

		if (columnsLeft > -1)
		{
			if (columnsLeft > 0)
			{
				int col = currentGlyph.width - columnsLeft;

				for (int y = 0; y < currentGlyph.height; y++)
					scroller.pixels[(y + 1) * scroller.width - 1] =
						currentGlyph.pixels[y * currentGlyph.width + col];
			}
			else
				for (int y = 0; y < scroller.height; y++)
					scroller.pixels[(y + 1) * scroller.width - 1] = (byte) 0xFF;

			columnsLeft--;

			// Glyphs 3 and 4 jump straight to -100 after their last column, which skips the blank
			// gap column so they join the next character.
			if (columnsLeft == 0 && (currentGlyph == glyphs[3] || currentGlyph == glyphs[4]))
				columnsLeft = -100;
		}
		else
		{
			textIndex++;

			int ch = text.charAt(textIndex % text.length()) & 127;

			ch -= 32;
			currentGlyph = glyphs[ch];
			columnsLeft = currentGlyph.width;
		}
	}

	/**
	 * Moves each row one pixel left; the rightmost column keeps its old value until scrollText
	 * overwrites it.
	 */
	private void shiftScroller ()
	{
		for (int y = 0; y < scroller.height; y++)
		{
			int col = y * scroller.width;

			System.arraycopy(scroller.pixels, col + 1, scroller.pixels, col, scroller.width - 1);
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
