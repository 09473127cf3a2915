package com.zentebex.evo.android.playersdk.demoapp;

/**
 *
 * Stores the state of a FragmentMultiView fragment. this includes
 * all attributes that need to be preserved for onPause and onResume.
 * An Instance of this class contains the state for one fragment
 *
 *
 */
public class FragmentMultiViewInstanceState {
    public boolean playing = false;
    public boolean shouldPlay = false;
    public boolean retry_cameras_needed;
    public boolean enter_credentials_on_invalid_config = false;
    /**
     * Defaults to null.
     */
    public SlotContainer.SlotEntityEventListener.Reason last_failure_reason;
    public boolean isFullScreenMode;
    public boolean isMainViewInFullScreen;
    public boolean isNotMainViewInFullScreen;
    public int slot_id_in_fullscreen_mode;
    /**
     * Each state gets its own SlotMapping objects, so fragment states never share a mapping.
     */
    public SlotMapping slotMapping = new SlotMapping();
    public SlotMapping slotMappingMain = new SlotMapping();

    /**
     * Package-private, so only classes in this package create instances.
     */
    FragmentMultiViewInstanceState() {
    }
}
