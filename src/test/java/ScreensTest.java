import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 3: the screens of the main program, worked through GooerMobileEntry in the Headless phone. */
public class ScreensTest {
	@Test
	public void firstStartAsksForTheLoginAndASecondStartReadsItBack() throws Exception {
		Phone.start(true);
		Phone.login("127.0.0.1", "7901", "demo", "secret", true);
		Phone.waitFor("GooerStart", 5000);
		Phone.start(false);
		Phone.waitFor("GooerStart", 10000);
		assertEquals("127.0.0.1", GooerController.serverHost);
		assertEquals("7901", GooerController.serverPort);
		assertEquals("secret", GooerController.password);
	}
}
