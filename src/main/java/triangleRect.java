/**
 * Holds an integer rectangle with an empty flag, which the renderer uses as its clip. set clears
 * the flag and then recomputes it from width and height, setEmpty forces it on, and intersect
 * shrinks this rectangle in place to its overlap with another. The flag, not the dimensions,
 * decides emptiness: once the flag is set, only set, or copyFrom of a non-empty rectangle, clears
 * it.
 */
public class triangleRect {
    public int left;
    public int top;
    public int width;
    public int height;
    public boolean empty;

    public triangleRect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.updateEmpty();
    }

    public triangleRect() {
        this.setEmpty();
    }

    /**
     * Can only turn the flag on; set clears it first so that a positive size takes effect.
     */
    private final void updateEmpty() {
        if (!this.empty) {
            this.empty = this.width <= 0 || this.height <= 0;
        }

    }

    public final boolean isEmpty() {
        return this.empty;
    }

    /**
     * An empty source leaves this rectangle's coordinates as they were and only sets the flag.
     */
    public void copyFrom(triangleRect other) {
        if (other.isEmpty()) {
            this.setEmpty();
        } else {
            this.set(other.left, other.top, other.width, other.height);
        }

    }

    public final void set(int left, int top, int width, int height) {
        this.empty = false;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.updateEmpty();
    }

    public final void setEmpty() {
        this.empty = true;
    }

    public boolean intersects(triangleRect other) {
        if (!this.empty && !other.isEmpty()) {
            // Each axis overlaps if either edge of other lies within this span, or if other covers
            // the whole span. Touching edges count, so spans 0 to 10 and 10 to 20 overlap.
            boolean overlapX = other.left >= this.left && other.left <= this.left + this.width || other.left + other.width >= this.left && other.left + other.width <= this.left + this.width || other.left <= this.left && other.left + other.width >= this.left + this.width;
            boolean overlapY = other.top >= this.top && other.top <= this.top + this.height || other.top + other.height >= this.top && other.top + other.height <= this.top + this.height || other.top <= this.top && other.top + other.height >= this.top + this.height;
            return overlapX && overlapY;
        } else {
            return false;
        }
    }

    public void intersect(triangleRect other) {
        if (!this.empty) {
            if (other.isEmpty()) {
                this.setEmpty();
            } else {
                // Rectangles that don't overlap make this one empty. Touching edges pass this
                // test, shrink to zero width or height below, and are then marked empty by
                // updateEmpty.
                if (this.left + this.width < other.left || this.left > other.left + other.width || this.top + this.height < other.top || this.top > other.top + other.height) {
                    this.setEmpty();
                    return;
                }

                // Example: this at left 20 with width 400, other at left 0 with width 384: the
                // right edge at 420 is cut back by 36, giving width 364.
                if (this.left < other.left) {
                    this.width -= other.left - this.left;
                    this.left = other.left;
                }

                if (this.left + this.width > other.left + other.width) {
                    this.width -= this.left + this.width - other.left - other.width;
                }

                if (this.top < other.top) {
                    this.height -= other.top - this.top;
                    this.top = other.top;
                }

                if (this.top + this.height > other.top + other.height) {
                    this.height -= this.top + this.height - other.top - other.height;
                }

                this.updateEmpty();
            }
        }

    }
}
