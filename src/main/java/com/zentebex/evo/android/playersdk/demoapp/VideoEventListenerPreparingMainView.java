package com.zentebex.evo.android.playersdk.demoapp;

/**
 * Events of a video view prepared for the main slot, reported to the main slot's behaviour.
 */
class VideoEventListenerPreparingMainView extends VideoEventListenerPreparing {

    VideoEventListenerPreparingMainView(Slot.FsmState behaviorMainSlot) {
        super(behaviorMainSlot);
    }
}
