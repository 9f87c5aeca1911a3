/*
 * Draws one animated frame per isRunning call onto the screen's bitmap. The layers are colour bars
 * with two moving stripes, eight letter sprites moving on cosine waves, a logo following a
 * precomputed path, a panel that slides in and out on a timer, and a text scroller. init must run
 * first: it loads the images, builds the cosine, stripe, slide and logo tables, the glyphs and the
 * scroller bitmap, and reads the scroll text. draw paints the layers in a fixed order, so later
 * ones cover earlier ones. Counter fields keep the animation state between frames.
 */
import java.util.Random;
import java.util.Vector;

public class triangleDistinction implements Effect {
	public ImageLoader loader;
	public Screen screen;
	public Renderer canvas;
	
	/**
	 * One palette index per row, starting at y 171 in drawBars; a 0 skips that row, so the stripe
	 * drawn behind it shows through.
	 */
	public int[] barColors = {
		9, 0, 9, 9, 2,
		9, 2, 2, 8, 2,
		8, 8, 10, 8, 10,
		10, 7, 10, 7, 7,
		1, 7, 1, 1, 1,
		1, 7, 1, 7, 7,
		10, 7, 10, 10, 8,
		10, 8, 8, 2, 8,
		2, 2, 9, 2, 9,
		9, 0, 9
	};
	
	/**
	 * The accent and edge stripes are both seven rows tall, so either one can be drawn at a
	 * stripeOffsets value.
	 */
	public int[] accentStripe = {11, 5, 13, 1, 13, 5, 11};
	public int[] edgeStripe = {6, 14, 3, 1, 3, 14, 6};
	/**
	 * Holds 128 offsets in 0..55, added to row 164 by drawBars.
	 */
	public int[] stripeOffsets;
	public int barFrame;
	public long adStateTime;
	/**
	 * 0 = hidden and waiting, 1 = sliding in, 2 = shown and waiting, 3 = sliding out; see
	 * updateAd.
	 */
	public int adState;
	public int adStep;
	public Bitmap[] leftFrames;
	public Bitmap[] rightFrames;
	public Bitmap middleImage;
	public int adFrame;
	public int[] slideOffsets;
	public Bitmap[] logos;
	/**
	 * Holds logo x positions; Integer.MIN_VALUE entries end a motion segment, and drawLogo picks a
	 * new logo at each one.
	 */
	public int[] logoPositions;
	public int logoStep;
	public int logoIndex;
	public Bitmap[] letterSprites;
	public float[] cosTable;
	public int wavePhaseX;
	public int wavePhaseY;
	public Random random;
	public Bitmap[] glyphs;
	public String scrollText;
	public int textPos;
	/**
	 * Counts the columns of currentGlyph still to write; 0 writes one blank spacer column, and a
	 * negative value makes the next call load the next character.
	 */
	public int columnsLeft;
	public Bitmap currentGlyph;
	public Bitmap scroller;
	public boolean stopped;
	public int frameCount;
	public long startTime = 0;
	
	public void init(ImageLoader loader, Screen screen, TextStore resources) {
		this.screen = screen;
		this.loader = loader;
		canvas = new Renderer(this.screen.bitmap);
		letterSprites = new Bitmap[8];
		letterSprites[0] = loadImage("data/distinction_0.gif");
		letterSprites[1] = loadImage("data/distinction_1.gif");
		letterSprites[2] = loadImage("data/distinction_z.gif");
		letterSprites[3] = loadImage("data/distinction_plus.gif");
		letterSprites[4] = loadImage("data/distinction_c.gif");
		letterSprites[5] = loadImage("data/distinction_h.gif");
		letterSprites[6] = loadImage("data/distinction_i.gif");
		letterSprites[7] = loadImage("data/distinction_x.gif");
		leftFrames = new Bitmap[6];
		rightFrames = new Bitmap[6];
		for (int xx = 0; xx < 6; xx++) {
			leftFrames[xx] = loadImage("data/left" + (xx + 1) + ".gif");
			rightFrames[xx] = loadImage("data/right" + (xx + 1) + ".gif");
		}
		middleImage = loadImage("data/middle.gif");
		logos = new Bitmap[13];
		for (int xx = 0; xx < logos.length; xx++) {
			String n = Integer.toString(xx + 1);
			if (n.length() < 2) {
				n = "0" + n;
			}
			logos[xx] = loadImage("data/logo" + n + ".gif");
		}
		int size = 512;
		cosTable = new float[size];
		float inc = (float)(2*Math.PI / size);
		float angle = 0;
		for (int i = 0; i < size; i++) {
			// Entries are shifted into 0..1. The size of 512 is a power of two, so drawLetters can
			// wrap indices with a mask.
			cosTable[i] = (float)Math.cos(angle);
			// Example: angle 0 gives cos 1, stored as 1.0; angle pi gives -1, stored as 0.0.
			cosTable[i] /= 2;
			cosTable[i] += 0.5f;
			angle += inc;
		}
		buildStripeOffsets();
		buildLogoPositions();
		random = new Random();
		// Any value 0..1245 works, since drawLogo reduces it modulo logos.length.
		logoIndex = (int)(random.nextFloat() * 1246.0f);
		buildSlideTable();
		Bitmap scrollImage = loadImage("data/distinction_font.gif");
		buildGlyphs(scrollImage);
		scroller = new Bitmap(384, scrollImage.height);
		// The scroller starts filled with -1, the same value feedScroller writes for blank
		// columns.
		for (int xx = 0; xx < scroller.pixels.length; xx++) {
			scroller.pixels[xx] = -1;
		}
		scroller.hasTransparency = true;
		scrollText = resources.resolve("data/texts/" + "destinction" + ".txt");
	}

