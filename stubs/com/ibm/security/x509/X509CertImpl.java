/*
 * Stub: stands in for an outside library's certificate class, whose parsed
 * extensions can be asked for. The certificates the JDK makes are not of this
 * class; a subclass says how its extensions are found.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.security.cert.X509Certificate;

public abstract class X509CertImpl extends X509Certificate {

    /**
     * Returns the parsed extension with the given id, or null.
     */
    public abstract Object getExtension(ObjectIdentifier id);
}
