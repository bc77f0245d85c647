package com.fenlevio.fenlevio.activities;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

/**
 * Application class that keeps a global state of the app in which
 * the current foreground state is maintained.
 */
public class FenlevioApplication extends MultiDexApplication {
    /**
     * holds a global state for if the app is in foreground or background
     */
    public boolean resumed = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // registers observers to maintain the global value
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // True only between ON_RESUME and the next process event; ON_PAUSE, ON_STOP or any
                // other event sets it back to false.
                FenlevioApplication.this.resumed = (event == Lifecycle.Event.ON_RESUME);
            }
        });
    }
}
