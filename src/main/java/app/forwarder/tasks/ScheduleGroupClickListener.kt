/*
 * Click handler for ScheduleActivity, with caseIndex choosing its role. Case 0 lists every
 * recognized group in a dialog, where ActivityDialogListener stores the pick in a shared ObjectRef
 * and labels the button. The other case lists only groups whose id is not already among the
 * targets and hands the pick to DialogActionListener together with the layout. Both paths show a
 * short toast instead of a dialog when there is nothing to choose.
 */
package app.forwarder.tasks

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bralanix.forwarder.ui.ScheduleActivity
import java.io.Serializable
import kotlin.jvm.internal.Ref

class ScheduleGroupClickListener(
    val activity: ScheduleActivity,
    val selectedGroups: Serializable,
    val view: View,
    val caseIndex: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (caseIndex) {
            0 -> {
                // The constructor arguments must match caseIndex: an ObjectRef and a TextView
                // here, or a List of Pair and a LinearLayout otherwise, since the casts
                // throw on a mismatch.
                val selectedGroup = selectedGroups as Ref.ObjectRef<Any?>
                val groupButton = view as TextView
                val groups = activity.recognizedGroups
                if (groups.isEmpty()) {
                    Toast.makeText(activity, "\u6682\u65e0\u5df2\u8bc6\u522b\u7684\u7fa4\uff0c\u8bf7\u5148\u5728\u4f01\u4e1a\u5fae\u4fe1\u7fa4\u4e2d\u53d1\u6d88\u606f", Toast.LENGTH_SHORT).show()
                } else {
                    val names = ArrayList<String>(groups.size)
                    for (entry in groups) {
                        // Names keep the order of recognizedGroups, so the tapped position indexes
                        // that same list in ActivityDialogListener.
                        names.add((entry as Pair<Any?, Any?>).first as String)
                    }
                    val items = names.toTypedArray()
                    AlertDialog.Builder(activity)
                        .setTitle("\u9009\u62e9\u6392\u5355\u7fa4")
                        .setItems(items as Array<CharSequence>, ActivityDialogListener(selectedGroup, activity, groupButton, 3))
                        .setNegativeButton("\u53d6\u6d88", null)
                        .show()
                }
                return
            }
            else -> {
                val selectedTargets = selectedGroups as List<Pair<Any?, Any?>>
                val layout = view as LinearLayout
                val groups = activity.recognizedGroups
                if (groups.isEmpty()) {
                    Toast.makeText(activity, "\u6682\u65e0\u5df2\u8bc6\u522b\u7684\u7fa4\uff0c\u8bf7\u5148\u5728\u4f01\u4e1a\u5fae\u4fe1\u7fa4\u4e2d\u53d1\u6d88\u606f", Toast.LENGTH_SHORT).show()
                } else {
                    val selectedIds = ArrayList<String>(selectedTargets.size)
                    for (item in selectedTargets) {
                        // Targets are compared with recognized groups by their second value, which
                        // must be a String.
                        selectedIds.add(item.second as String)
                    }
                    // A set allows one membership check per recognized group during filtering.
                    val selectedIdSet = selectedIds.toSet()
                    // Only offer groups that are not selected yet.
                    val available = ArrayList<Pair<Any?, Any?>>()
                    for (group in groups) {
                        if (!selectedIdSet.contains((group as Pair<Any?, Any?>).second)) {
                            available.add(group)
                        }
                    }
                    // Example: 5 recognized groups that are all already targets leave none, so a
                    // toast replaces the dialog.
                    if (available.isEmpty()) {
                        Toast.makeText(activity, "\u6240\u6709\u5df2\u8bc6\u522b\u7684\u7fa4\u90fd\u5df2\u6dfb\u52a0", Toast.LENGTH_SHORT).show()
                    } else {
                        val availableNames = ArrayList<String>(available.size)
                        for (entry in available) {
                            availableNames.add(entry.first as String)
                        }
                        val items = availableNames.toTypedArray()
                        AlertDialog.Builder(activity)
                            .setTitle("\u9009\u62e9\u76ee\u6807\u7fa4")
                            .setItems(items as Array<CharSequence>, DialogActionListener(selectedTargets, available, layout, activity, 2))
                            .setNegativeButton("\u53d6\u6d88", null)
                            .show()
                    }
                }
                return
            }
        }
    }
}
