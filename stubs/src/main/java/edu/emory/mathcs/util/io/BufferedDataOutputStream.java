/*
 * Stand-in for the outside class edu.emory.mathcs.util.io.BufferedDataOutputStream, which no
 * registry serves: a data output stream writing through a buffer, sent on flush.
 */
package edu.emory.mathcs.util.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

public class BufferedDataOutputStream extends DataOutputStream {

	public BufferedDataOutputStream(OutputStream out) {
		super(new BufferedOutputStream(out));
	}
}
