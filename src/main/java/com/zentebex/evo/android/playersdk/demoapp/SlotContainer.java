/*
 * Keeps a grid of video slots and one main slot, the orchestrator connection they take cameras
 * from, and the camera list fetched from it. updateEvo picks the EVO for a profile name and, when
 * a reconnect is due, passes onCamListUpdateNeeded to a small state machine, which sends an
 * asynchronous camera list request. The request's callback stores the cameras and passes
 * onCameraListReceived or onConnectionError back to the machine, which then notifies the
 * registered listeners. Each request carries a rising sequence number, and replies to superseded
 * requests are dropped. Lifecycle calls swap the base context of one shared MutableContextWrapper
 * before forwarding to the slots, and onDestroy sets a flag that makes late callbacks return
 * without effect.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.util.Log;

import com.zentebex.evo.android.coresdk.EVO;
import com.zentebex.evo.android.coresdk.GetSpectatorCameraListCallback;
import com.zentebex.evo.android.coresdk.error.AbstractEVOException;
import com.zentebex.evo.android.coresdk.error.EVOBackendException;
import com.zentebex.evo.android.coresdk.model.SpectatorCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class SlotContainer
{

    private static final String TAG = SlotContainer.class.getSimpleName();
    /**
     * Used for list capacities and the ten-entry slotMapping; allocateSlots creates one fewer grid
     * slot because its loop starts at 1, and size() reports this constant rather than the list
     * size.
     */
    final private int N_SLOTS = 10;
    /**
     * Profile the current EVO belongs to; it stays null until updateEvo runs, and it may hold the
     * no-orchestrator placeholder string, which makes camera list fetches return early.
     */
    private String evoProfileName;

    /**
     * Grid slots only, numbered 1 to N_SLOTS-1, so list index 0 holds slot number 1; the main slot
     * is kept apart in the field slot.
     */
    private ArrayList<Slot> slots;
    /**
     * Guards allocateSlots so the slots are created once per container.
     */
    private boolean initialized;
    /**
     * EVO for evoProfileName as returned by EVOProvider; null until updateEvo finds one, and set
     * back to null in onDestroy.
     */
    private EVO m_evo;
    /**
     * One wrapper is handed to every slot, and its base context is swapped on rotation, pause and
     * resume, so the slots keep the same context object.
     */
    private MutableContextWrapper context;
    private SimpleBehavior simpleBehavior;
    // TODO maybe use set here?
    final private List<SpectatorCamera> cameras;
    /**
     * Camera names, sorted alphabetically after each non-empty reply, so their order can differ
     * from cameras.
     */
    private ArrayList<String> camera_names;
    /**
     * Camera name per slot index, pre-filled with N_SLOTS nulls so set and get work for indices 0
     * to N_SLOTS-1; null means the slot is unmapped.
     */
    private ArrayList<String> slotMapping;
    /**
     * Pending request callbacks keyed by sequence number; each callback adds itself when
     * constructed and is removed when its reply is handled or dropped.
     */
    private HashMap<Integer, GetSpectatorCameraListCallback> active_get_camera_list_callbacks;

    // note main slot is not part of the slots list
    private SlotMain slot;
    /**
     * Created by the first addSlotEntityEventListener, so each inform method checks it for null
     * first.
     */
    private ArrayList<SlotEntityEventListener> slotEntityEventListeners;


    /**
     * Set when a fetch fails and cleared on success; updateEvo treats a set flag as a reason to
     * clear the list and fetch again.
     */
    private boolean evoCommunicationError;

    /**
     * Lookup by camera name; when two cameras share a name, the later one in the reply wins.
     */
    private HashMap<String, SpectatorCamera> camera_hash;
    /**
     * Last sequence number handed out; a reply whose number is below it belongs to a superseded
     * request.
     */
    private int seq;
    /**
     * Set first in onDestroy so callbacks arriving later return at once.
     */
    private boolean destroying;


    /**
     * True only for an in-range index whose entry is non-null; for example, index 12 gives false
     * rather than throwing.
     */
    private boolean isSlotMapped(int slotIndex){
        return (slotIndex < slotMapping.size()) && (slotMapping.get(slotIndex) != null);
    }

    /**
     * Linear scan over all indices; null entries are skipped, and contentEquals compares
     * characters.
     */
    private boolean isCamNameMapped(String camName)
    {
        for(String camNameInSlot : slotMapping)
        {
            if ((camNameInSlot != null) && (camNameInSlot.contentEquals(camName)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Inputs of the camera list state machine: a reply arrived, a fetch failed, or a new fetch is
     * needed.
     */
    interface Fsm
    {
        void onCameraListReceived();
        void onConnectionError(SlotEntityEventListener.Reason reason);
        void onCamListUpdateNeeded();
    }

    /**
     * This finite state machine reflects that a camera list
     * is fetched asynchronously upon receiving a "onCamListUpdateNeeded" input.
     * The registered listeners are informed whether
     * an error occurred or whether the list has been updated.
     *
     */
    class SimpleBehavior implements Fsm
    {

        /**
         * Replaced on each transition with a newly built state object.
         */
        SimpleBehaviorState currentState;

        SimpleBehavior()
        {
            currentState = new Idle();
        }

        /**
         * Each input logs the state before and after delegating, so transitions show in the debug
         * log.
         */
        @Override
        public void onCameraListReceived()
        {
            SmlLogger.d(TAG, currentState.getName() + ".onCameraListReceived ");
            currentState.onCameraListReceived();
            SmlLogger.d(TAG, "next state: " + currentState.getName());
        }

        @Override
        public void onConnectionError(SlotEntityEventListener.Reason reason)
        {
            SmlLogger.d(TAG, currentState.getName() + ".onConnectionError ");
            currentState.onConnectionError(reason);
            SmlLogger.d(TAG, "next state: " + currentState.getName());
        }

        @Override
        public void onCamListUpdateNeeded()
        {
            SmlLogger.d(TAG, currentState.getName() + ".onCamListUpdateNeeded ");
            currentState.onCamListUpdateNeeded();
            SmlLogger.d(TAG, "next state: " + currentState.getName());
        }


        /**
         * Each concrete state implements all three inputs itself; the name is used only for
         * logging.
         */
        abstract class SimpleBehaviorState implements Fsm
        {
            String name;

            SimpleBehaviorState(String name)
            {
                this.name = name;
            }

            public String getName()
            {
                return name;
            }
        }

        class Idle extends SimpleBehaviorState
        {

            Idle()
            {
                super("Idle");
            }

            /**
             * Starts a fetch and waits; for example, refreshCameraList while Idle sends one
             * request and moves to WaitingForCameraList.
             */
            @Override
            public void onCamListUpdateNeeded()
            {
                getCameraListFromOrchestrator();
                currentState = new WaitingForCameraList();
            }

            /**
             * A reply arriving while idle is ignored, and listeners are not informed.
             */
            @Override
            public void onCameraListReceived()
            {

            }

            /**
             * Errors while idle are ignored as well.
             */
            @Override
            public void onConnectionError(SlotEntityEventListener.Reason reason)
            {

            }
        }

        class WaitingForCameraList extends SimpleBehaviorState
        {
            WaitingForCameraList()
            {
                super("WaitingForCameraList");
            }

            /**
             * Listeners learn of the new list, and the machine returns to Idle.
             */
            @Override
            public void onCameraListReceived()
            {
                informCameraListUpdated();
                currentState = new Idle();
            }

            /**
             * Listeners get the error, but the state stays WaitingForCameraList, so a later reply
             * is still passed on and a new update request fetches again.
             */
            @Override
            public void onConnectionError(SlotEntityEventListener.Reason reason)
            {
                informCameraListError(reason);
            }

            /**
             * A second request while waiting sends another fetch with a higher sequence number, so
             * the earlier reply will be dropped as outdated.
             */
            @Override
            public void onCamListUpdateNeeded()
            {
                getCameraListFromOrchestrator();
                currentState = new WaitingForCameraList();
            }

        }

    }


    /**
     * Slots are mapped by their name not the instance, that will change when the orientation changes!
     */
    public void setSlotMapping(String camName, int slotIndex)
    {
        // Uses ArrayList.set, so slotIndex must be 0 to N_SLOTS-1 or IndexOutOfBoundsException is
        // thrown; a later call for the same index overwrites the name.
        slotMapping.set(slotIndex, camName);
    }

    /**
     * Get the mapped camera name of the slot.
     *
     * @param slotIndex
     * @return name or null, if no mapping is configure.
     */
    private String getSlotMapping(int slotIndex)
    {
        // An index outside 0 to N_SLOTS-1 throws instead of returning null.
        return slotMapping.get(slotIndex);
    }


    public List<SpectatorCamera> getCameras()
    {
        // Returns the live list, not a copy; onSuccess locks on it while rewriting.
        return cameras;
    }


    /**
     * Get the camera names.
     */
    public List<String> getCameraNames()
    {
        // Returns the live sorted list that onSuccess and updateEvo clear and refill.
        return camera_names;
    }

    //TODO think about synchronisation

    @SuppressLint("UseSparseArrays")
    SlotContainer(Context context)
    {

        this.context = new MutableContextWrapper(context);
        simpleBehavior = new SimpleBehavior();
        cameras = new ArrayList<SpectatorCamera>(N_SLOTS);
        camera_names = new ArrayList<String>(N_SLOTS);
        slotMapping = new ArrayList<String>(N_SLOTS);
        active_get_camera_list_callbacks = new HashMap<Integer, GetSpectatorCameraListCallback>();

        evoCommunicationError = false;
        camera_hash = new HashMap<String, SpectatorCamera>();


        //TODO maybe async in future
        allocateSlots();

        // init slotMapping
        for(int i = 0; i < N_SLOTS; i++)
        {
            // One null per index keeps later index-based set and get calls in range.
            slotMapping.add(null);
        }

        seq = 0;
        destroying = false;
    }

    /**
     * Update internal view when device is rotated
     * @param c new context
     */
    public void onConfigurationChanged2(Context c, Configuration new_config)
    {
        // The base is swapped before forwarding so views holding the wrapper already see the new
        // context.
        context.setBaseContext(c);
        for(Slot sl : slots)
        {
            sl.getView().onConfigurationChanged2(c, new_config);
        }
    }

    public interface SlotEntityEventListener {
        /**
         * A camera list get operation has been started.
         */
        void onCameraListUpdateStart();

        /**
         * The camera list has been updated and the current mapping of cameras to a Slot may have changed.
         */
        void onCameraListUpdated();

        /**
         * The retrieval of the cameralist failed. The user may try again after this event is received.
         */
        void onCameraListError(SlotEntityEventListener.Reason r, String profile);

        /**
         * This is received when the camera list is requested, but there is no orchestrator configuration present.
         */
        void onMissingConfiguration();

        /**
         * Passed to onCameraListError; onError picks unauthorized or capacity_reached from the
         * HTTP status, and not_reachable otherwise.
         */
        enum Reason
        {
            unauthorized,
            not_reachable,
            capacity_reached,

            // used when no reason is known
            none
        }
    }


    /**
     * Duplicates are not checked, so a listener added twice hears every event twice.
     */
    public void addSlotEntityEventListener(SlotEntityEventListener seList)
    {
        if(slotEntityEventListeners == null)
        {
            slotEntityEventListeners = new ArrayList<SlotEntityEventListener>(N_SLOTS + 1);
        }
        slotEntityEventListeners.add(seList);
    }

    /**
     * A null listener, or a call before any add, does nothing; otherwise one occurrence is
     * removed.
     */
    public void removeSlotEntityEventListener(SlotEntityEventListener seListObj)
    {
        if(seListObj == null || slotEntityEventListeners == null)
        {
            return;
        }
        slotEntityEventListeners.remove(seListObj);
    }

    /**
     * Reached only from WaitingForCameraList; a listener that throws is logged and skipped, so the
     * rest are still notified.
     */
    private void informCameraListUpdated()
    {
        if(slotEntityEventListeners == null)
        {
            return;
        }

        for(SlotEntityEventListener listener : slotEntityEventListeners)
        {
            try
            {
                listener.onCameraListUpdated();
            }
            catch (Exception ex)
            {
                android.util.Log.e(TAG, "could not inform about camera list updated");
            }
        }
    }

    /**
     * Passes the container's current evoProfileName with the reason; a listener that throws is
     * logged and skipped.
     */
    private void informCameraListError(SlotEntityEventListener.Reason reason)
    {
        if(slotEntityEventListeners == null)
        {
            return;
        }

        for(SlotEntityEventListener listener : slotEntityEventListeners)
        {
            try
            {
                listener.onCameraListError(reason, evoProfileName);
            }
            catch (Exception ex)
            {
                android.util.Log.e(TAG, "could not inform about camera list error");
            }
        }
    }


    /**
     * Applies the flag to every grid slot view and to the main slot view, but returns without
     * change while no listener has been added.
     */
    public void setStatisticsViewEnabled(boolean status)
    {
        if(slotEntityEventListeners == null)
        {
            return;
        }

        for (Slot sl: slots
             ) {
            sl.getView().setStatisticsViewEnabled(status);
        }

        slot.getView().setStatisticsViewEnabled(status);
    }

    /**
     * Called just before each request is sent.
     */
    private void informCameraListUpdateStarted()
    {
        if(slotEntityEventListeners == null)
        {
            return;
        }


        for(SlotEntityEventListener listener : slotEntityEventListeners)
        {
            try
            {
                listener.onCameraListUpdateStart();
            }
            catch (Exception ex)
            {
                android.util.Log.e(TAG, "could not inform about camera list update start");
            }
        }

    }

    /**
     * starts a camera list fetch task immediately.
     * The camera list fetch is asynchronous, so the state needs to be checked to know when the list is updated.
     */
    public void refreshCameraList()
    {
        // Does not fetch directly: in Idle or WaitingForCameraList, the state machine sends a
        // request, and the outcome reaches listeners through their callbacks.
        simpleBehavior.onCamListUpdateNeeded();
    }

    /**
     * Generate a usable sequence number.
     */
    private int getSequenceNumber()
    {
        // Pre-increments under the container lock, so the first request gets 1 and each later one
        // a strictly larger number.
        synchronized (this)
        {
            return ++seq;
        }
    }

    /**
     * dispatches an asynchronous operation to get the list of SpectatorCameras.
     */
    private void getCameraListFromOrchestrator()
    {
        //TODO security needs to be configured here!
        //TODO lock or state check so at most one callback per evo can be active
        //TODO callback, which gets updated list!

        try
        {
            // A placeholder profile means there is nothing to fetch; returning here sends no start
            // event, though the state machine still moves to WaitingForCameraList.
            if(context.getResources().getString(R.string.no_orchestrator_chosen).equals(evoProfileName))
            {
                return;
            }

            EVO currentEVO = m_evo;

            if(m_evo == null)
            {
                return;
            }

            // Listeners hear the start before the request goes out; the callback takes a fresh
            // sequence number, which makes it the newest request.
            informCameraListUpdateStarted();
            currentEVO.getSpectatorCameraList(new _GetSpectatorCameralistCallback(getSequenceNumber(), m_evo, evoProfileName));
        }
        catch (Exception ex)
        {
            // Any failure while sending, including the resource lookup, is logged here, and no
            // listener is told.
            SmlLogger.e(TAG, "CAMERAS Error starting camera list get" + ex.getMessage(), ex);
        }
    }

    /**
     * Carries the sequence number, EVO and profile captured when the request was sent, so a reply
     * can be judged against the container's state when it arrives.
     */
    class _GetSpectatorCameralistCallback extends GetSpectatorCameraListCallback
    {
        EVO evo;
        int requestSequence;
        String evoProfileName;
        _GetSpectatorCameralistCallback(int reqSeqNumber, EVO evo, String evoProfileName)
        {
            super();
            this.evo = evo;
            requestSequence = reqSeqNumber;
            this.evoProfileName = evoProfileName;
            active_get_camera_list_callbacks.put(requestSequence, this);
        }
        @Override
        protected void finalize() throws Throwable {
            super.finalize();

            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            for(StackTraceElement stackTraceElement : stackTraceElements)
            {
                SmlLogger.e(TAG, stackTraceElement.toString());
            }



        }

        public int getReqSeqNumber()
        {
            return requestSequence;
        }

        @Override
        public void onSuccess(List<SpectatorCamera> listReceived)
        {
            // After onDestroy, nothing is touched; the pending map was already cleared there.
            if(destroying)
            {
                return;
            }

            // Stale reply: for example, if requests 3 and 4 were sent, seq is 4, and reply 3
            // arrives, then 3 < 4 and the reply is discarded without changing cameras or state.
            if(getReqSeqNumber() <  seq)
            {
                active_get_camera_list_callbacks.remove(requestSequence);
                return;
            }

            if(evo == null)
            {
                active_get_camera_list_callbacks.remove(requestSequence);
                return;
            }

            // camera list get was  successfully, so reset error
            evoCommunicationError = false;

            // An empty reply leaves the previous cameras and names in place, yet the state machine
            // is still told the list arrived.
            if(listReceived.size() != 0)
            {
                // cameras, camera_names and camera_hash are rebuilt together inside one block that
                // holds the cameras lock.
                synchronized (cameras)
                {
                    cameras.clear();
                    Log.d(MainActivity.class.getSimpleName(), "received Callback!");
                    cameras.addAll(listReceived);
                    camera_names.clear();
                    camera_hash.clear();

                    for(SpectatorCamera cam : cameras)
                    {
                        camera_names.add(cam.getName());
                        camera_hash.put(cam.getName(), cam);
                    }

                    // Only the names list is sorted; cameras keep the server's order.
                    Collections.sort(camera_names);
                }
            }

            // Listeners hear of the update only if the machine is in WaitingForCameraList.
            simpleBehavior.onCameraListReceived();
            active_get_camera_list_callbacks.remove(requestSequence);

        }

        @Override
        public void onError(AbstractEVOException exception)
        {
            if(destroying)
            {
                return;
            }

            // Default for errors not mapped below, such as a failed connection or a backend status
            // other than 401 or 503.
            SlotEntityEventListener.Reason reason = SlotEntityEventListener.Reason.not_reachable;

            // Same staleness rule as onSuccess: a superseded request's error is not reported.
            if(getReqSeqNumber() < seq)
            {
                // outdated list
                active_get_camera_list_callbacks.remove(requestSequence);
                return;
            }

            if(exception instanceof EVOBackendException)
            {
                EVOBackendException be = (EVOBackendException) exception;

                // HTTP 401 marks the profile's configuration as unauthorized, destroys its EVO
                // provider entry, and reports unauthorized.
                if(be.getStatusCode() == 401)
                {
                    ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(evoProfileName).setUnauthorized(true);
                    EVOProvider.destroy(evoProfileName);
                    reason = SlotEntityEventListener.Reason.unauthorized;
                }
                // HTTP 503 destroys the profile's EVO provider entry and reports capacity_reached.
                if(be.getStatusCode() == 503)
                {
                    ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(evoProfileName).setUnauthorized(true);
                    EVOProvider.destroy(evoProfileName);
                    reason = SlotEntityEventListener.Reason.capacity_reached;
                }
            }
            SmlLogger.e(TAG, "CAMERASError in camera list callback: " + exception.getWhat(), exception);


            // Makes the next updateEvo call clear the list and fetch again.
            evoCommunicationError = true;
            simpleBehavior.onConnectionError(reason);
            active_get_camera_list_callbacks.remove(requestSequence);

        }
    }

    public void allocateSlots()
    {
        // Later calls do nothing, so existing slot instances are kept.
        if (this.initialized)
            return;

        this.slots = new ArrayList<Slot>(N_SLOTS);

        int i;
        // Starts at 1, so N_SLOTS 10 yields nine grid slots numbered 1 to 9; SlotMain uses number
        // -1.
        for (i = 1; i < N_SLOTS; i++)
        {
            Slot slot = new Slot(this.context, Slot.SlotMode.SLOTMODE_MULTIVIEW, i);
            this.slots.add(slot);
        }

        this.slot = new SlotMain(this.context, Slot.SlotMode.SLOTMODE_MULTIVIEW);
        this.initialized = true;
    }


    /**
     * idx is the list position, so getSlots(0) returns slot number 1.
     */
    public Slot getSlots(int idx)
    {
        Log.d("foo", "return instance "+ this.slots.get(idx));
        return this.slots.get(idx);
    }

    public SlotMain getMainSlot()
    {
        return this.slot;
    }

    public int getSize()
    {
        // Number of grid slots, which is 9 with N_SLOTS 10, unlike size().
        return this.slots.size();
    }

    /**
     * Iterator over the live list, so removing through it removes slots from the container.
     */
    public ListIterator<Slot> listIerator()
    {
        return this.slots.listIterator();
    }

    /**
     * Sets the mode on the grid slots and on the main slot.
     */
    public void setSlotMode(Slot.SlotMode mode)
    {
        for (Slot slot : this.slots)
        {
            slot.setMode(mode);
        }

        this.slot.setMode(mode);
    }

    public void activitySwitchImminent()
    {
        for (Slot slot : this.slots)
        {
            slot.activitySwitchImminent();
        }

        this.slot.activitySwitchImminent();
    }

    public SpectatorCamera getCameraByName(String name)
    {
        // Returns null for unknown names and before the first non-empty reply.
        return camera_hash.get(name);
    }

    public void updateEvo(String name, boolean forceReconnect)
    {
        try
        {
            // Reconnect becomes true on an earlier communication error, forceReconnect, a changed
            // profile name, or a dirty config; for example, the same profile with no error, a
            // clean config and forceReconnect false only refreshes m_evo.
            boolean reconnect = evoCommunicationError;

            // The placeholder is stored so that later fetches return early; returning here leaves
            // m_evo at its previous value.
            if(context.getResources().getString(R.string.no_orchestrator_chosen).equals(name))
            {
                //ignore this since no configuration set for the moment
                this.evoProfileName = name;
                return;
            }

            if(forceReconnect)
            {
                reconnect = true;
            }

            //check if we change to another profile
            if((evoProfileName == null) || !name.contentEquals(evoProfileName))
            {
                reconnect = true;
            }

            //TODO check where else this should be called
            //TODO check if multithread access
            //TODO check if profile exists
            this.evoProfileName = name;

            SmlLogger.d(TAG, "profile name " + evoProfileName);
            //TODO check all needed evo needs fields!
            OrchestratorConfigurationProvider.OrchestratorConfig orchConfig  = ApplicationState.instance(null).getOrchestratorConfigurationProvider().findOrchestratorConfig(evoProfileName);
            if(orchConfig != null)
            {
                SmlLogger.v(TAG, "connecting to orchestrator:" + orchConfig.getUrl() +", password:****" + ", user=" + orchConfig.getUsername());
            }

            // A dirty config destroys the profile's EVO entry before the getInstance below;
            // clearing the flag makes this happen once per change.
            if(orchConfig != null && orchConfig.isDirty())
            {
                EVOProvider.destroy(evoProfileName);
                orchConfig.setDirty(false);
                reconnect = true;
            }


            if(!(evoProfileName == null))
            {

                m_evo = EVOProvider.getInstance(evoProfileName).getEvo();

                if (m_evo ==  null)
                {
                    SmlLogger.e(TAG, "could not find EVO profile for profile name " + name);
                }

            }

            // Clearing first means getCameras and getCameraNames return empty lists until the
            // reply arrives.
            if(reconnect && m_evo != null)
            {
                camera_names.clear();
                cameras.clear();
                simpleBehavior.onCamListUpdateNeeded();
            }


        }
        catch (Exception ex)
        {
            // Any exception, including a failed lookup, is logged and not rethrown.
            SmlLogger.e(TAG, "exception in updateEvo",  ex);
        }
    }

    public void onPause(Context c)
    {
        // The base is swapped before forwarding, so slots get a wrapper pointing at the current
        // context.
        context.setBaseContext(c);

        for (Slot slot : this.slots)
        {
            slot.onPause(context);
        }

        slot.onPause(context);
    }

    public void onResume(Context c)
    {
        context.setBaseContext(c);

        for (Slot slot : this.slots)
        {
            slot.onResume(context);
        }

        slot.onResume(context);
    }

    public void onDestroy()
    {

        // Set first so that replies to requests still in flight return without touching state.
        destroying = true;


        ListIterator<Slot> listIterator = slots.listIterator();
        while(listIterator.hasNext())
        {
            Slot slot = listIterator.next();
            // Each grid slot is locked before it is destroyed.
            slot.lock();
            slot.onDestroy();
        }

        slots.clear();
        context.setBaseContext(null);
        // Once the context is null, the container cannot serve further lifecycle calls.
        context = null;


        // remove all callbacks from list and then invalidate
        active_get_camera_list_callbacks.clear();

        camera_hash.clear();
        camera_hash = null;
        m_evo = null;
        simpleBehavior = null;

        camera_names.clear();

    }



    /**
     * Returns the constant N_SLOTS, not the number of allocated slots.
     */
    public int size()
    {
        return N_SLOTS;
    }


}
