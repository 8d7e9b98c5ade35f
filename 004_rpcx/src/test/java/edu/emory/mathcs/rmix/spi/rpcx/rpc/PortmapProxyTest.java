/*
 * Drives PortmapProxy in two ways: through its command line, each run in a JVM of its own through
 * Programs, and through its static register and unregister methods. Every effect is checked
 * against the portmapper's own table, as printed by rpcinfo -p. Registrations use version 1 and
 * ports 4077 to 4080, and each one a test makes is removed again by that test.
 */
package edu.emory.mathcs.rmix.spi.rpcx.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Needs the portmapper (rpcbind) listening on localhost:111; .ci/run starts it.
 */
public class PortmapProxyTest {

	/**
	 * The (?s) flag lets .* span rpcinfo's lines. The whitespace required before and after each
	 * value keeps 4077 from matching a port such as 40770.
	 */
	private static boolean registered(String prog, String proto, String port) throws Exception {
		Programs rpcinfo = Programs.run("rpcinfo", "-p", "localhost");
		return rpcinfo.output.matches("(?s).*\\s" + prog + "\\s+1\\s+" + proto + "\\s+" + port + "\\s.*");
	}

	@Test
	public void commandLineRegistersAndUnregisters() throws Exception {
		// Arguments are -r, program, version, protocol name and port, and exit code 0 means the
		// registration took. On failure, the captured output becomes the assertion message.
		Programs reg = Programs.java(PortmapProxy.class, "-r", "536870977", "1", "IPPROTO_UDP", "4077");
		assertEquals(reg.output, 0, reg.exitCode);
		assertTrue(registered("536870977", "udp", "4077"));
		// Registering the same program and version again on another port must exit with 1 and
		// print the failure message.
		Programs refused = Programs.java(PortmapProxy.class, "-r", "536870977", "1", "IPPROTO_UDP", "4078");
		assertEquals(refused.output, 1, refused.exitCode);
		assertTrue(refused.output, refused.output.startsWith("Registration failed."));

		// Arguments are -u, program and version, with no protocol or port.
		Programs unreg = Programs.java(PortmapProxy.class, "-u", "536870977", "1");
		assertEquals(unreg.output, 0, unreg.exitCode);
		assertFalse(registered("536870977", "udp", "4077"));
	}

	@Test
	public void wrongArgumentsPrintUsageAndExitOne() throws Exception {
		// The cases in turn: no arguments, an unknown flag, a protocol name the proxy does not
		// accept, a missing port, a missing version, and a program number that is not a number.
		String[][] wrong = { {}, { "-x" }, { "-r", "1", "1", "IPPROTO_SCTP", "4000" },
				{ "-r", "1", "1", "6" }, { "-u", "1" }, { "-u", "one", "1" } };
		for (int i = 0; i < wrong.length; i++) {
			Programs p = Programs.java(PortmapProxy.class, wrong[i]);
			assertEquals(p.output, 1, p.exitCode);
			assertTrue(p.output, p.output.startsWith("Usage:"));
		}
	}

	@Test
	public void callsReportTheirResult() throws Exception {
		assertTrue(PortmapProxy.registerObject(536870978, 1, PortmapProxy.IPPROTO_TCP, 4078));
		assertTrue(registered("536870978", "tcp", "4078"));
		assertTrue(PortmapProxy.unregisterObject(536870978, 1));
		assertFalse(registered("536870978", "tcp", "4078"));

		// For the reference form, the program and port come from the location, and rpcinfo prints
		// the hex program 2000004f as decimal 536870991.
		String ref = "protocol='RPC/RMIX-RPCX' location='rpcx:localhost:4079/2000004f:1'";
		assertTrue(PortmapProxy.registerObject(ref));
		assertTrue(registered("536870991", "tcp", "4079"));
		assertTrue(PortmapProxy.unregisterObject(ref));
		assertFalse(registered("536870991", "tcp", "4079"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownProtocolIsRejectedBeforeConnecting() throws Exception {
		// 132 is not one of the protocol constants, so the call must throw
		// IllegalArgumentException.
		PortmapProxy.registerObject(536870979, 1, 132, 4080);
	}
}
