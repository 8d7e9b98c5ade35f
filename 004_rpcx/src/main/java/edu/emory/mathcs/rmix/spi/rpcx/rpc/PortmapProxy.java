package edu.emory.mathcs.rmix.spi.rpcx.rpc;

import edu.emory.mathcs.util.io.BufferedDataInputStream;
import edu.emory.mathcs.util.io.BufferedDataOutputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This proxy is for binding and unbinding remote objects which use
 * this implementation of the RPC protocol to a running portmap
 * service on the local machine. This will be reached on the default
 * port 111 by using JRMIX's internal implementation of the RPC
 * protocol (so no portmap registration is needed to bind the portmap
 * itself ;).
 * <p>
 * This proxy also has a static main method and can be run from
 * command line. Run it without any parameters to get a usage
 * statement.
 */
public class PortmapProxy {
	/**
	 * These are the IP protocol numbers for TCP (6) and UDP (17) as the portmap expects them.
	 */
	public static final int IPPROTO_TCP = 0x06;
	public static final int IPPROTO_UDP = 0x11;
	private static final int PORTMAP_PORT = 111;
	/**
	 * This is the portmap service itself, program 100000 version 2, reached on its fixed port so
	 * it needs no lookup.
	 */
	private static final int PORTMAP_PROG = 100000;
	private static final int PORTMAP_VER = 2;
	private static final int PMAPPROC_SET = 1;
	private static final int PMAPPROC_UNSET = 2;
	
	/**
	 * Register a remote object with the local portmap service.
	 * 
	 * @param progNum the program number
	 * @param progVer higher or equal to 0
	 * @param protocol only IPPROTO_TCP or IPPROTO_UDP (static fields
	 * in this class)
	 * @param port the port number the object is listening on
	 * @return if the registration was successful or not
	 * @throws IOException if connecting to the portmap to complete the
	 * registration fails
	 */
	public static boolean registerObject(int progNum, int progVer,
			int protocol, int port) throws IOException
	{
		// The protocol is checked before a connection is opened, so a bad value never reaches the
		// portmap.
		if (protocol != IPPROTO_TCP && protocol != IPPROTO_UDP){
			throw new IllegalArgumentException(
					"Protocol not supported. " + 
					"Use IPPROTO_TCP or IPPROTO_UDP predefined constants"
				);
		}
		
		Socket s = openConnection();
		try {
			BufferedDataOutputStream out = new BufferedDataOutputStream(
				s.getOutputStream()
			);
			// Each call takes a fresh id, and readReply accepts only a reply carrying the same id.
			int callid = callID++;
			writeCall(out, callid, PMAPPROC_SET, 
					progNum, progVer, protocol, port
				);
			// The call must be flushed before reading, or it stays in the buffer and the read below
			// waits for a reply to a call never sent.
			out.flush();
		
			BufferedDataInputStream in = new BufferedDataInputStream(
					s.getInputStream()
				);
			return readReply(in, callid);
		} finally {
			s.close();
		}
	}
	
	/**
	 * While the previous method required the user to know about
	 * protocol identifiers, this method allows to register a remote
	 * object also with an RPCValues proxy. The protocol will default
	 * to IPPROTO_TCP here.
	 * @param unifiedRef an RPCValues proxy in String format
	 * @return if the registration was successful or not
	 * @throws IOException if connecting to the portmap to complete the
	 * registration fails
	 */
	public static boolean registerObject(String unifiedRef) throws IOException {
		RPCValues vals = RPCValues.parse(unifiedRef);
		
		Socket s = openConnection();
		try {
			BufferedDataOutputStream out = new BufferedDataOutputStream(
				s.getOutputStream()
			);
			int callid = callID++;
			writeCall(out, callid, PMAPPROC_SET, 
					vals.prog_number, vals.prog_ver, IPPROTO_TCP, 
					vals.port_number
				);
			out.flush();
		
			BufferedDataInputStream in = new BufferedDataInputStream(
					s.getInputStream()
				);
			return readReply(in, callid);
		} finally {
			s.close();
		}
	}
	
	/**
	 * Removes a registration with the portmap service. The port number
	 * on which the object was listening need not be provided, it is
	 * irrelevant for the unregistration.
	 * @param progNum program number to unregister
	 * @param progVer program version to unregister
	 * @return if the unregistration was successful or not
	 * @throws IOException if connecting to the portmap fails
	 */
	public static boolean unregisterObject(int progNum, int progVer
		) throws IOException 
	{
		Socket s = openConnection();
		try {
			BufferedDataOutputStream out = new BufferedDataOutputStream(
				s.getOutputStream()
			);
			int callid = callID++;
			// For UNSET the protocol and port arguments are not used by the portmap, so zeros are
			// sent.
			writeCall(out, callid, PMAPPROC_UNSET, 
					progNum, progVer, 0, 0
				);
			out.flush();
		
			BufferedDataInputStream in = new BufferedDataInputStream(
					s.getInputStream()
				);
			return readReply(in, callid);
		} finally {
			s.close();
		}
	}
	
