/*
 * Wraps the nonblocking socket of one proxied connection. connect opens it, keeps it out of the
 * VPN and registers it with the proxy's selector under the connection id; from then on the worker
 * thread drives it through the key's interest set. close shuts the socket and removes the
 * connection from the proxy's map, and deadline, set by setTimeout, is checked in every round of
 * the proxy loop.
 */
package unnamed;

import com.telnedex.webguard.netfilter.proxy.TCPProxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/** One connection's socket to the server, registered with the proxy's Selector. */
public class Tunnel {
    public final ProxyStats stats = new ProxyStats();
    public final String id;
    /** when the proxy closes the connection, unless something happens before */
    public long deadline;

    private final TCPProxy proxy;
    private final InetSocketAddress destination;
    private final String owner;
    private SocketChannel channel;
    private SelectionKey key;

    public Tunnel(TCPProxy proxy, String id, InetSocketAddress destination, String owner) {
        this.proxy = proxy;
        this.id = id;
        this.destination = destination;
        this.owner = owner;
    }

    public void connect() throws IOException {
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        // protect routes this socket outside the VPN; otherwise its packets would go back into the
        // TUN.
        proxy.vpnService.protect(channel.socket());
        // The id attachment is how TCPProxy.run finds the machine for each event on this key.
        key = channel.register(proxy.selector, SelectionKey.OP_CONNECT, id);
        // A nonblocking connect returns at once; completion arrives as OP_CONNECT and is finished
        // in TCPProxy.connected.
        channel.connect(destination);
    }

    public int read(ByteBuffer buffer) throws IOException {
        return channel.read(buffer);
    }

    public int write(ByteBuffer buffer) throws IOException {
        return channel.write(buffer);
    }

    private void setInterest(int op, boolean on) {
        // A cancelled key is left alone, since interestOps on it would throw
        // CancelledKeyException.
        if (key.isValid()) {
            // For example, with OP_READ set, setWriteInterest(true) gives READ|WRITE, and false
            // clears only WRITE.
            key.interestOps(on ? key.interestOps() | op : key.interestOps() & ~op);
        }
    }

    public void setReadInterest(boolean on) throws IOException {
        setInterest(SelectionKey.OP_READ, on);
    }

    public void setWriteInterest(boolean on) throws IOException {
        setInterest(SelectionKey.OP_WRITE, on);
    }

    public void shutdownOutput() throws IOException {
        channel.shutdownOutput();
    }

    public void close() {
        try {
            // channel is still null if connect never ran; the id is removed either way.
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
            // closed all the same
        }
        // Removal runs even when closing fails, so a closed tunnel never stays in the proxy's map.
        proxy.remove(id);
    }

    public void setTimeout(long ms) {
        // An absolute time: setTimeout(5000) at time 1000 sets the deadline to 6000.
        deadline = System.currentTimeMillis() + ms;
    }

    /** Writes the packet to the TUN. */
    public void send(Packet packet) {
        proxy.writeToTun(packet);
    }

    public boolean isFilteringEnabled() {
        return ProxyPolicy.filtering;
    }

    /** @return the name of the app that owns the connection, or null */
    public String getOwner() {
        return owner;
    }
}
