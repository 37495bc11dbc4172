/*
 * The log screen's rows: time, source and target group, message type and result, with the error
 * text of a failure.
 */
package app.forwarder.tasks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bralanix.forwarder.model.ForwardLog
import com.yichudan.wework.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ListAdapter keeps the current list and diffs each newly submitted list against it off the main
 * thread, using SameLog to match rows.
 */
class ForwardLogAdapter : ListAdapter<ForwardLog, ForwardLogAdapter.Holder>(SameLog) {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.tvLogTime)
        val groups: TextView = view.findViewById(R.id.tvLogGroups)
        val type: TextView = view.findViewById(R.id.tvLogType)
        val result: TextView = view.findViewById(R.id.tvLogResult)
    }

    object SameLog : DiffUtil.ItemCallback<ForwardLog>() {
        /**
         * Data-class equality compares every field, so a log that differs in any field counts as
         * another row and is removed and inserted rather than rebound.
         */
        override fun areItemsTheSame(oldItem: ForwardLog, newItem: ForwardLog) = oldItem == newItem
        override fun areContentsTheSame(oldItem: ForwardLog, newItem: ForwardLog) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_log, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val log = getItem(position)
        // Shows month-day and 24-hour time to the second, with no year; the formatter is made on
        // each bind.
        holder.time.text = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(log.timestamp))
        holder.groups.text = "${log.sourceGroup} → ${log.targetGroup}"
        holder.type.text = log.msgType
        // A failure whose error is null shows the failure text with nothing after the colon.
        holder.result.text = if (log.success) "成功" else "失败：${log.error.orEmpty()}"
        // The colour is set in both cases because a recycled holder keeps the colour of the row it
        // showed before.
        holder.result.setTextColor(holder.itemView.context.getColor(if (log.success) R.color.green else R.color.red))
    }
}
