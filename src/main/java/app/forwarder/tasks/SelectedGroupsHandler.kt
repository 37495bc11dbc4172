/*
 * Callback for RuleEditActivity's target group list, with index choosing the action. 0 removes the
 * entry at the given position, and any other value appends selected groups that are not already
 * present. Both paths notify the adapter of only the affected range.
 */
package app.forwarder.tasks

import com.bralanix.forwarder.model.GroupInfo
import com.bralanix.forwarder.ui.RuleEditActivity

class SelectedGroupsHandler(
    val activity: RuleEditActivity,
    val index: Int
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        when (index) {
            0 -> {
                val position = (o as Number).toInt()
                activity.targetGroups.removeAt(position)
                val adapter = activity.targetAdapter
                adapter.notifyItemRangeRemoved(position, 1)
                // Rows after the removed one shift up, so they are rebound too. Example: removing
                // position 1 from 5 groups leaves 4, so 3 rows change starting at 1.
                val changedCount = activity.targetGroups.size - position
                activity.targetAdapter.notifyItemRangeChanged(position, changedCount, null)
            }
            else -> {
                val selected = o as List<GroupInfo>
                val targets = activity.targetGroups
                val size = targets.size
                for (info in selected) {
                    // Skip groups that are already in the target list.
                    if (targets.any { it.conversationId == info.conversationId }) {
                        continue
                    }
                    targets.add(info)
                }
                // Example: 3 existing targets plus 2 new groups notify an insert of 2 rows at 3.
                // Nothing is notified when every selected group was a duplicate.
                val addedCount = targets.size - size
                if (addedCount > 0) {
                    activity.targetAdapter.notifyItemRangeInserted(size, addedCount)
                }
            }
        }
        return Unit
    }
}
