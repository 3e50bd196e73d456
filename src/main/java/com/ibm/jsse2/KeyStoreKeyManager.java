/*
 * Picks private keys and X.509 certificate chains for TLS client and server authentication from a
 * KeyStore that the constructor reads once into an alias-to-entry map. The choose methods take the
 * peer's signature algorithms and curve level from the socket or engine handshake, call
 * findAliases and return the first alias it yields. findAliases filters each stored entry by key
 * algorithm, optional CA key algorithm, the SP800-131 or Suite B compliance mode, the peer's
 * signature algorithms, Suite B curve rules and the requested issuers. Server lookups where the
 * peer named neither issuers nor signature algorithms are cached per key type. Debug message
 * strings are held masked and unmasked at class load.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.CertificateChecker;

/**
 * <p>This class implements an X509KeyManager object that is initialized
 * from a specified java.security.KeyStore object.
 *
 * <p>If the KeyStore is null, the key manager holds no entries.
 */

final class KeyStoreKeyManager extends X509ExtendedKeyManager {

    /**
     * Assigned in the static block further down, which runs after the strings array is built
     * because static initializers run in source order.
     */
    private static final Debug debug;

    /**
     * Alias to KeyEntry, filled only by the constructor and only read afterwards; each entry has a
     * private key and an X.509 chain of at least one certificate.
     */
    private Map entries = new HashMap();

    /*
     * Cache of matching aliases, Map of String (keyType) to match result(String[]),
     * for peers that name neither issuers nor signature algorithms.
     */
    private Map serverAliasCache = new HashMap();

    /**
     * Shared empty result: the toArray target in findAliases and the cached marker for a key type
     * with no match.
     */
    private static final String[] noAliases = new String[0];

