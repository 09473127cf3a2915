/*
 * Keeps one video slot playing its assigned camera by running a state machine over a SlotView.
 * Calls such as lock, unlock, setMode and setEvoInfo, together with video callbacks, enter
 * BehaviorSimple. BehaviorSimple hands each event to the current state object, then runs enter()
 * on each new state until none asks for another change. The states share the outer fields mode,
 * new_mode, adminState and operationalState, and the playing flags, with the helpers start,
 * prepare, commit and stop. Starting defers its work to the main looper, Stopping waits for a
 * disconnect with a two-second timer thread, and Failed notifies the SlotListeners.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;
import com.zentebex.evo.android.playersdk.player.util.VideoViewParameters;
import com.zentebex.evo.android.playersdk.player.view.DefaultHudView;

import java.util.ListIterator;
import java.util.Vector;

// the slot is a fsm which will attempt to stay connected to a camera setting
public class Slot implements SlotInfoListener {
    private static final String TAG = "Slot";
    /**
     * Receivers of onCapacityLimitReached, called in insertion order when the machine enters
     * Failed; a listener added twice is called twice.
     */
    private Vector<SlotListener> listeners;
    /**
     * Created in the constructor before any setter can run, because setVideoViewParameters calls
     * contentEquals on it; startSingleView and startMultiView apply whatever is stored here.
     */
    private VideoViewParameters videoViewParameters;
    /**
     * Set first in onDestroy. setMode, lock, unlock, setEvoInfo and all three runnables posted by
     * this class check it and return early, since slotView and behavior are nulled right after.
     */
    private boolean destroying;

    public interface SlotListener {
        void onCapacityLimitReached();
    }

    /**
     * Event dispatcher for the state machine; the same instance is handed to slotView through
     * setBehavior, and the Stopping timer thread calls back into it.
     */
    private FsmState behavior;
    int slot_number;
    /**
     * Camera of the last setEvoInfo call; Stopped starts video only while this and the view's EVO
     * info are both non-null.
     */
    private SpectatorCamera currentCam;

    /**
     * Mode the view was last started, prepared or committed in; only the start runnable, prepare
     * and commit update it, so it lags behind new_mode while a change is pending.
     */
    SlotMode mode;
    /**
     * Requested mode; setMode writes it and the states read it when they act, so the latest
     * request wins if several arrive before a start runs.
     */
    SlotMode new_mode;
    private SlotView slotView;

    /**
     * SLOTMODE_INITIAL makes the constructor compose neither layout, and start and prepare treat
     * it like single view because they only test for SLOTMODE_MULTIVIEW.
     */
    public enum SlotMode {
        SLOTMODE_MULTIVIEW,
        SLOTMODE_SINGLEVIEW,
        SLOTMODE_INITIAL
    }
    /**
     * Whether the slot may play: every state's onLock records LOCKED, and Stopped only starts
     * while UNLOCKED.
     */
    public enum AdministrativeState{
        LOCKED,
        UNLOCKED;
    }

    /**
     * Whether video is active: set ENABLED when a start runs or by prepare and commit, and
     * DISABLED by stop.
     */
    public enum OperationalState{
        ENABLED,
        DISABLED;

    }

    /**
     * Starts LOCKED, so a new slot plays nothing until unlock is called.
     */
    private AdministrativeState adminState;
    private OperationalState operationalState;

    /**
     * destroying is raised before anything is cleared, so runnables already posted by setEvoInfo,
     * start or Failed find it set and skip their work. Of the lifecycle calls, only onPause checks
     * slotView for null after this.
     */
    public void onDestroy(){
        destroying=true;
        slotView.onDestroy();
        slotView=null;
        currentCam=null;
        behavior=null;
    }


    public void addSlotListener(SlotListener listener){
        listeners.add(listener);
    }

    public void removeSlotListener(SlotListener listener){
        listeners.remove(listener);
    }

    /**
     * Called from Failed.enter inside the dispatcher's synchronized method, so listeners run on
     * whichever thread delivered the event that led to Failed.
     */
    private void informCapacityLimitReached(){
        ListIterator<SlotListener> it=listeners.listIterator();
        while(it.hasNext()){
            SlotListener cur=it.next();
            cur.onCapacityLimitReached();
        }
    }

    /**
     * Only a change in content reaches the state machine. Passing an equal object keeps the old
     * reference and raises no event.
     */
    public void setVideoViewParameters(VideoViewParameters videoViewParameters){
        if(!this.videoViewParameters.contentEquals(videoViewParameters)){
            this.videoViewParameters=videoViewParameters;
            behavior.onVideoViewParametersChanged();
        }
    }

    /**
     * The same event is also fired from setEvoInfo, through a runnable posted on the view after
     * new EVO info arrives.
     */
    public void setVideoWithEMBMS(){
        behavior.onVideoViewWithEMBMSChanged();
    }
    public void setVideoWithWifiMulticast(){
        behavior.onVideoViewWithWifiMulticastChanged();
    }

    /**
     * new_mode records the request and mode the applied value. Example: with mode MULTIVIEW,
     * setMode(SINGLEVIEW) fires onModeChange. If mode has not yet been applied when
     * setMode(MULTIVIEW) follows, new_mode is just reset and no event fires.
     */
    public void setMode(SlotMode mode){
        if(destroying){
            return;
        }
        if(this.new_mode==mode){
            return;
        }
        this.new_mode=mode;
        if(new_mode!=this.mode){
            behavior.onModeChange();
        }
        Log.d(TAG,"changing mode from "+this.mode+" to "+new_mode);
    }

    /**
     * The effect depends on the state: Starting, Playing and Switching go to Stopping; Stopping
     * and Failed go to Stopped; Stopped only records LOCKED.
     */
    public void lock(){
        if(destroying){return;}
        behavior.onLock();
    }
    /**
     * Only Stopped reacts by trying to start. The other states just record UNLOCKED, except
     * Switching, which ignores the event.
     */
    public void unlock(){
        if(destroying){return;}
        behavior.onUnlock();
    }

    public int getSlotNumber(){
        return slot_number;
    }

    /**
     * behavior must exist before the view so setBehavior can receive it. slot_number is assigned
     * first because BehaviorSimple builds its log tag from it during construction. The slot begins
     * LOCKED and DISABLED in Stopped, whose enter is not run here, so nothing plays until unlock.
     */
    Slot(Context context, SlotMode slot_start_mode, int slot_number) {
        this.slot_number=slot_number;
        behavior = new BehaviorSimple();
        slotView = new SlotView(context, slot_number);
        slotView.setBehavior(behavior);
        this.mode = slot_start_mode;
        this.new_mode = slot_start_mode;
        this.adminState=AdministrativeState.LOCKED;
        this.operationalState=OperationalState.DISABLED;
        if (slot_start_mode == SlotMode.SLOTMODE_MULTIVIEW) {
            slotView.composeNormalMode();
        } else if (slot_start_mode == SlotMode.SLOTMODE_SINGLEVIEW) {
            slotView.compose360Mode();
        }
        videoViewParameters=new VideoViewParameters();
        slotView.setVideoViewParameters(videoViewParameters);
        listeners=new Vector<SlotListener>(2);
        destroying =false;
    }

    SlotView getView() {
        return slotView;
    }

    public SpectatorCamera getCurrentCamera(){
        return this.currentCam;
    }

    /**
     * A null evo clears the view's info and camera and raises onCamChange. Otherwise the camera is
     * compared by name with the previous one: moving from camera "A" to another camera named "A"
     * keeps playing, while a different name or a null cam raises onCamChange. That event moves
     * Starting, Playing or Switching to Stopping.
     */
    public void setEvoInfo(EVO evo, SpectatorCamera cam) {
        if(destroying){return;}
        if(evo==null){
            slotView.setEvoInfo(null,null);
            currentCam=null;
            behavior.onCamChange();
        }else {
            evo.getEvoConfiguration().getUrl();
            EVO oldevo=slotView.getEvoInfo();
            if(oldevo!=null){
                oldevo.getEvoConfiguration().getUrl();
            }
            String oldcam="";
            if(currentCam!=null){
                oldcam=currentCam.getName();
            }
            currentCam = cam;
            slotView.setEvoInfo(evo, cam);
            // Runs later through the view's post queue, after the new info is set, and feeds both
            // delivery events through the dispatcher; it is skipped if the slot was destroyed
            // meanwhile.
            slotView.post(new Runnable() {
                @Override
                public void run() {
                    if(!destroying){
                        behavior.onVideoViewWithEMBMSChanged();
                        behavior.onVideoViewWithWifiMulticastChanged();
                    }
                }
            });
            if(cam==null || !oldcam.contentEquals(cam.getName())) {
                behavior.onCamChange();
            }
        }
    }
    public EVO getEvoInfo(){
        return slotView.getEvoInfo();
    }

    public void setStreamNameSelectorListener(DefaultHudView.StreamNameOnClickListener listener){
        slotView.setStreamNameOnClickListener(listener);
    }

    public void onResume(Context c) {
        slotView.onResume(c);
    }

    /**
     * Checks for null so it can still be called after onDestroy has cleared slotView.
     */
    public void onPause(Context c) {
        if(slotView!=null) {
            slotView.onPause(c);
        }
    }

    public void activitySwitchImminent(){
    }

    /**
     * Dispatcher and state holder. Each public method is synchronized on this instance, so events
     * from callers, view callbacks and the Stopping timer are handled one at a time, each followed
     * by postTransition.
     */
    class BehaviorSimple  implements FsmState{
        /**
         * Each handler first sets nextState to currentState, so a state method that calls no
         * stateChange leaves the machine where it is; postTransition then applies any change.
         */
        public synchronized void onModeChange(){
            nextState=currentState;
            logFsmEvent("onModeChange - old = "+mode+" new = "+new_mode);
            currentState.onModeChange();
            postTransition();
        }
        public synchronized void onLock(){
            nextState=currentState;
            logFsmEvent("onLock");
            currentState.onLock();
            postTransition();
        }
        public synchronized void onUnlock(){
            nextState=currentState;
            logFsmEvent("onUnlock");
            currentState.onUnlock();
            postTransition();
        }
        public synchronized void onPrimaryVideoViewError(){
            nextState=currentState;
            logFsmEvent("onPrimaryVideoError");
            currentState.onPrimaryVideoViewError();
            postTransition();
        }
        public synchronized void onPrimaryVideoViewRendering(){
            nextState=currentState;
            logFsmEvent("onPrimaryVideoViewRendering");
            currentState.onPrimaryVideoViewRendering();
            postTransition();
        }
        public synchronized void onCamChange(){
            nextState=currentState;
            logFsmEvent("onCamChange");
            currentState.onCamChange();
            postTransition();
        }
        public synchronized void onPreparingVideoViewRendering(){
            nextState=currentState;
            currentState.onPreparingVideoViewRendering();
            postTransition();
        }
        public synchronized void onPreparingVideoViewError(){
            nextState=currentState;
            currentState.onPreparingVideoViewError();
            postTransition();
        }
        public synchronized void onPrimaryVideoViewDisconnected(){
            nextState=currentState;
            logFsmEvent("onPrimaryVideoDisconnected");
            currentState.onPrimaryVideoViewDisconnected();
            postTransition();
        }
        /**
         * Forwarded as onPreparingVideoViewError, so each state treats a lost preparing view like
         * a failed one; the state's own onPreparingVideoViewDisconnected is not called from here.
         */
        public synchronized void onPreparingVideoViewDisconnected(){
            nextState=currentState;
            currentState.onPreparingVideoViewError();
            postTransition();
        }

        public synchronized void onVideoViewParametersChanged(){
            nextState=currentState;
            logFsmEvent("onVideoViewParametersChanged");
            currentState.onVideoViewParametersChanged();
            postTransition();
        }
        public synchronized void onVideoViewWithEMBMSChanged(){
            nextState=currentState;
            logFsmEvent("onVideoViewWithEMBMSChanged");
            currentState.onVideoViewWithEMBMSChanged();
            postTransition();
        }
        public synchronized void onVideoViewWithWifiMulticastChanged(){
            nextState=currentState;
            logFsmEvent("onVideoViewWithWifiMulticastChanged");
            currentState.onVideoViewWithWifiMulticastChanged();
            postTransition();
        }
        public synchronized void onPrimaryVideoStopTimeout(){
            nextState=currentState;
            logFsmEvent("onPrimaryVideoStopTimeout");
            currentState.onPrimaryVideoStopTimeout();
            postTransition();
        }
        public synchronized void onCapacityLimitReached(){
            nextState=currentState;
            logFsmEvent("onCapacityLimitReached");
            currentState.onCapacityLimitReached();
            postTransition();
        }


        /**
         * Which views are running or being prepared. start, prepare, commit and stop set and clear
         * them, and Stopping and Failed read the two main flags to decide whether anything must be
         * stopped.
         */
        boolean  playingNormalView=false;
        boolean  playing360View=false;

        boolean  playingNormalPrepView=false;
        boolean  playing360PrepView=false;

        /**
         * Starts in Stopped without running its enter, because enter is only called by
         * postTransition.
         */
        private BehaviorSimpleState currentState=new Stopped();  //default state

        /**
         * Only records the target; the switch and its enter happen in postTransition after the
         * state method returns, so calling it twice keeps the last target.
         */
        private void stateChange(BehaviorSimpleState nState){
            nextState=nState;
        }

        /**
         * Recurses while an enter requests another state. Example: Playing gets onCamChange and
         * picks Stopping. If no main view is flagged, Stopping.enter picks Stopped, whose enter
         * picks Starting when the slot is unlocked with EVO info and a camera. Starting.enter
         * posts the start and picks nothing, so the recursion ends. The != test compares objects,
         * and each stateChange builds a new one, so re-entering the same kind of state still runs
         * enter.
         */
        private void postTransition(){
            if(currentState!=nextState){
                currentState=nextState;
                logFsmEvent("enter");
                currentState.enter();

                postTransition();
            }
        }


        /**
         * Built when BehaviorSimple is constructed, so it holds the slot number assigned before
         * that.
         */
        String tag=new String("Slot-"+getSlotNumber());
        private void logFsmEvent(String meth){
            if(currentState!=null){
                SmlLogger.v(tag,currentState.getClass().getSimpleName()+"::"+meth);
            }else{
                SmlLogger.v(tag,"null class::");
            }
        }

        private BehaviorSimpleState nextState;

        /**
         * Called from Starting.enter inside the dispatcher lock; the real start happens later in
         * the posted runnable. Starting then waits for onPrimaryVideoViewRendering,
         * onPrimaryVideoViewError or onCapacityLimitReached.
         */
        private void start() {
            SlotView curView = getView();
            if (curView == null) {
                SmlLogger.e(TAG, "no parent view to set yet");
            }
            if(getSlotNumber()==-1){
                SmlLogger.d("Slot--1", "calling start method");
            }
            slotView.setCurView(curView);
            logFsmEvent("posting to slot view");
            if(!slotView.isAttachedToWindow()) {
                logFsmEvent("not attached to window");
            }
            // The views are started on the main thread. mode and operationalState change only when
            // the posted runnable runs. Until then, mode still holds the old value while the state
            // is already Starting. A lock or camera change before the runnable runs leaves this
            // Starting, and the runnable then starts nothing.
            final BehaviorSimpleState starting=currentState;
            // A Handler on the main looper runs the start on the main thread, whatever thread
            // delivered the event. post returns false when the looper is exiting; then only an
            // error is logged and the state stays Starting.
            Handler handler=new Handler(Looper.getMainLooper());
            if(!handler.post(new Runnable() {
                @Override
                public void run() {
                    // starting is the Starting object that was current when this was posted. If
                    // any event has replaced it, even with a new Starting, this run starts
                    // nothing.
                    if(destroying || currentState!=starting){
                        return;
                    }
                    // new_mode is read when the runnable runs, not when it is posted. Any value
                    // other than SLOTMODE_MULTIVIEW starts single view.
                    if (new_mode == SlotMode.SLOTMODE_MULTIVIEW) {
                        logFsmEvent("start multi view");
                        startMultiView();
                    } else {
                        logFsmEvent("start single view");
                        startSingleView();
                    }
                    mode = new_mode;
                    operationalState=OperationalState.ENABLED;
                }
            })){
                SmlLogger.e(tag,"could not post");
            }
        }

        /**
         * Used by Switching to bring up the new view without stopping the current one. For multi
         * view it only sets audio, quality and the flag; single view also calls
         * prepareVideoView360. mode and operationalState are set at once, before commit.
         */
        private void prepare(){
            if (SlotMode.SLOTMODE_MULTIVIEW == new_mode) {
                prepareMultiView();
            } else {
                prepareSingleView();
            }
            mode = new_mode;
            operationalState=OperationalState.ENABLED;
        }

        /**
         * Called when the preparing view renders. It swaps the prepare flag for the playing flag
         * of the chosen layout, so a later stop stops the committed view.
         */
        private void commit(){
            if (SlotMode.SLOTMODE_MULTIVIEW == new_mode) {
                slotView.commitVideoView();
                playingNormalPrepView = false;
                playingNormalView = true;
            } else {
                slotView.commitVideoView360();
                playing360PrepView = false;
                playing360View = true;
            }
            mode = new_mode;
            operationalState=OperationalState.ENABLED;
        }

        /**
         * Single view gets audio and HD quality; parameters are applied after composing the layout
         * and before the start.
         */
        private void startSingleView(){
            slotView.setAudioEnabled(true);
            slotView.setVideoQuality(SlotView.VideoQuality.VIDEO_HD);
            slotView.compose360Mode();
            slotView.setVideoViewParameters(videoViewParameters);
            Log.d("cke2:","Slot:startSingleView");
            slotView.startVideoView360();
            playing360View = true;
        }

        /**
         * Multi view runs muted at SD quality, otherwise following the same compose, parameters
         * and start order as startSingleView.
         */
        private void startMultiView(){
            slotView.setAudioEnabled(false);
            slotView.setVideoQuality(SlotView.VideoQuality.VIDEO_SD);
            slotView.composeNormalMode();
            slotView.setVideoViewParameters(videoViewParameters);
            Log.d("cke2:","Slot:startMultiView");
            slotView.startVideoView();
            playingNormalView=true;
        }

        /**
         * Prepared muted; Switching turns audio on only after commit.
         */
        private void prepareSingleView(){
            slotView.setAudioEnabled(false);
            slotView.setVideoQuality(SlotView.VideoQuality.VIDEO_HD);
            slotView.prepareVideoView360();
            playing360PrepView = true;
        }
        private void prepareMultiView(){
            slotView.setAudioEnabled(false);
            slotView.setVideoQuality(SlotView.VideoQuality.VIDEO_SD);
            playingNormalPrepView=true;
        }

        /**
         * Stops each flagged view and clears its flag. Returns true if at least one view was
         * stopped and false if none was flagged; the slot is marked DISABLED in either case.
         */
        private boolean stop(){
            boolean rc=false;


            if(playingNormalView){
                slotView.stopNormalView();
                playingNormalView=false;
                rc=true;
            }
             if(playing360View){
                 playing360View=false;
                slotView.stop360View();
                rc=true;
             }
            if (playing360PrepView) {
                slotView.stop360PrepView();
                playing360PrepView = false;
                rc=true;
            }
            operationalState=OperationalState.DISABLED;
            return rc;
        }

        /**
         * Base for the states: enter defaults to doing nothing, and each subclass overrides the
         * events it handles.
         */
        abstract class BehaviorSimpleState implements FsmState {
            public void enter(){};
        }

        // switching to single view: prepare the new view, then commit it once it renders
        class Switching extends BehaviorSimpleState {

            /**
             * The prepare is skipped when a single-view prepare is already flagged, so re-entering
             * Switching does not prepare twice.
             */
            @Override
            public void enter(){
                if (!playing360PrepView) {
                    prepare();
                }
            }

            /**
             * Any camera or mode change, lock or error drops the switch and stops everything
             * through Stopping.
             */
            @Override
            public synchronized void onCamChange(){
                stateChange(new Stopping());
            }

            @Override
            public synchronized void onModeChange(){
                stateChange(new Stopping());
            }

            @Override
            public synchronized void onLock(){
                adminState=AdministrativeState.LOCKED;
                stateChange(new Stopping());
            }

            @Override
            public synchronized void onPrimaryVideoViewError(){
                stateChange(new Stopping());
            }

            @Override
            public void onUnlock() {

            }

            @Override
            public void onPrimaryVideoViewRendering() {

            }

            @Override
            public void onCapacityLimitReached() {

            }

            @Override
            public void onPreparingVideoViewDisconnected() {

            }

            @Override
            public void onVideoViewParametersChanged() {

            }

            @Override
            public void onVideoViewWithEMBMSChanged() {

            }

            @Override
            public void onVideoViewWithWifiMulticastChanged() {

            }

            @Override
            public void onPrimaryVideoStopTimeout() {

            }

            @Override
            public void onPreparingVideoViewError() {
                stateChange(new Stopping());
            }
            /**
             * The prepared view renders, so it is committed and unmuted, and the machine enters
             * Playing, which makes the view visible.
             */
            @Override
            public void onPreparingVideoViewRendering(){
                commit();
                slotView.setAudioEnabled(true);
                stateChange(new Playing());
            }
            @Override
            public void onPrimaryVideoViewDisconnected(){
            }
        }

        /**
         * Steady state after a start or switch succeeds; entering it makes the slot view visible.
         */
        class Playing extends BehaviorSimpleState{
            @Override
            public void enter(){
                slotView.makeVisible();
            }
            @Override
            public synchronized void onCamChange(){
                stateChange(new Stopping());
            }

            /**
             * Only a change to SLOTMODE_SINGLEVIEW switches in place. Any other mode stops and
             * restarts: single to multi goes Stopping, Stopped and, while unlocked, Starting,
             * where start reads new_mode.
             */
            @Override
            public synchronized void onModeChange(){
                if(new_mode==SlotMode.SLOTMODE_SINGLEVIEW){
                    stateChange(new Switching());
                }else{
                    stateChange(new Stopping());
                }
            }
            @Override
            public synchronized void onPrimaryVideoViewError(){
                stateChange(new Stopping());
            }
            @Override
            public synchronized void onLock(){
                adminState=AdministrativeState.LOCKED;
                stateChange(new Stopping());
            }

            @Override
            public void onUnlock() {
                adminState=AdministrativeState.UNLOCKED;

            }

            @Override
            public void onPrimaryVideoViewRendering() {

            }

            @Override
            public void onCapacityLimitReached() {

            }

            @Override
            public void onPreparingVideoViewDisconnected() {

            }

            @Override
            public void onPreparingVideoViewError() {

            }

            @Override
            public void onPreparingVideoViewRendering() {

            }

            @Override
            public void onPrimaryVideoViewDisconnected() {

            }

            @Override
            public void onVideoViewParametersChanged() {

            }

            @Override
            public void onVideoViewWithEMBMSChanged() {

            }

            @Override
            public void onVideoViewWithWifiMulticastChanged() {

            }

            @Override
            public void onPrimaryVideoStopTimeout() {

            }
        }

        /**
         * Waits for the running video to go away. The stop is triggered on enter, and the state
         * leaves for Stopped on a disconnect, a lock or the timer's timeout, ignoring other
         * events.
         */
        class Stopping extends BehaviorSimpleState{

            Thread disconnectTimer;
            @Override
            public void enter(){
                // Only the two main flags are checked. With neither set, Stopped is chosen at once
                // and postTransition moves on without a timer.
                if(!playingNormalView && ! playing360View){
                    logFsmEvent("no video running - directly go to stopped.");
                    stateChange(new Stopped());
                }else{
                    logFsmEvent("triggering video stop");
                    stop();
                    // force the stopped state if no disconnect arrives in time
                    disconnectTimer=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // After 2000 ms the thread sends onPrimaryVideoStopTimeout through the
                            // dispatcher. An interrupt during the sleep throws
                            // InterruptedException, which is caught, so no timeout is sent.
                            try {
                                Thread.sleep(2000);
                                behavior.onPrimaryVideoStopTimeout();
                            }catch(Exception ex){

                            }
                        }
                    });
                    disconnectTimer.start();
                }
            }

            /**
             * The lock is kept in adminState, so the following Stopped does not restart.
             */
            @Override
            public synchronized void onLock(){
                adminState=AdministrativeState.LOCKED;
                disconnectTimer.interrupt();
                stateChange(new Stopped());
            }
            @Override
            public void onUnlock(){
                adminState=AdministrativeState.UNLOCKED;
            }

            /**
             * The expected end of a stop; the timer is interrupted so no late timeout is sent.
             */
            @Override
            public synchronized void onPrimaryVideoViewDisconnected() {
                disconnectTimer.interrupt();
                stateChange(new Stopped());
            }

            /**
             * If the timeout arrives after another state has taken over, that state's
             * onPrimaryVideoStopTimeout does nothing.
             */
            @Override
            public void onPrimaryVideoStopTimeout() {
                // stopping took too long - go to stopped anyway
                stateChange(new Stopped());
            }

            @Override
            public void onModeChange() {

            }

            @Override
            public void onCamChange() {

            }

            @Override
            public void onPrimaryVideoViewError() {

            }

            @Override
            public void onPreparingVideoViewDisconnected() {

            }

            @Override
            public void onPreparingVideoViewError() {

            }

            @Override
            public void onPreparingVideoViewRendering() {

            }

            @Override
            public void onPrimaryVideoViewRendering() {

            }

            @Override
            public void onCapacityLimitReached() {

            }

            @Override
            public void onVideoViewParametersChanged() {

            }

            @Override
            public void onVideoViewWithEMBMSChanged() {

            }

            @Override
            public void onVideoViewWithWifiMulticastChanged() {

            }
        }
        /**
         * Entered from Starting when the capacity limit is reached. It ignores every event except
         * lock and unlock, and only a lock leads on to Stopped.
         */
        class Failed extends BehaviorSimpleState{
            //client cannot play any more cams - notify the listeners and wait for a lock
            Thread disconnectTimer;
            @Override
            public void enter() {
                informCapacityLimitReached();
                if(!playingNormalView && ! playing360View){
                    logFsmEvent("videoView not running - do not stop");
                }else {
                    logFsmEvent("triggering video stop");
                    BehaviorSimple.this.stop();
                }
                // The layout change is posted to the view and skipped if the slot is destroyed
                // before it runs.
                slotView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!destroying){
                            slotView.composeCapacityReachedMode();
                        }
                    }
                });
            }
            /**
             * adminState is now LOCKED, so the Stopped entered here stays stopped until unlock.
             */
            @Override
            public void onLock(){
                adminState=AdministrativeState.LOCKED;
                stateChange(new Stopped());
            }
            @Override
            public void onUnlock(){
                adminState=AdministrativeState.UNLOCKED;

            }
            @Override
            public void onModeChange() {

            }

            @Override
            public void onCamChange() {

            }

            @Override
            public void onPrimaryVideoViewError() {

            }

            @Override
            public void onPrimaryVideoViewRendering() {

            }

            @Override
            public void onPreparingVideoViewDisconnected() {

            }

            @Override
            public void onPreparingVideoViewError() {

            }

            @Override
            public void onPreparingVideoViewRendering() {

            }

            @Override
            public void onPrimaryVideoViewDisconnected() {

            }

            @Override
            public void onVideoViewParametersChanged() {

            }

            @Override
            public void onVideoViewWithEMBMSChanged() {

            }

            @Override
            public void onVideoViewWithWifiMulticastChanged() {

            }

            @Override
            public void onPrimaryVideoStopTimeout() {

            }

            @Override
            public void onCapacityLimitReached() {

            }
        }
        /**
         * Idle state. It leaves only for Starting, on enter or unlock, once the slot is unlocked
         * and has both EVO info and a camera.
         */
        class Stopped extends BehaviorSimpleState{
            /**
             * All three conditions are needed. For example, unlocking a slot whose last setEvoInfo
             * had a null evo logs a message and stays here.
             */
            private void startIfPossible(){
                if(adminState==AdministrativeState.UNLOCKED && getEvoInfo()!=null && getCurrentCamera()!=null){
                    stateChange(new Starting());
                }else{
                    logFsmEvent("not starting again due to missing data");
                }
            }
            @Override
            public void enter(){
                // restart right away if possible
                startIfPossible();
            }
            @Override
            public synchronized void onLock(){
                adminState=AdministrativeState.LOCKED;
            }
            @Override
            public synchronized void onUnlock(){
                adminState=AdministrativeState.UNLOCKED;
                startIfPossible();
            }

            @Override
            public void onModeChange() {

            }

            /**
             * A camera set while stopped is used at the next start, since Stopped starts only on
             * enter or unlock.
             */
            @Override
            public void onCamChange() {

            }

            @Override
            public void onPrimaryVideoViewError() {

            }

            @Override
            public void onPrimaryVideoViewRendering() {

            }

            @Override
            public void onPreparingVideoViewDisconnected() {

            }

            @Override
            public void onPreparingVideoViewError() {

            }

            @Override
            public void onPreparingVideoViewRendering() {

            }

            @Override
            public void onPrimaryVideoViewDisconnected() {

            }

            @Override
            public void onVideoViewParametersChanged() {

            }

            @Override
            public void onVideoViewWithEMBMSChanged() {

            }

            @Override
            public void onVideoViewWithWifiMulticastChanged() {

            }

            @Override
            public void onPrimaryVideoStopTimeout() {

            }

            @Override
            public void onCapacityLimitReached() {

            }
        }
        /**
         * Waits for the posted start to give a result: rendering leads to Playing; an error or a
         * camera, mode or lock change leads to Stopping; a capacity limit leads to Failed.
         */
        class Starting extends BehaviorSimpleState {
            public void enter(){
                logFsmEvent("triggering video start");
                start();
            }
            @Override
            public synchronized void onCamChange(){
                stateChange(new Stopping());
            }
            @Override
            public synchronized void onModeChange(){
                stateChange(new Stopping());
            }
            @Override
            public synchronized void onLock(){
                adminState=AdministrativeState.LOCKED;
                stateChange(new Stopping());
            }
            @Override
            public synchronized void onUnlock(){
                adminState=AdministrativeState.UNLOCKED;
            }
            @Override
            public synchronized void onPrimaryVideoViewError(){
                stateChange(new Stopping());
            }

            @Override
            public void onPrimaryVideoViewRendering(){
                stateChange(new Playing());
            }

            @Override
            public void onPreparingVideoViewRendering(){
                //rogue event from old run
            }
            @Override
            public void onPreparingVideoViewError() {
                //rogue event from old run
            }
            @Override
            public void onPreparingVideoViewDisconnected() {
                //rogue event from old run
            }
            @Override
            public void onVideoViewParametersChanged() {

            }

            @Override
            public void onVideoViewWithEMBMSChanged() {

            }

            @Override
            public void onVideoViewWithWifiMulticastChanged() {

            }

            @Override
            public void onPrimaryVideoViewDisconnected() {

            }

            @Override
            public void onPrimaryVideoStopTimeout() {

            }

            @Override
            public void onCapacityLimitReached() {
                stateChange(new Failed());
            }
        }
    }

    /**
     * Events of the state machine. BehaviorSimple implements it as the dispatcher, and each state
     * implements it to react.
     */
    public interface FsmState {
        // a slot mode change
        void onModeChange();
        // a slot is up again
        void onUnlock();
        // a slot is down
        void onLock();
        // a video view has been disconnected from the server
        void onPrimaryVideoViewDisconnected();
        // a preparing (not-committed for output) has encountered an error
        void onPreparingVideoViewError();
        // a preparing video view has been disconnected
        void onPreparingVideoViewDisconnected();
        // an  video view has encountered an error
        void onPrimaryVideoViewError();
        // the primary video view is rendering
        void onPrimaryVideoViewRendering();
        // a preparing event is rendering without error
        void onPreparingVideoViewRendering();
        // a cam was reassigned
        void onCamChange();
        // stopping the video took too long
        void onPrimaryVideoStopTimeout();
        // video parameters have changed
        void onVideoViewParametersChanged();
        // the possibility to display with EMBMS has changed
        void onVideoViewWithEMBMSChanged();
        // the possibility to display with multicast wifi has changed
        void onVideoViewWithWifiMulticastChanged();
        // we are over capacity
        void onCapacityLimitReached();
    }
}
