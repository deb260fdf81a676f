/*
 * Reacts to a broadcast by comparing the current time-zone offset with the one saved in default
 * preferences when reminders were scheduled. If the two differ, it shifts every stored reminder
 * time by the difference, writes the new time to the database and sets a new exact alarm for each
 * reminder, then saves the new offset.
 */
package com.solmerix.bptracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        TimeZone tz = TimeZone.getDefault();
        int newoffset = tz.getOffset(System.currentTimeMillis());
        // With no saved offset the old value is 0, so any nonzero current offset counts as a
        // change.
        int oldoffset = prefs.getInt("timezone_offset", 0);
        // Adding old minus new keeps the local clock time. Moving from +3600000 (one hour) to 0
        // gives +3600000, so a reminder moves from 07:00 to 08:00 UTC and still shows 08:00 local.
        int offsetdiff = oldoffset - newoffset;   // calculate the difference between zones

        if (offsetdiff != 0) {

            DB db = new DB(context);
            db.open();
            Cursor reminders = db.getAllReminders();
            long time;

            int colId = reminders.getColumnIndex("_id");
            int colTime = reminders.getColumnIndex("time");

            if(reminders.getCount() > 0) {
                reminders.moveToFirst();

                do {
                    long id = reminders.getLong(colId);
                    long timeStamp = reminders.getLong(colTime);
                    long newTimeStamp = timeStamp + offsetdiff;

                    db.updateReminderTime(id, newTimeStamp);

                    long currTime = System.currentTimeMillis();

                    Calendar dailyCal = Calendar.getInstance();

                    // Set to selected time
                    dailyCal.setTimeInMillis(newTimeStamp);

                    Calendar nowCal = Calendar.getInstance();
                    nowCal.setTimeInMillis(currTime);

                    // Set to today's date
                    dailyCal.set(nowCal.get(Calendar.YEAR),
                            nowCal.get(Calendar.MONTH),
                            nowCal.get(Calendar.DATE));

                    if (dailyCal.getTimeInMillis() < currTime) {
                        dailyCal.add(Calendar.DATE,1);
                    }

                    time = dailyCal.getTimeInMillis();

                    // Schedule the one time Alarm
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Intent intentReminder = new Intent(context, bptReminder.class);
                    intentReminder.putExtra("rdrId", id);
                    PendingIntent oneTimeIntent = PendingIntent.getBroadcast(context, (int) id, intentReminder, 0);

                    // Cancels the alarm that shares this request code and receiver before setting
                    // the new one.
                    alarmManager.cancel(oneTimeIntent);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, oneTimeIntent);
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, oneTimeIntent);
                    }

                } while (reminders.moveToNext());

                // The new offset is saved only when at least one reminder was read. With an empty
                // table the old offset stays stored, and the comparison runs again on the next
                // broadcast.
                prefs.edit().putInt("timezone_offset", newoffset).apply();

            }

            reminders.close();
            db.close();

        }
    }
}
