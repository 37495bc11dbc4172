package com.bralanix.forwarder.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.content.Intent;

import com.yichudan.wework.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.account.ServerConfig;
import okhttp3.mockwebserver.*;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static void await(BooleanSupplier c) throws Exception {
        for (int i = 0; !c.getAsBoolean(); i++) {
            assertTrue(i < 3000);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer s = TestSupport.httpsServer(app);
        s.enqueue(new MockResponse().setResponseCode(401).setBody("{\"ok\":false,\"error\":\"密码错误\"}"));
        s.enqueue(new MockResponse().setBody("{\"ok\":true,\"data\":{\"token\":\"dvt_9\",\"account\":{\"username\":\"demo\"}}}"));
        AccountLoginActivity a = Robolectric.setupActivity(AccountLoginActivity.class);
        a.loginButton.performClick();
        assertEquals("请输入账号和密码", a.messageView.getText().toString());
        a.accountInput.setText(" demo ");
        a.passwordInput.setText("bad");
        a.loginButton.performClick();
        assertFalse(a.loginButton.isEnabled());
        await(() -> a.messageView.length() > 0);
        assertEquals("密码错误", a.messageView.getText().toString());
        assertTrue(a.loginButton.isEnabled());
        a.passwordInput.setText("good");
        a.loginButton.performClick();
        await(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String id = ServerConfig.getDeviceId(app);
        assertTrue(s.takeRequest().getBody().readUtf8().contains(id));
        RecordedRequest r = s.takeRequest();
        assertEquals("/api/device/customer-login", r.getPath());
        assertEquals("{\"account\":\"demo\",\"password\":\"good\",\"deviceId\":\"" + id + "\"}", r.getBody().readUtf8());
        assertEquals("dvt_9", app.getSharedPreferences("server_config", 0).getString("apiToken", ""));
        assertEquals("demo", ServerConfig.loadAccount(app).username);
        // Signed in, the screen forwards to the main screen.
        AccountLoginActivity b = Robolectric.buildActivity(AccountLoginActivity.class).create().get();
        assertTrue(b.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        s.shutdown();
    }

    @Test
    public void refreshAndSwitchAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app, false, false);
        MockWebServer s = TestSupport.httpsServer(app);
        String[] id = {"other"};
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                boolean ok = r.getPath().endsWith("/customer-session") && "Bearer dvt_test".equals(r.getHeader("Authorization"))
                    && r.getBody().readUtf8().equals("{\"deviceId\":\"device-1\"}");
                return new MockResponse().setResponseCode(ok ? 200 : 404).setBody("{\"ok\":true,\"data\":{\"deviceId\":\""
                    + id[0] + "\",\"account\":{\"username\":\"demo\",\"scheduleGranted\":true}}}");
            }
        });
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        await(() -> !a.startupTaskStarted && !a.checkingUpdate && shadowOf(app).peekNextStartedService() != null);
        assertFalse(ServerConfig.loadAccount(app).scheduleGranted);
        id[0] = "device-1";
        c.pause().resume();
        await(() -> a.scheduleTool.getVisibility() == View.VISIBLE && !a.checkingUpdate);
        assertTrue(ServerConfig.loadAccount(app).scheduleGranted);
        ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_switch_account, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), i.getComponent().getClassName());
        AccountLoginActivity l = Robolectric.buildActivity(AccountLoginActivity.class, i).setup().get();
        assertEquals("demo", l.accountInput.getText().toString());
        s.shutdown();
    }
}
