/*
 * Shows a blood-pressure and medicine log as an expandable list with one group per month, and
 * sends the user to other activities to add, edit, chart, export or set reminders.
 * LoadMeasurements builds the list from the DB month cursor. MyAdapter then fetches each month's
 * records, and MyViewBinder formats every child row from its record type. onActivityResult writes
 * what the add and edit screens return, then either rebuilds or refreshes the list and walks a
 * chain of one-time prompts driven by flags and counters in the default shared preferences. The
 * display fields timesOfDay and time24hours are refreshed in onResume and read while rows are
 * bound, so a change to either triggers a rebuild.
 */
package com.solmerix.bptracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * The activity is its own click listener for the main floating button, the medicine button and the
 * dimming overlay, and onClick tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    FloatingActionButton fab;
    FloatingActionButton fab_medicine;
    LinearLayout overlay;
    /**
     * True while the overlay and medicine button are shown. A tap on fab opens the menu, and a
     * second tap with the menu open starts a new measurement instead. The back button and an
     * overlay tap close the menu through hideOverlay.
     */
    boolean fabMenuOpened = false;
    /**
     * Offset in pixels by which the medicine button sits below its resting place when hidden. It
     * is applied at startup, animated to 0 when the menu opens and animated back to this value in
     * hideOverlay.
     */
    Float translationY = 100f;
    OvershootInterpolator interpolator = new OvershootInterpolator();
    /**
     * Replaced on every LoadMeasurements call, so handlers that refresh the list must read this
     * field rather than keep their own reference.
     */
    SimpleCursorTreeAdapter sctAdapter;
    ExpandableListView elvMainList;
    /**
     * Month rows backing the adapter. The activity owns this cursor: it is closed before
     * LoadMeasurements swaps in a new one and closed again in onDestroy.
     */
    Cursor groupCursor;
    /**
     * When true, rows whose times_of_day index is below 4 show a named part of the day instead of
     * a clock time. It is read from the "timeDisplayType" preference, which counts as true when it
     * equals "1".
     */
    boolean timesOfDay;
    /**
     * Static, so the value is shared with MyViewBinder and survives a new activity instance in the
     * same process. It picks the 24-hour or 12-hour time pattern and is passed on to the reminders
     * screen.
     */
    static boolean time24hours;
    /**
     * Read from the "defValue" preference in onResume and handed to both add screens as the
     * "useDefault" extra.
     */
    boolean defaultValue;
    private AdView mAdView;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Default shared preferences, assigned in onCreate before the list is built. onResume and
     * onActivityResult read counters and one-time flags from it.
     */
    SharedPreferences sHP;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A backup is requested each time the activity is created, and again after each add or
        // edit result.
        bptBackupAgent.requestBackup(this);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.bar);
        Menu menu = navigation.getMenu();
        MenuItem menuItem = menu.getItem(0);
        // The first bottom-bar entry is checked when the screen is created.
        menuItem.setChecked(true);
        // Each item opens another activity with no transition animation. Returning false means the
        // tapped item is not marked as selected, so the first entry stays checked when the user
        // comes back.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_stats:
                        Intent intent_stats = new Intent(MainActivity.this, ViewStats2Activity.class);
                        Bundle bundle_stats = new Bundle();
                        // mFirebaseAnalytics is assigned further down in onCreate. That is early
                        // enough, because this listener can only run after onCreate has finished
                        // and the user taps an item.
                        mFirebaseAnalytics.logEvent("view_stats", bundle_stats);
                        startActivity(intent_stats);
                        overridePendingTransition(0,0);
                        break;
                    case R.id.nav_charts:
                        Intent intent_charts = new Intent(MainActivity.this, ViewChart2Activity.class);
                        Bundle bundle_charts = new Bundle();
                        mFirebaseAnalytics.logEvent("view_charts", bundle_charts);
                        startActivity(intent_charts);
                        overridePendingTransition(0,0);
                        break;
                    case R.id.nav_notifs:
                        Intent intent_reminders = new Intent(MainActivity.this, RemindersActivity.class);
                        // The reminders screen receives the current 24-hour setting so it can
                        // format times the same way as the list.
                        intent_reminders.putExtra("time24hours", time24hours);
                        startActivity(intent_reminders);
                        overridePendingTransition(0,0);
                        break;
                    case R.id.nav_export:
                        Intent intent_export = new Intent(MainActivity.this, ExportDataActivity.class);
                        Bundle bundle_export = new Bundle();
                        mFirebaseAnalytics.logEvent("export_data", bundle_export);
                        startActivity(intent_export);
                        overridePendingTransition(0,0);
                        break;
                }
                return false;
            }
        });

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.app_name);
        setSupportActionBar(myToolbar);

        fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(this);
        }
        fab_medicine = findViewById(R.id.fab_medicine);
        // The medicine button starts transparent and shifted down by translationY, which matches
        // the closed state that hideOverlay produces.
        fab_medicine.setAlpha(0f);
        fab_medicine.setTranslationY(translationY);
        if (fab_medicine != null) {
            fab_medicine.setOnClickListener(this);
        }
        overlay = findViewById(R.id.overlay);
        overlay.setOnClickListener(this);
        elvMainList = findViewById(R.id.elvMainList);
        // The long argument is the child row's _id. The full record is loaded by that id, and its
        // type column picks the editor: 0 opens the measurement screen, anything else the medicine
        // screen. Both get AddRec false and request code 2, so onActivityResult treats their
        // result as an edit or a delete. Returning true marks the click as handled.
        elvMainList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                DB db;
                db = new DB(bptracker.getAppContext());
                db.open();
                Cursor cr = db.getRecordById((int) l);
                int colIndex_type = cr.getColumnIndex("type");
                // The column index can be looked up before moving, but the value read needs the
                // cursor positioned on the single returned row.
                cr.moveToFirst();
                if (cr.getInt(colIndex_type) == 0) {
                    Intent intent = new Intent(MainActivity.this, AddMeasureActivity.class);
                    int colIndex_id = cr.getColumnIndex("_id");
                    int colIndex_mdatetime = cr.getColumnIndex("mdatetime");
                    int colIndex_systolic = cr.getColumnIndex("systolic");
                    int colIndex_diastolic = cr.getColumnIndex("diastolic");
                    int colIndex_pulse = cr.getColumnIndex("pulse");
                    int colIndex_arrhythmia = cr.getColumnIndex("arrhythmia");
                    int colIndex_stage = cr.getColumnIndex("stage");
                    int colIndex_side_id = cr.getColumnIndex("side_id");
                    int colIndex_position_id = cr.getColumnIndex("position_id");
                    int colIndex_comment = cr.getColumnIndex("comment");
                    // Extra keys here differ from the column names ("sys", "dias", "arrhytm",
                    // "pos_id"). The edit screen must read exactly these keys.
                    intent.putExtra("AddRec", false);
                    intent.putExtra("_id", cr.getInt(colIndex_id));
                    intent.putExtra("mdatetime", cr.getLong(colIndex_mdatetime));
                    intent.putExtra("sys", cr.getInt(colIndex_systolic));
                    intent.putExtra("dias", cr.getInt(colIndex_diastolic));
                    intent.putExtra("pulse", cr.getInt(colIndex_pulse));
                    intent.putExtra("arrhytm", cr.getInt(colIndex_arrhythmia));
                    intent.putExtra("stage", cr.getInt(colIndex_stage));
                    intent.putExtra("side_id", cr.getInt(colIndex_side_id));
                    intent.putExtra("pos_id", cr.getInt(colIndex_position_id));
                    intent.putExtra("comment", cr.getString(colIndex_comment));
                    startActivityForResult(intent, 2);
                } else {
                    Intent intent = new Intent(MainActivity.this, AddMedicineActivity.class);
                    int colIndex_id = cr.getColumnIndex("_id");
                    int colIndex_mdatetime = cr.getColumnIndex("mdatetime");
                    int colIndex_drug = cr.getColumnIndex("drug");
                    int colIndex_dosage = cr.getColumnIndex("dosage");
                    int colIndex_unit_id = cr.getColumnIndex("unit_id");
                    intent.putExtra("AddRec", false);
                    intent.putExtra("_id", cr.getInt(colIndex_id));
                    intent.putExtra("mdatetime", cr.getLong(colIndex_mdatetime));
                    intent.putExtra("drug", cr.getString(colIndex_drug));
                    // The medicine dose goes out as "dose" and the unit as "unit". The values
                    // returned by the edit screen are read in onActivityResult under "dosage" and
                    // "unit".
                    intent.putExtra("dose", cr.getFloat(colIndex_dosage));
                    intent.putExtra("unit", cr.getInt(colIndex_unit_id));
                    startActivityForResult(intent, 2);
                }
                // Everything the editor needs has already been copied into extras, so the cursor
                // and database can be closed before the other activity runs.
                cr.close();
                db.close();
                return true;
            }
        });

        // A launch event is logged on every creation of this activity.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("app_open", bundle);

        sHP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sHP.edit();

        // Counts activity creations. The count gates the header ad card (3 or more), the first-run
        // tooltip (exactly 1) and the rating prompt (more than 5).
        ed.putInt("runsCount", sHP.getInt("runsCount", 0) + 1);
        ed.apply();

        // A missing "versionCode" reads as 1, so a fresh install enters this block. Once 17 is
        // stored, the block is skipped. For example, a stored 14 runs the month-table step, skips
        // the below-14 step and then stores 17.
        int appVersion = sHP.getInt("versionCode", 1);
        if (appVersion < 15) {
            DB db1;
            db1 = new DB(this);
            db1.open();
            // With existing records the month table is converted to GMT month keys. With none, the
            // About screen is opened instead.
            if (db1.getTotalRecordsCount() > 0) {
                db1.updateMonthTableToGMT();
            } else {
                startActivity(new Intent(this, AboutActivity.class));
            }
            // Stored versions below 14 also update hypotension records and reschedule every saved
            // reminder through updateReminders.
            if (appVersion < 14) {
                db1.updateHypotensionRecords();
                updateReminders();
            }
            db1.close();
            // Writing 17 keeps this block from running again. firstRun is also set to now here, on
            // upgrades as well as on fresh installs, and it starts the day count used for later
            // prompts.
            ed.putInt("versionCode", 17);
            ed.apply();
            ed.putLong("firstRun", Calendar.getInstance().getTimeInMillis());
            ed.apply();
        }
        // After this call groupCursor is non-null, which onDestroy relies on.
        LoadMeasurements();

        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");

        // The interstitial is loaded once here and reloaded in onAdClosed, so a fresh ad can be
        // ready the next time onActivityResult tries to show one.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        mAdView = findViewById(R.id.header_adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        // The header ad card is made visible only once an ad has loaded and the run count has
        // reached 3. Before that, the card stays as the layout declared it.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                CardView adCard = MainActivity.this.findViewById(R.id.adCard);
                if (sHP.getInt("runsCount", 0) >= 3)
                    adCard.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }


    /**
     * Reschedules an alarm for every stored reminder. Each reminder keeps its stored time of day
     * but is moved to today's date, and to tomorrow if that moment has already passed. The alarm
     * broadcasts to bptReminder with the reminder id as "rdrId". The id cast to int is also the
     * PendingIntent request code, so each reminder gets its own alarm and rescheduling the same id
     * replaces it.
     */
    void updateReminders() {
        DB db = new DB(this);
        db.open();
        Cursor rdrs = db.getAllReminders();
        int rdrs_id_ci = rdrs.getColumnIndex("_id");
        int rdrs_time_ci = rdrs.getColumnIndex("time");
        // The do-while reads a row before it tests moveToNext, so an empty cursor must be skipped
        // here.
        if (rdrs.getCount() > 0) {
            rdrs.moveToFirst();
            do {
                long id = rdrs.getLong(rdrs_id_ci);
                long time = rdrs.getLong(rdrs_time_ci);
                long curTime = System.currentTimeMillis();

                Calendar localTime = Calendar.getInstance();
                localTime.setTimeInMillis(time);
                Calendar calRef = Calendar.getInstance();
                calRef.setTimeInMillis(curTime);
                // Only year, month and day are overwritten, so the stored hour, minute and second
                // remain. For example, a stored 08:00 from an old date, evaluated at 10:30,
                // becomes today 08:00, which is past and so moves to tomorrow 08:00.
                localTime.set(calRef.get(Calendar.YEAR),calRef.get(Calendar.MONTH),calRef.get(Calendar.DAY_OF_MONTH));
                if (localTime.getTimeInMillis()<curTime) localTime.add(Calendar.DATE, 1);
                time = localTime.getTimeInMillis();

                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                Intent reminderIntent = new Intent(getApplicationContext(), bptReminder.class);
                reminderIntent.putExtra("rdrId", id);
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), (int) id, reminderIntent, 0);
                // Below Android M a plain exact alarm is set. From M on, setExactAndAllowWhileIdle
                // lets the alarm fire even while the device is in Doze idle mode.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    am.setExact(AlarmManager.RTC_WAKEUP, time, pi);

                } else {

                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
                }
            } while (rdrs.moveToNext());
        }
        rdrs.close();
        db.close();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open floating-button menu and only finishes the activity when the
        // menu is closed.
        if (fabMenuOpened) {
            hideOverlay();
        } else finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The previous values are kept so the list is rebuilt only when a display setting changed.
        // timesOfDay starts false in a new instance, so with the default "1" preference the first
        // resume triggers a second build after the one in onCreate.
        boolean tempTimesOfDay = timesOfDay;
        boolean tempTime24hours = time24hours;
        defaultValue = sHP.getBoolean("defValue", false);
        // Both display preferences default to "1", so both settings count as on until the user
        // saves something else.
        timesOfDay = sHP.getString("timeDisplayType", "1").equals("1");
        time24hours = sHP.getString("timeFormat", "1").equals("1");
        if (timesOfDay != tempTimesOfDay || time24hours != tempTime24hours) {
            LoadMeasurements();
        }
        DB db = new DB(this);
        db.open();
        // The tooltip on the add button appears on every resume during the first run while the
        // database is still empty.
        if (sHP.getInt("runsCount", 0) == 1 && db.getTotalRecordsCount() == 0) {
            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(R.id.fab)
                    .setPrimaryText(getResources().getString(R.string.fabTooltip1))
                    .setSecondaryText(getResources().getString(R.string.fabTooltip2))
                    .show();
        }
        db.close();
    }

    @Override
    protected void onDestroy() {
        // groupCursor is first assigned by LoadMeasurements in onCreate. Each rebuild closes and
        // replaces it, and the last one is closed here.
        groupCursor.close();
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_prefs) {
            Intent intent = new Intent(MainActivity.this, PrefsActivity.class);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("enter_settings", bundle);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // With the menu closed, the first tap opens it and swaps the main icon. With the menu
        // open, the same tap closes it and opens the measurement screen with request code 1.
        if (v.getId() == R.id.fab) {
            if (!fabMenuOpened) {
                overlay.setVisibility(View.VISIBLE);
                fab_medicine.show();
                fab_medicine.animate().translationY(0).alpha(1).setInterpolator(interpolator).setDuration(300).start();
                fab.setImageResource(R.drawable.ic_gauge_low_white_24dp);
                fabMenuOpened = true;
            } else {
                hideOverlay();
                Intent intent = new Intent(this, AddMeasureActivity.class);
                intent.putExtra("AddRec", true);
                intent.putExtra("useDefault", defaultValue);
                startActivityForResult(intent, 1);
            }
        }
        // The medicine button closes the menu and opens the medicine screen, also with request
        // code 1. onActivityResult tells the two apart by the returned "type" extra.
        if (v.getId() == R.id.fab_medicine) {
            hideOverlay();
            Intent intent = new Intent(this, AddMedicineActivity.class);
            intent.putExtra("AddRec", true);
            intent.putExtra("useDefault", defaultValue);
            startActivityForResult(intent, 1);
        }
        if (v.getId() == R.id.overlay) {
            hideOverlay();
        }
    }

    /**
     * Reverses what onClick does on open: it hides the overlay, slides the medicine button back
     * down by translationY and fades it out, restores the plus icon and clears fabMenuOpened.
     */
    void hideOverlay() {
        overlay.setVisibility(View.GONE);
        fab_medicine.animate().translationY(translationY).alpha(0f).setInterpolator(interpolator).setDuration(300).start();
        fab_medicine.hide();
        fab.setImageResource(R.drawable.ic_plus_white_24dp);
        fabMenuOpened = false;
    }

    void LoadMeasurements() {
        DB db;
        db = new DB(this);
        db.open();
        // The old month cursor is closed before it is replaced. The old adapter is discarded with
        // it, because a new adapter is built below.
        if (groupCursor != null) groupCursor.close();
        groupCursor = db.getMonthList();
        String[] groupFrom = new String[]{"month"};
        int[] groupTo = new int[]{R.id.tvMonthName};

        // массивы ключей столбцов для дочерних
        String[] childFrom = new String[]{
                "mdatetime",
                "systolic",
                "pulse",
                "side_id",
                "stage",
                "arrhythmia",
                "type",
                "type"};

        // массив идентификаторов элементов соответствия для дочерних элементов списка
        int[] childTo = new int[]{
                R.id.tvDate,
                R.id.tvMeasurement,
                R.id.tvPulse,
                R.id.tvPosition,
                R.id.ivStage,
                R.id.ivArrhytm,
                R.id.tvUnit1,
                R.id.tvUnit2
        };

        // создаем адаптер и настраиваем список
        sctAdapter = new MyAdapter(
                this,
                groupCursor,
                R.layout.group_item,
                groupFrom,
                groupTo,
                R.layout.item,
                childFrom,
                childTo);
        // childFrom and childTo are paired by position, so the two arrays must keep the same
        // length and order. "type" appears twice because both unit labels toggle on the record
        // type. MyViewBinder handles every child view id listed here as well as the month name.
        sctAdapter.setViewBinder(new MyViewBinder());

        LayoutInflater inflater = getLayoutInflater();
        // A footer is inflated on each call but attached only when the list has none, as the
        // existing comment says. Later inflations are simply dropped.
        View v = inflater.inflate(R.layout.footer, elvMainList, false);
        LinearLayout layout = v.findViewById(R.id.footer_layout);
        // the list is reloaded repeatedly; the footer is added only once
        if (elvMainList.getFooterViewsCount() == 0) {
            elvMainList.addFooterView(layout);
        }

        // After the new adapter is set, every group is expanded, so all months open fully. For
        // example, three stored months produce three expanded groups.
        elvMainList.setAdapter(sctAdapter);
        int groupCount = sctAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            elvMainList.expandGroup(i);
        }
        db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_button, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DB db;
        db = new DB(this);
        db.open();
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The returned "month" key is mapped to a month row id, which becomes the
                    // record's group in the list.
                    long monthId = db.getMonthId(data.getLongExtra("month", 0));
                    if (data.getIntExtra("type", 0) == 0) {
                        // addRec takes times_of_day as its third argument, right after the
                        // timestamp. updateRec below takes it after the arrhythmia value, so the
                        // two argument lists are not interchangeable.
                        db.addRec(0,
                                data.getLongExtra("mdatetime", 0),
                                data.getIntExtra("times_of_day", 0),
                                monthId,
                                data.getIntExtra("systolic", 0),
                                data.getIntExtra("diastolic", 0),
                                data.getIntExtra("stage", 0),
                                data.getIntExtra("pulse", 0),
                                data.getIntExtra("arrhytm", 0),
                                data.getIntExtra("side_id", 0),
                                data.getIntExtra("pos_id", 0),
                                "",
                                0,
                                0,
                                data.getStringExtra("comment"));
                        // attempt to send event to GA
                        Bundle bundle1 = new Bundle();
                        bundle1.putInt("stage", data.getIntExtra("stage", 0));
                        bundle1.putString("side", data.getStringExtra("side"));
                        mFirebaseAnalytics.logEvent("add_measurement", bundle1);

                    } else {
                        // A medicine record is type 1, with all measurement fields zeroed and the
                        // comment empty. The dose comes back under "dosage".
                        db.addRec(1,
                                data.getLongExtra("mdatetime", 0),
                                data.getIntExtra("times_of_day", 0),
                                monthId,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                data.getStringExtra("drug"),
                                data.getFloatExtra("dosage", 0),
                                data.getIntExtra("unit", 0),
                                "");
                        // attempt to send event to GA
                        Bundle bundle1 = new Bundle();
                        bundle1.putString("drug", data.getStringExtra("drug"));
                        mFirebaseAnalytics.logEvent("add_medicine", bundle1);
                    }
                    // If the month now holds exactly one record, that record created a new month
                    // group, which needs a full rebuild. Otherwise notifying the adapter refreshes
                    // the existing groups.
                    if (db.GetRecordsCountByMonth((int) monthId) == 1)
                        LoadMeasurements();
                    else sctAdapter.notifyDataSetChanged();

                    bptBackupAgent.requestBackup(this);


                    // A missing firstRun defaults to now, which gives a day count near 0. days is
                    // elapsed milliseconds divided by 86,400,000 as a float, so 6.5 days is enough
                    // for the rating prompt's "more than 5".
                    long firstRun = sHP.getLong("firstRun", Calendar.getInstance().getTimeInMillis());
                    float days = (Calendar.getInstance().getTimeInMillis() - firstRun) / (1000 * 60 * 60 * 24f);
                    int runsCount = sHP.getInt("runsCount", 1);

                    boolean likeRequested = sHP.getBoolean("likeRequested", false);
                    boolean groupInvited = sHP.getBoolean("groupInvited", false);

                    // After an added record at most one prompt follows, and the first matching
                    // branch wins. The order is: reminder offer, activation chart offer, rating
                    // prompt, group invite, one-time ads notice, interstitial ad. While the
                    // activation flag is unset, that branch ends the chain even when fewer than 2
                    // records exist and nothing is shown.
                    Cursor reminders = db.getAllReminders();
                    boolean noReminders = reminders.getCount() == 0;
                    reminders.close();
                    // A total of 1 means the record just added was the first one, and the reminder
                    // offer appears only if no reminder exists yet.
                    if (db.getTotalRecordsCount() == 1 && noReminders) {
                        LayoutInflater factory = LayoutInflater.from(this);
                        View dialogView = factory.inflate(R.layout.dlg_add_reminder, null);
                        final AlertDialog alertD = new AlertDialog.Builder(this).create();
                        ImageButton ibCancel = dialogView.findViewById(R.id.ib_cancel_rmndr);
                        ImageButton ibClose = dialogView.findViewById(R.id.ib_close_rmndr);
                        ImageButton ibAccept = dialogView.findViewById(R.id.ib_accept_rmndr);
                        ibClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertD.dismiss();
                            }
                        });
                        ibCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertD.dismiss();
                            }
                        });
                        ibAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertD.dismiss();
                                // Accepting opens the reminder editor as a new, active reminder
                                // set for every day of the week. Its result returns through
                                // request code 3.
                                Intent intent = new Intent(MainActivity.this, EditReminderActivity.class);
                                intent.putExtra("addRec", true);
                                intent.putExtra("recId", 0);
                                intent.putExtra("active", 1);
                                // The current moment with the hour set to 8 and the smaller fields
                                // zeroed gives today at 08:00 local time. This may already be
                                // past; case 3 then moves it forward a day.
                                Calendar localTime = Calendar.getInstance();
                                localTime.set(Calendar.HOUR_OF_DAY, 8);
                                localTime.set(Calendar.MINUTE, 0);
                                localTime.set(Calendar.SECOND, 0);
                                localTime.set(Calendar.MILLISECOND, 0);
                                intent.putExtra("time", localTime.getTimeInMillis());
                                intent.putExtra("type", 0);
                                intent.putExtra("name", "");
                                intent.putExtra("mo", 1);
                                intent.putExtra("tu", 1);
                                intent.putExtra("we", 1);
                                intent.putExtra("th", 1);
                                intent.putExtra("fr", 1);
                                intent.putExtra("sa", 1);
                                intent.putExtra("su", 1);
                                startActivityForResult(intent, 3);
                            }
                        });

                        alertD.setView(dialogView);
                        alertD.show();
                    } else if (!sHP.getBoolean("userActivared", false)) {
                        // The activation event and the chart offer happen once: the flag is stored
                        // before the dialog shows, and only after at least two records exist.
                        if (db.getTotalRecordsCount() >= 2) {
                            Bundle bundle = new Bundle();
                            mFirebaseAnalytics.logEvent("user_activation", bundle);

                            SharedPreferences.Editor ed = sHP.edit();
                            ed.putBoolean("userActivared", true);
                            ed.apply();

                            LayoutInflater factory = LayoutInflater.from(this);
                            View dialogView = factory.inflate(R.layout.dlg_show_chart, null);
                            final AlertDialog alertD = new AlertDialog.Builder(this).create();
                            ImageButton ibCancel = dialogView.findViewById(R.id.ib_cancel_chart);
                            ImageButton ibClose = dialogView.findViewById(R.id.ib_close_chart);
                            ImageButton ibAccept = dialogView.findViewById(R.id.ib_accept_chart);
                            ibClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertD.dismiss();
                                }
                            });
                            ibCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertD.dismiss();
                                }
                            });
                            ibAccept.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertD.dismiss();
                                    Intent intent_charts = new Intent(MainActivity.this, ViewChart2Activity.class);
                                    Bundle bundle_charts = new Bundle();
                                    mFirebaseAnalytics.logEvent("view_charts_from_onboarding", bundle_charts);
                                    startActivity(intent_charts);
                                }
                            });

                            alertD.setView(dialogView);
                            alertD.show();
                        }
                    } else if (days > 5 && runsCount > 5 && !likeRequested) {
                        // Each one-time flag is stored before its dialog opens, so dismissing the
                        // dialog still prevents the prompt from coming back.
                        SharedPreferences.Editor ed = sHP.edit();
                        ed.putBoolean("likeRequested", true);
                        ed.apply();
                        showInterviewDialog1();
                    } else if (days > 7 && runsCount > 10 && !groupInvited) {
                        SharedPreferences.Editor ed = sHP.edit();
                        ed.putBoolean("groupInvited", true);
                        ed.apply();

                        LayoutInflater factory = LayoutInflater.from(this);
                        View dialogView = factory.inflate(R.layout.dlg_social, null);
                        final AlertDialog alertD = new AlertDialog.Builder(this).create();
                        ImageButton ibCancel = dialogView.findViewById(R.id.ib_cancel_social);
                        ImageButton ibClose = dialogView.findViewById(R.id.ib_close_social);
                        ImageButton ibAccept = dialogView.findViewById(R.id.ib_accept_social);
                        ibClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertD.dismiss();
                            }
                        });
                        ibCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertD.dismiss();
                            }
                        });
                        ibAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertD.dismiss();
                                // The group page is chosen by the device language, with one page
                                // for "ru" and another for every other language.
                                if (Locale.getDefault().getLanguage().equals("ru")) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/example-group"));
                                    startActivity(browserIntent);
                                } else {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-group"));
                                    startActivity(browserIntent);
                                }
                                Bundle bundle = new Bundle();
                                mFirebaseAnalytics.logEvent("go_to_group_from_onboarding", bundle);
                            }
                        });

                        alertD.setView(dialogView);
                        alertD.show();
                    } else if (!sHP.getBoolean("weRunAdsShown", false)) {
                        LayoutInflater factory = LayoutInflater.from(this);
                        View dialogView = factory.inflate(R.layout.dlg_we_run_ads, null);
                        final AlertDialog alertD = new AlertDialog.Builder(this).create();
                        ImageButton ibClose = dialogView.findViewById(R.id.ib_close_ads);
                        ibClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertD.dismiss();
                            }
                        });
                        alertD.setView(dialogView);
                        alertD.show();
                        SharedPreferences.Editor ed = sHP.edit();
                        ed.putBoolean("weRunAdsShown", true);
                        ed.apply();
                    } else if (sHP.getBoolean("weRunAdsShown", false) && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // A delete always triggers a full rebuild, because removing a month's last
                    // record has to drop its group.
                    if (data.getBooleanExtra("delRec", false)) {
                        db.delRec(data.getIntExtra("recId", 0));
                        // attempt to send event to GA
                        Bundle bundle1 = new Bundle();
                        mFirebaseAnalytics.logEvent("delete_measurement", bundle1);
                        LoadMeasurements();
                    } else {
                        long monthId = db.getMonthId(data.getLongExtra("month", 0));
                        if (data.getIntExtra("type", 0) == 0) {
                            // The list is rebuilt when the old month was deleted or the record
                            // opened a new one; otherwise the existing groups are only refreshed.
                            if (db.updateRec(data.getIntExtra("recId", 0),
                                    0,
                                    data.getLongExtra("mdatetime", 0),
                                    monthId,
                                    data.getIntExtra("systolic", 0),
                                    data.getIntExtra("diastolic", 0),
                                    data.getIntExtra("stage", 0),
                                    data.getIntExtra("pulse", 0),
                                    data.getIntExtra("arrhytm", 0),
                                    data.getIntExtra("times_of_day", 0),
                                    data.getIntExtra("side_id", 0),
                                    data.getIntExtra("pos_id", 0),
                                    "",
                                    0,
                                    0,
                                    data.getStringExtra("comment"))
                                    || db.GetRecordsCountByMonth((int) monthId) == 1)
                                LoadMeasurements();
                            else {
                                sctAdapter.notifyDataSetChanged();
                            }
                            // attempt to send event to GA
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("stage", data.getIntExtra("stage", 0));
                            bundle1.putString("side", data.getStringExtra("side"));
                            mFirebaseAnalytics.logEvent("edit_measurement", bundle1);
                        } else {
                            if (db.updateRec(data.getIntExtra("recId", 0),
                                    1,
                                    data.getLongExtra("mdatetime", 0),
                                    monthId,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    data.getIntExtra("times_of_day", 0),
                                    0,
                                    0,
                                    data.getStringExtra("drug"),
                                    data.getFloatExtra("dosage", 0),
                                    data.getIntExtra("unit", 0),
                                    "")
                                    || db.GetRecordsCountByMonth((int) monthId) == 1)
                                LoadMeasurements();
                            else {
                                sctAdapter.notifyDataSetChanged();
                            }
                            // attempt to send event to GA
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("drug", data.getStringExtra("drug"));
                            mFirebaseAnalytics.logEvent("edit_medicine", bundle1);
                        }
                    }
                }
                // A backup is requested for any request-code-2 result, including a cancelled edit.
                bptBackupAgent.requestBackup(this);
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // The id returned for the new reminder doubles as the alarm request code and
                    // the "rdrId" extra, just as in updateReminders.
                    long id = db.addReminder(data.getIntExtra("active", 1),
                            data.getStringExtra("name"),
                            data.getLongExtra("time", 0),
                            data.getIntExtra("type", 0),
                            data.getIntExtra("mo", 1),
                            data.getIntExtra("tu", 1),
                            data.getIntExtra("we", 1),
                            data.getIntExtra("th", 1),
                            data.getIntExtra("fr", 1),
                            data.getIntExtra("sa", 1),
                            data.getIntExtra("su", 1));
                    // attempt to send event to GA
                    Bundle bundle1 = new Bundle();
                    mFirebaseAnalytics.logEvent("add_reminder_from_onboarding", bundle1);

                    long curTime = System.currentTimeMillis();
                    long time = data.getLongExtra("time",0);
                    // A time already past is pushed forward by exactly one day. For example, 08:00
                    // picked at 10:00 fires tomorrow at 08:00.
                    if (time<curTime){
                        Calendar localTime = Calendar.getInstance();
                        localTime.setTimeInMillis(time);
                        localTime.add(Calendar.DATE, 1);
                        time = localTime.getTimeInMillis();
                    }
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(MainActivity.this, bptReminder.class);
                    intent.putExtra("rdrId", id);
                    PendingIntent pi = PendingIntent.getBroadcast(MainActivity.this, (int) id, intent,0);
                    // configure the alarm to run once
                    am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
                    // This local variable reads the same default preferences as the sHP field.
                    SharedPreferences sHP = PreferenceManager.getDefaultSharedPreferences(this);
                    // The current zone offset is stored in milliseconds, for example 10,800,000
                    // for UTC+3.
                    int currentTimeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                    SharedPreferences.Editor ed = sHP.edit();
                    ed.putInt("timezone_offset", currentTimeZoneOffset);
                    ed.apply();
                }
                break;
        }
        db.close();
    }

    /**
     * Supplies the month groups' children. For each group, getChildrenCursor reads the group row's
     * _id and returns that month's records from a database it opens through the application
     * context.
     */
    private class MyAdapter extends SimpleCursorTreeAdapter {

        // конструктор
        MyAdapter(Context context, Cursor cursor, int groupLayout,
                  String[] groupFrom, int[] groupTo, int childLayout,
                  String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
                    childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // сформируем запрос дочерних элементов
            // для этого понадобится значение column _id
            int idColumn = groupCursor.getColumnIndex("_id");
            DB db;
            db = new DB(bptracker.getAppContext());
            db.open();

            return db.getRecordsByMonth(groupCursor.getInt(idColumn));
        }
    }

    /**
     * Formats child rows and the month header by view id. Records with type 0 are measurements,
     * and anything else is a medicine entry. Returning true means the view was set here, while
     * false leaves the view to the adapter's default binding.
     */
    private class MyViewBinder implements SimpleCursorTreeAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            Resources resources = getResources();

            int type_ci = cursor.getColumnIndex("type");
            switch (view.getId()) {
                case R.id.tvDate:
                    // The date uses the default locale's date format. It is followed by either a
                    // part-of-day name or a clock time. For example, with timesOfDay on and a
                    // times_of_day of 2, the text is the date, a comma and entry 2 of the
                    // times_of_day array. A value of 4 or more always shows the clock time.
                    String strDate = DateFormat.getDateInstance().format(cursor.getLong(columnIndex));
                    String time_pattern;
                    // The pattern follows the static time24hours, so 14:05 shows as "14:05" or as
                    // "2:05 PM".
                    if (time24hours) time_pattern = "HH:mm";
                    else time_pattern = "h:mm a";
                    SimpleDateFormat df = new SimpleDateFormat(time_pattern, Locale.getDefault());
                    String[] times_of_day = getResources().getStringArray(R.array.times_of_day);
                    int colIndex_toD = cursor.getColumnIndex("times_of_day");
                    if (timesOfDay && cursor.getInt(colIndex_toD) < 4)
                        strDate = strDate + ", " + times_of_day[cursor.getInt(colIndex_toD)];
                    else strDate = strDate + " " + df.format(cursor.getLong(columnIndex));
                    ((TextView) view).setText(strDate);
                    return true;
                case R.id.tvMonthName:
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                    // Month keys are midnight GMT on the 1st, so they are read in GMT.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String monthName = sdf.format(cursor.getLong(columnIndex));
                    ((TextView) view).setText(monthName);
                    return true;
                case R.id.tvMeasurement:
                    if (cursor.getInt(type_ci) == 0) {
                        int colIndex_diastolic = cursor.getColumnIndex("diastolic");
                        // The measurement resource string is filled with systolic first and then
                        // diastolic. For example, 120 and 80 go in that order.
                        String strM = String.format(resources.getString(R.string.measurement),
                                                    cursor.getInt(columnIndex),
                                                    cursor.getInt(colIndex_diastolic));
                        ((TextView) view).setText(strM);
                    } else {
                        int colIndex_drug = cursor.getColumnIndex("drug");
                        String strD = cursor.getString(colIndex_drug);
                        ((TextView) view).setText(strD);
                    }
                    return true;
                case R.id.tvPulse:
                    if (cursor.getInt(type_ci) == 0) {
                        ((TextView) view).setText(Integer.toString(cursor.getInt(columnIndex)));
                        // A row view recycled from a medicine row comes with the pulse hidden.
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                case R.id.tvPosition:
                    // side_id and position_id index directly into the arm and position string
                    // arrays, so stored values must stay inside those arrays' bounds.
                    if (cursor.getInt(type_ci) == 0) {
                        int colIndex_posId = cursor.getColumnIndex("position_id");
                        String[] arms = getResources().getStringArray(R.array.elv_arms);
                        String[] positions = getResources().getStringArray(R.array.elv_positions);
                        String strF = String.format(resources.getString(R.string.site_pos),
                                                    arms[cursor.getInt(columnIndex)],
                                                    positions[cursor.getInt(colIndex_posId)]);
                        ((TextView) view).setText(strF);
                    } else {
                        int colIndex_dosage = cursor.getColumnIndex("dosage");
                        int colIndex_unit_id = cursor.getColumnIndex("unit_id");
                        String[] units = getResources().getStringArray(R.array.spUnitEntries);
                        DecimalFormat df2 = new DecimalFormat("##.00");
                        // The dose is printed by float-to-string concatenation, so 2.5 shows as
                        // "2.5" and 10 as "10.0". The unit id indexes the unit entries array.
                        String strM = String.format(resources.getString(R.string.dose_unit),
                                                    cursor.getFloat(colIndex_dosage) + "",
                                                    units[cursor.getInt(colIndex_unit_id)]);
                        ((TextView) view).setText(strM);
                    }
                    return true;
                case R.id.ivStage:
                    if (cursor.getInt(type_ci) == 0) {
                        ImageView image = (ImageView) view;
                        // Stages 0 to 4 each get their own tint and face icon, while medicine rows
                        // always get a pill icon.
                        switch (cursor.getInt(columnIndex)) {
                            case 0:
                                image.setColorFilter(Color.rgb(12, 49, 216));
                                image.setImageResource(R.drawable.baseline_sentiment_dissatisfied_black_36);
                                break;
                            case 1:
                                image.setColorFilter(Color.rgb(51, 204, 0));
                                image.setImageResource(R.drawable.baseline_sentiment_very_satisfied_black_36);
                                break;
                            case 2:
                                image.setColorFilter(Color.rgb(187, 241, 37));
                                image.setImageResource(R.drawable.baseline_sentiment_satisfied_black_36);
                                break;
                            case 3:
                                image.setColorFilter(Color.rgb(250, 198, 10));
                                image.setImageResource(R.drawable.baseline_sentiment_dissatisfied_black_36);
                                break;
                            case 4:
                                image.setColorFilter(Color.rgb(255, 132, 0));
                                image.setImageResource(R.drawable.baseline_sentiment_very_dissatisfied_black_36);

                                break;
                        }
                    } else {
                        ImageView image = (ImageView) view;
                        image.setColorFilter(Color.rgb(255, 178, 178));
                        image.setImageResource(R.drawable.ic_pill_grey600_24dp);
                    }
                    return true;
                case R.id.ivArrhytm:
                    // Arrhythmia value 1 shows the marker. Any other value makes it INVISIBLE,
                    // which keeps its space in the row layout.
                    if (cursor.getInt(columnIndex) == 1) view.setVisibility(View.VISIBLE);
                    else view.setVisibility(View.INVISIBLE);
                    return true;
                // Both unit labels are bound to the type column and shown only for measurements
                // (type 0). INVISIBLE keeps the row width steady for medicine rows.
                case R.id.tvUnit1:
                    if (cursor.getInt(columnIndex) == 0) view.setVisibility(View.VISIBLE);
                    else view.setVisibility(View.INVISIBLE);
                    return true;
                case R.id.tvUnit2:
                    if (cursor.getInt(columnIndex) == 0) view.setVisibility(View.VISIBLE);
                    else view.setVisibility(View.INVISIBLE);
                    return true;
            }
            // Any view id not listed above is left to the adapter's default binding.
            return false;
        }
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * First step of the rating flow. Like leads to the store dialog, dislike leads to the feedback
     * email dialog, and close only dismisses.
     */
    private void showInterviewDialog1() {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dlg_rate_app, null);
        final AlertDialog alertD = new AlertDialog.Builder(this).create();
        ImageButton ibDislike = dialogView.findViewById(R.id.ib_dislike);
        ImageButton ibLike = dialogView.findViewById(R.id.ib_like);
        ImageButton ibClose = dialogView.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        ibDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
                showInterviewDialog3();
            }
        });
        ibLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
                showInterviewDialog2();
            }
        });

        alertD.setView(dialogView);
        alertD.show();
    }

    private void showInterviewDialog2() {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dlg_go_playmarket, null);
        final AlertDialog alertD = new AlertDialog.Builder(this).create();
        ImageButton ibCancel = dialogView.findViewById(R.id.ib_cancel_play);
        ImageButton ibClose = dialogView.findViewById(R.id.ib_close_play);
        ImageButton ibAccept = dialogView.findViewById(R.id.ib_accept_play);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        ibAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
                // The store app is tried first through a market URI. If no activity can handle it,
                // ActivityNotFoundException falls back to the store's web page for the same
                // package.
                Uri uri = Uri.parse("market://details?id=" + bptracker.getAppContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store out of this app's back stack, and MULTIPLE_TASK with
                // NEW_DOCUMENT opens it in a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + bptracker.getAppContext().getPackageName())));
                }
            }
        });

        alertD.setView(dialogView);
        alertD.show();
    }

    private void showInterviewDialog3() {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dlg_send_email, null);
        final AlertDialog alertD = new AlertDialog.Builder(this).create();
        ImageButton ibCancel = dialogView.findViewById(R.id.ib_cancel_email);
        ImageButton ibClose = dialogView.findViewById(R.id.ib_close_email);
        ImageButton ibAccept = dialogView.findViewById(R.id.ib_accept_email);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        ibAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject
                // line is the app's version string resource.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", "feedback@example.com", null));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, bptracker.getAppContext().getResources().getString(R.string.version));
                startActivity(Intent.createChooser(mailIntent, bptracker.getAppContext().getResources().getString(R.string.chooser_title)));
            }
        });

        alertD.setView(dialogView);
        alertD.show();
    }
}
