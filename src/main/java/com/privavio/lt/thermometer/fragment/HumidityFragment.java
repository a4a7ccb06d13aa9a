/*
 * Shows humidity history as a line chart that switches between a day view and a month view. The
 * day view has one point per record, labelled by hour. The month view has two lines for each
 * record's highest and lowest humidity, labelled month/day. Both views load from the Resource
 * singleton for the shared currentDate, which the arrows step by one day or one month depending on
 * isDay. Each non-empty load rebuilds the x-axis label list that both the axis formatter and the
 * marker view read by entry index.
 */
package com.privavio.lt.thermometer.fragment;

import android.graphics.Color;
import android.os.Bundle;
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
import com.privavio.lt.thermometer.marker.HumidityMarkerView;
import com.privavio.lt.thermometer.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnClickListener itself so one handler serves both tabs and both arrows, branching on
 * the view id.
 */
public class HumidityFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "CC_HumidityFragment";
    private LineChart lineChart;
    /**
     * Popup for a highlighted day point; it receives the day label list on every non-empty day
     * load.
     */
    private HumidityMarkerView dayHumidityMarkerView;
    // 当前时间
    private Date currentDate;
    // 存储X轴数据
    private final ArrayList<String> xDataDay = new ArrayList<>();
    /**
     * Month labels in MM/dd form, indexed like the month chart entries; like xDataDay they are
     * replaced only when a load returns records.
     */
    private final ArrayList<String> xDataMonth = new ArrayList<>();
    private LineChart monthLineChar;
    /**
     * Popup for the month chart, given xDataMonth on every non-empty month load.
     */
    private HumidityMarkerView monthHumidityMarkerView;

    // 时间格式化
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
    /**
     * Both headers format the same currentDate: the day view shows yyyy/MM/dd and the month view
     * yyyy/MM.
     */
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy/MM", Locale.CHINA);
    private TextView tvCurrentDate;
    // 右箭头
    private ImageView ivArrowRight;
    // 当前是否是天视图
    private boolean isDay = true;
    /**
     * Tab labels: the selected tab gets the circle background and white text, the other gets gray
     * text and no background.
     */
    private TextView tvMonth;
    private TextView tvDay;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_humidity, container, false);
        // Views are bound first because every later step uses them, and initParam must set
        // currentDate before the chart setups, which load data at once.
        initView(view);
        initParam();
        initDayLineChar();
        initMonthLineChar();
        return view;
    }

    private void initParam() {
        initCurrentDate();
        tvCurrentDate.setText(dayFormat.format(currentDate));
        // The right arrow starts disabled, so the first move can only be back; any left step
        // enables it again.
        ivArrowRight.setEnabled(false);
    }

    private void initCurrentDate() {
        // Falls back to the device's current time when Resource has no date; the day tab also
        // calls this to reset a date that lies after now.
        currentDate = Resource.getInstance().getCurrentDate();
        // 没有可用的时间时，使用当前时间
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
        tvCurrentDate = view.findViewById(R.id.tvCurrentDate);// 当前日期或月份
        tvDay = view.findViewById(R.id.tvDay);
        tvMonth = view.findViewById(R.id.tvMonth);
    }

    private void initMonthLineChar() {
        // Setup runs once per view creation; after it, setMonthData only swaps values into the
        // existing data sets.
        monthLineChar.setScaleEnabled(false);// 取消放大功能
        monthLineChar.getAxisRight().setEnabled(false);// 取消右边Y轴的显示
        monthLineChar.getAxisLeft().setDrawAxisLine(false);// 关掉左侧的轴线
        monthLineChar.setDescription(null);// 取消描述
        monthLineChar.getLegend().setEnabled(false);// 关闭图例
        XAxis xAxis = monthLineChar.getXAxis();
        xAxis.setDrawGridLines(false);// 不绘制X轴对应的网格线
        xAxis.setDrawAxisLine(false);// 关掉下边线
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The chart passes an entry's x position; positions past the last label are
                // clamped to it, so with 20 labels a value of 22.0 shows label 19, and fractions
                // truncate toward zero.
                int index = (int) value;
                if (index >= xDataMonth.size()) {
                    index = xDataMonth.size() - 1;
                }
                return xDataMonth.get(index);
            }
        });

        // The marker must exist before setMonthData, which hands it the label list.
        monthHumidityMarkerView = new HumidityMarkerView(requireContext(), R.layout.humidity_marker_view);
        monthHumidityMarkerView.setChartView(monthLineChar);
        monthLineChar.setMarker(monthHumidityMarkerView);
        setMonthData();
    }

    private void setMonthData() {
        // Puts each record's highest and lowest humidity at x equal to its list index, so points
        // are evenly spaced however many days have no record.
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // 由于Calendar月份是从零开始的，所以+1
        int month = cal.get(Calendar.MONTH) + 1;
        String monthStr;
        // Zero-pads the month to two digits: March gives 3, then "03"; October stays "10".
        if (month < 10) {
            monthStr = String.format("0%s", month);
        } else {
            monthStr = String.valueOf(month);
        }
        ArrayList<Entry> humidityMaxValues = new ArrayList<>();
        ArrayList<Entry> humidityMinValues = new ArrayList<>();
        List<MonthDataEntity> list = Resource.getInstance().getMonthList(currentDate);
        // On an empty list the old labels stay in place while both lines get empty value lists, so
        // the chart shows no points.
        if (!list.isEmpty()) {
            xDataMonth.clear();
            for (int i = 0; i < list.size(); i++) {
                // 把有数据的x轴数据保存起来
                MonthDataEntity entity = list.get(i);
                humidityMaxValues.add(new Entry(i, entity.humidityMax));
                humidityMinValues.add(new Entry(i, entity.humidityMin));
                cal.setTime(entity.date);
                // The day is read by formatting the record date as dd and parsing it back, then
                // padded again; the month part comes from currentDate, so a record on the 5th
                // while currentDate is in March gives "03/05".
                String date = new SimpleDateFormat("dd", Locale.CHINA).format(entity.date);
                int day = Integer.parseInt(date);// 格式化日期
                if (day > 9) {
                    xDataMonth.add(String.format("%s/%s", monthStr, day));
                } else {
                    xDataMonth.add(String.format("%s/0%s", monthStr, day));
                }
            }
            // The marker gets the same list object that the axis formatter reads.
            monthHumidityMarkerView.setXData(xDataMonth);
        }

        // After the first load the chart already holds two sets, max at index 0 and min at index
        // 1, so only their values are replaced. LineData.notifyDataChanged recomputes value ranges
        // and the chart's notifyDataSetChanged recomputes axes before the redraw.
        if (monthLineChar.getData() != null && monthLineChar.getData().getDataSetCount() > 0) {
            LineDataSet humidityMaxDataSet = (LineDataSet) monthLineChar.getData().getDataSetByIndex(0);
            LineDataSet humidityMinDataSet = (LineDataSet) monthLineChar.getData().getDataSetByIndex(1);
            humidityMaxDataSet.setValues(humidityMaxValues);
            humidityMinDataSet.setValues(humidityMinValues);
            monthLineChar.getData().notifyDataChanged();
            monthLineChar.notifyDataSetChanged();
        } else {
            // First load: both lines share the humidity color, cubic curves and a light fill at
            // alpha 30 of 255, so they are told apart only by position.
            LineDataSet humidityMaxDataSet = new LineDataSet(humidityMaxValues, getResources().getString(R.string.humidity_unit));

            // 线条颜色
            int color = ContextCompat.getColor(requireActivity(), R.color.humidity_line_color);
            humidityMaxDataSet.setColor(color);// 折线颜色
            humidityMaxDataSet.setDrawHighlightIndicators(true);// 设定高亮线指示器
            humidityMaxDataSet.setHighLightColor(color);
            humidityMaxDataSet.setDrawFilled(true);// true为面积填充图，false为普通折线图
            humidityMaxDataSet.setFillColor(color);// 填充面积的颜色，配合mDrawFilled使用
            humidityMaxDataSet.setFillAlpha(30);// 填充面积颜色透明度
            humidityMaxDataSet.setCircleColor(color);// 点的颜色
            humidityMaxDataSet.setCircleRadius(3.0f);// 点大小半径
            humidityMaxDataSet.setDrawCircleHole(true);// 设置小圆点是否有空心
            humidityMaxDataSet.setCircleHoleColor(Color.WHITE);// 点中间的空间颜色
            humidityMaxDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            humidityMaxDataSet.setLineWidth(2.0f);// 线宽
            humidityMaxDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);// 折线图模式为圆滑曲线

            LineDataSet humidityMinDataSet = new LineDataSet(humidityMinValues, getResources().getString(R.string.temperature_unit));

            humidityMinDataSet.setColor(color);// 折线颜色
            humidityMinDataSet.setDrawHighlightIndicators(true);// 设定高亮线指示器
            humidityMinDataSet.setHighLightColor(color);
            humidityMinDataSet.setDrawFilled(true);// true为面积填充图，false为普通折线图
            humidityMinDataSet.setFillColor(color);// 填充面积的颜色，配合mDrawFilled使用
            humidityMinDataSet.setFillAlpha(30);// 填充面积颜色透明度
            humidityMinDataSet.setCircleColor(color);// 点的颜色
            humidityMinDataSet.setCircleRadius(3.0f);// 点大小半径
            humidityMinDataSet.setDrawCircleHole(true);// 设置小圆点是否有空心
            humidityMinDataSet.setCircleHoleColor(Color.WHITE);// 点中间的空间颜色
            humidityMinDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            humidityMinDataSet.setLineWidth(2.0f);// 线宽
            humidityMinDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);// 折线图模式为圆滑曲线

            // 设置每一个点不显示数据值
            LineData data = new LineData(humidityMaxDataSet, humidityMinDataSet);
            data.setValueTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            monthLineChar.setData(data);
        }
        monthLineChar.invalidate();// 刷新界面

    }

    /**
     * Mirrors the month chart setup with a single line and the hour labels.
     */
    private void initDayLineChar() {
        lineChart.setScaleEnabled(false);// 取消放大功能
        lineChart.getAxisRight().setEnabled(false);// 取消右边Y轴的显示
        lineChart.getAxisLeft().setDrawAxisLine(false);// 关掉左侧的轴线
        lineChart.setDescription(null);// 取消描述
        lineChart.getLegend().setEnabled(false);// 关闭图例
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);// 不绘制X轴对应的网格线
        xAxis.setDrawAxisLine(false);// 关掉下边线
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Same clamping as the month axis; labels are indexed by entry position, not clock
                // hour, so readings at 08:00 and 14:00 sit at x 0 and 1.
                int index = (int) value;
                if (index >= xDataDay.size()) {
                    index = xDataDay.size() - 1;
                }
                return xDataDay.get(index);
            }
        });

        // The marker must exist before setDayData, which passes it the hour labels.
        dayHumidityMarkerView = new HumidityMarkerView(requireContext(), R.layout.humidity_marker_view);
        dayHumidityMarkerView.setChartView(lineChart);
        lineChart.setMarker(dayHumidityMarkerView);
        setDayData();
    }

    private void setDayData() {
        // Fetches the readings for currentDate, plots each humidity at x equal to its index, and
        // labels it by the reading's hour; an empty list keeps the old labels and clears the
        // points.
        Calendar cal = Calendar.getInstance();
        ArrayList<Entry> values = new ArrayList<>();
        List<HumidityEntity> list = Resource.getInstance().getDayList(currentDate);
        if (!list.isEmpty()) {
            xDataDay.clear();
            for (int i = 0; i < list.size(); i++) {
                // 把有数据的x轴数据保存起来
                values.add(new Entry(i, list.get(i).humidity));
                cal.setTime(list.get(i).date);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                // Hours below 10 get a leading zero: 7 gives "07:00" and 14 gives "14:00"; minutes
                // are dropped, so two readings in one hour get the same label.
                if (hour > 9) {
                    xDataDay.add(String.format("%s:00", hour));
                } else {
                    xDataDay.add(String.format("0%s:00", hour));
                }
            }
            dayHumidityMarkerView.setXData(xDataDay);
        }

        // The day chart holds only set 0; later loads replace its values and keep the styling from
        // the first load.
        if (lineChart.getData() != null &&
                lineChart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            set.setValues(values);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            // First load builds and styles the single humidity line the same way as the month
            // lines.
            LineDataSet set1 = new LineDataSet(values, getResources().getString(R.string.humidity_unit));

            // 线条颜色
            int color = ContextCompat.getColor(requireActivity(), R.color.humidity_line_color);
            set1.setColor(color);// 折线颜色
            set1.setDrawHighlightIndicators(true);// 设定高亮线指示器
            set1.setHighLightColor(color);
            set1.setDrawFilled(true);// true为面积填充图，false为普通折线图
            set1.setFillColor(color);// 填充面积的颜色，配合mDrawFilled使用
            set1.setFillAlpha(30);// 填充面积颜色透明度
            set1.setCircleColor(color);// 点的颜色
            set1.setCircleRadius(3.0f);// 点大小半径
            set1.setDrawCircleHole(true);// 设置小圆点是否有空心
            set1.setCircleHoleColor(Color.WHITE);// 点中间的空间颜色
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setLineWidth(2.0f);// 线宽
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);// 折线图模式为圆滑曲线

            // 设置每一个点不显示数据值
            LineData data = new LineData(set1);
            data.setValueTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            lineChart.setData(data);
        }
        lineChart.invalidate();// 刷新界面
    }

    @Override
    public void onClick(@NonNull View v) {
        // isDay decides whether the arrows step a day or a month; both views share currentDate, so
        // a step in one view also moves the other.
        switch (v.getId()) {
            case R.id.ivArrowLeft:
                if (isDay) {
                    currentDate = DateUtil.getDayBefore(currentDate);
                    tvCurrentDate.setText(dayFormat.format(currentDate));
                    setDayData();
                } else {
                    currentDate = DateUtil.getMonthBefore(currentDate);
                    tvCurrentDate.setText(monthFormat.format(currentDate));
                    setMonthData();
                }
                // Stepping back always leaves a later date to return to, so the right arrow is
                // enabled with its active image.
                ivArrowRight.setEnabled(true);
                ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r);
                break;
            case R.id.ivArrowRight:
                if (isDay) {
                    currentDate = DateUtil.getDayAfter(currentDate);
                    tvCurrentDate.setText(dayFormat.format(currentDate));
                    // When DateUtil.isToday reports the new date, the arrow is disabled so the day
                    // view stops at today.
                    if (DateUtil.isToday(currentDate)) {
                        ivArrowRight.setEnabled(false);
                        ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r_disabled);
                    }
                    setDayData();
                } else {
                    currentDate = DateUtil.getMonthAfter(currentDate);
                    tvCurrentDate.setText(monthFormat.format(currentDate));
                    // In the month view the arrow is disabled once DateUtil.isSameMonth reports
                    // the new date; the day inside that month may still lie after now, which the
                    // day tab checks.
                    if (DateUtil.isSameMonth(currentDate)) {
                        ivArrowRight.setEnabled(false);
                        ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r_disabled);
                    }
                    setMonthData();
                }
                break;
            case R.id.rlDay:
                // 当前日期晚于现在时，重新获取当前日期
                if (currentDate.after(new Date())) {
                    initCurrentDate();
                }
                // Switching to the day tab swaps the tab styling and shows only the day chart.
                tvDay.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_humidity_circle_shape));
                tvDay.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                tvMonth.setBackground(null);
                tvMonth.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color_gray));
                lineChart.setVisibility(View.VISIBLE);
                monthLineChar.setVisibility(View.GONE);
                tvCurrentDate.setText(dayFormat.format(currentDate));
                isDay = true;
                // The arrow is set both ways here because month stepping may have left it in
                // either state.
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
            case R.id.rlMonth:
                // Switching to the month tab swaps the tab styling and shows only the month chart.
                tvDay.setBackground(null);
                tvDay.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color_gray));
                tvMonth.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_humidity_circle_shape));
                tvMonth.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                lineChart.setVisibility(View.GONE);
                monthLineChar.setVisibility(View.VISIBLE);
                tvCurrentDate.setText(monthFormat.format(currentDate));
                isDay = false;
                // The arrow is only ever disabled here; in an earlier month it keeps the state it
                // already had.
                if (DateUtil.isSameMonth(currentDate)) {
                    ivArrowRight.setEnabled(false);
                    ivArrowRight.setImageResource(R.drawable.date_btn_arrow_r_disabled);
                }
                // The month chart is reloaded because day steps may have moved currentDate into
                // another month.
                setMonthData();
                break;
            default:
                break;
        }
    }
}
