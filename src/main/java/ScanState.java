/**
 * Adds a count, an index and a PacketHeader to the inherited counters. reset clears the inherited
 * state, zeros count and index, and resets the existing header in place instead of replacing it.
 */
public class ScanState extends Counters {
	private int count = 0;
	private int index = 0;
	private PacketHeader state = null;

	public ScanState() {
		count = 0;
		index = 0;
		state = null;
		state = new PacketHeader();
	}

	public final int getCount() {
		return count;
	}

	public final int getIndex() {
		return index;
	}

	public final PacketHeader getState() {
		return state;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public void reset() {
		super.reset();
		count = 0;
		index = 0;
		state.reset();
	}

}
