package adapter.listener;

/**
 * LOAD MORE
 */
public interface OnLoadMoreListener {
    /**
     * Takes no paging arguments, so the implementer must track which page comes next.
     */
    void onLoadMore();
}
