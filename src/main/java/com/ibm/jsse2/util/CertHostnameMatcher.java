package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalUtil;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

/**
 * Checks that a certificate was issued for the host name that was used to
 * initiate the connection.
 * <p>
 * IP addresses are matched exactly against the IP address entries of the
 * certificate's Subject Alternative Names. Host names are matched against the
 * DNS name entries of the Subject Alternative Names or, if there are none,
 * against the common name of the Subject DN. The {@link #forMode} method can
 * be used to obtain an instance that matches DNS names either in
 * {@link #STRICT_MODE} or in {@link #WILDCARD_MODE}.
 */
public class CertHostnameMatcher {
    /**
     * Strict host name matching.
     */
    public static final byte STRICT_MODE = 1;
    
    /**
     * Wildcard host name matching.
     */
    public static final byte WILDCARD_MODE = 2;
    
    private static final CertHostnameMatcher STRICT_MATCHER = new CertHostnameMatcher(STRICT_MODE);
    private static final CertHostnameMatcher WILDCARD_MATCHER = new CertHostnameMatcher(WILDCARD_MODE);
    
    private static final int DNS_NAME_TYPE = 2;
    private static final int IP_NAME_TYPE = 7;
    
    private final byte mode;
    
    private static final String[] messages;

    static {
        String[] decoded = new String[7];
        String[] out = decoded;
        
        int index = 0;
        String input = "";
        
        // Decodes the message strings one after another
        int state = -1;
        loop: while (true) {
            char[] chars = input.toCharArray();
            int limit = chars.length;
            int at = 0;
            // A one-character string is decoded before the length check
            boolean more = limit == 1;
            
            while (true) {
                if (more) {
                    int key;
                    switch (at % 5) {
                        case 0:
                            key = 45;
                            break;
                        case 1:
                            key = 29;
                            break;
                        case 2:
                            key = 50;
                            break;
                        case 3:
                            key = 69;
                            break;
                        default:
                            key = 25;
                            break;
                    }
                    
                    chars[at] = (char) (chars[at] ^ key);
                    at++;
                    
                    more = false;
                    continue;
                }
                
                if (limit <= at) {
                    String message = new String(chars).intern();
                    
                    switch(state) {
                        case 0:
                            out[index] = message;
                            out = decoded;
                            index = 2;
                            input = "";
                            state = 1;
                            continue loop;
                        case 1:
                            out[index] = message;
                            out = decoded;
                            index = 3;
                            input = "";
                            state = 2;
                            continue loop;
                        case 2:
                            out[index] = message;
                            out = decoded;
                            index = 4;
                            input = "";
                            state = 3;
                            continue loop;
                        case 3:
                            out[index] = message;
                            out = decoded;
                            index = 5;
                            input = "";
                            state = 4;
                            continue loop;
                        case 4:
                            out[index] = message;
                            out = decoded;
                            index = 6;
                            input = "";
                            state = 5;
                            continue loop;
                        case 5:
                            out[index] = message;
                            break loop;
                        default:
                            out[index] = message;
                            out = decoded;
                            index = 1;
                            input = "";
                            state = 0;
                            continue loop;
                    }
                }
                
                more = true;
            }
        }
        
        messages = decoded;
    }

    private CertHostnameMatcher(byte mode) { this.mode = mode; }
    
    /**
     * Get an instance with the specified mode.
     * @param mode The mode for which a class instance is sought, e.g. {@link 
     * #STRICT_MODE}
     * @return A CertHostnameMatcher for the requested <code>mode</code>.
     * @throws IllegalArgumentException If <code>mode</code> is not a known type.
     */
    public static CertHostnameMatcher forMode(byte mode) {
        if (mode == STRICT_MODE) {
            return STRICT_MATCHER;
        } 
        
        if (mode == WILDCARD_MODE) {
            return WILDCARD_MATCHER;
        }
        
        throw new IllegalArgumentException (messages[0] + mode);
    }
    
    /**
     * Verifies server host name against the given certificate.
     * @param hostname The hostname of the server
     * @param cert The certificate sent by the peer
     * @throws CertificateException If the certificate does not match the hostname
     */
    public void verify(String hostname, X509Certificate cert) throws CertificateException {
        if (isIpAddress(hostname)) {
            verifyIpAddress(hostname, cert);
        } else {
            verifyDnsName(hostname, cert);
        }
    }

    /**
     * Returns whether the hostname equals the string form of the principal,
     * ignoring case.
     * @param hostname The hostname to compare
     * @param principal The principal to compare with
     * @return true if both are equal
     */
    public static boolean matchesPrincipal(String hostname, Principal principal) {
        return hostname.equalsIgnoreCase(principalToString(principal));
    }
    
    /**
     * Determine the string representation of a Principal.
     * @param principal The principal to convert
     * @return The string form of the principal
     */
    public static String principalToString(Principal principal) {
        return PrincipalUtil.getName(principal);
    }

    private static boolean isIpAddress(String hostname) {
        if (!IPAddressUtil.isIPv4LiteralAddress(hostname) 
                && !IPAddressUtil.isIPv6LiteralAddress(hostname)) {
            return false;
        }
        return true;
    }

