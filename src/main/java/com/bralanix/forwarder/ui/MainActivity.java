/*
 * Runs the main screen after login: users without a login are sent to the login screen, otherwise
 * the views are bound, listeners are wired, and the screen shows the global switch, the rule list,
 * hook status, daily counts, the account name and the update state. An automatic visit is tracked
 * in automaticVisitDeadline, where 0 means none, -1 means requested but not yet timed, and any
 * other value is an elapsedRealtime deadline. That state comes from the launching intent, survives
 * recreation, is armed on window focus and is cleared by user interaction or leaving. Background
 * work runs on plain threads, while the visit timeout is posted to mainHandler on the main looper.
 */
package com.bralanix.forwarder.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bralanix.forwarder.db.ConfigManager;
import com.bralanix.forwarder.hook.HookForegroundPolicy;
import com.bralanix.forwarder.model.ForwardRule;
import com.bralanix.forwarder.provider.RulesProvider;
import com.yichudan.wework.R;

import base.BaseActivity;

import java.util.Collections;
import java.util.List;

import app.account.Account;
import app.account.ServerConfig;

import menu.MenuItemListener;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;

import widget.SwitchCheckListener;
import status.StatusCache;

import app.forwarder.tasks.MainClickListener;
import app.forwarder.tasks.MainTask;
import app.forwarder.tasks.RuleActionHandler;
import app.forwarder.tasks.RuleAdapter;
import app.forwarder.tasks.RuleToggleHandler;
import app.forwarder.tasks.UpdateCheckTask;

import kotlin.Pair;


public final class MainActivity extends BaseActivity {

    /**
     * Compared against a masked flag, so zero means FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is absent.
     */
    public static final int NO_FLAG = 0;

