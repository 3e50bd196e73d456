package com.ibm.jsse2;

/**
 * The NIST SP 800-131A and Suite B modes, read from system properties.
 */
final class SecurityMode {

    private SecurityMode() {
    }

    /**
     * Returns 1 when com.ibm.jsse2.sp800-131 is "strict", else 0.
     */
    static int getSp800Mode() {
        return "strict".equalsIgnoreCase(
                System.getProperty("com.ibm.jsse2.sp800-131")) ? 1 : 0;
    }

    /**
     * Returns the Suite B mode set by com.ibm.jsse2.suiteB: 1 for "128",
     * 2 for "192", else 0 (off).
     */
    static int getSuiteBMode() {
        String level = System.getProperty("com.ibm.jsse2.suiteB");
        if ("128".equals(level)) {
            return 1;
        }
        return "192".equals(level) ? 2 : 0;
    }
}
