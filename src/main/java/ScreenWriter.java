/**
 * Decodes a batch of drawing orders into the session's 8-bit pixel buffer and reports changed
 * rectangles through listener.repaint. write routes each order. Secondary orders store bitmaps,
 * colour tables and glyphs in the TileMap. Primary orders are delta-coded, so each type keeps its
 * last field values in fields, and a field an order leaves out keeps its old value; the order type
 * and bounds also carry over. setTileMap and setListener must be called before write, and reset
 * clears the carried state.
 */
public final class ScreenWriter {
    // Field kinds per primary order type: c coordinate, b byte, w 16-bit, r colour, x brush extra, v length-prefixed bytes.
    private static final String[] SPECS = new String[28];
    private TileMap tiles = null;
    private SessionListener listener = null;
    private final PixelBlitter blitter = new PixelBlitter();
    private final int[][] fields = new int[28][];
    private final byte[][] extra = new byte[28][];
    private final byte[][] bytes = new byte[28][];
    /**
     * Last bounds, with inclusive edges, kept because a later order may send only byte deltas for
     * them or reuse them whole.
     */
    private final int[] bounds = new int[4];
    private int orderType = 1;
    private int clipL = 0;
    private int clipT = 0;
    private int clipR = 0;
    private int clipB = 0;
    private int cx = 0;
    private int cy = 0;
    private int cw = 0;
    private int ch = 0;
    private int penX = 0;
    private int penY = 0;
    private int pos = 0;

    static {
        SPECS[0] = "ccccb";
        SPECS[1] = "ccccbrrbbbbx";
        SPECS[2] = "ccccbcc";
        SPECS[9] = "wccccrbbbr";
        SPECS[10] = "ccccbbb";
        SPECS[13] = "wccccbccw";
        SPECS[14] = "wccccbccrrbbbbxw";
        SPECS[22] = "ccbwrbv";
        SPECS[27] = "bbbbrrwwwwwwwwbbbbxwwv";
    }

    public ScreenWriter() {
        reset();
    }

    public final void setTileMap(TileMap tileMap) {
        this.tiles = tileMap;
    }

    public final void setListener(SessionListener sessionListener) {
        this.listener = sessionListener;
    }

    public final void reset() {
        for (int i = 0; i < 28; i++) {
            fields[i] = SPECS[i] == null ? null : new int[SPECS[i].length()];
            extra[i] = new byte[7];
            bytes[i] = new byte[0];
        }
        for (int i = 0; i < 4; i++) {
            bounds[i] = 0;
        }
        orderType = 1;
    }

    public final void write(ByteArrayStream packet, int end, int count) throws AppException {
        for (; count > 0 && packet.getPosition() < end; count--) {
            int flags = packet.readByte();
            if ((flags & 1) == 0) {
                return;
            }
            if ((flags & 2) != 0) {
                int length = (short) packet.readShort();
                int extraFlags = packet.readShort();
                int type = packet.readByte();
                // The next order begins length + 7 bytes past the type byte. Jumping there covers
                // whatever the handler left unread and skips unknown secondary types entirely.
                int next = packet.getPosition() + length + 7;
                secondary(packet, type, extraFlags);
                packet.setPosition(next);
            } else if (!primary(packet, flags)) {
                return;
            }
        }
    }

