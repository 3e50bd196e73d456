/*
 * Checks that TlsExtensionType.forId returns the registered constant for a known code and a new,
 * unregistered instance for an unknown one.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TlsExtensionTypeTest {

    @Test
    void findsRegisteredTypesByCode() {
        assertSame(TlsExtensionType.signatureAlgorithms, TlsExtensionType.forId(13));
        // 65281 is 0xFF01.
        assertSame(TlsExtensionType.renegotiationInfo, TlsExtensionType.forId(65281));

        TlsExtensionType unknown = TlsExtensionType.forId(99);
        assertEquals(99, unknown.code);
        // Looking up an unknown code does not add it to the registered set all.
        assertFalse(TlsExtensionType.all.contains(unknown));
    }
}
