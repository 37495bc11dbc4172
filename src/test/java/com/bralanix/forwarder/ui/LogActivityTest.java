package com.bralanix.forwarder.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.bralanix.forwarder.provider.RulesProvider;
import com.yichudan.wework.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    void report(long time, String error) throws Exception {
        ctx.getContentResolver().call(RulesProvider.hookLogsUri, "reportLog", new JSONObject()
            .put("timestamp", time).put("sourceGroup", "S" + time).put("targetGroup", "T")
            .put("msgType", "text").put("success", error == null).put("error", error).toString(), null);
    }

    // Refreshes by the menu, waits for the background diff.
    static String row(LogActivity a, int count, int i, int id) throws Exception {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        for (int n = 0; n < 200 && a.adapter.getItemCount() != count; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, a.adapter.getItemCount());
        RecyclerView rv = a.findViewById(R.id.rvLogs);
        rv.layout(0, 0, 1000, 2000);
        View row = rv.getChildAt(i);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void reportedEntriesShowNewestFirstWithErrorAndRefreshReloads() throws Exception {
        report(1000, null);
        report(2000, "boom");
        report(3000, null);
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals("S3000 → T", row(a, 3, 0, R.id.tvLogGroups));
        assertEquals("失败：boom", row(a, 3, 1, R.id.tvLogResult));
        assertEquals("成功", row(a, 3, 2, R.id.tvLogResult));
        report(4000, null);
        assertEquals("S4000 → T", row(a, 4, 0, R.id.tvLogGroups));

        ctx.getSharedPreferences("hook_logs", Context.MODE_PRIVATE).edit().putString("logs", "{garbage").commit();
        assertNull(row(a, 0, 0, R.id.tvLogGroups));
    }
}
