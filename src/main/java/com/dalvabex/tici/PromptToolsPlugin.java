package com.dalvabex.tici;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// PromptToolsPlugin：工具函数 + 托管提词悬浮窗。
//   - show(text, title, styles): 显示提词悬浮窗；styles 是 JSON 字符串
//   - hide(): 关闭悬浮窗
//   - update(text, title, styles): 热更新内容（不重建窗口）
//   - openExternal(url): 系统浏览器打开（http/https/market）

@CapacitorPlugin(name = "PromptTools")
public class PromptToolsPlugin extends Plugin {

    /**
     * Grip alpha while it is visible but not being dragged; setGripActive raises it to 1 during a
     * touch, and setDragGripVisible fades between this value and 0.
     */
    private static final float GRIP_IDLE_ALPHA = 0.76f;
    /**
     * After requestPermissions, the pending call is resolved with the current permission state if
     * no result has arrived within 25 seconds.
     */
    private static final long MIC_ASK_TIMEOUT = 25_000L;
    /**
     * One preferences file holds the window geometry keys w, h, x, y, sw, sh, orient and gv, the
     * diagnostic keys diag_step and diag_msg, and the mic_asked flag.
     */
    private static final String PREFS = "tici_float";
    /**
     * Permission results with any other request code are ignored by onActivityPermissionResult and
     * onMicPermissionResult.
     */
    public static final int REQ_MIC = 7711;

    /**
     * Second static handle to the live plugin, set in load() and cleared in handleOnDestroy; most
     * static entry points prefer InstanceStore.plugin and fall back to this, while onHostResume
     * reads only this one.
     */
    private static volatile PromptToolsPlugin sInstance = null;
    /**
     * Last value passed to barTheme, kept static so replayBarTheme can reapply it to an Activity
     * without any plugin call.
     */
    private static volatile boolean lastBarDark = false;
    // JS 侧同步返回键根页语义。默认 false。
    private static volatile boolean backAtRoot = false;
    // 捕获音量键模式（由 JS 同步）；默认关。
    private static volatile boolean keyCapture = false;

    private FrameLayout contentHost; // 内容容器：旋转 / 平移只作用于它
    /**
     * Registered together in registerDisplayListener; when both are non-null the listener is
     * already active, and unregisterDisplay clears both.
     */
    private DisplayManager.DisplayListener dispListener;
    private DisplayManager dispMgr;
    /**
     * The grip is a drawn DragGripView over the page; the strip is an invisible touch area that
     * moves the window through DragMoveListener.
     */
    private View dragGrip;
    private View dragStrip;
    /**
     * Window geometry captured by FloatShell.beginEdit and put back by endEdit; the four values
     * only mean something while editExpanded is true.
     */
    private int editSavedH;
    private int editSavedW;
    private int editSavedX;
    private int editSavedY;
    /**
     * Created lazily by startTickLoop and reused across every later start and stop of the frame
     * loop.
     */
    private Choreographer.FrameCallback frameCb;
    /**
     * Last keyboard height sent to the page, in CSS px; hideKeyboard and endEdit reset it to 0 so
     * the next measurement is not swallowed by the 6-unit jitter threshold.
     */
    private int lastImeH;
    /**
     * Screen size at the last reflow; reflowForScreen compares new sizes against these to ignore
     * display events that change nothing.
     */
    private int lastSH;
    private int lastSW;
    /**
     * Layout params of the overlay window; every move, resize and mode change edits this object
     * and then pushes it with safeUpdate. It is null whenever no overlay is attached.
     */
    private WindowManager.LayoutParams lp;
    /**
     * The 62dp ball shown in place of the content while the window is minimized.
     */
    private TextView miniLabel;
    private OrientationEventListener orientListener;
    /**
     * The one JS call waiting for a microphone permission outcome; whichever path takes it first
     * sets it to null, so later callbacks find nothing to resolve.
     */
    private PluginCall pendingMicCall;
    private View phPane;             // 占位面板；页面就绪后淡出移除
    /**
     * Opened lazily by whichever method needs it first.
     */
    private SharedPreferences prefs;
    private View resizeCorner;
    private FrameLayout root;        // 容器（占位 + webview + 拖拽条 + 缩放角）
    private WebView web;
    /**
     * Wrapper around the Activity used as the WebView's context; destroyQuietly rebases it onto
     * the plugin context before dropping it.
     */
    private MutableContextWrapper webCtx;
    /**
     * Window size in px mirrored from lp; in fullscreen or edit mode, where lp holds MATCH_PARENT,
     * these hold the screen size instead.
     */
    private int winH;
    private int winW;
    private WindowManager wm;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * -1 follows the sensor, 0 forces portrait, 1 forces landscape; set by setOrientation while
     * the overlay is showing and reset by removeOverlay.
     */
    private int forcedOrient = -1;
    /**
     * Debounce state for sensor orientation: the candidate orientation (0 or 1) and the time it
     * first appeared.
     */
    private int pendingLand = -1;
    private long pendingLandSince = 0;
    /**
     * Rotation applied to contentHost in landscape, 90 or 270 as derived from the sensor quadrant;
     * 0 means not yet known, and applyContentRotation then uses 90.
     */
    private float contentRotDeg = 0f;
    /**
     * Becomes true once the page reports ready or the 2.6 s fallback after a page load fires;
     * until then the grip stays hidden.
     */
    private boolean gripArmed = false;
    /**
     * Set when the page starts speech through FloatShell, so closing the window or a renderer
     * crash stops it; volatile because JS interface calls arrive off the main thread.
     */
    private volatile boolean floatOwnsSpeech = false;
    /**
     * elapsedRealtime of the last renderer recovery; a second crash within 30 seconds of it is not
     * recovered.
     */
    private long lastFloatRendererRecover = 0;
    /**
     * The page's report of whether its own controls are hidden; the grip follows it.
     */
    private boolean chromeHidden = false;
    /**
     * Whether the frame loop should keep running; each doFrame checks it before doing work and
     * before re-posting.
     */
    private volatile boolean tickActive = false;
    /**
     * True from the end of show's build path until attachWeb finishes, so a show arriving in that
     * gap only refreshes the boot data.
     */
    private boolean webPending = false;
    // 页面已就绪：把手允许显示。
    private volatile boolean pageReady = false;
    /**
     * Placeholder fill taken from show's bg and bgAlpha; the alpha is kept within 0.1 to 1.
     */
    private String phBgHex = "#0B0E14";
    private float  phBgAlpha = 0.66f;
    /**
     * Window modes; saveGeometry skips both, so the stored geometry is always the normal floating
     * size.
     */
    private boolean minimized = false;
    private boolean fullscreen = false;
    private int lastLandscape = -1;  // 0=竖 1=横 -1 未知
    /**
     * Orientation the overlay was last laid out for, -1 until the first setWindowOrientation; once
     * set, isLandscapeNow trusts it over the display rotation.
     */
    private int landscapeNow = -1;
    /**
     * True between FloatShell.beginEdit and endEdit, while the window fills the screen for
     * editing.
     */
    private boolean editExpanded = false;
    /**
     * Last content received from show or update; it is re-sent on every page load, so a reloaded
     * or recreated page gets the current text. bootStyles holds a JSON array string.
     */
    private String bootText = "";
    private String bootTitle = "提词中";
    private String bootStyles = "[]";

    /**
     * Converts the keyboard inset from device px to CSS px by dividing by density and forwards it
     * to the page's __floatKb hook. Example: 840 px at density 2.625 gives 320; a following 843 px
     * gives 321, which differs by 1 and is skipped.
     */
    private void applyImeResize(final int imePx) {
        float dn = 1f;
        try { dn = getContext().getResources().getDisplayMetrics().density; } catch (Throwable ig) {}
        // Guards the division below against a zero or negative density.
        if (dn <= 0) dn = 1f;
        final int css = Math.max(0, Math.round(Math.max(0, imePx) / dn)); // px → CSS px
        // The comparison is against the last value actually forwarded, because lastImeH only
        // changes when a value is sent.
        if (Math.abs(css - lastImeH) < 6) return; // 微小抖动不重排
        lastImeH = css;
        // Posted to the main looper because evaluateJavascript has to run on the WebView's thread.
        mainHandler.post(() -> {
            try {
                if (web != null)
                    web.evaluateJavascript("window.__floatKb&&window.__floatKb(" + css + ")", null);
            } catch (Throwable ig) {
            }
        });
    }

