/*
 * The rule rows of the main screen: source group, its targets and an enabled switch, with edit and
 * delete buttons; each action goes to the handler given for it.
 */
package app.forwarder.tasks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralanix.forwarder.model.ForwardRule
import com.google.android.material.switchmaterial.SwitchMaterial
import com.yichudan.wework.R

class RuleAdapter(
    val onToggle: (ForwardRule, Boolean) -> Unit,
    val onEdit: (ForwardRule) -> Unit,
    val onDelete: (ForwardRule) -> Unit
) : RecyclerView.Adapter<RuleAdapter.Holder>() {
    private var items: List<ForwardRule> = emptyList()

    fun setItems(items: List<ForwardRule>) {
        this.items = items
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val source: TextView = view.findViewById(R.id.tvRuleSource)
        val targets: TextView = view.findViewById(R.id.tvRuleTargets)
        val enabled: SwitchMaterial = view.findViewById(R.id.switchRuleEnabled)
        val edit: View = view.findViewById(R.id.btnEditRule)
        val delete: View = view.findViewById(R.id.btnDeleteRule)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_rule, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val rule = items[position]
        holder.source.text = rule.sourceGroup?.name.orEmpty()
        holder.targets.text = "→ " + rule.targetGroups.joinToString("、") { it.name }
        // The listener is dropped while the recycled switch is set, so binding fires no toggle.
        holder.enabled.setOnCheckedChangeListener(null)
        holder.enabled.isChecked = rule.enabled
        holder.enabled.setOnCheckedChangeListener { _, checked -> onToggle(rule, checked) }
        holder.edit.setOnClickListener { onEdit(rule) }
        holder.delete.setOnClickListener { onDelete(rule) }
    }
}
