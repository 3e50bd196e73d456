package com.ibm.jsse2;

/**
 * A handshake message received from the peer.
 */
class InboundMessage {
}
