/*
 * Follows a first launch under Robolectric: SplashActivity starts PagerActivity and finishes. The
 * intro is then built from the intent the splash started, so it sees the same extras. The test
 * checks that the pager and its page dots both have four entries and stay in step, and that the
 * registration button opens ActivationActivity and closes the intro.
 */
package com.syvozo.fmtaxi.ui;

import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.syvozo.fmtaxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launch with no stored key: splash, the four-page intro, then registration. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsThroughIntroToRegistration() throws Exception {
        // setup runs create, start and resume, so the splash begins its own work before it is
        // polled for isFinishing.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the splash starts the intro, then finishes
        waitUntil("the splash to close", splash::isFinishing);
        // getNextStartedActivity returns the intent recorded by startActivity; under Robolectric
        // that activity is not actually launched.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());

        PagerActivity intro = Robolectric.buildActivity(PagerActivity.class, next).setup().get();
        ViewPager pager = intro.findViewById(R.id.pager);
        ViewGroup dots = intro.findViewById(R.id.page_control);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        // Page 2 is chosen so that a dot other than the first has to become selected.
        pager.setCurrentItem(2);
        // Idling the main looper lets the page change reach the listener that updates the dots
        // before they are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dots.getChildAt(2).isSelected());
        assertTrue(!dots.getChildAt(0).isSelected());

        intro.findViewById(R.id.start_registration).performClick();
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // The intro finishes itself once registration starts.
        assertTrue(intro.isFinishing());
    }
}
