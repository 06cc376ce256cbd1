/*
 * Tests the update button of the home screen and the bridge entry points of AppUpdateManager. A
 * test swaps in its own update manifest answer by setting the system property MANIFEST, and clears
 * it in finally so that later steps see the server's usual answer. Downloads are played through
 * Robolectric's DownloadManager shadow: the test writes the file at the request's destination,
 * marks the request successful and advances the main looper. The Downloads provider then serves
 * that file back to the app.
 */
package fr.galdalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.TextView;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
    /**
     * OLDER is a 200 reply that announces versionCode 26 with a 64-character hash. BAD_SHA raises
     * the code to 27 but cuts the hash to four characters. Neither the URL nor the hash contains
     * "26", so replace only touches the version code.
     */
    private static final String MANIFEST = "stub.answer:/api/app-updates?platform=tv",
            APK = "https://updates.example/downloads/apps/NovaStream-TV-0.11.0.apk", SHA = "a".repeat(64),
            OLDER = "200 {\"versionCode\":26,\"url\":\"" + APK + "\",\"sha256\":\"" + SHA + "\"}",
            BAD_SHA = OLDER.replace("26", "27").replace(SHA, "a1b2");

    @Test public void checkHidesTheButtonForAnOlderOrInvalidRelease() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The three manifests are an older code, a newer code with a plain http URL, and a newer
        // code with a short hash, and each one must hide the button.
        for (String manifest : new String[]{OLDER, OLDER.replace("26", "27").replace("https", "http"), BAD_SHA}) {
            // The button has to be showing before each override. In later rounds it is the resume
            // at the end of the previous round, done with the property cleared, that brings it
            // back.
            waitUntil("bouton affiché", () -> find(home.get(), "Mise à jour") != null);
            System.setProperty(MANIFEST, manifest);
            try {
                // The pause and resume cycle is what the test relies on to make the screen check
                // the overridden manifest again.
                home.pause().resume();
                waitUntil("bouton masqué", () -> find(home.get(), "Mise à jour") == null);
            } finally {
                System.clearProperty(MANIFEST);
            }
            home.pause().resume();
        }
    }

    @Test public void downloadsVerifiesTheHashThenInstalls() throws Exception {
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = first.get();
        waitFor(home, "Mise à jour");
        download(home, "Mise à jour", "pas un APK".getBytes());
        waitFor(home, "Réessayer la mise à jour");
        // A request count of 0 means the rejected download was taken out of DownloadManager rather
        // than left pending.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertEquals("APK invalide : téléchargement à refaire", ShadowToast.getTextOfLatestToast());

        // The app is closed and reopened while the download runs: the new screen sees it finish.
        long id = start(home, "Réessayer la mise à jour");
        // The first activity is destroyed while the download is still pending, so the new screen
        // can only learn of it from the id saved in preferences.
        first.pause().stop().destroy();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(home, "Téléchargement…");
        finish(id, null);
        waitFor(home, "Installer la mise à jour");
        click(home, "Installer la mise à jour");
        // With no permission to install packages, the first click must open the unknown-sources
        // settings for this package. The second click, after the shadow grants the permission,
        // must start the install on the download's content URI.
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(home, "Installer la mise à jour");
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://downloads/all_downloads/" + id, install.getDataString());
    }

    @Test public void bridgeCheckAnswersNullAnErrorOrTheStartedDownload() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateManager updates = new AppUpdateManager(host, new TextView(host));
        try {
            System.setProperty(MANIFEST, OLDER);
            Reply none = check(updates);
            assertTrue(none.value == null && none.error == null);
            System.setProperty(MANIFEST, BAD_SHA);
            assertEquals("Manifeste de mise à jour invalide", check(updates).error);
        } finally {
            System.clearProperty(MANIFEST);
        }
        // With the property cleared, the check sees the server's usual manifest, which starts a
        // download and answers with its label, version and notes.
        JSONObject update = (JSONObject) check(updates).value;
        assertEquals("Téléchargement…", update.getString("label"));
        assertEquals("0.11.0-beta", update.getString("version"));
        assertTrue(update.getString("notes").startsWith("Lecture compatible plus rapide"));
        long id = app.getSharedPreferences("app_updates", 0).getLong("downloadId", -1);
        assertEquals(APK, shadowOf(shadowOf(downloads()).getRequest(id)).getUri().toString());
        updates.actionForBridge();
        assertEquals("Le téléchargement continue même si tu fermes l’application.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Hands a fresh Reply to checkForBridge and returns it once Reply.await returns.
     */
    private static Reply check(AppUpdateManager updates) {
        Reply reply = new Reply();
        updates.checkForBridge(reply);
        return reply.await();
    }

    private static DownloadManager downloads() { return RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class); }

    /**
     * The file is the local path the request was given as its destination.
     */
    private static File file(long id) { return new File(shadowOf(shadowOf(downloads()).getRequest(id)).getDestination().getPath()); }

    /** Confirms, then plays the download service: writes bytes (or the server's file) and succeeds. */
    private long download(MainActivity home, String button, byte[] bytes) throws Exception {
        return finish(start(home, button), bytes);
    }

    /**
     * Clicks the button, confirms the dialog's positive button, then idles the main looper so the
     * posted work runs before the id is read. If no id was saved, it reads as -1.
     */
    private long start(MainActivity home, String button) {
        click(home, button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long id = app.getSharedPreferences("app_updates", 0).getLong("downloadId", -1);
        assertEquals(APK, shadowOf(shadowOf(downloads()).getRequest(id)).getUri().toString());
        return id;
    }

    /**
     * With null bytes, this fetches the real file at APK, with 10-second timeouts, so the hash
     * check can pass.
     */
    private long finish(long id, byte[] bytes) throws Exception {
        var request = shadowOf(shadowOf(downloads()).getRequest(id));
        if (bytes == null) {
            URLConnection connection = new URL(APK).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            try (InputStream in = connection.getInputStream()) { bytes = in.readAllBytes(); }
        }
        Files.write(file(id).toPath(), bytes);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Advances the main looper's clock by 2.5 seconds, so main-thread work delayed by up to
        // that much runs before the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return id;
    }

    /** The system's downloads provider: opens a download's file. */
    public static final class Downloads extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations return null or 0, since the app only needs openFile from this
         * provider.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
