/*
 * Checks how ProtocolVersion finds versions by their major and minor bytes, orders them by numeric
 * code and refuses bad names. Known byte pairs give the shared constants, while unknown pairs
 * still give a usable version.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProtocolVersionTest {

    @Test
    void looksUpVersionsByTheirBytes() {
        // The bytes are major then minor; SSL 3.0 is 3.0 and each TLS step raises the minor byte.
        assertSame(ProtocolVersion.SSL_3, ProtocolVersion.fromBytes(3, 0));
        assertSame(ProtocolVersion.TLS_1_0, ProtocolVersion.fromBytes(3, 1));
        assertSame(ProtocolVersion.TLS_1_1, ProtocolVersion.fromBytes(3, 2));
        assertSame(ProtocolVersion.TLS_1_2, ProtocolVersion.fromBytes(3, 3));

        // An unknown pair yields a new version whose code is major shifted left by 8 plus minor:
        // 0xFE, 0xFD gives 0xFEFD.
        ProtocolVersion unknown = ProtocolVersion.fromBytes(0xFE, 0xFD);
        assertEquals(0xFEFD, unknown.code);
        assertEquals((byte) 0xFE, unknown.major);
        assertEquals((byte) 0xFD, unknown.minor);
    }

    @Test
    void ordersVersionsByCode() {
        assertTrue(ProtocolVersion.SSL_3.compareTo(ProtocolVersion.TLS_1_0) < 0);
        assertTrue(ProtocolVersion.TLS_1_2.compareTo(ProtocolVersion.TLS_1_1) > 0);
        // The unregistered 3.4 has code 0x0304, above TLS 1.2's 0x0303, so it still sorts higher.
        assertTrue(ProtocolVersion.fromBytes(3, 4).compareTo(ProtocolVersion.TLS_1_2) > 0);
        assertEquals(0, ProtocolVersion.TLS_1_1.compareTo(ProtocolVersion.fromBytes(3, 2)));
    }

    @Test
    void refusesNullAndUnknownNames() {
        // A null name is refused with IllegalArgumentException, the same exception as an unknown
        // name.
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.fromName(null));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.fromName("TLSv9"));
    }
}
