/*
 * Holds one target row's views, which the constructor looks up by id once: an index label, a name
 * label and a remove button. It also keeps the adapter that created it, so row callbacks can reach
 * the adapter.
 */
package app.forwarder.tasks;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yichudan.wework.R;

public final class TargetViewHolder extends RecyclerView.ViewHolder {
   /**
    * Always 0; it is set only in the static block.
    */
   public static final int viewType;
   public final TargetGroupAdapter owner;
   public final TextView indexView;
   public final TextView nameView;
   public final View removeButton;

   static {
      viewType = 0;
   }

   public TargetViewHolder(TargetGroupAdapter owner, View view) {
      super(view);
      this.owner = owner;
      // The layout must hold tvTargetIndex, tvTargetName and btnRemoveTarget; the first two must
      // be TextViews or the cast throws.
      View indexFound = view.findViewById(R.id.tvTargetIndex);
      this.indexView = (TextView) indexFound;
      View nameFound = view.findViewById(R.id.tvTargetName);
      this.nameView = (TextView) nameFound;
      View removeFound = view.findViewById(R.id.btnRemoveTarget);
      this.removeButton = removeFound;
   }
}
