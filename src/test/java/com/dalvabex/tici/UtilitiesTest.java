/*
 * Robolectric tests for the PromptTools plugin's app utilities: window state, outside links and
 * system screens, saving files through the media store, and the clipboard shared by the page and
 * the floating window. A fresh AppHost is started before every test. The ok and error helpers each
 * send one plugin call and unwrap its JSON answer. MediaStoreProvider is registered under the
 * media store authority so that saved rows and bytes can be read back.
 */
package com.dalvabex.tici;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 9 (app utilities), job 10 (save files), job 11 (clipboard). */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Replaced before each test, so no test sees another test's window flags or started
     * activities.
     */
    private AppHost app;

    @Before
    public void start() { app = AppHost.start(); }

    /**
     * Fails the test unless the call succeeded. It then idles the main looper so that work the
     * plugin posted has run before the caller checks it, and returns the data object, or null when
     * the answer has none.
     */
    private JSONObject ok(String method, String options) throws Exception {
        JSONObject r = app.call("PromptTools", method, options);
        assertTrue(r.toString(), r.getBoolean("success"));
        app.idle();
        return r.optJSONObject("data");
    }

    /**
     * Used for calls expected to fail. A success answer has no error object, so getJSONObject
     * throws and the test fails.
     */
    private String error(String method, String options) throws Exception {
        return app.call("PromptTools", method, options).getJSONObject("error").getString("message");
    }

    /**
     * Bitmask of the system bar appearance flags. The tests look only at
     * APPEARANCE_LIGHT_STATUS_BARS.
     */
    private int appearance() { return app.activity.getWindow().getInsetsController().getSystemBarsAppearance(); }

    @Test
    public void windowUtilitiesDoWhatTheySay() throws Exception {
        ok("barTheme", "{\"dark\":true}");
        assertEquals(0, appearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        // The bit is set here without going through the plugin. Regaining focus must apply the
        // last requested dark theme again and clear it.
        app.activity.getWindow().getInsetsController().setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        app.controller.windowFocusChanged(true);      // replayed on focus
        assertEquals(0, appearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        ok("barTheme", "{\"dark\":false}");
        assertTrue((appearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);

        ok("keepAwake", "{\"on\":true}");
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ok("keepAwake", "{\"on\":false}");
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The three names map to these constants. Landscape maps to SENSOR_LANDSCAPE, which allows
        // either landscape side.
        String[] asked = {"portrait", "sensor", "landscape"};
        int[] want = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        for (int i = 0; i < asked.length; i++) {
            ok("setOrientation", "{\"orientation\":\"" + asked[i] + "\"}");
            assertEquals(want[i], app.activity.getRequestedOrientation());
        }

        // The decor view is dimmed first so the check can see minimizeApp bring it back to full
        // opacity.
        app.activity.getWindow().getDecorView().setAlpha(0.35f);
        ok("minimizeApp", "{}");
        assertEquals(1f, app.activity.getWindow().getDecorView().getAlpha(), 0f);

        ok("quitApp", "{}");
        app.await(app.activity::isFinishing, 5000, "the app finishing");   // answered first, then finished
    }

    @Test
    public void linksSharingAndSystemScreensStartTheRightActivities() throws Exception {
        // Both schemes open as ACTION_VIEW with the URL passed through unchanged.
        for (String url : new String[]{"https://example.org/a", "market://details?id=x"}) {
            ok("openExternal", "{\"url\":\"" + url + "\"}");
            Intent view = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        assertEquals("no-url", error("openExternal", "{}"));
        assertEquals("bad-scheme", error("openExternal", "{\"url\":\"ftp://example.org\"}"));

        // EXTRA_TEXT joins text and url with a newline and leaves the title out. The send intent
        // arrives wrapped in a chooser.
        ok("share", "{\"text\":\"稿子\",\"url\":\"https://example.org\",\"title\":\"分享\"}");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("稿子\nhttps://example.org", send.getStringExtra(Intent.EXTRA_TEXT));

        // installChannel must report the installer package set here, and getAndroidId the value
        // stored in Settings.Secure.
        shadowOf(app.activity.getPackageManager()).setInstallSourceInfo(app.activity.getPackageName(), "com.store", "com.store");
        assertEquals("com.store", ok("installChannel", "{}").getString("installer"));
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", ok("getAndroidId", "{}").getString("value"));

        ok("openBatterySettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

        // Overlay settings: the standard screen, then the maker's screens in order, then app details.
        ShadowSettings.setCanDrawOverlays(false);
        ShadowBuild.setManufacturer("Xiaomi");
        // With activity checking on, starting an intent that no registered activity resolves
        // throws. The standard overlay screen is not registered here, so only the component
        // registered below can be started.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        ComponentName miui = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(miui);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(miui,
                new android.content.IntentFilter("miui.intent.action.APP_PERM_EDITOR"));
        // The started component must be the registered one with the matching action, which shows
        // the plugin moved past the standard screen to it.
        ok("requestOverlay", "{}");
        assertEquals(miui, shadowOf(app.activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void filesGoToDownloadsAndMoviesThroughMediaStore() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the plugin's content resolver calls to
        // this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        byte[] data = "{\"scripts\":[\"稿子\"]}".getBytes("UTF-8");
        String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
        // Each answer is the collection folder, the app folder and the given name. Rows are kept
        // in call order, so index 0 is the file and index 1 the video.
        assertEquals("Download/AI提词器/b.json", ok("saveFile", "{\"data\":\"" + b64 + "\",\"name\":\"b.json\"}").getString("path"));
        assertEquals("Movies/AI提词器/v.webm", ok("saveVideo", "{\"data\":\"" + b64 + "\",\"name\":\"v.webm\"}").getString("path"));
        assertEquals(2, media.rows.size());
        assertEquals("Download/AI提词器", media.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Movies/AI提词器", media.rows.get(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING back at 0 shows the row was updated after the write. The bytes on disk must
        // equal the decoded payload exactly.
        for (int i = 0; i < 2; i++) {
            assertEquals(Integer.valueOf(0), media.rows.get(i).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            assertArrayEquals(data, Files.readAllBytes(media.files.get(i).toPath()));
        }
        // An empty data string and a missing one both answer no-data.
        assertEquals("no-data", error("saveFile", "{\"data\":\"\"}"));
        assertEquals("no-data", error("saveVideo", "{}"));
    }

    @Test
    public void textRoundTripsThroughTheClipboardFromThePageAndTheFloat() throws Exception {
        ok("writeClipboard", "{\"text\":\"第一句\"}");
        assertEquals("第一句", ok("readClipboard", "{}").getString("text"));

        // With overlays granted, show opens the floating window. Its web view, held in the
        // plugin's web field, exposes FloatShell.
        ShadowSettings.setCanDrawOverlays(true);
        ok("show", "{\"text\":\"t\"}");
        Object shell = AppHost.shadow(AppHost.field(app.plugin("PromptTools"), "web")).getJavascriptInterface("FloatShell");
        // The floating window reads what the page wrote, and the page then reads what the floating
        // window copied.
        assertEquals("第一句", AppHost.invokeJs(shell, "getClipboard"));
        AppHost.invokeJs(shell, "copyToClipboard", "第二句");
        assertEquals("第二句", ok("readClipboard", "{}").getString("text"));
    }

    /** The device's media store: rows and their files (test code). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Parallel lists: the row at index i owns the file at index i, and i is the id appended to
         * that row's uri.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Stores a copy of the values, so later changes made by the caller do not reach the row.
         * Files are named media-1, media-2 and so on, while the returned id is 0-based
         * (rows.size() − 1).
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            files.add(new File(getContext().getCacheDir(), "media-" + rows.size()));
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        /**
         * Merges the new values into the row the id names, for example IS_PENDING set to 0 after
         * the write. The where clause is ignored and one row is always reported.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            rows.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        /**
         * Opens the row's file in the requested mode. Per parseMode, "w" creates and truncates the
         * file, so the first write works on a file that does not exist yet.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Queries get an empty cursor with no columns. Type lookups answer null and deletes remove
         * nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[0]); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }
}
