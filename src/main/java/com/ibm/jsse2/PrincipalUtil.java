package com.ibm.jsse2;

import java.security.Principal;

/**
 * Helpers for principals.
 */
public final class PrincipalUtil {

    private PrincipalUtil() {
    }

    /**
     * Returns the string form of a principal; an X500Principal gives its
     * RFC 2253 name.
     */
    public static String getName(Principal principal) {
        return principal.getName();
    }
}
