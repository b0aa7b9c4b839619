package com.dradavex.miraplace.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

/** For the content tests: MainActivity in a language on one of its tabs, the screen on top of a tab, the texts it shows. */
public final class Screens {
    private Screens() {
    }

    public static MainActivity open(String lang, int tab) {
        Language.changeLanguage(lang, RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(tab);
        settle();
        return activity;
    }

    /** Runs the main looper (app time 100 ms a step) until no request has been in flight for 5 steps. */
    public static void settle() {
        for (int i = 0, quiet = 0; i < 300 && quiet < 5; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = networkBusy() ? 0 : quiet + 1;
        }
    }

    private static boolean networkBusy() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st) if (e.getClassName().startsWith("java.net.Socket")) return true;
        return false;
    }

    /** The screen on top of the current tab. */
    public static Fragment top(MainActivity activity) {
        Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return container.getChildFragmentManager().findFragmentById(R.id.fl_childfragment_container);
    }

    /** The texts of the shown text views under v, one a line. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.isShown() && v instanceof TextView && ((TextView) v).length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    public static String text(Fragment f) {
        return text(f.getView());
    }

    /** A Gravitas command posted to the stub server as the app posts it (form fields), its JSON reply. */
    public static com.google.gson.JsonObject gravitas(String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8390/gravitas").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return com.google.gson.JsonParser.parseString(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The body of a page the server serves (status 200), e.g. a web page's URL the app loads. */
    public static String page(String url) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (c.getResponseCode() != 200) throw new AssertionError(url + ": " + c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
