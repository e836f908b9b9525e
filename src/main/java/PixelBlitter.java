/**
 * Applies raster operations numbered 0 to 15 to rectangles and to single pixels of a
 * byte-per-pixel PixelBuffer, combining each target byte bitwise with a source byte. Op 10 has no
 * case in either switch and leaves the target as it is. drawOperation sends each rectangle to one
 * private loop per operation. Ops 3, 4 and 13 are built from two passes: the target is first
 * cleared or inverted, then merged with the source. Every loop starts at index stride * y + x and
 * moves one byte per column and stride - width bytes at each row end, in the target and the source
 * alike. applyPixelOp computes the same operations inline for one pixel.
 */
public final class PixelBlitter {
    // Inverts a width x height block of the target; the byte-buffer branch is only reached without a target.
    private final void invertRegion(final PixelBuffer target, final byte[] buffer, final int bufferStride, final int x, final int y, final int width, final int height, final int renderMode) {
        // Row-major index of the region's top-left byte; with stride 320, x 10 and y 2 it is 650.
        int offset = target.stride * y + x;
        // Bytes from the end of one region row to the start of the next: with stride 320 and width
        // 100 a row ends at offset 750, and 750 + 220 = 970 is row 3, column 10.
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        if (target != null) {
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    // ~ works on the byte promoted to int; the cast keeps the low eight bits, so
                    // 0x0F becomes 0xF0.
                    pixels[offset] = (byte)~pixels[offset];
                    ++offset;
                }
                offset += rowSkip;
            }
            return;
        }
        // Same row-major walk over the plain array, using bufferStride in place of the target's
        // stride.
        int bufferOffset = y * bufferStride + x;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                // XOR with -1 flips all eight bits, the same result as the complement used on the
                // target branch.
                buffer[bufferOffset] ^= -1;
                ++bufferOffset;
            }
            bufferOffset += bufferStride - width;
        }
    }
    
    /**
     * Op 0 and the first pass of op 3: sets every byte of the region to 0 through fillRect,
     * ignoring the old contents.
     */
    private final void fillClear(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final int renderMode) {
        target.fillRect(x, y, width, height, 0);
    }
    
    /**
     * Op 15: sets the region to 255 through fillRect, the all-ones byte that applyPixelOp writes
     * as -1.
     */
    private final void fillSolid(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final int renderMode) {
        target.fillRect(x, y, width, height, 255);
    }
    
    // Without a source buffer the target copies from its own area at (sourceX, sourceY).
    private final void maskedCopy(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        // Op 12 replaces the target with the source bytes unchanged and hands the copy to the
        // target's copyArea or drawBytes.
        if (source == null) {
            target.copyArea(sourceX, sourceY, width, height, x, y);
            return;
        }
        target.drawBytes(x, y, width, height, source, sourceStride, sourceX, sourceY);
    }
    
    // Applies raster operation op (0..15) to the target region.
    public final void drawOperation(final int op, final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY) {
        final int renderMode = AppSettings.renderMode;
        // Cases are listed out of numeric order; op 10 or any value outside 0..15 matches nothing
        // and returns without touching the target.
        switch (op) {
            case 0: {
                this.fillClear(target, bufferStride, x, y, width, height, renderMode);
                return;
            }
            case 14: {
                this.mergeOr(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            // Op 4 is ~target & source: the inversion pass turns each byte into ~t, then the AND
            // pass merges it; t 0x0F with s 0x33 gives 0xF0 & 0x33 = 0x30.
            case 4: {
                this.invertRegion(target, null, bufferStride, x, y, width, height, renderMode);
                this.mergeAnd(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            case 1: {
                this.mergeNor(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            // Op 13 is ~target | source, built the same way: t 0x0F with s 0x33 gives 0xF0 | 0x33
            // = 0xF3.
            case 13: {
                this.invertRegion(target, null, bufferStride, x, y, width, height, renderMode);
                this.mergeOr(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            case 9: {
                this.mergeXnor(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            case 6: {
                this.mergeXor(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            // Op 5 ignores the source and only inverts the target.
            case 5: {
                this.invertRegion(target, null, bufferStride, x, y, width, height, renderMode);
                return;
            }
            case 12: {
                this.maskedCopy(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            case 2: {
                this.mergeAndNot(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            case 15: {
                this.fillSolid(target, bufferStride, x, y, width, height, renderMode);
                return;
            }
            case 8: {
                this.mergeAnd(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            case 11: {
                this.mergeOrNot(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            // Op 3 is ~source: clearing first makes every target byte 0, so the NOR pass yields
            // ~(0 | s); s 0x33 gives 0xCC.
            case 3: {
                this.fillClear(target, bufferStride, x, y, width, height, renderMode);
                this.mergeNor(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
            case 7: {
                this.mergeNand(target, bufferStride, x, y, width, height, source, sourceStride, sourceX, sourceY, renderMode);
                return;
            }
        }
    }
    
    // Combines a single target pixel with value using raster operation op.
    public final void applyPixelOp(final int op, final PixelBuffer target, final int x, final int y, final int value) {
        if (target == null) {
            return;
        }
        // Only the low eight bits of value take part, so 0x1FF acts as 0xFF.
        final byte b = (byte)value;
        // Same row-major addressing as the region loops; x and y must lie inside the buffer or the
        // array access throws.
        final int index = y * target.stride + x;
        // The old pixel is read once before the switch, so every case combines against the
        // unchanged value.
        final byte b2 = target.pixels[index];
        // Each case gives the same result as its counterpart in drawOperation; for example, op 6
        // with b2 0x0F and b 0x33 stores 0x3C.
        switch (op) {
            case 0: {
                target.pixels[index] = 0;
                return;
            }
            case 12: {
                target.pixels[index] = b;
                return;
            }
            case 1: {
                target.pixels[index] = (byte)~(b2 | b);
                return;
            }
            case 5: {
                target.pixels[index] = (byte)~b2;
                return;
            }
            case 6: {
                target.pixels[index] = (byte)(b2 ^ b);
                return;
            }
            case 2: {
                target.pixels[index] = (byte)(b2 & ~b);
                return;
            }
            case 3: {
                target.pixels[index] = (byte)~b;
                return;
            }
            case 8: {
                target.pixels[index] = (byte)(b2 & b);
                return;
            }
            case 15: {
                // -1 as a byte is 0xFF, all bits set.
                target.pixels[index] = -1;
                return;
            }
            case 4: {
                target.pixels[index] = (byte)(~b2 & b);
                return;
            }
            case 13: {
                target.pixels[index] = (byte)(~b2 | b);
                return;
            }
            case 11: {
                target.pixels[index] = (byte)(b2 | ~b);
                return;
            }
            case 7: {
                target.pixels[index] = (byte)~(b2 & b);
                return;
            }
            case 14: {
                target.pixels[index] = (byte)(b2 | b);
                return;
            }
            case 9: {
                target.pixels[index] = (byte)(b2 ^ ~b);
                return;
            }
        }
    }
    
    /**
     * Op 1 and the second pass of op 3: target = ~(target | source). The source is indexed on its
     * own from (sourceX, sourceY) with its own stride, so the two buffers may differ in width;
     * source must be non-null, since it is read directly.
     */
    private final void mergeNor(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int sourceOffset = sourceY * sourceStride + sourceX;
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)~(pixels[offset] | source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            // The source moves to its next row by its own skip, sourceStride - width, whatever the
            // target's skip is.
            sourceOffset += sourceSkip;
        }
    }
    
    /**
     * Op 2 keeps only the target bits that are clear in the source, t & ~s; 0x0F with 0x33 gives
     * 0x0C.
     */
    private final void mergeAndNot(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int sourceOffset = sourceY * sourceStride + sourceX;
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)(pixels[offset] & ~source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            sourceOffset += sourceSkip;
        }
    }
    
    /**
     * Op 6 is t ^ s; running it twice with the same source restores the target.
     */
    private final void mergeXor(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int sourceOffset = sourceY * sourceStride + sourceX;
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)(pixels[offset] ^ source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            sourceOffset += sourceSkip;
        }
    }
    
    /**
     * Op 7 is ~(t & s); 0x0F with 0x33 gives 0xFC.
     */
    private final void mergeNand(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int sourceOffset = sourceY * sourceStride + sourceX;
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)~(pixels[offset] & source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            sourceOffset += sourceSkip;
        }
    }
    
    /**
     * Op 8 and the second pass of op 4: t & s. The locals are declared in a different order from
     * the other merges, with no effect on the result.
     */
    private final void mergeAnd(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        int sourceOffset = sourceY * sourceStride + sourceX;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)(pixels[offset] & source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            sourceOffset += sourceSkip;
        }
    }
    
    /**
     * Op 9 is t ^ ~s, which sets a bit where the target and source bits agree; 0x0F with 0x33
     * gives 0xC3.
     */
    private final void mergeXnor(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int sourceOffset = sourceY * sourceStride + sourceX;
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)(pixels[offset] ^ ~source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            sourceOffset += sourceSkip;
        }
    }
    
    /**
     * Op 11 is t | ~s; 0x0F with 0x33 gives 0xCF.
     */
    private final void mergeOrNot(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int sourceOffset = sourceY * sourceStride + sourceX;
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)(pixels[offset] | ~source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            sourceOffset += sourceSkip;
        }
    }
    
    /**
     * Op 14 and the second pass of op 13: t | s.
     */
    private final void mergeOr(final PixelBuffer target, final int bufferStride, final int x, final int y, final int width, final int height, final byte[] source, final int sourceStride, final int sourceX, final int sourceY, final int renderMode) {
        int sourceOffset = sourceY * sourceStride + sourceX;
        int offset = target.stride * y + x;
        final int rowSkip = target.stride - width;
        final byte[] pixels = target.pixels;
        final int sourceSkip = sourceStride - width;
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                pixels[offset] = (byte)(pixels[offset] | source[sourceOffset]);
                ++offset;
                ++sourceOffset;
            }
            offset += rowSkip;
            sourceOffset += sourceSkip;
        }
    }
}
