/**
 * Plays a scripted boot-screen intro. A 40 by 25 character grid is drawn each frame as 8x8 glyphs
 * cut from a font image, while a phase counter steps through a blinking cursor, typed text lines,
 * a load command and status messages. init must run first, since it builds the renderer, the glyph
 * table and the grid and writes the opening text. Each isRunning call draws one frame and advances
 * the current phase. Phase timing comes from the wall clock through phaseStart, while typing speed
 * depends on how often frames are drawn.
 */
public class triangleIntro implements Effect {
    public Screen display;
    public ImageLoader loader;
    public Renderer canvas;
    public Bitmap[] charImages;
    /**
     * Indexed [column][row], 40 by 25; a cell of 32 or less draws nothing.
     */
    public char[][] screen;
    public int phase;
    /**
     * Next column to type in the current line; setPhase resets it to 0.
     */
    public int charIndex;
    /**
     * Counts frames between typed characters; setPhase does not reset it, so its value carries
     * over from one line to the next.
     */
    public int typeCounter;
    /**
     * Wall-clock time in milliseconds at which the current phase began.
     */
    public long phaseStart;
    public boolean finished;

    public void init(ImageLoader loader, Screen display) {
        this.display = display;
        this.loader = loader;
        this.canvas = new Renderer(this.display.bitmap);
        Bitmap font = this.loadImage("data/cbmfont.gif");
        // Glyphs sit 8 pixels apart in one row, so the array gets one slot per glyph. The loop
        // below fills 96 of them, which takes a font image at least 768 pixels wide.
        this.charImages = new Bitmap[font.width / 8];

        for(int i = 0; i < 96; ++i) {
            // Glyph i is the character with code i + 32, matching the lookup in drawScreen.
            this.charImages[i] = font.crop(i * 8, 0, 8, 8);
        }

        this.screen = new char[40][25];
        this.putText(4, 1, "**** COMMODORE 64 BASIC V2 ****");
        this.putText(1, 3, "64K RAM SYSTEM 38911 BASIC BYTES FREE");
        this.putText(0, 5, "READY.");
        this.finished = false;
    }

    public boolean isRunning() {
        this.drawFrame();
        return !this.finished;
    }

    public void stop() {
    }

    private void drawFrame() {
        // Byte 14 fills the whole frame. The rows below then fill a 320 by 200 area at offset
        // 32,35 with byte 6, which is exactly where drawScreen places the 40 by 25 glyphs.
        this.display.fill((byte)14);
        this.canvas.resetClip();
        // In the final phase 14 the noise is drawn first, so the text area painted after it stays
        // solid.
        if (this.phase != 14) {
            for(int y = 0; y < 200; ++y) {
                this.canvas.fillRow(32, 35 + y, 320, (byte)6);
            }

            this.drawScreen();
            this.runPhase();
        } else {
            this.drawNoise();

            for(int y = 0; y < 200; ++y) {
                this.canvas.fillRow(32, 35 + y, 320, (byte)6);
            }

            this.drawScreen();
            // finished is set only after five seconds in phase 14, and isRunning then returns
            // false.
            if (System.currentTimeMillis() - this.phaseStart > 5000L) {
                this.finished = true;
            }
        }

    }

    // Random colored stripes across the whole border, like a tape loader
    private void drawNoise() {
        int rowCount;
        // Bands are 1 to 4 rows of one random color from 0 to 14. The inner check stops at row 271
        // even in the middle of a band.
        for(int y = 0; y < 271; y += rowCount) {
            rowCount = (int)(Math.random() * 4.0D) + 1;
            int color = (int)(Math.random() * 15.0D);

            for(int i = 0; i < rowCount; ++i) {
                if (y + i >= 271) {
                    return;
                }

                // A width of 384 starting at x 0 spans the whole frame row; the clip trims
                // anything past the bitmap.
                this.canvas.fillRow(0, y + i, 384, (byte)color);
            }
        }

    }

    private void setPhase(int phase) {
        // Every phase change restarts the phase clock and the typing column.
        this.phaseStart = System.currentTimeMillis();
        this.phase = phase;
        this.charIndex = 0;
    }

