/*
 * Stand-in for an app's TCP connection behind the TUN (see TunDevice): the app-side end of the
 * handshake, segments sent with the project's own Packet, in-order data acknowledged, FIN and RST.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import unnamed.Packet;

public class AppClient {
    public static final byte[] ADDRESS = {10, 0, 0, 2};

    final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
    private final TunDevice tun;
    private final int port;
    private final byte[] server;
    private final int serverPort;
    public int seq = ThreadLocalRandom.current().nextInt();
    public int ack;
    public boolean finReceived;
    public boolean reset;
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public AppClient(TunDevice tun, byte[] server, int serverPort) {
        this.tun = tun;
        this.port = ThreadLocalRandom.current().nextInt(32768, 61000);
        this.server = server;
        this.serverPort = serverPort;
        tun.apps.put(port, this);
    }

    /** Sends one segment at the current seq and ack; SYN, FIN and the payload move seq on. */
    public void send(int flags, byte[] payload) {
        Packet packet = new Packet();
        System.arraycopy(payload, 0, packet.data, 40, payload.length);
        packet.build(ADDRESS, port, server, serverPort, seq, ack, flags, 65535, payload.length);
        tun.toProxy.add(Arrays.copyOf(packet.data, packet.length));
        seq += payload.length + ((flags & 3) != 0 ? 1 : 0);
    }

    /** @return false when the proxy answers the SYN with a reset, or not at all */
    public boolean connect() throws InterruptedException {
        send(2, new byte[0]); // SYN
        Packet reply = next(5000);
        if (reply == null || (reply.flags & 4) != 0) {
            reset = reply != null;
            return false;
        }
        ack = reply.seqNumber + 1;
        send(16, new byte[0]);
        return true;
    }

    /** @return the next packet from the proxy, or null when none comes within ms */
    public Packet next(long ms) throws InterruptedException {
        return received.poll(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Receives until a FIN or RST, or until ms pass without a packet: in-order data is kept in
     * data and acknowledged, anything else dropped.
     */
    public byte[] receive(long ms) throws InterruptedException {
        Packet packet;
        while (!finReceived && !reset && (packet = next(ms)) != null) {
            reset = (packet.flags & 4) != 0;
            int size = packet.length - packet.dataOffset;
            if (packet.seqNumber != ack || (size == 0 && (packet.flags & 1) == 0)) {
                continue;
            }
            data.write(packet.data, packet.dataOffset, size);
            ack += size;
            if ((packet.flags & 1) != 0) {
                finReceived = true;
                ack++;
            }
            send(16, new byte[0]);
        }
        return data.toByteArray();
    }
}
