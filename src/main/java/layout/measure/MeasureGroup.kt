/*
 * Groups widgets for measuring along one orientation. measure loads the group's widgets and their
 * shared RootWidget parent into an EquationSystem, solves it, records one WidgetResult per widget,
 * and returns the span between the root's two anchors on that axis. mergeGroups and moveWidgetsTo
 * fold one group into another by copying widgets and rewriting their group ids.
 */
package layout.measure

import layout.engine.EquationSystem
import layout.solver.RootWidget
import layout.solver.Widget
import text.TextFormatter

class MeasureGroup {
    lateinit var widgets: ArrayList<Widget>
    var index = 0
    var orientation = 0
    var dependencies: ArrayList<WidgetResult>? = null
    /**
     * mergeGroups skips merging while this is -1. moveWidgetsTo sets it to the index of the
     * receiving group.
     */
    var groupId = 0

    /**
     * Copies widgets into every group in list whose index equals groupId. An empty group is
     * removed from list instead of being merged.
     */
    fun mergeGroups(list: ArrayList<MeasureGroup>) {
        val size = widgets.size
        if (groupId != -1 && size > 0) {
            for (i in 0 until list.size) {
                val other = list[i]
                if (groupId == other.index) {
                    moveWidgetsTo(orientation, other)
                }
            }
        }
        if (size == 0) {
            list.remove(this)
        }
    }

    // Returns the extent of the group's root along the given orientation.
    fun measure(system: EquationSystem, orientation: Int): Int {
        val size = widgets.size
        if (size == 0) {
            return 0
        }
        // Every widget is assumed to share the first widget's parent, which must be a RootWidget
        // or the cast throws.
        val root = widgets[0].parent as RootWidget
        system.reset()
        root.addToSystem(system, false)
        for (index in 0 until widgets.size) {
            widgets[index].addToSystem(system, false)
        }
        if (orientation == 0 && root.horizontalChainCount > 0) {
            kotlin.jvm.internal.i_2.a(root, system, widgets, 0)
        }
        if (orientation == 1 && root.verticalChainCount > 0) {
            kotlin.jvm.internal.i_2.a(root, system, widgets, 1)
        }
        // A solver failure is only printed, so the results and the span below are still built from
        // the system afterwards.
        try {
            system.solve()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val deps = ArrayList<WidgetResult>()
        dependencies = deps
        for (widget in widgets) {
            deps.add(WidgetResult(this, widget, system, orientation))
        }
        // The anchor values are read before the final reset clears the system. Example: a root
        // left at 0 and right at 320 gives 320.
        val start: Int
        val end: Int
        if (orientation == 0) {
            start = EquationSystem.anchorValue(root.leftAnchor)
            end = EquationSystem.anchorValue(root.rightAnchor)
            system.reset()
        } else {
            start = EquationSystem.anchorValue(root.topAnchor)
            end = EquationSystem.anchorValue(root.bottomAnchor)
            system.reset()
        }
        return end - start
    }

    /**
     * Widgets already in the target group are not added twice. Each widget's horizontal id
     * (direction 0) or vertical id is set to the target index, and this group keeps its own list.
     */
    fun moveWidgetsTo(direction: Int, group: MeasureGroup) {
        for (widget in widgets) {
            val targetWidgets = group.widgets
            if (!targetWidgets.contains(widget)) {
                targetWidgets.add(widget)
            }
            val targetIndex = group.index
            if (direction == 0) {
                widget.horizontalGroupId = targetIndex
            } else {
                widget.verticalGroupId = targetIndex
            }
        }
        groupId = group.index
    }

    override fun toString(): String {
        val builder = StringBuilder()
        val direction = orientation
        var text = builder.append(
            when (direction) { 0 -> "Horizontal"; 1 -> "Vertical"; 2 -> "Both"; else -> "Unknown" }
        ).append(" [").append(index).append("] <").toString()
        for (widget in widgets) {
            text = "$text ${widget.debugName}"
        }
        return TextFormatter.concat(text, " >")
    }

    companion object {
        var instanceCount = 0
    }
}
