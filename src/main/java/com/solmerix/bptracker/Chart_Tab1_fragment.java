/*
 * Draws systolic and diastolic pressure as two line charts over the period in ViewChart2Activity's
 * static dateBOP and dateEOP, reading rows from its shared db. Each row adds one point to each
 * chart, labelled with its day and month. With fewer than two rows, a toast is shown and the
 * charts stay empty.
 */
package com.solmerix.bptracker;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;

// Fragment  for charts tab 1
public class Chart_Tab1_fragment extends Fragment {

    /**
     * Both charts are looked up again in each onCreateView call, so they always belong to the view
     * just inflated.
     */
    ValueLineChart systolicLineChart, diastolicLineChart;

    public Chart_Tab1_fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // get resources and prepare chart and series
        View view = inflater.inflate(R.layout.chart_tab1_fragment, container, false);
        systolicLineChart = view.findViewById(R.id.systolicLineChart);
        diastolicLineChart = view.findViewById(R.id.diastolicLineChart);

        // get records between specified dates
        Cursor vcCursor = ViewChart2Activity.db.getRecordsBetweenTwoDates(ViewChart2Activity.dateBOP, ViewChart2Activity.dateEOP);

        // Two rows are the fewest that can form a line; with zero or one row only the toast is
        // shown, and the cursor is still closed below.
        if (vcCursor.getCount() > 1) {
            // clear systolic and diastolic charts
            systolicLineChart.clearChart();
            diastolicLineChart.clearChart();

            // Move cursor to first row and get columns index position
            vcCursor.moveToFirst();
            int i_systolic = vcCursor.getColumnIndex("systolic");
            int i_diastolic = vcCursor.getColumnIndex("diastolic");
            int iMDT = vcCursor.getColumnIndex("mdatetime");

            // create two series - systolic/diastolic
            ValueLineSeries seriesSystolic = new ValueLineSeries();
            seriesSystolic.setColor(0xFF56B7F1);
            ValueLineSeries seriesDiastolic = new ValueLineSeries();
            seriesDiastolic.setColor(0xFF56F1A1);

            // create dateFormatter to get x axis label
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM",
                    Locale.getDefault());

            // loop through returned rows
            String x_label;
            // The do-while reads the first row before moving on; the count check above ensures
            // that row exists after moveToFirst.
            do {
                // Readings from the same day share a label, so two rows from one date both become
                // separate points labelled, for example, "05 Mar".
                x_label = dateFormatter.format(vcCursor.getLong(iMDT));
                seriesSystolic.addPoint(new ValueLinePoint(x_label,  vcCursor.getInt(i_systolic)));
                seriesDiastolic.addPoint(new ValueLinePoint(x_label, vcCursor.getInt(i_diastolic)));
            } while (vcCursor.moveToNext());
            // add series to charts
            systolicLineChart.addSeries(seriesSystolic);
            systolicLineChart.startAnimation();
            diastolicLineChart.addSeries(seriesDiastolic);
            diastolicLineChart.startAnimation();

        } else
            Toast.makeText(bptracker.getAppContext(), R.string.insufficientData, Toast.LENGTH_SHORT).show();

        // The cursor is opened before the count check, so it is closed here after both branches.
        vcCursor.close();
        return view;
    }
}
