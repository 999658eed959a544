/*
 * Reacts to each broadcast it receives by checking connectivity once, and starts UpdateService
 * only when an active network is connected at that moment. Otherwise it only logs.
 */
package com.drarera.cuckoo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.drarera.cuckoo.services.UpdateService;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetworkChangeReceiver", "onReceive");
        if (isNetworkAvailable(context)){
            Intent updateIntent = new Intent(context, UpdateService.class);
            context.startService(updateIntent);
        }
    }

    /*
    This method is used only for getting the current status of the internet.
    */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, so it is checked before isConnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            Log.d("NetworkChangeReceiver", "Network Connected");
            return true;
        }
        Log.d("NetworkChangeReceiver", "Network Disconnected");
        return false;
    }
}
