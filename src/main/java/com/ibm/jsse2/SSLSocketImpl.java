package com.ibm.jsse2;

import javax.net.ssl.SSLSocket;

/**
 * The SSL socket that callers hand to the key manager.
 */
abstract class SSLSocketImpl extends SSLSocket {

    // the state of the connection
    ConnectionInfo connectionInfo;
}
