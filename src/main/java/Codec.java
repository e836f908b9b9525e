/*
 * Logs in to the gateway on a background thread. open stores the display manager in app and starts
 * run, which sends the user name with the MD5 code of password plus user name, waits for the
 * reply, and shows either the host list or an error alert. encode makes that code as lowercase
 * hex.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class Codec implements Runnable {

    /**
     * Set by open before the thread starts; run shows every alert and the host list through it.
     */
    static DisplayManager app = null;

    public final void open(DisplayManager manager) {
        Codec.app = manager;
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

            // For user demo and password pw this sends demo, a colon, the 32-character code of
            // pwdemo and a closing colon.
            String data = GooerController.userName + ":" + encode(GooerController.password + GooerController.userName) + ":";
            out.write(data.getBytes());
            out.flush();

            byte[] buffer = new byte[1000];
            int size = 0;
            int bytes = input.available();
            int count = 0;

            // wait up to 30 seconds for the server reply
            while (bytes <= 0 && count++ < 30) {
                Thread.sleep(1000);
                bytes = input.available();
            }
            // the reply may come in several segments: the gateway closes the socket after it
            int n;
            // bytes is never read again, so it only gates entry: after 30 empty polls the reply
            // stays empty. Otherwise reading goes on until the stream ends (read returns -1) or
            // 1000 bytes are held.
            while (bytes > 0 && size < 1000 && (n = input.read(buffer, size, 1000 - size)) > 0) {
                size += n;
            }

            input.close();
            out.close();

            String reply = new String(buffer, 0, size);
            if (reply.startsWith("S:")) {
                new HostChooser().showHosts(Codec.app, reply.substring(2));
            } else if (reply.length() > 0) {
                (new ErrorAlert(reply)).show(Codec.app);
            } else {
                (new ErrorAlert("Unkown Error(Login): receive from server failed!")).show(Codec.app);
            }
        } catch (Exception e) {
            (new ErrorAlert(e.getMessage() != null ? e.getMessage() : e.toString())).show(Codec.app);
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
            } catch (Exception ioe) {
            }
        }
    }

    public static final String encode(String text) {
        byte[] bytes = text.getBytes();
        Md5Digest md5 = new Md5Digest();
        try {
            md5.update(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        byte[] digest = md5.digest();
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < digest.length; i++) {
            // The & 15 drops the sign bits of the shifted byte: byte 0xA3 is -93, -93 >> 4 is -6,
            // and -6 & 15 is 10, giving a; the low nibble 3 gives 3, so the pair is a3.
            sb.append("0123456789abcdef".charAt((digest[i] >> 4) & 15)).append("0123456789abcdef".charAt(digest[i] & 15));
        }
        return sb.toString();
    }
}
