/*
 * An Android screen for entering a new blood pressure reading or editing an existing one:
 * systolic, diastolic and pulse, an arrhythmia flag, measurement site and position, a comment, and
 * a date and time. onCreate reads the "AddRec" extra to choose between a new record, filled from
 * saved defaults or fixed values, and an edit, filled from the intent extras. Every input listener
 * sets dataChanged, which decides whether cancelling asks for confirmation. The measurement time
 * lives in the static mDateTime, which the two nested picker fragments read and overwrite. The
 * caller gets a result intent: saveMeasurement returns all the values, and the delete menu returns
 * only delRec true and recId.
 */
package com.solmerix.bptracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the click listener for both the save button and the stage info icon; onClick tells
 * them apart by view id.
 */
public class AddMeasureActivity extends AppCompatActivity implements View.OnClickListener {
    TextView tvDate, tvTime, tvStageName;
    ImageView ivStagePic, ivStagesInfo;
    CardView crdvDate, crdvTime;
    NumberPicker npSystolic, npDiastolic, npPulse;
    Spinner spSite, spPosition;
    EditText etComment;
    FloatingActionButton am_fab;
    CheckBox chbAddM;
    /**
     * Mirrors the checkbox state and is sent as 1 or 0 under "arrhytm" on save.
     */
    boolean IsArrhytm = false;
    /**
     * Stays 0 for a new record; when editing it comes from the "_id" extra and is returned as
     * "recId" on save and on delete.
     */
    int RecId = 0;
    /**
     * Counts spinner selection callbacks. The two spinners each report one selection after layout
     * without any user action, so dataChanged only becomes true from the third callback on.
     */
    int spCounter = 0;
    /**
     * True for a new record. It chooses the start-up path in onCreate and makes the delete menu
     * item behave like cancel.
     */
    boolean addRec = true;
    /**
     * Set by every input listener and reset at the end of onCreate. cancelInput asks for
     * confirmation only while it is true.
     */
    boolean dataChanged;
    boolean useDefault;
    /**
     * Measurement time in epoch milliseconds. It is static so that the static picker fragments can
     * read and write it without holding the activity; every instance of this screen therefore
     * shares one value.
     */
    static long mDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_measure);
        Toolbar am_toolbar = findViewById(R.id.am_toolbar);
        if (am_toolbar != null) {
            am_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's navigation arrow goes through the same confirmation as the
                    // back key.
                    cancelInput();
                }
            });
        }
        // Makes this bar the action bar, so the delete item from onCreateOptionsMenu appears on
        // it.
        setSupportActionBar(findViewById(R.id.addm_bar));
        crdvDate = findViewById(R.id.crdvDate);
        crdvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dateFragment = new DatePickerFragment();
                dateFragment.show(getSupportFragmentManager(), "dateFragment");
                // Marked as changed as soon as the dialog opens, even if the user then dismisses
                // it without picking anything.
                dataChanged = true;
            }
        });
        crdvTime = findViewById(R.id.crdvTime);
        crdvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment timeFragment = new TimePickerFragment();
                timeFragment.show(getSupportFragmentManager(), "timeFragment");
                dataChanged = true;
            }
        });
        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);
        ivStagePic = findViewById(R.id.ivStagePic);
        tvStageName = findViewById(R.id.tvStageName);
        npSystolic = findViewById(R.id.npSystolic);
        npDiastolic = findViewById(R.id.npDiastolic);
        npPulse = findViewById(R.id.npPulse);
        // Shared by the systolic and diastolic pickers. The moved picker reports its new value,
        // and the other picker's current value is read, so the stage always reflects both numbers.
        // For example, moving systolic to 145 while diastolic is 85 gives stage 3.
        NumberPicker.OnValueChangeListener pressureChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int pickerId = picker.getId(), newStage = 0;
                switch (pickerId) {
                    case R.id.npSystolic:
                        newStage = GetHTNStage(newVal, npDiastolic.getValue());
                        break;
                    case R.id.npDiastolic:
                        newStage = GetHTNStage(npSystolic.getValue(), newVal);
                        break;
                }
                dataChanged = true;
                RefreshHTNStageViews(newStage);
            }
        };
        npSystolic.setOnValueChangedListener(pressureChangeListener);
        npDiastolic.setOnValueChangedListener(pressureChangeListener);
        // Pulse has no effect on the stage, so this listener only marks the input as changed.
        npPulse.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dataChanged = true;
            }
        });
        chbAddM = findViewById(R.id.chbAddM);
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag is kept in step here, which also covers the setChecked call on the edit
                // path.
                IsArrhytm = isChecked;
                dataChanged = true;
            }
        };
        chbAddM.setOnCheckedChangeListener(onCheckedChangeListener);
        spSite = findViewById(R.id.spSite);
        spPosition = findViewById(R.id.spPosition);
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spCounter++;
                // The first two callbacks assign false, which the start-up reset also leaves in
                // place.
                dataChanged = spCounter > 2;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        spSite.setOnItemSelectedListener(onItemSelectedListener);
        spPosition.setOnItemSelectedListener(onItemSelectedListener);
        etComment = findViewById(R.id.etComment);
        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Also fires for the setText on the edit path, which is why dataChanged is cleared
                // after loading.
                dataChanged = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ivStagesInfo = findViewById(R.id.ivStagesInfo);
        if (ivStagesInfo != null) {
            ivStagesInfo.setOnClickListener(this);
        }

        // Ranges are set before any setValue call below, so the loaded values fit the pickers.
        // Values set from code do not fire the change listeners, so the stage is refreshed
        // explicitly further down.
        npSystolic.setMinValue(50);
        npSystolic.setMaxValue(240);
        npDiastolic.setMinValue(35);
        npDiastolic.setMaxValue(140);
        npPulse.setMinValue(30);
        npPulse.setMaxValue(200);
        //routine for "FAB" button on click
        am_fab = findViewById(R.id.am_fab);
        if (am_fab != null) {
            am_fab.setOnClickListener(this);
        }
        Intent editorIntent = getIntent();
        // Both extras default to a new record without saved defaults when the caller omits them.
        addRec = editorIntent.getBooleanExtra("AddRec", true);
        useDefault = editorIntent.getBooleanExtra("useDefault", false);
        int curHTNStage;
        if (addRec) {
            mDateTime = System.currentTimeMillis();
            setDateAndTime();
            if (useDefault) {
                // This is the activity-private preferences file that saveMeasurement writes, so a
                // new record starts from the last saved values.
                SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                int defSys = preferences.getInt("defSys", 119);
                int defDias = preferences.getInt("defDias", 79);
                int defPulse = preferences.getInt("defPulse", 60);
                npSystolic.setValue(defSys);
                npDiastolic.setValue(defDias);
                npPulse.setValue(defPulse);
                spSite.setSelection(preferences.getInt("defSite", 0));
                spPosition.setSelection(preferences.getInt("defPosition", 0));
            } else {
                // With 119/79 neither value reaches a higher band and neither is below the
                // hypotension limits, so the screen opens on stage 1.
                npSystolic.setValue(119);
                npDiastolic.setValue(79);
                npPulse.setValue(60);
            }
        } else {
            // Edit path: the keys here match those the caller supplies, and a missing key falls
            // back to 0.
            RecId = editorIntent.getIntExtra("_id", 0);
            mDateTime = editorIntent.getLongExtra("mdatetime", 0L);
            setDateAndTime();
            npSystolic.setValue(editorIntent.getIntExtra("sys", 0));
            npDiastolic.setValue(editorIntent.getIntExtra("dias", 0));
            npPulse.setValue(editorIntent.getIntExtra("pulse", 0));
            // An "arrhytm" of 1 means checked; setChecked also updates IsArrhytm through the
            // listener.
            chbAddM.setChecked(editorIntent.getIntExtra("arrhytm", 0) == 1);
            spSite.setSelection(editorIntent.getIntExtra("side_id", 0));
            spPosition.setSelection(editorIntent.getIntExtra("pos_id", 0));
            etComment.setText(editorIntent.getStringExtra("comment"));
        }
        // A recreated screen, e.g. after a rotation, keeps the date and time picked before.
        if (savedInstanceState != null) {
            // The saved value falls back to the time just loaded when the key is absent.
            mDateTime = savedInstanceState.getLong("mdatetime", mDateTime);
            setDateAndTime();
        }
        curHTNStage = GetHTNStage(npSystolic.getValue(), npDiastolic.getValue());
        RefreshHTNStageViews(curHTNStage);  //Finally refresh hypertension stage views
        // Cleared last, because loading values above triggered the text and checkbox listeners.
        dataChanged = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mdatetime", mDateTime);
    }

    public void setDateAndTime() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The "timeFormat" value from the app's default preferences picks the label style; "1" or
        // a missing value means 24-hour.
        boolean is24HourFormat = (sharedPreferences.getString("timeFormat", "1").equals("1"));
        DateFormat df = DateFormat.getDateInstance();
        // The date uses the default locale's date style, and the time uses either pattern below;
        // for example, 14:05 shows as "14:05" or "2:05 PM".
        tvDate.setText(df.format(mDateTime));
        String pattern;
        if (is24HourFormat) {
            pattern = "HH:mm";
        } else {
            pattern = "h:mm a";
        }
        SimpleDateFormat timeFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
        tvTime.setText(timeFormatter.format(mDateTime));
    }

    /**
     * Leaves with RESULT_CANCELED either at once or, if anything was changed, only after the user
     * confirms in a dialog; the negative button just closes the dialog.
     */
    void cancelInput() {
        if (dataChanged) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddMeasureActivity.this);
            LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.ed_dlg_cancel, null);
            alertDialogBuilder.setView(layout);
            alertDialogBuilder.setIcon(R.drawable.ic_warning_black_24dp);
            alertDialogBuilder.setTitle(R.string.dlg_cancel_title);
            //If positive button clicked, cancel changes and exit from activity
            alertDialogBuilder.setPositiveButton(R.string.dlg_cancel_posbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            //If negative button clicked - dismiss dialog
            alertDialogBuilder.setNegativeButton(R.string.dlg_cancel_negbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            //Finally show dialog
            alertDialogBuilder.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Maps the hour in the device's time zone to a bucket: 5 to 11 gives 0, 12 to 16 gives 1, 17
     * to 23 gives 2, and 0 to 4 gives 3. For example, 13:30 gives 1 and 03:10 gives 3.
     */
    public int GetTimeOfDay(long MeasurementTime) {
        int timeOfDay = 0;

        Calendar measureTime = Calendar.getInstance();
        measureTime.setTimeInMillis(MeasurementTime);
        //If time from 5:00 to 12:00 - init morning measurement, else...
        if (measureTime.get(Calendar.HOUR_OF_DAY) >= 5 && measureTime.get(Calendar.HOUR_OF_DAY) < 12) {
            timeOfDay = 0;
        }
        //If time from 12:00 to 17:00 - init day measurement, else...
        else if (measureTime.get(Calendar.HOUR_OF_DAY) >= 12 && measureTime.get(Calendar.HOUR_OF_DAY) < 17) {
            timeOfDay = 1;
        }
        //If time from 17:00 to 0:00 - init evening measurement, else... (HOUR_OF_DAY >= 0 && HOUR_OF_DAY<5)
        else if (measureTime.get(Calendar.HOUR_OF_DAY) >= 17 && measureTime.get(Calendar.HOUR_OF_DAY) < 24) {
            timeOfDay = 2;
        } else {
            timeOfDay = 3;
        }

        return timeOfDay;
    }

    /**
     * Packs every input into the result intent, stores the values as defaults for the next new
     * record, and closes with RESULT_OK.
     */
    void saveMeasurement() {
        //create reference to data intent and fill it with values from views
        Intent dataIntent = new Intent();
        //when saving, the record is never deleted
        //so, first at all - put delRec in data intent (in order to Delete record procedure)
        dataIntent.putExtra("delRec", false);
        //Now simply save _ID and MeasurementType
        dataIntent.putExtra("recId", RecId);
        // The type is always 0 from this screen.
        dataIntent.putExtra("type", 0);
        //Save date and time
        dataIntent.putExtra("mdatetime", mDateTime);
        //Determine NOT understandable value for user but necessary to black box - time of day
        int curTimeOfDay = GetTimeOfDay(mDateTime);
        dataIntent.putExtra("times_of_day", curTimeOfDay);
        //Start of the measurement's month
        Calendar curCal = Calendar.getInstance();
        // The first-of-month fields are set in local time, and the zone is switched to GMT before
        // reading the millis. The fields are therefore read as GMT: a reading on 15 March at 10:00
        // local yields 1 March 00:00 UTC.
        curCal.setTimeInMillis(mDateTime);
        curCal.set(Calendar.DATE, 1);
        curCal.set(Calendar.HOUR_OF_DAY, 0);
        curCal.set(Calendar.MINUTE, 0);
        curCal.set(Calendar.SECOND, 0);
        curCal.set(Calendar.MILLISECOND, 0);
        curCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        dataIntent.putExtra("month", curCal.getTimeInMillis());
        dataIntent.putExtra("systolic", npSystolic.getValue());
        dataIntent.putExtra("diastolic", npDiastolic.getValue());
        // The stage is recomputed from the final picker values rather than taken from what the
        // views show.
        int hypertensionStage = GetHTNStage(npSystolic.getValue(), npDiastolic.getValue());
        dataIntent.putExtra("stage", hypertensionStage);
        dataIntent.putExtra("pulse", npPulse.getValue());
        int arrhytmValue = (IsArrhytm) ? 1 : 0;
        dataIntent.putExtra("arrhytm", arrhytmValue);
        //Simple spinner position.
        dataIntent.putExtra("side_id", spSite.getSelectedItemPosition());
        //Simple spinner position.
        dataIntent.putExtra("pos_id", spPosition.getSelectedItemPosition());
        //Extract comment from EditText to dataIntent
        dataIntent.putExtra("comment", etComment.getText().toString());
        //Save input parameters as measurements
        setResult(RESULT_OK, dataIntent);
        //For quick open activity in addRecord all parameters (besides date time - it can be calculated)
        //also save in sharedPreferences.
        SharedPreferences.Editor defEdit = getPreferences(MODE_PRIVATE).edit();
        defEdit.putInt("defSys", npSystolic.getValue());
        defEdit.putInt("defDias", npDiastolic.getValue());
        defEdit.putInt("defPulse", npPulse.getValue());
        defEdit.putInt("defSite", spSite.getSelectedItemPosition());
        defEdit.putInt("defPosition", spPosition.getSelectedItemPosition());
        // apply writes in the background, so finish below does not wait for the disk.
        defEdit.apply();
        //Finish activity
        finish();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id between saving and opening the stage information screen.
        switch (view.getId()) {
            case R.id.am_fab:
                saveMeasurement();
                break;
            case R.id.ivStagesInfo:
                Intent intent = new Intent(this, StagesInfoActivity.class);
                startActivity(intent);
        }
    }

    /**
     * A static fragment, so the framework can recreate it. It works through the static mDateTime
     * and calls back into the host activity to redraw the labels.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the measurement date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens on the current measurement date. Calendar and DatePickerDialog both
            // count months from zero, so the month passes through unchanged.
            c.setTimeInMillis(mDateTime);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar c = Calendar.getInstance();
            // Starting from the old time keeps the hour and minute while the date fields are
            // replaced.
            c.setTimeInMillis(mDateTime);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            mDateTime = c.getTimeInMillis();
            ((AddMeasureActivity) getActivity()).setDateAndTime();
        }
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the measurement time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens on the current measurement hour and minute.
            c.setTimeInMillis(mDateTime);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Create a new instance of TimePickerDialog and return it
            // The dialog always opens in 24-hour view, whatever the label format is.
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();
            // Keeps the date and zeroes seconds and milliseconds, so a picked time is exact to the
            // minute.
            c.setTimeInMillis(mDateTime);
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            mDateTime = c.getTimeInMillis();
            ((AddMeasureActivity) getActivity()).setDateAndTime();
        }
    }

    /*
    !!!Now refresh HTN Stage Text and image views.
    !!!HOWEVER it's strongly dependent from HTN stage -> hard code
    */
    public void RefreshHTNStageViews(int hypertensionStage) {
        // Stages 0 to 4 each get a color and a name; any other value leaves both views as they
        // are.
        switch (hypertensionStage) {
            case 0:
                ivStagePic.setBackgroundColor(Color.rgb(12, 49, 216));
                tvStageName.setText(R.string.stHypotension);
                break;
            case 1:
                ivStagePic.setBackgroundColor(Color.rgb(51, 204, 0));
                tvStageName.setText(R.string.stNormal);
                break;
            case 2:
                ivStagePic.setBackgroundColor(Color.rgb(187, 241, 37));
                tvStageName.setText(R.string.stPrehyp);
                break;
            case 3:
                ivStagePic.setBackgroundColor(Color.rgb(244, 236, 6));
                tvStageName.setText(R.string.stHypSt1);
                break;
            case 4:
                ivStagePic.setBackgroundColor(Color.rgb(244, 113, 6));
                tvStageName.setText(R.string.stHypSt2);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the delete item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.editor_del_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // A record that was never saved has nothing to delete, so delete acts like cancel.
                if (addRec) {
                    cancelInput();
                    return true;
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddMeasureActivity.this);
                    alertDialogBuilder.setIcon(R.drawable.ic_delete_forever_black_24dp);
                    alertDialogBuilder.setTitle(R.string.dlg_delete_title);
                    alertDialogBuilder.setMessage(R.string.dlg_delete_msg);
                    //If positive button clicked, delete record and close activity
                    alertDialogBuilder.setPositiveButton(R.string.dlg_pos_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The caller deletes by recId when delRec is true. No measurement
                            // values are returned.
                            //put 'delRec' in data intent (in order to Delete record procedure)
                            Intent RetIntnt = new Intent();
                            // The result carries only delRec true and recId; no measurement values
                            // are returned.
                            RetIntnt.putExtra("delRec", true);
                            RetIntnt.putExtra("recId", RecId);
                            setResult(RESULT_OK, RetIntnt);
                            finish();
                        }
                    });
                    //If negative button clicked - dismiss dialog
                    alertDialogBuilder.setNegativeButton(R.string.dlg_neg_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    //Finally create dialog and show it
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The back key gets the same unsaved-changes confirmation as the toolbar arrow.
        cancelInput();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
    Calculates hypertension stage.
    Based on MAX result from two schemes.
    */
    public int GetHTNStage(int Systolic, int Diastolic) {
        // Each value is graded into a band from 1 to 4 and the higher band wins. If either value
        // is below its hypotension limit, the result is 0 whatever the bands are.
        int hypertensionStage;
        int StageSys = 0, StageDias = 0;

        //The first stage - only by SYS value
        if (Systolic < 120) {
            //top limit for Normal stage
            StageSys = 1;
        }
        if (Systolic >= 120 && Systolic < 140) {
            //top limit for preHypertension stage
            StageSys = 2;
        }
        if (Systolic >= 140 && Systolic < 160) {
            //top limit for Hypertension stage I
            StageSys = 3;
        }
        if (Systolic >= 160) {
            StageSys = 4;
        }

        //The second stage - only by DIAS value
        if (Diastolic < 80) {
            //top limit for Normal stage
            StageDias = 1;
        }
        if (Diastolic >= 80 && Diastolic < 90) {
            //top limit for preHypertension stage
            StageDias = 2;
        }
        if (Diastolic >= 90 && Diastolic < 100) {
            //top limit for Hypertension stage I
            StageDias = 3;
        }
        if (Diastolic >= 100) {
            StageDias = 4;
        }
        //First check whether either number is below Arterial Hypotension level
        if (Systolic < 90 || Diastolic < 60) {
            hypertensionStage = 0;
        } else {
            //If not...
            // Showing most important stage
            if (StageSys >= StageDias) {
                hypertensionStage = StageSys;
            } else {
                hypertensionStage = StageDias;
            }
        }
        return hypertensionStage;
    }

}
