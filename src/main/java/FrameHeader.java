/**
 * Holds a frame's column and row counts, pitch, offset, length, flags and payload bytes. All are
 * set once in the constructor and only read through getters, since there are no setters.
 */
public final class FrameHeader {
	private int columns = 0;
	private int rows = 0;
	private int pitch = 0;
	private int offset = 0;
	private int length = 0;
	private int flags = 0;
	private byte[] payload = null;

	public FrameHeader(int columns, int rows, int pitch, int offset,
			int length, int flags, byte[] payload) {
		// These defaults are overwritten at once by the parameter values below.
		this.columns = 0;
		this.rows = 0;
		this.pitch = 0;
		this.offset = 0;
		this.length = 0;
		this.flags = 0;
		this.payload = null;
		this.columns = columns;
		this.rows = rows;
		this.pitch = pitch;
		this.offset = offset;
		this.length = length;
		this.flags = flags;
		this.payload = payload;
	}

	public final int getColumns() {
		return columns;
	}

	public final int getOffset() {
		return offset;
	}

	public final int getRows() {
		return rows;
	}

	public final int getPitch() {
		return pitch;
	}

	public final int getLength() {
		return length;
	}

	public final int getFlags() {
		return flags;
	}

	/**
	 * Returns the same array the constructor stored, without a copy, so writes through it change
	 * this header's data.
	 */
	public final byte[] getPayload() {
		return payload;
	}

}
