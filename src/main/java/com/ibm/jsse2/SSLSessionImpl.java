package com.ibm.jsse2;

import javax.net.ssl.ExtendedSSLSession;

/**
 * The handshake session of an SSLSocketImpl or SSLEngineImpl.
 */
abstract class SSLSessionImpl extends ExtendedSSLSession {
}
