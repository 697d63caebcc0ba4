package com.fm.datamigration.sony.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.fm.datamigration.sony.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void webPagesAreNotGivenTheLocation() {
        boolean[] allowed = {true};
        new ConfiguredWebView.WindowChromeClient().onGeolocationPermissionsShowPrompt(
                "https://example.com/", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    private static SpannedTextView codeView(List<Integer> modes) {
        SpannedTextView view = new SpannedTextView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        view.setText("7475");
        view.setOnModeChangeListener(modes::add);
        return view;
    }

    /** Scrolling asked for during a roll scrolls; the stopped roll does not report idle. */
    @Test
    public void codeScrollsWhenAskedDuringARoll() {
        List<Integer> modes = new ArrayList<>();
        SpannedTextView view = codeView(modes);
        view.setMode(2);
        view.setMode(1);
        assertEquals(Arrays.asList(2, 1), modes);
    }

    /** A second roll replaces the first: only its own end returns the view to idle. */
    @Test
    public void aSecondRollReplacesTheFirst() {
        List<Integer> modes = new ArrayList<>();
        SpannedTextView view = codeView(modes);
        view.setMode(2);
        view.setMode(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2, 2, 0), modes);
    }

    /** Loading after an interruption spins the state image again. */
    @Test
    public void loadingAgainSpinsTheImage() {
        Application app = RuntimeEnvironment.getApplication();
        StateView view = new StateView(app, Robolectric.buildAttributeSet().build());
        ImageView image = view.findViewById(R.id.action_state_image);
        view.setStatus(2);
        // A drawn frame starts the spin.
        image.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        view.setStatus(3);
        view.setStatus(2);
        assertNotNull(image.getAnimation());
    }
}
