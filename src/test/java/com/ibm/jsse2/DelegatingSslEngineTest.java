/*
 * Checks that DelegatingSslEngine refuses to be created through either of its two constructor
 * forms when it has no delegate.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DelegatingSslEngineTest {

    @Test
    void anEngineWithoutADelegateRefusesToStart() {
        // a subclass is the implementation itself, so it gets no delegate
        assertThrows(IllegalStateException.class, () -> new DelegatingSslEngine(
                "localhost", true, null, ProtocolVersion.TLS_1_2, null) { });
        // The form taking two protocol versions is held to the same rule.
        assertThrows(IllegalStateException.class, () -> new DelegatingSslEngine(
                ProtocolVersion.TLS_1_0, ProtocolVersion.TLS_1_2, null, null, null) { });
    }
}
