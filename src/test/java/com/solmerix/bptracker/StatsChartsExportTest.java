/*
 * Checks, under Robolectric, the monthly statistics screen and its CSV report, the chart screen
 * and its period, the export screen's periods and CSV output, and DB's statistics and
 * count-by-date queries. dozenRecords stores measurements over the current and two previous
 * months, with dates from day, which counts months back from now. Screens are built after the data
 * is stored and read through their views, the static dateBOP and dateEOP fields, toasts and
 * started intents. CSV tests register a viewer with offerCsvViewer, then read the offered file
 * back with offeredCsv. Date-range dialogs are driven through rangeListener and ok instead of
 * taps, and the FileProvider cache is cleared before each test.
 */
package com.solmerix.bptracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.google.android.material.tabs.TabLayout;

import org.eazegraph.lib.charts.BarChart;
import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.charts.ValueLineChart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StatsChartsExportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static DB openDb() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /** Day 1 to 28 of the month monthsBack before this one, at hour. */
    private static long day(int monthsBack, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String monthName(long time) {
        // The tab labels use this pattern in the default locale, so the expected text follows that
        // locale too.
        return new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(time);
    }

    /** A dozen records over three months, with times of day as the editors set them. */
    private static void dozenRecords() {
        DB db = openDb();
        // The columns are not in addRec's order: stage is passed before pulse.
        int[][] rows = { // monthsBack, day, hour, sys, dia, pulse, stage
                {2, 3, 8, 118, 76, 60, 1}, {2, 4, 19, 122, 82, 70, 2}, {2, 5, 8, 130, 85, 66, 2},
                {1, 2, 7, 141, 91, 80, 3}, {1, 2, 13, 125, 79, 72, 2}, {1, 9, 20, 135, 88, 75, 2},
                {1, 12, 8, 128, 84, 68, 2}, {0, 1, 8, 120, 80, 61, 2}, {0, 1, 9, 110, 70, 63, 1},
                {0, 1, 14, 160, 100, 90, 4}, {0, 1, 21, 85, 55, 58, 0}};
        for (int[] r : rows) {
            long t = day(r[0], r[1], r[2]);
            // The time of day follows the hour: below 12 gives 0, below 17 gives 1, otherwise 2,
            // so 13:00 gives 1 and 19:00 gives 2.
            db.addRec(0, t, r[2] < 12 ? 0 : r[2] < 17 ? 1 : 2, db.getMonthId(TestData.monthKey(t)),
                    r[3], r[4], r[6], r[5], 0, 1, 2, "", 0, 0, "note");
        }
        // The twelfth record, a medicine at 10:00 on the 1st of this month, between the 09:00 and
        // 14:00 measurements.
        TestData.medicine(db, day(0, 1, 10), "Losartan", 50, 0);
        db.close();
    }

    @Before
    public void forgetEarlierFilesDirs() throws Exception {
        // FileProvider keeps its roots in a static cache, which would still hold an earlier
        // test's files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Registers a made-up activity that handles VIEW of content URIs with type text/csv. Without
     * it no app can open the report, and the click shows exd_noAppError instead of starting a
     * chooser.
     */
    private static void offerCsvViewer(Activity activity) {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Csv");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        try {
            filter.addDataType("text/csv");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception; a literal type should not throw, so it is
            // rethrown as a failure.
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The CSV file that the chooser started by activity offers, read from the files dir. */
    private static List<String> offeredCsv(Activity activity, String prefix) throws Exception {
        // The offered file must come through a chooser wrapping a VIEW intent for text/csv on a
        // content URI whose authority is the app's package name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", view.getType());
        assertEquals("com.solmerix.bptracker", view.getData().getAuthority());
        String name = view.getData().getLastPathSegment();
        // The name is the prefix followed by fourteen digits and .csv.
        assertTrue(name, name.matches(prefix + "\\d{14}\\.csv"));
        byte[] bytes = Files.readAllBytes(new File(activity.getFilesDir(), name).toPath());
        // The file starts with the UTF-8 byte order mark EF BB BF, which is checked and cut off
        // before the rest is decoded and split on newlines.
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, new byte[] {bytes[0], bytes[1], bytes[2]});
        return java.util.Arrays.asList(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).split("\n"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void statsShowATabPerMonthWithWholeMonthAndTimesOfDay() {
        dozenRecords();
        ViewStats2Activity stats = Robolectric.buildActivity(ViewStats2Activity.class).setup().get();
        TabLayout tabs = stats.findViewById(R.id.tabs);
        // One tab per month with records: the current month first, the oldest at index 2.
        assertEquals(3, tabs.getTabCount());
        assertEquals(monthName(day(0, 1, 8)), tabs.getTabAt(0).getText().toString());
        assertEquals(monthName(day(2, 1, 8)), tabs.getTabAt(2).getText().toString());
        ViewPager pager = stats.findViewById(R.id.container);
        // Asks the adapter for page 0's fragment to read its list.
        Fragment current = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        ListView list = current.getView().findViewById(R.id.lvStatsList);
        View whole = list.getAdapter().getView(0, null, list);
        assertEquals("Whole month", text(whole, R.id.tvStatItemCaption));
        assertEquals("160", text(whole, R.id.tvMonthlySysMax));
        assertEquals("55", text(whole, R.id.tvMonthlyDiasMin));
        // Current month systolics 120, 110, 160 and 85 average 118.75, shown rounded as 119.
        assertEquals("119", text(whole, R.id.tvMonthlySysAvg));
        View morning = list.getAdapter().getView(1, null, list);
        assertEquals("Morning", text(morning, R.id.tvStatItemCaption));
        // Morning pulses 61 and 63 average 62.
        assertEquals("62", text(morning, R.id.tvMonthlyPulseAvg));
        // Whole month plus morning, afternoon and evening, not counting footers.
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void statsWithoutRecordsShowTheEmptyText() {
        ViewStats2Activity stats = Robolectric.buildActivity(ViewStats2Activity.class).setup().get();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.vs_tvEmptyData).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.stats_fab).getVisibility());
    }

    @Test
    public void statsFabWritesTheMonthReportAndOffersIt() throws Exception {
        dozenRecords();
        ViewStats2Activity stats = Robolectric.buildActivity(ViewStats2Activity.class).setup().get();
        stats.findViewById(R.id.stats_fab).performClick();
        // No viewer is registered yet, so a toast is shown and nothing is started.
        assertEquals(stats.getString(R.string.exd_noAppError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(stats).getNextStartedActivity());

        offerCsvViewer(stats);
        Thread.sleep(1000); // the file name has one-second resolution
        stats.findViewById(R.id.stats_fab).performClick();
        List<String> lines = offeredCsv(stats, "MonthReport");
        assertEquals("\"" + monthName(day(0, 1, 8)) + "\",\"Systolic\",\"Diastolic\",\"Pulse\"", lines.get(0));
        assertEquals("\"Whole month\"", lines.get(1));
        assertEquals("\"Maximum\",\"160\",\"100\",\"90\"", lines.get(2));
        assertEquals("\"Minimum\",\"85\",\"55\",\"58\"", lines.get(3));
        // Averages are rounded: diastolics 80, 70, 100 and 55 give 76.25, shown as 76; pulses 61,
        // 63, 90 and 58 give 68.
        assertEquals("\"Average\",\"119\",\"76\",\"68\"", lines.get(4));
        assertEquals("\"Morning\"", lines.get(6));
        assertEquals(1 + 4 * 5, lines.size());
    }

    @Test
    public void statsQueryGivesTheMonthThenEachTimeOfDay() {
        dozenRecords();
        DB db = openDb();
        Cursor c = db.getStatsQueryByMId(db.getMonthId(TestData.monthKey(day(1, 1, 8))));
        int[][] expected = { // tod, sysmax, sysmin, diasmax, pulsemin
                {-1, 141, 125, 91, 68}, {0, 141, 128, 91, 68}, {1, 125, 125, 79, 72}, {2, 135, 135, 88, 75}};
        assertEquals(expected.length, c.getCount());
        for (int[] row : expected) {
            c.moveToNext();
            assertEquals(row[0], c.getInt(c.getColumnIndex("tod")));
            assertEquals(row[1], c.getInt(c.getColumnIndex("sysmax")));
            assertEquals(row[2], c.getInt(c.getColumnIndex("sysmin")));
            assertEquals(row[3], c.getInt(c.getColumnIndex("diasmax")));
            assertEquals(row[4], c.getInt(c.getColumnIndex("pulsemin")));
        }
        c.moveToFirst();
        // Whole-month systolic average (141 + 125 + 135 + 128) / 4 = 132.25, unrounded here.
        assertEquals(132.25, c.getDouble(c.getColumnIndex("sysavg")), 0.01);
        db.close();
    }

    @Test
    public void chartsCoverAPeriodWidenedToTwoRecords() {
        DB db = openDb();
        TestData.measurement(db, day(3, 5, 8), 120, 80, 60, 2);
        TestData.measurement(db, day(2, 5, 8), 150, 95, 70, 3);
        db.close();
        ViewChart2Activity charts = Robolectric.buildActivity(ViewChart2Activity.class).setup().get();
        // The period runs from the 1st of the earliest record's month to the last millisecond of
        // the current month, so it holds both records.
        assertEquals(day(3, 1, 0), ViewChart2Activity.dateBOP);
        assertEquals(day(-1, 1, 0) - 1, ViewChart2Activity.dateEOP);
        ViewPager pager = charts.findViewById(R.id.vc_container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, ((ValueLineChart) charts.findViewById(R.id.systolicLineChart)).getDataSeries().size());
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        PieChart pie = charts.findViewById(R.id.stagesChart);
        // The two records have different stages, so the pie has two slices.
        assertEquals(2, pie.getData().size());
        assertEquals("Stage 1", pie.getData().get(1).getLegendLabel());

        // With one record left the chart screen shows its empty text and hides the period button.
        openDb().delRec(1);
        ViewChart2Activity single = Robolectric.buildActivity(ViewChart2Activity.class).setup().get();
        assertEquals(View.VISIBLE, single.findViewById(R.id.vc_tvEmptyData).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.charts_fab).getVisibility());
    }

    /** The listener the screen handed to the date range view of its open dialog. */
    private static DateRangeCalendarView.CalendarListener rangeListener() throws Exception {
        // Reads the private listener field of the calendar in the latest dialog so the test can
        // call its selection callbacks directly.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DateRangeCalendarView view = dialog.findViewById(R.id.calendar);
        Field f = DateRangeCalendarView.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (DateRangeCalendarView.CalendarListener) f.get(view);
    }

    private static Calendar cal(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /**
     * Presses the positive button of the latest dialog and idles the looper so the screen's
     * reaction runs before the asserts.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chartPeriodIsPickedRefusedUnderTwoRecordsAndKept() throws Exception {
        dozenRecords();
        ViewChart2Activity charts = Robolectric.buildActivity(ViewChart2Activity.class).setup().get();
        long bop = ViewChart2Activity.dateBOP;
        charts.findViewById(R.id.charts_fab).performClick();
        // One day, the 4th two months back, holds one record, too few for a chart: the period is
        // refused and dateBOP stays as it was.
        rangeListener().onDateRangeSelected(cal(day(2, 4, 12)), cal(day(2, 4, 12)));
        ok();
        assertEquals(app.getString(R.string.insufficientData), ShadowToast.getTextOfLatestToast());
        assertEquals(bop, ViewChart2Activity.dateBOP);

        charts.findViewById(R.id.charts_fab).performClick();
        rangeListener().onFirstDateSelected(cal(day(2, 3, 12)));
        rangeListener().onDateRangeSelected(cal(day(2, 3, 12)), cal(day(1, 2, 12)));
        ok();
        // The period runs from the start of the first chosen day to the last millisecond of the
        // last chosen day. The 3rd to 5th two months back and the 2nd one month back hold 5
        // records, one chart point each.
        assertEquals(day(2, 3, 0), ViewChart2Activity.dateBOP);
        assertEquals(day(1, 3, 0) - 1, ViewChart2Activity.dateEOP);
        assertEquals(5, ((ValueLineChart) charts.findViewById(R.id.systolicLineChart)).getData().size());

        // A new chart screen starts with the period chosen above.
        Robolectric.buildActivity(ViewChart2Activity.class).setup();
        assertEquals(day(2, 3, 0), ViewChart2Activity.dateBOP);
        assertEquals(day(1, 3, 0) - 1, ViewChart2Activity.dateEOP);

        // One record left in the kept period and none before it: the start stops one month back.
        DB db = openDb();
        for (int id = 2; id <= 5; id++) db.delRec(id);
        Robolectric.buildActivity(ViewChart2Activity.class).setup();
        // day(3, 3, 0) is the 3rd one month before the kept start's month, with the end unchanged.
        assertEquals(day(3, 3, 0), ViewChart2Activity.dateBOP);
        assertEquals(day(1, 3, 0) - 1, ViewChart2Activity.dateEOP);
    }

    /**
     * Zeroes the clock before stepping back whole days; a negative daysBack moves forward, so
     * startOfToday(-1) - 1 is the last millisecond of today.
     */
    private static long startOfToday(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -daysBack);
        return c.getTimeInMillis();
    }

    @Test
    public void exportPeriodsCountAndChartTheirRecords() throws Exception {
        dozenRecords();
        ExportDataActivity export = Robolectric.buildActivity(ExportDataActivity.class).setup().get();
        // Expected bounds per button. Seven days starts six days back so today is the seventh. All
        // records runs from the first record's exact time to one day past the last record's time,
        // minus 1 ms.
        long endOfToday = startOfToday(-1) - 1;
        Calendar jan = Calendar.getInstance();
        jan.setTimeInMillis(startOfToday(0));
        jan.set(Calendar.DAY_OF_YEAR, 1);
        long[][] bounds = { // button, start, end
                {R.id.ed_rb7days, startOfToday(6), endOfToday},
                {R.id.ed_rbCurMonth, day(0, 1, 0), endOfToday},
                {R.id.ed_rbPrevMonth, day(1, 1, 0), day(0, 1, 0) - 1},
                {R.id.ed_rbCurYear, jan.getTimeInMillis(), endOfToday},
                {R.id.ed_rbAllRecs, day(2, 3, 8), day(0, 2, 21) - 1}};
        for (long[] b : bounds) {
            export.findViewById((int) b[0]).performClick();
            assertEquals(b[1], ExportDataActivity.dateBOP);
            assertEquals(b[2], ExportDataActivity.dateEOP);
        }
        // The last button pressed is all records, which counts every stored record: eleven
        // measurements and the medicine.
        assertEquals("Records in the period: 12", text(export.getWindow().getDecorView(), R.id.ed_tvEntriesCount));
        assertEquals(View.GONE, export.findViewById(R.id.export_period_fab).getVisibility());

        export.findViewById(R.id.ed_rbCustom).performClick();
        assertEquals(View.VISIBLE, export.findViewById(R.id.export_period_fab).getVisibility());
        export.findViewById(R.id.export_period_fab).performClick();
        rangeListener().onDateRangeSelected(cal(day(1, 2, 12)), cal(day(1, 12, 12)));
        ok();
        // The 2nd to 12th one month back hold records on the 2nd (two), 9th and 12th, four in all
        // over three distinct days.
        assertEquals("Records in the period: 4", text(export.getWindow().getDecorView(), R.id.ed_tvEntriesCount));
        assertEquals(3, ((BarChart) export.findViewById(R.id.barchart)).getData().size());
    }

    @Test
    public void recordCountsGroupByDayWeekOrMonth() {
        dozenRecords();
        DB db = openDb();
        // For spans of 14, 60 and 120 days ending on the 2nd of this month, the first label must
        // match a day pattern with two dots, a pattern starting with w, and a two-part month
        // pattern.
        String[][] expected = {{"14", "\\d\\d\\.\\d\\d\\.\\d{4}"}, {"60", "w\\d\\d\\.\\d{4}"}, {"120", "\\d\\d\\.\\d{4}"}};
        for (String[] e : expected) {
            long end = day(0, 2, 0);
            Cursor c = db.getRecordsCountByDates(end - Long.parseLong(e[0]) * 86400000L, end);
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0), c.getString(0).matches(e[1]));
        }
        db.close();
    }

    @Test
    public void exportWritesEachRecordOfThePeriodWithTheChosenSeparator() throws Exception {
        ActivityController<ExportDataActivity> screen = Robolectric.buildActivity(ExportDataActivity.class).setup();
        // The screen asks for a permission when it starts; the same request object afterwards
        // shows it was not asked again.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        screen.pause().resume(); // back from a denied request: not asked again
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
        ExportDataActivity empty = screen.get();
        empty.findViewById(R.id.export_fab).performClick();
        // With no records, export is refused with a toast.
        assertEquals(app.getString(R.string.exd_insufficientData), ShadowToast.getTextOfLatestToast());

        dozenRecords();
        // Separator choice "2" gives semicolon-separated fields, as the lines below show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("colSeparator", "2").commit();
        ExportDataActivity export = Robolectric.buildActivity(ExportDataActivity.class).setup().get();
        export.findViewById(R.id.ed_rbCurMonth).performClick();
        offerCsvViewer(export);
        export.findViewById(R.id.export_fab).performClick();
        List<String> lines = offeredCsv(export, "ExportData");
        // Header plus the current month's five records: four measurements and the medicine.
        assertEquals(6, lines.size());
        assertTrue(lines.get(0).startsWith("\"Date\";\"Time of day\";\"Type\";"));
        assertTrue(lines.get(1), lines.get(1).endsWith(
                "\"Morning\";\"Blood pressure\";\"120\";\"80\";\"61\";\"Prehypertension\";\"\";\"Right arm\";\"Lying\";\"note\""));
        assertTrue(lines.get(3), lines.get(3).endsWith("\"Morning\";\"Medicine\";\"Losartan\";\"50.0 mg\";\"\";\"\";\"\";\"\";\"\";\"\""));
    }
}
