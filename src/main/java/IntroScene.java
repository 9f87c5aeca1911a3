/**
 * Intro part: a top image with two sprites, a writer text that fades in and out
 * below it, and a sine-moving scrolltext framed by two colored bands.
 */
public class IntroScene implements Effect {
  public ImageLoader loader;
  public Screen display;
  public Renderer renderer;

  // Resources
  public Bitmap topImage;
  public Bitmap spriteImage;
  public Bitmap[] fontSmall;
  public Bitmap[] fontBig;
  public String scrollText;
  public String writerText;


  public long startTime = 0;

  public boolean finished;
  public int frameCount;

  public int scrollOffset;
  public int phase;
  public int phaseTick;
  public long phaseStart;

  public int[] sineTable;

  public int frame;
  /**
   * Band colors, picked by frame / 4, so each entry holds for 4 frames and the 14 entries cycle
   * every 56 frames.
   */
  public byte[] colorTable = new byte[] { 0, 0, 0, 0, 6, 14, 7, 1, 1, 1, 1, 7, 15, 6 };

  /**
   * Fade steps for the writer text: fade in walks these from first to last, fade out walks them
   * back.
   */
  public byte[] waveSteps = { 0, 11, 15, 1 };


  public void init(ImageLoader loader, Screen display, TextStore resolver) {
    this.display = display;
    this.loader = loader;
    this.renderer = new Renderer(this.display.bitmap);

    this.topImage = loadImage("data/swyx_top.gif");
    this.spriteImage = loadImage("data/swyx_sprite.gif");

    Bitmap fontBig = loadImage("data/swyx_font_big.gif");
    // The big font strip is cut into 16x16 glyphs left to right; a glyph's index is its character
    // code minus 32.
    this.fontBig = new Bitmap[fontBig.width / 16];
    for (int i = 0; i < this.fontBig.length; i++) {
      this.fontBig[i] = fontBig.crop(i * 16, 0, 16, 16);
    }

    Bitmap font = loadImage("data/swyx_font.gif");
    this.fontSmall = new Bitmap[font.width / 8];
    for (int i = 0; i < this.fontSmall.length; i++) {
      this.fontSmall[i] = font.crop(i * 8, 0, 8, 8);
    }

    initSineTable();

    this.scrollText = resolver.resolve("data/texts/intro_scroll.txt");
    this.writerText = resolver.resolve("data/texts/intro_writer.txt");
  }

  /**
   * Fills 100 entries with one full cosine period scaled to 0..32, e.g. entry 0 is 32 and entry 50
   * is about 0, so the scroller bobs between y 190 and 222 every 100 frames.
   */
  private void initSineTable() {
    float size = 32, amplitude = 100;

    // Create an adequate-size table
    this.sineTable = new int[(int) amplitude];

    // Temporary values
    float d = 0, step = (float) Math.PI * 2 / amplitude;

    for (int i = 0; i < amplitude; i++) {
      float value = (float) Math.cos(d) / 2 + .5f;
      value = value * size;
      this.sineTable[i] = (int) value;
      d += step;
    }
  }

  public boolean tick() {
    if (this.startTime == 0) {
      this.startTime = System.currentTimeMillis();
    }

    this.frameCount++;

    drawFrame();

    // Keeps returning true until stop() sets finished.
    return !this.finished;
  }

  private void drawFrame() {
    this.display.clear();

    // The clip is reset first because drawScrollText leaves the scroller window set from the
    // previous frame.
    this.renderer.resetClip();
    this.renderer.drawSprite(this.topImage, 0, 52);

    this.renderer.drawSprite(this.spriteImage, 8, 139);
    this.renderer.drawSprite(this.spriteImage, 356, 139);

    // Writer text with fade in/out
    updatePhase();

    drawWaves();
  }

  private void drawWaves() {
    // Get the position to draw things at
    int i = this.sineTable[this.frame % this.sineTable.length] + 190;

    // The bands sit 3 rows above and 3 rows below the 8-row text at i, framing it.
    drawBand(i);
    drawScrollText(i);
  }

