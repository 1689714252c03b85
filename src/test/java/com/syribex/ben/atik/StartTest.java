/*
 * Opens the app the way a launcher would and records what it shows. The test asks the package
 * manager for the launch intent, loads the activity class it names and builds that activity with
 * the intent, after ServiceHost has bound AudioService. It waits until at least three playlist
 * rows are laid out and taps the first. It then prints the action bar title, each row's texts and
 * the now-playing title, and saves the drawn decor view as a PNG. Native graphics mode is what
 * lets the bitmap capture real drawing.
 */
package com.syribex.ben.atik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (the README's start command runs this class): the launcher activity named by
 * the manifest opens under the manifest's application, with its services run by ServiceHost, and
 * a tap on the first track plays it. It prints what the screen shows and saves a screenshot to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensOnTheSamplePlaylist() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's application class must be the one Robolectric created.
        assertTrue(app instanceof AndromoApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // the host's media player reads each track as two seconds long, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The host is built before the activity, so the activity's bind reaches AudioService's
        // binder.
        ServiceHost host = new ServiceHost(AudioService.class);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // rows lays out the screen on every check, because the RecyclerView only creates its
        // children after a layout pass.
        host.runUntil(() -> rows(activity, screen).size() >= 3);
        // a tap on the first track plays it
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();

        CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        List<String> rows = rows(activity, screen);
        System.out.println("Title: " + title);
        for (String row : rows) {
            System.out.println("Track: " + row);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

        // The bitmap takes its size from the 480 by 800 layout that rows performed.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());

        // The asserts come after the printing and the screenshot, so that output exists even when
        // an assert fails.
        assertEquals(app.getString(R.string.Audio169242_activity_title), title.toString());
        assertTrue(rows.containsAll(List.of("Sample Tone", "Radio Tone Download", "Radio Live")));
        assertEquals("Sample Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    /** The texts of the playlist's rows, after a layout pass of the screen. */
    private static List<String> rows(Activity activity, View screen) {
        // Exact 480 by 800 specs fix the size, so the layout and the screenshot don't depend on
        // the default window size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Non-empty TextViews are collected depth-first and groups are searched, so a row with a
        // title and a subtitle adds two strings and empty texts add none.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
