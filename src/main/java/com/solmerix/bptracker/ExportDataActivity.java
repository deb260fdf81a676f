/*
 * Shows how many records fall in a chosen date period, charts their per-date counts, and exports
 * them to a CSV file in app-private storage that is then offered to a viewer app. The checked
 * period button is saved in this activity's preferences and drives AdjustPeriod, which sets the
 * static bounds dateBOP and dateEOP and then calls changePeriod to refresh the count and the
 * chart. The custom-period dialog edits newBOP and newEOP and copies them into the bounds only
 * when the range holds at least two records. Export reads the same static bounds and the
 * recordsCount left by the last changePeriod. The database opened in onCreate lives in a static
 * field until onDestroy.
 */
package com.solmerix.bptracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.models.BarModel;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class ExportDataActivity extends AppCompatActivity implements View.OnClickListener{

    private FirebaseAnalytics mFirebaseAnalytics;

    LinearLayout view;
    FloatingActionButton export_fab;
    FloatingActionButton export_period_fab;
    RadioGroup ed_rgSelectPeriod;
    /**
     * Static so that the static changePeriod can query it; it is opened in onCreate and closed in
     * onDestroy.
     */
    private static DB db;
    /**
     * dateBOP and dateEOP are the current period's bounds in epoch milliseconds, used by the
     * count, the chart and the export; newBOP and newEOP hold the dialog's pending choice until OK
     * accepts it.
     */
    static long dateBOP, dateEOP, newBOP, newEOP;
    static TextView ed_tvEntriesCount, ed_tvEmptyData;
    static BarChart mBarChart;
    /**
     * recordsCount is refreshed by every changePeriod and gates the export button.
     */
    static int recordsCount, flag;
    // Set once the storage permission has been asked for, so a denial does not bring the request
    // back each time the screen resumes.
    boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_export_data);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        BottomNavigationView bnv = findViewById(R.id.exportbar);
        // Item 3 is highlighted to mark this screen in the shared bottom bar.
        bnv.getMenu().getItem(3).setChecked(true);

        // Each branch finishes this screen. The three branches that start another screen pass 0, 0
        // to overridePendingTransition so the switch has no animation. Returning false leaves the
        // bar's highlight unchanged.
        bnv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){
            public boolean onNavigationItemSelected(MenuItem item){
                switch (item.getItemId()){
                    case R.id.nav_main:
                        // Starts nothing and only finishes, which returns to the screen below this
                        // one in the back stack.
                        finish();
                        break;
                    case R.id.nav_stats:
                        Intent i2 = new Intent(ExportDataActivity.this, ViewStats2Activity.class);
                        Bundle bundleStats = new Bundle();
                        mFirebaseAnalytics.logEvent("view_stats", bundleStats);
                        startActivity(i2);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.nav_charts:
                        Intent i1 = new Intent(ExportDataActivity.this, ViewChart2Activity.class);
                        Bundle bundleCharts = new Bundle();
                        mFirebaseAnalytics.logEvent("view_charts", bundleCharts);
                        startActivity(i1);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                    case R.id.nav_notifs:
                        Intent i = new Intent(ExportDataActivity.this, RemindersActivity.class);
                        i.putExtra("time24hours", MainActivity.time24hours);
                        startActivity(i);
                        overridePendingTransition(0, 0);
                        finish();
                        break;
                }
                return false;
            }
        });

        // The connection stays open for the whole life of the activity because changePeriod and
        // export query it repeatedly.
        db = new DB(this);
        db.open();

        ed_tvEntriesCount = findViewById(R.id.ed_tvEntriesCount);
        ed_tvEmptyData = findViewById(R.id.ed_tvEmptyData);
        ed_rgSelectPeriod = findViewById(R.id.ed_rgSelectPeriod);
        export_fab = findViewById(R.id.export_fab);
        export_period_fab = findViewById(R.id.export_period_fab);
        export_fab.setOnClickListener(this);
        mBarChart = findViewById(R.id.barchart);

        // Saves the new choice, shows the custom-range button only for the custom option, and
        // recomputes the period. For the custom option AdjustPeriod leaves the bounds as they were
        // and only redraws.
        ed_rgSelectPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putInt("checkedRB", ed_rgSelectPeriod.getCheckedRadioButtonId());
                editor.apply();

                if (ed_rgSelectPeriod.getCheckedRadioButtonId() == R.id.ed_rbCustom)
                    export_period_fab.show();
                else
                    export_period_fab.hide();
                AdjustPeriod();
            }
        });

        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        // Falls back to the 7-day period on first use.
        int checkedRB = mPrefs.getInt("checkedRB", R.id.ed_rb7days);
        // When this changes the selection, it fires the listener above, which also toggles the
        // custom-range button and runs AdjustPeriod.
        ed_rgSelectPeriod.check(checkedRB);

        // Called directly as well, because check() does not fire the listener when the id is
        // already checked.
        AdjustPeriod();

        SharedPreferences.Editor editor = mPrefs.edit();

        // The tap-target hint appears only once, because the flag is cleared in the same
        // preferences right after.
        if (mPrefs.getBoolean("exportFirstRun", true)) {
            new  MaterialTapTargetPrompt.Builder(this)
                    .setTarget(R.id.export_fab)
                    .setPrimaryText(getResources().getString(R.string.export_fabTooltip1))
                    .show();
            editor.putBoolean("exportFirstRun", false);
        }

        editor.apply();
    }

    /**
     * Opens a date-range calendar preset to the current bounds. The pending values start as copies
     * of dateBOP and dateEOP, so pressing OK without picking anything keeps the current period.
     */
    public void periodFabClick(View view){

        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.vc_dlg_date_range, null);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ExportDataActivity.this);

        final DateRangeCalendarView calendar = layout.findViewById(R.id.calendar);
        calendar.setWeekOffset(1);

        calendar.setNavLeftImage(ExportDataActivity.this.getResources().getDrawable(R.drawable.baseline_keyboard_arrow_left_white_24));
        calendar.setNavRightImage(ExportDataActivity.this.getResources().getDrawable(R.drawable.baseline_keyboard_arrow_right_white_24));

        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(dateBOP);
        newBOP = dateBOP;
        // Cloned so that c2 shares c1's time zone and settings before it is moved to the end
        // bound.
        Calendar c2 = (Calendar)c1.clone();
        c2.setTimeInMillis(dateEOP);
        newEOP = dateEOP;
        calendar.setSelectedDateRange(c1, c2);

        calendar.setCalendarListener(new DateRangeCalendarView.CalendarListener() {
            @Override
            public void onFirstDateSelected(Calendar startDate) {
                newBOP = startDate.getTimeInMillis();
            }

            @Override
            public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(startDate.getTimeInMillis());
                c1.set(Calendar.HOUR_OF_DAY,0);
                c1.set(Calendar.MINUTE,0);
                c1.set(Calendar.SECOND,0);
                c1.set(Calendar.MILLISECOND,0);
                newBOP = c1.getTimeInMillis();
                c1.setTimeInMillis(endDate.getTimeInMillis());
                c1.set(Calendar.HOUR_OF_DAY,0);
                c1.set(Calendar.MINUTE,0);
                c1.set(Calendar.SECOND,0);
                c1.set(Calendar.MILLISECOND,0);
                c1.add(Calendar.DAY_OF_MONTH,1);
                c1.add(Calendar.MILLISECOND,-1);
                newEOP = c1.getTimeInMillis();
            }
        });

        dlgBuilder.setView(layout);
        dlgBuilder.setPositiveButton(R.string.date_range_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A range with 0 or 1 records is refused with a toast, and the previous bounds
                // stay in force.
                int rc = db.getRecordsCountBetweenTwoDates(newBOP, newEOP);
                if(rc<2)
                    Toast.makeText(bptracker.getAppContext(), R.string.exd_insufficientData, Toast.LENGTH_SHORT).show();
                else {
                    dateBOP = newBOP;
                    dateEOP = newEOP;
                    changePeriod();
                }
            }
        });
        dlgBuilder.setNegativeButton(R.string.date_range_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlgBuilder.show();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Suppresses the transition animation when this screen is left.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The flag is an instance field, so a denial is not asked again while this instance lives.
        // A recreated activity asks once more. The request code is 1.
        if (!permissionAsked && ContextCompat.checkSelfPermission(ExportDataActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    protected void onDestroy(){
        // The field is static, so the null check guards against an activity that never reached
        // onCreate's open().
        if (db != null)
            db.close();
        super.onDestroy();
    }

    /**
     * Maps the checked button to bounds that cover whole days in local time, then refreshes the
     * views. The custom option has no case, so dialog-set bounds survive.
     */
    private void AdjustPeriod() {
        Calendar c = Calendar.getInstance();
        switch (ed_rgSelectPeriod.getCheckedRadioButtonId()){
            case R.id.ed_rbAllRecs:
                dateBOP = db.getMinDate();
                // Extends the latest record date by one day less 1 ms. For example, a latest value
                // of 00:00 on the 5th gives an end of 23:59:59.999 on the 5th.
                c.setTimeInMillis(db.getMaxDate());
                c.add(Calendar.DATE,1);
                c.add(Calendar.MILLISECOND,-1);
                dateEOP = c.getTimeInMillis();
                break;
            case R.id.ed_rb7days:
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
                c.set(Calendar.SECOND,0);
                c.set(Calendar.MILLISECOND,0);
                c.add(Calendar.DATE,1);
                c.add(Calendar.MILLISECOND,-1);
                dateEOP = c.getTimeInMillis();
                // Going back 7 days and forward 1 ms lands on 00:00 six days ago. On the 10th the
                // period is the 4th 00:00 to the 10th 23:59:59.999, which is seven calendar days.
                c.add(Calendar.DATE, -7);
                c.add(Calendar.MILLISECOND,1);
                dateBOP = c.getTimeInMillis();
                break;
            case R.id.ed_rbCurMonth:
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
                c.set(Calendar.SECOND,0);
                c.set(Calendar.MILLISECOND,0);
                c.add(Calendar.DATE, 1);
                c.add(Calendar.MILLISECOND, -1);
                dateEOP = c.getTimeInMillis();
                // Back to today at 00:00 before the day is set, so the last day of a month does
                // not roll the start into the next month.
                c.add(Calendar.MILLISECOND, 1);
                c.add(Calendar.DATE, -1);
                // For example, on the 31st: tomorrow's 00:00 is the 1st of next month, one day
                // back is today, and setting day 1 gives the 1st of this month at 00:00.
                c.set(Calendar.DAY_OF_MONTH, 1);
                dateBOP = c.getTimeInMillis();
                break;
            case R.id.ed_rbCurYear:
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
                c.set(Calendar.SECOND,0);
                c.set(Calendar.MILLISECOND,0);
                c.add(Calendar.DATE, 1);
                c.add(Calendar.MILLISECOND, -1);
                dateEOP = c.getTimeInMillis();
                // c is still today, so only the month and day are reset. This yields 1 January of
                // the current year at 00:00, even on the year's last day.
                c.set(Calendar.MONTH, Calendar.JANUARY);
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
                c.set(Calendar.SECOND,0);
                c.set(Calendar.MILLISECOND,0);
                dateBOP = c.getTimeInMillis();
                break;
            case R.id.ed_rbPrevMonth:
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY,0);
                c.set(Calendar.MINUTE,0);
                c.set(Calendar.SECOND,0);
                c.set(Calendar.MILLISECOND,0);
                // Steps back a month from the 1st of this month. Adding the month back and
                // subtracting 1 ms gives the previous month's last millisecond. On the 15th of
                // March this is 1 February 00:00 to the last day of February at 23:59:59.999, with
                // the leap day handled by Calendar.
                c.add(Calendar.MONTH,-1);
                dateBOP = c.getTimeInMillis();
                c.add(Calendar.MONTH,1);
                c.add(Calendar.MILLISECOND,-1);
                dateEOP = c.getTimeInMillis();
                break;
        }

        changePeriod();
    }

    /**
     * Static, so it works only through the static views and db that onCreate assigned. The period
     * dialog's OK handler and AdjustPeriod both call it after changing the bounds.
     */
    static void changePeriod(){
        recordsCount = db.getRecordsCountBetweenTwoDates(dateBOP, dateEOP);
        ed_tvEntriesCount.setText(String.format(bptracker.getAppContext().getResources().getString(R.string.tvEntriesCount), recordsCount));

        mBarChart.clearChart();

        // Each row is expected to carry a "datepoint" label and an "rcount" value, which become
        // one bar.
        Cursor statCursor = db.getRecordsCountByDates(dateBOP, dateEOP);
        statCursor.moveToFirst();

        // The do-while below reads a row before testing, so an empty cursor must take the else
        // branch, which hides the chart and shows the empty-data text.
        if (statCursor.getCount() > 0){
            int column = statCursor.getColumnIndex("datepoint");
            int column_rc = statCursor.getColumnIndex("rcount");
            mBarChart.setVisibility(View.VISIBLE);
            ed_tvEmptyData.setVisibility(View.GONE);
            do {
                // The colour is an opaque ARGB value, the same for every bar.
                mBarChart.addBar(new BarModel(statCursor.getString(column), statCursor.getInt(column_rc), 0xFF63CBB0));
            } while (statCursor.moveToNext());
        }
        else {
            mBarChart.setVisibility(View.GONE);
            ed_tvEmptyData.setVisibility(View.VISIBLE);
        }
        statCursor.close();
        // Runs even when the chart is hidden.
        mBarChart.startAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.settings_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.nav_prefs){
            Intent i = new Intent(this, PrefsActivity.class);
            Bundle bundleSettings = new Bundle();
            mFirebaseAnalytics.logEvent("enter_settings", bundleSettings);
            startActivity(i);
        }
        // Returns true for every item, so no selection is passed on to other handlers.
        return true;
    }

    @Override
    public void onClick(View v) {

        String fileName;

        if (v.getId() == R.id.export_fab) {
            // recordsCount comes from the last changePeriod for the same bounds that exportDB
            // reads, so an empty period never reaches its cursor loop.
            if (recordsCount > 0) {
                try {
                        fileName = exportDB();
                        File file = new File(getFilesDir() + "/" + fileName);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority string must match a FileProvider declared in the manifest,
                        // or getUriForFile throws. The read-grant flag lets the chosen app open
                        // the private file.
                        Uri uri = FileProvider.getUriForFile(this, "com.solmerix.bptracker", file);
                        intent.setDataAndType(uri, "text/csv");
                        Intent appChooser = Intent.createChooser(intent, getResources().getString(R.string.appChooser));
                        // Checks that some app can view text/csv before the chooser is shown;
                        // otherwise a toast reports that none is available.
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
                            startActivity(appChooser);
                        else
                            Toast.makeText(this, R.string.exd_noAppError, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    // Write failures are only logged, so the user sees no message for them.
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(bptracker.getAppContext(), R.string.exd_insufficientData, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the records between dateBOP and dateEOP as CSV into the app's files directory and
     * returns the file name. Every failure path shows an error toast.
     */
    private String exportDB() throws IOException {
        File exportDir = new File(getFilesDir(), "");

        boolean isDirectoryCreated = exportDir.exists();

        if (!isDirectoryCreated)
            isDirectoryCreated = exportDir.mkdirs();

        String fileName = "";

        if(isDirectoryCreated) {
            // Second-resolution timestamp. A second export within the same second hits an existing
            // file, createNewFile returns false, and only the error toast appears.
            final String sTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis());
            fileName = "ExportData" + sTimeStamp + ".csv";
            File file = new File(exportDir, fileName);
            isDirectoryCreated = file.createNewFile();
            if (isDirectoryCreated) {
                FileOutputStream fos = new FileOutputStream(file);
                String CSVdelimiter;
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ExportDataActivity.this);
                // The preference value "1", which is also the default, selects a comma. Any other
                // value selects a semicolon.
                if (sPref.getString("colSeparator", "1").equals("1"))
                    CSVdelimiter = ",";
                else
                    CSVdelimiter = ";";
                CSVWriter csvWrite = new CSVWriter((new OutputStreamWriter(fos, StandardCharsets.UTF_8)), CSVdelimiter.charAt(0));

                // UTF-8 byte order mark
                fos.write(239);
                // These bytes go straight to the file stream before any row is written. The
                // CSVWriter writes through a buffered encoder, so its output lands after them.
                fos.write(187);
                fos.write(191);

                Cursor csvCursor = db.getRecordsWithAllColumnsBetweenTwoDates(dateBOP, dateEOP);
                // The do-while assumes at least one row, which the recordsCount check in onClick
                // ensures.
                csvCursor.moveToFirst();
                int iType = csvCursor.getColumnIndex("type");
                int iDate = csvCursor.getColumnIndex("mdatetime");
                int iTOD = csvCursor.getColumnIndex("times_of_day");
                int iSys = csvCursor.getColumnIndex("systolic");
                int iDias = csvCursor.getColumnIndex("diastolic");
                int iPulse = csvCursor.getColumnIndex("pulse");
                int iStage = csvCursor.getColumnIndex("stage");
                int iArr = csvCursor.getColumnIndex("arrhythmia");
                int iArm =  csvCursor.getColumnIndex("side_id");
                int iPos =  csvCursor.getColumnIndex("position_id");
                int iDrug = csvCursor.getColumnIndex("drug");
                int iDosage = csvCursor.getColumnIndex("dosage");
                int iUnit = csvCursor.getColumnIndex("unit_id");
                int iComment = csvCursor.getColumnIndex("comment");

                // The first row holds localized column headers from resources.
                csvWrite.writeNext(getResources().getStringArray(R.array.headers));
                DateFormat df = DateFormat.getDateTimeInstance();
                String[] tod = getResources().getStringArray(R.array.times_of_day);
                String[] elv_arms = getResources().getStringArray(R.array.elv_arms);
                String[] elv_positions = getResources().getStringArray(R.array.elv_positions);
                String stageText_safeFormat = "";

                do {
                    String s1 = df.format(csvCursor.getLong(iDate));
                    String todText;
                    int itod = csvCursor.getInt(iTOD);
                    // Time-of-day codes above 3 have no caption and export as an empty cell.
                    if (itod > 3)
                        todText = "";
                    else
                        todText = tod[itod];
                    int stage = csvCursor.getInt(iStage);

                    switch(stage){
                        case 0: stageText_safeFormat = bptracker.getAppContext().getResources().getString(R.string.exd_stHypotension);   break;
                        case 1: stageText_safeFormat = bptracker.getAppContext().getResources().getString(R.string.exd_stNormal);   break;
                        case 2: stageText_safeFormat = bptracker.getAppContext().getResources().getString(R.string.exd_stPrehyp);    break;
                        case 3: stageText_safeFormat = bptracker.getAppContext().getResources().getString(R.string.exd_stHypSt1);   break;
                        case 4: stageText_safeFormat = bptracker.getAppContext().getResources().getString(R.string.exd_stHypSt2);  break;
                    }

                    // Only a stored 1 marks arrhythmia with "+"; any other value gives an empty
                    // cell.
                    String arrhSign = (csvCursor.getInt(iArr) == 1) ? "+" : "";

                    // Always 11 cells, so pressure rows and medicine rows line up under the same
                    // header row.
                    String[] nextLine = new String[11];

                    // Type 0 is a pressure reading. Any other type is written as a medicine row
                    // whose cells after the dosage stay empty.
                    if (csvCursor.getInt(iType) == 0) {
                        String typeText_safeFormat = getResources().getString(R.string.fab_main_caption);
                        nextLine[0] = s1;
                        nextLine[1] = todText;
                        nextLine[2] = typeText_safeFormat;
                        nextLine[3] = csvCursor.getString(iSys);
                        nextLine[4] = csvCursor.getString(iDias);
                        nextLine[5] = csvCursor.getString(iPulse);
                        nextLine[6] = stageText_safeFormat;
                        nextLine[7] = arrhSign;
                        // The stored side and position ids are used directly as indexes into the
                        // localized label arrays.
                        nextLine[8] = elv_arms[csvCursor.getInt(iArm)];
                        nextLine[9] = elv_positions[csvCursor.getInt(iPos)];
                        nextLine[10] = csvCursor.getString(iComment);
                    } else {
                        String typeText_safeFormat = getResources().getString(R.string.fab_medicine_caption);
                        String[] uSelected = getResources().getStringArray(R.array.spUnitEntries);
                        nextLine[0] = s1;
                        nextLine[1] = todText;
                        nextLine[2] = typeText_safeFormat;
                        nextLine[3] = csvCursor.getString(iDrug);
                        // The float prints in Java's default form, so a dosage of 5 appears as
                        // "5.0", followed by a space and the unit label at the stored index.
                        nextLine[4] = csvCursor.getFloat(iDosage) + " " + uSelected[csvCursor.getInt(iUnit)];
                        nextLine[5] = "";
                        nextLine[6] = "";
                        nextLine[7] = "";
                        nextLine[8] = "";
                        nextLine[9] = "";
                        nextLine[10] = "";
                    }
                    csvWrite.writeNext(nextLine);
                } while (csvCursor.moveToNext());
                // Closing the writer flushes the buffered rows and closes the underlying file
                // stream.
                csvWrite.close();
                csvCursor.close();
            } else {
                Toast toast = Toast.makeText(ExportDataActivity.this, R.string.exd_dlgError, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(ExportDataActivity.this, R.string.exd_dlgError, Toast.LENGTH_SHORT);
            fileName = "";
            toast.show();
        }
        return fileName;
    }
}
