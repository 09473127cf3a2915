package com.zentebex.evo.android.playersdk.demoapp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zentebex.evo.android.playersdk.player.util.VideoViewParameters;

import java.util.ArrayList;

/**
 * Class that provides configuration parameters for a FragmentMultiView
 *
 * The Configuration consists of the number of VideoViews (slots) and a per VideoView configuration,
 * provided by VideoViewParameters.
 * Instances of this configuration will be stored as part of the ApplicationState and are referred
 * to by the FragmentMultiViews.
 * Each configuration is looked up by its name.
 * Each configuration has an evo profile.
 * Configuration changes via GUI trigger an informConfigurationListeners call.
 */
public class FragmentMultiViewConfiguration {

    /**
     * Constructor that initializes the number of views and the default VideoView parameters
     */
    public FragmentMultiViewConfiguration() {
        // Defaults are 4 views, a 400 KiB max buffer, and media codec and infBufferEnabled off.
        // The statistics view starts off and evoProfile starts null.
        numberOfView = 4;
        videoViewParams = new VideoViewParameters();
        videoViewParams.maxBufferKiB = 400;
        videoViewParams.mediaCodecEnabled = false;
        videoViewParams.infBufferEnabled = false;
    }

    /**
     * Return the number of views (per activity/fragment)
     *
     * @return number of views
     */
    public int getNumberOfView() {
        return numberOfView;
    }

    public void setNumberOfView(int numberOfView) {
        this.numberOfView = numberOfView;
    }

    public VideoViewParameters getVideoViewParams() {
        return videoViewParams;
    }

    public void setVideoViewParams(VideoViewParameters videoViewParams) {
        this.videoViewParams = videoViewParams;
    }

    public boolean getStatisticsViewEnabled() {
        return statisticsViewEnabled;
    }

    public void setStatisticsViewEnabled(boolean state) {
        this.statisticsViewEnabled = state;
    }

    /**
     * Excluded from Jackson serialization. A deserialized instance starts with an empty list from
     * this initializer.
     */
    @JsonIgnore
    private ArrayList<FragmentMultiViewConfigurationListener> fragmentMultiViewConfigurationListeners = new ArrayList<>(2);

    private boolean statisticsViewEnabled;

    private int numberOfView;

    private VideoViewParameters videoViewParams;
    private String evoProfile;

    /**
     * Gets the evo profile used by the Orchestrator
     * @return evo profile string
     */
    public String getEvoProfile() {
        return evoProfile;
    }

    /**
     * Sets the evo profile, informing any configuration listeners
     * @param evoProfile the evo profile
     */
    public void setEvoProfile(String evoProfile) {
        // This is the only setter that notifies. After the other setters, callers must call
        // informConfigurationListeners themselves.
        this.evoProfile = evoProfile;
        informConfigurationListeners();
    }

    /**
     * Adds a listener for configuration changes and notifies it right away
     */
    public void addConfigurationListener(FragmentMultiViewConfigurationListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice per change.
        fragmentMultiViewConfigurationListeners.add(listener);
        listener.onConfigurationChanged(this);
    }

    /**
     * Removes a listener for configuration changes
     */
    public void removeConfigurationListener(FragmentMultiViewConfigurationListener listener) {
        // If the listener was added twice, only one entry is removed.
        fragmentMultiViewConfigurationListeners.remove(listener);
    }

    /**
     * Notifies all listeners about changes in configuration
     */
    public void informConfigurationListeners() {
        // Listeners run on the caller's thread, in the order they were added. Adding or removing
        // listeners from inside a callback makes this loop throw ConcurrentModificationException.
        for (FragmentMultiViewConfigurationListener listener : fragmentMultiViewConfigurationListeners) {
            listener.onConfigurationChanged(this);
        }
    }

    /**
     * Returns a copy of this configuration.
     * Will not clone the configuration listeners.
     * @return a new configuration with only number of view and evo profile
     */
    public FragmentMultiViewConfiguration cloneAttributes() {
        // The clone keeps the constructor defaults for video parameters and statistics state.
        FragmentMultiViewConfiguration clone = new FragmentMultiViewConfiguration();

        clone.numberOfView = this.numberOfView;
        clone.evoProfile = this.evoProfile;
        return clone;
    }

    /**
     * Updates this configuration from another one
     * @param from the configuration to copy from
     */
    public void update(FragmentMultiViewConfiguration from) {
        // Video parameters are not copied. Listeners are informed even if nothing differs.
        this.numberOfView = from.numberOfView;
        this.evoProfile = from.evoProfile;
        this.statisticsViewEnabled = from.statisticsViewEnabled;
        this.informConfigurationListeners();
    }
}
