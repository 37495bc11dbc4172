package com.bralanix.forwarder.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bralanix.forwarder.provider.RulesProvider;
import com.yichudan.wework.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    static AlertDialog open(View v) {
        v.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the task dialog and picks the item at index from the list it opens. */
    static ShadowAlertDialog pick(AlertDialog d, int button, int index) {
        d.findViewById(button).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        if (index >= 0) list.clickOnItem(index);
        return list;
    }

    static void confirm(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String row(ScheduleActivity s) {
        return ((TextView) s.taskList.getChildAt(0)).getText().toString();
    }

    @Test
    public void addKeepAndEditTask() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app, true, false);
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).create().get().scheduleTool.getVisibility());
        TestSupport.signIn(app, false, true);
        app.getContentResolver().call(RulesProvider.CONTENT_URI, "reportGroups",
            "[{\"conversationId\":\"1\",\"name\":\"A\"},{\"conversationId\":\"2\",\"name\":\"B\"},{\"conversationId\":\"3\",\"name\":\"C\"}]", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(View.VISIBLE, main.scheduleTool.getVisibility());
        main.scheduleTool.performClick();
        ScheduleActivity s = Robolectric.buildActivity(ScheduleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        AlertDialog d = open(s.findViewById(R.id.btnAddSchedule));
        pick(d, R.id.btnScheduleGroup, 0);
        pick(d, R.id.btnAddScheduleTarget, 1);
        pick(d, R.id.btnAddScheduleTarget, 1);
        assertEquals(Arrays.asList("A"), Arrays.asList(pick(d, R.id.btnAddScheduleTarget, -1).getItems()));
        confirm(d);
        assertEquals("\ud83d\udccb A\n→ B  C", row(s));

        s = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        assertEquals("\ud83d\udccb A\n→ B  C", row(s));
        d = open(s.taskList.getChildAt(0));
        pick(d, R.id.btnScheduleGroup, 2);
        confirm(d);
        assertEquals(1, s.taskList.getChildCount());
        assertEquals("\ud83d\udccb C\n→ B  C", row(s));

        confirm(open(s.findViewById(R.id.btnAddSchedule)));
        assertTrue(ShadowToast.showedToast("请选择排单群"));
        assertEquals(1, s.taskList.getChildCount());
    }
}
