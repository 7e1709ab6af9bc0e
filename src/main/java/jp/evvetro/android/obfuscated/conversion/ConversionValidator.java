package jp.evvetro.android.obfuscated.conversion;

import android.content.Context;

import jp.evvetro.android.obfuscated.file.MetaDataFlags;

/**
 * Conversions against the sandbox (meta-data PP_CONVERSION_SANDBOX) skip the token check.
 */
public final class ConversionValidator {
    public static boolean isBypassed(Context context) {
        return MetaDataFlags.isConversionSandbox(context);
    }
}
