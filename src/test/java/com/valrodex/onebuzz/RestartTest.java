/*
 * Checks that BuzzerService rebuilds itself from shared preferences after its process dies.
 * phone.restartService destroys the running service and calls onStartCommand on a new one with a
 * null intent, so everything the assertions see must come from storage. The tests cover answered
 * events and the ring's start time, polling of saved buzzers when the app opens, and age rules for
 * saved entries written directly through save(). They also cover a corrupt saved list and a
 * refused foreground start.
 */
package com.valrodex.onebuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

import stubs.Pager;

/** Job 11: the watched buzzers, answered events and ring start times outlive the process. */
public class RestartTest extends OnPhone {

    private boolean ringing() {
        // Ringing is judged by the vibrator alone.
        return shadowOf(Compat.vibrator(phone.app)).isVibrating();
    }

    @Test
    public void restartKeepsAnsweredEventsAndTheRingStart() throws Exception {
        Pager.Order a = watched("A12");
        Pager.Order b = watched("B7");
        pager.buzz("A12");
        pager.buzz("B7");
        phone.advance(3000);
        page("silence", a.token, 5);
        phone.advance(4 * 60_000);
        // The restart comes 243 s after both buzzes; A12 was silenced before it, B7 was not.
        phone.restartService(BuzzerService.class);
        phone.advance(3000);
        // Both orders still read ready, but only B7's alert comes back, so A12's answer outlived
        // the process.
        assertEquals("2 buzzers active / A12 ready · B7 ready", status());
        assertEquals(b.token, BuzzerService.alerts().get(0).token);
        assertEquals(1, BuzzerService.alerts().size());
        // At 246 s B7 still rings and at 306 s it has stopped; had the ring's start been reset at
        // the restart, only 63 s would have passed by then, less than the 246 s it had already
        // rung, so the stop shows the saved start was used.
        assertTrue(ringing());
        phone.advance(60_000);
        assertFalse(ringing());
        // The pager still shows both alerts active: neither the silence nor the ring timing out
        // sent stop or coming.
        assertTrue(a.alertActive && b.alertActive);
    }

    @Test
    public void savedBuzzersArePolledWhenTheAppOpens() throws Exception {
        watched("A12");
        // The screen is closed and the service destroyed so nothing is polling; launching with no
        // link must then start polls from the saved list.
        phone.screens.remove(0).pause().stop().destroy();
        phone.services.remove(BuzzerService.class).destroy();
        long polls = calls("buzzer/status.php");
        launch(null);
        assertTrue(calls("buzzer/status.php") > polls);
        assertEquals("Buzzer A12 · Burger Barn / Order received. We'll ring when your food is ready.", status());
    }

    @Test
    public void refusedForegroundStartSaysWatchingStopped() throws Exception {
        watched("A12");
        // The phone's own service goes first, so the hand-built one below is the only instance,
        // and its startForeground throws.
        phone.services.remove(BuzzerService.class).destroy();
        ServiceController<BuzzerService> service = Robolectric.buildService(BuzzerService.class).create();
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        // START_NOT_STICKY keeps the system from restarting a service that cannot go to the
        // foreground; the user gets a notice instead.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
        assertNotNull(phone.notification("OneBuzz stopped watching your buzzer"));
        service.destroy();
    }

    private void save(String buzzers) {
        // commit makes the write land before the restart reads it.
        phone.app.getSharedPreferences("onebuzz_pager", Context.MODE_PRIVATE).edit()
                .putString("buzzers", buzzers).commit();
    }

    @Test
    public void oldBuzzersAreDroppedAndOlderOnesPolledSlowly() throws Exception {
        pager.order("A12", "Diner", "");
        pager.order("B7", "Diner", "");
        String old = pager.find("A12").token;
        String slow = pager.find("B7").token;
        long now = ShadowSystem.currentTimeMillis();
        // A12 was added two hours and one millisecond ago, B7 twenty-one minutes ago.
        save(new JSONArray()
                .put(new JSONObject().put("t", old).put("code", "A12").put("added", now - 2 * 3_600_000 - 1))
                .put(new JSONObject().put("t", slow).put("code", "B7").put("added", now - 21 * 60_000)).toString());
        phone.restartService(BuzzerService.class);
        // Only B7 is kept, and dropping A12 does not mark it finished.
        assertEquals(java.util.List.of(slow), BuzzerService.savedTokens(phone.app));
        assertFalse(BuzzerService.isFinished(phone.app, old));
        long polls = calls("buzzer/status.php");
        assertTrue(polls > 0);
        // B7 is polled every 6 s: nothing new at 5999 ms, one more poll at 6000 ms.
        phone.advance(5999);
        assertEquals(polls, calls("buzzer/status.php"));
        phone.advance(1);
        assertEquals(polls + 1, calls("buzzer/status.php"));
    }

    @Test
    public void corruptListStartsEmpty() {
        // A truncated JSON list: the service treats it as empty, stops and never polls.
        save("[{\"t\":");
        phone.restartService(BuzzerService.class);
        assertTrue(phone.services.isEmpty());
        assertEquals(0, calls("buzzer/status.php"));
    }
}
