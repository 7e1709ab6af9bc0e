/*
 * Checks that the installation id is generated once and returned unchanged on later calls. It also
 * checks that the id is saved in the default shared preferences under calvizo.core.UUID and read
 * back from there after the in-memory copy is cleared.
 */
package calvizo.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationIdTest {

    /** Forgets the id held in memory, as a new process of the app would start. */
    private static void newProcess() throws Exception {
        // The static field is found by name, so renaming it in InstallationId makes this helper
        // throw NoSuchFieldException.
        Field held = InstallationId.class.getDeclaredField("installationId");
        held.setAccessible(true);
        held.set(null, null);
    }

    @Test
    public void idIsCreatedOnceAndKeptAcrossProcesses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        newProcess();
        String id = InstallationId.getInstallationId(context);
        assertNotNull(id);
        assertEquals(id, InstallationId.getInstallationId(context));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("calvizo.core.UUID", null));
        // With the in-memory copy cleared, getting the same id back shows it was read from the
        // saved preference.
        newProcess();
        assertEquals(id, InstallationId.getInstallationId(context));
    }
}
