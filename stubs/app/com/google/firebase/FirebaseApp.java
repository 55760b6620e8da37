/*
 * Stand-in for Firebase, the push service, which needs Google Play services and Google's servers.
 * Only the members that OneBuzz calls. One app per process, and a process here is one
 * Application instance.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseApp {
    private static final Map<Context, FirebaseApp> APPS = new WeakHashMap<>();
    private static volatile FirebaseApp last;

    private final Context context;
    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Firebase's getApps lists every app in the process, whatever context it is given; this stub
     * keys apps by application context and lists at most one.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        FirebaseApp app = APPS.get(context.getApplicationContext());
        return app == null ? Collections.emptyList() : new ArrayList<>(Collections.singletonList(app));
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        Context process = context.getApplicationContext();
        if (APPS.containsKey(process)) {
            throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
        }
        FirebaseApp app = new FirebaseApp(process);
        APPS.put(process, app);
        last = app;
        return app;
    }

    /** The default app of the running process; throws like Firebase when there is none. */
    public static FirebaseApp getInstance() {
        FirebaseApp app = last;
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
