/*
 * Requests microphone access, plus notification access on API 33+, from an activity and reports to
 * PromptToolsPlugin whether microphone access ended up granted, finishing once it has reported.
 */
package com.dalvabex.tici;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * 权限代理页（中转页）。
 *
 * 由这张页面发起麦克风（及安卓13+通知）权限请求，结果回报给 PromptToolsPlugin。
 *
 * 流程：启动即判断 → {都已授权} 直接 onMicResult(true) 收工不弹 | {有缺} 标记 markMicAskedStatic
 * + requestPermissions。系统应答回 onRequestPermissionsResult → 按麦克风授权态回报；
 * 返回键 → onBackPressed 按当前授权态回报；页面销毁时 onMicSettled。
 */
public class PermProxyActivity extends Activity {
    /**
     * The result handler never checks this code; it re-reads the permission state instead.
     */
    static final int REQ = 7711;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 麦克风已授且通知权限不缺(仅安卓13+需要)→ 直接收工
        boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Below API 33 notifications need no runtime permission, so only the microphone decides
        // whether the request is skipped.
        boolean haveNotif = Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (granted && haveNotif) {
            PromptToolsPlugin.onMicResult(true);
            finish();
            return;
        }
        PromptToolsPlugin.markMicAskedStatic();
        // 麦克风已授只差通知 → 只请求通知；否则请求插件给出的整套麦克风权限
        String[] perms = granted ? new String[]{ Manifest.permission.POST_NOTIFICATIONS } : PromptToolsPlugin.micPermissions();
        ActivityCompat.requestPermissions(this, perms, REQ);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 以麦克风为准判成败，通知权限不影响结果
        boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        PromptToolsPlugin.onMicResult(granted);
        finish();
    }

    @Override protected void onDestroy() {
        // 页面结束：通知插件本次询问已了结
        PromptToolsPlugin.onMicSettled();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 返回键：按当前麦克风授权态回报
        boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        PromptToolsPlugin.onMicResult(granted);
        super.onBackPressed();
    }
}