	private void buildGlyphs(Bitmap scrollImage) {
		// The font image holds one 24-pixel-wide cell per glyph, in character order from space.
		glyphs = new Bitmap[scrollImage.width / 24];
		for (int xx = 0; xx < glyphs.length; xx++) {
			Bitmap cropped = scrollImage.crop(xx * 24, 0, 24, scrollImage.height);
			glyphs[xx] = trimGlyph(cropped);
		}

		Bitmap space = new Bitmap(8, scrollImage.height);
		for (int xx = 0; xx < space.pixels.length; xx++) {
			space.pixels[xx] = -1;
		}
		// Slot 0 is used for the space character, so its cropped cell is replaced by an 8-column
		// blank.
		glyphs[0] = space;
	}

	/**
	 * Crops a cell to the span of columns that hold any pixel other than index 1. Example: used
	 * columns 3..17 give a crop at x 3, 15 wide. If maxX stays 0 (an empty cell, or only column 0
	 * used), the crop is columns 0..1.
	 */
	private Bitmap trimGlyph(Bitmap img) {
		int minX = img.width;
		int maxX = 0;
		for (int col = 0; col < img.width; col++) {
			for (int row = 0; row < img.height; row++) {
				byte c = img.pixels[row * img.width + col];
				if (c != 1) {
					if (minX > col) {
						minX = col;
					}
					if (maxX < col) {
						maxX = col;
					}
				}
			}
		}

		if (maxX == 0) {
			minX = 0;
			maxX = 1;
		}
		return img.crop(minX, 0, maxX - minX + 1, img.height);
	}

	/**
	 * Builds 60 offsets from (1 - cos w) * 87 as w falls from pi/2 towards 0. The first entry is
	 * 87 and the values shrink to about 0, so walking the table forward eases the panel into
	 * place.
	 */
	private void buildSlideTable() {
		float xx = 60;
		float inc = (float)(Math.PI / 2.0d) / xx;
		float w = (float)(Math.PI / 2.0d);
		float h = 87;
		slideOffsets = new int[(int)xx];
		for (int x = 0; x < xx; x++) {
			float y = (1.0f - (float)Math.cos(w)) * h;
			slideOffsets[x] = (int)y;
			w -= inc;
		}
	}

