package com.ibm.jsse2;

/**
 * The parameters of a key exchange.
 */
class KeyExchangeParams {
}
