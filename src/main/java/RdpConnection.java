/**
 * Drives a connection attempt. connect parses the size, sets the shared settings and wires a
 * TagDispatcher to a new SessionListener. It sends the logon and starts a thread whose run stays
 * in the dispatcher's processLoop, while the caller polls every 100 ms. The wait ends when the
 * session reports ready, when the loop ends and clears busy, or when cancel is called. awaitResult
 * joins that thread for the final error text.
 */
public final class RdpConnection implements Runnable {
	public static boolean active = false;
	public static boolean cancelled = false;
	private static Thread thread = null;
	private static String result = null;
	public boolean stopRequested = false;
	// Opens the session and waits for its first activation; null or the error text
	public static final String connect(String server, String user, String password, String domain, String size) {
		cancelled = false;
		result = null;
		ResourceLoader.sessionReady = false;
		ResourceLoader.logonComplete = false;
		try {
			// The size must look like "800x600"; without an 'x', indexOf returns -1, substring
			// throws, and the catch below reports text 79 with the exception message.
			int x = size.indexOf('x');
			AppSettings.desktopWidth = Integer.parseInt(size.substring(0, x).trim());
			AppSettings.desktopHeight = Integer.parseInt(size.substring(x + 1).trim());
			AppSettings.setColorDepth(8);
			AppSettings.memBltOrders = SessionConfig.bitmapCache;
			if (SessionConfig.localeId != 0) {
				AppSettings.keyboardLayoutId = SessionConfig.localeId;
			}
			ResourceLoader.session = new SessionListener(AppSettings.desktopWidth, AppSettings.desktopHeight);
			Session.userName = user;
			TagDispatcher sink = new TagDispatcher(new FragmentAssembler());
			Session.packetHandler = sink;
			sink.setListener(ResourceLoader.session);
			ResourceLoader.sink = sink;
			// Info flags: mouse, no Ctrl+Alt+Del, Unicode, maximized shell, logon notify, autologon with a password
			sink.connect(user, server, password.length() > 0 ? 0x7B : 0x73, domain, password, "", "");
			AppSettings.controller = new RdpConnection();
			ResourceLoader.busy = true;
			(thread = new Thread(AppSettings.controller)).start();
			while (!ResourceLoader.sessionReady && ResourceLoader.busy && !cancelled) {
				Thread.sleep(100L);
			}
			// On cancel, release sets stopRequested and disconnects, so the runner's resulting
			// exception is not reported as an error.
			if (cancelled) {
				ResourceLoader.release();
			}
			if (cancelled || ResourceLoader.sessionReady) {
				return null;
			}
			// The loop ended without readiness or cancel; the runner's recorded error is returned,
			// or text 80 when it recorded none.
			return result != null ? result : RdpMessages.getErrorText(80);
		}
		catch (Throwable ex) {
			ResourceLoader.release();
			return RdpMessages.getErrorText(79).concat(text(ex));
		}
	}
	public static final String awaitResult() {
		try {
			// If connect never started a thread, the NullPointerException is swallowed and the
			// stored result is returned.
			thread.join();
		}
		catch (Exception ex) {}
		return result;
	}
	public static final void cancel() {
		cancelled = true;
		ResourceLoader.release();
	}
	private static final String text(Throwable ex) {
		String message = ex.getMessage();
		return message != null ? message : ex.toString();
	}
	public final void run() {
		try {
			ResourceLoader.sink.processLoop(new boolean[1], new int[1]);
		}
		catch (Throwable ex) {
			// Exceptions after release or cancel count as an intended end and leave result
			// unchanged.
			if (!this.stopRequested && !cancelled) {
				result = RdpMessages.getErrorText(79).concat(text(ex));
			}
		}
		// Cleared on every exit, so connect's polling loop stops even when processLoop fails.
		ResourceLoader.busy = false;
	}
}
