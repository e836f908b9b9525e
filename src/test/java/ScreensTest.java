/*
 * Drives the main program's screens through the headless phone, against the xrdp host and gateway
 * that the class setup starts once. Each test begins with a fresh start, acts on the current
 * screen through Phone commands, selections and typed fields, and then checks screen text, stored
 * options or the live session. The static helpers at the end hold the shared steps: logging in,
 * editing the default connection, opening an Options page and saving it. Restarts use
 * Phone.start(false), so they see what earlier steps stored.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens of the main program, worked through GooerMobileEntry in the Headless phone. */
public class ScreensTest {
	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.startXrdp();
		Hosts.startGateway();
	}

	@Test
	public void firstStartAsksForTheLoginAndASecondStartReadsItBack() throws Exception {
		// start(true) is the first start, which asks for the login; the start(false) below must
		// then read the saved host, port and password back.
		Phone.start(true);
		Phone.shot(Phone.waitFor(DisplayProbe.class, 3000), "splash");
		Phone.login("127.0.0.1", "7901", "demo", "secret", true);
		Phone.waitFor("GooerStart", 5000);
		Phone.command("Login Setting");
		Phone.waitFor("Gooer Login Setting", 3000);
		Phone.command("Cancel");
		Phone.waitFor("GooerStart", 3000);
		Phone.start(false);
		Phone.waitFor("GooerStart", 10000);
		assertEquals("127.0.0.1", GooerController.serverHost);
		assertEquals("7901", GooerController.serverPort);
		assertEquals("secret", GooerController.password);
	}

	@Test
	public void aPasswordNotSavedIsAskedForAgain() throws Exception {
		Phone.start(true);
		// The last argument false leaves the password unsaved, so the restart must return to Login
		// Setting with the user name filled and the password empty.
		Phone.login("127.0.0.1", "7901", "demo", "secret", false);
		Phone.waitFor("GooerStart", 5000);
		Phone.start(false);
		Phone.waitFor("Gooer Login Setting", 10000);
		assertTrue(Phone.text(), Phone.text().contains("username: demo\npassword: \n"));
	}

	@Test
	public void connectionSettingIsStoredEncipheredAndComesBack() throws Exception {
		firstStart();
		assertEquals("GooerStart\nLogin Gooer", Phone.text());
		editConnection("bob", "pw1", "dom");
		Phone.start(false);
		Phone.waitFor("GooerStart", 10000);
		assertEquals("bob pw1 dom", connection());
		java.util.Vector ids = new java.util.Vector(), records = new java.util.Vector();
		// Reads the raw "GooerStart" store: the profile must be a single record, and none of the
		// three typed values may appear in it as plain text.
		new RecordSettings("GooerStart", 1000).getSortedValues(ids, records);
		String stored = records.toString();
		assertEquals(stored, 1, records.size());
		assertFalse(stored, stored.contains("bob") || stored.contains("pw1") || stored.contains("dom"));
	}

	@Test
	public void aPresetDesktopSizeReachesTheHostAndTrafficCountsTheSession() throws Exception {
		firstStart();
		openOption(0);
		((ChoiceGroup) form().get(0)).setSelectedIndex(1, true); // 800x600
		Phone.command("Save");
		Phone.waitFor("Options", 3000);
		Phone.command("Back");
		Phone.waitFor("GooerStart", 3000);
		Phone.select(0);
		Phone.waitFor("Choose your host", 10000);
		Phone.command("Connect");
		RemoteScreenCanvas c = Phone.waitFor(RemoteScreenCanvas.class, 20000);
		for (int i = 0; i < 200 && !c.ready; i++) Thread.sleep(50);
		Thread.sleep(1500);
		Phone.shot(c, "preset-800x600");
		PixelBuffer s = ResourceLoader.session.screen;
		// The remote screen buffer must have the preset size, which shows the choice reached the
		// host.
		assertEquals(800 + "x" + 600, s.width + "x" + s.height);
		c.keyPressed('5'); // the drawn menu, up from Mouse to Disconnect
		c.keyPressed(-1);
		c.keyPressed(-1);
		c.keyPressed(-5);
		Phone.waitFor("GooerStart", 10000);
		Phone.command("Traffic");
		Phone.waitFor("Traffic", 3000);
		String t = Phone.text();
		// After a session, no traffic counter may still read zero.
		assertFalse(t, t.contains("- 0 B"));
		Phone.command("Clear");
		Thread.sleep(300);
		// Clear must zero exactly four counters; split with limit -1 keeps trailing empty pieces,
		// so the piece count minus one is the number of matches.
		assertEquals(4, Phone.text().split("- 0 B", -1).length - 1);
		Phone.command("Back");
		Phone.waitFor("GooerStart", 3000);
	}

	@Test
	public void everyOptionsPageOpensAndSavesItsValue() throws Exception {
		firstStart();
		openOption(0);
		((ChoiceGroup) form().get(0)).setSelectedIndex(5, true);
		Phone.type(1, "1000x700");
		save();
		openOption(1);
		((ChoiceGroup) form().get(0)).setSelectedIndex(0, false);
		((ChoiceGroup) form().get(1)).setSelectedIndex(0, true);
		save();
		openOption(2);
		assertEquals("English (US)", ((ChoiceGroup) form().get(0)).getString(((ChoiceGroup) form().get(0)).getSelectedIndex()));
		((ChoiceGroup) form().get(0)).setSelectedIndex(2, true);
		save();
		openOption(3);
		Phone.type(0, "pin");
		Phone.type(1, "pin");
		save();
		openOption(6);
		((ChoiceGroup) form().get(0)).setSelectedIndex(0, false);
		save();
		RecordSettings o = DisplayManager.worker.optionStore;
		// Unchecking item 0 on page 6 stores FullDesk as 1; the page 5 change below resets it to
		// 0, as the final string shows.
		assertEquals(1, o.getInt("FullDesk"));
		openOption(5);
		((ChoiceGroup) form().get(0)).setSelectedIndex(1, true); // turning the desktop on its side needs the full desktop
		save();
		openOption(4);
		assertTrue(Phone.text(), Phone.text().startsWith("Keys\nAction key - \nMenu key - \n"));
		Phone.select(1);
		HostListCanvas k = Phone.waitFor(HostListCanvas.class, 3000);
		Phone.shot(k, "key-binding");
		k.keyPressed(-7);
		Phone.waitFor("Keys", 3000);
		assertTrue(Phone.text(), Phone.text().startsWith("Keys\nAction key - \nMenu key -  [-7]\n"));
		// Expected: Custom 1000x700, DeskSize 5 (the Custom index), BitCach and ODBL1 1, LCID 1031
		// from language index 2, a non-empty EnterPass, DeskOr 1, FullDesk back to 0 and the menu
		// key -7.
		assertEquals("1000x700 5 1 1 1031 true 1 0 -7", o.getString("Custom") + " " + o.getInt("DeskSize") + " " + o.getInt("BitCach") + " "
			+ o.getInt("ODBL1") + " " + o.getInt("LCID") + " " + (o.getString("EnterPass").length() > 0) + " " + o.getInt("DeskOr") + " "
			+ o.getInt("FullDesk") + " " + o.getInt("Keys-1"));
		Phone.command("Clear");
		assertTrue(Phone.text(), Phone.text().startsWith("Keys\nAction key - \nMenu key - \n"));
		// Clear must remove the binding, so the key reads back as an empty string.
		assertEquals("", o.getString("Keys-1"));
		Phone.command("Back");
		Phone.waitFor("Options", 3000);
		Phone.select(0);
		Phone.waitFor("Desktop size", 3000);
		// Reopening Desktop size must show the stored custom size with Custom still selected.
		assertTrue(Phone.text(), Phone.text().endsWith("Device 176x220;Custom;\nCustom 1000x700"));
		assertTrue(((ChoiceGroup) form().get(0)).isSelected(5));
	}

	@Test
	public void optionsRefuseACustomSizeOutOfRangeAndPasswordsThatDiffer() throws Exception {
		firstStart();
		openOption(0);
		((ChoiceGroup) form().get(0)).setSelectedIndex(5, true);
		// A value without 'x' and each size one step past a bound (320x240 to 1280x1024) must
		// raise an Error alert; 320x240 itself is then accepted.
		for (String size : new String[] {"800", "319x240", "320x239", "1281x1024", "1280x1025"}) {
			Phone.type(1, size);
			Phone.command("Save");
			assertEquals(size, "Error", ((Alert) Phone.waitFor(Alert.class, 3000)).getTitle());
			// Shows the form again in place of the alert, so the next size can be typed into it.
			Display.getDisplay(DisplayManager.midlet).setCurrent(DisplayManager.worker.currentDisplayable);
			Phone.waitFor("Desktop size", 3000);
		}
		Phone.type(1, "320x240");
		save();
		RecordSettings o = DisplayManager.worker.optionStore;
		assertEquals("320x240 5", o.getString("Custom") + " " + o.getInt("DeskSize"));
		Phone.select(3);
		Phone.waitFor("Password", 3000);
		Phone.type(0, "pin");
		Phone.type(1, "pni");
		Phone.command("Save");
		// Differing entries must give NotMatch and leave EnterPass empty.
		assertEquals("NotMatch", ((Alert) Phone.waitFor(Alert.class, 3000)).getString());
		assertEquals("", o.getString("EnterPass"));
	}

	@Test
	public void keyBindingRefusesDigitsArrowsAndTheOtherSoftKey() throws Exception {
		firstStart();
		// Presetting Keys-2 to -6 makes -6 the binding of the other key, so this key's binding
		// refuses it like the digits, '*', '#' and arrows.
		DisplayManager.worker.optionStore.putInt("Keys-2", -6);
		openOption(4);
		Phone.select(1);
		HostListCanvas k = Phone.waitFor(HostListCanvas.class, 3000);
		for (int key : new int[] {'5', '*', '#', -1, -2, -3, -4, -6}) k.keyPressed(key);
		assertSame(k, Phone.current());
		k.keyPressed('0');
		Phone.waitFor("Keys", 3000);
		assertTrue(Phone.text(), Phone.text().startsWith("Keys\nAction key -  [-6]\nMenu key - \n"));
	}

	@Test
	public void aPasswordIsAskedAtStartAndKeepsTheProfile() throws Exception {
		restartWithPassword();
		// At start the password prompt comes first; a wrong entry gives an Error alert, and the
		// right one opens the list with the profile kept.
		assertEquals("\nEnterPass: \n ", Phone.text());
		Phone.type(1, "pni");
		Phone.command(3);
		assertEquals("Error", ((Alert) Phone.waitFor(Alert.class, 3000)).getTitle());
		Display.getDisplay(DisplayManager.midlet).setCurrent(DisplayManager.worker.currentDisplayable);
		Thread.sleep(300);
		Phone.type(1, "pin");
		Phone.command(3);
		Phone.waitFor("GooerStart", 3000);
		assertEquals("bob pw1 dom", connection());
	}

	@Test
	public void resetAsksTwiceThenWipesTheSettingsAndExits() throws Exception {
		restartWithPassword();
		// Reset asks twice: Cancel returns to the prompt, and the first Yes leaves the program
		// running.
		Phone.command("ResetSett");
		Phone.waitFor("Attention", 3000);
		Phone.command("Cancel");
		Thread.sleep(300);
		assertEquals("\nEnterPass: \n ", Phone.text());
		Phone.command("ResetSett");
		Phone.waitFor("Attention", 3000);
		Phone.command("Yes");
		Thread.sleep(300);
		assertNotNull(DisplayManager.instance);
		Phone.command("Yes");
		// Polls for up to 4 s (40 × 100 ms) for the program to end.
		for (int i = 0; i < 40 && DisplayManager.instance != null; i++) Thread.sleep(100);
		assertNull(DisplayManager.instance);
		Phone.start(false);
		Phone.waitFor("GooerStart", 10000);
		// After the reset the profile holds its defaults: user "administrator" with an empty
		// password and domain.
		assertEquals("administrator  ", connection());
	}

	@Test
	public void aboutShowsTheSplashUntilAKeyAndExitEndsTheMidlet() throws Exception {
		firstStart();
		Object list = Phone.current();
		Phone.command("About");
		DisplayProbe p = Phone.waitFor(DisplayProbe.class, 3000);
		Phone.shot(p, "about");
		// The splash must still be showing after 2.5 s; only a key press returns to the same list
		// object.
		Thread.sleep(2500);
		assertSame(p, Phone.current());
		p.keyPressed('1');
		Phone.waitFor("GooerStart", 3000);
		assertSame(list, Phone.current());
		Phone.command("Exit");
		Phone.waitFor("Exit", 3000);
		assertEquals("Exit\n Sure", Phone.text());
		// Command 3 on the Exit question goes back to the list without exiting; only Yes ends the
		// program.
		Phone.command(3);
		Phone.waitFor("GooerStart", 3000);
		Phone.command("Exit");
		Phone.waitFor("Exit", 3000);
		Phone.command("Yes");
		for (int i = 0; i < 40 && DisplayManager.instance != null; i++) Thread.sleep(100);
		assertNull(DisplayManager.instance);
	}

	/** A text file whose last line has no line end still gives that line. */
	@Test
	public void theLastLineOfATextFileCountsWithoutALineEnd() {
		// The last line of the "nonl" resource has no line end, yet key "b" must still translate.
		assertEquals("last", new StringResources("nonl", false).translate("b"));
	}

	static void save() throws Exception {
		Phone.command("Save");
		Phone.waitFor("Options", 3000);
	}

	/**
	 * Saves a profile and the start password "pin", then restarts; the start lands on the password
	 * Form, and the pause lets it fill in.
	 */
	static void restartWithPassword() throws Exception {
		firstStart();
		editConnection("bob", "pw1", "dom");
		openOption(3);
		Phone.type(0, "pin");
		Phone.type(1, "pin");
		save();
		Phone.start(false);
		Phone.waitFor(Form.class, 10000);
		Thread.sleep(500);
	}

	static void firstStart() throws Exception {
		Phone.start(true);
		// Uses the gateway port and account that the class setup started, saving the password.
		Phone.login("127.0.0.1", "" + Hosts.gatewayPort, Hosts.USER, Hosts.PASSWORD, true);
		Phone.waitFor("GooerStart", 5000);
	}

	static void editConnection(String user, String pass, String domain) throws Exception {
		Phone.command("Connection Setting");
		Phone.waitFor("Default Connection", 3000);
		Phone.type(0, user);
		Phone.type(1, pass);
		Phone.type(2, domain);
		Phone.command("Save");
		// The pause gives Save time to store the fields before the test waits for the list.
		Thread.sleep(300);
		Phone.waitFor("GooerStart", 3000);
	}

	static void openOption(int page) throws Exception {
		// Presses Options only from another screen; after save() the Options list is already
		// current.
		if (!"Options".equals(Phone.title(Phone.current()))) Phone.command("Options");
		Phone.waitFor("Options", 3000);
		Phone.select(page);
		Thread.sleep(300);
	}

	/** Opens Connection Setting: its user, password and domain. */
	static String connection() throws Exception {
		Phone.command("Connection Setting");
		Phone.waitFor("Default Connection", 3000);
		Form f = form();
		return ((TextField) f.get(0)).getString() + " " + ((TextField) f.get(1)).getString() + " " + ((TextField) f.get(2)).getString();
	}

	/**
	 * Assumes the current screen is a Form; callers open one first.
	 */
	static Form form() { return (Form) Phone.current(); }
}
