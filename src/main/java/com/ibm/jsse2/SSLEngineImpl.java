package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;

/**
 * The SSL engine that callers hand to the key manager.
 */
abstract class SSLEngineImpl extends SSLEngine {

    // the state of the connection
    ConnectionInfo connectionInfo;
}
