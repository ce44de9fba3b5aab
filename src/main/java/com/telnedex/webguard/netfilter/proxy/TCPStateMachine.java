/*
 * Relays one TCP connection between an app's packets arriving through the tunnel and a socket to
 * the server, doing its own sequence and acknowledgement bookkeeping. handlePacket queues app
 * payload in sockWriteBuf and applies the app's acks to sockReadBuf. writeToSocket drains
 * sockWriteBuf to the server, and readFromSocket fills sockReadBuf from the server and forwards
 * the new bytes as packets; sockReadBuf keeps them until acked so sendBufferedData can resend
 * them. While requestParsed is false, app bytes are parsed as an HTTP request and checked by
 * ProxyPolicy, and the first server chunk after that is checked as a response; the resulting
 * FlowState flags decide whether traffic passes, is rewritten, hashed, buffered or replaced by a
 * 404 reply. FIN flags from both sides order the half-close and final close.
 */
package com.telnedex.webguard.netfilter.proxy;

import android.util.Log;

import com.telnedex.webguard.NotifyActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import unnamed.ByteUtils;
import unnamed.ProxyStats;
import unnamed.ContentDigester;
import unnamed.ProxyPolicy;
import unnamed.FlowState;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.BufferPool;
import unnamed.LineReader;
import unnamed.BodyBuffer;
import unnamed.BodyBufferFactory;
import unnamed.PacketPool;
import unnamed.UserAgents;
import unnamed.Packet;
import unnamed.Tunnel;

public final class TCPStateMachine
{
    /**
     * Policy flags for the current exchange, set by ProxyPolicy.checkRequest and checkResponse and
     * replaced by an empty FlowState whenever the flow is reset.
     */
    private FlowState flowState = new FlowState();
    /**
     * False until writeToSocket parses the queued app bytes; readFromSocket clears it on every
     * server read, so the next app write is parsed again.
     */
    private boolean requestParsed = false;
    /**
     * Set once the first server chunk after a request is parsed; writeToSocket clears it after
     * each request parse.
     */
    private boolean responseHeaderParsed = false;
    /**
     * Set when the buffered body is complete, and cleared when readFromSocket drops bodyBuffer
     * after its loop.
     */
    private boolean bodyComplete = false;
    private HttpRequest request = null;
    private HttpResponse response = null;
    /**
     * Non-null only while a response body is being hashed; created on the first hashed chunk and
     * dropped once contentLength bytes are counted.
     */
    private ContentDigester digester = null;
    /**
     * Collects header and body bytes of a response under flag 2; dropped after the body is
     * complete.
     */
    private BodyBuffer bodyBuffer = null;

    public final Tunnel tunnel;

    public final byte[] dstAddress;
    public final int dstPort;
    public final byte[] srcAddress;
    public final int srcPort;
    /**
     * Set to CONNECT_PENDING by the constructor and CONNECTING_TO_SERVER by connect; the other
     * methods here leave it unchanged.
     */
    public State state;

    public final ProxyStats stats;

    /**
     * Set by an in-order app packet carrying FIN; from then on nextAckNumber counts the FIN and
     * later app payload is not queued.
     */
    private boolean finReceivedFromApp = false;
    private boolean shutdownSent = false; // socket closed or shut down after the app's FIN
    /**
     * Once set, sendAck adds one to its seq number and ack handling accepts one extra position
     * standing for the FIN.
     */
    private boolean finSentToApp = false;   //server close
    /**
     * Set when the app acks our FIN; with shutdownSent it allows the tunnel to be closed.
     */
    private boolean finAckReceivedFromApp = false;

    // data sent to client may be lost or fragmented, and need future acking from client
    // data sockReadBuf[0] <-> sockReadBuf final position: from seqBase to (seqBase+sockReadBuf.position())
    public int seqBase = 0;

    // data sockWriteBuf[0] <-> sockWriteBuf currentPosition, will ack later when data sent by client
    public int ackBase;

    /**
     * Server bytes already sent to the app but not yet acked, kept in write mode with position at
     * the end of the data; requested with 32768 bytes.
     */
    public ByteBuffer sockReadBuf;
    /**
     * App bytes already acked but not yet written to the server; its free space is advertised to
     * the app as the window.
     */
    public ByteBuffer sockWriteBuf;
    /**
     * Last distinct ack number from the app; kept as a long and compared through an int cast.
     */
    private long lastReceivedAck = 0x80000000L;
    /**
     * Repeats of lastReceivedAck while unacked data remains past it; the third repeat triggers a
     * resend.
     */
    public int sameAckCount = 0;
    /**
     * Passed to tunnel.setTimeout; every place here that sets it uses 10000.
     */
    public long timeout = 1000 * 10;

