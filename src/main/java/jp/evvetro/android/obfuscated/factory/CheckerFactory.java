/*
 * Gives out three provider objects created once per process, so every caller shares the same
 * circle, point and tag provider and any state they hold. The context is only checked for null and
 * is not used otherwise. The read, write and get variants of a provider all return the same
 * object.
 */
package jp.evvetro.android.obfuscated.factory;

import android.content.Context;

import jp.evvetro.android.obfuscated.provider.GeoAreaCircleProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaPointProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaProvider;
import jp.evvetro.android.obfuscated.provider.GeoAreaTagProvider;

/**
 * Hands out the geo-area providers; null for a null context.
 */
public final class CheckerFactory {
    private static final GeoAreaCircleProvider CIRCLES = new GeoAreaCircleProvider();
    private static final GeoAreaPointProvider POINTS = new GeoAreaPointProvider();
    private static final GeoAreaTagProvider TAGS = new GeoAreaTagProvider();

    public static GeoAreaPointProvider pointProviderForRead(Context context) {
        // A null context gives null, so callers must check the result before use.
        return context == null ? null : POINTS;
    }

    public static GeoAreaPointProvider pointProviderForWrite(Context context) {
        return pointProviderForRead(context);
    }

    public static GeoAreaPointProvider getPointProvider(Context context) {
        return pointProviderForRead(context);
    }

    public static GeoAreaCircleProvider circleProviderForRead(Context context) {
        return context == null ? null : CIRCLES;
    }

    public static GeoAreaCircleProvider circleProviderForWrite(Context context) {
        return circleProviderForRead(context);
    }

    public static GeoAreaProvider getGeoAreaProvider(Context context) {
        // The generic geo-area provider is the circle provider itself, so code holding it as a
        // GeoAreaProvider works on the same object that circleProviderForRead returns.
        return circleProviderForRead(context);
    }

    public static GeoAreaTagProvider tagProviderForRead(Context context) {
        return context == null ? null : TAGS;
    }

    public static GeoAreaTagProvider tagProviderForWrite(Context context) {
        return tagProviderForRead(context);
    }

    public static GeoAreaTagProvider getTagProvider(Context context) {
        return tagProviderForRead(context);
    }
}
