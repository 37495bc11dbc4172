package com.bralanix.forwarder.ui;

import static android.os.Looper.getMainLooper;
import static com.bralanix.forwarder.ui.AccountTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;

import com.bralanix.forwarder.provider.RulesProvider;
import com.bralanix.forwarder.service.KeepAliveService;
import com.yichudan.wework.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.*;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Application app = RuntimeEnvironment.getApplication();

    MockWebServer server(boolean automation) throws Exception {
        TestSupport.signIn(app, automation, false);
        MockWebServer s = TestSupport.httpsServer(app);
        ((QueueDispatcher) s.getDispatcher()).setFailFast(true);
        return s;
    }

    /** Waits for the start's threads: refresh, update check, self-check up to keep-alive. */
    MainActivity started(ActivityController<MainActivity> c) throws Exception {
        MainActivity a = c.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
        await(() -> !a.startupTaskStarted && !a.checkingUpdate && shadowOf(app).peekNextStartedService() != null);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return a;
    }

    static String status(MainActivity a, int color) {
        assertEquals(a.getColor(color), a.statusDot.getBackgroundTintList().getDefaultColor());
        return a.tvStatus.getText() + " " + a.tvStatusDetail.getText();
    }

    void report(int sent) {
        app.getContentResolver().call(RulesProvider.CONTENT_URI, "reportStatus",
            "{\"groups\":3,\"dailySent\":" + sent + ",\"dailyLimit\":10,\"weworkName\":\"企微甲\"}", null);
    }

    @Test
    public void statusSwitchSelfCheckAndKeepAlive() throws Exception {
        MockWebServer s = server(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("模块未激活 等待模块加载…", status(c.get(), R.color.red));
        MainActivity a = started(c);
        assertEquals("模块未加载：请启用模块后重启企业微信", ShadowToast.getTextOfLatestToast());
        assertEquals("模块未激活 模块 v1.0 已安装，请重启企业微信以加载", status(a, R.color.red));
        report(5);
        c.pause().resume();
        await(() -> !a.startupTaskStarted && !a.checkingUpdate);
        assertEquals("转发运行中 已启用 3 个群，规则 0/0 条已启用，今日已发送 5/10", status(a, R.color.green));
        assertEquals("企微甲", a.tvWeworkAccount.getText().toString());
        report(10);
        a.switchGlobal.performClick();
        assertEquals("转发已关闭 已启用 3 个群，今日已发送 10/10", status(a, R.color.red));
        c.pause().stop().destroy();
        MainActivity b = started(Robolectric.buildActivity(MainActivity.class).create());
        assertEquals("模块已加载 v1.0", ShadowToast.getTextOfLatestToast());
        assertFalse(b.switchGlobal.isChecked());
        b.switchGlobal.performClick();
        assertEquals("今日发送已达上限 今日已发送 10/10，明日自动恢复", status(b, R.color.orange));
        KeepAliveService k = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(k).getLastForegroundNotification());
        s.shutdown();
    }

    @Test
    public void automaticVisitOpensWeComUnlessTouched() throws Exception {
        MockWebServer s = server(false);
        ResolveInfo w = new ResolveInfo();
        w.activityInfo = new ActivityInfo();
        w.activityInfo.packageName = "com.tencent.wework";
        w.activityInfo.name = "W";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.wework"), w);
        for (int touch = 0; touch < 2; touch++) {
            MainActivity a = started(Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("com.yichudan.wework.extra.AUTOMATIC_VISIT", true)).create());
            if (touch > 0) a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(29900));
            assertNull(shadowOf(a).getNextStartedActivity());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent n = shadowOf(a).getNextStartedActivity();
            assertEquals(touch > 0 ? null : "com.tencent.wework", n == null ? null : n.getComponent().getPackageName());
        }
        s.shutdown();
    }
}
