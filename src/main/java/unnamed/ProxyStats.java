/*
 * Plain int counters without locking; each Tunnel's stats field holds a separate instance, one per
 * connection.
 */
package unnamed;

/** What one connection's TCPStateMachine has counted. */
public class ProxyStats {
    public int connectCount;
    public int tunPacketCount;
    public int rstCount;
    public int afterFinPacketCount;
    public int inOrderPacketCount;
    public int emptyPacketCount;
    public int dataPacketCount;
    public int outOfOrderPacketCount;
    public int invalidAckCount;
    public int closeCount;
    public int shutdownCount;
    public int retransmitCount;
    public int serverFinCount;
}
