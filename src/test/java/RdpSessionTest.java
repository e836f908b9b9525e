import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 5: the RDP session with xrdp, reached through the gateway stand-in as the user would. */
public class RdpSessionTest {
	@BeforeClass
	public static void hosts() throws Exception {
		Hosts.startXrdp();
		Hosts.startGateway();
	}

	@Test
	public void connectShowsTheLoginWindowOfTheHost() throws Exception {
		RemoteScreenCanvas c = Phone.connect();
		int[] px = Phone.screenshot(c);
		java.util.HashSet<Integer> colours = new java.util.HashSet<>();
		for (int p : px) colours.add(p);
		javax.imageio.ImageIO.write(toImage(px, c.getWidth(), c.getHeight()), "png", new java.io.File("target/connect.png"));
		assertTrue("colours " + colours.size(), colours.size() > 4);
	}

	static java.awt.image.BufferedImage toImage(int[] px, int w, int h) {
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, w, h, px, 0, w);
		return b;
	}
}
