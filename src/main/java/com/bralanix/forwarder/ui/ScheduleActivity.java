/*
 * Lists the schedule tasks (a schedule group and its target groups) and adds or edits them in a
 * dialog whose buttons ScheduleGroupClickListener serves and whose confirm ScheduleConfirmListener
 * handles. Groups are the ones the module recognised, as (name, id) pairs. Tasks are kept in
 * ConfigManager.
 */
package com.bralanix.forwarder.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bralanix.forwarder.db.ConfigManager;
import com.bralanix.forwarder.model.GroupInfo;
import com.bralanix.forwarder.schedule.ScheduleTask;
import com.google.android.material.appbar.MaterialToolbar;
import com.yichudan.wework.R;

import java.util.ArrayList;
import java.util.List;

import app.forwarder.tasks.ScheduleConfirmListener;
import app.forwarder.tasks.ScheduleGroupClickListener;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;

public final class ScheduleActivity extends AppCompatActivity {
    public final List<Pair<String, String>> recognizedGroups = new ArrayList<>();
    public final List<ScheduleTask> taskConfigs = new ArrayList<>();
    public LinearLayout taskList;
    public View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        ConfigManager.INSTANCE.initForApp(this);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        for (GroupInfo group : ConfigManager.INSTANCE.getRecognizedGroups()) {
            recognizedGroups.add(new Pair<>(group.getName(), group.getConversationId()));
        }
        taskConfigs.addAll(ConfigManager.INSTANCE.getScheduleTasks());
        taskList = findViewById(R.id.layoutScheduleTasks);
        emptyView = findViewById(R.id.tvScheduleEmpty);
        findViewById(R.id.btnAddSchedule).setOnClickListener(v -> showTaskDialog(-1));
        refreshTaskList();
    }

    /** Saves taskConfigs and shows them again. */
    public void refreshTaskList() {
        ConfigManager.INSTANCE.saveScheduleTasks(taskConfigs);
        taskList.removeAllViews();
        for (int i = 0; i < taskConfigs.size(); i++) {
            ScheduleTask task = taskConfigs.get(i);
            StringBuilder text = new StringBuilder("\ud83d\udccb ").append(task.getGroupName()).append("\n→ ");
            for (Pair<?, ?> target : task.getTargets()) {
                text.append(target.getFirst()).append("  ");
            }
            TextView row = new TextView(this);
            row.setText(text.toString().trim());
            row.setPadding(0, 24, 0, 24);
            int index = i;
            row.setOnClickListener(v -> showTaskDialog(index));
            taskList.addView(row);
        }
        emptyView.setVisibility(taskConfigs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Opens the task dialog: index -1 adds a task, any other index edits that one. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void showTaskDialog(int index) {
        View form = getLayoutInflater().inflate(R.layout.dialog_schedule_task, null);
        TextView groupButton = form.findViewById(R.id.btnScheduleGroup);
        LinearLayout targetsLayout = form.findViewById(R.id.layoutScheduleTargets);
        Ref.ObjectRef<Object> selectedGroup = new Ref.ObjectRef<>();
        ArrayList selectedTargets = new ArrayList();
        if (index >= 0) {
            ScheduleTask task = taskConfigs.get(index);
            selectedGroup.element = new Pair<>(task.getGroupName(), task.getGroupId());
            groupButton.setText("\ud83d\udccb " + task.getGroupName());
            for (Pair<?, ?> target : task.getTargets()) {
                selectedTargets.add(target);
                addTargetView(targetsLayout, target);
            }
        }
        groupButton.setOnClickListener(new ScheduleGroupClickListener(this, selectedGroup, groupButton, 0));
        form.findViewById(R.id.btnAddScheduleTarget).setOnClickListener(
            new ScheduleGroupClickListener(this, selectedTargets, targetsLayout, 1));
        new AlertDialog.Builder(this)
            .setTitle(index >= 0 ? "编辑排单" : "添加排单")
            .setView(form)
            .setPositiveButton("确定", new ScheduleConfirmListener(selectedGroup, this, selectedTargets, index))
            .setNegativeButton("取消", null)
            .show();
    }

    public void addTargetView(LinearLayout layout, Pair<?, ?> target) {
        TextView view = new TextView(this);
        view.setText("\ud83c\udfaf " + target.getFirst());
        layout.addView(view);
    }
}
