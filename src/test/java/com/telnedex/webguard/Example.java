package com.telnedex.webguard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnedex.webguard.netfilter.NetFilterService;
import com.telnedex.webguard.netfilter.proxy.TCPProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppClient;
import standin.TunDevice;
import standin.WebServer;
import unnamed.ProxyPolicy;

/**
 * Does the host's part: starts NetFilterService (its TUN set-up, Builder, does not run under
 * Robolectric), hands a TCPProxy the stand-in TUN, and has a stand-in app fetch a path from the
 * stand-in web server. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static final byte[] LOOPBACK = {127, 0, 0, 1};
    public static TunDevice tun;
    public static TCPProxy proxy;

    public static void start() throws Exception {
        NetFilterService service = Robolectric.buildService(NetFilterService.class).create().get();
        tun = new TunDevice();
        proxy = new TCPProxy(service, tun.in, tun.out);
        proxy.start();
    }

    public static String request(String host, String path, String... headers) {
        return "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n" + String.join("", headers)
                + "Connection: close\r\n\r\n";
    }

    /**
     * The app sends the request to port, in two segments when split is above 0, and receives until
     * the connection ends; what it got is in its data.
     */
    public static AppClient fetch(int port, String request, int split) throws InterruptedException {
        AppClient app = new AppClient(tun, LOOPBACK, port);
        if (app.connect()) {
            byte[] bytes = request.getBytes(StandardCharsets.ISO_8859_1);
            if (split > 0) {
                app.send(24, Arrays.copyOf(bytes, split));
                Thread.sleep(100);
            }
            app.send(24, Arrays.copyOfRange(bytes, split, bytes.length));
            app.receive(2000);
        }
        return app;
    }

    /** every NotifyActivity started since the last call; stop the proxy first, as it may start one after its last packet */
    public static List<Intent> notifications() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    @Test
    public void run() throws Exception {
        ProxyPolicy.hideIdentity = Boolean.getBoolean("hideIdentity");
        ProxyPolicy.filtering = Boolean.parseBoolean(System.getProperty("filtering", "true"));
        WebServer web = new WebServer(Path.of(System.getProperty("folder", "src/test/resources/site")),
                Integer.getInteger("port", 0));
        start();
        AppClient app = fetch(web.port(), request(System.getProperty("host", "example.test"),
                System.getProperty("path", "/"), "User-Agent: ExampleApp/1.0\r\n",
                "Referer: http://elsewhere.test/\r\n", "X-Requested-With: com.example.app\r\n"),
                Integer.getInteger("split", 0));
        proxy.stop();
        web.server.close();
        System.out.println(app.data.toString(StandardCharsets.ISO_8859_1));
        System.out.println(app.reset ? "(reset)" : app.finReceived ? "(FIN)" : "(no FIN)");
        for (Intent intent : notifications()) {
            System.out.println("NotifyActivity: " + intent.getStringExtra("message") + " | host: " + intent.getStringExtra("host"));
        }
    }
}
