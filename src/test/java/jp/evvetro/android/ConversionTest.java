/*
 * Checks the conversion round trip of PPSDKManager. The conversion URL carries the callback, the
 * extra parameters and a token. Only a callback that opens the app with the encoded token in t
 * validates. Success is recorded in the pp_ad_manager.cfg preferences, and each new conversion URL
 * replaces the token that later callbacks are checked against.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.conversion.TokenEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent opened(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void conversionUrlCarriesATokenThatTheCallbackMustReturn() {
        HashMap<String, String> params = new HashMap<>();
        params.put("nailap_Param_Key", "nailap_Param_Value");
        Uri url = Uri.parse(PPSDKManager.getConversionUrlWithCallbackUrl(app, "nailappp://", params));
        assertEquals("api.service.example", url.getHost());
        assertEquals("nailappp://", url.getQueryParameter("callback"));
        assertEquals("nailap_Param_Value", url.getQueryParameter("nailap_Param_Key"));
        String token = url.getQueryParameter("token");

        // The raw token and an intent without data are both refused, and the stored success flag
        // stays false.
        assertFalse(PPSDKManager.validateConversionWithApplicationOpenUrl(app, opened("nailappp://?t=" + token)));
        assertFalse(PPSDKManager.validateConversionWithApplicationOpenUrl(app, new Intent()));
        assertFalse(app.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE).getBoolean("pp_is_sent_conversion_correct", false));

        // The callback must carry TokenEncoder.encode of the token; this check succeeds and sets
        // the flag.
        assertTrue(PPSDKManager.validateConversionWithApplicationOpenUrl(app, opened("nailappp://?t=" + TokenEncoder.encode(token))));
        assertTrue(app.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE).getBoolean("pp_is_sent_conversion_correct", false));

        // a newer URL replaces the token, so the old callback no longer matches
        PPSDKManager.getConversionUrlWithCallbackUrl(app, "nailappp://");
        assertFalse(PPSDKManager.validateConversionWithApplicationOpenUrl(app, opened("nailappp://?t=" + TokenEncoder.encode(token))));
    }
}
