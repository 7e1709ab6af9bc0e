/*
 * Checks that compareVersions returns 1 when the second version is newer, -1 when it is older and
 * 0 when they are equal.
 */
package calvizo.update;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparerTest {

    @Test
    public void newerServerVersionIsAnUpdateByNumberNotText() {
        // 1.2 against 1.10 compares 2 with 10 as numbers, so 1.10 is newer.
        assertEquals(1, VersionComparer.compareVersions("1.2", "1.10"));
        assertEquals(1, VersionComparer.compareVersions("1.0", "1.0.1"));
        assertEquals(-1, VersionComparer.compareVersions("2.0", "1.9.9"));
        assertEquals(0, VersionComparer.compareVersions("1.0", "1.0"));
        assertEquals(-1, VersionComparer.compareVersions(null, "1.0"));
    }
}
