/*
 * Downloads the offered APK off the UI thread into the cache's updates folder, showing progress in
 * the dialog, and checks its size and SHA-256. A good file is installed silently through the root
 * shell where that works; either way ApkInstallTask then runs on the UI thread, which opens the
 * system installer when the silent install failed. A failed download or check deletes the file,
 * closes the dialog and tells the user.
 */
package app.forwarder.tasks;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bralanix.forwarder.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import util.ModuleHelper;

public final class UpdateDownloadTask implements Runnable {
   public final MainActivity activity;
   public final String httpUrl;
   public final OkHttpClient client;
   public final long fileSize;
   public final String sha256;
   public final int versionCode;
   public final AlertDialog progressDialog;

   public UpdateDownloadTask(MainActivity activity, String httpUrl, OkHttpClient client, long fileSize, String sha256, int versionCode, AlertDialog progressDialog) {
      this.activity = activity;
      this.httpUrl = httpUrl;
      this.client = client;
      this.fileSize = fileSize;
      this.sha256 = sha256;
      this.versionCode = versionCode;
      this.progressDialog = progressDialog;
   }

   @Override
   public final void run() {
      // The file is named by version, so versionCode 42 is saved as updates/update-42.apk in the
      // cache, and a retry of the same version overwrites it.
      File apkFile = new File(new File(activity.getCacheDir(), "updates"), "update-" + versionCode + ".apk");
      try {
         // The result is not checked; if the folder cannot be made, opening the output stream
         // throws and the catch below handles it.
         apkFile.getParentFile().mkdirs();
         Request request = new Request.Builder()
            .url(httpUrl + "/api/apk/download?versionCode=" + versionCode)
            .build();
         // The digest is fed the same bytes as the file, so the hash covers exactly what was
         // written.
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         long written = 0L;
         try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
               throw new IllegalStateException("服务器返回 " + response.code());
            }
            try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(apkFile)) {
               byte[] buffer = new byte[64 * 1024];
               int lastPercent = 0;
               for (int read; (read = input.read(buffer)) != -1; ) {
                  written += read;
                  // The size is checked before writing, so the file never holds more than fileSize
                  // bytes.
                  if (written > fileSize) {
                     throw new IllegalStateException("安装包大小不符");
                  }
                  output.write(buffer, 0, read);
                  digest.update(buffer, 0, read);
                  // The check above keeps fileSize above zero here; 3 MB of a 12 MB file gives 25,
                  // and the dialog is updated only when the whole percent changes, at most about a
                  // hundred times.
                  int percent = (int) (written * 100 / fileSize);
                  if (percent != lastPercent) {
                     lastPercent = percent;
                     activity.runOnUiThread(() -> progressDialog.setMessage("下载中... " + percent + "%"));
                  }
               }
            }
         }
         // A body that ends short of fileSize fails here.
         if (written != fileSize) {
            throw new IllegalStateException("安装包大小不符");
         }
         // %064x writes the digest as 64 lowercase hex digits with leading zeros, so sha256 must
         // be given in the same form to match.
         if (!String.format("%064x", new BigInteger(1, digest.digest())).equals(sha256)) {
            throw new IllegalStateException("安装包校验失败");
         }
         // pm install -r replaces the installed app and keeps its data; the result's ok flag and
         // output are passed to ApkInstallTask.
         ModuleHelper.ExecResult install = ModuleHelper.exec("pm install -r \"" + apkFile.getAbsolutePath() + "\"", 120L);
         activity.runOnUiThread(new ApkInstallTask(activity, progressDialog, install.getOk(), apkFile, install.getOutput()));
      } catch (Throwable e) {
         // A partial or mismatched file is not kept.
         apkFile.delete();
         activity.runOnUiThread(() -> {
            // The dialog is touched only while the activity is alive.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
               progressDialog.dismiss();
               activity.setUpdateStatus("更新失败");
               Toast.makeText(activity, "更新失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
         });
      }
   }
}
