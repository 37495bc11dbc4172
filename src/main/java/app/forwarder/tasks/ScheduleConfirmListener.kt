/*
 * Confirms the schedule dialog. It builds a ScheduleTask from the chosen schedule group and the
 * selected targets, stores the task in ScheduleActivity's taskConfigs, and refreshes the task
 * list.
 */
package app.forwarder.tasks

import android.content.DialogInterface
import android.widget.Toast
import com.bralanix.forwarder.schedule.ScheduleTask
import com.bralanix.forwarder.ui.ScheduleActivity
import kotlin.jvm.internal.Ref

class ScheduleConfirmListener(
    val selectedScheduleGroup: Ref.ObjectRef<Any?>,
    val activity: ScheduleActivity,
    val selectedTargetGroups: ArrayList<Pair<Any?, Any?>>,
    val insertIndex: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val groupRef = selectedScheduleGroup
        val targets = selectedTargetGroups
        // With no group chosen, a toast is shown and taskConfigs is left unchanged.
        val group = groupRef.element as Pair<Any?, Any?>?
        if (group == null) {
            Toast.makeText(activity, "\u8bf7\u9009\u62e9\u6392\u5355\u7fa4", Toast.LENGTH_SHORT).show()
            return
        }
        // The entry's first and second values go to ScheduleTask in that order and must be
        // Strings. The targets are copied with toList.
        val task = ScheduleTask(group.first as String, group.second as String, targets.toList())
        val index = insertIndex
        // A negative index adds a new entry instead of replacing one.
        if (index >= 0) {
            // A non-negative index must lie within taskConfigs, since set replaces in place.
            // Example: index 2 overwrites the third task.
            activity.taskConfigs.set(index, task)
        } else {
            activity.taskConfigs.add(task)
        }
        activity.refreshTaskList()
    }
}
