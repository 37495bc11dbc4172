/*
 * Runs one of several main-screen jobs, picked by the action code given to the constructor. Code 0
 * runs the module self-check, 1 returns to WeCom after an automatic visit, 2 refreshes the
 * device's account from the server, 3 and 4 refresh the screen, and any other code starts
 * keep-alive. Codes 0 and 2 do the slow work and then post follow-up MainTask instances to the UI
 * thread. Code 0 posts a status display and then codes 4 and 5; code 2 posts code 3 only on
 * success. Only those follow-ups touch views.
 */
package app.forwarder.tasks;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;
import android.widget.CompoundButton;

import app.account.Account;
import app.account.ServerConfig;
import com.bralanix.forwarder.ui.MainActivity;
import keepalive.KeepAliveStarter;
import util.ModuleHelper;
import util.ModuleStatus;
import util.ResponseReader;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class MainTask implements Runnable {
   /**
    * Codes 0 to 4 have their own branches; 5 and every unknown value fall to the keep-alive
    * branch.
    */
   public final int action;
   public final MainActivity activity;

   public MainTask(MainActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      int action = this.action;
      switch (action) {
         case 0: {
            // Module self-check
            MainActivity activity = this.activity;
            ModuleHelper helper = ModuleHelper.INSTANCE;
            ModuleHelper.prepare(activity);
            ModuleStatus status = helper.check(activity);
            // moduleVersion gets the reported version only when the check is not ok; on success it
            // becomes null.
            activity.moduleVersion = !status.ok ? status.version : null;
            Log.i("WeworkForwarder", "模块自检: " + status.version + " - " + status.message);
            if (status.ok) {
               // Only a passing check writes a marker line with the current time into the status
               // file under /data/local/tmp.
               ModuleHelper.exec("echo 'ready:" + System.currentTimeMillis() + "' > /data/local/tmp/forwarder-module-ready.status", 15L);
            }

            // Posting order matters: the check result is shown first, then the status refresh
            // (code 4), then keep-alive start (code 5, the default branch).
            activity.runOnUiThread(new ModuleStatusTask(status, 4, activity));
            activity.runOnUiThread(new MainTask(activity, 4));
            activity.runOnUiThread(new MainTask(activity, 5));
            return;
         }
         case 1: {
            // Return to WeCom once an automatic visit has ended
            MainActivity activity = this.activity;
            // The deadline is cleared before the checks, so the visit counts as ended even when no
            // return to WeCom happens.
            activity.automaticVisitDeadline = 0L;
            PowerManager powerManager = activity.getSystemService(PowerManager.class);
            KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
            // WeCom is only launched while this activity is alive and focused and the screen is on
            // and unlocked; otherwise the job just stops.
            if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus() || powerManager == null || !powerManager.isInteractive() || keyguardManager == null || keyguardManager.isKeyguardLocked()) {
               return;
            }

            Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.tencent.wework");
            if (intent == null) {
               Log.w("WeworkForwarder", "自动访问结束：找不到企业微信启动页");
               return;
            }

            try {
               activity.startActivity(intent);
               Log.i("WeworkForwarder", "自动访问结束：已从转发助手前台请求返回企微");
            } catch (RuntimeException e) {
               Log.w("WeworkForwarder", "自动访问返回失败", e);
            }
            return;
         }
         case 2: {
            // Refresh the device's customer session and saved account
            MainActivity activity = this.activity;
            // Starts empty and stays empty when the saved value is null, which then fails the
            // login check below.
            String deviceId = "";
            Object result;
            try {
               // This check runs on the built-in server address; when it holds, the job fails with
               // a message asking for an app update.
               if (StringsKt.isBlank("wss://api.forwarder.example/ws")) {
                  throw new IllegalArgumentException("当前安装包缺少正式服务器配置，请更新 App");
               }

               SharedPreferences sp = activity.getSharedPreferences("server_config", Context.MODE_PRIVATE);
               String token = sp.getString("apiToken", "");
               if (token == null) {
                  token = "";
               }

               String savedDeviceId = sp.getString("deviceId", "");
               if (savedDeviceId != null) {
                  deviceId = savedDeviceId;
               }

               // The saved token and device id are tested before any request; failing either ends
               // the job as an expired device login.
               if (!token.startsWith("dvt_") || StringsKt.isBlank(deviceId)) {
                  throw new IllegalArgumentException("设备登录已失效");
               }

               JSONObject requestJson = new JSONObject().put("deviceId", deviceId);
               Request.Builder requestBuilder = new Request.Builder();
               requestBuilder.url(ServerConfig.getServerUrl().concat("/api/device/customer-session"));
               requestBuilder.header("Authorization", "Bearer ".concat(token));
               String requestText = requestJson.toString();
               MediaType jsonType = ServerConfig.JSON_MEDIA_TYPE;
               requestBuilder.method("POST", RequestBody.create(requestText, jsonType));
               Request request = requestBuilder.build();
               OkHttpClient client = ServerConfig.CLIENT;
               Response httpResponse = client.newCall(request).execute();

               try {
                  String responseBody = ResponseReader.readBody(httpResponse.body(), 131072);

                  JSONObject env;
                  try {
                     // A body that is not JSON becomes an empty object, so the check below fails
                     // with the generic "account refresh failed" text.
                     env = new JSONObject(responseBody);
                  } catch (Throwable parseError) {
                     env = new JSONObject();
                  }

                  // A non-success status and a missing or false ok flag are both rejected; the
                  // server's error text is used when present.
                  if (!httpResponse.isSuccessful() || !env.optBoolean("ok", false)) {
                     throw new IllegalStateException(env.optString("error", "账号权限刷新失败"));
                  }

                  JSONObject data = env.getJSONObject("data");
                  // The server must echo the same deviceId; a mismatch is rejected before anything
                  // is saved.
                  if (!data.getString("deviceId").equals(deviceId)) {
                     throw new IllegalArgumentException("设备登录信息校验失败");
                  }

                  JSONObject accountJson = data.getJSONObject("account");
                  Account account = ServerConfig.parseAccount(accountJson);
                  result = account;
                  // The account is saved together with the same token and device id, and only
                  // after every check has passed.
                  ServerConfig.saveAccount(activity, account, token, deviceId);
               } catch (Throwable e) {
                  CloseableKt.closeFinally(httpResponse, e);
                  throw e;
               }

               CloseableKt.closeFinally(httpResponse, null);
            } catch (Throwable e) {
               // Failures are held in result rather than rethrown, so a failed refresh is silent:
               // no message and no screen refresh.
               result = e;
            }

            // Reset on success and failure alike, so the startup job can run again.
            activity.startupTaskStarted = false;
            if (!(result instanceof Throwable)) {
               activity.runOnUiThread(new MainTask(activity, 3));
            }
            return;
         }
         case 3: {
            // Refresh the screen after the account was refreshed
            MainActivity activity = this.activity;
            // Updates the sections that depend on the account first, then reloads the rules, then
            // refreshes the status with the global switch's current state.
            activity.updateRuleSectionVisibility();
            activity.updateScheduleToolVisibility();
            activity.refreshRuleList();
            CompoundButton switchGlobal = activity.switchGlobal;
            if (switchGlobal == null) {
               // A switch that was never bound ends the task with an exception instead of a
               // refresh.
               Intrinsics.throwUninitializedPropertyAccessException("switchGlobal");
               throw null;
            }
            activity.refreshStatus(switchGlobal.isChecked());
            return;
         }
         case 4: {
            MainActivity activity = this.activity;
            CompoundButton switchGlobal = activity.switchGlobal;
            if (switchGlobal == null) {
               Intrinsics.throwUninitializedPropertyAccessException("switchGlobal");
               throw null;
            }
            // Same status refresh as code 3, without reloading the rules; the self-check posts
            // this.
            activity.refreshStatus(switchGlobal.isChecked());
            return;
         }
         default: {
            // Start the keep-alive service
            MainActivity activity = this.activity;
            // Reached for code 5 and for any code without its own case.
            KeepAliveStarter.start(activity);
            return;
         }
      }
   }
}
