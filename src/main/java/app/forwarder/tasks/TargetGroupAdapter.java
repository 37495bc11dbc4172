/*
 * The target rows of the rule editor: number, name and a remove button. The button and a long
 * press both hand the row's position to onGroupSelected.
 */
package app.forwarder.tasks;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bralanix.forwarder.model.GroupInfo;
import com.yichudan.wework.R;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class TargetGroupAdapter extends RecyclerView.Adapter<TargetViewHolder> {
   /**
    * This is the caller's list itself, not a copy; rows follow changes to it only after the
    * adapter is notified.
    */
   public final List<GroupInfo> groups;
   public final Function1<Object, Object> onGroupSelected;

   public TargetGroupAdapter(List<GroupInfo> groups, Function1<Object, Object> onGroupSelected) {
      this.groups = groups;
      this.onGroupSelected = onGroupSelected;
   }

   @Override
   public TargetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TargetViewHolder holder = new TargetViewHolder(this,
         LayoutInflater.from(parent.getContext()).inflate(R.layout.item_target_group, parent, false));
      // One listener is made per holder, when the holder is made, and is given the holder, so
      // binding never has to reset it.
      TargetLongClickListener listener = new TargetLongClickListener(holder, this);
      holder.itemView.setOnLongClickListener(listener);
      // The long-click handler also serves as the button's click handler; its boolean result is
      // dropped.
      holder.removeButton.setOnClickListener(listener::onLongClick);
      return holder;
   }

   @Override
   public void onBindViewHolder(TargetViewHolder holder, int position) {
      // Numbers start at one: the row at position 0 shows 1.
      holder.indexView.setText(String.valueOf(position + 1));
      holder.nameView.setText(groups.get(position).getName());
   }

   @Override
   public int getItemCount() {
      return groups.size();
   }
}
