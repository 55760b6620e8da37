package com.valrodex.onebuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import stubs.Pager;

/** Jobs 14 and 15: the push token registered for each buzzer, and push alerts. */
public class PushTest extends OnPhone {

    @Test
    public void watchingRegistersThePushTokenOncePerBuzzerAndToken() throws Exception {
        Pager.Order a = watched("A12");
        // Watching one buzzer is enough for the app to have called initializeApp on its
        // application context.
        assertFalse(FirebaseApp.getApps(phone.app).isEmpty());
        // A second watch of the same token, then a new buzzer: A12 must not be sent again, and B7
        // gets the same token, since the stub mints one token per install; the settings are
        // fetched only once for all of it.
        BuzzerService.send(phone.app, BuzzerService.ACTION_WATCH, a.token, 0);
        Pager.Order b = watched("B7");
        assertEquals(1, a.pushTokens.size());
        assertEquals(a.pushTokens, b.pushTokens);
        assertEquals(1, calls("app/push-config.php"));

        pushDone();
        // A rotated token must reach every watched buzzer, so each pushTokens list grows from one
        // entry to two.
        Robolectric.buildService(PushService.class).create().get().onNewToken("rotated");
        assertTrue(phone.await(() -> a.pushTokens.size() == 2 && b.pushTokens.size() == 2));
    }

    @Test
    public void savedOptionsStartFirebaseWhenTheAppStarts() {
        Context app = phone.app;
        // commit writes synchronously, so the options are stored before onCreate, called here by
        // hand as at process start, reads them.
        app.getSharedPreferences("onebuzz_push", Context.MODE_PRIVATE).edit()
                .putString("options", pager.fcm.toString()).commit();
        ((OneBuzzApp) app).onCreate();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
    }

    /**
     * Places an order and registers its token with Push.register directly, without watching it.
     */
    private void register(String code) {
        pager.order(code, "Diner", "");
        Push.register(phone.app, pager.find(code).token, "agent");
    }

    @Test
    public void pairsAreRememberedTwentyOneAtMost() throws Exception {
        // 22 pairs, one over the limit of 21, so the first one, C0, is no longer remembered once
        // the last arrives.
        for (int i = 0; i < 22; i++) register("C" + i);
        assertTrue(phone.await(() -> pager.find("C21").pushTokens.size() == 1));
        // C21 and C1 are still remembered and send nothing; C0 was forgotten, so it is sent again
        // and its list reaches two entries.
        Push.register(phone.app, pager.find("C21").token, "agent");
        Push.register(phone.app, pager.find("C1").token, "agent");
        Push.register(phone.app, pager.find("C0").token, "agent");
        register("D");
        // D is waited for last, which gives the three registrations before it time to reach the
        // pager before their counts are read.
        assertTrue(phone.await(() -> pager.find("D").pushTokens.size() == 1));
        assertEquals(1, pager.find("C21").pushTokens.size());
        assertEquals(1, pager.find("C1").pushTokens.size());
        assertEquals(2, pager.find("C0").pushTokens.size());
    }

    @Test
    public void failedConfigIsFetchedAgainAndIncompleteConfigStartsNothing() throws Exception {
        // Only the next request fails, with 503, and here that is A12's config fetch.
        pager.fail(503, 1);
        register("A12");
        assertTrue(phone.await(() -> calls("app/push-config.php") == 1));
        // Without api_key the served config is incomplete: B7 fetches again, which is the second
        // call, and Firebase is not started from it.
        pager.fcm.remove("api_key");
        register("B7");
        assertTrue(phone.await(() -> calls("app/push-config.php") == 2));
        pager.fcm.put("api_key", "key");
        // With the key back, C3 is the first pair to reach app-push.php; the single call there
        // shows A12 and B7 were never sent later.
        register("C3");
        assertTrue(phone.await(() -> pager.find("C3").pushTokens.size() == 1));
        assertEquals(1, calls("buzzer/app-push.php"));
    }

    @Test
    public void pushHandsAWatchedBuzzerToThePager() throws Exception {
        pager.order("A12", "Burger Barn", "");
        String token = pager.find("A12").token;
        // Neither a value that is not a token nor a real token with a 40-character prefix and a
        // comma before it may start the buzzer service.
        phone.push("not-a-token");
        phone.push("f".repeat(40) + "," + token);
        assertTrue(phone.services.isEmpty());
        // Only the bare token of a known order starts the service, whose status then shows the
        // order as received.
        phone.push(token);
        assertEquals("Buzzer A12 · Burger Barn / Order received. We'll ring when your food is ready.", status());
    }

    /** The system refuses to start services, as it does for an app in the background. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class RefusedStart extends ShadowContextImpl {
        /**
         * Both start paths throw, so the app's push handling has no way to start the buzzer
         * service.
         */
        @Implementation
        protected ComponentName startService(Intent service) {
            throw new IllegalStateException("Not allowed to start service");
        }

        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("Not allowed to start service");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RefusedStart.class)
    public void pushShowsTheBackupAlertWhenThePagerCantStart() {
        pager.order("A12", "Burger Barn", "");
        String token = pager.find("A12").token;
        phone.push(token);
        // With no service, the app falls back to a notification on the onebuzz_push channel and
        // loads the pushed buzzer's page, as built by Config.buzzerUrl, in its web view.
        assertTrue(phone.services.isEmpty());
        Notification n = phone.notification("🔔 Your food is ready!");
        assertNotNull(n);
        assertEquals("onebuzz_push", n.getChannelId());
        assertEquals("Please collect your order.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Config.buzzerUrl(token), shadowOf(web()).getLastLoadedUrl());
    }
}
