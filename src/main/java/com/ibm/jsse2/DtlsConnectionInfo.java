package com.ibm.jsse2;

/**
 * The state of a DTLS connection.
 */
class DtlsConnectionInfo extends ConnectionInfo {
}
