package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * An event the app names itself: cp_act is its name, cp_value its value, and each extra parameter
 * follows under its own key.
 */
public final class CustomEventReport extends BaseReport {
    private final HashMap<String, String> params;
    private final String name;
    private final String value;

    public CustomEventReport(Context context, HashMap<String, String> params, String name, String value) {
        super(context);
        this.params = new HashMap<>(params);
        this.name = name;
        this.value = value;
    }

    @Override
    protected final void addParams() {
        builder.appendQueryParameter("cp_act", name);
        builder.appendQueryParameter("cp_value", value);
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
    }

    @Override
    protected final String getType() {
        return "custom";
    }
}
