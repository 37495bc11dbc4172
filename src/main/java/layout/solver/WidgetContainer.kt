/*
 * Holds child widgets in an array whose first childCount slots must be non-null, and feeds those
 * children into measure groups.
 */
package layout.solver

import layout.measure.MeasureGroup

abstract class WidgetContainer : Widget(), WidgetHelper {
    var children: Array<Widget?> = arrayOfNulls(4)
    var childCount = 0

    /**
     * Every child is added to the group's widgets, with duplicates skipped, before any child is
     * passed to i_2.c with the same list and group.
     */
    fun collectChildren(orientation: Int, group: MeasureGroup, list: ArrayList<MeasureGroup>) {
        for (index in 0 until childCount) {
            val child = children[index]!!
            val widgets = group.widgets
            if (!widgets.contains(child)) {
                widgets.add(child)
            }
        }
        for (index in 0 until childCount) {
            kotlin.jvm.internal.i_2.c(children[index]!!, orientation, list, group)
        }
    }

    override fun reset() {
    }
}
