package jp.co.calnera.discplus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource table that aapt builds is the one Robolectric loads. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesComeFromTheAppsTable() {
        assertEquals("discplus", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
