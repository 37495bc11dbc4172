/*
 * Takes a chosen GroupInfo, stores it as the rule's source group on RuleEditActivity, and shows
 * its name in the given TextView.
 */
package app.forwarder.tasks

import android.widget.TextView
import com.bralanix.forwarder.model.GroupInfo
import com.bralanix.forwarder.ui.RuleEditActivity

class SourceGroupSelectedHandler(
    val activity: RuleEditActivity,
    val infoView: TextView
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        val info = o as GroupInfo
        activity.rule.setSourceGroup(info)
        infoView.setText(info.name)
        return Unit
    }
}
