package myrunner.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import myrunner.app.R;

public class ConnectivityUtils {

    /** Null when the device is connected, else the message the network dialog shows. */
    public static String getStatusMessage(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return null;
        }
        return context.getString(R.string.not_connected_to_internet);
    }
}
