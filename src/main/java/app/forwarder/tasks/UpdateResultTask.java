/*
 * Runs on the UI thread with the parsed update-check response and decides what the user sees. With
 * no update it sets an "already latest" status. With an update it writes the available-update
 * status, then checks the offered code, size and SHA-256. If they pass it shows a confirm dialog,
 * whose accept button runs UpdateConfirmListener with the same base URL and client. Bad data sets
 * an "invalid update info" status, and nothing happens at all once the activity is finishing or
 * destroyed.
 */
package app.forwarder.tasks;

import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bralanix.forwarder.ui.MainActivity;
import com.yichudan.wework.R;

import java.util.Locale;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

public final class UpdateResultTask implements Runnable {
   public final MainActivity activity;
   public final boolean hasUpdate;
   public final JsonObject response;
   public final String currentName;
   public final int versionCode;
   public final boolean silent;
   public final String httpUrl;
   public final OkHttpClient client;

   public UpdateResultTask(MainActivity activity, boolean hasUpdate, JsonObject response, String currentName, int versionCode, boolean silent, String httpUrl, OkHttpClient client) {
      this.activity = activity;
      this.hasUpdate = hasUpdate;
      this.response = response;
      this.currentName = currentName;
      this.versionCode = versionCode;
      this.silent = silent;
      this.httpUrl = httpUrl;
      this.client = client;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      boolean hasUpdate = this.hasUpdate;
      JsonObject response = this.response;
      String currentName = this.currentName;
      int versionCode = this.versionCode;
      boolean silent = this.silent;
      String httpUrl = this.httpUrl;
      OkHttpClient client = this.client;
      if (!activity.isFinishing() && !activity.isDestroyed()) {
         // Stays 0 when the versionCode key is missing, which then fails the newer-code test
         // below.
         int latestCode = 0;
         if (hasUpdate) {
            JsonElement nameElement = response.get("versionName");
            String latestName;
            if (nameElement != null) {
               latestName = nameElement.getAsString();
            } else {
               latestName = null;
            }

            if (latestName == null) {
               // "?" stands in for a missing name in both the status line and the dialog.
               latestName = "?";
            }

            JsonElement codeElement = response.get("versionCode");
            if (codeElement != null) {
               latestCode = codeElement.getAsInt();
            }

            TextView statusView = activity.tvUpdateStatus;
            if (statusView == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvUpdateStatus");
               throw null;
            }

            statusView.setText(activity.getString(R.string.available_update_status, currentName, versionCode, latestName));
            // Silent checks do not prompt twice for the same version.
            if (!silent || latestCode != activity.hookVersion) {
               // Records the offered code. A later silent check offering the same code, say 57
               // again, skips everything below, and the status line above is the only output.
               activity.hookVersion = latestCode;
               JsonElement sizeElement = response.get("size");
               long fileSize;
               if (sizeElement != null) {
                  fileSize = sizeElement.getAsLong();
               } else {
                  // A missing size gives 0, which fails the 1-byte lower bound.
                  fileSize = 0L;
               }

               JsonElement shaElement = response.get("sha256");
               String shaText;
               String expectedSha256;
               if (shaElement != null && (shaText = shaElement.getAsString()) != null) {
                  // Lower-cased with Locale.ROOT so that an uppercase hex digest still matches the
                  // lowercase-only pattern.
                  expectedSha256 = shaText.toLowerCase(Locale.ROOT);
               } else {
                  expectedSha256 = "";
               }

               // Size must be between 1 byte and 100 MB.
               if (latestCode > versionCode && 1L <= fileSize && fileSize < 104857601L) {
                  // Needs exactly 64 lowercase hex characters, so the empty string from a missing
                  // key fails.
                  Pattern pattern = Pattern.compile("^[a-f0-9]{64}$");
                  if (pattern.matcher(expectedSha256).matches()) {
                     // For example, 5767168 bytes / 1024 / 1024 = 5.5, shown as "5.5"; the default
                     // locale may use a comma instead of the point.
                     String sizeMb = String.format("%.1f", fileSize / 1024.0 / 1024.0);
                     AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                     dialogBuilder.setTitle("发现新版本");
                     String msg = new StringBuilder("当前版本: v").append(currentName)
                           .append(" (").append(versionCode).append(")\n新版本: v").append(latestName).append(" (")
                           .append(latestCode).append(")\n大小: ").append(sizeMb)
                           .append("MB\n\n更新说明:\n已修复已知问题\n\n安装完成后手机将自动重启，以加载新版模块。").toString();
                     dialogBuilder.setMessage(msg);
                     dialogBuilder.setPositiveButton("更新并重启", new UpdateConfirmListener(activity, httpUrl, client, fileSize, expectedSha256, latestCode));
                     dialogBuilder.setNegativeButton("稍后更新", null);
                     dialogBuilder.show();
                     // Returning here skips the invalid-info status, so only a fully valid offer
                     // reaches the dialog.
                     return;
                  }
               }

               // Reached when the code is not newer, the size is out of range or the hash is
               // malformed.
               activity.setUpdateStatus("更新信息无效");
               if (!silent) {
                  Toast.makeText(activity, "服务器返回的更新信息不完整", Toast.LENGTH_LONG).show();
               }
            }
         } else {
            activity.setUpdateStatus("已是最新版");
            if (!silent) {
               Toast.makeText(activity, "已是最新版本 v".concat(currentName), Toast.LENGTH_SHORT).show();
            }
         }
      }
   }
}
