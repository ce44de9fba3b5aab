/*
 * Runs as the device VPN. onCreate hands the application Context to NotifyActivity. onStartCommand
 * copies the two policy switches from the intent and, on the first start only, establishes the TUN
 * and starts a TCPProxy that reads and writes it. onDestroy stops the proxy before it closes the
 * TUN.
 */
package com.telnedex.webguard.netfilter;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.telnedex.webguard.NotifyActivity;
import com.telnedex.webguard.netfilter.proxy.TCPProxy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.ProxyPolicy;

/** The VPN: every app's IPv4 traffic comes to its TUN, and its TCP goes through a TCPProxy. */
public class NetFilterService extends VpnService {
    private ParcelFileDescriptor tun;
    private TCPProxy proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        // NotifyActivity.show starts its activity from this static Context, so it has to be set
        // before the proxy can report anything.
        NotifyActivity.context = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent may change the switches; a missing extra keeps the current value, so
        // an intent carrying only one extra leaves the other switch as it was.
        ProxyPolicy.hideIdentity = intent.getBooleanExtra("hideIdentity", ProxyPolicy.hideIdentity);
        ProxyPolicy.filtering = intent.getBooleanExtra("filtering", ProxyPolicy.filtering);
        // A later start only updates the switches; the TUN and proxy from the first start are
        // kept.
        if (proxy != null) {
            return START_NOT_STICKY;
        }
        tun = new Builder()
                .addAddress("10.0.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .setMtu(1500)
                .establish();
        LibNative.setBlocking(tun.getFd());
        try {
            proxy = new TCPProxy(this, new FileInputStream(tun.getFileDescriptor()),
                    new FileOutputStream(tun.getFileDescriptor()));
            proxy.start();
        } catch (IOException e) {
            Log.e("VPN", "proxy", e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (proxy != null) {
                // The proxy is stopped first: stop joins the worker, which closes every tunnel and
                // the selector, and only then is the TUN closed.
                proxy.stop();
            }
            if (tun != null) {
                tun.close();
            }
        } catch (IOException | InterruptedException e) {
            Log.e("VPN", "stop", e);
        }
        super.onDestroy();
    }
}
