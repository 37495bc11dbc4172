/*
 * Runs on the UI thread after a download to close the progress dialog and start installation. With
 * silentInstall it only tells the user that the install is running and the phone restarts after
 * success. Otherwise it opens the system package installer for apkFile through the app's
 * FileProvider and asks for a manual restart. Nothing happens once the activity is finishing or
 * destroyed.
 */
package app.forwarder.tasks;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bralanix.forwarder.ui.MainActivity;

import java.io.File;

public final class ApkInstallTask implements Runnable {
   public final MainActivity activity;
   public final AlertDialog progressDialog;
   public final boolean silentInstall;
   public final File apkFile;
   /**
    * Shown only when launching the installer fails.
    */
   public final String message;

   public ApkInstallTask(MainActivity activity, AlertDialog progressDialog, boolean silentInstall, File apkFile, String message) {
      this.activity = activity;
      this.progressDialog = progressDialog;
      this.silentInstall = silentInstall;
      this.apkFile = apkFile;
      this.message = message;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      AlertDialog progressDialog = this.progressDialog;
      File apkFile = this.apkFile;
      String message = this.message;
      if (!activity.isFinishing() && !activity.isDestroyed()) {
         progressDialog.dismiss();
         if (this.silentInstall) {
            Toast.makeText(activity, "正在安装，确认版本更新成功后会自动重启", Toast.LENGTH_LONG).show();
         } else {
            try {
               // The authority is the package name plus ".fileprovider"; a file outside the paths
               // that provider exposes makes getUriForFile throw, which the catch below handles.
               Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setDataAndType(uri, "application/vnd.android.package-archive");
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
               activity.startActivity(intent);
               Toast.makeText(activity, "安装完成后请手动重启手机", Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
               // On any failure the file is kept and the user is told to install it by hand.
               Toast.makeText(activity, "自动安装失败：" + message + "\n安装包已保留，请手动安装", Toast.LENGTH_LONG).show();
            }
         }
      }
   }
}
