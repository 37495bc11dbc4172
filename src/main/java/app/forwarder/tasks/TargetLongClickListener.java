/*
 * Turns a long press on a target row into a selection. It reads the row's position from its holder
 * and passes it, boxed, to the adapter's onGroupSelected callback.
 */
package app.forwarder.tasks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class TargetLongClickListener implements View.OnLongClickListener {
   public final TargetViewHolder holder;
   public final TargetGroupAdapter owner;

   public TargetLongClickListener(TargetViewHolder holder, TargetGroupAdapter owner) {
      this.holder = holder;
      this.owner = owner;
   }

   @Override
   public final boolean onLongClick(View view) {
      RecyclerView.ViewHolder holder = this.holder;
      TargetGroupAdapter owner = this.owner;
      int position = holder.getBindingAdapterPosition();
      // A position of -1 is never passed on, and the press is reported unhandled by returning
      // false; any other position returns true.
      if (position != -1) {
         Integer boxedPosition = position;
         owner.onGroupSelected.invoke(boxedPosition);
      }

      return position != -1;
   }
}
