/*
 * Lists forwarding log entries from a content provider, newest first. Each refresh queries
 * RulesProvider.hookLogsUri and reads the first row's first column as a JSON array string. It maps
 * each object to a ForwardLog and replaces the adapter's list. Refresh runs on create, on every
 * resume and from any toolbar menu item.
 */
package com.bralanix.forwarder.ui;

import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.bralanix.forwarder.model.ForwardLog;
import com.bralanix.forwarder.provider.RulesProvider;
import com.yichudan.wework.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import app.forwarder.tasks.ForwardLogAdapter;

/**
 * 显示转发日志列表。
 */
public final class LogActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the first refreshLogs, which calls submitList on it.
     */
    public ForwardLogAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            refreshLogs();
            return true;
        });

        adapter = new ForwardLogAdapter();
        RecyclerView recyclerView = findViewById(R.id.rvLogs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // onResume follows on first launch and loads again; each load replaces the whole list.
        refreshLogs();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLogs();
    }

    public void refreshLogs() {
        List<ForwardLog> logs = new ArrayList<>();
        // try-with-resources closes the cursor even when parsing below throws.
        try (Cursor cursor = getContentResolver().query(
                RulesProvider.hookLogsUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only column 0 of the first row is read; a null cursor or an empty result leaves
                // the list empty.
                String raw = cursor.getString(0);
                if (raw == null) {
                    raw = "";
                }
                // Null or blank text becomes an empty array, so JSONArray isn't given an empty
                // string.
                String logsJson = StringsKt.isBlank(raw) ? "[]" : raw;
                JSONArray arr = new JSONArray(logsJson);
                // Newest entries first
                for (int i = arr.length() - 1; i >= 0; i--) {
                    // With three stored entries the loop adds indexes 2, 1, 0, reversing the
                    // stored order.
                    JSONObject obj = arr.getJSONObject(i);
                    long timestamp = obj.optLong("timestamp");
                    String sourceName = obj.optString("sourceGroup");
                    String targetName = obj.optString("targetGroup");
                    String msgType = obj.optString("msgType");
                    // A missing success key counts as success; missing string keys come back as
                    // empty strings from optString.
                    boolean success = obj.optBoolean("success", true);
                    String errorMsg = obj.optString("error");
                    // Blank error text is stored as null, so the entry carries no error.
                    if (StringsKt.isBlank(errorMsg)) {
                        errorMsg = null;
                    }

                    // The second constructor argument is always an empty string here.
                    logs.add(new ForwardLog(
                            timestamp,
                            "",
                            sourceName,
                            targetName,
                            msgType,
                            success,
                            errorMsg
                    ));
                }
            }
        } catch (Throwable ignored) {
        }
        // Any failure in the query or JSON parsing is swallowed, and the entries parsed before it
        // are still submitted, possibly none.
        adapter.submitList(logs);
    }
}
