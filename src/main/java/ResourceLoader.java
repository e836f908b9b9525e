/**
 * Shares the live session objects and status flags between connect, its runner thread and the
 * screen. release disconnects but keeps the objects, while stop also tells the screen to stop and
 * drops them.
 */
public final class ResourceLoader {
	public static SessionListener session = null;
	public static ProtocolSession sink = null;
	public static boolean busy = false;
	public static boolean sessionReady = false;
	public static boolean logonComplete = false;
	// Ends the session on purpose: the runner reports no error for it
	public static final void release() {
		if (AppSettings.controller != null) {
			AppSettings.controller.stopRequested = true;
		}
		try {
			if (sink != null) {
				sink.disconnect();
			}
		}
		catch (Exception ex) {}
	}
	public static final void stop() {
		release();
		if (SessionConfig.screen != null) {
			SessionConfig.screen.stopMsg = true;
			SessionConfig.screen = null;
		}
		sink = null;
		session = null;
	}
}
