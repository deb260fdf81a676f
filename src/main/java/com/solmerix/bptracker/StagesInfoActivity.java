/*
 * Shows a static stages layout with its toolbar set as the action bar.
 */
package com.solmerix.bptracker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class StagesInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stages_info);

        //find the toolbar element
        Toolbar myToolbar = findViewById(R.id.si_toolbar);
        //set up custom toolbar
        setSupportActionBar(myToolbar);

    }

}
