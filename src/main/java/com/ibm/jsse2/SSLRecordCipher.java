/*
 * Encrypts and decrypts TLS record payloads in place, on byte arrays or ByteBuffers, by wrapping
 * one JCE Cipher set up for a single direction. The create factory rejects disallowed bulk ciphers
 * and hands out a shared no-op instance for the null cipher; any other cipher gets a new instance
 * whose constructor initialises the Cipher once. Block ciphers get padding appended on encrypt and
 * checked and stripped on decrypt, and from TLS 1.1 on a random explicit IV block is put in front
 * of the record. The GCM path instead re-initialises the cipher for every record with a 12-byte
 * nonce (fixed IV plus 8 random bytes) and 13 bytes of additional data built from a per-instance
 * sequence number that advances after each record. Hex dumps are printed only when the debug
 * object exists and the matching option is on.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Internal class for the SSL record protocol
 */
final class SSLRecordCipher {

    /*
     * Singleton instance for situations where no encryption is active yet
     */
    static final SSLRecordCipher nullCipher;

    /**
     * Null when the debug facility is not set up, so every trace print tests it before calling
     * Debug.isOn.
     */
    private static final Debug debug;

    /**
     * Drives three choices: whether an explicit IV block is used (TLS 1.1 and later), how strictly
     * padding is checked (TLS 1.0 and later versus SSLv3), and bytes 9 and 10 of the GCM
     * additional data.
     */
    private final ProtocolVersion protocol;
    /**
     * Null only in the no-op instance; isNull and the early returns in every encrypt and decrypt
     * method rely on that.
     */
    private final Cipher      cipher;

    private final SecretKey   key;
    /**
     * Set from bulkCipher.isCBCMode; isLengthValid uses it to choose between the MAC-only check
     * and the block-boundary check.
     */
    private final boolean     streamCipher;

    /**
     * Zero means no padding and no explicit IV; the constructor maps a reported block size of 1 to
     * zero.
     */
    private int               blockSize;

    /**
     * Source of the explicit IV blocks and the GCM explicit nonces.
     */
    private SecureRandom      random;
    /**
     * On the GCM paths this holds the fixed leading part of each nonce and is cast to
     * IvParameterSpec when read.
     */
    private AlgorithmParameterSpec         ivSpec;
    /**
     * Created only for GCM under TLS 1.1 or later; the GCM methods read it into the additional
     * data and increment it once per successful record, so each instance keeps its own count.
     */
    private SequenceNumber    sequence;

    /**
     * GCM tag size in bytes; it is multiplied by 8 because GCMParameterSpec takes bits, and it is
     * added to or subtracted from record lengths on the GCM paths.
     */
    static final int tagLength = 16;

    /**
     * Builds the shared no-op instance: with cipher left null, encrypt and decrypt return the data
     * unchanged.
     */
    private SSLRecordCipher() {
        protocol = ProtocolVersion.MIN_DEFAULT;
        cipher = null;
        streamCipher = false;
        key = null;
    }

    /**
     * Any Exception and any ExceptionInInitializerError raised while resolving or initialising the
     * cipher is rethrown as NoSuchAlgorithmException naming the bulk cipher, so callers have one
     * failure type to handle.
     */
    private SSLRecordCipher(ProtocolVersion protocol,
            CipherSuite.BulkCipher bulkCipher, SecretKey key,
            IvParameterSpec iv, SecureRandom random, boolean encryption)
            throws NoSuchAlgorithmException {
        try {
            this.protocol = protocol;
            cipher = JsseJce.getCipher(bulkCipher.transformation);
            this.key = key;
            int cipherMode = encryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

            streamCipher = bulkCipher.isCBCMode;

            // A null random is replaced by the JSSE default before it is stored and passed to
            // cipher.init.
            if (random == null) {
                random = JsseJce.getSecureRandom();
            }

            this.random = random;

            /* Use a zero IV for TLS 1.1+ decryption when none was supplied */
            if (((iv == null) &&
                    (bulkCipher.ivSize != 0)) &&
                    (cipherMode == Cipher.DECRYPT_MODE) &&
                    (protocol.code >= ProtocolVersion.TLS_1_1.code)) {

                // Under TLS 1.1 and later, decrypt drops the first decrypted block as the explicit
                // IV, so with a chaining mode such as CBC the starting IV affects only bytes that
                // are discarded; a cached all-zero IV of the right size is used.
                iv = zeroIvSpec(bulkCipher.ivSize);
            }

            this.ivSpec = iv;

            if (!usesGcm(cipher)) {
                cipher.init(cipherMode, key, ivSpec, random);

                if ((debug != null) && Debug.isOn(strings[13])) {
                    System.out.println(strings[12] + bulkCipher.transformation + strings[11] + cipher.getProvider());
                }
            } else {
                // The nonce and additional data here are placeholders: every GCM encrypt or
                // decrypt re-initialises the cipher with its own spec before doFinal, so this init
                // only puts the cipher in an initialised state.
                byte[] nonce = {};
                byte[] aad = {1, 1, 1, 1, 1, 1};
                GCMParameterSpec spec = new GCMParameterSpec(tagLength*8, nonce);
                spec.setAAD(aad, 0, aad.length);
                cipher.init(cipherMode, key, spec);
            }

            // A block size of 1 is mapped to 0 so that such ciphers skip padding and the explicit
            // IV.
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) {
                blockSize = 0;
            }

            // The sequence counter exists only in this case, and every GCM method dereferences it.
            if ((protocol.code >= ProtocolVersion.TLS_1_1.code) && (usesGcm(cipher))) {
                sequence = new SequenceNumber();
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw e;
        }
        catch (Exception e) {
            throw new NoSuchAlgorithmException(strings[29] + bulkCipher, e);
        }
        catch (ExceptionInInitializerError err) {
            /*
             * Report initializer failures as an unavailable algorithm
             */
            throw new NoSuchAlgorithmException(strings[29] + bulkCipher, err);
        }
    }

