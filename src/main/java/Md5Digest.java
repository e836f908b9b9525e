/**
 * Computes an MD5 digest in 64-byte blocks. processBlock unpacks each full block into sixteen
 * little-endian words, and transform mixes them into a four-word state. finish pads the leftover
 * bytes with a 0x80 marker, zeros and a bit count, and mixes one or two final blocks. It then
 * writes the state out as 16 bytes and resets, so the instance can hash again. words and buffer2
 * are scratch arrays reused on every call.
 */
public final class Md5Digest extends DigestBase
{
	/**
	 * Words of the block being mixed, overwritten for each block.
	 */
	private int[] words = null;
	/**
	 * Chaining words carried from block to block and read out as the digest.
	 */
	private int[] state = null;
	/**
	 * Buffer for the final padded block or blocks built by finish2.
	 */
	private byte[] buffer2 = null;

	protected final int getBlockSize()
	{
		return(64);
	}

	public Md5Digest()
	{
		// The arrays must exist before reset, since initState writes into state.
		allocate();
		reset();
	}

	private final void allocate()
	{
		state = new int[4];
		words = new int[16];
		buffer2 = new byte[64];
	}

	public final void reset()
	{
		super.reset();
		// Restores the fixed starting chaining values after the base clears its own counters.
		initState();
	}

