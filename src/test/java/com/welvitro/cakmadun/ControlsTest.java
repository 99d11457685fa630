/*
 * Tests the two custom controls inside Robolectric: the span count a ColumnGridLayoutManager
 * settles on after a real layout pass under a given screen configuration, and the line limit of a
 * CustomCheckboxPreference's title in a preference list. Each test builds a fresh activity, puts
 * the control on screen and idles the main looper so layout has run before anything is read.
 */
package com.welvitro.cakmadun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The two controls on real screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The span count of a ColumnGridLayoutManager with the minimum, on a view of the width
     * that is shown on a screen; the manager is attached before the first layout.
     */
    private static int spanCount(int width, int minSpanCount) {
        // setup() takes the activity through create, start and resume, so it can take a content
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, minSpanCount);
        view.setLayoutManager(manager);
        // At mdpi one dp is one pixel, so the width given here in pixels matches the dp figures in
        // the qualifiers: 1800 px is 1800 dp.
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout pass is posted to the main looper, and idling it runs that pass before the
        // span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void onALargeScreenTheSpanCountFollowsTheViewWidth() {
        // Screen 1200 with a minimum of 2: columns of 600 are wanted, and a view of 1800 has 3.
        assertEquals(3, spanCount(1800, 2));
        // The worked example: screen 1200, minimum 3, view 1000 keeps 3.
        assertEquals(3, spanCount(1000, 3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void elsewhereTheSpanCountKeepsTheMinimum() {
        // The screen width and view width match the large case, but with the normal size qualifier
        // the count stays at the minimum of 2 instead of becoming 3.
        assertEquals(2, spanCount(1800, 2));
    }

    /**
     * Public and static so the fragment manager can create it without an outer instance.
     */
    public static class CheckboxScreen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setTitle("A checkbox whose title is long enough to need a second line");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void theCheckboxTitleIsNoLongerSingleLine() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CheckboxScreen screen = new CheckboxScreen();
        // commitNow attaches the fragment synchronously, and the looper idle below then lets the
        // list lay out its rows.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The screen holds one preference, so child 0 is its row.
        TextView title = screen.getListView().getChildAt(0).findViewById(android.R.id.title);
        // TextView reports Integer.MAX_VALUE when no line limit is set.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
