/*
 * Checks KeyChecker. getKeySize is tested on RSA and EC certificate keys and on freshly generated
 * DSA and DH keys. checkKey and checkKeySpec are tested on a genuine DH public value, on the
 * values 1 and p - 1, and on null.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class KeyCheckerTest {

    private static PublicKey generate(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // Every algorithm is asked for 2048 bits, so measuresKeys expects 2048 for both the DSA
        // and the DH key.
        generator.initialize(2048);
        return generator.generateKeyPair().getPublic();
    }

    @Test
    void measuresKeys() throws Exception {
        assertEquals(2048, KeyChecker.getKeySize(Certs.get("rsa2048").getPublicKey()));
        // leaf and p384 hold EC keys, and the asserted sizes 256 and 384 are their curve sizes.
        assertEquals(256, KeyChecker.getKeySize(Certs.get("leaf").getPublicKey()));
        assertEquals(384, KeyChecker.getKeySize(Certs.get("p384").getPublicKey()));
        assertEquals(2048, KeyChecker.getKeySize(generate("DSA")));
        assertEquals(2048, KeyChecker.getKeySize(generate("DH")));
    }

    @Test
    void checksDiffieHellmanPublicValues() throws Exception {
        DHPublicKey key = (DHPublicKey) generate("DH");
        BigInteger p = key.getParams().getP();
        BigInteger g = key.getParams().getG();

        KeyChecker.checkKey(key);
        KeyChecker.checkKeySpec(new DHPublicKeySpec(key.getY(), p, g));
        // y = 1 and y = p - 1 are rejected with InvalidKeyException, though they use the same p
        // and g as the accepted key.
        assertThrows(InvalidKeyException.class,
                () -> KeyChecker.checkKeySpec(new DHPublicKeySpec(BigInteger.ONE, p, g)));
        assertThrows(InvalidKeyException.class,
                () -> KeyChecker.checkKeySpec(new DHPublicKeySpec(p.subtract(BigInteger.ONE), p, g)));
        // A null argument gives NullPointerException, not InvalidKeyException.
        assertThrows(NullPointerException.class, () -> KeyChecker.checkKey(null));
        assertThrows(NullPointerException.class, () -> KeyChecker.checkKeySpec(null));
    }
}
