import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Issue 3: the screens of the main program, worked through GooerMobileEntry in the Headless phone. */
public class ScreensTest {
	static void login(String server, String port, String user, String pass, boolean savePass) throws Exception {
		Phone.waitFor("Gooer Login Setting", 10000);
		Phone.type(0, server);
		Phone.type(1, port);
		Phone.type(2, user);
		Phone.type(3, pass);
		((ChoiceGroup) ((Form) Phone.current()).get(4)).setSelectedIndex(0, savePass);
		Phone.command("Save");
	}

	@Test
	public void firstStartAsksForTheLoginAndASecondStartReadsItBack() throws Exception {
		Phone.start(true);
		login("127.0.0.1", "7901", "demo", "secret", true);
		Phone.waitFor("GooerStart", 5000);
		Phone.start(false);
		Phone.waitFor("GooerStart", 10000);
		assertEquals("127.0.0.1", GooerController.serverHost);
		assertEquals("7901", GooerController.serverPort);
		assertEquals("secret", GooerController.password);
	}
}
