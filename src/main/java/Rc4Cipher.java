/**
 * Implements the RC4 stream cipher. setKey or resetKey runs the key schedule, which permutes a
 * 256-entry state table and zeroes the two stream indices. Every processing method funnels into
 * processBytes and then transform, which advance that shared state one byte at a time and XOR the
 * keystream into the output, so encryption and decryption are the same call. State carries across
 * calls, so splitting a message over several calls yields the same bytes as a single call, and a
 * key must be set before any processing.
 */
public final class Rc4Cipher {
    /**
     * Permutation of 0..255 that keySchedule builds and that each transformed byte mutates.
     */
    private int[] sbox = null;
    /**
     * Stream indices i and j; keySchedule resets both to zero, and transform carries them from one
     * call to the next.
     */
    private int streamI = 0;
    private int streamJ = 0;

    public static byte[] cachedBuffer = null;

    public Rc4Cipher() {
        sbox = new int[256];
    }

    public final void setKey(byte[] key) throws CipherException {
        keySchedule(key);
    }
    
    /**
     * Same as setKey: rebuilding the schedule discards any keystream position reached so far.
     */
    public final void resetKey(byte[] key) throws CipherException {
        keySchedule(key);
    }
    
    protected final int processBytes(byte[] input, int offset, int length, byte[] output, int outOffset) {
        // A negative length is rejected before any state changes; a zero length leaves the state
        // untouched and returns 0.
        if (length < 0) {
            throw new IllegalArgumentException(
                RdpMessages.getErrorText(67));
        }
        
        // When input and output share one array and their ranges overlap, the input slice is
        // copied first, so bytes already written are not read back as input. For example, offset
        // 0, outOffset 2 and length 4 overlap because 2 lies in [0,4).
        if (input == output) {
            boolean overlap = (outOffset >= offset && outOffset < offset + length) ||
                              (offset >= outOffset && offset < outOffset + length);
            
            if (overlap) {
                byte[] copy = new byte[length];
                System.arraycopy(input, offset, copy, 0, length);
                input = copy;
                offset = 0;
            }
        }
        transform(input, offset, length, output, outOffset);
        return length;
    }
    
    private final void transform(byte[] input, int offset, int length, byte[] output, int outOffset) {
        for (int n = 0; n < length; n++) {
            // Each byte advances i by one and j by S[i], both mod 256 through the mask, then swaps
            // S[i] and S[j].
            streamI = (streamI + 1) & 0xFF;
            streamJ = (sbox[streamI] + streamJ) & 0xFF;
            
            int tmp = sbox[streamI];
            sbox[streamI] = sbox[streamJ];
            sbox[streamJ] = tmp;
            
            // The keystream byte is S[(S[i]+S[j]) mod 256]; for example, S[i]=200 and S[j]=100
            // give index 300 & 0xFF = 44.
            int k = (sbox[streamI] + sbox[streamJ]) & 0xFF;
            output[outOffset++] = (byte) (input[offset++] ^ sbox[k]);
        }
    }

    private final void keySchedule(byte[] key) throws CipherException {
        // A null or empty key throws CipherException before the table is touched, so the previous
        // key state survives a failed call.
        if (key == null) {
            throw new CipherException(RdpMessages.getErrorText(23));
        }
        
        int length;
        
        if ((length = key.length) == 0) {
            throw new CipherException(RdpMessages.getErrorText(24));
        }
        
        streamJ = 0;
        streamI = 0;
        
        for (int i = 0; i < 256; i++) {
            sbox[i] = i;
        }
        
        int keyIndex = 0;
        int j = 0;
        
        // Each of the 256 steps adds the next key byte, read unsigned through & 0xFF, to j and
        // cycles through the key modulo its length; a 5-byte key is read at indices 0 to 4 and
        // then from 0 again.
        for (int n = 0; n < 256; n++) {
            j = (((key[keyIndex] & 0xFF) + sbox[n]) + j) & 0xFF;
            
            int tmp = sbox[n];
            sbox[n] = sbox[j];
            sbox[j] = tmp;
            
            keyIndex = (keyIndex + 1) % length;
        }
    }

    public final byte[] processRange(byte[] input, int offset, int length) {
        // Returns a new array of exactly length bytes, filled from index 0.
        byte[] output = new byte[length];
        processBytes(input, offset, length, output, 0);
        return output;
    }
    
    public final byte[] processAll(byte[] input) {
        // input.length is read here, so a null input throws NullPointerException before any state
        // changes.
        byte[] output = new byte[input.length];
        processBytes(input, 0, input.length, output, 0);
        return output;
    }
    
    /**
     * Writes into the caller's array, which needs room for length bytes starting at outOffset.
     */
    public final void processInto(byte[] input, int offset, int length, byte[] output, int outOffset) {
        processBytes(input, offset, length, output, outOffset);
    }
}
