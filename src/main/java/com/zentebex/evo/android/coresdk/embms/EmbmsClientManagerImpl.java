/*
 * Holds one EmbmsClient and one EmbmsInfo snapshot, and passes snapshot changes on to registered
 * listeners. init must run first: it creates the snapshot and the listener list, and it stores the
 * context that startEmbmsService needs to create and initialize the client. Once started, the
 * client reports through the EmbmsClientListener callbacks. Each callback updates the snapshot and
 * notifies listeners only when a value actually changed, while a background thread polls the
 * client every second. Activation, deactivation, the availability check and service setup all lock
 * on this object.
 */
package com.zentebex.evo.android.coresdk.embms;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.ListIterator;

public class EmbmsClientManagerImpl implements EmbmsClientListener
{
    /**
     * Only the initial capacity of the listener list; more listeners than this can be added.
     */
    private static int NUM_CLIENT_LISTENERS = 10;


    private static EmbmsClientManagerImpl  instance     = null;
    private            EmbmsInfo           currentEmbmsInfo;
    private            ArrayList<EmbmsClientManager.EmbmsClientManagerListener> clientListeners;


    private Context  applicationContext;
    /**
     * Stays null until initializeEmbms succeeds in startEmbmsService; activation, deactivation and
     * the poll loop treat null as not started.
     */
    private EmbmsClient embmsClient = null;

    Thread updateThread;
    /**
     * Set once a client is initialized and reset by init; read without the lock on the fast path
     * of startEmbmsService and checked again under it.
     */
    private boolean eMBMSServiceStarted=false;

    // ************************************************************************************************************
    // EmbmsClientListener implementation
    // ************************************************************************************************************

    @Override
    public void onServiceConnectionChanged(String version) {
        // Relies on init having run, since currentEmbmsInfo is created there. The version setter
        // never raises the changed flag, so this notifies only if an earlier setter already raised
        // it.
        currentEmbmsInfo.setMiwVersion(version);
        // Inform listeners
        if (currentEmbmsInfo.isChanged()) {
            informClientListeners();
        }
    }

    @Override
    public void onCoverageStateChange(EmbmsClient.CoverageState coverageState) {
        currentEmbmsInfo.setCoverageState(coverageState);
        // Inform listeners
        if (currentEmbmsInfo.isChanged()) {
            informClientListeners();
        }
    }

    @Override
    public void onSignalStrengthChange(float tmgiSignalStrength, float tmgiSignalToNoiseRatio, int nrActiveTmgis) {
        currentEmbmsInfo.setSignalStrength(tmgiSignalStrength, tmgiSignalToNoiseRatio, nrActiveTmgis);
        // Inform listeners
        if (currentEmbmsInfo.isChanged()) {
            informClientListeners();
        }
    }

    // ************************************************************************************************************
    // Listener support
    // ************************************************************************************************************

    public void addClientListener(EmbmsClientManager.EmbmsClientManagerListener listener) {
        // Before init the list is null and the listener is ignored. A new listener is sent the
        // current snapshot at once, so it does not wait for the next change. A listener added
        // twice is stored twice and is called twice per change.
        if (clientListeners != null) {
            clientListeners.add(listener);
            listener.onEmbmsInfoChanged(currentEmbmsInfo);
        }
    }

    public void removeClientListener(EmbmsClientManager.EmbmsClientManagerListener listener) {
        if (clientListeners != null) {
            // ArrayList.remove drops only the first matching entry, so a listener added twice
            // needs two removals.
            clientListeners.remove(listener);
        }
    }

    /**
     * Calls listeners in registration order and hands each the same shared EmbmsInfo object. The
     * flag is cleared afterwards, so the next callback notifies only if something differs again.
     */
    void informClientListeners() {
        ListIterator li = clientListeners.listIterator();

        while (li.hasNext()) {
            EmbmsClientManager.EmbmsClientManagerListener dl = (EmbmsClientManager.EmbmsClientManagerListener) li.next();
            dl.onEmbmsInfoChanged(currentEmbmsInfo);
        }
        currentEmbmsInfo.clearChanged();
    }


    // ************************************************************************************************************
    // Public methods
    // ************************************************************************************************************

    public EmbmsClientManagerImpl()
    {
    }


    /**
     * Replaces the snapshot and the listener list, so a repeated call drops earlier listeners and
     * clears the started flag. An existing embmsClient is kept, and the next start reinitializes
     * it.
     */
    public void init (Application applicationContext ) {
        this.applicationContext = applicationContext;
        eMBMSServiceStarted=false;
        currentEmbmsInfo   = new EmbmsInfo();
        clientListeners    = new ArrayList<>(NUM_CLIENT_LISTENERS);
    }

