/**
 * Draws into one Bitmap's pixel array, clipping every write to a clip rectangle. The constructor
 * sets bounds to the full bitmap and resets clip to the same area. setClip narrows clip by
 * intersecting it with bounds, and resetClip restores the full area. fillRow writes a horizontal
 * run of one color, and drawSprite copies an image block, optionally skipping negative pixels.
 * Both read clip on each call, so a clip change applies to every later draw.
 */
public class Renderer {
    public Bitmap bitmap;
    public triangleRect bounds;
    public triangleRect clip;

    public Renderer(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.bounds = new triangleRect(0, 0, bitmap.width, bitmap.height);
        // The no-argument rectangle starts empty; resetClip right after gives it the bitmap's full
        // size.
        this.clip = new triangleRect();
        this.resetClip();
    }

    public void resetClip() {
        this.clip.set(0, 0, this.bitmap.width, this.bitmap.height);
    }

    public final void setClip(int left, int top, int width, int height) {
        this.clip.set(left, top, width, height);
        // Intersecting with bounds keeps a caller's clip inside the bitmap's area.
        this.clip.intersect(this.bounds);
    }

    public void fillRow(int x, int y, int length, byte color) {
        int startX = x;
        int row = y;
        int endX = x + length;
        // Rows outside the clip are dropped whole, and a run is trimmed at both clip edges.
        // Example with clip left 32, width 320: fillRow(20, y, 30, c) gives startX 32 and endX 50,
        // so 18 pixels are written.
        if (row >= this.clip.top && row < this.clip.top + this.clip.height) {
            if (endX >= this.clip.left && startX <= this.clip.left + this.clip.width) {
                if (startX < this.clip.left) {
                    startX = this.clip.left;
                }

                if (endX > this.clip.left + this.clip.width) {
                    endX = this.clip.left + this.clip.width;
                }

                byte[] pixels = this.bitmap.pixels;
                // The index uses the clamped startX, while y is unchanged and equals row.
                int index = y * this.bitmap.width + startX;

                for(int i = startX; i < endX; ++i) {
                    pixels[index++] = color;
                }

            }
        }
    }

    // Negative pixel values are transparent when the image has transparency
    public void drawSprite(Bitmap image, int x, int y) {
        int stride = image.width;
        int width = image.width;
        int height = image.height;
        int right = x + width;
        int bottom = y + height;
        int clipLeft = this.clip.left;
        int clipTop = this.clip.top;
        int clipRight = this.clip.left + this.clip.width;
        int clipBottom = this.clip.top + this.clip.height;
        // Rejects a sprite that lies wholly outside the clip, and any sprite when the clip is
        // empty.
        if (x < clipRight && right >= clipLeft && y < clipBottom && bottom >= clipTop && !this.clip.isEmpty()) {
            int skipX = 0;
            int skipY = 0;
            byte[] src = image.pixels;
            byte[] dst = this.bitmap.pixels;
            // Left or top clipping records how many source columns or rows to skip, so the copy
            // starts at the matching source pixel. Example: an 8-wide sprite at x 28 with clip
            // left 32 gets skipX 4, width 4 and x 32.
            if (x < clipLeft) {
                skipX = clipLeft - x;
                width -= skipX;
                x = clipLeft;
            }

            if (y < clipTop) {
                skipY = clipTop - y;
                height -= skipY;
                y = clipTop;
            }

            if (right >= clipRight) {
                width -= right - clipRight;
            }

            if (bottom > clipBottom) {
                height -= bottom - clipBottom;
            }

            int row;
            int dstIndex;
            int srcIndex;
            int col;
            if (image.hasTransparency) {
                for(row = y; row < y + height; ++row) {
                    dstIndex = row * this.bitmap.width + x;
                    // The source row is offset by skipY and skipX, and stride stays the full image
                    // width even after width has been reduced.
                    srcIndex = (row - y + skipY) * stride + skipX;

                    for(col = 0; col < width; ++col) {
                        byte color = src[srcIndex];
                        if (color >= 0) {
                            dst[dstIndex] = color;
                        }

                        ++dstIndex;
                        ++srcIndex;
                    }
                }
            } else {
                for(row = y; row < y + height; ++row) {
                    dstIndex = row * this.bitmap.width + x;

                    // The opaque path copies every pixel of the clipped row without testing it.
                    for(srcIndex = (row - y + skipY) * stride + skipX; srcIndex < (row - y + skipY) * stride + skipX + width; ++srcIndex) {
                        int pixel = src[srcIndex];
                        dst[dstIndex++] = (byte)pixel;
                    }
                }
            }

        }
    }
}
