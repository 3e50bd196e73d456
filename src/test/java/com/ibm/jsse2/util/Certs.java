package com.ibm.jsse2.util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The test certificates in certs.p12, by alias: a chain root, inter
 * (pathlen 0), leaf (IP 127.0.0.1); sub, signed by leaf; nosign, a CA without
 * keyCertSign, and under, signed by it; impostor, named as inter; and the
 * self-signed p384, rsa2048, rsa1024, sha1 and v6 (IP ::1).
 */
final class Certs {

    private static KeyStore store;

    static synchronized X509Certificate get(String alias) throws Exception {
        if (store == null) {
            store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Certs.class.getResourceAsStream("/certs.p12")) {
                store.load(in, "changeit".toCharArray());
            }
        }
        return (X509Certificate) store.getCertificate(alias);
    }

    static X509Certificate[] chain(String... aliases) throws Exception {
        X509Certificate[] chain = new X509Certificate[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            chain[i] = get(aliases[i]);
        }
        return chain;
    }
}
