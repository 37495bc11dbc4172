/*
 * A rule row's buttons: action 0 opens the rule editor on the rule, any other value deletes it and
 * refreshes the list and the status.
 */
package app.forwarder.tasks

import android.content.Intent
import com.bralanix.forwarder.db.ConfigManager
import com.bralanix.forwarder.model.ForwardRule
import com.bralanix.forwarder.ui.MainActivity
import com.bralanix.forwarder.ui.RuleEditActivity

class RuleActionHandler(val activity: MainActivity, val action: Int) : (ForwardRule) -> Unit {
    override fun invoke(rule: ForwardRule) {
        when (action) {
            0 -> activity.startActivity(
                Intent(activity, RuleEditActivity::class.java).putExtra(RuleEditActivity.EXTRA_RULE_ID, rule.id)
            )
            else -> {
                ConfigManager.deleteRule(rule.id)
                activity.refreshRuleList()
                activity.refreshStatus(activity.switchGlobal.isChecked)
            }
        }
    }
}
