package edu.emory.mathcs.rmix;

/**
 * The supertype of remote references; a value of this type travels as a UnifiedRemoteRef.
 */
public interface RemoteRef {
}
