// Stand-in for the Flyme vendor action bar (also named h5.a_2), wrapping the androidx ActionBar.
package task;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.ActionBar;

/**
 * The action bar of one screen, as AppCompatActivity.S() returns it. Letter methods keep the
 * vendor names: k hide, t show/hide animation, i overlay layout, s home-as-up, p up indicator,
 * v and w title.
 */
public class MigrationTask {
    private final Activity activity;
    private final ActionBar actionBar;

    public MigrationTask(Activity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    /** Hides the bar. */
    public void k() {
        actionBar.hide();
    }

    /** Turns the show/hide animation on or off. */
    public void t(boolean enabled) {
        actionBar.setShowHideAnimationEnabled(enabled);
    }

    /** The layout that holds the bar and the content. */
    public View i() {
        return activity.findViewById(androidx.appcompat.R.id.decor_content_parent);
    }

    /** Shows or hides the up arrow. */
    public void s(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Sets the up indicator; null restores the theme's arrow. */
    public void p(Drawable indicator) {
        actionBar.setHomeAsUpIndicator(indicator);
    }

    public void v(int titleRes) {
        actionBar.setTitle(titleRes);
    }

    public void w(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Main screen: no up arrow, and the screen draws its own header, so the bar is hidden. */
    public void init() {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.hide();
    }

    /** Secondary screens: the up arrow with the default indicator. */
    public void reset() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(null);
    }
}
