/*
 * Runs the app end to end under Robolectric and prints what it shows, without asserting anything.
 * A Host is made and given AudioCacheService before the activity is built. host.run is called
 * after setup and again after tapping the first cell. The test then prints the grid's titles, the
 * panel's title and whether it is shown, and SoundboardService's playbackState.
 */
package com.ralvovex;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, taps the first sound and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.service(AudioCacheService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run();

        RecyclerView grid = activity.findViewById(R.id.grid);
        StringBuilder titles = new StringBuilder();
        // Only the grid's laid-out children are read, which may be fewer than the playlist's
        // tracks.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.append(i > 0 ? ", " : "").append(((TextView) grid.getChildAt(i)).getText());
        }
        System.out.println("Grid: " + titles);

        // The tap goes through the listener that onBindViewHolder set, which calls
        // MainActivity.play with position 0.
        grid.getChildAt(0).performClick();
        host.run();
        TextView panelTitle = activity.findViewById(R.id.panel_title);
        System.out.println("Panel: " + panelTitle.getText() + " ("
                + (activity.findViewById(R.id.panel).isShown() ? "shown" : "hidden") + ")");
        System.out.println("Player: " + host.service(SoundboardService.class).playbackState);
    }
}
