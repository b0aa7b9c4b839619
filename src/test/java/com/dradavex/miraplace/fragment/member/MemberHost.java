package com.dradavex.miraplace.fragment.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.activity.QRCodeScannerActivity;
import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the member tests share: the app opened on My Account, the main looper run until a condition holds, the screen's texts. */
final class MemberHost {
    private MemberHost() {
    }

    /** MainActivity on the My Account tab, with the anonymous key from the server. */
    static MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.selectTab(2);
        until(() -> !Preferences.getAuthKey(a).isEmpty());
        return a;
    }

    /** Runs the main looper (100 ms of app time a step) until the condition holds, for at most 30 s. */
    static void until(BooleanSupplier done) {
        long start = System.currentTimeMillis();
        for (long end = start + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                if (System.currentTimeMillis() - start > 5000) System.out.println("[test] waited " + (System.currentTimeMillis() - start) + " ms at " + new Throwable().getStackTrace()[1]);
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting; the screen shows:\n" + texts(null));
    }

    static Fragment top(MainActivity a) {
        Fragment container = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return container.getChildFragmentManager().findFragmentById(R.id.fl_childfragment_container);
    }

    /** The shown texts under the view (all windows' when null), joined by new lines. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v == null) {
            for (View root : roots()) collect(root, sb);
        } else collect(v, sb);
        return sb.toString();
    }

    private static View[] roots() {
        android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
        String[] names = g.getViewRootNames();
        View[] out = new View[names.length];
        for (int i = 0; i < names.length; i++) out[i] = g.getRootView(names[i]);
        return out;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Logs in and waits for the member's card. */
    static void loggedIn(MainActivity a, String email, String password, String cardName) {
        login(a, email, password);
        until(() -> shows(cardName));
    }

    /** Settings, from the More tab. */
    static void settings(MainActivity a) {
        a.selectTab(4);
        until(() -> a.findViewById(R.id.tv_menu_settings) != null && a.findViewById(R.id.tv_menu_settings).isShown());
        a.findViewById(R.id.tv_menu_settings).performClick();
        until(() -> a.findViewById(R.id.tv_settings_member_logout) != null && a.findViewById(R.id.tv_settings_member_logout).isShown());
    }

    /** The list's row tagged so (the adapters tag rows with their item), scrolled into view. */
    static View row(RecyclerView list, Object tag) {
        for (int pos = 0; list.getAdapter() != null && pos < list.getAdapter().getItemCount() && list.findViewWithTag(tag) == null; pos++) {
            list.scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.findViewWithTag(tag);
    }

    /** A finger down and up at the middle of the view. */
    static void touch(View v) {
        float x = Math.max(1, v.getWidth() / 2f), y = Math.max(1, v.getHeight() / 2f);
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps the dialog's button (DialogInterface.BUTTON_POSITIVE, ...). */
    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the n-th row of the list in the dialog on top. */
    static void pick(int pos) {
        ListView list = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets month and day in the birthday picker dialog on top and confirms. */
    static void pickBirthday(int month, int day) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) d.findViewById(R.id.picker_month)).setValue(month);
        ((NumberPicker) d.findViewById(R.id.picker_day)).setValue(day);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static boolean shows(String text) {
        return texts(null).contains(text);
    }

    /** Logs in on the card's login face, as a user types it. */
    static void login(MainActivity a, String email, String password) {
        a.findViewById(R.id.ll_signup_login1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TextView) a.findViewById(R.id.et_card_login_email)).setText(email);
        ((TextView) a.findViewById(R.id.et_card_login_pwd)).setText(password);
        a.findViewById(R.id.ll_signup_login2).performClick();
    }

    /** The shop's code scanned: the decoder's "succeeded" message to the scanner's view, as the camera host delivers it. */
    static void scan(Activity scanner, String text) throws Exception {
        BarcodeView v = find(scanner.getWindow().getDecorView(), BarcodeView.class);
        Field f = BarcodeView.class.getDeclaredField("resultCallback");
        f.setAccessible(true);
        Message m = Message.obtain(null, scanner.getResources().getIdentifier("zxing_decode_succeeded", "id", scanner.getPackageName()),
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        ((Handler.Callback) f.get(v)).handleMessage(m);
    }

    /** The intent of the next activity of that class the app starts (others it started before are passed over). */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The QR scanner the app started last, opened with the camera allowed. */
    static Activity scanner(Activity from) {
        shadowOf(from.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        return Robolectric.buildActivity(QRCodeScannerActivity.class, started(from, QRCodeScannerActivity.class)).setup().get();
    }

    /** The text of the QR code that the image view shows. */
    static String qr(ImageView view) throws Exception {
        Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** The tab's container, to push a screen on it as the app does. */
    static BaseTabFragmentContainerFragment container(MainActivity a) {
        return (BaseTabFragmentContainerFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A form POST straight to the server (path under its root), its reply's text. */
    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8390/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An LBMS command straight to the server, for a test's own setup (a member of its own). */
    static JsonObject lbms(String command, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8390/lbms/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"command\":\"" + command + "\",\"key\":\"\",\"params\":" + params + "}").getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A new member on the server with a password, of its own e-mail. */
    static String newMember(String name) throws Exception {
        String email = name + System.nanoTime() + "@example.com";
        lbms("RegisterMember", "{\"salutation\":\"Mr\",\"firstname\":\"" + name + "\",\"lastname\":\"Test\",\"countrycode\":\"HK\",\"mobile\":\"61234567\","
                + "\"email\":\"" + email + "\",\"birth\":\"1988-02-29\",\"password\":\"pass1234\",\"lang\":\"en\"}");
        return email;
    }
}
