package adapter.listener;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;

public interface OnItemClickListener {

    /**
     * Receives the adapter, the clicked view and that item's position.
     */
    void onItemClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position);

}
