/*
 * Wraps a bound Android eMBMS service behind the EmbmsClient interface: initializeEmbms binds to
 * the service, and once the system reports the connection, onServiceConnected fetches the version,
 * requests coverage, registers mCb and enables eMBMS, then tells the listener. Outgoing calls all
 * go through the shared mEmbmsService reference, which is null until connected and again after
 * unbinding, and each one stamps a fresh trace id from getTraceId. Service replies arrive on mCb;
 * most are only logged, while coverage and signal strength notifications are passed on to the
 * listener. stopEmbms undoes the setup by deregistering mCb before unbinding.
 */
package com.zentebex.evo.android.coresdk.embms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.embms.IEmbmsService;
import com.qualcomm.embms.IEmbmsServiceCallback;

import java.util.Arrays;

/**
 * Package-private implementation; callers reach it through EmbmsClient and receive asynchronous
 * results through the EmbmsClientListener set with setListener.
 */
class QualcommEmbmsClient implements EmbmsClient {
    private static String TAG = "QualcommEmbmsClient";

    /**
     * Last coverage state reported by broadcastCoverageNotification; starts as
     * COVERAGE_NOT_AVAILABLE until the service sends a notification.
     */
    private CoverageState coverageState;

    private boolean embmsCoveragePresent;

    private int signalStrength;

    /**
     * Read from the binder callbacks and the connection callbacks, so every notification checks it
     * for null before use; it stays null until setListener is called.
     */
    EmbmsClientListener listener;

    /**
     * Null before the first connection, after onServiceDisconnected and after unbindService; every
     * service method checks it first and returns its failure value when it is null.
     */
    private IEmbmsService mEmbmsService;

    private Context mContext;

    /**
     * Counter behind getTraceId; each outgoing request and the version query take the next value.
     */
    private int mTraceId;

    /**
     * Set only after bindService succeeds and cleared by unbindService; stopEmbms and
     * unbindService use it to avoid unbinding twice.
     */
    private boolean mIsBound;


