package com.zentebex.evo.android.playersdk.demoapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Shows the multi-view fragment under the configuration name "BigScreen_MultiView", fixed to two
 * views.
 */
public class BigScreen extends AppCompatActivity {

    private FragmentMultiViewConfiguration config;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_screen);

        //pass some arguments to our fragment using a Bundle object
        Bundle bundle = new Bundle();
        // The fragment looks up its configuration by this name, so it must match the key used
        // below.
        bundle.putString("fragmentConfigurationName","BigScreen_MultiView");
        //get the Fragment identified in the XML file by the ID specified
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f=fragmentManager.findFragmentById(R.id.bigscreen_fragment);
        //passing the arguments to the Fragment
        f.setArguments(bundle);

        config=ApplicationState.instance(getApplicationContext()).getFragmentConfiguration("BigScreen_MultiView");
        // A missing configuration gets defaults and is stored, so later lookups find it.
        if(config==null)config=new FragmentMultiViewConfiguration();
        //changing the number of views
        config.setNumberOfView(2);
        ApplicationState.instance(getApplicationContext()).addFragmentConfiguration("BigScreen_MultiView",config);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing the shared state here makes the next instance() call start over.
        ApplicationState.instance(null).onDestroy();
        super.onDestroy();


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("foo"," foo big screen ");
    }

    public void onEvoProfileSelected(String evoProfile){

        Log.d("foo", "Profile Selected "+ evoProfile);
        // Sets the profile on the main activity's configuration, not on this screen's, once it is stored.
        FragmentMultiViewConfiguration mainConfig = ApplicationState.instance(null).getFragmentConfiguration("MainActivity_MultiView");
        if (mainConfig != null) mainConfig.setEvoProfile(evoProfile);
    }

    @Override
    public void onStop() {
        super.onStop();

        ApplicationState.instance(null).onStop();

    }
}
