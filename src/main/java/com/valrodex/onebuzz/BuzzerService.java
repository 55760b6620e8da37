/*
 * Runs a foreground Android service that watches up to eight order buzzers. It polls a web API for
 * each buzzer's status, rings with looping alarm audio and vibration while an order is ready, and
 * posts notifications for ready, closed and test alerts. Work is split over three threads: the
 * main thread takes start commands and stops the service, a worker HandlerThread owns the buzzer
 * map, sound and notifications, and a network HandlerThread makes the blocking requests and posts
 * each answer back to the worker. Poll results and action answers go through apply into refresh,
 * which rebuilds the alert list the pager screen reads, starts or stops the sound and reposts the
 * status notification. The watch list and finished tokens persist in SharedPreferences, and the
 * service stops itself once nothing is watched, no test runs and no command is pending.
 */
package com.valrodex.onebuzz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OneBuzz pager runtime.
 *
 * A foreground service polls the status of each watched buzzer, plays the sound and vibration
 * when an order is ready, and posts a per-buzzer full-screen notification that opens the
 * lock-screen pager (AlertActivity).
 *
 * The watched-buzzer list is saved in SharedPreferences, so a restarted service can pick up
 * tokens, codes, venue, status and which events were already answered.
 */
public class BuzzerService extends Service {

    // ---- Intent actions ----
    static final String ACTION_WATCH = "com.valrodex.onebuzz.WATCH";
    /**
     * Start commands carry one of these actions; handle treats a null or unknown action as a poll.
     */
    static final String ACTION_POLL = "com.valrodex.onebuzz.POLL";
    static final String ACTION_SILENCE = "com.valrodex.onebuzz.SILENCE";
    static final String ACTION_DISMISSED = "com.valrodex.onebuzz.DISMISSED";
    static final String ACTION_COMING = "com.valrodex.onebuzz.COMING";
    static final String ACTION_STOP = "com.valrodex.onebuzz.STOP";
    static final String ACTION_UNWATCH_ALL = "com.valrodex.onebuzz.UNWATCH_ALL";
    static final String ACTION_TEST = "com.valrodex.onebuzz.TEST";

    /**
     * These extras are read by handle; an event of 0 or below is never attached, so a missing
     * extra reads back as 0.
     */
    static final String EXTRA_TOKEN = "com.valrodex.onebuzz.TOKEN";
    static final String EXTRA_EVENT = "com.valrodex.onebuzz.EVENT";

    /** Synthetic buzzer token used by the Test Ring. */
    static final String TEST_TOKEN = "test";

    // ---- Notification channels ----
    static final String CH_READY = "onebuzz_ready";
    static final String CH_WATCH = "onebuzz_watch";
    static final String CH_INFO = "onebuzz_info";

    /**
     * The fixed IDs 1 and 2, plus ID_SERVICE + 2 (3) for the stopped-watching notice, all sit
     * below the per-buzzer range that starts at 1000, so they cannot collide with it.
     */
    private static final int ID_SERVICE = 1;
    private static final int ID_TEST = 2;
    // Per-buzzer ready notifications are 1000 + (hash & 0x7fff).

    private static final String KEY_BUZZERS = "buzzers";
    /**
     * Holds a comma-separated list of tokens whose sessions ended, oldest first. isFinished reads
     * it, and dropBuzzer trims it to MAX_FINISHED entries.
     */
    private static final String KEY_FINISHED = "finished";
    private static final int MAX_FINISHED = 30;
    private static final String P = "com.valrodex.onebuzz.";

    // Vibration: 700ms on, 250ms off, 700ms on, 250ms off, 1s on, 1.2s off.
    private static final long[] VIBRATION = {0, 700, 250, 700, 250, 1000, 1200};

    private static final String TAG = "OneBuzz";

    /**
     * Set in onCreate and cleared in onDestroy. send uses it to choose between a plain and a
     * foreground start, and updateForeground skips reposting once it is false.
     */
    private static volatile boolean running;
    // Read by AlertActivity; written by the worker thread and on destroy.
    private static volatile List<Alert> current = Collections.emptyList();

    /** Whether the service is up. Written by onCreate/onDestroy. */
    static boolean isRunning() {
        return running;
    }

    /** The alerts the screen may show. Updated on the worker thread. */
    static List<Alert> alerts() {
        return current;
    }

    // The screen's listener, called on the main thread when the alerts change.
    private static volatile Runnable listener;

    static void setListener(Runnable run) {
        // Only one screen listener is kept; setting a new one replaces the old.
        listener = run;
    }

    /** Clears the listener only if it has not been replaced by another one. */
    static void clearListener(Runnable run) {
        if (listener == run) listener = null;
    }

