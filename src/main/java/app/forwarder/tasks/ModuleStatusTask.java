/*
 * Shows the module self-check's result to the user on the UI thread, while the activity is alive.
 */
package app.forwarder.tasks;

import android.widget.Toast;

import com.bralanix.forwarder.ui.MainActivity;

import util.ModuleStatus;

public final class ModuleStatusTask implements Runnable {
   public final ModuleStatus status;
   public final int action;
   public final MainActivity activity;

   public ModuleStatusTask(ModuleStatus status, int action, MainActivity activity) {
      this.status = status;
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (!activity.isFinishing() && !activity.isDestroyed()) {
         Toast.makeText(activity, status.message, status.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
      }
   }
}
