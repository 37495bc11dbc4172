/*
 * One click listener serves several dialogs, and caseIndex decides how the three untyped
 * constructor arguments are cast and used. Cases 0 to 2 open input on RuleEditActivity with a
 * title and a callback. Any other value treats the clicked position as an index into
 * ScheduleActivity's recognized groups.
 */
package app.forwarder.tasks

import android.content.DialogInterface
import android.graphics.Color
import android.widget.TextView
import com.bralanix.forwarder.ui.RuleEditActivity
import com.bralanix.forwarder.ui.ScheduleActivity
import kotlin.jvm.internal.Ref

class ActivityDialogListener(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val caseIndex: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (caseIndex) {
            0 -> {
                val activity = first as RuleEditActivity
                val title = second as String
                val callback = third as (Any?) -> Any?
                activity.showManualInput(title, callback)
            }
            1 -> {
                val activity = first as RuleEditActivity
                val title = second as String
                val callback = third as (Any?) -> Any?
                // Only this case clears cachedGroups before the group picker opens.
                activity.cachedGroups = null
                activity.showGroupPicker(title, callback)
            }
            2 -> {
                val activity = first as RuleEditActivity
                val title = second as String
                val callback = third as (Any?) -> Any?
                // Wraps the callback so that a single GroupInfo from manual input reaches it as a
                // one-element list.
                activity.showManualInput(title, GroupInfoForwarder(0, callback))
            }
            else -> {
                val selectedGroup = first as Ref.ObjectRef<Any?>
                val activity = second as ScheduleActivity
                val view = third as TextView
                val groups = activity.recognizedGroups
                // which must be a valid index into recognizedGroups. The pick is stored in the
                // shared ObjectRef, so code holding the same ref sees the choice.
                selectedGroup.element = groups[which]
                // Shows the entry's first value after a fixed prefix and switches the text to a
                // dark color to mark it as chosen.
                view.setText("\ud83d\udccb ${(groups[which] as Pair<Any?, Any?>).first}")
                view.setTextColor(Color.parseColor("#333333"))
            }
        }
    }
}
