/*
 * Starts, stops or sets the opt-in flag of an optional logger library that is loaded by class
 * name, so the app also runs without it. Each of the three methods follows one pattern: look up
 * the class, call its getLogger(Context) with a null receiver to get an instance, then call one
 * method on that instance. A missing class is only printed and the call does nothing. Any
 * reflective failure after that is logged and swallowed, so callers never see an exception from
 * these methods.
 */
package com.amoad.compat;

import android.content.Context;

import com.amoad.AmoadLogger;

import java.lang.reflect.Method;

public class PPLoggerCompat {

    public static final void startLogger(final Context context) {
        AmoadLogger.log("PPLoggerCompat", "startPPLoggerByString()");
        Class<?> pPLogger = null;
        try {
            // A ClassNotFoundException leaves pPLogger null, and the null check below then skips
            // all further work.
            pPLogger = Class.forName("jp.pplogger.android.PPLogger");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        if (pPLogger != null) {
            Object[] arguments = {context};
            try {
                Method m = pPLogger.getDeclaredMethod("getLogger", Context.class);
                m.setAccessible(true);
                // A null receiver only works if getLogger is static; otherwise invoke throws, and
                // the exception is logged by the catch below.
                Object obj = m.invoke(null, arguments);
                m = pPLogger.getDeclaredMethod("start");
                m.setAccessible(true);
                // start takes no arguments and is called on the instance that getLogger returned.
                m.invoke(obj);
            } catch (Exception e) {
                AmoadLogger.logException("PPLoggerCompat", e);
            }
        }
    }

    /**
     * Mirrors startLogger step for step; the only difference is that it calls stop on the logger
     * instance.
     */
    public static final void stopLogger(final Context context) {
        AmoadLogger.log("PPLoggerCompat", "stopPPLoggerByString()");
        Class<?> pPLogger = null;
        try {
            pPLogger = Class.forName("jp.pplogger.android.PPLogger");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        if (pPLogger != null) {
            Object[] arguments = {context};
            try {
                Method m = pPLogger.getDeclaredMethod("getLogger", Context.class);
                m.setAccessible(true);
                Object obj = m.invoke(null, arguments);
                m = pPLogger.getDeclaredMethod("stop");
                m.setAccessible(true);
                m.invoke(obj);
            } catch (Exception e) {
                AmoadLogger.logException("PPLoggerCompat", e);
            }
        }
    }


    /**
     * Same lookup as startLogger, then passes bOptin to the instance's setOptin(boolean).
     */
    public static final void setOptin2(final Context context, boolean bOptin) {
        AmoadLogger.log("PPLoggerCompat", "setOptin()");
        Class<?> pPLogger = null;
        try {
            pPLogger = Class.forName("jp.pplogger.android.PPLogger");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        if (pPLogger != null) {
            Object[] arguments = {context};
            try {
                Method m = pPLogger.getDeclaredMethod("getLogger", Context.class);
                m.setAccessible(true);
                Object obj = m.invoke(null, arguments);
                m = pPLogger.getDeclaredMethod("setOptin", boolean.class);
                m.setAccessible(true);
                // bOptin is autoboxed for invoke and unboxed again to match the boolean.class
                // parameter looked up above.
                m.invoke(obj, bOptin);
            } catch (Exception e) {
                AmoadLogger.logException("PPLoggerCompat", e);
            }
        }
    }

}
