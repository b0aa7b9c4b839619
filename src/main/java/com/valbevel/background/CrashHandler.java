package com.valbevel.background;

import android.app.Activity;

import com.valbevel.tools.FileLogger;
import com.valbevel.utils.enums.LogLevel;

/**
 * This writes the exception and its direct cause to the log file, then hands over to the
 * previously installed handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Activity activity = null;//程式的main activity
    private Thread.UncaughtExceptionHandler defaultHandler;//系統預設的exception handler

    public CrashHandler( Activity activity) {
        this.activity = activity;
        // The handler is captured when this object is built, so it chains to whatever was the
        // default at that moment.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();//取得系統預設的exception handler
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        //當有uncaught exception發生時會轉入uncaughtException這個method

        StringBuilder s = new StringBuilder();//建立錯誤訊息

        // Get the Stack Trace
        StackTraceElement[] arr = ex.getStackTrace();

        //build exception
        s.append(ex.toString() + "\n\n");
        s.append("--------- Stack trace ---------\n\n");
        for (int i = 0; i < arr.length; i++) {
            s.append("    " + arr[i].toString() + "\n");
        }
        s.append("-------------------------------\n\n");

        // If this exception had a cause (i.e., another exception that caused this
        // exception to be thrown), print the cause, too:
        s.append("--------- Cause ---------\n\n");
        // Only one level of cause is written, and deeper causes are left out.
        Throwable cause = ex.getCause();
        if (cause != null) {
            s.append(cause.toString() + "\n\n");
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                s.append("    " + arr[i].toString() + "\n");
            }
        }
        s.append("-------------------------------\n\n");

        FileLogger fileLogger = new FileLogger();
        // The file is written before delegating, because the default handler normally ends the
        // process.
        fileLogger.writeLogFile(LogLevel.E.getVal(), s.toString());

        //使用系統的exception handler結束程式
        defaultHandler.uncaughtException(thread, ex);
    }

}