    private void runPhase() {
        String line;
        switch(this.phase) {
            // Phase 0 only stamps the start time, so phase 1's five seconds are counted from the
            // first frame.
            case 0:
                this.setPhase(1);
                break;
            case 1:
                if (System.currentTimeMillis() - this.phaseStart > 5000L) {
                    this.setPhase(2);
                } else if ((System.currentTimeMillis() - this.phaseStart) % 1000L < 500L) {
                    for(int i = 0; i < 8; ++i) {
                        this.canvas.fillRow(32, 83 + i, 8, (byte)14);
                    }
                }
                break;
            case 2:
                line = "For one night (and one night only) the";
                if (this.charIndex < line.length()) {
                    // A character is typed on every second frame: the counter reaches 1, then 2,
                    // which types a character and resets it to 0.
                    ++this.typeCounter;
                    if (this.typeCounter > 1) {
                        // Each line goes to its own grid row, rows 7 to 13 for phases 2 to 8,
                        // starting at column 0.
                        this.screen[this.charIndex][7] = line.charAt(this.charIndex);
                        ++this.charIndex;
                        this.typeCounter = 0;
                    }
                } else {
                    this.setPhase(3);
                }
                break;
            case 3:
                line = "legendary C64 group Triangle 3532 has";
                if (this.charIndex < line.length()) {
                    ++this.typeCounter;
                    if (this.typeCounter > 1) {
                        this.screen[this.charIndex][8] = line.charAt(this.charIndex);
                        ++this.charIndex;
                        this.typeCounter = 0;
                    }
                } else {
                    this.setPhase(4);
                }
                break;
            case 4:
                line = "been resurrected. Please enjoy this";
                if (this.charIndex < line.length()) {
                    ++this.typeCounter;
                    if (this.typeCounter > 1) {
                        this.screen[this.charIndex][9] = line.charAt(this.charIndex);
                        ++this.charIndex;
                        this.typeCounter = 0;
                    }
                } else {
                    this.setPhase(5);
                }
                break;
            case 5:
                line = "pixel-perfect conversion of some of the";
                if (this.charIndex < line.length()) {
                    ++this.typeCounter;
                    if (this.typeCounter > 1) {
                        this.screen[this.charIndex][10] = line.charAt(this.charIndex);
                        ++this.charIndex;
                        this.typeCounter = 0;
                    }
                } else {
                    this.setPhase(6);
                }
                break;
            case 6:
                line = "best Triangle 3532 demo screens.";
                if (this.charIndex < line.length()) {
                    ++this.typeCounter;
                    if (this.typeCounter > 1) {
                        this.screen[this.charIndex][11] = line.charAt(this.charIndex);
                        ++this.charIndex;
                        this.typeCounter = 0;
                    }
                } else {
                    this.setPhase(7);
                }
                break;
            case 7:
                line = "True to the original format, press space";
                if (this.charIndex < line.length()) {
                    ++this.typeCounter;
                    if (this.typeCounter > 1) {
                        this.screen[this.charIndex][12] = line.charAt(this.charIndex);
                        ++this.charIndex;
                        this.typeCounter = 0;
                    }
                } else {
                    this.setPhase(8);
                }
                break;
            case 8:
                line = "to leave each demo part!";
                if (this.charIndex < line.length()) {
                    ++this.typeCounter;
                    if (this.typeCounter > 1) {
                        this.screen[this.charIndex][13] = line.charAt(this.charIndex);
                        ++this.charIndex;
                        this.typeCounter = 0;
                    }
                } else {
                    this.setPhase(9);
                }
                break;
            case 9:
                if (System.currentTimeMillis() - this.phaseStart > 5000L) {
                    this.setPhase(10);
                } else if ((System.currentTimeMillis() - this.phaseStart) % 1000L < 500L) {
                    // Row 147 is 35 + 14*8, the grid row just after the last typed line on row 13.
                    for(int i = 0; i < 8; ++i) {
                        this.canvas.fillRow(32, 147 + i, 8, (byte)14);
                    }
                }
                break;
            case 10:
                line = "LOAD\"CLASSIC TRIANGLE/3532\",8,1";
                if (this.charIndex < line.length()) {
                    // Unlike phases 2 to 8, this command is typed one character per frame, with no
                    // typeCounter delay.
                    this.screen[this.charIndex][15] = line.charAt(this.charIndex);
                    ++this.charIndex;
                } else {
                    this.setPhase(11);
                }
                break;
            case 11:
                // putText rewrites the same line on every frame; only the one-second check decides
                // when the next status line appears.
                this.putText(0, 16, "SEARCHING FOR CLASSIC TRIANGLE/3532");
                if (System.currentTimeMillis() - this.phaseStart > 1000L) {
                    this.setPhase(12);
                }
                break;
            case 12:
                this.putText(0, 17, "LOADING");
                if (System.currentTimeMillis() - this.phaseStart > 1000L) {
                    this.setPhase(13);
                }
                break;
            case 13:
                this.putText(0, 18, "READY.");
                this.putText(0, 19, "RUN");
                if (System.currentTimeMillis() - this.phaseStart > 1000L) {
                    this.setPhase(14);
                }
        }

    }

    private void drawScreen() {
        for(int y = 0; y < 25; ++y) {
            for(int x = 0; x < 40; ++x) {
                char ch = this.screen[x][y];
                // Codes of 32 and below are skipped, so spaces and never-written cells (char 0)
                // stay blank. The glyph index is ch - 32, and the cell's pixel origin is 32 + x*8,
                // 35 + y*8.
                if (ch > 32) {
                    this.canvas.drawSprite(this.charImages[ch - 32], 32 + (x << 3), 35 + (y << 3));
                }
            }
        }

    }

    private void putText(int x, int y, String text) {
        for(int i = 0; i < text.length(); ++i) {
            // Character i lands in column x + i of row y and overwrites whatever was there.
            this.screen[x + i][y] = text.charAt(i);
        }

    }

    public Bitmap loadImage(String path) {
        // Uses the loader stored by init, so it works only once init has set it.
        return this.loader.loadBitmap(path);
    }
}
