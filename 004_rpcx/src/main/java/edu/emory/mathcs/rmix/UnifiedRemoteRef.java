package edu.emory.mathcs.rmix;

/**
 * The form a remote reference travels in: the values of the tags of its unified string form,
 * e.g. protocol='RPC/RMIX-RPCX' location='rpcx:localhost:4000/20000001:1'
 * interfaces='java.rmi.registry.Registry'.
 */
public class UnifiedRemoteRef {

    public String protocol;
    public String location;
    public String interfaces;

    public UnifiedRemoteRef() {
    }
}
