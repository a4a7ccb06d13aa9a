// Stand-in for the chart library's LineChart (stubs/): a plain chart view with only the members
// this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * Extends `View`, whereas the library's chart extends `ViewGroup`, and draws only lines, fills,
 * circles, x labels and a single highlight itself.
 */
public class LineChart extends View {

    private static final float LABEL_TEXT_SIZE = 10f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    // Stored only: this plain chart draws no description or legend and does not zoom.
    private Description description;
    private boolean scaleEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean touchEnabled = true;
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;
    // Content area of the last layout pass, in pixels.
    private float left, top, right, bottom;

    public LineChart(Context context) { this(context, null); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public LineData getData() { return data; }

    // Bounds are read from the data on every draw, so this only redraws.
    public void notifyDataSetChanged() { invalidate(); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public void setDescription(Description description) { this.description = description; }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoomEnabled = enabled; }

    // With touch enabled a tap or drag selects the entry of the first data set nearest in x;
    // otherwise View's own handling runs, so a click listener gets the tap.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            highlight = highlightAt(event.getX());
            invalidate();
        }
        return true;
    }

    /**
     * Only the first data set is searched, and only by x distance, whereas the library's
     * highlighter looks through all data sets.
     */
    private Highlight highlightAt(float touchX) {
        if (!hasEntries()) {
            return null;
        }
        computeArea();
        Entry nearest = null;
        float distance = Float.MAX_VALUE;
        for (Entry e : data.getDataSetByIndex(0).getValues()) {
            float d = Math.abs(px(e.getX()) - touchX);
            if (d < distance) {
                distance = d;
                nearest = e;
            }
        }
        return nearest == null ? null : new Highlight(nearest.getX(), 0);
    }

    private boolean hasEntries() {
        return data != null && data.getEntryCount() > 0;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void computeArea() {
        float margin = dp(8);
        left = getPaddingLeft() + margin;
        right = getWidth() - getPaddingRight() - margin;
        top = getPaddingTop() + margin;
        bottom = getHeight() - getPaddingBottom() - margin;
        if (xAxis.isDrawLabelsEnabled()) {
            bottom -= dp(LABEL_TEXT_SIZE) + dp(4);
        }
        if (data.isDrawValuesEnabled()) {
            top += dp(data.getValueTextSize());
        }
    }

    // Entries are spread from left to right by x over the data's x range.
    private float px(float x) {
        float range = data.getXMax() - data.getXMin();
        if (range <= 0) {
            return (left + right) / 2;
        }
        return left + (x - data.getXMin()) / range * (right - left);
    }

    // y is scaled over the data's range widened by the left axis's space top/bottom.
    private float py(float y) {
        float range = data.getYMax() - data.getYMin();
        if (range <= 0) {
            range = 1f;
        }
        float min = data.getYMin() - range * axisLeft.getSpaceBottom() / 100f;
        float max = data.getYMax() + range * axisLeft.getSpaceTop() / 100f;
        return max <= min ? (top + bottom) / 2 : bottom - (y - min) / (max - min) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            return;
        }
        computeArea();
        drawAxes(canvas);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, data.getDataSetByIndex(i));
        }
        drawHighlight(canvas);
    }

    /**
     * Draws no y-axis labels or horizontal grid lines, while the library's axes draw both unless
     * they are turned off.
     */
    private void drawAxes(Canvas canvas) {
        List<Entry> first = data.getDataSetByIndex(0).getValues();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.LTGRAY);
        if (xAxis.isDrawGridLinesEnabled()) {
            for (Entry e : first) {
                canvas.drawLine(px(e.getX()), top, px(e.getX()), bottom, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(right, top, right, bottom, paint);
        }
        if (!xAxis.isDrawLabelsEnabled()) {
            return;
        }
        // One label per entry of the first data set, skipping labels that would overlap.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setTextSize(dp(LABEL_TEXT_SIZE));
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = bottom + dp(4) + dp(LABEL_TEXT_SIZE);
        float lastRight = -Float.MAX_VALUE;
        for (Entry e : first) {
            String label = xAxis.getValueFormatter().getFormattedValue(e.getX());
            float half = paint.measureText(label) / 2;
            float x = px(e.getX());
            if (x - half >= lastRight) {
                canvas.drawText(label, x, baseline, paint);
                lastRight = x + half + dp(2);
            }
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> values = set.getValues();
        if (values.isEmpty()) {
            return;
        }
        path.reset();
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            if (i == 0) {
                path.moveTo(px(e.getX()), py(e.getY()));
            } else {
                path.lineTo(px(e.getX()), py(e.getY()));
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(px(values.get(values.size() - 1).getX()), bottom);
            fill.lineTo(px(values.get(0).getX()), bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        float radius = dp(set.getCircleRadius());
        for (Entry e : values) {
            if (radius > 0) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(px(e.getX()), py(e.getY()), radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(px(e.getX()), py(e.getY()), radius / 2, paint);
                }
            }
        }
        if (data.isDrawValuesEnabled()) {
            ValueFormatter formatter = set.getValueFormatter();
            paint.setColor(data.getValueTextColor());
            paint.setTextSize(dp(data.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : values) {
                canvas.drawText(formatter.getFormattedValue(e.getY()),
                        px(e.getX()), py(e.getY()) - radius - dp(3), paint);
            }
        }
    }

    // Draws the indicator line and the marker at the highlighted entry, if it is still in the data.
    private void drawHighlight(Canvas canvas) {
        if (highlight == null) {
            return;
        }
        LineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        Entry entry = null;
        if (set != null) {
            for (Entry e : set.getValues()) {
                if (e.getX() == highlight.getX()) {
                    entry = e;
                    break;
                }
            }
        }
        if (entry == null) {
            return;
        }
        float x = px(entry.getX());
        float y = py(entry.getY());
        if (set.isDrawHighlightIndicatorsEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(set.getHighLightColor());
            canvas.drawLine(x, top, x, bottom, paint);
        }
        if (marker == null) {
            return;
        }
        marker.refreshContent(entry, highlight);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        marker.measure(unspecified, unspecified);
        marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
        MPPointF offset = marker.getOffset();
        int save = canvas.save();
        canvas.translate(x + offset.x, y + offset.y);
        marker.draw(canvas);
        canvas.restoreToCount(save);
    }
}