    /** Whether the token is in the saved list of finished buzzers. */
    static boolean isFinished(Context context, String token) {
        String saved = context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_FINISHED, "");
        // Wrapping both sides in commas matches whole entries only: with saved "abc,x", token "ab"
        // gives ",abc,x," which does not contain ",ab,".
        return token != null && saved != null && ("," + saved + ",").contains("," + token + ",");
    }

    /** Whether a non-empty buzzer list is saved. */
    static boolean hasSavedBuzzers(Context context) {
        String saved = context.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_BUZZERS, "[]");
        // An empty list is saved as the two-character "[]", so any longer string counts as at
        // least one buzzer, even one that would not parse.
        return saved != null && saved.length() > 2;
    }

    /** Saved tokens in persistence order. */
    static List<String> savedTokens(Context context) {
        // Entries that are not objects, or whose token fails Config.validToken, are skipped; an
        // unparsable list yields an empty result.
        List<String> out = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(context.getSharedPreferences(PREFS, MODE_PRIVATE)
                    .getString(KEY_BUZZERS, "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                String token = item == null ? null : item.optString("t", "");
                if (Config.validToken(token)) out.add(token);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Sends a command to the service, starting it when it is not already running.
     * Returns false when the service could not be started.
     */
    static boolean send(Context context, String action, String token, int eventId) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, BuzzerService.class).setAction(action);
        if (token != null) intent.putExtra(EXTRA_TOKEN, token);
        // Only positive event IDs are attached, matching handle's default of 0.
        if (eventId > 0) intent.putExtra(EXTRA_EVENT, eventId);
        try {
            // A plain start is used while the service is up. Otherwise it is started as a
            // foreground service, which onStartCommand honours by calling startForeground before
            // any other work.
            if (running) app.startService(intent); else app.startForegroundService(intent);
            return true;
        } catch (RuntimeException first) {
            // One retry as a foreground service start.
            try {
                app.startForegroundService(intent);
                return true;
            } catch (RuntimeException second) {
                Log.w(TAG, "Could not reach the pager service", second);
                return false;
            }
        }
    }

    /** Whether notifications are enabled and the ready channel is not blocked. */
    static boolean notificationsAllowed(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Returns false when the app's notifications are turned off entirely.
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        NotificationChannel ready = nm.getNotificationChannel(CH_READY);
        // A ready channel that has not been created yet is treated as allowed.
        return ready == null || ready.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Creates the notification channels. Safe to call repeatedly. */
    static void createChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // High importance lets ready alerts appear as heads-up notifications.
        NotificationChannel ready = new NotificationChannel(CH_READY,
                "Food is ready",
                NotificationManager.IMPORTANCE_HIGH);
        ready.setDescription("Rings like a pager when your order is ready.");
        ready.setSound(null, null); // the service plays the sound itself
        ready.enableVibration(false);
        ready.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ready.setShowBadge(true);

        // Low importance keeps the ongoing status notification silent.
        NotificationChannel watch = new NotificationChannel(CH_WATCH,
                "Waiting for your order",
                NotificationManager.IMPORTANCE_LOW);
        watch.setDescription("Shows that OneBuzz is watching your buzzer.");
        watch.setShowBadge(false);

        NotificationChannel info = new NotificationChannel(CH_INFO,
                "Order updates",
                NotificationManager.IMPORTANCE_LOW);
        info.setDescription("Order collected or cancelled.");
        info.setShowBadge(false);

        // Creating a channel that already exists keeps the user's own settings for it, so repeated
        // calls change nothing the user chose.
        nm.createNotificationChannels(Arrays.asList(watch, ready, info));
    }

    // ---- Worker ----
    private HandlerThread thread;
    /**
     * Handler on the worker thread. The buzzer map, sound, test state and polling flags are read
     * and written only through it.
     */
    private Handler worker;
    /**
     * Main-thread handler, used to call the screen listener and to stop the service.
     */
    private Handler main;
    /**
     * Counts start commands received in onStartCommand whose handle call has not finished yet.
     * maybeStop refuses to stop while it is above zero.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Start ID of the newest command. It is passed to stopSelfResult so that a later start keeps
     * the service alive.
     */
    private volatile int lastStartId;
    /**
     * Last title and text posted on the status notification. buildForeground reads them, and
     * updateForeground compares new values against them.
     */
    private volatile String fgTitle = "OneBuzz";
    private volatile String fgText = "Connecting to your buzzer…";
    // Also shown by the foreground notification, compared by updateForeground to decide
    // whether it has to be reposted.
    private volatile String fgToken;
    /**
     * Whether the posted status notification offers the Stop watching action.
     */
    private volatile boolean fgHasBuzzers;
    // Whether the saved buzzer list has been read.
    private boolean loaded;

    // ---- Sound (worker thread only) ----
    private MediaPlayer player;
    /**
     * Fetched once through Compat and reused, so stopSound cancels the same vibrator that started.
     */
    private Vibrator vibrator;
    /**
     * Held from startSound until stopSound so that the same request can be abandoned.
     */
    private AudioFocusRequest focus;
    /**
     * Mirrors whether sound and vibration were started, so setRinging acts only on a change.
     */
    private boolean sounding;

    // ---- Test Ring ----
    private boolean testPending;
    /**
     * Wall-clock end of a running test ring, or 0 when no test rings; testPending covers the
     * five-second wait before it starts.
     */
    private long testUntil;

    // ---- Network is blocking, so polls and action delivery run here, never on the worker ----
    private HandlerThread netThread;
    private Handler net;
    /**
     * Value from Net.appToken, passed with every request and push registration.
     */
    private String userAgent;

    // ---- Polling state (worker thread only) ----
    private boolean polling;
    /**
     * Set when a poll is asked for while one is in flight, so finishPoll starts the next one at
     * once instead of waiting for the timer.
     */
    private boolean pollQueued;

    // ---- Watch-list persistence ----
    private String lastSaved = "";

    // ---- Keeps the CPU awake while watching ----
    private PowerManager.WakeLock wake;

    /**
     * Insertion order lets watch evict the oldest added buzzer and keeps the status notification's
     * buzzer order steady. Each key equals its Buzzer.token.
     */
    private final LinkedHashMap<String, Buzzer> buzzers = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        main = new Handler(Looper.getMainLooper());
        thread = new HandlerThread("onebuzz-pager");
        thread.start();
        // All buzzer work runs on this looper; onDestroy quits the thread.
        worker = new Handler(thread.getLooper());
        // Network gets its own thread so requests and action retries never stall ringing.
        netThread = new HandlerThread("onebuzz-net");
        netThread.start();
        net = new Handler(netThread.getLooper());
        // The notification manager is fetched before any worker task can post or cancel through
        // it.
        nm = getSystemService(NotificationManager.class);
        createChannels(this);
        userAgent = Net.appToken(this);

        // Held for the service's lifetime, at most two hours past its start or the latest watch.
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm != null) {
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OneBuzz:pager");
            // Not reference counted, so the single release in onDestroy frees it however often it
            // was acquired.
            wake.setReferenceCounted(false);
            wake.acquire(MAX_WATCH_MS);
        }

        // Load the saved buzzers on the worker thread.
        worker.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted on the main thread before handle is posted, so a maybeStop on the worker cannot
        // stop the service between this start and its handling.
        pending.incrementAndGet();
        lastStartId = startId;

        // Every start promotes the service to the foreground before any asynchronous work.
        try {
            Compat.startForeground(this, ID_SERVICE, buildForeground());
        } catch (RuntimeException e) {
            // The foreground start was refused: stop instead of crashing.
            Log.w(TAG, "Could not start the pager in the foreground", e);
            // Undoes the count for a command that will never reach handle.
            pending.decrementAndGet();
            // A system restart has no intent; tell the user when buzzers were saved.
            if (intent == null && hasSavedBuzzers(this)) postStoppedWatching();
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        worker.post(new Runnable() {
            @Override
            public void run() {
                // The intent may be null after a sticky restart; handle then runs a poll.
                handle(intent);
            }
        });
        // Sticky: after a restart the saved buzzer list is loaded again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that updateForeground, which may still run on the worker, no longer
        // reposts the status notification.
        running = false;
        // The pager screen sees an empty list and is told through its listener.
        current = Collections.emptyList();
        main.post(notifyListener);
        // Drops queued polls, test callbacks and action retries before one last task turns the
        // sound off. quitSafely still runs that task because it is already due.
        worker.removeCallbacksAndMessages(null);
        worker.post(new Runnable() {
            @Override
            public void run() {
                setRinging(false);
            }
        });
        thread.quitSafely();
        netThread.quitSafely();
        // Released only if still held, since the timed acquire may already have run out.
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void handle(Intent intent) {
        try {
            if (!loaded) load();
            String action = intent == null ? null : intent.getAction();
            String token = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
            int eventId = intent == null ? 0 : intent.getIntExtra(EXTRA_EVENT, 0);
            // A sticky restart delivers no intent, so it is handled as a poll that resumes the
            // loaded buzzers.
            if (action == null) action = ACTION_POLL;

            switch (action) {
                case ACTION_WATCH:
                    watch(token);
                    // Polls at once so that a newly watched buzzer shows its status without
                    // waiting for the timer.
                    pollNow();
                    break;
                case ACTION_TEST:
                    startTest();
                    break;
                case ACTION_SILENCE:
                    // Silence only mutes the alert on this device; no request is sent to the
                    // server.
                    respond(token, eventId, null);
                    break;
                case ACTION_COMING:
                    respond(token, eventId, "buzzer/coming.php");
                    break;
                case ACTION_STOP:
                case ACTION_DISMISSED:
                    // A dismissed alert is handled exactly like pressing "Stop buzzing".
                    respond(token, eventId, "buzzer/stop.php");
                    break;
                case ACTION_UNWATCH_ALL:
                    unwatchAll();
                    break;
                case ACTION_POLL:
                default:
                    pollNow();
                    break;
            }
        } catch (RuntimeException e) {
            // One bad command must not stop the worker watching buzzers.
            Log.w(TAG, "Pager command failed", e);
        } finally {
            // Runs even after a failed command, so the counter matches the increment in
            // onStartCommand and the service can still stop.
            pending.decrementAndGet();
            maybeStop();
        }
    }

    // ---- Commands ----

    private void watch(String token) {
        // Invalid tokens are ignored, so nothing is saved or registered for them.
        if (!Config.validToken(token)) return;
        // A token already watched keeps its place in the map and only gets a fresh addedAt.
        Buzzer buzzer = buzzers.get(token);
        if (buzzer == null) {
            // Evict the oldest buzzers to make room for the new one.
            while (buzzers.size() >= MAX_BUZZERS) dropBuzzer(
                    buzzers.values().iterator().next(), false, false);
            // With MAX_BUZZERS at 8, adding a ninth token first drops the earliest inserted one,
            // with no closed notice and without marking it finished.
            buzzer = new Buzzer(token);
            buzzers.put(token, buzzer);
        }
        buzzer.addedAt = System.currentTimeMillis();
        // The wake lock's two hours start again with it.
        if (wake != null) wake.acquire(MAX_WATCH_MS);
        // Removes the stopped-watching notice (ID 3) now that a buzzer is watched again.
        nm.cancel(ID_SERVICE + 2);
        save();
        // Register for pushes about this buzzer.
        Push.register(this, token, userAgent);
    }

    private void respond(String token, int eventId, String endpoint) {
        // The Test Ring is answered only by ending the test; no server call is made for it.
        if (TEST_TOKEN.equals(token)) {
            stopTest();
            return;
        }
        if (!Config.validToken(token)) return;
        Buzzer buzzer = buzzers.get(token);
        if (buzzer != null) {
            // Suppress locally and immediately: the next poll may be seconds away.
            if (eventId <= 0) eventId = buzzer.eventId;
            if (eventId > 0) buzzer.stopped.add(eventId);
            // Clearing alertActive makes refresh stop the ring and cancel the ready notification.
            // The stopped set keeps apply from turning the alert back on for this event.
            buzzer.alertActive = false;
            refresh();
        }
        // The request is still sent for a token that is not in the map, with the event as given.
        if (endpoint != null) sendAction(token, eventId, endpoint, 0);
    }

    private void sendAction(final String token, final int eventId,
                            final String endpoint, final int attempt) {
        final JSONObject body = new JSONObject();
        // JSONObject.NULL serialises as a JSON null rather than dropping the key.
        try {
            // A missing event is sent as an explicit JSON null.
            body.put("event_id", eventId > 0 ? eventId : JSONObject.NULL);
        } catch (JSONException ignored) {
        }
        // The request runs on the network thread, and its result is handled back on the worker,
        // where the buzzer map may be touched.
        net.post(new Runnable() {
            @Override
            public void run() {
                final Net.Result result = Net.request("POST",
                        Config.API_URL + endpoint, token, body, userAgent);
                worker.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onActionResult(token, eventId, endpoint, attempt, result);
                        } catch (RuntimeException e) {
                            Log.w(TAG, "Could not handle the answer", e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker with the answer to sendAction. Retries wait 2000 ms shifted left by the
     * attempt, capped at 30 s. Attempts 0 to 5 wait 2, 4, 8, 16, 30 and 30 seconds, so at most
     * seven requests go out. Any other failure is dropped, and the local suppression from respond
     * stays in place.
     */
    private void onActionResult(String token, int eventId, String endpoint,
                                int attempt, Net.Result result) {
        Buzzer buzzer = buzzers.get(token);
        // A successful answer may carry fresh status data, which goes through apply just like a
        // poll result.
        if (result.ok()) {
            if (buzzer != null) apply(buzzer, result.data());
            refresh();
            maybeStop();
        } else if ("BUZZER_NOT_FOUND".equals(result.errorCode)) {
            // A buzzer unknown to the server is dropped and marked finished, with no closed
            // notice.
            if (buzzer != null) dropBuzzer(buzzer, false, true);
            refresh();
            maybeStop();
        } else if (result.retryable() && attempt < 6) {
            // Retryable failures are sent again with capped backoff.
            worker.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAction(token, eventId, endpoint, attempt + 1);
                }
            }, Math.min(2000L << attempt, 30000L));
        }
    }

    private void unwatchAll() {
        // Iterates over a copy because dropBuzzer removes entries from the map.
        for (Buzzer buzzer : new ArrayList<>(buzzers.values())) {
            dropBuzzer(buzzer, false, false);
        }
        // End a running test too.
        stopTest();
        // Refresh stops the sound and clears the alert list now that nothing is watched.
        refresh();
    }

    // ---- Polling ----

    private void pollNow() {
        // Any timed poll is cancelled so that at most one pollTask is queued.
        worker.removeCallbacks(pollTask);
        if (polling) {
            // A poll already in flight picks this request up through pollQueued in finishPoll.
            pollQueued = true;
            return;
        }
        worker.post(pollTask);
    }

    /** Worker thread. Snapshots the tokens, hands them to the network thread, then reassembles. */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try {
                startPoll();
            } catch (RuntimeException e) {
                // A throw mid-poll must not silently end polling for every remaining buzzer.
                Log.w(TAG, "Status check failed", e);
                // Reset so that the next poll is not seen as in flight; the retry then follows
                // after the normal interval.
                polling = false;
                if (!buzzers.isEmpty()) worker.postDelayed(pollTask, POLL_MS);
            }
        }
    };

    /**
     * Polls run every 3 s, or every 6 s once the oldest buzzer is over 20 minutes old. Buzzers
     * older than two hours are dropped, and the same two hours bound the wake lock.
     */
    private static final long POLL_MS = 3_000;
    private static final long POLL_SLOW_MS = 6_000;
    private static final long SLOW_AFTER_MS = 20 * 60 * 1000L;
    private static final long MAX_WATCH_MS = 2 * 60 * 60 * 1000L;
    /** How long one ring may sound. */
    private static final long MAX_RING_MS = 5 * 60 * 1000L;
    private static final int MAX_BUZZERS = 8;
    /**
     * The test rings for 10 s, starting 5 s after it is requested. The 100 ms slack lets testEnd
     * run after testUntil has passed.
     */
    private static final long TEST_RING_MS = 10_000L;
    private static final long TEST_END_SLACK_MS = 100L;
    private static final long TEST_DELAY_MS = 5_000L;

    /**
     * Runs on the worker. The guard repeats pollNow's because timers and finishPoll can also queue
     * pollTask.
     */
    private void startPoll() {
        worker.removeCallbacks(pollTask);
        if (polling) {
            pollQueued = true;
            return;
        }

        long now = System.currentTimeMillis();
        final List<String> tokens = new ArrayList<>();
        for (Buzzer buzzer : new ArrayList<>(buzzers.values())) {
            // A buzzer watched for more than two hours is dropped quietly, neither closed nor
            // marked finished.
            if (now - buzzer.addedAt > MAX_WATCH_MS) {
                dropBuzzer(buzzer, false, false);
                continue;
            }
            tokens.add(buzzer.token);
        }
        // With nothing left to poll, refresh clears any alerts and the service may stop. No timer
        // is set, so polling ends.
        if (tokens.isEmpty()) {
            refresh();
            maybeStop();
            return;
        }

        // Set before the request is posted, and cleared only in finishPoll or in pollTask's catch.
        polling = true;
        pollQueued = false;
        net.post(new Runnable() {
            @Override
            public void run() {
                // Requests run one after another. A slot stays null if its request throws, and the
                // finally still hands every slot back to the worker.
                final Net.Result[] results = new Net.Result[tokens.size()];
                try {
                    for (int i = 0; i < tokens.size(); i++) {
                        results[i] = Net.request("GET",
                                Config.API_URL + "buzzer/status.php",
                                tokens.get(i), null, userAgent);
                    }
                } finally {
                    worker.post(new Runnable() {
                        @Override
                        public void run() {
                            finishPoll(tokens, results);
                        }
                    });
                }
            }
        });
    }

    private void finishPoll(List<String> tokens, Net.Result[] results) {
        // Cleared first so that the poll loop resumes even if applying a result throws.
        polling = false;
        int maxFailures = 0;
        try {
            for (int i = 0; i < tokens.size(); i++) {
                Buzzer buzzer = buzzers.get(tokens.get(i));
                Net.Result result = results[i];
                // A buzzer removed while the requests were in flight is skipped.
                if (buzzer == null) continue;
                if (result == null || !result.ok() || result.data() == null) {
                    // A closed notice is posted only for a buzzer that apply once saw in an active
                    // session.
                    if (result != null && "BUZZER_NOT_FOUND".equals(result.errorCode)) {
                        // The server no longer knows this buzzer: it is finished.
                        dropBuzzer(buzzer, buzzer.seenActive, true);
                    } else {
                        // Counts failures in a row, which a good result resets to 0. Three or more
                        // switch the status text to the reconnecting warning.
                        buzzer.failures++;
                        maxFailures = Math.max(maxFailures, buzzer.failures);
                    }
                } else {
                    buzzer.failures = 0;
                    apply(buzzer, result.data());
                }
            }
            refresh();
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not apply the status", e);
        }

        // Buzzers may have been dropped above; an empty map ends the loop here.
        if (buzzers.isEmpty()) {
            maybeStop();
            return;
        }
        // A request that arrived during the poll is served at once rather than after the delay.
        if (pollQueued) {
            pollQueued = false;
            worker.post(pollTask);
            return;
        }

        // Poll less often once the oldest buzzer has been watched for twenty minutes,
        // and back off while requests fail.
        long oldest = System.currentTimeMillis();
        for (Buzzer buzzer : buzzers.values()) oldest = Math.min(oldest, buzzer.addedAt);
        long delay = (System.currentTimeMillis() - oldest > SLOW_AFTER_MS) ? POLL_SLOW_MS : POLL_MS;
        // Failures override the speed: POLL_MS shifted by up to 3 gives 6 s after one failure, 12
        // s after two, and 24 s capped to 20 s from three on.
        if (maxFailures != 0) delay = Math.min(POLL_MS << Math.min(maxFailures, 3), 20_000L);
        worker.postDelayed(pollTask, delay);
    }

    /** Returns false when the buzzer's session has ended and it was removed. */
    private boolean apply(Buzzer buzzer, JSONObject data) {
        // A result without data leaves the buzzer as it was.
        if (data == null) return true;
        JSONObject order = data.optJSONObject("order");
        if (order != null) {
            // Missing or null fields keep the previous code, status and business name.
            buzzer.code = str(order, "code", buzzer.code);
            buzzer.status = str(order, "status", buzzer.status);
        }
        JSONObject business = data.optJSONObject("business");
        if (business != null) buzzer.business = str(business, "name", buzzer.business);
        JSONObject location = data.optJSONObject("location");
        // Unlike the other fields, pickup is reset to empty when a location object is present but
        // lacks it.
        if (location != null) buzzer.pickup = str(location, "pickup_point", "");

        // A missing session_active counts as an ended session.
        if (!data.optBoolean("session_active", false)) {
            // Session over: drop the buzzer.
            dropBuzzer(buzzer, buzzer.seenActive, true);
            return false;
        }
        // Remembered so that a later end of session posts the closed notice.
        buzzer.seenActive = true;

        JSONObject event = data.optJSONObject("buzz");
        // Example: with buzz {"event_id": 42} and alert_active true, eventId becomes 42 and number
        // 1. The alert turns on unless 42 was answered through respond. Number defaults to 1
        // within an event and drives the reminder title.
        buzzer.eventId = event == null ? 0 : event.optInt("event_id", 0);
        buzzer.number = event == null ? 0 : event.optInt("number", 1);
        // Rings only for an active event that has not been answered here.
        buzzer.alertActive = data.optBoolean("alert_active", false)
                && buzzer.eventId > 0
                && !buzzer.stopped.contains(buzzer.eventId);
        return true;
    }

    private static String str(JSONObject object, String key, String fallback) {
        // JSON null and missing keys both yield the fallback, so a null from the server never
        // overwrites a known value.
        if (object == null || !object.has(key) || object.isNull(key)) return fallback;
        String value = object.optString(key, fallback);
        return value == null ? fallback : value;
    }

    // ---- Watch-list persistence ----

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void load() {
        // Runs once per service instance; both onCreate's posted task and handle may call it.
        if (loaded) return;
        loaded = true;
        String saved = prefs().getString(KEY_BUZZERS, "[]");
        // Seeding lastSaved with the stored text lets save skip writing an unchanged list.
        lastSaved = saved == null ? "[]" : saved;
        try {
            JSONArray all = new JSONArray(lastSaved);
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                // Invalid entries are skipped, as fromJson returns null for a bad token.
                Buzzer buzzer = item == null ? null : Buzzer.fromJson(item);
                if (buzzer != null) buzzers.put(buzzer.token, buzzer);
            }
        } catch (JSONException corrupt) {
            // A list that cannot be parsed is discarded entirely, so the service starts with
            // nothing watched.
            buzzers.clear();
        }
        // Resumes polling for the restored buzzers.
        if (!buzzers.isEmpty()) pollNow();
    }

    private void save() {
        JSONArray all = new JSONArray();
        try {
            for (Buzzer buzzer : buzzers.values()) all.put(buzzer.toJson());
        } catch (JSONException e) {
            // On failure nothing is written, and the stored list stays as it was.
            return;
        }
        String encoded = all.toString();
        // The encoded text is compared with the last write, so refresh, which calls save on every
        // pass, only writes when a persisted field changed.
        if (encoded.equals(lastSaved)) return;
        lastSaved = encoded;
        prefs().edit().putString(KEY_BUZZERS, encoded).apply();
    }

    private void dropBuzzer(Buzzer buzzer, boolean notifyClosed, boolean markFinished) {
        buzzers.remove(buzzer.token);
        // The ready notification is cancelled before postClosed reuses the same ID for the closed
        // notice.
        nm.cancel(readyId(buzzer.token));
        buzzer.readyShown = false;
        if (notifyClosed) postClosed(buzzer);
        if (markFinished) {
            SharedPreferences store = prefs();
            String saved = store.getString(KEY_FINISHED, "");
            List<String> tokens = new ArrayList<>();
            // Example: saved "a,b,c" with token "b" becomes a, c, b, moving the token to the
            // newest end. Past 30 entries, the oldest are removed from the front.
            if (saved != null && !saved.isEmpty()) tokens.addAll(Arrays.asList(saved.split(",")));
            tokens.remove(buzzer.token);
            tokens.add(buzzer.token);
            while (tokens.size() > MAX_FINISHED) tokens.remove(0);
            StringBuilder out = new StringBuilder();
            for (String token : tokens) {
                if (out.length() > 0) out.append(',');
                out.append(token);
            }
            store.edit().putString(KEY_FINISHED, out.toString()).apply();
        }
        // Persists the shortened watch list after every drop.
        save();
    }

    // ---- Alerting ----

    /** Recomputes what may ring, then rings or posts as needed. Worker thread. */
    private void refresh() {
        long now = System.currentTimeMillis();
        List<Alert> alerts = new ArrayList<>();
        List<Buzzer> justStarted = new ArrayList<>();
        boolean ringing = false;

        for (Buzzer buzzer : buzzers.values()) {
            if (buzzer.alertActive) {
                // A new event starts a new ring; the same event keeps its start time.
                if (buzzer.ringEvent != buzzer.eventId) {
                    buzzer.ringEvent = buzzer.eventId;
                    buzzer.ringStartedAt = now;
                    justStarted.add(buzzer);
                }
                // After MAX_RING_MS of five minutes, the alert stays listed with ringing false,
                // and the sound stops once no other alert rings.
                boolean rings = now - buzzer.ringStartedAt < MAX_RING_MS;
                if (rings) ringing = true;
                alerts.add(new Alert(buzzer.token, buzzer.code, buzzer.business,
                        buzzer.pickup, buzzer.eventId, buzzer.number, false, rings));
            } else if (buzzer.readyShown) {
                // An alert that ended, whether through respond or a poll, has its ready
                // notification removed.
                nm.cancel(readyId(buzzer.token));
                buzzer.readyShown = false;
            }
        }
        if (testUntil > 0) {
            if (now < testUntil) {
                // The test alert is listed after all real alerts and rings until testUntil.
                alerts.add(new Alert(TEST_TOKEN, "", "", "", 0, 1, true, true));
                ringing = true;
            } else {
                // The test has run out.
                endTest();
            }
        }
        // Published as an unmodifiable list, so the screen can read it from the main thread while
        // the worker builds the next one.
        current = Collections.unmodifiableList(alerts);
        main.post(notifyListener);

        // Notifications for new rings are posted before the sound starts.
        for (Buzzer buzzer : justStarted) postReady(buzzer);
        setRinging(ringing);
        // Acknowledge only after the sound has been started.
        for (Buzzer buzzer : justStarted) ackRinging(buzzer);
        // The status text depends on the alerts and test state just computed.
        updateForeground();
        save();
    }

    /** Tells the server the buzzer is ringing. One attempt, the result is ignored. */
    private void ackRinging(Buzzer buzzer) {
        final String token = buzzer.token;
        final JSONObject body = new JSONObject();
        try {
            body.put("event_id", buzzer.eventId);
        } catch (JSONException ignored) {
        }
        // Sent from the network thread. The answer is never read, so a failed request is not
        // retried.
        net.post(new Runnable() {
            @Override
            public void run() {
                Net.request("POST", Config.API_URL + "buzzer/ringing.php",
                        token, body, userAgent);
            }
        });
    }

    private static AudioAttributes alarmAudio() {
        // Alarm usage plays the sound on the alarm stream rather than the media or ring stream.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    private void setRinging(boolean ring) {
        // Repeated calls with the same value do nothing, so refresh can call this on every pass.
        if (ring == sounding) return;
        sounding = ring;
        if (ring) startSound();
        else stopSound();
    }

    private void startSound() {
        AudioAttributes audio = alarmAudio();
        AudioManager am = getSystemService(AudioManager.class);
        if (am != null) {
            try {
                // Transient focus asks other audio to pause or duck while the ring plays.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audio)
                        .build();
                am.requestAudioFocus(focus);
            } catch (RuntimeException refused) {
                // Play without audio focus.
                focus = null;
            }
        }

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(audio);
            AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.buzz);
            try {
                // The descriptor is closed as soon as the player holds the data source.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            // The sound loops until stopSound; refresh decides when, at the latest after
            // MAX_RING_MS.
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException failed) {
            Log.w(TAG, "Could not play the buzzer sound", failed);
            releasePlayer();
            // Vibration is below and still carries the alert.
        }

        try {
            if (vibrator == null) vibrator = Compat.vibrator(this);
            if (vibrator != null && vibrator.hasVibrator()) {
                Compat.vibrateAlarm(vibrator, VIBRATION, audio);
            }
        } catch (RuntimeException refused) {
            Log.w(TAG, "Could not vibrate", refused);
        }
    }

    private void stopSound() {
        releasePlayer();
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (RuntimeException ignored) {
            }
        }
        // Focus is only abandoned when a request was built without throwing.
        if (focus != null) {
            AudioManager am = getSystemService(AudioManager.class);
            if (am != null) {
                try {
                    am.abandonAudioFocusRequest(focus);
                } catch (RuntimeException ignored) {
                }
            }
            focus = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                // Stop may throw when the player never started, for example after a failed
                // prepare; release still runs.
                player.stop();
            } catch (RuntimeException ignored) {
            }
            player.release();
            player = null;
        }
    }

    // ---- Test Ring ----

    private void startTest() {
        worker.removeCallbacks(testStart);
        worker.removeCallbacks(testEnd);
        // A second request replaces the first. Its stale delayed callbacks are removed above.
        endTest();
        // Keeps maybeStop from ending the service during the five-second wait, and makes
        // updateForeground show the countdown text.
        testPending = true;
        updateForeground();
        worker.postDelayed(testStart, TEST_DELAY_MS);
    }

    private void stopTest() {
        // Stop and silence for the test token end here. refresh then drops the test alert and
        // stops the sound if nothing else rings.
        worker.removeCallbacks(testStart);
        worker.removeCallbacks(testEnd);
        testPending = false;
        endTest();
        refresh();
    }

    private void endTest() {
        // Also called from refresh once the test time has passed.
        testUntil = 0;
        nm.cancel(ID_TEST);
    }

    private final Runnable testStart = new Runnable() {
        @Override
        public void run() {
            testPending = false;
            // Example: a test requested at time T starts ringing at T + 5 s, testUntil is T + 15
            // s, and testEnd runs at about T + 15.1 s.
            testUntil = System.currentTimeMillis() + TEST_RING_MS;
            // Ends the test shortly after its ring time has passed.
            worker.postDelayed(testEnd, TEST_RING_MS + TEST_END_SLACK_MS);
            try {
                refresh();
                // Posted after refresh, so the sound is already on when the full-screen alert
                // opens.
                postTest();
            } catch (RuntimeException e) {
                Log.w(TAG, "Test alert failed", e);
            }
        }
    };

    private final Runnable testEnd = new Runnable() {
        @Override
        public void run() {
            try {
                refresh(); // release whatever was started and let the normal service stop
            } catch (RuntimeException e) {
                // Cleared directly so that maybeStop can stop the service even though refresh
                // failed.
                testUntil = 0;
                Log.w(TAG, "Test alert failed", e);
            }
            maybeStop();
        }
    };

    // ---- Notifications ----

    private NotificationManager nm;

    /** Stable per buzzer so its ready and closed notifications share one ID. */
    private static int readyId(String token) {
        // Example: a token hashing to 0x12345 keeps its low 15 bits, 0x2345 (9029), giving ID
        // 10029. IDs span 1000 to 33767.
        return 1000 + (token.hashCode() & 0x7fff);
    }

    /** Distinct per kind and token so the PendingIntents do not replace each other. */
    private static int requestCode(String kind, String token) {
        // The kind is an action string, "alert" or "open". The event ID is not part of it, so a
        // later event updates the same PendingIntent.
        return (kind + "|" + token).hashCode();
    }

    private PendingIntent servicePending(String action, String token, int eventId) {
        Intent intent = new Intent(this, BuzzerService.class).setAction(action)
                .putExtra(EXTRA_TOKEN, token);
        if (eventId > 0) intent.putExtra(EXTRA_EVENT, eventId);
        // A foreground-service PendingIntent lets notification buttons start the service even when
        // it is not running. FLAG_UPDATE_CURRENT replaces the extras with the newest event ID.
        return PendingIntent.getForegroundService(this, requestCode(action, token), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent alertScreen(String token) {
        Intent intent = new Intent(this, AlertActivity.class)
                .putExtra(EXTRA_TOKEN, token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, requestCode("alert", token), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent openApp(String token) {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null or test token opens the app's main screen; a real token opens its buzzer page
        // through Config.buzzerUrl.
        if (token != null && !TEST_TOKEN.equals(token)) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(Config.buzzerUrl(token)));
        }
        return PendingIntent.getActivity(this, requestCode("open", token == null ? "" : token), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification.Action action(String label, PendingIntent intent) {
        return new Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_stat_bell), label, intent).build();
    }

    private static String venueLine(String business, String pickup) {
        // Example: "Cafe" and "Counter 2" give "Cafe · Counter 2"; when either part is empty, the
        // other is returned alone.
        if (business.isEmpty()) return pickup;
        if (pickup.isEmpty()) return business;
        return business + " · " + pickup;
    }

    private void postReady(Buzzer buzzer) {
        PendingIntent fullScreen = alertScreen(buzzer.token);
        // A number above 1 marks a repeat buzz for the same order.
        String title = buzzer.number > 1 ? "🔔 Reminder: your food is ready!" : "🔔 Your food is ready!";
        String venue = venueLine(buzzer.business, buzzer.pickup);
        String body = "Buzzer " + buzzer.code
                + (venue.isEmpty() ? "" : " · " + venue)
                + ". Please collect your order.";

        Notification.Builder builder = new Notification.Builder(this, CH_READY)
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setColor(Ui.BRAND)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(fullScreen)
                // Opens the lock-screen pager.
                .setFullScreenIntent(fullScreen, true)
                .setDeleteIntent(
                        servicePending(ACTION_DISMISSED, buzzer.token, buzzer.eventId))
                // Both actions name the buzzer and event they answer.
                .addAction(action("Stop buzzing",
                        servicePending(ACTION_STOP, buzzer.token, buzzer.eventId)))
                .addAction(action("I'm coming",
                        servicePending(ACTION_COMING, buzzer.token, buzzer.eventId)));

        try {
            // Cancelling first makes this post a new notification rather than an update of the old
            // one, which setOnlyAlertOnce would keep from alerting again.
            nm.cancel(readyId(buzzer.token));
            nm.notify(readyId(buzzer.token), builder.build());
            // Marks the notification so that refresh cancels it when the alert ends.
            buzzer.readyShown = true;
        } catch (RuntimeException e) {
            // The sound still rings and the in-app list still shows the alert.
            Log.w(TAG, "Could not show the alert", e);
        }
    }

    private void postTest() {
        PendingIntent fullScreen = alertScreen(TEST_TOKEN);
        String body = "This is how OneBuzz rings when your food is ready. Tap Stop to end the test.";
        // Posted under the fixed ID 2. Swiping it away and pressing Stop both send the silence
        // action for the test token, which respond turns into stopTest.
        Notification.Builder builder = new Notification.Builder(this, CH_READY)
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setColor(Ui.BRAND)
                .setContentTitle("🔔 Test alert")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                // Removed by the system even if the service's own test end is missed.
                .setTimeoutAfter(12_000)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)
                .setDeleteIntent(servicePending(ACTION_SILENCE, TEST_TOKEN, 0))
                .addAction(action("Stop", servicePending(ACTION_SILENCE, TEST_TOKEN, 0)));
        try {
            nm.notify(ID_TEST, builder.build());
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not show the test alert", e);
        }
    }

    private void postClosed(Buzzer buzzer) {
        String title;
        String body;
        // The last status seen from the server picks the wording; an empty or unknown status gives
        // the generic no-longer-active text.
        if ("DELIVERED".equals(buzzer.status)) {
            title = "✓ Order " + buzzer.code + " collected";
            body = "Enjoy your meal! Thanks for using OneBuzz.";
        } else if ("CANCELLED".equals(buzzer.status)) {
            title = "Buzzer " + buzzer.code + " was cancelled";
            body = "Please check with the counter.";
        } else {
            title = "Buzzer " + buzzer.code + " is no longer active";
            body = "If you are still waiting for food, ask the staff for a new QR code.";
        }
        // Posted under the buzzer's readyId, replacing its ready notification. The system removes
        // it after 30 minutes if it is not tapped.
        Notification.Builder builder = new Notification.Builder(this, CH_INFO)
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setColor(Ui.BRAND)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setTimeoutAfter(30 * 60 * 1000L)
                .setContentIntent(openApp(null));
        try {
            nm.notify(readyId(buzzer.token), builder.build());
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not show the order update", e);
        }
    }

    private void postStoppedWatching() {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) return;
            // Makes sure the info channel exists before posting to it.
            createChannels(this);
            // watch cancels ID_SERVICE + 2 again when a buzzer is next watched.
            manager.notify(ID_SERVICE + 2, new Notification.Builder(this, CH_INFO)
                    .setSmallIcon(R.drawable.ic_stat_bell)
                    .setColor(Ui.BRAND)
                    .setContentTitle("OneBuzz stopped watching your buzzer")
                    .setContentText("Tap to open OneBuzz so it can ring when your food is ready.")
                    .setAutoCancel(true)
                    .setContentIntent(openApp(null))
                    .build());
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not show the notice", error);
        }
    }

    // ---- Foreground notification ----

    private static String statusLine(Buzzer buzzer) {
        // The server status drives the text; any other value, including the initial empty one,
        // reads as connecting.
        switch (buzzer.status) {
            case "READY":
                // While the alert rings, the pickup point is left out of the line.
                if (buzzer.alertActive) return "Ready! Please collect your order.";
                return buzzer.pickup.isEmpty()
                        ? "Ready — please collect your order."
                        : "Ready — collect at " + buzzer.pickup + ".";
            case "PREPARING":
                return "Being prepared. We'll ring the moment it's ready.";
            case "WAITING":
                return "Order received. We'll ring when your food is ready.";
            default:
                return "Connecting to your buzzer…";
        }
    }

    private static String shortStatus(Buzzer buzzer) {
        // Short form for the multi-buzzer line, such as "preparing" after a code.
        switch (buzzer.status) {
            case "WAITING":
                return "waiting";
            case "PREPARING":
                return "preparing";
            case "READY":
                return "ready";
            default:
                return "connecting";
        }
    }

    private void updateForeground() {
        String title;
        String text;
        String token = null;
        boolean failing = false;
        // Three failed polls in a row on any buzzer replace the text with a reconnecting warning.
        for (Buzzer buzzer : buzzers.values()) {
            if (buzzer.failures >= 3) failing = true;
        }
        if (buzzers.isEmpty()) {
            title = "OneBuzz";
            text = testPending ? "Test alert in 5 seconds — lock your phone now."
                    : testUntil > 0 ? "Test alert ringing."
                    : "Connecting to your buzzer…";
        } else if (buzzers.size() == 1) {
            Buzzer buzzer = buzzers.values().iterator().next();
            title = "Buzzer " + (buzzer.code.isEmpty() ? "…" : buzzer.code)
                    + (buzzer.business.isEmpty() ? "" : " · " + buzzer.business);
            text = statusLine(buzzer);
            // The single buzzer's token makes a tap on the notification open its page.
            token = buzzer.token;
        } else {
            title = buzzers.size() + " buzzers active";
            StringBuilder line = new StringBuilder();
            for (Buzzer buzzer : buzzers.values()) {
                // With several buzzers, a tap opens the first inserted one.
                if (token == null) token = buzzer.token;
                if (line.length() > 0) line.append(" · ");
                // Example: two buzzers give the title "2 buzzers active" and text such as "A12
                // waiting · … ready" when the second code is not known yet.
                line.append(buzzer.code.isEmpty() ? "…" : buzzer.code)
                        .append(' ').append(shortStatus(buzzer));
            }
            text = line.toString();
        }
        if (failing) text = "Reconnecting… check your internet connection.";
        else if (testPending && !buzzers.isEmpty()) {
            // A pending test is announced even while buzzers are watched.
            text = "Test alert in 5 seconds — lock your phone now.";
        }

        // Only repost the notification when something it shows has changed.
        boolean hasWatchers = !buzzers.isEmpty();
        if (title.equals(fgTitle) && text.equals(fgText)
                && hasWatchers == fgHasBuzzers
                && (token == null ? fgToken == null : token.equals(fgToken))) return;
        fgTitle = title;
        fgText = text;
        fgToken = token;
        fgHasBuzzers = hasWatchers;
        // Nothing is reposted after onDestroy has cleared running, so the removed notification
        // does not return.
        if (running) {
            try {
                // Reposting under ID_SERVICE updates the foreground notification in place.
                nm.notify(ID_SERVICE, buildForeground());
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not update the status notification", e);
            }
        }
    }

    private Notification buildForeground() {
        // Built from the fg fields, so updateForeground must set them before calling this;
        // onStartCommand uses whatever values were set last.
        Notification.Builder builder = new Notification.Builder(this, CH_WATCH)
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setColor(Ui.BRAND)
                .setContentTitle(fgTitle)
                .setContentText(fgText)
                .setStyle(new Notification.BigTextStyle().bigText(fgText))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(openApp(fgToken));
        // The token "all" only names the PendingIntent; unwatchAll does not read it.
        if (fgHasBuzzers) {
            // Only offered while something is actually being watched.
            builder.addAction(action("Stop watching",
                    servicePending(ACTION_UNWATCH_ALL, "all", 0)));
        }
        Compat.showForegroundNotificationNow(builder);
        return builder.build();
    }

    // ---- Shutdown ----

    /** Worker thread. Stopping is only safe when nothing could still ring — and nothing pending. */
    private void maybeStop() {
        // Any watched buzzer, a pending or running test, or a command not yet handled keeps the
        // service alive.
        if (!buzzers.isEmpty() || testPending || testUntil > 0 || pending.get() > 0) return;
        // Posting back to main lets onStartCommand (which runs first, on main) increment the
        // counter before this stop is evaluated.
        final int startId = lastStartId;
        main.post(new Runnable() {
            @Override
            public void run() {
                // stopSelfResult only stops the service when startId is still the most recent
                // start, so a start delivered after maybeStop captured lastStartId turns this into a
                // no-op.
                if (pending.get() == 0) stopSelfResult(startId);
            }
        });
    }

    private final Runnable notifyListener = new Runnable() {
        @Override
        public void run() {
            // Read once into a local, so a clearListener on another thread between the check and
            // the call cannot lead to calling null.
            Runnable run = listener;
            if (run != null) run.run();
        }
    };

    /**
     * Worker-thread state for one watched token. toJson and fromJson persist the fields needed
     * after a restart, while eventId, number, alertActive and failures are rebuilt by the next
     * poll.
     */
    private static final class Buzzer {
        final String token;
        String code = "";
        String business = "";
        String pickup = "";
        String status = "";
        long addedAt;
        /**
         * True once apply has seen an active session; it decides whether the end of session posts
         * a closed notice.
         */
        boolean seenActive;
        int eventId;
        int number;
        /**
         * Whether this buzzer should ring now; apply sets it and respond clears it.
         */
        boolean alertActive;
        boolean readyShown;
        /**
         * Event the current ring belongs to; refresh starts a new ring and ready notification only
         * when eventId differs from it.
         */
        int ringEvent;
        /**
         * When the ring for ringEvent began. It is persisted, so after a restart the same event
         * keeps this start time instead of starting over.
         */
        long ringStartedAt;
        int failures;
        /**
         * Event IDs answered on this device; apply never turns alertActive on for them.
         */
        final Set<Integer> stopped = new HashSet<>();

        Buzzer(String token) {
            this.token = token;
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("t", token);
            object.put("code", code);
            object.put("biz", business);
            object.put("pickup", pickup);
            object.put("status", status);
            object.put("added", addedAt);
            object.put("seen", seenActive);
            object.put("ring", ringEvent);
            object.put("ringAt", ringStartedAt);
            object.put("shown", readyShown);
            JSONArray muted = new JSONArray();
            List<Integer> ids = new ArrayList<>(stopped);
            Collections.sort(ids);
            // Keeps only the 20 highest IDs. For example, with 25 stopped IDs sorted ascending,
            // indexes 5 to 24 are saved.
            for (int i = Math.max(0, ids.size() - 20); i < ids.size(); i++) muted.put(ids.get(i));
            object.put("stopped", muted);
            return object;
        }

        static Buzzer fromJson(JSONObject object) {
            String token = object.optString("t", "");
            if (!Config.validToken(token)) return null;
            Buzzer buzzer = new Buzzer(token);
            buzzer.code = object.optString("code", "");
            buzzer.business = object.optString("biz", "");
            buzzer.pickup = object.optString("pickup", "");
            buzzer.status = object.optString("status", "");
            // A missing time counts as watched from now, which gives the full two hours.
            buzzer.addedAt = object.optLong("added", System.currentTimeMillis());
            buzzer.seenActive = object.optBoolean("seen", false);
            buzzer.ringEvent = object.optInt("ring", 0);
            buzzer.ringStartedAt = object.optLong("ringAt", 0);
            buzzer.readyShown = object.optBoolean("shown", false);
            JSONArray muted = object.optJSONArray("stopped");
            // Non-numeric entries read as 0, which apply never matches because it needs an event
            // above 0.
            if (muted != null) for (int i = 0; i < muted.length(); i++) buzzer.stopped.add(muted.optInt(i));
            return buzzer;
        }
    }

    /** What the lock-screen pager needs to know to draw itself. */
    static final class Alert {
        final String token;
        final String code;
        final String business;
        final String pickup;
        final int eventId;
        final int number;
        /**
         * True only for the synthetic test alert built in refresh.
         */
        final boolean test;
        /**
         * False once the ring has passed MAX_RING_MS, while the alert is still listed.
         */
        final boolean ringing;

        Alert(String token, String code, String business, String pickup,
              int eventId, int number, boolean test, boolean ringing) {
            this.token = token;
            this.code = code;
            this.business = business;
            this.pickup = pickup;
            this.eventId = eventId;
            this.number = number;
            this.test = test;
            this.ringing = ringing;
        }
    }

    /**
     * Preferences file shared by the static helpers and the running service, holding the watch
     * list and the finished tokens.
     */
    private static final String PREFS = "onebuzz_pager";
}
