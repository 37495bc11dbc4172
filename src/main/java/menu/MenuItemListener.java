/*
 * Toolbar menu of the main screen (action code 3): switch account opens the sign-in screen with
 * allow_account_switch, so the saved username is prefilled there.
 */
package menu;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.bralanix.forwarder.ui.AccountLoginActivity;
import com.bralanix.forwarder.ui.MainActivity;
import com.yichudan.wework.R;

public final class MenuItemListener implements Toolbar.OnMenuItemClickListener {
    public final int action;
    public final MainActivity activity;

    public MenuItemListener(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.action_switch_account) {
            return false;
        }
        activity.startActivity(new Intent(activity, AccountLoginActivity.class)
            .putExtra("allow_account_switch", true));
        return true;
    }
}
