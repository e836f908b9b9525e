/**
 * Holds four plain int counters on top of ScanState, each with a getter and setter, and clears
 * them together with the inherited state.
 */
public final class StatsCounters extends ScanState
{

	private int count2 = 0;
	private int size = 0;
	private int capacity = 0;
	private int mark = 0;

	public StatsCounters()
	{
		count2 = 0;
		size = 0;
		capacity = 0;
		mark = 0;
	}

	public final int getCount2()
	{
		return(count2);
	}

	public final int getSize()
	{
		return(size);
	}

	public final int getCapacity()
	{
		return(capacity);
	}

	public final int getMark()
	{
		return(mark);
	}

	public final void setCount2(int count2)
	{
		this.count2 = count2;
	}

	public final void setSize(int size)
	{
		this.size = size;
	}

	public final void setCapacity(int capacity)
	{
		this.capacity = capacity;
	}

	public final void setMark(int mark)
	{
		this.mark = mark;
	}

	public final void reset()
	{
		// The base state is cleared first, then all four counters return to zero, matching a new
		// instance.
		super.reset();
		count2 = 0;
        size = 0;
        capacity = 0;
        mark = 0;
	}

}

/* @ J2ME @ */