	private void buildLogoPositions() {
		Vector vec = new Vector();
		int logoWidth = 448;
		int logoX = 64;
		// damped swing
		float xx = 512;
		float inc = (float)(4.5d * Math.PI) / xx;
		float x = 0;
		float r = 1.0f / xx;
		float w = 1.0f;
		for (int y = 0; y < xx; y++) {
			float z = (float)Math.cos(x) * w * logoWidth + logoX;
			vec.addElement(new Integer((int)z));
			w -= r;
			x += inc;
		}
		int lastUp = vec.size();
		Object o = vec.lastElement();
		// pause
		for (int y = 0; y < 64; y++) {
			vec.addElement(o);
		}
		// mirror last
		for (int y = 0; y < xx; y++) {
			// Replays the swing backwards, from x 64 back out to x 512.
			vec.addElement(vec.elementAt(lastUp - 1 - y));
		}
		// separator
		vec.addElement(new Integer(Integer.MIN_VALUE));
		// slide in
		xx = 256;
		inc = (float)(Math.PI / 2.0d) / xx;
		float y = 0;
		for (int z = 0; z < xx; z++) {
			float px;
			px = (1.0f - (float)Math.sin(y)) * logoWidth + logoX;
			vec.addElement(new Integer((int)px));
			y += inc;
		}
		// pause
		o = vec.lastElement();
		for (int z = 0; z < 96; z++) {
			vec.addElement(o);
		}
		// slide out
		for (int z = 0; z < xx; z++) {
			float px;
			// y keeps running from pi/2 to pi here, so x goes from 64 to 64 - 448 = -384, off the
			// left edge.
			px = ((float)Math.sin(y) - 1.0f) * logoWidth + logoX;
			vec.addElement(new Integer((int)px));
			y += inc;
		}
		// separator
		vec.addElement(new Integer(Integer.MIN_VALUE));
		// bounce while moving left
		xx = 512;
		inc = (float)(8.0d * Math.PI) / xx;
		x = 0;
		float zw = 64;
		float zwPos = 384;
		// The base x moves from 384 by 704/512 = 1.375 per step to -320, while |cos| adds a bounce
		// of up to 64 pixels.
		float zwInc = (640.0f + zw) / xx;
		for (int z = 0; z < xx; z++) {
			float px = (float)Math.abs(Math.cos(x)) * zw + zwPos;
			vec.addElement(new Integer((int)px));
			zwPos -= zwInc;
			x += inc;
		}
		// separator
		vec.addElement(new Integer(Integer.MIN_VALUE));
		// shorter damped swing
		xx = 320;
		inc = (float)(4.5d * Math.PI) / xx;
		x = 0;
		r = 1.0f / xx;
		w = 1.0f;
		for (int z = 0; z < xx; z++) {
			float p = (float)Math.cos(x) * w * logoWidth + logoX;
			vec.addElement(new Integer((int)p));
			w -= r;
			x += inc;
		}
		// mirror last
		int lastDown = vec.size();
		for (int z = 0; z < xx; z++) {
			vec.addElement(vec.elementAt(lastDown - 1 - z));
		}
		// separator
		vec.addElement(new Integer(Integer.MIN_VALUE));
		// half swing
		xx = 256;
		inc = (float)Math.PI / xx;
		x = 0;
		for (int z = 0; z < xx; z++) {
			// One half cosine period moves x from 512 to -384.
			float p = (float)Math.cos(x) * logoWidth + logoX;
			vec.addElement(new Integer((int)p));
			x += inc;
		}
		// separator
		vec.addElement(new Integer(Integer.MIN_VALUE));
		// slide in
		xx = 256;
		inc = (float)(Math.PI / 2.0d) / xx;
		x = 0;
		for (int z = 0; z < xx; z++) {
			float p = (1.0f - (float)Math.sin(x)) * logoWidth + logoX;
			vec.addElement(new Integer((int)p));
			x += inc;
		}
		// slide out
		for (int z = 0; z < xx; z++) {
			// x continues from pi/2 to pi, so this picks up where the slide-in stopped at 64.
			float p = ((float)Math.sin(x) - 1.0f) * logoWidth + logoX;
			vec.addElement(new Integer((int)p));
			x += inc;
		}
		// separator
		vec.addElement(new Integer(Integer.MIN_VALUE));
		// copy vector to array
		logoPositions = new int[vec.size()];
		for (int z = 0; z < logoPositions.length; z++) {
			logoPositions[z] = ((Integer)vec.elementAt(z)).intValue();
		}
	}

	private void buildStripeOffsets() {
		int xx = 128;
		stripeOffsets = new int[xx];
		// Starting at half a step avoids landing exactly on cos 0.
		float inc = (float)(2*Math.PI / (xx - 1));
		float w = inc / 2.0f;
		int h = 164;
		int hMax = 219;
		for (int x = 0; x < xx; x++) {
			float y = (float)Math.cos(w);
			// Keeps (y + 1) / 2 * 56 below 56, so every offset stays in 0..55. For example, y = -1
			// gives 0.
			if (y == 1.0f) {
				y = 0.999f;
			}
			// map -1.0..1.0 to 0..(hMax - h + 1)
			stripeOffsets[x] = (int)((y + 1.0f) / 2.0f * (hMax - h + 1));
			w += inc;
		}
	}

	/**
	 * Each call draws a frame, so even the call after stop has been called still draws once before
	 * returning false.
	 */
	public boolean isRunning() {
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		frameCount++;
		draw();
		return !stopped;
	}
	
	private void draw() {
		screen.clear();
		canvas.resetClip();
		drawBars();
		drawLetters();
		drawLogo();
		updateAd();
		// The scroller is fed twice per frame, so the text moves two pixels per frame.
		feedScroller(true);
		feedScroller(true);
		// drawAd leaves its clip set, so the clip is reset before the scroller is drawn.
		canvas.resetClip();
		canvas.drawSprite(scroller, 0, 127);
	}

