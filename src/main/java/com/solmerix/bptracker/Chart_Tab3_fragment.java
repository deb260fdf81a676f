/*
 * Shows how the records in the period in ViewChart2Activity's static dateBOP and dateEOP spread
 * over blood pressure stages, as one pie slice per stage row. A first query only checks that there
 * are at least two records. A second query returns a count per stage, and each of its rows is
 * mapped to a label and color. With fewer records, a toast is shown and the pie stays empty.
 */
package com.solmerix.bptracker;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;

// fragment class for tab3 of charts
public class Chart_Tab3_fragment extends Fragment {

    PieChart stagesChart;

    public Chart_Tab3_fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_tab3_fragment, container, false);
        // prepare chart
        stagesChart = view.findViewById(R.id.stagesChart);
        // get records between specified dates
        Cursor vcCursor = ViewChart2Activity.db.getRecordsBetweenTwoDates(ViewChart2Activity.dateBOP, ViewChart2Activity.dateEOP);
        // The records cursor is used only for this count test; its rows are never read.
        if (vcCursor.getCount() > 1) {
            // count of records per stage
            Cursor vcCountCursor = ViewChart2Activity.db.getStagesBetweenTwoDates(ViewChart2Activity.dateBOP, ViewChart2Activity.dateEOP);
            vcCountCursor.moveToFirst();
            // clear charts
            stagesChart.clearChart();
            // get stage and count indexes
            int i_stage  = vcCountCursor.getColumnIndex("stage");
            int i_rcount  = vcCountCursor.getColumnIndex("rcount");
            // set stage label, percentage and color for each available stage
            String stage_label = "";
            int stage_color = 0;
            do {
                switch (vcCountCursor.getInt(i_stage)) {
                    case 0: // Hypotension
                        stage_color = Color.rgb(12, 49, 216);
                        stage_label = bptracker.getAppContext().getResources().getString(R.string.vc_stHypotension);
                        break;
                    case 1: // Normal
                        stage_color = Color.rgb(51, 204, 0);
                        stage_label = bptracker.getAppContext().getResources().getString(R.string.vc_stNormal);
                        break;
                    case 2: // Pre-hypertension
                        stage_color = Color.rgb(187, 241, 37);
                        stage_label = bptracker.getAppContext().getResources().getString(R.string.vc_stPrehyp);
                        break;
                    case 3: // Hypertension stage 1
                        stage_color = Color.rgb(244, 236, 6);
                        stage_label = bptracker.getAppContext().getResources().getString(R.string.vc_stHypSt1);
                        break;
                    case 4: // Hypertension stage 2
                        stage_color = Color.rgb(244, 113, 6);
                        stage_label = bptracker.getAppContext().getResources().getString(R.string.vc_stHypSt2);
                        break;
                }
                // add slice to chart
                stagesChart.addPieSlice(new PieModel(stage_label, vcCountCursor.getFloat(i_rcount), stage_color));
            } while (vcCountCursor.moveToNext());
            stagesChart.startAnimation();
            // The stage cursor exists only in this branch, so it is closed here; the records
            // cursor is closed after both branches.
            vcCountCursor.close();
        } else
            Toast.makeText(bptracker.getAppContext(), R.string.insufficientData, Toast.LENGTH_SHORT).show();


        vcCursor.close();
        return view;
    }
}
