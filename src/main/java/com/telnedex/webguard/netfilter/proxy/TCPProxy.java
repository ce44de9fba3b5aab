/*
 * Turns TCP packets read from the TUN into socket connections to the real servers. readTun parses
 * each packet and queues it for the worker thread. run drains that queue, answers a SYN by
 * creating a Tunnel and a TCPStateMachine under the connection's address-and-port id, and then
 * drives each socket through connect, read and write readiness. Replies go back through
 * writeToTun, which recycles each packet. stop is only valid after start; it clears running, wakes
 * both threads and waits for the worker to close every tunnel.
 */
package com.telnedex.webguard.netfilter.proxy;

import android.net.VpnService;
import android.util.Log;

import com.telnedex.webguard.netfilter.LibNative;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.Packet;
import unnamed.PacketPool;
import unnamed.Tunnel;

/**
 * Relays the TCP connections that arrive as packets on the TUN: one thread reads the packets,
 * the selector thread owns every TCPStateMachine and its socket.
 */
public class TCPProxy {
    public final VpnService vpnService;
    public final Selector selector;
    private final InputStream tunIn;
    private final OutputStream tunOut;
    /**
     * Keyed by the id string that handle builds; an entry leaves only through remove, which
     * Tunnel.close calls.
     */
    private final Map<String, TCPStateMachine> connections = new HashMap<>();
    /**
     * Carries parsed packets from the reader thread to the worker, which recycles each one after
     * handling it.
     */
    private final ConcurrentLinkedQueue<Packet> received = new ConcurrentLinkedQueue<>();
    private volatile boolean running;
    private Thread reader;
    private Thread worker;

    public TCPProxy(VpnService vpnService, InputStream tunIn, OutputStream tunOut) throws IOException {
        this.vpnService = vpnService;
        this.tunIn = tunIn;
        this.tunOut = tunOut;
        this.selector = Selector.open();
    }

    public void start() {
        running = true;
        reader = new Thread(this::readTun, "tun-reader");
        // A daemon thread, so a reader still blocked in read does not keep the process alive; stop
        // never joins it.
        reader.setDaemon(true);
        worker = new Thread(this::run, "tcp-proxy");
        reader.start();
        worker.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        reader.interrupt();
        // Makes select return at once, so the worker sees running is false without waiting out its
        // 1000 ms timeout.
        selector.wakeup();
        worker.join();
    }

    private void readTun() {
        try {
            while (running) {
                Packet packet = PacketPool.obtain();
                // Each read of the TUN returns one whole packet of at most 1500 bytes.
                int size = tunIn.read(packet.data);
                if (size < 0) {
                    break;
                }
                if (packet.parse(size)) {
                    received.add(packet);
                    // Wakes the worker so the packet is handled now rather than when select times
                    // out.
                    selector.wakeup();
                } else {
                    // Anything that is not IPv4 TCP is dropped, and its Packet goes straight back
                    // to the pool.
                    PacketPool.recycle(packet);
                }
            }
        } catch (IOException e) {
            Log.i("TCP", "TUN closed: " + e);
        }
    }

    private void run() {
        while (running) {
            try {
                // The timeout is capped at 1000 ms, so deadlines are checked even when no socket
                // or packet is ready.
                selector.select(1000);
                Packet packet;
                // Each packet is recycled as soon as handle returns, so anything that keeps its
                // payload must copy it first.
                while ((packet = received.poll()) != null) {
                    handle(packet);
                    PacketPool.recycle(packet);
                }
                for (SelectionKey key : selector.selectedKeys()) {
                    // The attachment is the id given at registration in Tunnel.connect; events for
                    // a connection that has already been removed are skipped.
                    TCPStateMachine machine = connections.get((String) key.attachment());
                    if (machine == null || !key.isValid()) {
                        continue;
                    }
                    // A connect event is handled on its own; read interest is set only in
                    // connected.
                    if (key.isConnectable()) {
                        connected(key, machine);
                        continue;
                    }
                    // When readFromSocket returns false the connection ends; closing the channel
                    // cancels the key, which is why isValid is checked again before the write.
                    if (key.isReadable() && !machine.readFromSocket()) {
                        machine.tunnel.close();
                    }
                    if (key.isValid() && key.isWritable()) {
                        machine.writeToSocket();
                    }
                }
                // The selector never removes keys from its selected set, so without this clear the
                // same events would be handled again in the next round.
                selector.selectedKeys().clear();
                long now = System.currentTimeMillis();
                // Iterates over a copy, because tunnel.close calls remove and changes connections
                // during the loop.
                for (TCPStateMachine machine : new ArrayList<>(connections.values())) {
                    // deadline is an absolute time in milliseconds; after setTimeout(30000) at
                    // time t, the tunnel closes in the first round after t + 30000.
                    if (now > machine.tunnel.deadline) {
                        machine.tunnel.close();
                    }
                }
            } catch (IOException e) {
                // The error is logged and the loop carries on with the next select.
                Log.e("TCP", "proxy loop", e);
            }
        }
        // Once running is false, every remaining tunnel is closed, again over a copy because close
        // removes entries.
        for (TCPStateMachine machine : new ArrayList<>(connections.values())) {
            machine.tunnel.close();
        }
        try {
            selector.close();
        } catch (IOException e) {
            Log.e("TCP", "selector", e);
        }
    }

