package calvizo.core.net;

import android.annotation.TargetApi;

@TargetApi(4)
public class DebugFlags {

    /**
     * Private with no setter, so isEnabled always returns false and the guarded warnings never
     * log.
     */
    private static boolean enabled = false;

    /**
     * @return whether the debug flag is on.
     */
    public static boolean isEnabled() {
        return enabled;
    }

}
