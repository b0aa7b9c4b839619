// Stand-in for com.google.android.gms:play-services-wallet (not served here): delivers the outcome
// of a Google Pay task to the activity's onActivityResult; with no payment, that is RESULT_CANCELED.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AutoResolveHelper {

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(t -> {
            try {
                PendingIntent result = activity.createPendingResult(requestCode, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                result.send(t.isSuccessful() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        });
    }
}
