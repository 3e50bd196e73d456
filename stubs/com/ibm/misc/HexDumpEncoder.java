/*
 * Stub: stands in for an outside library's hex dump encoder, which is not
 * available here. The JDK's own sun.security.util.HexDumpEncoder does the work.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
