/*
 * Checks, under Robolectric, how settings change the main and editor screens, the order in which
 * prompts appear after each added measurement, the upgrade steps run at start for an older stored
 * versionCode, the opening of old database files, and backup requests. Each test first prepares
 * state through the default SharedPreferences or DB, then builds MainActivity or another screen
 * and reads its views, started intents, dialogs and scheduled alarms. Helpers such as
 * addMeasurement and promptAfterAdd replay a full add round trip, so prompt tests depend on how
 * many adds came before. oldInstall moves the default time zone, which restoreZone puts back after
 * every test.
 */
package com.solmerix.bptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsPromptsUpgradesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Captured when the test instance is built, before oldInstall switches the default zone to
     * GMT+03:00, so restoreZone can return later tests to the runner's zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * A fresh DB on the test application, already opened; callers that close it do so themselves.
     */
    private static DB openDb() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /**
     * Builds the child view of group 0, child 0 straight from the adapter with no recycled view,
     * and reads its tvDate text through MainActivityTest.text.
     */
    private static String firstRowDate(MainActivity main) {
        ExpandableListView list = main.findViewById(R.id.elvMainList);
        return MainActivityTest.text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.tvDate);
    }

    @Test
    public void settingsScreenHoldsFourSettingsThatChangeTheScreens() {
        DB db = openDb();
        // One measurement at 14:05 on 10 March 2026, five minutes past the hour, so the clock
        // format below can be told apart from the editor's 2:00 PM.
        db.addRec(0, TestData.at(2026, 3, 10, 14) + 5 * 60000, 1, db.getMonthId(TestData.monthKey(TestData.at(2026, 3, 10, 14))),
                120, 80, 2, 60, 0, 0, 0, "", 0, 0, "");
        db.close();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With default preferences the date line ends with the time-of-day word, Afternoon here.
        assertTrue(firstRowDate(main), firstRowDate(main).endsWith(", Afternoon"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_prefs));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
        PrefsActivity prefsActivity = Robolectric.buildActivity(PrefsActivity.class, settings).setup().get();
        assertEquals(4, prefsActivity.getPreferenceScreen().getPreferenceCount());

        prefs.edit().putString("timeDisplayType", "2").putString("timeFormat", "2").commit();
        // The screen is expected to pick up the new preferences on resume; without the pause and
        // resume the row would keep its old text.
        controller.pause().resume();
        assertTrue(firstRowDate(main), firstRowDate(main).endsWith(" 2:05 PM"));
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bar))
                .setSelectedItemId(R.id.nav_notifs);
        // The default passed to getBooleanExtra is true, so the assertion only passes if the
        // screen put the extra as false.
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("time24hours", true));
        Intent edit = new Intent().putExtra("AddRec", false).putExtra("mdatetime", TestData.at(2026, 3, 10, 14));
        AddMeasureActivity editor = Robolectric.buildActivity(AddMeasureActivity.class, edit).setup().get();
        assertEquals("2:00 PM", ((android.widget.TextView) editor.findViewById(R.id.tvTime)).getText().toString());
    }

    /**
     * Runs one full add round trip: the second fab click is the one whose started-for-result
     * intent is taken. The editor is saved with am_fab, its result is handed back to main through
     * receiveResult, and the main looper is idled so work posted by main, such as a prompt dialog,
     * runs before the caller looks.
     */
    private static void addMeasurement(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AddMeasureActivity editor = Robolectric.buildActivity(AddMeasureActivity.class, started.intent).setup().get();
        editor.findViewById(R.id.am_fab).performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The prompt shown by the last add, or null when the add showed none. */
    private static Dialog promptAfterAdd(MainActivity main) {
        // Compares dialogs by identity: if the add shows no new dialog, the latest one is still
        // the earlier one and null is returned.
        Dialog before = ShadowDialog.getLatestDialog();
        addMeasurement(main);
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : after;
    }

    /**
     * Sets firstRun to days whole days plus one minute before now, so the elapsed time is past the
     * day count when main reads it; days 6 gives 518,460,000 ms back. The long literal keeps the
     * product from overflowing int.
     */
    private void dayAndRuns(int days, int runs) {
        prefs.edit().putLong("firstRun", System.currentTimeMillis() - days * 86400000L - 60000)
                .putInt("runsCount", runs).commit();
    }

    /**
     * Fresh install: the first three adds show the reminder, chart and ads prompts in that order
     * and the fourth shows none. After 6 days and 6 runs the like prompt appears once, and after 8
     * days and 11 runs the social prompt appears once.
     */
    @Test
    public void promptsComeEachOnceInTheirTurn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(promptAfterAdd(main).findViewById(R.id.ib_accept_rmndr));
        assertNotNull(promptAfterAdd(main).findViewById(R.id.ib_accept_chart));
        assertNotNull(promptAfterAdd(main).findViewById(R.id.ib_close_ads));
        assertNull(promptAfterAdd(main));
        dayAndRuns(6, 6);
        assertNotNull(promptAfterAdd(main).findViewById(R.id.ib_like));
        assertNull(promptAfterAdd(main));
        dayAndRuns(8, 11);
        assertNotNull(promptAfterAdd(main).findViewById(R.id.ib_accept_social));
        assertNull(promptAfterAdd(main));
        // The interstitial is not loaded here (no ad server), so it is not shown either.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Drains every started activity; only the editors opened by the adds and the about
            // screen may appear.
            assertTrue(i.getComponent().getClassName().endsWith("AddMeasureActivity")
                    || i.getComponent().getClassName().endsWith("AboutActivity"));
        }
        assertEquals(View.GONE, main.findViewById(R.id.adCard).getVisibility());
    }

    @Test
    public void reminderOfferStoresAndArmsTheReminder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activity started during setup, if any, so the next read is the one the
        // reminder offer starts.
        shadowOf(main).getNextStartedActivity();
        promptAfterAdd(main).findViewById(R.id.ib_accept_rmndr).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 3 marks the reminder editor's result for main.
        assertEquals(3, started.requestCode);
        EditReminderActivity editor = Robolectric.buildActivity(EditReminderActivity.class, started.intent).setup().get();
        editor.findViewById(R.id.er_fab).performClick();
        // Passes the editor's result back to main, which is expected to store the reminder and arm
        // its alarm.
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Cursor rdr = openDb().getAllReminders();
        assertEquals(1, rdr.getCount());
        rdr.moveToFirst();
        long id = rdr.getLong(rdr.getColumnIndex("_id"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // The alarm's PendingIntent uses the reminder's _id as its request code, which ties the
        // alarm to its row.
        assertEquals(id, shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getRequestCode());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(am).getScheduledAlarms().get(0).getTriggerAtMs());
        // The default reminder time set by the editor is expected to be 08 local hours.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void chartOfferRatingAndFeedbackLeadWhereTheySay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        // The first add shows the reminder prompt, which is left unanswered so the second add
        // shows the chart prompt.
        promptAfterAdd(main);
        promptAfterAdd(main).findViewById(R.id.ib_accept_chart).performClick();
        assertEquals(ViewChart2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        promptAfterAdd(main);

        dayAndRuns(6, 6);
        promptAfterAdd(main).findViewById(R.id.ib_like).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_accept_play).performClick();
        assertEquals("market://details?id=com.solmerix.bptracker",
                shadowOf(main).getNextStartedActivity().getData().toString());

        // Clearing likeRequested lets the like prompt appear again on the next add, so the dislike
        // path can be followed too.
        prefs.edit().putBoolean("likeRequested", false).commit();
        promptAfterAdd(main).findViewById(R.id.ib_dislike).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_accept_email).performClick();
        // Feedback is sent through a chooser that wraps a SENDTO intent with a mailto address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    /** Months stored the old way: local midnight of the 1st, or any moment of the month. */
    private long[] oldInstall(int versionCode) {
        // At GMT+03:00 local midnight of the 1st falls on the previous day in GMT, so month keys
        // made from local times differ from the GMT keys the upgrade is expected to use.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        DB db = openDb();
        // March gets two month rows, one keyed by local midnight of the 1st and one by a mid-month
        // moment; May gets one.
        long marchOld = db.getMonthId(TestData.at(2026, 3, 1, 0));
        long marchOther = db.getMonthId(TestData.at(2026, 3, 15, 12));
        long mayOld = db.getMonthId(TestData.at(2026, 5, 1, 0));
        // 85/70 stored as stage 1 is the record that the version-13 upgrade is expected to
        // restage.
        db.addRec(0, TestData.at(2026, 3, 2, 8), 0, marchOld, 85, 70, 1, 60, 0, 0, 0, "", 0, 0, "");
        db.addRec(0, TestData.at(2026, 3, 20, 8), 0, marchOther, 120, 75, 1, 60, 0, 0, 0, "", 0, 0, "");
        db.addRec(0, TestData.at(2026, 5, 3, 8), 0, mayOld, 130, 85, 2, 60, 0, 0, 0, "", 0, 0, "");
        long rdr = db.addReminder(1, "m", TestData.at(2026, 3, 1, 8), 0, 1, 1, 1, 1, 1, 1, 1);
        db.close();
        prefs.edit().putInt("versionCode", versionCode).commit();
        // Index 0 is the March row keyed the old way, index 1 the reminder's id.
        return new long[] {marchOld, rdr};
    }

    private static int stageOfFirstRecord() {
        // Reads the first row returned for all times from 0 to Long.MAX_VALUE.
        Cursor c = openDb().getRecordsWithAllColumnsBetweenTwoDates(0, Long.MAX_VALUE);
        c.moveToFirst();
        return c.getInt(c.getColumnIndex("stage"));
    }

    /**
     * From version 14 no screen is started, the two March rows become one keyed by the GMT month
     * key that keeps the old March id, and March's two records fall in list group 1. Stages and
     * alarms stay as they were, and versionCode is then 17.
     */
    @Test
    public void versionBelow15MovesMonthsToGmtKeysAndMergesThem() {
        long marchOld = oldInstall(14)[0];
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        Cursor months = openDb().getMonthList();
        assertEquals(2, months.getCount());
        months.moveToLast();
        assertEquals(marchOld, months.getLong(0));
        assertEquals(TestData.monthKey(TestData.at(2026, 3, 1, 0)), months.getLong(1));
        ExpandableListView list = main.findViewById(R.id.elvMainList);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(1, stageOfFirstRecord());
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(17, prefs.getInt("versionCode", 0));
    }

    /**
     * From version 13 the 85/70 record moves to stage 0 and the stored reminder gets one alarm,
     * with its id as request code.
     */
    @Test
    public void versionBelow14AlsoRestagesHypotensionAndArmsReminders() {
        long rdr = oldInstall(13)[1];
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, openDb().getMonthList().getCount());
        assertEquals(0, stageOfFirstRecord());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(rdr, shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getRequestCode());
    }

    /** A database file as version 1 or 3 of the app left it. */
    private void oldDatabase(int version) {
        // Writes the raw schema straight through SQLiteDatabase, bypassing DB, so DB later finds a
        // file at an old user_version.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB.DB_NAME), null);
        // Versions 2 and up also carry arrhythmia and times_of_day; version 1 has neither.
        String extra = version >= 2 ? ", arrhythmia integer, times_of_day integer" : "";
        old.execSQL("create table bptable (_id integer primary key autoincrement, mdatetime integer, "
                + "month_id integer, systolic integer, diastolic integer, stage integer, pulse integer, "
                + "side_id integer, position_id integer, comment text" + extra + ");");
        old.execSQL("create table months (_id integer primary key autoincrement, month integer);");
        old.execSQL("create table reminders (_id integer primary key autoincrement, active numeric, "
                + "name text, time integer, type integer, mo numeric, tu numeric, we numeric, "
                + "th numeric, fr numeric, sa numeric, su numeric);");
        // One month row with id 1, referenced by the single record below.
        old.execSQL("insert into months (month) values (?)", new Object[] {1000L});
        old.execSQL("insert into bptable (mdatetime, month_id, systolic, diastolic, stage, pulse, side_id, "
                + "position_id, comment" + (version >= 2 ? ", times_of_day" : "") + ") values (?, 1, 125, 82, 2, 70, 1, 0, 'old'"
                + (version >= 2 ? ", 1" : "") + ")", new Object[] {5000L});
        // The stored version is what DB's open path compares against to decide which upgrade steps
        // to run.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void olderDatabaseFilesOpenAtVersion5WithTheirRowsKept() {
        for (int version : new int[] {1, 3}) {
            // Deletes the file so each pass starts from that version's raw schema.
            app.deleteDatabase(DB.DB_NAME);
            oldDatabase(version);
            DB db = openDb();
            Cursor c = db.getRecordsWithAllColumnsBetweenTwoDates(0, Long.MAX_VALUE);
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(125, c.getInt(c.getColumnIndex("systolic")));
            assertEquals("old", c.getString(c.getColumnIndex("comment")));
            // Columns added by the upgrade get values of their own: type 0 and a null drug.
            assertEquals(0, c.getInt(c.getColumnIndex("type")));
            assertTrue(c.isNull(c.getColumnIndex("drug")));
            // Version 1 had no times_of_day, so the upgrade is expected to fill 4; version 3's
            // stored 1 is kept.
            assertEquals(version == 1 ? 4 : 1, c.getInt(c.getColumnIndex("times_of_day")));
            // The stats query returns a whole-month row plus one row per time of day present, so
            // one record gives a count of 2.
            assertEquals(1, db.getStatsQueryByMId(1L).getCount() - 1);
            db.close();
        }
    }

    @Test
    public void backupIsRequestedAtStartAndAfterChangesAndTheAgentRegistersItsHelper() throws Exception {
        BackupManager backup = new BackupManager(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int atStart = shadowOf(backup).getDataChangedCount();
        // At least one data-changed call is expected when the main screen starts.
        assertTrue(atStart >= 1);
        // One added measurement is expected to request exactly one more backup.
        addMeasurement(main);
        assertEquals(atStart + 1, shadowOf(backup).getDataChangedCount());

        bptBackupAgent agent = Robolectric.setupBackupAgent(bptBackupAgent.class);
        // Reads private framework fields of BackupAgentHelper and its dispatcher by reflection to
        // reach the helper registered under FILE_BACKUP_KEY; the field names must match the
        // Android classes Robolectric runs.
        Field dispatcher = BackupAgentHelper.class.getDeclaredField("mDispatcher");
        dispatcher.setAccessible(true);
        Object helpers = dispatcher.get(agent);
        Field map = helpers.getClass().getDeclaredField("mHelpers");
        map.setAccessible(true);
        Object helper = ((Map<?, ?>) map.get(helpers)).get(bptBackupAgent.FILE_BACKUP_KEY);
        Field dir = FileBackupHelper.class.getDeclaredField("mFilesDir");
        Field files = FileBackupHelper.class.getDeclaredField("mFiles");
        dir.setAccessible(true);
        files.setAccessible(true);
        // The helper's first file is resolved against its files dir and must be the database file
        // itself.
        File backedUp = new File((File) dir.get(helper), ((String[]) files.get(helper))[0]);
        assertEquals(app.getDatabasePath(DB.DB_NAME).getCanonicalFile(), backedUp.getCanonicalFile());
        assertTrue(backedUp.exists());
    }
}
