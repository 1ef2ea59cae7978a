/*
 * Drives LineChart setup, showHistoryData and the marker on a chart laid out at 600 by 400 pixels.
 * Robolectric's main looper stands in for the passing of time. Each history reply is built with
 * step 10 and a start of 26-12-16 08:00, and every value is split into whole degrees and
 * hundredths.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.animation.ChartAnimator
import org.robolectric.RuntimeEnvironment
import com.dallarex.bracelet.view.MyMarkerView
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChartUtilsTest {

    /** A 0x12 history reply: 10-minute steps from 08:00, values in hundredths of a degree. */
    private fun series(vararg hundredths: Int) = BraceletParser.parseTemperatureSeries(
        byteArrayOf(0x12, 10, 26, 12, 16, 8, 0, 0, hundredths.size.toByte()) +
            hundredths.flatMap { listOf((it / 100).toByte(), (it % 100).toByte()) }
    )!!

    private fun chart() = LineChart(RuntimeEnvironment.getApplication()).apply {
        initLineChartView()
        // A fixed size gives the chart a content area for drawing and for mapping touches.
        measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 600, 400)
    }

    private fun label(chart: LineChart, x: Float) = chart.xAxis.valueFormatter.getAxisLabel(x, chart.xAxis)

    @Test
    fun rangesAndLabels() {
        val chart = chart()
        val y = chart.axisLeft
        // Before any data, the axis spans 35 to 40 and its labels carry one decimal.
        assertEquals(35f, y.axisMinimum)
        assertEquals(40f, y.axisMaximum)
        assertEquals("36.0", y.valueFormatter.getAxisLabel(36f, y))

        // Maximum nearer its ceiling: two degrees of room above, the axis runs low to high.
        chart.showHistoryData(series(3620, 3690, 3650))
        // 3620 is sent as the bytes 36 and 20, so the lowest value is 36.2 and the axis floor is
        // 36.
        assertEquals(36f, y.axisMinimum)
        assertEquals(39f, y.axisMaximum)
        // Three samples sit at x 0 to 2, and the axis ends 0.1 past the last one.
        assertEquals(2.1f, chart.xAxis.axisMaximum, 1e-4f)
        assertEquals("08:10", label(chart, 1f))
        // Labels use the whole part of x, so 2.7 reads as index 2, 08:20. A position past the last
        // sample, or below zero, gets an empty label.
        assertEquals("08:20", label(chart, 2.7f))
        assertEquals("", label(chart, 3f))
        assertEquals("", label(chart, -0.5f))

        // Minimum nearer its floor: the room goes below; the data set is kept with new entries.
        val set = chart.data.getDataSetByIndex(0)
        chart.showHistoryData(series(3605, 3660, 3640, 3630))
        assertEquals(34f, y.axisMinimum)
        assertEquals(37f, y.axisMaximum)
        // The same data set object stays in the chart; only its entries are replaced.
        assertEquals(set, chart.data.getDataSetByIndex(0))
        assertArrayEquals(floatArrayOf(36.05f, 36.6f, 36.4f, 36.3f), set.values.map { it.y }.toFloatArray(), 1e-4f)
        // With four samples, index 3 now exists and reads 08:30.
        assertEquals("08:30", label(chart, 3f))
    }

    @Test
    fun animationRunsThePhaseUpToOne() {
        val animator = ChartAnimator {}
        // The phase starts at 0 and reaches 1 once 1100 ms of looper time has run, which is more
        // than the 1000 ms duration.
        animator.animateX(1000)
        assertEquals(0f, animator.phaseX)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(1f, animator.phaseX)
    }

    @Test
    fun tapShowsTheTemperatureOfTheNearestPoint() {
        val chart = chart()
        chart.showHistoryData(series(3620, 3690, 3652))
        // Lets any posted work from showHistoryData run before the first draw.
        shadowOf(Looper.getMainLooper()).idle()
        val canvas = Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888))
        chart.draw(canvas)
        val now = SystemClock.uptimeMillis()
        // A tap at x 590, near the right edge, picks the last sample, 36.52.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 590f, 200f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 590f, 200f, 0))
        chart.draw(canvas)
        // The draw after the tap refreshes the marker, which shows one decimal, so 36.52 reads
        // 36.5°C.
        assertEquals("36.5°C", (chart.marker as MyMarkerView).temperatureText.text.toString())
    }
}
