/**
 * Client-side defaults that connect reads; a zero localeId leaves the AppSettings keyboard layout
 * unchanged.
 */
public final class SessionConfig {
	public static int defaultPort = 3389;
	public static int localeId = 0x409;
	public static boolean bitmapCache = true;
	public static RemoteScreenCanvas screen = null;
}
