/*
 * Exposes to the web layer an Android plugin that opens HTTPS links in an outside app, opens
 * install-permission settings, and downloads, checks and installs an update APK. downloadApk
 * checks the URL, then runs one job on a single-thread executor that streams into a .part file in
 * the cache folder, checks SHA-256 when a hash is given, renames it to a fixed name and validates
 * package name and version. installApk later hands that fixed file to the system installer through
 * a FileProvider URI. Two atomic flags are shared: sedangUnduh allows one download at a time and
 * pauses clearDownloads, and dibatalkan is set by cancelDownload or destroy and read in the copy
 * loop. Listeners receive "downloadProgress" events and "appResume".
 */
package id.tormero.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utilitas aplikasi: membuka tautan HTTPS, serta mengunduh, memeriksa, dan
 * memasang APK pembaruan.
 */
@CapacitorPlugin(name = "AppUtils")
public class AppUtilsPlugin extends Plugin {

    /**
     * Subfolder of the app cache dir that holds the update and its partial file; clearDownloads
     * empties it.
     */
    private static final String FOLDER_PEMBARUAN = "pembaruan";
    /**
     * Fixed file name, so each download replaces the same target and installApk finds it without a
     * path from the caller.
     */
    private static final String NAMA_APK = "TormeRo-pembaruan.apk";
    /**
     * 200 MiB = 209,715,200 bytes; checked against the declared Content-Length before reading and
     * against the running count while reading.
     */
    private static final long MAKS_BYTES = 200L * 1024L * 1024L;
    /**
     * With the check redirect < 5, hops 0 to 4 are followed; a sixth 3xx is not followed and fails
     * the non-200 check as HTTP_3xx.
     */
    private static final int MAKS_REDIRECT = 5;
    private static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * One worker thread, so download jobs run one after another off the plugin call thread; shut
     * down in handleOnDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True while a download job is queued or running; claimed by compareAndSet in downloadApk and
     * cleared in the job's finally block.
     */
    private final AtomicBoolean sedangUnduh = new AtomicBoolean(false);
    /**
     * Cancel request read in the copy loop; reset only when a new download starts, so a cancel
     * sent while nothing runs is discarded by the next downloadApk.
     */
    private final AtomicBoolean dibatalkan = new AtomicBoolean(false);

    @Override
    protected void handleOnResume() {
        // Fires on every resume, including a return from settings or the installer, so listeners
        // can read canInstall again.
        notifyListeners("appResume", new JSObject());
    }

    @Override
    protected void handleOnDestroy() {
        // Raising the flag makes a running copy loop stop at its next chunk; shutdownNow also
        // interrupts the worker and drops queued jobs.
        dibatalkan.set(true);
        executor.shutdownNow();
    }

