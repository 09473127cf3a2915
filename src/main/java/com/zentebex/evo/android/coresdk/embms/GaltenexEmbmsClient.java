/*
 * Implements EmbmsClient on top of an external MSP streaming server reached through an Android
 * bound service. initializeEmbms resolves the server's service intent and binds to it. When the
 * binding connects, onServiceConnected builds registration parameters from preferences and package
 * info, connects the MSP engine on a worker thread, and registers a streaming listener that only
 * logs. activateTMGI and deactivateTMGI open or close a streaming service named after the TMGI,
 * each on a new thread that the caller waits on for at most one second.
 */
package com.zentebex.evo.android.coresdk.embms;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenex.msp.IMspEngine;
import com.galtenex.msp.IMspStreamingManager;
import com.galtenex.msp.MspControl;
import com.galtenex.msp.MspException;
import com.galtenex.msp.MspRegistrationParameters;
import com.galtenex.msp.event.service.IServiceStreamingListener;
import com.galtenex.msp.event.service.ServiceAvailabilityChangeEvent;
import com.galtenex.msp.event.service.ServiceStreamingEvent;
import com.galtenex.msp.event.service.ServiceStreamingOpenedEvent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

class GaltenexEmbmsClient implements EmbmsClient {

    private static final String LOG_TAG = "GaltenexEmbmsClient";

    /**
     * The endpoint handed to the engine's connect call in ConnectToMspServerRunnable; the same
     * constant also appears in the connection log.
     */
    private final static String MSP_URL = "http://127.0.0.1:8080/ewmsp";
    /**
     * Empty, so registration receives an empty class list and the log below takes its "No element"
     * branch.
     */
    private final static String[] DEFAULT_SERVICE_CLASS_TYPES = {};

    private final Context context;
    /**
     * Set and cleared by the connection callbacks; when true, bindService skips binding and
     * reports success.
     */
    private boolean serviceBound = false;
    /**
     * Null until onServiceConnected has run connectToMspServer, so open and close calls made
     * earlier fail inside the runnable.
     */
    private IMspStreamingManager streamingManagerInterface;
    /**
     * Built by initApplicationId before each engine connect; a malformed auth server URL leaves it
     * unassigned.
     */
    private MspRegistrationParameters app_id;
    /**
     * Android delivers these callbacks on the main thread, so onServiceConnected blocks it while
     * connectToMspServer waits up to a second for the engine connect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOG_TAG, "Service connected");
            serviceBound = true;
            connectToMspServer();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOG_TAG, "Service disconnected");
            serviceBound = false;
        }
    };

    public GaltenexEmbmsClient(Context context) {
        this.context = context;
    }

    /**
     * A true result means the bind request was accepted, not that the service is connected; the
     * connection arrives later through mConnection.
     */
    public boolean initializeEmbms() {
        if (!bindService()) {
            Log.e(LOG_TAG, "Unable to bind service");
            return false;
        } else {
            Log.d(LOG_TAG, "Service binded");

            return true;
        }
    }

    public void stopEmbms() {
    }

