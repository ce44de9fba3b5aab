package com.telnedex.webguard;

import static com.telnedex.webguard.Example.fetch;
import static com.telnedex.webguard.Example.notifications;
import static com.telnedex.webguard.Example.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import standin.AppClient;
import standin.WebServer;
import unnamed.Packet;
import unnamed.ProxyPolicy;

/** The filtering jobs, end to end through TCPProxy, the stand-in TUN and app, and the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private static final Path SITE = Path.of("src/test/resources/site");
    /**
     * The first line of the reply sent for a blocked flow (flag 1).
     */
    private static final String BLANK_404 = "HTTP/1.0 404 Not Found\r\n";
    private WebServer web;

    @Before
    public void setUp() throws Exception {
        // The switches are static, so each test resets them to filtering on and rewriting off, and
        // the tests that change them rely on this.
        ProxyPolicy.hideIdentity = false;
        ProxyPolicy.filtering = true;
        // Port 0 lets the server pick a free port, read back through web.port().
        web = new WebServer(SITE, 0);
        Example.start();
    }

    @After
    public void tearDown() throws Exception {
        Example.proxy.stop();
        web.server.close();
    }

    private static String text(AppClient app) {
        return app.data.toString(StandardCharsets.ISO_8859_1);
    }

    private String get(String host, String path) throws Exception {
        return text(fetch(web.port(), request(host, path), 0));
    }

    private static String body(String response) {
        // Everything after the first blank line; "HTTP/1.0 404 Not Found\r\n\r\n<html>" gives
        // "<html>".
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void listedHostIsBlockedAndShown() throws Exception {
        String page = get("malware.test", "/index.html");
        // The proxy is stopped before notifications are read, so a notification started after the
        // last packet is still counted.
        Example.proxy.stop();
        assertTrue(page.startsWith(BLANK_404));
        assertEquals("<html><body>&nbsp;</body></html>", body(page));
        // No request reached the server, because the block was decided from the request header
        // before anything was forwarded.
        assertTrue(web.requests.isEmpty());

        List<Intent> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("malware.test", shown.get(0).getStringExtra("host"));
        String message = shown.get(0).getStringExtra("message");
        assertTrue(message, message.contains("MALWARE"));
        // Builds the activity from the started intent to check that it shows the message and the
        // host on two lines.
        NotifyActivity activity = Robolectric.buildActivity(NotifyActivity.class, shown.get(0)).setup().get();
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(message + "\nmalware.test", text.getText().toString());
    }

    @Test
    public void unlistedHostAndUnfilteredListedHostPass() throws Exception {
        // endsWith, because the response header comes before the file's contents.
        assertTrue(get("example.test", "/index.html").endsWith(Files.readString(SITE.resolve("index.html"))));
        // With filtering off, even a listed host is served; both requests reach the server and
        // nothing is shown.
        ProxyPolicy.filtering = false;
        assertTrue(get("ads.test", "/index.html").startsWith("HTTP/1.1 200 OK"));
        Example.proxy.stop();
        assertEquals(2, web.requests.size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void hideIdentityRewritesTheRequest() throws Exception {
        // With hideIdentity on, a cross-site request is expected to lose its Referer and
        // X-Requested-With, get a browser User-Agent, and gain X-Forwarded-For and Via.
        ProxyPolicy.hideIdentity = true;
        fetch(web.port(), "POST /form HTTP/1.1\r\nHost: example.test\r\nUser-Agent: App/1.0\r\n"
                + "Referer: http://other.test/page\r\nX-Requested-With: com.example.app\r\n"
                + "Content-Length: 5\r\nConnection: close\r\n\r\nhello", 0);
        fetch(web.port(), request("example.test", "/x", "Referer: http://www.example.test/a\r\n",
                "X-Requested-With: XMLHttpRequest\r\n"), 0);

        String crossSite = web.requests.get(0);
        assertTrue(crossSite, crossSite.startsWith("POST /form HTTP/1.1\r\nHost: example.test\r\nUser-Agent: Mozilla/5.0 ("));
        assertFalse(crossSite.contains("App/1.0"));
        assertFalse(crossSite.contains("Referer:"));
        assertFalse(crossSite.contains("X-Requested-With:"));
        // The added lines come after the original headers, right before the blank line and the
        // body.
        assertTrue(crossSite.matches("(?s).*\r\nX-Forwarded-For: [0-9.]+\r\nVia: 1\\.1 proxy\r\n\r\nhello"));
        String sameSite = web.requests.get(1);
        assertTrue(sameSite.contains("\r\nReferer: http://www.example.test/a\r\n"));
        assertTrue(sameSite.contains("\r\nX-Requested-With: XMLHttpRequest\r\n"));
    }

    @Test
    public void headerInTwoSegmentsIsHeldUntilComplete() throws Exception {
        String request = request("malware.test", "/index.html");
        // The split falls inside the host name, so the first segment alone cannot be judged; the
        // proxy waits (flag 64) and still blocks once the header is complete.
        assertTrue(text(fetch(web.port(), request, request.indexOf("ware"))).startsWith(BLANK_404));
        assertTrue(web.requests.isEmpty());
        request = request("example.test", "/index.html");
        assertTrue(text(fetch(web.port(), request, request.indexOf("ple"))).startsWith("HTTP/1.1 200 OK"));
        // Despite the split, the allowed request reaches the server once and unchanged.
        assertEquals(List.of(request), web.requests);
    }

    @Test
    public void unfilteredPortPassesListedHostUnchanged() throws Exception {
        // This fixed port is expected to pass through untouched: the listed host is served and the
        // request is not rewritten, even with hideIdentity on.
        WebServer push = new WebServer(SITE, 5228);
        try {
            String request = request("malware.test", "/index.html", "X-Requested-With: com.example.app\r\n");
            ProxyPolicy.hideIdentity = true;
            assertTrue(text(fetch(5228, request, 0)).startsWith("HTTP/1.1 200 OK"));
            assertEquals(List.of(request), push.requests);
        } finally {
            push.server.close();
        }
    }

    @Test
    public void executableDownloadIsBlockedAndShown() throws Exception {
        AppClient app = fetch(web.port(), request("example.test", "/tool.elf"), 0);
        // Three repeated ACKs (flag 16); every packet that follows must be a bare ACK, so none of
        // the file is sent after the block.
        for (int i = 0; i < 3; i++) {
            app.send(16, new byte[0]); // the same ACK again
        }
        for (Packet more; (more = app.next(500)) != null; ) {
            assertEquals(16, more.flags); // a bare ACK: nothing of the download follows the 404 and its FIN
        }
        Example.proxy.stop();
        assertTrue(text(app).startsWith(BLANK_404));
        // The block ends the connection with a FIN after the 404.
        assertTrue(app.finReceived);
        List<Intent> shown = notifications();
        assertEquals(1, shown.size());
        // The message names the binary type detected from the start of the body.
        assertTrue(shown.get(0).getStringExtra("message").contains("ELF64"));
    }

    @Test
    public void archivePassesWhole() throws Exception {
        AppClient app = fetch(web.port(), request("example.test", "/files.zip"), 0);
        byte[] received = app.data.toByteArray();
        byte[] zip = Files.readAllBytes(SITE.resolve("files.zip"));
        // Only the tail is compared, since the header comes first; the archive arrives byte for
        // byte even though it is hashed.
        assertArrayEquals(zip, Arrays.copyOfRange(received, received.length - zip.length, received.length));
        assertTrue(app.finReceived);
    }

    @Test
    public void pageWithDangerousKeyPassesWholeAndIsShown() throws Exception {
        AppClient app = fetch(web.port(), request("example.test", "/news.html"), 0);
        Example.proxy.stop();
        // The page is buffered and scanned, yet the app still gets it whole and unchanged; the
        // notification comes from the scan of the complete page.
        assertEquals(Files.readString(SITE.resolve("news.html")), body(text(app)));
        assertTrue(app.finReceived);
        List<Intent> shown = notifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).getStringExtra("message").contains("MALWARE"));
    }
}
