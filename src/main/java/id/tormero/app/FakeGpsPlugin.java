/*
 * Exposes a Capacitor plugin, registered to JavaScript as FakeGpsDetector, with two calls.
 * checkFakeGps looks at installed packages, mock-location app-op grants and recent cached fixes to
 * report whether location may be faked. getCurrentPosition obtains one fresh fix. It first secures
 * the location permission alias and then hands off to fetchFreshLocation, which chains
 * requestSingleFix attempts on the GPS and network providers against one shared deadline.
 * requestSingleFix uses an AtomicBoolean so that only the first of fix, timeout or failure reaches
 * its callback. Both paths use checkIsMockLocation to flag mock fixes.
 */
package id.tormero.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(
    name = "FakeGpsDetector",
    permissions = {
        @Permission(
            alias = FakeGpsPlugin.LOCATION_ALIAS,
            strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
        )
    }
)
public class FakeGpsPlugin extends Plugin {

    // Alias that groups the fine and coarse location permissions declared in the annotation, so
    // getPermissionState and requestPermissionForAlias treat them as one unit.
    static final String LOCATION_ALIAS = "location";

    // Wait used by getCurrentPosition when the caller passes no timeout; fetchFreshLocation clamps
    // any value into the MIN_TIMEOUT_MS to MAX_TIMEOUT_MS range.
    private static final int DEFAULT_TIMEOUT_MS = 15000;
    private static final int MIN_TIMEOUT_MS = 3000;
    private static final int MAX_TIMEOUT_MS = 60000;

    // Package names treated as location-spoofing apps. checkFakeGps stops at the first one the
    // package manager finds, so detectedAppName reports at most one of them.
    private static final String[] KNOWN_FAKE_GPS_PACKAGES = {
        "com.lexa.fakegps",
        "com.lexa.fakegpsdonate",
        "com.rosteam.gpsemulator",
        "com.incorporateapps.fakegps.fre",
        "com.incorporateapps.fakegps",
        "com.fakegps.mock",
        "com.gsmartstudio.fakegps",
        "com.theappninjas.fakegpsjoystick",
        "com.theappninjas.gpsjoystick",
        "com.fly.gps",
        "com.lkr.mockgps",
        "com.marlon.floating.fake.location",
        "com.marlove.fackgps",
        "com.ninja.fakelocation",
        "com.mock.gps",
        "com.location.fakelocator",
        "ru.gavrikov.mocklocations"
    };

