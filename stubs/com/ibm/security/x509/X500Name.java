/*
 * Stub: stands in for an outside library's X.500 name. The JDK's own
 * sun.security.x509.X500Name does the work.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.UncheckedIOException;

public class X500Name extends sun.security.x509.X500Name {

    public static final ObjectIdentifier commonName_oid =
            new ObjectIdentifier(sun.security.x509.X500Name.commonName_oid);

    public X500Name(byte[] encoding) throws IOException {
        super(encoding);
    }

    /**
     * Returns the value of the most specific attribute with the given id,
     * or null.
     */
    public DerValue findMostSpecificAttribute(ObjectIdentifier attribute) {
        sun.security.util.DerValue value = findMostSpecificAttribute(attribute.toJdk());
        try {
            return (value == null) ? null : new DerValue(value.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
