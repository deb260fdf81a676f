/*
 * Robolectric tests of reminders end to end: the list screen and its editor write rows through DB,
 * alarms land in ShadowAlarmManager, and firing them or calling bptReminder.onReceive directly
 * posts notifications. Boot and time-zone broadcasts are sent through the application to check
 * re-arming. Alarms are matched to reminders by PendingIntent request code, which equals the
 * reminder id.
 */
package com.solmerix.bptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Saved so restoreZone can undo the default-zone changes of zoneChangeKeepsTheLocalClockTime.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static DB openDb() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /**
     * Today's date at the given clock time with seconds and milliseconds zeroed; the result may
     * already be past.
     */
    private static long todayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The alarm armed for a reminder id, found by its request code. */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
        // Checks that every alarm with this request code carries the same id and targets
        // bptReminder, and returns the last such alarm, or null when none.
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == (int) id) {
                assertEquals(id, shadowOf(a.operation).getSavedIntent().getLongExtra("rdrId", -1));
                assertEquals(bptReminder.class.getName(),
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
                found = a;
            }
        }
        return found;
    }

    private static EditReminderActivity editorFor(RemindersActivity list, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        EditReminderActivity editor = Robolectric.buildActivity(EditReminderActivity.class, started.intent).setup().get();
        // Lets work the editor posted during setup run before the test touches its views.
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private static void returnResult(RemindersActivity list, Activity editor) {
        assertTrue(editor.isFinishing());
        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static View row(RemindersActivity list, int position) {
        ListView lv = list.findViewById(R.id.rem_lvRmndrs);
        // A fresh row view each call, with no recycling.
        return lv.getAdapter().getView(position, null, lv);
    }

    private long addFromScreen(RemindersActivity list, int hour, int message) {
        // The fab asks for request code 1, the add case.
        list.findViewById(R.id.reminders_fab).performClick();
        EditReminderActivity editor = editorFor(list, 1);
        TimePicker picker = editor.findViewById(R.id.timePicker);
        picker.setHour(hour);
        // The minute is always 30; only the hour and the message index vary.
        picker.setMinute(30);
        ((Spinner) editor.findViewById(R.id.spMessage)).setSelection(message);
        // Idled so the spinner selection takes effect before saving.
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.er_fab).performClick();
        returnResult(list, editor);
        // Takes the new reminder's id from the last row of getAllReminders, which expects added
        // rows to come last.
        Cursor all = openDb().getAllReminders();
        all.moveToLast();
        return all.getLong(all.getColumnIndex("_id"));
    }

    @Test
    public void listShowsTimeMessageDaysAndState() {
        DB db = openDb();
        // The last seven arguments are day flags Monday to Sunday, as the repeating test's
        // on[2]..on[7], on[1] order shows; 1,0,1,0,0,0,1 gives "Mo, We, Su".
        db.addReminder(1, "Measure", todayAt(19, 5), 0, 1, 0, 1, 0, 0, 0, 1);
        db.addReminder(0, "Pills", todayAt(8, 0), 0, 0, 0, 0, 0, 0, 0, 0);
        db.close();
        // time24hours false gives the 12-hour "07:05 PM"; the second list, started without the
        // extra, shows "19:05".
        Intent twelveHours = new Intent(app, RemindersActivity.class).putExtra("time24hours", false);
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class, twelveHours).setup().get();
        View first = row(list, 0);
        assertEquals("07:05 PM", MainActivityTest.text(first, R.id.rdritem_tvTime));
        assertEquals("Measure", MainActivityTest.text(first, R.id.rdritem_tvMsg));
        assertEquals("Mo, We, Su", MainActivityTest.text(first, R.id.rdritem_tvDays));
        // A reminder with no day flags reads "Once".
        assertEquals("Once", MainActivityTest.text(row(list, 1), R.id.rdritem_tvDays));

        RemindersActivity list24 = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        assertEquals("19:05", MainActivityTest.text(row(list24, 0), R.id.rdritem_tvTime));
    }

    @Test
    public void twoRemindersFromTheScreenEachHoldAndFireTheirOwnAlarm() {
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        long first = addFromScreen(list, 7, 0);
        long second = addFromScreen(list, 21, 1);
        // Each reminder holds its own alarm; a shared request code would leave one.
        assertEquals(2, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm firstAlarm = alarmOf(first);
        ShadowAlarmManager.ScheduledAlarm secondAlarm = alarmOf(second);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(secondAlarm.getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The 21:30 alarm lies in the future whatever the current time.
        assertTrue(secondAlarm.getTriggerAtMs() > System.currentTimeMillis());

        alarms().fireAlarm(firstAlarm);
        alarms().fireAlarm(secondAlarm);
        ShadowLooper.idleMainLooper();
        List<Notification> posted = notifications();
        // Two posts stay separate because each uses its reminder id as notification id.
        assertEquals(2, posted.size());
        String[] messages = app.getResources().getStringArray(R.array.alarm_messages);
        assertEquals(messages[0], shadowOf(posted.get(0)).getContentText().toString());
        assertEquals(messages[1], shadowOf(posted.get(1)).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(posted.get(0)).getContentTitle().toString());
        // The notification's tap opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // One-time reminders are then made inactive.
        Cursor rdr = openDb().getReminderById(first);
        rdr.moveToFirst();
        assertEquals(0, rdr.getInt(rdr.getColumnIndex("active")));
    }

    @Test
    public void editMovesTheAlarmAndDeleteCancelsIt() {
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        long id = addFromScreen(list, 7, 0);
        ListView lv = list.findViewById(R.id.rem_lvRmndrs);
        // Tapping the row with the reminder id opens the editor with request code 2.
        lv.performItemClick(row(list, 0), 0, id);
        EditReminderActivity editor = editorFor(list, 2);
        ((TimePicker) editor.findViewById(R.id.timePicker)).setHour(9);
        ((ToggleButton) editor.findViewById(R.id.tb_fr)).setChecked(true);
        editor.findViewById(R.id.er_fab).performClick();
        returnResult(list, editor);
        // Turning on Friday makes it repeating, listed as "Fr".
        assertEquals("Fr", MainActivityTest.text(row(list, 0), R.id.rdritem_tvDays));
        // Still one alarm: re-arming under the same request code replaced the 07:30 one, now at 9.
        assertEquals(1, alarms().getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmOf(id).getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));

        lv.performItemClick(row(list, 0), 0, id);
        EditReminderActivity deleting = editorFor(list, 2);
        // Delete asks for confirmation; the positive button carries it out.
        deleting.onOptionsItemSelected(new RoboMenuItem(R.id.er_menu_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        returnResult(list, deleting);
        assertEquals(0, openDb().getAllReminders().getCount());
        // Deleting drops the row, cancels the alarm and empties the list.
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void repeatingReminderPostsOnlyOnItsDaysAndIsArmedForTheNextDay() {
        // DAY_OF_WEEK runs 1 to 7 from Sunday; the arrays are indexed the same way and index 0 is
        // unused.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int[] on = new int[8];
        on[today] = 1;
        int[] off = new int[8];
        // today % 7 + 1 is tomorrow, wrapping Saturday (7) to Sunday (1).
        off[today % 7 + 1] = 1;
        DB db = openDb();
        long time = todayAt(8, 15);
        // The flags go in Monday-to-Sunday order, so on[1], Sunday, is passed last.
        long onToday = db.addReminder(1, "today", time, 0, on[2], on[3], on[4], on[5], on[6], on[7], on[1]);
        long notToday = db.addReminder(1, "tomorrow", time, 0, off[2], off[3], off[4], off[5], off[6], off[7], off[1]);
        long inactive = db.addReminder(0, "never", time, 0, 0, 0, 0, 0, 0, 0, 0);
        db.close();
        // onReceive is called directly, as the alarm would, once per reminder.
        for (long id : new long[] {onToday, notToday, inactive}) {
            new bptReminder().onReceive(app, new Intent(app, bptReminder.class).putExtra("rdrId", id));
        }
        // Only the reminder set for today posts; the one for tomorrow stays silent.
        assertEquals(1, notifications().size());
        assertEquals("today", shadowOf(notifications().get(0)).getContentText().toString());
        // Both repeating reminders are re-armed; the inactive one is not.
        assertEquals(2, alarms().getScheduledAlarms().size());
        for (long id : new long[] {onToday, notToday}) {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(alarmOf(id).getTriggerAtMs());
            assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
            // The next 08:15 is later today or tomorrow, so at most 24 hours ahead.
            assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 24 * 3600000L);
            assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
            assertEquals(15, next.get(Calendar.MINUTE));
        }
        Cursor stillOn = openDb().getReminderById(onToday);
        stillOn.moveToFirst();
        // A repeating reminder stays active after firing.
        assertEquals(1, stillOn.getInt(stillOn.getColumnIndex("active")));
    }

    @Test
    public void rebootArmsEveryReminderWithItsOwnAlarm() {
        DB db = openDb();
        // Every day flagged, with a time an hour ago; the next one is one-time, a minute ahead.
        long past = db.addReminder(1, "a", System.currentTimeMillis() - 3600000, 0, 1, 1, 1, 1, 1, 1, 1);
        long ahead = db.addReminder(1, "b", System.currentTimeMillis() + 60000, 0, 0, 0, 0, 0, 0, 0, 0);
        db.close();
        // Sent as the system would at boot; idling the looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(2, alarms().getScheduledAlarms().size());
        // An hour ago today means about 23 hours ahead, inside the 22 to 24 hour window below.
        long pastAt = alarmOf(past).getTriggerAtMs() - System.currentTimeMillis();
        long aheadAt = alarmOf(ahead).getTriggerAtMs() - System.currentTimeMillis();
        // A time already past today goes to tomorrow; one still ahead stays today.
        assertTrue(pastAt > 22 * 3600000L && pastAt < 24 * 3600000L);
        assertTrue(aheadAt > 0 && aheadAt <= 60000);
    }

    @Test
    public void zoneChangeKeepsTheLocalClockTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        RemindersActivity list = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        long id = addFromScreen(list, 8, 0);
        // Added at 08:30 in GMT+1, then the zone moves to GMT+3; unadjusted, the same instant
        // would read 10:30.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        Cursor rdr = openDb().getReminderById(id);
        rdr.moveToFirst();
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(rdr.getLong(rdr.getColumnIndex("time")));
        // The stored time itself is rewritten to keep 08:30 in the new zone, and the alarm follows
        // it.
        assertEquals(8, stored.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, stored.get(Calendar.MINUTE));
        Calendar armed = Calendar.getInstance();
        armed.setTimeInMillis(alarmOf(id).getTriggerAtMs());
        assertEquals(8, armed.get(Calendar.HOUR_OF_DAY));
    }
}