    /**
     * A null KeyStore leaves entries empty, so every lookup returns null. Each key entry is read
     * with the same password, and a key that cannot be recovered makes getKey throw, which aborts
     * construction.
     */
    KeyStoreKeyManager(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {

        if (ks == null) {
            return;
        }

        Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {

            String alias = (String)aliases.nextElement();

            if (ks.isKeyEntry(alias) == false) {
                // only key entries are considered
                continue;
            }
            Key key = ks.getKey(alias, password);
            if (key instanceof PrivateKey == false) {
                // skip keys that are not private keys
                continue;
            }

            Certificate[] certChain = ks.getCertificateChain(alias);
            // Entries whose chain is missing or empty, or whose first certificate is not X.509,
            // are dropped without notice.
            if ((certChain != null) && (certChain.length != 0) &&
                    (certChain[0] instanceof X509Certificate)) {
                // only X509Certificates can be used by X509KeyManager
                if ((certChain instanceof X509Certificate[]) == false) {
                    // convert the array from Certificate[] to X509Certificate[]
                    X509Certificate[] chain = new X509Certificate[certChain.length];
                    // The copy is needed because the store may return a plain Certificate[], and
                    // casting that array to X509Certificate[] would fail even when every element
                    // is X.509.
                    System.arraycopy(certChain, 0, chain, 0, certChain.length);
                    certChain = chain;
                }
                KeyEntry entry =
                    new KeyEntry((PrivateKey)key, (X509Certificate[])certChain);
                entries.put(alias, entry);

                // When the key manager debug category is on, prints the alias and each chain
                // certificate with its index, between two identical lines.
                if (debug != null && Debug.isOn(strings[11])) {
                    System.out.println(strings[13]);
                    System.out.println(strings[12] + alias);
                    for(int i=0; i<certChain.length; i++)
                        System.out.println(strings[15] + i + strings[14] + certChain[i]);
                    System.out.println(strings[13]);
                }
            }
        }
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = (KeyEntry)entries.get(alias);
        if (entry == null) {
            return null;
        }
        // Returns a copy of the array so callers cannot reorder or replace the stored chain; the
        // certificate objects themselves are shared.
        return entry.certificateChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry entry = (KeyEntry)entries.get(alias);
        if (entry == null) {
            return null;
        }
        return entry.privateKey;
    }

    @Override
    public String chooseClientAlias(String[] alg, Principal[] issuers,
            Socket socket) {
        if (alg == null) {
            return null;
        }
        // Tries the key types in the caller's order and returns the first alias of the first type
        // with any match; within one type the order follows the HashMap's iteration order, which
        // is unspecified.
        for (int i = 0; i < alg.length; i++) {
            String[] aliases = findAliases(alg[i], issuers,
                    getSocketSigAlgs(socket), getSocketLevel(socket));
            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(
            String[] keyType, Principal[] issuers, SSLEngine engine) {
        if (keyType == null) {
            return null;
        }
        // Engine counterpart of chooseClientAlias, reading peer data from the SSLEngine instead of
        // a socket.
        for (int i = 0; i < keyType.length; i++) {
            String[] aliases = findAliases(keyType[i], issuers,
                    getEngineSigAlgs(engine), getEngineLevel(engine));
            if ((aliases != null) && (aliases.length > 0)) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        if (keyType == null) {
            return null;
        }

        String[] aliases;
        String[] peerSigAlgs = getSocketSigAlgs(socket);
        // Requests that name no issuers and carry no peer signature algorithms go through the
        // cache, keyed by keyType alone; the first such call for a key type stores its result.
        if (((issuers == null) || (issuers.length == 0))
                && (peerSigAlgs == null)) {
            aliases = (String[])serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = findAliases(keyType, issuers,
                        peerSigAlgs, getSocketLevel(socket));
                // Storing noAliases instead of null tells a cached miss apart from a missing cache
                // entry, so a key type with no match is not searched again.
                if (aliases == null) {
                    aliases = noAliases;
                }
                serverAliasCache.put(keyType, aliases);
            }
        } else {
            // An issuer list or known peer algorithms bypasses the cache and searches the entries
            // every time.
            aliases = findAliases(keyType, issuers,
                    peerSigAlgs, getSocketLevel(socket));
        }

        if ((aliases != null) && (aliases.length > 0)) {
            return aliases[0];
        }
        return null;
    }

    @Override
    public String chooseEngineServerAlias(
            String keyType, Principal[] issuers, SSLEngine engine) {
        if (keyType == null) {
            return null;
        }

        String[] aliases;
        String[] peerSigAlgs = getEngineSigAlgs(engine);
        // Engine counterpart of chooseServerAlias using the same serverAliasCache, so a result
        // cached by a socket call is reused for engines and the other way round.
        if (((issuers == null) || (issuers.length == 0))
                && (peerSigAlgs == null)) {
            aliases = (String[]) serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = findAliases(
                        keyType, issuers, peerSigAlgs,
                        getEngineLevel(engine));
                if (aliases == null) {
                    aliases = noAliases;
                }
                serverAliasCache.put(keyType, aliases);
            }
        } else {
            aliases = findAliases(keyType, issuers,
                    peerSigAlgs, getEngineLevel(engine));
        }

        if ((aliases != null) && (aliases.length > 0)) {
            return aliases[0];
        }
        return null;
    }

    @Override
    public String[] getClientAliases(String alg, Principal[] issuers) {
        // With null signature algorithms and level -1, only the key algorithm, CA algorithm,
        // compliance mode and issuer filters apply; the full list of matches is returned, or null
        // if there are none.
        return findAliases(alg, issuers, null, -1);
    }

    @Override
    public String[] getServerAliases(String alg, Principal[] issuers) {
        // Same as getClientAliases, because matching does not depend on the side.
        return findAliases(alg, issuers, null, -1);
    }

    /**
     * Match the alg against all of the certificate algorithms as well
     * as the issuers.  If null is passed as the issuers parameter
     * then the issuers field in the certificate will be
     * ignored.  If there is a match, the alias is added to the
     * List of matching aliases.  After testing all keys,
     * the list of matching aliases is returned.  If there
     * are no matching aliases, null is returned.
     *
     * @param peerSigAlgs the signature algorithms supported by the peer, or
     * null if not available.
     * @param curveLevel the peer's curve level, or -1 if not available.
     */
    private String[] findAliases(String alg, Principal[] issuers,
            String[] peerSigAlgs, int curveLevel) {
        // A null algorithm matches nothing.
        if (alg == null) {
            return null;
        }

        // Null issuers become an empty array, which later means that any issuer is accepted.
        if (issuers == null) {
            issuers = new X500Principal[0];
        }
        // Issuer sets hold X500Principal values, so other Principal types are rebuilt from their
        // names before comparison.
        if ((issuers instanceof X500Principal[]) == false) {
            issuers = toX500Principals(issuers);
        }

        /*
         * Check for the special case where we also need to match the public
         * key of the flavor of CA certificate requested. This is indicated
         * by a separator in the parameter string.
         */
        String caAlg = null;
        if (alg.contains("")) {
            // Text after the one-character separator names the CA key algorithm, and text before
            // it names the end-entity key algorithm.
            int k = alg.indexOf("");
            caAlg = alg.substring(k + 1);
            alg = alg.substring(0, k);
        }

        Set peerSigAlgsSet = null;
        // Names are upper-cased with Locale.ENGLISH, as are the certificate names compared against
        // them, so matching ignores case and does not depend on the default locale.
        if (peerSigAlgs != null) {
            peerSigAlgsSet = new HashSet(peerSigAlgs.length);
            for (int j = 0; j < peerSigAlgs.length; j++) {
                peerSigAlgsSet.add(
                        peerSigAlgs[j].toUpperCase(Locale.ENGLISH));
            }
        }

        X500Principal[] x500Issuers = (X500Principal[])issuers;
        List aliases = new ArrayList();

        for (Iterator t = entries.entrySet().iterator(); t.hasNext(); ) {
            Map.Entry entry = (Map.Entry)t.next();
            String alias = (String)entry.getKey();
            KeyEntry ke = (KeyEntry)entry.getValue();
            X509Certificate[] certChain = ke.certificateChain;

            // The leaf certificate's public key algorithm must equal alg exactly, case included.
            if (!alg.equals(certChain[0].getPublicKey().getAlgorithm())) {
                continue;
            }

            if (caAlg != null) {
                // When the CA certificate is present as the second chain element, its public key
                // algorithm must equal caAlg exactly.
                if (certChain.length > 1) {
                    if (!caAlg.equals(
                            certChain[1].getPublicKey().getAlgorithm())) {
                        continue;
                    }
                } else {
                    // the issuing CA cert is not included in the chain,
                    // so check the signature algorithm instead
                    String sigAlg =
                            certChain[0].getSigAlgName().toUpperCase(Locale.ENGLISH);
                    // Matches when the upper-cased leaf signature algorithm name contains a fixed
                    // masked fragment followed by the upper-cased caAlg.
                    if (!sigAlg.contains(getString(10) +
                            caAlg.toUpperCase(Locale.ENGLISH))) {
                        continue;
                    }
                }
            }
            // validate algorithm certificate
            /*
             * NIST SP800-131 and Suite B certificate checks
             */
            if (SecurityMode.getSp800Mode() == 1) {
                // SP800-131 mode 1 takes precedence: while it is on, Suite B settings are not
                // consulted, and a non-compliant chain is skipped.
                if (!CertificateChecker.isCompliant(
                        certChain, CertificateChecker.SuiteLevel.SP800_131)) {
                    if (debug != null && Debug.isOn(getString(11))) {
                        debug.println(
                            getString(9)
                                + alias
                                +
                                getString(8)
                                +
                                getString(7)
                        );
                    }
                    continue;
                }
            } else if (SecurityMode.getSuiteBMode() != 0) {
                // Suite B mode 2 requires the SUITEB_192 level; mode 1 accepts a chain that meets
                // either SUITEB_128 or SUITEB_192; any other non-zero mode applies no check here.
                switch (SecurityMode.getSuiteBMode()) {
                    case 2:
                        if (!CertificateChecker.isCompliant(
                                certChain,
                                CertificateChecker.SuiteLevel.SUITEB_192)) {
                            if (debug != null && Debug.isOn(getString(11))) {
                                debug.println(
                                    getString(9)
                                        + alias
                                        + getString(8)
                                        + getString(5)
                                );
                            }
                            continue;
                        }
                        break;
                    case 1:
                        if ((!CertificateChecker.isCompliant(
                                certChain,
                                CertificateChecker.SuiteLevel.SUITEB_128)) &&
                                (!CertificateChecker.isCompliant(certChain,
                                        CertificateChecker.SuiteLevel.SUITEB_192))) {
                            if (debug != null && Debug.isOn(getString(11))) {
                                debug.println(
                                    getString(9)
                                        + alias
                                        + getString(8)
                                        + getString(6)
                                );
                            }
                            continue;
                        }
                        break;
                    default:
                        break;
                }
            }

            // validate signature algorithms and curves
            if (peerSigAlgs != null) {
                // Every certificate in the chain, the last one included, must be signed with an
                // algorithm the peer listed; for example, with a peer list of only A, a leaf
                // signed with A under a certificate signed with B is rejected. The loop stops at
                // the first failure.
                boolean match = true;
                for (X509Certificate cert : certChain) {
                    if (!peerSigAlgsSet.contains(
                            cert.getSigAlgName().toUpperCase(Locale.ENGLISH))) {
                        match = false;
                    }

                    // exit when the validation failed for any chain certificate
                    if (!match) {
                        if (debug != null && Debug.isOn(getString(11))) {
                            debug.println(
                                getString(9)
                                    + alias
                                    + getString(4)
                                    + getString(3)
                            );
                        }

                        break;
                    }
                }

                if (!match) {
                    continue;
                }
            }
            // Extra Suite B curve rule, applied only when the peer's algorithms are known and the
            // leaf key is EC: a leaf on curve id 23 or 24 also needs a specific masked signature
            // algorithm in the peer's list, while other curves and non-EC keys pass.
            if (SecurityMode.getSuiteBMode() != 0
                    && peerSigAlgs != null) {
                PublicKey pKey = certChain[0].getPublicKey();
                if (pKey instanceof ECPublicKey) {
                    int curveId = EcCurveIds.getCurveId(
                        ((ECPublicKey)pKey).getParams());
                    if (curveId == 23
                            &&
                            !peerSigAlgsSet.contains(
                                getString(2).toUpperCase(Locale.ENGLISH))) {
                        continue;
                    }
                    if (curveId == 24
                            &&
                            !peerSigAlgsSet.contains(
                                getString(1).toUpperCase(Locale.ENGLISH))) {
                        continue;
                    }
                }
            }

            // If no issuers were supplied, just accept the certificate
            if (issuers.length == 0) {
                aliases.add(alias);

                if (debug != null && Debug.isOn(getString(11))) {
                    System.out.println(getString(0) + alias);
                }

                continue;
            }

            // check the certificate issuer
            Set issuerSet = ke.getIssuers();

            // An alias matches when any requested issuer equals the issuer of any certificate in
            // its chain; the break keeps the alias from being added twice when several requested
            // issuers match.
            for (int i = 0; i < x500Issuers.length; i++) {
                if (issuerSet.contains(issuers[i])) {
                    aliases.add(alias);

                    if (debug != null &&
                            Debug.isOn(getString(11))) {
                        System.out.println(getString(0) + alias);
                    }

                    break;
                }
            }
        }

        // toArray with the zero-length noAliases allocates a new array of the right size; an empty
        // result is reported as null, which chooseServerAlias turns back into noAliases before
        // caching.
        String[] s = (String[])aliases.toArray(noAliases);
        return (s.length == 0 ? null : s);
    }

    /**
     * Convert an array of Principals to an array of X500Principals, if
     * possible. Principals that could not be converted are ignored.
     *
     * @param principals array of Principals.
     * @return array of X500Principals.
     */
    private static X500Principal[] toX500Principals(
            Principal[] principals) {
        List x500Principals =
                new ArrayList(principals.length);

        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];

            if (p instanceof X500Principal) {
                x500Principals.add(p);
            } else {
                try {
                    // Names that X500Principal rejects are dropped, so the result can be shorter
                    // than the input and its indices need not line up with the input's.
                    x500Principals.add
                        (new X500Principal(p.getName()));
                } catch (IllegalArgumentException e) {
                    // ignore

                }
            }
        }

        return (X500Principal[])x500Principals.toArray
                (new X500Principal[x500Principals.size()]);
    }

