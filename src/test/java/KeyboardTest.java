import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** Keyboard input reaches the remote desktop (xrdp's login window, through the gateway). */
public class KeyboardTest {
	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.startXrdp();
		Hosts.startGateway();
	}

	@Test
	public void keyboardDialogTypesTextIntoTheFocusedField() throws Exception {
		RemoteScreenCanvas c = connect();
		int[] expected = reference("Ab1 xyz");
		c.keyPressed(Canvas.KEY_NUM0);
		Phone.waitFor(TextBox.class, 3000).setString("Ab1 xyz");
		Phone.command("Send");
		assertArrayEquals(expected, field("dialog"));
	}

	@Test
	public void insertedKeysActOnTheRemoteSide() throws Exception {
		RemoteScreenCanvas c = connect();
		int[] expected = reference("abcd", 1);
		Phone.menu(c, "Keyboard");
		Phone.waitFor(TextBox.class, 3000).setString("abdd#Backspace");
		Phone.command("InsertKey");
		Phone.waitFor(javax.microedition.lcdui.List.class, 3000);
		assertEquals("Left", Phone.text().split("\n")[11]);
		Phone.select(10);
		Phone.command("Cancel");
		TextBox t = Phone.waitFor(TextBox.class, 3000);
		assertEquals("abdd#Backspace#Left", t.getString());
		t.setString(t.getString() + "c");
		Phone.command("Send");
		assertArrayEquals(expected, field("insert"));
	}

	@Test
	public void shortcutsSendModifierKeyAndRelease() throws Exception {
		RemoteScreenCanvas c = connect();
		int[] expected = reference("a");
		// The spy is installed after reference(), so only the keys the shortcut queues are
		// recorded.
		Vector sent = spy(c);
		c.keyPressed(Canvas.KEY_NUM4);
		Phone.waitFor("SendSC", 3000);
		Phone.select(4); // Select all (Ctrl+A)
		assertArrayEquals(expected, field("shortcut")); // xrdp's edit box ignores Ctrl
		assertEquals("[+1d, +1e, -1e, -1d]", sent.toString());
	}

	@Test
	public void directInputSendsKeysAndTheBarAddsModifiers() throws Exception {
		RemoteScreenCanvas c = connect();
		int[] expected = reference("ab1C");
		Phone.menu(c, "DirIn");
		c.keyPressed('a');
		c.keyPressed('b');
		c.keyPressed('1');
		c.keyPressed('#'); // the bar ends with Ctrl, Alt, Shift, F 1-12 and starts again
		for (int i = 0; i < 2; i++) {
			c.keyPressed(c.getKeyCode(Canvas.LEFT));
			Phone.shot(c, "kb-bar");
		}
		c.keyPressed(Canvas.KEY_NUM5);
		Phone.shot(c, "kb-shift");
		c.keyPressed('c');
		assertArrayEquals(expected, field("direct"));
	}

	@Test
	public void everyKeyNameSendsOneKeyAndCombinationsHoldTheirModifiers() {
		TextKeyEncoder e = new TextKeyEncoder();
		java.util.HashSet<String> seen = new java.util.HashSet<String>();
		for (int k = 0; k < e.keyNames.length; k++) {
			if (e.keyCodes[k] < 0) continue; // Ctrl+Alt+Del, Win and the function key list: below
			String s = keys(e.encodeText("#" + e.keyNames[k], false));
			// Each key name must give one press and release of a single code. That code must not
			// be the pair +35 -35, and no other name may have given it.
			assertTrue(e.keyNames[k] + ": " + s, s.matches("\\+(\\w+) -\\1") && !s.equals("+35 -35") && seen.add(s));
		}
		for (int f = 1; f <= 12; f++) {
			String s = keys(e.encodeText(f < 10 ? "#F0" + f : "#F" + f, false));
			assertTrue("F" + f + ": " + s, s.matches("\\+(\\w+) -\\1") && seen.add(s));
		}
		assertEquals("+1d +2a +1 -1 -2a -1d", keys(e.encodeText("#Ctrl#Shift#Escape", false)));
		assertEquals("+1d +38 +d3 -d3 -38 -1d", keys(e.encodeText("#ctrl+alt+del", false)));
		assertEquals("+1d +1 -1 -1d", keys(e.encodeText("#Win", false)));
		assertEquals("+2a +4 -4 -2a +1e -1e", keys(e.encodeText("##a", true)));
		assertEquals(keys(e.encodeText("##quit", false)), keys(e.encodeText("#quit", false))); // no key name: '#' and the word
	}

	@Test
	public void theKeyboardDialogFollowsTheLayoutOfTheSession() {
		int id = AppSettings.keyboardLayoutId;
		// keyboardLayoutId is static. Each encoder here is made after setting it, and finally
		// restores the old value for later tests.
		try {
			AppSettings.keyboardLayoutId = 0x407; // German: Y and Z swapped
			TextKeyEncoder de = new TextKeyEncoder();
			assertEquals("+15 -15 +2c -2c +28 -28", keys(de.encodeText("zy\u2019", true)));
			assertEquals("+2c -2c +15 -15", keys(de.encodeText("zy", false)));
			assertEquals("+1d +38 +10 -10 -38 -1d", keys(de.encodeText("@", true))); // AltGr+Q: Ctrl and Alt
			AppSettings.keyboardLayoutId = 0x409;
			assertEquals("+2c -2c +15 -15", keys(new TextKeyEncoder().encodeText("zy", true)));
		} finally {
			AppSettings.keyboardLayoutId = id;
		}
	}

	static String keys(short[] codes) {
		StringBuffer b = new StringBuffer();
		// codes holds pairs: 0 for a press (anything else for a release), then the code. Only the
		// code's low byte is printed, and null gives an empty result.
		for (int i = 0; codes != null && i < codes.length; i += 2)
			b.append(b.length() > 0 ? " " : "").append(codes[i] == 0 ? '+' : '-').append(Integer.toHexString(codes[i + 1] & 0xFF));
		return b.toString();
	}

	static RemoteScreenCanvas last;

	static RemoteScreenCanvas connect() throws Exception {
		return last = Phone.connect();
	}

	/** The username field of xrdp's login window (ls_input_* of stubs/xrdp.ini, window centred on 640x480), focused,
	 * emptied and given this text as Unicode key events: what the field shows with that text. */
	static int[] reference(String text) throws Exception {
		return reference(text, 0);
	}

	/** As above, with the caret moved this many characters to the left. */
	static int[] reference(String text, int left) throws Exception {
		click(360, 281);
		raw(0x4F | 0x80);
		for (int i = 0; i < 16; i++) raw(0x0E);
		for (char ch : text.toCharArray()) {
			// Type 5 events carry the character itself. The second event, with 0x8000, is its
			// release.
			ResourceLoader.sink.sendInput(0, 5, 0, ch, 0);
			ResourceLoader.sink.sendInput(0, 5, 0x8000, ch, 0);
		}
		for (int i = 0; i < left; i++) raw(0x4B | 0x80);
		int[] f = field("reference");
		raw(0x4F | 0x80);
		for (int i = 0; i < text.length(); i++) raw(0x0E);
		field("empty");
		return f;
	}

	static void raw(int sc) {
		// Bit 0x80 of sc becomes flag 0x100 and is cut from the code, and 0xC000 is added for the
		// release. For example, 0x4F|0x80 sends code 0x4F with 0x100, then with 0xC100.
		int f = (sc & 0x80) != 0 ? 0x100 : 0;
		ResourceLoader.sink.sendInput(0, 4, f, sc & 0x7F, 0);
		ResourceLoader.sink.sendInput(0, 4, f | 0xC000, sc & 0x7F, 0);
	}

	static void click(int x, int y) {
		ResourceLoader.sink.sendInput(0, 0x8001, 0x9000, x, y);
		ResourceLoader.sink.sendInput(0, 0x8001, 0x1000, x, y);
	}

	/** The username field's pixels once they stop changing; the remote screen is saved to target/kb-NAME.png. */
	static int[] field(String name) throws Exception {
		int[] last = null;
		// Samples every 200 ms, up to 50 times (10 s). It stops once two samples in a row match
		// after at least five, and if the field never settles the last sample is returned.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(200);
			PixelBuffer s = ResourceLoader.session.screen;
			int[] f = new int[206 * 17];
			// The region is 206x17 pixels from (257,273), turned into RGB through the palette. The
			// byte is masked to 0-255 first.
			for (int y = 0; y < 17; y++)
				for (int x = 0; x < 206; x++) f[y * 206 + x] = s.palette[s.pixels[(273 + y) * s.stride + 257 + x] & 255];
			if (last != null && java.util.Arrays.equals(f, last) && i > 3) break;
			last = f;
		}
		Phone.desk("kb-" + name);
		return last;
	}

	/** Records the key events (type 4) the canvas queues for the remote side, as "+1d" (press) / "-1d" (release). */
	static Vector spy(RemoteScreenCanvas c) throws Exception {
		final Vector sent = new Vector();
		Field f = RemoteScreenCanvas.class.getDeclaredField("eventQueue");
		f.setAccessible(true);
		f.set(c, new Vector() {
			public synchronized void addElement(Object o) {
				PortQueue e = (PortQueue) o;
				// Flag 0x100 shifted right by one sets bit 0x80 of the printed code, so an
				// extended key shows as, e.g., "+cf" (0x4F|0x80).
				if (e.type == 4) sent.addElement(((e.flags & 0x8000) != 0 ? "-" : "+") + Integer.toHexString(e.x | (e.flags & 0x100) >> 1));
				super.addElement(o);
			}
		});
		return sent;
	}
}
