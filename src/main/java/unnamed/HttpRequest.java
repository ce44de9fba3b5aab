package unnamed;

import com.telnedex.webguard.netfilter.LibScan;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** An app's request as parsed: its header lines (a removed one is null), and the body after them. */
public class HttpRequest {
    public List<String> headers = new ArrayList<>();
    public byte[] body;
    public String host;
    public String path;
    public String referer;
    public boolean modified;
    public boolean headerIncomplete;

    public String getUrl() {
        return "http://" + host + path;
    }

    public boolean isRefererAllowed() {
        return LibScan.getHostName(referer).equals(LibScan.getHostName(host));
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String header : headers) {
            if (header != null) {
                // the default charset, as TCPStateMachine decoded the header
                out.writeBytes((header + "\r\n").getBytes());
            }
        }
        out.writeBytes(new byte[] {'\r', '\n'});
        if (body != null) {
            out.writeBytes(body);
        }
        return out.toByteArray();
    }
}
