// Stand-in for the Qualcomm eMBMS SDK's AIDL interface IEmbmsService (the SDK is not served): a local binder only.
package com.qualcomm.embms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEmbmsService extends IInterface {

    String getVersion(int traceId) throws RemoteException;
    int registerCallback(int traceId, IEmbmsServiceCallback cb) throws RemoteException;
    int deregisterCallback(int traceId, IEmbmsServiceCallback cb) throws RemoteException;
    int enable(int traceId) throws RemoteException;
    int disable(int traceId) throws RemoteException;
    int getCoverageState(int traceId) throws RemoteException;
    int getSignalStrength(int traceId) throws RemoteException;
    int activateTMGI(int traceId, byte[] tmgi, int priority, int[] saiList, int[] earfcnList) throws RemoteException;
    int deactivateTMGI(int traceId, byte[] tmgi) throws RemoteException;
    int actDeactTMGI(int traceId, byte[] actTmgi, int priority, int[] saiList, int[] earfcnList, byte[] deactTmgi) throws RemoteException;
    int deliverLogPacket(int traceId, int logType, byte[] data) throws RemoteException;
    int getActiveTMGIList(int traceId) throws RemoteException;
    int getActiveLogPacketIDs(int traceId, int[] supportedLogPacketIdList) throws RemoteException;
    int getAvailableTMGIList(int traceId) throws RemoteException;

    abstract class Stub extends Binder implements IEmbmsService {
        private static final String DESCRIPTOR = "com.qualcomm.embms.IEmbmsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's own object when it runs in this process; null for a remote binder. */
        public static IEmbmsService asInterface(IBinder obj) {
            return (obj == null) ? null : (IEmbmsService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
