package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * KeyChecker contains reusable methods used to check key parameters.
 * 
 */

public final class KeyChecker {

    /**
     * Obtain the size in bits of a Key instance.
     * 
     * @return The size of the Key instance, or -1 if the size cannot be
     *         determined.
     */
    public final static int getKeySize(Key key) {
        int keyLen = -1;

        // can this key tell us in a safe way, if so ask it!
        if (key instanceof SizedKey) {
            try {
                keyLen = ((SizedKey) key).size();
            } catch (UnsupportedOperationException e) {
                // do nothing
            }
            if (keyLen >= 0)
                return keyLen;
        }

        if (key instanceof SecretKey) {
            SecretKey sk = (SecretKey) key;
            String skFormat = sk.getFormat();
            if (messages[4].equals(skFormat) && (sk.getEncoded() != null)) {
                keyLen = sk.getEncoded().length * 8;
            }
        } else if (key instanceof RSAKey) {
            RSAKey rk = (RSAKey) key;
            try {
                keyLen = rk.getModulus().bitLength();
            } catch (UnsupportedOperationException e) {
                // do nothing
            }
        } else if (key instanceof ECKey) {
            keyLen = ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAKey) {
            keyLen = ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey) {
            keyLen = ((DHKey) key).getParams().getP().bitLength();
        }

        return keyLen;
    }

    /**
     * Check the parameters of the encapsulated key.
     * 
     * @param key
     *            The encapsulated key. Must not be null.
     * @throws InvalidKeyException
     *             if the key is invalid.
     * @throws NullPointerException
     *             if the input key is null.
     */
    public static final void checkKey(Key key) throws InvalidKeyException {
        if (key == null)
            throw new NullPointerException(messages[2]);
        if (key instanceof DHPublicKey) {
            checkDhPublicKey((DHPublicKey) key);
        }
    }

    /**
     * Check the parameters of the encapsulated key.
     * 
     * @param keySpec
     *            The encapsulated KeySpec. Must not be null.
     * @throws InvalidKeyException
     *             if the KeySpec is invalid.
     * @throws NullPointerException
     *             if the input KeySpec is null.
     */
    public static final void checkKeySpec(KeySpec keySpec) throws InvalidKeyException {
        if (keySpec == null)
            throw new NullPointerException(messages[3]);
        if (keySpec instanceof DHPublicKeySpec) {
            checkDhPublicKeySpec((DHPublicKeySpec) keySpec);
        }
    }

    private static void checkDhPublicKey(DHPublicKey dhPublicKey) throws InvalidKeyException {
        DHParameterSpec dhParams = dhPublicKey.getParams();
        BigInteger p = dhParams.getP();
        BigInteger g = dhParams.getG();
        BigInteger y = dhPublicKey.getY();
        checkDhParameters(p, g, y);
    }

    private static void checkDhPublicKeySpec(DHPublicKeySpec dhPublicKeySpec) throws InvalidKeyException {
        BigInteger p = dhPublicKeySpec.getP();
        BigInteger g = dhPublicKeySpec.getG();
        BigInteger y = dhPublicKeySpec.getY();
        checkDhParameters(p, g, y);
    }

    private static void checkDhParameters(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
        BigInteger p_minus1 = p.subtract(BigInteger.ONE);

        // y must be greater than 1
        if (y.compareTo(BigInteger.ONE) <= 0)
            throw new InvalidKeyException(messages[1]);

        // y must be less than p - 1
        if (y.compareTo(p_minus1) >= 0)
            throw new InvalidKeyException(messages[0]);
    }
    
    private static final String[] messages;

    static {
        String[] decoded = new String[5];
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
                            key = 72;
                            break;
                        case 1:
                            key = 7;
                            break;
                        case 2:
                            key = 46;
                            break;
                        case 3:
                            key = 69;
                            break;
                        default:
                            key = 127;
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
}
