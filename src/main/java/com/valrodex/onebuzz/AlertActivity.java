/*
 * Shows a full-screen alert over the lock screen for one alert held by BuzzerService, and lets the
 * user answer it, stop it or open the app. onCreate builds the views once and reads the alert
 * token from the launching intent. While the screen is resumed, the service calls refresher.
 * refresher re-runs refresh, which picks an alert, adopts its token and binds it into the views.
 * The token and the shown alert are state shared by refresh, answer and openApp. Animators made in
 * build are started in onResume and cancelled in onPause.
 */
package com.valrodex.onebuzz;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The full-screen "your food is ready" alert.
 *
 * It shows over the lock screen, turns the display on and follows the alerts
 * held by {@link BuzzerService}.
 */
public class AlertActivity extends Activity {

    /**
     * Filled once by build. onResume starts each one and onPause cancels all of them, so the pulse
     * and wiggle run only while the screen is in front.
     */
    private final List<ValueAnimator> animators = new ArrayList<>();
    /**
     * Used only to schedule refresher retries during the start-up grace window in refresh.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Uptime is measured from boot and ignores wall-clock changes, so the 2000 ms grace window
        // in refresh counts from this moment.
        createdAt = SystemClock.uptimeMillis();
        Compat.showOverLockScreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before any refresh, because bind writes into the views that build assigns.
        setContentView(build());
        Compat.systemBarIcons(this, false); // the backdrop is the brand gradient
        Compat.onBack(this, new Runnable() { public void run() { finish(); } });
        // May be null if the intent names no alert. refresh then falls back to the last ringing
        // alert, or else the last alert of all.
        token = getIntent().getStringExtra(BuzzerService.EXTRA_TOKEN);
    }

    /** A new intent may name a different alert; show that one. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns this intent from now on.
        setIntent(intent);
        String fresh = intent.getStringExtra(BuzzerService.EXTRA_TOKEN);
        // A null extra keeps the current token, so a launch without one goes on showing the same
        // alert.
        if (fresh != null) {
            token = fresh; // an alert was named, so stop following the old one
        }
        refresh();
    }

    /** Animates only while shown. */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the first refresh, so a change made by the service in between is not
        // missed.
        BuzzerService.setListener(refresher);
        refresh();
        // onPause cancels every animator, which leaves isStarted false, so every animator restarts
        // on each resume.
        for (ValueAnimator animator : animators) if (!animator.isStarted()) animator.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BuzzerService.clearListener(refresher);
        // Drops a pending grace-window retry so that it cannot fire while the screen is paused.
        handler.removeCallbacks(refresher);
        for (ValueAnimator animator : animators) animator.cancel();
    }

    @Override
    public void onBackPressed() {
        // A back press only dismisses the screen.
        finish();
    }

    // --- alert state ---

    /** The alert this screen is for. Follows it as it buzzes or is stopped. */
    private String token;

    /**
     * Assigned in build and rewritten by bind on every refresh.
     */
    private TextView title, number, venue, chip;
    private Button coming, stop;
    /** When the activity was created, to allow a grace window before finishing. */
    private long createdAt;
    /** The alert currently on the screen, kept so the answer can be sent. */
    private BuzzerService.Alert shown;

    /** Re-reads the service's alerts and updates the screen. */
    private final Runnable refresher = new Runnable() { public void run() { refresh(); } };

    /**
     * Picks an alert in order: an exact token match, else the last ringing alert, else the last
     * alert. With alerts [A ringing, B stopped] and an unknown token it picks A; if the token is
     * B's, it picks B even though B is stopped.
     */
    private void refresh() {
        if (isFinishing()) return;
        List<BuzzerService.Alert> alerts = BuzzerService.alerts();

        BuzzerService.Alert alert = null;
        // There is no break, so if several alerts share the token the last of them wins.
        for (BuzzerService.Alert a : alerts) if (a.token.equals(token)) alert = a;

        // Otherwise the last one still ringing, then the last one of all.
        if (alert == null) for (BuzzerService.Alert a : alerts) if (a.ringing) alert = a;
        if (alert == null && !alerts.isEmpty()) alert = alerts.get(alerts.size() - 1);

        if (alert == null) {
            // Shortly after creation, retry instead of finishing at once.
            if (SystemClock.uptimeMillis() - createdAt < 2000) {
                // Removing first keeps at most one retry pending. Retries come every 400 ms, and
                // the first refresh 2000 ms or more after creation that still finds no alert
                // finishes the screen.
                handler.removeCallbacks(refresher);
                handler.postDelayed(refresher, 400);
                return;
            }
            finish();
            return;
        }

        // Adopting the token keeps later refreshes on this alert after it stops ringing, instead
        // of moving to another alert.
        token = alert.token;
        // Kept so that answer and openApp act on the alert now on screen.
        shown = alert;
        bind(alert);
    }

    private void bind(BuzzerService.Alert alert) {
        // Keep the screen on only while the alert is ringing.
        if (alert.ringing) {
            // onCreate also sets this flag, so the screen stays on until a bind finds the alert
            // not ringing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A test alert returns early. Its stop button still calls answer, which sends
        // ACTION_SILENCE.
        if (alert.test) {
            // No pickup details and nothing to answer.
            title.setText("OneBuzz test alert");
            number.setText("🔔");
            venue.setText("When your food is ready, your phone rings like this — even when it is locked or on silent.");
            venue.setVisibility(View.VISIBLE);
            chip.setVisibility(View.GONE);
            coming.setVisibility(View.GONE);
            stop.setText("Stop test");
            return;
        }

        // A number above 1 marks a repeat buzz.
        title.setText(alert.number > 1 ? "Reminder: your food is ready!" : "Your food is ready!");
        // Shows an ellipsis when the alert has no code.
        number.setText(alert.code.isEmpty() ? "…" : alert.code);

        // Example: business "Cafe" and pickup "Counter 2" give "Cafe · Counter 2". If only one is
        // non-empty, that one is shown. If both are empty the result is empty and venue is hidden.
        String place = alert.business.isEmpty()
                ? alert.pickup
                : (alert.pickup.isEmpty() ? alert.business : alert.business + " · " + alert.pickup);
        venue.setText(place);
        venue.setVisibility(place.isEmpty() ? View.GONE : View.VISIBLE);

        // Example: number 3 gives "Buzz #3 — reminder".
        chip.setText(alert.number > 1
                ? "Buzz #" + alert.number + " — reminder" : "Please collect your order");
        chip.setVisibility(View.VISIBLE);

        // Set again here because a test bind hides this button and the same views are reused.
        coming.setVisibility(View.VISIBLE);
        stop.setText("Stop buzzing");
    }

    /** Answer the alert through the service, then close the screen. */
    private void answer(boolean coming) {
        // shown stays null until a refresh has bound an alert. In that case the screen just closes
        // without sending anything.
        if (shown != null) {
            // Test alerts are silenced whichever button was pressed. Real alerts send coming or
            // stop, with their token and event id.
            BuzzerService.send(this,
                    shown.test ? BuzzerService.ACTION_SILENCE
                            : coming ? BuzzerService.ACTION_COMING
                                     : BuzzerService.ACTION_STOP,
                    shown.token, shown.eventId);
        }
        finish();
    }

    /** Open the app, dismissing the keyguard first if it is locked. */
    private void openApp() {
        // Captured at tap time, so go acts on this alert even if a refresh replaces shown while
        // the keyguard is being dismissed.
        BuzzerService.Alert acted = shown;
        Runnable go = new Runnable() { public void run() {
            Intent open = new Intent(AlertActivity.this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A real alert opens its buzzer page; a test opens the app bare.
            if (acted != null && !acted.test) {
                // Points at the customer buzzer.php page, with the token URI-encoded as the t
                // parameter.
                open.setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(Config.buzzerUrl(acted.token)));
            }
            startActivity(open);
            finish();
        }};
        KeyguardManager keys = getSystemService(KeyguardManager.class);
        // Only a successful dismissal runs go. If the dismissal fails or is cancelled, the screen
        // stays open.
        if (keys != null && keys.isKeyguardLocked()) {
            keys.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                public void onDismissSucceeded() { go.run(); }
            });
        } else {
            go.run();
        }
    }

    private View build() {
        // The brand gradient is the backdrop, not a flat colour.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.brandGradient());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp of side padding and 16 dp top and bottom.
        int pad = Ui.dp(this, 24);
        col.setPadding(pad, Ui.dp(this, 16), pad, Ui.dp(this, 16));
        root.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // This spacer and the bottom one both have weight 1, so they split the spare height
        // equally and centre the content between them.
        col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f)); // top spacer

        // Two staggered pulse rings behind the bell.
        FrameLayout ring = new FrameLayout(this);
        int rs = Ui.dp(this, 112);
        // Two rings of 112 dp each, stacked on the same centre.
        for (int i = 0; i < 2; i++) {
            View pulse = new View(this);
            pulse.setBackground(Ui.oval(Color.TRANSPARENT, 0x99FFFFFF, Ui.dp(this, 2)));
            ring.addView(pulse, new FrameLayout.LayoutParams(rs, rs, Gravity.CENTER));
            // Start delays of 0 and 1000 ms against a 2000 ms cycle, so the rings stay half a
            // cycle apart.
            animators.add(pulse(pulse, i * 1000));
        }
        // A translucent white circle under the bell.
        FrameLayout bellCircle = new FrameLayout(this);
        bellCircle.setBackground(Ui.oval(0x33FFFFFF, Color.TRANSPARENT, 0));
        ImageView bell = new ImageView(this);
        bell.setImageResource(R.drawable.ic_bell);
        bellCircle.addView(bell, new FrameLayout.LayoutParams(
                Ui.dp(this, 60), Ui.dp(this, 60), Gravity.CENTER));
        ring.addView(bellCircle, new FrameLayout.LayoutParams(rs, rs, Gravity.CENTER));
        // Rotates the bell image itself, not its circle.
        animators.add(wiggle(bell));
        col.addView(ring, new LinearLayout.LayoutParams(Ui.dp(this, 200), Ui.dp(this, 200)));

        title = Ui.text(this, "Your food is ready!", 26, Color.WHITE, true);
        LinearLayout.LayoutParams tp = wide(); tp.topMargin = Ui.dp(this, 4);
        col.addView(title, tp);

        // The order number, on one line and auto-sized to fit.
        number = Ui.text(this, "", 96, Color.WHITE, true);
        number.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        number.setMaxLines(1);
        number.setIncludeFontPadding(false);
        number.setGravity(Gravity.CENTER);
        // The text shrinks in 2 sp steps from 110 sp down to 36 sp to fit one line in the 120 dp
        // box. This replaces the 96 given above.
        number.setAutoSizeTextTypeUniformWithConfiguration(36, 110, 2, TypedValue.COMPLEX_UNIT_SP);
        col.addView(number, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 120)));

        venue = Ui.text(this, "", 17, 0xEEFFFFFF, false);
        col.addView(venue, wide());

        chip = Ui.text(this, "", 14, Color.WHITE, true);
        chip.setBackground(Ui.rounded(this, 0x33FFFFFF, 999));
        chip.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = Ui.dp(this, 14);
        col.addView(chip, cp);

        col.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f)); // bottom spacer

        coming = Ui.button(this, "I'm coming", Ui.BRAND_TEXT,
                Ui.withRipple(this, Ui.rounded(this, Color.WHITE, 20), 0x33FF2E63, 20));
        // answer(true) sends ACTION_COMING for a real alert.
        coming.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { answer(true); } });
        col.addView(coming, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        stop = Ui.button(this, "Stop buzzing", Color.WHITE,
                Ui.withRipple(this, Ui.outlined(this, Color.WHITE, 2, 20), 0x44FFFFFF, 20));
        // answer(false) sends ACTION_STOP for a real alert.
        stop.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { answer(false); } });
        LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64));
        st.topMargin = Ui.dp(this, 12);
        col.addView(stop, st);

        TextView open = Ui.text(this, "Open OneBuzz", 15, 0xE6FFFFFF, true);
        open.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 6));
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openApp(); } });
        col.addView(open, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Called after the whole tree is built; it only pads on API 35 and above.
        Compat.padForSystemBars(root);
        return root;
    }

    /**
     * Returns a new object on each call, so a caller can set a margin, as with tp, without
     * affecting other views.
     */
    private LinearLayout.LayoutParams wide() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** A staggered, repeating expansion of the ring. */
    private static ValueAnimator pulse(View v, long delay) {
        // Each cycle grows the ring from 1x to 1.8x while its alpha fades from 0.8 to 0, slowing
        // towards the end.
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.8f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.8f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.8f, 0f));
        a.setDuration(2000);
        // A ValueAnimator applies its start delay only before the first run, not between repeats,
        // so the offset between the two rings holds.
        a.setStartDelay(delay);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new DecelerateInterpolator());
        return a;
    }

    /** A small back-and-forth rotation of the bell. */
    private static ValueAnimator wiggle(View v) {
        // Swings between -14 and 14 degrees, 160 ms each way. With REVERSE, a full back-and-forth
        // takes 320 ms.
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ROTATION, -14f, 14f);
        a.setDuration(160);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        return a;
    }
}
