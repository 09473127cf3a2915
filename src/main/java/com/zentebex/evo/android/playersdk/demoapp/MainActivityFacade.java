/*
 * Forwards profile, camera list, configuration file and capacity callbacks to a MainActivity, so
 * listeners can hold this object instead of the activity. Every forward is skipped while the
 * activity is null, and setActivity swaps or clears the target.
 */
package com.zentebex.evo.android.playersdk.demoapp;

public class MainActivityFacade implements OrchestratorChoserFragment.EvoProfileListener, SlotContainer.SlotEntityEventListener, ProvisioningService.ConfigurationFileChangedListener, Slot.SlotListener {

    /**
     * Target of every callback; while null, callbacks are dropped.
     */
    private MainActivity activity;

    MainActivityFacade(MainActivity activity)  {
        this.activity = activity;
    }

    @Override
    public void onEvoProfileSelected(String profileName) {
        if (activity != null)  {
            activity.onEvoProfileSelected(profileName);
        }
    }

    @Override
    public void onCameraListUpdated() {
        if (activity != null)  {
            activity.onCameraListUpdated();
        }
    }

    @Override
    public void onCameraListUpdateStart() {
        if (activity != null)  {
            activity.onCameraListUpdateStart();
        }
    }

    @Override
    public void onCameraListError(SlotContainer.SlotEntityEventListener.Reason reason, String message) {
        if (activity != null)  {
            activity.onCameraListError(reason, message);
        }
    }

    @Override
    public void onConfigurationFileUpdated() {
        if (activity != null)  {
            activity.onConfigurationFileUpdated();
        }
    }

    @Override
    public void onMissingConfiguration() {
        if (activity != null)  {
            activity.onMissingConfiguration();
        }
    }

    @Override
    public void onCapacityLimitReached() {
        if (activity != null)  {
            activity.onCapacityLimitReached();
        }
    }

    /**
     * Passing null detaches the activity so later callbacks do nothing; passing another one
     * redirects them.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }
}
