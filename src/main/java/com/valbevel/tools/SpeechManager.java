/*
 * Keeps one shared TextToSpeech engine for the app. initTts (or SpeechBuilder.build) shuts down
 * any earlier engine and starts a new one; the engine reports back later, and only on success is
 * ready set and the language from preferences applied. Until then, and after releaseTts, the speak
 * methods only log the text. The context stored by initTts is needed both for preferences and for
 * resolving string resources.
 */
package com.valbevel.tools;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.valbevel.module.activity.popUp.SpeechActivity;
import com.valbevel.pcore.enums.LanguageEnum;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

import java.util.Locale;

/**
 * 語音播報: speaks the SDK's texts with Android TextToSpeech, in the language stored in
 * preferences. When the engine lacks that language, SpeechActivity tells the user.
 */
public class SpeechManager {

    private static SpeechManager instance;

    private final FileLogger logger = new FileLogger();
    private TextToSpeech tts;
    private Context context;
    private boolean ready = false;

    public static synchronized SpeechManager getInstance() {
        if (instance == null) {
            instance = new SpeechManager();
        }
        return instance;
    }

    public static boolean isTtsAvailable() {
        return instance != null && instance.tts != null && instance.ready;
    }

    /**
     * The listener runs later, when the engine finishes starting; releasing first means the
     * earlier engine is stopped and shut down before a new one is made.
     */
    public void initTts(final Activity activity, Context context) {
        this.context = context;
        releaseTts();
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
                logger.writeLogFile(LogLevel.I.getVal(), "TTS init status:" + status);
                if (ready) {
                    changeLanguage(activity, LanguageEnum.getLocale(getLanguage()));
                }
            }
        });
    }

    /**
     * Sets the voice language; opens SpeechActivity when the engine does not support it.
     */
    public void changeLanguage(Activity activity, Locale locale) {
        if (tts == null || !ready) {
            return;
        }
        int result = tts.setLanguage(locale);
        // These two results mean the engine cannot speak this locale; the activity is preferred to
        // launch SpeechActivity, and the stored context is used when it is null.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            logger.writeLogFile(LogLevel.W.getVal(), "TTS language not supported:" + locale);
            ToolUtils.startActivityNewTask(activity != null ? activity : context, SpeechActivity.class, null);
        }
    }

    public void speakResource(int resId) {
        if (context != null) {
            speakText(ToolUtils.getLocalizedString(context, getLanguage(), resId));
        }
    }

    public void speakFormatted(int resId, Object... args) {
        if (context != null) {
            speakText(ToolUtils.getLocalizedStringFormat(context, getLanguage(), resId, args));
        }
    }

    public void speakText(String text) {
        logger.writeLogFile(LogLevel.I.getVal(), "TTS speak:" + text);
        if (tts != null && ready) {
            // QUEUE_FLUSH drops anything still being spoken, so the newest text interrupts the
            // previous one.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "valbevel");
        }
    }

    public void releaseTts() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        ready = false;
    }

    private String getLanguage() {
        // Read anew on each call, so a language changed in preferences applies to the next string
        // spoken.
        return new PreferencesDao(context).getLanguage();
    }

    public static class SpeechBuilder {
        private final Activity activity;
        private final Context context;

        public SpeechBuilder(Activity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        /**
         * Reuses the one shared instance, so each build restarts its engine with this builder's
         * activity and context.
         */
        public SpeechManager build() {
            SpeechManager manager = getInstance();
            manager.initTts(activity, context);
            return manager;
        }
    }
}
