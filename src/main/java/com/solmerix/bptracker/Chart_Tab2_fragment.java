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

// fragment for charts tab 2
public class Chart_Tab2_fragment extends Fragment {

    /**
     * One point per record in the selected period.
     */
    ValueLineChart pulseLineChart;

    public Chart_Tab2_fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // prepare chart and series
        View view = inflater.inflate(R.layout.chart_tab2_fragment, container, false);
        pulseLineChart = view.findViewById(R.id.pulseLineChart);
        // Uses the period set in ViewChart2Activity's static fields.
        Cursor vcCursor = ViewChart2Activity.db.getRecordsBetweenTwoDates(ViewChart2Activity.dateBOP, ViewChart2Activity.dateEOP);
        // Two or more records are needed for a line; otherwise only a toast is shown.
        if (vcCursor.getCount() > 1) {
            pulseLineChart.clearChart();
            // move cursor to first row and set up index for columns
            vcCursor.moveToFirst();
            int i_pulse = vcCursor.getColumnIndex("pulse");
            int iMDT = vcCursor.getColumnIndex("mdatetime");

            // create series for pulse data
            ValueLineSeries seriesPulse = new ValueLineSeries();
            seriesPulse.setColor(0xFFF1565B);
            // create date formatter to get x axis label
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM",
                    Locale.getDefault());

            String x_label;
            // Each row becomes one point labelled "dd MMM", so several readings on one day appear
            // as separate points with the same label.
            do {
                // get x axis label
                x_label = dateFormatter.format(vcCursor.getLong(iMDT));
                // add pulse data point
                seriesPulse.addPoint(new ValueLinePoint(x_label,  vcCursor.getInt(i_pulse)));
            } while (vcCursor.moveToNext());
            // add series to chart
            pulseLineChart.addSeries(seriesPulse);
            pulseLineChart.startAnimation();
        } else
            Toast.makeText(bptracker.getAppContext(), R.string.insufficientData, Toast.LENGTH_SHORT).show();

        // The cursor is closed on both branches.
        vcCursor.close();
        return view;
    }
}
