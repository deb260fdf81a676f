/*
 * Looks up the reminder named by the alarm's id in DB, and only for an active row chooses between
 * the one-time and repeating paths, then closes the cursor and the database. Notifications and
 * re-armed alarms both use the reminder id, cast to int, as request code and notification id, so
 * each reminder keeps one alarm and one notification slot that a later post replaces.
 */
package com.solmerix.bptracker;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/**
 * Receives a reminder's alarm (long extra "rdrId"). An active one-time reminder (no day set)
 * posts its notification and is made inactive; an active repeating one posts only on a day whose
 * flag is set, and is armed again for the same clock time on the next day.
 */
public class bptReminder extends BroadcastReceiver {

    /**
     * On Android O and later the channel is created under this id and the builder posts to the
     * same id; there a notification must name an existing channel.
     */
    static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as 0 and is looked up like any other id; with no matching row,
        // moveToFirst fails and only the closes run.
        long id = intent.getLongExtra("rdrId", 0);
        DB db = new DB(context);
        db.open();
        Cursor rdr = db.getReminderById(id);
        if (rdr.moveToFirst() && rdr.getInt(rdr.getColumnIndex("active")) == 1) {
            // Indexed by Calendar.DAY_OF_WEEK, Sunday being 1.
            String[] days = {"su", "mo", "tu", "we", "th", "fr", "sa"};
            // Stays true only when all seven day flags are 0.
            boolean once = true;
            for (String day : days) {
                if (rdr.getInt(rdr.getColumnIndex(day)) == 1) once = false;
            }
            String message = rdr.getString(rdr.getColumnIndex("name"));
            Calendar now = Calendar.getInstance();
            // DAY_OF_WEEK runs 1 to 7, so a Wednesday (4) reads days[3], "we".
            String today = days[now.get(Calendar.DAY_OF_WEEK) - 1];
            if (once) {
                notify(context, id, message);
                db.setReminderInactive(id);
            } else {
                // The next alarm is armed even on a day that posts nothing, so the chain carries
                // on to the following days.
                if (rdr.getInt(rdr.getColumnIndex(today)) == 1) {
                    notify(context, id, message);
                }
                Calendar next = Calendar.getInstance();
                next.setTimeInMillis(rdr.getLong(rdr.getColumnIndex("time")));
                // Keeps the stored clock time but moves it onto today's date, since set leaves
                // hour through millisecond as stored. An 08:15 alarm fired a few ms after 08:15
                // gives today's 08:15 <= now, so it goes to tomorrow at 08:15.
                next.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
                if (next.getTimeInMillis() <= now.getTimeInMillis()) next.add(Calendar.DATE, 1);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent reminderIntent = new Intent(context, bptReminder.class);
                reminderIntent.putExtra("rdrId", id);
                PendingIntent pi = PendingIntent.getBroadcast(context, (int) id, reminderIntent, 0);
                // setExactAndAllowWhileIdle lets the alarm fire in Doze on Android M and later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    am.setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
                else
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
            }
        }
        rdr.close();
        db.close();
    }

    private void notify(Context context, long id, String message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminders_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) id, open, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm_on_black_36dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Different reminders keep separate notifications; a reminder that posts again replaces
        // its own.
        nm.notify((int) id, builder.build());
    }
}
