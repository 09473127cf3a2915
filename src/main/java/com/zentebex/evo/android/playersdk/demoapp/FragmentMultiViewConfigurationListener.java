package com.zentebex.evo.android.playersdk.demoapp;

/**
 * Interface for listeners that want to get notified when the configuration is changed
 */
public interface FragmentMultiViewConfigurationListener {
    /**
     * Also called once, right away, when the listener is added.
     */
    void onConfigurationChanged(FragmentMultiViewConfiguration configuration);
}
