package com.valrodex.onebuzz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

/**
 * Hosts the OneBuzz web pages in a WebView and exposes a small native bridge to them
 * (buzzer watching, notification permission, QR scanning).
 */
public class MainActivity extends Activity {

    /**
     * Request codes must stay distinct; onActivityResult and onRequestPermissionsResult each match
     * on their own code only.
     */
    private static final int REQ_FILE = 42;
    private static final int REQ_NOTIFICATIONS = 41;
    /**
     * Checked only when SDK_INT is 33 or higher, where notifications need this runtime permission.
     */
    private static final String PERM_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Private preferences file holding the "asked_notifications" flag, which persists across
     * launches.
     */
    private static final String PREFS = "onebuzz_app";

    private WebView web;
    private ProgressBar bar;
    private View offline;

    /**
     * The file chooser callback waiting for an answer; it must receive exactly one value and is
     * then cleared.
     */
    private ValueCallback<Uri[]> fileCb;

    /**
     * True between onResume and onPause; the permission dialog is shown only while this is set.
     */
    private boolean resumed;
    private boolean askWhenResumed;
    /**
     * Last token sent to the service with WATCH; it suppresses repeat sends while the service
     * runs.
     */
    private String watching;

    // ===================================================================
    // lifecycle
    // ===================================================================

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Channels are created before anything in this activity can ask the service to post.
        BuzzerService.createChannels(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        web = new WebView(this);
        // Child order sets stacking: the WebView is at the bottom, the progress bar above it, and
        // the offline screen on top of both.
        root.addView(web, match());

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(false);
        bar.setProgressTintList(ColorStateList.valueOf(Ui.BRAND));
        // A transparent track, so only the filled part of the bar shows.
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        // Full width, 4dp tall, pinned to the top.
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 4), Gravity.TOP));

        offline = buildOffline();
        offline.setVisibility(View.GONE);
        root.addView(offline, match());

        setContentView(root);
        Compat.padForSystemBars(root);
        Compat.systemBarIcons(this, true);

        // Settings, clients and the bridge must be in place before the first restoreState or
        // loadUrl.
        setupWebView();
        Compat.onBack(this, this::goBack);

        // restoreState returns null when nothing could be restored; in that case the launch intent
        // is opened, falling back to the home page.
        if (saved == null || web.restoreState(saved) == null) {
            open(getIntent(), true);
        }
        // Wake the service so it can resume buzzers persisted before the process went away.
        if (BuzzerService.hasSavedBuzzers(this)) {
            // POLL carries no token, and 0 as its number.
            BuzzerService.send(this, BuzzerService.ACTION_POLL, null, 0);
        }
    }

    // A link to our own site delivered to the running activity is opened in the existing WebView.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest link. A link that is not ours is ignored, and
        // the current page stays.
        setIntent(intent);
        open(intent, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before maybeWatch so that startWatching can ask for permission straight away.
        resumed = true;
        web.onResume();
        // The current page may hold a buzzer token even if no new load happened.
        maybeWatch(web.getUrl());
        if (askWhenResumed) {
            // Cleared before asking, so a deferred ask runs only once.
            askWhenResumed = false;
            askNotifications(false);
        }
        // Tell the page the native layer is available again.
        notifyPage();
    }

    @Override
    protected void onPause() {
        resumed = false;
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // Detached from the view tree before destroy().
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) parent.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * System back walks the page's own history. At the start it moves the task to the back
     * rather than finishing the activity.
     */
    private void goBack() {
        // Any back press dismisses the offline screen first.
        if (offline.getVisibility() == View.VISIBLE) offline.setVisibility(View.GONE);
        if (web.canGoBack()) {
            web.goBack();
        } else {
            // Keeps the activity and its WebView alive, so returning shows the same page.
            moveTaskToBack(true);
        }
    }

    // ===================================================================
    // wrapper
    // ===================================================================

    private void open(Intent intent, boolean fallbackToHome) {
        Uri uri = intent == null ? null : intent.getData();
        // Only links to our own site are opened; any other data URI is ignored.
        String url = uri != null && Config.isOwnUrl(uri) ? uri.toString() : null;
        // The home page is loaded only on the first open, never for a later intent.
        if (url == null && fallbackToHome) url = Config.HOME_URL;
        if (url != null) {
            offline.setVisibility(View.GONE);
            web.loadUrl(url);
            // Watching starts right away rather than waiting for the page to finish loading.
            maybeWatch(url);
        }
    }

    // ===================================================================
    // web view
    // ===================================================================

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);           // the page never needs the local filesystem
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows off, links that ask for a new window load in this WebView and pass
        // through shouldOverrideUrlLoading.
        s.setSupportMultipleWindows(false);
        // Identify our traffic by appending the app token to the default user agent.
        s.setUserAgentString(s.getUserAgentString() + " " + Net.appToken(this));

        CookieManager.getInstance().setAcceptCookie(true);

        // Bridge methods run on a WebView background thread, so anything touching views or
        // activity state goes through runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "OneBuzzNative");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // A file download is handed to the system rather than silently ignored.
        web.setDownloadListener((url, ua, disposition, mime, length) ->
                openExternal(Uri.parse(url)));
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == REQ_FILE && fileCb != null) {
            // parseResult gives null on cancel; that null is still delivered, so the page's input
            // is not left waiting.
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            fileCb = null;
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int p) {
            bar.setProgress(p);
            // The bar hides once progress reaches 100.
            bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                         FileChooserParams params) {
            // An earlier chooser that never got an answer receives null before it is replaced.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            try {
                startActivityForResult(params.createIntent(), REQ_FILE);
                return true;
            } catch (ActivityNotFoundException e) {
                // Returning false makes the WebView cancel the chooser itself, so the callback
                // must not be kept.
                fileCb = null;
                return false;
            }
        }
    }

    private final class Client extends WebViewClient {
        // Only our own site stays in the WebView; everything else is handed to the system.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // False lets the WebView load our own URL itself.
            if (Config.isOwnUrl(uri)) return false;
            openExternal(uri);
            // True stops the WebView from loading it; the URL went to another app or was dropped.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            offline.setVisibility(View.GONE);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            bar.setVisibility(View.GONE);
            // Also triggered by onResume and doUpdateVisitedHistory; startWatching ignores
            // repeats.
            maybeWatch(url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            // Catches in-page history changes that don't finish a new page load.
            maybeWatch(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
            // Failed subresources such as images keep the page; only a main-frame failure shows
            // the offline screen.
            if (!request.isForMainFrame()) return;
            bar.setVisibility(View.GONE);
            offline.setVisibility(View.VISIBLE);
        }
    }

    /** Open a URL somewhere that owns it: a browser, the dialler, maps, an email app. */
    private void openExternal(Uri uri) {
        String scheme = uri == null || uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // Allowlist: a missing or other scheme, such as intent, file or javascript, falls to
        // default and is dropped.
        switch (scheme) {
            case "http":
            case "https":
            case "tel":
            case "sms":
            case "mailto":
            case "geo":
                break;
            default:
                return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // Nothing on this device handles it; leave the page where it is.
        }
    }

    // ===================================================================
    // page events
    // ===================================================================

    /** Tell the page the native layer has just become available. */
    private void notifyPage() {
        if (web == null) return;
        web.evaluateJavascript(
                "window.dispatchEvent(new Event('ob-native'))", null);
    }

    private void startScan() {
        // Restricted to QR codes.
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this,
                new GmsBarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .enableAutoZoom()
                        .build());
        scanner.startScan()
                .addOnSuccessListener(barcode -> onScanned(barcode.getRawValue()))
                .addOnFailureListener(error -> scanResult("unavailable"));
    }

    private void onScanned(String payload) {
        // A null raw value, e.g. a code with no text content, ends up as "not_onebuzz".
        Uri uri = payload == null ? null : Uri.parse(payload.trim());
        if (uri != null && Config.isOwnUrl(uri)) {
            offline.setVisibility(View.GONE);
            web.loadUrl(uri.toString());
            maybeWatch(uri.toString());
            return;
        }
        scanResult("not_onebuzz");
    }

    private void scanResult(String code) {
        if (web == null) return;
        // code is only ever one of the fixed literals passed from this class.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('ob-scan"
                + "', {detail: '" + code + "'}))", null);
    }

    /** Starts watching the buzzer whose token is carried in the given URL, if any. */
    private void maybeWatch(String url) {
        if (url == null) return;
        String token = Config.buzzerToken(Uri.parse(url));
        if (token != null) startWatching(token);
    }

    private void startWatching(String token) {
        // The same token is skipped while the service runs; a finished buzzer is never resent. A
        // different token replaces the current one.
        if ((token.equals(watching) && BuzzerService.isRunning())
                || BuzzerService.isFinished(this, token)) {
            return;
        }
        watching = token;

        BuzzerService.send(this, BuzzerService.ACTION_WATCH, token, 0);

        if (resumed) {
            askNotifications(false);
        } else {
            // Watching begins now; the permission ask waits until the activity is resumed.
            askWhenResumed = true;
        }
    }

    // ===================================================================
    // notification permission
    // ===================================================================

    /**
     * Make sure buzzer alerts can be shown.
     *
     * When not `explicit`, the system dialog is requested at most once and the settings screen
     * is never opened. When `explicit` (the page asked), the dialog is shown again if the system
     * allows it, otherwise the notification settings are opened.
     */
    private void askNotifications(boolean explicit) {
        // When alerts are already allowed, the page is told and nothing is asked.
        if (BuzzerService.notificationsAllowed(this)) {
            notifyPage();
            return;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // On 33+, without the grant: ask if never asked before, or, on an explicit request, if the
        // system still allows a rationale.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(PERM_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && (!prefs.getBoolean("asked_notifications", false)
                    || (explicit && shouldShowRequestPermissionRationale(PERM_NOTIFICATIONS)))) {
            // Marked before requesting, so automatic asks happen at most once, even across
            // launches.
            prefs.edit().putBoolean("asked_notifications", true).apply();
            requestPermissions(new String[]{PERM_NOTIFICATIONS}, REQ_NOTIFICATIONS);
            return;
        }

        // Already asked, or no runtime permission on this version: only an explicit request
        // leads to the settings screen.
        if (explicit) openNotificationSettings();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        // The outcome is not checked; the page re-reads canNotify() itself.
        if (req == REQ_NOTIFICATIONS) notifyPage();
    }

    // ===================================================================
    // system settings
    // ===================================================================

    private void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Some devices lack the per-app notification screen; the app details screen is used
            // instead.
            openAppSettings();
        }
    }

    private void openFullScreenSettings() {
        // The full-screen intent settings screen exists only on API 34 and up.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        openAppSettings();
    }

    private void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // ===================================================================
    // the page's view of us
    // ===================================================================

    /** Methods the page reaches under the name `OneBuzzNative`. */
    private final class Bridge {

        @JavascriptInterface
        public int version() {
            return Net.versionCode(MainActivity.this);
        }

        @JavascriptInterface
        public String platform() {
            return "android";
        }

        /** The page has a buzzer token worth watching. */
        @JavascriptInterface
        public void watch(String token) {
            // Tokens are validated on the bridge thread before any work is queued.
            if (!Config.validToken(token)) return;
            runOnUiThread(() -> startWatching(token));
        }

        /** Asks the service to silence this buzzer's alert. */
        @JavascriptInterface
        public void silence(String token, int minutes) {
            if (!Config.validToken(token)) return;
            // No event is named, so the service mutes the buzzer's current event; it has no timed
            // silence, and minutes is not an event id.
            BuzzerService.send(MainActivity.this, BuzzerService.ACTION_SILENCE, token, 0);
        }

        @JavascriptInterface
        public boolean canNotify() {
            return BuzzerService.notificationsAllowed(MainActivity.this);
        }

        @JavascriptInterface
        public boolean canFullScreen() {
            return Compat.canUseFullScreenIntent(MainActivity.this);
        }

        @JavascriptInterface
        public void requestNotify() {
            runOnUiThread(() -> askNotifications(true));
        }

        @JavascriptInterface
        public void openFullScreenSettings() {
            runOnUiThread(MainActivity.this::openFullScreenSettings);
        }

        @JavascriptInterface
        public void scan() {
            runOnUiThread(MainActivity.this::startScan);
        }

        /** Asks the service for a test alert. */
        @JavascriptInterface
        public void test() {
            runOnUiThread(() -> BuzzerService.send(MainActivity.this, BuzzerService.ACTION_TEST, null, 0));
        }
    }

    // ===================================================================
    // building blocks
    // ===================================================================

    /** The page couldn't be reached. There is only one button, and it tries again. */
    private View buildOffline() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Color.WHITE);
        // Clickable so touches on the offline screen don't reach the WebView below it.
        v.setClickable(true);
        int pad = Ui.dp(this, 32);
        v.setPadding(pad, pad, pad, pad);

        FrameLayout mark = new FrameLayout(this);
        mark.setBackground(Ui.oval(0xFFFFEDEA, Color.TRANSPARENT, 0));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_bell);
        icon.setImageTintList(ColorStateList.valueOf(Ui.BRAND));
        mark.addView(icon, new FrameLayout.LayoutParams(
                Ui.dp(this, 40), Ui.dp(this, 40), Gravity.CENTER));
        v.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 80)));

        TextView title = Ui.text(this, "You're offline", 22, Ui.INK, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = Ui.dp(this, 20);
        v.addView(title, tp);

        TextView body = Ui.text(this,
                "Check your internet connection and try again. If you have a buzzer, "
                        + "OneBuzz keeps watching it and rings as soon as you're back online.",
                16, Ui.MUTED, false);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, 8);
        v.addView(body, bp);

        GradientDrawable shape = Ui.brandGradient();
        shape.setCornerRadius(Ui.dp(this, 16));
        Button retry = Ui.button(this, "Try again", Color.WHITE,
                Ui.withRipple(this, shape, 0x33FFFFFF, 16));
        retry.setOnClickListener(b -> {
            offline.setVisibility(View.GONE);
            // getUrl() is null, or about:blank, when nothing was loaded, so reload would have
            // nothing to retry.
            if (web.getUrl() == null || "about:blank".equals(web.getUrl())) {
                web.loadUrl(Config.HOME_URL);
            } else {
                web.reload();
            }
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(Ui.dp(this, 220), Ui.dp(this, 56));
        rp.topMargin = Ui.dp(this, 24);
        v.addView(retry, rp);
        return v;
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
