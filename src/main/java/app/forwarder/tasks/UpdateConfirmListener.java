/*
 * Handles the accept button of the update dialog. It opens a progress dialog starting at 0%, then
 * starts a new thread running UpdateDownloadTask. That thread gets the base URL, shared client,
 * expected size, SHA-256, version code and the progress dialog. All values are captured when
 * UpdateResultTask builds the listener; the clicked dialog and button are not used.
 */
package app.forwarder.tasks;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.bralanix.forwarder.ui.MainActivity;

import okhttp3.OkHttpClient;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
   public final MainActivity activity;
   public final String httpUrl;
   public final OkHttpClient client;
   public final long fileSize;
   public final String sha256;
   public final int versionCode;

   public UpdateConfirmListener(MainActivity activity, String httpUrl, OkHttpClient client, long fileSize, String expectedSha256, int versionCode) {
      this.activity = activity;
      this.httpUrl = httpUrl;
      this.client = client;
      this.fileSize = fileSize;
      this.sha256 = expectedSha256;
      this.versionCode = versionCode;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      long fileSize = this.fileSize;
      int versionCode = this.versionCode;
      MainActivity activity = this.activity;
      String httpUrl = this.httpUrl;
      OkHttpClient client = this.client;
      String expectedSha256 = this.sha256;
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
      dialogBuilder.setTitle("正在下载更新");
      dialogBuilder.setMessage("下载中... 0%");
      dialogBuilder.setCancelable(false);
      // The dialog is created and shown here, on the UI thread, before the download thread gets a
      // reference to it.
      AlertDialog progressDialog = dialogBuilder.create();
      progressDialog.show();
      // The download runs on a plain new thread; ApkInstallTask is the UI-thread step that later
      // dismisses this same dialog.
      new Thread(new UpdateDownloadTask(activity, httpUrl, client, fileSize, expectedSha256, versionCode, progressDialog)).start();
   }
}
