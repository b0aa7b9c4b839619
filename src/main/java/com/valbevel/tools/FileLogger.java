/*
 * Sends tagged messages to Logcat only while debugEnabled and logEnabled are both true, and
 * appends timestamped lines to a daily text file under the app's files directory. File paths come
 * from AppContext, so an AppContext must be constructed before any file write. Both write methods,
 * and writeLogFile with a non-empty level, prefix the caller's class, method and line, found by
 * walking the stack. File-write failures are caught and their message sent to Logcat instead of
 * being rethrown.
 */
package com.valbevel.tools;

import android.os.Build;
import android.util.Log;

import com.valbevel.utils.AppConfig;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileLogger {

    /**
     * Off by default, so info, warn, error and debug print nothing until a caller sets it to true;
     * file logging ignores it.
     */
    public boolean debugEnabled = false;
    private boolean logEnabled = true;

    public void info(String tag, String msg) {
        if (debugEnabled && logEnabled){
            Log.i(tag, msg);
        }
    }

    public void warn(String tag, String msg) {
        if (debugEnabled && logEnabled){
            Log.w(tag, msg);
        }

    }

    public void error(String tag, String msg) {
        if (debugEnabled && logEnabled){
            Log.e(tag, msg);
        }
    }

    public void debug(String tag, String msg) {
        if (debugEnabled && logEnabled){
            Log.d(tag, msg);
        }
    }

    /**
     * With an empty level the message is stored without a caller prefix; any other level gets one
     * inside writeLogFile.
     */
    public void log(String level, String msg) {
        writeLogFile(level, msg);
    }




    /**
     * Builds text such as MainActivity.onCreate().[42]; each part walks the stack again, and each
     * walk finds the same calling frame.
     */
    private String getCallerLocation() {
        return getClassName() + "." + getMethodName() + "()" + ".[" + getLineNumber() + "]";
    }

    private String getClassName() {
        // The caller is the first stack frame outside FileLogger, so wrapper methods such as
        // write and log are skipped. Cutting 5 characters strips ".java", so
        // MainActivity.java becomes MainActivity.
        String clsName = getCallerFrame().getFileName();
        clsName = clsName.substring(0, clsName.length() - 5);
        return clsName;
    }

    private String getMethodName() {
        return getCallerFrame().getMethodName();
    }

    private static int getLineNumber(){
        return getCallerFrame().getLineNumber();
    }

    /**
     * Scans from the top of the stack, notes when a FileLogger frame appears and returns the first
     * frame after that run, which is the code that called into the logger; with no such frame the
     * bottom frame is returned.
     */
    private static StackTraceElement getCallerFrame() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String self = FileLogger.class.getName();
        boolean inLogger = false;
        for (StackTraceElement element : trace) {
            if (self.equals(element.getClassName())) {
                inLogger = true;
            } else if (inLogger) {
                return element;
            }
        }
        return trace[trace.length - 1];
    }

    /**
     * Adds the caller prefix here and passes an empty level, so writeLogFile records LogLevel.I's
     * value without adding the prefix a second time.
     */
    public void write(String msg) {
        writeLogFile("", getCallerLocation() + "\t" + msg);
    }

    public void write(String level, String msg) {
        writeLogFile(level, msg);
    }

    public void writeLogFile(String level, String msg) {

        FileOutputStream fos = null;
        try
        {
            String logType = "";
            if("".equals(level)){
                logType = LogLevel.I.getVal();
            }else{
                logType = level;
                msg = getCallerLocation() + "\t" + msg;
            }
            // One file per day, named from the current date plus .txt, so all entries of the same
            // day share a file.
            String logFileName = ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY.getFormat()) + ".txt";
            String path = AppContext.getAppContext().getFilesDir().getAbsolutePath() + AppConfig.getLogFilePath();
            String logMessage = ToolUtils.formatDate(DatePattern.HOUR_MINUTE_SECOND2.getFormat()) + "\t" + logType + "\t" + msg;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(path, logFileName);
            // An existing file gets a CRLF before the new entry, so each entry starts on its own
            // line and the file never ends with a line break.
            if (file.exists()) {
                fos = new FileOutputStream(file, true);
                fos.write("\r\n".getBytes());
            }
            else{
                file.createNewFile();
                fos = new FileOutputStream(file);
                String header = "System OS：Android " + Build.VERSION.RELEASE + " Model：" + Build.MANUFACTURER + " " + Build.MODEL + "\r\n";
                fos.write(header.getBytes(), 0, header.getBytes().length);
            }
            fos.write(logMessage.getBytes(), 0, logMessage.getBytes().length);
            fos.flush();
        }
        catch (Exception ex) {
            Log.i("MLog", ex.getMessage());
        }
        finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                }
                catch (IOException ex) {
                    Log.i("MLog", ex.getMessage());
                }
            }
        }
    }

    /**
     * Same daily-file scheme as writeLogFile but in a separate _np.txt file, with the time joined
     * by a colon and no level or caller prefix.
     */
    public void writeRawLog(String msg) {

        FileOutputStream fos = null;
        try
        {
            String logFileName = ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY.getFormat()) + "_np.txt";
            String path = AppContext.getAppContext().getFilesDir().getAbsolutePath() + AppConfig.getLogFilePath();
            String logMessage = ToolUtils.formatDate(DatePattern.HOUR_MINUTE_SECOND2.getFormat()) + ":" + msg;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(path, logFileName);
            if (file.exists()) {
                fos = new FileOutputStream(file, true);
                fos.write("\r\n".getBytes());
            }
            else{
                file.createNewFile();
                fos = new FileOutputStream(file);
                String header = "System OS：Android " + Build.VERSION.RELEASE + " Model：" + Build.MANUFACTURER + " " + Build.MODEL + "\r\n";
                fos.write(header.getBytes(), 0, header.getBytes().length);
            }

            fos.write(logMessage.getBytes(), 0, logMessage.getBytes().length);

            fos.flush();
        }
        catch (Exception ex) {
            Log.i("MLog", ex.getMessage());
        }
        finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                }
                catch (IOException ex) {
                    Log.i("MLog", ex.getMessage());
                }
            }
        }
    }
}
