/*
 * Holds the application's display state in static fields, so any code can switch screens, raise
 * error alerts or shut the MIDlet down through class methods. The constructor must run first,
 * because every display call goes through the stored midlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DisplayManager {
	public static DisplayManager instance = null;
	public static GooerController worker = null;
	public static boolean fullScreenPending = false;
	public static Displayable currentScreen = null;
	public static Displayable mainScreen = null;
	public static Displayable backScreen = null;
	public static GooerMobileEntry midlet = null;
	public DisplayManager(GooerMobileEntry run) {
		midlet = run;
		instance = this;
	}
	public final void initWorker() {
		if (worker == null) {
			// Created at most once; later calls keep the existing controller.
			worker = new GooerController(this);
		}
	}
	public static final void shutdownResources() {
		try {
			ResourceLoader.stop();
			// Wait up to two seconds for the loader to finish
			for (int i = 0; i < 20 && ResourceLoader.busy; i++) {
                Thread.sleep(100L);
			}
		}
		catch (Exception ex) {}
		// Each release step has its own try block, so a failure in one still lets the remaining
		// references be cleared.
		try {
			if (AppSettings.controller != null) {
				AppSettings.controller.stopRequested = true;
				AppSettings.controller = null;
			}
		}
		catch (Exception ex) {}
		try {
			if (AppSettings.session != null) {
				AppSettings.session = null;
			}
		}
		catch (Exception ex) {}
		try {
			if (AppSettings.imageCache != null) {
				AppSettings.imageCache = null;
			}
		}
		catch (Exception ex) {}
		try {
			if (AppSettings.buffer != null) {
				AppSettings.buffer = null;
			}
		}
		catch (Exception ex) {}
	}
	public static final void exit() {
		shutdownResources();
		try {
			Thread.sleep(500L);
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error : ").append(ex).toString());
		}
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		instance = null;
	}
	public static final void show(Displayable screen) {
		setScreen(screen, (String) null, (String) null);
	}
	
	/**
	 * A null title shows screen directly and records it. A non-null title shows an error alert
	 * over screen, or over the current display when screen is null.
	 */
	public static final synchronized void setScreen(Displayable screen, String title, String text) {
		if (title == null) {
			currentScreen = screen;
			if (mainScreen != null && screen != mainScreen) {
				backScreen = screen;
			}
			Display.getDisplay(midlet).setCurrent(screen);
		} else {
			Alert alert;
			(alert = new Alert(title, text, (Image) null, AlertType.ERROR)).setTimeout(-2);
			if (screen == null) {
				screen = Display.getDisplay(midlet).getCurrent();
			}
			Display.getDisplay(midlet).setCurrent(alert, screen);
		}
	}
}
