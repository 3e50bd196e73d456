/*
 * Stub: stands in for an outside library's Netscape certificate type
 * extension. The JDK's own sun.security.x509.NetscapeCertTypeExtension does
 * the work.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class NetscapeCertTypeExtension
        extends sun.security.x509.NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier(
            sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    /**
     * Creates the extension from the bytes of its bit string.
     */
    public NetscapeCertTypeExtension(byte[] bitString) throws IOException {
        super(bitString);
    }
}
