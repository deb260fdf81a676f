/*
 * Lets the user edit one reminder's time, message, alarm type, weekdays and active flag, then
 * hands the result back to the calling screen. onCreate reads the current values from the
 * launching intent into static fields, fills the widgets from them, and attaches listeners that
 * write each later edit back into those fields and set dataChanged. The FAB returns every field
 * through saveReminder, the delete menu item returns a delete request, and back, the toolbar arrow
 * or home go through cancelInput. cancelInput asks for confirmation only when dataChanged is true.
 */
package com.solmerix.bptracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;

public class EditReminderActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    // static variables
    static Long rmndrTime;
    static String rmndrName = "";
    /**
     * Position in the alarm type spinner, stored and returned as the type value.
     */
    static int rmndrType;
    static boolean time24hours;
    /**
     * Weekday flags from rMo to rSu: 1 means the reminder runs that day and 0 means it does not.
     * Each defaults to 1 when the intent lacks the extra.
     */
    static int rMo;
    static int rTu;
    static int rWe;
    static int rTh;
    static int rFr;
    static int rSa;
    static int rSu;
    /**
     * True once the user has edited something after onCreate finished, which makes cancelInput ask
     * before discarding.
     */
    static boolean dataChanged;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen is alive.
     */
    static Context activityContext;

    // normal variables
    boolean addRec = true;
    long recId;
    int rmndrActive = 1;
    /**
     * Counts onItemSelected calls across both spinners together, because both listeners increment
     * this one field.
     */
    int spCounter = 0;

    Switch er_sw_Active;
    TimePicker timePicker;
    ToggleButton tbMo, tbTu, tbWe, tbTh, tbFr, tbSa, tbSu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_reminder);
        final Toolbar toolbar = findViewById(R.id.er_toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelInput();
                }
            });
        }

        this.setSupportActionBar(findViewById(R.id.edr_bar));
        FloatingActionButton fab = findViewById(R.id.er_fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveReminder();
            }
        });
        timePicker = findViewById(R.id.timePicker);

        activityContext = this; // for static reference

        // get data from calling intent and display the value
        Intent newIntent = getIntent();
        // Each missing extra takes the default given here: 24-hour view, add mode, id 0, active,
        // time 0, type 0 and every weekday on.
        time24hours = newIntent.getBooleanExtra("time24hours", true);
        addRec = newIntent.getBooleanExtra("addRec", true);
        recId = newIntent.getLongExtra("recId", 0);
        rmndrActive = newIntent.getIntExtra("active", 1);
        rmndrName = newIntent.getStringExtra("name");
        // An empty or missing name falls back to the first entry of the alarm messages array.
        if (rmndrName != null && !rmndrName.equals(""))
            rmndrName = newIntent.getStringExtra("name");
        else
            rmndrName = getResources().getStringArray(R.array.alarm_messages)[0];
        rmndrTime = newIntent.getLongExtra("time", 0);
        rmndrType = newIntent.getIntExtra("type", 0);
        rMo = newIntent.getIntExtra("mo", 1);
        rTu = newIntent.getIntExtra("tu", 1);
        rWe = newIntent.getIntExtra("we", 1);
        rTh = newIntent.getIntExtra("th", 1);
        rFr = newIntent.getIntExtra("fr", 1);
        rSa = newIntent.getIntExtra("sa", 1);
        rSu = newIntent.getIntExtra("su", 1);

        // fill information based on the values passed in the intent
        Calendar rTimeStamp = Calendar.getInstance();
        // With the default time 0, the hour and minute are those of the epoch in the device's time
        // zone, not midnight. For example, a zone at UTC+2 shows 02:00.
        rTimeStamp.setTimeInMillis(rmndrTime);
        int hour = rTimeStamp.get(Calendar.HOUR_OF_DAY);
        int minute = rTimeStamp.get(Calendar.MINUTE);

        timePicker.setIs24HourView(time24hours);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                // Starts from the current date and replaces hour and minute, with seconds and
                // milliseconds zeroed. Picking 7:30 gives today at 07:30:00.000 in local time.
                final Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                rmndrTime = c.getTimeInMillis();
                dataChanged = true;
            }
        }); // listener

        // spinner for the reminder message
        Spinner spMessage = findViewById(R.id.spMessage);
        // Selects item 0 only when the name matches it exactly. Any other name, including a custom
        // one, selects item 1.
        if (spMessage.getItemAtPosition(0).toString().equals(rmndrName))
            spMessage.setSelection(0);
        else
            spMessage.setSelection(1);
        spMessage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // onItemSelected is called twice when set called therefore do not assign changes and ignore those changes on the first calls
                spCounter += 1;
                rmndrName = spMessage.getSelectedItem().toString();
                dataChanged = spCounter > 2; // onItemSelected is called twice therefore set data to changed after second call
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // spinner for the reminder type
        Spinner spAlarmType = findViewById(R.id.spAlarmType);
        // The stored type is used directly as the spinner position, so it must lie within the
        // spinner's item range.
        spAlarmType.setSelection(rmndrType);
        spAlarmType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spCounter += 1;
                // The selected position is stored as the type, so reordering the spinner entries
                // changes what saved types mean.
                rmndrType = position;
                // onItemSelected is called twice when set called therefore do not assign changes and ignore those changes on the first calls
                dataChanged = spCounter > 2; // onItemSelected is called twice therefore set data to changed after second call
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // toggle buttons for the day-of-week
        tbMo = findViewById(R.id.tb_mo);
        tbTu = findViewById(R.id.tb_tu);
        tbWe = findViewById(R.id.tb_we);
        tbTh = findViewById(R.id.tb_th);
        tbFr = findViewById(R.id.tb_fr);
        tbSa = findViewById(R.id.tb_sa);
        tbSu = findViewById(R.id.tb_su);
        // Checked states are set before any listener is attached, so these calls do not trigger
        // onCheckedChanged or mark data as changed.
        tbMo.setChecked(rMo == 1);
        tbTu.setChecked(rTu == 1);
        tbWe.setChecked(rWe == 1);
        tbTh.setChecked(rTh == 1);
        tbFr.setChecked(rFr == 1);
        tbSa.setChecked(rSa == 1);
        tbSu.setChecked(rSu == 1);

        tbMo.setOnCheckedChangeListener(this);
        tbTu.setOnCheckedChangeListener(this);
        tbWe.setOnCheckedChangeListener(this);
        tbTh.setOnCheckedChangeListener(this);
        tbFr.setOnCheckedChangeListener(this);
        tbSa.setOnCheckedChangeListener(this);
        tbSu.setOnCheckedChangeListener(this);

        er_sw_Active = findViewById(R.id.er_sw_Active);
        if (er_sw_Active != null) {
            er_sw_Active.setOnCheckedChangeListener(this); // create a listener when onCheckChange happens
            er_sw_Active.setChecked(rmndrActive == 1); // set the switch status from previous value
        }
        dataChanged = false; // reset data change to false
    }

    /**************************************************************************
     *   getMenuInflater() for Reminder Deletion Button at the toolbar bar
     **************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu holding the delete action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.er_del_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mnId = item.getItemId();

        // The action bar home button takes the same cancel path as back and the toolbar arrow.
        if (mnId == android.R.id.home) {
            cancelInput();
            return true;
        }
        if (mnId == R.id.er_menu_delete) {
            // A record that was never saved has nothing to delete, so this only cancels, with a
            // confirmation if edits exist.
            if (addRec) {
                cancelInput();
                return true;
            }
            AlertDialog.Builder dlgDel = new AlertDialog.Builder(this);
            LinearLayout llDel = (LinearLayout) View.inflate(this, R.layout.er_dlg_delete, null);
            dlgDel.setView(llDel);
            dlgDel.setIcon(R.drawable.ic_delete_forever_black_24dp);
            dlgDel.setTitle(R.string.er_delete_title);
            // Confirming returns RESULT_OK with delRec true and the record id, leaving the caller
            // to remove the record.
            dlgDel.setPositiveButton(R.string.er_delete_posbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.putExtra("delRec", true);
                    intent.putExtra("recId", recId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            // The negative button only closes the dialog and keeps the screen open.
            dlgDel.setNegativeButton(R.string.er_delete_negbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {}
            });
            dlgDel.show();
        }

        // The delete branch has no return of its own, so after showing the dialog control falls
        // through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        cancelInput();
    }

    /**************************************************************************
     *   cancelInput() for User cancels data input
     **************************************************************************/
    void cancelInput()
    {
        // With edits present, the user must confirm before the screen closes with RESULT_CANCELED.
        // Without edits it closes at once with no confirmation.
        if (dataChanged) { // if there were changes made to data
            AlertDialog.Builder dlgCancel = new AlertDialog.Builder(this);
            LinearLayout llCancel = (LinearLayout) View.inflate(this, R.layout.er_dlg_cancel, null);
            dlgCancel.setView(llCancel);
            dlgCancel.setIcon(R.drawable.ic_warning_black_24dp);
            dlgCancel.setTitle(R.string.er_cancel_title);
            dlgCancel.setPositiveButton(R.string.er_cancel_posbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            dlgCancel.setNegativeButton(R.string.er_cancel_negbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {}
            });
            dlgCancel.show();
        } else { // if no changes made
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Returns every current value, whether changed or not, with delRec false so the caller can
     * tell a save from a delete. recId is passed back unchanged, which is 0 in add mode when the
     * intent gave none.
     */
    void saveReminder() {
        Intent intent = new Intent();
        intent.putExtra("delRec", false);
        intent.putExtra("recId", recId);
        intent.putExtra("active", rmndrActive);
        intent.putExtra("name", rmndrName);
        intent.putExtra("time", rmndrTime);
        intent.putExtra("type", rmndrType);
        intent.putExtra("mo", rMo);
        intent.putExtra("tu", rTu);
        intent.putExtra("we", rWe);
        intent.putExtra("th", rTh);
        intent.putExtra("fr", rFr);
        intent.putExtra("sa", rSa);
        intent.putExtra("su", rSu);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the static reference, so the closed screen can be collected.
        activityContext = null;
        // The static field is cleared before the superclass teardown runs.
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // One listener serves the active switch and all seven day toggles, and the view id decides
        // which field is updated. An id not listed here updates no field but still reaches the
        // dataChanged line below.
        switch (compoundButton.getId()) {
            case R.id.er_sw_Active:
                // The switch uses the callback's boolean, while the day cases read the toggle's
                // own checked state. Both end as 1 or 0.
                if (b) // find out if the switch is TURN ON or OFF
                    rmndrActive = 1; // make the record active
                else
                    rmndrActive = 0; // make the record inactive
                break;
            case R.id.tb_mo:
                if (tbMo.isChecked())
                    rMo = 1;
                else
                    rMo = 0;
                break;
            case R.id.tb_tu:
                if (tbTu.isChecked())
                    rTu = 1;
                else
                    rTu = 0;
                break;
            case R.id.tb_we:
                if (tbWe.isChecked())
                    rWe = 1;
                else
                    rWe = 0;
                break;
            case R.id.tb_th:
                if (tbTh.isChecked())
                    rTh = 1;
                else
                    rTh = 0;
                break;
            case R.id.tb_fr:
                if (tbFr.isChecked())
                    rFr = 1;
                else
                    rFr = 0;
                break;
            case R.id.tb_sa:
                if (tbSa.isChecked())
                    rSa = 1;
                else
                    rSa = 0;
                break;
            case R.id.tb_su:
                if (tbSu.isChecked())
                    rSu = 1;
                else
                    rSu = 0;
                break;
        }
        // Any check change counts as an edit, including one that sets a toggle back to its
        // original state.
        dataChanged = true;
    }
}
