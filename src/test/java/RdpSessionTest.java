import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** The RDP session with xrdp, reached through the gateway stand-in as the user would. */
public class RdpSessionTest {
	// xrdp's colours at 8 bits (3-3-2 palette): ls_top_window_bg_color 009cb5 and ls_bg_color dedede
	static final int DESKTOP = 0x0092aa, WINDOW = 0xdbdbff;

	@BeforeClass
	public static void hosts() throws Exception {
		// xrdp must start first: startGateway reads Hosts.xrdpPort to map the host "desk".
		Hosts.startXrdp();
		Hosts.startGateway();
	}

	@Test
	public void connectShowsTheLoginWindowOfTheHostFitted() throws Exception {
		RemoteScreenCanvas c = connect();
		int[] px = Phone.screenshot(c);
		Phone.shot(c, "connect");
		Phone.desk("connect-desktop");
		// The test expects view mode 0, the whole desktop fitted to the canvas.
		assertEquals(0, c.fullImageMode);
		// the 350x430 window centred on 640x480: (145,25)-(495,455)
		assertEquals(DESKTOP, Phone.rgb(140, 240));
		assertEquals(WINDOW, Phone.rgb(150, 240));
		assertEquals(WINDOW, Phone.rgb(490, 240));
		assertEquals(DESKTOP, Phone.rgb(500, 240));
		// the phone shows the whole desktop fitted to 176x220
		assertEquals(Integer.toHexString(DESKTOP), Integer.toHexString(px[110 * 176 + 30] & 0xffffff));
		assertEquals(Integer.toHexString(WINDOW), Integer.toHexString(px[110 * 176 + 50] & 0xffffff));
		assertEquals(Integer.toHexString(DESKTOP), Integer.toHexString(px[110 * 176 + 145] & 0xffffff));
	}

	@Test
	public void mouseKeysMoveClickDoubleClickRightClickAndHold() throws Exception {
		RemoteScreenCanvas c = connect();
		// Snapshots of the username field, password field and OK button before any input; later
		// checks compare against them.
		int[] user = region(256, 272, 208, 18), pass = region(256, 298, 208, 18), ok = region(287, 395, 85, 30);
		moveTo(c, 360, 281);
		key(c, '1');
		Thread.sleep(1500);
		Phone.desk("mouse-click");
		assertFalse("the caret left the password field", Arrays.equals(pass, region(256, 298, 208, 18)));
		assertFalse("the caret is in the username field", Arrays.equals(user, region(256, 272, 208, 18)));
		moveTo(c, 330, 410);
		// The first '6' presses and holds the button over OK; the second, after moving to
		// (330,360), releases it off the button, so the session must still be running.
		key(c, '6');
		Thread.sleep(1500);
		Phone.desk("mouse-hold");
		int[] held = region(287, 395, 85, 30);
		assertFalse("OK is pressed", Arrays.equals(ok, held));
		moveTo(c, 330, 360);
		key(c, '6');
		Thread.sleep(1500);
		assertFalse("OK is released away from it", Arrays.equals(held, region(287, 395, 85, 30)));
		assertTrue("the session goes on", ResourceLoader.busy);
		moveTo(c, 360, 307);
		// Per the assertion, a right click on the password field leaves its pixels as they were.
		key(c, '3');
		Thread.sleep(1500);
		assertTrue("the right click landed on the password field", Arrays.equals(pass, region(256, 298, 208, 18)));
		moveTo(c, 360, 281);
		key(c, '2');
		Thread.sleep(1500);
		Phone.desk("mouse-double");
		assertFalse("the double click landed on the username field", Arrays.equals(pass, region(256, 298, 208, 18)));
	}

