/*
 * Stub: stands in for an outside library's ASN.1 object identifier. It holds
 * the JDK's own sun.security.util.ObjectIdentifier, which does the work.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {

    private final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    /**
     * Returns the JDK's identifier that this one holds.
     */
    public sun.security.util.ObjectIdentifier toJdk() {
        return oid;
    }
}
