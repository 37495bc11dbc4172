/*
 * Shows a failed update check on the UI thread, and only while the activity is alive. The status
 * line always changes to "check failed"; a toast with the exception's message follows only for
 * non-silent checks. A null message shows up as the text "null".
 */
package app.forwarder.tasks;

import android.widget.Toast;

import com.bralanix.forwarder.ui.MainActivity;

public final class UpdateErrorTask implements Runnable {
   public final MainActivity activity;
   public final boolean silent;
   public final Throwable error;

   public UpdateErrorTask(MainActivity activity, boolean silent, Throwable error) {
      this.activity = activity;
      this.silent = silent;
      this.error = error;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      Throwable e = this.error;
      if (!activity.isFinishing() && !activity.isDestroyed()) {
         activity.setUpdateStatus("检测失败");
         if (silent) {
            return;
         }

         Toast.makeText(activity, "检测失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
      }
   }
}
