package com.obrinor.mrtviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs a stand-in of stubs/ as the README starts it and keeps the lines that it prints. */
class StandIn implements AutoCloseable {
	final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private final Process process;

	StandIn(String name, String... args) throws IOException {
		// Runs the stub's source file with the JDK running the tests; the path is relative to the
		// working directory.
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java"));
		command.addAll(Arrays.asList(args));
		// Stderr is merged, so a stub that fails to compile ends the output before "ready" and
		// gives the IOException.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
			if (line == null) {
				throw new IOException(name + " did not start");
			}
		}
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					lines.add(line);
				}
			} catch (IOException e) {
			}
		}).start();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waits for the exit so the port is free for the next StandIn.
		process.waitFor();
	}

	/** How many of the lines printed so far match the pattern. */
	long count(String regex) {
		synchronized (lines) {
			return lines.stream().filter(line -> line.matches(regex)).count();
		}
	}

	/** Lets the main looper run for steps of 50 ms, its clock kept with real time. */
	static void run(int steps) throws InterruptedException {
		for (int i = 0; i < steps; i++) {
			// Real time and looper time advance together, so delays the app posts keep pace with
			// the network.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the main looper until done holds; 20 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			run(1);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
