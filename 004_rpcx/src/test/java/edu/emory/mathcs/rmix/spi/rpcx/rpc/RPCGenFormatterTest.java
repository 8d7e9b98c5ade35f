/*
 * Runs RPCGenFormatter as a program on a remote reference, then checks the printed .x text for the
 * program block, the port constant and the generated structs and typedefs. Most tests then compile
 * the text with rpcgen to check that it accepts the file. Shapes and Point are fixtures that give
 * the formatter each kind of type to map, including a type that contains itself.
 */
package edu.emory.mathcs.rmix.spi.rpcx.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.rmi.Remote;

import org.junit.Test;

public class RPCGenFormatterTest {

	/**
	 * next refers to Point itself, so mapping this class must handle a recursive type.
	 */
	public static class Point {
		public int x;
		public Point next;
	}

	/**
	 * The methods cover widened and 64-bit primitives, object and primitive arrays, a bean class,
	 * a remote reference, boolean and void.
	 */
	public interface Shapes {
		long area(int width, short height);

		String[] names(String prefix);

		Point move(Point from, double[] by);

		void attach(Remote listener);

		boolean isEmpty();
	}

	/**
	 * The interfaces quote is left open, and generate closes it after the interface names.
	 */
	private static final String REF = "protocol='RPC/RMIX-RPCX' location='rpcx:localhost:4000/20000001:1' interfaces='";

	private static String generate(String interfaces) throws Exception {
		// The .x text is what the program prints, and a nonzero exit fails the test.
		Programs p = Programs.java(RPCGenFormatter.class, REF + interfaces + "'");
		assertEquals(0, p.exitCode);
		return p.output;
	}

	/** Runs rpcgen on the file and fails when it rejects it. */
	private static void assertValidForRpcgen(String x) throws Exception {
		// Each call writes into a new temporary directory, so runs do not see each other's files.
		File dir = Files.createTempDirectory("rpcx").toFile();
		File file = new File(dir, "prog.x");
		FileOutputStream out = new FileOutputStream(file);
		out.write(x.getBytes("UTF-8"));
		out.close();
		// -h asks rpcgen for only the header, written to prog.h. If rpcgen rejects the file, its
		// output becomes the failure message.
		Programs rpcgen = Programs.run("rpcgen", "-h", "-o", new File(dir, "prog.h").getPath(), file.getPath());
		assertEquals(rpcgen.output, 0, rpcgen.exitCode);
	}

	@Test
	public void printsAValidFileForTheRegistry() throws Exception {
		String x = generate("java.rmi.registry.Registry");
		// The program name comes from the location's program number, and the port constant comes
		// from its port.
		assertTrue(x, x.contains("program PROG20000001 {"));
		assertTrue(x.contains("const PROGRAM_PORT = 4000;"));
		assertTrue(x.contains("java_rmi_Remote_ReplyRPCUnion lookup_"));
		// The fields appear in name order (interfaces, location, protocol), not in the order
		// UnifiedRemoteRef declares them, and each string goes through its ParamRPCUnion.
		assertTrue(x.contains("struct edu_emory_mathcs_rmix_UnifiedRemoteRef_RPCStruct{\n"
				+ "   java_lang_String_ParamRPCUnion interfaces;\n"
				+ "   java_lang_String_ParamRPCUnion location;\n"
				+ "   java_lang_String_ParamRPCUnion protocol;\n};"));
		assertValidForRpcgen(x);
	}

	@Test
	public void mapsEachKindOfType() throws Exception {
		String x = generate(Shapes.class.getName());
		assertTrue(x.contains("struct RPCParamStruct_Method_area_"));
		// area's int and short parameters both become int, and its long result becomes hyper.
		assertTrue(x.contains("   int p0;\n   int p1;\n};"));
		assertTrue(x.contains("   hyper reply_value;"));
		// Arrays become variable-length typedefs, written with <>.
		assertTrue(x.contains("typedef java_lang_String_ParamRPCUnion arrayOf_java_lang_String_ParamRPCUnion <>;"));
		assertTrue(x.contains("typedef double arrayOf_double <>;"));
		String point = "edu_emory_mathcs_rmix_spi_rpcx_rpc_RPCGenFormatterTest_Point";
		// Point's fields come out in name order, and the self-reference next goes through a
		// ParamRPCUnion type.
		assertTrue(x.contains("struct " + point + "_RPCStruct{\n   " + point + "_ParamRPCUnion next;\n   int x;\n};"));
		// The Remote parameter of attach travels as the UnifiedRemoteRef struct.
		assertTrue(x.contains("edu_emory_mathcs_rmix_UnifiedRemoteRef_RPCStruct object_value;"));
		assertTrue(x.contains("   bool reply_value;"));
		assertValidForRpcgen(x);
	}

	@Test
	public void refusesWhatItCannotMap() throws Exception {
		// The cases are a non-RPCX protocol, an interface the formatter refuses, and a class name
		// that does not exist.
		String[] refs = { "protocol='RPC/RMIX-JRMP' location='jrmp:localhost:1099' interfaces='java.rmi.registry.Registry'",
				REF + "java.util.concurrent.Callable'", REF + "no.such.Interface'" };
		for (int i = 0; i < refs.length; i++) {
			Programs p = Programs.java(RPCGenFormatter.class, refs[i]);
			// Only the printed usage and failure text are checked, not the exit code.
			assertTrue(p.output, p.output.contains("Usage: java"));
			assertTrue(p.output.contains(".x file generation unsuccessful"));
		}
	}

	@Test
	public void aLaterFormatterInTheSameJvmDefinesTheTypesItUses() throws Exception {
		// A first formatter in the same JVM has already seen these types. The second must still
		// write out the UnifiedRemoteRef struct it uses, or rpcgen would reject its file.
		new RPCGenFormatter(REF + Shapes.class.getName() + "'");
		String x = new RPCGenFormatter(REF + "java.rmi.registry.Registry'").toString();
		assertTrue(x, x.contains("struct edu_emory_mathcs_rmix_UnifiedRemoteRef_RPCStruct{"));
		assertValidForRpcgen(x);
	}
}
