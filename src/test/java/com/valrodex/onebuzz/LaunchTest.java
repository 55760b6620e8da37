/*
 * Launches MainActivity with no link and checks the first screen. The home page has loaded, both
 * notification channels exist, and the user agent has its suffix. Load errors fed through the
 * WebViewClient drive the offline screen, and Back is exercised last.
 */
package com.valrodex.onebuzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

/** Job 1: the launcher opens the home page, with the offline screen and back. */
public class LaunchTest extends OnPhone {

    @Test
    public void launcherOpensTheHomePage() {
        MainActivity main = launch(null);
        WebView web = web();
        assertEquals(Config.HOME_URL, shadowOf(web).getLastLoadedUrl());
        assertNotNull(nm().getNotificationChannel(BuzzerService.CH_READY));
        assertNotNull(nm().getNotificationChannel(BuzzerService.CH_WATCH));
        // The app's marker is appended to the WebView's default user agent rather than replacing
        // it.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" OneBuzzApp/1.0 (Android 15)"));

        // A failed image keeps the page; a failed page shows the offline screen.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(Config.HOME_URL + "logo.png", false), null);
        assertFalse(phone.screen().contains("You're offline"));
        shadowOf(web).getWebViewClient().onReceivedError(web, request(Config.HOME_URL, true), null);
        assertTrue(phone.screen().contains("You're offline"));
        assertTrue(phone.tap("Try again"));
        assertFalse(phone.screen().contains("You're offline"));
        // Try again hides the offline screen and reloads exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Back walks the page history, then moves the task to the back without finishing.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no page history, Back neither goes back again nor finishes the activity.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }
}
