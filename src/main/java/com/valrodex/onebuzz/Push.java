/*
 * Registers this install's Firebase push token with the server once per buzzer token. register
 * checks the token and queues registerNow on a single background thread. registerNow first makes
 * sure Firebase is running: ensureStarted fetches Firebase options from the server and start
 * initializes the app from them. It then waits for the push token, skips pairs already accepted,
 * posts the rest and records each success. All state lives in one SharedPreferences file: sent
 * marks, the last config check time and the saved options JSON that init uses to start Firebase
 * without a network call.
 */
package com.valrodex.onebuzz;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Registers this device to receive backup push alerts for each buzzer. */
final class Push {
    private static final String TAG = "OneBuzz";
    private static final String PREFS = "onebuzz_push";
    /**
     * KEY_SENT holds comma-joined "token|hash" marks, KEY_CHECKED a wall-clock time in
     * milliseconds, and KEY_OPTIONS the last "fcm" object as JSON, or an empty string when none is
     * saved.
     */
    private static final String KEY_SENT = "sent";
    private static final String KEY_CHECKED = "checked";
    private static final String KEY_OPTIONS = "options";
    /**
     * 6 h × 3,600 s × 1,000 ms = 21,600,000.
     */
    private static final long RECHECK_MS = 21_600_000L; // 6 hours
    /**
     * One worker thread means queued registrations run one at a time, so two config fetches or
     * token posts never overlap.
     */
    private static final ExecutorService WORK =
            Executors.newSingleThreadExecutor();

    private Push() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Starts Firebase from the saved options, if any. */
    static void init(Context context) {
        String saved = prefs(context).getString(KEY_OPTIONS, "");
        if (saved == null || saved.isEmpty()) {
            return;
        }
        try {
            start(context, new JSONObject(saved));
        } catch (JSONException | RuntimeException e) {
            Log.w(TAG, "Firebase did not start", e);
        }
    }

    private static boolean start(Context context, JSONObject j) {
        // If any FirebaseApp already exists, the options passed in are not compared with it and
        // the call reports success.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return true; // already up
        }
        String appId = j.optString("app_id", "");
        String apiKey = j.optString("api_key", "");
        String projectId = j.optString("project_id", "");
        String senderId = j.optString("sender_id", "");
        // The sender id is not required and is passed to the builder even when empty.
        if (appId.isEmpty() || apiKey.isEmpty() || projectId.isEmpty()) {
            return false;
        }
        FirebaseApp.initializeApp(context.getApplicationContext(),
                new FirebaseOptions.Builder()
                        .setApplicationId(appId)
                        .setApiKey(apiKey)
                        .setProjectId(projectId)
                        .setGcmSenderId(senderId)
                        .build());
        return true;
    }

    private static boolean ensureStarted(Context context, String appToken) {
        SharedPreferences p = prefs(context);
        boolean up = !FirebaseApp.getApps(context).isEmpty();
        long lastCheck = p.getLong(KEY_CHECKED, 0L);
        // The network is skipped only when Firebase is up and the last check is under 6 hours old;
        // for example, up and checked 5 hours ago returns true at once.
        if (up && System.currentTimeMillis() - lastCheck < RECHECK_MS) {
            return true;
        }
        Net.Result r = Net.request("GET",
                Config.API_URL + "app/push-config.php",
                null, null, appToken);
        if (!r.ok()) {
            // On a failed request the answer is just whether Firebase was already running.
            return !FirebaseApp.getApps(context).isEmpty();
        }
        JSONObject fcm = r.data() == null ? null
                : r.data().optJSONObject("fcm");
        // The time and options are saved before starting, even when "fcm" is absent; the saved
        // options are then cleared so init will not start Firebase on the next launch.
        p.edit().putLong(KEY_CHECKED, System.currentTimeMillis())
                .putString(KEY_OPTIONS, fcm == null ? "" : fcm.toString())
                .apply();
        if (fcm == null) {
            return false;
        }
        try {
            return start(context, fcm);
        } catch (RuntimeException e) {
            Log.w(TAG, "Firebase did not start", e);
            return false;
        }
    }

    /** Fetch this install's push token and register it for one buzzer. */
    static void register(Context context, String token, String appToken) {
        if (!Config.validToken(token)) {
            return;
        }
        final Context app = context.getApplicationContext();
        // The application context is captured so the queued task holds no shorter-lived context.
        WORK.execute(() -> registerNow(app, token, appToken));
    }

    private static void registerNow(Context context, String token,
            String appToken) {
        try {
            if (!ensureStarted(context, appToken)) {
                return; // Firebase not available
            }
            // Blocks the worker for up to 20 seconds; a timeout or failure throws and is logged
            // below.
            String push = Tasks.await(
                    FirebaseMessaging.getInstance().getToken(),
                    20, TimeUnit.SECONDS);
            if (push == null || push.isEmpty()) {
                return;
            }
            // A mark such as "abc|12345" ties the buzzer token to the push token's hash. Wrapping
            // both sides in commas matches whole entries only, so "ab|1" is not found inside
            // ",xab|1,".
            String mark = token + "|" + push.hashCode();
            String sent = prefs(context).getString(KEY_SENT, "");
            if (sent != null && ("," + sent + ",").contains("," + mark + ",")) {
                return;
            }
            JSONObject body = new JSONObject();
            body.put("platform", "android");
            body.put("push_token", push);
            Net.Result r = Net.request("POST",
                    Config.API_URL + "buzzer/app-push.php",
                    token, body, appToken);
            // Only accepted posts are remembered, so a failed one is tried again on the next
            // register.
            if (r.ok()) {
                remember(context, mark);
            }
        } catch (Exception e) {
            Log.w(TAG, "Firebase token not sent", e);
        }
    }

    /** Keep a small list of pairs that were already accepted once. */
    private static synchronized void remember(Context context, String mark) {
        String saved = prefs(context).getString(KEY_SENT, "");
        String[] a = saved == null || saved.isEmpty()
                ? new String[0] : saved.split(",");
        StringBuilder kept = new StringBuilder();
        for (int i = Math.max(0, a.length - 20); i < a.length; i++) {
            kept.append(a[i]).append(',');
        }
        kept.append(mark);
        prefs(context).edit().putString(KEY_SENT, kept.toString()).apply();
    }

    /** The token rotated: send it for every saved buzzer again. */
    static void tokenChanged(Context context) {
        // Clearing first ensures no earlier mark suppresses the re-send.
        prefs(context).edit().remove(KEY_SENT).apply();
        String appToken = Net.appToken(context);
        // Each call queues onto the same worker, so the buzzers register one after another.
        for (String token : BuzzerService.savedTokens(context)) {
            register(context, token, appToken);
        }
    }
}
