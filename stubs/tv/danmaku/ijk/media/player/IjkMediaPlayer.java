// Stand-in for ijkplayer's IjkMediaPlayer (native FFmpeg player): receives the RTP streams its SDP file names and counts the video packets as frames; decodes and draws nothing.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /**
     * Callbacks always go to the main looper here, whereas ijkplayer uses the creating thread's
     * looper when it has one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private int videoPort = -1;
    private int audioPort = -1;
    private volatile boolean released;
    private volatile long videoFrames;
    private volatile long firstFrameTime;
    private volatile long fpsWindowStart;
    private volatile long fpsWindowFrames;
    private volatile float framesPerSecond;
    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;

    public static void native_setLogLevel(int level) {
    }

    /**
     * Options are ignored here, while ijkplayer passes each one to its native player.
     */
    public void setOption(int category, String name, String value) {
    }

    public void setOption(int category, String name, long value) {
    }

    /**
     * Reads the "m=video <port>" and "m=audio <port>" lines of the SDP file.
     */
    @Override
    public void setDataSource(String path) throws IOException {
        // Only the media ports are read, and the last line of each kind wins; ijkplayer instead
        // hands the path to FFmpeg, which opens it on prepare.
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("m=video ")) {
                    videoPort = Integer.parseInt(line.split(" ")[1]);
                } else if (line.startsWith("m=audio ")) {
                    audioPort = Integer.parseInt(line.split(" ")[1]);
                }
            }
        } finally {
            reader.close();
        }
    }

    @Override
    public void prepareAsync() {
        // This binds loopback UDP sockets and reports prepared at once, without ijkplayer's stream
        // probing; a bind failure releases the player and reports MEDIA_ERROR_IO.
        try {
            if (videoPort > 0) {
                receive(bind(videoPort), true);
            }
            if (audioPort > 0) {
                receive(bind(audioPort), false);
            }
        } catch (IOException e) {
            release();
            post(new Runnable() {
                public void run() {
                    if (onErrorListener != null) {
                        onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0);
                    }
                }
            });
            return;
        }
        post(new Runnable() {
            public void run() {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    private DatagramSocket bind(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        synchronized (sockets) {
            sockets.add(socket);
        }
        return socket;
    }

    private void receive(final DatagramSocket socket, final boolean video) {
        new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[65536];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    while (!released) {
                        packet.setLength(buffer.length);
                        socket.receive(packet);
                        if (video) {
                            countFrame();
                        }
                    }
                } catch (IOException e) {
                    socket.close();
                }
            }
        }, "IjkMediaPlayer-" + socket.getLocalPort()).start();
    }

    /**
     * Each video packet counts as one rendered frame; the first one starts the rendering.
     */
    private void countFrame() {
        long now = System.currentTimeMillis();
        videoFrames++;
        fpsWindowFrames++;
        if (firstFrameTime == 0) {
            firstFrameTime = now;
            fpsWindowStart = now;
            post(new Runnable() {
                public void run() {
                    if (onInfoListener != null && !released) {
                        onInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        } else if (now - fpsWindowStart >= 1000) {
            framesPerSecond = fpsWindowFrames * 1000f / (now - fpsWindowStart);
            fpsWindowStart = now;
            fpsWindowFrames = 0;
        }
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        release();
    }

    @Override
    public void reset() {
        release();
    }

    @Override
    public void release() {
        released = true;
        synchronized (sockets) {
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    /**
     * The size is fixed at 0 here, unlike ijkplayer, which reports the decoded video's size.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        return 0;
    }

    @Override
    public int getVideoSarDen() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public boolean hasVideo() {
        return videoPort > 0;
    }

    public boolean hasAudio() {
        return audioPort > 0;
    }

    public long getRenderedFrames() {
        return videoFrames;
    }

    /**
     * Both rates give the video packet rate, which changes only when a packet arrives.
     */
    public float getVideoDecodeFramesPerSecond() {
        return framesPerSecond;
    }

    public float getVideoOutputFramesPerSecond() {
        return framesPerSecond;
    }

    public long getCurrentPosition() {
        return firstFrameTime == 0 ? 0 : System.currentTimeMillis() - firstFrameTime;
    }

    /**
     * Nothing is buffered: each packet is counted and dropped as it arrives.
     */
    public long getQueueSizeVideoMs() {
        return 0;
    }

    public long getQueueSizeAudioMs() {
        return 0;
    }

    public long getVideoCachedPackets() {
        return 0;
    }

    public long getVideoCachedBytes() {
        return 0;
    }

    public long getVideoCachedDuration() {
        return 0;
    }

    public long getAudioCachedBytes() {
        return 0;
    }

    public long getAsyncStatisticBufBackwards() {
        return 0;
    }

    public long getAsyncStatisticBufForwards() {
        return 0;
    }

    public long getAsyncStatisticBufCapacity() {
        return 0;
    }

    public long getSeekLoadDuration() {
        return 0;
    }

    public float getDropFrameRate() {
        return 0;
    }
}
