/*
 * Opens the Audio596797 screen at 360 by 640 dp and xhdpi, then checks that every visible control
 * in the row holding the repeat indicator has width and lies fully inside the window.
 */
package com.lorrerel.joker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicControlsTest {

    @Test
    public void everyControlOfTheRowFitsANarrowPhone() {
        Host host = new Host();
        Activity screen = host.open(Audio596797.class, new Intent(host.app, Audio596797.class));
        View window = screen.getWindow().getDecorView();
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.indicator_repeat).getParent();
        // The location is filled into at; at[0] is the left edge in window pixels, so at xhdpi a
        // 720 px window needs 0 <= left and left plus width <= 720.
        int[] at = new int[2];
        for (int i = 0; i < row.getChildCount(); i++) {
            View control = row.getChildAt(i);
            if (control.getVisibility() == View.VISIBLE) {
                control.getLocationInWindow(at);
                // The resource entry name labels the failure, so each visible child must have an
                // id.
                String name = screen.getResources().getResourceEntryName(control.getId());
                assertTrue(name + " has no width", control.getWidth() > 0);
                assertTrue(name + " is off the window", at[0] >= 0 && at[0] + control.getWidth() <= window.getWidth());
            }
        }
    }
}
