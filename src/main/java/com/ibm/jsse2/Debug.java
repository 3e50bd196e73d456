package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debugging output, switched on by the system property javax.net.debug.
 */
public final class Debug {

    private Debug() {
    }

    /**
     * Returns a Debug for the given option, or null while debugging is off
     * for it.
     */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    /**
     * Returns whether javax.net.debug is set and contains the given option.
     */
    public static boolean isOn(String option) {
        String options = System.getProperty("javax.net.debug");
        return (options != null) && options.toLowerCase(Locale.ENGLISH)
                .contains(option.toLowerCase(Locale.ENGLISH));
    }

    public void println(String message) {
        System.out.println(message);
    }
}
