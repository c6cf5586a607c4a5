/*
 * Runs a foreground service with an ongoing, low-importance notification so the app can keep using
 * the microphone during floating prompting; on API 29+ it asks for the microphone service type.
 * Static helpers drive it: ensure starts it and, while the running flag is false, schedules up to
 * six further starts 1.5 s apart on the main looper, and release cancels that chain and stops the
 * service. onCreate sets the running flag from whether startForeground succeeded, and onDestroy
 * clears it. The notification opens MainActivity when tapped, and its close button sends
 * ACTION_CLOSE back to this service, which asks PromptToolsPlugin to kill the overlay and then
 * stops.
 */
package com.dalvabex.tici;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 悬浮提词收音前台服务（microphone 前台服务类型）。
 *
 * 悬浮提词进行中时以前台服务身份持有麦克风，通知栏提供打开主页与强制关闭浮窗的入口。
 */
public class OverlayMicService extends Service {
    /** 是否已拿到前台身份 */
    private static volatile boolean running = false;
    public static boolean up() { return running; }
    /** 确保收音服务在线：先启动一次；若没起来且没有待办补启 → 每 1.5s 补启一次，最多约 6 次。 */
    private static final Handler RETRY = new Handler(Looper.getMainLooper());
    private static int retryLeft = 0;
    private static Runnable pendingRetry;
    public static void ensure(Context ctx) {
        if (ctx == null) return;
        startOnce(ctx);
        // A retryLeft above zero means a chain is already pending, so repeated ensure calls add
        // only immediate start attempts and never a second chain.
        if (running || retryLeft > 0) return; // 已在 或 已有轮询在补 → 不重排
        retryLeft = 6;
        if (pendingRetry != null) RETRY.removeCallbacks(pendingRetry);
        pendingRetry = new Runnable() { @Override public void run() {
            pendingRetry = null;
            if (running) { retryLeft = 0; return; }
            // Retries start from appCtx, the application context saved by startOnce; if it is null
            // the chain ends.
            Context c = appCtx; if (c == null) { retryLeft = 0; return; }
            startOnce(c);
            // Counts down from 6, reposting after each failed start while retryLeft is above 1. At
            // most six delayed attempts run, then retryLeft reaches 0 and a later ensure may
            // schedule a new chain.
            if (!running && retryLeft > 1) { retryLeft--; pendingRetry = this; RETRY.postDelayed(this, 1500); } else retryLeft = 0;
        }};
        RETRY.postDelayed(pendingRetry, 1500);
    }
    private static void startOnce(Context ctx) {
        // Saves the application context on every call for later retries. Failures in either step
        // are swallowed; whether the start worked is judged only by running.
        try { appCtx = ctx.getApplicationContext(); } catch (Throwable ignored) { }
        try {
            Intent i = new Intent(ctx, OverlayMicService.class);
            // On API 26+ a start through startForegroundService obliges onCreate to call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
        } catch (Throwable ignored) { }
    }
    private static Context appCtx;
    public static void release(Context ctx) {
        if (ctx == null) return;
        // Clearing the counter and the queued runnable before stopping keeps a pending retry from
        // restarting the service after release.
        retryLeft = 0;
        if (pendingRetry != null) { RETRY.removeCallbacks(pendingRetry); pendingRetry = null; }
        try { ctx.stopService(new Intent(ctx, OverlayMicService.class)); } catch (Throwable ignored) { }
    }

    private static final String CHANNEL_ID = "tici_overlay_mic";
    private static final int NOTI_ID = 7301;
    /** 通知栏「关闭悬浮提词」按钮请求码 */
    private static final int REQ_CLOSE = 7302;
    /** 通知栏「打开主页」点击请求码 */
    private static final int REQ_OPEN = 7303;
    /** 通知栏「关闭悬浮提词」发给本服务的 action(对应 PromptToolsPlugin.killFromNotification) */
    public static final String ACTION_CLOSE = "com.dalvabex.tici.CLOSE_OVERLAY";

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Creating a channel that already exists does not duplicate it, so this is
                // repeated on every creation.
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "悬浮提词收音", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        b.setContentTitle("悬浮提词进行中")
            .setContentText("麦克风用于 AI 跟读 / 智能停顿；点下方按钮可强制关闭浮窗")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setShowWhen(false);
        // 点击通知打开 MainActivity
        try {
            Intent open = new Intent(this, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31+, and FLAG_UPDATE_CURRENT
            // refreshes an existing matching one.
            PendingIntent piOpen = PendingIntent.getActivity(this, REQ_OPEN, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(piOpen);
        } catch (Throwable ignored) { }
        // 「关闭悬浮提词」按钮：发 ACTION_CLOSE 给本服务，由 onStartCommand 处理
        try {
            Intent close = new Intent(this, OverlayMicService.class);
            close.setAction(ACTION_CLOSE);
            PendingIntent piClose = PendingIntent.getService(this, REQ_CLOSE, close,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null, "关闭悬浮提词", piClose).build());
        } catch (Throwable ignored) { }
        boolean started = false;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // If the system rejects the microphone type, the catch below retries once without
                // a type.
                startForeground(NOTI_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTI_ID, b.build());
            }
            started = true;
        } catch (Throwable ignored) {
            // 带麦克风类型启动失败 → 退回不带类型再试一次
            try { startForeground(NOTI_ID, b.build()); started = true; } catch (Throwable ignored2) { }
        }
        // running is true if either startForeground call succeeded. If neither did, the service
        // stops itself and ensure's retries keep trying.
        running = started;
        // 拿不到前台身份就停掉自己
        if (!started) { try { stopSelf(); } catch (Throwable ignored2) { } }
    }

    @Override public void onDestroy() {
        // Clearing the flag lets a later ensure start the service and schedule retries again.
        running = false;
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // 通知栏「关闭悬浮提词」：通知插件关闭浮窗，并停掉本服务
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            // Asks the plugin to close the overlay before stopping; onDestroy then clears running.
            PromptToolsPlugin.killFromNotification();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Ordinary starts from startOnce need no work here, because onCreate already posted the
        // notification. START_NOT_STICKY keeps the system from recreating the service after
        // killing it.
        return START_NOT_STICKY;
    }
}