    /**
     * Returns the signature algorithms supported by the peer, taken from the
     * socket's handshake session (TLS 1.2 or later), or null.
     */
    private String[] getSocketSigAlgs(Socket socket) {
        String[] peerSigAlgs = null;
        // Only a connected SSLSocketImpl in a handshake on TLS 1.2 or later, whose handshake
        // session is an SSLSessionImpl, gives a list; every other case gives null, which means no
        // signature-algorithm filtering and lets chooseServerAlias use its cache.
        if (socket != null && socket.isConnected()) {
            if (socket instanceof SSLSocket) {
                SSLSession handshakeSession = null;
                if (socket instanceof SSLSocketImpl) {
                    handshakeSession =
                            ((SSLSocketImpl) socket).getHandshakeSession();
                }
                if (handshakeSession != null &&
                        ProtocolVersion.fromName(
                            handshakeSession.getProtocol()).code >=
                                ProtocolVersion.TLS_1_2.code) {
                    if (handshakeSession instanceof SSLSessionImpl) {
                        peerSigAlgs =
                                ((SSLSessionImpl)
                                    handshakeSession).getPeerSupportedSignatureAlgorithms();
                    }
                }
            }
        }

        return peerSigAlgs;
    }

    /**
     * Returns the signature algorithms supported by the peer, taken from the
     * engine's handshake session (TLS 1.2 or later), or null.
     */
    private String[] getEngineSigAlgs(SSLEngine engine) {
        String[] peerSigAlgs = null;
        // Same as getSocketSigAlgs, except that an engine has no connected check.
        if (engine != null) {
            SSLSession handshakeSession = null;
            if (engine instanceof SSLEngineImpl) {
                handshakeSession =
                        ((SSLEngineImpl) engine).getHandshakeSession();
            }
            if (handshakeSession != null &&
                    ProtocolVersion.fromName(
                        handshakeSession.getProtocol()).code >=
                            ProtocolVersion.TLS_1_2.code) {
                if (handshakeSession instanceof SSLSessionImpl) {
                peerSigAlgs = ((SSLSessionImpl)
                        handshakeSession).getPeerSupportedSignatureAlgorithms();
                }
            }
        }

        return peerSigAlgs;
    }

