/*
 * Loads a test PKCS12 store and checks that KeyStoreKeyManager serves exactly the keys and chains
 * of its key entries. It also checks that the manager answers null, rather than throwing, for
 * other entries and lookups.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

class KeyStoreKeyManagerTest {

    /**
     * The store password also protects the key entries, so the same value opens both.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Test
    void servesTheKeysAndChainsOfKeyEntries() throws Exception {
        // keys.p12: key entries ca and server (signed by ca), and a trusted certificate
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The store is read from the test classpath root.
        try (InputStream in = getClass().getResourceAsStream("/keys.p12")) {
            ks.load(in, PASSWORD);
        }
        KeyStoreKeyManager km = new KeyStoreKeyManager(ks, PASSWORD);

        assertArrayEquals(ks.getCertificateChain("server"), km.getCertificateChain("server"));
        // The server chain is the server certificate followed by the ca certificate that signed
        // it.
        assertEquals(2, km.getCertificateChain("server").length);
        assertEquals(ks.getKey("server", PASSWORD), km.getPrivateKey("server"));
        assertEquals(ks.getKey("ca", PASSWORD), km.getPrivateKey("ca"));

        // A trusted-certificate entry has neither chain nor key, so both lookups give null.
        assertNull(km.getCertificateChain("trusted"));
        assertNull(km.getPrivateKey("trusted"));
        assertNull(km.getCertificateChain("unknown"));
        // A null alias gives null rather than an exception.
        assertNull(km.getPrivateKey(null));
        // A manager built without a store answers null for every lookup tested here.
        assertNull(new KeyStoreKeyManager(null, null).getCertificateChain("server"));
    }
}
