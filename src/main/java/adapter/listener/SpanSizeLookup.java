package adapter.listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager Span Size lookup
 */
public interface SpanSizeLookup {
    /**
     * @param viewType The view type of the item at position for which you want to know the span
     *                 size.
     * @param position The adapter position of the item for which you want to know the span size.
     */
    int getSpanSize(@NonNull GridLayoutManager gridLayoutManager, int viewType, int position);
}
