/**
 * Holds one bitmap's pixel bytes and its size, and decodes a run-length compressed image with one
 * byte per pixel. decompress reads order bytes from a copy of the compressed input, each naming a
 * fill kind and a pixel count, and writes pixels into a width*height array row by row, from the
 * last row upward. Many fill kinds derive a pixel from the row decoded just before, so rows must
 * be decoded in sequence, and the current-row and previous-row state carries over from one order
 * to the next. Input that needs a row beyond the height, or an unknown order, raises AppException.
 */
public final class BitmapData {
    private byte[] data = null;
    public int width = 0;
    public int height = 0;

    private static int decodeCount = 0;

    /**
     * Keeps the given array itself as the pixel data, together with its column and row counts.
     */
    public BitmapData(byte[] payload, int columns, int rows, int length,
            int flags) {
        data = payload;
        width = columns;
        height = rows;
    }

    public final byte[] getData() {
        return data;
    }

    // Decodes a run-length compressed 8-bit bitmap; rows are filled from the
    // last one upwards.
    public static final byte[] decompress(int width, int height, int size,
            ByteArrayStream src, int bytesPerPixel) throws AppException {
        // pixelCount is the array offset where the current row starts; rleMode marks that the next
        // background run must open with one foreground pixel.
        int pixelCount = 0;
        int rleMode = 0;
        // mode holds the current mask byte whose bits choose foreground or background in image
        // orders.
        int mode = 0;
        // The compressed bytes are copied out and the stream is moved past them, so decoding
        // indexes a plain array from 0 to size.
        byte[] source = new byte[size];
        int srcOffset = src.getPosition();
        src.copyTo(source, 0, srcOffset, size);
        src.skip(size);
        srcOffset = 0;
        int end = size;
        int opcode = 0;
        int firstOp = 0;
        // Starting at -1 keeps the first order from counting as a repeated background run.
        int lastOp = -1;
        int count = 0;
        // starter is the offset of the previously decoded row; it stays 0 only while the first
        // decoded row is filled, which selects the fills that have no row above.
        int starter = 0;
        // Not reset per order, so a dithered run resumes the alternation where the last dithered
        // run stopped.
        int fillByte = 0;
        // Foreground value; -1 makes foreground pixels 0xFF until an order supplies one.
        int lead = -1;
        int pixel = 0;
        int bmcc = 0;
        // lines is the column inside the current row; starting it at width forces the first pixel
        // to open a new row.
        int lines = width;
        byte[] result = new byte[width * height];
        while (srcOffset < end) {
            int bitMask = 0;
            // The high nibble of the order byte selects one of three header layouts.
            int i = source[srcOffset++] & 0xFF;
            opcode = i >> 4;
            switch (opcode) {
            // Nibbles 12 to 14 become opcodes 6 to 8 with a 4-bit count, whose zero value is
            // extended from base 16 below.
            case 12:
            case 13:
            case 14:
                opcode -= 6;
                count = i & 15;
                firstOp = 16;
                break;
            // Nibble 15 puts the opcode in the low nibble; below 9 a little-endian 16-bit count
            // follows, e.g. F3 10 02 gives opcode 3 with count 0x0210 = 528, while 9 and 10 cover
            // 8 pixels and the rest cover 1.
            case 15:
                opcode = i & 15;
                if (opcode < 9) {
                    int low = source[srcOffset++] & 0xFF;
                    int high = source[srcOffset++] & 0xFF;
                    count = low | high << 8;
                } else {
                    count = (opcode < 11) ? 8 : 1;
                }
                firstOp = 0;
                break;
            // Nibbles 0 to 11 give opcodes 0 to 5 from the top three bits and a 5-bit count, e.g.
            // 0x41 gives opcode 2 with count 1.
            default:
                opcode >>= 1;
                count = i & 31;
                firstOp = 32;
                break;
            }
            // For short headers in the image modes 2 and 7, a nonzero count is in groups of eight
            // (count 1 becomes 8 pixels) and zero reads the next byte plus one. For other modes
            // zero reads the next byte plus firstOp, so 0x00 then 0x05 is a 37-pixel background
            // run.
            if (firstOp != 0) {
                boolean isImageMode = (opcode == 2) || (opcode == 7);
                if (count == 0) {
                    if (isImageMode == true) {
                        count = (source[srcOffset++] & 0xFF) + 1;
                    } else {
                        count = (source[srcOffset++] & 0xFF) + firstOp;
                    }
                } else if (isImageMode == true) {
                    count <<= 3;
                }
            }
            // Reads each order's operands and maps derived orders: 9 and 10 become image order 2
            // with fixed mask 3 or 5, and 6 and 7 set the foreground and then act as 1 and 2.
            switch (opcode) {
            case 3:
                pixel = source[srcOffset++] & 0xFF;
                break;
            case 8:
                bmcc = source[srcOffset++] & 0xFF;
                pixel = source[srcOffset++] & 0xFF;
                break;
            case 10:
                mode = 5;
                opcode = 2;
                bitMask = 5;
                break;
            case 9:
                mode = 3;
                opcode = 2;
                bitMask = 3;
                break;
            case 6:
            case 7:
                lead = source[srcOffset++];
                opcode -= 5;
                break;
            case 0:
                // A background order straight after another one sets rleMode, except at the
                // image's very first pixel.
                if (lastOp == opcode && (lines != width || starter != 0)) {
                    rleMode = 1;
                }
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            default:
                break;
            }
            // The opcode is recorded after remapping, so an order 6 is remembered as 1 and cannot
            // trigger the repeated-background rule.
            lastOp = opcode;
            // Clearing bitco per order makes each image order begin by fetching a fresh mask byte.
            byte bitco = 0;
            // Each pass writes at most to the end of the current row; a run longer than the row
            // goes on in the next pass on a new row.
            while (count > 0) {
                // Rows fill from the bottom up: the first row starts at (height-1)*width and each
                // later one width bytes lower, so running out of height means the input describes
                // too many pixels.
                if (lines >= width) {
                    if (height <= 0) {
                        throw new AppException(RdpMessages.getErrorText(29)
                                + height);
                    }
                    lines = 0;
                    height--;
                    int currentRow = height * width;
                    starter = pixelCount;
                    pixelCount = currentRow;
                }
                switch (opcode) {
                case 0: {
                    // Back-to-back background runs are separated by one
                    // foreground pixel.
                    if (rleMode != 0) {
                        // The inserted pixel is the foreground itself on the first row, otherwise
                        // the pixel above XOR the foreground; it uses up one pixel of the count.
                        if (starter == 0) {
                            result[pixelCount + lines] = (byte) lead;
                        } else {
                            result[pixelCount + lines] = (byte) (result[starter + lines] ^ (byte) lead);
                        }
                        rleMode = 0;
                        count--;
                        lines++;
                    }
                    // With no row above, background pixels are 0.
                    if (starter == 0) {
                        int rowCount = pixelCount + lines;
                        // Eight pixels are written per pass while more than eight remain in the
                        // row and at least eight in the run; the tail writes the smaller of the
                        // row's remainder and the count. For width 20 and count 30: two passes
                        // reach column 16, the tail writes 4, and 10 pixels carry to the next row.
                        for (int runLength = width - 8; lines < runLength
                                && count > 7; lines += 8, count -= 8) {
                            result[rowCount++] = 0;
                            result[rowCount++] = 0;
                            result[rowCount++] = 0;
                            result[rowCount++] = 0;
                            result[rowCount++] = 0;
                            result[rowCount++] = 0;
                            result[rowCount++] = 0;
                            result[rowCount++] = 0;
                        }
                        int runLength = width - lines;
                        if (runLength > count) {
                            runLength = count;
                        }
                        lines += runLength;
                        count -= runLength;
                        for (runLength += rowCount; rowCount < runLength; rowCount++) {
                            result[rowCount] = 0;
                        }
                        break;
                    }
                    // On later rows a background pixel copies the pixel directly above.
                    int rowCount = pixelCount + lines;
                    int srcPos = starter + lines;
                    for (int runLength = width - 8; lines < runLength
                            && count > 7; lines += 8, count -= 8) {
                        result[rowCount++] = result[srcPos++];
                        result[rowCount++] = result[srcPos++];
                        result[rowCount++] = result[srcPos++];
                        result[rowCount++] = result[srcPos++];
                        result[rowCount++] = result[srcPos++];
                        result[rowCount++] = result[srcPos++];
                        result[rowCount++] = result[srcPos++];
                        result[rowCount++] = result[srcPos++];
                    }
                    int runLength = width - lines;
                    if (runLength > count) {
                        runLength = count;
                    }
                    lines += runLength;
                    count -= runLength;
                    for (runLength += rowCount; rowCount < runLength; rowCount++) {
                        result[rowCount] = result[srcPos++];
                    }
                    break;
                }
                case 1: {
                    // A foreground run uses the foreground value on the first row and the pixel
                    // above XOR the foreground on later rows.
                    if (starter == 0) {
                        int rowCount = pixelCount + lines;
                        byte fill = (byte) lead;
                        for (int runLength = width - 8; lines < runLength
                                && count > 7; lines += 8, count -= 8) {
                            result[rowCount++] = fill;
                            result[rowCount++] = fill;
                            result[rowCount++] = fill;
                            result[rowCount++] = fill;
                            result[rowCount++] = fill;
                            result[rowCount++] = fill;
                            result[rowCount++] = fill;
                            result[rowCount++] = fill;
                        }
                        int runLength = width - lines;
                        if (runLength > count) {
                            runLength = count;
                        }
                        lines += runLength;
                        count -= runLength;
                        for (runLength += rowCount; rowCount < runLength; rowCount++) {
                            result[rowCount] = fill;
                        }
                    } else {
                        int rowCount = pixelCount + lines;
                        byte fill = (byte) lead;
                        int srcPos = starter + lines;
                        for (int runLength = width - 8; lines < runLength
                                && count > 7; lines += 8, count -= 8) {
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                            result[rowCount++] = (byte) (result[srcPos++] ^ fill);
                        }
                        int runLength = width - lines;
                        if (runLength > count) {
                            runLength = count;
                        }
                        lines += runLength;
                        count -= runLength;
                        for (runLength += rowCount; rowCount < runLength; rowCount++) {
                            result[rowCount] = (byte) (result[srcPos++] ^ fill);
                        }
                    }
                    break;
                }
                case 2: {
                    // Each mask bit, lowest first, picks foreground or background for one pixel;
                    // bitco is a byte, so shifting past 0x80 wraps it to 0 and triggers the next
                    // mask fetch. With the fixed mask 5, pixels 0 and 2 of every eight are
                    // foreground.
                    if (starter == 0) {
                        int rowCount = pixelCount + lines;
                        for (int runLength = width - 8; lines < runLength
                                && count > 7;) {
                            for (int position = 0; position < 8; position++) {
                                bitco <<= 1;
                                if (bitco == 0) {
                                    mode = bitMask == 0 ? (source[srcOffset++] & 0xFF)
                                            : bitMask;
                                    bitco = 1;
                                }
                                if ((mode & bitco) != 0) {
                                    result[rowCount++] = (byte) lead;
                                } else {
                                    result[rowCount++] = 0;
                                }
                                count--;
                                lines++;
                            }
                        }
                        // The tail keeps the same mask state, so a mask byte can span a row
                        // boundary within one order.
                        for (; lines < width && count > 0; count--, lines++) {
                            bitco <<= 1;
                            if (bitco == 0) {
                                mode = bitMask == 0 ? source[srcOffset++] : bitMask;
                                bitco = 1;
                            }
                            if ((mode & bitco) != 0) {
                                result[rowCount++] = (byte) lead;
                            } else {
                                result[rowCount++] = 0;
                            }
                        }
                        break;
                    }
                    // On later rows a set bit XORs the pixel above with the foreground, and a
                    // clear bit copies it.
                    int rowCount = pixelCount + lines;
                    int srcPos = starter + lines;
                    for (int runLength = width - 8; lines < runLength
                            && count > 7;) {
                        for (int position = 0; position < 8; position++) {
                            bitco <<= 1;
                            if (bitco == 0) {
                                mode = bitMask == 0 ? (source[srcOffset++] & 0xFF)
                                        : bitMask;
                                bitco = 1;
                            }
                            if ((mode & bitco) != 0) {
                                result[rowCount++] = (byte) (result[srcPos++] ^ (byte) lead);
                            } else {
                                result[rowCount++] = result[srcPos++];
                            }
                            count--;
                            lines++;
                        }
                    }
                    for (; lines < width && count > 0; count--, lines++) {
                        bitco <<= 1;
                        if (bitco == 0) {
                            mode = bitMask == 0 ? source[srcOffset++] : bitMask;
                            bitco = 1;
                        }
                        if ((mode & bitco) != 0) {
                            result[rowCount++] = (byte) (result[srcPos++] ^ (byte) lead);
                        } else {
                            result[rowCount++] = result[srcPos++];
                        }
                    }
                    break;
                }
                // A color run repeats the single pixel byte read with the order.
                case 3: {
                    int rowCount = pixelCount + lines;
                    byte fill = (byte) pixel;
                    for (int runLength = width - 8; lines < runLength
                            && count > 7; lines += 8, count -= 8) {
                        result[rowCount++] = fill;
                        result[rowCount++] = fill;
                        result[rowCount++] = fill;
                        result[rowCount++] = fill;
                        result[rowCount++] = fill;
                        result[rowCount++] = fill;
                        result[rowCount++] = fill;
                        result[rowCount++] = fill;
                    }
                    int runLength = width - lines;
                    if (runLength > count) {
                        runLength = count;
                    }
                    lines += runLength;
                    count -= runLength;
                    for (runLength += rowCount; rowCount < runLength; rowCount++) {
                        result[rowCount] = fill;
                    }
                    break;
                }
                // Dithering alternates bmcc and pixel; the count++ on each bmcc write cancels that
                // write's decrement, so count is the number of pairs, e.g. count 2 writes bmcc,
                // pixel, bmcc, pixel.
                case 8: {
                    int rowCount = pixelCount + lines;
                    byte fill = (byte) pixel;
                    byte alt = (byte) bmcc;
                    for (int runLength = width - 8; lines < runLength
                            && count > 7;) {
                        for (int position = 0; position < 8; position++) {
                            if (fillByte != 0) {
                                result[rowCount++] = fill;
                                fillByte = 0;
                            } else {
                                result[rowCount++] = alt;
                                fillByte = 1;
                                count++;
                            }
                            count--;
                            lines++;
                        }
                    }
                    for (; lines < width && count > 0; count--, lines++) {
                        if (fillByte != 0) {
                            result[pixelCount + lines] = (byte) pixel;
                            fillByte = 0;
                        } else {
                            result[pixelCount + lines] = (byte) bmcc;
                            fillByte = 1;
                            count++;
                        }
                    }
                    break;
                }
                // Order 13 fills with 0xFF.
                case 13: {
                    int rowCount = pixelCount + lines;
                    for (int runLength = width - 8; lines < runLength
                            && count > 7; lines += 8, count -= 8) {
                        result[rowCount++] = -1;
                        result[rowCount++] = -1;
                        result[rowCount++] = -1;
                        result[rowCount++] = -1;
                        result[rowCount++] = -1;
                        result[rowCount++] = -1;
                        result[rowCount++] = -1;
                        result[rowCount++] = -1;
                    }
                    int runLength = width - lines;
                    if (runLength > count) {
                        runLength = count;
                    }
                    lines += runLength;
                    count -= runLength;
                    for (runLength += rowCount; rowCount < runLength; rowCount++) {
                        result[rowCount] = -1;
                    }
                    break;
                }
                // Order 14 fills with 0.
                case 14: {
                    int rowCount = pixelCount + lines;
                    for (int runLength = width - 8; lines < runLength
                            && count > 7; lines += 8, count -= 8) {
                        result[rowCount++] = 0;
                        result[rowCount++] = 0;
                        result[rowCount++] = 0;
                        result[rowCount++] = 0;
                        result[rowCount++] = 0;
                        result[rowCount++] = 0;
                        result[rowCount++] = 0;
                        result[rowCount++] = 0;
                    }
                    int runLength = width - lines;
                    if (runLength > count) {
                        runLength = count;
                    }
                    lines += runLength;
                    count -= runLength;
                    for (runLength += rowCount; rowCount < runLength; rowCount++) {
                        result[rowCount] = 0;
                    }
                    break;
                }
                // A color image copies count raw bytes from the input, one per pixel.
                case 4: {
                    int rowCount = pixelCount + lines;
                    for (int runLength = width - 8; lines < runLength
                            && count > 7; lines += 8, count -= 8) {
                        result[rowCount++] = source[srcOffset++];
                        result[rowCount++] = source[srcOffset++];
                        result[rowCount++] = source[srcOffset++];
                        result[rowCount++] = source[srcOffset++];
                        result[rowCount++] = source[srcOffset++];
                        result[rowCount++] = source[srcOffset++];
                        result[rowCount++] = source[srcOffset++];
                        result[rowCount++] = source[srcOffset++];
                    }
                    int runLength = width - lines;
                    if (runLength > count) {
                        runLength = count;
                    }
                    lines += runLength;
                    count -= runLength;
                    for (runLength += rowCount; rowCount < runLength; rowCount++) {
                        result[rowCount] = source[srcOffset++];
                    }
                    break;
                }
                // Opcodes left without a fill, such as 5, 11, 12 or 15, stop decoding.
                default:
                    throw new AppException(RdpMessages.getErrorText(30)
                            + opcode);
                }
            }
        }
        // Counts the decodes that returned, across all calls.
        decodeCount++;
        return result;
    }
}