	// Feeds the next glyph column into the right edge of the scroller
	private void feedScroller(boolean shift) {
		if (shift) {
			shiftScroller();
		}
		if (columnsLeft > -1) {
			if (columnsLeft > 0) {
				// Columns are taken left to right. Example: a glyph 12 wide with columnsLeft 12
				// gives column 0.
				int xx = currentGlyph.width - columnsLeft;
				for (int z = 0; z < currentGlyph.height; z++) {
					byte c = currentGlyph.pixels[z * currentGlyph.width + xx];
					scroller.pixels[(z + 1) * scroller.width - 1] = c;
				}
			} else {
				for (int z = 0; z < scroller.height; z++) {
					scroller.pixels[(z + 1) * scroller.width - 1] = -1;
				}
			}
			columnsLeft--;
			// Setting -100 skips the spacer column after the glyph at index 3, so the next call
			// loads a new character at once.
			if (columnsLeft == 0 && currentGlyph == glyphs[3]) {
				columnsLeft = -100;
			}
		} else {
			textPos++;
			// textPos is incremented before it is read, so the first character taken is at index
			// 1; the modulo wraps the text endlessly.
			int p = textPos % scrollText.length();
			char ch = scrollText.charAt(p);
			ch &= 127;	// restrict
			// Characters index glyphs by code minus 32, so each one must lie from space up to
			// space plus glyphs.length - 1.
			int charValue = ch - 32; // subtract ' ' (first char)
			currentGlyph = glyphs[charValue];
			columnsLeft = currentGlyph.width;
			// This writes the new glyph's first column in the same call without shifting again, so
			// each feedScroller(true) moves the text exactly one pixel.
			feedScroller(false);
		}
	}

	private void shiftScroller() {
		for (int z = 0; z < scroller.height; z++) {
			int zp = z * scroller.width;
			// Each row moves one pixel left; the rightmost column keeps its old value until
			// feedScroller overwrites it.
			System.arraycopy(scroller.pixels, zp + 1, scroller.pixels, zp, scroller.width - 1);
		}
	}

	private void drawLetters() {
		wavePhaseX += 25;
		wavePhaseY += 34;
		int bound = cosTable.length-1;
		int px = wavePhaseX;
		int py = wavePhaseY;
		int dx = 257;
		int dy = 223;
		for (int xx = 0; xx < letterSprites.length; xx++) {
			// Phases advance in sixteenths of a table step, and masking with 511 wraps them.
			// Example: wavePhaseX 400 gives index 25.
			float x = cosTable[(px >> 4) & bound];
			float y = cosTable[(py >> 4) & bound];
			x *= 360;
			y *= 64;
			// The sprites span x 0..360 and y 153..217.
			y += 153;
			px += dx;
			py += dy;
			// Sprites are drawn in reverse order, so letterSprites[0] is painted last and lies on
			// top.
			canvas.drawSprite(letterSprites[letterSprites.length - 1 - xx], (int)x, (int)y);
		}
	}

	private void drawLogo() {
		int pos = logoPositions[logoStep % logoPositions.length];
		// At a separator a new random logo is chosen and the next entry is used. This works
		// because the table never holds two separators in a row, and it ends with one, so wrapping
		// lands at a segment start.
		if (pos == Integer.MIN_VALUE) {
			logoIndex = (int)(random.nextFloat() * 1246.0f);
			logoStep++;
			pos = logoPositions[logoStep % logoPositions.length];
		}
		canvas.drawSprite(logos[logoIndex % logos.length], pos, 43);
		logoStep++;
	}

	private void updateAd() {
		// On the first call the panel starts in state 2, so it is shown for 10 s before its first
		// slide out.
		if (adStateTime == 0) {
			adStateTime = System.currentTimeMillis();
			adState = 2;
			adStep = 0;
		}
		long sleep = 10000;
		switch (adState) {
			case 0:
				long slept = System.currentTimeMillis() - adStateTime;
				if (slept > sleep) {
					adStep = 0;
					adState = 1;
				}
				break;
			case 1:
				// After 60 slide frames the panel sits at offset 0 and the 10-second shown wait
				// begins.
				if (adStep >= slideOffsets.length) {
					adState = 2;
					adStateTime = System.currentTimeMillis();
					drawAd(0);
				} else {
					drawAd(slideOffsets[adStep]);
					adStep++;
				}
				break;
			case 2:
				slept = System.currentTimeMillis() - adStateTime;
				if (slept > sleep) {
					adStep = 0;
					adState = 3;
				}
				drawAd(0);
				break;
			case 3:
				if (adStep >= slideOffsets.length) {
					adState = 0;
					adStateTime = System.currentTimeMillis();
				} else {
					// Reads the table backwards, from 0 to 87, so the panel drops below its clip
					// area.
					drawAd(slideOffsets[slideOffsets.length-1-adStep]);
					adStep++;
				}
				break;
		}
	}