    // Runs three independent checks and merges them: any positive check sets isFakeGps, while
    // reason keeps the message of the first check that fired, in the order installed app,
    // mock-location grant, mock fix. There is no reject path. Latitude, longitude and accuracy are
    // added only when a recent cached fix exists.
    @PluginMethod
    public void checkFakeGps(PluginCall call) {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        
        boolean isFakeGps = false;
        boolean isAppInstalled = false;
        String detectedAppName = "";
        boolean isMockSettingEnabled = false;
        String reason = "";

        // Periksa aplikasi fake GPS yang terinstal
        for (String packageName : KNOWN_FAKE_GPS_PACKAGES) {
            try {
                // getPackageInfo throws for an absent package, and the catch below treats that as
                // not installed; reaching the next line means the package is present.
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                isAppInstalled = true;
                detectedAppName = packageName;
                isFakeGps = true;
                reason = "Aplikasi pemalsu lokasi (" + packageName + ") terpasang di perangkat.";
                break;
            } catch (Exception ignored) {
                // Aplikasi tidak ditemukan
            }
        }

        // Periksa izin Mock Location di Developer Options (android:mock_location)
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps != null) {
                // Scans installed non-system apps other than this one. The first app that requests
                // ACCESS_MOCK_LOCATION in its manifest and has the mock-location app-op at
                // MODE_ALLOWED marks the setting as enabled, and the scan stops there.
                for (ApplicationInfo appInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    if (appInfo.packageName.equals(context.getPackageName())) continue;

                    if (memintaIzinMockLocation(packageManager, appInfo.packageName)) {
                        // checkOpNoThrow returns a mode instead of throwing; any mode other than
                        // MODE_ALLOWED leaves the app unflagged.
                        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, appInfo.uid, appInfo.packageName);
                        if (mode == AppOpsManager.MODE_ALLOWED) {
                            isMockSettingEnabled = true;
                            isFakeGps = true;
                            if (reason.isEmpty()) {
                                reason = "Aplikasi mock location aktif di Opsi Pengembang: " + appInfo.packageName;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Periksa Mock Provider pada lokasi yang tersimpan (isMock / isFromMockProvider)
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = null;
        Location networkLocation = null;
        boolean isMockLocation = false;

        if (locationManager != null) {
            try {
                // Cached fixes are read only when fine location is granted. Without it, both fixes
                // stay null, so the mock-fix check and the coordinates are skipped.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException ignored) {}
        }

        // Keeps only fixes from the last five minutes, both for the mock test and for the
        // coordinates returned below.
        if (!masihBaru(gpsLocation)) {
            gpsLocation = null;
        }
        if (!masihBaru(networkLocation)) {
            networkLocation = null;
        }

        // Only one fix is tested for mock. The network fix is checked only when the GPS fix is
        // missing or is not mock.
        if (gpsLocation != null && checkIsMockLocation(gpsLocation)) {
            isMockLocation = true;
            isFakeGps = true;
            if (reason.isEmpty()) {
                reason = "Sinyal GPS terdeteksi dimanipulasi oleh Mock Provider (isMock=true).";
            }
        } else if (networkLocation != null && checkIsMockLocation(networkLocation)) {
            isMockLocation = true;
            isFakeGps = true;
            if (reason.isEmpty()) {
                reason = "Sinyal Jaringan terdeteksi dimanipulasi oleh Mock Provider.";
            }
        }

        JSObject result = new JSObject();
        result.put("isFakeGps", isFakeGps);
        result.put("isMockLocation", isMockLocation);
        result.put("isAppInstalled", isAppInstalled);
        result.put("detectedAppName", detectedAppName);
        result.put("isMockSettingEnabled", isMockSettingEnabled);
        result.put("reason", reason);

        // Coordinates come from the GPS fix when it survived the freshness filter, otherwise from
        // the network fix, whether or not either one was flagged as mock.
        if (gpsLocation != null) {
            result.put("latitude", gpsLocation.getLatitude());
            result.put("longitude", gpsLocation.getLongitude());
            result.put("accuracy", gpsLocation.getAccuracy());
        } else if (networkLocation != null) {
            result.put("latitude", networkLocation.getLatitude());
            result.put("longitude", networkLocation.getLongitude());
            result.put("accuracy", networkLocation.getAccuracy());
        }

        call.resolve(result);
    }

    /**
     * Meminta satu titik lokasi baru langsung dari LocationManager native,
     * setelah memastikan izin lokasi sudah diberikan.
     */
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // When permission is missing, the call is parked and resumed in
        // locationPermissionCallback, looked up by this string, so the string must match that
        // method's name.
        if (getPermissionState(LOCATION_ALIAS) != PermissionState.GRANTED) {
            requestPermissionForAlias(LOCATION_ALIAS, call, "locationPermissionCallback");
            return;
        }
        fetchFreshLocation(call);
    }

    // Capacitor invokes this after the permission prompt with the same call. A granted alias
    // continues the fetch; any other state rejects with PERMISSION_DENIED.
    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        if (getPermissionState(LOCATION_ALIAS) == PermissionState.GRANTED) {
            fetchFreshLocation(call);
        } else {
            call.reject(
                "Izin lokasi akurat (presisi) belum diberikan. Aktifkan izin Lokasi > Akurat untuk aplikasi ini.",
                "PERMISSION_DENIED"
            );
        }
    }

    // Checks the location service and which providers are enabled, clamps the timeout, then runs
    // the GPS-then-network fallback; each branch ends in resolveLocation or a reject.
    private void fetchFreshLocation(PluginCall call) {
        Context context = getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            call.reject("Layanan lokasi perangkat tidak tersedia.", "NO_LOCATION_SERVICE");
            return;
        }

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // A failure inside isProviderEnabled counts as that provider being disabled rather than
        // aborting the call.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {}

        if (!gpsEnabled && !networkEnabled) {
            call.reject(
                "GPS / layanan lokasi perangkat nonaktif. Nyalakan Lokasi lalu coba lagi.",
                "LOCATION_DISABLED"
            );
            return;
        }

        // Clamps the requested timeout into 3000 to 60000 ms, so 1000 becomes 3000 and 90000
        // becomes 60000; a null from getInt falls back to the default.
        Integer requestedTimeout = call.getInt("timeout", DEFAULT_TIMEOUT_MS);
        int timeoutMs = Math.max(MIN_TIMEOUT_MS, Math.min(MAX_TIMEOUT_MS, requestedTimeout != null ? requestedTimeout : DEFAULT_TIMEOUT_MS));
        // The deadline is on the elapsed-realtime clock, which wall-clock changes do not move. The
        // network fallback gets whatever is left of it.
        long deadlineElapsed = SystemClock.elapsedRealtime() + timeoutMs;

        // Jika GPS & jaringan sama-sama aktif, GPS dicoba dulu dengan jatah ~70% waktu;
        // sisanya (atau proporsi lebih besar bila GPS gagal cepat) diberikan ke permintaan
        // kedua berbasis jaringan agar tidak melebihi batas timeout yang diminta pemanggil.
        boolean canFallbackToNetwork = gpsEnabled && networkEnabled;

        if (gpsEnabled) {
            // With both providers on and a 15000 ms timeout, GPS gets (int)(15000 * 0.70) = 10500
            // ms. If it times out then, about 4500 ms remain for the network request.
            requestSingleFix(locationManager, LocationManager.GPS_PROVIDER, canFallbackToNetwork ? (int) (timeoutMs * 0.70) : timeoutMs, loc -> {
                if (loc != null) {
                    resolveLocation(call, loc);
                    return;
                }
                long remaining = deadlineElapsed - SystemClock.elapsedRealtime();
                // The fallback runs only when more than one second remains. If GPS fails fast, for
                // example after 2000 of 15000 ms, the network attempt gets the remaining 13000 ms.
                if (canFallbackToNetwork && remaining > 1000) {
                    requestSingleFix(locationManager, LocationManager.NETWORK_PROVIDER, (int) remaining, networkLoc -> {
                        if (networkLoc != null) {
                            resolveLocation(call, networkLoc);
                        } else {
                            rejectTimeout(call);
                        }
                    });
                } else {
                    rejectTimeout(call);
                }
            });
        } else {
            // Only the network provider is enabled here, so it gets the whole timeout.
            requestSingleFix(locationManager, LocationManager.NETWORK_PROVIDER, timeoutMs, loc -> {
                if (loc != null) {
                    resolveLocation(call, loc);
                } else {
                    rejectTimeout(call);
                }
            });
        }
    }

    // Shared TIMEOUT rejection for every path where no fix arrived, including a disabled provider
    // or an exception inside requestSingleFix, since both reach here as null.
    private void rejectTimeout(PluginCall call) {
        call.reject(
            "Gagal mendapatkan titik GPS terbaru. Pastikan GPS menyala dan Anda berada di area dengan sinyal baik, lalu coba lagi.",
            "TIMEOUT"
        );
    }

    // Receives the fix, or null for a timeout, a disabled provider, a null delivery or a failed
    // request; fetchFreshLocation treats null as a failed attempt.
    private interface FixCallback {
        void onResult(Location location);
    }

    // Requests one fix from the provider and reports it through the callback at most once. The
    // completed flag is claimed by whichever of fix, timeout or thrown exception comes first, and
    // later arrivals do nothing. The timeout and the listener both run on the main looper.
    private void requestSingleFix(LocationManager locationManager, String provider, int timeoutMs, FixCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicBoolean completed = new AtomicBoolean(false);

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // API 30+: minta satu titik lokasi lewat getCurrentLocation.
                CancellationSignal cancellationSignal = new CancellationSignal();
                // On timeout, the CancellationSignal stops the pending getCurrentLocation request
                // before null is reported.
                Runnable timeoutRunnable = () -> {
                    if (completed.compareAndSet(false, true)) {
                        cancellationSignal.cancel();
                        callback.onResult(null);
                    }
                };
                handler.postDelayed(timeoutRunnable, timeoutMs);

                // getCurrentLocation may deliver null when no fix is found, and that null is
                // passed on like a timeout. The posted timeout is removed so it cannot fire
                // afterwards.
                locationManager.getCurrentLocation(provider, cancellationSignal, ContextCompat.getMainExecutor(getContext()), location -> {
                    if (completed.compareAndSet(false, true)) {
                        handler.removeCallbacks(timeoutRunnable);
                        callback.onResult(location);
                    }
                });
            } else {
                // API <30: daftarkan listener update lokasi satu kali jalan; lokasi
                // pertama yang tiba membuat listener melepas dirinya sendiri.
                final LocationListener[] holder = new LocationListener[1];
                // Single-element arrays let the timeout lambda and the listener refer to each
                // other, because lambdas can only capture effectively final locals.
                final Runnable[] timeoutRef = new Runnable[1];

                timeoutRef[0] = () -> {
                    if (completed.compareAndSet(false, true)) {
                        try {
                            if (holder[0] != null) locationManager.removeUpdates(holder[0]);
                        } catch (Exception ignored) {}
                        callback.onResult(null);
                    }
                };

                holder[0] = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (completed.compareAndSet(false, true)) {
                            handler.removeCallbacks(timeoutRef[0]);
                            try {
                                // Unregistering after the first fix turns the continuous updates,
                                // requested with zero interval and distance, into a one-shot
                                // request.
                                locationManager.removeUpdates(this);
                            } catch (Exception ignored) {}
                            callback.onResult(location);
                        }
                    }

                    @Override
                    public void onProviderDisabled(String p) {
                        // Disabling this provider mid-wait ends the attempt at once by running the
                        // timeout path directly, which unregisters the listener and reports null.
                        if (provider.equals(p)) {
                            handler.removeCallbacks(timeoutRef[0]);
                            timeoutRef[0].run();
                        }
                    }

                    @Override
                    public void onProviderEnabled(String p) {}

                    @Override
                    public void onStatusChanged(String p, int status, Bundle extras) {}
                };

