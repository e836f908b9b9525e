/**
 * Holds an 8-bit palette-indexed frame in a row-major byte array, where stride equals width and
 * pixel (x, y) sits at y * width + x. The frame is edited with clipped fills and block copies. The
 * copy methods turn a region into ARGB ints through the palette. They can scale one to one, fit
 * the buffer to targetWidth x targetHeight, or take every second pixel. They can also rotate by a
 * quarter turn either way.
 */
public final class PixelBuffer {

    public byte[] pixels = null;
    /**
     * Indexed by pixel byte & 255; SessionListener.setPalette replaces the whole array.
     */
    public int[] palette = new int[256];
    public int width = 0;
    public int height = 0;
    public int stride = 0;
    /**
     * Used as divisors in fit mode, so targetWidth and targetHeight must be non-zero before any
     * copyRectFit call.
     */
    public int targetWidth = 0;
    public int targetHeight = 0;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        this.stride = width;
        this.pixels = new byte[width * height];
    }

    public final void fillRect(int x, int y, int w, int h, int color) {
        // A negative origin shortens the extent; for example, x = -3 and w = 10 become x = 0 and w
        // = 7.
        if (x < 0) { w += x; x = 0; }
        if (y < 0) { h += y; y = 0; }
        // A rectangle lying fully outside leaves w or h at zero or below, so the loops do nothing;
        // only the low byte of color is stored.
        w = Math.min(w, this.width - x);
        h = Math.min(h, this.height - y);
        for (int r = 0; r < h; r++) {
            int o = (y + r) * this.stride + x;
            for (int c = 0; c < w; c++) this.pixels[o + c] = (byte) color;
        }
    }

    public final void copyArea(int sourceX, int sourceY, int w, int h, int x, int y) {
        // Passes the buffer's own array as the source, so drawBytes applies its overlap handling.
        drawBytes(x, y, w, h, this.pixels, this.stride, sourceX, sourceY);
    }

    // Copies a block of 8-bit pixels, clipped to the screen; overlapping self-copies keep their source.
    public final void drawBytes(int x, int y, int w, int h, byte[] source, int sourceStride, int sourceX, int sourceY) {
        boolean self = source == this.pixels;
        // d is the more negative of the two origins, or 0. Shifting both origins by it keeps them
        // aligned. For example, x = -2 and sourceX = 5 become x = 0 and sourceX = 7, with w
        // reduced by 2.
        int d = Math.min(Math.min(x, sourceX), 0);
        x -= d; sourceX -= d; w += d;
        d = Math.min(Math.min(y, sourceY), 0);
        y -= d; sourceY -= d; h += d;
        // Self copies must also keep the source inside the buffer, so the width is limited by
        // whichever origin lies further right; other sources are clipped only against this buffer.
        w = Math.min(w, this.width - Math.max(x, self ? sourceX : 0));
        h = Math.min(h, this.height - Math.max(y, self ? sourceY : 0));
        if (w <= 0) return;
        // When the destination lies below the source in the same array, rows are copied bottom-up
        // so that source rows are not overwritten before they are read; System.arraycopy handles
        // overlap within a row.
        boolean up = self && y > sourceY;
        for (int r = 0; r < h; r++) {
            int i = up ? h - 1 - r : r;
            System.arraycopy(source, (sourceY + i) * sourceStride + sourceX, this.pixels, (y + i) * this.stride + x, w);
        }
    }

    // Fills buf (w x h, row length w) with ARGB pixels of the view at (x, y).
    // scale: 1 = 1:1, 0 = fitted to targetWidth x targetHeight, 2 = every second pixel.
    // rot: 0 = none, 1 = 90 degrees clockwise, 2 = 270 degrees; x, y are in the rotated frame.
    private final boolean copy(int[] buf, int x, int y, int w, int h, int scale, int rot) {
        // lw and lh are the extents of the rotated view, so width and height swap when rot is
        // non-zero.
        int lw = rot == 0 ? this.width : this.height, lh = rot == 0 ? this.height : this.width;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int lx = x + c * scale, ly = y + r * scale;
                if (scale == 0) {
                    // Maps the output pixel into the view by integer scaling; for example, width
                    // 800, targetWidth 200 and x + c = 3 give lx = 12.
                    lx = (x + c) * lw / this.targetWidth;
                    ly = (y + r) * lh / this.targetHeight;
                }
                // Turns view coordinates back into buffer coordinates. For rot 1 on an 800 x 600
                // buffer, view (0, 0) reads buffer pixel (0, 599).
                int px = rot == 0 ? lx : rot == 1 ? ly : this.width - 1 - ly;
                int py = rot == 0 ? ly : rot == 1 ? this.height - 1 - lx : lx;
                // Positions outside the buffer give 0, a fully transparent black, instead of an
                // index error.
                buf[r * w + c] = px < 0 || py < 0 || px >= this.width || py >= this.height
                        ? 0 : this.palette[this.pixels[py * this.stride + px] & 255];
            }
        }
        return true;
    }

    /**
     * These nine wrappers fix the scale and rotation arguments; each returns copy's result, which
     * is always true.
     */
    public final boolean copyRect(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 1, 0); }
    public final boolean copyRectFit(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 0, 0); }
    public final boolean copyRectHalf(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 2, 0); }
    public final boolean copyRect90(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 1, 1); }
    public final boolean copyRectFit90(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 0, 1); }
    public final boolean copyRectHalf90(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 2, 1); }
    public final boolean copyRect270(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 1, 2); }
    public final boolean copyRectFit270(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 0, 2); }
    public final boolean copyRectHalf270(int[] buf, int x, int y, int w, int h) { return copy(buf, x, y, w, h, 2, 2); }
}
