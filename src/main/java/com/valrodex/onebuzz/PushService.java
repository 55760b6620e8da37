/*
 * Handles Firebase data messages for saved buzzers. The buzzer token comes from the "t" key.
 * Invalid tokens and those BuzzerService reports as finished are dropped. Next it asks
 * BuzzerService to start watching the token. Only when that request returns false does it post a
 * high-priority alarm notification that opens MainActivity at the buzzer's URL. A rotated push
 * token triggers re-registration of every saved buzzer through Push.
 */
package com.valrodex.onebuzz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives ready alerts directly from Firebase for each saved buzzer. If the
 * pager cannot start from that Firebase callback, this shows the backup alert.
 */
public class PushService extends FirebaseMessagingService {

    private static final String CH_PUSH = "onebuzz_push";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String token = data.get("t");
        if (!Config.validToken(token) || BuzzerService.isFinished(this, token)) {
            return;
        }
        // When BuzzerService accepts the watch request, no notification is posted.
        if (BuzzerService.send(this, BuzzerService.ACTION_WATCH, token, 0)) {
            return;
        }
        showFallback(token, data.get("title"), data.get("body"));
    }

    @Override
    public void onNewToken(String token) {
        // Push fetches the current token itself through FirebaseMessaging.
        Push.tokenChanged(this);
    }

    private void showFallback(String token, String title, String body) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // Recreated on every fallback; for an id that already exists, Android only updates the
        // name and description, so sound or vibration changes here do not reach an existing
        // channel.
        NotificationChannel ch = new NotificationChannel(CH_PUSH,
                "Food is ready (backup)",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Used when the pager could not start.");
        ch.setSound(Uri.parse("android.resource://" + getPackageName()
                        + "/" + R.raw.buzz),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        ch.enableVibration(true);
        // No delay, 700 ms on, 250 ms off, 700 ms on, 250 ms off, 1000 ms on: 2.9 seconds in all.
        ch.setVibrationPattern(new long[]{0, 700, 250, 700, 250, 1000});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);

        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(Config.buzzerUrl(token)));
        // The request code differs per buzzer token, so each buzzer gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its data, and recent Android versions require a mutability
        // flag.
        PendingIntent pi = PendingIntent.getActivity(this,
                ("push|" + token).hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A missing or empty title or body falls back to fixed default text.
        String text = body == null || body.isEmpty()
                ? "Please collect your order." : body;
        Notification n = new Notification.Builder(this, CH_PUSH)
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setColor(Ui.BRAND)
                .setContentTitle(title == null || title.isEmpty()
                        ? "\uD83D\uDD14 Your food is ready!" : title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .build();
        try {
            // The id equals the request code, so a repeat push for the same buzzer replaces its
            // earlier notification instead of stacking.
            nm.notify(("push|" + token).hashCode(), n);
        } catch (RuntimeException ignored) {
            // the notification could not be posted
        }
    }
}
