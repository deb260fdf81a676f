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

import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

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
            Calendar morning = Calendar.getInstance();
            morning.set(Calendar.HOUR_OF_DAY, 8);
            long eight = morning.getTimeInMillis();
            long month = db.getMonthId(TestData.monthKey(eight));
            db.addRec(0, eight, 0, month, 135, 85, 2, 72, 1, 0, 0, "", 0, 0, "");
            db.addRec(1, eight + 600000, 0, month, 0, 0, 0, 0, 0, 0, 0, "Losartan", 50, 0, "");
            db.close();
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solmerix.bptracker");
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // lets the add button's prompt appear
        View root = main.getWindow().getDecorView();
        // Lays the screen out again: a view added during the first resume, such as the prompt,
        // was measured before the screen had a size.
        forceLayout(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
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

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(View view) throws Exception {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getClass().getName().contains("MaterialTapTargetPrompt")) {
            // The prompt draws its texts itself; they are read from its options.
            Field options = view.getClass().getDeclaredField("mPromptOptions");
            options.setAccessible(true);
            PromptOptions<?> prompt = (PromptOptions<?>) options.get(view);
            System.out.println(prompt.getPrimaryText() + "\n" + prompt.getSecondaryText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
