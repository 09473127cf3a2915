/*
 * Initializes the EVO core library once, when the process's Application object is created.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.app.Application;

import com.zentebex.evo.android.coresdk.EVO;

public class EVODemoApplication extends Application {



    @Override
    public void onCreate() {
        super.onCreate();
        EVO.init(this);
    }


}
