/*
 * Stub: stands in for an outside library's GCM parameters, which carry the
 * additional authenticated data. The JDK's own javax.crypto.spec
 * GCMParameterSpec holds the tag length and the nonce.
 */
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    // the additional authenticated data
    private byte[] aad;

    public GCMParameterSpec(int tagBits, byte[] iv) {
        super(tagBits, iv);
    }

    public void setAAD(byte[] src, int offset, int len) {
        aad = Arrays.copyOfRange(src, offset, offset + len);
    }
}
