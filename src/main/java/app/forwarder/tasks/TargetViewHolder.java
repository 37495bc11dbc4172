/*
 * Holds one target row's views, which the constructor looks up by id once: an index label, a name
 * label and a remove button. It also keeps the adapter that created it, so row callbacks can reach
 * the adapter.
 */
package app.forwarder.tasks;

import a1.v1_2;

import android.view.View;
import android.widget.TextView;

import com.yichudan.wework.R;

public final class TargetViewHolder extends v1_2 {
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
      d3.b_2.B(indexFound, "findViewById(...)");
      this.indexView = (TextView) indexFound;
      View nameFound = view.findViewById(R.id.tvTargetName);
      d3.b_2.B(nameFound, "findViewById(...)");
      this.nameView = (TextView) nameFound;
      View removeFound = view.findViewById(R.id.btnRemoveTarget);
      d3.b_2.B(removeFound, "findViewById(...)");
      this.removeButton = removeFound;
   }
}
