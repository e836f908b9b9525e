/*
 * Runs a one-off verification exchange with the configured server on its own thread, then either
 * starts the session or shows the failure. start stores the DisplayManager in a static field
 * shared by all instances and launches run. run sends a colon-separated login line, waits for a
 * reply of at most 1000 bytes and branches on its first character. Any exception is shown through
 * ErrorAlert, and the finally block closes whichever of the socket and streams were opened.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class ConnectTask implements Runnable {

    static DisplayManager app = null;

    public Alert alert = null;

    ConnectTask() {
        alert = new Alert("Gooer");
        alert.setType(AlertType.INFO);
        alert.setTimeout(5000);
        alert.setTitle("Gooer");
    }

    public final void start(DisplayManager manager) {
        ConnectTask.app = manager;
        Thread t = new Thread(this);
        t.start();
    }

    public final void run() {
        SocketConnection client = null;
        InputStream input = null;
        OutputStream out = null;
        try {
            client = (SocketConnection) Connector.open("socket://" + GooerController.serverHost + ":" + GooerController.serverPort);
            input = client.openInputStream();
            out = client.openOutputStream();

            // The line sent is the user name, Codec.encode of the password followed by the user
            // name, and the pending token, joined by colons.
            String data = GooerController.userName + ":";
            data += Codec.encode(GooerController.password + GooerController.userName) + ":";
            data += GooerController.pendingToken;
            out.write(data.getBytes());
            out.flush();

            byte[] buffer = new byte[1000];
            int size = 0;
            int bytes = 0;
            int count = 0;

            bytes = input.available();

            // wait up to 30 seconds for the server reply
            try {
                // Polls available() once a second, at most 30 times, and stops as soon as bytes
                // arrive; an interrupt just ends the wait.
                while (bytes <= 0 && count++ < 30) {
                    Thread.sleep(1000);
                    bytes = input.available();
                }
            } catch (Exception ex) {
            }

            try {
                int n;
                // bytes is not refreshed inside this loop, so once a reply was seen, reading goes
                // on until read returns 0 or -1 or the buffer holds 1000 bytes.
                while (bytes > 0 && size < 1000 && (n = input.read(buffer, size, 1000 - size)) > 0) {
                    size += n;
                }
            } catch (IOException e1) {
            }

            input.close();
            out.close();

            if (new String(buffer, 0, size).length() > 0) {
                // A reply starting with 'S' counts as success; any other non-empty reply is shown
                // verbatim as the error text.
                if (new String(buffer, 0, size).charAt(0) == 'S') {
                    Thread.sleep(3000);
                    alert.setString("Connecting '" + GooerController.pendingToken + "' ...\nplease waitting...");
                    Display.getDisplay(DisplayManager.midlet).setCurrent(alert);
                    DisplayManager.worker.connectSession();
                } else {
                    (new ErrorAlert(new String(buffer, 0, size))).show(ConnectTask.app);
                }
            } else {
                (new ErrorAlert("Unkown Error(Host Verify): receive from server failed!")).show(ConnectTask.app);
            }
        } catch (Exception e) {
            String content = e.getMessage();
            System.out.println(content);
            (new ErrorAlert(content != null ? content : e.toString())).show(ConnectTask.app);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (out != null) {
                    out.close();
                }
                if (client != null) {
                    client.close();
                }
            } catch (IOException ioe) {
            }
        }
    }
}
