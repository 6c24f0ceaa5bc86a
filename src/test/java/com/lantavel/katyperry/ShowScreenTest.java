/*
 * Opens one activity through ScreenRig and reads its toolbar title, its listed rows and, when it
 * has player controls, the buttons that are actually shown. It then draws the whole window into a
 * bitmap, writes it out as a PNG, and prints the findings. Finally it compares the title and rows
 * with string resources whose names are built from the screen's class name. The rig is closed
 * last, after every read of the running screen.
 */
package com.lantavel.katyperry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the screen named by -Dscreen (Audio552604 by default) with its services, saves a picture
 * of it as target/screens/NAME.png and prints what it shows. As a test, it checks that the screen
 * opens with its toolbar title and its tracks listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreenTest {

    @Test
    public void opensWithItsTitleAndItsTracksListed() throws Exception {
        String name = System.getProperty("screen", "Audio552604");
        ScreenRig<? extends Activity> rig = new ScreenRig<>(
                Class.forName("com.lantavel.katyperry." + name).asSubclass(Activity.class));
        Activity screen = rig.screen;
        // String.valueOf turns a null title into "null", so the title compare fails instead of
        // throwing.
        String title = String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        List<String> tracks = rig.rowTitles();
        List<String> controls = new ArrayList<>();
        // A screen without player controls leaves their stub uninflated.
        View controlsView = screen.findViewById(R.id.music_controls);
        // instanceof is also false for null, so screens without controls skip the button walk here
        // and the player lines below.
        if (controlsView instanceof ViewGroup) {
            visibleButtons((ViewGroup) controlsView, controls);
        }

        View root = screen.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this needs the window to be laid out
        // already.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/screens", name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen:   " + name + "  (" + png + ", " + root.getWidth() + "x" + root.getHeight() + ")");
        System.out.println("Title:    " + title);
        System.out.println("Tracks:   " + String.join(" | ", tracks));
        if (controlsView instanceof ViewGroup) {
            System.out.println("Playing:  " + rig.text(R.id.track_title) + "  "
                    + rig.text(R.id.time_current) + " / " + rig.text(R.id.time_total));
            System.out.println("Controls: " + String.join(", ", controls));
        }

        Resources resources = screen.getResources();
        String pkg = screen.getPackageName();
        // For Audio552604 this looks up Audio552604_activity_title; a missing name gives
        // identifier 0, and getString then throws Resources.NotFoundException.
        assertEquals(resources.getString(resources.getIdentifier(name + "_activity_title", "string", pkg)), title);
        assertEquals(Arrays.asList(resources.getStringArray(
                resources.getIdentifier(name + "_track_titles", "array", pkg))), tracks);
        assertTrue(png.length() > 0);
        rig.close();
    }

    private static void visibleButtons(ViewGroup group, List<String> names) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // isShown is true only when the button and all its ancestors are visible; only
            // ImageButtons are collected, named by their content description.
            if (child instanceof ImageButton && child.isShown()) {
                names.add(String.valueOf(child.getContentDescription()));
            } else if (child instanceof ViewGroup) {
                // Walks nested layouts depth first, so button names come out in layout order.
                visibleButtons((ViewGroup) child, names);
            }
        }
    }
}
