package adapter.listener;

import android.view.View;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;

public interface OnItemChildClickListener {

    /**
     * view is the clicked child inside the item at position.
     */
    void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position);

}
