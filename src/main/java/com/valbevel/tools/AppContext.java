/*
 * Holds one process-wide Context, set by constructing an instance and read statically through
 * getAppContext.
 */
package com.valbevel.tools;

import android.content.Context;

public class AppContext {
    private static Context mContext;

    public AppContext(Context context) {
        mContext = context;
    }

    public static Context getAppContext() {
        return mContext;
    }

}