	private final void initState()
	{
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	protected final void processBlock(byte[] data)
	{
		// data must hold a full block from index 0; only its first 64 bytes are read.
		loadBlock(data);
	}

	private final void loadBlock(byte[] data)
	{
		bytesToWords(data, 0, words, 0, 16);
		transform(words);
	}

	public final byte[] finish(byte[] data, int length)
	{
		byte[] digest = finish2(data, length);
		// Resetting here makes the next input start a fresh hash rather than continue this one.
		reset();
		return(digest);
	}

	private final byte[] finish2(byte[] data, int len)
	{
		// len is the leftover byte count and must be below 64, because the 0x80 marker is written
		// at index len.
		if(len != 0)
			System.arraycopy(data, 0, buffer2, 0, len);
		buffer2[len++] = (byte)0x80;
		// Past 56 bytes there is no room for the 8-byte length, so this block is zero-filled and
		// mixed, and the length goes in an extra block. For example, 60 leftover bytes make len
		// 61, which is padded to 64. With 55 leftover bytes, len becomes exactly 56 and one block
		// is enough.
		if(len > 56)
		{
			while(len < 64)
				buffer2[len++] = 0;
			bytesToWords(buffer2, 0, words, 0, 16);
			transform(words);
			len = 0;
		}
		while(len < 56)
			buffer2[len++] = 0;
		bytesToWords(buffer2, 0, words, 0, 14);
		// The base's bit count fills word 14 and word 15 is zero, so only a 32-bit count is
		// carried.
		int i = getBitCount();
		words[14] = i;
		words[15] = 0;
		transform(words);
		byte[] digest = new byte[16];
		i = 0;
		// Each state word is written low byte first, giving the little-endian 16-byte result.
		for(int j = 0; j < 4; j++)
		{
			int k = state[j];
			digest[i++] = (byte)k;
			digest[i++] = (byte)(k >>> 8);
			digest[i++] = (byte)(k >>> 16);
			digest[i++] = (byte)(k >>> 24);
		}
		return(digest);
	}

	/**
	 * Bitwise choice: each result bit comes from y where x is 1 and from z where x is 0.
	 */
	protected final static int roundF(int x, int y, int z)
	{
		return(z ^ (x & (y ^ z)));
	}

	protected final static int roundG(int x, int y, int z)
	{
		return(y ^ (z & (x ^ y)));
	}

	protected final static int roundH(int x, int y, int z)
	{
		return(x ^ y ^ z);
	}

	protected final static int roundI(int x, int y, int z)
	{
		return(y ^ (x | ~z));
	}

	protected final static int stepF(int x, int y, int z, int w, int data, int s, int t)
	{
		int i = x + data + t + roundF(y, z, w);
		// Rotates left by s: Java masks shift counts to five bits, so >>> -s shifts right by 32 -
		// s, e.g. 25 when s is 7.
		i = (i << s) | (i >>> -s);
		return(i + y);
	}

	protected final static int stepG(int x, int y, int z, int w, int data, int s, int t)
	{
		int i = x + data + t + roundG(y, z, w);
		i = (i << s) | (i >>> -s);
		return(i + y);
	}

	protected final static int stepH(int x, int y, int z, int w, int data, int s, int t)
	{
		int i = x + data + t + roundH(y, z, w);
		i = (i << s) | (i >>> -s);
		return(i + y);
	}

	protected final static int stepI(int x, int y, int z, int w, int data, int s, int t)
	{
		int i = x + data + t + roundI(y, z, w);
		i = (i << s) | (i >>> -s);
		return(i + y);
	}

	protected final void transform(int[] data)
	{
		int A = state[0];
		int B = state[1];
		int C = state[2];
		int D = state[3];
		A = stepF(A, B, C, D, data[0], 7, 0xd76aa478);
		D = stepF(D, A, B, C, data[1], 12, 0xe8c7b756);
		C = stepF(C, D, A, B, data[2], 17, 0x242070db);
		B = stepF(B, C, D, A, data[3], 22, 0xc1bdceee);
		A = stepF(A, B, C, D, data[4], 7, 0xf57c0faf);
		D = stepF(D, A, B, C, data[5], 12, 0x4787c62a);
		C = stepF(C, D, A, B, data[6], 17, 0xa8304613);
		B = stepF(B, C, D, A, data[7], 22, 0xfd469501);
		A = stepF(A, B, C, D, data[8], 7, 0x698098d8);
		D = stepF(D, A, B, C, data[9], 12, 0x8b44f7af);
		C = stepF(C, D, A, B, data[10], 17, 0xffff5bb1);
		B = stepF(B, C, D, A, data[11], 22, 0x895cd7be);
		A = stepF(A, B, C, D, data[12], 7, 0x6b901122);
		D = stepF(D, A, B, C, data[13], 12, 0xfd987193);
		C = stepF(C, D, A, B, data[14], 17, 0xa679438e);
		B = stepF(B, C, D, A, data[15], 22, 0x49b40821);
		A = stepG(A, B, C, D, data[1], 5, 0xf61e2562);
		D = stepG(D, A, B, C, data[6], 9, 0xc040b340);
		C = stepG(C, D, A, B, data[11], 14, 0x265e5a51);
		B = stepG(B, C, D, A, data[0], 20, 0xe9b6c7aa);
		A = stepG(A, B, C, D, data[5], 5, 0xd62f105d);
		D = stepG(D, A, B, C, data[10], 9, 0x02441453);
		C = stepG(C, D, A, B, data[15], 14, 0xd8a1e681);
		B = stepG(B, C, D, A, data[4], 20, 0xe7d3fbc8);
		A = stepG(A, B, C, D, data[9], 5, 0x21e1cde6);
		D = stepG(D, A, B, C, data[14], 9, 0xc33707d6);
		C = stepG(C, D, A, B, data[3], 14, 0xf4d50d87);
		B = stepG(B, C, D, A, data[8], 20, 0x455a14ed);
		A = stepG(A, B, C, D, data[13], 5, 0xa9e3e905);
		D = stepG(D, A, B, C, data[2], 9, 0xfcefa3f8);
		C = stepG(C, D, A, B, data[7], 14, 0x676f02d9);
		B = stepG(B, C, D, A, data[12], 20, 0x8d2a4c8a);
		A = stepH(A, B, C, D, data[5], 4, 0xfffa3942);
		D = stepH(D, A, B, C, data[8], 11, 0x8771f681);
		C = stepH(C, D, A, B, data[11], 16, 0x6d9d6122);
		B = stepH(B, C, D, A, data[14], 23, 0xfde5380c);
		A = stepH(A, B, C, D, data[1], 4, 0xa4beea44);
		D = stepH(D, A, B, C, data[4], 11, 0x4bdecfa9);
		C = stepH(C, D, A, B, data[7], 16, 0xf6bb4b60);
		B = stepH(B, C, D, A, data[10], 23, 0xbebfbc70);
		A = stepH(A, B, C, D, data[13], 4, 0x289b7ec6);
		D = stepH(D, A, B, C, data[0], 11, 0xeaa127fa);
		C = stepH(C, D, A, B, data[3], 16, 0xd4ef3085);
		B = stepH(B, C, D, A, data[6], 23, 0x04881d05);
		A = stepH(A, B, C, D, data[9], 4, 0xd9d4d039);
		D = stepH(D, A, B, C, data[12], 11, 0xe6db99e5);
		C = stepH(C, D, A, B, data[15], 16, 0x1fa27cf8);
		B = stepH(B, C, D, A, data[2], 23, 0xc4ac5665);
		A = stepI(A, B, C, D, data[0], 6, 0xf4292244);
		D = stepI(D, A, B, C, data[7], 10, 0x432aff97);
		C = stepI(C, D, A, B, data[14], 15, 0xab9423a7);
		B = stepI(B, C, D, A, data[5], 21, 0xfc93a039);
		A = stepI(A, B, C, D, data[12], 6, 0x655b59c3);
		D = stepI(D, A, B, C, data[3], 10, 0x8f0ccc92);
		C = stepI(C, D, A, B, data[10], 15, 0xffeff47d);
		B = stepI(B, C, D, A, data[1], 21, 0x85845dd1);
		A = stepI(A, B, C, D, data[8], 6, 0x6fa87e4f);
		D = stepI(D, A, B, C, data[15], 10, 0xfe2ce6e0);
		C = stepI(C, D, A, B, data[6], 15, 0xa3014314);
		B = stepI(B, C, D, A, data[13], 21, 0x4e0811a1);
		A = stepI(A, B, C, D, data[4], 6, 0xf7537e82);
		D = stepI(D, A, B, C, data[11], 10, 0xbd3af235);
		C = stepI(C, D, A, B, data[2], 15, 0x2ad7d2bb);
		B = stepI(B, C, D, A, data[9], 21, 0xeb86d391);
		// Adding the mixed values into the prior state, wrapping modulo 2^32, chains this block to
		// all earlier ones.
		state[0] += A;
		state[1] += B;
		state[2] += C;
		state[3] += D;
	}

	private final static void bytesToWords(byte[] b, int i, int[] data, int k, int c)
	{
		// Reads 4*c bytes from b at i into c words of data at k, first byte lowest: bytes 01 02 03
		// 04 give 0x04030201.
		while(c-- > 0)
		{
			data[k++] = (b[i++] & 0XFF) | (((int)(b[i++] & 0xFF)) << 8) | (((int)(b[i++] & 0xFF)) << 16) | (((int)(b[i++] & 0xFF)) << 24);
		}
	}

}

/* @ J2ME @ */
