/*
 * Robolectric tests of MainActivity's start-up, playback panel and grid. Each test opens the
 * screen through start(), which sets up the activity, keeps its controller for tearDown and then
 * lets Host hand every started intent to its service, so playlist and cache work has finished
 * before anything is checked. setUp clears the manager's static current playlist and creates
 * AudioCacheService first, so the activity's binding finds it. tearDown destroys the screens
 * before the services. Grid contents are read as titles joined by semicolons, and the span count
 * from the grid's GridLayoutManager.
 */
package com.ralvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Host host;

    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static in the manager, so it is cleared to keep one test's
        // playlist out of the next.
        Audioplayer_1590285909_647545e890_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        // Created before any screen, so its binding is already registered with the shadow
        // application when the activity binds.
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> screen : screens) {
            screen.destroy();
        }
        host.destroy();
    }

    /**
     * setup() brings the activity up to resumed and visible; the intents it starts reach their
     * services only when host.run() hands them over.
     */
    private ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(controller);
        host.run();
        return controller;
    }

    private static String titles(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is a TextView, only children that are laid out are read, and each
            // title ends in ';'.
            titles.append(((TextView) grid.getChildAt(i)).getText()).append(';');
        }
        return titles.toString();
    }

    /** With no saved playlist the default one is expanded and saved; the next start loads it. */
    @Test
    public void expandsTheDefaultPlaylistThenLoadsIt() throws Exception {
        MainActivity activity = start().get();
        assertEquals("Low tone;Middle tone;High tone;", titles(activity));
        assertTrue(activity.getFileStreamPath(MainActivity.PLAYLIST_FILE).exists());
        assertEquals(MainActivity.CACHE_FILE, host.service(AudioCacheService.class).currentFileName);

        // Clearing the static playlist makes the second start read the file saved by the first,
        // which the FRESH status confirms.
        Audioplayer_1590285909_647545e890_PlaylistManager.setCurrentPlaylist(null);
        activity = start().get();
        assertEquals(PlaylistStatus.FRESH,
                Audioplayer_1590285909_647545e890_PlaylistManager.getStatus(activity));
        assertEquals("Low tone;Middle tone;High tone;", titles(activity));
    }

    /** Tapping a sound plays it and shows the panel with its title; Stop stops and hides it. */
    @Test
    public void tapPlaysAndStopHides() throws Exception {
        MainActivity activity = start().get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        // Child 1 is Middle tone, per the order checked in the first test.
        grid.getChildAt(1).performClick();
        host.run();
        SoundboardService player = host.service(SoundboardService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.playbackState);
        assertEquals("Middle tone", player.getTrackTitle());
        View panel = activity.findViewById(R.id.panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Middle tone", ((TextView) activity.findViewById(R.id.panel_title)).getText());

        activity.findViewById(R.id.stop_button).performClick();
        host.run();
        // Moves the main looper's clock a second ahead, so work posted with a delay after Stop
        // runs before the panel is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.PlaybackState.Stopped, player.playbackState);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** The panel's saved state brings it back shown, with its title, when the screen is recreated. */
    @Test
    public void panelStaysShownAcrossRecreation() throws Exception {
        ActivityController<MainActivity> controller = start();
        controller.get().<RecyclerView>findViewById(R.id.grid).getChildAt(2).performClick();
        host.run();
        // recreate() destroys the activity and builds a new one from its saved instance state.
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.panel).getVisibility());
        assertEquals("High tone",
                ((TextView) controller.get().findViewById(R.id.panel_title)).getText().toString());
    }

    /** A phone keeps the minimum of two columns. */
    @Test
    public void phoneGridKeepsTwoColumns() throws Exception {
        assertEquals(2, spanCount(start().get()));
    }

    /** A tablet widens the grid to the span whose item width is nearest the preferred one. */
    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void tabletGridWidensToThePreferredItemWidth() throws Exception {
        // 300dp over a minimum of two spans targets 150px items: 1200px / 8 = 150.
        MainActivity activity = start().get();
        assertEquals(8, spanCount(activity));
        // Reattached, it computes again from the minimum of two.
        RecyclerView grid = activity.findViewById(R.id.grid);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(8, spanCount(activity));
    }

    private static int spanCount(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }
}
