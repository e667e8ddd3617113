package support;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the web app in a second JVM (a second web app process), started with config
 * overrides given as (file, key, value) triples; stop() closes its stdin and waits for it to end.
 */
public final class WebAppProcess {
	public final Process process;
	public final String url;

	private WebAppProcess(Process process, String url) {
		this.process = process;
		this.url = url;
	}

	public static WebAppProcess start(String... fileKeyValues) throws Exception {
		File out = File.createTempFile("wsa-app-", ".log");
		out.deleteOnExit();
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), WebAppProcess.class.getName()));
		cmd.addAll(Arrays.asList(fileKeyValues));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		for (int i = 0; i < 600 && p.isAlive(); i++, Thread.sleep(100))
			for (String line : Files.readAllLines(out.toPath()))
				if (line.startsWith("STARTED "))
					return new WebAppProcess(p, line.substring(8));
		p.destroyForcibly();
		throw new IllegalStateException("web app process did not start: " + new String(Files.readAllBytes(out.toPath())));
	}

	/** Closes stdin (the process stops its web app and returns from main); true if it ended. */
	public boolean stop() throws Exception {
		process.getOutputStream().close();
		if (process.waitFor(20, TimeUnit.SECONDS))
			return true;
		process.destroyForcibly();
		return false;
	}

	public static void main(String[] args) throws Exception {
		for (int i = 0; i + 2 < args.length; i += 3)
			Config.set(args[i], args[i + 1], args[i + 2]);
		WebApp.start();
		System.out.println("STARTED " + WebApp.url(""));
		while (System.in.read() >= 0)
			;
		WebApp.stop();
	}
}
