/*
 * Gives a best-effort connectivity answer that defaults to online whenever the system service,
 * network capabilities or a check is unavailable or fails. It reports offline only when the legacy
 * network info says it is disconnected, or when the active network has none of Wi-Fi, cellular or
 * Ethernet transport and no internet capability.
 */
package org.zenvaria.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public final class Net {
    public static final Net INSTANCE = new Net();

    private Net() {
    }

    // Reports online unless the system clearly says there is no usable network.
    public static final boolean online(Context ctx) {
        // Starts true, so an exception before any check still reports online.
        boolean online = true;
        try {
            Object systemService = ctx.getSystemService("connectivity");
            ConnectivityManager manager = systemService instanceof ConnectivityManager
                    ? (ConnectivityManager) systemService : null;
            if (manager == null) {
                return true;
            }

            Network network = manager.getActiveNetwork();
            // With no active network it falls back to the older NetworkInfo, and a null info still
            // counts as online.
            if (network == null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                // Example: info present but neither connected nor connecting gives false; info
                // null gives true.
                if (info != null && !info.isConnectedOrConnecting()) {
                    online = false;
                }
                return online;
            }

            NetworkCapabilities cap = manager.getNetworkCapabilities(network);
            // Missing capabilities for an active network count as online.
            if (cap == null) {
                return true;
            }

            // wifi, cellular, ethernet or internet capability
            if (!cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && !cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) && !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                online = false;
            }
        } catch (Exception e) {
            // keep the result found so far
        }
        return online;
    }
}
