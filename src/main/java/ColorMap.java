/**
 * Builds a packed ARGB palette from separate red, green and blue byte arrays, and also keeps
 * unsigned copies of each channel as shorts. The constructor copies the channels, then calls build
 * with no alpha array, so every entry gets alpha 255. build sizes the palette, packs each color
 * into one int and works out a transparency mode: 1 when fully opaque, 2 when alphas are only 0 or
 * 255, and 3 when any alpha is partial.
 */
public final class ColorMap {
	public int[] palette = null;
	private int mapBits = 0;
	private int mode = 0;
	private int transparentIndex = 0;
	short[] red = null;
	short[] green = null;
	short[] blue = null;

	public ColorMap(int mapBits, int mapSize, byte redValues[],
			byte greenValues[], byte blueValues[]) {
		this.palette = null;
		// A value of -1 means no transparent entry yet; build records only the first entry with
		// alpha 0 while this is negative.
		this.transparentIndex = -1;
		this.mapBits = mapBits;
		red = new short[mapSize];
		green = new short[mapSize];
		blue = new short[mapSize];
		for (int i = 0; i < mapSize; i++) {
			// Masking turns signed bytes into 0–255, so byte -1 is stored as 255.
			this.red[i] = (short) (redValues[i] & 0xFF);
			this.green[i] = (short) (greenValues[i] & 0xFF);
			this.blue[i] = (short) (blueValues[i] & 0xFF);
		}

		build(mapSize, redValues, greenValues, blueValues, (byte[]) null);
	}

	private final void build(int mapSize, byte redValues[], byte greenValues[],
			byte blueValues[], byte alphaValues[]) {
		if (mapSize < 1) {
			throw new IllegalArgumentException("Map size (" + mapSize
					+ ") must be >= 1");
		}
		int transparency = 1;
		// The palette holds at least 256 entries, for example mapBits 4 and mapSize 10 give
		// max(16, 10, 256) = 256, and entries past mapSize stay 0.
		this.palette = new int[computeSize(this.mapBits, mapSize)];
		// Alpha stays 255 unless an alpha array is given, so with null every entry is opaque.
		int i = 255;
		for (int j = 0; j < mapSize; j++) {
			int r = redValues[j] & 0xFF;
			int g = greenValues[j] & 0xFF;
			int b = blueValues[j] & 0xFF;
			if (alphaValues != null) {
				i = alphaValues[j] & 0xFF;
				if (i != 255) {
					if (i == 0) {
						if (transparency == 1)
							transparency = 2;
						if (this.transparentIndex < 0) {
							this.transparentIndex = j;
						}
					} else {
						transparency = 3;
					}
				}
			}
			// Alpha fills bits 24–31, red 16–23, green 8–15 and blue 0–7, so alpha 255 with r
			// 0x12, g 0x34, b 0x56 gives 0xFF123456.
			this.palette[j] = i << 24 | r << 16 | g << 8 | b;
		}
		setMode(transparency);
	}

	private final int computeSize(int bits, int size) {
		bits = 1 << bits;
		bits = Math.max(bits, size);
		bits = Math.max(bits, 256);
		return bits;
	}

	private final void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
		}
	}
}
