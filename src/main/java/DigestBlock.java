/**
 * Computes SHA-1 digests over 64-byte blocks. processBlock expands each block to 80 words and runs
 * 80 rounds over the five-word state. finish pads the last partial block with 0x80, zeros and the
 * bit count, then writes the state out as 20 big-endian bytes. It resets the state afterwards, so
 * the same object can hash again.
 */
public final class DigestBlock extends DigestBase
{
	private int[] state = null;
	private int[] words = null;

	protected final int getBlockSize()
	{
		return(64);
	}

	public DigestBlock()
	{
		state = new int[5];
		words = new int[80];
		reset();
	}

	public final void reset()
	{
		super.reset();
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
	}

	public final byte[] digest(byte[] data, int length)
	{
		try
		{
			update(data, 0, length);
		}
		catch(CipherException e)
		{
		}
		return(digest());
	}

	protected final void processBlock(byte[] data)
	{
		int[] w = words;
		for(int i = 0; i < 16; i++)
			w[i] = (data[i * 4] << 24) | ((data[i * 4 + 1] & 0xff) << 16) | ((data[i * 4 + 2] & 0xff) << 8) | (data[i * 4 + 3] & 0xff);
		for(int i = 16; i < 80; i++)
		{
			int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			// Each extra word is the XOR of four earlier words, rotated left by one bit.
			w[i] = (t << 1) | (t >>> 31);
		}
		int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4];
		for(int i = 0; i < 80; i++)
		{
			int f;
			if(i < 20)
				f = ((b & c) | (~b & d)) + 0x5a827999;
			else if(i < 40)
				f = (b ^ c ^ d) + 0x6ed9eba1;
			else if(i < 60)
				f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
			else
				f = (b ^ c ^ d) + 0xca62c1d6;
			f += ((a << 5) | (a >>> 27)) + e + w[i];
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = f;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
	}

	/**
	 * Requires length below 64, because the marker byte is written at block[length].
	 */
	public final byte[] finish(byte[] data, int length)
	{
		byte[] block = new byte[64];
		System.arraycopy(data, 0, block, 0, length);
		block[length++] = (byte)0x80;
		// Once the marker is placed, more than 56 used bytes leaves no room for the length, so
		// this block is processed and a zeroed one carries the length. For example, 60 data bytes
		// give 61 used bytes, which takes two blocks.
		if(length > 56)
		{
			processBlock(block);
			block = new byte[64];
		}
		int bits = getBitCount();
		// Only the low 32 bits of the bit count are stored, in bytes 60..63; bytes 56..59 stay
		// zero from the new array.
		for(int i = 0; i < 4; i++)
			block[63 - i] = (byte)(bits >>> (i * 8));
		processBlock(block);
		byte[] digest = new byte[20];
		for(int i = 0; i < 20; i++)
			digest[i] = (byte)(state[i >> 2] >>> (24 - (i & 3) * 8));
		// Restores the initial state so the next message does not continue from this one.
		reset();
		return(digest);
	}
}
