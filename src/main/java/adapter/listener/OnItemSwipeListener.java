package adapter.listener;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callbacks for swiping an item
 */
public interface OnItemSwipeListener {
    void onItemSwipeStart(RecyclerView.ViewHolder viewHolder, int position);

    void onItemSwipeClear(RecyclerView.ViewHolder viewHolder, int position);

    /**
     * dX and dY are the offsets while moving; unlike the other callbacks, no position is passed.
     */
    void onItemSwipeMoving(Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isCurrentlyActive);

    void onItemSwipeEnd(RecyclerView.ViewHolder viewHolder, int position);
}
