/**
 * Buffers input for a block-based hash, hands each full block to processBlock and leaves the last
 * partial block for finish. The constructor calls getBlockSize before subclass fields are set, so
 * a subclass must return a value that does not depend on its own fields. update counts bytes for
 * getBitCount, and digest passes the buffer and its fill level to finish.
 */
public abstract class DigestBase {
    private byte[] buffer = null;
    private int bufferOffset = 0;
    private int byteCount = 0;
    private int blockSize = 0;

    protected DigestBase() {
        blockSize = this.getBlockSize();
        buffer = new byte[blockSize];
    }

    protected abstract void processBlock(byte[] block);

    protected abstract int getBlockSize();

    protected final int getBitCount() {
        return byteCount * 8;
    }

    public void reset() {
        bufferOffset = 0;
        byteCount = 0;
    }

    public final void update(byte[] bytes, int offset, int length) throws CipherException {
        byteCount += length;
        // The limit keeps byteCount * 8 in getBitCount inside int range. The count is raised
        // before the check, so it stays raised after the exception.
        if (byteCount > 0x0fffffff) {
            throw new CipherException(RdpMessages.getErrorText(25));
        }

        int bytesLeft;
        final int blockSize = this.blockSize;

        // With a 64-byte block, 10 bytes buffered and 100 new bytes, 54 bytes complete the block
        // and the remaining 46 are buffered, leaving bufferOffset at 46.
        while (length >= (bytesLeft = (blockSize - bufferOffset))) {
            System.arraycopy(bytes, offset, buffer, bufferOffset, bytesLeft);
            processBlock(buffer);
            length -= bytesLeft;
            offset += bytesLeft;
            bufferOffset = 0;
        }

        if (length > 0) {
            System.arraycopy(bytes, offset, buffer, bufferOffset, length);
            bufferOffset += length;
        }
    }

    public final byte[] digest() {
        return finish(buffer, bufferOffset);
    }

    public abstract byte[] finish(byte[] param, int lastBlockLen);
}
