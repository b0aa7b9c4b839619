package com.dradavex.miraplace;

import android.content.Context;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's texts by key, in English ("en"), Traditional Chinese ("tc") and Simplified Chinese
 * ("sc"), from the assets lang/&lt;code&gt;.properties (UTF-8). The user's choice is stored in
 * Preferences.
 */
public class Language {
    public static final String DEFAULT_LANGUAGE = "en";
    private static final Map<String, Properties> texts = new HashMap<>();

    public static String getLanguage(Context context) {
        return Preferences.getLanguage(context, DEFAULT_LANGUAGE);
    }

    /** Stores the choice and makes it the language of later requests. */
    public static void changeLanguage(String language, Context context) {
        Preferences.setLanguage(context, language);
        MiraApplication.currentLanguage = language;
    }

    /** The text of the key in the chosen language; the key itself when no text exists. */
    public static String getString(String key, Context context) {
        return texts(context, getLanguage(context)).getProperty(key, key);
    }

    /** The text of the key with its %s / %d place holders filled with args. */
    public static String getString(Context context, String key, Object... args) {
        return String.format(getString(key, context), args);
    }

    private static synchronized Properties texts(Context context, String language) {
        Properties p = texts.get(language);
        if (p == null) {
            p = new Properties();
            try (Reader reader = new InputStreamReader(context.getAssets().open("lang/" + language + ".properties"), StandardCharsets.UTF_8)) {
                p.load(reader);
            } catch (Exception e) {
                e.printStackTrace();
            }
            texts.put(language, p);
        }
        return p;
    }
}
