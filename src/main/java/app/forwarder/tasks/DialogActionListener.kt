/*
 * A pick in the schedule dialog's target list: adds the picked group to the selected targets and
 * shows it in the dialog's target layout.
 */
package app.forwarder.tasks

import android.content.DialogInterface
import android.widget.LinearLayout
import com.bralanix.forwarder.ui.ScheduleActivity

class DialogActionListener(
    val selectedTargets: List<Pair<Any?, Any?>>,
    val available: List<Pair<Any?, Any?>>,
    val layout: LinearLayout,
    val activity: ScheduleActivity,
    val caseIndex: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val group = available[which]
        (selectedTargets as MutableList<Pair<Any?, Any?>>).add(group)
        activity.addTargetView(layout, group)
    }
}
