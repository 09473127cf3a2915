/*
 * Contract for an eMBMS client: start and stop it, activate or deactivate TMGIs, query signal and
 * coverage, and report events to a listener.
 */
package com.zentebex.evo.android.coresdk.embms;

public interface EmbmsClient {
    enum CoverageState {
        COVERAGE_AVAILABLE,
        COVERAGE_NOT_AVAILABLE
    }

    void setListener(EmbmsClientListener listener);
    boolean initializeEmbms();
    void stopEmbms();
    boolean activateTMGI(long tmgi);
    boolean deactivateTMGI(long tmgi);
    int getSignalStrength();
    boolean isEmbmsCoverageAvailable();

}
