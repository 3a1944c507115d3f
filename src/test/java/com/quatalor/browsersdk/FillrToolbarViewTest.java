/*
 * Drives the toolbar through three field focuses on Robolectric's main looper. The first focus
 * plays the intro and leaves the bar, text and icon visible, with the dev key registered as a
 * Mixpanel super property. The second starts no animation. The third starts an animation on the
 * text and icon that is gone once the looper is idled.
 */
package com.quatalor.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quatalor.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FillrToolbarViewTest {

    @Test
    public void introThenFadeAfterThreeFocuses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FillrToolbarView toolbar = new FillrToolbarView(activity, "dev-key-1");
        activity.setContentView(toolbar);
        View text = toolbar.findViewById(R.id.fillr_toolbar_text);
        View icon = toolbar.findViewById(R.id.fillr_toolbar_icon);

        // The first focus hides the bar, then slides it, the text and the icon in.
        toolbar.onFieldFocussed();
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        // Three seconds of looper time let the intro animations run to their end.
        idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
        // After the intro ends, no animation is left on the text.
        assertNull(text.getAnimation());
        // "Bar Shown" went through the Mixpanel client with the base properties.
        assertEquals("dev-key-1", MixpanelAPI.getInstance(activity, "YOUR_MIXPANEL_TOKEN")
                .getSuperProperties().optString("dev_key"));

        toolbar.onFieldFocussed();
        assertNull(text.getAnimation());
        toolbar.onFieldFocussed();
        // The third focus attaches an animation to both the text and the icon; idling then lets it
        // finish and clears it.
        assertNotNull(text.getAnimation());
        assertNotNull(icon.getAnimation());
        idle();
        assertNull(text.getAnimation());
        assertNull(icon.getAnimation());
    }

    private static void idle() {
        // Advances the main looper's clock by 3 s, running every task and animation frame due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
