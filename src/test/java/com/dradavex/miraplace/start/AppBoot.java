package com.dradavex.miraplace.start;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.Resources;
import android.graphics.*;
import android.os.*;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.location.Geofence;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import stubserver.*;

/**
 * Not a unit test (StartApp runs it): the phone's part for the app under Robolectric. Opens the manifest's launcher activity,
 * follows the activities the app opens, answers permission requests with "allow", prints what the screen shows and saves a
 * PNG; with -Dapp.port it takes the user's part (tap, list item, typing, back, a notification) and delivers what the device
 * would (push message, geofence event, BLE scan result, barcode text, camera picture, the home key, the clock, alarms, the
 * app's services) and the car park's gate and bay sensors over 127.0.0.1.
 */
@RunWith(AppBoot.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {AppBoot.PhoneBack.class, AppBoot.PhoneAlarms.class})
public class AppBoot {
    /** ServerTestRunner (the servers' classes shared with the JVM), and StartApp shared too, for the server it started. */
    public static class Runner extends ServerTestRunner {
        public Runner(Class<?> c) throws InitializationError { super(c); }
        @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquireClass(StartApp.class.getName()).build();
        }
    }

    /** The back key as the phone's system answers it: the activity finishes through its own finish() (Robolectric's finishes it past that). */
    @Implements(Activity.class)
    public static class PhoneBack extends ShadowActivity {
        @RealObject private Activity real;
        @Implementation protected void onBackPressed() { real.finishAfterTransition(); }
    }

    /** The phone's one AlarmManager: each context here has its own (the SDK's is a localized one), all of them go off by the phone's clock. */
    @Implements(AlarmManager.class)
    public static class PhoneAlarms extends ShadowAlarmManager {
        static final List<ShadowAlarmManager> all = new CopyOnWriteArrayList<>(); // made on any thread
        public PhoneAlarms() { all.add(this); }
    }

    interface Action { String run(Map<String, String> q) throws Exception; }
    private final LinkedBlockingQueue<FutureTask<?>> uiQueue = new LinkedBlockingQueue<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private volatile boolean quit;
    private Application app;
    private PackageManager pm;
    private Toast toastBefore;
    private final Map<ComponentName, Service> running = new LinkedHashMap<>(); // started services (startService, startForegroundService)
    private int startId;
    private boolean away; // the home key sent the app to the background
    private long lastNanos = System.nanoTime(), ahead; // the looper's clock keeps with the wall clock; ahead: what /wait moved it on
    private final Map<String, String> pages = new HashMap<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true); // a phone with BLE, Bluetooth on
        BluetoothAdapter.getDefaultAdapter().enable();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("app.androidId", "6d1f0e2a9c4b3a57")); // the phone's id
        push(Map.of("token", "fcm-" + Long.toHexString(System.nanoTime()))); // FCM gives a fresh install its token
        open(Objects.requireNonNull(pm.getLaunchIntentForPackage(app.getPackageName()), "no launcher activity in the manifest"));
        settle();
        File shot = new File(System.getProperty("app.screenshot", System.getProperty("build.dir", "target") + "/screenshots/start.png"));
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) { out.write(png()); }
        System.out.print(screen() + "[app] screenshot " + shot + "\n");
        String port = System.getProperty("app.port");
        if (port == null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
        server.createContext("/screenshot", ex -> reply(ex, "image/png", onUi(this::png)));
        server.createContext("/text", ex -> reply(ex, "text/plain", onUi(() -> screen().getBytes(UTF_8))));
        action(server, "/click", q -> tap(find(q.get("id"), q.get("text"), Integer.parseInt(q.getOrDefault("pos", "0")))));
        action(server, "/tap", this::touch);
        action(server, "/item", this::item);
        action(server, "/type", this::type);
        action(server, "/back", q -> back());
        action(server, "/swipe", this::swipe);
        action(server, "/link", this::link);
        action(server, "/home", q -> { // the home key: the app goes to the background, its activity stopped
            if (!away && !stack.isEmpty()) { stack.peek().pause().stop(); foreground(false); }
            return "home screen";
        });
        action(server, "/launcher", q -> { // the app's icon: its task comes back to the front
            if (away) { foreground(true); stack.peek().restart().resume().topActivityResumed(true); }
            return "launcher";
        });
        action(server, "/wait", q -> { // the phone's clock moved on, as waiting would (timers, alarms, polls), a second at a time
            long ms = (long) (60_000 * Double.parseDouble(q.getOrDefault("min", "0")) + 1000 * Double.parseDouble(q.getOrDefault("s", "0")));
            for (long i = 0; i < ms && !quit; i += 1000) { ahead += Math.min(1000, ms - i); idle(Math.min(1000, ms - i)); follow(); }
            return "waited " + ms / 1000 + " s (the phone's clock " + ahead / 1000 + " s ahead of the wall clock)";
        });
        action(server, "/gate", q -> { // the gate's camera reads a plate: a car enters (or leaves, &out=1) the car park
            String plate = q.get("plate");
            Store store = StartApp.server.store;
            return q.containsKey("out") ? "out: " + ParkingData.leave(store, plate) : "in: " + ParkingData.enter(store, plate, q.getOrDefault("octopus", ""));
        });
        action(server, "/bay", q -> { // a bay's sensor: 0 used, 1 free (the car has left), 2 reserved, 5 in repair...
            Garage.setBayStatus(StartApp.server.store, q.get("id"), Integer.parseInt(q.get("status")));
            return "bay " + q.get("id") + " status " + q.get("status");
        });
        action(server, "/notification", this::notification);
        action(server, "/push", this::push);
        action(server, "/geofence", this::geofence);
        action(server, "/ble", this::ble);
        action(server, "/barcode", this::barcode);
        action(server, "/camera", q -> {
            File f = q.containsKey("file") ? new File(q.get("file")) : null; // null: the stand-in's plain picture
            Class.forName("io.fotoapparat.Fotoapparat").getMethod("setNextPicture", File.class).invoke(null, f);
            return "the camera's next picture: " + (f == null ? "a plain one" : f.getAbsolutePath());
        });
        server.createContext("/quit", ex -> { quit = true; reply(ex, "text/plain", "bye\n".getBytes(UTF_8)); });
        server.start();
        System.out.println("[app] serving http://127.0.0.1:" + port + "/ until /quit");
        long deadline = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 3600);
        try {
            while (!quit && System.currentTimeMillis() < deadline) { // this thread is Robolectric's main thread
                FutureTask<?> t = uiQueue.poll(50, TimeUnit.MILLISECONDS);
                try { if (t != null) t.run(); else { keepUp(); follow(); } }
                catch (RuntimeException e) { e.printStackTrace(); } // the app's own failure: shown, and the phone stays up
            }
        } finally { server.stop(0); }
        for (Service s : services()) s.onDestroy(); // the app's services stop with it
    }

    // ---- the phone's clock: the looper's time keeps with the wall clock; alarms go off when it reaches them
    private void keepUp() { // the looper moved on by the wall clock's time since the last call
        long ms = (System.nanoTime() - lastNanos) / 1_000_000;
        lastNanos += ms * 1_000_000;
        idle(ms);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (ShadowAlarmManager am : PhoneAlarms.all) for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) // RTC alarms on the wall clock (the app's), the others on the looper's
            if (a.triggerAtTime <= (a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() + ahead : SystemClock.elapsedRealtime())) am.fireAlarm(a);
    }

    private void sleep(long ms) throws InterruptedException { // the phone waits ms, in real time
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; keepUp()) Thread.sleep(Math.min(10, Math.max(1, (end - System.nanoTime()) / 1_000_000)));
    }

    // ---- activities: the launcher, then whatever the app starts or finishes
    private Activity top() { return stack.peek().get(); }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) { // the system's question: the user taps "allow"
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(app).grantPermissions(names);
            System.out.println("[app] allowed " + String.join(", ", names));
            stack.peek().pause(); // under the system's dialog
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
            stack.peek().resume();
            return;
        }
        ComponentName c = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(pm);
        if (c == null || !c.getPackageName().equals(app.getPackageName())) { System.out.println("[app] not for the app: " + intent); return; }
        int mode = pm.getActivityInfo(c, 0).launchMode, flags = intent.getFlags();
        ActivityController<? extends Activity> old = null, top = stack.peek();
        for (ActivityController<? extends Activity> a : stack) if (a.get().getClass().getName().equals(c.getClassName())) old = a;
        boolean wasAway = away; // started from the background (a notification): the app comes to the front, its top activity already stopped
        if (wasAway) foreground(true);
        boolean reuse = old != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || (mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) && old == top);
        if (top != null && !wasAway) top.pause();
        if (reuse) {
            while (stack.peek() != old) { ActivityController<? extends Activity> a = stack.pop(); (a == top && !wasAway ? a.stop() : a).destroy(); }
            if (old == top && wasAway) old.restart();
            old.newIntent(intent);
            (old == top ? old : old.restart()).resume();
        } else {
            ActivityController<? extends Activity> n = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(c.getClassName()), intent).create();
            if (n.get().isFinishing()) { // finished in onCreate: never started nor shown
                n.destroy();
                if (top != null) (wasAway ? top.restart() : top).resume();
                System.out.println("[app] activity " + c.getClassName() + " finished in onCreate");
                return;
            }
            n.start().postCreate(null).resume().visible().topActivityResumed(true);
            for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> a = it.next();
                if (a == top && !wasAway) a.stop();
                if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || a.get().isFinishing()) { a.destroy(); it.remove(); }
            }
            stack.push(n);
        }
        System.out.println("[app] activity " + c.getClassName() + (reuse ? " (new intent)" : ""));
    }

    private boolean follow() throws Exception {
        boolean moved = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; moved = true) startService(i);
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; moved = true) stopService(running.get(pm.resolveService(i, 0).serviceInfo.getComponentName()));
        for (Service s : new ArrayList<>(running.values())) if (shadowOf(s).isStoppedBySelf()) stopService(s);
        running.keySet().retainAll(records().keySet()); // unbound at last, RealBoundServices has destroyed it
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; moved = true) open(i);
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            moved = true;
            if (stack.isEmpty()) { System.out.println("[app] the last activity finished"); quit = true; return true; }
            stack.peek().restart();
            try { shadowOf(top()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent()); } catch (RuntimeException notForResult) { }
            stack.peek().resume();
        }
        return moved;
    }

    // ---- services: one instance a service, started as the phone starts it, shared with its bindings (robolectric.bindRealServices binds)
    @SuppressWarnings("unchecked")
    private void startService(Intent i) throws Exception {
        ComponentName c = pm.resolveService(i, 0).serviceInfo.getComponentName();
        Service s = running.containsKey(c) ? running.get(c) : records().containsKey(c) ? field(records().get(c), "service") : null;
        if (s == null) {
            s = Robolectric.buildService((Class<? extends Service>) Class.forName(c.getClassName()), i).create().get();
            java.lang.reflect.Constructor<?> k = Class.forName(ShadowInstrumentation.class.getPackageName() + ".RealBoundServices$ServiceRecord").getDeclaredConstructor(ComponentName.class);
            k.setAccessible(true);
            Object r = k.newInstance(c);
            Field f = r.getClass().getDeclaredField("service");
            f.setAccessible(true);
            f.set(r, s);
            records().put(c, r); // a later bindService binds this one
            System.out.println("[app] service " + c.getShortClassName() + " created");
        }
        running.put(c, s);
        s.onStartCommand(i, 0, ++startId);
    }

    private void stopService(Service s) throws Exception { // stopService or stopSelf: it ends unless still bound
        if (s == null) return;
        ComponentName c = new ComponentName(s, s.getClass());
        running.remove(c);
        Object record = records().get(c);
        if (record == null) return; // its last unbinding has ended it (RealBoundServices destroyed it)
        if (!((Set<?>) field(record, "connections")).isEmpty()) return;
        records().remove(c);
        s.onDestroy();
        System.out.println("[app] service " + c.getShortClassName() + " stopped");
    }

    private Set<Service> services() throws Exception { // started or bound
        Set<Service> all = new LinkedHashSet<>(running.values());
        for (Object r : records().values()) if (field(r, "service") != null) all.add(field(r, "service"));
        return all;
    }

    private static Map<ComponentName, Object> records() throws Exception { // Robolectric's bound services by component
        return field(field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass())
            try { Field f = k.getDeclaredField(name); f.setAccessible(true); return (T) f.get(o); } catch (NoSuchFieldException e) { if (k.getSuperclass() == null) throw e; }
    }

    /** Runs the main looper with the wall clock until the screen has not changed for 3 s (at most 20 s) and no request is in flight. */
    private void settle() throws Exception {
        String last = "";
        for (long end = System.currentTimeMillis() + 20_000, same = System.currentTimeMillis(); System.currentTimeMillis() - same < 3000 && System.currentTimeMillis() < end && !quit; ) {
            sleep(20);
            if (!stack.isEmpty() && !away) for (View r : roots()) draw(r);
            String[] rows = (follow() || networkBusy() ? "" : screen()).replaceAll("\\d", "0").split("\n");
            Arrays.sort(rows); // a countdown ticking or a carousel turning is no change
            String s = String.join("\n", rows);
            if (!s.equals(last)) same = System.currentTimeMillis();
            last = s;
        }
    }

    private Bitmap frame; // the screen, which every window lies within
    private void draw(View root) { // a frame of a shown window, as the phone draws it: what moves on while drawn (a Scroller, a pager) goes on
        if (frame == null) frame = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
    }

    private static boolean networkBusy() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st) if (e.getClassName().startsWith("java.net.Socket")) return true;
        return false;
    }

    private void foreground(boolean front) { // the app's process as ActivityManager reports it
        away = !front;
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), new String[] {app.getPackageName()});
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    // ---- what the screen shows: each window (the activity, then dialogs and pop-ups over it), top to bottom
    private List<View> roots() { // the top activity's window, then the windows it opened (in onCreate too) and those added after it
        View decor = top().getWindow().getDecorView();
        List<View> out = new ArrayList<>(List.of(decor));
        boolean above = false;
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String n : g.getViewRootNames()) {
            View r = g.getRootView(n);
            Activity owner = activity(r.getContext());
            above |= r == decor;
            if (r != decor && r.getVisibility() == View.VISIBLE && (owner == top() || above && owner == null)) out.add(r);
        }
        return out;
    }

    private static Activity activity(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private String screen() {
        if (stack.isEmpty()) return "== (the app has closed)\n";
        StringBuilder sb = new StringBuilder(away ? "== (the home screen: the app is in the background)\n" : "");
        for (View root : away ? List.<View>of() : roots()) {
            sb.append("== ").append(root == top().getWindow().getDecorView() ? top().getClass().getSimpleName()
                    : "window " + ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle()).append('\n');
            List<Object[]> rows = new ArrayList<>();
            collect(root, rows);
            rows.sort(Comparator.comparingInt((Object[] r) -> (int) r[0]).thenComparingInt(r -> (int) r[1]));
            for (Object[] r : rows) sb.append("  ").append(r[2]).append('\n');
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != toastBefore) sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        StatusBarNotification[] ns = app.getSystemService(NotificationManager.class).getActiveNotifications();
        for (int i = 0; i < ns.length; i++) { Bundle e = ns[i].getNotification().extras;
            sb.append("notification ").append(i).append(": ").append(e.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(e.getCharSequence(Notification.EXTRA_TEXT)).append('\n'); }
        return sb.toString();
    }

    private void collect(View v, List<Object[]> rows) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        int web = v instanceof WebView ? 1 : 0; // a WebView here draws nothing and has no size of its own
        if (!v.isShown() || web == 0 && (v.getWidth() == 0 || v.getHeight() == 0) || xy[0] >= v.getRootView().getWidth() || xy[0] + v.getWidth() + web <= 0) return; // not beside the screen
        String id = idName(v), line = null;
        boolean tappable = id != null && (v.isClickable() || v.hasOnClickListeners()) && count(v) < 0;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String text = tv.getTransformationMethod() instanceof PasswordTransformationMethod ? "•".repeat(tv.length()) : tv.getText().toString().replace('\n', ' ');
            if (v instanceof EditText) line = "✎ #" + id + " \"" + text + "\"" + (tv.getHint() != null ? " (" + tv.getHint() + ")" : "");
            else if (!text.isEmpty()) line = text + (tappable ? "  #" + id : "");
        }
        if (v instanceof WebView) line = page((WebView) v);
        if (v instanceof Checkable) line = (line != null ? line : "#" + id) + (((Checkable) v).isChecked() ? " [on]" : " [off]");
        else if (line == null && tappable) line = "[#" + id + (v.getContentDescription() != null ? " " + v.getContentDescription() : "") + "]";
        if (id != null && count(v) >= 0) line = (line == null ? "" : line + " ") + "list #" + id + " (" + count(v) + " items)";
        if (line != null) rows.add(new Object[] {xy[1], xy[0], line});
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            int pos = v instanceof RecyclerView ? ((RecyclerView) v).getChildAdapterPosition(c) : v instanceof AdapterView ? ((AdapterView<?>) v).getPositionForView(c) : -1;
            if (pos >= 0 && c.isShown() && c.getWidth() > 0 && c.getHeight() > 0) { c.getLocationOnScreen(xy); rows.add(new Object[] {xy[1], xy[0], "- item " + pos + " of #" + id}); }
            collect(c, rows);
        }
    }

    private static int count(View v) {
        if (v instanceof RecyclerView) return ((RecyclerView) v).getAdapter() == null ? 0 : ((RecyclerView) v).getAdapter().getItemCount();
        if (v instanceof AdapterView) return ((AdapterView<?>) v).getCount();
        if (v instanceof ViewPager) return ((ViewPager) v).getAdapter() == null ? 0 : ((ViewPager) v).getAdapter().getCount();
        if (v instanceof ViewPager2) return ((ViewPager2) v).getAdapter() == null ? 0 : ((ViewPager2) v).getAdapter().getItemCount();
        return -1;
    }

    private static String idName(View v) {
        try { return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null; } catch (Resources.NotFoundException e) { return null; }
    }

    private View find(String id, String text, int pos) { // the pos-th shown view with that id (or text)
        List<View> all = all(x -> id != null ? id.equals(idName(x)) : x instanceof TextView && ((TextView) x).getText().toString().equals(text));
        if (all.size() <= pos) throw new IllegalArgumentException("nothing shown with " + (id != null ? "id " + id : "text " + text) + " at " + pos);
        return all.get(pos);
    }

    private List<View> all(Predicate<View> p) { // the topmost window first
        List<View> out = new ArrayList<>(), rs = roots();
        for (int i = rs.size() - 1; i >= 0; i--) all(rs.get(i), p, out);
        return out;
    }

    private static void all(View v, Predicate<View> p, List<View> out) {
        if (!v.isShown()) return;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), p, out);
    }

    private Rect place(View root) { // where a window lies on the screen
        View decor = top().getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        Rect at = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        if (root != decor) Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(at), lp.x, lp.y, at);
        return at;
    }

    // ---- the user's part
    private static String tap(View v) {
        while (!v.isClickable() && !v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        return "tapped " + (idName(v) != null ? "#" + idName(v) : v.getClass().getSimpleName()) + " " + v.performClick();
    }

    private String item(Map<String, String> q) throws Exception {
        View v = find(q.get("id"), null, 0);
        int pos = Integer.parseInt(q.getOrDefault("pos", "0"));
        if (v instanceof ViewPager) ((ViewPager) v).setCurrentItem(pos);
        else if (v instanceof ViewPager2) ((ViewPager2) v).setCurrentItem(pos);
        else if (v instanceof AbsSpinner) ((AbsSpinner) v).setSelection(pos);
        else if (v instanceof TabLayout) ((TabLayout) v).getTabAt(pos).select();
        else if (v instanceof TabWidget) { // a finger on the middle of the tab's indicator
            View tab = ((TabWidget) v).getChildTabViewAt(pos);
            int[] xy = new int[2];
            tab.getLocationOnScreen(xy);
            return touch(Map.of("x", String.valueOf(xy[0] + tab.getWidth() / 2), "y", String.valueOf(xy[1] + tab.getHeight() / 2)));
        }
        else if (v instanceof RecyclerView) {
            ((RecyclerView) v).scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView.ViewHolder h = ((RecyclerView) v).findViewHolderForAdapterPosition(pos);
            return h == null ? "no item " + pos : tap(h.itemView);
        } else if (v instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) v;
            a.setSelection(pos);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "item " + pos + " " + a.performItemClick(a.getChildAt(pos - a.getFirstVisiblePosition()), pos, a.getItemIdAtPosition(pos));
        } else return tap(((ViewGroup) v).getChildAt(pos));
        return "showing " + pos;
    }

    private String type(Map<String, String> q) { // into the field with that id, the field inside the view with that id (SearchBox), or the field with that hint
        List<View> in = new ArrayList<>();
        if (q.containsKey("hint")) in = all(x -> x instanceof EditText && q.get("hint").equals(String.valueOf(((EditText) x).getHint())));
        else { View v = find(q.get("id"), null, 0); if (v instanceof TextView) in.add(v); else all(v, x -> x instanceof EditText, in); }
        if (in.isEmpty()) throw new IllegalArgumentException("no field for " + q);
        TextView f = (TextView) in.get(0);
        f.requestFocus();
        f.setText(q.getOrDefault("text", ""));
        if (f instanceof EditText) ((EditText) f).setSelection(f.length());
        if (q.containsKey("enter")) f.onEditorAction(f.getImeOptions() & EditorInfo.IME_MASK_ACTION); // the keyboard's action key
        return "typed into " + (q.containsKey("hint") ? "(" + q.get("hint") + ")" : "#" + q.get("id"));
    }

    private String touch(Map<String, String> q) throws Exception { // a finger on the screenshot's pixel x,y (n taps, each held ms), to the topmost window
        List<View> rs = roots();
        View r = rs.get(rs.size() - 1);
        Rect at = place(r);
        float x = Float.parseFloat(q.get("x")) - at.left, y = Float.parseFloat(q.get("y")) - at.top;
        for (int i = 0; i < Integer.parseInt(q.getOrDefault("n", "1")); i++) {
            finger(r, x, y, 0, 0, Long.parseLong(q.getOrDefault("ms", "50")));
            sleep(50);
        }
        return "touched " + q.get("x") + "," + q.get("y");
    }

    private String swipe(Map<String, String> q) throws Exception { // a finger drawn by dx,dy over ms, from the screenshot's pixel x,y (topmost window) or a view's middle
        List<View> rs = roots();
        View r = rs.get(rs.size() - 1);
        float[] at = new float[2];
        if (q.containsKey("id")) {
            View v = find(q.get("id"), null, Integer.parseInt(q.getOrDefault("pos", "0")));
            int[] xy = new int[2];
            v.getLocationInWindow(xy);
            r = v.getRootView();
            at = new float[] {xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f};
        } else at = new float[] {Float.parseFloat(q.get("x")) - place(r).left, Float.parseFloat(q.get("y")) - place(r).top};
        float dx = Float.parseFloat(q.getOrDefault("dx", "0")), dy = Float.parseFloat(q.getOrDefault("dy", "0"));
        finger(r, at[0], at[1], dx, dy, Long.parseLong(q.getOrDefault("ms", "300")));
        return "swiped by " + dx + "," + dy;
    }

    private void finger(View r, float x, float y, float dx, float dy, long ms) throws Exception { // down at x,y of window r, drawn by dx,dy at an even pace over ms (held in real time), up
        keepUp();
        long t = SystemClock.uptimeMillis();
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (long e = 0, step; e < ms; e += step) { // the events and the looper's clock go by the hold, however busy the machine is
            Thread.sleep(step = Math.min(16, ms - e));
            idle(step);
            float f = (e + step) / (float) ms;
            if (dx != 0 || dy != 0) r.dispatchTouchEvent(MotionEvent.obtain(t, t + e + step, MotionEvent.ACTION_MOVE, x + dx * f, y + dy * f, 0));
        }
        r.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        lastNanos += ms * 1_000_000; // the wall clock's time past the hold comes after the finger is up
    }

    private String link(Map<String, String> q) { // a finger on a link of the shown web page: its URL to the WebView's own WebViewClient
        WebView w = (WebView) all(v -> v instanceof WebView).stream().findFirst().orElseThrow(() -> new IllegalArgumentException("no web page shown"));
        String url = q.get("url");
        Spanned p = html(w);
        if (url == null && p != null) for (URLSpan u : p.getSpans(0, p.length(), URLSpan.class))
            if (p.subSequence(p.getSpanStart(u), p.getSpanEnd(u)).toString().trim().equals(q.get("text"))) url = u.getURL();
        if (url == null) throw new IllegalArgumentException("no link " + q.get("text") + " on the page");
        WebViewClient c = shadowOf(w).getWebViewClient();
        if (c == null || !c.shouldOverrideUrlLoading(w, url)) w.loadUrl(url); // not taken by the app: the WebView opens it
        return "link " + url;
    }

    // ---- web pages: Robolectric's WebView draws nothing, so the text and links of what it loaded go in the screen's text
    private String page(WebView w) {
        Spanned p = html(w);
        if (p == null) return null;
        StringBuilder sb = new StringBuilder("web: ").append(p.toString().replaceAll("\\s+", " ").trim());
        for (URLSpan u : p.getSpans(0, p.length(), URLSpan.class))
            sb.append("\n  link \"").append(p.subSequence(p.getSpanStart(u), p.getSpanEnd(u)).toString().trim()).append("\" ").append(u.getURL());
        return sb.toString();
    }

    private Spanned html(WebView w) { // the HTML it loaded last, or the page at the URL it loaded last (fetched once, from this machine only)
        ShadowWebView sw = shadowOf(w);
        String url = sw.getLastLoadedUrl(), html;
        if (url != null && url.equals(w.getOriginalUrl())) html = pages.computeIfAbsent(url, AppBoot::fetch);
        else if (sw.getLastLoadDataWithBaseURL() != null) html = sw.getLastLoadDataWithBaseURL().data;
        else if (sw.getLastLoadData() != null) html = sw.getLastLoadData().data;
        else return null;
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
    }

    private static String fetch(String url) {
        try {
            URI u = URI.create(url);
            if (!"127.0.0.1".equals(u.getHost()) && !"localhost".equals(u.getHost())) return "(a page on the internet, not fetched here: " + url + ")";
            try (InputStream in = u.toURL().openStream()) { return new String(in.readAllBytes(), UTF_8); }
        } catch (IOException | IllegalArgumentException e) { return "(" + e + ")"; }
    }

    private String back() { // the back key goes to the topmost window
        List<View> rs = roots();
        View r = rs.get(rs.size() - 1);
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return "back";
    }

    private String notification(Map<String, String> q) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] ns = nm.getActiveNotifications();
        StatusBarNotification s = ns[Integer.parseInt(q.getOrDefault("pos", String.valueOf(ns.length - 1)))];
        if (s.getNotification().contentIntent != null) s.getNotification().contentIntent.send(); // none: the tap opens nothing
        if ((s.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), s.getId());
        return "tapped notification " + s.getId();
    }

    // ---- what the device delivers
    @SuppressWarnings("unchecked")
    private String push(Map<String, String> q) throws Exception {
        String name = pm.queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
        ServiceController<? extends Service> s = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        Bundle data = new Bundle();
        q.forEach(data::putString);
        if (q.containsKey("token")) ((FirebaseMessagingService) s.get()).onNewToken(q.get("token")); // a new token, not a message
        else ((FirebaseMessagingService) s.get()).onMessageReceived(new RemoteMessage(data));
        s.destroy();
        return (q.containsKey("token") ? "token " : "message ") + q + " to " + name;
    }

    private String geofence(Map<String, String> q) throws Exception {
        int transition = Map.of("enter", Geofence.GEOFENCE_TRANSITION_ENTER, "exit", Geofence.GEOFENCE_TRANSITION_EXIT,
                "dwell", Geofence.GEOFENCE_TRANSITION_DWELL).get(q.getOrDefault("transition", "enter"));
        Parcel p = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(q.getOrDefault("fence", "fence")).setCircularRegion(0, 0, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).setLoiteringDelay(0).build()).writeToParcel(p, 0);
        String name = q.containsKey("receiver") ? q.get("receiver") : Arrays.stream(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers)
                .map(r -> r.name).filter(n -> n.toLowerCase().contains("geofence")).findFirst().orElseThrow();
        Intent i = new Intent().setClassName(app, name).putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(List.of(p.marshall())));
        ((BroadcastReceiver) Class.forName(name).getDeclaredConstructor().newInstance()).onReceive(app, i);
        return "geofence transition " + transition + " to " + name;
    }

    private String ble(Map<String, String> q) throws Exception { // n readings about 100 ms apart, as a phone hears an advertising beacon
        int n = 0, readings = Integer.parseInt(q.getOrDefault("n", "1"));
        for (int i = 0; i < readings && !quit; i++) { if (i > 0) { sleep(100); follow(); } n += reading(q); }
        return "beacon " + q.getOrDefault("name", "beacon") + " heard " + readings + " time(s), " + n + " result(s) to running scans";
    }

    private int reading(Map<String, String> q) {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        String name = q.getOrDefault("name", "beacon");
        BluetoothDevice d = bt.getRemoteDevice(q.getOrDefault("mac", String.format("%012X", name.hashCode() & 0xffffffffL).replaceAll("(..)(?!$)", "$1:")));
        shadowOf(d).setName(name);
        int n = 0;
        for (ShadowBluetoothLeScanner.ScanParams s : new ArrayList<>(((ShadowBluetoothLeScanner) Shadow.extract(bt.getBluetoothLeScanner())).getActiveScans())) { // a result may stop a scan
            boolean any = s.scanFilters() == null || s.scanFilters().isEmpty();
            String uuid = q.containsKey("uuid") || any || s.scanFilters().get(0).getServiceUuid() == null ? q.get("uuid") : s.scanFilters().get(0).getServiceUuid().toString();
            ScanResult r = new ScanResult(d, ScanRecord.parseFromBytes(advert(name, uuid)), Integer.parseInt(q.getOrDefault("rssi", "-60")), SystemClock.elapsedRealtimeNanos());
            if (s.scanCallback() != null && (any || s.scanFilters().stream().anyMatch(f -> f.matches(r)))) { s.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r); n++; }
        }
        return n;
    }

    private static byte[] advert(String name, String uuid) { // the advertisement: local name and, when given, one 128-bit service UUID
        byte[] nm = name.getBytes(UTF_8);
        ByteBuffer b = ByteBuffer.allocate(nm.length + 20).order(ByteOrder.LITTLE_ENDIAN).put((byte) (nm.length + 1)).put((byte) 0x09).put(nm);
        if (uuid != null) { UUID u = UUID.fromString(uuid); b.put((byte) 17).put((byte) 0x07).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()); }
        return Arrays.copyOf(b.array(), b.position());
    }

    private String barcode(Map<String, String> q) throws Exception { // the decoder's "succeeded" message to the shown scanner view
        List<View> v = all(x -> x instanceof BarcodeView);
        if (v.isEmpty()) return "no scanner shown";
        Field f = BarcodeView.class.getDeclaredField("resultCallback");
        f.setAccessible(true);
        Message m = Message.obtain(null, app.getResources().getIdentifier("zxing_decode_succeeded", "id", app.getPackageName()),
                new BarcodeResult(new Result(q.get("text"), null, null, BarcodeFormat.QR_CODE), null));
        ((Handler.Callback) f.get(v.get(0))).handleMessage(m);
        return "scanned " + q.get("text");
    }

    // ---- the loopback plumbing
    private void action(HttpServer server, String path, Action a) {
        server.createContext(path, ex -> {
            Map<String, String> q = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) { int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8)); }
            reply(ex, "text/plain", onUi(() -> {
                toastBefore = ShadowToast.getLatestToast();
                String r = a.run(q);
                settle();
                String s = path + ": " + r + "\n" + screen();
                System.out.print(s);
                return s.getBytes(UTF_8);
            }));
        });
    }

    private byte[] onUi(Callable<byte[]> c) {
        FutureTask<byte[]> t = new FutureTask<>(c);
        uiQueue.add(t);
        try { return t.get(120, TimeUnit.SECONDS); } catch (Exception e) { return ("error: " + (e.getCause() != null ? e.getCause() : e) + "\n").getBytes(UTF_8); }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The activity's window by PixelCopy, with the dialogs and pop-ups over it drawn at their places. */
    private byte[] png() {
        View decor = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(top().getWindow(), b, r -> {}, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        Canvas c = new Canvas(b);
        for (View r : roots()) if (r != decor) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) r.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = place(r);
            c.save();
            c.translate(at.left, at.top);
            r.draw(c);
            c.restore();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
