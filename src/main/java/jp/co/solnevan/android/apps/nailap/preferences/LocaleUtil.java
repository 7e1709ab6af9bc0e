package jp.co.solnevan.android.apps.nailap.preferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tests on the device's default locale.
 */
public final class LocaleUtil {

    /** The countries whose nails the app lists on their own (LocaleActivity's choices). */
    private static final List<String> SUPPORTED_COUNTRIES = Arrays.asList("JP", "US", "NL", "GB", "CA", "KR");

    private LocaleUtil() {
    }

    /** True when the device language is Japanese. */
    public static boolean isJapanese() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    /** True when the device country is one that the app has its own lists for. */
    public static boolean isSupportedLocale() {
        return SUPPORTED_COUNTRIES.contains(Locale.getDefault().getCountry());
    }
}
