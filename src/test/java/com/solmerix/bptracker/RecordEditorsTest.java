/*
 * Robolectric tests of the record screens: MainActivity starts an editor for result, each test
 * rebuilds that editor from the captured intent, drives its widgets, then hands its result back so
 * MainActivity refreshes its list. Request code 1 is asserted for adding and 2 for editing a
 * tapped record. The last three tests call AddMeasureActivity's stage and time-of-day helpers and
 * DB's month bookkeeping directly, checking that a month row goes away when its last record moves
 * off or is deleted.
 */
package com.solmerix.bptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecordEditorsTest {

    private static DB openDb() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    /** Builds the editor MainActivity asked for, as the system would. */
    private static <T extends Activity> ActivityController<T> editorControllerFor(MainActivity main, Class<T> type, int requestCode) {
        // Pops the next start-for-result MainActivity recorded and checks its target and request
        // code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Built with the very intent MainActivity made, so the editor sees its extras; setup runs
        // create, start and resume.
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    private static <T extends Activity> T editorFor(MainActivity main, Class<T> type, int requestCode) {
        return editorControllerFor(main, type, requestCode).get();
    }

    /** Hands the editor's result back to MainActivity. */
    private static void returnResult(MainActivity main, Activity editor) {
        // The editor must already have finished, as its save or confirmed delete does, before its
        // result is read.
        assertTrue(editor.isFinishing());
        ShadowActivity shadow = shadowOf(editor);
        // The editor's own intent is the one MainActivity started, which ties the result to its
        // request.
        shadowOf(main).receiveResult(editor.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static ExpandableListView list(MainActivity main) {
        return main.findViewById(R.id.elvMainList);
    }

    private static void tapRecord(MainActivity main, int group, int child) {
        ExpandableListView list = list(main);
        // The list clicks by flat position, where group headers count as rows, so the packed
        // (group, child) pair is converted first; the id passed is the adapter's child id, as a
        // real tap would give.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, list.getExpandableListAdapter().getChildId(group, child));
    }

    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Picks another day of 2026 in the editor's date dialog and saves. */
    private static void redateAndSave(MainActivity main, AddMeasureActivity editor, int month, int day) {
        editor.findViewById(R.id.crdvDate).performClick();
        // Runs the pending transaction so the date picker fragment can be found by its tag;
        // onDateSet is then called directly with a zero-based Calendar month.
        editor.getSupportFragmentManager().executePendingTransactions();
        ((AddMeasureActivity.DatePickerFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("dateFragment")).onDateSet(null, 2026, month, day);
        editor.findViewById(R.id.am_fab).performClick();
        returnResult(main, editor);
    }

    private static MainActivity mainWithRecords() {
        DB db = openDb();
        // One record in March and one in May, so MainActivity shows May as group 0 and March as
        // group 1.
        TestData.measurement(db, TestData.at(2026, 3, 10, 8), 118, 76, 64, 1);
        TestData.measurement(db, TestData.at(2026, 5, 2, 18), 150, 95, 80, 3);
        db.close();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void addMeasurementFromTheFabStoresItWithStageAndShowsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).getNextStartedActivity(); // the About screen of a fresh install
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab).performClick();
        AddMeasureActivity editor = editorFor(main, AddMeasureActivity.class, 1);
        // A fresh editor's starting values show the Normal stage.
        assertEquals("Normal", ((TextView) editor.findViewById(R.id.tvStageName)).getText().toString());
        ((NumberPicker) editor.findViewById(R.id.npSystolic)).setValue(145);
        ((NumberPicker) editor.findViewById(R.id.npDiastolic)).setValue(85);
        ((NumberPicker) editor.findViewById(R.id.npPulse)).setValue(77);
        editor.findViewById(R.id.am_fab).performClick();
        returnResult(main, editor);

        ExpandableListView list = list(main);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        android.view.View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("145/85", MainActivityTest.text(row, R.id.tvMeasurement));
        DB db = openDb();
        Cursor stored = db.getRecordsWithAllColumnsBetweenTwoDates(0, Long.MAX_VALUE);
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        // 145/85 is stage 3: systolic in 140 to 159 outranks the diastolic's stage 2, as in
        // stageBoundaries.
        assertEquals(3, stored.getInt(stored.getColumnIndex("stage")));
        // times_of_day must equal the editor's bucket for the stored timestamp.
        assertEquals(editor.GetTimeOfDay(stored.getLong(stored.getColumnIndex("mdatetime"))),
                stored.getInt(stored.getColumnIndex("times_of_day")));
        // The record counts under the month row keyed by the current time.
        assertEquals(1, db.GetRecordsCountByMonth((int) db.getMonthId(TestData.monthKey(System.currentTimeMillis()))));

        // With "use defaults" on, the next add starts from the values last saved.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("defValue", true).commit();
        // MainActivity is paused and resumed after the preference changes behind it, before the
        // next add.
        controller.pause().resume();
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab).performClick();
        AddMeasureActivity next = editorFor(main, AddMeasureActivity.class, 1);
        assertEquals(145, ((NumberPicker) next.findViewById(R.id.npSystolic)).getValue());
        assertEquals(77, ((NumberPicker) next.findViewById(R.id.npPulse)).getValue());
    }

    @Test
    public void editMovesARecordToAnotherMonthAndDeleteRemovesItsMonth() {
        MainActivity main = mainWithRecords();
        tapRecord(main, 1, 0); // the March record
        AddMeasureActivity editor = editorFor(main, AddMeasureActivity.class, 2);
        assertEquals(118, ((NumberPicker) editor.findViewById(R.id.npSystolic)).getValue());
        // Moving the only March record to 20 May empties March, so one May group of two remains.
        redateAndSave(main, editor, Calendar.MAY, 20);
        assertEquals(1, list(main).getExpandableListAdapter().getGroupCount());
        assertEquals(2, list(main).getExpandableListAdapter().getChildrenCount(0));

        tapRecord(main, 0, 0); // the 20 May record, to a month with no group while May keeps one
        redateAndSave(main, editorFor(main, AddMeasureActivity.class, 2), Calendar.JANUARY, 15);
        // January adds a second group.
        assertEquals(2, list(main).getExpandableListAdapter().getGroupCount());

        // May is still the newest month, so its remaining record sits at 0,0.
        tapRecord(main, 0, 0); // the 2 May record
        AddMeasureActivity deleting = editorFor(main, AddMeasureActivity.class, 2);
        deleting.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        // Delete waits for the confirm dialog and does not finish on its own.
        assertFalse(deleting.isFinishing());
        confirmLatestDialog();
        returnResult(main, deleting);
        // Deleting 2 May empties May, leaving January as group 0 with one record.
        assertEquals(1, list(main).getExpandableListAdapter().getChildrenCount(0));

        tapRecord(main, 0, 0);
        AddMeasureActivity last = editorFor(main, AddMeasureActivity.class, 2);
        last.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        confirmLatestDialog();
        returnResult(main, last);
        assertEquals(0, list(main).getExpandableListAdapter().getGroupCount());
        // The last delete also removes the month row from the database.
        assertEquals(0, openDb().getMonthList().getCount());
    }

    @Test
    public void backAsksFirstOnlyWhenSomethingChanged() {
        MainActivity main = mainWithRecords();
        tapRecord(main, 0, 0);
        AddMeasureActivity untouched = editorFor(main, AddMeasureActivity.class, 2);
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
        // An untouched editor leaves on back at once with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());

        tapRecord(main, 0, 0);
        AddMeasureActivity changed = editorFor(main, AddMeasureActivity.class, 2);
        ((EditText) changed.findViewById(R.id.etComment)).setText("after a walk");
        changed.onBackPressed();
        // A changed comment makes back ask first; confirming the dialog finishes the editor.
        assertFalse(changed.isFinishing());
        confirmLatestDialog();
        assertTrue(changed.isFinishing());
    }

    @Test
    public void medicineEntryNeedsNameAndDoseThenShowsInTheList() {
        MainActivity main = mainWithRecords();
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_medicine).performClick();
        ActivityController<AddMedicineActivity> adding = editorControllerFor(main, AddMedicineActivity.class, 1);
        adding.get().findViewById(R.id.crdvTime2).performClick();
        adding.get().getSupportFragmentManager().executePendingTransactions();
        ((AddMedicineActivity.TimePickerFragment) adding.get().getSupportFragmentManager()
                .findFragmentByTag("timeFragment")).onTimeSet(null, 3, 7);
        // The picked 03:07 must survive the recreate, as the result's mdatetime shows below.
        AddMedicineActivity editor = adding.recreate().get(); // as on a rotation
        ListView drugs = editor.findViewById(R.id.lvDrugList);
        // Picking position 5 of the drug list fills the name field.
        drugs.performItemClick(drugs.getAdapter().getView(5, null, drugs), 5, 5);
        assertEquals("Losartan", ((EditText) editor.findViewById(R.id.edDrugName)).getText().toString());
        editor.findViewById(R.id.add_med_fab).performClick();
        // Saving without a dose shows the mustEnter toast and stays open.
        assertEquals(editor.getString(R.string.mustEnter), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.edDose)).setText(".");
        // A lone "." as the dose is refused as well.
        editor.findViewById(R.id.add_med_fab).performClick();
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.edDose)).setText("2,5");
        // "2,5" is accepted and later shown as 2.5, so the comma is read as a decimal point.
        editor.findViewById(R.id.add_med_fab).performClick();
        returnResult(main, editor);
        // The result time is today at 03:07 with seconds and milliseconds zeroed.
        Calendar picked = Calendar.getInstance();
        picked.set(Calendar.HOUR_OF_DAY, 3);
        picked.set(Calendar.MINUTE, 7);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        assertEquals(picked.getTimeInMillis(), shadowOf(editor).getResultIntent().getLongExtra("mdatetime", 0));

        ExpandableListView list = list(main);
        android.view.View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertEquals("Losartan", MainActivityTest.text(row, R.id.tvMeasurement));
        assertEquals("2.5 mg", MainActivityTest.text(row, R.id.tvPosition));

        tapRecord(main, 0, 0);
        AddMedicineActivity edit = editorFor(main, AddMedicineActivity.class, 2);
        // The edit form shows the dose without its unit.
        assertEquals("2.5", ((EditText) edit.findViewById(R.id.edDose)).getText().toString());
        ((EditText) edit.findViewById(R.id.edDose)).setText("5");
        edit.findViewById(R.id.add_med_fab).performClick();
        returnResult(main, edit);
        row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // A whole dose is shown with one decimal: 5 becomes "5.0 mg".
        assertEquals("5.0 mg", MainActivityTest.text(row, R.id.tvPosition));
    }

    @Test
    public void infoIconOpensTheStagesScreen() {
        AddMeasureActivity editor = Robolectric.buildActivity(AddMeasureActivity.class).setup().get();
        // The info icon opens StagesInfoActivity; the test then checks that the stages_info string
        // names hypotension and stage 2.
        editor.findViewById(R.id.ivStagesInfo).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(StagesInfoActivity.class.getName(), started.getComponent().getClassName());
        StagesInfoActivity info = Robolectric.buildActivity(StagesInfoActivity.class, started).setup().get();
        String shown = info.getString(R.string.stages_info);
        assertTrue(shown.contains("Hypotension") && shown.contains("stage 2"));
    }

    @Test
    public void stageBoundaries() {
        AddMeasureActivity editor = Robolectric.buildActivity(AddMeasureActivity.class).setup().get();
        // Each case is {systolic, diastolic, expected stage}: the higher band of the two values
        // wins, so 110/80 gives 2, but 85/100 gives 0, so a systolic below 90 outranks a high
        // diastolic.
        int[][] cases = {
                {89, 70, 0}, {110, 59, 0}, {90, 60, 1}, {119, 79, 1}, {120, 70, 2}, {110, 80, 2},
                {139, 89, 2}, {140, 70, 3}, {110, 90, 3}, {159, 99, 3}, {160, 70, 4}, {110, 100, 4},
                {85, 100, 0}};
        for (int[] c : cases) {
            assertEquals(c[0] + "/" + c[1], c[2], editor.GetHTNStage(c[0], c[1]));
        }
    }

    @Test
    public void timeOfDayBuckets() {
        AddMeasureActivity editor = Robolectric.buildActivity(AddMeasureActivity.class).setup().get();
        // {hour, bucket}: 5 to 11 give 0, 12 to 16 give 1, 17 to 23 give 2, and 0 to 4 give 3.
        int[][] hours = {{5, 0}, {11, 0}, {12, 1}, {16, 1}, {17, 2}, {23, 2}, {0, 3}, {4, 3}};
        for (int[] h : hours) {
            assertEquals("hour " + h[0], h[1], editor.GetTimeOfDay(TestData.at(2026, 3, 1, h[0])));
        }
    }

    @Test
    public void monthRowsFollowTheirRecords() {
        DB db = openDb();
        long march = TestData.at(2026, 3, 10, 8);
        TestData.measurement(db, march, 120, 80, 60, 2);
        // Two March records an hour apart; the reads below take getRecordsByMonth's first row as
        // the newer.
        TestData.measurement(db, march + 3600000, 121, 81, 61, 2);
        long marchId = db.getMonthId(TestData.monthKey(march));
        Cursor recs = db.getRecordsByMonth((int) marchId);
        recs.moveToFirst();
        int newer = recs.getInt(recs.getColumnIndex("_id"));
        recs.moveToNext();
        int older = recs.getInt(recs.getColumnIndex("_id"));

        long aprilKey = TestData.monthKey(TestData.at(2026, 4, 1, 8));
        // updateRec returns false while the old month still has records: the newer record stays in
        // March, then moves to April with the older one still in March.
        assertFalse(db.updateRec(newer, 0, march, marchId, 1, 1, 1, 1, 0, 0, 0, 0, "", 0, 0, ""));
        assertFalse(db.updateRec(newer, 0, march, db.getMonthId(aprilKey), 1, 1, 1, 1, 0, 0, 0, 0, "", 0, 0, ""));
        // March and April both have month rows now.
        assertEquals(2, db.getMonthList().getCount());
        // Moving the older record empties March, so updateRec returns true and one month row
        // remains.
        assertTrue(db.updateRec(older, 0, march, db.getMonthId(aprilKey), 1, 1, 1, 1, 0, 0, 0, 0, "", 0, 0, ""));
        assertEquals(1, db.getMonthList().getCount());

        // delRec gives false while April keeps the older record, and true for the delete that
        // empties it.
        assertFalse(db.delRec(newer));
        assertTrue(db.delRec(older));
        assertEquals(0, db.getMonthList().getCount());
        db.close();
    }
}