	@Test
	public void zoomInAndOutAndScrollAtOneToOne() throws Exception {
		RemoteScreenCanvas c = connect();
		// From the fitted mode, '8' steps to mode 2, then to mode 1; assertView checks the canvas
		// shows the desktop at that scale.
		key(c, '8');
		waitMode(c, 2);
		Phone.shot(c, "zoom-2");
		assertView(c, 2);
		key(c, '8');
		waitMode(c, 1);
		Phone.shot(c, "zoom-1");
		assertView(c, 1);
		int x = get(c, "viewX");
		key(c, '*');
		assertEquals(1, c.mode);
		// Scrolls toward whichever side has room: with viewX 100 it presses LEFT and expects 56;
		// with viewX 0 it presses RIGHT and expects 44.
		key(c, c.getKeyCode(x > 0 ? Canvas.LEFT : Canvas.RIGHT));
		for (int i = 0; i < 100 && get(c, "viewX") == x; i++) Thread.sleep(50);
		Thread.sleep(500);
		assertEquals(x + (x > 0 ? -44 : 44), get(c, "viewX"));
		Phone.shot(c, "zoom-1-scrolled");
		assertView(c, 1);
		// From mode 1, '9' steps back to mode 2 and then to the fitted mode 0.
		key(c, '9');
		waitMode(c, 2);
		key(c, '9');
		waitMode(c, 0);
	}

	@Test
	public void rightOrientationShowsTheDesktopTurned() throws Exception {
		start();
		Phone.command("Options");
		Phone.waitFor("Options", 5000);
		// Entry 5 of the Options list opens the "Orient" form; choice 1 of its first item is the
		// right orientation.
		Phone.select(5);
		Phone.waitFor("Orient", 5000);
		((javax.microedition.lcdui.Choice) ((javax.microedition.lcdui.Form) Phone.current()).get(0)).setSelectedIndex(1, true);
		Phone.command("Save");
		Phone.waitFor("Options", 5000);
		Phone.command("Back");
		Phone.waitFor("GooerStart", 5000);
		// The phone already shows GooerStart, so connect(false) skips a second start.
		RemoteScreenCanvas c = connect(false);
		Phone.shot(c, "rotated");
		Phone.desk("rotated-desktop");
		PixelBuffer s = ResourceLoader.session.screen;
		// The turned session asks for a 480x640 desktop.
		assertEquals("480x640", s.width + "x" + s.height);
		int[] px = Phone.screenshot(c);
		int bad = 0;
		for (int y = 0; y < 220; y += 7)
			for (int x = 0; x < 176; x += 5)
				if ((px[y * 176 + x] & 0xffffff) != Phone.rgb(y * 480 / 220, 639 - x * 640 / 176)) bad++;
		assertTrue(bad + " pixels differ", bad < 20);
	}

	@Test
	public void disconnectFromTheMenuReturnsToTheListAndTrafficShowsTheSession() throws Exception {
		RemoteScreenCanvas c = connect();
		// commands is declared on CommandMenu, so the field is looked up there; each command of
		// priority 20 is invoked, which the test expects to end the session.
		for (Object m : (java.util.Vector) field(CommandMenu.class, "commands").get(c))
			if (((javax.microedition.lcdui.Command) m).getPriority() == 20) c.commandAction((javax.microedition.lcdui.Command) m, c);
		Phone.waitFor("GooerStart", 10000);
		assertFalse(ResourceLoader.busy);
		Phone.command("Traffic");
		Phone.waitFor("Traffic", 5000);
		String t = Phone.text();
		// The Traffic screen must show a LastSess entry with two non-zero amounts, the first in
		// KB, the second in KB or B.
		assertTrue(t, t.matches("(?s).*LastSess:\\s+\\S+ - [1-9][\\d.]* KB\\s+\\S+ - [1-9][\\d.]* K?B\\s*"));
	}

	@Test
	public void refusedHostEndsInTheErrorPageAndCancelEndsTheAttempt() throws Exception {
		start();
		Phone.select(0);
		Phone.waitFor("Choose your host", 10000);
		// Host 1 is "closed", mapped by Hosts to a loopback port where nothing listens.
		Phone.select(1);
		Phone.command("Connect");
		Phone.waitFor("Error", 20000);
		String t = Phone.text();
		assertTrue(t, t.contains(RdpMessages.getErrorText(79)));
		String labels = "";
		for (Object m : (java.util.Vector) Phone.call(Phone.current(), "getCommands")) labels += ((javax.microedition.lcdui.Command) m).getLabel() + ";";
		assertTrue(labels, labels.contains("Reconnect;") && labels.contains("Close;") && labels.contains("Details;"));
		int xrdp = Hosts.xrdpPort, gateway = Hosts.gatewayPort;
		// A socket that accepts but never answers plays xrdp; a new gateway maps "desk" to it, so
		// the connection stalls after accept() and Cancel must end it.
		try (ServerSocket silent = new ServerSocket(0)) {
			Hosts.xrdpPort = silent.getLocalPort();
			Hosts.startGateway();
			start();
			Phone.select(0);
			Phone.waitFor("Choose your host", 10000);
			Phone.command("Connect");
			silent.accept();
			Phone.waitFor("Connection", 5000);
			Phone.command("Cancel");
			Phone.waitFor("GooerStart", 10000);
			// Polls up to 5 s for RdpConnection.active to clear before asserting.
			for (int i = 0; i < 100 && RdpConnection.active; i++) Thread.sleep(50);
			assertFalse(RdpConnection.active);
		} finally {
			Hosts.xrdpPort = xrdp;
			Hosts.gatewayPort = gateway;
		}
	}

