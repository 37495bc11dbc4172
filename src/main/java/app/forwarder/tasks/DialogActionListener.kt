/*
 * A pick in the schedule dialog's target list: adds the picked group to the selected targets and
 * shows it in the dialog's target layout.
 */
package app.forwarder.tasks

import android.content.DialogInterface
import android.widget.LinearLayout
import com.bralanix.forwarder.ui.ScheduleActivity
import common.GroupEntry

class DialogActionListener(
    val selectedTargets: List<GroupEntry>,
    val available: List<GroupEntry>,
    val layout: LinearLayout,
    val activity: ScheduleActivity,
    val caseIndex: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val group = available[which]
        (selectedTargets as MutableList<GroupEntry>).add(group)
        activity.addTargetView(layout, group)
    }
}
