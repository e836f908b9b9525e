import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Starts the hosts the phone talks to: xrdp (stubs/xrdp.ini) and the Gooer gateway stand-in (stubs/), on free loopback ports. */
final class Hosts {
	static final String USER = "demo", PASSWORD = "secret", HOST = "desk";
	static int xrdpPort, gatewayPort;
	static File gatewayLog;

	/** xrdp with stubs/xrdp.ini on a port of its own; settings such as "crypt_level=high" replace the file's. */
	static void startXrdp(String... settings) throws Exception {
		xrdpPort = freePort();
		String ini = new String(Files.readAllBytes(new File("stubs/xrdp.ini").toPath()))
			.replaceAll("(?m)^port=.*$", "port=tcp://127.0.0.1:" + xrdpPort)
			.replaceAll("(?m)^LogFile=.*$", "LogFile=" + new File("target/xrdp-" + xrdpPort + ".log").getAbsolutePath());
		// Each setting replaces every line that starts with its key up to and including '='. The
		// key is used as a regex, and a key the file lacks changes nothing.
		for (String s : settings) ini = ini.replaceAll("(?m)^" + s.substring(0, s.indexOf('=') + 1) + ".*$", s);
		File file = new File("target/xrdp-" + xrdpPort + ".ini");
		Files.write(file.toPath(), ini.getBytes());
		Process p = new ProcessBuilder("xrdp", "--nodaemon", "--config", file.getPath())
			.redirectErrorStream(true).redirectOutput(new File("target/xrdp-" + xrdpPort + ".out")).start();
		// The hook ends xrdp when the test JVM exits. Nothing here stops it sooner.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		waitListening(xrdpPort);
	}

	/** The gateway; demo/secret may use host "desk" (the xrdp above) and "closed" (a port where nothing listens). */
	static void startGateway() throws Exception {
		gatewayPort = freePort();
		gatewayLog = Files.createTempFile("gateway", ".log").toFile();
		// This reads xrdpPort, so startXrdp must run first. "closed" gets a port that was free
		// when probed and has no listener.
		Process p = new ProcessBuilder("java", "stubs/GooerGateway.java", "--port", "" + gatewayPort,
			"--user", USER + ":" + PASSWORD, "--host", HOST + "=127.0.0.1:" + xrdpPort, "--host", "closed=127.0.0.1:" + freePort())
			.redirectErrorStream(true).redirectOutput(gatewayLog).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		waitListening(gatewayPort);
	}

	static String gatewayLog() throws Exception {
		return new String(Files.readAllBytes(gatewayLog.toPath()));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
	}

	static void waitListening(int port) throws Exception {
		// Polls every 50 ms, up to 300 times (about 15 s), then checks once more before failing.
		for (int i = 0; i < 300 && !listening(port); i++) Thread.sleep(50);
		if (!listening(port)) throw new AssertionError("nothing listens on " + port);
	}
}
