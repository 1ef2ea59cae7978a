// Stand-in for MPAndroidChart (not served by any registry here): only what the app calls, written from its callers.
package com.github.mikephil.charting.jobs;

import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.utils.ObjectPool;

/**
 * Moves a chart's viewport so that xValue is its left edge. The chart keeps its own viewport here,
 * so the view-port handler and transformer slots of the constructor are unused.
 */
public class MoveViewJob extends ObjectPool.Poolable implements Runnable {

    public static ObjectPool<MoveViewJob> pool = ObjectPool.create(2, new MoveViewJob(null, 0f, 0f, null, null));

    float xValue;
    View view;

    public MoveViewJob(Object viewPortHandler, float xValue, float yValue, Object transformer, View view) {
        this.xValue = xValue;
        this.view = view;
    }

    /**
     * The library's getInstance also takes the view-port handler, a y value and the transformer.
     */
    public static MoveViewJob getInstance(float xValue, View view) {
        MoveViewJob job = pool.get();
        job.xValue = xValue;
        job.view = view;
        return job;
    }

    @Override
    public void run() {
        if (view instanceof LineChart) ((LineChart) view).setLowestVisibleX(xValue);
        view = null;
        pool.recycle(this);
    }

    @Override
    protected ObjectPool.Poolable instantiate() {
        return new MoveViewJob(null, 0f, 0f, null, null);
    }
}
