package com.ibm.jsse2;

/**
 * The state of a connection.
 */
abstract class ConnectionInfo {

    // the peer's curve level
    int curveLevel;
}
