/*
 * Checks the help overlay on first and later runs, and the about screen's texts and outgoing
 * intents. The first-run flag outlives one MainActivity, which is why the second start shows no
 * overlay. The about tests find their buttons by child index in AboutActivity's view group, so
 * reordering that layout breaks them.
 */
package com.lorvenia.pencilcamerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvenia.pencilcamerahd.lib.R;

import org.junit.Test;

/**
 * The help overlay and the about screen.
 */
public class HelpAboutTest extends AppTestBase {

    @Test
    public void helpOverlayShowsOnTheFirstRunAndFromTheHelpButton() {
        MainActivity first = start(MainActivity.class);
        View overlay = first.mainView.getHelpOverlayButton();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        first.mainView.getHelpButton().performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // A second start is no longer a first run, so the overlay stays hidden until the help
        // button is pressed.
        MainActivity second = start(MainActivity.class);
        assertEquals(View.GONE, second.mainView.getHelpOverlayButton().getVisibility());
    }

    @Test
    public void aboutButtonOpensTheAboutScreenWithItsLinks() {
        MainActivity activity = start(MainActivity.class);
        activity.mainView.getAboutButton().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // The recorded intent only names AboutActivity; the screen is started on its own to
        // inspect its views.
        AboutActivity about = start(AboutActivity.class);
        ViewGroup screen = about.mainView;
        // Children 0 and 1 are the two text blocks; the buttons come after them.
        assertEquals(about.getString(R.string.about_us), ((TextView) screen.getChildAt(0)).getText().toString());
        assertEquals(about.getString(R.string.about_info), ((TextView) screen.getChildAt(1)).getText().toString());

        // The e-mail button is the last of the contact buttons.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        Intent email = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(about.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void storeButtonsWithNoStoreAppLeaveTheAboutScreenUp() {
        AboutActivity about = start(AboutActivity.class);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves; the test passes only if AboutActivity catches it and starts nothing.
        shadowOf(about.getApplication()).checkActivities(true);
        // The two store buttons: no app on this device opens a market:// link.
        about.mainView.getChildAt(3).performClick();
        about.mainView.getChildAt(5).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