    public TCPStateMachine(
            Tunnel tunnel, byte[] dstAddress, int dstPort, byte[] srcAddress, int srcPort, int seqNumber)
    {
        this.tunnel = tunnel;
        stats = tunnel.stats;

        this.dstAddress = dstAddress;
        this.dstPort = dstPort;
        this.srcAddress = srcAddress;
        this.srcPort = srcPort;
        // A SYN takes one sequence number, so the first data byte from the app is expected at
        // seqNumber + 1.
        this.ackBase = seqNumber + 1;

        sockReadBuf = BufferPool.allocate(1024 * 32);
        sockWriteBuf = BufferPool.allocate(1024 * 32);

        state = State.CONNECT_PENDING;

        this.tunnel.setTimeout(this.timeout);
    }

    /**
     * Sends a pure ACK: seq is the byte after everything buffered for the app, ack is
     * nextAckNumber(), and the window is what the caller passes, here always
     * sockWriteBuf.remaining().
     */
    private void sendAck(int windowSize)
    {
        // Example: seqBase 5000 with 300 unacked bytes gives seq 5300, or 5301 once our FIN was
        // sent.
        int seqNumber = this.seqBase + sockReadBuf.position();
        if ( finSentToApp )
            seqNumber++;
        Packet packet = PacketPool.obtain();
        packet.build(
                dstAddress,
                dstPort,
                srcAddress,
                srcPort,
                seqNumber,
                nextAckNumber(),
                16, // ACK
                windowSize,
                0);
        this.tunnel.send(packet);
    }

    /**
     * The payload must already sit at offset 40 of packet.data; the caller supplies the seq of its
     * first byte.
     */
    private void sendData(int seqNumber, int windowSize, Packet packet, int dataSize)
    {
        packet.build(
                dstAddress,
                dstPort,
                srcAddress,
                srcPort,
                seqNumber,
                nextAckNumber(),
                24, // ACK | PSH
                windowSize,
                dataSize);
        tunnel.send(packet);
    }

    /**
     * The FIN takes the seq right after the buffered data, without the extra one sendAck adds,
     * because the FIN itself occupies that number; a resend from sendBufferedData reuses it.
     */
    private void sendFin(int windowSize)
    {
        Packet packet = PacketPool.obtain();
        int seqNumber = this.seqBase + sockReadBuf.position();
        packet.build(
                dstAddress,
                dstPort,
                srcAddress,
                srcPort,
                seqNumber,
                nextAckNumber(),
                17, // FIN | ACK
                windowSize,
                0);
        this.tunnel.send(packet);
    }

    /**
     * Acks every byte stored in sockWriteBuf plus the app's FIN. Example: ackBase 1000, 200 bytes
     * queued and FIN received gives 1201.
     */
    private int nextAckNumber()
    {
        int ack = this.ackBase + this.sockWriteBuf.position();
        if ( finReceivedFromApp )
            ack++;
        return ack;
    }

    /**
     * True only after the socket output was shut down for the app's FIN and the app has acked our
     * FIN.
     */
    private boolean isShutdownComplete()
    {
        return shutdownSent && finAckReceivedFromApp;
    }

