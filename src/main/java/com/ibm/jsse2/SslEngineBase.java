package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The base of the SSL engines: records and handshake messages in, state out.
 */
abstract class SslEngineBase {

    abstract int getMacSize();

    public abstract int getVersion();

    public abstract void handleRecord(InboundRecord rec) throws IOException;

    public abstract void handleMessage(InboundMessage msg) throws IOException;

    public abstract void dump(PrintStream ps) throws IOException;
}
