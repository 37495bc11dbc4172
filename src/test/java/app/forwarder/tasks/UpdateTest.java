package app.forwarder.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bralanix.forwarder.ui.MainActivity;
import com.yichudan.wework.R;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final byte[] APK = "new apk".getBytes();
    volatile int code = 200;
    volatile String check = "{\"hasUpdate\":false}";
    MockWebServer server;
    MainActivity main;

    @Before
    public void start() throws Exception {
        server = TestSupport.httpsServer(RuntimeEnvironment.getApplication());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                return p.startsWith("/api/apk/check?versionCode=1&") ? new MockResponse().setResponseCode(code).setBody(check)
                    : p.equals("/api/apk/download?versionCode=2") ? new MockResponse().setBody(new Buffer().write(APK))
                    : new MockResponse().setResponseCode(404);
            }
        });
        TestSupport.signIn(RuntimeEnvironment.getApplication(), false, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !main.checkingUpdate);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String clickCheck(int code, String check) throws Exception {
        this.code = code;
        this.check = check;
        main.findViewById(R.id.btnCheckUpdate).performClick();
        await(() -> !main.checkingUpdate);
        return main.tvUpdateStatus.getText().toString();
    }

    static String offer(int version, byte[] file) throws Exception {
        return "{\"hasUpdate\":true,\"versionName\":\"2.0\",\"versionCode\":" + version + ",\"size\":" + APK.length
            + ",\"sha256\":\"" + new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(file)).toString(16) + "\"}";
    }

    @Test
    public void checkReportsEachOutcome() throws Exception {
        assertTrue(main.tvUpdateStatus.getText().toString().endsWith("已是最新版"));
        assertTrue(clickCheck(200, offer(1, APK)).endsWith("更新信息无效"));
        assertTrue(clickCheck(500, "{}").endsWith("检测失败"));
        assertTrue(clickCheck(200, offer(2, APK)).endsWith("发现新版本 v2.0"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("新版本: v2.0 (2)"));
    }

    /** Accepts the offer and waits until the download has ended and closed its dialog. */
    void accept(byte[] hashed) throws Exception {
        clickCheck(200, offer(2, hashed));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
    }

    @Test
    public void acceptedOfferInstallsOnlyAVerifiedFile() throws Exception {
        File apk = new File(main.getCacheDir(), "updates/update-2.apk");
        accept("tampered".getBytes());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(apk.exists());
        assertTrue(ShadowToast.showedToast("更新失败: 安装包校验失败"));
        accept(APK);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.yichudan.wework.fileprovider/updates/update-2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK.length, apk.length());
    }
}
