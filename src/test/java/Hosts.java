import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Starts the hosts the phone talks to: xrdp (stubs/xrdp.ini) and the Gooer gateway stand-in (stubs/). */
final class Hosts {
	static final String USER = "demo", PASSWORD = "secret", HOST = "desk";
	static int gatewayPort;
	static File gatewayLog;

	static void startXrdp() throws Exception {
		if (listening(3389)) return;
		Process p = new ProcessBuilder("xrdp", "--nodaemon", "--config", "stubs/xrdp.ini")
			.redirectErrorStream(true).redirectOutput(new File("target/xrdp.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			p.destroy();
			try { p.waitFor(); } catch (InterruptedException e) { }
		}));
		waitListening(3389);
	}

	/** The gateway on a free loopback port; demo/secret may use host "desk", which is xrdp. */
	static void startGateway() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { gatewayPort = s.getLocalPort(); }
		gatewayLog = Files.createTempFile("gateway", ".log").toFile();
		Process p = new ProcessBuilder("java", "stubs/GooerGateway.java", "--port", "" + gatewayPort,
			"--user", USER + ":" + PASSWORD, "--host", HOST + "=127.0.0.1:3389", "--host", "closed=127.0.0.1:9")
			.redirectErrorStream(true).redirectOutput(gatewayLog).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		waitListening(gatewayPort);
	}

	static String gatewayLog() throws Exception {
		return new String(Files.readAllBytes(gatewayLog.toPath()));
	}

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
	}

	static void waitListening(int port) throws Exception {
		for (int i = 0; i < 200 && !listening(port); i++) Thread.sleep(50);
		if (!listening(port)) throw new AssertionError("nothing listens on " + port);
	}
}
