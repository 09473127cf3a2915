package com.briderex.android.bonnbaskets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Explains the games. However it is left, it returns RESULT_TUTORIAL_DONE, on which MainActivity
 * starts the login.
 */
public class TutorialActivity extends AppCompatActivity {

    public static final int RESULT_TUTORIAL_DONE = 187;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setResult(RESULT_TUTORIAL_DONE);
        findViewById(R.id.btn_tutorial_start).setOnClickListener(v -> finish());
    }
}
