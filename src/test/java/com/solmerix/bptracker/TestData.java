package com.solmerix.bptracker;

import java.util.Calendar;
import java.util.TimeZone;

/** Stores records through DB's own calls, keyed by month as the editors key them. */
final class TestData {

    private TestData() {
    }

    /** Midnight GMT on the 1st of the local month of time, as AddMeasureActivity computes it. */
    static long monthKey(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        return c.getTimeInMillis();
    }

    static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    static void measurement(DB db, long time, int sys, int dia, int pulse, int stage) {
        db.addRec(0, time, 0, db.getMonthId(monthKey(time)), sys, dia, stage, pulse, 0, 0, 0, "", 0, 0, "");
    }

    static void medicine(DB db, long time, String drug, float dose, int unit) {
        db.addRec(1, time, 0, db.getMonthId(monthKey(time)), 0, 0, 0, 0, 0, 0, 0, drug, dose, unit, "");
    }
}
