/*
 * Stub: stands in for an outside library's DER value. The JDK's own
 * sun.security.util.DerValue does the work.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue extends sun.security.util.DerValue {

    public DerValue(byte[] encoding) throws IOException {
        super(encoding);
    }
}
