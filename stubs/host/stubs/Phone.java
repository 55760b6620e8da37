/*
 * Stand-in for the phone's Android system around OneBuzz under Robolectric, and the start
 * command (see the README). It does the system's part and no more: it starts the activities and
 * services that the app asks for (Robolectric only records them), stops a service that stops
 * itself, restarts a sticky one, opens a posted notification's full-screen intent as a locked
 * phone does, plays sound files through a decoder stand-in, reads the WebView file chooser's
 * answer, and moves the clock. The start also prints what the front screen, the notifications
 * and the restaurant's orders show, and takes the restaurant's and the phone's lines.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public final class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Pager pager;
    /** The activities, the front one last. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app handed to other apps. */
    public final List<Intent> elsewhere = new ArrayList<>();
    private final Set<Notification> opened = new HashSet<>();
    private int startId;
    private boolean print;
    private String shown = "";

    public Phone() throws Exception {
        pager = Pager.start();
        // The phone's decoder: every sound file plays for an hour (Robolectric's player spins
        // when a short looped file completes while its clock jumps).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Animations off, as in the developer settings: Robolectric runs endless animations, such
        // as the alert screen's, by moving its clock on.
        ValueAnimator.setDurationScale(0);
        // The system WebView's part that Robolectric leaves out: reading the file chooser's answer.
        Object statics = proxy(WebViewFactoryProvider.Statics.class, (method, args) ->
                method.equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK
                        && args[1] != null && ((Intent) args[1]).getData() != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        provider.set(null, proxy(WebViewFactoryProvider.class,
                (method, args) -> method.equals("getStatics") ? statics : null));
    }

    private static Object proxy(Class<?> type, BiFunction<String, Object[], Object> answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> answer.apply(method.getName(), args));
    }

    // ---- The system's part ----

    /** Delivers an intent as the system would: to one of the app's activities, or elsewhere. */
    public void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
            ActivityInfo info = found == null ? null : found.activityInfo;
            if (info == null || !app.getPackageName().equals(info.packageName)) {
                // Android would start the other app's activity; this stub only records the intent
                // and prints it.
                elsewhere.add(intent);
                say("→ another app: " + intent.getAction() + " " + intent.getData());
                return;
            }
            component = new ComponentName(info.packageName, info.name);
        }
        Class<? extends Activity> type = load(component).asSubclass(Activity.class);
        ActivityController<? extends Activity> existing = find(type);
        ActivityController<? extends Activity> front = front();
        if (existing != null) {
            // Both of the app's activities are singleTask: the running one takes the intent.
            screens.remove(existing);
            if (front != null && front != existing) front.pause();
            // Android's singleTask launch also finishes the activities above the running one in
            // its task; here they stay in the list, just behind it.
            screens.add(existing);
            existing.newIntent(intent);
            if (front != existing) existing.resume();
        } else {
            // Android also stops the covered activity once the new one hides it fully; here it is
            // only paused.
            if (front != null) front.pause();
            screens.add(Robolectric.buildActivity(type, intent).setup());
        }
    }

    /** Opens the app from the launcher, or from a VIEW intent for the link, as another app does. */
    public void open(String link) {
        startActivity((link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = load(intent.getComponent()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // Android numbers start ids per service, from 1; here one counter runs across all services
        // and restarts.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The system starts a sticky service again after its process died: a new one, no intent. */
    public void restartService(Class<? extends Service> type) {
        // It restarts the service whatever its onStartCommand returned; Android restarts with a
        // null intent only a service that returned START_STICKY.
        ServiceController<? extends Service> old = services.remove(type);
        if (old != null) old.destroy();
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        controller.get().onStartCommand(null, Service.START_FLAG_RETRY, ++startId);
        settle();
    }

    /** Runs what is due now until the app is quiet. */
    public void settle() {
        boolean busy = true;
        for (int round = 0; busy && round < 200; round++) {
            busy = false;
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // the looper has quit
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) busy |= !shadowOf(looper).isIdle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                busy = true;
            }
            List<Intent> asked = new ArrayList<>();
            while ((next = shadowOf(app).getNextStartedActivity()) != null) asked.add(0, next);
            for (Intent intent : asked) startActivity(intent);
            busy |= !asked.isEmpty();
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    boolean wasFront = screen == front();
                    screen.pause().stop().destroy();
                    screens.remove(screen);
                    if (wasFront && front() != null) front().resume();
                    busy = true;
                }
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                Service service = entry.getValue().get();
                // A stop counts only when its recorded id equals the phone-wide latest start id;
                // Android compares with that service's own latest start, and a plain stopSelf()
                // stops it outright.
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfResultId() == startId) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    busy = true;
                }
            }
            for (Notification n : notifications()) {
                // A locked phone opens a full-screen intent at once.
                if (n.fullScreenIntent != null && opened.add(n)) {
                    send(n.fullScreenIntent);
                    busy = true;
                }
            }
            busy |= !ShadowLooper.shadowMainLooper().isIdle();
        }
        show();
    }

    /** Moves the clock on by this much, a second at a time, with the app running. */
    public void advance(long ms) {
        settle();
        while (ms > 0) {
            long step = Math.min(ms, 1000);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(step));
            ms -= step;
            settle();
        }
    }

    /** Lets the app run, in real time too, until the condition holds; false after 10 s. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            settle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    public void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            say("(the intent was cancelled)");
        }
    }

    public ActivityController<? extends Activity> front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> find(Class<T> type) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (type.isInstance(screen.get())) return (ActivityController<T>) screen;
        }
        return null;
    }

    public List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The notification with this title, or null. */
    public Notification notification(String title) {
        for (Notification n : notifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /** The texts that the front screen shows, or the page that it loaded. */
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        if (front() != null) collect(front().get().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof WebView) texts.add("page " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A click on the front screen's view that shows this text, or on a notification's action. */
    public boolean tap(String text) {
        View view = front() == null ? null : findText(front().get().getWindow().getDecorView(), text);
        if (view != null) {
            // The click reaches the view that shows the text, even a disabled one, and only its
            // own listener; a real touch on a disabled view does nothing, and a touch on a plain
            // text inside a clickable view reaches that view.
            view.performClick();
        } else {
            PendingIntent target = null;
            for (Notification n : notifications()) {
                if (n.actions != null) for (Notification.Action a : n.actions) if (text.equals(String.valueOf(a.title))) target = a.actionIntent;
            }
            if (target == null) return false;
            send(target);
        }
        settle();
        return true;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Swipes away the notification with this title. */
    public void dismiss(String title) {
        Notification n = notification(title);
        if (n == null) return;
        for (Map.Entry<Integer, Notification> e : idsOf().entrySet()) {
            if (e.getValue() == n) app.getSystemService(NotificationManager.class).cancel(e.getKey());
        }
        if (n.deleteIntent != null) send(n.deleteIntent);
        settle();
    }

    private Map<Integer, Notification> idsOf() {
        Map<Integer, Notification> ids = new HashMap<>();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications()) {
            ids.put(s.getId(), s.getNotification());
        }
        return ids;
    }

    /** The push service delivers a message for this buzzer. */
    public void push(String token) {
        Map<String, String> data = new HashMap<>();
        data.put("t", token);
        ServiceController<com.valrodex.onebuzz.PushService> push =
                Robolectric.buildService(com.valrodex.onebuzz.PushService.class).create();
        // Firebase delivers each message on a background thread of its service; here it runs on
        // the calling thread, on a service created for this message and destroyed after it.
        push.get().onMessageReceived(new RemoteMessage(data));
        push.destroy();
        settle();
    }

    private Class<?> load(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- The start ----

    private void say(String line) {
        if (print) System.out.println(line);
    }

    private void show() {
        if (!print) return;
        StringBuilder now = new StringBuilder();
        if (front() != null) {
            now.append("screen ").append(front().get().getClass().getSimpleName()).append(": ")
                    .append(String.join(" | ", screen())).append('\n');
        }
        for (Notification n : notifications()) {
            now.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" — ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) now.append(" [").append(a.title).append(']');
            now.append('\n');
        }
        for (Pager.Order order : pager.orders()) {
            synchronized (pager) {
                now.append("restaurant: order ").append(order.code).append(' ').append(order.status)
                        .append(order.alertActive ? ", buzzing" : "")
                        .append(order.coming.isEmpty() ? "" : ", the customer is coming")
                        .append(order.stopped.isEmpty() ? "" : ", the buzzer was stopped").append('\n');
            }
        }
        if (!now.toString().equals(shown)) System.out.print(now);
        shown = now.toString();
    }

    /** One line of the restaurant's or the phone's. */
    private void command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+", 2);
        switch (words[0]) {
            case "order": {
                String[] place = (args.length > 1 ? args[1] : "").split("/", 2);
                say("buzzer link for " + args[0] + ": "
                        + pager.order(args[0], place[0].trim(), place.length > 1 ? place[1].trim() : ""));
                break;
            }
            case "status":
                pager.status(args[0], args[1]);
                break;
            case "buzz":
                pager.buzz(rest);
                break;
            case "end":
                pager.end(args[0], args[1]);
                break;
            case "open":
                open(rest.contains("://") ? rest : pager.find(rest).link);
                break;
            case "tap":
                if (!tap(rest)) say("nothing shows \"" + rest + "\"");
                break;
            case "dismiss":
                dismiss(rest);
                break;
            case "push":
                push(pager.find(rest).token);
                break;
            case "":
                break;
            default:
                say("restaurant: order CODE BUSINESS / PICKUP, status CODE STATUS, buzz CODE,"
                        + " end CODE DELIVERED|CANCELLED; phone: open LINK|CODE, tap TEXT,"
                        + " dismiss TITLE, push CODE; quit");
        }
        settle();
    }

    @Test
    public void run() throws Exception {
        print = true;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        open(System.getProperty("phone.link"));
        settle();
        long then = System.nanoTime();
        while (true) {
            String line = lines.poll(200, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            advance((now - then) / 1_000_000);
            then = now;
            if ("quit".equals(line)) break;
            if (line != null) command(line);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("phone.link", args[0]);
        int failed = 0;
        for (Failure failure : JUnitCore.runClasses(Phone.class).getFailures()) {
            System.err.println(failure.getTrace());
            failed++;
        }
        System.exit(failed == 0 ? 0 : 1);
    }
}
