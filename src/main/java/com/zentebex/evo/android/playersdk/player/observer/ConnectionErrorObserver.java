package com.zentebex.evo.android.playersdk.player.observer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentebex.evo.android.playersdk.player.connection.ConnectionType;
import com.zentebex.evo.android.playersdk.player.connection.SpectatorConnectionConsumer;

import java.lang.ref.WeakReference;

/**
 * This is an abstract class that observes a connection according to a connection type. It has to be extended for each connection type in order to handle different cases
 */

public abstract class ConnectionErrorObserver {

    //Maximum tolerated queue size (or queue size difference) in ms
    static final long MAX_AV_SYNC_DIFF = 500;

    /**
     * NO_FRAMES is reported on the first failing run. AV_DESYNC is reported only after two failing
     * runs in a row.
     */
    public enum ErrorType {
        NO_FRAMES,
        AV_DESYNC
    }

    //The start delay and run interval values
    private static final int START_DELAY = 10000;
    /**
     * Both delays are in ms. The first check and each check after a reported error wait 10 s;
     * every other check follows 2 s after the previous one.
     */
    private static final int RUN_INTERVAL = 2000;

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Bound to the main looper, so the checks, the listener callback and the failure flag all run
     * on the main thread.
     */
    private final Handler errorObserverHandler = new Handler(Looper.getMainLooper());
    private final WeakReference<SpectatorConnectionConsumer> spectatorConnectionConsumer;
    private final WeakReference<ConnectionObserverErrorListener> connectionObserverErrorListener;
    private final ConnectionType connectionType;
    /**
     * Each run posts itself again unless the listener is gone, so at most one check is pending
     * while observing.
     */
    private final Runnable observerRunnable = new Runnable() {

        //By default we disregard this first detection as it might be an error we can tolerate
        boolean detectedFailureLastTime = false;

        @Override
        public void run() {
            //Let's grab the listener to know what we need to do if failure is detected
            final ConnectionObserverErrorListener connectionObserverErrorListener = ConnectionErrorObserver.this.connectionObserverErrorListener.get();

            //If the listener is null, we abort
            if (connectionObserverErrorListener == null) {
                Log.e(TAG, "ConnectionObserverErrorListener null, aborting");
                // Returns without posting again, so once the listener has been collected,
                // observing ends until startObserving is called.
                return;
            }

            //Check if the decoding frames stopped
            final boolean didRenderedFramesChange = didRenderedFramesChange();
            //If it hasn't changed, we may have an error
            if (!didRenderedFramesChange) {
                Log.d(TAG, "Consecutive Error: Rendered frames did NOT change -> notifying");
                //Notify about the error
                connectionObserverErrorListener.onObservedError(connectionType,ErrorType.NO_FRAMES);
                //Reset the detection
                detectedFailureLastTime = false;
                //We restart after the longer delay to make sure the player is properly restarted
                errorObserverHandler.postDelayed(observerRunnable, START_DELAY);
            } else {

                //If it HAS changed, we check if audio and video are in sync
                final boolean isAVinSync = isAVinSync();

                //We are not in sync
                if (!isAVinSync) {
                    //We already detected the failure in the last run so this is not a False Positive
                    if (detectedFailureLastTime) {
                        Log.d(TAG, "Consecutive Error: Audio & Video not in sync -> notifying");
                        //Notify about the error
                        connectionObserverErrorListener.onObservedError(connectionType,ErrorType.AV_DESYNC);
                        //Reset the detection
                        detectedFailureLastTime = false;
                        //We restart after the longer delay to make sure the player is properly restarted
                        errorObserverHandler.postDelayed(observerRunnable, START_DELAY);
                    } else {
                        Log.d(TAG, "Audio & Video NOT in sync, checking for False Positive");
                        //This may be a False Positive, we set the error for detection
                        detectedFailureLastTime = true;
                        //We set a shorter delay to check False Positive quicker
                        errorObserverHandler.postDelayed(observerRunnable, RUN_INTERVAL);
                    }

                } else {
                    //We are in sync, so in case there was False Positive before, we reset it
                    if (detectedFailureLastTime) {
                        Log.d(TAG,"Detected False Positive, resetting detection");
                    }
                    detectedFailureLastTime = false;
                    errorObserverHandler.postDelayed(observerRunnable, RUN_INTERVAL);
                }

            }

        }

    };

    /**
     * Listener and consumer are held only weakly, so the caller must keep them alive for observing
     * to continue.
     */
    ConnectionErrorObserver(ConnectionObserverErrorListener connectionObserverErrorListener,
                            SpectatorConnectionConsumer spectatorConnectionConsumer,
                            ConnectionType connectionType) {
        Log.d(TAG, "Constructor called");
        this.connectionObserverErrorListener = new WeakReference<>(connectionObserverErrorListener);
        this.spectatorConnectionConsumer = new WeakReference<>(spectatorConnectionConsumer);
        this.connectionType = connectionType;
    }

    /**
     * Start observing errors
     */
    public void startObserving() {
        Log.d(TAG, "Start Observing");
        //We make sure the handler is clear for this runnable
        errorObserverHandler.removeCallbacks(observerRunnable);
        //And we run the observing
        errorObserverHandler.postDelayed(observerRunnable, START_DELAY);
    }


    /**
     * Stop Observing errors, clearing the handler
     */
    public void stopObserving() {
        Log.d(TAG, "Stop Observing");
        // Removes only the pending post; the failure flag keeps its value.
        errorObserverHandler.removeCallbacks(observerRunnable);
    }

    /**
     * The connection has to go through the consumer to be able to grab the MediaPlayer object
     *
     * @return the SpectatorConnectionConsumer
     */
    SpectatorConnectionConsumer getSpectatorConnectionConsumer() {
        // Returns null once the consumer has been collected.
        return spectatorConnectionConsumer.get();
    }

    /**
     * Once implemented, this method should return true if the frames were still rendered in the interval between the last observation and the one right now
     *
     * @return true if the rendered frames changed, false otherwise
     */
    abstract boolean didRenderedFramesChange();


    /**
     * Once implemented, this method should return true for most cases, and false if the connection type is out of sync with other connection types.
     *
     * @return true when the audio/video are in sync, false otherwise
     */
    abstract boolean isAVinSync();

    /**
     * The interface to be implemented when a livestream connection is having issues.
     */
    public interface ConnectionObserverErrorListener {

        // Warn the listener about the error so it can properly handle it.
        void onObservedError(final ConnectionType connectionType,final ErrorType errorType);

    }


}
