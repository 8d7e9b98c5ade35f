/*
 * Stand-in for the outside class edu.emory.mathcs.util.io.BufferedDataInputStream, which no
 * registry serves: a data input stream reading through a buffer.
 */
package edu.emory.mathcs.util.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class BufferedDataInputStream extends DataInputStream {

	public BufferedDataInputStream(InputStream in) {
		super(new BufferedInputStream(in));
	}
}
