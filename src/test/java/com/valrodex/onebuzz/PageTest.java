/*
 * Drives MainActivity the way links, the page and the user would. Inputs are VIEW intents with
 * buzzer links, WebViewClient and WebChromeClient callbacks, the OneBuzzNative bridge through
 * page(), and GmsBarcodeScanner holding a result. Outcomes are read from the WebView's last URL or
 * script, from phone.elsewhere for intents handed to other apps, from the permission requests, and
 * from the status notification of the running service.
 */
package com.valrodex.onebuzz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2 to 5: buzzer links, the link policy, the page bridge and the QR scan. */
public class PageTest extends OnPhone {
    private static final String PERM = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void buzzerLinkOpensAndIsWatched() throws Exception {
        // With notifications off, the first link makes the app ask for the permission.
        shadowOf(nm()).setNotificationsEnabled(false);
        String link = pager.order("A12", "Burger Barn", "Counter 2");
        MainActivity main = launch(link);
        assertEquals(link, shadowOf(web()).getLastLoadedUrl());
        // With one buzzer, the status title names the code and the place, and the text gives the
        // order state.
        assertTrue(phone.await(() -> "Buzzer A12 · Burger Barn / Order received. We'll ring when your food is ready.".equals(status())));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{PERM}, asked.requestedPermissions);

        // A second link reaches the running activity and opens in place; nothing is asked again.
        String join = pager.order("B7", "Burger Barn", "").replace("buzzer.php", "join.php");
        phone.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(join)));
        phone.settle();
        assertSame(main, front(phone));
        assertEquals(join, shadowOf(web()).getLastLoadedUrl());
        // With two buzzers, the title counts them and the text lists each code with its state.
        assertTrue(phone.await(() -> "2 buzzers active / A12 waiting · B7 waiting".equals(status())));
        // The same request object means no second permission dialog was shown.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());

        // A foreign link leaves the page as it is.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pickup-alerts.example.evil/customer/")));
        assertEquals(join, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void foreignLinkOpensOnlyTheHomePage() {
        // An explicit component with a foreign host still lands on the home page and starts no
        // service.
        phone.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/customer/buzzer.php?t="
                + "x".repeat(40))).setClass(phone.app, MainActivity.class));
        phone.settle();
        assertEquals(Config.HOME_URL, shadowOf(web()).getLastLoadedUrl());
        assertTrue(phone.services.isEmpty());
    }

    @Test
    public void linksStayOrGoToOtherApps() {
        launch(null);
        WebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView load the app's own pages itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(Config.HOME_URL + "menu", true)));
        // Everything else is taken away from the WebView; the upper-case HTTPS link counts as
        // foreign because of port 8443.
        for (String url : new String[]{"http://maps.example/", "https://shop.example/", "tel:123",
                "sms:123", "mailto:a@b.example", "geo:0,0", "intent://x#Intent;end",
                "file:///etc/hosts", "javascript:alert(1)", "HTTPS://pickup-alerts.example:8443/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
        }
        shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/menu.pdf", "", "", "application/pdf", 1);
        phone.settle();
        List<String> sent = new ArrayList<>();
        for (Intent i : phone.elsewhere) sent.add(i.getData().toString());
        // intent:, file: and javascript: links are blocked but not handed on; the rest, plus the
        // download, reach other apps in order.
        assertEquals(List.of("http://maps.example/", "https://shop.example/", "tel:123", "sms:123",
                "mailto:a@b.example", "geo:0,0", "HTTPS://pickup-alerts.example:8443/",
                "https://cdn.example/menu.pdf"), sent);
    }

    @Test
    public void fileChooserGetsExactlyOneAnswer() {
        MainActivity main = launch(null);
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        // A second chooser opened while one is pending answers the first with null at once.
        assertTrue(chrome.onShowFileChooser(web(), first::add, chooser()));
        assertTrue(chrome.onShowFileChooser(web(), answer -> second.add(answer == null ? null : answer[0]), chooser()));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/1");
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photo));
        // The repeated result is dropped, so the second callback gets the photo exactly once.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(List.of(photo), second);
    }

    /**
     * A chooser for one image; createIntent gives what the activity starts for a result.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    @Test
    public void pageBridgeAnswersAndActs() throws Exception {
        MainActivity main = launch(null);
        // On load, the app fires an 'ob-native' script event for the page.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("'ob-native'"));
        assertEquals(1, page("version"));
        assertEquals("android", page("platform"));
        assertEquals(true, page("canNotify"));
        assertEquals(false, page("canFullScreen"));

        {
            String token = Uri.parse(pager.order("A12", "Burger Barn", "")).getQueryParameter("t");
            // An invalid token starts no service.
            page("watch", "not a token");
            assertTrue(phone.services.isEmpty());
            page("watch", token);
            assertTrue(phone.await(() -> status() != null && status().startsWith("Buzzer A12")));
        }

        // Without the permission: the dialog is asked once, then only the settings open, or the
        // dialog again where the system still offers a rationale.
        page("openFullScreenSettings");
        shadowOf(nm()).setNotificationsEnabled(false);
        assertEquals(false, page("canNotify"));
        page("requestNotify");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{PERM}, asked.requestedPermissions);
        // A denial (-1 is PackageManager.PERMISSION_DENIED), after which the page gets a fresh
        // 'ob-native' event.
        main.onRequestPermissionsResult(41, new String[]{PERM}, new int[]{-1});
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("'ob-native'"));
        // After a denial without rationale, requestNotify opens the notification settings instead
        // of the dialog.
        page("requestNotify");
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        // Once the system offers a rationale, the dialog is asked again and no settings page
        // opens.
        page("requestNotify");
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        List<String> actions = new ArrayList<>();
        for (Intent i : phone.elsewhere) if (i.getAction().startsWith("android.settings")) actions.add(i.getAction());
        assertEquals(List.of(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Settings.ACTION_APP_NOTIFICATION_SETTINGS), actions);
    }

    @Test
    public void scanOpensOwnCodesOnly() throws Exception {
        launch(null);
        String link = pager.order("A12", "Burger Barn", "");
        // Spaces around the scanned code are trimmed before the link is checked.
        GmsBarcodeScanner.hold(" " + link + " ");
        page("scan");
        assertEquals(link, shadowOf(web()).getLastLoadedUrl());
        // The scanned link also starts a watch, seen as status polls.
        assertTrue(phone.await(() -> calls("buzzer/status.php") > 0));

        GmsBarcodeScanner.hold("https://other.example/menu");
        page("scan");
        // A foreign code loads nothing and is reported to the page as an ob-scan event.
        assertEquals("window.dispatchEvent(new CustomEvent('ob-scan', {detail: 'not_onebuzz'}))",
                shadowOf(web()).getLastEvaluatedJavascript());
        GmsBarcodeScanner.hold(null);
        page("scan");
        // A null result makes the scan fail; the page hears 'unavailable' and keeps the last link.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("'unavailable'"));
        assertEquals(link, shadowOf(web()).getLastLoadedUrl());
    }
}
