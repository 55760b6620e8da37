/*
 * Calls Push.init once per process start, before any activity is created.
 */
package com.valrodex.onebuzz;

import android.app.Application;

public class OneBuzzApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Follows super.onCreate, as Application subclasses must call it first.
        Push.init(this);
    }
}
