package com.drarera.cuckoo.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.webkit.URLUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Network checks shared by the services, fragments and settings.
 */
public class NetworkChecker {

    // Same test as NetworkChangeReceiver: the active network is connected.
    public boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isOnline(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public boolean isUrlValid(String url) {
        return url != null && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    /**
     * Opens and closes a socket to the URL's host and port within two seconds. Callers run on the
     * main thread, where Android forbids network calls, so the socket is opened on its own thread.
     */
    public boolean isHostReachable(String url) {
        final boolean[] reachable = {false};
        try {
            final URL target = new URL(url);
            Thread probe = new Thread(new Runnable() {
                @Override
                public void run() {
                    int port = target.getPort() != -1 ? target.getPort() : target.getDefaultPort();
                    try {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(target.getHost(), port), 2000);
                        socket.close();
                        reachable[0] = true;
                    } catch (Exception e) {
                        Log.d("NetworkChecker", "unreachable " + target);
                    }
                }
            });
            probe.start();
            probe.join(2500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reachable[0];
    }

    // An app cannot switch mobile data on itself, so this opens the system's settings for it.
    public void enableMobileData(Context context) {
        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
