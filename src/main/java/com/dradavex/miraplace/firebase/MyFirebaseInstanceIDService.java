package com.dradavex.miraplace.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.dradavex.miraplace.Preferences;

/**
 * Only stores the new token; this service does not handle incoming messages.
 */
public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when a new push token is issued. Stores it and marks it as needing to be sent.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Preferences.setPushToken(this, refreshedToken);
        Preferences.setNeedUpdatePushToken(this, true);
    }

}
