package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Packets for reuse: a packet that has been written to the TUN comes back here. */
public class PacketPool {
    private static final ConcurrentLinkedQueue<Packet> free = new ConcurrentLinkedQueue<>();

    public static Packet obtain() {
        Packet packet = free.poll();
        return packet != null ? packet : new Packet();
    }

    public static void recycle(Packet packet) {
        free.offer(packet);
    }
}
