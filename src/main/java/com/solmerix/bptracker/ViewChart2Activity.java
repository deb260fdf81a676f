/*
 * Shows three chart tabs for one date period and lets the user change that period in a dialog
 * opened from the floating button. onCreate opens the database, which a static field holds until
 * onDestroy. It builds the pager only when at least two records exist, and otherwise shows an
 * empty-data message. AdjustPeriod then fills the static period bounds from saved values or the
 * current month, and changePeriod asks the pager's adapter to refresh. Confirming the dialog
 * copies the pending bounds into the period, saves them in this activity's private preferences for
 * the next AdjustPeriod, and refreshes again.
 */
package com.solmerix.bptracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * This class is the main code for the charts screen.
 */

public class ViewChart2Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Start of the charted period in epoch milliseconds. Being public and static, it can be read
     * without a reference to this activity.
     */
    public static long dateBOP;
    /**
     * Inclusive end of the charted period in epoch milliseconds, normally the last millisecond of
     * a day or month, such as 23:59:59.999.
     */
    public static long dateEOP;
    /**
     * Pending start picked in the date dialog. It is copied to dateBOP only when the user confirms
     * and the range holds at least two records.
     */
    public static long newBOP;
    /**
     * Pending end picked in the date dialog, handled the same way as newBOP.
     */
    public static long newEOP;
    /**
     * Static so that the static changePeriod can reach the pager; onCreate assigns it before any
     * refresh.
     */
    @SuppressWarnings("WeakerAccess")
    static ViewPager vc_container;
    /**
     * Opened in onCreate and closed in onDestroy; AdjustPeriod and the dialog callbacks query it
     * while it is open.
     */
    public static DB db;

    /**
     * Hidden together with the pager when there is too little data, so the date dialog can only be
     * opened while charts are shown.
     */
    FloatingActionButton chartsfab;

    /**
     * Default shared preferences, used here only for the first-run intro flag.
     */
    SharedPreferences sHP;

    private FirebaseAnalytics mFirebaseAnalytics;

    /* Add menu button to this layout so the user can go straight to Preferences from here. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_button, menu);
        return true;
    }

    /**
     * Returns true for every item, including items other than the settings button, so no selection
     * is handed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.nav_prefs) {
            Intent intent = new Intent(ViewChart2Activity.this, PrefsActivity.class);

            // Start Preferences activity if menu button is tapped.
            Bundle bundle = new Bundle();
            // The bundle is empty, so only the event name is logged.
            mFirebaseAnalytics.logEvent("enter_settings", bundle);
            startActivity(intent);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_chart2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        BottomNavigationView bottomNavigationView = findViewById(R.id.chartsbar);
        Menu menu = bottomNavigationView.getMenu();

        /* Default to the center tab. */
        MenuItem centreItem = menu.getItem(2);
        centreItem.setChecked(true);

        // Each branch that opens another screen also finishes this one, so these screens replace
        // each other instead of stacking up. nav_main only finishes, which returns to whatever
        // activity lies below in the back stack.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.nav_main:
                                finish();
                                break;
                            case R.id.nav_stats: {
                                /* Launch the Stats activity. */
                                Intent intent = new Intent(ViewChart2Activity.this,
                                        ViewStats2Activity.class);

                                Bundle bundle = new Bundle();
                                mFirebaseAnalytics.logEvent("view_stats", bundle);
                                startActivity(intent);
                                // Passing 0 for both resources turns off the enter and exit
                                // animations for this switch.
                                overridePendingTransition(0, 0);
                                ViewChart2Activity.this.finish();
                                break;
                            }
                            case R.id.nav_export: {
                                /* Launch ExportData activity. */

                                Intent intent = new Intent(ViewChart2Activity.this,
                                        ExportDataActivity.class);

                                Bundle bundle = new Bundle();
                                mFirebaseAnalytics.logEvent("export_data", bundle);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                ViewChart2Activity.this.finish();
                                break;
                            }
                            case R.id.nav_notifs: {
                                /* Launch Reminders activity */
                                Intent intent = new Intent(ViewChart2Activity.this,
                                        RemindersActivity.class);

                                intent.putExtra("time24hours", MainActivity.time24hours);

                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                ViewChart2Activity.this.finish();
                                break;
                            }
                        }
                        // Returning false leaves the bar's checked item unchanged instead of
                        // moving the check to the tapped item.
                        return false;
                    }
                });

        vc_container = findViewById(R.id.vc_container);

        final TextView mEmptyData = findViewById(R.id.vc_tvEmptyData);

        final TabLayout tabLayout = findViewById(R.id.vc_tabs);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(vc_container);
        }

        chartsfab = findViewById(R.id.charts_fab);
        chartsfab.setOnClickListener(this);

        // Must be open before the record count below and before AdjustPeriod, because both of them
        // query it.
        db = new DB(this);
        db.open();

        // With fewer than two records in total nothing can be charted. The pager and the date
        // button stay hidden, and AdjustPeriod and changePeriod are not called.
        if (db.getTotalRecordsCount() < 2) {
            vc_container.setVisibility(View.GONE);
            chartsfab.setVisibility(View.GONE);
            mEmptyData.setVisibility(View.VISIBLE);
        } else {
            // The adapter must be attached before changePeriod calls notifyDataSetChanged on it.
            // AdjustPeriod runs between the two, so the refresh comes after the bounds are set.
            setupChartsViewPager(vc_container);
            AdjustPeriod();
            changePeriod();

            /* Start intro for first run of this activity. */
            sHP = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sHP.edit();
            // Defaults to true when the key has never been written, so the prompt appears on the
            // first visit. It is then stored as false, so it shows only once.
            boolean chartsFirstRun = sHP.getBoolean("chartsFirstRun", true);

            if (chartsFirstRun) {

                new MaterialTapTargetPrompt.Builder(ViewChart2Activity.this)
                        .setTarget(R.id.charts_fab)
                        .setPrimaryText(getResources().getString(R.string.charts_fabTooltip1))
                        .show();
                editor.putBoolean("chartsFirstRun", false);
            }

            editor.apply();
        }
    }

    /**
     * Sets the period: a saved one if present, otherwise the current month. It then widens the
     * start one month at a time until the range holds at least two records or no earlier record
     * is left. Only called when the table holds at least two records in total, and the end is
     * never moved.
     */
    private void AdjustPeriod() {
        // The current time is cut back to midnight on the 1st of the month. A day on the 15th
        // gives the 1st at 00:00:00.000 as the start.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        dateBOP = calendar.getTimeInMillis();
        // One month later minus one millisecond is the last instant of the current month, for
        // example 23:59:59.999 on the 31st in a 31-day month.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        dateEOP = calendar.getTimeInMillis();

        /* Retrieve values stored from earlier. */
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // The computed month is only the default. Once the dialog has saved a range, that saved
        // range is used instead.
        dateBOP = sharedPref.getLong("dateBOP", dateBOP);
        dateEOP = sharedPref.getLong("dateEOP", dateEOP);

        /* While there are fewer than two records in this date range, move the
         * start-of-period back one month, until no record lies before it.
         */
        if (db.getRecordsCountBetweenTwoDates(dateBOP, dateEOP) < 2) {
            // Each pass steps back one calendar month from the start's own day, so a saved start
            // on the 10th moves to the 10th of the month before. The loop stops when the range
            // holds two records or when the count from 0 up to the start is zero.
            do {
                calendar.setTimeInMillis(dateBOP);
                calendar.add(Calendar.MONTH, -1);
                dateBOP = calendar.getTimeInMillis();
            } while (db.getRecordsCountBetweenTwoDates(dateBOP, dateEOP) < 2
                    && db.getRecordsCountBetweenTwoDates(0, dateBOP) > 0);
        }
    }

    /**
     * Adds the three chart fragments, each with its tab title string, in the order of the
     * addChartFragment calls.
     */
    private void setupChartsViewPager(ViewPager viewPager) {
        ChartsPageAdapter adapter = new ChartsPageAdapter(getSupportFragmentManager());
        adapter.addChartFragment(new Chart_Tab1_fragment(),
                getResources().getString(R.string.vc_tab1));
        adapter.addChartFragment(new Chart_Tab2_fragment(),
                getResources().getString(R.string.vc_tab2));
        adapter.addChartFragment(new Chart_Tab3_fragment(),
                getResources().getString(R.string.vc_tab3));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        /* No transition animation for this activity. */
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Closes the shared connection opened in onCreate. The null check covers the case where db was
     * never assigned.
     */
    protected void onDestroy() {
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /* If the fab is tapped, present user with View for date range. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.charts_fab) {
            // Inflated without a parent, because AlertDialog.Builder.setView attaches the view to
            // the dialog.
            View view = LayoutInflater.from(this).inflate(R.layout.vc_dlg_date_range, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final DateRangeCalendarView calendar = view.findViewById(R.id.calendar);

            calendar.setWeekOffset(1);

            calendar.setNavLeftImage(getResources().getDrawable(
                    R.drawable.baseline_keyboard_arrow_left_white_24));
            calendar.setNavRightImage(getResources().getDrawable(
                    R.drawable.baseline_keyboard_arrow_right_white_24));

            Calendar defaultStartCalendar = Calendar.getInstance();
            // Preselects the current period, so the calendar opens on the range that is already
            // shown.
            defaultStartCalendar.setTimeInMillis(dateBOP);
            /* Update for a return event. */
            newBOP = dateBOP;
            Calendar defaultEndCalendar = (Calendar) defaultStartCalendar.clone();
            defaultEndCalendar.setTimeInMillis(dateEOP);
            /* Update for a return event. */
            newEOP = dateEOP;
            // newBOP and newEOP were seeded from the current period above. Confirming without
            // touching the calendar therefore applies the same range again.
            calendar.setSelectedDateRange(defaultStartCalendar, defaultEndCalendar);

            calendar.setCalendarListener(new DateRangeCalendarView.CalendarListener() {
                @Override
                public void onFirstDateSelected(Calendar startDate) {
                    // After a single tap only the start changes, and it keeps the time it was
                    // given. Confirming at that point pairs it with the previous end.
                    newBOP = startDate.getTimeInMillis();
                }

                @Override
                public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
                    // Both bounds are normalised to whole days. For an end tapped at 14:30 on the
                    // 20th, the time is cut to 00:00, one day is added and one millisecond is
                    // removed, giving 23:59:59.999 on the 20th so the whole end day is included.
                    Calendar cal = Calendar.getInstance();

                    cal.setTimeInMillis(startDate.getTimeInMillis());

                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    newBOP = cal.getTimeInMillis();

                    cal.setTimeInMillis(endDate.getTimeInMillis());

                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.add(Calendar.DATE, 1);
                    cal.add(Calendar.MILLISECOND, -1);

                    newEOP = cal.getTimeInMillis();
                }
            });

            builder.setView(view);

            builder.setPositiveButton(R.string.date_range_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A range with fewer than two records is rejected with a toast, and
                            // the period and the saved values stay unchanged.
                            if (db.getRecordsCountBetweenTwoDates(newBOP, newEOP) < 2) {
                                Toast.makeText(bptracker.getAppContext(),
                                        R.string.insufficientData, Toast.LENGTH_SHORT).show();
                            } else {
                                dateBOP = newBOP;
                                dateEOP = newEOP;

                                // getPreferences gives this activity's own preference file, the
                                // same file AdjustPeriod reads on the next start.
                                SharedPreferences sharedPref =
                                        ViewChart2Activity.this
                                                .getPreferences(Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putLong("dateBOP", dateBOP);
                                editor.putLong("dateEOP", dateEOP);
                                editor.apply();

                                // Runs after the fields and preferences are updated, so the
                                // refresh follows the new bounds.
                                changePeriod();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.date_range_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });

            builder.show();
        }
    }

    /**
     * Static so it can be called without an instance. It needs onCreate to have attached an
     * adapter to vc_container, because getAdapter returns null before setAdapter.
     */
    public static void changePeriod() {
        vc_container.getAdapter().notifyDataSetChanged();
    }
}
