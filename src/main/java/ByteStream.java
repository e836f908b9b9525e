/**
 * Supplies shared bookkeeping for byte streams: four saved positions, a flag word and a limit, all
 * starting at -1, plus text writers built on the abstract primitives that subclasses such as
 * ByteArrayStream implement. readSlot stores the current position in one of slots 1 to 4, and
 * setSlot does the same before skipping size bytes, so the skipped region can be found again
 * through getSlot. Slot numbers outside 1 to 4 raise AppException.
 */
public abstract class ByteStream {
    protected int slot1 = 0;
    protected int slot2 = 0;
    protected int slot3 = 0;
    protected int slot4 = 0;
    protected int flag = 0;
    protected int limit = 0;

    public ByteStream() {
        this.slot1 = -1;
        this.slot2 = -1;
        this.slot3 = -1;
        this.slot4 = -1;
        this.flag = -1;
        this.limit = -1;
    }

    public abstract void writeShort(int param);

    public abstract void copyFrom(byte[] source, int offset, int destOffset, int length);

    public abstract int getPosition();

    public abstract void skip(int size);

    public abstract int maxCapacity();

    public final void flip() {
        // The limit becomes the current position; position itself is not reset.
        this.limit = getPosition();
    }

    public final void setLimit(int value) {
        // Only the upper bound is checked against maxCapacity, so a negative value is stored as
        // given.
        if (value > maxCapacity()) {
            throw new ArrayIndexOutOfBoundsException(RdpMessages.getErrorText(70));
        }
        this.limit = value;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final void setSlot(int slot, int size) throws AppException {
        readSlot(slot);
        skip(size);
    }

    public final int getSlot(int slot) throws AppException {
        switch (slot) {
            case 1:
                return this.slot1;

            case 2:
                return this.slot2;

            case 3:
                return this.slot3;

            case 4:
                return this.slot4;

        }
        throw new AppException(RdpMessages.getErrorText(71));
    }

    public final void readSlot(int slot) throws AppException {
        switch (slot) {
            case 1:
                this.slot1 = getPosition();
                break;

            case 2:
                this.slot2 = getPosition();
                break;

            case 3:
                this.slot3 = getPosition();
                break;

            case 4:
                this.slot4 = getPosition();
                break;

            default:
                throw new AppException(RdpMessages.getErrorText(71));
        }
    }

    public final int getFlag() {
        return this.flag;
    }

    public final void setFlag(int value) {
        this.flag = value;
    }

    public final void writeChars(String words, int length) {
        char[] chars;
        short s;
        int i = 0;

        if (words.length() == 0) {
            writeShort(0);
            return;
        }
        chars = words.toCharArray();
        // length counts bytes at two per char: length 6 writes chars 0, 1 and 2 (i = 0, 2, 4) and
        // then the zero terminator, eight bytes in all, so words needs at least (length + 1) / 2
        // chars.
        for (i = 0; i < length; i += 2) {
            s = (short) chars[i >> 1];
            writeShort(s);
        }
        writeShort(0); // end of chars
    }

    public final void writeString(String bytes, int length) {
        byte[] stringBytes = bytes.getBytes();
        copyFrom(stringBytes, 0, getPosition(), stringBytes.length);
        // The cursor moves by length, not by the bytes copied: "abc" with length 8 writes three
        // bytes and advances eight.
        skip(length);
    }
}
