public final class SessionListener {

    public PixelBuffer screen = null;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public boolean screenChanged = false;
    public boolean cursorChanged = false;
    private ImageFrame cursor = null;
    private int[] changed = null;

    public SessionListener(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.screen = new PixelBuffer(width, height);
    }

    // Draws an 8-bit bitmap (rows top-down, row length width) at (x, y), clipped to clipWidth x clipHeight.
    public final void drawBitmap(byte[] data, int width, int height, int x, int y, int clipWidth, int clipHeight) {
        this.screen.drawBytes(x, y, Math.min(width, clipWidth), Math.min(height, clipHeight), data, width, 0, 0);
    }

    public final void setPalette(ColorMap colorMap) {
        this.screen.palette = colorMap.palette;
        repaint(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void repaint(int x, int y, int w, int h) {
        nextReq(true, x, y, w, h);
    }

    // add: joins the rectangle to the changed area; otherwise returns that area as {x1, y1, x2, y2} (or null) and clears it.
    public final synchronized int[] nextReq(boolean add, int x, int y, int w, int h) {
        int[] r = this.changed;
        if (!add) {
            this.changed = null;
            this.screenChanged = false;
            return r;
        }
        int x2 = Math.min(x + w, this.screenWidth), y2 = Math.min(y + h, this.screenHeight);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (x >= x2 || y >= y2) return null;
        if (r == null) {
            this.changed = new int[] {x, y, x2, y2};
        } else {
            r[0] = Math.min(r[0], x);
            r[1] = Math.min(r[1], y);
            r[2] = Math.max(r[2], x2);
            r[3] = Math.max(r[3], y2);
        }
        this.screenChanged = true;
        return null;
    }

    // Builds a pointer image from 24-bit BGR XOR data and the 1-bit AND mask (both bottom-up, rows word-aligned).
    public final ImageFrame createCursor(int hotX, int hotY, int width, int height, byte[] mask, byte[] pixels, int cacheSlot) {
        int[] argb = new int[width * height];
        int xorRow = (width * 3 + 1) & ~1, andRow = (width + 15) >> 4 << 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (height - 1 - y) * xorRow + x * 3;
                int rgb = (pixels[p + 2] & 255) << 16 | (pixels[p + 1] & 255) << 8 | pixels[p] & 255;
                boolean transparent = (mask[(height - 1 - y) * andRow + (x >> 3)] & (128 >> (x & 7))) != 0;
                argb[y * width + x] = !transparent ? 0xFF000000 | rgb : rgb != 0 ? 0xFF000000 : 0;
            }
        }
        return new ImageFrame(hotX, hotY, width, height, argb.length > 0 ? argb : null);
    }

    public final synchronized void setCursor(ImageFrame cursor) {
        this.cursor = cursor;
        this.cursorChanged = true;
    }

    // Default pointer: a small black-edged white arrow.
    public final void resetCursor() {
        int[] p = new int[144];
        for (int i = 0; i < 144; i++) {
            int x = i % 12, y = i / 12;
            if (x <= y) p[i] = x == 0 || x == y || y == 11 ? 0xFF000000 : -1;
        }
        setCursor(new ImageFrame(0, 0, 12, 12, p));
    }

    public final synchronized ImageFrame nextCursor() {
        this.cursorChanged = false;
        return this.cursor;
    }
}
