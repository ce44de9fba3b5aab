/*
 * Drives TCP connections through the running proxy end to end. An AppClient sends segments into
 * the test TUN, the proxy opens real loopback connections to a ServerSocket owned by each test,
 * and whatever the server writes comes back to the app as segments. Before each test the proxy and
 * a fresh server start, and after it both stop, so no connection outlives its test. The cases
 * cover large and concurrent transfers, half-closes both ways, resets, resending after duplicate
 * ACKs, and one HTML scan per response. Flag values are TCP bits: 2 SYN, 16 ACK, 24 PSH|ACK, 17
 * FIN|ACK, 4 RST.
 */
package com.telnedex.webguard.netfilter.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnedex.webguard.Example;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.AppClient;
import unnamed.Packet;

/** TCP relaying through TCPProxy, the stand-in TUN and apps, and a plain server socket. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        // Ephemeral loopback port; the 5 s accept timeout makes a connection the proxy never opens
        // fail the test instead of hanging it.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        Example.start();
    }

    @After
    public void tearDown() throws Exception {
        Example.proxy.stop();
        server.close();
    }

    /**
     * Completes the app's handshake through the TUN and fails the test if the SYN is reset or gets
     * no answer within 5 s.
     */
    private AppClient connect() throws InterruptedException {
        AppClient app = new AppClient(Example.tun, Example.LOOPBACK, server.getLocalPort());
        assertTrue(app.connect());
        return app;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String readRequest(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        StringBuilder request = new StringBuilder();
        // Reads one byte at a time, so nothing after the blank line that ends the head is
        // consumed; the 5 s timeout bounds the wait.
        while (!request.toString().endsWith("\r\n\r\n")) {
            request.append((char) in.read());
        }
        return request.toString();
    }

    @Test
    public void pageOfManyPacketsArrivesWholeAndInOrder() throws Exception {
        AppClient app = connect();
        app.send(24, bytes("GET /big HTTP/1.0\r\n\r\n"));
        // 20000 bytes is far more than one segment holds, and the repeating a-to-z pattern makes a
        // dropped, doubled or reordered segment change the compared bytes.
        byte[] page = new byte[20000];
        for (int i = 0; i < page.length; i++) {
            page[i] = (byte) ('a' + i % 26);
        }
        byte[] head = bytes("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n");
        // Closing the socket after writing sends a FIN, which ends the app's receive loop.
        try (Socket socket = server.accept()) {
            assertEquals("GET /big HTTP/1.0\r\n\r\n", readRequest(socket));
            socket.getOutputStream().write(head);
            socket.getOutputStream().write(page);
        }
        // receive stops at the relayed FIN or after 2 s without a packet.
        byte[] received = app.receive(2000);
        assertArrayEquals(head, Arrays.copyOf(received, head.length));
        assertArrayEquals(page, Arrays.copyOfRange(received, head.length, received.length));
    }

    @Test
    public void twoConnectionsAtOnceStayApart() throws Exception {
        AppClient one = connect();
        AppClient two = connect();
        one.send(24, bytes("GET /one HTTP/1.0\r\n\r\n"));
        two.send(24, bytes("GET /two HTTP/1.0\r\n\r\n"));
        // Accept order need not follow send order, so each reply echoes its own request path and
        // each app must get back only its own.
        for (int i = 0; i < 2; i++) {
            try (Socket socket = server.accept()) {
                String path = readRequest(socket).split(" ")[1];
                socket.getOutputStream().write(bytes("HTTP/1.0 200 OK\r\n\r\nthis is " + path));
            }
        }
        assertTrue(new String(one.receive(2000), StandardCharsets.ISO_8859_1).endsWith("\r\n\r\nthis is /one"));
        assertTrue(new String(two.receive(2000), StandardCharsets.ISO_8859_1).endsWith("\r\n\r\nthis is /two"));
    }

    @Test
    public void finsPassBothWays() throws Exception {
        AppClient app = connect();
        app.send(24, bytes("GET /fin HTTP/1.0\r\n\r\n"));
        // The FIN follows the request at once; the server's readAllBytes returns only when the
        // proxy passes on end of stream, and the app must then get both the reply and the server's
        // FIN.
        app.send(17, new byte[0]); // FIN | ACK
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(5000);
            assertEquals("GET /fin HTTP/1.0\r\n\r\n", new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            socket.getOutputStream().write(bytes("bye"));
        }
        assertEquals("bye", new String(app.receive(2000), StandardCharsets.ISO_8859_1));
        assertTrue(app.finReceived);
    }

    @Test
    public void appMaySendAfterAcknowledgingServerFin() throws Exception {
        AppClient app = connect();
        app.send(24, bytes("GET /a HTTP/1.0\r\n\r\n"));
        try (Socket socket = server.accept()) {
            assertEquals("GET /a HTTP/1.0\r\n\r\n", readRequest(socket));
            // Only the server half-closes: the app reads up to that FIN and acknowledges it, and
            // its later request must still reach the server, which reads until the app's own FIN.
            socket.shutdownOutput();
            app.receive(2000); // acknowledges the server's FIN
            assertTrue(app.finReceived);
            app.send(24, bytes("GET /b HTTP/1.0\r\n\r\n"));
            app.send(17, new byte[0]); // FIN | ACK
            assertEquals("GET /b HTTP/1.0\r\n\r\n", new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void statusLineWithoutReasonIsRelayed() throws Exception {
        AppClient app = connect();
        app.send(24, bytes("GET / HTTP/1.0\r\n\r\n"));
        try (Socket socket = server.accept()) {
            readRequest(socket);
            // A status line with no reason phrase must reach the app byte for byte.
            socket.getOutputStream().write(bytes("HTTP/1.1 200\r\n\r\nok"));
        }
        assertEquals("HTTP/1.1 200\r\n\r\nok", new String(app.receive(2000), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void secondPageOnOneConnectionIsScannedAlone() throws Exception {
        AppClient app = connect();
        try (Socket socket = server.accept()) {
            // Two responses share one kept-alive connection, each sized by Content-Length: the
            // first links to malware.test and the second is clean. A single notification shows the
            // second page was not scanned together with the first page's bytes.
            for (String text : new String[] {"<a href=\"http://malware.test/\">x</a>", "clean"}) {
                app.send(24, bytes("GET / HTTP/1.1\r\n\r\n"));
                readRequest(socket);
                String body = "<html><body>" + text + "</body></html>";
                socket.getOutputStream().write(bytes("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body));
                // No FIN comes on a kept-alive connection, so receive returns after 500 ms without
                // packets.
                app.receive(500);
            }
        }
        Example.proxy.stop();
        assertEquals(1, Example.notifications().size());
    }

    @Test
    public void resetFromAppClosesServerSocket() throws Exception {
        AppClient app = connect();
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(5000);
            // End of stream (-1) within the 5 s timeout shows the proxy closed its server side
            // after the RST.
            app.send(4, new byte[0]); // RST
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void threeDuplicateAcksResendUnacknowledgedData() throws Exception {
        AppClient app = connect();
        try (Socket socket = server.accept()) {
            socket.getOutputStream().write(bytes("unacknowledged"));
            Packet data;
            // Skips packets without payload, such as bare ACKs, until the data segment arrives;
            // next does not acknowledge it.
            do {
                data = app.next(2000);
            } while (data.length == data.dataOffset);
            // Three ACKs carrying the unchanged ack number, which lies before the data, count as
            // duplicates; the proxy must then resend the same bytes at the same sequence number.
            for (int i = 0; i < 3; i++) {
                app.send(16, new byte[0]); // the same ACK again, not covering the data
            }
            Packet again;
            do {
                again = app.next(2000);
            } while (again.length == again.dataOffset);
            assertEquals(data.seqNumber, again.seqNumber);
            assertEquals("unacknowledged", new String(again.data, again.dataOffset, again.length - again.dataOffset,
                    StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void connectToClosedPortGetsReset() throws Exception {
        // Closing the server leaves its port without a listener, so the SYN must be answered by
        // RST; reset tells this apart from getting no reply.
        server.close();
        AppClient app = new AppClient(Example.tun, Example.LOOPBACK, server.getLocalPort());
        assertFalse(app.connect());
        assertTrue(app.reset);
    }
}