	private void drawAd(int downScroll) {
		int ad_y = 152;
		// The 86-row clip hides whatever part of the panel has been shifted down, so offset 87
		// leaves it fully hidden.
		canvas.setClip(0, ad_y, 384, 86);
		for (int xx = 0; xx < 86; xx++) {
			canvas.fillRow(0, xx + ad_y + downScroll, 384, (byte)0);
		}
		// adFrame only advances while the panel is drawn. The left animation changes every 10
		// drawn frames and the right one every 6.
		int g = adFrame / 10 % leftFrames.length;
		canvas.drawSprite(leftFrames[g], 10, 24 + ad_y + downScroll);
		g = adFrame / 6 % rightFrames.length;
		canvas.drawSprite(rightFrames[g], 330, 24 + ad_y + downScroll);
		canvas.drawSprite(middleImage, 58, 8 + ad_y + downScroll);
		adFrame++;
	}

	private void drawBars() {
		for (int xx = 0; xx < 28; xx++) {
			canvas.fillRow(0, xx, 384, (byte)1);
		}
		canvas.fillRow(0, 28, 384, (byte)7);
		canvas.fillRow(0, 29, 384, (byte)3);
		canvas.fillRow(0, 30, 384, (byte)14);
		canvas.fillRow(0, 31, 384, (byte)6);
		canvas.fillRow(0, 118, 384, (byte)6);
		canvas.fillRow(0, 119, 384, (byte)14);
		canvas.fillRow(0, 120, 384, (byte)3);
		canvas.fillRow(0, 121, 384, (byte)7);
		for (int xx = 122; xx < 122 + 26; xx++) {
			canvas.fillRow(0, xx, 384, (byte)1);
		}
		canvas.fillRow(0, 122 + 26, 384, (byte)7);
		canvas.fillRow(0, 123 + 26, 384, (byte)3);
		canvas.fillRow(0, 124 + 26, 384, (byte)14);
		canvas.fillRow(0, 125 + 26, 384, (byte)6);
		canvas.fillRow(0, 214 + 24, 384, (byte)6);
		canvas.fillRow(0, 215 + 24, 384, (byte)14);
		canvas.fillRow(0, 216 + 24, 384, (byte)3);
		canvas.fillRow(0, 217 + 24, 384, (byte)7);
		for (int xx = 218 + 24; xx < 218 + 24 + 29; xx++) {
			canvas.fillRow(0, xx, 384, (byte)1);
		}
		int yfLen = stripeOffsets.length;
		int yfSplit = stripeOffsets.length / 2;
		// stripe behind the bars
		if ((barFrame % yfLen) < yfSplit) {
			int y = stripeOffsets[(barFrame + yfSplit) % yfLen];
			for (int xx = 0; xx < edgeStripe.length; xx++) {
				canvas.fillRow(0, xx + y + 164, 384, (byte)edgeStripe[xx]);
			}
		} else {
			int y = stripeOffsets[(barFrame % yfLen)];
			for (int xx = 0; xx < accentStripe.length; xx++) {
				canvas.fillRow(0, xx + y + 164, 384, (byte)accentStripe[xx]);
			}
		}
		for (int xx = 0; xx < barColors.length; xx++) {
			int colorIndex = barColors[xx];
			if (colorIndex != 0) {
				canvas.fillRow(0, xx + 171, 384, (byte)colorIndex);
			}
		}
		// stripe in front of the bars
		if ((barFrame % yfLen) >= yfSplit) {
			int y = stripeOffsets[(barFrame + yfSplit) % yfLen];
			for (int xx = 0; xx < edgeStripe.length; xx++) {
				canvas.fillRow(0, xx + y + 164, 384, (byte)edgeStripe[xx]);
			}
		} else {
			int y = stripeOffsets[(barFrame % yfLen)];
			for (int xx = 0; xx < accentStripe.length; xx++) {
				canvas.fillRow(0, xx + y + 164, 384, (byte)accentStripe[xx]);
			}
		}
		barFrame++;
	}

	public Bitmap loadImage(String fn) {
		return loader.loadBitmap(fn);
	}

	/**
	 * Only sets the flag; isRunning reports it on the next call.
	 */
	public void stop() {
		stopped = true;
	}
}
