/*
 * Static logging facade over android.util.Log with a settable tag and a volatile on/off switch
 * that starts disabled. The v, d and i methods format and print only when enabled, while both e
 * methods first forward the error to NeloService and print only when enabled. printLog prefixes
 * each message with the method, file and line of a frame read from the current stack.
 */
package com.milevo.mobill.util;

import android.util.Log;

import com.milevo.mobill.service.NeloService;

import java.util.Locale;

public class Logger {
    private static final int NELO_DEFAULT_CODE = 0;

    public static String tagName = "IAP";
    /**
     * Starts true, so nothing reaches Logcat until enableLog is called; volatile makes a change
     * visible across threads.
     */
    private static volatile boolean DISABLED = true;

    private Logger(){ }

    public static void setTag(String mTagName){
        Logger.tagName = mTagName;
    }

    public static boolean isEnable(){
        return !DISABLED;
    }

    public static void enableLog() {
        DISABLED = false;
    }

    public static void disableLog() {
        DISABLED = true;
    }

    public static void v(String message)
    {
        if (!DISABLED) {
            printLog(Log.VERBOSE, message, null);
        }
    }

    public static void v(String format, Object... args)
    {
        if (!DISABLED) {
            printLog(Log.VERBOSE, String.format(format, args), null);
        }
    }

    public static void d(String message)
    {
        if (!DISABLED) {
            printLog(Log.DEBUG, message, null);
        }
    }

    public static void d(String format, Object... args)
    {
        if (!DISABLED) {
            printLog(Log.DEBUG, String.format(format, args), null);
        }
    }
    
    public static void i(String format, Object... args)
    {
        if (!DISABLED) {
            printLog(Log.INFO, String.format(format, args), null);
        }
    }

    public static void e(Throwable tr, String format, Object... args)
    {
        // Formatted even when disabled, because the message always goes to NeloService.
        String errorMessage = String.format(format, args);
        NeloService.error(tr, NELO_DEFAULT_CODE, errorMessage);
        if (!DISABLED) {
            printLog(Log.ERROR, errorMessage, tr);
        }
    }

    public static void e(Throwable tr)
    {
        // tr must be non-null; a null message from it is passed through as is.
        NeloService.error(tr, NELO_DEFAULT_CODE, tr.getMessage());
        if (!DISABLED) {
            printLog(Log.ERROR, tr.getMessage(), tr);
        }
    }

    public static void printLog(int logLevel, String message, Throwable tr)
    {
        if (!DISABLED) {
            // Index 4 is a fixed depth from here, so calling printLog directly instead of through
            // v, d, i or e reports a different frame.
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            String resultMessage = message;
            if (ste != null) {
                try {
                    if (tr != null) {
                        resultMessage = String.format(Locale.KOREAN, "%s(%s:%d)::%s::stackTrace:%s",
                                ste[4].getMethodName(), ste[4].getFileName(), ste[4].getLineNumber(), message, android.util.Log.getStackTraceString(tr));
                    } else {
                        resultMessage = String.format(Locale.KOREAN, "%s(%s:%d)::%s", ste[4].getMethodName(),  ste[4].getFileName(), ste[4].getLineNumber(), message);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // A stack shorter than five frames replaces the message with the exception
                    // text.
                    resultMessage = ex.toString();
                }
            }
            android.util.Log.println(logLevel, tagName, resultMessage);
        }
    }
}
