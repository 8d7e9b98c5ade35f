/*
 * Pulls quoted tag values out of a unified remote reference string and, for RPCX references,
 * extracts the port, program number and version from the location tag. RPCGenFormatter uses parse
 * for its constructor and getTagValue to read the interface list.
 */
package edu.emory.mathcs.rmix.spi.rpcx.rpc;

/**
* Utility class that parses a unified remote reference into RPCValues values.
*/
final class RPCValues {

    int prog_number;
    int prog_ver;
    int port_number;

    /**
    * Parses a string into RPCValues values.
    * @param ref a string representing unified remote reference
    */
    static RPCValues parse(String ref) {
        if (!"RPC/RMIX-RPCX".equals(getTagValue(ref, "protocol"))) { //$NON-NLS-1$ //$NON-NLS-2$
            throw new IllegalArgumentException("Illegal type of reference. Only RPCX-exported references accepted. "); //$NON-NLS-1$
        }
        String loc = getTagValue(ref, "location"); //$NON-NLS-1$
        // Two cuts drop everything up to the first two colons, e.g. "a:b:5000/2000000a:1" leaves
        // "5000/2000000a:1", giving port 5000, program 0x2000000a and version 1.
        loc = loc.substring(loc.indexOf(':') + 1);
        loc = loc.substring(loc.indexOf(':') + 1);

        RPCValues vals = new RPCValues();
        try {
            int end = loc.indexOf('/');
            vals.port_number = Integer.parseInt(loc.substring(0, end));
            loc = loc.substring(end + 1);

            end = loc.indexOf(':');
            // Hex is parsed as long and masked so values above 0x7fffffff fit, e.g. "ffffffff"
            // becomes int -1.
            vals.prog_number = (int)(0x00000000FFFFFFFFL & Long.parseLong(loc.substring(0, end), 16));
            loc = loc.substring(end + 1, loc.length());
            vals.prog_ver = (int)(0x00000000FFFFFFFFL & Long.parseLong(loc, 16));
            return vals;
        } catch (NumberFormatException ex) {
            IllegalArgumentException exx = new IllegalArgumentException("Illegal type of reference. Only RPCX-exported references accepted."); //$NON-NLS-1$
            exx.setStackTrace(ex.getStackTrace());
            throw exx;
        }
    }

    /**
    * Searches string for specified tag, and returns it's value
    */
    static String getTagValue(String source, String tag) {
        int index = source.indexOf(tag);
        if (index == -1) {
            throw new IllegalArgumentException("Tag not found");
        }
        String substr = source.substring(index + tag.length()).trim();
        // Whitespace is allowed before '=' but not between '=' and the opening quote.
        if (substr.startsWith("=") == false) {
            throw new IllegalArgumentException("Invalid unified remote reference");
        }
        substr = substr.substring(1);
        if ((substr.startsWith("'") == false) && (substr.startsWith("\"") == false)) {
            throw new IllegalArgumentException("Invalid unified remote reference");
        }
        char delim = substr.charAt(0);
        substr = substr.substring(1);
        // The value runs to the next matching quote character.
        return substr.substring(0, substr.indexOf(delim));
    }
}
