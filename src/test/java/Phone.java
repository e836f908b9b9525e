import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** Runs the MIDlet in MicroEmulator's Headless phone and works its screens as a user would. */
final class Phone {
	static File home;

	/** Starts GooerMobileEntry; record stores live in files under a fresh home, so a restart reads them back. */
	static void start(boolean freshStores) throws Exception {
		// A new home is made only on the first start or when fresh stores are asked for. Otherwise
		// the stores of the last start are read again.
		if (home == null || freshStores) {
			home = Files.createTempDirectory("phone").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("microedition.profiles", "MIDP-2.0");
			System.setProperty("microedition.platform", "MicroEmulator");
			// MicroEmulator keeps the first home it saw: point it at the new one
			java.lang.reflect.Field f = org.microemu.app.Config.class.getDeclaredField("meHome");
			f.setAccessible(true);
			f.set(null, new File(home, ".microemulator"));
		}
		// a new start of the phone: the last run's session ends, and what it left in static fields is gone
		if (RdpConnection.active) RdpConnection.cancel();
		// Waits up to 5 s for the cancelled session to end before the statics are reset.
		for (int i = 0; i < 50 && RdpConnection.active; i++) Thread.sleep(100);
		GooerController.userName = GooerController.password = GooerController.serverHost = "";
		GooerController.serverPort = "7900";
		DisplayManager.worker = null;
		DisplayManager.mainScreen = DisplayManager.currentScreen = DisplayManager.backScreen = null;
		org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GooerMobileEntry"});
	}

	/** Fills and saves the "Gooer Login Setting" form that a first start shows. */
	static void login(String server, String port, String user, String pass, boolean savePass) throws Exception {
		waitFor("Gooer Login Setting", 10000);
		type(0, server);
		type(1, port);
		type(2, user);
		type(3, pass);
		((Choice) ((Form) current()).get(4)).setSelectedIndex(0, savePass);
		command("Save");
	}

	/** A first start, login at the gateway (Hosts), Connect on the host "desk": returns the remote screen once
	 * xrdp's login window is drawn on it. */
	static RemoteScreenCanvas connect() throws Exception {
		start(true);
		login("127.0.0.1", "" + Hosts.gatewayPort, Hosts.USER, Hosts.PASSWORD, true);
		waitFor("GooerStart", 5000);
		select(0);
		waitFor("Choose your host", 10000);
		command("Connect");
		RemoteScreenCanvas c = waitFor(RemoteScreenCanvas.class, 20000);
		// Waits up to 10 s for ready, then 1.5 s more for the login window to be drawn.
		for (int i = 0; i < 200 && !c.ready; i++) Thread.sleep(50);
		Thread.sleep(1500);
		return c;
	}

	static Displayable current() {
		return Display.getDisplay(DisplayManager.midlet).getCurrent();
	}

	static String title(Displayable d) {
		return d == null ? null : d instanceof Alert ? ((Alert) d).getString() : d.getTitle();
	}

	/** Waits until the phone shows a screen whose title (an alert: its text) contains the words. */
	static Displayable waitFor(String words, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			String t = title(d);
			if (t != null && t.indexOf(words) != -1) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no screen \"" + words + "\"; showing " + current() + " \"" + title(current()) + "\"");
	}

	static <T> T waitFor(Class<T> type, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (type.isInstance(current())) return type.cast(current());
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + "; showing " + current() + " \"" + title(current()) + "\"");
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		// Takes the first method with this name and argument count, searching the class before its
		// superclasses. Argument types are not compared.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** Presses the soft key or menu entry with this label (or, given a number, this priority) on the screen showing. */
	static void command(Object label) throws Exception {
		Displayable d = current();
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			// A number matches through getPriority(), which boxes to Integer. Pass an Integer to
			// press a command by priority.
			if (label.equals(c.getLabel()) || label.equals(c.getPriority())) {
				((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on \"" + title(d) + "\"");
	}

	/** Selects entry i of the list showing and presses its select command. */
	static void select(int index) throws Exception {
		Displayable d = current();
		((Choice) d).setSelectedIndex(index, true);
		((CommandListener) call(d, "getCommandListener")).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, d);
	}

	static void type(int item, String text) {
		((TextField) ((Form) current()).get(item)).setString(text);
	}

	/** The visible text of the screen showing: items of a form, entries of a list, an alert's text. */
	static String text() {
		Displayable d = current();
		StringBuffer b = new StringBuffer(String.valueOf(title(d)));
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item it = f.get(i);
				b.append('\n').append(it.getLabel()).append(' ');
				if (it instanceof StringItem) b.append(((StringItem) it).getText());
				if (it instanceof TextField) b.append(((TextField) it).getString());
				if (it instanceof Choice) for (int j = 0; j < ((Choice) it).size(); j++) b.append(((Choice) it).getString(j)).append(';');
			}
		}
		if (d instanceof Choice) for (int j = 0; j < ((Choice) d).size(); j++) b.append('\n').append(((Choice) d).getString(j));
		return b.toString();
	}

	/** Saves what the canvas shows as target/NAME.png, to look at. */
	static void shot(javax.microedition.lcdui.Canvas c, String name) throws Exception {
		// TYPE_INT_RGB drops the alpha of the painted pixels.
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(c.getWidth(), c.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, c.getWidth(), c.getHeight(), screenshot(c), 0, c.getWidth());
		javax.imageio.ImageIO.write(b, "png", new File("target/" + name + ".png"));
	}

	/** Saves the remote desktop's framebuffer as target/NAME.png. */
	static void desk(String name) throws Exception {
		PixelBuffer s = ResourceLoader.session.screen;
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(s.width, s.height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < s.height; y++) for (int x = 0; x < s.width; x++) b.setRGB(x, y, rgb(x, y));
		javax.imageio.ImageIO.write(b, "png", new File("target/" + name + ".png"));
	}

	/** The colour of a pixel of the remote desktop's framebuffer. */
	static int rgb(int x, int y) {
		PixelBuffer s = ResourceLoader.session.screen;
		// The pixel is a palette index. The byte is masked so indices above 127 don't turn
		// negative.
		return s.palette[s.pixels[y * s.stride + x] & 255] & 0xffffff;
	}

	/** A field of the object or its superclasses, private ones too. */
	static Object get(Object o, String name) throws Exception {
		// A subclass field hides a superclass field of the same name: the first one found wins.
		for (Class k = o.getClass(); k != null; k = k.getSuperclass())
			try {
				java.lang.reflect.Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) { }
		throw new NoSuchFieldException(name);
	}

	/** Opens the remote screen's drawn menu with 5, moves down to the command with this label and selects it. */
	static void menu(RemoteScreenCanvas c, String label) throws Exception {
		c.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
		screenshot(c); // the drawn menu lays out its rows when painted
		Vector v = (Vector) get(c, "commands");
		// Presses DOWN once per command before the label, so the menu's selection must start at
		// entry 0. A label not in the list runs past the end of the vector and throws.
		for (int i = 0; !((Command) v.elementAt(i)).getLabel().equals(label); i++) c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		Thread.sleep(300);
	}

	/** Paints the canvas showing into an image and returns its ARGB pixels. */
	static int[] screenshot(javax.microedition.lcdui.Canvas c) throws Exception {
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		Graphics g = img.getGraphics();
		// paint is called by reflection on an off-screen image, so the test sees what the canvas
		// draws without the emulator's display.
		call(c, "paint", g);
		int[] rgb = new int[c.getWidth() * c.getHeight()];
		img.getRGB(rgb, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		return rgb;
	}
}
