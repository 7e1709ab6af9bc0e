/*
 * Wraps an instance of class com.amoad.n that is created by reflection, and exposes four calls on
 * it: set a Context, load, check whether loading has finished, and read the result as a String.
 * The constructor either sets both fields or leaves the instance null. Each method checks both
 * fields before acting, so if construction failed, every call does nothing and returns a default.
 * All reflective errors are logged and swallowed rather than thrown. The code enforces no order
 * among the calls.
 */
package com.amoad.compat;

import android.content.Context;

import com.amoad.AmoadLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SegsStoreReaderCompat {

    /**
     * If the class lookup fails, both fields stay null; if the class is found but cannot be
     * instantiated, storeClass is set and storeInstance stays null. Either way the checks in every
     * method turn the wrapper off.
     */
    private Class<?> storeClass;
    private Object storeInstance;

    public SegsStoreReaderCompat() {
        try {
            storeClass = Class.forName("com.amoad.n");
            storeInstance = storeClass.newInstance();
        } catch (ClassNotFoundException e) {
            AmoadLogger.logException("SegsStoreReaderCompat", e);
        } catch (InstantiationException e) {
            AmoadLogger.logException("SegsStoreReaderCompat", e);
        } catch (IllegalAccessException e) {
            AmoadLogger.logException("SegsStoreReaderCompat", e);
        }
    }

    /**
     * getDeclaredMethod plus setAccessible lets this reach a load method that is not public;
     * errors are logged and the call returns normally.
     */
    public void loadSegments() {
        if (storeInstance != null && storeClass != null) {
            try {
                Method m = storeClass.getDeclaredMethod("load");
                m.setAccessible(true);
                m.invoke(storeInstance);
            } catch (NoSuchMethodException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalArgumentException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalAccessException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (InvocationTargetException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            }
        }
    }

    /**
     * Unlike load and isLoadCompleted, setContext is found with getMethod, so it must be public on
     * the class or a superclass. Otherwise a NoSuchMethodException is logged and the context is
     * never passed on.
     */
    public void setContext(Context context) {
        if (storeInstance != null && storeClass != null) {
            try {
                Method m = storeClass.getMethod("setContext", Context.class);
                m.invoke(storeInstance, context);
            } catch (NoSuchMethodException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalArgumentException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalAccessException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (InvocationTargetException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            }
        }
    }

    public boolean isLoadCompleted() {
        // Defaults to true, so when the wrapper is off or a reflective step fails, callers see
        // loading as finished rather than pending.
        boolean isLoadCompleted = true;
        if (storeInstance != null && storeClass != null) {
            try {
                Method m = storeClass.getDeclaredMethod("isLoadCompleted");
                m.setAccessible(true);
                isLoadCompleted = ((Boolean) m.invoke(storeInstance)).booleanValue();
            } catch (NoSuchMethodException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalArgumentException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalAccessException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (InvocationTargetException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            }
        }
        return isLoadCompleted;
    }

    /**
     * Returns null when the wrapper is off or the reflective call fails, so callers must handle
     * null; the value comes from a public getSegs method and is cast to String.
     */
    public String getSegments() {
        String segments = null;
        if (storeInstance != null && storeClass != null) {
            try {
                Method m = storeClass.getMethod("getSegs");
                segments = (String) m.invoke(storeInstance);
            } catch (NoSuchMethodException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalArgumentException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (IllegalAccessException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            } catch (InvocationTargetException e) {
                AmoadLogger.logException("SegsStoreReaderCompat", e);
            }
        }
        return segments;
    }
}
