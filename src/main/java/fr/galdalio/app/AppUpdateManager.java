/*
 * Checks a server endpoint for a newer build of the current flavor, accepts the manifest only when
 * its download URL has the expected prefix and its SHA-256 is well formed, downloads the APK
 * through DownloadManager, hashes the finished file on a worker thread and hands it to the package
 * installer. Progress lives in SharedPreferences under "versionCode", "downloadId" and "verified",
 * so a download survives restarts, and the button label is recomputed from that state by each
 * poll. The host calls onResume on every resume and onDestroy once at the end, and a Flutter
 * bridge can drive the same flow through checkForBridge and actionForBridge.
 */
package fr.galdalio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdateManager {

    private static final String TAG = "NovaStreamUpdates";

    private final Activity activity;
    private final TextView button;
    private final SharedPreferences state;
    private final DownloadManager downloads;
    /**
     * Main-looper handler, so the hash result from the worker and the polling both update the
     * button and preferences on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so hashes run one after another; the verifying flag also keeps a second one from
     * being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Last accepted manifest; null means no update is offered, and refreshDownload, showUpdate,
     * download and verify all return early on null.
     */
    private JSONObject release;
    /**
     * destroyed is set once by onDestroy and turns every later callback into a no-op; checking
     * stops onResume from starting a second check while one is pending.
     */
    private boolean destroyed, checking, verifying;

    /**
     * Reschedules itself every 2500 ms while a download id is stored and not yet verified, and
     * stops once verification succeeds or the id is cleared by a failed, missing or rejected
     * download.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            refreshDownload();
            if (state.getLong("downloadId", -1L) >= 0 && !state.getBoolean("verified", false))
                handler.postDelayed(this, 2500L);
        }
    };

    AppUpdateManager(Activity activity, TextView button) {
        this.activity = activity;
        this.button = button;
        state = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        button.setVisibility(View.GONE);
        button.setOnClickListener(v -> showUpdate());
    }

    void onResume() {
        if (destroyed) return;
        // Stored state for a version at or below the installed one is wiped; for example a stored
        // 26 with VERSION_CODE 26 means that update is already installed, so its old download id
        // and flag are dropped.
        if (state.getInt("versionCode", 0) <= BuildConfig.VERSION_CODE) state.edit().clear().apply();
        refreshDownload();
        if (!checking) check();
    }

    private void check() {
        checking = true;
        String platform = BuildConfig.FLAVOR.equals("tv") ? "tv" : "mobile";
        ApiClient.get(activity).get("/api/app-updates?platform=" + platform, (data, error) -> {
            checking = false;
            if (destroyed || error != null || data == null) return;
            int remoteCode = data.optInt("versionCode");
            String url = data.optString("url"), sha256 = data.optString("sha256");
            // Any rejection (version not newer, URL outside the fixed prefix, hash not exactly 64
            // hex characters) hides the button and forgets the manifest.
            if (remoteCode <= BuildConfig.VERSION_CODE || !url.startsWith("https://updates.example/downloads/apps/")
                    || !sha256.matches("[a-fA-F0-9]{64}")) {
                release = null;
                button.setVisibility(View.GONE);
                return;
            }
            release = data;
            // State is reset only when the remote version differs, so a download for the same
            // version is kept across launches while a newer version discards the older download
            // id.
            if (state.getInt("versionCode", 0) != remoteCode)
                state.edit().clear().putInt("versionCode", remoteCode).apply();
            // Polling restarts here, so a download still running from an earlier launch is seen
            // to finish.
            handler.removeCallbacks(poll);
            poll.run();
        });
    }

    /**
     * Maps the stored id and its DownloadManager status to a label: no id offers the update; a
     * missing row or failed status clears the id so the next tap offers a fresh download; success
     * without the flag starts verify; pending, running or paused shows progress.
     */
    private void refreshDownload() {
        if (destroyed || release == null) return;
        long id = state.getLong("downloadId", -1L);
        if (id < 0) {
            button.setText("Mise à jour");
            button.setVisibility(View.VISIBLE);
            return;
        }
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                state.edit().remove("downloadId").remove("verified").apply();
                button.setText("Mise à jour");
            } else {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // The flag is read before verify starts, and verify reports back later through
                    // the handler, so the install label appears on that later callback.
                    button.setText(state.getBoolean("verified", false) ? "Installer la mise à jour" : "Vérification…");
                    if (!state.getBoolean("verified", false)) verify(id);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    state.edit().remove("downloadId").remove("verified").apply();
                    button.setText("Réessayer la mise à jour");
                }
                else {
                    button.setText("Téléchargement…");
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "État du téléchargement indisponible", e);
            button.setText("Mise à jour");
        }
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Tap handler with three outcomes: a verified download is installed, a download still in
     * progress only shows a toast, and with no download a confirmation dialog calls download().
     */
    private void showUpdate() {
        if (release == null) return;
        long id = state.getLong("downloadId", -1L);
        if (id >= 0 && state.getBoolean("verified", false)) {
            install(id);
            return;
        }
        if (id >= 0) {
            Toast.makeText(activity, "Le téléchargement continue même si tu fermes l’application.", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Mise à jour " + release.optString("versionName"))
                .setMessage("L’APK sera téléchargé en arrière-plan. Tes favoris, ton compte et ta progression restent installés.")
                .setPositiveButton("Télécharger", (d, w) -> download())
                .setNegativeButton("Plus tard", null)
                .show();
    }

    /**
     * Same fetch and validation as check, reported to Flutter: an error when closed, on a network
     * error or on an invalid manifest, null when nothing newer exists, and otherwise a map with
     * the label, version and notes. This path also starts the download itself when none is stored.
     */
    void checkForBridge(MethodChannel.Result result) {
        String platform = BuildConfig.FLAVOR.equals("tv") ? "tv" : "mobile";
        ApiClient.get(activity).get("/api/app-updates?platform=" + platform, (data, error) -> {
            if (destroyed) {
                result.error("closed", "Application fermée", null);
            } else if (error != null) {
                result.error("updates", error, null);
            } else if (data == null || data.optInt("versionCode") <= BuildConfig.VERSION_CODE) {
                result.success(null);
            } else {
                String url = data.optString("url"), sha256 = data.optString("sha256");
                if (!url.startsWith("https://updates.example/downloads/apps/") || !sha256.matches("[a-fA-F0-9]{64}")) {
                    result.error("updates", "Manifeste de mise à jour invalide", null);
                    return;
                }
                release = data;
                if (state.getInt("versionCode", 0) != data.optInt("versionCode"))
                    state.edit().clear().putInt("versionCode", data.optInt("versionCode")).apply();
                if (state.getLong("downloadId", -1L) < 0) download();
                handler.removeCallbacks(poll);
                poll.run();
                // The label is read after poll.run has refreshed the button, so it reflects the
                // state just set up.
                JSONObject update = new JSONObject();
                try {
                    update.put("label", button.getText().toString());
                    update.put("version", data.optString("versionName"));
                    update.put("notes", data.optString("notes"));
                } catch (Exception ignored) { }
                result.success(update);
            }
        });
    }

    /**
     * The Flutter action behaves exactly like tapping the button.
     */
    void actionForBridge() { showUpdate(); }

    private void download() {
        if (release == null) return;
        String url = release.optString("url");
        if (!url.startsWith("https://updates.example/downloads/apps/")) return;
        // The file name is the last path segment and must match the pattern: the flavor word
        // Android or TV, then letters, digits, dots or dashes, then .apk; otherwise nothing is
        // enqueued.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        if (!fileName.matches("NovaStream-(Android|TV)-[a-zA-Z0-9.-]+\\.apk")) return;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("NovaStream " + release.optString("versionName"))
                    .setDescription("Mise à jour de l’application")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            long id = downloads.enqueue(request);
            // Version, new id and a cleared flag are written together so later polls and onResume
            // see one consistent download; polling then starts after 2500 ms.
            state.edit().putInt("versionCode", release.optInt("versionCode"))
                    .putLong("downloadId", id)
                    .putBoolean("verified", false).apply();
            refreshDownload();
            handler.postDelayed(poll, 2500L);
        } catch (RuntimeException e) {
            Log.e(TAG, "Téléchargement impossible", e);
            Toast.makeText(activity, "Téléchargement impossible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hashes the downloaded file in 64 KiB chunks off the main thread and compares uppercase hex
     * with the manifest hash uppercased, so the case used in the manifest does not matter.
     */
    private void verify(long id) {
        if (verifying || release == null) return;
        verifying = true;
        final int expectedVersion = release.optInt("versionCode");
        final String expectedSha = release.optString("sha256").toUpperCase(Locale.ROOT);
        worker.execute(() -> {
            boolean valid = false;
            try (ParcelFileDescriptor descriptor = downloads.openDownloadedFile(id);
                 FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
                StringBuilder hex = new StringBuilder();
                // Masking with 0xff keeps negative bytes in 0..255, so byte -1 prints as "FF" and
                // every byte gives two digits.
                for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
                valid = expectedSha.equals(hex.toString());
            } catch (Exception e) {
                Log.e(TAG, "Vérification APK impossible", e);
            }
            final boolean isValid = valid;
            handler.post(() -> {
                verifying = false;
                // The version was captured before hashing; if a newer manifest reset the stored
                // version meanwhile, this result belongs to an older download and is dropped.
                if (destroyed || expectedVersion != state.getInt("versionCode", 0)) return;
                if (isValid) {
                    state.edit().putBoolean("verified", true).apply();
                    button.setText("Installer la mise à jour");
                } else {
                    // On a mismatch the file and id are removed, so the next tap offers the
                    // download dialog again.
                    downloads.remove(id);
                    state.edit().remove("downloadId").remove("verified").apply();
                    button.setText("Réessayer la mise à jour");
                    Toast.makeText(activity, "APK invalide : téléchargement à refaire", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * From API 26 on, without the install-unknown-apps permission, it opens that settings page for
     * this package and stops; the user taps again after returning.
     */
    private void install(long id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            Toast.makeText(activity, "Autorise NovaStream à installer la mise à jour, puis reviens ici.", Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = downloads.getUriForDownloadedFile(id);
        // A null URI means DownloadManager no longer has the file, and the tap does nothing.
        if (uri == null) return;
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The installer gets read access to the content URI through this flag.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(install); }
        catch (RuntimeException e) {
            Log.e(TAG, "Installation impossible", e);
            Toast.makeText(activity, "Ouvre le téléchargement depuis les notifications.", Toast.LENGTH_LONG).show();
        }
    }

    void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(poll);
        // shutdownNow interrupts a hash still running; its posted result is ignored because
        // destroyed is already set.
        worker.shutdownNow();
    }
}
