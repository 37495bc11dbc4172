/*
 * One click handler serves several main-screen buttons, chosen by the action code. Code 0 opens
 * the rule editor, 1 the log screen and 2 starts an update check; every other code opens the
 * schedule screen. A new listener with the matching code is needed for each button.
 */
package app.forwarder.tasks;

import android.content.Intent;
import android.view.View;

import com.bralanix.forwarder.ui.LogActivity;
import com.bralanix.forwarder.ui.MainActivity;
import com.bralanix.forwarder.ui.RuleEditActivity;
import com.bralanix.forwarder.ui.ScheduleActivity;

public final class MainClickListener implements View.OnClickListener {
   public final int action;
   public final MainActivity activity;

   public MainClickListener(MainActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      int action = this.action;
      MainActivity activity = this.activity;
      switch (action) {
         case 0:
            activity.startActivity(new Intent(activity, RuleEditActivity.class));
            return;
         case 1:
            activity.startActivity(new Intent(activity, LogActivity.class));
            return;
         case 2:
            // Passes false for the flag, so this button's check is the one whose result can show
            // toasts as well as the status line.
            activity.checkForUpdate(false);
            return;
         default:
            activity.startActivity(new Intent(activity, ScheduleActivity.class));
      }
   }
}
