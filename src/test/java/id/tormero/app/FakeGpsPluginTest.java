/*
 * Checks the FakeGpsDetector plugin through the bridge, with Robolectric's location, package
 * manager, app ops and permission shadows acting as the device. setUp starts a fresh AppHost and
 * enables both the GPS and network providers. Each test either grants location permission up front
 * or drives the permission request itself. Every fix comes from fix(), at the same coordinates and
 * stamped with the current wall and elapsed-realtime clocks, so a fix's age depends only on how
 * far the test then advances the main looper's clock. Timeouts are checked by advancing that clock
 * with idleFor once the plugin has registered a location request.
 */
package id.tormero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FakeGpsPluginTest {

    /**
     * Fine then coarse: answerPermission returns one result per entry, in this order.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private AppHost host;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        host = AppHost.start();
        // The shadow lets tests set last known fixes, switch providers on and off, see the
        // plugin's location requests and deliver simulated fixes.
        locations = shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void checkFakeGpsAnswersCleanWithTheFreshFixOfAnOrdinaryDevice() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        // The app requests mock location, but it is not a system app and its app op is errored. It
        // must not count: isAppInstalled and isMockSettingEnabled both stay false.
        installApp("com.example.maps", false, false);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, false));

        JSONObject data = host.call("FakeGpsDetector", "checkFakeGps", null).getJSONObject("data");
        assertFalse(data.getBoolean("isFakeGps"));
        assertFalse(data.getBoolean("isMockLocation"));
        assertFalse(data.getBoolean("isAppInstalled"));
        assertFalse(data.getBoolean("isMockSettingEnabled"));
        assertEquals("", data.getString("reason"));
        assertEquals(-6.2, data.getDouble("latitude"), 1e-9);
        assertEquals(106.8, data.getDouble("longitude"), 1e-9);
    }

    @Test
    public void checkFakeGpsFlagsAFreshMockFixButIgnoresAStaleOne() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, true));
        // Six minutes pass after a mock GPS fix. The stale fix is ignored entirely: the answer has
        // no isFakeGps flag and no latitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));

        JSONObject stale = host.call("FakeGpsDetector", "checkFakeGps", null).getJSONObject("data");
        assertFalse(stale.getBoolean("isFakeGps"));
        assertFalse(stale.has("latitude"));

        // A fresh mock fix from the network provider is set after the clock has moved, so it is
        // flagged even though the GPS fix is stale, and its coordinates are reported.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, true));
        JSONObject fresh = host.call("FakeGpsDetector", "checkFakeGps", null).getJSONObject("data");
        assertTrue(fresh.getBoolean("isFakeGps"));
        assertTrue(fresh.getBoolean("isMockLocation"));
        assertTrue(fresh.getString("reason").contains("Jaringan"));
        assertEquals(-6.2, fresh.getDouble("latitude"), 1e-9);
    }

    @Test
    public void checkFakeGpsReportsAppsInTheOrderOfPrecedence() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, true));
        // Three apps request mock location: a system app with the op allowed, a normal app with it
        // errored, and a normal app with it allowed. Only com.example.mocker is named in the
        // reason, and isMockSettingEnabled is true while isAppInstalled is false.
        installApp("com.android.systemmock", true, true);
        installApp("com.example.notallowed", false, false);
        installApp("com.example.mocker", false, true);

        JSONObject mockApp = host.call("FakeGpsDetector", "checkFakeGps", null).getJSONObject("data");
        assertTrue(mockApp.getBoolean("isMockSettingEnabled"));
        assertTrue(mockApp.getBoolean("isMockLocation"));
        assertFalse(mockApp.getBoolean("isAppInstalled"));
        assertTrue(mockApp.getString("reason"), mockApp.getString("reason").endsWith(": com.example.mocker"));

        // Installing this package sets isAppInstalled and detectedAppName even though its mock op
        // is errored, and the reason shows the package in parentheses.
        installApp("com.lexa.fakegps", false, false);
        JSONObject knownApp = host.call("FakeGpsDetector", "checkFakeGps", null).getJSONObject("data");
        assertTrue(knownApp.getBoolean("isAppInstalled"));
        assertEquals("com.lexa.fakegps", knownApp.getString("detectedAppName"));
        assertTrue(knownApp.getString("reason").contains("(com.lexa.fakegps)"));
    }

    @Test
    public void getCurrentPositionAsksForThePermissionAndGoesOnOnlyWhenGranted() throws Exception {
        // Without the permission the plugin starts a request; denying it ends the call with
        // PERMISSION_DENIED.
        assertEquals("PERMISSION_DENIED", answerPermission(false).getJSONObject("error").getString("code"));

        // The fix is simulated before the grant so one is available when the call goes on. ageMs
        // is 0 because no simulated time passes between fix() and the answer.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, false));
        JSONObject data = answerPermission(true).getJSONObject("data");
        assertEquals(-6.2, data.getDouble("latitude"), 1e-9);
        assertEquals(106.8, data.getDouble("longitude"), 1e-9);
        assertEquals(5.0, data.getDouble("accuracy"), 1e-6);
        assertEquals(LocationManager.GPS_PROVIDER, data.getString("provider"));
        assertEquals(0, data.getLong("ageMs"));
        assertFalse(data.getBoolean("isMock"));
        assertTrue(data.has("timestamp"));
    }

    @Test
    public void getCurrentPositionFallsBackToNetworkWithinTheTimeout() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        String callbackId = host.post("FakeGpsDetector", "getCurrentPosition", null);
        // The test waits until the GPS request is registered before moving the clock, so the
        // plugin's timer exists when idleFor runs.
        awaitRequest(LocationManager.GPS_PROVIDER);
        // Moves the clock past the GPS share of the default timeout, so the plugin turns to the
        // network provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        awaitRequest(LocationManager.NETWORK_PROVIDER);
        // The network fix answers the call, with its provider and mock flag carried through.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, true));

        JSONObject data = host.answer(callbackId).getJSONObject("data");
        assertEquals(LocationManager.NETWORK_PROVIDER, data.getString("provider"));
        assertTrue(data.getBoolean("isMock"));
    }

    @Test
    public void getCurrentPositionTimesOutWithinTheClampedTimeoutAndNeedsAProvider() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        String callbackId = host.post("FakeGpsDetector", "getCurrentPosition", new JSONObject().put("timeout", 1000));
        awaitRequest(LocationManager.GPS_PROVIDER);
        // 2099 ms is one short of 2100, which is 70% of the 3000 ms minimum the 1000 ms timeout is
        // raised to, so nothing has been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2099));
        assertTrue(AppHost.messages(callbackId).isEmpty());
        // 70% of the 3000 ms minimum leaves less than a second for the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("TIMEOUT", host.answer(callbackId).getJSONObject("error").getString("code"));

        // With both providers off the call fails at once, so call can be used without moving the
        // clock.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JSONObject disabled = host.call("FakeGpsDetector", "getCurrentPosition", null);
        assertEquals("LOCATION_DISABLED", disabled.getJSONObject("error").getString("code"));
    }

    /** Calls getCurrentPosition without the permission and gives the user's answer to its request. */
    private JSONObject answerPermission(boolean granted) throws Exception {
        // Posted without the permission, so the plugin must first start a permission request
        // activity.
        String callbackId = host.post("FakeGpsDetector", "getCurrentPosition", null);
        ShadowActivity activity = shadowOf(host.activity);
        // A one-element array lets the lambda keep the request it found.
        // getNextStartedActivityForResult takes it off the queue, so it can be read only once.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        AppHost.await("permission request", () -> (request[0] = activity.getNextStartedActivityForResult()) != null);
        if (granted) {
            // The shadow app is granted the permission before the result is delivered, so the
            // plugin's later permission checks see it.
            shadowOf(host.activity.getApplication()).grantPermissions(LOCATION);
        }
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // These extras carry the names and results that a permission request returns to the
        // activity, with one result for each of the two permissions.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result});
        // Delivers the result to the activity as if the permission dialog had returned.
        activity.receiveResult(request[0].intent, Activity.RESULT_OK, answer);
        return host.answer(callbackId);
    }

    private void awaitRequest(String provider) {
        // Passes once the plugin has registered at least one location request for this provider.
        AppHost.await("location request for " + provider, () -> !locations.getLocationRequests(provider).isEmpty());
    }

    private static Location fix(String provider, boolean mock) {
        Location location = new Location(provider);
        location.setLatitude(-6.2);
        location.setLongitude(106.8);
        location.setAccuracy(5f);
        // Both clocks are read now, so the fix is fresh until the test advances Robolectric's
        // clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        return location;
    }

    /** Installs an app that requests ACCESS_MOCK_LOCATION; mocks decides whether its app op allows it. */
    private void installApp(String packageName, boolean system, boolean mocks) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10000 + packageName.length();
        // FLAG_SYSTEM marks a system app, the case the precedence test expects to be passed over.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = new String[] {Manifest.permission.ACCESS_MOCK_LOCATION};
        shadowOf(host.activity.getPackageManager()).installPackage(info);
        AppOpsManager appOps = (AppOpsManager) host.activity.getSystemService(Context.APP_OPS_SERVICE);
        // The mock location op is set per uid and package: MODE_ALLOWED when mocks is true,
        // otherwise MODE_ERRORED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, info.applicationInfo.uid, packageName,
            mocks ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
