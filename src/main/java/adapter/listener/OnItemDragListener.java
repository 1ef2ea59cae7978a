package adapter.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callbacks for dragging an item
 */
public interface OnItemDragListener {
    void onItemDragStart(RecyclerView.ViewHolder viewHolder, int position);

    /**
     * from and to are the positions of the source and target holders.
     */
    void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int position);
}
