/*
 * Checks the AppUtils plugin through the bridge, calling it as the web layer does, with AppHost
 * running MainActivity and a local MockWebServer over HTTPS serving the downloads. setUp builds a
 * fresh host and server for each test, points HttpsURLConnection's default socket factory at the
 * server's generated certificate, and starts with the install permission denied. Most calls go
 * through host.call, which blocks until the first answer for a callbackId arrives. Tests that must
 * act while a call is still open use host.post, then read its answer or events later with
 * host.answer or AppHost.messages. APKs are built on the fly with aapt, so each test chooses its
 * own package name and versionCode.
 */
package id.tormero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsPluginTest {

    private AppHost host;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // A self-signed certificate with localhost as its subject alternative name, so a client
        // that checks the host name of the server's localhost URLs accepts it.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
            .heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build();
        // Replaces the JVM-wide default for HttpsURLConnection, so connections opened without
        // their own factory trust the mock server's certificate. Each setUp sets it again.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
        server = new MockWebServer();
        // The false argument means the server is not a tunnelling proxy: it serves HTTPS directly.
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.start();
        host = AppHost.start();
        // The permission starts denied, so getInstallInfo and installApk begin from the
        // no-permission case.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void tearDown() throws Exception {
        // Only the server is stopped; the default socket factory set in setUp stays in place until
        // the next setUp replaces it.
        server.shutdown();
    }

    @Test
    public void getInstallInfoFollowsTheInstallPermissionAndTheManifest() throws Exception {
        // canInstall is false here because of the denied setting from setUp.
        assertFalse(host.call("AppUtils", "getInstallInfo", null).getJSONObject("data").getBoolean("canInstall"));

        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject data = host.call("AppUtils", "getInstallInfo", null).getJSONObject("data");
        assertTrue(data.getBoolean("canInstall"));
        // The installed app reports versionCode 1 and "1.0". That versionCode is the baseline the
        // download tests compare against: an APK at 1 is refused and one at 2 is accepted.
        assertEquals(35, data.getInt("sdkInt"));
        assertEquals(1, data.getLong("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
    }

    @Test
    public void openInstallSettingsOpensTheUnknownSourcesScreenForThisApp() throws Exception {
        assertTrue(host.call("AppUtils", "openInstallSettings", null).getBoolean("success"));

        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The package: URI aims the unknown-sources settings screen at this app rather than at the
        // general list.
        assertEquals(Uri.parse("package:id.tormero.app"), intent.getData());
    }

    @Test
    public void openExternalUrlOpensOnlyHttpsLinksInABrowser() throws Exception {
        assertTrue(host.call("AppUtils", "openExternalUrl", url("https://example.org/news")).getBoolean("success"));
        // getNextStartedActivity takes the intent off the queue, so the null check below sees only
        // what the later calls started.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/news"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An http link is refused with INVALID_URL, and so is a call with no url at all.
        assertError("INVALID_URL", host.call("AppUtils", "openExternalUrl", url("http://example.org/news")));
        assertError("INVALID_URL", host.call("AppUtils", "openExternalUrl", null));
        // Neither refused call may start an activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void downloadApkFollowsHttpsRedirectsChecksTheApkAndReusesIt() throws Exception {
        // This APK is for the app's own package at versionCode 2, one above the installed 1.
        byte[] apk = apk("id.tormero.app", 2);
        // okio returns lowercase hex. The successful call passes it uppercased, so the plugin's
        // comparison must ignore case.
        String sha256 = ByteString.of(apk).sha256().hex();
        // addListener is posted, not called. Its callbackId stays open and collects every
        // downloadProgress event, which are read later through AppHost.messages.
        String progress = host.post("AppUtils", "addListener", new JSONObject().put("eventName", "downloadProgress"));
        // The server answers in queue order. The 302 and the first body serve the versionCode 3
        // call, which follows the relative redirect and then finds the APK is at 2. The second
        // body answers the next call directly at /latest. The third call must make no request,
        // which the count of 3 at the end checks.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/v2.apk"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));

        // The expected versionCode 3 differs from the APK's 2, so the downloaded file is rejected.
        assertError("VERSION_MISMATCH", host.call("AppUtils", "downloadApk",
            url(https("/latest")).put("versionCode", 3)));

        JSONObject data = host.call("AppUtils", "downloadApk",
            url(https("/latest")).put("sha256", sha256.toUpperCase()).put("versionCode", 2)).getJSONObject("data");
        assertEquals(2, data.getLong("versionCode"));
        assertEquals("2.0", data.getString("versionName"));
        assertEquals(apk.length, data.getLong("size"));
        // reused is false because this file was just fetched from the server.
        assertFalse(data.getBoolean("reused"));
        // The file at the returned path hashes to the same digest, so the stored bytes are exactly
        // what the server sent.
        assertEquals(sha256, ByteString.of(Files.readAllBytes(new File(data.getString("path")).toPath())).sha256().hex());
        List<JSONObject> events = AppHost.messages(progress);
        // The messages are oldest first, so the last one is the final progress event of the
        // successful download: 100 percent, with total equal to the APK's byte count.
        JSONObject last = events.get(events.size() - 1).getJSONObject("data");
        assertEquals(100, last.getInt("percent"));
        assertEquals(apk.length, last.getLong("total"));

        // Nothing is left in the server queue. reused true, together with the request count
        // staying at 3, shows the stored file with a matching sha256 was returned without a new
        // request.
        JSONObject again = host.call("AppUtils", "downloadApk", url(https("/latest")).put("sha256", sha256));
        assertTrue(again.getJSONObject("data").getBoolean("reused"));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void downloadApkRefusesUnsafeMissingAndDamagedDownloads() throws Exception {
        // Nothing is queued for this call, so the http link must be refused before any request is
        // made.
        assertError("INVALID_URL", host.call("AppUtils", "downloadApk", url("http://localhost/app.apk")));

        // An HTTPS request that redirects to an http Location is also refused with INVALID_URL, so
        // each hop's scheme is checked, not only the first URL.
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "http://localhost/app.apk"));
        assertError("INVALID_URL", host.call("AppUtils", "downloadApk", url(https("/app.apk"))));

        // A failing status is reported as HTTP_ followed by the code, e.g. 404 gives HTTP_404.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertError("HTTP_404", host.call("AppUtils", "downloadApk", url(https("/app.apk"))));

        server.enqueue(new MockResponse().setBody("not the file"));
        // This is the digest of a different text from the body served, so the hashes cannot match.
        String otherSha256 = ByteString.encodeUtf8("another file").sha256().hex();
        assertError("CHECKSUM_MISMATCH", host.call("AppUtils", "downloadApk",
            url(https("/app.apk")).put("sha256", otherSha256)));
    }

    @Test
    public void downloadApkRefusesAnApkOfAnotherPackage() throws Exception {
        // Another package is refused even though its versionCode 5 is above the installed 1.
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk("com.example.other", 5))));
        assertError("WRONG_PACKAGE", host.call("AppUtils", "downloadApk", url(https("/app.apk"))));
    }

    @Test
    public void downloadApkRefusesAnApkThatIsNotNewer() throws Exception {
        // versionCode 1 equals the installed one, so this APK is not newer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk("id.tormero.app", 1))));
        assertError("NOT_NEWER", host.call("AppUtils", "downloadApk", url(https("/app.apk"))));
    }

    @Test
    public void aRunningDownloadMakesOthersBusyAndCanBeCancelled() throws Exception {
        // One MiB is sent in 1024-byte pieces, one every 50 ms: 1024 pieces × 50 ms is about 51 s.
        // That keeps the first download running while the next calls are made.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1024 * 1024]))
            .throttleBody(1024, 50, TimeUnit.MILLISECONDS));
        // Posted rather than called, so the test goes on while this download runs.
        String first = host.post("AppUtils", "downloadApk", url(https("/app.apk")));

        assertError("BUSY", host.call("AppUtils", "downloadApk", url(https("/app.apk"))));
        assertTrue(host.call("AppUtils", "cancelDownload", null).getBoolean("success"));
        // Cancelling turns the first call's pending answer into CANCELLED; host.answer waits up to
        // AppHost's 15 s deadline for it.
        assertError("CANCELLED", host.answer(first));
    }

    @Test
    public void installApkStartsTheInstallerUntilTheDownloadIsCleared() throws Exception {
        assertError("NOT_FOUND", host.call("AppUtils", "installApk", null));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk("id.tormero.app", 2))));
        // A download with neither sha256 nor versionCode still succeeds, and it leaves a file for
        // installApk to find.
        assertTrue(host.call("AppUtils", "downloadApk", url(https("/app.apk"))).getBoolean("success"));
        // The file exists, but the permission is still denied from setUp.
        assertError("PERMISSION_REQUIRED", host.call("AppUtils", "installApk", null));

        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(host.call("AppUtils", "installApk", null).getBoolean("success"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer gets a content URI from the app's file provider, and the read grant flag
        // lets it open the file.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("id.tormero.app.fileprovider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Clearing removes the downloaded file, so installApk is back to NOT_FOUND.
        assertTrue(host.call("AppUtils", "clearDownloads", null).getBoolean("success"));
        assertError("NOT_FOUND", host.call("AppUtils", "installApk", null));
    }

    @Test
    public void appResumeListenersAreToldWhenTheActivityResumes() throws Exception {
        // The listener's callbackId stays open, and the resume event arrives later as a message
        // for it.
        String listener = host.post("AppUtils", "addListener", new JSONObject().put("eventName", "appResume"));
        // Plugin calls run one at a time on the bridge's thread: this one answers after addListener.
        host.call("AppUtils", "getInstallInfo", null);
        // Pausing and resuming the activity is what fires appResume; host.answer then waits for
        // the first message to the listener.
        host.controller.pause().resume();
        assertTrue(host.answer(listener).getBoolean("success"));
    }

    private String https(String path) {
        // server.url gives an https URL on the mock server because useHttps was set in setUp.
        return server.url(path).toString();
    }

    private static JSONObject url(String url) throws Exception {
        return new JSONObject().put("url", url);
    }

    private static void assertError(String code, JSONObject answer) throws Exception {
        // The whole answer is used as the failure message, so a wrong code shows what actually
        // came back.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertEquals(answer.toString(), code, answer.getJSONObject("error").getString("code"));
    }

    /** A small APK made with aapt from a manifest alone. */
    private static byte[] apk(String packageName, int versionCode) throws Exception {
        // A fresh temporary folder for each build keeps APKs from different calls apart.
        File folder = Files.createTempDirectory("apk").toFile();
        File manifest = new File(folder, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
            + " android:versionName=\"" + versionCode + ".0\"/>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(folder, "app.apk");
        // aapt must be on the PATH, with the framework resources at the given path. -M names the
        // manifest, -I links against the framework, and -F is the output APK. inheritIO sends
        // aapt's output to the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
            .inheritIO().start();
        // A nonzero exit status fails the test instead of reading a missing or partial APK.
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(apk.toPath());
    }
}
