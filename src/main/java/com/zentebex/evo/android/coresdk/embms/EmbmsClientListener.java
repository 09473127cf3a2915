/*
 * Callbacks an EmbmsClient delivers when coverage, signal figures or the service connection
 * version change.
 */
package com.zentebex.evo.android.coresdk.embms;

public interface EmbmsClientListener
{
        void onCoverageStateChange(EmbmsClient.CoverageState coverageState);
        void onSignalStrengthChange(float tmgiSignalStrength, float tmgiSignalToNoiseRatio, int nrActiveTmgis);
        void onServiceConnectionChanged(String version);
}
