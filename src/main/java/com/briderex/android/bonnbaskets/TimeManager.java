/*
 * Keeps a clock that begins at a given server timestamp in seconds and advances by the seconds
 * that pass on the device. A single instance is made by createInstance; getInstance returns null
 * until then. Each start or reset adds a TimeRunnable that ticks every second on the shared app
 * handler, and every query or change goes to the most recently added runnable. The static helpers
 * format the gap between two second counts as a countdown string.
 */
package com.briderex.android.bonnbaskets;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TimeManager {

    /**
     * Replaced on each createInstance call; runnables of an earlier instance are not stopped by
     * this.
     */
    private static TimeManager instance;

    /**
     * Grows by one per start or reset and is never trimmed; stopped runnables stay in the list,
     * and only the last entry counts.
     */
    private List<TimeRunnable> runnables;

    private TimeManager(){
        runnables = new ArrayList<>();
    }

    public static TimeManager getInstance() {
        return instance;
    }

    public static TimeManager createInstance(){
        instance = new TimeManager();
        return instance;
    }

    public TimeManager start(long timestamp){
        // Device time in whole seconds, paired with the server timestamp so later ticks can add
        // the elapsed difference.
        scheduleRunnable(timestamp, Calendar.getInstance().getTimeInMillis()/1000L);
        return this;
    }

    public TimeManager start(long timestamp, OnTickListener listener){
        scheduleRunnable(timestamp, Calendar.getInstance().getTimeInMillis()/1000L, listener);
        return this;
    }

    /**
     * This is the start timestamp plus the whole seconds elapsed since, as of the last tick; it
     * throws IndexOutOfBoundsException if start was never called.
     */
    public long getServerTimestamp(){
        TimeRunnable mRunnable = getRelevantRunnable();
        return mRunnable.timestamp;
    }

    /**
     * Needs an earlier start call, since it reads the latest runnable first and would throw on an
     * empty list.
     */
    public TimeManager reset(long timestamp){
        // The listener is taken before stopping, so the new runnable reports to the same listener
        // as the old one.
        OnTickListener listener = getRelevantRunnable().onTickListener;
        // stop the running timers before the replacement is scheduled
        for(Iterator<TimeRunnable> i = runnables.iterator(); i.hasNext();){
            TimeRunnable mRunnable = i.next();
            mRunnable.stop();
        }
        scheduleRunnable(timestamp, Calendar.getInstance().getTimeInMillis()/1000L, listener);
        return this;
    }

    /**
     * Changes only the latest runnable; stopped ones keep their old listener but no longer tick.
     */
    public TimeManager setOnTickListener(OnTickListener listener){
        TimeRunnable mRunnable = getRelevantRunnable();
        mRunnable.onTickListener = listener;
        return this;
    }

    private void scheduleRunnable(long ts, long ca){
        runnables.add(TimeRunnable.create(this, ts, ca).schedule(AppSettings.getInstance().appHandler));
    }

    private void scheduleRunnable(long ts, long ca, OnTickListener tl){
        runnables.add(TimeRunnable.create(this, ts, ca, tl).schedule(AppSettings.getInstance().appHandler));
    }

    private TimeRunnable getRelevantRunnable(){
        // With an empty list this is get(-1), which throws IndexOutOfBoundsException.
        return runnables.get(runnables.size()-1);
    }

    /**
     * Formats to - from seconds. More than a day gives whole days plus the unit, e.g. 90000 gives
     * "1" and the days string. An hour or more gives hh:mm:ss, e.g. 3725 gives "01:02:05".
     * Otherwise it gives mm:ss, e.g. 125 gives "02:05".
     */
    public static String fromtoToString(long from, long to, Context c){
        // Exactly 86400 is not more than a day, so it gives "24:00:00" rather than a day count.
        long diff = to-from;

        long hours = (diff / 3600);
        // Minutes and seconds are remainders within the hour; for 3725, hours is 1, minutes is 62
        // - 60 = 2 and seconds is 3725 - 120 - 3600 = 5.
        long minutes = (diff / 60) - (hours * 60);
        long seconds = diff - (minutes * 60) - (hours * 60 * 60);

        if(diff > 24*3600){
            return (diff/(24*3600)) + " " + c.getResources().getString(R.string.days);
        }else if(diff >= 60*60){
            // Pads one-digit values with a leading zero, so 5 becomes "05".
            String strHour = hours > 9 ? hours + "" : "0" + hours;
            String strMinutes = minutes > 9 ? minutes + "" : "0" + minutes;
            String strSeconds = seconds > 9 ? seconds + "" : "0" + seconds;
            return strHour + ":" + strMinutes + ":" + strSeconds;
        }else{
            String strMinutes = minutes > 9 ? minutes + "" : "0" + minutes;
            String strSeconds = seconds > 9 ? seconds + "" : "0" + seconds;
            return strMinutes + ":" + strSeconds;
        }
    }

    /**
     * The same arithmetic and branches as the Context overload, but the days label comes from the
     * caller rather than from resources.
     */
    public static String fromtoToString(long from, long to, String days, String hours){
        long diff = to-from;

        long hours_ = (diff / 3600);
        long minutes = (diff / 60) - (hours_ * 60);
        long seconds = diff - (minutes * 60) - (hours_ * 60 * 60);

        if(diff > 24*3600){
            return (diff/(24*3600)) + " " + days;
        }else if(diff >= 60*60){
            String strHour = hours_ > 9 ? hours_ + "" : "0" + hours_;
            String strMinutes = minutes > 9 ? minutes + "" : "0" + minutes;
            String strSeconds = seconds > 9 ? seconds + "" : "0" + seconds;
            return strHour + ":" + strMinutes + ":" + strSeconds;
        }else{
            String strMinutes = minutes > 9 ? minutes + "" : "0" + minutes;
            String strSeconds = seconds > 9 ? seconds + "" : "0" + seconds;
            return strMinutes + ":" + strSeconds;
        }
    }

    /**
     * Called on the handler's thread after each tick, once the timestamp has been updated.
     */
    public interface OnTickListener{
        void onTick();
    }

    /**
     * Posts itself every 1000 ms on the given handler and sets timestamp to serverTimestamp plus
     * the client seconds elapsed since clientTimestamp, so late or missed runs do not lag it.
     */
    static final class TimeRunnable implements Runnable{

        private TimeManager timeManager =  null;
        private Handler handler = null;
        /**
         * timestamp is the current estimate, serverTimestamp the value it started from, and
         * clientTimestamp the device seconds when the runnable was created.
         */
        private long timestamp, serverTimestamp, clientTimestamp;
        /**
         * Once false, the next run returns without posting itself again, which ends the chain.
         */
        private boolean keepRunning = true;

        private OnTickListener onTickListener;

        private TimeRunnable(){
        }

        public static TimeRunnable create(TimeManager t, long ts, long ca){
            TimeRunnable ret = new TimeRunnable();
            ret.timeManager = t;
            ret.timestamp = ts;
            ret.serverTimestamp = ts;
            ret.clientTimestamp = ca;
            return ret;
        }

        public static TimeRunnable create(TimeManager t, long ts, long ca, OnTickListener tl){
            TimeRunnable ret = new TimeRunnable();
            ret.timeManager = t;
            ret.timestamp = ts;
            ret.serverTimestamp = ts;
            ret.clientTimestamp = ca;
            ret.onTickListener = tl;
            return ret;
        }

        public TimeRunnable schedule(Handler h){
            handler = h;
            // The first tick comes after one second; until then timestamp still equals the
            // starting value.
            handler.postDelayed(this, 1000L);
            return this;
        }

        public void stop(){
            keepRunning = false;
        }

        @Override
        public void run() {
            if(!keepRunning)
                return;
            // With serverTimestamp 1000, clientTimestamp 500 and the device now at 503 s,
            // timestamp becomes 1003.
            timestamp = serverTimestamp + Calendar.getInstance().getTimeInMillis()/1000L - clientTimestamp;

            if(onTickListener != null)
                onTickListener.onTick();

            // Reposts only after the work is done, so a stop() between ticks prevents the next one
            // from posting.
            handler.postDelayed(this, 1000L);
        }
    }

}
