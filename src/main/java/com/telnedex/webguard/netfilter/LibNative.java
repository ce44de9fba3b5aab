package com.telnedex.webguard.netfilter;

public class LibNative {
    static {
        // Runs on first use of the class; if the library cannot be loaded, class initialization
        // fails and none of the native methods can be called.
        System.loadLibrary("native");
    }

    public static native int netlinkFindUid(final byte[] packet, int packetSize, final boolean readIPv6);

    public static native void setBlocking(final int fd);

    public static native String[] getNameFromUid(final int uid);

    /**
     * Calculate checksum
     *
     * @param ipVersion version of ip packet
     * @param data      packet data
     * @param offset    offset of the checksummed range in data
     * @param size      size of packet data
     * @return return checksum
     */
    public static native short calcCheckSum(int ipVersion, byte[] data, int offset, int size);

    public static native int addIpTcpHeaderNative(byte[] ipHeaders, byte[] tcpHeaders, int tcpHeadersOffset, byte[] buffer, int payloadOffset, int payloadSize, int srcPort, int dstPort, int tcpFlags, int ack);
}