	@Test
	public void encryptedSessionWithXrdpAtCryptLevelHigh() throws Exception {
		int xrdp = Hosts.xrdpPort, gateway = Hosts.gatewayPort;
		try {
			// The setting replaces the crypt_level line of the ini; a new gateway is needed so
			// "desk" points at this xrdp's port.
			Hosts.startXrdp("crypt_level=high");
			Hosts.startGateway();
			RemoteScreenCanvas c = connect();
			Phone.shot(c, "encrypted");
			assertEquals(DESKTOP, Phone.rgb(140, 240));
			assertEquals(WINDOW, Phone.rgb(150, 240));
			int[] user = region(256, 272, 208, 18);
			moveTo(c, 360, 281);
			key(c, '1');
			Thread.sleep(1500);
			assertFalse("the click landed", Arrays.equals(user, region(256, 272, 208, 18)));
		} finally {
			Hosts.xrdpPort = xrdp;
			Hosts.gatewayPort = gateway;
		}
	}

	/** Empty copies write nothing, and a channel message in two fragments comes out whole. */
	@Test
	public void emptyCopiesAndFragmentsJoin() throws Exception {
		// A zero-length string and a zero-length copy into a 4-byte stream must not throw.
		ByteArrayStream s = new ByteArrayStream(4);
		s.writeString("", 0);
		s.copyTo(new byte[0], 0, 0, 0);
		assertArrayEquals(new byte[] {1, 2, 3}, FragmentAssembler.mergeFragments(new byte[] {1, 2}, new byte[] {3}));
	}

	/** A compressed tile at 16 bits is passed over whole: the 8-bit tile after it is drawn where it belongs. */
	@Test
	public void bitmapUpdateSkipsACompressedTileOfAnotherDepth() throws Exception {
		ByteArrayStream s = new ByteArrayStream(64);
		for (int v : new int[] {2, 0, 0, 1, 0, 2, 1, 16, 0x401, 5}) s.writeShort(v); // two tiles; (0,0)-(1,0) at 16 bits, 5 bytes compressed
		// Leaves room for the 5 compressed bytes of the first tile, which the decoder must step
		// over.
		s.skip(5);
		for (int v : new int[] {10, 10, 13, 10, 4, 1, 8, 0, 4}) s.writeShort(v); // (10,10)-(13,10) at 8 bits, raw
		for (int v : new int[] {7, 8, 9, 10}) s.writeByte(v);
		// Rewinds to the start so decodeTiles reads both tiles from the first count field.
		s.flip();
		s.setPosition(0);
		ProtocolSession p = new ProtocolSession(new FragmentAssembler());
		SessionListener l = new SessionListener(32, 16);
		p.setListener(l);
		// The colour depth is saved and set back after decoding, so any change made while decoding
		// does not reach later tests.
		int depth = AppSettings.colorDepth;
		try {
			p.decodeTiles(s);
		} finally {
			AppSettings.setColorDepth(depth);
		}
		// Offset of desktop pixel (10,10) in the 32x16 screen, where the raw tile's four bytes
		// must land.
		int at = 10 * l.screen.stride + 10;
		assertArrayEquals(new byte[] {7, 8, 9, 10}, Arrays.copyOfRange(l.screen.pixels, at, at + 4));
	}