	/**
	 * Removes a registration with an RPCValues String format proxy
	 * with the portmap service.
	 * @param unifiedRef the proxy in String format
	 * @return if the unregistration was successful or not
	 * @throws IOException if connecting to the portmap fails
	 */
	public static boolean unregisterObject(String unifiedRef
		) throws IOException 
	{
		RPCValues vals = RPCValues.parse(unifiedRef);
		
		Socket s = openConnection();
		try {
			BufferedDataOutputStream out = new BufferedDataOutputStream(
				s.getOutputStream()
			);
			int callid = callID++;
			writeCall(out, callid, PMAPPROC_UNSET, 
					vals.prog_number, vals.prog_ver, 0, 0
				);
			out.flush();
		
			BufferedDataInputStream in = new BufferedDataInputStream(
					s.getInputStream()
				);
			return readReply(in, callid);
		} finally {
			s.close();
		}
	}
	
	/**
	 * Sequential call identifier for requests send through this
	 * class.
	 */
	private static int callID = 0;
	
	/**
	 * Some typical constants for RPC protocol packets.
	 */
	private static final int RPC_CALL = 0;
	private static final int RPC_REPLY = 1;
	private static final int RPC_VERSION = 2;
	private static final int RPC_MSGACC = 0;
	private static final int RPC_SUCCESS = 0;

	/**
	 * Opens a socket connection to the localhost on port 111,
	 * the default port on which the portmap listens.
	 * @return a connected socket
	 * @throws IOException if connecting to the portmap fails
	 */
	private static Socket openConnection() throws IOException {
		// Registrations only go to the portmap on this machine.
		InetSocketAddress sa = new InetSocketAddress(
			"localhost", PORTMAP_PORT
		);
		Socket s = new Socket();
		s.connect(sa);

		return s;
	}
	
	/**
	 * Writes an RPC protocol call packet to a stream.
	 * @param out the output stream
	 * @param callID a sequentional call identifier, see the field in
	 * this class
	 * @param methodId either PMAPPROC_SET or PMAPPROC_UNSET
	 * @param progNum program number
	 * @param progVer program version
	 * @param protocol protocol identifier, see the IPPROTO constants
	 * in this class
	 * @param port the port number of the registration
	 * @throws IOException if writing the bytes fails
	 */
	private static void writeCall(BufferedDataOutputStream out,
			int callID, int methodId, int progNum, int progVer, 
			int protocol, int port
			) throws IOException
	{
		// 128 => last fragment flag, 56 => fragment size
		int marker = 128 << 24;
		// The record mark is the last-fragment bit (128 << 24, the top bit) plus the byte length
		// of what follows. The call body is 14 ints of 4 bytes: xid, message type, RPC version,
		// program, version, procedure, two credential ints, two verifier ints and four arguments,
		// giving 56. Adding or removing a written field means changing the 14.
		marker += 14 * 4;
		out.writeInt(marker);
		
		out.writeInt(callID);
		out.writeInt(RPC_CALL);

		/* This is rpc version, ie RPC protocol 2 */
		out.writeInt(RPC_VERSION);
		
		/* This is some basic program, namely a
		 * - portmapper (program id 100000)
		 * - version 2
		 * - call methodId specified call */
		out.writeInt(PORTMAP_PROG);
		out.writeInt(PORTMAP_VER);
		out.writeInt(methodId);

		/* Null credentials (flavor and length) */
		out.writeInt(0);
	    out.writeInt(0);
		
		/* Null verifier (flavor and length) */
	    out.writeInt(0);
		out.writeInt(0);
		
		/* The arguments: program number, version, protocol, port */
		out.writeInt(progNum);
		out.writeInt(progVer);
		out.writeInt(protocol);
		out.writeInt(port);
	}

	/**
	 * Reads a return value from the portmap and returns the
	 * success code.
	 * @param in The input stream
	 * @param callID the call identifier the reply must match
	 * @return the return value from the portmap
	 * @throws IOException if the communication with the portmap failed
	 */
	private static boolean readReply(BufferedDataInputStream in,
			int callID) throws IOException 
	{
		int marker = in.readInt();
		
		// Not last fragment
		if ( (marker & 0x80000000) == 0){
			return false;
		}
		// Clearing the last-fragment bit leaves only the fragment length.
		marker &= 0x7FFFFFFF;
		
		// A reply with an empty verifier has 7 ints: xid, message type, reply state, verifier
		// flavor, verifier length, accept state and the result, so 28 bytes. Anything shorter
		// cannot hold a result.
		if (marker < 28){
			return false;
		}
		
		/* xid (sequential call identifier) */
		int msgId = in.readInt();
		
		/* RPC_REPLY */
		int intVal = in.readInt();
		// A reply whose xid differs from the one just sent answers some other call, so it is
		// reported as failure.
		if (intVal != RPC_REPLY || msgId != callID){
			return false;
		}
		
		/* RPC_MSGACC */
		intVal = in.readInt();
		if (intVal != RPC_MSGACC){
			return false;
		}
		
		/* verifier flavor */
		intVal = in.readInt();
		
		/* verifier length, followed by its body */
		intVal = in.readInt();
		int toRead = intVal;
		byte[] b = new byte[toRead];
		while (toRead > 0){
			// The offset b.length - toRead fills the buffer in order across partial reads, and -1
			// means the stream ended inside the verifier.
			int read = in.read(b, b.length - toRead, toRead);
			if (read == -1){
				return false;
			}
			toRead -= read;
		}
		
		/* 4 byte allignment */
		int filler = intVal % 4;
		for (int i = 0; i < filler; i++){
			in.readByte();
		}

		/* RPC_SUCCESS */
		intVal = in.readInt();
		if (intVal != RPC_SUCCESS){
			return false;
		}
		
		/* The result is an XDR bool, a 4-byte int */
		return in.readInt() != 0;
	}

