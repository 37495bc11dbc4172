package com.bralanix.forwarder.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.content.DialogInterface.*;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.bralanix.forwarder.db.ConfigManager;
import com.bralanix.forwarder.model.*;
import com.bralanix.forwarder.provider.RulesProvider;
import com.yichudan.wework.R;
import java.util.Arrays;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final ConfigManager cm = ConfigManager.INSTANCE;

    static MainActivity main() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        // onResume's account refresh and update check seem running: no request leaves.
        c.get().startupTaskStarted = c.get().checkingUpdate = true;
        return c.start().resume().visible().get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(RecyclerView rv, int i) {
        idle();
        rv.layout(0, 0, 1000, 2000);
        return rv.getChildAt(i);
    }

    static AlertDialog choose(Activity a, int id, int button) {
        a.findViewById(id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(AlertDialog d, String name, String id) {
        ViewGroup form = (ViewGroup) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText(name);
        ((TextView) form.getChildAt(1)).setText(id);
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listOnlyWithLicenceEmptyViewWithoutRules() {
        TestSupport.signIn(ctx, true, false);
        MainActivity a = main();
        assertEquals(View.VISIBLE, a.ruleSectionHeader.getVisibility());
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
        TestSupport.signIn(ctx, false, false);
        cm.saveRule(new ForwardRule());
        a = main();
        assertEquals(View.GONE, a.ruleSectionHeader.getVisibility());
        assertEquals(View.GONE, a.rvRules.getVisibility());
    }

    @Test
    public void rowsToggleEditDeleteProviderGivesEnabled() throws Exception {
        TestSupport.signIn(ctx, true, false);
        cm.initForApp(ctx);
        ForwardRule r = new ForwardRule();
        r.setSourceGroup(new GroupInfo("a", "A"));
        r.setTargetGroups(Arrays.asList(new GroupInfo("b", "B"), new GroupInfo("c", "C")));
        cm.saveRule(r);
        cm.saveRule(new ForwardRule());
        MainActivity a = main();
        View row = row(a.rvRules, 0);
        assertEquals("A", text(row, R.id.tvRuleSource));
        assertEquals("→ B、C", text(row, R.id.tvRuleTargets));
        row.findViewById(R.id.switchRuleEnabled).performClick();
        assertFalse(cm.getRule(r.getId()).getEnabled());
        Cursor c = ctx.getContentResolver().query(RulesProvider.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        JSONArray rules = new JSONArray(c.getString(0));
        c.close();
        assertEquals(1, rules.length());
        assertNotEquals(r.getId(), rules.getJSONObject(0).getString("id"));

        row.findViewById(R.id.btnEditRule).performClick();
        RuleEditActivity e = Robolectric.buildActivity(RuleEditActivity.class,
            shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("A", text(e.getWindow().getDecorView(), R.id.tvSourceGroup));
        assertEquals(2, e.targetAdapter.getItemCount());
        e.findViewById(R.id.btnSaveRule).performClick();
        assertEquals(2, cm.getRules().size());

        row.findViewById(R.id.btnDeleteRule).performClick();
        assertNull(cm.getRule(r.getId()));
        assertEquals(1, a.rulesAdapter.getItemCount());
    }

    @Test
    public void editorTypesPicksSkipsDuplicatesRemovesSaves() {
        RuleEditActivity e = Robolectric.buildActivity(RuleEditActivity.class).setup().get();
        choose(e, R.id.btnChooseSource, BUTTON_NEUTRAL);
        assertEquals("暂无已识别的群，请先在企业微信群中发消息", ShadowToast.getTextOfLatestToast());
        ctx.getContentResolver().call(RulesProvider.CONTENT_URI, "reportGroups",
            "[{\"conversationId\":\"g1\",\"name\":\"A\"},{\"conversationId\":\"g2\",\"name\":\"B\"}]", null);

        e.findViewById(R.id.btnSaveRule).performClick();
        assertEquals("请选择源群", ShadowToast.getTextOfLatestToast());
        type(choose(e, R.id.btnChooseSource, BUTTON_POSITIVE), "Src", "s1");
        assertEquals("Src", text(e.getWindow().getDecorView(), R.id.tvSourceGroup));
        e.findViewById(R.id.btnSaveRule).performClick();
        assertEquals("请至少添加一个目标群", ShadowToast.getTextOfLatestToast());
        assertTrue(cm.getRules().isEmpty());

        for (int p : new int[] {0, -1, 1, 0}) {
            AlertDialog d = choose(e, R.id.btnAddTarget, p < 0 ? BUTTON_POSITIVE : BUTTON_NEUTRAL);
            if (p < 0) type(d, "", "x");
            else d.getListView().performItemClick(null, p, p);
        }
        RecyclerView rv = e.findViewById(R.id.rvTargets);
        assertEquals(3, e.targetGroups.size());
        row(rv, 1).findViewById(R.id.btnRemoveTarget).performClick();
        assertEquals("2", text(row(rv, 1), R.id.tvTargetIndex));
        assertEquals("B", text(row(rv, 1), R.id.tvTargetName));
        row(rv, 0).performLongClick();

        e.findViewById(R.id.btnSaveRule).performClick();
        ForwardRule saved = cm.getRules().get(0);
        assertEquals("s1", saved.getSourceGroup().getConversationId());
        assertEquals(Arrays.asList(new GroupInfo("g2", "B")), saved.getTargetGroups());
        assertTrue(e.isFinishing());
    }
}
