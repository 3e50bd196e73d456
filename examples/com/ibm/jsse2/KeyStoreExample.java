/*
 * Lists each key entry of a PKCS12 store with its certificate chain, checks the given IP address
 * against each chain's leaf and reports the leaf's key size. It then seals one message as a TLS
 * 1.1 application-data record and opens it again in the same buffer. The key store is loaded first
 * because the key manager is built from the loaded store and serves the chains printed in the
 * loop. The record step uses a fresh AES key, so it does not depend on the store.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.CertHostnameMatcher;
import com.ibm.jsse2.util.KeyChecker;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Serves the chains of a PKCS12 key store, checks an IP address against each
 * leaf, and protects a message as a TLS 1.1 record.
 */
public final class KeyStoreExample {

    public static void main(String[] args) throws Exception {
        // The store path, password and address are required; the message is optional and has a
        // default.
        if (args.length < 3) {
            System.out.println("usage: KeyStoreExample KEYSTORE.p12 PASSWORD IP-ADDRESS [MESSAGE]");
            return;
        }
        // The same password opens the store and is handed to the key manager for the key entries.
        char[] password = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, password);
        }
        KeyStoreKeyManager km = new KeyStoreKeyManager(ks, password);

        // Collections.list turns the alias enumeration into a list the for-each loop can walk.
        for (String alias : Collections.list(ks.aliases())) {
            X509Certificate[] chain = km.getCertificateChain(alias);
            // Entries that hold no key, such as trusted certificates, give no chain and are
            // skipped.
            if (chain == null) {
                continue;
            }
            System.out.println(alias + ":");
            for (X509Certificate cert : chain) {
                System.out.println("  " + cert.getSubjectX500Principal());
            }
            String match;
            try {
                // verify returns normally on a match and throws CertificateException otherwise, so
                // the catch below carries the negative answer; chain[0] is the leaf.
                CertHostnameMatcher.forMode(CertHostnameMatcher.STRICT_MODE).verify(args[2], chain[0]);
                match = "matches";
            } catch (CertificateException e) {
                match = "does not match";
            }
            System.out.println("  " + args[2] + " " + match + " the leaf");
            System.out.println("  leaf key size: " + KeyChecker.getKeySize(chain[0].getPublicKey()) + " bits");
        }

        // The message is encoded as UTF-8 so the decoded text at the end comes back unchanged.
        byte[] message = (args.length > 3 ? args[3] : "Hello, record layer")
                .getBytes(StandardCharsets.UTF_8);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        CipherSuite.BulkCipher aes = new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, true, true);

        // The spare 64 bytes leave room for padding and the 16-byte explicit IV that encryption
        // adds in place.
        byte[] buf = new byte[message.length + 64];
        System.arraycopy(message, 0, buf, 0, message.length);
        // No IV is passed because TLS 1.1 carries it in the record; the default 19-byte message
        // plus one length byte pads to 32, plus 16 for the IV gives 48.
        int recordLen = SSLRecordCipher.create(ProtocolVersion.TLS_1_1, aes, key, null, null, true)
                .encrypt(buf, 0, message.length, (byte) 23);
        // A second cipher built for decryption with the same key opens the record in place and
        // returns the plaintext length, with the plaintext starting at offset 0.
        int len = SSLRecordCipher.create(ProtocolVersion.TLS_1_1, aes, key, null, null, false)
                .decrypt(buf, 0, recordLen, 0, (byte) 23);
        System.out.println("TLS 1.1 record: " + recordLen + " bytes");
        System.out.println("opened: " + new String(buf, 0, len, StandardCharsets.UTF_8));
    }
}
