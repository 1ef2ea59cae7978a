/*
 * Chart and view helpers as Kotlin extensions. initLineChartView styles a LineChart once, fixing a
 * 35–40 left axis with one-decimal labels and leaving an empty LineData. showHistoryData then
 * plots a SeriesData with each sample's list index as its x value, labels the x axis with sample
 * times and scrolls to the newest point. Because init leaves no data set at index 0, the first
 * showHistoryData call builds the styled set, and later calls only swap its entries.
 */
package app.util

import android.view.View
import androidx.core.content.ContextCompat
import app.model.SeriesData
import com.dallarex.bracelet.R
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
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

/**
 * Shared one-decimal pattern for axis labels, e.g. 37f becomes "37.0".
 */
val decimalFormat = DecimalFormat("0.0")

/**
 * Hidden means GONE, so the view gives up its layout space; the property is written only when the
 * state actually changes.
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

/**
 * Set up once before any showHistoryData call, since that call relies on the marker, legend and
 * axis styling set here.
 */
fun LineChart.initLineChartView() {
    setNoDataText("")
    setNoDataTextColor(ContextCompat.getColor(context, R.color.text_black))
    setDrawGridBackground(false)
    setDrawBorders(false)
    setDragEnabled(true)
    setTouchEnabled(true)
    // Vertical pinch-zoom is off, so the left axis keeps the range set below; horizontal drag and
    // zoom stay on.
    isScaleYEnabled = false
    animateY(1500)
    animateX(1500)

    val mv = MyMarkerView(context)
    mv.setChartView(this)
    marker = mv

    val l = legend
    l.setForm(Legend.LegendForm.LINE)
    l.setTextSize(12f)
    l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP)
    l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT)
    l.setOrientation(Legend.LegendOrientation.HORIZONTAL)
    l.setDrawInside(true)
    l.setTextColor(ContextCompat.getColor(context, R.color.chart_line))
    l.setEnabled(true)
    l.setTextSize(10f)

    val desc = Description()
    desc.setEnabled(false)
    description = desc

    val xAxis = getXAxis()
    val yAxis = getAxisLeft()

    val yAxis2 = getAxisRight()
    yAxis2.setEnabled(false)

    // X values are sample indices starting at 0; granularity 1 keeps labels on whole indices so
    // each maps to one sample.
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
    xAxis.setAxisMinimum(0f)
    xAxis.setTextColor(ContextCompat.getColor(context, R.color.chart_line))
    xAxis.setAxisLineColor(ContextCompat.getColor(context, R.color.chart_line))
    xAxis.setGridColor(ContextCompat.getColor(context, R.color.chart_line))
    xAxis.setLabelCount(6)
    xAxis.setDrawGridLines(false)
    xAxis.setGranularity(1f)

    yAxis.setTextColor(ContextCompat.getColor(context, R.color.chart_line))
    yAxis.setAxisLineColor(ContextCompat.getColor(context, R.color.chart_line))
    yAxis.setDrawGridLines(false)
    // The left axis spans 35 to 40 with four labels, each formatted through decimalFormat, e.g.
    // 37.5 shows as "37.5".
    yAxis.setLabelCount(4)
    getAxisLeft().setAxisMinimum(35f)
    getAxisLeft().setAxisMaximum(40f)

    yAxis.setValueFormatter(object : ValueFormatter() {
        override fun getAxisLabel(value: Float, xAxis: AxisBase?): String {
            return decimalFormat.format(value)
        }
    })
    // An empty LineData here means getDataSetByIndex(0) finds no set on the first showHistoryData
    // call.
    data = LineData()
}

fun LineChart.showHistoryData(seriesData: SeriesData) {
    try {
        val yAxis = getAxisLeft()
        yAxis.setAxisMinimum(seriesData.maxValue)
        getAxisLeft().setAxisMaximum(seriesData.minValue)

        val xAxis = getXAxis()
        // Turns an x index back into its sample's time; indices outside the list get a blank
        // label, e.g. with 3 samples, -1 and 3 both give "".
        xAxis.setValueFormatter(object : ValueFormatter() {
            override fun getAxisLabel(value: Float, xAxis: AxisBase?): String {
                if (value < 0 || value >= seriesData.samples.size) {
                    return ""
                }
                val mSample = seriesData.samples[value.toInt()]
                return BraceletParser.formatTime(mSample.time)
            }
        })

        // Sample i becomes Entry(i, value), so x positions match the indices the label formatter
        // expects.
        val values = ArrayList<Entry>()
        for (i in seriesData.samples.indices) {
            val mSample = seriesData.samples[i]
            val value = mSample.value
            values.add(Entry(i.toFloat(), value))
        }

        // When data?.getDataSetByIndex(0) gives a LineDataSet, only its entries are replaced and its styling kept;
        // otherwise a new styled set is built.
        var set = data?.getDataSetByIndex(0)
        if (set != null) {
            set.setValues(values)
        } else {
            val header = context.getString(R.string.chart_legend_temperature) + "\u00b0C"
            set = LineDataSet(values, header)
            set.setColor(ContextCompat.getColor(context, R.color.chart_line))
            set.setCircleColor(R.color.chart_line)
            set.setLineWidth(0.6f)
            set.setDrawCircleHole(true)
            set.setDrawCircles(true)
            set.setCircleRadius(1.6f)

            set.setCircleColor(ContextCompat.getColor(context, R.color.text_blue))
            set.setDrawValues(false)
            set.setValueTextSize(10f)
            set.setFormLineWidth(1f)
            set.setFormSize(15f)
            set.setHighLightColor(ContextCompat.getColor(context, R.color.chart_line))
            set.setHighlightLineWidth(0.1f)
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER)
            set.setAxisDependency(YAxis.AxisDependency.LEFT)
        }

        // Wrapping the set in a fresh LineData and calling setData makes the chart take up the new
        // entries.
        val data = LineData(set)
        setData(data)
        // Pads the axis slightly past the last point, e.g. 10 samples give xMax 9 and an axis
        // maximum of 9.1.
        getXAxis().setAxisMaximum(getData().getXMax() + 0.1f)
        // At most 6 x units show at once; moveViewToX then scrolls so the newest samples are in
        // view.
        setVisibleXRange(0f, 6f)

        val updatedXAxis = getXAxis()
        moveViewToX(updatedXAxis.getAxisMaximum())
    } catch (e: Exception) {
        // Any failure is only printed, leaving the chart with whatever changes were already
        // applied.
        e.printStackTrace()
    }
}
