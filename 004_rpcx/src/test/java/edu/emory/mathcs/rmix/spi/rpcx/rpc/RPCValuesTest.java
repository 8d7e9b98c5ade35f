/*
 * Checks RPCValues.parse, which takes a protocol='RPC/RMIX-RPCX' reference and reads the port,
 * program and version from a location of the form rpcx:host:port/program:version.
 */
package edu.emory.mathcs.rmix.spi.rpcx.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RPCValuesTest {

	@Test
	public void parsesPortProgramAndVersion() {
		// Spaces before the equals sign and double quotes are accepted. The program and version
		// are hex, so 1f gives 31, and 8000000a sets the top bit of an int.
		RPCValues v = RPCValues.parse("location =\"rpcx:host:4000/8000000a:1f\" protocol='RPC/RMIX-RPCX'");
		assertEquals(4000, v.port_number);
		assertEquals(0x8000000a, v.prog_number);
		assertEquals(0x1f, v.prog_ver);
	}

	@Test
	public void rejectsWhatIsNotAnRPCXReference() {
		// Each case must be refused: no protocol, a different protocol, no equals sign, an
		// unquoted value, a port that is not a number, and a version that is not hex.
		String[] refs = { "location='rpcx:h:1/1:1'", "protocol='RPC/RMIX-JRMP' location='rpcx:h:1/1:1'",
				"protocol 'RPC/RMIX-RPCX'", "protocol=RPC/RMIX-RPCX",
				"protocol='RPC/RMIX-RPCX' location='rpcx:h:port/1:1'",
				"protocol='RPC/RMIX-RPCX' location='rpcx:h:1/1:xyz'" };
		for (int i = 0; i < refs.length; i++) {
			try {
				RPCValues.parse(refs[i]);
				fail(refs[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