                handler.postDelayed(timeoutRef[0], timeoutMs);
                // minTime 0 and minDistance 0 ask for updates as soon as possible. Callbacks
                // arrive on the main looper, the same thread as the timeout, so they run one at a
                // time.
                locationManager.requestLocationUpdates(provider, 0, 0, holder[0], Looper.getMainLooper());
            }
        } catch (Exception ignored) {
            // A failed request, such as a SecurityException, is reported as null.
            // removeCallbacksAndMessages(null) clears the timeout; this handler was created for
            // this request only, so nothing else is removed.
            if (completed.compareAndSet(false, true)) {
                handler.removeCallbacksAndMessages(null);
                callback.onResult(null);
            }
        }
    }

    // ageMs is the time since the fix on the elapsed-realtime clock, so a fix taken 2 s ago gives
    // 2000. timestamp is the fix's wall-clock time in epoch milliseconds, and accuracy is omitted
    // when the fix has none.
    private void resolveLocation(PluginCall call, Location location) {
        long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;

        JSObject result = new JSObject();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        if (location.hasAccuracy()) {
            result.put("accuracy", location.getAccuracy());
        }
        result.put("timestamp", location.getTime());
        result.put("ageMs", ageMs);
        result.put("provider", location.getProvider());
        result.put("isMock", checkIsMockLocation(location));

        call.resolve(result);
    }

    // Uses isMock on API 31 (S) and later and isFromMockProvider below that; a null location
    // counts as not mock.
    private boolean checkIsMockLocation(Location location) {
        if (location == null) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return location.isMock();
        } else {
            return location.isFromMockProvider();
        }
    }

    // True only when the package's manifest requests ACCESS_MOCK_LOCATION; a missing package or an
    // absent permission list gives false.
    private boolean memintaIzinMockLocation(PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions == null) return false;
            for (String perm : permissions) {
                if (Manifest.permission.ACCESS_MOCK_LOCATION.equals(perm)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    // A fix is fresh when it was taken within the last 300000 ms (five minutes) on the
    // elapsed-realtime clock. A null fix, or one stamped in the future with a negative age, is not
    // fresh.
    private boolean masihBaru(Location location) {
        if (location == null) return false;
        long elapsedMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        return elapsedMs >= 0 && elapsedMs <= 300_000L;
    }
}
