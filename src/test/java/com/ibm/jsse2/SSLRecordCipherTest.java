/*
 * Seals and opens records with SSLRecordCipher under SSL 3.0, TLS 1.0 and TLS 1.1, in arrays and
 * in heap and direct buffers. It pins the expected record lengths, the padding checks that differ
 * between SSLv3 and TLS, the length rules of block and stream ciphers, the null cipher, refusal of
 * a disallowed cipher, and key disposal. The record helper builds ciphertext with a plain JCE
 * cipher from the same key and IV, so padding can be set byte by byte and fed to decrypt.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SSLRecordCipherTest {

    private static final CipherSuite.BulkCipher AES =
            new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, true, true);
    /**
     * Key and IV are fixed so the record helper and the cipher under test produce matching
     * ciphertext.
     */
    private static final SecretKey KEY = new SecretKeySpec(new byte[16], "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);
    private static final ProtocolVersion[] VERSIONS = {
        ProtocolVersion.SSL_3, ProtocolVersion.TLS_1_0, ProtocolVersion.TLS_1_1
    };
    /**
     * The message is 30 bytes: with one padding-length byte it fills 31 and pads to 32, two AES
     * blocks.
     */
    private static final byte[] MESSAGE =
            "a record longer than one block".getBytes(StandardCharsets.US_ASCII);
    private static final byte APPLICATION_DATA = 23;

    // TLS 1.1+ takes its IV from the record, so none is given
    private static SSLRecordCipher aes(ProtocolVersion version, boolean encryption)
            throws Exception {
        IvParameterSpec iv = version.compareTo(ProtocolVersion.TLS_1_1) >= 0 ? null : IV;
        // With null for the fifth argument, the asserted lengths contain only message, padding
        // and, for TLS 1.1, the IV.
        return SSLRecordCipher.create(version, AES, KEY, iv, null, encryption);
    }

    @Test
    void protectsAndOpensCbcRecordsInArrays() throws Exception {
        for (ProtocolVersion version : VERSIONS) {
            byte[] buf = new byte[80];
            // Offset 5 checks that encrypt and decrypt respect a nonzero start; 80 bytes leave
            // room for the 48-byte TLS 1.1 record.
            System.arraycopy(MESSAGE, 0, buf, 5, MESSAGE.length);

            int recordLen = aes(version, true).encrypt(buf, 5, MESSAGE.length, APPLICATION_DATA);
            boolean explicitIv = version == ProtocolVersion.TLS_1_1;
            // 32 is the padded message; TLS 1.1 adds a 16-byte explicit IV block, giving 48.
            assertEquals(explicitIv ? 48 : 32, recordLen);

            int len = aes(version, false).decrypt(buf, 5, recordLen, 0, APPLICATION_DATA);
            assertArrayEquals(MESSAGE, Arrays.copyOfRange(buf, 5, 5 + len), version.toString());
        }
    }

    @Test
    void protectsAndOpensCbcRecordsInBuffers() throws Exception {
        byte[] message = "short".getBytes(StandardCharsets.US_ASCII);
        for (ProtocolVersion version : VERSIONS) {
            for (ByteBuffer buf : new ByteBuffer[] { ByteBuffer.allocate(64), ByteBuffer.allocateDirect(64) }) {
                buf.position(5);
                // After the flip the limit is 10 and the position is reset to 5, so exactly the 5
                // message bytes are the content.
                buf.put(message).flip().position(5);

                int recordLen = aes(version, true).encrypt(buf, APPLICATION_DATA);
                // Five bytes plus the length byte pad to one 16-byte block, and TLS 1.1 adds a
                // second block for the IV.
                assertEquals(version == ProtocolVersion.TLS_1_1 ? 32 : 16, recordLen);

                buf.position(5);
                assertEquals(message.length, aes(version, false).decryptBuffer(buf, 0, APPLICATION_DATA));
                // The test expects decryptBuffer to leave the limit at the end of the plaintext,
                // so limit minus 5 is the message length.
                byte[] opened = new byte[buf.limit() - 5];
                buf.position(5);
                buf.get(opened);
                assertArrayEquals(message, opened, version + " " + buf);
            }
        }
    }

    @Test
    void streamAndNullCiphersNeedNoPadding() throws Exception {
        CipherSuite.BulkCipher rc4 = new CipherSuite.BulkCipher("RC4", 0, false, true);
        SecretKey key = new SecretKeySpec(new byte[16], "RC4");
        byte[] buf = MESSAGE.clone();

        // RC4 adds no padding, so the record is as long as the message; encrypt and decrypt each
        // start their own keystream from the same key, so decryption restores the bytes.
        assertEquals(MESSAGE.length, SSLRecordCipher.create(ProtocolVersion.TLS_1_0, rc4, key, null,
                null, true).encrypt(buf, 0, buf.length, APPLICATION_DATA));
        assertFalse(Arrays.equals(MESSAGE, buf));
        assertEquals(MESSAGE.length, SSLRecordCipher.create(ProtocolVersion.TLS_1_0, rc4, key, null,
                null, false).decrypt(buf, 0, buf.length, 0, APPLICATION_DATA));
        assertArrayEquals(MESSAGE, buf);

        // The null cipher takes no key; encrypt and decrypt return the length and leave the bytes
        // as they were.
        SSLRecordCipher none = SSLRecordCipher.create(ProtocolVersion.TLS_1_0, CipherSuite.BULK_NULL,
                null, null, null, true);
        assertTrue(none.isNull());
        assertEquals(buf.length, none.encrypt(buf, 0, buf.length, APPLICATION_DATA));
        assertEquals(buf.length, none.decrypt(buf, 0, buf.length, 0, APPLICATION_DATA));
        assertArrayEquals(MESSAGE, buf);
    }

    @Test
    void refusesACipherThatIsNotAllowed() {
        CipherSuite.BulkCipher refused =
                new CipherSuite.BulkCipher("AES/CBC/NoPadding", 16, true, false);
        // A bulk cipher whose allowed flag is false is refused when the record cipher is created.
        assertThrows(NoSuchAlgorithmException.class, () -> SSLRecordCipher.create(
                ProtocolVersion.TLS_1_0, refused, KEY, IV, null, true));
    }

    // a record whose plaintext, padding included, is given as is
    private static byte[] record(byte[] plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, IV);
        return cipher.doFinal(plaintext);
    }

    private static int open(ProtocolVersion version, byte[] plaintext) throws Exception {
        byte[] rec = record(plaintext);
        return aes(version, false).decrypt(rec, 0, rec.length, 0, APPLICATION_DATA);
    }

    @Test
    void checksThePadding() throws Exception {
        byte[] badPadByte = new byte[16];
        // The last byte 3 gives three padding bytes at 12 to 14 plus the length byte; byte 13 set
        // to 9 breaks the pattern.
        Arrays.fill(badPadByte, 12, 16, (byte) 3);
        badPadByte[13] = 9;
        // TLS checks every padding byte, SSLv3 only the padding length
        assertThrows(BadPaddingException.class, () -> open(ProtocolVersion.TLS_1_0, badPadByte));
        // SSLv3 only reads the length, so the content is 16 minus 3 padding bytes minus the length
        // byte, which is 12.
        assertEquals(12, open(ProtocolVersion.SSL_3, badPadByte));
        // The buffer path applies the same TLS padding check as the array path.
        assertThrows(BadPaddingException.class, () -> {
            ByteBuffer buf = ByteBuffer.wrap(record(badPadByte));
            aes(ProtocolVersion.TLS_1_0, false).decryptBuffer(buf, 0, APPLICATION_DATA);
        });

        byte[] longPad = new byte[32];
        // A padding length of 17 is longer than one block, which SSLv3 refuses even though the
        // record holds 32 bytes.
        longPad[31] = 17;
        assertThrows(BadPaddingException.class, () -> open(ProtocolVersion.SSL_3, longPad));

        byte[] tooShort = new byte[16];
        // A padding length of 32 needs 33 bytes, more than the 16-byte record holds.
        tooShort[15] = 32;
        assertThrows(BadPaddingException.class, () -> open(ProtocolVersion.TLS_1_0, tooShort));

        // a TLS 1.1 record with no room for its explicit IV
        byte[] onlyPadding = new byte[16];
        // All 16 bytes form valid TLS padding of 15 plus its length byte.
        Arrays.fill(onlyPadding, (byte) 15);
        assertThrows(BadPaddingException.class, () -> open(ProtocolVersion.TLS_1_1, onlyPadding));
    }

    @Test
    void checksRecordLengths() throws Exception {
        SSLRecordCipher tls10 = aes(ProtocolVersion.TLS_1_0, false);
        // The cases fit a rule that the record fills whole 16-byte blocks and exceeds the first
        // argument: 32 passes, 31 is not a block multiple, 16 is too short.
        assertTrue(tls10.isLengthValid(20, 32));
        assertFalse(tls10.isLengthValid(20, 31));
        assertFalse(tls10.isLengthValid(20, 16));
        // Padding always adds at least the length byte, so 15 grows to 16 and an already aligned
        // 16 grows to 32.
        assertEquals(16, tls10.paddedLength(15));
        assertEquals(32, tls10.paddedLength(16));

        SSLRecordCipher tls11 = aes(ProtocolVersion.TLS_1_1, false);
        // TLS 1.1 needs one more 16-byte block for the IV, so 32 fails where 48 passes.
        assertFalse(tls11.isLengthValid(20, 32));
        assertTrue(tls11.isLengthValid(20, 48));

        SSLRecordCipher rc4 = SSLRecordCipher.create(ProtocolVersion.TLS_1_0,
                new CipherSuite.BulkCipher("RC4", 0, false, true),
                new SecretKeySpec(new byte[16], "RC4"), null, null, false);
        // A stream cipher has no block rule: a length equal to the first argument passes, one less
        // fails, and nothing is padded.
        assertTrue(rc4.isLengthValid(20, 20));
        assertFalse(rc4.isLengthValid(20, 19));
        assertEquals(15, rc4.paddedLength(15));
    }

    /** A key that reports its removal from the device. */
    private static final class DeviceKey extends P11Key implements SecretKey {
        boolean removed;

        public String getAlgorithm() { return "AES"; }
        public String getFormat() { return "RAW"; }
        public byte[] getEncoded() { return new byte[16]; }
        public void rm() { removed = true; }
    }

    @Test
    void disposeRemovesADeviceKey() throws Exception {
        DeviceKey key = new DeviceKey();
        // The test expects dispose() to call rm() on a key that is a P11Key.
        SSLRecordCipher.create(ProtocolVersion.TLS_1_0, AES, key, IV, null, true).dispose();
        assertTrue(key.removed);
    }
}
