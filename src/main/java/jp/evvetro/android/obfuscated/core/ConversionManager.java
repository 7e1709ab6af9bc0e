package jp.evvetro.android.obfuscated.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.network.S3Signer;

/**
 * Builds the conversion URL: the API's conversion endpoint with the app key, UUID, a new token
 * (kept in "pp_ad_manager.cfg" as the latest token), the callback URL and the extra parameters.
 * The server sends the browser back to the callback with t = TokenEncoder.encode(token), which
 * PPSDKManager.validateConversionWithApplicationOpenUrl checks.
 */
public final class ConversionManager {
    private static final ConversionManager INSTANCE = new ConversionManager();

    public static ConversionManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pp_ad_manager.cfg", Context.MODE_PRIVATE);
    }

    public String getConversionUrl(Context context, String callbackUrl, HashMap<String, String> option) {
        String token = UUID.randomUUID().toString();
        prefs(context).edit().putString("pp_latest_token_for_conversion", token).commit();
        CredentialStore credentials = CredentialStore.getInstance(context);
        Uri.Builder builder = Uri.parse(S3Signer.buildApiUrl("conversion/")).buildUpon()
                .appendQueryParameter("app_key", credentials.appKey)
                .appendQueryParameter("uuid", credentials.getUuid())
                .appendQueryParameter("os", "android")
                .appendQueryParameter("token", token)
                .appendQueryParameter("callback", callbackUrl);
        if (MetaDataFlags.isConversionSandbox(context)) {
            builder.appendQueryParameter("sandbox", "1");
        }
        if (option != null) {
            for (Map.Entry<String, String> entry : option.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /** Opens the conversion URL in the browser; false when nothing can open it. */
    public boolean openConversionUrl(Context context, String callbackUrl, HashMap<String, String> option) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getConversionUrl(context, callbackUrl, option)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Opens it until a conversion has been validated, at most PP_MAX_COUNT_TRY_SEND_CONVERSION
     * times (default 3).
     */
    public boolean openConversionUrlOnce(Context context, String callbackUrl, HashMap<String, String> option) {
        SharedPreferences prefs = prefs(context);
        int tries = prefs.getInt("pp_count_try_send_conversion", 0);
        if (prefs.getBoolean("pp_is_sent_conversion_correct", false) || tries >= MetaDataFlags.getMaxCountTrySendConversion(context)) {
            return false;
        }
        prefs.edit().putInt("pp_count_try_send_conversion", tries + 1).commit();
        return openConversionUrl(context, callbackUrl, option);
    }
}