    /**
     * Any exception from resolving the intent or binding becomes false. Newer Android releases
     * reject implicit service intents, which can reach here through the fallback in getIntent.
     */
    private boolean bindService() {
        Log.d(LOG_TAG, "Binding service");
        if (!serviceBound) {
            try {
                Intent eMbmsServerServiceIntent = getIntent("com.galtenex.embmsserver.START");
                return context.bindService(eMbmsServerServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while binding service: ", e);
                return false;
            }
        }
        return true;
    }

    /**
     * The result is true unless the worker caught an MspException. Other exceptions, and a worker
     * still running when the one-second wait ends, both yield true.
     */
    public boolean activateTMGI(long tmgi) {
        OpenOrCloseStreamRunnable runnable = new OpenOrCloseStreamRunnable(tmgi, true);
        runOnThreadAndWait(runnable);
        return !runnable.hasException;
    }

    /**
     * Returns whether the wait completed without the caller being interrupted, not whether the
     * close itself succeeded.
     */
    public boolean deactivateTMGI(long tmgi) {
        return runOnThreadAndWait(new OpenOrCloseStreamRunnable(tmgi, false));
    }

    private void stopServer() {
        Intent eMbmsServerServiceIntent = getIntent("com.galtenex.embmsserver.STOP");
        context.stopService(eMbmsServerServiceIntent);
    }

    /**
     * Falls back to an implicit intent carrying only the action whenever exactly one matching
     * service cannot be found.
     */
    private Intent getIntent(String action) {
        Intent explicitEMbmsServerServiceIntent;
        try {
            explicitEMbmsServerServiceIntent = getExplicitIntent(action);
        } catch (IOException e) {
            // fall back to an implicit intent
            explicitEMbmsServerServiceIntent = new Intent(action);
            e.printStackTrace();
        }
        return explicitEMbmsServerServiceIntent;
    }

    /**
     * An explicit intent is built only when exactly one installed service handles the action. For
     * example, a count of 0 logs "No service found!" and a count of 2 logs "Multiple services
     * found! [count: 2]"; both then throw IOException.
     */
    private Intent getExplicitIntent(String action) throws IOException {
        Log.v(LOG_TAG, "-->getExplicitIntent()");
        PackageManager packageManager = context.getPackageManager();
        Intent searchIntent = new Intent(action);
        List<ResolveInfo> infos = packageManager.queryIntentServices(searchIntent, 0);
        int count = infos.size();
        if (count == 1) {
            ResolveInfo serviceInfo = infos.get(0);

            String servicePackageName = serviceInfo.serviceInfo.packageName;
            String serviceName = serviceInfo.serviceInfo.name;
            Log.v(LOG_TAG, "[Service PackageName: " + servicePackageName + "]");
            Log.v(LOG_TAG, "[Service Name: " + serviceName + "]");

            ComponentName component = new ComponentName(servicePackageName, serviceName);
            Intent intentResult = new Intent();
            intentResult.setComponent(component);
            Log.v(LOG_TAG, "<--getExplicitIntent()");
            return intentResult;
        } else {
            String exceptionMessage = count < 1 ? "No service found!" : "Multiple services found! [count: " + count + "]";
            Log.e(LOG_TAG, exceptionMessage);
            throw new IOException("Impossible to query Intent Services to start MSP server!");
        }
    }

    /**
     * Returns true once join returns, whether the worker finished or the 1000 ms bound elapsed
     * first. It returns false only when the waiting thread is interrupted, and the worker keeps
     * running in either case.
     */
    private boolean runOnThreadAndWait(Runnable runnable) {
        try {
            Thread thread = new Thread(runnable);
            thread.start();
            thread.join(1000);
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    private void initApplicationId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {

            String userid = "" + android.os.Process.myUid();
            byte[] fixedSignature = null;
            String fixedSignatureValue = prefs.getString("pref_key_signature", "");
            if (!fixedSignatureValue.isEmpty()) {
                // Uses the default charset's bytes of the stored preference text.
                fixedSignature = fixedSignatureValue.getBytes();
                Log.i(LOG_TAG, "Fixed signature is used: " + new String(fixedSignature) + "(" + Arrays.toString(fixedSignature) + ")");
            }

            String packageName = context.getPackageName();

            String versionName = null;
            try {
                versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(LOG_TAG, "PackageName not found to get App versionName: " + packageName);
            }

            Signature[] signatures;
            try {
                signatures = context.getPackageManager().
                        getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(LOG_TAG, "PackageName not found to get App Signature: " + packageName);
                signatures = null;
            }
            // A stored preference signature wins whenever it is set. Otherwise the first package
            // certificate is used, or null if there is none. Example: with no preference and one
            // certificate, the certificate's bytes are chosen.
            byte[] signature = (signatures == null || signatures.length <= 0 || fixedSignature != null)
                    ? fixedSignature
                    : signatures[0].toByteArray();

            String auth_server = prefs.getString("pref_key_asp", "");
            // An empty preference gives a null URL rather than an exception; non-empty text that
            // is not a valid URL throws MalformedURLException, which is caught below.
            URL auth_server_url = (!auth_server.isEmpty()) ? new URL(auth_server) : null;

            Log.i(LOG_TAG, "REGISTRATION:   [User_id:           " + userid + "]");
            if (auth_server_url != null) {
                Log.i(LOG_TAG, "REGISTRATION:   [Auth. server:      " + auth_server_url.toString() + "]");
            } else {
                Log.w(LOG_TAG, "REGISTRATION:   [Auth. server:      null]");
            }
            if (packageName != null) {
                Log.i(LOG_TAG, "REGISTRATION:   [packageName:       " + packageName + "]");
            } else {
                Log.w(LOG_TAG, "REGISTRATION:   [packageName:       null]");
            }
            if (versionName != null) {
                Log.i(LOG_TAG, "REGISTRATION:   [versionName:       " + versionName + "]");
            } else {
                Log.w(LOG_TAG, "REGISTRATION:   [versionName:       null]");
            }
            if (signature != null) {
                // Concatenating a byte array prints its type and identity hash, not its contents.
                Log.i(LOG_TAG, "REGISTRATION:   [Signature:         --> " + signature.toString() + " <--]");
            } else {
                Log.w(LOG_TAG, "REGISTRATION:   [Signature:         null]");
            }

            Log.v(LOG_TAG, "REGISTRATION:   [ServiceClass:      " +
                    ((DEFAULT_SERVICE_CLASS_TYPES != null && DEFAULT_SERVICE_CLASS_TYPES.length > 0)
                            ? Arrays.toString(DEFAULT_SERVICE_CLASS_TYPES)
                            : "No element in service class list!"
                    ) + "]");

            app_id = new MspRegistrationParameters(
                    userid, packageName, auth_server_url, signature, DEFAULT_SERVICE_CLASS_TYPES);


        } catch (MalformedURLException ex) {
            Log.e(LOG_TAG, "Malformed URL: " + ex.getMessage());
        }
    }


    /**
     * app_id is built first because the connect runnable reads it when it runs. The streaming
     * manager is then taken from the same MspControl and given a listener that only logs events.
     */
    private void connectToMspServer() {
        Log.d(LOG_TAG, "Connecting to MSP server at: " + MSP_URL);

        initApplicationId();

        MspControl mspControl = MspControl.getInstance();

        // The boolean result is not checked, so the engine may still be connecting when the
        // streaming manager is fetched.
        runOnThreadAndWait(new ConnectToMspServerRunnable(mspControl));

        streamingManagerInterface = mspControl.getStreamingManagerInterface();
        streamingManagerInterface.addServiceStreamingListener(new IServiceStreamingListener() {
            @Override
            public void streamingOpened(ServiceStreamingOpenedEvent event) {
                Log.d(LOG_TAG, "Streaming opened");
            }

            @Override
            public void streamingClosed(ServiceStreamingEvent event) {
                Log.d(LOG_TAG, "Streaming closed");
            }

            @Override
            public void streamingAlreadyOpened(ServiceStreamingOpenedEvent event) {
                Log.d(LOG_TAG, "Streaming already opened");
            }

            @Override
            public void streamingAlreadyClosed(ServiceStreamingEvent event) {
                Log.d(LOG_TAG, "Streaming already closed");
            }

            @Override
            public void serviceAvailabilityChanged(ServiceAvailabilityChangeEvent event) {
                Log.d(LOG_TAG, "Streaming availability changed, available: " + event.isAvailable());
            }
        });
    }

    /**
     * Runs one open or close call on its own thread. The service name is the TMGI in decimal, so
     * 4660 becomes "4660".
     */
    private class OpenOrCloseStreamRunnable implements Runnable {

        private boolean hasException = false;
        private long tmgi;
        private boolean open = false;

        OpenOrCloseStreamRunnable(long tmgi, boolean open) {
            this.tmgi = tmgi;
            this.open = open;
        }

        @Override
        public void run() {
            String serviceName = "" + tmgi;
            try {
                if (open) {
                    streamingManagerInterface.openStreamingService(serviceName, null, tmgi);
                } else {
                    streamingManagerInterface.closeStreamingService(serviceName);
                }
            } catch (MspException me) {
                if (open) {
                    Log.e(LOG_TAG, "Error activating TMGI", me);
                } else {
                    Log.e(LOG_TAG, "Error deactivating TMGI", me);
                }
                // Only an MspException sets the flag that activateTMGI reads.
                hasException = true;
            } catch (Exception exception) {
                // Any other exception is only logged, with the activation message even when
                // closing.
                Log.e(LOG_TAG, "Error activating TMGI", exception);
            }
        }
    }

    private class ConnectToMspServerRunnable implements Runnable {

        private final IMspEngine engineInterface;

        ConnectToMspServerRunnable(MspControl mspControl) {
            // The engine interface is captured on the calling thread when the runnable is
            // constructed, not when it runs.
            this.engineInterface = mspControl.getEngineInterface();
        }

        public void run() {
            try {
                // A failed connect is only printed, so the caller learns nothing of it.
                engineInterface.connect(new URL(MSP_URL), app_id);
            } catch (MspException | MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setListener(EmbmsClientListener listener) {
    }

    @Override
    public int getSignalStrength() {
        // Always returns 0, so the manager's once-a-second poll gets no figure from this client.
        return 0;
    }

    @Override
    public boolean isEmbmsCoverageAvailable() {
        // Always true, so the manager's coverage check passes once the service has started.
        return true;
    }
}
