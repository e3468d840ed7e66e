package com.lornerel.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

/**
 * A class rule that starts stubs/UpdateServer.java, the update server's stand-in, on port 443
 * (the tests' hosts file points CHECK_URL's host at 127.0.0.1) with app demo 2.0, whose oldest
 * version that may run is 1.5, and keeps the lines it prints.
 */
class StandIn extends ExternalResource {
	static final String APP = "demo";
	static final String COMMENT = "bug fixes";

	final byte[] apkBytes = new byte[3000];
	final List<String> lines = new CopyOnWriteArrayList<String>();
	private Process process;

	@Override
	protected void before() throws Exception {
		new Random(7).nextBytes(apkBytes);
		File apk = new File(Files.createTempDirectory("standin").toFile(), "demo.apk");
		Files.write(apk.toPath(), apkBytes);
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.keyStore"),
				"-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.keyStorePassword"),
				"stubs/UpdateServer.java", APP, "2.0", "1.5", apk.getPath(), COMMENT)
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(
				process.getInputStream(), "UTF-8"));
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						lines.add(line);
					}
				} catch (Exception e) {
					// the stand-in has stopped
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		await("listening");
	}

	/** The first line that starts with prefix, waiting for it up to 30 s. */
	String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (String line : lines) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the stand-in printed no '" + prefix + "': " + lines);
	}

	@Override
	protected void after() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
