import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import org.junit.BeforeClass;
import org.junit.Test;

/** Gooer login, host list and host check (Codec, HostChooser, ConnectTask) against the gateway stand-in. */
public class GatewayTest {
	/**
	 * Both servers start once, and every test shares them.
	 */
	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.startXrdp();
		Hosts.startGateway();
	}

	/** A start with this login in the Login Setting form, then Login on the main list. A later start in this
	 * JVM finds the stores of the first one (Phone.start(true) does not give fresh ones), so it opens the
	 * form from the main list's "Login Setting" command, as a user changing the login would. */
	private static void login(String port, String pass) throws Exception {
		Phone.start(true);
		if (Phone.waitFor("G", 10000).getTitle().startsWith("GooerStart")) Phone.command("Login Setting");
		Phone.login("127.0.0.1", port, Hosts.USER, pass, true);
		Phone.waitFor("GooerStart", 5000);
		Phone.select(0);
	}

	@Test
	public void loginListsTheGatewaysHosts() throws Exception {
		login("" + Hosts.gatewayPort, Hosts.PASSWORD);
		Phone.waitFor("Choose your host for connect", 10000);
		assertEquals("Choose your host for connect\ndesk\nclosed", Phone.text());
		assertTrue(Hosts.gatewayLog().contains("LOGIN-OK user=demo"));
	}

	@Test
	public void wrongPasswordShowsTheGatewaysErrorAndReturns() throws Exception {
		login("" + Hosts.gatewayPort, "wrong");
		Alert a = (Alert) Phone.waitFor("Login failed: wrong user name or password", 10000);
		assertEquals("Gooer Error", a.getTitle());
		Phone.command(Alert.DISMISS_COMMAND.getLabel());
		Phone.waitFor("GooerStart", 5000);
	}

	@Test
	public void connectChecksTheHostAndStartsTheSession() throws Exception {
		login("" + Hosts.gatewayPort, Hosts.PASSWORD);
		Displayable hosts = Phone.waitFor("Choose your host", 10000);
		Phone.command("Connect");
		RemoteScreenCanvas c = Phone.waitFor(RemoteScreenCanvas.class, 20000);
		// connectSession's "Connection" page follows the alert at once, so its text is read from the task
		Alert a = ((HostChooser) Phone.get(hosts, "listener")).connector.alert;
		assertEquals("Gooer", a.getTitle());
		assertTrue(a.getString(), a.getString().startsWith("Connecting 'desk' ..."));
		// Waits up to 10 s (200 × 50 ms) for the session, then 1.5 s more so the gateway has
		// logged the forward.
		for (int i = 0; i < 200 && !c.ready; i++) Thread.sleep(50);
		Thread.sleep(1500);
		String log = Hosts.gatewayLog();
		assertTrue(log, log.contains("ARM user=demo host=desk"));
		assertTrue(log, log.contains("FORWARD host=desk"));
		Phone.shot(c, "gateway-connect");
	}

	/** A host the gateway no longer knows: ConnectTask shows the host check's error text and returns to the list. */
	@Test
	public void connectOnAnUnknownHostShowsTheGatewaysError() throws Exception {
		login("" + Hosts.gatewayPort, Hosts.PASSWORD);
		javax.microedition.lcdui.List hosts = (javax.microedition.lcdui.List) Phone.waitFor("Choose your host", 10000);
		// The new entry becomes index 2, after desk and closed, and the gateway has no host of
		// that name.
		hosts.append("gone", null);
		hosts.setSelectedIndex(2, true);
		Phone.command("Connect");
		Alert a = (Alert) Phone.waitFor("Unknown host: gone", 10000);
		assertEquals("Gooer Error", a.getTitle());
		Phone.command(Alert.DISMISS_COMMAND.getLabel());
		// assertSame checks that the same list object comes back, not a new list.
		assertSame(hosts, Phone.waitFor("Choose your host", 5000));
	}

	@Test
	public void cancelOnTheHostListReturnsToTheMainList() throws Exception {
		login("" + Hosts.gatewayPort, Hosts.PASSWORD);
		Phone.waitFor("Choose your host", 10000);
		Phone.command("Cancel");
		Phone.waitFor("GooerStart", 5000);
	}

	@Test
	public void loginWithNoGatewayShowsTheConnectionError() throws Exception {
		long t = System.currentTimeMillis();
		// Nothing listens on a free port, so the connect is refused. The 15 s bound shows the
		// error does not sit out the 30-second reply wait.
		login("" + Hosts.freePort(), Hosts.PASSWORD);
		Alert a = (Alert) Phone.waitFor(Alert.class, 10000);
		assertEquals("Gooer Error", a.getTitle());
		assertTrue(a.getString(), a.getString().toLowerCase().contains("refused"));
		assertTrue(System.currentTimeMillis() - t < 15000);
	}

	/** A reply that comes in two segments is read whole. */
	@Test
	public void loginReadsAReplyThatComesInTwoSegments() throws Exception {
		try (ServerSocket gateway = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = gateway.accept()) {
					// The request is read before replying. The 1.5 s gap makes the first read
					// return only "S:desk:cl", so the assertion holds only if reading goes on
					// until the socket closes.
					s.getInputStream().read(new byte[1000]);
					s.getOutputStream().write("S:desk:cl".getBytes());
					Thread.sleep(1500);
					s.getOutputStream().write("osed".getBytes());
				} catch (Exception e) {
				}
			}).start();
			login("" + gateway.getLocalPort(), Hosts.PASSWORD);
			Phone.waitFor("Choose your host for connect", 10000);
			assertEquals("Choose your host for connect\ndesk\nclosed", Phone.text());
		}
	}

	/** The password code: MD5 of the text's bytes in lower-case hex, across the padding block edges. */
	@Test
	public void encodeIsTheLowerCaseHexMd5() throws Exception {
		// Lengths around MD5 padding: 55/56, where the length field stops fitting, the block edges
		// 63/64/65, and 119/120 for a second block.
		for (int n : new int[] {0, 1, 55, 56, 63, 64, 65, 119, 120, 200}) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < n; i++) s.append((char) ('a' + i % 26));
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.toString().getBytes())) hex.append(String.format("%02x", b));
			assertEquals("length " + n, hex.toString(), Codec.encode(s.toString()));
		}
	}
}
