/*
 * Lists stored reminders and sends adds, edits and deletes through an editor screen, then writes
 * each result to the database and to the alarm service. LoadReminders fills the list from a
 * database cursor, and RemViewBinder turns each row's active flag, time, message and day flags
 * into an icon and text. Tapping a row or the add button starts the editor for a result with
 * request code 2 or 1. onActivityResult uses that code to add, update or delete the row, schedule
 * or cancel an exact alarm keyed by the row id, save the current time-zone offset to default
 * preferences and reload the list. A bottom bar switches to the other main screens.
 */
package com.solmerix.bptracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class RemindersActivity extends AppCompatActivity {

    /**
     * Context the row binder uses to load drawables; it is this activity itself.
     */
    Context ActivityCtxt = this;
    /**
     * Cursor the list currently shows. LoadReminders closes the previous one before replacing it,
     * and onDestroy closes the last one.
     */
    Cursor listCursor;
    SimpleCursorAdapter scAdapter;
    ListView rem_lvRmndrs;
    FloatingActionButton reminders_fab;

    /**
     * Clock style read from the launching intent's time24hours extra, true if absent. The binder
     * picks HH:mm or hh:mm a from it, and row taps pass it on to the editor.
     */
    boolean time24hours;

    /**
     * Assigned near the end of onCreate; the listeners that use it only run on later user input.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);

        //find the toolbar element
        Toolbar myToolbar = findViewById(R.id.toolbar);
        //set up custom toolbar
        setSupportActionBar(myToolbar);

        BottomNavigationView navigation = findViewById(R.id.notifsbar);
        Menu bottommenu = navigation.getMenu();
        // Index 4 is the fifth bar item, checked to mark this screen as current.
        MenuItem menuItem = bottommenu.getItem(4);
        menuItem.setChecked(true);
        // Each screen case logs an analytics event, opens its screen without a transition
        // animation and finishes this one, so the screens replace each other instead of stacking.
        // The main item only finishes, which returns to the screen beneath.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.nav_main:
                                finish();
                                break;
                            case R.id.nav_charts:
                                Intent intent = new Intent(RemindersActivity.this, ViewChart2Activity.class);
                                // Sample event: view_charts
                                Bundle bundle = new Bundle();
                                mFirebaseAnalytics.logEvent("view_charts", bundle);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                                break;
                            case R.id.nav_stats:
                                Intent intentStats = new Intent(RemindersActivity.this, ViewStats2Activity.class);

                                // Sample event: view_stats
                                Bundle bundleS = new Bundle();
                                mFirebaseAnalytics.logEvent("view_stats", bundleS);

                                startActivity(intentStats);

                                overridePendingTransition(0,0);
                                finish();
                                break;
                            case R.id.nav_export:
                                Intent intentExp = new Intent(RemindersActivity.this, ExportDataActivity.class);
                                // Sample event: export_data
                                Bundle bundleE = new Bundle();
                                mFirebaseAnalytics.logEvent("export_data", bundleE);
                                startActivity(intentExp);
                                overridePendingTransition(0,0);
                                finish();
                            default:
                                break;

                        }

                        // Returning false tells the bar not to show the tapped item as selected,
                        // so item 4 stays checked while this screen is visible.
                        return false;
                    }
                });

        rem_lvRmndrs = findViewById(R.id.rem_lvRmndrs);
        // Must come after the list view lookup, because LoadReminders sets the adapter on that
        // view.
        LoadReminders();

        // The id argument is the row id that the cursor adapter takes from the _id column. The
        // full row is read again from the database and copied into extras, so the editor starts
        // with the stored values.
        rem_lvRmndrs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(RemindersActivity.this, EditReminderActivity.class);

                DB db = new DB(bptracker.getAppContext());
                db.open();

                Cursor rec = db.getReminderById(id);

                int colActive = rec.getColumnIndex("active");
                int colMsg = rec.getColumnIndex("name");
                int colTime = rec.getColumnIndex("time");
                int colType = rec.getColumnIndex("type");
                int colMon = rec.getColumnIndex("mo");
                int colTue = rec.getColumnIndex("tu");
                int colWed = rec.getColumnIndex("we");
                int colThu = rec.getColumnIndex("th");
                int colFri = rec.getColumnIndex("fr");
                int colSun = rec.getColumnIndex("su");
                int colSat = rec.getColumnIndex("sa");

                // The cursor must be moved onto the first row before any get call; with no
                // matching row the reads below would throw.
                rec.moveToFirst();

                intent.putExtra("time24hours", time24hours);
                // addRec false marks an edit. recId comes back in the result so onActivityResult
                // knows which row to update or delete.
                intent.putExtra("addRec", false);

                intent.putExtra("recId", id);

                intent.putExtra("active", rec.getInt(colActive));
                intent.putExtra("name", rec.getString(colMsg));
                intent.putExtra("time", rec.getLong(colTime));
                intent.putExtra("type", rec.getInt(colType));
                intent.putExtra("mo", rec.getInt(colMon));
                intent.putExtra("tu", rec.getInt(colTue));
                intent.putExtra("we", rec.getInt(colWed));
                intent.putExtra("th", rec.getInt(colThu));
                intent.putExtra("fr", rec.getInt(colFri));
                intent.putExtra("sa", rec.getInt(colSat));
                intent.putExtra("su", rec.getInt(colSun));

                // All values are already copied into the intent, so the editor needs no open
                // cursor.
                rec.close();
                db.close();

                // Request code 2 sends the result to the edit/delete branch of onActivityResult.
                startActivityForResult(intent, 2);
            }
        });

        reminders_fab = findViewById(R.id.reminders_fab);

        reminders_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new reminder starts active, at the current moment, with every day flag
                // cleared, which the list shows as once. recId is 0 because addReminder only
                // assigns the row id later.
                Intent intent = new Intent(RemindersActivity.this, EditReminderActivity.class);
                long currTime = System.currentTimeMillis();
                intent.putExtra("addRec", true);
                intent.putExtra("recId", 0);
                intent.putExtra("active", 1);
                intent.putExtra("time", currTime);
                intent.putExtra("type", 0);
                intent.putExtra("name", "");
                intent.putExtra("mo", 0);
                intent.putExtra("tu", 0);
                intent.putExtra("we", 0);
                intent.putExtra("th", 0);
                intent.putExtra("fr", 0);
                intent.putExtra("sa", 0);
                intent.putExtra("su", 0);

                // Request code 1 sends the result to the add branch of onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        Intent intent = getIntent();
        // Read after LoadReminders; the binder only reads the flag when rows are drawn, which is
        // after onCreate returns.
        time24hours = intent.getBooleanExtra("time24hours", true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // getPreferences keeps this flag in a file private to this activity, separate from the
        // default preferences that hold the time-zone offset.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // The tooltip pointing at the add button shows only while the flag is missing or true. The
        // flag is then stored as false, so later launches skip it.
        if (prefs.getBoolean("rmndrsFirstRun", true)) {
            new MaterialTapTargetPrompt.Builder(RemindersActivity.this)
                    .setTarget(R.id.reminders_fab)
                    .setPrimaryText(getResources().getString(R.string.rmndrs_fabTooltip1))
                    .show();

            edit.putBoolean("rmndrsFirstRun", false);
        }

        // On first run this writes the false flag asynchronously; on later runs there is nothing
        // to write.
        edit.apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the exit animation, matching the zero transitions used when the bottom bar
        // switches screens.
        overridePendingTransition(0,0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a new adapter from a fresh cursor each time it runs. It is called once at creation
     * and again after every editor result.
     */
    void LoadReminders() {
        DB db = new DB(this);
        db.open();
        if (listCursor != null) listCursor.close();
        listCursor = db.getAllReminders();

        // Each column binds to the view at the same index. The mo column feeds the days view, and
        // the binder reads the other day columns itself.
        String[] cols = new String[]{
                "active",
                "time",
                "name",
                "mo"
        };
        int[] viewIds = new int[]{
                R.id.rdritem_ivIcon,
                R.id.rdritem_tvTime,
                R.id.rdritem_tvMsg,
                R.id.rdritem_tvDays
        };
        // Flags 0 turn off automatic requery, so changes reach the list only through the next
        // LoadReminders call.
        scAdapter = new SimpleCursorAdapter(this, R.layout.reminder_item, listCursor, cols, viewIds, 0);

        // The binder replaces the default text binding for all four views.
        scAdapter.setViewBinder(new RemViewBinder());
        rem_lvRmndrs.setAdapter(scAdapter);
        db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the settings item acts. Returning true for any item marks the selection as handled.
        if(item.getItemId() == R.id.nav_prefs) {
            Intent intent = new Intent(RemindersActivity.this, PrefsActivity.class);
            // Sample event: enter_settings
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("enter_settings", bundle);
            startActivity(intent);
        }
        return true;

    }

    /**
     * Fills one list row field by field. The adapter calls setViewValue once for each mapped view
     * with the matching column index, and a true return means the view is already filled.
     */
    private class RemViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int colIndex) {

            String res;

            switch (view.getId()) {
            case R.id.rdritem_tvTime:
                // Times are stored as epoch milliseconds and shown in the device's time zone and
                // locale; for example 14:05 shows as 14:05 or 02:05 PM.
                String timeFmt;
                if (time24hours)
                    timeFmt = "HH:mm";
                else
                    timeFmt = "hh:mm a";

                SimpleDateFormat sdf = new SimpleDateFormat(timeFmt, Locale.getDefault());
                res = sdf.format(cursor.getLong(colIndex));

                ((TextView) view).setText(res);

                return true;

            case R.id.rdritem_ivIcon:
                // An active value of 1 shows the alarm-on icon; any other value shows alarm-off.
                if (cursor.getInt(colIndex) == 1) {
                    ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(ActivityCtxt, R.drawable.ic_alarm_on_black_36dp));
                } else {
                    ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(ActivityCtxt, R.drawable.ic_alarm_off_black_36dp));

                }
                return true;

            case R.id.rdritem_tvMsg:
                ((TextView) view).setText(cursor.getString(colIndex));
                return true;

            case R.id.rdritem_tvDays:
                // colIndex points at the Monday column; the other days are looked up here
                int colTue = cursor.getColumnIndex("tu");
                int colWed = cursor.getColumnIndex("we");
                int colThu = cursor.getColumnIndex("th");
                int colFri = cursor.getColumnIndex("fr");
                int colSun = cursor.getColumnIndex("su");
                int colSat = cursor.getColumnIndex("sa");

                res = "";

                // When all seven flags are zero there is no repeat day, and the once string is
                // shown.
                if ((cursor.getInt(colIndex) == 0)
                        && (cursor.getInt(colTue) == 0)
                        && (cursor.getInt(colWed) == 0)
                        && (cursor.getInt(colThu) == 0)
                        && (cursor.getInt(colFri) == 0)
                        && (cursor.getInt(colSat) == 0)
                        && (cursor.getInt(colSun) == 0)) {
                    res = bptracker.getAppContext().getResources().getString(R.string.once);
                }

                else {
                    // Set days are appended Monday to Sunday, with ", " only between entries. For
                    // example, with mo, we and su set the text is rem_mo + ", " + rem_we + ", " +
                    // rem_su.
                    if (cursor.getInt(colIndex) == 1) {
                        res = bptracker.getAppContext().getResources().getString(R.string.rem_mo);

                    }
                    if (cursor.getInt(colTue) == 1) {
                        if (res.equals(""))
                            res = bptracker.getAppContext().getResources().getString(R.string.rem_tu);
                        else
                            res = res + ", " + bptracker.getAppContext().getResources().getString(R.string.rem_tu);
                    }
                    if (cursor.getInt(colWed) == 1) {
                        if (res.equals(""))
                            res = bptracker.getAppContext().getResources().getString(R.string.rem_we);
                        else
                            res = res + ", " + bptracker.getAppContext().getResources().getString(R.string.rem_we);
                    }
                    if (cursor.getInt(colThu) == 1) {
                        if (res.equals(""))
                            res = bptracker.getAppContext().getResources().getString(R.string.rem_th);
                        else
                            res = res + ", " + bptracker.getAppContext().getResources().getString(R.string.rem_th);
                    }
                    if (cursor.getInt(colFri) == 1) {
                        if (res.equals(""))
                            res = bptracker.getAppContext().getResources().getString(R.string.rem_fr);
                        else
                            res = res + ", " + bptracker.getAppContext().getResources().getString(R.string.rem_fr);
                    }
                    if (cursor.getInt(colSat) == 1) {
                        if (res.equals(""))
                            res = bptracker.getAppContext().getResources().getString(R.string.rem_sa);
                        else
                            res = res + ", " + bptracker.getAppContext().getResources().getString(R.string.rem_sa);
                    }
                    if (cursor.getInt(colSun) == 1) {
                        if (res.equals(""))
                            res = bptracker.getAppContext().getResources().getString(R.string.rem_su);
                        else
                            res = res + ", " + bptracker.getAppContext().getResources().getString(R.string.rem_su);
                    }
                }

                ((TextView) view).setText(res);

                return true;
            }
            // Any other view falls back to the adapter's own binding.
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DB db = new DB(this);
        db.open();

        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                // addReminder returns the new row id. That id also becomes the alarm's request
                // code and its rdrId extra.
                long id  = db.addReminder(
                        data.getIntExtra("active", 1),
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

                // Sample event: add_reminder
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("add_reminder", bundle);

                long currTime = System.currentTimeMillis();
                long dailyTime = data.getLongExtra("time", 0);

                // The editor's time keeps its own date, and if that moment has passed it is moved
                // forward one day, once. For example, 08:00 today chosen at 09:00 becomes 08:00
                // tomorrow.
                if (dailyTime < currTime) {
                    Calendar dailyCal = Calendar.getInstance();
                    dailyCal.setTimeInMillis(dailyTime);
                    dailyCal.add(Calendar.DATE, 1);
                    dailyTime = dailyCal.getTimeInMillis();
                }
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                Intent intentReminder = new Intent(getApplicationContext(), bptReminder.class);

                intentReminder.putExtra("rdrId", id);

                // The request code (the row id cast to int) and the receiver class identify this
                // alarm. Extras take no part in PendingIntent matching, so the edit and delete
                // branches rebuild the same pair to reach it.
                PendingIntent oneTimeIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) id, intentReminder, 0);

                // Below Android M setExact is used; from M on, setExactAndAllowWhileIdle lets the
                // alarm fire while the device is idle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, dailyTime, oneTimeIntent);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dailyTime, oneTimeIntent);
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                TimeZone tz = TimeZone.getDefault();
                // The zone offset at scheduling time, in milliseconds, is saved so
                // TimeChangeReceiver can shift stored times when the zone changes.
                int offset = tz.getOffset(System.currentTimeMillis());

                prefs.edit().putInt("timezone_offset", offset).apply();

            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {

                // The editor sets delRec to ask for deletion; without it the result is an update.
                if (data.getBooleanExtra("delRec", false)) {
                    db.delReminder(data.getLongExtra("recId", 0));

                    // Sample event: delete_reminder
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("delete_reminder", bundle);

                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    Intent intentReminder = new Intent(getApplicationContext(), bptReminder.class);
                    intentReminder.putExtra("rdrId", data.getLongExtra("recId", 0));

                    PendingIntent oneTimeIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) data.getLongExtra("recId", 0), intentReminder, 0);
                    // Cancelling with the same request code and receiver removes the alarm set for
                    // this row.
                    alarmManager.cancel(oneTimeIntent);

                } else {

                    db.updateReminder(data.getLongExtra("recId", 0),
                            data.getIntExtra("active", 1),
                            data.getStringExtra("name"),
                            data.getLongExtra("time", 0),
                            data.getIntExtra("type", 0),
                            data.getIntExtra("mo", 0),
                            data.getIntExtra("tu", 0),
                            data.getIntExtra("we", 0),
                            data.getIntExtra("th", 0),
                            data.getIntExtra("fr", 0),
                            data.getIntExtra("sa", 0),
                            data.getIntExtra("su", 0));

                    // Sample event: edit_reminder
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent("edit_reminder", bundle);

                    long currTime = System.currentTimeMillis();
                    long dailyTime = data.getLongExtra("time", 0);

                    // Unlike the add branch, the date is replaced with today's before the past
                    // check, so only the time of day is kept. For example, a time picked last week
                    // at 07:30 becomes 07:30 today, or 07:30 tomorrow if that has passed.
                    Calendar dailyCal = Calendar.getInstance();

                    // Set to selected time
                    dailyCal.setTimeInMillis(dailyTime);

                    Calendar nowCal = Calendar.getInstance();
                    nowCal.setTimeInMillis(currTime);

                    // Set to today's date
                    dailyCal.set(nowCal.get(Calendar.YEAR),
                            nowCal.get(Calendar.MONTH),
                            nowCal.get(Calendar.DATE));

                    if (dailyCal.getTimeInMillis() < currTime) {

                        dailyCal.add(Calendar.DATE,1);
                    }

                    dailyTime = dailyCal.getTimeInMillis();

                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                    Intent intentReminder = new Intent(getApplicationContext(), bptReminder.class);
                    intentReminder.putExtra("rdrId", data.getLongExtra("recId", 0));

                    PendingIntent oneTimeIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) data.getLongExtra("recId", 0), intentReminder, 0);
                    // Any alarm already set for this row is cancelled before the new one is set.
                    alarmManager.cancel(oneTimeIntent);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, dailyTime, oneTimeIntent);
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dailyTime, oneTimeIntent);
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                    TimeZone tz = TimeZone.getDefault();
                    int offset = tz.getOffset(System.currentTimeMillis());

                    prefs.edit().putInt("timezone_offset", offset).apply();
                }
            }
        }
        db.close();
        // Runs after the database is closed and rebuilds the list so it shows the change.
        LoadReminders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor that LoadReminders last gave the list.
        listCursor.close();
    }
}
