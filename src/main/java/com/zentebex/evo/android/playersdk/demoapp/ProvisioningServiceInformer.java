/*
 * Screen that tells the user the master configuration could not be loaded and offers two ways out.
 * Retry only closes the screen. Create-default sets ApplicationState's default-config-needed flag
 * and then closes; neither button starts a download itself.
 */
package com.zentebex.evo.android.playersdk.demoapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ProvisioningServiceInformer extends AppCompatActivity {

    TextView reason_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning_service_informer);

        reason_tv = (TextView)findViewById(R.id.provisioning_service_reason_id);
        reason_tv.setText(R.string.could_not_load_master_config);

        Button retry_button = (Button)findViewById(R.id.provisioning_service_informer_button_id);
        Button create_default_config_file_button = (Button)findViewById(R.id.provisioning_service_informer_create_default_config_button_id);

        retry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        create_default_config_file_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is only set here; the screen closes straight after, and what the flag
                // causes is left to ApplicationState.
                ApplicationState.instance(null).setDefaultConfigNeeded(true);
                finish();
            }
        });
    }

}
