/*
 * Stub: stands in for an outside library's key held on a PKCS#11 device. No
 * device is reached from here: a device's key is a subclass that says how
 * it is removed.
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    /**
     * Removes this key from its device.
     */
    public abstract void rm();
}