    public RecyclerView rvRules;
    public SwitchMaterial switchGlobal;
    public View emptyView;
    public TextView tvStatus;
    public TextView tvStatusDetail;
    /**
     * Makes onResume start the MainTask(this, 2) thread only once per activity instance.
     */
    public volatile boolean startupTaskStarted;
    /**
     * Read by refreshStatus: when null, the inactive-hook detail shows the waiting text instead of
     * the restart text.
     */
    public volatile String moduleVersion;
    public volatile int hookVersion;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds 0, -1 or an absolute SystemClock.elapsedRealtime value in milliseconds; 0 is the only
     * value that lets onResume run the silent update check.
     */
    public long automaticVisitDeadline;
    public RuleAdapter rulesAdapter;
    public TextView tvWeworkAccount;
    public TextView tvUpdateStatus;
    public View statusDot;
    /**
     * Set by checkForUpdate just before the check thread starts, so a repeated tap returns early
     * instead of starting a second check.
     */
    public volatile boolean checkingUpdate;
    public View ruleSectionHeader;
    public View scheduleTool;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves every view field null, so nothing below may run
        // for a user who is not logged in.
        if (!ServerConfig.isLoggedIn(this)) {
            startActivity(new Intent(this, AccountLoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Must run before isGlobalEnabled and getRules are read below and in refreshRuleList and
        // refreshStatus.
        ConfigManager.INSTANCE.initForApp(this);

        rvRules = findViewById(R.id.rvRules);
        emptyView = findViewById(R.id.emptyView);
        switchGlobal = findViewById(R.id.switchGlobal);
        tvStatus = findViewById(R.id.tvStatus);
        tvStatusDetail = findViewById(R.id.tvStatusDetail);
        tvWeworkAccount = findViewById(R.id.tvWeworkAccount);
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus);
        statusDot = findViewById(R.id.statusDot);
        ruleSectionHeader = findViewById(R.id.ruleSectionHeader);
        scheduleTool = findViewById(R.id.btnSchedule);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(new MenuItemListener(3, this));

        refreshWeworkAccount();
        setUpdateStatus("正在检查");

        // The switch is set before its listener is attached, so restoring the saved state does not
        // fire SwitchCheckListener.
        switchGlobal.setChecked(ConfigManager.INSTANCE.isGlobalEnabled());
        refreshStatus(switchGlobal.isChecked());

        switchGlobal.setOnCheckedChangeListener(
            new SwitchCheckListener(this, 1));

        // Setup rule list
        rulesAdapter = new RuleAdapter(new RuleToggleHandler(this), new RuleActionHandler(this, 0), new RuleActionHandler(this, 1));
        rvRules.setLayoutManager(new LinearLayoutManager(this));
        rvRules.setAdapter(rulesAdapter);

        // Buttons
        findViewById(R.id.btnAddRule).setOnClickListener(
            new MainClickListener(this, 0));

        findViewById(R.id.btnViewLogs).setOnClickListener(
            new MainClickListener(this, 1));

        findViewById(R.id.btnCheckUpdate).setOnClickListener(
            new MainClickListener(this, 2));

        scheduleTool.setOnClickListener(
            new MainClickListener(this, 3));
        // Header and schedule-button visibility depend on account flags, and they are set before
        // the list is filled.
        updateRuleSectionVisibility();
        updateScheduleToolVisibility();

        refreshRuleList();
        // -1 marks a pending automatic visit whose timer starts on first focus.
        long initialDeadline;
        // A saved deadline from recreation wins; otherwise -1 is used only for a fresh launch
        // carrying the extra as true, so a launch from recents with the extra still gives 0.
        if (savedInstanceState != null) {
            initialDeadline = savedInstanceState.getLong("automatic_visit_deadline");
        } else {
            Intent intent = getIntent();
            initialDeadline = ((intent.getFlags()
                    & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == NO_FLAG
                && intent.getBooleanExtra(
                    "com.yichudan.wework.extra.AUTOMATIC_VISIT",
                    false)) ? -1L : 0L;
        }
        automaticVisitDeadline = initialDeadline;

        // The MainTask(this, 0) work runs off the main thread right after setup.
        new Thread(new MainTask(this, 0)).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything here is re-read on each resume because rules, account data and hook status
        // can change while another screen is in front.
        refreshRuleList();
        refreshWeworkAccount();
        refreshStatus(switchGlobal.isChecked());
        updateScheduleToolVisibility();
        if (!startupTaskStarted) {
            startupTaskStarted = true;
            new Thread(new MainTask(this, 2)).start();
        }
        // An automatic visit defers the silent update check, so it only runs when no visit is
        // pending or active.
        if (automaticVisitDeadline == 0L) {
            checkForUpdate(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keep the automatic visit deadline across recreation.
        super.onSaveInstanceState(outState);
        outState.putLong("automatic_visit_deadline", automaticVisitDeadline);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this launch and not the
        // original one.
        setIntent(intent);
        // Re-evaluate the automatic visit from the new intent.
        mainHandler.removeCallbacks(automaticVisitTimeout);
        automaticVisitDeadline =
            ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                == NO_FLAG && intent.getBooleanExtra(
                "com.yichudan.wework.extra.AUTOMATIC_VISIT",
                false)) ? -1L : 0L;
        // If the window already has focus, onWindowFocusChanged will not fire again, so the timer
        // is armed here.
        if (hasWindowFocus()) scheduleAutoVisitTimer();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the activity ends the automatic visit.
        automaticVisitDeadline = 0L;
        // Drops a pending timeout so the finished visit cannot still fire later.
        mainHandler.removeCallbacks(automaticVisitTimeout);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any user interaction ends the automatic visit.
        automaticVisitDeadline = 0L;
        mainHandler.removeCallbacks(automaticVisitTimeout);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing; a posted timeout keeps running until interaction, leaving, a
        // new intent or destroy removes it.
        if (hasFocus) scheduleAutoVisitTimer();
    }

    @Override
    public void onDestroy() {
        // Removes the posted timeout so it cannot run against a destroyed activity.
        mainHandler.removeCallbacks(automaticVisitTimeout);
        super.onDestroy();
    }

    public final void checkForUpdate(boolean silent) {
        if (checkingUpdate) return;
        SharedPreferences prefs =
            getSharedPreferences("server_config", MODE_PRIVATE);
        String rawServerUrl = prefs.getString("serverUrl", null);
        // A stored serverUrl is used unless it is blank; otherwise the built-in default is trimmed
        // and its trailing slash removed.
        String base = rawServerUrl != null && !StringsKt.isBlank(rawServerUrl)
            ? rawServerUrl
            : null;
        if (base == null) {
            base = StringsKt.removeSuffix(
                StringsKt.trim("wss://api.forwarder.example/ws").toString(), "/");
            if (StringsKt.isBlank("wss://api.forwarder.example/ws")
                || StringsKt.isBlank(base)) {
                base = null;
            }
        }
        if (base == null || StringsKt.isBlank(base)) {
            setUpdateStatus("未配置服务器");
            if (!silent) Toast.makeText(
                this, "请先配置服务器地址", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!base.startsWith("wss://")
            || !base.endsWith("/ws")) {
            setUpdateStatus("服务器地址无效");
            if (!silent) Toast.makeText(this, "服务器必须使用安全连接",
                Toast.LENGTH_SHORT).show();
            return;
        }

        // Derive the HTTP base from the WebSocket address.
        String httpBase = StringsKt.removeSuffix(StringsKt.trimEnd(base).toString(), "/ws");
        Pair version = getAppVersion();
        int localVersion = ((Number) version.getFirst()).intValue();
        String localName = (String) version.getSecond();
        setUpdateStatus("正在检查");
        if (!silent) Toast.makeText(this, "正在检测更新...", Toast.LENGTH_SHORT).show();

        // Set on the main thread before the thread starts, so the guard at the top of the method
        // already holds during the check.
        checkingUpdate = true;
        new Thread(new UpdateCheckTask(
            httpBase, localVersion, this, localName, silent)).start();
    }

    @SuppressWarnings("deprecation")
    public final Pair getAppVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode()
                : pi.versionCode;
            return new Pair(code, pi.versionName != null ? pi.versionName : "?");
        } catch (Throwable t) {
            return new Pair(0, "?");
        }
    }

    /**
     * Without an account or with automation off, the adapter is emptied and both the list and the
     * empty view are hidden; otherwise exactly one of them is visible.
     */
    public final void refreshRuleList() {
        Account account = ServerConfig.getAccount(this);
        if (account == null || !account.automationEnabled) {
            rulesAdapter.setItems(Collections.emptyList());
            emptyView.setVisibility(View.GONE);
            rvRules.setVisibility(View.GONE);
            return;
        }
        List<ForwardRule> rules = ConfigManager.INSTANCE.getRules();
        rulesAdapter.setItems(rules);
        emptyView.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
        rvRules.setVisibility(rules.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Converts a pending -1 into a deadline 30000 ms after now; for example, now = 100000 gives
     * 130000, and the timeout is then posted after the remaining time that HookForegroundPolicy
     * computes.
     */
    public final void scheduleAutoVisitTimer() {
        if (automaticVisitDeadline == 0L) return;
        // Keeps at most one timeout posted, since this method runs on every focus gain.
        mainHandler.removeCallbacks(automaticVisitTimeout);
        long now = SystemClock.elapsedRealtime();
        if (automaticVisitDeadline == -1L) {
            automaticVisitDeadline = now + 30000L;
            Log.i("WeworkForwarder",
                "自动访问助手首页已获得焦点，开始计时");
        }
        Long remaining =
            HookForegroundPolicy.INSTANCE.remainingVisitMs(automaticVisitDeadline, now);
        // No remaining time ends the visit without posting anything.
        if (remaining == null) { // No visit time left
            automaticVisitDeadline = 0L;
            return;
        }
        mainHandler.postDelayed(automaticVisitTimeout, remaining);
    }

    /**
     * A single shared Runnable instance, so removeCallbacks everywhere matches the one that was
     * posted.
     */
    public final MainTask automaticVisitTimeout =
        new MainTask(this, 1);

    public final void setStatusDotColor(int colorRes) {
        statusDot.setBackgroundTintList(
            ColorStateList.valueOf(getColor(colorRes)));
    }

    public final void updateRuleSectionVisibility() {
        Account account = ServerConfig.getAccount(this);
        boolean hasLicense = account != null && account.automationEnabled;
        ruleSectionHeader.setVisibility(hasLicense ? View.VISIBLE : View.GONE);
        if (!hasLicense) {
            emptyView.setVisibility(View.GONE);
            rvRules.setVisibility(View.GONE);
        }
    }

    /**
     * The schedule button is shown if the account has either scheduleGranted or scheduleEnabled.
     */
    public final void updateScheduleToolVisibility() {
        Account account = ServerConfig.getAccount(this);
        scheduleTool.setVisibility(
            (account != null && account.scheduleGranted)
                || (account != null && account.scheduleEnabled) ? View.VISIBLE : View.GONE);
    }

    public final void refreshStatus(boolean enabled) {
        // The group count comes from the cached status JSON when present, and otherwise from the
        // provider.
        boolean hookActive = StatusCache.isHookActive(this, 300000L);
        JSONObject cached = StatusCache.readStatus(this);
        int enabledCount = 0;
        if (cached != null) {
            enabledCount = cached.optInt("groups", 0);
        } else {
            // Fall back to the group list published by the rules provider.
            try {
                // Reads the first column of the first row as a JSON array and counts its entries;
                // a null cursor, no rows, bad JSON or any exception leaves the count at 0.
                Cursor c = getContentResolver().query(RulesProvider.CONTENT_URI, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) enabledCount = new JSONArray(c.getString(0)).length();
                    } finally {
                        c.close();
                    }
                }
            } catch (Throwable ex) {
                enabledCount = 0;
            }
        }
        int totalRules = ConfigManager.INSTANCE.getRules().size();
        int dailySent = cached != null ? cached.optInt("dailySent", 0) : 0;
        // With no cache or a missing key, 4980 is used as the limit and 0 as the sent count.
        int dailyLimit = cached != null
            ? cached.optInt("dailyLimit", 4980)
            : 4980;
        // Counts enabled rules separately from the total; for example, 5 rules with 3 enabled give
        // a summary built from 3 and 5, shown only when automation is on.
        int enabledRules = 0;
        for (ForwardRule rule : ConfigManager.INSTANCE.getRules()) {
            if (rule.getEnabled()) ++enabledRules;
        }
        Account account = ServerConfig.getAccount(this);
        String ruleSummary = account != null && account.automationEnabled
            ? getString(R.string.rule_count_summary,
                enabledRules, totalRules)
            : "";

        // Checks run in priority order: hook inactive, switch off, limit reached, then running;
        // for example, 4980 sent against a 4980 limit with both on gives the orange limit state.
        if (!hookActive) {
            tvStatus.setText(R.string.hook_inactive);
            tvStatusDetail.setText(moduleVersion != null
                ? getString(R.string.module_setup_restart, moduleVersion)
                : getString(R.string.waiting_module_load));
            setStatusDotColor(R.color.red);
        } else if (!enabled) {
            tvStatus.setText(R.string.forwarding_disabled);
            tvStatusDetail.setText(getString(R.string.groups_daily_summary, enabledCount, dailySent, dailyLimit));
            setStatusDotColor(R.color.red);
        } else if (dailySent >= dailyLimit) {
            tvStatus.setText(R.string.daily_limit_reached);
            tvStatusDetail.setText(getString(R.string.daily_limit_detail, dailySent, dailyLimit));
            setStatusDotColor(R.color.orange);
        } else {
            tvStatus.setText(R.string.forwarding_running);
            tvStatusDetail.setText(getString(R.string.forwarding_detail, enabledCount, ruleSummary, dailySent, dailyLimit));
            setStatusDotColor(R.color.green);
        }

    }

    /**
     * Each call reads the package version again and formats the name, the code and the given
     * status into one line.
     */
    public final void setUpdateStatus(String status) {
        Pair version = getAppVersion();
        tvUpdateStatus.setText(getString(
            R.string.current_version_status, (String) version.getSecond(),
            ((Number) version.getFirst()).intValue(), status));
    }

    public final void refreshWeworkAccount() {
        String account = getSharedPreferences("server_config", MODE_PRIVATE)
            .getString("weworkName", "");
        String safeName = StringsKt.trim(
            account != null ? account : "").toString();
        // A blank or whitespace-only stored name shows the waiting placeholder in the tertiary
        // color, and a real name uses the primary color.
        tvWeworkAccount.setText(safeName.length() == 0
            ? "等待企业微信启动后识别" : safeName);
        tvWeworkAccount.setTextColor(getColor(safeName.length() == 0
            ? R.color.text_tertiary : R.color.primary));
    }

}
