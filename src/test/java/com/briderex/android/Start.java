package com.briderex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: opens a launcher activity under Robolectric with the app's real Application, with the stand-in servers
 * running, lets the main looper run, prints the screen's visible texts and writes a PNG of it under target/.
 * Not part of the default test run: {@code mvn -B test -Dtest=Start -Dstart.activity=<launcher class>}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String launcher = System.getProperty("start.activity", "com.briderex.android.bonnbaskets.MainActivity");
        long seconds = Long.getLong("start.seconds", 15);

        // the stand-in servers
        com.briderex.android.server.SocketRelay relay = new com.briderex.android.server.SocketRelay(0).start();
        new com.briderex.android.backend.GameBackend(relay.getUrl()).start();
        new io.pellatro.server.IndoorMapApiServer(org.robolectric.RuntimeEnvironment.getApplication().getString(com.briderex.android.bonnbaskets.R.string.pellatro_server_host),
                org.robolectric.RuntimeEnvironment.getApplication().getString(com.briderex.android.bonnbaskets.R.string.pellatro_api_key)).start();
        new com.zentebex.evo.orchestrator.OrchestratorStandIn(8090, 100).start();

        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
        // An activity that the launcher opens for a result at once (the fan app's tutorial) is left with back, and
        // its result goes back to the launcher, as a user would do.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (opened != null && opened.intent.getComponent() != null) {
            Activity child = Robolectric.buildActivity(Class.forName(opened.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), opened.intent).setup().get();
            child.onBackPressed();
            shadowOf(activity).receiveResult(opened.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Visible texts of " + launcher + ":");
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