    // Callback methods implementation after Service binding.
    private IEmbmsServiceCallback mCb = new IEmbmsServiceCallback.Stub() {

        // This and most other callbacks only log what the service sends; the coverage and signal
        // strength callbacks are the only ones that update state or call the listener.
        @Override
        public void actDeactTMGIResponse(int traceId, int statusActivate, byte[] actTmgi,
                                         int statusDeactivate, byte[] deactTmgi) throws RemoteException {
            Log.d(TAG, "actDeactTMGIResponse recd in callback  trace id = " + traceId +
                    " Actstatus = " + statusActivate +
                    " acttmgi = " + Arrays.toString(actTmgi) +
                    " deactStatus = " + statusDeactivate +
                    " deactTmgi = " + Arrays.toString(deactTmgi)
            );
        }

        @Override
        public void activateTMGIResponse(int traceId, int status, byte[] tmgi) throws RemoteException {
            Log.d(TAG, "activateTMGIResponse recd in callback  trace id = " + traceId +
                    " status = " + status +
                    " tmgi = " + Arrays.toString(tmgi));
        }

        @Override
        public void activeLogPacketIDsResponse(int traceId, int[] activeLogPacketIdList) throws RemoteException {
            Log.d(TAG, "activeLogPacketIDsResponse recd in callback  trace id = " + traceId +
                    "activeLogPacketIdList = " + Arrays.toString(activeLogPacketIdList));
        }

        @Override
        public void activeTMGIListNotification(int traceId, byte[] tmgiList) throws RemoteException {
            Log.d(TAG, "activeTMGIListNotification recd in callback list =  trace id = " + traceId +
                    Arrays.toString(tmgiList));
        }

        @Override
        public void availableTMGIListNotification(int traceId, byte[] tmgiList) throws RemoteException {
            Log.d(TAG, "availableTMGIListNotification recd in callback  trace id = " + traceId +
                    " tmgiList = " + Arrays.toString(tmgiList));
        }

        @Override
        public void broadcastCoverageNotification(int traceId, int state) throws RemoteException {
            Log.d(TAG, "broadcastCoverageNotification recd in callback  trace id = " + traceId +
                    " state = " + state);
            // State 0 maps to COVERAGE_AVAILABLE and any other value, for example 1 or -1, maps to
            // COVERAGE_NOT_AVAILABLE; the field is updated before the listener is told, so both
            // always agree.
            if (state == 0)
                coverageState = CoverageState.COVERAGE_AVAILABLE;
            else
                coverageState = CoverageState.COVERAGE_NOT_AVAILABLE;
            if (listener != null) {
                listener.onCoverageStateChange(coverageState);
            }
        }

        @Override
        public void cellGlobalIdNotification(int traceId, String mcc, String mnc, String cellId) throws RemoteException {
            Log.d(TAG, "cellGlobalIdNotification recd in callback  trace id = " + traceId +
                    "cellId = " + cellId + "mcc = " + mcc + "mnc = " + mnc);


        }

        public void deactivateTMGIResponse(int traceId, int status, byte[] tmgi) throws RemoteException {
            Log.d(TAG, "deactivateTMGIResponse recd in callback  trace id = " + traceId +
                    " status = " + status +
                    " tmgi = " + Arrays.toString(tmgi));

        }

        @Override
        public void disableResponse(int traceId, int status) throws RemoteException {
            Log.d(TAG, "Disable response recd in callback  trace id = " + traceId +
                    " status = " + status);
        }

        @Override
        public void enableResponse(int traceId, int status, String ifname, int index) throws RemoteException {
            Log.d(TAG, "Enable response recd in callback  trace id = " + traceId +
                    " status = " + status + " ifname = " + ifname + " index = " + index);
        }

        @Override
        public void oosNotification(int traceId, int oosType, byte[] listTmgi) throws RemoteException {
            Log.d(TAG, "oosNotification recd in callback  trace id = " + traceId +
                    "reason = " + oosType + "tmgis = " + Arrays.toString(listTmgi));
        }

        @Override
        public void radioStateNotification(int traceId, int state) throws RemoteException {
            Log.d(TAG, "radioStateNotification recd in callback  trace id = " + traceId +
                    "state = " + state);
        }

        @Override
        public void saiNotification(int traceId, int[] listCamped, int[] listRequested,
                                    int[] listNonServing) throws RemoteException {
            Log.d(TAG, "saiNotification recd in callback  trace id = " + traceId +
                    "camped list = " + Arrays.toString(listCamped) +
                    "sai per group list = " + Arrays.toString(listRequested) +
                    "available list = " + Arrays.toString(listNonServing)
            );
        }

        @Override
        public void signalStrengthResponse(int traceId, int status, int[] mbsfnAreaId, float[] snr,
                                           float[] excessSNR, int[] numberOfTmgiperMBSFN,
                                           byte[] activeTmgiList) throws RemoteException {
            Log.d(TAG, "signalStrengthResponse recd in callback  trace id = " + traceId +
                    " status = " + status +
                    " mbfsnAreaId = " + Arrays.toString(mbsfnAreaId) +
                    " snr = " + Arrays.toString(snr) +
                    " excessSNR = " + Arrays.toString(excessSNR) +
                    " numberOfTmgiperMBSFN = " + Arrays.toString(numberOfTmgiperMBSFN) +
                    " activeTmgiList = " + Arrays.toString(activeTmgiList)
            );
            // Only element 0 of each array is forwarded, so an empty array would throw
            // ArrayIndexOutOfBoundsException on the binder call; in that case the response is
            // logged and then dropped. With snr {12.5, 3.0}, excessSNR {2.0, 1.0} and counts {4,
            // 1}, the listener receives (12.5, 2.0, 4).
            if ((snr.length == 0) || (excessSNR.length == 0) || (numberOfTmgiperMBSFN.length == 0)) {
                return;
            } else if (listener != null) {
                listener.onSignalStrengthChange(snr[0], excessSNR[0], numberOfTmgiperMBSFN[0]);
            }
        }

        @Override
        public void timeResponse(int traceId, int status, long timeMilliSeconds, boolean additionalInfo,
                                 boolean dayLightSaving, int leapSeconds, long localTimeOffset) throws RemoteException {
            Log.d(TAG, "timeResponse recd in callback  trace id = " + traceId +
                    "status = " + status +
                    "time milli seconds = " + timeMilliSeconds +
                    "additional info = " + additionalInfo +
                    "day light saving = " + dayLightSaving +
                    "leap seconds = " + leapSeconds +
                    "local time offset = " + localTimeOffset);

        }
    };


    // Class for interacting with the main interface of the service.
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Runs after bindService has succeeded and the system has connected; it does the remaining
        // setup in order: wrap the binder, read the version, request coverage, register the
        // callback and enable, then notify the listener.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected");
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mEmbmsService = IEmbmsService.Stub.asInterface(service);
            // If the binder cannot be wrapped, setup stops here and the listener is never told of
            // a connection.
            if (mEmbmsService != null) {
                Log.d(TAG, "Got valid instance of service");
            } else {
                Log.e(TAG, "Service instance is NULL");
                return;
            }

