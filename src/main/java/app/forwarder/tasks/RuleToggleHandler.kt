/*
 * A rule row's switch: saves the rule's enabled state and refreshes the main screen's status.
 */
package app.forwarder.tasks

import com.bralanix.forwarder.db.ConfigManager
import com.bralanix.forwarder.model.ForwardRule
import com.bralanix.forwarder.ui.MainActivity

class RuleToggleHandler(val activity: MainActivity) : (ForwardRule, Boolean) -> Unit {
    override fun invoke(rule: ForwardRule, enabled: Boolean) {
        rule.enabled = enabled
        ConfigManager.saveRule(rule)
        activity.refreshStatus(activity.switchGlobal.isChecked)
    }
}