    private void handle(Packet packet) throws IOException {
        String id = Arrays.toString(packet.srcAddress) + ":" + packet.srcPort + "-"
                + Arrays.toString(packet.dstAddress) + ":" + packet.dstPort;
        TCPStateMachine machine = connections.get(id);
        if (machine == null) {
            // 18 is SYN (2) plus ACK (16). Flags 0x02 give 2 and are accepted; a SYN-ACK gives 18
            // and a bare ACK gives 16, and both are ignored.
            if ((packet.flags & 18) != 2) { // only a SYN opens a connection
                return;
            }
            // A negative uid leaves names empty, so the owner is null and blocked messages say "an
            // app".
            int uid = LibNative.netlinkFindUid(packet.data, packet.length, false);
            String[] names = uid < 0 ? new String[0] : LibNative.getNameFromUid(uid);
            Tunnel tunnel = new Tunnel(this, id,
                    new InetSocketAddress(InetAddress.getByAddress(packet.dstAddress), packet.dstPort),
                    names.length > 0 ? names[0] : null);
            machine = new TCPStateMachine(tunnel, packet.dstAddress, packet.dstPort,
                    packet.srcAddress, packet.srcPort, packet.seqNumber);
            connections.put(id, machine);
            // If connect fails, the app gets RST|ACK (4 + 16 = 20), and closing the tunnel removes
            // the entry that was just put.
            if (!machine.connect()) {
                reply(machine, 20); // RST | ACK
                tunnel.close();
            }
        } else if (machine.state == State.CONNECTED_TO_SERVER) {
            // Any other packet of a known connection, such as a repeated SYN that arrives while
            // the connect is still pending, is dropped.
            machine.handlePacket(packet);
        }
    }

    private void connected(SelectionKey key, TCPStateMachine machine) throws IOException {
        try {
            ((SocketChannel) key.channel()).finishConnect();
        } catch (IOException e) {
            // A refused connect is reported to the app as a reset instead of SYN|ACK.
            reply(machine, 20); // RST | ACK
            machine.tunnel.close();
            return;
        }
        machine.state = State.CONNECTED_TO_SERVER;
        // Only read interest is set here; write interest is added later through
        // Tunnel.setWriteInterest.
        key.interestOps(SelectionKey.OP_READ);
        // SYN|ACK (2 + 16 = 18) goes out only now, so the app's handshake completes only after the
        // server has accepted the connection.
        reply(machine, 18); // SYN | ACK
    }

    private void reply(TCPStateMachine machine, int flags) {
        Packet packet = PacketPool.obtain();
        // Source and destination are swapped, because the reply goes from the server side to the
        // app; the window it advertises is the room left in sockWriteBuf.
        packet.build(machine.dstAddress, machine.dstPort, machine.srcAddress, machine.srcPort,
                machine.seqBase - 1, machine.ackBase, flags, machine.sockWriteBuf.remaining(), 0);
        machine.tunnel.send(packet);
    }

    public void writeToTun(Packet packet) {
        try {
            // The finally block recycles the packet even when the write fails, so callers must not
            // touch it after this call.
            tunOut.write(packet.data, 0, packet.length);
        } catch (IOException e) {
            Log.e("TCP", "TUN write", e);
        } finally {
            PacketPool.recycle(packet);
        }
    }

    public void remove(String id) {
        connections.remove(id);
    }
}
