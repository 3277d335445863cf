/*
 * Static helpers that read the device's active network through ConnectivityManager to tell whether
 * it is connected and whether it is Wi-Fi, plus UTF-8 URL encoding of text.
 */
package kr.co.valreto.android.orangefile.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;

public class NetworkUtil {

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    // TYPE_MOBILE: 3G/4G, TYPE_WIFI: WiFi
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Anything but an active Wi-Fi network, including no network at all, is reported as
        // TYPE_MOBILE.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
    }

    public static String encodeUrl(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            // On an encoding failure the caller gets an empty string instead of an exception.
            return "";
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
