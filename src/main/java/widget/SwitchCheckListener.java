/*
 * The main screen's global switch (action code 1): saves the state and refreshes the status line.
 */
package widget;

import android.widget.CompoundButton;

import com.bralanix.forwarder.db.ConfigManager;
import com.bralanix.forwarder.ui.MainActivity;

public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int action;

    public SwitchCheckListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        ConfigManager.INSTANCE.setGlobalEnabled(checked);
        activity.refreshStatus(checked);
    }
}
