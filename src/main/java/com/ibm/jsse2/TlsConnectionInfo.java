package com.ibm.jsse2;

/**
 * The state of a TLS connection.
 */
class TlsConnectionInfo extends ConnectionInfo {
}