    @PluginMethod
    public void getInstallInfo(PluginCall call) {
        // canInstall and sdkInt are filled in every case; versionCode and versionName only when
        // the package lookup succeeds.
        JSObject data = new JSObject();
        data.put("canInstall", bolehInstal());
        data.put("sdkInt", Build.VERSION.SDK_INT);
        try {
            PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // PackageInfoCompat returns a long code on all API levels, including versionCodeMajor
            // where the platform has it.
            data.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
            data.put("versionName", info.versionName);
        } catch (PackageManager.NameNotFoundException ignored) { /* Tidak terjadi pada proses aktif. */ }
        call.resolve(data);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            Intent intent;
            // From API 26, install permission is granted per app, so that screen opens for this
            // package; older versions get the general security settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
                );
            } else {
                intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            mulaiActivity(intent);
            call.resolve();
        } catch (Exception error) {
            // If the first screen cannot open, this app's details page is tried; the call is
            // rejected only when that fails too.
            try {
                Intent fallback = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
                );
                mulaiActivity(fallback);
                call.resolve();
            } catch (Exception fallbackError) {
                call.reject("Pengaturan tidak dapat dibuka: " + fallbackError.getMessage(), "OPEN_FAILED", fallbackError);
            }
        }
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        // Empty, non-HTTPS or host-less values are refused before any intent is built.
        Uri uri = uriHttps(call.getString("url"));
        if (uri == null) {
            call.reject("Hanya tautan HTTPS yang diizinkan", "INVALID_URL");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits matches to activities that declare they can be opened from
            // a link.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK is needed because the plugin's context used here need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("Tidak ada aplikasi browser untuk membuka tautan", "NO_BROWSER", error);
        } catch (Exception error) {
            call.reject("Gagal membuka tautan: " + error.getMessage(), "OPEN_FAILED", error);
        }
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // Only raises the flag and resolves at once; the pending downloadApk call then rejects
        // with CANCELLED once the loop sees it.
        dibatalkan.set(true);
        call.resolve();
    }

    @PluginMethod
    public void clearDownloads(PluginCall call) {
        // Skipped while a download runs so the .part file being written stays; the call resolves
        // without error either way.
        if (!sedangUnduh.get()) {
            File[] files = folderPembaruan().listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void downloadApk(PluginCall call) {
        Uri uri = uriHttps(call.getString("url"));
        if (uri == null) {
            call.reject("Hanya tautan HTTPS yang diizinkan", "INVALID_URL");
            return;
        }
        // A missing or malformed hash becomes "", which turns the checksum check off instead of
        // failing the call.
        String checksum = normalisasiHex(call.getString("sha256", ""));
        // A missing versionCode defaults to 0, which periksaApk reads as no expected code to
        // compare.
        Integer requestedVersion = call.getInt("versionCode", 0);
        long expectedVersionCode = requestedVersion == null ? 0L : requestedVersion;
        // compareAndSet claims the one download slot atomically; a second call during a download
        // is rejected with BUSY, not queued.
        if (!sedangUnduh.compareAndSet(false, true)) {
            call.reject("Unduhan pembaruan sedang berjalan", "BUSY");
            return;
        }
        // Clears an earlier cancel so it cannot stop this new download.
        dibatalkan.set(false);
        executor.execute(() -> {
            try {
                File directory = folderPembaruan();
                File target = new File(directory, NAMA_APK);
                boolean reused = false;
                // With a hash given, an existing target whose SHA-256 matches is reused without
                // network access, and one 100% progress event is sent.
                if (!checksum.isEmpty() && target.isFile() && checksum.equals(hashFile(target))) {
                    kirimProgres(target.length(), target.length());
                    reused = true;
                } else {
                    // Writing to .part first means the target name holds only a file that passed
                    // the checksum when one was given.
                    File partial = new File(directory, NAMA_APK + ".part");
                    unduh(uri.toString(), partial);
                    if (!checksum.isEmpty() && !checksum.equals(hashFile(partial))) {
                        partial.delete();
                        throw new GagalUnduh(
                            "CHECKSUM_MISMATCH",
                            "File pembaruan rusak atau tidak lengkap. Silakan coba lagi."
                        );
                    }
                    // The old target is removed first because File.renameTo may fail when the
                    // destination exists.
                    target.delete();
                    if (!partial.renameTo(target)) {
                        throw new GagalUnduh("WRITE_FAILED", "File pembaruan tidak dapat disimpan.");
                    }
                }

                // Reused and fresh files both go through the package checks; a failure there
                // rejects with that check's code.
                PackageInfo apkInfo = periksaApk(target, expectedVersionCode);
                JSObject result = new JSObject();
                result.put("path", target.getAbsolutePath());
                result.put("size", target.length());
                result.put("versionCode", PackageInfoCompat.getLongVersionCode(apkInfo));
                result.put("versionName", apkInfo.versionName);
                result.put("reused", reused);
                call.resolve(result);
            } catch (GagalUnduh error) {
                call.reject(error.getMessage(), error.kode);
            } catch (IOException error) {
                // An IOException is reported as CANCELLED when the flag is set, otherwise as a
                // network error.
                call.reject(dibatalkan.get() ? "Unduhan dibatalkan" : "Gagal mengunduh pembaruan. Periksa koneksi internet lalu coba lagi.",
                    dibatalkan.get() ? "CANCELLED" : "NETWORK_ERROR", error);
            } catch (Exception error) {
                call.reject("Gagal mengunduh pembaruan: " + error.getMessage(), "DOWNLOAD_FAILED", error);
            } finally {
                // Frees the slot on every outcome, rejections included, so later downloads are
                // accepted.
                sedangUnduh.set(false);
            }
        });
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        // Only the fixed file in the update folder is installed, so a downloadApk must have
        // finished first.
        File apk = new File(folderPembaruan(), NAMA_APK);
        if (!apk.isFile()) {
            call.reject("File pembaruan belum diunduh", "NOT_FOUND");
            return;
        }
        if (!bolehInstal()) {
            call.reject("Izinkan TormeRo memasang aplikasi terlebih dahulu", "PERMISSION_REQUIRED");
            return;
        }
        try {
            // The authority must match a FileProvider declared for this app as packageName plus
            // ".fileprovider" with paths covering the cache subfolder; otherwise getUriForFile
            // throws and the call rejects with INSTALL_FAILED.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, MIME_APK);
            // Gives the installer temporary read access to the content URI, which another app
            // needs to open this private file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mulaiActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("Pemasang aplikasi Android tidak ditemukan", "NO_INSTALLER", error);
        } catch (Exception error) {
            call.reject("Gagal membuka pemasang aplikasi: " + error.getMessage(), "INSTALL_FAILED", error);
        }
    }

    private boolean bolehInstal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 there is no per-app check here, so true is returned.
            return getContext().getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    private void mulaiActivity(Intent intent) {
        // Starting from the Activity keeps the screen in the app's task; without one, NEW_TASK is
        // required to start from a plain context.
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    private File folderPembaruan() {
        // Lives under getCacheDir, where the system may remove files when storage is low; the
        // mkdirs result is ignored.
        File directory = new File(getContext().getCacheDir(), FOLDER_PEMBARUAN);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private static Uri uriHttps(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(value.trim());
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return null;
        }
        return uri;
    }

    private static String normalisasiHex(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Example: 64 uppercase hex chars with spaces around become trimmed lowercase; 63 chars or
        // a letter past f give "".
        return normalized.matches("[0-9a-f]{64}") ? normalized : "";
    }

    /**
     * Follows redirects by hand so each hop can be checked for HTTPS; output is deleted on each
     * failure so no partial data is left.
     */
    private void unduh(String startUrl, File output) throws IOException, GagalUnduh {
        String currentUrl = startUrl;
        for (int redirect = 0; ; redirect += 1) {
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) new URL(currentUrl).openConnection();
            } catch (IOException error) {
                output.delete();
                throw error;
            }
            try {
                // Automatic following is off so that every hop passes the HTTPS check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty(
                    "Accept",
                    MIME_APK + ", application/octet-stream;q=0.9, */*;q=0.1"
                );
                // Asks for an uncompressed body so Content-Length matches the bytes read and the
                // final length check holds.
                connection.setRequestProperty("Accept-Encoding", "identity");
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400 && redirect < MAKS_REDIRECT) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) {
                        throw new GagalUnduh("HTTP_" + status, "Server mengalihkan unduhan tanpa tujuan.");
                    }
                    currentUrl = new URL(new URL(currentUrl), location).toString();
                    // A hop to plain HTTP ends the download before any connection to it.
                    if (!currentUrl.toLowerCase(Locale.ROOT).startsWith("https://")) {
                        throw new GagalUnduh("INVALID_URL", "Unduhan dialihkan ke alamat yang tidak aman.");
                    }
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new GagalUnduh(
                        "HTTP_" + status,
                        status == HttpURLConnection.HTTP_NOT_FOUND
                            ? "File pembaruan tidak ditemukan di server. Coba lagi nanti."
                            : "Server menolak unduhan (HTTP " + status + "). Coba lagi nanti."
                    );
                }

                // -1 when the server sends no length; the pre-check then passes and only the
                // running count enforces the limit.
                long total = connection.getContentLengthLong();
                if (total > MAKS_BYTES) {
                    throw new GagalUnduh("TOO_LARGE", "Ukuran file pembaruan tidak wajar.");
                }
                byte[] buffer = new byte[64 * 1024];
                long downloaded = 0;
                int lastPercent = -1;
                long lastEventAt = 0;
                try (InputStream input = connection.getInputStream();
                     OutputStream stream = new FileOutputStream(output, false)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked after each read, so a cancel takes effect within one 64 KiB
                        // chunk, or after a blocked read returns or hits the 30 s timeout.
                        if (dibatalkan.get()) {
                            throw new IOException("dibatalkan");
                        }
                        stream.write(buffer, 0, read);
                        downloaded += read;
                        if (downloaded > MAKS_BYTES) {
                            throw new GagalUnduh("TOO_LARGE", "Ukuran file pembaruan tidak wajar.");
                        }
                        // Example: 30 MiB of 120 MiB gives 25; the product is taken in long so
                        // large files don't overflow before dividing.
                        int percent = total > 0 ? (int) (downloaded * 100 / total) : -1;
                        long now = System.currentTimeMillis();
                        // An event goes out when the whole percent changes or after more than 500
                        // ms, so unknown-length downloads (percent -1) still report.
                        if (percent != lastPercent || now - lastEventAt > 500) {
                            lastPercent = percent;
                            lastEventAt = now;
                            kirimProgres(downloaded, total);
                        }
                    }
                }
                // A body shorter than the declared length is treated as broken instead of going on
                // to the checksum.
                if (total > 0 && downloaded != total) {
                    throw new GagalUnduh("INCOMPLETE", "Unduhan terputus sebelum selesai. Silakan coba lagi.");
                }
                // With unknown length the downloaded count serves as total, so the last event
                // shows 100%.
                kirimProgres(downloaded, total > 0 ? total : downloaded);
                return;
            } catch (IOException | GagalUnduh error) {
                // Both types are caught only to delete output before rethrowing; finally still
                // disconnects.
                output.delete();
                throw error;
            } finally {
                connection.disconnect();
            }
        }
    }

    private void kirimProgres(long downloaded, long total) {
        JSObject event = new JSObject();
        event.put("downloaded", downloaded);
        event.put("total", total);
        // Same formula as the copy loop; -1 tells listeners the size is unknown.
        event.put("percent", total > 0 ? (int) (downloaded * 100 / total) : -1);
        notifyListeners("downloadProgress", event);
    }

    private PackageInfo periksaApk(File apk, long expectedVersionCode) throws GagalUnduh {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        // Reads the manifest from the archive without installing it; null means the file could not
        // be parsed as an APK.
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            apk.delete();
            throw new GagalUnduh("INVALID_APK", "File pembaruan bukan APK yang valid.");
        }
        // Only an APK with this app's own package name is accepted.
        if (!context.getPackageName().equals(info.packageName)) {
            apk.delete();
            throw new GagalUnduh("WRONG_PACKAGE", "File pembaruan bukan aplikasi TormeRo.");
        }
        long apkVersionCode = PackageInfoCompat.getLongVersionCode(info);
        // An expected code of 0 or less skips this comparison.
        if (expectedVersionCode > 0 && apkVersionCode != expectedVersionCode) {
            apk.delete();
            throw new GagalUnduh(
                "VERSION_MISMATCH",
                "Versi file pembaruan tidak sesuai. Silakan coba lagi nanti."
            );
        }
        try {
            PackageInfo current = pm.getPackageInfo(context.getPackageName(), 0);
            long currentVersionCode = PackageInfoCompat.getLongVersionCode(current);
            // An equal or lower code is refused; unlike the checks above, the file is not deleted
            // here.
            if (apkVersionCode <= currentVersionCode) {
                throw new GagalUnduh("NOT_NEWER", "Aplikasi Anda sudah versi terbaru.");
            }
        } catch (PackageManager.NameNotFoundException ignored) { /* Tidak terjadi pada proses aktif. */ }
        return info;
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex chars, the same form
     * normalisasiHex gives, so the two compare with equals.
     */
    private static String hashFile(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) {
                builder.append(String.format(Locale.ROOT, "%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            // Wrapped in IOException so callers handle one exception type.
            throw new IOException(error);
        }
    }

    /**
     * Checked exception carrying a machine-readable code next to the user message; downloadApk
     * passes both to reject.
     */
    private static final class GagalUnduh extends Exception {
        /**
         * Code sent to the web layer, e.g. TOO_LARGE or HTTP_404.
         */
        final String kode;

        GagalUnduh(String kode, String message) {
            super(message);
            this.kode = kode;
        }
    }
}
