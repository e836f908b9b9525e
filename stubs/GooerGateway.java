// Stand-in for the Gooer gateway server (no package serves it), written from the client's
// ConnectTask, HostChooser and Codec. Plain JDK, run with the single-file launcher:
//   java stubs/GooerGateway.java --port 7900 --user demo:secret --host desk=127.0.0.1:3389
// Options repeat; --config FILE reads the same options, one "name value" pair a line (e.g. "user demo:secret").
// Request: user ":" md5hex(password + user) ":" token, one reply, then the socket is closed.
//   empty token -> "S:" host names joined by ':'; known host -> "S" and a forward is armed for the
//   client's address; wrong user/code or unknown host -> an error text. The client's next connection
//   starting with 0x03 (TPKT) is passed to that host's RDP address byte for byte, both ways.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Semaphore;

public class GooerGateway {
    static final int MAX_CONN = 32;
    static final Map<String, String> users = new HashMap<>();
    static final Map<String, String> hosts = new LinkedHashMap<>();
    static final Map<InetAddress, String> armed = new HashMap<>();
    static final Semaphore slots = new Semaphore(MAX_CONN);

    public static void main(String[] args) throws Exception {
        int port = 7900;
        List<String> a = new ArrayList<>(Arrays.asList(args));
        for (int i = 0; i + 1 < a.size(); i += 2) {
            String k = a.get(i), v = a.get(i + 1);
            if (k.equals("--port")) port = Integer.parseInt(v);
            else if (k.equals("--user") && v.indexOf(':') > 0) users.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1));
            else if (k.equals("--host") && v.indexOf('=') > 0) hosts.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
            else if (k.equals("--config")) {
                for (String line : Files.readAllLines(Paths.get(v))) {
                    String[] p = line.trim().split("\\s+", 2);
                    if (p.length == 2 && !p[0].startsWith("#")) { a.add("--" + p[0]); a.add(p[1]); }
                }
            } else { System.err.println("unknown option " + k); System.exit(2); }
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log("LISTEN " + server.getLocalSocketAddress() + " users=" + users.keySet() + " hosts=" + hosts);
        while (true) {
            Socket s = server.accept();
            if (!slots.tryAcquire()) { log("REJECT " + s.getRemoteSocketAddress() + " too many connections"); s.close(); continue; }
            Thread t = new Thread(() -> {
                try { handle(s); } catch (Exception e) { log("ERROR " + s.getRemoteSocketAddress() + " " + e); }
                finally { close(s); slots.release(); }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    static void handle(Socket s) throws Exception {
        InetAddress from = s.getInetAddress();
        s.setSoTimeout(30000);
        InputStream in = s.getInputStream();
        int first = in.read();
        if (first < 0) return;
        if (first == 0x03) { forward(s, from); return; }
        // the request has no terminator: read until the client pauses (up to 1000 bytes)
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(first);
        byte[] buf = new byte[1000];
        s.setSoTimeout(300);
        try {
            int n;
            while (req.size() < 1000 && (n = in.read(buf, 0, 1000 - req.size())) > 0) req.write(buf, 0, n);
        } catch (SocketTimeoutException e) {
        }
        String[] p = req.toString("ISO-8859-1").split(":", 3);
        String user = p[0], code = p.length > 1 ? p[1] : "", token = p.length > 2 ? p[2].trim() : "";
        String pass = users.get(user), reply;
        if (pass == null || !md5hex(pass + user).equalsIgnoreCase(code)) {
            reply = "Login failed: wrong user name or password";
            log("LOGIN-FAIL user=" + user + " from=" + from.getHostAddress());
        } else if (token.isEmpty()) {
            reply = "S:" + String.join(":", hosts.keySet());
            log("LOGIN-OK user=" + user + " from=" + from.getHostAddress() + " hosts=" + hosts.keySet());
        } else if (hosts.containsKey(token)) {
            synchronized (armed) { armed.put(from, token); }
            reply = "S";
            log("ARM user=" + user + " host=" + token + " -> " + hosts.get(token) + " for=" + from.getHostAddress());
        } else {
            reply = "Unknown host: " + token;
            log("HOST-UNKNOWN user=" + user + " host=" + token);
        }
        OutputStream out = s.getOutputStream();
        out.write(reply.getBytes("ISO-8859-1"));
        out.flush();
    }

    static void forward(Socket s, InetAddress from) throws Exception {
        String host;
        synchronized (armed) { host = armed.remove(from); }
        if (host == null) { log("FORWARD-NONE from=" + from.getHostAddress() + " (no host armed)"); return; }
        String addr = hosts.get(host);
        int c = addr.lastIndexOf(':');
        Socket r = new Socket();
        try {
            r.connect(new InetSocketAddress(addr.substring(0, c), Integer.parseInt(addr.substring(c + 1))), 10000);
        } catch (IOException e) {
            log("FORWARD-FAIL host=" + host + " -> " + addr + " " + e);
            close(r);
            return;
        }
        log("FORWARD host=" + host + " from=" + from.getHostAddress() + " -> " + addr);
        s.setSoTimeout(0);
        s.setTcpNoDelay(true);
        r.setTcpNoDelay(true);
        OutputStream ro = r.getOutputStream();
        ro.write(0x03);
        long[] down = new long[1];
        Thread t = new Thread(() -> down[0] = pump(r, s));
        t.setDaemon(true);
        t.start();
        long up = 1 + pump(s, r);
        t.join();
        log("FORWARD-END host=" + host + " up=" + up + " down=" + down[0]);
    }

    // copies src to dst until either side ends, then closes both
    static long pump(Socket src, Socket dst) {
        long total = 0;
        byte[] buf = new byte[16384];
        try {
            InputStream in = src.getInputStream();
            OutputStream out = dst.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); out.flush(); total += n; }
        } catch (IOException e) {
        }
        close(src);
        close(dst);
        return total;
    }

    static String md5hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void close(Socket s) {
        try { s.close(); } catch (IOException e) { }
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
