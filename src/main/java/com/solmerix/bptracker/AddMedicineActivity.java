package com.solmerix.bptracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// Activity for adding/editing meds
public class AddMedicineActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The two TextViews show the values formatted from mDateTime; the CardViews around them open
     * the pickers.
     */
    TextView tvDate2, tvTime2;
    CardView crdvDate2, crdvTime2;
    EditText edDrugName,edDose;
    Spinner spUnit;
    ListView lvDrugList;
    FloatingActionButton add_med_fab;
    /**
     * Set by any edit, picker open or later spinner pick; if true, leaving asks for confirmation.
     * onCreate resets it to false after filling the fields.
     */
    boolean dataChanged;
    boolean useDefault;
    /**
     * Stays 0 when adding; when editing it holds the "_id" extra and is returned as "recId".
     */
    int RecId = 0;
    /**
     * Counts spinner callbacks so the first one, fired by the initial selection, is not taken as a
     * user change.
     */
    int spCounter = 0;
    boolean addRec = true;

    /**
     * Static so the static picker fragments can read and write it. Every instance and both
     * fragments share this one value.
     */
    static long mDateTime;  // date and time of medicine taken

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medicine);

        // setting up BottomAppBar
        BottomAppBar bottomBar = findViewById(R.id.add_med_bar);
        setSupportActionBar(bottomBar);

        // getting string array from resources
        String[] drugItems = getResources().getStringArray(R.array.drugs);
        // creating list for the simple adapter
        ArrayList<Map<String, String>> drugList = new ArrayList<>(drugItems.length);
        for (int i=0; i< drugItems.length; i++) {
            Map<String, String> m = new HashMap<>();
            m.put("drugName",drugItems[i]);
            drugList.add(m);
        }
        String[] from = {"drugName"};
        int[] to = {R.id.tvDrugName};
        // creating the simple adapter
        SimpleAdapter arrayAdapter = new SimpleAdapter(AddMedicineActivity.this, drugList,
                R.layout.drug_item, from, to );

        lvDrugList = findViewById(R.id.lvDrugList);
        // Picking a drug from the list only fills the name box; dose and unit stay as they are.
        lvDrugList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String drugName = ((TextView)view.findViewById(R.id.tvDrugName)).getText().toString();
                        edDrugName.setText(drugName);
                    }
                }
        );
        lvDrugList.setAdapter(arrayAdapter);

        // setting up date cardview
        crdvDate2 = findViewById(R.id.crdvDate2);
        crdvDate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "dateFragment");
                // Opening a picker marks the form changed, even if the dialog is then dismissed.
                dataChanged = true;
            }
        });
        // setting up time cardview
        crdvTime2 = findViewById(R.id.crdvTime2);
        crdvTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getSupportFragmentManager(), "timeFragment");
                dataChanged = true;
            }
        });

        // setting up drug name and dosage editview and spinner
        edDrugName = findViewById(R.id.edDrugName);
        edDose = findViewById(R.id.edDose);
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dataChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        edDrugName.addTextChangedListener(mTextWatcher);
        edDose.addTextChangedListener(mTextWatcher);
        spUnit = findViewById(R.id.spUnit);
        // Spinner On Item Selected Listener
        AdapterView.OnItemSelectedListener spItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from the programmatic setSelection in onCreate and
                // clears the flag. Only the second and later selections set it.
                if (++spCounter > 1) dataChanged = true;
                else dataChanged = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spUnit.setOnItemSelectedListener(spItemSelectedListener);

        add_med_fab = findViewById(R.id.add_med_fab);
        if (add_med_fab != null) add_med_fab.setOnClickListener(this);

        tvDate2 = findViewById(R.id.tvDate2);
        tvTime2 = findViewById(R.id.tvTime2);

        // get data from intent

        Intent intent = getIntent();
        // check if is to add new record or edit existing one and
        // get data from intent
        addRec = intent.getBooleanExtra("AddRec", true);
        useDefault = intent.getBooleanExtra("useDefault", false);
        // Missing "AddRec" is treated as adding a new record.
        if (addRec) {
            // new record - get system date and time as default
            mDateTime = System.currentTimeMillis();
            setDateAndTime();
            if (useDefault) { // get data from preferences
                SharedPreferences pref = getPreferences(MODE_PRIVATE);
                edDrugName.setText(pref.getString("defDrug", ""));
                // With no saved default the dose shows as "0.0". A saved 2.5 shows as "2.5".
                edDose.setText(String.valueOf(pref.getFloat("defDose", 0)));
                // These defaults come from this activity's own preferences, written by
                // saveMedicine. They are not the app-wide defaults read in setDateAndTime.
                spUnit.setSelection(pref.getInt("defUnit", 0));
            } else { // empty values (just in case there was leftover from previous intent
                edDrugName.setText("");
                edDose.setText("");
                spUnit.setSelection(0);
            }
        } else {
            // edit record
            // get record id
            RecId = intent.getIntExtra("_id", 0);
            // get date, time, and type
            mDateTime = intent.getLongExtra("mdatetime", 0);
            setDateAndTime();
            // get drug name from intent and set in editbox
            String drug = intent.getStringExtra("drug");
            edDrugName.setText(drug);
            // get dosage and set it in editbox
            Float dose = intent.getFloatExtra("dose", 0);
            // The float is shown as String.valueOf, so 5 becomes "5.0".
            edDose.setText(String.valueOf(dose));
            // get unit and set its in spinner
            int unit = intent.getIntExtra("unit",0);
            spUnit.setSelection(unit);
        }
        // A recreated screen, e.g. after a rotation, keeps the date and time picked before.
        if (savedInstanceState != null) {
            mDateTime = savedInstanceState.getLong("mdatetime", mDateTime);
            setDateAndTime();
        }
        // setText and setSelection above fired the watchers, so the flag is cleared only after all
        // fields are filled.
        dataChanged = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mdatetime", mDateTime);
    }

    // set date and time format and update cardviews
    public void setDateAndTime()
    {
        // get time format preference
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // "1", also the default, selects 24-hour display. Any other value gives 12-hour with
        // AM/PM, e.g. 14:05 becomes "2:05 PM".
        String selectedTimeFormat = pref.getString("timeFormat", "1");
        Boolean mTimeFormat24h = selectedTimeFormat.equals("1");
        // get time string based on preference
        DateFormat df = DateFormat.getDateInstance();
        String sData = df.format(mDateTime);
        tvDate2.setText(sData);
        String pattern =  mTimeFormat24h ? "HH:mm" : "h:mm a";
        SimpleDateFormat timeFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
        String sTime = timeFormatter.format(mDateTime);
        tvTime2.setText(sTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu options from the res/menu/editor_del_button.xml file.
        // This adds menu items to the app bar.
        getMenuInflater().inflate(R.menu.editor_del_button, menu);
        return true;
    }

    // onClick handler for FAB
    public void onClick(View view)
    {
        if (view.getId() == R.id.add_med_fab) {
           // save medicine only if drug name and dosage are provided
            if (edDrugName.getText().toString().trim().length() == 0 || edDose.getText().toString().trim().length() == 0) {
                Toast.makeText(this, getResources().getString(R.string.mustEnter), Toast.LENGTH_LONG).show();
            } else {
                try {
                    saveMedicine();
                } catch (NumberFormatException e) {
                    // A dose such as a lone "." is no number; the entry stays open.
                    Toast.makeText(this, getResources().getString(R.string.mustEnter), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // function to send data back to the main activity
    void saveMedicine()
    {
        Intent intent = new Intent();

        // "delRec" false tells the caller this is a save rather than a delete. recId 0 means a new
        // record.
        intent.putExtra("delRec", false);
        intent.putExtra("recId", RecId);
        // recType is 1 for Medicine
        intent.putExtra("type", 1);
        intent.putExtra("mdatetime", mDateTime);
        // Bucket computed in the device's default time zone.
        int time_of_day = GetTimeOfDay(mDateTime);
        // calculate time of day
        intent.putExtra("times_of_day", time_of_day);
        // calculate the first day of the month of the timestamp
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(mDateTime);
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.HOUR_OF_DAY,0);
        cal.set(java.util.Calendar.MINUTE,0);
        cal.set(java.util.Calendar.SECOND,0);
        cal.set(java.util.Calendar.MILLISECOND,0);
        // The zone is switched before the fields are resolved, so the value is midnight GMT on the
        // 1st of the local month. For example, a local 15 March 18:40 gives 1 March 00:00:00.000
        // GMT.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        intent.putExtra("month", cal.getTimeInMillis());
        intent.putExtra("drug",edDrugName.getText().toString());
        // The dose text is parsed twice, here and for the preference below. Both use the same
        // string, with a comma decimal separator read as a point.
        intent.putExtra("dosage",Float.parseFloat(edDose.getText().toString().replace(',', '.')));
        intent.putExtra("unit",spUnit.getSelectedItemPosition());
        setResult(RESULT_OK,intent);

        // Save preferences for next use
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("defDrug", edDrugName.getText().toString());
        editor.putFloat("defDose", Float.parseFloat(edDose.getText().toString().replace(',', '.')));
        editor.putInt("defUnit", spUnit.getSelectedItemPosition());
        editor.apply();

        finish();
    }

    // This utility function returns time of day (morning, early afternoon, etc.)
    // based on timestamp
    public int GetTimeOfDay(long timestamp)
    {
        // Get timestamp and extract hour to determine time of day
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        int time_of_day;
        // determine time of day based on hour
        if ((calendar.get(Calendar.HOUR_OF_DAY) >= 5) && (calendar.get(Calendar.HOUR_OF_DAY) <12))
            time_of_day = 0; // morning
        else if ((calendar.get(Calendar.HOUR_OF_DAY) >= 12) && (calendar.get(Calendar.HOUR_OF_DAY) < 17))
            time_of_day = 1; // early afternoon
        else if ((calendar.get(Calendar.HOUR_OF_DAY) >= 17) && (calendar.get(Calendar.HOUR_OF_DAY) < 24))
            time_of_day = 2; // late afternoon / evening
        else
            time_of_day = 3; // night

        return time_of_day;
    }

    // cancel any input (and close) if no data change has been made,
    // otherwise display confirmation dialog
    void cancelInput()
    {
        // Without changes the activity closes at once with RESULT_CANCELED. With changes, only the
        // positive button closes it.
        if (dataChanged) {
            // display confirmation dialog for no save
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LinearLayout layout = (LinearLayout)View.inflate(this, R.layout.ed_dlg_cancel,null);
            builder.setView(layout);
            builder.setIcon(R.drawable.ic_warning_black_24dp);
            builder.setTitle(R.string.dlg_cancel_title);
            builder.setPositiveButton(R.string.dlg_cancel_posbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            builder.setNegativeButton(R.string.dlg_cancel_negbtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            builder.show();
        } else { // no data changed, no dialog needed
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // override onBackPressed to display save dialog if data changed
    @Override
    public void onBackPressed() { cancelInput(); }

    // handler for delete action
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_delete) {
            // While adding there is no stored record to delete, so the delete item behaves like
            // back.
            if (addRec) { // when Add record cannot delete
                cancelInput();
                return true;
            } else {
                // create dialog for deleting record
                AlertDialog.Builder dlgDelete = new AlertDialog.Builder(this);
                dlgDelete.setIcon(R.drawable.ic_delete_forever_black_24dp);
                dlgDelete.setTitle(R.string.dlg_delete_title);
                dlgDelete.setMessage(R.string.dlg_delete_msg);
                dlgDelete.setPositiveButton(R.string.dlg_pos_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        // A delete result carries only the flag and the record id, with no drug
                        // data.
                        intent.putExtra("delRec", true);
                        intent.putExtra("recId", RecId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                dlgDelete.setNegativeButton(R.string.dlg_neg_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = dlgDelete.create();
                alertDialog.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // fragment class for time selection
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mDateTime);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    true);
        }

        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Do something with the time chosen by the user
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mDateTime);

            // Only the time of day changes and the date is kept. Seconds and milliseconds are
            // zeroed, so 08:15:42.300 becomes 08:15:00.000.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            mDateTime = calendar.getTimeInMillis();

            ((AddMedicineActivity) getActivity()).setDateAndTime();
        }
    }

    // fragment class for date selection
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mDateTime);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mDateTime);

            calendar.set(Calendar.YEAR, year);
            // The picker's month is 0-based like Calendar.MONTH, so it is stored unchanged. The
            // time of day is kept.
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            mDateTime = calendar.getTimeInMillis();

            ((AddMedicineActivity) getActivity()).setDateAndTime();
        }
    }
}
