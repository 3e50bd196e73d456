package com.ibm.jsse2;

/**
 * Cipher suite parts used by the record layer.
 */
final class CipherSuite {

    /**
     * The null bulk cipher: records pass unprotected.
     */
    static final BulkCipher BULK_NULL = new BulkCipher("NULL", 0, false, true);

    private CipherSuite() {
    }

    /**
     * A bulk cipher: the JCE transformation that protects records.
     */
    static final class BulkCipher {

        // the JCE transformation, e.g. AES/CBC/NoPadding
        final String transformation;

        // size of the IV in bytes, 0 for none
        final int ivSize;

        // whether the cipher is a block cipher in CBC mode
        final boolean isCBCMode;

        // whether this cipher may be used
        final boolean allowed;

        BulkCipher(String transformation, int ivSize, boolean isCBCMode,
                boolean allowed) {
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.isCBCMode = isCBCMode;
            this.allowed = allowed;
        }

        @Override
        public String toString() {
            return transformation;
        }
    }
}
