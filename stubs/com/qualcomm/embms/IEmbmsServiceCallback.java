// Stand-in for the Qualcomm eMBMS SDK's AIDL interface IEmbmsServiceCallback (the SDK is not served): a local binder only.
package com.qualcomm.embms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEmbmsServiceCallback extends IInterface {

    void actDeactTMGIResponse(int traceId, int statusActivate, byte[] actTmgi, int statusDeactivate, byte[] deactTmgi) throws RemoteException;
    void activateTMGIResponse(int traceId, int status, byte[] tmgi) throws RemoteException;
    void activeLogPacketIDsResponse(int traceId, int[] activeLogPacketIdList) throws RemoteException;
    void activeTMGIListNotification(int traceId, byte[] tmgiList) throws RemoteException;
    void availableTMGIListNotification(int traceId, byte[] tmgiList) throws RemoteException;
    void broadcastCoverageNotification(int traceId, int state) throws RemoteException;
    void cellGlobalIdNotification(int traceId, String mcc, String mnc, String cellId) throws RemoteException;
    void deactivateTMGIResponse(int traceId, int status, byte[] tmgi) throws RemoteException;
    void disableResponse(int traceId, int status) throws RemoteException;
    void enableResponse(int traceId, int status, String ifname, int index) throws RemoteException;
    void oosNotification(int traceId, int oosType, byte[] listTmgi) throws RemoteException;
    void radioStateNotification(int traceId, int state) throws RemoteException;
    void saiNotification(int traceId, int[] listCamped, int[] listRequested, int[] listNonServing) throws RemoteException;
    void signalStrengthResponse(int traceId, int status, int[] mbsfnAreaId, float[] snr, float[] excessSNR, int[] numberOfTmgiperMBSFN, byte[] activeTmgiList) throws RemoteException;
    void timeResponse(int traceId, int status, long timeMilliSeconds, boolean additionalInfo, boolean dayLightSaving, int leapSeconds, long localTimeOffset) throws RemoteException;

    abstract class Stub extends Binder implements IEmbmsServiceCallback {
        private static final String DESCRIPTOR = "com.qualcomm.embms.IEmbmsServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
