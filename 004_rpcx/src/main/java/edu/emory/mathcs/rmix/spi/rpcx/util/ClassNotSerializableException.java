package edu.emory.mathcs.rmix.spi.rpcx.util;

import java.io.IOException;

/**
 * Exception to indicate that a class does not meet requirements for 
 * serializability by RPCX protocol.
 */
public final class ClassNotSerializableException extends IOException {
	/**
	 * Extends IOException so it passes through I/O method signatures.
	 */
	ClassNotSerializableException(String text) { 
		super(text);
	}
	ClassNotSerializableException(String text, Exception ex) { 
		// A cause is attached only when one is given.
		super(text); if(ex!=null) initCause(ex);
	}
}