    private final void secondary(ByteArrayStream s, int type, int extraFlags) throws AppException {
        if (type == 0 || type == 2) {
            int id = s.readByte();
            s.skip(1);
            int w = s.readByte();
            int h = s.readByte();
            int bpp = s.readByte();
            int size = s.readShort();
            int index = s.readShort();
            if (bpp != 8 || w * h == 0) {
                return;
            }
            byte[] d;
            if (type == 2) {
                // Unless bit 1024 of extraFlags is set, an 8-byte header precedes the data, and
                // its second 16-bit value replaces size.
                if ((extraFlags & 1024) == 0) {
                    s.skip(2);
                    size = s.readShort();
                    s.skip(4);
                }
                d = BitmapData.decompress(w, h, size, s, 1);
            } else {
                d = new byte[w * h];
                // Rows arrive bottom-up, each padded to size / h bytes, and are copied in reverse
                // so d is top-down. For w=10, h=4, size=48 the stride is 12, and source row 0
                // lands at d[30].
                for (int y = 0; y < h; y++) {
                    s.copyTo(d, (h - 1 - y) * w, s.getPosition() + y * (size / h), w);
                }
            }
            tiles.putTile(id, index, new BitmapData(d, w, h, size, 0), 0);
        } else if (type == 1) {
            int index = s.readByte();
            int n = s.readShort();
            byte[] r = new byte[n];
            byte[] g = new byte[n];
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                b[i] = (byte) s.readByte();
                g[i] = (byte) s.readByte();
                r[i] = (byte) s.readByte();
                s.skip(1);
            }
            tiles.setState(index, new ColorMap(8, n, r, g, b));
        } else if (type == 3) {
            int id = s.readByte();
            int n = s.readByte();
            for (int i = 0; i < n; i++) {
                int index = s.readShort();
                int x = (short) s.readShort();
                int y = (short) s.readShort();
                int w = s.readShort();
                int h = s.readShort();
                // One bit per pixel in rows of (w + 7) / 8 bytes, with the total rounded up to a
                // multiple of 4: w=5, h=5 needs 5 bytes and reads 8.
                byte[] d = new byte[((w + 7) / 8 * h + 3) & ~3];
                read(s, d);
                tiles.setCell(new FrameHeader(index, id, x, y, w, h, d));
            }
        }
    }

    private static final void read(ByteArrayStream s, byte[] d) {
        if (d.length > 0) {
            s.copyTo(d, 0, s.getPosition(), d.length);
            s.skip(d.length);
        }
    }

    private final boolean primary(ByteArrayStream s, int flags) throws AppException {
        if ((flags & 8) != 0) {
            orderType = s.readByte();
        }
        String spec = orderType < 28 ? SPECS[orderType] : null;
        if (spec == null) {
            return false;
        }
        // Presence bits take length / 8 + 1 bytes, minus the zero high bytes counted by flags >>
        // 6. Type 1 has 12 letters, so 2 bytes; with flags >> 6 equal to 1, only the first byte is
        // read and fields 8 to 11 keep their old values.
        int n = (spec.length() + 8) / 8 - (flags >> 6);
        int present = 0;
        for (int i = 0; i < n; i++) {
            present |= s.readByte() << (8 * i);
        }
        // Flag 4 with flag 32 clear means a bounds byte follows. Its low four bits mark left, top,
        // right and bottom sent as signed 16-bit values, and its high four bits mark them sent as
        // signed byte deltas. With flag 32 set, the old bounds are reused.
        if ((flags & 0x24) == 4) {
            int b = s.readByte();
            for (int i = 0; i < 4; i++) {
                if ((b & (1 << i)) != 0) {
                    bounds[i] = (short) s.readShort();
                } else if ((b & (16 << i)) != 0) {
                    bounds[i] += (byte) s.readByte();
                }
            }
        }
        int[] f = fields[orderType];
        for (int i = 0; i < f.length; i++) {
            if ((present & (1 << i)) == 0) {
                continue;
            }
            switch (spec.charAt(i)) {
            case 'c':
                // With flag 16 each coordinate is a signed byte added to its old value; otherwise
                // it is an absolute signed 16-bit value.
                f[i] = (flags & 16) != 0 ? f[i] + (byte) s.readByte() : (short) s.readShort();
                break;
            case 'b':
                f[i] = s.readByte();
                break;
            case 'w':
                f[i] = (short) s.readShort();
                break;
            case 'r':
                f[i] = s.readByte() | s.readByte() << 8 | s.readByte() << 16;
                break;
            case 'x':
                read(s, extra[orderType]);
                break;
            default:
                read(s, bytes[orderType] = new byte[s.readByte()]);
            }
        }
        PixelBuffer scr = listener.screen;
        // The clip restarts at the whole screen for every order and is then narrowed by the
        // inclusive bounds, hence the + 1.
        clipL = 0;
        clipT = 0;
        clipR = scr.width;
        clipB = scr.height;
        if ((flags & 4) != 0) {
            intersect(bounds[0], bounds[1], bounds[2] + 1, bounds[3] + 1);
        }
        draw(orderType, f, scr);
        return true;
    }

    private final void intersect(int l, int t, int r, int b) {
        clipL = Math.max(clipL, l);
        clipT = Math.max(clipT, t);
        clipR = Math.min(clipR, r);
        clipB = Math.min(clipB, b);
    }

    // Clips (x, y, w, h) to the current clip into cx, cy, cw, ch.
    private final boolean clip(int x, int y, int w, int h) {
        // With clip 0, 0, 100, 80, the rectangle (-5, 10, 20, 100) becomes cx=0, cy=10, cw=15,
        // ch=70.
        cx = Math.max(x, clipL);
        cy = Math.max(y, clipT);
        cw = Math.min(x + w, clipR) - cx;
        ch = Math.min(y + h, clipB) - cy;
        return cw > 0 && ch > 0;
    }

    private final void draw(int type, int[] f, PixelBuffer scr) throws AppException {
        switch (type) {
        case 0:
            if (clip(f[0], f[1], f[2], f[3])) {
                blitter.drawOperation(f[4] & 15, scr, scr.stride, cx, cy, cw, ch, null, 0, 0, 0);
            }
            break;
        case 1:
            if (clip(f[0], f[1], f[2], f[3])) {
                // Bits 0-1 and 4-5 of the raster byte form a 4-bit operation: 0xF0 gives 0 | 12 =
                // 12. With brush style 0, that operation is done as a plain fill with f[6].
                int op = (f[4] & 3) | (f[4] >> 2 & 12);
                if (op == 12 && f[9] == 0) {
                    scr.fillRect(cx, cy, cw, ch, f[6]);
                } else {
                    blitter.drawOperation(op, scr, scr.stride, cx, cy, cw, ch, brush(f, 7, extra[1], f[5], f[6]), cw, 0, 0);
                }
            }
            break;
        case 2:
            if (clip(f[0], f[1], f[2], f[3])) {
                int sx = f[5] + cx - f[0];
                int sy = f[6] + cy - f[1];
                byte[] src = null;
                // For operations other than 12, the source is first copied into its own cw x ch
                // buffer, so it is read as it was before the destination changes, and sx, sy
                // become buffer coordinates.
                if ((f[4] & 15) != 12) {
                    src = new byte[cw * ch];
                    for (int y = 0; y < ch; y++) {
                        System.arraycopy(scr.pixels, (sy + y) * scr.stride + sx, src, y * cw, cw);
                    }
                    sx = 0;
                    sy = 0;
                }
                blitter.drawOperation(f[4] & 15, scr, scr.stride, cx, cy, cw, ch, src, cw, sx, sy);
            }
            break;
        case 9:
            // Field 6 is one-based. The return skips the final repaint because line reports its
            // own area.
            line(f[6] - 1, f[1], f[2], f[3], f[4], f[9]);
            return;
        case 10:
            if (clip(f[0], f[1], f[2], f[3])) {
                scr.fillRect(cx, cy, cw, ch, f[4]);
            }
            break;
        case 13:
        case 14:
            // Fields 6 and 7 are the source offset, so the tile is requested up to the source's
            // right and bottom edge. The clip size is then cut so reading stays inside the bitmap.
            BitmapData bmp = tiles.createTile(f[0] & 255, f[type == 13 ? 8 : 15], f[6] + f[3], f[7] + f[4]);
            if (clip(f[1], f[2], Math.min(f[3], bmp.width - f[6]), Math.min(f[4], bmp.height - f[7]))) {
                int sx = f[6] + cx - f[1];
                int sy = f[7] + cy - f[2];
                if (type == 13) {
                    blitter.drawOperation(f[5] & 15, scr, scr.stride, cx, cy, cw, ch, bmp.getData(), bmp.width, sx, sy);
                } else {
                    rop3(scr, f[5], bmp.getData(), bmp.width, sx, sy, brush(f, 10, extra[14], f[8], f[9]));
                }
            }
            break;
        case 22:
            byte[] d = bytes[22];
            int x = f[0];
            int y = f[1];
            // The data opens with (f[5] + 3) / 4 flag bytes, two bits per point, before the
            // deltas: for 5 points, the deltas start at index 2.
            pos = (f[5] + 3) / 4;
            for (int i = 0; i < f[5] && pos < d.length; i++) {
                // The shift brings point i's bits to 0x80 and 0x40; a set bit means that
                // coordinate has no delta and stays the same.
                int zero = d[i >> 2] << (2 * (i & 3));
                int nx = x + ((zero & 0x80) == 0 ? delta(d) : 0);
                int ny = y + ((zero & 0x40) == 0 ? delta(d) : 0);
                line(f[2] - 1, x, y, nx, ny, f[4]);
                x = nx;
                y = ny;
            }
            return;
        case 27:
            // Fields 10 to 13 are filled with f[5] when that rectangle is non-empty; otherwise
            // fields 6 to 9 are filled when field 3 is set. Glyphs are then clipped to fields 6 to
            // 9, whose right and bottom edges are exclusive, unlike the bounds.
            if (f[12] > f[10]) {
                cover(scr, f[10], f[11], f[12], f[13], f[5]);
            } else if (f[3] != 0) {
                cover(scr, f[6], f[7], f[8], f[9], f[5]);
            }
            if (f[8] > f[6]) {
                intersect(f[6], f[7], f[8], f[9]);
            }
            penX = f[19];
            penY = f[20];
            text(f, scr, bytes[27], 0);
            return;
        default:
            return;
        }
        listener.repaint(cx, cy, cw, ch);
    }

    // Fills the clipped rectangle [l, r) x [t, b) with colour and marks the whole clip changed.
    private final void cover(PixelBuffer scr, int l, int t, int r, int b, int colour) {
        if (clip(l, t, r - l, b - t)) {
            scr.fillRect(cx, cy, cw, ch, colour);
            listener.repaint(cx, cy, cw, ch);
        }
    }

    // Builds the brush pattern (monochrome bit 1 = back colour) for the clipped area.
    private final byte[] brush(int[] f, int i, byte[] ex, int back, int fore) {
        // Style 3 takes rows 0 to 6 from the extra bytes in reverse order and row 7 from field i +
        // 3. Style 2 sets the bits of hatch h and inverts them, so the lines get fore. Any other
        // style gives all fore.
        int style = f[i + 2];
        int h = f[i + 3];
        byte[] rows = new byte[8];
        for (int r = 0; r < 8; r++) {
            if (style == 3) {
                rows[r] = (byte) (r == 7 ? h : ex[6 - r]);
            } else if (style == 2) {
                int v = (h == 0 || h == 4) && r == 3 ? 255 : 0;
                v |= h == 1 || h == 4 ? 8 : 0;
                v |= h == 2 || h == 5 ? 128 >> r : 0;
                v |= h == 3 || h == 5 ? 1 << r : 0;
                rows[r] = (byte) ~v;
            }
        }
        byte[] p = new byte[cw * ch];
        for (int y = 0; y < ch; y++) {
            // The 8x8 pattern repeats from the brush origin in fields i and i + 1, with bits read
            // high first. The result is sized cw x ch, so clip must run first.
            int row = rows[(cy + y - f[i + 1]) & 7];
            for (int x = 0; x < cw; x++) {
                p[y * cw + x] = (byte) (((row << ((cx + x - f[i]) & 7)) & 128) != 0 ? back : fore);
            }
        }
        return p;
    }

    // Applies a three-operand raster operation (pattern, source, destination) to the clipped area.
    private final void rop3(PixelBuffer scr, int rop, byte[] src, int stride, int sx, int sy, byte[] pat) {
        // Each set raster bit k adds the term where the pattern, source and destination bits match
        // bits 2, 1 and 0 of k. This works bitwise over all 8 bits of a pixel.
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int o = (cy + y) * scr.stride + cx + x;
                int d = scr.pixels[o];
                int s = src[(sy + y) * stride + sx + x];
                int p = pat[y * cw + x];
                int r = 0;
                for (int k = 0; k < 8; k++) {
                    if ((rop >> k & 1) != 0) {
                        r |= ((k & 4) != 0 ? p : ~p) & ((k & 2) != 0 ? s : ~s) & ((k & 1) != 0 ? d : ~d);
                    }
                }
                scr.pixels[o] = (byte) r;
            }
        }
    }

    // Reads a polyline delta: 7-bit signed, or 15-bit signed when the high bit is set.
    private final int delta(byte[] d) {
        // 0x7F gives -1 and 0x40 gives -64. With the high bit set, a second byte follows and bit
        // 14 is the sign, so 0x80 0x05 gives 5.
        int b = d[pos++] & 255;
        if ((b & 128) == 0) {
            return (b << 25) >> 25;
        }
        return ((b << 8 | (d[pos++] & 255)) << 17) >> 17;
    }

    private final void line(int op, int x1, int y1, int x2, int y2, int colour) {
        PixelBuffer scr = listener.screen;
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // Bresenham's method, with dy kept negative so one error term serves both axes: (0,0) to
        // (3,1) plots (0,0), (1,0), (2,1) and (3,1).
        int e = dx + dy;
        listener.repaint(Math.min(x1, x2), Math.min(y1, y2), dx + 1, 1 - dy);
        while (true) {
            if (x1 >= clipL && x1 < clipR && y1 >= clipT && y1 < clipB) {
                blitter.applyPixelOp(op, scr, x1, y1, colour);
            }
            if (x1 == x2 && y1 == y2) {
                return;
            }
            int e2 = 2 * e;
            if (e2 >= dy) {
                e += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                e += dx;
                y1 += sy;
            }
        }
    }

    private final void advance(int n, int[] f) {
        if ((f[1] & 4) != 0) {
            penY += n;
        } else {
            penX += n;
        }
    }

    // Draws glyph index bytes: glyph indices with optional deltas, fragment add (0xFF) and use (0xFE).
    private final void text(int[] f, PixelBuffer scr, byte[] d, int depth) throws AppException {
        // Per-glyph deltas exist only when field 2, the fixed step, is 0 and flag 32 of field 1 is
        // clear.
        boolean deltas = f[2] == 0 && (f[1] & 32) == 0;
        int i = 0;
        while (i < d.length) {
            int c = d[i++] & 255;
            if (c == 255 && depth == 0) {
                if (i + 2 > d.length) {
                    return;
                }
                // Fragment add: the id and length follow the 0xFF, and the fragment is the length
                // bytes just before it, which this loop has already processed.
                int size = d[i + 1] & 255;
                byte[] frag = new byte[size];
                System.arraycopy(d, i - 1 - size, frag, 0, size);
                tiles.setLayer(d[i] & 255, new CodedPayload(size, frag));
                i += 2;
            } else if (c == 254 && depth == 0) {
                // Fragment use: depth 1 makes 255 and 254 inside the fragment plain glyph indices,
                // so fragments don't nest.
                byte[] frag = tiles.getLayer(d[i++] & 255).getData();
                if (deltas && i < d.length) {
                    advance(d[i++], f);
                }
                text(f, scr, frag, 1);
            } else {
                if (deltas && i < d.length) {
                    int v = d[i++];
                    // A delta with its high bit set is followed by a little-endian signed 16-bit
                    // value: 0x80 0x2C 0x01 moves the pen 300 before the glyph is drawn.
                    if ((v & 128) != 0) {
                        v = (short) ((d[i] & 255) | d[i + 1] << 8);
                        i += 2;
                    }
                    advance(v, f);
                }
                // Set bits of the glyph, read high bit first in rows of (w + 7) / 8 bytes, are
                // written with colour f[4].
                FrameHeader g = tiles.getCell(f[0], c);
                int w = g.getLength();
                int h = g.getFlags();
                byte[] bits = g.getPayload();
                int gx = penX + g.getPitch();
                int gy = penY + g.getOffset();
                if (clip(gx, gy, w, h)) {
                    int stride = (w + 7) / 8;
                    for (int y = cy; y < cy + ch; y++) {
                        for (int x = cx; x < cx + cw; x++) {
                            if ((bits[(y - gy) * stride + ((x - gx) >> 3)] & (128 >> ((x - gx) & 7))) != 0) {
                                scr.pixels[y * scr.stride + x] = (byte) f[4];
                            }
                        }
                    }
                    listener.repaint(cx, cy, cw, ch);
                }
                // Flag 32 moves the pen by the glyph width; otherwise it moves by field 2, which
                // is 0 when deltas have already moved the pen.
                advance((f[1] & 32) != 0 ? w : f[2], f);
            }
        }
    }
}
