package com.solmerix.bptracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import java.util.Calendar;

// class to handle BOOT_COMPLETED action
public class BootReceiver extends BroadcastReceiver {
    /**
     * Re-arms every stored reminder after a reboot, each at the next occurrence of its stored time
     * of day.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Sets all reminders that were previously set when the device turned off
        DB db = new DB(context);
        db.open();
        // Get all reminders in cursor
        Cursor cursor = db.getAllReminders();
        int iRecId = cursor.getColumnIndex("_id");
        int iTime = cursor.getColumnIndex("time");
        int rcount = cursor.getCount();

        // With no reminders nothing is scheduled, but the cursor and database are still closed.
        if (rcount > 0) {
            // Move to first row
            cursor.moveToFirst();
            do {
                long time;
                // Get date data from the record
                long recId = cursor.getLong(iRecId);
                time = cursor.getLong(iTime);
                // get current time
                long now = System.currentTimeMillis();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTimeInMillis(now);
                // Keeps the stored hour and minute but moves them to today's date. For example, a
                // stored 08:00 with a boot at 10:00 passes today and moves to tomorrow 08:00.
                calendar.set(nowCal.get(Calendar.YEAR),
                        nowCal.get(Calendar.MONTH),
                        nowCal.get(Calendar.DATE));
                if (calendar.getTimeInMillis() < now) {
                    // alarm time has already passed today, set it for tomorrow
                    calendar.add(Calendar.DATE,1);
                }
                time = calendar.getTimeInMillis();
                // schedule pending intent
                AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent notificationIntent = new Intent(context, bptReminder.class);
                notificationIntent.putExtra("rdrId", recId);
                // The reminder id travels as the "rdrId" extra for the receiving bptReminder.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) recId, notificationIntent, 0);

                // From API 23 the alarm uses setExactAndAllowWhileIdle so it can fire while the
                // device is idle. Older versions use setExact.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                else
                    mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }
}
