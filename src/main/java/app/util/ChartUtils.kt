package app.util

import android.view.View
import androidx.core.content.ContextCompat
import app.model.SeriesData
import b.c.a.a.e.e_2
import com.dallarex.bracelet.view.MyMarkerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import java.text.DecimalFormat

/**
 * Shared by the y-axis labels: one decimal place, so 36 shows as "36.0".
 */
val decimalFormat = DecimalFormat("0.0")

/**
 * Assigns visibility only when it changes; false means GONE, so the view also gives up its layout
 * space.
 */
fun View.setViewVisible(visible: Boolean) {
    if (visible) {
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
        }
    } else if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun LineChart.initLineChartView() {
    setNoDataText("")
    setNoDataTextColor(ContextCompat.getColor(context, 2131099700))
    setDrawGridBackground(false)
    setDrawBorders(false)
    setDragEnabled(true)
    setTouchEnabled(true)
    // Zoom stays horizontal only, while dragging and touch remain on.
    isScaleYEnabled = false
    b(1500)
    a(1500)

    val mv = MyMarkerView(context)
    mv.setChartView(this)
    marker = mv

    val l = legend
    l.setForm(Legend.LegendForm.LINE)
    l.a(12f)
    l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP)
    l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT)
    l.setOrientation(Legend.LegendOrientation.HORIZONTAL)
    l.b(true)
    l.a(ContextCompat.getColor(context, 2131099690))
    l.a(true)
    l.a(10f)

    val desc = Description()
    desc.a(false)
    description = desc

    val xAxis = getXAxis()
    val yAxis = getAxisLeft()

    val yAxis2 = getAxisRight()
    yAxis2.a(false)

    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
    xAxis.c(0f)
    xAxis.a(ContextCompat.getColor(context, 2131099690))
    xAxis.c(ContextCompat.getColor(context, 2131099690))
    xAxis.d(ContextCompat.getColor(context, 2131099690))
    xAxis.e(6)
    xAxis.b(false)
    xAxis.d(1f)

    yAxis.a(ContextCompat.getColor(context, 2131099690))
    yAxis.c(ContextCompat.getColor(context, 2131099690))
    yAxis.b(false)
    yAxis.e(4)
    getAxisLeft().c(35f)
    getAxisLeft().b(40f)

    yAxis.setValueFormatter(object : e_2 {
        override fun a(value: Float, xAxis: AxisBase?): String {
            return decimalFormat.format(value)
        }
    })
    data = LineData()
}

fun LineChart.showHistoryData(seriesData: SeriesData) {
    // Any exception is printed and swallowed, leaving the chart as far as it got.
    try {
        val yAxis = getAxisLeft()
        yAxis.c(seriesData.maxValue)
        getAxisLeft().b(seriesData.minValue)

        val xAxis = getXAxis()
        xAxis.setValueFormatter(object : e_2 {
            override fun a(value: Float, xAxis: AxisBase?): String {
                // X values are item indexes; anything outside the list gets an empty label, and
                // fractions truncate, so 2.7 labels item 2.
                if (value < 0 || value >= seriesData.items.size) {
                    return ""
                }
                val mSample = seriesData.items[value.toInt()]
                return AnalysisDataUtil.formatTime(mSample.time)
            }
        })

        val values = ArrayList<Entry>()
        // Entry x is the list index, not the sample time; the x formatter maps it back to the
        // time.
        for (i in seriesData.items.indices) {
            val mSample = seriesData.items[i]
            val value = mSample.value
            values.add(Entry(i.toFloat(), value))
        }

        // When data?.a(0) gives a LineDataSet, only its entries are replaced and its styling kept;
        // otherwise a new styled set is built.
        var set = data?.a(0) as? LineDataSet
        if (set != null) {
            set.a(values)
        } else {
            // The legend label is the string resource followed by the degree Celsius sign.
            val header = context.getString(2131624116) + "\u00b0C"
            set = LineDataSet(values, header)
            set.f(ContextCompat.getColor(context, 2131099690))
            set.h(2131099690)
            set.f(0.6f)
            set.b(true)
            set.c(true)
            set.g(1.6f)

            set.h(ContextCompat.getColor(context, 2131099688))
            set.a(false)
            set.d(10f)
            set.b(1f)
            set.c(15f)
            set.g(ContextCompat.getColor(context, 2131099690))
            set.e(0.1f)
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER)
            set.setAxisDependency(YAxis.AxisDependency.LEFT)
        }

        val data = LineData(set)
        setData(data)
        getXAxis().b(getData().g() + 0.1f)
        d(0f, 6f)

        val updatedXAxis = getXAxis()
        a(updatedXAxis.j())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
