/*
 * Handles app broadcasts and writes every received action to logcat and to the file log. For the
 * reserve-warning action it shows a notification whose title and content are resolved in the
 * language saved in preferences. The floor and space name extras are filled into the content
 * string.
 */
package com.valbevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

public class ReserveReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("ReserveReceiver", action);
        
        FileLogger log = new FileLogger();
        log.writeLogFile(LogLevel.I.getVal(), "ReserveReceiver : " + action);
        
        if (action.equals(BroadcastAction.AppAction.ACTION_RESERVE_WARNING.getVal())) {
            PreferencesDao preferencesDao = new PreferencesDao(context);
            String lang = preferencesDao.getLanguage();
            // The localized context is built before either string is resolved, so that both title
            // and content use the saved language instead of the device default.
            Context languageContext = ToolUtils.createLocalizedContext(context, lang);
            // The order sets the format arguments: floor is the first argument of the content
            // string and spaceName the second.
            Object[] strs = new Object[]{intent.getStringExtra("floor"), intent.getStringExtra("spaceName")};
            ToolUtils.showNotification(languageContext, ToolUtils.getLocalizedString(languageContext, lang, R.string.valbevel_reserve_will_release_title), ToolUtils.getLocalizedStringFormat(languageContext, lang, R.string.valbevel_reserve_will_release_content, strs), 0);
        }
    }
    
}
