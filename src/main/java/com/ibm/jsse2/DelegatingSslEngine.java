/*
 * Forwards SSL engine operations to a single delegate object whose class is looked up by name on
 * the bootstrap class path when this class loads. The static initializer resolves that class once.
 * Each plain DelegatingSslEngine then creates its delegate in a field initializer, before any
 * constructor body runs. The two argument-taking constructors pass their arguments on to the
 * delegate's initSession or initHandshake. Subclass instances get no delegate, and the other
 * overridden calls, except getMacSize, go straight to the delegate.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class DelegatingSslEngine extends SslEngineBase {
    private final static String implClassName = decode("");
    private final static Class<?> implClass;
    static {
        // Resolves the implementation class once, at class load, inside doPrivileged so that
        // permission checks during the lookup stop at this class instead of also covering the
        // callers that triggered loading.
        implClass = AccessController.doPrivileged(new PrivilegedAction<Class<?>>() {
            private final String className = decodeClassName("");

            // Unmasks the name with its own five-value key cycle, separate from decode's: each
            // character is XORed with the key picked by its position mod 5, so positions 0, 5, 10
            // and so on share one key.
            private String decodeClassName(String s) {
                char[] cs = s.toCharArray();
                int i = 0;
                while (i < cs.length) {
                    int key;
                    switch (i % 5) {
                    case 0: key = 110; break;
                    case 1: key = 4; break;
                    case 2: key = 29; break;
                    case 3: key = 57; break;
                    default: key = 87; break;
                    }
                    cs[i] ^= key;
                    i++;
                }
                return new String(cs).intern();
            }

            @Override
            public Class<?> run() {
                try {
                    // A null loader makes Class.forName search the bootstrap class loader, and
                    // true runs the class's static initializers now; a missing class gives null
                    // instead of an exception, leaving implClass null.
                    return Class.forName(className, true, null);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        });
    }

    /**
     * Only an object whose runtime class is exactly DelegatingSslEngine builds a delegate; a
     * subclass instance gets null here, so a delegate that is itself a subclass does not create
     * yet another delegate. Reflection failures are rethrown as AssertionError.
     */
    private DelegatingSslEngine newDelegate() {
        if (getClass() != DelegatingSslEngine.class) {
            return null;
        }
        try {
            return (DelegatingSslEngine) implClass.newInstance();
        } catch (InstantiationException e) {
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Set when the instance is created, after the superclass constructor and before any
     * constructor body, so the constructors below can already test it.
     */
    final private DelegatingSslEngine delegate = newDelegate();

    private final static String stateMessage = decode("");

    // Strings are stored masked and unmasked when the class is loaded.
    private static String decode(String s) {
        // XOR with the same position keys undoes itself, so applying this twice restores the
        // input; the result is interned so equal strings share one instance.
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
            case 0: key = 5; break;
            case 1: key = 10; break;
            case 2: key = 38; break;
            case 3: key = 52; break;
            default: key = 100; break;
            }
            cs[i] ^= key;
            i++;
        }
        return new String(cs).intern();
    }

    public DelegatingSslEngine() {}

    /**
     * Hands the arguments to the delegate's initSession; without a delegate, which is always the
     * case for a subclass instance, construction fails with IllegalStateException.
     */
    public DelegatingSslEngine(
            String hostName,
            boolean client,
            AccessControlContext acc,
            ProtocolVersion minimumVersion,
            SecureRandom rng) throws IOException {
        if (delegate != null) {
            initSession(hostName, client, acc, minimumVersion, rng);
        } else {
            throw new IllegalStateException(stateMessage);
        }
    }

    /**
     * Same pattern as the session constructor, but sets up the delegate through initHandshake with
     * a version range, key exchange parameters and initial MAC keys.
     */
    public DelegatingSslEngine(
            ProtocolVersion minimumVersion,
            ProtocolVersion maximumVersion,
            SecureRandom rng,
            KeyExchangeParams ke,
            SecretKey[] macKeys) throws IOException {
        if (delegate != null) {
            initHandshake(
                minimumVersion, maximumVersion, rng, ke, macKeys);
        } else {
            throw new IllegalStateException(stateMessage);
        }
    }

    /**
     * Answered locally with a fixed 16 instead of being forwarded to the delegate.
     */
    @Override
    int getMacSize() {
        return 16;
    }

    @Override
    public int getVersion() {
        // Calls the delegate with no null check, as do the other plain forwards below, so it needs
        // an instance that has a delegate.
        return delegate.getVersion();
    }

    @Override
    public void handleRecord(InboundRecord rec) throws IOException {
        delegate.handleRecord(rec);
    }

    @Override
    public void handleMessage(InboundMessage msg) throws IOException {
        delegate.handleMessage(msg);
    }

    @Override
    public void dump(PrintStream ps) throws IOException {
        delegate.dump(ps);
    }

    public void initSession(String hostName, boolean clientMode,
            AccessControlContext acc, ProtocolVersion maximumVersion,
            SecureRandom rand) throws IOException {
        // Without a delegate the call does nothing; otherwise the parameters pass through
        // unchanged and the delegate's own initSession does the work.
        if (delegate != null) {
            delegate.initSession(
                hostName, clientMode, acc, maximumVersion, rand);
        }
    }

    public void initHandshake(ProtocolVersion clientVersion,
            ProtocolVersion acceptedVersion, SecureRandom rng,
            KeyExchangeParams exchangeParams,
            SecretKey[] initialMacKeys) throws IOException {
        // Mirrors initSession: a no-op without a delegate, otherwise forwarded unchanged.
        if (delegate != null) {
            delegate.initHandshake(
                clientVersion,
                acceptedVersion,
                rng,
                exchangeParams,
                initialMacKeys);
        }
    }

    public byte[] getMasterSecret() {
        return delegate.getMasterSecret();
    }

    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    public Principal getPeerPrincipal() {
        return delegate.getPeerPrincipal();
    }
}
