// Stand-in for the MSP server app's service (action com.galtenex.embmsserver.START, another app on the device): runs MspEngineStandIn on port 8080.
package com.galtenex.embmsserver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Created when bound: starts the engine on the port the client names (127.0.0.1:8080) and stops
 * it when destroyed.
 */
public class MspServerService extends Service {
    public static final int PORT = 8080;

    private final MspEngineStandIn engine = new MspEngineStandIn();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            engine.start(PORT);
        } catch (IOException e) {
            throw new IllegalStateException("MSP engine cannot listen on port " + PORT, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public MspEngineStandIn getEngine() {
        return engine;
    }

    @Override
    public void onDestroy() {
        engine.stop();
        super.onDestroy();
    }
}
