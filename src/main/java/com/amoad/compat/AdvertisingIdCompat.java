/*
 * Reads the device advertising ID and its limit-ad-tracking flag through reflection, so the Play
 * services advertising-ID client is needed only at run time. A single static call creates the
 * result holder and fills both fields from the client's info object. Any failure along the way,
 * including the class being absent, is logged and turns the whole result into null, so callers
 * never get a half-filled holder.
 */
package com.amoad.compat;

import android.content.Context;

import com.amoad.AmoadLogger;

import java.lang.reflect.Method;

public class AdvertisingIdCompat {

    /**
     * Holder for the two values; it reaches callers only when both reflective reads have
     * succeeded.
     */
    public static class AdvertisingIdInfo {
        public String advertisingId;
        public boolean limitAdTracking;
    }

    public static final AdvertisingIdInfo getAdvertisingInfo(Context context) {
        AdvertisingIdInfo info = null;
        try {
            info = new AdvertisingIdInfo();
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object AdvertisingIdClientObject = advertisingIdClientClass.newInstance();

            Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            getAdvertisingIdInfoMethod.setAccessible(true);
            Object AdvertisingIdInfoObject = getAdvertisingIdInfoMethod.invoke(AdvertisingIdClientObject, context);
            Class<?> AdvertisingIdInfoObjectClass = AdvertisingIdInfoObject.getClass();

            Method isLimitAdTrackingEnabledMethod = AdvertisingIdInfoObjectClass.getDeclaredMethod("isLimitAdTrackingEnabled");
            isLimitAdTrackingEnabledMethod.setAccessible(true);
            // The cast result is unboxed into a primitive, so a null return throws here and ends
            // in the catch with a null result.
            info.limitAdTracking = (Boolean) isLimitAdTrackingEnabledMethod.invoke(AdvertisingIdInfoObject);

            // getMethod, unlike the getDeclaredMethod lookups above, finds a public method,
            // including one inherited from a superclass.
            Method getIdMethod = AdvertisingIdInfoObjectClass.getMethod("getId");
            String id = (String)getIdMethod.invoke(AdvertisingIdInfoObject);
            info.advertisingId = id;
        } catch (Exception e) {
            AmoadLogger.logException("AdvertisingIdClientCompat", e);
            info = null;
        }
        return info;
    }
}
