/*
 * Shows temperature history as two line charts, an hourly chart for one day and a daily max/min
 * chart for one month, with two tabs to switch between them. The shared cursor is currentDate,
 * taken from the Resource singleton or else the present moment. The left and right arrows move it
 * by a day or by a month, depending on isDay, and then reload the chart for that mode through
 * setDayData or setMonthData. onCreateView must bind the views and set currentDate before either
 * chart is set up, because each chart setup loads data straight away. When Resource.isC is false,
 * readings are converted with F = C × 1.8 + 32, and the right arrow is disabled once the cursor
 * reaches today or the current month.
 */
package com.privavio.lt.thermometer.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.analysis.Resource;
import com.privavio.lt.thermometer.entity.HumidityEntity;
import com.privavio.lt.thermometer.entity.MonthDataEntity;
import com.privavio.lt.thermometer.marker.TemperatureMarkerView;
import com.privavio.lt.thermometer.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TemperatureFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "CC_TemperatureFragment";

    /**
     * Both formats use a fixed locale, so the header text does not change with the device
     * language; the day format is shown in day mode and the month format in month mode.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy/MM", Locale.CHINA);

    private TextView tvCurrentDate;

    private ImageView ivArrowRight;

    private TextView tvDay;

    private TextView tvMonth;

    private LineChart lineChart;

    private LineChart monthLineChar;

    private Date currentDate;

    /**
     * Chooses which chart is visible, whether the arrows step by a day or a month, and which
     * formatter writes the header.
     */
    private boolean isDay = true;

    /**
     * Hour labels indexed by each entry's x value; the axis formatter reads them and the day
     * marker gets the same list through setXData.
     */
    private final ArrayList<String> xDataDay = new ArrayList<>();

    /**
     * Day-of-month labels for the month chart, indexed by entry x in the same way as xDataDay.
     */
    private final ArrayList<String> xDataMonth = new ArrayList<>();

    private TemperatureMarkerView dayTemperatureMarkerView;

    private TemperatureMarkerView monthTemperatureMarkerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: initView binds the widgets that initParam and both chart setups use,
        // and currentDate must be set before either chart loads its data.
        View view = inflater.inflate(R.layout.fragment_temperature, container, false);
        initView(view);
        initParam();
        initDayLineChar();
        initMonthLineChar();
        return view;
    }

    /**
     * Starts in day mode with the right arrow disabled, whatever date the cursor holds.
     */
    private void initParam() {
        initCurrentDate();
        tvCurrentDate.setText(dayFormat.format(currentDate));
        ivArrowRight.setEnabled(false);
    }

    /**
     * 传递过来的日期
     */
    private void initCurrentDate() {
        // Resource may hold no date, in which case the cursor falls back to the present moment;
        // the rlDay tab also calls this to reset a cursor that has moved into the future.
        currentDate = Resource.getInstance().getCurrentDate();
        if (currentDate == null) {
            currentDate = new Date();
        }
    }

    private void initView(View view) {
        view.findViewById(R.id.rlMonth).setOnClickListener(this);
        view.findViewById(R.id.rlDay).setOnClickListener(this);
        view.findViewById(R.id.ivArrowLeft).setOnClickListener(this);
        ivArrowRight = view.findViewById(R.id.ivArrowRight);
        ivArrowRight.setOnClickListener(this);

        lineChart = view.findViewById(R.id.lineChar);
        monthLineChar = view.findViewById(R.id.monthLineChar);
        tvCurrentDate = view.findViewById(R.id.tvCurrentDate);
        tvDay = view.findViewById(R.id.tvDay);
        tvMonth = view.findViewById(R.id.tvMonth);
    }

    private void initMonthLineChar() {
        // Zooming is turned off, so each load shows the whole period at once.
        monthLineChar.setScaleEnabled(false);
        //隐藏右边y坐标轴
        monthLineChar.getAxisRight().setEnabled(false);
        //隐藏左边坐标轴
        monthLineChar.getAxisLeft().setDrawAxisLine(false);
        //关闭文字注释
        monthLineChar.setDescription(null);
        //去除顶部说明说明
        monthLineChar.getLegend().setEnabled(false);

        XAxis xAxis = monthLineChar.getXAxis();
        //隐藏网格线条
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Turns an axis value into its label, clamping values past the end onto the last label;
        // with 30 labels, a value of 30 gives index 29.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int i = (int) value;
                if (i >= xDataMonth.size()) {
                    i = xDataMonth.size() - 1;
                }
                return xDataMonth.get(i);
            }
        });

        // The marker must exist before setMonthData runs, because that method passes it the label
        // list.
        monthTemperatureMarkerView = new TemperatureMarkerView(requireContext(), R.layout.temperature_marker_view);
        monthTemperatureMarkerView.setChartView(monthLineChar);
        monthLineChar.setMarker(monthTemperatureMarkerView);

        setMonthData();
    }

    @SuppressLint("ResourceType")
    private void setMonthData() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Calendar.MONTH counts from zero, so March gives 2 + 1 = 3, which is padded to "03".
        int month = calendar.get(Calendar.MONTH) + 1;

        String monthStr;
        if (month < 10) {
            monthStr = String.format("0%s", month);
        } else {
            monthStr = String.valueOf(month);
        }

        ArrayList<Entry> yDataMax = new ArrayList<>();
        ArrayList<Entry> yDataMin = new ArrayList<>();

        List<MonthDataEntity> list = Resource.getInstance().getMonthList(currentDate);
        // When the list is empty, the previous labels and marker labels are kept, while both sets
        // below receive empty value lists.
        if (!list.isEmpty()) {
            xDataMonth.clear();
            for (int i = 0; i < list.size(); i++) {
                MonthDataEntity entity = list.get(i);
                if (Resource.isC)
                {
                    yDataMax.add(new Entry(i, entity.temperatureMax));
                    yDataMin.add(new Entry(i, entity.temperatureMin));
                }else
                {
                    // For example, a reading of 25 becomes 25 × 1.8 + 32 = 77.
                    yDataMax.add(new Entry(i, entity.temperatureMax * 1.8f + 32));
                    yDataMin.add(new Entry(i, entity.temperatureMin * 1.8f + 32));
                }

                calendar.setTime(entity.date);
                // The month part of each label comes from currentDate and the day part from the
                // entity's own date; for example, day 5 in March gives "03/05" and day 12 gives
                // "03/12".
                int day = Integer.parseInt(new SimpleDateFormat("dd", Locale.CHINA).format(entity.date));

                if (day > 9) {
                    xDataMonth.add(String.format("%s/%s", monthStr, day));
                } else {
                    xDataMonth.add(String.format("%s/0%s", monthStr, day));
                }
            }
            monthTemperatureMarkerView.setXData(xDataMonth);
        }

        // Updates in place once data exists; index 0 must be the max set and index 1 the min set,
        // which matches the order in which they are built below.
        if (monthLineChar.getData() != null && monthLineChar.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) monthLineChar.getData()
                    .getDataSetByIndex(0);
            set1.setValues(yDataMax);

            LineDataSet set2 = (LineDataSet) monthLineChar.getData()
                    .getDataSetByIndex(1);
            set2.setValues(yDataMin);
            // Both calls are needed: the first makes the data recompute its bounds, the second
            // makes the chart recompute its axes from them.
            monthLineChar.getData().notifyDataChanged();
            monthLineChar.notifyDataSetChanged();
        } else {
            // First load: builds two sets styled identically, so the max and min curves can only
            // be told apart by their position.
            LineDataSet set1 = new LineDataSet(yDataMax, getResources().getString(R.string.temperature_unit));

            ////设置数据

            int color = ContextCompat.getColor(requireActivity(), R.color.temperature_line_color);
            set1.setColor(color);
            set1.setDrawHighlightIndicators(true);
            set1.setHighLightColor(color);
            set1.setDrawFilled(true);
            set1.setFillColor(color);
            // A fill alpha of 30 out of 255 gives a faint shade under each curve.
            set1.setFillAlpha(30);
            set1.setCircleColor(color);
            set1.setCircleRadius(3);
            set1.setDrawCircleHole(true);
            set1.setCircleHoleColor(Color.WHITE);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setLineWidth(2f);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            LineDataSet set2 = new LineDataSet(yDataMin, getResources().getString(R.string.temperature_unit));

            //设置数据
            set2.setColor(color);
            set2.setDrawHighlightIndicators(true);
            set2.setHighLightColor(color);
            set2.setDrawFilled(true);
            set2.setFillColor(color);
            set2.setFillAlpha(30);
            set2.setCircleColor(color);
            set2.setCircleRadius(3);
            set2.setDrawCircleHole(true);
            set2.setCircleHoleColor(Color.WHITE);
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setLineWidth(2f);
            set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            // The argument order fixes the indices that the update branch above relies on.
            LineData data = new LineData(set1, set2);
            data.setValueTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
            data.setValueTextSize(9f);
            // Values are not printed beside the points; a selected point's reading is shown
            // through the marker instead.
            data.setDrawValues(false);

            monthLineChar.setData(data);
        }

        monthLineChar.invalidate();
    }

    private void initDayLineChar() {
        // Set up the same way as the month chart, but carries a single data set.
        lineChart.setScaleEnabled(false);
        //隐藏右边y坐标轴
        lineChart.getAxisRight().setEnabled(false);
        //隐藏左边坐标轴
        lineChart.getAxisLeft().setDrawAxisLine(false);
        //关闭文字注释
        lineChart.setDescription(null);
        //去除顶部说明说明
        lineChart.getLegend().setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        //隐藏网格线条
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Clamps in the same way as the month formatter and logs each index it is asked to
                // format.
                int i = (int) value;
                Log.d(TAG, "getFormattedValue: " + i);
                if (i >= xDataDay.size()) {
                    i = xDataDay.size() - 1;
                }
                return xDataDay.get(i);
            }
        });

        dayTemperatureMarkerView = new TemperatureMarkerView(requireContext(), R.layout.temperature_marker_view);
        dayTemperatureMarkerView.setChartView(lineChart); // For bounds control
        lineChart.setMarker(dayTemperatureMarkerView); // Set the marker to the chart

        setDayData();
    }

    @SuppressLint("ResourceType")
    private void setDayData() {
        ArrayList<Entry> yData = new ArrayList<>();

        // One entry per reading in the day that holds currentDate; its position in the list
        // becomes its x value.
        List<HumidityEntity> list = Resource.getInstance().getDayList(currentDate);

        if (!list.isEmpty()) {
            // As in setMonthData, an empty list keeps the old labels while the set below is given
            // no values.
            xDataDay.clear();

            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i < list.size(); i++) {
                if (Resource.isC)
                {
                    yData.add(new Entry(i, list.get(i).temperature));
                }else
                {
                    yData.add(new Entry(i, list.get(i).temperature*1.8f+32));
                }


                calendar.setTime(list.get(i).date);
                // HOUR_OF_DAY runs from 0 to 23 and is padded to two digits, so 7 gives "07:00"
                // and 14 gives "14:00".
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (hour > 9) {
                    xDataDay.add(String.format("%s:00", hour));
                } else {
                    xDataDay.add(String.format("0%s:00", hour));
                }
            }
            dayTemperatureMarkerView.setXData(xDataDay);
        }

        // The day chart has only one set, so only index 0 is updated.
        if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) lineChart.getData()
                    .getDataSetByIndex(0);
            set1.setValues(yData);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(yData, getResources().getString(R.string.temperature_unit));

            ////设置数据

            int color = ContextCompat.getColor(requireActivity(), R.color.temperature_line_color);
            set1.setColor(color);
            set1.setDrawHighlightIndicators(true);
            set1.setHighLightColor(color);
            set1.setDrawFilled(true);
            set1.setFillColor(color);
            set1.setFillAlpha(30);
            set1.setCircleColor(color);
            set1.setCircleRadius(3);
            set1.setDrawCircleHole(true);
            set1.setCircleHoleColor(Color.WHITE);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setLineWidth(2f);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            LineData data = new LineData(set1);
            data.setValueTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
            data.setValueTextSize(9f);
            data.setDrawValues(false);

            lineChart.setData(data);
        }

        lineChart.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivArrowLeft:
                if (isDay) {
                    // Stepping back always leaves the cursor before the date it started from, so
                    // the right arrow is enabled again in both modes.
                    currentDate = DateUtil.getDayBefore(currentDate);
                    tvCurrentDate.setText(dayFormat.format(currentDate));
                    setDayData();
                } else {
                    currentDate = DateUtil.getMonthBefore(currentDate);
                    tvCurrentDate.setText(monthFormat.format(currentDate));
                    setMonthData();
                }
                ivArrowRight.setEnabled(true);
                ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r);
                break;
            case R.id.ivArrowRight:
                if (isDay) {
                    // Stepping forward into today disables the arrow, so the cursor cannot go past
                    // today in day mode.
                    currentDate = DateUtil.getDayAfter(currentDate);
                    tvCurrentDate.setText(dayFormat.format(currentDate));
                    if (DateUtil.isToday(currentDate)) {
                        ivArrowRight.setEnabled(false);
                        ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r_disabled);
                    }
                    setDayData();
                } else {
                    // Stepping forward into the current month disables the arrow in month mode in
                    // the same way.
                    currentDate = DateUtil.getMonthAfter(currentDate);
                    tvCurrentDate.setText(monthFormat.format(currentDate));
                    if (DateUtil.isSameMonth(currentDate)) {
                        ivArrowRight.setEnabled(false);
                        ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r_disabled);
                    }
                    setMonthData();
                }
                break;
            case R.id.rlMonth:
                // Moves the highlight background to the month tab and greys out the day tab.
                tvDay.setBackground(null);
                tvDay.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color_gray));

                tvMonth.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_temperature_circle_shape));
                tvMonth.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

                lineChart.setVisibility(View.GONE);
                monthLineChar.setVisibility(View.VISIBLE);

                // Keeps the same cursor, but the header now shows only its year and month.
                tvCurrentDate.setText(monthFormat.format(currentDate));
                isDay = false;

                // Disables the arrow if the cursor is already in the current month; otherwise the
                // arrow keeps the state it had.
                if (DateUtil.isSameMonth(currentDate)) {
                    ivArrowRight.setEnabled(false);
                    ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r_disabled);
                }
                setMonthData();
                break;
            case R.id.rlDay:
                // Month stepping can leave the cursor later than now; it is then reset through
                // initCurrentDate to the Resource date or the present.
                if (currentDate.after(new Date())) {
                    initCurrentDate();
                }

                tvDay.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_temperature_circle_shape));
                tvDay.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

                tvMonth.setBackground(null);
                tvMonth.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color_gray));

                lineChart.setVisibility(View.VISIBLE);
                monthLineChar.setVisibility(View.GONE);

                tvCurrentDate.setText(dayFormat.format(currentDate));
                isDay = true;
                // Unlike the month tab, this sets the arrow state either way, so it matches the
                // cursor whatever state month mode left it in.
                if (DateUtil.isToday(currentDate)) {
                    ivArrowRight.setEnabled(false);
                    ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r_disabled);
                } else {
                    ivArrowRight.setEnabled(true);
                    ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r);
                }
                // Month stepping may have moved currentDate, so the day chart is reloaded.
                setDayData();
                break;
        }
    }

}