    /**
     * Listens for window insets on root and passes the IME bottom inset on; below API 30 the
     * height is taken as 0, so the page only learns a keyboard height on 30 and above.
     */
    private void hookImeInsets() {
        try {
            if (root == null) return;
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                int ime = Build.VERSION.SDK_INT >= 30
                        ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
                applyImeResize(ime);
                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });
            // Forces an initial insets dispatch instead of waiting for the next layout change.
            ViewCompat.requestApplyInsets(root);
        } catch (Throwable ignore) {
        }
    }

    // 检测 SYSTEM_ALERT_WINDOW 权限
    private boolean canOverlay() {
        return Settings.canDrawOverlays(getContext());
    }

    /**
     * granted reflects the overlay permission; showing needs both root and web, so a window still
     * waiting for its WebView reports false.
     */
    @PluginMethod
    public void overlayState(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            ret.put("granted", canOverlay());
            ret.put("showing", root != null && web != null);
            call.resolve(ret);
        } catch (Throwable e) {
            call.reject("overlay-state-failed: " + describe(e));
        }
    }

    /**
     * The choice is stored even when there is no Activity so replayBarTheme can apply it later;
     * with an Activity the call resolves on the UI thread after applying. dark defaults to true.
     */
    @PluginMethod
    public void barTheme(PluginCall call) {
        final boolean dark = call.getBoolean("dark", true);
        lastBarDark = dark;
        final Activity act = getActivity();
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(() -> {
            applyBarTheme(act, dark);
            call.resolve();
        });
    }

    /**
     * Makes the status and navigation bars transparent; dark=true selects light icons (light
     * appearance off) for a dark background. Any failure is ignored.
     */
    static void applyBarTheme(final Activity act, final boolean dark) {
        try {
            Window w = act.getWindow(); // 透明 + 反色图标：{dark} 表示底色是否偏深
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(w, w.getDecorView());
            c.setAppearanceLightStatusBars(!dark);
            c.setAppearanceLightNavigationBars(!dark);
        } catch (Throwable ignore) {
        }
    }

    static void replayBarTheme(final Activity act) {
        applyBarTheme(act, lastBarDark);
    }

    /**
     * Toggles FLAG_KEEP_SCREEN_ON on the Activity window; the call resolves even when changing the
     * flag fails.
     */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        final boolean on = call.getBoolean("on", false);
        final Activity act = getActivity();
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(() -> {
            try {
                Window w = act.getWindow();
                if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable ignore) {}
            call.resolve();
        });
    }

    /**
     * Resolves before finishing so the reply reaches JS before the bridge goes away; finish() is
     * the fallback when finishAndRemoveTask throws.
     */
    @PluginMethod
    public void quitApp(PluginCall call) {
        final Activity act = getActivity();
        if (act == null) { call.resolve(); return; }
        call.resolve(); // 先回包再拆
        act.runOnUiThread(() -> {
            try { act.finishAndRemoveTask(); }
            catch (Throwable e) { try { act.finish(); } catch (Throwable ig) {} }
        });
    }

    @PluginMethod
    public void setBackRoot(PluginCall call) {
        // Boolean.TRUE.equals turns a null value into false.
        backAtRoot = Boolean.TRUE.equals(call.getBoolean("root", false));
        call.resolve();
    }

    /**
     * Static reader for native code outside the plugin instance.
     */
    public static boolean isBackAtRoot() { return backAtRoot; }

    @PluginMethod
    public void setKeyCapture(PluginCall call) {
        // Boolean.TRUE.equals turns a null value into false.
        keyCapture = Boolean.TRUE.equals(call.getBoolean("on", false));
        call.resolve();
    }

    public static boolean isKeyCaptureOn() { return keyCapture; }

    // 悬浮窗当前是否在屏；仅读不改。
    public static boolean isOverlayActive() {
        // Active means the window is attached (root and wm set), whether or not its WebView exists
        // yet.
        PromptToolsPlugin p = InstanceStore.plugin != null ? InstanceStore.plugin : sInstance;
        return p != null && p.root != null && p.wm != null;
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("no-url"); return; }
        if (!(url.startsWith("https://") || url.startsWith("http://") || url.startsWith("market://"))) {
            call.reject("bad-scheme");   // 只放行 http(s) 与应用商店
            return;
        }
        Activity act = getActivity();
        if (act == null) { call.reject("no-activity"); return; }
        act.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
                call.resolve();
            } catch (Exception e) {
                call.reject("open-failed: " + e.getMessage());
            }
        });
    }

    /**
     * The shared body is text, then a newline, then url, leaving out whichever is empty; for
     * example text "hi" and url "u" give "hi\nu". A non-empty title becomes both the subject and
     * the chooser title.
     */
    @PluginMethod
    public void share(PluginCall call) {
        final String url   = call.getString("url",   "");
        final String text  = call.getString("text",  "");
        final String title = call.getString("title", "");
        final Activity act = getActivity();
        if (act == null) { call.reject("no-activity"); return; }
        act.runOnUiThread(() -> {
            try {
                StringBuilder body = new StringBuilder();
                if (text != null && text.length() > 0) body.append(text);
                if (url  != null && url.length()  > 0) {
                    if (body.length() > 0) body.append('\n');
                    body.append(url);
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, body.toString());
                if (title != null && title.length() > 0) send.putExtra(Intent.EXTRA_SUBJECT, title);
                Intent chooser = Intent.createChooser(send,
                    (title == null || title.isEmpty()) ? "分享到" : title);
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(chooser);
                call.resolve();
            } catch (Exception e) {
                call.reject("share-failed: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the installer package name through getInstallSourceInfo on API 30+ and the deprecated
     * getInstallerPackageName below; a null result or any exception yields "".
     */
    @PluginMethod
    public void installChannel(PluginCall call) {
        JSObject ret = new JSObject();
        String installer = "";
        try {
            final Context ctx = getContext();
            final PackageManager pm = ctx != null ? ctx.getPackageManager() : null;
            if (pm != null && ctx != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
                } else {
                    @SuppressWarnings("deprecation")
                    String t = pm.getInstallerPackageName(ctx.getPackageName());
                    installer = t;
                }
            }
            if (installer == null) installer = "";
        } catch (Exception e) {
            installer = "";
        }
        ret.put("installer", installer);
        call.resolve(ret);
    }

    /**
     * data is Base64; the default name carries a timestamp. On API 29+ the file goes through
     * MediaStore Downloads into an app subfolder, otherwise straight into the public Download
     * directory.
     */
    @PluginMethod
    public void saveFile(PluginCall call) {
        final String data = call.getString("data");
        final String name = call.getString("name", "提词备份_" + System.currentTimeMillis() + ".json");
        final String mime = call.getString("mime", "application/json");
        if (data == null || data.isEmpty()) { call.reject("no-data"); return; }
        try {
            // Malformed Base64 throws IllegalArgumentException, which the outer catch turns into
            // save-failed.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            JSObject ret = new JSObject();
            if (Build.VERSION.SDK_INT >= 29) {
                // 29+：MediaStore.Downloads，免 WRITE 运行时权限
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AI提词器");
                // IS_PENDING=1 keeps the entry hidden from other apps while bytes are written; it
                // is set back to 0 below to publish the file.
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = getContext().getContentResolver()
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) { call.reject("media-store-null"); return; }
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                    if (os == null) { call.reject("open-stream-failed"); return; }
                    os.write(bytes);
                }
                cv.clear();
                cv.put(MediaStore.Downloads.IS_PENDING, 0);
                getContext().getContentResolver().update(uri, cv, null, null);
                // On 29+ the returned path is the relative display path; on older levels it is the
                // absolute file path.
                ret.put("path", "Download/AI提词器/" + name);
            } else {
                // 28-：直接写 Download
                File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "AI提词器");
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
                ret.put("path", f.getAbsolutePath());
            }
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("save-failed: " + e.getMessage());
        }
    }

    /**
     * Returns the last step and message written by diag(), or -1 and "" when preferences cannot be
     * opened.
     */
    @PluginMethod
    public void floatDiag(PluginCall call) {
        try {
            final Context ctx = getContext();
            if (prefs == null && ctx != null) prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSObject ret = new JSObject();
            ret.put("step", prefs != null ? prefs.getInt("diag_step", -1) : -1);
            ret.put("msg", prefs != null ? prefs.getString("diag_msg", "") : "");
            ret.put("showing", root != null);
            call.resolve(ret);
        } catch (Throwable e) {
            call.reject("diag-failed: " + describe(e));
        }
    }

    /**
     * Opens settings only when the permission is missing and always resolves, even on failure, so
     * JS has to check the result again with overlayState.
     */
    @PluginMethod
    public void requestOverlay(PluginCall call) {
        try {
            if (!canOverlay()) openOverlaySettings();
            call.resolve();
        } catch (Throwable e) {
            call.resolve();
        }
    }

    /**
     * Builds an ordered list of candidate screens: the standard overlay-permission page first,
     * then manufacturer-specific pages chosen from substrings of Build.MANUFACTURER and
     * Build.BRAND, and the app details page last.
     */
    private void openOverlaySettings() {
        final String pkg = getContext().getPackageName();
        final String manu = (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER.toLowerCase();
        final String brand = (Build.BRAND != null ? Build.BRAND : "").toLowerCase();

        List<Intent> list = new ArrayList<>();
        list.add(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + pkg)));

        // Each flag is a lowercase substring match, so one device can add several vendor groups to
        // the list.
        boolean xiaomi = manu.contains("xiaomi") || brand.contains("xiaomi")
            || brand.contains("redmi") || brand.contains("poco");
        boolean huawei = manu.contains("huawei") || brand.contains("huawei") || brand.contains("honor");
        boolean oppo   = manu.contains("oppo") || brand.contains("oppo")
            || brand.contains("realme") || brand.contains("oneplus");
        boolean vivo   = manu.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo");

        if (xiaomi) {
            list.add(new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity")
                .putExtra("extra_pkgname", pkg));
            list.add(new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                .putExtra("extra_pkgname", pkg));
        }
        if (huawei) {
            list.add(new Intent().setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
        }
        if (oppo) {
            list.add(new Intent().setClassName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"));
            list.add(new Intent().setClassName("com.coloros.safecenter",
                "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"));
            list.add(new Intent().setClassName("com.oppo.safe",
                "com.oppo.safe.permission.floatwindow.FloatWindowListActivity"));
        }
        if (vivo) {
            list.add(new Intent().setClassName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.FloatWindowActivity"));
            list.add(new Intent().setClassName("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager"));
        }
        list.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));

        // startActivity throws when the target is absent, so the loop moves to the next candidate;
        // the first one that launches ends it, which means vendor pages are only tried when the
        // standard action fails.
        for (Intent it : list) {
            try {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(it);
                return;
            } catch (Exception ignore) { /* 试下一个 */ }
        }
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // 直开"忽略电池优化"系统页；失败则回报错误
        try {
            // Opens the system list of battery-optimization exemptions; the call is rejected with
            // the exception message when no screen handles the action.
            Intent it = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            call.resolve();
        } catch (Exception e) {
            call.reject("no-battery-settings: " + e.getMessage());
        }
    }

    // 本机 ANDROID_ID；取不到时返回空串。
    @PluginMethod
    public void getAndroidId(PluginCall call) {
        // Any exception is answered with an empty value rather than a rejection.
        try {
            String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            JSObject ret = new JSObject();
            ret.put("value", id == null ? "" : id);
            call.resolve(ret);
        } catch (Exception e) {
            JSObject ret = new JSObject();
            ret.put("value", "");
            call.resolve(ret);
        }
    }

    /**
     * Runs only on the main thread and re-posts itself otherwise. The boot fields are refreshed
     * before a path is chosen, so every path ends with the page seeing the latest text, title and
     * styles.
     */
    @PluginMethod
    public void show(final PluginCall call) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> show(call));
            return;
        }

        // Must run before diag(1) below, which overwrites the stored step from the previous
        // attempt.
        reportLastDiag();
        try {
            diag(1, "收到启动请求");
            if (!canOverlay()) {
                call.reject("no-overlay-permission");
                return;
            }
            String t = call.getString("text", "");
            bootText = (t == null) ? "" : t;

            String ti = call.getString("title", "提词中");
            // A missing title falls back to the default, but an explicit null becomes "".
            bootTitle = (ti != null) ? ti : "";

            String st = call.getString("styles");
            bootStyles = (st == null) ? "[]" : st;

            String bgHex = call.getString("bg", "#0B0E14");
            // A value without a leading # is ignored and the previous colour is kept; unparsable
            // values are handled later in phFill.
            if (bgHex != null && bgHex.startsWith("#")) phBgHex = bgHex;
            Double ba = call.getDouble("bgAlpha", 0.66);
            // Example: bgAlpha 1.5 becomes 1 and 0.05 becomes 0.1.
            phBgAlpha = Math.max(0.1f, Math.min(1f, ba == null ? 0.66f : ba.floatValue()));

            // 路径 A：overlay + web 都还在 → 纯热更新，不重 add、不重 loadUrl。
            if (root != null && web != null) {
                injectBoot();
                call.resolve();
                return;
            }
            // 路径 B：overlay 已 add 但 web 还没附（异步）
            if (root != null && webPending) {
                // web is still null here, so injectBoot returns at once; the new content reaches
                // the page through onPageFinished once attachWeb has loaded it.
                injectBoot();
                call.resolve();
                return;
            }
            // 路径 C：overlay 在但 web 没有，兜底重建
            if (root != null && web == null) {
                removeOverlay();
            }
            // 路径 D（首次 / 重建）
            buildOverlay();
            call.resolve();
            webPending = true;
            mainHandler.post(this::attachWeb);
        } catch (Throwable e) {
            Log.e("tici-float", "show failed", e);
            // Tears down whatever part of the overlay was built before the failure.
            destroyQuietly();
            try { call.reject("show-failed: " + describe(e)); } catch (Throwable ignore) {}
        }
    }

    /**
     * Moves the task to the back and undoes the decor scaling and alpha that restoreMainUi may
     * have applied.
     */
    @PluginMethod
    public void minimizeApp(final PluginCall call) {
        final Activity act = getActivity();
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(() -> {
            try { act.moveTaskToBack(true); } catch (Throwable ignore) {}
            resetMainDecor(act);
            call.resolve();
        });
    }

    @PluginMethod
    public void splashOut(final PluginCall call) {
        try {
            Activity act = getActivity();
            // Only a MainActivity host handles splashOut; any other case resolves without doing
            // anything.
            if (act instanceof MainActivity) ((MainActivity) act).splashOut();
        } catch (Throwable ignore) {}
        call.resolve();
    }

    /**
     * Makes the overlay invisible and untouchable so a system dialog is not covered;
     * showOverlayAfterSystem undoes both. Both return without a window.
     */
    private void hideOverlayForSystem() {
        if (root == null || lp == null) return;
        try { lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; root.setVisibility(View.GONE); safeUpdate(); } catch (Throwable ig) {}
    }

    private void showOverlayAfterSystem() {
        if (root == null || lp == null) return;
        try { lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; root.setVisibility(View.VISIBLE); safeUpdate(); } catch (Throwable ig) {}
    }

    @PluginMethod
    public void setOverlayVisible(final PluginCall call) {
        // Only an explicit false hides the overlay; a missing or null value shows it.
        Boolean v = call.getBoolean("visible", true);
        if (v != null && !v) hideOverlayForSystem();
        else showOverlayAfterSystem();
        call.resolve();
    }

    /**
     * Undoes restoreMainUi's scale and alpha and restores MainActivity.savedWindowBg, clearing
     * that field so it is applied once.
     */
    private void resetMainDecor(final Activity act) {
        try {
            View decor = act.getWindow().getDecorView();
            decor.setScaleX(1f); decor.setScaleY(1f); decor.setAlpha(1f);
            if (MainActivity.savedWindowBg != null) {
                decor.setBackground(MainActivity.savedWindowBg);
                MainActivity.savedWindowBg = null;
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Logs the step and commits it synchronously so it survives a crash in the step that follows.
     * Steps used here: 1 request received, 2 before addView, 3 after, 4 before the WebView, 0 done
     * or closed.
     */
    private void diag(int step, String msg) {
        try {
            Log.e("tici-float", "step" + step + ": " + msg);
            final Context ctx = getContext();
            if (prefs == null && ctx != null)
                prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null)
                prefs.edit().putInt("diag_step", step).putString("diag_msg", msg).commit();
        } catch (Throwable ignore) {}
    }

    /**
     * Reads the step left by the previous attempt; a value of 1 to 4 means that attempt never
     * reached the step-0 write.
     */
    private void reportLastDiag() {
        try {
            final Context ctx = getContext();
            if (prefs == null && ctx != null)
                prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs == null) return;
            int s = prefs.getInt("diag_step", 0);
            String m = prefs.getString("diag_msg", "");
            // 成功路径写回 step=0；读到 1~4 说明上次中断在这一步。
            if (s >= 1 && s <= 4)
                Log.e("tici-float", "last diag: step" + s + " " + m);
        } catch (Throwable ignore) {}
    }

    /**
     * Example: an IllegalStateException with message "x" gives "IllegalStateException/x"; with a
     * null or empty message only the simple class name is returned.
     */
    private static String describe(Throwable e) {
        if (e == null) return "unknown";
        String m = e.getMessage();
        String n = e.getClass().getSimpleName();
        return (m == null || m.isEmpty()) ? n : (n + "/" + m);
    }

    // 把语音识别事件转发给悬浮窗页面。
    private void registerSpeechSink() {
        // The JSON text is pasted verbatim as the hook argument, so the sink must pass a valid JS
        // literal. web is read when each event is delivered, so events arriving after teardown are
        // dropped.
        try {
            SpeechRecognitionPlugin.setFloatEventSink(json ->
                mainHandler.post(() -> {
                    final WebView v = web;
                    if (v == null) return;
                    try {
                        v.evaluateJavascript(
                            "window.__floatSpeechEvent&&window.__floatSpeechEvent(" + json + ")",
                            null);
                    } catch (Throwable ignore) {}
                })
            );
        } catch (Throwable ignore) {}
    }

    /**
     * Stops speech only when the page started it, but always closes the prewarmed cloud session
     * and detaches the sink.
     */
    private void releaseFloatSpeech() {
        // 窗口关闭：停麦、关预热的云端会话、收回 sink。
        if (floatOwnsSpeech) {
            floatOwnsSpeech = false;
            try { SpeechRecognitionPlugin.floatStop(); } catch (Throwable ignore) {}
        }
        try { SpeechRecognitionPlugin.closePrewarmCloud(); } catch (Throwable ignore) {}
        try { SpeechRecognitionPlugin.setFloatEventSink(null); } catch (Throwable ignore) {}
    }

    /**
     * Teardown for a failed show; unlike removeOverlay it does not save geometry, reset
     * orientation state or bring the main UI back.
     */
    private void destroyQuietly() {
        // 先收听写 sink，再拆 WebView：避免 sink 回调命中已销毁的 web。
        releaseFloatSpeech();
        try { if (root != null && wm != null) wm.removeView(root); } catch (Throwable ignore) {}
        try {
            if (web != null) {
                web.stopLoading();
                web.removeAllViews();
                web.destroy();
            }
        } catch (Throwable ignore) {}
        // Rebases the wrapper onto the plugin context so it no longer refers to the Activity.
        if (webCtx != null) {
            try { webCtx.setBaseContext(getContext()); } catch (Throwable ignore) {}
            webCtx = null;
        }
        tickActive = false;
        stopTickLoop();
        chromeHidden = false;
        unregisterDisplay();
        OverlayMicService.release(getContext());
        try { if (orientListener != null) orientListener.disable(); } catch (Throwable ignore) {}
        orientListener = null;
        root = null; web = null; phPane = null;
        webPending = false; lp = null;
        dragStrip = null; dragGrip = null; resizeCorner = null;
        miniLabel = null; minimized = false; fullscreen = false; editExpanded = false;
    }

    /**
     * Calls __floatBoot without an existence check, so it relies on the page script being loaded.
     */
    private void injectBoot() {
        if (web == null) return;
        web.evaluateJavascript("__floatBoot(" + jsPayload(bootText, bootTitle) + ");", null);
    }

    /**
     * Builds {text, title, styles}; styles is parsed from bootStyles and replaced by [] when it is
     * empty or invalid, for example "oops" gives []. JSONObject escapes the strings, so the result
     * can be pasted directly as a JS object literal.
     */
    private String jsPayload(String text, String title) {
        try {
            JSONObject o = new JSONObject();
            o.put("text",  text  == null ? "" : text);
            o.put("title", title == null ? "" : title);
            JSONArray arr;
            try {
                arr = new JSONArray(bootStyles == null || bootStyles.length() == 0
                    ? "[]" : bootStyles);
            } catch (Exception e) { arr = new JSONArray(); }
            o.put("styles", arr);
            return o.toString();
        } catch (Exception e) {
            // Used only when building the object itself fails.
            return "{\"text\":\"\",\"title\":\"\",\"styles\":[]}";
        }
    }

    /**
     * Called on the main thread by show. It fetches the window manager, picks saved or default
     * geometry, adds the root window, lifts y below the real status bar, fades in, registers the
     * listeners and then adds the child controls.
     */
    private void buildOverlay() throws Exception {
        Context ctx = getContext();
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) throw new Exception("window-manager-unavailable");
        if (prefs == null) prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        OverlayMicService.ensure(ctx);

        // 几何版本过旧或方向与上次保存不一致时，改用默认几何。
        boolean newGeo = prefs.getInt("gv", 0) < 4;
        boolean land0 = isLandscapeNow();
        // The -2 default never equals 0 or 1, so a missing saved orientation also forces defaults.
        if (!newGeo && prefs.getInt("orient", -2) != (land0 ? 1 : 0)) newGeo = true;

        int[] geo = defaultGeo(land0);
        winW = geo[0]; winH = geo[1]; int defX = geo[2]; int defY = geo[3];

        if (!newGeo) {
            // Saved size is kept between 160x130 dp and the screen; clampSize lowers that minimum
            // when the screen is smaller than it.
            winW = clampSize(prefs.getInt("w", winW), dp(160), screenW());
            winH = clampSize(prefs.getInt("h", winH), dp(130), screenH());
            // x stays within [0, screenW - w] and y within [status-bar floor, screenH - h], so a
            // stale position cannot put the window off screen.
            defX = clampI(prefs.getInt("x", defX), 0, Math.max(0, limXpx(winW, winH)));
            defY = clampI(prefs.getInt("y", defY), minTopY(winH), Math.max(0, limYpx(winW, winH)));
        }

        // O+ 用 TYPE_APPLICATION_OVERLAY，之前用 TYPE_PHONE
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;

        // NOT_FOCUSABLE lets keys and the IME go to whatever is behind the overlay; showKeyboard
        // clears it temporarily. LAYOUT_NO_LIMITS and LAYOUT_IN_SCREEN let the window be placed in
        // the status-bar area.
        lp = new WindowManager.LayoutParams(
            winW, winH, type,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        // With top|start gravity lp.x and lp.y are offsets from the top-left corner, which the
        // drag and clamp arithmetic assumes.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = defX;
        lp.y = defY;
        if (newGeo) {
            prefs.edit().putInt("gv", 4).putInt("orient", land0 ? 1 : 0).apply();
        }
        lp.windowAnimations = 0;   // 显隐动画由 view 动画接管
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        // The window asks for a sensor-independent orientation; landscape is emulated by rotating
        // contentHost in applyContentRotation.
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

        root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.TRANSPARENT);

        contentHost = new FrameLayout(ctx);
        contentHost.setBackgroundColor(Color.TRANSPARENT);
        root.addView(contentHost, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Applied before addView so the first frame already has the content rotated in landscape.
        applyContentRotation();

        diag(2, "准备挂窗口");
        try {
            wm.addView(root, lp);
        } catch (Throwable e) {
            // root is cleared so show's error path and later calls see no window.
            root = null;
            throw new Exception("add-view-failed: " + describe(e));
        }
        diag(3, "窗口已挂上");
        // 挂上后按真实状态栏高度抬起 y 下限。
        try {
            // Before attachment root had no insets, so minTopY used the resource or 24dp fallback;
            // now the real top inset is available.
            int realMin = minTopY(winH);
            if (realMin > lp.y) {
                lp.y = clampI(lp.y, realMin, Math.max(0, limYpx(winW, winH)));
                wm.updateViewLayout(root, lp);
            }
        } catch (Throwable ig) {}

        // 短暂淡入 + 放大显示。
        try {
            root.setAlpha(0f);
            root.setScaleX(0.96f);
            root.setScaleY(0.96f);
            root.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .start();
        } catch (Throwable ignore) { /* 动画不可用就静置，不影响功能 */ }

        // Baseline for reflowForScreen and for orientation tracking.
        lastSW = screenW(); lastSH = screenH();
        lastLandscape = isLandscapeNow() ? 1 : 0;
        registerDisplayListener();
        registerOrientationListener();
        hookImeInsets();

        // 占位面板：页面就绪前显示底色，就绪后淡出移除。
        phPane = new View(ctx);
        try {
            GradientDrawable pbg = new GradientDrawable();
            pbg.setShape(GradientDrawable.RECTANGLE);
            pbg.setCornerRadius(dp(16));
            pbg.setColor(phFill());
            phPane.setBackground(pbg);
        } catch (Throwable ig) {}
        contentHost.addView(phPane, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Order of adding sets the z-order: placeholder, strip, grip, corner, then the ball on
        // top; attachWeb later inserts the WebView at index 0 beneath all of them.
        contentHost.addView(buildDragStrip(ctx));
        contentHost.addView(buildDragGrip(ctx));
        contentHost.addView(buildResizeCorner(ctx));

        // 最小化球：62dp 的 "≡/提词" 触控区。
        miniLabel = buildMiniLabel(ctx);
        contentHost.addView(miniLabel);

        diag(3, "窗口已挂上");
    }

    /**
     * Keeps the RGB of phBgHex, or of the default when it fails to parse, and replaces alpha;
     * example: 0.66 gives round(168.3) = 168.
     */
    private int phFill() {
        int c; try { c = Color.parseColor(phBgHex); } catch (Throwable e) { c = Color.parseColor("#0B0E14"); }
        int a = Math.round(phBgAlpha * 255f);
        return Color.argb(a, Color.red(c), Color.green(c), Color.blue(c));
    }

    private void dropPlaceholder() {
        // phPane is cleared before animating, so when both ready() and the 2.6 s fallback call
        // this, only the first one fades the view out.
        final View ph = phPane;
        phPane = null;
        if (ph == null) return; // 已移除过
        try {
            if (root == null) return;
            ph.animate().alpha(0f).setDuration(160).withEndAction(() -> {
                try { if (contentHost != null) contentHost.removeView(ph); } catch (Throwable ig) {}
            }).start();
        } catch (Throwable ig) { try { if (contentHost != null) contentHost.removeView(ph); } catch (Throwable ig2) {} }
    }

    /**
     * Posted by show and called again by renderer recovery. It returns when the window is gone or
     * a WebView already exists, otherwise creates the WebView beneath the controls, loads the page
     * from the asset loader's origin and then hooks up the speech sink.
     */
    private void attachWeb() {
        if (root == null || web != null) {
            webPending = false;
            return;
        }
        final Context ctx = getContext();
        if (ctx == null) {
            webPending = false;
            return;
        }
        try {
            diag(4, "准备建页面容器");
            pageReady = false;
            gripArmed = false;
            web = createWebView(ctx);
            contentHost.addView(web, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            webPending = false;
            // Served by the asset loader's localhost domain, not the network; float=1 is passed to
            // the page as a query parameter.
            web.loadUrl("https://localhost/index.html?float=1");
            registerSpeechSink();
            OverlayMicService.ensure(ctx);
            diag(0, "启动完成");
        } catch (Throwable e) {
            webPending = false;
            Log.e("tici-float", "webview-create-failed", e);
            // web stays null, so the window remains with the native error card and a later show
            // takes path C to rebuild it.
            web = null;
            // WebView 创建失败：显示原生错误卡片兜底
            showNativeError("页面容器创建失败：" + describe(e));
        }
    }

    /**
     * 优先用 Activity 包装的 Context 创建 WebView，拿不到可用 Activity 时退回传入的 Context。
     */
    private Context webViewContext(Context appCtx) {
        // The wrapper is kept in webCtx so destroyQuietly can later point it away from the
        // Activity.
        try {
            Activity a = getActivity();
            if (a != null && !a.isFinishing() && !a.isDestroyed()) {
                webCtx = new MutableContextWrapper(a);
                return webCtx;
            }
        } catch (Throwable ignore) {}
        return appCtx;
    }

    /** 悬浮窗 webview：从 assets/public 提供页面，只放行 localhost。 */
    private WebView createWebView(Context ctx) {
        // Every path under "/" maps to assets/public/<path>, with an empty path becoming
        // index.html; returning null when the asset cannot be opened leaves the request unanswered
        // by this handler.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
            .setDomain("localhost")
            .addPathHandler("/", path -> {
                // 统一剥掉前导斜杠，空路径回落到 index.html。
                try {
                    String p = (path == null) ? "" : path;
                    if (p.startsWith("/")) p = p.substring(1);
                    if (p.isEmpty()) p = "index.html";
                    // open throws when the asset is missing, which lands in the catch and logs the
                    // path.
                    InputStream is = ctx.getAssets().open("public/" + p);
                    return new WebResourceResponse(guessMime(p), null, is);
                } catch (Throwable e) {
                    Log.w("tici-float", "asset miss: " + path);
                    return null;
                }
            })
            .build();

        WebView w = new WebView(webViewContext(ctx));
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets page media start without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        // File access is off; page content comes only through the asset loader.
        s.setAllowFileAccess(false);
        s.setSupportZoom(false);
        s.setLoadWithOverviewMode(false);

        w.setBackgroundColor(Color.TRANSPARENT);

        // 可聚焦，页面内输入框才能拿到输入法。
        w.setFocusable(true);
        w.setFocusableInTouchMode(true);

        // FloatShell methods are called from JS on a WebView background thread, which is why most
        // of them post to mainHandler.
        w.addJavascriptInterface(new FloatShell(), "FloatShell");

        w.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Every request passes through the loader; requests it has no handler for get null
                // and are loaded by the WebView as usual.
                return assetLoader.shouldInterceptRequest(req.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // 只放行 localhost，其余一律拦。
                String host = req.getUrl().getHost();
                // Returning true cancels navigation to any host other than localhost.
                return !"localhost".equals(host);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Runs after every load, including the new page after a renderer crash, so the
                // page always gets the latest boot text.
                v.evaluateJavascript("__floatBoot(" + jsPayload(bootText, bootTitle) + ");", null);
                // 兜底：页面迟迟不发 ready 时也移除占位、放开把手。
                mainHandler.postDelayed(() -> {
                    if (!pageReady) { gripArmed = true; dropPlaceholder(); syncGripVisibility(); }
                }, 2600);
                // 检查 data-ready，初始化未完成时让页面报错。
                mainHandler.postDelayed(() -> {
                    // Runs 3 s after each load; the returned flag is not read here, the page
                    // itself reports the failure through __floatError.
                    try {
                        v.evaluateJavascript(
                            "(function(){var ok=!!(document.documentElement&&"
                            + "document.documentElement.dataset.ready==='1');"
                            + "if(!ok&&window.__floatError){"
                            + "window.__floatError('页面初始化未完成：'+(location.href||''));}"
                            + "return ok;})()", null);
                    } catch (Throwable ig) {}
                }, 3000);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Also fires for failing subresources, so one page load can push several messages.
                String info = (err != null) ? String.valueOf(err.getDescription()) : "";
                Log.e("tici-float", "page error: " + req.getUrl() + " " + info);
                reportPageError("资源加载失败：" + req.getUrl() + " " + info);
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
                Log.e("tici-float", "http error: " + req.getUrl() + " -> " + resp.getStatusCode());
                reportPageError("HTTP " + resp.getStatusCode() + "：" + req.getUrl());
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                Log.w("tici-float", "ssl error rejected: " + (e != null ? e.getUrl() : ""));
                // Certificate errors are always cancelled, never proceeded with.
                h.cancel();
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                Log.e("tici-float", "render process gone");
                final long now = SystemClock.elapsedRealtime();
                if (now - lastFloatRendererRecover > 30_000L && web != null) {
                    lastFloatRendererRecover = now;
                    mainHandler.post(() -> {
                        try {
                            if (web == null) return;
                            // 旧页面的听写会话不再可信，先停掉。
                            if (floatOwnsSpeech) {
                                floatOwnsSpeech = false;
                                try { SpeechRecognitionPlugin.floatStop(); } catch (Throwable ignore) {}
                            }
                            pageReady = false;
                            gripArmed = false;
                            // A WebView whose renderer is gone can't load again: a fresh one
                            // takes its place.
                            WebView dead = web;
                            web = null;
                            contentHost.removeView(dead);
                            dead.destroy();
                            // web is null at this point, so attachWeb builds and loads a fresh
                            // WebView in the same window.
                            attachWeb();
                            Log.w("tici-float", "float renderer recovered by a new WebView");
                        } catch (Throwable ig) {
                            reportPageError("悬浮窗页面自愈失败，请关闭悬浮窗后重新打开");
                        }
                    });
                } else {
                    // 30 秒内再次崩溃：不再重载，只提示。
                    reportPageError("悬浮窗页面异常，请关闭悬浮窗后重新打开");
                }
                return true;
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                mainHandler.post(() -> {
                    try {
                        if (hasMicPermission()) request.grant(request.getResources());
                        else request.deny();
                    } catch (Exception ignore) {}
                });
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Log.d("tici-float", "js: " + m.message());
                // Returning true suppresses the WebView's own console logging.
                return true;
            }
        });

        return w;
    }

    /** 把错误推到悬浮窗页面里展示（若 JS 已起得来）。 */
    private void reportPageError(final String msg) {
        // The message is JSON-quoted so quotes or newlines cannot break the script; nothing
        // happens once web is gone.
        mainHandler.post(() -> {
            try {
                if (web != null)
                    web.evaluateJavascript(
                        "if(window.__floatError){window.__floatError(" + JSONObject.quote(msg) + ");}",
                        null);
            } catch (Throwable ig) {}
        });
    }

    /** WebView 起不来时，在浮窗区域显示一个原生错误卡片兜底。 */
    private void showNativeError(final String msg) {
        // The card fills contentHost above the placeholder; the drag strip stays usable because it
        // was added earlier and the card has no touch handling of its own.
        if (root == null) return;
        try {
            TextView t = new TextView(getContext());
            t.setText("悬浮提词页面加载失败\n" + msg + "\n\n可拖动标题条移动，关闭后请改用「提词板」");
            t.setTextColor(0xFFFCA5A5);
            t.setTextSize(13);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(18), dp(18), dp(18), dp(18));
            contentHost.addView(t, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Throwable ig) {}
    }

    // 顶部拖拽条：按住移动整个窗口。
    private View buildDragStrip(final Context ctx) {
        // Starts 26% of the screen wide and 36dp tall at the top centre; applyGripRow later moves
        // and resizes it to match the page's top bar.
        dragStrip = new View(ctx);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            Math.round(screenW() * 0.26f), dp(36), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dragStrip.setLayoutParams(p);
        dragStrip.setOnTouchListener(new DragMoveListener());
        return dragStrip;
    }

    private View buildDragGrip(final Context ctx) {
        // 20dp square, fully transparent until syncGripVisibility arms it, and hidden from
        // accessibility.
        dragGrip = new DragGripView(ctx);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            dp(20), dp(20), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        p.topMargin = dp(16);
        dragGrip.setLayoutParams(p);
        dragGrip.setAlpha(0f);
        dragGrip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return dragGrip;
    }

    private void applyGripTop(float cssCenterPx) {
        // Negative bounds tell applyGripRow to keep the strip centred at its current width.
        applyGripRow(cssCenterPx, -1f, -1f);
    }

    // 按页面顶栏位置（CSS px）对齐把手与拖拽条；给出左右边界时拖拽条占满该区间。
    private void applyGripRow(float cssCenterY, float cssLeft, float cssRight) {
        // Example at density 3 with cssCenterY 28: centre 84 px, grip top 84 - 30 = 54, strip top
        // 84 - 54 = 30; with bounds 40 and 300 the strip spans 120 to 900 px, width 780, above the
        // 56dp (168 px) minimum.
        try {
            Context c = getContext();
            if (c == null) return;
            float density = c.getResources().getDisplayMetrics().density;
            int centerPx = Math.round(cssCenterY * density);
            // A zero or negative centre is ignored, leaving the previous placement.
            if (centerPx <= 0) return;
            if (dragGrip != null) {
                ViewGroup.LayoutParams gl = dragGrip.getLayoutParams();
                if (gl instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) gl;
                    fp.topMargin = Math.max(0, centerPx - dp(20) / 2);
                    dragGrip.setLayoutParams(fp);
                }
            }
            if (dragStrip != null) {
                ViewGroup.LayoutParams sl = dragStrip.getLayoutParams();
                if (sl instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams fs = (FrameLayout.LayoutParams) sl;
                    fs.height = dp(36);
                    fs.topMargin = Math.max(0, centerPx - dp(36) / 2);
                    if (cssLeft >= 0f && cssRight > cssLeft) {
                        int leftPx = Math.round(cssLeft * density);
                        int rightPx = Math.round(cssRight * density);
                        fs.width = Math.max(dp(56), rightPx - leftPx);
                        fs.gravity = Gravity.TOP | Gravity.START;
                        fs.leftMargin = Math.max(0, leftPx);
                    } else {
                        fs.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        fs.leftMargin = 0;
                    }
                    dragStrip.setLayoutParams(fs);
                }
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Cancels any running animation so a quick press and release cannot leave a stale alpha;
     * active grows the grip by 15% and makes it opaque.
     */
    private void setGripActive(boolean active) {
        if (dragGrip == null) return;
        try {
            dragGrip.animate().cancel();
            dragGrip.animate().alpha(active ? 1f : GRIP_IDLE_ALPHA)
                .scaleX(active ? 1.15f : 1f).scaleY(active ? 1.15f : 1f)
                .setDuration(active ? 110 : 180).start();
        } catch (Throwable ignore) {
            dragGrip.setAlpha(active ? 1f : GRIP_IDLE_ALPHA);
        }
    }

    /**
     * Fades between the idle alpha and 0; falls back to setting alpha directly when animation
     * fails.
     */
    private void setDragGripVisible(boolean v) {
        if (dragGrip == null) return;
        try {
            dragGrip.animate().cancel();
            dragGrip.animate().alpha(v ? GRIP_IDLE_ALPHA : 0f).setDuration(150).start();
        } catch (Throwable ignore) {
            dragGrip.setAlpha(v ? GRIP_IDLE_ALPHA : 0f);
        }
    }

    /**
     * The grip is shown only when armed, not minimized and the page controls are visible.
     */
    private void syncGripVisibility() {
        if (!gripArmed) { setDragGripVisible(false); return; }   // 页面未就绪：不显示
        setDragGripVisible(!minimized && !chromeHidden);
    }

    /**
     * Asks the page to show its controls while the window is being dragged.
     */
    private void wakePageChrome() {
        if (web == null) return;
        try { web.evaluateJavascript("window.__floatWake&&window.__floatWake()", null); }
        catch (Throwable ignore) {}
    }

    // 逐帧驱动 __floatFrame：仅在 JS 请求时通过 Choreographer 运行。
    private void setTickActiveInternal(boolean on) {
        // The early return needs frameCb to exist, so the very first "on" still starts the loop
        // even if tickActive was already true.
        if (on == tickActive && frameCb != null) return;
        tickActive = on;
        if (!on) { stopTickLoop(); return; }
        startTickLoop();
    }

    /**
     * The callback re-posts itself every frame while tickActive is true; removing before posting
     * keeps a second start from queuing the same callback twice. Nothing starts without a WebView.
     */
    private void startTickLoop() {
        if (!tickActive || web == null) return;
        if (frameCb == null) {
            frameCb = new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    if (!tickActive) return;
                    try {
                        final WebView v = web;
                        if (v != null) v.evaluateJavascript("window.__floatFrame&&window.__floatFrame()", null);
                    } catch (Throwable ignore) {}
                    if (tickActive) Choreographer.getInstance().postFrameCallback(this);
                }
            };
        }
        try {
            Choreographer co = Choreographer.getInstance();
            co.removeFrameCallback(frameCb);
            co.postFrameCallback(frameCb);
        } catch (Throwable ignore) {}
    }

    private void stopTickLoop() {
        if (frameCb == null) return;
        try { Choreographer.getInstance().removeFrameCallback(frameCb); } catch (Throwable ignore) {}
    }

    // 右下角缩放：拖到接近全屏松手即进入全屏。
    private View buildResizeCorner(final Context ctx) {
        // 46dp touch square in the bottom-right corner of contentHost.
        resizeCorner = new View(ctx);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
            dp(46), dp(46), Gravity.BOTTOM | Gravity.END);
        resizeCorner.setLayoutParams(p);
        resizeCorner.setBackgroundColor(Color.TRANSPARENT);
        resizeCorner.setClickable(true);
        resizeCorner.setFocusable(false);
        resizeCorner.setOnTouchListener(new View.OnTouchListener() {
            // Captured on ACTION_DOWN; every move is computed from these starting values rather
            // than accumulated deltas.
            float downX, downY; int startW, startH, startX, startY;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touching while fullscreen first swaps MATCH_PARENT for the real screen
                        // size so the drag starts from pixel numbers.
                        if (fullscreen) {
                            fullscreen = false;
                            lp.width = screenW(); lp.height = screenH();
                            lp.x = 0; lp.y = 0;
                            winW = lp.width; winH = lp.height;
                            syncGripVisibility();
                            safeUpdate();
                        }
                        downX = e.getRawX(); downY = e.getRawY();
                        startW = lp.width; startH = lp.height;
                        startX = lp.x; startY = lp.y;
                        hapticTick();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only a real UP, not CANCEL, snaps to fullscreen when both sides reach
                        // 95%; for a 1080x2400 screen that is 1026 and 2280 px. The geometry from
                        // before the drag is saved so leaving fullscreen restores it.
                        if (e.getActionMasked() == MotionEvent.ACTION_UP && !fullscreen
                                && lp.width >= screenW() * 0.95f && lp.height >= screenH() * 0.95f) {
                            saveGeometryOf(startW, startH, lp.x, lp.y);
                            fullscreen = true;
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            lp.x = 0; lp.y = 0;
                            winW = screenW(); winH = screenH();
                            syncGripVisibility();
                            safeUpdate();
                            hapticTick();
                            return true;
                        }
                        hapticTick();
                        saveGeometry();
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - downX;
                        float dy = e.getRawY() - downY;
                        float ldx = dx, ldy = dy;
                        // 横屏时内容已旋转：把位移换算到内容坐标系
                        if (isLandscapeNow() && contentHost != null) {
                            Matrix m = new Matrix();
                            if (contentHost.getMatrix().invert(m)) {
                                float[] pts = {dx, dy};
                                m.mapVectors(pts);
                                ldx = pts[0];
                                ldy = pts[1];
                            }
                        }
                        // The window may grow up to the screen edge from its start position, but
                        // never below 200x220 dp.
                        int maxW = Math.max(dp(200), screenW() - startX);
                        int maxH = Math.max(dp(220), screenH() - startY);
                        if (isLandscapeNow()) {
                            lp.height = clampI(startH + Math.round(ldx), dp(220), maxH);
                            lp.width = clampI(startW + Math.round(ldy), dp(200), maxW);
                        } else {
                            lp.width = clampI(startW + Math.round(ldx), dp(200), maxW);
                            lp.height = clampI(startH + Math.round(ldy), dp(220), maxH);
                        }
                        winW = lp.width; winH = lp.height;
                        safeUpdate();
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
        return resizeCorner;
    }

    private TextView buildMiniLabel(final Context ctx) {
        // Hidden until minimizeToBall shows it; tapping it restores the floating window.
        TextView t = new TextView(ctx);
        t.setText("≡\n提词");
        t.setTextSize(11);
        t.setTextColor(0xFF93C5FD);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0f, 1.1f);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xEE0F172A);
        g.setCornerRadius(dp(31));
        g.setStroke(dp(1), 0x33FFFFFF);
        t.setBackground(g);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(62), dp(62));
        p.gravity = Gravity.CENTER;
        t.setLayoutParams(p);
        t.setVisibility(View.GONE);
        t.setOnClickListener(v -> restoreFromMini());
        return t;
    }

    /**
     * In portrait the window is kept below the status bar; in landscape y may reach 0. The floor
     * is capped at screenH - winH so the range never inverts; example: bar 80, screen 2400, window
     * 2380 gives a floor of 20.
     */
    private int minTopY(int winH) {
        if (isLandscapeNow()) return 0;
        int maxY = Math.max(0, screenH() - winH);
        return Math.min(statusBarH(), maxY);
    }

    private boolean hasTopInset() {
        // True when either the system bars or a display cutout report a top inset; false without
        // root or insets.
        try {
            if (root != null) {
                WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(root);
                if (ins != null) {
                    int bars = ins.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                    int cut  = ins.getInsets(WindowInsetsCompat.Type.displayCutout()).top;
                    return Math.max(bars, cut) > 0;
                }
            }
        } catch (Throwable ignore) {}
        return false;
    }

    // 状态栏高度：优先实测 insets，其次系统资源，最后 24dp。
    private int statusBarH() {
        try {
            if (root != null) {
                WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(root);
                if (ins != null) {
                    int bars = ins.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                    // The cutout inset is used only when the bars report 0.
                    int t = bars > 0 ? bars : ins.getInsets(WindowInsetsCompat.Type.displayCutout()).top;
                    if (t > 0) return t;
                }
            }
        } catch (Throwable ignore) {}
        try {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                int t = res.getDimensionPixelSize(id);
                if (t > 0) return t;
            }
        } catch (Throwable ignore) {}
        return dp(24);
    }

    /**
     * Reapplies content rotation for the new size before pushing lp; returns without a window, and
     * update failures are ignored.
     */
    private void safeUpdate() {
        if (wm == null || root == null || lp == null) return;
        try {
            applyContentRotation();
            wm.updateViewLayout(root, lp);
        } catch (Exception ignore) {}
    }

    private void saveGeometry() {
        // Fullscreen and minimized sizes are never stored, so prefs always hold the floating
        // geometry.
        if (lp == null || minimized || fullscreen) return;
        saveGeometryOf(lp.width, lp.height, lp.x, lp.y);
    }

    private void applySavedGeometry() {
        // 保存的几何按方向区分：方向不同则用默认几何。
        if (prefs == null || lp == null) return;
        boolean land = isLandscapeNow();
        int[] g = defaultGeo(land);
        boolean cross = (prefs.getInt("orient", -2) != (land ? 1 : 0));
        if (cross) {
            lp.width = g[0]; lp.height = g[1]; lp.x = g[2]; lp.y = g[3];
        } else {
            // Saved values are clamped against the current screen so a position saved on another
            // screen size stays visible.
            int w = clampSize(prefs.getInt("w", g[0]), dp(160), screenW());
            int h = clampSize(prefs.getInt("h", g[1]), dp(130), screenH());
            lp.width = w; lp.height = h;
            lp.x = clampI(prefs.getInt("x", g[2]), 0, Math.max(0, limXpx(w, h)));
            lp.y = clampI(prefs.getInt("y", g[3]), minTopY(h), Math.max(0, limYpx(w, h)));
        }
        winW = lp.width; winH = lp.height;
    }

    /**
     * Also records the orientation at save time, which buildOverlay and applySavedGeometry compare
     * against; non-positive sizes such as MATCH_PARENT (-1) are not stored.
     */
    private void saveGeometryOf(int w, int h, int x, int y) {
        if (prefs == null || w <= 0 || h <= 0) return;
        try { prefs.edit().putInt("w", w).putInt("h", h).putInt("x", x).putInt("y", y)
            .putInt("sw", screenW()).putInt("sh", screenH())
            .putInt("orient", isLandscapeNow() ? 1 : 0)
            .apply(); } catch (Throwable ignore) {}
    }

    /**
     * Saves the floating geometry first because restoreFromMini reads it back from prefs; the tick
     * loop stops while minimized.
     */
    private void minimizeToBall() {
        if (root == null || lp == null || minimized) return;
        minimized = true;
        setTickActiveInternal(false);
        saveGeometryOf(lp.width, lp.height, lp.x, lp.y);
        lp.width = dp(62); lp.height = dp(62);
        web.setVisibility(View.GONE);
        if (dragStrip != null) dragStrip.setVisibility(View.GONE);
        if (dragGrip != null) dragGrip.setVisibility(View.GONE);
        if (resizeCorner != null) resizeCorner.setVisibility(View.GONE);
        if (miniLabel != null) miniLabel.setVisibility(View.VISIBLE);
        safeUpdate();
    }

    private void restoreFromMini() {
        // Geometry comes back from prefs, clamped and orientation-aware, and the page is asked to
        // resume ticking because minimizing stopped the loop.
        if (root == null || lp == null || !minimized) return;
        minimized = false;
        applySavedGeometry();
        web.setVisibility(View.VISIBLE);
        if (dragStrip != null) dragStrip.setVisibility(View.VISIBLE);
        if (dragGrip != null) dragGrip.setVisibility(View.VISIBLE);
        syncGripVisibility();
        if (resizeCorner != null) resizeCorner.setVisibility(View.VISIBLE);
        if (miniLabel != null) miniLabel.setVisibility(View.GONE);
        try { web.evaluateJavascript("window.__floatResumeTick&&window.__floatResumeTick()", null); } catch (Throwable ignore) {}
        safeUpdate();
    }

    /**
     * Entering saves the current geometry and fills the screen; leaving restores it from prefs.
     * Requests matching the current state return without changes.
     */
    private void toggleFullscreen(boolean on) {
        if (root == null || lp == null) return;
        if (on && !fullscreen) {
            fullscreen = true;
            saveGeometryOf(lp.width, lp.height, lp.x, lp.y);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.x = 0; lp.y = 0;
            hapticTick();
        } else if (!on && fullscreen) {
            fullscreen = false;
            applySavedGeometry();
            hapticTick();
        } else return;
        syncGripVisibility();
        safeUpdate();
    }

    private void hapticTick() {
        // A 10 ms one-shot vibration; VibrationEffect on API 26+, the deprecated duration call
        // below.
        try {
            Vibrator vib = (Vibrator)
                getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(10,
                    VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                @SuppressWarnings("deprecation")
                long dur = 10;
                vib.vibrate(dur);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * text, title and styles are each optional, and a null keeps the previous value; the page gets
     * __floatSync rather than __floatBoot. Without a WebView the call resolves with the fields
     * left unchanged.
     */
    @PluginMethod
    public void update(final PluginCall call) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> update(call));
            return;
        }
        if (web == null) {
            call.resolve();
            return;
        }
        try {
            String t = call.getString("text");
            String ti = call.getString("title");
            String st = call.getString("styles");
            if (t != null) bootText = t;
            if (ti != null) bootTitle = ti;
            if (st != null) bootStyles = st;
            web.evaluateJavascript("__floatSync(" + jsPayload(bootText, bootTitle) + ");", null);
        } catch (Throwable e) {
            Log.e("tici-float", "update failed", e);
        }
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> hide(call));
            return;
        }
        // The call resolves even when removal throws.
        try { removeOverlay(); } catch (Throwable t) { Log.e("tici-float", "hide failed", t); }
        call.resolve();
    }

    public static void killFromNotification() {
        // Reads only InstanceStore.plugin and runs on the main looper through its handler.
        InstanceStore.runOnUi(() -> { final PromptToolsPlugin p = InstanceStore.plugin; if (p != null) p.removeOverlay(); });
    }

    /**
     * Full teardown: geometry is saved while lp still exists, speech is released, the window
     * removed and the WebView destroyed, orientation state reset, the Activity asked for portrait
     * and the main UI brought back. With nothing showing it still requests portrait and runs
     * restoreMainUi.
     */
    private void removeOverlay() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::removeOverlay);
            return;
        }
        // Writing step 0 tells the next show's reportLastDiag that the last session ended
        // normally.
        diag(0, "已关闭");
        saveGeometry();
        releaseFloatSpeech();
        OverlayMicService.release(getContext());
        if (root != null && wm != null) {
            try {
                wm.removeView(root);
            } catch (Exception ignore) {}
        }
        if (web != null) {
            try {
                web.stopLoading();
                // about:blank is loaded before destroy so the page stops running its scripts.
                web.loadUrl("about:blank");
                web.removeAllViews();
                web.destroy();
            } catch (Throwable ignore) {}
        }
        tickActive = false; stopTickLoop();
        chromeHidden = false; gripArmed = false;
        unregisterDisplay();

        try { if (orientListener != null) orientListener.disable(); } catch (Throwable ignore) {}
        orientListener = null;
        forcedOrient = -1;
        pendingLand = -1; contentRotDeg = 0f;
        landscapeNow = -1;

        root = null; contentHost = null; web = null; phPane = null;
        webPending = false;
        lp = null;
        dragStrip = null; dragGrip = null; resizeCorner = null;
        miniLabel = null; minimized = false; fullscreen = false; editExpanded = false; lastLandscape = -1;

        try { final Activity act = getActivity(); if (act != null) act.runOnUiThread(() -> { try { act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch (Throwable ig) {} }); } catch (Throwable ig) {}
        restoreMainUi();
    }

    // 悬浮窗关闭后把主界面带回前台。
    private void restoreMainUi() {
        // Three outcomes: a finishing Activity means nothing happens, no live Activity means a
        // fresh launch, and a live background Activity is reordered to front with its decor
        // pre-shrunk.
        try {
            final Activity act = getActivity();
            // A finishing activity means the user is leaving the app: nothing is brought back.
            if (act != null && act.isFinishing()) return;
            // No live Activity: start MainActivity with NEW_TASK and CLEAR_TOP and drop any saved
            // background.
            if (act == null || act.isDestroyed()) {
                MainActivity.savedWindowBg = null;
                Intent it = new Intent(getContext(), MainActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(it); return;
            }
            // 主界面已在前台：不动
            if (MainActivity.isForeground) return;
            act.runOnUiThread(() -> {
                try {
                    // 先缩小变淡，由主界面进场时恢复
                    View decor = act.getWindow().getDecorView();
                    // The decor starts at 92% scale and 35% alpha; enteringFromFloat is set for
                    // MainActivity to read on entry, and resetMainDecor returns the decor to
                    // normal.
                    decor.setScaleX(0.92f); decor.setScaleY(0.92f); decor.setAlpha(0.35f);
                    MainActivity.enteringFromFloat = true;
                    Intent it = new Intent(act, MainActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    act.startActivity(it);
                } catch (Throwable ig) { MainActivity.enteringFromFloat = false; }
            });
        } catch (Throwable ignore) {}
    }

    /**
     * Changes under 2 px on both axes are ignored; otherwise the window is relaid out for the
     * current orientation without resetting its geometry.
     */
    private void reflowForScreen() {
        if (wm == null || lp == null || root == null) return;
        final Point p = realScreenSize();
        if (p.x <= 0 || p.y <= 0) return;
        if (Math.abs(p.x - lastSW) < 2 && Math.abs(p.y - lastSH) < 2) return;
        lastSW = p.x; lastSH = p.y;
        setWindowOrientation(isLandscapeNow(), false);
    }

    // 默认几何 { w, h, x, y }
    private int[] defaultGeo(boolean landscape) {
        // Example for a 1080x2400 portrait screen at density 3: w = 994, h = 1488, x = (1080 -
        // 994) / 2 = 43, y = 144 clamped into [status-bar floor, 2400 - 1488 = 912].
        final int sw = screenW(), sh = screenH();
        float wFrac = landscape ? 0.78f : 0.92f;
        int w = Math.round(sw * wFrac);
        int h = Math.round(sh * 0.62f);
        w = clampSize(w, dp(160), sw);
        h = clampSize(h, dp(130), sh);
        int x = clampI((sw - w) / 2, 0, Math.max(0, limXpx(w, h)));
        int[] geo = new int[4];
        geo[0] = w; geo[1] = h; geo[2] = x; geo[3] = clampI(dp(48), minTopY(h), Math.max(0, limYpx(w, h)));
        return geo;
    }

    private void applyDefaultGeo(boolean landscape) {
        // Requires lp to be set; the default geometry is also saved as the new floating geometry.
        int[] g = defaultGeo(landscape);
        lp.width = g[0]; lp.height = g[1]; lp.x = g[2]; lp.y = g[3];
        winW = lp.width; winH = lp.height;
        applyContentRotation();
        safeUpdate();
        saveGeometry();
    }

    /**
     * In landscape contentHost is sized h x w, rotated and shifted by half the difference so its
     * centre matches the window centre; example: a 1000x600 window gives 600x1000 content, tx 200,
     * ty -200, centre (500, 300). MATCH_PARENT sizes are read as the screen size.
     */
    private void applyContentRotation() {
        if (root == null || contentHost == null || lp == null) return;
        int w = (lp.width  > 0) ? lp.width  : screenW();
        int h = (lp.height > 0) ? lp.height : screenH();
        if (w <= 0 || h <= 0) return;
        boolean land = isLandscapeNow();
        int cw = land ? h : w;   // 横屏逻辑宽 = 窗高
        int ch = land ? w : h;   // 横屏逻辑高 = 窗宽
        float rot = 0f, tx = land ? (w - h) / 2f : 0f, ty = land ? (h - w) / 2f : 0f;
        boolean changed = false;
        if (land) {
            // 横屏 = 物理方向推得的角度，缺省 90
            rot = (contentRotDeg != 0f) ? contentRotDeg : 90f;
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentHost.getLayoutParams();
        if (p == null) {
            p = new FrameLayout.LayoutParams(cw, ch);
            changed = true;
        } else if (p.width != cw || p.height != ch) {
            p.width = cw;
            p.height = ch;
            changed = true;
        }
        if (contentHost.getRotation() != rot)         { contentHost.setRotation(rot);             changed = true; }
        if (contentHost.getTranslationX() != tx)      { contentHost.setTranslationX(tx);          changed = true; }
        if (contentHost.getTranslationY() != ty)      { contentHost.setTranslationY(ty);          changed = true; }
        // Layout params are reset only when something changed, which avoids a relayout on every
        // call from safeUpdate.
        if (changed) contentHost.setLayoutParams(p);
    }

    /**
     * The orientation is recorded even without a window. Minimized or edit mode only re-rotates
     * content; fullscreen re-rotates and realigns; a real change with resetGeo applies defaults;
     * otherwise the position is clamped into the new screen.
     */
    private void setWindowOrientation(final boolean landscape, final boolean resetGeo) {
        int want = landscape ? 1 : 0;
        boolean crossed = (landscapeNow != want); // 仅方向真正改变时才重置几何
        landscapeNow = want;
        lastLandscape = want;

        if (wm == null || lp == null || root == null) return;
        if (minimized || editExpanded) { applyContentRotation(); return; }
        if (fullscreen) {
            applyContentRotation(); realignGrip(); safeUpdate(); return;
        }
        if (resetGeo && crossed) {
            applyDefaultGeo(landscape);
        } else {
            applyContentRotation();
            lp.x = clampI(lp.x, 0, Math.max(0, limXpx(lp.width, lp.height)));
            lp.y = clampI(lp.y, minTopY(lp.height), Math.max(0, limYpx(lp.width, lp.height)));
            safeUpdate();
        }
        realignGrip();
    }

    private void reflowForOrientation(boolean landscape) {
        // Called from the page's onRotate; it only triggers a full relayout when the orientation
        // differs from landscapeNow.
        if (landscapeNow == (landscape ? 1 : 0)) { applyContentRotation(); return; } // 同向：只重铺
        setWindowOrientation(landscape, false);
    }

    private void registerOrientationListener() {
        // The listener is created once per overlay and is only enabled when the device can detect
        // orientation.
        final Context c = getContext();
        if (c == null || orientListener != null) return;
        orientListener = new OrientationEventListener(c, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override public void onOrientationChanged(int deg) {
                if (deg == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                // Rounds to the nearest quarter turn; example: 80° gives 1 (landscape, 270°), 260°
                // gives 3 (landscape, 90°), 350° gives 4 % 4 = 0 (portrait).
                int quad = ((deg + 45) / 90) % 4;                    // 0竖 1/3横 2倒置
                boolean land = (quad == 1) || (quad == 3);
                // forcedOrient overrides the sensor's landscape decision, while the rotation angle
                // still comes from the sensor.
                final boolean wantLand = (forcedOrient < 0) ? land : (forcedOrient == 1);
                final float rot = (quad == 1) ? 270f : (quad == 3) ? 90f : 0f;
                mainHandler.post(() -> onPhysicalOrientation(wantLand ? 1 : 0, rot));
            }
        };
        try { if (orientListener.canDetectOrientation()) orientListener.enable(); } catch (Throwable ig) {}
    }

    /**
     * 350 ms debounce: the first sample of a new orientation only starts the timer, and a later
     * sample with the same value applies it. In landscape a switch between 90° and 270° counts as
     * a change.
     */
    private void onPhysicalOrientation(int want, float rot) {
        long now = System.currentTimeMillis();
        if (want != pendingLand) { pendingLand = want; pendingLandSince = now; return; } // 新方向，开始计时
        if (now - pendingLandSince < 350) return;                                       // 防抖未满
        if (landscapeNow == want && (want == 0 || contentRotDeg == rot)) return;        // 无变化
        // rot is 0 when landscape is forced on an upright device; the previous angle is then kept.
        if (want == 1 && rot != 0f) contentRotDeg = rot;
        setWindowOrientation(want == 1, true);
    }

    private void realignGrip() {
        try {
            if (web != null)
                web.evaluateJavascript("window.__floatRealignGrip&&window.__floatRealignGrip()", null);
        } catch (Throwable ignore) {}
    }

    public static String[] micPermissions() {
        // On API 33+ the notification permission is requested together with the microphone.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"};
        }
        return new String[]{"android.permission.RECORD_AUDIO"};
    }

    @PluginMethod
    public void micReady(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports whether the main Activity is focused and its WebView visible, the same test used
        // before resolving a granted request.
        ret.put("ready", pageReadyForCapture());
        call.resolve(ret);
    }

    @PluginMethod
    public void micPermState(PluginCall call) {
        // Answers granted, prompt or denied; any exception answers prompt.
        JSObject ret = new JSObject();
        try {
            String st;
            if (hasMicPermission()) st = "granted";
            else if (micCanAsk()) st = "prompt";
            else st = "denied";
            ret.put("microphone", st);
        } catch (Throwable e) {
            ret.put("microphone", "prompt");
        }
        call.resolve(ret);
    }

    /**
     * Never asked means the dialog can still be shown; after asking, the rationale flag tells
     * whether the system would show it again. No Activity answers false.
     */
    private boolean micCanAsk() {
        try {
            if (!micAsked()) return true;
            Activity act = getActivity();
            if (act == null) return false;
            return ActivityCompat.shouldShowRequestPermissionRationale(act, "android.permission.RECORD_AUDIO");
        } catch (Throwable e) {
            return true;
        }
    }

    private boolean micAsked() {
        try {
            Context c = getContext();
            if (c == null) return false;
            if (prefs == null) prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return prefs != null && prefs.getBoolean("mic_asked", false);
        } catch (Throwable e) {
            return false;
        }
    }

    private void markMicAsked() {
        try {
            Context c = getContext();
            if (c == null) return;
            if (prefs == null) prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) prefs.edit().putBoolean("mic_asked", true).apply();
        } catch (Throwable ignore) {}
    }

    @PluginMethod
    public void requestMic(PluginCall call) {
        requestMic(call, 0);
    }

    /**
     * Waits for window focus up to 4 times at 400 ms intervals; without focus after that it
     * answers denied with needSettings. Otherwise it marks the ask, stores the pending call, hides
     * the overlay, arms the timeout and then shows the system dialog.
     */
    private void requestMic(final PluginCall call, final int retry) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> requestMic(call, retry));
            return;
        }
        try {
            if (hasMicPermission()) { resolveMic(call, true, false); return; }
            Activity act = getActivity();
            if (act == null || act.isFinishing()) { resolveMic(call, false, true); return; }
            // 应用尚未拿到焦点：稍后重试几次
            if (!appForeground() && retry < 4) {
                mainHandler.postDelayed(() -> requestMic(call, retry + 1), 400);
                return;
            }
            if (!appForeground()) { resolveMic(call, false, true); return; }
            markMicAsked();
            pendingMicCall = call;
            hideOverlayForSystem();
            // 超时兜底：系统弹窗一直没回调时按当前权限回包
            mainHandler.postDelayed(() -> {
                // The timeout only acts if this same call is still pending.
                if (pendingMicCall != call) return;
                pendingMicCall = null;
                resolveMic(call, hasMicPermission(), false);
            }, MIC_ASK_TIMEOUT);
            ActivityCompat.requestPermissions(act, micPermissions(), REQ_MIC);
        } catch (Throwable e) {
            Log.e("tici-float", "requestMic failed", e);
            // On failure the call resolves with whatever permission state is current.
            resolveMic(call, hasMicPermission(), false);
        }
    }

    /**
     * The overlay is shown again even with a null call, which onMicResult relies on when nothing
     * is pending.
     */
    private void resolveMic(PluginCall call, boolean granted, boolean needSettings) {
        showOverlayAfterSystem();
        if (call == null) return;
        try {
            JSObject ret = new JSObject();
            ret.put("microphone", granted ? "granted" : "denied");
            if (needSettings) ret.put("needSettings", true);
            call.resolve(ret);
        } catch (Throwable ignore) {}
    }

    /**
     * Requires a focused, non-finishing Activity and a visible bridge WebView; if looking up the
     * WebView throws, the page counts as ready.
     */
    private boolean pageReadyForCapture() {
        Activity act = getActivity();
        if (act == null || act.isFinishing() || !act.hasWindowFocus()) return false;
        try {
            Bridge b = getBridge();
            WebView w = b != null ? b.getWebView() : null;
            if (w != null) {
                if (w.getWindowVisibility() != View.VISIBLE) return false;
                if (!w.isShown()) return false;
            }
        } catch (Throwable ignore) {}
        return true;
    }

    // 授权后等主界面重新可见再回包。
    private void resolveMicWhenSettled(final PluginCall call, boolean granted, final int tries) {
        // A denial resolves at once; a grant polls every 60 ms for up to 27 tries (about 1.6 s),
        // then waits 220 ms more and resolves with a fresh permission check.
        if (!granted || call == null) { resolveMic(call, granted, false); return; }
        boolean ready = pageReadyForCapture();
        if (!ready && tries < 27) {
            mainHandler.postDelayed(() -> resolveMicWhenSettled(call, true, tries + 1), 60);
            return;
        }
        mainHandler.postDelayed(() -> resolveMic(call, hasMicPermission(), false), 220);
    }

    void onMicPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not consulted; the permission is checked again instead.
        if (requestCode != REQ_MIC) return;
        PluginCall c = pendingMicCall;
        pendingMicCall = null;
        if (c != null) resolveMicWhenSettled(c, hasMicPermission(), 0);
        else showOverlayAfterSystem();
    }

    public static void onActivityPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Static hook for the host Activity's permission result; the work is moved to the plugin's
        // main-thread handler.
        if (requestCode != REQ_MIC) return;
        final PromptToolsPlugin p = InstanceStore.plugin != null ? InstanceStore.plugin : sInstance;
        if (p == null) return;
        try {
            p.mainHandler.post(() -> p.onMicPermissionResult(requestCode, permissions, grantResults));
        } catch (Throwable ignore) {}
    }

    @PluginMethod
    public void openPermissionSettings(PluginCall call) {
        openPermSettings();
        call.resolve();
    }

    /**
     * With the overlay showing it sets forcedOrient and relays out the window with default
     * geometry on a real change; otherwise it sets the Activity's requested orientation. A missing
     * value means landscape, and any unknown value is treated as landscape too.
     */
    @PluginMethod
    public void setOrientation(PluginCall call) {
        String o = call.getString("orientation");
        if (o == null) o = "landscape";
        if (root != null && lp != null) {
            if ("portrait".equals(o)) forcedOrient = 0;
            else if ("auto".equals(o) || "sensor".equals(o)) forcedOrient = -1;
            else forcedOrient = 1;
            final boolean land = forcedOrient == 1 || (forcedOrient < 0 && isLandscapeNow());
            mainHandler.post(() -> {
                // Landscape needs a rotation angle; without a sensor reading 90° is used.
                if (land && contentRotDeg == 0f) contentRotDeg = 90f;
                setWindowOrientation(land, true);
            });
        } else {
            final int req;
            if ("portrait".equals(o)) req = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if ("auto".equals(o) || "sensor".equals(o)) req = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            else req = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            final Activity act = getActivity();
            if (act == null) { call.reject("no activity"); return; }
            act.runOnUiThread(() -> act.setRequestedOrientation(req));
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("orientation", o);
        call.resolve(ret);
    }

    @PermissionCallback
    public void micPermCallback(PluginCall call) {
        // Takes the pending call, if any, and resolves it with the current permission state.
        PluginCall micCall = pendingMicCall;
        pendingMicCall = null;
        if (micCall != null) resolveMic(micCall, hasMicPermission(), false);
    }

    private boolean hasMicPermission() {
        try {
            // If the check itself throws, the permission is reported as granted.
            return getContext().checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return true;
        }
    }

    private boolean appForeground() {
        try {
            Activity a = getActivity();
            // Window focus of the live Activity is used as the sign that the app is in front.
            if (a != null && !a.isFinishing()) return a.hasWindowFocus();
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Opens the app details page with NEW_TASK; launch failures are ignored.
     */
    private void openPermSettings() {
        String pkg = getContext().getPackageName();
        List<Intent> list = new ArrayList<>();
        list.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
        list.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
        for (Intent it : list) {
            try {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(it);
                return;
            } catch (Exception ignore) {}
        }
    }

    @PluginMethod
    public void saveVideo(PluginCall call) {
        final String data = call.getString("data");
        final String name = call.getString("name", "提词视频_" + System.currentTimeMillis() + ".webm");
        final String mime = call.getString("mime", "video/webm");
        if (data == null || data.isEmpty()) { call.reject("no-data"); return; }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            JSObject ret = new JSObject();
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Video.Media.MIME_TYPE, mime);
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/AI提词器");
                cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri uri = getContext().getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) { call.reject("media-store-null"); return; }
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
                    if (os == null) { call.reject("open-stream-failed"); return; }
                    os.write(bytes);
                }
                cv.clear();
                cv.put(MediaStore.Video.Media.IS_PENDING, 0);
                getContext().getContentResolver().update(uri, cv, null, null);
                ret.put("path", "Movies/AI提词器/" + name);
            } else {
                File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "AI提词器");
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
                ret.put("path", f.getAbsolutePath());
            }
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("save-failed: " + e.getMessage());
        }
    }

    private boolean isLandscapeNow() {
        // Before the first setWindowOrientation the display rotation decides: 1 or 3 (90° or 270°)
        // means landscape; without a window manager the answer is portrait.
        if (landscapeNow >= 0) return landscapeNow == 1;
        try {
            if (wm != null) {
                int r = wm.getDefaultDisplay().getRotation();
                return r == 1 || r == 3;
            }
        } catch (Throwable ignore) {}
        return false;
    }

    private int screenW() {
        return realScreenSize().x;
    }

    private int screenH() {
        return realScreenSize().y;
    }

    /**
     * On API 30+ uses the current window metrics bounds, otherwise the display's real size; when
     * either gives zero it falls back to the resource display metrics.
     */
    private Point realScreenSize() {
        Point p = new Point();
        try {
            if (wm != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowMetrics m = wm.getCurrentWindowMetrics();
                    if (m != null) {
                        Rect b = m.getBounds();
                        p.x = b.width();
                        p.y = b.height();
                    }
                } else {
                    Display d = wm.getDefaultDisplay();
                    if (d != null) d.getRealSize(p);
                }
            }
        } catch (Throwable ignore) {}
        if (p.x <= 0 || p.y <= 0) {
            try {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                p.x = dm.widthPixels;
                p.y = dm.heightPixels;
            } catch (Throwable ignore) {}
        }
        return p;
    }

    private void registerDisplayListener() {
        // Registration is skipped when already active; onDisplayChanged already runs on
        // mainHandler and still posts the reflow.
        try {
            if (dispMgr != null && dispListener != null) return;
            Context c = getContext();
            if (c == null) return;
            dispMgr = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
            if (dispMgr == null) return;
            dispListener = new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int displayId) {}
                @Override public void onDisplayRemoved(int displayId) {}
                @Override public void onDisplayChanged(int displayId) {
                    mainHandler.post(() -> reflowForScreen());
                }
            };
            dispMgr.registerDisplayListener(dispListener, mainHandler);
        } catch (Throwable ignore) {}
    }

    private void unregisterDisplay() {
        try {
            if (dispMgr != null && dispListener != null) {
                dispMgr.unregisterDisplayListener(dispListener);
            }
        } catch (Throwable ignore) {}
        dispListener = null;
        dispMgr = null;
    }

    /**
     * lo is checked first, so an inverted range returns lo; example: clampI(5, 10, 3) gives 10.
     * Callers wrap the upper bound in Math.max(0, ...).
     */
    private static int clampI(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    /**
     * Lowers the minimum to the maximum when the screen is smaller than it; example: min 480, max
     * 400 gives the range [400, 400].
     */
    private int clampSize(int v, int minPx, int maxPx) {
        int lo = Math.min(minPx, maxPx);
        return clampI(v, lo, maxPx);
    }

    /**
     * Largest x that keeps a window of width w fully on screen; negative when the window is wider
     * than the screen.
     */
    private int limXpx(int w, int h) {
        return screenW() - w;
    }

    /**
     * Largest y that keeps a window of height h fully on screen.
     */
    private int limYpx(int w, int h) {
        return screenH() - h;
    }

    /**
     * Rounds to the nearest pixel; example: dp(48) at density 2.75 gives 132.
     */
    private int dp(int v) {
        float d = getContext().getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    private String guessMime(String path) {
        // Matched on the lowercased suffix; anything unlisted is served as
        // application/octet-stream.
        String p = path.toLowerCase();
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".mjs")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".ico")) return "image/x-icon";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".wasm")) return "application/wasm";
        return "application/octet-stream";
    }

    @Override
    public void load() {
        // 注册到静态槽，供静态入口（通知栏、权限回调等）找到当前实例。
        InstanceStore.plugin = this;
        sInstance = this;
    }

    @PluginMethod
    public void readClipboard(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("text", readSystemClipboard());
        call.resolve(ret);
    }

    @PluginMethod
    public void writeClipboard(PluginCall call) {
        writeSystemClipboard(call.getString("text", ""));
        call.resolve();
    }

    private String readSystemClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = (cm != null) ? cm.getPrimaryClip() : null;
            if (cd != null && cd.getItemCount() > 0) {
                CharSequence t = cd.getItemAt(0).getText();
                if (t != null) return t.toString();
            }
        } catch (Throwable ignore) { /* 无权限 / 异常 → 空串 */ }
        return "";
    }

    private void writeSystemClipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // A null text is written as "".
                cm.setPrimaryClip(ClipData.newPlainText("tici", text == null ? "" : text));
            }
        } catch (Throwable ignore) {}
    }

    @Override
    public void handleOnDestroy() {
        try { removeOverlay(); } catch (Throwable ignore) {}
        if (InstanceStore.plugin == this) InstanceStore.plugin = null;
        if (sInstance == this) sInstance = null;
    }

    public static void onMicResult(boolean granted) {
        // Resolves the pending call, if any, with the given result; resolveMic shows the overlay
        // again even when nothing was pending.
        PromptToolsPlugin p = InstanceStore.plugin != null ? InstanceStore.plugin : sInstance;
        if (p == null) return;
        try {
            p.mainHandler.post(() -> {
                PluginCall c = p.pendingMicCall; p.pendingMicCall = null;
                p.resolveMic(c, granted, false);
            });
        } catch (Throwable ignore) {}
    }

    public static void onMicSettled() {
        // With nothing pending only the overlay is shown again; otherwise the call resolves with
        // the current permission state.
        PromptToolsPlugin p = InstanceStore.plugin != null ? InstanceStore.plugin : sInstance;
        if (p == null) return;
        try {
            p.mainHandler.post(() -> {
                if (p.pendingMicCall == null) { p.showOverlayAfterSystem(); return; }
                PluginCall c = p.pendingMicCall; p.pendingMicCall = null;
                p.resolveMic(c, p.hasMicPermission(), false);
            });
        } catch (Throwable ignore) {}
    }

    public static void markMicAskedStatic() {
        // Lets code outside the instance record that the microphone was asked for.
        PromptToolsPlugin p = InstanceStore.plugin != null ? InstanceStore.plugin : sInstance;
        if (p == null) return;
        try { p.markMicAsked(); } catch (Throwable ignore) {}
    }

    public static void onHostResume() {
        // Reads only sInstance; shows an overlay hidden for a system dialog and calls
        // OverlayMicService.ensure while a window exists.
        PromptToolsPlugin p = sInstance;
        if (p == null) return;
        try { p.mainHandler.post(() -> p.showOverlayAfterSystem()); } catch (Throwable ignore) {}
        try { if (p.root != null) OverlayMicService.ensure(p.getContext()); } catch (Throwable ignore) {}
    }

    static class InstanceStore {
        /**
         * Static slot filled in load(); the handler lets static callers run code on the main
         * looper.
         */
        static PromptToolsPlugin plugin;
        static final Handler ui = new Handler(Looper.getMainLooper());
        static void runOnUi(Runnable r) { ui.post(r); }
    }

    // 悬浮窗页面的 JS 接口。
    private class FloatShell {
        @JavascriptInterface
        public void onRotate(boolean landscape, int cssW, int cssH) {
            // Posted because JS interface calls arrive on a background thread while the layout
            // code needs the main thread.
            mainHandler.post(() -> reflowForOrientation(landscape));
        }

        @JavascriptInterface
        public void close() {
            mainHandler.post(this::doClose);
        }

        private void doClose() {
            removeOverlay();
        }

        @JavascriptInterface
        public void minimize() {
            mainHandler.post(() -> minimizeToBall());
        }

        @JavascriptInterface
        public void fullscreen(boolean on) {
            mainHandler.post(() -> toggleFullscreen(on));
        }

        @JavascriptInterface
        public void haptic() {
            // Runs on the calling thread; the vibration needs no main-thread state.
            hapticTick();
        }

        @JavascriptInterface
        public void ready() {
            // pageReady is set at once so the 2.6 s fallback sees it; arming the grip and removing
            // the placeholder happen on the main thread.
            pageReady = true;
            mainHandler.post(() -> {
                gripArmed = true;
                dropPlaceholder();
                syncGripVisibility();
            });
        }

        @JavascriptInterface
        public void log(String msg) {
            Log.d("tici-float", "shell: " + msg);
        }

        @JavascriptInterface
        public void topbarCenter(float cssCenterPx) {
            // Centres the grip and strip vertically on the given CSS y while keeping the strip
            // centred horizontally.
            mainHandler.post(() -> applyGripTop(cssCenterPx));
        }

        @JavascriptInterface
        public void topbarRow(float cssCenterY, float gapLeft, float gapRight) {
            // Aligns the strip to the given horizontal bounds in CSS px as well as the centre
            // line.
            mainHandler.post(() -> applyGripRow(cssCenterY, gapLeft, gapRight));
        }

        @JavascriptInterface
        public void chromeVisible(boolean visible) {
            mainHandler.post(() -> {
                // Hidden page controls hide the grip; showing them re-evaluates the other grip
                // conditions.
                chromeHidden = !visible;
                syncGripVisibility();
            });
        }

        @JavascriptInterface
        public void setTickActive(boolean on) {
            // Lets the page turn the per-frame __floatFrame calls on and off.
            mainHandler.post(() -> setTickActiveInternal(on));
        }

        @JavascriptInterface
        public boolean speechSupported() {
            // Each speech method passes straight through to SpeechRecognitionPlugin and turns
            // exceptions into a neutral result.
            return SpeechRecognitionPlugin.floatAvailable();
        }

        @JavascriptInterface
        public void speechWarmUp(String apiKey) {
            try { SpeechRecognitionPlugin.floatWarmUp(apiKey); } catch (Throwable ignore) {}
        }

        @JavascriptInterface
        public boolean speechStart(String engine, String apiKey, boolean far) {
            // Ownership is claimed before starting, even if the start fails, so teardown still
            // issues a stop.
            floatOwnsSpeech = true;
            try {
                return SpeechRecognitionPlugin.floatStart(engine, apiKey, far);
            } catch (Throwable e) {
                return false;
            }
        }

        @JavascriptInterface
        public long speechGetAudioMs() {
            try {
                return SpeechRecognitionPlugin.floatGetAudioMs();
            } catch (Throwable e) {
                return 0L;
            }
        }

        @JavascriptInterface
        public String speechGetAudioDiag() {
            try {
                return SpeechRecognitionPlugin.floatGetAudioDiag();
            } catch (Throwable e) {
                // Returned when the call throws, in the same shape the page expects, with every
                // field at its neutral value.
                return "{\"ms\":0,\"cloud\":false,\"started\":false,\"fellBack\":false,\"sherpa\":false,\"dropped\":0}";
            }
        }

        @JavascriptInterface
        public void speechStop() {
            // Ownership is cleared before stopping so window teardown does not stop a second time.
            floatOwnsSpeech = false;
            try { SpeechRecognitionPlugin.floatStop(); } catch (Throwable ignore) {}
        }

        @JavascriptInterface
        public boolean speechFeedPcm(String data, int rate) {
            try {
                return SpeechRecognitionPlugin.floatFeedPcm(data, rate);
            } catch (Throwable e) {
                return false;
            }
        }

        @JavascriptInterface
        public String micState() {
            // Reports "unknown" without a context or when the check throws.
            boolean g;
            try {
                Context c = getContext();
                if (c == null) return "unknown";
                g = ContextCompat.checkSelfPermission(c, "android.permission.RECORD_AUDIO")
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable e) {
                return "unknown";
            }
            return g ? "granted" : "denied";
        }

        @JavascriptInterface
        public boolean micServiceUp() {
            // Passes through OverlayMicService's own status.
            return OverlayMicService.up();
        }

        @JavascriptInterface
        public void ensureMicService() {
            try {
                Context c = getContext();
                if (c != null) OverlayMicService.ensure(c);
            } catch (Throwable ignore) {}
        }

        // 通过透明代理 Activity 申请麦克风权限；失败时退回主 Activity 直接申请。
        @JavascriptInterface
        public void requestMic() {
            // The overlay is hidden first; onMicSettled, onHostResume or resolveMic show it again.
            // If the proxy Activity cannot start, the main Activity asks directly after 300 ms.
            mainHandler.post(() -> {
                hideOverlayForSystem();
                try {
                    Context c = getContext();
                    if (c == null) return;
                    Intent it = new Intent(c, PermProxyActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    c.startActivity(it);
                } catch (Throwable e) {
                    mainHandler.postDelayed(() -> {
                        try {
                            Activity act = getActivity();
                            if (act == null || act.isFinishing()) return;
                            markMicAsked();
                            ActivityCompat.requestPermissions(act, micPermissions(), REQ_MIC);
                        } catch (Throwable ignore) {}
                    }, 300);
                }
            });
        }

        @JavascriptInterface
        public void openPermissionSettings() {
            // Brings the main Activity to the front, hides the overlay, and 350 ms later opens the
            // app details page.
            mainHandler.post(() -> {
                hideOverlayForSystem();
                try {
                    Context c = getContext();
                    if (c == null) return;
                    Intent it = new Intent(c, MainActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    c.startActivity(it);
                } catch (Throwable ignore) {}
                mainHandler.postDelayed(() -> {
                    try { openPermSettings(); } catch (Throwable ignore) {}
                }, 350);
            });
        }

        // 临时让窗口可聚焦以弹出输入法。
        @JavascriptInterface
        public void showKeyboard() {
            // Clearing FLAG_NOT_FOCUSABLE lets the window take focus for the IME; requesting
            // insets makes the keyboard height reach applyImeResize.
            mainHandler.post(() -> {
                try {
                    if (root == null || lp == null) return;
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    try { if (wm != null) wm.updateViewLayout(root, lp); } catch (Throwable ignore) {}
                    if (web == null) return;
                    web.setFocusable(true);
                    web.setFocusableInTouchMode(true);
                    web.requestFocus();
                    try { ViewCompat.requestApplyInsets(root); } catch (Throwable ignore) {}
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
                } catch (Throwable ignore) {}
            });
        }

        @JavascriptInterface
        public void hideKeyboard() {
            // Hides the IME, tells the page directly that the keyboard height is 0, resets
            // lastImeH, and makes the window non-focusable again so input returns to the app
            // behind.
            mainHandler.post(() -> {
                try {
                    if (web != null) {
                        InputMethodManager imm = (InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                    }
                    if (root == null || lp == null) return;
                    lastImeH = 0;
                    try {
                        if (web != null) web.evaluateJavascript("window.__floatKb&&window.__floatKb(0)", null);
                    } catch (Throwable ignore) {}
                    lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    if (wm != null) wm.updateViewLayout(root, lp);
                } catch (Throwable ignore) {}
            });
        }

        @JavascriptInterface
        public String getClipboard() {
            try {
                ClipboardManager cm = (ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cd = (cm != null) ? cm.getPrimaryClip() : null;
                if (cd != null && cd.getItemCount() > 0) {
                    CharSequence t = cd.getItemAt(0).getText();
                    if (t != null) return t.toString();
                }
            } catch (Throwable ignore) {}
            return "";
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            try {
                ClipboardManager cm = (ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // A null text is written as "".
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("tici", text == null ? "" : text));
            } catch (Throwable ignore) {}
        }

        @JavascriptInterface
        public void readClipboard(PluginCall call) {
            String text = "";
            try {
                ClipboardManager cm = (ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cd = (cm != null) ? cm.getPrimaryClip() : null;
                if (cd != null && cd.getItemCount() > 0) {
                    CharSequence t = cd.getItemAt(0).getText();
                    if (t != null) text = t.toString();
                }
            } catch (Throwable ignore) {}
            JSObject ret = new JSObject();
            ret.put("text", text);
            call.resolve(ret);
        }

        @JavascriptInterface
        public void writeClipboard(PluginCall call) {
            String text = call.getString("text", "");
            try {
                ClipboardManager cm = (ClipboardManager) getContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("tici", text != null ? text : ""));
            } catch (Throwable ignore) {}
            call.resolve();
        }

        // 编辑时铺满全屏，结束后恢复原几何。
        @JavascriptInterface
        public void beginEdit() {
            // The editExpanded guard keeps a repeated beginEdit from overwriting the saved
            // geometry. Raw lp values are saved, which may be MATCH_PARENT in fullscreen, and
            // endEdit restores them as they are.
            mainHandler.post(() -> {
                try {
                    if (root == null || lp == null || editExpanded) return;
                    editSavedX = lp.x;
                    editSavedY = lp.y;
                    editSavedW = lp.width;
                    editSavedH = lp.height;
                    editExpanded = true;
                    lp.x = 0; lp.y = 0;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    winW = screenW(); winH = screenH();
                    if (dragStrip != null) dragStrip.setVisibility(View.GONE);
                    if (dragGrip != null) dragGrip.setVisibility(View.GONE);
                    if (resizeCorner != null) resizeCorner.setVisibility(View.GONE);
                    safeUpdate();
                } catch (Throwable ignore) {}
            });
        }

        @JavascriptInterface
        public void endEdit() {
            // Restores the pre-edit geometry without writing it to prefs and resets lastImeH so
            // the next keyboard height is sent.
            mainHandler.post(() -> {
                try {
                    if (root == null || lp == null || !editExpanded) return;
                    editExpanded = false;
                    lp.width = editSavedW;
                    lp.height = editSavedH;
                    lp.x = editSavedX;
                    lp.y = editSavedY;
                    winW = editSavedW;
                    winH = editSavedH;
                    lastImeH = 0;
                    if (dragStrip != null) dragStrip.setVisibility(View.VISIBLE);
                    if (dragGrip != null) dragGrip.setVisibility(View.VISIBLE);
                    syncGripVisibility();
                    if (resizeCorner != null) resizeCorner.setVisibility(View.VISIBLE);
                    safeUpdate();
                } catch (Throwable ignore) {}
            });
        }
    }

    // 拖拽条：按住移动整个窗口。
    private class DragMoveListener implements View.OnTouchListener {
        /**
         * Captured on ACTION_DOWN; each move places the window at start plus the total finger
         * offset.
         */
        float downX, downY; int startX, startY;
        @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    // Leaving fullscreen restores the saved geometry before the start position is
                    // captured, so the drag begins from the floating window.
                    if (fullscreen) { toggleFullscreen(false); safeUpdate(); } // 全屏时先退出全屏再拖动
                    startX = lp.x; startY = lp.y;
                    setGripActive(true);
                    wakePageChrome();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setGripActive(false);
                    // Geometry is saved once on release, not during moves.
                    if (!fullscreen) saveGeometry();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Example: start x 43, finger moves +2000 px on a 1080-wide screen with a
                    // 994-wide window, so x clamps to 1080 - 994 = 86.
                    lp.x = clampI(startX + (int) (e.getRawX() - downX), 0,
                                  Math.max(0, limXpx(lp.width, lp.height)));
                    lp.y = clampI(startY + (int) (e.getRawY() - downY), minTopY(lp.height),
                                  Math.max(0, limYpx(lp.width, lp.height)));
                    safeUpdate();
                    return true;
            }
            return false;
        }
    }

    // 把手：两条横线，先画半透明黑色描边再画白线。
    private final class DragGripView extends View {

        /**
         * Stroke paint reused for both passes in onDraw, with rounded line ends.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        DragGripView(Context c) { super(c);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND); }
        @Override protected void onDraw(Canvas c) {

            // Drawn in a 24-unit space scaled to the view width; a 20dp view at density 3 is 60
            // px, so s = 2.5. Two lines run from x 4 to 20 at y 9.5 and 14.5, first as a wider
            // translucent stroke and then as a thinner white one on top, forming an outline.
            float s = getWidth() / 24f;   // 按 24 单位的画布缩放
            float yA = 12f - 2.5f, yB = 12f + 2.5f;
            float xa = 4f,  xb = 20f;
            c.save(); c.scale(s, s);

            p.setStrokeWidth(3.4f); p.setColor(0x4D000000);
            c.drawLine(xa, yA, xb, yA, p);
            c.drawLine(xa, yB, xb, yB, p);

            p.setStrokeWidth(2.0f); p.setColor(0xFFFFFFFF);
            c.drawLine(xa, yA, xb, yA, p);
            c.drawLine(xa, yB, xb, yB, p);
            c.restore();
        }
    }
}