    /**
     * Polls the client once a second and discards the returned value. The loop ends only through
     * an interrupt: one that arrives during getSignalStrength leaves the interrupt flag set, and
     * the next sleep then throws at once.
     */
    private void createUpdateThread() {
        // start thread for updating signal strength
        updateThread = new Thread(){
            public void run(){
            try {
                while(true) {
                    // update signal strength
                    if (embmsClient != null)
                        embmsClient.getSignalStrength();

                    Thread.sleep(1000);
                }
            }catch(InterruptedException ie){
            }
            }
        };
        updateThread.start();
    }
    private void stopUpdateThread() {
        // The interrupt comes first so that the sleeping loop exits; join then waits for the
        // thread to end, and any exception from join is ignored.
        updateThread.interrupt();
        try {
            updateThread.join();
        } catch (Exception e) {

        }

    }

    /**
     * Starts the service if needed and returns false if that fails; otherwise it returns the
     * client's coverage answer. Taking this lock is reentrant with the lock taken inside
     * startEmbmsService.
     */
    public boolean isEmbmsAvailable() {
        // synchronise with activating/deactivating TMGIs
        synchronized (this) {
            boolean isAvailable = startEmbmsService();

            // is embmsClient initialised?
            if (isAvailable && embmsClient != null) {
                // is coverage available?
                isAvailable = embmsClient.isEmbmsCoverageAvailable();
            }

            return isAvailable;
        }
    }

    /**
     * When a client exists, coverage is probed before anything else. The unlocked flag check is
     * the fast path; the check is repeated under the lock so that two callers racing on the first
     * start initialize only once.
     */
    public boolean startEmbmsService() {
        // embmsClient ?
        if (embmsClient != null) {
            // check for coverage availability
            embmsClient.isEmbmsCoverageAvailable();
        }
        // eMBMSService already started?
        if (eMBMSServiceStarted==true)
            return true;


        // setup service?
        synchronized (this) {
            if (eMBMSServiceStarted)
                return true;
            // Throws before any client is built if init has not stored a context.
            if (applicationContext == null) throw new
                    RuntimeException("Init() not called.");


                // First start: the client is stored in the field only after initializeEmbms
                // succeeds. A failed attempt leaves the field null, so the next call retries with
                // a new client, and the method returns the init result either way.
                if (embmsClient == null) {

                    // allocate EmbmsClient
                    EmbmsClient embmsClientTemp = new QualcommEmbmsClient(applicationContext);

                    // init EmbmsClient
                    boolean embmsInitDone = embmsClientTemp.initializeEmbms();

                    // update fields?
                    if (embmsInitDone == true) {
                        embmsClient = embmsClientTemp;
                        embmsClient.setListener(this);
                        currentEmbmsInfo.setMiwBound(true);
                        currentEmbmsInfo.setMiwName("Qualcomm");
                        if (currentEmbmsInfo.isChanged()) {
                            informClientListeners();
                        }
                        // The poll thread is started only on this successful first-start path; the
                        // restart path below does not start another one.
                        createUpdateThread();
                        eMBMSServiceStarted=true;
                    }
                    return embmsInitDone;
                }
                // Restart path, reached when a client exists but the flag was cleared, for example
                // by a second init. The existing client is initialized again, and the service
                // counts as started whatever initializeEmbms returns.
                currentEmbmsInfo.setMiwBound(true);
                // inform listener?
                if (currentEmbmsInfo.isChanged()) {
                    informClientListeners();
                }
                embmsClient.initializeEmbms();
                eMBMSServiceStarted=true;
            return true;
            }
        }




    public void stopEmbmsService() {
    }

    /**
     * Returns false without calling the client until a start has succeeded. The lock serializes
     * activations with deactivations and availability checks.
     */
    public boolean activateTMGI(int tmgi) {
        // synchronize activating and deactivating tmgis
        synchronized (this) {
            // is embmsClient available
            return (embmsClient != null) && embmsClient.activateTMGI(tmgi);
        }
    }

    public boolean deactivateTMGI(int tmgi) {
        // synchronize activating and deactivating tmgis
        synchronized (this) {
            // is embmsClient available
            return (embmsClient != null) && embmsClient.deactivateTMGI(tmgi);
        }
    }


}
