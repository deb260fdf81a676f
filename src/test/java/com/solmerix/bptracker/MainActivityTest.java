/*
 * Robolectric tests that seed the database through DB and TestData, launch MainActivity, and read
 * what its ExpandableListView adapter renders. One checks month grouping, order and row contents,
 * including a recycled row view; the other launches MainActivity twice within one test to check
 * what only a fresh install gets.
 */
package com.solmerix.bptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads a TextView's text by id; the cast throws if the id names another kind of view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree; matching on a name prefix also counts nested classes of
     * MaterialTapTargetPrompt, whose names extend it with '$'.
     */
    static boolean showsPrompt(View view) {
        if (view.getClass().getName().startsWith(MaterialTapTargetPrompt.class.getName())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPrompt(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Captured before each test so restoreZone can undo a test's change to the JVM-wide default
     * zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void recordsShowUnderTheirMonthsNewestMonthFirst() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // month keys lie on the day before here
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("versionCode", 17).commit(); // records of this version, not due for the GMT upgrade
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        // Two March records and one May record, so two groups are expected, May first.
        TestData.measurement(db, TestData.at(2026, 3, 10, 8), 118, 76, 64, 1);
        TestData.medicine(db, TestData.at(2026, 3, 11, 9), "Losartan", 50, 0);
        TestData.measurement(db, TestData.at(2026, 5, 2, 18), 150, 95, 80, 3);
        db.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = main.findViewById(R.id.elvMainList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("May 2026", text(adapter.getGroupView(0, true, null, list), R.id.tvMonthName));
        assertEquals("Mar 2026", text(adapter.getGroupView(1, true, null, list), R.id.tvMonthName));
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(2, adapter.getChildrenCount(1));
        View may = adapter.getChildView(0, 0, false, null, list);
        assertEquals("150/95", text(may, R.id.tvMeasurement));
        assertEquals("80", text(may, R.id.tvPulse));
        assertEquals("Left arm, Sitting", text(may, R.id.tvPosition));
        View pill = adapter.getChildView(1, 0, false, null, list);
        assertEquals("Losartan", text(pill, R.id.tvMeasurement));
        assertEquals("50.0 mg", text(pill, R.id.tvPosition));
        // Medicine rows hide the pulse field.
        assertEquals(View.GONE, pill.findViewById(R.id.tvPulse).getVisibility());
        // Handing the medicine row in as convertView checks that the adapter makes pulse visible
        // again; a measurement row left at GONE would fail here.
        View reused = adapter.getChildView(1, 1, false, pill, list); // the medicine row's view, recycled
        assertEquals(View.VISIBLE, reused.findViewById(R.id.tvPulse).getVisibility());
        assertEquals("64", text(reused, R.id.tvPulse));
    }

    @Test
    public void freshInstallOpensAboutOnceAndShowsTheAddPrompt() {
        // The first launch of a fresh install starts AboutActivity and shows the add prompt.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(showsPrompt(first.getWindow().getDecorView()));
        Robolectric.buildActivity(AboutActivity.class).setup();

        // The second launch, still in this test, must start nothing and show no prompt.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
        assertFalse(showsPrompt(second.getWindow().getDecorView()));
    }
}
