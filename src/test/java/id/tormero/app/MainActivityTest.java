/*
 * Starts the app once and checks that both the AppUtils and FakeGpsDetector plugins are registered
 * and answer through the bridge.
 */
package id.tormero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsAnsweringThroughTheBridge() throws Exception {
        AppHost host = AppHost.start();

        JSONObject appUtils = host.call("AppUtils", "getInstallInfo", null);
        assertTrue(appUtils.toString(), appUtils.getBoolean("success"));
        assertEquals("1.0", appUtils.getJSONObject("data").getString("versionName"));

        JSONObject fakeGps = host.call("FakeGpsDetector", "checkFakeGps", null);
        assertTrue(fakeGps.toString(), fakeGps.getBoolean("success"));
        // With no fixes set and no apps installed, checkFakeGps succeeds even without location
        // permission and reports no fake GPS.
        assertFalse(fakeGps.getJSONObject("data").getBoolean("isFakeGps"));
    }
}
