/*
 * Checks in the background whether the host of a URL accepts a TCP connection, and reports the
 * result to a listener. The constructor parses the URL through setUrl into host, port, application
 * context and listener. If parsing fails, it retries with a fixed default URL. doInBackground
 * first requires an active connected network, then resolves the host and connects with a
 * two-second timeout; onPostExecute turns the Boolean into onReachable or onUnreachable.
 */
package com.velrovia.apps.android.conference.lib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class ReachabilityChecker extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ReachabilityChecker.class.getSimpleName();
    private static final int HTTPS_PORT = 443;
    private int port = 80;
    private Context context;
    private String host;
    private ReachabilityListener listener;

    /**
     * A rejected URL is logged, and the fallback URL is parsed with the same context and listener
     * so that the task still gets a host.
     */
    public ReachabilityChecker(Context context, String url, ReachabilityListener listener) {
        try {
            setUrl(context, url, listener);
        } catch (URISyntaxException e) {
            AppLogger.logExceptionMessage(TAG, e);
            try {
                setUrl(context, "http://www.google.com", listener);
            } catch (URISyntaxException e1) {
                AppLogger.logCaughtException(TAG, e1);
            }
            AppLogger.logCaughtException(TAG, e);
        }
    }

    /**
     * Only a connect completed within 2000 ms counts as reachable; any IOException, including a
     * timeout, gives false. No data is sent, and the socket is closed in finally once connected.
     */
    private boolean canConnect(InetAddress address) {
        Socket socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(address, port);
        try {
            socket.connect(socketAddress, 2000);
        } catch (IOException exception) {
            return false;
        } finally {
            if (socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;

    }

    /**
     * With no active network, or one that is not connected, the DNS lookup and connect are never
     * tried.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * A failed lookup becomes null, which doInBackground reports as unreachable.
     */
    private static InetAddress resolveHost(String host) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException ignored) {
            return null;
        }
    }

    /**
     * Runs off the main thread, so blocking DNS and socket calls are allowed; the && stops
     * canConnect from running when resolution failed.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (isNetworkAvailable(context)) {
            InetAddress inetAddress = resolveHost(host);
            if (inetAddress != null && canConnect(inetAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main thread; with no listener the result is dropped and nothing is logged.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (result) {
                AppLogger.logDebug(TAG, "Reachability test passed for " + host);
                listener.onReachable();
            } else {
                AppLogger.logDebug(TAG, "Reachability test failed for " + host);
                listener.onUnreachable();
            }
        }
    }

    protected void setUrl(Context context, String url, ReachabilityListener listener) throws URISyntaxException {
        if (url != null && !url.isEmpty()) {
            URI uri = new URI(url);
            if (uri.getScheme() != null) {
                this.context = context.getApplicationContext();
                host = uri.getHost();
                if (uri.getPort() != -1) {
                    port = uri.getPort();
                } else if (uri.getScheme().equalsIgnoreCase("https")) {
                    port = HTTPS_PORT;
                }
                this.listener = listener;
                return;
            }
        }
        throw new URISyntaxException("", "URL is '" + url + "'");
    }

    public interface ReachabilityListener {
        void onReachable();

        void onUnreachable();
    }
}
