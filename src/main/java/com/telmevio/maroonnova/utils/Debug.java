/*
 * Central logging that routes each message to Rollbar by severity. When isDebug is true, it also
 * writes to Android logcat under one tag with a severity prefix. The short helpers all funnel into
 * the five-argument Log: the context overload derives a class name from the context, and the last
 * overload does the reporting. Since isDebug returns false, only the Rollbar path runs, and
 * verbose and debug messages are sent nowhere.
 */
package com.telmevio.maroonnova.utils;

import android.content.Context;
import android.util.Log;

import com.rollbar.android.Rollbar;

public class Debug {

    /**
     * Severity levels in increasing order. These int values are what both switches test, so any
     * other int gets no Rollbar report, no prefix, and the Bad type branch in LogDDMS.
     */
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int WTF = 5;

    public static final int MAX_LOG_LENGTH = 1000;

    /**
     * The message-only helpers pass a null context, so the class name shown in logcat is always
     * "Unknown".
     */
    public static void info(String message) {
        Debug.Log(null, Debug.INFO, message);
    }

    public static void verbose(String message) {
        Debug.Log(null, Debug.VERBOSE, message);
    }

    public static void Log(String message) {
        Debug.Log(null, Debug.DEBUG, message);
    }

    public static void warn(String message) {
        Debug.Log(null, Debug.WARN, message);
    }

    public static void warn(String message, Exception e) {
        Debug.Log(null, Debug.WARN, message, e);
    }

    public static void error(String message) {
        Debug.Log(null, Debug.ERROR, message);
    }

    public static void error(String message, Exception e) {
        Debug.Log(null, Debug.ERROR, message, e);
    }

    public static void Log(Context c, String message) {
        Debug.Log(c, Debug.DEBUG, message);
    }

    public static void Log(Context c, int type, String message) {
        Debug.Log(c, type, message, null);
    }

    /**
     * Uses the context's runtime simple class name as the label, e.g. an activity of class
     * MainActivity gives "MainActivity". A null context gives "Unknown", and an anonymous class
     * gives an empty string.
     */
    public static void Log(Context c, int type, String message, Exception e) {
        String className = "Unknown";
        if(c != null) {
            Class cc = c.getClass();
            if(cc != null) {
                className = cc.getSimpleName();
                if(className == null) {
                    className = "Null";
                }
            }
        }
        Debug.Log(c, type, className, message, e);
    }

    /**
     * Rollbar receives only INFO, WARN, ERROR and WTF, mapped to info, warning, error and
     * critical; VERBOSE and DEBUG are never sent. WARN, ERROR and WTF pass a given exception along
     * with the message, while INFO drops it. Nothing is reported when Rollbar.instance() yields
     * null.
     */
    public static void Log(Context c, int type, String className, String message , Exception e) {
        Rollbar rb = Rollbar.instance();
        if(rb != null) {
            switch(type) {
                case INFO:
                    rb.info(message);
                    break;
                case WARN:
                    if(e == null) {
                        rb.warning(message);
                    } else {
                        rb.warning(e, message);
                    }
                    break;
                case ERROR:
                    if(e == null) {
                        rb.error(message);
                    } else {
                        rb.error(e, message);
                    }
                    break;
                case WTF:
                    if(e == null) {
                        rb.critical(message);
                    } else {
                        rb.critical(e, message);
                    }
                    break;
            }
        }
        // in debug mode, also do the regular android logging
        if(isDebug()) {
            // The prefix marks the level inside the message text, e.g. an ERROR "Sync failed"
            // becomes "{E} Sync failed". DEBUG gets no prefix.
            switch(type) {
                case VERBOSE:
                    message = "{V} " + message;
                    break;
                case INFO:
                    message = "{I} " + message;
                    break;
                case WARN:
                    message = "{W} " + message;
                    break;
                case ERROR:
                    message = "{E} " + message;
                    break;
                case WTF:
                    message = "{WTF} " + message;
                    break;
            }
            LogDDMS(type, className, message, e);
        }
    }

    /**
     * Send the given values to DDMS, with a special MN message to make it easier to filter the LogCat
     * @param type The type of message: Debug, Warnings, Errors, etc
     * @param className The readable class name
     * @param message the message
     * @param e The optional exception
     */
    private static void LogDDMS(int type, String className, String message, Exception e) {
        // Checked again here, so a direct call outside debug mode writes nothing.
        if(!isDebug()) {
            return;
        }
        // Exception text is appended, e.g. "{E} Sync failed: timeout". getError falls back to
        // toString when the message is null.
        if(e != null) {
            message = message + ": " + getError(e);
        }
        // Every line uses the tag MaroonNova and begins with the class name, so logcat can be
        // filtered on that tag. An unknown type is logged at debug level and marked Bad type.
        switch(type) {
            case VERBOSE:
                if(isDebug()) {
                    Log.v("MaroonNova", className + ": " + message);
                }
                break;
            case DEBUG:
                Log.d("MaroonNova", className + ": " + message);
                break;
            case INFO:
                Log.i("MaroonNova", className + ": " + message);
                break;
            case WARN:
                Log.w("MaroonNova", className + ": " + message);
                break;
            case ERROR:
                Log.e("MaroonNova", className + ": " + message);
                break;
            case WTF:
                Log.wtf("MaroonNova", className + ": " + message);
                break;
            default:
                Log.d("MaroonNova", "Bad type: " + className + ": " + message);
                break;
        }
        // Stack traces are printed only for WARN and ERROR, not for WTF.
        if(type == Debug.WARN || type == Debug.ERROR) {
            if(e != null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers the exception's message and falls back to its toString, which includes the class
     * name. e must not be null.
     */
    public static String getError(Exception e) {
        if (e.getMessage() != null) {
            return e.getMessage();
        }
        if (e.toString() != null) {
            return e.toString();
        }
        return "";
    }

    /**
     * Fixed at false, which turns off all logcat output in both Log and LogDDMS.
     */
    public static boolean isDebug() {
        return false;
    }
}
