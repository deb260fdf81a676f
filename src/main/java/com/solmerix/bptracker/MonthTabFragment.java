/*
 * Shows blood-pressure statistics for one month, chosen by the "monthId" argument, as a list with
 * one row per time-of-day group. The cursor from the database feeds a SimpleCursorAdapter whose
 * binder rounds the averages and turns time-of-day codes into captions. Max and min values fall
 * through to the adapter's default text binding. The cursor stays open while the list shows it and
 * is closed in onDestroyView.
 */
package com.solmerix.bptracker;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MonthTabFragment extends Fragment{

    ListView lvStatsList;
    Cursor statCursor;
    SimpleCursorAdapter scAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_fragment, container, false);
        // Bundle.getLong returns 0 when the key is absent.
        Long monthId = getArguments().getLong("monthId");

        DB db = new DB(getActivity());
        db.open();

        statCursor = db.getStatsQueryByMId(monthId);

        //Настраиваю SimpleCursorAdapter
        String[] from = new String[] {   "tod",
                "sysmax",
                "diasmax",
                "pulsemax",
                "sysmin",
                "diasmin",
                "pulsemin",
                "sysavg",
                "diasavg",
                "pulseavg"
        };
        // Paired with from by position: each column fills the view at the same index.
        int[] to = new int[] {
                R.id.tvStatItemCaption,
                R.id.tvMonthlySysMax,
                R.id.tvMonthlyDiasMax,
                R.id.tvMonthlyPulseMax,
                R.id.tvMonthlySysMin,
                R.id.tvMonthlyDiasMin,
                R.id.tvMonthlyPulseMin,
                R.id.tvMonthlySysAvg,
                R.id.tvMonthlyDiasAvg,
                R.id.tvMonthlyPulseAvg
        };
        // Flags 0 means the adapter registers no content observer and does not requery.
        scAdapter = new SimpleCursorAdapter(getActivity(), R.layout.stats_item, statCursor, from, to, 0);
        scAdapter.setViewBinder(new MonthTabFragment.MyViewBinder());

        lvStatsList = view.findViewById(R.id.lvStatsList);
        if (lvStatsList != null) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View footerView = layoutInflater.inflate(R.layout.footer, lvStatsList, false);

            LinearLayout footerLayout = footerView.findViewById(R.id.footer_layout);
            // The footer is added before setAdapter, which older Android versions require for
            // header and footer views.
            lvStatsList.addFooterView(footerLayout);
            lvStatsList.setAdapter(scAdapter);
        }
        db.close();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The next onCreateView makes a new cursor.
        statCursor.close();
        super.onDestroyView();
    }

    private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {
        String text;

        /**
         * Returning true means the view was filled here. False leaves the column to the adapter's
         * default text binding.
         */
        @Override
        public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {

            switch(aView.getId()) {
                case R.id.tvMonthlySysAvg:
                    // Averages are rounded to whole numbers, so 120.6 shows as "121".
                    text = String.valueOf(Math.round(aCursor.getFloat(aColumnIndex)));
                    ((TextView)aView).setText(text);
                    return true;
                case R.id.tvMonthlyDiasAvg:
                    text = String.valueOf(Math.round(aCursor.getFloat(aColumnIndex)));
                    ((TextView)aView).setText(text);
                    return true;
                case R.id.tvMonthlyPulseAvg:
                    text = String.valueOf(Math.round(aCursor.getFloat(aColumnIndex)));
                    ((TextView)aView).setText(text);
                    return true;
                case R.id.tvStatItemCaption:
                    String[] tod = getResources().getStringArray(R.array.list_item_captions);
                    Integer todItem = aCursor.getInt(aColumnIndex);
                    // Codes outside 0–3 map to index 4, so the captions array needs at least five
                    // entries.
                    if (todItem < 0 || todItem > 3)
                        todItem = 4;
                    String todText = tod[todItem];
                    ((TextView)aView).setText(todText);
                    return true;
            }
            return false;
        }
    }
}