    /**
     * Returns the peer's curve level when a Suite B mode is active,
     * otherwise -1.
     */
    private int getSocketLevel(Socket socket) {
        int curveLevel = -1;
        // Reads the curve level from the connection info of a connected SSLSocketImpl, choosing
        // the DTLS or TLS type by its class; without Suite B mode, or for any other socket, the
        // result stays -1.
        if (SecurityMode.getSuiteBMode() != 0
                && socket != null
                && socket.isConnected()
                && socket instanceof SSLSocketImpl) {
            ConnectionInfo connInfo =
                    ((SSLSocketImpl) socket).connectionInfo;
            if (connInfo instanceof DtlsConnectionInfo) {
                curveLevel = ((DtlsConnectionInfo) connInfo).curveLevel;
            } else {
                curveLevel = ((TlsConnectionInfo) connInfo).curveLevel;
            }
        }

        return curveLevel;
    }

    /**
     * Returns the peer's curve level when a Suite B mode is active,
     * otherwise -1.
     */
    private int getEngineLevel(SSLEngine engine) {
        int curveLevel = -1;
        // Engine version of getSocketLevel, with the same DTLS or TLS branch and the same -1
        // default.
        if (SecurityMode.getSuiteBMode() != 0
                && engine != null
                && engine instanceof SSLEngineImpl) {
            ConnectionInfo connInfo =
                    ((SSLEngineImpl) engine).connectionInfo;
            if (connInfo instanceof DtlsConnectionInfo) {
                curveLevel = ((DtlsConnectionInfo) connInfo).curveLevel;
            } else {
                curveLevel = ((TlsConnectionInfo) connInfo).curveLevel;
            }
        }

        return curveLevel;
    }

