/*
 * Reacts to connectivity-change broadcasts by updating the shared Connectivity flags, reloading
 * the main activity's profile into the slots, refreshing the camera list and telling the user by
 * toast. checkConnectivity first warns if no network interface is available. It then snapshots the
 * Wi-Fi and mobile state and the stored configuration while building a Runnable. That Runnable's
 * worker thread only posts the real work back through a Handler bound to the thread that received
 * the broadcast.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

public class ConnectivityChangeReceiver extends BroadcastReceiver {


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {

            // Any other broadcast action is ignored.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                checkConnectivity(context);
            }

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkConnectivity(final Context context) {

        // This toast does not stop the posted check below, which runs either way.
        if (!isNetworkInterfaceAvailable(context)) {
            Toast.makeText(context, "You are offline... Network interface not available" , Toast.LENGTH_LONG).show();
        }

        new Thread(new Runnable() {

            // Field initializers run while this Runnable is constructed on the receiving thread.
            // The Handler therefore binds to that thread's Looper, and the flags and configuration
            // are read there, not on the new thread.
            Handler handler = new Handler();
            boolean isWifi= Connectivity.isConnectedWifi(context),isLTE=Connectivity.isConnectedMobile(context);
            // This is null when no configuration is stored under this name; the Wi-Fi and LTE
            // branches then leave the profile as it is.
            FragmentMultiViewConfiguration fragmentConfiguration = ApplicationState.instance(context).getFragmentConfiguration("MainActivity_MultiView");

            @Override
            public void run() {

                // Posting moves the UI and slot updates back to the handler's thread. The live
                // isConnected check happens there, while the Wi-Fi or LTE choice uses the earlier
                // snapshot.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (Connectivity.isConnected(context)) {
                            // Wi-Fi takes precedence when both snapshots are true; both links use
                            // the configuration's profile. If connected but neither snapshot is
                            // true, nothing changes.
                            if(isWifi) {
                                Connectivity.setIsWifiConnected(true);
                                Connectivity.setIsLTEConnected(false);
                                if (fragmentConfiguration != null)
                                    ApplicationState.instance(null).getSlots().updateEvo(fragmentConfiguration.getEvoProfile(),true);
                                ApplicationState.instance(null).getSlots().refreshCameraList();
                                Toast.makeText(context, "You are online via wifi !!", Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (isLTE) {
                                    Connectivity.setIsWifiConnected(false);
                                    Connectivity.setIsLTEConnected(true);
                                    if (fragmentConfiguration != null)
                                        ApplicationState.instance(null).getSlots().updateEvo(fragmentConfiguration.getEvoProfile(),true);
                                    ApplicationState.instance(null).getSlots().refreshCameraList();
                                    Toast.makeText(context, "You are online via LTE !!", Toast.LENGTH_LONG).show();
                               }
                            }
                        } else {
                            // With both flags cleared, EVOProvider's next build leaves multicast
                            // and eMBMS as the profile configures them.
                            Connectivity.setIsWifiConnected(false);
                            Connectivity.setIsLTEConnected(false);
                            Toast.makeText(context, "You are offline... check your connection", Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
        }).start();

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean isNetworkInterfaceAvailable(Context context) {

        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();

        // A null active network means there is no default network. A network that is still
        // connecting counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }
}
