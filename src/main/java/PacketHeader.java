/**
 * Holds a packet's sequence, length and status with an 8-byte buffer, plus a public complete flag
 * that setBuffer raises when the buffer's first eight bytes all match; reset returns every field
 * to its freshly constructed state.
 */
public final class PacketHeader {
    private int sequence;
    private int length;
    private int status;
    private byte[] buffer;
    public boolean complete;

    public PacketHeader() {
        this.sequence = 0;
        this.length = 0;
        this.status = 0;
        this.buffer = null;
        this.complete = false;
        this.sequence = 0;
        this.length = 0;
        this.status = 0;
        this.buffer = new byte[8];
        this.complete = false;
    }

    public final int getSequence() {
        return this.sequence;
    }

    public final int getLength() {
        return this.length;
    }

    public final int getStatus() {
        return this.status;
    }

    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setBuffer(byte[] buffer) {
        this.buffer = buffer;
        int index;
        // Marked complete when all 8 bytes are equal
        for(index = 0; index < 7 && buffer[index] == buffer[index + 1]; ++index) {
            ;
        }

        // index reaches 7 only if all seven adjacent pairs matched; {3,3,3,3,3,3,3,9} stops at 6
        // and leaves complete unchanged, while a buffer shorter than eight bytes throws inside the
        // loop.
        if(index == 7) {
            this.complete = true;
        }

    }

    /**
     * Only reset returns complete to false, since setBuffer never clears it.
     */
    public final void reset() {
        this.sequence = 0;
        this.length = 0;
        this.status = 0;
        this.buffer = new byte[8];
        this.complete = false;
    }
}