    static private String getString(int i) {
        // Index into strings; valid indices run from 0 to 15.
        return strings[i];
    }

    // Strings are stored masked and unmasked when the class is loaded.
    static private final String[] strings = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
    };

    static {
        // Debug.getInstance is given a masked category name; if it returns null, every debug
        // branch is skipped, since each one tests debug != null first.
        debug = Debug.getInstance(decode(prepare("")));
    }

    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        // A one-character string gets an extra XOR with 0x1b before decode; longer strings pass
        // through unchanged, and the returned array is the one that decode then changes in place.
        if (cs.length == 1) {
            cs[0] ^= 0x1b;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        int i = 0;
        // XORs each character in place with the key picked by its position mod 5; XOR with the
        // same key undoes itself, so one routine both masks and unmasks.
        while (i < cs.length) {
            int key;
            switch (i % 5) {
            case 0: key = 120; break;
            case 1: key = 115; break;
            case 2: key = 79; break;
            case 3: key = 79; break;
            default: key = 27; break;
            }
            cs[i] ^= key;
            i++;
        }
        return new String(cs).intern();
    }

    /*
     * Private key and certificate chain entry corresponding to a single
     * KeyStore entry.
     */
    private static class KeyEntry {

        // private key
        PrivateKey privateKey;

        // certificate chain
        X509Certificate[] certificateChain;

        // cached Set of issuer X500Principals for this certificate
        // created on demand
        private Set issuers;

        /**
         * Stores the given key and chain without copying; getCertificateChain clones the array
         * when it hands it out.
         */
        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        synchronized Set getIssuers() {
            // Builds the set on first use from the issuer name of each chain certificate, issuers
            // rather than subjects, and reuses it afterwards; synchronized so that concurrent
            // first calls build it only once.
            if (issuers == null) {
                issuers = new HashSet();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuers.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuers;
        }
    }

}
