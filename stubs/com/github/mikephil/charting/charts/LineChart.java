// Stand-in for MPAndroidChart (not served by any registry here): only what the app calls, written from its callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.jobs.MoveViewJob;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Draws its data sets as lines inside the axis ranges, with the axes' formatted labels, the legend
 * and the marker over a tapped entry. A drag scrolls and a pinch zooms the visible x window (and y,
 * if enabled); the X/Y animations grow the lines through ChartAnimator's phases.
 */
public class LineChart extends View {

    private LineData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private boolean drawGridBackground;
    private boolean drawBorders;
    private boolean dragEnabled = true;
    private boolean touchEnabled = true;
    private boolean scaleYEnabled = true;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private MarkerView marker;
    private Highlight highlighted;
    private float minVisibleXRange;
    private float maxVisibleXRange = Float.MAX_VALUE;
    private float lowestVisibleX = -Float.MAX_VALUE;
    private float xScale = 1f;
    private float yScale = 1f;
    private final ChartAnimator animator = new ChartAnimator(animation -> postInvalidate());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF content = new RectF();
    private final DecimalFormat valueFormat = new DecimalFormat("0.0");
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // This zoom keeps the left edge in place, and y zooms about the window's middle,
                // whereas MPAndroidChart zooms about the pinch's centre point.
                float range = xRange();
                float visible = clampVisible(visibleXRange() / Math.max(0.01f, detector.getCurrentSpanX() / Math.max(1f, detector.getPreviousSpanX())));
                xScale = range / visible;
                if (scaleYEnabled) {
                    yScale = Math.max(1f, yScale * detector.getCurrentSpanY() / Math.max(1f, detector.getPreviousSpanY()));
                }
                invalidate();
                return true;
            }
        });
    }

    // ---- setters the app calls ----

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
        // Turning y scaling off here also undoes any y zoom already applied; in MPAndroidChart the
        // flag only stops further y scaling and leaves the current zoom.
        if (!enabled) yScale = 1f;
    }

    public void animateX(int durationMillis) {
        animator.animateX(durationMillis);
    }

    public void animateY(int durationMillis) {
        animator.animateY(durationMillis);
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description desc) {
        description = desc;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    /** Sets the data, works out the axis ranges not fixed by the app, and clears the highlight. */
    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        if (data != null && data.getEntryCount() > 0) {
            xAxis.calculate(data.getXMin(), data.getXMax(), 0f);
            for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
                float[] y = data.getYRange(axis.getAxisDependency());
                if (y == null) y = data.getYRange(axis == axisLeft ? YAxis.AxisDependency.RIGHT : YAxis.AxisDependency.LEFT);
                axis.calculate(y[0], y[1], 0.1f);
            }
        }
        invalidate();
    }

    /** Limits how narrow (zoomed in) and how wide the visible x window may get. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        minVisibleXRange = minXRange;
        maxVisibleXRange = maxXRange;
        xScale = xRange() / clampVisible(xRange() / xScale);
        invalidate();
    }

    /** Scrolls so that xValue is the left edge of the visible window (clamped to the data). */
    public void moveViewToX(float xValue) {
        post(MoveViewJob.getInstance(xValue, this));
    }

    public void setLowestVisibleX(float xValue) {
        lowestVisibleX = xValue;
        invalidate();
    }

    // ---- viewport ----

    private float xRange() {
        return Math.max(0f, xAxis.getAxisMaximum() - xAxis.getAxisMinimum());
    }

    private float clampVisible(float visible) {
        float v = Math.max(minVisibleXRange, Math.min(maxVisibleXRange, visible));
        return Math.max(Math.min(v, xRange()), 1e-3f);
    }

    public float visibleXRange() {
        return clampVisible(xRange() / xScale);
    }

    public float getLowestVisibleX() {
        float max = xAxis.getAxisMaximum() - visibleXRange();
        return Math.max(xAxis.getAxisMinimum(), Math.min(max, lowestVisibleX));
    }

    /** The y window of an axis: its range, narrowed around its middle by a y zoom. */
    private float[] yWindow(YAxis axis) {
        float mid = (axis.getAxisMinimum() + axis.getAxisMaximum()) / 2f;
        float half = (axis.getAxisMaximum() - axis.getAxisMinimum()) / 2f / yScale;
        return new float[]{mid - half, mid + half};
    }

    private float px(float x) {
        return content.left + (x - getLowestVisibleX()) / visibleXRange() * content.width();
    }

    private float py(float y, float[] window) {
        return content.bottom - (y - window[0]) / (window[1] - window[0]) * content.height();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // ---- drawing ----

    private void textStyle(com.github.mikephil.charting.components.ComponentBase c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(c.getTextSize()));
        paint.setColor(c.getTextColor());
    }

    private float labelWidth(YAxis axis) {
        textStyle(axis);
        float[] w = yWindow(axis);
        float width = 0f;
        for (float v : axis.labelValues(w[0], w[1])) {
            width = Math.max(width, paint.measureText(axis.getValueFormatter().getAxisLabel(v, axis)));
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Data without entries also shows noDataText here, whereas MPAndroidChart shows that text
        // only when no data is set and draws an empty chart for data without entries.
        if (data == null || data.getEntryCount() == 0) {
            if (!TextUtils.isEmpty(noDataText)) {
                paint.setColor(noDataTextColor);
                paint.setTextSize(dp(12f));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        float left = dp(10f), top = dp(10f), right = getWidth() - dp(10f), bottom = getHeight() - dp(10f);
        float legendHeight = dp(legend.getTextSize()) + dp(8f);
        if (legend.isEnabled() && !legend.isDrawInsideEnabled()) {
            if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) top += legendHeight;
            else bottom -= legendHeight;
        }
        if (axisLeft.isEnabled()) left += labelWidth(axisLeft) + dp(6f);
        if (axisRight.isEnabled()) right -= labelWidth(axisRight) + dp(6f);
        if (xAxis.isEnabled()) {
            float h = dp(xAxis.getTextSize()) + dp(6f);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= h;
            else top += h;
        }
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(dp(1f));
            canvas.drawRect(content, paint);
        }

        int saveId = canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : data.getDataSets()) drawDataSet(canvas, set);
        canvas.restoreToCount(saveId);

        drawHighlight(canvas);
        if (legend.isEnabled()) drawLegend(canvas, legendHeight);
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        float low = getLowestVisibleX();
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? content.bottom : content.top;
        for (float v : xAxis.labelValues(low, low + visibleXRange())) {
            float x = px(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1f));
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            textStyle(xAxis);
            paint.setTextAlign(Paint.Align.CENTER);
            float textY = bottom ? lineY + dp(4f) + dp(xAxis.getTextSize()) : lineY - dp(4f);
            canvas.drawText(xAxis.getValueFormatter().getAxisLabel(v, xAxis), x, textY, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(xAxis.getAxisLineColor());
        canvas.drawLine(content.left, lineY, content.right, lineY, paint);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean leftSide) {
        if (!axis.isEnabled()) return;
        float[] window = yWindow(axis);
        for (float v : axis.labelValues(window[0], window[1])) {
            float y = py(v, window);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1f));
                paint.setColor(axis.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            textStyle(axis);
            paint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = leftSide ? content.left - dp(4f) : content.right + dp(4f);
            canvas.drawText(axis.getValueFormatter().getAxisLabel(v, axis), x, y + dp(axis.getTextSize()) / 3f, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(axis.getAxisLineColor());
        float x = leftSide ? content.left : content.right;
        canvas.drawLine(x, content.top, x, content.bottom, paint);
    }

    private YAxis axisOf(LineDataSet set) {
        return set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    /** phaseX limits how many entries are drawn, phaseY lifts them from the bottom of the window. */
    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> values = set.getValues();
        int count = (int) Math.ceil(values.size() * animator.getPhaseX());
        if (count == 0) return;
        float[] window = yWindow(axisOf(set));
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = values.get(i);
            points[2 * i] = px(e.getX());
            // phaseY scales each y up from the bottom of the axis window, whereas MPAndroidChart
            // multiplies the y value itself by phaseY, so its lines grow from zero.
            points[2 * i + 1] = py(window[0] + (e.getY() - window[0]) * animator.getPhaseY(), window);
        }
        path.reset();
        path.moveTo(points[0], points[1]);
        for (int i = 1; i < count; i++) {
            float x0 = points[2 * i - 2], y0 = points[2 * i - 1], x1 = points[2 * i], y1 = points[2 * i + 1];
            // Every mode other than HORIZONTAL_BEZIER is drawn as straight segments, unlike
            // MPAndroidChart, which draws CUBIC_BEZIER as a smoothed curve and STEPPED as steps.
            if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float mid = (x0 + x1) / 2f;
                path.cubicTo(mid, y0, mid, y1, x1, y1);
            } else {
                path.lineTo(x1, y1);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);

        for (int i = 0; i < count; i++) {
            float x = points[2 * i], y = points[2 * i + 1];
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    // The hole is always white at half the circle's radius, whereas MPAndroidChart
                    // takes the hole's colour and radius from the data set.
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2f, paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setColor(set.getColor());
                paint.setTextAlign(Paint.Align.CENTER);
                // Values always show one decimal, whereas MPAndroidChart formats them with the
                // data set's value formatter, whose default picks the number of decimals from the
                // data.
                canvas.drawText(valueFormat.format(values.get(i).getY()), x, y - dp(5f), paint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlighted == null) return;
        LineDataSet set = data.getDataSetByIndex(highlighted.getDataSetIndex());
        if (set == null) return;
        Entry entry = null;
        for (Entry e : set.getValues()) if (e.getX() == highlighted.getX()) entry = e;
        if (entry == null) return;
        float x = px(entry.getX());
        if (x < content.left || x > content.right) return;
        float y = py(entry.getY(), yWindow(axisOf(set)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getHighlightLineWidth()));
        paint.setColor(set.getHighLightColor());
        canvas.drawLine(x, content.top, x, content.bottom, paint);
        if (marker != null) {
            marker.refreshContent(entry, highlighted);
            marker.draw(canvas, x, y);
        }
    }

    private void drawLegend(Canvas canvas, float legendHeight) {
        boolean top = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        boolean horizontal = legend.getOrientation() == Legend.LegendOrientation.HORIZONTAL;
        float textSize = dp(legend.getTextSize());
        float y = top ? (legend.isDrawInsideEnabled() ? content.top : dp(10f)) + textSize
                : (legend.isDrawInsideEnabled() ? content.bottom - dp(4f) : getHeight() - dp(10f) - dp(4f));
        float width = 0f;
        textStyle(legend);
        for (LineDataSet set : data.getDataSets()) {
            float w = dp(set.getFormSize()) + dp(4f) + paint.measureText(set.getLabel() == null ? "" : set.getLabel());
            width = horizontal ? width + w + dp(8f) : Math.max(width, w);
        }
        float x;
        switch (legend.getHorizontalAlignment()) {
            case RIGHT: x = content.right - width; break;
            case CENTER: x = (getWidth() - width) / 2f; break;
            default: x = content.left; break;
        }
        float startX = x;
        for (LineDataSet set : data.getDataSets()) {
            float form = dp(set.getFormSize());
            paint.setColor(set.getColor());
            if (legend.getForm() == Legend.LegendForm.LINE) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(set.getFormLineWidth()));
                canvas.drawLine(x, y - textSize / 3f, x + form, y - textSize / 3f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y - textSize / 3f - form / 2f, x + form, y - textSize / 3f + form / 2f, paint);
            }
            textStyle(legend);
            paint.setTextAlign(Paint.Align.LEFT);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x + form + dp(4f), y, paint);
            if (horizontal) {
                x += form + dp(12f) + paint.measureText(label);
            } else {
                x = startX;
                y += top ? legendHeight : -legendHeight;
            }
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getEntryCount() == 0) return false;
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragEnabled || event.getPointerCount() > 1 || scaleDetector.isInProgress()) break;
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) dragging = true;
                if (dragging) {
                    lowestVisibleX = getLowestVisibleX() + (lastX - event.getX()) / content.width() * visibleXRange();
                    invalidate();
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // A tap here only highlights; MPAndroidChart by default also zooms in on a double
                // tap.
                if (!dragging && !scaleDetector.isInProgress()) {
                    highlightNearest(event.getX());
                    performClick();
                }
                // The drag here ends with the finger, whereas MPAndroidChart by default keeps
                // scrolling with deceleration after a fling.
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** A tap highlights the entry nearest in x; tapping the highlighted one again clears it. */
    private void highlightNearest(float touchX) {
        // The entry is chosen by x alone, with no distance limit, and the first data set wins
        // ties. MPAndroidChart instead picks among the entries at the closest x by pixel distance,
        // including y, and ignores taps beyond a maximum highlight distance.
        float xValue = getLowestVisibleX() + (touchX - content.left) / content.width() * visibleXRange();
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            for (Entry e : data.getDataSets().get(i).getValues()) {
                float distance = Math.abs(e.getX() - xValue);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        if (best != null && highlighted != null && highlighted.getX() == best.getX()
                && highlighted.getDataSetIndex() == best.getDataSetIndex()) {
            best = null;
        }
        highlighted = best;
        invalidate();
    }
}
