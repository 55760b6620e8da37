/*
 * Base class for the job tests. Before each test it waits out push work left by the previous one
 * and builds a fresh stubs.Phone with its pager; after each test it destroys every running
 * service. The helpers drive the app the way a user or the page would: launching it, calling the
 * JavaScript bridge by reflection, and feeding WebView errors. Results are read back as status
 * text, notifications or counts of pager requests. Most helpers call phone.settle(), so posted
 * work has run before the caller asserts.
 */
package com.valrodex.onebuzz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Pager;
import stubs.Phone;

/** The phone with OneBuzz on it and the pager stand-in, shared by the tests of the jobs. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
    Phone phone;
    Pager pager;

    @Before
    public void boot() throws Exception {
        // Registrations that an earlier test queued finish before the pager starts afresh.
        pushDone();
        phone = new Phone();
        pager = phone.pager;
    }

    /** Waits until the queued push registrations have finished, remembering what was sent. */
    static void pushDone() throws Exception {
        // WORK is a private static executor of Push, read by reflection; get() on the empty task
        // blocks until that task has run.
        Field work = Push.class.getDeclaredField("WORK");
        work.setAccessible(true);
        ((ExecutorService) work.get(null)).submit(() -> { }).get();
    }

    @After
    public void shutDown() {
        // The values are copied first, because a service that ends leaves phone.services, as the
        // isEmpty checks in the tests show.
        for (Object service : phone.services.values().toArray()) ((org.robolectric.android.controller.ServiceController<?>) service).destroy();
    }

    /** Opens the app from the launcher, or from a VIEW intent for the link. */
    MainActivity launch(String link) {
        phone.open(link);
        phone.settle();
        return (MainActivity) phone.front().get();
    }

    /** A new order at the restaurant, opened in the app and registered for pushes. */
    Pager.Order watched(String code) throws InterruptedException {
        launch(pager.order(code, "Burger Barn", "Counter 2"));
        Pager.Order order = pager.find(code);
        // Returns only once the pager holds a push token for the order, so the app's registration
        // has landed; a false result from await fails the test.
        assertTrue(phone.await(() -> !order.pushTokens.isEmpty()));
        return order;
    }

    NotificationManager nm() {
        return phone.app.getSystemService(NotificationManager.class);
    }

    String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The status notification's title and text. */
    String status() {
        Notification n = phone.notifications().stream()
                .filter(x -> Notification.CATEGORY_SERVICE.equals(x.category)).findFirst().orElse(null);
        // Null when no service-category notification is up, which the tests read as no watch
        // running; otherwise the title and text joined by " / ".
        return n == null ? null : title(n) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** How many requests reached this path of the pager API. */
    long calls(String path) {
        // Counts while holding the pager's lock, because the pager adds requests as HTTP calls
        // arrive.
        synchronized (pager) {
            return pager.requests.stream().filter(r -> r.path.equals("/api/" + path)).count();
        }
    }

    WebView web() {
        return find(phone.find(MainActivity.class).get().getWindow().getDecorView(), WebView.class);
    }

    static <T> T find(View view, Class<T> type) {
        // Depth-first: the view itself comes first, then children in order; null if nothing
        // matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page's script calling the bridge. */
    Object page(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("OneBuzzNative");
        // Takes the first public method with that name, so overloads are not told apart; settle()
        // lets anything the call posted run.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                phone.settle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * A minimal request for the WebViewClient callbacks, in which only the URL and the main-frame
     * flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static Activity front(Phone phone) {
        return phone.front() == null ? null : phone.front().get();
    }
}
