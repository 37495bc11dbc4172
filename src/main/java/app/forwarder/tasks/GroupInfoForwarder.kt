/*
 * Adapts a callback that expects a list of GroupInfo so it can receive one GroupInfo, as when
 * manual input in ActivityDialogListener yields a single group.
 */
package app.forwarder.tasks

import com.bralanix.forwarder.model.GroupInfo

class GroupInfoForwarder(
    val caseIndex: Int,
    val callback: (Any?) -> Any?
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        val info = o as GroupInfo
        // Passes the single group on as a one-element list.
        callback.invoke(listOf(info))
        return Unit
    }
}
