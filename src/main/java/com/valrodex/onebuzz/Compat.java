package com.valrodex.onebuzz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Insets;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Everything that differs across Android versions, in one place so the rest of
 * the app stays readable.
 *
 * Every call here is guarded with {@link Build.VERSION}, not a support-library
 * wrapper.
 */
final class Compat {

    private Compat() {}

    /** Show over the keyguard and turn the screen on. */
    static void showOverLockScreen(Activity activity) {
        // The Activity methods replace the window flags from API 27 on.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Colour the system bar icons for a light or dark screen. */
    static void systemBarIcons(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = activity.getWindow().getInsetsController();
            if (c != null) {
                int bars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The mask limits the change to the two light-bar bits. With dark false both are
                // cleared, which gives light icons over a dark backdrop.
                c.setSystemBarsAppearance(dark ? bars : 0, bars);
            }
        }
    }

    /**
     * Pad a native screen by whatever the system bars, display cutout and
     * keyboard cover. Needed under edge-to-edge, which Android 15 enforces.
     */
    static void padForSystemBars(final View root) {
        // Below 35 no listener is set and no inset padding is applied.
        if (Build.VERSION.SDK_INT < 35) return;
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                Insets i = in.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                // Consuming the insets stops children from padding for them a second time.
                return WindowInsets.CONSUMED;
            }
        });
        // Asks for a fresh dispatch, so the listener also runs when the insets were already
        // delivered.
        root.requestApplyInsets();
    }

    /** Start the service as a foreground service, typed on 14+. */
    static void startForeground(Service service, int id, Notification n) {
        if (Build.VERSION.SDK_INT >= 34) {
            // From 34 on the service must declare a type when it goes foreground.
            service.startForeground(id, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            service.startForeground(id, n);
        }
    }

    /** Show the foreground notification at once instead of letting 12+ defer it. */
    static void showForegroundNotificationNow(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(
                    Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
    }

    /** Whether the full-screen alert can actually be delivered (checked on 14+). */
    static boolean canUseFullScreenIntent(Context context) {
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // A missing manager is treated as permission granted.
            return nm == null || nm.canUseFullScreenIntent();
        }
        // Before 34 there is nothing to check, so it is always allowed.
        return true;
    }

    /** The default vibrator, or null if there is none. */
    @SuppressWarnings("deprecation")
    static Vibrator vibrator(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = context.getSystemService(VibratorManager.class);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Vibrate the repeating pattern as an alarm: with the alarm vibration usage
     * on 13 and above, with the given audio attributes before that.
     */
    @SuppressWarnings("deprecation")
    static void vibrateAlarm(Vibrator vibrator, long[] pattern, AudioAttributes sound) {
        // Repeat index 0 loops the whole pattern from its start until the vibration is cancelled.
        VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
        if (Build.VERSION.SDK_INT >= 33) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
        } else {
            vibrator.vibrate(effect, sound);
        }
    }

    /** Register a back handler with the 13+ back dispatcher. */
    static void onBack(Activity activity, Runnable handler) {
        // Below 33 nothing is registered here, and back presses reach onBackPressed() instead.
        if (Build.VERSION.SDK_INT >= 33) Api33.onBack(activity, handler);
    }

    @TargetApi(33)
    private static final class Api33 {
        static void onBack(Activity activity, final Runnable handler) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new OnBackInvokedCallback() {
                        public void onBackInvoked() { handler.run(); }
                    });
        }
    }
}
