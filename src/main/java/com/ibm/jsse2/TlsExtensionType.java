package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A TLS extension type.
 */
final class TlsExtensionType {

    // ------------------ Instance Fields ------------------

    /**
     * This type's code.
     */
    final int code;

    /**
     * This type's name.
     */
    final String name;

    // ------------------ Class Fields ------------------

    /**
      * List of all registered extension types.
      */
    static List<TlsExtensionType> all = new ArrayList<>(8);

    /**
     * Server name extension type.
     */
    static final TlsExtensionType serverName = register(0, decode(toXorChars("")));

    /**
     * Maximum fragment length negotiation extension type.
     */
    static final TlsExtensionType maxFragmentLength = register(1, decode(toXorChars("")));

    /**
     * Client certificate URL extension type.
     */
    static final TlsExtensionType clientCertificateUrl = register(2, decode(toXorChars("")));

    /**
     * Trusted CA keys extension type.
     */
    static final TlsExtensionType trustedCaKeys = register(3, decode(toXorChars("")));

    /**
     * Truncated HMAC extension type.
     */
    static final TlsExtensionType truncatedHmac = register(4, decode(toXorChars("")));

    /**
     * Status request extension type.
     */
    static final TlsExtensionType statusRequest = register(5, decode(toXorChars("")));

    /**
     * Supported groups extension type.
     */
    static final TlsExtensionType supportedGroups = register(10, decode(toXorChars("")));

    /**
     * EC point formats extension type.
     */
    static final TlsExtensionType ecPointFormats = register(11, decode(toXorChars("")));

    /**
     * Signature algorithms extension type.
     */
    static final TlsExtensionType signatureAlgorithms = register(13, decode(toXorChars("")));

    /**
     * Renegotiation info extension type.
     */
    static final TlsExtensionType renegotiationInfo = register(65281, decode(toXorChars("")));

    // ------------------ Instance Methods ------------------

    /**
     * Initializes this type.
     */
    private TlsExtensionType(final int code, final String name) {

        this.code = code;
        this.name = name;
    }

    /*
     * Returns this type's name.
     */
    public String toString() {

        return name;
    }

    // ------------------ Class Methods ------------------

    /**
     * Returns the registered type with the given code, or a new unregistered
     * one if there is none.
     */
    static TlsExtensionType forId(final int code) {

        final Iterator<TlsExtensionType> i = all.iterator();

        while (i.hasNext()) {

            final TlsExtensionType t = i.next();

            if (t.code == code) return t;
        }

        return new TlsExtensionType(code, unknownPrefix + code);
    }

    /*
     * Registers an extension type.
     */
    private static TlsExtensionType register(final int code, final String name) {

        final TlsExtensionType t = new TlsExtensionType(code, name);

        all.add(t);

        return t;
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

        chars[0] ^= 0x16;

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
              case 0:  key = 0x52;  break;
              case 1:  key = 0x37;  break;
              case 2:  key = 0x5C;  break;
              case 3:  key = 0x77;  break;
              default: key = 0x16;  break;
            }

            chars[i] = (char)(c ^ key);

            i++;
        }

        return new String(chars).intern();
    }

    /**
     * A prefix that's used to label unknown types.
     */
    private static final String unknownPrefix = decode(toXorChars(""));
}