    /**
     * The allowed check comes before the null-cipher check, so even BULK_NULL must be allowed; for
     * BULK_NULL the key, IV and random are ignored and the shared no-op instance is returned.
     */
    static SSLRecordCipher create(ProtocolVersion protocol, CipherSuite.BulkCipher bulkCipher,
                SecretKey key, IvParameterSpec iv, SecureRandom random,
                boolean encryption) throws NoSuchAlgorithmException {

        /*
         * If the cipher is not allowed, throw this exception.
         */
        if (!bulkCipher.allowed) {
            throw new NoSuchAlgorithmException(strings[30] + bulkCipher);
        }

        /*
         * null means it's no-op for both encryption and decryption
         */
        if (bulkCipher == CipherSuite.BULK_NULL) {
            return nullCipher;
        }

        return new SSLRecordCipher(protocol, bulkCipher, key, iv, random, encryption);
    }

    /**
     * Shared by all instances and created on first use, with one all-zero IvParameterSpec kept per
     * IV size.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache;

    /**
     * Example: the first call with size 16 creates a spec over 16 zero bytes and stores it; later
     * calls with 16 return that same object.
     */
    private static IvParameterSpec zeroIvSpec(int size) {
        if (ivCache == null) {
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }

        IvParameterSpec spec = ivCache.get(size);
        if (spec == null) {
            spec = new IvParameterSpec(new byte[size]);

            ivCache.put(size, spec);
        }

        return spec;
    }

    /*
     * Performs in-place encryption using the cipher.  Add padding if necessary.
     */
    int encrypt(byte[] buf, int offset, int length, byte contentType) {
        // With no cipher the record stays plaintext and its length is unchanged.
        if (cipher == null) {
            return length;
        }

        // GCM writes a nonce and tag instead of padding, so it takes its own path; the
        // block-cipher steps below need spare room in buf after offset + length.
        if (usesGcm(cipher)) {
            return encryptGcm(buf, offset, length, contentType);
        }

        try {
            if (blockSize != 0) {
                /* If we are using TLS 1.1+ use explicit IV */
                if (protocol.code >= ProtocolVersion.TLS_1_1.code) {
                    // Example with blockSize 16 and length 20: the plaintext moves right by 16, a
                    // random IV fills the gap and length becomes 36; padding then rounds that to
                    // 48.
                    byte[] iv = new byte[blockSize];

                    random.nextBytes(iv);

                    System.arraycopy(buf,  offset, buf,  offset + iv.length,  length);
                    System.arraycopy(iv,  0, buf,  offset,  iv.length);

                    length += iv.length;
                }

                length = addPadding(buf, offset, length, blockSize);
            }

            if ((debug != null) && Debug.isOn(strings[10]))
            {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[28] + length);
                dumpHexRange(hd, buf, offset, length);
            }

            // update rather than doFinal keeps the cipher's chaining state across records; input
            // and output share the same region.
            int newSize = cipher.update(buf, offset, length, buf, offset);

            // The padded input is a whole number of blocks, so any other output size means the
            // provider held data back; this is treated as fatal and names the provider.
            if (newSize != length) {
                throw new RuntimeException(strings[25] + cipher.getProvider().getName());
            }

            /*
             * ciphers with modes like CBC, CTR, ... may not update all
             * bytes, need to pay attention to this case.
             */
            return newSize;
        } catch (ShortBufferException e) {
            /*
             * "can't happen"
             */
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Performs in-place encryption using the cipher. Add padding if necessary.
     */
    int encrypt(ByteBuffer buf, byte contentType) {

        // Encrypts the bytes from position to limit; afterwards position equals limit and the
        // result is the new record length.
        int len = buf.remaining();

        // The no-op path still consumes the buffer, by moving position to limit.
        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }

        if (usesGcm(cipher)) {
            return encryptGcmBuffer(buf, contentType);
        }

        try {
            int pos = buf.position();

            if (blockSize != 0) {
                /* If we are using TLS 1.1+ use explicit IV */
                if (protocol.code >= ProtocolVersion.TLS_1_1.code) {
                    byte[] iv = new byte[blockSize];

                    random.nextBytes(iv);

                    byte[] b = null;

                    int limit = buf.limit();

                    // An array-backed buffer is shifted inside its backing array (allowing for
                    // arrayOffset); otherwise the bytes are copied out and written back after the
                    // gap. Either way the limit grows by the IV length, so capacity must allow it.
                    if (buf.hasArray()) {
                        int off = buf.arrayOffset();

                        b = buf.array();

                        System.arraycopy(b, pos + off, b, pos + off + iv.length, limit - pos);
                        buf.limit(limit + iv.length);
                    } else {
                        b = new byte[limit - pos];

                        buf.get(b, 0, limit - pos);

                        buf.limit(limit + iv.length);
                        buf.position(pos + iv.length);
                        buf.put(b);
                    }

                    // The IV goes at the start of the record, and position is reset so that
                    // padding and encryption cover the IV too.
                    buf.position(pos);
                    buf.put(iv);
                    buf.position(pos);
                }

                // addPaddingBuffer leaves position at the end of the padding; moving it back to
                // pos makes the whole padded record the remaining bytes.
                len = addPaddingBuffer(buf, blockSize);
                buf.position(pos);
            }

            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[28] + len);
                dumpHexBuffer(hd, buf);
                // dumpHexBuffer consumes the remaining bytes, so position is restored before
                // encryption.
                buf.position(pos);
            }

