/*
 * Checks the merged manifest through Robolectric's PackageManager: the launcher intent resolves to
 * LaunchActivity alone, and each content authority the code queries resolves to its provider
 * class.
 */
package jp.co.solnevan.android.apps.nailap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest starts the app at LaunchActivity and serves the authorities the code queries. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    @Test
    public void launcherOpensLaunchActivity() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("jp.co.solnevan.android.apps.nailap");
        List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
        // Exactly one launcher activity, so the launcher's intent has a single target.
        assertEquals(1, found.size());
        assertEquals("jp.co.solnevan.android.apps.nailap.activity.LaunchActivity",
                found.get(0).activityInfo.name);
    }

    @Test
    public void providerAuthoritiesReachTheirProviders() {
        // The authority jp.co.solnevan.nailap is served by NailapProvider, and the ".abtest"
        // authority by AbTestProvider.
        assertEquals("jp.co.solnevan.android.apps.nailap.provider.NailapProvider",
                pm.resolveContentProvider("jp.co.solnevan.nailap", 0).name);
        assertEquals("jp.co.solnevan.android.apps.nailap.abtest.AbTestProvider",
                pm.resolveContentProvider("jp.co.solnevan.nailap.abtest", 0).name);
        // The alog provider class sits in com.android.alog, yet its authority is built on the
        // app's package name.
        assertEquals("com.android.alog.AlogProvider",
                pm.resolveContentProvider("jp.co.solnevan.android.apps.nailap.AlogProvider", 0).name);
    }
}