	/** A start of the phone with the login for this class's gateway. The record stores of an earlier start in this JVM
	 * may still be there (Phone.start(true) does not clear them here), so the login is set through "Login Setting"; the last run's screen is forgotten. */
	static void start() throws Exception {
		Phone.start(true);
		Phone.login("127.0.0.1", "" + Hosts.gatewayPort, Hosts.USER, Hosts.PASSWORD, true);
		Phone.waitFor("GooerStart", 5000);
	}

	/** Phone.connect from start(): Login, Connect on "desk", the remote screen once xrdp's window is drawn. */
	static RemoteScreenCanvas connect() throws Exception {
		return connect(true);
	}

	static RemoteScreenCanvas connect(boolean start) throws Exception {
		if (start) start();
		Phone.select(0);
		Phone.waitFor("Choose your host", 10000);
		Phone.command("Connect");
		RemoteScreenCanvas c = Phone.waitFor(RemoteScreenCanvas.class, 20000);
		// Waits up to 200 x 50 ms for ready, then 1.5 s more for xrdp's window to be drawn.
		for (int i = 0; i < 200 && !c.ready; i++) Thread.sleep(50);
		Thread.sleep(1500);
		return c;
	}

	static void assertView(RemoteScreenCanvas c, int scale) throws Exception {
		int[] px = Phone.screenshot(c);
		// Canvas (x,y) must match desktop (vx + x*scale, vy + y*scale); fewer than 20 of the 1152
		// samples may differ.
		int vx = get(c, "viewX"), vy = get(c, "viewY"), bad = 0;
		for (int y = 0; y < 220; y += 7)
			for (int x = 0; x < 176; x += 5)
				if ((px[y * 176 + x] & 0xffffff) != Phone.rgb(vx + x * scale, vy + y * scale)) bad++;
		assertTrue(bad + " pixels differ at " + vx + "," + vy + " x" + scale, bad < 20);
	}

	static void waitMode(RemoteScreenCanvas c, int m) throws Exception {
		// Polls up to 5 s until the mode matches and no redraw is pending, then gives painting 300
		// ms.
		for (int i = 0; i < 100 && (c.fullImageMode != m || get(c, "needsRedraw") != 0); i++) Thread.sleep(50);
		Thread.sleep(300);
		assertEquals(m, c.fullImageMode);
	}

	static int[] region(int x, int y, int w, int h) {
		int[] r = new int[w * h];
		// Row-major: index i is column i % w, row i / w.
		for (int i = 0; i < r.length; i++) r[i] = Phone.rgb(x + i % w, y + i / w);
		return r;
	}

	static void key(Canvas c, int k) throws Exception {
		// keyPressed and keyReleased are called by reflection, since they may not be public on the
		// canvas.
		Phone.call(c, "keyPressed", k);
		Phone.call(c, "keyReleased", k);
	}

	/** Presses the arrow keys until the cursor is over the desktop point (x, y) of the fitted view. */
	static void moveTo(RemoteScreenCanvas c, int x, int y) throws Exception {
		for (int i = 0; i < 400; i++) {
			// The target in cursor space scales the desktop point by the view size: with viewWidth
			// 176, x 360 gives 99; dx is closed before dy.
			int dx = x * get(c, "viewWidth") / 640 - get(c, "cursorX"), dy = y * get(c, "viewHeight") / 480 - get(c, "cursorY");
			if (dx == 0 && dy == 0) return;
			int g = dx != 0 ? (dx < 0 ? Canvas.LEFT : Canvas.RIGHT) : dy < 0 ? Canvas.UP : Canvas.DOWN;
			// Closer than two moveStep units and in the same direction as the last press, the next
			// press waits 550 ms first.
			if (Math.abs(dx != 0 ? dx : dy) < get(c, "moveStep") * 2 && get(c, "lastDirection") == g) Thread.sleep(550);
			key(c, c.getKeyCode(g));
		}
		// After 400 presses without reaching the target the test fails.
		fail("cursor did not reach " + x + "," + y);
	}

	static Field field(Class c, String name) throws Exception {
		// Looks only in the given class, not its superclasses.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int get(Object o, String name) throws Exception {
		Field f = field(RemoteScreenCanvas.class, name);
		// Boolean fields are read as 1 or 0, so waitMode can compare needsRedraw with 0.
		return f.getType() == boolean.class ? (f.getBoolean(o) ? 1 : 0) : f.getInt(o);
	}

}
