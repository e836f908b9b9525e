import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.BeforeClass;
import org.junit.Test;

/** Touch control, the drawn menu, Help, Mouse and Disconnect on the remote screen (xrdp's login window). */
public class RemoteControlTest {
	static final int UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6;

	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.startXrdp();
		Hosts.startGateway();
	}

	@Test
	public void touchDragsTheLoginWindowScrollsWithThePadAndTapsABarKey() throws Exception {
		RemoteScreenCanvas c = connect(null, 0);
		tap(c, 20, 200); // the first touch switches touch control on
		assertTrue(DisplayManager.worker.optionStore.hasKey("STYLUS"));
		c = reconnect(c); // next time touch control is on from the start
		int body = Phone.rgb(470, 300), desk = Phone.rgb(100, 300);
		c.pointerPressed(82, 16); // xrdp's title bar
		c.pointerDragged(74, 20);
		c.pointerDragged(66, 25);
		Thread.sleep(300);
		c.pointerReleased(66, 25);
		Thread.sleep(1500);
		Phone.desk("touch-dragged");
		// The two points swap colours: the window now covers x 100 and no longer x 470, so the
		// drag moved it left.
		assertEquals(desk, Phone.rgb(470, 300));
		assertEquals(body, Phone.rgb(100, 300));

		c.keyPressed('8'); // zoom in: the pad shows arrows
		Thread.sleep(1000);
		int y = (Integer) Phone.get(c, "viewY");
		Phone.shot(c, "touch-zoomed");
		tap(c, 104 + 31, 148 + 52); // the pad's down arrow
		Thread.sleep(800);
		Phone.shot(c, "touch-scrolled");
		// The down arrow scrolls the zoomed view, so viewY must grow.
		assertTrue("viewY " + y + " -> " + Phone.get(c, "viewY"), (Integer) Phone.get(c, "viewY") > y);

		c.keyPressed('#');
		Phone.shot(c, "touch-bar");
		// A copy is needed: comparing with the live array itself would always be equal.
		byte[] before = ResourceLoader.session.screen.pixels.clone();
		tap(c, 60, 215); // the bar's "#" key: typed into xrdp's password field
		Thread.sleep(1500);
		Phone.shot(c, "touch-bar-tapped");
		Phone.desk("touch-bar-tapped-desk");
		// A tap on a bar key hides the control bar and acts on the host.
		assertFalse(c.controlVisible);
		assertFalse(java.util.Arrays.equals(before, ResourceLoader.session.screen.pixels));
	}

	@Test
	public void menuKeyOpensTheDrawnMenuAndWithoutFullDesktopTheCommandsAreSoftKeys() throws Exception {
		RemoteScreenCanvas c = connect("Keys-1", SOFT1);
		c.keyPressed(SOFT1);
		Phone.shot(c, "menu-open");
		assertTrue(c.visible);
		c.keyPressed(DOWN); // Mouse -> ZoomIn
		c.keyPressed(FIRE);
		Thread.sleep(1000);
		assertFalse(c.visible);
		// ZoomIn from the drawn menu sets mode 2.
		assertEquals(2, c.fullImageMode);
		c.keyPressed('5');
		assertTrue(c.visible);
		c.keyPressed('5');
		assertFalse(c.visible);

		DisplayManager.worker.optionStore.putBoolean(GooerController.fullDeskKey, true); // Options: full desktop off
		c = reconnect(c);
		c.keyPressed('5');
		assertFalse(c.visible);
		// With full desktop off the commands are soft keys, so ZoomIn is pressed through the
		// screen's commands.
		Phone.command("ZoomIn");
		Thread.sleep(1000);
		assertEquals(2, c.fullImageMode);
	}

	@Test
	public void helpShowsTheHelpTextAndBackReturns() throws Exception {
		RemoteScreenCanvas c = connect(null, 0);
		Phone.menu(c, "Help");
		Phone.waitFor("Help", 3000);
		assertTrue(Phone.text(), Phone.text().contains("5 - menu"));
		Phone.command("Back");
		// Back must return to the same canvas, not a new session.
		assertSame(c, Phone.waitFor(RemoteScreenCanvas.class, 3000));
	}

	@Test
	public void mouseMenuClicksAtTheCursorAndReturns() throws Exception {
		RemoteScreenCanvas c = connect(null, 0);
		for (int i = 0; i < 3; i++) c.keyPressed(DOWN); // onto xrdp's Session box
		Thread.sleep(500);
		Phone.desk("mouse-before");
		byte[] before = ResourceLoader.session.screen.pixels.clone();
		Phone.menu(c, "Mouse");
		Phone.shot(c, "mouse-menu");
		assertTrue(c.visible);
		assertEquals("Left click", label(c, 0));
		assertEquals("Hold/release left button", label(c, 3));
		assertEquals("-", label(c, 5)); // Back (4) is a row of its own, the divider follows it
		// FIRE takes entry 0, Left click. Afterwards the drawn menu closes and entry 0 is Mouse
		// again.
		c.keyPressed(FIRE);
		Thread.sleep(1500);
		Phone.desk("mouse-clicked");
		assertFalse(c.visible);
		assertEquals("Mouse", label(c, 0));
		assertFalse(java.util.Arrays.equals(before, ResourceLoader.session.screen.pixels));
	}

	/** xrdp without sesman never logs a user on (no logon PDU): the logged-on state is the flag the logon PDU sets. */
	@Test
	public void disconnectWhenLoggedOnAsksFirst() throws Exception {
		RemoteScreenCanvas c = connect(null, 0);
		ResourceLoader.logonComplete = true;
		Phone.menu(c, "Disconnect");
		Phone.waitFor("SessNotClose", 3000);
		Phone.command("Cancel");
		assertSame(c, Phone.waitFor(RemoteScreenCanvas.class, 3000));
		Phone.menu(c, "Disconnect");
		Phone.waitFor("SessNotClose", 3000);
		Phone.command("Next");
		Phone.waitFor("GooerStart", 10000);
		assertFalse(ResourceLoader.busy);
	}

	@Test
	public void menuWrapsPastTheSeparatorAndDisconnectNotLoggedOnDoesNotAsk() throws Exception {
		RemoteScreenCanvas c = connect(null, 0);
		c.keyPressed('5');
		Phone.screenshot(c);
		c.keyPressed(UP); // from the first entry to the last: Help, not the separator line
		c.keyPressed(FIRE);
		Phone.waitFor("Help", 3000);
		Phone.command("Back");
		Phone.menu(c, "Disconnect");
		assertFalse(Phone.text(), Phone.text().contains("SessNotClose"));
		Phone.waitFor("GooerStart", 10000);
	}

	@Test
	public void padCentreTogglesTheMenuAndDraggingThePadMovesOnlyThePad() throws Exception {
		RemoteScreenCanvas c = connect(null, 0);
		tap(c, 20, 200);
		Phone.screenshot(c);
		tap(c, 135, 179); // the pad's centre in the fitted view
		assertTrue(c.visible);
		tap(c, 135, 179);
		assertFalse(c.visible);
		byte[] before = ResourceLoader.session.screen.pixels.clone();
		c.pointerPressed(135, 179);
		c.pointerDragged(100, 150);
		c.pointerReleased(100, 150);
		Thread.sleep(800);
		// The drag is 35 pixels to the left (135 to 100). 69 is 104 - 35, with 104 the pad x that
		// the taps above add their offsets to.
		assertEquals(69, Phone.get(Phone.get(c, "stylusHandler"), "imageX"));
		assertFalse(c.visible);
		// The framebuffer must be unchanged: dragging the pad sends nothing to the host.
		assertTrue(java.util.Arrays.equals(before, ResourceLoader.session.screen.pixels));
	}

	// ---- helpers ----

	static String label(RemoteScreenCanvas c, int i) throws Exception {
		return ((Command) ((Vector) Phone.get(c, "commands")).elementAt(i)).getLabel();
	}

	static boolean started;

	/** Starts the MIDlet once per JVM (a second start in one JVM does not reach the host); later tests disconnect
	 * the last session, then connect again with the options reset. */
	static RemoteScreenCanvas connect(String option, int value) throws Exception {
		// Later calls reuse the running MIDlet. If GooerStart isn't showing, they call
		// showDialog(7) and then wait for it.
		if (!started) {
			Phone.start(true);
			Phone.login("127.0.0.1", "" + Hosts.gatewayPort, Hosts.USER, Hosts.PASSWORD, true);
			started = true;
		} else if (!"GooerStart".equals(Phone.title(Phone.current()))) SessionConfig.screen.showDialog(7);
		Phone.waitFor("GooerStart", 10000);
		// These options are removed each time, so one test's touch, full desktop or key setting
		// doesn't carry into the next.
		for (String k : new String[] {"STYLUS", GooerController.fullDeskKey, "Keys-1"}) DisplayManager.worker.optionStore.removeKey(k);
		if (option != null) DisplayManager.worker.optionStore.putInt(option, value);
		return session();
	}

	static RemoteScreenCanvas session() throws Exception {
		javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) Phone.waitFor("GooerStart", 10000);
		// Waits up to 5 s for the host list to fill before picking entry 0.
		for (int i = 0; i < 100 && l.size() == 0; i++) Thread.sleep(50);
		Phone.select(0);
		Phone.waitFor("Choose your host", 10000);
		Phone.command("Connect");
		RemoteScreenCanvas c = Phone.waitFor(RemoteScreenCanvas.class, 20000);
		for (int i = 0; i < 200 && !c.ready; i++) Thread.sleep(50);
		Thread.sleep(1500);
		return c;
	}

	static RemoteScreenCanvas reconnect(RemoteScreenCanvas c) throws Exception {
		// Disconnect returns to GooerStart, where session() connects again with the options now
		// stored.
		Phone.menu(c, "Disconnect");
		return session();
	}

	static void tap(RemoteScreenCanvas c, int x, int y) {
		c.pointerPressed(x, y);
		c.pointerReleased(x, y);
	}

}
