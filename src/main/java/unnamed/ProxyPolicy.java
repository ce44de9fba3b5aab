/*
 * Decides which FlowState flags apply to each request and response, using the two switches and a
 * scan database loaded once from the /scan.db resource. checkRequest holds back an incomplete
 * header, blocks a host or URL the database lists as dangerous or ads, and otherwise asks for the
 * rewritten request if anything changed. checkResponse looks at the start of the body to block
 * executables, hash archives or buffer HTML pages.
 */
package unnamed;

import com.telnedex.webguard.netfilter.LibScan;
import com.telnedex.webguard.netfilter.LibScan.BinaryType;
import com.telnedex.webguard.netfilter.LibScan.RecordType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

/** What the proxy does with each request and response, by the switches and the shipped scan database. */
public class ProxyPolicy {
    /**
     * volatile because NetFilterService sets these switches while the proxy threads read them.
     */
    public static volatile boolean hideIdentity = false;
    public static volatile boolean filtering = true;

    /**
     * Loaded once when the class initializes; BodyBufferFactory scans whole pages against the same
     * database.
     */
    static final ByteBuffer db = LibScan.loadDB(0, readDatabase(), 0);

    private static String readDatabase() {
        try (InputStream in = ProxyPolicy.class.getResourceAsStream("/scan.db")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getForwardedFor() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random.nextInt(1, 224) + "." + random.nextInt(256) + "." + random.nextInt(256) + "." + random.nextInt(1, 255);
    }

    public static String getVia() {
        return "1.1 proxy";
    }

    private static RecordType scan(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return LibScan.scanRecordType(db, data, data.length);
    }

    private static String blocked(Object type, String owner) {
        // For example, type MALWARE with a null owner gives "MALWARE blocked for an app".
        return type + " blocked for " + (owner != null ? owner : "an app");
    }

    public static FlowState checkRequest(HttpRequest request, boolean filtering, String owner) {
        if (request.headerIncomplete) {
            return new FlowState(64, null);
        }
        if (filtering) {
            // Both the bare host and the canonical URL are scanned and their record types merged,
            // so a listing of either one is enough to block.
            RecordType type = LibScan.mergeRecordTypes(scan(request.host),
                    scan(LibScan.canonicalizeUrl(request.getUrl())));
            if (LibScan.isDangerousRecordType(type) || LibScan.isAdsRecordType(type)) {
                // 1 | 4 = 5: answer with a blank 404 and notify the user.
                return new FlowState(1 | 4, blocked(type, owner));
            }
        }
        // The rewritten request is sent when a header was changed, removed (a null entry), or
        // already carries the Via line this proxy adds.
        if (request.modified || request.headers.contains(null) || request.headers.contains("Via: " + getVia())) {
            return new FlowState(32, null);
        }
        return new FlowState();
    }

    /** buffer holds the first packet of the response, its header at 40. */
    public static FlowState checkResponse(HttpRequest request, HttpResponse response, byte[] buffer,
                                          boolean filtering, String owner) {
        // No filtering, no matching request, or no header found: the response passes as is.
        if (!filtering || request == null || response.headerLength < 0) {
            return new FlowState();
        }
        final int body = 40 + response.headerLength;
        // The body starts after the header, which begins at 40; with headerLength 200 the body
        // starts at 240 and buffer.length - 240 bytes are examined.
        BinaryType type = LibScan.detectBinaryType(Arrays.copyOfRange(buffer, body, buffer.length), buffer.length - body);
        if (LibScan.isExecutableType(type)) {
            return new FlowState(1 | 4, blocked(type, owner));
        }
        if (LibScan.isArchiveType(type)) {
            // Archives pass, but their body is hashed on the way through.
            return new FlowState(16, null);
        }
        if (response.contentType != null && response.contentType.startsWith("text/html")) {
            // HTML is buffered whole so that BodyBufferFactory.process can scan the complete page.
            return new FlowState(2, null);
        }
        return new FlowState();
    }
}
