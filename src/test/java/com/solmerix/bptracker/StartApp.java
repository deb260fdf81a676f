package com.solmerix.bptracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, under Robolectric, prints the texts of the screen
 * and saves a picture of it to target/main-screen.png. Not part of the test run: see README.
 * With -Dsample=true a measurement and a medicine entry are stored first, through DB.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("sample")) {
            DB db = new DB(RuntimeEnvironment.getApplication());
            db.open();
            long now = System.currentTimeMillis();
            long month = db.getMonthId(TestData.monthKey(now));
            db.addRec(0, now, 0, month, 135, 85, 2, 72, 1, 0, 0, "", 0, 0, "");
            db.addRec(1, now - 3600000, 0, month, 0, 0, 0, 0, 0, 0, 0, "Losartan", 50, 0, "");
            db.close();
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solmerix.bptracker");
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        if (next != null) System.out.println("started: " + next.getComponent().getShortClassName());
        System.out.println("picture: target/main-screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
