/**
 * Holds the client's connection settings and shared session objects as static fields.
 * RdpConnection.connect overwrites the size, depth, cache and layout values before Session writes
 * them into its connect request.
 */
public final class AppSettings {
	public static int desktopWidth = 800;
	public static int desktopHeight = 600;
	public static int colorDepth = 8;
	/**
	 * Chooses the version word in the connect request: 0x80004 when true, 0x80001 when false.
	 */
	public static boolean extendedProtocol = true;
	public static int protocolMode = 0;
	public static boolean altPduType = true;
	public static boolean allowResize = false;
	public static boolean memBltOrders = true;
	public static boolean polygonOrders = false;
	// Written where the info packet holds the RDP5 performance flags: no wallpaper, drag, animations, themes, cursor shadow/settings
	public static int timeZoneBias = 0x6F;
	public static int keyboardLayoutId = 0x409;
	public static int renderMode = 0;
	/**
	 * Only the first 15 characters are sent, with the remaining slots zero-padded.
	 */
	public static String deviceName = "GooerMobile";
	public static String version = "1.0.3";
	public static long memoryBaseline = 0L;
	public static long memoryBudget = 0L;
	public static RdpConnection controller = null;
	public static Object session = null;
	public static Object imageCache = null;
	public static Object buffer = null;
	public static Session activeSession = null;
	public static final void setColorDepth(int depth) {
		colorDepth = depth;
	}
}