            /* Store a reference to the incoming buffer's data */
            ByteBuffer inb = buf.duplicate();

            // The duplicate supplies the input and buf receives the output over the same bytes;
            // both positions advance by the amount processed.
            int newSize = cipher.update(inb, buf);

            // Input and output must end at the same position for the in-place result to line up
            // with the record.
            if (buf.position() != inb.position()) {
                throw new RuntimeException(strings[31]);
            }

            if (newSize != len) {
                throw new RuntimeException(strings[25] + cipher.getProvider().getName());
            }

            /*
             * ciphers with modes like CBC, CTR, ... may not update all
             * bytes, need to pay attention to this case.
             */
            return newSize;
        } catch (ShortBufferException e) {
            /*
             * "can't happen"
             */
            RuntimeException re = new RuntimeException(e.toString());

            re.initCause(e);

            throw re;
        }
    }

    /**
     * Replaces the remaining plaintext with an 8-byte explicit nonce, the ciphertext and a 16-byte
     * tag. Example: 100 plaintext bytes become 124, the limit moves to pos + 124 (capacity must
     * allow it) and 124 is returned. The additional data carries the plaintext length.
     */
    int encryptGcmBuffer(ByteBuffer buf, byte contentType) {
        int pos = buf.position();
        int len = buf.remaining();
        int limit = buf.limit();

        byte[] explicitNonce = new byte[8];

        random.nextBytes(explicitNonce);

        byte[] aad = buildAad(sequence.toBytes(), contentType, len);
        byte[] nonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), explicitNonce);
        byte[] b = new byte[limit - pos];

        // Absolute gets leave the buffer's position unchanged.
        for (int j = 0; j < b.length; j++) {
            b[j] = buf.get(pos + j);
        }

        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[9]);
            System.out.println(strings[8]);
            dumpHex(hd, nonce);
            System.out.println(strings[7]);
            dumpHex(hd, aad);
            System.out.println(strings[6] + len);
            dumpHex(hd, b);
        }

        byte[] encrypted = new byte[(limit - pos) + tagLength];
        GCMParameterSpec spec = new GCMParameterSpec(tagLength*8, nonce);

        spec.setAAD(aad, 0, aad.length);

        try {
            // The cipher is re-initialised for every record because each record has its own nonce
            // and additional data.
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            cipher.doFinal(b, 0, b.length, encrypted, 0);

            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[15]);

                dumpHex(hd, encrypted);
            }
        } catch (Exception e) {
            // Any failure becomes an unchecked exception carrying only the message; the sequence
            // is not advanced.
            throw new RuntimeException(strings[5] + e.getMessage());
        }

        byte[] c = new byte[explicitNonce.length + encrypted.length];

        System.arraycopy(explicitNonce, 0, c, 0, explicitNonce.length);
        System.arraycopy(encrypted, 0, c, explicitNonce.length, encrypted.length);

        // The counter moves only after encryption succeeds, keeping it in step with the decrypting
        // side.
        sequence.increment();

        limit = pos + c.length;

        buf.limit(limit);
        buf.position(pos);
        buf.put(c, 0, c.length);
        buf.position(limit);

        return c.length;
    }

    /*
     * Performs in-place decryption using the cipher.  Removes padding if
     * necessary.
     */
    int decrypt(byte[] buf, int offset, int length, int macSize,
            byte contentType)
            throws BadPaddingException {

        // With no cipher the data is returned as it is.
        if (cipher == null) {
            return length;
        }

        if (usesGcm(cipher)) {
            return decryptGcm(buf, offset, length, contentType);
        }

        try {
            // In-place update keeps chaining state from the previous record, mirroring encrypt.
            int newLen = cipher.update(buf, offset, length, buf, offset);

            if (newLen != length) {
                throw new RuntimeException(strings[25] + cipher.getProvider().getName());
            }

            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                dumpHexRange(hd, buf, offset, newLen);
            }

            // Example with blockSize 16 under TLS 1.1: 48 decrypted bytes ending in the value 11
            // leave 36 after padding removal; dropping the 16-byte IV block returns 20 bytes of
            // content plus MAC.
            if (blockSize != 0) {
                newLen = removePadding(buf, offset, newLen, macSize,
                        blockSize, protocol);

                if (protocol.code >= ProtocolVersion.TLS_1_1.code) {
                    // Fewer bytes than one block cannot hold the explicit IV.
                    if (newLen < blockSize) {
                        throw new BadPaddingException(strings[26]);
                    }

                    System.arraycopy(buf, offset + blockSize, buf, offset,
                            newLen - blockSize);

                    newLen -= blockSize;
                }
            }

            return newLen;
        } catch (ShortBufferException e) {
            /*
             * "can't happen"
             */
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Every path returns with position equal to limit, and the content plus MAC runs from the
     * original position up to that limit.
     */
    int decryptBuffer(ByteBuffer buf, int macSize,
            byte contentType)
            throws BadPaddingException {
        int len = buf.remaining();

        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }

        if (usesGcm(cipher)) {
            return decryptGcmBuffer(buf, contentType);
        }

        try {
            int pos = buf.position();

            /*
             * Read the ciphertext through a duplicate while decrypting in place
             */
            ByteBuffer inb = buf.duplicate();
            // After update, buf's position sits at the limit; the debug dump reads a duplicate
            // moved back to pos.
            int newLen = cipher.update(inb, buf);

            if (newLen != len) {
                throw new RuntimeException(strings[25] + cipher.getProvider().getName());
            }

            if ((debug != null) && Debug.isOn(strings[10])) {
                try {
                    HexDumpEncoder hd =  new HexDumpEncoder();

                    System.out.println(strings[27] + newLen);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    hd.encodeBuffer(buf.duplicate().position(pos), baos);

                    System.out.println(baos.toString(strings[1]));
                } catch (IOException e) {
                }
            }

            len = newLen;

            if (blockSize != 0) {
                // Padding removal must read from the record start, which update moved past.
                buf.position(pos);
                len = removePaddingBuffer(buf, macSize, blockSize, protocol);

                if (protocol.code >= ProtocolVersion.TLS_1_1.code) {
                    if (len < blockSize) {
                        throw new BadPaddingException(strings[26]);
                    }

                    byte[] b = null;

                    int limit = buf.limit();

                    // Shifts the content left by one block to drop the explicit IV, using the
                    // backing array when there is one and a temporary copy otherwise; the limit
                    // shrinks by blockSize.
                    if (buf.hasArray()) {
                        int off = buf.arrayOffset();

                        b = buf.array();

                        System.arraycopy(b, pos + off + blockSize,
                                b, pos + off, limit - pos - blockSize);

                        buf.limit(limit - blockSize);
                    } else {
                        byte[] newb = new byte[limit - pos - blockSize];

                        buf.position(pos + blockSize);
                        buf.get(newb);
                        buf.position(pos);
                        buf.put(newb);
                        buf.limit(limit - blockSize);
                    }

                    buf.position(buf.limit());

                    len -= blockSize;
                }
            }

            return len;
        } catch (ShortBufferException e) {
            /*
             * "can't happen"
             */
            RuntimeException re = new RuntimeException(e.toString());

            re.initCause(e);

            throw re;
        }
    }

    /**
     * Pads to a block multiple with at least one byte, and every padding byte holds the pad count
     * minus one, so the final byte tells removePadding how much to strip. Examples with blockSize
     * 16: length 36 becomes 48 (12 bytes of 11), 47 becomes 48 (one byte of 0), and 48 becomes 64
     * (16 bytes of 15).
     */
    private static int addPadding(byte[] buf, int offset, int length,
            int blockSize) {

        int newSize = length + 1;

        if ((newSize % blockSize) != 0) {
            newSize += blockSize - 1;
            newSize -= newSize % blockSize;
        }

        byte[] pad = new byte[newSize - length];
        byte padValue = (byte)(pad.length - 1);

        for (int i = 0; i < pad.length; i++) {
            pad[i] = padValue;
        }

        // The bounds check runs before any byte is written, so a short array is left unmodified.
        if (buf.length < (newSize + offset)) {
            throw new IllegalArgumentException(strings[22]);
        }

        int padOffset = offset + length;

        for (int i = 0; i < pad.length; i++) {
            buf[padOffset++] = pad[i];
        }

        return newSize;
    }

    /**
     * Same rounding as addPadding, written through absolute puts. The limit is first raised to
     * make room, which needs enough capacity, and position and limit both end just past the
     * padding.
     */
    private static int addPaddingBuffer(ByteBuffer buf, int blockSize) {
        int len = buf.remaining();
        int pos = buf.position();

        int newSize = len + 1;

        if ((newSize % blockSize) != 0) {
            newSize += blockSize - 1;
            newSize -= newSize % blockSize;
        }

        byte[] pad = new byte[newSize - len];

        byte padValue = (byte)(pad.length - 1);

        for (int i = 0; i < pad.length; i++) {
            pad[i] = padValue;
        }

        buf.limit(newSize + pos);

        int offset = pos + len;

        for (int i = 0; i < pad.length; i++) {
            buf.put(offset++, pad[i]);
        }

        buf.position(offset);
        buf.limit(offset);

        return newSize;
    }

    /**
     * Returns the count of bytes differing from pad, then the count matching it. When len is at
     * most 257 every byte is compared at least once, so a nonzero first count means at least one
     * byte differs.
     */
    private static int[] scanPadding(byte[] buf, int offset, int len, byte pad) {
        // With len 0 the inner loop never advances i, so the outer loop would spin forever.
        if (len <= 0) {
            throw new RuntimeException(strings[24]);
        }

        int[] results ={0, 0};

        int i = 0;

        /*
         * Always makes 257 comparisons, repeating the range as needed,
         * so the time taken does not depend on the padding length.
         */
        while (i <= 256) {
            for (int j = 0; (j < len) && (i <= 256); j++, i++) {
                if (buf[offset + j] != pad) {
                    results[0]++;
                } else {
                    results[1]++;
                }
            }
        }

        return results;
    }

    /*
     * Performs the same padding  calculations as scanPadding, but
     * works with ByteBuffers.
     */
    private static int[] scanPaddingBuffer(ByteBuffer buf, byte pad) {
        // The check is needed because an empty buffer would never advance i. mark and reset rewind
        // for each pass, and the buffer's position moves, so callers pass duplicates.
        if (!buf.hasRemaining()) {
            throw new RuntimeException(strings[23]);
        }

        int[] results ={0,0};

        int i = 0;

        buf.mark();

        while (i <= 256) {
            while (buf.hasRemaining() && (i <= 256)) {
                if (buf.get() != pad) {
                    results[0]++;
                } else {
                    results[1]++;
                }

                i++;
            }

            buf.reset();
        }

        return results;
    }

    /**
     * The last byte is the pad count minus one. Example: 48 bytes ending in 11 give newLen 36.
     * When padding plus MAC cannot fit, the region is still scanned before throwing, keeping the
     * work close to that of the normal path.
     */
    private static int removePadding(byte[] buf, int offset, int length,
            int macSize, int blockSize, ProtocolVersion protocol)
            throws BadPaddingException {
        /*
         * There must be at least one byte of Padding, plus padding length.
         */
        int lenPlusPad = buf[offset + length - 1] & 0xFF;
        int newLen = length - (lenPlusPad + 1);

        if ((newLen - macSize) < 0) {
            scanPadding(buf, offset, length, (byte)(lenPlusPad & 0xFF));

            throw new BadPaddingException(strings[4] + lenPlusPad);
        }

        int[] results = scanPadding(buf, offset + newLen, lenPlusPad + 1,
                (byte)(lenPlusPad & 0xFF));

        // TLS 1.0 and later require every padding byte to equal the length byte; SSLv3 only bounds
        // that value by the block size and ignores the padding contents.
        if (protocol.code >= ProtocolVersion.TLS_1_0.code) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[3]);
            }
        } else { //SSLv3.0
            if (lenPlusPad > blockSize) {
                throw new BadPaddingException(strings[2]);
            }
        }

        return newLen;
    }

    /**
     * Uses the same rounding as addPadding without writing anything, and the IV block is not
     * counted. Example with blockSize 16: 36 gives 48; with blockSize 0 the input comes back
     * unchanged.
     */
    int paddedLength(int unpadded) {
        if (blockSize != 0) {
            int padded = unpadded + 1;
            if ((padded % blockSize) != 0) {
                padded += blockSize - 1;
                padded -= (padded % blockSize);
            }
            unpadded = padded;
        }

        return unpadded;
    }

    /**
     * Buffer form of removePadding: the scans run on duplicates so they do not disturb buf, and on
     * success position and limit are both set to pos + newLen.
     */
    private static int removePaddingBuffer(ByteBuffer buf,
            int macSize, int blockSize, ProtocolVersion protocol)
            throws BadPaddingException {
        int len = buf.remaining();

        /*
         * There must be at least one byte of padding, plus padding length.
         */
        int pos = buf.position();
        int lenPlusPad = buf.get(pos + len - 1) & 0xFF;
        int newLen = len - (lenPlusPad + 1);

        if ((newLen - macSize) < 0) {
            scanPaddingBuffer(buf.duplicate(), (byte)(lenPlusPad & 0xFF));

            throw new BadPaddingException(strings[4] + lenPlusPad);
        }

        int[] results =scanPaddingBuffer(
                buf.duplicate().position(pos + newLen), (byte)(lenPlusPad & 0xFF));

        if (protocol.code >= ProtocolVersion.TLS_1_0.code) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[3]);
            }
        } else {
            if (lenPlusPad > blockSize) {
                throw new BadPaddingException(strings[2]);
            }
        }

        buf.position(pos + newLen);
        buf.limit(pos + newLen);

        return newLen;
    }

    /**
     * Returns null instead of throwing on any failure, so callers must check the result.
     */
    byte[] doFinal(byte[] buf) {
        try {
            return cipher.doFinal(buf);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finishes the cipher and releases a P11Key through rm; every exception is swallowed, so
     * disposing never throws, and the no-op instance does nothing.
     */
    void dispose() {
        try {
            if (this.cipher != null) {
                this.cipher.doFinal();
            }

            if ((this.key != null) && (this.key instanceof P11Key)) {
                if ((debug != null) && Debug.isOn(strings[13])) {
                    System.out.println(strings[32]);
                }

                ((P11Key)this.key).rm();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    boolean isStreamCipher() {
        return streamCipher;
    }

    boolean isNull() {
        return (cipher == null);
    }

    /**
     * Example with blockSize 16, macSize 20, under TLS 1.1: the length must be a multiple of 16
     * and at least max(21, 16) + 16 = 37, so 48 is the smallest accepted; without the IV block the
     * minimum is 21, so 32 would pass.
     */
    boolean isLengthValid(int macSize, int contentLen) {
        boolean result;

        if (!streamCipher) {
            // Without block padding, only the MAC has to fit
            return (contentLen >= macSize);
        }

        /*
         * Ensure that the content-length falls on a block-size boundary, then
         * ensure that there's room for at least ONE byte of padding
         */
        if ((contentLen % blockSize) == 0) {
            /*
             * Encrypted data must contain at least one byte of padding length
             * info
             */
            int newSize = macSize + 1;

            /*
             * At least one full block is required
             */
            if (newSize < blockSize) {
                newSize = blockSize;
            }

            /*
             * Starting in TLS 1.1+, we'll need to reserve additional bytes
             * for the IV.
             */
            if (protocol.code >= ProtocolVersion.TLS_1_1.code) {
                newSize += blockSize;
            }

            if (contentLen >= newSize) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Writes back at offset an 8-byte explicit nonce, the ciphertext and a 16-byte tag, so buf
     * needs 24 spare bytes after the plaintext. Example: length 100 returns 124. The plaintext is
     * copied out first because the output begins with the nonce and would overwrite it.
     */
    private int encryptGcm(byte[] buf, int offset, int length, byte contentType) {
        byte[] b = new byte[length];

        System.arraycopy(buf, offset, b, 0, length);

        byte[] explicitNonce = new byte[8];

        random.nextBytes(explicitNonce);

        byte[] aad = buildAad(sequence.toBytes(), contentType, length);
        byte[] nonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), explicitNonce);

        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[9]);
            System.out.println(strings[8]);
            dumpHex(hd, nonce);
            System.out.println(strings[7]);
            dumpHex(hd, aad);
            System.out.println(strings[6] + length);
            dumpHex(hd, b);
        }

        byte[] encrypted = new byte[length + tagLength];
        GCMParameterSpec spec = new GCMParameterSpec (tagLength*8, nonce);

        spec.setAAD(aad, 0, aad.length);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);

            if ((debug != null) && Debug.isOn(strings[13])) {
                System.out.println(strings[12] + cipher.getAlgorithm() +
                strings[11] + cipher.getProvider());
            }

            cipher.doFinal(b, 0, length, encrypted, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[5] + e.getMessage());
        }

        byte[] c = new byte[length + tagLength + explicitNonce.length];

        System.arraycopy(explicitNonce, 0, c, 0, explicitNonce.length);
        System.arraycopy(encrypted, 0, c, explicitNonce.length, encrypted.length);
        System.arraycopy(c, 0, buf, offset, c.length);

        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[14] + encrypted.length);
            dumpHex(hd, encrypted);
        }

        // Advanced only after encryption succeeds, so a failed record does not change the next
        // record's additional data.
        sequence.increment();

        return c.length;
    }

    /**
     * Expects nonce (8), ciphertext, then tag (16) from position to limit. Example: 124 bytes give
     * len 100, and the additional data carries 100 to match what the sender used. Plaintext is
     * written back from pos and the limit set to pos + len.
     */
    private int decryptGcmBuffer(ByteBuffer buf, byte contentType) {
        int pos = buf.position();
        int limit = buf.limit();

        byte[] c = null;
        byte[] explicitNonce = new byte[8];

        for (int j = 0; j < explicitNonce.length; j++) {
            explicitNonce[j] = buf.get(pos + j);
        }

        byte[] nonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), explicitNonce);
        int len = (limit - pos) - explicitNonce.length - tagLength;
        byte[] aad = buildAad(sequence.toBytes(), contentType, len);
        byte[] decrypted = new byte[len + tagLength];

        c = new byte[len];

        for (int j = 0; j < (len + tagLength); j++) {
            decrypted[j] = buf.get(pos + explicitNonce.length + j);
        }

        try {
            GCMParameterSpec spec = new GCMParameterSpec(tagLength*8, nonce);

            spec.setAAD(aad, 0, aad.length);

            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            if ((debug != null) && Debug.isOn(strings[13])) {
                System.out.println(strings[12] + cipher.getAlgorithm() +
                strings[11] + cipher.getProvider());
            }

            // doFinal checks the tag; a mismatch, like any other failure, surfaces as a
            // RuntimeException and the sequence is not advanced.
            cipher.doFinal(decrypted, 0, decrypted.length, c, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[21] + e.getMessage());
        }

        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[20]);
            System.out.println(strings[19]);
            dumpHex(hd, nonce);
            System.out.println(strings[18]);
            dumpHex(hd, aad);
            System.out.println(strings[17] + c.length);
            dumpHex(hd, c);
        }

        // Relative put starting at the untouched position pos, leaving position at pos + len to
        // match the new limit.
        buf.put(c, 0, len);
        buf.limit(pos + len);

        sequence.increment();

        return len;
    }

    /**
     * Array form of decryptGcmBuffer: it splits off the nonce, authenticates and decrypts the
     * rest, then copies the plaintext to offset. Example: length 124 returns 100. Authentication
     * failures surface as RuntimeException rather than BadPaddingException.
     */
    private int decryptGcm(byte[] buf, int offset, int length,
            byte contentType)
            throws BadPaddingException {
        byte[] b = new byte[length];

        System.arraycopy(buf, offset, b, 0, length);

        byte[] explicitNonce = new byte[8];

        System.arraycopy(b, 0, explicitNonce, 0, explicitNonce.length);

        byte[] nonce = buildNonce(((IvParameterSpec)ivSpec).getIV(), explicitNonce);
        byte[] decrypted = new byte[b.length - explicitNonce.length];

        System.arraycopy(b, explicitNonce.length, decrypted, 0, decrypted.length);

        byte[] aad = buildAad(sequence.toBytes(), contentType, decrypted.length - tagLength);
        byte[] c = new byte[decrypted.length - tagLength];

        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[20]);
            System.out.println(strings[19]);
            dumpHex(hd, nonce);
            System.out.println(strings[18]);
            dumpHex(hd, aad);
            System.out.println(strings[16] + decrypted.length);
            dumpHex(hd, decrypted);
        }

        try {
            GCMParameterSpec spec = new GCMParameterSpec(tagLength*8, nonce);

            spec.setAAD(aad, 0, aad.length);

            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            if ((debug != null) && Debug.isOn(strings[13])) {
                System.out.println(strings[12] + cipher.getAlgorithm()+
                strings[11] + cipher.getProvider());
            }

            cipher.doFinal(decrypted, 0, decrypted.length, c, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[21] + e.getMessage());
        }

        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[17] + c.length);
            dumpHex(hd, c);
        }

        int newLength = length - explicitNonce.length - tagLength;

        System.arraycopy(c, 0, buf, offset, c.length);

        sequence.increment();

        return newLength;
    }

    /**
     * Compares the cipher's algorithm name case-insensitively against table entry 33; the result
     * selects every GCM branch in the class.
     */
    private boolean usesGcm(Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(strings[33]);
    }

    /**
     * Layout: the sequence bytes from index 0, the content type at index 8, version major and
     * minor at 9 and 10, then the length big-endian in the last two bytes. Example: length 300
     * gives 0x01 and 0x2C.
     */
    private byte[] buildAad(byte[] sequence, byte contentType, int length) {
        byte[] aad = new byte[13];

        System.arraycopy(sequence, 0, aad, 0, sequence.length);
        aad[8] = contentType;
        aad[9] = protocol.major;
        aad[10] = protocol.minor;
        aad[aad.length-2] = (byte)(length>>8);
        aad[aad.length-1] = (byte)(length);

        return aad;
    }

    /**
     * The fixed IV comes first and the explicit part follows it; a 4-byte fixed IV plus the 8
     * explicit bytes fills the 12-byte nonce exactly.
     */
    private byte[] buildNonce(byte[] fixedIV, byte[] explicitNonce) {
        byte[] nonce = new byte[12];
        int fixedLen = fixedIV.length;

        System.arraycopy(fixedIV, 0, nonce, 0, fixedLen);
        System.arraycopy(explicitNonce, 0, nonce, fixedLen, explicitNonce.length);

        return nonce;
    }

    /**
     * Prints table entry 0 for a null array; otherwise the dump is decoded with the charset named
     * by table entry 1, and IOExceptions are dropped.
     */
    private static void dumpHex(HexDumpEncoder hd, byte[] b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (b == null) {
            System.out.println(strings[0]);
        } else {
            try {
                hd.encodeBuffer(b, baos);

                System.out.println(baos.toString(strings[1]));

                baos.reset();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Copies the slice first because dumpHex takes a whole array.
     */
    private static void dumpHexRange(HexDumpEncoder hd, byte[] b, int offset, int len) {
        byte[] chunk = new byte[len];

        System.arraycopy(b, offset, chunk, 0, len);

        dumpHex(hd, chunk);
    }

    /**
     * Encoding consumes the buffer's remaining bytes, so callers restore its position afterwards;
     * a zero limit prints table entry 0.
     */
    private static void dumpHexBuffer(HexDumpEncoder hd, ByteBuffer byteBuf) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (byteBuf.limit() == 0) {
            System.out.println(strings[0]);
        } else {
            try {
                hd.encodeBuffer(byteBuf, baos);

                System.out.println(baos.toString(strings[1]));

                baos.reset();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Filled once by the static block and indexed throughout for messages, debug option names, a
     * charset name and the GCM algorithm name.
     */
    private static final String[] strings;
    static {
        // decode the string table, then create the shared instances
        String[] table = new String[34];
        table[0] = decodeString(decodeChars(""));
        table[1] = decodeString(decodeChars(""));
        table[2] = decodeString(decodeChars(""));
        table[3] = decodeString(decodeChars(""));
        table[4] = decodeString(decodeChars(""));
        table[5] = decodeString(decodeChars(""));
        table[6] = decodeString(decodeChars(""));
        table[7] = decodeString(decodeChars(""));
        table[8] = decodeString(decodeChars(""));
        table[9] = decodeString(decodeChars(""));
        table[10] = decodeString(decodeChars(""));
        table[11] = decodeString(decodeChars(""));
        table[12] = decodeString(decodeChars(""));
        table[13] = decodeString(decodeChars(""));
        table[14] = decodeString(decodeChars(""));
        table[15] = decodeString(decodeChars(""));
        table[16] = decodeString(decodeChars(""));
        table[17] = decodeString(decodeChars(""));
        table[18] = decodeString(decodeChars(""));
        table[19] = decodeString(decodeChars(""));
        table[20] = decodeString(decodeChars(""));
        table[21] = decodeString(decodeChars(""));
        table[22] = decodeString(decodeChars(""));
        table[23] = decodeString(decodeChars(""));
        table[24] = decodeString(decodeChars(""));
        table[25] = decodeString(decodeChars(""));
        table[26] = decodeString(decodeChars(""));
        table[27] = decodeString(decodeChars(""));
        table[28] = decodeString(decodeChars(""));
        table[29] = decodeString(decodeChars(""));
        table[30] = decodeString(decodeChars(""));
        table[31] = decodeString(decodeChars(""));
        table[32] = decodeString(decodeChars(""));
        table[33] = decodeString(decodeChars(""));
        strings = table;
        // Built after the table is filled; its constructor reads neither strings nor debug, so the
        // order of this line and the next does not matter to it.
        nullCipher = new SSLRecordCipher();
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
    /**
     * XORs a character with one of five constants chosen by its index modulo 5, so the same input
     * character maps differently at different positions.
     */
    private final static char decodeChar(char c, int v) {
        switch (v%5) {
            case 0: return (char)(c^0x2a);
            case 1: return (char)(c^0x22);
            case 2: return (char)(c^0x43);
            case 3: return (char)(c^0x7c);
            default: return (char)(c^0x11);
        }
    }
    /**
     * A one-character input gets an extra XOR on that character before the per-position step; an
     * empty input yields an empty array.
     */
    private final static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x11;
        }
        return chars;
    }
    /**
     * Decodes the array in place and interns the result, so equal decoded strings share one
     * instance.
     */
    private final static String decodeString(char[] c) {
        for (int i = 0; i < c.length; i++) {
            c[i] = decodeChar(c[i], i);
        }
        return new String(c).intern();
    }
}
