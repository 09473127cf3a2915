/*
 * Wraps android.util.Log with tag-based static methods and, once a log file has been opened,
 * copies error messages and their stack traces into it. Only the two e methods write to the file;
 * d and w go to logcat, v is suppressed by the verbose constant, and s dumps the calling thread's
 * stack. The three-argument e also notifies every registered ExceptionListener with the tag and
 * message. The stream and the listener list are static, so enableLogFile and the listener methods
 * act on state shared by all instances.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SmlLogger
{
    private static final String TAG = SmlLogger.class.getSimpleName();
    /**
     * Compile-time false, so v never logs.
     */
    static final boolean verbose = false;
    /**
     * Null until enableLogFile succeeds; until then, appendToFile does nothing.
     */
    static FileOutputStream fileOutputStream;


    /**
     * Static, so listeners added through any instance are shared by all.
     */
    static private ArrayList<ExceptionListener> listeners = new ArrayList<>(10);

    @SuppressLint("SetWorldReadable")
    public void enableLogFile(Context c)
    {
        try
        {
            // Opens a file in the shared public Downloads directory and makes it readable by
            // everyone.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/log.t";
            File f = new File(path);
            f.setReadable(true, false);
            // A file over 100000 bytes is truncated and started afresh; a smaller or missing file
            // is appended to.
            if(f.length() > 100000)
                fileOutputStream = new FileOutputStream(f, false);
            else
                fileOutputStream = new FileOutputStream(f, true);
        }
        catch (Exception ex)
        {
            e(TAG, "Could not open log file", ex);
        }
    }

    private static void appendToFile(String tag, String message)
    {
        if(fileOutputStream != null)
        {
            // Each entry is one line, written as tag and message separated by a colon.
            String line = tag + ":" + message + "\n";
            try
            {
                // Encodes with the platform default charset; a failed write goes to logcat only.
                fileOutputStream.write(line.getBytes());
            }
            catch (Exception ex)
            {
                Log.e(TAG, "could not write to log file", ex);
            }

        }
    }

    public void addExceptionListener(ExceptionListener l)
    {
        listeners.add(l);
    }

    public void removeExceptionListener(ExceptionListener l)
    {
        listeners.remove(l);
    }


    static void v(String tag, String message)
    {
        if(verbose)
            Log.v(tag + "-verbose:", message);
    }

    static void d(String tag, String message)
    {
        Log.d(tag, message);
    }

    static void w(String tag, String message)
    {
        Log.w(tag, message);
    }

    /**
     * Writes to logcat and the file but does not notify exception listeners.
     */
    static void e(String tag, String message)
    {
        Log.e(tag, message);
        appendToFile(tag, message);
    }

    static void e(String tag, String message, Throwable t)
    {
        try
        {
            Log.e(tag, message, t);
            if(t!= null)
            {
                // The throwable's message is appended directly after the text with no separator,
                // and each stack frame then gets its own line.
                appendToFile(tag, message + t.getMessage());

                StackTraceElement[] stackTraceElements = t.getStackTrace();
                for(StackTraceElement el : stackTraceElements)
                {
                    Log.e(tag, el.toString());
                    appendToFile(tag, el.toString());
                }
            }

            // Listeners are notified even when t is null, although nothing is written to the file
            // in that case.
            for(ExceptionListener l : listeners)
            {
                l.onException(tag, message);
            }

        }
        catch (Exception ex)
        {
            // If logging or a listener throws, the message is logged once more to logcat, and the
            // remaining listeners are skipped.
            Log.e(tag, message, t);
        }
    }

    /**
     * The message is not logged unless reading the stack fails.
     */
    static void s(String tag, String message)
    {
        try
        {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTraceElement : stackTraceElements)
            {
                Log.d(tag, stackTraceElement.toString());
            }
        }
        catch (Exception ex)
        {
            Log.e(tag, message);
        }
    }

    public interface ExceptionListener
    {
        void onException(String tag, String message);
    }

}
