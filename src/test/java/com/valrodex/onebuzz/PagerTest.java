/*
 * Drives BuzzerService through stubs.Pager orders on a Robolectric clock. phone.advance moves time
 * so the service's polls, rings and retries run, while the pager's per-order lists (rang, coming,
 * stopped) and its request log show what the app answered. State read back includes the private
 * MediaPlayer field, the vibrator, the status and alert notifications, the front activity, and
 * BuzzerService's saved and finished token lists. ready() is the shared step: it buzzes an order
 * and waits one poll for its notification.
 */
package com.valrodex.onebuzz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.Pager;

/** Jobs 6 to 10, 12 and 13: watching, ringing, answering, the end of an order, the test alert. */
public class PagerTest extends OnPhone {

    /**
     * Null once no BuzzerService runs, so playing() is then false.
     */
    private BuzzerService service() {
        return phone.services.containsKey(BuzzerService.class)
                ? (BuzzerService) phone.services.get(BuzzerService.class).get() : null;
    }

    private boolean playing() throws Exception {
        // Reads the private player field by reflection; no service or no player counts as not
        // playing.
        Field f = BuzzerService.class.getDeclaredField("player");
        f.setAccessible(true);
        MediaPlayer player = service() == null ? null : (MediaPlayer) f.get(service());
        return player != null && player.isPlaying();
    }

    private Vibrator vibrator() {
        return Compat.vibrator(phone.app);
    }

    private Notification ready(Pager.Order order) {
        // 3000 ms covers one normal poll, after which the ring notification is up; a buzz number
        // above 1 gets the reminder title.
        pager.buzz(order.code);
        phone.advance(3000);
        return phone.notification(order.number > 1 ? "🔔 Reminder: your food is ready!" : "🔔 Your food is ready!");
    }

    @Test
    public void watchShowsTheOrderStatus() throws Exception {
        Pager.Order a = watched("A12");
        assertEquals("Buzzer A12 · Burger Barn / Order received. We'll ring when your food is ready.", status());
        pager.status("A12", "PREPARING");
        phone.advance(3000);
        assertEquals("Buzzer A12 · Burger Barn / Being prepared. We'll ring the moment it's ready.", status());
        // Polls carry the watched order's token.
        assertEquals(a.token, pager.requests.get(pager.requests.size() - 1).headers.getFirst("X-Buzzer-Token"));
    }

    @Test
    public void failedPollsBackOffThenSlowDownAfterTwentyMinutes() throws Exception {
        watched("A12");
        // The next three requests fail with 503.
        pager.fail(503, 3);
        long polls = calls("buzzer/status.php");
        // Waits after failures grow from 6000 to 12000 to 20000 ms. Traced: failures at 3000, 9000
        // and 21000 ms, then the first success at 41000 ms.
        phone.advance(3000);
        phone.advance(5999);
        assertEquals(polls + 1, calls("buzzer/status.php"));
        phone.advance(1);
        phone.advance(11999);
        assertEquals(polls + 2, calls("buzzer/status.php"));
        phone.advance(1);
        // By the third failure in a row, the status asks the user to check the connection.
        assertEquals("Buzzer A12 · Burger Barn / Reconnecting… check your internet connection.", status());
        phone.advance(19999);
        assertEquals(polls + 3, calls("buzzer/status.php"));
        phone.advance(1);
        assertEquals("Buzzer A12 · Burger Barn / Order received. We'll ring when your food is ready.", status());
        // Brings the clock to 20 minutes after watched() returned.
        phone.advance(20 * 60_000 - 41_000);
        polls = calls("buzzer/status.php");
        phone.advance(60_000);
        // Past 20 minutes only 10 polls fall in a minute, half the rate of one per 3000 ms.
        assertEquals(polls + 10, calls("buzzer/status.php"));
    }

