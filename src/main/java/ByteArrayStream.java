/**
 * Keeps a fixed-size byte array with a single cursor, position, that every read, write and skip
 * advances, so reads and writes share one index. Single-byte access checks the cursor against
 * capacity. The 16- and 32-bit methods come in little- and big-endian forms and rely on the
 * array's own bounds check. Bulk copies take explicit offsets and leave the cursor alone, while
 * skip and setPosition move it within 0..capacity.
 */
public final class ByteArrayStream extends ByteStream {
    private byte[] data = null;
    private int capacity = 0;
    private int position = 0;

    public ByteArrayStream(int size) {
        data = new byte[size];
        capacity = size;
        position = 0;
    }

    public final int maxCapacity() {
        return capacity;
    }

    public final void writeByte(int value) {

        if (position >= capacity) {
            // The cursor is compared before the store, so a full stream throws without changing
            // position.
            throw new ArrayIndexOutOfBoundsException(RdpMessages.getErrorText(69));
        }
        data[position++] = (byte) value;
    }

    public final int readByte() {

        if (position >= capacity) {
            throw new ArrayIndexOutOfBoundsException(RdpMessages.getErrorText(69));
        }
        // Masking with 0xff returns 0..255 instead of a sign-extended negative value.
        return data[position++] & 0xff;
    }

    public final void copyFrom(byte[] source, int offset, int destOffset, int length) {
        // Only the upper ends are checked, and position is neither read nor moved, so callers pass
        // the destination offset explicitly, for example getPosition().
        if (offset > source.length || (offset + length) > source.length || (destOffset + length) > capacity) {
            throw new ArrayIndexOutOfBoundsException(RdpMessages.getErrorText(69));
        }

        System.arraycopy(source, offset, data, destOffset, length);
    }

    public final void copyTo(byte[] target, int destOffset, int sourceOffset, int length) {
        if (destOffset > target.length || (destOffset + length) > target.length || (sourceOffset + length) > capacity) {
            throw new ArrayIndexOutOfBoundsException(RdpMessages.getErrorText(69));
        }
        System.arraycopy(data, sourceOffset, target, destOffset, length);
    }

    /**
     * Copies bytes from this stream into the given stream.
     */
    public final void copyFromBuffer(ByteArrayStream source, int index, int offset, int length) {
        // index is the offset in this stream and offset the one in the argument stream; capacity
        // is not checked and neither cursor moves.
        System.arraycopy(data, index, source.data, offset, length);
    }

    /**
     * Copies bytes from the given stream into this stream.
     */
    public final void copyToBuffer(ByteArrayStream source, int localOffset, int index, int length) {
        System.arraycopy(source.data, localOffset, data, index, length);
    }

    public final int getCapacity() {
        return capacity;
    }

    public final int getPosition() {
        return position;
    }

    public final int readShort() {
        // Java evaluates operands left to right, so the first byte read is the low one: bytes
        // 0x34, 0x12 give 0x1234.
        int result = ((data[position++] & 0xff) | (data[position++] & 0xff) << 8);
        return result;
    }

    public final int readShortBigEndian() {
        return (data[position++] & 0xff) << 8 | (data[position++] & 0xff);
    }

    public final void writeShort(int value) {
        data[position++] = (byte) (value & 0xff);
        data[position++] = (byte) ((value >> 8) & 0xff);

    }

    public final void writeShortBigEndian(int value) {
        data[position++] = (byte) ((value >> 8) & 0xff);
        data[position++] = (byte) (value & 0xff);
    }

    public final int readInt() {
        // Little-endian; a top byte of 0x80 or more makes the result negative.
        return (data[position++] & 0xff) | (data[position++] & 0xff) << 8 | (data[position++] & 0xff) << 16 | (data[position++] & 0xff) << 24;
    }

    public final void writeInt(int value) {
        data[position++] = (byte) (value & 0xff);
        data[position++] = (byte) ((value >> 8) & 0xff);
        data[position++] = (byte) ((value >> 16) & 0xff);
        data[position++] = (byte) ((value >> 24) & 0xff);
    }

    public final void writeIntBigEndian(int value) {
        data[position++] = (byte) ((value >> 24) & 0xff);
        data[position++] = (byte) ((value >> 16) & 0xff);
        data[position++] = (byte) ((value >> 8) & 0xff);
        data[position++] = (byte) (value & 0xff);
    }

    public final void skip(int size) {
        // Skipping exactly to capacity is allowed, while negative sizes and moves past the end are
        // rejected.
        if (size > capacity || size + position > capacity || size < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        position += size;
    }

    public final void setPosition(int value) {
        if (value > capacity || value < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        position = value;
    }
}
