// Stand-in for the Mapbox Maps SDK's MapView (the served one needs its native GL renderer): a plain view that hands
// out its MapboxMap and turns touches into its gestures with the served mapbox-android-gestures; it draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap = new MapboxMap();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AndroidGesturesManager gesturesManager;
    private boolean created;
    private boolean destroyed;

    public MapView(@NonNull Context context) {
        this(context, null);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        gesturesManager = new AndroidGesturesManager(context);
        // Every gesture here runs whatever the map's UiSettings say, whereas the SDK skips the
        // gestures its UI settings turn off.
        gesturesManager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                boolean handled = false;
                for (MapboxMap.OnMapClickListener listener : mapboxMap.mapClickListeners) {
                    handled |= listener.onMapClick(mapboxMap.fromScreenOffset(
                            event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f));
                }
                return handled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Listeners hear of the fling but the camera does not move, unlike the SDK, which
                // animates the camera along the fling's velocity.
                for (MapboxMap.OnFlingListener listener : mapboxMap.flingListeners) {
                    listener.onFling();
                }
                return true;
            }
        });
        gesturesManager.setMoveGestureListener(new MoveGestureDetector.SimpleOnMoveGestureListener() {
            @Override
            public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                mapboxMap.moveBy(distanceX, distanceY);
                for (MapboxMap.OnScrollListener listener : mapboxMap.scrollListeners) {
                    listener.onScroll();
                }
                return true;
            }
        });
        gesturesManager.setRotateGestureListener(new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                for (MapboxMap.OnRotateListener listener : mapboxMap.rotateListeners) {
                    listener.onRotateBegin(detector);
                }
                return true;
            }

            @Override
            public boolean onRotate(RotateGestureDetector detector, float rotationDegreesSinceLast, float rotationDegreesSinceFirst) {
                mapboxMap.rotateBy(rotationDegreesSinceLast);
                for (MapboxMap.OnRotateListener listener : mapboxMap.rotateListeners) {
                    listener.onRotate(detector);
                }
                return true;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector, float velocityX, float velocityY, float angularVelocity) {
                for (MapboxMap.OnRotateListener listener : mapboxMap.rotateListeners) {
                    listener.onRotateEnd(detector);
                }
            }
        });
        gesturesManager.setStandardScaleGestureListener(new StandardScaleGestureDetector.StandardOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(StandardScaleGestureDetector detector) {
                for (MapboxMap.OnScaleListener listener : mapboxMap.scaleListeners) {
                    listener.onScaleBegin(detector);
                }
                return true;
            }

            @Override
            public boolean onScale(StandardScaleGestureDetector detector) {
                // Zooms about the view's centre rather than about the pinch's focal point, which
                // the SDK uses.
                mapboxMap.zoomBy(detector.getScaleFactor());
                for (MapboxMap.OnScaleListener listener : mapboxMap.scaleListeners) {
                    listener.onScale(detector);
                }
                return true;
            }

            @Override
            public void onScaleEnd(StandardScaleGestureDetector detector, float velocityX, float velocityY) {
                for (MapboxMap.OnScaleListener listener : mapboxMap.scaleListeners) {
                    listener.onScaleEnd(detector);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gesturesManager.onTouchEvent(event);
        return true;
    }

    /** The map is handed out, on the main looper, once onCreate has run and until onDestroy. */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (created) {
            handler.post(this::deliverMap);
        }
    }

    private void deliverMap() {
        while (!destroyed && !pendingCallbacks.isEmpty()) {
            pendingCallbacks.remove(0).onMapReady(mapboxMap);
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        created = true;
        handler.post(this::deliverMap);
    }

    /**
     * This and the lifecycle calls after it, except onDestroy, do nothing here, while the SDK's
     * map view uses them to run and stop its renderer and to save the camera.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
    }
}