            String appVersion = "";
            try {
                // This is the first trace id used after connecting; a RemoteException here ends
                // setup before the callback is registered, so no notifications will arrive.
                appVersion = mEmbmsService.getVersion(getTraceId());
                Log.d(TAG, "Version is: " + appVersion);
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on getVersion");
                return;
            }
            // The coverage request is sent before mCb is registered; later coverage changes reach
            // the client through broadcastCoverageNotification.
            getCoverageState();
            // registerCallback also enables eMBMS, so -1 here means either registration or
            // enabling failed; setup continues and the listener is still notified.
            if (registerCallback() == -1) {
                Log.e(TAG, "UNABLE TO REGISTER");
            }
            // The version string doubles as the connection signal for the listener;
            // onServiceDisconnected sends "none" through the same method.
            if (listener != null) {
                listener.onServiceConnectionChanged(appVersion);
            }

        }

        // The system calls this only when the service side goes away, not after unbindService,
        // which is why unbindService clears mEmbmsService itself.
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Service disconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            if (listener != null) {
                listener.onServiceConnectionChanged("none");
            }
            // Clearing the reference makes every later service call return its failure value until
            // the service reconnects; mIsBound stays true, so stopEmbms still unbinds.
            mEmbmsService = null;
        }
    };
    private boolean serviceConnected = true;

    /**
     * Only stores the context and sets defaults; no binding happens until initializeEmbms is
     * called.
     */
    public QualcommEmbmsClient(Context ctx) {
        mTraceId = 0;
        mIsBound = false;
        mContext = ctx;
        coverageState = CoverageState.COVERAGE_NOT_AVAILABLE;
        embmsCoveragePresent = false;
        signalStrength = -1;
        listener = null;

    }

    /**
     * May be set before or after initializeEmbms; notifications that arrive while it is null are
     * only logged.
     */
    public void setListener(EmbmsClientListener listener) {
        this.listener = listener;
    }



    /**
     * A true result only means the bind request was accepted; the service is usable once
     * onServiceConnected has run, and it returns true right away when a service reference already
     * exists.
     */
    @Override
    public boolean initializeEmbms() {

        if (!bindService()) {
            return false;
        }
        return true;

    }

    /**
     * Does nothing if the client was never bound. Deregistering has to come before unbindService,
     * because unbinding sets mEmbmsService to null and deregisterCallbacks would then skip the
     * remote call.
     */
    @Override
    public void stopEmbms() {
        if (!mIsBound) return;
        deregisterCallbacks();    // Just in case
        unbindService();

    }

    @Override
    public boolean isEmbmsCoverageAvailable() {
        return true;
    }


    // Methods for Service interface

    // IEMBMS methods ---------------------------------------------------------------------------------------------
    public int actDeactTMGI(long actTmgi) {

        // Sends one combined request: the given TMGI is activated and actTmgi + 10 is deactivated.
        // It returns the service's result, or -1 when there is no service or the call throws.
        if (mEmbmsService != null) {
            Log.d(TAG, "ActDeactivating TMGI");
            Log.d(TAG, "Act TMGI in dec = " + actTmgi);
            try {
                // Packs the low 48 bits of the long big-endian into six bytes; for example
                // 0x010203040506 becomes {1, 2, 3, 4, 5, 6}, and any bits above bit 47 are
                // dropped.
                byte[] actByteTmgi = new byte[6];
                actByteTmgi[0] = (byte) (actTmgi >>> 40);
                actByteTmgi[1] = (byte) (actTmgi >>> 32);
                actByteTmgi[2] = (byte) (actTmgi >>> 24);
                actByteTmgi[3] = (byte) (actTmgi >>> 16);
                actByteTmgi[4] = (byte) (actTmgi >>> 8);
                actByteTmgi[5] = (byte) actTmgi;
                // Derived by adding 10 to the decimal value, so 1000 gives 1010, packed the same
                // way as the activation TMGI.
                long deactTmgi = actTmgi + 10;
                Log.d(TAG, "Deact TMGI in dec = " + deactTmgi);
                byte[] deactByteTmgi = new byte[6];
                deactByteTmgi[0] = (byte) (deactTmgi >>> 40);
                deactByteTmgi[1] = (byte) (deactTmgi >>> 32);
                deactByteTmgi[2] = (byte) (deactTmgi >>> 24);
                deactByteTmgi[3] = (byte) (deactTmgi >>> 16);
                deactByteTmgi[4] = (byte) (deactTmgi >>> 8);
                deactByteTmgi[5] = (byte) deactTmgi;
                int[] actSessionId = new int[2];
                actSessionId[0] = 4;
                actSessionId[1] = 5;
                int[] deactiSessionId = new int[2];
                deactiSessionId[0] = 6;
                deactiSessionId[1] = 7;
                int ret = mEmbmsService.actDeactTMGI(getTraceId(), actByteTmgi, 3, actSessionId, deactiSessionId, deactByteTmgi);
                Log.d(TAG, "ActDeactivating returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on act-deact");
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Any result other than -1 counts as success, including other negative codes from the service.
     */
    @Override
    public boolean activateTMGI(long tmgi) {
        if (actTMGI(tmgi)!=-1) {
            return true;
        } else {
            return false;
        }
    }

    public int actTMGI(long tmgi) {
        // Logs the service reference too, so the log shows whether the call is made before the
        // connection exists.
        Log.i(TAG, "cke: activating TMGI tmgi: " + tmgi + " "+mEmbmsService );
        if (mEmbmsService != null) {
            Log.d(TAG, "Activating TMGI");
            Log.d(TAG, "TMGI in dec = " + tmgi);
            try {
                // Same 48-bit big-endian packing as in actDeactTMGI; for example 0x00F1100000
                // packs to {0, 0, 241, 16, 0, 0}.
                byte[] byteTmgi = new byte[6];
                byteTmgi[0] = (byte) (tmgi >>> 40);
                byteTmgi[1] = (byte) (tmgi >>> 32);
                byteTmgi[2] = (byte) (tmgi >>> 24);
                byteTmgi[3] = (byte) (tmgi >>> 16);
                byteTmgi[4] = (byte) (tmgi >>> 8);
                byteTmgi[5] = (byte) tmgi;


                int[] sessionId = new int[2];
                sessionId[0] = 4;
                sessionId[1] = 5;

                int[] mbsfnAreaId = new int[2];
                mbsfnAreaId[0] = 6;
                mbsfnAreaId[1] = 7;
                // The service's return code is passed back unchanged; -1 is also the local failure
                // value, so callers cannot tell a service -1 from a missing connection.
                int ret = mEmbmsService.activateTMGI(getTraceId(), byteTmgi, 3, sessionId, mbsfnAreaId);
                Log.d(TAG, "Activate returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on activating");
                return -1;
            }
        } else {
            return -1;
        }
    }


    /**
     * Skips binding when a service reference is already held and reports success; otherwise it
     * requests a binding whose result arrives later in onServiceConnected.
     */
    public boolean bindService() {
        Log.d(TAG, "Binding service");
        boolean ret;
        // Establish a connection with the service.
        if (mEmbmsService == null) {
            try {
                Log.d(TAG, "Binding to the service " + IEmbmsService.class.getName());
                // The action is the interface's fully qualified name, and setPackage makes the
                // intent explicit, which bindService requires for service intents.
                Intent intent = new Intent(IEmbmsService.class.getName());
                intent.setPackage("com.qualcomm.embms");
                // BIND_AUTO_CREATE starts the service if it is not running; true only means the
                // request was accepted.
                ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                if (!ret) {
                    Log.d(TAG, "bindService returned false");
                    return false;
                } else {
                    Log.d(TAG, "Service succesfully bound");
                    mIsBound = true;
                    return true;
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Packs the TMGI the same way as actTMGI; the service's return code is only logged, and false
     * is returned only when the remote call throws.
     */
    public boolean deactivateTMGI(long tmgi) {

        if (mEmbmsService != null) {
            Log.d(TAG, "DeActivating TMGI");
            Log.d(TAG, "TMGI in dec = " + tmgi);
            try {
                byte[] byteTmgi = new byte[6];
                byteTmgi[0] = (byte) (tmgi >>> 40);
                byteTmgi[1] = (byte) (tmgi >>> 32);
                byteTmgi[2] = (byte) (tmgi >>> 24);
                byteTmgi[3] = (byte) (tmgi >>> 16);
                byteTmgi[4] = (byte) (tmgi >>> 8);
                byteTmgi[5] = (byte) tmgi;
                int ret = mEmbmsService.deactivateTMGI(getTraceId(), byteTmgi);
                Log.d(TAG, "DeActivate returned " + ret);
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on deactivating");
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Sends a fixed packet id and a fixed three-byte payload; returns the service's code or -1.
     */
    public int deliverLogPacket() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Deliver Log Packet");
            try {
                int packetID = 1;
                byte[] data = {1, 2, 3};
                int ret = mEmbmsService.deliverLogPacket(getTraceId(), packetID, data);
                Log.d(TAG, "DeliverLogPacket returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on DeliverLogPacket");
                return -1;
            }
        } else {
            return -1;
        }
    }


    /**
     * Uses the same mCb instance that registerCallback passed, so the service can match the
     * registration; a RemoteException is only logged.
     */
    public void deregisterCallbacks() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Deregistering Callbacks");
            try {
                int ret = mEmbmsService.deregisterCallback(getTraceId(), mCb);
                Log.d(TAG, "deregisterCallback returned " + ret);
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on de-registering");
            }
        } else {
            return;
        }
    }


    /**
     * Result and remote errors are only logged; with no service it does nothing.
     */
    public void DisabmeEMBMS() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Disabling EMBMS");
            try {
                int ret = mEmbmsService.disable(getTraceId());
                Log.d(TAG, "disable returned " + ret);
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on disabling");
            }
        } else {
            return;
        }
    }

    /**
     * Called from registerCallback after mCb is registered, so the service's enable reply can
     * reach enableResponse.
     */
    public int enableEMBMS() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Enabling EMBMS");
            try {
                int ret = mEmbmsService.enable(getTraceId());
                Log.d(TAG, "enable returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on enabling");
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * The int returned is the service's status for the request, or -1 when not connected or when
     * the call throws.
     */
    public int getActiveTMGIList() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Getting Active TMGIs");
            try {
                int ret = mEmbmsService.getActiveTMGIList(getTraceId());
                Log.d(TAG, "getActiveTMGIList returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.d(TAG, "Remote exception caught on getActiveTMGIList");
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Asks about log packet ids 0, 1 and 2; returns the service's code or -1.
     */
    private int getActiveLogPacketIDs() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Getting Active Log Packet ID's");
            try {
                int ret = mEmbmsService.getActiveLogPacketIDs(getTraceId(), new int[]{0, 1, 2});
                Log.d(TAG, "getActiveLogPacketIDs returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.d(TAG, "Remote exception caught on getActiveLogPacketIDs");
                return -1;
            }
        } else {
            return -1;
        }
    }

    public int getAvailableTMGIList() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Getting Available TMGIs");
            try {
                int ret = mEmbmsService.getAvailableTMGIList(getTraceId());
                Log.d(TAG, "getAvailableTMGIList returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on getAvailableTMGIList");
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Called from onServiceConnected before registerCallback; returns the service's code or -1.
     */
    private int getCoverageState() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Getting Coverage State");
            try {
                int ret = mEmbmsService.getCoverageState(getTraceId());
                Log.d(TAG, "getCoverageState returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on getCoverageState");
                return -1;
            }
        } else {
            return -1;
        }
    }


    /**
     * The value returned is the service's immediate return code; per-area values reach the
     * listener separately through signalStrengthResponse.
     */
    @Override
    public int getSignalStrength() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Getting Signal Strength");
            try {
                int ret = mEmbmsService.getSignalStrength(getTraceId());
                Log.d(TAG, "getSignalStrength returned " + ret);
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "Remote exception caught on getSignalStrength");
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Registers mCb and then enables eMBMS. If registration succeeds but enabling fails, -1 is
     * returned, so a 0 from registration becomes -1.
     */
    public int registerCallback() {
        if (mEmbmsService != null) {
            Log.d(TAG, "Registering Callbacks");
            try {
                int ret = mEmbmsService.registerCallback(getTraceId(), mCb);
                Log.d(TAG, "registerCallnback returned " + ret);
                if (enableEMBMS() == -1) {
                    ret = -1;
                    Log.e(TAG, "Unable to enable eMBMS");
                }
                return ret;
            } catch (RemoteException rE) {
                Log.e(TAG, "RemoteException caught on Registering");
                return -1;
            }
        } else {
            return -1;
        }

    }


    /**
     * Clears mEmbmsService by hand because the system does not call onServiceDisconnected for a
     * deliberate unbind; a second call finds mIsBound false, logs and returns false.
     */
    public boolean unbindService() {
        // Detach our existing connection.
        if (mIsBound) {
            Log.d(TAG, "Unbinding the service");
            mContext.unbindService(mServiceConnection);
            mIsBound = false;
            mEmbmsService = null;
            return true;
        } else {
            Log.e(TAG, "Service already unbound");
            return false;
        }
    }

    // Other methods-----------------------------------------
    private int getTraceId() {
        // Post-increment, so the first id is 0 and each call returns the next value; after
        // Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
        return mTraceId++;
    }

}