	/**
	 * Allows to use this portmap proxy from commandline.
	 * @param args command line arguments
	 */
	public static void main(String[] args){
		int[] args_i = parseArgs(args);

		if (args_i != null){
			// ints[0] holds RPC_CALL for register and RPC_REPLY for unregister; it is only a flag
			// here.
			if (args_i[0] == RPC_CALL){
				try {
					if (!registerObject(
						args_i[1], args_i[2], args_i[3], args_i[4]
					)){
						System.out.println("Registration failed. The portmap refused it.");
						System.exit(1);
					}
				}
				catch (IOException ex){
					System.out.println(
						"Registration failed. Exception thrown."
					);
					ex.printStackTrace();
				}
			}
			else {
				try {
					if (!unregisterObject(
						args_i[1], args_i[2]
					)){
						System.out.println("Unregistration failed. The portmap refused it.");
						System.exit(1);
					}
				}
				catch (IOException ex){
					System.out.println(
						"Unregistration failed. Exception thrown."
					);
					ex.printStackTrace();
				}
			}
		}
		else {
			printUsage();
			System.exit(1);
		}
	}
	
	/**
	 * Parses command line arguments, each being int values,
	 * and containing -r | -u as first argument indicating
	 * registration or unregistration (RPC_CALL / RPC_REPLY here).
	 * @param args the command line argument strings
	 * @return the int values.
	 */
	private static int[] parseArgs(String[] args){
		int[] ints = new int[5];
		
		if (args.length > 0 && "-r".equals(args[0])){
			/* Registration call */
			ints[0] = RPC_CALL;
			
			if (args.length < 5){
				printUsage();
				System.exit(1);
			}
			
			try {
				// Masking with 0xFFFFFFFF lets unsigned 32-bit values through. For example
				// "4294967295" and "-1" both become the int -1, which is written as the same four
				// bytes. Bits above 32 are dropped.
				ints[1] = (int)(0x00000000FFFFFFFFL 
					& Long.parseLong(args[1]));
				ints[2] = (int)(0x00000000FFFFFFFFL 
					& Long.parseLong(args[2]));
			}
			catch(NumberFormatException ex){
				printUsage();
				System.exit(1);
			}
			
			try {
				ints[3] = (int)(0x00000000FFFFFFFFL 
					& Long.parseLong(args[3]));
			}
			catch(NumberFormatException ex){
				// A numeric protocol is tried first; only if that fails are the constant names
				// accepted.
				if ("IPPROTO_TCP".equals(args[3])){
					ints[3] = IPPROTO_TCP;
				}
				else if ("IPPROTO_UDP".equals(args[3])){
					ints[3] = IPPROTO_UDP;
				}
				else {
					printUsage();
					System.exit(1);
				}
			}
			
			try {
				ints[4] = (int)(0x00000000FFFFFFFFL 
					& Long.parseLong(args[4]));
			}
			catch(NumberFormatException ex){
				printUsage();
				System.exit(1);
			}
			
			return ints;
		}
		else if (args.length >= 3 && "-u".equals(args[0])){
			/* Unregistration call */
			ints[0] = RPC_REPLY;
					
			try {
				ints[1] = (int)(0x00000000FFFFFFFFL 
					& Long.parseLong(args[1]));
				ints[2] = (int)(0x00000000FFFFFFFFL 
					& Long.parseLong(args[2]));
			}
			catch(NumberFormatException ex){
				printUsage();
				System.exit(1);
			}
			
			return ints;
		}
		
		/* Sanity check */
		printUsage();
		System.exit(1);
		// System.exit does not return, but the compiler still needs a return statement here.
		return null;
	}
	
	/**
	 * Tells the user how to run the command line program.
	 */
	private static void printUsage(){
		System.out.println(
			"Usage: java [-cp classpath] " + 
			"edu.emory.mathcs.rmix.spi." + 
			"rpcx.rpc.PortmapProxy -r | -u " + 
			"progNum progVer [protocol port]\n" + 
			"\t-r is for registering an object then " + 
			"protocol and port must be provided; " + 
			"possible protocol values include\n" + 
			"\t\tIPPROTO_TCP or  " + IPPROTO_TCP + 
			" for TCP/IP transport\n" + 
			"\t\tIPPROTO_UDP or " + IPPROTO_UDP +
			" for UDP transport\n" + 
			"\t-u is for unregistering an object");
	}
}