    /**
     * The state is set before connecting, so it changes even when tunnel.connect throws; an
     * IOException yields false.
     */
    public final boolean connect()
    {
        stats.connectCount++;
        state = State.CONNECTING_TO_SERVER;
        try
        {
            tunnel.connect();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles one app packet in three steps: its payload and FIN (queue and ack), its ack number
     * against sockReadBuf, then duplicate-ack detection and read interest. Returns false when the
     * tunnel was closed or read interest could not be set.
     */
    public final boolean handlePacket(Packet packet)
    {
        stats.tunPacketCount++;

        // RST closes the tunnel at once, skipping all payload and ack handling.
        if ((packet.flags & 4) != 0) // RST
        {
            stats.rstCount++;
            Log.i("TCP", "RST received from TUN, closing socket!");
            tunnel.close();
            return false;
        }

        final int payloadSize = packet.length - packet.dataOffset;
        // Payload and any FIN in these packets are ignored, but their ack number is still
        // processed below.
        if ( finReceivedFromApp )
        {
            // packets after the app's FIN are only counted
            stats.afterFinPacketCount++;
        }
        else {
            // In order means seq equals ackBase plus the queued bytes; the FIN increment of
            // nextAckNumber is not part of this test.
            if (packet.seqNumber == this.ackBase + this.sockWriteBuf.position()) {
                stats.inOrderPacketCount++;

                // a pure ACK carries no payload
                if (payloadSize <= 0) {
                    stats.emptyPacketCount++;
                    // A pure ACK resets the timeout to 10000.
                    this.timeout = 1000 * 10;
                    tunnel.setTimeout(timeout);
                }
                else
                {
                    stats.dataPacketCount++;
                    // Only what fits is stored, and the ack below covers just those bytes, so the
                    // app must resend the rest.
                    this.sockWriteBuf.put(packet.data, packet.dataOffset, Math.min(this.sockWriteBuf.remaining(), payloadSize));
                    try {
                        // Write interest lets the queued bytes be written to the server.
                        tunnel.setWriteInterest(true);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A FIN is taken only from an in-order packet; write interest is raised even with
                // nothing queued so writeToSocket can shut the output down.
                if ((packet.flags & 1) != 0) { // FIN
                    finReceivedFromApp = true;
                    try {
                        tunnel.setWriteInterest(true);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The ack reflects the new queue size and FIN, and the window is the space left.
                sendAck(this.sockWriteBuf.remaining());
            }
            else
            {
                // unexpected sequence number, ack what we have so far
                stats.outOfOrderPacketCount++;
                // Repeating the current ack tells the app which byte is expected next.
                sendAck(this.sockWriteBuf.remaining());
            }
        }

        // The ack is taken relative to seqBase; after the flip, length is the number of unacked
        // bytes, so a valid data ack lies between 0 and length.
        int offset = packet.ackNumber - this.seqBase;
        this.sockReadBuf.flip();
        int length = sockReadBuf.remaining();
        if ( finSentToApp )
        {
            // With our FIN sent, one extra position is valid, standing for the FIN.
            if ( offset < 0 || offset > length + 1 )
            {
                stats.invalidAckCount++;
                Log.i("TCP", String.format(
                        "Invalid ackNo! seqNo=%08X-%08X, but ack is %08X",
                        this.seqBase, this.seqBase + length + 1, packet.ackNumber));
            }
            else if ( offset == ++length )
            {
                // The ++length in the test above makes length the data size plus the FIN, so this
                // branch means the FIN was acked. Example: seqBase 5000, 300 bytes and FIN sent,
                // ack 5301 gives offset 301: all 300 bytes are dropped and seqBase becomes 5300.
                finAckReceivedFromApp = true;
                sockReadBuf.position(offset - 1);
                this.seqBase += offset - 1;
                // If the output was already shut down for the app's FIN, both directions are
                // finished and the tunnel is closed.
                if ( isShutdownComplete() )
                {
                    stats.closeCount++;
                    tunnel.close();
                    sockReadBuf.compact();
                    return false;
                }
            }
            else
            {   // normal data ack
                // Marks the acked bytes as consumed; the compact below moves the rest to the
                // front.
                sockReadBuf.position(offset);
                this.seqBase += offset;
            }
        }
        else if (offset < 0 || offset > length)
        { // valid offset is from 0 -> length
            stats.invalidAckCount++;
            Log.i("TCP", String.format(
                    "Invalid ackNo! seqNo=%08X-%08X, but ack is %08X",
                    this.seqBase, this.seqBase + length, packet.ackNumber));
            // The limit applies to the running total in stats.invalidAckCount, not to a single
            // invalid ack; invalid acks after our FIN never close here.
            if (stats.invalidAckCount > 4)
            {
                Log.i("TCP", "Too many invalid Acks, closing socket!");
                tunnel.close();
                sockReadBuf.compact();
                return false;
            }
        }
        else
        {   // normal data ack
            // Example: 300 unacked bytes and an ack 100 past seqBase leave 200 bytes, which the
            // compact below moves to index 0, with seqBase raised by 100.
            sockReadBuf.position(offset);
            this.seqBase += offset;
        }

        // remove acked buffer and compact
        sockReadBuf.compact();
        // An ack equal to the previous one while data past it is still unacked counts as a
        // duplicate; a new ack, or nothing left outstanding, resets the count.
        boolean needRetrans = false;
        if ((int)this.lastReceivedAck == packet.ackNumber) {
            // After the update above, offset is where the repeated ack falls in the compacted
            // buffer, and position() is the amount still unacked.
            offset = (int)this.lastReceivedAck - this.seqBase;
            if ( offset < 0 ) {
                Log.i("TCP", "retrans invalid ack");
                this.sameAckCount = 0;
            }
            else if ( offset >= sockReadBuf.position() )
                this.sameAckCount = 0;
            else {
                this.sameAckCount++;
                // Only the third repeat resends: the ack is seen once, then three more times;
                // further repeats do nothing until the count is reset.
                if (this.sameAckCount == 3) {
                    needRetrans = true;
                }
            }
        }
        else {
            this.lastReceivedAck = packet.ackNumber;
            this.sameAckCount = 0;
        }

        if (needRetrans)
        {
            stats.retransmitCount++;
            Log.i("TCP", "DupAck - retransmit");
            // Resends every unacked byte from seqBase on, plus the FIN if one was sent.
            sendBufferedData();
        }

        try {
            // Reading from the server pauses while sockReadBuf has no room for more unacked data
            // and stays off once our FIN was sent.
            if ( sockReadBuf.remaining() > 0 && !finSentToApp )
                tunnel.setReadInterest(true);
            else
                tunnel.setReadInterest(false);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds a fixed 404 reply with a blank HTML body and sends it as one packet at the seq after
     * the buffered data; storing it in sockReadBuf keeps it subject to acks and resends like
     * server data.
     */
    private void send404Response()
    {
        // append the reply to the read buffer and send it to the app
        int dataOffset = sockReadBuf.position();

        // Content-Length is computed from the body text itself, so it always matches the body
        // appended below.
        byte[] reply = ("HTTP/1.0 404 Not Found\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Connection: close\r\n"
                + "Content-Length: " + "<html><body>&nbsp;</body></html>".getBytes().length + "\r\n"
                + "\r\n"
                + "<html><body>&nbsp;</body></html>").getBytes();
        Packet packet = PacketPool.obtain();
        // The payload goes at offset 40 of packet.data, where every data packet here carries it.
        System.arraycopy(reply, 0, packet.data, 40, reply.length);
        sockReadBuf.put(reply);
        sendData(dataOffset + this.seqBase, this.sockWriteBuf.remaining(), packet, reply.length);
    }

    /**
     * Reads server bytes into sockReadBuf after the unacked ones, checks the first response chunk
     * against the policy, and forwards the new bytes to the app in packets of at most 1360 bytes.
     * Returns false only on IOException.
     */
    public final boolean readFromSocket()
    {
        try
        {
            // New bytes land after the unacked ones, so offsetBegin is their index and seqBase +
            // offsetBegin their seq.
            final int offsetBegin = sockReadBuf.position();
            final int maxReadBufSize = 1360;
            int bytesReceived = tunnel.read(sockReadBuf);
            int totalBytesSent = 0;

            if (bytesReceived > 0)
            {
                // New server data means the next app write is parsed as a new request.
                requestParsed = false;

                int offsetEnd = sockReadBuf.position();
                // flip then position(offsetBegin) leaves only the new bytes between position and
                // limit for the get calls below.
                sockReadBuf.flip();
                sockReadBuf.position(offsetBegin);

                // Example: offsetBegin 2000 and 3000 bytes read give packets of 1360, 1360 and 280
                // bytes at seqBase + 2000, + 3360 and + 4720.
                while ((bytesReceived > 0))
                {
                    int leftSize = Math.min(bytesReceived, maxReadBufSize);

                    Packet packet = PacketPool.obtain();
                    // get advances sockReadBuf, so each pass copies the next chunk into the
                    // payload area at offset 40.
                    sockReadBuf.get(packet.data, 40, leftSize);
                    byte[] readBuffer = packet.data;

                    // check for http response headers
                    if (! responseHeaderParsed &&
                        flowState.getFlags() == 0)
                    {
                        // Only the first chunk after a request is parsed, and only while no flow
                        // flag is set, so the header must fit in that chunk.
                        HttpResponse parsedResponse = new HttpResponse();
                        LineReader lr = new LineReader(readBuffer, 40);
                        String line;
                        while ((line = lr.readLine()) != null)
                        {
                            if (line.startsWith("HTTP"))
                            {
                                // The status code is the text between the first two spaces, so the
                                // line HTTP/1.1 200 OK gives 200; with no second space it runs to
                                // the line end.
                                int pos1 = line.indexOf(' ');
                                int pos2 = line.indexOf(' ', pos1 + 1);
                                if (pos2 < 0)
                                    pos2 = line.length();
                                parsedResponse.statusCode = Integer.parseInt(
                                        line.substring(pos1, pos2).trim());
                            }
                            else if (line.startsWith("Content-Type:"))
                            {
                                // Each value is read after its fixed prefix length, for example 13
                                // characters for Content-Type:.
                                parsedResponse.contentType = line.substring(13).trim();
                            }
                            else if (line.startsWith("Set-Cookie:"))
                            {
                                line.substring(11).trim();
                            }
                            else if (line.startsWith("Content-Length:"))
                            {
                                String lengthStr = line.substring(15).trim();
                                parsedResponse.contentLength = Integer.parseInt(lengthStr);
                            }
                            else if (line.startsWith("Content-Encoding:"))
                                parsedResponse.contentEncoding = line.substring(17).trim();
                            else if (line.startsWith("Transfer-Encoding:"))
                            {
                                parsedResponse.chunked =
                                        line.substring(18).trim().equals("chunked");
                            }
                            else if (line.startsWith("Content-Disposition: attachment;"))
                            {
                                // The filename runs to the line end with every double and single
                                // quote removed.
                                int pos = line.indexOf("filename=");
                                if (pos > 0)
                                {
                                    parsedResponse.fileName = line.substring(pos + 9);
                                    parsedResponse.fileName =
                                            parsedResponse.fileName.replace("\"", "");
                                    parsedResponse.fileName =
                                            parsedResponse.fileName.replace("'", "");
                                }
                            }
                        }

                        // headerLength counts from the payload start to the header end that
                        // findHeaderEnd finds within this chunk.
                        parsedResponse.headerLength =
                                ByteUtils.findHeaderEnd(readBuffer, 40, 40 + leftSize) - 40;

                        response = parsedResponse;

                        // This replaces flowState, so its flags drive the branches below for this
                        // and later chunks.
                        flowState = ProxyPolicy.checkResponse(request, response, readBuffer,
                                tunnel.isFilteringEnabled(), tunnel.getOwner());

                        responseHeaderParsed = true;
                    }

                    // Flag 16 is checked before flag 2, so with both set the body is only hashed;
                    // the first chunk skips its header bytes.
                    if ( flowState.has(16) )
                    {
                        if (digester == null)
                        {
                            digester = new ContentDigester();
                            // we will have to hash response body
                            if ( response.headerLength > 0 )
                                digester.update(
                                        readBuffer, 40 + response.headerLength, leftSize - response.headerLength
                                );
                        }
                        else
                        {
                            digester.update(readBuffer, 40, leftSize);
                        }
                        // Once byteCount reaches a positive contentLength the digests are finished
                        // and the digester dropped, so a later response starts a new one.
                        if (
                                response.contentLength > 0 &&
                                        response.contentLength == digester.byteCount
                        )
                        {
                            String url = request != null ? request.getUrl() : null;
                            byte[] md5 = digester.md5Digest.digest();
                            byte[] sha1 = digester.sha1Digest.digest();
                            String urlLine = "Url: " + url;
                            String md5Line = "md5: " + ByteUtils.toHex(md5);
                            String sha1Line = "sha1: " + ByteUtils.toHex(sha1);

                            digester = null;
                        }
                    }
                    else if ( flowState.has(2) )
                    {
                        // Flag 2 copies whole chunks, header included, into bodyBuffer, sized to
                        // header plus body but at most sockReadBuf's capacity, or 0 when no length
                        // is known.
                        if (bodyBuffer == null)
                        {
                            if ( response.contentLength > 0 )
                                bodyBuffer = BodyBufferFactory.create((int) Math.min(
                                        (long) response.headerLength + response.contentLength,
                                        sockReadBuf.capacity()));
                            else
                                bodyBuffer = BodyBufferFactory.create(0);
                        }

                        // body is written to bodyBuffer first
                        bodyBuffer.write(readBuffer, 40, leftSize);
                        // once the body is complete it is handed over for processing
                        if (response.chunked)
                        {
                            // A chunked body counts as complete when a chunk ends with the five
                            // bytes 0, CR, LF, CR, LF.
                            boolean isLastChunk = readBuffer[40 + leftSize - 5] == '0'
                                                  && readBuffer[40 + leftSize - 4] == '\r'
                                                  && readBuffer[40 + leftSize - 3] == '\n'
                                                  && readBuffer[40 + leftSize - 2] == '\r'
                                                  && readBuffer[40 + leftSize - 1] == '\n';
                            if ( isLastChunk )
                            {
                                bodyComplete = true;
                                BodyBufferFactory.process(bodyBuffer);
                            }
                        }
                        else if (
                                bodyBuffer.size >= (long) response.headerLength + response.contentLength
                        )
                        {
                            // Without chunking, completion means bodyBuffer holds header plus
                            // contentLength bytes.
                            bodyComplete = true;
                            BodyBufferFactory.process(bodyBuffer);
                        }
                    }

                    // Flag 1 blocks the response: unacked and new server bytes are discarded, the
                    // 404 reply takes their place at seqBase, a FIN follows, and the rest of this
                    // read is not forwarded.
                    if ( flowState.has(1) )
                    {
                        // redirect to 404 (blank) message
                        sockReadBuf.clear();
                        send404Response();
                        sendFin(this.sockWriteBuf.remaining());
                        this.finSentToApp = true;
                        // offsetEnd now marks the end of the reply, so the recovery below keeps
                        // only the reply as unacked data.
                        offsetEnd = sockReadBuf.position();
                        if ( flowState.has(4) )
                            NotifyActivity.show(flowState.getMessage(), request.host);
                        // data packet of same stream will not be processed
                        break;
                    }

                    // Each chunk's seq is seqBase plus where the new data started plus what this
                    // read already sent.
                    sendData(
                            this.seqBase + offsetBegin + totalBytesSent,
                            this.sockWriteBuf.remaining(),
                            packet, leftSize);
                    totalBytesSent += leftSize;

                    bytesReceived -= leftSize;
                }

                // recover buffer position
                sockReadBuf.clear();
                // clear then position(offsetEnd) returns the buffer to write mode with every
                // unacked byte kept, undoing the flip above.
                sockReadBuf.position(offsetEnd);

                // A finished body buffer is dropped so the next response gets a new one.
                if ( flowState.has(2) && bodyComplete )
                {
                    bodyComplete = false;
                    bodyBuffer = null;
                }
                timeout = 1000 * 10;
                tunnel.setTimeout(timeout);
            }
            else
            {
                // server closed the connection
                sendFin(this.sockWriteBuf.remaining());
                // Any read result of zero or less reaches this branch; the FIN is sent before the
                // flag is set, so sendFin uses the seq without the FIN increment.
                this.finSentToApp = true;
                stats.serverFinCount++;
            }
            if ( sockReadBuf.remaining() > 0 && !finSentToApp )
                tunnel.setReadInterest(true);
            else
                tunnel.setReadInterest(false);
        }
        catch (IOException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Writes queued app bytes to the server, first parsing and checking them as an HTTP request
     * while requestParsed is false. Returns true when the queue was emptied and no app FIN is
     * pending, or after a flag-64 reset; false when bytes remain, the output was shut down or
     * closed, or an IOException occurred.
     */
    public final boolean writeToSocket()
    {
        int requestDataOffset;
        try
        {
            if ( sockWriteBuf.position() > 0 ) {
                requestDataOffset = sockWriteBuf.position();
                // The data is copied out for parsing; the second flip sets limit to the data end
                // and position to 0, leaving sockWriteBuf ready for tunnel.write below.
                sockWriteBuf.flip();
                byte[] requestData = new byte[requestDataOffset];
                sockWriteBuf.get(requestData);
                sockWriteBuf.flip();
                int bytesSent;

                if (!requestParsed) {
                    // parse http request, and then check it against the policy
                    if (!(dstPort == 443 || dstPort == 5223 || dstPort == 5228 || dstPort == 4244)) {
                        boolean filtering = tunnel.isFilteringEnabled();
                        // parse http packet to request
                        HttpRequest request = new HttpRequest();
                        int len = requestData.length;
                        // find the end of the header (\r\n\r\n)
                        int offset = 0;
                        // Finds the first CR LF CR LF; stopping 3 bytes before the end keeps the
                        // four-byte test in range.
                        while (true) {
                            if (offset >= len - 3) {
                                offset = -1;
                                break;
                            }
                            if (requestData[offset] == '\r' && requestData[offset + 1] == '\n'
                                    && requestData[offset + 2] == '\r'
                                    && requestData[offset + 3] == '\n') {
                                break;
                            }
                            ++offset;
                        }
                        if (offset < 0) {
                            // no header terminator found: the whole buffer is a partial header
                            request.headerIncomplete = true;
                            // With no terminator the whole buffer is split into header lines and
                            // no body is taken.
                            offset = len;
                        }

                        if (offset > 0) {
                            String[] lines = new String(requestData, 0, offset).split("\r\n");
                            request.headers = new ArrayList<>();
                            Collections.addAll(request.headers, lines);
                            // Bytes after the terminator become the body.
                            if (offset + 4 < len) {
                                request.body = Arrays.copyOfRange(requestData, offset + 4, len);
                            }
                        }

                        // refererIndex remembers the Referer line so it can be removed after the
                        // scan.
                        int refererIndex = -1;
                        boolean httpRequestFound = false;
                        for (int index = 0; index < request.headers.size(); index++) {
                            String line = request.headers.get(index);
                            if (line.startsWith("Host:")) {
                                request.host = line.substring(5).trim();
                                httpRequestFound = true;
                            } else if (line.startsWith("GET ") || line.startsWith("POST ") || line.startsWith("HEAD ")) {
                                // The path is the text from index 4 to the next space; for GET
                                // /index.html HTTP/1.1 that space is at 15, giving /index.html.
                                offset = line.indexOf(' ', 4);
                                if (offset > 0)
                                    request.path = line.substring(4, offset).trim();
                                else
                                    request.path = line.substring(4).trim();
                                httpRequestFound = true;
                            } else if (line.startsWith("Cookie:")) {
                                line.substring(7).trim();
                            } else if (line.startsWith("User-Agent:")) {
                                // With filtering and hideIdentity the User-Agent is replaced by
                                // UserAgents.get() and the request is marked modified.
                                if (ProxyPolicy.hideIdentity && filtering) {
                                    request.modified = true;
                                    request.headers.set(index, "User-Agent: " + UserAgents.get());
                                }
                            } else if (line.startsWith("Referer:")) {
                                refererIndex = index;
                                request.referer = line.substring(8).trim();
                            } else if (line.startsWith("X-Forwarded-For:")) {
                                line.substring(16).trim();
                            }
                            else if (
                                    ! line.startsWith("Content-Range:") &&
                                    line.toLowerCase().startsWith(
                                            "X-Requested-With".toLowerCase()) && filtering &&
                                    ! line.toLowerCase().endsWith("xmlhttprequest")
                                    ) {
                                // While filtering, X-Requested-With lines whose value does not end
                                // in xmlhttprequest (compared in lower case) are marked null;
                                // Content-Range lines never match here.
                                request.headers.set(index, null);
                            }
                        }
                        // Without a Host header the destination IPv4 address is used in dotted
                        // form; & 0xff turns each signed byte into 0 to 255.
                        if (request.host == null)
                            request.host = (dstAddress[0] & 0xff) + "."
                                           + (dstAddress[1] & 0xff) + "."
                                           + (dstAddress[2] & 0xff) + "."
                                           + (dstAddress[3] & 0xff);
                        if (request.path == null)
                            request.path = "/";

                        // The Referer line is marked null only when filtering and hideIdentity
                        // hold and request.isRefererAllowed() rejects it.
                        if (
                                filtering && ProxyPolicy.hideIdentity && refererIndex >= 0 &&
                                        ! request.isRefererAllowed()
                                )
                        {
                            request.modified = true;
                            request.headers.set(refererIndex, null);
                        }

                        // X-Forwarded-For and Via lines from ProxyPolicy are appended only to a
                        // recognised request while filtering with hideIdentity.
                        if (
                                filtering && httpRequestFound &&
                                        ProxyPolicy.hideIdentity
                                )
                        {
                            request.headers.add("X-Forwarded-For: " + ProxyPolicy.getForwardedFor());
                            request.headers.add("Via: " + ProxyPolicy.getVia());
                        }

                        // For a recognised request the body is taken again from the end found by
                        // findHeaderEnd, replacing the earlier copy when that end lies inside the
                        // data.
                        if (httpRequestFound) {
                            offset = ByteUtils.findHeaderEnd(requestData, 0, requestData.length);
                            if (offset > 0 && offset < requestData.length) {
                                request.body = Arrays.copyOfRange(
                                        requestData,
                                        offset,
                                        requestData.length);
                            }
                        }

                        // The parsed request is kept for the response check and notifications;
                        // checkRequest sets the flags used below.
                        this.request = request;
                        flowState = ProxyPolicy.checkRequest(this.request,
                                tunnel.isFilteringEnabled(), tunnel.getOwner());
                    }
                    else
                    {
                        flowState = new FlowState();
                    }
                    // Clearing responseHeaderParsed makes the next server chunk be parsed as this
                    // request's response.
                    requestParsed = true;
                    responseHeaderParsed = false;
                }

                // Flag 4 shows a notification with the request host.
                if ( flowState.has(4) )
                    NotifyActivity.show(flowState.getMessage(), this.request.host);

                // Flag 64 resets the flow and keeps the same bytes queued, so the next call parses
                // them again with fresh state; nothing is sent.
                if ( flowState.has(64) &&
                     request != null
                )
                {
                    // reset the policy, the next data is parsed as a new request
                    flowState = new FlowState();
                    requestParsed = false;
                    sockWriteBuf.clear();
                    // clear then position(requestDataOffset) undoes the flip and keeps all queued
                    // bytes in place.
                    sockWriteBuf.position(requestDataOffset);
                    tunnel.setWriteInterest(true);
                    // The ack repeats the current ack number, since no bytes were taken.
                    sendAck(this.sockWriteBuf.remaining());
                    return true;
                }

                // Flag 1 sends the 404 reply to the app and writes nothing to the server, so
                // ackBase does not move.
                if ( flowState.has(1) &&
                     request != null
                )
                {
                    send404Response();
                    bytesSent = 0;
                }
                else if ( flowState.has(32) &&
                          request != null
                )
                {
                    // Flag 32 writes the request as rebuilt by toBytes() instead of the raw bytes.
                    byte[] resultBuffer = request.toBytes();
                    ByteBuffer resultByteBuffer = BufferPool.allocate(resultBuffer.length);
                    resultByteBuffer.clear();
                    resultByteBuffer.put(resultBuffer);
                    resultByteBuffer.flip();
                    bytesSent = tunnel.write(resultByteBuffer);
                    // Any unwritten tail of the rebuilt request replaces the buffer contents, to
                    // be written later.
                    if (bytesSent < resultBuffer.length) {
                        sockWriteBuf.clear();
                        sockWriteBuf.put(resultBuffer, bytesSent, resultBuffer.length - bytesSent);
                    }
                    // ackBase is shifted by the size change so that, after adding bytesSent, it
                    // still counts the app's own bytes. Example: 500 bytes rebuilt as 560 and all
                    // written: ackBase drops 60, then gains 560, a net 500.
                    if (requestDataOffset != resultBuffer.length)
                        ackBase -= (resultBuffer.length - requestDataOffset);

                    // disable further tampering
                    flowState = new FlowState();
                }
                else
                {
                    // Plain path: write what the socket takes; compact keeps the unsent rest at
                    // the start.
                    bytesSent = tunnel.write(sockWriteBuf);
                    sockWriteBuf.compact();
                }
                // Bytes handed to the server leave the buffer, so ackBase moves by the same count
                // to keep ackBase + position equal to the next expected app seq.
                ackBase += bytesSent;
                // Only lowers the timeout to 10000; it is never raised here.
                if ( timeout > 1000 * 10 )
                {
                    timeout = 1000 * 10;
                    tunnel.setTimeout(timeout);
                }

                // A write frees buffer space, so an ack advertises the larger window.
                if ( bytesSent > 0 )
                    sendAck(this.sockWriteBuf.remaining());
            }

            // Leftover bytes keep write interest on and make the call return false.
            if ( sockWriteBuf.position() > 0 )
            {
                tunnel.setWriteInterest(true);
                return false;
            }
            else
            {
                tunnel.setWriteInterest(false);

                // After the app's FIN and with everything written, the output is shut down; if our
                // FIN was already acked, the tunnel is closed instead.
                if ( finReceivedFromApp )
                {
                    shutdownSent = true;
                    if ( !isShutdownComplete() ) {
                        stats.shutdownCount++;
                        tunnel.shutdownOutput();
                        return false;
                    }
                    else
                    {
                        stats.closeCount++;
                        tunnel.close();
                        return false;
                    }
                }

                return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resends all bytes in sockReadBuf from seqBase in chunks of at most 1360 bytes, then the FIN
     * if it was sent, and leaves the buffer in write mode with position at the end. Example: 3000
     * unacked bytes go out as 1360, 1360 and 280 bytes.
     */
    public void sendBufferedData()
    {
        sockReadBuf.flip();
        int dataLength = sockReadBuf.limit();
        int totalBytesSent = 0;

        while (totalBytesSent < dataLength)
        {
            Packet packet = PacketPool.obtain();
            int leftSize = Math.min(sockReadBuf.limit() - totalBytesSent, 1360);
            sockReadBuf.get(packet.data, 40, leftSize);
            sendData(
                    this.seqBase + totalBytesSent,
                    this.sockWriteBuf.remaining(),
                    packet, leftSize);

            totalBytesSent += leftSize;
        }

        if ( finSentToApp )
            sendFin(this.sockWriteBuf.remaining());

        // clear then position(dataLength) undoes the flip without dropping any data.
        sockReadBuf.clear();
        sockReadBuf.position(dataLength);
    }

    /**
     * Debug dump of addresses, buffer positions, seq and ack bases and FIN flags, each labelled
     * with what the value means.
     */
    @Override
    public final String toString() {
        String r =
                String.format(
                        "  src=%d.%d.%d.%d:%d dst=%d.%d.%d.%d:%d\n",
                        srcAddress[0] & 0xFF,
                        srcAddress[1] & 0xFF,
                        srcAddress[2] & 0xFF,
                        srcAddress[3] & 0xFF,
                        srcPort,
                        dstAddress[0] & 0xFF,
                        dstAddress[1] & 0xFF,
                        dstAddress[2] & 0xFF,
                        dstAddress[3] & 0xFF,
                        dstPort);
        if ( sockWriteBuf == null )
            r += "sockWriteBuf: null\n";
        else
            r += String.format(
                    "sockWriteBuf pos=%d(=bytes not sent) limit=%d cap=%d\n",
                    this.sockWriteBuf.position(),
                    this.sockWriteBuf.limit(),
                    this.sockWriteBuf.capacity());
        if ( sockWriteBuf == null )
            r += String.format(
                    "ack: base=0x%08X(%d)(=sockWriteBuf[0])\n",
                    this.ackBase, this.ackBase);
        else
            r += String.format(
                    "ack: base=0x%08X(%d)(=sockWriteBuf[0]), cur=0x%08X(%d)(base+writeBufPos)\n",
                    this.ackBase, this.ackBase, this.nextAckNumber(), this.nextAckNumber());
        r += "isFinReceivedFromApp: " + this.finReceivedFromApp + "\n";
        r += "isShutdownSent: " + this.shutdownSent + "(=is SockClose or SockShutdown called)\n";
        if ( sockReadBuf == null )
            r += "sockReadBuf: null\n";
        else
            r += String.format(
                    "sockReadBuf pos=%d(=bytes not ACKed by app) limit=%d cap=%d\n",
                    this.sockReadBuf.position(),
                    this.sockReadBuf.limit(),
                    this.sockReadBuf.capacity());
        if ( sockReadBuf == null )
            r += String.format(
                    "seq: base=0x%08X(%d)(=sockReadBuf[0])\n",
                    this.seqBase, this.seqBase);
        else
            r += String.format(
                    "seq: base=0x%08X(%d)(=sockReadBuf[0]) cur=0x%08X(%d)(base+readBufPos)\n",
                    this.seqBase, this.seqBase,
                    this.seqBase + this.sockReadBuf.position(),
                    this.seqBase + this.sockReadBuf.position());
        r += "isFinSentToApp: " + this.finSentToApp + "\n";
        r += "isFinAckReceivedFromApp: " + this.finAckReceivedFromApp + "\n";
        r += String.format(
                "lastReceivedAck: 0x%08X(%d), sameAckCount=%d\n",
                this.lastReceivedAck, this.lastReceivedAck, this.sameAckCount);
        return r;
    }
}
