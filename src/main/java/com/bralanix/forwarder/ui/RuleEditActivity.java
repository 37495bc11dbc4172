/*
 * Edits one forwarding rule: the rule named by EXTRA_RULE_ID, or a new one. The source group and
 * the targets each come from a choose dialog whose buttons ActivityDialogListener serves: typed in
 * by hand, or picked from the groups the module recognised. Save keeps the rule once it has a
 * source and at least one target.
 */
package com.bralanix.forwarder.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralanix.forwarder.db.ConfigManager;
import com.bralanix.forwarder.model.ForwardRule;
import com.bralanix.forwarder.model.GroupInfo;
import com.google.android.material.appbar.MaterialToolbar;
import com.yichudan.wework.R;

import java.util.ArrayList;
import java.util.List;

import app.forwarder.tasks.ActivityDialogListener;
import app.forwarder.tasks.GroupInfoForwarder;
import app.forwarder.tasks.SelectedGroupsHandler;
import app.forwarder.tasks.SourceGroupSelectedHandler;
import app.forwarder.tasks.TargetGroupAdapter;

import kotlin.jvm.functions.Function1;

public final class RuleEditActivity extends AppCompatActivity {
    public static final String EXTRA_RULE_ID = "rule_id";

    public ForwardRule rule;
    public final List<GroupInfo> targetGroups = new ArrayList<>();
    public TargetGroupAdapter targetAdapter;
    /** The recognised groups the picker shows; null makes it read them again. */
    public List<GroupInfo> cachedGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_edit);
        ConfigManager.INSTANCE.initForApp(this);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        ForwardRule saved = ConfigManager.INSTANCE.getRule(getIntent().getStringExtra(EXTRA_RULE_ID));
        rule = saved != null ? saved : new ForwardRule();
        targetGroups.addAll(rule.getTargetGroups());

        TextView sourceView = findViewById(R.id.tvSourceGroup);
        if (rule.getSourceGroup() != null) sourceView.setText(rule.getSourceGroup().getName());
        targetAdapter = new TargetGroupAdapter(targetGroups, new SelectedGroupsHandler(this, 0));
        RecyclerView targetList = findViewById(R.id.rvTargets);
        targetList.setLayoutManager(new LinearLayoutManager(this));
        targetList.setAdapter(targetAdapter);

        SourceGroupSelectedHandler onSource = new SourceGroupSelectedHandler(this, sourceView);
        findViewById(R.id.btnChooseSource).setOnClickListener(
            v -> showChooser("选择源群", onSource, 0, onSource));
        SelectedGroupsHandler onTargets = new SelectedGroupsHandler(this, 1);
        findViewById(R.id.btnAddTarget).setOnClickListener(
            v -> showChooser("添加目标群", onTargets, 2, new GroupInfoForwarder(0, onTargets)));
        findViewById(R.id.btnSaveRule).setOnClickListener(v -> save());
    }

    private void showChooser(String title, Function1<Object, Object> typed, int typedCase, Function1<Object, Object> picked) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setPositiveButton("手动输入", new ActivityDialogListener(this, title, typed, typedCase))
            .setNeutralButton("从已识别群选择", new ActivityDialogListener(this, title, picked, 1))
            .setNegativeButton("取消", null)
            .show();
    }

    /** Asks for one group's name and id and hands it to callback as a GroupInfo. */
    public void showManualInput(String title, Function1<Object, Object> callback) {
        EditText nameInput = new EditText(this);
        nameInput.setHint("群名称");
        EditText idInput = new EditText(this);
        idInput.setHint("群ID");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 0);
        form.addView(nameInput);
        form.addView(idInput);
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setView(form)
            .setPositiveButton("确定", (dialog, which) -> {
                String id = idInput.getText().toString().trim();
                String name = nameInput.getText().toString().trim();
                if (id.isEmpty()) {
                    Toast.makeText(this, "请输入群ID", Toast.LENGTH_SHORT).show();
                    return;
                }
                callback.invoke(new GroupInfo(id, name.isEmpty() ? id : name));
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** Lists the recognised groups and hands the one picked to callback. */
    public void showGroupPicker(String title, Function1<Object, Object> callback) {
        if (cachedGroups == null) cachedGroups = ConfigManager.INSTANCE.getRecognizedGroups();
        List<GroupInfo> groups = cachedGroups;
        if (groups.isEmpty()) {
            Toast.makeText(this, "暂无已识别的群，请先在企业微信群中发消息", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) names[i] = groups.get(i).getName();
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(names, (dialog, which) -> callback.invoke(groups.get(which)))
            .setNegativeButton("取消", null)
            .show();
    }

    private void save() {
        if (rule.getSourceGroup() == null) {
            Toast.makeText(this, "请选择源群", Toast.LENGTH_SHORT).show();
            return;
        }
        if (targetGroups.isEmpty()) {
            Toast.makeText(this, "请至少添加一个目标群", Toast.LENGTH_SHORT).show();
            return;
        }
        rule.setTargetGroups(new ArrayList<>(targetGroups));
        ConfigManager.INSTANCE.saveRule(rule);
        Toast.makeText(this, "规则已保存", Toast.LENGTH_SHORT).show();
        finish();
    }
}
