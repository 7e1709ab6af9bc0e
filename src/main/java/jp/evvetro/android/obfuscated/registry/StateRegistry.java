/*
 * Hands out three shared state checkers (feature, location service and fine-location permission),
 * one instance of each for the whole process, or null whenever the caller passes a null context.
 */
package jp.evvetro.android.obfuscated.registry;

import android.content.Context;

import jp.evvetro.android.obfuscated.state.FeatureState;
import jp.evvetro.android.obfuscated.state.ServiceState;
import jp.evvetro.android.obfuscated.state.SettingState;

/**
 * The states a geo-area list must meet before it is saved; null for a null context.
 */
public final class StateRegistry {
    private static final FeatureState FEATURE = new FeatureState();
    private static final ServiceState SERVICE = new ServiceState();
    private static final SettingState SETTING = new SettingState();

    public static FeatureState getCheckState(Context context) {
        // getFeatureState returns this same object. The context is only tested for null and is
        // never stored or used.
        return context == null ? null : FEATURE;
    }

    public static FeatureState getFeatureState(Context context) {
        return getCheckState(context);
    }

    public static ServiceState getServiceState(Context context) {
        return context == null ? null : SERVICE;
    }

    public static SettingState getSettingState(Context context) {
        return context == null ? null : SETTING;
    }
}
