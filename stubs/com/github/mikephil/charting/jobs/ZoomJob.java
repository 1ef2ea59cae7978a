// Stand-in for MPAndroidChart (not served by any registry here): only what the app calls, written from its callers.
package com.github.mikephil.charting.jobs;

import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ObjectPool;

/** Only its pool is used by the app (it swaps the pool for a fresh one); nothing here zooms by job. */
public class ZoomJob extends ObjectPool.Poolable {

    public static ObjectPool<ZoomJob> pool = ObjectPool.create(1, new ZoomJob(null, 0f, 0f, 0f, 0f, null, null, null));

    /**
     * The body is empty, so every argument is dropped; the library's job stores them and zooms
     * when run.
     */
    public ZoomJob(Object viewPortHandler, float scaleX, float scaleY, float xValue, float yValue,
                   Object transformer, YAxis.AxisDependency axis, View view) {
    }

    @Override
    protected ObjectPool.Poolable instantiate() {
        return new ZoomJob(null, 0f, 0f, 0f, 0f, null, null, null);
    }
}
