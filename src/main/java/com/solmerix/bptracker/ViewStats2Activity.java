/*
 * Counts records to choose between an empty-data message and a pager of MonthTabFragment pages,
 * one per row of the month list, each given a monthId argument. onCreate links the tabs to the
 * pager and shows a one-time intro on the export button. Tapping that button queries the month
 * list again, takes the row at the selected tab's index, writes that month's statistics to a CSV
 * file with exportMonthReport, and offers the file to other apps through FileProvider. The bottom
 * bar switches to sibling screens by starting one and finishing this activity.
 */
package com.solmerix.bptracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Statistics screen: one tab per month that has entries, with a CSV export of the
 * selected month.
 */
public class ViewStats2Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Hidden when the database is empty, so no export can be started in that case.
     */
    FloatingActionButton statsfab;
    /**
     * Linked to the pager in onCreate. onClick uses its selected index as a row position in the
     * month list.
     */
    TabLayout tabs;
    /**
     * Default shared preferences, used only for the first-run intro flag.
     */
    SharedPreferences sHP;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_stats2);
        Toolbar toolbar = findViewById(R.id.stats_toolbar);
        setSupportActionBar(toolbar);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        BottomNavigationView bottomNavigationView = findViewById(R.id.statsbar);
        Menu menu = bottomNavigationView.getMenu();

        // Index 1, the second item of the bottom bar, is checked for this screen.
        MenuItem centreItem = menu.getItem(1);
        centreItem.setChecked(true);

        // Each target screen is started without animation and this activity then finishes;
        // nav_main only finishes.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.nav_main:
                                finish();
                                break;
                            case R.id.nav_charts: {
                                Intent intent = new Intent(ViewStats2Activity.this,
                                        ViewChart2Activity.class);
                                Bundle bundle = new Bundle();
                                mFirebaseAnalytics.logEvent("view_charts", bundle);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                ViewStats2Activity.this.finish();
                                break;
                            }
                            case R.id.nav_export: {
                                /* Launch ExportData activity. */

                                Intent intent = new Intent(ViewStats2Activity.this,
                                        ExportDataActivity.class);

                                Bundle bundle = new Bundle();
                                mFirebaseAnalytics.logEvent("export_data", bundle);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                ViewStats2Activity.this.finish();
                                break;
                            }
                            case R.id.nav_notifs: {
                                /* Launch Reminders activity */
                                Intent intent = new Intent(ViewStats2Activity.this,
                                        RemindersActivity.class);

                                intent.putExtra("time24hours", MainActivity.time24hours);

                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                ViewStats2Activity.this.finish();
                                break;
                            }

                        }
                        // Returning false keeps the bar from moving its check to the tapped item.
                        return false;
                    }
                });

        statsfab = findViewById(R.id.stats_fab);
        statsfab.setOnClickListener(this);

        final ViewPager mViewPager = findViewById(R.id.container);
        final TextView mEmptyData = findViewById(R.id.vs_tvEmptyData);

        // A short-lived connection used only for the count. It is closed before setupViewPager
        // opens its own.
        DB tempDb = new DB(this);
        tempDb.open();
        // Only an empty table hides the pager here, while the charts screen needs at least two
        // records.
        boolean emptyDatabase = (tempDb.getTotalRecordsCount() == 0);
        tempDb.close();

        if (emptyDatabase) {
            mViewPager.setVisibility(View.GONE);
            statsfab.setVisibility(View.GONE);
            mEmptyData.setVisibility(View.VISIBLE);
        } else {
            setupViewPager(mViewPager);
        }

        /* Set the activity's tabs to the ViewPager. */
        tabs = findViewById(R.id.tabs);

        if (tabs != null) {
            tabs.setupWithViewPager(mViewPager);
        }

        /* Start intro for first run of this activity. */
        sHP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sHP.edit();
        boolean statsFirstRun = sHP.getBoolean("statsFirstRun", true);

        if (statsFirstRun) {

            new MaterialTapTargetPrompt.Builder(ViewStats2Activity.this)
                    .setTarget(R.id.stats_fab)
                    .setPrimaryText(getResources().getString(R.string.stats_fabTooltip1))
                    .show();
            editor.putBoolean("statsFirstRun", false);
        }

        editor.apply();
    }


    /* Add menu button to this layout so the user can go straight to Preferences from here. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.nav_prefs) {
            Intent intent = new Intent(this, PrefsActivity.class);

            // Start Preferences activity if menu button is tapped.
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("enter_settings", bundle);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Creates one tab per row of getMonthList, in cursor order. onClick later maps a tab index
     * back to the same row position, so both rely on the query returning the same rows in the same
     * order.
     */
    private void setupViewPager(ViewPager viewPager) {
        ChartsPageAdapter adapter = new ChartsPageAdapter(getSupportFragmentManager());

        /* Obtain a list of the months for which there are entries within our data. */
        DB db = new DB(this);
        db.open();
        Cursor monthQuery = db.getMonthList();

        // Column indexes are looked up once by name and reused for every row.
        int columnIDIndex = monthQuery.getColumnIndex("_id");
        int columnMonthIndex = monthQuery.getColumnIndex("month");

        // Reached only when the record count is above zero. The loop body runs once per row,
        // starting with the first.
        monthQuery.moveToFirst();

        do {
            Bundle bundle = new Bundle();
            // The fragment gets only the month's _id, under the key monthId.
            bundle.putLong("monthId", monthQuery.getLong(columnIDIndex));

            MonthTabFragment mtf = new MonthTabFragment();
            mtf.setArguments(bundle);

            // The month column is formatted as epoch milliseconds, giving titles such as "Mar
            // 2024" in an English locale. Month keys are midnight GMT on the 1st, so they are
            // read in GMT.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            monthFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            adapter.addChartFragment(mtf, monthFormat.format(monthQuery.getLong(columnMonthIndex)));

        } while(monthQuery.moveToNext());

        // The cursor and the connection are closed once every tab has been added.
        monthQuery.close();
        db.close();
        viewPager.setAdapter(adapter);
    }

    /* If the fab is tapped, present user a activity prompt for the exported file. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.stats_fab) {
            /* Obtain a list of the months for which there are entries within our data. */
            DB db = new DB(this);
            db.open();
            Cursor monthQuery = db.getMonthList();

            int columnIDIndex = monthQuery.getColumnIndex("_id");
            int columnMonthIndex = monthQuery.getColumnIndex("month");

            // Tab position 0 maps to the first month row, position 1 to the second, and so on,
            // matching the order used when the tabs were built.
            monthQuery.moveToPosition(tabs.getSelectedTabPosition());

            try {
                /* Format the selected month and year. */
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                monthFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Uses the same pattern and time zone as the tab title, so the report header names
                // the month shown on the selected tab.
                String monthName = monthFormat.format(monthQuery.getLong(columnMonthIndex));

                // exportMonthReport returns only the file name, and the file sits directly in the
                // files directory, so the full path is rebuilt here.
                String reportPath = getFilesDir() + "/" + exportMonthReport(
                        monthQuery.getLong(columnIDIndex), monthName);

                File chooseFile = new File(reportPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The grant lets the app picked in the chooser read the content URI without a
                // storage permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(this, "com.solmerix.bptracker", chooseFile);

                intent.setDataAndType(uri, "text/csv");
                Intent finalIntent = Intent.createChooser(intent,
                        getResources().getString(R.string.appChooser));
                // The check runs on the inner ACTION_VIEW intent, so the chooser opens only when
                // some app can handle text/csv; otherwise a toast is shown.
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivity(finalIntent);
                } else {
                    Toast.makeText(this, R.string.exd_noAppError, Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                // A failed write is only logged. Because the catch does not return, the cursor and
                // the database below are still closed.
                e.printStackTrace();
            }

            monthQuery.close();
            db.close();
        }
    }

    /**
     * Writes the month's statistics to a new CSV file in the app's files directory and returns the
     * file name. The name is returned even when a toast reports that nothing was written.
     */
    private String exportMonthReport(long monthId, String period) throws IOException {
        // The name is MonthReport, then the current time as yyyyMMddHHmmss, then .csv. Two exports
        // in the same second therefore share a name, and the second one reaches the error toast.
        String targetFileName = "MonthReport" + new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis()) + ".csv";

        // An empty child name leaves root as the files directory itself.
        File root = new File(this.getFilesDir(), "");

        boolean doSave = true;

        if (!root.exists()) {
            // If the directory cannot be created, nothing is written and an error toast is shown.
            doSave = root.mkdirs();
        }

        if (doSave) {
            File file = new File(root, targetFileName);
            // createNewFile returns false when a file of that name already exists, which also
            // leads to the error toast.
            boolean fileCreated = file.createNewFile();

            if (fileCreated) {
                // The CSV writer wraps this same stream, encoding text as UTF-8 with commas
                // between fields.
                FileOutputStream out = new FileOutputStream(file);
                // create a csv writer
                CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(out,
                        StandardCharsets.UTF_8), ',');

                /* Write a UTF-8 byte order mark. */
                out.write(0xEF);
                // These bytes go straight to the file stream before any text passes through the
                // writer, so they land at the very start of the file, where spreadsheet programs
                // look for the UTF-8 mark.
                out.write(0xBB);
                out.write(0xBF);

                DB db = new DB(this);
                db.open();

                // Each row carries a tod code and the maximum, minimum and average of systolic,
                // diastolic and pulse values, read through the column names below.
                Cursor allStats = db.getStatsQueryByMId(monthId);
                allStats.moveToFirst();

                int columnTod = allStats.getColumnIndex("tod");
                int columnSysMax = allStats.getColumnIndex("sysmax");
                int columnDiaMax = allStats.getColumnIndex("diasmax");
                int columnPulMax = allStats.getColumnIndex("pulsemax");
                int columnSysMin = allStats.getColumnIndex("sysmin");
                int columnDiaMin = allStats.getColumnIndex("diasmin");
                int columnPulMin = allStats.getColumnIndex("pulsemin");
                int columnSysAvg = allStats.getColumnIndex("sysavg");
                int columnDiaAvg = allStats.getColumnIndex("diasavg");
                int columnPulAvg = allStats.getColumnIndex("pulseavg");

                String []entries = this.getResources().getStringArray(R.array.csv_report_headers);
                // The first header cell is replaced by the month title passed in as period; the
                // other headers come from resources unchanged.
                entries[0] = period;
                csvWriter.writeNext (entries);

                String []rows = getResources().getStringArray(R.array.list_item_captions);

                do {
                    /* ToD caption; values outside 0..3 use the fallback caption. */
                    String[] entry = {allStats.getInt(columnTod) >= 0 && allStats.getInt(columnTod) <= 3
                            ? rows[allStats.getInt(columnTod)] : rows[4]};

                    /* ToD. */
                    csvWriter.writeNext(entry);

                    // Each of the three value lines is a caption followed by rounded systolic,
                    // diastolic and pulse values. Math.round on a float rounds half up, so 127.5
                    // is written as 128 and 127.4 as 127.
                    String[] maxima = {
                            getResources().getString(R.string.maxCaption),
                            String.valueOf(Math.round(allStats.getFloat(columnSysMax))),
                            String.valueOf(Math.round(allStats.getFloat(columnDiaMax))),
                            String.valueOf(Math.round(allStats.getFloat(columnPulMax)))
                    };

                    csvWriter.writeNext(maxima);

                    String[] minima = {
                            getResources().getString(R.string.minCaption),
                            String.valueOf(Math.round(allStats.getFloat(columnSysMin))),
                            String.valueOf(Math.round(allStats.getFloat(columnDiaMin))),
                            String.valueOf(Math.round(allStats.getFloat(columnPulMin)))
                    };

                    csvWriter.writeNext(minima);

                    String[] averages = {
                            getResources().getString(R.string.avgCaption),
                            String.valueOf(Math.round(allStats.getFloat(columnSysAvg))),
                            String.valueOf(Math.round(allStats.getFloat(columnDiaAvg))),
                            String.valueOf(Math.round(allStats.getFloat(columnPulAvg)))
                    };

                    csvWriter.writeNext(averages);

                    // A row holding one space separates the blocks, so each stats row produces
                    // five CSV lines.
                    String[] newline = {" "};
                    csvWriter.writeNext(newline);
                } while (allStats.moveToNext());

                // Closing the writer flushes its buffered text and closes the file stream beneath
                // it.
                csvWriter.close();
                allStats.close();
                db.close();
            } else {
                Toast.makeText(this, R.string.exd_dlgError, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, R.string.exd_dlgError, Toast.LENGTH_SHORT).show();
        }
        return targetFileName;
    }
}