    @Test
    public void aLaterWatchKeepsTheCpuAwakeForItsTwoHours() throws Exception {
        watched("A12");
        // The clock jumps on without the polls in between.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMinutes(100));
        Pager.Order b = watched("B7");
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMinutes(25));
        phone.settle();
        // 125 minutes after A12 was watched it has been dropped, while B7, watched 25 minutes ago,
        // is still saved.
        assertEquals(List.of(b.token), BuzzerService.savedTokens(phone.app));
        // The wake lock stays held for B7's remaining time.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void eightBuzzersShareTheLineAndTheOldestMakesRoom() throws Exception {
        List<String> tokens = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            pager.order("C" + i, "Diner", "");
            tokens.add(pager.find("C" + i).token);
            // Watches go straight to the service, settled one at a time so their order is fixed.
            BuzzerService.send(phone.app, BuzzerService.ACTION_WATCH, tokens.get(i - 1), 0);
            phone.settle();
        }
        assertEquals("8 buzzers active / C2 waiting · C3 waiting · C4 waiting · C5 waiting · C6 waiting"
                + " · C7 waiting · C8 waiting · C9 waiting", status());
        // At most eight are kept; C1, the oldest, made room.
        assertEquals(tokens.subList(1, 9), BuzzerService.savedTokens(phone.app));
        // A displaced buzzer is not marked finished, unlike an order that ended.
        assertFalse(BuzzerService.isFinished(phone.app, tokens.get(0)));
    }

    @Test
    public void buzzRingsUntilFiveMinutesHavePassed() throws Exception {
        Pager.Order a = watched("A12");
        Notification n = ready(a);
        assertEquals("Buzzer A12 · Burger Barn · Counter 2. Please collect your order.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The full-screen intent opens AlertActivity, and deleteIntent lets a swipe act as a stop.
        assertEquals(AlertActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Stop buzzing", n.actions[0].title);
        assertEquals("I'm coming", n.actions[1].title);
        assertNotNull(n.deleteIntent);
        assertTrue(front(phone) instanceof AlertActivity);
        assertTrue(playing());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Vibrator reads the array as alternating off and on durations in ms, starting after a
        // delay of 0.
        assertArrayEquals(new long[]{0, 700, 250, 700, 250, 1000, 1200}, shadowOf(vibrator()).getPattern());
        // The app reports the ring for this event to the pager.
        assertTrue(phone.await(() -> a.rang.contains(a.eventId)));

        phone.advance(60_000);
        // A second buzz 60 s later rings as a reminder.
        assertNotNull(ready(a));
        // Counting from the reminder buzz, the 3000 ms inside ready() plus this advance come to 1
        // ms short of five minutes, so it still rings; 6000 ms more is past.
        phone.advance(5 * 60_000 - 3000 - 1);
        assertTrue(playing());
        phone.advance(6000);
        assertFalse(playing());
        // Ending the ring also cancels the vibration.
        assertTrue(shadowOf(vibrator()).isCancelled());
    }

    @Test
    public void comingFromTheNotificationStopsTheRingAndTellsThePager() throws Exception {
        Pager.Order a = watched("A12");
        Notification n = ready(a);
        phone.send(n.actions[1].actionIntent);
        phone.settle();
        assertFalse(playing());
        assertTrue(phone.await(() -> a.coming.contains(a.eventId)));
        assertNull(phone.notification("🔔 Your food is ready!"));
        phone.advance(3000);
        assertFalse(playing());
        // Coming is not recorded as a stop, and the next poll does not ring again.
        assertEquals(List.of(), a.stopped);
    }

    @Test
    public void dismissedAlertIsStoppedAndFailedAnswersAreSentAgain() throws Exception {
        Pager.Order a = watched("A12");
        ready(a);
        pager.fail(503, 2);
        // Swiping the alert away fires its deleteIntent, which stops the ring.
        phone.dismiss("🔔 Your food is ready!");
        assertFalse(playing());
        phone.advance(2000);
        // The pager refuses the next two requests, so the stop is sent again and lands between
        // 2000 and 6000 ms.
        assertEquals(List.of(), a.stopped);
        phone.advance(4000);
        assertEquals(List.of(a.eventId), a.stopped);
        assertFalse(a.alertActive);
    }

    @Test
    public void silenceMutesWithoutTellingThePager() throws Exception {
        Pager.Order a = watched("A12");
        ready(a);
        // silence with the order's token mutes the ring on the phone only: neither stop nor coming
        // reaches the pager, and it stays silent through the next polls.
        page("silence", a.token, 5);
        assertFalse(playing());
        phone.advance(6000);
        assertFalse(playing());
        assertEquals(0, calls("buzzer/stop.php") + calls("buzzer/coming.php"));
    }

    @Test
    public void answerForABuzzerThePagerForgotDropsIt() throws Exception {
        Pager.Order a = watched("A12");
        Notification n = ready(a);
        // After Pager.start(), the Stop buzzing answer leads the app to finish the buzzer, clear
        // its saved tokens and stop the service.
        Pager.start();
        phone.send(n.actions[0].actionIntent);
        assertTrue(phone.await(() -> BuzzerService.isFinished(phone.app, a.token)));
        assertTrue(BuzzerService.savedTokens(phone.app).isEmpty());
        assertTrue(phone.services.isEmpty());
    }

    @Test
    public void deliveredOrderSaysCollectedAndIsNeverWatchedAgain() throws Exception {
        Pager.Order a = watched("A12");
        // At the next poll, DELIVERED brings a collected notice; the token is marked finished and
        // the service stops.
        pager.end("A12", "DELIVERED");
        phone.advance(3000);
        assertNotNull(phone.notification("✓ Order A12 collected"));
        assertTrue(BuzzerService.isFinished(phone.app, a.token));
        assertTrue(phone.services.isEmpty());
        // A finished token is not watched again, whether its link is opened or a push arrives.
        launch(a.link);
        phone.push(a.token);
        assertTrue(phone.services.isEmpty());
    }

    @Test
    public void endedBuzzersSayWhyOnlyIfSeenActive() throws Exception {
        watched("B7");
        watched("C3");
        pager.end("B7", "CANCELLED");
        phone.advance(3000);
        assertNotNull(phone.notification("Buzzer B7 was cancelled"));
        // After Pager.start(), C3's next poll ends it with the generic no-longer-active notice.
        Pager.start();
        phone.advance(3000);
        assertNotNull(phone.notification("Buzzer C3 is no longer active"));
        String never = "n".repeat(40);
        // A token the pager never knew is finished silently: only the two notices above are up.
        BuzzerService.send(phone.app, BuzzerService.ACTION_WATCH, never, 0);
        phone.settle();
        assertTrue(BuzzerService.isFinished(phone.app, never));
        assertEquals(2, phone.notifications().size());
    }

    @Test
    public void finishedListKeepsTheThirtyNewestWholeTokens() throws Exception {
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < 31; i++) {
            // Zero-padded 40-digit tokens the pager doesn't know, so each one ends at once and
            // joins the finished list.
            tokens.add(String.format("%040d", i));
            BuzzerService.send(phone.app, BuzzerService.ACTION_WATCH, tokens.get(i), 0);
            phone.settle();
        }
        // Only the 30 newest are kept, so the first one dropped out.
        assertFalse(BuzzerService.isFinished(phone.app, tokens.get(0)));
        assertTrue(BuzzerService.isFinished(phone.app, tokens.get(1)));
        assertTrue(BuzzerService.isFinished(phone.app, tokens.get(30)));
        // Matching uses whole tokens: the 39-character tail of a finished token is not finished.
        assertFalse(BuzzerService.isFinished(phone.app, tokens.get(30).substring(1)));
    }

    @Test
    public void stopWatchingDropsEverythingAndEndsATest() throws Exception {
        Pager.Order a = watched("A12");
        watched("B7");
        // A pending test alert is ended too.
        page("test");
        assertTrue(phone.tap("Stop watching"));
        assertTrue(phone.services.isEmpty());
        assertTrue(BuzzerService.savedTokens(phone.app).isEmpty());
        // Stop watching forgets buzzers without marking them finished.
        assertFalse(BuzzerService.isFinished(phone.app, a.token));
        // 6000 ms passes the test alert's 5 s delay, and nothing is posted.
        phone.advance(6000);
        assertTrue(phone.notifications().isEmpty());
    }

    @Test
    public void testAlertRingsTenSecondsOnTheAlertScreen() throws Exception {
        launch(null);
        page("test");
        // The test alert waits 5000 ms, and the status says so.
        assertEquals("OneBuzz / Test alert in 5 seconds — lock your phone now.", status());
        phone.advance(5000);
        assertNotNull(phone.notification("🔔 Test alert"));
        assertEquals(List.of("OneBuzz test alert", "🔔",
                "When your food is ready, your phone rings like this — even when it is locked or on silent.",
                "Stop test", "Open OneBuzz"), phone.screen());
        assertTrue(playing());
        // It rings for 10 s: still playing at 10 000 ms, then stopped 100 ms later, with its
        // notification gone and the service ended.
        phone.advance(10_000);
        assertTrue(playing());
        phone.advance(100);
        assertNull(phone.notification("🔔 Test alert"));
        assertTrue(phone.services.isEmpty());

        page("test");
        phone.advance(5000);
        // Stop test ends the service and closes the alert screen.
        assertTrue(phone.tap("Stop test"));
        assertTrue(phone.services.isEmpty());
        assertFalse(phone.screens.stream().anyMatch(s -> s.get() instanceof AlertActivity));
    }

    @Test
    public void alertScreenShowsTheBuzzerAndAnswersIt() throws Exception {
        Pager.Order a = watched("A12");
        ready(a);
        // A second buzz brings the reminder and "Buzz #2" on the alert screen.
        phone.advance(3000);
        pager.buzz("A12");
        phone.advance(3000);
        assertTrue(front(phone) instanceof AlertActivity);
        assertEquals(List.of("Reminder: your food is ready!", "A12", "Burger Barn · Counter 2",
                "Buzz #2 — reminder", "I'm coming", "Stop buzzing", "Open OneBuzz"), phone.screen());
        // On a locked phone the app opens once the keyguard is dismissed.
        ShadowKeyguardManager keyguard = shadowOf(phone.app.getSystemService(KeyguardManager.class));
        keyguard.setKeyguardLocked(true);
        // On a locked phone, opening the app waits until the keyguard goes away.
        assertTrue(phone.tap("Open OneBuzz"));
        assertTrue(front(phone) instanceof AlertActivity);
        keyguard.setKeyguardLocked(false);
        phone.settle();
        assertTrue(front(phone) instanceof MainActivity);
        assertEquals(a.link, shadowOf(web()).getLastLoadedUrl());
        // Opening the app does not stop the ring.
        assertTrue(playing());

        // The notification's content intent brings the alert screen back, so it can be answered
        // there.
        phone.send(phone.notification("🔔 Reminder: your food is ready!").contentIntent);
        phone.settle();
        assertTrue(phone.tap("I'm coming"));
        assertTrue(front(phone) instanceof MainActivity);
        assertFalse(playing());
        assertTrue(phone.await(() -> a.coming.contains(a.eventId)));
    }

    @Test
    public void alertScreenClosesWhenNoAlertIsLeft() throws Exception {
        // Started with no alert, the screen is still up at 1000 ms and has closed by 2200 ms.
        phone.startActivity(new android.content.Intent(phone.app, AlertActivity.class));
        phone.advance(1000);
        assertTrue(front(phone) instanceof AlertActivity);
        phone.advance(1200);
        assertNull(front(phone));
    }
}
