/*
 * Static facade over one lazily created EmbmsClientManagerImpl that is shared by every caller:
 * each public call goes through instance() and then delegates to it. init must run before
 * startEmbmsService or isEmbmsAvailable, because the first start throws when no context has been
 * stored. Listeners added before init are dropped without notice, since the listener list does not
 * exist yet.
 */
package com.zentebex.evo.android.coresdk.embms;

import android.app.Application;

public class EmbmsClientManager {

    static Object                   lock     = new Object();
    static EmbmsClientManagerImpl instance = null;


    /**
     * The null check and the assignment both sit inside the lock, so concurrent first calls still
     * produce a single instance.
     */
    private static EmbmsClientManagerImpl instance()  {

    synchronized (lock) {
        if (instance == null) {
            instance = new EmbmsClientManagerImpl();

            }
            return instance;
        }
    }

    public static void init(Application applicationContext) {
        instance().init(applicationContext);
    }


    public static boolean isEmbmsAvailable()  {
        return instance().isEmbmsAvailable();
    }

    public static boolean startEmbmsService() {
        return instance().startEmbmsService();
    }

    public static void stopEmbmsService() {
            instance().stopEmbmsService();
    }

    /**
     * The int TMGI is passed on unchanged and later widens to the long that the client interface
     * takes.
     */
    public static boolean activateTMGI(int tmgi) {
        return instance().activateTMGI(tmgi);
    }

    public static boolean deactivateTMGI(int tmgi) {
        return instance().deactivateTMGI(tmgi);
    }

    public interface EmbmsClientManagerListener {
        void onEmbmsInfoChanged(EmbmsInfo eMBMSInfo);
    }


    public static void addClientListener(EmbmsClientManagerListener listener) {
        instance().addClientListener(listener);
    }

    public static void removeClientListener(EmbmsClientManagerListener listener) {
        instance().removeClientListener(listener);
    }

}