    private static void verifyIpAddress(String hostname, X509Certificate cert) throws CertificateException {
        Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
        if (subjectAltNames == null) {
            throw new CertificateException(messages[6]);
        }

        for (List<?> subjectAlternative : subjectAltNames) {
            Integer nameType = (Integer) subjectAlternative.get(0);

            if (nameType.intValue() == IP_NAME_TYPE) {
                // compare the addresses, not their text: IPv6 has more than one form
                try {
                    if (InetAddress.getByName(hostname).equals(
                            InetAddress.getByName((String) subjectAlternative.get(1)))) {
                        return;
                    }
                } catch (IOException e) {
                    // not an address literal: no match
                }
            }
        }

        throw new CertificateException(messages[5] 
                + hostname + messages[4]);
    }

    private void verifyDnsName(String hostname, X509Certificate cert) throws CertificateException {
        
        boolean seenSAN = false;
        Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
        if (subjectAltNames != null) {
            for (List<?> subjectAlternative : subjectAltNames) {
                Integer nameType = (Integer) subjectAlternative.get(0);
                if (nameType.intValue() == DNS_NAME_TYPE) {
                    // We found a DNS entry in the certificate. If it matches 
                    // the hostname, we can finish our work here.
                    seenSAN = true;
                    if (matchesPattern(hostname, (String) subjectAlternative.get(1))) {
                        return;
                    }
                }
            }
            
            //If there was an explicit SAN, fail
            if (seenSAN) {
                throw new CertificateException (messages[3] + hostname + messages[2]);
            }
        }
        
        X500Name xname = getSubjectX500Name(cert);
        DerValue derValue = xname.findMostSpecificAttribute(X500Name.commonName_oid);
        if (derValue != null) {
            try {
                if (matchesPattern(hostname, derValue.getAsString())) {
                    return;
                }
            } catch (IOException ioe) {
                //Ignore - fall through to failure
            }
        }
        throw new CertificateException (messages[1] + hostname + messages[4]);
    }
    
    /**
     * Returns the Subject of the certificate as an X500Name. If
     * X509Certificate#getSubjectDN does not return an X500Name, a new X500Name
     * is constructed from the encoded form of
     * X509Certificate#getSubjectX500Principal.
     * @param cert The certificate
     * @return An X500Name containing all X500Name attributes from the 
     * Subject property of the input certificate
     * @throws CertificateParsingException If an X500Name could not be 
     * constructed from the Subject field of the certificate.
     */
    public static X500Name getSubjectX500Name(X509Certificate cert) throws CertificateParsingException {
        X500Name xname;
        try {
            Principal sname = cert.getSubjectDN();
            if (sname instanceof X500Name) {
                xname = (X500Name) sname;
            } else {
                X500Principal xprinc = cert.getSubjectX500Principal();
                xname = new X500Name(xprinc.getEncoded());
            }
        } catch (IOException e) {
            throw (CertificateParsingException) new CertificateParsingException().initCause(e);
        }
        
        return xname;
    }
    
    private boolean matchesPattern(String hostname, String cnField) {
        if (mode == STRICT_MODE) {
            return matchTokens(hostname, cnField);
        } 
        if (mode == WILDCARD_MODE) {
            return matchWildcard(hostname, cnField);
        }
        
        return false;
    }
    
    private static boolean matchTokens(String hostname, String cnName) {
        hostname = hostname.toLowerCase();
        cnName = cnName.toLowerCase();
    
        StringTokenizer serverst = new StringTokenizer(hostname, "");
        StringTokenizer cnst = new StringTokenizer(cnName, "");
    
        if (serverst.countTokens() != cnst.countTokens()) {
            return false;
        }
    
        while (serverst.hasMoreTokens()) {
            String tok = serverst.nextToken();
            String nameTok = cnst.nextToken();
            if (!matchParts(tok, nameTok)) {
                return false;
            }
        }
    
	    return true;
    }
    
    private static boolean matchWildcard(String hostname, String cnName) {
        hostname = hostname.toLowerCase();
        cnName = cnName.toLowerCase();
        
        int cnStartWild = cnName.indexOf("");
        int hostStartWild = hostname.indexOf("");
        
        if (cnStartWild == -1) {
            cnStartWild = cnName.length();
        }
        if (hostStartWild == -1) {
            hostStartWild = hostname.length();
        }
        
        String hostStart = hostname.substring(0, hostStartWild);
        String certStart = cnName.substring(0, cnStartWild);
        
        // All non-wildcard components must match
        if (!matchParts(hostStart, certStart)) {
            return false;
        }
        
        String hostEnd = hostname.substring(hostStartWild);
        String certEnd = cnName.substring(cnStartWild);
        
        // The remainders must be equal
        return certEnd.equals(hostEnd);
    }
    
    private static boolean matchParts(String hostname, String pattern) {
        int wildcardPosition = pattern.indexOf("");
		
        if (wildcardPosition == -1) {
		return hostname.equals(pattern);
	}

        boolean atStart = true;
        String arg = hostname;
        String nextPattern = pattern;
        int pos;
        while (wildcardPosition != -1) {
            // Match expected substring with hostname argument
            String expMatch = nextPattern.substring(0, wildcardPosition);
            nextPattern = nextPattern.substring(wildcardPosition + 1);
            
            pos = arg.indexOf(expMatch);
            if (pos == -1 || (atStart && pos != 0)) {
                return false;
	    	}
            
            atStart = false;
            arg = arg.substring(pos + expMatch.length());
	    	
            // Look for next wildcard
            wildcardPosition = nextPattern.indexOf("");
	    }
        
        return arg.endsWith(nextPattern);
	}
}
