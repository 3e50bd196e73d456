package com.ibm.jsse2;

/**
 * Protocol versions used by SSLv3 and TLS.
 */
public final class ProtocolVersion implements Comparable<ProtocolVersion> {

    // ------------------ Instance Fields ------------------

    /**
     * SSL/TLS protocol code.
     */
    public final int code;

    /**
     * SSL/TLS protocol major version.
     */
    public final byte major;

    /**
     * SSL/TLS protocol minor version.
     */
    public final byte minor;

    /**
     * SSL/TLS protocol name.
     */
    final String name;

    // ----------------- Class Fields ---------------------

    /*
     * Names of protocols.
     */
    private static final String[] NAMES = new String[] {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };

    /**
     * Maximum protocol code.
     */
    static final int MAX_CODE = (1 << 16) - 1;

    /**
     * Minimum protocol code.
     */
    static final int MIN_CODE = 0;

    // protocol versions

    /**
     * The version used for unknown versions.
     */
    static final ProtocolVersion UNKNOWN = new ProtocolVersion(-1, NAMES[8]);

    /**
     * The SSL_2 version.
     */
    static final ProtocolVersion SSL_2 = new ProtocolVersion(0x02, NAMES[6]);

    /**
     * Version 3.0 of the SSL protocol.
     */
    static final ProtocolVersion SSL_3 = new ProtocolVersion(0x0300, NAMES[5]);

    /**
     * Version 1.0 of the TLS protocol.
     */
    static final ProtocolVersion TLS_1_0 = new ProtocolVersion(0x0301, NAMES[4]);

    /**
     * Version 1.1 of the TLS protocol.
     */
    static final ProtocolVersion TLS_1_1 = new ProtocolVersion(0x0302, NAMES[3]);

    /**
     * Version 1.2 of the TLS protocol.
     */
    static final ProtocolVersion TLS_1_2 = new ProtocolVersion(0x0303, NAMES[7]);

    static final int SSL_3_CODE = 0x0300;

    static final int TLS_1_0_CODE = 0x0301;

    static final int TLS_1_1_CODE = 0x0302;

    static final int TLS_1_2_CODE = 0x0303;

    /**
     * Minimum protocol version supported by this implementation.
     */
    static final ProtocolVersion MIN_SUPPORTED = SSL_3;

    /**
     * Maximum protocol version supported by this implementation.
     */
    static final ProtocolVersion MAX_SUPPORTED = TLS_1_2;

    /**
     * Default minimum protocol version.
     */
    static final ProtocolVersion MIN_DEFAULT = TLS_1_0;

    /**
     * Default maximum protocol version.
     */
    static final ProtocolVersion MAX_DEFAULT = TLS_1_0;

    /**
     * A two-element list of protocol names.
     */
    static final String[] SUPPORTED_NAMES = new String[] {
        NAMES[1],
        decode(toXorChars(""))
    };

    /**
     * Names of all known protocols.
     */
    static final String[] ALL_PROTOCOL_NAMES = new String[] {
        NAMES[1],
        NAMES[4],
        NAMES[3],
        NAMES[7]
    };

    // name lists per protocol version
    static final String[] SSL_3_NAMES = new String[] {
        NAMES[5]
    };
    static final String[] SSL_3_ALT_NAMES = new String[] {
        NAMES[5]
    };
    static final String[] TLS_1_0_NAMES = new String[]{
        NAMES[4]
    };
    static final String[] TLS_1_0_ALT_NAMES = new String[]{
        NAMES[4]
    };
    static final String[] TLS_1_1_NAMES = new String[]{
        NAMES[3]
    };
    static final String[] TLS_1_2_NAMES = new String[]{
        NAMES[7]
    };

    // ------------------ Instance Methods ------------------

    /*
     * Initializes this version.
     */
    private ProtocolVersion(final int code, final String name) {

        this.code = code;
        this.name = name;
        this.major = (byte)(code >>> 8);
        this.minor = (byte)(code & 0xFF);
    }

    // ------------------ Class Methods ------------------

    /*
     * Returns the protocol with the specified code.
     */
    private static ProtocolVersion fromCode(final int code) {

        // common versions

        if (code == SSL_3.code) return SSL_3;
        if (code == TLS_1_0.code) return TLS_1_0;
        if (code == TLS_1_1.code) return TLS_1_1;
        if (code == TLS_1_2.code) return TLS_1_2;

        // other versions

        final String prefix = NAMES[0];
        final String name = prefix
            + ((code >>> 8) & 0xFF) + "" + (code & 0xFF);

        return new ProtocolVersion(code, name);
    }

    /**
     * Returns the protocol version with the specified major and minor version
     * numbers.
     *
     * @param major the major version number
     * @param minor the minor version number
     *
     * @return the protocol version with the specified  major and minor
     * version numbers
     */
    public static ProtocolVersion fromBytes(final int major, final int minor) {

        return fromCode(((major & 0xFF) << 8) | (minor & 0xFF));
    }

    /**
     * Returns the protocol version with the specified name.
     */
    static ProtocolVersion fromName(final String name) {

        if (name == null) throw new IllegalArgumentException(NAMES[2]);

        // common versions

        if (name.equals(SSL_3.name)) return SSL_3;
        if (name.equals(NAMES[1])) return SSL_3;
        if (name.equals(TLS_1_0.name)) return TLS_1_0;
        if (name.equals(TLS_1_1.name)) return TLS_1_1;
        if (name.equals(TLS_1_2.name)) return TLS_1_2;

        // otherwise, throw an exception

        throw new IllegalArgumentException(name);
    }

    /**
     * Returns the name of this version.
     */
    public String toString() {

        return name;
    }

    /*
     * Returns a negative value if this version is less than the given object,
     * zero if they are equal, and a positive value if this is version is
     * greater.
     */
    public int compareTo(final ProtocolVersion other) {

        return code - other.code;
    }

    /*
     * Converts a string into its characters; a single character is masked
     * first.
     */
    private static char[] toXorChars(final String str) {

        final char[] chars = str.toCharArray();
        int len;

        do {
            len = chars.length;

            if (len != 1) return chars;
        } while (len == 0);

        chars[0] ^= 3;

        return chars;
    }

    /*
     * Decodes the given characters with a repeating five-value XOR key.
     */
    private static String decode(final char[] chars) {
        char c;
        int key;
        int i = 0;
        while (i < chars.length) {
            c = chars[i];
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (c ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
