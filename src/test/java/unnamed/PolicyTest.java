package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class PolicyTest {
    private static HttpRequest request(String host, String path, String... headers) {
        HttpRequest request = new HttpRequest();
        request.host = host;
        request.path = path;
        request.headers = new ArrayList<>(Arrays.asList(headers));
        return request;
    }

    @Test
    public void checkRequestBranches() {
        HttpRequest incomplete = request("malware.test", "/");
        incomplete.headerIncomplete = true;
        assertEquals(64, ProxyPolicy.checkRequest(incomplete, true, null).getFlags());

        FlowState blocked = ProxyPolicy.checkRequest(request("malware.test", "/"), true, "u0_a12");
        assertEquals(1 | 4, blocked.getFlags());
        assertTrue(blocked.getMessage().contains("MALWARE"));
        assertTrue(blocked.getMessage().contains("u0_a12"));
        assertEquals(1 | 4, ProxyPolicy.checkRequest(request("shop.test", "/pay?id=1"), true, null).getFlags());
        assertEquals(1 | 4, ProxyPolicy.checkRequest(request("tracker.test", "/"), true, null).getFlags());
        assertEquals(0, ProxyPolicy.checkRequest(request("shop.test", "/cart"), true, null).getFlags());
        assertEquals(0, ProxyPolicy.checkRequest(request("malware.test", "/"), false, null).getFlags());

        HttpRequest modified = request("a.test", "/");
        modified.modified = true;
        assertEquals(32, ProxyPolicy.checkRequest(modified, true, null).getFlags());
        assertEquals(32, ProxyPolicy.checkRequest(request("a.test", "/", "GET / HTTP/1.1", null), true, null).getFlags());
        assertEquals(32, ProxyPolicy.checkRequest(request("a.test", "/", "Via: " + ProxyPolicy.getVia()), false, null).getFlags());
    }

    private static FlowState checkResponse(String contentType, String body, boolean filtering, HttpRequest request) {
        byte[] buffer = new byte[1500];
        byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, buffer, 40, head.length);
        HttpResponse response = new HttpResponse();
        response.contentType = contentType;
        response.headerLength = ByteUtils.findHeaderEnd(buffer, 40, buffer.length) - 40;
        return ProxyPolicy.checkResponse(request, response, buffer, filtering, null);
    }

    @Test
    public void checkResponseBranches() {
        HttpRequest request = request("a.test", "/f");
        FlowState executable = checkResponse("application/octet-stream", "\u007fELF\u0001\u0001", true, request);
        assertEquals(1 | 4, executable.getFlags());
        assertTrue(executable.getMessage().contains("ELF32"));
        assertEquals(16, checkResponse("application/octet-stream", "\u001f\u008b\u0008", true, request).getFlags());
        assertEquals(2, checkResponse("text/html; charset=utf-8", "<html>", true, request).getFlags());
        assertEquals(0, checkResponse("text/plain", "text", true, request).getFlags());
        assertEquals(0, checkResponse("text/html", "\u007fELF\u0001", false, request).getFlags());
        assertEquals(0, checkResponse("text/html", "\u007fELF\u0001", true, null).getFlags());
    }

    @Test
    public void refererAndRequestBytes() {
        HttpRequest request = request("a.test", "/", "GET / HTTP/1.1", "Referer: http://b.test/a.test", "Host: a.test", null);
        request.referer = "http://www.a.test:8080/page";
        assertTrue(request.isRefererAllowed());
        request.referer = "http://b.test/a.test";
        assertFalse(request.isRefererAllowed());

        request.headers.set(1, null);
        request.body = "x=1".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("GET / HTTP/1.1\r\nHost: a.test\r\n\r\nx=1", new String(request.toBytes(), StandardCharsets.ISO_8859_1));
    }
}
