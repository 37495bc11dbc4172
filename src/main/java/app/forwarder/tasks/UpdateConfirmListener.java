/*
 * Handles the accept button of the update dialog. It opens a progress dialog starting at 0%, then
 * starts a new thread running UpdateDownloadTask. That thread gets the base URL, shared client,
 * expected size, SHA-256, version code and the progress dialog. All values are captured when
 * UpdateResultTask builds the listener; the clicked dialog and button are not used.
 */
package app.forwarder.tasks;

import android.content.DialogInterface;

import com.bralanix.forwarder.ui.MainActivity;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
   public final MainActivity activity;
   public final String httpUrl;
   public final q3.z_2 client;
   public final long fileSize;
   public final String sha256;
   public final int versionCode;

   public UpdateConfirmListener(MainActivity activity, String httpUrl, q3.z_2 client, long fileSize, String expectedSha256, int versionCode) {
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
      int init = MainActivity.$r8$clinit;
      MainActivity activity = this.activity;
      d3.b_2.C(activity, "this$0");
      String httpUrl = this.httpUrl;
      d3.b_2.C(httpUrl, "$httpUrl");
      q3.z_2 client = this.client;
      d3.b_2.C(client, "$client");
      String expectedSha256 = this.sha256;
      d3.b_2.C(expectedSha256, "$expectedSha256");
      d.j_2 dialogBuilder = new d.j_2(activity);
      dialogBuilder.e("正在下载更新");
      Object params = dialogBuilder.b;
      ((d.f_2) params).f = "下载中... 0%";
      ((d.f_2) params).m = false;
      // The dialog is created and shown here, on the UI thread, before the download thread gets a
      // reference to it.
      d.k_2 progressDialog = dialogBuilder.a();
      progressDialog.show();
      // The download runs on a plain new thread; ApkInstallTask is the UI-thread step that later
      // dismisses this same dialog.
      new Thread(new UpdateDownloadTask(activity, httpUrl, client, fileSize, expectedSha256, versionCode, progressDialog)).start();
   }
}
