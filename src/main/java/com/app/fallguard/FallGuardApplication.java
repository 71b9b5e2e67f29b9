/*
 * Application subclass that sets up Firebase and the image loader once per process, before any
 * screen starts. It also shares one lazily created Volley queue through the static instance.
 */
package com.app.fallguard;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Starts Firebase and Universal Image Loader, and holds the app-wide Volley queue.
 */
public class FallGuardApplication extends Application {

    private static FallGuardApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so getInstance works for any code that runs after onCreate.
        instance = this;
        FirebaseApp.initializeApp(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static FallGuardApplication getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Built on the first request rather than at startup. It uses the application context so
        // the queue never holds an activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
