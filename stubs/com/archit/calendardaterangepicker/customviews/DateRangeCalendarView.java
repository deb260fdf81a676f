package com.archit.calendardaterangepicker.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Stand-in for the date range picker view of com.archit.calendardaterangepicker, which no
 * registry here serves. It holds only the members the app calls and hands the picking on to
 * android.widget.CalendarView: the first day tapped goes to onFirstDateSelected, the second to
 * onDateRangeSelected with the earlier day first. The two nav images step the month.
 */
public class DateRangeCalendarView extends LinearLayout {

    public interface CalendarListener {
        void onFirstDateSelected(Calendar startDate);

        void onDateRangeSelected(Calendar startDate, Calendar endDate);
    }

    private final CalendarView calendarView;
    private final ImageButton navLeft;
    private final ImageButton navRight;
    private CalendarListener listener;
    private Calendar firstDate;

    public DateRangeCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout nav = new LinearLayout(context);
        navLeft = new ImageButton(context);
        navRight = new ImageButton(context);
        nav.addView(navLeft, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        nav.addView(navRight, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(nav);
        calendarView = new CalendarView(context);
        addView(calendarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        navLeft.setOnClickListener(v -> stepMonth(-1));
        navRight.setOnClickListener(v -> stepMonth(1));
        calendarView.setOnDateChangeListener((view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, day);
            if (listener == null) return;
            if (firstDate == null) {
                firstDate = picked;
                listener.onFirstDateSelected(picked);
            } else if (picked.before(firstDate)) {
                listener.onDateRangeSelected(picked, firstDate);
                firstDate = null;
            } else {
                listener.onDateRangeSelected(firstDate, picked);
                firstDate = null;
            }
        });
    }

    private void stepMonth(int months) {
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(calendarView.getDate());
        shown.add(Calendar.MONTH, months);
        calendarView.setDate(shown.getTimeInMillis(), true, true);
    }

    /** 0 starts the week on Sunday, 1 on Monday and so on. */
    public void setWeekOffset(int offset) {
        calendarView.setFirstDayOfWeek(Calendar.SUNDAY + offset);
    }

    public void setNavLeftImage(Drawable image) {
        navLeft.setImageDrawable(image);
    }

    public void setNavRightImage(Drawable image) {
        navRight.setImageDrawable(image);
    }

    public void setSelectedDateRange(Calendar startDate, Calendar endDate) {
        firstDate = null;
        calendarView.setDate(endDate.getTimeInMillis(), false, true);
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        listener = calendarListener;
    }
}
