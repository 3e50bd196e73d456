package com.ibm.jsse2;

/**
 * A record received from the peer.
 */
class InboundRecord {
}
