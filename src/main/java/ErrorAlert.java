/*
 * Shows an error message in an Alert over the MIDlet's current screen and switches back to that
 * screen when the alert's command listener fires.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ErrorAlert implements CommandListener {
  public Displayable previous;

  public Alert alert;

  public DisplayManager owner;

  public ErrorAlert(String message) {
    this.alert = new Alert("Gooer Error");

    this.alert.setString(message);
    this.alert.setCommandListener(this);
  }

  public final void setMessageTitle(String new_title) {
    this.alert.setTitle(new_title);
  }

  public final void show(DisplayManager viewport) {
    this.owner = viewport;
    // Recorded before switching so commandAction can return to it; if nothing was current, the
    // alert stays up.
    this.previous = Display.getDisplay(DisplayManager.midlet).getCurrent();
    Display.getDisplay(DisplayManager.midlet).setCurrent(this.alert);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (this.previous != null) {
      Display.getDisplay(DisplayManager.midlet).setCurrent(this.previous);
    }
  }
}
