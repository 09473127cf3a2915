/*
 * Sends the current Message string as one UDP datagram from a background AsyncTask. Each send
 * copies Message at call time, binds a reusable local socket on the same port number it sends to,
 * transmits once, and closes the socket whether or not the send failed. Errors are only printed.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UDP_Client {

    public @SuppressLint("NewApi") void send()
    {


       // Each send replaces async_cient, and earlier tasks keep running, each with its own message.
       final String message = Message;
       async_cient = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params)
            {
                DatagramSocket ds = null;
                try
                {
                    InetAddress serverAddr = InetAddress.getByAddress(new byte[]{(byte)192, (byte)168, (byte)212, (byte)166});
                    // unbound socket so that address reuse can be set before binding
                    ds = new DatagramSocket(null);
                    ds.setReuseAddress(true);
                    // Binds a fixed local port; the reuse flag set above lets overlapping tasks
                    // bind it as well.
                    ds.bind(new InetSocketAddress(12345));

                    DatagramPacket dp;
                    // The message is encoded with the platform default charset, so the length is
                    // taken from the same encoding.
                    dp = new DatagramPacket(message.getBytes(), message.getBytes().length, serverAddr, 12345);
                    ds.setBroadcast(true);
                    ds.send(dp);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (ds != null)
                    {
                        // Closing in finally releases the port even when resolving, binding or
                        // sending throws.
                        ds.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
            }

        };

        // On API 11 and later, tasks run on the thread-pool executor, so repeated sends run in
        // parallel instead of queuing on the serial default executor.
        if (Build.VERSION.SDK_INT >= 11)
            async_cient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            async_cient.execute();
    }

    /**
     * Read once per send; changing it afterwards does not alter a task that has already started.
     */
    public String Message;

    private AsyncTask<Void, Void, Void> async_cient;
}
