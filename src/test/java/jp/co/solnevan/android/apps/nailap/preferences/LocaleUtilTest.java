/*
 * Checks the two locale checks against the default locale. ja-JP passes both, nl-NL is not
 * Japanese but is supported, and ja-DE is Japanese but unsupported. So isJapanese goes by language
 * and isSupportedLocale by country.
 */
package jp.co.solnevan.android.apps.nailap.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class LocaleUtilTest {

    /**
     * Read when the test instance is built, before any default is changed, and put back after each
     * test so that later tests see the original default.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(saved);
    }

    @Test
    public void japaneseIsTheLanguageAndSupportIsTheCountry() {
        Locale.setDefault(new Locale("ja", "JP"));
        assertTrue(LocaleUtil.isJapanese());
        assertTrue(LocaleUtil.isSupportedLocale());

        Locale.setDefault(new Locale("nl", "NL"));
        assertFalse(LocaleUtil.isJapanese());
        assertTrue(LocaleUtil.isSupportedLocale());

        Locale.setDefault(new Locale("ja", "DE"));
        assertTrue(LocaleUtil.isJapanese());
        assertFalse(LocaleUtil.isSupportedLocale());
    }
}
