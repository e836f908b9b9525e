final class AppContext
{

	private int state = 0;
	private Session session = null;
	private Counters queue = null;
	private ScanState buffer = null;
	private Cookies cookies = null;
	private ViewportState history = null;
	private ViewRect mailbox = null;
	private Clock clock = null;
	private StatsCounters counters = null;
	private SessionState options = null;
	private Tracker tracker = null;

	public AppContext()
	{
		state = 0;
		session = null;
		queue = null;
		buffer = null;
		cookies = null;
		history = null;
		mailbox = null;
		clock = null;
		counters = null;
		options = null;
		tracker = null;
		session = new Session();
		queue = new Counters();
		buffer = new ScanState();
		cookies = new Cookies();
		history = new ViewportState();
		mailbox = new ViewRect();
		clock = new Clock();
		counters = new StatsCounters();
		options = new SessionState();
		tracker = new Tracker();
	}

	public final int getState()
	{
		return(state);
	}

	public final void setState(int state)
	{
		this.state = state;
	}

	public final Session getSession()
	{
		return(session);
	}

	public final Counters getQueue()
	{
		return(queue);
	}

	public final ScanState getBuffer()
	{
		return(buffer);
	}

	public final Cookies getCookies()
	{
		return(cookies);
	}

	public final ViewportState getHistory()
	{
		return(history);
	}

	public final ViewRect getMailbox()
	{
		return(mailbox);
	}

	public final Clock getClock()
	{
		return(clock);
	}

	public final StatsCounters getCounters()
	{
		return(counters);
	}

	public final SessionState getOptions()
	{
		return(options);
	}

	public final Tracker getTracker()
	{
		return(tracker);
	}

	public final void resetAll()
	{
		session.reset();
		queue.reset();
		buffer.reset();
		cookies.reset();
		history.reset();
		mailbox.reset();
		clock.reset();
		counters.reset();
		options.reset();
		tracker.reset();
	}

}

/* @ J2ME @ */
