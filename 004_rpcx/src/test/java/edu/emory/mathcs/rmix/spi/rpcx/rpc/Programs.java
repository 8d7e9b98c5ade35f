/*
 * Starts a program's main class in a new JVM and returns its exit code and the combined output.
 * The classpath is built from the code-source locations of the main class, of the class
 * BufferedDataInputStream, and of this test class. Output is read to its end before waitFor, and
 * the stream is decoded as UTF-8.
 */
package edu.emory.mathcs.rmix.spi.rpcx.rpc;

import edu.emory.mathcs.util.io.BufferedDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Runs a command-line program of this module in a JVM of its own, as a user starts it.
 */
final class Programs {

	/**
	 * Exit code and merged stdout/stderr of the finished process.
	 */
	final int exitCode;
	final String output;

	private Programs(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	static Programs java(Class main, String... args) throws Exception {
		// Three entries are joined with the platform separator, so a child JVM can load the
		// program, the I/O classes it needs, and the test classes.
		String cp = location(main) + File.pathSeparator + location(BufferedDataInputStream.class)
				+ File.pathSeparator + location(Programs.class);
		String[] cmd = new String[args.length + 4];
		// Runs the same Java installation as the test JVM.
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = main.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		return run(cmd);
	}

	static Programs run(String... cmd) throws Exception {
		// Merging stderr into stdout lets tests look for usage and error text in the single output
		// string.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// All output is read before waitFor, so the child never blocks on a full pipe.
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return new Programs(p.waitFor(), out.toString("UTF-8"));
	}

	private static String location(Class c) throws Exception {
		// Going through the URI turns escaped characters in the location, such as %20, into a
		// normal file path.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