  private void drawBand(int i) {
    // Select color to draw things in
    byte color = this.colorTable[this.frame / 4 % this.colorTable.length];

    this.renderer.fillRow(0, i - 3, 384, color);
    this.renderer.fillRow(0, i + 10, 384, color);
  }

  private void drawScrollText(int i) {
    this.renderer.setClip(32, 35, 320, 256);

    int j = this.frame / 8;
    // Parses as (7 - frame) & 7, a pixel offset that counts 7 down to 0 while j moves one
    // character every 8 frames, e.g. frame 3 gives 4, so dx starts at 28.
    int dx = 7 - this.frame & 7;
    dx += 32 - 8;
    // 41 glyphs of 8 pixels cover the 320-wide clip plus the partly scrolled-in glyph.
    for (int x = 0; x < 41; x++) {
      // Text characters must lie from space up to space plus the glyph count, or the index falls
      // outside fontSmall.
      int c = (this.scrollText.charAt(j % this.scrollText.length()) - 32);
      j++;
      this.renderer.drawSprite(this.fontSmall[c], dx, i);
      dx += 8;
    }
    // frame advances here once per drawn frame; drawBand already read it, so band and text share
    // the same value.
    this.frame++;
  }

  private void drawWriterText(byte color) {
    int j = this.scrollOffset;
    int dx = 34;
    for (int x = 0; x < 20; x++) {
      int c = (this.writerText.charAt(j % this.writerText.length()) - 32);
      j++;
      blitGlyph(dx, 143, color, this.fontBig[c]);
      dx += 16;
    }
  }

  // Copies a glyph into the display, replacing pixel value 1 with the given color
  private void blitGlyph(int x, int y, byte color, Bitmap glyph) {
    // Writes straight into display pixels, bypassing the renderer clip, so the glyph must fit
    // inside the display; pixel 0 is copied too, so the glyph box is opaque.
    byte[] dst = this.display.pixels;
    byte[] src = glyph.pixels;
    int j = 0;
    int b = 0;
    for (int i = 0; i < glyph.height; i++) {
      int p = (y + i) * this.display.width + x;
      for (int k = 0; k < glyph.width; k++) {
        b = src[j++];
        if (b == 1) {
          b = color;
        }
        dst[p++] = (byte) b;
      }
    }

  }

  /**
   * Cycles fade in, a 4 second hold, fade out, and a 1 second blank pause. Fade in uses step
   * phaseTick / 5 capped at 3: ticks 1-4 give step 0 and 15 on give step 3; the phase ends at tick
   * 21.
   */
  private void updatePhase() {
    int singleWaveTime = 5;
    switch (this.phase) {
    case 0: // Fade in
      this.phaseTick++;
      drawWriterText(this.waveSteps[Math.min(this.waveSteps.length - 1, this.phaseTick / singleWaveTime)]);
      if (this.phaseTick > (this.waveSteps.length * singleWaveTime)) {
        this.phase = 1;
        this.phaseStart = System.currentTimeMillis();
      }
      break;
    case 1: // Display
      drawWriterText((byte) 1);
      if (System.currentTimeMillis() - this.phaseStart > 4000) {
        this.phase = 2;
        this.phaseTick = 0;
      }
      break;
    case 2: // Fade out
      this.phaseTick++;
      drawWriterText(this.waveSteps[this.waveSteps.length - 1 - Math.min(this.waveSteps.length - 1, this.phaseTick / singleWaveTime)]);
      if (this.phaseTick > (this.waveSteps.length * singleWaveTime)) {
        this.phase = 3;
        this.phaseStart = System.currentTimeMillis();
      }
      break;
    case 3: // Transition Pause
      if (System.currentTimeMillis() - this.phaseStart > 1000) {
        this.phase = 0;
        this.phaseTick = 0;
        // Moves to the next 20-character page, which wraps through the modulo in drawWriterText.
        this.scrollOffset += 20;
      }
      break;
    }
  }

  public Bitmap loadImage(String path) {
    return this.loader.loadBitmap(path);
  }

  public void stop() {
    this.finished = true;
  }
}
