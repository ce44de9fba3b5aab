/*
 * Stand-in for the VPN's TUN device and the apps behind it, which can't be had off a phone:
 * the proxy reads one whole packet per read from `in` and writes one per write to `out`, and
 * each packet it writes goes to the AppClient whose port it is addressed to.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.Packet;

public class TunDevice {
    final BlockingQueue<byte[]> toProxy = new LinkedBlockingQueue<>();
    final Map<Integer, AppClient> apps = new ConcurrentHashMap<>();

    public final InputStream in = new InputStream() {
        @Override
        public int read() {
            throw new UnsupportedOperationException("one packet per read");
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            try {
                byte[] packet = toProxy.take();
                System.arraycopy(packet, 0, buffer, offset, packet.length);
                return packet.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    };

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            throw new UnsupportedOperationException("one packet per write");
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            Packet packet = new Packet();
            System.arraycopy(buffer, offset, packet.data, 0, length);
            if (packet.parse(length) && apps.containsKey(packet.dstPort)) {
                apps.get(packet.dstPort).received.add(packet);
            }
        }
    };
}
