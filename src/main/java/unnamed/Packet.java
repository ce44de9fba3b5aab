package unnamed;

import com.telnedex.webguard.netfilter.LibNative;

/**
 * One IPv4 TCP packet: headers at data[0, 40) for packets that are built, the payload from
 * dataOffset to length.
 */
public class Packet {
    public final byte[] data = new byte[1500];
    public int length;
    public int dataOffset;
    public int flags;
    public int seqNumber;
    public int ackNumber;
    public byte[] srcAddress;
    public int srcPort;
    public byte[] dstAddress;
    public int dstPort;

    /**
     * Puts the IPv4 and TCP headers in front of the dataSize bytes of payload that already sit
     * at data[40].
     */
    public void build(byte[] srcAddress, int srcPort, byte[] dstAddress, int dstPort,
                      int seq, int ack, int flags, int window, int dataSize) {
        // the native call reads the addresses at 12, the sequence number at 24 and the window at 34
        System.arraycopy(srcAddress, 0, data, 12, 4);
        System.arraycopy(dstAddress, 0, data, 16, 4);
        putInt(24, seq);
        data[34] = (byte) (window >> 8);
        data[35] = (byte) window;
        length = LibNative.addIpTcpHeaderNative(data, data, 20, data, 40, dataSize,
                srcPort, dstPort, flags, ack);
    }

    /**
     * Reads the fields from the size bytes in data.
     *
     * @return false when they are not an IPv4 TCP packet
     */
    public boolean parse(int size) {
        if (size < 40 || (data[0] & 0xf0) != 0x40 || data[9] != 6) {
            return false;
        }
        final int tcp = (data[0] & 0x0f) * 4;
        length = Math.min(size, getShort(2));
        srcAddress = new byte[] {data[12], data[13], data[14], data[15]};
        dstAddress = new byte[] {data[16], data[17], data[18], data[19]};
        srcPort = getShort(tcp);
        dstPort = getShort(tcp + 2);
        seqNumber = getInt(tcp + 4);
        ackNumber = getInt(tcp + 8);
        dataOffset = tcp + ((data[tcp + 12] & 0xf0) >> 2);
        flags = data[tcp + 13] & 0xff;
        return true;
    }

    private int getShort(int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private int getInt(int offset) {
        return (getShort(offset) << 16) | getShort(offset + 2);
    }

    private void putInt(int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }
}
