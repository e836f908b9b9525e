/*
 * Shows a list of hosts parsed from a colon-separated string and starts a connection when one is
 * chosen. showHosts fills the list, remembers the current screen and shows the list. commandAction
 * tells the commands apart by priority: 1 (Connect) stores the selected host in
 * GooerController.pendingToken, starts the ConnectTask and removes Connect until showHosts adds it
 * again; 2 (Cancel) restores the remembered screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class HostChooser implements CommandListener {
	public Displayable previous = null;
	public DisplayManager app = null;
	public List hostList = null;
    public Command cancelCommand = null;
    public Command connectCommand = null;
    public ConnectTask connector = null;

    public HostChooser() {
    	hostList = new List("Choose your host for connect",List.IMPLICIT);
    	connectCommand = new Command("Connect",Command.SCREEN,1);
    	cancelCommand = new Command("Cancel",Command.BACK,2);
    	connector = new ConnectTask();
    	hostList.addCommand(cancelCommand);
    	hostList.setCommandListener(this);
    }

	public final void showHosts(DisplayManager app, String hostStr) {
		this.app = app;
        hostList.addCommand(connectCommand);
    	hostList.deleteAll();
		// Hosts are separated by ':'
		int separator = hostStr.indexOf(":");
		// "a:b:c" appends a and b in the loop and c after it; a leading ':' gives separator 0 and
		// stops the loop, so the whole string becomes one entry.
		while (separator > 0) {
			String host = hostStr.substring(0, separator);
			hostStr = hostStr.substring(separator + 1);
			separator = hostStr.indexOf(":");
			hostList.append(host, null);
		}
		hostList.append(hostStr, null);
    	previous = Display.getDisplay(DisplayManager.midlet).getCurrent();
		Display.getDisplay(DisplayManager.midlet).setCurrent(hostList);
	}
	
	/**
	 * The host argument is not used; the task receives the host only through
	 * GooerController.pendingToken, which commandAction sets before calling this.
	 */
	public final void connectTo(String host) {
		connector.start(app);
	}
	
    public final void commandAction(Command command, Displayable displayable) {
        int priority = command.getPriority();
        if(priority == 1) {
        	String host = hostList.getString(hostList.getSelectedIndex());
        	GooerController.pendingToken = host;
        	connectTo(host);
        	hostList.removeCommand(connectCommand);
        }
        // Cancel returns only when showHosts has recorded a previous screen.
        if (priority == 2 && previous != null) {
			DisplayManager.setScreen(previous, null, null);
        }
    }
}
