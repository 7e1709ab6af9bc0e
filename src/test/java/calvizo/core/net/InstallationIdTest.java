package calvizo.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationIdTest {

    @Test
    public void idIsCreatedOnceAndKeptInPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        String id = InstallationId.getInstallationId(context);
        assertNotNull(id);
        assertEquals(id, InstallationId.getInstallationId(context));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("calvizo.core.UUID", null));
    }
}
