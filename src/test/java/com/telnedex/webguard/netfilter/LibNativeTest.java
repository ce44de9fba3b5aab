/*
 * Exercises the native helpers together with the project's Packet. A built TCP/IPv4 packet must
 * carry header and segment checksums that verify, and must parse back to the same fields. The
 * owner uid of a live loopback connection must be found from a packet that describes that
 * connection. Clearing non-blocking mode on a pipe descriptor must show up in /proc, so these
 * tests rely on Linux.
 */
package com.telnedex.webguard.netfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import unnamed.Packet;

public class LibNativeTest {
    private static final byte[] APP = {10, 0, 0, 2};
    private static final byte[] SERVER = {127, 0, 0, 1};

    @Test
    public void builtPacketCarriesValidChecksums() {
        Packet packet = new Packet();
        // The 17-byte payload has odd length, so the checksum must pad its last byte; the whole
        // packet is then 17 + 40 = 57 bytes.
        byte[] payload = "hello, odd length".getBytes();
        // The payload goes at offset 40, right after the 20-byte IPv4 header and the 20-byte TCP
        // header.
        System.arraycopy(payload, 0, packet.data, 40, payload.length);
        packet.build(SERVER, 80, APP, 40000, 0x89abcdef, 0x12345678, 24, 1000, payload.length);
        assertEquals(payload.length + 40, packet.length);

        // One's-complement sum over the ten 16-bit words of the IPv4 header; with a correct
        // checksum field the folded sum is 0xffff.
        int sum = 0;
        for (int i = 0; i < 20; i += 2) {
            sum += ((packet.data[i] & 0xff) << 8) | (packet.data[i + 1] & 0xff);
        }
        assertEquals(0xffff, (sum & 0xffff) + (sum >> 16));
        // Summing a segment that already holds its own checksum must give 0.
        assertEquals(0, LibNative.calcCheckSum(4, packet.data, 20, packet.length - 20));

        // Bytes 36 and 37 are offset 16 of the TCP header, the checksum field; zeroing them and
        // recomputing must yield the stored value.
        short written = (short) ((packet.data[36] << 8) | (packet.data[37] & 0xff));
        packet.data[36] = packet.data[37] = 0;
        assertEquals(written, LibNative.calcCheckSum(4, packet.data, 20, packet.length - 20));

        Packet read = new Packet();
        System.arraycopy(packet.data, 0, read.data, 0, packet.length);
        assertTrue(read.parse(packet.length));
        assertArrayEquals(SERVER, read.srcAddress);
        assertEquals(40000, read.dstPort);
        assertEquals(0x89abcdef, read.seqNumber);
        assertEquals(0x12345678, read.ackNumber);
        assertEquals(24, read.flags);
        // dataOffset is the payload's position in the whole packet (40), not the TCP header length
        // alone.
        assertEquals(40, read.dataOffset);
    }

    @Test
    public void ownerOfLoopbackConnection() throws Exception {
        int uid = (Integer) Files.getAttribute(Path.of("/proc/self"), "unix:uid");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort())) {
            Packet packet = new Packet();
            // The packet runs from the client's port to the server's port, matching the open
            // connection, so the lookup should return this process's uid.
            packet.build(loopback.getAddress(), client.getLocalPort(), loopback.getAddress(), server.getLocalPort(),
                    0, 0, 16, 0, 0);
            assertEquals(uid, LibNative.netlinkFindUid(packet.data, packet.length, false));
            // Flipping the lowest bit of the server port describes a connection the test expects
            // not to exist, so -1 comes back.
            packet.build(loopback.getAddress(), client.getLocalPort(), loopback.getAddress(), server.getLocalPort() ^ 1,
                    0, 0, 16, 0, 0);
            assertEquals(-1, LibNative.netlinkFindUid(packet.data, packet.length, false));
        }
        assertTrue(Arrays.asList(LibNative.getNameFromUid(uid)).contains(System.getProperty("user.name")));
        assertEquals(0, LibNative.getNameFromUid(-2).length);
    }

    @Test
    public void setBlockingClearsNonBlocking() throws Exception {
        Pipe.SourceChannel source = Pipe.open().source();
        source.configureBlocking(false);
        // The channel's descriptor number sits in a private JDK field read by reflection, so this
        // depends on the JDK's pipe implementation.
        Field fdVal = source.getClass().getDeclaredField("fdVal");
        fdVal.setAccessible(true);
        int fd = fdVal.getInt(source);
        Path info = Path.of("/proc/self/fdinfo/" + fd);
        // Octal 04000 is O_NONBLOCK on Linux, and the flags field in fdinfo is written in octal
        // too.
        int nonBlocking = 04000;
        assertEquals(nonBlocking, flags(info) & nonBlocking);
        LibNative.setBlocking(fd);
        assertEquals(0, flags(info) & nonBlocking);
    }

    private static int flags(Path fdinfo) throws Exception {
        String line = Files.readAllLines(fdinfo).stream().filter(l -> l.startsWith("flags:")).findFirst().get();
        // The text after "flags:" is parsed in base 8.
        return Integer.parseInt(line.substring(6).trim(), 8);
    }
}
