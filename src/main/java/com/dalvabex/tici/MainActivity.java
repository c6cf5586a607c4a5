/*
 * Hosts the web app inside the bridge's WebView and works to keep it visible, sized correctly and
 * responsive. The window is set edge to edge with a splash background that later fades to the page
 * color. System-bar heights are injected into the page as CSS variables, and the WebView is shrunk
 * above the keyboard. Two main-thread watchdogs read a heartbeat timestamp that the page writes
 * through a JS interface, ping the JS engine before giving up, and send every recovery through
 * requestReload, which throttles reloads and caps how many happen in a time window. Back presses
 * are debounced and either handed to the page or turned into a two-tap exit. When key capture is
 * on, keys are mapped to commands, sorted into short and long presses, and forwarded to page hooks
 * along with diagnostic probes.
 */
package com.dalvabex.tici;

import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most instance fields are read and written by main-thread Handler ticks and evaluateJavascript
 * callbacks. The static fields outlive a recreate() within the same process, so reload budgets,
 * pardon budgets and the heartbeat timestamp carry over to the new activity.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Crash logging and plugin registration come before super.onCreate, so the bridge built there
     * already has them. Every getBridge() call below depends on super.onCreate having run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 安装崩溃日志（最先执行）
        CrashReporter.install(this);
        // 注册原生插件
        registerPlugin(SpeechRecognitionPlugin.class);
        registerPlugin(PromptToolsPlugin.class);
        registerPlugin(AlipayPlugin.class);
        super.onCreate(savedInstanceState);
        // 沉浸式：状态栏与导航栏透明，内容延伸到系统条下方（安全区由注入的 --safe-t/--safe-b 避让）
        try {
            // Every window tweak sits inside a try that swallows Throwable, so a failure only
            // costs the visual effect and never stops startup.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+, turning off contrast enforcement stops the system from drawing a
                // scrim over the transparent bars.
                getWindow().setNavigationBarContrastEnforced(false);
                getWindow().setStatusBarContrastEnforced(false);
            }
            View decor = getWindow().getDecorView();
            // The current flags are read and then ORed, so bits set earlier are kept. The light
            // flags ask for dark bar icons over the transparent bars.
            int fl = decor.getSystemUiVisibility();

            fl |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            fl |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            fl |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decor.setSystemUiVisibility(fl);
        } catch (Throwable ignore) {}

        // 启动页底色：窗口背景与装饰层背景都钉成 splashBg，WebView 上屏前不露出其它底色
        try {
            int c = getColor(R.color.splashBg);
            // One ColorDrawable instance is shared by the window and the decor view. splashOut
            // animates this same instance, so both surfaces change color together.
            bootBg = new ColorDrawable(c);
            getWindow().setBackgroundDrawable(bootBg);
            getWindow().getDecorView().setBackground(bootBg);
        } catch (Throwable ignore) {}
        // This is a 3 s fallback. It sets pageLoaded so the URL-lost check in onResume applies,
        // then hands off and fades the splash. handoffSplash is guarded by splashHanded and
        // splashOut by splashOutDone, so a later onPageLoaded repeats neither.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            pageLoaded = true;
            // 兜底：3s 后即使 onPageLoaded 未触发，也握手并淡出启动页
            try { handoffSplash(getBridge() != null ? getBridge().getWebView() : null); } catch (Throwable ignore) {}
            splashOut();
        }, 3000L);
        // WebView 底色与启动页一致，避免加载前闪白
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                // A fixed color is used until the first paint; splashOut later replaces it with
                // pageBg.
                wv.setBackgroundColor(android.graphics.Color.parseColor("#F8F1E4"));
                // 渲染进程优先级设为 IMPORTANT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Passing false as waivedWhenNotVisible keeps the renderer at IMPORTANT
                    // priority even while the WebView is hidden.
                    wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
                }
            }
        } catch (Throwable ignore) {}
        // 安全区：把系统条高度注入成 CSS 变量 --safe-t/--safe-b，并按键盘高度调整 WebView 高度
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                // The listener runs on every insets dispatch, including bar changes and keyboard
                // show or hide. It returns the insets unchanged so other views still receive them.
                ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
                    applyInsetsToPage(wv, insets);
                    return insets;
                });
            }
        } catch (Throwable ignore) {}
        // 页面 JS 心跳接口：touch() 记录时刻供看门狗判活；lastBackAt() 返回上一次原生返回的时刻
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) {
                // The page sees this object as window.TiciLiveness. Its methods are called on a
                // WebView binder thread rather than the main thread, which is why the values they
                // touch are an AtomicLong and a volatile field.
                wv.addJavascriptInterface(new Object() {
                    @android.webkit.JavascriptInterface
                    public void touch() { JS_TOUCH_AT.set(System.currentTimeMillis()); }
                    @android.webkit.JavascriptInterface
                    public long lastBackAt() { return lastNativeBackWallAt; }
                }, "TiciLiveness");
            }
        } catch (Throwable ignore) {}

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // 新一轮加载：清握手标志
                splashHanded = false;
            }
            @Override
            public void onPageLoaded(WebView webView) {
                pageLoaded = true;
                handoffSplash(webView);
                // 重新注入最近一次的 --safe-t/--safe-b
                String js = lastInsetsJs;
                if (js != null) {
                    webView.post(() -> { try { webView.evaluateJavascript(js, null); } catch (Throwable ignore) {} });
                }
                // 延迟后淡出启动页
                new Handler(Looper.getMainLooper()).postDelayed(MainActivity.this::splashOut, 4000);
            }
            @Override
            public boolean onRenderProcessGone(WebView webView, android.webkit.RenderProcessGoneDetail detail) {
                // 渲染进程消失：返回 true 表示已处理，重建 Activity 换新 WebView
                rendererGoneCount++;
                CrashReporter.log("renderer-gone didCrash="
                    + (detail != null && detail.didCrash()) + " count=" + rendererGoneCount + " → recreate 自愈");
                recoverFromRendererGone();
                // Returning true tells the WebView the app handled the renderer loss; returning
                // false would let the system kill the app process. Recovery is then a recreate,
                // never throttled, since a WebView whose renderer is gone can't be used again.
                return true;
            }
        });
        // 启动看门狗：加载阶段判定页面是否挂死
        startBootWatchdog();
        // 常驻看门狗：启动完成后持续按心跳判活
        startResidentWatchdog();
        // API 33+ 注册系统返回回调；更低版本走 onBackPressed
        installNativeBackHandler();
        // 下一个消息再钉一次装饰层背景与浅色系统条
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (bootBg != null) getWindow().getDecorView().setBackground(bootBg);
                View decor = getWindow().getDecorView();
                int fl = decor.getSystemUiVisibility();
                fl |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                decor.setSystemUiVisibility(fl);
            } catch (Throwable ignore) {}
        });
    }

    // 最近一次注入的安全区 JS，供 onPageLoaded 重注入
    private volatile String lastInsetsJs = null;
    // 上次设置的 WebView 高度（-1 = MATCH_PARENT），未变化时跳过重新布局
    private int lastKbHeight = -1;
    /**
     * Converts system-bar pixels to dp for CSS. For example, bars.top = 72 px at density 2.625
     * gives Math.round(27.43) = 27, which becomes --safe-t:27px. The CSS variables are injected
     * even when the resize step below is skipped.
     */
    private void applyInsetsToPage(WebView wv, WindowInsetsCompat insets) {
        try {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean kbVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            float density = wv.getResources().getDisplayMetrics().density;
            // Guards against a zero or negative density, which would otherwise produce Infinity or
            // NaN.
            if (density <= 0) density = 1f;
            int topDp = Math.round(bars.top / density), botDp = Math.round(bars.bottom / density);
            String js = "try{var d=document.documentElement;d.style.setProperty('--safe-t','" + topDp
                    + "px');d.style.setProperty('--safe-b','" + botDp + "px');}catch(e){}";
            lastInsetsJs = js; // 供 onPageLoaded 重注入
            wv.evaluateJavascript(js, null);

            // 键盘弹出时 WebView 高度缩到键盘顶部，收起时恢复满高
            int rootH = wv.getRootView().getHeight();
            // Before the first layout the root height is 0. The resize then waits for a later
            // insets dispatch, but the CSS has already been sent.
            if (rootH<= 0) return;
            int targetH;
            if (kbVisible) {
                // 键盘高度 = ime.bottom 减去导航栏高度
                int imeH = Math.max(0, ime.bottom - bars.bottom);
                targetH = imeH > 0 ? rootH - imeH : -1;
            } else {
                targetH = -1;
            }
            // The layout params are only reset when the target changes, so an insets dispatch that
            // keeps the same height does not trigger a relayout.
            if (targetH != lastKbHeight) {
                lastKbHeight = targetH;
                ViewGroup.LayoutParams lp = wv.getLayoutParams();
                lp.height = targetH;
                wv.setLayoutParams(lp);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Read and cleared in onResume. When it is true, the decor view animates from whatever scale
     * and alpha it currently has back to 1.
     */
    static volatile boolean enteringFromFloat = false;
    /**
     * Static, applied once in onResume and then cleared, so it does not persist between resumes.
     */
    static android.graphics.drawable.Drawable savedWindowBg = null;
    private ColorDrawable bootBg;
    /**
     * Becomes true after onPageLoaded or the 3 s fallback. It enables the URL-lost reload and the
     * blank probe in onResume.
     */
    private volatile boolean pageLoaded = false;
    private volatile boolean splashHanded = false;
    private volatile boolean splashOutDone = false;

    /**
     * Stops a second blank probe from starting while one is running. Every way probePageAlive ends
     * clears it.
     */
    private volatile boolean blankProbeBusy = false;

    private long lastRecoverAt = 0;
    // 重载节流：1s 内不重复重载；限流：180s 窗口内最多 2 次
    private static volatile long lastReloadAtMs = 0;
    private static final long RELOAD_THROTTLE_MS = 1000;
    private static final int RECOVER_MAX = 2;
    private static final long RECOVER_WINDOW_MS = 180000;
    /**
     * Holds timestamps of recent reloads, and recoverBudgetAvailable prunes it. For example,
     * reloads at 0 s and 60 s block a third at 100 s. At 181 s the first entry has expired, so a
     * reload is allowed again.
     */
    private static final ArrayDeque<Long> RECOVER_TIMES = new ArrayDeque<>();
    /**
     * Set in onResume and cleared in onPause. Both watchdogs and the blank probe idle while it is
     * false.
     */
    static volatile boolean isForeground = false;
    // 页面 TiciLiveness.touch() 最近一次调用时刻
    public static final java.util.concurrent.atomic.AtomicLong JS_TOUCH_AT = new java.util.concurrent.atomic.AtomicLong(0);
    // 看门狗宽恕（先 ping 确认 JS 是否存活）限流：180s 窗口内最多 2 次
    private static final int  PARDON_MAX = 2;
    private static final long PARDON_WINDOW_MS = 180000;
    /**
     * Works like RECOVER_TIMES, but counts liveness pings the boot watchdog sends before it would
     * otherwise reload.
     */
    private static final ArrayDeque<Long> PARDON_TIMES = new ArrayDeque<>();
    static volatile int rendererGoneCount = 0;                    // 渲染进程消失次数(日志)

    // 启动看门狗状态
    private volatile boolean watchdogDone = false;
    /**
     * Every startBootWatchdog call increments this. A tick from an older chain sees a mismatch and
     * stops, so after a reload only the newest chain keeps running.
     */
    private volatile long watchdogGen = 0;
    private int hbStaleCount = 0;
    private int hbHealthyCount = 0;
    private int bootStaleCount = 0;
    /**
     * Starts true so the first tick does not count a missing probe callback as a stall.
     */
    private final AtomicBoolean probeCbArrived = new AtomicBoolean(true);
    private boolean pendingPing = false;
    private int pingMisses = 0;
    private final AtomicBoolean pingArrived = new AtomicBoolean(false);
    // 常驻看门狗状态
    private volatile boolean residentStarted = false;
    private int residentMisses = 0;
    private boolean residentPingPending = false;
    private final AtomicBoolean residentPingArrived = new AtomicBoolean(false);

    private long lastNativeBackAt = 0;
    private long lastExitTapAt = 0;
    private long lastRemoteBackAt = 0;              // 外接设备返回键按下时刻，用于与原生返回去重
    private String remoteLastShortDir = null;       // 上次短按的方向
    private long remoteLastShortAt = 0;             // 上次短按的时刻
    private long remoteKeyDownAt = 0;               // 当前按键按下时刻，长按定时器据此判定
    private volatile boolean remoteKeyArmed = false;// 当前按键是否已判定为长按
    private String remoteLastDir = null;            // 上次松开的方向
    private long remoteLastUpAt = 0;
    private long remoteChainStartAt = 0;
    private boolean remoteChainLongFired = false;
    /**
     * A back event from an external device within 300 ms is ignored in onNativeBack. A key held
     * for 600 ms counts as long. Same-direction releases within 400 ms are merged.
     */
    private static final long REMOTE_BACK_DEDUPE_MS = 300;
    private static final long REMOTE_LONG_PRESS_MS = 600;
    private static final long REMOTE_MERGE_MS = 400;

    private static final long NATIVE_BACK_DEDUPE_MS = 200;
    /**
     * A second back press within 4 s of the first exits the app.
     */
    private static final long NATIVE_EXIT_CONFIRM_MS = 4000;

    // 启动页淡出：装饰层底色由 splashBg 动画过渡到 pageBg，只执行一次
    public void splashOut() {
        if (splashOutDone) return;
        splashOutDone = true;
        runOnUiThread(() -> {
            int to = getColor(R.color.pageBg);
            View decor = getWindow().getDecorView();
            try {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                // The WebView switches to pageBg immediately, while the decor view fades behind
                // it.
                if (wv != null) wv.setBackgroundColor(getColor(R.color.pageBg));
            } catch (Throwable ignore) {}
            try {
                // bootBg is recreated if the window setup in onCreate threw. It is reattached if
                // something else replaced the decor background.
                if (bootBg == null) bootBg = new ColorDrawable(getColor(R.color.splashBg));
                if (decor.getBackground() != bootBg) decor.setBackground(bootBg);
                // ofArgb interpolates each ARGB channel separately over 420 ms and writes the
                // result into the shared drawable.
                ValueAnimator va = ValueAnimator.ofArgb(bootBg.getColor(), to);
                va.setDuration(420);
                va.setInterpolator(new DecelerateInterpolator(1.4f));
                va.addUpdateListener(a -> {
                    try { bootBg.setColor((Integer) a.getAnimatedValue()); } catch (Throwable ignore) {}
                });
                va.start();
                // 动画结束后确保落在目标色
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        bootBg.setColor(to);
                        if (decor.getBackground() != bootBg) decor.setBackground(bootBg);
                    } catch (Throwable ignore) {}
                }, 460);
            } catch (Throwable ignore) {}
            try {
                getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
                getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            } catch (Throwable ignore) {}
        });
    }

    // 通知页面接管启动页（每轮加载只握手一次）
    private void handoffSplash(WebView webView) {
        // Runs at most once per load. The 24 ms delay is posted on the WebView's own queue before
        // the page hook is called.
        if (splashHanded || webView == null) return;
        splashHanded = true;
        webView.postDelayed(() -> {
            try { webView.evaluateJavascript("window.__splashHandoff&&window.__splashHandoff()", null); } catch (Throwable ignore) {}
        }, 24);
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        hideMousePointer();
        // Clears every watchdog counter so time spent in the background is not counted as a stall.
        resetWatchdogForForeground();
        PromptToolsPlugin.onHostResume();
        View decor = getWindow().getDecorView();
        // 恢复先前保存的窗口背景
        if (savedWindowBg != null) {
            decor.setBackground(savedWindowBg);
            savedWindowBg = null;
        }
        // A resume with the flag set animates scale and alpha back to 1 over 220 ms. Any other
        // resume snaps them back to 1 immediately.
        if (enteringFromFloat) {
            enteringFromFloat = false;
            try {
                decor.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220)
                        .setInterpolator(new DecelerateInterpolator(1.6f)).start();
            } catch (Throwable ignore) {}
        } else {
            decor.setScaleX(1f);
            decor.setScaleY(1f);
            decor.setAlpha(1f);
        }
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            try { wv.onResume(); } catch (Throwable ignore) {}
            String url = wv.getUrl();
            // A URL counts as lost when it is null, empty or about:blank.
            boolean lost = url == null || url.isEmpty() || "about:blank".equals(url);
            // 已加载过却丢了 URL 直接重载，否则探测是否白屏
            if (pageLoaded && lost) {
                requestReload("onResume:url-lost", true);
            } else {
                healBlankOnResume(wv);
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
        try {
            // 叠层工作中或已熄屏时不暂停 WebView
            if (!PromptToolsPlugin.isOverlayActive()) {
                boolean interactive = true;
                try {
                    PowerManager pm = (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
                    interactive = pm == null || pm.isInteractive();
                } catch (Throwable ignore) {}
                if (interactive) {
                    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                    if (wv != null) wv.onPause();
                }
            }
        } catch (Throwable ignore) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code goes to the plugin. Every result also goes to the bridge through
        // super.
        if (requestCode == PromptToolsPlugin.REQ_MIC) {
            PromptToolsPlugin.onActivityPermissionResult(requestCode, permissions, grantResults);
        }
    }

    // 统一自愈入口：确认白屏后重载 WebView（受节流与限流约束），重载失败时 recreate
    private void requestReload(String reason, boolean blankConfirmed) {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        boolean blank = blankConfirmed;
        if (!blank) {
            String url = null;
            try { url = wv.getUrl(); } catch (Throwable ignore) {}
            boolean urlLost = url == null || url.isEmpty() || "about:blank".equals(url);
            boolean noFrame = System.currentTimeMillis() - JS_TOUCH_AT.get() >= 12000;
            blank = urlLost || noFrame;
        }
        if (!blank) return;
        long now = System.currentTimeMillis();
        // The 1 s throttle comes first, then the 180 s budget. For example, two reloads already in
        // the window make recoverBudgetAvailable false, and the reload is dropped.
        if (now - lastReloadAtMs < RELOAD_THROTTLE_MS) return;
        if (!recoverBudgetAvailable()) return;
        lastReloadAtMs = now;
        lastRecoverAt = now;
        // The timestamp is recorded before the UI work, so a second call arriving before the
        // posted runnable runs already sees the throttle and the budget used.
        RECOVER_TIMES.addLast(now);
        CrashReporter.log("reload 自愈[" + reason + "]");
        Log.w("GeekTip", "unified reload [" + reason + "]");
        runOnUiThread(() -> {
            try { SpeechRecognitionPlugin.stopForRendererGone(); } catch (Throwable ignore) {}
            try {
                // Resets both watchdogs' state so the reloaded page starts clean. The boot
                // watchdog is restarted after reload with a new generation, which stops any older
                // chain.
                watchdogDone = false;
                hbStaleCount = 0;
                hbHealthyCount = 0;
                bootStaleCount = 0;
                pendingPing = false;
                pingMisses = 0;
                pingArrived.set(true);
                probeCbArrived.set(true);
                residentMisses = 0;
                residentPingPending = false;
                residentPingArrived.set(false);
                try { wv.onResume(); } catch (Throwable ignore) {}
                wv.reload();
                startBootWatchdog();
            } catch (Throwable e) {
                CrashReporter.log("reload 失败 → recreate 兜底");
                try { recreate(); } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * recoverFromHang only labels the reason that appears in the logs. A WebView whose renderer is
     * gone can't load again, so the activity is recreated: its new bridge builds a fresh WebView,
     * and the dead one is destroyed as the old window goes.
     */
    private void recoverFromRendererGone() {
        try { SpeechRecognitionPlugin.stopForRendererGone(); } catch (Throwable ignore) {}
        recreate();
    }

    private void recoverFromHang() {
        requestReload("watchdog-hang", true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW is 10, so levels such as UI_HIDDEN (20) and all the background
        // levels also trigger the release.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try { SpeechRecognitionPlugin.releaseIdleEngineForMemory(); } catch (Throwable ignore) {}
        }
    }

    /**
     * A sliding window: entries older than 180 s are dropped before counting. The caller records
     * the new timestamp itself when it sends a ping.
     */
    private static boolean pardonBudgetAvailable() {
        long now = System.currentTimeMillis();
        while (!PARDON_TIMES.isEmpty() && now - PARDON_TIMES.peekFirst() > PARDON_WINDOW_MS) {
            PARDON_TIMES.pollFirst();
        }
        return PARDON_TIMES.size() < PARDON_MAX;
    }

    private void resetWatchdogForForeground() {
        hbStaleCount = 0;
        hbHealthyCount = 0;
        bootStaleCount = 0;
        pendingPing = false;
        pingMisses = 0;
        // The arrived flags are set true so that a stale false left over from before backgrounding
        // cannot count as a miss on the first tick.
        pingArrived.set(true);
        probeCbArrived.set(true);
        residentMisses = 0;
        residentPingPending = false;
        residentPingArrived.set(true);
    }

    private static boolean recoverBudgetAvailable() {
        long now = System.currentTimeMillis();
        while (!RECOVER_TIMES.isEmpty() && now - RECOVER_TIMES.peekFirst() > RECOVER_WINDOW_MS) {
            RECOVER_TIMES.pollFirst();
        }
        return RECOVER_TIMES.size() < RECOVER_MAX;
    }

    // 启动看门狗：每 2s 检查页面心跳，心跳持续停滞时先 ping 确认 JS 是否存活，确认挂死后交统一入口重载。
    // 刚更新版本后首检延后到 20s，否则 8s
    private void startBootWatchdog() {
        Handler h = new Handler(Looper.getMainLooper());
        // The callbacks capture the same AtomicBoolean instance, so requestReload's
        // probeCbArrived.set(true) reaches this chain as well.
        AtomicBoolean cbArrived = probeCbArrived;
        long gen = watchdogGen + 1;
        watchdogGen = gen;
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (gen != watchdogGen) return; // 已被新一轮看门狗取代
                if (isDestroyed()) return;      // a recreated activity runs its own chain
                if (watchdogDone) return;
                // While in the background the chain keeps polling but counts nothing.
                if (!isForeground) {
                    h.postDelayed(this, 2000);
                    return;
                }
                // If touch() was called within 5 s, the tick is healthy. Eight healthy ticks,
                // about 16 s, end the boot watchdog.
                if (System.currentTimeMillis() - JS_TOUCH_AT.get() < 5000) {
                    hbStaleCount = 0;
                    bootStaleCount = 0;
                    pendingPing = false;
                    pingMisses = 0;
                    hbHealthyCount++;
                    if (hbHealthyCount >= 8) watchdogDone = true;
                    h.postDelayed(this, 2000);
                    return;
                }
                // 上一轮探测回调未到也算一次停滞
                if (!cbArrived.getAndSet(false)) hbStaleCount++;
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv == null) {
                    h.postDelayed(this, 2000);
                    return;
                }
                try {
                    // The page reports how many ms have passed since window.__hb, or 99999 if it
                    // is unset, and whether __splashGone is set.
                    wv.evaluateJavascript("(function(){return JSON.stringify({hb:(window.__hb?(Date.now()-window.__hb):99999),gone:!!window.__splashGone})})()",
                            v -> {
                        try {
                            cbArrived.set(true);
                            // The WebView hands the string back JSON-encoded, its quotes escaped.
                            if (v != null) v = v.replace("\\\"", "\"");
                            // If the text contains gone:true, the page has taken over and the
                            // watchdog ends.
                            if (v != null && v.contains("\"gone\":true")) {
                                watchdogDone = true;
                                return;
                            }
                            // If the result is null or the regex finds nothing, hb stays at 99999
                            // and is treated as no heartbeat yet.
                            int hb = 99999;
                            if (v != null) {
                                Matcher m = Pattern.compile("\"hb\":(\\d+)").matcher(v);
                                if (m.find()) hb = Integer.parseInt(m.group(1));
                            }
                            // 99999 means the heartbeat has not started, and adds to
                            // bootStaleCount. Over 8000 ms counts as stale. Anything else counts
                            // as healthy.
                            if (hb == 99999) {
                                // 页面尚未开始心跳
                                hbStaleCount = 0;
                                hbHealthyCount = 0;
                                bootStaleCount++;
                            } else if (hb > 8000) {
                                hbStaleCount++;
                                bootStaleCount = 0;
                            } else {
                                hbStaleCount = 0;
                                bootStaleCount = 0;
                                hbHealthyCount++;
                                if (hbHealthyCount >= 8) watchdogDone = true;
                            }
                        } catch (Throwable ignore) {}
                    });
                } catch (Throwable ignore) {}
                // A ping was sent on the previous tick, 5 s ago. A reply means JS is alive but was
                // busy, so the counters reset.
                if (pendingPing) {
                    pendingPing = false;
                    if (pingArrived.getAndSet(false)) {
                        hbStaleCount = 0;
                        bootStaleCount = 0;
                        pingMisses = 0;
                        Log.w("GeekTip", "watchdog pardon: JS alive (busy), skip recreate");
                        h.postDelayed(this, 2000);
                        return;
                    }
                    pingMisses++;
                    // With no reply, one more ping is tried once. A second miss, or a ping that
                    // throws, falls through to recovery.
                    if (pingMisses < 2) {
                        pendingPing = true;
                        pingArrived.set(false);
                        try {
                            wv.evaluateJavascript("(function(){return 1})()", v -> pingArrived.set(true));
                        } catch (Throwable ignore) {
                            pendingPing = false;
                        }
                        if (pendingPing) {
                            Log.w("GeekTip", "watchdog: ping round-1 unanswered, re-probing");
                            h.postDelayed(this, 5000);
                            return;
                        }
                    }
                    Log.w("GeekTip", "watchdog: 2x ping unanswered, recover by reload");
                    CrashReporter.log("watchdog: 连续2轮ping无响应 → reload 自愈");
                    watchdogDone = true;
                    recoverFromHang();
                    return;
                }
                // Recovery is triggered by 5 stale ticks, about 10 s, or 22 ticks without any
                // heartbeat, about 44 s.
                if (hbStaleCount < 5 && bootStaleCount < 22) {
                    h.postDelayed(this, 2000);
                    return;
                }
                hbStaleCount = 0;
                bootStaleCount = 0;
                // 判定停滞后先 ping 一次，JS 仍能响应则宽恕
                if (wv != null && pardonBudgetAvailable()) {
                    PARDON_TIMES.addLast(System.currentTimeMillis());
                    pendingPing = true;
                    pingArrived.set(false);
                    try {
                        wv.evaluateJavascript("(function(){return 1})()", v -> pingArrived.set(true));
                    } catch (Throwable ignore) {
                        pendingPing = false;
                    }
                    if (pendingPing) {
                        Log.w("GeekTip", "watchdog: hb stale, probing JS liveness before recreate");
                        h.postDelayed(this, 5000);
                        return;
                    }
                }
                watchdogDone = true;
                recoverFromHang();
            }
        };
        // The first tick is delayed 20 s within 180 s of an install or update, otherwise 8 s.
        h.postDelayed(tick, justUpdated() ? 20000 : 8000);
    }

    private void recoverResidentDead() {
        requestReload("resident-watchdog", true);
    }

    // 回到前台时探测页面是否白屏
    private void healBlankOnResume(WebView wv) {
        if (wv == null || !pageLoaded) return;
        if (blankProbeBusy) return;
        blankProbeBusy = true;
        probePageAlive(wv, 0);
    }

    // 探测页面内容：verdict 0=未回调 1=正常 2=空白或出错；两轮都失败则重载
    private void probePageAlive(WebView wv, int round) {
        AtomicInteger verdict = new AtomicInteger(0);
        try {
            wv.evaluateJavascript("(function(){try{var b=document.body;if(!b||b.childElementCount<1) return 'empty';var v=document.querySelector('.view')||document.querySelector('#view-splash');return v?'ok':'empty';}catch(e){return 'err';}})()",
                    v -> verdict.set(v != null && v.indexOf("\"ok\"") >= 0 ? 1 : 2));
        } catch (Throwable ignore) {
            verdict.set(2);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If the app went to the background before the check, the probe is abandoned without a
            // verdict.
            if (!isForeground) {
                blankProbeBusy = false;
                return;
            }
            // A verdict that is not blank together with a fresh heartbeat passes, even when the
            // callback is still missing. Refreshing JS_TOUCH_AT also gives both watchdogs a fresh
            // baseline.
            if (verdict.get() != 2 && System.currentTimeMillis() - JS_TOUCH_AT.get() < 5000) {
                JS_TOUCH_AT.set(System.currentTimeMillis());
                blankProbeBusy = false;
                return;
            }
            if (verdict.get() == 1) {
                JS_TOUCH_AT.set(System.currentTimeMillis());
                blankProbeBusy = false;
                return;
            }
            // For example, if no callback arrives and the last touch was 8 s ago, round 0 fails,
            // round 1 fails the same way, and a reload is requested.
            if (round == 0) {
                probePageAlive(wv, 1);
                return;
            }
            blankProbeBusy = false;
            CrashReporter.log("onResume blank-probe verdict=" + verdict.get() + " -> 交给统一入口自愈");
            Log.w("GeekTip", "onResume blank probe failed (verdict=" + verdict.get() + ") -> reload");
            requestReload("onResume:blank-probe", true);
        }, round == 0 ? 2500 : 1200);
    }

    // 常驻看门狗：前台、启动完成、启动页已淡出且无叠层时，每 5s 检查心跳，停滞 12s 以上则 ping，无响应则重载
    private void startResidentWatchdog() {
        if (residentStarted) return;
        residentStarted = true;
        Handler h = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;      // a recreated activity runs its own chain
                // The watchdog is on duty only in the foreground, after the boot watchdog has
                // finished, after the splash has faded, and while no overlay is active. Otherwise
                // it resets and waits.
                boolean onDuty = isForeground && watchdogDone && splashOutDone
                        && !PromptToolsPlugin.isOverlayActive();
                if (!onDuty) {
                    residentMisses = 0;
                    residentPingPending = false;
                    h.postDelayed(this, 5000);
                    return;
                }
                // A heartbeat younger than 12 s counts as alive.
                if (System.currentTimeMillis() - JS_TOUCH_AT.get() < 12000) {
                    residentMisses = 0;
                    residentPingPending = false;
                    h.postDelayed(this, 5000);
                    return;
                }
                WebView wv = null;
                if (residentPingPending) {
                    residentPingPending = false;
                    if (residentPingArrived.getAndSet(false)) {
                        residentMisses = 0;
                        Log.w("GeekTip", "resident watchdog: pardon (JS alive but busy)");
                        h.postDelayed(this, 5000);
                        return;
                    }
                    // The first stale tick already raised misses to 1 when it sent the ping. An
                    // unanswered ping raises it to 2 here, so the usual path is straight to
                    // recovery on the next tick.
                    residentMisses++;
                    if (residentMisses < 2) {
                        residentPingPending = true;
                        residentPingArrived.set(false);
                        try {
                            if (getBridge() != null) wv = getBridge().getWebView();
                            if (wv != null) {
                                wv.evaluateJavascript("(function(){return 1})()", v -> residentPingArrived.set(true));
                            } else {
                                residentPingPending = false;
                            }
                        } catch (Throwable ignore) {
                            residentPingPending = false;
                        }
                        h.postDelayed(this, 5000);
                        return;
                    }
                    // The chain keeps ticking after the reload request. requestReload clears
                    // watchdogDone, which takes this watchdog off duty until the boot watchdog
                    // finishes again.
                    recoverResidentDead();
                    h.postDelayed(this, 5000);
                    return;
                }
                residentMisses++;
                residentPingPending = true;
                residentPingArrived.set(false);
                try {
                    if (getBridge() != null) wv = getBridge().getWebView();
                    if (wv != null) {
                        wv.evaluateJavascript("(function(){return 1})()", v -> residentPingArrived.set(true));
                    } else {
                        residentPingPending = false;
                    }
                } catch (Throwable ignore) {
                    residentPingPending = false;
                }
                h.postDelayed(this, 5000);
            }
        };
        h.postDelayed(tick, 5000);
    }

    // 安装或更新后 180s 内视为刚更新
    private boolean justUpdated() {
        try {
            // lastUpdateTime equals the install time on a fresh install, so a new install also
            // counts as just updated for 180 s.
            long updated = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            return updated > 0 && System.currentTimeMillis() - updated < 180000;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private void installNativeBackHandler() {
        // On API 33+ back presses reach onNativeBack through the OnBackInvokedDispatcher. Lower
        // versions use the onBackPressed override below.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onNativeBack);
            } catch (Throwable t) {
                Log.w("GeekTip", "registerOnBackInvokedCallback failed: " + t);
            }
        }
    }

    @Override
    public void onBackPressed() { onNativeBack(); }

    private void onNativeBack() {
        long now = android.os.SystemClock.elapsedRealtime();
        // The dedupe uses elapsedRealtime, which is not affected by wall-clock changes. The wall
        // time stored next is for the page, which compares it with Date.now().
        if (now - lastNativeBackAt < NATIVE_BACK_DEDUPE_MS) return; // 去抖
        lastNativeBackAt = now;
        // 原生返回的真实时刻，供页面读取
        lastNativeBackWallAt = System.currentTimeMillis();
        // 外接设备返回键已由按键接管处理，忽略紧随的原生返回
    if (PromptToolsPlugin.isKeyCaptureOn() && now - lastRemoteBackAt < REMOTE_BACK_DEDUPE_MS) return;

        if (PromptToolsPlugin.isBackAtRoot()) {
            // 已在根：两次返回退出
            twoTapExit();
            return;
        }
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) {
            twoTapExit();
            return;
        }
        // 交给页面处理返回
        try {
            // If the page defines no __nativeBack, nothing happens. Only a thrown call falls back
            // to the exit path.
            wv.evaluateJavascript("(function(){try{window.__nativeBack&&window.__nativeBack();}catch(e){}})()", null);
        } catch (Throwable e) { twoTapExit(); }
    }

    /**
     * The first tap records the time and shows a toast. A second tap within 4 s exits. Resetting
     * to 0 makes a third tap start over. For example, taps at 10 000 ms and 12 500 ms exit; taps
     * at 10 000 ms and 15 000 ms only show the toast again.
     */
    private void twoTapExit() {
        long now = android.os.SystemClock.elapsedRealtime();
        if (lastExitTapAt > 0 && now - lastExitTapAt < NATIVE_EXIT_CONFIRM_MS) {
            lastExitTapAt = 0;
            runOnUiThread(() -> {
                // 无叠层时退出前释放悬浮麦服务与识别
                if (!PromptToolsPlugin.isOverlayActive()) {
                    try { OverlayMicService.release(getApplicationContext()); } catch (Throwable ignore) {}
                    try { SpeechRecognitionPlugin.stopForRendererGone(); } catch (Throwable ignore) {}
                }
                try { finishAndRemoveTask(); } catch (Throwable ignore) {
                    try { finish(); } catch (Throwable ignore2) {}
                }
            });
            return;
        }
        lastExitTapAt = now;
        runOnUiThread(() -> { try { android.widget.Toast.makeText(this, "再按一次退出", android.widget.Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} });
    }

    private void hideMousePointer() {
        try {
            View decor = getWindow() != null ? getWindow().getDecorView() : null;
            if (decor == null) return;
            // TYPE_NULL hides the pointer over the decor view. The catch also covers platforms
            // without PointerIcon.
            decor.setPointerIcon(android.view.PointerIcon.getSystemIcon(this, android.view.PointerIcon.TYPE_NULL));
        } catch (Throwable ignore) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideMousePointer();
            // When the window regains focus, the pointer and bar theme are applied again.
            PromptToolsPlugin.replayBarTheme(this);
        }
    }

    /**
     * Read from the JS interface thread by lastBackAt(), so it is volatile.
     */
    static volatile long lastNativeBackWallAt = 0;

    private boolean isExternalBackKey(KeyEvent ev) {
        int deviceId = ev.getDeviceId();
        // VIRTUAL_KEYBOARD is -1, the id used for injected and soft-key events. When no
        // InputDevice can be found, any non-negative id counts as external.
        if (deviceId == android.view.KeyCharacterMap.VIRTUAL_KEYBOARD) return false;  // 虚拟键盘的返回不算
        try {
            android.view.InputDevice dev = android.view.InputDevice.getDevice(deviceId);
            if (dev != null) return !dev.isVirtual();
        } catch (Throwable ignore) {}
        return deviceId >= 0; // 取不到设备时按 deviceId 判定
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 按键探针：把按键信息送到页面诊断/按键检测
        probeRemoteKey(event);
        // The probe runs for every key even when capture is off. Only captured keys are consumed
        // below.
        if (!PromptToolsPlugin.isKeyCaptureOn()) return super.dispatchKeyEvent(event); // 未开启接管
        String dir = remoteKeyDir(event.getKeyCode());
        if (dir == null) return super.dispatchKeyEvent(event); // 非接管键，交系统
        // 只接管外接设备的返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back from a virtual or soft key goes to the system and reaches onNativeBack. An
            // external back is handled here and its down time is stamped for that dedupe.
            if (!isExternalBackKey(event)) return super.dispatchKeyEvent(event);
            if (event.getAction() == KeyEvent.ACTION_DOWN) lastRemoteBackAt = android.os.SystemClock.elapsedRealtime();
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // 首次按下启动长按定时器
            if (event.getRepeatCount() == 0) {
                remoteKeyDownAt = android.os.SystemClock.elapsedRealtime();
                remoteKeyArmed = false;
                armRemoteLongPress(remoteKeyDownAt, dir);
            }
            return true; // 吞掉按下
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // 松开时分派：同向在合并间隔内的连续短按只分派第一次
            long now = android.os.SystemClock.elapsedRealtime();
            // For example, two quick DPAD_UP presses 250 ms apart: the first fires a short "prev",
            // and the second is merged and not fired. Because remoteLastUpAt moves with each
            // release, a third press within 400 ms is merged too.
            boolean doubleCand = dir.equals(remoteLastDir) && remoteLastUpAt != 0
                && now - remoteLastUpAt <= REMOTE_MERGE_MS;
            if (!doubleCand) {
                remoteChainStartAt = now; remoteChainLongFired = false;
            }
            // If the matching down was never seen here, remoteKeyDownAt is 0, hold equals the
            // whole uptime, and the release counts as a long press.
            long hold = now - remoteKeyDownAt;
            boolean longPress = remoteKeyArmed || hold >= REMOTE_LONG_PRESS_MS;
            boolean fire = true;
            if (doubleCand && !longPress) fire = false;
            remoteKeyArmed = false; remoteKeyDownAt = 0;
            if (fire) {
                // Within one chain only the first long press buzzes on release. The timer in
                // armRemoteLongPress may already have buzzed once.
                if (longPress && !remoteChainLongFired) buzz();
                fireRemoteKey(dir, longPress, false);
                if (longPress) { remoteChainLongFired = true; remoteLastShortDir = null; remoteLastShortAt = 0; }
                else { remoteLastShortDir = dir; remoteLastShortAt = now; }
            }
            remoteLastDir = dir; remoteLastUpAt = now;
        }
        // Every other action of a captured key, such as ACTION_MULTIPLE, is consumed as well.
        return true;
    }

    // 按键探针：把按下（首次及第一次重复）与松开送到页面的 __remoteDiag/__remoteProbe/__keycheckFeed
    private void probeRemoteKey(KeyEvent event) {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        int kc = event.getKeyCode(), act = event.getAction(), rep = event.getRepeatCount();
        // Up, first down and first repeat get a tag. Later repeats return early and are not sent.
        String tag = act == KeyEvent.ACTION_UP ? " ↑"
            : (rep == 0 ? " ↓" : (rep == 1 ? " ↓r1" : null));
        if (tag == null) return;
        // 附带 scanCode/deviceId/设备描述，供按键检测区分设备
        int sc = event.getScanCode(), did = event.getDeviceId();
        String devKey = deviceDescriptorOf(did);
        try {
            // kc, sc and did are ints. The device text passes through jsStr before it is inserted
            // into the script.
            wv.evaluateJavascript("(function(){try{window.__remoteDiag&&window.__remoteDiag('N:" + kc + tag + "');window.__remoteProbe&&window.__remoteProbe(" + kc + ",'" + tag + "');window.__keycheckFeed&&window.__keycheckFeed(" + kc + ",'" + tag + "'," + sc + "," + did + "," + jsStr(devKey) + ");}catch(e){}})()", null);
        } catch (Throwable ignore) {}
    }

    // 各 deviceId 的设备描述 descriptor|name（缓存）
    private final HashMap<Integer, String> devDescCache = new HashMap<>();
    /**
     * Results are cached per deviceId, including an empty result when no device was found, and
     * entries stay for the life of the activity.
     */
    private String deviceDescriptorOf(int deviceId) {
        String hit = devDescCache.get(deviceId);
        if (hit != null) return hit;
        String out = "";
        try {
            android.view.InputDevice dev = android.view.InputDevice.getDevice(deviceId);
            if (dev != null) {
                String desc = "", name = "";
                try { desc = dev.getDescriptor(); } catch (Throwable ignore) {}
                try { name = dev.getName() == null ? "" : dev.getName(); } catch (Throwable ignore) {}
                out = (desc != null ? desc : "") + "|" + name;
            }
        } catch (Throwable ignore) {}
        devDescCache.put(deviceId, out);
        return out;
    }

    // 生成单引号 JS 字符串字面量，反斜杠、引号与换行替换为空格
    private static String jsStr(String s) {
        if (s == null || s.isEmpty()) return "''";
        StringBuilder b = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c == '\\') || (c == '\'') || (c == '"') || (c == '\n') || (c == '\r')) b.append(' ');
            else b.append(c);
        }
        return b.append('\'').toString();
    }

    // 短震（触感反馈）
    private void buzz() {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A one-shot 28 ms buzz. Below API 26 the duration-only overload is used.
                v.vibrate(android.os.VibrationEffect.createOneShot(28, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(28);
            }
        } catch (Throwable ignore) {}
    }

    // 长按定时器：按住达到阈值且仍是同一次按下时标记为长按并通知页面
    private void armRemoteLongPress(long downAt, String dir) {
        View root = getWindow() != null ? getWindow().getDecorView() : null;
        if (root == null) return;
        root.postDelayed(() -> {
            if (!PromptToolsPlugin.isKeyCaptureOn()) return;
            if (remoteKeyDownAt == downAt && !remoteKeyArmed) {
                // Setting armed makes the release count as long even if the hold time measured at
                // release is shorter.
                remoteKeyArmed = true;
                buzz();
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) {
                    try {
                        wv.evaluateJavascript("(function(){try{window.__remoteKeyArm&&window.__remoteKeyArm('" + dir + "');window.__remoteDiag&&window.__remoteDiag('⏱ 长按手势已识别(600ms)');}catch(e){}})()", null);
                    } catch (Throwable ignore) {}
                }
            }
        }, REMOTE_LONG_PRESS_MS);
    }

    private void fireRemoteKey(String dir, boolean longPress) { fireRemoteKey(dir, longPress, false); }
    /**
     * dir always comes from remoteKeyDir constants. The call shown passes fromDouble as false.
     */
    private void fireRemoteKey(String dir, boolean longPress, boolean fromDouble) {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        try {
            wv.evaluateJavascript("(function(){try{window.__remoteKey&&window.__remoteKey({dir:'" + dir + "',long:" + longPress + ",fromDouble:" + fromDouble + "});}catch(e){}})()", null);
        } catch (Throwable ignore) {}
    }

    // 鼠标事件诊断：滚轮与按键送到页面；移动事件只节流记录，不发送
    private long lastMouseDiagAt = 0;
    @Override
    public boolean dispatchGenericMotionEvent(android.view.MotionEvent event) {
        // Only scroll and button events are sent. Hover builds a message at most once a second,
        // but moveOnly keeps it from being sent. The event always continues to super.
        try {
            int act = event.getActionMasked();
            String msg = null; boolean moveOnly = false;
            if (act == android.view.MotionEvent.ACTION_SCROLL) {
                float v = event.getAxisValue(android.view.MotionEvent.AXIS_VSCROLL);
                float h = event.getAxisValue(android.view.MotionEvent.AXIS_HSCROLL);
                msg = "🖱️ 滚轮 v=" + v + " h=" + h;
            } else if (act == android.view.MotionEvent.ACTION_BUTTON_PRESS) {
                int b = event.getActionButton();
                msg = "🖱️ 鼠标按下 btn" + b + (b == android.view.MotionEvent.BUTTON_PRIMARY ? "(左)" : b == android.view.MotionEvent.BUTTON_SECONDARY ? "(右)" : "");
            } else if (act == android.view.MotionEvent.ACTION_BUTTON_RELEASE) {
                msg = "🖱️ 鼠标抬起 btn" + event.getActionButton();
            } else if (act == android.view.MotionEvent.ACTION_HOVER_MOVE || act == android.view.MotionEvent.ACTION_HOVER_ENTER) {
                long now = android.os.SystemClock.elapsedRealtime();
                // Masking with 0xff keeps the input source class bits.
                if (now - lastMouseDiagAt >= 1000) { lastMouseDiagAt = now; msg = "🖱️ 移动 @" + (int) event.getX() + "," + (int) event.getY() + " src=" + (event.getSource() & 0xff); }
                moveOnly = true;
            }
            if (msg != null && !moveOnly) {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null) wv.evaluateJavascript("(function(){try{window.__remoteDiag&&window.__remoteDiag('" + msg + "');window.__keycheckFeedMouse&&window.__keycheckFeedMouse('" + msg + "');}catch(e){}})()", null);
            }
        } catch (Throwable ignore) {}
        return super.dispatchGenericMotionEvent(event);
    }

    // 把接管的按键映射为统一指令；null 表示不接管
    private String remoteKeyDir(int kc) {
        switch (kc) {
            case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MEDIA_PREVIOUS: case KeyEvent.KEYCODE_MEDIA_REWIND: return "font_down";
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_PAGE_UP: return "prev";
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_VOLUME_DOWN: case KeyEvent.KEYCODE_PAGE_DOWN: return "next";
            case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_SPACE: case KeyEvent.KEYCODE_MEDIA_NEXT: case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "font_up";
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_HEADSETHOOK: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY: case KeyEvent.KEYCODE_MEDIA_PAUSE: case KeyEvent.KEYCODE_NUMPAD_ENTER: return "dock";
            case KeyEvent.KEYCODE_CAMERA: case KeyEvent.KEYCODE_FOCUS: return "play_pause";
            default: return null;
        }
    }
}
