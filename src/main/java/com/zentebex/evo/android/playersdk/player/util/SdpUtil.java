package com.zentebex.evo.android.playersdk.player.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class SdpUtil {

    /**
     * Writes the SDP text to a new temp file in the app cache directory and returns it. Returns
     * null if anything throws, closing the writer included. The writer is closed in every case.
     */
    public static File createTempSdpFile(Context context, String rawSdpFormat) {
        OutputStreamWriter writer = null;
        try {
            File temp = File.createTempFile("temp_", "_handled", context.getCacheDir());

            String[] rawSdpLines = rawSdpFormat.split("\n");

            // copy each line; MP2T streams get origin, session and connection lines after "v=",
            // other media lines get a local connection line
            writer = new OutputStreamWriter(new FileOutputStream(temp));
            for (String line : rawSdpLines) {
                writer.write(line);
                writer.write("\n");

                // The MP2T test looks at the whole text, not this line. Because the first branch
                // only matches "v=", "m=" lines get a local connection line whether or not the
                // text is MP2T.
                if (rawSdpFormat.contains("MP2T") && line.startsWith("v=")) {
                    writer.write("o=- 2108114765 2108114765 IN IP4 127.0.0.1");
                    writer.write("\n");
                    writer.write("s=rtmp://media.example:1935/s2/_definst_/live.stream");
                    writer.write("\n");
                    writer.write("c=IN IP4 127.0.0.1");
                    writer.write("\n");
                } else if (line.startsWith("m=")) {
                    writer.write(String.format("c=IN IP4 127.0.0.1"));
                    writer.write("\n");
                }
            }

            writer.close();
            return temp;
        } catch (Exception e) {
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
